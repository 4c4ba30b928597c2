/*
 * Shows one wall post with its comments, fetched by the id passed in the launching intent, and
 * lets the user comment, like, dislike, list who liked or disliked, open the author's profile, and
 * edit or delete their own post. getWallDetail loads the post over the network and calls
 * setHeader, which binds the list header views and their click handlers and copies the post's
 * comments into the list that the adapter shows. The wall field is null until that first load
 * succeeds, and the header-bound text views are only assigned inside setHeader, so like, dislike
 * and comment-count updates depend on that load having finished. A registered receiver reloads the
 * post on "wallupdated" broadcasts, and the back action writes the edited wall into a shared list
 * at the given position before broadcasting the same action.
 */
package com.elrevik.chatapp.ui.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.adapter.CommentsAdapter;
import com.elrevik.chatapp.emojiicon.EmojiconEditText;
import com.elrevik.chatapp.emojiicon.EmojiconGridView;
import com.elrevik.chatapp.emojiicon.EmojiconsPopup;
import com.elrevik.chatapp.emojiicon.emoji.Emojicon;
import com.elrevik.chatapp.json.JSONParser;
import com.elrevik.chatapp.model.Comment;
import com.elrevik.chatapp.model.Users;
import com.elrevik.chatapp.model.Walls;
import com.elrevik.chatapp.task.CallApiDelete;
import com.elrevik.chatapp.task.CallApiGet;
import com.elrevik.chatapp.task.CallApiPost;
import com.elrevik.chatapp.task.CallApiPut;
import com.elrevik.chatapp.task.GetLikedDislikedUsers;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppDialogs;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.CleverTapUtils;
import com.elrevik.chatapp.utils.DataHolder;
import com.elrevik.chatapp.utils.LocalDB;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so a pull on the swipe layout reloads the post through onRefresh.
 */
public class WallDetailActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {


    private ListView listView;
    private CommentsAdapter commentsAdapter;
    /**
     * Id taken from the "wallId" extra; it is used in every request URL and for each reload.
     */
    private String wallId;
    private EmojiconEditText editText_comeent;
    /**
     * Stays null until getWallDetail parses a response, and is replaced on every reload; the
     * header handlers read this field, not a captured copy, so they always act on the latest load.
     */
    private Walls wall = null;
    /**
     * The same list instance is handed to CommentsAdapter, so clearing, filling or inserting into
     * it and then calling notifyDataSetChanged is how the list view is updated.
     */
    private ArrayList<Comment> commentList = new ArrayList<Comment>();
    private RelativeLayout rl_add_comment;
    /**
     * Inflated once and added as the list header; setHeader looks up its child views on every
     * load.
     */
    private View headerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressDialog progressDialog;
    /**
     * Position of this post in DataHolder's wall list, kept as the raw string extra and parsed
     * only in onBackPressed; null means there is no list entry to update.
     */
    private String pos;
    private ImageView image_addComment;

