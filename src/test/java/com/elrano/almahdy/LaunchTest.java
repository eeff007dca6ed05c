/*
 * Tests the launch path. It checks the order of the first log lines and the cover view laid over
 * the WebView until the page commits or a 2.5 s failsafe fires. It also checks the WebView's
 * settings and script interface, window insets turned into root padding, transparent system bars
 * kept after system changes, and the logging done when a page finishes or the history changes.
 */
package com.elrano.almahdy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;

public class LaunchTest extends Harness {
    @Test public void launchLoadsTheShopUnderTheCoverUntilThePageCommits() {
        launch();
        String log = log();
        // The three log lines must appear in this order: creation start, then the first frame,
        // then the WebView.
        assertTrue(log, log.indexOf("oncreate start, cold=true") < log.indexOf("firstframe"));
        assertTrue(log, log.indexOf("firstframe") < log.indexOf("creating the WebView"));
        assertTrue(log, log.contains("splash held until the page draws"));
        assertEquals(Color.parseColor(MainActivity.PAGE_BG), ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(MainActivity.SITE, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" Almahdy-Android/1.0.23"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(web).getJavascriptInterface("AlmahdyProbe") instanceof MainActivity.Probe);
        // Child 0 is the WebView, and the cover is the second child, drawn above it.
        assertEquals("the cover lies over the WebView", 2, root.getChildCount());

        client().onPageCommitVisible(web, MainActivity.SITE);
        // The short idle runs what the commit posted to the main looper before the children are
        // counted.
        idle(10);
        assertEquals(1, root.getChildCount());
        assertSame(web, root.getChildAt(0));
        assertTrue(log(), log().contains("page shown ms="));
        idle(3000);
        // 3000 ms after the commit, the failsafe's message must still be absent.
        assertFalse("the failsafe has nothing left to do", log().contains("without a commit signal"));
    }

    @Test public void failsafeLiftsTheCoverWithoutACommit() {
        launch();
        // launch already ran 40 ms, so this reaches 2440 ms, short of 2.5 s, and the cover stays.
        // Another 200 ms reaches 2640 ms, and the cover is gone.
        idle(2400);
        assertEquals(2, root.getChildCount());
        idle(200);
        assertEquals(1, root.getChildCount());
        assertTrue(log(), log().contains("page shown without a commit signal, after 2.5 s"));
    }

    @Test public void insetsPadTheRootClearOfCutoutAndTheLargestBottom() {
        launch();
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(10, 20, 30, 0))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
            .setInsets(WindowInsetsCompat.Type.systemGestures(), Insets.of(0, 0, 0, 60))
            .build();
        ViewCompat.dispatchApplyWindowInsets(root, insets);
        // The sides and top come from the cutout (10, 20, 30). The bottom is the largest of ime
        // 300, navigation 48, gestures 60 and cutout 0, which is 300.
        assertArrayEquals(new int[]{10, 20, 30, 300},
            new int[]{root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()});
        assertTrue(log(), log().contains("ime=300 navBottom=48 gesture=60 cutoutTop=20 cutoutLeft=10 cutoutRight=30 padBottom=300"));
    }

    @Test public void transparentBarsAreReappliedAfterEachSystemChange() {
        launch();
        Window w = activity.getWindow();
        assertEquals(0, w.getStatusBarColor());
        assertEquals(0, w.getNavigationBarColor());
        Runnable[] changes = {
            () -> activity.onWindowFocusChanged(true),
            () -> activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration())),
            () -> activity.onRequestPermissionsResult(4001, new String[0], new int[0]),
            () -> controller.pause().resume(),
        };
        // Each change starts from red bars, so a pass shows that this change alone set them back
        // to transparent 0.
        for (Runnable change : changes) {
            w.setStatusBarColor(Color.RED);
            w.setNavigationBarColor(Color.RED);
            change.run();
            assertEquals(0, w.getStatusBarColor());
            assertEquals(0, w.getNavigationBarColor());
        }
    }

    @Test public void finishedPageIsLoggedAndProbedForItsBuild() {
        launch();
        client().onPageFinished(web, MainActivity.SITE);
        assertTrue(log(), log().contains("loaded=" + MainActivity.SITE + " innerWidth="));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("'build='"));
        // The callback's quoted string value is logged as it arrives, quotes included.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"build=42 saved=none sw=none\"");
        assertTrue(log(), log().contains("page build \"build=42 saved=none sw=none\""));
        client().doUpdateVisitedHistory(web, MainActivity.SITE + "cart", false);
        // The history line carries the new address and whether back navigation is possible.
        assertTrue(log(), log().contains("history=" + MainActivity.SITE + "cart canBack="));
    }
}
