// Stand-in for the Amazon in-app purchasing SDK (v1, not served by any registry).
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public class ItemDataResponse {

    public enum ItemDataRequestStatus {
        SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED
    }

    private final String requestId;
    private final Set<String> unavailableSkus;
    private final ItemDataRequestStatus status;
    private final Map<String, Item> itemData;

    public ItemDataResponse(String requestId, Set<String> unavailableSkus, ItemDataRequestStatus status,
            Map<String, Item> itemData) {
        this.requestId = requestId;
        this.unavailableSkus = unavailableSkus;
        this.status = status;
        this.itemData = itemData;
    }

    public String getRequestId() {
        return requestId;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return status;
    }

    public Map<String, Item> getItemData() {
        return itemData;
    }
}
