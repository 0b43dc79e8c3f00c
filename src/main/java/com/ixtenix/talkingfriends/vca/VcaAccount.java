/*
 * Holds a virtual-currency account in memory: the coin balance, the total coins bought, and one
 * flag per social or subscription reward already paid. Mutators are package-private, so only code
 * in this package changes the account, while reads are public. None of the mutators validate their
 * input.
 */
package com.ixtenix.talkingfriends.vca;

import com.ixtenix.funnetworks.util.NonObfuscatable;

import org.springframework.util.Assert;

public class VcaAccount implements NonObfuscatable {

	private int balance;
	private int totalPurchased;
	private boolean facebookLikeRewarded;
	private boolean newsletterRewarded;
	private boolean pushRewarded;
	private boolean twitterFollowRewarded;
	private boolean youtubeSubscribeRewarded;
	
	
	/**
	 * Leaves the balance and the total at zero and every flag false.
	 */
	public VcaAccount() {
		
	}
	
	
	/**
	 * Copies each value through the getters; the account argument must not be null.
	 */
	public VcaAccount(VcaAccount account) {
		this(account.getBalance(),
				account.getTotalPurchased(),
				account.isFacebookLikeRewarded(),
				account.isNewsletterRewarded(),
				account.isPushRewarded(),
				account.isTwitterFollowRewarded(),
				account.isYouTubeSubscribeRewarded());
	}
	
	
	public VcaAccount(
			int balance, 
			int totalPurchased,
			boolean facebookLikeRewarded, 
			boolean newsletterRewarded,
			boolean pushRewarded, 
			boolean twitterFollowRewarded,
			boolean youtubeSubscribeRewarded) {
		this.balance = balance;
		this.totalPurchased = totalPurchased;
		this.facebookLikeRewarded = facebookLikeRewarded;
		this.newsletterRewarded = newsletterRewarded;
		this.pushRewarded = pushRewarded;
		this.twitterFollowRewarded = twitterFollowRewarded;
		this.youtubeSubscribeRewarded = youtubeSubscribeRewarded;
	}


	/**
	 * Adds with no checks, so a negative amount lowers the balance.
	 */
	void credit(int amount) {
		balance += amount;
	}
	
	
	/**
	 * Tracks coins bought with money separately from the balance; callers must update the balance
	 * themselves.
	 */
	void purchased(int amount) {
		totalPurchased += amount;
	}
	
	
	/**
	 * Subtracts with no floor, so the balance goes below zero unless the caller checked canDebit
	 * first.
	 */
	void debit(int amount) {
		balance -= amount;
	}
	
	
	/**
	 * Reverses purchased; the balance is not touched here.
	 */
	void refunded(int amount) {
		totalPurchased -= amount;
	}
	
	
	/**
	 * Asserts a non-negative amount, then compares it with the balance. With a balance of 50, an
	 * amount of 50 passes and 51 fails.
	 */
	public boolean canDebit(int amount) {
		Assert.isTrue(amount >= 0, "amount must be >= 0");
		
		return amount <= balance;
	}
	
	
	public int getBalance() {
		return balance;
	}
	
	
	public int getTotalPurchased() {
		return totalPurchased;
	}


	public boolean isFacebookLikeRewarded() {
		return facebookLikeRewarded;
	}


	void setFacebookLikeRewarded(boolean facebookLikeRewarded) {
		this.facebookLikeRewarded = facebookLikeRewarded;
	}


	public boolean isNewsletterRewarded() {
		return newsletterRewarded;
	}


	void setNewsletterRewarded(boolean newsletterRewarded) {
		this.newsletterRewarded = newsletterRewarded;
	}
	
	
	public boolean isPushRewarded() {
		return pushRewarded;
	}


	void setPushRewarded(boolean pushRewarded) {
		this.pushRewarded = pushRewarded;
	}


	public boolean isTwitterFollowRewarded() {
		return twitterFollowRewarded;
	}


	void setTwitterFollowRewarded(boolean twitterFollowRewarded) {
		this.twitterFollowRewarded = twitterFollowRewarded;
	}
	
	
	public boolean isYouTubeSubscribeRewarded() {
		return youtubeSubscribeRewarded;
	}


	void setYouTubeSubscribeRewarded(boolean youtubeSubscribeRewarded) {
		this.youtubeSubscribeRewarded = youtubeSubscribeRewarded;
	}
	
	
	@Override
	public String toString() {
		return 
				"VcaAccount ["
				+ "balance=" + balance 
				+ ", totalPurchased=" + totalPurchased
				+ ", facebookLikeRewarded=" + facebookLikeRewarded
				+ ", newsletterRewarded=" + newsletterRewarded
				+ ", pushRewarded=" + pushRewarded
				+ ", twitterFollowRewarded=" + twitterFollowRewarded
				+ ", youtubeSubscribeRewarded=" + youtubeSubscribeRewarded
				+ "]";
	}
}
