/*
 * Drives the JavaScript-facing Billing object that the started activity registers on its WebView.
 * It calls the object's methods by name through reflection and checks what comes back: the script
 * evaluated into the page, the toasts and the log text. Each test starts from a fresh activity
 * with no held purchases, then seeds held purchases through BillingClient.setHeldPurchases to
 * decide which SKUs answer as paid. internalInit has to run before purchases resolve; before that,
 * a purchase only shows a toast.
 */
package com.solriren.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

/** The page's `Billing` bridge on the started app, through the billing stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BillingForWebviewTest {
    /**
     * Shadow of the activity's WebView; getLastEvaluatedJavascript on it shows the most recent
     * callback the bridge sent to the page.
     */
    ShadowWebView shadowWebView;
    /**
     * Kept as a plain Object, so its methods are reached only by reflection through call.
     */
    Object billing;

    @Before
    public void start() {
        // Called with no arguments before the activity is built, so no purchase is held at start;
        // purchasesListsEachHeldPurchaseBySku relies on this when it expects "{}" right after
        // init.
        BillingClient.setHeldPurchases();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowWebView = shadowOf((WebView) activity.findViewById(R.id.webView));
        billing = shadowWebView.getJavascriptInterface("Billing");
    }

    /**
     * Matches by name alone, so the given arguments must fit the first declared method with that
     * name; primitive results come back boxed, hence the casts in the tests.
     */
    Object call(String name, Object... args) throws Exception {
        for (Method m : billing.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                // Lets the lookup invoke bridge methods that are not public.
                m.setAccessible(true);
                return m.invoke(billing, args);
            }
        }
        // getDeclaredMethods lists only the class's own methods, so an inherited name also ends up
        // here.
        throw new NoSuchMethodException(name);
    }

    /**
     * Derives every field from the SKU with a fixed prefix, e.g. held("b") gives "order-b",
     * "token-b" and "sig-b", which purchasesListsEachHeldPurchaseBySku reads back field by field.
     */
    static Purchase held(String sku) {
        return new Purchase(sku, "order-" + sku, "token-" + sku, 1500000000000L, "sig-" + sku, "com.solriren.story");
    }

    @Test
    public void initMakesBillingAvailableAndASecondInitOnlyCallsBack() throws Exception {
        // Availability is false before init and true after it; init answers the page by evaluating
        // internalInitCallback.
        assertFalse((Boolean) call("internalIsAvailable"));
        call("internalInit");
        assertTrue((Boolean) call("internalIsAvailable"));
        assertEquals("Billing.internalInitCallback();", shadowWebView.getLastEvaluatedJavascript());

        call("internalLogClear");
        // A second init is logged as ignored but still evaluates the callback, so the page hears
        // back on every init.
        call("internalInit");
        assertTrue(((String) call("internalLogData")).contains("IAP Second internalInit call ignored"));
        assertEquals("Billing.internalInitCallback();", shadowWebView.getLastEvaluatedJavascript());
    }

    @Test
    public void purchaseIsUnpaidUnlessHeldAndNeedsInit() throws Exception {
        // Without init the purchase never reaches billing and only shows a toast.
        call("internalPurchase", "p");
        assertEquals("Billing not available at the moment", ShadowToast.getTextOfLatestToast());

        BillingClient.setHeldPurchases(held("q"));
        call("internalInit");
        call("internalPurchase", "p");
        // Checked with startsWith because the evaluated script may continue after the callback;
        // the unheld SKU "p" is answered false and the held SKU "q" true.
        assertTrue(shadowWebView.getLastEvaluatedJavascript().startsWith("if (Billing.internalPurchaseCallback) { Billing.internalPurchaseCallback(false, 'p'); }"));
        call("internalPurchase", "q");
        assertTrue(shadowWebView.getLastEvaluatedJavascript().startsWith("if (Billing.internalPurchaseCallback) { Billing.internalPurchaseCallback(true, 'q'); }"));
    }

    @Test
    public void purchasesListsEachHeldPurchaseBySku() throws Exception {
        call("internalInit");
        assertEquals("{}", call("internalPurchases"));

        // Purchases seeded after init are seen by the next internalPurchases call, keyed by SKU.
        BillingClient.setHeldPurchases(held("a"), held("b"));
        JSONObject json = new JSONObject((String) call("internalPurchases"));
        assertEquals(2, json.length());
        JSONObject b = json.getJSONObject("b");
        assertEquals("b", b.getString("sku"));
        assertEquals("order-b", b.getString("orderId"));
        assertEquals("token-b", b.getString("purchaseToken"));
        assertEquals(1500000000000L, b.getLong("purchaseTime"));
        assertEquals("sig-b", b.getString("signature"));
        assertEquals("com.solriren.story", b.getString("packageName"));
    }

    @Test
    public void consumeRemovesAHeldPurchaseAndToastsForOneNotHeld() throws Exception {
        BillingClient.setHeldPurchases(held("a"));
        call("internalInit");
        call("internalConsume", "a");
        // A held SKU is consumed with a true callback, after which the list is empty again.
        assertEquals("Billing.internalConsumeCallback(true, 'a')", shadowWebView.getLastEvaluatedJavascript());
        assertEquals("{}", call("internalPurchases"));

        // The second consume finds no purchase token for "a" and reports it in a toast.
        call("internalConsume", "a");
        assertEquals("Cannot consume previous purchase a, token not found!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logLinesShowInLogDataUntilCleared() throws Exception {
        call("internalLog", "hello");
        // Log data is newline-separated with the newest line last, ending in " IAP " and the
        // message.
        String[] lines = ((String) call("internalLogData")).split("\n");
        assertTrue(lines[lines.length - 1].endsWith(" IAP hello"));

        call("internalLogClear");
        String data = (String) call("internalLogData");
        // After clearing, the log is a single line ending in " cleared".
        assertFalse(data.contains("\n"));
        assertTrue(data.endsWith(" cleared"));
    }
}
