/*
 * Holds one emoji string, fixed at construction, for grid click listeners.
 */
package com.elrevik.chatapp.emojiicon.emoji;

public class Emojicon {
    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
