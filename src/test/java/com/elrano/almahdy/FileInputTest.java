/*
 * Tests how the page's file inputs are answered: a chooser around a content picker, a direct
 * camera capture into a FileProvider address when a camera app resolves, and the picker as a
 * fallback when none does. input builds the page's parameters, and choose passes them to the
 * chrome client and returns the intent the activity started. A result delivered for that intent
 * must reach the callback, which stores its last value in received and counts its calls in
 * answers.
 */
package com.elrano.almahdy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import org.junit.Test;

public class FileInputTest extends Harness {
    /** A page file input, as the page engine describes it. */
    static WebChromeClient.FileChooserParams input(int mode, boolean capture, String... accept) {
        // createIntent returns null, so the intents the tests inspect are built by the app from
        // the mode, the accept types and the capture flag.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /**
     * A one-element array lets the callback lambda store the last value it was given, which is
     * null for a cancelled pick.
     */
    Uri[][] received = new Uri[1][];
    int answers;

    Intent choose(WebChromeClient.FileChooserParams params) {
        // A true return means the app keeps the callback. The next activity started for a result
        // is the one the test then answers.
        assertTrue(chrome().onShowFileChooser(web, v -> { received[0] = v; answers++; }, params));
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test public void pickerTakesTheAcceptTypesAndHandsBackEveryPick() {
        launch();
        Intent chooser = choose(input(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, false, "image/*", "application/pdf"));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertArrayEquals(new String[]{"image/*", "application/pdf"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        // Three items go into one ClipData. All three must come back in order, so index 2 holds
        // the third address.
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://a/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://a/2")));
        clip.addItem(new ClipData.Item(Uri.parse("content://a/3")));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
        assertEquals(3, received[0].length);
        assertEquals(Uri.parse("content://a/3"), received[0][2]);

        // An accept list that holds only an empty string must add no MIME filter.
        Intent single = choose(input(WebChromeClient.FileChooserParams.MODE_OPEN, false, ""));
        Intent one = single.getParcelableExtra(Intent.EXTRA_INTENT);
        // Because the default is true, a false result means the extra is present and set to false.
        assertFalse(one.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        assertFalse(one.hasExtra(Intent.EXTRA_MIME_TYPES));
        shadowOf(activity).receiveResult(single, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://a/9")));
        assertArrayEquals(new Uri[]{Uri.parse("content://a/9")}, received[0]);

        Intent cancelled = choose(input(WebChromeClient.FileChooserParams.MODE_OPEN, false));
        shadowOf(activity).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
        // There is one answer per chooser, including the cancelled one.
        assertEquals(3, answers);
    }

    @Test public void captureInputShootsIntoTheSharedCacheFile() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Shoot";
        // Registering an activity for ACTION_IMAGE_CAPTURE makes a camera app resolvable; this
        // must happen before launch.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
            .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        launch();

        Intent shot = choose(input(WebChromeClient.FileChooserParams.MODE_OPEN, true, "image/*"));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme());
        assertEquals("com.elrano.almahdy.fileprovider", out.getAuthority());
        assertTrue(out.getPath(), out.getPath().matches("/camera/photo-\\d+\\.jpg"));
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // The mask keeps only the two grant bits, so the intent must carry both the read and the
        // write grant.
        assertEquals(grants, shot.getFlags() & grants);
        // Camera apps given an output uri may return no data.
        shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null);
        // The result carries no data, so the app answers with the EXTRA_OUTPUT address it chose.
        assertArrayEquals(new Uri[]{out}, received[0]);
        assertTrue(log(), log().contains("lifecycle web resumed (camera result)"));

        Intent again = choose(input(WebChromeClient.FileChooserParams.MODE_OPEN, true, "image/*"));
        shadowOf(activity).receiveResult(again, Activity.RESULT_CANCELED, null);
        // A cancelled capture is answered with null.
        assertNull(received[0]);
    }

    @Test public void captureWithoutACameraAppFallsBackToThePicker() {
        launch();
        Intent started = choose(input(WebChromeClient.FileChooserParams.MODE_OPEN, true, "image/*"));
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        // Nothing resolves the capture intent here, so the chooser starts instead and the fallback
        // is logged.
        assertTrue(log(), log().contains("camera=none installed, showing the picker"));
    }
}
