/*
 * Shows the user's meetings in a pull-to-refresh list and routes taps to the new-meeting,
 * join-meeting and minutes screens. fetchMeetList asks the meeting model for the list, and its
 * callback passes the result to initMeetingList. initMeetingList sorts the list newest first,
 * builds the adapter on the first data and notifies it, after which the refresh spinner is
 * stopped. The adapter reads the shared meetingInfoList on every bind, colours each subtitle by
 * meeting status, and on a tap either joins a running meeting or opens the generated minutes of a
 * finished one. The list is fetched when the view is created, on pull-down, after a token-login
 * notification and three seconds after a meeting-dismiss notification.
 */
package im.xinda.youdu.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.MeetingInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.model.YDURL;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.TimeUtils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.OnItemClickListener;
import im.xinda.youdu.ui.decorations.ListGroupDecoration;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.widget.CheckCanPullDownListener;
import im.xinda.youdu.ui.widget.RecyclerViewEmptySupport;
import im.xinda.youdu.ui.widget.YDRefreshLayout;

import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MeetingFragment extends Fragment implements View.OnClickListener, OnItemClickListener {
    /**
     * Shared by initMeetingList and the adapter; each non-null fetch result replaces this
     * reference, so the adapter always reads the most recently assigned list.
     */
    private List<MeetingInfo> meetingInfoList = new ArrayList<>();

    private MeetingAdapter adapter;
    private YDRefreshLayout ydRefreshLayout;
    /**
     * Becomes true when a scroll-state change finds that the list cannot scroll any further down.
     */
    private boolean loadingMore = false;
    private RecyclerView rvMinutes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment's @NotificationHandler methods so onLoginTokenSucc and
        // onMeetingDismiss receive their notifications; onDestroy clears them again.
        NotificationCenter.scanHandlers(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here stops a destroyed fragment from receiving notifications and starting
        // fetches.
        NotificationCenter.clearHandlers(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meeting_layout, null);
        view.findViewById(R.id.llNewMeeting).setOnClickListener(this);
        view.findViewById(R.id.llJoinMeeting).setOnClickListener(this);
        view.findViewById(R.id.llMeetingMinutes).setOnClickListener(this);
        // The list is built in code rather than inflated from the layout, and inflateContentView
        // below places it inside the refresh layout.
        rvMinutes = new RecyclerViewEmptySupport(getActivity());

        ydRefreshLayout = (YDRefreshLayout) view.findViewById(R.id.meeting_refresh);

        ydRefreshLayout.setCheckCanPullDownListener(new CheckCanPullDownListener() {
            @Override
            public boolean checkCanPullDown() {
                // Pull-down is allowed only while the list is at its top, so the refresh gesture
                // does not take over ordinary upward scrolling.
                return (rvMinutes != null && PtrDefaultHandler.checkContentCanBePulledDown(null, rvMinutes, null));
            }
        });

        rvMinutes.setLayoutManager(new LinearLayoutManager(getActivity()));

        rvMinutes.setBackground(RUtilsKt.getDrawable(R.color.felo_white));

        rvMinutes.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) returning false means there is no content left below,
                // i.e. the bottom has been reached.
                if (!loadingMore && !recyclerView.canScrollVertically(1)) {
                    loadingMore = true;//滑到了底部
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


            }
        });
        ydRefreshLayout.inflateContentView(rvMinutes);
        // Each pull-down refetches the whole list; fetchMeetList ends the refresh inside its
        // callback.
        ydRefreshLayout.setOnRefreshBeginListener(() -> {
            fetchMeetList();
        });

        // Initial load; the adapter only comes into being once this callback delivers a non-null
        // list.
        fetchMeetList();
        return view;
    }

    private void fetchMeetList() {
        // The fetch is asynchronous and onFinished may receive null. onRefreshComplete runs after
        // initMeetingList in both cases, so the spinner stops even when no data arrives.
        YDApiClient.INSTANCE.getModelManager().getMeetingModel().getMeetingList(new TaskCallback<List<MeetingInfo>>() {
            @Override
            public void onFinished(List<MeetingInfo> meetingInfos) {
                initMeetingList(meetingInfos);
                ydRefreshLayout.onRefreshComplete(true);
            }
        });
    }


    private void initMeetingList(List<MeetingInfo> meetingInfos) {

        // A null result empties the current list and returns before sorting or touching the
        // adapter.
        if (meetingInfos == null) {
            meetingInfoList.clear();
            return;
        }
        this.meetingInfoList = meetingInfos;
        // newest first
        Collections.sort(this.meetingInfoList, new Comparator<MeetingInfo>() {
            @Override
            public int compare(MeetingInfo o1, MeetingInfo o2) {
                // Swapping o2 and o1 gives descending order on the raw gmtCreate strings. This
                // matches time order only while every value has the same fixed-width layout that
                // getTimeString parses.
                return o2.getGmtCreate().compareTo(o1.getGmtCreate());
            }
        });
        // Layout manager, fixed size, group decoration and adapter are set up only on the first
        // non-null data. Later fetches just notify, so the decoration is never added twice.
        if (adapter == null) {
            rvMinutes.setLayoutManager(new LinearLayoutManager(getActivity()));
            rvMinutes.setHasFixedSize(true);
            rvMinutes.addItemDecoration(new ListGroupDecoration());
            adapter = new MeetingAdapter();
            rvMinutes.setAdapter(adapter);
        }
        // Rebinds every row against the newly assigned meetingInfoList.
        adapter.notifyDataSetChanged();
    }

    private String getStatusString(String moment) {
        // Null or empty input returns "", so nothing is appended to the subtitle.
        if (StringUtils.isEmptyOrNull(moment)) {
            return "";
        }
        // Prefixes a separator, so "Started" becomes " | Started".
        String result = String.format(" | " + moment);
        return result;
    }

    private String getTimeString(String gmtString) {
        // Expects a date, a 'T', time with milliseconds, then a zone designator. The formatter's
        // zone is GMT, and the parsed instant is turned into display text by TimeUtils. Text that
        // fails to parse prints the stack trace and yields "".
        SimpleDateFormat simf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz");
        TimeZone gmtTime = TimeZone.getTimeZone("GMT");
        simf.setTimeZone(gmtTime);
        try {
            Date date = simf.parse(gmtString);
            long timestamp = date.getTime();
            return TimeUtils.getTimeStringForChat(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Each of the three header rows opens its own screen; clicks from any other view id are
        // ignored.
        if (viewId == R.id.llNewMeeting) {
            ActivityDispatcher.gotoNewMeeting(getContext());
        } else if (viewId == R.id.llJoinMeeting) {
            ActivityDispatcher.gotoJoinMeeting(getContext());
        } else if (viewId == R.id.llMeetingMinutes) {
            ActivityDispatcher.gotoMeetingMinutes(getContext());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Holds the title, subtitle and clickable container of one meeting row.
     */
    class MeetingViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvSubtitle;
        LinearLayout llContainer;

        public MeetingViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_item_title);
            tvSubtitle = (TextView) itemView.findViewById(R.id.tv_item_subTitle);
            llContainer = (LinearLayout) itemView.findViewById(R.id.llContainer);
        }
    }

    private class MeetingAdapter extends RecyclerView.Adapter<MeetingViewHolder> {

        public MeetingAdapter() {

        }

        @Override
        public MeetingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext())
                    .inflate(R.layout.layout_meeting_item, null, false);
            return new MeetingViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MeetingViewHolder holder, int position) {
            holder.tvTitle.setText(meetingInfoList.get(position).getTitle());
            String timeString = getTimeString(meetingInfoList.get(position).getGmtCreate());
            // An empty argument yields "", so the subtitle text is just the formatted creation
            // time.
            String statusString = getStatusString("");

            String status = meetingInfoList.get(position).getStatus();
            // Grey by default, green for a running meeting, red for a finished one. The
            // comparisons ignore case, so "under_way" also counts as running.
            int color = RUtilsKt.getColor(im.xinda.youdu.sdk.R.color.grey);
            if ("UNDER_WAY".equalsIgnoreCase(status)) {
                color = RUtilsKt.getColor(R.color.font_green);
            } else if ("FINISHED".equalsIgnoreCase(status)) {
                color = RUtilsKt.getColor(R.color.text_red);
            }
            // The status string is passed as the part to highlight within the subtitle text, using
            // the colour chosen above.
            SpannableString resultStr = UIModel.getHighLightSpannableString(status
                    , timeString + statusString
                    , color);
            holder.tvSubtitle.setText(resultStr);
            // The row position is stored as a tag so the join branch reads the index back from the
            // view when it is clicked.
            holder.llContainer.setTag(R.id.tag_first, position);
            holder.llContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // status was captured when the row was bound; a tap does nothing for any
                        // status other than the two handled here.
                        if ("UNDER_WAY".equalsIgnoreCase(status)) {
                            Integer index = (Integer) v.getTag(R.id.tag_first);
                            MeetingInfo meetingInfo = meetingInfoList.get(index);
                            String id = meetingInfo.getMeetId();

                            ActivityDispatcher.gotoJoinMeeting(getContext(), id);
                        } else if ("FINISHED".equalsIgnoreCase(status)) {
                            // Asks for the meeting's details; the minutes page opens only if the
                            // response is non-null and minutesGen is true.
                            YDApiClient.INSTANCE.getModelManager().getMeetingModel()
                                    .getMeetDetail(meetingInfoList.get(position).getMeetId(),
                                            new TaskCallback<JSONObject>() {
                                                @Override
                                                public void onFinished(JSONObject jsonObject) {
                                                    if (jsonObject == null) {
                                                        return;
                                                    }
                                                    boolean isMinuteGen = jsonObject.getBooleanValue("minutesGen");
                                                    if (!isMinuteGen) {
                                                        return;
                                                    }
                                                    String minuteId = jsonObject.getString("minutesId");
                                                    // minutesId is substituted into the MINUTE_DETAIL
                                                    // URL template.
                                                    String url = String.format(YDURL.Meeting.MINUTE_DETAIL.getUrl(), minuteId);
                                                    // Opens the minutes URL in a web screen, using the
                                                    // SDK's current activity as the context.
                                                    ActivityDispatcher.gotoWebWithStyle(YouduSDK.currentActivity(), url,
                                                            1, null, false, true);
                                                }
                                            });
                        }
                    } catch (Exception e) {
                        // Exceptions from the index lookup or navigation are logged and not
                        // rethrown, so a failing tap does not propagate out of the click handler.
                        Logger.error(e);
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            // Counts the currently assigned shared list, which is replaced or cleared by
            // initMeetingList.
            return meetingInfoList.size();
        }
    }

    @NotificationHandler(name = "kNotificationLoginWithTokenSuccess")
    private void onLoginTokenSucc(long uid) {
        fetchMeetList();
    }

    @NotificationHandler(name = "NOTIFICATION_MEETING_DISMISS")
    private void onMeetingDismiss() {
        // Waits 3000 ms on the main executor before refetching after a meeting is dismissed.
        TaskManager.getMainExecutor().postDelayed(new Task() {
            @Override
            protected void run() throws Exception {
                fetchMeetList();
            }
        },3000);
    }

    @Override
    public void onItemClick(String tag) {

    }
}
