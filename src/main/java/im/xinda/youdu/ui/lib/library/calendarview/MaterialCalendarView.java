/*
 * Draws one month on a plain View and handles taps itself. The month, the minimum and maximum
 * dates and the decorator list are its inputs. updateUi turns the decorators into per-day flags in
 * decoratedDisabled, and isDayEnabled combines those flags with the week-based range check; onDraw
 * and onTouchEvent both read that result. setCurrentMonth, commit and addDecorator each end in
 * updateUi, so the flags always belong to the month shown. onMeasure, onDraw and dayAt all build
 * the same grid from firstColumn, rows and the cell sizes.
 */
package im.xinda.youdu.ui.lib.library.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.YearMonth;
import org.threeten.bp.format.TextStyle;
import org.threeten.bp.temporal.WeekFields;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import im.xinda.youdu.sdk.utils.LanguageUtil;

/**
 * One month as a calendar: the month's title, the weekday names, then the days week by week
 * (weeks start on the locale's first day of week). Days can be selected by tapping; days outside
 * the minimum/maximum range or disabled by a {@link DayViewDecorator} are grey and cannot be.
 * <p>
 * The calendar works in whole weeks: the range admits every day whose week lies between the week
 * of the minimum date and the week of the maximum date, and {@link #setCurrentMonth} shows the
 * month that the given day's week leads into, so a week start may stand for the month beginning
 * in that week.
 */
public class MaterialCalendarView extends View {

    /**
     * In NONE mode taps are ignored and any selection is cleared; in SINGLE mode at most one day
     * is selected.
     */
    public static final int SELECTION_MODE_NONE = 0;
    public static final int SELECTION_MODE_SINGLE = 1;

    private static final int ACCENT = Color.rgb(0x2d, 0x8c, 0xf0);

    private final Locale locale;
    /**
     * Both the first day of the week and the day-of-week numbering come from this, so column 0 is
     * always the locale's first weekday.
     */
    private final WeekFields weekFields;
    private final float density;

    private YearMonth month;
    /**
     * A null minimum or maximum means that side has no bound.
     */
    private LocalDate minimumDate;
    private LocalDate maximumDate;
    private CalendarDay selected;
    private int selectionMode = SELECTION_MODE_SINGLE;
    private OnDateSelectedListener listener;
    private final List<DayViewDecorator> decorators = new ArrayList<>();
    private final DayViewFacade facade = new DayViewFacade();
    // per day of the month (index day - 1): disabled by a decorator
    private boolean[] decoratedDisabled = new boolean[31];

    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint weekPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float downX, downY;
    private final int touchSlop;

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        locale = LanguageUtil.getCurrentLocale(context);
        weekFields = WeekFields.of(locale);
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float sp = getResources().getDisplayMetrics().scaledDensity;
        titlePaint.setTextSize(16 * sp);
        titlePaint.setFakeBoldText(true);
        titlePaint.setColor(Color.rgb(0x33, 0x33, 0x33));
        weekPaint.setTextSize(12 * sp);
        weekPaint.setColor(Color.rgb(0x99, 0x99, 0x99));
        weekPaint.setTextAlign(Paint.Align.CENTER);
        dayPaint.setTextSize(14 * sp);
        dayPaint.setTextAlign(Paint.Align.CENTER);
        selectionPaint.setColor(ACCENT);
        Calendar now = Calendar.getInstance();
        // Calendar counts months from 0, hence the +1. The view starts on the current month.
        month = YearMonth.of(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
    }

    // ---- state: minimum and maximum dates ----

    public State state() {
        return new State();
    }

    public class State {
        public StateBuilder edit() {
            // The builder starts from the current bounds, so setting only one bound keeps the
            // other.
            return new StateBuilder(minimumDate, maximumDate);
        }
    }

    public class StateBuilder {
        private LocalDate min;
        private LocalDate max;

        StateBuilder(LocalDate min, LocalDate max) {
            this.min = min;
            this.max = max;
        }

        public StateBuilder setMinimumDate(LocalDate date) {
            min = date;
            return this;
        }

        public StateBuilder setMaximumDate(LocalDate date) {
            max = date;
            return this;
        }

