/*
 * Lets the user name an introducer by username and posts it to the server. addIntroducer validates
 * the input and connectivity, then sends {"userName": ...} through CallApiPost while a
 * non-cancelable progress dialog blocks the screen. The main-thread callback either records that
 * the user has an introducer and moves to the dashboard, or shows an error alert.
 */
package com.elrevik.chatapp.ui.activities;

import com.elrevik.chatapp.utils.AppConstants;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.task.CallApiPost;
import com.elrevik.chatapp.utils.AppDialogs;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.LocalDB;

import org.json.JSONException;
import org.json.JSONObject;

public class AddIntroducerActivity extends AppCompatActivity {

    private EditText edit_username;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_introducer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.introducer));
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.back_arrow));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so it closes only through one of the two request callbacks.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));

        edit_username = (EditText) findViewById(R.id.edit_username);
        Button btn_submit = (Button) findViewById(R.id.btn_submit);
        edit_username.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        btn_submit.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        ((TextView) findViewById(R.id.text_msg)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addIntroducer();
            }
        });
    }

    private void addIntroducer() {
        // Trimmed, so input made only of spaces counts as empty.
        String username = edit_username.getText().toString().trim();
        if (username.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.please_enter_username), Toast.LENGTH_SHORT).show();
        } else if (!AppUtils.isInternetAvailable(this)) {
            AppDialogs.getInstance().displayAlert(this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
        } else {
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("userName", username);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            progressDialog.show();
            // Runs on the thread pool rather than AsyncTask's default serial executor, so it is
            // not queued behind other AsyncTasks.
            new CallApiPost(this, AppConstants.ADD_INTROCUCER, jObj.toString(), new CallApiPost.CallApiListener() {
                @Override
                public void onFinish(String result) {
                    progressDialog.dismiss();
                    // The flag is saved before navigating, so it is already set when the dashboard
                    // starts.
                    LocalDB.getInstance().saveUserHasIntroducer(AddIntroducerActivity.this, true);
                    Intent intent = new Intent(AddIntroducerActivity.this, DashboardActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing DashboardActivity in the task
                    // and closes the activities above it instead of stacking a new one; finish()
                    // then closes this screen too.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onException(int responseCode, Exception e) {
                    progressDialog.dismiss();
                    // 404 means the server has no such username; every other failure, including
                    // code 0 for no connection, shows the no-response alert.
                    if (responseCode == 404) {
                        AppDialogs.getInstance().displayAlert(AddIntroducerActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.user_not_exist));
                    } else {
                        AppDialogs.getInstance().displayAlert(AddIntroducerActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
