/*
 * Keeps registries of chat listeners keyed by component name and fans SDK events out to them.
 * Three static maps hold general connection and message listeners, one-to-one chat listeners and
 * group chat listeners; each broadCast method walks one map and calls the matching callback on
 * every entry. Chat and group messages fall back to an app-local Android broadcast Intent when no
 * listener takes them, so the app can still raise a notification. Callers reach the maps through
 * the lazily created instance from getInstance.
 */
package android.getvee.com.xmpplib.java.com.getvee.listeners;

import android.content.Context;
import android.content.Intent;
import android.getvee.com.xmpplib.java.com.getvee.models.MessageStatus;
import android.getvee.com.xmpplib.java.com.getvee.xmpp.chat.ChatClientManager;

import java.util.HashMap;
import java.util.Map;

public class VeeChatSDKListenersManager {

    /**
     * Listeners for connection events and raw text, keyed by component name; static, so every
     * caller of getInstance shares the same entries.
     */
    private static final Map<String, VeeChatSDKMessageListener> LISTENRES_MAP = new HashMap();
    /**
     * One-to-one chat listeners; broadCastChatMessage checks whether this map is empty to choose
     * between direct delivery and the notification Intent.
     */
    private static final Map<String, VeeChatSDKListener> CHAT_SDK_LISTENRES_MAP = new HashMap();
    /**
     * Group chat listeners; an empty map makes broadCastGrpChatMessage send the group notification
     * Intent instead.
     */
    private static final Map<String, VeeChatSDKGRPListener> CHAT_SDK_GRP_LISTENRES_MAP = new HashMap();
    /**
     * Created by the first getInstance call and reused afterwards.
     */
    private static VeeChatSDKListenersManager instance;

    /************************************************************************************
     * Method : registerListener
     * Desc   : Adds a VeeChatSDKMessageListener to the static map.
     *************************************************************************************/
    public boolean registerListener(String componenetName,VeeChatSDKMessageListener listener)
    {
        boolean returnValue = false;

        // A name already in the map is not overwritten: the first listener keeps it and the call
        // returns false, so a component must unregister before registering a new listener under
        // the same name. A null listener is refused; only the listener is null-checked, not the
        // name.
        if(listener != null && !LISTENRES_MAP.containsKey(componenetName))
        {
            LISTENRES_MAP.put(componenetName,listener);
            returnValue = true;
        }

        return returnValue;
    }
    /*
         Registers for VeeChatSDKListener
         */
    public boolean registerChatSDKListener(String componenetName, VeeChatSDKListener listener) {
        boolean returnValue = false;

        // Same rule as registerListener: a null listener or a taken name gives false and leaves
        // the map unchanged.
        if(listener != null && !CHAT_SDK_LISTENRES_MAP.containsKey(componenetName))
        {
            CHAT_SDK_LISTENRES_MAP.put(componenetName,listener);
            returnValue = true;
        }

        return returnValue;
    }

    /*
      Un Registers for VeeChatSDKListener
      */
    public boolean unRegisterChatSDKListener(String componenetName){
        boolean returnValue = false;
        // Returns false for a null or unknown name, so callers can tell whether anything was
        // removed.
        if(componenetName != null && CHAT_SDK_LISTENRES_MAP.containsKey(componenetName))
        {
            CHAT_SDK_LISTENRES_MAP.remove(componenetName);
            returnValue = true;
        }
        return returnValue;
    }



    /************************************************************************************
     * Method : registerChatGRPSDKListener
     * Desc   : Adds a VeeChatSDKGRPListener to the static map.
     *************************************************************************************/
    public boolean registerChatGRPSDKListener(String componenetName,VeeChatSDKGRPListener listener)
    {
        boolean returnValue = false;

        // First registration under a name wins; later ones return false until the name is
        // unregistered.
        if(listener != null && !CHAT_SDK_GRP_LISTENRES_MAP.containsKey(componenetName))
        {
            CHAT_SDK_GRP_LISTENRES_MAP.put(componenetName,listener);
            returnValue = true;
        }

        return returnValue;
    }

