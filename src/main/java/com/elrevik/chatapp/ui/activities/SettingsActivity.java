/*
 * Settings screen with two options: a notification toggle and the app language. On creation it
 * shows the stored values from LocalDB and, when online, fetches the language list into langList.
 * Toggling notifications PUTs the new value and stores it locally only once the server accepts it.
 * Picking a language through the shared region and language dialog switches the resources' locale
 * and rebuilds the whole screen in place. The back key and the toolbar arrow both lead to
 * DashboardActivity.
 */
package com.elrevik.chatapp.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.json.JSONParser;
import com.elrevik.chatapp.model.Region;
import com.elrevik.chatapp.task.CallApiGet;
import com.elrevik.chatapp.task.CallApiPut;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppDialogs;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.LocalDB;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

    /**
     * An ImageView used as a checkbox; loadData picks its checked or unchecked image from the
     * stored notification flag.
     */
    private ImageView checkBoxNotifiaction;
    private RelativeLayout langLayout;
    private TextView textView_lang;
    /**
     * Starts as an empty list and is replaced by getLanguage when the fetch succeeds. If the fetch
     * fails or the device is offline, the language dialog receives whatever list is here, possibly
     * the empty one.
     */
    private ArrayList<Region> langList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.action_settings));
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.back_arrow));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // initObject must come first, because the later steps use the view fields it assigns.
        initObject();
        setTypeFcae();
        setListeners();
        getLanguage();
        // loadData does not wait for the language fetch above, since it reads only LocalDB.
        loadData();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(SettingsActivity.this, DashboardActivity.class);
        // CLEAR_TOP removes any activities above an existing DashboardActivity in the stack and
        // brings it forward. finish then closes this screen, and the default back handling is
        // never called.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void initObject() {
        checkBoxNotifiaction = (ImageView) findViewById(R.id.checkBoxNotification);
        textView_lang = (TextView) findViewById(R.id.textView_lang);
        langLayout = (RelativeLayout) findViewById(R.id.langLayout);
    }

    private void setTypeFcae() {
        ((TextView) findViewById(R.id.text_notification)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        ((TextView) findViewById(R.id.text_lang)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        textView_lang.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        ((TextView) findViewById(R.id.textView_lang)).setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

    }

    private void setListeners() {
        checkBoxNotifiaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle flips the stored flag rather than the shown image, so it always
                // requests the opposite of what LocalDB holds.
                if (LocalDB.getInstance().getNotificationEnabled(SettingsActivity.this)) {
                    updateNoti(false);
                } else {
                    updateNoti(true);
                }
            }
        });

        langLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isInternetAvailable(SettingsActivity.this)) {
                    // Passes the list object held at tap time. The progress dialog from
                    // getLanguage cannot be cancelled, so a tap can only happen after the fetch
                    // has finished or failed.
                    AppDialogs.getInstance().showRegionLangDialog(SettingsActivity.this, langList, true, false, new AppDialogs.UpdatedListener() {
                        @Override
                        public void onUpdated() {
                            // Apply the chosen language and rebuild the screen with it
                            String language_code;
                            // Reads the language from LocalDB once the dialog reports an update; a
                            // null language falls back to "en".
                            Region language = LocalDB.getInstance().getLanguage(SettingsActivity.this);
                            if (language != null) {
                                language_code = language.getCode();
                            } else {
                                language_code = "en";
                            }
                            Resources res = getResources();
                            DisplayMetrics dm = res.getDisplayMetrics();
                            Configuration conf = res.getConfiguration();
                            // The code is lowercased before building the Locale, so "DE" becomes
                            // "de".
                            conf.locale = new Locale(language_code.toLowerCase());
                            // Changes the configuration of this activity's resources, so later
                            // string lookups and layout inflation use the new locale.
                            res.updateConfiguration(conf, dm);
                            // Re-inflating the layout replaces every view, so the toolbar, view
                            // fields, fonts and listeners below must all be set again, just as in
                            // onCreate.
                            setContentView(R.layout.activity_settings);
                            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                            setSupportActionBar(toolbar);
                            getSupportActionBar().setTitle(getResources().getString(R.string.action_settings));
                            toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.back_arrow));
                            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onBackPressed();
                                }
                            });
                            initObject();
                            setTypeFcae();
                            setListeners();
                            // Fetches the language list again, with its own progress dialog, and
                            // replaces langList.
                            getLanguage();
                            loadData();
                        }
                    });
                } else {
                    AppDialogs.getInstance().displayAlert(SettingsActivity.this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
                }
            }
        });
    }

    private void loadData() {
        // The notification image always mirrors the stored flag, never a value that has not been
        // saved.
        if (LocalDB.getInstance().getNotificationEnabled(this)) {
            checkBoxNotifiaction.setImageResource(R.mipmap.check_selected);
        } else {
            checkBoxNotifiaction.setImageResource(R.mipmap.check_unselected);
        }

        Region lang = LocalDB.getInstance().getLanguage(this);

        // With no stored language the label shows English, which matches the "en" fallback used
        // when the language is applied.
        if (lang != null) {
            textView_lang.setText(lang.getName());
        } else {
            textView_lang.setText(getResources().getString(R.string.english));
        }
    }

    /**
     * Sends a body such as {"notificationEnabled":true} as a PUT to UPDATE_SETTINGS. Offline, it
     * shows an alert instead and sends nothing.
     */
    private void updateNoti(final boolean value) {
        if (AppUtils.isInternetAvailable(this)) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.show();
            JSONObject mObj = new JSONObject();
            try {
                mObj.put("notificationEnabled", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new CallApiPut(this, AppConstants.UPDATE_SETTINGS, mObj.toString(), new CallApiPut.CallApiListener() {
                @Override
                public void onFinish(String resultStr) {
                    // The flag is saved only after the server accepts it; loadData then switches
                    // the image.
                    LocalDB.getInstance().saveNotificationEnabled(SettingsActivity.this, value);
                    progressDialog.dismiss();
                    loadData();
                }

                @Override
                public void onException(int Code, Exception ex) {
                    // On failure LocalDB is unchanged, so redrawing leaves the image in its old
                    // state before the alert appears.
                    loadData();
                    progressDialog.dismiss();
                    AppDialogs.getInstance().displayAlert(SettingsActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            AppDialogs.getInstance().displayAlert(this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
        }
    }

    private void getLanguage() {
        if (AppUtils.isInternetAvailable(this)) {

            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.show();
            new CallApiGet(this, AppConstants.GET_LANGUAGES, new CallApiGet.CallApiListener() {
                @Override
                public void onFinish(String resultStr) {
                    // The list object is replaced, not refilled, so the dialog gets the new list
                    // only on taps made after this runs.
                    langList = JSONParser.parseLanguages(resultStr);
                    progressDialog.dismiss();
                }

                @Override
                public void onException(int Code, Exception ex) {
                    progressDialog.dismiss();
                    // A failed fetch leaves langList as it was and shows an alert.
                    AppDialogs.getInstance().displayAlert(SettingsActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            AppDialogs.getInstance().displayAlert(this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
        }
    }

    /**
     * Logs the new configuration and then delegates to the default handling. Android calls this
     * only for changes the activity declares it handles; otherwise it recreates the activity
     * instead.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("onConfigurationChanged", newConfig.toString());
        super.onConfigurationChanged(newConfig);
    }
}
