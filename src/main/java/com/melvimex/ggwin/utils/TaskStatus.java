/*
 * Outcome of a finished background task, such as an upload.
 */
package com.melvimex.ggwin.utils;

public enum TaskStatus {
    FAILED,
    FINISHED
}
