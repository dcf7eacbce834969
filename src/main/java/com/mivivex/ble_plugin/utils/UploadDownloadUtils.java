/*
 * Fetches a file over HTTP on a new thread and writes it to the external storage root, reporting
 * percent progress and then one success or failure through uni-app callbacks. All three callbacks
 * are invoked from that worker thread, not the UI thread.
 */
package com.mivivex.ble_plugin.utils;

import android.os.Environment;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class UploadDownloadUtils {

    private static final UploadDownloadUtils INSTANCE = new UploadDownloadUtils();

    public static UploadDownloadUtils getInstance() {
        return INSTANCE;
    }

    /** Saves the document at URL path as fileName in external storage, on a worker thread. */
    public void downloadDocument(String machineId, String fileName, String path, UniJSCallback success, UniJSCallback failure, UniJSCallback progress) {
        new Thread(() -> {
            Map<String, Object> map = new HashMap<>();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
                // Any status other than 200 becomes an IOException, so it takes the same failure
                // path as network and file errors.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // This is -1 when the server sends no length, and then no progress is reported at
                // all.
                long total = connection.getContentLengthLong();
                File dir = Environment.getExternalStorageDirectory();
                dir.mkdirs();
                File file = new File(dir, fileName);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long read = 0;
                    int percent = -1;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        read += n;
                        // Progress fires only when the whole-number percent changes. For example,
                        // if the first read of a 50,000-byte body fills the 8192-byte buffer, it
                        // reports 8192*100/50000 = 16.
                        if (total > 0 && read * 100 / total != percent) {
                            percent = (int) (read * 100 / total);
                            // invokeAndKeepAlive keeps the progress callback usable for further
                            // calls, unlike invoke, which is used for the final result.
                            progress.invokeAndKeepAlive(percent);
                        }
                    }
                }
                map.put("path", file.getAbsolutePath());
                success.invoke(map);
            } catch (Exception e) {
                // Failures of every kind reach the page as code 2000 with a fixed prefix followed
                // by the exception's message.
                map.put("code", 2000);
                map.put("message", "下载失败：" + e.getMessage());
                failure.invoke(map);
            }
        }).start();
    }
}
