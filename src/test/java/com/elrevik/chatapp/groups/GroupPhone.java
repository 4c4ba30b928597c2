package com.elrevik.chatapp.groups;

import com.elrevik.chatapp.TestEnv;
import com.elrevik.chatapp.json.JSONParser;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import java.net.InetAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

/** Another member's phone: a plain XMPP connection in the group's room, reading and sending the app's message JSON. */
final class GroupPhone {

    private final String userId, groupId;
    private final XMPPTCPConnection connection;
    private final MultiUserChat room;
    /**
     * The list is filled on Smack's listener thread while await and count read it on the test
     * thread, hence copy-on-write.
     */
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();

    GroupPhone(String userId, String groupId) throws Exception {
        this.userId = userId;
        this.groupId = groupId;
        // Gives the backend up to 10 s (10,000 ms) to create the XMPP account.
        connection = login(userId, System.currentTimeMillis() + 10000);
        room = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(groupId + "@conference.localhost"));
        // The listener is added before joining, so messages the room replays on join are not
        // missed.
        room.addMessageListener(m -> {
            try {
                JSONObject json = new JSONObject(m.getBody());
                // The room sends this member's own messages back to it. They are dropped here so
                // that only other members count.
                if (!userId.equals(json.optString("fromUserId"))) {
                    received.add(json);
                }
            } catch (Exception ignore) {
            }
        });
        // The nickname in the room is the user id.
        room.join(Resourcepart.from(userId));
    }

    /** The backend makes the XMPP account just after answering the sign-up: retry until it exists. */
    private static XMPPTCPConnection login(String userId, long until) throws Exception {
        // The password equals the user id. TLS is required, using the JVM's default SSL context.
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
                .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(5222).setUsernameAndPassword(userId, userId)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).setCustomSSLContext(SSLContext.getDefault()).build());
        try {
            c.connect().login();
            return c;
        } catch (SASLErrorException e) {
            // Each try builds a fresh connection, and this one is closed first.
            c.disconnect();
            if (System.currentTimeMillis() > until) {
                throw e;
            }
            // With 200 ms between tries, that is about 50 tries before the 10 s deadline.
            Thread.sleep(200);
            return login(userId, until);
        }
    }

    /** Waits for a message of this type from another member (live or from the room's history). */
    JSONObject await(String type) {
        // A one-slot array lets the lambda hand back what it found.
        final JSONObject[] found = new JSONObject[1];
        TestEnv.waitUntil(type + " in room " + groupId, () -> {
            for (JSONObject json : received) {
                if (type.equals(json.optString("messageType"))) {
                    found[0] = json;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** How many messages of this type have come from other members so far. */
    long count(String type) {
        return received.stream().filter(json -> type.equals(json.optString("messageType"))).count();
    }

    /** Sends a group message as this member's app does. */
    void send(String type, String text, String toWhom, String channelId, String groupName) throws Exception {
        room.sendMessage(JSONParser.createMessageJson(0, userId, "", text, channelId, UUID.randomUUID().toString(), true,
                groupName, groupId, type, userId, toWhom, null).toString());
    }

    /** The owner gives the user the member affiliation in the room, as an owner's client may. */
    void makeMember(String memberId) throws Exception {
        // A user's bare JID is userId@localhost.
        room.grantMembership(JidCreate.entityBareFrom(memberId + "@localhost"));
    }

    void close() {
        connection.disconnect();
    }
}
