/*
 * Records a notification about a wall post: the post id and text, whether it has an image, read
 * state, a time-ago string, and the user involved. The notification id is not a constructor
 * argument and is supplied through setId afterward. Read state can also be toggled later.
 */
package com.elrevik.chatapp.model;

import java.io.Serializable;

public class WallNotification implements Serializable {
    /**
     * id stays null until setId is called, so getId returns null for a freshly built notification.
     */
    private String id;
    private String wallId;
    private String wallText;
    private boolean haveImage;
    private boolean isReaded;
    private String timeAgo;
    private Users user;

    public WallNotification(String wallId, String wallText, boolean haveImage,
                            boolean isReaded, String timeAgo, Users user) {
        this.wallId = wallId;
        this.wallText = wallText;
        this.haveImage = haveImage;
        this.isReaded = isReaded;
        this.timeAgo = timeAgo;
        this.user = user;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getWallText() {
        return wallText;
    }

    public Users getUser() {
        return user;
    }

    public String getWallId() {
        return wallId;
    }

    public String getTimeAgo() {
        return timeAgo;
    }

    public void setReaded(boolean readed) {
        isReaded = readed;
    }

    public boolean isReaded() {
        return isReaded;
    }

    public boolean isHaveImage() {
        return haveImage;
    }

    /**
     * The output leaves out id and haveImage and prints user through its own toString. String
     * concatenation turns a null user into null instead of throwing.
     */
    @Override
    public String toString() {
        return "WallNotification{" +
                "wallId='" + wallId + '\'' +
                ", wallText='" + wallText + '\'' +
                ", isReaded=" + isReaded +
                ", timeAgo=" + timeAgo +
                ", user=" + user +
                '}';
    }
}
