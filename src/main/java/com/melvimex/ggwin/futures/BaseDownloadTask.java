/*
 * Base for download jobs that yield a File. Subclasses call downloadFile, which saves a URL's body
 * under the asset cache folder from AppState, so AppState.init must have run before any download.
 */
package com.melvimex.ggwin.futures;

import com.melvimex.ggwin.utils.AppState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class BaseDownloadTask implements Callable<File> {

    /** One client for every download, so the hash packs of a manifest reuse its connections. */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * GETs url into fileName in the asset cache. Returns the file, or null for a non-2xx status or
     * an IOException.
     */
    protected File downloadFile(String url, String fileName) {
        // The target depends on fileName alone, so two downloads with the same name overwrite each
        // other.
        File file = new File(AppState.getInstance().getAssetCacheDir(), fileName);
        Request request = new Request.Builder().url(url).build();
        // try-with-resources closes the response on every path, including the early null return,
        // which releases its connection back to the shared client.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
            try (InputStream in = response.body().byteStream()) {
                // REPLACE_EXISTING lets a repeat download overwrite a file left by an earlier run
                // instead of failing with FileAlreadyExistsException.
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
