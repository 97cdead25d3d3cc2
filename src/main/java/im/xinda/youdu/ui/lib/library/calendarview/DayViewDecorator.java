package im.xinda.youdu.ui.lib.library.calendarview;

/**
 * Changes how some days look or behave: for every day shown the calendar asks
 * {@link #shouldDecorate}, and for those it lets {@link #decorate} adjust a {@link DayViewFacade}.
 */
public interface DayViewDecorator {

    /**
     * Asked for every day of the shown month each time the calendar reapplies its decorators.
     */
    boolean shouldDecorate(CalendarDay day);

    void decorate(DayViewFacade view);
}
