/*
 * Callbacks for text messages, connection open and close events.
 */
package android.getvee.com.xmpplib.java.com.getvee.listeners;

public interface WebSocketMessageListener {
    public void onTextMessage(String message);
    public void onOpen();
    public void onClose(int httpCode, String extradetails);
}
