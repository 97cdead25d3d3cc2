/*
 * Sends JSON POST requests synchronously through OkHttp and wraps each outcome in YDHttpResponse.
 * Two clients share a 60-second connect timeout. The first answers authentication challenges by
 * resending with the JWT in the Authorization header; clientNoAuth does not. Relative paths are
 * resolved against the login model's addresses, and an optional first boolean argument adds the
 * identify token as a "token" header.
 */
package im.xinda.youdu.sdk.utils;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.YDHttpResponse;
import im.xinda.youdu.sdk.model.YDLoginModel;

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

public class FeloHttpUtil {

    /**
     * OkHttp calls this authenticator when a response asks for authentication, such as a 401; the
     * same request is then resent with the current JWT.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) throws IOException {
                    String jwtToken = YDApiClient.INSTANCE.getModelManager().getOtherModel().getJWTToken();
                    return response.request().newBuilder().header("Authorization", jwtToken).build();
                }
            })
            .connectTimeout(60, TimeUnit.SECONDS)
            .build();

    private static final OkHttpClient clientNoAuth = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .build();


    public static YDHttpResponse post(String url, String body, Boolean ... needToken) {
        return doPost(client, url, body, needToken);
    }

    public static YDHttpResponse postNoAuth(String url, String body, Boolean ... needToken) {
        return doPost(clientNoAuth, url, body, needToken);
    }

    private static YDHttpResponse doPost(OkHttpClient client, String url, String body, Boolean[] needToken) {
        // For example, "/v4/x" gets the API address prepended and "/userportal/x" gets the DNS
        // address; absolute URLs pass through unchanged.
        if (url.startsWith("/v4")) {
            url = YDLoginModel.getInstance().getApiAddress() + url;
        }
        if (url.startsWith("/userportal")) {
            url = YDLoginModel.getInstance().getDNSAddress() + url;
        }
        YDHttpResponse response = new YDHttpResponse(url);

        // An empty or null body is sent as an empty JSON object.
        if (StringUtils.isEmptyOrNull(body)) body = "{}";

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body);
        Request.Builder builder = new Request.Builder().url(url);
        if (needToken.length > 0 && needToken[0]) {
            builder.header("token", YDApiClient.INSTANCE.getModelManager().getOtherModel().getIdentifyToken());
        }
        Request request = builder.post(requestBody).build();
        Call call = client.newCall(request);
        try {
            // execute() blocks the caller. On an IOException the YDHttpResponse is returned
            // without an OkHttp response set, so callers must check for that.
            response.setOkHttpResponse2(call.execute());
        } catch (IOException e) {
            Logger.error(e);
        }
        return response;
    }
}
