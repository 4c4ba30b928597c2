/*
 * Collects a one-time code, posts it to the verify endpoint and, once the server accepts it,
 * stores the returned user data, marks the code as verified and moves on to the dashboard. One
 * non-cancelable progress dialog is shown before each request and dismissed first in both
 * callbacks. After verification the flow goes through the contacts permission. If it is already
 * held, contacts sync in the background and the dashboard opens at once. Otherwise the permission
 * answer decides whether to sync, and the dashboard opens either way. Resending the code posts an
 * empty JSON object and only shows a toast on success.
 */
package com.elrevik.chatapp.ui.activities;

import com.elrevik.chatapp.utils.AppConstants;
import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.json.JSONParser;
import com.elrevik.chatapp.task.CallApiPost;
import com.elrevik.chatapp.task.UpdatePhoneContacts;
import com.elrevik.chatapp.utils.AppDialogs;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.LocalDB;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class EnterOTPActivity extends AppCompatActivity {

    private EditText edit_otp;
    /**
     * Shared by verifyOtp and resendOtp; because it cannot be cancelled by the user, only the
     * request callbacks can close it, so each callback must dismiss it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_otp);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_enter_otp));

        progressDialog = new ProgressDialog(this);
        // Back presses and outside taps cannot close the wait dialog, which keeps the user from
        // sending a second request while one is running.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));

        edit_otp = (EditText) findViewById(R.id.edit_otp);
        Button btn_verify = (Button) findViewById(R.id.btn_verify);
        TextView text_resend = (TextView) findViewById(R.id.text_resend);
        edit_otp.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        btn_verify.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        text_resend.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        ((TextView) findViewById(R.id.text_msg)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        btn_verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyOtp();
            }
        });
        text_resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resendOtp();
            }
        });
    }

    /**
     * The checks run in order: an empty code gives a toast, no connectivity gives an alert, and
     * only then is the request sent. The body is {"otp": code} after trimming, so typing " 1234 "
     * sends {"otp":"1234"}.
     */
    private void verifyOtp() {
        String otp = edit_otp.getText().toString().trim();
        if (otp.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.please_enter_otp), Toast.LENGTH_SHORT).show();
        } else if (!AppUtils.isInternetAvailable(this)) {
            AppDialogs.getInstance().displayAlert(this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
        } else {
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("otp", otp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            progressDialog.show();
            // The thread pool executor lets this request run alongside other AsyncTasks instead of
            // waiting behind them on the default serial executor.
            new CallApiPost(this, AppConstants.USER_VERIFY_OTP, jObj.toString(), new CallApiPost.CallApiListener() {
                @Override
                public void onFinish(String result) {
                    progressDialog.dismiss();
                    // Order matters here: the user data is stored and the verified flag is set
                    // before getContacts, which may finish this activity straight away.
                    JSONParser.ParseUserData(EnterOTPActivity.this, result);
                    LocalDB.getInstance().saveUserOtpVerified(EnterOTPActivity.this, true);
                    getContacts();
                }

                @Override
                public void onException(int responseCode, Exception e) {
                    progressDialog.dismiss();
                    // A 400 response is shown as a wrong code; every other failure, whatever its
                    // status, gets the generic no-response alert.
                    if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        AppDialogs.getInstance().displayAlert(EnterOTPActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.invalid_otp));
                    } else {
                        AppDialogs.getInstance().displayAlert(EnterOTPActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Posts an empty object to the resend endpoint and ignores the response body; only the toast
     * confirms the code was sent.
     */
    private void resendOtp() {
        if (AppUtils.isInternetAvailable(this)) {
            progressDialog.show();
            new CallApiPost(this, AppConstants.USER_RESEND_OTP, new JSONObject().toString(), new CallApiPost.CallApiListener() {
                @Override
                public void onFinish(String result) {
                    progressDialog.dismiss();
                    Toast.makeText(EnterOTPActivity.this, getResources().getString(R.string.otp_sent), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onException(int responseCode, Exception e) {
                    progressDialog.dismiss();
                    AppDialogs.getInstance().displayAlert(EnterOTPActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            AppDialogs.getInstance().displayAlert(this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
        }
    }

    // Same continuation as LoginActivity.getContacts
    private void getContacts() {
        // With the permission already granted, the sync starts and the dashboard opens in the same
        // step; without it, the flow continues in onRequestPermissionsResult once the user
        // answers.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            updatePhoneContacts();
            gotoMainScreen();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, AppConstants.REQUEST_CODE_CONTACT_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reads the permission state again instead of grantResults. gotoMainScreen runs whether
        // the user allowed or denied, so a denial only skips the contact sync.
        if (requestCode == AppConstants.REQUEST_CODE_CONTACT_PERMISSION) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                updatePhoneContacts();
            }
            gotoMainScreen();
        }
    }

    /**
     * Starts the contact sync and ignores its completion, since gotoMainScreen is called right
     * after and finishes this activity.
     */
    private void updatePhoneContacts() {
        new UpdatePhoneContacts(EnterOTPActivity.this, new UpdatePhoneContacts.CallApiListener() {
            @Override
            public void onFinish() {
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Passes fromLogin=true to the dashboard and finishes this screen, so the back button does not
     * return to code entry.
     */
    private void gotoMainScreen() {
        Intent intent = new Intent(EnterOTPActivity.this, DashboardActivity.class);
        intent.putExtra("fromLogin", true);
        startActivity(intent);
        finish();
    }
}
