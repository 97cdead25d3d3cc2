/*
 * Declares the abstract event hooks the core invokes as its work completes or as server pushes
 * arrive. Several requests report through a Failed/Succ pair: the failure side carries an integer
 * code and a text description, and the success side carries the result. OnGetProductId is the one
 * hook that returns a value to the core instead of receiving one.
 */
package im.xinda.youdu.jgapi;

import java.util.ArrayList;

/** Events the core reports to the app (implemented by sdk.model.ApiWrapper); always called on the main loop. */
public abstract class ApiCallback {
    public abstract void OnLoginFailed(int errCode, String errDesc);

    public abstract void OnLoginSucc(long myGid);

    public abstract void OnConnectStateChanged();

    public abstract void OnKickOut(long operator, int reason, String desc);

    public abstract void OnUserState(ArrayList<UserState> userArray);

    public abstract void OnRcaUserState(ArrayList<UserState> userArray);

    public abstract void OnNewMessage(PushMsgInfo msg);

    public abstract void OnSessionChanged(PushSessionInfo session);

    public abstract void OnTransmit(TransmitInfo msg);

    public abstract void OnNotice(NoticeInfo ntc);

    public abstract void OnMsgRead(MsgReadInfo msgRead);

    public abstract void OnReloginStart();

    public abstract void OnTcpServerLoggedIn(String address, int port);

    public abstract void OnFetchEnterpriseInfoFailed(int errCode, String errDesc);

    public abstract void OnFetchEnterpriseInfoSucc(ArrayList<EntAccount> array);

    public abstract void OnSendSmsCodeFailed(int errCode, String errDesc);

    public abstract void OnSendSmsCodeSucc(int buin, int ttl);

    public abstract void OnVerifySmsCodeFailed(int errCode, String errDesc);

    public abstract void OnVerifySmsCodeSucc();

    /**
     * Unlike the other failure hooks, this one also passes a server list alongside the error code
     * and description.
     */
    public abstract void OnFetchServerInfoFailed(int errCode, String errDesc, ArrayList<ServInfo> servInfoList);

    public abstract void OnFetchServerInfoSucc(ArrayList<ServInfo> servInfoList);

    /**
     * Logout reports one integer result rather than a Failed/Succ pair.
     */
    public abstract void OnLogoutResult(int err);

    public abstract void OnStatisDataReceived(String response);

    public abstract String OnGetProductId();

    public abstract void OnDNSDetectResult(int err, String desc);

    public abstract void OnMobileMsgRemindSwitchChanged(int on);
}
