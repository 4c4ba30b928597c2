/*
 * Parses the body in the background and reports the list to its own listener type on the main
 * thread.
 */
package com.elrevik.chatapp.task;

import android.content.Context;

import com.elrevik.chatapp.json.JSONParser;
import com.elrevik.chatapp.model.Users;

import java.util.ArrayList;

/**
 * Fetches the users who liked or disliked a wall post or comment (GET url) and parses them.
 */
public class GetLikedDislikedUsers extends CallApiTask {

    private CallApiListener listener;
    private ArrayList<Users> users;

    public GetLikedDislikedUsers(Context context, String url, CallApiListener listener) {
        // The base listener stays null; delivery happens in this class's onPostExecute.
        super(context, "GET", url, null);
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        if (isSuccess()) {
            users = JSONParser.ParseLikedDislikedUsers(context, response);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (listener != null) {
            // Success here means a parsed list, not isSuccess: a 200 whose parser returns null
            // goes to onException with code 200 and whatever exception is set, possibly null.
            if (users != null) {
                listener.onFinish(users);
            } else {
                listener.onException(resCode, exception);
            }
        }
        listener = null;
        context = null;
    }

    public interface CallApiListener {

        public void onFinish(ArrayList<Users> users);

        public void onException(int responseCode, Exception e);
    }
}
