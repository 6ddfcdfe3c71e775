/*
 * Drives CheckUpdateActivity under Robolectric the way the page does, through the nativeApp bridge
 * of a started WebActivity. It checks the forced and optional layouts, the path where permission
 * is granted and the app downloads then installs, and the path where permission is refused and a
 * dialog leads to app settings. A custom shadow lets DownloadManager write into a download
 * directory on the emulated storage.
 */
package com.syvania.yygh;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CheckUpdateActivityTest.LegacyStorageRequest.class)
public class CheckUpdateActivityTest {

    /**
     * grantedDownloadsThenInstalls grants both of these up front. The refused test replays them in
     * this order, with write storage denied and phone state granted.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    /**
     * A phone gives an app that targets 28 legacy external storage, where DownloadManager makes any
     * public directory below it; Robolectric's request takes only the standard ones from SDK 29 on.
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // The directory is built under the emulated storage root, so a dirType of download
            // with subPath yygh.apk gives storage/download/yygh.apk, the destination the download
            // test asserts.
            File dir = new File(Environment.getExternalStorageDirectory(), dirType);
            // Fails the test at once if the directory neither exists nor can be made, so no
            // unwritable destination is recorded.
            assertTrue(dir.isDirectory() || dir.mkdirs());
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }

    /** Starts the update screen as the page does, through nativeApp.checkUpdate. */
    private static CheckUpdateActivity startUpdate(int isForce) {
        WebActivity web = WebActivityTest.startPage();
        // version_code goes as a string and is_force as a number, matching optString and optInt in
        // checkUpdate.
        WebActivityTest.nativeApp(web).checkUpdate("{\"apk_name\":\"yygh.apk\",\"apk_url\":\"https://app.example/yygh.apk\",\"version_code\":\"2.1\","
                + "\"desc\":\"修复已知问题\",\"is_force\":" + isForce + "}");
        // checkUpdate uses plain startActivity, so the intent is taken from the page's started
        // queue and replayed into a new CheckUpdateActivity with every extra the bridge set.
        Intent intent = shadowOf(web).getNextStartedActivity();
        assertEquals(CheckUpdateActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CheckUpdateActivity.class, intent).setup().get();
    }

    private static String text(CheckUpdateActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void forcedUpdateHidesCancelAndBackStays() {
        CheckUpdateActivity forced = startUpdate(1);
        assertEquals("v2.1", text(forced, R.id.tv_version_name));
        assertEquals("修复已知问题", text(forced, R.id.tv_desc));
        assertEquals(View.GONE, forced.findViewById(R.id.tv_cancel_update).getVisibility());
        assertEquals(View.GONE, forced.findViewById(R.id.iv_update_close).getVisibility());
        // A full back press is a down event then an up event; the forced screen must still be open
        // after both.
        forced.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        forced.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(forced.isFinishing());

        // With is_force 0 the close icon shows, and both cancel and close finish the screen. A
        // fresh screen is started for the close check because the first one is already finishing.
        CheckUpdateActivity optional = startUpdate(0);
        assertEquals(View.VISIBLE, optional.findViewById(R.id.iv_update_close).getVisibility());
        optional.findViewById(R.id.tv_cancel_update).performClick();
        assertTrue(optional.isFinishing());
        optional = startUpdate(0);
        optional.findViewById(R.id.iv_update_close).performClick();
        assertTrue(optional.isFinishing());
    }

    @Test
    public void grantedDownloadsThenInstalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With both permissions granted, the update click goes straight to DownloadManager with no
        // permission request.
        shadowOf(app).grantPermissions(PERMISSIONS);
        CheckUpdateActivity activity = startUpdate(0);
        activity.findViewById(R.id.tv_update).performClick();
        assertFalse(activity.findViewById(R.id.tv_update).isEnabled());

        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        File apk = new File(Environment.getExternalStorageDirectory(), "download/yygh.apk");
        assertEquals("https://app.example/yygh.apk", shadowOf(request).getUri().toString());
        assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());

        // Marking the request successful and creating the file stand in for a finished download.
        // The completion broadcast is delivered on the main looper, which idle then drains.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(apk.createNewFile());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Installation goes through a FileProvider content URI with the APK MIME type, not a file
        // path, and the update screen finishes after starting it.
        assertEquals("content://com.syvania.yygh.fileprovider/download/yygh.apk", install.getDataString());
        assertTrue(activity.isFinishing());

        // After completion, a change on the downloads content URI must start nothing more, and
        // onDestroy must remove the observer the screen kept on that URI.
        Uri downloadsUri = Uri.parse("content://downloads/my_downloads");
        app.getContentResolver().notifyChange(downloadsUri, null);
        assertNull(shadowOf(app).getNextStartedActivity());
        activity.onDestroy();
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(downloadsUri).isEmpty());
    }

    @Test
    public void refusedShowsTipsThatOpenSettings() {
        CheckUpdateActivity activity = startUpdate(0);
        activity.findViewById(R.id.tv_update).performClick();
        // With nothing granted, the click asks for permissions. Robolectric records that as an
        // activity started for result with ACTION_REQUEST_PERMISSIONS.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // Replaying the system's answer with write storage denied makes the activity show its tips
        // dialog instead of enqueuing a download.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens this app's details page in Settings, addressed by a package:
        // URI.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.syvania.yygh", settings.getDataString());
    }
}
