/*
 * A JUnit rule that rebuilds, before each test, what an app download needs under Robolectric, and
 * tears it down after. before binds one FileDownloader service kept for every test and resets the
 * static state of FileProvider, MyApplication and DownLoadUtils. It also fills the fake APK with
 * seeded bytes and starts a local HTTP server whose handler, serve, reads apk and blocks on the
 * release latch. Tests call allow, then startHeldDownload or follow, to drive FullscreenActivity,
 * and count release down to let held answers finish. after opens the latch too and drains the main
 * looper before it stops the server.
 */
package com.ralrovel.piemo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.ralrovel.piemo.utils.DownLoadUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The tests' host for downloads: binds FileDownloader's service as a device would, gives the
 * storage free space, and serves an APK on 127.0.0.1 with Range support. Paths starting with
 * /held stop half-way, and those starting with /late answer nothing, until release opens; paths
 * containing "gone" answer 404.
 */
final class DownloadHost extends ExternalResource {

    /**
     * allow grants this set, and DownloadTest answers each of these names as denied, so both
     * depend on the same list.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE};

    /**
     * Static: only the first test creates the service, and every later test binds the same binder.
     */
    private static IBinder binder;

    final Application application = RuntimeEnvironment.getApplication();
    /**
     * 40 000 bytes, filled in before from seed 7, so every run serves the same content; /held
     * stops at the midpoint, 20 000.
     */
    final byte[] apk = new byte[40_000];
    /**
     * A latch of one never closes again, so once the test or after counts it down, every held or
     * late request runs through.
     */
    final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Override
    protected void before() throws Exception {
        Intent intent = new Intent(application, FileDownloadService.SeparateProcessService.class);
        if (binder == null) {
            binder = Robolectric.setupService(FileDownloadService.SeparateProcessService.class).onBind(intent);
        }
        // From here on, bindService on this application connects to that binder rather than to a
        // service in another process.
        shadowOf(application).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
        // Reports 100 000 blocks as total, free and available on /, so a free-space check on the
        // download target finds room.
        ShadowStatFs.registerStats("/", 100_000, 100_000, 100_000);
        // Each test is a new process to the app: FileProvider keeps its roots, the old data folders, in a static.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Static state survives between tests in one JVM, so the task map and the DownLoadUtils
        // singleton start empty each time.
        MyApplication.beanList.clear();
        DownLoadUtils.downLoadUtils = null;
        new Random(7).nextBytes(apk);
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A pooled executor lets one request block on release while other requests are still
        // answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Lets every callback that FileDownloader posts run before the test ends: one that the end of
     * a test drops stalls the library's message station for the tests after it.
     */
    @Override
    protected void after() {
        release.countDown();
        try {
            // Ends after five checks in a row find the main looper idle, or after 200 checks, at
            // least 4 s of real sleep, whichever comes first.
            for (int quiet = 0, i = 0; quiet < 5 && i < 200; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                // The real sleep gives the downloader's own threads time to post their callbacks
                // before the next check.
                Thread.sleep(20);
                quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Grants the permissions and allows installs from this app. */
    void allow() {
        shadowOf(application).grantPermissions(PERMISSIONS);
        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** The web screen follows /held.apk; returns once its task runs in beanList, held half-way. */
    FullscreenActivity startHeldDownload() throws InterruptedException {
        allow();
        FullscreenActivity activity = Robolectric.setupActivity(FullscreenActivity.class);
        follow(activity, url("/held.apk"));
        // The server now stops at byte 20 000 and waits for release, so the task stays running and
        // half done.
        waitFor(() -> MyApplication.beanList.size() == 1 && task().getSmallFileSoFarBytes() > 0);
        return activity;
    }

    static BaseDownloadTask task() {
        // Returns the first entry in beanList; on an empty map next throws NoSuchElementException,
        // so call it only once a task is registered.
        return MyApplication.beanList.values().iterator().next();
    }

    /** The page follows a link: it reaches the activity's own WebViewClient. */
    static void follow(FullscreenActivity activity, String link) {
        WebView web = activity.findViewById(R.id.web_xiaomi);
        // Calls the activity's WebViewClient directly, as a followed link would, then runs
        // whatever it posted to the main looper.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 tries, each with 50 ms of looper time and 10 ms of real sleep; if done is
        // still false after that, the assert fails the test.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.contains("gone")) {
            // A length of -1 sends the 404 with no body at all.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if (path.startsWith("/late")) {
            // This blocks before any header goes out, so the client gets no answer at all until
            // release opens.
            awaitRelease();
        }
        int from = 0;
        int to = apk.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            // Parses "bytes=from-to"; the -1 limit keeps an empty end, so "bytes=20000-" gives
            // from 20000 and to 39999.
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            from = Integer.parseInt(bounds[0]);
            to = bounds[1].isEmpty() ? to : Integer.parseInt(bounds[1]);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + apk.length);
        }
        // The length is the size of the range: 40 000 for a full answer, 20 000 for bytes=20000-.
        exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
        try (OutputStream body = exchange.getResponseBody()) {
            int half = apk.length / 2;
            // Only a range that spans the midpoint is cut: from 0 it writes bytes 0 to 19 999 and
            // flushes so the client can count them. It then waits on release and writes the rest
            // from 20 000. A range that starts at 20 000 or later is served at once.
            if (path.startsWith("/held") && from < half && to >= half) {
                body.write(apk, from, half - from);
                body.flush();
                awaitRelease();
                from = half;
            }
            body.write(apk, from, to - from + 1);
        }
    }

    private void awaitRelease() {
        try {
            release.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
