// Stand-in for the Aimiplay SDK (sign-in and billing): init answers "initialised" (code 1) on the main thread
// and keeps the game's listener, so the SDK's own events can be played to it; the lifecycle hand-ons do nothing.
package com.aimiplay.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.aimiplay.sdk.platform.AimiSdkResultListener;

public class AimiplaySdk {

    public static class SDKVersionInfo {
        public String getVersion() {
            return "stand-in";
        }
    }

    private static final AimiplaySdk INSTANCE = new AimiplaySdk();

    private volatile AimiSdkResultListener listener;

    public static AimiplaySdk getInstance() {
        return INSTANCE;
    }

    /** Runs r on the main thread, after the caller returns, as the SDK's answers come. */
    static void answer(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void init(Activity activity, final AimiSdkResultListener listener) {
        this.listener = listener;
        answer(() -> listener.onResult(1, "init success"));
    }

    /** The listener the game gave to init. */
    public AimiSdkResultListener getListener() {
        return listener;
    }

    public SDKVersionInfo getSDKVersionInfo() {
        return new SDKVersionInfo();
    }

    public void onCreate(Bundle savedInstanceState) { }
    public void onStart() { }
    public void onRestart() { }
    public void onResume() { }
    public void onPause() { }
    public void onStop() { }
    public void onDestroy() { }
    public void onNewIntent(Intent intent) { }
    public void onActivityResult(int requestCode, int resultCode, Intent data) { }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }
    public void onConfigurationChanged(Configuration newConfig) { }
    public void onWindowFocusChanged(boolean hasFocus) { }
    public void onBackPressed() { }
    public void dispatchTouchEvent(MotionEvent ev) { }
}
