/*
 * Checks, against a local MockWebServer, that ConnectionTester records the status code or the
 * error of a `{ Ping }` GraphQL request and gives up on an answer that comes too slowly. It also
 * checks that the crash report sender posts one JSON log entry to ACRA's formUri, built from the
 * project and tag in the default shared preferences. Robolectric supplies the Application, and
 * setUp initialises the AppState singleton before each test because the expected User-Agent comes
 * from it. Each test queues its answers on the server field, and tearDown shuts that server down.
 */
package com.melvimex.ggwin.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.melvimex.ggwin.utils.AppState;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.ReportSender;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetTest {

    /**
     * JUnit 4 makes a new NetTest for each test method, so every test gets its own server with an
     * empty queue of answers.
     */
    private final MockWebServer server = new MockWebServer();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppState.getInstance().init(app);
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when an assertion fails, so a failing test does not leave the server's port
        // open.
        server.shutdown();
    }

    @Test
    public void connectionTesterRecordsTheCodeOrTheError() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(201).setBody("{\"data\":{\"Ping\":\"PONG\"}}"));
        String homepage = server.url("").toString().replaceAll("/$", "");

        JSONObject result = new ConnectionTester().testConnection(homepage);

        // A 201 rather than 200 shows that the actual status code is stored as the server sent it,
        // not only a success flag.
        assertEquals(201, result.getInt("code"));
        assertFalse(result.has("error"));
        assertTrue(result.getLong("duration") >= 0);
        RecordedRequest request = server.takeRequest();
        assertEquals("/APIV2/GraphQL", request.getPath());
        assertEquals("ConnectionTester/1.0 " + AppState.getInstance().getClientInfo(), request.getHeader("User-Agent"));
        assertEquals("{ Ping }", new JSONObject(request.getBody().readUtf8()).getString("query"));

        // With the server closed the connection is refused, so the result holds code 0 and an
        // error instead of an exception escaping.
        server.shutdown();
        result = new ConnectionTester().testConnection(homepage);
        assertEquals(0, result.getInt("code"));
        assertTrue(result.has("error"));

        // Each header line comes within the read timeout, but the whole answer outlasts the wait.
        try (ServerSocket slow = new ServerSocket(0)) {
            // A raw socket is used so that the status line, header and blank line each arrive
            // after a 1.5 s pause, 4.5 s in all; no single read waits longer than 1.5 s.
            new Thread(() -> {
                try (Socket socket = slow.accept()) {
                    for (String part : new String[]{"HTTP/1.1 200 OK\r\n", "Content-Length: 0\r\n", "\r\n"}) {
                        Thread.sleep(1500);
                        socket.getOutputStream().write(part.getBytes(StandardCharsets.UTF_8));
                    }
                } catch (Exception ignored) {
                }
            }).start();
            // A slow answer gives null, not a JSON object with an error, which sets a timeout
            // apart from the refused connection above.
            assertNull(new ConnectionTester().testConnection("http://127.0.0.1:" + slow.getLocalPort()));
        }
    }

    @Test
    public void crashReportIsPostedToFormUriWithTheConfiguredProject() throws Exception {
        // commit() writes at once, so the sender created below already sees the project "ggwin"
        // and the tag "phone", which it joins into "ggwin-phone-crash".
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("value/report/proj", "ggwin").putString("value/report/tag", "phone").commit();
        server.enqueue(new MockResponse().setBody("stored"));
        CrashReportData report = new CrashReportData();
        report.putString(ReportField.STACK_TRACE, "java.lang.IllegalStateException: boom");
        report.putString(ReportField.USER_EMAIL, "player@example.com");

        ReportSender sender = new CrashReportSenderFactory()
                .create(app, new ConfigurationBuilder(app).setFormUri(server.url("/crash").toString()).build());
        sender.send(app, report);

        // Blocks until the sender's request reaches the server, so the checks below see the
        // finished post.
        RecordedRequest request = server.takeRequest();
        assertEquals("/crash", request.getPath());
        JSONObject entry = new JSONObject(request.getBody().readUtf8());
        assertEquals("ggwin", entry.getString("projectName"));
        assertEquals("ggwin-phone-crash", entry.getString("tag"));
        assertEquals("error", entry.getString("level"));
        assertTrue(entry.getString("msg").contains("boom"));
        assertFalse(entry.getString("msg").contains("player@example.com"));
    }
}
