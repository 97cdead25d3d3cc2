/*
 * Maps server API endpoints to URL strings, grouped into enums by feature, each implementing ID so
 * a caller can take any endpoint and ask it for getUrl. Most constants return a fixed path
 * beginning with a slash and no host, while a few return absolute URLs. Some URLs are built at
 * call time: Meeting prefixes the mutable MEETING_SERVER that setMeetingServer switches, LoginInfo
 * adds the login API address or defers to Meeting, Html appends the current language, and
 * JgStatics rebuilds its query string. Values computed in constant arguments (Menu.UPLOAD_ZIP,
 * Meeting.MINUTE_DETAIL, Html.PrivacyPolicy) are fixed once, when their enum class is first
 * initialized.
 */
package im.xinda.youdu.sdk.model;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.analytics.AnalyticsUtils;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.utils.DeviceUtils;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.Utils;

public class YDURL {

  /**
   * Base for every Meeting URL, ending in a slash because Meeting paths have no leading slash. It
   * is mutable and read on each Meeting.getUrl call, so a setMeetingServer switch affects every
   * later call.
   */
  public static String MEETING_SERVER = "https://meet.chatapp.example/";

  /**
   * Common contract for every endpoint enum here, which lets request code accept any endpoint
   * constant and ask it only for its URL string.
   */
  public interface ID {

    String getUrl();
  }

  /**
   * Meeting endpoints are stored as paths relative to MEETING_SERVER and become absolute only
   * inside getUrl.
   */
  public enum Meeting implements ID {
    CREATE_MEETING("api/felo-minutes/public/meet/meetCreate"),
    GET_RTCOKEN("api/felo-minutes/public/agora/getRtcToken"),
    JOIN_MEETING("api/felo-minutes/public/meet/join"),
    /**
     * The page size is part of the stored path, so adding further parameters to this one must use
     * '&' rather than '?'.
     */
    GET_MEET_LIST("api/felo-minutes/public/meet/meetSelfListQuery?size=100"),
    GET_MEET_JOINER_LIST("api/felo-minutes/public/meet/joinerList"),
    LEAVE_MEET("api/felo-minutes/public/meet/leave"),
    END_MEET("api/felo-minutes/public/meet/meetEnd"),
    GET_MEETING_CONFIG("api/felo-minutes/anonymous/feloConfigQuery"),
    GET_MEETING_INFO("api/felo-minutes/anonymous/meet/meetSimpleQuer"),
    GET_CURRENTJOINER_INFO("api/felo-minutes/public/meet/currentJoinerQuery"),
    /**
     * Holds a %s placeholder the caller fills with String.format. The wrapping call runs once when
     * the enum is initialized, so whatever it adds is frozen at that moment, not per request.
     */
    MINUTE_DETAIL(Utils.addLanguageAndDevTypeIfNeeded("mobile/%s")),
    GET_MINUTES_TOKEN("api/felo-minutes/anonymous/auth2/feloAuth2"),
    SYNC_SPEECH_RESULT_INIT("api/felo-minutes/public/meet/minutes/syncTranscribe/init"),
    SYNC_SPEECH_RESULT_UP("api/felo-minutes/public/meet/minutes/syncTranscribe/resultUp"),
    GET_MEET_DETAIL("api/felo-minutes/public/meet/meetSelfDetailQuery"),
    GET_RECO_SDK_TOKEN("api/felo-minutes/public/meet/minutes/thirdIssueToken/apply"),
    SEND_MEETING_INVITE_MESSAGE("api/felo-minutes/public/felo/feloSendMessageMeetInvite")
    ;
    private final String url;

    Meeting(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      // Joined at call time rather than in the constructor, so the current server is used. For
      // example, after setMeetingServer(true), JOIN_MEETING yields the development host followed
      // by api/felo-minutes/public/meet/join.
      return MEETING_SERVER+url;
    }
  }

  /**
   * Mixes relative paths with one absolute URL, all returned exactly as stored.
   */
  public enum OTHER implements ID {
    SHARE_LINK("/v4/share/link"),
    INVITE_EMAIL("/userportal/email_invite"),
    /**
     * Absolute URL with a %s slot that the caller fills with String.format before use.
     */
    GET_INVITATION("https://applink.chatapp.example/%s"),

    ;
    private final String url;

