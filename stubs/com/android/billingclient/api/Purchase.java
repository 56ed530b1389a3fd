// Stands in for the store's billing client: a product that the store holds for this user.
package com.android.billingclient.api;

import java.util.List;

/**
 * Takes each field straight in its constructor, where the real Purchase parses them from the
 * store's JSON text and a signature.
 */
public class Purchase {
    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    private final String sku;
    private final String orderId;
    private final String purchaseToken;
    private final long purchaseTime;
    private final String signature;
    private final String packageName;

    public Purchase(String sku, String orderId, String purchaseToken, long purchaseTime, String signature, String packageName) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
        this.signature = signature;
        this.packageName = packageName;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getSignature() {
        return signature;
    }

    public String getPackageName() {
        return packageName;
    }
}
