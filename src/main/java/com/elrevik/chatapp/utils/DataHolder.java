/*
 * Holds chat message lists, wall posts and two service-running flags in memory, in a single
 * process-wide object reached through getInstance. Screens and services that call it share the
 * same lists and flags. Nothing here is persisted, so all of it is lost when the process ends.
 */
package com.elrevik.chatapp.utils;

import com.elrevik.chatapp.model.Message;
import com.elrevik.chatapp.model.Walls;

import java.util.ArrayList;
import java.util.List;

public class DataHolder {

    /**
     * Built lazily on the first getInstance call; that method is synchronized, so concurrent first
     * calls still create only one instance.
     */
    private static DataHolder instance = null;

    /**
     * setMessageSet refills this list in place instead of replacing it, so a reference taken
     * earlier from getMessageSet sees the new contents.
     */
    private static List<Message> messageSetDataHolder = new ArrayList<>();

    private ArrayList<Message> recChatList = new ArrayList<>();
    private ArrayList<Walls> wallsList = new ArrayList<>();

    private boolean contactServiceRunning;
    private boolean groupServiceRunning;

    public static synchronized DataHolder getInstance() {
        if (instance == null) {
            instance = new DataHolder();
        }
        return instance;
    }

    private DataHolder() { }

    public List<Message> getMessageSet() {
        return messageSetDataHolder;
    }

    public void setMessageSet(List<Message> messageSet) {
        messageSetDataHolder.clear();
        messageSetDataHolder.addAll(messageSet);
    }

    public ArrayList<Message> getRecChatList() {
        return recChatList;
    }

    /**
     * Replaces the reference, unlike setMessageSet, so lists fetched before this call keep their
     * old contents; setWallsList works the same way.
     */
    public void setRecChatList(ArrayList<Message> recChatList) {
        this.recChatList = recChatList;
    }

    public boolean isContactServiceRunning() {
        return contactServiceRunning;
    }

    public void setContactServiceRunning(boolean contactServiceRunning) {
        this.contactServiceRunning = contactServiceRunning;
    }

    public boolean isGroupServiceRunning() {
        return groupServiceRunning;
    }

    public void setGroupServiceRunning(boolean groupServiceRunning) {
        this.groupServiceRunning = groupServiceRunning;
    }

    public ArrayList<Walls> getWallsList() {
        return wallsList;
    }

    public void setWallsList(ArrayList<Walls> wallsList) {
        this.wallsList = wallsList;
    }
}
