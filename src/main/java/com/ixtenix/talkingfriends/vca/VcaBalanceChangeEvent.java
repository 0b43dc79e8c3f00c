/*
 * Immutable payload with the new and previous coin balances, so listeners can work out the change.
 */
package com.ixtenix.talkingfriends.vca;

/**
 * The coin balance changed; fired as -400.
 */
public class VcaBalanceChangeEvent {

    public final int balance;
    public final int previousBalance;

    public VcaBalanceChangeEvent(int balance, int previousBalance) {
        this.balance = balance;
        this.previousBalance = previousBalance;
    }
}
