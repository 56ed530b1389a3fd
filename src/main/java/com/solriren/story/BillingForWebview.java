/*
 * Bridges a WebView page to the Play Billing client for one-time in-app products. bind attaches a
 * myJsInterface object under the JavaScript name "Billing", and the page then calls its internal*
 * methods. internalInit comes first: it builds the client and connects. Once billing is available,
 * the page can call internalPurchase, internalConsume and internalPurchases. Results go back to
 * the page by evaluating calls to Billing.internalInitCallback, internalPurchaseCallback and
 * internalConsumeCallback on the UI thread, while each step is appended, tagged with a session id,
 * to a caller-supplied list the page can read or clear.
 */
package com.solriren.story;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holder; getInstance hands out the one instance, while the bridging itself goes through
 * the static bind.
 */
public class BillingForWebview {
    private static final BillingForWebview ourInstance = new BillingForWebview();
    /**
     * Static flag shared by all bound interfaces; internalInit sets it on first use and, together
     * with a non-null client on the same interface, uses it to turn away repeat calls.
     */
    private static boolean initCalled = false;

    public static BillingForWebview getInstance() {
        return ourInstance;
    }

    private BillingForWebview() {
    }

    /**
     * Creates a fresh interface per call, so each binding gets its own client, pending purchase
     * and session id, but all of them log into the list given here. Errors are logged and, if
     * possible, reported to the page console rather than thrown to the caller.
     */
    public static void bind(Activity thisActivity, WebView webView, List<String> ExternalLog) {
        try {
            myJsInterface mji = new myJsInterface();
            mji.thisActivity = thisActivity;
            mji.webView = webView;
            mji.externalLog = ExternalLog;
            // "Billing" is the name the page's script uses, and the callbacks evaluated later also
            // address that name.
            webView.addJavascriptInterface(mji, "Billing");
            Log.d("DVH", "Billing bind " + webView.getId());

        } catch (Exception ex) {
            Log.e("DVH", "Failed to bind webview JS interface: " + ex.getMessage());
            try {
                // Reports the failure inside the page too; a second failure here is only logged.
                webView.evaluateJavascript("console.error('Billing bind failed, ex=?');", null);
            }
            catch (Exception ex2) {
                Log.e("DVH", "Failed to report billing bind error via console.error");
            }
        }
    }

    private static class myJsInterface
    {
        /**
         * Static, so every interface instance evaluates script into the WebView stored by the most
         * recent bind.
         */
        private static WebView webView;
        private Activity thisActivity;
        private BillingClient mBillingClient;
        private List<String> externalLog;
        /**
         * Becomes true only when billing setup finishes with OK; purchase and consume refuse to
         * run while it is false, and a failed purchases query sets it back to false.
         */
        private boolean billingAvailableValue = false;
        /**
         * Product of the purchase in progress, empty meaning none; onPurchasesUpdated answers the
         * page only while it is set and clears it afterwards.
         */
        private String currentPurchaseProduct = "";

        /**
         * Math.floor yields a double, so the id keeps a decimal part: a random draw of 0.5 gives
         * 4999.5, floored to 4999.0, and the tag "JV4999.0". It prefixes every line this instance
         * writes to the shared log.
         */
        private String BillingSession = "JV"+Math.floor(Math.random()*9999);

