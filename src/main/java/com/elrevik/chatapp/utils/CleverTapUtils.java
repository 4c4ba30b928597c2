/*
 * Sends analytics events to CleverTap, always through the application context of whatever context
 * is passed.
 */
package com.elrevik.chatapp.utils;

import android.content.Context;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.exceptions.CleverTapMetaDataNotFoundException;
import com.clevertap.android.sdk.exceptions.CleverTapPermissionsNotSatisfied;

import java.util.Map;

public class CleverTapUtils {
    /**
     * The two CleverTap checked exceptions are logged and the event is dropped; any other
     * exception reaches the caller.
     */
    public static void pushEvent(Context context, String eventName, Map<String, Object> eventActions) {
        try {
            CleverTapAPI cleverTapAPI = CleverTapAPI.getInstance(context.getApplicationContext());
            cleverTapAPI.event.push(eventName, eventActions);
        } catch (CleverTapMetaDataNotFoundException e) {
            e.printStackTrace();
        } catch (CleverTapPermissionsNotSatisfied cleverTapPermissionsNotSatisfied) {
            cleverTapPermissionsNotSatisfied.printStackTrace();
        }
    }

    /**
     * Same handling as the overload above, but the event is sent without properties.
     */
    public static void pushEvent(Context context, String eventName) {
        try {
            CleverTapAPI cleverTapAPI = CleverTapAPI.getInstance(context.getApplicationContext());
            cleverTapAPI.event.push(eventName);
        } catch (CleverTapMetaDataNotFoundException e) {
            e.printStackTrace();
        } catch (CleverTapPermissionsNotSatisfied e) {
            e.printStackTrace();
        }
    }
}
