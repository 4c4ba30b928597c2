package com.elrevik.chatapp.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.elrevik.chatapp.ui.activities.MyApllication;

/**
 * Class name : ChatConnectionSchedulerManager.java <br> <br>
 * <p/>
 * Description : This is used to manage timer to get trigger at fixed interval of<br>
 * time.<br>
 */
public class ChatConnectionSchedulerManager {


    /**
     * With inexact repeating, the system may shift each delivery.
     */
    private static long INTERVAL_TWO_MINUTES = 120000;


    /**
     * This method is used to run a task at fixed interval using Alarmmanager.
     */
    public static void scheduleChatConnectionAlarm() {


        Intent intent = new Intent(MyApllication.getContext(), ChatConnectionCheckReceiver.class);
        // The same request code, component and flags are used in cancelAlarm, so both calls
        // resolve to the same pending intent. Change them together or the cancel will no longer
        // match.
        final PendingIntent pIntent = PendingIntent.getBroadcast(MyApllication.getContext(), ChatConnectionCheckReceiver.REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long firstMillis = System.currentTimeMillis(); // Start instantly

        // Schedule the work, with the interval
        AlarmManager alarm = (AlarmManager) MyApllication.getContext()
                .getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device. A first trigger time of now makes the first delivery as
        // soon as the system allows.
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstMillis,
                INTERVAL_TWO_MINUTES, pIntent);

    }


    /**
     * This method is used to cancel alarm.
     */
    public static void cancelAlarm() {

        Intent intent = new Intent(MyApllication.getContext(), ChatConnectionCheckReceiver.class);
        final PendingIntent pIntent = PendingIntent.getBroadcast(MyApllication.getContext(), ChatConnectionCheckReceiver.REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarm = (AlarmManager) MyApllication.getContext()
                .getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pIntent);
    }
}
