/*
 * Downloads video files and APK packages over HTTP into app-specific storage, remembering the
 * result per URL so a repeat request reuses the saved file instead of fetching it again. A caller
 * goes through the shared instance's downLod, which checks mPathMap and either reports the stored
 * path or starts a worker thread. Each worker streams the body to a timestamped file and posts its
 * outcome back through mHandler, where the map entry is updated and the listener is called. APK
 * downloads also show a progress notification that becomes a tap-to-install entry at 100%, and
 * then open the system installer.
 */
package com.fenvirix.appunion.sdk.video.fullscreenplaque;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.libCore.API.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class DownLoader {

    private DownLoader() {
    }

    private static DownLoader mDownLoader;

    /**
     * Lazily creates one shared instance. The Handler field binds to the looper of the thread that
     * runs the constructor, so the first call must come from a thread with a looper; every posted
     * callback later runs there.
     */
    public static DownLoader getInstance() {
        if (mDownLoader == null) {
            mDownLoader = new DownLoader();
        }
        return mDownLoader;
    }

    /**
     * Only TYPE_Video selects the video path; downLod treats any other value as an APK.
     */
    static final int TYPE_Video = 0;
    static final int TYPE_Apk = 1;

    String TAG = "DownLoader";

    /**
     * Both counters are read by the workers to decide whether the target folder is cleared.
     * apkTime also supplies the notification id, so APK downloads get ids 1, 2, 3 and so on.
     */
    int apkTime = 0;
    int videoTime = 0;

    Handler mHandler = new Handler();
    NotificationManager mNotificationManager;
    Notification.Builder mBuilder;
    /**
     * Replaced on every downLod call; each worker copies it when it starts, so an earlier download
     * still reports to its own listener.
     */
    DownListener mDownListener;

    private static final String STATE_Downloading = "1";
    private static final String STATE_Download_Fail = "-1";

    /**
     * Maps a URL to STATE_Downloading, STATE_Download_Fail or the absolute path of the finished
     * file. Workers write final states only through mHandler posts.
     */
    HashMap<String, String> mPathMap = new HashMap<>();

    /**
     * A URL with no entry, or whose last attempt failed, is marked downloading before the thread
     * starts, so a second call for the same URL takes the last branch. A stored path is reported
     * synchronously on the caller's thread, and APKs are reinstalled from it.
     */
    public void downLod(Context context, String url, int type, DownListener downListener) {
        mDownListener = downListener;
        String path = mPathMap.get(url);
        if (path == null || path.equals(STATE_Download_Fail)) {
            mPathMap.put(url, STATE_Downloading);
            // The worker itself reports success or failure through the listener when it ends.
            if (type == TYPE_Video)
                downloadVideo(context, url);
            else
                downloadApk(context, url);
        } else if (!path.equals(STATE_Downloading)) {
//            已经存在
            downListener.onDownloadSuccess(path);
            if (type == TYPE_Apk)
                installAPK(context, new File(path));
        } else {
//            还在下载
            if (type == TYPE_Apk)
                toastMessage(context, context.getResources().getString(R.string.vigame_downloading));
        }
    }

    /**
     * Runs entirely on a new thread. The success and failure paths both hand their results back
     * through mHandler.
     */
    private void downloadVideo(Context context, String url) {
        DownListener downListener = mDownListener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File videoDir;
                // Falls back to internal cache storage when external app storage is unavailable
                // and getExternalFilesDir returns null.
                if (context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) != null) {
                    videoDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath(), "full_screen");
                } else {
                    videoDir = new File(context.getCacheDir().getAbsolutePath(), "full_screen");
                }
                // Files already in the folder are cleared only while videoTime is 0 and the folder
                // exists. After the first 200 response in this process, earlier videos are kept
                // because their paths may still sit in mPathMap.
                if (!videoDir.exists() || videoTime != 0) {
                    videoDir.mkdirs();
                } else {
                    deleteFile(videoDir);
                }

                // The millisecond timestamp keeps names distinct, for example
                // video1700000000000.mp4.
                File file = new File(videoDir.getAbsolutePath(), "video" + System.currentTimeMillis() + ".mp4");
                try {
                    HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                    // Waits up to 30 s to connect and up to 900 s, which is 15 minutes, for each
                    // read.
                    httpURLConnection.setConnectTimeout(30000);
                    httpURLConnection.setReadTimeout(900000);
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setRequestMethod("GET");
                    httpURLConnection.setRequestProperty("Charset", "utf-8");
                    httpURLConnection.setAllowUserInteraction(true);
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    int responseCode = httpURLConnection.getResponseCode();
                    // Only status 200 counts as success; redirects and other 2xx codes go to the
                    // failure branch.
                    if (responseCode == 200) {
                        videoTime++;
                        InputStream inputStream = httpURLConnection.getInputStream();
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                        int len = 0;
                        byte[] buf = new byte[8192];
                        // Copies in 8 KB chunks until read returns -1 at end of stream.
                        while ((len = bufferedInputStream.read(buf)) != -1) {
                            fileOutputStream.write(buf, 0, len);
                        }
                        fileOutputStream.flush();
                        bufferedInputStream.close();
                        inputStream.close();
                        fileOutputStream.close();
                        Log.e(TAG, "download video path" + file.getAbsolutePath());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The listener is called before the map entry changes from
                                // downloading to the path.
                                downListener.onDownloadSuccess(file.getAbsolutePath());
                                mPathMap.put(url, file.getAbsolutePath());
                            }
                        });
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mPathMap.put(url, STATE_Download_Fail);
                                downListener.onDownloadFail("视频下载失败,ResponseCode=" + responseCode);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Failures are recorded as STATE_Download_Fail, so the next downLod for this
                    // URL starts a fresh attempt.
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mPathMap.put(url, STATE_Download_Fail);
                            downListener.onDownloadFail("视频下载异常" + e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    private void downloadApk(Context context, String url) {
        DownListener downListener = mDownListener;
        // Strings of five characters or fewer are rejected without any network call, and the
        // failure is reported on the caller's thread.
        if (url.length() > 5) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Unlike the video path, there is no cache fallback here: a null external
                        // directory throws and is handled by the catch below.
                        File apkDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), "apk");
                        if (!apkDir.exists() || apkTime != 0) {
                            apkDir.mkdirs();
                        } else {
                            deleteFile(apkDir);
                        }
                        File file = new File(apkDir.getAbsolutePath(), "app" + System.currentTimeMillis() + ".apk");
                        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                        httpURLConnection.setConnectTimeout(30000);
                        httpURLConnection.setReadTimeout(900000);
                        httpURLConnection.setDoInput(true);
                        httpURLConnection.setRequestMethod("GET");
                        httpURLConnection.setRequestProperty("Charset", "utf-8");
                        httpURLConnection.setAllowUserInteraction(true);
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        int responseCode = httpURLConnection.getResponseCode();
                        if (responseCode == 200) {
                            InputStream inputStream = httpURLConnection.getInputStream();
                            // getContentLength returns -1 when the server sends no length, which
                            // turns off percentage tracking below.
                            long fileLen = httpURLConnection.getContentLength();
                            long downloadedSize = 0L;
                            apkTime++;
                            // Copied into a local so this download keeps its own id even if
                            // another download increments apkTime.
                            int notificationId = apkTime;
                            initNotification(context, notificationId);
                            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                            int len = 0;
                            byte[] buf = new byte[8192];
                            while ((len = bufferedInputStream.read(buf)) != -1) {
                                fileOutputStream.write(buf, 0, len);
                                downloadedSize += len;
                                // Computed in long arithmetic to avoid overflow. For example,
                                // 500000 of 2000000 bytes gives 100 * 500000 / 2000000 = 25. With
                                // an unknown length it stays 0 for every chunk.
                                int per = fileLen > 0 ? (int) ((100L * downloadedSize) / fileLen) : 0;
                                // Called once per 8 KB chunk; each call posts a notification
                                // update to mHandler.
                                notifyProgress(context, per, notificationId, file);
                            }
                            // When the length was unknown, the final 100 is forced here so the
                            // notification still switches to its install form.
                            if (fileLen <= 0)
                                notifyProgress(context, 100, notificationId, file);
                            fileOutputStream.flush();
                            bufferedInputStream.close();
                            inputStream.close();
                            fileOutputStream.close();

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Opens the installer immediately and also records the path,
                                    // so a later downLod with the same URL reinstalls without
                                    // downloading.
                                    installAPK(context, file);
                                    downListener.onDownloadSuccess(file.getAbsolutePath());
                                    mPathMap.put(url, file.getAbsolutePath());
                                }
                            });
                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mPathMap.put(url, STATE_Download_Fail);
                                    downListener.onDownloadFail("ApK下载失败");
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e("xxxx", "download video error=" + e.getMessage());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mPathMap.put(url, STATE_Download_Fail);
                                downListener.onDownloadFail("ApK下载失败");
                            }
                        });
                    }
                }
            }).start();
        } else {
            mPathMap.put(url, STATE_Download_Fail);
            downListener.onDownloadFail("下载地址错误");
        }
        // Runs for both the accepted and the rejected URL.
        toastMessage(context, context.getResources().getString(R.string.vigame_downloadstart));
    }

    /**
     * Builds the shared mBuilder used by later notifyProgress calls, so it must run before the
     * first progress update of a download.
     */
    final void initNotification(Context context, int notificationId) {
        // On Android O and above, the current time in seconds is used as both channel id and name,
        // so each download creates its own channel, with sound disabled.
        String channelId = System.currentTimeMillis() / 1000 + "";
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            mNotificationManager.createNotificationChannel(channel);
            mBuilder = new Notification.Builder(context, channelId).setTicker("App下载");
        } else {
            mBuilder = new Notification.Builder(context).setPriority(Notification.PRIORITY_MAX);
        }
        mBuilder.setWhen(System.currentTimeMillis())//通知产生的时间
                .setContentTitle(context.getResources().getString(R.string.vigame_downloading_app))//设置通知栏的标题
                .setContentText(context.getResources().getString(R.string.vigame_download_prgress) + "0%")
                .setOngoing(true).setProgress(100, 0, false).setAutoCancel(false);
        // Icon-based small icons need API 23. Older versions use the packaged drawable resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBuilder.setSmallIcon(Icon.createWithBitmap(getAppIconBitmap(context)));
        } else {
            mBuilder.setSmallIcon(R.drawable.app_icon);
        }
        notifyProgress(context, 0, notificationId, null);
    }

    /**
     * Runs on mHandler's thread. Every call rewrites the shared builder's progress and text, then
     * posts it under the given id.
     */
    final void notifyProgress(Context context, int progress, int notificationId, File file) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mBuilder.setProgress(100, progress, false);
                mBuilder.setContentText(context.getResources().getString(R.string.vigame_download_prgress) + progress + "%");
                // At 100% the notification is turned into a tap-to-install entry.
                if (progress == 100) {
                    final PackageManager packageManager = context.getPackageManager();
                    final PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                    // Stays empty when the archive cannot be parsed, so the title is then only the
                    // finished string.
                    String appName = "";
                    if (packageArchiveInfo != null) {
                        final ApplicationInfo appInfo = packageArchiveInfo.applicationInfo;
                        // getPackageArchiveInfo leaves these source paths unset for an uninstalled
                        // archive. Pointing them at the file lets the label and icon be loaded
                        // from the APK itself.
                        appInfo.sourceDir = file.getAbsolutePath();
                        appInfo.publicSourceDir = file.getAbsolutePath();
                        appName = packageManager.getApplicationLabel(appInfo).toString();
                        final Drawable icon = appInfo.loadIcon(packageManager);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && icon != null) {
                            mBuilder.setSmallIcon(Icon.createWithBitmap(toBitmap(icon)));
                        }
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The provider with this authority must be declared in the host manifest,
                        // or getUriForFile throws.
                        String authority = context.getPackageName() + ".videofileProvider";
                        uri = FileProvider.getUriForFile(context, authority, file);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    } else {
                        uri = Uri.fromFile(file);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    }
                    // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and above.
                    // Intents for different files differ in data, so they do not overwrite each
                    // other despite the shared request code 100.
                    final PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    mBuilder.setContentTitle(appName + context.getResources().getString(R.string.vigame_download_finished));
                    mBuilder.setContentIntent(pendingIntent);
                }
                mNotificationManager.notify(notificationId, mBuilder.build());
            }
        });
    }

    /**
     * Starts the system installer for the file. Success depends on the device allowing installs
     * from this app.
     */
    final void installAPK(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-Activity context start the installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String authority = context.getPackageName() + ".videofileProvider";
            uri = FileProvider.getUriForFile(context, authority, file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            uri = Uri.fromFile(file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    /**
     * Posted so the toast is shown on mHandler's looper thread, whichever thread asked for it.
     */
    private void toastMessage(Context context, String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Deletes recursively and logs errors instead of throwing. A folder is removed itself only if
     * it was already empty when listed; a non-empty folder keeps its own entry while its files are
     * deleted.
     */
    final void deleteFile(File file) {
        try {
            if (file.exists()) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    if (files == null || files.length == 0) {
                        file.delete();
                        return;
                    }
                    for (File child : files)
                        deleteFile(child);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads this app's launcher icon for the progress notification. A lookup failure is ignored
     * and leaves info null.
     */
    private Bitmap getAppIconBitmap(Context context) {
        PackageManager pm = null;
        ApplicationInfo info = null;
        try {
            pm = context.getPackageManager();
            info = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return toBitmap(pm.getApplicationIcon(info));
    }

    /**
     * A BitmapDrawable's bitmap is returned as is. Any other drawable, such as an adaptive icon,
     * is drawn onto a new ARGB bitmap at its intrinsic size.
     */
    private Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Callbacks from a worker arrive on mHandler's thread. A cached path and a rejected URL are
     * reported directly on the thread that called downLod.
     */
    public interface DownListener {
        void onDownloadSuccess(String path);

        void onDownloadFail(String msg);
    }
}
