/*
 * Static comparison helpers: compareNullable puts nulls first and otherwise uses compareTo;
 * naturalOrder returns the shared NaturalOrder object cast to Comparator of T.
 */
package app.util.compare

import java.util.Comparator

/**
 * 比较工具类
 * 
 *  */
open class Comparisons {
    companion object {
        /**
        * 比较两个Comparable类型的元素 将为null的元素看作是小于非null的元素
        * 
        * @param a 第一个可比较的参数，可以为null
        * @param b 第二个可比较的参数，可以为null
        * @return 一个负整数，当第一个参数小于第二个参数时；零，当两个参数相等时；正整数，当第一个参数大于第二个参数时
        */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T: Comparable<*>> compareNullable(a: T?, b: T?): Int {
            return when {
                // Identity comes first, so (null, null) gives 0; (null, 5) then gives -1 and (5,
                // null) gives 1.
                a === b -> 0
                a == null -> -1
                b == null -> 1
                else -> (a as Comparable<Any>).compareTo(b)
            }
        }

        @JvmStatic
        fun <T: Comparable<T>> naturalOrder(): Comparator<T> {
            @Suppress("UNCHECKED_CAST")
            return NaturalOrder as Comparator<T>
        }
    }
}
