/*
 * Represents an app user: id, name, username, wall-post permission, gender, country code and id,
 * phone, status, profile image URL, channel id and contact status, plus a checked flag and a
 * liked/disliked time-ago string. Identity fields are fixed by the constructor; only
 * contactStatus, isChecked and likedDislikedTimeAgo have setters. It is Serializable, which lets
 * Comment, Walls, WallNotification and other holders of a Users be serialized too.
 */
package com.elrevik.chatapp.model;

import java.io.Serializable;

public class Users implements Serializable{
    /**
     * isChecked and likedDislikedTimeAgo are not constructor arguments, so they start as false and
     * null until their setters run.
     */
    private boolean isChecked;
    private String likedDislikedTimeAgo;
    private String id;
    private String name;
    private String username;
    /**
     * These four fields and countryId are package-private, so classes in the same package can
     * change them without setters.
     */
    String wallPostPermission;
    String gender;
    String countryCode;
    String userPhone;
    private String status;
    String countryId;
    private String profileImageUrl;
    private String channelId;
    private String contactStatus;

    public String getWallPostPermission() {
        return wallPostPermission;
    }

    public String getGender() {
        return gender;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public String getCountryId() {
        return countryId;
    }

    /**
     * The twelve arguments are stored as given, with no null or format checks.
     */
    public Users(String id, String name, String username, String wallPostPermission,
                 String gender, String countryCode, String userPhone, String status, String countryId, String profileImageUrl, String channelId, String contactStatus) {
        this.id = id;
        this.name = name;
        this.username = username;
        this.wallPostPermission = wallPostPermission;
        this.gender = gender;
        this.countryCode = countryCode;
        this.userPhone = userPhone;
        this.status = status;
        this.countryId = countryId;
        this.profileImageUrl = profileImageUrl;
        this.channelId = channelId;
        this.contactStatus=contactStatus;
    }

    /**
     * Status is read back through this method; there is no getStatus.
     */
    public String getUserStatus(){
        return status;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    /**
     * contactStatus can change after construction, unlike the identity fields, so the same Users
     * object reflects later contact-state updates.
     */
    public void setContactStatus(String contactStatus){
        this.contactStatus=contactStatus;
    }

    public String getContactStatus(){
        return contactStatus;
    }
    public void setIsChecked(boolean isChecked){
        this.isChecked=isChecked;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public String getLikedDislikedTimeAgo() {
        return likedDislikedTimeAgo;
    }

    public void setLikedDislikedTimeAgo(String likedDislikedTimeAgo) {
        this.likedDislikedTimeAgo = likedDislikedTimeAgo;
    }

    /**
     * countryCode, status and likedDislikedTimeAgo are left out of this text, so two users that
     * differ only in those fields print the same.
     */
    @Override
    public String toString() {
        return "Users{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", username='" + username + '\'' +
                ", profileImageUrl='" + profileImageUrl + '\'' +
                ", channelId='" + channelId + '\'' +
                ", contactStatus=" + contactStatus +
                ", isChecked=" + isChecked +
                ", wallPostPermission='" + wallPostPermission + '\'' +
                ", gender='" + gender + '\'' +
                ", userPhone='" + userPhone + '\'' +
                ", countryId='" + countryId + '\'' +
                '}';
    }
}
