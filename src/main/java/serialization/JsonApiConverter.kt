package serialization

import annotations.ApiField
import annotations.ResourceType
import com.gustavofao.jsonapi.Models.Resource
import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.Modifier

/**
 * Writes a model of one of the given classes as a JSON:API document:
 * {"data":{"type":..,"id":..,"attributes":{..},"relationships":{name:{"data":{"type":..,"id":..}}}}}.
 * The type comes from @ResourceType, attribute names from @ApiField or else the field name; null
 * fields are left out, and a field holding a model becomes a relationship.
 */
class JsonApiConverter(vararg classes: Class<out Resource>) {
    private val types = classes.associateWith { it.getAnnotation(ResourceType::class.java)?.value }

    @Throws(JSONException::class)
    fun toJsonString(item: Resource): String = JSONObject().put("data", toData(item, true)).toString()

    private fun toData(item: Resource, withFields: Boolean): JSONObject {
        val type = types[item.javaClass] ?: throw JSONException("Unregistered model ${item.javaClass.name}")
        val data = JSONObject().put("type", type)
        val attributes = JSONObject()
        val relationships = JSONObject()
        for (field in item.javaClass.declaredFields) {
            if (Modifier.isStatic(field.modifiers) || field.isSynthetic) continue
            field.isAccessible = true
            val value = field.get(item) ?: continue
            val name = field.getAnnotation(ApiField::class.java)?.value ?: field.name
            when {
                name == "id" -> data.put("id", value)
                !withFields -> Unit
                value is Resource -> relationships.put(name, JSONObject().put("data", toData(value, false)))
                else -> attributes.put(name, JSONObject.wrap(value))
            }
        }
        if (attributes.length() > 0) data.put("attributes", attributes)
        if (relationships.length() > 0) data.put("relationships", relationships)
        return data
    }
}
