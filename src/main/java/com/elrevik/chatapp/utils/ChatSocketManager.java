/*
 * Connects the chat client for the stored user and joins every group saved in the local database,
 * all from the constructor. Without a user id nothing happens. When the client is already
 * connected the groups are joined at once; otherwise they are joined from the connection callback.
 */
package com.elrevik.chatapp.utils;

import android.content.Context;
import android.getvee.com.xmpplib.java.com.getvee.listeners.XmppConnectionListner;
import android.getvee.com.xmpplib.java.com.getvee.xmpp.chat.ChatClientManager;
import android.util.Log;

import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.model.Groups;

import java.util.ArrayList;
import java.util.Date;

public class ChatSocketManager {

    public ChatSocketManager(final Context context) {

        if (LocalDB.getInstance().getUserId(context) == null || LocalDB.getInstance().getUserId(context).isEmpty()) {
            return;
        }

        if (!ChatClientManager.isConnected()) {
            // The stored user id goes in two argument positions, alongside the domain, port and
            // broadcast actions from AppConstants.
            ChatClientManager.initChatClient(LocalDB.getInstance().getUserId(context),
                    AppConstants.XMPP_DOMAIN,
                    LocalDB.getInstance().getUserId(context),
                    AppConstants.XMPP_PORT,
                    context, AppConstants.XMPP_ACTION, AppConstants.XMPP_MESSAGE_UPDATE_ACTION, "YOUR_CHAT_SDK_KEY", new XmppConnectionListner() {
                        @Override
                        public void onConnected() {
                            Log.d("ChatSocketManager", "onConnected");
                            // Both callbacks join groups only if the client reports a connection,
                            // so an error raised while still connected also leads to joining.
                            if (ChatClientManager.isConnected()) {
                                joinGroups(context);
                            }
                        }

                        @Override
                        public void onError(String mesage) {
                            Log.d("ChatSocketManager", "onError " + mesage);
                            if (ChatClientManager.isConnected()) {
                                joinGroups(context);
                            }
                        }
                    });
        } else {
            joinGroups(context);
        }
    }

    private void joinGroups(Context context) {
        ArrayList<Groups> groupsArrayList = DataBaseHelper.getInstance(context).getAllGroups();
        for (int i = 0; i < groupsArrayList.size(); i++) {
            Groups group = groupsArrayList.get(i);
            // Null rows from the database are skipped.
            if (group != null) {
                joinGroup(group);
            }
        }
    }

    public static void joinGroup(Groups group) {
        // Groups already joined are left alone. Otherwise, a date from AppUtils.getDate leads to a
        // join that fetches history from that date, and a null date leads to a plain join.
        if (!ChatClientManager.isJoined(group.getGroupId())) {
            Date date = AppUtils.getDate(group.getGroupJoinedDate());
            Log.d("joinGroup", group.getGroupName() + " >> " + date);
            if (date != null) {
                ChatClientManager.joinAndFetchDiscussionHistory(group.getGroupId(), date);
            } else
                ChatClientManager.joinGrp(group.getGroupId());
        }
    }
}
