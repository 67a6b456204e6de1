package app.im.utils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import progress.DownloadProgressListener;

/**
 * Requests and clients for HttpClientUtils, and the public entry points through which other packages
 * reach HttpClientUtils and ResponseSaver.
 */
public final class OkHttpFactory {

    private static final String TAG = "OkHttpFactory";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final int READ_TIMEOUT_SECONDS = 30;
    private static final int DOWNLOAD_TIMEOUT_SECONDS = 60;

    private OkHttpFactory() {
    }

    /**
     * A non-2xx reply; code is the HTTP status.
     */
    public static class HttpStatusException extends IOException {
        public final int code;

        public HttpStatusException(int code, String url) {
            super("HTTP " + code + " from " + url);
            this.code = code;
        }
    }

    /**
     * POST with the JSON text body when body is not null, GET otherwise.
     */
    static Request createRequest(String url, String body) {
        final Request.Builder builder = new Request.Builder().url(url);
        if (body != null) {
            builder.post(RequestBody.create(body, JSON));
        } else {
            builder.get();
        }
        return builder.build();
    }

    /**
     * A new client builder for the given api and user (both only logged). Without needCompress the
     * server is asked not to gzip the reply; b is not used.
     */
    public static OkHttpClient.Builder newClientBuilder(String api, String uid, boolean b, boolean needCompress) {
        Log.d(TAG, "new client for " + api + ", uid " + uid);
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (!needCompress) {
            builder.addNetworkInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .header("Accept-Encoding", "identity").build()));
        }
        return builder;
    }

    /**
     * The resolver used when DNS over HTTPS is configured; the system resolver here.
     */
    public static Dns createDns() {
        return Dns.SYSTEM;
    }

    /**
     * POSTs jsonBody to url with the given headers and returns the reply text.
     *
     * @throws IOException when the server can't be reached or the reply is not 2xx
     */
    public static String postJson(String url, String jsonBody, Map<String, String> headers) throws IOException {
        return execute(url, jsonBody, headers);
    }

    /**
     * GETs url and returns the reply text.
     *
     * @throws IOException when the server can't be reached or the reply is not 2xx
     */
    public static String getText(String url) throws IOException {
        return execute(url, null, null);
    }

    private static String execute(String url, String body, Map<String, String> headers) throws IOException {
        final OkHttpClient client = HttpClientUtils.createClientBuilder(url, "", headers,
                READ_TIMEOUT_SECONDS, TimeUnit.SECONDS, 0, false).build();
        try (Response response = client.newCall(HttpClientUtils.buildRequest(url, body)).execute()) {
            if (!response.isSuccessful()) {
                throw new HttpStatusException(response.code(), url);
            }
            final ResponseBody responseBody = response.body();
            return responseBody == null ? "" : responseBody.string();
        }
    }

    /**
     * GETs url and saves the reply body at filePath; listener (nullable) hears the progress.
     *
     * @throws IOException when the server can't be reached, the reply is not 2xx or the file can't be written
     */
    public static void download(String url, String filePath, DownloadProgressListener listener) throws IOException {
        final OkHttpClient.Builder builder = HttpClientUtils.createClientBuilder(url, "", null,
                DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS, 0, false);
        HttpClientUtils.addRetrofitInterceptor(builder, listener, url);
        try (Response response = builder.build().newCall(HttpClientUtils.buildRequest(url, null)).execute()) {
            if (!response.isSuccessful()) {
                throw new HttpStatusException(response.code(), url);
            }
            ResponseSaver.saveResponseBody(response, filePath);
        }
    }
}
