package com.elrevik.chatapp.task;

import android.content.Context;

/**
 * Sends a DELETE request; the body goes to onFinish on HTTP 200, anything else to onException
 * (code 0 when the server could not be reached). Callbacks run on the main thread.
 */
public class CallApiDelete extends CallApiTask {

    public CallApiDelete(Context context, String url, CallApiListener listener) {
        // No body, so no output stream is opened.
        super(context, "DELETE", url, null, listener);
    }

    /**
     * Same two callbacks as CallApiGet.CallApiListener.
     */
    public interface CallApiListener extends CallApiGet.CallApiListener {
    }
}
