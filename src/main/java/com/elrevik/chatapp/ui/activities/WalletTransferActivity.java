/*
 * Lets the user send wallet credits to another user, named by username or phone number, either
 * typed in or filled in from a QR code scan. Tapping the transfer text runs doTransfer. It checks
 * connectivity, runs validateFields, asks for confirmation, then posts the username and amount as
 * JSON to the transferCredits endpoint on a background executor. The one progressDialog is shown
 * before the request and dismissed in whichever callback runs. On success the screen sets
 * WalletActivity.refresh, shows a toast and finishes. On failure it maps status codes 400, 403 and
 * 404 to specific messages.
 */
package com.elrevik.chatapp.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.task.CallApiPost;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppDialogs;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.CleverTapUtils;
import com.elrevik.chatapp.utils.LocalDB;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletTransferActivity extends AppCompatActivity {

    private EditText edit_username, edit_amount;
    private TextView text_transfer;
    /**
     * Non-cancelable dialog built once in initObject and reused by every transfer attempt, so
     * initObject must run before doTransfer can show it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_transfer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Initialize
        getSupportActionBar().setTitle(getResources().getString(R.string.transfer));
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.back_arrow));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        initObject();
    }

    /**
     * Must run after setContentView in onCreate, because every findViewById here reads the
     * inflated wallet transfer layout.
     */
    private void initObject() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));

        edit_username = (EditText) findViewById(R.id.edit_username);
        edit_amount = (EditText) findViewById(R.id.edit_amount);

        text_transfer = (TextView) findViewById(R.id.text_transfer);

        edit_username.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        edit_amount.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        TextView text_to_whom = (TextView) findViewById(R.id.text_to_whom);
        text_to_whom.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        text_transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doTransfer();
            }
        });

        findViewById(R.id.image_qrcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 3 is the value onActivityResult checks before copying the scanned
                // user name into the username field.
                startActivityForResult(new Intent(WalletTransferActivity.this, QRCodeScannerActivity.class), 3);
            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with code 3 uses the scanner's "userName" extra, which replaces
        // whatever was typed. A cancelled scan or any other request goes to the superclass and
        // leaves the field unchanged.
        if (resultCode == RESULT_OK && requestCode == 3) {
            String userName = data.getStringExtra("userName");
            edit_username.setText(userName);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs only when the network is up and validateFields passes. The request itself is sent only
     * after the user accepts the confirmation dialog, so declining leaves no trace.
     */
    private void doTransfer() {
        if(AppUtils.isInternetAvailable(this)) {
            if (validateFields()) {
                final String username = edit_username.getText().toString().trim();
                // Parsing cannot fail here, because validateFields has already matched the text
                // against a decimal pattern. For example "12.5" becomes 12.5 and ".5" becomes 0.5.
                final double amount = Double.parseDouble(edit_amount.getText().toString().trim());

                // The amount is formatted from the double, so an input of "5" appears as "5.0" in
                // the confirmation text, followed by the username and a question mark.
                String text = String.format(getResources().getString(R.string.transfer_confirm_alert), amount + "");
                text = text + " " + username + "?";

                AppDialogs.getInstance().displayAlertWithListener(WalletTransferActivity.this,
                        getResources().getString(R.string.confirm), text, new AppDialogs.AlartDialogLister() {
                            @Override
                            public void onClick(boolean accept) {
                                if (accept) {
                                    JSONObject jObj = new JSONObject();
                                    // A JSONException is only printed, and the request still goes
                                    // out with whatever keys were added.
                                    try {
                                        jObj.put("userNameOrPhoneNumber", username);
                                        jObj.put("credits", amount);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Any exception from showing the dialog is swallowed, so the
                                    // request below is still sent.
                                    try {
                                        progressDialog.show();
                                    } catch (Exception e) {
                                    }

                                    new CallApiPost(WalletTransferActivity.this, AppConstants.BASE_URL + "user/transferCredits", jObj.toString(), new CallApiPost.CallApiListener() {
                                        @Override
                                        public void onFinish(String result) {
                                            // The analytics event is pushed whatever the response
                                            // body says, because onFinish is treated as success.
                                            CleverTapUtils.pushEvent(WalletTransferActivity.this,
                                                    "Wallet Transfer");

                                            try {
                                                progressDialog.dismiss();
                                            } catch (Exception e) {
                                            }

                                            // Static flag on WalletActivity, set only on success
                                            // and just before finish() returns the user to the
                                            // previous screen.
                                            WalletActivity.refresh = true;
                                            Toast.makeText(WalletTransferActivity.this, getResources().getString(R.string.credits_point_transferred), Toast.LENGTH_SHORT).show();
                                            finish();
                                        }

                                        @Override
                                        public void onException(int responseCode, Exception e) {
                                            try {
                                                progressDialog.dismiss();
                                            } catch (Exception ex) {
                                            }

                                            // 400 means insufficient balance, 403 means this
                                            // recipient is not allowed, and 404 means the user
                                            // does not exist. Each gets a short toast and the
                                            // screen stays open so the user can edit and retry.
                                            if (responseCode == 400) {
                                                //insufficiant balance in wallet
                                                Toast.makeText(WalletTransferActivity.this, getResources().getString(R.string.insuficiant_balance_in_wallet), Toast.LENGTH_SHORT).show();
                                            } else if (responseCode == 403) {
                                                //You can not transfer credits to this user
                                                Toast.makeText(WalletTransferActivity.this, getResources().getString(R.string.you_cant_transfer_credits_to_this_user), Toast.LENGTH_SHORT).show();
                                            } else if (responseCode == 404) {
                                                //invalid username
                                                Toast.makeText(WalletTransferActivity.this, getResources().getString(R.string.user_not_exist), Toast.LENGTH_SHORT).show();
                                            } else {
                                                // Every other code gets the generic no-response
                                                // alert.
                                                AppDialogs.getInstance().displayAlert(WalletTransferActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
                                            }
                                        }
                                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        });
            }
        } else {
            // With no connection nothing is validated or sent; only the alert is shown.
            AppDialogs.getInstance().displayAlert(WalletTransferActivity.this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
        }
    }

    /**
     * Checks in a fixed order and stops at the first failure, which shows exactly one toast: empty
     * username, invalid username, empty amount, malformed amount, zero amount, then transfer to
     * self. Returns true only if all checks pass.
     */
    private boolean validateFields() {
        boolean proceed = false;
        String username = edit_username.getText().toString().trim();
        String amount = edit_amount.getText().toString().trim();

        if (username.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.please_enter_username), Toast.LENGTH_SHORT).show();
        } else {
            if (!isValidUserName(username)) {
                //not a valid username
                Toast.makeText(this, getResources().getString(R.string.please_enter_a_valid_username_or_phone_no),
                        Toast.LENGTH_SHORT).show();
            } else if (amount.isEmpty()) {
                Toast.makeText(this, getResources().getString(R.string.please_enter_amount_of_credit), Toast.LENGTH_SHORT).show();
            } else if (!amount.matches("\\d+\\.?\\d*|\\.\\d+")) {
                Toast.makeText(this, getResources().getString(R.string.please_enter_amount_of_credit), Toast.LENGTH_SHORT).show();
            } else {
                // "0", "0.00" and ".0" pass the pattern but parse to 0.0, so they are caught here
                // with their own message.
                if (Double.parseDouble(amount) == 0.0d) {
                    Toast.makeText(this, getResources().getString(R.string.you_cant_transfer_zero_credit), Toast.LENGTH_SHORT).show();
                } else {
                    // Exact, case-sensitive comparison against the signed-in user's stored name
                    // and phone, so entering either one blocks a self-transfer.
                    if(username.equals(LocalDB.getInstance().getUserName(this))
                            || username.equals(LocalDB.getInstance().getUserPhone(this))){
                        //Can't transfer money to your own account
                        Toast.makeText(this, getResources().getString(R.string.you_cant_transfer_credits_to_your_account), Toast.LENGTH_SHORT).show();
                    } else {
                        proceed = true;
                    }
                }
            }
        }
        return proceed;
    }

    /**
     * Only strings of 7 to 12 characters inclusive are tested against Patterns.PHONE. Anything
     * shorter or longer returns false without matching.
     */
    private boolean isValidPhoneNo(String username) {
        boolean isValid = false;
        if (username.length() >= 7 && username.length() <= 12) {
            isValid = Patterns.PHONE.matcher(username).matches();
        }
        return isValid;
    }

    //Method for checking String user name is valid or not
    private boolean isValidUserName(String username) {
        // Requires both AppUtils.validateUsername and a length of at least 2, so a one-character
        // name fails even if the utility accepts it.
        boolean isValid = false;
        if (AppUtils.validateUsername(username)) {
            if (username.length() >= 2) {
                isValid = true;
            }
        }
        return isValid;
    }
}
