/*
 * Runs encrypted HTTP calls through CipherHttp objects made by ApiWrapper: JSON posts, file
 * downloads, and file, video and channel-avatar uploads. Each method blocks on the CipherHttp call
 * and wraps the HttpResp in a YDHttpResponse. It then returns whatever the caller's YDHttpCallback
 * returns from onSuccess or onFailure, so the callback both receives the outcome and decides the
 * method's result. JSON posts record elapsed milliseconds on the response and report completed
 * calls on either path to NetworkTrafficStatistics, while transfers report only successes.
 * Downloads register their CipherHttp in a shared static map keyed by deliver-file id for the
 * length of the transfer, which lets cancelDownload reach a transfer still in progress.
 */
package im.xinda.youdu.sdk.model;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.jgapi.CipherHttpCallback;
import im.xinda.youdu.jgapi.HttpResp;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.statistics.NetworkTrafficStatistics;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class YDCipherHttp {

    /**
     * One entry per download in progress, keyed by deliverFileId; the concurrent map lets
     * cancelDownload read it from another thread while downloads add and remove entries. A second
     * download with the same id replaces the first one's entry.
     */
    private static final ConcurrentHashMap<String, CipherHttp> requests = new ConcurrentHashMap<>();

    /**
     * Returns the callback's value for every outcome except a null callback, which throws
     * NullPointerException. A missing CipherHttp or a null request goes straight to onFailure with
     * an error code and no network call. Otherwise the body is sent with Post when requestId is
     * null and with PostWithReqId when it is not.
     */
    public static <T> T post(YDURL.ID interfaceId, String request, String requestId, YDHttpCallback<T> callback) {
        if (Logger.DEBUG)
            Logger.debug("YDCipherHttp fetch " + interfaceId.getUrl());

        YDHttpResponse response = new YDHttpResponse(interfaceId.getUrl());

        // Checked first because every later exit returns through the callback.
        if (callback == null) {
            response.setHttpError(YDHttpResponse.HttpError.CallbackIsNull);
            throw new NullPointerException("YDHttpCallback is null");
        }

        CipherHttp http = ApiWrapper.getInstance().createCipherHttp(interfaceId.getUrl());

        if (http == null) {
            response.setHttpError(YDHttpResponse.HttpError.CipherHttpIsNull);
            return callback.onFailure(response);
        }

        if (request == null) {
            response.setHttpError(YDHttpResponse.HttpError.RequestIsNull);
            return callback.onFailure(response);
        }

        // Only the blocking post itself is timed; creating the CipherHttp and the checks above are
        // not included.
        long start = System.currentTimeMillis();
        HttpResp httpResp = requestId == null ? http.Post(request) : http.PostWithReqId(request, requestId);
        long end = System.currentTimeMillis();

        response.setHttpResp(httpResp);
        // Random sequence and request id are read from the CipherHttp after the call and stored on
        // the response, so whoever handles the result can report them.
        response.setRandomSequence(http.RandomSequence());
        response.setRequestId(http.RequestId());

        long spendTime = end - start;
        // The elapsed time is narrowed to int once, and the same value goes to the response and to
        // statistics; for example 1530 ms stays 1530, and only spans past Integer.MAX_VALUE ms,
        // about 24.8 days, would wrap.
        int consumeTime = (int) spendTime;
        response.setConnectTime(consumeTime);

        if (Logger.DEBUG)
            Logger.debug("YDCipherHttp(" + interfaceId.getUrl() + ", random sequence :" + http.RandomSequence() + ") spend time:" + spendTime + "ms");

        // The branch is picked solely by isJsonRequestOk, and statistics are recorded before the
        // callback runs, so a callback that throws still leaves the request counted.
        if (response.isJsonRequestOk()) {
            NetworkTrafficStatistics.getInstance().onHttpFinished(request, response, true, consumeTime);
            return callback.onSuccess(response);
        } else {
            NetworkTrafficStatistics.getInstance().onHttpFinished(request, response, false, consumeTime);
            return callback.onFailure(response);
        }
    }

    /**
     * No request id, so the main method sends with Post.
     */
    public static <T> T post(YDURL.ID interfaceId, String request, YDHttpCallback<T> callback) {
        return post(interfaceId, request, null, callback);
    }

    /**
     * Sends an empty JSON object, which fastjson writes as {}, as the body.
     */
    public static <T> T post(YDURL.ID interfaceId, YDHttpCallback<T> callback) {
        return post(interfaceId, new JSONObject().toJSONString(), callback);
    }


    /**
     * Same flow as the main post, but the CipherHttp comes from createCipherHttpIgnoreAuthed and
     * there is no request-id variant. Random sequence and request id are not copied onto the
     * response. A failure is logged as an error with both values before onFailure runs.
     */
    public static <T> T postDespitesAuthed(YDURL.ID interfaceId, String request, YDHttpCallback<T> callback) {
        if (Logger.DEBUG)
            Logger.debug("YDCipherHttp fetch " + interfaceId.getUrl());

        YDHttpResponse response = new YDHttpResponse(interfaceId.getUrl());

        if (callback == null) {
            response.setHttpError(YDHttpResponse.HttpError.CallbackIsNull);
            throw new NullPointerException("YDHttpCallback is null");
        }

        CipherHttp http = ApiWrapper.getInstance().createCipherHttpIgnoreAuthed(interfaceId.getUrl());

        if (http == null) {
            response.setHttpError(YDHttpResponse.HttpError.CipherHttpIsNull);
            return callback.onFailure(response);
        }

        if (request == null) {
            response.setHttpError(YDHttpResponse.HttpError.RequestIsNull);
            return callback.onFailure(response);
        }

        long start = System.currentTimeMillis();
        HttpResp httpResp = http.Post(request);
        long end = System.currentTimeMillis();

        response.setHttpResp(httpResp);

        long spendTime = end - start;
        int consumeTime = (int) spendTime;
        response.setConnectTime(consumeTime);

        if (Logger.DEBUG)
            Logger.debug("YDCipherHttp(" + interfaceId.getUrl() + ", random id :" + http.RandomSequence() + ") spend time:" + spendTime + "ms");

        if (response.isJsonRequestOk()) {
            NetworkTrafficStatistics.getInstance().onHttpFinished(request, response, true, consumeTime);
            return callback.onSuccess(response);
        } else {
            Logger.error("http request failed with random id : " + http.RandomSequence() + ", requestId:" + http.RequestId());
            NetworkTrafficStatistics.getInstance().onHttpFinished(request, response, false, consumeTime);
            return callback.onFailure(response);
        }
    }

    /**
     * Plain download: the null password reaches DownFile as an empty string.
     */
    public static Boolean download(YDURL.ID interfaceId, String deliverFileId, String path, YDHttpCallback<Boolean> callback, CipherHttpCallback progressCallback) {
        return downloadAndEncryptIfNeeded(interfaceId, deliverFileId, null, path, callback, progressCallback);
    }

    /**
     * Same download path, with the given password handed to DownFile.
     */
    public static Boolean downloadAndEncrypt(YDURL.ID interfaceId, String deliverFileId, String password, String path, YDHttpCallback<Boolean> callback, CipherHttpCallback progressCallback) {
        return downloadAndEncryptIfNeeded(interfaceId, deliverFileId, password, path, callback, progressCallback);
    }

    /**
     * Downloads deliverFileId to path by way of a temporary file and returns the callback's value.
     * The order is fixed: register the CipherHttp for cancelling, attach the progress callback,
     * run DownFile, unregister, and only then judge the result. The target file appears only when
     * both the download and the rename succeed.
     */
    private static Boolean downloadAndEncryptIfNeeded(YDURL.ID interfaceId, String deliverFileId, String password, String path, YDHttpCallback<Boolean> callback, CipherHttpCallback progressCallback) {
        if (Logger.DEBUG) Logger.debug("YDCipherHttp- fetch " + interfaceId.getUrl());

        YDHttpResponse response = new YDHttpResponse(interfaceId.getUrl());
        CipherHttp cipherHttp = ApiWrapper.getInstance().createCipherHttp(interfaceId.getUrl());

        // Returns before registering, so no map entry exists and cancelDownload has nothing to act
        // on.
        if (cipherHttp == null) {
            response.setHttpError(YDHttpResponse.HttpError.CipherHttpIsNull);
            return callback.onFailure(response);
        }
        // Registered before DownFile starts so that a cancel issued during the transfer can find
        // this CipherHttp.
        requests.put(deliverFileId, cipherHttp);

        if (progressCallback != null)
            cipherHttp.SetCallback(progressCallback);
        if (Logger.DEBUG) Logger.debug("YDCipherHttp- " + interfaceId.getUrl() + " path:" + path);

        File requestFile = new File(path);
        // download into a temporary file first, then move it into place
        String tempPath = path + "_" + UUID.randomUUID().toString();
        // The UUID suffix gives each attempt its own temp name: for example, /files/a.pdf becomes
        // /files/a.pdf_ plus a 36-character UUID. Two downloads to the same path therefore never
        // share a temp file.
        File tempFile = new File(tempPath);
        HttpResp resp = cipherHttp.DownFile(deliverFileId, tempPath, password == null ? "" : password);
        // Removed as soon as DownFile returns, on success and failure alike; a cancelDownload
        // after this point finds nothing and does nothing.
        requests.remove(deliverFileId);
        response.setResponse(resp);

        // Because && short-circuits, the rename runs only after a good download; a failed rename
        // still sends the call down the failure branch even though the data arrived.
        if (response.isDownloadOk() && tempFile.renameTo(requestFile)) {
            // The last argument is 2 here and 1 in the upload methods.
            NetworkTrafficStatistics.getInstance().onSendFile(null, requestFile, 2);
            return callback.onSuccess(response);
        } else {
            // Deleting the temp file on every failure keeps partial or unmoved data from piling up
            // beside the target; if the file was never created, delete just returns false.
            tempFile.delete();
            Logger.error("YDCipherHttp:"
                    + interfaceId.getUrl()
                    + "," + resp.ErrorMessage()
                    + "," + cipherHttp.RandomSequence()
                    + "," + resp.Body()
                    + "," + path
                    + ", requestId:" + cipherHttp.RequestId());

            return callback.onFailure(response);
        }
    }

    /**
     * Looks up the CipherHttp of a running download and calls Cancel on it; an unknown or finished
     * id is ignored. The blocked download method then continues with whatever DownFile returns and
     * ends through its usual success or failure branch.
     */
    public static void cancelDownload(String deliverFileId) {
        CipherHttp cipherHttp = requests.get(deliverFileId);
        if (cipherHttp != null) {
            cipherHttp.Cancel();
        }
    }

    /**
     * Uploads a local file and returns the callback's value. An empty or null key selects
     * PostFile, and a non-empty key selects PostSessionFile with that key; both send the name from
     * FileUtils.getFileName and a generic octet-stream type. When FileUtils reports the file as
     * encrypted, the current key is passed as the password; otherwise an empty string is passed.
     */
    public static <T> T upload(YDURL.ID interfaceId, String path, String key, YDHttpCallback<T> callback, CipherHttpCallback... progressCallbacks) {
        if (Logger.DEBUG) Logger.debug("YDCipherHttp- upload " + interfaceId.getUrl());

        YDHttpResponse response = new YDHttpResponse(interfaceId.getUrl());
        CipherHttp cipherHttp = ApiWrapper.getInstance().createCipherHttp(interfaceId.getUrl());

        if (cipherHttp == null) {
            response.setHttpError(YDHttpResponse.HttpError.CipherHttpIsNull);
            return callback.onFailure(response);
        }

        // Only the first progress callback is used and any extras are ignored; with no varargs
        // Java passes an empty array, and an explicit null array is tolerated too.
        if (progressCallbacks != null && progressCallbacks.length > 0)
            cipherHttp.SetCallback(progressCallbacks[0]);
        if (Logger.DEBUG) Logger.debug("YDCipherHttp- " + interfaceId.getUrl() + " path:" + path);

        long start = System.currentTimeMillis();
        String beginFilePath = FileUtils.getFileName(path);
        String passwrod = FileUtils.isEncryptionFile(path)?FileUtils.getCurrentKey():"";
        HttpResp resp = StringUtils.isEmptyOrNull(key) ? cipherHttp.PostFile(path, beginFilePath, "application/octet-stream", passwrod)
                : cipherHttp.PostSessionFile(key, path, beginFilePath, "application/octet-stream",passwrod);
        long end = System.currentTimeMillis();

        if (Logger.DEBUG) Logger.debug("YDCipherHttp- " + interfaceId.getUrl() + " spend time:" + (end - start) + "ms");

        response.setHttpResp(resp);

        // Traffic statistics count only successful uploads; failures go to onFailure without being
        // recorded or logged.
        if (response.isUploadOk()) {
            NetworkTrafficStatistics.getInstance().onSendFile(null, new File(path), 1);
            return callback.onSuccess(response);
        } else {
            return callback.onFailure(response);
        }
    }

    /**
     * Posts a video and its snapshot in one PostVideo call. The file name and the password choice
     * both come from the video file alone, and on success the statistics count only the video
     * file.
     */
    public static <T> T uploadVideo(YDURL.ID interfaceId, String videoFile, String videoSnapshotFile, YDHttpCallback<T> callback, CipherHttpCallback... progressCallbacks) {
        if (Logger.DEBUG) Logger.debug("YDCipherHttp- upload " + interfaceId.getUrl());

        YDHttpResponse response = new YDHttpResponse(interfaceId.getUrl());
        CipherHttp cipherHttp = ApiWrapper.getInstance().createCipherHttp(interfaceId.getUrl());

        if (cipherHttp == null) {
            response.setHttpError(YDHttpResponse.HttpError.CipherHttpIsNull);
            return callback.onFailure(response);
        }

        if (progressCallbacks != null && progressCallbacks.length > 0)
            cipherHttp.SetCallback(progressCallbacks[0]);
        if (Logger.DEBUG) Logger.debug("YDCipherHttp- " + interfaceId.getUrl() + " path:" + videoFile);

        long start = System.currentTimeMillis();

        String beginFilePath = FileUtils.getFileName(videoFile);
        String password = FileUtils.isEncryptionFile(videoFile)?FileUtils.getCurrentKey():"";
        HttpResp resp = cipherHttp.PostVideo(videoFile, videoSnapshotFile, beginFilePath, "application/octet-stream", password);
        long end = System.currentTimeMillis();

        if (Logger.DEBUG) Logger.debug("YDCipherHttp- " + interfaceId.getUrl() + " spend time:" + (end - start) + "ms");

        response.setHttpResp(resp);

        if (response.isUploadOk()) {
            NetworkTrafficStatistics.getInstance().onSendFile(null, new File(videoFile), 1);
            return callback.onSuccess(response);
        } else {
            return callback.onFailure(response);
        }
    }
    /**
     * Uploads an avatar for the department given by deptID. It takes a YDURL.Avatar id instead of
     * YDURL.ID but otherwise follows upload, with deptID as the first PostChannelAvatar argument.
     */
    public static <T> T uploadChannelAvatar(YDURL.Avatar interfaceId, String path,  String deptID, YDHttpCallback<T> callback, CipherHttpCallback... progressCallbacks) {
        if (Logger.DEBUG) Logger.debug("YDCipherHttp- upload " + interfaceId.getUrl());

        YDHttpResponse response = new YDHttpResponse(interfaceId.getUrl());
        CipherHttp cipherHttp = ApiWrapper.getInstance().createCipherHttp(interfaceId.getUrl());

        if (cipherHttp == null) {
            response.setHttpError(YDHttpResponse.HttpError.CipherHttpIsNull);
            return callback.onFailure(response);
        }

        if (progressCallbacks != null && progressCallbacks.length > 0)
            cipherHttp.SetCallback(progressCallbacks[0]);
        if (Logger.DEBUG) Logger.debug("YDCipherHttp- " + interfaceId.getUrl() + " path:" + path);

        long start = System.currentTimeMillis();
        String beginFilePath = FileUtils.getFileName(path);
        String password = FileUtils.isEncryptionFile(path)?FileUtils.getCurrentKey():"";
        HttpResp resp = cipherHttp.PostChannelAvatar(deptID, path, beginFilePath, "application/octet-stream", password);
        long end = System.currentTimeMillis();

        if (Logger.DEBUG) Logger.debug("YDCipherHttp- " + interfaceId.getUrl() + " spend time:" + (end - start) + "ms");
        response.setHttpResp(resp);

        if (response.isUploadOk()) {
            NetworkTrafficStatistics.getInstance().onSendFile(null, new File(path), 1);
            return callback.onSuccess(response);
        } else {
            return callback.onFailure(response);
        }
    }
}
