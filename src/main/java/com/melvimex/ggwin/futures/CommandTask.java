/*
 * Runs a version check against a host on its own single-thread executor and waits at most
 * timeoutMillis for the result. A check that has not finished in time yields
 * VersionResult.timeout() instead of blocking the caller, and exceptions thrown by the check reach
 * the caller wrapped in ExecutionException.
 */
package com.melvimex.ggwin.futures;

import com.melvimex.ggwin.net.Command.VersionCheckCommand;
import com.melvimex.ggwin.net.CommandResult.VersionResult;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CommandTask implements Callable<VersionResult> {

    private final long timeoutMillis;
    private final String host;

    public CommandTask(String host, long timeout) {
        this.host = host;
        this.timeoutMillis = timeout;
    }

    private VersionResult runCommand(){
        VersionCheckCommand cmd = new VersionCheckCommand(host);
        return cmd.checkVersion();
    }

    @Override
    public VersionResult call() throws InterruptedException, ExecutionException {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // A new executor is created on each call, so each call gets its own worker thread, which
        // the finally block shuts down.
        Future<VersionResult> task = executor.submit(()-> runCommand());
        try {
            return task.get(timeoutMillis, TimeUnit.MILLISECONDS );
            
        }
        catch (TimeoutException e) {
            return VersionResult.timeout();
        }
        finally {
            // Interrupts a check that timed out, and ends the worker thread.
            executor.shutdownNow();
        }
    }

}
