/*
 * Shows one month calendar for each month that has messages in a session, and jumps into the chat
 * at a chosen day. The loaded index maps day timestamps to message ids. Its keys are reduced to
 * distinct, sorted month timestamps that feed the list adapter, while the decorator checks the
 * same map so that only days with messages stay enabled. Selecting a day clears the selection in
 * the other month views, then opens the chat at that day's smallest message id.
 */
package im.xinda.youdu.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.lib.library.calendarview.CalendarDay;
import im.xinda.youdu.ui.lib.library.calendarview.DayViewDecorator;
import im.xinda.youdu.ui.lib.library.calendarview.DayViewFacade;
import im.xinda.youdu.ui.lib.library.calendarview.MaterialCalendarView;
import im.xinda.youdu.ui.lib.library.calendarview.OnDateSelectedListener;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.threeten.bp.LocalDate;
import org.threeten.bp.temporal.WeekFields;

public class SessionCalendarActivity extends BaseActivity
        implements OnDateSelectedListener {
    private RecyclerView calendarList;
    private String sessionId;
    /**
     * Maps day timestamps to the ids of messages sent that day. It is null until the asynchronous
     * load returns, and hasDay treats that as no day having messages.
     */
    private HashMap<Long, List<Long>> dateMsgs;
    private CalendarListAdapter adapter;

    @Override
    public boolean handleIntent(Intent intent) {
        // The session whose messages are indexed; both the lookup and the chat jump use it.
        sessionId = intent.getStringExtra("sessionId");
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.session_calendar;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.navigationIcon = NavigationIcon.BACK;
        setting.title = getResources().getString(R.string.date_message);
    }

    @Override
    public void findViewsId() {
        calendarList = findViewById(R.id.calendar_list);
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public void loadDataAndBindListeners() {
        calendarList.setLayoutManager(new LinearLayoutManager(this));
        loadDateMsg();
    }

    private void loadDateMsg() {
        // The callback receives the whole day-to-ids map and stores it before the adapter exists,
        // so the decorators bound later can query it.
        YDApiClient.INSTANCE.getModelManager().getSearchModel().getDateMessages(sessionId, dateMsgss -> {
            dateMsgs = dateMsgss;
            Set<Long> set = dateMsgss.keySet();
            // collect the distinct months that contain messages
            List<Long> dates = new ArrayList<Long>();
            // Both Date objects are reused for every key. monthDate keeps the time of day it was
            // created with, so all month keys share that time and compare equal for the same
            // month.
            Date tDate = new Date();
            Date monthDate = new Date();
            for(Long d:set){
                tDate.setTime(d);
                int year = tDate.getYear();
                int month = tDate.getMonth();
                // The day is set to 1 before the year and month so that a current day such as the
                // 31st cannot roll over when moved into a shorter month, for example into April
                // becoming May 1.
                monthDate.setDate(1);
                monthDate.setYear(year);
                monthDate.setMonth(month);
                // Several days in the same month produce the same key, and the contains check
                // keeps that month only once.
                if(!dates.contains(monthDate.getTime()))
                    dates.add(monthDate.getTime());
            }
            // Ascending order puts the earliest month at the top of the list.
            Collections.sort(dates);
            adapter = new CalendarListAdapter(SessionCalendarActivity.this, dates);
            calendarList.setAdapter(adapter);
        });


    }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        // Each month is its own single-selection calendar, so the other months must be cleared by
        // hand to leave one highlighted day across the whole list.
        adapter.clearOhterSelection(widget);
        gotoMsgByDate(date);
    }

    private void gotoMsgByDate(CalendarDay date){
        // Rebuilds the local-midnight timestamp for the chosen day. Date takes years since 1900
        // and a zero-based month, so 2023-03-05 becomes new Date(123, 2, 5), and the lookup
        // matches only keys stored that way.
        Date selectedDay = new Date(date.getYear() - 1900, date.getMonth() -1, date.getDate().getDayOfMonth());
        List<Long> msgids = dateMsgs.get(selectedDay.getTime());
        // Ascending order makes index 0 the smallest id. This needs a non-empty list, and it
        // relies on the disable decorator leaving only days present in the map selectable.
        Collections.sort(msgids);
        ActivityDispatcher.gotoChat(this, sessionId, msgids.get(0));
    }

    @SuppressLint("WeekBasedYear")
    class  CalendarListAdapter extends RecyclerView.Adapter<CalendarListAdapter.EntryViewHolder> {
        @NonNull
        final LayoutInflater inflater;

        List<Long> months;

        /**
         * Maps each month key to the calendar view last bound for it; it is used only to clear
         * selections in the other months.
         */
        HashMap<Long, MaterialCalendarView> monthCalendar = new HashMap<>();

        CalendarListAdapter(Context context, List<Long> months) {
            inflater = LayoutInflater.from(context);
            this.months = months;
        }


        @NonNull
        @Override
        public EntryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.calendar_list_entry, parent, false);
            return new EntryViewHolder(v);
        }


        class EntryViewHolder extends RecyclerView.ViewHolder {
            final MaterialCalendarView calendarView;

            EntryViewHolder(@NonNull View itemView) {
                super(itemView);
                calendarView = itemView.findViewById(R.id.list_entry);


            }
        }

        @Override
        public int getItemCount() {
            return months.size();
        }

        @Override
        public void onBindViewHolder(@NonNull EntryViewHolder holder, int position) {
            // Records the view so that clearOhterSelection can reach it later.
            monthCalendar.put(months.get(position), holder.calendarView);
            holder.calendarView.addDecorator(new DayDisableDecorator());
            // The month key came from a Date, so the deprecated getters give years since 1900 and
            // zero-based months; both are shifted back to calendar values below.
            Date mDate = new Date(months.get(position));
            LocalDate firstDay = LocalDate.of(mDate.getYear() + 1900, mDate.getMonth() +1, 1);
            // Moves to the first day of the week containing the 1st, under the app's current
            // locale. With a Monday-first week and a month starting on a Wednesday, the minimum
            // becomes the Monday two days earlier.
            firstDay = firstDay.with(WeekFields.of(LanguageUtil.getCurrentLocale(SessionCalendarActivity.this)).dayOfWeek(), 1);
            // The range runs from that week start to the start of the week holding the month's
            // last day, whose day count comes from Utils.getDaysByYearMonth.
            holder.calendarView.state().edit().setMinimumDate(firstDay).setMaximumDate(LocalDate.of(mDate.getYear() + 1900,
                    mDate.getMonth() + 1,
                    Utils.getDaysByYearMonth(mDate.getYear() + 1900, mDate.getMonth() + 1))
                    .with(WeekFields.of(LanguageUtil.getCurrentLocale(SessionCalendarActivity.this)).dayOfWeek(), 1)).commit();
            holder.calendarView.setCurrentMonth(CalendarDay.from(firstDay.getYear(), firstDay.getMonthValue(),
                    firstDay.getDayOfMonth()));
            // Sends taps from every month back to this activity's onDateSelected.
            holder.calendarView.setOnDateChangedListener(SessionCalendarActivity.this);
            holder.calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
            holder.calendarView.updateUi();


        }

        /**
         * Compares by reference, so the view that raised the selection keeps its highlighted day.
         */
        public void clearOhterSelection(MaterialCalendarView calendarView) {
            for (MaterialCalendarView mcv:monthCalendar.values()) {
                if (mcv != calendarView)
                    mcv.clearSelection();
            }
        }

    }
    private boolean hasDay(CalendarDay date){
        // Before the map loads, every day counts as empty, so the decorator disables all of them.
        if(dateMsgs == null)
            return  false;
        // Builds the key the same way as gotoMsgByDate, so the enabled days and the lookups agree.
        Date selectedDay = new Date(date.getYear() - 1900, date.getMonth() -1, date.getDate().getDayOfMonth());
        return dateMsgs.containsKey(selectedDay.getTime());
    }

    // disables days that have no messages
    private class DayDisableDecorator implements DayViewDecorator{
        public DayDisableDecorator() {}

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            // Decorates only the days that have no messages.
            return !hasDay(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.setDaysDisabled(true);
        }
    }

}
