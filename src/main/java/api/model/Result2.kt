/*
 * Outcome type: Success wraps a value with code and message, and Error carries status and problem
 * details.
 */
package api.model

sealed class Result2<out T : Any> {
    data class Success<out T : Any>(val result: T, val code: String = "", val message: String = "") : Result2<T>()
    /**
     * Extending Result2<Nothing> lets one Error fit any Result2<T>, since T is declared out.
     */
    data class Error(val status: String,
                     val detail:String = "",
                     val code: String = "",
                     val title: String = "",
                     val extraHeaders: Map<String, String> = emptyMap()): Result2<Nothing>()
}
