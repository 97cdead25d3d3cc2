/*
 * Gathers chosen chat messages into a temporary zip file and posts it to a chat-upload URL,
 * reporting success through an optional callback. uploadMessage checks its input, copies the id
 * list and runs upload on the global executor; finish then posts the result to the main executor.
 * upload builds the zip through writeZip, sends it as a multipart POST with the token, the session
 * id and the file, and deletes the zip afterwards. writeZip reads each message from the local
 * message database and records its fields in a JSON array. It collects any local picture, file or
 * video as an extra zip entry, and returns false when no message could be described.
 */
package im.xinda.youdu.ui.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.HttpResp;
import im.xinda.youdu.jgapi.RedirectHttp;
import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.item.UIFileInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.ApiWrapper;
import im.xinda.youdu.sdk.model.AppModel;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.model.YDURL;
import im.xinda.youdu.sdk.segment.MsgSegmentBase;
import im.xinda.youdu.sdk.storage.MessageSQLiteManager;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Hands chat messages to an enterprise app of the custom chat-message menu: the selected messages go
 * into a zip (messages.json, plus the local files of pictures, files and videos) that is posted to the
 * app server's upload.complex.zip with the session id and the http token. Runs in the background; the
 * callback (may be null) gets whether the server accepted it, on the main thread.
 */
public class MessageUploadHelper {

    /**
     * Created on first use under the class lock by getInstance; the helper has no per-upload
     * fields, so one instance serves every upload.
     */
    private static MessageUploadHelper instance;

    public static synchronized MessageUploadHelper getInstance() {
        if (instance == null) {
            instance = new MessageUploadHelper();
        }
        return instance;
    }

    private MessageUploadHelper() {
    }

