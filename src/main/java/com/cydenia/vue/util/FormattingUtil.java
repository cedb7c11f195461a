/*
 * Formats epoch-millisecond times and Date values as clock strings or long date strings,
 * optionally moved into a named time zone first. Every time-zone overload goes through
 * convertDateToTimeZone, which returns a Date whose instant is shifted by the offset difference,
 * so the shared formatters, which use the device's default zone, print the destination zone's
 * wall-clock time. All four formatters are static and shared by every call.
 */
package com.cydenia.vue.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class FormattingUtil {

    /**
     * HH with aa prints a 24-hour hour next to an AM/PM marker, e.g. 14:05:09 PM, while the h
     * patterns below print a 12-hour hour, e.g. 2:05:09 PM.
     */
    private static SimpleDateFormat sCommonFormat = new SimpleDateFormat("HH:mm:ss aa");
    private static SimpleDateFormat sLiveViewCurrentFormat = new SimpleDateFormat("h:mm:ss aa");
    private static SimpleDateFormat sLiveViewEventSliderFormat = new SimpleDateFormat("h:mm aa");
    /**
     * Weekday name, two-digit day, full month name and four-digit year.
     */
    private static SimpleDateFormat sDateFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy");

    public static String utcTimeAsEventSliderTimeString(long utcTime) {
        Date date = new Date();
        date.setTime(utcTime);

        return sLiveViewEventSliderFormat.format(date);
    }

    public static String utcTimeAsEventSliderTimeString(long utcTime, String timeZone) {
        Date utcDate = new Date();
        utcDate.setTime(utcTime);

        Date localDate = convertDateToTimeZone(utcDate, timeZone);


        return sLiveViewEventSliderFormat.format(localDate);
    }

    public static String utcTimeAsTimeString(long utcTime) {
        Date date = new Date();
        date.setTime(utcTime);

        return sCommonFormat.format(date);
    }

    public static String utcTimeAsTimeString(long utcTime, String timeZone) {
        Date utcDate = new Date();
        utcDate.setTime(utcTime);

        Date localDate = convertDateToTimeZone(utcDate, timeZone);


        return sCommonFormat.format(localDate);
    }

    public static String utcTimeAsLiveViewCurrentTimeString(long utcTime, String timeZone) {
        Date utcDate = new Date();
        utcDate.setTime(utcTime);

        Date localDate = convertDateToTimeZone(utcDate, timeZone);

        return sLiveViewCurrentFormat.format(localDate);
    }


    public static String utcTimeAsDateString(long utcTime) {
        Date date = new Date();
        date.setTime(utcTime);

        return sDateFormat.format(date);
    }

    public static String utcTimeAsDateString(long utcTime, String timeZone) {
        Date utcDate = new Date();
        utcDate.setTime(utcTime);

        Date localDate = convertDateToTimeZone(utcDate, timeZone);


        return sDateFormat.format(localDate);
    }



    public static String getDateAsString(Date date) {
        return sDateFormat.format(date);
    }

    public static String getDateAsString(Date date, String timeZone) {
        Date localDate = convertDateToTimeZone(date, timeZone);

        return sDateFormat.format(localDate);
    }

    public static String getTimeAsString(Date date) {
        return sCommonFormat.format(date);
    }

    public static String getTimeAsString(Date date, String timeZone) {
        Date localDate = convertDateToTimeZone(date, timeZone);

        return sCommonFormat.format(localDate);
    }

    public static String getTimeAsLiveViewCurrentString(Date date, String timeZone) {
        Date localDate = convertDateToTimeZone(date, timeZone);

        return sLiveViewCurrentFormat.format(localDate);
    }

    /**
     * Shifts the instant itself rather than relabelling its zone, so the returned millisecond
     * value differs from the input whenever the two offsets differ; a null or empty zone returns
     * the input time unchanged.
     */
    public static Date convertDateToTimeZone(Date date, String destTimeZone) {


        Calendar calendar = Calendar.getInstance();
        TimeZone initialTimeZone = calendar.getTimeZone();

        calendar.setTime(date);

        if(TextUtils.isEmpty(destTimeZone))
            return calendar.getTime();

        // TimeZone.getTimeZone treats an unrecognized ID as GMT.
        TimeZone destTimeZoneObj = TimeZone.getTimeZone(destTimeZone);

        if(destTimeZoneObj == null)
            return calendar.getTime();

        calendar.setTimeZone(initialTimeZone);


        //Remove the initial zone's raw and DST offset
        calendar.add(Calendar.MILLISECOND, initialTimeZone.getRawOffset() * -1);
        // The DST check runs on the already shifted time. Example with a device zone of UTC+1 and
        // a destination of UTC-5, neither in DST: subtract 3,600,000 ms, then add -18,000,000 ms,
        // a net shift of -21,600,000 ms, so 12:00 on the device clock prints as 06:00.
        if (initialTimeZone.inDaylightTime(calendar.getTime())) {
            calendar.add(Calendar.MILLISECOND, calendar.getTimeZone().getDSTSavings() * -1);
        }

        //Add the destination zone's raw and DST offset
        calendar.add(Calendar.MILLISECOND, destTimeZoneObj.getRawOffset());
        // Checked against the intermediate time, so near a DST switch the result can be off by one
        // DST step.
        if (destTimeZoneObj.inDaylightTime(calendar.getTime())) {
            calendar.add(Calendar.MILLISECOND, destTimeZoneObj.getDSTSavings());
        }
        return calendar.getTime();
    }




}
