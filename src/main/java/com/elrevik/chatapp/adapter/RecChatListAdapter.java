/*
 * Shows recent chats in an adapter-backed list, one row_recent_chat row per Message. getView
 * inflates a row only when no recycled view is given and keeps its views in a ViewHolder stored as
 * the row's tag. It then has build fill every field from the message at that position, using
 * LocalDB for the current user's ID and getTime for the clock text. notifyDataChanged swaps in a
 * new list and redraws.
 */
package com.elrevik.chatapp.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.model.Message;
import com.elrevik.chatapp.ui.activities.MyApllication;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.LocalDB;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RecChatListAdapter extends ArrayAdapter<Message> {

    /**
     * getCount and getItem read this field, not the list given to super, so replacing it changes
     * what the rows show.
     */
    private ArrayList<Message> messageList;
    private LayoutInflater inflater;

    public RecChatListAdapter(Context context, ArrayList<Message> objectList) {
        super(context, R.layout.row_recent_chat, objectList);
        messageList = objectList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

/**
 * Only this adapter's field is repointed; the list handed to super in the constructor stays as it
 * was.
 */
public void notifyDataChanged(ArrayList<Message> objectList){
        messageList = objectList;
        notifyDataSetChanged();
        }

public int getCount() {
        return messageList.size();
        }

public Message getItem(int i) {
        return messageList.get(i);
        }

public long getItemId(int i) {
        return 0L;
        }

public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Only a fresh row is inflated and given a holder; a recycled row reuses the holder from
        // its tag.
        if (convertView == null) {

        convertView = inflater.inflate(R.layout.row_recent_chat, null);

        viewHolder = new ViewHolder(convertView);
        convertView.setTag(viewHolder);

        } else {
        viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.build(getItem(position), position);

        return convertView;
        }

/**
 * Looks up a row's child views and sets their fonts once, so each later bind only sets values.
 */
private class ViewHolder {

    private TextView textView_name, timeTextView, textView_message;
    private View unreadView;
    private ImageView userImageView;
    private LinearLayout parentLayout;


    private ViewHolder(View view) {

        textView_name = (TextView) view.findViewById(R.id.textView_name);
        textView_message = (TextView) view.findViewById(R.id.textView_message);
        timeTextView = (TextView) view.findViewById(R.id.timeTextView);
        unreadView = view.findViewById(R.id.unreadView);
        userImageView = (ImageView) view.findViewById(R.id.userImageView);
        parentLayout = (LinearLayout) view.findViewById(R.id.parentLayout);

        textView_name.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        textView_message.setTypeface(MyApllication.ROBOTO_LIGHT_FONT);
        timeTextView.setTypeface(MyApllication.ROBOTO_LIGHT_FONT);
    }

    public void build(Message message, final int position) {
        // Stripes the rows: odd positions get gray_f5 and even ones white, so position 3 is gray.
        // Newer platforms read the color through ContextCompat, older ones through Resources.
        if (position % 2 == 1) {
            if (Build.VERSION.SDK_INT > 22) {
                parentLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray_f5));
            } else
                parentLayout.setBackgroundColor(getContext().getResources().getColor(R.color.gray_f5));
        } else {
            if (Build.VERSION.SDK_INT > 22) {
                parentLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            } else
                parentLayout.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        }

            // A zero timestamp sets empty text so a recycled row does not keep the previous
            // message's time.
            if (message.getTimeStamp() != 0){
                timeTextView.setText(getTime(message.getTimeStamp()));
            } else {
                timeTextView.setText("");
            }


        // A channel shows its name. Otherwise the title is the other party: if the message was
        // sent to the current user, the sender's ID is shown, else the recipient's.
        if(message.getChannelName()!=null){
            textView_name.setText(message.getChannelName());
        }else {
            String userId = message.getToUserId();
            String selfID = LocalDB.getInstance().getUserId(getContext());
            if (userId.equals(selfID)) {
                textView_name.setText(message.getFromUserId());
            } else{
                textView_name.setText(message.getToUserId());
            }

        }

        // Two marker texts are replaced with readable captions; any other text is shown as is.
        if ("groupCreated".equals(message.getMessageText())){
            textView_message.setText(getContext().getResources().getString(R.string.new_group_created));
        }else if ("EMPTY#GROUP".equals(message.getMessageText())){
            textView_message.setText("Empty group");
        }else{
            textView_message.setText(message.getMessageText());
        }

        if (message.isReaded()) {
            unreadView.setVisibility(View.GONE);
        } else {
            unreadView.setVisibility(View.VISIBLE);
        }
        // A non-empty channel icon is loaded through AppUtils. Otherwise a group or contact
        // placeholder is set, so a recycled row never keeps an old image.
        if (message.getChannelIcon()!=null && !message.getChannelIcon().isEmpty()){
            AppUtils.loadUserImage(getContext(),userImageView,message.getChannelIcon());
        }else{
            if(message.isGroup()){
                userImageView.setImageResource(R.mipmap.avatar_group);
            }else{
                userImageView.setImageResource(R.mipmap.avatar_contact);
            }

        }
    }


    }
    /**
     * Values with fewer than ten digits give an empty string. Longer values are read as
     * milliseconds and formatted as a 12-hour time with an AM/PM marker in the default zone and
     * locale, e.g. 03:45 PM.
     */
    private String getTime(long timeStamp){
        String time = "";
        if(String.valueOf(timeStamp).length() < 10){
            time="";
        } else{
            Timestamp stamp = new Timestamp(timeStamp);
            Date date = new Date(stamp.getTime());
            DateFormat df = new SimpleDateFormat("hh:mm a");
            time = df.format(date);}
        return time;
    }

    }
