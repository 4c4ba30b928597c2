/*
 * Shows one group chat's details (icon, name and member list), loaded from the local database by
 * the channel id in the launching intent, and lets the user act on the group according to their
 * role. loadData reads the group, works out whether the signed-in user is an owner, fills the
 * member list and the list of contacts that can still be added, and switches the header and footer
 * between owner and member controls. Each server action (rename, new icon, hand over ownership,
 * remove a member, delete or leave) shows a blocking progress dialog and calls the REST API on the
 * thread-pool executor. It then writes the result into the local database, tells the other members
 * through a group chat message from sendMessage, and either reloads the screen or returns to the
 * dashboard. A broadcast with action "groupupdate" also runs loadData, so changes made elsewhere
 * appear while the screen is open.
 */
package com.elrevik.chatapp.ui.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.getvee.com.xmpplib.java.com.getvee.xmpp.chat.ChatClientManager;
import android.getvee.com.xmpplib.java.com.getvee.xmpp.chat.ChatUtils;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.adapter.GroupMemberAdapter;
import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.json.JSONParser;
import com.elrevik.chatapp.model.GroupMember;
import com.elrevik.chatapp.model.Groups;
import com.elrevik.chatapp.model.Users;
import com.elrevik.chatapp.task.CallApiDelete;
import com.elrevik.chatapp.task.CallApiGet;
import com.elrevik.chatapp.task.CallApiPut;
import com.elrevik.chatapp.task.UploadProfilePic;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppDialogs;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.ImagePicker;
import com.elrevik.chatapp.utils.LocalDB;
import com.soundcloud.android.crop.Crop;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupDetailActivity extends AppCompatActivity {

    /**
     * Key used to look the group up in the local database; read once in onCreate and never changed
     * afterwards.
     */
    private String channelId;
    private DataBaseHelper dataBaseHelper;
    private TextView text_add_member, text_delete;
    /**
     * Latest group snapshot from the database, replaced on every loadData; null only when the
     * lookup failed, in which case the activity finishes.
     */
    private Groups group;
    /**
     * Recomputed by getIsUserOwner on each loadData; decides which controls are shown and whether
     * the footer button deletes or leaves the group.
     */
    private boolean isUserOwner;
    private ListView listView;
    private ImageView imageView;
    private TextView textView_name;
    /**
     * App contacts who are not yet members, rebuilt in place by initMembersToAdd; the same list
     * instance is handed to the add-member dialog, so clearing and refilling it keeps that
     * reference current.
     */
    private ArrayList<Users> membersToAdd = new ArrayList<>();
    private RelativeLayout rl_edit_icon, rl_edit_name;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only refreshes the screen while
     * this activity exists.
     */
    GroupUpdatedRec groupUpdatedRec = new GroupUpdatedRec();
    IntentFilter groupUpdatedFilter = new IntentFilter("groupupdate");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail);
        // Read before initObject and loadData because loadData needs it for the database lookup.
        channelId = getIntent().getStringExtra("channelId");
        dataBaseHelper = DataBaseHelper.getInstance(this);
        // Views must be bound before loadData, which writes into imageView, textView_name,
        // listView and the edit layouts.
        initObject();
        loadData();
        try {
            // Registration failures are swallowed, which is why onDestroy also guards its
            // unregister call.
            registerReceiver(groupUpdatedRec, groupUpdatedFilter);
        } catch (Exception ignore) {

        }
    }

    /**
     * Rebuilds the whole screen from the database and is the common refresh point after every
     * successful action and every "groupupdate" broadcast. Ownership is resolved first because the
     * rest of the method branches on it. The click listeners on the edit layouts are set again on
     * each call; they replace the earlier ones rather than adding to them.
     */
    private void loadData() {
        group = dataBaseHelper.getGroupDetail(this, channelId);

        if (group != null) {
            getIsUserOwner();
            // A fresh copy is given to the adapter so it does not share the group's own member
            // list.
            ArrayList<GroupMember> members = new ArrayList<>();
            members.addAll(group.getMembers());
            listView.setAdapter(new GroupMemberAdapter(GroupDetailActivity.this, members));
            // Must run after the members are known, since it subtracts them from the contact list.
            initMembersToAdd();
            textView_name.setText(group.getGroupName());

            // A null or empty icon value falls back to the bundled group avatar instead of trying
            // to load an image.
            if(group.getGroupIcon()!= null && !group.getGroupIcon().isEmpty()){
                AppUtils.loadUserImage(this, imageView,  group.getGroupIcon());
            }
            else{
                imageView.setImageResource(R.mipmap.avatar_group);
            }

            if (isUserOwner) {
                text_delete.setText(getResources().getString(R.string.delete_group));

                text_add_member.setVisibility(View.VISIBLE);

                rl_edit_icon.setVisibility(View.VISIBLE);
                rl_edit_name.setVisibility(View.VISIBLE);

                rl_edit_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkPermissionAndOpenImagePicker();
                    }
                });

                rl_edit_name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the field at click time, so the dialog is pre-filled with the name
                        // from the most recent loadData, not the one from when the listener was
                        // set.
                        editNameDialog(group.getGroupId(), group.getGroupName());
                    }
                });
            } else {
                text_delete.setText(getResources().getString(R.string.leave_group));
                rl_edit_icon.setVisibility(View.GONE);
                rl_edit_name.setVisibility(View.GONE);
                text_add_member.setVisibility(View.GONE);
            }
        } else {
            // The group is gone locally (for example deleted or left while this screen was open),
            // so the chat connection is dropped before the activity closes.
            if (ChatClientManager.isConnected()) {
                ChatClientManager.disconnect();
            }
            finish();
        }
    }

    /**
     * Computes contacts minus current members by removing from the contact list each entry whose
     * id matches any member's user id. Cost is contacts times members comparisons.
     */
    private void initMembersToAdd() {
        membersToAdd.clear();
        ArrayList<Users> contacts = dataBaseHelper.getAppContactList(null);
        for (int i = 0; i < contacts.size(); i++) {
            Users contactsUser = contacts.get(i);
            for (int j = 0; j < group.getMembers().size(); j++) {
                GroupMember member = group.getMembers().get(j);
                if (member.getUser().getId().equals(contactsUser.getId())) {
                    try {
                        // Removing shifts the next contact into index i, so i is stepped back to
                        // recheck that slot. Example: contacts [A,B,C], member B: at i=1 B is
                        // removed, i becomes 0, the loop moves it to 1 and C is checked, leaving
                        // [A,C].
                        contacts.remove(i);
                        i--;
                    } catch (Exception ignore) {

                    }
                }
            }
        }
        membersToAdd.addAll(contacts);
    }

    /**
     * Resets to false first, so a user who lost ownership is shown member controls after a reload.
     * The flag is true only when some member is marked owner and that member's user id equals the
     * stored id of the signed-in user; several owners are allowed.
     */
    private void getIsUserOwner() {
        isUserOwner = false;
        ArrayList<GroupMember> members = group.getMembers();
        for (int i = 0; i < members.size(); i++) {
            GroupMember member = members.get(i);
            if (member.isOwner()) {
                if (member.getUser().getId().equals(LocalDB.getInstance().getUserId(this))) {
                    isUserOwner = true;
                    break;
                }
            }
        }
    }

    /**
     * Header and footer are inflated without a parent because the ListView adopts them; the header
     * carries the icon, name, member heading and add-member row, and the footer carries the
     * delete/leave row.
     */
    private void initObject() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View headerView = inflater.inflate(R.layout.layout_groupdetail_header, null);
        View footerView = inflater.inflate(R.layout.layout_group_eatil_footer, null);
        text_delete = (TextView) footerView.findViewById(R.id.text_delete);
        text_add_member = (TextView) headerView.findViewById(R.id.text_add_member);

        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        text_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the flag at click time, so after an ownership change and reload the same
                // button switches between deleting and leaving.
                if (isUserOwner) {
                    deleteGroup();
                } else {
                    leaveGroup();
                }
            }
        });

        text_add_member.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard covers taps made before a group has been loaded.
                if (group != null) {
                    // onDone reloads the screen so new members appear and drop out of
                    // membersToAdd.
                    AppDialogs.getInstance().showAddMemberGroupDialog(GroupDetailActivity.this, group.getGroupId(), group.getChannelId(), membersToAdd, new AppDialogs.AddMemberListener() {
                        @Override
                        public void onDone() {
                            loadData();
                        }
                    });

                    // The dialog is still opened when nobody is left to add; the toast only
                    // explains why it is empty.
                    if (membersToAdd.size() < 1) {
                        Toast.makeText(GroupDetailActivity.this, getResources().getString(R.string.no_more_friend_to_add_in_group), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        imageView = (ImageView) headerView.findViewById(R.id.imageView);
        textView_name = (TextView) headerView.findViewById(R.id.textView_name);
        rl_edit_icon = (RelativeLayout) headerView.findViewById(R.id.rl_edit_icon);
        rl_edit_name = (RelativeLayout) headerView.findViewById(R.id.rl_edit_name);

        listView = (ListView) findViewById(R.id.listView);
        // Header and footer become the first and last list positions, so adapter positions shift
        // by one and the header row comes before the first member.
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header and footer rows carry no data item, so this yields null for them and the
                // null checks below ignore those taps.
                GroupMember member = (GroupMember) parent.getItemAtPosition(position);
                // Owners get the management dialog for anyone except themselves; other users only
                // get the view option; tapping one's own row does nothing.
                if (isUserOwner && member != null && !member.getUser().getId().equals(LocalDB.getInstance().getUserId(GroupDetailActivity.this))) {
                    userActionDialogForOwner(member);
                } else if (member != null && !member.getUser().getId().equals(LocalDB.getInstance().getUserId(GroupDetailActivity.this))) {
                    userActionDialog(member.getUser());
                }
            }
        });

        TextView text_members = (TextView) headerView.findViewById(R.id.text_members);
        text_members.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        text_add_member.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        text_delete.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        textView_name.setTypeface(MyApllication.ROBOTO_BOLD_FONT);
    }

    /**
     * The option list differs by whether the tapped member is already an owner, and the click
     * handler below must use the same index mapping. For an owner: 0 remove, 1 view. For anyone
     * else: 0 make admin, 1 remove, 2 view.
     */
    private void userActionDialogForOwner(final GroupMember member) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(GroupDetailActivity.this);
        String[] items;
        if (member.isOwner()) {
            items = new String[]{getResources().getString(R.string.remove) + " " + member.getUser().getName(),
                    getResources().getString(R.string.view) + " " + member.getUser().getName()};
        } else {
            items = new String[]{
                    getResources().getString(R.string.make_group_admin),
                    getResources().getString(R.string.remove) + " " + member.getUser().getName(),
                    getResources().getString(R.string.view) + " " + member.getUser().getName()};
        }

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Re-tests isOwner on the same member object that built the items, so the indices
                // match the labels that were shown.
                if (member.isOwner()) {
                    if (which == 0) {
                        removeUserFromGroup(member.getUser().getId());
                    } else if (which == 1) {
                        Intent intent = new Intent(GroupDetailActivity.this, UserProfileActivity.class);
                        intent.putExtra("user", member.getUser());
                        startActivity(intent);
                    }
                } else {
                    if (which == 0) {
                        makeOwnerGroup(member.getUser().getId());
                    } else if (which == 1) {
                        removeUserFromGroup(member.getUser().getId());
                    } else if (which == 2) {
                        Intent intent = new Intent(GroupDetailActivity.this, UserProfileActivity.class);
                        intent.putExtra("user", member.getUser());
                        startActivity(intent);
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * Single-option dialog; which is always 0 when that option is picked.
     */
    private void userActionDialog(final Users user) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(GroupDetailActivity.this);
        String[] items = new String[]{getResources().getString(R.string.view) + " " + user.getName()};

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent intent = new Intent(GroupDetailActivity.this, UserProfileActivity.class);
                    intent.putExtra("user", user);
                    startActivity(intent);
                }
            }
        });
        builder.show();
    }

    /**
     * Prefills the current name and keeps the dialog open until a non-blank name is entered; the
     * trimmed text is what gets sent.
     */
    private void editNameDialog(final String groupId, String name) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.hint_name));

        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(15, 15, 15, 15);
        input.setLayoutParams(lp);
        input.setText(name);
        input.setHint(getResources().getString(R.string.hint_name));
        input.setSingleLine(true);
        // The two input-type constants are separate bit flags, so adding them gives the same value
        // as combining them with a bitwise OR.
        input.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        alertDialog.setView(input);

        alertDialog.setPositiveButton(getResources().getString(R.string.update),
                new DialogInterface.OnClickListener() {
                    // Left empty because the real handler is attached after show, once the
                    // positive button exists.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        alertDialog.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // The button can only be fetched after the dialog is shown, hence create and show before
        // getButton.
        final AlertDialog dialog = alertDialog.create();
        dialog.show();

        // Replaces the default handler so the dialog stays open on empty input
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = input.getText().toString().trim();
                if (!newName.isEmpty()) {
                    // Dismissed only after the request has been started; the progress dialog then
                    // takes over until the server answers.
                    upDateName(groupId, newName);
                    dialog.dismiss();
                } else {
                    Toast.makeText(GroupDetailActivity.this, getResources().getString(R.string.please_enter_name), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Picking an image needs both camera and external-storage write permission; if either is
     * missing the picker is not opened here but after the permission result.
     */
    private void checkPermissionAndOpenImagePicker() {
        int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int hasWriteExternalPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasCameraPermission == PackageManager.PERMISSION_GRANTED && hasWriteExternalPermission == PackageManager.PERMISSION_GRANTED) {
            ImagePicker.pickImage(this);
        } else {
            addPermission();
        }
    }

    /**
     * Requests only the permissions still missing, so a user who granted one earlier is asked for
     * just the other.
     */
    private void addPermission() {
        int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int hasWriteExternalPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> permissions = new ArrayList<>();
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }

        if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), AppConstants.REQUEST_CODE_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checks the current permission state again instead of reading grantResults, so the picker
        // opens only when both permissions are held; on any denial nothing happens.
        if (requestCode == AppConstants.REQUEST_CODE_CAMERA_PERMISSION) {
            int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            int hasWriteExternalPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (hasCameraPermission == PackageManager.PERMISSION_GRANTED && hasWriteExternalPermission == PackageManager.PERMISSION_GRANTED) {
                ImagePicker.pickImage(this);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two-step flow: a successful pick starts cropping, and the crop result comes back here
        // under its own request code.
        if (resultCode == RESULT_OK && requestCode == Crop.REQUEST_PICK) {
            ImagePicker.beginCrop(this, resultCode, data);
        } else if (requestCode == Crop.REQUEST_CROP) {
            // resultCode is passed through, and a null bitmap means there is nothing to upload.
            // The crop is resized to the fixed size 400 before being written to a file for upload.
            Bitmap bitmap = ImagePicker.getImageCropped(this, resultCode, data, ImagePicker.ResizeType.FIXED_SIZE, 400);
            if (bitmap != null) {
                String imagePath = ImagePicker.getFilePath(this, bitmap);
                uploadImage(imagePath);
            }
        } else {
            // Only results not handled above reach the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Uploads the cropped image file to the group image endpoint with the user's stored introducer
     * flag and auth token. On a parsed response the new group is saved, members are told the icon
     * changed, and the screen reloads. A null result or an unparseable response dismisses the
     * progress dialog without any message.
     */
    private void uploadImage(String imagePath) {
        if (AppUtils.isInternetAvailable(GroupDetailActivity.this)) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.show();

            // The URL is the image endpoint constant with the group id appended directly.
            String url = AppConstants.ADD_GROUP_IMAGE + group.getGroupId();

            new UploadProfilePic(LocalDB.getInstance().getUserHasIntroducer(this), LocalDB.getInstance().getUserAuth(this), url, imagePath, new UploadProfilePic.CallApiListener() {
                @Override
                public void onFinish(String result) {
                    progressDialog.dismiss();

                    if (result != null) {
                        // This local variable hides the field; sendMessage below still reads the
                        // field, which loadData replaces only afterwards.
                        Groups group = JSONParser.parseGroupData(GroupDetailActivity.this, result);
                        if (group != null) {
                            dataBaseHelper.addGroup(GroupDetailActivity.this, group);
                            sendMessage(AppConstants.MESSAGE_TYPE_GROUP_IMAGE_UPDATED, group.getGroupId());
                            loadData();
                        }
                    }

                }

                @Override
                public void onException(int responseCode, Exception e) {
                    progressDialog.dismiss();
                    AppDialogs.getInstance().displayAlert(GroupDetailActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            AppDialogs.getInstance().displayAlert(GroupDetailActivity.this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
        }
    }

    /**
     * Sends a PUT to group/{groupId} with a JSON body holding the new name and the channel id; a
     * response that does not parse into a group counts as a failure and shows the no-response
     * alert.
     */
    private void upDateName(final String groupId, String name) {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("groupName", name);
            // A JSONException is only logged, and the request is still sent with whatever the
            // object holds.
            jObj.put("channelId", group.getChannelId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (AppUtils.isInternetAvailable(GroupDetailActivity.this)) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.show();

            String url = AppConstants.BASE_URL + "group/" + groupId;

            new CallApiPut(GroupDetailActivity.this, url, jObj.toString(), new CallApiPut.CallApiListener() {
                @Override
                public void onFinish(String result) {
                    progressDialog.dismiss();

                    Groups updated = JSONParser.parseGroupData(GroupDetailActivity.this, result);
                    if (updated == null) {
                        AppDialogs.getInstance().displayAlert(GroupDetailActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
                        return;
                    }
                    dataBaseHelper.addGroup(GroupDetailActivity.this, updated);
                    // Reload runs before sendMessage, so the outgoing message carries the new name
                    // from the refreshed group field.
                    loadData();
                    sendMessage(AppConstants.MESSAGE_TYPE_GROUP_UPDATED, group.getGroupId());
                    Toast.makeText(GroupDetailActivity.this, getResources().getString(R.string.name_updated), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onException(int responseCode, Exception e) {
                    progressDialog.dismiss();
                    AppDialogs.getInstance().displayAlert(GroupDetailActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            AppDialogs.getInstance().displayAlert(GroupDetailActivity.this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
        }
    }

    /**
     * Hands ownership to userId through a GET on group/{id}/changeOwner/{userId}. Only a body
     * whose httpStatus field is the string "200" updates the local owner flag, notifies the group
     * and reloads; any other status is silently ignored, and a body that fails to parse shows the
     * no-response alert.
     */
    private void makeOwnerGroup(final String userId) {
        if (AppUtils.isInternetAvailable(GroupDetailActivity.this)) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.show();

            String url = AppConstants.BASE_URL + "group/" + group.getGroupId() + "/changeOwner/" + userId;

            new CallApiGet(GroupDetailActivity.this, url, new CallApiGet.CallApiListener() {
                @Override
                public void onFinish(String result) {
                    progressDialog.dismiss();

                    if (result != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.has("httpStatus") && jsonObject.getString("httpStatus").equals("200")) {
                                // The final true marks userId as owner in the local table, so the
                                // next loadData can rebuild ownership from it.
                                dataBaseHelper.updateGroupOwner(group.getGroupId(), userId, true);
                                sendMessage(AppConstants.MESSAGE_TYPE_OWNER_CHANGED, userId);
                                loadData();
                            }
                        } catch (Exception ignore) {
                            AppDialogs.getInstance().displayAlert(GroupDetailActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
                        }
                    }
                }

                @Override
                public void onException(int responseCode, Exception e) {
                    progressDialog.dismiss();
                    AppDialogs.getInstance().displayAlert(GroupDetailActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            AppDialogs.getInstance().displayAlert(GroupDetailActivity.this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
        }
    }

    /**
     * Sends a DELETE to group/{id}/{userId}; the response body is not inspected, and any
     * completion removes the member locally.
     */
    private void removeUserFromGroup(final String userId) {
        if (AppUtils.isInternetAvailable(GroupDetailActivity.this)) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.show();

            String url = AppConstants.BASE_URL + "group/" + group.getGroupId() + "/" + userId;

            new CallApiDelete(GroupDetailActivity.this, url, new CallApiDelete.CallApiListener() {
                @Override
                public void onFinish(String result) {
                    // The local row is deleted before loadData so the rebuilt list drops the
                    // member and membersToAdd can offer them again if they are a contact.
                    dataBaseHelper.deleteMember(group.getGroupId(), userId);
                    progressDialog.dismiss();
                    loadData();
                    sendMessage(AppConstants.MESSAGE_TYPE_MEMBER_REMOVED, userId);

                }

                @Override
                public void onException(int responseCode, Exception e) {
                    progressDialog.dismiss();
                    AppDialogs.getInstance().displayAlert(GroupDetailActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            AppDialogs.getInstance().displayAlert(GroupDetailActivity.this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
        }
    }

    /**
     * Owner-only path that sends a DELETE on group/{id}, then clears local group and chat data and
     * returns to the dashboard.
     */
    private void deleteGroup() {
        if (AppUtils.isInternetAvailable(GroupDetailActivity.this)) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.show();

            String url = AppConstants.BASE_URL + "group/" + group.getGroupId();

            new CallApiDelete(GroupDetailActivity.this, url, new CallApiDelete.CallApiListener() {
                @Override
                public void onFinish(String result) {
                    // Sent first, while the chat connection is still up and the group field still
                    // holds the id and channel used to build the message.
                    sendMessage(AppConstants.MESSAGE_TYPE_GROUP_DELETED, group.getGroupId());
                    dataBaseHelper.deleteGroup(group.getGroupId());
                    dataBaseHelper.delRecChatData(group.getChannelId());
                    if (ChatClientManager.isConnected()) {
                        ChatClientManager.disconnect();
                    }
                    Intent intent = new Intent(GroupDetailActivity.this, DashboardActivity.class);
                    // CLEAR_TOP with SINGLE_TOP brings back an existing dashboard instance and
                    // closes the activities above it, including this one, instead of stacking a
                    // new dashboard.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);

                    progressDialog.dismiss();
                }

                @Override
                public void onException(int responseCode, Exception e) {
                    progressDialog.dismiss();
                    AppDialogs.getInstance().displayAlert(GroupDetailActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            AppDialogs.getInstance().displayAlert(GroupDetailActivity.this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
        }
    }

    /**
     * Member path that sends a DELETE on group/{id}/leave; on success it mirrors deleteGroup's
     * cleanup, so the group disappears locally for this user only.
     */
    private void leaveGroup() {
        if (AppUtils.isInternetAvailable(GroupDetailActivity.this)) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.show();

            String url = AppConstants.BASE_URL + "group/" + group.getGroupId() + "/leave";

            new CallApiDelete(GroupDetailActivity.this, url, new CallApiDelete.CallApiListener() {
                @Override
                public void onFinish(String result) {
                    sendMessage(AppConstants.MESSAGE_TYPE_MEMBER_LEFT, group.getGroupId());
                    dataBaseHelper.deleteGroup(group.getGroupId());
                    dataBaseHelper.delRecChatData(group.getChannelId());
                    progressDialog.dismiss();
                    if (ChatClientManager.isConnected()) {
                        ChatClientManager.disconnect();
                    }
                    Intent intent = new Intent(GroupDetailActivity.this, DashboardActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }

                @Override
                public void onException(int responseCode, Exception e) {
                    progressDialog.dismiss();
                    // A 403 is treated as if the user has already left: members are told and the
                    // dashboard opens, but the local group and chat rows are kept.
                    if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        sendMessage(AppConstants.MESSAGE_TYPE_MEMBER_LEFT, group.getGroupId());
                        Intent intent = new Intent(GroupDetailActivity.this, DashboardActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);

                    } else {
                        AppDialogs.getInstance().displayAlert(GroupDetailActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
                    }

                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            AppDialogs.getInstance().displayAlert(GroupDetailActivity.this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
        }
    }

    /**
     * Builds a group-event message (the type says what changed, toWhom names the affected user or
     * group) and sends it to the group chat room under an id made from the local user name and
     * group id. Group name, id and channel come from the current group field, so callers must
     * decide whether to reload first. Nothing is sent when no group is loaded.
     */
    public void sendMessage(String messageType, String toWhom) {
        if (group != null) {
            String messageId = ChatUtils.getUniqueId(LocalDB.getInstance().getUserName(this), group.getGroupId());

            JSONObject json = JSONParser.createMessageJson(
                    LocalDB.getInstance().getTImeDifference(GroupDetailActivity.this),
                    LocalDB.getInstance().getUserId(GroupDetailActivity.this),
                    "",
                    "",
                    group.getChannelId(),
                    messageId,
                    true,
                    group.getGroupName(),
                    group.getGroupId(),
                    messageType,
                    LocalDB.getInstance().getUserId(GroupDetailActivity.this),
                    toWhom,
                    null);


            // Only ownership changes are also written into the local message table; other event
            // types are just sent.
            if (AppConstants.MESSAGE_TYPE_OWNER_CHANGED.equals(messageType)) {
                dataBaseHelper.insertMsg(this, JSONParser.parseMessage(json.toString(), true));
            }

            // Logs whether the client has joined the group room, together with the payload, before
            // sending.
            Log.d("sendMessage", ChatClientManager.isJoined(group.getGroupId()) + " >> " + group.getGroupId() + " " + json.toString());
            ChatClientManager.sendGroupChatMessage(messageId, group.getGroupId(), json.toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The guarded call tolerates the case where registration in onCreate failed.
        try {
            unregisterReceiver(groupUpdatedRec);
        } catch (Exception ignore) {

        }
    }

    /**
     * Any broadcast with the "groupupdate" action rebuilds the screen from the database; if the
     * group no longer exists there, loadData closes the activity.
     */
    public class GroupUpdatedRec extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadData();
        }
    }
}
