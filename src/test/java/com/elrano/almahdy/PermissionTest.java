/*
 * Tests how the app answers a page's requests for camera and microphone, and the single request it
 * makes when the first page finishes. PageRequest records what the app grants or denies. answer
 * plays Android's permission screen by returning a result for the activity's pending request, and
 * refusedBefore writes the same denied_ preference the app stores after a refusal. The expected
 * request codes are 4004 for the first-page request and 4001 for a page's request. A refusal that
 * Android will not ask about again leads to an offer to open the app's settings.
 */
package com.elrano.almahdy;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.PermissionRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class PermissionTest extends Harness {
    /** A page's getUserMedia request, as the page engine hands it over. */
    static class PageRequest extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;
        /**
         * Defaults to the shop's address; a test can set another origin.
         */
        Uri origin = Uri.parse(MainActivity.SITE);
        PageRequest(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        /**
         * Records the array the app grants; it stays null when nothing is granted.
         */
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    static void grant(String... permissions) {
        // Marks the permissions as held by the application before launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    static void refusedBefore(String permission) {
        RuntimeEnvironment.getApplication().getSharedPreferences("almahdy", Context.MODE_PRIVATE)
            .edit().putBoolean("denied_" + permission, true).commit();
    }

    PageRequest ask(String... resources) {
        PageRequest r = new PageRequest(resources);
        chrome().onPermissionRequest(r);
        return r;
    }

    @Test public void firstRunAsksOnceForWhatIsNeitherHeldNorRefusedForGood() {
        grant(CAMERA);
        launch();
        client().onPageFinished(web, MainActivity.SITE);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // CAMERA is already held, so only RECORD_AUDIO is asked for, under code 4004.
        assertEquals(4004, asked.requestCode);
        assertArrayEquals(new String[]{RECORD_AUDIO}, asked.requestedPermissions);
        answer(PERMISSION_DENIED);
        // The refusal is stored in the preferences under denied_ plus the permission name.
        assertTrue(activity.getSharedPreferences("almahdy", Context.MODE_PRIVATE).getBoolean("denied_" + RECORD_AUDIO, false));
        client().onPageFinished(web, MainActivity.SITE + "cart");
        // A second finished page in the same activity does not ask again, so there is one log
        // line.
        assertEquals(1, count(log(), "permissions=asking on first launch"));

        // Refused before and no rationale: Android won't show its dialog, so it is not asked.
        launch();
        client().onPageFinished(web, MainActivity.SITE);
        // The new activity sees the stored refusal, and with no rationale the permission is
        // skipped, which leaves nothing to ask.
        assertTrue(log(), log().contains("permissions=skipped " + RECORD_AUDIO));
        assertTrue(log(), log().contains("permissions=nothing to ask on first launch"));

        // With a rationale Android can still ask, so a new activity asks again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        launch();
        client().onPageFinished(web, MainActivity.SITE);
        // With a rationale, the stored refusal no longer stops the request.
        assertArrayEquals(new String[]{RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test public void captureHeldIsGrantedAndOtherResourcesAreLeftOut() {
        grant(RECORD_AUDIO);
        launch();
        PageRequest audio = ask(RESOURCE_AUDIO_CAPTURE, RESOURCE_PROTECTED_MEDIA_ID);
        // The held audio capture is granted and protected media is dropped from the grant, with no
        // denial.
        assertArrayEquals(new String[]{RESOURCE_AUDIO_CAPTURE}, audio.granted);
        assertFalse(audio.denied);
        PageRequest other = ask(RESOURCE_PROTECTED_MEDIA_ID);
        assertTrue(other.denied);
        assertNull(other.granted);
        // No Android request was needed for either of these.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // A site reached through a link gets no capture, though the app holds the permission.
        PageRequest outside = new PageRequest(RESOURCE_AUDIO_CAPTURE);
        outside.origin = Uri.parse("https://other.example/");
        chrome().onPermissionRequest(outside);
        // The other.example origin differs from the shop's, so the request is denied outright.
        assertTrue(outside.denied);
        assertNull(outside.granted);

        // Microphone held, camera allowed in the dialog: the page gets both.
        PageRequest both = ask(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE);
        answer(PERMISSION_GRANTED);
        // Audio was already held and video was allowed in the dialog. The grant lists video first,
        // then audio.
        assertArrayEquals(new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}, both.granted);
    }

    @Test public void captureNotHeldIsGrantedWhatTheAndroidDialogAllowed() {
        launch();
        PageRequest both = ask(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(4001, asked.requestCode);
        // Nothing is held, so both permissions are asked for under 4001, camera first.
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO}, asked.requestedPermissions);
        answer(PERMISSION_GRANTED, PERMISSION_DENIED);
        // Results pair with names by position: camera granted, microphone denied, so only video
        // capture is granted.
        assertArrayEquals(new String[]{RESOURCE_VIDEO_CAPTURE}, both.granted);
        // A late repeat of the result finds the slot empty.
        both.granted = null;
        activity.onRequestPermissionsResult(4001, new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});
        // The request was already answered, so a repeated result changes nothing.
        assertNull(both.granted);
        assertFalse(both.denied);

        PageRequest older = ask(RESOURCE_VIDEO_CAPTURE);
        ask(RESOURCE_AUDIO_CAPTURE);
        // A second request replaces the first, and the first is denied.
        assertTrue("one slot: the older request is answered when replaced", older.denied);
    }

    @Test public void refusalsDenyAndOfferTheSettingsOnlyWhenAndroidWillNotAskAgain() {
        launch();
        // Refused in the dialog with a rationale: Android can ask again, so no settings offer.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        PageRequest again = ask(RESOURCE_AUDIO_CAPTURE);
        answer(PERMISSION_DENIED);
        assertTrue(again.denied);
        // A refusal that Android may still ask about denies the page but shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Refused in the dialog without a rationale: refused for good.
        PageRequest lost = ask(RESOURCE_VIDEO_CAPTURE);
        answer(PERMISSION_DENIED);
        assertTrue(lost.denied);
        // Without a rationale the refusal is final, so the settings offer appears.
        assertSettingsOffered();

        // Refused before and no rationale: denied at once, without asking Android.
        refusedBefore(CAMERA);
        PageRequest blocked = ask(RESOURCE_VIDEO_CAPTURE);
        assertTrue(blocked.denied);
        // Only two requests reached Android; the stored refusal denied the third without asking.
        assertEquals(2, count(log(), "android permission"));
        assertSettingsOffered();
    }

    /** Plays Android's permission dialog: answers the activity's pending request. */
    void answer(int... results) {
        // The pending permission request appears as an activity started for a result. The reply
        // echoes its names and pairs them with results by position.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
            .putExtra(names, dialog.getStringArrayExtra(names))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    void assertSettingsOffered() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must be showing, so a second call needs a new offer, not the one already
        // dismissed.
        assertTrue(d.isShowing());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, open.getAction());
        // The settings screen opens for this app's package.
        assertEquals(Uri.parse("package:com.elrano.almahdy"), open.getData());
        d.dismiss();
        idle(10);
    }
}
