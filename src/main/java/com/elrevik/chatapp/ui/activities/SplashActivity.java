/*
 * Splash screen that prepares app state and then routes the user. It first applies the saved
 * language to the resources, saving the device language on first run. It then syncs the server
 * time or zeroes the stored time difference when offline, and registers for GCM when no id is
 * stored. For a logged-in user it loads the received chat list on a background thread. A
 * logged-in, online user gets user data, contacts and groups fetched; anyone else waits two
 * seconds and then goes to Dashboard or Login depending on whether a user name is stored. A Branch
 * session is started last.
 */
package com.elrevik.chatapp.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elrevik.chatapp.R;
import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.json.JSONParser;
import com.elrevik.chatapp.model.Message;
import com.elrevik.chatapp.model.Region;
import com.elrevik.chatapp.task.CallApiGet;
import com.elrevik.chatapp.task.FetchAllContacts;
import com.elrevik.chatapp.task.FetchAllGroups;
import com.elrevik.chatapp.task.UpdateTimeFromServer;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.DataHolder;
import com.elrevik.chatapp.utils.LocalDB;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SplashActivity extends AppCompatActivity {


    private GoogleCloudMessaging gcm;

    private String gcmRegId;
    DataBaseHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //code for language change dynamically
        Region lang = LocalDB.getInstance().getLanguage(this);
        if (lang == null) {

            // Builds the default from the device locale; only the code argument is used below to
            // set the app locale.
            lang = new Region("", Locale.getDefault().getDisplayLanguage(), Locale.getDefault().getLanguage());

            LocalDB.getInstance().saveLanguage(this, lang);
        }
        Resources res = getResources();
       /// Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // The code is lower-cased before building the Locale, e.g. "EN" becomes "en".
        conf.locale = new Locale(lang.getCode().toLowerCase());
        // The configuration must be updated before setContentView so the inflated layout and later
        // string lookups use the chosen language.
        res.updateConfiguration(conf, dm);

        setContentView(R.layout.activity_splash);

        gcm = GoogleCloudMessaging.getInstance(this);

        try {
            gcmRegId = LocalDB.getInstance().getGCMRegId(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (AppUtils.isInternetAvailable(this)) {
            new UpdateTimeFromServer(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Offline, a zero difference is stored so later reads of the time offset still get a
            // value.
            LocalDB.getInstance().saveTImeDifference(this, 0L);
        }


        // Registration runs only when no id is stored and the device is online; RegisterTask
        // stores the new id itself.
        if (gcmRegId.isEmpty() && AppUtils.isInternetAvailable(this)) {
            // Starting a async task.
            new RegisterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if (LocalDB.getInstance().getUserAuth(this) != null) {
            //local database
            dbHelper = DataBaseHelper.getInstance(this);

            //Load receive message log
            (new Thread(new Runnable() {

                @Override
                public void run() {

                    ArrayList<Message> list = dbHelper.getRecChatList(SplashActivity.this);
                    DataHolder.getInstance().setRecChatList(list);
                }
            })).start();
        }

        // Both a stored auth and a connection are needed for fetchData; otherwise the timed route
        // in shownextScreen is taken.
        if (LocalDB.getInstance().getUserAuth(this) != null && AppUtils.isInternetAvailable(this)) {
            fetchData();
        } else {
            shownextScreen();
        }

        initBranchIOSDK();
    }

    private void initBranchIOSDK() {
        // Branch init
        final Branch branch = Branch.getInstance();
        String userId = LocalDB.getInstance().getUserId(this);
        // Identity is set only for a non-empty stored user id, so anonymous sessions are started
        // without one.
        if (userId != null && !userId.isEmpty()) {
            branch.setIdentity(userId);
        }

        // Passing the launching intent's data URI lets Branch match the link that opened the app.
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    Log.d("branchio-referring", referringParams.toString());
                    Log.d("branchio-first", branch.getFirstReferringParams().toString());
                } else {
                    Log.e("Branch IO Error", error.getMessage());
                }
            }
        }, this.getIntent().getData(), this);
    }

    /**
     * Left empty so the back key does nothing while the splash is up.
     */
    @Override
    public void onBackPressed() {
    }

    private void shownextScreen() {
        Thread logoTimer = new Thread() {

            @Override
            public void run() {

                try {
                    // Two passes of a one-second sleep give roughly a two-second splash.
                    int logoTimer = 0;
                    while (logoTimer < 2) {
                        sleep(1000);
                        logoTimer = logoTimer + 1;
                    }
                    Intent intent;

                    // A stored user name is taken as a logged-in user, who goes to the dashboard;
                    // otherwise the user goes to login.
                    if (LocalDB.getInstance().getUserName(SplashActivity.this) != null) {
                        intent = new Intent(SplashActivity.this, DashboardActivity.class);
                    } else {
                        intent = new Intent(SplashActivity.this, LoginActivity.class);
                    }
                    startActivity(intent);
                    finish();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        logoTimer.start();
    }

    private void fetchData() {

        // On success the user data is parsed and the dashboard opens; on failure it falls back to
        // shownextScreen, which routes by stored user name after the delay.
        new CallApiGet(this, AppConstants.BASE_URL + "user", new CallApiGet.CallApiListener() {
            @Override
            public void onFinish(String data) {
                JSONParser.ParseUserData(getApplicationContext(), data);

                Intent intent = new Intent(SplashActivity.this, DashboardActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onException(int responseCode, Exception ex) {
                shownextScreen();
            }
        }).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);

        // Contacts and groups are fetched in parallel with the user call and are not awaited
        // before navigation.
        new FetchAllContacts(this, AppConstants.GET_ALL_USER_CONTACTS_URL, null).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);

        new FetchAllGroups(this).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Runs the blocking GCM registration off the main thread and saves the resulting id.
     */
    class RegisterTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Re-obtains the GCM instance in case the field was never set.
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(SplashActivity.this);
                }
                gcmRegId = gcm.register(AppConstants.GCM_SENDER_ID);
                LocalDB.getInstance().saveGCMRegId(SplashActivity.this, gcmRegId);


            } catch (IOException e) {
                // On an IOException nothing is saved, so the stored id stays as it was.
                e.printStackTrace();

            }
            return null;
        }
    }
}
