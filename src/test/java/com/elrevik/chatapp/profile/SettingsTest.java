/*
 * Tests the settings screen against the server. The notification check box toggles both the local
 * flag in LocalDB and userSetting.notificationEnabled on the server. Picking a language switches
 * the screen's locale and both stored language codes. A refused request leaves the local flag and
 * the box as they were and shows an alert. shownBox reads which mipmap the box's drawable came
 * from, and setting reads the server's userSetting.
 */
package com.elrevik.chatapp.profile;

import android.widget.ImageView;

import com.elrevik.chatapp.AppTestCase;
import com.elrevik.chatapp.R;
import com.elrevik.chatapp.TestEnv;
import com.elrevik.chatapp.dashboard.DashboardTest;
import com.elrevik.chatapp.ui.activities.SettingsActivity;
import com.elrevik.chatapp.utils.LocalDB;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.elrevik.chatapp.dashboard.DashboardTest.screen;
import static com.elrevik.chatapp.profile.MyProfileTest.dialog;
import static com.elrevik.chatapp.profile.MyProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    /**
     * Returns the resource id the drawable was created from, so the box state can be compared as
     * check_selected or check_unselected.
     */
    private static int shownBox(SettingsActivity settings) {
        return shadowOf(((ImageView) settings.findViewById(R.id.checkBoxNotification)).getDrawable()).getCreatedFromResId();
    }

    private static JSONObject setting(String me) throws Exception {
        return new JSONObject(http("GET", "user", tokenOf(me), null)).getJSONObject("data").getJSONObject("userSetting");
    }

    @Test
    public void notificationsAndLanguageReachTheServer() throws Exception {
        String me = newUserName("sett");
        registerAtServer(me, phone());
        login(me).findViewById(R.id.settingsLayout).performClick();
        SettingsActivity settings = screen(SettingsActivity.class).get();
        // The latest alert closing marks the end of the languages load.
        TestEnv.waitUntil("the languages", () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(R.mipmap.check_selected, shownBox(settings));

        // Each click flips the state. The test waits for LocalDB to change before checking the
        // drawable and the server, which must match it by then.
        settings.findViewById(R.id.checkBoxNotification).performClick();
        TestEnv.waitUntil("notifications off", () -> !LocalDB.getInstance().getNotificationEnabled(app));
        assertEquals(R.mipmap.check_unselected, shownBox(settings));
        assertFalse(setting(me).getBoolean("notificationEnabled"));
        settings.findViewById(R.id.checkBoxNotification).performClick();
        TestEnv.waitUntil("notifications on", () -> LocalDB.getInstance().getNotificationEnabled(app));
        assertEquals(R.mipmap.check_selected, shownBox(settings));
        assertTrue(setting(me).getBoolean("notificationEnabled"));

        // The current box view is kept so that, after the language change, the test can show the
        // box is a new view and the screen was rebuilt.
        Object oldBox = settings.findViewById(R.id.checkBoxNotification);
        settings.findViewById(R.id.langLayout).performClick();
        // Item 2 of the language list is expected to be French, with code "fr".
        shadowOf(dialog(settings, R.string.select_language)).clickOnItem(2);
        TestEnv.waitUntil("the screen in French", () -> "French".equals(text(settings, R.id.textView_lang)));
        assertNotSame(oldBox, settings.findViewById(R.id.checkBoxNotification));
        assertEquals("fr", settings.getResources().getConfiguration().locale.getLanguage());
        assertEquals("fr", LocalDB.getInstance().getLanguage(app).getCode());
        assertEquals("fr", setting(me).getJSONObject("language").getString("language_code"));

        // the server no longer answers this phone: the old state comes back, with an alert
        http("POST", "user/logout", LocalDB.getInstance().getUserAuth(app), "{}");
        // The flag was true before this click, so true after the alert means the click's change
        // was not kept locally.
        settings.findViewById(R.id.checkBoxNotification).performClick();
        dialog(settings, R.string.no_response_title);
        assertTrue(LocalDB.getInstance().getNotificationEnabled(app));
        assertEquals(R.mipmap.check_selected, shownBox(settings));
    }
}
