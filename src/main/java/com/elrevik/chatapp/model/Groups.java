/*
 * Describes a group: its id, channel id, name, icon, join date and member list. All are set once
 * through the constructor and read through getters.
 */
package com.elrevik.chatapp.model;

import java.util.ArrayList;

public class Groups {
    /**
     * The constructor always replaces this initial empty list with its argument, so members is
     * whatever list the caller passed, possibly null.
     */
    private ArrayList<GroupMember> members = new ArrayList<>();
    private String groupId;
    private String channelId;
    private String groupName;
    private String groupIcon;
    private String joinedDate;

    public Groups(ArrayList<GroupMember> members, String groupId, String channelId, String groupName, String groupIcon, String joinedDate) {
        this.members = members;
        this.groupId = groupId;
        this.channelId = channelId;
        this.groupName = groupName;
        this.groupIcon = groupIcon;
        this.joinedDate = joinedDate;
    }

    /**
     * Returns the stored list itself, so adding or removing members through it changes this
     * group's member list.
     */
    public ArrayList<GroupMember> getMembers() {
        return members;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupIcon() {
        return groupIcon;
    }

    public String getGroupJoinedDate() {
        return joinedDate;
    }
}
