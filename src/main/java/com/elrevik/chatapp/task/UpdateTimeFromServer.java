package com.elrevik.chatapp.task;

import android.content.Context;
import android.util.Log;

import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.LocalDB;

import org.json.JSONObject;

/**
 * Reads the server clock (GET serverTime) and saves local time minus server time, in ms, as the
 * time difference (0 when it cannot be read).
 */
public class UpdateTimeFromServer extends CallApiTask {

    public UpdateTimeFromServer(Context context) {
        super(context.getApplicationContext(), "GET", AppConstants.BASE_URL + "serverTime", null);
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        long difference = 0;
        if (isSuccess()) {
            try {
                // Expects the time in ms at data.time.
                long serverTime = new JSONObject(response).getJSONObject("data").getLong("time");
                // Positive when the device clock is ahead, e.g. local 1000500 and server 1000000
                // give 500.
                difference = System.currentTimeMillis() - serverTime;
            } catch (Exception e) {
                Log.e("UpdateTimeFromServer", e.toString());
            }
        }
        // Saved even on failure, which resets the difference to 0.
        LocalDB.getInstance().saveTImeDifference(context, difference);
        return null;
    }
}