    /*
      Un Registers for VeeChatSDKListener Group
      */
    public boolean unRegisterChatGRPSDKListener(String componenetName){
        boolean returnValue = false;
        if(componenetName != null && CHAT_SDK_GRP_LISTENRES_MAP.containsKey(componenetName))
        {
            CHAT_SDK_GRP_LISTENRES_MAP.remove(componenetName);
            returnValue = true;
        }
        return returnValue;
    }



    /*
    Fetch the VeeChatSDKListener
    */
    public VeeChatSDKListener getChatSDKListener(String componenetName){
        VeeChatSDKListener listener = null;
        // Returns null both for a null name and for a name with no listener.
        if(componenetName != null && CHAT_SDK_LISTENRES_MAP.containsKey(componenetName))
            listener = CHAT_SDK_LISTENRES_MAP.get(componenetName);
        return listener;
    }
    /************************************************************************************
     * Method : broadCastMessage
     * Desc   : broad caste message to all the registered listeners.
     *************************************************************************************/
    public void broadCastMessage(String message)
    {
        // Iterates the live HashMap, so delivery order is unspecified, and a callback that
        // registers or unregisters on this manager during the loop can throw
        // ConcurrentModificationException.
        for (Map.Entry<String, VeeChatSDKMessageListener> entry : LISTENRES_MAP.entrySet())
        {
            System.out.println(entry.getKey() + "/" + entry.getValue());
            entry.getValue().onTextMessage(message);
        }
    }

    /************************************************************************************
     * Method : broadCastUerTypingMessage
     * Desc   : broad caste message to all the registered listeners.
     *************************************************************************************/
    public void broadCastUerTypingMessage(Map<String, String> messageObj)
    {
        // Every chat listener receives the same typing map object that was passed in.
        for (Map.Entry<String, VeeChatSDKListener> entry : CHAT_SDK_LISTENRES_MAP.entrySet())
        {
            System.out.println("user typing broadcast" + entry.getKey() + "/" + entry.getValue());
            entry.getValue().onUserTyping(messageObj);
        }
    }

    /************************************************************************************
     * Method : broadChatMessageDeliveryStatus
     * Desc   : broad caste received message delivery status to all the registered chat sdk listeners.
     *************************************************************************************/
    public void broadChatMessageDeliveryStatus(String messageId, MessageStatus messageStatus) {
        // The messageId argument is handed to listeners as the receiptToUser parameter.
        for (Map.Entry<String, VeeChatSDKListener> entry : CHAT_SDK_LISTENRES_MAP.entrySet())
        {
            System.out.println(entry.getKey() + "/" + entry.getValue());
            entry.getValue().onChatMessageDeliveryStatus(messageId, messageStatus);
        }
    }

    /************************************************************************************
     * Method : broadCastUerStates
     * Desc   : Broadcast user state updates.
     *************************************************************************************/
    public void broadCastUerStates(Map<String, String> messageObj)
    {
        // Presence updates go only to the one-to-one chat listeners, not to the general or group
        // maps.
        for (Map.Entry<String, VeeChatSDKListener> entry : CHAT_SDK_LISTENRES_MAP.entrySet())
        {
            System.out.println("user typing broadcast" + entry.getKey() + "/" + entry.getValue());
            entry.getValue().userPresenceStateUpdates(messageObj);
        }
    }


    /************************************************************************************
     * Method : broadCastChatMessage
     * Desc   : broad caste chat message to all the registered chat sdk listeners.
     *************************************************************************************/
    public void broadCastChatMessage(String message,Context appContext)
    {
        // Direct delivery needs both a registered chat listener and message text that contains the
        // paired user's id, compared case-insensitively; for example a paired id "Ab12" matches a
        // message containing "ab12". Because the empty check comes first, the paired id is only
        // looked up when listeners exist.
        if (!CHAT_SDK_LISTENRES_MAP.isEmpty()  && message.toLowerCase().contains(ChatClientManager.getPairedUserChatMongoId().toLowerCase())) {
            for (Map.Entry<String, VeeChatSDKListener> entry : CHAT_SDK_LISTENRES_MAP.entrySet()) {
                System.out.println(entry.getKey() + "/" + entry.getValue());
                entry.getValue().onChatMessageRecieved(message);
            }

        } else {
            // Taken when no chat listener is registered or the message does not contain the paired
            // id, so such messages reach the app as a notification Intent instead.
            broadcastForUserNotification(message, appContext);
        }
    }

