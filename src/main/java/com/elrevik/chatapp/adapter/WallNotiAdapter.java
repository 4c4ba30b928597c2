/*
 * Shows WallNotification items as notification rows, keeping a ViewHolder as each row's tag. build
 * sets the message text and relative time, gives read and unread entries different backgrounds,
 * and loads the sender's avatar. It then asks OnLoadMoreListener for the next page when the last
 * row is bound and loading is false. getText chooses the message from the notification's wallText
 * kind; for a new post it also uses whether the post has an image and the sender's gender.
 */
package com.elrevik.chatapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.model.Users;
import com.elrevik.chatapp.model.WallNotification;
import com.elrevik.chatapp.utils.AppUtils;

import java.util.ArrayList;

public class WallNotiAdapter extends ArrayAdapter<WallNotification> {

    private LayoutInflater inflater;
    private boolean loading;
    private ArrayList<WallNotification> list;

    /**
     * The list reference is shared with ArrayAdapter, so getItem and getCount read the same
     * entries.
     */
    public WallNotiAdapter(Context context,ArrayList<WallNotification> list) {
        super(context, R.layout.row_notifications,list);
        this.list=list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView==null) {
            convertView=inflater.inflate(R.layout.row_notifications, null);
            holder=new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder=(ViewHolder) convertView.getTag();
        }
        // The position is passed so build can tell when the last row is bound.
        holder.build(getItem(position), position);
        return convertView;
    }

    private class ViewHolder{
        private TextView textView_text,textView_time;
        private ImageView image;
        private LinearLayout ll_bg;

        private ViewHolder(View itemView) {
            image=(ImageView)itemView.findViewById(R.id.img_icon);
            textView_text=(TextView)itemView.findViewById(R.id.textView_text);
            textView_time=(TextView)itemView.findViewById(R.id.textView_time);
            ll_bg=(LinearLayout)itemView.findViewById(R.id.ll_bg);
        }

        public void build(WallNotification wallNotification,int pos) {
            textView_text.setText(getText(wallNotification));
            textView_time.setText(wallNotification.getTimeAgo());
            // Read entries get a white background and unread ones get gray_f5, so each bind must
            // set it because rows are recycled.
            if (wallNotification.isReaded()){
                ll_bg.setBackgroundColor(Color.WHITE);
            }
            else{
                ll_bg.setBackgroundColor(getContext().getResources().getColor(R.color.gray_f5));
            }
            // The avatar_contact fallback is used both when there is no user and when the image
            // URL is null or empty.
            Users user=wallNotification.getUser();
            if (user!=null){
                if (user.getProfileImageUrl()!=null && !user.getProfileImageUrl().isEmpty()){
                    AppUtils.loadUserImage(getContext(),image,user.getProfileImageUrl());
                }
                else{
                    image.setImageResource(R.mipmap.avatar_contact);
                }
            }
            else{
                image.setImageResource(R.mipmap.avatar_contact);
            }
            // Same paging rule as the wall list: the last position calls onLoadMore, and the
            // caller keeps loading true until the page arrives so rebinds do not call it again.
            if (!loading && pos==list.size()-1 && onLoadMoreListener!=null) {
                onLoadMoreListener.onLoadMore();
            }
        }
        /**
         * The kind names are matched with case-sensitive equals. Example: "wallLiked" gives the
         * user's name, a space, then liked_your_wall_post. A gender of "female" in any case picks
         * the "her" strings; any other gender, including null, picks "his".
         */
        private String getText(WallNotification wallNotification){
            String msg=null;
            Users user=wallNotification.getUser();
            if (user!=null){
                if ("wallPosted".equals(wallNotification.getWallText())) {
                    if (wallNotification.isHaveImage()){
                        if (user!=null && "female".equalsIgnoreCase(user.getGender())){
                            msg=user.getName()+" "+getContext().getResources().getString(R.string.has_posted_a_picture_in_her_wall_post);
                        }
                        else{
                            msg=user.getName()+" "+getContext().getResources().getString(R.string.has_posted_a_picture_in_his_wall_post);
                        }
                    }
                    else{
                        if (user!=null && "female".equalsIgnoreCase(user.getGender())){
                            msg=user.getName()+" "+getContext().getResources().getString(R.string.has_posted_a_message_in_her_wall_post);
                        }
                        else{
                            msg=user.getName()+" "+getContext().getResources().getString(R.string.has_posted_a_message_in_his_wall_post);
                        }
                    }
                }
                else if ("wallLiked".equals(wallNotification.getWallText())) {
                    msg=user.getName()+" "+getContext().getResources().getString(R.string.liked_your_wall_post);
                }
                else if ("walldisLiked".equals(wallNotification.getWallText())) {
                    msg=user.getName()+" "+getContext().getResources().getString(R.string.disliked_your_wall_post);
                }
                else if ("commentPostedForWall".equals(wallNotification.getWallText())) {
                    msg=user.getName()+" "+getContext().getResources().getString(R.string.commented_on_your_wall_post);
                }
            }
            // A null user or an unknown kind leaves msg null, so wall_created_msg is used; the
            // returned text is never null.
            if (msg==null){
                msg=getContext().getResources().getString(R.string.wall_created_msg);
            }
            return msg;
        }
    }

    public interface OnLoadMoreListener{
        public void onLoadMore();
    }

    private OnLoadMoreListener onLoadMoreListener;

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

}
