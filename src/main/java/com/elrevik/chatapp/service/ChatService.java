/*
 * Handles each start intent on the IntentService worker thread by creating a ChatSocketManager
 * with this service as its context.
 */
package com.elrevik.chatapp.service;

import android.app.IntentService;
import android.content.Intent;

import com.elrevik.chatapp.utils.ChatSocketManager;

public class ChatService extends IntentService {


    public ChatService(String name) {
        super(name);
    }

    public ChatService() {
        super("ChatService");

    }


    @Override
    protected void onHandleIntent(Intent intent) {

        new ChatSocketManager(ChatService.this);


    }



}
