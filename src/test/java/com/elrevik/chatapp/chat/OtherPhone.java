/*
 * Acts as the second user's device: one XMPP connection to the local server, logged in with the
 * user id as both name and password. An async listener appends every incoming Message stanza to a
 * thread-safe list. bodyWithText and gotState scan that list, so tests poll them until something
 * arrives. Outgoing chat messages carry the app's message JSON as their body and ask for delivery
 * receipts, and receipts the app asks for are sent back automatically.
 */
package com.elrevik.chatapp.chat;

import com.elrevik.chatapp.json.JSONParser;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import java.net.InetAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** The other user's phone in the chat tests: a plain XMPP client that sends and reads the app's message JSON. */
final class OtherPhone implements AutoCloseable {

    final String id;
    final XMPPTCPConnection connection;
    /**
     * CopyOnWriteArrayList lets the listener thread add messages while test code iterates over the
     * list, without a ConcurrentModificationException.
     */
    final List<Message> received = new CopyOnWriteArrayList<>();

    /** Logs in as the user (the backend makes the XMPP account just after it answered sign-up, so it retries a while). */
    OtherPhone(String id) throws Exception {
        this.id = id;
        // Connects to port 5222 on the loopback address with TLS required, and uses the user id as
        // both user name and password.
        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
                .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(5222).setUsernameAndPassword(id, id)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        // Receipts are answered for every message that asks for one; the app's delivered status
        // depends on this.
        DeliveryReceiptManager.getInstanceFor(connection).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        // Only Message stanzas pass the filter, so the cast in the listener cannot fail.
        connection.addAsyncStanzaListener(stanza -> received.add((Message) stanza), stanza -> stanza instanceof Message);
        // Tries 51 times in all, for i from 0 to 50, sleeping 200 ms between tries, which is about
        // ten seconds; after the last failure it rethrows the error.
        for (int i = 0; ; i++) {
            try {
                if (!connection.isConnected()) connection.connect();
                connection.login();
                return;
            } catch (Exception e) {
                if (i == 50) throw e;
                // Disconnecting after a failure means the next try starts a fresh connection.
                connection.disconnect();
                Thread.sleep(200);
            }
        }
    }

    /** The JSON the app builds for a message from this user. */
    JSONObject message(String toUserId, String text, String channelId, boolean isGroup, String groupId, String groupName, String type, String voiceFile) {
        // For a group the receiver is empty and the group id is the target; for one-to-one the
        // group fields are empty and the receiver is the target. Each call gets a new random UUID
        // as its message id, so reusing a returned object resends the same id.
        return JSONParser.createMessageJson(0, id, isGroup ? "" : toUserId, text, channelId, UUID.randomUUID().toString(), isGroup,
                groupName, isGroup ? groupId : "", type, id, isGroup ? groupId : toUserId, voiceFile);
    }

    void sendTo(String userId, JSONObject json) throws Exception {
        Message m = new Message(JidCreate.entityBareFrom(userId + "@localhost"), Message.Type.chat);
        // The stanza id is set to the JSON msgId, so a receipt for this stanza refers to the app's
        // message id.
        m.setStanzaId(json.getString("msgId"));
        m.setBody(json.toString());
        DeliveryReceiptRequest.addTo(m);
        connection.sendStanza(m);
    }

    void typingTo(String userId) throws Exception {
        Message m = new Message(JidCreate.entityBareFrom(userId + "@localhost"), Message.Type.chat);
        // A message with no body that carries only the composing chat state.
        m.addExtension(new ChatStateExtension(ChatState.composing));
        connection.sendStanza(m);
    }

    MultiUserChat joinGroup(String groupId) throws Exception {
        // A group's room address is its id at conference.localhost, and the phone joins under its
        // user id as nickname.
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(groupId + "@conference.localhost"));
        muc.join(Resourcepart.from(id));
        return muc;
    }

    /** The received message whose JSON body has this text, or null. */
    JSONObject bodyWithText(String text) {
        for (Message m : received) {
            try {
                // Bodies that are not JSON are skipped by the catch; a match returns a freshly
                // parsed copy of the body.
                if (m.getBody() != null && text.equals(new JSONObject(m.getBody()).optString("msgText"))) return new JSONObject(m.getBody());
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    boolean gotState(ChatState state) {
        for (Message m : received) {
            // Matches on the chat state's element name in the chat-state namespace, so any stanza
            // that carried that state counts.
            if (m.getExtension(state.name(), ChatStateExtension.NAMESPACE) != null) return true;
        }
        return false;
    }

    @Override
    public void close() {
        connection.disconnect();
    }
}
