/*
 * Builds, stores and sends chat messages, and fetches, deletes, revokes and tracks messages
 * received for a session. Each public send call posts a Task to the serial sendMsgExecutor. The
 * task builds JSON content with a static make* helper, records any local file through
 * saveAttachment, and passes the JSON to sendMessageWithJsonObject. That call wraps the JSON in a
 * MessageInfo, saves a local row, marks it pending and hands it to MessageRetryService. The
 * request-id overload of sendMessage uploads any file through uploadFileIfNeeded, posts the
 * message with sendMessageToServer, and ends in onSendMessageSuccess or onSendMessageFailure.
 * Incoming pushes and history queries go through synQueryMsg, which fills local gaps from the
 * server; pendingList and loadMessageMap hold the in-flight and per-session loading state that
 * these paths share.
 */
package im.xinda.youdu.sdk.model;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Base64;
import android.util.LongSparseArray;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;

import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.jgapi.CipherHttpCallback;
import im.xinda.youdu.jgapi.MsgReadInfo;
import im.xinda.youdu.jgapi.PushMsgInfo;
import im.xinda.youdu.jgapi.PushSessionInfo;
import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.analytics.YDAnalytics;
import im.xinda.youdu.sdk.datastructure.retry.ReceiverMessageRetryInfo;
import im.xinda.youdu.sdk.datastructure.retry.RetryCallable;
import im.xinda.youdu.sdk.datastructure.retry.RetryTask;
import im.xinda.youdu.sdk.datastructure.tables.Attachment;
import im.xinda.youdu.sdk.datastructure.tables.KVInfo;
import im.xinda.youdu.sdk.datastructure.tables.MessageAttachmentInfo;
import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.ReceiptInfo;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.impl.NotificationImpl;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.item.CommonConfig;
import im.xinda.youdu.sdk.item.ImmediateEventInfo;
import im.xinda.youdu.sdk.item.PoiInfo;
import im.xinda.youdu.sdk.item.UIAudioInfo;
import im.xinda.youdu.sdk.item.UIFileInfo;
import im.xinda.youdu.sdk.item.UIImageInfo;
import im.xinda.youdu.sdk.item.UIReferenceInfo;
import im.xinda.youdu.sdk.item.UIVideoInfo;
import im.xinda.youdu.sdk.jgapi_impl.ApiClientImpl;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.SerialTaskExecutor;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.PackageUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.loader.AttachmentDownloader;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.segment.MsgSegmentBase;
import im.xinda.youdu.sdk.segment.SegmentInfo;
import im.xinda.youdu.sdk.service.MessageRetryService;
import im.xinda.youdu.sdk.service.NetworkRetryService;
import im.xinda.youdu.sdk.storage.AttachmentHttpManager;
import im.xinda.youdu.sdk.storage.MessageSQLiteManager;
import im.xinda.youdu.sdk.storage.YDAccountInfo;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.OperationManager.OperationManager;
import im.xinda.youdu.sdk.utils.OperationManager.OperationTask;
import im.xinda.youdu.sdk.utils.OperationManager.YDCallable;
import im.xinda.youdu.sdk.utils.SpannableStringParser;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.TimeUtils;
import im.xinda.youdu.sdk.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements the message API declared by YDMessageModel. The protected constructor takes the
 * ModelManager through which most models and data managers are reached. A few static paths reach
 * the manager through AppModel.getModelMgr() or YDApiClient.INSTANCE instead, because they have no
 * instance.
 */
final public class MsgModel extends YDMessageModel {

    /**
     * Maps a session id to the highest msgId already fetched for a push. receiveNewMsgPush drops
     * pushes at or below this value and uses it as the lower bound of the next fetch.
     * clearLoadMessageId removes the entry under the map's lock.
     */
    private final HashMap<String, Long> loadMessageMap = new HashMap<>();

    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    /**
     * The queue is an unbounded LinkedBlockingQueue, so this ThreadPoolExecutor never grows past
     * its 4 core threads. Tasks beyond four wait in the queue, and the maximum of 8 is never
     * reached.
     */
    private final ExecutorService executorService = new ThreadPoolExecutor(4, 8, 30, TimeUnit.SECONDS, queue);//线程池管理类
    /**
     * Send tasks for text, image, sticker, file, audio, video, location, SMS, announcement and
     * repost are all posted here. Because the executor is serial, content is built and handed off
     * in the order the caller asked for it.
     */
    private final SerialTaskExecutor sendMsgExecutor = new SerialTaskExecutor("Message Sender");
    /**
     * Holds the local ids (MessageInfo.getId) of messages saved by saveMessageByNative and still
     * waiting for a send result. onSendMessageSuccess and onSendMessageFailure remove the id, and
     * getFailSend reads the set to show those rows as pending instead of failed.
     */
    private final CopyOnWriteArraySet<Long> pendingList = new CopyOnWriteArraySet<Long>();

    // upload result codes
    private final int SUCCESS;
    private final int FAIL;
    private final int RECEIVING;
    private final int FILE_LIMIT;
    private final int UPLOAD_FAIL;
    private final int EXCEPTION;

    private final ModelManager modelMgr;

    /**
     * The codes are assigned 0 to 5 in declaration order. uploadFileIfNeeded reports the same
     * values as literals: 0 lets the send go on, 1 is a failure, 3 is over the size limit, 4 is a
     * failed upload, and 5 is a missing file or an exception.
     */
    protected MsgModel(ModelManager modelMgr) {
        SUCCESS = 0;
        FAIL = 1;
        RECEIVING = 2;
        FILE_LIMIT = 3;
        UPLOAD_FAIL = 4;
        EXCEPTION = 5;
        this.modelMgr = modelMgr;
    }

    /**
     * A null config means no limit is configured, so the file is accepted. Otherwise the config
     * must be enabled and its getValueByMB() must be at least FileUtils.getFileLength(path). A
     * disabled config therefore rejects even an empty file.
     */
    public static boolean checkFileLimit(CommonConfig config, String path) {
        return config == null || (config.isEnable() && config.getValueByMB() >= FileUtils.getFileLength(path));
    }

    /**
     * Checks the image in four steps: a null config accepts, a disabled config rejects, and a file
     * within the limit accepts. Only for a non-original image does it try
     * ImagePresenter.reduceBitmapSize and accept when the reduced copy fits. Original images are
     * never reduced here, so an oversized original is rejected at once.
     */
    public static boolean checkImageLimit(CommonConfig config, String path, boolean original) {
        if (config == null)
            return true;

        if (!config.isEnable()) {
            return false;
        }

        if (config.getValueByMB() >= FileUtils.getFileLength(path))
            return true;

        if (!original) {
            String reducedImagePath = ImagePresenter.reduceBitmapSize(path);
            if (config.getValueByMB() >= FileUtils.getFileLength(reducedImagePath))
                return true;
            // The reduced copy is deleted only when it is also too large. When it fits it stays on
            // disk, and createAndSendImage and uploadFileIfNeeded each call reduceBitmapSize on
            // the source path again later.
            FileUtils.deleteFile(reducedImagePath);
        }
        return false;
    }

    /**
     * Returns a pair of the whole content and the inner img object, so callers can rewrite the
     * image id in place before the content is serialized. It returns null when the file is missing
     * or its width or height is not positive.
     */
    public static Pair<JSONObject, JSONObject> makeImageContent(String path, boolean original, boolean isSticker) {
        File file = new File(path);
        if (!file.exists()) {
            Logger.error("send a image is not exist " + path);
            return null;
        }

        // When the file needs decrypting, decryptFileIfNeeded returns a directory holding a plain
        // copy under the same file name. The dimensions and CipherHttp.FileId are then computed on
        // that copy. original is forced true, so the decrypted copy is never sent through
        // reduction.
        String decryptPath = FileUtils.decryptFileIfNeeded(path, file.getName());
        if (decryptPath != null) {
            path = decryptPath + "/" + file.getName();
            original = true;
        }

        Point size = ImagePresenter.getImageWidthAndHeight(path);
        if (size.x <= 0 || size.y <= 0) {
            Logger.error("wrong image size" + JSON.toJSONString(size));
            return null;
        }

        boolean isGif = FileUtils.isGif(path);

        JSONObject root = new JSONObject();

        JSONArray text = new JSONArray();

        JSONObject imgCt = new JSONObject();

        JSONObject img = new JSONObject();
        // The id comes from CipherHttp.FileId on the current path. createAndSendImage or
        // uploadFileIfNeeded may replace it later with the id of a reduced copy or an id returned
        // by the server.
        img.put("id", CipherHttp.FileId(path));
        img.put("name", file.getName());

        img.put("width", size.x);
        img.put("height", size.y);

        img.put("size", file.length());
        img.put("isGif", isGif ? 1 : 0);
        // GIFs are always flagged original, so createAndSendImage does not replace their id with a
        // reduced one. uploadFileIfNeeded also checks isGif on its own before reducing.
        img.put("isOrig", original || isGif);//don't uncompress GIF in android before parsing image
        if (isSticker) {
            img.put("isSticker", 1);
        }

        imgCt.put("img", img);
        text.add(imgCt);

        // Produces {"msgType":1,"text":[{"img":{...}}]}. getFileIdAndPathPair, uploadFileIfNeeded
        // and updateFileId all look for "img" inside this text array.
        root.put("msgType", 1);
        root.put("text", text);

        return new Pair<>(root, img);
    }

