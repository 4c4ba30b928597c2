/*
 * Posts system notifications for new chat messages and for one-off text messages, but only when
 * LocalDB reports notifications enabled and the app is in the background. The chat notification is
 * built from the unread state in DataBaseHelper: its title and text come from the unread counts,
 * an inbox list shows up to five unread messages, and the launcher badge is set to the unread
 * total. Both kinds open DashboardActivity over its parent back stack and are posted under fixed
 * ids, 0 for chat and 1 for the other kind, so each new one replaces the previous one of its kind
 * instead of stacking.
 */
package com.elrevik.chatapp.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.model.Message;
import com.elrevik.chatapp.ui.activities.DashboardActivity;

import java.util.ArrayList;

public class NotificationUtil {
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still get one
     * shared instance.
     */
    private static NotificationUtil instance = null;

    public static synchronized NotificationUtil getInstance() {
        if (instance == null) {
            instance = new NotificationUtil();
        }
        return instance;
    }

    private NotificationUtil() { }

    /**
     * Cancels only the chat notification under id 0 and resets the launcher badge; a notification
     * posted by sendNotification under id 1 stays visible.
     */
    public void clearAllNotification(Context context) {
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(0);
        AppUtils.updateLauncherIconBadge(context, 0);
    }

    /**
     * When either check fails nothing is posted, and the launcher badge is not updated either,
     * because that update happens inside setContentTitleAndMessage.
     */
    public void notifyNewMessage(Context context) {
        if (LocalDB.getInstance().getNotificationEnabled(context) && AppUtils.isAppIsInBackground(context)) {
            sendMessageNotification(context);
        }
    }

    /**
     * Same gate as notifyNewMessage; isWall is only passed on into the intent that opens the
     * dashboard.
     */
    public void notify(Context context, String message, boolean isWall) {
        if (LocalDB.getInstance().getNotificationEnabled(context) && AppUtils.isAppIsInBackground(context)) {
            sendNotification(context, message, isWall);
        }
    }

