/*
 * Abstract feedback model with one notification name and two send methods; the static created()
 * returns a new FeedbackModel on every call.
 */
package im.xinda.youdu.sdk.model;

import java.util.List;

public abstract class YDFeedbackModel {

    public static final String FEEDBACK_NOTIFICATION = "FEEDBACK_NOTIFICATION";

    protected YDFeedbackModel(){}
    public abstract void sendFeedBackInfo(String mail,String feedBack, String feedBackType, List<String> feedBackImgList,String deviceID,String code);
    public abstract void sendCrashFeedBackInfo(String mail,String feedBack);
    public static YDFeedbackModel created(){
        return new FeedbackModel();
    }
}
