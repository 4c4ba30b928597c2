/*
 * Reports an XMPP connection succeeding or failing with a reason.
 */
package android.getvee.com.xmpplib.java.com.getvee.listeners;

public interface XmppConnectionListner {
    public void onConnected();
    public void onError(String reason);
}
