/*
 * Drives the chat app end to end under Robolectric against a running backend. Each test signs
 * users up at the server and sets their contact relations through direct HTTP calls made with
 * those users' tokens. It then logs one of them in and checks the contacts, invite and search
 * screens, the contact status stored on the device and the status the server reports. Static
 * helpers build the fixtures: unique phone numbers, a fake address book served through a content
 * provider, friend requests, and status lookups from either side. View helpers force a ListView to
 * lay out its rows so a row's name and its accept, reject and pending views can be read by
 * position. Most checks on app state sit behind TestEnv.waitUntil polls before exact assertions
 * follow.
 */
package com.elrevik.chatapp.contacts;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.elrevik.chatapp.AppTestCase;
import com.elrevik.chatapp.R;
import com.elrevik.chatapp.TestEnv;
import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.imageloader.ImageLoader;
import com.elrevik.chatapp.model.Users;
import com.elrevik.chatapp.ui.activities.ChatActivity;
import com.elrevik.chatapp.ui.activities.DashboardActivity;
import com.elrevik.chatapp.ui.activities.SplashActivity;
import com.elrevik.chatapp.ui.activities.UserProfileActivity;
import com.elrevik.chatapp.ui.fragments.ContactsFragment;
import com.elrevik.chatapp.ui.fragments.InviteFrgment;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.DataHolder;
import com.elrevik.chatapp.utils.LocalDB;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ContactsJobsTest extends AppTestCase {

    /**
     * Seeds a counter in 9000000000..9899999999 from the clock so numbers differ between runs;
     * e.g. nanoTime % 900000000 = 42 starts it at 9000000042. It is a shared static, so all tests
     * in the JVM draw from one sequence.
     */
    private static final AtomicLong PHONE = new AtomicLong(9000000000L + System.nanoTime() % 900000000L);

    // ---------- helpers shared with the push tests ----------

    /** A ten-digit phone number no other user of the backend has. */
    public static String newPhone() {
        // incrementAndGet gives each call a distinct value even across threads; after the example
        // seed the first call returns "9000000043". The value stays ten digits for any realistic
        // number of calls.
        return String.valueOf(PHONE.incrementAndGet());
    }

    /** Puts entries (name, number, name, number ...) into the device's address book, which answers as the contacts provider does. */
    public static void phoneBook(Context app, String... nameNumber) {
        // The entries are a static shared by every instance the provider framework creates, so
        // they must be set before the app reads the address book; a later call replaces the whole
        // book.
        PhoneBook.entries = nameNumber;
        // Registers PhoneBook under the contacts authority, so queries the app makes on
        // ContactsContract URIs reach this class instead of a real provider.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    /**
     * Fake contacts provider: only queries are answered; the write methods do nothing and report
     * no change.
     */
    public static class PhoneBook extends ContentProvider {
        static String[] entries;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes exactly the columns the caller asked for, so the app's projection
            // decides column order.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Rows come only for URIs under /data/phones, the path of the phone-numbers table; any
            // other URI gets an empty cursor without touching entries. Pairs are read two at a
            // time, so entries must have even length: "Gran", "123" gives one row.
            for (int i = 0; uri.getPath().startsWith("/data/phones") && i < entries.length; i += 2) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    // Each requested column is filled by name: the display name from the even
                    // slot, the number from the odd slot, null for any other column, e.g.
                    // projection {NUMBER, _ID} gives {"123", null}.
                    row[c] = Phone.DISPLAY_NAME.equals(projection[c]) ? entries[i] : Phone.NUMBER.equals(projection[c]) ? entries[i + 1] : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true tells the framework the provider loaded; there is nothing to open.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A signed-up user with a fresh phone number; returns the user's id. */
    public static String user(String userName) throws Exception {
        // A fresh number from newPhone keeps the sign-up from colliding with an existing user's
        // phone.
        return registerAtServer(userName, newPhone());
    }

    /** From the users' own phones: from asks to, and to accepts when accept is set. */
    public static void request(String from, String to, boolean accept) throws Exception {
        // The request is made as from, with to's server id in the body built by id().
        http("POST", "contacts", tokenOf(from), id(TestEnv.BACKEND.userId(to)));
        // Accepting is done as to, naming from in the body, so both sides then hold the accepted
        // relation on the server.
        if (accept) {
            http("POST", "contacts/acceptReject/true", tokenOf(to), id(TestEnv.BACKEND.userId(from)));
        }
    }

    public static String id(String userId) throws Exception {
        // Body of the form {"id": userId}, used by the contacts endpoints.
        return new JSONObject().put("id", userId).toString();
    }

    /** The contact status of other as user's own phone syncs it from the server (null if none). */
    public static String statusAt(String user, String other) throws Exception {
        // Reads the full contact list the server returns to user, as the phone would fetch it,
        // from the "data" array of the reply.
        JSONArray all = new JSONObject(http("GET", "user/contact", tokenOf(user), null)).getJSONArray("data");
        for (int i = 0; i < all.length(); i++) {
            // Entries without a contactUser object are skipped rather than failing the lookup.
            JSONObject c = all.getJSONObject(i).optJSONObject("contactUser");
            // Matches by server id, since tests name users by user name while the server lists
            // ids.
            if (c != null && c.getString("id").equals(TestEnv.BACKEND.userId(other))) {
                return all.getJSONObject(i).getString("status");
            }
        }
        // null means the server lists no relation between the two, which callers tell apart from
        // any status string.
        return null;
    }

    /** The contact status stored on this phone. */
    public String stored(String userName) {
        // Looked up by server id in the device database; a user never synced gives null instead of
        // a status.
        Users u = DataBaseHelper.getInstance(app).getContactFromId(TestEnv.BACKEND.userId(userName));
        return u == null ? null : u.getContactStatus();
    }

    /** Selects a bottom tab and returns the list of the fragment it shows. */
    public static ListView tab(DashboardActivity dash, int index, Class<? extends Fragment> type) {
        ((AHBottomNavigation) dash.findViewById(R.id.bottom_navigation)).setCurrentItem(index);
        // The condition is true at once, so this only passes through TestEnv.waitUntil after the
        // tab switch, before fragments are read.
        TestEnv.waitUntil("tab " + index, () -> true);
        // Returns the first fragment of the wanted type that the support manager holds.
        for (Fragment f : dash.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (ListView) f.getView().findViewById(R.id.listView);
            }
        }
        // No matching fragment fails the test at once instead of returning null.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The row the list shows at this position (laid out as the list does). */
    public static View row(ListView list, int position) {
        // A detached ListView has no children until measured and laid out; a fixed 480 by 4000
        // pixel box makes it build as many rows as fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Children are indexed from the first visible position, so a position outside the laid-out
        // window gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Forgets the activities started so far (e.g. the permission request of the chat tab). */
    public static void clearStarted(Application app) {
        // getNextStartedActivity pops one intent per call, so the empty loop drains the queue and
        // later checks see only activities started after this point.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    /**
     * The view must be a TextView; its text is copied into a String.
     */
    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
     */
    public static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The row of the list whose name reads name. */
    public static int position(ListView list, String name) {
        // Lays the list out again for each position, reading rows as currently drawn; the first
        // row whose name matches wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(text(row(list, i), R.id.textView_name))) {
                return i;
            }
        }
        // -1 when no row has this name; passing it to row gives no view.
        return -1;
    }

    // ---------- jobs ----------

    @Test
    public void j31_phoneBookIsUploadedAfterLoginAndContactsComeBack() throws Exception {
        // Both users sign up at the server, but only the friend's number goes into the address
        // book; Gran's number belongs to no user.
        String me = newUserName("pb"), friend = newUserName("pbf");
        registerAtServer(me, newPhone());
        String friendPhone = newPhone();
        registerAtServer(friend, friendPhone);
        String granPhone = newPhone();
        // The friend's number is written with a +91 prefix and a space after five digits, Gran's
        // with a leading 0, so the friend must be matched despite the formatting while Gran stays
        // a phone-only contact.
        phoneBook(app, "Friend Book", "+91 " + friendPhone.substring(0, 5) + " " + friendPhone.substring(5), "Gran", "0" + granPhone);

        DashboardActivity dash = login(me);
        // Waits until the sync after login has both stored the friend with status "3" and saved at
        // least one phone-only contact.
        TestEnv.waitUntil("contacts stored", () -> "3".equals(stored(friend)) && !DataBaseHelper.getInstance(app).getPhoneContactList().isEmpty());

        assertEquals("3", statusAt(me, friend));
        // Gran is the first phone-only contact and keeps the number exactly as written in the
        // book, leading 0 included.
        Users gran = DataBaseHelper.getInstance(app).getPhoneContactList().get(0);
        assertEquals("Gran", gran.getName());
        assertEquals("0" + granPhone, gran.getUserPhone());
        // After a successful sync the stored sync time must differ from this fixed string.
        assertNotEquals("01/01/1970 00:00:00", LocalDB.getInstance().getContactUpdatedTime(app));
        // Tab 3 is the invite list; its two rows are the app user found in the book and Gran.
        ListView invite = tab(dash, 3, InviteFrgment.class);
        TestEnv.waitUntil("invite list", () -> invite.getAdapter() != null && invite.getAdapter().getCount() == 2);
        // The app user's row offers the accept button, while the phone-only contact's row offers
        // an invite.
        View appUser = row(invite, position(invite, "Name " + friend));
        assertEquals(true, shown(appUser, R.id.image_accept));
        assertEquals(true, shown(row(invite, position(invite, "Gran")), R.id.text_invite));

        // the friend asks from their phone; the next start syncs what changed since the last sync
        String lastSync = LocalDB.getInstance().getContactUpdatedTime(app);
        // The friend's request is made at the server only; the device learns of it only through
        // the next sync.
        request(friend, me, false);
        // Starting the splash screen again triggers another contact sync.
        Robolectric.buildActivity(SplashActivity.class).setup();
        TestEnv.waitUntil("request synced", () -> "5".equals(stored(friend)));
        // The logged sync request must carry the previous sync time as the date parameter with
        // spaces encoded, e.g. "a b" sent as "a%20b".
        assertEquals(true, ShadowLog.getLogsForTag("FetchAllContacts").stream().anyMatch(l -> l.msg.contains("user/contact/?date=" + lastSync.replace(" ", "%20"))));

        // a sync that fails keeps the time of the last one that came back
        TestEnv.waitUntil("the sync to end", () -> !DataHolder.getInstance().isContactServiceRunning());
        // Time of the last sync that came back, read once no sync is running.
        String synced = LocalDB.getInstance().getContactUpdatedTime(app);
        // Waits over a second so that a sync time written after this point would read differently
        // from synced.
        Thread.sleep(1100);
        // Logging out at the server with the device's own token makes that token fail, so the next
        // sync gets a 401.
        http("POST", "user/logout", LocalDB.getInstance().getUserAuth(app), null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Waits for both the end of the sync and the 401 in the log, so the check below runs after
        // the failed sync.
        TestEnv.waitUntil("the sync to fail", () -> !DataHolder.getInstance().isContactServiceRunning()
                && ShadowLog.getLogsForTag("FetchAllContacts").stream().anyMatch(l -> l.msg.contains("Response >> 401")));
        // The failed sync must leave the stored time untouched.
        assertEquals(synced, LocalDB.getInstance().getContactUpdatedTime(app));
    }

    @Test
    public void j24_contactsTabListsRequestsAndFriendsAndOpensChat() throws Exception {
        String me = newUserName("ct");
        String incoming = newUserName("in"), friend = newUserName("fr"), sent = newUserName("se"),
                removed = newUserName("rm"), rejected = newUserName("rj");
        registerAtServer(me, newPhone());
        for (String u : new String[]{incoming, friend, sent, removed, rejected}) {
            user(u);
        }
        request(incoming, me, false);
        request(friend, me, true);
        request(me, sent, false);
        request(removed, me, true);
        // The removed user deletes me as a contact after accepting, acting as that user.
        http("DELETE", "contacts/" + TestEnv.BACKEND.userId(me), tokenOf(removed), null);
        request(me, rejected, false);
        // The rejected user turns down my request, acting as that user.
        http("POST", "contacts/acceptReject/false", tokenOf(rejected), id(TestEnv.BACKEND.userId(me)));

        DashboardActivity dash = login(me);
        ListView list = tab(dash, 2, ContactsFragment.class);
        TestEnv.waitUntil("five contacts", () -> list.getAdapter() != null && list.getAdapter().getCount() == 5);

        // The expected list order is the order the relations were created in.
        String[] order = {incoming, friend, sent, removed, rejected};
        for (int i = 0; i < order.length; i++) {
            assertEquals("Name " + order[i], text(row(list, i), R.id.textView_name));
        }
        View in = row(list, 0);
        assertEquals(true, shown(in, R.id.image_accept) && shown(in, R.id.image_reject));
        // The friend (row 1) and the user who removed me (row 3) both show none of accept, reject
        // or pending.
        for (int i : new int[]{1, 3}) {
            assertEquals(false, shown(row(list, i), R.id.image_accept) || shown(row(list, i), R.id.image_reject) || shown(row(list, i), R.id.text_pending));
        }
        assertEquals("Pending", text(row(list, 2), R.id.text_pending));
        assertEquals("Rejected", text(row(list, 4), R.id.text_pending));

        clearStarted(app);
        // Tapping the incoming request must start no activity; clearStarted above makes the null
        // check meaningful.
        list.performItemClick(row(list, 0), 0, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        list.performItemClick(row(list, 1), 1, 1);
        Intent chat = TestEnv.nextActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // Extras carry the friend's server id and bare user name, not the displayed "Name " form.
        assertEquals(TestEnv.BACKEND.userId(friend), chat.getStringExtra("userId"));
        assertEquals(friend, chat.getStringExtra("userName"));
        // The channel id is built with my id first and the friend's second.
        assertEquals(AppUtils.creatChannelId(TestEnv.BACKEND.userId(me), TestEnv.BACKEND.userId(friend)), chat.getStringExtra("channelId"));
    }

    /** Opens the add-friends dialog from the menu and searches; returns the dialog's result list. */
    private ListView search(DashboardActivity dash, AlertDialog[] dialog, String query) {
        // The one-element array carries the dialog between calls, so the first search opens it
        // from the menu and later ones reuse it; callers start with {null}.
        if (dialog[0] == null) {
            shadowOf(dash).clickMenuItem(R.id.action_add_friends);
            dialog[0] = ShadowAlertDialog.getLatestAlertDialog();
        }
        ((EditText) dialog[0].findViewById(R.id.edit_search)).setText(query);
        // Pressing the positive button runs the search; results may arrive later, so callers wait
        // on the returned list.
        dialog[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView list = (ListView) dialog[0].findViewById(R.id.listView);
        return list;
    }

    /**
     * Searches four users, one per relation, in the same dialog; each must be the only match and
     * show exactly the buttons listed for it.
     */
    @Test
    public void j25_searchShowsTheMatchWithTheButtonForItsStatus() throws Exception {
        String me = newUserName("sr"), stranger = newUserName("st"), asker = newUserName("as"), friend = newUserName("fd"), asked = newUserName("ad");
        registerAtServer(me, newPhone());
        for (String u : new String[]{stranger, asker, friend, asked}) {
            user(u);
        }
        request(asker, me, false);
        request(friend, me, true);
        request(me, asked, false);
        DashboardActivity dash = login(me);
        AlertDialog[] dialog = {null};

        // add for a stranger, accept and reject for a request, remove for a friend, "pending" for one I asked
        int[][] buttons = {{R.id.image_accept}, {R.id.image_accept, R.id.image_reject}, {R.id.image_reject}, {R.id.text_pending}};
        String[] who = {stranger, asker, friend, asked};
        for (int i = 0; i < who.length; i++) {
            ListView list = search(dash, dialog, who[i]);
            String name = "Name " + who[i];
            TestEnv.waitUntil("match " + name, () -> list.getAdapter().getCount() == 1 && name.equals(text(row(list, 0), R.id.textView_name)));
            View row = row(list, 0);
            int visible = 0;
            for (int id : new int[]{R.id.image_accept, R.id.image_reject, R.id.text_pending}) {
                visible += shown(row, id) ? 1 : 0;
            }
            assertEquals(buttons[i].length, visible);
            for (int id : buttons[i]) {
                assertEquals(true, shown(row, id));
            }
        }
    }

    /**
     * A blank query is refused with a toast, and a name no one has gives a toast and an empty
     * list.
     */
    @Test
    public void j25_searchWithoutTextOrForNoSuchUserSaysSo() throws Exception {
        String me = newUserName("sn");
        registerAtServer(me, newPhone());
        DashboardActivity dash = login(me);
        AlertDialog[] dialog = {null};

        // Two spaces count as no text.
        search(dash, dialog, "  ");
        assertEquals("Please enter a username", ShadowToast.getTextOfLatestToast());
        ListView list = search(dash, dialog, newUserName("nobody"));
        TestEnv.waitUntil("not found", () -> "User does not exist".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * Sending a request from a search result leaves it pending here, both stored and in the
     * contacts tab, while the server shows it as incoming at the other user.
     */
    @Test
    public void j26_sendFriendRequestMakesItPendingHereAndIncomingThere() throws Exception {
        String me = newUserName("sq"), other = newUserName("ot");
        registerAtServer(me, newPhone());
        user(other);
        DashboardActivity dash = login(me);
        AlertDialog[] dialog = {null};
        ListView list = search(dash, dialog, other);
        TestEnv.waitUntil("match", () -> list.getAdapter().getCount() == 1);

        row(list, 0).findViewById(R.id.image_accept).performClick();
        TestEnv.waitUntil("request sent", () -> "Request sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Pending", text(row(list, 0), R.id.text_pending));
        // The stored status is already updated once the confirmation toast shows.
        assertEquals("4", stored(other));
        ListView contacts = tab(dash, 2, ContactsFragment.class);
        TestEnv.waitUntil("pending in contacts tab", () -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 1);
        assertEquals("Pending", text(row(contacts, 0), R.id.text_pending));
        // Checked from the other user's side on the server.
        assertEquals("5", statusAt(other, me));
    }

    /**
     * Accepts one request and rejects another from the contacts tab, checking stored, toast and
     * server state after each.
     */
    @Test
    public void j27_acceptOrRejectAnIncomingRequest() throws Exception {
        String me = newUserName("ar"), a = newUserName("a"), b = newUserName("b");
        registerAtServer(me, newPhone());
        user(a);
        user(b);
        request(a, me, false);
        request(b, me, false);
        DashboardActivity dash = login(me);
        ListView list = tab(dash, 2, ContactsFragment.class);
        TestEnv.waitUntil("two requests", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // Rows are found by name, since the test does not fix the order of the two requests.
        row(list, position(list, "Name " + a)).findViewById(R.id.image_accept).performClick();
        TestEnv.waitUntil("accepted", () -> "1".equals(stored(a)));
        assertEquals("Request accepted", ShadowToast.getTextOfLatestToast());
        assertEquals("1", statusAt(a, me));
        // The accepted row stays but loses its accept button once the list reloads.
        TestEnv.waitUntil("list reloaded", () -> !shown(row(list, position(list, "Name " + a)), R.id.image_accept));

        // the row left after the rejected one goes, as the list shows it before the tab reloads
        String[] left = {null};
        row(list, position(list, "Name " + b)).findViewById(R.id.image_reject).performClick();
        // A lambda cannot assign a local, so the one-element array records the remaining row's
        // name in the same poll that sees the count drop to one; text() returns a String, so the
        // null test only records.
        TestEnv.waitUntil("rejected row gone", () -> list.getAdapter().getCount() == 1 && (left[0] = text(row(list, 0), R.id.textView_name)) != null);
        assertEquals("Name " + a, left[0]);
        // The device keeps the rejected contact with status "9" while the server reports "2" at b.
        assertEquals("9", stored(b));
        assertEquals("Rejected", ShadowToast.getTextOfLatestToast());
        assertEquals("2", statusAt(b, me));
        // The remaining row is still a after the other checks.
        assertEquals("Name " + a, text(row(list, 0), R.id.textView_name));
    }

    /**
     * The asker withdraws after the list shows the request, so accepting must bring up a "No
     * response" alert and leave the stored status as it was.
     */
    @Test
    public void j27_answeringARequestWithdrawnMeanwhileShowsNoResponse() throws Exception {
        String me = newUserName("aw"), a = newUserName("wd");
        registerAtServer(me, newPhone());
        user(a);
        request(a, me, false);
        DashboardActivity dash = login(me);
        ListView list = tab(dash, 2, ContactsFragment.class);
        TestEnv.waitUntil("request", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Cancelled at the server only, so the device still shows the request.
        http("POST", "contacts/cancel", tokenOf(a), id(TestEnv.BACKEND.userId(me)));

        row(list, 0).findViewById(R.id.image_accept).performClick();
        TestEnv.waitUntil("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "No response".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertEquals("5", stored(a));
    }

    /** Long-presses the row of this name and picks the item of the dialog that comes up. */
    private void longPress(ListView list, String name, int item) {
        // The name must be listed for position to find it; the position is also passed as the item
        // id.
        int pos = position(list, name);
        // Calls the long-click listener directly with a laid-out row instead of simulating a
        // touch.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, pos), pos, pos);
        // Clicks the item at this index of the dialog the long press opened; tests use 0 to open
        // the profile and 1 to cancel or remove.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Me, with a request sent to asked and with friend as a friend, logged in on the contacts tab listing both. */
    private DashboardActivity askedAndFriendListed(String me, String asked, String friend) throws Exception {
        registerAtServer(me, newPhone());
        user(asked);
        user(friend);
        request(me, asked, false);
        request(friend, me, true);
        DashboardActivity dash = login(me);
        ListView list = tab(dash, 2, ContactsFragment.class);
        // Returns only once both contacts are listed, so callers can look rows up by name at once.
        TestEnv.waitUntil("two contacts", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        return dash;
    }

    /**
     * Cancels my sent request and removes a friend via the long-press dialog, checking both sides
     * on the server and that the list hides itself once empty.
     */
    @Test
    public void j28_cancelASentRequestAndRemoveAFriend() throws Exception {
        String me = newUserName("cr"), asked = newUserName("ak"), friend = newUserName("fn");
        DashboardActivity dash = askedAndFriendListed(me, asked, friend);
        // Selects the contacts tab again only to get its list from the returned activity.
        ListView list = tab(dash, 2, ContactsFragment.class);

        longPress(list, "Name " + asked, 1);
        TestEnv.waitUntil("cancelled", () -> "Request cancelled".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("3", stored(asked));
        assertEquals("3", statusAt(me, asked));
        assertEquals("0", statusAt(asked, me));

        // The second long press waits for the cancelled row to go, so positions come from the
        // reloaded list.
        TestEnv.waitUntil("cancelled row gone", () -> list.getAdapter().getCount() == 1);
        longPress(list, "Name " + friend, 1);
        TestEnv.waitUntil("removed", () -> "Friend removed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", stored(friend));
        assertEquals("0", statusAt(me, friend));
        assertEquals("7", statusAt(friend, me));
        // With no contacts left the list view itself is hidden.
        TestEnv.waitUntil("list empty", () -> list.getVisibility() == View.GONE);
    }

    /**
     * Replies arriving after the dashboard is left must still be stored: each long press is
     * followed at once by leaving, and the toast and stored status are checked afterwards.
     */
    @Test
    public void j28_cancelAndRemoveAnsweredAfterTheScreenIsLeftAreKept() throws Exception {
        String me = newUserName("cl"), asked = newUserName("ak"), friend = newUserName("fn");
        DashboardActivity dash = askedAndFriendListed(me, asked, friend);
        ListView list = tab(dash, 2, ContactsFragment.class);
        longPress(list, "Name " + asked, 1);
        leave(dash);
        TestEnv.waitUntil("cancelled", () -> "Request cancelled".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("3", stored(asked));

        // A new dashboard is built from an intent, and the friend's row is waited for by name
        // before it is pressed.
        DashboardActivity again = Robolectric.buildActivity(DashboardActivity.class, new Intent(app, DashboardActivity.class)).setup().get();
        ListView contacts = tab(again, 2, ContactsFragment.class);
        TestEnv.waitUntil("the friend listed", () -> contacts.getAdapter() != null && position(contacts, "Name " + friend) >= 0);
        longPress(contacts, "Name " + friend, 1);
        leave(again);
        TestEnv.waitUntil("removed", () -> "Friend removed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", stored(friend));
    }

    /**
     * A friend's profile from the long-press dialog shows title, names, status and picture and
     * opens chat, while someone who only asked shows no status and cannot be chatted with.
     */
    @Test
    public void j29_profileOfAFriendShowsNamePictureStatusAndOpensChat() throws Exception {
        String me = newUserName("pr"), friend = newUserName("pf"), asker = newUserName("pa");
        registerAtServer(me, newPhone());
        user(friend);
        user(asker);
        // Status and picture are set at the server as the friend, before the relation exists.
        http("PUT", "user", tokenOf(friend), new JSONObject().put("status", "Out fishing").toString());
        // The picture URL from the upload reply is the key used to find the cached bitmap.
        String picture = new JSONObject(upload("user/profileImage", tokenOf(friend))).getJSONObject("data").getString("profileImageUrl");
        request(friend, me, true);
        request(asker, me, false);
        DashboardActivity dash = login(me);
        ListView list = tab(dash, 2, ContactsFragment.class);
        TestEnv.waitUntil("contacts", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Drains earlier intents so the chat intent below is the next one.
        clearStarted(app);

        longPress(list, "Name " + friend, 0);
        UserProfileActivity profile = TestEnv.open(UserProfileActivity.class);
        assertEquals("Name " + friend, ((CollapsingToolbarLayout) profile.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
        assertEquals("Name " + friend, text(profile.getWindow().getDecorView(), R.id.textView_name));
        // The user name field shows the bare user name, while the title and name field show the
        // display form.
        assertEquals(friend, text(profile.getWindow().getDecorView(), R.id.text_username));
        assertEquals("Out fishing", text(profile.getWindow().getDecorView(), R.id.text_status));
        ImageView backdrop = (ImageView) profile.findViewById(R.id.backdrop);
        // Waits until the loader has the picture cached and the backdrop shows that very bitmap
        // instance, compared with ==.
        TestEnv.waitUntil("picture", () -> ImageLoader.getInstance(app, 0).getBimapIfAvailable(picture) != null
                && ((BitmapDrawable) backdrop.getDrawable()).getBitmap() == ImageLoader.getInstance(app, 0).getBimapIfAvailable(picture));
        profile.findViewById(R.id.image_chat).performClick();
        Intent chat = TestEnv.nextActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(TestEnv.BACKEND.userId(friend), chat.getStringExtra("userId"));

        // someone who only asked: no status section, and the chat button does nothing
        longPress(list, "Name " + asker, 0);
        UserProfileActivity other = TestEnv.open(UserProfileActivity.class);
        assertEquals(View.GONE, other.findViewById(R.id.text_status).getVisibility());
        other.findViewById(R.id.image_chat).performClick();
        // Pressing chat on the asker's profile starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Uploads a small PNG as the multipart field "image", as the app's upload task does; returns the body. */
    public static String upload(String path, String token) throws Exception {
        // An 8 by 8 RGB image, only to have a valid PNG payload.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        HttpURLConnection c = (HttpURLConnection) new URL(TestEnv.BACKEND.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-AUTH-TOKEN", token);
        // The boundary declared here must match the XyZ markers written into the body.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // Part header for the field "image"; the blank line ends the headers and the raw PNG
            // bytes follow.
            out.write("--XyZ\r\nContent-Disposition: form-data; name=\"image\"; filename=\"me.png\"\r\nContent-Type: image/png\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.write(png.toByteArray());
            // The closing marker carries two trailing dashes.
            out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        // Error statuses make getInputStream throw, so a failed upload fails the test; "\\A" as
        // delimiter makes next return the whole body as one token, and an empty body throws.
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    /**
     * Inviting a phone-only contact opens an SMS addressed to that number, marks the contact at
     * once on the device and reports it to the server afterwards.
     */
    @Test
    public void j30_invitePhoneContactOpensSmsMarksInvitedAndTellsServer() throws Exception {
        String me = newUserName("iv");
        registerAtServer(me, newPhone());
        String granPhone = newPhone();
        phoneBook(app, "Gran", granPhone);
        DashboardActivity dash = login(me);
        ListView list = tab(dash, 3, InviteFrgment.class);
        TestEnv.waitUntil("phone contact", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        clearStarted(app);
        ShadowLog.clear();

        row(list, 0).findViewById(R.id.text_invite).performClick();
        Intent sms = TestEnv.nextActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + granPhone, sms.getDataString());
        // Only the start of the body is checked, so the rest of the message text is free.
        assertEquals(true, sms.getStringExtra("sms_body").startsWith("Let's chat on " + app.getString(R.string.app_name)));
        // The stored status is set by the time the tap returns, before the server is told.
        assertEquals("8", DataBaseHelper.getInstance(app).getPhoneContactList().get(0).getContactStatus());
        TestEnv.waitUntil("server told", () -> "8".equals(TestEnv.BACKEND.phoneContactStatus(me, granPhone)));
        // The invite button stays on the row after inviting.
        assertEquals(true, shown(row(list, 0), R.id.text_invite));
    }
}
