/*
 * Carries the add-on ids, receipt strings and transaction records for one save, stored by
 * reference exactly as passed in and read back through getters.
 */
package com.ixtenix.talkingfriends.vca;

import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.google.gson.annotations.SerializedName;

import java.util.Collection;

public class VcaSaveStateData implements NonObfuscatable {

	public enum SaveMode {
		UPDATE, ADJUSTED;
	}

	/**
	 * Gson writes addOns under the key addons and transactions under tlogs; receipts has no
	 * annotation, so it keeps its field name.
	 */
	@SerializedName(value = "addons")
	private final Collection<String> addOns;
	private final Collection<String> receipts;
	@SerializedName(value = "tlogs")
	private final Collection<VcaTransaction> transactions;

	public VcaSaveStateData(
			Collection<String> addOns,
			Collection<String> receipts,
			Collection<VcaTransaction> transactions) {
		this.addOns = addOns;
		this.receipts = receipts;
		this.transactions = transactions;
	}

	public Collection<String> getAddOns() {
		return addOns;
	}

	public Collection<String> getReceipts() {
		return receipts;
	}

	public Collection<VcaTransaction> getTransactions() {
		return transactions;
	}

	@Override
	public String toString() {
		return "VcaSaveStateData [addOns=" + addOns + ", receipts=" + receipts
				+ ", transactions=" + transactions + "]";
	}
}
