/*
 * Pairs a saved contact entry (id, name, phone number, tag) with a set of contactUser fields
 * holding another user's id, names, wall-post permission, gender, phone and country. Every field
 * is private and has only a getter, so an instance holds exactly what its constructor received.
 * All values are strings, including the id.
 */
package com.elrevik.chatapp.model;

public class UserContacts {
    private String id;
    private String name;
    private String phoneNumber;
    private String tag;
    /**
     * The contactUser fields are copies held as plain strings rather than a Users object, so they
     * do not change when any Users instance changes.
     */
    private String contactUserId;
    private String contactUserName;
    private String contactUserUserName;
    private String contactUserWallPostPermission;
    private String contactUserGender;
    private String contactUserPhone;
    private String contactUserCountry;

    /**
     * Getters come before the constructor here, but each one simply returns the field assigned
     * there.
     */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getTag() {
        return tag;
    }

    public String getContactUserId() {
        return contactUserId;
    }

    public String getContactUserName() {
        return contactUserName;
    }

    public String getContactUserUserName() {
        return contactUserUserName;
    }

    public String getContactUserWallPostPermission() {
        return contactUserWallPostPermission;
    }

    public String getContactUserGender() {
        return contactUserGender;
    }

    public String getContactUserPhone() {
        return contactUserPhone;
    }

    public String getContactUserCountry() {
        return contactUserCountry;
    }

    /**
     * Takes eleven strings in field order. Because all of them share the type String, swapping two
     * arguments compiles without error and silently assigns the wrong values.
     */
    public UserContacts(String id, String name, String phoneNumber, String tag, String contactUserId, String contactUserName,
                        String contactUserUserName, String contactUserWallPostPermission, String contactUserGender, String contactUserPhone, String contactUserCountry){
        this.id=id;
        this.name=name;
        this.phoneNumber=phoneNumber;
        this.tag=tag;
        this.contactUserId=contactUserId;
        this.contactUserName=contactUserName;
        this.contactUserUserName=contactUserUserName;
        this.contactUserWallPostPermission=contactUserWallPostPermission;
        this.contactUserGender=contactUserGender;
        this.contactUserPhone=contactUserPhone;
        this.contactUserCountry=contactUserCountry;
    }
}