    OTHER(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }
  public enum CHANNEL implements ID {
    CREATE("/v4/channel/create"),
    COMMENT("/v4/channel/comment/create"),
    COMMENT_LIST_COUNT("/v4/channel/comment/count_list"),
    UPLOAD_AVATAR("/v3/api/jgfile/upload.session.avatar"),
    CHANNEL_SHARE("/v4/channel/share"),
    UNSUB_CHANNEL("/v4/channel/unsubscribe"),
    SUB_CHANNEL("/v4/channel/subscribe"),
    GET_COMMENT_CHANNEL("/v4/channel/comment/get_channel"),
    CHANNEL_INFO("/v4/channel/channel_info"),
    GET_CHANNEL("/v4/channel/info"),
    UPDATE_CHANNEL("/v4/channel/update"),
    CHANNEL_REVOKE("/v4/channel/revoke")
    ;
    private final String url;

    CHANNEL(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }


  /**
   * Unlike most groups, these constants hold complete absolute URLs, so getUrl needs no base
   * address.
   */
  public enum REACTION implements ID {
    LIST("https://api.chatapp.example/v4/reaction/list"),
    INFO("https://api.chatapp.example/v4/reaction/info"),
    CANCEL("https://api.chatapp.example/v4/reaction/cancel"),
    SEND("https://api.chatapp.example/v4/reaction/send")


    ;
    private final String url;

    REACTION(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }

  /***************
   *              对讲机
   */
  public enum GROUP_TALK implements ID {
    /**
     * Absolute URLs, returned unchanged like those of REACTION.
     */
    LIST("https://api.chatapp.example/v4/group_talkie/list"),
    SINGLE("https://api.chatapp.example/v4/group_talkie/info")

    ;
    private final String url;

    GROUP_TALK(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }

  public enum Menu implements ID {
    /**
     * Computed once when Menu is initialized. If the jgapp server address is still empty at that
     * moment, this stays an empty string for good because the field is final.
     */
    UPLOAD_ZIP(getChatUploadUrl()),
    MENU_LOGO("/v3/api/jgfile/download.common.logo"),

    ;
    private final String url;

    Menu(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }

  public enum Privacy implements ID {
    PrivacyTerm("/v3/api/jginfo/term.ios"),

    ;
    private final String url;

    Privacy(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }

  public enum About implements ID {
    HELP_LIST("/v3/api/jginfo/get.help.list"),

    ;
    private final String url;

    About(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }

  /**
   * Collection endpoints whose query strings are rebuilt on every getUrl call, so the device,
   * network and device-id values reflect the moment of the request.
   */
  public enum JgStatics implements ID {
    CollectCfg("/v3/api/jgstatisc/collect.cfg"),
    CollectDo("/v3/api/jgstatisc/collect.do"),
    CollectGet("/v3/api/jgstatisc/collect.get"),
    CollectDel("/v3/api/jgstatisc/collect.del"),
    /**
     * Absolute URL with no extra parameters; getUrl matches none of its branches and returns it as
     * stored.
     */
    CollectToYoudu("https://ver.imsuite.example/v3/version.new"),
    ;

    /**
     * Not final, because getUrl overwrites it with the freshly built URL on each call.
     */
    private String url;

