/*
 * Sends the GraphQL query "{ Ping }" synchronously through postQueryAsync with no callback. It
 * reports the server reachable only when data.Ping in the reply equals "PONG".
 */
package com.melvimex.ggwin.net.Command;

import com.melvimex.ggwin.net.CommandResult.PingResult;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Response;

public class PingCommand extends Command {
    public PingCommand(String url) {
        this.url = url;
    }

    private final String url;

    public PingResult checkPing() {
        String cmd = "{ Ping }";
        Response<ResponseBody> res = postQueryAsync(url, cmd, null);
        if (res != null && res.isSuccessful()) {
            try {
                String json = null;
                if (res.body() != null)
                    json = res.body().string();
                // A null body leaves json null, which makes the JSONObject constructor throw.
                // That, a missing key or any other Ping value all end in the false result.
                JSONObject object = new JSONObject(json);
                JSONObject data = object.getJSONObject("data");
                String ping = data.getString("Ping");
                if (ping.equals("PONG")) {
                    return new PingResult(url, true);
                }
            } catch (Exception e) {
            }
        }
        return new PingResult(url, false);
    }
}
