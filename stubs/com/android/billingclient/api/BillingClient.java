// Stands in for the store's billing client, which no registry here serves. Nobody pays here:
// a purchase flow ends cancelled, and a product is held only when a test's own call puts it there.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Answers each call at once on the calling thread, where the real client reports connection,
 * purchase flow and consume results later through its listeners.
 */
public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static final List<Purchase> held = new ArrayList<Purchase>();

    /** For tests only: the purchases that the store holds from now on. */
    public static void setHeldPurchases(Purchase... purchases) {
        held.clear();
        held.addAll(Arrays.asList(purchases));
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    /**
     * The type is ignored here, so every held purchase is returned, unlike the real client, which
     * filters by it.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<Purchase>(held));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        int responseCode = BillingResponse.USER_CANCELED;
        for (Purchase p : held) {
            if (p.getSku().equals(params.getSku())) {
                responseCode = BillingResponse.ITEM_ALREADY_OWNED;
            }
        }
        listener.onPurchasesUpdated(responseCode, null);
        return responseCode;
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        for (Purchase p : held) {
            if (p.getPurchaseToken().equals(purchaseToken)) {
                held.remove(p);
                consumeListener.onConsumeResponse(BillingResponse.OK, purchaseToken);
                return;
            }
        }
        consumeListener.onConsumeResponse(BillingResponse.ITEM_NOT_OWNED, purchaseToken);
    }
}
