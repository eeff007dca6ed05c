/*
 * Tests Updater against a local HTTP server whose status and body each test sets. launchAndCheck
 * points the update preference at the server and lets the app's clock reach the check. Because the
 * check runs on its own thread, awaitChecks polls the log for update= lines before running the
 * main looper, so that any offer can show.
 */
package com.elrano.almahdy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class UpdaterTest extends Harness {
    HttpServer server;
    /**
     * These fields are volatile because the server's handler reads them on its own thread while
     * the test changes them.
     */
    volatile int status = 200;
    volatile String document;

    @Before public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the address is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/android/version.json", x -> {
            byte[] b = document.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(status, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
    }

    @After public void stop() { server.stop(0); }

    /** Launches the app pointed at the test's server and lets it reach the 4 s check. */
    void launchAndCheck() {
        launch();
        activity.getSharedPreferences("almahdy", Context.MODE_PRIVATE).edit()
            .putString("update_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/android/version.json").commit();
        idle(4000);
    }

    /** Runs the main looper until the n-th check has logged its outcome. */
    static void awaitChecks(int n) throws InterruptedException {
        // Waits at most 200 times 25 ms, or 5 s, for the n-th line, then requires exactly n lines.
        for (int i = 0; i < 200 && count(log(), "update=") < n; i++) Thread.sleep(25);
        assertEquals(log(), n, count(log(), "update="));
        // Runs the offer that the check posted to the main looper.
        idle(0);
    }

    @Test public void newerVersionIsOfferedOnceAndOpensItsPage() throws Exception {
        // Version code 24 is above the installed code, so an offer is expected.
        document = "{\"versionCode\": 24, \"versionName\": \"1.0.24\", \"url\": \"https://shop.example/app.apk\"}";
        launchAndCheck();
        awaitChecks(1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertTrue(shadowOf(d).getMessage().toString().contains("1.0.24"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("https://shop.example/app.apk"), open.getData());

        // A warm resume checks again but does not offer the same version twice.
        controller.pause().resume();
        awaitChecks(2);
        // The second check still finds 24, which was already offered, so one dialog is shown in
        // all.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test public void upToDateBrokenOrUnreachableStaysQuiet() throws Exception {
        document = "{\"versionCode\": 23, \"versionName\": \"1.0.23\", \"url\": \"https://shop.example/app.apk\"}";
        launchAndCheck();
        awaitChecks(1);
        // Code 23 equals the installed code, so it counts as up to date.
        assertTrue(log(), log().contains("update=up to date 23"));
        document = "<html>not json</html>";
        controller.pause().resume();
        awaitChecks(2);
        assertTrue(log(), log().contains("update=check failed: org.json.JSONException"));
        status = 404;
        controller.pause().resume();
        awaitChecks(3);
        assertTrue(log(), log().contains("update=http 404"));
        server.stop(0);
        controller.pause().resume();
        awaitChecks(4);
        // With the server stopped, the connection is refused and logged as a failed check.
        assertTrue(log(), log().contains("update=check failed: java.net.ConnectException"));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}
