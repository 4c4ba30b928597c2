/*
 * Binds a list of chat messages to list rows of three kinds: day headers, the current user's
 * messages and other people's messages. Voice messages get a control icon whose look follows their
 * stored media status. getView picks the layout and hands binding to headerRow, userChat or
 * friendChat. All rows share one MediaPlayer and the id of the message it plays, so only one voice
 * message plays at a time and rows use that pair to choose a pause or play icon. Click handlers
 * and S3 transfer callbacks write each status change to the database and to the in-memory Message,
 * then refresh the list.
 */
package com.elrevik.chatapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.elrevik.chatapp.R;
import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.model.Message;
import com.elrevik.chatapp.model.Users;
import com.elrevik.chatapp.ui.activities.ChatActivity;
import com.elrevik.chatapp.ui.activities.MyApllication;
import com.elrevik.chatapp.ui.activities.UserProfileActivity;
import com.elrevik.chatapp.utils.AmazonS3Utils;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.LocalDB;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ChatAdapter extends BaseAdapter {

    /**
     * The caller's list is held by reference, not copied. Click handlers and transfer callbacks
     * change its entries in place and then refresh the adapter.
     */
    private ArrayList<Message> chatList;
    private Context context;
    /**
     * Only affects rows from other senders, where it allows the sender name and avatar to be
     * shown.
     */
    private boolean isGroup;
    private LayoutInflater inflater;
    private DataBaseHelper dbhelper;

    /**
     * Set in playAudio and cleared in stopAudio together with messageId. A row counts as playing
     * only when mp is non-null and the row's message id equals messageId.
     */
    private MediaPlayer mp;
    private String messageId = null;
    /**
     * Holds list positions, not message ids, so a highlight stays on an index even if the list
     * contents at that index change.
     */
    private Set<Integer> selectedItems = new HashSet<Integer>();

    public ChatAdapter(Context context, ArrayList<Message> chatList, boolean isGroup) {
       this.context = context;
       this.chatList = chatList;
       this.isGroup = isGroup;
       inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       dbhelper =  DataBaseHelper.getInstance(context);
    }
    /**
     * Removing a position that is not selected does nothing. Either way the list is redrawn so the
     * highlight in getView updates.
     */
    public void setSelected(int position, boolean selected){
        if(selected){
            selectedItems.add(position);
        }else{
            if(selectedItems.contains(position)) selectedItems.remove(position);
        }
        notifyDataSetChanged();
    }

    public void clearSelected(){
        selectedItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return chatList.size();
    }

    @Override
    public Message getItem(int position) {
        return chatList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        Message message = chatList.get(position);
        if (message.isDate()) {
            vi = inflater.inflate(R.layout.chat_time, null);
            headerRow(message,vi);
        }
        else if (message.getMessageType() == null || message.getMessageType().equals("NewMessageO2O") || message.getMessageType().equals("NewVoiceMessageO2O") ||
                message.getMessageType().equals("NewMessageGroup")|| message.getMessageType().equals("NewVoiceMessageGroup")) {
            // The stored user id is the receiver of equalsIgnoreCase, so it must be non-null. A
            // null fromUserId simply fails the match and the row is shown as a friend's message.
            if (LocalDB.getInstance().getUserId(context).equalsIgnoreCase(chatList.get(position).getFromUserId())) {
                vi = inflater.inflate(R.layout.chat_item_user, null);
                userChat(position, vi);
            } else {
                vi = inflater.inflate(R.layout.chat_item_friend, null);
                friendChat(position, vi);
            }
        }else{
            // Other message types are shown as a plain text header row
            vi = inflater.inflate(R.layout.chat_time, null);
            headerRow(message,vi);
        }

        // The background is set on every call because each view is freshly inflated, so the
        // selection highlight would otherwise be lost.
        if(selectedItems.contains(position)){
            vi.setBackground(context.getResources().getDrawable(R.drawable.chat_item_pressed));
        }else{
            vi.setBackground(context.getResources().getDrawable(R.drawable.chat_item_selector));
        }

        return vi;
    }
    /**
     * Date entries show a day label built from their timestamp, while any other message routed
     * here shows its raw text in the same TextView.
     */
    private void headerRow(Message message, View vi) {
        TextView timeTextView = (TextView) vi.findViewById(R.id.timeTextView);
        timeTextView.setTypeface(MyApllication.ROBOTO_LIGHT_FONT);
        if(message.isDate()) {
            try {
                timeTextView.setText(getTimeText(new Date(message.getTimeStamp())));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }else{
            timeTextView.setText(message.getMessageText());
        }
    }
    private String getTimeText(Date timeStamp) throws ParseException {
        return formatToYesterdayOrToday(timeStamp);
    }
    /**
     * Matches on both YEAR and DAY_OF_YEAR against today and against a Calendar moved back one day
     * with add(DATE, -1), so across a new year the previous year's last day still counts as
     * yesterday. Older dates are printed as day, short month name and year, using the default
     * locale.
     */
    public String formatToYesterdayOrToday(Date date) throws ParseException {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        String string;
        if (c.get(Calendar.YEAR) == today.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            string =  context.getResources().getString(R.string.today);;
        } else if (c.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            string =  context.getResources().getString(R.string.Yesterday);
        } else {
            DateFormat df = new SimpleDateFormat("dd MMM yyyy");
            string =  df.format(date);
        }
        return string;
    }

    /**
     * The millisecond value passes through Timestamp and Date unchanged and is printed on a
     * 12-hour clock with an AM/PM marker, so 13:05 becomes "01:05 PM".
     */
    private String getTime(long timeStamp) {
        Timestamp stamp = new Timestamp(timeStamp);
        Date date = new Date(stamp.getTime());
        DateFormat df = new SimpleDateFormat("hh:mm a");
        return df.format(date);
    }

    /**
     * Binds a received message: a voice control or text, then the sender name and avatar in group
     * chats, the time, and two click handlers. The voice statuses here are the download ones; the
     * upload ones are handled in userChat.
     */
    private void friendChat(int position, View vi) {

        TextView messageTextView = (TextView) vi.findViewById(R.id.messageTextView);
        TextView textViewname = (TextView) vi.findViewById(R.id.TextViewname);
        TextView timeTextView = (TextView) vi.findViewById(R.id.timeTextView);
        ImageView user_img_icon = (ImageView) vi.findViewById(R.id.user_img_icon);
        RelativeLayout rl_media_ctrl = (RelativeLayout) vi.findViewById(R.id.rl_media_ctrl);
        ImageView image_media_ctrl = (ImageView) vi.findViewById(R.id.image_media_ctrl);
        ProgressBar progressBar = (ProgressBar) vi.findViewById(R.id.progressBar);

        messageTextView.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        textViewname.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        timeTextView.setTypeface(MyApllication.ROBOTO_LIGHT_FONT);

        Message msg = chatList.get(position);

        if ("NewVoiceMessageGroup".equals(msg.getMessageType()) || "NewVoiceMessageO2O".equals(msg.getMessageType())) {
            messageTextView.setVisibility(View.GONE);
            rl_media_ctrl.setVisibility(View.VISIBLE);
            // With a null status, or one that matches no branch, the progress bar and icon keep
            // whatever state the inflated layout gives them.
            if(msg.getMediaFileStatus()!=null) {
                Log.d("MediaStatus", msg.getMediaFileStatus());
                if(msg.getMediaFileStatus().equals("media_status_downloaded")){
                    progressBar.setVisibility(View.INVISIBLE);
                    image_media_ctrl.setVisibility(View.VISIBLE);

                    // The pause icon appears only when this row's message is the one being played.
                    if(mp != null && msg.getMessageId().equals(messageId)){
                        image_media_ctrl.setImageResource(R.mipmap.pause_icon);
                    }else{
                        image_media_ctrl.setImageResource(R.mipmap.play_icon);
                    }
                }else if(msg.getMediaFileStatus().equals("media_status_download_fail")){
                    progressBar.setVisibility(View.GONE);
                    image_media_ctrl.setVisibility(View.VISIBLE);
                    image_media_ctrl.setImageResource(R.mipmap.download);
                }else if(msg.getMediaFileStatus().equals("media_status_downloading")){
                    progressBar.setVisibility(View.VISIBLE);
                    image_media_ctrl.setVisibility(View.GONE);
                }
            }
        }else{
            messageTextView.setVisibility(View.VISIBLE);
            rl_media_ctrl.setVisibility(View.GONE);
            // This marker text is shown as an empty bubble rather than displayed literally.
            if ("EMPTY#GROUP".equals(msg.getMessageText())) {
                messageTextView.setText("");
            } else {
                messageTextView.setText(msg.getMessageText());
            }
        }

        // In one-to-one chats, or when no sender name is known, the name and avatar are hidden.
        if (isGroup && msg.getSenderName() != null && !msg.getSenderName().isEmpty()) {
            textViewname.setText(msg.getSenderName());
            textViewname.setVisibility(View.VISIBLE);
            user_img_icon.setVisibility(View.VISIBLE);

            if(msg.getSenderIcon()!=null && !msg.getSenderIcon().isEmpty()){
                AppUtils.loadUserImage(context, user_img_icon, msg.getSenderIcon());
            }else{
                user_img_icon.setImageResource(R.mipmap.avatar_contact);
            }
        } else {
            textViewname.setText("");
            textViewname.setVisibility(View.GONE);
            user_img_icon.setVisibility(View.GONE);
        }

        timeTextView.setText(getTime(chatList.get(position).getTimeStamp()));


        View.OnClickListener onClickUserProfile = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read from the view tag at click time, and the sender is looked
                // up again from the list and the contacts table.
                int pos = (int)v.getTag();
                Message msg =  chatList.get(pos);
                Intent profileIntent = new Intent(context, UserProfileActivity.class);
                Users user = DataBaseHelper.getInstance(context).getContactFromId(msg.getFromUserId());
                profileIntent.putExtra("user", user);
                context.startActivity(profileIntent);
            }
        };
        textViewname.setTag(position);
        user_img_icon.setTag(position);
        textViewname.setOnClickListener(onClickUserProfile);
        user_img_icon.setOnClickListener(onClickUserProfile);


        image_media_ctrl.setTag(position);
        image_media_ctrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag carries the position, so the handler works on the message at that index
                // at click time.
                int position = (int)v.getTag();
                Message msg =  chatList.get(position);
                // A voice message with no file name cannot be played or fetched, so the tap is
                // ignored.
                if(msg != null && msg.getVoiceMessageFileName()!=null && !msg.getVoiceMessageFileName().isEmpty()) {
                    if (msg.getMediaFileStatus() != null) {
                        if (msg.getMediaFileStatus().equals("media_status_downloaded")) {
                            // Tapping the row that is playing stops playback; stopAudio also
                            // refreshes the list.
                            if(mp != null && msg.getMessageId().equals(messageId)){
                                image_media_ctrl.setImageResource(R.mipmap.play_icon);
                                stopAudio();
                            }else{
                                String filePath = AppConstants.REC_VOICE_FOLDER_PATH + msg.getVoiceMessageFileName();
                                // The path is built by joining the received-voice folder and the
                                // stored file name. It is played only if it resolves inside that
                                // folder, and if playAudio returns false the icon is left
                                // unchanged.
                                if(isInsideFolder(new File(AppConstants.REC_VOICE_FOLDER_PATH), new File(filePath))
                                        && playAudio(msg.getMessageId(), filePath)){
                                    image_media_ctrl.setImageResource(R.mipmap.pause_icon);
                                }
                            }
                        } else if (msg.getMediaFileStatus().equals("media_status_download_fail")) {
                            // Retries a failed download. The list entry is set to downloading
                            // before the refresh, so getView shows the progress bar until a
                            // transfer callback sets the final status.
                            downloadFileFromS3(msg.getMessageId(), msg.getVoiceMessageFileName());
                            dbhelper.updateMediaStatus(msg.getMessageId(), "media_status_downloading");
                            msg.setMediaFileStatus("media_status_downloading");
                            chatList.set(position, msg);
                            notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    /**
     * Binds the current user's own message. The voice statuses here are the upload ones, playback
     * reads from the sent-voice folder, and a failed upload is retried through the hosting
     * ChatActivity.
     */
    private void userChat(int position, View vi) {

        TextView messageTextView = (TextView) vi.findViewById(R.id.messageTextView);
        TextView timeTextView = (TextView) vi.findViewById(R.id.timeTextView);
        RelativeLayout rl_media_ctrl = (RelativeLayout) vi.findViewById(R.id.rl_media_ctrl);
        ImageView image_media_ctrl = (ImageView) vi.findViewById(R.id.image_media_ctrl);
        ProgressBar progressBar = (ProgressBar) vi.findViewById(R.id.progressBar);

        messageTextView.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        timeTextView.setTypeface(MyApllication.ROBOTO_LIGHT_FONT);

        Message message = chatList.get(position);

        if ("NewVoiceMessageGroup".equals(message.getMessageType()) || "NewVoiceMessageO2O".equals(message.getMessageType())) {
            messageTextView.setVisibility(View.GONE);
            rl_media_ctrl.setVisibility(View.VISIBLE);
            if(message.getMediaFileStatus()!=null) {
                // An uploaded voice message can be played, so it shows the play or pause icon like
                // a downloaded one.
                if(message.getMediaFileStatus().equals("media_status_uploaded")){
                    progressBar.setVisibility(View.INVISIBLE);
                    image_media_ctrl.setVisibility(View.VISIBLE);

                    if(mp != null && message.getMessageId().equals(messageId)){
                        image_media_ctrl.setImageResource(R.mipmap.pause_icon);
                    }else{
                        image_media_ctrl.setImageResource(R.mipmap.play_icon);
                    }
                }else if(message.getMediaFileStatus().equals("media_status_upload_fail")){
                    progressBar.setVisibility(View.INVISIBLE);
                    image_media_ctrl.setVisibility(View.VISIBLE);
                    image_media_ctrl.setImageResource(R.mipmap.upload);
                }else if(message.getMediaFileStatus().equals("media_status_uploading")){
                    progressBar.setVisibility(View.VISIBLE);
                    // While uploading, both the progress bar and the icon are visible. The icon
                    // keeps whatever image the layout or its last binding gave it.
                    image_media_ctrl.setVisibility(View.VISIBLE);
                }
            }
        }else{
            messageTextView.setVisibility(View.VISIBLE);
            rl_media_ctrl.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            messageTextView.setText(message.getMessageText());
        }

        timeTextView.setText(getTime(message.getTimeStamp()));

        image_media_ctrl.setTag(position);
        image_media_ctrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int)v.getTag();
                Message msg =  chatList.get(position);
                if(msg != null && msg.getVoiceMessageFileName()!=null && !msg.getVoiceMessageFileName().isEmpty()) {
                    if (msg.getMediaFileStatus() != null) {
                        if (msg.getMediaFileStatus().equals("media_status_uploaded")) {
                            if(mp != null && msg.getMessageId().equals(messageId)){
                                image_media_ctrl.setImageResource(R.mipmap.play_icon);
                                stopAudio();
                            }else{
                                // Unlike the received path, this file name is not checked against
                                // the folder before playback.
                                String filePath = AppConstants.SENT_VOICE_FOLDER_PATH + msg.getVoiceMessageFileName();
                                if(playAudio(msg.getMessageId(), filePath)){
                                    image_media_ctrl.setImageResource(R.mipmap.pause_icon);
                                }
                            }
                        } else if (msg.getMediaFileStatus().equals("media_status_upload_fail")) {
                            ((ChatActivity) context).uploadVoice(msg);
                            dbhelper.updateMediaStatus(msg.getMessageId(), "media_status_uploading");
                            msg.setMediaFileStatus("media_status_uploading");
                            // The status is set in the list before the refresh, so the row
                            // switches straight to its uploading look.
                            chatList.set(position, msg);
                            notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    /**
     * Stops any current player first, so the previous row loses its pause icon and only one
     * message plays. prepare() runs synchronously on the calling thread. When playback finishes,
     * the completion listener calls stopAudio to reset the shared state. Returns true only if
     * start() was reached.
     */
    public boolean playAudio(String msgId, String filepath){
        stopAudio();
        // Set before the try block so that, if setup fails, the stopAudio call in the catch block
        // clears it along with the player.
        messageId = msgId;
       boolean isPlayed = false;
        try{
            mp = new MediaPlayer();
            mp.setDataSource(filepath);
            mp.setLooping(false);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopAudio();
                }
            });
            mp.prepare();
            mp.start();
            isPlayed = true;
        }catch (Exception e){
            e.printStackTrace();
            // A player that could not start is released, so no row shows it as playing.
            stopAudio();
        }
        return isPlayed;
    }

    public void stopAudio(){
        // pause() can throw if the player is not in a playing state. The exception is swallowed so
        // that the release and the refresh below still run.
        if (mp != null) {
            try{
                mp.pause();
            }catch(Exception e){ }
            mp.release();
            mp = null;
            messageId = null;
        }
        // The list is refreshed even when nothing was playing, so every row redraws its icon from
        // the shared state.
        notifyDataSetChanged();
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix check. The
     * trailing separator stops a sibling folder with the same name prefix from matching: with base
     * "/a/voice", the file "/a/voice2/x" would pass a bare prefix test but fails against
     * "/a/voice/". An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A null key does nothing. Otherwise it creates the received-voice folder if needed, rejects
     * keys that resolve outside that folder, and starts an S3 download. The listener then records
     * the final status for the message.
     */
    private void downloadFileFromS3(final String messageId, final String key) {

        if(key!=null) {
            File dirFile = new File(AppConstants.REC_VOICE_FOLDER_PATH);
            if(!dirFile.exists()) dirFile.mkdirs();

            TransferUtility transferUtility = AmazonS3Utils.getTransferUtility(context);

            File file = new File(AppConstants.REC_VOICE_FOLDER_PATH + key);
            if (!isInsideFolder(dirFile, file)) {
                Log.d("download onError", messageId + " : invalid file name " + key);
                return;
            }
            // The key is both the S3 object key in this bucket and the local file name, which is
            // why the folder check above runs first.
            TransferObserver observer = transferUtility.download("allchatvoicemessages", key, file);
            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    Log.d("download onStateChanged", id + " : " + state);
                    // Only COMPLETED changes anything here; all other states are just logged, and
                    // failures arrive through onError.
                    if (state == TransferState.COMPLETED) {
                        // The database write runs on a new thread. The list change happens on that
                        // thread too, but the adapter refresh is posted to the UI thread, which
                        // requires the context to be an Activity.
                        new Thread() {
                            @Override
                            public void run() {
                                dbhelper.updateMediaStatus(messageId, "media_status_downloaded");
                                Message msg;
                                for (int i = 0; i < chatList.size(); i++) {
                                    msg = chatList.get(i);
                                    // Only the first entry with this message id is updated. If the
                                    // message is no longer in the list, only the database row
                                    // changes and no refresh is posted.
                                    if (msg.getMessageId().equals(messageId)) {
                                        msg.setMediaFileStatus("media_status_downloaded");
                                        chatList.set(i, msg);
                                        ((Activity)context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                notifyDataSetChanged();
                                            }
                                        });
                                        break;
                                    }
                                }
                            }
                        }.start();
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    Log.d("down onProgressChanged", id + " : " + bytesCurrent + " : " + bytesTotal);
                }

                @Override
                public void onError(int id, Exception ex) {
                    Log.d("download onError", id + " : " + ex);
                    new Thread() {
                        @Override
                        public void run() {
                            dbhelper.updateMediaStatus(messageId, "media_status_download_fail");
                            Message msg;
                            for (int i = 0; i < chatList.size(); i++) {
                                msg = chatList.get(i);
                                if (msg.getMessageId().equals(messageId)) {
                                    msg.setMediaFileStatus("media_status_download_fail");
                                    chatList.set(i, msg);
                                    ((Activity)context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyDataSetChanged();
                                        }
                                    });
                                    break;
                                }
                            }
                        }
                    }.start();
                }
            });
        }
    }
}
