/*
 * Joins XMPP multi-user chat rooms on background threads, stores each room in the shared map under
 * its group name, and uses that map to send to, leave and check rooms. Each join variant builds
 * the room address from the group name and the conference subdomain, tries several create or join
 * calls, then stores the room and submits an empty configuration form. Sending, leaving and
 * isJoined only act on group names a finished join has stored; calls made before that do nothing
 * or report false. Incoming group messages are split into sender nickname and group name and
 * handed to the SDK listeners.
 */
package android.getvee.com.xmpplib.java.com.getvee.xmpp.chat;

import android.content.Context;
import android.getvee.com.xmpplib.java.com.getvee.listeners.VeeChatSDKListenersManager;
import android.util.Log;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * Holds joined group chats keyed by group name; the map is static, so it is shared by every
 * instance and is written from the background join threads, hence synchronized.
 */
public class MultiUserChatClient {

    private static final Map<String, MultiUserChat> MULTI_USER_CHAT_MAP = Collections.synchronizedMap(new HashMap<String, MultiUserChat>());
    private static MultiUserChatClient instance;
    private AbstractXMPPConnection connection = null;
    private String chatServer;
    private String username;
    private String password;
    private boolean isOn = false;

    private MultiUserChatClient() {
    }

    /**
     * Lazily creates the single instance on first call; later calls return the same object.
     */
    protected static MultiUserChatClient getInstance() {
        if (instance == null) {
            instance = new MultiUserChatClient();
        }
        return instance;
    }

    /**
     * Only clears the map and leaves no rooms; afterwards sendMessage, leaveGroup and isJoined
     * treat every group as unknown.
     */
    protected static void forgetRooms() {
        MULTI_USER_CHAT_MAP.clear();
    }

    /**
     * Returns true only when the group is in the map and leave() completes; an unknown group or
     * any exception gives false. The entry stays in the map, so isJoined then reports the room's
     * own joined state.
     */
    protected boolean leaveGroup(String groupName) {
        boolean groupLeaved = false;

        if (MULTI_USER_CHAT_MAP.containsKey(groupName)) {
            try {
                MULTI_USER_CHAT_MAP.get(groupName).leave();
                groupLeaved = true;
            } catch (SmackException.NotConnectedException e) {
                groupLeaved = false;
                e.printStackTrace();
            } catch (Exception e) {
                groupLeaved = false;
                e.printStackTrace();
            }
        }
        return groupLeaved;
    }

