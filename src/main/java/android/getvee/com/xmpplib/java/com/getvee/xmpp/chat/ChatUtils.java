/*
 * Makes message ids the same way as ChatClientManager.getUniqueId: a name-based UUID hashed from
 * both ids, the current time and a random UUID.
 */
package android.getvee.com.xmpplib.java.com.getvee.xmpp.chat;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class ChatUtils {

    public static synchronized String getUniqueId(String toId, String fromId) {
        UUID messageId = UUID.randomUUID();
        String s=toId+fromId+System.currentTimeMillis()+messageId;
        try {
            messageId=UUID.nameUUIDFromBytes(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return messageId.toString();
    }
}
