/*
 * Drives the login screen under Robolectric against a running test backend. Each test registers a
 * user at the server, starts the app from the splash screen and checks what the screen, the local
 * store and the server show. The first test checks a successful login and that the stored auth
 * value works at the server. The second runs the form checks in order and then the no-response
 * alert. The third goes through the forgot-password dialog and then logs in at the server with the
 * password taken from the SMS text the backend records. openLogin, waitForAlert and withoutServer
 * are package-level so the sign-up tests can reuse them.
 */
package com.elrevik.chatapp.auth;

import android.app.AlertDialog;
import android.widget.EditText;

import com.elrevik.chatapp.AppTestCase;
import com.elrevik.chatapp.R;
import com.elrevik.chatapp.TestEnv;
import com.elrevik.chatapp.ui.activities.DashboardActivity;
import com.elrevik.chatapp.ui.activities.LoginActivity;
import com.elrevik.chatapp.ui.activities.SplashActivity;
import com.elrevik.chatapp.utils.LocalDB;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestCase {

    @Test
    public void loginOpensDashboardAndStoresUser() throws Exception {
        String me = newUserName("li");
        String id = registerAtServer(me, "9822200001");

        DashboardActivity dashboard = login(me);

        // getBooleanExtra falls back to false, so a dashboard started without the fromLogin extra
        // fails this check.
        assertTrue(dashboard.getIntent().getBooleanExtra("fromLogin", false));
        assertEquals(id, LocalDB.getInstance().getUserId(app));
        assertEquals(me, LocalDB.getInstance().getUserName(app));
        assertEquals("Name " + me, LocalDB.getInstance().getUserFullName(app));
        assertTrue(LocalDB.getInstance().getUserOtpVerified(app));
        // Sends the stored auth value to the server's user endpoint, so the test uses the token
        // and does not only check that one was stored.
        http("GET", "user", LocalDB.getInstance().getUserAuth(app), null);
    }

    @Test
    public void loginRefusesBadInputWrongPasswordAndNoResponse() throws Exception {
        String me = newUserName("le");
        registerAtServer(me, "9822200002");
        LoginActivity login = openLogin();

        // The inputs follow the order of the screen's checks, and each one is wrong only in the
        // first field still unchecked, so the toast names that field: "bad name" has a space, "a"
        // is one character and "12345" is five characters.
        assertEquals(app.getString(R.string.please_enter_username), tryLogin(login, "", ""));
        assertEquals(app.getString(R.string.invalid_username), tryLogin(login, "bad name", ""));
        assertEquals(app.getString(R.string.username_too_short), tryLogin(login, "a", ""));
        assertEquals(app.getString(R.string.please_enter_password), tryLogin(login, me, ""));
        assertEquals(app.getString(R.string.pass_too_short), tryLogin(login, me, "12345"));
        // A well-formed login with the wrong password gets as far as the server, and the server's
        // refusal must appear as the invalid-credentials toast.
        assertEquals(app.getString(R.string.invalid_cred), tryLogin(login, me, "wrong-password"));
        // With no server reachable, the screen shows an alert with the no-response message, not a
        // toast, so the step waits for the alert.
        withoutServer(() -> {
            fill(login, me, PASSWORD);
            waitForAlert(app.getString(R.string.no_response_message));
        });
        // None of the refused attempts may store anything, so the local user name is still null.
        assertEquals(null, LocalDB.getInstance().getUserName(app));
    }

    @Test
    public void forgotPasswordSendsNewPasswordAndKeepsDialogUntilSuccess() throws Exception {
        String me = newUserName("fp");
        registerAtServer(me, "9822200003");
        LoginActivity login = openLogin();
        login.findViewById(R.id.txt_forget_pwd).performClick();
        // The forgot-password link opens a custom dialog; Robolectric's latest alert dialog is
        // that one, and the username field is looked up inside it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) dialog.findViewById(R.id.edit_username);

        // Putting "nobody" in front gives a name the server has no user for.
        name.setText("nobody" + me);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestEnv.waitUntil("user does not exist", () -> app.getString(R.string.user_not_exist).equals(ShadowToast.getTextOfLatestToast()));
        // A refused name must leave the dialog open so the user can correct it.
        assertTrue(dialog.isShowing());

        name.setText(me);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestEnv.waitUntil("the dialog to close", () -> !dialog.isShowing());
        // Removing the fixed prefix from the recorded SMS leaves the new password, which must then
        // be accepted by the server's authenticate endpoint.
        String password = TestEnv.BACKEND.sms(me).replace("Your new password is ", "");
        http("POST", "authenticate", null, new JSONObject().put("userName", me).put("password", password).toString());
    }

    /** Starts the app on a fresh install and returns the login screen it opens. */
    static LoginActivity openLogin() {
        // setup() takes the splash through create, start and resume, so it can start the screen
        // that TestEnv.open brings up next.
        Robolectric.buildActivity(SplashActivity.class).setup();
        return TestEnv.open(LoginActivity.class);
    }

    /**
     * Sets both fields and taps log in without waiting; each caller waits for its own toast or
     * alert.
     */
    private static void fill(LoginActivity login, String userName, String password) {
        ((EditText) login.findViewById(R.id.edit_username)).setText(userName);
        ((EditText) login.findViewById(R.id.edit_passwword)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Fills the login form, taps log in and returns the toast the screen shows. */
    private static String tryLogin(LoginActivity login, String userName, String password) {
        // Clearing the toast record first means the wait below only sees the toast from this tap
        // and not one left by the previous attempt.
        ShadowToast.reset();
        fill(login, userName, password);
        TestEnv.waitUntil("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until the latest alert shows the message. */
    static void waitForAlert(String message) {
        TestEnv.waitUntil("the alert " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    /** Runs the step with the server out of reach (every HTTP call goes to a closed proxy port). */
    static void withoutServer(Runnable step) {
        // These are the JVM's standard proxy properties. Emptying nonProxyHosts removes the
        // default exemption for localhost and 127.*, so calls to the local test server also go to
        // the proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "1");
        System.setProperty("http.nonProxyHosts", "");
        try {
            step.run();
        } finally {
            // Clearing the properties in finally restores direct connections for later steps and
            // tests, even when the step throws.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        }
    }
}
