/*
 * Runs one chat channel, one-to-one or group: it sends text and voice messages through
 * ChatClientManager, stores sent and received messages with DataBaseHelper and rebuilds the shown
 * list from the database in loadMessages. While resumed it is registered as the SDK listener under
 * LISTENER_NAME and receives "newmessagerec" broadcasts; onPause undoes both, discards any
 * recording and sends a "gone" state. Voice files are uploaded to S3 before their message is sent,
 * and received ones are downloaded, with each stage saved as the message's media status. Selected
 * messages go to the dashboard through DataHolder for forwarding, and messages waiting there are
 * sent when a chat is created.
 */
package com.elrevik.chatapp.ui.activities;

import com.elrevik.chatapp.utils.AppConstants;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.getvee.com.xmpplib.java.com.getvee.listeners.VeeChatSDKGRPListener;
import android.getvee.com.xmpplib.java.com.getvee.listeners.VeeChatSDKListener;
import android.getvee.com.xmpplib.java.com.getvee.listeners.VeeChatSDKListenersManager;
import android.getvee.com.xmpplib.java.com.getvee.models.MessageStatus;
import android.getvee.com.xmpplib.java.com.getvee.xmpp.chat.ChatClientManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.elrevik.chatapp.R;
import com.elrevik.chatapp.adapter.ChatAdapter;
import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.json.JSONParser;
import com.elrevik.chatapp.model.GroupMember;
import com.elrevik.chatapp.model.Groups;
import com.elrevik.chatapp.model.Message;
import com.elrevik.chatapp.utils.AmazonS3Utils;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.CleverTapUtils;
import com.elrevik.chatapp.utils.DataHolder;
import com.elrevik.chatapp.utils.LocalDB;
import com.elrevik.chatapp.utils.NotificationUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ChatActivity extends AppCompatActivity implements VeeChatSDKListener, VeeChatSDKGRPListener {

    private static final String LISTENER_NAME = "ChatActivity";

    /**
     * channelId selects the database rows; userId is the other person in a one-to-one chat and
     * groupId the target in a group chat; jid is userId at the XMPP domain.
     */
    private String channelId, channelName, userId, groupId, myId, jid;
    /**
     * isTyping holds the last chat state sent, so "composing" and "active" go out only when it
     * changes.
     */
    private boolean isGroupChat, isTyping;
    private DataBaseHelper dbHelper;
    /**
     * Loaded only for group chats and may be null, in which case sender names and icons are not
     * filled in.
     */
    private Groups group;

    /**
     * The same list object is given to the adapter; loadMessages clears and refills it with date
     * rows and messages.
     */
    private ArrayList<Message> chatList = new ArrayList<>();
    /**
     * Holds Message objects taken from chatList; loadMessages clears it because it replaces those
     * objects with fresh ones.
     */
    private ArrayList<Message> selectedMessages = new ArrayList<>();
    private ChatAdapter adapter;
    private ListView listView;
    private EditText edit_message;
    private TextView text_status, text_forward, text_record;

    /**
     * Non-null exactly while a recording runs; the record button starts or stops depending on it.
     */
    private MediaRecorder recorder;
    /**
     * File name of the recording in the sent voice folder; it is also used as the S3 key.
     */
    private String recordFileName;
    /**
     * Id of the most recently sent message; only delivery reports for this id change text_status.
     */
    private String lastSentMessageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        channelId = getIntent().getStringExtra("channelId");
        channelName = getIntent().getStringExtra("channelName");
        userId = getIntent().getStringExtra("userId");
        groupId = getIntent().getStringExtra("groupId");
        isGroupChat = getIntent().getBooleanExtra("isGroupChat", false);
        String channelIcon = getIntent().getStringExtra("channelIcon");
        myId = LocalDB.getInstance().getUserId(this);
        // Built for group chats too, but only one-to-one paths use it.
        jid = userId + "@" + AppConstants.XMPP_DOMAIN;
        dbHelper = DataBaseHelper.getInstance(this);
        if (isGroupChat) {
            // Group details are read once, for the sender names filled in by loadMessages.
            group = dbHelper.getGroupDetail(this, channelId);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.back_arrow));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView textView_name = (TextView) findViewById(R.id.textView_name);
        text_status = (TextView) findViewById(R.id.text_status);
        text_forward = (TextView) findViewById(R.id.text_forward);
        text_record = (TextView) findViewById(R.id.text_record);
        edit_message = (EditText) findViewById(R.id.edit_message);
        listView = (ListView) findViewById(R.id.listView);
        textView_name.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        text_status.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        edit_message.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        textView_name.setText(channelName);

        ImageView img_icon = (ImageView) findViewById(R.id.img_icon);
        if (channelIcon != null && !channelIcon.isEmpty()) {
            AppUtils.loadUserImage(this, img_icon, channelIcon);
        } else {
            img_icon.setImageResource(isGroupChat ? R.mipmap.avatar_group : R.mipmap.avatar_contact);
        }

        adapter = new ChatAdapter(this, chatList, isGroupChat);
        listView.setAdapter(adapter);
        setListeners();

        CleverTapUtils.pushEvent(this, "Chat Screen Open");
        // Forwarded messages are sent right away; each successful send reloads the list itself.
        sendForwardedMessages();
    }

    private void setListeners() {
        findViewById(R.id.ll_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // The header opens the group's details in a group chat and the other user's
                // profile otherwise.
                if (isGroupChat) {
                    intent = new Intent(ChatActivity.this, GroupDetailActivity.class);
                    intent.putExtra("channelId", channelId);
                } else {
                    intent = new Intent(ChatActivity.this, UserProfileActivity.class);
                    intent.putExtra("userId", userId);
                }
                startActivity(intent);
            }
        });

        findViewById(R.id.image_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = edit_message.getText().toString().trim();
                // Empty text is never sent; the field is cleared only after a successful send, so
                // failed text stays for another try.
                if (!text.isEmpty() && sendMessage(text, isGroupChat ? AppConstants.MESSAGE_TYPE_NEW_MESSAGE_GROUP : AppConstants.MESSAGE_TYPE_NEW_MESSAGE_O2O, null, null)) {
                    edit_message.setText("");
                    CleverTapUtils.pushEvent(ChatActivity.this, "Chat Message Sent");
                }
            }
        });

        text_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button starts a recording and stops and sends it.
                if (recorder == null) {
                    startRecording();
                } else {
                    stopRecording(true);
                }
            }
        });

        edit_message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only one-to-one chats send states, and only on a change: typing "h" sends
                // "composing" once, more letters send nothing, and deleting back to empty sends
                // "active". When offline isTyping is not updated, so the next change tries again.
                boolean typing = s.length() > 0;
                if (!isGroupChat && typing != isTyping && ChatClientManager.isConnected()) {
                    isTyping = typing;
                    ChatClientManager.sendState(jid, typing ? "composing" : "active");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // A long press starts selecting messages to forward; while some are selected a tap adds or removes one
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                toggleSelection(position);
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!selectedMessages.isEmpty()) {
                    toggleSelection(position);
                }
            }
        });

        text_forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the selection to DataHolder and returns to an existing dashboard;
                // CLEAR_TOP removes the activities above it and SINGLE_TOP reuses it instead of
                // creating a new one.
                DataHolder.getInstance().setMessageSet(selectedMessages);
                Intent intent = new Intent(ChatActivity.this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Date rows and other non-chat types cannot be selected; the adapter is told the new state for
     * this position, and the forward button shows while anything is selected.
     */
    private void toggleSelection(int position) {
        Message message = chatList.get(position);
        if (!isChatMessage(message)) {
            return;
        }
        boolean selected = !selectedMessages.contains(message);
        if (selected) {
            selectedMessages.add(message);
        } else {
            selectedMessages.remove(message);
        }
        adapter.setSelected(position, selected);
        text_forward.setVisibility(selectedMessages.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Resets both this list and the adapter's marks, so the two never disagree.
     */
    private void clearSelection() {
        selectedMessages.clear();
        adapter.clearSelected();
        text_forward.setVisibility(View.GONE);
    }

    /**
     * Date rows have a null type, so they are never chat messages.
     */
    private static boolean isChatMessage(Message message) {
        String type = message.getMessageType();
        return AppConstants.MESSAGE_TYPE_NEW_MESSAGE_O2O.equals(type) || AppConstants.MESSAGE_TYPE_NEW_MESSAGE_GROUP.equals(type)
                || isVoiceMessage(message);
    }

    private static boolean isVoiceMessage(Message message) {
        String type = message.getMessageType();
        return AppConstants.MESSAGE_TYPE_NEW_VOICE_MESSAGE_O2O.equals(type) || AppConstants.MESSAGE_TYPE_NEW_VOICE_MESSAGE_GROUP.equals(type);
    }

    /**
     * Reloads the channel from the database with a date row before each day, marks it read and
     * starts the download of received voice messages that have none yet.
     */
    private void loadMessages() {
        ArrayList<Message> messages = dbHelper.getChatList(channelId);
        // The channel is marked read each time it is shown, including after every send and
        // receive.
        dbHelper.markRead(channelId);
        // The selection must be dropped because the Message objects it holds are about to be
        // replaced.
        clearSelection();
        chatList.clear();
        Calendar last = null;
        for (Message message : messages) {
            // Rows holding the DB_EMPTY text are stored but never shown.
            if (AppConstants.DB_EMPTY.equals(message.getMessageText())) {
                continue;
            }
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(message.getTimeStamp());
            // Days are compared by year and day of year, so messages at 23:50 and at 00:10 the
            // next day, or on 31 December and 1 January, get separate date rows.
            if (last == null || last.get(Calendar.YEAR) != day.get(Calendar.YEAR) || last.get(Calendar.DAY_OF_YEAR) != day.get(Calendar.DAY_OF_YEAR)) {
                // The date row carries the timestamp, a "date" text and no type, which the adapter
                // draws as a day header.
                chatList.add(new Message(null, null, null, channelId, "date" + message.getTimeStamp(), message.getTimeStamp(),
                        isGroupChat, null, null, null, true, true, groupId, null, null, null, null));
                last = day;
            }
            if (isGroupChat && group != null) {
                // Sender name and icon are looked up among the group members; a sender who is not
                // a member keeps the stored values.
                for (GroupMember member : group.getMembers()) {
                    if (member.getUser().getId().equals(message.getFromUserId())) {
                        message.setSenderName(member.getUser().getName());
                        message.setSenderIcon(member.getUser().getProfileImageUrl());
                    }
                }
            }
            // Only received voice messages with no status are downloaded; downloadVoice sets a
            // status, so later reloads do not start the same download again.
            if (isVoiceMessage(message) && message.getMediaFileStatus() == null && !myId.equals(message.getFromUserId())) {
                downloadVoice(message);
            }
            chatList.add(message);
        }
        adapter.notifyDataSetChanged();
    }

    private JSONObject createMessage(String text, String type, String voiceFileName, String uniquePart) {
        String toId = isGroupChat ? groupId : userId;
        // The unique id is seeded with the target and myId plus uniquePart; forwarding passes each
        // original message id, so messages forwarded in one go get different seeds.
        String messageId = ChatClientManager.getUniqueId(toId, myId + (uniquePart != null ? uniquePart : ""));
        // In a group chat the recipient user id is "" and the group id is set; one-to-one messages
        // carry the user id and "" for the group.
        return JSONParser.createMessageJson(LocalDB.getInstance().getTImeDifference(this), myId, isGroupChat ? "" : userId,
                text, channelId, messageId, isGroupChat, channelName, isGroupChat ? groupId : "", type, myId, toId, voiceFileName);
    }

    private boolean send(JSONObject json) {
        // The connection is tried first; without it the user sees a toast and nothing is stored.
        if (!ChatClientManager.isConnectedOrMakeConnection()) {
            Toast.makeText(this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            return false;
        }
        // Saved before sending so the delivery report for this message can be matched; optString
        // gives "" when msgId is missing.
        lastSentMessageId = json.optString("msgId");
        boolean sent;
        if (isGroupChat) {
            sent = ChatClientManager.sendGroupChatMessage(lastSentMessageId, groupId, json.toString());
        } else {
            sent = ChatClientManager.sendChatMessage(jid, lastSentMessageId, json.toString());
        }
        if (!sent) {
            Toast.makeText(this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
        }
        return sent;
    }

    /**
     * Sends a text message, or a voice message whose file is already uploaded, and stores it.
     */
    private boolean sendMessage(String text, String type, String voiceFileName, String uniquePart) {
        JSONObject json = createMessage(text, type, voiceFileName, uniquePart);
        if (!send(json)) {
            return false;
        }
        // The stored message is parsed from the same JSON that was sent, so the saved row and the
        // sent message share one id.
        Message message = JSONParser.parseMessage(json.toString(), true);
        // A voice file passed here is already in the bucket, so the message is stored as uploaded.
        if (voiceFileName != null) {
            message.setMediaFileStatus(AppConstants.MEDIA_FILE_UPLOAD_STATUS_UPLOADED);
        }
        dbHelper.insertMsg(this, message);
        loadMessages();
        // This broadcast also reaches this activity's own receiver while it is resumed, which
        // reloads the list again.
        sendBroadcast(new Intent("newmessagerec"));
        return true;
    }

    /**
     * Messages chosen for forwarding in another chat arrive through DataHolder and are sent here.
     */
    private void sendForwardedMessages() {
        List<Message> messageSet = DataHolder.getInstance().getMessageSet();
        // Iterates over a copy because sent messages are removed from messageSet inside the loop;
        // an empty set sends nothing.
        for (Message message : new ArrayList<>(messageSet)) {
            boolean sent;
            if (isVoiceMessage(message)) {
                // The file is already in the bucket; a received one is copied to the sent folder to be played from there
                File sentFile = new File(AppConstants.SENT_VOICE_FOLDER_PATH + message.getVoiceMessageFileName());
                if (!sentFile.exists()) {
                    copyFile(new File(AppConstants.REC_VOICE_FOLDER_PATH + message.getVoiceMessageFileName()), sentFile);
                }
                // The original message id is the uniquePart, and the file keeps its name, so the
                // forwarded message points at the same uploaded file.
                sent = sendMessage(message.getMessageText(), isGroupChat ? AppConstants.MESSAGE_TYPE_NEW_VOICE_MESSAGE_GROUP : AppConstants.MESSAGE_TYPE_NEW_VOICE_MESSAGE_O2O,
                        message.getVoiceMessageFileName(), message.getMessageId());
            } else {
                sent = sendMessage(message.getMessageText(), isGroupChat ? AppConstants.MESSAGE_TYPE_NEW_MESSAGE_GROUP : AppConstants.MESSAGE_TYPE_NEW_MESSAGE_O2O,
                        null, message.getMessageId());
            }
            // Unsent ones stay queued, so the dashboard stays in "forward to" mode for another try
            if (sent) {
                messageSet.remove(message);
            }
        }
    }

    /**
     * Copies the file in 8 KB chunks, creating the target folder first; any error, such as a
     * missing source file, is printed and the copy is dropped.
     */
    private static void copyFile(File from, File to) {
        try {
            to.getParentFile().mkdirs();
            InputStream in = new FileInputStream(from);
            OutputStream out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startRecording() {
        // Without both permissions a request is made and nothing is recorded; after a grant the
        // user must tap record again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    AppConstants.REQUEST_CODE_STORAGE_PERMISSION);
            return;
        }
        new File(AppConstants.SENT_VOICE_FOLDER_PATH).mkdirs();
        // The name comes from the same id generator as message ids and also serves as the S3 key
        // of the upload.
        recordFileName = ChatClientManager.getUniqueId(isGroupChat ? groupId : userId, myId) + ".m4a";
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(AppConstants.SENT_VOICE_FOLDER_PATH + recordFileName);
            recorder.prepare();
            recorder.start();
            text_record.setText(getResources().getString(R.string.stop));
        } catch (Exception e) {
            Log.e("ChatActivity", "record: " + e.getMessage());
            recorder.release();
            recorder = null;
        }
    }

    /**
     * send is false from onPause, which discards the recording; the file is also deleted when
     * stop() reports that nothing was recorded.
     */
    private void stopRecording(boolean send) {
        boolean recorded = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded
            recorded = false;
        }
        recorder.release();
        recorder = null;
        text_record.setText(getResources().getString(R.string.record));
        if (send && recorded) {
            sendVoiceMessage(recordFileName);
        } else {
            new File(AppConstants.SENT_VOICE_FOLDER_PATH + recordFileName).delete();
        }
    }

    /**
     * Stores the voice message as uploading, uploads the file to S3 and sends the message once the
     * file is there.
     */
    private void sendVoiceMessage(String fileName) {
        // The same JSON object is stored now and sent after the upload, so both carry one message
        // id.
        final JSONObject json = createMessage(getResources().getString(R.string.voice_message),
                isGroupChat ? AppConstants.MESSAGE_TYPE_NEW_VOICE_MESSAGE_GROUP : AppConstants.MESSAGE_TYPE_NEW_VOICE_MESSAGE_O2O, fileName, null);
        final Message message = JSONParser.parseMessage(json.toString(), true);
        // The message is shown as uploading until the transfer listener changes its status.
        message.setMediaFileStatus(AppConstants.MEDIA_FILE_UPLOAD_STATUS_UPLOADING);
        dbHelper.insertMsg(this, message);
        loadMessages();
        sendBroadcast(new Intent("newmessagerec"));
        uploadVoice(json, message);
    }

    /**
     * ChatAdapter's retry of a sent voice message whose upload failed.
     */
    public void uploadVoice(Message message) {
        // Rebuilds the message JSON from the stored row with its original id, so a successful
        // retry updates the same row and sends that id.
        uploadVoice(JSONParser.createMessageJson(LocalDB.getInstance().getTImeDifference(this), myId, message.getToUserId(), message.getMessageText(),
                channelId, message.getMessageId(), isGroupChat, channelName, message.getGroupId(), message.getMessageType(), myId, message.getToWhom(),
                message.getVoiceMessageFileName()), message);
    }

    private void uploadVoice(final JSONObject json, final Message message) {
        String fileName = message.getVoiceMessageFileName();
        // The listener goes in with the upload: a transfer without network is set waiting before upload() returns
        AmazonS3Utils.getTransferUtility(this).upload(AppConstants.AMAZON_S3_BUCKET_NAME, fileName, new File(AppConstants.SENT_VOICE_FOLDER_PATH + fileName),
                new ObjectMetadata(), null, new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        if (state == TransferState.COMPLETED) {
                            // The status is set to uploaded before the send; a failed send then
                            // only shows its toast.
                            setMediaStatus(message.getMessageId(), AppConstants.MEDIA_FILE_UPLOAD_STATUS_UPLOADED);
                            if (send(json)) {
                                CleverTapUtils.pushEvent(ChatActivity.this, "Voice Message Sent");
                            }
                        } else if (state == TransferState.FAILED || state == TransferState.WAITING_FOR_NETWORK) {
                            setMediaStatus(message.getMessageId(), AppConstants.MEDIA_FILE_UPLOAD_STATUS_UPLOAD_FAIL);
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        Log.e("ChatActivity", "upload: " + ex);
                        setMediaStatus(message.getMessageId(), AppConstants.MEDIA_FILE_UPLOAD_STATUS_UPLOAD_FAIL);
                    }
                });
    }

    private void downloadVoice(final Message message) {
        String key = message.getVoiceMessageFileName();
        // The key comes from the sender and becomes a file name, so it may not name another folder
        if (key == null || key.isEmpty() || !key.equals(new File(key).getName()) || key.startsWith(".")) {
            return;
        }
        // The status is set both in the database and on this object, so loadMessages will not
        // start the download again.
        setMediaStatus(message.getMessageId(), AppConstants.MEDIA_FILE_UPLOAD_STATUS_DOWNLOADING);
        message.setMediaFileStatus(AppConstants.MEDIA_FILE_UPLOAD_STATUS_DOWNLOADING);
        new File(AppConstants.REC_VOICE_FOLDER_PATH).mkdirs();
        // Downloads the bucket object with this key into the received voice folder under the same
        // name.
        AmazonS3Utils.getTransferUtility(this).download(AppConstants.AMAZON_S3_BUCKET_NAME, key, new File(AppConstants.REC_VOICE_FOLDER_PATH + key))
                .setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        if (state == TransferState.COMPLETED) {
                            setMediaStatus(message.getMessageId(), AppConstants.MEDIA_FILE_UPLOAD_STATUS_DOWNLOADED);
                        } else if (state == TransferState.FAILED) {
                            setMediaStatus(message.getMessageId(), AppConstants.MEDIA_FILE_UPLOAD_STATUS_DOWNLOAD_FAIL);
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        Log.e("ChatActivity", "download: " + ex);
                        setMediaStatus(message.getMessageId(), AppConstants.MEDIA_FILE_UPLOAD_STATUS_DOWNLOAD_FAIL);
                    }
                });
    }

    /**
     * Writes the status to the database at once and updates the list on the UI thread, so it can
     * be called from transfer callbacks; every list entry with this id is updated.
     */
    private void setMediaStatus(final String messageId, final String status) {
        dbHelper.updateMediaStatus(messageId, status);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Message message : chatList) {
                    if (messageId.equals(message.getMessageId())) {
                        message.setMediaFileStatus(status);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * A message for this chat is stored as read and shown; any other goes to
     * VeeChatSdkMessageNotifyReceiver as it would with no listener registered.
     */
    private void onMessageReceived(String chatMessage, String fromId) {
        Message message = JSONParser.parseMessage(chatMessage, true);
        // Only text or voice messages for this channel are handled here; a null parse, another
        // channel or another type goes to the notification branches.
        if (message != null && channelId.equals(message.getChannelId()) && isChatMessage(message)) {
            // The list reloads only when insertMsg returns a positive value.
            if (dbHelper.insertMsg(this, message) > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadMessages();
                        sendBroadcast(new Intent("newmessagerec"));
                    }
                });
            }
        } else if (isGroupChat) {
            // A message for another chat becomes a notification; in a group chat the group id
            // comes from the parsed message, or "" when it could not be parsed.
            VeeChatSDKListenersManager.getInstance().broadcastForGroupMessageUserNotification(message != null ? message.getGroupId() : "", fromId, chatMessage, getApplicationContext());
        } else {
            VeeChatSDKListenersManager.getInstance().broadcastForUserNotification(chatMessage, getApplicationContext());
        }
    }

    private void showStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                text_status.setText(status);
            }
        });
    }

    @Override
    public void onChatMessageRecieved(String message) {
        // One-to-one messages carry no sender id from the SDK, so userId is used.
        onMessageReceived(message, userId);
    }

    @Override
    public void onGRPChatMessageRecieved(String fromId, String chatMessage) {
        onMessageReceived(chatMessage, fromId);
    }

    @Override
    public void onChatMessageDeliveryStatus(String messageId, MessageStatus messageStatus) {
        // Reports for earlier messages are ignored, so the status always describes the latest
        // send.
        if (messageId != null && messageId.equals(lastSentMessageId)) {
            if (messageStatus == MessageStatus.MESSASGE_DELIVERD) {
                showStatus(getResources().getString(R.string.delivered));
            } else if (messageStatus == MessageStatus.MESSAGE_RECEIVED_BY_SERVER || messageStatus == MessageStatus.MESSAGE_SEND_TO_SERVER) {
                showStatus(getResources().getString(R.string.sent));
            }
        }
    }

    @Override
    public void onUserTyping(Map<String, String> userTyping) {
        for (String from : userTyping.keySet()) {
            // Keys are full addresses; only those starting with userId and "@" count, so another
            // user's typing is ignored.
            if (from.startsWith(userId + "@")) {
                showStatus(getResources().getString(R.string.typing));
            }
        }
    }

    @Override
    public void userPresenceStateUpdates(Map<String, String> userStates) {
        for (String from : userStates.keySet()) {
            if (from.startsWith(userId + "@")) {
                // A presence change of the other user clears the typing or delivery text.
                showStatus("");
            }
        }
    }

    /**
     * These connection callbacks are part of the listener interfaces; this screen does not react
     * to them.
     */
    @Override
    public void onTextMessage(String message) {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onConnectionFailed() {
    }

    @Override
    public void onClose(int httpCode, String extradetails) {
    }

    @Override
    public void onDisConnected() {
    }

    @Override
    public void onFailedToConnected() {
    }

    /**
     * Reloads the list when any "newmessagerec" broadcast arrives while resumed, including this
     * activity's own.
     */
    private BroadcastReceiver newMessageRec = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMessages();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // SDK notifications are off while a chat is on screen and switched back on in onPause.
        ChatClientManager.setShowNotification(false);
        if (isGroupChat) {
            VeeChatSDKListenersManager.getInstance().registerChatGRPSDKListener(LISTENER_NAME, this);
        } else {
            // Marks this user as the open one-to-one chat partner.
            ChatClientManager.setPairedUserChatMongoId(userId);
            VeeChatSDKListenersManager.getInstance().registerChatSDKListener(LISTENER_NAME, this);
        }
        registerReceiver(newMessageRec, new IntentFilter("newmessagerec"));
        NotificationUtil.getInstance().clearAllNotification(this);
        // Reloaded on every resume, so messages stored while paused appear and the channel is
        // marked read.
        loadMessages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both listener kinds are removed whatever the chat type, since only one of them was
        // registered.
        VeeChatSDKListenersManager.getInstance().unRegisterChatSDKListener(LISTENER_NAME);
        VeeChatSDKListenersManager.getInstance().unRegisterChatGRPSDKListener(LISTENER_NAME);
        ChatClientManager.setShowNotification(true);
        unregisterReceiver(newMessageRec);
        // A recording still running when the screen is left is stopped and its file deleted.
        if (recorder != null) {
            stopRecording(false);
        }
        // Sends "gone" only if "composing" was the last state sent and the connection is up.
        if (isTyping && ChatClientManager.isConnected()) {
            ChatClientManager.sendState(jid, "gone");
        }
        isTyping = false;
        adapter.stopAudio();
    }

    @Override
    public void onBackPressed() {
        // With messages selected, back clears the selection instead of leaving the chat.
        if (!selectedMessages.isEmpty()) {
            clearSelection();
        } else {
            super.onBackPressed();
        }
    }
}