    /**
     * Assigned in setHeader, so they are null until the first successful load.
     */
    TextView textViewComment, textViewLike, textViewDislike;
    TextView textViewLikeCount, textViewDislikeCount, textViewCommentCount;
    WallUpdatedRec wallUpdatedRec = new WallUpdatedRec();
    /**
     * Action string this activity listens for and also sends from onBackPressed after storing the
     * wall.
     */
    IntentFilter wallUpdatedFilter = new IntentFilter("wallupdated");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the content view is built so the keyboard stays closed when the screen opens,
        // even though the comment box can take focus.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wall_detail);
        wallId = getIntent().getStringExtra("wallId");
        pos = getIntent().getStringExtra("pos");
        //Fetching UI ids
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_wall_detail));
        CleverTapUtils.pushEvent(this, "Wall Detail Open");
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.back_arrow));
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Inflated without a parent because ListView.addHeaderView attaches it; its contents stay
        // empty until setHeader fills them.
        headerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wall_detail_header, null);
        editText_comeent = (EmojiconEditText) findViewById(R.id.EditText_comment);
        editText_comeent.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        image_addComment = (ImageView) findViewById(R.id.image_addComment);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        rl_add_comment = (RelativeLayout) findViewById(R.id.rl_add_comment);
        listView = (ListView) findViewById(R.id.list_comments);
        // Hidden until setHeader has bound the header and comments, so a half-empty header is
        // never shown.
        listView.setVisibility(View.GONE);
        listView.addHeaderView(headerView);
        commentsAdapter = new CommentsAdapter(this, wallId, commentList);
        listView.setAdapter(commentsAdapter);
        // Without a connection nothing is loaded and wall stays null, which leaves the like,
        // dislike and count controls unbound.
        if (AppUtils.isInternetAvailable(this)) {
            getWallDetail(wallId);
        } else {
            AppDialogs.getInstance().displayAlert(this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
        }

        image_addComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addComment();
            }
        });

        final RelativeLayout rootView = (RelativeLayout) this.findViewById(R.id.rl_walldetail);
        final ImageView emojiButton = (ImageView) this.findViewById(R.id.smileImageView);
        // Give the topmost view of your activity layout hierarchy. This will be used to measure soft keyboard height
        final EmojiconsPopup popup = new EmojiconsPopup(rootView, this);
        //If the emoji popup is dismissed, change emojiButton to smiley icon
        popup.setSizeForSoftKeyboard();

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                changeEmojiKeyboardIcon(emojiButton, R.mipmap.smilery);
            }
        });

        //If the text keyboard closes, also dismiss the emoji popup
        popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

            @Override
            public void onKeyboardOpen(int keyBoardHeight) {

            }

            @Override
            public void onKeyboardClose() {
                if (popup.isShowing())
                    popup.dismiss();
            }
        });

        //On emoji clicked, add it to edittext
        popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                if (editText_comeent == null || emojicon == null) {
                    return;
                }

                // The selection bounds may come in either order, so min and max give the range to
                // replace; for example start 7 and end 3 replace characters 3 to 7 with the emoji,
                // and equal bounds insert at the cursor.
                int start = editText_comeent.getSelectionStart();
                int end = editText_comeent.getSelectionEnd();
                // A negative start means the field has no cursor, so the emoji is appended to the
                // end instead.
                if (start < 0) {
                    editText_comeent.append(emojicon.getEmoji());
                } else {
                    editText_comeent.getText().replace(Math.min(start, end),
                            Math.max(start, end), emojicon.getEmoji(), 0,
                            emojicon.getEmoji().length());
                }
            }
        });

        //On backspace clicked, emulate the KEYCODE_DEL key event
        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // Action 0 is a key-down, so dispatching this DEL event deletes one character
                // before the cursor as a hardware backspace would.
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
                editText_comeent.dispatchKeyEvent(event);
            }
        });

        // To toggle between text keyboard and emoji keyboard keyboard(Popup)
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //If popup is not showing => emoji keyboard is not visible, we need to show it
                if (!popup.isShowing()) {

                    //If keyboard is visible, simply show the emoji popup
                    if (popup.isKeyBoardOpen()) {
                        popup.showAtBottom();
                        changeEmojiKeyboardIcon(emojiButton, R.drawable.ic_action_keyboard);
                    }

                    //else, open the text keyboard first and immediately after that show the emoji popup
                    else {
                        editText_comeent.setFocusableInTouchMode(true);
                        editText_comeent.requestFocus();
                        popup.showAtBottomPending();
                        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(editText_comeent, InputMethodManager.SHOW_IMPLICIT);
                        changeEmojiKeyboardIcon(emojiButton, R.drawable.ic_action_keyboard);
                    }
                }

                //If popup is showing, simply dismiss it to show the undelying text keyboard
                else {
                    popup.dismiss();
                }
            }
        });
        // Any failure while registering is ignored; onDestroy likewise ignores failure to
        // unregister, so the two stay tolerant of each other.
        try {
            registerReceiver(wallUpdatedRec, wallUpdatedFilter);
        } catch (Exception e) {
        }
    }


    /**
     * Swaps the toggle button between the smiley and keyboard icons to show which input the next
     * tap will open.
     */
    private void changeEmojiKeyboardIcon(ImageView iconToBeChanged, int drawableResourceId) {
        iconToBeChanged.setImageResource(drawableResourceId);
    }

    /**
     * Posts the trimmed comment text to the wall's comment endpoint and, on a parsed reply, puts
     * the new comment at the top of the list and bumps the shown count.
     */
    private void addComment() {
        String text = editText_comeent.getText().toString().trim();
        // Whitespace-only input trims to empty and only produces the toast, with no request.
        if (!text.isEmpty()) {
            if (AppUtils.isInternetAvailable(this)) {
                // Disabled while the request runs so repeated taps cannot post the same comment
                // twice; both callbacks re-enable it.
                image_addComment.setEnabled(false);
                JSONObject jObj = new JSONObject();
                try {
                    jObj.put("comment", text);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String url = AppConstants.BASE_URL + "wall/" + wallId + "/comment";
                new CallApiPost(this, url, jObj.toString(), new CallApiPost.CallApiListener() {
                    @Override
                    public void onFinish(String result) {
                        CleverTapUtils.pushEvent(WallDetailActivity.this, "Wall Comment Added");
                        // When the reply does not parse into a comment the list and text box are
                        // left unchanged, but the button is still re-enabled below.
                        Comment comment = JSONParser.parseComment(result);
                        if (comment != null) {
                            // Index 0 places the newest comment first in the list.
                            commentList.add(0, comment);
                            commentsAdapter.notifyDataSetChanged();
                            editText_comeent.setText("");
                            // wall is non-null only after setHeader has run, which is also what
                            // assigns textViewCommentCount; for example 4 comments become 5 and
                            // the label reads "(5)".
                            if (wall != null) {
                                wall.setNoOfComments(wall.getNoOfComments() + 1);
                                textViewCommentCount.setText("(" + String.valueOf(wall.getNoOfComments()) + ")");
                            }
                            Toast.makeText(WallDetailActivity.this, getResources().getString(R.string.comment_posted), Toast.LENGTH_SHORT).show();

                        }
                        image_addComment.setEnabled(true);

                    }

                    @Override
                    public void onException(int responseCode, Exception e) {
                        Toast.makeText(WallDetailActivity.this, getResources().getString(R.string.failed_to_post_comment), Toast.LENGTH_SHORT).show();
                        image_addComment.setEnabled(true);

                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


            } else {
                AppDialogs.getInstance().displayAlert(this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));

            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.please_write_some_text), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the list header from wall and wires its click handlers; it must only be called after
     * wall is set, and each reload calls it again, replacing every listener and the whole comment
     * list.
     */
    private void setHeader() {
        LinearLayout rl_detail = (LinearLayout) headerView.findViewById(R.id.rl_detail);
        ImageView imageUserIcon = (ImageView) headerView.findViewById(R.id.imageUserIcon);
        ImageView wallImage = (ImageView) headerView.findViewById(R.id.wallImage);
        ImageView imageOverFlow = (ImageView) headerView.findViewById(R.id.imageOverFlow);
        TextView textUserName = (TextView) headerView.findViewById(R.id.textUserName);
        TextView textWall = (TextView) headerView.findViewById(R.id.textWall);
        textViewLike = (TextView) headerView.findViewById(R.id.textViewLike);
        textViewDislike = (TextView) headerView.findViewById(R.id.textViewDislike);
        textViewComment = (TextView) headerView.findViewById(R.id.textViewComment);
        TextView textViewTime = (TextView) headerView.findViewById(R.id.textViewTime);
        View walldatadiv = headerView.findViewById(R.id.walldatadiv);
        textUserName.setTypeface(MyApllication.ROBOTO_MEDIUM_FONT);

        textWall.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        textViewLike.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        textViewDislike.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        textViewComment.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        textViewTime.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        // These count views are looked up through the activity rather than headerView, unlike the
        // views above.
        textViewLikeCount = (TextView) findViewById(R.id.txt_wall_likecount);
        textViewDislikeCount = (TextView) findViewById(R.id.txt_wall_dislikecount);
        textViewCommentCount = (TextView) findViewById(R.id.txt_wall_commentcount);

        textViewDislikeCount.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        textViewCommentCount.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        textViewLikeCount.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        final String wallImageUrl = wall.getImage();
        String userImageUrl = null;
        if (wall.getUser() != null) {
            userImageUrl = wall.getUser().getProfileImageUrl();
        }
        if (wallImageUrl != null && !wallImageUrl.isEmpty()) {
            wallImage.setVisibility(View.VISIBLE);
            AppUtils.loadImage(this, wallImage, wallImageUrl);
            wallImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppDialogs.getInstance().showFullScreenImageDialog(WallDetailActivity.this, wallImageUrl);
                }
            });
            wallImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AppDialogs.getInstance().showImageOptionsDialog(WallDetailActivity.this, wallImageUrl);
                    return true;
                }
            });
        } else {
            wallImage.setVisibility(View.GONE);
        }
        if (wall.getUser() != null) {
            AppUtils.loadUserImage(this, imageUserIcon, userImageUrl);
            if (LocalDB.getInstance().getUserId(this).equals(wall.getUser().getId())) {
                textUserName.setText(getResources().getString(R.string.you));
            } else {
                textUserName.setText(wall.getUser().getName());
            }
        }

        // The divider view is shown only when the post has both an image and non-empty text.
        if ((wallImageUrl == null || wallImageUrl.isEmpty()) || (wall.getText() == null || wall.getText().isEmpty())) {
            walldatadiv.setVisibility(View.GONE);
        } else {
            walldatadiv.setVisibility(View.VISIBLE);

        }

        // Updates the counts locally before the request, so the screen reacts at once; an already
        // liked post ignores the tap, so there is no unlike.
        textViewLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!LocalDB.getInstance().getUserWallPostPermission(WallDetailActivity.this))
                    return;
                if (wall != null && !wall.isLiked() && AppUtils.isInternetAvailable(WallDetailActivity.this)) {
                    // Stays disabled until likeWall's request ends; if likeWall skips the request
                    // for lack of a connection, the button is not re-enabled here.
                    textViewLike.setEnabled(false);
                    // A like replaces a dislike: with likes 3, dislikes 2 and disliked set, the
                    // result is likes 4, dislikes 1, liked set and disliked cleared.
                    if (wall.isDisliked()) {
                        wall.setNoOfDislikes(wall.getNoOfDislikes() - 1);
                    }
                    wall.setNoOfLikes(wall.getNoOfLikes() + 1);
                    wall.setIsDisliked(false);
                    wall.setIsLiked(true);
                    updateLikeText();
                    WallDetailActivity.this.likeWall(wall.getId());

                }

            }
        });

        textViewDislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!LocalDB.getInstance().getUserWallPostPermission(WallDetailActivity.this))
                    return;
                // Mirror of the like handler: a dislike on a liked post moves one count from likes
                // to dislikes, and a post already disliked ignores the tap.
                if (wall != null && !wall.isDisliked() && AppUtils.isInternetAvailable(WallDetailActivity.this)) {
                    textViewDislike.setEnabled(false);
                    if (wall.isLiked()) {
                        wall.setNoOfLikes(wall.getNoOfLikes() - 1);
                    }
                    wall.setNoOfDislikes(wall.getNoOfDislikes() + 1);
                    wall.setIsDisliked(true);
                    wall.setIsLiked(false);
                    updateLikeText();

                    WallDetailActivity.this.disLikeWall(wall.getId());

                }
            }
        });

        textViewLikeCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!LocalDB.getInstance().getUserWallPostPermission(WallDetailActivity.this))
                    return;
                // The user list is requested only when the count is above zero, so an empty dialog
                // is never fetched.
                if (wall != null && wall.getNoOfLikes() > 0) {
                    getLikedDislikedUsers(v, wall.getId(), true);
                }
            }
        });

        textViewDislikeCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!LocalDB.getInstance().getUserWallPostPermission(WallDetailActivity.this))
                    return;
                if (wall != null && wall.getNoOfDislikes() > 0) {
                    getLikedDislikedUsers(v, wall.getId(), false);
                }
            }
        });

        rl_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wall != null && wall.getUser() != null) {

                    // Tapping the author area opens a profile only for other users; the current
                    // user's own posts do nothing.
                    if (!LocalDB.getInstance().getUserId(WallDetailActivity.this).equals(wall.getUser().getId())) {
                        Intent intent = new Intent(WallDetailActivity.this, UserProfileActivity.class);
                        intent.putExtra("user", wall.getUser());
                        startActivity(intent);
                    }

                }

            }
        });

        if (wall.getText() != null && !wall.getText().isEmpty()) {
            textWall.setVisibility(View.VISIBLE);
            textWall.setText(wall.getText());
        } else {
            textWall.setVisibility(View.GONE);
        }
        textViewTime.setText(AppUtils.getTimeAgo(this, wall.getDate()));
        updateLikeText();
        // Clearing first means a reload replaces the comments instead of appending duplicates of
        // those already shown.
        commentList.clear();
        commentList.addAll(wall.getComments());
        commentsAdapter.notifyDataSetChanged();
        listView.setVisibility(View.VISIBLE);
        // Users without wall-post permission see no comment box, and every header handler above
        // also returns early for them.
        if (LocalDB.getInstance().getUserWallPostPermission(this)) {
            rl_add_comment.setVisibility(View.VISIBLE);
        } else {
            rl_add_comment.setVisibility(View.GONE);
        }
        // The options menu is offered only to the post's author who also has posting permission.
        if (LocalDB.getInstance().getUserWallPostPermission(this) && wall.getUser() != null && LocalDB.getInstance().getUserId(this).equals(wall.getUser().getId())) {
            imageOverFlow.setVisibility(View.VISIBLE);
        } else {
            imageOverFlow.setVisibility(View.GONE);
        }
        imageOverFlow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!LocalDB.getInstance().getUserWallPostPermission(WallDetailActivity.this))
                    return;
                if (LocalDB.getInstance().getUserId(WallDetailActivity.this).equals(wall.getUser().getId())) {

                    PopupMenu popup = new PopupMenu(WallDetailActivity.this, v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.wall_options_owner, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.action_edit) {
                                Intent intent = new Intent(WallDetailActivity.this, AddWallActivity.class);
                                intent.putExtra("wall", wall);
                                startActivity(intent);
                            } else if (item.getItemId() == R.id.action_delete) {
                                // Delete uses the same URL as the detail fetch, sent through
                                // CallApiDelete.
                                String url = AppConstants.BASE_URL + "wall/" + wall.getId();
                                if (AppUtils.isInternetAvailable(WallDetailActivity.this)) {
                                    try {
                                        progressDialog.show();
                                    } catch (Exception e1) {
                                    }

                                    new CallApiDelete(WallDetailActivity.this, url, new CallApiDelete.CallApiListener() {
                                        @Override
                                        public void onFinish(String result) {
                                            progressDialog.dismiss();
                                            CleverTapUtils.pushEvent(WallDetailActivity.this, "Wall Removed");
                                            if (result != null) {
                                                try {
                                                    JSONObject jsonObject = new JSONObject(result);
                                                    // The screen closes only when the reply body carries
                                                    // httpStatus "200"; any other body or a parse error
                                                    // leaves the screen open with the progress dialog
                                                    // already dismissed.
                                                    if (jsonObject.has("httpStatus") && jsonObject.getString("httpStatus").equals("200")) {
                                                        // Broadcast so other screens showing walls can
                                                        // refresh after the post is gone.
                                                        Intent intent = new Intent("newwalladded");
                                                        WallDetailActivity.this.sendBroadcast(intent);
                                                        WallDetailActivity.this.finish();
                                                    }
                                                } catch (Exception e) {
                                                }

                                            }
                                        }

                                        @Override
                                        public void onException(int responseCode, Exception e) {
                                            try {
                                                progressDialog.dismiss();
                                            } catch (Exception e1) {
                                            }
                                            AppDialogs.getInstance().displayAlert(WallDetailActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
                                        }
                                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    AppDialogs.getInstance().displayAlert(WallDetailActivity.this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
                                }
                            }
                            return true;
                        }
                    });

                    popup.show();
                }
            }
        });

    }

    /**
     * Writes each count as "(n)", for example 12 likes as "(12)", and picks the selected or plain
     * icon for like and dislike from the wall's flags.
     */
    private void updateLikeText() {


        textViewLikeCount.setText("(" + String.valueOf(wall.getNoOfLikes()) + ")");
        textViewDislikeCount.setText("(" + String.valueOf(wall.getNoOfDislikes()) + ")");
        textViewCommentCount.setText("(" + String.valueOf(wall.getNoOfComments()) + ")");

        if (wall.isDisliked()) {
            textViewDislike.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.dislike_selected, 0, 0, 0);
        } else {
            textViewDislike.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.dislike, 0, 0, 0);
        }
        if (wall.isLiked()) {
            textViewLike.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.like_selected, 0, 0, 0);
        } else {
            textViewLike.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.like, 0, 0, 0);
        }
    }

    /**
     * Sends the like to the server with an empty PUT body; the counts were already changed by the
     * caller.
     */
    private void likeWall(String id) {
        if (AppUtils.isInternetAvailable(this)) {
            String url = AppConstants.BASE_URL + "wall/" + id + "/like";
            new CallApiPut(this, url, null, new CallApiPut.CallApiListener() {
                @Override
                public void onFinish(String result) {
                    CleverTapUtils.pushEvent(WallDetailActivity.this, "Wall Like");
                    textViewLike.setEnabled(true);
                }

                @Override
                public void onException(int responseCode, Exception e) {
                    // On failure the post is fetched again so the server's counts and flags
                    // overwrite the optimistic change.
                    textViewLike.setEnabled(true);
                    getWallDetail(wallId);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Same flow as likeWall against the dislike endpoint, reloading the post on failure.
     */
    private void disLikeWall(String id) {
        if (AppUtils.isInternetAvailable(this)) {
            String url = AppConstants.BASE_URL + "wall/" + id + "/dislike";
            new CallApiPut(this, url, null, new CallApiPut.CallApiListener() {
                @Override
                public void onFinish(String result) {
                    CleverTapUtils.pushEvent(WallDetailActivity.this, "Wall Dislike");
                    textViewDislike.setEnabled(true);
                }

                @Override
                public void onException(int responseCode, Exception e) {
                    textViewDislike.setEnabled(true);
                    getWallDetail(wallId);

                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Fetches the post, shows the refresh spinner while the request runs, and on success stores it
     * in wall and rebuilds the header.
     */
    private void getWallDetail(String wallId) {
        String url = AppConstants.BASE_URL + "wall/" + wallId;
        // Posted to the view's queue so the spinner change also works when the layout has not been
        // measured yet, as happens when called from onCreate.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        new CallApiGet(this, url, new CallApiGet.CallApiListener() {
            @Override
            public void onFinish(String result) {
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);

                    }
                });
                // A reply that does not parse into a wall ends the screen with an error toast,
                // since the header cannot be built without it.
                wall = JSONParser.parseWall(result);
                if (wall != null) {
                    setHeader();
                } else {
                    Toast.makeText(WallDetailActivity.this, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onException(int responseCode, Exception e) {
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);

                    }
                });
                // A 403 for a user with no introducer sends them to add one and closes this
                // screen; every other failure only shows the no-response alert and keeps the
                // current content.
                if (responseCode == 403 && !LocalDB.getInstance().getUserHasIntroducer(WallDetailActivity.this)) {
                    Intent intent = new Intent(WallDetailActivity.this, AddIntroducerActivity.class);
                    startActivity(intent);
                    finish();
                } else {

                    AppDialogs.getInstance().displayAlert(WallDetailActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
                }
            }

        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reloads the post when pulled, if online.
     */
    @Override
    public void onRefresh() {
        if (AppUtils.isInternetAvailable(this)) {
            getWallDetail(wallId);
        }
        // Queued after the post made by getWallDetail, so it runs after it; when offline it is
        // what stops the spinner the pull gesture started.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        try {
            // Writes the possibly changed wall back into the shared list at the given position and
            // broadcasts so list screens can redraw it; a non-numeric pos or an out-of-range index
            // is caught and only printed.
            if (pos != null && wall != null) {
                int position = Integer.parseInt(pos);
                DataHolder.getInstance().getWallsList().set(position, wall);
                Intent intent = new Intent("wallupdated");
                sendBroadcast(intent);
            }

        } catch (
                Exception e)

        {
            e.printStackTrace();
        }

        // When this is the only activity left, the dashboard is started on its wall tab before
        // this one finishes, so the user does not leave the app.
        if (AppUtils.isLastActivityInStack(this))

        {
            Intent i = new Intent(this, DashboardActivity.class);
            i.putExtra("isWall", true);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }

        super.

                onBackPressed();

    }

    /**
     * Shows the users who liked, when isLike is true, or disliked the post, choosing both the
     * endpoint and the dialog title from that flag.
     */
    private void getLikedDislikedUsers(View view, String id, boolean isLike) {
        if (AppUtils.isInternetAvailable(this)) {


            // The progress dialog was made non-cancelable in onCreate, so it blocks input until
            // one of the callbacks dismisses it.
            progressDialog.show();
            String url;
            String title;
            if (isLike) {
                url = AppConstants.BASE_URL + "wall/" + id + "/likedUser";
                title = getResources().getString(R.string.people_liked_this);
            } else {
                url = AppConstants.BASE_URL + "wall/" + id + "/dislikedUser";
                title = getResources().getString(R.string.people_disliked_this);
            }

            new GetLikedDislikedUsers(this, url, new GetLikedDislikedUsers.CallApiListener() {
                @Override
                public void onFinish(ArrayList<Users> usersArrayList) {
                    view.setEnabled(true);
                    progressDialog.dismiss();
                    AppDialogs.getInstance().showLikedDislikedDialog(WallDetailActivity.this, usersArrayList, title);

                }

                @Override
                public void onException(int responseCode, Exception e) {
                    view.setEnabled(true);
                    progressDialog.dismiss();
                    AppDialogs.getInstance().displayAlert(WallDetailActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));

                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Unregisters the receiver registered in onCreate; the failure is ignored when registration
     * never happened.
     */
    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(wallUpdatedRec);
        } catch (Exception e) {
        }
        super.onDestroy();

    }

    /**
     * Reloads the post whenever a "wallupdated" broadcast arrives while this activity is alive, or
     * shows the no-internet alert when offline.
     */
    public class WallUpdatedRec extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppUtils.isInternetAvailable(WallDetailActivity.this)) {
                getWallDetail(wallId);
            } else {
                AppDialogs.getInstance().displayAlert(WallDetailActivity.this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));

            }


        }

    }
}
