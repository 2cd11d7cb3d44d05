/*
 * Builds, splits and parses java.util.Date values in the device's default locale and time zone.
 * The shared DDMMYYYY pattern backs both stripDate and parseDate. When parsing fails, both print
 * the exception and return Date(0), the epoch, instead of throwing.
 */
package de.rennemex.mlfbase.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarUtils {

    /**
     * Pattern "dd.MM.yyyy" keeps only the day, so formatting and parsing again drops the time of
     * day.
     */
    public static final SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    /**
     * Time fields are set to 0, giving midnight of that day.
     */
    public static Date getDate(int year, int month, int day){
        return getDate(year, month, day, 0,0,0);
    }

    /**
     * month is 0-based as in Calendar.MONTH, so 0 is January and 11 is December. Milliseconds are
     * not set and keep the value from the current time.
     */
    public static Date getDate(int year, int month, int day, int hours, int minutes, int seconds){
        Calendar calendar = Calendar.getInstance(Locale.getDefault());

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);

        return calendar.getTime();
    }

    public static int getDayOfMonth(Date date){
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTime(date);

        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Uses Calendar's numbering: 1 is SUNDAY through 7 is SATURDAY.
     */
    public static int getDayOfWeek(Date date){
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTime(date);

        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Formats to day precision and parses back, which yields midnight of that day in the default
     * time zone.
     */
    public static Date stripDate(Date date){
        try {
            return DDMMYYYY.parse(DDMMYYYY.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return new Date(0);
    }

    /**
     * The input must be "dd.MM.yyyy". A string that fails to parse returns the epoch, so callers
     * cannot tell it apart from a real Date(0).
     */
    public static Date parseDate(String dateString){
        try {
            return DDMMYYYY.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return new Date(0);
    }

}
