/*
 * Stores floats in one flat buffer whose length is the product of the shape. reshape allocates a
 * new buffer and copies the leading values that fit, so [2,3] to [4] keeps the first 4 of 6, and
 * [2] to [3] adds a trailing 0.
 */
package tensor

import java.lang.System.arraycopy
import kotlin.math.min

class FloatTensor(shape: IntArray) {
    private var shape: IntArray = shape
    private var size: Int = product(shape)
    private var data: FloatArray = FloatArray(size)

    /**
     * reshape replaces this array, so a reference kept from before goes stale.
     */
    fun getData() = data

    fun getDim(i: Int) = shape[i]

    fun getRank() = shape.size

    fun reshape(shape: IntArray) {
        this.shape = shape
        val newSize = product(shape)
        val newArr = FloatArray(newSize)
        arraycopy(data, 0, newArr, 0, min(size, newSize))
        data = newArr
        size = newSize
    }

    companion object {
        // Multiplies all dimensions; an empty shape cannot be reduced.
        private fun product(shape: IntArray): Int {
            if (shape.isEmpty()) {
                throw UnsupportedOperationException("Empty array can't be reduced.")
            }
            var prod = shape[0]
            var i = 1
            while (i <= shape.lastIndex) {
                prod *= shape[i]
                ++i
            }
            return prod
        }
    }
}
