package com.welmenix.jyenergya.util;

import com.welmenix.jyenergya.model.bean.MonthInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date texts for the server's queries and the screens' labels. Query dates are "yyyy-MM-dd",
 * which needs no URL escaping.
 */
public class DateTimeExample {
    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final Pattern TIME_OF_DAY = Pattern.compile("(\\d{1,2}):(\\d{2})");
    private static final String[] MONTHS_IN_ENGLISH = {
            "January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"
    };

    private static String format(Calendar calendar) {
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(calendar.getTime());
    }

    private static String shiftToday(int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(field, amount);
        return format(calendar);
    }

    public static String getOneWeekAgoDateString() {
        return shiftToday(Calendar.DAY_OF_MONTH, -7);
    }

    public static String getOneMonthsAgoDateString() {
        return shiftToday(Calendar.MONTH, -1);
    }

    public static String getThreeMonthsAgoDateString() {
        return shiftToday(Calendar.MONTH, -3);
    }

    public static String getSixMonthsAgoDateString() {
        return shiftToday(Calendar.MONTH, -6);
    }

    /**
     * Tomorrow's date, the exclusive end of a window that includes today.
     */
    public static String getTomorrowDateString() {
        return shiftToday(Calendar.DAY_OF_MONTH, 1);
    }

    /**
     * The day after a "yyyy-MM-dd" date: "2024-02-28" gives "2024-02-29". Text that is not such
     * a date is returned unchanged ("" for null).
     */
    public static String getNextDay(String date) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        sdf.setLenient(false);
        try {
            Date parsed = sdf.parse(date.trim());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parsed);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            return sdf.format(calendar.getTime());
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * The time of day ("HH:mm") of a server timestamp such as "2024-05-01 13:05:22" or
     * "2024-05-01T13:05:22Z". Text without a time is returned unchanged ("" for null).
     */
    public static String extractTime(String dateTime) {
        if (dateTime == null) {
            return "";
        }
        int timeStart = Math.max(dateTime.indexOf(' '), dateTime.indexOf('T'));
        Matcher matcher = TIME_OF_DAY.matcher(dateTime);
        if (matcher.find(Math.max(timeStart, 0))) {
            return String.format(Locale.US, "%02d:%s",
                    Integer.parseInt(matcher.group(1)), matcher.group(2));
        }
        return dateTime;
    }

    /**
     * The English name of month (1-12) and its first and last day, e.g. 2024, 2 gives "February"
     * and "2024-02-01 ~ 2024-02-29".
     */
    public static MonthInfo getMonthInfo(int year, int month) {
        if (month < 1 || month > 12) {
            return new MonthInfo(String.valueOf(month), "");
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        String first = format(calendar);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        String last = format(calendar);
        return new MonthInfo(MONTHS_IN_ENGLISH[month - 1], first + " ~ " + last);
    }

    /**
     * The current month as "yyyy-MM" in this year and the two years before, newest first, e.g.
     * {"2024-05", "2023-05", "2022-05"}. Each is a statistics "dt" value whose first four
     * characters are the year.
     */
    public static String[] getCurrentAndPreviousYearsMonth() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.US);
        String[] result = new String[3];
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < result.length; i++) {
            result[i] = sdf.format(calendar.getTime());
            calendar.add(Calendar.YEAR, -1);
        }
        return result;
    }
}
