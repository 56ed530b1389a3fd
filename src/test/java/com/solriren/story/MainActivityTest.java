package com.solriren.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android does, and drives the page's `Android` bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String PAGE = "file:///android_asset/android.html";

    MainActivity activity;
    WebView webView;
    ShadowWebView shadowWebView;
    MainActivity.myJsInterface android;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        shadowWebView = shadowOf(webView);
        android = (MainActivity.myJsInterface) shadowWebView.getJavascriptInterface("Android");
    }

    @Test
    public void startLoadsThePageBindsBothBridgesAndHidesTheSplash() {
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
        assertNotNull(android);
        assertNotNull(shadowWebView.getJavascriptInterface("Billing"));
        assertEquals(View.INVISIBLE, webView.getVisibility());

        shadowWebView.getWebViewClient().onPageFinished(webView, PAGE);

        assertEquals(View.GONE, activity.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void backLoadsThePagesBackUrlOrLeavesWithNormalBack() {
        android.setBack("file:///android_asset/android.html#menu");
        activity.onBackPressed();
        assertEquals("file:///android_asset/android.html#menu", shadowWebView.getLastLoadedUrl());
        assertTrue(!activity.isFinishing());

        android.chooseFile("text/plain");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
