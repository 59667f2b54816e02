package com.nornevik.wp.activity.uiutilities;

import android.text.format.DateUtils;

import bnu.box.R;

import com.nornevik.wp.Nornevik;
import com.nornevik.wp.util.Common;

/**
 * Description: 操作和日期相关的类.
 */
public class UIFormatDate {
    public static final long SECOND_IN_MILLIS = DateUtils.SECOND_IN_MILLIS;
    public static final long MINUTE_IN_MILLIS = DateUtils.MINUTE_IN_MILLIS;
    public static final long HOUR_IN_MILLIS = DateUtils.HOUR_IN_MILLIS;
    public static final long DAY_IN_MILLIS = DateUtils.DAY_IN_MILLIS;
    public static final long WEEK_IN_MILLIS = DateUtils.WEEK_IN_MILLIS;
    // 52 weeks
    public static final long YEAR_IN_MILLIS = 31449600000L;

    /**
     * Returns a string describing 'time' as a time relative to 'now'.
     * <p/>
     * Time spans in the past are expressed with 'x seconds [min, hour, day] ago', a date or '1 year ago',
     * <p/>
     * while times in the future (time > now) are expressed as a month/day date.
     *
     * @param time the time to describe, in milliseconds
     * @param now  the current time in milliseconds
     * @return a string containing the elapsed time
     */
    public static String getRelativeTimeSpanString(long time, long now) {
        String result;
        // Future times get a plain month/day date rather than a relative phrase.
        if (time > now) {
            result = Common.formatDate(time, "MM月 dd日");
        } else {
            final int resId;
            String matchValue;
            long duration = Math.abs(now - time);
            if (duration < MINUTE_IN_MILLIS) {
                resId = R.string.num_seconds_ago;
                matchValue = String.valueOf(duration / SECOND_IN_MILLIS);
            } else if (duration < HOUR_IN_MILLIS) {
                resId = R.string.num_minutes_ago;
                matchValue = String.valueOf(duration / MINUTE_IN_MILLIS);
            } else if (duration < DAY_IN_MILLIS * 2) {
                if (DateUtils.isToday(time)) {
                    resId = R.string.num_one_day_ago;
                } else {
                    resId = R.string.num_two_day_ago;
                }
                matchValue = Common.formatDate(time, "HH:mm");
            } else if (duration < WEEK_IN_MILLIS) {
                resId = R.string.num_days_ago;
                matchValue = String.valueOf(duration / DAY_IN_MILLIS);
            } else if (duration < YEAR_IN_MILLIS) {
                matchValue = Common.formatDate(time, "MM月 dd日");
                resId = R.string.num_week_ago;
            } else {
                // A span of 52 weeks or more always reports "1", whatever the actual number of
                // years.
                matchValue = "1";
                resId = R.string.num_years_ago;
            }
            result = Nornevik.getInstance().getApplicationContext().getResources().getString(resId);
            // Each resource string must take a single string argument, because matchValue is
            // always a String.
            result = String.format(result, matchValue);
        }
        return result;
    }

}
