/*
 * Describes a subscription plan: a numeric id, an introducer bonus as a double, an amount to pay
 * as a string, a subscription type, and a selected flag.
 */
package com.elrevik.chatapp.model;

public class SubsPlan {
    private int id;
    private double introducerBonus;
    /**
     * The amount is stored as text, so a caller doing arithmetic with it must parse it first.
     */
    private String amountToPay;
    private String subscriptionType;
    /**
     * isSelected is the only field with a setter; the others keep their constructor values.
     */
    private boolean isSelected;

    public SubsPlan(int id, double introducerBonus, String amountToPay, String subscriptionType, boolean isSelected){
        this.id=id;
        this.introducerBonus=introducerBonus;
        this.amountToPay=amountToPay;
        this.subscriptionType=subscriptionType;
        this.isSelected=isSelected;
    }

    public int getId() {
        return id;
    }

    public double getIntroducerBonus() {
        return introducerBonus;
    }

    public String getAmountToPay() {
        return amountToPay;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
