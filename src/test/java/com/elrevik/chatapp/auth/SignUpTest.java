/*
 * Drives the sign-up and OTP screens against the test backend. The sign-up tests reach the form
 * from the login screen, pick country and calling code from the app's list dialogs and gender from
 * a popup, and fill the fields. They then either read the validation toast or accept the confirm
 * dialog that shows the full number, and the first test reads the new user back from the server.
 * The OTP test creates the user directly at the server, logs in to reach the OTP screen, and uses
 * codes read from the backend to show that a resend makes the earlier code invalid. pick, tryFill
 * and confirm reset Robolectric's dialog or toast records before tapping, so each one waits only
 * for what its own tap produced.
 */
package com.elrevik.chatapp.auth;

import android.Manifest;
import android.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevik.chatapp.AppTestCase;
import com.elrevik.chatapp.R;
import com.elrevik.chatapp.TestEnv;
import com.elrevik.chatapp.ui.activities.DashboardActivity;
import com.elrevik.chatapp.ui.activities.EnterOTPActivity;
import com.elrevik.chatapp.ui.activities.LoginActivity;
import com.elrevik.chatapp.ui.activities.SignUpActivity;
import com.elrevik.chatapp.utils.LocalDB;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignUpTest extends AppTestCase {

    @Test
    public void signUpCreatesUserAtServerAndOpensOtp() throws Exception {
        String me = newUserName("su");
        SignUpActivity signUp = openSignUp();
        // pick waits until the dialog lists the item, so the country list loaded during openSignUp
        // must include India.
        pick(signUp, R.id.edit_country, "India");
        pick(signUp, R.id.ccp, "India (+91)");
        signUp.findViewById(R.id.edit_gender).performClick();
        // The gender field opens a popup window rather than a dialog, so its list is found by
        // searching the popup's view tree.
        ListView genders = findList(shadowOf(app).getLatestPopupWindow().getContentView());
        // Position 1 must be the female entry, which the gender read back from the server confirms
        // below.
        genders.performItemClick(null, 1, 1);
        fill(signUp, "Asha Rao", me, "9833300001", PASSWORD, PASSWORD);

        // The return value is not used here; the next line checks instead that the OTP screen was
        // started.
        confirm(signUp, "+91-9833300001");

        TestEnv.open(EnterOTPActivity.class);
        // The server's user record is under data, and the request uses the auth value stored at
        // sign-up so it runs as the new user.
        JSONObject user = new JSONObject(http("GET", "user", LocalDB.getInstance().getUserAuth(app), null)).getJSONObject("data");
        assertEquals(me, user.getString("userName"));
        assertEquals("Asha Rao", user.getString("name"));
        // Joining calling code, phone, gender, country and language into one string checks all
        // five in a single assertion; English is expected although the test picked no language.
        assertEquals("+91 9833300001 female India English", user.getString("countryCode") + " " + user.getString("phone") + " "
                + user.getString("gender") + " " + user.getJSONObject("country").getString("country") + " "
                + user.getJSONObject("userSetting").getJSONObject("language").getString("language"));
        assertEquals(me, LocalDB.getInstance().getUserName(app));
    }

    /** Opened without the splash (no language stored), on a phone in a country the server doesn't list. */
    @Test
    public void signUpChecksFieldsInOrder() {
        // With the SIM country set to de, no listed country matches the phone, so the region check
        // can fail.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("de");
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        String me = newUserName("sv");

        // Each call fixes one more field, so each toast names the first field that is still
        // invalid. Unlike login, the length check comes before the character check: "abc" is too
        // short, and only "ab cd" reaches the invalid-name toast.
        assertEquals(text(R.string.please_enter_name), tryFill(signUp, "", "", "", "", ""));
        assertEquals(text(R.string.please_enter_username), tryFill(signUp, "Asha", "", "", "", ""));
        assertEquals(text(R.string.username_too_short), tryFill(signUp, "Asha", "abc", "", "", ""));
        assertEquals(text(R.string.invalid_username), tryFill(signUp, "Asha", "ab cd", "", "", ""));
        assertEquals(text(R.string.please_select_region), tryFill(signUp, "Asha", me, "", "", ""));
        pick(signUp, R.id.edit_country, "India");
        // A country alone is not enough; because this screen skipped the splash, the language must
        // be picked too.
        assertEquals(text(R.string.select_language), tryFill(signUp, "Asha", me, "", "", ""));
        pick(signUp, R.id.textViewLang, "English");
        // Picking the language rebuilds the screen, so the test waits until the country is
        // restored from storage before it fills the form again.
        TestEnv.waitUntil("the stored country after the rebuild",
                () -> "India".equals(((TextView) signUp.findViewById(R.id.edit_country)).getText().toString()));
        // The five-digit 12345 is refused as a mobile number, while the ten-digit 9833300002 gets
        // through to the password checks.
        assertEquals(text(R.string.invalid_mobile), tryFill(signUp, "Asha", me, "12345", "", ""));
        assertEquals(text(R.string.please_enter_password), tryFill(signUp, "Asha", me, "9833300002", "", ""));
        assertEquals(text(R.string.pass_too_short), tryFill(signUp, "Asha", me, "9833300002", "12345", ""));
        // other123 is long enough on its own, so only the mismatch with PASSWORD can produce this
        // toast.
        assertEquals(text(R.string.pass_not_matched), tryFill(signUp, "Asha", me, "9833300002", PASSWORD, "other123"));
    }

    @Test
    public void signUpShowsServerRefusals() throws Exception {
        String taken = newUserName("st");
        // Registering this name and number first makes both of them taken at the server for the
        // refusals below.
        registerAtServer(taken, "9833300003");
        SignUpActivity signUp = openSignUp();
        pick(signUp, R.id.ccp, "India (+91)");

        fill(signUp, "Asha", taken, "9833300004", PASSWORD, PASSWORD);
        assertEquals(text(R.string.username_already_exist), confirm(signUp, "+91-9833300004"));
        // A new name with the number already in use isolates the server's phone check.
        fill(signUp, "Asha", newUserName("st"), "9833300003", PASSWORD, PASSWORD);
        assertEquals(text(R.string.phone_num_already_exist), confirm(signUp, "+91-9833300003"));
        // The number with a dot passes the form's checks and reaches the confirm dialog, which
        // shows the dot unchanged; the refusal comes from the server.
        fill(signUp, "Asha", newUserName("st"), "98333.00005", PASSWORD, PASSWORD);
        assertEquals(text(R.string.invalid_phone_or_cc), confirm(signUp, "+91-98333.00005"));
    }

    @Test
    public void otpRefusesWrongCodeResendsAndOpensDashboard() throws Exception {
        String me = newUserName("ot");
        // The user is created directly at the server without an OTP check, and logging in is then
        // expected to open the OTP screen.
        http("POST", "authenticate/signup", null, new JSONObject().put("name", "Otto").put("userName", me)
                .put("password", PASSWORD).put("phone", "9833300006").put("countryCode", "+91").toString());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        LoginActivity login = LoginTest.openLogin();
        ((EditText) login.findViewById(R.id.edit_username)).setText(me);
        ((EditText) login.findViewById(R.id.edit_passwword)).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        EnterOTPActivity otp = TestEnv.open(EnterOTPActivity.class);
        // Keeps the code the backend issued at login, to show below that it stops working after a
        // resend.
        String sent = TestEnv.BACKEND.otp(me);

        otp.findViewById(R.id.text_resend).performClick();
        TestEnv.waitUntil("a new code", () -> app.getString(R.string.otp_sent).equals(ShadowToast.getTextOfLatestToast()));
        // The resend must have replaced the backend's code with a different one.
        assertNotEquals(sent, TestEnv.BACKEND.otp(me));
        ((EditText) otp.findViewById(R.id.edit_otp)).setText(sent);
        otp.findViewById(R.id.btn_verify).performClick();
        // The earlier code must now be refused with the invalid-OTP alert.
        LoginTest.waitForAlert(app.getString(R.string.invalid_otp));
        ((EditText) otp.findViewById(R.id.edit_otp)).setText(TestEnv.BACKEND.otp(me));
        otp.findViewById(R.id.btn_verify).performClick();

        // The current code opens the dashboard as after a login, and the verified flag is then
        // checked both locally and at the server.
        assertTrue(TestEnv.open(DashboardActivity.class).getIntent().getBooleanExtra("fromLogin", false));
        assertTrue(LocalDB.getInstance().getUserOtpVerified(app));
        assertTrue(new JSONObject(http("GET", "user", LocalDB.getInstance().getUserAuth(app), null))
                .getJSONObject("data").getBoolean("isOTPVerified"));
    }

    /** Starts the app on a fresh install, goes from the login screen to sign-up and waits for its country. */
    private SignUpActivity openSignUp() {
        LoginActivity login = LoginTest.openLogin();
        login.findViewById(R.id.txt_signup).performClick();
        SignUpActivity signUp = TestEnv.open(SignUpActivity.class);
        // The country list loads after the screen opens; waiting for the stored region stops pick
        // from running before that load has finished.
        TestEnv.waitUntil("the countries", () -> LocalDB.getInstance().getRegion(app) != null);
        return signUp;
    }

    /** Taps the view and picks the named item in the list dialog it opens. */
    static void pick(android.app.Activity activity, int viewId, String item) {
        // Resetting first means the wait ignores any dialog left over from an earlier pick.
        ShadowAlertDialog.reset();
        activity.findViewById(viewId).performClick();
        // The wait requires the dialog, its items and the named item, so a dialog whose list is
        // still empty or loading does not count.
        TestEnv.waitUntil("the list of " + item, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null
                && Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains(item));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // clickOnItem takes a position, so the item's index in the dialog's list is looked up
        // first.
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(item));
        TestEnv.waitUntil("the pick", () -> true);
    }

    /**
     * Searches the view tree depth-first and returns the first ListView found, or null if there is
     * none.
     */
    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Only sets the five fields; tryFill and confirm do the tapping.
     */
    private static void fill(SignUpActivity signUp, String name, String userName, String mobile, String password, String again) {
        ((EditText) signUp.findViewById(R.id.edit_name)).setText(name);
        ((EditText) signUp.findViewById(R.id.edit_username)).setText(userName);
        ((EditText) signUp.findViewById(R.id.edit_mobile)).setText(mobile);
        ((EditText) signUp.findViewById(R.id.edit_passwword)).setText(password);
        ((EditText) signUp.findViewById(R.id.edit_repasswword)).setText(again);
    }

    /** Fills the form, taps sign up and returns the toast it shows. */
    private static String tryFill(SignUpActivity signUp, String name, String userName, String mobile, String password, String again) {
        fill(signUp, name, userName, mobile, password, again);
        // The toast record is cleared only after the fields are filled, just before the tap whose
        // toast is read.
        ShadowToast.reset();
        signUp.findViewById(R.id.btn_signup).performClick();
        return toast();
    }

    /** Taps sign up, accepts the confirm dialog showing the number; returns the toast, or null when the screen moved on. */
    private static String confirm(SignUpActivity signUp, String number) {
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        signUp.findViewById(R.id.btn_signup).performClick();
        TestEnv.waitUntil("the confirm dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Fails unless the dialog message contains the number in the screen's code-dash-number
        // form, for example +91-9833300004.
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(number));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // If the tap has already finished the screen there is nothing to wait for; otherwise the
        // test waits for whichever comes first, a refusal toast or the screen finishing.
        if (!signUp.isFinishing()) {
            TestEnv.waitUntil("an answer", () -> ShadowToast.getTextOfLatestToast() != null || signUp.isFinishing());
        }
        // Returns null when the screen moved on and the toast text otherwise, so a refusal test
        // that gets null fails its assertEquals.
        return signUp.isFinishing() ? null : toast();
    }

    private String text(int id) {
        return app.getString(id);
    }

    private static String toast() {
        TestEnv.waitUntil("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