    JgStatics(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      // Each branch first resets url to the bare path before appending parameters. Without the
      // reset, repeated calls would keep appending onto the previous result. Comparing ordinals is
      // equivalent to comparing the constants themselves.
      if (ordinal() == CollectCfg.ordinal()) {
        url = "/v3/api/jgstatisc/collect.cfg";
        url = Utils.addDeviceTypeForAnalytics(url);
        url = Utils.addParams(url, "net", String.valueOf(AnalyticsUtils.getNetworkType()));
        // Device id is read from local storage through the client's context, so YDApiClient must
        // already hold a context when this runs.
        url = Utils.addParams(url, "devId",
            DeviceUtils.getDeviceIdFromLocal(YDApiClient.INSTANCE.getContext()));

      } else if (ordinal() == CollectDo.ordinal()) {
        // CollectDo carries only the device id, without the device-type and network parameters the
        // other three add.
        url = "/v3/api/jgstatisc/collect.do";
        url = Utils.addParams(url, "devId",
            DeviceUtils.getDeviceIdFromLocal(YDApiClient.INSTANCE.getContext()));

      } else if (ordinal() == CollectGet.ordinal()) {
        // Same parameter set and order as CollectCfg: device type, then net, then devId.
        url = "/v3/api/jgstatisc/collect.get";
        url = Utils.addDeviceTypeForAnalytics(url);
        url = Utils.addParams(url, "net", String.valueOf(AnalyticsUtils.getNetworkType()));
        url = Utils.addParams(url, "devId",
            DeviceUtils.getDeviceIdFromLocal(YDApiClient.INSTANCE.getContext()));

      } else if (ordinal() == CollectDel.ordinal()) {
        // Built exactly like CollectGet, only on the delete path.
        url = "/v3/api/jgstatisc/collect.del";
        url = Utils.addDeviceTypeForAnalytics(url);
        url = Utils.addParams(url, "net", String.valueOf(AnalyticsUtils.getNetworkType()));
        url = Utils.addParams(url, "devId",
            DeviceUtils.getDeviceIdFromLocal(YDApiClient.INSTANCE.getContext()));
      }

      // For the four Collect* constants this is the URL just built; for CollectToYoudu it is the
      // constructor value.
      return url;
    }
  }

  /**
   * Relative paths for the network-disk file service, returned unchanged.
   */
  public enum NetDisk implements ID {
    Search("/v3/api/ydnetdisk/netdisk.file.search"),
    Upload("/v3/api/ydnetdisk/netdisk.file.upload"),
    Download("/v3/api/ydnetdisk/netdisk.file.download"),
    MoveTo("/v3/api/ydnetdisk/file.moveto.netdisk"),
    DirectoryTree("/v3/api/ydnetdisk/netdisk.dtree"),

    ;

    private final String url;

    NetDisk(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }

  /**
   * Builds the absolute upload URL for zipped chat exports from the address registered for the
   * jgapp service. Menu.UPLOAD_ZIP calls it once during initialization, and later calls see the
   * current address.
   */
  public static String getChatUploadUrl() {
    String apiUrl = ApiWrapper.getInstance().getServerAddr("jgapp");
    // With no address yet, an empty string is returned instead of a host-less path, so callers can
    // detect that the server is unknown.
    if ("".equals(apiUrl)) {
      return "";
    }
    if (apiUrl.lastIndexOf("/") == (apiUrl.length() - 1) && apiUrl.length() != 0) {
      apiUrl = apiUrl.substring(0, apiUrl.length() - 1);
    }
    return String.format("%s/v3/api/jgapp/export/upload.complex.zip", apiUrl);
  }

  /**
   * Selects the development meeting host when dev is true and the production host otherwise. Both
   * hosts end in a slash, as Meeting paths require.
   */
  public static void setMeetingServer(boolean dev) {
    if (dev) {
      MEETING_SERVER = "https://meet-agora.chatapp.example/";
    } else {
      MEETING_SERVER = "https://meet.chatapp.example/";
    }
    // Runs after the base is reassigned, so anything it does through Meeting URLs already targets
    // the newly selected server.
    YDApiClient.INSTANCE.getModelManager().getOtherModel().reGenMinutesToken();
  }


  /**
   * Counterpart of NetDisk for files attached to sessions; only the path segment differs.
   */
  public enum SessionSpace implements ID {
    Search("/v3/api/ydnetdisk/session.file.search"),
    Upload("/v3/api/ydnetdisk/session.file.upload"),
    Download("/v3/api/ydnetdisk/session.file.download"),
    MoveTo("/v3/api/ydnetdisk/file.moveto.session"),

    ;

    private final String url;

    SessionSpace(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }

  /**
   * Relative paths returned unchanged, with a nested enum for the one file-search endpoint.
   */
  public enum RCA implements ID {
    List("/v3/api/jgrca/rcalist"),
    Detail("/v3/api/jgrca/rcainfo"),
    Expand("/v3/api/jgrca/deptexpand"),
    UserList("/v3/api/jgrca/gidlist"),
    UserDetail("/v3/api/jgrca/userdetail"),

    SessionOpen("/v3/api/jgrca/sessionopen"),
    SessionUpdate("/v3/api/jgrca/sessionupdate"),
    SessionDestroy("/v3/api/jgrca/sessiondestroy"),
    SessionExit("/v3/api/jgrca/sessionexit"),

