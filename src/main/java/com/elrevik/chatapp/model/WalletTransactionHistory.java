/*
 * Describes one wallet transaction: action and transaction-action strings, a comment, a date
 * string, deducted and added amounts as doubles, a subscription id, and the user it came from. All
 * values are fixed by the constructor and only read afterward.
 */
package com.elrevik.chatapp.model;

public class WalletTransactionHistory {
    private String action;
    private String comment;
    private String date;
    private String transactionAction;
    /**
     * Both amounts are stored as given, with no sign check. As doubles they can carry binary
     * rounding; for example, 0.1 + 0.2 evaluates to 0.30000000000000004.
     */
    private double amountDeducted;
    private double amountAdded;
    /**
     * subscriptionId is a primitive int, so it always has a value and cannot be null.
     */
    private int subscriptionId;
    private Users fromUser;

    public double getAmountAdded() {
        return amountAdded;
    }

    public WalletTransactionHistory(String action, String comment, String date,
                                    String transactionAction,  double amountDeducted, double amountAdded,
                                    int subscriptionId, Users fromUser){
        this.action=action;
        this.comment=comment;
        this.date=date;
        this.transactionAction=transactionAction;
        this.amountDeducted=amountDeducted;
        this.amountAdded=amountAdded;
        this.subscriptionId=subscriptionId;
        this.fromUser=fromUser;
    }

    public String getAction() {
        return action;
    }

    public String getComment() {
        return comment;
    }

    public String getDate() {
        return date;
    }

    public String getTransactionAction() {
        return transactionAction;
    }

    public double getAmountDeducted() {
        return amountDeducted;
    }

    public int getSubscriptionId() {
        return subscriptionId;
    }

    public Users getFromUser() {
        return fromUser;
    }
}
