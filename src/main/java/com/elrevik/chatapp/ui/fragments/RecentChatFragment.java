package com.elrevik.chatapp.ui.fragments;

import android.Manifest;
import android.app.Activity;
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
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.adapter.RecChatListAdapter;
import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.json.JSONParser;
import com.elrevik.chatapp.model.GroupMember;
import com.elrevik.chatapp.model.Groups;
import com.elrevik.chatapp.model.Message;
import com.elrevik.chatapp.task.CallApiDelete;
import com.elrevik.chatapp.task.CallApiGet;
import com.elrevik.chatapp.ui.activities.ChatActivity;
import com.elrevik.chatapp.ui.activities.DashboardActivity;
import com.elrevik.chatapp.ui.activities.GroupDetailActivity;
import com.elrevik.chatapp.ui.activities.MyApllication;
import com.elrevik.chatapp.ui.activities.UserProfileActivity;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppDialogs;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.ChatSocketManager;
import com.elrevik.chatapp.utils.DataHolder;
import com.elrevik.chatapp.utils.LocalDB;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows the user's recent chats. The list is reloaded from the database by LoadData after each
 * delete or leave, on a "newmessagerec" broadcast, and on resume when the shared list is empty.
 */
public class RecentChatFragment extends Fragment {

    private Context context;
    private ListView listView;

    DataBaseHelper dbhelper;

    RecChatListAdapter adapter;

    ArrayList<Message> list = new ArrayList<>();
    private ProgressBar progressBar;
    private LinearLayout ll_progressBar;
    private TextView textView_loading;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View containerView = inflater.inflate(R.layout.fragment_recent_chat,
                container, false);

        context = getActivity();

        progressBar = (ProgressBar) containerView
                .findViewById(R.id.progressBar);

        ll_progressBar = (LinearLayout) containerView
                .findViewById(R.id.ll_progressbar);


        textView_loading = (TextView) containerView
                .findViewById(R.id.textView_loading);

        listView = (ListView) containerView.findViewById(R.id.listView);

        // clone() makes a new shallow list, so clearing the shared DataHolder list in onResume
        // leaves the rows shown here in place.
        list = (ArrayList<Message>) DataHolder.getInstance().getRecChatList()
                .clone();

        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        textView_loading.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        // requestPermissions needs an Activity, so the host of this fragment must be one.
        checkPermission();
        setData();

