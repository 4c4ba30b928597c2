/*
 * Shows the signed-in user's profile and lets the user edit parts of it. When online, creation
 * first GETs the user record and passes the response to JSONParser.ParseUserData. Then, or
 * straight away when offline or after a failed request, loadData fills every view from LocalDB.
 * LocalDB is the state shared between this screen, the edit dialogs and the network callbacks.
 * Each edit that reports completion calls loadData again, so the views re-read LocalDB. A gender
 * change is sent with a PUT and written to LocalDB only after the server answers.
 */
package com.elrevik.chatapp.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.json.JSONParser;
import com.elrevik.chatapp.model.Region;
import com.elrevik.chatapp.task.CallApiGet;
import com.elrevik.chatapp.task.CallApiPut;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppDialogs;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.LocalDB;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileActivity extends AppCompatActivity {
    private ImageView imageView_pic;
    /**
     * Value views that loadData fills from LocalDB; they are bound once in initObject.
     */
    private TextView textView_name, textView_id, textView_gender, textView_region, textView_whats_up, textView_count;
    /**
     * Clickable rows of the profile list; setListeners gives each one its action.
     */
    private RelativeLayout rl_name, rl_profile_pic, rl_qrcode, rl_pwd, rl_gender, rl_region, rl_whats_up;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is installed before getSupportActionBar is read, so the title below goes
        // onto this toolbar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_profile));
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.back_arrow));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's back arrow behaves exactly like the system back key.
                onBackPressed();
            }
        });
        // Runs after setContentView, because initObject looks every view up by id in the inflated
        // layout.
        initObject();
    }

    private void initObject() {
        imageView_pic = (ImageView) findViewById(R.id.imageView_pic);
        textView_name = (TextView) findViewById(R.id.textView_name);
        textView_id = (TextView) findViewById(R.id.textView_id);
        textView_gender = (TextView) findViewById(R.id.textView_gender);
        textView_region = (TextView) findViewById(R.id.textView_region);
        textView_whats_up = (TextView) findViewById(R.id.textView_whats_up);
        textView_count = (TextView) findViewById(R.id.textView_count);

        rl_profile_pic = (RelativeLayout) findViewById(R.id.rl_profile_pic);
        rl_name = (RelativeLayout) findViewById(R.id.rl_name);
        rl_qrcode = (RelativeLayout) findViewById(R.id.rl_qrcode);
        rl_pwd = (RelativeLayout) findViewById(R.id.rl_pwd);
        rl_gender = (RelativeLayout) findViewById(R.id.rl_gender);
        rl_region = (RelativeLayout) findViewById(R.id.rl_region);
        rl_whats_up = (RelativeLayout) findViewById(R.id.rl_whats_up);

        // Fonts and click listeners are set before any data arrives, so the rows work even while
        // the request below is still running.
        setTypeFace();
        setListeners();
        if (AppUtils.isInternetAvailable(this)) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            // A non-cancelable dialog blocks the screen until one of the two callbacks dismisses
            // it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.show();
            new CallApiGet(this, AppConstants.BASE_URL + "user", new CallApiGet.CallApiListener() {
                @Override
                public void onFinish(String resultStr) {
                    // The fresh response is parsed before loadData runs, so the screen shows the
                    // server's values rather than the older stored ones.
                    JSONParser.ParseUserData(getApplicationContext(), resultStr);
                    progressDialog.dismiss();
                    loadData();
                }

                @Override
                public void onException(int Code, Exception ex) {
                    progressDialog.dismiss();
                    // A failed request still calls loadData, so the screen shows the last stored
                    // profile instead of staying blank.
                    loadData();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Offline, the screen shows only what LocalDB already holds, with no dialog or alert.
            loadData();
        }

    }

    @Override
    protected void onResume() {
        // Runs every time the screen comes to the front, including right after onCreate. It shows
        // whatever picture URL LocalDB holds at that moment, for example on return from the
        // ImageViewActivity opened by the picture row.
        String profilePicUrl=LocalDB.getInstance().getProfilePicUrl(this);
        // A null or empty URL falls back to the default avatar image.
        if (profilePicUrl!=null&&!profilePicUrl.isEmpty()){
            AppUtils.loadUserImage(this,imageView_pic,profilePicUrl);
        }else {
            imageView_pic.setImageResource(R.mipmap.avatar_contact);
        }
        super.onResume();
    }

    /**
     * Applies the shared regular font to the stored value views and to the static label views. The
     * labels are looked up by id here and are not kept in fields.
     */
    private void setTypeFace() {
        textView_name.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        textView_id.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        textView_gender.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        textView_region.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        textView_whats_up.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        textView_count.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        ((TextView) findViewById(R.id.textView_pic)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        ((TextView) findViewById(R.id.text_name)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        ((TextView) findViewById(R.id.text_qrcode)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        ((TextView) findViewById(R.id.text_id)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        ((TextView) findViewById(R.id.text_pwd)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        ((TextView) findViewById(R.id.text_gender)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        ((TextView) findViewById(R.id.text_region)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        ((TextView) findViewById(R.id.text_whatsup)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        ((TextView) findViewById(R.id.text_count)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);


    }

    /**
     * Rebuilds every displayed value from LocalDB. It is called after the first load, after each
     * edit dialog reports an update and after a successful gender change.
     */
    private void loadData() {
        String profilePicUrl=LocalDB.getInstance().getProfilePicUrl(this);
        if (profilePicUrl!=null&&!profilePicUrl.isEmpty()){
            AppUtils.loadUserImage(this,imageView_pic,profilePicUrl);
        }else {
            imageView_pic.setImageResource(R.mipmap.avatar_contact);
        }
        textView_name.setText(LocalDB.getInstance().getUserFullName(this));
        // The id row shows LocalDB's user name, which is separate from the full name shown above
        // it.
        textView_id.setText(LocalDB.getInstance().getUserName(this));

        // Only the exact string "male" shows the male label. Anything else shows female, including
        // null or "Male", and writing the literal first keeps a null value from throwing.
        if ("male".equals(LocalDB.getInstance().getUserGender(this))) {
            textView_gender.setText(getResources().getString(R.string.male));
        } else {
            textView_gender.setText(getResources().getString(R.string.female));
        }

        Region region = LocalDB.getInstance().getRegion(this);
        // With no stored region the label keeps whatever text it already had.
        if (region != null) {
            textView_region.setText(region.getName());
        }

        textView_whats_up.setText(LocalDB.getInstance().getUserWhatsUp(this));
        // String.valueOf turns the count into text, because an int passed directly to setText
        // would be read as a string resource id.
        textView_count.setText(String.valueOf(LocalDB.getInstance().getAdClickCount(this)));

        // The QR code row appears only for users whose stored data says they have an introducer.
        if (LocalDB.getInstance().getUserHasIntroducer(this)) {
            rl_qrcode.setVisibility(View.VISIBLE);
        } else {
            rl_qrcode.setVisibility(View.GONE);
        }
    }

    private void setListeners() {
        rl_profile_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyProfileActivity.this, ImageViewActivity.class);
                // Sends the current picture URL with isEdit set to true, so the image screen opens
                // for this user's own editable picture.
                intent.putExtra("url", LocalDB.getInstance().getProfilePicUrl(MyProfileActivity.this));
                intent.putExtra("isEdit", true);
                startActivity(intent);
            }
        });

        rl_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog starts from the stored full name; when it reports an update, loadData
                // redraws the screen.
                AppDialogs.getInstance().showEditName(MyProfileActivity.this, LocalDB.getInstance().getUserFullName(MyProfileActivity.this), new AppDialogs.UpdatedListener() {
                    @Override
                    public void onUpdated() {
                        loadData();
                    }
                });
            }
        });

        rl_qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyProfileActivity.this, ImageViewActivity.class);
                // For the QR code row no URL is sent, editing is off, and isQrCode marks which
                // image the screen should show.
                intent.putExtra("isEdit", false);
                intent.putExtra("isQrCode", true);
                startActivity(intent);
            }
        });

        rl_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No update listener is passed here, since the password is not shown on this
                // screen.
                AppDialogs.getInstance().showEditPasswordDialog(MyProfileActivity.this);
            }
        });

        rl_gender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gender popup is anchored to the gender value text.
                showGenderPopupMenu(textView_gender);
            }
        });

        rl_region.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isInternetAvailable(MyProfileActivity.this)) {
                    final ProgressDialog progressDialog = new ProgressDialog(MyProfileActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getResources().getString(R.string.please_wait));
                    progressDialog.show();
                    // The country list is fetched fresh on every tap, and the region dialog opens
                    // only after the list has arrived.
                    new CallApiGet(MyProfileActivity.this, AppConstants.GET_COUNTRIES, new CallApiGet.CallApiListener() {
                        @Override
                        public void onFinish(String resultStr) {
                            // The progress dialog is dismissed before the region dialog is shown,
                            // so the two never overlap.
                            progressDialog.dismiss();
                            AppDialogs.getInstance().showRegionLangDialog(MyProfileActivity.this, JSONParser.parseRegions(resultStr), false, false, new AppDialogs.UpdatedListener() {
                                @Override
                                public void onUpdated() {
                                    loadData();
                                }
                            });
                        }

                        @Override
                        public void onException(int Code, Exception ex) {
                            // On failure the user gets a short toast and no region dialog opens.
                            Toast.makeText(MyProfileActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Offline, an alert is shown and no request is made.
                    AppDialogs.getInstance().displayAlert(MyProfileActivity.this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
                }
            }
        });

        rl_whats_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The about dialog starts from the stored text and redraws the screen through
                // loadData once it reports an update.
                AppDialogs.getInstance().showEditAbout(MyProfileActivity.this, LocalDB.getInstance().getUserWhatsUp(MyProfileActivity.this), new AppDialogs.UpdatedListener() {
                    @Override
                    public void onUpdated() {
                        loadData();
                    }
                });
            }
        });

    }

    private void showGenderPopupMenu(TextView view) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.getMenuInflater().inflate(R.menu.menu_gender, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Compares the tapped item's title with the localized male string. Any other item
                // counts as female, so the menu is expected to hold only these two choices.
                if (item.getTitle().toString().equals(getResources().getString(R.string.male))) {
                    updateGender("male");
                } else {
                    updateGender("female");
                }
                // Returning true marks the click as handled.
                return true;
            }
        });
        popup.show();
    }

    /**
     * Sends a body such as {"gender":"female"} as a PUT to BASE_URL + "user". Offline, it shows an
     * alert instead and sends nothing.
     */
    private void updateGender(final String gender) {
        if (AppUtils.isInternetAvailable(this)) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.show();
            JSONObject mObj = new JSONObject();
            try {
                mObj.put("gender", gender);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new CallApiPut(this, AppConstants.BASE_URL + "user", mObj.toString(), new CallApiPut.CallApiListener() {
                @Override
                public void onFinish(String resultStr) {
                    // LocalDB is updated only after the server accepts the change. On failure the
                    // stored gender stays as it was, so the screen keeps showing the old value.
                    LocalDB.getInstance().saveUserGender(MyProfileActivity.this, gender);
                    loadData();
                    progressDialog.dismiss();
                }

                @Override
                public void onException(int Code, Exception ex) {
                    progressDialog.dismiss();
                    AppDialogs.getInstance().displayAlert(MyProfileActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            AppDialogs.getInstance().displayAlert(this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
        }
    }
}
