/*
 * Masks displayed text by showing the first few characters as typed and every later one as a
 * bullet, wrapping the source in MaskedSequence instead of copying it.
 */
package mask

import android.text.method.PasswordTransformationMethod
import android.view.View

class MaskingTransformationMethod(
    private val visibleChars: Int = 3
) : PasswordTransformationMethod() {

    override fun getTransformation(source: CharSequence, view: View?): CharSequence {
        return MaskedSequence(source, visibleChars)
    }

    class MaskedSequence(
        private val source: CharSequence?,
        private val visibleCount: Int
    ) : CharSequence {

        override fun get(index: Int): Char {
            return if (source.isNullOrEmpty()) '\u0000' else {
                if (index < visibleCount) source[index] else '\u2022'
            }
        }

        override val length: Int
            get() = source?.length ?: 0

        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence {
            // Builds the masked slice char by char through get, so subSequence(2, 5) of "secret"
            // with 3 visible gives "c••".
            return source?.subSequence(startIndex, endIndex)?.let { sub -> String(CharArray(sub.length) { get(startIndex + it) }) }.orEmpty()
        }
    }
}
