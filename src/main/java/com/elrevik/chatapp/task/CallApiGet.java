package com.elrevik.chatapp.task;

import android.content.Context;

/**
 * Sends a GET request; the body goes to onFinish on HTTP 200, anything else to onException
 * (code 0 when the server could not be reached). Callbacks run on the main thread.
 */
public class CallApiGet extends CallApiTask {

    public CallApiGet(Context context, String url, CallApiListener listener) {
        super(context, "GET", url, null, listener);
    }

    public interface CallApiListener {

        /**
         * Gets the whole body, with every line ending in a newline.
         */
        public void onFinish(String result);

        /**
         * A responseCode of 0 means no HTTP answer was used; e then holds the thrown exception.
         */
        public void onException(int responseCode, Exception e);
    }
}
