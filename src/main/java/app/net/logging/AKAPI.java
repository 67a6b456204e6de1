/*
 * Declares one GET call relative to the client's base URL; each params entry becomes a query
 * parameter, and RxJava2 emits the parsed reply.
 */
package app.net.logging;

import java.util.Map;

import ak.im.module.SystemFraudTipData;
import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * The OSS centre's Retrofit service.
 */
public interface AKAPI {

    @GET("oss/fraud_tip")
    Observable<SystemFraudTipData> getSystemFraudTip(@QueryMap Map<String, Object> params);
}
