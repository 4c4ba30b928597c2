/*
 * Drives the introducer and logout flows through the real screens against the test backend. A user
 * with no introducer sees the add-introducer banner, and the credits menu is refused with a toast.
 * Naming an unregistered user brings an alert, while naming a registered one sets the flag both
 * locally and at the server and unlocks the wallet. A wall post opened without an introducer leads
 * to AddIntroducerActivity. Logging out revokes the token at the server, clears the stored
 * session, contacts and chat connection, and the user can still log in again on the same login
 * screen.
 */
package com.elrevik.chatapp.auth;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elrevik.chatapp.AppTestCase;
import com.elrevik.chatapp.R;
import com.elrevik.chatapp.TestEnv;
import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.ui.activities.AddIntroducerActivity;
import com.elrevik.chatapp.ui.activities.DashboardActivity;
import com.elrevik.chatapp.ui.activities.LoginActivity;
import com.elrevik.chatapp.ui.activities.WallDetailActivity;
import com.elrevik.chatapp.ui.activities.WalletActivity;
import com.elrevik.chatapp.utils.LocalDB;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.getvee.com.xmpplib.java.com.getvee.xmpp.chat.ChatClientManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class IntroducerLogoutTest extends AppTestCase {

    @Before
    public void chatPermissionsGranted() {
        // Runs before each test body; login(...) grants these again, together with READ_CONTACTS.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void addIntroducerFromBannerUnlocksMenus() throws Exception {
        String me = newUserName("ai"), introducer = newUserName("in");
        registerAtServer(me, "9855500001");
        registerAtServer(introducer, "9855500002");
        DashboardActivity dashboard = login(me);
        // A user with no introducer gets the banner on the dashboard.
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.rl_add_introducer).getVisibility());
        shadowOf(dashboard).clickMenuItem(R.id.action_my_credits);
        // The credits item shows this toast instead of opening the wallet.
        assertEquals(app.getString(R.string.please_add_introducer), ShadowToast.getTextOfLatestToast());

        dashboard.findViewById(R.id.text_add_now).performClick();
        AddIntroducerActivity add = TestEnv.open(AddIntroducerActivity.class);
        ((EditText) add.findViewById(R.id.edit_username)).setText("nobody" + me);
        add.findViewById(R.id.btn_submit).performClick();
        // The alert leaves the screen open, so the same field is reused for the second try.
        LoginTest.waitForAlert(app.getString(R.string.user_not_exist));
        ((EditText) add.findViewById(R.id.edit_username)).setText(introducer);
        add.findViewById(R.id.btn_submit).performClick();

        // A successful submit goes back to a new dashboard; open throws if any other activity
        // starts.
        DashboardActivity back = TestEnv.open(DashboardActivity.class);
        assertTrue(LocalDB.getInstance().getUserHasIntroducer(app));
        // Once an introducer is set, the banner's link text switches to the subscribe prompt.
        assertEquals(app.getString(R.string.subscribe_now), ((TextView) back.findViewById(R.id.text_add_now)).getText().toString());
        shadowOf(back).clickMenuItem(R.id.action_my_credits);
        TestEnv.open(WalletActivity.class);
        // Confirms that the server also recorded the introducer, using the token the app stored.
        assertTrue(new JSONObject(http("GET", "user", LocalDB.getInstance().getUserAuth(app), null)).getJSONObject("data").getBoolean("hasIntroducer"));
    }

    @Test
    public void wallRefusedWithoutIntroducerOpensAddIntroducer() throws Exception {
        String me = newUserName("aw"), author = newUserName("au");
        registerAtServer(me, "9855500003");
        registerAtServer(author, "9855500004");
        // The author posts from outside the app; the new wall's id is read from the response's
        // data object.
        String wallId = new JSONObject(http("POST", "wall", tokenOf(author), new JSONObject().put("text", "Hello").toString()))
                .getJSONObject("data").getString("id");
        login(me);

        // Starts WallDetailActivity directly with the wallId extra instead of going through the
        // wall list.
        Robolectric.buildActivity(WallDetailActivity.class, new Intent(app, WallDetailActivity.class)
                .putExtra("wallId", wallId)).setup();

        // The refusal must lead to this screen and to no other.
        TestEnv.open(AddIntroducerActivity.class);
    }

    @Test
    public void logoutTellsServerClearsStoreAndOpensLogin() throws Exception {
        String me = newUserName("lo"), friend = newUserName("lf");
        registerAtServer(me, "9855500005");
        String friendId = registerAtServer(friend, "9855500006");
        // The contact is added at the server before login, so the login's fetch brings it into the
        // local store.
        http("POST", "contacts", tokenOf(me), new JSONObject().put("id", friendId).toString());
        DashboardActivity dashboard = login(me);
        // Kept so that, after logout, the test can check that the server refuses this token.
        String token = LocalDB.getInstance().getUserAuth(app);
        // Waits for both, so the logout has a contact row to clear and a live chat connection to
        // drop.
        TestEnv.waitUntil("the contacts and the chat", () -> DataBaseHelper.getInstance(app).getAppContactList("4").size() == 1
                && ChatClientManager.isConnected());

        dashboard.findViewById(R.id.logoutLayout).performClick();
        // Confirms the logout dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        LoginActivity again = TestEnv.open(LoginActivity.class);
        assertEquals(null, LocalDB.getInstance().getUserAuth(app));
        assertEquals(null, LocalDB.getInstance().getUserName(app));
        assertEquals(0, DataBaseHelper.getInstance(app).getAppContactList("4").size());
        assertFalse(ChatClientManager.isConnected());
        // http throws AssertionError on any non-200 answer, so the old token must be answered with
        // 401.
        try {
            http("GET", "user", token, null);
            fail("the old token still works");
        } catch (AssertionError e) {
            assertTrue(e.getMessage().contains("401"));
        }

        // logging in again on that screen, with no language stored any more
        ((EditText) again.findViewById(R.id.edit_username)).setText(me);
        ((EditText) again.findViewById(R.id.edit_passwword)).setText(PASSWORD);
        again.findViewById(R.id.btn_login).performClick();
        TestEnv.open(DashboardActivity.class);
    }
}
