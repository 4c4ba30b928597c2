/*
 * Shows the members of a group as rows with a name, an admin label and an avatar. getView inflates
 * a new row on every call and binds it through a ViewHolder. The current user's row shows the
 * "you" string, found by comparing usernames with the one stored in LocalDB. The list field is the
 * same object passed to ArrayAdapter, so changes the caller makes to it show up after
 * notifyDataSetChanged.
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
import com.elrevik.chatapp.model.GroupMember;
import com.elrevik.chatapp.ui.activities.MyApllication;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.LocalDB;

import java.util.ArrayList;

public class GroupMemberAdapter extends ArrayAdapter<GroupMember> {

  private Context context;
  private ArrayList<GroupMember> list;
  private LayoutInflater inflater;

  public GroupMemberAdapter(Context context, ArrayList<GroupMember> items) {
    super(context, R.layout.row_group_members, items);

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
    // convertView is not reused, so every call inflates and looks up a fresh row. The tag set
    // below is never read back here.
    View row = inflater.inflate(R.layout.row_group_members, null);

    ViewHolder holder = new ViewHolder(row);
    row.setTag(holder);

    holder.build(getItem(position));

    return row;
  }

  private class ViewHolder {

    private ImageView image;
    private TextView text_name, text_admin;

    private ViewHolder(View row) {

      image = (ImageView) row.findViewById(R.id.img_icon);
      text_name = (TextView) row.findViewById(R.id.textView_name);
      text_admin = (TextView) row.findViewById(R.id.text_admin);
      text_name.setTypeface(MyApllication.ROBOTO_BOLD_FONT);
      text_admin.setTypeface(MyApllication.ROBOTO_BOLD_FONT);
    }

    public void build(GroupMember member) {

      // getUsername is dereferenced directly, so every member must have a user with a non-null
      // username. Otherwise this throws before any fallback applies.
      if (member.getUser().getUsername().equals(LocalDB.getInstance().getUserName(getContext()))) {
        text_name.setText(context.getResources().getString(R.string.you));
      } else if (member.getUser().getName() != null && !member.getUser().getName().isEmpty()) {
        text_name.setText(member.getUser().getName());
      } else {
        text_name.setText(member.getUser().getUsername());
      }

      // Both branches set visibility explicitly so the label state is always set for each row.
      if (member.isOwner()) {
        text_admin.setVisibility(View.VISIBLE);
      } else {
        text_admin.setVisibility(View.GONE);
      }

      // A null or empty image URL falls back to the bundled contact avatar instead of a network
      // load.
      if (member.getUser().getProfileImageUrl() != null && !member.getUser().getProfileImageUrl().isEmpty()) {
        AppUtils.loadUserImage(getContext(), image, member.getUser().getProfileImageUrl());
      } else {
        image.setImageResource(R.mipmap.avatar_contact);
      }
    }
  }
}
