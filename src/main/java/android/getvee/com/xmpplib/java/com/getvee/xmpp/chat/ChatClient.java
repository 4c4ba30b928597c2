/*
 * Keeps one Smack XMPP TCP connection for the app and moves direct-chat traffic over it.
 * makeConnection builds the connection with TLS required, stream management and alarm-driven
 * server pings. A background thread then connects, sets up delivery receipts and a catch-all
 * stanza listener, logs in, and reports the outcome to the listeners manager and the caller's
 * listener. chatMessagePacketListener hands group messages to MultiUserChatClient and sends chat
 * states and message bodies to the listeners manager; status changes go out as broadcast Intents.
 * Each send method opens a one-off Chat to a bare JID, sends and closes it, so makeConnection must
 * run first to set mConnection and mContext.
 */
package android.getvee.com.xmpplib.java.com.getvee.xmpp.chat;

import android.content.Context;
import android.content.Intent;
import android.getvee.com.xmpplib.java.com.getvee.listeners.VeeChatSDKListenersManager;
import android.getvee.com.xmpplib.java.com.getvee.listeners.XmppConnectionListner;
import android.getvee.com.xmpplib.java.com.getvee.models.MessageStatus;
import android.util.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateListener;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Lazily created singleton: getInstance hands every caller the same object, so the whole process
 * shares one connection and one context.
 */
public class ChatClient implements ConnectionListener {

    private static ChatClient instance;
    protected XMPPTCPConnection mConnection;
    private String mDomain;
    private Context mContext;
    /**
     * Values sent as the message_status extra of update broadcasts: 3 follows a delivery receipt,
     * 2 a bodiless acknowledgement and 200 a send call that returned normally.
     */
    public static final String MESSAGE_NO_STATUS = "0";
    public static final String MESSAGE_WAITING_STATUS = "1";
    public static final String MESSAGE_SENT_STATUS = "2";
    public static final String MESSAGE_DELIVERED_STATUS = "3";
    public static final String MESSAGE_SEEN_STATUS = "4";
    public static final String MESSAGE_RECEIVED_BY_SERVER = "200";
    public static final String SPAM_MESSAGE = "500";



    /**
     * Text handed to onError; each exception caught on the connection thread overwrites it, and
     * the field keeps that text into later attempts.
     */
    String errorMesage = "Error in connection";

    private ChatClient() {
    }

    public Context getmContext() {
        return mContext;
    }

    /**
     * True only once login has succeeded on the current connection; a connection that is open but
     * not authenticated counts as not connected.
     */
    protected boolean isConnected() {
        if (mConnection == null)
            return false;

        return mConnection.isAuthenticated();
    }

    protected static ChatClient getInstance() {
        if (instance == null) {
            instance = new ChatClient();
        }
        return instance;
    }

    private void isComposing() {

    }

    @Override
    public void connected(XMPPConnection connection) {
        System.err.println("connected");
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        System.err.println("authenticated");
    }

    @Override
    public void connectionClosed() {
    }

    public void setStatusOnline() {
    }

    @Override
    public void connectionClosedOnError(Exception e) {

    }

    @Override
    public void reconnectionSuccessful() {

    }

    @Override
    public void reconnectingIn(int seconds) {

    }

    @Override
    public void reconnectionFailed(Exception e) {

    }

    /**
     * An exception while closing is ignored; mConnection stays assigned until a later
     * makeConnection replaces it.
     */
    public void disconnect() {
        try {
            if (mConnection != null) {
                mConnection.disconnect();
            }
        }catch (Exception e){
        }
    }

    /**
     * Wraps an incoming admin message as a JSON string with genre CHAT_MESSAGE; if a put throws,
     * the keys added so far are still returned as text.
     */
    public synchronized static String sendAdminChatMessage(String toId,
                                                           String fromId, String message, String messageId, String timeInMilli) {
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("toId", toId);
            jsonobj.put("fromId", fromId);
            jsonobj.put("genre", "CHAT_MESSAGE");
            jsonobj.put("message", message);
            jsonobj.put("messageId", messageId);
            jsonobj.put("timeInMilli", timeInMilli);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonobj.toString();
    }

