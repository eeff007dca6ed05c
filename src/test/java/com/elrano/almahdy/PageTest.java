/*
 * Tests page behaviour after launch: the back key, pause and resume forwarded to the WebView, and
 * console and probe messages reaching the log. It also tests the probes switched on by boolean
 * launch extras, checking each one at the time its script should have run.
 */
package com.elrano.almahdy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.ConsoleMessage;

import org.junit.Test;

public class PageTest extends Harness {
    @Test public void backWalksThePageHistoryElseLeaves() {
        launch();
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        // When the page has history, back goes back once and the activity stays open.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        // Without history, the goBack count stays at 1 and back finishes the activity.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test public void pauseAndResumeFollowTheActivity() {
        launch();
        controller.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        assertFalse(shadowOf(web).wasOnResumeCalled());
        controller.resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());
        assertTrue(log(), log().contains("lifecycle page brought back (resume)"));
        // Within 1500 ms of resuming, the app is expected to have evaluated a visibilityState
        // script.
        idle(1500);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("document.visibilityState"));
        activity.onWindowFocusChanged(true);
        assertTrue(log(), log().contains("window focus=true"));
    }

    @Test public void pageConsoleAndProbeReportsReachTheLog() {
        launch("elrano_console_probe");
        assertTrue(chrome().onConsoleMessage(
            new ConsoleMessage("hello", "https://shop.example/app.js", 7, ConsoleMessage.MessageLevel.LOG)));
        // The console line takes the form message (source:line).
        assertTrue(log(), log().contains("console hello (https://shop.example/app.js:7)"));
        ((MainActivity.Probe) shadowOf(web).getJavascriptInterface("AlmahdyProbe")).report("capbtn=none");
        assertTrue(log(), log().contains("probe=capbtn=none"));
        idle(3000);
        // The elrano_console_probe extra also makes the app run a console-gate script within 3 s.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("console.log('console-gate probe"));
    }

    @Test public void backProbePushesOneEntryPerIntent() {
        launch("almahdy_back_probe");
        client().onPageFinished(web, MainActivity.SITE);
        idle(1000);
        // Within 1 s of the first finished page, the back probe loads the site with ?gate=back.
        assertEquals(MainActivity.SITE + "?gate=back", shadowOf(web).getLastLoadedUrl());
        // The probe's own load finishes too, and must not push again.
        client().onPageFinished(web, MainActivity.SITE + "?gate=back");
        idle(1000);
        // Finishing the probe's own address adds no second push.
        assertEquals(1, count(log(), "backprobe=pushed"));
        activity.onNewIntent(new Intent().putExtra("almahdy_back_probe", true));
        idle(1000);
        // A new intent carrying the extra pushes once more.
        assertEquals(2, count(log(), "backprobe=pushed"));
    }

    @Test public void gateProbesRunTheirScriptsOnTime() {
        launch("almahdy_mic_probe", "almahdy_cam_probe", "almahdy_capture_probe", "almahdy_live_probe", "almahdy_ime_probe");
        client().onPageFinished(web, MainActivity.SITE);
        // Times count from the finished page: 1.5 s for the capture script, 2 s for the visibility
        // check, 4 s for capPick, 6 s for the ime focus and 9 s for the raised field. Each check
        // reads the latest evaluated script.
        idle(1500);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("getUserMedia({audio:true,video:true})"));
        idle(500);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("'vis='+document.visibilityState"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"vis=visible\"");
        // The visibility answer is logged with the probe's count and its 2 s mark.
        assertTrue(log(), log().contains("live=1 t=2s \"vis=visible\""));
        idle(2000);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("capPick('pf','auto','')"));
        idle(2000);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("ime=focused"));
        idle(3000);
        assertTrue(log(), log().contains("ime=probe-field raised"));
        // The ime probe adds an EditText as the top child of root.
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof android.widget.EditText);
    }
}
