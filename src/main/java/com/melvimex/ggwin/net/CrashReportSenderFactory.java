/*
 * Supplies ACRA with a sender that forwards crash reports to the configured form URI. The factory
 * reads a project name and tag from ConfigRegistry, which default to unknown and app-android. The
 * sender removes several report fields, wraps the rest of the report as one string inside a JSON
 * envelope with project, level and tag, and POSTs it. Any failure while sending is swallowed.
 */
package com.melvimex.ggwin.net;

import android.content.Context;
import android.util.Log;

import com.melvimex.ggwin.utils.ConfigRegistry;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;
import org.json.JSONObject;

public class CrashReportSenderFactory implements ReportSenderFactory {

    @Override
    public CrashReportSender create(Context context, ACRAConfiguration config) {
        ConfigRegistry registry = ConfigRegistry.getInstance();
        // The registry is initialised on every create call, before the two lookups.
        registry.init(context);
        String proj = registry.getString("value/report/proj","unknown");
        String tag = registry.getString("value/report/tag", "app-android");
        return new CrashReportSender(config , proj , tag);
    }

    class CrashReportSender implements ReportSender {

        final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
        final String formUri;
        final String projectName;
        final String tag;
        String level = "error";

        CrashReportSender(ACRAConfiguration config , String projName , String tag){
            formUri = config.formUri();
            projectName = projName;
            // The tag that is sent combines both values, so project unknown and tag app-android
            // give unknown-app-android-crash.
            this.tag = projName+"-"+tag+"-crash";
        }

        //將crash report送到crash收集系統
        String postReport(String url, String json) throws IOException {
            OkHttpClient httpClient = new OkHttpClient();
            RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, json);
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.post(requestBody);
            Request request = builder.build();
            // A new client is built for each report, and the response body is returned as text.
            return httpClient.newCall(request).execute().body().string();
        }

        @Override
        public void send(Context context, CrashReportData errorContent) {
            try {
                final  JSONObject reportJson = errorContent.toJSON();
                // These keys are removed from the report JSON before it is wrapped, so they are
                // not part of the posted message.
                String[] logFields =
                    { "DUMPSYS_MEMINFO", "USER_EMAIL",
                    "INSTALLATION_ID", "INITIAL_CONFIGURATION",
                    "SHARED_PREFERENCES" , "FILE_PATH"};
                for(int i=0;i<logFields.length;i++){
                    reportJson.remove(logFields[i]);
                }
                //包裝成收集系統的格式
                final JSONObject responseJson = new JSONObject(){
                    {
                        put("projectName", projectName);
                        put("level" , level);
                        put("tag" , tag);
                        put("msg" , reportJson.toString());
                    }
                };
                String resp = postReport(formUri , responseJson.toString());
                Log.e("ReportSender","resp:"+resp);
            }catch (Exception ex){}
        }
    }
}
