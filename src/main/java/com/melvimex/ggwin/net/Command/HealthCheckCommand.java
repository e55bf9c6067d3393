/*
 * Runs a synchronous GET through getRequest. Any 2xx counts as healthy; a null response or any
 * other status gives an unhealthy PingResult for the same URL.
 */
package com.melvimex.ggwin.net.Command;

import com.melvimex.ggwin.net.CommandResult.PingResult;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class HealthCheckCommand extends Command {
    public HealthCheckCommand(String url) {
        this.url = url;
    }

    private final String url;

    public PingResult checkHealth() {
        Response<ResponseBody> res = getRequest(url, null);
        if (res != null && res.isSuccessful()) {
            return new PingResult(url, true);
        }
        return new PingResult(url, false);
    }
}