    MessageSend("/v3/api/jgrca/msgsend"),
    MessageRecall("/v3/api/jgrca/msgrevoke"),

    ;

    private final String url;

    RCA(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }

    /**
     * A separate nested type keeps file search reachable as RCA.File.Search without clashing with
     * the outer constants.
     */
    public enum File implements ID {
      Search("/v3/api/jgfile/rca.search");
      private final String url;

      File(String url) {
        this.url = url;
      }

      @Override
      public String getUrl() {
        return url;
      }
    }
  }

  /**
   * Call-session endpoints under jgmsg; Config alone lives under jginfo.
   */
  public enum VOIP implements ID {
    CreateRoom("/v3/api/jgmsg/client.voip.session.invite"),
    LeaveRoom("/v3/api/jgmsg/client.voip.session.close"),
    JoinRoom("/v3/api/jgmsg/client.voip.session.join"),
    GetRoomInfo("/v3/api/jgmsg/client.voip.session.info"),
    ChangeType("/v3/api/jgmsg/client.voip.session.change"),
    MyRoom("/v3/api/jgmsg/client.voip.session.myinfo"),
    Session("/v3/api/jgmsg/client.voip.session.related"),

    Config("/v3/api/jginfo/client.voip.cfg"),

    ;

    private final String url;

    VOIP(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }

  public enum Watch implements ID {
    UserAdd("/v3/api/jginfo/watch.user.add"),
    UserRemove("/v3/api/jginfo/watch.user.rem"),
    UserGet("/v3/api/jginfo/watch.user.get"),
    ;

    private final String url;

    Watch(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }

  /**
   * Web pages opened in the app. getUrl tags each one with the current UI language on every call.
   */
  public enum Html implements ID {
    CopyRight("https://chatapp.example/copyright/terms.html"),
    /**
     * The app name is read from resources when Html is first initialized, so YDApiClient must
     * already hold a context then. The name is inserted without URL encoding.
     */
    PrivacyPolicy(
        "https://imsuite.example/copyright/ios_conceal.html?appname=" + YDApiClient.INSTANCE.getContext()
            .getString(R.string.app_name)),
    FaqIndex("https://imsuite.example/faq/index.html"),

    App("https://imsuite.example/phone_page/app.html"),
    LaunchPermission("https://imsuite.example/android_power/index.html"),
    LaunchCustomPermission("https://imsuite.example/android_power_custom/index.html"),

    ;

    private final String url;

    Html(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {

      // The language is read on each call, so a change of language applies to the next URL without
      // reinitializing the enum. For PrivacyPolicy the lang parameter follows the existing appname
      // query.
      return Utils.addParams(url, "lang", LanguageUtil.getLanguageKey());
    }
  }

  public enum Security implements ID {
    DeviceList("/v3/api/jginfo/login.devicelist"),
    WIPELIST("/v3/api/jginfo/device.wipelist"),
    DeviceWipe("/v3/api/jginfo/device.setwipe"),
    DeviceWiped("/v3/api/jginfo/device.loginwiped"),
    ChangePsw("/v3/api/jginfo/get.changepwd.switch"),
    ;

    private final String url;

    Security(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }


  /**
   * VersionCheck paths are relative; the Statistics constant is a full absolute URL.
   */
  public enum Statistics implements ID {
    VersionCheck1("/v3/api/jgstatisc/version.check.1"),
    VersionCheck2("/v3/api/jgstatisc/version.check.2"),
    VersionCheck3("/v3/api/jgstatisc/version.check.3"),
    VersionCheck4("/v3/api/jgstatisc/version.check.4"),
    Statistics("https://ver.imsuite.example/version.check"),
    ;

    private final String url;

    Statistics(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }

  public enum AppSession implements ID {
    GetArticle("/v3/api/jgapp/get.mpnews.article"),
    GetAppMenuMsg("/v3/api/jgapp/ent.app.menumsg.get"),
    ;

    private final String url;

    AppSession(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }

  /**
   * Login-related endpoints whose getUrl builds absolute URLs for three constants and returns the
   * stored relative path for GET_TOKEN.
   */
  public enum LoginInfo implements ID {
    GET_TOKEN("/v3/api/jginfo/identify.gen"),
    GET_JWT_TOKEN("/v4/security/jwt.token.get"),
    /**
     * This argument is computed once from the meeting server in force at initialization. getUrl
     * ignores it, so setMeetingServer still takes effect.
     */
    GET_MINUTES_TOKEN( Meeting.GET_MINUTES_TOKEN.getUrl() ),
    GET_AUTH_CODE("/v4/oauth/code"),

