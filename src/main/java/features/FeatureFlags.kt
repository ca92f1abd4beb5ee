package features

/**
 * Which breach sources the security status refresh may query. All sources are on in this build.
 */
object FeatureFlags {
    fun isBrariliaBreachesEnabled() = true

    fun isHibpPasswordEnabled() = true

    fun isHibpUsernameEnabled() = true

    fun isHibpBreachesEnabled() = true
}
