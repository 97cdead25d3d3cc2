/*
 * Routes application-session actions such as read receipts, sending text, image or file, resending
 * and message lookup to the assistant model when the session id is an assistant session, and to
 * the general message model otherwise. It can also give a file-app session one intro message built
 * from the app's introduction, guarded by a flag in ACache so the insert happens once. The
 * button-bar JSON comes from fixed templates for "assistant-10000" or from the locally stored
 * copy, and it is refreshed on a background executor with a 10-second throttle and announced
 * through NotificationCenter. Static helpers build the JSON content for text, image and file
 * messages.
 */
package im.xinda.youdu.sdk.model;

import android.graphics.Point;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.item.AppInfo;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.utils.ACache;
import im.xinda.youdu.sdk.utils.CommonConfigResult;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.io.File;
import java.util.ArrayList;

public class ApplicationSessionModel extends YDApplicationSessionModel {

    private final ModelManager modelMgr;
    /**
     * Key-value cache from the data manager; it holds the one-time intro-message flag, so the flag
     * methods below depend on it being set here.
     */
    private ACache aCache;
    protected ApplicationSessionModel(ModelManager modelMgr) {
        this.modelMgr = modelMgr;
        if (this.aCache == null){
            this.aCache = modelMgr.getDataManager().getACache();
        }
    }

    /**
     * Acts only for file-app sessions whose first message is missing locally and only while the
     * cache flag is unset. It builds the intro message, saves it synchronously and sets the flag
     * only when the save succeeds, so a failed save is retried on the next call. Returns the saved
     * message, or null in every other case.
     */
    @Override
    public MessageInfo addFirstMessageInfoByAppDetailIfNeeded(final String sessionId) {
        // The sessionId must name a known session, because the result is used without a null
        // check.
        final SessionInfo sessionInfo = this.modelMgr.getSessionModel().findSessionInfo(sessionId);
        if (sessionInfo.isFileApp()){
            MessageInfo messageInfo = this.modelMgr.getDataManager().getMessageSQLiteManager().getMessageInfo(sessionId, sessionInfo.getFirstMsgId());
            boolean flag = messageInfo == null;
            if (flag){
                // The flag key carries no session id, so once one file-app session gets its intro
                // message, no other session gets one.
                boolean hasSetAddFileAppFirstMessageInfo = this.getAddFileAppFirstMessageInfo();
                if (!hasSetAddFileAppFirstMessageInfo){
                    messageInfo = this.getMessageInfoByAppInfoDetail(sessionInfo);
                    if (messageInfo != null){
                        boolean res = this.modelMgr.getDataManager().synSaveOrUpdate(messageInfo);
                        if (res){
                            // 标记已添加, 避免重复插入
                            this.setAddFileAppFirstMessageInfo();
                            return messageInfo;
                        }
                    }
                }
            }
        }
        return null;
    }


    /*
       用于第一次获取客户端APP的时候如果APP的第一条信息为空则自动添加入数据库的用于展示 提示性质的信息
     */
    private void setAddFileAppFirstMessageInfo(){
        this.aCache.put("kAddFileAppFirstMessageInfo", "1");
    }
    private boolean getAddFileAppFirstMessageInfo(){
        // A missing cache entry yields null, which compares unequal to "1" and so counts as not
        // yet added.
        return "1".equals(this.aCache.getAsString("kAddFileAppFirstMessageInfo"));
    }

    /**
     * Returns null when no AppInfo is found. Otherwise the message reuses the session's first
     * message id, so it fills exactly the slot that addFirstMessageInfoByAppDetailIfNeeded found
     * empty.
     */
    private MessageInfo getMessageInfoByAppInfoDetail(final SessionInfo sessionInfo){
        AppInfo appInfo = this.modelMgr.getCollectionModel().findAppInfo(sessionInfo.getAppId(), false);
        if (appInfo == null){
            return null;
        }
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setSessionId(sessionInfo.getSessionId());
        messageInfo.setMsgId(sessionInfo.getFirstMsgId());
        // 这里表示这个应用之前没有消息
        if (sessionInfo.getFirstMsgId() == sessionInfo.getMaxMsgId()){
            messageInfo.setSendTime(Math.max(System.currentTimeMillis(), sessionInfo.getActiveTime()));
        }
        else{
            messageInfo.setSendTime(Math.max(0L, sessionInfo.getFirstMsgId() * 1000L ));
        }
        messageInfo.setSender(0);
        // The content is the JSON text produced by getBase64Content, and the state is MSG_SUCC.
        messageInfo.setContent(ApplicationSessionModel.getBase64Content(appInfo.getIntroduction()));
        messageInfo.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
        return messageInfo;
    }
    /*
        生成文本消息内容的Json字符串
     */
    public static String getBase64Content(final String detail){
        // For a detail of "Hi" the result is an object with msgType 0 and text set to a
        // one-element array [{"txt":"Hi"}]. This array form differs from the object form that
        // makeTextContent uses for msgType 15.
        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONObject detailJson = new JSONObject();
        detailJson.put("txt", detail);
        jsonArray.add(detailJson);
        json.put("text", jsonArray);
        json.put("msgType", 0);
        return JSON.toJSONString(json);
    }