    /**
     * The notification is posted on the main executor 1000 ms later, with the session id and the
     * config whose limit was exceeded. It is called only from checkUploadLimit.
     */
    public static void notifyFileTooLarge(final String sessionId, final CommonConfig config) {
        TaskManager.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() throws Exception {
                NotificationCenter.post("NOTIFICATION_FILE_TOO_LARGE", sessionId, config);
            }
        }, 1000);
    }

    public static JSONObject makeTextContent(String text, Pair<Long, String>... atInfos) {
        return makeTextContent(text, null, atInfos);
    }

    /**
     * Splits the text with SpannableStringParser. Emoji segments become {"em":...}. HTML, plain
     * and image-text segments become {"txt":...}, and any other segment type is dropped. When
     * mentions are given, each text segment is also cut so every matched mention name is a txt
     * element of its own.
     */
    public static JSONArray getTextJSONArray(String text, Pair<Long, String>... atInfos) {
        SpannableStringParser stringParser = new SpannableStringParser();
        JSONArray textArray = new JSONArray();

        List<SegmentInfo> segments = stringParser.getSegmentInfos(YDApiClient.INSTANCE.getContext(), text);
        for (SegmentInfo segment : segments) {
            JSONObject obj;
            switch (segment.getType()) {
                case EMOJI:
                    obj = new JSONObject();
                    obj.put("em", text.substring(segment.getStart(), segment.getEnd()));
                    textArray.add(obj);
                    break;

                case HTML:
                case PLAIN_TEXT:
                case IMG_TEXT:

                    String txt = text.substring(segment.getStart(), segment.getEnd());
                    // With no mentions the whole segment is a single txt element. continue skips
                    // the mention handling and moves straight to the next segment.
                    if (atInfos.length <= 0) {
                        obj = new JSONObject();
                        obj.put("txt", txt);
                        textArray.add(obj);
                        continue;
                    }

                    // Only the display names are matched in the text; the uids in atInfos are not
                    // used here.
                    List<String> atList = new ArrayList<>(atInfos.length);
                    for (Pair<Long, String> atInfo : atInfos)
                        atList.add(atInfo.second);
                    List<Pair<Integer, Integer>> atPosList = new ArrayList<>();

                    /* string parser */
                    int startPosition;
                    int oldIndex = 0;
                    for (int i = 0; i < atList.size(); i++) {
                        int index;
                        // The name followed by a space is tried first, and at is extended with
                        // that space, so the space is part of the mention span. For example, txt
                        // "hi @Ann ok" with name "@Ann" matches "@Ann " at index 3, which gives
                        // the span [3,8).
                        String at = atList.get(i).trim();
                        startPosition = 0;
                        do {
                            if ((txt.indexOf(at + " ", startPosition)) != -1) {
                                index = txt.indexOf(at + " ", startPosition);
                                at += " ";
                            } else {
                                index = txt.indexOf(at, startPosition);
                            }
                            if (index != -1) {
                                // isOk rejects a span that overlaps one already accepted, so when
                                // two names overlap, the one earlier in atInfos keeps its span.
                                if (isOk(index, index + at.length(), atPosList))
                                    atPosList.add(new Pair<>(index, index + at.length()));
                                // Setting startPosition past the whole text makes the next indexOf
                                // return -1. The do-while therefore stops after the first hit, and
                                // each name is matched at most once per segment.
                                startPosition = index + txt.length();
                            }
                        } while (index != -1);
                    }
                    // Spans are sorted by start index so the slicing loop below walks the text
                    // from left to right. Subtracting the starts cannot overflow because they are
                    // non-negative string indexes.
                    Collections.sort(atPosList, new Comparator<Pair<Integer, Integer>>() {
                        @Override
                        public int compare(Pair<Integer, Integer> lhs, Pair<Integer, Integer> rhs) {
                            return lhs.first - rhs.first;
                        }
                    });
                    // Each span emits the text before it and then the mention itself. Empty pieces
                    // are skipped, and oldIndex moves to the end of the span. Continuing the
                    // example, "hi @Ann ok" with span [3,8) gives "hi " and "@Ann ", and the tail
                    // step adds "ok".
                    for (Pair<Integer, Integer> atPos : atPosList) {
                        String sub = txt.substring(oldIndex, atPos.first);
                        if (!StringUtils.isEmptyOrNull(sub)) {
                            JSONObject obj1 = new JSONObject();
                            obj1.put("txt", sub);
                            textArray.add(obj1);
                        }
                        sub = txt.substring(atPos.first, atPos.second);
                        if (!StringUtils.isEmptyOrNull(sub)) {
                            JSONObject obj1 = new JSONObject();
                            obj1.put("txt", sub);
                            textArray.add(obj1);
                        }
                        oldIndex = atPos.second;
                    }
                    // Emits whatever text follows the last mention. When the last mention ends the
                    // string, oldIndex equals its length and nothing is added.
                    if (oldIndex < txt.length()) {
                        String sub = txt.substring(oldIndex);
                        if (!StringUtils.isEmptyOrNull(sub)) {
                            JSONObject obj2 = new JSONObject();
                            obj2.put("txt", sub);
                            textArray.add(obj2);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
        return textArray;
    }

    /**
     * Returns true only when [start, end) overlaps none of the spans accepted so far.
     */
    private static boolean isOk(int start, int end, List<Pair<Integer, Integer>> atPosList) {
        for (int i = 0, l = atPosList.size(); i < l; i++) {
            if (isCover(start, end, atPosList.get(i).first, atPosList.get(i).second))
                return false;
        }
        return true;
    }

    /**
     * Reports overlap when the first character (aStart) or the last character (aEnd - 1) of span a
     * lies inside [bStart, bEnd). For example, a=[3,8) and b=[5,10) overlap because index 7 lies
     * in b.
     */
    private static boolean isCover(int aStart, int aEnd, int bStart, int bEnd) {
        if (aStart >= bStart && aStart < bEnd)
            return true;
        return aEnd - 1 >= bStart && aEnd - 1 < bEnd;
    }


    /**
     * msgType is 0 for plain text and 10 when there is any mention or a quoted reference. Only
     * type 10 gets the atUser uid list, an {"atList":[names]} element at the head of the text
     * array, and, with a reference, a "reference" object.
     */
    public static JSONObject makeTextContent(String text, UIReferenceInfo ref, Pair<Long, String>... atInfos) {
        JSONObject root = new JSONObject();

        JSONArray textArray = getTextJSONArray(text, atInfos);

        int msgType = 0;
        if (atInfos.length > 0 || ref != null) {
            msgType = 10;
        }
        root.put("msgType", msgType);
        root.put("text", textArray);

        if (msgType == 10) {
            List<Long> uidList = new ArrayList<>();
            List<String> nameList = new ArrayList<>();
            // The uids and names are copied from the same array in the same order, so atUser and
            // atList stay index-aligned.
            Pair<Long, String>[] cloneArray = atInfos.clone();
            for (int i = 0; i < atInfos.length; i++) {
                uidList.add(cloneArray[i].first);
                nameList.add(cloneArray[i].second);
            }
            root.put("atUser", uidList);

            JSONObject obj = new JSONObject();
            obj.put("atList", nameList);
            // The atList element is inserted at index 0 only after getTextJSONArray has run, so it
            // never takes part in the mention slicing.
            textArray.add(0, obj);

            if (ref != null) {
                JSONObject r = new JSONObject();
                r.put("msgId", ref.getMsgId());
                r.put("senderName", ref.getName());
                r.put("sender", ref.getGid());
                r.put("time", ref.getTime());
                r.put("sessionId", ref.getSessionId());
                // The quoted content is re-parsed with no atInfos, so any mention names inside the
                // quote stay inline as plain txt.
                r.put("text", getTextJSONArray(ref.getContent()));
                root.put("reference", r);
            }
        }

        return root;
    }

    /**
     * Uses msgType 7, with the signature under displayReceivers and text parsed without mentions.
     * createAndSendSms adds "mobiles" to this object afterwards.
     */
    public static JSONObject makeSmsText(String sign, String text) {
        JSONObject root = new JSONObject();

        JSONArray textArray = getTextJSONArray(text);

        int msgType = 7;
        root.put("msgType", msgType);
        root.put("displayReceivers", sign);
        root.put("text", textArray);

        return root;
    }

    /**
     * Uses msgType 21 and carries locale-keyed text arrays (zh-hans, zh-hant, en), each formatting
     * the file name and its size text. It adds an "others" entry addressed to the current
     * account's gid with its own texts and unDisplay true. notifyNewMessage and
     * onSendMessageSuccess test unDisplay on the sender's own type-21 message and skip the UI
     * notice.
     */
    public static JSONObject makeSendFileDoneContent(Attachment file) {
        JSONObject root = new JSONObject();

        root.put("msgType", 21);

        JSONArray zh_hansTextArray = new JSONArray();
        JSONObject object = new JSONObject();
        // The size text is computed again from FileUtils.getFileLength for every locale string, so
        // the file at getFilePath must still exist while this content is built.
        object.put("txt", String.format("\u5bf9\u65b9\u5df2\u63a5\u6536\u79bb\u7ebf\u6587\u4ef6\"%s\"(%s)", file.getName(), FileUtils.getFileSizeText(FileUtils.getFileLength(file.getFilePath()))));
        zh_hansTextArray.add(object);

        JSONArray zh_hantTextArray = new JSONArray();
        object = new JSONObject();
        object.put("txt", String.format("\u5c0d\u65b9\u5df2\u4e0b\u8f09\u96e2\u7dda\u6a94\u6848\"%s\"(%s)", file.getName(), FileUtils.getFileSizeText(FileUtils.getFileLength(file.getFilePath()))));
        zh_hantTextArray.add(object);

        JSONArray enTextArray = new JSONArray();
        object = new JSONObject();
        object.put("txt", String.format("File \"%s\"(%s)", file.getName(), FileUtils.getFileSizeText(FileUtils.getFileLength(file.getFilePath()))));
        enTextArray.add(object);

        root.put("zh-hans", zh_hansTextArray);
        root.put("zh-hant", zh_hantTextArray);
        root.put("en", enTextArray);

        // The method is static, so the gid list inside "others" is read through
        // AppModel.getModelMgr() and holds only the current account.
        JSONArray others = new JSONArray();
        object = new JSONObject();
        JSONArray gids = new JSONArray();
        gids.add(AppModel.getModelMgr().getAccountInfo().getGid());
        object.put("gids", gids);

        zh_hansTextArray = new JSONArray();
        JSONObject sub = new JSONObject();
        sub.put("txt", String.format("\u4f60\u5df2\u63a5\u6536\u79bb\u7ebf\u6587\u4ef6\"%s\"(%s)", file.getName(), FileUtils.getFileSizeText(FileUtils.getFileLength(file.getFilePath()))));
        zh_hansTextArray.add(sub);

        zh_hantTextArray = new JSONArray();
        sub = new JSONObject();
        sub.put("txt", String.format("\u4f60\u5df2\u4e0b\u8f09\u96e2\u7dda\u6a94\u6848\"%s\"(%s)", file.getName(), FileUtils.getFileSizeText(FileUtils.getFileLength(file.getFilePath()))));
        zh_hantTextArray.add(sub);

        enTextArray = new JSONArray();
        sub = new JSONObject();
        sub.put("txt", String.format("\u4f60\u5df2\u4e0b\u8f09\u96e2\u7dda\u6a94\u6848\"%s\"(%s)", file.getName(), FileUtils.getFileSizeText(FileUtils.getFileLength(file.getFilePath()))));
        enTextArray.add(sub);

        object.put("zh-hans", zh_hansTextArray);
        object.put("zh-hant", zh_hantTextArray);
        object.put("en", enTextArray);
        object.put("unDisplay", true);
        others.add(object);
        root.put("others", others);

        return root;
    }

    /**
     * Builds a msgType 10 message flagged isAnnouncement. Its text is a fixed label, the title
     * plus a newline, the content, and a newline followed by "@" and the all-members string.
     * atUser holds the single value 1L, and the matching atList name is inserted at the head of
     * the text array, as makeTextContent does for mentions.
     */
    public static JSONObject makeAnnouncementContent(String title, String content) {
        JSONObject root = new JSONObject();

        JSONArray textArray = new JSONArray();

        JSONObject obj = new JSONObject();
        obj.put("txt", "[\u516c\u544a] ");
        textArray.add(obj);

        obj = new JSONObject();
        obj.put("txt", title + "\n");
        textArray.add(obj);

        obj = new JSONObject();
        obj.put("txt", content);
        textArray.add(obj);

        obj = new JSONObject();
        obj.put("txt", "\n@" + LanguageUtil.getString(R.string.all_members));
        textArray.add(obj);

        root.put("msgType", 10);
        root.put("text", textArray);
        root.put("isAnnouncement", true);

        List<Long> uidList = new ArrayList<>();
        List<String> nameList = new ArrayList<>();
        uidList.add(1L);
        nameList.add("@" + LanguageUtil.getString(R.string.all_members));
        root.put("atUser", uidList);

        JSONObject atObj = new JSONObject();
        atObj.put("atList", nameList);

        textArray.add(0, atObj);

        return root;
    }

    /**
     * Maps msgType to the matching UI file info and fills it from the right JSON node. Type 1
     * reads the img inside the text array, 3 and 11 read the root, 4 reads audio and 13 video at
     * the root, 16 reads "img", and 18 reads "file". It returns (id, path), or null for any other
     * type or on any exception, which is logged.
     */
    protected static Pair<String, String> getFileIdAndPathPair(JSONObject jsonObject) {
        try {
            int msgType = jsonObject.getIntValue("msgType");
            UIFileInfo uiFileInfo = null;

            JSONObject subObject;
            switch (msgType) {
                case 1:
                    JSONArray textArray = jsonObject.getJSONArray("text");
                    // The loop does not break, so when the text array holds several img elements
                    // the last one wins.
                    for (int i = 0; i < textArray.size(); i++) {
                        subObject = textArray.getJSONObject(i);
                        if (subObject.containsKey("img")) {
                            JSONObject imgObj = subObject.getJSONObject("img");
                            uiFileInfo = new UIImageInfo();
                            UIModel.setUIImageInfo((UIImageInfo) uiFileInfo, imgObj);
                        }
                    }
                    break;

                case 3:
                    uiFileInfo = new UIFileInfo();
                    UIModel.setUIFileInfo(uiFileInfo, jsonObject);
                    break;

                case 4:
                    uiFileInfo = new UIAudioInfo();
                    UIModel.setUIAudioInfo((UIAudioInfo) uiFileInfo, jsonObject);
                    break;

                case 11:
                    uiFileInfo = new UIFileInfo();
                    UIModel.setUIFileInfo(uiFileInfo, jsonObject);
                    break;

                case 13:
                    uiFileInfo = new UIVideoInfo();
                    UIModel.setUIVideoInfo((UIVideoInfo) uiFileInfo, jsonObject);
                    break;

                case 16:
                    JSONObject imgObj = jsonObject.getJSONObject("img");
                    uiFileInfo = new UIImageInfo();
                    UIModel.setUIImageInfo((UIImageInfo) uiFileInfo, imgObj);
                    break;

                case 18:
                    uiFileInfo = new UIFileInfo();
                    UIModel.setUIFileInfo(uiFileInfo, jsonObject.getJSONObject("file"));
                    break;

                default:
                    break;
            }

            if (uiFileInfo == null)
                return null;

            return new Pair<>(uiFileInfo.getId(), uiFileInfo.getPath());

        } catch (Exception e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * Carries results out of the searchFile and uploadFile HTTP callbacks. fileId is the id the
     * message should carry and may be a server fileGuid or a new fileId. isInServer means no
     * upload is needed, isExceed means the server limit was hit, and errorCode is the status of a
     * failed search, 0 otherwise.
     */
    public static class SearchResultHolder {
        String fileId;
        boolean isInServer;
        boolean isExceed;
        int errorCode;
    }

    /**
     * There is no separator between the two parts, so ("s1", 42) gives
     * "MsgTask:SessionId:s1MessageId:42". resendMessageWithRequestId uses this key to check
     * whether OperationManager already has the message queued.
     */
    public static String getMsgTaskKey(String sessionId, long msgId) {
        return String.format("MsgTask:SessionId:%s" + "MessageId:%d", sessionId, msgId);
    }

    //********************************//
    //             Message API          //
    //********************************//

    @Override
    public void sendText(String sessionId, String text) {
        // An empty mention array with no reference makes makeTextContent produce a plain msgType 0
        // message.
        sendText(sessionId, text, new Pair[]{});
    }

    @Override
    public void sendText(String sessionId, String text, Pair<Long, String>... atInfos) {
        sendText(sessionId, text, null, atInfos);
    }

    @Override
    public void sendText(String sessionId, String text, UIReferenceInfo ref, Pair<Long, String>... atInfos) {
        createAndSendMsg(sessionId, text, ref, atInfos);
    }

    @Override
    public void sendImage(String sessionId, String imagePath, boolean original) {
        createAndSendImage(sessionId, imagePath, original);
    }

    @Override
    public void sendSticker(final String sessionId, final String id) {
        // Sends a sticker file stored in the current account's Sticker directory under the given
        // id. It is checked as an image with original=true, so no reduced copy is made. The
        // attachment row is saved before sending so the upload step can find the local file.
        // Assistant sessions instead get the content as Base64 JSON through AssistantModel and
        // never reach sendMessageWithJsonObject, so no pending row is created.
        sendMsgExecutor.post(new Task() {
            @Override
            public void run() throws Exception {
                String path = FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Sticker) + "/" + id;
                if (!FileUtils.isFileExists(path))
                    return;
                if (!checkUploadLimit(sessionId, 0, path, true))
                    return;

                SessionInfo sessionInfo = modelMgr.getSessionModel().findSessionInfo(sessionId);
                if (sessionInfo == null)
                    return;

                Pair<JSONObject, JSONObject> item;
                if (sessionInfo.isAppSession())
                    item = ApplicationSessionModel.makeImageContent(path, true);
                else
                    item = makeImageContent(path, true, true);

                if (item == null)
                    return;
                String imageId = item.second.getString("id");

                // saveAttachment stores a READY row that maps the image id to the local path. If
                // that write fails, nothing is sent.
                if (!saveAttachment(imageId, path, MsgSegmentBase.ContentType.IMAGE.getValue(), 2))
                    return;
                if (sessionInfo.isAssistant()) {
                    // NO_WRAP keeps the Base64 text on a single line with no line breaks.
                    String content = Base64.encodeToString(JSON.toJSONString(item.first).getBytes(), Base64.NO_WRAP);
                    modelMgr.getAssistantModel().sendMessage(content, sessionInfo.getSessionId());
                    return;
                }

                sendMessageWithJsonObject(sessionId, item.first);
            }
        });
    }

    @Override
    @Deprecated
    public void sendImages(String sessionId, List<String> imagePaths, boolean original) {
        createAndSendImages(sessionId, imagePaths, original);
    }

    @Override
    public void sendFile(String sessionId, String filePath) {
        createAndSendFile(sessionId, filePath);
    }

    @Override
    public void sendFileWithMessageAttachmentId(String sessionId, long messageAttachmentId) {
        createAndSendFileWithMessageAttachmentId(sessionId, messageAttachmentId);
    }

    /**
     * Sends a file that already has a MessageAttachmentInfo row. Its content comes from the stored
     * metadata through makeFileSegment, so there is no local path check and no size limit check
     * here.
     */
    private void createAndSendFileWithMessageAttachmentId(final String sessionId, final long messageAttachmentId) {
        sendMsgExecutor.post(new Task() {
            @Override
            public void run() throws Exception {
                MessageAttachmentInfo messageAttachmentInfo = modelMgr.getDataManager().getAttachmentSQLiteManager().getMessageAttachmentsById(messageAttachmentId);
                if (messageAttachmentInfo == null) {
                    return;
                }
                JSONObject item = makeFileSegment(messageAttachmentInfo);

                if (item == null)
                    return;
                sendMessageWithJsonObject(sessionId, item);
            }
        });
    }

    /**
     * Returns null unless an Attachment row exists for the file id, which the later upload step
     * relies on. msgType 11 is chosen when the upload API is QINIU and 3 otherwise;
     * uploadFileIfNeeded sends only type 11 down the Qiniu path.
     */
    private JSONObject makeFileSegment(MessageAttachmentInfo messageAttachmentInfo) {
        JSONObject jsonObject;
        Attachment attachment = modelMgr.getDataManager().getAttachmentSQLiteManager().getAttachmentByFileId(messageAttachmentInfo.getFileId());
        if (attachment == null) {
            return null;
        }
        jsonObject = new JSONObject();
        jsonObject.put("id", messageAttachmentInfo.getFileId());
        jsonObject.put("size", messageAttachmentInfo.getFileLength());//文件大小
        jsonObject.put("name", messageAttachmentInfo.getDisplayName());//文件名

        if (modelMgr.getUploadModel().uploadApiType() == YDUploadModel.UPLOAD_API_TYPE.QINIU)
            jsonObject.put("msgType", 11);
        else
            jsonObject.put("msgType", 3);
        return jsonObject;
    }

    @Override
    public void sendAudio(String sessionId, String filePath, int audioLength) {
        createAndSendAudio(sessionId, filePath, audioLength);
    }

    @Override
    public void sendVideo(String sessionId, String filePath) {
        createAndSendVideo(sessionId, filePath);
    }

    @Override
    public void sendSms(String sessionId, List<String> to, String sign, String text, TaskCallback<Pair<Integer, Pair<List<String>, List<String>>>> callback) {
        createAndSendSms(sessionId, to, sign, text, callback);
    }

    @Override
    public void sendLocation(String sessionId, PoiInfo poiInfo, int zoom, String mapPath) {
        createAndSendLocation(sessionId, poiInfo, zoom, mapPath);
    }

    /**
     * Only these message types are shown as they are in a chat record. findChatRecord rewrites
     * every other type to 6.
     */
    private boolean supportInChatRecord(int msgType) {
        int[] srr = new int[]{0, 1, 2, 5, 6, 7, 9};
        for (int i = 0; i < srr.length; i++) {
            if (srr[i] == msgType) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void findChatRecord(final String sessionId, final long id, final TaskCallback<List<ChatMsgInfo>> callback) {
        // Loads the single message, converts it to ChatMsgInfo items, rewrites unsupported types,
        // and delivers the list on the main executor. findMessageInfo chooses the sent table or
        // the failed-send table by the sign of the id.
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                final List<ChatMsgInfo> infoList = UIModel.toChatMsgInfos(findMessageInfo(sessionId, id));
                for (int i = 0; i < infoList.size(); i++) {
                    if (!supportInChatRecord(infoList.get(i).getMsgType())) {
                        infoList.get(i).setMsgType(6);
                    }
                }
                if (callback != null) {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onFinished(infoList);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void findMessageInfos(String sessionId, long from, long to, TaskCallback<Pair<java.lang.Boolean, MessageInfo[]>> callback) {
        querymsg(sessionId, from, to, callback);
    }

    @Override
    public void findMessageInfos(String sessionId, long from, long to, int count, TaskCallback<MessageInfo[]> callback) {
        queryMsg(sessionId, from, to, count, callback);

    }

    @Override
    public List<MessageInfo> findFailSendMessageInfos(String sessionId) {
        return getFailSend(sessionId);
    }

    @Override
    public void resend(String sessionId, long messageInfoId) {
        resendMessage(sessionId, messageInfoId);
    }

    @Override
    public void resendWithRequestId(String requestId, String sessionId, long messageInfoId) {
        resendMessageWithRequestId(requestId, sessionId, messageInfoId);
    }

    @Override
    public void repost(String fromSessionId, long from, String toSessionId) {
        repostMessageInfo(fromSessionId, from, toSessionId);
    }

    @Override
    public void repost(String fromSessionId, ArrayList<Long> froms, String toSessionId) {
        repostMessageInfos(fromSessionId, froms, toSessionId);
    }

    @Override
    public void pullMultiMessageState(final String sessionId, final List<Long> msgIdList) {
        // Pulls the states on the global executor. NOTIFICATION_VOICE_STATE carries the id list
        // and the result list, which line up by index, and is posted only when at least one result
        // came back.
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                List<java.lang.Boolean> result = pullMultiMsgState(sessionId, msgIdList);
                if (result.size() > 0) {
                    NotificationCenter.post("NOTIFICATION_VOICE_STATE", sessionId, msgIdList, result);
                }
            }
        });
    }

    @Override
    public List<java.lang.Boolean> pullMultiMessageState1(String sessionId, List<Long> msgIdList) {
        return pullMultiMsgState(sessionId, msgIdList);
    }

    @Override
    protected void receiveNewMessagePush(PushMsgInfo msgInfo) {
        receiveNewMsgPush(msgInfo);
    }

    @Override
    public void setIsReadAndPushToServer(final String sessionId, final List<Long> msgIdList) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // pushMsgState reports whether the server accepted the read state. The local state
                // is set to 2 on success and 1 otherwise, so a failed push stays distinguishable
                // from an accepted one.
                boolean b = modelMgr.getDataManager().getMessageSQLiteManager().pushMsgState(sessionId, msgIdList, true);
                modelMgr.getDataManager().updateMsgState(sessionId, msgIdList, b ? 2 : 1);
            }
        });
    }

    @Override
    protected boolean _clearMessageInfo(String sessionId) {
        boolean result = modelMgr.getDataManager().synDeleteMessageInfo(sessionId);
        final SessionInfo info = modelMgr.getSessionModel().findSessionInfo(sessionId);
        modelMgr.getAttachmentModel().removeFilesBySessionIdAndMaxMsgId(sessionId, info.getMaxMsgId());
        return result;
    }

    @Override
    public void clearMessageInfo(final String sessionId) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                boolean result = _clearMessageInfo(sessionId);
                // The session's max shown message id is reset to -1 before DELETE_MESSAGE tells
                // the UI the result.
                modelMgr.getDataManager().getSessionSQLiteManager().setMaxShowMsgId(sessionId, -1L);

                // 通知界面
                NotificationCenter.post("DELETE_MESSAGE", result, sessionId);
            }
        });
    }

    private boolean _deleteMessageInfo(String sessionId, Long msgId) {
        ArrayList<Long> msgIds = new ArrayList<>();
        msgIds.add(msgId);
        return _deleteMessageInfos(sessionId, msgIds);
    }

    /**
     * Ids below zero are unsent local messages and are removed from the undone table. Other ids
     * are flagged deleted and saved back in one batch after the loop. Attachment files are removed
     * for every id. Afterwards the index entries are dropped and maxShowMsgId is recomputed. The
     * method returns true whatever the individual steps did.
     */
    private boolean _deleteMessageInfos(String sessionId, ArrayList<Long> msgIds) {
        List<MessageInfo> infos = new ArrayList<>();

        for (Long msgId : msgIds) {
            // In the assistant-10000 session, ids below -1000 also remove the matching auto-reply
            // entry. Those ids are still negative, so the next branch removes them from the undone
            // table as well.
            if ("assistant-10000".equals(sessionId) && msgId < -1000L) {
                modelMgr.getAssistantModel().deleteAutoReplyInfo(msgId);
            }
            if (msgId < 0) {
                modelMgr.getDataManager().getMessageSQLiteManager().removeUnDoneMessage(sessionId, msgId);
            } else {
                MessageInfo info = modelMgr.getDataManager().getMessageSQLiteManager().getMessageInfo(sessionId, msgId.longValue());
                // A non-negative id with no local row is skipped, but its attachment files are
                // still removed after the if-else.
                if (info == null) {
                    continue;
                }
                info.setDeleted();
                infos.add(info);
            }
            modelMgr.getAttachmentModel().removeFilesByMessageInfo(sessionId, msgId);
        }
        modelMgr.getDataManager().synSaveOrUpdateMessageList(infos);

        modelMgr.getDataManager().deletedMessageIndex(sessionId, msgIds);

        SessionInfo sessionInfo = modelMgr.getSessionModel().findSessionInfo(sessionId);
        // The search for the newest showable message starts from the later of the local first id
        // and the session's first id. For example, a native first id of 100 and a session first id
        // of 120 search 120 through getMaxMsgId.
        long checkMaxShowMsgId = modelMgr.getDataManager().getSessionSQLiteManager().findNativeFirstMsgId(sessionId);
        checkMaxShowMsgId = Math.max(checkMaxShowMsgId, sessionInfo.getFirstMsgId());
        long availableShowMsgId = modelMgr.getDataManager().getMessageSQLiteManager().findMaxShowMsgId(sessionId, checkMaxShowMsgId, sessionInfo.getMaxMsgId());
        modelMgr.getDataManager().getSessionSQLiteManager().setMaxShowMsgId(sessionId, availableShowMsgId);
        return true;
    }

    @Override
    public void deleteMessageInfo(final String sessionId, final long msgId) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                _deleteMessageInfo(sessionId, msgId);
                NotificationCenter.post("DELETE_SINGLE_MESSAGE", sessionId, msgId);
            }
        });
    }

    @Override
    public void deleteMessageInfos(final String sessionId, final ArrayList<Long> msgIds) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                _deleteMessageInfos(sessionId, msgIds);
                NotificationCenter.post("DELETE_MULTI_MESSAGE", sessionId, msgIds);
            }
        });
    }

    //********************************//
    //           Message OPERATION        //
    //********************************//

    protected void repostMessageInfos(final String sessionIdFrom, final ArrayList<Long> froms, final String sessionIdTo) {
        // Merges the chosen messages of one session into a single msgType 12 bundle whose title
        // comes from the source session, then sends it to the target session.
        // NOTIFICATION_REPOST_FINISH is posted once the message has been handed to
        // sendMessageWithJsonObject.
        sendMsgExecutor.post(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo sessionInfo = modelMgr.getSessionModel().findSessionInfo(sessionIdFrom);
                ArrayList<MessageInfo> messageInfos = new ArrayList<>();
                //查询每个msg
                for (int i = 0; i < froms.size(); i++) {
                    messageInfos.add(modelMgr.getDataManager().getMessageSQLiteManager().getMessageInfo(sessionIdFrom, froms.get(i)));
                }
                String title = UIModel.getRecordTitle(sessionInfo, false);
                JSONObject item = combineMessageInfos(title, messageInfos);
                if (item == null)
                    return;
                sendMessageWithJsonObject(sessionIdTo, item);
                NotificationCenter.post("NOTIFICATION_REPOST_FINISH");
            }
        });
    }

    /**
     * Each entry carries the sender, the sender's display name, the send time, and the content as
     * Base64 JSON. An entry whose encoded content is empty is left out of the list.
     */
    private JSONObject combineMessageInfos(String title, ArrayList<MessageInfo> messageInfos) {
        JSONObject root = new JSONObject();

        //组装
        root.put("msgType", 12);
        root.put("title", title);

        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < messageInfos.size(); i++) {
            JSONObject object = new JSONObject();
            object.put("sender", messageInfos.get(i).getSender());
            object.put("senderName", UIModel.getOrgDisplayName(messageInfos.get(i).getSender()));
            object.put("sendTime", messageInfos.get(i).getSendTime());
            String base64Content = getBase64ContentForCombine(messageInfos.get(i));
            if (!StringUtils.isEmptyOrNull(base64Content)) {
                object.put("content", base64Content);
                list.add(object);
            }
        }
        root.put("list", list);
        return root;
    }

    protected void repostMessageInfo(final String fromSessionId, final long from, final String toSessionId) {

        // Forwards one message. Audio (type 4) is refused, and every file in the message must
        // already be on disk. clientType is 0 when the target is the file app, 1 when the source
        // is an app session, and 2 otherwise. UIModel.getJsonObjectByRepost may split the message
        // into several contents.
        sendMsgExecutor.post(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo fromSessionInfo = modelMgr.getSessionModel().findSessionInfo(fromSessionId);

                JSONObject root = UIModel.messageInfoToJSONObject(findMessageInfo(fromSessionId, from));
                if (root == null)
                    return;

                final ChatMsgInfo info = new ChatMsgInfo();
                UIModel.setChatMsgInfoContent(info, root);
                if (info.getMsgType() == 4) {
                    return;
                }
                if (!checkFileExist(info))
                    return;

                int clientType;
                if (SessionInfo.isFileApp(toSessionId)) {
                    clientType = 0;
                } else {
                    if (fromSessionInfo.isAppSession())
                        clientType = 1;
                    else
                        clientType = 2;
                }
                List<String> contents = UIModel.getJsonObjectByRepost(info, root.toString(), clientType);
                if (contents == null)
                    return;

                // All contents are checked before any is sent, so a single empty content cancels
                // the whole forward instead of sending only part of it.
                for (String content : contents) {
                    if (StringUtils.isEmptyOrNull(content))
                        return;
                }

                // Each content becomes its own MessageInfo and is sent on the global executor.
                // NOTIFICATION_REPOST_FINISH is therefore posted once the sends are queued, not
                // once they finish.
                for (String content : contents) {

                    final MessageInfo msg = makeMessageWithJsonString(toSessionId, content);
                    TaskManager.getGlobalExecutor().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            sendMessage(msg);
                        }
                    });
                }
                NotificationCenter.post("NOTIFICATION_REPOST_FINISH");

            }
        });
    }

    /**
     * A negative msgId is an unsent local message and passes without a check. Otherwise every file
     * in the message must exist locally. The first missing file posts a notice chosen by its type
     * (image, video, audio or other file) and the method returns false.
     */
    private boolean checkFileExist(ChatMsgInfo msg) {
        if (msg.getMsgId() < 0)
            return true;
        for (UIFileInfo uiFileInfo : msg.getAllFile()) {
            if (!uiFileInfo.isFileExist()) {
                if (uiFileInfo instanceof UIImageInfo) {
                    NotificationCenter.post("NOTIFICATION_FILE_NOT_DOWNLOADED_NOR_EXIST", LanguageUtil.getString(R.string.unable_to_repost_an_undownloaded_pic));
                } else if (uiFileInfo instanceof UIVideoInfo) {
                    NotificationCenter.post("NOTIFICATION_FILE_NOT_DOWNLOADED_NOR_EXIST", LanguageUtil.getString(R.string.unable_to_repost_an_undownloaded_video));
                } else if (uiFileInfo instanceof UIAudioInfo) {
                    NotificationCenter.post("NOTIFICATION_FILE_NOT_DOWNLOADED_NOR_EXIST", LanguageUtil.getString(R.string.voice_cannot_be_repost));
                } else {
                    NotificationCenter.post("NOTIFICATION_FILE_NOT_DOWNLOADED_NOR_EXIST", LanguageUtil.getString(R.string.unable_to_repost_an_undownloaded_file));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the mention flags from type 10 content and replaces each txt with the second value
     * of UIModel.getFilterText. The result is serialized and Base64-encoded with NO_WRAP for the
     * msgType 12 bundle.
     */
    private String getBase64ContentForCombine(MessageInfo messageInfo) {
        JSONObject root = UIModel.messageInfoToJSONObject(messageInfo);
        if (root != null && root.getIntValue("msgType") == 10) {
            UIModel.clearAtFlag(root);
        }
        if (root != null) {
            JSONArray texts = root.getJSONArray("text");
            if (texts != null) {
                for (int i = 0; i < texts.size(); i++) {
                    JSONObject object = texts.getJSONObject(i);
                    String value = object.getString("txt");
                    String result = (String) UIModel.getFilterText(value).second;
                    object = texts.getJSONObject(i);
                    object.put("txt", result);
                }
            }
        }
        return Base64.encodeToString(JSON.toJSONString(root).getBytes(), Base64.NO_WRAP);
    }


    @Override
    protected void clearLoadMessageId(String sessionId) {
        synchronized (loadMessageMap) {
            loadMessageMap.remove(sessionId);
        }
    }

    /**
     * Handles a new-message push. The push is skipped when loadMessageMap already covers its
     * msgId. Otherwise a RetryTask is queued with NetworkRetryService, and its call returns false
     * whenever the fetch cannot finish, so the fetch can be attempted again. Only the session id,
     * the target msgId and the session version are carried in retryInfo.
     */
    private void receiveNewMsgPush(PushMsgInfo info) {

        Long aLong = loadMessageMap.get(info.getSessionId());

        // don't consider the eventId
        if (aLong != null && aLong >= info.getMsgId())
            return;

        // Without a loaded mark, the fetch looks back 20 ids. For example, a push for msgId 150
        // with no entry gives saveMessageId 130.
        long saveMessageId = aLong != null ? aLong : info.getMsgId() - 20;

        ReceiverMessageRetryInfo retryInfo = new ReceiverMessageRetryInfo()
                .setSessionId(info.getSessionId())
                .setTo(info.getMsgId())
                .setVersion(info.getSessionVer());
        NetworkRetryService.addTask(new RetryTask<>(new RetryCallable(retryInfo) {

            @Override
            public java.lang.Boolean call() throws Exception {
                ReceiverMessageRetryInfo retryInfo = (ReceiverMessageRetryInfo) getInfo();
                String sessionId = retryInfo.getSessionId();
                long toMsgId = retryInfo.getTo();
                long version = retryInfo.getVersion();

                // 1. check session
                SessionInfo sessionInfo = modelMgr.getSessionModel().findSessionInfo(sessionId);
                if (sessionInfo == null) {
                    // An unknown session is pulled from the server and saved. If the current
                    // account is an admin of it, a mute check is requested first.
                    sessionInfo = modelMgr.getDataManager().getSessionSQLiteManager().pullSession(sessionId);
                    if (sessionInfo == null)
                        return false;
                    if (sessionInfo.isAdmin(modelMgr.getAccountInfo().getGid()))
                        NotificationCenter.post("kSessionAdminChangeNotifyCheckMute", sessionId);

                    modelMgr.getDataManager().synSaveOrUpdate(sessionInfo);
                }

                if (sessionInfo == null)
                    return false;

                // App sessions are fetched only when the app's info is found locally, otherwise
                // the task reports failure.
                if (sessionInfo.isAppSession()
                        && modelMgr.getDataManager().getCollectionDataManager().findAppInfo(sessionInfo.getAppId(), true) == null) {
                    return false;
                }

                // The window starts at the latest of the session's first id, the local first id,
                // the saved mark and toMsgId - 20. For example, first ids 100 and 90, a mark of
                // 130 and toMsgId 150 give fromMsgId 130, so synQueryMsg returns ids 131 through
                // 150.
                long fromMsgId = sessionInfo.getFirstMsgId();
                {
                    long sessionFirstMessageId = modelMgr.getDataManager().getSessionSQLiteManager().findNativeFirstMsgId(sessionId);
                    fromMsgId = Math.max(sessionFirstMessageId, fromMsgId);
                }
                fromMsgId = Math.max(fromMsgId, saveMessageId);
                fromMsgId = Math.max(fromMsgId, toMsgId - 20);

                MessageInfo[] messages = YDApiClient.INSTANCE.getModelManager().getMsgModel().synQueryMsg(sessionId, fromMsgId, toMsgId);
                List<Long> atIdList = new ArrayList<>();
                List<Long> replyList = new ArrayList<>();
                boolean isAt = false;
                boolean needSended = false;
                boolean isReply = false;
                MessageInfo curMessage = null;
                for (int i = 0; i < messages.length; i++) {
                    if (messages[i] == null)
                        continue;

                    String msgSesionId = messages[i].getSessionId();
                    ChatMsgInfo chatMsgInfo = UIModel.toChatMsgInfo(messages[i]);
                    // In broadcast or system sessions, and for msgType 3 messages, a stored state
                    // below 4 is raised to MSG_UNREAD.
                    if (SessionInfo.isBroadcast(msgSesionId) || SessionInfo.isSystem(msgSesionId) || (chatMsgInfo.getMsgType() == 3)) {
                        int msgState = messages[i].getMsgState();
                        if (msgState < 4) {
                            messages[i].setMsgState(MessageInfo.MsgState.MSG_UNREAD.getValue());
                        }
                    }

                    // The returned user info is discarded; only the call's side effect is used.
                    modelMgr.getOrgModel().findUserInfo(messages[i].getSender(), true);
                    if (chatMsgInfo.getMsgId() == toMsgId) {
                        curMessage = messages[i];
                    }
                    // Only mentions newer than the session's last read msgId count. The inner loop
                    // stops at the first entry equal to the current gid. A mention whose reference
                    // sender is also the current gid is recorded as a reply.
                    if (chatMsgInfo.getAtList() != null && chatMsgInfo.getMsgId() > sessionInfo.getLastReadMsgId()) {
                        List<Long> list = chatMsgInfo.getAtList();
                        long myself = modelMgr.getYdAccountInfo().getGid();
                        for (int j = 0; j < list.size(); j++) {
                            if (list.get(j) == myself) {
                                atIdList.add(chatMsgInfo.getMsgId());
                                // a reply to one of my own messages
                                if (chatMsgInfo.getUIReferenceInfo().getGid() == myself) {
                                    replyList.add(chatMsgInfo.getMsgId());
                                }
                                needSended = true;
                                // isAt and isReply describe only the pushed message itself. They
                                // decide whether an immediate mention or reply event is raised
                                // below.
                                if (chatMsgInfo.getMsgId() == toMsgId) {
                                    long replyGid = chatMsgInfo.getUIReferenceInfo().getGid();
                                    if (replyGid == myself)
                                        isReply = true;
                                    isAt = true;
                                }
                                break;
                            }
                        }
                    }
                }
                // Stores the mention and reply ids and refreshes the session event list only when
                // some fetched message mentions the current user.
                if (needSended) {
                    modelMgr.getDataManager().getMessageSQLiteManager().addAtMsgList(sessionId, atIdList, replyList);
                    modelMgr.getSessionModel().handleEventList();
                }
                // When the pushed message itself was not in the fetched window, the loaded mark is
                // left unchanged and false is returned, so a later attempt fetches it again.
                if (curMessage == null) {
                    Logger.info("message is null for push");
                    return false;
                }

                loadMessageMap.put(sessionId, toMsgId);
                modelMgr.getDataManager().getSessionSQLiteManager().setMaxShowMsgId(curMessage.getSessionId(), 0L);
                boolean updateNeeded = true;
                // When the local session version differs from the pushed one, the session is
                // pulled again and saved, and an admin mute check is requested if either copy
                // lists the current account as admin. updateNeeded stays true only when that pull
                // returned null.
                if (!modelMgr.getDataManager().getSessionSQLiteManager().equal(sessionId, version)) {
                    long myAccount = modelMgr.getYdAccountInfo().getGid();
                    SessionInfo sessionInfo_local = modelMgr.getDataManager().getSessionSQLiteManager().pullSession(sessionId);
                    if ((sessionInfo_local != null && sessionInfo_local.isAdmin(myAccount)) || sessionInfo.isAdmin(myAccount))
                        NotificationCenter.post("kSessionAdminChangeNotifyCheckMute", sessionId);
                    modelMgr.getDataManager().synSaveOrUpdate(sessionInfo_local);
                    updateNeeded = sessionInfo_local == null;
                }
                if (updateNeeded) {
                    boolean sentBySelf = modelMgr.getYdAccountInfo().getGid() == curMessage.getSender();
                    modelMgr.getDataManager().updateSession(sessionId, toMsgId, curMessage.getSendTime(), sentBySelf);
                }

                // RECEIVE_NEW_MSG is posted with true only for the message whose id equals the
                // pushed msgId. notifyNewMessage posts false for messages sent from this device.
                for (int i = 0; i < messages.length; i++) {
                    if (messages[i] != null && messages[i].getMsgId() == info.getMsgId()) {
                        NotificationCenter.post("RECEIVE_NEW_MSG", messages[i], true);
                    }
                }

                NotificationCenter.post("FetchMessageNotification", curMessage);

                // The event text names the sender and uses the reply wording when the pushed
                // message quotes one of the current user's messages, otherwise the mention
                // wording.
                if (isAt) {
                    String name = UIModel.getOrgDisplayName(curMessage.getSender());
                    ImmediateEventInfo at = new ImmediateEventInfo();

                    if (isReply) {
                        at.setContent(LanguageUtil.getString(R.string.fs_replied_you_click_to_see, name));
                    } else {
                        at.setContent(LanguageUtil.getString(R.string.fs_mentioned_you_click_to_see, name));
                    }

                    at.setMsgId(toMsgId);
                    at.setSessionId(sessionId);
                    at.setType(ImmediateEventInfo.Type.At);
                    //notification
                    NotificationImpl impl = YDApiClient.INSTANCE.getNotificationImpl();
                    if (impl != null) {
                        impl.onImmediateEvent(at);
                    }
                }
                Logger.info("receiver a notification of message info");
                NotificationImpl impl = YDApiClient.INSTANCE.getNotificationImpl();
                if (impl != null) {
                    impl.onMessageInfo(curMessage);
                }
                return true;
            }
        }));
    }

    /**
     * App sessions get ApplicationSessionModel.makeTextContent(text), which is not given the
     * reference or the mentions. An unknown session sends nothing.
     */
    private void createAndSendMsg(final String sessionId, final String text, final UIReferenceInfo ref, final Pair<Long, String>... atInfos) {
        sendMsgExecutor.post(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo sessionInfo = modelMgr.getSessionModel().findSessionInfo(sessionId);
                if (sessionInfo == null)
                    return;
                JSONObject root;
                if (sessionInfo.isAppSession())
                    root = ApplicationSessionModel.makeTextContent(text);
                else
                    root = makeTextContent(text, ref, atInfos);

                if (root == null)
                    return;

                sendMessageWithJsonObject(sessionId, root);
            }
        });
    }

    @Override
    protected void createAndSendAnnouncement(final String sessionId, final String title, final String content) {
        sendMsgExecutor.post(new Task() {
            @Override
            protected void run() throws Exception {
                SessionInfo sessionInfo = modelMgr.getSessionModel().findSessionInfo(sessionId);
                if (sessionInfo == null)
                    return;
                JSONObject root = makeAnnouncementContent(title, content);
                sendMessageWithJsonObject(sessionId, root);
            }
        });
    }

    /**
     * The limit is checked first, which may leave a reduced copy on disk. For a non-original
     * image, the img id is replaced with the reduced file's id, while the attachment row still
     * maps that id to the source imagePath. Because isOrig stays false, uploadFileIfNeeded reduces
     * again from that path before uploading.
     */
    private void createAndSendImage(final String sessionId, final String imagePath, final boolean original) {
        sendMsgExecutor.post(new Task() {
            @Override
            public void run() throws Exception {
                if (!checkUploadLimit(sessionId, 0, imagePath, original))
                    return;

                SessionInfo sessionInfo = modelMgr.getSessionModel().findSessionInfo(sessionId);
                if (sessionInfo == null)
                    return;

                Pair<JSONObject, JSONObject> item;
                if (sessionInfo.isAppSession())
                    item = ApplicationSessionModel.makeImageContent(imagePath, original);
                else
                    item = makeImageContent(imagePath, original, false);

                if (item == null)
                    return;
                JSONObject imgItem = item.second;
                boolean realOriginal = imgItem.getBooleanValue("isOrig");
                String imageId = imgItem.getString("id");

                if (!realOriginal) {
                    final String reducedImagePath = ImagePresenter.reduceBitmapSize(imagePath);
                    if (!StringUtils.isEmptyOrNull(reducedImagePath)) {
                        imageId = CipherHttp.FileId(reducedImagePath);
                        imgItem.put("id", imageId);
                    }
                }

                if (!saveAttachment(imageId, imagePath, MsgSegmentBase.ContentType.IMAGE.getValue(), 2))
                    return;
                sendMessageWithJsonObject(sessionId, item.first);
            }
        });
    }

    /**
     * type: 0 image, 1 file, 2 audio, 3 video, 4 inter-company file
     */
    private boolean checkUploadLimit(final String sessionId, int type, String path, boolean... original) {
        SessionInfo sessionInfo = modelMgr.getSessionModel().findSessionInfo(sessionId);
        if (sessionInfo == null)
            return false;

        if (sessionInfo.isInter())
            type = 4;

        boolean result;

        CommonConfig config = null;
        switch (type) {
            case 4:
                config = modelMgr.getDataManager().getSettingDataManager().getRcaFileConfig();
                break;

            case 0:
                config = modelMgr.getDataManager().getSettingDataManager().getImgUploadCfg();
                break;

            case 3:
                config = modelMgr.getDataManager().getSettingDataManager().getVideoUploadCfg();
                break;

            case 1:
                config = modelMgr.getDataManager().getSettingDataManager().getFileUploadCfg();
                break;

            case 2:
                config = modelMgr.getDataManager().getSettingDataManager().getAudioUploadCfg();
                break;

            default:
                return true;
        }

        if (type == 0)
            result = checkImageLimit(config, path, original.length > 0 && original[0]);
        else
            result = checkFileLimit(config, path);

        if (!result)
            notifyFileTooLarge(sessionId, config);
        return result;
    }

    @Override
    public JSONObject getUnsupportMessageTypeText() {
        JSONObject object = modelMgr.getDataManager().getCollectionDataManager().getUnsupportMessageText();
        if (object == null || TimeUtils.getDayDistance(System.currentTimeMillis(), object.getLongValue("time")) > 0) {
            TaskManager.getGlobalExecutor().post(new Task() {
                @Override
                public void run() throws Exception {
                    JSONObject json = new JSONObject();
                    json.put("type", "android"); // "ios"/"android"
                    json.put("version", "" + PackageUtils.getVersionCode(YDApiClient.INSTANCE.getContext()));
                    YDHttpCallback<JSONObject> callback = new YDHttpCallback<JSONObject>() {
                        @Override
                        public JSONObject onSuccess(YDHttpResponse response) {
                            return response.getJsonResult();
                        }

                        @Override
                        public JSONObject onFailure(YDHttpResponse response) {
                            return null;
                        }
                    };
                    JSONObject text = YDCipherHttp.post(YDURL.Message.TipsLower, json.toJSONString(), callback);
                    if (text != null) {
                        modelMgr.getDataManager().getCollectionDataManager().setUnsupportMessageText(text);
                        NotificationCenter.post("NOTIFICATION_UNSUPPORT_TEXT_GET", text);
                    }
                }
            });
        }
        return object;
    }

    @Deprecated
    private void createAndSendImages(String sessionId, List<String> imagePaths, boolean original) {
    }

    /**
     * There is no session lookup. The message is sent synchronously by sendMessageForSms, without
     * the local pending row or MessageRetryService. The callback is called on the main executor
     * without a null check, so it must not be null.
     */
    private void createAndSendSms(final String sessionId, final List<String> to, final String sign, final String text, final TaskCallback<Pair<Integer, Pair<List<String>, List<String>>>> callback) {
        sendMsgExecutor.post(new Task() {
            @Override
            public void run() throws Exception {
                JSONObject root = makeSmsText(sign, text);

                if (root == null)
                    return;

                root.put("mobiles", to);

                MessageInfo messageInfo = makeMessageWithJsonString(sessionId, JSON.toJSONString(root));
                final Pair<Integer, Pair<List<String>, List<String>>> code = sendMessageForSms(messageInfo, to);

                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        callback.onFinished(code);
                    }
                });
            }
        });
    }

    /**
     * The map image is encrypted into the account File directory under its fileId, and the plain
     * map is deleted even if encryption failed. The attachment row points at the encrypted copy.
     * App sessions also get clientType 3.
     */
    private void createAndSendLocation(final String sessionId, final PoiInfo poiInfo, final int zoom, final String mapPath) {
        sendMsgExecutor.post(new Task() {
            @Override
            protected void run() throws Exception {
                SessionInfo sessionInfo = modelMgr.getSessionModel().findSessionInfo(sessionId);
                if (sessionInfo == null)
                    return;

                JSONObject locJson = makeLocationJsonObject(poiInfo, zoom, mapPath);
                if (locJson == null)
                    return;
                if (sessionInfo.isAppSession())
                    locJson.put("clientType", 3);
                String fileId = locJson.getString("fileId");
                String mapEncyptPath = FileUtils.encryptFile(mapPath, modelMgr.getFileDirectory(FileUtils.PathType.File), fileId);
                FileUtils.deleteFile(mapPath);
                if (mapEncyptPath == null)
                    return;
                if (!saveAttachment(fileId, mapEncyptPath, MsgSegmentBase.ContentType.FILE.getValue(), 2))
                    return;
                sendMessageWithJsonObject(sessionId, locJson);
            }
        });
    }

    private JSONObject makeFileJsonObject(String path) {
        File file = new File(path);
        if (!file.exists()) {
            Logger.error("send a file is not exist " + path);
            return null;
        }

        JSONObject file_ct = new JSONObject();
        file_ct.put("id", CipherHttp.FileId(path));
        file_ct.put("name", file.getName());
        file_ct.put("size", file.length());

        if (modelMgr.getUploadModel().uploadApiType() == YDUploadModel.UPLOAD_API_TYPE.QINIU)
            file_ct.put("msgType", 11);
        else
            file_ct.put("msgType", 3);
        return file_ct;
    }

    /**
     * The fileId is computed from the plain map before encryption, so it matches the id that
     * createAndSendLocation encrypts under.
     */
    private JSONObject makeLocationJsonObject(PoiInfo poiInfo, int zoom, String mapPath) {
        if (poiInfo == null) {
            Logger.error("send a location but poiInfo is null");
            return null;
        }
        if (!new File(mapPath).exists()) {
            Logger.error("send a location but map path is not exist " + mapPath);
            return null;
        }
        Point size = ImagePresenter.getImageWidthAndHeight(mapPath);
        if (size.x <= 0 || size.y <= 0) {
            Logger.error("wrong map image size" + JSON.toJSONString(size));
            return null;
        }
        JSONObject loc_ct = new JSONObject();

        loc_ct.put("msgType", 26);

        loc_ct.put("fileId", CipherHttp.FileId(mapPath));

        loc_ct.put("title", poiInfo.getTitle());
        loc_ct.put("address", poiInfo.getContent());

        JSONObject location = new JSONObject();
        location.put("lat", poiInfo.getLatLng().latitude);
        location.put("lng", poiInfo.getLatLng().longitude);
        location.put("zoom", zoom);
        loc_ct.put("location", location);
        return loc_ct;
    }

    /**
     * The size limit is checked on the caller's path before Utils.copyLogsAndEncryptIfNeeded makes
     * the copy to send. An encrypted copy is decrypted to a temporary file only so the id, name
     * and size describe the plain bytes. That temporary file is deleted again, and the attachment
     * row points at the encrypted destPath.
     */
    private void createAndSendFile(final String sessionId, final String filePath) {
        sendMsgExecutor.post(new Task() {
            @Override
            public void run() throws Exception {
                if (StringUtils.isEmptyOrNull(filePath))
                    return;

                if (!checkUploadLimit(sessionId, 1, filePath))
                    return;

                String destPath = Utils.copyLogsAndEncryptIfNeeded(filePath);
                if (destPath == null)
                    return;

                SessionInfo sessionInfo = modelMgr.getSessionModel().findSessionInfo(sessionId);
                if (sessionInfo == null)
                    return;

                String decryptPath = null;
                if (FileUtils.isEncryptionFile(destPath)) {
                    decryptPath = FileUtils.decryptFile(destPath, modelMgr.getDataManager().getFileDirectory(FileUtils.PathType.Tmp), FileUtils.getName(destPath));
                    if (decryptPath == null)
                        return;
                }
                JSONObject object;
                String id;
                if (sessionInfo.isAppSession()) {
                    object = ApplicationSessionModel.makeFileContent(decryptPath != null ? decryptPath : destPath);
                    if (decryptPath != null)
                        FileUtils.deleteFile(decryptPath);
                    if (object == null) {
                        return;
                    }
                    id = object.getJSONObject("file").getString("id");
                } else {
                    object = makeFileJsonObject(decryptPath != null ? decryptPath : destPath);
                    if (decryptPath != null)
                        FileUtils.deleteFile(decryptPath);

                    if (object == null)
                        return;
                    id = object.getString("id");
                }
                if (!saveAttachment(id, destPath, 3, 2))
                    return;

                sendMessageWithJsonObject(sessionId, object);
            }
        });
    }

    /**
     * The id is computed while the file is still plain. A plain file is then encrypted into the
     * Audio directory as id + ".amr", and the original is deleted. The attachment row is saved for
     * the encrypted path with content type 4.
     */
    private void createAndSendAudio(final String sessionId, final String filePath, final int audioLength) {
        sendMsgExecutor.post(new Task() {
            @Override
            public void run() throws Exception {
                String encryptFilePath = filePath;
                File file = new File(encryptFilePath);
                if (!file.exists())
                    return;

                if (!checkUploadLimit(sessionId, 2, encryptFilePath))
                    return;

                JSONObject fileJson = makeAudioSegment(encryptFilePath, audioLength);
                if (fileJson == null)
                    return;

                String id = fileJson.getString("id");
                if (!FileUtils.isEncryptionFile(encryptFilePath)) {
                    encryptFilePath = FileUtils.encryptFile(encryptFilePath, modelMgr.getDataManager().getFileDirectory(FileUtils.PathType.Audio), id + ".amr");
                    FileUtils.deleteFile(filePath);
                    if (encryptFilePath == null || !new File(encryptFilePath).exists())
                        return;
                }
                if (!saveAttachment(id, encryptFilePath, 4, 2))
                    return;

                sendMessageWithJsonObject(sessionId, fileJson);
            }
        });
    }

    /**
     * Nothing is sent when no frame can be read from the video. Otherwise the video attachment is
     * saved, and the frame is encrypted and saved as the preview under the video id. A second
     * attachment row uses the preview id derived by AttachmentHttpManager.toVideoPreviewFileId,
     * also pointing at the video path. The bitmap is recycled once the preview is written.
     */
    private void createAndSendVideo(final String sessionId, final String filePath) {
        sendMsgExecutor.post(new Task() {
            @Override
            public void run() throws Exception {
                File file = new File(filePath);
                if (!file.exists())
                    return;
                if (!checkUploadLimit(sessionId, 3, filePath))
                    return;

                JSONObject fileJson = makeVideoSegment(filePath);
                if (fileJson == null)
                    return;

                Bitmap bitmap = ImagePresenter.getVideoFrame(filePath);
                if (bitmap != null) {
                    String id = fileJson.getString("id");
                    if (!saveAttachment(id, filePath, MsgSegmentBase.ContentType.VIDEO.getValue(), 2))
                        return;

                    ImagePresenter.encryptAndSaveImage(bitmap,
                            modelMgr.getDataManager().getFileDirectory(FileUtils.PathType.Tmp),
                            modelMgr.getDataManager().getFileDirectory(FileUtils.PathType.VideoPreview),
                            id, false);

                    if (!bitmap.isRecycled())
                        bitmap.recycle();

                    String previewId = AttachmentHttpManager.toVideoPreviewFileId(id);
                    if (!saveAttachment(previewId, filePath, MsgSegmentBase.ContentType.VIDEO_PREVIEW.getValue(), 2))
                        return;

                    sendMessageWithJsonObject(sessionId, fileJson);
                }
            }
        });
    }

    /**
     * Returns null when the file is missing. The time value is stored exactly as the caller gave
     * it.
     */
    private JSONObject makeAudioSegment(String path, int time) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        JSONObject object = new JSONObject();

        object.put("id", CipherHttp.FileId(path));
        object.put("time", time);
        object.put("name", file.getName());
        object.put("size", file.length());
        object.put("msgType", 4);
        return object;
    }

    /**
     * getVideoParams returns the frame size as a Point in first and the duration in second. Null
     * parameters mean the video cannot be sent.
     */
    private JSONObject makeVideoSegment(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }

        Pair videoSize = ImagePresenter.getVideoParams(path);
        if (videoSize == null)
            return null;

        JSONObject object = new JSONObject();

        object.put("id", CipherHttp.FileId(path));
        object.put("name", file.getName());
        object.put("size", file.length());
        object.put("width", ((Point) videoSize.first).x);
        object.put("height", ((Point) videoSize.first).y);
        object.put("time", videoSize.second);
        object.put("msgType", 13);
        return object;
    }

    /**
     * Starts loading the auto-translate setting and translations, then queries the half-open range
     * (from, to]. from equal to to reports (false, null) without a query, and from greater than to
     * also logs an error. The callback runs on the global executor thread.
     */
    private void querymsg(final String sessionId, final long from, final long to, final TaskCallback<Pair<java.lang.Boolean, MessageInfo[]>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                modelMgr.getSettingModel().isAutoTranslate(sessionId);//异步获取自动翻译条件
                modelMgr.getTranslateModel().loadTranslations(sessionId);//加载翻译

                if (Logger.DEBUG) {
                    Logger.debug("query msg:" + sessionId + "," + from + "," + to);
                }
                long start = from, end = to;
                if (start >= end) {
                    if (start > end)
                        Logger.error("from > to (" + from + "," + to + "] " + sessionId);
                    callback.onFinished(new Pair<java.lang.Boolean, MessageInfo[]>(false, null));
                    return;
                }

                synQueryMsg(sessionId, start, end, callback);
            }
        });
    }

    @Override
    public MessageInfo[] synQueryMsg(String sessionId, long from, long to) {
        // from >= to is turned into the single message at to. For example, (50, 50) queries (49,
        // 50] and returns message 50. Voice state and file preloading then start in the
        // background.
        MessageInfo[] messages = synQueryMsg(sessionId, from >= to ? to - 1 : from, to, null);
        loadMessageInfoStateAndFile(sessionId, messages);
        return messages;
    }

    @Override
    public MessageInfo[] synQueryMsg(String sessionId, long from, long to, TaskCallback<Pair<java.lang.Boolean, MessageInfo[]>> callback) {

        long start = from, end = to;

        MessageSQLiteManager msgSQL = modelMgr.getDataManager().getMessageSQLiteManager();
        MessageInfo[] messageInfoArray = msgSQL.getMessageInfo(sessionId, start + 1, end);

        // update feedback and set database if need
        if (callback != null) {
            setReceiptInfoIfNeeded(messageInfoArray);
            modelMgr.getReactionModel().getReactionsWithMessageInfos(sessionId, Arrays.asList(messageInfoArray));
            modelMgr.getChannelModel().getCommentCountsWithMessageInfos(sessionId, Arrays.asList(messageInfoArray));
            callback.onFinished(new Pair(false, messageInfoArray));
        }

        // gaps (exclusive start, inclusive end) not found locally
        List<Pair<Long, Long>> pairs = new ArrayList<>();
        // A gap is recorded as (last found id, id before the next found one), plus a tail gap when
        // the last id is missing. For example, start 10, end 15 with only 12 and 14 local gives
        // (10,11), (12,13) and (14,15).
        long lastIndex = start;
        for (long i = start + 1; i <= end; i++) {
            MessageInfo msgInfo = messageInfoArray[(int) (i - from - 1)];
            if (msgInfo != null) {
                if (lastIndex < i - 1)
                    pairs.add(new Pair<>(lastIndex, i - 1));
                lastIndex = i;
            }
        }
        if (lastIndex != end)
            pairs.add(new Pair<>(lastIndex, end));
        for (int i = 0; i < pairs.size(); i++) {
            long l = pairs.get(i).first;
            long r = pairs.get(i).second;
            // The parameters are reused here: to becomes the lowest gap start and from the highest
            // gap end. In the example that gives to=10 and from=15, so pullMessage fetches 11
            // through 15.
            to = Math.min(l, to);
            from = Math.max(r, from);
        }

        if (pairs.size() > 0) {
            msgSQL = modelMgr.getDataManager().getMessageSQLiteManager();
            long m1 = to + 1;
            final List<MessageInfo> list1 = msgSQL.pullMessage(sessionId, m1, from);
            if (list1 != null && list1.size() > 0) {
                List<MessageInfo> infos = getNewMessageInfosAndSet(list1, start, messageInfoArray);
                modelMgr.getDataManager().saveOrUpdateMessageList(infos);
            } else if (list1 != null) {
                // A pull that returns an empty list schedules a retry. The retry waits 50 ms,
                // pulls the same range again, fills only the empty slots of a fresh local read,
                // saves them and posts NOTIFICATION_RETRY_MESSAGE_FROM_TO. A null result schedules
                // nothing.
                final long finalM = m1;
                ReceiverMessageRetryInfo retryInfo = new ReceiverMessageRetryInfo()
                        .setSessionId(sessionId)
                        .setFrom(finalM)
                        .setTo(from);
                NetworkRetryService.addTask(new RetryTask<>(new RetryCallable<java.lang.Boolean>(retryInfo) {
                    @Override
                    public java.lang.Boolean call() throws Exception {

                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                        }

                        ReceiverMessageRetryInfo retryInfo = (ReceiverMessageRetryInfo) getInfo();
                        final List<MessageInfo> list_alter = modelMgr.getDataManager().getMessageSQLiteManager().pullMessage(retryInfo.getSessionId(), retryInfo.getFrom(), retryInfo.getTo());
                        boolean ok = list_alter != null && list_alter.size() > 0;
                        if (ok) {
                            MessageInfo[] messageInfoArray_alert = modelMgr.getDataManager().getMessageSQLiteManager().getMessageInfo(sessionId, retryInfo.getFrom(), retryInfo.getTo());
                            List<MessageInfo> infos = getNewMessageInfosAndSet(list_alter, start, messageInfoArray_alert);
                            modelMgr.getDataManager().saveOrUpdateMessageList(infos);
                            NotificationCenter.post("NOTIFICATION_RETRY_MESSAGE_FROM_TO", retryInfo.getSessionId(), retryInfo.getFrom(), retryInfo.getTo());
                        }
                        return ok;
                    }
                }));
            }
            if (callback != null) {
                modelMgr.getReactionModel().getReactionsWithMessageInfos(sessionId, Arrays.asList(messageInfoArray));
                modelMgr.getChannelModel().getCommentCountsWithMessageInfos(sessionId, Arrays.asList(messageInfoArray));
                callback.onFinished(new Pair(true, messageInfoArray));
            }
        }
        return messageInfoArray;
    }

    /**
     * Each pulled message goes to slot msgId - start - 1 when that slot is in range and still
     * empty, and only those messages are returned for saving. For example, start 10 and msgId 13
     * use slot 2. A message that is already present is kept and not saved again.
     */
    private List<MessageInfo> getNewMessageInfosAndSet(List<MessageInfo> messageList, long start, MessageInfo[] messageInfoArray) {
        List<MessageInfo> infos = new ArrayList<>();
        for (int i = 0; i < messageList.size(); i++) {
            int index = (int) (messageList.get(i).getMsgId() - start - 1);
            if (index < messageInfoArray.length && index >= 0) {
                if (messageInfoArray[index] == null) {
                    infos.add(messageList.get(i));
                    messageInfoArray[index] = messageList.get(i);
                }
            }
        }
        return infos;
    }

    /**
     * 为回执消息设置本地保存的回执状态
     */
    private void setReceiptInfoIfNeeded(MessageInfo[] messageInfos) {
        if (messageInfos == null)
            return;

        List<Long> ids_unreceipt = null;
        String sessionId = null;
        for (MessageInfo info : messageInfos) {
            if (info == null)
                continue;

            if (info.isReceipt()) {
                if (ids_unreceipt == null)
                    ids_unreceipt = new ArrayList<>();
                ids_unreceipt.add(info.getMsgId());
                sessionId = info.getSessionId();
            }
        }

        if (ids_unreceipt == null)
            return;

        List<ReceiptInfo> receiptInfos = modelMgr.getDataManager().getMessageSQLiteManager().findReceiptInfos(sessionId, ids_unreceipt);
        if (receiptInfos != null) {
            LongSparseArray<String> arr = new LongSparseArray<>(receiptInfos.size());
            for (ReceiptInfo item : receiptInfos)
                arr.put(item.getMsgId(), item.getReceipt());
            for (MessageInfo info : messageInfos) {
                if (info == null)
                    continue;
                if (info.isReceipt()) {
                    info.setReceiptJson(JSON.parseObject(arr.get(info.getMsgId())));
                }
            }
        }
    }

    /**
     * Runs on the global executor. An audio message whose file is neither NOT_IN_SERVER nor EXITS
     * starts a voice download. On WiFi, images with such a state are downloaded, and video
     * previews are fetched. Ids collected along the way are passed to pullMultiMsgState at the
     * end.
     */
    private void loadMessageInfoStateAndFile(final String sessionId, final MessageInfo[] messages) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // 拉取语音等消息的状态，WiFi下预下载图片和视频预览
                List<Long> msgIdList = new ArrayList<>();
                for (int i = 0; i < messages.length; i++) {
                    if (messages[i] == null)
                        continue;

                    JSONObject root = UIModel.messageInfoToJSONObject(messages[i]);
                    if (root != null) {
                        try {
                            int msgType = root.getIntValue("msgType");
                            switch (msgType) {
                                case 4:

                                    ChatMsgInfo chatMsg = new ChatMsgInfo();
                                    UIModel.setChatMsgInfoContent(chatMsg, root);

                                    UIAudioInfo uiAudioInfo = chatMsg.getUiAudioInfo();
                                    if (!StringUtils.isEmptyOrNull(uiAudioInfo.getId()) &&
                                            uiAudioInfo.getState() != UIFileInfo.State.NOT_IN_SERVER &&
                                            uiAudioInfo.getState() != UIFileInfo.State.EXITS) {
                                        AttachmentDownloader.downloadVoice(uiAudioInfo.getId());
                                    }
                                    //语音离线文件状态拉取
                                case 5:
                                case 6:
                                    if (messages[i].getMsgState() < 4) msgIdList.add(messages[i].getMsgId());
                                    break;
                                default:
                                    break;
                            }
                            if (Utils.isWiFiActive(YDApiClient.INSTANCE.getContext())) {
                                switch (msgType) {
                                    case 1:
                                    case 13:
                                        ChatMsgInfo chatMsg = new ChatMsgInfo();
                                        UIModel.setChatMsgInfoContent(chatMsg, root);

                                        if (msgType == 1) {
                                            if (!StringUtils.isEmptyOrNull(chatMsg.getUiImageInfo().getId()) &&
                                                    chatMsg.getUiImageInfo().getState() != UIFileInfo.State.NOT_IN_SERVER &&
                                                    chatMsg.getUiImageInfo().getState() != UIFileInfo.State.EXITS) {

                                                // Images no larger than the auto-download size are
                                                // requested with 2, larger ones with 1.
                                                int checkFirst = 1;
                                                if (chatMsg.getUiImageInfo().getSize() <= modelMgr.getSettingModel().getAutoDownloadImgSize())
                                                    checkFirst = 2;

                                                AttachmentDownloader.downloadImage(chatMsg.getUiImageInfo().getId(), checkFirst);
                                            }
                                        } else {
                                            if (!StringUtils.isEmptyOrNull(chatMsg.getUiVideoInfo().getId()) &&
                                                    chatMsg.getUiVideoInfo().getState() != UIFileInfo.State.NOT_IN_SERVER &&
                                                    chatMsg.getUiVideoInfo().getState() != UIFileInfo.State.EXITS) {

                                                AttachmentDownloader.downloadVideoPreview(chatMsg.getUiVideoInfo().getId(), false);
                                            }
                                        }
                                        break;
                                }
                            }

                        } catch (JSONException e) {
                            Logger.error(e);
                        }
                    }
                }
                if (msgIdList.size() > 0)
                    pullMultiMsgState(sessionId, msgIdList);
            }
        });
    }

    @Override
    public void setHotContact(final List<MessageInfo> messages) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                for (MessageInfo message : messages) {
                    long sender = message.getSender();
                    SessionInfo item = YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(message.getSessionId());
                    if (item != null && sender != modelMgr.getYdAccountInfo().getGid()
                            && !item.isBroadcast() && !item.isGroup() && !item.isSession()) {
                        modelMgr.getDataManager().getCollectionDataManager().addRecentContact(sender);
                        modelMgr.getDataManager().getCollectionDataManager().addHotContact(sender);
                    }
                }
            }
        });
    }

    /**
     * With to == 0 and from != 0, it reads count messages forward from from and keeps their order.
     * Otherwise it reads count messages ending at to, and when to is not zero the list is reversed
     * into the array. The callback runs on the global executor and gets null when the read
     * returned null.
     */
    private void queryMsg(final String sessionId, final long from, final long to, final int count, final TaskCallback<MessageInfo[]> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                if (Logger.DEBUG) {
                    Logger.debug("query msg to:" + to + ",count:" + count);
                }

                List<MessageInfo> list;

                if (to == 0 && from != 0)
                    list = modelMgr.getDataManager().getMessageSQLiteManager().getMessageInfoFromSqliteFor(sessionId, from, count);
                else
                    list = modelMgr.getDataManager().getMessageSQLiteManager().getMessageInfoFromSqlite(sessionId, to, count);

                MessageInfo[] messageInfoArray = null;
                if (list != null) {
                    messageInfoArray = new MessageInfo[list.size()];
                    if (to != 0) {
                        int position = 0;
                        for (int i = list.size() - 1; i >= 0; i--) {
                            messageInfoArray[position++] = list.get(i);
                        }
                    } else {
                        for (int i = 0; i < list.size(); i++) {
                            messageInfoArray[i] = list.get(i);
                        }
                    }
                }
                if (callback != null) {
                    callback.onFinished(messageInfoArray);
                }
            }
        });
    }

    /**
     * Failed rows whose local id is still in pendingList are being sent right now, so they are
     * reported as MSG_PENDING instead of failed.
     */
    private List<MessageInfo> getFailSend(String sessionId) {
        List<MessageInfo> list = modelMgr.getDataManager().getMessageSQLiteManager().getFailSendMessageInfos(sessionId);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                MessageInfo info = list.get(i);
                if (isMsgSending(info.getId())) {
                    // still being sent
                    info.setMsgState(MessageInfo.MsgState.MSG_PENDING.getValue());
                }
            }
        }

        return list;
    }

    @Override
    protected void resendUnDone() {

    }

    /**
     * Resends a stored undone message. Its current msgId is kept as oldMsgId, so
     * onSendMessageSuccess can delete the undone row. The resend is skipped if OperationManager
     * already has a task under getMsgTaskKey. A null requestId goes through MessageRetryService;
     * otherwise the upload and post run directly on the caller's thread.
     */
    private void resendMessageWithRequestId(String requestId, String sessionId, long messageInfoId) {
        MessageInfo message = modelMgr.getDataManager().getMessageSQLiteManager().getUndoneMessage(sessionId, messageInfoId);
        if (message == null || message.getContent() == null)
            return;
        message.setOldMsgId(message.getMsgId());

        String taskKey = getMsgTaskKey(message.getSessionId(), message.getMsgId());
        if (OperationManager.isInLine(taskKey)) {
            Logger.info("failed to resend " + taskKey);
            return;
        }

        message.setSendTime(System.currentTimeMillis());
        if (requestId == null) {
            sendMessage(message);
        } else {
            sendMessage(message, requestId);
        }
    }

    private void resendMessage(final String sessionId, final long messageInfoId) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                resendMessageWithRequestId(null, sessionId, messageInfoId);
            }
        });
    }

    /**
     * New messages carry the current time, the current account's gid as sender, and MSG_FAIL as
     * their state until sendMessage changes it. Sessions that SettingModel marks as receipt
     * sessions get type 1000.
     */
    private MessageInfo makeMessageWithJsonString(String sessionId, String content) {
        YDAccountInfo info = modelMgr.getYdAccountInfo();
        MessageInfo message = new MessageInfo();
        message.setSendTime(System.currentTimeMillis());
        message.setSender(info.getGid());
        message.setSessionId(sessionId);
        message.setContent(content);
        message.setMsgState(MessageInfo.MsgState.MSG_FAIL.getValue());

        if (modelMgr.getSettingModel().isReceiptSession(sessionId))
            message.setType(1000);
        return message;
    }

    @Override
    protected void sendMessageWithJsonObject(String sessionId, JSONObject root) {
        MessageInfo message = makeMessageWithJsonString(sessionId, JSON.toJSONString(root));
        sendMessage(message);
    }

    /**
     * Stores a READY Attachment row that maps the file id to the local path. The caller gets the
     * AttachmentModel save result and stops sending when it is false.
     */
    private boolean saveAttachment(String fileId, String filePath, int contentType, int sizeType) {
        Attachment attachment = new Attachment();

        attachment.setFilePath(filePath);
        attachment.setFileId(fileId);
        attachment.setSizeType(sizeType);
        attachment.setAttachmenType(contentType);
        attachment.setFileState(Attachment.AttachmentState.READY.getValue());

        return modelMgr.getAttachmentModel().saveAttachment(attachment);
    }

    /**
     * Returns -1 for null JSON or a read error. Send paths treat -1 as unsendable content and
     * return before doing anything.
     */
    private int getMsgType(JSONObject message) {
        if (message == null)
            return -1;

        try {
            int msgType = message.getIntValue("msgType");
            return msgType;
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Returns the "time" field for msgType 4 and 13, 0 for every other type, and -1 for null JSON
     * or an error. Used only to fill the analytics use time.
     */
    private int getVoiceOrVideoLength(JSONObject message) {
        if (message == null)
            return -1;
        try {
            int msgType = message.getIntValue("msgType");
            if (msgType == 4 || msgType == 13)
                return message.getIntValue("time");
            return 0;
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * For msgType 0 it adds up the character counts of every em and txt element; for example, txt
     * "hi " and txt "ok" give 5. File, audio, video and app-file types return "size". Other types
     * return 0, and errors return -1.
     */
    private int getTextOrFileSize(JSONObject message) {
        if (message == null)
            return -1;
        try {
            int msgType = message.getIntValue("msgType");
            switch (msgType) {
                case 0:
                    JSONArray array = message.getJSONArray("text");
                    int length = 0;
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        if (object.containsKey("em")) length += object.getString("em").length();
                        if (object.containsKey("txt")) length += object.getString("txt").length();
                    }
                    return length;
                case 3:
                case 4:
                case 11:
                case 13:
                case 18:
                    return message.getIntValue("size");
            }
            return 0;
        } catch (Exception e) {
        }
        return -1;
    }

    @Override
    protected void sendMessage(MessageInfo message) {
        JSONObject root = UIModel.messageInfoToJSONObject(message);
        int msgType = getMsgType(root);
        if (msgType == -1)
            return;

        if (!saveMessageByNative(message))
            return;

        String key = UUID.randomUUID().toString();
        MessageRetryService.sendMessage(key, message.getSessionId(), message.getMsgId(), new TaskCallback<java.lang.Boolean>() {

            @Override
            public void onFinished(java.lang.Boolean success) {
                MsgModel.this.onSendMessageFailure(message);
            }
        });
    }

    /**
     * Uploads any file first and then posts the message. The result code from the upload step and
     * the outcome of the post decide how the message and the retry request end. An analytics event
     * started before the upload is closed with the error code, the success flag, the member count,
     * the size and the duration.
     */
    protected void sendMessage(MessageInfo message, String requestId) {
        final JSONObject root = UIModel.messageInfoToJSONObject(message);
        int msgType = getMsgType(root);
        if (msgType == -1)
            return;

        final String uuid = YDAnalytics.getInstance().analyticStart();
        uploadFileIfNeeded(message, root, new TaskCallback<Pair<Integer, UIFileInfo>>() {
            @Override
            public void onFinished(Pair<Integer, UIFileInfo> result) {
                int errCode = result.first;
                UIFileInfo fileInfo = result.second;

                boolean succ = false;
                // The post is attempted only when the upload step returned 0.
                if (errCode == 0 && sendMessageToServer(message, msgType, requestId)) {
                    onSendMessageSuccess(message);
                    MessageRetryService.onRetryResult(requestId, true);
                    succ = true;
                } else {
                    // With a requestId and code 1 or 0, the retry service decides; the message is
                    // marked failed only when onRetryResult(false) returns false. Codes 3, 4 and
                    // 5, or a null requestId, mark the message failed at once and close the retry
                    // with true.
                    if (requestId != null && (errCode == 1 || errCode == 0)) {
                        if (!MessageRetryService.onRetryResult(requestId, false))
                            onSendMessageFailure(message);
                    } else {
                        onSendMessageFailure(message);
                        // force close
                        MessageRetryService.onRetryResult(requestId, true);
                    }
                }

                /* start analytic */
                SessionInfo sessionInfo = YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(message.getSessionId());

                // Any msgType not listed below, such as 11, 13 or 21, keeps the PLAIN_TEXT
                // default.
                YDAnalytics.EventContentType type = YDAnalytics.EventContentType.PLAIN_TEXT;
                if (msgType == 0)
                    type = YDAnalytics.EventContentType.PLAIN_TEXT;
                else if (msgType == 1)
                    type = YDAnalytics.EventContentType.IMG_TEXT;
                else if (msgType == 3)
                    type = YDAnalytics.EventContentType.FILE;
                else if (msgType == 22)
                    type = YDAnalytics.EventContentType.VOTE;
                else if (msgType == 20)
                    type = YDAnalytics.EventContentType.REVOCATION;
                else if (msgType == 26)
                    type = YDAnalytics.EventContentType.LOCATION;
                else if (msgType == 7)
                    type = YDAnalytics.EventContentType.SMS;
                else if (msgType == 10)
                    type = YDAnalytics.EventContentType.AT;
                else if (msgType == 4)
                    type = YDAnalytics.EventContentType.VOICE;
                else if (msgType == 12)
                    type = YDAnalytics.EventContentType.COMPOUND_MESSAGES;
                else if (msgType == 18)
                    type = YDAnalytics.EventContentType.APP_FILE;
                else if (msgType == 15)
                    type = YDAnalytics.EventContentType.APP_TEXT;
                else if (msgType == 16)
                    type = YDAnalytics.EventContentType.APP_IMG;

                YDAnalytics.MsgEventInfo action = new YDAnalytics.MsgEventInfo();
                action.setErr_co(errCode);
                action.setIs_receipt(message.isReceipt());
                action.setIs_success(succ);
                action.setNumber(sessionInfo.getMemberSize());
                action.setSize(getTextOrFileSize(root));
                action.setSubtype("");
                action.setUse_time(getVoiceOrVideoLength(root));
                action.setEventType(YDAnalytics.EventType.MESSAGE);
                action.setContentType(type);

                YDAnalytics.getInstance().analyticsEnd(uuid, action);
            }
        });
    }

    /**
     * Unlike sendMessage, no local pending row is written first. A fresh requestId is used, and
     * onSendMessageSuccess runs only when the server result code is 0. Content that cannot be
     * parsed returns (-1, null).
     */
    protected Pair<Integer, Pair<List<String>, List<String>>> sendMessageForSms(MessageInfo message, List<String> to) {
        JSONObject root = UIModel.messageInfoToJSONObject(message);
        int msgType = getMsgType(root);
        if (msgType == -1)
            return new Pair(-1, null);

        String requestId = UUID.randomUUID().toString();
        Pair<Integer, Pair<List<String>, List<String>>> result = sendSmsToServer(message, root, requestId, to);
        if (result.first == 0) {
            onSendMessageSuccess(message);
        }
        return result;
    }

    /**
     * Removes the id from pendingList and marks the message sent, with its local id reset to 0. It
     * deletes the undone row, saves the message with its server id, updates the session's last
     * message and resets the max shown id to 0. The UI is notified unless this is the sender's own
     * hidden type-21 message.
     */
    private void onSendMessageSuccess(MessageInfo message) {
        pendingList.remove(message.getId());

        message.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
        message.setId(0);//发送id归0

        updateOldInfoContentAndRemove(message);

        // 更新sqlite里的Message数据
        modelMgr.getDataManager().synSaveOrUpdate(message);
        // 更新sqlite里的Session数据
        modelMgr.getSessionModel().updateSessionWithLastMessageInfo(message);

        modelMgr.getDataManager().getSessionSQLiteManager().setMaxShowMsgId(message.getSessionId(), 0L);

        JSONObject root = UIModel.messageInfoToJSONObject(message);
        int msgType = UIModel.getMsgType(root);
        if (message.getSender() == AppModel.getModelMgr().getAccountInfo().getGid() &&
                msgType == 21 && UIModel.unDisplay(root)) {
            return;
        }
        // 通知reload UI数据
        notifyNewMessage(message);
        NotificationCenter.post("FetchMessageNotification", message);
    }

    /**
     * The undone row is looked up by oldMsgId, which resendMessageWithRequestId sets to the id the
     * message had before it was resent.
     */
    private void updateOldInfoContentAndRemove(MessageInfo message) {
        modelMgr.getDataManager().getMessageSQLiteManager().removeUnDoneMessage(message.getSessionId(), message.getOldMsgId());
    }

    /**
     * The row is already stored in the failed state by saveMessageByNative, so only the in-memory
     * state and the UI are updated here.
     */
    private void onSendMessageFailure(MessageInfo message) {
        pendingList.remove(message.getId());

        message.setMsgState(MessageInfo.MsgState.MSG_FAIL.getValue());
        notifyNewMessage(message);
    }

    /**
     * The row is stored with MSG_FAIL, so an interrupted send leaves a failed row that can be
     * resent. Only the in-memory copy is then switched to MSG_PENDING and added to pendingList.
     * The UI is notified even when the save failed; the caller checks the returned result.
     */
    private boolean saveMessageByNative(MessageInfo message) {
        message.setMsgState(MessageInfo.MsgState.MSG_FAIL.getValue()); // 一定有一次save过程，返回状态都设置为失败
        boolean ok = modelMgr.getDataManager().savePreMessageInfo(message);

        message.setMsgState(MessageInfo.MsgState.MSG_PENDING.getValue());
        pendingList.add(message.getId());
        notifyNewMessage(message);
        return ok;
    }

    /**
     * Picks the file described by the content by msgType and makes sure it is uploaded. Each path
     * reports once through callback: 0 means the message can be sent. 1 is a token or record
     * failure, 3 is over a limit, 4 is a failed upload, and 5 is a missing file or an exception.
     * The Qiniu path reports later from the upload completion handler.
     */
    private void uploadFileIfNeeded(MessageInfo message, JSONObject root, TaskCallback<Pair<Integer, UIFileInfo>> callback) {
        try {

            SearchResultHolder holder = new SearchResultHolder();
            UIFileInfo fileInfo = null;
            int uploadType = 0;
            MsgSegmentBase.ContentType contentType = null;
            boolean original = false;

            int msgType = root.getIntValue("msgType");

            JSONObject fileObject;
            // Only msgType 11 goes through the Qiniu token and upload path; every other type uses
            // server search and the regular upload.
            boolean qiniuUpload = (msgType == 11);
            switch (msgType) {

                case 4:
                    uploadType = 2;
                    contentType = MsgSegmentBase.ContentType.AUDIO;
                    fileInfo = new UIAudioInfo();
                    UIModel.setUIAudioInfo((UIAudioInfo) fileInfo, root);
                    break;


                case 11:
                    uploadType = 1;
                    contentType = MsgSegmentBase.ContentType.QINIUFILE;
                    fileInfo = new UIFileInfo();
                    UIModel.setUIFileInfo(fileInfo, root);
                    break;

                case 3:
                    uploadType = 1;
                    contentType = MsgSegmentBase.ContentType.FILE;
                    fileInfo = new UIFileInfo();
                    UIModel.setUIFileInfo(fileInfo, root);
                    break;

                case 13:
                    uploadType = 3;
                    contentType = MsgSegmentBase.ContentType.VIDEO;
                    fileInfo = new UIVideoInfo();
                    UIModel.setUIVideoInfo((UIVideoInfo) fileInfo, root);
                    break;

                case 1:
                    contentType = MsgSegmentBase.ContentType.IMAGE;
                    JSONArray textArray = root.getJSONArray("text");
                    for (int i = 0; i < textArray.size(); i++) {
                        JSONObject subObject = textArray.getJSONObject(i);
                        if (subObject.containsKey("img")) {
                            JSONObject imgObj = subObject.getJSONObject("img");
                            fileInfo = new UIImageInfo();
                            UIModel.setUIImageInfo((UIImageInfo) fileInfo, imgObj);

                            // isOrig is removed from the img object so it is not stored with the
                            // content. A non-GIF, non-original image is switched to its reduced
                            // copy. updateFileId then maps the new id to the source path and
                            // writes the new id into the message.
                            boolean isGif = imgObj.containsKey("isGif") ? imgObj.getIntValue("isGif") == 1 : false;
                            original = imgObj.containsKey("isOrig") ? imgObj.getBoolean("isOrig") : false;
                            imgObj.remove("isOrig");//not save for recover

                            if (!isGif && !original) {
                                String reducedImagePath = ImagePresenter.reduceBitmapSize(fileInfo.getPath());
                                if (!StringUtils.isEmptyOrNull(reducedImagePath)) {
                                    String temPath = fileInfo.getPath();
                                    fileInfo.setPath(reducedImagePath);
                                    fileInfo.setId(CipherHttp.FileId(reducedImagePath));
                                    updateFileId(message, root, fileInfo.getId(), temPath);
                                }
                            }
                            // Only the first img element is handled; this break leaves the loop
                            // and the next one leaves the switch.
                            break;
                        }
                    }
                    break;

                // A location message's map file is looked up by fileId. If no file is at the
                // resolved path, the callback reports 0 and the message is sent without any
                // upload.
                case 26:
                    contentType = MsgSegmentBase.ContentType.FILE;
                    fileInfo = new UIFileInfo();
                    fileInfo.setId(root.getString("fileId"));
                    UIModel.setFileState(fileInfo);
                    if (!(new File(fileInfo.getPath())).isFile()) {
                        callback.onFinished(new Pair<Integer, UIFileInfo>(0, fileInfo));//just callback
                        return;
                    }
                    break;

                case 16:
                    contentType = MsgSegmentBase.ContentType.APP_IMG;
                    fileInfo = new UIImageInfo();
                    fileObject = root.getJSONObject("img");
                    UIModel.setUIImageInfo((UIImageInfo) fileInfo, fileObject);

                    original = fileObject.containsKey("isOrig") ? fileObject.getBoolean("isOrig") : false;
                    fileObject.remove("isOrig");
                    if (!original) {
                        String reducedImagePath = ImagePresenter.reduceBitmapSize(fileInfo.getPath());
                        if (!StringUtils.isEmptyOrNull(reducedImagePath)) {
                            String temPath = fileInfo.getPath();
                            fileInfo.setPath(reducedImagePath);
                            fileInfo.setId(CipherHttp.FileId(reducedImagePath));
                            updateFileId(message, root, fileInfo.getId(), temPath);
                        }
                    }
                    break;

                case 18:
                    uploadType = 1;
                    contentType = MsgSegmentBase.ContentType.APP_FILE;
                    fileInfo = new UIFileInfo();
                    UIModel.setUIFileInfo(fileInfo, root.getJSONObject("file"));
                    break;
            }

            if (fileInfo != null) {

                String id = fileInfo.getId();
                String filePath = fileInfo.getPath();

                // A missing local file posts LOCAL_FILE_IS_NOT_EXIST and reports 5. This covers
                // every type that reaches this point.
                if (!FileUtils.isFileExists(filePath)) {
                    NotificationCenter.post("LOCAL_FILE_IS_NOT_EXIST");
                    callback.onFinished(new Pair<Integer, UIFileInfo>(5, fileInfo));
                    return;
                }

                if (qiniuUpload) {
                    // A null token result reports 1. When its flag is true, the limit is checked
                    // and the pair's first and second are passed as bucket and token. When the
                    // flag is false, it reports 0 without uploading.
                    Pair<java.lang.Boolean, Pair<String, String>> result = modelMgr.getUploadModel().getUploadToken(id);
                    if (result == null)
                        callback.onFinished(new Pair<Integer, UIFileInfo>(1, fileInfo));
                    else if (result.first) {

                        if (!checkUploadLimit(message.getSessionId(), uploadType, filePath, original)) {
                            callback.onFinished(new Pair<Integer, UIFileInfo>(3, fileInfo));
                            return;
                        }
                        Pair<String, String> tokenPair = result.second;
                        uploadQiniuFile(message, tokenPair.first, tokenPair.second, id, filePath, callback);
                    } else
                        callback.onFinished(new Pair<Integer, UIFileInfo>(0, fileInfo));
                    return;
                }

                SessionInfo sessionInfo = modelMgr.getSessionModel().findSessionInfo(message.getSessionId());
                // Audio skips the server search and always goes straight to the limit check and
                // upload.
                if (contentType != MsgSegmentBase.ContentType.AUDIO) {
                    searchFile(sessionInfo.isInter(), id, sessionInfo.getSessionId(), FileUtils.getFileName(filePath), contentType, holder);
                    if (holder.isInServer) {
                        callback.onFinished(new Pair<Integer, UIFileInfo>(0, fileInfo));
                        return;
                    } else {
                        if (holder.isExceed) {
                            NotificationCenter.post("SERVER_EXCEED_LIMIT");
                            callback.onFinished(new Pair<Integer, UIFileInfo>(3, fileInfo));
                            return;
                        }
                    }
                }

                // The limit is checked only after the search, so a file already on the server is
                // accepted even when it is over the local limit.
                if (!checkUploadLimit(message.getSessionId(), uploadType, filePath, original)) {
                    callback.onFinished(new Pair<Integer, UIFileInfo>(3, fileInfo));
                    return;
                }

                if (!uploadFile(message, sessionInfo.isInter(), id, contentType, filePath, holder)) {
                    callback.onFinished(new Pair<Integer, UIFileInfo>(4, fileInfo));
                    return;
                }

                // When the server returned a different id (compared ignoring case), the new id is
                // written into fileInfo, the attachment table and the stored message content.
                if (!StringUtils.isEqualCaseInsensitive(id, holder.fileId)) {
                    fileInfo.setId(holder.fileId);
                    updateFileId(message, root, holder.fileId, filePath);
                }
            }

            callback.onFinished(new Pair<Integer, UIFileInfo>(0, fileInfo));
        } catch (Exception e) {
            Logger.error(e.toString());
            callback.onFinished(new Pair<Integer, UIFileInfo>(5, null));
        }
    }

    /**
     * Writes newId into the node that holds the file id and saves an attachment row mapping newId
     * to path. Type 3 uses the root, 18 uses "file", 1 uses the first text element's img, and 16
     * uses "img". The message content is then re-serialized from root. Any other type saves
     * nothing and leaves the content as it is.
     */
    private void updateFileId(MessageInfo message, JSONObject root, String newId, String path) {
        try {
            int msgType = root.getIntValue("msgType");
            JSONObject subObj = null;
            switch (msgType) {
                case 3:
                    subObj = root;
                    saveAttachment(newId, path, MsgSegmentBase.ContentType.FILE.getValue(), 2);
                    break;

                case 18:
                    subObj = root.getJSONObject("file");
                    saveAttachment(newId, path, MsgSegmentBase.ContentType.FILE.getValue(), 2);
                    break;

                case 1:
                    JSONArray text = root.getJSONArray("text");
                    subObj = text.getJSONObject(0).getJSONObject("img");
                    saveAttachment(newId, path, MsgSegmentBase.ContentType.IMAGE.getValue(), 2);
                    break;

                case 16:
                    saveAttachment(newId, path, MsgSegmentBase.ContentType.IMAGE.getValue(), 2);
                    subObj = root.getJSONObject("img");

                    break;
            }

            if (subObj != null) {
                subObj.put("id", newId);
                message.setContent(root.toJSONString());
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    @Override
    public void revocation(final String sessionId, final long messageInfoId, final boolean isManager) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo sessionInfo = modelMgr.getSessionModel().findSessionInfo(sessionId);

                MessageInfo info = null;
                Integer result = -1;

                if (sessionInfo.isChannelOnly()) {
                    result = modelMgr.getChannelModel().revokeTopic(sessionId, messageInfoId);
                } else {
                    result = modelMgr.getDataManager().getMessageSQLiteManager().pushRevocationMessage(sessionInfo.isInter(), sessionId, messageInfoId);
                }

                if (result == 0) {
                    info = revocationMessage(sessionId, messageInfoId, isManager);
                    if (info == null) result = -1;
                }
                notifyRevocation(result, info);
            }
        });
    }

    @Override
    public void sendFileRecvDoneMsg(final String currentSessionId, final Attachment attachment) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                final SessionInfo info = modelMgr.getSessionModel().findSessionInfo(currentSessionId);
                if (!info.isSingleSession())
                    return;

                String content = JSON.toJSONString(makeSendFileDoneContent(attachment));
                MessageInfo messageInfo1 = makeMessageWithJsonString(currentSessionId, content);
                messageInfo1.setDeleted();
                sendMessage(messageInfo1);
            }
        });
    }

    @Override
    public void revocationByNetwork(final String sessionId, final long messageInfoId, final boolean isManager) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                MessageInfo info = revocationMessage(sessionId, messageInfoId, isManager);
                if (info != null) {
                    notifyRevocation(0, info);
                }
            }
        });
    }

    private void notifyRevocation(int errorCode, MessageInfo messageInfo) {
        NotificationCenter.post("NONOTIFICATION_REVOCATION_MESSAGE", errorCode, messageInfo);
    }

    /**
     * Attachment files and index entries are removed on the calling thread. The row change itself
     * is posted to the message DB update executor, so it runs in line with other message writes.
     * task.get() blocks until that executor returns the revoked message.
     */
    private MessageInfo revocationMessage(final String sessionId, final long messageInfoId, final boolean isManager) {

        modelMgr.getAttachmentModel().removeFilesByMessageInfo(sessionId, messageInfoId);
        ArrayList<Long> list = new ArrayList<>();
        list.add(messageInfoId);

        modelMgr.getDataManager().deletedMessageIndex(sessionId, list);

        OperationTask<MessageInfo> task = new OperationTask<>(new YDCallable<MessageInfo>() {
            @Override
            public MessageInfo call() throws Exception {
                return modelMgr.getDataManager().getMessageSQLiteManager().revocationMessage(sessionId, messageInfoId, isManager);
            }
        });
        modelMgr.getDataManager().getMessageDBUpdateExecutor().post(task);
        MessageInfo info = task.get();
        return info;
    }

    /**
     * The file is decrypted if needed and zipped and encrypted into a temporary file with a fresh
     * key from CipherHttp.EncryptKey. The decrypted directory is deleted right after. A failed zip
     * reports 5. When the upload completes, a recorded upload reports 0, a failed record reports
     * 1, and a failed upload reports 4. The temporary file is deleted after the callback.
     */
    private void uploadQiniuFile(final MessageInfo message, String bucket, String token, final String id, String filePath, final TaskCallback<Pair<Integer, UIFileInfo>> callback) {
        final String msgId = id;
        final String msgName = FileUtils.getFileName(filePath);
        String decryptDir = FileUtils.decryptFileIfNeeded(filePath, msgId);
        if (decryptDir != null) {
            filePath = decryptDir + "/" + id;
        }


        String tempDir = modelMgr.getDataManager().getFileDirectory(FileUtils.PathType.Tmp);
        FileUtils.mkdirs(tempDir);

        final String zipAndEncryptFile = Utils.getFilePathWithDirAndName(tempDir, msgId, 0);
        final String encryptedKey = CipherHttp.EncryptKey();
        boolean success = CipherHttp.ZipAndEncryptFile(filePath, encryptedKey, zipAndEncryptFile);
        if (decryptDir != null) FileUtils.deleteFile(decryptDir);//删除文件
        if (!success) {
            callback.onFinished(new Pair<Integer, UIFileInfo>(5, null));
            return;
        }

        UpCompletionHandler completionHandler =
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, org.json.JSONObject response) {
                        long length = FileUtils.getFileLength(zipAndEncryptFile);
                        UIFileInfo uiFileInfo = new UIFileInfo();
                        uiFileInfo.setSize((int) length);
                        uiFileInfo.setName(msgName);
                        uiFileInfo.setId(msgId);
                        uiFileInfo.setPath(zipAndEncryptFile);
                        uiFileInfo.setQiniuFile(true);
                        if (info.isOK()) {
                            boolean result = modelMgr.getUploadModel().qiniuUploadRecord(msgId, length, msgName, encryptedKey);
                            result = !result;
                            callback.onFinished(new Pair<Integer, UIFileInfo>(result ? 1 : 0, uiFileInfo));
                        } else {
                            callback.onFinished(new Pair<Integer, UIFileInfo>(4, uiFileInfo));
                        }

                        FileUtils.deleteFile(zipAndEncryptFile);
                    }
                };

        modelMgr.getUploadModel().uploadFile(zipAndEncryptFile, bucket, token, completionHandler,
                new UploadOptions(null, null, false,
                        new UpProgressHandler() {
                            @Override
                            public void progress(String key, double percent) {
                                // Progress is relayed with ultotal 100 and the handler's percent
                                // divided by 100 as ulnow.
                                notifyUploadProgress(message, id, 100, 100, 100, percent / 100);
                            }
                        }, null));
    }

    /**
     * 上传图片
     *
     * @param filePath    文件
     * @param isOrigFile  是否原图
     * @param callback    回调
     */
    @Override
    public void uploadImageOnly(final String filePath, final boolean isOrigFile, final TaskCallback<Pair<String, Integer>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                String path = filePath;
                if (!isOrigFile)
                    path = ImagePresenter.reduceBitmapSize(filePath);
                final Pair<String, Integer> fileIdWithResult = doUploadFile(null, path, MsgSegmentBase.ContentType.FILE);
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        callback.onFinished(fileIdWithResult);
                    }
                });
            }
        });
    }


    /**
     * 上传文件到空间
     * @param sessionId 空间ID
     * @param filePath     文件路径
     * @param callback     回调
     */
    @Override
    public void uploadFileToSessionSpace(String sessionId, String filePath, TaskCallback<JSONObject> callback) {
        uploadFileToServerBySegmentType(sessionId, filePath, MsgSegmentBase.ContentType.SESSION_SPACE_FILE, callback);
    }

    /**
     * @param directoryId  目录ID
     * @param filePath     文件路径
     * @param callback     回调
     */
    @Override
    public void uploadFileToNetDisk(String directoryId, String filePath, TaskCallback<JSONObject> callback) {
        uploadFileToServerBySegmentType(directoryId, filePath, MsgSegmentBase.ContentType.NET_DISK_FILE, callback);
    }

    /**
     * Runs inside OperationManager under a random uuid, which is also reported as clientGuid.
     * Progress is reported at most once per 100 ms with state 2. After a result of 0, the
     * attachment row is saved under the returned file guid with the local path. The final report
     * gives full progress with the result code as state.
     */
    public void uploadFileToServerBySegmentType( final String bucketId, final String filePath, final MsgSegmentBase.ContentType segmentType, final TaskCallback<JSONObject> callback) {
        final String uuid = UUID.randomUUID().toString();
        OperationManager.post(uuid, new OperationTask(new YDCallable<Void>() {
            @Override
            public Void call() throws Exception {
                //构造文件ID
                final String id = CipherHttp.FileId(filePath);
                final String fileName = FileUtils.getFileName(filePath);
                final long fileLength = FileUtils.getFileLength(filePath);
                Pair<String, Integer> fileIdWithResult = doUploadFile(bucketId, filePath, segmentType, new CipherHttpCallback() {
                    private long lastRefreshTime;
                    @Override
                    public void OnProgress(double dltotal, double dlnow, double ultotal, double ulnow) {
                        if (System.currentTimeMillis() - lastRefreshTime > 100) {
                            lastRefreshTime = System.currentTimeMillis();
                            setUploadResult("", uuid, filePath, id, fileName, fileLength, ulnow, ultotal, 2, callback);
                        }
                    }
                });

                if (fileIdWithResult.second == 0) {
                    Attachment attachment = modelMgr.getAttachmentModel().requestFile(fileIdWithResult.first);
                    attachment.setFileId(fileIdWithResult.first);
                    attachment.setFileState(Attachment.AttachmentState.READY.getValue());
                    attachment.setFilePath(filePath);
                    modelMgr.getDataManager().getAttachmentSQLiteManager().saveOrUpdateAttachment(attachment);
                }

                setUploadResult(fileIdWithResult.first, uuid, filePath, id, fileName, fileLength, 100, 100, fileIdWithResult.second, callback);
                return null;
            }
        }));
    }

    /**
     * progress is a percentage: ulnow 512 of ultotal 2048 gives 25.0. The division is done in
     * double, so a zero ultotal does not throw. updateTime is in seconds, and the JSON is
     * delivered on the main executor.
     */
    private void setUploadResult(String fileGuid, String uuid, String filePath, final String id, final String fileName, final long fileLength, double ulnow, double ultotal, int result, final TaskCallback<JSONObject> callback) {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("fileGuid", fileGuid);
        jsonObject.put("clientGuid", uuid);
        jsonObject.put("fileId", id);
        jsonObject.put("fileName", fileName);
        jsonObject.put("fileSize", fileLength);
        jsonObject.put("progress", 100.00 * ulnow / ultotal);
        jsonObject.put("updateTime", System.currentTimeMillis() / 1000);
        jsonObject.put("state", result);
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                callback.onFinished(jsonObject);
            }
        });
    }

    /**
     * A missing file returns (null, 1). The search result is then checked: a failed search with a
     * non-zero status returns 1, a file already on the server returns 0, and an exceeded limit
     * returns 3. A failed search whose status is 0 goes on to the upload. On success the fileGuid
     * is returned when present, otherwise the local fileId, with code 0. An empty response or a
     * failure returns 1.
     */
    private Pair<String, Integer> doUploadFile( final String sessionIdOrBucketId, final String filePath, final MsgSegmentBase.ContentType segmentType, CipherHttpCallback... callbacks) {
        if (!FileUtils.isFileExists(filePath))
            return new Pair(null, 1);

        final String fileId = CipherHttp.FileId(filePath);
        final String fileName = FileUtils.getFileName(filePath);

        SearchResultHolder holder = new SearchResultHolder();
        searchFile(false, fileId, sessionIdOrBucketId, fileName, segmentType, holder);
        if (holder.errorCode != 0 && !holder.isInServer && !holder.isExceed) {
            return new Pair(holder.fileId, 1);
        } else if (holder.isInServer) {
            return new Pair(holder.fileId, 0);
        } else if (holder.isExceed) {
            return new Pair(holder.fileId, 3);
        }

        YDURL.ID url = new YDURL.ID() {
            @Override
            public String getUrl() {
                return Utils.getUploadUrl(false, segmentType);
            }
        };

        Pair<String, Integer> result =
                YDCipherHttp.upload(url, filePath, sessionIdOrBucketId, new YDHttpCallback<Pair<String, Integer>>() {
                    @Override
                    public Pair<String, Integer> onSuccess(YDHttpResponse response) {
                        if (response == null || response.getJsonResult() == null)
                            return new Pair(fileId, 1);
                        else if(response.getJsonResult().containsKey("fileGuid")){
                            String fileGuid = response.getJsonResult().getString("fileGuid");
                            return new Pair(fileGuid, 0);
                        }else{
                            return new Pair(fileId, 0);
                        }
                    }

                    @Override
                    public Pair<String, Integer> onFailure(YDHttpResponse response) {
                        Logger.info(url.getUrl() + " errorCode:" + response.getJsonStatus());
                        return new Pair(fileId, 1);
                    }
                }, callbacks);
        return result;
    }


    /**
     * Uploads a message attachment. Non-audio uploads report progress. On success, the attachment
     * row found by the old id takes the server's fileId and the READY state, and holder.fileId is
     * set. Status 1002 posts SERVER_EXCEED_LIMIT. Videos also need their preview file and upload
     * both files together.
     */
    public boolean uploadFile(final MessageInfo message, final boolean isInter, final String msgId, final MsgSegmentBase.ContentType segmentType, final String filePath, final SearchResultHolder holder) {

        /*
         * 构造URL，服务端决定的请求
         */
        YDURL.ID uploadID = new YDURL.ID() {
            @Override
            public String getUrl() {
                return Utils.getUploadUrl(isInter, segmentType);
            }
        };

        /*
         * 上传进度回调
         */
        CipherHttpCallback progressCallback = null;
        if (!MsgSegmentBase.ContentType.AUDIO.equals(segmentType)) {
            progressCallback = new CipherHttpCallback() {
                @Override
                public void OnProgress(double dltotal, double dlnow, double ultotal, double ulnow) {
                    notifyUploadProgress(message, msgId, dltotal, dlnow, ultotal, ulnow);
                }
            };
        }

        /*
         * 文件上传成功回调
         */
        YDHttpCallback<java.lang.Boolean> callback = new YDHttpCallback<java.lang.Boolean>() {
            @Override
            public java.lang.Boolean onSuccess(YDHttpResponse response) {
                if (response == null || response.getJsonResult() == null)
                    return false;

                //get attachment by msgId
                String newId = response.getJsonResult().getString("fileId");
                // The attachment row must already exist under the old id, as saveAttachment or
                // updateFileId stores it before the upload.
                Attachment attachment = modelMgr.getDataManager().getAttachmentSQLiteManager().getAttachmentByFileId(msgId);

                //resume attachmentInfo
                attachment.setFileState(Attachment.AttachmentState.READY.getValue());
                attachment.setFileId(newId);
                holder.fileId = newId;

                boolean success = AppModel.getModelMgr().getAttachmentModel().saveAttachment(attachment);

                if (!success) {
                    Logger.error("upload File failed on saving attachment");
                    return java.lang.Boolean.valueOf(false);
                }
                return true;
            }

            @Override
            public java.lang.Boolean onFailure(YDHttpResponse response) {
                if (response.getJsonStatus() == 1002)
                    NotificationCenter.post("SERVER_EXCEED_LIMIT");
                return false;
            }
        };


        // The preview is looked for in the VideoPreview directory when the video file is
        // encrypted, and in the Tmp directory otherwise, named after msgId. Without it the upload
        // fails. A preview that is not encrypted is deleted after the upload.
        if (segmentType.equals(MsgSegmentBase.ContentType.VIDEO)) {
            String previewPath = null;
            if (FileUtils.isEncryptionFile(filePath)) {
                previewPath = FileUtils.getCurrentAccountDirectory(FileUtils.PathType.VideoPreview);
            } else {
                previewPath = modelMgr.getDataManager().getFileDirectory(FileUtils.PathType.Tmp);
            }
            String videoPreviewFile = previewPath + "/" + msgId;
            if (!new File(videoPreviewFile).exists())
                return false;

            java.lang.Boolean result = YDCipherHttp.uploadVideo(uploadID, filePath, videoPreviewFile, callback, progressCallback);
            if (!FileUtils.isEncryptionFile(videoPreviewFile))
                FileUtils.deleteFile(videoPreviewFile);
            return result;
        }
        return YDCipherHttp.upload(uploadID, filePath, message.getSessionId(), callback, progressCallback);
    }


    private void notifyUploadProgress(MessageInfo message, String id, double dltotal, double dlnow, double ultotal, double ulnow) {
        NotificationCenter.post("UPLOAD_ATTACHMENT_PROGRESS", message, id, ultotal, ulnow);
    }


    /**
     * Asks the server whether the file already exists, sending the optional bucket id and file
     * name. Inter sessions use the RCA search URL; others use the URL for the segment type.
     * Callers in this class read the holder, not the returned Boolean.
     */
    private boolean searchFile(boolean isInter, final String fileId, final String sessionIdOrBucketId, final String fileName, final MsgSegmentBase.ContentType segmentType, final SearchResultHolder holder) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("fileId", fileId);
        if (!StringUtils.isEmptyOrNull(sessionIdOrBucketId))
            jsonObject.put("bucketId", sessionIdOrBucketId);
        if (!StringUtils.isEmptyOrNull(fileName))
            jsonObject.put("fileName", fileName);
        YDHttpCallback<java.lang.Boolean> callback = new YDHttpCallback<java.lang.Boolean>() {
            @Override
            public java.lang.Boolean onSuccess(YDHttpResponse response) {
                // On success, holder.fileId is the server's fileGuid when the response has one,
                // otherwise the local id. When the file exists, its local attachment row is set to
                // READY, and failing to save it makes the result false.
                boolean isExit = response.getJsonResult().getBooleanValue("exist");
                boolean isExceed = response.getJsonResult().getBooleanValue("exceed");//云盘需要根据是否超出限制来确定容量超出的提示
                holder.isExceed = isExceed;
                holder.isInServer = isExit;
                if(response.getJsonResult().containsKey("fileGuid")) {
                    holder.fileId = response.getJsonResult().getString("fileGuid");//保存返回的新的fileGuid
                }
                else
                    holder.fileId = fileId;

                if (isExit) {

                    Attachment attachment = modelMgr.getDataManager().getAttachmentSQLiteManager().getAttachmentByFileId(holder.fileId);
                    attachment.setFileState(Attachment.AttachmentState.READY.getValue());

                    boolean success = AppModel.getModelMgr().getAttachmentModel().saveAttachment(attachment);

                    if (!success) {
                        Logger.error("searchFile encounter error :saveOrUpdate attachment failed");
                        return java.lang.Boolean.valueOf(false);
                    }
                }
                return true;
            }

            @Override
            public java.lang.Boolean onFailure(YDHttpResponse response) {
                if (response.getJsonStatusCode() != 0)
                    Logger.error("Search space file encounter error\uff0cerror code:" + response.getJsonStatusCode());
                // Status 1104 and 1105 are treated as the file already being on the server under
                // the local id, and 1101 as an exceeded limit. NOTIFICATION_UPLOAD_FAIL is still
                // posted with the code for every failure.
                if (response.getJsonStatusCode() == 1105 || response.getJsonStatusCode() == 1104) {
                    holder.isInServer = true;
                    holder.fileId = fileId;
                }

                if (response.getJsonStatusCode() == 1101) {
                    holder.isExceed = true;
                }
                holder.errorCode = response.getJsonStatusCode();
                NotificationCenter.post("NOTIFICATION_UPLOAD_FAIL", holder.errorCode);
                return false;
            }
        };

        java.lang.Boolean result =
                YDCipherHttp.post(isInter ? YDURL.RCA.File.Search : Utils.getSearchURL(segmentType),
                        jsonObject.toJSONString(), callback);

        return result;
    }

    /**
     * Posts the Base64 content and the device id. Receipt messages also carry a map of members,
     * built by membersToReceiptJson and stored on the message. The URL depends on the type: type
     * 10 uses SendAt, types 15, 16 and 18 use SendApp, and anything else uses the RCA send for
     * inter sessions or the normal send.
     */
    private boolean sendMessageToServer(MessageInfo message, int msgType, String requestId) {

        /*
         *  request message to server
         */

        JSONObject req = new JSONObject();
        req.put("sessionId", message.getSessionId());
        req.put("content", message.getBase64Content());//要求经过jsonstring再转化过来的
        if (message.isReceipt()) {
            SessionInfo info = modelMgr.getSessionModel().findSessionInfo(message.getSessionId());
            JSONObject item = membersToReceiptJson(info != null ? info.getMember() : null);
            if (item != null) {
                message.setReceiptJson(item);
                req.put("receipt", message.getReceiptJson());
            } else {
                Logger.error("send receipt msg, but receiptJson is null");
            }
        }

        ApiClientImpl impl = new ApiClientImpl();
        JSONObject rootObj = new JSONObject();
        rootObj.put("req", req);
        rootObj.put("deviceId", impl.DeviceId());
        // deal with At message
        YDURL.ID id;
        if (msgType == 10)
            id = YDURL.Message.SendAt;
        else if (msgType == 15 || msgType == 16 || msgType == 18) {
            id = YDURL.Message.SendApp;
        } else {
            SessionInfo info = modelMgr.getSessionModel().findSessionInfo(message.getSessionId());
            id = info.isInter() ? YDURL.RCA.MessageSend : YDURL.Message.Send;
        }


        YDHttpCallback<java.lang.Boolean> callback = new YDHttpCallback<java.lang.Boolean>() {
            @Override
            public java.lang.Boolean onSuccess(YDHttpResponse response) {
                try {
                    JSONObject result = response.getJsonResult().getJSONObject("result");
                    // The server's time and msgId replace the local ones, so onSendMessageSuccess
                    // saves the row under the server id. A returned version is applied as a
                    // session-changed push. The result is true even if reading these fields
                    // throws.
                    message.setSendTime(result.getLong("timex"));
                    message.setMsgId(result.getLong("msgId"));
                    // sync the session version returned by the server
                    if (result.containsKey("version")) {
                        int version = result.getInteger("version");
                        PushSessionInfo pushSessionInfo = new PushSessionInfo(message.getSessionId(), version);
                        modelMgr.getSessionModel().receiveSessionChangedPush(pushSessionInfo);
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }

                return true;
            }

            @Override
            public java.lang.Boolean onFailure(YDHttpResponse response) {

                if (Logger.DEBUG) {
                    Logger.error("send msg failure:" + JSON.toJSONString(response));
                }

                // Only HTTP status-code errors are examined; transport failures simply return
                // false. Code 1007 renews the session. Code 1001705 marks the message failed,
                // closes the retry, and posts the mute notice.
                if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(response.getErrorString())) {
                    Integer code = response.getJsonStatusCode();

                    if (code == 1007) {
                        modelMgr.getSessionModel().renew(message.getSessionId());
                    } else if (code == 1001705) {
                        onSendMessageFailure(message);

                        MessageRetryService.onRetryResult(requestId, true);

                        // inner notify
                        NotificationCenter.post("NOTIFICATION_SEND_MSG_FAILED_DUE_TO_MUTE", message.getSessionId());
                    }
                }
                return false;
            }
        };

        java.lang.Boolean result = YDCipherHttp.post(id, rootObj.toJSONString(), requestId, callback);
        return result;
    }

    /**
     * Each member except the current account and users flagged deleted maps to false. For example,
     * members [1,2,3] with the current gid 1 and user 3 deleted give {"2":false}. An empty or null
     * member list returns null and the receipt field is left out.
     */
    private JSONObject membersToReceiptJson(List<Long> members) {
        if (members == null || members.size() == 0)
            return null;

        List<UserInfo> userInfos = modelMgr.getOrgModel().findUserInfo(members);
        JSONObject json = new JSONObject();
        for (Long item : members) {
            if (item == modelMgr.getYdAccountInfo().getGid()) continue;
            boolean deleted = false;
            for (UserInfo userInfo : userInfos) {
                if (item == userInfo.getGid()) {
                    deleted = userInfo.isDeleted();
                    break;
                }
            }
            if (!deleted)
                json.put(item + "", false);
        }
        return json;
    }

    /**
     * Code 0 comes with the success and fail mobile lists. If the result cannot be read, the code
     * is 0 with a null pair. A failure returns the server status code for status errors, and -1
     * otherwise.
     */
    private Pair<Integer, Pair<List<String>, List<String>>> sendSmsToServer(MessageInfo message, JSONObject root, String requestId, List<String> to) {

        /*
         *  request message to server
         */

        JSONObject req = new JSONObject();
        req.put("content", message.getBase64Content());//要求经过jsonstring再转化过来的

        JSONObject rootObj = new JSONObject();
        rootObj.put("req", req);
        YDURL.ID id = YDURL.Message.SendSms;
        req.put("mobiles", to);

        YDHttpCallback<Pair<Integer, Pair<List<String>, List<String>>>> callback = new YDHttpCallback<Pair<Integer, Pair<List<String>, List<String>>>>() {
            @Override
            public Pair<Integer, Pair<List<String>, List<String>>> onSuccess(YDHttpResponse response) {
                try {
                    JSONObject result = response.getJsonResult().getJSONObject("result");
                    message.setSendTime(result.getLong("timex"));
                    message.setMsgId(result.getLong("msgId"));

                    List<String> success = jsonToMobileList(result.getJSONObject("success"));
                    List<String> fail = jsonToMobileList(result.getJSONObject("fail"));
                    return new Pair<Integer, Pair<List<String>, List<String>>>(0, new Pair<>(success, fail));
                } catch (Exception e) {
                    Logger.error(e);
                }
                return new Pair<Integer, Pair<List<String>, List<String>>>(0, null);
            }

            @Override
            public Pair<Integer, Pair<List<String>, List<String>>> onFailure(YDHttpResponse response) {
                if (Logger.DEBUG) {
                    Logger.error("send sms failure:" + JSON.toJSONString(response));
                }

                int code = -1;
                if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(response.getErrorString())) {
                    Integer err = response.getJsonStatusCode();
                    code = err;
                }

                return new Pair<>(code, null);
            }
        };

        Pair<Integer, Pair<List<String>, List<String>>> result = YDCipherHttp.post(id, rootObj.toJSONString(), requestId, callback);

        return result;
    }

    /**
     * Returns the "mobiles" array as strings, or an empty list when the object or the array is
     * absent.
     */
    private List<String> jsonToMobileList(JSONObject jsonObject) {
        List<String> mobileList = new ArrayList<>();
        if (jsonObject != null) {
            JSONArray array = jsonObject.getJSONArray("mobiles");
            if (array != null)
                mobileList = array.toJavaList(String.class);
        }
        return mobileList;
    }

    @Override
    public boolean pullSingleMsgState(String sessionId, long msgId) {
        boolean result = modelMgr.getDataManager().getMessageSQLiteManager().pullSingleMsgState(sessionId, msgId);
        modelMgr.getDataManager().updateMsgState(sessionId, msgId, result ? 2 : 0);
        return result;
    }

    /**
     * The result list lines up with msgIdList by index, and each id's local state is set to 2 or 0
     * from its entry.
     */
    private List<java.lang.Boolean> pullMultiMsgState(String sessionId, List<Long> msgIdList) {
        List<java.lang.Boolean> result = modelMgr.getDataManager().getMessageSQLiteManager().pullMsgState(sessionId, msgIdList);
        for (int i = 0; i < result.size(); i++) {
            modelMgr.getDataManager().updateMsgState(sessionId, msgIdList.get(i), result.get(i) ? 2 : 0);
        }
        return result;
    }

    @Override
    protected void receiveMsgReadPush(final MsgReadInfo msgReadInfo) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo sessionInfo = modelMgr.getDataManager().getSessionSQLiteManager().getSessionInfo(msgReadInfo.getSessionId(), true);
                if (sessionInfo == null)
                    return;

                if (sessionInfo.getLastReadMsgId() < msgReadInfo.getMsgId()) {
                    sessionInfo.setLastReadMsgId(msgReadInfo.getMsgId());
                    modelMgr.getDataManager().getMessageSQLiteManager().deleteAtMsgToNative(sessionInfo.getSessionId());
                    boolean b = modelMgr.getDataManager().synSaveOrUpdate(sessionInfo);
                    if (b) {
                        NotificationCenter.post("kSessionRead", msgReadInfo.getSessionId());

                        NotificationImpl impl = YDApiClient.INSTANCE.getNotificationImpl();
                        if (impl != null) {
                            impl.cancel(msgReadInfo.getSessionId());
                        }
                    }
                }
            }
        });
    }

    /**
     * The sender's own hidden type-21 messages post nothing. Others are posted as a clone with the
     * flag false, while the push path in receiveNewMsgPush posts true.
     */
    private void notifyNewMessage(MessageInfo messageInfo) {
        JSONObject root = UIModel.messageInfoToJSONObject(messageInfo);
        int msgType = UIModel.getMsgType(root);
        if (messageInfo.getSender() == AppModel.getModelMgr().getAccountInfo().getGid() &&
                msgType == 21 && UIModel.unDisplay(root)) {
            return;
        }

        MessageInfo cloneMessage = null;
        try {
            cloneMessage = (MessageInfo) messageInfo.clone();
        } catch (CloneNotSupportedException e) {
            Logger.error(e);
        }

        NotificationCenter.post("RECEIVE_NEW_MSG", cloneMessage, false);
    }

    private boolean isMsgSending(long id) {
        return pendingList.contains(id);
    }

    @Override
    public MessageInfo findMessageInfo(String sessionId, long messageInfoId) {
        if (messageInfoId > 0) {
            return modelMgr.getDataManager().getMessageSQLiteManager().getMessageInfo(sessionId, messageInfoId);
        } else {
            return modelMgr.getDataManager().getMessageSQLiteManager().getFailSendMessageInfo(sessionId, messageInfoId);
        }
    }

    @Override
    public HashMap<String, Pair<List<Long>, List<Long>>> getAtMsgList() {
        return modelMgr.getDataManager().getMessageSQLiteManager().getAtMsgList();
    }

    @Override
    public void findReceiptInfo(final String sessionId, final long msgId, final TaskCallback<ReceiptInfo> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                ReceiptInfo item = modelMgr.getDataManager().getMessageSQLiteManager().findReceiptInfo(sessionId, msgId);
                if (callback != null)
                    callback.onFinished(item);
                item = modelMgr.getDataManager().getMessageSQLiteManager().pullReceiptInfo(sessionId, msgId);
                if (item != null) {
                    modelMgr.getDataManager().saveOrUpdateReceipt(item);
                    if (callback != null)
                        callback.onFinished(item);
                }
            }
        });
    }

    @Override
    public void readReceiptMessages(final String sessionId, final List<Long> msgIds, final TaskCallback<java.lang.Boolean> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                List<ReceiptInfo> receiptInfos = modelMgr.getDataManager().getMessageSQLiteManager().findReceiptInfos(sessionId, msgIds);
                if (receiptInfos == null)
                    return;

                String requestId = UUID.randomUUID().toString();
                JSONObject json = new JSONObject();
                json.put("sessionId", sessionId);
                json.put("msgIds", msgIds);
                String bodyString = json.toJSONString();
                saveReceiptRequest(requestId, bodyString);

                json = new JSONObject();
                json.put(modelMgr.getYdAccountInfo().getGid() + "", true);
                String my = json.toJSONString();
                for (ReceiptInfo info : receiptInfos)
                    info.setReceipt(my);
                modelMgr.getDataManager().saveOrUpdateReceiptList(receiptInfos);

                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        if (callback != null)
                            callback.onFinished(true);
                    }
                });
                pushReadReceipt(requestId, bodyString);
            }
        });
    }

    /**
     * Stored as a key-value row named "receipt_req" and keyed by the request id. The write runs on
     * the other-DB update executor.
     */
    private void saveReceiptRequest(String requestId, String bodyString) {
        final KVInfo item = new KVInfo();
        item.setName("receipt_req");
        item.setKey(requestId);
        item.setValue(bodyString);
        modelMgr.getDataManager().getOtherDBUpdateExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                modelMgr.getDataManager().getKVSQLiteManager().saveKVInfo(item);
            }
        });
    }

    private void removeReceiptRequest(String key) {
        modelMgr.getDataManager().getOtherDBUpdateExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                modelMgr.getDataManager().getKVSQLiteManager().deleteKVInfo("receipt_req", key);
            }
        });
    }

    /**
     * Pushes synchronously; the stored request is deleted only after the server accepts it, so a
     * failed push stays queued for replay.
     */
    private void pushReadReceipt(String key, String bodyString) {
        if (modelMgr.getDataManager().getMessageSQLiteManager().pushReadReceiptMessage(bodyString))
            removeReceiptRequest(key);
    }

    @Override
    protected void pushReadReceiptToServerIfNeed() {
        modelMgr.getDataManager().getHeadCheckExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                List<KVInfo> list = modelMgr.getDataManager().getKVSQLiteManager().findAllKVInfo("receipt_req");
                if (list == null)
                    return;

                for (KVInfo item : list)
                    pushReadReceipt(item.getKey(), item.getValue());
            }
        });
    }

    @Override
    public void onReceiveReadReceipt(final long eventId, final String sessionId, final long msgId, final long msgUserUid) {
        modelMgr.getDataManager().getOtherDBUpdateExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                ReceiptInfo info = modelMgr.getDataManager().getMessageSQLiteManager().findReceiptInfo(sessionId, msgId);
                if (info == null) {
                    info = new ReceiptInfo();
                    info.setSessionId(sessionId);
                    info.setMsgId(msgId);
                }

                JSONObject json = JSON.parseObject(info.getReceipt());
                if (json == null)
                    json = new JSONObject();
                json.put(msgUserUid + "", true);
                info.setReceipt(json.toJSONString());

                if (modelMgr.getDataManager().saveOrUpdateReceipt(info)) {
                    modelMgr.getDataManager().getCollectionDataManager().setMaxReceiptEventId(eventId);
                    NotificationCenter.post("NOTIFICATION_READ_RECEIPT", sessionId, msgId, ((List) UIModel.spiltToUnreadForReceipt(json).second).size());
                }
            }
        });
    }

    @Override
    public void updateReceiptStatus() {
        modelMgr.getDataManager().getOtherDBUpdateExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                long maxId = modelMgr.getDataManager().getCollectionDataManager().getMaxReceiptEventId();
                Pair<Long, List<ReceiptInfo>> result = modelMgr.getDataManager().getMessageSQLiteManager().pullReceiptStatus(maxId);
                if (result == null)
                    return;

                if (Logger.DEBUG) {
                    Logger.debug("RECEIPT read:" + maxId + "," + result.first + "," + result.second.size());
                }

                if (modelMgr.getDataManager().saveOrUpdateReceiptList(result.second))
                    modelMgr.getDataManager().getCollectionDataManager().setMaxReceiptEventId(result.first);
            }
        });
    }
}
