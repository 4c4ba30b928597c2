package com.elrevik.chatapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.elrevik.chatapp.task.UpdateTimeFromServer;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.LocalDB;

/**
 * Class name : TimeChangedReceiver.java <br> <br>
 * <p/>
 * Description : This is used to refresh the time difference with the server when the time changes.<br>
 */
public class TimeChangedReceiver extends BroadcastReceiver {
    /**
     * callback method of broadcast receiver
     *
     * @param context context of application activity
     * @param intent  Intent using which other components can be communicated
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Check if internet connection is available
        if(AppUtils.isInternetAvailable(context)) {

           // Runs on the shared thread pool, so this request does not queue behind other tasks on
           // the default serial executor.
           new UpdateTimeFromServer(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }else{

            // With no connection the stored offset is reset to zero, so local time is used as is
            // until a later refresh succeeds.
            LocalDB.getInstance().saveTImeDifference(context, 0L);

        }
    }

}
