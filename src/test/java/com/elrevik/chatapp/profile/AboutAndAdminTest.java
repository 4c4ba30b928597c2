/*
 * Checks two dashboard screens for a user who has been made admin on the server. The about screen
 * must show the about_us_text string. The admin screen must show the counts that the adminControl
 * endpoint returns to the same user.
 */
package com.elrevik.chatapp.profile;

import com.elrevik.chatapp.AppTestCase;
import com.elrevik.chatapp.R;
import com.elrevik.chatapp.TestEnv;
import com.elrevik.chatapp.dashboard.DashboardTest;
import com.elrevik.chatapp.ui.activities.AboutUsActivity;
import com.elrevik.chatapp.ui.activities.AdminActivity;
import com.elrevik.chatapp.ui.activities.DashboardActivity;

import org.json.JSONObject;
import org.junit.Test;

import static com.elrevik.chatapp.dashboard.DashboardTest.screen;
import static com.elrevik.chatapp.profile.MyProfileTest.text;
import static org.junit.Assert.assertEquals;

public class AboutAndAdminTest extends AppTestCase {

    @Test
    public void aboutUsAndAdminDataShow() throws Exception {
        String me = newUserName("admn");
        registerAtServer(me, phone());
        TestEnv.BACKEND.makeAdmin(me);
        DashboardActivity dash = login(me);

        dash.findViewById(R.id.aboutUsLayout).performClick();
        AboutUsActivity about = screen(AboutUsActivity.class).get();
        assertEquals(about.getString(R.string.about_us_text), text(about, R.id.text_about));

        DashboardTest.menu(dash, R.id.action_admin);
        AdminActivity admin = screen(AdminActivity.class).get();
        // The admin counts arrive after the screen opens, so the test holds until that text view
        // is non-empty before it compares.
        TestEnv.waitUntil("the admin data", () -> !text(admin, R.id.text_admin_data).isEmpty());
        JSONObject data = new JSONObject(http("GET", "adminControl", tokenOf(me), null)).getJSONObject("data");
        // The expected text has one line per count plus a trailing newline. For example, counts 5,
        // 2 and 1 give "totalUsers: 5\ntotalWalls: 2\ntotalGroups: 1\n".
        assertEquals("totalUsers: " + data.get("totalUsers") + "\ntotalWalls: " + data.get("totalWalls")
                + "\ntotalGroups: " + data.get("totalGroups") + "\n", text(admin, R.id.text_admin_data));
    }
}
