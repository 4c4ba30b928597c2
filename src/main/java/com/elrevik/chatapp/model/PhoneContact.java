/*
 * Holds a contact's name, number and tag, set through the constructor and read through getters.
 */
package com.elrevik.chatapp.model;

public class PhoneContact {
    /**
     * These fields are package-private, so other classes in the model package can write them
     * directly even though no setters exist.
     */
    String name;
    String contactNo;
    String tag;

    public PhoneContact(String name, String contactNo, String tag){
        this.name=name;
        this.contactNo=contactNo;
        this.tag=tag;
    }

    public String getName() {
        return name;
    }

    public String getContactNo() {
        return contactNo;
    }

    public String getTag() {
        return tag;
    }

    /**
     * All three fields print in quotes, so a null value shows as 'null'.
     */
    @Override
    public String toString() {
        return "PhoneContact{" +
                "name='" + name + '\'' +
                ", contactNo='" + contactNo + '\'' +
                ", tag='" + tag + '\'' +
                '}';
    }
}
