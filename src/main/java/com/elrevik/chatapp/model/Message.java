/*
 * Carries one chat message: sender and recipient ids, text, channel and group identity, sender
 * name and icons, a timestamp, type and voice-file name, and flags for group, read and date. Most
 * values come from the 17-argument constructor. Text, sender name and icon, timestamp, read state,
 * media file status and selection can be changed later through setters. It is Serializable, and
 * every field is a string, long or boolean, so all values travel with it when serialized.
 */
package com.elrevik.chatapp.model;

import java.io.Serializable;

public class Message implements Serializable{
    /**
     * isSelected, mediaFileStatus and senderIcon are not constructor arguments, so they start as
     * false, null and null until their setters run.
     */
    private boolean isSelected;
    private String mediaFileStatus;
    private String senderIcon;
    private String fromUserId;
    private String toUserId;
    private String messageText;
    private String channelId;
    private long timeStamp;
    private String messageId;
    /**
     * isGroup, isDate and the id fields have no setters, so they keep their constructor values for
     * the object's lifetime.
     */
    private boolean isGroup;
    private String channelName;
    private String channelIcon;
    private String senderName;
    private boolean isReaded;
    private boolean isDate;
    private String groupId;
    private String messageType;
    private String byWhom;
    private String toWhom;
    private String voiceMessageFileName;

    /**
     * Arguments are stored without null or format checks. messageId comes before timeStamp in the
     * argument list, the reverse of the assignment order below.
     */
    public Message(String fromUserId, String toUserId, String messageText, String channelId,
                   String messageId, long timeStamp, boolean isGroup, String channelName,
                    String channelIcon, String senderName, boolean isReaded, boolean isDate,
                   String groupId, String messageType, String byWhom, String toWhom,
                   String voiceMessageFileName){
        this.fromUserId=fromUserId;
        this.toUserId=toUserId;
        this.messageText=messageText;
        this.channelId=channelId;
        this.timeStamp=timeStamp;
        this.messageId=messageId;
        this.isGroup=isGroup;
        this.channelName=channelName;
        this.channelIcon=channelIcon;
        this.senderName=senderName;
        this.isReaded=isReaded;
        this.isDate=isDate;
        this.groupId=groupId;
        this.messageType=messageType;
        this.byWhom=byWhom;
        this.toWhom=toWhom;
        this.voiceMessageFileName=voiceMessageFileName;
    }

    /**
     * Replacing the text does not touch messageId or timeStamp, so the message keeps its identity
     * and time after an edit.
     */
    public void setMessageText(String messageText){
        this.messageText=messageText;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setSenderIcon(String senderIcon){
        this.senderIcon=senderIcon;
    }

    public void setSenderName(String senderName){
        this.senderName=senderName;
    }

    public String getSenderIcon() {
        return senderIcon;
    }

    public boolean isDate(){
        return isDate;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public String getToUserId() {
        return toUserId;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getChannelId() {
        return channelId;
    }

    /**
     * No unit or range is enforced on timeStamp; the new value simply overwrites the one given at
     * construction.
     */
    public void setTimeStamp(long timeStamp){
        this.timeStamp=timeStamp;
    }
    public long getTimeStamp() {
        return timeStamp;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getChannelIcon() {
        return channelIcon;
    }

    public String getSenderName() {
        return senderName;
    }

    /**
     * Read state is the one status flag set both at construction and later, so callers can mark a
     * message read after building it.
     */
    public void setReaded(boolean readed) {
        isReaded = readed;
    }

    public boolean isReaded() {
        return isReaded;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getByWhom() {
        return byWhom;
    }

    public String getToWhom() {
        return toWhom;
    }

    public String getVoiceMessageFileName() {
        return voiceMessageFileName;
    }

    /**
     * Media file status has no value until this setter runs, so getMediaFileStatus returns null
     * before the first call.
     */
    public void setMediaFileStatus(String mediaFileStatus) {
        this.mediaFileStatus = mediaFileStatus;
    }

    public String getMediaFileStatus() {
        return mediaFileStatus;
    }

    /**
     * The text covers every field except isSelected and mediaFileStatus, so those two never appear
     * in output built from it.
     */
    @Override
    public String toString() {
        return "Message{" +
                "fromUserId='" + fromUserId + '\'' +
                ", toUserId='" + toUserId + '\'' +
                ", messageText='" + messageText + '\'' +
                ", channelId='" + channelId + '\'' +
                ", channelName='" + channelName + '\'' +
                ", channelIcon='" + channelIcon + '\'' +
                ", senderName='" + senderName + '\'' +
                ", groupId='" + groupId + '\'' +
                ", senderIcon='" + senderIcon + '\'' +
                ", messageId='" + messageId + '\'' +
                ", messageType='" + messageType + '\'' +
                ", byWhom='" + byWhom + '\'' +
                ", toWhom='" + toWhom + '\'' +
                ", voiceMessageFileName='" + voiceMessageFileName + '\'' +
                ", timeStamp=" + timeStamp +
                ", isGroup=" + isGroup +
                ", isReaded=" + isReaded +
                ", isDate=" + isDate +
                '}';
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Selection state is independent of all other fields and does not show up in toString.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
