/*
 * Runs a purchase order upload to a host on its own single-thread executor and waits up to
 * timeoutSeconds, counted in seconds, for its Boolean result. A timeout yields false, and
 * exceptions from the upload reach the caller wrapped in ExecutionException.
 */
package com.melvimex.ggwin.futures;

import com.melvimex.ggwin.net.Command.PurchaseOrderUpload;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PingTask implements Callable<Boolean> {

    private final long timeoutSeconds;
    private final String host;

    public PingTask(String host, long timeout) {
        this.host = host;
        timeoutSeconds = timeout;
    }

    private Boolean runUpload(){
        PurchaseOrderUpload cmd = new PurchaseOrderUpload(host);
        return cmd.uploadPurchaseOrder();
    }

    @Override
    public Boolean call() throws InterruptedException, ExecutionException {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Boolean> future = executor.submit(()-> runUpload());
        try {
            // Unlike in CommandTask, an upload still running at the timeout is not interrupted,
            // since shutdown only stops new submissions and lets the running task finish.
            return future.get(timeoutSeconds, TimeUnit.SECONDS );
        }
        catch (TimeoutException e) {
            return false;
        }
        finally {
            // The worker thread ends once the submitted work is done.
            executor.shutdown();
        }
    }

}
