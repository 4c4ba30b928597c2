// Stand-in for Google's push service (play-services-gcm), which no registry serves: registration cannot reach the service here.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging();
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        // Every call throws here, while the library call returns a registration ID when
        // registration succeeds.
        throw new IOException("push service not available");
    }

    public String getMessageType(Intent intent) {
        if (intent == null || intent.getExtras() == null) return null;
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
