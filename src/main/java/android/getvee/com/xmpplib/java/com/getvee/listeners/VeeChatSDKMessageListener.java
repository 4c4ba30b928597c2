/*
 * Connection and text callbacks; the listeners manager calls text, connected, connection-failed
 * and close.
 */
package android.getvee.com.xmpplib.java.com.getvee.listeners;

public interface VeeChatSDKMessageListener {
    public void onTextMessage(String message);
    public void onConnected();
    public void onConnectionFailed();
    public void onClose(int httpCode, String extradetails);
    public void onDisConnected();
    public void onFailedToConnected();

}
