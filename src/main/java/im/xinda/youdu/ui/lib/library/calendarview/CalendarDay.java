/*
 * Wraps a threetenbp LocalDate as an immutable calendar day. Its equality and hash come from the
 * date alone, so two instances for the same day match in collections and in selection checks.
 */
package im.xinda.youdu.ui.lib.library.calendarview;

import org.threeten.bp.LocalDate;

/**
 * A day of the calendar (immutable). Months count from 1.
 */
public final class CalendarDay {

    private final LocalDate date;

    private CalendarDay(LocalDate date) {
        this.date = date;
    }

    public static CalendarDay from(int year, int month, int day) {
        // LocalDate.of rejects an impossible date such as 30 February with a DateTimeException.
        return new CalendarDay(LocalDate.of(year, month, day));
    }

    public static CalendarDay from(LocalDate date) {
        // A null date gives null back instead of throwing.
        return date == null ? null : new CalendarDay(date);
    }

    public int getYear() {
        return date.getYear();
    }

    /** 1 to 12. */
    public int getMonth() {
        return date.getMonthValue();
    }

    public int getDay() {
        return date.getDayOfMonth();
    }

    public LocalDate getDate() {
        return date;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CalendarDay && date.equals(((CalendarDay) o).date);
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }

    @Override
    public String toString() {
        return "CalendarDay{" + date + "}";
    }
}
