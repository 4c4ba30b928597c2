/*
 * Shows a fixed set of emoji in a grid and reports the tapped one. The constructor turns each code
 * point into a String and binds the strings to an ArrayAdapter using the emojicon_item layout. On
 * an item click it wraps the string at that position in an Emojicon and passes it to the
 * registered listener. Taps made before a listener is set are dropped.
 */
package com.elrevik.chatapp.emojiicon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.emojiicon.emoji.Emojicon;

public class EmojiconGridView extends GridView {
    /**
     * Each entry becomes one grid cell, in this order; values above 0xFFFF become a two-char
     * surrogate pair, the rest a single char.
     */
    private static final int[] CODE_POINTS = {
            0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609,
            0x1F60A, 0x1F60B, 0x1F60D, 0x1F60E, 0x1F618, 0x1F61C, 0x1F61D, 0x1F610,
            0x1F611, 0x1F612, 0x1F614, 0x1F61E, 0x1F622, 0x1F623, 0x1F625, 0x1F62D,
            0x1F620, 0x1F621, 0x1F631, 0x1F633, 0x1F634, 0x1F637, 0x1F607, 0x1F608,
            0x1F44D, 0x1F44E, 0x1F44F, 0x1F64F, 0x1F44B, 0x1F44C, 0x270C, 0x1F4AA,
            0x2764, 0x1F494, 0x1F525, 0x1F389, 0x1F382, 0x1F381, 0x2B50, 0x1F31F,
            0x2600, 0x1F319, 0x1F308, 0x1F339, 0x1F340, 0x2615, 0x1F355, 0x1F37A
    };

    private OnEmojiconClickedListener onEmojiconClickedListener;

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    public EmojiconGridView(Context context) {
        // Delegates with null attrs, so both constructors build the same adapter.
        this(context, null);
    }

    public EmojiconGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The click handler reads this same array, so an item position maps straight to the string
        // shown in that cell.
        final String[] emojis = new String[CODE_POINTS.length];
        for (int i = 0; i < CODE_POINTS.length; i++) {
            emojis[i] = new String(Character.toChars(CODE_POINTS[i]));
        }
        setAdapter(new ArrayAdapter<>(context, R.layout.emojicon_item, emojis));
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onEmojiconClickedListener != null) {
                    onEmojiconClickedListener.onEmojiconClicked(new Emojicon(emojis[position]));
                }
            }
        });
    }

    public void setOnEmojiconClickedListener(OnEmojiconClickedListener listener) {
        onEmojiconClickedListener = listener;
    }
}
