package com.elrevik.chatapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elrevik.chatapp.utils.ChatSocketManager;

/**
 * Class name : BootReceiver.java <br> <br>
 * <p/>
 * Description : This is used to get boot completed broadcast
 * notification.<br>
 */
public class BootReceiver extends BroadcastReceiver {
    /**
     * callback method of broadcast receiver
     *
     * @param context context of application activity
     * @param intent  Intent using which other components can be communicated
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        //Start chat socket service
        new ChatSocketManager(context);

    }
}
