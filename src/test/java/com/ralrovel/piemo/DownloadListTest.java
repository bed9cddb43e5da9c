/*
 * Robolectric tests of DowanLoadActivity, the list of running downloads, and of DownLoadUtils.
 * Each test gets its own DownloadHost. Most of them start a /held download from the web screen, so
 * one task sits half done in MyApplication.beanList. They then open the list, act on that task's
 * row and let release finish the transfer. The last test drives DownLoadUtils directly, with proxy
 * listeners that note the name of each callback they receive.
 */
package com.ralrovel.piemo;

import static com.ralrovel.piemo.DownloadHost.task;
import static com.ralrovel.piemo.DownloadHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.ralrovel.piemo.interf.DownloadListener;
import com.ralrovel.piemo.utils.DownLoadUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The download list: rows, refresh, delete, pause and start; and DownLoadUtils' own rules. */
@RunWith(RobolectricTestRunner.class)
public class DownloadListTest {

    /**
     * A new host for each test clears static state before it and drains pending callbacks after
     * it.
     */
    @Rule
    public final DownloadHost host = new DownloadHost();

    /**
     * Asks the adapter for the first row with no view to recycle, so the row shows the data as it
     * is at the moment of the call.
     */
    private static View row(DowanLoadActivity list) {
        ListView listView = list.findViewById(R.id.lv_list);
        return listView.getAdapter().getView(0, null, listView);
    }

    @Test
    public void listShowsRowsRefreshesAndGoesBack() throws Exception {
        FullscreenActivity activity = host.startHeldDownload();
        // btn_cunt on the web screen starts the list; the test takes the Intent it sent and builds
        // the list activity from it.
        activity.findViewById(R.id.btn_cunt).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        DowanLoadActivity list = Robolectric.buildActivity(DowanLoadActivity.class, open).setup().get();
        ListAdapter adapter = ((ListView) list.findViewById(R.id.lv_list)).getAdapter();

        assertEquals(1, adapter.getCount());
        View row = row(list);
        assertEquals("held.apk", ((TextView) row.findViewById(R.id.tv_name_item)).getText().toString());
        // The expected percent is bytes so far over 40 000; for example, 20 000 bytes give 50.
        int percent = (int) (task().getLargeFileSoFarBytes() * 100 / host.apk.length);
        assertTrue(percent > 0);
        assertEquals(percent, ((ProgressBar) row.findViewById(R.id.progressBar)).getProgress());
        assertTrue(((TextView) row.findViewById(R.id.tv_jd)).getText().toString().matches("\\d+M/S"));

        host.release.countDown();
        // The row leaves the list once the download ends, with no tap, so the list must refresh
        // itself.
        waitFor(() -> adapter.getCount() == 0);
        list.findViewById(R.id.iv_back).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void deleteRemovesTaskAndFiles() throws Exception {
        host.startHeldDownload();
        File file = new File(task().getPath(), task().getFilename());
        // FileDownloader writes into this temp file while the transfer is held, before the
        // finished file takes the real name.
        File temp = new File(FileDownloadUtils.getTempPath(file.getPath()));
        assertTrue(temp.exists());
        DowanLoadActivity list = Robolectric.setupActivity(DowanLoadActivity.class);

        // Delete has to empty the list and beanList and remove both the temp file and the final
        // file.
        row(list).findViewById(R.id.btn_delete).performClick();
        assertEquals(0, ((ListView) list.findViewById(R.id.lv_list)).getAdapter().getCount());
        assertTrue(MyApplication.beanList.isEmpty());
        assertFalse(temp.exists());
        assertFalse(file.exists());
    }

    @Test
    public void startButtonPausesThenStartsAgain() throws Exception {
        host.startHeldDownload();
        BaseDownloadTask task = task();
        DowanLoadActivity list = Robolectric.setupActivity(DowanLoadActivity.class);
        TextView button = row(list).findViewById(R.id.btn_start);

        button.performClick();
        assertEquals(FileDownloadStatus.paused, task.getStatus());
        assertEquals("暂停", button.getText().toString());
        // The held connection goes on, so the paused download sees its pause and ends: one started
        // again in the same moment races with it inside FileDownloader.
        host.release.countDown();
        // 300 ms of real time so the paused run can end before the second click starts the task
        // again.
        Thread.sleep(300);
        button.performClick();
        assertEquals("开始", button.getText().toString());
        assertTrue(task.isRunning());

        File file = new File(task.getPath(), task.getFilename());
        // After the restart the file has to reach the full 40 000 bytes and match the served bytes
        // exactly.
        waitFor(() -> file.length() == host.apk.length);
        assertArrayEquals(host.apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downLoadUtilsFollowsLatestQueue() throws Exception {
        DownLoadUtils utils = DownLoadUtils.getInstance();
        List<String> first = new ArrayList<>();
        List<String> latest = new ArrayList<>();
        BaseDownloadTask[] latestTask = new BaseDownloadTask[1];
        // Two queues are started one after the other on the same singleton, /held.apk and then
        // /held-2.apk, and both stop half way.
        utils.startMulti(recorder(first, new BaseDownloadTask[1]), host.url("/held.apk"));
        waitFor(() -> first.contains("progress"));
        utils.startMulti(recorder(latest, latestTask), host.url("/held-2.apk"));
        waitFor(() -> latest.contains("progress"));

        // stopMulti pauses only the latest queue. The first never sees paused, and after release
        // it still writes its whole file, yet its listener gets no completed or blockComplete
        // within a second of looper time.
        utils.stopMulti();
        waitFor(() -> latest.contains("paused"));
        assertFalse(first.contains("paused"));
        host.release.countDown();
        File firstFile = new File(utils.mSaveFolder, "held.apk");
        waitFor(() -> firstFile.length() == host.apk.length);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(first.contains("completed") || first.contains("blockComplete"));

        // This file was not created by a download, yet deleteAllFile has to remove it from the
        // default save root too.
        File stray = new File(FileDownloadUtils.getDefaultSaveRootPath(), "stray.apk");
        assertTrue(stray.createNewFile());
        // The id of the paused latest task, taken from the argument its listener last received.
        int id = latestTask[0].getId();
        assertEquals(FileDownloadStatus.paused, FileDownloader.getImpl().getStatus(id, null));
        utils.deleteAllFile();
        assertFalse(stray.exists());
        assertFalse(firstFile.exists());
        // After deleteAllFile the library no longer knows the paused task, so its status reads
        // INVALID_STATUS.
        assertEquals(FileDownloadStatus.INVALID_STATUS, FileDownloader.getImpl().getStatus(id, null));
    }

    /** A listener that notes the name of each callback that reaches it, and its task. */
    private static DownloadListener recorder(List<String> events, BaseDownloadTask[] task) {
        // A dynamic proxy answers every DownloadListener method; args[0] is read as the task, so
        // every method must take the task as its first argument.
        return (DownloadListener) Proxy.newProxyInstance(DownloadListener.class.getClassLoader(),
                new Class<?>[]{DownloadListener.class}, (proxy, method, args) -> {
                    task[0] = (BaseDownloadTask) args[0];
                    events.add(method.getName());
                    return null;
                });
    }
}
