package com.elrevik.chatapp.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.elrevik.chatapp.model.Message;

public class AudioPlayer {
    private static MediaPlayer mp = null;
    public static String messageId = null;

    public static boolean play(Context c, Message msg, boolean isRec) {
        boolean isPlayed = false;

        if (isPlaying()) {
            stop();
        }

        messageId = msg.getMessageId();

        String fileName;
        if (isRec) {
            fileName = AppConstants.REC_VOICE_FOLDER_PATH + msg.getVoiceMessageFileName();
        } else {
            fileName = AppConstants.SENT_VOICE_FOLDER_PATH + msg.getVoiceMessageFileName();
        }

        mp = new MediaPlayer();
        try {
            mp.setDataSource(fileName);
            mp.setLooping(false);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                           @Override
                                           public void onCompletion(MediaPlayer mediaPlayer) {
                                               stop();
                                           }
                                       }
            );
            mp.prepare();
            mp.start();
            isPlayed = true;
        } catch (Exception e) {
            e.printStackTrace();
            mp.release();
            mp = null;
            messageId = null;
        }
        return isPlayed;
    }

    public static boolean isPlaying() {
        return mp != null ? mp.isPlaying() : false;
    }

    public static void stop() {
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
            messageId = null;
        }
    }
}
