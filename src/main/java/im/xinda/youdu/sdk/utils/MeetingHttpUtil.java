/*
 * Sends JSON POST requests with OkHttp and wraps each reply in a YDHttpResponse. One shared client
 * repeats a challenged request with a minutesToken header, and the other sends requests as given.
 * Each call blocks the calling thread until the reply arrives.
 */
package im.xinda.youdu.sdk.utils;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.YDHttpResponse;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

public class MeetingHttpUtil {
    /**
     * OkHttp calls the authenticator on a 401 challenge; the request is repeated with the minutes
     * token read from the model manager at that moment.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) {
                    return response.request().newBuilder()
                            .header("minutesToken", YDApiClient.INSTANCE.getModelManager().getOtherModel().getMinutesToken())
                            .build();
                }
            })
            .connectTimeout(60, TimeUnit.SECONDS)
            .build();

    private static final OkHttpClient clientNoAuth = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * Unlike post, exceptions other than IOException are not caught here and reach the caller.
     */
    public static YDHttpResponse postNoAuth(String url, String params, Boolean...needToken){
        return doPost(clientNoAuth, url, params);
    }

    /**
     * Returns null if doPost throws anything else; an IOException is already handled inside
     * doPost.
     */
    public static YDHttpResponse post(String url, String params){
        try {
            return doPost(client, url, params);
        }catch (Exception e){
            Logger.error(e);
            return null;
        }
    }

    /**
     * Null or empty params become "{}". A failed call is logged and the YDHttpResponse is still
     * returned without a meeting response set, so callers check its contents rather than null.
     */
    private static YDHttpResponse doPost(OkHttpClient client, String url, String params){
        YDHttpResponse response = new YDHttpResponse(url);
        if (StringUtils.isEmptyOrNull(params)){
            params = "{}";
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params);
        Call call = client.newCall(new Request.Builder().url(url).post(requestBody).build());
        try {
            response.setMeetingHttpResponse(call.execute());
        } catch (IOException e) {
            Logger.error(e);
        }
        return response;
    }

}
