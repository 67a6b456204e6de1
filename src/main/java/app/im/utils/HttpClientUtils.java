/*
 * Builds OkHttp client builders and requests on top of OkHttpFactory. createClientBuilder starts
 * from the factory's builder, turns on connection retry, fixes a 10-second connect timeout and
 * uses the caller's read timeout. It may swap in the factory's DNS resolver, then adds an
 * interceptor that copies the header map onto each request. addRetrofitInterceptor is applied to
 * such a builder afterwards and strips any earlier RetrofitInterceptor, so only one progress
 * listener reports per client.
 */
package app.im.utils;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import progress.DownloadProgressListener;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import config.OneKeyLoginConfig;

import ak.retrofit.RetrofitInterceptor;

abstract class HttpClientUtils {

    private static void addHeaderInterceptor(OkHttpClient.Builder builder, final Map headerMap) {
        // A null or empty map adds no interceptor at all.
        if (headerMap == null || headerMap.isEmpty()) {
            return;
        }
        builder.addInterceptor(chain -> applyHeaders(headerMap, chain));

    }

    static Request buildRequest(String url, String body) {
        return OkHttpFactory.createRequest(url, body);
    }

    private static Response applyHeaders(Map headerMap, Interceptor.Chain chain) throws IOException {
        final Request.Builder reqBuilder = chain.request().newBuilder();
        final Iterator iterator = headerMap.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry entry = (Map.Entry) iterator.next();
            final String value = (String) entry.getValue();
            // Entries with a null or empty value are skipped rather than sent as blank headers;
            // addHeader appends, so a key already on the request gains a second value.
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            reqBuilder.addHeader((String) entry.getKey(), value);
        }
        return chain.proceed(reqBuilder.build());
    }

    static OkHttpClient.Builder createClientBuilder(String api, String uid, Map headerMap, int timeout, TimeUnit unit, int dohType, boolean needCompress) {
        final OkHttpClient.Builder builder = OkHttpFactory.newClientBuilder(api, uid, false, needCompress)
                .retryOnConnectionFailure(true)
                .connectTimeout(10L, TimeUnit.SECONDS).readTimeout(timeout, unit);

        if (shouldUseDoh(dohType)) {
            builder.dns(OkHttpFactory.createDns());
        }
        addHeaderInterceptor(builder, headerMap);
        return builder;
    }

    static void addRetrofitInterceptor(OkHttpClient.Builder builder, DownloadProgressListener listener, String msg) {
        if (listener == null) {
            return;
        }
        final List<Interceptor> interceptors = builder.interceptors();
        // Passing false keeps any HttpLoggingInterceptor and drops only earlier
        // RetrofitInterceptor entries; the builder's interceptor list is modifiable, so removals
        // change the builder itself.
        removeDuplicateInterceptors(interceptors, false);
        builder.addInterceptor(new RetrofitInterceptor(listener, msg));
    }

    private static void removeDuplicateInterceptors(List<Interceptor> interceptors, boolean shouldRemoveLogInterceptor) {
        final Iterator iterator = interceptors.iterator();
        while (iterator.hasNext()) {
            final Interceptor interceptor = (Interceptor) iterator.next();
            if (interceptor instanceof RetrofitInterceptor) {
                iterator.remove();
            } else if (shouldRemoveLogInterceptor && interceptor instanceof HttpLoggingInterceptor) {
                iterator.remove();
            }
        }
    }

    private static boolean shouldUseDoh(int dohType) {
        // Both 1 and -1 enable the resolver, since abs(-1) is 1; any other value, or the global
        // config refusing, keeps the default DNS.
        return OneKeyLoginConfig.INSTANCE.canUseConfiguredDoH() && Math.abs(dohType) == 1;
    }
}
