/*
 * Callbacks for login results and for system and push wakeups.
 */
package im.xinda.youdu.sdk.statistics;

public abstract class YDElectricityStatistics {

    public abstract void onLogin(boolean isSuccess);

    public abstract void onSystemWakeup();

    public abstract void onPushWakeup();
}
