/*
 * Holds an immutable record of a gold coin pack grant: the pack, its receipt text, the billing
 * purchase data and an optional signature. The three-argument constructor leaves the signature
 * null, and toString leaves the signature out.
 */
package com.ixtenix.talkingfriends.vca;

import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;

public class GoldCoinsPackReward {

	final GoldCoinsPack pack;
	final String receiptData;
	final PurchaseStateChangeData purchaseData;
	final String signature;
	
	
	public GoldCoinsPackReward(GoldCoinsPack pack, String receiptData, PurchaseStateChangeData purchaseData) {
		this(pack, receiptData, purchaseData, null);
	}
	
	
	public GoldCoinsPackReward(GoldCoinsPack pack, String receiptData, PurchaseStateChangeData purchaseData, String signature) {
		this.pack = pack;
		this.receiptData = receiptData;
		this.purchaseData = purchaseData;
		this.signature = signature;
	}


	@Override
	public String toString() {
		return "GoldCoinsPackReward [goldCoinsPack=" + pack + ", receiptData="
				+ receiptData + ", purchaseData=" + purchaseData + "]";
	}

}
