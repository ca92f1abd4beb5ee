package app.model

import com.brarilia.passwordmanager.data.models.abstractModels.jsonParser
import com.google.gson.JsonElement
import timber.log.Timber

abstract class JsonStringParser {

    /**
     * Always the base class name, even when read through a subclass.
     */
    val className: String = JsonStringParser::class.java.simpleName

    open fun parseJson(json: String): JsonElement {
        return jsonParser.parse(json)
    }

    /** Logs a field that could not be decrypted or parsed; the caller keeps its defaults. */
    fun reportError() {
        Timber.e("%s: record field could not be read", className)
    }
}
