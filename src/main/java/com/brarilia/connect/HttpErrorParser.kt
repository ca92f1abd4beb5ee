/*
 * Turns a Retrofit HttpException into a Result2.Error by reading its error body as JSON. A body
 * with an "errors" array is mapped from the first ErrorList entry. Any other JSON object is read
 * as an OAuthError and combined with the HTTP status code and message. Response headers starting
 * with x-brarilia travel along as extraHeaders. A missing body, non-object JSON, an empty errors
 * array or a parse failure all fall through to a minimal error that has only a status and a title.
 */
package com.brarilia.connect

import api.model.ErrorList
import api.model.OAuthError
import api.model.Result2
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import retrofit2.HttpException

internal object HttpErrorParser {
    fun parseHttpError(httpException: HttpException): Result2.Error {
        val httpErrorResponse = httpException.response()
        if (httpErrorResponse !== null) {
            val errorBody = httpErrorResponse.errorBody()
            if (errorBody !== null) {
                // Only x-brarilia headers are kept, matched case-insensitively, keyed in lowercase,
                // with just the first value of each.
                val headers = httpErrorResponse.headers().toMultimap()
                       .filter { it.key.startsWith("x-brarilia", true) }
                       .mapKeys { it.key.toLowerCase() }
                       .mapValues { it.value.firstOrNull().orEmpty() }
                // string() consumes the body, so it can be read only once; content is reused for
                // parsing and for the log messages.
                val content = errorBody.string()
                try {
                    val gson = Gson()
                    val jsonParser = JsonParser()
                    // Malformed JSON throws JsonSyntaxException here, which is caught below and
                    // leads to the fallback.
                    val jsonElement = jsonParser.parse(content)
                    if (jsonElement.isJsonObject) {
                        val jsonObject = jsonElement.asJsonObject
                        // Only the first entry of the errors array is reported; later entries are
                        // dropped.
                        if (jsonObject.has("errors")) {
                            val errors = gson.fromJson(jsonElement, ErrorList::class.java)
                            // An empty or null errors list skips this return and reaches the
                            // fallback, which carries no headers.
                            if (errors.errors.orEmpty().any()) {
                                val error = errors.errors.orEmpty().first()
                                return Result2.Error(
                                    status = error.status,
                                    detail = error.detail,
                                    code = error.code ?: "",
                                    title = error.title,
                                    extraHeaders = headers
                                )
                            }
                        } else {
                            // Here status comes from the HTTP code, not the body; a 401 with error
                            // "invalid_grant" gives status "401" and code "invalid_grant".
                            val error = gson.fromJson(jsonElement, OAuthError::class.java)
                            return Result2.Error(
                                status = httpException.code().toString(),
                                detail = error.errorDescription.orEmpty(),
                                code = error.error.orEmpty(),
                                title = httpException.message(),
                                extraHeaders = headers
                            )
                        }
                    }
                } catch (ex: JsonSyntaxException) {
                    ConnectClient.logger.error("HttpExceptionParser","error parsing response from server ($content)")
                } catch (ex: Exception) {
                    ConnectClient.logger.error("HttpExceptionParser","general error ($content)")
                }
            }
        }
        // The fallback omits detail, code and extraHeaders.
        return Result2.Error(
            status = httpException.code().toString(),
            title = httpException.message()
        )
    }
}
