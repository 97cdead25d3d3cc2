package im.xinda.youdu.jgapi;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * A request to a helper service ("helper", "upgrade", "statisc", "feedback"; Api.CreateRedirectHttp)
 * or to a full URL. The Java core serves every service from the configured server.
 */
public final class RedirectHttp {
    private final String mService;
    private final String mPath;
    private final boolean mFullUrl;
    /**
     * Parts are never cleared, so each later PostFile or DownFile on this object sends every part
     * added so far.
     */
    private final List<CoreHttp.Part> mParts = new ArrayList<>();
    private final CoreHttp mHttp = new CoreHttp(null);

    RedirectHttp(String service, String pathOrUrl, boolean fullUrl) {
        mService = service == null ? "" : service;
        mPath = pathOrUrl == null ? "" : pathOrUrl;
        mFullUrl = fullUrl;
    }

    public void AddMultiTextPart(String name, String value) {
        mParts.add(CoreHttp.Part.text(name, value));
    }

    public void AddMultiFilePart(String name, String filePath) {
        // Every file part is sent as application/octet-stream, whatever the file holds.
        mParts.add(CoreHttp.Part.file(name, filePath, null, "application/octet-stream", null, null));
    }

    /** JSON body */
    public HttpResp Post(String content) {
        String url = url("");
        if (url.length() == 0) {
            return noServer();
        }
        return mHttp.postBody(url, content, "application/json; charset=utf-8");
    }

    /** text body */
    public HttpResp PostString(String content) {
        String url = url("");
        if (url.length() == 0) {
            return noServer();
        }
        return mHttp.postBody(url, content, "text/plain; charset=utf-8");
    }

    /** multipart body of the parts added so far; suffix is appended to the URL */
    public HttpResp PostFile(String suffix) {
        String url = url(suffix);
        if (url.length() == 0) {
            return noServer();
        }
        return mHttp.postMultipart(url, mParts);
    }

    /** JSON {"fileId", text parts...}; the answer is saved to path, encrypted with key when it is not empty */
    public HttpResp DownFile(String fileId, String path, String key) {
        String url = url("");
        if (url.length() == 0) {
            return noServer();
        }
        JSONObject request = new JSONObject();
        for (CoreHttp.Part part : mParts) {
            // Only text parts go into the JSON; file parts are skipped.
            if (part.filePath == null) {
                request.put(part.name, part.value);
            }
        }
        // Put last, so a text part named "fileId" is overwritten.
        request.put("fileId", fileId);
        return mHttp.download(url, request.toJSONString(), path, key);
    }

    public String RequestId() {
        return mHttp.requestId();
    }

    private String url(String suffix) {
        // With fullUrl the path is used as is; otherwise an empty result from CoreHttp.fullUrl
        // means no server, and every call stops there.
        String base = mFullUrl ? mPath : CoreHttp.fullUrl(mPath);
        if (base.length() == 0) {
            return "";
        }
        // A null suffix leaves the base unchanged; base "/a" with suffix "/b" gives "/a/b".
        return suffix == null ? base : base + suffix;
    }

    /**
     * Nothing is sent: the result looks like a host lookup failure with ERR_NO_SERVER.
     */
    private HttpResp noServer() {
        return HttpResp.failure(HttpResp.CURLE_COULDNT_RESOLVE_HOST, HttpResp.ERR_NO_SERVER,
                "no server configured for " + mService);
    }
}
