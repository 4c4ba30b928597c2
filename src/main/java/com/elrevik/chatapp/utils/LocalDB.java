/*
 * Persists the signed-in user's profile, flags, counters and settings in Android
 * SharedPreferences, with one save and get pair per key named in PREF_VAR. Every value except the
 * GCM registration id goes to the user-data file; that id goes to a separate global file, so
 * clearSharePreference, which empties only the user-data file, leaves it in place. Setters write
 * with apply, so a value is readable at once and reaches disk in the background. Region and
 * language objects are stored as JSON strings and parsed back on read, giving null when the value
 * is absent or cannot be parsed.
 */
package com.elrevik.chatapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.model.Region;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalDB {

    /**
     * Built lazily by getInstance and holds no state of its own; each call reads SharedPreferences
     * afresh through the Context it is given.
     */
    private static LocalDB mInstance = null;

    private LocalDB() { }

    public static LocalDB getInstance(){
        if(mInstance == null){
            mInstance = new LocalDB();
        }
        return mInstance;
    }

    /**
     * Uses commit rather than apply, so the removal is written to disk before the method returns.
     * Afterwards every getter returns its default, for example haveToLogout returns true and
     * getNotificationEnabled returns true, while the GCM id in the global file is kept.
     */
    public void clearSharePreference(Context mContext) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        spref.edit().clear().commit();
    }

    /**
     * Like the other savers, this opens the user-data file through the given Context, so that
     * Context must be non-null; getUserId is the only method here that checks for null.
     */
    public void saveUserFullName(Context mContext, String mName) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = spref.edit();
        edt.putString(PREF_VAR.USER_FULL_NAME, mName);
        edt.apply();
    }

    /**
     * Returns null when no name was saved or after clearSharePreference.
     */
    public String getUserFullName(Context mContext) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        return spref.getString(PREF_VAR.USER_FULL_NAME, null);
    }

    public void saveIsUserAdmin(Context mContext, boolean isAdmin) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = spref.edit();
        edt.putBoolean(PREF_VAR.USER_ADMIN, isAdmin);
        edt.apply();
    }

    /**
     * Defaults to false, so a missing flag reads as not admin.
     */
    public boolean isUserAdmin(Context mContext) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        return spref.getBoolean(PREF_VAR.USER_ADMIN, false);
    }

    public void saveUserPhone(Context mContext, String phone) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = spref.edit();
        edt.putString(PREF_VAR.USER_PHONE, phone);
        edt.apply();
    }

    public String getUserPhone(Context mContext) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        return spref.getString(PREF_VAR.USER_PHONE, null);
    }

    /**
     * Returns through getUserAuth exactly the string stored here, or null if none was stored.
     */
    public void saveUserAuth(Context mContext, String auth) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = spref.edit();
        edt.putString(PREF_VAR.USER_AUTH, auth);
        edt.apply();
    }

    public String getUserAuth(Context mContext) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        return spref.getString(PREF_VAR.USER_AUTH, null);
    }

    public void saveUserHasIntroducer(Context mContext, boolean hasIntroducer) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = spref.edit();
        edt.putBoolean(PREF_VAR.USER_HAS_INTRODUCER, hasIntroducer);
        edt.apply();
    }

    /**
     * Defaults to false when unset, as do the OTP-verified and subscribed flags below.
     */
    public boolean getUserHasIntroducer(Context mContext) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        return spref.getBoolean(PREF_VAR.USER_HAS_INTRODUCER, false);
    }

    public void saveUserOtpVerified(Context mContext, boolean otpVerified) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = spref.edit();
        edt.putBoolean(PREF_VAR.USER_OTP_VERIFIED, otpVerified);
        edt.apply();
    }

    public boolean getUserOtpVerified(Context mContext) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        return spref.getBoolean(PREF_VAR.USER_OTP_VERIFIED, false);
    }

    public void saveUserIsSubscribed(Context mContext, boolean isAdmin) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = spref.edit();
        edt.putBoolean(PREF_VAR.USER_IS_SUBSCRIBED, isAdmin);
        edt.apply();
    }

    /**
     * An unset or cleared value reads as not subscribed.
     */
    public boolean getUserIsSubscribed(Context mContext) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        return spref.getBoolean(PREF_VAR.USER_IS_SUBSCRIBED, false);
    }

    /**
     * Stored as the raw string given; no date parsing or validation happens here, so callers must
     * agree on its format.
     */
    public void saveUserSubsEndDate(Context mContext, String mName) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = spref.edit();
        edt.putString(PREF_VAR.USER_SUBS_END_DATE, mName);
        edt.apply();
    }

    public String getUserSubsEndDate(Context mContext) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        return spref.getString(PREF_VAR.USER_SUBS_END_DATE, null);
    }

    /**
     * Saves and reads under USER_REG_EXP_DATE, the same key getUserRegCreatedDate uses, so the
     * pair stays consistent with each other.
     */
    public void saveUserRegCreatedDate(Context mContext, String mName) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = spref.edit();
        edt.putString(PREF_VAR.USER_REG_EXP_DATE, mName);
        edt.apply();
    }

    public String getUserRegCreatedDate(Context mContext) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        return spref.getString(PREF_VAR.USER_REG_EXP_DATE, null);
    }

    public void saveUserName(Context mContext, String userName) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = spref.edit();
        edt.putString(PREF_VAR.USER_NAME, userName);
        edt.apply();
    }

    public String getUserName(Context mContext) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        return spref.getString(PREF_VAR.USER_NAME, null);
    }

    public void saveUserId(Context mContext, String userId) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = spref.edit();
        edt.putString(PREF_VAR.USER_ID, userId);
        edt.apply();
    }

    /**
     * Returns null for a null Context instead of throwing, and also null when no id was saved.
     */
    public String getUserId(Context mContext) {
        if (mContext != null) {
            SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
            return spref.getString(PREF_VAR.USER_ID, null);
        } else {
            return null;
        }
    }

    public void saveProfilePicUrl(Context mContext, String profilePicUrl) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = spref.edit();
        edt.putString(PREF_VAR.PROFILE_PIC_URL, profilePicUrl);
        edt.apply();
    }

    public String getProfilePicUrl(Context mContext) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        return spref.getString(PREF_VAR.PROFILE_PIC_URL, null);
    }

    /**
     * Written to the global file rather than the user-data file, which keeps it across
     * clearSharePreference.
     */
    public void saveGCMRegId(Context mContext, String regId) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF_GLOBAL, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = spref.edit();
        edt.putString(PREF_VAR.GCM_ID, regId);
        edt.apply();
    }

    /**
     * Returns an empty string rather than null when nothing is stored, unlike the other string
     * getters here.
     */
    public String getGCMRegId(Context mContext) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF_GLOBAL, Context.MODE_PRIVATE);
        return spref.getString(PREF_VAR.GCM_ID, "");
    }

    public void saveWallPostPermission(Context context, boolean permission) {
        SharedPreferences spref = context.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = spref.edit();
        edt.putBoolean(PREF_VAR.WALL_POST_PERMISSION, permission);
        edt.apply();
    }

    /**
     * Defaults to false, so wall posting counts as not permitted until true has been saved.
     */
    public boolean getUserWallPostPermission(Context context) {
        SharedPreferences spref = context.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        return spref.getBoolean(PREF_VAR.WALL_POST_PERMISSION, false);
    }

    public void saveUserGender(Context mContext, String gender) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = spref.edit();
        edt.putString(PREF_VAR.GENDER, gender);
        edt.apply();
    }

    public String getUserGender(Context mContext) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        return spref.getString(PREF_VAR.GENDER, null);
    }

    public void saveUserWhatsUp(Context mContext, String whatsUp) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = spref.edit();
        edt.putString(PREF_VAR.WHATS_UP, whatsUp);
        edt.apply();
    }

    public String getUserWhatsUp(Context mContext) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        // The fallback is read from the whats_up_hint string resource, so an unset status yields
        // that localized hint rather than null.
        return spref.getString(PREF_VAR.WHATS_UP, mContext.getResources().getString(R.string.whats_up_hint));
    }

    /**
     * Serialises id, name and code into one JSON object. If region is null the
     * NullPointerException is caught before any field is added, and an empty object is still
     * saved, which getRegion later reads back as null.
     */
    public void saveRegion(Context mContext, Region region) {
        JSONObject json = new JSONObject();

        try {
            json.put("id", region.getId());
            json.put("name", region.getName());
            json.put("code", region.getCode());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = spref.edit();
        edt.putString(PREF_VAR.REGION, json.toString());
        edt.apply();
    }

    /**
     * Rebuilds the Region from the stored id and name only; the stored code field is not restored.
     */
    public Region getRegion(Context mContext) {
        Region region = null;

        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        // An absent key yields null here. That case, and JSON lacking "id" or "name", end in one
        // of the caught exceptions, so the method returns null instead of throwing.
        String data = spref.getString(PREF_VAR.REGION, null);
        JSONObject json;

        try {
            json = new JSONObject(data);
            region = new Region(json.getString("id"), json.getString("name"), "");

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return region;
    }

    /**
     * Uses the same JSON layout as saveRegion; a null language likewise saves an empty object.
     */
    public void saveLanguage(Context mContext, Region language) {
        JSONObject json = new JSONObject();

        try {
            json.put("id", language.getId());
            json.put("name", language.getName());
            json.put("code", language.getCode());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = spref.edit();
        edt.putString(PREF_VAR.LANGUAGE, json.toString());
        edt.apply();
    }

    /**
     * Unlike getRegion, this also reads "code", so a stored object missing any of the three keys
     * returns null. Failures are swallowed without a stack trace.
     */
    public Region getLanguage(Context mContext) {
        Region region = null;

        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        String data = spref.getString(PREF_VAR.LANGUAGE, null);
        JSONObject json;

        try {
            json = new JSONObject(data);
            region = new Region(json.getString("id"), json.getString("name"), json.getString("code"));

        } catch (JSONException e) {
        } catch (NullPointerException e) {
        }

        return region;
    }

    /**
     * Stores the value as given; callers must read, change and save the count themselves.
     */
    public void saveAdClickCount(Context context, int value) {
        SharedPreferences spref = context.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = spref.edit();
        edt.putInt(PREF_VAR.AD_CLICK_COUNT, value);
        edt.apply();
    }

    /**
     * Returns 0 when no count has been saved.
     */
    public int getAdClickCount(Context context) {
        SharedPreferences spref = context.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        return spref.getInt(PREF_VAR.AD_CLICK_COUNT, 0);
    }

    public void saveNotificationEnabled(Context context, boolean value) {
        SharedPreferences spref = context.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = spref.edit();
        edt.putBoolean(PREF_VAR.NOTIFICATON, value);
        edt.apply();
    }

    public boolean getNotificationEnabled(Context context) {
        SharedPreferences spref = context.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        // Defaults to true, so notifications stay on until false is saved; NotificationUtil checks
        // this before posting anything.
        return spref.getBoolean(PREF_VAR.NOTIFICATON, true);
    }

    public void saveTImeDifference(Context context, long value) {
        SharedPreferences spref = context.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = spref.edit();
        edt.putLong(PREF_VAR.TIME_DIFFERENCE, value);
        edt.apply();
    }

    /**
     * Returns 0 when unset, so callers that add this offset leave times unchanged until a
     * difference has been saved.
     */
    public long getTImeDifference(Context context) {
        SharedPreferences spref = context.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        return spref.getLong(PREF_VAR.TIME_DIFFERENCE, 0);
    }

    public void saveAppShareUrl(Context mContext, String shareUrl) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = spref.edit();
        edt.putString(PREF_VAR.APP_SHARE_URL, shareUrl);
        edt.apply();
    }

    public String getAppShareUrl(Context mContext) {
        SharedPreferences spref = mContext.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        // Null until a share URL has been saved.
        return spref.getString(PREF_VAR.APP_SHARE_URL, null);
    }

    /**
     * Clamps negative values to zero, so the stored count, also when written through
     * updateWallNotificationCount, is never below 0.
     */
    public void saveWallNotificationCount(Context context, int value) {
        if (value < 0) {
            value = 0;
        }
        SharedPreferences spref = context.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = spref.edit();
        edt.putInt(PREF_VAR.WALL_NOTIFICATION_COUNT, value);
        edt.apply();
    }

    public int getWallNotificationCount(Context context) {
        SharedPreferences spref = context.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        return spref.getInt(PREF_VAR.WALL_NOTIFICATION_COUNT, 0);
    }

    /**
     * Adds to the stored count by reading and then saving. With 3 stored, a value of -5 gives -2,
     * which is clamped to 0; with 3 stored and +2 it stores 5.
     */
    public void updateWallNotificationCount(Context context, int value) {
        saveWallNotificationCount(context, getWallNotificationCount(context) + value);
    }

    public boolean haveToLogout(Context context) {
        SharedPreferences spref = context.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install or cleared preferences reports that logout is
        // needed until saveHaveToLogout(false) is called.
        return spref.getBoolean(PREF_VAR.HAVE_TO_LOGOUT, true);
    }

    public void saveHaveToLogout(Context context, boolean value) {
        SharedPreferences spref = context.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = spref.edit();
        edt.putBoolean(PREF_VAR.HAVE_TO_LOGOUT, value);
        edt.apply();
    }

    public String getContactUpdatedTime(Context context) {
        SharedPreferences spref = context.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
        // Falls back to a fixed string in the same MM/dd/yyyy HH:mm:ss pattern that
        // saveContactUpdatedTime writes, so callers always get text in one format.
        return spref.getString(PREF_VAR.CONTACT_SYNC_TIME, "01/01/1970 00:00:00");
    }

    /**
     * Stamps the current time formatted in UTC, so the stored text does not depend on the device's
     * time zone setting. Any exception is swallowed, and then the previous value stays as it was.
     */
    public void saveContactUpdatedTime(Context context) {
        try {
            SimpleDateFormat dateFormatGmt = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            String val = dateFormatGmt.format(new Date());

            SharedPreferences spref = context.getSharedPreferences(PREF_VAR.SHER_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor edt = spref.edit();
            edt.putString(PREF_VAR.CONTACT_SYNC_TIME, val);
            edt.apply();
        } catch (Exception e) {

        }
    }

    /**
     * File and key names for every value this class stores. Renaming a string leaves data saved
     * under the old name unreachable by the getters.
     */
    interface PREF_VAR {
        /**
         * Per-user file, read and written by every method except the GCM id pair and emptied by
         * clearSharePreference.
         */
        String SHER_PREF = "ongraph_chatapp_user_data";
        /**
         * Among the keys used here, only GCM_ID is kept in this file, apart from the user data, so
         * clearing user data does not remove it.
         */
        String SHER_PREF_GLOBAL = "ongraph_chatapp_shared_prefrances";

        String USER_FULL_NAME = "user_full_name";
        String USER_NAME = "user_name";
        String USER_ID = "user_id";
        String USER_PHONE = "user_phone";
        String USER_OTP_VERIFIED = "otp_verified";
        String USER_AUTH = "user_auth";
        String USER_HAS_INTRODUCER = "user_has_introducer";
        String USER_ADMIN = "user_admin";
        String USER_IS_SUBSCRIBED = "user_is_subscribed";
        String USER_SUBS_END_DATE = "user_subs_end_date";
        String USER_REG_EXP_DATE = "user_reg_exp_date";
        String PROFILE_PIC_URL = "profile_pic_url";
        String GCM_ID = "gcm_id";
        String WALL_POST_PERMISSION = "wall_post_permission";
        String GENDER = "user_gender";
        String WHATS_UP = "whats_up";
        String REGION = "user_region";
        String LANGUAGE = "user_language";
        String AD_CLICK_COUNT = "user_ad_click_count";
        String NOTIFICATON = "user_notification";
        String ADS = "ads_clicked";
        String TIME_DIFFERENCE = "time_difference";
        String APP_SHARE_URL = "app_share_url";
        String WALL_NOTIFICATION_COUNT = "wall_notification_count";
        String HAVE_TO_LOGOUT = "have_to_logout";
        String CONTACT_SYNC_TIME = "contact_sync_time";

    }
}
