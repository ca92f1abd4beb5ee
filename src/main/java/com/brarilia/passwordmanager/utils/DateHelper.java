package com.brarilia.passwordmanager.utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Timestamps are stored as GMT strings like "2021-03-04T05:06:07Z"; the vault keeps unix seconds.
 */
public final class DateHelper {

    public static final String datePattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private DateHelper() {
    }

    public static String getDatePattern() {
        return datePattern;
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    public static String currentTimestampGmt() {
        return format(datePattern).format(new Date());
    }

    public static String currentDateString() {
        return currentTimestampGmt();
    }

    public static String formatDate(Date date, String pattern) {
        return date == null ? null : format(pattern).format(date);
    }

    /** Null or unparseable input gives null. */
    public static Date parseDate(String date, String pattern) {
        if (TextUtils.isEmpty(date)) return null;
        try {
            return format(pattern).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date parseDate(String date) {
        return parseDate(date, datePattern);
    }

    /** Card expiry as "MM-yy"; the whole text must match. */
    public static Date parseDateStrict(String date) {
        SimpleDateFormat format = format("MM-yy");
        format.setLenient(false);
        java.text.ParsePosition position = new java.text.ParsePosition(0);
        Date result = format.parse(date, position);
        return position.getIndex() == date.length() ? result : null;
    }

    /** Unix seconds of a timestamp string, 0 when missing or unparseable. */
    public static long toUnixSeconds(String date) {
        Date parsed = parseDate(date);
        return parsed == null ? 0L : parsed.getTime() / 1000;
    }

    /**
     * Unix seconds of a timestamp string. A missing or unparseable value gives the current time,
     * or 0 when useNowAsDefault is false.
     */
    public static long parseIsoDate(String date, boolean useNowAsDefault) {
        Date parsed = parseDate(date);
        if (parsed != null) return parsed.getTime() / 1000;
        return useNowAsDefault ? System.currentTimeMillis() / 1000 : 0L;
    }

    public static long parseIsoDate(String date) {
        return parseIsoDate(date, true);
    }

    /**
     * Timestamp string of unix seconds. Zero gives the current time, or "" when useNowAsDefault
     * is false.
     */
    public static String formatUnixSeconds(long seconds, boolean useNowAsDefault) {
        if (seconds == 0L) return useNowAsDefault ? currentTimestampGmt() : "";
        return format(datePattern).format(new Date(seconds * 1000));
    }

    public static String formatUnixSeconds(long seconds) {
        return formatUnixSeconds(seconds, true);
    }

    /** "5 minutes ago" style text; "" when the timestamp cannot be parsed. */
    public static CharSequence formatRelativeTime(String date) {
        Date parsed = parseDate(date);
        if (parsed == null) return "";
        return DateUtils.getRelativeTimeSpanString(parsed.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS);
    }

    public static String formatDateMedium(Context context, String date) {
        Date parsed = parseDate(date);
        return parsed == null ? "" : android.text.format.DateFormat.getMediumDateFormat(context).format(parsed);
    }
}
