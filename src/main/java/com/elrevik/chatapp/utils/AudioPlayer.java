/*
 * Plays one voice message at a time through a single static MediaPlayer. While it plays, messageId
 * names that message so other code can tell which one is active; play, isPlaying and stop all
 * share this state.
 */
package com.elrevik.chatapp.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.elrevik.chatapp.model.Message;

public class AudioPlayer {
    private static MediaPlayer mediaPlayer = null;
    public static String messageId = null;

    public static boolean play(Context context, Message msg, boolean isRec) {
        boolean isPlayed = false;

        // Starting a new message first stops and releases any current playback.
        if (isPlaying()) {
            stop();
        }

        messageId = msg.getMessageId();

        String fileName;
        // isRec picks the received or sent voice folder, and the message's file name is appended
        // to that path.
        if (isRec) {
            fileName = AppConstants.REC_VOICE_FOLDER_PATH + msg.getVoiceMessageFileName();
        } else {
            fileName = AppConstants.SENT_VOICE_FOLDER_PATH + msg.getVoiceMessageFileName();
        }

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(fileName);
            mediaPlayer.setLooping(false);
            // When playback ends on its own, stop runs, so the player is released and messageId
            // cleared without any caller action.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                           @Override
                                           public void onCompletion(MediaPlayer mediaPlayer) {
                                               stop();
                                           }
                                       }
            );
            mediaPlayer.prepare();
            mediaPlayer.start();
            isPlayed = true;
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            messageId = null;
        }
        return isPlayed;
    }

    public static boolean isPlaying() {
        return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
    }

    public static void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            messageId = null;
        }
    }
}
