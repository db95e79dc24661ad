package com.renlelia.app.controller._library.util;

import android.text.TextUtils;

/**
 * Joins a String array into one column value and splits it back.
 */
public class StringUtil {

    private static final String SEPARATOR = ",__,";

    public static String convertArrayToString(String[] array) {
        return TextUtils.join(SEPARATOR, array);
    }

    public static String[] convertStringToArray(String string) {
        if (TextUtils.isEmpty(string))
            return new String[0];
        return string.split(SEPARATOR, -1);
    }
}
