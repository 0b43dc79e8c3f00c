// Stand-in for the in-app billing helper's SkuDetails (Google Play billing sample code). The
// stand-in store lists no products, so none is made outside a test.
package com.android.vending.billing;

public class SkuDetails {

    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrency;

    public SkuDetails(String price, long priceAmountMicros, String priceCurrency) {
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrency = priceCurrency;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmount() {
        return priceAmountMicros;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }
}
