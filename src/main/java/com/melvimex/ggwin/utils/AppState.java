/*
 * Process-wide singleton mixing settings-backed lookups with mutable fields that commands and
 * tasks write and read, such as the token, upload status and download progress. Folders are
 * created under the app's files directory on each access. Settings are read live through
 * ConfigRegistry, so a preference committed after init is still seen.
 */
package com.melvimex.ggwin.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;

/**
 * The state that the commands and tasks share. init(Context) must run first: it sets the folders,
 * the client info and the settings, which are read through ConfigRegistry.
 */
public class AppState {

    /** Tag of the bundle shipped as assets/asset_bundle.zip. */
    public static final String BUILTIN_BUNDLE_TAG = "builtin";

    private static final AppState instance = new AppState();

    public Platform platform = Platform.WIN;
    public String authToken;
    public String orderUuid;
    public boolean includeCandidates;
    public final CandidateVersions candidateVersions = new CandidateVersions();
    public TaskStatus uploadStatus;
    public String uploadError;
    public float uploadProgress;
    public final Progress progress = new Progress();

    private File filesDir;
    private String clientInfo;

    public static AppState getInstance() {
        return instance;
    }

    /**
     * ConfigRegistry is initialised first because getServerUrls and getInstalledBundleTag read
     * through it.
     */
    public void init(Context context) {
        ConfigRegistry.getInstance().init(context);
        filesDir = context.getFilesDir();
        String version = "";
        try {
            // If the package lookup fails, version stays empty and clientInfo has nothing between
            // the slash and the opening parenthesis.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        clientInfo = context.getPackageName() + "/" + version + " (" + Build.MANUFACTURER + " " + Build.MODEL
                + "; Android " + Build.VERSION.RELEASE + ")";
    }

    /** The "value/server/urls" setting: the server URLs, separated by commas. */
    public ArrayList<String> getServerUrls() {
        ArrayList<String> urls = new ArrayList<>();
        // Empty pieces are dropped: "a,,b," gives [a, b], and an unset setting gives an empty list
        // rather than one empty URL.
        for (String url : ConfigRegistry.getInstance().getString("value/server/urls", "").split(",")) {
            if (!url.isEmpty()) {
                urls.add(url);
            }
        }
        return urls;
    }

    public File getAssetCacheDir() {
        return folder("asset_cache");
    }

    public File getHashPackDir() {
        return folder("hash_pack");
    }

    private File folder(String name) {
        File dir = new File(filesDir, name);
        // mkdirs runs on every call, so callers get an existing folder even if it was deleted in
        // between; its result is not checked.
        dir.mkdirs();
        return dir;
    }

    public String getBuiltinBundleTag() {
        return BUILTIN_BUNDLE_TAG;
    }

    /** The "value/asset/installed" setting, the builtin tag until the app sets another. */
    public String getInstalledBundleTag() {
        return ConfigRegistry.getInstance().getString("value/asset/installed", BUILTIN_BUNDLE_TAG);
    }

    public String getClientInfo() {
        return clientInfo;
    }

    /** Versions set on the device that override the server's candidates; empty means unset. */
    public static class CandidateVersions {
        public String appVersion = "";
        public String appDownload = "";
        public String assetVersion = "";
        public String assetDownload = "";
    }

    public static class Progress {
        /**
         * volatile so a thread polling the counts sees writes made by the worker thread.
         */
        public volatile int total;
        public volatile int done;

        /**
         * Resetting done lets a new job reuse the shared Progress without leftover counts.
         */
        public void setTotal(int total) {
            this.total = total;
            done = 0;
        }

        public void step() {
            done++;
        }
    }
}
