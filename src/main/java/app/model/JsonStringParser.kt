package app.model

import com.brarilia.passwordmanager.data.models.abstractModels.jsonParser
import com.google.gson.JsonElement

abstract class JsonStringParser {

    /**
     * Always the base class name, even when read through a subclass.
     */
    val className: String = JsonStringParser::class.java.simpleName

    open fun parseJson(str: String): JsonElement {
        return jsonParser.parse(str)
    }
}
