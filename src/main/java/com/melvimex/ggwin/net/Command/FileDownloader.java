/*
 * Copies one URL to a local file on AsyncTask's thread pool, then posts a DownloadFinishedEvent
 * with the target path on the default EventBus. The copy uses HttpsURLConnection directly, not the
 * inherited OkHttp client.
 */
package com.melvimex.ggwin.net.Command;

import android.os.AsyncTask;

import com.melvimex.ggwin.events.DownloadFinishedEvent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.EventBus;

public class FileDownloader extends Command {

    public FileDownloader(String url, String filePath) {
        this.url = url;
        this.filePath = filePath;
    }

    private final String url;
    private final String filePath;

    public void startDownload() {
        // THREAD_POOL_EXECUTOR lets several downloads run in parallel instead of on AsyncTask's
        // serial executor. The method returns at once.
        new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, filePath);
    }

    /**
     * The class is static, so it gets its URL and path through execute's arguments: params[0] is
     * the URL and params[1] is the file path.
     */
    static class DownloadTask extends AsyncTask<String, Void, Void> {

        private String url;
        private String filePath;

        @Override
        protected Void doInBackground(String... params) {
            url = params[0];
            filePath = params[1];

            try {
                HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15 * 1000);
                connection.setReadTimeout(15 * 1000);
                // Try-with-resources closes both streams, and the finally block disconnects even
                // when the copy fails. Each pass writes exactly length bytes, because the last
                // read may fill the 10 KB buffer only partly.
                try (InputStream inputStream = connection.getInputStream();
                     OutputStream outputStream = new FileOutputStream(filePath)) {
                    byte[] buffer = new byte[10 * 1024];
                    int length = 0;
                    while ((length = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // This runs on the main thread after doInBackground, so the event is posted even when
            // an IOException cut the download short.
            EventBus.getDefault().post(new DownloadFinishedEvent(filePath));
        }

    }

}
