package annotations

/**
 * The JSON:API attribute name of a model field, where it differs from the field name.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiField(val value: String)
