package android.getvee.com.xmpplib.java.com.getvee.listeners;

public interface VeeChatSDKGRPListener extends VeeChatSDKMessageListener
{
    /**
     * Receives a group chat message with the id of its sender; the group id is not passed.
     */
    public void onGRPChatMessageRecieved(String fromId,String chatMessage);
}
