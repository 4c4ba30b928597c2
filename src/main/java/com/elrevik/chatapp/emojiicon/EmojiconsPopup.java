/*
 * A bottom-anchored popup that holds the emoji grid and a backspace button, sized to match the
 * soft keyboard. Its height starts at 250 dp and is replaced by the measured keyboard height once
 * setSizeForSoftKeyboard's layout listener sees the visible area shrink. That listener also tracks
 * isOpened, tells the open/close listener about changes, and shows the popup if
 * showAtBottomPending queued it. isOpened, and so any pending show, changes only after
 * setSizeForSoftKeyboard has been called. Emoji taps go to the grid's listener and backspace taps
 * to this class's own listener.
 */
package com.elrevik.chatapp.emojiicon;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.elrevik.chatapp.R;

public class EmojiconsPopup extends PopupWindow {
    private final View rootView;
    private final Context context;
    private final EmojiconGridView gridView;
    private OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;
    private OnEmojiconBackspaceClickedListener onEmojiconBackspaceClickedListener;
    private boolean isOpened;
    /**
     * A show queued by showAtBottomPending, consumed by the next layout pass that finds the
     * keyboard open.
     */
    private boolean pendingOpen;
    private int keyBoardHeight;

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();
    }

    // rootView: the topmost view of the activity layout, measured to find the soft keyboard height.
    public EmojiconsPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.emojicons_popup, null);
        gridView = (EmojiconGridView) view.findViewById(R.id.emojis_grid);
        view.findViewById(R.id.emojis_backspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onEmojiconBackspaceClickedListener != null) {
                    onEmojiconBackspaceClickedListener.onEmojiconBackspaceClicked(v);
                }
            }
        });
        setContentView(view);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Converts dp to px; for example, density 2.0 gives 500 px, used until a real keyboard
        // height is measured.
        keyBoardHeight = (int) (250 * context.getResources().getDisplayMetrics().density);
        setSize(ViewGroup.LayoutParams.MATCH_PARENT, keyBoardHeight);
    }

    // Watches the root view's layout: when the visible area shrinks by more than 100 px the keyboard is open.
    public void setSizeForSoftKeyboard() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                // Root height minus visible frame height minus status bar; for example, 1920 -
                // 1100 - 75 = 745 px of keyboard, and near 0 when the keyboard is closed.
                int heightDifference = screenHeight - (r.bottom - r.top) - getStatusBarHeight();
                if (heightDifference > 100) {
                    keyBoardHeight = heightDifference;
                    // PopupWindow applies a new width and height the next time the popup is shown,
                    // not to one that is already showing.
                    setSize(ViewGroup.LayoutParams.MATCH_PARENT, keyBoardHeight);
                    // onKeyboardOpen fires only on the change from closed to open, while the
                    // height above is refreshed on every qualifying layout pass.
                    if (!isOpened && onSoftKeyboardOpenCloseListener != null) {
                        onSoftKeyboardOpenCloseListener.onKeyboardOpen(keyBoardHeight);
                    }
                    isOpened = true;
                    // isOpened is already true here, so the pending show runs once and the flag is
                    // then cleared.
                    if (pendingOpen) {
                        showAtBottom();
                        pendingOpen = false;
                    }
                } else if (isOpened) {
                    isOpened = false;
                    if (onSoftKeyboardOpenCloseListener != null) {
                        onSoftKeyboardOpenCloseListener.onKeyboardClose();
                    }
                }
            }
        });
    }

    private int getStatusBarHeight() {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is absent, which gives a status bar height of
        // 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    private void setSize(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    public boolean isKeyBoardOpen() {
        return isOpened;
    }

    public void showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    // Shows the popup now if the keyboard is open, otherwise as soon as it opens.
    public void showAtBottomPending() {
        if (isKeyBoardOpen()) showAtBottom();
        else pendingOpen = true;
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        onSoftKeyboardOpenCloseListener = listener;
    }

    public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
        gridView.setOnEmojiconClickedListener(listener);
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        onEmojiconBackspaceClickedListener = listener;
    }
}
