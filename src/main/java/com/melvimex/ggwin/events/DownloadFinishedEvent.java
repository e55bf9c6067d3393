/*
 * Event carrying the path of a file whose download has completed.
 */
package com.melvimex.ggwin.events;

public class DownloadFinishedEvent {

    public final String filePath;

    public DownloadFinishedEvent(String filePath) {
        this.filePath = filePath;
    }
}
