/*
 * Holds one chat message prepared for display: its type code, sender, timing, send state, receipt
 * counts and per-kind content slots, and answers which menu actions apply to it. Content slots are
 * created lazily by their getters, so callers fill a slot by fetching it and setting its fields.
 * Read-only checks such as getAllFile read the fields directly so they create no empty slots.
 * Permission checks combine the type lists below with message state, download status, a cached
 * taboo-word result, and session and settings data fetched from the shared API client.
 */
package im.xinda.youdu.sdk.item;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.utils.RUtilsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChatMsgInfo {
    /**
     * Message type codes held in msgType, matched against the type lists below and in the switch
     * of checkDownloaded.
     */
    public static final int TEXT = 0;
    public static final int IMAGE = 1;
    public static final int FILE = 2;
    public static final int VOICE = 3;
    public static final int TIP = 4;
    public static final int TEXT_IMAGE = 5;
    public static final int UNSUPPORTED = 6;
    public static final int REFERENCE = 7;
    public static final int RECORD = 8;
    public static final int VIDEO = 9;
    public static final int APP_LINK = 18;

    public static final int APP_MULTI_LINK = 17;
    public static final int HELPER = 19;
    public static final int VOTE = 20;
    public static final int VOIP = 21;
    public static final int APP_URL = 22;
    public static final int EMAIL = 23;
    public static final int LOCATION = 24;
    public static final int APP_LINK_STYLE_TIGHT = 25;

    //vchannel
    public static final int CHANNEL_MSG_TYPE_BASE = 100;


    /**
     * Type lists checked with contains on the boxed msgType; the channel entries are the base code
     * plus 0, 1 and 5. repostTypes gates both the repost menu and the repost action itself.
     */
    private static final List<Integer> repostTypes = new ArrayList<>(Arrays.asList(TEXT,IMAGE,FILE,TEXT_IMAGE,REFERENCE,RECORD,VIDEO,LOCATION,CHANNEL_MSG_TYPE_BASE,CHANNEL_MSG_TYPE_BASE + 1,CHANNEL_MSG_TYPE_BASE + 5));
    private static final List<Integer> collectTypes = new ArrayList<>(Arrays.asList(TEXT,IMAGE,FILE,VOICE,TEXT_IMAGE,REFERENCE,RECORD,VIDEO,CHANNEL_MSG_TYPE_BASE,CHANNEL_MSG_TYPE_BASE + 1,CHANNEL_MSG_TYPE_BASE + 5));
    /**
     * Used by canCreateTask; only these three types may become tasks.
     */
    private static final List<Integer> createTypes = new ArrayList<>(Arrays.asList(TEXT,IMAGE,TEXT_IMAGE));
    private static final List<Integer> revocationTypes = new ArrayList<>(Arrays.asList(TEXT,IMAGE,FILE,VOICE,TEXT_IMAGE,REFERENCE,RECORD,VIDEO));
    /**
     * Used by canUploadToThirdPart together with the invalid flag.
     */
    private static final List<Integer> uploadToThirdprtTypes = new ArrayList<>(Arrays.asList(TEXT,IMAGE,FILE,TEXT_IMAGE,VIDEO));

    private int msgType;
    private long sender;
    private long sendTime;
    private boolean isRead;
    private boolean isMine;
    private long collectTime;
    private int msgState;
    private long msgId;
    private long sendId;
    private int clientType;
    private String senderName;
    private String sessionId;
    private String typeName;
    private boolean invalid;
    private List<UIAppLinkInfo> appLinkInfos = new ArrayList<>();

    /**
     * Up to three text parts and two image parts are kept per message; getOnlyText interleaves
     * them as text 0, image 0, text 1, image 1, text 2.
     */
    private UITextInfo uiTextInfo;
    private UITextInfo uiTextInfo1;
    private UITextInfo uiTextInfo2;
    private UITextInfo uiTranslateTextInfo;
    private UITextInfo uiTranslateTextInfo1;
    private UITextInfo uiTranslateTextInfo2;
    private UIReferenceInfo uiReferenceInfo;
    private UIFileInfo uiFileInfo;
    private UIRecordInfo uiRecordInfo;
    private UIImageInfo uiImageInfo;
    private UIImageInfo uiImageInfo1;
    private UIVideoInfo uiVideoInfo;
    private UIAudioInfo uiAudioInfo;
    private UITipInfo uiTipInfo;
    private UIHelperInfo uiHelperInfo;
    private boolean video;
    private UIVoteInfo uiVoteInfo;
    private UIAppUrlInfo uiAppUrlInfo;
    private UIEmailInfo uiEmailInfo;
    private UILocationInfo uiLocationInfo;
    private String entName;
    private List<Long> atList = new ArrayList<>();
    private List<String> atUserName = new ArrayList<>();
    /**
     * -2 means the message carries no receipt, -1 means a receipt whose count is still pending,
     * and 0 or more is the known total; see isReceipt and isPendingReceipt.
     */
    private int totalReceiptSize = -2;
    private int readReceiptSize;
    private boolean unreadReceipt;
    private boolean isAnnouncement;
    private String unTranslate;
    private ArrayList<String> unTranslateEmojOrLinks;
    private boolean isAllEmojiOrLinks = false;
    private String originalContent;
    private List<Reaction> reactions;
    private boolean isUnDisplay;
    /**
     * Cached result of containTabooWords, where -1 means not yet computed. It is package-private,
     * so classes in this package can preset or clear it.
     */
    int tabooWordsMode = -1;

    public boolean isUnDisplay() {
        return isUnDisplay;
    }

    public void setUnDisplay(boolean unDisplay) {
        isUnDisplay = unDisplay;
    }

    /**
     * Collects only slots that already exist and hold a valid file, in the order image 0, image 1,
     * file, audio, video. The list is empty when none qualify.
     */
    public List<UIFileInfo> getAllFile(){
        List<UIFileInfo> fileInfos = new ArrayList<>();
        if(uiImageInfo!=null && uiImageInfo.isValidFile()){
            fileInfos.add(uiImageInfo);
        }
        if(uiImageInfo1!=null && uiImageInfo1.isValidFile()){
            fileInfos.add(uiImageInfo1);
        }
        if(uiFileInfo!=null && uiFileInfo.isValidFile()){
            fileInfos.add(uiFileInfo);
        }
        if(uiAudioInfo!=null && uiAudioInfo.isValidFile()){
            fileInfos.add(uiAudioInfo);
        }
        if(uiVideoInfo!=null && uiVideoInfo.isValidFile()){
            fileInfos.add(uiVideoInfo);
        }
        return fileInfos;
    }



    /**
     * Creates the slot on first access, so this and the other slot getters never return null; the
     * new slot then stays attached to the message.
     */
    public UIHelperInfo getUiHelperInfo() {
        if(uiHelperInfo==null){
            uiHelperInfo = new UIHelperInfo();
        }
        return uiHelperInfo;
    }

    public UITextInfo getUiTranslateTextInfo() {
        return getUiTranslateTextInfo(0);
    }

    public void setUiTranslateTextInfo(UITextInfo uiTranslateTextInfo) {
        this.uiTranslateTextInfo = uiTranslateTextInfo;
    }

    /**
     * Index 0 and 1 pick the first two translation slots; any other index, negative ones included,
     * maps to the third.
     */
    public UITextInfo getUiTranslateTextInfo(int index) {

        if(index==0){
            if(uiTranslateTextInfo==null){
                uiTranslateTextInfo = new UITextInfo();
            }
            return uiTranslateTextInfo;
        }else if(index == 1){
            if(uiTranslateTextInfo1==null){
                uiTranslateTextInfo1 = new UITextInfo();
            }
            return uiTranslateTextInfo1;
        }else{
            if(uiTranslateTextInfo2==null){
                uiTranslateTextInfo2 = new UITextInfo();
            }
            return uiTranslateTextInfo2;
        }
    }

    public UIReferenceInfo getUIReferenceInfo() {
        if(uiReferenceInfo==null){
            uiReferenceInfo = new UIReferenceInfo();
        }
        return uiReferenceInfo;
    }

    public UIRecordInfo getUIRecordInfo(){
        if(uiRecordInfo==null){
            uiRecordInfo = new UIRecordInfo();
        }
        return uiRecordInfo;
    }

    public UIFileInfo getUIFileInfo(){
        if(uiFileInfo==null){
            uiFileInfo = new UIFileInfo();
        }
        return uiFileInfo;
    }


    public UIImageInfo getUiImageInfo() {
        return getUiImageInfo(0);
    }

    /**
     * Index 0 selects the first image slot and every other index selects the second.
     */
    public UIImageInfo getUiImageInfo(int index){
        if(index==0){
            if(uiImageInfo==null){
                uiImageInfo = new UIImageInfo();
            }
            return uiImageInfo;
        }else{
            if(uiImageInfo1==null){
                uiImageInfo1 = new UIImageInfo();
            }
            return uiImageInfo1;
        }
    }





    public String getOnlyText(){
        return getOnlyText(true);
    }

    /**
     * Appends text part 0 unless the message is a plain IMAGE. Then, for i = 1 and 2, it appends
     * an image placeholder when addImg is set and image i-1 holds a valid file, followed by text
     * part i. Example: text parts "a", "b", "" with only image 0 valid give "a" + placeholder +
     * "b". The getters it uses create any missing slots as a side effect.
     */
    public String getOnlyText(boolean addImg) {
        StringBuilder content = new StringBuilder();
        int start = 1;
        // a plain image message has no leading text
        if(this.getMsgType()!=ChatMsgInfo.IMAGE){
            content.append(this.getUiTextInfo().getContent());
        }

        for(int i=start;i<3;i++){
            if(addImg && getUiImageInfo(i-1).isValidFile()){
                content.append(RUtilsKt.getString(R.string.pic_with_bracket));
            }
            content.append(getUiTextInfo(i).getContent());
        }
        return content.toString();
    }

    public UITextInfo getUiTextInfo() {
        return getUiTextInfo(0);
    }

    /**
     * Index 0 and 1 pick the first two text slots; any other index maps to the third.
     */
    public UITextInfo getUiTextInfo(int index) {

        if(index==0){
            if(uiTextInfo==null){
                uiTextInfo = new UITextInfo();
            }
            return uiTextInfo;
        }else if(index == 1){
            if(uiTextInfo1==null){
                uiTextInfo1 = new UITextInfo();
            }
            return uiTextInfo1;
        }else{
            if(uiTextInfo2==null){
                uiTextInfo2 = new UITextInfo();
            }
            return uiTextInfo2;
        }
    }

    public UIVideoInfo getUiVideoInfo(){
        if(uiVideoInfo==null){
            uiVideoInfo = new UIVideoInfo();
        }
        return uiVideoInfo;
    }

    public UIAudioInfo getUiAudioInfo(){
        if(uiAudioInfo==null){
            uiAudioInfo = new UIAudioInfo();
        }
        return uiAudioInfo;
    }
    
    public UITipInfo getUiTipInfo() {
        if(uiTipInfo==null){
            uiTipInfo = new UITipInfo();
        }
        return uiTipInfo;
    }

    public UIVoteInfo getUIVoteInfo(){
        if(uiVoteInfo==null){
            uiVoteInfo = new UIVoteInfo();
        }
        return uiVoteInfo;

    }

    public UIAppUrlInfo getUIAppUrlInfo(){
        if(uiAppUrlInfo==null){
            uiAppUrlInfo = new UIAppUrlInfo();
        }
        return uiAppUrlInfo;

    }

    public UIEmailInfo getUIEmailInfo(){
        if(uiEmailInfo==null){
            uiEmailInfo = new UIEmailInfo();
        }
        return uiEmailInfo;
    }

    public UILocationInfo getUILocationInfo(){
        if(uiLocationInfo==null){
            uiLocationInfo = new UILocationInfo();
        }
        return uiLocationInfo;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    /**
     * Matches id against the file slot, then both image slots, then the video slot, and marks the
     * first match as downloading with the given percent. Returns false when nothing matches. Only
     * file, image and video slots are matched. id must not be null because equals is called on it,
     * and these lookups create any slots that did not exist yet.
     */
    public boolean updatePercent(String id, int percent){
        if(id.equals(getUIFileInfo().getId())){
            getUIFileInfo().setPercent(percent);
            getUIFileInfo().setState(UIFileInfo.State.DOWNLOADING);
            return true;
        }
        for(int i=0;i<2;i++){
            UIImageInfo img = this.getUiImageInfo(i);
            if(id.equals(img.getId())){
                img.setPercent(percent);
                img.setState(UIFileInfo.State.DOWNLOADING);
                return true;
            }
        }
        if(id.equals(getUiVideoInfo().getId())){
            getUiVideoInfo().setPercent(percent);
            getUiVideoInfo().setState(UIFileInfo.State.DOWNLOADING);
            return true;
        }

        return false;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    /**
     * Only IMAGE, FILE and VIDEO check that their local file exists; every other type, listed or
     * not, counts as downloaded.
     */
    public boolean checkDownloaded(){
        switch (msgType){
            case TEXT:
                return true;
            case IMAGE:
                return getUiImageInfo().isFileExist();
            case FILE:
                return getUIFileInfo().isFileExist();
            case VOICE:
                return true;
            case RECORD:
                return true;
            case REFERENCE:
                return true;
            case VIDEO:
                return getUiVideoInfo().isFileExist();
            case TEXT_IMAGE:
                return true;
        }
        return true;
    }

    /**
     * Requires the session to be known locally and the message to have been sent successfully with
     * a server id above 0. The message must also be the user's own or pass the admin revoke rule.
     */
    public boolean isRevocable() {
        SessionInfo sessionInfo = YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(this.sessionId);
        if(sessionInfo == null){
            return false;
        }
        return (this.getMsgState() == MessageInfo.MsgState.MSG_SUCC.getValue() && (isMine || enableAdminRevoke(sessionId))
                && this.getMsgId() > 0);
    }

    /**
     * Allowed only when admin revocation is enabled in settings and the current user is the
     * session initiator, or is an admin while the sender is not. Example: an admin who is not the
     * initiator may revoke a member's message but not another admin's.
     */
    public boolean enableAdminRevoke(String sessionId){
        SessionInfo sessionInfo = YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(sessionId);
        if(sessionInfo==null){ return false;}
        long myGid = YDApiClient.INSTANCE.getModelManager().getYdAccountInfo().getGid();
        return YDApiClient.INSTANCE.getModelManager().getSettingModel().enableAdminRevokeMsg() && (sessionInfo.isInitiator(myGid) || (sessionInfo.isAdmin(myGid) && !sessionInfo.isAdmin(this.getSender())));
    }

    public boolean isReEditable(){

        SessionInfo sessionInfo = YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(sessionId);
        if (sessionInfo == null) {
            return false;
        }

        // sendTime is compared against epoch milliseconds. The window is 1000*60*5 = 300000 ms, so
        // a message sent at T stays editable until now passes T + 300000. Only own, successfully
        // sent TIP or TEXT messages qualify.
        long now = System.currentTimeMillis() ;
        return this.getMsgState() == MessageInfo.MsgState.MSG_SUCC.getValue() && isMine && this.getMsgId() > 0 && this.sendTime+1000*60*5 >= now && ( msgType == TIP || msgType == TEXT);
    }

    /**
     * Unlike canRepost, menu visibility ignores download state and taboo words, so the menu can
     * show while canRepost returns false.
     */
    public boolean canShowRepostMenu(){
        return !this.invalid && repostTypes.contains(msgType);
    }
    /**
     * Also requires attached media to be on disk and the taboo-word mode to be 0 or 1; any other
     * mode blocks reposting.
     */
    public boolean canRepost() {
        int tabooWordsMode = containTabooWords();
        return !this.invalid && repostTypes.contains(msgType) && checkDownloaded() && (tabooWordsMode==0 || tabooWordsMode==1);
    }

    public boolean canUploadToThirdPart() {
        return !this.invalid  && uploadToThirdprtTypes.contains(msgType);
    }

    /**
     * Runs the plain text, without image placeholders, through the shared filter and stores the
     * first element of the result in tabooWordsMode. Later calls return the stored value even if
     * the text changes, so call it only after the text slots are filled. Empty or null text
     * returns 0 and is not stored.
     */
    public int containTabooWords(){
        if(tabooWordsMode!=-1){
            return tabooWordsMode;
        }
        String text = this.getOnlyText(false);
        if(StringUtils.isEmptyOrNull(text)){
            return 0;
        }
        tabooWordsMode = (Integer) UIModel.getFilterText(text).first;
        return tabooWordsMode;
    }

    /**
     * Replies depend only on whether the session id passes SessionInfo.isSession.
     */
    public boolean canReply(){
        return  SessionInfo.isSession(sessionId);
    }

    /**
     * Builds on canRepost but also needs a successful send state, and excludes RECORD and LOCATION
     * even though single repost allows them.
     */
    public boolean canCombineRepost() {
        return msgState == MessageInfo.MsgState.MSG_SUCC.getValue() && canRepost() && msgType!=ChatMsgInfo.RECORD && msgType!=LOCATION;
    }

    /**
     * Requires a successfully sent TEXT, IMAGE or TEXT_IMAGE message whose media is downloaded.
     */
    public boolean canCreateTask() {
        return msgState == MessageInfo.MsgState.MSG_SUCC.getValue() && createTypes.contains(msgType) && checkDownloaded();
    }

    /**
     * Always returns false, so collecting is offered for no message.
     */
    public boolean canCollect(){
        return false;
    }

    public boolean canMoveToSessionSpace(){
        return false;
    }

    /**
     * True for client types 1 to 4, the phone and pad codes in ClientItem; PC, Mac, web and every
     * higher code fall outside.
     */
    public boolean isMobileClientType(){
        return (clientType>= ClientItem.TYPE_IPHONE && clientType<= ClientItem.TYPE_ANDROIDPAD);
    }

    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    /**
     * Among channel messages, only the base code and base + 5 are translatable.
     */
    public boolean translatable(){
        return msgType==TEXT || msgType==TEXT_IMAGE || msgType==REFERENCE || msgType==CHANNEL_MSG_TYPE_BASE || msgType== CHANNEL_MSG_TYPE_BASE + 5;
    }

    public long getSender() {
        return sender;
    }

    public void setSender(long sender) {
        this.sender = sender;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean isMine() {
        return isMine;
    }

    public void setIsMine(boolean isMine) {
        this.isMine = isMine;
    }

    public long getCollectTime() {
        return collectTime;
    }

    public void setCollectTime(long collectTime) {
        this.collectTime = collectTime;
    }

    public int getMsgState() {
        return msgState;
    }

    public void setMsgState(int msgState) {
        this.msgState = msgState;
    }

    public long getSendId() {
        return sendId;
    }

    public void setSendId(long sendId) {
        this.sendId = sendId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    /**
     * Reads the same field as getCollectTime, as the setter below writes the same field as
     * setCollectTime.
     */
    public long getCollecTime() {
        return collectTime;
    }

    public void setCollecTime(long collecTime) {
        this.collectTime = collecTime;
    }

    public List<Long> getAtList() {
        return atList;
    }

    public void setAtList(List<Long> atList) {
        this.atList = atList;
    }

    public List<String> getAtUserName() {
        return atUserName;
    }

    public void setAtUserName(List<String> atUserName) {
        this.atUserName = atUserName;
    }

    public List<UIAppLinkInfo> getAppLinkInfos() {
        return appLinkInfos;
    }

    public void setAppLinkInfos(List<UIAppLinkInfo> appLinkInfos) {
        this.appLinkInfos = appLinkInfos;
    }



    /**
     * Non-tip messages always count; a TIP counts only when its tip type is neither 0 nor 1.
     * Because of the short-circuit, getUiTipInfo and its lazy creation run only for TIP messages.
     */
    public boolean isMessage(){
        return msgType!=TIP || (getUiTipInfo().getType() !=0 && getUiTipInfo().getType() !=1);
    }

    /**
     * Checks only image slot 0, which both TEXT_IMAGE and IMAGE messages use.
     */
    public boolean hasExistImage(){
        return (msgType == TEXT_IMAGE || msgType == IMAGE) && getUiImageInfo(0).isFileExist();
    }

    public String getEntName() {
        return entName;
    }

    public void setEntName(String entName) {
        this.entName = entName;
    }

    public int getTotalReceiptSize() {
        return totalReceiptSize;
    }

    public void setTotalReceiptSize(int totalReceiptSize) {
        this.totalReceiptSize = totalReceiptSize;
    }

    public int getReadReceiptSize() {
        return readReceiptSize;
    }

    public void setReadReceiptSize(int readReceiptSize) {
        this.readReceiptSize = readReceiptSize;
    }

    /**
     * Clamped at zero, so the default total of -2 or a pending -1 yields 0; for example, a total
     * of 10 with 4 read gives 6.
     */
    public int getUnreadReceiptSize(){
        return Math.max(0,this.totalReceiptSize-this.readReceiptSize);
    }

    public boolean isReceipt(){
        return totalReceiptSize>=0;
    }

    public boolean isPendingReceipt(){
        return totalReceiptSize==-1;
    }

    /**
     * Own messages never count as unread receipts, whatever the flag holds.
     */
    public boolean isUnreadReceipt() {
        return unreadReceipt && !isMine;
    }

    public void setUnreadReceipt(boolean unreadReceipt) {
        this.unreadReceipt = unreadReceipt;
    }

    public boolean isSpecialForReceipt(){
        return (msgType == FILE || msgType == RECORD || msgType == VIDEO || msgType == VOICE);
    }

    public boolean isAnnouncement() {
        return isAnnouncement;
    }

    public void setAnnouncement(boolean announcement) {
        isAnnouncement = announcement;
    }

    public String getUnTranslate() {
        return unTranslate;
    }

    public void setUnTranslate(String unTranslate) {
        this.unTranslate = unTranslate;
    }

    public ArrayList<String> getUnTranslateEmojOrLinks() {
        return unTranslateEmojOrLinks;
    }

    public void setUnTranslateEmojOrLinks(ArrayList<String> unTranslateEmojOrLinks) {
        this.unTranslateEmojOrLinks = unTranslateEmojOrLinks;
    }

    public boolean isAllEmojiOrLinks() {
        return isAllEmojiOrLinks;
    }

    public void setAllEmojiOrLinks(boolean allEmojiOrLinks) {
        isAllEmojiOrLinks = allEmojiOrLinks;
    }

    public String getOriginalContent() {
        return originalContent;
    }

    public void setOriginalContent(String originalContent) {
        this.originalContent = originalContent;
    }

    /**
     * Reads the shared reaction cache by session id and message id on every call; the list passed
     * to setReactions is stored but not returned here.
     */
    public List<Reaction> getReactions() {
        return YDApiClient.INSTANCE.getModelManager().getReactionModel().getReactionsFromCache(sessionId,msgId);
    }

    public void setReactions(List<Reaction> reactions) {
        this.reactions = reactions;
    }

    /**
     * Any code at or above 100 counts as a channel message, including codes with no constant here.
     */
    public boolean isChannelType(){
        return msgType >= ChatMsgInfo.CHANNEL_MSG_TYPE_BASE;
    }

}
