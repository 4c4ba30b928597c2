package com.elrevik.chatapp.task;

import android.content.Context;

/**
 * Sends a GET request; the body goes to onFinish on HTTP 200, anything else to onException
 * (code 0 when the server could not be reached). Callbacks run on the main thread.
 */
public class CallApiGet extends CallApiTask {

    private CallApiListener listener;

    public CallApiGet(Context context, String url, CallApiListener listener) {
        super(context, "GET", url, null);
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
