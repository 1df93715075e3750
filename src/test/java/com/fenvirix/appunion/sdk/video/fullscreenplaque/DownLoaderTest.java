/*
 * Tests the downloader singleton against a local HTTP server, for both videos and APKs. The server
 * counts requests per path, which shows whether a repeat request is answered from the saved file
 * or fetched again. setUp resets the singleton and the FileProvider path cache, then starts the
 * server. Each test then issues downloads and drains the main looper through awaitAnswer until the
 * listener records an answer. Paths beginning with /slow block until the test releases the
 * slowRelease latch.
 */
package com.fenvirix.appunion.sdk.video.fullscreenplaque;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.libCore.API.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownLoaderTest {

    private static final byte[] VIDEO_A = "first full screen video".getBytes(StandardCharsets.UTF_8);
    private static final byte[] VIDEO_B = "second full screen video".getBytes(StandardCharsets.UTF_8);
    /**
     * Filled in setUp instead of at class load, because it is read from the build output
     * directory.
     */
    private static byte[] APK;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    /**
     * Records each answer in order: a success adds the saved path, and a failure adds the message
     * with a "fail: " prefix.
     */
    private final DownLoader.DownListener listener = listenerOf(results);
    /**
     * Server handlers run on pool threads, so the request counts must be kept in a concurrent map.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /**
     * Holds every /slow request open until a test or tearDown counts it down.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // each test is a new process: for the singleton and its counters, and for the paths that
        // FileProvider keeps of the external files dir, which Robolectric makes anew for each test
        Field instance = DownLoader.class.getDeclaredField("mDownLoader");
        instance.setAccessible(true);
        instance.set(null, null);
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // the APK served is the one aapt made of this project; the app's icon is left as
        // Robolectric's default, an adaptive icon as launchers have had since Android 8
        APK = Files.readAllBytes(Paths.get("target", "resources.ap_"));

        // Port 0 lets the system pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a request blocked on /slow run alongside the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            // Any path ending in .apk serves the same APK bytes, /slow.apk included; every other
            // path gets a 404.
            byte[] body = path.equals("/a.mp4") ? VIDEO_A : path.equals("/b.mp4") ? VIDEO_B
                    : path.endsWith(".apk") ? APK : null;
            try {
                // The wait comes before the headers are sent, so the client sees no response until
                // the latch is released.
                if (path.startsWith("/slow")) slowRelease.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releases any handler still waiting on /slow before the server stops.
        slowRelease.countDown();
        server.stop(0);
    }

    private static DownLoader.DownListener listenerOf(List<String> answers) {
        return new DownLoader.DownListener() {
            @Override
            public void onDownloadSuccess(String path) {
                answers.add(path);
            }

            @Override
            public void onDownloadFail(String msg) {
                answers.add("fail: " + msg);
            }
        };
    }

    private String download(String path, int type) {
        // Only answers added after this count belong to this request.
        int before = results.size();
        DownLoader.getInstance().downLod(app, base + path, type, listener);
        return awaitAnswer(results, before);
    }

    /** Waits for the download thread while the main looper runs what it posts. */
    private String awaitAnswer(List<String> answers, int before) {
        // Caps the wait at 20 seconds so a lost callback fails the assertion below instead of
        // hanging.
        long end = System.currentTimeMillis() + 20000;
        while (answers.size() == before && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more drain runs work posted together with the answer, such as toasts and started
        // activities, before the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one new answer is required, so a request answered twice also fails.
        assertEquals(before + 1, answers.size());
        return answers.get(before);
    }

    @Test
    public void videoIsSavedAndHandedOutAgain() throws Exception {
        String a = download("/a.mp4", DownLoader.TYPE_Video);
        File dir = new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "full_screen");
        assertEquals(dir, new File(a).getParentFile());
        assertArrayEquals(VIDEO_A, Files.readAllBytes(new File(a).toPath()));

        String b = download("/b.mp4", DownLoader.TYPE_Video);
        assertArrayEquals(VIDEO_B, Files.readAllBytes(new File(b).toPath()));
        // Saving b.mp4 into the same folder must not delete a.mp4.
        assertTrue("the first video stays for its repeat request", new File(a).exists());

        assertEquals(a, download("/a.mp4", DownLoader.TYPE_Video));
        // One hit on /a.mp4 after two requests shows the repeat was served from the saved file.
        assertEquals(1, hits.get("/a.mp4").get());
    }

    @Test
    public void apkIsSavedNotifiedAndOfferedForInstall() throws Exception {
        // the downloaded app's icon is an adaptive icon too
        PackageManager packageManager = app.getPackageManager();
        // Maps the app icon resource to the app's own icon, so the notification builder can
        // resolve it.
        shadowOf(packageManager).addDrawableResolution(app.getPackageName(), R.drawable.app_icon,
                packageManager.getApplicationIcon(app.getApplicationInfo()));
        String path = download("/app.apk", DownLoader.TYPE_Apk);
        assertEquals(app.getString(R.string.vigame_downloadstart), ShadowToast.getTextOfLatestToast());
        File file = new File(path);
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "apk"), file.getParentFile());
        assertArrayEquals(APK, Files.readAllBytes(file.toPath()));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
                .endsWith(app.getString(R.string.vigame_download_finished)));
        // A finished download's notification text is the progress label followed by "100%".
        assertEquals(app.getString(R.string.vigame_download_prgress) + "100%",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertInstallIntent(shadowOf(notification.contentIntent).getSavedIntent(), file);
        // The install screen is opened directly, and the notification also carries the same intent
        // for later.
        assertInstallIntent(shadowOf(app).getNextStartedActivity(), file);

        assertEquals(path, download("/app.apk", DownLoader.TYPE_Apk));
        // Even a cached APK opens the install screen again.
        assertInstallIntent(shadowOf(app).getNextStartedActivity(), file);
        assertEquals(1, hits.get("/app.apk").get());
    }

    private void assertInstallIntent(Intent intent, File apk) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        Uri uri = intent.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.libCore.API.videofileProvider", uri.getAuthority());
        assertEquals("/apk/" + apk.getName(), uri.getPath());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void failedVideosAreReportedAndFetchedAgain() {
        assertEquals("fail: 视频下载失败,ResponseCode=404", download("/gone.mp4", DownLoader.TYPE_Video));
        assertEquals("fail: 视频下载失败,ResponseCode=404", download("/gone.mp4", DownLoader.TYPE_Video));
        // Two hits show a failed video is not remembered and is fetched again.
        assertEquals(2, hits.get("/gone.mp4").get());

        DownLoader.getInstance().downLod(app, "no-scheme.mp4", DownLoader.TYPE_Video, listener);
        // The two 404 answers are already in results, so this waits for a third.
        String answer = awaitAnswer(results, 2);
        assertTrue(answer, answer.startsWith("fail: 视频下载异常"));
    }

    @Test
    public void failedApksAreReported() {
        // The path ends in .mp4, so the server answers 404 even though the type is APK.
        assertEquals("fail: ApK下载失败", download("/gone.mp4", DownLoader.TYPE_Apk));
        results.clear();
        DownLoader.getInstance().downLod(app, "http", DownLoader.TYPE_Apk, listener);
        // Read without draining the looper, so this failure must be reported synchronously, before
        // downLod returns.
        assertEquals("fail: 下载地址错误", results.get(0));
    }

    @Test
    public void apkRequestedWhileDownloadingIsToasted() throws Exception {
        List<String> apkResults = new ArrayList<>();
        DownLoader.DownListener apkListener = listenerOf(apkResults);
        DownLoader.getInstance().downLod(app, base + "/slow.apk", DownLoader.TYPE_Apk, apkListener);
        // A second request for a URL still downloading gets no answer of its own; the toast is its
        // only response.
        DownLoader.getInstance().downLod(app, base + "/slow.apk", DownLoader.TYPE_Apk, apkListener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.vigame_downloading), ShadowToast.getTextOfLatestToast());
        assertTrue(apkResults.isEmpty());

        // a video asked for meanwhile is answered to its own listener, and so is the APK
        assertArrayEquals(VIDEO_A, Files.readAllBytes(new File(download("/a.mp4", DownLoader.TYPE_Video)).toPath()));
        slowRelease.countDown();
        // awaitAnswer asserts a single answer in apkResults, so the two requests produce one
        // result.
        assertArrayEquals(APK, Files.readAllBytes(new File(awaitAnswer(apkResults, 0)).toPath()));
        // The video listener holds only the video's path, so the APK's answer went only to its own
        // listener.
        assertEquals(1, results.size());
    }
}
