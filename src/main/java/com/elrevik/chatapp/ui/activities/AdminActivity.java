/*
 * Shows admin data fetched from GET_ADMIN_DATA as plain text, one "key: value" line for each field
 * of the response's "data" object. The fetch runs once, from onCreate, and only when AppUtils
 * reports internet; otherwise an alert is shown and the text view keeps its layout text. A
 * non-cancelable progress dialog covers the request and is dismissed on success and on failure.
 */
package com.elrevik.chatapp.ui.activities;

import com.elrevik.chatapp.utils.AppConstants;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.task.CallApiGet;
import com.elrevik.chatapp.utils.AppDialogs;
import com.elrevik.chatapp.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class AdminActivity extends AppCompatActivity {

    private TextView text_admin_data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_admin));
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.back_arrow));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        text_admin_data = (TextView) findViewById(R.id.text_admin_data);
        text_admin_data.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        // Called once per creation; nothing reloads the data later.
        getAdminData();
    }

    private void getAdminData() {
        if (AppUtils.isInternetAvailable(this)) {
            // The dialog is local because it serves only this one request and is closed in both
            // callbacks.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.show();
            new CallApiGet(this, AppConstants.GET_ADMIN_DATA, new CallApiGet.CallApiListener() {
                @Override
                public void onFinish(String result) {
                    progressDialog.dismiss();
                    try {
                        // For example, {"data":{"users":5,"walls":2}} gives "users: 5\nwalls:
                        // 2\n", with the keys in the order keys() returns them.
                        JSONObject data = new JSONObject(result).getJSONObject("data");
                        StringBuilder text = new StringBuilder();
                        Iterator<String> keys = data.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // data.get returns any JSON value, so nested objects and arrays appear
                            // as their JSON text.
                            text.append(key).append(": ").append(data.get(key)).append("\n");
                        }
                        text_admin_data.setText(text.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onException(int responseCode, Exception e) {
                    progressDialog.dismiss();
                    AppDialogs.getInstance().displayAlert(AdminActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            AppDialogs.getInstance().displayAlert(this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
        }
    }
}
