/*
 * Named comparison results mapped to ints: -1, 0 and 1 follow compareTo's sign convention, and 2
 * stands for not-null.
 */
package com.lanretro.helper;

enum CompareConst {
    SAME(0),
    SMALLER(-1),
    BIGGER(1),
    NOTNULL(2);

    private int value;

    CompareConst(int value) {
        this.value = value;
    }

    public static CompareConst[] getAll() {
        return new CompareConst[]{SAME, SMALLER, BIGGER, NOTNULL};
    }

    public int getValue() {
        return value;
    }
}