        return containerView;

    }

    /**
     * Asks only for permissions not yet granted, in one request with code 100. The result goes to
     * the host Activity.
     */
    public void checkPermission() {
        // Collect the runtime permissions that are not granted yet.

        List<String> permissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.CALL_PHONE);
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        // When every permission is already granted, no request is made and no dialog appears.
        if (permissions.size() > 0)
            ActivityCompat.requestPermissions((Activity) context, permissions.toArray(
                    new String[permissions.size()]), 100);
    }

    @Override
    public void onResume() {
        // A non-empty shared list was already copied in onCreateView, so it is only cleared and
        // the database read is skipped. Because it is now empty, every later resume reloads from
        // the database.
        if (DataHolder.getInstance().getRecChatList() != null
                && DataHolder.getInstance().getRecChatList().size() > 0)
            DataHolder.getInstance().getRecChatList().clear();
        else
            new LoadData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        super.onResume();
    }

    /**
     * Builds the adapter over the copied list and sets the first visible state before any database
     * load has finished.
     */
    private void setData() {
        dbhelper = DataBaseHelper.getInstance(context);

        adapter = new RecChatListAdapter(getActivity(), list);

        if (list.size() > 0) {
            ll_progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            ll_progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            // While the group service runs, an empty list counts as still loading, so the spinner
            // shows "setting up" text. Otherwise the spinner is hidden and "no messages" is shown.
            if (DataHolder.getInstance().isGroupServiceRunning()) {
                progressBar.setVisibility(View.VISIBLE);
                textView_loading.setText(context.getResources().getString(R.string.setting_up_messages));
            } else {
                progressBar.setVisibility(View.GONE);
                textView_loading.setText(context.getResources().getString(R.string.no_messages));
            }
        }
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Message item = (Message) parent.getItemAtPosition(position);

                String userId;

                Intent intent = new Intent(context, ChatActivity.class);
                // The other party is the sender when the message was addressed to the current
                // user, and the recipient otherwise.
                if (item.getToUserId().equals(LocalDB.getInstance().getUserId(context))) {
                    userId = item.getFromUserId();
                } else {
                    userId = item.getToUserId();
                }

                intent.putExtra("channelName", item.getChannelName());
                intent.putExtra("channelIcon", item.getChannelIcon());
                intent.putExtra("userId", userId);
                intent.putExtra("channelId", item.getChannelId());
                intent.putExtra("groupId", item.getGroupId());
                intent.putExtra("isGroupChat", item.isGroup());

                openChatScreen(intent, item.getChannelName());
            }
        });
        // Returning true consumes the long press, so the item click does not also open the chat.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                Message item = (Message) adapterView.getItemAtPosition(position);
                recChatActionDialog(item, position);
                return true;
            }
        });


    }

    /**
     * A non-empty message set in DataHolder means messages are waiting to be forwarded, so the
     * user must confirm the target chat first. Confirming casts the host to DashboardActivity, so
     * only that activity may host this fragment when forwarding.
     */
    private void openChatScreen(final Intent intent, String chatname) {
        if (DataHolder.getInstance().getMessageSet().size() > 0) {
            String text = context.getResources().getString(R.string.forward_to) + " " + chatname;
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(text);
            builder.setCancelable(true);
            builder.setPositiveButton(
                    context.getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            ((DashboardActivity) context).showNavDrawer();
                            context.startActivity(intent);
                        }
                    });

            builder.setNegativeButton(
                    context.getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            builder.show();
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Returns true only if the group details exist locally and the current user is a member
     * flagged as owner. A group missing from the database gives false.
     */
    private boolean getIsUserOwner(String channelId) {
        Groups groups = dbhelper.getGroupDetail(context, channelId);
        if (groups != null) {
            ArrayList<GroupMember> list = groups.getMembers();
            for (int i = 0; i < list.size(); i++) {
                GroupMember groupMember = list.get(i);
                if (groupMember.isOwner() && groupMember.getUser().getId().equals(LocalDB.getInstance().getUserId(context))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The menu entries and the switch cases below are matched by index. Owner groups have 4
     * entries with delete group at 2, and non-owner groups have leave group at 2. One-to-one chats
     * have 3 entries with mark as unread at 2. Reordering one side without the other runs the
     * wrong action.
     */
    private void recChatActionDialog(Message message, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The owner check runs once when the dialog opens, and the click handler uses that
        // captured value.
        boolean isOwner = getIsUserOwner(message.getChannelId());

        String[] items;

        if (message.isGroup()) {
            if (isOwner) {
                items = new String[]{
                        getResources().getString(R.string.delete_chat),
                        getResources().getString(R.string.group_info),
                        getResources().getString(R.string.delete_group),
                        getResources().getString(R.string.mark_as_unread)};
            } else {
                items = new String[]{
                        getResources().getString(R.string.delete_chat),
                        getResources().getString(R.string.group_info),
                        getResources().getString(R.string.leave_group),
                        getResources().getString(R.string.mark_as_unread)};
            }
        } else {
            items = new String[]{
                    getResources().getString(R.string.delete_chat),
                    getResources().getString(R.string.view_contact),
                    getResources().getString(R.string.mark_as_unread)};
        }
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (message.isGroup()) {
                    if (isOwner) {
                        switch (which) {
                            case 0:
                                deleteGroupChat(context, message, position);

                                break;

                            case 1:
                                Intent intent = new Intent(context, GroupDetailActivity.class);
                                intent.putExtra("channelId", message.getChannelId());
                                context.startActivity(intent);
                                break;

                            case 2:
                                deleteGroup(message.getGroupId(), message.getChannelId());
                                break;

                            case 3:
                                // The database row and the in-memory row at the long-pressed
                                // position are both marked unread, so the change shows at once
                                // without a reload.
                                dbhelper.markUnRead(message.getMessageId());
                                Message unRead = list.get(position);
                                unRead.setReaded(false);
                                list.set(position, unRead);
                                adapter.notifyDataSetChanged();
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (which) {
                            case 0:
                                deleteGroupChat(context, message, position);

                                break;
                            case 1:
                                Intent intent = new Intent(context, GroupDetailActivity.class);
                                intent.putExtra("channelId", message.getChannelId());
                                context.startActivity(intent);
                                break;

                            case 2:
                                leaveGroup(message.getGroupId(), message.getChannelId());
                                break;

                            case 3:
                                dbhelper.markUnRead(message.getMessageId());
                                Message unRead = list.get(position);
                                unRead.setReaded(false);
                                list.set(position, unRead);
                                adapter.notifyDataSetChanged();
                                break;

                            default:
                                break;
                        }
                    }
                } else {
                    switch (which) {
                        case 0:
                            // Deleting a one-to-one chat is local only. No server call is made,
                            // unlike the group actions.
                            dbhelper.delRecChatData(message.getChannelId());
                            list.remove(position);
                            adapter.notifyDataSetChanged();

                            break;
                        case 1:
                            Intent profileActivity = new Intent(context, UserProfileActivity.class);
                            if (message.getToUserId().equals(LocalDB.getInstance().getUserId(context))) {
                                profileActivity.putExtra("userId", message.getFromUserId());
                            } else {
                                profileActivity.putExtra("userId", message.getToUserId());
                            }

                            startActivity(profileActivity);
                            break;

                        case 2:
                            dbhelper.markUnRead(message.getMessageId());
                            Message unRead = list.get(position);
                            unRead.setReaded(false);
                            list.set(position, unRead);
                            adapter.notifyDataSetChanged();
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * Sends DELETE group/{groupId}. Only after it succeeds is a "GroupDeleted" notice stored and
     * sent to the group, and then the group and its recent entry are removed locally.
     */
    private void deleteGroup(String groupId, String channelId) {
        if (AppUtils.isInternetAvailable(context)) {

            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.show();

            String url = AppConstants.BASE_URL + "group/" + groupId;

            // One id is generated here and used for both the stored copy and the sent payload, so
            // both refer to the same message.
            String newMessageId = ChatUtils.getUniqueId(LocalDB.getInstance().
                    getUserName(context), groupId);

            JSONObject jsonMessage = JSONParser.
                    createMessageJson(LocalDB.getInstance().getTImeDifference(context),
                            LocalDB.getInstance().getUserId(context), "", "", channelId, newMessageId, true,
                            "", groupId, "GroupDeleted", LocalDB.getInstance().getUserId(context), groupId, null);

            // The stored Message is parsed from the same JSON that is sent, so the local and
            // remote copies match.
            Message message = JSONParser.parseMessage(jsonMessage.toString(), true);

            new CallApiDelete(context, url, new CallApiDelete.CallApiListener() {
                @Override
                public void onFinish(String result) {

                    // The notice is stored and sent before the group is deleted from the database.
                    dbhelper.insertMsg(context, message);

                    ChatClientManager.sendGroupChatMessage(newMessageId, groupId,
                            jsonMessage.toString());

                    dbhelper.deleteGroup(groupId);
                    dbhelper.delRecChatData(channelId);
                    // After the group is removed, the chat client is disconnected if connected and
                    // a new ChatSocketManager is created.
                    if (ChatClientManager.isConnected())
                        ChatClientManager.disconnect();
                    new ChatSocketManager(context);

                    new LoadData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    progressDialog.dismiss();
                }

                @Override
                public void onException(int responseCode, Exception e) {
                    progressDialog.dismiss();
                    // The list is reloaded on failure as well, so the screen matches the database
                    // either way.
                    new LoadData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    AppDialogs.getInstance().displayAlert(context, context.getResources().getString(R.string.no_response_title),
                            context.getResources().getString(R.string.no_response_message));
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            AppDialogs.getInstance().displayAlert(context, getResources().getString(R.string.no_internet_title),
                    getResources().getString(R.string.no_internet_message));
        }
    }

    /**
     * Sends DELETE group/{groupId}/leave. On success, the group and its recent entry are removed
     * locally and the chat connection is rebuilt as in deleteGroup.
     */
    private void leaveGroup(String groupId, String channelId) {
        if (AppUtils.isInternetAvailable(context)) {

            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.show();

            String url = AppConstants.BASE_URL + "group/" + groupId + "/leave";

            new CallApiDelete(context, url, new CallApiDelete.CallApiListener() {
                @Override
                public void onFinish(String result) {

                    dbhelper.deleteGroup(groupId);
                    dbhelper.delRecChatData(channelId);
                    progressDialog.dismiss();
                    if (ChatClientManager.isConnected())
                        ChatClientManager.disconnect();
                    new ChatSocketManager(context);
                    new LoadData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                @Override
                public void onException(int responseCode, Exception e) {
                    progressDialog.dismiss();

                    // A 403 response shows no alert, but the list is still reloaded. Every other
                    // failure shows the no-response alert.
                    if (responseCode != HttpURLConnection.HTTP_FORBIDDEN) {
                        AppDialogs.getInstance().displayAlert(context, context.getResources().getString(R.string.no_response_title),
                                context.getResources().getString(R.string.no_response_message));
                    }
                    new LoadData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            AppDialogs.getInstance().displayAlert(context, getResources().getString(R.string.no_internet_title),
                    getResources().getString(R.string.no_internet_message));
        }
    }

    /**
     * Reads the recent chat list from the database off the main thread. The list field and the
     * adapter are replaced only in onPostExecute, on the main thread.
     */
    class LoadData extends AsyncTask<Void, Void, Void> {
        ArrayList<Message> mList;

        @Override
        protected void onPreExecute() {
            // The progress panel is shown only when nothing is on screen, so refreshing a
            // populated list does not hide it.
            if (list.size() == 0) {
                listView.setVisibility(View.GONE);
                ll_progressBar.setVisibility(View.VISIBLE);
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            mList = dbhelper.getRecChatList(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The field now refers to the freshly loaded list, and later position-based edits and
            // removals act on this new list.
            list = mList;
            adapter.notifyDataChanged(list);
            if (list.size() > 0) {
                ll_progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else {
                ll_progressBar.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                if (DataHolder.getInstance().isGroupServiceRunning()) {
                    progressBar.setVisibility(View.VISIBLE);
                    textView_loading.setText(context.getResources().getString(R.string.setting_up_messages));
                } else {
                    progressBar.setVisibility(View.GONE);
                    textView_loading.setText(context.getResources().getString(R.string.no_messages));
                }
            }
            Log.d("RecChat Size", "" + list.size());
            super.onPostExecute(result);
        }
    }

    /**
     * The receiver is registered here and unregistered in onDestroy, so it lives as long as the
     * fragment, not just its view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            getActivity().registerReceiver(messageRec, messageRecFilter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws when the receiver was never registered, for example if
        // registration failed in onCreate, so the exception is caught.
        try {
            getActivity().unregisterReceiver(messageRec);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends GET group/{groupId}/chatClearedDate. On success, the channel's recent data is removed,
     * the join time is updated, and a placeholder message marked "EMPTY#GROUP" is inserted for the
     * channel. A reload then rebuilds the list.
     */
    private void deleteGroupChat(final Context context, final Message message, final int position) {
        if (AppUtils.isInternetAvailable(context)) {

            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            // The progress text comes from getContext(), not from the context parameter.
            progressDialog.setMessage(getContext().getResources().getString(R.string.please_wait));
            progressDialog.show();

            String url = AppConstants.BASE_URL + "group/" + message.getGroupId() + "/chatClearedDate";

            new CallApiGet(context, url, new CallApiGet.CallApiListener() {
                @Override
                public void onFinish(String result) {
                    dbhelper.delRecChatData(message.getChannelId());
                    // The row is removed from the in-memory list right away, before the reload
                    // finishes.
                    list.remove(position);
                    dbhelper.upDateGroupJoinTime(message.getChannelId());
                    dbhelper.insertMsg(context, new Message("EMPTY#GROUP", "EMPTY#GROUP",
                            "EMPTY#GROUP", message.getChannelId(), message.getChannelId(),
                            0L, true, null, null,
                            null, true, false, message.getGroupId(), null, null, null, null));
                    new LoadData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    Toast.makeText(context, context.getResources().getString(R.string.chat_deleted), Toast.LENGTH_SHORT).show();

                    progressDialog.dismiss();
                }

                @Override
                public void onException(int responseCode, Exception e) {
                    progressDialog.dismiss();

                    AppDialogs.getInstance().displayAlert(context,
                            context.getResources().getString(R.string.no_response_title),
                            context.getResources().getString(R.string.no_response_message));

                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            AppDialogs.getInstance().displayAlert(context, getResources().getString(R.string.no_internet_title),
                    getResources().getString(R.string.no_internet_message));
        }
    }

    // Broadcast action that signals a newly received message
    IntentFilter messageRecFilter = new IntentFilter("newmessagerec");

    /**
     * This one instance is both registered and unregistered, so it must not be replaced.
     */
    MessageRec messageRec = new MessageRec();

    public class MessageRec extends BroadcastReceiver {
        public MessageRec() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Every broadcast starts a full reload from the database.
                new LoadData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
