// Stand-in for the CleverTap analytics SDK, which no registry serves in this API.
package com.clevertap.android.sdk.exceptions;

public class CleverTapMetaDataNotFoundException extends Exception {
    public CleverTapMetaDataNotFoundException(String message) {
        super(message);
    }
}
