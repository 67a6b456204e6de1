/*
 * Keeps one service's settings, and on each getAKAPI call builds a new OkHttp client and Retrofit
 * instance from them. The client starts from OkHttpFactory.newClientBuilder, gets equal connect
 * and read timeouts and a body-level logging interceptor, and takes the factory's DNS only when
 * useDoh is set. Retrofit then parses JSON with Gson and returns RxJava2 observables.
 */
package app.net.logging;

import java.util.concurrent.TimeUnit;

import app.im.utils.OkHttpFactory;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit over OkHttp for one base URL; every exchange is logged through HttpLogger.
 */
public class ApiClient {

    private final String baseUrl;
    private final boolean useDoh;
    private final boolean needCompress;

    /**
     * @param useDoh       resolve names with OkHttpFactory.createDns()
     * @param needCompress let the server gzip its replies
     */
    public ApiClient(String baseUrl, boolean useDoh, boolean needCompress) {
        // Retrofit requires a base URL ending in a slash, so "api/v1" becomes "api/v1/", and
        // relative paths such as oss/fraud_tip are appended after it.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.useDoh = useDoh;
        this.needCompress = needCompress;
    }

    public AKAPI getAKAPI(int timeoutSeconds) {
        final HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLogger());
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        final OkHttpClient.Builder builder = OkHttpFactory.newClientBuilder(baseUrl, "", false, needCompress)
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .addInterceptor(logging);
        if (useDoh) {
            builder.dns(OkHttpFactory.createDns());
        }
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(AKAPI.class);
    }
}
