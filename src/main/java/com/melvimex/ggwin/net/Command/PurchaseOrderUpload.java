/*
 * Uploads the video at filePath as a GraphQL multipart mutation to the first server URL in
 * AppState, tied to AppState.orderUuid. The result arrives asynchronously: the callback sets
 * AppState.uploadStatus to FINISHED or FAILED and uploadError to a message. Meanwhile uploadFiles
 * feeds the byte progress into AppState.uploadProgress.
 */
package com.melvimex.ggwin.net.Command;

import com.melvimex.ggwin.utils.AppState;
import com.melvimex.ggwin.utils.TaskStatus;

import java.io.File;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PurchaseOrderUpload extends Command {

    public PurchaseOrderUpload(String filePath) {
        this.filePath = filePath;
    }

    private final String filePath;

    public boolean uploadPurchaseOrder() {
        boolean result = false;

        ArrayList<String> urls = AppState.getInstance().getServerUrls();
        // Only the first server URL is used, and an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        String url = urls.get(0);

        JSONObject variables = new JSONObject();
        JSONObject input = new JSONObject();
        JSONObject postFields = new JSONObject();
        JSONObject uploadFiles = new JSONObject();

        File mainVideoFile = new File(filePath);

        try {
            input.put("orderUuid", AppState.getInstance().orderUuid);
            // The file variable is sent as the string "null"; the map field below names
            // variables.input.file as the path that form part "1" fills.
            input.put("file", "null");
            variables.put("input", input);
            postFields.put("map", "{\"1\":[\"variables.input.file\"]}");
            // Key "1" must match the key used in the map, so that the multipart part name and the
            // map entry refer to the same file.
            uploadFiles.put("1", mainVideoFile);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        // Success needs a non-null body with no "errors" key. Only the first error's message is
        // kept. Retrofit gives a null body for non-2xx replies, so those store the code and
        // message, for example "500 Internal Server Error".
        Callback<ResponseBody> cb = new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.body() != null) {
                        JSONObject object = new JSONObject(response.body().string());
                        if (object.has("errors")) {
                            JSONArray errors = object.getJSONArray("errors");
                            AppState.getInstance().uploadError = ((JSONObject) errors.get(0)).getString("message");
                            AppState.getInstance().uploadStatus = TaskStatus.FAILED;
                            return;
                        }
                    } else {
                        AppState.getInstance().uploadError = String.valueOf(response.code()).concat(" ").concat(response.message());
                        AppState.getInstance().uploadStatus = TaskStatus.FAILED;
                        return;
                    }
                } catch (Exception e) {
                    AppState.getInstance().uploadError = e.getMessage();
                    AppState.getInstance().uploadStatus = TaskStatus.FAILED;
                    e.printStackTrace();
                    return;
                }
                AppState.getInstance().uploadStatus = TaskStatus.FINISHED;
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                AppState.getInstance().uploadError = t.getMessage();
                AppState.getInstance().uploadStatus = TaskStatus.FAILED;
            }
        };
        // Because a callback is passed, uploadFiles enqueues the call and returns null, so this
        // method returns false. The outcome is read from AppState.uploadStatus instead.
        Response<ResponseBody> res = uploadFiles(url, mutationQuery, variables, postFields, uploadFiles, cb);
        if (res != null && res.isSuccessful()) {
            result = true;
        }
        return result;
    }

    /**
     * The callback checks only for an "errors" key, not the value of the selected success field.
     */
    private final String mutationQuery =
            "mutation UploadPurchaseOrderFile($input: UploadPurchaseOrderFileInput!) {" +
                    "investor {" +
                    "uploadPurchaseOrderFile(input: $input) {" +
                    "success" +
                    "}" +
                    "}" +
                    "}";
}
