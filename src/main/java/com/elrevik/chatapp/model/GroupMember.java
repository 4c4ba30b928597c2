/*
 * Links a user to a group by group id and marks whether that user owns it. All three fields are
 * set once in the constructor and only read afterward.
 */
package com.elrevik.chatapp.model;

public class GroupMember {
    private Users user;
    private String groupId;
    private boolean isOwner;

    public GroupMember(Users user, String groupId, boolean isOwner) {
        this.user = user;
        this.groupId = groupId;
        this.isOwner = isOwner;
    }

    public Users getUser() {
        return user;
    }

    public String getGroupId() {
        return groupId;
    }

    public boolean isOwner() {
        return isOwner;
    }

    /**
     * user must be non-null, since its toString is called directly. A null user makes this method
     * throw NullPointerException.
     */
    @Override
    public String toString() {
        return "GroupMember{" +
                "groupId='" + groupId + '\'' +
                ", user=" + user.toString() +
                ", isOwner=" + isOwner +
                '}';
    }
}
