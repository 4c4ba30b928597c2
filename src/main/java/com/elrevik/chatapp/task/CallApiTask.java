/*
 * Runs one HTTP request per task off the main thread and hands the outcome back on it.
 * doInBackground calls openHttpConnection, which fills resCode, response and exception.
 * onPostExecute then uses isSuccess to pick the listener callback and drops the listener and
 * context. The subclasses shown use the four-argument constructor, override doInBackground to call
 * super and then parse response, and override onPostExecute to deliver results their own way.
 */
package com.elrevik.chatapp.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.elrevik.chatapp.utils.LocalDB;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Shared request code of the api tasks: one HTTP call with the auth token in doInBackground.
 * The body is read only on HTTP 200; resCode stays 0 when no response came.
 */
abstract class CallApiTask extends AsyncTask<Void, Void, Void> {

    /**
     * Fields are protected so subclasses can read the results and, as UpdatePhoneContacts does
     * with body, set inputs before the request runs.
     */
    protected Context context;
    protected String url;
    protected String method;
    protected String body;
    protected int resCode;
    protected Exception exception;
    protected String response;
    private CallApiGet.CallApiListener listener;

    CallApiTask(Context context, String method, String url, String body) {
        // No listener: for subclasses that deliver results themselves in an overridden
        // onPostExecute.
        this(context, method, url, body, null);
    }

    /** The CallApi tasks: the listener gets the body on HTTP 200, anything else as onException. */
    CallApiTask(Context context, String method, String url, String body, CallApiGet.CallApiListener listener) {
        this.context = context;
        this.method = method;
        this.url = url;
        this.body = body;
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
        // Released so a finished task holds no context or callback; the overriding subclasses
        // shown also clear context themselves.
        listener = null;
        context = null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        response = openHttpConnection();
        return null;
    }

    /**
     * @return true when the server answered 200 and the body was read
     */
    protected boolean isSuccess() {
        return resCode == HttpURLConnection.HTTP_OK && response != null;
    }

    private String openHttpConnection() {
        String result = null;
        HttpURLConnection httpConn = null;
        try {
            URLConnection urlConn = new URL(url).openConnection();
            if (!(urlConn instanceof HttpURLConnection)) {
                throw new IOException("URL is not an Http URL");
            }
            urlConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The token is read from LocalDB through the context, which must still be set when the
            // background step runs.
            urlConn.setRequestProperty("X-AUTH-TOKEN", LocalDB.getInstance().getUserAuth(context));
            httpConn = (HttpURLConnection) urlConn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod(method);
            httpConn.setReadTimeout(10000);
            httpConn.setConnectTimeout(15000);
            if (body != null) {
                // Output is enabled only when there is a body, since getOutputStream fails while
                // doOutput is false.
                httpConn.setDoOutput(true);
                OutputStream out = httpConn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = httpConn.getResponseCode();
            Log.d("CallApi", method + " " + url + " >> " + code);
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream in = httpConn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are rejoined with \n, so \r\n becomes \n and the result ends in a
                    // newline; for example, {"a":1} reads back as {"a":1}\n.
                    sb.append(line + "\n");
                }
                in.close();
                result = sb.toString();
            } else {
                exception = new IOException("HTTP " + code);
            }
            // Assigned only after the body is read, so a failure while reading a 200 body falls
            // into the catch and reports 0.
            resCode = code;
        } catch (Exception e) {
            exception = e;
            resCode = 0;
            Log.e("CallApi", method + " " + url + ": " + e.toString());
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
        return result;
    }
}
