/*
 * Checks that SystemPropertiesUtil reads back, through each of its typed getters, what it wrote
 * for the same key. A written "1500" returns as the string and parses to 1500 for both the int and
 * the long getter, a written "true" reads as Boolean.TRUE, and a key never written yields the
 * caller's default, "none" or 7.
 */
package com.renlelia.app.login;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.renlelia.app.controller._library.util.SystemPropertiesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemPropertiesUtilTest {

    @Test
    public void readsAndWritesThroughTheHost() {
        Context context = RuntimeEnvironment.getApplication();
        SystemPropertiesUtil.set(context, "debug.renlelia.radius", "1500");
        assertEquals("1500", SystemPropertiesUtil.get(context, "debug.renlelia.radius"));
        assertEquals(Integer.valueOf(1500), SystemPropertiesUtil.getInt(context, "debug.renlelia.radius", 0));
        assertEquals(Long.valueOf(1500), SystemPropertiesUtil.getLong(context, "debug.renlelia.radius", 0));
        assertEquals("1500", SystemPropertiesUtil.getSystemProp(context, "debug.renlelia.radius", "none"));

        SystemPropertiesUtil.set(context, "debug.renlelia.spoken", "true");
        assertEquals(Boolean.TRUE, SystemPropertiesUtil.getBoolean(context, "debug.renlelia.spoken", false));

        assertEquals("none", SystemPropertiesUtil.get(context, "debug.renlelia.missing", "none"));
        assertEquals(Integer.valueOf(7), SystemPropertiesUtil.getInt(context, "debug.renlelia.missing", 7));
    }
}
