/*
 * Wraps an outcome: Success with a result, or coded Error.
 */
package licensing

sealed class QueryResult<out T : Any> {
    data class Success<T : Any>(val result: T) : QueryResult<T>()

    data class Error(val code: Int, val message: String) : QueryResult<Nothing>()
}
