// Stand-in for the CleverTap analytics SDK, which no registry serves in this API: events are only logged.
package com.clevertap.android.sdk;

import android.content.Context;
import android.util.Log;

import com.clevertap.android.sdk.exceptions.CleverTapMetaDataNotFoundException;
import com.clevertap.android.sdk.exceptions.CleverTapPermissionsNotSatisfied;

import java.util.Map;

public class CleverTapAPI {
    private static final String TAG = "CleverTap";
    private static CleverTapAPI instance;
    private static int debugLevel;

    public final EventHandler event = new EventHandler();

    public static void setDebugLevel(int level) {
        debugLevel = level;
    }

    public static synchronized CleverTapAPI getInstance(Context context)
            throws CleverTapMetaDataNotFoundException, CleverTapPermissionsNotSatisfied {
        if (instance == null) instance = new CleverTapAPI();
        return instance;
    }

    public static class EventHandler {
        /**
         * This stub only writes the event to the log, and only when the debug level is above zero;
         * the real SDK records the event for CleverTap.
         */
        public void push(String eventName) {
            if (debugLevel > 0) Log.d(TAG, "event " + eventName);
        }

        public void push(String eventName, Map<String, Object> actions) {
            if (debugLevel > 0) Log.d(TAG, "event " + eventName + " " + actions);
        }
    }
}
