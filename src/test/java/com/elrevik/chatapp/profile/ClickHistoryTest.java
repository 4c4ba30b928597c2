/*
 * Tests the ad click history screen opened from the dashboard. Clicks recorded on the server
 * through user/ads must appear as one row per day with a count. A user with no clicks must see the
 * empty panel. A refused request must bring up the no-response alert instead.
 */
package com.elrevik.chatapp.profile;

import android.view.View;
import android.widget.ListView;

import com.elrevik.chatapp.AppTestCase;
import com.elrevik.chatapp.R;
import com.elrevik.chatapp.TestEnv;
import com.elrevik.chatapp.dashboard.DashboardTest;
import com.elrevik.chatapp.ui.activities.ClickHistoryActivity;
import com.elrevik.chatapp.ui.activities.DashboardActivity;
import com.elrevik.chatapp.utils.LocalDB;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import static com.elrevik.chatapp.dashboard.DashboardTest.screen;
import static com.elrevik.chatapp.profile.MyProfileTest.dialog;
import static com.elrevik.chatapp.profile.MyProfileTest.text;
import static org.junit.Assert.assertEquals;

public class ClickHistoryTest extends AppTestCase {

    /**
     * Opens the screen from the dashboard and returns once loading is over. That is when either
     * the latest alert is closed, or the latest alert is the no-response one, which covers the
     * failure case too.
     */
    private static ClickHistoryActivity open(DashboardActivity dash) {
        dash.findViewById(R.id.addClickHistoryLayout).performClick();
        ClickHistoryActivity history = screen(ClickHistoryActivity.class).get();
        TestEnv.waitUntil("the history", () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()
                || history.getString(R.string.no_response_title).equals(String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return history;
    }

    @Test
    public void clicksListedByDateWithCounts() throws Exception {
        String me = newUserName("adsc");
        registerAtServer(me, phone());
        http("POST", "user/ads", tokenOf(me), "{}");
        http("POST", "user/ads", tokenOf(me), "{}");
        ClickHistoryActivity history = open(login(me));

        assertEquals(View.GONE, history.findViewById(R.id.rl_no_ads_clicked).getVisibility());
        ListView list = (ListView) history.findViewById(R.id.adsCLickedListView);
        // Two clicks on the same day fold into one row, so the list has a single entry dated today
        // whose count reads "2".
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), ((android.widget.TextView) row.findViewById(R.id.text_date)).getText().toString());
        assertEquals("2", ((android.widget.TextView) row.findViewById(R.id.text_count)).getText().toString());
    }

    @Test
    public void noClicksShowTheEmptyPanelAndFailureAnAlert() throws Exception {
        String me = newUserName("adsn");
        registerAtServer(me, phone());
        DashboardActivity dash = login(me);
        ClickHistoryActivity history = open(dash);
        assertEquals(View.VISIBLE, history.findViewById(R.id.rl_no_ads_clicked).getVisibility());

        // Logs out with the app's own stored token, so the app's next request is refused while the
        // dashboard stays open.
        http("POST", "user/logout", LocalDB.getInstance().getUserAuth(app), "{}");
        ClickHistoryActivity failed = open(dash);
        dialog(failed, R.string.no_response_title);
        // A failed load keeps the empty panel hidden, so a failure is never shown as an empty
        // history.
        assertEquals(View.GONE, failed.findViewById(R.id.rl_no_ads_clicked).getVisibility());
    }
}
