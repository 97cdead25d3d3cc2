package im.xinda.youdu.sdk.observer

import im.xinda.youdu.sdk.item.SmsInfo

/**
 * Receives SMS events. onSms may deliver a null list.
 */
interface SmsImpl {
    /**
     * 新短信
     */
    fun onNewSms(smsInfo:SmsInfo)

    /**
     * 得到新短信的API调用的返回结果
     * 这里的SessionId，还有SmsInfo都已经和本地数据库中基本保持一致
     *
     * @param requestId
     * @param smsInfos
     */
    fun onSms(requestId: Int, smsInfos: List<SmsInfo>?)
}
