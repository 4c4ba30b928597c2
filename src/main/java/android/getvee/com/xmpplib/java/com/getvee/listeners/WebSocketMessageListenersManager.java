/*
 * Registers WebSocket message listeners and chat SDK listeners by component name and fans socket
 * events out to them. Two static maps, separate from those in VeeChatSDKListenersManager, hold the
 * entries; text, open and close events go to the WebSocket map, chat messages to the chat map.
 * Unlike the chat SDK manager, nothing here filters messages or falls back to an Android Intent:
 * with no listeners an event is simply dropped.
 */
package android.getvee.com.xmpplib.java.com.getvee.listeners;

import java.util.HashMap;
import java.util.Map;

public class WebSocketMessageListenersManager {

    /**
     * WebSocket listeners for text, open and close events; shared by all callers through static
     * state.
     */
    private static final Map<String, WebSocketMessageListener> LISTENRES_MAP = new HashMap();
    /**
     * Chat listeners registered here are distinct from those in VeeChatSDKListenersManager;
     * registering with one does not enroll a listener in the other.
     */
    private static final Map<String, VeeChatSDKListener> CHAT_SDK_LISTENRES_MAP = new HashMap();
    private static WebSocketMessageListenersManager instance;

    /************************************************************************************
     * Method : registerListener
     * Desc   : Adds a WebSocketMessageListener to the static map.
     *************************************************************************************/
    public boolean registerListener(String componenetName,WebSocketMessageListener listener)
    {
        boolean returnValue = false;

        // A null listener or a name already taken leaves the map as it is and returns false; the
        // earlier listener keeps the name.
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
    public boolean registerChatSDKListener(String componenetName,VeeChatSDKListener listener){
        boolean returnValue = false;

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
        // False for null or unknown names.
        if(componenetName != null && CHAT_SDK_LISTENRES_MAP.containsKey(componenetName))
        {
            CHAT_SDK_LISTENRES_MAP.remove(componenetName);
            returnValue = true;
        }
        return returnValue;
    }


    /*
    Fetch the VeeChatSDKListener
    */
    public VeeChatSDKListener getChatSDKListener(String componenetName){
        VeeChatSDKListener listener = null;
        // Null when the name is null or absent.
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
        // Walks the live map, so order is unspecified, and changing the map from inside a callback
        // can throw ConcurrentModificationException.
        for (Map.Entry<String, WebSocketMessageListener> entry : LISTENRES_MAP.entrySet())
        {
            entry.getValue().onTextMessage(message);
        }
    }

    /************************************************************************************
     * Method : broadCastChatMessage
     * Desc   : broad caste chat message to all the registered chat sdk listeners.
     *************************************************************************************/
    public void broadCastChatMessage(String message)
    {
        // Every chat listener gets every message; there is no paired-user check here.
        for (Map.Entry<String, VeeChatSDKListener> entry : CHAT_SDK_LISTENRES_MAP.entrySet())
        {
            entry.getValue().onChatMessageRecieved(message);
        }
    }
    /************************************************************************************
     * Method : broadCastConnectionOpenMessage
     * Desc   : broad caste that connection has been established.
     *************************************************************************************/
    public void broadCastConnectionOpenMessage()
    {
        // Signals that the socket opened; chat listeners are not told.
        for (Map.Entry<String, WebSocketMessageListener> entry : LISTENRES_MAP.entrySet())
        {
            entry.getValue().onOpen();
        }
    }
    /*
    Broadcast connection closed
  */
    public void broadCastOnClose(int httpCode, String extradetails) {
        // Only WebSocket listeners receive close codes.
        for (Map.Entry<String, WebSocketMessageListener> entry : LISTENRES_MAP.entrySet())
        {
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
    public WebSocketMessageListener getListener(String componenetName){
        WebSocketMessageListener listener = null;
        if(componenetName != null && LISTENRES_MAP.containsKey(componenetName))
            listener = LISTENRES_MAP.get(componenetName);
        return listener;
    }


    /**
     * Gets the instance for the class
     * @return the single instance
     */
    public static WebSocketMessageListenersManager getInstance()
    {
        // The first call creates the instance; later calls reuse it.
        if ( instance == null )
        {
            instance = new WebSocketMessageListenersManager();
        }
        return instance;
    }
    /**
     * Default constructor
     */
    private WebSocketMessageListenersManager()
    {

    }

}
