package com.ixtenix.talkingfriends.billing;

import java.util.List;
import java.util.Set;

/**
 * An in-app billing provider: owned products, prices, purchases and consumption. Purchase results
 * are fired as -202 with a {@link PurchaseStateChangeData}; -200 tells that the provider is ready.
 */
public interface PurchaseManager {

    /**
     * Stored by ordinal (processed purchase table) and as int (purchase history), so new constants
     * go at the end.
     */
    enum PurchaseState {
        PURCHASED, CANCELED, ERROR;

        public static PurchaseState fromInt(int value) {
            return values()[value];
        }

        public static PurchaseState fromOrdinal(int ordinal) {
            return fromInt(ordinal);
        }
    }

    final class Util {

        private Util() {
        }

        /**
         * Only the paid coin packs (package name + ".goldcoins." + pack) are consumed; add-on and
         * upgrade products stay owned.
         */
        public static boolean isConsumable(String sku) {
            return sku != null && sku.contains(".goldcoins.");
        }
    }

    Set<String> getOwnedSkus();

    void checkBillingSupported(List<String> skus);

    /**
     * True once the provider is set up and has loaded what the user owns.
     */
    boolean isInventoryLoaded();

    String getPrice(String sku);

    void updatePrices(List<String> skus);

    boolean purchase(String sku, String developerPayload);

    default boolean purchase(String sku) {
        return purchase(sku, null);
    }

    void consumeDebug();

    void consume(String sku);

    List<PurchaseStateChangeData> getPurchaseHistory();

    String getProviderName();

    default boolean isPurchased(String sku) {
        return getOwnedSkus().contains(sku);
    }

    default boolean isPurchasedWithPayload(String sku, String payload) {
        for (PurchaseStateChangeData data : getPurchaseHistory()) {
            if (data.purchaseState == PurchaseState.PURCHASED && sku.equals(data.productId)
                    && (payload == null ? data.developerPayload == null : payload.equals(data.developerPayload))) {
                return true;
            }
        }
        return false;
    }

    default boolean hasPurchases() {
        return !getOwnedSkus().isEmpty();
    }

    /**
     * No product of this build unlocks the full version, so add-on characters open only when
     * bought.
     */
    default boolean isFullVersion() {
        return false;
    }
}