    /*
        获取按钮栏的配置Json
     */
    @Override
    public JSONObject findCustomButtonJsonObject(final String sessionId){
        String jsonStr = null;
        if ("assistant-10000".equals(sessionId)){
            if (ApiWrapper.getInstance().getLastAccountInfo().IsAuthed()){
                jsonStr = String.format("{\n" +
                        "     \"button\":[\n" +
                        "     {  \n" +
                        "          \"type\":\"view\",\n" +
                        "          \"name\":\"%s\",\n" +
                        "          \"url\":\"%s\"\n" +
                        "      }]\n" +
                        " }", LanguageUtil.getString(R.string.usage_guide), YDURL.Html.FaqIndex.getUrl());
            }
            else {
                jsonStr = "{\n" +
                        "    \"button\": [\n" +
                        "        {\n" +
                        "            \"type\": \"click\",\n" +
                        "            \"name\": \"" + LanguageUtil.getString(R.string.faq) + "\",\n" +
                        "            \"key\": \"youdu://acquire_problem_list\"\n" +
                        "        },\n" +
                        "        {\n" +
                        "            \"type\": \"click\",\n" +
                        "            \"name\": \"" + LanguageUtil.getString(R.string.contact_me) + "\",\n" +
                        "            \"key\": \"youdu://open_mobile\"\n" +
                        "        }\n" +
                        "    ]\n" +
                        "}";
            }
        }
        else {
            CommonConfigResult result = this.modelMgr.getDataManager().getApplicationSessionDataManager().findCustomButtonJson(sessionId);
            if (result.code == CommonConfigResult.KeyCommonResult.NATIVE_OK){
                jsonStr = result.value;
            }
        }

        if (jsonStr == null){
            return null;
        }

        JSONObject jsonObject;
        // A string that fails to parse is logged and treated like a missing configuration by
        // returning null.
        try {
            jsonObject = JSON.parseObject(jsonStr);
        }
        catch (Exception ex){
            Logger.error(ex.toString());
            return null;
        }
        return jsonObject;
    }

