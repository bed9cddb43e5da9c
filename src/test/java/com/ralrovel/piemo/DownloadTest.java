/*
 * Robolectric tests of what FullscreenActivity does with an APK link. It asks for permissions,
 * starts one FileDownloader task per link, saves the file and hands it to the installer through
 * FileProvider. Each test gets a fresh DownloadHost. Permissions and install rights are set on the
 * shadow package manager, and the server path decides whether the transfer is held, late or
 * missing.
 */
package com.ralrovel.piemo;

import static com.ralrovel.piemo.DownloadHost.PERMISSIONS;
import static com.ralrovel.piemo.DownloadHost.follow;
import static com.ralrovel.piemo.DownloadHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.ralrovel.piemo.utils.DownLoadUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** APK links: permissions, the download through FileDownloader, and the install. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public final DownloadHost host = new DownloadHost();

    @Test
    public void grantedLinkDownloadsAndInstalls() throws Exception {
        FullscreenActivity activity = host.startHeldDownload();
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
        // The same link, followed again while its task runs, must not show a second toast.
        follow(activity, host.url("/held.apk"));
        assertEquals(1, ShadowToast.shownToastCount());

        host.release.countDown();
        // beanList empties when the task ends; two seconds of looper time then let the completion
        // work run, the broadcast and the install screen included.
        waitFor(MyApplication.beanList::isEmpty);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        File saved = new File(DownLoadUtils.getInstance().mSaveFolder, "held.apk");
        assertArrayEquals(host.apk, Files.readAllBytes(saved.toPath()));
        // A broadcast with the action "refrish" must have gone out once the download completed.
        assertTrue(shadowOf(host.application).getBroadcastIntents().stream().anyMatch(i -> "refrish".equals(i.getAction())));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // A content uri from the app's FileProvider: the authority, the root name downloader_save,
        // then the file name.
        assertEquals("content://com.ralrovel.piemo.fileprovider/downloader_save/held.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void permissionAndInstallSettingBranches() {
        FullscreenActivity activity = Robolectric.setupActivity(FullscreenActivity.class);
        ShadowActivity shadow = shadowOf(activity);
        // With nothing granted, following the link opens the system permission request and starts
        // no download.
        follow(activity, host.url("/game.apk"));

        // Denied once: asked again.
        answerDenied(shadow, true);
        assertEquals("请授予权限后下载", ShadowToast.getTextOfLatestToast());
        // Denied for good: the unknown-sources settings.
        answerDenied(shadow, false);
        // The final denial adds the second toast and opens the unknown-sources settings once, and
        // nothing after that.
        assertEquals(2, ShadowToast.shownToastCount());
        assertSettings(shadow.getNextStartedActivity());
        assertNull(shadow.getNextStartedActivity());

        // Granted but installs not allowed: the same settings.
        host.allow();
        // allow turns install rights on; this line turns them off again, so only the permissions
        // stay granted.
        shadowOf(host.application.getPackageManager()).setCanRequestPackageInstalls(false);
        follow(activity, host.url("/game.apk"));
        assertEquals(3, ShadowToast.shownToastCount());
        assertSettings(shadow.getNextStartedActivity());
        // None of these branches may register a task.
        assertTrue(MyApplication.beanList.isEmpty());
    }

    @Test
    public void linkAgainWhileConnecting() throws Exception {
        host.allow();
        FullscreenActivity activity = Robolectric.setupActivity(FullscreenActivity.class);
        follow(activity, host.url("/late.apk"));
        // The /late answer stops before headers, so the task is registered while it has no file
        // name yet.
        waitFor(() -> MyApplication.beanList.size() == 1);
        // Tapped again before the server answers: the task has no file name yet.
        follow(activity, host.url("/late.apk"));
        host.release.countDown();
        File saved = new File(DownLoadUtils.getInstance().mSaveFolder, "late.apk");
        // Whatever the second follow did, late.apk has to end up with all 40 000 bytes.
        waitFor(() -> saved.length() == host.apk.length);
        assertArrayEquals(host.apk, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void errorStatusShowsToast() throws Exception {
        host.allow();
        FullscreenActivity activity = Robolectric.setupActivity(FullscreenActivity.class);
        follow(activity, host.url("/gone.apk"));
        // Any path that contains gone gets a 404; the toast names the task id, which may be
        // negative, and then the error.
        waitFor(() -> ShadowToast.getTextOfLatestToast().matches("(?s)任务-?\\d+发生错误:.*"));
    }

    /** The system's permission screen, which must be showing, answers that all were denied. */
    private void answerDenied(ShadowActivity shadow, boolean rationale) {
        // The request is taken from the started activities, so it has to be the next one that was
        // started.
        Intent request = shadow.getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        int[] results = new int[PERMISSIONS.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        for (String permission : PERMISSIONS) {
            // Rationale is set before the answer because it is read while the denials are sorted:
            // false marks a denial as permanent.
            shadowOf(host.application.getPackageManager()).setShouldShowRequestPermissionRationale(permission, rationale);
        }
        // Delivers the result as the system's permission screen would, with the names and the
        // results as extras.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertSettings(Intent intent) {
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        // The data is "package:" followed by the app's own package name.
        assertEquals("package:com.ralrovel.piemo", intent.getDataString());
    }
}
