/*
 * Shows users who liked or disliked something, each with a name, an avatar and a relative-time
 * text. getView reuses rows by keeping a ViewHolder in the view tag, and build rewrites every
 * field each time, so recycled rows carry nothing over. The list field is the same object given to
 * ArrayAdapter, so getCount and getItem read the same data.
 */
package com.elrevik.chatapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.model.Users;
import com.elrevik.chatapp.ui.activities.MyApllication;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.LocalDB;

import java.util.ArrayList;

public class LikedDislikedAdapter extends ArrayAdapter<Users> {

    private Context context;
    private ArrayList<Users> list;
    private LayoutInflater inflater;

    public LikedDislikedAdapter(Context context, ArrayList<Users> items) {
        super(context, R.layout.row_liked_disliked, items);

        this.context = context;
        this.list = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated only when nothing is available to recycle. Otherwise the cached
        // holder is fetched from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_liked_disliked, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.build(getItem(position));

        return convertView;
    }

    private class ViewHolder {

        private ImageView image;
        private TextView text_name, textViewTime;

        private ViewHolder(View view) {

            image = (ImageView) view.findViewById(R.id.img_icon);
            text_name = (TextView) view.findViewById(R.id.textView_name);
            textViewTime = (TextView) view.findViewById(R.id.textViewTime);

            text_name.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            textViewTime.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        }

        public void build(Users users) {

            // The current-user check is applied only when the user has a non-empty name. A
            // nameless entry shows its username even if it is the current user.
            if (users.getName() != null && !users.getName().isEmpty()) {

                // equals is called on the id stored in LocalDB, so that id must be non-null here.
                if (LocalDB.getInstance().getUserId(getContext()).equals(users.getId())) {
                    text_name.setText(getContext().getResources().getString(R.string.you));
                } else {
                    text_name.setText(users.getName());
                }

            } else {
                text_name.setText(users.getUsername());
            }

            if (users.getProfileImageUrl() != null && !users.getProfileImageUrl().isEmpty()) {
                AppUtils.loadUserImage(getContext(), image, users.getProfileImageUrl());
            } else {
                image.setImageResource(R.mipmap.user_default);
            }
            // The time-ago text is taken ready-made from the model, and no formatting is done in
            // the adapter.
            textViewTime.setText(users.getLikedDislikedTimeAgo());
        }
    }
}
