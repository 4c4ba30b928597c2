package com.elrevik.chatapp.task;

import android.content.Context;

/**
 * Sends a POST request with the JSON body (none when null); the response body goes to onFinish on
 * HTTP 200, anything else to onException (code 0 when the server could not be reached). Callbacks
 * run on the main thread.
 */
public class CallApiPost extends CallApiTask {

    public CallApiPost(Context context, String url, String body, CallApiListener listener) {
        // A null body sends no output; otherwise the JSON string is sent as UTF-8.
        super(context, "POST", url, body, listener);
    }

    /**
     * Same callbacks as CallApiGet.CallApiListener.
     */
    public interface CallApiListener extends CallApiGet.CallApiListener {
    }
}
