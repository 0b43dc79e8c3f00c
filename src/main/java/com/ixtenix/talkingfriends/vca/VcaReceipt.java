/*
 * Pairs receipt text with an optional id. The one-argument constructor leaves the id null, and the
 * public fields and setters let either value be changed later.
 */
package com.ixtenix.talkingfriends.vca;

public class VcaReceipt {

	public Long id;
	public String receiptData;
	
	
	public VcaReceipt() {
		
	}
	
	public VcaReceipt(String receiptData) {
		this(null, receiptData);
	}
	
	
	/**
	 * @param id
	 * 		  The id of the receipt.
	 * @param receiptData
	 * 		  The receipt data.
	 */
	public VcaReceipt(Long id, String receiptData) {
		this.id = id;
		this.receiptData = receiptData;
	}
	
	
	public void setId(Long id) {
		this.id = id;
	}
	

	public void setReceiptData(String receiptData) {
		this.receiptData = receiptData;
	}
	
	
	@Override
	public String toString() {
		return "VcaReceipt ["
				+ "id=" + id 
				+ ", receiptData=" + receiptData
				+ "]";
	}
}
