/*
 * Abstract hook that receives a list of conference information.
 */
package im.xinda.youdu.sdk.model;

import im.xinda.youdu.sdk.item.ConferenceInfo;

import java.util.List;

public abstract class YDOpenViduModel {
    public abstract void onConferenceInfoChange(List<ConferenceInfo> conferenceInfo);
}
