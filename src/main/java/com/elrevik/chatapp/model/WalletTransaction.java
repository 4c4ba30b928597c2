/*
 * Holds a wallet's current balance and its transaction history. There is no constructor with
 * arguments, so both values are filled through setters.
 */
package com.elrevik.chatapp.model;

import java.util.ArrayList;

public class WalletTransaction {
    private double currentBalance;
    /**
     * The history starts as an empty list and the balance as 0.0, so reads before any setter
     * return those defaults instead of null.
     */
    private ArrayList<WalletTransactionHistory> walletTransactionHistory = new ArrayList<>();

    public void setCurrentBalance(double currentBalance) {
        this.currentBalance = currentBalance;
    }

    public void setWalletTransactionHistory(ArrayList<WalletTransactionHistory> walletTransactionHistory) {
        this.walletTransactionHistory = walletTransactionHistory;
    }

    public double getCurrentBalance() {
        return currentBalance;
    }

    public ArrayList<WalletTransactionHistory> getWalletTransactionHistory() {
        return walletTransactionHistory;
    }
}
