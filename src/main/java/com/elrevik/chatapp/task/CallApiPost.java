package com.elrevik.chatapp.task;

import android.content.Context;

/**
 * Sends a POST request with the JSON body (none when null); the response body goes to onFinish on
 * HTTP 200, anything else to onException (code 0 when the server could not be reached). Callbacks
 * run on the main thread.
 */
public class CallApiPost extends CallApiTask {

    private CallApiListener listener;

    public CallApiPost(Context context, String url, String body, CallApiListener listener) {
        super(context, "POST", url, body);
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (listener != null) {
            if (isSuccess()) {
                listener.onFinish(response);
            } else {
                listener.onException(resCode, exception);
            }
        }
        listener = null;
        context = null;
    }

    public interface CallApiListener {

        public void onFinish(String result);

        public void onException(int responseCode, Exception e);
    }
}
