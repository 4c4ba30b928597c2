package com.elrevik.chatapp.auth;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elrevik.chatapp.AppTestCase;
import com.elrevik.chatapp.R;
import com.elrevik.chatapp.TestEnv;
import com.elrevik.chatapp.ui.activities.DashboardActivity;
import com.elrevik.chatapp.ui.activities.LoginActivity;
import com.elrevik.chatapp.ui.activities.SettingsActivity;
import com.elrevik.chatapp.ui.activities.SignUpActivity;
import com.elrevik.chatapp.utils.LocalDB;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * Checks the language choice on the login, sign-up and settings screens. Picking a language
 * rebuilds the screen, so the same id gives a new view object. It also switches the configuration
 * locale and stores the language's id and code in LocalDB. Login then sends the choice to the
 * server, sign-up lists the countries for it, and settings saves it at the server. The test
 * expects id "2" for Hindi and "4" for Spanish, read back from the user's settings.
 */
public class LanguageTest extends AppTestCase {

    @Test
    public void loginScreenRebuildsInChosenLanguageAndLoginSendsIt() throws Exception {
        String me = newUserName("lg");
        registerAtServer(me, "9844400001");
        LoginActivity login = LoginTest.openLogin();
        // The dialog is used only after LocalDB's language carries id "1", which the label ties to
        // the server's languages having arrived.
        TestEnv.waitUntil("the server's languages", () -> "1".equals(LocalDB.getInstance().getLanguage(app).getId()));

        chooseAndCheck(login, R.id.textViewLang, "Hindi", "hi");

        // Grants READ_CONTACTS before the login click, as login(...) in the base class does,
        // because this test logs in by hand.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ((EditText) login.findViewById(R.id.edit_username)).setText(me);
        ((EditText) login.findViewById(R.id.edit_passwword)).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        TestEnv.open(DashboardActivity.class);
        // The login must have sent Hindi, which the server keeps as id "2".
        assertEquals("2", languageAtServer());
    }

    @Test
    public void signUpScreenRebuildsInChosenLanguageWithItsCountries() {
        LoginActivity login = LoginTest.openLogin();
        login.findViewById(R.id.txt_signup).performClick();
        SignUpActivity signUp = TestEnv.open(SignUpActivity.class);
        TestEnv.waitUntil("the server's languages", () -> "1".equals(LocalDB.getInstance().getLanguage(app).getId()));

        chooseAndCheck(signUp, R.id.textViewLang, "French", "fr");

        // Clears the language dialog from the record, so the latest dialog read below can only be
        // the country list.
        ShadowAlertDialog.reset();
        // Clicks the country field on every poll, since the list may still be loading; the wait
        // ends only when the items are exactly Canada then France.
        TestEnv.waitUntil("the French countries", () -> {
            signUp.findViewById(R.id.edit_country).performClick();
            return ShadowAlertDialog.getLatestAlertDialog() != null
                    && Arrays.asList("Canada", "France").equals(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        });
    }

    @Test
    public void settingsSavesChosenLanguageAtServerAndRebuilds() throws Exception {
        String me = newUserName("ls");
        registerAtServer(me, "9844400002");
        login(me).findViewById(R.id.settingsLayout).performClick();
        SettingsActivity settings = TestEnv.open(SettingsActivity.class);

        View before = settings.findViewById(R.id.textView_lang);
        SignUpTest.pick(settings, R.id.langLayout, "Spanish");
        // In settings the rebuild is waited for, not expected at once; a new view object under the
        // same id shows that it happened.
        TestEnv.waitUntil("the rebuilt screen", () -> settings.findViewById(R.id.textView_lang) != before);

        assertEquals("Spanish", ((TextView) settings.findViewById(R.id.textView_lang)).getText().toString());
        assertEquals("es", settings.getResources().getConfiguration().locale.getLanguage());
        // Id and code are joined into one string, so a single assertion checks both, e.g. "4 es".
        assertEquals("4 es", LocalDB.getInstance().getLanguage(app).getId() + " " + LocalDB.getInstance().getLanguage(app).getCode());
        assertEquals("4", languageAtServer());
    }

    /** Picks the language in the screen's dialog; checks the screen was rebuilt in it and LocalDB keeps it. */
    private void chooseAndCheck(Activity screen, int viewId, String language, String code) {
        // No wait follows the pick, so on login and sign-up the rebuild must be finished by the
        // time pick returns.
        View before = screen.findViewById(viewId);
        SignUpTest.pick(screen, viewId, language);
        assertNotSame(before, screen.findViewById(viewId));
        assertEquals(language, ((TextView) screen.findViewById(viewId)).getText().toString());
        assertEquals(code, screen.getResources().getConfiguration().locale.getLanguage());
        assertEquals(code, LocalDB.getInstance().getLanguage(app).getCode());
    }

    /**
     * Reads data.userSetting.language.id from GET user, sent with the app's stored token.
     */
    private String languageAtServer() throws Exception {
        return new JSONObject(http("GET", "user", LocalDB.getInstance().getUserAuth(app), null)).getJSONObject("data")
                .getJSONObject("userSetting").getJSONObject("language").getString("id");
    }
}
