/*
 * Uploads one image file as a multipart POST from an AsyncTask. doInBackground calls uploadImage,
 * which uses OkHttp and either keeps the response body or sets isException. onPostExecute then
 * runs on the main thread and calls the listener's onException with errorcode, or its onFinish
 * with the body. After that it clears the fields. openHttpConnection builds the same kind of
 * multipart request by hand over HttpURLConnection and shares the errorcode and isException
 * fields.
 */
package com.elrevik.chatapp.task;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

/**
 * Class name : UploadProfilePic.java <br> <br>
 * <p/>
 * Description : This is used to upload the profile picture to the server.<br>
 */
public class UploadProfilePic extends AsyncTask<Void, Void, Void> {

    /**
     * imagePath is the local path of the image file to upload.
     */
    private String url, imagePath;
    /**
     * Sent in the auth token header and cleared once the listener has been called.
     */
    private String accessToken;
    /**
     * Last HTTP status received; it stays 0 when no response arrived, for example when the host
     * cannot be resolved.
     */
    private int errorcode;
    private CallApiListener listener;
    /**
     * Decides which listener callback runs; set only on failure and never reset.
     */
    private boolean isException;
    private Exception exception;
    private String response;

    /**
     * constructor : set url,params and callapi listener int object
     *
     * @param url
     * @param imagePath
     * @param listener
     */
    public UploadProfilePic(boolean isPrivateKey, String accessToken, String url, String imagePath, CallApiListener listener) {
        this.accessToken = accessToken;
        this.url = url;
        this.imagePath = imagePath;
        this.listener = listener;
        response = null;
        isException = false;

    }


    /**
     * Runs on a worker thread, so the blocking network call in uploadImage stays off the main
     * thread.
     */
    @Override
    protected Void doInBackground(Void... params) {


        // uploadImage sets isException when the upload fails, so onException gets the failure.
        response = uploadImage(url, accessToken, imagePath);

        return null;
    }


    @Override
    protected void onPostExecute(Void result) {

        // The flag picks the branch, not the body, so a 200 with an empty body still reaches
        // onFinish, with "".
        if (isException) {
            if (listener != null) {
                listener.onException(errorcode, exception);
            }
        } else {
            if (listener != null) {
                listener.onFinish(response);
            }
        }
        // Cleared only after the listener has run, so the callback still sees the values; after
        // this the task keeps no reference to the listener or token.
        url = null;
        response = null;
        listener = null;
        exception = null;
        accessToken = null;
        super.onPostExecute(result);
    }


    /**
     * Returns the body only on HTTP 200, otherwise null with isException set. errorcode holds the
     * last status received, or stays 0 if the request never completed.
     */
    public String uploadImage(String url, String Token, String sourceImageFile) {
        try {
            File sourceFile = new File(sourceImageFile);
            // The part is always labelled image/png and named profile.png, whatever the file at
            // sourceImageFile holds.
            MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
            // The file is read when the request is sent, so a missing or unreadable file fails
            // inside execute and ends in the generic catch below.
            RequestBody requestBody = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addFormDataPart("image", "profile.png",
                            RequestBody.create(MEDIA_TYPE_PNG, sourceFile))
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("X-Auth-Token", Token)
                    .post(requestBody)
                    .build();
            OkHttpClient client = new OkHttpClient();
            // execute is synchronous and returns only after the status and headers have arrived.
            Response response = client.newCall(request).execute();
            // Stored before the 200 check so that a failure keeps its status; for example a 401
            // reaches onException as 401.
            errorcode = response.code();
            if (response.code() == HttpURLConnection.HTTP_OK) {
                // string() reads the whole body into memory.
                String s = response.body().string();
                Log.d("Upload Image >> ", errorcode + " >> " + s);
                return s;
            }
        } catch (UnknownHostException e) {
            Log.e("ImageUpload", "Error: " + e.getLocalizedMessage());
        } catch (UnsupportedEncodingException e) {
            Log.e("ImageUpload", "Error: " + e.getLocalizedMessage());
        } catch (Exception e) {
            Log.e("ImageUpload", "Other Error: " + e.getLocalizedMessage());
        }
        // Reached on any non-200 status or caught exception; for example a 500 leaves errorcode at
        // 500, sets the flag and returns null.
        isException = true;
        return null;
    }

    /**
     * Posts the file at param as a hand-built multipart/form-data body and returns the text of a
     * 200 response, or null; a failure at any step sets isException.
     */
    private String openHttpConnection(String urlStr, String param) {


        String response = null;
        InputStream in = null;
        URL url;
        URLConnection urlConn;
        HttpURLConnection httpConn;
        String attachmentName = "image";
        String crlf = "\r\n";
        String twoHyphens = "--";


        try {
            // Each part opens with "--" plus this boundary, and the body ends with "--" boundary
            // "--"; the Content-Type header below must name the same value.
            String boundary = "*****";
            url = new URL(urlStr);
            DataOutputStream request;
            urlConn = url.openConnection();

            // For a non-HTTP URL the exception is recorded and then thrown, so the IOException
            // catch below also runs.
            if (!(urlConn instanceof HttpURLConnection)) {
                isException = true;
                exception = new IOException("URL is not an Http URL");
                throw new IOException("URL is not an Http URL");
            }

            httpConn = (HttpURLConnection) urlConn;

            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setReadTimeout(10000);
            httpConn.setConnectTimeout(15000);
            httpConn.setRequestMethod("POST");
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);

            httpConn.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
            httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            httpConn.setRequestProperty("X-AUTH-TOKEN", accessToken);
            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            // getOutputStream opens the connection, so every request property has to be set before
            // this line.
            request = new DataOutputStream(httpConn.getOutputStream());
            request.writeBytes(twoHyphens + boundary + crlf);
            request.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\";image=\"" + param + "\"" + crlf);
            // The blank line ends the part headers; the file bytes follow.
            request.writeBytes(crlf);
            // fixed-size buffer holding the file contents
            byte[] fileBytes = new byte[1232896];
            try {
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(new File(param)));
                buf.read(fileBytes, 0, fileBytes.length);
                buf.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            request.write(fileBytes);

            request.writeBytes(crlf);
            request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
            request.flush();

            request.close();
            httpConn.connect();
            // Sends the request and reads the status; errorcode takes it whether or not it is 200.
            int resCode = httpConn.getResponseCode();

            errorcode = resCode;
            Log.d("CallApiPost", urlStr + param + " Response >> " + resCode + " >> " + httpConn.getHeaderFields() + " >> " + httpConn.getHeaderField("Auth"));
            // Only a 200 opens the input stream; otherwise in stays null, the reader below throws,
            // and the method returns null with the flag set.
            if (resCode == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
            }


        } catch (MalformedURLException e) {
            isException = true;
            e.printStackTrace();
        } catch (IOException e) {
            isException = true;
            e.printStackTrace();
        }


        try {


            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8);

            StringBuilder sb = new StringBuilder();

            String line = null;

            while ((line = reader.readLine()) != null) {

                sb.append(line + "\n");

            }


            in.close();
            // A newline is appended after each line read, so the returned text ends with one.
            response = sb.toString();


        } catch (Exception e) {
            isException = true;
            Log.e("CallApiPost", "Error converting result" + e.toString());

        }
        Log.d("CallApiPost", "response " + response);

        return response;
    }


    /**
     * onFinish receives the response body; onException receives errorcode and the exception field.
     */
    public interface CallApiListener {

        public void onFinish(String result);

        public void onException(int errorCode, Exception exception);

    }

}
