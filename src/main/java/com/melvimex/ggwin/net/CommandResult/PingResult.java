/*
 * Result of a reachability check: the URL probed and whether it answered.
 */
package com.melvimex.ggwin.net.CommandResult;

public class PingResult {

    public final String url;
    public final boolean reachable;

    public PingResult(String url, boolean reachable) {
        this.url = url;
        this.reachable = reachable;
    }
}
