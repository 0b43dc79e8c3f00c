/*
 * Holds one transaction record: a type code from the constants below, an integer price, an
 * optional balance and a millisecond timestamp. Gson writes vcaId as "id" and timestamp as "ts",
 * and it skips the transient local id. The save-state helper stores these records in its
 * transaction table and sends them as JSON in the request body.
 */
package com.ixtenix.talkingfriends.vca;

import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.google.gson.annotations.SerializedName;

public class VcaTransaction implements NonObfuscatable {
    
    // CONSTANTS
    
    public static final String TYPE_PURCHASE_ADDON_WITH_DISCOUNT = "addon-d";
    /**
     * The type field takes these string codes, and the strings themselves, not the constant names,
     * are what gets serialized.
     */
    public static final String TYPE_PURCHASE_ADDON_AT_FULL_PRICE = "addon-p";
    public static final String TYPE_PURCHASE_GOLD_COINS = "gc";
    public static final String TYPE_RECYCLE_ADDON_AT_RECYCLED_PRICE = "addon-r";
    public static final String TYPE_RECYCLE_ADDON_AT_FULL_PRICE = "addon-rf";
    public static final String TYPE_LOCKED_ADDON_AT_RECYCLED_PRICE = "addon-l";
    public static final String TYPE_LOCKED_ADDON_AT_FULL_PRICE = "addon-lf";
    public static final String TYPE_CLIMBER_GOT_GOLD_COINS = "climberGotCoins";

    // PRIVATE MEMBERS
    
    @SerializedName("id")
    private String vcaId;
    private String type;
    private int price;
    /**
     * Boxed so it may be null; by default Gson leaves null fields out of its output.
     */
    private Integer balance;
    @SerializedName("ts")
    private long timestamp;
    /**
     * Transient, so Gson never writes it; it stays null until setId or the six-argument
     * constructor supplies a value.
     */
    private transient Long id;
    
    // PUBLIC METHODS
    
    public VcaTransaction() {}
    
    public VcaTransaction(String vcaId, String type, int price, Integer balance) {
        // Passes a null id and the current time in milliseconds.
        this(null, vcaId, type, price, balance, System.currentTimeMillis());
    }
    
    public VcaTransaction(Long id, String vcaId, String type, int price, Integer balance, long timestamp) {
        this.id = id;
        this.vcaId = vcaId;
        this.type = type;
        this.price = price;
        this.balance = balance;
        this.timestamp = timestamp;
    }
    
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVcaId() {
        return vcaId;
    }
    
    public void setVcaId(String vcaId) {
        this.vcaId = vcaId;
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public int getPrice() {
        return price;
    }
    
    public void setPrice(int price) {
        this.price = price;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    public Integer getBalance() {
        return balance;
    }
    
    public void setBalance(Integer balance) {
        this.balance = balance;
    }
    
    @Override
    public String toString() {
        // Leaves out the local id.
        return "VcaTransaction [vcaId=" + vcaId + ", type=" + type + ", price=" + price + ", balance=" + balance + ", timestamp=" + timestamp + "]";
    }

}
