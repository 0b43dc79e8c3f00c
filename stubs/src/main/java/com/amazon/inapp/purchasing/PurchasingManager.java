// Stand-in for the Amazon in-app purchasing SDK (v1, not served by any registry).
// There is no store on this machine: a local user owns nothing, no product is listed, and every
// purchase request fails, so nothing is ever paid. Responses come on the main thread, after the
// call that asked for them has returned.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public final class PurchasingManager {

    private static final String USER_ID = "local";

    private static BasePurchasingObserver observer;
    private static int lastRequestId;

    private PurchasingManager() {
    }

    public static void registerObserver(BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        deliver(new Runnable() {
            public void run() {
                // The argument is the SDK's sandbox-mode flag, which this stub always sets to
                // true; the real SDK passes false when it talks to the live store.
                observer.onSdkAvailable(true);
            }
        });
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = nextRequestId();
        deliver(new Runnable() {
            public void run() {
                observer.onGetUserIdResponse(new GetUserIdResponse(requestId,
                        GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
            }
        });
        return requestId;
    }

    public static String initiateItemDataRequest(final Set<String> skus) {
        final String requestId = nextRequestId();
        deliver(new Runnable() {
            public void run() {
                observer.onItemDataResponse(new ItemDataResponse(requestId, skus,
                        ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
                        new HashMap<String, Item>()));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(final Offset offset) {
        final String requestId = nextRequestId();
        deliver(new Runnable() {
            public void run() {
                // The offset passed in comes back unchanged with more set to false, whereas the
                // real SDK returns the position to resume from after the updates it delivers.
                observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, USER_ID,
                        PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                        Collections.<Receipt>emptySet(), Collections.<String>emptySet(), offset, false));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(String sku) {
        final String requestId = nextRequestId();
        deliver(new Runnable() {
            public void run() {
                observer.onPurchaseResponse(new PurchaseResponse(requestId, USER_ID,
                        PurchaseResponse.PurchaseRequestStatus.FAILED, null));
            }
        });
        return requestId;
    }

    private static synchronized String nextRequestId() {
        return String.valueOf(++lastRequestId);
    }

    private static void deliver(Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
    }
}
