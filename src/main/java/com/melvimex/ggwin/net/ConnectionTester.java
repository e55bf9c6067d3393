/*
 * Probes a server by POSTing a fixed GraphQL Ping query to <homepage>/APIV2/GraphQL and returns a
 * small JSON record of duration, HTTP status code and error message. The request runs on a
 * separate thread and the caller waits at most three seconds. The worker stores its record in
 * lastResponse, and testConnection reads that field once the thread has finished.
 */
package com.melvimex.ggwin.net;

import com.melvimex.ggwin.utils.AppState;
import com.melvimex.ggwin.utils.Logger;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionTester {

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private JSONObject lastResponse;
    private OkHttpClient client;

    /**
     * Connect, read and write are each limited to two seconds, while the caller separately waits
     * at most three seconds for the whole request.
     */
    public ConnectionTester(){
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(2, TimeUnit.SECONDS);
        builder.readTimeout(2, TimeUnit.SECONDS);
        builder.writeTimeout(2, TimeUnit.SECONDS);
        client = builder.build();
    }

    /**
     * The record is built on success and on failure alike: a failed call keeps code 0 and stores
     * the exception message, and a success leaves error null. Duration is wall-clock time, so a
     * call started at 1000 ms and finished at 1250 ms records 250.
     */
    private void executeAndRecord(Request request){
        int code = 0;
        long start = System.currentTimeMillis();
        String error = null;
        long finishTime = 0;
        try (Response response = client.newCall(request).execute()) {
            finishTime = System.currentTimeMillis();
            code = response.code();
        }catch (Exception ex){
            finishTime = System.currentTimeMillis();
            error = ex.getMessage();
            Logger.warn("ConnectionAbility" , "連線測試異常:"+ex.getMessage());
        }
        JSONObject log = new JSONObject();
        try {
            log.put("duration" , finishTime - start);
            log.put("code" , code);
            log.put("error" , error);
        }catch (JSONException ex){}
        lastResponse = log;
    }

    public JSONObject testConnection(String homepage){
        String url = homepage+"/APIV2/GraphQL";
        JSONObject bodyJson = new JSONObject();
        try{
            // variables is sent as the string "{}", not as a nested JSON object, and operationName
            // as the string "null".
            bodyJson.put("operationName" , "null");
            bodyJson.put("variables" , "{}");
            bodyJson.put("query" , "{ Ping }");
        }catch (JSONException ex){
            ex.printStackTrace();
            return null;
        }
        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, bodyJson.toString());
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.header("User-Agent", "ConnectionTester/1.0 "+ AppState.getInstance().getClientInfo());
        builder.post(requestBody);
        Request request = builder.build();
        try {
            // The request runs on its own thread and is awaited for up to 3000 ms. join returns on
            // timeout without stopping the thread; a request still running then returns null.
            Thread th = new Thread(()->executeAndRecord(request));
            th.start();
            th.join(3000);
            if (th.isAlive()) {
                return null;
            }
            Logger.warn("ConnectionAbility" , "網路測試結果:\n"+lastResponse.toString(4));
            return lastResponse;
        }catch(InterruptedException | JSONException ex){
            ex.printStackTrace();
        }
        return null;
    }

}