    ;

    private final String url;

    LoginInfo(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      // Defers to Meeting on every call, so the token URL follows the current MEETING_SERVER
      // rather than the value captured at initialization.
      if (this == GET_MINUTES_TOKEN) {
        return Meeting.GET_MINUTES_TOKEN.getUrl();
      }
      // These two paths are prefixed at call time with the address held by the login model, so
      // they track whichever server the user logged in to.
      if (this == GET_JWT_TOKEN || this == GET_AUTH_CODE) {
        return YDLoginModel.getInstance().getApiAddress() + url;
      }
      // Only GET_TOKEN reaches this line; it returns its relative path as stored.
      return url;
    }
  }

  /**
   * 多端登陆的信息
   */
  public enum Multiclient implements ID {
    /**
     * Relative paths for managing the same account logged in on several devices and its push mode,
     * returned unchanged.
     */
    LOGINDEVICES_LIST("/v3/api/jgpush/logindevices.list"),
    KICK_OUT("/v3/api/jginfo/kickout.mine"),
    LOGIN_SET("/v3/api/jgpush/pushmode/login.set"),
    LOGIN_GET("/v3/api/jgpush/pushmode/login.get"),
    MSGALWAYS_SET("/v3/api/jgpush/pushmode/msgalways.set"),
    MSGALWAYS_GET("/v3/api/jgpush/pushmode/msgalways.get"),

    ;
    private final String url;

    Multiclient(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }


  /*******************
   *                    其他
   */
  public enum Invitation implements ID {
    /**
     * Relative paths under jginfo, returned unchanged.
     */
    MSGTAIL("/v3/api/jginfo/msgtail.get"),
    INVITATION_GET("/v3/api/jginfo/invite.get"),
    INVITE_SMSSEND("/v3/api/jginfo/invite.smssend"),

    ;
    private final String url;

    Invitation(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }

  /**
   * Endpoints for enterprise apps, spread across the jgapp and jgfile services.
   */
  public enum Apps implements ID {
    FETCH_APP_LIST("/v3/api/jgapp/list.ent.app"),
    AppInfoGet("/v3/api/jgfile/logo.info.get"),
    AppLogoDownload("/v3/api/jgfile/logo.download"),
    APP_NOTICE("/v3/api/jgapp/ent.app.notice"),
    ChatExtGet("/v3/api/jgapp/chatext/get"),
    AppSessionOpen("/v3/api/jgapp/ent.app.open"),
    UrlGet("/v3/api/jgapp/app.url.get"),
    ConfigGet("/v3/api/jgapp/statis.cfgs.get"),
    DataSet("/v3/api/jgapp/statis.data.set"),
    ;

    private final String url;

    Apps(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }

  /**
   * FeedBack sits with the helper endpoints but lives under jgview instead of jghelper.
   */
  public enum Assistant implements ID {
    SessionInfo("/v3/api/jghelper/session.info"),
    MessageList("/v3/api/jghelper/message.list"),
    HasRead("/v3/api/jghelper/set.has.read"),
    Send("/v3/api/jghelper/message.send"),
    UploadLog("/v3/api/jghelper/upload.log"),
    UploadImage("/v3/api/jghelper/upload.photo"),
    Download("/v3/api/jghelper/download"),
    SignIn("/v3/api/jghelper/sign.in"),
    SendExtend("/v3/api/jghelper/message.send.extend"),

    FeedBack("/v3/api/jgview/feedback/add"),
    ;

    private final String url;

    Assistant(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }

  public enum Token implements ID {
    Set("/v3/api/jgpush/apntoken.set"),
    ;

    private final String url;

    Token(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }

  /**
   * Relative avatar endpoints, returned unchanged.
   */
  public enum Avatar implements ID {
    GetSessionFileId("/v3/api/jgfile/get.session.avatar"),
    UserFileIdList("/v3/api/jgfile/avatar.fileid.list"),
    Switch("/v3/api/jginfo/get.avatar.switch"),
    Upload("/v3/api/jgfile/upload.client.avatar"),
    /**
     * Same path as CHANNEL.UPLOAD_AVATAR, so both constants address one server endpoint.
     */
    UploadChannelAvatar("/v3/api/jgfile/upload.session.avatar"),
    DownloadSmall("/v3/api/jgfile/download.client.avatar.small"),
    DownloadLarge("/v3/api/jgfile/download.client.avatar.large"),
    ;
    private final String url;

