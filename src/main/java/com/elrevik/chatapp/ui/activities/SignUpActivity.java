/*
 * Collects sign-up details (name, username, phone with country dial code, password, gender, region
 * and language), checks them locally and posts them as JSON to the sign-up endpoint. On creation,
 * when online, it fetches the language and country lists in the background and preselects entries
 * that match what LocalDB already holds. The language and country pickers reuse those cached lists
 * or fetch on demand. Pressing sign up first makes sure a GCM registration id exists, then
 * validates, asks the user to confirm the formatted number, and only then sends the request. A
 * response with status 200 and no "messages" object resets local data, stores the user and moves
 * on to OTP entry.
 */
package com.elrevik.chatapp.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elrevik.chatapp.R;
import com.elrevik.chatapp.countrycodepicker.CountryCodePicker;
import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.imageloader.ImageLoader;
import com.elrevik.chatapp.json.JSONParser;
import com.elrevik.chatapp.model.Region;
import com.elrevik.chatapp.task.CallApiGet;
import com.elrevik.chatapp.task.CallApiPost;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppDialogs;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.CleverTapUtils;
import com.elrevik.chatapp.utils.LocalDB;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form state shared between the asynchronous callbacks. lang and region are the
 * selections that validation requires, and langList and countries cache the server lists so the
 * pickers can skip a network call.
 */
public class SignUpActivity extends AppCompatActivity {

    private EditText edit_name, edit_username, edit_mobile, edit_password, edit_repasswword;
    private Button btn_sign_up;
    private TextView textViewCountry, textViewGender, textViewLang;

    /**
     * Display title of the chosen gender. It starts as the localized male string and is compared
     * with that same string when the request is built, so any other title is sent as female.
     */
    private String gender;
    private GoogleCloudMessaging gcm;
    /**
     * Registration id. It is read from LocalDB on each sign-up click and is replaced by
     * RegisterTask when the stored value is empty.
     */
    private String gcmRegId;
    /**
     * Blocking dialog for the sign-up request only. It is not cancelable, so each response path
     * dismisses it.
     */
    private ProgressDialog progressDialog;

    private CountryCodePicker ccp;

    /**
     * Selected language. validateFields rejects sign-up while it is null, and its id is sent
     * inside userSetting.language.
     */
    private Region lang;
    /**
     * Selected country as a server Region. It is set by a picker callback or by a match in
     * getCountries, and validation requires it.
     */
    private Region region;

    /**
     * Stays empty until a language fetch succeeds. The language click handler uses size 0 to
     * decide whether to fetch.
     */
    ArrayList<Region> langList = new ArrayList<>();
    ArrayList<Region> countries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the form first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        // initObject must run before the fetches, because their callbacks write into textViewLang
        // and textViewCountry and read ccp.
        initObject();

