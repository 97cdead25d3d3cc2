/*
 * Turns millisecond timestamps into display strings and calendar fields. parseToTimeString
 * compares a timestamp with now and chooses today, yesterday, this-year or other-year output,
 * formatting with the preferred locale from LanguageUtil. The get*TimeString methods are presets
 * of its flags. Single fields come from a fresh Calendar in the default time zone, and the
 * distance methods subtract those fields.
 */
package im.xinda.youdu.sdk.utils;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.impl.YDApiClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;

public class TimeUtils {

    /**
     * Shared by every parseToTimeString call and reset at its start, so their values hold only
     * during one call.
     */
    private static final Calendar sCurrent = Calendar.getInstance();

    private static final Calendar sPost = Calendar.getInstance();

    public static String getNormalTimeString(long time) {
        return TimeUtils.parseToTimeString(time, false, false, true);
    }

    public static String getTimeStringForSystem(long time, boolean hasSecond) {
        return TimeUtils.parseToTimeString(time, hasSecond, hasSecond, true);
    }

    public static String getTimeStringForChat(long time) {
        return TimeUtils.parseToTimeString(time, true, false, true);
    }

    /**
     * Drops leading zeros from the two numeric fields, checked at indices 0 and 3 for a "MM-dd"
     * string, or at 5 and 8 for strings of length 8 or more in "yyyy-MM-dd" layout. The string
     * must be long enough for both reads. For example, "03-05" gives "3-5" and "12-05" gives
     * "12-5".
     */
    public static String removeZero(String result) {
        int position = 0;
        char ch = result.charAt(result.length() < 8 ? 0 : 5);
        boolean removeFirstZero = ch == '0';
        ch = result.charAt(result.length() < 8 ? 3 : 8);
        boolean removeLastZero = ch == '0';
        if (!removeFirstZero && !removeLastZero) {
            return result;
        }

        StringBuilder stringBuilder = new StringBuilder();
        if (removeFirstZero) {
            if ((result.length() < 8 ? 0 : 5) > 0) {
                stringBuilder.append(result, 0, result.length() < 8 ? 0 : 5);
            }
            position = (result.length() < 8 ? 0 : 5) + 1;
        }
        if (removeLastZero) {
            stringBuilder.append(result, position, result.length() < 8 ? 3 : 8);
            position = (result.length() < 8 ? 0 : 5) + 4;
        }
        stringBuilder.append(result.substring(position));

        return stringBuilder.toString();
    }

