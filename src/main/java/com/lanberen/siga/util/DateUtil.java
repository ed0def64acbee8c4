package com.lanberen.siga.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date texts shown on screen, and the parse of the denouncement date and hour fields.
 */
public class DateUtil {

    /**
     * The form getTextDayAndMonthAndYear and getTextHourAndMinute write, joined with one space.
     */
    private static final String DATE_HOUR_PATTERN = "dd/MM/yyyy HH:mm";

    /**
     * Hour and minute in 24 hour form, e.g. "08:05".
     */
    public static String getTextHourAndMinute(Calendar calendar) {
        return String.format(Locale.US, "%02d:%02d",
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /**
     * Day and month of the calendar's date, e.g. "24/12".
     */
    public static String getTextDayAndMonth(Calendar calendar) {
        return new SimpleDateFormat("dd/MM", Locale.US).format(calendar.getTime());
    }

    /**
     * Day, month and year of the calendar's date, e.g. "24/12/2019".
     */
    public static String getTextDayAndMonthAndYear(Calendar calendar) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(calendar.getTime());
    }

    /**
     * Milliseconds of a "dd/MM/yyyy HH:mm" text in the default time zone.
     */
    public static long stringToLong(String date) {
        try {
            return new SimpleDateFormat(DATE_HOUR_PATTERN, Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date in the form " + DATE_HOUR_PATTERN + ": " + date, e);
        }
    }
}
