/*
 * Holds a version check's answer. fromJson fills it from a snake_case config object, while
 * failed() and timeout() build placeholders with empty strings, so callers can read any field
 * without null checks and branch on status.
 */
package com.melvimex.ggwin.net.CommandResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The newest and required app and asset versions. status tells an answer apart from a failed or
 * timed-out check.
 */
public class VersionResult {

    public enum Status {
        OK,
        FAILED,
        TIMEOUT
    }

    /**
     * OK only through the public constructor or fromJson; only the two factories set FAILED or
     * TIMEOUT.
     */
    public final Status status;
    public final String appNewestVersion;
    public final String appRequiredVersion;
    public final String appNewestDownload;
    public final String assetNewestVersion;
    public final String assetRequiredVersion;
    public final String assetNewestDownload;
    public final String assetNewestHashtable;
    public final boolean assetEnabled;
    /**
     * The candidate fields are mutable and start empty, so a result built without them reads as
     * having no candidate, and callers may overwrite them after construction.
     */
    public String appCandidateVersion = "";
    public String appCandidateDownload = "";
    public String assetCandidateVersion = "";
    public String assetCandidateDownload = "";
    public String assetCandidateHashtable = "";

    public VersionResult(String appNewestVersion, String appRequiredVersion, String appNewestDownload,
                         String assetNewestVersion, String assetRequiredVersion, String assetNewestDownload,
                         String assetNewestHashtable, boolean assetEnabled) {
        this(Status.OK, appNewestVersion, appRequiredVersion, appNewestDownload, assetNewestVersion,
                assetRequiredVersion, assetNewestDownload, assetNewestHashtable, assetEnabled);
    }

    private VersionResult(Status status, String appNewestVersion, String appRequiredVersion, String appNewestDownload,
                          String assetNewestVersion, String assetRequiredVersion, String assetNewestDownload,
                          String assetNewestHashtable, boolean assetEnabled) {
        this.status = status;
        this.appNewestVersion = appNewestVersion;
        this.appRequiredVersion = appRequiredVersion;
        this.appNewestDownload = appNewestDownload;
        this.assetNewestVersion = assetNewestVersion;
        this.assetRequiredVersion = assetRequiredVersion;
        this.assetNewestDownload = assetNewestDownload;
        this.assetNewestHashtable = assetNewestHashtable;
        this.assetEnabled = assetEnabled;
    }

    /**
     * Reads the snake_case schema. The newest and required fields must be present; the candidate
     * fields are optional.
     */
    public static VersionResult fromJson(JSONObject json) throws JSONException {
        // Each getString or getBoolean throws JSONException when its key is missing or has the
        // wrong type, so a config without asset_enabled gives no result at all; the keys say
        // require where the fields say required.
        VersionResult result = new VersionResult(json.getString("app_newest_version")
                , json.getString("app_require_version")
                , json.getString("app_newest_download")
                , json.getString("asset_newest_version")
                , json.getString("asset_require_version")
                , json.getString("asset_newest_download")
                , json.getString("asset_newest_hashtable")
                , json.getBoolean("asset_enabled")
        );
        // optString gives an empty string for an absent key, matching the field defaults: an
        // answer with only app_candidate_version leaves the other four candidates empty.
        result.appCandidateVersion = json.optString("app_candidate_version");
        result.appCandidateDownload = json.optString("app_candidate_download");
        result.assetCandidateVersion = json.optString("asset_candidate_version");
        result.assetCandidateDownload = json.optString("asset_candidate_download");
        result.assetCandidateHashtable = json.optString("asset_candidate_hashtable");
        return result;
    }

    public static VersionResult failed() {
        // assetEnabled is false here, so a failed or timed-out check never reports assets as
        // enabled.
        return new VersionResult(Status.FAILED, "", "", "", "", "", "", "", false);
    }

    public static VersionResult timeout() {
        return new VersionResult(Status.TIMEOUT, "", "", "", "", "", "", "", false);
    }
}