    Avatar(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }

  public enum QRCode implements ID {
    Confirm("/v3/api/jginfo/qrcode.confirm"),
    Scan("/v3/api/jginfo/qrcode.scan"),

    ;
    private final String url;

    QRCode(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }

  /**
   * Push-mode, configuration and language settings; Check lives under jgstatisc.
   */
  public enum Setting implements ID {
    Set("/v3/api/jgpush/pushmode/set.android"),
    Get("/v3/api/jgpush/pushmode/get.android"),
    CommonConfig("/v3/api/jginfo/ent.common.cfg.get"),
    Check("/v3/api/jgstatisc/version.check"),
    IMG_AUTO_DOWNLOAD_SIZE("/v3/api/jginfo/get.download.ori.size"),
    CommonCfg("/v3/api/jginfo/get.common.cfg"),
    SetCommonCfg("/v3/api/jginfo/set.common.cfg"),
    LanguageSet("/v3/api/jginfo/usercfg.set"),
    LanguageGet("/v3/api/jginfo/usercfg.get"),
    CommonConfigSingle("/v3/api/jginfo/get.ent.common.cfg.single"),

    ;

    private final String url;

    Setting(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }


  public enum Collection implements ID {
    MsgList("/v3/api/jginfo/collect.msg.list"),
    MsgAdd("/v3/api/jginfo/collect.msg.add"),
    MsgRemove("/v3/api/jginfo/collect.msg.rem"),

    ;
    private final String url;

    Collection(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }

  /**
   * Each list, add and remove triple addresses one resource. SessionAdd and SessionRemove use
   * favosession paths while SessionList uses freqsession.
   */
  public enum Frequent implements ID {
    ContactList("/v3/api/jginfo/freqcontact.list"),
    ContactAdd("/v3/api/jginfo/freqcontact.add"),
    ContactRemove("/v3/api/jginfo/freqcontact.rem"),

    DepartmentList("/v3/api/jginfo/freqdept.list"),
    DepartmentAdd("/v3/api/jginfo/freqdept.add"),
    DepartmentRemove("/v3/api/jginfo/freqdept.rem"),

    SessionList("/v3/api/jginfo/freqsession.list"),
    SessionAdd("/v3/api/jginfo/favosession.add"),
    SessionRemove("/v3/api/jginfo/favosession.rem"),

    HotContactList("/v3/api/jginfo/hotcontacts/get"),
    HotContactAdd("/v3/api/jginfo/hotcontacts/add"),

    FavoSessionList("/v3/api/jginfo/favosession.list"),

    ;

    private final String url;

    Frequent(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }


  /**
   * Relative paths for server info and upgrade information, returned unchanged.
   */
  public enum Upgrade implements ID {
    ServerInfo("/v3/api/jginfo/serverinfo"),
    Info("/v3/api/jgupgrade/get.upgrade.info"),

    ;
    private final String url;

    Upgrade(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }

  public enum Download implements ID {
    Org("/v3/api/jgfile/download.org"),

    ;
    private final String url;

    Download(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }

  /**
   * Separate upload endpoints for each media kind, as relative paths.
   */
  public enum Upload implements ID {
    Audio("/v3/api/jgfile/upload.audio"),
    Image("/v3/api/jgfile/upload.original.image"),
    File("/v3/api/jgfile/upload.file"),

    ;
    private final String url;

    Upload(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }

  /**
   * Search endpoints mirroring the Upload kinds one for one.
   */
  public enum Search implements ID {
    Audio("/v3/api/jgfile/search.audio"),
    Image("/v3/api/jgfile/search.image"),
    File("/v3/api/jgfile/search.file"),

    ;

    private final String url;

    Search(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }

