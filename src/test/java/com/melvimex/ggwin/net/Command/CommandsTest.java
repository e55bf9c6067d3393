/*
 * Robolectric tests for the network commands against a MockWebServer with queued answers, each
 * answer consumed by the next request in order. Most commands are called synchronously. The file
 * download and the purchase order upload finish later, so those tests poll through waitFor, which
 * also runs the main looper where their results are posted. setUp resets the shared AppState
 * fields the tests change, since the singleton survives between tests.
 */
package com.melvimex.ggwin.net.Command;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;

import com.melvimex.ggwin.Tls;
import com.melvimex.ggwin.events.DownloadFinishedEvent;
import com.melvimex.ggwin.net.CommandResult.VersionResult;
import com.melvimex.ggwin.utils.AppState;
import com.melvimex.ggwin.utils.Platform;
import com.melvimex.ggwin.utils.TaskStatus;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    /**
     * Full answer to the WIN config query; %s is filled with extra fields placed after
     * asset_enabled, such as candidates, or with an empty string for none.
     */
    private static final String WIN_CONFIG = "{\"data\":{\"Config\":{\"app_setting\":{\"android_v2\":{"
            + "\"app_newest_version\":\"1.2\",\"app_require_version\":\"1.0\",\"app_newest_download\":\"http://d/app\","
            + "\"asset_newest_version\":\"7\",\"asset_require_version\":\"5\",\"asset_newest_download\":\"http://d/asset\","
            + "\"asset_newest_hashtable\":\"http://d/hash\",\"asset_enabled\":true%s}}}}}";

    private final MockWebServer server = new MockWebServer();
    private Application app;
    private AppState state;
    private String url;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        state = AppState.getInstance();
        state.init(app);
        state.platform = Platform.WIN;
        state.includeCandidates = false;
        // Local candidate pairs are cleared so one test's override does not affect the next.
        state.candidateVersions.assetVersion = "";
        state.candidateVersions.assetDownload = "";
        state.uploadProgress = 0;
        url = server.url("/").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about ten seconds, idling the main looper each
     * round so posted callbacks run; the final idle runs them even if the loop ran out.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void pingIsReachableOnlyWhenTheServerAnswersPong() throws Exception {
        // Three answers in order, PONG, another word and a server error, and only the first counts
        // as reachable.
        server.enqueue(new MockResponse().setBody("{\"data\":{\"Ping\":\"PONG\"}}"));
        server.enqueue(new MockResponse().setBody("{\"data\":{\"Ping\":\"PANG\"}}"));
        server.enqueue(new MockResponse().setResponseCode(500));

        assertTrue(new PingCommand(url).checkPing().reachable);
        RecordedRequest request = server.takeRequest();
        assertEquals("/APIV2/GraphQL", request.getPath());
        // The ping goes out as a GraphQL body whose query is exactly { Ping }.
        assertEquals("{ Ping }", new JSONObject(request.getBody().readUtf8()).getString("query"));
        assertFalse(new PingCommand(url).checkPing().reachable);
        assertFalse(new PingCommand(url).checkPing().reachable);
    }

    @Test
    public void healthCheckCountsAny2xx() {
        // Any 2xx counts, even a 204 with no body, while 503 does not.
        server.enqueue(new MockResponse().setResponseCode(204));
        server.enqueue(new MockResponse().setResponseCode(503));

        assertTrue(new HealthCheckCommand(url).checkHealth().reachable);
        assertFalse(new HealthCheckCommand(url).checkHealth().reachable);
    }

    @Test
    public void winVersionCheckAsksCandidatesAndLocalPairsOverrideTheServers() throws Exception {
        state.includeCandidates = true;
        // A local asset version and download form a pair that replaces the server's asset
        // candidate 8, while the app candidate 1.3 still comes from the server because no local
        // app pair is set.
        state.candidateVersions.assetVersion = "9";
        state.candidateVersions.assetDownload = "http://local/asset";
        server.enqueue(new MockResponse().setBody(String.format(WIN_CONFIG,
                ",\"app_candidate_version\":\"1.3\",\"asset_candidate_version\":\"8\",\"asset_candidate_download\":\"http://d/a8\"")));

        VersionResult result = new VersionCheckCommand(url).checkVersion();

        assertEquals(VersionResult.Status.OK, result.status);
        assertEquals("1.2", result.appNewestVersion);
        assertEquals("5", result.assetRequiredVersion);
        assertTrue(result.assetEnabled);
        assertEquals("1.3", result.appCandidateVersion);
        assertEquals("9", result.assetCandidateVersion);
        assertEquals("http://local/asset", result.assetCandidateDownload);
        String query = new JSONObject(server.takeRequest().getBody().readUtf8()).getString("query");
        // With candidates on, the WIN query names the android_v2 node and asks for candidate
        // fields such as asset_candidate_hashtable.
        assertTrue(query.contains("android_v2") && query.contains("asset_candidate_hashtable"));
    }

    @Test
    public void otherPlatformsAskTheCamelCaseSchema() throws Exception {
        // PC2C makes the command send the camelCase query and read data.config.appConfig.android
        // instead.
        state.platform = Platform.PC2C;
        server.enqueue(new MockResponse().setBody("{\"data\":{\"config\":{\"appConfig\":{\"android\":{"
                + "\"appNewestVersion\":\"2.0\",\"appRequiredVersion\":\"1.9\",\"appNewestDownload\":\"a\","
                + "\"assetNewestVersion\":\"3\",\"assetRequiredVersion\":\"2\",\"assetNewestDownload\":\"b\","
                + "\"assetNewestHashtable\":\"c\",\"assetEnabled\":false}}}}}"));

        VersionResult result = new VersionCheckCommand(url).checkVersion();

        assertEquals(VersionResult.Status.OK, result.status);
        assertEquals("2.0", result.appNewestVersion);
        assertEquals("c", result.assetNewestHashtable);
        assertFalse(result.assetEnabled);
        assertTrue(new JSONObject(server.takeRequest().getBody().readUtf8()).getString("query").contains("appConfig"));
    }

    @Test
    public void versionCheckFailsOnAMissingFieldOrAServerError() {
        // Removing asset_enabled leaves a required field missing, which must yield FAILED just
        // like the 500 that follows.
        server.enqueue(new MockResponse().setBody(String.format(WIN_CONFIG, "").replace(",\"asset_enabled\":true", "")));
        server.enqueue(new MockResponse().setResponseCode(500));

        assertEquals(VersionResult.Status.FAILED, new VersionCheckCommand(url).checkVersion().status);
        assertEquals(VersionResult.Status.FAILED, new VersionCheckCommand(url).checkVersion().status);
    }

    @Test
    public void fileListIsReturnedOnlyWithTopLevelFiles() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"path\":\"/p\",\"files\":{\"a.txt\":\"f0\"}}"));
        // The second answer has no top-level files object, so fetchFileList returns null instead
        // of a partial list.
        server.enqueue(new MockResponse().setBody("{\"path\":\"/p\"}"));

        JSONObject list = new FileListFetcher(url + "manifest.json").fetchFileList();
        assertEquals("f0", list.getJSONObject("files").getString("a.txt"));
        assertNull(new FileListFetcher(url + "manifest.json").fetchFileList());
    }

    /**
     * EventBus subscriber that keeps the last event; volatile so the polling test thread sees an
     * event set by whichever thread posts it.
     */
    public static class DownloadListener {
        volatile DownloadFinishedEvent event;

        @Subscribe
        public void onDownloadFinished(DownloadFinishedEvent event) {
            this.event = event;
        }
    }

    @Test
    public void fileDownloaderSavesOverHttpsAndPostsTheEvent() throws Exception {
        // HTTPS here checks that the downloader works with the test certificate from Tls.
        Tls.useHttps(server);
        server.enqueue(new MockResponse().setBody("video bytes"));
        File target = new File(app.getFilesDir(), "video.mp4");
        DownloadListener listener = new DownloadListener();
        EventBus.getDefault().register(listener);
        try {
            new FileDownloader(server.url("/video.mp4").toString(), target.getPath()).startDownload();
            // The download runs in the background and signals completion only through the event,
            // so the test waits for it.
            waitFor(() -> listener.event != null);
        } finally {
            // Unregistering in finally keeps the listener from receiving events in other tests.
            EventBus.getDefault().unregister(listener);
        }

        assertEquals(target.getPath(), listener.event.filePath);
        assertEquals("video bytes", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void logPusherPostsOneJsonEntryToTheLogHost() throws Exception {
        MockWebServer logs = new MockWebServer();
        Tls.useHttps(logs);
        logs.enqueue(new MockResponse().setBody("ok"));
        // Started on the loopback address at the default HTTPS port, where the test expects the
        // pushed log line to arrive.
        logs.start(InetAddress.getByName("127.0.0.1"), 443);
        try {
            assertTrue(new LogPusher("ggwin", "net", "info", "hello").sendLog());
            // The body is one JSON entry carrying the project name and the message passed to the
            // constructor.
            JSONObject entry = new JSONObject(logs.takeRequest().getBody().readUtf8());
            assertEquals("ggwin", entry.getString("projectName"));
            assertEquals("hello", entry.getString("msg"));
        } finally {
            logs.shutdown();
        }
    }

    /**
     * Shared upload setup: points the server setting here, sets token and order, writes a small
     * video and queues one answer, then resets uploadStatus to null and waits until the upload
     * sets it.
     */
    private File uploadVideo(String serverAnswer, int code) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("value/server/urls", url).commit();
        state.authToken = "token-1";
        state.orderUuid = "order-1";
        File video = new File(app.getFilesDir(), "order.mp4");
        Files.write(video.toPath(), "video bytes".getBytes(StandardCharsets.UTF_8));
        server.enqueue(new MockResponse().setResponseCode(code).setBody(serverAnswer));
        state.uploadStatus = null;
        // uploadPurchaseOrder returns false at once; the outcome only appears later in
        // uploadStatus.
        assertFalse(new PurchaseOrderUpload(video.getPath()).uploadPurchaseOrder());
        waitFor(() -> state.uploadStatus != null);
        return video;
    }

    @Test
    public void purchaseOrderUploadSendsTheFileWithTheToken() throws Exception {
        // This 408 is queued before the success, so the first request gets it and the upload must
        // try again; the second recorded request is the one checked.
        server.enqueue(new MockResponse().setResponseCode(408));
        uploadVideo("{\"data\":{\"investor\":{\"uploadPurchaseOrderFile\":{\"success\":true}}}}", 200);

        assertEquals(TaskStatus.FINISHED, state.uploadStatus);
        // A finished upload leaves progress at exactly 1.0.
        assertEquals(1.0f, state.uploadProgress, 0f);
        server.takeRequest();
        RecordedRequest request = server.takeRequest();
        assertEquals("/APIV2/GraphQL", request.getPath());
        assertEquals("Bearer token-1", request.getHeader("Authorization"));
        String body = request.getBody().readUtf8();
        assertTrue(body.contains("\"orderUuid\":\"order-1\""));
        // The multipart map ties part 1 to variables.input.file, the GraphQL multipart request
        // layout for file uploads.
        assertTrue(body.contains("{\"1\":[\"variables.input.file\"]}"));
        assertTrue(body.contains("video bytes"));
    }

    @Test
    public void purchaseOrderUploadKeepsTheGraphQlErrorOrTheStatus() throws Exception {
        // With two GraphQL errors, only the first message is kept as uploadError.
        uploadVideo("{\"errors\":[{\"message\":\"no such order\"},{\"message\":\"second\"}]}", 200);
        assertEquals(TaskStatus.FAILED, state.uploadStatus);
        assertEquals("no such order", state.uploadError);

        // A 500 with an empty body is reported as code and reason phrase, here "500 Server Error".
        uploadVideo("", 500);
        assertEquals(TaskStatus.FAILED, state.uploadStatus);
        assertEquals("500 Server Error", state.uploadError);
    }
}
