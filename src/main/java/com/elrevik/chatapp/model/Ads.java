/*
 * Holds an ad count and its creation date. Both are kept as strings exactly as passed to the
 * constructor and can only be read back afterward.
 */
package com.elrevik.chatapp.model;

public class Ads {
    private String creationDate;
    private String adsCount;

    public Ads(String creationDate, String adsCount){
        this.creationDate=creationDate;
        this.adsCount=adsCount;
    }

    public String getAdsCount() {
        return adsCount;
    }

    public String getCreationDate() {
        return creationDate;
    }
}
