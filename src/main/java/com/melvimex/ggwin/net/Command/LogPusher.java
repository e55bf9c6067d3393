/*
 * Sends one log entry, with projectName, level, tag and msg, as JSON to a fixed endpoint,
 * synchronously on the calling thread.
 */
package com.melvimex.ggwin.net.Command;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class LogPusher extends Command {

    public LogPusher(String projectName, String tag, String level, String msg) {
        this.projectName = projectName;
        this.tag = tag;
        this.level = level;
        this.msg = msg;
    }


    private final String projectName;
    private final String tag;
    private final String level;
    private final String msg;

    /**
     * Returns true once the request has finished and its response body has been read, whatever the
     * HTTP status. A JSONException or IOException gives false.
     */
    public Boolean sendLog() {
        Boolean result = false;

        try {
            String url = "https://logs.example";

            // The double-brace initializer makes an anonymous JSONObject subclass; a JSONException
            // from put propagates out of the initializer to the catch below.
            JSONObject json = new JSONObject() {{
                put("projectName", projectName);
                put("level", level);
                put("tag", tag);
                put("msg", msg);
            }};

            postJson(url, json.toString());
            result = true;
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    String postJson(String url, String json) throws IOException {
        // This builds a new default OkHttpClient, so the inherited client's SSL and timeout
        // settings do not apply to log posts.
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(jsonMediaType, json);
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.post(body);
        Request request = builder.build();
        return client.newCall(request).execute().body().string();
    }
}
