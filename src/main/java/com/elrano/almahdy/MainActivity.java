/*
 * Shows one full-screen WebView for SITE, keeping the system splash (API 31+) and a drawable cover
 * over it until the page first paints or a 2.5 s failsafe fires. onCreate builds the root layout
 * and the insets padding, then posts the WebView's creation; createWeb configures it, and its
 * onPageFinished drives the first-launch permission request and the intent-driven probes that
 * report through the log. Page capture requests pass through Chrome.onPermissionRequest and file
 * inputs through onShowFileChooser; both can leave state pending (pendingPageRequest,
 * pendingFileCallback, cameraOutputUri) that the Android result callbacks take and clear. Refusals
 * are stored as "denied_" flags in the "almahdy" preferences so isPermanentlyDenied can tell when
 * only the settings page is left. The lifecycle callbacks pause and resume the WebView and reapply
 * transparent system bars.
 */
package com.elrano.almahdy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * A plain Activity, so the permission calls are the platform's own checkSelfPermission,
 * requestPermissions and shouldShowRequestPermissionRationale.
 */
public class MainActivity extends Activity {
    static final String TAG = "ALMAHDY";
    /**
     * Start URL, and also the reference for Chrome.onPermissionRequest, which compares only its
     * scheme and authority with the requesting origin; runBackProbe appends a query to it.
     */
    static final String SITE = "https://shop.example/";
    /**
     * Parsed with Color.parseColor for both the root and the WebView background, so the area
     * behind the page has one colour before and during the load.
     */
    static final String PAGE_BG = "#f4efe8";

    /**
     * Null until createWeb runs, which happens in a posted step after onCreate; callbacks that can
     * run before that check it for null.
     */
    private WebView web;
    private FrameLayout root;
    /**
     * The launch cover; revealPage nulls it when removing it, so null here means the page is
     * already revealed or the WebView does not exist yet.
     */
    private View cover;
    /**
     * The hidden keyboard field added by the IME probe; once it is set, the probe adds no second
     * field.
     */
    private EditText probeField;

    /**
     * The page's file-input callback, held between onShowFileChooser and onActivityResult or a
     * launch failure; at most one is held, and each path that takes it clears the field before
     * answering.
     */
    private android.webkit.ValueCallback<Uri[]> pendingFileCallback;
    /**
     * The FileProvider URI handed to the camera as EXTRA_OUTPUT; the photo is read from here, not
     * from the result intent, and it is set only once the camera intent is about to start.
     */
    private Uri cameraOutputUri;
    /**
     * Request codes keep the flows apart: the two activity results are split in onActivityResult,
     * the two permission results in onRequestPermissionsResult.
     */
    private static final int REQ_FILE_CHOOSER = 4002;
    private static final int REQ_CAMERA = 4003;
    private static final int REQ_FIRST_RUN = 4004;

    /**
     * Written by WebView callbacks and the failsafe and read by the splash condition; volatile
     * makes each write visible to that read. It is only ever set to true.
     */
    private volatile boolean pageCommitted;
    /**
     * Uptime at the start of onCreate, the base for every "ms=" log value and for the splash's 12
     * s bound.
     */
    private long createdMs;
    /**
     * Guards the one-time "pagepaint" log, since onPageCommitVisible fires again on later
     * navigations.
     */
    private boolean firstPaintLogged;

    /**
     * A web permission request waiting on the Android dialog; onRequestPermissionsResult takes it
     * and grants or denies it.
     */
    private PermissionRequest pendingPageRequest;
    /**
     * The Android permission names last sent to requestPermissions for a page request.
     */
    private String[] pendingAndroidPermissions = new String[0];
    private static final int REQ_PAGE_PERMISSIONS = 4001;
    // The first-launch permission question is asked at most once per activity.
    private boolean firstRunAsked;

    // Set once the back probe has pushed its extra history entry.
    private boolean backProbePushed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken first so the timing logs and the splash bound count from the start of onCreate.
        createdMs = SystemClock.uptimeMillis();
        Log.i(TAG, "oncreate start, cold=" + (savedInstanceState == null));

