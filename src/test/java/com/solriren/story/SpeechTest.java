/*
 * Exercises the speech side of the Android bridge. This covers text-to-speech setup, voice choice
 * and utterance callbacks, voice installation, and speech recognition through both the
 * SpeechRecognizer service and the system recognition dialog. The tests play the engines' part by
 * invoking, through Robolectric's shadows, the listeners the activity registered. They then read
 * the script the activity evaluates on its WebView. Recognition needs a recognition service known
 * to the package manager, which addRecognitionService provides.
 */
package com.solriren.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

/** The page's speech jobs on the started app, with Robolectric's shadows as the device's engines. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    MainActivity activity;
    ShadowWebView shadowWebView;
    MainActivity.myJsInterface android;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowWebView = shadowOf((WebView) activity.findViewById(R.id.webView));
        android = (MainActivity.myJsInterface) shadowWebView.getJavascriptInterface("Android");
    }

    /**
     * Script most recently evaluated on the WebView, where each callback to the page shows up.
     */
    String lastJs() {
        return shadowWebView.getLastEvaluatedJavascript();
    }

    /**
     * Builds a voice that varies only by name: US locale, normal quality and latency, no network
     * needed, and no features.
     */
    static Voice voice(String name) {
        return new Voice(name, Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.<String>emptySet());
    }

    /**
     * Registers one service answering RecognitionService.SERVICE_INTERFACE, which
     * internalSpeechRecognitionAvailable then reports as available.
     */
    void addRecognitionService() {
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.recognizer";
        service.serviceInfo.name = "com.example.recognizer.Service";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
    }

    @Test
    public void textToSpeechInitsSpeaksInTheChosenVoiceAndCallsBack() {
        // Voices added to the shadow before init make up the engine's voice list.
        ShadowTextToSpeech.addVoice(voice("voice-a"));
        ShadowTextToSpeech.addVoice(voice("voice-b"));
        android.internalSpeechInit();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Each onInit result is passed on as the callback's argument: SUCCESS gives true, ERROR
        // gives false.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("if (Android.internalSpeechInitCallback) { Android.internalSpeechInitCallback(true); }", lastJs());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals("if (Android.internalSpeechInitCallback) { Android.internalSpeechInitCallback(false); }", lastJs());
        // A second init reuses the existing engine and calls back true at once, with no new
        // onInit.
        android.internalSpeechInit();
        assertSame(tts, ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("if (Android.internalSpeechInitCallback) { Android.internalSpeechInitCallback(true); }", lastJs());

        // Voice names come back one per line in no fixed order, so they are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList("voice-a", "voice-b")), new HashSet<>(Arrays.asList(android.internalSpeechVoices().split("\n"))));
        assertEquals("ISV: found 2 voices", android.getMetricsData());

        // Prefetching selects the named voice and speaks a single space.
        android.internalSpeechPrefetchVoice("voice-b");
        assertEquals("voice-b", shadowOf(tts).getCurrentVoice().getName());
        assertEquals(" ", shadowOf(tts).getLastSpokenText());

        // The first utterance sends the start callback; the second switches to voice-a and speaks
        // "second".
        android.internalSpeech("first", "voice-a");
        assertEquals("if (Android.internalSpeechStartCallback) { Android.internalSpeechStartCallback(); }", lastJs());
        android.internalSpeech("second", "voice-a");
        assertEquals("voice-a", shadowOf(tts).getCurrentVoice().getName());
        assertEquals("second", shadowOf(tts).getLastSpokenText());
        // Each text doubles as its utterance id; finishing "first" gives the partial callback, and
        // finishing "second", the last one spoken, gives the stop callback.
        shadowOf(tts).getUtteranceProgressListener().onDone("first");
        assertEquals("if (Android.internalSpeechPartialCallback) { Android.internalSpeechPartialCallback(); }", lastJs());
        shadowOf(tts).getUtteranceProgressListener().onDone("second");
        assertEquals("if (Android.internalSpeechStopCallback) { Android.internalSpeechStopCallback(); }", lastJs());

        android.internalSpeechMaxLength();
        assertEquals("Android.internalSpeechMaxLengthCallback(" + TextToSpeech.getMaxSpeechInputLength() + ")", lastJs());
    }

    @Test
    public void installVoicesStartsTheInstallerOrToastsWhereNoneExists() {
        // With nothing resolving the install intent, only a toast is shown.
        android.internalSpeechInstallVoices();
        assertEquals("TTS not available!", ShadowToast.getTextOfLatestToast());

        ResolveInfo installer = new ResolveInfo();
        installer.activityInfo = new ActivityInfo();
        installer.activityInfo.packageName = "com.example.tts";
        installer.activityInfo.name = "com.example.tts.Install";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA), installer);
        android.internalSpeechInstallVoices();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void recognitionWithoutAServiceOpensTheVoiceInputSettings() {
        // With no recognition service, the user is told by toast and the voice input settings
        // screen is started for a result.
        android.internalSpeechRecognitionStart("en-US");
        assertTrue(ShadowToast.showedToast("Please choose \"Voice recognition service\""));
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void recognitionListensAndCallsBackResultsAndErrors() {
        assertFalse(android.internalSpeechRecognitionAvailable());
        addRecognitionService();
        assertTrue(android.internalSpeechRecognitionAvailable());

        // Names the service component in package/.Class form, matching the package and class added
        // by addRecognitionService.
        Settings.Secure.putString(activity.getContentResolver(), "voice_recognition_service", "com.example.recognizer/.Service");
        android.internalSpeechRecognitionStart("en-US");
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The language given to start travels in EXTRA_LANGUAGE.
        assertEquals("en-US", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        assertEquals("if (Android.internalSpeechRecognitionStartCallback) { Android.internalSpeechRecognitionStartCallback(); }", lastJs());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello world", "hello")));
        // Only the first result is kept: "hello world" out of "hello world" and "hello".
        shadowOf(recognizer).triggerOnResults(results);
        assertEquals("hello world", android.internalSpeechRecognitionData());
        assertEquals("if (Android.internalSpeechRecognitionCallback) { Android.internalSpeechRecognitionCallback(); }", lastJs());

        // Errors reach the page by constant name, except insufficient permissions, which instead
        // calls the missing-permission callback with RECORD_AUDIO and shows a toast.
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("if (Android.internalSpeechRecognitionStopCallback) { Android.internalSpeechRecognitionStopCallback('ERROR_NO_MATCH'); }", lastJs());
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        assertEquals("if (Android.internalPermissionMissingCallback) { Android.internalPermissionMissingCallback('RECORD_AUDIO'); }", lastJs());
        assertEquals("You must allow microphone in options!", ShadowToast.getTextOfLatestToast());

        // Stop and cancel must not show any toast.
        int toasts = ShadowToast.shownToastCount();
        android.internalSpeechRecognitionStop();
        android.internalSpeechRecognitionCancel();
        assertEquals(toasts, ShadowToast.shownToastCount());

        // A voice set with internalSpeechRecognitionVoice overrides the language passed to start,
        // and the same recognizer is reused.
        android.internalSpeechRecognitionVoice("de-DE");
        android.internalSpeechRecognitionStart("en-US");
        assertSame(recognizer, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("de-DE", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    }

    @Test
    public void recognitionVoicesComeFromTheDetailsReceiver() {
        addRecognitionService();
        ResolveInfo search = new ResolveInfo();
        search.activityInfo = new ActivityInfo();
        search.activityInfo.packageName = "com.example.recognizer";
        search.activityInfo.name = "com.example.recognizer.Search";
        search.activityInfo.metaData = new Bundle();
        // This metadata key names the receiver class that answers language-details requests.
        search.activityInfo.metaData.putString(RecognizerIntent.DETAILS_META_DATA, "com.example.recognizer.Details");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_WEB_SEARCH), search);

        android.internalSpeechRecognitionVoices();
        // Idling the main looper lets the broadcast's result come back before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        // With no receiver answering, the user gets a toast and a metrics line.
        assertEquals("No speech recognition voices available", ShadowToast.getTextOfLatestToast());
        assertEquals("ISRV: no voices 2", android.getMetricsData());

        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle answer = new Bundle();
                // " en-US " comes back trimmed and "de-DE'" without its quote, and the two are
                // joined by a newline inside the quoted script string.
                answer.putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, new ArrayList<>(Arrays.asList(" en-US ", "de-DE'")));
                setResultExtras(answer);
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS), Context.RECEIVER_EXPORTED);
        android.internalSpeechRecognitionVoices();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("if (Android.internalSpeechRecognitionVoicesCallback) { Android.internalSpeechRecognitionVoicesCallback('en-US\\nde-DE'); }", lastJs());
    }

    @Test
    public void systemRecognitionDialogResultReachesThePage() {
        // The system dialog is started for a result with REQUEST_SPEECH_RECOGNIZER and the prompt
        // as EXTRA_PROMPT.
        android.internalSpeechRecognitionIntent("Say it");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        assertEquals("Say it", started.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        assertEquals(MainActivity.REQUEST_SPEECH_RECOGNIZER, started.requestCode);

        // The first entry of EXTRA_RESULTS becomes the recognition data, as with the service's
        // results.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("spoken", "spoken too"))));
        assertEquals("spoken", android.internalSpeechRecognitionData());
        assertEquals("if (Android.internalSpeechRecognitionCallback) { Android.internalSpeechRecognitionCallback(); }", lastJs());
    }
}