    /**
     * Always returns true at once; the join runs on a new thread, so the map entry and joined
     * state appear only later, the joined state never if every attempt fails.
     */
    protected boolean joinWithChatHistory(final String groupName, final AbstractXMPPConnection connection,
                                          final String username, final String domainName, final Date chatHistorySince) {

        // Each call starts a fresh thread and keeps no handle, so callers cannot wait for the
        // join; two calls for one group both run and the later put wins.
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    DiscussionHistory history = new DiscussionHistory();
                    MultiUserChat muc = null;
                    MucEnterConfiguration enter = null;
                    String groupChatServer = "conference." + domainName;
                    MultiUserChatManager mchatManager = MultiUserChatManager.getInstanceFor(connection);

                    // Set chat history objects for room
                    if(chatHistorySince != null) {
                        // With a since date, history is limited by time only (-1: no stanza
                        // count); otherwise the default DiscussionHistory is sent unchanged.
                        history.setMaxStanzas(-1);
                        history.setSince(chatHistorySince);
                    }

                    // Get the MultiUserChat to join room
                    try {
                        EntityBareJid entityBareJid = JidCreate.entityBareFrom(groupName + "@" + groupChatServer);
                        muc = mchatManager.getMultiUserChat(entityBareJid);
                        // Create or join the room; the history goes in the enter configuration, as
                        // the createOrJoin taking a DiscussionHistory does not send it
                        enter = muc.getEnterConfigurationBuilder(Resourcepart.from(username)).withPassword(ChatClientManager.getKEY())
                                .requestMaxStanzasHistory(history.getMaxStanzas()).requestHistorySince(history.getSince()).timeoutAfter(5000).build();
                        // The same enter configuration is reused by both retries below; if
                        // building it threw after the room lookup, muc is set but enter is still
                        // null when the retries run.
                        muc.createOrJoin(enter);

                    } catch (Exception e) {
                        // Failures here are only printed; muc stays null only if the address or
                        // room lookup failed, which skips all the steps below.
                        System.out.print("!!" + e.getMessage());
                    }

                    // A failed first attempt is retried twice; exceptions from the retries are
                    // only printed, so the room is still stored and the configuration form
                    // submitted even if never joined.
                    if (muc != null && !muc.isJoined()) {
                        Log.d("CONNECT", "Joining room !! " + groupName + " and username " + username);
                        try {
                            muc.createOrJoin(enter);
                        } catch (Exception e) {
                            System.out.print("!!" + e.getMessage());
                        }

                        try {
                            if(!muc.isJoined()) {
                                muc.createOrJoin(enter);
                            }
                        } catch (Exception e) {
                            System.out.print("!!" + e.getMessage());
                        }

                        // The room is stored first: a member who is not its owner may not
                        // configure it. Submitting an empty form accepts the server's default
                        // room configuration; if this throws, the outer catch drops the error.
                        MULTI_USER_CHAT_MAP.put(groupName, muc);

                        muc.sendConfigurationForm(new Form(DataForm.Type.submit));

                    } else if(muc != null) {
                        MULTI_USER_CHAT_MAP.put(groupName, muc);

                        muc.sendConfigurationForm(new Form(DataForm.Type.submit));
                    }
                } catch (Exception ex) {
                }
            }
        }).start();

        return true;
    }

    /**
     * Same background pattern as joinWithChatHistory but with no history: it tries create(), then
     * createOrJoin and finally join as fallbacks, printing each failure, and returns true before
     * any of them runs.
     */
    public boolean join(final String groupName, final AbstractXMPPConnection connection,
                        final String username, final String domainName) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    MultiUserChat muc = null;
                    String groupChatServer = "conference." + domainName;
                    MultiUserChatManager mchatManager = MultiUserChatManager.getInstanceFor(connection);

                    // Get the MultiUserChat to join room
                    try {
                        EntityBareJid entityBareJid = JidCreate.entityBareFrom(groupName + "@" + groupChatServer);
                        muc = mchatManager.getMultiUserChat(entityBareJid);
                        // For a room that already exists create() throws and is caught here,
                        // leaving muc set so the fallbacks below run.
                        muc.create(Resourcepart.from(username));
                    } catch (Exception e) {
                        System.out.print("!!" + e.getMessage());
                    }

                    if (muc != null && !muc.isJoined()) {
                        Log.d("CONNECT", "Joining room !! " + groupName + " and username " + username);
                        try {
                            muc.createOrJoin(Resourcepart.from(username));
                        } catch (Exception e) {
                            System.out.print("!!" + e.getMessage());
                        }

                        try {
                            if(!muc.isJoined()) {
                                // Reached only if createOrJoin did not leave the room joined.
                                muc.join(Resourcepart.from(username));
                            }
                        } catch (Exception e) {
                            System.out.print("!!" + e.getMessage());
                        }

                        // Stored even if all three attempts failed, so a stored group can still
                        // give false from isJoined.
                        MULTI_USER_CHAT_MAP.put(groupName, muc);

                        // Any exception here falls to the outer catch and is dropped; the map
                        // entry is already written by then.
                        muc.sendConfigurationForm(new Form(DataForm.Type.submit));

                    } else if(muc != null) {
                        MULTI_USER_CHAT_MAP.put(groupName, muc);

                        muc.sendConfigurationForm(new Form(DataForm.Type.submit));
                    }
                } catch (Exception ex) {
                }
            }
        }).start();

        return true;
    }

    /**
     * Like join, but first checks whether the manager's room object is already joined and, if so,
     * only stores it.
     */
    public boolean joinOld(final String groupName, final AbstractXMPPConnection connection,
                        final String username, final String domainName) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    MultiUserChat muc = null;
                    String groupChatServer = "conference." + domainName;
                    MultiUserChatManager mchatManager = MultiUserChatManager.getInstanceFor(connection);

                    // Get the MultiUserChat to join room
                    try {
                        EntityBareJid entityBareJid = JidCreate.entityBareFrom(groupName + "@" + groupChatServer);
                        muc = mchatManager.getMultiUserChat(entityBareJid);
                        if(muc.isJoined()) {
                            MULTI_USER_CHAT_MAP.put(groupName, muc);
                            // Returns from run(), so a room that is already joined gets no join
                            // attempts and no configuration form.
                            return;
                        }
                        muc.create(Resourcepart.from(username));
                    } catch (Exception e) {
                        System.out.print("!!" + e.getMessage());
                    }

                    if (muc != null && !muc.isJoined()) {
                        Log.d("CONNECT", "Joining room !! " + groupName + " and username " + username);
                        try {
                            muc.createOrJoin(Resourcepart.from(username));
                        } catch (Exception e) {
                            System.out.print("!!" + e.getMessage());
                        }

                        try {
                            if(!muc.isJoined()) {
                                muc.join(Resourcepart.from(username));
                            }
                        } catch (Exception e) {
                            System.out.print("!!" + e.getMessage());
                        }

                        MULTI_USER_CHAT_MAP.put(groupName, muc);

                        muc.sendConfigurationForm(new Form(DataForm.Type.submit));

                    } else if(muc != null) {
                        MULTI_USER_CHAT_MAP.put(groupName, muc);

                        muc.sendConfigurationForm(new Form(DataForm.Type.submit));
                    }
                } catch (Exception ex) {
                }
            }
        }).start();

        return true;
    }

    /**
     * Sends only if the group is in the map; an unknown group returns without sending or error.
     * InterruptedException is printed and swallowed, while a NotConnectedException from the room
     * propagates to the caller.
     */
    public void sendMessage(String stanzaId, String groupName, String chatMessage) throws XMPPException, SmackException.NotConnectedException {
        // Send a group chat message with the given stanza id and text
        Log.d("CONNECT", "sendMessage");

        try {

            if (MULTI_USER_CHAT_MAP.containsKey(groupName)) {
                Message message = new Message();
                message.setStanzaId(stanzaId);
                message.setBody(chatMessage);
                // The caller's stanza id is kept on the message, and the type is groupchat so the
                // room relays it to all occupants.
                message.setType(Message.Type.groupchat);
                MULTI_USER_CHAT_MAP.get(groupName).sendMessage(message);
            }
        } catch (InterruptedException e) {

            e.printStackTrace();
        }
    }

    public void handleGroupMessage(Message message, Context mContext) {

        String body = null;

        // Messages with no body are ignored entirely.
        if (message.getBody() != null) {
            body = message.getBody();

            Log.i("XMPPClient", "Got text [" + message.getBody() + "] from [" + message.getFrom().toString() + "]");

            try {
                String fromId = message.getFrom().toString().split("/")[1];
                String groupName = message.getFrom().toString().split("@")[0];
                // Notify message received
                if (fromId.equals(ChatClientManager.getmAdminChatId())) {

                    Log.i("XMPPClient", "Got text [" + message.getBody() + "] from [" + message.getFrom().toString() + "]");

                    // Messages from the admin id are first passed through
                    // ChatClient.sendAdminChatMessage with the recipient, sender, body, stanza id
                    // and current time in milliseconds, and its result is broadcast in place of
                    // the raw body.
                    VeeChatSDKListenersManager.getInstance().broadCastGrpChatMessage(groupName, ChatClient.sendAdminChatMessage( message.getTo().toString(),
                      message.getFrom().toString(), body, message.getStanzaId(), "" + System.currentTimeMillis()), fromId, mContext);
                } else {
                    VeeChatSDKListenersManager.getInstance().broadCastGrpChatMessage(groupName, body, fromId, mContext);
                }
            } catch (Exception e){

            }
        }
    }

    /**
     * False for unknown groups; for stored groups it asks the room itself, so a stored room whose
     * joins all failed also gives false.
     */
    public boolean isJoined(String groupName) {
        boolean isJoined = false;

        try {
            if(MULTI_USER_CHAT_MAP.containsKey(groupName)) {
                isJoined = MULTI_USER_CHAT_MAP.get(groupName).isJoined();
            } else {
                isJoined = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isJoined;
    }

}