    /**
     * Takes no message argument: everything shown is read from the unread messages DataBaseHelper
     * holds at call time, so a new message appears only if it was stored before this runs.
     */
    private void sendMessageNotification(Context context) {
        DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance(context);

        Uri notiSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setColor(context.getResources().getColor(R.color.colorPrimary))
                        // This will make sound when notification is received
                        .setSound(notiSound)
                        // This will set default vibration and light
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setAutoCancel(true); // To delete the notification on dismissal

        // Each helper queries the database on its own, so title, text, badge and inbox lines all
        // reflect the unread state at this moment.
        setContentTitleAndMessage(context, dataBaseHelper, mBuilder);
        addLines(context, dataBaseHelper, mBuilder);

        // addParentStack builds the manifest-declared parent chain, so pressing Back from the
        // opened dashboard follows that chain.
        Intent resultIntent = new Intent(context, DashboardActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(DashboardActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // Here we are using currentTimeStamp as a requestID so
        // that every time pendingIntent would get a different requestID
        // and ensuring that every time it would provide extras
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent((int) System.currentTimeMillis(), PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notf and tag should be same so that there could be only single
        // notification
        mNotificationManager.notify(0, mBuilder.build());
    }

    /**
     * Chooses title and text from the unread channel and message counts, then sets the launcher
     * badge to the unread message total.
     */
    private void setContentTitleAndMessage(Context context, DataBaseHelper dataBaseHelper, NotificationCompat.Builder mBuilder) {
        int totalUnreadChannelCount = dataBaseHelper.getTotalUnreadChannelCount();
        int totalUnreadMessagesCount = dataBaseHelper.getTotalUnreadMessagesCount();
        ArrayList<Message> unreadMessages = dataBaseHelper.getTotalUnreadMsg(context);

        // With one unread channel, the title is that channel's name, taken from the first unread
        // message; the size check keeps get(0) from running on an empty list when the counts and
        // the list disagree.
        if (totalUnreadChannelCount == 1 && unreadMessages.size() > 0) {
            Message message = unreadMessages.get(0);
            mBuilder.setContentTitle(message.getChannelName());

            // One message shows its own text; three messages in the one channel show "3 " followed
            // by the new_messages string. The inner else catches counts of 0 or below and uses the
            // lowercased new_message string.
            if (totalUnreadMessagesCount == 1) {
                mBuilder.setContentText(message.getMessageText());
            } else {
                String contentText;

                if (totalUnreadMessagesCount > 1) {
                    contentText = totalUnreadMessagesCount + " " + context.getResources().getString(R.string.new_messages);
                } else {
                    contentText = totalUnreadMessagesCount + " " + context.getResources().getString(R.string.new_message).toLowerCase();
                }

                mBuilder.setContentText(contentText);
            }
        } else if (totalUnreadChannelCount > 1) {
            // For example, 7 messages across 2 channels gives 7, the messages string, the from
            // string, 2 and the chats string, under the app name as title.
            String message = totalUnreadMessagesCount + " " + context.getResources().getString(R.string.messages) + " " + context.getResources().getString(R.string.from) + " " + totalUnreadChannelCount + " " + context.getResources().getString(R.string.chats);
            mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
            mBuilder.setContentText(message);
        } else {
            // Reached when no unread channel is counted, or when one channel is counted but the
            // message list came back empty.
            mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
            mBuilder.setContentText(context.getResources().getString(R.string.new_message));
        }

        // Runs on every chat notification; clearAllNotification sets the badge back to 0.
        AppUtils.updateLauncherIconBadge(context, totalUnreadMessagesCount);
    }

    /**
     * Fills an expanded inbox view, reading the counts and messages again rather than reusing
     * those from setContentTitleAndMessage.
     */
    private void addLines(Context context, DataBaseHelper dataBaseHelper, NotificationCompat.Builder mBuilder) {
        // Create Inbox
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        int totalUnreadChannelCount = dataBaseHelper.getTotalUnreadChannelCount();
        int totalUnreadMessagesCount = dataBaseHelper.getTotalUnreadMessagesCount();
        ArrayList<Message> unreadMessages = dataBaseHelper.getTotalUnreadMsg(context);

        // With no unread messages the method returns before setting any style, so the notification
        // shows only its title and text.
        if (unreadMessages.size() == 0) {
            return;
        }

        String text;
        int loopCount = unreadMessages.size();

        // Show at most five lines
        if (loopCount > 5) {
            loopCount = 5;
        }

        for (int i = 0; i < loopCount; i++) {
            Message message = unreadMessages.get(i);

            // Group lines always name the sender; with more than one unread channel, both kinds
            // also name the channel so lines from different chats can be told apart, as in sender
            // @channel: text.
            if (message.isGroup()) {
                if (totalUnreadChannelCount == 1) {
                    // For Group
                    text = message.getSenderName() + ": " + message.getMessageText();
                } else {
                    // For Group
                    text = message.getSenderName() + " @" + message.getChannelName() + ": " + message.getMessageText();
                }
            } else {
                if (totalUnreadChannelCount == 1) {
                    // For Normal
                    text = message.getMessageText();
                } else {
                    // For Normal
                    text = message.getChannelName() + ": " + message.getMessageText();
                }
            }

            inboxStyle.addLine(text);
        }

        // Sets a title for the Inbox in expanded layout
        if (totalUnreadChannelCount == 1) {
            // Show By Target
            Message message = unreadMessages.get(0);

            // With one unread channel every line belongs to it, so the expanded title names it:
            // the channel name for a group, otherwise the sender of the first message.
            if (message.isGroup()) {
                // For Group
                inboxStyle.setBigContentTitle(message.getChannelName());
            } else {
                // For 1-1 Single Channel
                inboxStyle.setBigContentTitle(message.getSenderName());
            }
        } else {
            // For Two or More channels
            inboxStyle.setBigContentTitle(context.getResources().getString(R.string.app_name));
        }

        // The summary below the list is pluralised by count; 4 messages in 1 channel give "4 "
        // plus the lowercased new_messages string. It is not set when the count is 0.
        if (totalUnreadMessagesCount > 0) {
            String summary;
            if (totalUnreadChannelCount > 1) {
                if (totalUnreadMessagesCount > 1) {
                    summary = totalUnreadMessagesCount + " " + context.getResources().getString(R.string.messages).toLowerCase();
                } else {
                    summary = totalUnreadMessagesCount + " " + context.getResources().getString(R.string.message).toLowerCase();
                }

                summary += " " + context.getResources().getString(R.string.from) + " " + totalUnreadChannelCount + " " + context.getResources().getString(R.string.chats);

            } else {
                if (totalUnreadMessagesCount > 1) {
                    summary = totalUnreadMessagesCount + " " + context.getResources().getString(R.string.new_messages).toLowerCase();
                } else {
                    summary = totalUnreadMessagesCount + " " + context.getResources().getString(R.string.new_message).toLowerCase();
                }
            }

            inboxStyle.setSummaryText(summary);
        }

        // Moves the expanded layout object into the notification object.
        inboxStyle.build();
        mBuilder.setStyle(inboxStyle);
    }

    /**
     * BigTextStyle lets long text expand in full; the title is always the app name, and unlike the
     * chat notification this one does not touch the launcher badge.
     */
    private void sendNotification(Context context, String message, boolean isWall) {
        Uri notiSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setColor(context.getResources().getColor(R.color.colorPrimary))
                        // This will make sound when notification is received
                        .setSound(notiSound)
                        // This will set default vibration and light
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setContentText(message);

        // To delete the notification on dismissal
        mBuilder.setAutoCancel(true);

        Intent resultIntent = new Intent(context, DashboardActivity.class);
        // Tells the dashboard whether the notification is about the wall
        resultIntent.putExtra("isWall", isWall);

        // Uses the platform TaskStackBuilder, while sendMessageNotification uses the
        // support-library one; both build the same parent stack for DashboardActivity.
        android.app.TaskStackBuilder stackBuilder = android.app.TaskStackBuilder.create(context);
        stackBuilder.addParentStack(DashboardActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // Here we are using currentTimeStamp as a requestID so
        // that every time pendingIntent would get a different requestID
        // and ensuring that every time it would provide extras
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent((int) System.currentTimeMillis(), PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        // Posted under id 1, apart from the chat notification's 0, so it replaces only the
        // previous notification of this kind and is not removed by clearAllNotification.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationID allows you to update the notification later on.
        // Notf and tag should be same so that there could be only single
        // notification
        mNotificationManager.notify(1, mBuilder.build());
    }
}
