/*
 * Declares login start and end hooks that take one of the login-type codes 1 to 6. getInstance
 * lazily creates one StatisticsModel and returns it as the shared instance.
 */
package im.xinda.youdu.sdk.statistics;

public abstract class YDStatisticsModel {

    /**
     * These login-type codes are passed to onLoginStart and onLoginEnd.
     */
    public static final int kAccountPassword = 1;
    public static final int kAccountPasswordSms = 2;
    public static final int kMobileSmsPassword = 3;
    public static final int kMobileSms = 4;
    public static final int kRelogin = 5;
    public static final int kReverseLogin = 6;

    private static StatisticsModel statisticsModel;

    public static YDStatisticsModel getInstance() {
        if (statisticsModel == null) {
            statisticsModel = new StatisticsModel();
        }
        return statisticsModel;
    }

    /**
     * 登录请求(http)开始
     * @param loginType login type
     */
    public abstract void onLoginStart(int loginType);
    /**
     * 登录结束
     *
     * @param loginType 登录类型
     */
    public abstract void onLoginEnd(int loginType);
}
