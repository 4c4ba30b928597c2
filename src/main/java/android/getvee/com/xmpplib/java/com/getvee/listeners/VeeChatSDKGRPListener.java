package android.getvee.com.xmpplib.java.com.getvee.listeners;

public interface VeeChatSDKGRPListener extends VeeChatSDKMessageListener
{
    /**
     * Receives a group chat message; the manager passes the sender id here, not the group id.
     */
    public void onGRPChatMessageRecieved(String groupName,String chatMessage);
}
