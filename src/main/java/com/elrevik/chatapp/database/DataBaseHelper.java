/*
 * Keeps the app's chat data in one SQLite database (messages, contacts, groups and group members),
 * reached through a single process-wide instance from getInstance. Message reads go through
 * readMessage. The recent-chat and unread lists also pass each row through fillChannel, which
 * takes titles and icons from the groups or contacts tables. Contacts and groups are written with
 * replace-on-conflict so a newer copy overwrites the stored row, and multi-row writes run inside
 * one transaction so they land whole or not at all. Every query closes its cursor in a finally
 * block.
 */
package com.elrevik.chatapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elrevik.chatapp.model.GroupMember;
import com.elrevik.chatapp.model.Groups;
import com.elrevik.chatapp.model.Message;
import com.elrevik.chatapp.model.Users;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.LocalDB;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Local store of chat messages, contacts, groups and group members.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "chatapp.db";
    /**
     * Raising this makes onUpgrade drop and recreate every table, so all locally stored data is
     * lost on that upgrade.
     */
    private static final int DB_VERSION = 1;

    private static final String TABLE_MESSAGES = "messages";
    private static final String TABLE_CONTACTS = "contacts";
    private static final String TABLE_GROUPS = "chat_groups";
    private static final String TABLE_MEMBERS = "group_members";

    /**
     * Single shared helper; getInstance is synchronized so concurrent first calls still build only
     * one.
     */
    private static DataBaseHelper mInstance = null;

    private DataBaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DataBaseHelper getInstance(Context context) {
        if (mInstance == null) {
            // The application context is kept instead of the caller's, so the long-lived singleton
            // does not hold on to an Activity.
            mInstance = new DataBaseHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // message_id is UNIQUE so insertMsg can skip a message it already holds; booleans are
        // stored as INTEGER 0 or 1.
        db.execSQL("CREATE TABLE " + TABLE_MESSAGES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, message_id TEXT UNIQUE, "
                + "from_user_id TEXT, to_user_id TEXT, message_text TEXT, channel_id TEXT, time_stamp INTEGER, is_group INTEGER, "
                + "channel_name TEXT, channel_icon TEXT, sender_name TEXT, is_readed INTEGER, is_date INTEGER, group_id TEXT, "
                + "message_type TEXT, by_whom TEXT, to_whom TEXT, voice_file_name TEXT, media_status TEXT)");
        // Serves the channel lookups ordered by time in getChatList and the latest-per-channel
        // subquery in getRecChatList.
        db.execSQL("CREATE INDEX idx_messages_channel ON " + TABLE_MESSAGES + " (channel_id, time_stamp)");
        // The key is contact_key, not id, so contacts known only by phone number can be stored;
        // see contactValues.
        db.execSQL("CREATE TABLE " + TABLE_CONTACTS + " (contact_key TEXT PRIMARY KEY, id TEXT, name TEXT, username TEXT, "
                + "wall_post_permission TEXT, gender TEXT, country_code TEXT, user_phone TEXT, status TEXT, country_id TEXT, "
                + "profile_image_url TEXT, channel_id TEXT, contact_status TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_GROUPS + " (group_id TEXT PRIMARY KEY, channel_id TEXT, group_name TEXT, "
                + "group_icon TEXT, joined_date TEXT)");
        // The members table has no key, so addGroup clears a group's rows before inserting to
        // avoid duplicates.
        db.execSQL("CREATE TABLE " + TABLE_MEMBERS + " (group_id TEXT, user_id TEXT, name TEXT, username TEXT, "
                + "country_code TEXT, user_phone TEXT, status TEXT, profile_image_url TEXT, contact_status TEXT, is_owner INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEMBERS);
        onCreate(db);
    }

    /******************** messages ********************/

    /**
     * @return the row id of the new message, or -1 when it was not stored (e.g. its messageId is already stored)
     */
    public long insertMsg(Context context, Message msg) {
        if (msg == null) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("message_id", msg.getMessageId());
        values.put("from_user_id", msg.getFromUserId());
        values.put("to_user_id", msg.getToUserId());
        values.put("message_text", msg.getMessageText());
        values.put("channel_id", msg.getChannelId());
        values.put("time_stamp", msg.getTimeStamp());
        values.put("is_group", msg.isGroup() ? 1 : 0);
        values.put("channel_name", msg.getChannelName());
        values.put("channel_icon", msg.getChannelIcon());
        values.put("sender_name", msg.getSenderName());
        values.put("is_readed", msg.isReaded() ? 1 : 0);
        values.put("is_date", msg.isDate() ? 1 : 0);
        values.put("group_id", msg.getGroupId());
        values.put("message_type", msg.getMessageType());
        values.put("by_whom", msg.getByWhom());
        values.put("to_whom", msg.getToWhom());
        values.put("voice_file_name", msg.getVoiceMessageFileName());
        values.put("media_status", msg.getMediaFileStatus());
        // CONFLICT_IGNORE leaves an existing row with the same message_id untouched, so changed
        // read or media fields of a repeated message are not saved here; markRead, markUnRead and
        // updateMediaStatus change them. Rows whose message_id is NULL never conflict, since a
        // SQLite UNIQUE column allows several NULLs.
        return getWritableDatabase().insertWithOnConflict(TABLE_MESSAGES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * All messages of the channel, oldest first.
     */
    public ArrayList<Message> getChatList(String channelId) {
        ArrayList<Message> list = new ArrayList<>();
        // String.valueOf turns a null channelId into the text "null", so a null id matches no row
        // whose channel is NULL. The _id tie-break keeps insertion order for messages with equal
        // time stamps.
        Cursor cursor = getReadableDatabase().query(TABLE_MESSAGES, null, "channel_id = ?",
                new String[]{String.valueOf(channelId)}, null, null, "time_stamp ASC, _id ASC");
        try {
            while (cursor.moveToNext()) {
                list.add(readMessage(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public void markRead(String channelId) {
        ContentValues values = new ContentValues();
        values.put("is_readed", 1);
        // Only rows still unread are touched, so calling this on an already read channel writes
        // nothing.
        getWritableDatabase().update(TABLE_MESSAGES, values, "channel_id = ? AND is_readed = 0", new String[]{String.valueOf(channelId)});
    }

    public void delRecChatData(String channelId) {
        // Deletes only messages; the channel's group or contact rows are kept.
        getWritableDatabase().delete(TABLE_MESSAGES, "channel_id = ?", new String[]{String.valueOf(channelId)});
    }

    public void markUnRead(String messageId) {
        ContentValues values = new ContentValues();
        values.put("is_readed", 0);
        getWritableDatabase().update(TABLE_MESSAGES, values, "message_id = ?", new String[]{String.valueOf(messageId)});
    }

    public void updateMediaStatus(String messageId, String status) {
        ContentValues values = new ContentValues();
        values.put("media_status", status);
        getWritableDatabase().update(TABLE_MESSAGES, values, "message_id = ?", new String[]{String.valueOf(messageId)});
    }

    /**
     * Latest message of every channel, newest first, titled with the contact's or group's name and icon.
     */
    public ArrayList<Message> getRecChatList(Context context) {
        ArrayList<Message> list = new ArrayList<>();
        // The correlated subquery picks, for each row's channel, the _id of the newest message
        // (highest time_stamp, then highest _id), and the outer filter keeps only that row, giving
        // one row per channel. For example, a channel with rows _id 4 and _id 6, both at
        // time_stamp 500, yields _id 6. Rows with a NULL channel_id drop out because the equality
        // in the subquery is never true for them.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_MESSAGES + " m WHERE m._id = "
                + "(SELECT m2._id FROM " + TABLE_MESSAGES + " m2 WHERE m2.channel_id = m.channel_id "
                + "ORDER BY m2.time_stamp DESC, m2._id DESC LIMIT 1) ORDER BY m.time_stamp DESC, m._id DESC", null);
        try {
            while (cursor.moveToNext()) {
                list.add(fillChannel(context, readMessage(cursor)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Unread messages, newest first, with channel and sender names filled in.
     */
    public ArrayList<Message> getTotalUnreadMsg(Context context) {
        ArrayList<Message> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_MESSAGES, null, "is_readed = 0", null, null, null, "time_stamp DESC, _id DESC");
        try {
            while (cursor.moveToNext()) {
                // The sender name comes from the contact first, then from the member row of this
                // message's group; the stored sender_name stays when neither is found.
                Message message = fillChannel(context, readMessage(cursor));
                String senderName = getUserName(message.getFromUserId(), message.getGroupId());
                if (senderName != null) {
                    message.setSenderName(senderName);
                }
                list.add(message);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public int getTotalUnreadChannelCount() {
        // Counts channels that have at least one unread message, not the messages themselves.
        return count("SELECT COUNT(DISTINCT channel_id) FROM " + TABLE_MESSAGES + " WHERE is_readed = 0");
    }

    public int getTotalUnreadMessagesCount() {
        return count("SELECT COUNT(*) FROM " + TABLE_MESSAGES + " WHERE is_readed = 0");
    }

    private int count(String sql) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        try {
            // A missing row yields 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private Message readMessage(Cursor c) {
        // Columns are looked up by name, so this works for SELECT * and for any projection that
        // includes every column read here.
        Message message = new Message(str(c, "from_user_id"), str(c, "to_user_id"), str(c, "message_text"),
                str(c, "channel_id"), str(c, "message_id"), c.getLong(c.getColumnIndex("time_stamp")),
                c.getInt(c.getColumnIndex("is_group")) == 1, str(c, "channel_name"), str(c, "channel_icon"),
                str(c, "sender_name"), c.getInt(c.getColumnIndex("is_readed")) == 1, c.getInt(c.getColumnIndex("is_date")) == 1,
                str(c, "group_id"), str(c, "message_type"), str(c, "by_whom"), str(c, "to_whom"), str(c, "voice_file_name"));
        // The constructor has no media-status argument, so it is set afterwards.
        message.setMediaFileStatus(str(c, "media_status"));
        return message;
    }

    /**
     * Returns a copy of the message whose channel name and icon come from the group or the other party's contact.
     */
    private Message fillChannel(Context context, Message m) {
        // Group channels take name and icon from chat_groups by channel id; one-to-one channels
        // take them from the contact on the other side.
        String name = null, icon = null;
        if (m.isGroup()) {
            Cursor cursor = getReadableDatabase().query(TABLE_GROUPS, new String[]{"group_name", "group_icon"},
                    "channel_id = ?", new String[]{String.valueOf(m.getChannelId())}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                    icon = cursor.getString(1);
                }
            } finally {
                cursor.close();
            }
        } else {
            String myId = LocalDB.getInstance().getUserId(context);
            // The other party is the sender when this device's user is the recipient, otherwise
            // the recipient. For example, with myId "7", to "7" and from "9" the lookup uses
            // contact "9", and to "9" with from "7" also gives "9".
            String otherId = m.getToUserId() != null && m.getToUserId().equals(myId) ? m.getFromUserId() : m.getToUserId();
            Users user = getContactFromId(otherId);
            if (user != null) {
                name = user.getName();
                icon = user.getProfileImageUrl();
            }
        }
        // A missing or empty looked-up name falls back to the stored channel_name, and an empty
        // stored name becomes null; the icon falls back to the stored channel_icon as it is.
        if (name == null || name.isEmpty()) {
            name = m.getChannelName() != null && !m.getChannelName().isEmpty() ? m.getChannelName() : null;
        }
        if (icon == null || icon.isEmpty()) {
            icon = m.getChannelIcon();
        }
        // A new Message is built so the one read from the cursor is not changed; every field
        // except name and icon is copied across.
        Message message = new Message(m.getFromUserId(), m.getToUserId(), m.getMessageText(), m.getChannelId(),
                m.getMessageId(), m.getTimeStamp(), m.isGroup(), name, icon, m.getSenderName(), m.isReaded(), m.isDate(),
                m.getGroupId(), m.getMessageType(), m.getByWhom(), m.getToWhom(), m.getVoiceMessageFileName());
        message.setMediaFileStatus(m.getMediaFileStatus());
        return message;
    }

    /**
     * Returns the contact's name when that contact exists with a non-null name, else the user's
     * name in the given group's member rows, else null.
     */
    private String getUserName(String userId, String groupId) {
        Users user = getContactFromId(userId);
        if (user != null && user.getName() != null) {
            return user.getName();
        }
        Cursor cursor = getReadableDatabase().query(TABLE_MEMBERS, new String[]{"name"}, "user_id = ? AND group_id = ?",
                new String[]{String.valueOf(userId), String.valueOf(groupId)}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /******************** contacts ********************/

    public void insertContact(Context context, Users user) {
        if (user == null) {
            return;
        }
        // CONFLICT_REPLACE on contact_key deletes the old row and writes this one whole, so any
        // field that is null in user becomes null in the table.
        getWritableDatabase().insertWithOnConflict(TABLE_CONTACTS, null, contactValues(user), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void addContacts(Context context, ArrayList<Users> users) {
        if (users == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        // One transaction covers the whole list: every contact is written or, if any insert
        // throws, none are. Null entries are skipped.
        db.beginTransaction();
        try {
            for (Users user : users) {
                if (user != null) {
                    db.insertWithOnConflict(TABLE_CONTACTS, null, contactValues(user), SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void updateContactStatus(String userId, String status) {
        ContentValues values = new ContentValues();
        values.put("contact_status", status);
        // Matches the id column, so contacts stored under a phone key with no id cannot be updated
        // this way.
        getWritableDatabase().update(TABLE_CONTACTS, values, "id = ?", new String[]{String.valueOf(userId)});
    }

    public Users getContactFromId(String userId) {
        if (userId == null) {
            return null;
        }
        ArrayList<Users> list = getContacts("id = ?", new String[]{userId});
        // If several rows share the id, the first in case-insensitive name order is returned.
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * App users (with a username) of the given contact status; null means friends.
     */
    public ArrayList<Users> getAppContactList(String status) {
        // A null status is treated as the accepted status; rows without a username are never
        // returned.
        if (status == null) {
            status = AppConstants.CONTACT_STATUS_ACCEPTED;
        }
        return getContacts("username IS NOT NULL AND username != '' AND contact_status = ?", new String[]{status});
    }

    /**
     * Phone-book contacts that are not app users.
     */
    public ArrayList<Users> getPhoneContactList() {
        return getContacts("username IS NULL OR username = ''", null);
    }

    private ArrayList<Users> getContacts(String selection, String[] args) {
        ArrayList<Users> list = new ArrayList<>();
        // Sorted by name ignoring case; SQLite's NOCASE folds only ASCII letters.
        Cursor c = getReadableDatabase().query(TABLE_CONTACTS, null, selection, args, null, null, "name COLLATE NOCASE");
        try {
            while (c.moveToNext()) {
                list.add(new Users(str(c, "id"), str(c, "name"), str(c, "username"), str(c, "wall_post_permission"),
                        str(c, "gender"), str(c, "country_code"), str(c, "user_phone"), str(c, "status"), str(c, "country_id"),
                        str(c, "profile_image_url"), str(c, "channel_id"), str(c, "contact_status")));
            }
        } finally {
            c.close();
        }
        return list;
    }

    private ContentValues contactValues(Users user) {
        ContentValues values = new ContentValues();
        // Phone-only contacts may have no id; they are keyed by their number.
        String key = user.getId() != null && !user.getId().isEmpty() ? user.getId() : "phone:" + user.getUserPhone();
        // For example, an empty id with phone "123" gives key "phone:123". With no id and a null
        // phone the key becomes "phone:null", so all such contacts share one row and replace each
        // other.
        values.put("contact_key", key);
        values.put("id", user.getId());
        values.put("name", user.getName());
        values.put("username", user.getUsername());
        values.put("wall_post_permission", user.getWallPostPermission());
        values.put("gender", user.getGender());
        values.put("country_code", user.getCountryCode());
        values.put("user_phone", user.getUserPhone());
        values.put("status", user.getUserStatus());
        values.put("country_id", user.getCountryId());
        values.put("profile_image_url", user.getProfileImageUrl());
        values.put("channel_id", user.getChannelId());
        values.put("contact_status", user.getContactStatus());
        return values;
    }

    /******************** groups ********************/

    /**
     * Stores the group (replacing a stored one with the same groupId) and its member list.
     */
    public void addGroup(Context context, Groups group) {
        if (group == null || group.getGroupId() == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        // The group row, the removal of its old members and the insert of the new list share one
        // transaction, so the stored member list always matches a group written in full.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("group_id", group.getGroupId());
            values.put("channel_id", group.getChannelId());
            values.put("group_name", group.getGroupName());
            values.put("group_icon", group.getGroupIcon());
            values.put("joined_date", group.getGroupJoinedDate());
            db.insertWithOnConflict(TABLE_GROUPS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // Members are replaced wholesale: anyone no longer in the group's member list
            // disappears, and entries with no user are skipped.
            db.delete(TABLE_MEMBERS, "group_id = ?", new String[]{group.getGroupId()});
            if (group.getMembers() != null) {
                for (GroupMember member : group.getMembers()) {
                    Users user = member.getUser();
                    if (user == null) {
                        continue;
                    }
                    ContentValues mValues = new ContentValues();
                    mValues.put("group_id", group.getGroupId());
                    mValues.put("user_id", user.getId());
                    mValues.put("name", user.getName());
                    mValues.put("username", user.getUsername());
                    mValues.put("country_code", user.getCountryCode());
                    mValues.put("user_phone", user.getUserPhone());
                    mValues.put("status", user.getUserStatus());
                    mValues.put("profile_image_url", user.getProfileImageUrl());
                    mValues.put("contact_status", user.getContactStatus());
                    mValues.put("is_owner", member.isOwner() ? 1 : 0);
                    db.insert(TABLE_MEMBERS, null, mValues);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * @param channelId the group's channel id
     * @return the group with its members, or null if it is not stored
     */
    public Groups getGroupDetail(Context context, String channelId) {
        // Looked up by channel id, not group id; with several matches the first by group name is
        // returned.
        ArrayList<Groups> list = getGroups("channel_id = ?", new String[]{String.valueOf(channelId)});
        return list.size() > 0 ? list.get(0) : null;
    }

    public ArrayList<Groups> getAllGroups() {
        return getGroups(null, null);
    }

    private ArrayList<Groups> getGroups(String selection, String[] args) {
        ArrayList<Groups> list = new ArrayList<>();
        Cursor c = getReadableDatabase().query(TABLE_GROUPS, null, selection, args, null, null, "group_name COLLATE NOCASE");
        try {
            while (c.moveToNext()) {
                String groupId = str(c, "group_id");
                // Each group row triggers its own member query.
                list.add(new Groups(getMembers(groupId), groupId, str(c, "channel_id"), str(c, "group_name"),
                        str(c, "group_icon"), str(c, "joined_date")));
            }
        } finally {
            c.close();
        }
        return list;
    }

    private ArrayList<GroupMember> getMembers(String groupId) {
        ArrayList<GroupMember> list = new ArrayList<>();
        // rowid order follows insertion here, because addGroup inserts a group's rows fresh after
        // deleting the old ones, so members come back in the order addGroup received them.
        Cursor c = getReadableDatabase().query(TABLE_MEMBERS, null, "group_id = ?", new String[]{groupId}, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                // Fields the members table does not store (wall post permission, gender, country
                // id, channel id) are filled with empty strings.
                Users user = new Users(str(c, "user_id"), str(c, "name"), str(c, "username"), "", "", str(c, "country_code"),
                        str(c, "user_phone"), str(c, "status"), "", str(c, "profile_image_url"), "", str(c, "contact_status"));
                list.add(new GroupMember(user, groupId, c.getInt(c.getColumnIndex("is_owner")) == 1));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Deletes the group and its members; its messages are removed separately by delRecChatData.
     */
    public void deleteGroup(String groupId) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = new String[]{String.valueOf(groupId)};
        db.beginTransaction();
        try {
            // Both deletes commit together or not at all.
            db.delete(TABLE_MEMBERS, "group_id = ?", args);
            db.delete(TABLE_GROUPS, "group_id = ?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteMember(String groupId, String userId) {
        getWritableDatabase().delete(TABLE_MEMBERS, "group_id = ? AND user_id = ?",
                new String[]{String.valueOf(groupId), String.valueOf(userId)});
    }

    /**
     * Changes only that one member's flag; no other member's owner flag is cleared.
     */
    public void updateGroupOwner(String groupId, String userId, boolean isOwner) {
        ContentValues values = new ContentValues();
        values.put("is_owner", isOwner ? 1 : 0);
        getWritableDatabase().update(TABLE_MEMBERS, values, "group_id = ? AND user_id = ?",
                new String[]{String.valueOf(groupId), String.valueOf(userId)});
    }

    /**
     * Sets the group's joined date (by channel id) to now, in the server's date format.
     */
    public void upDateGroupJoinTime(String channelId) {
        // Locale.US keeps the formatted digits and names the same whatever the device locale, and
        // UTC keeps the stored time independent of the device's time zone.
        SimpleDateFormat format = new SimpleDateFormat(AppUtils.SERVER_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ContentValues values = new ContentValues();
        values.put("joined_date", format.format(new Date()));
        getWritableDatabase().update(TABLE_GROUPS, values, "channel_id = ?", new String[]{String.valueOf(channelId)});
    }

    /******************** all ********************/

    public void clearDb() {
        // Empties all four tables in one transaction; the schema stays, so the helper can be used
        // again at once.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_MESSAGES, null, null);
            db.delete(TABLE_CONTACTS, null, null);
            db.delete(TABLE_GROUPS, null, null);
            db.delete(TABLE_MEMBERS, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static String str(Cursor c, String column) {
        // The name must be a column the query returned, because getColumnIndex gives -1 for any
        // other name.
        return c.getString(c.getColumnIndex(column));
    }
}
