/*
 * Represents one comment: its text, author, date, like and dislike counts, and flags for whether
 * the current viewer liked or disliked it. Counts and flags can change after construction, and the
 * count setters clamp at zero. It is Serializable and holds a Users, which is Serializable too, so
 * the whole object can be serialized.
 */
package com.elrevik.chatapp.model;

import java.io.Serializable;

public class Comment implements Serializable{
    private String id;
    private String comment;
    private int noOfLikes;
    private int noOfDislikes;
    private Users user;
    private String date;
    private boolean isLiked;
    private boolean isDisliked;

    /**
     * The constructor stores both counts without clamping, so a negative value passed here stays
     * until a setter is called.
     */
    public Comment(String id, String comment, int noOfLikes, int noOfDislikes,
                   Users user, String date, boolean isLiked, boolean isDisliked){
        this.id=id;
        this.comment=comment;
        this.noOfLikes=noOfLikes;
        this.noOfDislikes=noOfDislikes;
        this.user=user;
        this.date=date;
        this.isLiked=isLiked;
        this.isDisliked=isDisliked;
    }

    public void setIsLiked(boolean isLiked){
        this.isLiked=isLiked;
    }

    public void setIsDisliked(boolean isDisliked){
        this.isDisliked=isDisliked;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public boolean isDisliked() {
        return isDisliked;
    }

    public String getId() {
        return id;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Any value of zero or less is stored as 0, so setNoOfLikes(-2) leaves noOfLikes at 0 and
     * setNoOfLikes(4) keeps 4.
     */
    public void setNoOfLikes(int noOfLikes) {
        if(noOfLikes>0){
            this.noOfLikes = noOfLikes;
        }else{
            this.noOfLikes=0;
        }
    }

    public int getNoOfLikes() {
        return noOfLikes;
    }

    /**
     * Dislikes follow the same zero floor as likes, so 0 and negatives both end as 0.
     */
    public void setNoOfDislikes(int noOfDislikes) {
        if(noOfDislikes>0){
            this.noOfDislikes = noOfDislikes;
        }else{
            this.noOfDislikes=0;
        }
    }

    public int getNoOfDislikes() {
        return noOfDislikes;
    }

    public Users getUser() {
        return user;
    }

    public String getDate() {
        return date;
    }
}
