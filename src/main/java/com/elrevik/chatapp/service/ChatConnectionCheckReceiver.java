/*
 * Handles each broadcast by logging it and starting ChatService, which does its work on its own
 * worker thread; REQUEST_CODE and ACTION are public for code that targets this receiver.
 */
package com.elrevik.chatapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ChatConnectionCheckReceiver extends BroadcastReceiver {

    public static final int REQUEST_CODE = 1023;
    public static final String ACTION = "com.elrevik.chatpp.alarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ChatConnection", "onReceive");

        context.startService(new Intent(context, ChatService.class));
    }
}
