/*
 * Asks the server for its app and asset version config and builds a VersionResult from the answer.
 * The query and the JSON path depend on AppState.platform. WIN uses snake_case fields under
 * Config.app_setting.android_v2, can add candidate fields, and sends through postQueryAsync. Every
 * other platform uses camelCase fields under config.appConfig.android and sends through postQuery.
 * Both calls block the calling thread. A null or non-2xx response returns VersionResult.failed()
 * directly, and a parse exception first logs "Format Error.".
 */
package com.melvimex.ggwin.net.Command;

import com.melvimex.ggwin.net.CommandResult.VersionResult;
import com.melvimex.ggwin.utils.AppState;
import com.melvimex.ggwin.utils.Logger;
import com.melvimex.ggwin.utils.Platform;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Response;

public class VersionCheckCommand extends Command {

    public VersionCheckCommand(String url) {
        this.url = url;
    }

    private final String url;

    public VersionResult checkVersion() {
        // Candidate fields are requested only when includeCandidates is set, and only the WIN
        // query uses them; the string starts unpadded because "asset_enabled " already ends in a
        // space.
        String candidateFields = AppState.getInstance().includeCandidates ?
                "app_candidate_version app_candidate_download " +
                        " asset_candidate_version asset_candidate_download asset_candidate_hashtable"
                : "";
        Response<ResponseBody> res = null;
        if (AppState.getInstance().platform == Platform.WIN) {
            String cmd = "{Config{app_setting{android_v2{" +
                    " app_newest_version app_require_version app_newest_download" +
                    " asset_newest_version asset_require_version asset_newest_download asset_newest_hashtable asset_enabled " +
                    candidateFields +
                    " }}}}";
            // With a null callback, postQueryAsync executes synchronously through postGraphQl,
            // while the other branch goes through GraphQlApi.postQuery.
            res = postQueryAsync(url, cmd, null);
        } else {
            String cmd = "{config{appConfig{android{appNewestVersion appRequiredVersion appNewestDownload " +
                    "assetNewestVersion assetRequiredVersion assetNewestDownload assetNewestHashtable assetEnabled}}}}";
            res = postQuery(url, cmd);
        }
        if (res != null && res.isSuccessful()) {
            try {
                String json = null;
                if (res.body() != null)
                    json = res.body().string();
                JSONObject object = new JSONObject(json);
                if (AppState.getInstance().platform == Platform.WIN) {
                    JSONObject jsonObject = object.getJSONObject("data")
                            .getJSONObject("Config")
                            .getJSONObject("app_setting")
                            .getJSONObject("android_v2");
                    // Locally held candidate values overwrite what the server sent, one pair at a
                    // time, and only when both version and download are non-empty. If assetVersion
                    // is set but assetDownload is empty, the server's asset candidate fields stay.
                    if (!AppState.getInstance().candidateVersions.assetVersion.isEmpty()
                            && !AppState.getInstance().candidateVersions.assetDownload.isEmpty()) {
                        jsonObject.put("asset_candidate_version", AppState.getInstance().candidateVersions.assetVersion);
                        jsonObject.put("asset_candidate_download", AppState.getInstance().candidateVersions.assetDownload);
                    }
                    if (!AppState.getInstance().candidateVersions.appVersion.isEmpty()
                            && !AppState.getInstance().candidateVersions.appDownload.isEmpty()) {
                        jsonObject.put("app_candidate_version", AppState.getInstance().candidateVersions.appVersion);
                        jsonObject.put("app_candidate_download", AppState.getInstance().candidateVersions.appDownload);
                    }
                    return VersionResult.fromJson(jsonObject);
                } else {
                    JSONObject jsonObject = object.getJSONObject("data")
                            .getJSONObject("config")
                            .getJSONObject("appConfig")
                            .getJSONObject("android");
                    // This path has no candidate fields, and getString or getBoolean throw on a
                    // missing key, which leads to the failed result.
                    return new VersionResult(jsonObject.getString("appNewestVersion")
                            , jsonObject.getString("appRequiredVersion")
                            , jsonObject.getString("appNewestDownload")
                            , jsonObject.getString("assetNewestVersion")
                            , jsonObject.getString("assetRequiredVersion")
                            , jsonObject.getString("assetNewestDownload")
                            , jsonObject.getString("assetNewestHashtable")
                            , jsonObject.getBoolean("assetEnabled")
                    );
                }
            } catch (Exception e) {
                // Any exception from parsing lands here, including the one from a null body.
                Logger.log("VersionCheck", "Format Error.");
            }
        }
        return VersionResult.failed();
    }
}
