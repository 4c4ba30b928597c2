/*
 * Tests the wall screens of the dashboard and the post detail against the test backend. They cover
 * paging and refreshing the list, posting text and pictures, editing and deleting, likes and
 * dislikes with the dialogs naming who reacted, comments with emoji, and loads that fail. Static
 * helpers create and read posts over HTTP with a user's token, so each assertion can compare what
 * a row shows with what the server holds. Other helpers reach the tab fragments, scroll a row into
 * view and return its view, and pick popup menu items. Loads finish asynchronously, so every check
 * that depends on one waits through TestEnv.waitUntil.
 */
package com.elrevik.chatapp.wall;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevik.chatapp.AppTestCase;
import com.elrevik.chatapp.R;
import com.elrevik.chatapp.TestEnv;
import com.elrevik.chatapp.emojiicon.EmojiconsPopup;
import com.elrevik.chatapp.model.Walls;
import com.elrevik.chatapp.ui.activities.AddIntroducerActivity;
import com.elrevik.chatapp.ui.activities.AddWallActivity;
import com.elrevik.chatapp.ui.activities.DashboardActivity;
import com.elrevik.chatapp.ui.activities.WallDetailActivity;
import com.elrevik.chatapp.ui.fragments.WallFragment;
import com.elrevik.chatapp.ui.fragments.WallNotificationFragment;
import com.elrevik.chatapp.utils.DataHolder;
import com.elrevik.chatapp.utils.LocalDB;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WallTest extends AppTestCase {

    static String post(String userName, String text) throws Exception {
        // Posts as that user with an empty image and returns the id the server assigns, read from
        // data.id.
        return new JSONObject(http("POST", "wall", tokenOf(userName), new JSONObject().put("text", text).put("image", "").toString()))
                .getJSONObject("data").getString("id");
    }

    /** The post as the server holds it (with its comments), seen by the given user. */
    static JSONObject atServer(String userName, String wallId) throws Exception {
        // When the post is gone this call throws, with a message ending in "answered 404", as
        // assertGone expects.
        return new JSONObject(http("GET", "wall/" + wallId, tokenOf(userName), null)).getJSONObject("data");
    }

    static JSONObject newestAtServer(String userName) throws Exception {
        // Asks for a page of one item starting at index 1, which is the newest post as the server
        // orders them. Throws JSONException if there is none.
        return new JSONObject(http("GET", "wall?startIndex=1&count=1", tokenOf(userName), null)).getJSONObject("data")
                .getJSONArray("walls").getJSONObject(0);
    }

    static <T extends Fragment> T tab(DashboardActivity dash, Class<T> type) {
        // Returns the first fragment of that type in the dashboard's fragment manager, and fails
        // the test when there is none.
        for (Fragment f : dash.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    static ListView wallList(DashboardActivity dash) {
        // The list is looked up by that id inside the wall tab's view and used as a ListView.
        return tab(dash, WallFragment.class).getView().findViewById(R.id.recyclerView);
    }

    /** Scrolls the list to the row, as the user does, and returns the row's view once laid out. */
    static View row(ListView list, int pos) {
        list.setSelection(pos);
        // setSelection lays out asynchronously, so the wait ends only once the row lies between
        // the first and last visible positions.
        TestEnv.waitUntil("row " + pos, () -> list.getChildCount() > 0 && list.getFirstVisiblePosition() <= pos && pos <= list.getLastVisiblePosition());
        // A ListView has child views only for visible rows, so the child index is the position
        // minus the first visible one; for example, position 12 with first visible 10 is child 2.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void waitForText(ListView list, int pos, int id, String text) {
        // The count check comes first, so a row past the loaded ones is never scrolled to. The
        // text is read again on each pass, since loads replace rows.
        TestEnv.waitUntil("'" + text + "' in row " + pos, () -> list.getCount() > pos && text.equals(text(row(list, pos), id)));
    }

    static WallDetailActivity openDetail(ListView list, int pos) {
        // Passing the row's own view makes the click act like a tap on that row.
        list.performItemClick(row(list, pos), pos, pos);
        WallDetailActivity detail = TestEnv.open(WallDetailActivity.class);
        // The comment list turns visible once the post has loaded, which marks the detail as
        // ready.
        TestEnv.waitUntil("the post", () -> detail.findViewById(R.id.list_comments).getVisibility() == View.VISIBLE);
        return detail;
    }

    /** Lets the app's requests still under way answer (a second, with the main looper running). */
    static void settle() {
        // This is wall-clock time, not looper time: the wait runs the main looper for a full
        // second so that late answers land before the next check.
        long end = System.currentTimeMillis() + 1000;
        TestEnv.waitUntil("a second", () -> System.currentTimeMillis() > end);
    }

    /** Picks the item of the popup menu last shown. */
    void choose(String title) {
        // The popup's list is found by searching its content view, and its adapter items are
        // MenuItems.
        ListView menu = find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
        ListAdapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) menu.performItemClick(null, i, i);
        // Lets the main looper run the action the click queued.
        TestEnv.waitUntil("the menu action", () -> true);
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Searches depth first, the view itself before each child in order; the first match wins,
        // and null means none.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Waits for the liked / disliked dialog with this title and returns the names it lists. */
    static String reactors(String title) {
        // Waits until the latest alert dialog is the one with this title, since an earlier dialog
        // can still be the latest.
        TestEnv.waitUntil(title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        StringBuilder names = new StringBuilder();
        ListAdapter a = dialog.getListView().getAdapter();
        // Each row is built by the adapter and its textView_name read, with names joined by ", ";
        // two rows give "A, B".
        for (int i = 0; i < a.getCount(); i++) names.append(i > 0 ? ", " : "").append(text(a.getView(i, null, dialog.getListView()), R.id.textView_name));
        return names.toString();
    }

    @Test
    public void wallPagesTenNewestFirstRefreshesAndHidesAddWithoutPermission() throws Exception {
        String author = newUserName("auth"), viewer = newUserName("view");
        registerAtServer(author, phone());
        registerAtServer(viewer, phone());
        // Eleven posts, one more than a page, so the oldest only shows after paging.
        for (int i = 0; i < 11; i++) post(author, "page " + i);
        TestEnv.BACKEND.setWallPostPermission(viewer, false);

        DashboardActivity dash = login(viewer);
        ListView list = wallList(dash);
        waitForText(list, 0, R.id.textWall, "page 10");
        assertEquals(10, list.getCount());
        // The viewer lacks wall post permission, so the add button is hidden.
        assertEquals(View.GONE, dash.findViewById(R.id.fab_add_wall).getVisibility());
        row(list, 0).findViewById(R.id.textViewLike).performClick();
        assertEquals("(0)", text(row(list, 0), R.id.txt_wall_likecount));

        // Scrolling to row 9, the last of the first page, loads the next page and brings the
        // oldest post to row 10.
        row(list, 9);
        waitForText(list, 10, R.id.textWall, "page 0");

        post(author, "fresh");
        // A refresh reloads only the first page: ten rows again, with the newest on top.
        tab(dash, WallFragment.class).onRefresh(); // the user pulls the list down
        waitForText(list, 0, R.id.textWall, "fresh");
        assertEquals(10, list.getCount());
    }

    @Test
    public void postTextAndPictureThenEditOwnPost() throws Exception {
        String me = withIntroducer("poster");
        post(me, "before");
        DashboardActivity dash = login(me);
        ListView list = wallList(dash);
        waitForText(list, 0, R.id.textWall, "before");
        // the user leaves the app and comes back (Home, then the app again)
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // This lifecycle pass makes the dashboard resume once more before the new post goes out.
        system.callActivityOnPause(dash);
        system.callActivityOnStop(dash);
        system.callActivityOnRestart(dash);
        system.callActivityOnStart(dash);
        system.callActivityOnResume(dash);

        dash.findViewById(R.id.fab_add_wall).performClick();
        AddWallActivity add = TestEnv.open(AddWallActivity.class);
        add.findViewById(R.id.btn_post).performClick();
        // An empty text is refused with a toast, and nothing is posted.
        assertEquals(add.getString(R.string.please_write_some_text), ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.edit_wall_text)).setText("hello wall");
        add.findViewById(R.id.btn_post).performClick();
        TestEnv.waitUntil("the post sent", add::isFinishing);
        waitForText(list, 0, R.id.textWall, "hello wall");
        assertEquals("hello wall", newestAtServer(me).getString("text"));
        settle();
        HashSet<String> shown = new HashSet<>();
        // Each post id may appear only once in the shared list, even though both resuming and
        // posting reload the wall.
        for (Walls w : DataHolder.getInstance().getWallsList()) assertTrue("twice: " + w.getText(), shown.add(w.getId()));

        dash.findViewById(R.id.fab_add_wall).performClick();
        AddWallActivity picture = TestEnv.open(AddWallActivity.class);
        // Grants the permissions the picture flow asks for before the image button is tapped.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        picture.findViewById(R.id.text_add_image).performClick();
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The first started activity is the picker, whose result returns the photo file's Uri.
        shadowOf(picture).receiveResult(TestEnv.nextActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = TestEnv.nextActivity();
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is moved to the path the crop request names, where the crop screen would write
        // its result.
        assertTrue(photo.renameTo(new File(cropped.getPath())));
        shadowOf(picture).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        picture.findViewById(R.id.btn_post).performClick();
        TestEnv.waitUntil("the picture posted", picture::isFinishing);
        JSONObject posted = newestAtServer(me);
        // A picture-only post has empty text and a non-empty image at the server, and its row
        // shows the picture with the text hidden.
        assertEquals("", posted.getString("text"));
        assertFalse(posted.getString("image").isEmpty());
        TestEnv.waitUntil("the picture on the wall", () -> row(list, 0).findViewById(R.id.wallImage).getVisibility() == View.VISIBLE
                && row(list, 0).findViewById(R.id.textWall).getVisibility() == View.GONE);

        row(list, 0).findViewById(R.id.imageOverFlow).performClick();
        // Choosing edit from the overflow menu opens AddWallActivity on that post.
        choose(dash.getString(R.string.lbl_edit));
        AddWallActivity edit = TestEnv.open(AddWallActivity.class);
        ((EditText) edit.findViewById(R.id.edit_wall_text)).setText("with caption");
        edit.findViewById(R.id.btn_post).performClick();
        TestEnv.waitUntil("the edit sent", edit::isFinishing);
        waitForText(list, 0, R.id.textWall, "with caption");
        JSONObject edited = atServer(me, posted.getString("id"));
        assertEquals("with caption", edited.getString("text"));
        // The edit adds a caption and keeps the same image.
        assertEquals(posted.getString("image"), edited.getString("image"));
    }

    @Test
    public void likeOrDislikeAPostAndSeeWhoReacted() throws Exception {
        String me = newUserName("liker"), other = withIntroducer("other");
        registerAtServer(me, phone());
        String id = post(other, "react to me");
        http("PUT", "wall/" + id + "/like", tokenOf(other), null);
        DashboardActivity dash = login(me);
        ListView list = wallList(dash);
        waitForText(list, 0, R.id.textWall, "react to me");
        assertEquals("(1)", text(row(list, 0), R.id.txt_wall_likecount));

        row(list, 0).findViewById(R.id.textViewLike).performClick();
        waitForText(list, 0, R.id.txt_wall_likecount, "(2)");
        // likes reads "likes/dislikes", here two likes and no dislike.
        TestEnv.waitUntil("the like at the server", () -> likes(other, id).equals("2/0"));

        // Disliking takes back my like, so both counts end at one.
        row(list, 0).findViewById(R.id.textViewDislike).performClick();
        waitForText(list, 0, R.id.txt_wall_likecount, "(1)");
        assertEquals("(1)", text(row(list, 0), R.id.txt_wall_dislikecount));
        TestEnv.waitUntil("the dislike at the server", () -> likes(other, id).equals("1/1"));

        row(list, 0).findViewById(R.id.txt_wall_likecount).performClick();
        // Other people are listed by name, and the current user appears as the you string.
        assertEquals("Name " + other, reactors(dash.getString(R.string.people_liked_this)));
        row(list, 0).findViewById(R.id.txt_wall_dislikecount).performClick();
        assertEquals(dash.getString(R.string.you), reactors(dash.getString(R.string.people_disliked_this)));
    }

    /**
     * Checked exceptions are wrapped in AssertionError so this can be called from waitUntil
     * conditions.
     */
    static String likes(String userName, String wallId) {
        try {
            JSONObject w = atServer(userName, wallId);
            return w.getInt("noOfLikes") + "/" + w.getInt("noOfDislikes");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void deleteOwnPostFromTheWallAndFromItsDetail() throws Exception {
        String me = withIntroducer("deleter");
        // Thirteen posts in all; after the newest is deleted, twelve remain, two more than a page.
        for (int i = 0; i < 11; i++) post(me, "older " + i);
        String first = post(me, "delete me later"), second = post(me, "delete me now");
        DashboardActivity dash = login(me);
        ListView list = wallList(dash);
        waitForText(list, 0, R.id.textWall, "delete me now");

        row(list, 0).findViewById(R.id.imageOverFlow).performClick();
        choose(dash.getString(R.string.lbl_delete));
        // the wall reloads, so the next page goes on from the post after the last one shown
        TestEnv.waitUntil("the wall reloaded", () -> list.getCount() == 10 && "delete me later".equals(((Walls) list.getItemAtPosition(0)).getText()));
        assertGone(me, second);
        row(list, 9);
        waitForText(list, 10, R.id.textWall, "older 1");

        WallDetailActivity detail = openDetail(list, 0);
        // Deleting from the detail closes it and reloads the wall, now topped by "older 10".
        detail.findViewById(R.id.imageOverFlow).performClick();
        choose(dash.getString(R.string.lbl_delete));
        TestEnv.waitUntil("the detail closed", detail::isFinishing);
        TestEnv.waitUntil("the wall reloaded", () -> list.getCount() > 0 && "older 10".equals(((Walls) list.getItemAtPosition(0)).getText()));
        assertGone(me, first);
    }

    @Test
    public void wallLoadFailingAfterTheScreenIsLeftEndsWell() throws Exception {
        String me = newUserName("leaver");
        registerAtServer(me, phone());
        post(me, "seen before leaving");
        DashboardActivity dash = login(me);
        ListView list = wallList(dash);
        waitForText(list, 0, R.id.textWall, "seen before leaving");

        http("POST", "user/logout", LocalDB.getInstance().getUserAuth(app), null); // the session ends at the server
        WallFragment wall = tab(dash, WallFragment.class);
        // The error view is looked up before leaving, while the tab's view is still at hand.
        View error = wall.getView().findViewById(R.id.textViewError);
        wall.onRefresh(); // the user pulls the list down, then leaves
        leave(dash);
        // The failing answer still shows the error after the dashboard is left.
        TestEnv.waitUntil("the failure", () -> error.getVisibility() == View.VISIBLE);
        // Title and message are joined by a blank line; findViewById on the error view returns the
        // view itself.
        assertEquals(dash.getString(R.string.no_response_title) + "\n\n" + dash.getString(R.string.no_response_message),
                text(error, R.id.textViewError));
    }

    static void assertGone(String userName, String wallId) {
        try {
            // Passes only when the fetch fails with a 404. Any other failure fails the assertion,
            // and a post that is still found reaches the throw below.
            atServer(userName, wallId);
        } catch (Exception | AssertionError e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("answered 404"));
            return;
        }
        throw new AssertionError("post " + wallId + " still at the server");
    }

    @Test
    public void openPostWithCommentsFromWallAndNotificationAndBackReturnsIt() throws Exception {
        String me = withIntroducer("reader"), other = withIntroducer("cmnt");
        String id = post(me, "read my comments");
        http("POST", "wall/" + id + "/comment", tokenOf(other), new JSONObject().put("comment", "nice post").toString());
        DashboardActivity dash = login(me);
        ListView list = wallList(dash);
        waitForText(list, 0, R.id.textWall, "read my comments");

        WallDetailActivity detail = openDetail(list, 0);
        ListView comments = (ListView) detail.findViewById(R.id.list_comments);
        // Row 0 is the post itself with its comment count, and row 1 is its comment.
        assertEquals("read my comments", text(row(comments, 0), R.id.textWall));
        assertEquals("(1)", text(row(comments, 0), R.id.txt_wall_commentcount));
        assertEquals("nice post", text(row(comments, 1), R.id.textViewComment));
        assertEquals("Name " + other, text(row(comments, 1), R.id.textUserName));

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, the like tap changes nothing and the button stays enabled for
        // another try.
        shadowOf(network).setActiveNetworkInfo(null);
        row(comments, 0).findViewById(R.id.textViewLike).performClick();
        assertEquals("(0)", text(row(comments, 0), R.id.txt_wall_likecount));
        assertTrue(row(comments, 0).findViewById(R.id.textViewLike).isEnabled());
        // The saved network info is put back, so the second tap goes through.
        shadowOf(network).setActiveNetworkInfo(online);
        row(comments, 0).findViewById(R.id.textViewLike).performClick();
        assertEquals("(1)", text(row(comments, 0), R.id.txt_wall_likecount));
        TestEnv.waitUntil("the like at the server", () -> likes(other, id).equals("1/0"));
        // Back must carry the like to the wall: both the shared list and the wall row show it.
        detail.onBackPressed();
        assertTrue(DataHolder.getInstance().getWallsList().get(0).isLiked());
        waitForText(list, 0, R.id.txt_wall_likecount, "(1)");

        WallNotificationFragment noteTab = tab(dash, WallNotificationFragment.class);
        TestEnv.waitUntil("the comment's notification", () -> ((ListView) noteTab.getView().findViewById(R.id.listView)).getCount() > 0);
        int count = ((ListView) noteTab.getView().findViewById(R.id.listView)).getCount();
        // the tab's view is made anew while the tab lives on, as a pager does for a tab swiped away and back
        dash.getSupportFragmentManager().beginTransaction().detach(noteTab).commitNow();
        dash.getSupportFragmentManager().beginTransaction().attach(noteTab).commitNow();
        ListView notes = noteTab.getView().findViewById(R.id.listView);
        TestEnv.waitUntil("the notifications again", () -> notes.getCount() == count);
        // The re-created view must show the same count. Settling then checks that no late load
        // adds the rows a second time.
        settle();
        assertEquals(count, notes.getCount());
        // Tapping the comment's notification opens the same post, with its comment.
        notes.performItemClick(row(notes, 0), 0, 0);
        WallDetailActivity fromNote = TestEnv.open(WallDetailActivity.class);
        TestEnv.waitUntil("the post", () -> fromNote.findViewById(R.id.list_comments).getVisibility() == View.VISIBLE);
        assertEquals("nice post", text(row((ListView) fromNote.findViewById(R.id.list_comments), 1), R.id.textViewComment));
    }

    @Test
    public void postThatFailedToLoadTakesACommentAndBackKeepsTheWall() throws Exception {
        String me = withIntroducer("unload");
        String id = post(me, "load me later");
        DashboardActivity dash = login(me);
        ListView list = wallList(dash);
        waitForText(list, 0, R.id.textWall, "load me later");

        // These JVM-wide properties route HTTP through a proxy at a port that refuses connections,
        // so loading the detail fails. The empty nonProxyHosts stops local hosts from bypassing
        // the proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "1");
        System.setProperty("http.nonProxyHosts", "");
        WallDetailActivity detail;
        try {
            list.performItemClick(row(list, 0), 0, 0);
            detail = TestEnv.open(WallDetailActivity.class);
            TestEnv.waitUntil("the no response alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && app.getString(R.string.no_response_title).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        } finally {
            // Cleared in finally, so later requests in this and other tests connect directly.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        }
        ((EditText) detail.findViewById(R.id.EditText_comment)).setText("first");
        detail.findViewById(R.id.image_addComment).performClick();
        TestEnv.waitUntil("the comment posted", () -> app.getString(R.string.comment_posted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, atServer(me, id).getJSONArray("comments").length());
        detail.onBackPressed();
        assertEquals("load me later", DataHolder.getInstance().getWallsList().get(0).getText());
    }

    @Test
    public void postDetailWithoutIntroducerAsksForOne() throws Exception {
        String me = newUserName("nointro");
        registerAtServer(me, phone());
        post(me, "no introducer yet");
        DashboardActivity dash = login(me);
        ListView list = wallList(dash);
        waitForText(list, 0, R.id.textWall, "no introducer yet");

        list.performItemClick(row(list, 0), 0, 0);
        WallDetailActivity detail = TestEnv.open(WallDetailActivity.class);
        // Without an introducer, the detail starts AddIntroducerActivity and finishes itself.
        assertEquals(AddIntroducerActivity.class.getName(), TestEnv.nextActivity().getComponent().getClassName());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void commentWithEmojiThenLikeOrDislikeTheComment() throws Exception {
        String me = withIntroducer("cmntr");
        String id = post(me, "comment here");
        DashboardActivity dash = login(me);
        ListView list = wallList(dash);
        waitForText(list, 0, R.id.textWall, "comment here");
        WallDetailActivity detail = openDetail(list, 0);
        ListView comments = (ListView) detail.findViewById(R.id.list_comments);
        EditText input = (EditText) detail.findViewById(R.id.EditText_comment);

        // An empty comment is refused with a toast.
        detail.findViewById(R.id.image_addComment).performClick();
        assertEquals(detail.getString(R.string.please_write_some_text), ShadowToast.getTextOfLatestToast());

        input.setText("great ");
        // Puts the cursor at the end, where the emoji goes in.
        input.setSelection(input.length());
        View smile = detail.findViewById(R.id.smileImageView);
        smile.performClick();
        // The popup is reachable only through the smile button's click listener, which holds it in
        // a field.
        EmojiconsPopup popup = (EmojiconsPopup) captured(shadowOf(smile).getOnClickListener(), EmojiconsPopup.class);
        popup.showAtBottom(); // the soft keyboard opens, which shows the pending emoji popup
        GridView grid = popup.getContentView().findViewById(R.id.emojis_grid);
        // The first emoji in the grid; tapping it appends it at the cursor.
        String emoji = (String) grid.getAdapter().getItem(0);
        grid.performItemClick(null, 0, 0);
        assertEquals("great " + emoji, input.getText().toString());

        detail.findViewById(R.id.image_addComment).performClick();
        // Posting adds the comment as row 1, raises the post's comment count and clears the input.
        TestEnv.waitUntil("the comment posted", () -> detail.getString(R.string.comment_posted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("great " + emoji, text(row(comments, 1), R.id.textViewComment));
        assertEquals("(1)", text(row(comments, 0), R.id.txt_wall_commentcount));
        assertEquals("", input.getText().toString());
        JSONObject comment = atServer(me, id).getJSONArray("comments").getJSONObject(0);
        assertEquals("great " + emoji, comment.getString("comment"));

        row(comments, 1).findViewById(R.id.textViewLike).performClick();
        // Liking the comment shows at once. The dislike then moves the count from likes to
        // dislikes, both on screen and at the server.
        assertEquals("(1)", text(row(comments, 1), R.id.txt_wall_likecount));
        TestEnv.waitUntil("the comment's like at the server", () -> commentLikes(me, id).equals("1/0"));
        row(comments, 1).findViewById(R.id.textViewDislike).performClick();
        assertEquals("(0)", text(row(comments, 1), R.id.txt_wall_likecount));
        assertEquals("(1)", text(row(comments, 1), R.id.txt_wall_dislikecount));
        TestEnv.waitUntil("the comment's dislike at the server", () -> commentLikes(me, id).equals("0/1"));
        row(comments, 1).findViewById(R.id.txt_wall_dislikecount).performClick();
        assertEquals(dash.getString(R.string.you), reactors(dash.getString(R.string.people_disliked_this)));
    }

    /**
     * Works like likes, but reads the post's first comment.
     */
    static String commentLikes(String userName, String wallId) {
        try {
            JSONObject c = atServer(userName, wallId).getJSONArray("comments").getJSONObject(0);
            return c.getInt("noOfLikes") + "/" + c.getInt("noOfDislikes");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The object of the given type an anonymous listener captured from its screen. */
    static Object captured(Object listener, Class<?> type) throws Exception {
        // Returns the first declared field whose type fits. setAccessible opens private fields,
        // and no match fails the test.
        for (Field f : listener.getClass().getDeclaredFields())
            if (type.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                return f.get(listener);
            }
        throw new AssertionError("nothing of " + type);
    }
}
