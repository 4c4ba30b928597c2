// Stand-in for Crashlytics (Fabric crash reporting), which no registry serves.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
