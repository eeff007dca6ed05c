/*
 * Checks a JSON version document for a newer build and, if there is one, asks the user whether to
 * open its download address. checkQuietly reads the address from the "almahdy" preferences, then
 * fetches and parses the document on a new thread and compares versionCode with the installed
 * code. Only a newer code is passed to offer, which runs on the UI thread and keeps the highest
 * code it has shown in a static field. Any failure during the check is caught and logged at info
 * level.
 */
package com.elrano.almahdy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Offers a newer app version named by the shop's version document; every failure stays quiet. */
final class Updater {
    private static final String TAG = MainActivity.TAG;

    // The newest version code already offered; lives as long as the process, so a resume
    // does not bring the same dialog back.
    private static long offeredCode;

    static void checkQuietly(final Activity a) {
        // The preference lets a run or a test point the check at another server.
        final String address = a.getSharedPreferences("almahdy", Context.MODE_PRIVATE)
            .getString("update_url", MainActivity.SITE + "android/version.json");
        // Network work stays off the UI thread.
        new Thread(new Runnable() { @Override public void run() {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
                // Both limits are 10 s, so a stalled server ends as a logged failure instead of
                // holding the thread.
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                int code = c.getResponseCode();
                // Any status other than 200, such as 404, is logged with the address, and the body
                // is not read.
                if (code != HttpURLConnection.HTTP_OK) { Log.i(TAG, "update=http " + code + " from " + address); return; }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[4096];
                    // read returns -1 at the end of the stream, which ends the loop; every chunk
                    // read before that is appended.
                    for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
                }
                JSONObject doc = new JSONObject(body.toString("UTF-8"));
                // getLong and getString throw when a key is absent, so a document missing any of
                // the three fields counts as a failed check.
                final long remote = doc.getLong("versionCode");
                final String name = doc.getString("versionName");
                final String url = doc.getString("url");
                long installed = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode;
                // An equal code counts as up to date: remote 23 against installed 23 returns here.
                if (remote <= installed) { Log.i(TAG, "update=up to date " + installed); return; }
                Log.i(TAG, "update=available " + remote + " (" + name + ")");
                a.runOnUiThread(new Runnable() { @Override public void run() { offer(a, remote, name, url); }});
            } catch (Throwable t) {
                Log.i(TAG, "update=check failed: " + t);
            }
        }}).start();
    }

    private static void offer(final Activity a, long remote, String name, final String url) {
        // offeredCode is read and written only here, on the UI thread, and starts at 0. If 24 was
        // offered, a later check that returns 24 stops here, while 25 would still be shown. A
        // finishing activity gets no dialog.
        if (a.isFinishing() || remote <= offeredCode) return;
        // The code is set before the dialog shows, so pressing the negative button also keeps that
        // version from being offered again.
        offeredCode = remote;
        new AlertDialog.Builder(a)
            .setTitle("تحديث جديد")
            .setMessage("نسخة جديدة من التطبيق (" + name + ") متاحة. حمّلها علشان تاخد آخر التحسينات.")
            .setPositiveButton("تحديث", new android.content.DialogInterface.OnClickListener() {
                @Override public void onClick(android.content.DialogInterface d, int w) {
                    try {
                        // If no app handles the address, the exception is caught and logged.
                        a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Throwable t) { Log.i(TAG, "update=open failed " + t); }
                }})
            .setNegativeButton("بعدين", null)
            .show();
    }
}
