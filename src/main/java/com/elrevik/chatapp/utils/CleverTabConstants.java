/*
 * Analytics event names as interface constants, implicitly public static final, so each event is
 * reported under one exact human-readable string such as Wall Posted.
 */
package com.elrevik.chatapp.utils;

public interface CleverTabConstants {

    String USER_SIGN_UP = "User Sign Up";
    String CHAT_ACTIVITY_OPEN = "Chat Screen Open";
    String WALL_DETAIL_OPEN = "Wall Detail Open";
    String CHAT_MESSAGE_SENT = "Chat Message Sent";
    String CHAT_VOICE_MESSAGE_SENT = "Voice Message Sent";
    String WALL_POSTED = "Wall Posted";
    String WALL_EDITED = "Wall Edited";
    String WALL_COMMENT_ADDED = "Wall Comment Added";
    String WALL_DISLIKED = "Wall Dislike";
    String WALL_LIKED = "Wall Like";
    String WALL_REMOVED = "Wall Removed";
    String USER_SUBSCRIBE = "User Subscribe";
    String WALLET_TRANSFER = "Wallet Transfer";
    String USER_LOGGED_IN = "User Log In";

}
