/*
 * A static front for the app: initChatClient stores the credentials, domain, port, context and
 * broadcast action names in static fields, then starts ChatClient's connection, and later calls
 * read those fields. Direct messages and chat states go to ChatClient; group joins, history,
 * leaving and group sends go to MultiUserChatClient, most of them only while ChatClient reports an
 * authenticated connection. isConnectedOrMakeConnection uses the stored fields to try again. Send
 * methods report failure as a boolean instead of throwing.
 */
package android.getvee.com.xmpplib.java.com.getvee.xmpp.chat;

import android.content.Context;
import android.getvee.com.xmpplib.java.com.getvee.listeners.XmppConnectionListner;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;

public class ChatClientManager {
    /**
     * Empty, with PORT at 0, until initChatClient runs.
     */
    private static String KEY = "";
    private static String USER_ID = "";
    private static int PORT;
    private static String pairedUserChatMongoId = "";
    private static Context mContext;
    private static boolean showNotification = true;
    private static String DOMAIN = "";
    private static String ACTION = "";
    private static String MESSAGE_UPDATE_ACTION = "";
    /**
     * Null until initChatClient, which assigns it only after the connection attempt has started;
     * the stanza listener reads it for every direct message.
     */
    private static String mAdminChatId;
    public static String getmAdminChatId() {
        return mAdminChatId;
    }

    public static boolean showNotification() {
        return showNotification;
    }

    public static void setShowNotification(boolean show) {
        showNotification = show;
    }

    public static String getMESSAGE_UPDATE_ACTION() {
        return MESSAGE_UPDATE_ACTION;
    }

    public static String getACTION() {
        return ACTION;
    }

    public static String getPairedUserChatMongoId() {
        return pairedUserChatMongoId;
    }

    /**
     * Does nothing, and reports nothing, when the connection is not authenticated.
     */
    public static void joinGrp(String groupName) {
        if (ChatClient.getInstance().isConnected()) {
            MultiUserChatClient.getInstance().join(groupName, ChatClient.getInstance().mConnection, USER_ID, DOMAIN);
        }
    }

    /**
     * Returns true once a join has been tried for each name on a connected connection, whatever
     * each join's outcome; an empty list also gives true. A null or disconnected connection gives
     * false.
     */
    public boolean joinMultipleRooms(List<String> groupNames, AbstractXMPPConnection connection, String username, String domainName){
        boolean joined = false;
        if (connection!=null&& connection.isConnected()){
            for (String groupName:groupNames) {
                MultiUserChatClient.getInstance().join(groupName, connection, username, domainName);

            }
            joined=true;
        }
        return joined;
    }

    public static void joinGrp(List<String> groupNames) {
    }

    public static String getDOMAIN() {
        return DOMAIN;
    }

    public static String getUserId() {
        return USER_ID;
    }

    public static String getKEY() {
        return KEY;
    }

    /**
     * The static fields are set before makeConnection so later calls can reuse them; the admin id
     * is stored only after the attempt has started.
     */
    public static void initChatClient(String userId, String domain, String key, int port, Context context, String action, String broadCastAction, String chatAdminId, XmppConnectionListner connectionListner) {

        ACTION = action;
        MESSAGE_UPDATE_ACTION = broadCastAction;

        DOMAIN = domain;
        USER_ID = userId;
        KEY = key;
        PORT = port;
        mContext = context;
        ChatClient.getInstance().makeConnection(userId, domain, key, port, context, connectionListner);
        mAdminChatId = chatAdminId;
    }

    /**
     * Joins both ids, the current time and a random UUID, then hashes the string into a name-based
     * (version 3, MD5) UUID returned as a 36-character string. If UTF-8 were unsupported, the
     * random UUID would be returned instead.
     */
    public static synchronized String getUniqueId(String toId, String fromId) {
        UUID messageId = UUID.randomUUID();
        String s = toId + fromId + System.currentTimeMillis() + messageId;
        try {
            messageId = UUID.nameUUIDFromBytes(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return messageId.toString();
    }

    /**
     * The generated id is thrown away, and the result is always true whether or not a state was
     * sent.
     */
    public static synchronized boolean sendState(String toId,
                                                 String state) {
        getUniqueId(USER_ID, toId);
        Log.e("", "ChatScreen already connected to sending message ");
        ChatClient.getInstance().sendState(toId, state);

        return true;
    }

    public static synchronized void disconnect() {
        ChatClient.getInstance().disconnect();
    }

    public static synchronized boolean sendChatMessage(String toId, String stanzaId,
                                                       String chatMessage) {
        Log.e("", "ChatScreen already connected to sending message ");
        return sendMessage(toId, stanzaId, chatMessage);
    }

    public static boolean isConnected() {
        return ChatClient.getInstance().isConnected();
    }

    /**
     * Returns the state from before any new attempt; the reconnect runs in the background, so true
     * means the connection was already authenticated. Nothing is tried while USER_ID is still
     * empty.
     */
    public static boolean isConnectedOrMakeConnection() {
        boolean isConnected = ChatClient.getInstance().isConnected();
        if (!isConnected) {
            if (StringUtils.isNotEmpty(USER_ID)) {
                ChatClient.getInstance().makeConnection(USER_ID, DOMAIN, KEY, PORT, mContext, null);
            }
        }
        return isConnected;
    }

    public static void joinAndFetchDiscussionHistory(String groupName, Date msgIndex) {
        if (ChatClient.getInstance().isConnected()) {
            MultiUserChatClient.getInstance().joinWithChatHistory(groupName, ChatClient.getInstance().mConnection, USER_ID, DOMAIN, msgIndex);
        }
    }

    public static boolean isJoined(String grpnMame) {
        return MultiUserChatClient.getInstance().isJoined(grpnMame);
    }

    /**
     * false when not authenticated; otherwise returns MultiUserChatClient's result.
     */
    public static boolean leaveGroup(String grpnMame) {
        if (ChatClient.getInstance().isConnected()) {
            return MultiUserChatClient.getInstance().leaveGroup(grpnMame);
        }
        return false;
    }

    /**
     * Returns false only on NotConnectedException; other failures are printed inside ChatClient
     * and still give true.
     */
    private static boolean sendMessage(String toId, String stanzaId,
                                       String message) {
        try {
            ChatClient.getInstance().sendChatMessage(toId, stanzaId, message);
            return true;
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static void setPairedUserChatMongoId(String pairedUserChatMongoId) {
        ChatClientManager.pairedUserChatMongoId = pairedUserChatMongoId;
    }

    /**
     * On NotConnectedException the group is rejoined and the send retried once; joinGrp does
     * nothing without authentication, so that retry then fails the same way. An XMPPException
     * returns false with no retry.
     */
    private static boolean sendGRPMessage(String stanzaId, String grpName,
                                          String message) {
        try {
            MultiUserChatClient.getInstance().isJoined(grpName);
            MultiUserChatClient.getInstance().sendMessage(stanzaId, grpName, message);
        } catch (SmackException.NotConnectedException e) {
            // Rejoin the group and try once more
            try {
                joinGrp(grpName);
                MultiUserChatClient.getInstance().sendMessage(stanzaId, grpName, message);
            } catch (Exception ex) {
                e.printStackTrace();
                ex.printStackTrace();
                return false;
            }
        } catch (XMPPException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static synchronized boolean sendGroupChatMessage(String stanzaId, String grpName,
                                                            String chatMessage) {
        Log.e("", "ChatScreen already connected to sending group message to GroupName :- " + grpName);
        return sendGRPMessage(stanzaId, grpName, chatMessage);
    }
}
