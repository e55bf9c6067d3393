/*
 * Manual end-to-end run against a running stub server, not a self-checking test. It pings, checks
 * versions, fetches a manifest, downloads and extracts its hash packs, prints each file and then
 * pushes one log line, printing results without assertions.
 */
package com.melvimex.ggwin;

import android.app.Application;
import android.preference.PreferenceManager;

import com.melvimex.ggwin.futures.ManifestDiffDownloader;
import com.melvimex.ggwin.net.Command.FileListFetcher;
import com.melvimex.ggwin.net.Command.LogPusher;
import com.melvimex.ggwin.net.Command.PingCommand;
import com.melvimex.ggwin.net.Command.VersionCheckCommand;
import com.melvimex.ggwin.net.CommandResult.VersionResult;
import com.melvimex.ggwin.utils.AppState;
import com.melvimex.ggwin.utils.FileUtils;
import com.melvimex.ggwin.utils.LoadMode;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs a few jobs against the stub server in stubs/ (see README):
 * mvn -B test -Dtest=Example [-Dstub.url=http://localhost:8080/]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        String url = System.getProperty("stub.url", "http://localhost:8080/");
        // The JVM reads these trust store properties for HTTPS, so they are set before any
        // request; the stub.truststore property overrides the default path under the temp folder.
        System.setProperty("javax.net.ssl.trustStore", System.getProperty("stub.truststore",
                new File(System.getProperty("java.io.tmpdir"), "ggwin-stub/truststore.p12").getPath()));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        Application app = RuntimeEnvironment.getApplication();
        // Committed before init so AppState.getServerUrls returns the stub's URL.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("value/server/urls", url).commit();
        AppState state = AppState.getInstance();
        state.init(app);
        // Candidate versions are requested too, so the printed candidate can be non-empty.
        state.includeCandidates = true;

        System.out.println("Ping " + url + ": reachable = " + new PingCommand(url).checkPing().reachable);

        VersionResult version = new VersionCheckCommand(url).checkVersion();
        System.out.println("Version check: " + version.status + ", app " + version.appNewestVersion
                + " (required " + version.appRequiredVersion + ", candidate " + version.appCandidateVersion
                + "), assets " + version.assetNewestVersion);

        JSONObject manifest = new FileListFetcher(url + "manifest.json").fetchFileList();
        File dir = new ManifestDiffDownloader(app, version.assetNewestVersion, url.replaceAll("/$", ""),
                manifest, LoadMode.HARD).call();
        System.out.println("Manifest loaded into " + dir + ":");
        Iterator<String> paths = manifest.getJSONObject("files").keys();
        while (paths.hasNext()) {
            String path = paths.next();
            // Each file's text is printed as is, so a file without a final newline runs into the
            // next line.
            System.out.print("  " + path + ": " + FileUtils.readString(new FileInputStream(new File(dir, path))));
        }

        System.out.println("Log line sent to https://logs.example: "
                + new LogPusher("ggwin", "example", "info", "example run finished").sendLog());
    }
}
