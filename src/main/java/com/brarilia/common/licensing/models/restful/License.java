/*
 * Represents one license resource from the REST API, adding ordering and expiration handling on
 * top of the inherited attributes and relationships. The server sends plain dates, and
 * adjustExpirationToEndOfDay rewrites them as timestamps at the last second of that day, which is
 * the form compareTo and parseExpirationDate parse. Ordering ranks by type first (paid above eval
 * above free, unknown types lowest), then by expiration date within a type. The accessors return
 * null when attributes or relationships are missing.
 */
package com.brarilia.common.licensing.models.restful;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class License extends Resource implements Comparable<License> {

    public static final SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Both formats use the default time zone, and the 'Z' here is a quoted literal, so parsing and
     * formatting stay in local time.
     */
    public static final SimpleDateFormat iso8601format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    /**
     * Converts an expiration date in {@link #serverFormat} to {@link #iso8601format},
     * moved to the last second of that day.
     */
    public void adjustExpirationToEndOfDay() {
        if (attributes != null) {
            String expDate = attributes.getExpirationDate();
            if (!TextUtils.isEmpty(expDate)) {
                // On a ParseException the string is left untouched. Because parse(String) stops
                // after the date part, a value already in the ISO form yields the same end-of-day
                // result again.
                try {
                    Date parsedDate = serverFormat.parse(expDate);
                    // 86,399 seconds, so midnight plus 86,399,000 ms lands on 23:59:59 of the same
                    // day.
                    final long msUntilEndOfDay = (24 * 60 * 60 - 1) * 1000L;
                    parsedDate.setTime(parsedDate.getTime() + msUntilEndOfDay);
                    attributes.setExpirationDate(iso8601format.format(parsedDate));
                } catch (ParseException ignored) {
                }
            }
        }
    }

    public void clearKey() {
        if (attributes != null) {
            // Blanks the key with an empty string rather than null.
            attributes.setKey("");
        }
    }

    @Override
    public int compareTo(License another) {
        // If either side lacks attributes, the two compare as equal.
        if (attributes != null && another.attributes != null) {
            // A null type makes getTypeRank throw NullPointerException, because a switch on a
            // String dereferences it.
            final int mType = getTypeRank(attributes.getType());
            final int aType = getTypeRank(another.attributes.getType());
            // A higher rank sorts later. For example, paid (2) against eval (1) returns 1, so an
            // ascending sort puts paid licenses last.
            if (mType > aType) {
                return 1;
            }
            if (mType == aType) {
                // unparseable or missing dates sort as the epoch
                Date mDate;
                try {
                    mDate = iso8601format.parse(attributes.getExpirationDate());
                } catch (ParseException | NullPointerException ignored) {
                    mDate = new Date(0L);
                }
                Date aDate;
                try {
                    aDate = iso8601format.parse(another.attributes.getExpirationDate());
                } catch (ParseException | NullPointerException ignored) {
                    aDate = new Date(0L);
                }
                // Within the same type, the later expiration sorts later.
                return mDate.compareTo(aDate);
            }
            return -1;
        }
        return 0;
    }

    /**
     * Returns null when attributes are absent, the date is null, or it is not yet in the ISO form,
     * such as a raw server date that has not been adjusted.
     */
    public Date parseExpirationDate() {
        if (attributes != null) {
            try {
                return iso8601format.parse(attributes.getExpirationDate());
            } catch (ParseException | NullPointerException ignored) {
            }
        }
        return null;
    }

    public String getExpirationDate() {
        if (attributes != null) {
            return attributes.getExpirationDate();
        }
        return null;
    }

    public String getType() {
        if (attributes != null) {
            return attributes.getType();
        }
        return null;
    }

    public String getProductId() {
        if (relationships != null) {
            Resource app = relationships.getApp();
            if (app != null) {
                return app.getId();
            }
        }
        return null;
    }

    /**
     * Unknown types rank -1, below free.
     */
    public final int getTypeRank(String type) {
        switch (type) {
            case "free": {
                return 0;
            }
            case "eval": {
                return 1;
            }
            case "paid": {
                return 2;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return String.format("License{product='%s', type='%s', expirationDate='%s'}", getProductId(), getType(), getExpirationDate());
    }
}
