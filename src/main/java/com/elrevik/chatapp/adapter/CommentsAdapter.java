/*
 * Turns one wall's list of Comment objects into rows that show the author, the comment text, its
 * age and its like and dislike counts. A like or dislike tap updates the counts and flags in the
 * shared list at once and redraws the rows. It then sends a PUT request whose response text is not
 * read; the request's callbacks only re-enable the tapped view. A tap on a count fetches the users
 * behind it and shows them in a dialog, with the adapter's one progress dialog up while the fetch
 * runs. Each clickable view carries its row position as a tag, set in build, and every listener
 * reads that tag back to index the list.
 */
package com.elrevik.chatapp.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.model.Comment;
import com.elrevik.chatapp.model.Users;
import com.elrevik.chatapp.task.CallApiPut;
import com.elrevik.chatapp.task.GetLikedDislikedUsers;
import com.elrevik.chatapp.ui.activities.MyApllication;
import com.elrevik.chatapp.ui.activities.UserProfileActivity;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppDialogs;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.LocalDB;

import java.util.ArrayList;

/**
 * The same ArrayList is handed to the superclass and kept in list, so getItem and direct list
 * access in the listeners work on the same comments.
 */
public class CommentsAdapter extends ArrayAdapter<Comment> {
    private LayoutInflater inflater;
    /**
     * Listeners read and change comments in this list by position, and the redraw after a tap
     * depends on these in-place changes.
     */
    private ArrayList<Comment> list;
    /**
     * A single non-cancelable dialog per adapter, shown only while a liked or disliked user list
     * is loading; both callbacks of that request dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * Forms the wall part of every request URL built below.
     */
    private String wallId;

    public CommentsAdapter(Context context, String wallId, ArrayList<Comment> objects) {
        super(context, R.layout.row_comments, objects);
        this.wallId = wallId;
        this.list = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
    }

    @Override
    public int getCount() {
        // Counts come from the shared list, so added or removed comments show up after
        // notifyDataSetChanged.
        return list.size();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Listeners are attached once, when a row view is first inflated, so a recycled view keeps
        // its old listeners; that is why they look up the position from the view's tag rather than
        // capturing it.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_comments, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Runs for new and recycled rows alike, because a recycled view still holds the text,
        // icons and tags of whatever position it showed before.
        holder.build(getItem(position), position);
        return convertView;
    }

    /**
     * Holds one row's views and their click listeners; one instance is stored as the row view's
     * tag and reused while that view is recycled.
     */
    private class ViewHolder {
        private TextView textViewLike;
        private TextView textViewDislike;
        private TextView textViewComment;
        private TextView textViewTime;
        private TextView textUserName;
        private TextView textViewLikeCount;
        private TextView textViewDislikeCount;
        private ImageView imageUserIcon;

        private ViewHolder(View v) {

            imageUserIcon = (ImageView) v.findViewById(R.id.imageUserIcon);

            textUserName = (TextView) v.findViewById(R.id.textUserName);
            textViewComment = (TextView) v.findViewById(R.id.textViewComment);

            textViewLike = (TextView) v.findViewById(R.id.textViewLike);
            textViewDislike = (TextView) v.findViewById(R.id.textViewDislike);
            textViewTime = (TextView) v.findViewById(R.id.textViewTime);

            textUserName.setTypeface(MyApllication.ROBOTO_MEDIUM_FONT);
            textViewComment.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            textViewLike.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            textViewDislike.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            textViewComment.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            textViewTime.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

            textViewLikeCount = (TextView) v.findViewById(R.id.txt_wall_likecount);
            textViewDislikeCount = (TextView) v.findViewById(R.id.txt_wall_dislikecount);
            textViewLikeCount.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            textViewDislikeCount.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);


