/*
 * Passed to the bundle loaders to choose what they do when the requested bundle is absent.
 */
package com.melvimex.ggwin.utils;

/**
 * How an asset bundle that is not on the device is loaded: NONE uses the installed bundle, SOFT
 * falls back to it, HARD downloads the requested one.
 */
public enum LoadMode {
    NONE,
    SOFT,
    HARD
}
