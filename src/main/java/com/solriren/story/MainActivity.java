/*
 * Hosts a single WebView that loads the bundled start page and gives it a bridge object under the
 * JavaScript name "Android". Page scripts use the bridge to reach native features: network state,
 * accelerometer readings, orientation and fullscreen, file picking, saving and downloads,
 * text-to-speech, speech recognition, permissions and navigation. Many bridge methods post their
 * work to the UI thread and report back by evaluating JavaScript that calls an Android.*Callback
 * function, usually only if the page defines it. Larger results, such as picked file text or
 * bytes, recognised speech and metrics, are stored in fields that the page then reads through
 * getters. onCreate must run first, because it creates the bridge instance mjsi that the result
 * handlers, back handling and listeners all use.
 */
package com.solriren.story;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    /**
     * Holds the activity itself so the anonymous Runnables and listeners below can reach it
     * without qualifying this.
     */
    private Activity thisActivity = this;

    private WebSettings webSettings;

    /**
     * Console lines captured by the WebChromeClient in onCreate; onConsoleMessage caps the list at
     * 1000 entries and consoleData drains it. Access is wrapped in synchronized blocks because the
     * WebView calls bridge methods on a background thread.
     */
    List<String> logMessages = Collections.synchronizedList(new ArrayList<String>());

    private WebView mWebView;

    public class myJsInterface {
        /**
         * Request code for the document picker started by chooseFile; onActivityResult compares
         * against it to route the picked file back to the page.
         */
        public static final int READ_REQUEST_CODE = 42;

        /**
         * Mirrors the last value applied by fullscreen(); it is written on the UI thread.
         */
        public boolean fullscreenIndicator;

        // permissions
        public Boolean permissionWriteExternalStorage = false;

        // Billing detail fields
        public String billingDetailProductId = "";
        /**
         * These billing fields start empty or zero and are public, so code outside this class can
         * fill them.
         */
        public String billingDetailPrice = "";
        public long billingDetailPriceAmountMicros = 0;
        public String billingDetailPriceCurrencyCode = "";
        public String billingDetailTitle = "";
        public String billingDetailDescription = "";
        public String billingDetailType = "";
        /**
         * Placeholder for asynchronous purchase data, empty until assigned from outside the bridge
         * methods.
         */
        public String billingPurchasesAsyncData = "";

        // normalBack controllers the android back behaviour
        public Boolean normalBack = false;
        /**
         * Target that onBackPressed loads when normalBack is false; it starts as the bundled start
         * page and the page can replace it through setBack.
         */
        public String back = "file:///android_asset/android.html";

        /**
         * Context used for toasts, set once by the constructor; onCreate passes the activity.
         */
        private Context con;

        public myJsInterface(Context con) {
            this.con = con;
        }

        @JavascriptInterface
        public boolean isConnectedWifi() {
            try {
                ConnectivityManager connManager = (ConnectivityManager) thisActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

                if (activeNetwork == null) {
                    return false;
                }

                if (activeNetwork.isConnected() && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)) {
                    return true;
                }

                return false;
            } catch (Exception e) {
                Log.e("DVH", e.getMessage());
                return false;
            }
        }

        @JavascriptInterface
        public boolean isConnectedMobile() {
            try {
                ConnectivityManager connManager = (ConnectivityManager) thisActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

                if (activeNetwork == null) {
                    return false;
                }

                if (activeNetwork.isConnected() && (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)) {
                    return true;
                }

                return false;
            } catch (Exception e) {
                Log.e("DVH", e.getMessage());
                return false;
            }
        }

        /**
         * Guards orientationStart so the sensor listener is registered at most once.
         */
        boolean orientationStarted = false;

        /**
         * The latest accelerometer values, one float per axis, which the page polls through
         * orientationData0, orientationData1 and orientationData2. Each stays 0 until the first
         * sensor event arrives.
         */
        float orientation0 = 0;
        float orientation1 = 0;
        float orientation2 = 0;

        /**
         * Copies only the indices the event actually carries, so an event with fewer than three
         * values leaves the remaining axes at their previous readings. onDestroy unregisters this
         * listener.
         */
        private SensorEventListener mySensorEventListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {
                Log.d("DVH", "onAccuracyChanged");
            }

            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                if (sensorEvent.values.length >= 1) {
                    orientation0 = sensorEvent.values[0];
                }

                if (sensorEvent.values.length >= 2) {
                    orientation1 = sensorEvent.values[1];
                }

                if (sensorEvent.values.length >= 3) {
                    orientation2 = sensorEvent.values[2];
                }
            }
		};
		
		@JavascriptInterface
		public void orientationStart() {
			if (orientationStarted) return;

			orientationStarted = true;

			try {
				Log.d("DVH", "a");
				SensorManager sensorManager = (SensorManager) thisActivity.getSystemService(SENSOR_SERVICE);
				Log.d("DVH", "b");
				sensorManager.registerListener(mySensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
			} catch (Exception e) {
				Log.e("DVH", e.getMessage());
			}
		}
		
		@JavascriptInterface
		public float orientationData0() {
			return orientation0;
		}

		@JavascriptInterface
		public float orientationData1() {
			return orientation1;
		}

		@JavascriptInterface
		public float orientationData2() {
			return orientation2;
		}

        @JavascriptInterface
        public void fullscreen(boolean aFullScreen) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (aFullScreen) {
                            fullscreenIndicator = true;
                            thisActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        } else {
                            fullscreenIndicator = false;
                            thisActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("DVH", e.getMessage());
            }
        }

        @JavascriptInterface
        public void portrait() {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        } catch (Exception e) {
                            showToast(e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                showToast(e.getMessage());
            }
        }

        @JavascriptInterface
        public void landscape() {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } catch (Exception e) {
                            showToast(e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                showToast(e.getMessage());
            }
        }

        @JavascriptInterface
        public boolean hasPermissionWriteExternalStorage() {
            return permissionWriteExternalStorage;
        }

        @JavascriptInterface
        public int mainSequence() {
            return --mainSequenceValue;
        }

        @JavascriptInterface
        public void setBack(String aBackurl) {
            back = aBackurl;
        }

        @JavascriptInterface
        public String getBack() {
            return back;
        }

        // shared
        public String shared = "";

        @JavascriptInterface
        public void setShared(String aShared) {
            shared = aShared;
        }

        @JavascriptInterface
        public String getShared() {
            return shared;
        }

        // metricsData
        public String metricsData = "";

        @JavascriptInterface
        public String getMetricsData() {
            return metricsData;
        }

        // data

        public String data = "";

        @JavascriptInterface
        public void setData(String aData) {
            data = aData;
        }

        @JavascriptInterface
        public String getData() {
            return data;
        }

        // bytesMimeType
        public String bytesMimeType = "";

        // readBytes
        public Boolean readBytes = false;

        @JavascriptInterface
        public String getBytesMimeType() {
            return bytesMimeType;
        }

        @JavascriptInterface
        public Boolean getReadBytes() {
            return readBytes;
        }

        @JavascriptInterface
        public void setReadBytes(boolean aReadBytes) {
            if (aReadBytes) {
                readBytes = true;
            } else {
                readBytes = false;
            }
        }

        // bytes
        public byte[] bytes;

        @JavascriptInterface
        public void reload() {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mWebView.loadUrl("file:///android_asset/android.html");
                        } catch (Exception e) {
                            showToast(e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                showToast(e.getMessage());
            }
        }

        @JavascriptInterface
        public void loadUrl(final String url) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file:///android_asset/"))) {
                                showToast("Unsupported protocol: " + url);
                                return;
                            }

                            if (url.startsWith("http://") || url.startsWith("https://")) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                return;
                            }

                            mWebView.loadUrl(url);
                        } catch (Exception e) {
                            showToast(e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                showToast(e.getMessage());
            }
        }

        @JavascriptInterface
        public void internalPlayStore(final String applicationId) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String appPackageName = applicationId.isEmpty() ? getPackageName() : applicationId;
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                        } catch (Exception e) {
                            showToast(e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                showToast(e.getMessage());
            }
        }

        @JavascriptInterface
        public void internalSpeechRecognitionSettingsIntent() {
            try {
                startActivityForResult(new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS), 0);
            } catch (Exception e) {
                showToast(e.getMessage());
            }
        }

        @JavascriptInterface
        public boolean internalPermissionRecordAudioAllowed() {
            try {
                if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            } catch (Exception e) {
                showToast(e.getMessage());
            }

            return false;
        }

        @JavascriptInterface
        public boolean internalPermissionRecordAudioRequest() {
            try {
                ActivityCompat.requestPermissions(thisActivity, new String[]{Manifest.permission.RECORD_AUDIO}, MainActivity.MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
            } catch (Exception e) {
                showToast(e.getMessage());
            }

            return false;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(con, toast, Toast.LENGTH_LONG).show();
                }
            });
        }

        @JavascriptInterface
        public void finish() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    thisActivity.finish();
                }
            });
        }

        @JavascriptInterface
        public void showShared() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(con, shared, Toast.LENGTH_LONG).show();
                }
            });
        }

        @JavascriptInterface
        public void keyboardShow() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            });
        }

        @JavascriptInterface
        public void keyboardHide() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            });
        }

        @JavascriptInterface
        public void keyboardImplicit() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
            });
        }

        @JavascriptInterface
        public void keyboardUnspecified() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
                }
            });
        }

        @JavascriptInterface
        public String consoleData() {
            synchronized (logMessages) {
                String s = TextUtils.join("\n", logMessages);
                logMessages.clear();
                return s;
            }
        }

        @JavascriptInterface
        public String filesDir() {
            return getFilesDir().getAbsolutePath();
        }

        @JavascriptInterface
        public String getBuild() {
            return "2017-11-30T14:05:59 build 15";
        }

        @JavascriptInterface
        public boolean isReal() {
            return true;
        }

        /**
         * Replaces every character outside letters, digits, underscore, dot, apostrophe, comma,
         * parentheses and hyphen with an underscore. For example, "my file/1.txt" becomes
         * "my_file_1.txt", so a slash can never add a directory level to the name.
         */
        private String whitelistFilename(String aFilename) {
            return aFilename.replaceAll("[^a-zA-Z0-9_\\.\\'\\,\\(\\)\\-]", "_");
        }

        @JavascriptInterface
        public void fileInternalSaveBytes(final String aFilename) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    File dir = getFilesDir();
                    File file = new File(dir, whitelistFilename(aFilename));
                    FileOutputStream outputStream;
                    try {
                        outputStream = new FileOutputStream(file);
                        try {
                            outputStream.write(bytes);
                            outputStream.close();
                            mWebView.evaluateJavascript("Android.fileInternalSaveBytesCallback()", null);
                        } catch (IOException e) {
                            showToast("fileInternalSaveBytes: " + e.getMessage());
                        }
                    } catch (FileNotFoundException e) {
                        showToast("fileInternalSaveBytes: " + e.getMessage());
                    }
                }
            });
        }

        @JavascriptInterface
        public void download(final String urlValue, final String filenameValue) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlValue));
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, whitelistFilename(filenameValue));
                        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        dm.enqueue(request);
                    } catch (Exception e) {
                        showToast(e.getMessage());
                    }
                }
            });
        }

        @JavascriptInterface
        public void export(final String dataValue, final String filenameValue) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File file = new File(dir, whitelistFilename(filenameValue));
                    FileOutputStream outputStream;

                    try {
                        file.createNewFile();
                        outputStream = new FileOutputStream(file);

                        OutputStreamWriter myOutWriter = new OutputStreamWriter(outputStream);
                        myOutWriter.append(dataValue);
                        myOutWriter.close();

                        outputStream.flush();
                        outputStream.close();

                        // The size is measured in characters, not bytes: Math.ceil(length /
                        // 1000.0) gives a double, so 2500 characters are reported as "Saved 3.0
                        // kB".
                        showToast("Saved " + Math.ceil(dataValue.length() / 1000.0) + " kB to " + whitelistFilename(filenameValue));
                    } catch (Exception e) {
                        showToast("File write failed: " + e.getMessage());
                    }
                }
            });
        }

        @JavascriptInterface
        public void internalSpeechRecognitionStart(final String voice) {
            Log.d("DVH", "internalSpeechRecognitionStart " + voice);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mSpeechRecognizer == null) {
                            internalSpeechRecognitionInitCode(voice);
                        }
                        mSpeechRecognizer.startListening(mSpeechRecognizerIntent);
                    } catch (Exception e) {
                        showToast(e.getMessage());
                    }
                }
            });
        }

        @JavascriptInterface
        public void internalSpeechRecognitionStop() {
            Log.d("DVH", "internalSpeechRecognitionStop");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mSpeechRecognizer != null) {
                            mSpeechRecognizer.stopListening();
                        }
                    } catch (Exception e) {
                        showToast(e.getMessage());
                    }
                }
            });
        }

        @JavascriptInterface
        public void internalSpeechRecognitionCancel() {
            Log.d("DVH", "internalSpeechRecognitionCancel");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mSpeechRecognizer != null) {
                            mSpeechRecognizer.cancel();
                        }
                    } catch (Exception e) {
                        showToast(e.getMessage());
                    }
                }
            });
        }

        /**
         * Reads the secure setting that names the selected recognition service. If it is empty,
         * the user is sent to the voice input settings, at most once per activity because of
         * vrsToast, and no recognizer is created. Otherwise it builds the recognizer and a
         * free-form intent for the given language, with a listener that forwards events to the
         * page.
         */
        private void internalSpeechRecognitionInitCode(String voiceValue) {
            String rec = Settings.Secure.getString(thisActivity.getContentResolver(), "voice_recognition_service");
            Log.d("DVH", "voice_recognition_service is " + rec);
            if (TextUtils.isEmpty(rec)) {
                if (!vrsToast) {
                    vrsToast = true;
                    showToast("Please choose \"Voice recognition service\"");
                    internalSpeechRecognitionSettingsIntent();
                }
                return;
            }
            mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(thisActivity);
            mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, thisActivity.getPackageName());
            mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, voiceValue);
            SpeechRecognitionListener listener = new SpeechRecognitionListener();
            mSpeechRecognizer.setRecognitionListener(listener);
            Log.w("DVH", "setRecognitionListener called!");
        }

        @JavascriptInterface
        public String internalSpeechVoices() {
            if (tts == null) {
                return "";
            }
            int voiceCount = 0;
            try {
                Set<Voice> availableVoices = tts.getVoices();
                String voiceNames = "";
                if (availableVoices != null) {
                    Iterator<Voice> iterator = availableVoices.iterator();
                    while (iterator.hasNext()) {
                        Voice currentVoice = iterator.next();
                        if (currentVoice != null) {
                            voiceNames += currentVoice.getName() + "\n";
                            voiceCount++;
                        }
                    }
                }
                metricsSend("ISV: found " + voiceCount + " voices");
                return voiceNames.trim();
            } catch (Exception e) {
                showToast("ISV: " + e.getMessage());
                return "";
            }
        }

        /**
         * Looks up a voice by exact name, applies it to the engine and remembers it in voiceCache,
         * so later calls with the same name skip the full voice listing. The loop does not stop at
         * a match, so if several voices share a name the last one wins. An unknown name returns
         * null and leaves the engine's voice unchanged.
         */
        private Voice cacheVoice(String voiceValue) {
            if (voiceCache.containsKey(voiceValue)) {
                Log.d("DVH", "Using cached voice " + voiceValue);
                Voice v = voiceCache.get(voiceValue);
                tts.setVoice(v);
                return v;
            }

            long before = System.currentTimeMillis();

            Set<Voice> availableVoices = tts.getVoices();
            Voice voice = null;
            for (Voice currentVoice : availableVoices) {
                if (currentVoice.getName().equals(voiceValue)) {
                    tts.setVoice(currentVoice);
                    voiceCache.put(voiceValue, currentVoice);
                    voice = currentVoice;
                }
            }

            Log.d("DVH", "Voice listing of " + voiceValue + " took " + (System.currentTimeMillis() - before) + "ms");

            return voice;
        }

        @JavascriptInterface
        public void internalSpeech(final String internalSpeechValue, final String voiceValue) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mWebView.evaluateJavascript("if (Android.internalSpeechStartCallback) { Android.internalSpeechStartCallback(); }", null);
                        cacheVoice(voiceValue);
                        if (!internalSpeechValue.trim().equals("")) speechBuffer.add(internalSpeechValue);
                        // The spoken text doubles as utterance id, so onDone can remove it from speechBuffer
                        tts.speak(internalSpeechValue, TextToSpeech.QUEUE_ADD, null, internalSpeechValue);
                    } catch (Exception e) {
                        showToast(e.getMessage());
                    }
                }
            });
        }

        @JavascriptInterface
        public void internalSpeechPrefetchVoice(final String voiceValue) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        cacheVoice(voiceValue);
                        tts.speak(" ", TextToSpeech.QUEUE_ADD, null, "internalSpeechPrefetchVoice");
                        Log.d("DVH", "internalSpeechPrefetchVoice " + voiceValue);
                    } catch (Exception e) {
                        showToast(e.getMessage());
                    }
                }
            });
        }

        @JavascriptInterface
        public void internalSpeechInit() {
            if (tts != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.evaluateJavascript("if (Android.internalSpeechInitCallback) { Android.internalSpeechInitCallback(true); }", null);
                    }
                });
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TextToSpeech.OnInitListener listener = new TextToSpeech.OnInitListener() {
                            @Override
                            public void onInit(int status) {
                                Log.d("DVH", "TTS status " + status);
                                if (status == TextToSpeech.SUCCESS) {
                                    Log.d("DVH", "TTS success");
                                    tts.setOnUtteranceProgressListener(utteranceProgressListener);
                                    mWebView.evaluateJavascript("if (Android.internalSpeechInitCallback) { Android.internalSpeechInitCallback(true); }", null);
                                } else {
                                    Log.d("DVH", "TTS Initilization Failed!");
                                    mWebView.evaluateJavascript("if (Android.internalSpeechInitCallback) { Android.internalSpeechInitCallback(false); }", null);
                                }
                            }
                        };

                        String engine = "com.google.android.tts";

                        tts = new TextToSpeech(MainActivity.this, listener, engine);
                    } catch (Exception e) {
                        showToast(e.getMessage());
                    }
                }
            });
        }

        @JavascriptInterface
        public void internalSpeechInstallVoices() {
            try {
                final PackageManager packageManager = getPackageManager();
                final Intent intent = new Intent();
                intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                final ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (info == null) {
                    Toast.makeText(getApplicationContext(), "TTS not available!", Toast.LENGTH_LONG).show();
                } else {
                    startActivity(intent);
                }
            } catch (Exception e) {
                showToast("internalSpeechInstallVoices: " + e.getMessage());
            }
        }

        @JavascriptInterface
        public void internalSpeechMaxLength() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int result = TextToSpeech.getMaxSpeechInputLength();
                        Log.d("DVH", "TTS speechMaxLength " + result);
                        mWebView.evaluateJavascript("Android.internalSpeechMaxLengthCallback(" + result + ")", null);
                    } catch (Exception e) {
                        showToast(e.getMessage());
                    }
                }
            });
        }

        @JavascriptInterface
        public boolean internalSpeechRecognitionAvailable() {
            return SpeechRecognizer.isRecognitionAvailable(thisActivity);
        }

        /**
         * Turns newlines into a backslash followed by n, then keeps only letters, digits, space
         * characters, hyphen, underscore, backslash, comma, dot, question mark and exclamation
         * mark. For example, "en-US\nde-DE" becomes en-US\nde-DE written as ten literal
         * characters, which the single-quoted JavaScript literal turns back into two lines. Quotes
         * are dropped, so a value cannot end the literal early.
         */
        String escapeJsArgument(String inputValue) {
            char[] arr = inputValue.replace("\n", "\\n").toCharArray();
            String escapedValue = "";
            for (final char c : arr) {
                if (!(Character.isLetter(c) || Character.isDigit(c) || Character.isSpaceChar(c) || c == '-' || c == '_' || c == '\\' || c == ',' || c == '.' || c == '?' || c == '!')) {
                    continue;
                }
                escapedValue += c;
            }
            return escapedValue;
        }

        @JavascriptInterface
        public void internalSpeechRecognitionVoices() {
            String m = "a";
            try {
                m = m + "b";
                if (!SpeechRecognizer.isRecognitionAvailable(thisActivity)) {
                    m = m + "c";
                    showToast("Voice recognition not supported");
                } else {
                    m = m + "d";
                    // Receives the ordered broadcast's result extras. Missing extras or a missing
                    // language list send an empty string to the page callback. Otherwise the
                    // non-blank language tags are joined with newlines, counted, escaped and
                    // passed as a quoted argument on the UI thread.
                    class LanguageDetailsReceiver extends BroadcastReceiver {
                        List<String> mLanguages;

                        public void onReceive(Context context, Intent intent) {
                            Bundle results = getResultExtras(true);
                            if (results == null) {
                                mWebView.evaluateJavascript("if (Android.internalSpeechRecognitionVoicesCallback) { Android.internalSpeechRecognitionVoicesCallback(''); }", null);
                                metricsSend("ISRV: no voices 1");
                                return;
                            }
                            mLanguages = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                            if (mLanguages == null) {
                                mWebView.evaluateJavascript("if (Android.internalSpeechRecognitionVoicesCallback) { Android.internalSpeechRecognitionVoicesCallback(''); }", null);
                                showToast("No speech recognition voices available");
                                metricsSend("ISRV: no voices 2");
                            } else {
                                String l = "";
                                int vc = 0;
                                for (int i = 0; i < mLanguages.size(); i++) {
                                    String s = mLanguages.get(i).trim();
                                    if (s.length() > 0) {
                                        l += s + "\n";
                                        vc++;
                                    }
                                }
                                // The result of this call is discarded; the trimmed value actually
                                // used is computed again on the next line.
                                l.trim();
                                final String escapedValue = escapeJsArgument(l.trim());
                                metricsSend("ISRV: found " + vc + " rec voices");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            mWebView.evaluateJavascript("if (Android.internalSpeechRecognitionVoicesCallback) { Android.internalSpeechRecognitionVoicesCallback('" + escapedValue + "'); }", null);
                                        } catch (Exception e) {
                                            showToast(e.getMessage());
                                        }
                                    }
                                });
                            }
                        }
                    }
                    LanguageDetailsReceiver br = new LanguageDetailsReceiver();
                    m = m + "e";
                    Intent detailsIntent = RecognizerIntent.getVoiceDetailsIntent(thisActivity);
                    sendOrderedBroadcast(detailsIntent, null, br, null, Activity.RESULT_OK, null, null);
                    m = m + "f";
                }
                m = m + "g";
            } catch (Exception e) {
                metricsSend("ex ISRV: m=" + m + " " + e.getMessage());
            }
        }

        @JavascriptInterface
        public void internalSpeechRecognitionVoice(final String voiceValue) {
            speechRecognitionRecentVoice = voiceValue;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mSpeechRecognizerIntent != null) {
                            mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, voiceValue);
                            Log.d("DVH", "TTS internalSpeechRecognitionVoice " + voiceValue);
                        } else {
                            Log.d("DVH", "TTS internalSpeechRecognitionVoice " + voiceValue + " not applied because null");
                        }
                    } catch (Exception e) {
                        showToast(e.getMessage());
                    }
                }
            });
        }

        @JavascriptInterface
        public String internalSpeechRecognitionData() {
            return speechRecognitionData;
        }

        @JavascriptInterface
        public void internalSpeechRecognitionIntent(String s) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, s);
            startActivityForResult(intent, REQUEST_SPEECH_RECOGNIZER);
        }

        @JavascriptInterface
        public void chooseFile(final String mime) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        normalBack = true;

                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                        // Filter to only show results that can be "opened"
                        intent.addCategory(Intent.CATEGORY_OPENABLE);

                        intent.setType(mime);

                        startActivityForResult(intent, READ_REQUEST_CODE);
                    } catch (Exception e) {
                        showToast("chooseFile(" + mime + ") failed: " + e.getMessage());
                    }
                }
            });
        }

        @JavascriptInterface
        public void clearCache() {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mWebView.clearCache(true);
                        } catch (Exception e) {
                            showToast(e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                showToast(e.getMessage());
            }
        }

        @JavascriptInterface
        public void setUserAgent(String aDesktopUserAgent) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            webSettings.setUserAgentString(aDesktopUserAgent);
                            originalUserAgent = aDesktopUserAgent;
                        } catch (Exception e) {
                            showToast(e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                showToast(e.getMessage());
            }
        }
		
        @JavascriptInterface
        public void askPermissionWriteExternalStorage() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Check if we have write permission
                        int writePermission = ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        if (writePermission == PackageManager.PERMISSION_GRANTED) {
                            permissionWriteExternalStorage = true;
                            mWebView.evaluateJavascript("Android.permissionCallback(true)", null);
                        }

                        if (writePermission != PackageManager.PERMISSION_GRANTED) {
                            // We don't have permission so prompt the user
                            ActivityCompat.requestPermissions(
                                    thisActivity,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    MainActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                        }
                    } catch (Exception e) {
                        Toast.makeText(con, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        @JavascriptInterface
        public void askPermissionInternet() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int internetPermission = ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.INTERNET);

                        if (internetPermission == PackageManager.PERMISSION_GRANTED) {
                            Log.d("DVH", "internet is granted");
                            mWebView.evaluateJavascript("Android.askPermissionInternetCallback(true)", null);
                        } else {
                            Log.d("DVH", "internet is NOT granted");
                        }

                        if (internetPermission != PackageManager.PERMISSION_GRANTED) {
                            // We don't have permission so prompt the user
                            ActivityCompat.requestPermissions(
                                    thisActivity,
                                    new String[]{Manifest.permission.INTERNET},
                                    MainActivity.MY_PERMISSIONS_REQUEST_INTERNET);
                        }
                    } catch (Exception e) {
                        Log.e("DVH", "Error: " + e.getMessage());
                        Toast.makeText(con, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        @JavascriptInterface
        public String getUserAgent() {
            return originalUserAgent;
        }
    }

    /**
     * Text-to-speech engine, null until internalSpeechInit creates it. Methods that use it
     * directly, such as cacheVoice, assume init has already run, and onDestroy shuts it down.
     */
    private TextToSpeech tts;
    /**
     * Reads the stream to its end in 1024-byte chunks, copying only the len bytes each read
     * returns, so a short final read adds no stale buffer data. An empty stream gives an empty
     * array. The caller closes the stream.
     */
    public byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Opens the content URI, reads all bytes, then closes the stream. If reading throws, the
     * exception goes to the caller before close is reached.
     */
    public byte[] readBytesFromUri(Uri uri) throws IOException {
        InputStream inputStream = getContentResolver().openInputStream(uri);
        byte[] bytes = getBytes(inputStream);
        inputStream.close();
        return bytes;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        Log.d("DVH", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, resultData);

        if (requestCode == myJsInterface.READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri dataValue = null;
            if (resultData != null) {
                dataValue = resultData.getData();

                // Stays empty in byte mode, so the page gets data as "" and reads the contents
                // from bytes instead.
                String data = "";

                try {
                    if (mjsi.readBytes) {
                        mjsi.bytes = readBytesFromUri(dataValue);
                        mjsi.bytesMimeType = getMimeType(getApplicationContext(), dataValue);
                    } else {
                        data = readTextFromUri(dataValue);
                    }
                } catch (IOException e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }

                // Runs even when reading failed, so the page still receives dataCallback and then
                // sees data as "".
                try {
                    mjsi.normalBack = false;
                    mjsi.data = data;
                    mWebView.evaluateJavascript("Android.dataCallback()", null);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }

        // On cancel, data becomes null rather than "", which lets the page tell a cancelled pick
        // apart from an empty file.
        if (requestCode == myJsInterface.READ_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
            mjsi.normalBack = false;
            mjsi.data = null;
            mWebView.evaluateJavascript("Android.dataCallback()", null);
        }

        if (requestCode == REQUEST_SPEECH_RECOGNIZER && resultCode == Activity.RESULT_OK) {
            // Repacks the returned matches under the key a live recognizer uses, so one onResults
            // path stores the top match and notifies the page in both cases.
            Bundle results = new Bundle();
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, resultData.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
            new SpeechRecognitionListener().onResults(results);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mjsi.permissionWriteExternalStorage = true;
                    Toast.makeText(thisActivity, "Permission granted", Toast.LENGTH_LONG).show();
                    mWebView.evaluateJavascript("Android.permissionCallback(true)", null);
                } else {
                    mWebView.evaluateJavascript("Android.permissionCallback(false)", null);
                    Toast.makeText(thisActivity, "Permission DENIED", Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_INTERNET: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mWebView.evaluateJavascript("Android.askPermissionInternetCallback(true)", null);
                } else {
                    mWebView.evaluateJavascript("Android.askPermissionInternetCallback(false)", null);
                    return;
                }
                break;
            }

            // Only a grant is reported for microphone access. A denial sends nothing here, and a
            // missing permission later shows up as ERROR_INSUFFICIENT_PERMISSIONS in the
            // recognizer's onError.
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mWebView.evaluateJavascript("if (Android.internalPermissionCallback) { Android.internalPermissionCallback('RECORD_AUDIO'); }", null);
                }
                break;
            }
        }
    }

    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 43;
    public static final int MY_PERMISSIONS_REQUEST_INTERNET = 44;

    public static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 777;

    /**
     * Returns whatever type the content resolver reports for the URI, which may be null. The
     * MimeTypeMap call has no effect on the result.
     */
    private static String getMimeType(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        MimeTypeMap.getSingleton();
        return contentResolver.getType(uri);
    }

    /**
     * Decodes with the default charset and appends a newline after every line. Text with CRLF
     * endings therefore comes back with plain LF, a final line without a newline gains one, and an
     * empty file gives "".
     */
    private String readTextFromUri(Uri uri) throws IOException {
        InputStream inputStream = getContentResolver().openInputStream(uri);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            stringBuilder.append(line).append('\n');
        }
        inputStream.close();

        return stringBuilder.toString();
    }

    /**
     * Forwards recognizer events to the page: readiness starts the page's recognition UI, errors
     * and results both end it through internalSpeechRecognitionStopCallback, and results are also
     * stored in speechRecognitionData.
     */
    protected class SpeechRecognitionListener implements RecognitionListener {

        @Override
        public void onRmsChanged(float rmsdB) { }

        @Override
        public void onReadyForSpeech(Bundle params) {
            Log.d("DVH", "SRL onReadyForSpeech, calling internalSpeechRecognitionStartCallback()");
            mWebView.evaluateJavascript("if (Android.internalSpeechRecognitionStartCallback) { Android.internalSpeechRecognitionStartCallback(); }", null);
        }

        @Override
        public void onBeginningOfSpeech() {
            Log.d("DVH", "SRL onBeginingOfSpeech");
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
            Log.d("DVH", "SRL onEndOfSpeech");
        }

        @Override
        public void onError(int error) {
            // Starts as the numeric code, so an error without a named case is passed to the page
            // as digits, for example '9'. The named cases replace it with the constant's name.
            String resultDescription = "" + error;
            switch (error) {
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: resultDescription = "ERROR_NETWORK_TIMEOUT"; break;
                case SpeechRecognizer.ERROR_NETWORK: resultDescription = "ERROR_NETWORK"; break;
                case SpeechRecognizer.ERROR_AUDIO: resultDescription = "ERROR_AUDIO"; break;
                case SpeechRecognizer.ERROR_SERVER: resultDescription = "ERROR_SERVER"; break;
                case SpeechRecognizer.ERROR_CLIENT: resultDescription = "ERROR_CLIENT"; break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: resultDescription = "ERROR_SPEECH_TIMEOUT"; break;
                case SpeechRecognizer.ERROR_NO_MATCH: resultDescription = "ERROR_NO_MATCH"; break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: resultDescription = "ERROR_RECOGNIZER_BUSY"; break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: resultDescription = "ERROR_INSUFFICIENT_PERMISSIONS"; break;
            }

            Log.d("DVH", "SRL onError " + error + " " + resultDescription);
            Log.d("DVH", "SRL internalSpeechRecognitionStopCallback()");
            mWebView.evaluateJavascript("if (Android.internalSpeechRecognitionStopCallback) { Android.internalSpeechRecognitionStopCallback('" + resultDescription + "'); }", null);

            // The toast appears only once per activity, but internalPermissionMissingCallback is
            // sent on every such error so the page can ask again.
            if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                if (!micPermissionsToast) {
                    micPermissionsToast = true;
                    mjsi.showToast("You must allow microphone in options!");
                }

                mWebView.evaluateJavascript("if (Android.internalPermissionMissingCallback) { Android.internalPermissionMissingCallback('RECORD_AUDIO'); }", null);
            }
        }

        @Override
        public void onResults(Bundle results) {
            Log.d("DVH", "SRL onResults");
            // Only the first match is kept. The page is told recognition stopped with 'OK' before
            // it is told that new data is ready to read.
            ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            Log.d("DVH", matches.toString());
            speechRecognitionData = matches.get(0);
            mWebView.evaluateJavascript("if (Android.internalSpeechRecognitionStopCallback) { Android.internalSpeechRecognitionStopCallback('OK'); }", null);
            mWebView.evaluateJavascript("if (Android.internalSpeechRecognitionCallback) { Android.internalSpeechRecognitionCallback(); }", null);
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            Log.d("DVH", "SRL onPartialResults");
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            Log.d("DVH", "SRL onEvent " + eventType);
        }
    }

    /**
     * Request code for the system recognition screen started by internalSpeechRecognitionIntent.
     */
    public static final int REQUEST_SPEECH_RECOGNIZER = 666;

    private SpeechRecognizer mSpeechRecognizer;
    private Intent mSpeechRecognizerIntent;
    public String speechRecognitionData = "";

    /**
     * Texts queued for speech but not yet finished. onDone removes one entry per finished
     * utterance and decides whether to send the partial or the stop callback. It is only modified
     * on the UI thread.
     */
    List<String> speechBuffer = new ArrayList<String>();

    /**
     * When true, exceptionSend and metricsSend also write their text to the log.
     */
    boolean debugLog = false;

    UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            Log.d("DVH", "Utterance start " + utteranceId);
        }

        // The utterance id is the spoken text itself. Blank ids and the prefetch id are ignored.
        // Otherwise the first matching entry is removed, so repeated identical texts are removed
        // one per completion. An empty buffer sends the stop callback, while a non-empty one sends
        // the partial callback.
        @Override
        public void onDone(final String utteranceId) {
            if (utteranceId.trim().equals("")) return;
            if (utteranceId.trim().equals("internalSpeechPrefetchVoice")) return;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int i = speechBuffer.indexOf(utteranceId);
                        speechBuffer.remove(i);
                        Log.d("DVH", "Utterance done, buffer(" + speechBuffer.size() + ") " + speechBuffer.toString());
                        if (speechBuffer.size() <= 0) {
                            mWebView.evaluateJavascript("if (Android.internalSpeechStopCallback) { Android.internalSpeechStopCallback(); }", null);
                        } else {
                            mWebView.evaluateJavascript("if (Android.internalSpeechPartialCallback) { Android.internalSpeechPartialCallback(); }", null);
                        }
                    } catch (Exception e) {
                        mjsi.showToast(e.getMessage());
                    }
                }
            });
        }

        @Override
        public void onError(String utteranceId) {
        }
    };

    /**
     * One-shot flags that limit the recognition-settings toast and the microphone toast to one
     * showing per activity instance.
     */
    boolean vrsToast = false;
    boolean micPermissionsToast = false;

    /**
     * Keeps space characters, letters and digits and turns every other character into "_". For
     * example, "it's 5%" becomes "EX: it_s 5_". This keeps the text inside the single-quoted
     * console.error literal it is placed in.
     */
    private void exceptionSend(String description) {
        String escapedDescription = "EX: ";
        try {
            for (int i = 0; i < description.length(); i++) {
                char c = description.charAt(i);
                if (Character.isSpaceChar(c) || Character.isAlphabetic(c) || Character.isDigit(c) ) {
                    escapedDescription = escapedDescription + c;
                } else {
                    escapedDescription = escapedDescription + "_";
                }
            }
        } catch (Exception e) {
            escapedDescription += "!!";
        }
        final String text = escapedDescription;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mWebView.evaluateJavascript("console.error('" + text + "');", null);
                } catch (Exception e) {
                }
            }
        });
        if (debugLog) Log.d("DVH", "exceptionSend: " + description);
    }

    /**
     * Stores the message in the bridge field and has the page pull it through getMetricsData. The
     * page logs it only if a DH.metrics object exists, and evaluation errors are swallowed.
     */
    private void metricsSend(String metrics) {
        mjsi.metricsData = metrics;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mWebView.evaluateJavascript("(function () { var s = Android.getMetricsData(); if (DH && DH.metrics) { DH.metrics.log('metricsSend', s);} })()", null);
                } catch (Exception e) {
                }
            }
        });
        if (debugLog) Log.d("DVH", "metricsSend: " + metrics);
    }

    /**
     * Last language passed to internalSpeechRecognitionVoice, kept even when no recognizer intent
     * exists yet.
     */
    String speechRecognitionRecentVoice = "";

    /**
     * Maps exact voice names to Voice objects already found by cacheVoice; entries are never
     * removed while the activity lives.
     */
    HashMap<String, Voice> voiceCache = new HashMap<String, Voice>();

    String originalUserAgent = "";

    /**
     * Created in onCreate; the result handlers, listeners and onBackPressed all read it, so they
     * rely on onCreate having run.
     */
    myJsInterface mjsi = null;
    /**
     * Decremented before each read by mainSequence, so the first value the page sees is -2.
     */
    int mainSequenceValue = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mWebView = findViewById(R.id.webView);
        webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Below enables console.err
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("DVH", "CONSOLE: " + cm.messageLevel().toString() + "> " + cm.sourceId() + "(" + cm.lineNumber() + "): " + cm.message());

                // Each line is added and the list trimmed inside one lock, so consoleData never
                // sees more than 1000 lines, with the oldest dropped first.
                synchronized (logMessages) {
                    logMessages.add(cm.messageLevel().toString() + "> " + cm.sourceId() + "(" + cm.lineNumber() + "): " + cm.message());

                    if (logMessages.size() > 1000) {
                        logMessages.remove(0);
                    }
                }

                return super.onConsoleMessage(cm);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            final ImageView imageView = findViewById(R.id.imageView);
            final ProgressBar progressBar = findViewById(R.id.progressBar);
            // Ensures the splash image and progress bar are hidden only the first time the start
            // page finishes loading; later reloads leave the views alone.
            boolean hidden = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("DVH", "onPageFinished url=" + url);

                if (!hidden && url.equals("file:///android_asset/android.html")) {
                    hidden = true;

                    try {
                        imageView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    } catch (Exception e) {
                        Log.e("DVH", e.getMessage());
                    }

                    try {
                        view.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        Log.e("DVH", e.getMessage());
                    }
                }

                super.onPageFinished(view, url);
            }
        });

        mjsi = new myJsInterface(this);

        // Below allows JavaScript to call Android.*()
        mWebView.addJavascriptInterface(mjsi, "Android");

        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // On API 16 and later, pages loaded from file URLs are not allowed to read content from
        // any other origin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        if (true) {
            // Passes the activity, the WebView and the shared console list to
            // BillingForWebview.bind before the start page loads.
            BillingForWebview.bind(this, mWebView, logMessages);
        }

        // Lets media play without a user gesture, which spoken output and audio started from
        // script need.
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        mWebView.loadUrl("file:///android_asset/android.html");

        int permissionWriteExternalStoragePermission = ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mjsi.permissionWriteExternalStorage = (permissionWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED);

        // The stored user agent is what getUserAgent returns. If reading it throws, the exception
        // message is stored in its place.
        try {
            originalUserAgent = webSettings.getUserAgentString();
        } catch (Exception e) {
            originalUserAgent = e.getMessage();
        }
    }

    @Override
    protected void onDestroy() {
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(mjsi.mySensorEventListener);
        if (tts != null) tts.shutdown();
        if (mSpeechRecognizer != null) mSpeechRecognizer.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mjsi.normalBack) {
            super.onBackPressed();
        } else {
            if (!"".equals(mjsi.back)) {
                mjsi.loadUrl(mjsi.back);
            } else {
                mWebView.loadUrl("file:///android_asset/android.html");
            }
        }
    }
}
