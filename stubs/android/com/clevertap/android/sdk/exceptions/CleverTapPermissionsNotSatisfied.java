// Stand-in for the CleverTap analytics SDK, which no registry serves in this API.
package com.clevertap.android.sdk.exceptions;

public class CleverTapPermissionsNotSatisfied extends Exception {
    public CleverTapPermissionsNotSatisfied(String message) {
        super(message);
    }
}