    /**
     * Matches the state case-insensitively against composing, active and gone; any other value
     * sends nothing but still opens and closes a chat. Errors are printed, not thrown.
     */
    public void sendState(String toId, String state) {
        final ChatStateManager manager = ChatStateManager.getInstance(mConnection);

        try {
            // toId must parse as a bare local@domain JID; if it does not, the stringprep exception
            // skips the whole method.
            EntityJid jId = JidCreate.entityBareFrom(toId);
            final Chat chat = ChatManager.getInstanceFor(mConnection).createChat(jId, new ChatStateListener() {
                @Override
                public void stateChanged(Chat chat, ChatState state, Message message) {

                }

                @Override
                public void processMessage(Chat chat, Message message) {

                }
            });

            try {
                if (state.equalsIgnoreCase("composing")) {
                    manager.setCurrentState(ChatState.composing, chat);
                } else if (state.equalsIgnoreCase("active")) {
                    manager.setCurrentState(ChatState.active, chat);
                } else if (state.equalsIgnoreCase("gone")) {
                    manager.setCurrentState(ChatState.gone, chat);
                }

            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            chat.close();
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns at once; the result reaches connectionListner later on the worker thread, never on
     * the caller's thread. A call made while an attempt is running is dropped without any
     * callback.
     */
    protected void makeConnection(String userId, final String domain, String key, int port, Context context, final XmppConnectionListner connectionListner) {
        // One attempt at a time: another would replace mConnection under the running one
        if (connecting) return;
        connecting = true;
        mContext = context;
        mDomain = domain;
        XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration
                .builder();

        // These static setters change the default for every XMPPTCPConnection built afterwards, so
        // they have to come before the constructor below.
        XMPPTCPConnection.setUseStreamManagementResumptiodDefault(true);
        XMPPTCPConnection.setUseStreamManagementDefault(true);

        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);


        config.setUsernameAndPassword(userId, key);

        try {
            // The XMPP domain comes from the string userId@domain; if that fails stringprep, the
            // domain is left unset and only the stack trace is printed.
            DomainBareJid bareJid = JidCreate.domainBareFrom(userId + "@" + domain);
            config.setXmppDomain(bareJid);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        // The host name is the same domain string, used together with the port the caller gave.
        config.setHost(domain);
        config.setPort(port);
        config.setDebuggerEnabled(false);
        config.setSendPresence(true);

        // Smack managers belong to one connection, so the ping, receipt and roster managers below
        // are obtained again for each new connection object.
        mConnection = new XMPPTCPConnection(config.build());
        // The rooms joined on an earlier connection are not joined on this one
        MultiUserChatClient.forgetRooms();
        ServerPingWithAlarmManager manager = ServerPingWithAlarmManager.getInstanceFor(mConnection);
        manager.setEnabled(true);
        mPingManager = PingManager.getInstanceFor(mConnection);
        // PingManager takes this interval in seconds, so the server is pinged after about 1000 s
        // (roughly 16.7 minutes) without traffic.
        mPingManager.setPingInterval(1000);

        new Thread(new Runnable() {
            public void run() {
                // Each attempt starts as a success, and every caught exception flips the flag to
                // false; that flag alone decides which callback runs afterwards.
                isConnected = true;
                try {

                    mConnection.connect();

                    DeliveryReceiptManager dm = DeliveryReceiptManager
                            .getInstanceFor(mConnection);
                    // The provider registry is static, so this registration affects every
                    // connection. Incoming composing elements in the chat-states namespace then
                    // parse as ChatStateExtension.
                    ProviderManager.addExtensionProvider("composing", "http://jabber.org/protocol/chatstates", new org.jivesoftware.smackx.chatstates.provider.ChatStateExtensionProvider());

                    // Any incoming message that asks for a receipt gets one sent back
                    // automatically.
                    dm.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);

                    // On a receipt, the message is reported as delivered (status 3), and then a
                    // bodiless acknowledgement with the same id is sent back to the sender.
                    dm.addReceiptReceivedListener(new ReceiptReceivedListener() {
                        public void onReceiptReceived(Jid fromJid, Jid toJid, String receiptId, Stanza receipt) {
                            VeeChatSDKListenersManager.getInstance().broadChatMessageDeliveryStatus(receiptId, MessageStatus.MESSASGE_DELIVERD);
                            broadcastForMessageUpdate(mContext, receiptId, MESSAGE_DELIVERED_STATUS);

                            try {
                                ChatClient.this.sendChatMessageRecivedNotification(fromJid, receiptId);
                            } catch (SmackException.NotConnectedException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // listen before login: rooms joined once logged in (ChatSocketManager) send their history at once
                    mConnection.addAsyncStanzaListener(chatMessagePacketListener, filter);
                    mConnection.login();
                    // Waits until the roster is loaded; its entries are only printed.
                    Roster roster = Roster.getInstanceFor(mConnection);
                    if (!roster.isLoaded())
                        roster.reloadAndWait();
                    Collection<RosterEntry> entries = roster.getEntries();
                    for (RosterEntry entry : entries) {
                        System.out.println("Here: " + entry);

                    }

                } catch (SmackException ex) {
                    isConnected = false;
                    if (ex != null) {
                        errorMesage = ex.getMessage();
                    }
                    Log.e("XMPPClient", ex.toString());
                    ex.printStackTrace();

                } catch (IOException ex) {
                    isConnected = false;
                    ex.printStackTrace();
                    if (ex != null) {
                        errorMesage = ex.getMessage();
                    }
                    Log.e("XMPPClient", ex.toString());
                } catch (XMPPException ex) {
                    if (ex != null) {
                        errorMesage = ex.getMessage();
                    }
                    isConnected = false;
                    ex.printStackTrace();
                    Log.e("XMPPClient", ex.toString());
                } catch (InterruptedException ex) {
                    if (ex != null) {
                        errorMesage = ex.getMessage();
                    }
                    isConnected = false;
                    ex.printStackTrace();
                }

                // The flag is cleared before the callbacks run, so a callback can start a new
                // attempt straight away.
                connecting = false;
                // Both the success and the error callbacks run on this worker thread, not on the
                // main thread.
                if (isConnected) {
                    VeeChatSDKListenersManager.getInstance().broadCastOnConnected();
                    if (connectionListner != null) {
                        connectionListner.onConnected();
                    }
                } else {
                    if (connectionListner != null) {
                        connectionListner.onError(errorMesage);
                    }
                }
            }


        }).start();
    }

    /**
     * Accepts every stanza; the listener below does its own type checks.
     */
    private final StanzaFilter filter = new StanzaFilter() {

        @Override
        public boolean accept(Stanza packet) {

            return true;
        }
    };

    /**
     * With pingMinDelta at 0 the ping-gap check in the listener stays off; lastPingStamp holds the
     * arrival time of the previous Ping stanza.
     */
    int pingMinDelta = 0;
    PingManager mPingManager;
    long lastPingStamp = 0;

    /**
     * Smack calls this listener from its async executor, so every broadcast and listener call it
     * makes happens off the main thread.
     */
    private final StanzaListener chatMessagePacketListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza packet)
                throws SmackException.NotConnectedException {
            if (packet instanceof Message) {
                Message message = (Message) packet;

                // A new map for each stanza, keyed by the sender's full JID. Example: a composing
                // element from bob@host/res yields {bob@host/res=composing} for the typing
                // broadcast; a later state element from the same sender overwrites that entry.
                Map<String, String> typing = new HashMap<>();
                if (message.getType() == Message.Type.groupchat) {
                    MultiUserChatClient.getInstance().handleGroupMessage(message, mContext);
                } else {

                    for (final ExtensionElement element : packet.getExtensions()) {
                        if (element.getElementName().equalsIgnoreCase("received")) {
                            broadcastForMessageUpdate(mContext, element.getNamespace(), MESSAGE_DELIVERED_STATUS);
                        } else if (element.getElementName().equalsIgnoreCase("composing")) {
                            typing.put(message.getFrom().toString(), element.getElementName());
                            VeeChatSDKListenersManager.getInstance().broadCastUerTypingMessage(typing);
                        } else if (element.getElementName().equalsIgnoreCase("active")) {
                            typing.put(message.getFrom().toString(), element.getElementName());
                            VeeChatSDKListenersManager.getInstance().broadCastUerStates(typing);
                        } else if (element.getElementName().equalsIgnoreCase("gone")) {
                            typing.put(message.getFrom().toString(), element.getElementName());
                            VeeChatSDKListenersManager.getInstance().broadCastUerStates(typing);
                        }
                    }
                    // A substring match on the sender: any JID that contains the admin id is
                    // treated as admin, and its body is rewrapped as JSON stamped with the current
                    // local time.
                    if (message.getFrom().toString().contains(ChatClientManager.getmAdminChatId())) {
                        Log.i("XMPPClient",
                                "Got text [" + message.getBody() + "] from ["
                                        + message.getFrom().toString() + "]");

                        // split("@")[0] keeps only the local part. Example: admin42@host/res
                        // becomes admin42, and a JID without @ is kept whole.
                        String toId = message.getTo().toString()
                                .split("@")[0];
                        String fromId = message.getFrom().toString().split(
                                "@")[0];
                        VeeChatSDKListenersManager.getInstance().broadCastChatMessage(
                                sendAdminChatMessage(toId, fromId,
                                        message.getBody(), message.getStanzaId(), "" + System.currentTimeMillis()), mContext);
                    } else if (message.getBody() != null) {

                        Log.i("XMPPClient",
                                "Got text [" + message.getBody() + "] from ["
                                        + message.getFrom().toString() + "]");
                        // Every other message with a body is passed on as its raw body text.
                        VeeChatSDKListenersManager.getInstance().broadCastChatMessage(message.getBody(), mContext);
                    } else {
                        // A message without a body acknowledges one of ours
                        VeeChatSDKListenersManager.getInstance().broadChatMessageDeliveryStatus(message.getStanzaId(), MessageStatus.MESSAGE_SEND_TO_SERVER);
                        broadcastForMessageUpdate(mContext, message.getStanzaId(), MESSAGE_SENT_STATUS);
                    }
                }
            } else if (packet instanceof Ping) {
                // Pings arriving closer together than pingMinDelta trigger a ping back to the server
                if (pingMinDelta > 0) {
                    // Example: with pingMinDelta 5000, pings at 10000 and 13000 ms give a delta of
                    // 3000, which is below 5000, so a server ping is tried. The stamp is updated
                    // before the comparison, so each gap is measured from the ping just before it.
                    long currentMillies = System.currentTimeMillis();

                    long delta = currentMillies - lastPingStamp;
                    lastPingStamp = currentMillies;

                    if (delta < pingMinDelta) {
                        mPingManager.pingServerIfNecessary();
                    }
                }
            }
        }
    };
    /**
     * Outcome flag for the connection worker thread; it is separate from the isConnected() method,
     * which asks the connection itself.
     */
    private boolean isConnected = true;
    /**
     * volatile, so a flag cleared on the worker thread is seen by makeConnection calls on other
     * threads.
     */
    private volatile boolean connecting;

    /**
     * Sends a normal-type message with no body, carrying the receipt id as its stanza id. The
     * peer's stanza listener reads a bodiless non-group message as an acknowledgement and
     * broadcasts status 2. The JID is reduced to its bare form.
     */
    protected void sendChatMessageRecivedNotification(Jid toId, String stanzaId) throws SmackException.NotConnectedException {
        final Message message = new Message();
        final Chat chat;
        try {
            EntityJid jId = JidCreate.entityBareFrom(toId);
            // A null listener is enough here because no replies are expected on this short-lived
            // chat.
            chat = ChatManager.getInstanceFor(mConnection).createChat(jId, null);
            message.setStanzaId(stanzaId);
            message.setType(Message.Type.normal);
            message.setBody(null);

            try {
                chat.sendMessage(message);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            chat.close();
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches a receipt request so the peer's auto-receipt reply reaches the receipt listener.
     * Status 200 is broadcast as soon as sendMessage returns. NotConnectedException is passed to
     * the caller; an interrupt is only printed and sends no status.
     */
    protected void sendChatMessage(String toId, String stanzaId, String chatMessage) throws SmackException.NotConnectedException {
        final Message message = new Message();
        final Chat chat;
        try {
            EntityJid jId = JidCreate.entityBareFrom(toId);
            chat = ChatManager.getInstanceFor(mConnection).createChat(jId, new ChatStateListener() {
                @Override
                public void stateChanged(Chat chat, ChatState state, Message message) {

                }

                @Override
                public void processMessage(Chat chat, Message message) {

                }
            });

            message.setStanzaId(stanzaId);
            message.setBody(chatMessage);
            message.setType(Message.Type.chat);
            DeliveryReceiptRequest.addTo(message);

            try {
                chat.sendMessage(message);
                VeeChatSDKListenersManager.getInstance().broadChatMessageDeliveryStatus(stanzaId, MessageStatus.MESSAGE_RECEIVED_BY_SERVER);
                broadcastForMessageUpdate(mContext, stanzaId, MESSAGE_RECEIVED_BY_SERVER);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            chat.close();
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the same bodiless normal-type acknowledgement as sendChatMessageRecivedNotification,
     * but takes the recipient as a string.
     */
    protected void sendChatMessageState(String toId, String stanzaId) throws SmackException.NotConnectedException {
        final Message message = new Message();
        final Chat chat;
        try {
            EntityJid jId = JidCreate.entityBareFrom(toId);
            chat = ChatManager.getInstanceFor(mConnection).createChat(jId, new ChatStateListener() {
                @Override
                public void stateChanged(Chat chat, ChatState state, Message message) {

                }

                @Override
                public void processMessage(Chat chat, Message message) {

                }
            });

            message.setStanzaId(stanzaId);
            message.setBody(null);
            message.setType(Message.Type.normal);

            try {
                chat.sendMessage(message);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            chat.close();
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }

    }


    /**
     * Uses the action name stored by ChatClientManager.initChatClient. context must be non-null,
     * so makeConnection has to have set mContext before any stanza or receipt arrives.
     */
    private void broadcastForMessageUpdate(Context context, String messageId, String messageStatus) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ChatClientManager.getMESSAGE_UPDATE_ACTION());
        broadcastIntent.putExtra("message_id", messageId);
        broadcastIntent.putExtra("message_status", messageStatus);
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Builds the same Intent, with the same action and extras, as broadcastForMessageUpdate.
     */
    private void broadcastForMessageInList(Context context, String messageId, String messageStatus) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ChatClientManager.getMESSAGE_UPDATE_ACTION());
        broadcastIntent.putExtra("message_id", messageId);
        broadcastIntent.putExtra("message_status", messageStatus);
        context.sendBroadcast(broadcastIntent);
    }

}
