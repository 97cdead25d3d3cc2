package im.xinda.youdu.ui.lib.library.calendarview;

/**
 * Told when the user selects (or unselects) a day of a {@link MaterialCalendarView}.
 */
public interface OnDateSelectedListener {

    /**
     * selected is false when the day was unselected; date is the day concerned either way.
     */
    void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected);
}
