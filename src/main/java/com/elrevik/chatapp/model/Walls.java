/*
 * Represents a wall post: text, image string, like, dislike and comment counts, the author, a date
 * string, the viewer's like and dislike flags, and a list of comments. The count setters clamp at
 * zero, and the comment list is attached separately through setComments. It is Serializable along
 * with the Users and Comment objects it holds.
 */
package com.elrevik.chatapp.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Walls implements Serializable{
    /**
     * comments is not set by the constructor, so it is null until setComments runs; code that
     * reads it first must handle null.
     */
    private ArrayList<Comment> comments;
    private String id;
    private String text;
    private String image;
    private int noOfLikes;
    private int noOfDislikes;
    private int noOfComments;
    private Users user;
    private String date;
    private boolean isLiked;
    private boolean isDisliked;

    /**
     * Counts passed here are stored without clamping, unlike in the setters.
     */
    public Walls(String id, String text, String image, int noOfLikes, int noOfDislikes, int noOfComments,
                 Users user, String date, boolean isLiked, boolean isDisliked){
        this.id=id;
        this.text=text;
        this.image=image;
        this.noOfLikes=noOfLikes;
        this.noOfDislikes=noOfDislikes;
        this.noOfComments=noOfComments;
        this.user=user;
        this.date=date;
        this.isLiked=isLiked;
        this.isDisliked=isDisliked;
    }

    /**
     * Stores the caller's list reference, so later changes to that list show up through
     * getComments.
     */
    public void setComments(ArrayList<Comment> comments){
        this.comments=comments;
    }

    public ArrayList<Comment> getComments() {
        return comments;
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

    public String getText() {
        return text;
    }

    public String getImage() {
        return image;
    }

    /**
     * Negative values become 0 and zero or more is kept, so -3 gives 0 and 5 gives 5. The dislike
     * setter follows the same rule.
     */
    public void setNoOfLikes(int noOfLikes) {
        if(noOfLikes <0){
            this.noOfLikes = 0;
        }else{
            this.noOfLikes=noOfLikes;
        }
    }

    public int getNoOfLikes() {
        return noOfLikes;
    }

    public void setNoOfDislikes(int noOfDislikes) {
        if(noOfDislikes<0){
            this.noOfDislikes = 0;
        }else{
            this.noOfDislikes=noOfDislikes;
        }
    }

    public int getNoOfDislikes() {
        return noOfDislikes;
    }

    /**
     * This test is > 0 rather than < 0, but the outcome matches the other setters: 0 and negatives
     * both end as 0, and 7 stays 7.
     */
    public void setNoOfComments(int noOfComments) {
       if(noOfComments>0){
           this.noOfComments = noOfComments;
       }else{
           this.noOfComments=0;
       }
    }

    public int getNoOfComments() {
        return noOfComments;
    }

    public Users getUser() {
        return user;
    }

    public String getDate() {
        return date;
    }
}