    public void uploadMessage(final TaskCallback<Boolean> callback, final String sessionId, List<Long> msgIds) {
        // A missing session id or an empty id list still reaches the callback with false, through
        // the main executor like any other result.
        if (StringUtils.isEmptyOrNull(sessionId) || msgIds == null || msgIds.isEmpty()) {
            finish(callback, false);
            return;
        }
        // The copy keeps the background task apart from later changes the caller makes to its own
        // list.
        final List<Long> ids = new ArrayList<>(msgIds);
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() {
                boolean ok = false;
                // Any exception thrown during the upload, including an IOException from writing
                // the zip, is logged and reported as false, so the callback is always reached.
                try {
                    ok = upload(sessionId, ids);
                } catch (Exception e) {
                    Logger.error(e);
                }
                finish(callback, ok);
            }
        });
    }

    private void finish(final TaskCallback<Boolean> callback, final boolean ok) {
        // A null callback means the caller does not want the result; nothing is posted.
        if (callback == null) return;
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            protected void run() {
                callback.onFinished(ok);
            }
        });
    }

    private boolean upload(String sessionId, List<Long> msgIds) throws IOException {
        String url = YDURL.getChatUploadUrl();
        if (StringUtils.isEmptyOrNull(url)) {
            Logger.error("MessageUploadHelper: no jgapp server");
            return false;
        }
        // A millisecond time stamp in the cache root gives each upload its own file name.
        File zip = new File(FileUtils._CACHE_ROOT_, "msg_" + System.currentTimeMillis() + ".zip");
        try {
            if (!writeZip(zip, sessionId, msgIds)) {
                return false;
            }
            RedirectHttp http = ApiWrapper.getInstance().CreateRedirectHttpWithFullUrl(url);
            http.AddMultiTextPart("token", ApiWrapper.getInstance().getHttpToken());
            http.AddMultiTextPart("sessionId", sessionId);
            http.AddMultiFilePart("file", zip.getAbsolutePath());
            HttpResp resp = http.PostFile("");
            // The request fails on a missing response, a non-OK HTTP status, a non-zero transport
            // code or a non-zero error code.
            if (resp == null || !resp.IsHttpOk() || resp.CUrlCode() != 0 || resp.ErrorCode() != 0) {
                Logger.error("MessageUploadHelper: upload failed " + resp);
                return false;
            }
            JSONObject body = JSON.parseObject(resp.Body());
            // A body that parses to null counts as accepted; otherwise the JSON field code must be
            // 0.
            return body == null || body.getIntValue("code") == 0;
        } finally {
            // Runs on every path after the file name is chosen, so the zip never outlives the
            // call, whether it was sent, refused or broke with an exception.
            zip.delete();
        }
    }

    // messages.json describes each message; attachments are stored as "<msgId>_<name>"
    private boolean writeZip(File zip, String sessionId, List<Long> msgIds) throws IOException {
        MessageSQLiteManager db = AppModel.getModelMgr().getDataManager().getMessageSQLiteManager();
        JSONArray messages = new JSONArray();
        List<String> entryNames = new ArrayList<>();
        List<File> entryFiles = new ArrayList<>();
        // Ids that have no stored message or that give an invalid ChatMsgInfo are skipped, so the
        // JSON may hold fewer items than ids.
        for (Long msgId : msgIds) {
            MessageInfo message = db.getMessageInfo(sessionId, msgId);
            if (message == null) continue;
            ChatMsgInfo info = UIModel.toChatMsgInfo(message);
            if (info.isInvalid()) continue;
            JSONObject item = new JSONObject();
            item.put("msgId", msgId);
            item.put("sender", info.getSender());
            item.put("senderName", UIModel.getUserName(info.getSender()));
            item.put("sendTime", info.getSendTime());
            item.put("msgType", info.getMsgType());
            UIFileInfo attachment = attachmentOf(info);
            // a file message has no text parts: its name, and its file downloaded as the chat does
            item.put("text", info.getMsgType() == ChatMsgInfo.FILE ? attachment.getName() : info.getOnlyText(false));
            if (info.getMsgType() == ChatMsgInfo.FILE && !attachment.isFileExist()) {
                // For a file message whose file is not on disk, the path is replaced with the one
                // the attachment model gives for that file id and name. The existence check below
                // then decides whether it is packed.
                attachment.setPath(AppModel.getModelMgr().getAttachmentModel().getFilePath(attachment.getId(),
                        attachment.getName(), attachment.isQiniuFile(), MsgSegmentBase.ContentType.FILE, true).getFilePath());
            }
            if (attachment != null) {
                item.put("fileName", attachment.getName());
                if (attachment.isFileExist()) {
                    // Example: message 42 with a local file report.pdf becomes entry
                    // 42_report.pdf, so equal file names from different messages do not collide in
                    // the zip.
                    String entry = msgId + "_" + new File(attachment.getPath()).getName();
                    entryNames.add(entry);
                    entryFiles.add(new File(attachment.getPath()));
                    item.put("file", entry);
                }
            }
            messages.add(item);
        }
        // When no message was described, no zip is written and upload reports false.
        if (messages.isEmpty()) {
            return false;
        }
        // try-with-resources closes the zip stream, and with it the file, even if copying an
        // attachment fails.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("messages.json"));
            out.write(messages.toJSONString().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            byte[] buffer = new byte[16 * 1024];
            // entryNames and entryFiles were filled in step, so index i pairs each entry name with
            // its file.
            for (int i = 0; i < entryFiles.size(); i++) {
                out.putNextEntry(new ZipEntry(entryNames.get(i)));
                try (InputStream in = new BufferedInputStream(new FileInputStream(entryFiles.get(i)))) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
        }
        return true;
    }

    /**
     * Only pictures, text with pictures, files and videos carry an attachment; any other type
     * gives null, so its JSON item has no fileName or file key.
     */
    private static UIFileInfo attachmentOf(ChatMsgInfo info) {
        switch (info.getMsgType()) {
            case ChatMsgInfo.IMAGE:
            case ChatMsgInfo.TEXT_IMAGE:
                return info.getUiImageInfo();
            case ChatMsgInfo.FILE:
                return info.getUIFileInfo();
            case ChatMsgInfo.VIDEO:
                return info.getUiVideoInfo();
            default:
                return null;
        }
    }
}