        /**
         * Toasts must be shown from the UI thread, so the message is posted there; failures both
         * in posting and in showing are only logged.
         */
        private void showToast(final String message)
        {
            try
            {
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        try {
                            Toast.makeText(thisActivity, message, Toast.LENGTH_LONG).show();
                        } catch(Exception ex2) {
                            Log.e("DVH", "IAP showToast 1 "+ex2.getMessage());
                        }
                    }
                });
            } catch(Exception ex){
                Log.e("DVH", "IAP showToast 2 "+ex.getMessage());
            }

        }

        @JavascriptInterface
        public boolean internalIsAvailable()
        {
            // Reports the last known availability without asking the client.
            return this.billingAvailableValue;
        }

        @JavascriptInterface
        public void internalLog(final String str)
        {
            try {
                // Adds to the caller's list first, then to logcat; an exception from the list is
                // only logged.
                externalLog.add(BillingSession + " IAP " + str);
                Log.d("DVH", "IAP " + str);
            } catch(Exception ex){
                Log.e("DVH", "IAP internalLog "+ex.getMessage());
            }
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        private void internalError(final String str)
        {
            try {
                externalLog.add(BillingSession + " IAP ERROR " + str);
                Log.e("DVH", "IAP ERROR " + str);
            } catch(Exception ex){
                Log.e("DVH", "IAP internalError "+ex.getMessage());
            }
        }

        @SuppressLint("JavascriptInterface")
        @JavascriptInterface
        public String internalLogData()
        {
            try {
                // Joins under the list's own lock into one newline-separated string; on failure
                // the error text is returned to the page instead.
                synchronized (externalLog) {
                    return TextUtils.join("\n", externalLog);
                }
            }
            catch (Exception ex)
            {
                Log.e("DVH", "IAP internalLogData "+ex.getMessage());
                return "IAP internalLogData "+ex.getMessage();
            }
        }

        @SuppressLint("JavascriptInterface")
        @JavascriptInterface
        public void internalLogClear()
        {
            // After clearing, one marker line with the session id remains, so the log is never
            // empty afterwards.
            externalLog.clear();
            externalLog.add(BillingSession+" cleared");
        }

        /**
         * Returns the token of the first purchase whose SKU equals product, or the empty string
         * when the list is null, nothing matches, or reading a purchase throws.
         */
        private String purchasesToken(List<Purchase> purchases, String product)
        {
            String token = "";
            if(purchases != null) {
                try
                {
                    for (int i = 0; i < purchases.size(); i++) {
                        Purchase p = purchases.get(i);
                        if (p.getSku().equals(product))
                            return p.getPurchaseToken();
                    }
                } catch(Exception ex) {
                    internalError("purchasesToken "+ex.getMessage());
                }
            }
            return token;
        }

        /**
         * True exactly when purchasesToken finds a non-empty token for the product.
         */
        private boolean purchasesContains(List<Purchase> purchases, String product)
        {
            boolean r = false;
            String token = purchasesToken(purchases, product);
            if(!token.isEmpty())
                r = true;

            return r;
        }



        /**
         * Builds one JSON object keyed by SKU, each value holding that purchase's fields, so a SKU
         * seen twice keeps the later purchase. A null list gives "{}", and an error on one
         * purchase skips only that purchase.
         */
        private String purchasesToJson(List<Purchase> purchases)
        {
            String json = "{}";
            try
            {
                JSONObject j = new JSONObject();
                if (purchases != null)
                {
                    for (int i = 0; i < purchases.size(); i++) {
                        Purchase p = purchases.get(i);

                        JSONObject jp = new JSONObject();
                        try
                        {
                            jp.put("sku", p.getSku());
                            jp.put("orderId", p.getOrderId());
                            jp.put("purchaseToken", p.getPurchaseToken());
                            jp.put("purchaseTime", p.getPurchaseTime());
                            jp.put("signature", p.getSignature());
                            jp.put("packageName", p.getPackageName());
                            j.put(p.getSku(), jp);
                        } catch (JSONException ex) {
                            internalError("purchasesToJson 1 "+ex.getMessage());
                        }
                    }
                }
                // Reached only if building succeeded; otherwise json stays "{}".
                json = j.toString();
            } catch(Exception ex){
                internalError("purchasesToJson 2 "+ex.getMessage());
            }
            return json;
        }

        /**
         * evaluateJavascript must run on the UI thread, so the script is posted there and its
         * result is ignored; errors are logged with the first 20 characters of the script.
         */
        private void eval(final String js)
        {
            try
            {
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            webView.evaluateJavascript(js, null);
                        } catch(Exception ex) {
                            internalError("eval 1 "+ex.getMessage()+" js="+js.substring(0,20)+"... ");
                        }
                    }
                });
            } catch(Exception ex){
                internalError("eval 2 "+ex.getMessage()+" js="+js.substring(0,20)+"... ");
            }
        }

        // Called from within webview by webview
        @SuppressLint("JavascriptInterface")
        @JavascriptInterface
        public String internalPurchases()
        {
            // Queries owned in-app purchases synchronously and returns them through
            // purchasesToJson, or "{}" when the list is null or the query fails.
            String r = "{}";
            try
            {
                java.util.List<Purchase> purchasesList = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
                if (purchasesList == null)
                    internalLog("billingPurchasesList() getPurchasesList returned null, returning {}");
                else
                {
                    r = purchasesToJson(purchasesList);
                    internalLog("billingPurchasesList() will return " + purchasesList.size() + " items "+r);
                }
            } catch (Exception e) {
                internalError("internalPurchases "+e.getMessage());
                // A failing query, including one made before internalInit has built the client,
                // marks billing unavailable, so purchase and consume stop until setup reports OK
                // again.
                billingAvailableValue = false;
            }
            return r;
        }

        @JavascriptInterface
        public boolean internalIsReal()
        {
            // Always true, letting the page tell this native bridge apart from any other object
            // bound under the same name.
            return true;
        }

        @SuppressLint("JavascriptInterface")
        @JavascriptInterface
        public void internalInit() {

            String place = "";

            // A repeat call on an already initialized interface only fires the init callback again
            // at once, so the page still gets its notification without a second client or
            // connection.
            if (initCalled && mBillingClient!=null) {

                try {
                    internalLog("Second internalInit call ignored");
                    eval("Billing.internalInitCallback();");
                }
                catch (Exception ex2) {
                    internalError("Second internalInit call error: "+ex2.getMessage());
                }

                return; // Prevent double-calls of internalInit from Javascript side
            }

            // Set before building; a later interface created by a new bind still has a null
            // client, so it passes the check above and initializes.
            initCalled = true;

            try {
                internalLog("internalInit");
                // place records how far setup got ("1", then "12", then "123") and is appended to
                // any error, showing whether building, connecting or the final step was reached.
                place += ""+1;
                // This listener receives the outcome of every billing flow started by
                // internalPurchase.
                mBillingClient = BillingClient.newBuilder(thisActivity).setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                        try {
                            String code = responseCodeToString(responseCode);

                            // ITEM_ALREADY_OWNED counts as success, since the product is owned
                            // either way.
                            boolean OK = (responseCode == BillingClient.BillingResponse.OK);
                            if(responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED)
                                OK = true;

                            internalLog(".onPurchasesUpdated() code " + code+" cpp="+currentPurchaseProduct);

                            // Already owned can arrive without a purchase list; the page is then
                            // told the pending product succeeded, and the pending state is
                            // cleared.
                            if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED && purchases==null && !currentPurchaseProduct.isEmpty()) {
                                internalLog("Item already owned");
                                eval(
                                    "if (Billing.internalPurchaseCallback) { Billing.internalPurchaseCallback(true, '" + currentPurchaseProduct + "'); } " +
                                            "else { console.error('Billing.internalPurchaseCallback 0 not set for " + currentPurchaseProduct + "'); }"
                                );
                                currentPurchaseProduct = "";
                                return;
                            }

                            if(purchases != null) {
                                String json = purchasesToJson(purchases);
                                internalLog("purchases json=" + json);
                            }
                            else
                                internalLog("purchases are null");

                            // Without a pending product there is nothing on the page to answer, so
                            // the update is only logged.
                            if (!currentPurchaseProduct.isEmpty())  // So eval is not called without any reason
                            {
                                // Success is judged by the product appearing in the returned list.
                                // An OK code without it only writes a console error, and any other
                                // code reports failure to the page.
                                if (purchasesContains(purchases, currentPurchaseProduct))
                                    eval(
                                            "if (Billing.internalPurchaseCallback) { Billing.internalPurchaseCallback(true, '" + currentPurchaseProduct + "'); } " +
                                                    "else { console.error('Billing.internalPurchaseCallback 1 not set for " + currentPurchaseProduct + "'); }"
                                    );

                                else if (OK)
                                {
                                    Log.e("DVH", "This is impossible: OK purchase but not in the list!");
                                    eval("console.error('cpp is " + currentPurchaseProduct + " and not in the list but received OK!');");
                                }
                                else
                                    eval(
                                            "if (Billing.internalPurchaseCallback) { Billing.internalPurchaseCallback(false, '" + currentPurchaseProduct + "'); } " +
                                                    "else { console.error('Billing.internalPurchaseCallback 3 not set for " + currentPurchaseProduct + "'); }"
                                    );

                                // Cleared on every branch, so a later update without a new
                                // purchase does not answer the page again.
                                currentPurchaseProduct="";
                            }


                            internalLog("OPU1");

                            internalLog("OPU2");
                        } catch(Exception ex) {
                            internalError("onPurchasesUpdated "+ ex.getMessage());
                        }
                        internalLog("OPU3");
                    }
                }).build();
                place += ""+2;
                // Connecting is asynchronous; availability and the init callback follow only from
                // onBillingSetupFinished with OK. A non-OK code is just logged, leaving billing
                // unavailable and the page without an init callback.
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(int responseCode) {
                        try {
                            internalLog("BillingClient.onBillingSetupFinished() code=" + responseCodeToString(responseCode));
                            if (responseCode == BillingClient.BillingResponse.OK) {
                                // Owned purchases are queried here only to write them to the log.
                                List<Purchase> purchases = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
                                String json = purchasesToJson(purchases);
                                internalLog("BillingClient.onBillingSetupFinished() purchases: "+json);

                                // The BillingClient is ready. You can query purchases here.
                                // This doesn't mean that your app is set up correctly in the console -- it just
                                // means that you have a connection to the Billing service.
                                internalLog("BillingClient.onBillingSetupFinished() calling billingInitCallback()");
                                billingAvailableValue = true;
                                eval("Billing.internalInitCallback();");
                            } else {
                                internalLog("Billing code: " + responseCodeToString(responseCode));
                            }
                        } catch(Exception ex) {
                            internalError("onBillingSetupFinished "+ ex.getMessage());
                        }
                    }
                    @Override
                    public void onBillingServiceDisconnected() {
                        // Only logged: billingAvailableValue is not reset and no reconnect is
                        // attempted.
                        internalLog("Billing service disconnected!");
                    }
                });
                place += ""+3;
            } catch(Exception ex) {
                internalError("internalInit "+ ex.getMessage()+", place="+place);
            }
        }

        @JavascriptInterface
        public void internalPurchase(final String product) {
            try
            {
                // Stored before posting to the UI thread so onPurchasesUpdated can match the
                // flow's result; it is cleared again if launching fails.
                currentPurchaseProduct = product;

                thisActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try {
                            // Checked on the UI thread when the task runs, not at the moment the
                            // page called.
                            if (!billingAvailableValue) {
                                internalLog("Billing not available at the moment");
                                showToast("Billing not available at the moment");
                                return;
                            }

                            internalLog("billingPurchase("+product+")");
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSku(product)
                                    .setType(BillingClient.SkuType.INAPP)
                                    .build();
                            // The returned code only tells whether the flow launched; the purchase
                            // outcome arrives later in onPurchasesUpdated.
                            int result = mBillingClient.launchBillingFlow(thisActivity, flowParams);
                            String resultText = responseCodeToString(result);
                            internalLog("billingPurchase("+product+") flow returns "+result+" ("+resultText+")");
                        } catch(Exception ex) {
                            currentPurchaseProduct = "";
                            internalError("billingPurchase "+ ex.getMessage());
                            showToast("Billing error: "+ex.getMessage());
                        }
                    }
                });
            } catch(Exception ex) {
                currentPurchaseProduct = "";
                internalError("internalPurchase "+ ex.getMessage());
            }
        }

        @JavascriptInterface
        public void internalConsume(final String product)
        {
            try
            {
                internalLog("billingConsume("+product+")");
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        try {
                            if (!billingAvailableValue) {
                                internalError("Consume not available at the moment");
                                showToast("Consume not available at the moment");
                                return;
                            }

                            // Must receive token from the purchases list
                            List<Purchase> purchases = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
                            // The token is looked up among currently owned purchases. Without one,
                            // the page gets a toast and an error log line but no consume callback.
                            String token = purchasesToken(purchases, product);
                            internalLog("internalConsume token="+token);
                            if(token.isEmpty()) {
                                internalError("Cannot consume previous purchase "+product+", token not found!");
                                showToast("Cannot consume previous purchase "+product+", token not found!");
                                return;
                            }
                            // Consumption is asynchronous; its answer comes back in
                            // onConsumeResponse, still naming the product captured from the page
                            // call.
                            mBillingClient.consumeAsync(token, new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(int responseCode, String purchaseToken) {
                                    try {
                                        String resultText = responseCodeToString(responseCode);
                                        internalLog("onConsumeResponse code=" + responseCode + "=" + resultText + ", pt=" + purchaseToken);

                                        // If item is not owned by consumer, we need to stop trying to consume it and allow it again to buy!
                                        if (responseCode == BillingClient.BillingResponse.OK || responseCode == BillingClient.BillingResponse.ITEM_NOT_OWNED) {
                                            internalLog("eval Billing.internalConsumeCallback(true, '" + product + "')");
                                            eval(
                                                    "Billing.internalConsumeCallback(true, '" + product + "')"
                                            );
                                        } else {
                                            internalLog("eval Billing.internalConsumeCallback(false, '" + product + "')");
                                            // Any other response code reports false for the
                                            // product.
                                            eval("Billing.internalConsumeCallback(false, '" + product + "')");
                                        }
                                    } catch (Exception ex) {
                                        internalError("onConsumeResponse " + ex.getMessage());
                                    }
                                }
                            });
                        } catch(Exception ex){
                            internalError("internalConsume 1 "+ ex.getMessage());
                        }
                    }
                });
            } catch (Exception ex) {
                internalError("internalConsume 2 "+ ex.getMessage());
            }
        }
    }

    /**
     * Maps a BillingClient response code to its constant name for logs; any code not listed gives
     * "UNDEFINED".
     */
    private static String responseCodeToString(int code)
    {
        switch (code) {
            case 0: return "OK";
            case 1: return "USER_CANCELED";
            case 2: return "SERVICE_UNAVAILABLE";
            case 3: return "BILLING_UNAVAILABLE";
            case 4: return "ITEM_UNAVAILABLE";
            case 5: return "DEVELOPER_ERROR";
            case 6: return "ERROR";
            case 7: return "ITEM_ALREADY_OWNED";
            case 8: return "ITEM_NOT_OWNED";
            case (-1): return "SERVICE_DISCONNECTED";
            case (-2): return "FEATURE_NOT_SUPPORTED";
        }
        return "UNDEFINED";
    }
}
