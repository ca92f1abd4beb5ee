/*
 * Orders two values that may be null by nullness alone: null sorts first, and NOTNULL means both
 * are present.
 */
package com.lanretro.helper;

public class CompareUtil {
    public static CompareConst compareNullable(Object o1, Object o2) {
        if (o1 == null) {
            return o2 == null ? CompareConst.SAME : CompareConst.SMALLER;
        } else if (o2 == null) {
            return CompareConst.BIGGER;
        } else {
            return CompareConst.NOTNULL;
        }
    }
}