        public void commit() {
            minimumDate = min;
            maximumDate = max;
            // Nothing takes effect until commit, which writes both bounds and redraws with the
            // decorators applied again.
            updateUi();
        }
    }

    // ---- public API ----

    public void setCurrentMonth(CalendarDay day) {
        if (day == null) return;
        // The month shown is the month of the last day in the given day's week. For example, a
        // week running from the 29th of one month to the 4th of the next shows the next month.
        YearMonth newMonth = YearMonth.from(weekStart(day.getDate()).plusDays(6));
        if (!newMonth.equals(month)) {
            month = newMonth;
            // Only a change of month can change the number of rows, so only then is a new measure
            // requested.
            requestLayout();
        }
        updateUi();
    }

    public void setSelectionMode(int mode) {
        selectionMode = mode;
        if (mode == SELECTION_MODE_NONE) {
            // Switching selection off also drops the current selection.
            clearSelection();
        }
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    public void addDecorator(DayViewDecorator decorator) {
        if (decorator != null) {
            decorators.add(decorator);
            updateUi();
        }
    }

    public void clearSelection() {
        if (selected != null) {
            selected = null;
            invalidate();
        }
    }

    public CalendarDay getSelectedDate() {
        return selected;
    }

    /** Applies the decorators again and redraws. */
    public void updateUi() {
        int length = month.lengthOfMonth();
        // A new array sized to the month shown; isDayEnabled checks its length before each lookup.
        decoratedDisabled = new boolean[length];
        for (int d = 1; d <= length; d++) {
            CalendarDay day = CalendarDay.from(month.atDay(d));
            // The shared facade is cleared for each day, so a setting made for one day does not
            // carry over to the next.
            facade.reset();
            // Every decorator that accepts the day edits the same facade, in the order they were
            // added, so the last setDaysDisabled call wins.
            for (DayViewDecorator decorator : decorators) {
                if (decorator.shouldDecorate(day)) {
                    decorator.decorate(facade);
                }
            }
            decoratedDisabled[d - 1] = facade.areDaysDisabled();
        }
        invalidate();
    }

    // ---- layout ----

    private LocalDate weekStart(LocalDate date) {
        // A localized day-of-week value of 1 is the locale's first weekday, so this moves back to
        // the start of the date's week, or stays on it.
        return date.with(weekFields.dayOfWeek(), 1);
    }

    private boolean inRange(LocalDate date) {
        LocalDate week = weekStart(date);
        // Bounds are compared by week start. With weeks starting on Monday, a minimum on a
        // Wednesday still admits the Monday and Tuesday before it.
        if (minimumDate != null && week.isBefore(weekStart(minimumDate))) return false;
        return maximumDate == null || !week.isAfter(weekStart(maximumDate));
    }

    private boolean isDayEnabled(LocalDate date) {
        int d = date.getDayOfMonth();
        // The decorator flags are indexed by day of month for the month shown, and the length
        // check keeps every lookup inside the array.
        return inRange(date) && !(d <= decoratedDisabled.length && decoratedDisabled[d - 1]);
    }

    // column (0-6) of the month's first day
    private int firstColumn() {
        // The localized day of week runs from 1 to 7, so subtracting 1 gives a column from 0 to 6.
        return month.atDay(1).get(weekFields.dayOfWeek()) - 1;
    }

    private int rows() {
        // This is the filled cells divided by 7, rounded up. A month starting in column 5 with 31
        // days needs (5 + 31 + 6) / 7 = 6 rows; one starting in column 0 with 28 days needs 4.
        return (firstColumn() + month.lengthOfMonth() + 6) / 7;
    }

    private float titleHeight() {
        return 44 * density;
    }

    private float weekHeight() {
        return 28 * density;
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 7f;
    }

    private float cellHeight(int width) {
        // Cells are as tall as they are wide, but never more than 44 dp. The width is passed in
        // because onMeasure needs it before getWidth is set.
        return Math.min((width - getPaddingLeft() - getPaddingRight()) / 7f, 44 * density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // With no width limit, the view asks for seven 44 dp cells plus padding.
            width = (int) (7 * 44 * density) + getPaddingLeft() + getPaddingRight();
        }
        // The height grows with the number of rows, so months that need 4, 5 or 6 weeks measure
        // differently.
        int height = (int) (titleHeight() + weekHeight() + rows() * cellHeight(width))
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    private String title() {
        String lang = locale.getLanguage();
        // Chinese and Japanese get a numeric title with the year first. Other languages use the
        // full month name followed by the year.
        if ("zh".equals(lang) || "ja".equals(lang)) {
            return month.getYear() + "年" + month.getMonthValue() + "月";
        }
        return month.getMonth().getDisplayName(TextStyle.FULL, locale) + " " + month.getYear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float cellW = cellWidth();
        float cellH = cellHeight(getWidth());

        Paint.FontMetrics fm = titlePaint.getFontMetrics();
        canvas.drawText(title(), left + 12 * density,
                top + titleHeight() / 2f - (fm.ascent + fm.descent) / 2f, titlePaint);
        top += titleHeight();

        fm = weekPaint.getFontMetrics();
        DayOfWeek first = weekFields.getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            // The names start from the locale's first weekday, so they line up with the columns
            // that firstColumn counts.
            String name = first.plus(i).getDisplayName(TextStyle.SHORT, locale);
            canvas.drawText(name, left + cellW * (i + 0.5f), top + weekHeight() / 2f - (fm.ascent + fm.descent) / 2f, weekPaint);
        }
        top += weekHeight();

        fm = dayPaint.getFontMetrics();
        int column = firstColumn();
        // The circle fits the smaller side of the cell with a 3 dp margin.
        float radius = Math.min(cellW, cellH) / 2f - 3 * density;
        for (int d = 1; d <= month.lengthOfMonth(); d++) {
            // The cell index counts from column 0 of the first row. For example, with a first
            // column of 3, day 5 falls in cell 7, which is row 1, column 0.
            int cell = column + d - 1;
            float cx = left + cellW * (cell % 7 + 0.5f);
            float cy = top + cellH * (cell / 7 + 0.5f);
            LocalDate date = month.atDay(d);
            boolean isSelected = selected != null && selected.getDate().equals(date);
            if (isSelected) {
                canvas.drawCircle(cx, cy, radius, selectionPaint);
                // A selected day is drawn white on the accent circle, even when it is disabled.
                dayPaint.setColor(Color.WHITE);
            } else {
                dayPaint.setColor(isDayEnabled(date) ? Color.rgb(0x33, 0x33, 0x33) : Color.rgb(0xcc, 0xcc, 0xcc));
            }
            canvas.drawText(String.valueOf(d), cx, cy - (fm.ascent + fm.descent) / 2f, dayPaint);
        }
    }

    // ---- touch ----

    private LocalDate dayAt(float x, float y) {
        float top = getPaddingTop() + titleHeight() + weekHeight();
        // Taps on the title, the weekday row or the left padding hit no day.
        if (y < top || x < getPaddingLeft()) return null;
        int col = (int) ((x - getPaddingLeft()) / cellWidth());
        int row = (int) ((y - top) / cellHeight(getWidth()));
        // Touches in the right padding map past column 6 and hit no day.
        if (col > 6) return null;
        // This reverses the drawing formula. With a first column of 3, row 0 column 2 gives day 0,
        // a blank leading cell, so the result is null; row 1 column 0 gives day 5.
        int d = row * 7 + col - firstColumn() + 1;
        return d >= 1 && d <= month.lengthOfMonth() ? month.atDay(d) : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When selection is off or the view is disabled, taps get only the default View handling.
        if (selectionMode == SELECTION_MODE_NONE || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // The view claims the gesture only when it starts on a day, so other touches stay
                // with the parent.
                return dayAt(downX, downY) != null;
            case MotionEvent.ACTION_UP:
                // A move beyond the touch slop ends the gesture without selecting anything.
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    return true;
                }
                LocalDate date = dayAt(event.getX(), event.getY());
                // Grey days, whether out of range or disabled by a decorator, cannot be picked.
                // Tapping the selected day again selects it again and calls the listener again.
                if (date != null && isDayEnabled(date)) {
                    selected = CalendarDay.from(date);
                    invalidate();
                    playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    if (listener != null) {
                        // The listener is told only of selections here, and always with true.
                        listener.onDateSelected(this, selected, true);
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
