package com.elrevik.chatapp.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.json.JSONParser;
import com.elrevik.chatapp.model.Users;
import com.elrevik.chatapp.ui.activities.AddIntroducerActivity;
import com.elrevik.chatapp.ui.activities.EnterOTPActivity;
import com.elrevik.chatapp.utils.DataHolder;
import com.elrevik.chatapp.utils.LocalDB;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Description : this class is used to fetch all user contact from server
 * and save to db.
 */
public class FetchAllContacts extends AsyncTask<Void, Void, Void> {

    private String url;
    private Context context;
    private CallApiListener listener;
    private int resCode;
    private Exception exception;
    private String response;
    private boolean isException;

    /**
     * contact constructor for fetch all user info
     *
     * @param context  : application context
     * @param url      : url for api
     * @param listener : interface for api to get response
     */
    public FetchAllContacts(Context context, String url, CallApiListener listener) {

        this.context = context;
        this.url = url;
        this.listener = listener;
        response = null;
        isException = false;

    }


    /**
     * this method always runs in background to get all user info from server
     * and then save to db
     */
    @Override
    protected Void doInBackground(Void... params) {

        // The running flag is set on the worker thread and cleared in onPostExecute, so it stays
        // set for the whole fetch.
        DataHolder.getInstance().setContactServiceRunning(true);

        response = openHttpConnection(url);
        if (resCode == HttpURLConnection.HTTP_OK && response != null) {
            DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance(context);

            // Contacts are parsed and stored only when the body of an HTTP 200 was read.
            ArrayList<Users> mArrayUsers = JSONParser.ParseUserContacts(context, response);
            Log.d("FetchAllContacts", "" + mArrayUsers.size());
            dataBaseHelper.addContacts(context, mArrayUsers);
        }
        return null;
    }


    /**
     * this method run after doInBackground method finish execution
     */
    @Override
    protected void onPostExecute(Void result) {

        // The update time is saved only when the contacts were read, so after a failed request the
        // next fetch asks again for the changes since the last one that was read.
        if (resCode == HttpURLConnection.HTTP_OK && response != null) {
            LocalDB.getInstance().saveContactUpdatedTime(context);
        }
        DataHolder.getInstance().setContactServiceRunning(false);

        Intent intent = new Intent("tabChanged");
        // Page "2" is sent as a string extra, so receivers must read it as a string.
        intent.putExtra("page", String.valueOf(2));
        context.sendBroadcast(intent);

        // resCode stays 0 when no connection was made, so a network failure takes the error
        // branch.
        if (200 <= resCode && resCode <= 299) {

            if (listener != null) {
                listener.onFinish(response);
            }

        } else {

            if (listener != null) {
                listener.onException(resCode, exception);
            }

            // On a non-200 response, response holds the error body, if any; without one new
            // JSONObject throws and the exception is printed. The redirect branches also require
            // the context to be an Activity.
            try {
                JSONObject jObj = new JSONObject(response);

                JSONObject jObjData = jObj.getJSONObject("data");

                if (jObjData.has("messages")) {
                    JSONObject innerObj = jObjData.getJSONObject("messages");
                    if (innerObj.has("otp")) {
                        context.startActivity(new Intent(context, EnterOTPActivity.class));
                        ((Activity) context).finish();
                    } else if (innerObj.has("Has-Introducer")) {
                        context.startActivity(new Intent(context, AddIntroducerActivity.class));
                        ((Activity) context).finish();
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }


        }
        // Clearing the references keeps this finished task from holding on to the context or
        // listener.
        url = null;
        response = null;
        listener = null;
        exception = null;
        context = null;
        super.onPostExecute(result);
    }


    /**
     * this method is used to get response from server for
     * all user contact info
     *
     * @param urlStr : server request url
     * @return : response
     */
    private String openHttpConnection(String urlStr) {


        String response = null;
        InputStream in = null;
        URL url;
        HttpURLConnection httpConn = null;

        // The last update time is sent as a query parameter, with only spaces encoded as %20.
        String mURL = urlStr + "/?date=" + LocalDB.getInstance().getContactUpdatedTime(context).replaceAll(" ", "%20");

        try {
            url = new URL(mURL);
            URLConnection urlConn = url.openConnection();

            if (!(urlConn instanceof HttpURLConnection)) {
                throw new IOException("URL is not an Http URL");
            }

            urlConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConn.setRequestProperty("X-AUTH-TOKEN", LocalDB.getInstance().getUserAuth(context));
            httpConn = (HttpURLConnection) urlConn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            // Reads time out after 10 s and connecting after 15 s.
            httpConn.setReadTimeout(10000);
            httpConn.setConnectTimeout(15000);
            httpConn.connect();

            resCode = httpConn.getResponseCode();

            Log.d("FetchAllContacts", "Response >> " + resCode + " >> " + httpConn.toString());

            if (resCode == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
            } else {
                in = httpConn.getErrorStream();
            }


        } catch (MalformedURLException e) {
            isException = true;
            exception = e;
            e.printStackTrace();
        } catch (IOException e) {
            isException = true;
            exception = e;
            e.printStackTrace();
        }


        try {

            // When in is null, a non-200 response without a body or an earlier exception, this
            // throws. It is caught below and null is returned.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8);

            StringBuilder sb = new StringBuilder();

            String line = null;

            while ((line = reader.readLine()) != null) {

                sb.append(line + "\n");

            }


            in.close();
            response = sb.toString();


        } catch (Exception e) {
            isException = true;
            Log.e("FetchAllContacts", "Error converting result" + e.toString());

        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
        Log.d("FetchAllContacts", "response " + response);

        return response;
    }


    /**
     * an interface for api callback
     */
    public interface CallApiListener {

        public void onFinish(String result);

        public void onException(int errorCode, Exception exception);

    }


}
