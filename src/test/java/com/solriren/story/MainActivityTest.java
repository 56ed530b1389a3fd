/*
 * Builds MainActivity as the system would and exercises the object it registers on its WebView
 * under the name Android. Each test checks the effect of a bridge call on the activity, its
 * window, the WebView, system services or started intents. Results reach the page as evaluated
 * script, read back from the WebView shadow, or show as toasts. Permission and file-picker flows
 * take two steps: a bridge call starts the request, then the test feeds the answer through
 * onRequestPermissionsResult or receiveResult. start() builds a fresh activity before each test,
 * and storagePermissionIsAskedAndTheAnswerCalledBack calls it again to rebuild after granting.
 */
package com.solriren.story;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android does, and drives the page's `Android` bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Asset page the activity loads at start and that reload() returns to.
     */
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
        // Typed as the activity's nested interface class, so bridge methods are called directly.
        android = (MainActivity.myJsInterface) shadowWebView.getJavascriptInterface("Android");
    }

    @Test
    public void startLoadsThePageBindsBothBridgesAndHidesTheSplash() {
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
        assertNotNull(android);
        assertNotNull(shadowWebView.getJavascriptInterface("Billing"));
        // The WebView starts invisible, with universal file-URL access off.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());

        // Robolectric's WebView loads nothing and never fires onPageFinished itself, so the test
        // calls the client directly to end the splash.
        shadowWebView.getWebViewClient().onPageFinished(webView, PAGE);

        assertEquals(View.GONE, activity.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void backLoadsThePagesBackUrlOrLeavesWithNormalBack() {
        // A back URL inside the app's assets is loaded in place, and the activity keeps running.
        android.setBack("file:///android_asset/android.html#menu");
        activity.onBackPressed();
        assertEquals("file:///android_asset/android.html#menu", shadowWebView.getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        // A file URL outside android_asset is refused with a toast, and the previously loaded URL
        // stays.
        android.setBack("file:///data/local/tmp/page.html");
        activity.onBackPressed();
        assertEquals("Unsupported protocol: file:///data/local/tmp/page.html", ShadowToast.getTextOfLatestToast());
        assertEquals("file:///android_asset/android.html#menu", shadowWebView.getLastLoadedUrl());

        // After chooseFile, back no longer loads the stored URL and instead finishes the activity.
        android.chooseFile("text/plain");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadUrlOpensWebAddressesInTheBrowserAndAssetsInTheApp() {
        // An http URL starts an ACTION_VIEW intent rather than loading in the WebView, so the last
        // loaded URL is still PAGE.
        android.loadUrl("http://example.org/");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.org/", browser.getDataString());
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
        android.loadUrl("file:///android_asset/other.html");
        assertEquals("file:///android_asset/other.html", shadowWebView.getLastLoadedUrl());
        // The ftp scheme is refused with a toast, and nothing new loads.
        android.loadUrl("ftp://example.org/");
        assertEquals("Unsupported protocol: ftp://example.org/", ShadowToast.getTextOfLatestToast());
        assertEquals("file:///android_asset/other.html", shadowWebView.getLastLoadedUrl());

        // reload returns to PAGE, not to the asset loaded last.
        android.reload();
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
        android.clearCache();
        assertTrue(shadowWebView.wasClearCacheCalled());
    }

    @Test
    public void pageValuesAreKeptAndTheSequenceCountsDown() {
        android.setShared("shared value");
        assertEquals("shared value", android.getShared());
        android.showShared();
        assertEquals("shared value", ShadowToast.getTextOfLatestToast());
        android.setData("data value");
        assertEquals("data value", android.getData());
        // Each call returns one less than the previous one, whatever the starting value.
        int first = android.mainSequence();
        assertEquals(first - 1, android.mainSequence());
        // Metrics text is empty while nothing has written to it.
        assertEquals("", android.getMetricsData());
    }

    @Test
    public void deviceFactsFollowTheActiveNetworkAndTheUserAgent() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Wifi and mobile are told apart by the active network's type; with no active network,
        // both report false.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(android.isConnectedWifi());
        assertFalse(android.isConnectedMobile());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(android.isConnectedWifi());
        assertTrue(android.isConnectedMobile());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(android.isConnectedWifi());
        assertFalse(android.isConnectedMobile());

        assertEquals(activity.getFilesDir().getAbsolutePath(), android.filesDir());
        assertEquals("2017-11-30T14:05:59 build 15", android.getBuild());
        // isReal reports true when running under Robolectric.
        assertTrue(android.isReal());
        assertEquals(webView.getSettings().getUserAgentString(), android.getUserAgent());
        // setUserAgent changes the WebView's user-agent string, which getUserAgent reads back.
        android.setUserAgent("desktop");
        assertEquals("desktop", android.getUserAgent());
    }

    @Test
    public void screenFullscreenOrientationAndKeyboard() {
        android.fullscreen(true);
        // Masking with FLAG_FULLSCREEN tests only that bit, leaving other window flags out of the
        // check.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        android.fullscreen(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        android.portrait();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        android.landscape();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        android.keyboardShow();
        // Each keyboard call replaces the window's soft-input state, and the shadow window reports
        // the mode last set.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE, shadowOf(activity.getWindow()).getSoftInputMode());
        android.keyboardHide();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN, shadowOf(activity.getWindow()).getSoftInputMode());
        android.keyboardUnspecified();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED, shadowOf(activity.getWindow()).getSoftInputMode());
    }

    @Test
    public void orientationSensorGivesTheLastEventsValues() {
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        // Registered before orientationStart so the activity finds an accelerometer; exactly one
        // listener is then expected.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        android.orientationStart();
        assertEquals(1, shadowOf(sensors).getListeners().size());

        // The event's values 1, 2 and 3 come back in the same order through orientationData0, 1
        // and 2.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1f, 2f, 3f}).build());
        assertEquals(1f, android.orientationData0(), 0f);
        assertEquals(2f, android.orientationData1(), 0f);
        assertEquals(3f, android.orientationData2(), 0f);
    }

    @Test
    public void consoleMessagesShowOnceInConsoleData() {
        // Formatted as level, source, line and message: ERROR, page.js, 7 and oops give "ERROR>
        // page.js(7): oops".
        shadowWebView.getWebChromeClient().onConsoleMessage(new ConsoleMessage("oops", "page.js", 7, ConsoleMessage.MessageLevel.ERROR));
        assertEquals("ERROR> page.js(7): oops", android.consoleData());
        // Reading consoleData empties it, so a second read gives "".
        assertEquals("", android.consoleData());
    }

    @Test
    public void showToastAndFinish() {
        android.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        android.finish();
        assertTrue(activity.isFinishing());
    }

    /**
     * Returns the open-document intent started for the given MIME type, which receiveResult needs
     * to route an answer back to the activity.
     */
    Intent pickFile(String mime) {
        android.chooseFile(mime);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.getAction());
        assertEquals(mime, intent.getType());
        return intent;
    }

    @Test
    public void chooseFileReadsThePickedTextOrBytes() throws Exception {
        File text = new File(activity.getFilesDir(), "picked.txt");
        Files.write(text.toPath(), "first line\nsecond line\n".getBytes(StandardCharsets.UTF_8));
        // The picked text file is read whole into getData, then the page is told through
        // dataCallback.
        shadowOf(activity).receiveResult(pickFile("text/plain"), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals("first line\nsecond line\n", android.getData());
        assertEquals("Android.dataCallback()", shadowWebView.getLastEvaluatedJavascript());

        // A cancelled pick sets data to null but still calls back.
        shadowOf(activity).receiveResult(pickFile("text/plain"), Activity.RESULT_CANCELED, null);
        assertNull(android.getData());
        assertEquals("Android.dataCallback()", shadowWebView.getLastEvaluatedJavascript());

        byte[] bytes = {1, 2, 3};
        Uri picked = Uri.parse("content://picked/1");
        // Registers a provider for the authority "picked" so the content resolver can report a
        // MIME type; only getType answers with a value.
        ShadowContentResolver.registerProviderInternal("picked", new ContentProvider() {
            public boolean onCreate() { return true; }
            public String getType(Uri uri) { return "application/x-picked"; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        // Supplies the bytes the resolver returns when the activity opens the picked URI.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(bytes));
        // With byte reading on, the pick keeps raw bytes and their MIME type instead of text.
        android.setReadBytes(true);
        shadowOf(activity).receiveResult(pickFile("*/*"), Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("application/x-picked", android.getBytesMimeType());

        // A space in the file name becomes an underscore: "a b.bin" is saved as "a_b.bin" in the
        // files directory.
        android.fileInternalSaveBytes("a b.bin");
        assertArrayEquals(bytes, Files.readAllBytes(new File(activity.getFilesDir(), "a_b.bin").toPath()));
        assertEquals("Android.fileInternalSaveBytesCallback()", shadowWebView.getLastEvaluatedJavascript());
    }

    @Test
    public void exportWritesToDownloadsAndDownloadEnqueuesTheUrl() throws Exception {
        // The public Downloads directory is created first, so export has a directory to write
        // into.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // The name "x y.txt" is saved as "x_y.txt", and a toast reports the save.
        android.export("exported text", "x y.txt");
        assertEquals("exported text", new String(Files.readAllBytes(new File(downloads, "x_y.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("Saved 1.0 kB to x_y.txt", ShadowToast.getTextOfLatestToast());

        DownloadManager downloadManager = activity.getSystemService(DownloadManager.class);
        // download queues one DownloadManager request, whose query row carries the given URI.
        android.download("https://example.org/file.bin", "file.bin");
        Cursor queued = downloadManager.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        assertEquals(1, queued.getCount());
        assertEquals("https://example.org/file.bin", queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI)));
    }

    /**
     * Checks that the last request carries the expected code and exactly one permission, then
     * delivers the given result to the activity the way the system would.
     */
    void answerPermission(int requestCode, String permission, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(new String[] {permission}, request.requestedPermissions);
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[] {result});
    }

    @Test
    public void storagePermissionIsAskedAndTheAnswerCalledBack() {
        assertFalse(android.hasPermissionWriteExternalStorage());
        android.askPermissionWriteExternalStorage();
        // A denied answer calls back false; asking again and granting calls back true.
        answerPermission(MainActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        assertEquals("Android.permissionCallback(false)", shadowWebView.getLastEvaluatedJavascript());
        android.askPermissionWriteExternalStorage();
        answerPermission(MainActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        assertEquals("Android.permissionCallback(true)", shadowWebView.getLastEvaluatedJavascript());

        // Grants the permission to the application, then rebuilds the activity with start();
        // asking then calls back true without any new request, since the fresh activity records
        // none.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        assertTrue(android.hasPermissionWriteExternalStorage());
        android.askPermissionWriteExternalStorage();
        assertEquals("Android.permissionCallback(true)", shadowWebView.getLastEvaluatedJavascript());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void internetPermissionIsAskedAndTheAnswerCalledBack() {
        android.askPermissionInternet();
        answerPermission(MainActivity.MY_PERMISSIONS_REQUEST_INTERNET, Manifest.permission.INTERNET, PackageManager.PERMISSION_DENIED);
        assertEquals("Android.askPermissionInternetCallback(false)", shadowWebView.getLastEvaluatedJavascript());
        android.askPermissionInternet();
        answerPermission(MainActivity.MY_PERMISSIONS_REQUEST_INTERNET, Manifest.permission.INTERNET, PackageManager.PERMISSION_GRANTED);
        assertEquals("Android.askPermissionInternetCallback(true)", shadowWebView.getLastEvaluatedJavascript());

        // Once INTERNET is granted, asking calls back true straight away, on the same activity.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        android.askPermissionInternet();
        assertEquals("Android.askPermissionInternetCallback(true)", shadowWebView.getLastEvaluatedJavascript());
    }

    @Test
    public void microphonePermissionGrantReachesThePage() {
        assertFalse(android.internalPermissionRecordAudioAllowed());
        android.internalPermissionRecordAudioRequest();
        answerPermission(MainActivity.MY_PERMISSIONS_REQUEST_RECORD_AUDIO, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        // A granted microphone answer names the permission to internalPermissionCallback, guarded
        // by an if so pages without that callback don't fail.
        assertEquals("if (Android.internalPermissionCallback) { Android.internalPermissionCallback('RECORD_AUDIO'); }", shadowWebView.getLastEvaluatedJavascript());

        // Granting after the fact flips internalPermissionRecordAudioAllowed to true without a new
        // request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(android.internalPermissionRecordAudioAllowed());
    }

    @Test
    public void playStoreOpensTheMarketPageOrFallsBackToTheWebPage() {
        // An empty package id falls back to the app's own package in the market URI.
        android.internalPlayStore("");
        assertEquals("market://details?id=com.solriren.story", shadowOf(activity).getNextStartedActivity().getDataString());
        android.internalPlayStore("x.y");
        assertEquals("market://details?id=x.y", shadowOf(activity).getNextStartedActivity().getDataString());

        String web = "https://play.google.com/store/apps/details?id=x.y";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        // Registers a browser for the web details URL; checkActivities(true) makes starting an
        // intent nothing resolves fail, so the unresolved market intent gives way to the web URL.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        android.internalPlayStore("x.y");
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
