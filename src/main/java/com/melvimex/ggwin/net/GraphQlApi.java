/*
 * Retrofit endpoints relative to the server base URL: get() requests the base URL itself, and the
 * three POSTs all send a prepared body to APIV2/GraphQL.
 */
package com.melvimex.ggwin.net;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface GraphQlApi {

    @GET(".")
    Call<ResponseBody> get();

    @POST("APIV2/GraphQL")
    Call<ResponseBody> postQuery(@Body RequestBody body);

    @POST("APIV2/GraphQL")
    Call<ResponseBody> postGraphQl(@Body RequestBody body);

    /**
     * The header value is sent as given, so the caller adds any scheme prefix such as Bearer.
     */
    @POST("APIV2/GraphQL")
    Call<ResponseBody> upload(@Body RequestBody body, @Header("Authorization") String authorization);
}