        // Draw under the system bars: the page owns the whole screen.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // On API 31+ installs the splash with a condition polled while it shows; the splash goes
        // once the condition returns false.
        holdSplashUntilPageDraws();

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor(PAGE_BG));
        setContentView(root);
        // Called here and from several later callbacks; each call sets the same bar state, so
        // repeats change nothing more.
        showTransparentSystemBars();

        // Removes itself on its first call so only the first frame's time is logged; returning
        // true lets that frame draw.
        root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                root.getViewTreeObserver().removeOnPreDrawListener(this);
                Log.i(TAG, "firstframe ms=" + (SystemClock.uptimeMillis() - createdMs) + " bg=" + PAGE_BG);
                return true;
            }
        });

        // Logs the reported insets and pads the content clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(root, new OnApplyWindowInsetsListener() {
            // Example: no keyboard, navigation bottom 48 px and gesture bottom 60 px give a bottom
            // pad of 60; a 900 px keyboard raises it to 900, so the page sits above the keyboard.
            @Override public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                boolean statusVisible = insets.isVisible(WindowInsetsCompat.Type.statusBars());
                boolean navVisible = insets.isVisible(WindowInsetsCompat.Type.navigationBars());
                int ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
                int navBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                int gesture = insets.getInsets(WindowInsetsCompat.Type.systemGestures()).bottom;
                int cutoutTop = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).top;
                int cutoutLeft = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).left;
                int cutoutRight = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).right;
                // The bottom padding is the largest of the keyboard, navigation and gesture insets.
                int extraBottom = Math.max(ime, Math.max(navBottom, gesture));
                Log.i(TAG, "insets status=" + statusVisible + " nav=" + navVisible
                    + " ime=" + ime + " navBottom=" + navBottom + " gesture=" + gesture
                    + " cutoutTop=" + cutoutTop + " cutoutLeft=" + cutoutLeft
                    + " cutoutRight=" + cutoutRight + " padBottom=" + extraBottom);
                // Only cutout insets are applied at the top and sides, so the page draws under the
                // status bar but clear of a notch; the insets are returned as received so children
                // still see them.
                v.setPadding(cutoutLeft, cutoutTop, cutoutRight, extraBottom);
                return insets;
            }
        });

        // Create the WebView just after the first frame instead of inside onCreate.
        root.postDelayed(new Runnable() { @Override public void run() { createWeb(); } }, 32);
    }

    /**
     * Posted from onCreate with a 32 ms delay, so the root's first frame in PAGE_BG draws before
     * the WebView is built; every use of web depends on this having run.
     */
    private void createWeb() {
        Log.i(TAG, "first frame painted, creating the WebView");
        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor(PAGE_BG));

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // Lets page media and the probes' recordings start without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // The page and server see the default agent string followed by this app token.
        s.setUserAgentString(s.getUserAgentString() + " Almahdy-Android/1.0.23");

        // Exposes Probe to page scripts as window.AlmahdyProbe; the injected probe scripts call
        // its report method to reach the log.
        web.addJavascriptInterface(new Probe(), "AlmahdyProbe");
        web.setWebChromeClient(new Chrome());
        web.setWebViewClient(new WebViewClient() {
            // Runs for each finished load, including the back probe's extra load.
            // askFirstRunPermissions and runBackProbe keep their own once-flags; runGateProbe has
            // none, so its timers are posted again on each finished load while the intent carries
            // probe extras. The script result below arrives JSON-encoded, so it is logged in
            // quotes.
            @Override public void onPageFinished(WebView v, String url) {
                Log.i(TAG, "loaded=" + url + " innerWidth=" + v.getWidth());
                // Logs the page build, the saved shell and the active service worker.
                v.evaluateJavascript("(function(){try{return 'build='+(typeof BUILD!=='undefined'?BUILD:'none')"
                    + "+' saved='+(localStorage.getItem('mh_shell')||'none')"
                    + "+' sw='+(navigator.serviceWorker&&navigator.serviceWorker.controller"
                    + "?navigator.serviceWorker.controller.scriptURL:'none')"
                    + "}catch(e){return 'build=err '+e}})()",
                    r -> Log.i(TAG, "page build " + r));
                askFirstRunPermissions();
                runGateProbe();
                runBackProbe(url);
            }
            // Each call marks the page committed, which also ends the splash condition, and calls
            // revealPage, which ignores repeats.
            @Override public void onPageCommitVisible(WebView v, String url) {
                if (!firstPaintLogged) {
                    firstPaintLogged = true;
                    Log.i(TAG, "pagepaint ms=" + (SystemClock.uptimeMillis() - createdMs) + " url=" + url);
                }
                pageCommitted = true;
                revealPage();
                Log.i(TAG, "page shown ms=" + (SystemClock.uptimeMillis() - createdMs));
            }
            // Logs each history change with canGoBack, the same test onBackPressed uses.
            @Override public void doUpdateVisitedHistory(WebView v, String url, boolean isReload) {
                Log.i(TAG, "history=" + url + " canBack=" + v.canGoBack());
            }
        });

        // Added first so the cover added next draws above it; FrameLayout draws later children on
        // top.
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Launch cover over the WebView, removed once the page paints.
        cover = new View(this);
        cover.setBackgroundResource(R.drawable.launch_background);
        root.addView(cover, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The load starts only once the cover is in place, so no half-drawn page shows through.
        web.loadUrl(SITE);

        // Console probe: writes one console line from the page so its logcat relay can be checked.
        if (getIntent() != null && getIntent().getBooleanExtra("elrano_console_probe", false)) {
            // Runs 3 s after WebView creation; the page's line returns through onConsoleMessage
            // into the log.
            web.postDelayed(new Runnable() { @Override public void run() {
                web.evaluateJavascript("console.log('console-gate probe: this line came from the page')", null);
            }}, 3000);
        }

        // Failsafe: if no page-commit callback arrives, lift the cover anyway.
        web.postDelayed(new Runnable() { @Override public void run() {
            // Example: a commit at 1.8 s has already set the flag, so this does nothing; with no
            // commit by 2.5 s it sets the flag, which also ends the splash, and removes the cover.
            if (!pageCommitted) {
                Log.i(TAG, "page shown without a commit signal, after 2.5 s");
                pageCommitted = true;
                revealPage();
            }
        }}, 2500);

        // Quiet update check a few seconds after load.
        web.postDelayed(new Runnable() { @Override public void run() { Updater.checkQuietly(MainActivity.this); }}, 4000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reapplies the transparent bars once the system dialog has closed.
        showTransparentSystemBars();

        // First-launch ask: remember each refusal so later requests can tell when Android
        // will no longer show its dialog.
        if (requestCode == REQ_FIRST_RUN) {
            // grantResults can be shorter than permissions (empty when the request is cancelled),
            // so a missing entry counts as refused. Each refusal sets "denied_<name>" to true;
            // this class only ever sets that flag, never clears it.
            SharedPreferences sp = getSharedPreferences("almahdy", MODE_PRIVATE);
            for (int i = 0; i < permissions.length; i++) {
                boolean granted = i < grantResults.length
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                Log.i(TAG, "first-run permission " + permissions[i] + " granted=" + granted);
                if (!granted) sp.edit().putBoolean("denied_" + permissions[i], true).apply();
            }
            // Returning here keeps first-launch results away from pendingPageRequest.
            return;
        }
        if (requestCode != REQ_PAGE_PERMISSIONS) return;
        // Taken and cleared before use, so a second result for this code finds null and stops.
        PermissionRequest req = pendingPageRequest;
        pendingPageRequest = null;
        if (req == null) return;
        java.util.List<String> grant = new java.util.ArrayList<String>();
        // Maps each granted Android permission back to its web resource. Example: [CAMERA,
        // RECORD_AUDIO] with [GRANTED, DENIED] yields [VIDEO_CAPTURE].
        for (int i = 0; i < permissions.length; i++) {
            boolean ok = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            Log.i(TAG, "android permission " + permissions[i] + " granted=" + ok);
            if (!ok) continue;
            if (android.Manifest.permission.RECORD_AUDIO.equals(permissions[i]))
                grant.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
            else if (android.Manifest.permission.CAMERA.equals(permissions[i]))
                grant.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        }
        // Nothing granted. shouldShowRequestPermissionRationale is true after a plain refusal and
        // false once Android stops showing the dialog, so all-false counts as refused for good.
        if (grant.isEmpty()) {
            // Empty arrays mean Android cancelled the request before asking, so nothing was refused.
            boolean asksAgain = permissions.length == 0;
            for (String p : permissions) if (shouldShowRequestPermissionRationale(p)) asksAgain = true;
            Log.i(TAG, "page permission denied by the person, Android can ask again=" + asksAgain);
            req.deny();
            // Refused for good: the dialog will not come back, so offer the settings page.
            if (!asksAgain) offerAppSettings();
        } else {
            // Resources whose permission was already held were not in the dialog; they join the grant.
            for (String r : req.getResources()) {
                // Example: the page asked for audio and video while CAMERA was already held, so
                // only RECORD_AUDIO went to the dialog; once it is granted, this loop adds
                // VIDEO_CAPTURE and the page receives both.
                String p = PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r) ? android.Manifest.permission.RECORD_AUDIO
                    : PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r) ? android.Manifest.permission.CAMERA : null;
                // The contains check keeps a resource from being listed twice.
                if (p != null && !grant.contains(r) && checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) grant.add(r);
            }
            Log.i(TAG, "page permission granted after the dialog: " + grant);
            req.grant(grant.toArray(new String[0]));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both pending fields are read and cleared first, so a late or repeated result cannot
        // reuse them.
        if (requestCode == REQ_CAMERA) {
            android.webkit.ValueCallback<Uri[]> cb = pendingFileCallback;
            pendingFileCallback = null;
            Uri sent = cameraOutputUri;
            cameraOutputUri = null;
            if (cb == null) { Log.i(TAG, "camera=result with no page waiting"); return; }
            // The photo was written to the EXTRA_OUTPUT URI, so the result intent is not read; a
            // cancelled capture or a missing URI answers null.
            if (resultCode == RESULT_OK && sent != null) {
                Log.i(TAG, "camera=result ok uri=" + sent);
                // Bring the paused page back before handing it the photo.
                try {
                    // bringPageBack catches its own failures as well; this catch keeps the
                    // delivery below from being skipped.
                    bringPageBack("camera result");
                    Log.i(TAG, "camera=result timers resumed");
                } catch (Throwable ignore) {}
                cb.onReceiveValue(new Uri[]{sent});
            } else {
                Log.i(TAG, "camera=result cancelled (" + resultCode + ")");
                // The callback must always run, or the page's file input keeps waiting.
                cb.onReceiveValue(null);
            }
            return;
        }
        // Same take-and-clear of the callback as the camera branch.
        if (requestCode == REQ_FILE_CHOOSER) {
            android.webkit.ValueCallback<Uri[]> cb = pendingFileCallback;
            pendingFileCallback = null;
            if (cb == null) return;
            // Null tells the WebView the selection was cancelled and ends the page's wait.
            if (resultCode != RESULT_OK || data == null) { cb.onReceiveValue(null); return; }
            Uri single = data.getData();
            // A single pick is taken from getData first; otherwise each ClipData item's URI goes
            // into the array, so 3 items give 3 URIs.
            if (single != null) { cb.onReceiveValue(new Uri[]{single}); return; }
            if (data.getClipData() != null) {
                int n = data.getClipData().getItemCount();
                Uri[] all = new Uri[n];
                for (int i = 0; i < n; i++) all[i] = data.getClipData().getItemAt(i).getUri();
                cb.onReceiveValue(all);
                return;
            }
            cb.onReceiveValue(null);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Test hooks driven by intent extras; each reports back through the log. */
    private void runGateProbe() {
        // Reads the current intent, which onNewIntent replaces, so extras from a later launch
        // apply on the next finished load.
        Intent in = getIntent();
        if (in == null) return;
        boolean mic = in.getBooleanExtra("almahdy_mic_probe", false);
        boolean cam = in.getBooleanExtra("almahdy_cam_probe", false);
        boolean ime = in.getBooleanExtra("almahdy_ime_probe", false);
        // Opens the capture menu and reports where its camera button sits, in screen pixels.
        if (in.getBooleanExtra("almahdy_capture_probe", false)) web.postDelayed(new Runnable() { @Override public void run() {
            // Runs 4 s after each finished load. Calls capPick when the page defines it, then
            // reports the centre of the first '.capb.cam' element in device pixels, CSS
            // coordinates times devicePixelRatio. Example: left 100, width 40, ratio 2.75 gives
            // x=(100+20)*2.75=330.
            web.evaluateJavascript("(function(){try{if(typeof capPick==='function'){capPick('pf','auto','');}"
                + "var b=document.querySelector('.capb.cam');if(!b){AlmahdyProbe.report('capbtn=none');return 'none';}"
                + "var r=b.getBoundingClientRect(),d=window.devicePixelRatio||1;"
                + "AlmahdyProbe.report('capbtn=x='+Math.round((r.left+r.width/2)*d)+' y='+Math.round((r.top+r.height/2)*d)"
                + "+' dpr='+d+' text='+(b.textContent||'').trim());return 'ok';}catch(e){AlmahdyProbe.report('capbtn=err '+e);return 'err';}})()", null);
        }}, 4000);
        // Polls the page's state every 5 s, up to 120 times, and logs when it does not
        // answer within 4 s.
        if (in.getBooleanExtra("almahdy_live_probe", false)) {
            // Ticks run on the main looper, the first 2 s in, then one every 5 s. The 121st tick
            // returns without re-posting, so the chain ends after 120 polls, the last near 597 s.
            final android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
            final long t0 = SystemClock.uptimeMillis();
            h.postDelayed(new Runnable() { int n = 0; @Override public void run() {
                if (++n > 120) return;
                final long dt = (SystemClock.uptimeMillis() - t0) / 1000;
                // A one-element array lets the result lambda set a flag that the watchdog thread
                // reads; k and dt fix this tick's number and elapsed seconds for both.
                final boolean[] answered = new boolean[]{false};
                final int k = n;
                // Runs on its own thread so it can report even while the main thread is stuck.
                new Thread(new Runnable() { @Override public void run() {
                    // Sleeps 4 s; the result callback comes on the main thread, so a stuck main
                    // thread leaves the flag unset while this thread still logs the miss.
                    try { Thread.sleep(4000); } catch (InterruptedException e) { return; }
                    if (!answered[0]) Log.i(TAG, "live=" + k + " t=" + dt + "s NO ANSWER in 4s (the page's main thread is not taking questions)");
                }}).start();
                // The script installs its counters once, guarded by __ti and __tq: __tk rises
                // every 250 ms and __to turns 1 after 1 s. If tk stays flat between polls while
                // now advances, the page's timers are not running.
                web.evaluateJavascript("(function(){try{"
                    + "var g=document.getElementById('pgx'),m=document.getElementById('md');"
                    // Two counters inside the page: one on setInterval, one on setTimeout.
                    + "window.__tk=window.__tk||0;if(!window.__ti){window.__ti=setInterval(function(){window.__tk++},250);}"
                    + "window.__to=window.__to||0;if(!window.__tq){window.__tq=setTimeout(function(){window.__to=1},1000);}"
                    + "return 'vis='+document.visibilityState+' ready='+document.readyState"
                    + "+' pgx='+(g?('['+g.textContent+']'):'no-sheet')"
                    + "+' md='+(m?('['+(m.textContent||'').slice(0,70)+']'):'none')"
                    + "+' lv='+(document.getElementById('lv')?document.getElementById('lv').textContent:'none')"
                    + "+' line='+(typeof lvLine==='function'?lvLine():'none')"
                    + "+' focus='+document.hasFocus()+' hdr='+(function(){var h=document.querySelector('header');return h?getComputedStyle(h).paddingTop:'none'})()"
                    + "+' tk='+(window.__tk||0)+' to='+(window.__to||0)+' now='+Math.round(performance.now());"
                    + "}catch(e){return 'err '+e}})()",
                    r -> { answered[0]=true; Log.i(TAG, "live=" + k + " t=" + dt + "s " + r); });
                // Re-posted after sending each poll, without waiting for the page's answer.
                h.postDelayed(this, 5000);
            }}, 2000);
        }
        // Focuses the page's first text field, then raises the keyboard on a hidden native field.
        if (ime) web.postDelayed(new Runnable() { @Override public void run() {
            // Runs 6 s after the load: focuses the first text-like element that is not a file
            // input and reports its name, type or tag, or reports that none exists.
            web.evaluateJavascript("(function(){var e=document.querySelector('input:not([type=file]),textarea,[contenteditable=true]');"
                + "if(!e){AlmahdyProbe.report('ime=no-text-field');return 'none';}e.focus();"
                + "AlmahdyProbe.report('ime=focused ' + (e.name||e.type||e.tagName));return 'ok';})()", null);
            // 3 s later it adds a 1×1 fully transparent EditText, moves focus to it and requests
            // the keyboard for it; the insets listener then logs the resulting ime height.
            web.postDelayed(new Runnable() { @Override public void run() {
                try {
                    // Once a field exists, later runs return here, so at most one is ever added.
                    if (probeField != null) return;
                    EditText f = new EditText(MainActivity.this);
                    f.setAlpha(0f);
                    probeField = f;
                    root.addView(f, new FrameLayout.LayoutParams(1, 1));
                    f.requestFocus();
                    android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) imm.showSoftInput(f, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
                    Log.i(TAG, "ime=probe-field raised");
                } catch (Throwable t) {
                    Log.i(TAG, "ime=probe-field failed: " + t);
                }
            }}, 3000);
        }}, 6000);
        // The capture probe runs only when at least one of the mic or camera extras is set.
        if (!mic && !cam) return;
        // Constraints follow the extras: both give {audio:true,video:true}, mic alone
        // {audio:true}, camera alone {video:true}. getUserMedia then passes through
        // Chrome.onPermissionRequest, and a refusal comes back as 'mic=denied' with the error
        // name.
        final String js =
            "(async () => { try { "
            + " const st = await navigator.mediaDevices.getUserMedia(" +
            (mic && cam ? "{audio:true,video:true}" : mic ? "{audio:true}" : "{video:true}") + ");"
            + " const a = st.getAudioTracks()[0], v = st.getVideoTracks()[0];"
            + " let bytes = 0;"
            + " if (a) { try {"
            // With audio, records 2.5 s and reports how many bytes came back.
            + "   const rec = new MediaRecorder(st); const chunks = [];"
            + "   rec.ondataavailable = e => chunks.push(e.data);"
            + "   const stopped = new Promise(r => rec.onstop = r);"
            + "   rec.start(); await new Promise(r => setTimeout(r, 2500)); rec.stop(); await stopped;"
            + "   bytes = chunks.reduce((n, c) => n + c.size, 0);"
            + " } catch (e) { AlmahdyProbe.report('record-failed ' + e.name); } }"
            + " AlmahdyProbe.report('mic=granted audio=' + (a ? a.readyState : 'none')"
            + "   + ' video=' + (v ? v.readyState : 'none') + ' bytes=' + bytes);"
            + "} catch (e) { AlmahdyProbe.report('mic=denied ' + e.name + ' ' + e.message); } })();";
        web.postDelayed(new Runnable() { @Override public void run() { web.evaluateJavascript(js, null); }}, 1500);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the launch intent and the probes would
        // read its extras.
        setIntent(intent);
        // A back probe sent to the running activity gets no onPageFinished, so run it here.
        if (intent != null && intent.getBooleanExtra("almahdy_back_probe", false) && web != null) {
            backProbePushed = false; // re-armed for the new intent
            runBackProbe(web.getUrl());
        }
    }

    private void runBackProbe(String url) {
        Intent in = getIntent();
        // Only an intent carrying the back-probe extra starts the probe.
        if (in == null || !in.getBooleanExtra("almahdy_back_probe", false)) return;
        if (backProbePushed) return;
        // Set before posting, so the finished load of the pushed URL returns at the check above
        // instead of pushing again.
        backProbePushed = true;
        Log.i(TAG, "backprobe=start url=" + url);
        web.postDelayed(new Runnable() { @Override public void run() {
            // A real entry for the probe to walk back out of.
            web.loadUrl(SITE + "?gate=back");
            Log.i(TAG, "backprobe=pushed url=" + web.getUrl());
        }}, 1000);
    }

    /** Remove the launch cover; later calls do nothing. */
    private void revealPage() {
        // Taking and nulling the field first makes later calls return at once.
        final View c = cover;
        cover = null;
        if (c == null) return;
        // The removal is posted to the cover's queue, so it runs on the UI thread whichever
        // callback asked for it.
        c.post(new Runnable() { @Override public void run() {
            try { root.removeView(c); } catch (Throwable ignore) {}
        }});
    }

    /** Keep the system splash on screen until the page has painted, for at most 12 s. */
    private void holdSplashUntilPageDraws() {
        // The hold applies only on API 31 and later; earlier versions return without installing
        // it.
        if (Build.VERSION.SDK_INT < 31) return;
        try {
            SplashScreen.installSplashScreen(this)
                .setKeepOnScreenCondition(new SplashScreen.KeepOnScreenCondition() {
                    @Override public boolean shouldKeepOnScreen() {
                        // Example: with no commit the condition turns false at 12000 ms. Once
                        // createWeb has run, its 2.5 s failsafe sets pageCommitted, so the splash
                        // usually ends well before that bound.
                        return !pageCommitted && SystemClock.uptimeMillis() - createdMs < 12000;
                    }
                });
            Log.i(TAG, "splash held until the page draws");
        } catch (Throwable t) {
            Log.i(TAG, "splash could not be held: " + t);
        }
    }

    /**
     * Called from onCreate, every permission result, configuration changes, focus gain and resume.
     */
    private void showTransparentSystemBars() {
        // Keep the system bars shown, with transparent backgrounds.
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        c.show(WindowInsetsCompat.Type.systemBars());
        // BEHAVIOR_DEFAULT leaves the bars under normal system behaviour instead of transient
        // swipe-to-show.
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_DEFAULT);
        // The page shows through both bars.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A handled configuration change, such as a rotation, reapplies the bars.
        showTransparentSystemBars();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.i(TAG, "window focus=" + hasFocus);
        // On focus gain the bars are reapplied and WebView timers resumed; resumeTimers is
        // process-wide and affects every WebView.
        if (hasFocus) {
            showTransparentSystemBars();
            // The WebView's timers may still be paused on return from another app.
            try { if (web != null) web.resumeTimers(); } catch (Throwable ignore) {}
        }
    }

    @Override
    public void onBackPressed() {
        // Walk the page history before leaving the app.
        if (web != null && web.canGoBack()) {
            // Example: after the back probe loads SITE with ?gate=back, canGoBack is true, so the
            // first back returns to SITE and the next leaves the app.
            Log.i(TAG, "back=walking history, url before=" + web.getUrl());
            web.goBack();
        } else {
            Log.i(TAG, "back=no history, leaving the app");
            super.onBackPressed();
        }
    }

    private void bringPageBack(String why) {
        // Does nothing before createWeb; a cold start's first onResume reaches this check before
        // the WebView exists.
        if (web == null) return;
        try {
            // onResume undoes onPause's pause of this WebView; resumeTimers restarts the
            // process-wide WebView timers in case they are paused.
            web.onResume();
            web.resumeTimers();
            Log.i(TAG, "lifecycle web resumed (" + why + ")");
            // Toggling visibility forces the WebView surface to redraw.
            web.setVisibility(View.INVISIBLE);
            web.setVisibility(View.VISIBLE);
            web.requestFocus();
            Log.i(TAG, "lifecycle page brought back (" + why + ")");
            // Logs whether the page itself considers itself visible.
            web.postDelayed(new Runnable() { @Override public void run() {
                // The check runs 1.5 s later, so web is tested again at that point.
                if (web == null) return;
                web.evaluateJavascript("(function(){try{return 'vis='+document.visibilityState+' hidden='+document.hidden}catch(e){return 'err '+e}})()",
                    r -> Log.i(TAG, "after " + why + " " + r));
            }}, 1500);
        } catch (Throwable t) {
            Log.i(TAG, "lifecycle bring back failed: " + t);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "lifecycle resume");
        showTransparentSystemBars();
        bringPageBack("resume");
        // Runs only once the WebView exists, so a cold start's first resume skips it; createWeb
        // schedules its own call 4 s after creation.
        if (web != null) Updater.checkQuietly(this);
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "lifecycle pause");
        // Pause the WebView while in the background; bringPageBack reverses it on resume.
        try {
            if (web != null) { web.onPause(); Log.i(TAG, "lifecycle web paused"); }
        } catch (Throwable t) { /* never let this throw during pause */ }
        super.onPause();
    }

    @Override
    protected void onStop() { Log.i(TAG, "lifecycle stop"); super.onStop(); }

    @Override
    protected void onDestroy() {
        // Releases the page's renderer and timers; a WebView is destroyed only once detached.
        if (web != null) { root.removeView(web); web.destroy(); }
        super.onDestroy();
    }

    public class Probe {
        /**
         * Called from page scripts on a WebView background thread, not the UI thread; it only
         * logs, so no thread switch is needed.
         */
        @JavascriptInterface public void report(String s) { Log.i(TAG, "probe=" + s); }
    }

    private class Chrome extends WebChromeClient {
        @Override public void onPermissionRequest(final PermissionRequest request) {
            // Handled through runOnUiThread, which runs at once when already on the UI thread,
            // since requestPermissions and the settings dialog are UI work.
            runOnUiThread(new Runnable() { @Override public void run() {
                try {
                    // Capture is for the shop's own pages only; a site reached through a link
                    // gets nothing, whatever the app holds.
                    Uri site = Uri.parse(SITE), origin = request.getOrigin();
                    // Example: with SITE on https, a request from the same host and port over
                    // https passes; the same host over http, any other host, or a null origin is
                    // denied.
                    if (origin == null || !site.getScheme().equals(origin.getScheme())
                            || !site.getAuthority().equals(origin.getAuthority())) {
                        Log.i(TAG, "page permission from another origin, denying: " + origin);
                        request.deny();
                        return;
                    }
                    // Map page capture resources onto Android permissions; Android is only
                    // asked for those the app does not hold yet.
                    java.util.List<String> want = new java.util.ArrayList<String>();
                    java.util.List<String> grant = new java.util.ArrayList<String>();
                    // grant collects the supported resources and want the Android permissions not
                    // yet held; other resource kinds are skipped, so a request for only those is
                    // denied and a mixed one grants just its capture parts.
                    for (String r : request.getResources()) {
                        String perm = null;
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) perm = android.Manifest.permission.RECORD_AUDIO;
                        else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) perm = android.Manifest.permission.CAMERA;
                        if (perm == null) continue;
                        grant.add(r);
                        if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) want.add(perm);
                    }
                    if (grant.isEmpty()) {
                        Log.i(TAG, "page permission request not supported, denying");
                        request.deny();
                    } else if (want.isEmpty()) {
                        Log.i(TAG, "page permission granted: " + grant);
                        request.grant(grant.toArray(new String[0]));
                    } else {
                        // If Android will not show its dialog again, offer the settings page instead.
                        boolean neverAgain = false;
                        // One permission refused for good is enough to deny the whole request.
                        for (String p : want) if (isPermanentlyDenied(p)) neverAgain = true;
                        if (neverAgain) {
                            Log.i(TAG, "page permission refused for good: " + want);
                            request.deny();
                            offerAppSettings();
                            return;
                        }
                        Log.i(TAG, "page permission needs the Android dialog: " + want);
                        // Only one request can wait; an older one is denied first so the page's
                        // earlier call settles.
                        if (pendingPageRequest != null) pendingPageRequest.deny();
                        pendingPageRequest = request;
                        pendingAndroidPermissions = want.toArray(new String[0]);
                        requestPermissions(pendingAndroidPermissions, REQ_PAGE_PERMISSIONS);
                    }
                } catch (Throwable t) {
                    Log.i(TAG, "page permission request failed: " + t);
                    // Any failure still answers the page with a denial instead of leaving its
                    // request open.
                    try { request.deny(); } catch (Throwable ignored) {}
                }
            }});
        }
        @Override public boolean onShowFileChooser(WebView v, android.webkit.ValueCallback<Uri[]> cb,
                FileChooserParams params) {
            // An older unanswered callback is answered with null first, since the single field can
            // hold only one.
            if (pendingFileCallback != null) pendingFileCallback.onReceiveValue(null);
            pendingFileCallback = cb;
            // Capture inputs go to the camera, everything else to the picker.
            boolean capture = false;
            try {
                // A throw here leaves capture false, so the picker is used.
                capture = params.isCaptureEnabled();
            } catch (Throwable ignore) {}
            Log.i(TAG, "filechooser capture=" + capture
                + " accept=" + java.util.Arrays.toString(params.getAcceptTypes())
                + " mode=" + params.getMode());
            if (capture) launchCamera(params); else launchPicker(params);
            // Returning true tells the WebView this class now owns cb and will answer it.
            return true;
        }
        @Override public boolean onConsoleMessage(android.webkit.ConsoleMessage cm) {
            Log.i(TAG, "console " + cm.message() + " (" + cm.sourceId() + ":" + cm.lineNumber() + ")");
            // Returning true marks the message as handled, so the WebView does not log it again
            // itself.
            return true;
        }
    }

    /** Start a camera app that writes the photo into a cache file shared through the
     * FileProvider; falls back to the picker when no output file can be made, no camera
     * app answers the intent, or the launch fails. */
    private void launchCamera(WebChromeClient.FileChooserParams params) {
        Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri out = null;
        try {
            // Photos go to a "camera" folder in the app cache, named with the current time in ms
            // so each capture gets its own file.
            java.io.File f = new java.io.File(getCacheDir(), "camera");
            if (!f.exists() && !f.mkdirs()) throw new java.io.IOException("cannot create " + f);
            java.io.File photo = new java.io.File(f, "photo-" + System.currentTimeMillis() + ".jpg");
            // getUriForFile throws when no FileProvider with this authority covers the path; that
            // lands in the catch and falls back to the picker.
            out = androidx.core.content.FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo);
        } catch (Throwable t) {
            Log.i(TAG, "camera=no output uri: " + t);
            launchPicker(params);
            return;
        }
        cam.putExtra(MediaStore.EXTRA_OUTPUT, out);
        // The grant flags let the camera app write to and read the FileProvider URI.
        cam.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Lists every app that answers the capture intent.
        java.util.List<android.content.pm.ResolveInfo> handlers =
            getPackageManager().queryIntentActivities(cam, 0);
        StringBuilder plist = new StringBuilder();
        for (android.content.pm.ResolveInfo ri : handlers) {
            if (plist.length() > 0) plist.append(',');
            plist.append(ri.activityInfo.packageName).append('/').append(ri.activityInfo.name);
        }
        Log.i(TAG, "camera=handlers " + handlers.size() + " [" + plist + "]");
        if (handlers.isEmpty()) {
            Log.i(TAG, "camera=none installed, showing the picker");
            launchPicker(params);
            return;
        }
        // Set only now, so every fallback before this point leaves it null; a failed launch resets
        // it.
        cameraOutputUri = out;
        Log.i(TAG, "camera=launch authority=" + out.getAuthority() + " uri=" + out);
        try {
            startActivityForResult(cam, REQ_CAMERA);
        } catch (Throwable t) {
            Log.i(TAG, "camera=launch failed: " + t);
            cameraOutputUri = null;
            launchPicker(params);
        }
    }

    /** First launch only: ask for camera and microphone once, up front, skipping any
     * permission that Android will no longer show a dialog for. */
    private void askFirstRunPermissions() {
        // A recreated activity starts with the flag false and asks again; isPermanentlyDenied
        // keeps refused-for-good permissions out of the request.
        if (firstRunAsked) return;
        firstRunAsked = true;
        java.util.List<String> ask = new java.util.ArrayList<String>();
        ask.add(android.Manifest.permission.CAMERA);
        ask.add(android.Manifest.permission.RECORD_AUDIO);
        java.util.List<String> toAsk = new java.util.ArrayList<String>();
        // Example: CAMERA already held and RECORD_AUDIO flagged with no rationale leave toAsk
        // empty, so nothing is requested.
        for (String p : ask) {
            if (checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) continue;
            if (isPermanentlyDenied(p)) {
                Log.i(TAG, "permissions=skipped " + p + ", Android will not show its dialog again");
                continue;
            }
            toAsk.add(p);
        }
        if (toAsk.isEmpty()) { Log.i(TAG, "permissions=nothing to ask on first launch"); return; }
        Log.i(TAG, "permissions=asking on first launch " + toAsk);
        // The answer returns in onRequestPermissionsResult under REQ_FIRST_RUN, which records each
        // refusal.
        requestPermissions(toAsk.toArray(new String[0]), REQ_FIRST_RUN);
    }

    /** True when the permission was refused before and Android will no longer show its
     * dialog for it, so only the settings page can turn it on. */
    private boolean isPermanentlyDenied(String perm) {
        // The stored flag separates a never-asked permission, for which the rationale call is also
        // false, from one refused before. Example: flag set but rationale true means the dialog
        // can still show, so the result is false.
        if (!getSharedPreferences("almahdy", MODE_PRIVATE).getBoolean("denied_" + perm, false)) return false;
        return !shouldShowRequestPermissionRationale(perm);
    }

    /**
     * The positive button opens this app's details page in system settings through a package: URI;
     * the negative button only dismisses the dialog.
     */
    private void offerAppSettings() {
        new android.app.AlertDialog.Builder(this)
            .setTitle("الإذن مرفوض")
            .setMessage("الإذن ده مرفوض. افتح إعدادات التطبيق وفعّله، وبعدها ارجع جرّب تاني.")
            .setPositiveButton("افتح الإعدادات", new android.content.DialogInterface.OnClickListener() {
                @Override public void onClick(android.content.DialogInterface d, int w) {
                    try {
                        startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName())));
                    } catch (Throwable t) { Log.i(TAG, "settings=open failed " + t); }
                }})
            .setNegativeButton("إلغاء", null)
            .show();
    }

    private void launchPicker(WebChromeClient.FileChooserParams params) {
        try {
            // Any-file picker, narrowed to the page's accepted types when it names any.
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("*/*");
            // Multiple selection is allowed only for MODE_OPEN_MULTIPLE.
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
            String[] accept = params.getAcceptTypes();
            if (accept != null && accept.length > 0 && accept[0] != null && !accept[0].isEmpty()) {
                pick.putExtra(Intent.EXTRA_MIME_TYPES, accept);
            }
            // The result returns in onActivityResult under REQ_FILE_CHOOSER.
            startActivityForResult(Intent.createChooser(pick, "اختيار ملف"), REQ_FILE_CHOOSER);
        } catch (Throwable t) {
            Log.i(TAG, "file chooser failed: " + t);
            // A failed launch still answers the pending callback with null, since no activity
            // result will arrive for it.
            android.webkit.ValueCallback<Uri[]> cb = pendingFileCallback;
            pendingFileCallback = null;
            if (cb != null) cb.onReceiveValue(null);
        }
    }
}
