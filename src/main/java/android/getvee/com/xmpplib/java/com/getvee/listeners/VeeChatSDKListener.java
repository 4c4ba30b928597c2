/*
 * Callbacks for one-to-one chat: incoming message text, per-message delivery status, and typing
 * and presence maps, on top of the inherited connection callbacks.
 */
package android.getvee.com.xmpplib.java.com.getvee.listeners;

import android.getvee.com.xmpplib.java.com.getvee.models.MessageStatus;

import java.util.Map;

public interface VeeChatSDKListener extends VeeChatSDKMessageListener {
    void onChatMessageRecieved(String message);
    void onChatMessageDeliveryStatus(String receiptToUser, MessageStatus messageStatus);

    void onUserTyping(Map<String, String> userTyping);
    void userPresenceStateUpdates(Map<String, String> usetStates);
}
