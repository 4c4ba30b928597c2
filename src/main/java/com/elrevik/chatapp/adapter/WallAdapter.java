/*
 * Shows a list of Walls posts as rows, and reuses each row's views through a ViewHolder kept as
 * the row's tag. getView passes each item and its position to ViewHolder.build. build fills the
 * row and stores the position as the tag of the clickable views, and the listeners, set up once
 * per holder, read that tag back to find the list entry. Like and dislike change the shared list
 * first and then send a PUT request, the owner's delete sends a DELETE and removes the entry on
 * success, and the count labels fetch the users who reacted. The caller drives paging through
 * setLoading and OnLoadMoreListener.
 */
package com.elrevik.chatapp.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.model.Users;
import com.elrevik.chatapp.model.Walls;
import com.elrevik.chatapp.task.CallApiDelete;
import com.elrevik.chatapp.task.CallApiPut;
import com.elrevik.chatapp.task.GetLikedDislikedUsers;
import com.elrevik.chatapp.ui.activities.AddWallActivity;
import com.elrevik.chatapp.ui.activities.MyApllication;
import com.elrevik.chatapp.ui.activities.UserProfileActivity;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppDialogs;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.CleverTapUtils;
import com.elrevik.chatapp.utils.LocalDB;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The adapter keeps its own reference to the same list it gives to ArrayAdapter, so set and remove
 * calls on list are seen by getItem and getCount without copying.
 */
public class WallAdapter extends ArrayAdapter<Walls> {


    /**
     * One dialog that the user cannot cancel, built from the constructor's context and shared by
     * the delete request and the reacting-users request; each request shows it first and dismisses
     * it in its callbacks.
     */
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    /**
     * Starts false; while it is true, build does not call onLoadMoreListener. Only setLoading
     * changes it.
     */
    private boolean loading;
    private ArrayList<Walls> list;


    /**
     * The context is used at once to get the inflater and build the progress dialog, so the dialog
     * lives as long as this adapter.
     */
    public WallAdapter(Context context,ArrayList<Walls> list) {
        super(context, R.layout.row_walls,list);
        this.list=list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
    }

