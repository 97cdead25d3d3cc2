/*
 * Sends one HTTP POST through a RedirectHttp obtained from the ApiWrapper singleton and hands the
 * outcome to a YDHttpCallback, whose return value the call returns. postString builds the
 * RedirectHttp from a full URL and judges success by the HTTP status. post picks a factory by Type
 * for a YDURL.ID and judges success by the JSON result. Both fill one YDHttpResponse, time the
 * call and report it to NetworkTrafficStatistics, then call onSuccess or onFailure once. A null
 * callback, or a null url in postString, throws instead of reaching the callback.
 */
package im.xinda.youdu.sdk.model;

import im.xinda.youdu.jgapi.HttpResp;
import im.xinda.youdu.jgapi.RedirectHttp;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.statistics.NetworkTrafficStatistics;

public class YDRedirectHttp {
    public enum Type {
        Helper,
        Upgrade,
        Statis,
        Analytics
    }

    /**
     * Maps each Type to its ApiWrapper factory method; a null from the factory is passed back, and
     * post turns it into a RedirectHttpIsNull failure.
     */
    private static RedirectHttp createRedirectHttp(Type type, String url) {
        RedirectHttp redirectHttp = null;
        switch (type) {
            case Helper:
                redirectHttp = ApiWrapper.getInstance().createHelperHttp(url);
                break;
            case Upgrade:
                redirectHttp = ApiWrapper.getInstance().createUpgradeHttp(url);
                break;
            case Statis:
                redirectHttp = ApiWrapper.getInstance().createStatisHttp(url);
                break;
            case Analytics:
                redirectHttp = ApiWrapper.getInstance().createAnalyticsHttp(url);
            default:;
        }
        return redirectHttp;
    }


    /**
     * Checks run in the order callback, url, redirect, content, so a null callback throws even
     * when url is also null. The first two checks throw NullPointerException, while the last two
     * go to onFailure.
     */
    public static <T> T postString(String  url, String content, YDHttpCallback<T> ydHttpCallback) {
        if(Logger.DEBUG) Logger.debug("YDRedirectHttp fetch " + url);
        YDHttpResponse response = new YDHttpResponse(url);
        if(ydHttpCallback == null) {
            response.setHttpError(YDHttpResponse.HttpError.CallbackIsNull);
            throw new NullPointerException("YDHttpCallback is null");
        }
        if (url == null) {
            response.setHttpError(YDHttpResponse.HttpError.UrlIsNull);
            throw new NullPointerException("url is null");
        }

        RedirectHttp redirectHttp = ApiWrapper.getInstance().CreateRedirectHttpWithFullUrl(url);
        if (redirectHttp == null) {
            response.setHttpError(YDHttpResponse.HttpError.RedirectHttpIsNull);
            return ydHttpCallback.onFailure(response);
        }
        if (content == null) {
            response.setHttpError(YDHttpResponse.HttpError.RequestIsNull);
            return ydHttpCallback.onFailure(response);
        }

        // The wall-clock duration is cast to int before it is reported; for example, start 1000
        // and end 1250 report 250 ms to the statistics.
        long start = System.currentTimeMillis();
        HttpResp httpResp = redirectHttp.PostString(content);
        long end = System.currentTimeMillis();
        response.setHttpResp(httpResp);
        if(Logger.DEBUG) Logger.debug("YDRedirectHttp("+url+ ") spend time:"+ (end-start)+"ms");
        // Success here depends only on the HTTP status in HttpResp, unlike post, which uses the
        // response's JSON check.
        if(httpResp.IsHttpOk()) {
            NetworkTrafficStatistics.getInstance().onHttpFinished(content, response, true, (int)(end-start));
            return ydHttpCallback.onSuccess(response);
        }else {
            Logger.error("http request failed with requestId : "+ redirectHttp.RequestId());
            NetworkTrafficStatistics.getInstance().onHttpFinished(content, response, false, (int)(end-start));
            return ydHttpCallback.onFailure(response);
        }

    }

    public static <T> T post(Type type, YDURL.ID  id, String content, YDHttpCallback<T> ydHttpCallback) {
        if(Logger.DEBUG) Logger.debug("YDRedirectHttp fetch " + id.getUrl());
        // id.getUrl() runs before any null check, so a null id raises NullPointerException before
        // the callback is examined.
        YDHttpResponse response = new YDHttpResponse(id.getUrl());
        if(ydHttpCallback == null) {
            response.setHttpError(YDHttpResponse.HttpError.CallbackIsNull);
            throw new NullPointerException("YDHttpCallback is null");
        }

        RedirectHttp redirectHttp = createRedirectHttp(type, id.getUrl());
        if (redirectHttp == null) {
            response.setHttpError(YDHttpResponse.HttpError.RedirectHttpIsNull);
            return ydHttpCallback.onFailure(response);
        }
        if (content == null) {
            response.setHttpError(YDHttpResponse.HttpError.RequestIsNull);
            return ydHttpCallback.onFailure(response);
        }

        long start = System.currentTimeMillis();
        HttpResp httpResp = redirectHttp.Post(content);
        long end = System.currentTimeMillis();
        response.setHttpResp(httpResp);
        if(Logger.DEBUG) Logger.debug("YDRedirectHttp("+id.getUrl()+ ") spend time:"+ (end-start)+"ms");
        // Success is decided by YDHttpResponse's JSON check instead of IsHttpOk, and the same int
        // duration is passed to the statistics on both branches.
        if(response.isJsonRequestOk()) {
            NetworkTrafficStatistics.getInstance().onHttpFinished(content, response, true, (int)(end-start));
            return ydHttpCallback.onSuccess(response);
        }else {
            Logger.error("http request failed with requestId : "+ redirectHttp.RequestId());
            NetworkTrafficStatistics.getInstance().onHttpFinished(content, response, false, (int)(end-start));
            return ydHttpCallback.onFailure(response);
        }
    }
}
