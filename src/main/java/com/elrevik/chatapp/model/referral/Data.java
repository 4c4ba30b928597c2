/*
 * Holds the two referral lists of a response, which Gson fills from the JSON keys
 * subscribedReferrals and unSubscribedReferrals. Gson builds the object through its no-argument
 * constructor, so a key missing from the JSON leaves its list empty rather than null.
 */
package com.elrevik.chatapp.model.referral;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Data {

    @SerializedName("subscribedReferrals")
    @Expose
    private List<ReferralUser> subscribedReferrals = new ArrayList<ReferralUser>();

    @SerializedName("unSubscribedReferrals")
    @Expose
    private List<ReferralUser> unSubscribedReferrals = new ArrayList<ReferralUser>();

    /**
     * @return The subscribedReferrals
     */
    public List<ReferralUser> getSubscribedReferrals() {
        // Returns the stored list itself, not a copy, so changes a caller makes show up here; the
        // other getter works the same way.
        return subscribedReferrals;
    }

    /**
     * @param subscribedReferrals The subscribedReferrals
     */
    public void setSubscribedReferrals(List<ReferralUser> subscribedReferrals) {
        this.subscribedReferrals = subscribedReferrals;
    }

    /**
     * @return The unSubscribedReferrals
     */
    public List<ReferralUser> getUnSubscribedReferrals() {
        return unSubscribedReferrals;
    }

    /**
     * @param unSubscribedReferrals The unSubscribedReferrals
     */
    public void setUnSubscribedReferrals(List<ReferralUser> unSubscribedReferrals) {
        this.unSubscribedReferrals = unSubscribedReferrals;
    }
}
