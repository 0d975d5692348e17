/*
 * Robolectric tests of UpdateManager against a local server over a temp folder. serveVersion
 * writes the version JSON the manager fetches. afterFetch waits for the progress dialog to close
 * and returns the dialog that followed it. downloadAndInstall drives the update notice through the
 * download to the intent started at the end. setUp gives the app's package a fixed signature, and
 * each test sets what the device parser reports for the saved apk, so an install starts only when
 * both package name and signature match the app.
 */
package com.torrovex.ygawh.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.ProgressBar;

import com.torrovex.ygawh.R;
import com.torrovex.ygawh.StandIn;
import com.torrovex.ygawh.model.VersionModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private static final String APK_URL = "http://www.api.example:8080/YGAWH/android.apk";
    private static final Signature APP_SIGNATURE = new Signature("0a0b0c");

    @Rule
    public StandIn standIn = new StandIn(null);
    private Activity activity;
    private UpdateManager updateManager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        updateManager = new UpdateManager(activity);
        // The install step compares this signature with the one reported for the downloaded
        // archive.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[]{APP_SIGNATURE};
    }

    private void serveVersion(double versionNo) throws Exception {
        // isMustUpdate is always 1 here, and only versionNo changes between calls.
        standIn.serve("YGAWH/Setting/Version", "{\"isMustUpdate\":1,\"appUrl\":\"" + APK_URL + "\",\"versionNo\":" + versionNo + "}");
    }

    private static VersionModel version(int isMustUpdate, double versionNo) {
        VersionModel model = new VersionModel();
        model.setIsMustUpdate(isMustUpdate);
        model.setVersionNo(versionNo);
        model.setAppUrl(APK_URL);
        return model;
    }

    /**
     * Waits for the fetch that the progress dialog shown last stands for, and gives the dialog shown after it.
     */
    private static AlertDialog afterFetch() throws Exception {
        // Checking the message makes sure the latest dialog is this fetch's progress dialog and
        // not an earlier one.
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("正在验证...", shadowOf((AlertDialog) progress).getMessage());
        StandIn.idleUntil(() -> !progress.isShowing());
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // If no dialog followed, the latest AlertDialog is still the progress dialog, so null
        // means nothing was shown after it.
        return shown == progress ? null : shown;
    }

    private static void assertNotice(AlertDialog notice) {
        assertTrue(notice.isShowing());
        assertEquals("版本更新", shadowOf(notice).getTitle());
        assertEquals("发现新版本，请更新！", shadowOf(notice).getMessage());
    }

    @Test
    public void checkUpdateOffersNewerVersionOrSaysCurrentAndNothingWhenServerIsDown() throws Exception {
        serveVersion(1.1);
        updateManager.checkUpdate();
        assertNotice(afterFetch());

        serveVersion(1.0);
        updateManager.checkUpdate();
        AlertDialog current = afterFetch();
        assertEquals("软件更新", shadowOf(current).getTitle());
        assertEquals("当前已经是最新版本！", shadowOf(current).getMessage());

        // With the server stopped the fetch fails, and the assertions expect no dialog after the
        // progress one.
        standIn.server.stop(0);
        updateManager.checkUpdate();
        assertNull(afterFetch());
    }

    @Test
    public void checkVersionAnswersFromTheVersionsKnownAtTheCall() throws Exception {
        serveVersion(2.0);
        // Each call starts a fetch but returns a code based on the version fetched by the previous
        // call. The codes run 0 with nothing fetched yet, 2 after 2.0, 1 after 1.0 and 3 after
        // 0.5.
        assertEquals(0, (int) updateManager.checkVersion());
        afterFetch();
        serveVersion(1.0);
        assertEquals(2, (int) updateManager.checkVersion());
        afterFetch();
        serveVersion(0.5);
        assertEquals(1, (int) updateManager.checkVersion());
        afterFetch();
        assertEquals(3, (int) updateManager.checkVersion());
    }

    @Test
    public void loginCheckUpdateTellsFailedNoUpdateAndUpdate() {
        // As asserted, a null model gives 2. A non-mandatory or not-newer version gives 1 without
        // a notice. A mandatory newer version gives 3 and shows the notice.
        assertEquals(2, updateManager.loginCheckUpdate(null));
        assertEquals(1, updateManager.loginCheckUpdate(version(0, 2.0)));
        assertEquals(1, updateManager.loginCheckUpdate(version(1, 1.0)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(3, updateManager.loginCheckUpdate(version(1, 2.0)));
        assertNotice(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void checkUpdateSDmapOffersOnlyAHigherVersion() {
        // These assertions treat 1.0 as current, so 0.9 returns false with no dialog and 1.5
        // returns true and shows the notice.
        assertFalse(updateManager.checkUpdateSDmap(version(0, 0.9)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(updateManager.checkUpdateSDmap(version(0, 1.5)));
        assertNotice(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Taps 更新 in the notice and gives the download dialog.
     */
    private AlertDialog startDownload() {
        updateManager.checkUpdateSDmap(version(1, 1.1));
        // Tapping the notice's positive button opens the download dialog, and idling the looper
        // lets it show.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("软件更新", shadowOf(download).getTitle());
        return download;
    }

    /**
     * Downloads the served apk, whose package and signature the device's parser gives as these, and gives the intent started after it.
     */
    private Intent downloadAndInstall(byte[] apk, String packageName, Signature signature) throws Exception {
        standIn.serve("YGAWH/android.apk", apk);
        // The apk is saved under Common.MainPath, and the parser's answer is registered for that
        // path before the download starts.
        File saved = new File(Common.MainPath + "/android.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signatures = new Signature[]{signature};
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(saved.getPath(), archive);

        final AlertDialog download = startDownload();
        ProgressBar progressBar = download.findViewById(R.id.updateProgress);
        StandIn.idleUntil(() -> !download.isShowing());
        // The bar must stand above 90 when the dialog closes, and the saved file must equal the
        // served bytes.
        assertTrue(progressBar.getProgress() > 90);
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        // Null when no activity was started, as in the mismatch cases below.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void downloadInstallsOnlyAnApkSignedAsTheApp() throws Exception {
        byte[] apk = new byte[300000];
        Arrays.fill(apk, (byte) 7);
        Intent install = downloadAndInstall(apk, activity.getPackageName(), APP_SIGNATURE);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file://" + new File(Common.MainPath + "/android.apk"), install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // Same package with a different signature, then the same signature with another package
        // name: neither install starts.
        assertNull(downloadAndInstall(apk, activity.getPackageName(), new Signature("0d0e0f")));
        assertNull(downloadAndInstall(apk, "com.other.app", APP_SIGNATURE));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        // The 20000000-byte body is large enough that the cancel arrives before the download
        // finishes.
        standIn.serve("YGAWH/android.apk", new byte[20000000]);
        AlertDialog download = startDownload();
        download.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Pumps the looper for about a second (50 × 20 ms) so the cancel and the dialog's closing
        // take effect.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(download.isShowing());
        // A saved file shorter than the served body shows that the transfer stopped early.
        assertTrue(new File(Common.MainPath + "/android.apk").length() < 20000000);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
