package app.util.compare

import java.util.Comparator

open class MaxComparisons: Comparisons() {
    companion object {
        /**
         * 返回两个对象中较大的一个
         * 
         * @param a 第一个要比较的对象
         * @param b 第二个要比较的对象
         * @param comparator 用于比较两个对象的 `Comparator`
         * @return 这两个对象中较大的一个：如果第一个参数大于或等于第二个参数，则返回第一个参数；否则返回第二个参数
         */
        @JvmStatic
        fun <T> maxWithOrThrow(a: T, b: T, comparator: Comparator<in T>): T {
            // >= keeps a on ties, so for equal elements the first argument is returned.
            return if (comparator.compare(a, b) >= 0) a else b
        }
    }
}