    @Override
    public int getCount() {
        // Reads list directly, so the list given to the constructor must not be null.
        return list.size();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView==null) {
            // Only a newly inflated row builds a holder, which also attaches all click listeners;
            // a recycled row reuses its holder, and build only rebinds data.
            convertView=inflater.inflate(R.layout.row_walls, null);
            holder=new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder=(ViewHolder) convertView.getTag();
        }
        // The position is passed along so build can tag the clickable views with it for the
        // listeners.
        holder.build(getItem(position),position);
        return convertView;
    }

    /**
     * Caches one row's views and installs its listeners once. The listeners do not capture an
     * item; they read the position tag when clicked, so a recycled row acts on whatever item it
     * currently shows.
     */
    private class ViewHolder{
        protected TextView textUserName,textWall,textViewLike,textViewDislike,textViewComment,textViewTime;
        protected TextView textViewLikeCount,textViewDislikeCount,textViewCommentCount;
        protected ImageView imageOverFlow;
         protected ImageView wallImage;
        protected View walldatadiv;
        protected LinearLayout rl_detail;
        protected ImageView imageUserIcon;
        private ViewHolder (View itemView){
            rl_detail=(LinearLayout)itemView.findViewById(R.id.rl_detail);
            imageUserIcon=(ImageView) itemView.findViewById(R.id.imageUserIcon);
            wallImage=(ImageView) itemView.findViewById(R.id.wallImage);
            textUserName =(TextView)itemView.findViewById(R.id.textUserName);
            textWall=(TextView)itemView.findViewById(R.id.textWall);
            textViewLike=(TextView)itemView.findViewById(R.id.textViewLike);
            textViewDislike=(TextView)itemView.findViewById(R.id.textViewDislike);
            textViewComment=(TextView)itemView.findViewById(R.id.textViewComment);
            textViewTime=(TextView)itemView.findViewById(R.id.textViewTime);
            imageOverFlow=(ImageView)itemView.findViewById(R.id.imageOverFlow);
            walldatadiv = itemView.findViewById(R.id.walldatadiv);
            // Fonts come from static fields on MyApllication and are applied once per inflated
            // row, not on every bind.
            textUserName.setTypeface(MyApllication.ROBOTO_MEDIUM_FONT);
            textWall.setTypeface(MyApllication.ROBOTO_MEDIUM_FONT);
            textViewLike.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            textViewDislike.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            textViewComment.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            textViewTime.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            textViewLikeCount =(TextView) itemView.findViewById(R.id.txt_wall_likecount);
            textViewDislikeCount =(TextView) itemView.findViewById(R.id.txt_wall_dislikecount);
            textViewCommentCount =(TextView) itemView.findViewById(R.id.txt_wall_commentcount);

            textViewDislikeCount.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            textViewCommentCount.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            textViewLikeCount.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            textViewLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The like, dislike, overflow and count actions all do nothing unless LocalDB
                    // grants the wall-post permission; the row-detail tap is the only action
                    // without this check.
                    if (LocalDB.getInstance().getUserWallPostPermission(getContext())){
                        int pos=(Integer)v.getTag();
                        // A post that is already liked is ignored. Otherwise the counts change
                        // locally before the request. Example: 3 likes, 2 dislikes, currently
                        // disliked becomes 4 likes, 1 dislike, liked true and disliked false.
                        if (list!=null && list.get(pos)!=null && !list.get(pos).isLiked()){
                            if (AppUtils.isInternetAvailable(getContext())){
                                Walls walls=list.get(pos);
                                if (walls.isDisliked()){
                                    walls.setNoOfDislikes(walls.getNoOfDislikes()-1);
                                }
                                walls.setNoOfLikes(walls.getNoOfLikes()+1);
                                walls.setIsDisliked(false);
                                walls.setIsLiked(true);
                                // The entry is the same object that was changed in place;
                                // notifyDataSetChanged makes build redraw the counts and icons.
                                list.set(pos,walls);
                                notifyDataSetChanged();
                                // likeWall sets the tapped view enabled again in both of its
                                // callbacks, and nothing here changes the local counts back.
                                likeWall(v,list.get(pos).getId());
                            }
                        }
                    }
                }
            });
            textViewDislike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (LocalDB.getInstance().getUserWallPostPermission(getContext())){
                        int pos=(Integer)v.getTag();
                        // This is the mirror of like. Example: 3 likes, 2 dislikes, currently
                        // liked becomes 2 likes, 3 dislikes, disliked true and liked false.
                        if (list!=null && list.get(pos)!=null && !list.get(pos).isDisliked()){
                            if (AppUtils.isInternetAvailable(getContext())){
                                Walls walls=list.get(pos);
                                if (walls.isLiked()){
                                    walls.setNoOfLikes(walls.getNoOfLikes()-1);
                                }
                                walls.setNoOfDislikes(walls.getNoOfDislikes()+1);
                                walls.setIsDisliked(true);
                                walls.setIsLiked(false);
                                list.set(pos,walls);
                                notifyDataSetChanged();
                                // The dislike view stays disabled until a disLikeWall callback
                                // enables it again.
                                v.setEnabled(false);
                                disLikeWall(v, list.get(pos).getId());
                            }
                        }
                    }
                }
            });
            imageOverFlow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (LocalDB.getInstance().getUserWallPostPermission(getContext())){
                        // pos and walls are final because the popup listener runs later; delete
                        // removes the entry at this captured position.
                        final int pos=(Integer)v.getTag();
                        final Walls walls= list.get(pos);
                        // Only the author, whose LocalDB user id equals the post's user id, gets
                        // the owner menu; build also hides the icon for other users.
                        if (walls!=null && LocalDB.getInstance().getUserId(getContext()).equals(walls.getUser().getId())){
                            PopupMenu popup = new PopupMenu(getContext(), v);
                            popup.getMenuInflater().inflate(R.menu.wall_options_owner, popup.getMenu());
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    if (item.getItemId()==R.id.action_edit){
                                        Intent intent = new Intent(getContext(), AddWallActivity.class);
                                        // The whole Walls object goes into the "wall" extra, which
                                        // requires Walls to be Serializable or Parcelable for
                                        // putExtra to accept it.
                                        intent.putExtra("wall",walls);
                                        getContext().startActivity(intent);
                                    }
                                    else if (item.getItemId()==R.id.action_delete){
                                        final String url= AppConstants.BASE_URL + "wall/"+walls.getId();
                                        if (AppUtils.isInternetAvailable(getContext())){
                                            // Any exception from show is swallowed so the DELETE
                                            // request is still sent.
                                            try{
                                                progressDialog.show();
                                            } catch (Exception e){

                                            }
                                            new CallApiDelete(getContext(), url, new CallApiDelete.CallApiListener() {
                                                @Override
                                                public void onFinish(String result) {
                                                    progressDialog.dismiss();
                                                    // The "Wall Removed" event is pushed whenever the
                                                    // request finishes, whether or not the server
                                                    // reports success.
                                                    CleverTapUtils.pushEvent(getContext(),"Wall Removed");
                                                    if (result!=null){
                                                        try{
                                                            JSONObject jsonObject=new JSONObject(result);
                                                            // Success requires a JSON body whose httpStatus is
                                                            // the string "200". A null result, a different
                                                            // status, a missing key or a parse error all fall
                                                            // through to the no-response alert below.
                                                            if (jsonObject.has("httpStatus") && jsonObject.getString("httpStatus").equals("200")){
                                                                // The entry is removed locally, and the
                                                                // "newwalladded" broadcast lets other registered
                                                                // receivers refresh.
                                                                list.remove(pos);
                                                                notifyDataSetChanged();
                                                                getContext().sendBroadcast(new Intent("newwalladded"));
                                                                // Returning here skips the failure alert.
                                                                return;
                                                            }
                                                        }
                                                        catch (Exception ex){

                                                        }
                                                    }
                                                    AppDialogs.getInstance().displayAlert(getContext(), getContext().getResources().getString(R.string.no_response_title), getContext().getResources().getString(R.string.no_response_message));
                                                }

                                                @Override
                                                public void onException(int responseCode, Exception exception) {
                                                    // dismiss is guarded the same way as show, so the
                                                    // alert is still shown if it throws.
                                                    try{
                                                        progressDialog.dismiss();
                                                    } catch (Exception e){

                                                    }
                                                    AppDialogs.getInstance().displayAlert(getContext(), getContext().getResources().getString(R.string.no_response_title), getContext().getResources().getString(R.string.no_response_message));
                                                }
                                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                        else{
                                            // With no connection, no request is sent and the
                                            // dialog is never shown.
                                            AppDialogs.getInstance().displayAlert(getContext(), getContext().getResources().getString(R.string.no_internet_title), getContext().getResources().getString(R.string.no_internet_message));
                                        }
                                    }
                                    // True is returned for every item, so any menu click counts as
                                    // handled.
                                    return true;
                                }
                            });
                            popup.show();
                        }
                    }
                }
            });
            textViewLikeCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count labels open the list of users who liked or disliked the post.
                    if (LocalDB.getInstance().getUserWallPostPermission(getContext())){
                        int pos=(Integer)v.getTag();
                        Walls walls = list.get(pos);
                        // A zero count does nothing. Example: a label showing "(0)" likes sends no
                        // request.
                        if (walls != null && walls.getNoOfLikes() > 0) {
                            getLikedDislikedUsers(v, list.get(pos).getId(), true);
                        }
                    }
                }
            });
            textViewDislikeCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (LocalDB.getInstance().getUserWallPostPermission(getContext())){
                        int pos=(Integer)v.getTag();
                        Walls walls = list.get(pos);
                        if (walls != null && walls.getNoOfDislikes() > 0) {
                            getLikedDislikedUsers(v, list.get(pos).getId(), false);
                        }
                    }
                }
            });
            rl_detail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This tap is not gated by the permission; it opens the author's profile with
                    // the Users object as the "user" extra, unless the author is the current user,
                    // compared without regard to case.
                    int pos=(Integer)v.getTag();
                    Walls walls = list.get(pos);
                    if (walls != null && walls.getUser() != null && !LocalDB.getInstance().getUserId(getContext()).equalsIgnoreCase(walls.getUser().getId())) {
                        Intent intent=new Intent(getContext(), UserProfileActivity.class);
                        intent.putExtra("user", walls.getUser());
                        getContext().startActivity(intent);
                    }
                }
            });

        }

        /**
         * Does nothing for a null item. Otherwise it rebinds every view, because a recycled row
         * still shows the previous item's images, icons and visibilities.
         */
        public void build(Walls walls,int pos){
            if (walls!=null){
                // The row-detail tag is set here, and the other clickable views are tagged below;
                // each listener depends on these tags.
                rl_detail.setTag(pos);
                String wallImageUrl=walls.getImage();
                String userImageUrl=null;
                if (walls.getUser()!=null){
                    userImageUrl=walls.getUser().getProfileImageUrl();
                }
                // The post image view is shown only for a non-empty URL. Example: a text-only post
                // hides wallImage.
                if (wallImageUrl != null && !wallImageUrl.isEmpty()) {
                    wallImage.setVisibility(View.VISIBLE);
                    if (wallImageUrl != null && !wallImageUrl.isEmpty()) {
                        AppUtils.loadUserImage(getContext(), wallImage, wallImageUrl);
                    } else {
                        wallImage.setImageResource(R.mipmap.placeholder_icon);
                    }
                }
                else{
                    wallImage.setVisibility(View.GONE);
                }
                if (walls.getUser() !=null){
                    if (userImageUrl != null && !userImageUrl.isEmpty()) {
                        AppUtils.loadUserImage(getContext(), imageUserIcon, userImageUrl);
                    } else {
                        imageUserIcon.setImageResource(R.mipmap.user_default);
                    }
                    // The current user's own posts are labelled with the "you" string instead of
                    // the author's name.
                    if (LocalDB.getInstance().getUserId(getContext()).equals(walls.getUser().getId())){
                        textUserName.setText(getContext().getResources().getString(R.string.you));
                    }
                    else{
                        textUserName.setText(walls.getUser().getName());
                    }
                }

                // The overflow icon shows only when the user has the permission and is the post's
                // author, which matches the check in its click listener.
                if (LocalDB.getInstance().getUserWallPostPermission(getContext()) && walls.getUser()!=null && LocalDB.getInstance().getUserId(getContext()).equals(walls.getUser().getId())){
                    imageOverFlow.setVisibility(View.VISIBLE);
                }
                else {
                    imageOverFlow.setVisibility(View.GONE);
                }

                imageOverFlow.setTag(pos);
                textViewLike.setTag(pos);
                textViewDislike.setTag(pos);
                textViewLikeCount.setTag(pos);
                textViewDislikeCount.setTag(pos);

                    if (walls.getText() != null && !walls.getText().isEmpty()) {
                        textWall.setVisibility(View.VISIBLE);
                        textWall.setText(walls.getText());
                    } else {
                        textWall.setVisibility(View.GONE);
                    }

                    // walldatadiv is visible only when the post has both an image and text.
                    // Example: text only gives textWall visible, wallImage gone and walldatadiv
                    // gone.
                    if ((wallImageUrl != null && !wallImageUrl.isEmpty()) && (walls.getText() != null && !walls.getText().isEmpty())){
                        walldatadiv.setVisibility(View.VISIBLE);
                    }
                    else{
                        walldatadiv.setVisibility(View.GONE);
                    }
                    // Counts are shown in parentheses. Example: 4 likes gives "(4)".
                    textViewLikeCount.setText("("+String.valueOf(walls.getNoOfLikes())+")");
                    textViewDislikeCount.setText("("+String.valueOf(walls.getNoOfDislikes())+")");
                    textViewCommentCount.setText("("+String.valueOf(walls.getNoOfComments())+")");

                    // Both icons are set on every bind so a recycled row never keeps another
                    // post's selected state.
                    if (walls.isDisliked()){
                        textViewDislike.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.dislike_selected, 0, 0, 0);
                    }else{
                        textViewDislike.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.dislike,0,0,0);
                    }
                    if (walls.isLiked()){
                        textViewLike.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.like_selected, 0, 0, 0);
                    }else{
                        textViewLike.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.like,0,0,0);
                    }
                    textViewTime.setText(AppUtils.getTimeAgo(getContext(),walls.getDate()));
                // request the next page once the last row is shown
                if (!loading && pos==list.size()-1 && onLoadMoreListener!=null) {
                    onLoadMoreListener.onLoadMore();
                }

            }

        }
    }

    /**
     * Implemented by the caller to fetch and append the next page when the last row is bound.
     */
    public interface OnLoadMoreListener{
        public void onLoadMore();
    }

    private OnLoadMoreListener onLoadMoreListener;

    /**
     * The caller sets this to true while a page request is in flight and to false once it is done.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Sends a PUT with no body to BASE_URL + "wall/" + wallId + "/like". Example: id "abc" gives
     * BASE_URL + "wall/abc/like". The response body is not read; onFinish pushes the "Wall Like"
     * event, and both callbacks enable the view again. If the device is offline by now, no request
     * is sent and the local change stays.
     */
    private void likeWall(final View view, String wallId) {
        if (AppUtils.isInternetAvailable(getContext())){
            String url = AppConstants.BASE_URL + "wall/" + wallId + "/like";
            new CallApiPut(getContext(), url, null, new CallApiPut.CallApiListener() {
                @Override
                public void onFinish(String result) {
                    CleverTapUtils.pushEvent(getContext(),"Wall Like");
                    view.setEnabled(true);
                }

                @Override
                public void onException(int responseCode, Exception exception) {
                    view.setEnabled(true);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Same as likeWall but uses the "/dislike" path and the "Wall Dislike" event. Its callbacks
     * enable the dislike view again after the listener disabled it.
     */
    private void disLikeWall(final View view, String wallId) {
        if (AppUtils.isInternetAvailable(getContext())){
            String url = AppConstants.BASE_URL + "wall/" + wallId + "/dislike";
            new CallApiPut(getContext(), url, null, new CallApiPut.CallApiListener() {
                @Override
                public void onFinish(String result) {
                    CleverTapUtils.pushEvent(getContext(),"Wall Dislike");
                    view.setEnabled(true);
                }

                @Override
                public void onException(int responseCode, Exception exception) {
                    view.setEnabled(true);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Picks the endpoint and the dialog heading from isLike. Example: false gives BASE_URL +
     * "wall/" + wallId + "/dislikedUser" and the people_disliked_this heading. The progress dialog
     * covers the request; on success the users are shown in a list dialog, and on failure the
     * no-response alert appears.
     */
    private void getLikedDislikedUsers(final View view, String wallId, boolean isLike){
        if (AppUtils.isInternetAvailable(getContext())){
            progressDialog.show();
            final String url;
            final String heading;
            if (isLike){
                url= AppConstants.BASE_URL + "wall/" + wallId + "/likedUser";
                heading=getContext().getResources().getString(R.string.people_liked_this);
            }
            else{
                url= AppConstants.BASE_URL + "wall/" + wallId + "/dislikedUser";
                heading=getContext().getResources().getString(R.string.people_disliked_this);
            }
            new GetLikedDislikedUsers(getContext(), url, new GetLikedDislikedUsers.CallApiListener() {
                @Override
                public void onFinish(ArrayList<Users> usersArrayList) {
                    view.setEnabled(true);
                    progressDialog.dismiss();
                    AppDialogs.getInstance().showLikedDislikedDialog(getContext(),usersArrayList,heading);
                }

                @Override
                public void onException(int responseCode, Exception exception) {
                    view.setEnabled(true);
                    progressDialog.dismiss();
                    AppDialogs.getInstance().displayAlert(getContext(), getContext().getResources().getString(R.string.no_response_title), getContext().getResources().getString(R.string.no_response_message));
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

}
