/*
 * Syncs the stored group list with the server. In the background it flags the group service as
 * running and performs the GET. It then deletes stored groups whose ids are missing from the
 * server list, adds every server group and creates a ChatSocketManager. On the main thread it
 * clears the flag, broadcasts groupupdate on success and newmessagerec every time.
 */
package com.elrevik.chatapp.task;

import android.content.Context;
import android.content.Intent;

import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.json.JSONParser;
import com.elrevik.chatapp.model.Groups;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.ChatSocketManager;
import com.elrevik.chatapp.utils.DataHolder;

import java.util.ArrayList;

/**
 * Fetches all groups of the user (GET group), replaces the stored ones with them and joins their rooms.
 */
public class FetchAllGroups extends CallApiTask {

    public FetchAllGroups(Context context) {
        super(context.getApplicationContext(), "GET", AppConstants.BASE_URL + "group", null);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Set before the request so the flag covers the whole run; it is cleared only in
        // onPostExecute.
        DataHolder.getInstance().setGroupServiceRunning(true);
        super.doInBackground(params);
        if (isSuccess()) {
            DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance(context);
            ArrayList<Groups> groups = JSONParser.parseGroups(context, response);
            ArrayList<Groups> dbGroups = dataBaseHelper.getAllGroups();
            // Example: with stored A, B, C and server list B, C, D, this loop deletes A and the
            // next loop adds B, C and D.
            for (int i = 0; i < dbGroups.size(); i++) {
                boolean found = false;
                Groups g = dbGroups.get(i);
                for (int k = 0; k < groups.size(); k++) {
                    if (g.getGroupId().equals(groups.get(k).getGroupId())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    dataBaseHelper.deleteGroup(g.getGroupId());
                }
            }
            for (int i = 0; i < groups.size(); i++) {
                dataBaseHelper.addGroup(context, groups.get(i));
            }
            // joins every stored group's room (connecting first if needed)
            new ChatSocketManager(context);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        DataHolder.getInstance().setGroupServiceRunning(false);
        if (isSuccess()) {
            context.sendBroadcast(new Intent("groupupdate"));
        }
        // Sent on failure too.
        context.sendBroadcast(new Intent("newmessagerec"));
        context = null;
    }
}