    /*
        更新按钮栏的配置
     */
    @Override
    public void updateCustomJsonIfNeeded(final String sessionId){
        // Runs on the global executor and returns at once; the refreshed bar arrives only through
        // the "kAppCustomButtonBarUpdated" notification.
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                try {
                    CommonConfigResult result = ApplicationSessionModel.this.modelMgr.getDataManager().getApplicationSessionDataManager().findCustomButtonJson(sessionId);

                    long version = 0;
                    boolean hasPull = false;
                    if (result.code == CommonConfigResult.KeyCommonResult.NATIVE_OK){
                        // The stored version is passed to the pull; with no local copy the version
                        // stays 0.
                        version = result.version;
                        long time = result.time;
                        long now = System.currentTimeMillis();
                        // 距上次拉取超过10秒(或时间异常)才重新拉取
                        if (now - time > 10 * 1000 || now < time){
                            hasPull = true;
                        }
                    }
                    else {
                        // 当前没有可用资源
                        hasPull = true;
                    }

                    if (hasPull) {
                        CommonConfigResult result_ = ApplicationSessionModel.this.modelMgr.getDataManager().getApplicationSessionDataManager().pullCustomButtonJson(sessionId, version);
                        // Any code other than HTTP_OK ends the task silently, so listeners only
                        // hear about successful pulls.
                        if (result_.code != CommonConfigResult.KeyCommonResult.HTTP_OK){
                            return;
                        }
                        try {
                            // The value is parsed again here; a parse failure is only logged and
                            // no notification goes out.
                            NotificationCenter.post("kAppCustomButtonBarUpdated", new Object[]{
                                    JSONObject.parseObject(result_.value)
                            });
                        }
                        catch (Exception ex){
                            Logger.error(ex.toString());
                        }
                    }
                }
                catch (Exception ex){
                    Logger.error(ex.toString());
                }
            }
        });
    }

    /*
        到服务器请求对应按钮的点击事件
     */
    @Override
    public void requestMessageForClickKey(final String sessionId, final String clickKey, final TaskCallback<Boolean> callback){
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                final long requestClickKeyTime = System.currentTimeMillis();
                boolean result;
                switch (clickKey) {
                    case "youdu://open_mobile":{
                        NotificationCenter.post("kAssistantHelperOpenMobileView", new Object[]{});
                        result = true;
                        break;
                    }
                    case "youdu://acquire_problem_list": {
                        MessageInfo messageInfo = ApplicationSessionModel.this.modelMgr.getAssistantModel().getHelpMessage(true);
                        result = messageInfo != null;
                        if (messageInfo != null){
                            NotificationCenter.post("kAssistantHelperMessage", new Object[]{messageInfo});
                        }
                        break;
                    }
                    default: {
                        result = ApplicationSessionModel.this.modelMgr.getDataManager().getApplicationSessionDataManager().requestClickKey(SessionInfo.getAppId(sessionId), clickKey);
                        break;
                    }
                }
                final boolean _result = result;
                // 回调至少延迟到请求开始后500毫秒
                TaskManager.getMainExecutor().postDelayed(new Task() {
                    @Override
                    public void run() throws Exception {
                        callback.onFinished(_result);
                    }
                }, Math.max(0, 500 - (System.currentTimeMillis() - requestClickKeyTime)));
            }
        });
    }

    /*
        发送已读
     */
    @Override
    public void pushHasRead(String sessionId) {
        // Every routing method below uses this same assistant check, because the assistant model
        // keys its data without a session id.
        if (SessionInfo.isAssistant(sessionId)){
            this.modelMgr.getAssistantModel().setIsRead();
        }
        else {
            this.modelMgr.getSessionModel().pushHasRead(sessionId);
        }
    }

    /*
          发送图片
      */
    @Override
    public void sendImage(final String sessionId, String filePath, boolean isOriginal) {
        if (SessionInfo.isAssistant(sessionId)){
            this.modelMgr.getAssistantModel().sendImage(filePath, isOriginal);
        }
        else {
            this.modelMgr.getMsgModel().sendImage(sessionId, filePath , isOriginal);
        }
    }

    /**
     * Returns null when the file does not exist or its measured width or height is not positive.
     * Otherwise it returns the full message content paired with its inner "img" object.
     */
    public static Pair<JSONObject, JSONObject> makeImageContent(String filePath, boolean isOriginPic){
        File file=new File(filePath);
        if (!file.exists()){
            Logger.error("send a file is not exist "+filePath);
            return null;
        }
            /*有密的解密，保证拿源文件
            * */
        String path = FileUtils.decryptFileIfNeeded(filePath,file.getName());
        // A non-null result is taken as a directory holding a decrypted copy under the same name,
        // and the picture is then always sent as original.
        if (path!=null){
            filePath=path+"/"+file.getName();
            isOriginPic=true;
        }
        Point size = ImagePresenter.getImageWidthAndHeight(filePath);
        if (size.x <= 0 || size.y <= 0){
            Logger.error("wrong image size" + JSON.toJSONString(size));
            return null;
        }

        JSONObject msgImg = new JSONObject();

        // id 按解密后的源文件计算
        msgImg.put("id", CipherHttp.FileId(filePath));
        // The name and byte size come from the file object built from the path as passed in, not
        // from the decrypted copy.
        msgImg.put("name", file.getName());
        msgImg.put("width", size.x);
        msgImg.put("height", size.y);
        msgImg.put("size", file.length());
        // A GIF is always flagged as original, whatever isOriginPic says.
        msgImg.put("isOrig", isOriginPic||FileUtils.isGif(filePath));
        msgImg.put("isGif", FileUtils.isGif(filePath));
        JSONObject content = new JSONObject();
        content.put("msgType", 16);
        content.put("img", msgImg);
        content.put("clientType", 3);
        if (Logger.DEBUG){
            Logger.debug("content is" + content.toJSONString());
        }
        return new Pair<>(content, msgImg);
    }
    /*
        发送文件
     */
    @Override
    public void sendFile(final String sessionId, String filePath) {
        if (SessionInfo.isAssistant(sessionId)){
            this.modelMgr.getAssistantModel().sendFile(filePath);
        }
        else {
            this.modelMgr.getMsgModel().sendFile(sessionId, filePath);
        }
    }

    /**
     * Unlike makeImageContent, no decryption step is taken, so the id is computed from exactly the
     * given path. Returns null for a missing file, and otherwise content with msgType 18.
     */
    public static JSONObject makeFileContent(String filePath){
        File file=new File(filePath);
        if (!file.exists()){
            Logger.error("send a file is not exist "+filePath);
            return null;
        }
        JSONObject content = new JSONObject();
        JSONObject msgFile = new JSONObject();
        //根据传进来的地址算id
        msgFile.put("id", CipherHttp.FileId(filePath));
        msgFile.put("name", file.getName());
        msgFile.put("size", file.length());

        content.put("msgType", 18);
        content.put("file", msgFile);
        if (Logger.DEBUG){
            Logger.debug("content is" + content.toJSONString());
        }
        // clientType is added after the debug log, so the logged JSON does not include it.
        content.put("clientType", 3);
        return content;
    }
    /*
         发送文本消息
     */
    @Override
    public void sendText(final String sessionId, String md) {
        if (SessionInfo.isAssistant(sessionId)){
            this.modelMgr.getAssistantModel().sendText(md);
        }
        else {
            this.modelMgr.getMsgModel().sendText(sessionId, md);
        }
    }

    /**
     * Builds msgType 15 content where "text" is an object holding "content". It never returns null
     * and does not check the text.
     */
    public static JSONObject makeTextContent(String text){
        JSONObject content = new JSONObject();
        content.put("msgType", 15);
        JSONObject msgText = new JSONObject();
        msgText.put("content", text);
        content.put("text", msgText);
        content.put("clientType", 3);
        return content;
    }

    /*
        重新发送消息
     */
    @Override
    public void resend(String sessionId, long msgId){
        if (SessionInfo.isAssistant(sessionId)){
            this.modelMgr.getAssistantModel().resend(msgId);
        }
        else {
            this.modelMgr.getMsgModel().resend(sessionId, msgId);
        }
    }

    /*
        查询sessionID 在最小msgId 和 maxMsgId 之间的消息
     */
    @Override
    public void findMessageInfos(final String sessionId, final long minMsgId, final long maxMsgId, final TaskCallback<Pair<Boolean, MessageInfo[]>> callback) {
        if (SessionInfo.isAssistant(sessionId)){
            this.modelMgr.getAssistantModel().findMessageInfos(minMsgId, maxMsgId, callback);
        }
        else {
            this.modelMgr.getMsgModel().findMessageInfos(sessionId, minMsgId, maxMsgId, callback);
        }
    }

    @Override
    public void findNativeMessageInfos(final String sessionId, final long maxMsgId, final int count, TaskCallback<MessageInfo[]> callback){
        // For non-assistant sessions the native lookup is a ranged query from 0 up to maxMsgId,
        // limited to count results.
        if (SessionInfo.isAssistant(sessionId)){
            this.modelMgr.getAssistantModel().findNativeMessageInfos(maxMsgId, count, callback);
        }
        else {
            this.modelMgr.getMsgModel().findMessageInfos(sessionId, 0, maxMsgId, count, callback);
        }
    }

    /*
        转发消息使用
     */
    @Override
    protected void repost(final String fromSessionId, ArrayList<Long> msgIdList, String dstSessionId) {

    }
    @Override
    protected void repost(final String fromSessionId, final long fromMsgId, final String dstSessionId) {
        // Loads the message from the local database on the global executor and gives up silently
        // if it is not found. It then re-sends the message through the general message model by
        // type: 1 image (never as original), 0 text, 2 file. Other types send nothing, but the
        // finish notification is still posted.
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                final MessageInfo messageInfo = ApplicationSessionModel.this.modelMgr.getDataManager().getMessageSQLiteManager().getMessageInfo(fromSessionId, fromMsgId);
                if (messageInfo == null){
                    return;
                }
                ChatMsgInfo chatMsgInfo = UIModel.toChatMsgInfo(messageInfo);
                switch (chatMsgInfo.getMsgType()) {
                    case 1: {
                        ApplicationSessionModel.this.modelMgr.getMsgModel().sendImage(dstSessionId, chatMsgInfo.getUiImageInfo().getPath(), false);
                        break;
                    }
                    case 0: {
                        ApplicationSessionModel.this.modelMgr.getMsgModel().sendText(dstSessionId, chatMsgInfo.getUiTextInfo().getContent());
                        break;
                    }
                    case 2: {
                        ApplicationSessionModel.this.modelMgr.getMsgModel().sendFile(dstSessionId, chatMsgInfo.getUIFileInfo().getPath());
                        break;
                    }
                }
                NotificationCenter.post("NOTIFICATION_REPOST_FINISH", new Object[]{});
            }
        });
    }
}
