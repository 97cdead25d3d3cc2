package im.xinda.youdu.ui.lib.library.calendarview;

/**
 * What a {@link DayViewDecorator} may change on the days it decorates.
 */
public class DayViewFacade {

    private boolean daysDisabled;

    DayViewFacade() {
    }

    /** Disabled days are drawn grey and cannot be selected. */
    public void setDaysDisabled(boolean daysDisabled) {
        this.daysDisabled = daysDisabled;
    }

    boolean areDaysDisabled() {
        return daysDisabled;
    }

    /**
     * One facade is shared across days. It is reset before each day so one day's setting does not
     * carry into the next.
     */
    void reset() {
        daysDisabled = false;
    }
}