        // Offline, both lists stay empty and the pickers try to fetch later when tapped.
        if (AppUtils.isInternetAvailable(this)) {
            getLanguage();
            getCountries();
        }
    }

    /**
     * Its public signature with a View parameter fits an XML onClick handler. finish removes this
     * screen, so back does not return to it.
     */
    public void signIn(View v) {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Binds views and listeners. It also runs again after a language change re-inflates the
     * layout, so every view reference and listener is rebuilt against the new views.
     */
    private void initObject() {

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please wait...");

        // Reset to the localized male title, so a re-init after a language change also discards an
        // earlier gender pick.
        gender = getResources().getString(R.string.male);
        textViewCountry = (TextView) findViewById(R.id.edit_country);
        textViewGender = (TextView) findViewById(R.id.edit_gender);
        textViewLang = (TextView) findViewById(R.id.textViewLang);
        edit_name = (EditText) findViewById(R.id.edit_name);
        edit_username = (EditText) findViewById(R.id.edit_username);
        edit_mobile = (EditText) findViewById(R.id.edit_mobile);
        ccp = (CountryCodePicker) findViewById(R.id.ccp);
        edit_password = (EditText) findViewById(R.id.edit_passwword);
        edit_repasswword = (EditText) findViewById(R.id.edit_repasswword);
        btn_sign_up = (Button) findViewById(R.id.btn_signup);

        textViewCountry.setTypeface(MyApllication.ROBOTO_LIGHT_FONT);
        textViewGender.setTypeface(MyApllication.ROBOTO_LIGHT_FONT);
        textViewLang.setTypeface(MyApllication.ROBOTO_LIGHT_FONT);
        edit_name.setTypeface(MyApllication.ROBOTO_LIGHT_FONT);
        edit_username.setTypeface(MyApllication.ROBOTO_LIGHT_FONT);
        edit_mobile.setTypeface(MyApllication.ROBOTO_LIGHT_FONT);
        edit_password.setTypeface(MyApllication.ROBOTO_LIGHT_FONT);
        edit_repasswword.setTypeface(MyApllication.ROBOTO_LIGHT_FONT);
        btn_sign_up.setTypeface(MyApllication.ROBOTO_LIGHT_FONT);
        ((TextView) findViewById(R.id.txt_signin1)).setTypeface(MyApllication.ROBOTO_LIGHT_FONT);
        ((TextView) findViewById(R.id.txt_signin)).setTypeface(MyApllication.ROBOTO_LIGHT_FONT);

        // The country label starts with the picker's default country name. getCountries later
        // replaces it with the name of the matching server Region.
        textViewCountry.setText(ccp.getDefaultCountryName());

        // Restores a previously saved language, if there is one, so both the label and validation
        // see it without a network call.
        lang = LocalDB.getInstance().getLanguage(this);
        if (lang != null) {
            textViewLang.setText(lang.getName());
        }

        btn_sign_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked first. Offline, the user only gets an alert and nothing
                // is registered or sent.
                if (AppUtils.isInternetAvailable(SignUpActivity.this)) {
                    gcm = GoogleCloudMessaging.getInstance(SignUpActivity.this);
                    try {
                        // A failure while reading the stored id is only logged.
                        gcmRegId = LocalDB.getInstance().getGCMRegId(SignUpActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // An empty id means GCM registration has not happened yet. In that case
                    // RegisterTask registers in the background and calls doLogin from
                    // onPostExecute; otherwise doLogin runs right away.
                    if (gcmRegId.isEmpty()) {
                        new RegisterTask().execute();
                    } else
                        doLogin();
                } else {
                    AppDialogs.getInstance().displayAlert(SignUpActivity.this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
                }
            }
        });


        textViewLang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is fetched once and cached in langList, and later taps reuse it.
                if (langList.size() == 0) {
                    if (AppUtils.isInternetAvailable(SignUpActivity.this)) {
                        // This local dialog shadows the field, so the spinner for this fetch is
                        // separate from the sign-up spinner.
                        final ProgressDialog progressDialog = new ProgressDialog(SignUpActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getResources().getString(R.string.please_wait));
                        progressDialog.show();
                        new CallApiGet(SignUpActivity.this, AppConstants.GET_LANGUAGES, new CallApiGet.CallApiListener() {
                            @Override
                            public void onFinish(String result) {
                                // Caches the parsed list, so the next tap goes straight to the
                                // dialog.
                                langList = JSONParser.parseLanguages(result);
                                progressDialog.dismiss();
                                AppDialogs.getInstance().showRegionLangDialog(SignUpActivity.this, langList, true, true, new AppDialogs.UpdatedListener() {
                                    @Override
                                    public void onUpdated() {
                                        // Reads the selection back from LocalDB. "en" is the code
                                        // used when no language is stored.
                                        lang = LocalDB.getInstance().getLanguage(SignUpActivity.this);
                                        String language_code = "en";
                                        if (lang != null) {
                                            language_code = lang.getCode();
                                        }
                                        textViewLang.setText(lang.getName());

                                        Resources res = getResources();
                                        // Change locale settings in the app.
                                        DisplayMetrics dm = res.getDisplayMetrics();
                                        Configuration conf = res.getConfiguration();
                                        // Builds the locale from the lowercased code: a code "FR"
                                        // becomes new Locale("fr"). updateConfiguration applies it
                                        // to this Resources object, so later string lookups use
                                        // the new language.
                                        conf.locale = new Locale(language_code.toLowerCase());
                                        res.updateConfiguration(conf, dm);
                                        // Re-inflating the layout makes the views load the strings
                                        // of the new locale. initObject then rebinds fields and
                                        // listeners to those views. Countries are fetched again
                                        // because getCountries adds the saved language id to the
                                        // URL.
                                        setContentView(R.layout.activity_sign_up);
                                        initObject();
                                        if (AppUtils.isInternetAvailable(SignUpActivity.this)){
                                            getCountries();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onException(int responseCode, Exception e) {
                                // After a failure langList stays empty, so the next tap tries the
                                // fetch again.
                                Toast.makeText(SignUpActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        AppDialogs.getInstance().displayAlert(SignUpActivity.this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
                    }
                } else {
                    // Same locale switch as above, but using the cached list. Here a missing
                    // language falls back to the localized English label.
                    AppDialogs.getInstance().showRegionLangDialog(SignUpActivity.this, langList, true, true, new AppDialogs.UpdatedListener() {
                        @Override
                        public void onUpdated() {
                            lang = LocalDB.getInstance().getLanguage(SignUpActivity.this);
                            String language_code = "en";
                            if (lang != null) {
                                language_code = lang.getCode();
                                textViewLang.setText(lang.getName());
                            } else
                                textViewLang.setText(getResources().getString(R.string.english));

                            Resources res = getResources();
                            // Change locale settings in the app.
                            DisplayMetrics dm = res.getDisplayMetrics();
                            Configuration conf = res.getConfiguration();
                            conf.locale = new Locale(language_code.toLowerCase());
                            res.updateConfiguration(conf, dm);
                            setContentView(R.layout.activity_sign_up);
                            initObject();
                            if (AppUtils.isInternetAvailable(SignUpActivity.this)){
                                getCountries();
                            }
                        }
                    });
                }
            }
        });

        textViewGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label serves both as the popup anchor and as the view whose text is updated.
                showGenderPopupMenu(textViewGender);
            }
        });

        textViewCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the language picker, the result fetched here goes straight to the dialog
                // and is not stored in countries. Each tap while countries is empty therefore
                // fetches again, and this URL has no language id appended.
                if (countries.size() == 0) {
                    if (AppUtils.isInternetAvailable(SignUpActivity.this)) {
                        final ProgressDialog progressDialog = new ProgressDialog(SignUpActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getResources().getString(R.string.please_wait));
                        progressDialog.show();
                        new CallApiGet(SignUpActivity.this, AppConstants.GET_COUNTRIES, new CallApiGet.CallApiListener() {
                            @Override
                            public void onFinish(String result) {
                                progressDialog.dismiss();
                                AppDialogs.getInstance().showRegionLangDialog(SignUpActivity.this, JSONParser.parseRegions(result), false, true, new AppDialogs.UpdatedListener() {
                                    @Override
                                    public void onUpdated() {
                                        // The chosen country is read back from LocalDB and its
                                        // name is shown.
                                        region = LocalDB.getInstance().getRegion(SignUpActivity.this);
                                        textViewCountry.setText(region.getName());
                                    }
                                });
                            }

                            @Override
                            public void onException(int responseCode, Exception e) {
                                Toast.makeText(SignUpActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        AppDialogs.getInstance().displayAlert(SignUpActivity.this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
                    }
                } else {
                    // Uses the list that getCountries loaded, in the same picker mode as the
                    // on-demand fetch.
                    AppDialogs.getInstance().showRegionLangDialog(SignUpActivity.this, countries, false, true, new AppDialogs.UpdatedListener() {
                        @Override
                        public void onUpdated() {
                            region = LocalDB.getInstance().getRegion(SignUpActivity.this);
                            textViewCountry.setText(region.getName());
                        }
                    });
                }
            }
        });

    }

    /**
     * Fetches languages into langList. If LocalDB already holds a language, it swaps in the server
     * entry with the same code, compared ignoring case, saves that entry again and shows its name.
     * With nothing stored, no entry matches and lang keeps its current value.
     */
    private void getLanguage() {
        new CallApiGet(this, AppConstants.GET_LANGUAGES, new CallApiGet.CallApiListener() {
            @Override
            public void onFinish(String result) {
                langList = JSONParser.parseLanguages(result);
                Region selectedLang = LocalDB.getInstance().getLanguage(SignUpActivity.this);
                for (int i = 0; i < langList.size(); i++) {
                    if (selectedLang != null && selectedLang.getCode().equalsIgnoreCase(langList.get(i).getCode())) {
                        lang = langList.get(i);
                        LocalDB.getInstance().saveLanguage(SignUpActivity.this, lang);
                        textViewLang.setText(lang.getName());
                        break;
                    }
                }
            }

            // Failures are ignored: langList stays empty and the picker fetches on tap.
            @Override
            public void onException(int responseCode, Exception e) {

            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Fetches the countries for the saved language. With a saved language id of 3 the URL becomes
     * GET_COUNTRIES + "/3"; without an id the bare URL is used.
     */
    private void getCountries() {
        String url = AppConstants.GET_COUNTRIES;
        // This local variable shadows the lang field, so the URL is built from what LocalDB holds.
        Region lang = LocalDB.getInstance().getLanguage(this);
        if (lang != null && lang.getId() != null) url += "/" + lang.getId();

        new CallApiGet(this, url, new CallApiGet.CallApiListener() {
            @Override
            public void onFinish(String result) {
                // Replaces the cached list that the country picker uses.
                countries = JSONParser.parseRegions(result);
                String defCountry = ccp.getDefaultCountryName();
                Region selectedRegion = LocalDB.getInstance().getRegion(SignUpActivity.this);

                // A saved region is matched by id. Only when no region, or no id, is saved is the
                // picker's default country matched by name, ignoring case. The first match wins
                // and is saved and shown. If a region with id "12" is saved but absent from the
                // list, nothing matches, there is no fallback to the default name, and the label
                // keeps its text.
                for (int i = 0; i < countries.size(); i++) {
                    if (selectedRegion != null && selectedRegion.getId() != null) {
                        if (selectedRegion.getId().equals(countries.get(i).getId())) {
                            region = countries.get(i);
                            LocalDB.getInstance().saveRegion(SignUpActivity.this, region);
                            textViewCountry.setText(region.getName());
                            break;
                        }
                    } else if (defCountry.equalsIgnoreCase(countries.get(i).getName())) {
                        region = countries.get(i);
                        LocalDB.getInstance().saveRegion(SignUpActivity.this, region);
                        textViewCountry.setText(region.getName());
                        break;
                    }
                }
            }

            @Override
            public void onException(int responseCode, Exception e) {

            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Inflates the gender menu anchored on the given view. The chosen item's title becomes both
     * the label text and gender, which attemptLogin later compares with the localized male string.
     */
    private void showGenderPopupMenu(final TextView view) {
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_gender, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                view.setText(item.getTitle().toString());
                gender = item.getTitle().toString();
                return true;
            }
        });
        popup.show();
    }

    /**
     * Checks the fields in a fixed order, shows a toast for the first failure only, and returns
     * true only when every check passes. Values are trimmed first, so "  ab  " counts as a
     * two-character username.
     */
    private boolean validateFields() {
        boolean valid = false;

        String name = edit_name.getText().toString().trim();
        String username = edit_username.getText().toString().trim();
        String mobile = edit_mobile.getText().toString().trim();
        String password = edit_password.getText().toString().trim();
        String rePassword = edit_repasswword.getText().toString().trim();
        // The country label text is checked along with region, so a label that still shows the
        // region hint counts as unselected.
        String country = textViewCountry.getText().toString().trim();

        // The username needs at least 4 characters and must pass AppUtils.validateUsername. Region
        // and lang must both be set. The mobile number must have 7 to 12 characters and match
        // Patterns.PHONE, so "12345" fails on length. The password needs at least 6 characters and
        // must equal the retyped one.
        if (name.isEmpty())
            Toast.makeText(this, getResources().getString(R.string.please_enter_name), Toast.LENGTH_SHORT).show();
        else if (username.isEmpty())
            Toast.makeText(this, getResources().getString(R.string.please_enter_username), Toast.LENGTH_SHORT).show();
        else if (username.length() < 4)
            Toast.makeText(this, getResources().getString(R.string.username_too_short), Toast.LENGTH_SHORT).show();
        else if (!AppUtils.validateUsername(username))
            Toast.makeText(this, getResources().getString(R.string.invalid_username), Toast.LENGTH_SHORT).show();

        else if (country.isEmpty() || country.equals(getResources().getString(R.string.hint_region)) || region == null)
            Toast.makeText(this, getResources().getString(R.string.please_select_region), Toast.LENGTH_SHORT).show();
        else if (lang == null)
            Toast.makeText(this, getResources().getString(R.string.select_language), Toast.LENGTH_SHORT).show();
        else if (mobile.length() < 7 || mobile.length() > 12 || !Patterns.PHONE.matcher(mobile).matches())
            Toast.makeText(this, getResources().getString(R.string.invalid_mobile), Toast.LENGTH_SHORT).show();
        else if (password.isEmpty())
            Toast.makeText(this, getResources().getString(R.string.please_enter_password), Toast.LENGTH_SHORT).show();
        else if (password.length() < 6)
            Toast.makeText(this, getResources().getString(R.string.pass_too_short), Toast.LENGTH_SHORT).show();
        else if (!password.equals(rePassword))
            Toast.makeText(this, getResources().getString(R.string.pass_not_matched), Toast.LENGTH_SHORT).show();
        else valid = true;
        // false unless the final else branch ran, which needs every earlier condition to be false.
        return valid;
    }

    /**
     * Validation and a confirmation dialog guard the request. The user sees the number as "+", the
     * dial code, "-" and the number, for example "+44-7700900123" for dial code 44. attemptLogin
     * runs only when the user confirms.
     */
    private void doLogin() {
        if (validateFields()) {
            String mob = "+" + ccp.getSelectedCountryCode() + "-" + edit_mobile.getText().toString().trim();
            String msg = String.format(getResources().getString(R.string.mob_confirm_message), mob);
            AppDialogs.getInstance().displayAlertWithListener(this, getResources().getString(R.string.confirm), msg, new AppDialogs.AlartDialogLister() {
                @Override
                public void onClick(boolean status) {
                    if (status) {
                        attemptLogin();
                    }
                }
            });
        }
    }


    /**
     * Builds the sign-up JSON from the trimmed fields and posts it. On the doLogin path,
     * validateFields has already required region and lang to be set.
     */
    private void attemptLogin() {
        String name = edit_name.getText().toString().trim();
        String username = edit_username.getText().toString().trim();
        String password = edit_password.getText().toString().trim();
        String mobile = edit_mobile.getText().toString().trim();

        JSONObject jObj = new JSONObject();
        try {


            // referrerUser is added only when AppUtils returns a non-empty referrer.
            if (AppUtils.getReferrer(this) != null && !AppUtils.getReferrer(this).isEmpty())
                jObj.put("referrerUser", AppUtils.getReferrer(this));
            jObj.put("name", name);
            jObj.put("userName", username);
            jObj.put("password", password);
            // gender is sent as the fixed value "male" or "female", whatever the UI language, by
            // comparing the display title with the localized male string.
            if (gender.equals(getResources().getString(R.string.male)))
                jObj.put("gender", "male");
            else
                jObj.put("gender", "female");
            // The phone is sent without its dial code. The code goes separately in countryCode
            // with a leading "+".
            jObj.put("phone", mobile);

            jObj.put("countryCode", "+" + ccp.getSelectedCountryCode());
            jObj.put("deviceId", AppUtils.getDeviceId(this));
            jObj.put("deviceType", "Android");

            // Read from LocalDB rather than from the gcmRegId field. RegisterTask stores a new id
            // there before doLogin runs.
            jObj.put("notificationId", LocalDB.getInstance().getGCMRegId(this));

            // Nested country object holding the region id and name. A JSON failure here is logged,
            // and only the country entry is left out.
            try {
                JSONObject countryObj = new JSONObject();
                countryObj.put("id", region.getId());
                countryObj.put("country", region.getName());
                jObj.put("country", countryObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // If building languageObj fails, userSetting is still added, possibly empty.
            JSONObject settingObj = new JSONObject();
            try {
                JSONObject languageObj = new JSONObject();
                languageObj.put("id", lang.getId());
                settingObj.put("language", languageObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jObj.put("userSetting", settingObj);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Any exception from showing the dialog is swallowed, so the request is still sent.
        try {
            progressDialog.show();
        } catch (Exception e) {

        }
        // Runs on the thread-pool executor, so it does not queue behind other AsyncTasks, which
        // execute() runs one at a time.
        new CallApiPost(this, AppConstants.SIGNUP_URL, jObj.toString(), new CallApiPost.CallApiListener() {
            @Override
            public void onFinish(String result) {
                Log.d("CallApi signresult :", result);
                // Records a "User Sign Up" event through CleverTapUtils for every response that
                // reaches onFinish, before the result is checked.
                CleverTapUtils.pushEvent(SignUpActivity.this, "User Sign Up");
                try {
                    // Any "messages" object inside data is treated as a rejection, even when the
                    // status is 200. Only the userName message is read, or else the phone message.
                    // Three known texts map to localized toasts, and any other message shows
                    // nothing.
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("httpStatus");
                    JSONObject jObj = jsonObject.getJSONObject("data");
                    String userNameMessage = "";
                    String phoneMessage = "";
                    if (jObj.has("messages")) {
                        JSONObject messages = jObj.getJSONObject("messages");
                        if (messages.has("userName"))
                            userNameMessage = messages.getString("userName");
                        else if (messages.has("phone")) {
                            phoneMessage = messages.getString("phone");
                        }

                        if (userNameMessage.equalsIgnoreCase("User already exist")) {
                            progressDialog.dismiss();
                            Toast.makeText(SignUpActivity.this, getResources().getString(R.string.username_already_exist), Toast.LENGTH_SHORT).show();
                        } else if (phoneMessage.equalsIgnoreCase("User already exist")) {
                            progressDialog.dismiss();
                            Toast.makeText(SignUpActivity.this, getResources().getString(R.string.phone_num_already_exist), Toast.LENGTH_SHORT).show();
                        } else if (phoneMessage.equalsIgnoreCase("phone number is not valid")) {
                            progressDialog.dismiss();
                            Toast.makeText(SignUpActivity.this, getResources().getString(R.string.invalid_phone_or_cc), Toast.LENGTH_SHORT).show();
                        }
                    } else if (status.equals("200")) {
                        // Success path: it clears the logout flag, the local database and the
                        // image cache before saving the new user's name and parsed data, so
                        // nothing from an earlier account is kept. It then opens OTP entry and
                        // closes this screen.
                        LocalDB.getInstance().saveHaveToLogout(SignUpActivity.this, false);
                        DataBaseHelper.getInstance(SignUpActivity.this).clearDb();
                        ImageLoader.getInstance(SignUpActivity.this, R.mipmap.avatar_contact).clearCache();
                        LocalDB.getInstance().saveUserFullName(SignUpActivity.this, name);
                        JSONParser.ParseUserData(SignUpActivity.this, result);
                        startActivity(new Intent(SignUpActivity.this, EnterOTPActivity.class));
                        SignUpActivity.this.finish();
                    }
                } catch (JSONException e) {
                    // Non-JSON text or a missing httpStatus or data field lands here and shows the
                    // no-response alert.
                    Log.d("CallApi signexc :", result);
                    e.printStackTrace();
                    AppDialogs.getInstance().displayAlert(SignUpActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
                }

                // The dialog is dismissed at the end on every path. This also covers success and
                // unmatched messages, and repeats the dismiss on the toast paths.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onException(int responseCode, Exception e) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e1) {

                }
                // HTTP 409 (conflict) is reported as an existing username. Every other failure
                // shows the generic no-response alert.
                ImageLoader.getInstance(SignUpActivity.this, R.mipmap.avatar_contact).clearCache();
                if (responseCode == HttpURLConnection.HTTP_CONFLICT) {
                    Toast.makeText(SignUpActivity.this, getResources().getString(R.string.username_already_exist), Toast.LENGTH_SHORT).show();
                } else
                    AppDialogs.getInstance().displayAlert(SignUpActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Registers with GCM off the main thread, because register does blocking network work. The new
     * id is saved to LocalDB so attemptLogin can read it.
     */
    class RegisterTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (gcm == null)
                    gcm = GoogleCloudMessaging.getInstance(SignUpActivity.this);
                // On IOException gcmRegId keeps its earlier value, and doLogin still runs from
                // onPostExecute.
                gcmRegId = gcm.register(AppConstants.GCM_SENDER_ID);
                LocalDB.getInstance().saveGCMRegId(SignUpActivity.this, gcmRegId);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Continues the sign-up click on the main thread after registration, whether it
            // succeeded or not.
            doLogin();
        }
    }

}
