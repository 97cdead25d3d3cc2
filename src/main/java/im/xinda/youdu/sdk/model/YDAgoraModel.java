/*
 * Abstract contract for leaving with a reason and reporting open state.
 */
package im.xinda.youdu.sdk.model;

public abstract class YDAgoraModel {

    public abstract void leave(AgoraModel.Reason reason);

    public abstract boolean isOpen();
}
