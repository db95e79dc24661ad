// Stand-in for Firebase's RemoteMessage: a push's sender and data map.
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {

    private final String mFrom;
    private final Map<String, String> mData;

    /**
     * Stand-in constructor, so a run or test can deliver a push.
     */
    public RemoteMessage(String from, Map<String, String> data) {
        mFrom = from;
        mData = data;
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
