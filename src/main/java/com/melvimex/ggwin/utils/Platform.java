/*
 * Target platform held in AppState, which defaults to WIN.
 */
package com.melvimex.ggwin.utils;

public enum Platform {
    WIN,
    PC2C
}
