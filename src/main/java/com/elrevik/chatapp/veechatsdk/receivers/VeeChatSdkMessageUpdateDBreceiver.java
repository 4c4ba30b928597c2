/*
 * Receives message database update broadcasts but does nothing when one arrives.
 */
package com.elrevik.chatapp.veechatsdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class VeeChatSdkMessageUpdateDBreceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
    }

}