            // Acts only if the user has wall-post permission, the comment is not already liked and
            // the network is up. Example: a disliked comment with 3 likes and 2 dislikes becomes
            // liked with 4 likes and 1 dislike.
            textViewLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (LocalDB.getInstance().getUserWallPostPermission(getContext())) {
                        int pos = (int) v.getTag();
                        if (list != null && list.get(pos) != null && !list.get(pos).isLiked()) {
                            if (AppUtils.isInternetAvailable(getContext())) {
                                // The view stays disabled until likeComment's request reports
                                // back, so repeated taps cannot send several like requests for the
                                // same comment.
                                v.setEnabled(false);
                                Comment comment = list.get(pos);
                                if (comment.isDisliked()) {
                                    comment.setNoOfDislikes(comment.getNoOfDislikes() - 1);
                                }
                                comment.setNoOfLikes(comment.getNoOfLikes() + 1);
                                comment.setIsDisliked(false);
                                comment.setIsLiked(true);
                                list.set(pos, comment);
                                // Triggers getView and so build for the visible rows, which
                                // redraws the new counts and swaps the like and dislike icons
                                // before the server has answered.
                                notifyDataSetChanged();
                                likeComment(v, pos, list.get(pos).getId());
                            }
                        }
                    }
                }
            });
            // Mirrors the like listener: a liked comment with 5 likes and 0 dislikes becomes
            // disliked with 4 likes and 1 dislike, then disLikeComment sends the request.
            textViewDislike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (LocalDB.getInstance().getUserWallPostPermission(getContext())) {
                        int pos = (int) v.getTag();
                        if (list != null && list.get(pos) != null && !list.get(pos).isDisliked()) {
                            if (AppUtils.isInternetAvailable(getContext())) {
                                v.setEnabled(false);
                                Comment comment = list.get(pos);
                                if (comment.isLiked()) {
                                    comment.setNoOfLikes(comment.getNoOfLikes() - 1);
                                }
                                comment.setNoOfDislikes(comment.getNoOfDislikes() + 1);
                                comment.setIsDisliked(true);
                                comment.setIsLiked(false);
                                list.set(pos, comment);
                                notifyDataSetChanged();
                                disLikeComment(v, pos, list.get(pos).getId());
                            }
                        }
                    }
                }
            });

            // Opens the author's profile only when the comment has a user whose id differs from
            // the stored user id, compared case-insensitively; tapping your own avatar does
            // nothing.
            imageUserIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) v.getTag();
                    if (list.get(pos).getUser() != null && !LocalDB.getInstance().getUserId(getContext()).equalsIgnoreCase(list.get(pos).getUser().getId())) {
                        Intent i = new Intent(getContext(), UserProfileActivity.class);
                        i.putExtra("user", list.get(pos).getUser());
                        getContext().startActivity(i);
                    }
                }
            });
            // Same rule as the avatar tap, so the name and the picture lead to the same profile
            // screen.
            textUserName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) v.getTag();
                    if (list.get(pos).getUser() != null && !LocalDB.getInstance().getUserId(getContext()).equalsIgnoreCase(list.get(pos).getUser().getId())) {
                        Intent i = new Intent(getContext(), UserProfileActivity.class);
                        i.putExtra("user", list.get(pos).getUser());
                        getContext().startActivity(i);
                    }
                }
            });

            // Fetches the likers only when the count is above zero and the user has wall-post
            // permission, so a "(0)" tap makes no request.
            textViewLikeCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (LocalDB.getInstance().getUserWallPostPermission(getContext())) {
                        int pos = (int) v.getTag();
                        if ((list.get(pos).getNoOfLikes()) > 0) {
                            getLikedDislikedUsers(v, list.get(pos).getId(), true);
                        }
                    }
                }
            });

            // Same as the like count, but passes false so the dislikers' endpoint and dialog title
            // are used.
            textViewDislikeCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (LocalDB.getInstance().getUserWallPostPermission(getContext())) {
                        int pos = (int) v.getTag();
                        if ((list.get(pos).getNoOfDislikes()) > 0) {
                            getLikedDislikedUsers(v, list.get(pos).getId(), false);
                        }
                    }
                }
            });
        }

        /**
         * Sets the avatar and name tags first, so those click listeners always index the row now
         * on screen. With no user, it shows the default picture and an empty name.
         */
        public void build(Comment comments, int pos) {
            Users user = comments.getUser();
            imageUserIcon.setTag(pos);
            textUserName.setTag(pos);
            if (user != null) {
                // A null or empty image URL falls back to the bundled default picture instead of
                // trying to load nothing.
                if (user.getProfileImageUrl() != null && !user.getProfileImageUrl().isEmpty()) {
                    AppUtils.loadUserImage(getContext(), imageUserIcon, user.getProfileImageUrl());
                } else {
                    imageUserIcon.setImageResource(R.mipmap.user_default);
                }
                // The current user's own comments are labelled with the localized "you" string
                // instead of their name.
                if (LocalDB.getInstance().getUserId(getContext()).equals(user.getId())) {
                    textUserName.setText(getContext().getResources().getString(R.string.you));
                } else {
                    textUserName.setText(user.getName());
                }
            } else {
                imageUserIcon.setImageResource(R.mipmap.user_default);
                textUserName.setText("");
            }

            // Counts are wrapped in parentheses, e.g. 4 likes shows as "(4)".
            textViewLikeCount.setText("(" + String.valueOf(comments.getNoOfLikes()) + ")");
            textViewDislikeCount.setText("(" + String.valueOf(comments.getNoOfDislikes()) + ")");
            textViewTime.setText(AppUtils.getTimeAgo(getContext(), comments.getDate()));
            textViewComment.setText(comments.getComment());

            // These tags are what the like, dislike and count listeners read as their position, so
            // they must be refreshed on every bind of a recycled view.
            textViewLike.setTag(pos);
            textViewDislike.setTag(pos);
            textViewLikeCount.setTag(pos);
            textViewDislikeCount.setTag(pos);

            // The selected or plain icon is chosen on every bind, because a recycled view may
            // still show the previous comment's selection.
            if (comments.isDisliked()) {
                textViewDislike.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.dislike_comment_selected, 0, 0, 0);
            } else {
                textViewDislike.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.dislike_comment, 0, 0, 0);
            }

            if (comments.isLiked()) {
                textViewLike.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.like_comment_selected, 0, 0, 0);
            } else {
                textViewLike.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.like_comment, 0, 0, 0);
            }
        }
    }


    /**
     * Sends a PUT with no body to BASE_URL + "wall/" + wallId + "/comment/" + commentId + "/like".
     * Both callbacks only re-enable the tapped view, so the counts changed locally stay as they
     * are whether the call succeeds or fails.
     */
    private void likeComment(final View v, final int pos, String commentId) {
        if (AppUtils.isInternetAvailable(getContext())) {
            String url = AppConstants.BASE_URL + "wall/" + wallId + "/comment/" + commentId + "/like";
            // The task runs on the shared thread pool, so it does not wait behind other AsyncTasks
            // on the serial default executor.
            new CallApiPut(getContext(), url, null, new CallApiPut.CallApiListener() {
                @Override
                public void onFinish(String result) {
                    v.setEnabled(true);
                }

                @Override
                public void onException(int resCode, Exception e) {
                    v.setEnabled(true);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Same request as likeComment, but the path ends in "/dislike"; again the response is ignored
     * apart from re-enabling the tapped view.
     */
    private void disLikeComment(final View v, final int pos, String commentId) {
        if (AppUtils.isInternetAvailable(getContext())) {
            String url = AppConstants.BASE_URL + "wall/" + wallId + "/comment/" + commentId + "/dislike";
            new CallApiPut(getContext(), url, null, new CallApiPut.CallApiListener() {
                @Override
                public void onFinish(String result) {
                    v.setEnabled(true);
                }

                @Override
                public void onException(int resCode, Exception e) {
                    v.setEnabled(true);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    /**
     * Shows the progress dialog, then loads the users who liked or disliked one comment. On
     * success it lists them in a dialog under the matching title. On failure it shows a generic
     * no-response alert. With no network nothing is shown at all.
     */
    private void getLikedDislikedUsers(final View v, String commentId, boolean isLike) {

        if (AppUtils.isInternetAvailable(getContext())) {
            progressDialog.show();
            final String dialogTitle;
            String url;
            // The flag chooses both the endpoint suffix ("likedUser" or "dislikedUser") and the
            // title of the result dialog, so the two always match.
            if (isLike) {
                url = AppConstants.BASE_URL + "wall/" + wallId + "/comment/" + commentId + "/likedUser";
                dialogTitle = getContext().getResources().getString(R.string.people_liked_this);
            } else {
                url = AppConstants.BASE_URL + "wall/" + wallId + "/comment/" + commentId + "/dislikedUser";
                dialogTitle = getContext().getResources().getString(R.string.people_disliked_this);
            }

            // Both callbacks dismiss the progress dialog before opening the next dialog, so the
            // non-cancelable spinner never stays on top of the result.
            new GetLikedDislikedUsers(getContext(), url, new GetLikedDislikedUsers.CallApiListener() {
                @Override
                public void onFinish(ArrayList<Users> userList) {
                    v.setEnabled(true);
                    progressDialog.dismiss();
                    AppDialogs.getInstance().showLikedDislikedDialog(getContext(), userList, dialogTitle);
                }

                @Override
                public void onException(int resCode, Exception e) {
                    v.setEnabled(true);
                    progressDialog.dismiss();
                    AppDialogs.getInstance().displayAlert(getContext(), getContext().getResources().getString(R.string.no_response_title), getContext().getResources().getString(R.string.no_response_message));
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