    /************************************************************************************
     * Method : broadCastGrpChatMessage
     * Desc   : broad caste chat message to all the registered chat sdk listeners.
     *************************************************************************************/
    public void broadCastGrpChatMessage(String groupId, String message, String fromId,Context appContext) {

        // Group messages go either to the listeners or to the notification Intent, never both;
        // unlike broadCastChatMessage there is no sender or group filter.
        if (CHAT_SDK_GRP_LISTENRES_MAP.isEmpty()) {
            broadcastForGroupMessageUserNotification(groupId, fromId, message, appContext);
        }else {
            for (Map.Entry<String, VeeChatSDKGRPListener> entry : CHAT_SDK_GRP_LISTENRES_MAP.entrySet()) {
                System.out.println(entry.getKey() + "/" + entry.getValue());
                // Only the sender id is passed; groupId is not handed to listeners.
                entry.getValue().onGRPChatMessageRecieved(fromId,message);
            }

        }



    }
    /*
    Broadcast connection closed
  */
    public void broadCastOnClose(int httpCode, String extradetails) {
        // Close events go only to the general map; chat and group listeners are not told.
        for (Map.Entry<String, VeeChatSDKMessageListener> entry : LISTENRES_MAP.entrySet())
        {
            System.out.println(entry.getKey() + "/" + entry.getValue());
            entry.getValue().onClose(httpCode,extradetails);
        }
    }
    /*
    UnRegisters the listener
    */
    public boolean unRegisterListener(String componenetName){
        boolean returnValue = false;
        if(componenetName != null && LISTENRES_MAP.containsKey(componenetName))
        {
            LISTENRES_MAP.remove(componenetName);
            returnValue = true;
        }
        return returnValue;
    }

    /*
    Fetch the listener
    */
    public VeeChatSDKMessageListener getListener(String componenetName){
        VeeChatSDKMessageListener listener = null;
        if(componenetName != null && LISTENRES_MAP.containsKey(componenetName))
            listener = LISTENRES_MAP.get(componenetName);
        return listener;
    }


    /**
     * Gets the instance for the class
     * @return the single instance
     */
    public static VeeChatSDKListenersManager getInstance()
    {
        // The first call creates the instance; later calls return the same one.
        if ( instance == null )
        {
            instance = new VeeChatSDKListenersManager();
        }
        return instance;
    }
    /**
     * Default constructor
     */
    private VeeChatSDKListenersManager()
    {

    }
    /*
     Also broadcasts for making user aware of chat message received
     */

    public void broadcastForGroupMessageUserNotification(String groupName,String fromId, String chatMessage, Context appContext) {
        // Builds the group notification: groupName receives the groupId from
        // broadCastGrpChatMessage, and receivers read it along with the sender id and the text
        // under the extras "group_name", "from_id" and "chat_message".
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ChatClientManager.getACTION());
        broadcastIntent.putExtra("chat_message", chatMessage);
        broadcastIntent.putExtra("group_name", groupName);
        broadcastIntent.putExtra("from_id",fromId);
        // Limiting the Intent to the app's own package means only that app's receivers get the
        // chat text.
        broadcastIntent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(broadcastIntent);
    }

    public void broadcastForUserNotification(String chatMessage, Context appContext) {
        Intent broadcastIntent = new Intent();
        // Same action as the group Intent but with only the "chat_message" extra, so a missing
        // "group_name" extra marks a one-to-one message.
        broadcastIntent.setAction(ChatClientManager.getACTION());
        broadcastIntent.putExtra("chat_message",chatMessage);
        broadcastIntent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(broadcastIntent);
    }

    /*
   Broadcast connections created
  */
    public void broadCastOnConnected() {
        // Only the general map is notified of a new connection.
        for (Map.Entry<String, VeeChatSDKMessageListener> entry : LISTENRES_MAP.entrySet())
        {
            entry.getValue().onConnected();
        }
    }
    /*
    Broadcast connection failures
  */
    public void broadCastonConnectionFailed() {
        // Like broadCastOnConnected, only the general map hears of failures.
        for (Map.Entry<String, VeeChatSDKMessageListener> entry : LISTENRES_MAP.entrySet())
        {
            entry.getValue().onConnectionFailed();
        }

    }

}
