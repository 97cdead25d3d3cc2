/*
 * Passes conference updates to the client's video conference helper, but only the entries whose
 * content type equals "url" case-insensitively. If no helper is available, the loop returns at
 * once, so the remaining entries are skipped too.
 */
package im.xinda.youdu.sdk.model;

import im.xinda.youdu.sdk.impl.VideoConferenceHelper;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ConferenceInfo;

import java.util.List;

public class OpenViduModel extends YDOpenViduModel {

    private final ModelManager modelMgr;

    protected OpenViduModel(ModelManager modelMgr) {
        this.modelMgr = modelMgr;
    }

    @Override
    public void onConferenceInfoChange(List<ConferenceInfo> conferenceInfos) {
        for (ConferenceInfo conferenceInfo : conferenceInfos) {
            if ("url".equalsIgnoreCase(conferenceInfo.getContentType())) {
                VideoConferenceHelper videoConferenceHelper = YDApiClient.INSTANCE.getVideoConferenceHelper();
                if (videoConferenceHelper == null) return;
                videoConferenceHelper.onOpenViduConferenceReminder(conferenceInfo);
            }
        }
    }
}
