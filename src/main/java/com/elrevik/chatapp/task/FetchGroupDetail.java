/*
 * Fetches one group, stores it and gets it into its chat room. The background step parses the body
 * and skips results with no group id. It stores the group, then joins it directly when
 * ChatClientManager is connected and otherwise creates a ChatSocketManager. The main-thread step
 * broadcasts groupupdate and newmessagerec on success, then passes the raw outcome to the optional
 * listener.
 */
package com.elrevik.chatapp.task;

import android.content.Context;
import android.content.Intent;
import android.getvee.com.xmpplib.java.com.getvee.xmpp.chat.ChatClientManager;

import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.json.JSONParser;
import com.elrevik.chatapp.model.Groups;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.ChatSocketManager;

/**
 * Fetches one group (GET group/{groupId}), stores it and joins its room.
 */
public class FetchGroupDetail extends CallApiTask {

    /**
     * Separate from the base listener, which the four-argument constructor leaves null, so only
     * this override reports.
     */
    private CallApiGet.CallApiListener listener;

    /**
     * @param listener optional, told the raw result as CallApiGet would; may be null
     */
    public FetchGroupDetail(Context context, String groupId, CallApiGet.CallApiListener listener) {
        super(context.getApplicationContext(), "GET", AppConstants.BASE_URL + "group/" + groupId, null);
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        if (isSuccess()) {
            Groups group = JSONParser.parseGroupData(context, response);
            if (group != null && group.getGroupId() != null) {
                // Stored before any join, so the group is among the stored ones if a new
                // ChatSocketManager is created.
                DataBaseHelper.getInstance(context).addGroup(context, group);
                if (ChatClientManager.isConnected()) {
                    ChatSocketManager.joinGroup(group);
                } else {
                    new ChatSocketManager(context);
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (isSuccess()) {
            context.sendBroadcast(new Intent("groupupdate"));
            context.sendBroadcast(new Intent("newmessagerec"));
        }
        if (listener != null) {
            if (isSuccess()) {
                listener.onFinish(response);
            } else {
                listener.onException(resCode, exception);
            }
        }
        listener = null;
        context = null;
    }
}
