// Stand-in for smack-android-extensions' ServerPingWithAlarmManager (no registry serves it for Smack 4.2): pings the server every half hour while enabled.
package org.jivesoftware.smackx.ping.android;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.ping.PingManager;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

public class ServerPingWithAlarmManager {
    private static final long PING_INTERVAL = 30 * 60 * 1000L;
    private static final Map<XMPPConnection, ServerPingWithAlarmManager> INSTANCES = new WeakHashMap<>();

    private final WeakReference<XMPPConnection> connection;
    private Timer timer;

    private ServerPingWithAlarmManager(XMPPConnection connection) {
        this.connection = new WeakReference<>(connection);
    }

    public static synchronized ServerPingWithAlarmManager getInstanceFor(XMPPConnection connection) {
        ServerPingWithAlarmManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new ServerPingWithAlarmManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    public synchronized void setEnabled(boolean enabled) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (!enabled) return;
        // Pings begin only after setEnabled(true) and run on a daemon Timer, unlike the library,
        // which is enabled by default and pings through one AlarmManager alarm set up in
        // onCreate(Context).
        timer = new Timer("ServerPingWithAlarmManager", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                XMPPConnection con = connection.get();
                if (con == null) {
                    cancel();
                } else if (con.isAuthenticated()) {
                    PingManager.getInstanceFor(con).pingServerIfNecessary();
                }
            }
        }, PING_INTERVAL, PING_INTERVAL);
    }
}
