/*
 * Fetches a URL with fetchBody and returns the parsed JSON only if it has a "files" key. It
 * returns null on an HTTP failure, a parse error or a missing key.
 */
package com.melvimex.ggwin.net.Command;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class FileListFetcher extends Command {

    public FileListFetcher(String url) {
        this.url = url;
    }

    private final String url;

    public JSONObject fetchFileList() {
        ResponseBody body = fetchBody(url);
        if (body != null) {
            try {
                // body.string() reads the whole body and closes it.
                JSONObject data = new JSONObject(body.string());
                if (data.has("files")) {
                    return data;
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