    /**
     * Today always includes the time, even when hasTime is false. Other days get a date: with the
     * year when the year differs, the localized yesterday word when one day back, otherwise month
     * and day. shortType picks the numeric patterns, and without it Chinese or English-style ones
     * are used. Yesterday at 09:05 through getTimeStringForChat gives the yesterday word, then "
     * 09:05".
     */
    public static String parseToTimeString(long time, boolean hasTime, boolean hasSecond, boolean shortType) {
        Calendar current = sCurrent;
        current.setTimeInMillis(System.currentTimeMillis());
        Calendar post = sPost;
        post.setTimeInMillis(time);

        // Only day-of-year is compared, so a later day in the same year gives a negative distance
        // and falls to the month-day pattern.
        int dayDistance = current.get(Calendar.DAY_OF_YEAR) - post.get(Calendar.DAY_OF_YEAR);
        boolean isThisYear = post.get(Calendar.YEAR) == current.get(Calendar.YEAR);

        String pattern = null;
        StringBuilder sb = new StringBuilder();
        if (dayDistance == 0 && isThisYear) {
            hasTime = true;
        } else {
            boolean isChinese = LanguageUtil.isChinese();
            if (!isThisYear) {
                if (shortType) {
                    pattern = "yyyy-M-d";
                } else if (isChinese) {
                    pattern = "yyyy年M月d日";
                } else {
                    pattern = "d MMM yyyy";
                }
            } else if (dayDistance == 1) {
                sb.append(LanguageUtil.getString(R.string.yesterday));
            } else if (shortType) {
                pattern = "M-d";
            } else if (isChinese) {
                pattern = "M月d日";
            } else {
                pattern = "d MMM";
            }

            if (pattern != null) {
                sb.append(getDataString(pattern, time));
            }
        }
        if (hasTime) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            pattern = "HH:mm";
            if (hasSecond) {
                pattern = "HH:mm:ss";
            }
            sb.append(getDataString(pattern, time));
        }
        return sb.toString();
    }

    /**
     * A new formatter per call uses the preferred locale, so MMM month names follow the chosen
     * language.
     */
    public static String getDataString(String pattern, long time) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, LanguageUtil.getCurrentLocale(YDApiClient.INSTANCE.getContext()));
        return sdf.format(time);
    }

    private static int getCalendarBy(long time, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        return calendar.get(field);
    }

    //time 1970.1.1 00:00:00的毫秒数
    public static int getYear(long time) {
        return getCalendarBy(time, Calendar.YEAR);
    }

    public static int getCurrentMonth() {
        return getMonth(System.currentTimeMillis());
    }

    public static int getMonth(long time) {
        return getCalendarBy(time, Calendar.MONTH);
    }

    public static int getCurrentDay() {
        return getDay(System.currentTimeMillis());
    }

    public static int getDay(long time) {
        return getCalendarBy(time, Calendar.DAY_OF_MONTH);
    }

    public static int getCurrentHour() {
        return getHour(System.currentTimeMillis());
    }

    public static int getHour(long time) {
        return getCalendarBy(time, Calendar.HOUR_OF_DAY);
    }

    /**
     * The distance methods subtract single calendar fields rather than measuring elapsed time;
     * getDayDistance from the 31st to the next month's 1st gives -30.
     */
    public static int getYearDistance(long preTime, long sufTime) {
        return getYear(sufTime) - getYear(preTime);
    }

    public static int getMonthDistance(long preTime, long sufTime) {
        return getMonth(sufTime) - getMonth(preTime);
    }

    public static int getDayDistance(long preTime, long sufTime) {
        return getDay(sufTime) - getDay(preTime);
    }

    public static int getHourDistance(long preTime, long sufTime) {
        return getHour(sufTime) - getHour(preTime);
    }

    public static int getDayOfWeek(long time) {
        return getCalendarBy(time, Calendar.DAY_OF_WEEK);
    }

    public static int getDayDistanceOfWeek(long preTime, long sufTime) {
        return getDayOfWeek(sufTime) - getDayOfWeek(preTime);
    }

    /**
     * Within the same year and month, a day difference under 7 and a weekday not earlier in the
     * week (Sunday 1 to Saturday 7) gives "this week", else "this month". On Wednesday the 10th,
     * Monday the 8th gives this week, while Saturday the 6th gives this month (weekday difference
     * -3). Other months or years get the date part of getNormalTimeString, cut at its first space.
     */
    public static String getAlbumTimeString(long mills) {
        String result = mills + "";
        long cur = System.currentTimeMillis();
        long dif = getYearDistance(mills, cur);
        if (dif == 0) {
            dif = getMonthDistance(mills, cur);
            if (dif == 0) {
                dif = getDayDistance(mills, cur);
                if (dif < 7 && getDayDistanceOfWeek(mills, cur) >= 0) {
                    result = LanguageUtil.getString(R.string.this_week);
                } else {
                    result = LanguageUtil.getString(R.string.this_month);
                }
            } else {
                result = getNormalTimeString(mills);
                int index = result.indexOf(" ");
                if (index != -1) {
                    result = result.substring(0, index);
                }
            }
        } else {
            result = getNormalTimeString(mills);
            int index = result.indexOf(" ");
            if (index != -1) {
                result = result.substring(0, index);
            }
        }
        return result;
    }

    /**
     * Splits a millisecond duration into hours, minutes and seconds; 3,725,000 ms gives "1:02:05",
     * and 65,000 ms gives "01:05" because the hour part is dropped when it is zero.
     */
    public static String getTimeStr(long duration) {
        java.util.Formatter formatter = new java.util.Formatter();
        long hour = duration / (1000 * 60 * 60);
        long minute = duration % (1000 * 60 * 60) / (1000 * 60);
        long secondes = duration % (1000 * 60) / 1000;
        if (hour > 0) {
            return formatter.format("%d:%02d:%02d", hour, minute, secondes)
                    .toString();
        } else {
            return formatter.format("%02d:%02d", minute, secondes).toString();
        }

    }
}
