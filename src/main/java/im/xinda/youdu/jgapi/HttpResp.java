/*
 * Holds the outcome of one HTTP request as three error layers (transport, core, HTTP status) plus
 * the body, and decides once, at construction, whether the body is JSON. The constructor turns a
 * null message or body into "", tries to parse the body with fastjson when the content type
 * mentions json or the trimmed body starts with "{", and caches the parsed status code, so every
 * getter is a plain read. failure builds the response for an error that happened before any
 * transfer.
 */
package im.xinda.youdu.jgapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Result of a CipherHttp / RedirectHttp request.
 * CUrlCode: transport error in libcurl numbering (0 ok, 3 bad url, 6 no host, 7 connect failed,
 * 23 write error, 26 read error, 28 timeout, 42 cancelled, 56 receive error).
 * ErrorCode: error of the core before or after the transfer (0 ok, see ERR_*).
 * StatusCode: HTTP status. JsonStatusCode: "status.code" of a JSON body (else "errcode", else 0).
 */
public final class HttpResp {
    public static final int CURLE_OK = 0;
    public static final int CURLE_URL_MALFORMAT = 3;
    public static final int CURLE_COULDNT_RESOLVE_HOST = 6;
    public static final int CURLE_COULDNT_CONNECT = 7;
    public static final int CURLE_WRITE_ERROR = 23;
    public static final int CURLE_READ_ERROR = 26;
    public static final int CURLE_OPERATION_TIMEDOUT = 28;
    public static final int CURLE_ABORTED_BY_CALLBACK = 42;
    public static final int CURLE_RECV_ERROR = 56;

    public static final int ERR_NONE = 0;
    public static final int ERR_NOT_AUTHED = 1;
    public static final int ERR_NO_SERVER = 2;
    public static final int ERR_FILE = 3;
    public static final int ERR_CRYPTO = 4;

    final int mCurlCode;
    final int mErrorCode;
    final String mErrorMessage;
    final int mStatusCode;
    final String mBody;
    final boolean mIsJson;
    final int mJsonStatusCode;

    HttpResp(int curlCode, int errorCode, String errorMessage, int statusCode, String body, String contentType) {
        mCurlCode = curlCode;
        mErrorCode = errorCode;
        mErrorMessage = errorMessage == null ? "" : errorMessage;
        mStatusCode = statusCode;
        mBody = body == null ? "" : body;

        JSONObject json = null;
        // The content-type match ignores case and looks for a substring, so
        // "application/problem+json; charset=utf-8" counts; a body starting with "{" is still
        // tried under a text content type.
        boolean jsonType = contentType != null && contentType.toLowerCase().contains("json");
        String trimmed = mBody.trim();
        if (jsonType || trimmed.startsWith("{")) {
            try {
                json = JSON.parseObject(trimmed);
            } catch (Exception ignored) {
                json = null;
            }
        }
        mIsJson = json != null;
        mJsonStatusCode = json == null ? 0 : statusCodeOf(json);
    }

    /**
     * Status 0 and no content type, so IsHttpOk and IsJsonResponse are both false for such a
     * response.
     */
    static HttpResp failure(int curlCode, int errorCode, String message) {
        return new HttpResp(curlCode, errorCode, message, 0, "", null);
    }

    /**
     * Examples: {"status":{"code":5}} gives 5, {"errcode":40001} gives 40001, and {"status":{}}
     * falls through to "errcode".
     */
    private static int statusCodeOf(JSONObject json) {
        try {
            JSONObject status = json.getJSONObject("status");
            if (status != null && status.containsKey("code")) {
                return status.getIntValue("code");
            }
            if (json.containsKey("errcode")) {
                return json.getIntValue("errcode");
            }
        } catch (Exception ignored) {
            // "status" not an object or code not a number
        }
        // Neither key present gives 0, the same as success, so a JSON body without a status still
        // passes IsJsonStatusCodeOk.
        return 0;
    }

    public String Body() {
        return mBody;
    }

    public int CUrlCode() {
        return mCurlCode;
    }

    public int ErrorCode() {
        return mErrorCode;
    }

    public String ErrorMessage() {
        return mErrorMessage;
    }

    public int StatusCode() {
        return mStatusCode;
    }

    /** transfer done and HTTP 2xx */
    public boolean IsHttpOk() {
        // A nonzero transport or core code wins over the status: a 204 with curl code 0 is ok, a
        // 304 is not, and a 200 with ERR_CRYPTO is not.
        return mCurlCode == CURLE_OK && mErrorCode == ERR_NONE && mStatusCode >= 200 && mStatusCode < 300;
    }

    public boolean IsJsonResponse() {
        return mIsJson;
    }

    public int JsonStatusCode() {
        return mJsonStatusCode;
    }

    public boolean IsJsonStatusCodeOk() {
        // A non-JSON body also has JsonStatusCode 0, so the mIsJson check is what keeps it from
        // counting as ok.
        return mIsJson && mJsonStatusCode == 0;
    }

    @Override
    public String toString() {
        return "HttpResp{curl=" + mCurlCode + ",err=" + mErrorCode + ",http=" + mStatusCode
                + ",json=" + mJsonStatusCode + ",msg=" + mErrorMessage + "}";
    }
}
