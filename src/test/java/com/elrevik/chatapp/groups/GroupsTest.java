/*
 * End-to-end tests of group chats. A logged-in app creates, renames, repictures, edits and deletes
 * groups, and its user leaves, is removed or is promoted from another member's side. Each test
 * sets up users and friendships over HTTP and drives the dashboard and the group info screen by
 * clicks on views and dialogs. It then checks three places: the app's local database, the
 * backend's group over HTTP, and the room messages received by a GroupPhone, an XMPP connection in
 * the other member's name. Every GroupPhone is made through phone(), which records it so
 * closePhones can disconnect it after the test.
 */
package com.elrevik.chatapp.groups;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.getvee.com.xmpplib.java.com.getvee.xmpp.chat.ChatClientManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevik.chatapp.AppTestCase;
import com.elrevik.chatapp.R;
import com.elrevik.chatapp.TestEnv;
import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.model.GroupMember;
import com.elrevik.chatapp.model.Groups;
import com.elrevik.chatapp.model.Message;
import com.elrevik.chatapp.model.Users;
import com.elrevik.chatapp.ui.activities.DashboardActivity;
import com.elrevik.chatapp.ui.activities.GroupDetailActivity;
import com.elrevik.chatapp.ui.fragments.RecentChatFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupsTest extends AppTestCase {

    /**
     * Holds the GroupPhone objects opened in the current test; JUnit makes a new instance per
     * test, so the list starts empty each time.
     */
    private final List<GroupPhone> phones = new ArrayList<>();

    @After
    public void closePhones() {
        // Disconnects each phone so its connection and room presence do not carry into the next
        // test.
        for (GroupPhone phone : phones) {
            phone.close();
        }
    }

    // J17
    @Test
    public void createGroupFromDashboardMenu() throws Exception {
        // Both friends exist, but only ann is picked, so the group has two members: me and ann.
        String me = user("gc"), ann = user("ga"), bob = user("gb");
        befriend(me, ann);
        befriend(me, bob);
        DashboardActivity dashboard = login(me);
        // The create dialog lists stored friends, and check() fails if ann is not offered, so the
        // test first waits for both friends to be stored.
        TestEnv.waitUntil("friends stored", () -> db().getAppContactList(null).size() == 2);

        Groups group = createInApp(dashboard, "Trip", ann);

        assertEquals("Trip", group.getGroupName());
        assertEquals(2, group.getMembers().size());
        JSONObject atServer = groupAt(ann, group.getGroupId());
        assertEquals("Trip", atServer.getString("groupName"));
        assertEquals(2, atServer.getJSONArray("groupMembers").length());
        // The app must have joined the group's XMPP room, not only stored the group.
        assertTrue(ChatClientManager.isJoined(group.getGroupId()));
        // ann's phone joins after the app sent GroupCreated and can still see it from the room's
        // history; the phone keeps only messages from other users.
        JSONObject created = phone(ann, group.getGroupId()).await("GroupCreated");
        assertEquals(TestEnv.BACKEND.userId(me), created.getString("ByWhom"));
        assertEquals(group.getChannelId(), created.getString("channelId"));
        // The most recent chat entry is the creation message, whose text is "groupCreated".
        assertEquals("groupCreated", db().getRecChatList(app).get(0).getMessageText());
    }

    // J17: no name, no friend picked
    @Test
    public void createGroupNeedsNameAndFriend() throws Exception {
        String me = user("gn");
        DashboardActivity dashboard = login(me);
        // Opens the create dialog from the toolbar menu item.
        shadowOf(dashboard).clickMenuItem(R.id.action_group_chat);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        // Confirming with an empty name only shows a toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.please_enter_name), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.edit_group_name)).setText("Lonely");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With a name but no friend ticked, the dialog stays open and nothing is stored.
        assertEquals(app.getString(R.string.dlg_select_friends), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(db().getAllGroups().isEmpty());
    }

    // J18: info screen of the owner, then delete
    @Test
    public void ownerSeesGroupInfoAndDeletesGroup() throws Exception {
        String me = user("gd"), ann = user("ga");
        befriend(me, ann);
        DashboardActivity dashboard = login(me);
        Groups group = createInApp(dashboard, "Trip", ann);
        // ann's phone joins the room before the delete, so it is there to receive GroupDeleted.
        GroupPhone annPhone = phone(ann, group.getGroupId());
        GroupDetailActivity detail = openGroupInfo(dashboard, group.getChannelId());

        assertEquals("Trip", text(part(detail, R.id.textView_name)));
        // No picture was set, so the header shows the app's group avatar resource.
        assertEquals(R.mipmap.avatar_group, shadowOf(((android.widget.ImageView) part(detail, R.id.imageView)).getDrawable()).getCreatedFromResId());
        View meRow = memberRow(detail, TestEnv.BACKEND.userId(me)), annRow = memberRow(detail, TestEnv.BACKEND.userId(ann));
        // The current user's row reads "you" and carries the admin label because the creator owns
        // the group; ann's row shows her display name without the label.
        assertEquals(app.getString(R.string.you), text(meRow, R.id.textView_name));
        assertEquals(View.VISIBLE, meRow.findViewById(R.id.text_admin).getVisibility());
        assertEquals("Name " + ann, text(annRow, R.id.textView_name));
        assertEquals(View.GONE, annRow.findViewById(R.id.text_admin).getVisibility());
        // The owner's footer offers delete group; the member test below sees leave group instead.
        assertEquals(app.getString(R.string.delete_group), text(part(detail, R.id.text_delete)));

        part(detail, R.id.text_delete).performClick();

        // Deleting closes the info screen and starts the dashboard.
        backToDashboard();
        assertEquals(group.getGroupId(), annPhone.await("GroupDeleted").getString("groupId"));
        // ann's group list at the server is empty, so the group was deleted there too, not only
        // locally.
        assertEquals(0, new JSONObject(http("GET", "group", tokenOf(ann), null)).getJSONArray("data").length());
        assertTrue(db().getAllGroups().isEmpty());
    }

    // J18: a member leaves
    @Test
    public void memberLeavesGroup() throws Exception {
        String me = user("gl"), ann = user("ga");
        // Here ann owns the group and me is only a member, set up directly at the server.
        JSONObject group = groupAtServer(ann, "Hikers", me);
        // ann's phone announces the group in its room, as an owner's app would, before me logs in.
        GroupPhone annPhone = joinAsMember(ann, group);
        GroupDetailActivity detail = openGroupInfo(login(me), group.getString("channelId"));
        // A member gets leave group instead of delete, and sees neither the rename row nor the
        // add-member row.
        assertEquals(app.getString(R.string.leave_group), text(part(detail, R.id.text_delete)));
        assertEquals(View.GONE, part(detail, R.id.rl_edit_name).getVisibility());
        assertEquals(View.GONE, part(detail, R.id.text_add_member).getVisibility());

        part(detail, R.id.text_delete).performClick();

        backToDashboard();
        assertEquals(TestEnv.BACKEND.userId(me), annPhone.await("MemberLeft").getString("fromUserId"));
        // Only ann remains at the server after me leaves.
        assertEquals(1, groupAt(ann, group.getString("id")).getJSONArray("groupMembers").length());
        assertTrue(db().getAllGroups().isEmpty());
    }

    // J18: the room reflects the user's own MemberLeft and GroupDeleted; neither brings the group back into recent chats
    @Test
    public void leftAndDeletedGroupsLeaveNoRecentChat() throws Exception {
        // me leaves Hikers first, then creates and deletes Trip; the room carries both of me's own
        // messages back afterwards.
        String me = user("gv"), ann = user("ga");
        befriend(me, ann);
        JSONObject hikers = groupAtServer(ann, "Hikers", me);
        GroupPhone annPhone = joinAsMember(ann, hikers);

        // Waiting for ann's MemberLeft makes sure the leave went out before the dashboard is
        // reopened.
        part(openGroupInfo(login(me), hikers.getString("channelId")), R.id.text_delete).performClick();
        annPhone.await("MemberLeft");
        // Picks up the dashboard that the leave started.
        DashboardActivity dashboard = TestEnv.open(DashboardActivity.class);
        Groups trip = createInApp(dashboard, "Trip", ann);
        GroupPhone tripPhone = phone(ann, trip.getGroupId());
        pressRecentChat(dashboard, trip.getChannelId());
        // Option 2 of the recent-chat long-press dialog is the one that ends in GroupDeleted, as
        // the next line checks; option 1 opens the info screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        tripPhone.await("GroupDeleted");
        // Gives the room time to echo me's own MemberLeft and GroupDeleted, then runs the main
        // looper so any resulting list update is applied before the rows are counted.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();

        // Neither echo may add a row to the recent chats list or to the stored recent chats.
        assertEquals(0, recentChats(dashboard).getAdapter().getCount());
        assertTrue(db().getRecChatList(app).isEmpty());
    }

    // J18: a member the owner made a plain member (not an owner) is in the room and can send
    @Test
    public void plainMemberJoinsRoomAndSends() throws Exception {
        String me = user("gj"), ann = user("ga");
        JSONObject group = groupAtServer(ann, "Hikers", me);
        GroupPhone annPhone = joinAsMember(ann, group);
        // ann grants me the member affiliation before me logs in, so me joins as a plain member
        // rather than an owner.
        annPhone.makeMember(TestEnv.BACKEND.userId(me));
        GroupDetailActivity detail = openGroupInfo(login(me), group.getString("channelId"));
        String gid = group.getString("id");
        // Waits for the room join itself; leaving before the join would not test sending as a
        // plain member.
        TestEnv.waitUntil("group joined", () -> ChatClientManager.isJoined(gid));

        part(detail, R.id.text_delete).performClick();

        // ann's phone records only messages from others, so this MemberLeft proves me's app could
        // send into the room.
        assertEquals(TestEnv.BACKEND.userId(me), annPhone.await("MemberLeft").getString("fromUserId"));
    }

    // J18: leave answered 403 (no longer a member at the server)
    @Test
    public void leaveRefusedWith403StillAnnouncesAndGoesBack() throws Exception {
        String me = user("gf"), ann = user("ga");
        JSONObject group = groupAtServer(ann, "Hikers", me);
        GroupPhone annPhone = joinAsMember(ann, group);
        GroupDetailActivity detail = openGroupInfo(login(me), group.getString("channelId"));
        // ann removes me at the server first, so me's own leave request is refused with 403.
        http("DELETE", "group/" + group.getString("id") + "/" + TestEnv.BACKEND.userId(me), tokenOf(ann), null);

        part(detail, R.id.text_delete).performClick();

        // Despite the refusal, the screen closes to the dashboard and MemberLeft still goes out.
        backToDashboard();
        assertEquals(TestEnv.BACKEND.userId(me), annPhone.await("MemberLeft").getString("fromUserId"));
        // Waits one second so that a second MemberLeft, if sent, would arrive before the count of
        // exactly one.
        Thread.sleep(1000);
        assertEquals(1, annPhone.count("MemberLeft"));
    }

    // J19
    @Test
    public void ownerRenamesGroup() throws Exception {
        String me = user("gr"), ann = user("ga");
        befriend(me, ann);
        DashboardActivity dashboard = login(me);
        Groups group = createInApp(dashboard, "Trip", ann);
        GroupPhone annPhone = phone(ann, group.getGroupId());
        GroupDetailActivity detail = openGroupInfo(dashboard, group.getChannelId());
        part(detail, R.id.rl_edit_name).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();

        // A name made only of spaces counts as empty: a toast shows and the dialog stays open.
        input.setText("  ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.please_enter_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        input.setText("Road trip");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The rename finishes only after the server answers, so the success toast is the signal to
        // check the other places.
        TestEnv.waitUntil("name updated", () -> app.getString(R.string.name_updated).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Road trip", stored().getGroupName());
        assertEquals("Road trip", text(part(detail, R.id.textView_name)));
        assertEquals("Road trip", groupAt(ann, group.getGroupId()).getString("groupName"));
        // ann's phone receives GroupUpdated with the new name in channelName.
        assertEquals("Road trip", annPhone.await("GroupUpdated").getString("channelName"));
    }

    // J19: the server refuses (the group was deleted from the owner's other phone)
    @Test
    public void renameRefusedByServerShowsAlert() throws Exception {
        String me = user("gz"), ann = user("ga");
        befriend(me, ann);
        DashboardActivity dashboard = login(me);
        Groups group = createInApp(dashboard, "Trip", ann);
        GroupDetailActivity detail = openGroupInfo(dashboard, group.getChannelId());
        // The backend's next answer to this PUT carries no data, the first way a rename can fail.
        TestEnv.BACKEND.answerNextWithoutData("PUT", "group/" + group.getGroupId());
        renameRefused(detail, "an answer without data");
        // Deleting the group at the server makes the second rename a refusal, the second way.
        http("DELETE", "group/" + group.getGroupId(), tokenOf(me), null);
        renameRefused(detail, "a refusal");
    }

    /** Renames the group to "Road trip" on its info screen: the no-response alert shows and the stored name stays. */
    private void renameRefused(GroupDetailActivity detail, String why) {
        part(detail, R.id.rl_edit_name).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Road trip");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Both failure cases must end in the no-response alert; polling the latest dialog's title
        // covers an answer that arrives after the click.
        TestEnv.waitUntil("no response alert for " + why, () -> app.getString(R.string.no_response_title)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The stored name stays "Trip", so a failed rename changes nothing locally.
        assertEquals("Trip", stored().getGroupName());
    }

    // J20
    @Test
    public void ownerChangesGroupPicture() throws Exception {
        String me = user("gp"), ann = user("ga");
        befriend(me, ann);
        DashboardActivity dashboard = login(me);
        Groups group = createInApp(dashboard, "Trip", ann);
        GroupPhone annPhone = phone(ann, group.getGroupId());
        GroupDetailActivity detail = openGroupInfo(dashboard, group.getChannelId());
        // Granted in advance so the icon row starts the picker at once instead of asking for
        // permissions.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(app.getCacheDir(), "photo.png");
        // A 600 by 500 PNG in the cache directory serves as the picked photo.
        ImageIO.write(new BufferedImage(600, 500, BufferedImage.TYPE_INT_RGB), "png", photo);

        part(detail, R.id.rl_edit_icon).performClick();
        // The icon row starts the picker for a result, and its request code must match for the
        // result to reach the picking step.
        ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(9162, pick.requestCode);
        // Returns the file's URI as the picked photo; the app then starts the crop step.
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(6709, crop.requestCode);
        // The crop intent carries the output URI the app expects the cropped image at, and the
        // test writes the photo there itself before returning the result.
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(photo.toPath(), new File(cropped.getPath()).toPath());
        shadowOf(detail).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

        // The icon is stored only after the upload, so the test waits for a non-empty value.
        TestEnv.waitUntil("icon stored", () -> stored().getGroupIcon() != null && !stored().getGroupIcon().isEmpty());
        String image = groupAt(ann, group.getGroupId()).getString("image");
        // The stored icon is the server's image URL, a path under /rest/files/.
        assertEquals(image, stored().getGroupIcon());
        assertTrue(image.contains("/rest/files/"));
        assertEquals(group.getGroupId(), annPhone.await("GroupImageUpdated").getString("groupId"));

        // the group was deleted from the owner's other phone: the upload is refused and said so
        http("DELETE", "group/" + group.getGroupId(), tokenOf(me), null);
        // The group was just deleted at the server, so this same picture flow must now be refused.
        part(detail, R.id.rl_edit_icon).performClick();
        pick = shadowOf(detail).getNextStartedActivityForResult();
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        crop = shadowOf(detail).getNextStartedActivityForResult();
        cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // REPLACE_EXISTING matters if the crop output path already holds a file, since Files.copy
        // would otherwise throw FileAlreadyExistsException.
        Files.copy(photo.toPath(), new File(cropped.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(detail).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        // The alert may not exist yet, so null is checked before its title is read.
        TestEnv.waitUntil("no response alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.no_response_title)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    // J21
    @Test
    public void ownerAddsFriendsNotYetInGroup() throws Exception {
        // ann is the only friend put into the group, so bob is the one friend left to add.
        String me = user("ga"), ann = user("ga"), bob = user("gb");
        befriend(me, ann);
        befriend(me, bob);
        DashboardActivity dashboard = login(me);
        TestEnv.waitUntil("friends stored", () -> db().getAppContactList(null).size() == 2);
        Groups group = createInApp(dashboard, "Trip", ann);
        GroupPhone annPhone = phone(ann, group.getGroupId());
        GroupDetailActivity detail = openGroupInfo(dashboard, group.getChannelId());

        part(detail, R.id.text_add_member).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView candidates = (ListView) shadowOf(dialog).getView();
        // The add dialog lists only friends not yet in the group: bob alone.
        assertEquals(1, candidates.getAdapter().getCount());
        check(candidates, bob);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // me, ann and bob make three members, locally and at the server.
        TestEnv.waitUntil("member stored", () -> stored().getMembers().size() == 3);
        assertEquals(3, groupAt(ann, group.getGroupId()).getJSONArray("groupMembers").length());
        assertEquals(group.getGroupId(), annPhone.await("NewMemberAdded").getString("groupId"));
        // With every friend now in the group, the add row only shows a toast.
        part(detail, R.id.text_add_member).performClick();
        assertEquals(app.getString(R.string.no_more_friend_to_add_in_group), ShadowToast.getTextOfLatestToast());
    }

    // J22: the owner removes a member
    @Test
    public void ownerRemovesMember() throws Exception {
        String me = user("gm"), ann = user("ga"), bob = user("gb");
        befriend(me, ann);
        befriend(me, bob);
        DashboardActivity dashboard = login(me);
        TestEnv.waitUntil("friends stored", () -> db().getAppContactList(null).size() == 2);
        // Both friends join at creation, giving three members before bob is removed.
        Groups group = createInApp(dashboard, "Trip", ann, bob);
        GroupPhone annPhone = phone(ann, group.getGroupId());
        GroupDetailActivity detail = openGroupInfo(dashboard, group.getChannelId());
        String bobId = TestEnv.BACKEND.userId(bob);

        // Action 1 removes bob; the stored group then drops to two members.
        memberAction(detail, bobId, 1);

        TestEnv.waitUntil("member dropped", () -> stored().getMembers().size() == 2);
        // The server's group JSON no longer contains bob's id anywhere.
        assertFalse(groupAt(ann, group.getGroupId()).toString().contains(bobId));
        // The MemberRemoved message names bob in ToWhom.
        assertEquals(bobId, annPhone.await("MemberRemoved").getString("ToWhom"));
    }

    // J22: the removed member's app drops the group
    @Test
    public void removedMemberDropsGroup() throws Exception {
        String me = user("gx"), ann = user("ga");
        JSONObject group = groupAtServer(ann, "Hikers", me);
        GroupPhone annPhone = joinAsMember(ann, group);
        login(me);
        String gid = group.getString("id"), myId = TestEnv.BACKEND.userId(me);
        // stored() stays null until the group reaches the app, so it is checked before the join;
        // both conditions must hold before ann acts.
        TestEnv.waitUntil("group joined", () -> stored() != null && ChatClientManager.isJoined(gid));

        // ann removes me at the server, then sends MemberRemoved addressed to me's id into the
        // room.
        http("DELETE", "group/" + gid + "/" + myId, tokenOf(ann), null);
        annPhone.send("MemberRemoved", "", myId, group.getString("channelId"), "Hikers");

        // On receiving it, me's app must delete the stored group and leave the room.
        TestEnv.waitUntil("group dropped", () -> stored() == null);
        assertFalse(ChatClientManager.isJoined(gid));
    }

    // J23: the owner makes a member admin
    @Test
    public void ownerMakesMemberAdmin() throws Exception {
        String me = user("go"), ann = user("ga");
        befriend(me, ann);
        DashboardActivity dashboard = login(me);
        Groups group = createInApp(dashboard, "Trip", ann);
        GroupPhone annPhone = phone(ann, group.getGroupId());
        GroupDetailActivity detail = openGroupInfo(dashboard, group.getChannelId());
        String annId = TestEnv.BACKEND.userId(ann);

        // Action 0 makes ann an admin.
        memberAction(detail, annId, 0);

        // Waits until ann is stored as owner; then her row must show the admin label and the
        // server must mark her isOwner.
        TestEnv.waitUntil("admin stored", () -> member(stored(), annId).isOwner());
        assertEquals(View.VISIBLE, memberRow(detail, annId).findViewById(R.id.text_admin).getVisibility());
        assertTrue(ownerAtServer(groupAt(ann, group.getGroupId()), annId));
        assertEquals(annId, annPhone.await("MakeFriendAdmin").getString("ToWhom"));
    }

    // J23: another member's MakeFriendAdmin is picked up (FetchGroupDetail)
    @Test
    public void madeAdminByOwnerPhone() throws Exception {
        String me = user("gy"), ann = user("ga");
        JSONObject group = groupAtServer(ann, "Hikers", me);
        GroupPhone annPhone = joinAsMember(ann, group);
        login(me);
        String gid = group.getString("id"), myId = TestEnv.BACKEND.userId(me);
        TestEnv.waitUntil("group joined", () -> stored() != null && ChatClientManager.isJoined(gid));
        // me starts out as a plain member.
        assertFalse(member(stored(), myId).isOwner());

        // ann changes the owner at the server with a GET and then sends MakeFriendAdmin naming me;
        // me's app must end with me stored as owner.
        http("GET", "group/" + gid + "/changeOwner/" + myId, tokenOf(ann), null);
        annPhone.send("MakeFriendAdmin", "", myId, group.getString("channelId"), "Hikers");

        TestEnv.waitUntil("made admin", () -> member(stored(), myId).isOwner());
    }

    // ---------- helpers ----------

    private static String user(String prefix) throws Exception {
        String name = newUserName(prefix);
        // The phone number is 7000000000 plus the nanosecond clock modulo 10^9, which gives a
        // 10-digit number starting with 7 for a non-negative clock reading; a reading of
        // 123456789012 gives 7456789012.
        registerAtServer(name, String.valueOf(7000000000L + System.nanoTime() % 1000000000L));
        return name;
    }

    private static void befriend(String a, String b) throws Exception {
        // a sends the request and b accepts it, the same two calls as in the dashboard test.
        http("POST", "contacts", tokenOf(a), new JSONObject().put("id", TestEnv.BACKEND.userId(b)).toString());
        http("POST", "contacts/acceptReject/true", tokenOf(b), new JSONObject().put("id", TestEnv.BACKEND.userId(a)).toString());
    }

    private static JSONObject groupAtServer(String owner, String name, String member) throws Exception {
        // The body names the group and one member by id; the request is made with the owner's
        // token.
        JSONObject body = new JSONObject().put("groupName", name)
                .put("members", new JSONArray().put(new JSONObject().put("id", TestEnv.BACKEND.userId(member))));
        // Returns the data object, from which callers read id, channelId and groupName.
        return new JSONObject(http("POST", "group", tokenOf(owner), body.toString())).getJSONObject("data");
    }

    private static JSONObject groupAt(String userName, String groupId) throws Exception {
        return new JSONObject(http("GET", "group/" + groupId, tokenOf(userName), null)).getJSONObject("data");
    }

    private GroupPhone phone(String userName, String groupId) throws Exception {
        // Added to phones so that closePhones disconnects it.
        GroupPhone phone = new GroupPhone(TestEnv.BACKEND.userId(userName), groupId);
        phones.add(phone);
        return phone;
    }

    /** The owner's phone joins the group it made at the server and announces it, as its app does. */
    private GroupPhone joinAsMember(String owner, JSONObject group) throws Exception {
        GroupPhone phone = phone(owner, group.getString("id"));
        // The message goes out from the owner's phone with the text "groupCreated" and the group
        // id in the toWhom slot.
        phone.send("GroupCreated", "groupCreated", group.getString("id"), group.getString("channelId"), group.getString("groupName"));
        return phone;
    }

    private static boolean ownerAtServer(JSONObject group, String userId) throws Exception {
        JSONArray members = group.getJSONArray("groupMembers");
        // Finds the member whose user.id matches and returns its isOwner flag; a user not in the
        // list gives false.
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getJSONObject("user").getString("id").equals(userId)) {
                return members.getJSONObject(i).getBoolean("isOwner");
            }
        }
        return false;
    }

    private DataBaseHelper db() {
        return DataBaseHelper.getInstance(app);
    }

    private Groups stored() {
        ArrayList<Groups> all = db().getAllGroups();
        // Returns only the first stored group, so tests rely on the group under test being first;
        // returns null when none is stored.
        return all.isEmpty() ? null : all.get(0);
    }

    private static GroupMember member(Groups group, String userId) {
        // Returns null when the user is not among the members.
        for (GroupMember m : group.getMembers()) {
            if (m.getUser().getId().equals(userId)) {
                return m;
            }
        }
        return null;
    }

    private Groups createInApp(DashboardActivity dashboard, String name, String... friends) {
        // Drives the dashboard's create dialog: it sets the name, ticks a box for each friend,
        // then confirms.
        shadowOf(dashboard).clickMenuItem(R.id.action_group_chat);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_group_name)).setText(name);
        for (String friend : friends) {
            check((ListView) dialog.findViewById(R.id.listView), friend);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Returns only once the group is stored and its room joined, so callers can use its ids at
        // once.
        TestEnv.waitUntil("group stored and joined", () -> stored() != null && ChatClientManager.isJoined(stored().getGroupId()));
        return stored();
    }

    private static void check(ListView list, String userName) {
        ListAdapter adapter = list.getAdapter();
        // Looks through the adapter's items for a matching user name.
        for (int i = 0; i < adapter.getCount(); i++) {
            // Clicks the checkbox in a freshly built row view, relying on its listener to update
            // the adapter's selection even though that view is not on screen.
            if (userName.equals(((Users) adapter.getItem(i)).getUsername())) {
                ((CheckBox) adapter.getView(i, null, list).findViewById(R.id.checkBox)).performClick();
                return;
            }
        }
        // A friend missing from the list fails the test here instead of quietly creating a smaller
        // group.
        throw new AssertionError(userName + " not offered");
    }

    /** Long-presses the group's row in the recent chats and picks "Group info". */
    private GroupDetailActivity openGroupInfo(DashboardActivity dashboard, String channelId) {
        pressRecentChat(dashboard, channelId);
        // Item 1 of the long-press dialog opens the info screen, which TestEnv.open then brings
        // up.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        return TestEnv.open(GroupDetailActivity.class);
    }

    private static ListView recentChats(DashboardActivity dashboard) {
        RecentChatFragment fragment = null;
        // If several RecentChatFragment instances are attached, the last one listed is used.
        for (android.support.v4.app.Fragment f : dashboard.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecentChatFragment) {
                fragment = (RecentChatFragment) f;
            }
        }
        return (ListView) fragment.getView().findViewById(R.id.listView);
    }

    /** Long-presses the group's row in the recent chats, once it is listed. */
    private static void pressRecentChat(DashboardActivity dashboard, String channelId) {
        ListView list = recentChats(dashboard);
        final int[] row = {-1};
        TestEnv.waitUntil("recent group chat", () -> {
            // The adapter can be null before the fragment fills the list, so it is checked on each
            // pass.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (channelId.equals(((Message) list.getAdapter().getItem(i)).getChannelId())) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        });
        // The long-press listener is called directly, with the found position and a null view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row[0], 0);
    }

    private static int memberPosition(ListView list, String userId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Header and footer rows are not GroupMember items and are skipped, but they still
            // count toward the positions.
            Object item = list.getAdapter().getItem(i);
            if (item instanceof GroupMember && ((GroupMember) item).getUser().getId().equals(userId)) {
                return i;
            }
        }
        throw new AssertionError("no row for " + userId);
    }

    private static View memberRow(GroupDetailActivity detail, String userId) {
        ListView list = (ListView) detail.findViewById(R.id.listView);
        // Builds a fresh row view for that position, so its labels reflect the adapter's current
        // data.
        return list.getAdapter().getView(memberPosition(list, userId), null, list);
    }

    /** Taps the member's row and picks the owner's action (0 make admin, 1 remove). */
    private static void memberAction(GroupDetailActivity detail, String userId, int which) {
        ListView list = (ListView) detail.findViewById(R.id.listView);
        // Tapping a member row opens the owner's action dialog, and the next line picks the
        // action.
        list.performItemClick(null, memberPosition(list, userId), 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    private static void backToDashboard() {
        // Consumes the next started activity, which must be the dashboard.
        assertEquals(DashboardActivity.class.getName(), TestEnv.nextActivity().getComponent().getClassName());
    }

    /** A view of the info screen's header or footer (list header/footer views). */
    private static View part(GroupDetailActivity detail, int id) {
        ListView list = (ListView) detail.findViewById(R.id.listView);
        // Looks in the first adapter row, the header, first, then in the last row, the footer; if
        // neither has the id, the result is null.
        View view = list.getAdapter().getView(0, null, list).findViewById(id);
        return view != null ? view : list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
