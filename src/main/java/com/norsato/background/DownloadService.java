/*
 * Downloads one APK at a time into memory over HTTP and writes it to external storage, reporting
 * through DownloadHandler to the DownloadCallback a client sets via DownloadBinder. startDownload
 * uses the id, the storage state, an existing file and the state field to choose among reporting
 * completion, retrying a save, or starting a DownloadThread; the thread fills buffer and then
 * calls saveApk. state holds the phase: 0 idle or reset, -3 downloading, -4 data received or save
 * failed, -5 saving, -1 saved. After a failed attempt, downloadedBytes and buffer remain, so
 * another startDownload with the same id resumes with a Range request.
 */
package com.norsato.background;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.tern.cache.StringUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class DownloadService extends Service {
    /**
     * Holds every byte received for the current downloadId. It is replaced when the id changes and
     * nulled on destroy or after a save, which also ends DownloadThread's read loop.
     */
    private ByteArrayOutputStream buffer;
    private String downloadId;
    private int downloadedBytes;
    private String url;
    /**
     * Taken only from the first response, so a resumed partial response cannot shrink it; saveApk
     * compares it with the buffer size.
     */
    private int totalBytes;
    private DownloadThread downloadThread;
    private DownloadBinder binder = new DownloadBinder();
    DownloadCallback callback;
    private Handler handler = new DownloadHandler(this);
    /**
     * Volatile because the binder caller and DownloadThread both read and write it.
     */
    private volatile int state;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * 下载成功，保存Apk
     */
    private void saveApk() {
        if (isStorageMounted() && buffer != null) {
            FileOutputStream fos = null;
            try {
                state = -5;
                byte[] data = buffer.toByteArray();
                buffer.close();
                // A short body, such as 900 of 1000 bytes, is reported as failure 1, and
                // downloadId is cleared so the next startDownload with that id resets and starts
                // from zero.
                if (data.length != totalBytes) {
                    downloadId = null;
                    handler.sendEmptyMessage(1);
                } else {
                    // Written under a .tmp name and renamed only when complete, so the final path,
                    // which startDownload treats as a finished download, never holds a partial
                    // file.
                    File file = new File(apkPath(downloadId) + ".tmp");
                    fos = new FileOutputStream(file);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    bos.write(data);
                    bos.flush();
                    bos.close();
                    File apkFile = new File(file.getAbsolutePath().replace(".tmp", ""));
                    if (file.renameTo(apkFile)) {
                        state = -1;
                        Message msg = new Message();
                        msg.what = 4;
                        msg.obj = apkFile.getAbsolutePath();
                        handler.sendMessage(msg);
                    } else {
                        throw new IOException("rename failed: " + file);
                    }
                }
                // 保存失败时保留数据，重试时再次保存
                buffer = null;
            } catch (IOException e) {
                // Leaves state at -4, so the next startDownload with the same id calls saveApk
                // again instead of downloading.
                state = -4;
                handler.sendEmptyMessage(2);
                StringUtil.LOG.error(e, e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        StringUtil.LOG.error(e, e);
                    }
                }
            }

        } else {
            // Reached when storage is unmounted or no buffer exists; both cases are reported as
            // storage unavailable.
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * 判断SDCard是否已经挂载
     * 
     * @return 外部存储是否挂载
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * For example, downloadId "12" gives the external storage directory followed by /gtg12.apk.
     */
    private static String apkPath(final String downloadId) {
        return Environment.getExternalStorageDirectory() + File.separator + "gtg" + downloadId + ".apk";
    }

    @Override
    public void onDestroy() {
        // Cancelling first makes the thread's abort path return without touching state; then the
        // buffer and callback are released.
        if (downloadThread != null) {
            downloadThread.cancel();
            downloadThread = null;
        }
        if (buffer != null) {
            try {
                buffer.close();
            } catch (IOException e) {
                StringUtil.LOG.error(e, e);
            } finally {
                buffer = null;
            }
        }
        callback = null;
        super.onDestroy();
    }

    public interface DownloadCallback {
        /**
         * 下载进度
         * 
         * @param percent - 下载百分比
         */
        void onProgress(int percent);

        /**
         * Storage无效，文件无法保存
         */
        void onStorageUnavailable();

        /**
         * 下载完成
         * 
         * @param path
         */
        void onDownloadComplete(String path);

        void onDownloadFailed();
    }

    /**
     * Passing null to setCallback stops updates, because DownloadHandler drops messages while
     * callback is null.
     */
    public final class DownloadBinder extends Binder {
        /**
         * 设置下载回调，客户端可以得到下载进度。
         * 
         * @param callback -
         */
        public final void setCallback(DownloadCallback callback) {
            DownloadService.this.callback = callback;
        }

        /**
         * 启动下载。下载结果通过 {@link DownloadCallback#onDownloadComplete(String)} 方法通知 download成功
         * 
         * @param url -
         * @param downloadId -
         */
        public final void startDownload(String url, final String downloadId) {
            // downloadId must be non-null because equals is called on it.
            DownloadService service = DownloadService.this;
            // 重新下载
            if (!downloadId.equals(service.downloadId)) {
                // A new id cancels any running thread and resets url, counters and buffer; the
                // same id keeps them so an interrupted download can resume.
                service.url = url;
                service.downloadId = downloadId;
                service.state = 0;
                // 停止以前的下载
                if (service.downloadThread != null) {
                    service.downloadThread.cancel();
                    service.downloadThread = null;
                }
                if (service.buffer != null) {
                    try {
                        service.buffer.close();
                    } catch (IOException e) {
                        StringUtil.LOG.error(e, e);
                    }
                }
                service.downloadedBytes = 0;
                service.totalBytes = 0;
                service.buffer = new ByteArrayOutputStream();
            }
            // 开始下载
            if (!isStorageMounted()) {
                service.handler.sendEmptyMessage(2); // storage not
                // mounted
            } else if (new File(apkPath(downloadId)).exists()) {
                // 下载已完成
                Message msg = new Message();
                // An existing final file is reported as complete without any network access.
                msg.what = 4;
                msg.obj = apkPath(downloadId);
                service.handler.sendMessage(msg);
            } else if (-4 == service.state) {
                // 下载数据已完成，保存Apk
                service.saveApk();
            } else if (service.state != -3 && service.downloadThread == null) {
                // A thread starts only when none exists and state is not -3; otherwise the call
                // changes nothing more.
                service.downloadThread = service.new DownloadThread();
                service.downloadThread.start();
            }
        }

    }

    final class DownloadThread extends Thread {
        HttpGet request;
        long lastProgressTime = 0;
        volatile boolean cancelled;

        @Override
        public final void run() {
            try {
                // -3 blocks startDownload from starting a second thread while this one reads.
                state = -3;
                HttpClient client = GtgUtil.createHttpClient(getApplicationContext());
                HttpGet request = new HttpGet(url);
                this.request = request; // 保存以便cancel时中断请求
                if (downloadedBytes != 0) {
                    // For example, after 5000 bytes the header is "bytes=5000-", and new bytes are
                    // appended to the retained buffer.
                    request.setHeader("Range", "bytes=" + downloadedBytes + "-");
                }
                HttpResponse response = client.execute(request);

                HttpEntity httpEntity = response.getEntity();
                if (totalBytes == 0) {
                    // getContentLength returns a long that is cast to int.
                    totalBytes = (int) httpEntity.getContentLength();
                }
                InputStream is = httpEntity.getContent();
                int bytesReceived = 0;
                byte[] data = new byte[1024];
                ByteArrayOutputStream out;
                // The loop also ends once buffer has been nulled by onDestroy or a save; out holds
                // the buffer read on this pass.
                while (-1 != (bytesReceived = is.read(data)) && (out = buffer) != null) {
                    out.write(data, 0, bytesReceived);
                    downloadedBytes += bytesReceived;
                    // Progress is sent at most once a second, but the chunk that reaches
                    // totalBytes is always reported when a callback is set.
                    if (callback == null
                            || (SystemClock.elapsedRealtime() - lastProgressTime < 1000L && downloadedBytes != totalBytes)) {
                        // continue
                    } else {
                        Message msg = new Message();
                        // For example, 512000 of 1024000 bytes gives 50; multiplying as long keeps
                        // downloadedBytes*100 from overflowing int beyond about 21 MB.
                        msg.arg1 = (int) (downloadedBytes * 100L / totalBytes);
                        msg.what = 3;
                        handler.sendMessage(msg);
                        lastProgressTime = SystemClock.elapsedRealtime();
                    }
                }
                is.close();
                state = -4;
                saveApk();
            } catch (IOException e) {
                // cancel aborts the request, which makes the read throw; returning here also skips
                // clearing downloadThread, which may already refer to a replacement thread.
                if (cancelled) {
                    return; // 已被新的下载或服务销毁取消，不再改动下载状态
                }
                // Other failures reset state to 0 but keep downloadedBytes and buffer, so a later
                // startDownload with the same id resumes.
                state = 0;
                cancel();
                if (handler != null) {
                    handler.sendEmptyMessage(1);
                }
                StringUtil.LOG.error(e, e);
            }
            // Clearing this lets a later startDownload create a new thread.
            downloadThread = null;
        }

        /**
         * Aborting the HttpGet unblocks the read in run so the thread can end.
         */
        public final void cancel() {
            cancelled = true;
            if (request != null) {
                request.abort();
                request = null;
            }
            state = 0;
        }
    }
}