  /*******************
   * 组织架构
   */
  public enum Organization implements ID {
    /**
     * Directory and organization endpoints; EnterpriseName and the signature paths live under
     * jginfo rather than jgorg.
     */
    UserList("/v3/api/jgorg/userinfo.list"),
    UserDetail("/v3/api/jgorg/user.detail"),
    EnterpriseName("/v3/api/jginfo/get.ent.shortname"),
    DBFileIdGet("/v3/api/jgorg/org.db"),
    Expand("/v3/api/jgorg/dept.expand"),
    UserUpdate("/v3/api/jgorg/userinfo.update"),
    AuthUpdate("/v3/api/jgorg/authinfo.update"),
    SignatureSet("/v3/api/jginfo/sign"),
    SignatureList("/v3/api/jginfo/sign.list"),
    ;

    private final String url;

    Organization(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }

  /**
   * Endpoints that choose the upload method and supply the tokens and download URLs for the QINIU
   * path.
   */
  public enum QINIUUPLOAD implements ID {
    UPLOAD_API_TYPE("/v3/api/jgfile/get.upload.api.type"),
    QINIU_UPLOAD_RECORD("/v3/api/jgfile/qiniu.upload.record"),
    QINIU_UPLOAD_TOKEN("/v3/api/jgfile/qiniu.get.upload.token"),
    QINIU_GET_DOWNLOAD_URL("/v3/api/jgfile/qiniu.get.download.url"),

    ;

    private final String url;

    QINIUUPLOAD(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }

  /*******************
   * 消息
   */
  public enum Message implements ID {
    /**
     * Message sending, listing, read state, revocation and receipts, as relative paths.
     */
    Send("/v3/api/jgmsg/client.message.send"),
    SendAt("/v3/api/jgmsg/client.message.at.send"),
    List("/v3/api/jgmsg/client.message.list"),
    ReadSet("/v3/api/jgmsg/client.message.set.has.read"),
    LastList("/v3/api/jgmsg/client.message.list.lasts"),
    AtGet("/v3/api/jginfo/message.at.list"),
    AtDelete("/v3/api/jginfo/message.at.delete"),
    EventGet("/v3/api/jginfo/event.list"),
    EventRead("/v3/api/jginfo/event.read"),
    TipsLower("/v3/api/jginfo/tips.lowver"),
    SendApp("/v3/api/jgmsg/appsession.send"),
    RevocationMessage("/v3/api/jgmsg/client.message.revoke"),
    SendSms("/v3/api/jgmsg/client.message.send.sms"),
    ReceiptNew("/v3/api/jgmsg/receipt.new"),
    ReceiptMultiSet("/v3/api/jgmsg/receipt.mset"),
    ReceiptStatus("/v3/api/jgmsg/receipt.status"),
    ;

    private final String url;

    Message(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }

    /**
     * Nested per-message state endpoints, reached as Message.State.
     */
    public enum State implements ID {
      Set("/v3/api/jginfo/msg.state.set"),
      Single("/v3/api/jginfo/msg.state.get.single"),
      Multi("/v3/api/jginfo/msg.state.get.multi"),
      Session("/v3/api/jginfo/msg.state.get.session"),

      ;

      private final String url;

      State(String url) {
        this.url = url;
      }

      @Override
      public String getUrl() {
        return url;
      }
    }
  }

  /*******************
   * 会话
   */
  public enum Session implements ID {
    /**
     * Session creation, membership, snippet and teardown endpoints, all relative and returned
     * unchanged.
     */
    TitleUpdated("/v3/api/jgmsg/client.session.update.info"),
    MemberUpdated("/v3/api/jgmsg/client.session.update.member"),
    List("/v3/api/jgmsg/client.session.info.list"),

    CreateSingle("/v3/api/jgmsg/client.session.open.single"),
    CreateMulti("/v3/api/jgmsg/client.session.open.multiple"),
    CreateAppSession("/v3/api/jgmsg/appsession.open"),

    HistorySnippet("/v3/api/jgmsg/client.session.history.snippet"),
    UnreadSnippet("/v3/api/jgmsg/client.session.unread.list.snippet"),

    Remove("/v3/api/jgmsg/client.session.remove"),
    Destroy("/v3/api/jgmsg/session.destroy"),
    UpdateRight("/v3/api/jgmsg/session.updateright"),
    UpdateAdmin("/v3/api/jgmsg/session.updateadmin"),
    Exit("/v3/api/jgmsg/session.exit"),
    UpdateGroup("/v3/api/jgmsg/session.updategroup"),
    ;

    private final String url;

    Session(String url) {
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }
  }
}
