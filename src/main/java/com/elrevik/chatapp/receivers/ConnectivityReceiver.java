package com.elrevik.chatapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.ChatSocketManager;

/**
 * Class name : ConnectivityReceiver.java <br> <br>
 * <p/>
 * Description : This is used to check connectivity and accordingly starts the chat socket.<br>
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * callback method of broadcast receiver
     *
     * @param context context of application activity
     * @param intent  Intent using which other components can be communicated
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Check if internet connection is available
        boolean isConnected = AppUtils.isInternetAvailable(context);

        // When there is no connection nothing is started here, and the socket manager is only
        // created again on a later broadcast that finds a connection.
        if (isConnected) {

            //Start chat socket service
            new ChatSocketManager(context);
        }
    }
}
