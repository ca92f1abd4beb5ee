package annotations

/**
 * The JSON:API resource type a model class stands for, e.g. "users".
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ResourceType(val value: String)
