/*
 * Holds one message bubble's type, amount, text and optional image; the shorter constructors leave
 * the missing fields at 0 or null.
 */
package com.ixtenix.talkingfriends;

import android.graphics.Bitmap;

public class MsgElt {

	public enum MessageType {
		CHILDMODE_BUBBLE,
		REWARD_BUBBLE
	}
	
	public MessageType type;
	public int amount;
	public String text;
	public Bitmap image;
	
	public MsgElt(MessageType type, int amount, String text, Bitmap image) {
		this.type = type;
		this.amount = amount;
		this.text = text;
		this.image = image;
	}
	
	public MsgElt(MessageType type, int amount, String text) {
		this.type = type;
		this.amount = amount;
		this.text = text;
	}
	
	public MsgElt(MessageType type, String text) {
		this.type = type;
		this.text = text;
	}
}
