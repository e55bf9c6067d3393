/*
 * Shared HTTP plumbing for the command classes. The constructor builds one OkHttpClient that uses
 * the platform's default trust manager and hostname verifier, and each request helper builds a
 * Retrofit instance over that client for the URL it is given. A helper either runs the call on the
 * calling thread and returns the Response, or, when it is given a callback, enqueues the call and
 * returns null. IOException and JSON failures become a null return rather than a thrown exception.
 * Uploads wrap their multipart body in ProgressRequestBody, which posts byte counts to the main
 * thread, where a listener stores a fraction in AppState.uploadProgress.
 */
package com.melvimex.ggwin.net.Command;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.melvimex.ggwin.net.GraphQlApi;
import com.melvimex.ggwin.utils.AppState;
import com.melvimex.ggwin.utils.Platform;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Command {

    /**
     * All request helpers of one instance go through this one client, so its SSL and timeout
     * settings apply to every Retrofit call they make.
     */
    protected OkHttpClient client;
    Command() {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        // createTrustManager runs twice here, once inside createSslSocketFactory and once for
        // OkHttp, and both times it returns the default X509 trust manager. The 30-second connect
        // timeout holds unless the PC2C branch below replaces it.
        builder.sslSocketFactory(createSslSocketFactory(), createTrustManager())
                .hostnameVerifier(createHostnameVerifier())
                .connectTimeout(30 * 1000, TimeUnit.MILLISECONDS);
        // PC2C: all timeouts disabled
        if (AppState.getInstance().platform == Platform.PC2C) {
            // In OkHttp a zero duration means no limit, so on PC2C connect, read and write never
            // time out and no ping frames are sent.
            builder.connectTimeout(0, TimeUnit.SECONDS);
            builder.readTimeout(0, TimeUnit.SECONDS);
            builder.writeTimeout(0, TimeUnit.SECONDS);
            builder.pingInterval(0, TimeUnit.SECONDS);
        }
        client = builder.build();
    }

    private SSLSocketFactory createSslSocketFactory() {
        try {
            // Any failure while getting or initialising the context is rethrown unchecked, so
            // constructing any Command subclass fails with it.
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[]{createTrustManager()}, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private X509TrustManager createTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trust store; the first
            // X509TrustManager it offers is the one returned.
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (GeneralSecurityException ex) {
            throw new RuntimeException(ex);
        }
        throw new IllegalStateException("No default X509TrustManager");
    }

    /**
     * Runs a plain GET and returns the body only for a 2xx response; the caller then owns the body
     * and must read or close it. A non-2xx response is closed here, and both that case and an
     * IOException give null.
     */
    ResponseBody fetchBody(String url) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Request request = builder.build();

        try {
            okhttp3.Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                return response.body();
            }
            response.close();
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Retrofit treats url as its base URL and resolves GraphQlApi.get() against it; Retrofit
     * rejects a base URL that does not end in a slash. With a callback the call is enqueued and
     * null is returned; without one it executes on the calling thread.
     */
    Response<ResponseBody> getRequest(String url, Callback<ResponseBody> cb) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(url);
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.client(client);
        Retrofit retrofit = builder.build();
        GraphQlApi api = retrofit.create(GraphQlApi.class);
        Call<ResponseBody> call = api.get();
        if (cb != null) {
            call.enqueue(cb);
        } else {
            try {
                return call.execute();
            } catch (IOException e) {
            }
        }
        return null;
    }

    HostnameVerifier createHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    /**
     * Sends graphqlCmd inside a JSON body and waits for the answer on the calling thread.
     * Android's JSONObject.put with a null value removes the key, so for "{ Ping }" the body is
     * {"variables":"{}","query":"{ Ping }"}, where variables is the string "{}" and not an object.
     */
    Response<ResponseBody> postQuery(String url, String graphqlCmd) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(url);
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.client(client);
        Retrofit retrofit = builder.build();
        GraphQlApi api = retrofit.create(GraphQlApi.class);

        JSONObject json = new JSONObject();
        try {
            json.put("operationName", null);
            json.put("variables", "{}");
            json.put("query", graphqlCmd);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());

        // This goes through GraphQlApi.postQuery, a different API method from the postGraphQl that
        // postQueryAsync uses.
        Call<ResponseBody> call = api.postQuery(requestBody);
        try {
            return call.execute();
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * With a null callback this executes synchronously just like postQuery, but through
     * postGraphQl. With a callback it enqueues the call and returns null at once.
     */
    Response<ResponseBody> postQueryAsync(String url, String graphqlCmd, Callback<ResponseBody> cb) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(url);
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.client(client);
        Retrofit retrofit = builder.build();
        GraphQlApi api = retrofit.create(GraphQlApi.class);

        JSONObject json = new JSONObject();
        try {
            json.put("operationName", null);
            json.put("variables", "{}");
            json.put("query", graphqlCmd);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());

        Call<ResponseBody> call = api.postGraphQl(requestBody);
        if (cb != null) {
            call.enqueue(cb);
            return null;
        } else {
            try {
                return call.execute();
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * Builds a multipart form with the "operations" JSON first, then one string part for each
     * postFields entry, then one file part for each File value in uploadFiles. The result is
     * returned only when cb is null; when cb is given, the call is enqueued and null is returned.
     */
    Response<ResponseBody> uploadFiles(String url, String graphqlCmd,
                                       JSONObject variables, JSONObject postFields, JSONObject uploadFiles, Callback<ResponseBody> cb) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(url);
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.client(client);
        Retrofit retrofit = builder.build();
        GraphQlApi api = retrofit.create(GraphQlApi.class);

        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
        multipartBodyBuilder.setType(MultipartBody.FORM);

        JSONObject formData = new JSONObject();


        try {
            formData.put("operationName", null);
            formData.put("variables", variables);
            formData.put("query", graphqlCmd);
            // Here variables is a JSONObject, so it is nested as an object, unlike the "{}" string
            // used by the query helpers.
            multipartBodyBuilder.addFormDataPart("operations", formData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        Iterator<String> fieldkeys = postFields.keys();
        while (fieldkeys.hasNext()) {
            String k = fieldkeys.next();
            String v = null;
            try {
                // A value that cannot be read as a string aborts the whole upload with null.
                v = postFields.getString(k);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            multipartBodyBuilder.addFormDataPart(k, v);
        }

        Iterator<String> keys = uploadFiles.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            Object v = null;
            try {
                v = uploadFiles.get(k);
            } catch (JSONException e) {
                // Here a failed lookup leaves v null, and the non-File check below then skips the
                // key instead of aborting.
                e.printStackTrace();
            }
            if (v instanceof File){
                // Every file part gets the same filename and video/mp4 type, whatever the file's
                // real name.
                multipartBodyBuilder.addFormDataPart(k, "render-video1.mp4",
                        RequestBody.create(MediaType.parse("video/mp4"), (File) v));
            }
        }

        MultipartBody multipartBody = multipartBodyBuilder.build();
        RequestBody requestBody = new ProgressRequestBody(multipartBody,
                (progress, total, isDone) -> {
                    // Integer division first gives a whole percent, and dividing by 100.0F then
                    // gives a 0 to 1 fraction. For example, 512 of 1024 gives 51200/1024 = 50, so
                    // 0.5, and 1000 of 3000 gives 33, so 0.33.
                    AppState.getInstance().uploadProgress = progress * 100L / total / 100.0F;
                });

        // The token passed to upload is "Bearer " followed by AppState.authToken.
        Call<ResponseBody> call = api.upload(requestBody, "Bearer ".concat(AppState.getInstance().authToken));
        if (cb != null) {
            call.enqueue(cb);
        } else {
            try {
                return call.execute();
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * An immutable snapshot of upload progress, carried in a Message from the writing thread to
     * the main thread.
     */
    public static class ProgressModel implements Parcelable {
        private final long written;
        private final long total;
        private final boolean done;

        public ProgressModel(long written, long total, boolean done) {
            this.written = written;
            this.total = total;
            this.done = done;
        }

        public long getTotal() {
            return total;
        }

        public long getWritten() {
            return written;
        }

        public boolean isDone() {
            return done;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The values go out in the order written, total, then done as a single byte 1 or 0,
            // and any reader must use the same order.
            dest.writeLong(written);
            dest.writeLong(total);
            dest.writeByte((byte) (done ? 1 : 0));
        }
    }

    /**
     * 进度监听
     */
    public interface ProgressListener {
        /**
         * @param written bytes written 已经写入的字节数
         * @param total   total byte to write 总共需要写入的自己书
         * @param done    是否写完成了
         */
        void onProgress(long written, long total, boolean done);
    }

    /**
     * Delegates content type, length and bytes to the wrapped body, but routes the bytes through a
     * counting ForwardingSink.
     */
    public static class ProgressRequestBody extends RequestBody {

        //委托,即静态代理
        private final RequestBody delegate;

        private final ProgressListener listener;

        /**
         * The handler is bound to the main looper explicitly, so the body can be built on any
         * thread and the listener still runs on the main thread.
         */
        private final ProgressHandler handler;

        private BufferedSink sink;

        public ProgressRequestBody(RequestBody delegate, ProgressListener listener) {
            this.delegate = delegate;
            this.listener = listener;
            this.handler = new ProgressHandler();
        }

        private Sink wrapSink(BufferedSink sink) {
            return new ForwardingSink(sink) {
                //当前写入字节数
                long written = 0L;
                //总字节长度，避免多次调用contentLength()方法
                long total = 0L;

                @Override
                public void write(Buffer buffer, long byteCount) throws IOException {
                    super.write(buffer, byteCount);
                    // The total is read once, on the first write, and then cached.
                    if (total == 0) {
                        total = contentLength();
                    }
                    // The count grows only after super.write returns, so progress never runs ahead
                    // of the bytes passed down. For a 1024-byte body written in chunks of 512, 256
                    // and 256, the messages are (512,1024,false), (768,1024,false) and
                    // (1024,1024,true).
                    written += byteCount;
                    //方便主线程读取进度比，这里发送的是Message
                    Message message = Message.obtain();
                    message.what = 1;
                    message.obj = new ProgressModel(written, total, written == total);
                    // One message is sent per chunk, and the listener runs later on the main
                    // thread, not inside this write.
                    handler.sendMessage(message);
                }
            };
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // Each writeTo (a retry writes the body again) wraps its own sink, and counts from 0.
            this.sink = Okio.buffer(wrapSink(sink));
            delegate.writeTo(this.sink);
            // The Okio buffer holds bytes until it is flushed. Without this flush the tail of the
            // body would not reach the real sink, and the final done message would never be sent.
            this.sink.flush();
        }

        class ProgressHandler extends Handler {
            public ProgressHandler() {
                super(Looper.getMainLooper());
            }

            @Override
            public void handleMessage(Message msg) {
                //这里的回调会在主线程内 使用 handler 无缝切换主线程进行回调。
                switch (msg.what) {
                    // Only what == 1 is handled, matching what the sink sends, and a null listener
                    // just drops the update.
                    case 1:
                        ProgressModel progressModel = (ProgressModel) msg.obj;
                        if (listener != null) {
                            listener.onProgress(progressModel.getWritten(), progressModel.getTotal(), progressModel.isDone());
                        }
                }
            }
        }
    }
}
