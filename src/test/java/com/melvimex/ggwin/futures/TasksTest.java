/*
 * Robolectric tests for the background tasks, each run against a MockWebServer whose dispatcher
 * serves the bytes stored in files by request path and answers 404 otherwise. Tests register files
 * before calling a task, then check the folders it leaves in the asset cache, the requests the
 * server saw, and shared AppState fields. setUp resets the platform and candidate flag on the
 * shared singleton so earlier tests do not leak into later ones.
 */
package com.melvimex.ggwin.futures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.preference.PreferenceManager;

import com.melvimex.ggwin.net.CommandResult.VersionResult;
import com.melvimex.ggwin.utils.AppState;
import com.melvimex.ggwin.utils.FileUtils;
import com.melvimex.ggwin.utils.LoadMode;
import com.melvimex.ggwin.utils.Platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    private final MockWebServer server = new MockWebServer();
    private final Map<String, byte[]> files = new HashMap<>();
    private Application app;
    private AppState state;
    private String baseUrl;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        state = AppState.getInstance();
        state.init(app);
        state.platform = Platform.WIN;
        state.includeCandidates = false;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                byte[] body = files.get(request.getPath());
                return body == null ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setBody(new Buffer().write(body));
            }
        });
        // The trailing slash is removed because tasks append paths that begin with a slash, as in
        // baseUrl + "/asset-v2.zip".
        baseUrl = server.url("").toString().replaceAll("/$", "");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry entry = new ZipEntry(name);
            // A fixed entry time makes the bytes depend only on name and text, so two packs with
            // the same text have the same SHA-1.
            entry.setTime(0);
            zip.putNextEntry(entry);
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void commandTaskGivesTheCheckResultOrTimeout() throws Exception {
        String url = baseUrl + "/";
        // No file is registered, so the GraphQL POST gets a 404 and the task reports FAILED well
        // within its 5000 limit.
        assertEquals(VersionResult.Status.FAILED, new CommandTask(url, 5000).call().status);
        assertEquals("/APIV2/GraphQL", server.takeRequest().getPath());

        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every answer now arrives after two seconds, longer than the 200 limit below, so
                // the task reports TIMEOUT.
                return new MockResponse().setBody("{}").setBodyDelay(2, TimeUnit.SECONDS);
            }
        });
        assertEquals(VersionResult.Status.TIMEOUT, new CommandTask(url, 200).call().status);
    }

    @Test
    public void pingTaskRunsTheUploadWithALimit() throws Exception {
        // A GraphQL answer without errors is served and the server setting points here, so the
        // upload request reaches this server.
        files.put("/APIV2/GraphQL", "{\"data\":{}}".getBytes(StandardCharsets.UTF_8));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("value/server/urls", baseUrl + "/").commit();
        state.authToken = "token-2";
        File video = new File(app.getFilesDir(), "ping.mp4");
        Files.write(video.toPath(), new byte[]{1, 2, 3});

        // Threads alive before the call are recorded, so only pool threads started by the task are
        // checked to end within two seconds.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // call() returns false; the recorded request must carry the AppState token as a Bearer
        // Authorization header.
        assertFalse(new PingTask(video.getPath(), 5).call());
        assertEquals("Bearer token-2", server.takeRequest(5, TimeUnit.SECONDS).getHeader("Authorization"));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void builtinBundleIsExtractedAndReExtractedOnChecksumMismatch() throws Exception {
        // The builtin tag comes from the app's own asset zip, so no server file is needed.
        File dir = new AssetBundleExtractor(app, "builtin", baseUrl, LoadMode.HARD).call();

        assertEquals(new File(state.getAssetCacheDir(), "asset_builtin"), dir);
        File logo = new File(dir, "images/logo.png");
        assertTrue(logo.isFile());
        // The checksum file holds the SHA-1 of asset_bundle.zip, which a later call compares
        // against.
        assertEquals(FileUtils.computeChecksum(app.getAssets().open("asset_bundle.zip")), read(new File(dir, "checksum")));

        // A stale checksum plus a stray file show that a mismatch clears the folder and extracts
        // again rather than merging.
        FileUtils.writeString(new File(dir, "checksum"), "stale");
        File stray = new File(dir, "stray.txt");
        FileUtils.writeString(stray, "left over");
        assertEquals(dir, new AssetBundleExtractor(app, "builtin", baseUrl, LoadMode.HARD).call());
        assertFalse(stray.exists());
        assertTrue(logo.isFile());
    }

    @Test
    public void otherTagIsDownloadedAsAssetZip() throws Exception {
        // A non-builtin tag is fetched as <baseUrl>/asset-<tag>.zip, so v2 maps to /asset-v2.zip.
        files.put("/asset-v2.zip", zip("data/level.txt", "level 2"));

        File dir = new AssetBundleExtractor(app, "v2", baseUrl, LoadMode.HARD).call();

        assertEquals("asset_v2", dir.getName());
        assertEquals("level 2", read(new File(dir, "data/level.txt")));
        // The downloaded zip is not left in the cache after extraction.
        assertFalse(new File(state.getAssetCacheDir(), "asset-v2.zip").exists());
    }

    @Test
    public void softModeFallsBackToTheInstalledTagOrFails() throws Exception {
        // SOFT with a missing v3 falls back to the installed tag, builtin by default, without any
        // request.
        File dir = new AssetBundleExtractor(app, "v3", baseUrl, LoadMode.SOFT).call();
        assertEquals("asset_builtin", dir.getName());
        assertEquals(0, server.getRequestCount());

        // The installed tag is now v4, which is not on the device either, so SOFT has nothing to
        // fall back to.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("value/asset/installed", "v4").commit();
        try {
            new AssetBundleExtractor(app, "v3", baseUrl, LoadMode.SOFT).call();
            fail();
        } catch (Exception e) {
            assertEquals("Load asset failed", e.getMessage());
        }
    }

    /**
     * Builds a manifest from alternating path and text arguments and serves each pack at
     * /p/android-prod-abc-<sha1>.zip, the URL built from path, platformName, envType and gitSha.
     */
    private JSONObject manifest(String... pathsAndTexts) throws Exception {
        JSONObject entries = new JSONObject();
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            byte[] pack = zip("content", pathsAndTexts[i + 1]);
            String sha1 = FileUtils.computeChecksum(new ByteArrayInputStream(pack));
            files.put("/p/android-prod-abc-" + sha1 + ".zip", pack);
            entries.put(pathsAndTexts[i], sha1);
        }
        return new JSONObject().put("path", "/p").put("platformName", "android").put("envType", "prod")
                .put("gitSha", "abc").put("files", entries);
    }

    @Test
    public void manifestPacksAreDownloadedPrunedAndExtracted() throws Exception {
        // a.txt and dir/c.txt share the text "first" and so one pack, leaving two distinct packs.
        JSONObject manifest = manifest("a.txt", "first", "dir/b.txt", "second", "dir/c.txt", "first");
        // A pack the manifest does not name is placed first to check that it gets pruned.
        File old = new File(state.getHashPackDir(), "0000.zip");
        FileUtils.writeString(old, "old pack");

        File dir = new ManifestDiffDownloader(app, "v5", baseUrl, manifest, LoadMode.HARD).call();

        assertEquals(new File(state.getAssetCacheDir(), "asset_v5"), dir);
        assertEquals("first", read(new File(dir, "a.txt")));
        assertEquals("second", read(new File(dir, "dir/b.txt")));
        assertEquals("first", read(new File(dir, "dir/c.txt")));
        assertFalse(old.exists());
        // Two requests and two progress steps: one per distinct pack, not one per file.
        assertEquals(2, server.getRequestCount());
        assertEquals(2, state.progress.done);
    }

    @Test
    public void manifestPackWithAWrongSha1IsDeletedAndFails() throws Exception {
        JSONObject manifest = manifest("a.txt", "first");
        String sha1 = manifest.getJSONObject("files").getString("a.txt");
        // The served pack no longer matches the SHA-1 in the manifest, so verification fails.
        files.put("/p/android-prod-abc-" + sha1 + ".zip", zip("content", "tampered"));

        try {
            new ManifestDiffDownloader(app, "v6", baseUrl, manifest, LoadMode.HARD).call();
            fail();
        } catch (Exception e) {
            assertEquals("Hash-file verification failed: " + sha1 + ".zip", e.getMessage());
        }
        // The mismatching pack is removed instead of being kept for later runs.
        assertFalse(new File(state.getHashPackDir(), sha1 + ".zip").exists());
    }
}
