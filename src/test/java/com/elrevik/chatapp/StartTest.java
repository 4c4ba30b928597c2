/*
 * Checks what the splash screen does at start. With no stored session, it saves the device's
 * language code, moves on to login and logs a Branch error about the key. With a stored session,
 * it opens the dashboard, stores the renamed profile, and fetches contacts and groups that were
 * changed at the server after login. It still reaches the dashboard when the server has logged
 * that session out. The stored-session tests build SplashActivity again after login(...), with the
 * same local store, as a restart would.
 */
package com.elrevik.chatapp;

import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.ui.activities.DashboardActivity;
import com.elrevik.chatapp.ui.activities.LoginActivity;
import com.elrevik.chatapp.ui.activities.SplashActivity;
import com.elrevik.chatapp.utils.LocalDB;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestCase {

    @Test
    public void freshInstallStoresDeviceLanguageOpensLoginAndLogsBranchKeyError() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // The stored code must match the JVM default locale's language, e.g. "en" under an English
        // default.
        assertEquals(Locale.getDefault().getLanguage(), LocalDB.getInstance().getLanguage(app).getCode());
        TestEnv.open(LoginActivity.class);
        assertEquals(true, splash.isFinishing());
        // The Branch answer comes later, on background work, so the test polls the log for that
        // tag instead of checking it at once.
        TestEnv.waitUntil("Branch's answer", () -> !ShadowLog.getLogsForTag("Branch IO Error").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Branch IO Error").get(0).msg.contains("branch_key"));
    }

    @Test
    public void storedSessionFetchesUserContactsAndGroupsAndOpensDashboard() throws Exception {
        String me = newUserName("ss"), friend = newUserName("sf");
        String meId = registerAtServer(me, "9811100001"), friendToken;
        registerAtServer(friend, "9811100002");
        login(me);
        // All three changes are made from outside the app after it has logged in, so only a new
        // fetch at the next start can bring them into the local store.
        http("PUT", "user", tokenOf(me), new JSONObject().put("name", "Renamed").toString());
        friendToken = tokenOf(friend);
        http("POST", "contacts", friendToken, new JSONObject().put("id", meId).toString());
        http("POST", "group", friendToken, new JSONObject().put("groupName", "Team")
                .put("members", new JSONArray().put(meId)).toString());

        Robolectric.buildActivity(SplashActivity.class).setup();

        DashboardActivity dashboard = TestEnv.open(DashboardActivity.class);
        // A missing or false fromLogin marks a start from the stored session rather than from the
        // login screen.
        assertFalse(dashboard.getIntent().getBooleanExtra("fromLogin", false));
        assertEquals("Renamed", LocalDB.getInstance().getUserFullName(app));
        // Contacts and groups arrive on background work, so the test waits until exactly one of
        // each is stored before checking their contents.
        TestEnv.waitUntil("contacts and groups", () -> DataBaseHelper.getInstance(app).getAppContactList("5").size() == 1
                && DataBaseHelper.getInstance(app).getAllGroups().size() == 1);
        assertEquals(friend, DataBaseHelper.getInstance(app).getAppContactList("5").get(0).getUsername());
        assertTrue(DataBaseHelper.getInstance(app).getAllGroups().get(0).getGroupName().equals("Team"));
    }

    @Test
    public void storedSessionGoesOnWhenTheServerRefusesTheUser() throws Exception {
        String me = newUserName("gone");
        registerAtServer(me, phone());
        login(me);
        // Logs out with the app's own stored token, so the server refuses that token at the next
        // start; the test passes only if the dashboard opens anyway.
        http("POST", "user/logout", LocalDB.getInstance().getUserAuth(app), "{}");

        Robolectric.buildActivity(SplashActivity.class).setup();
        TestEnv.open(DashboardActivity.class);
    }
}
