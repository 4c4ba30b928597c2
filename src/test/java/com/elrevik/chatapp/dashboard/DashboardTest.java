/*
 * Robolectric tests of the dashboard screen against a live test backend. Users are registered and
 * linked over HTTP, then the app is logged in and its tabs, badges, banner, toolbar menu and
 * drawer are driven by clicks. Navigation is checked by reading the next intent the app starts
 * through TestEnv. Each click that opens a screen must therefore be followed by one next() or
 * nextIntent() call, or a later check reads the wrong intent. badges walks the bottom bar's view
 * tree, and uploadPicture writes a multipart request by hand for the drawer test.
 */
package com.elrevik.chatapp.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.elrevik.chatapp.AppTestCase;
import com.elrevik.chatapp.R;
import com.elrevik.chatapp.TestEnv;
import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.ui.activities.AboutUsActivity;
import com.elrevik.chatapp.ui.activities.AddIntroducerActivity;
import com.elrevik.chatapp.ui.activities.AdminActivity;
import com.elrevik.chatapp.ui.activities.ClickHistoryActivity;
import com.elrevik.chatapp.ui.activities.DashboardActivity;
import com.elrevik.chatapp.ui.activities.ImageViewActivity;
import com.elrevik.chatapp.ui.activities.LoginActivity;
import com.elrevik.chatapp.ui.activities.MyProfileActivity;
import com.elrevik.chatapp.ui.activities.SettingsActivity;
import com.elrevik.chatapp.ui.activities.SubscriptionActivity;
import com.elrevik.chatapp.ui.activities.WalletActivity;
import com.elrevik.chatapp.utils.LocalDB;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends AppTestCase {

    /** The next activity the app starts (permission requests passed over). */
    public static Intent nextIntent() {
        // Intents with no component are skipped by calling again, so one call consumes every such
        // intent up to the first one that names a class.
        Intent next = TestEnv.nextActivity();
        return next.getComponent() == null ? nextIntent() : next;
    }

    public static String next() {
        // This consumes the intent, so calling next() twice after one click reads two different
        // starts.
        return nextIntent().getComponent().getClassName();
    }

    /** Brings up the next activity the app starts, which must be of the given type, as the system would. */
    public static <T extends Activity> ActivityController<T> screen(Class<T> type) {
        // The intent is taken from the queue before the type check, so a failed assertion still
        // leaves the queue past it.
        Intent intent = nextIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, using the app's own intent
        // so its extras reach the new screen.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The badge texts of the bottom bar, in tab order. */
    static List<String> badges(DashboardActivity dash) {
        List<String> out = new ArrayList<>();
        // The search starts at the bar itself, so badge views elsewhere in the activity are not
        // counted.
        collect(dash.findViewById(R.id.bottom_navigation), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Every view with the badge id is recorded before its children are visited in index order,
        // so the list follows the bar's layout order; this is what lets tests read tab 2 or tab 4
        // by index.
        if (view.getId() == R.id.bottom_navigation_notification) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    public static void menu(DashboardActivity dash, int itemId) {
        // Waits until the item is in the toolbar menu, so the action is not fired at a menu that
        // has not been filled yet.
        TestEnv.waitUntil("the menu", () -> ((Toolbar) dash.findViewById(R.id.toolbar)).getMenu().findItem(itemId) != null);
        ((Toolbar) dash.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        // The condition is true at once, so waitUntil returns after its first check; the line adds
        // only whatever that check step runs after the action.
        TestEnv.waitUntil("the menu action", () -> true);
    }

    @Test
    public void tabsBadgesAndRegistrationBanner() throws Exception {
        // Three users: friend becomes me's contact and posts on the wall, and asker leaves a
        // request pending, so the wall and contacts badges each have one item to show.
        String me = newUserName("dash"), friend = newUserName("frnd"), asker = newUserName("askr");
        String meId = registerAtServer(me, phone()), friendId = registerAtServer(friend, phone());
        registerAtServer(asker, phone());
        // friend asks me and the next line has me accept, making them contacts before the wall
        // post.
        http("POST", "contacts", tokenOf(friend), new JSONObject().put("id", meId).toString());
        http("POST", "contacts/acceptReject/true", tokenOf(me), new JSONObject().put("id", friendId).toString());
        // The backend must allow friend to post before its POST to wall is accepted.
        TestEnv.BACKEND.setWallPostPermission(friend, true);
        http("POST", "wall", tokenOf(friend), new JSONObject().put("text", "hello").put("image", "").toString());
        http("POST", "contacts", tokenOf(asker), new JSONObject().put("id", meId).toString());

        DashboardActivity dash = login(me);
        AHBottomNavigation bar = (AHBottomNavigation) dash.findViewById(R.id.bottom_navigation);
        ViewPager pager = (ViewPager) dash.findViewById(R.id.view_pager);
        // The dashboard opens on page 1, not on the first tab.
        assertEquals(1, pager.getCurrentItem());
        // Index 4 is the wall tab's badge; friend's single post gives "1".
        assertEquals("1", badges(dash).get(4));
        // me has no introducer, so the add-introducer banner shows.
        assertEquals(View.VISIBLE, dash.findViewById(R.id.rl_add_introducer).getVisibility());
        // createdAt is read as UTC text in this pattern, and the banner shows it 24 h (86,400,000
        // ms) later in the default time zone as "dd-MMM-yyyy hh:mm a". For example, a user created
        // at 22:30 UTC on a host set to UTC shows 10:30 PM on the following day.
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        server.setTimeZone(TimeZone.getTimeZone("UTC"));
        long created = server.parse(new JSONObject(http("GET", "user", tokenOf(me), null)).getJSONObject("data").getString("createdAt")).getTime();
        assertEquals(dash.getString(R.string.your_reg_will_expire_on) + " " + new SimpleDateFormat("dd-MMM-yyyy hh:mm a").format(new Date(created + 24 * 3600 * 1000L)),
                ((TextView) dash.findViewById(R.id.text_msg)).getText().toString());
        dash.findViewById(R.id.text_add_now).performClick();
        assertEquals(AddIntroducerActivity.class.getName(), next());

        // Each tab selected on the bar must move the pager to the same index; visiting tab 4 is
        // what clears the wall count checked next.
        for (int tab = 0; tab < 5; tab++) {
            bar.setCurrentItem(tab);
            assertEquals(tab, pager.getCurrentItem());
        }
        assertEquals(0, LocalDB.getInstance().getWallNotificationCount(app));
        assertEquals("", badges(dash).get(4));

        // the incoming request, fetched at login, shows on the contacts badge when the dashboard opens again
        TestEnv.waitUntil("contacts fetched", () -> DataBaseHelper.getInstance(app).getAppContactList("5").size() == 1);
        // The isWall extra makes the new dashboard open on page 0 instead of page 1.
        DashboardActivity wall = Robolectric.buildActivity(DashboardActivity.class, new Intent(app, DashboardActivity.class).putExtra("isWall", true)).setup().get();
        TestEnv.waitUntil("the contacts badge", () -> "1".equals(badges(wall).get(2)));
        assertEquals(0, ((ViewPager) wall.findViewById(R.id.view_pager)).getCurrentItem());
        ((AHBottomNavigation) wall.findViewById(R.id.bottom_navigation)).setCurrentItem(2);
        // Selecting the contacts tab clears its badge.
        assertEquals("", badges(wall).get(2));
        // The isContact extra opens the dashboard on page 2.
        DashboardActivity contacts = Robolectric.buildActivity(DashboardActivity.class, new Intent(app, DashboardActivity.class).putExtra("isContact", true)).setup().get();
        assertEquals(2, ((ViewPager) contacts.findViewById(R.id.view_pager)).getCurrentItem());

        // without an introducer the menu's and the drawer's paid screens ask for one
        for (int item : new int[]{R.id.action_my_qr_code, R.id.action_buy_subscription, R.id.action_my_credits}) {
            // Resetting first makes the check read the toast from this item, not one left by the
            // previous pass.
            ShadowToast.reset();
            menu(dash, item);
            assertEquals(dash.getString(R.string.please_add_introducer), ShadowToast.getTextOfLatestToast());
        }
        // The drawer rows for subscription and wallet must behave the same way.
        for (int row : new int[]{R.id.subscriptionLayout, R.id.walletLayout}) {
            ShadowToast.reset();
            dash.findViewById(row).performClick();
            assertEquals(dash.getString(R.string.please_add_introducer), ShadowToast.getTextOfLatestToast());
        }
        // me was never made admin, so the admin item is absent from the menu altogether.
        assertNull(((Toolbar) dash.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_admin));
    }

    @Test
    public void subscribeBannerAndMenuWithIntroducer() throws Exception {
        // A user with an introducer gets screens instead of toasts from the paid items, and
        // makeAdmin adds the admin menu item.
        String me = withIntroducer("menu");
        TestEnv.BACKEND.makeAdmin(me);
        DashboardActivity dash = login(me);

        // With an introducer but no subscription, the banner switches to the subscribe message and
        // its button to subscribe now.
        assertEquals(dash.getString(R.string.not_subscribed_banner_msg), ((TextView) dash.findViewById(R.id.text_msg)).getText().toString());
        assertEquals(dash.getString(R.string.subscribe_now), ((TextView) dash.findViewById(R.id.text_add_now)).getText().toString());
        dash.findViewById(R.id.text_add_now).performClick();
        assertEquals(SubscriptionActivity.class.getName(), next());

        menu(dash, R.id.action_my_qr_code);
        // nextIntent is used instead of next() so the isQrCode extra can be read; it must be true.
        Intent qr = nextIntent();
        assertEquals(ImageViewActivity.class.getName(), qr.getComponent().getClassName());
        assertTrue(qr.getBooleanExtra("isQrCode", false));
        menu(dash, R.id.action_buy_subscription);
        assertEquals(SubscriptionActivity.class.getName(), next());
        menu(dash, R.id.action_my_credits);
        assertEquals(WalletActivity.class.getName(), next());
        menu(dash, R.id.action_admin);
        assertEquals(AdminActivity.class.getName(), next());
        // Add friends and group chat open dialogs in place, so they are checked by the latest
        // dialog's title rather than by a started screen.
        menu(dash, R.id.action_add_friends);
        assertEquals(dash.getString(R.string.dlg_add_friend), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        menu(dash, R.id.action_group_chat);
        assertEquals(dash.getString(R.string.dlg_new_group), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void drawerShowsUserAndOpensItsScreens() throws Exception {
        String me = withIntroducer("drwr");
        // A 37-pixel square picture is uploaded before login so the drawer can load it; the odd
        // size tells the loaded bitmap apart from any default image.
        uploadPicture(tokenOf(me), 37);
        DashboardActivity dash = login(me);

        // The drawer shows "Name " followed by the user name, and the bare user name on the next
        // line.
        assertEquals("Name " + me, ((TextView) dash.findViewById(R.id.textView_name)).getText().toString());
        assertEquals(me, ((TextView) dash.findViewById(R.id.textView_username)).getText().toString());
        ImageView picture = (ImageView) dash.findViewById(R.id.img_icon);
        // Rather than asserting at once, this waits until the image view holds a bitmap 37 pixels
        // wide.
        TestEnv.waitUntil("the picture", () -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 37);

        // rows and screens pair up by index, so both arrays must keep the same order and length.
        int[] rows = {R.id.edit_profile, R.id.settingsLayout, R.id.aboutUsLayout, R.id.addClickHistoryLayout, R.id.subscriptionLayout, R.id.walletLayout};
        Class<?>[] screens = {MyProfileActivity.class, SettingsActivity.class, AboutUsActivity.class, ClickHistoryActivity.class, SubscriptionActivity.class, WalletActivity.class};
        for (int i = 0; i < rows.length; i++) {
            dash.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), next());
        }
        dash.findViewById(R.id.logoutLayout).performClick();
        // Confirms the logout dialog; the app must then start the login screen and clear the
        // stored user name.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), next());
        assertNull(LocalDB.getInstance().getUserName(app));
    }

    /** Sets the user's picture at the server, as the user's own phone would: a size x size PNG. */
    public static void uploadPicture(String token, int size) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image has all pixels zero, so the PNG is a black square of the given
        // size.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpURLConnection c = (HttpURLConnection) new URL(TestEnv.BACKEND.baseUrl() + "user/profileImage").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-AUTH-TOKEN", token);
        // The boundary named here must match the "--XyZ" lines written into the body, and the
        // final "--XyZ--" closes the multipart body.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        c.setDoOutput(true);
        // try-with-resources closes the stream, finishing the body before getResponseCode reads
        // the answer.
        try (OutputStream out = c.getOutputStream()) {
            // One part, named image and carrying a file name; header lines end in CRLF, and a
            // blank line separates them from the PNG bytes.
            out.write("--XyZ\r\nContent-Disposition: form-data; name=\"image\"; filename=\"p.png\"\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.write(png.toByteArray());
            out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        // Any status other than 200 fails the calling test during its setup.
        assertEquals(200, c.getResponseCode());
    }
}
