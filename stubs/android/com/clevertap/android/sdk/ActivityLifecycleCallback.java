// Stand-in for the CleverTap analytics SDK, which no registry serves in this API: nothing to track here.
package com.clevertap.android.sdk;

import android.app.Application;

public class ActivityLifecycleCallback {
    /**
     * Empty here, unlike CleverTap, which hooks activity callbacks.
     */
    public static void register(Application application) {
    }
}
