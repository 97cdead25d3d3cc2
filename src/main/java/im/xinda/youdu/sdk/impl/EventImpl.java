package im.xinda.youdu.sdk.impl;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.item.TalkieInfo;
import im.xinda.youdu.sdk.item.WipeInfo;

import java.util.ArrayList;

/**
 * SDK events the app has to present (dialogs, screens, notifications); set by YouduSDK.init.
 */
public interface EventImpl {

    void onShowDialog(JSONObject info);

    /**
     * Called for a reaction on message msgId in session sid; emojiValue is the reaction that
     * sender added.
     */
    void onMessageReaction(String sid, long msgId, long sender, String emojiValue);

    void onUpdateChannelMember(SessionInfo session);

    void onGroupTalkieChanged(String sid, TalkieInfo talkieInfo);

    /** the server asks the user to change the password */
    void onChangePsw();

    /**
     * activity is the screen to present the prompt on, and msg is the text to show.
     */
    void onBindMobile(Activity activity, String msg);

    /** wipeList null: a previous wipe did not finish */
    void onWipeData(ArrayList<WipeInfo> wipeList);

    /** the offline password has to be entered */
    void onEnterPassword();

    void onShowKickout(Activity activity, String msg);

    /** token: extra hint shown with the error, empty if none */
    void showLoginFailedMessage(int errno, String msg, String token);

    void onCreatePassword();

    /** the language changed: cached UI strings have to be reloaded */
    void onInitStaticString();

    void onPlayAudioFailure(String info);

    /** gid: user gid or session id whose avatar file changed */
    void onNewAvatarDownloaded(String gid);
}
