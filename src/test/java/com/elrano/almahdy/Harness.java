package com.elrano.almahdy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Plays the host's part: starts MainActivity as the launcher does and stands in for the page engine. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    FrameLayout root;
    WebView web;

    /** Launches the app with the given boolean extras and runs it until the WebView is made. */
    MainActivity launch(String... extras) {
        Intent in = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String e : extras) in.putExtra(e, true);
        // Keeps the quiet update check on this machine: a closed port unless a test serves one.
        RuntimeEnvironment.getApplication().getSharedPreferences("almahdy", Context.MODE_PRIVATE)
            .edit().putString("update_url", "http://127.0.0.1:9/").commit();
        // Android attaches the declared provider at process start, which drops FileProvider's
        // paths cached by an earlier test's process.
        Robolectric.setupContentProvider(androidx.core.content.FileProvider.class);
        controller = Robolectric.buildActivity(MainActivity.class, in).setup();
        activity = controller.get();
        root = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        idle(40);
        web = (WebView) root.getChildAt(0);
        return activity;
    }

    /** Runs the main looper for that much of the app's clock. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    WebViewClient client() { return shadowOf(web).getWebViewClient(); }

    WebChromeClient chrome() { return shadowOf(web).getWebChromeClient(); }

    /** Everything the app logged under its tag, one line each. */
    static String log() {
        StringBuilder b = new StringBuilder();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag(MainActivity.TAG)) b.append(i.msg).append('\n');
        return b.toString();
    }

    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
