/*
 * Looks up Throwable's addSuppressed and getSuppressed by reflection once, when SuppressionMethods
 * is first used. addSuppressed invokes the found method on cause and does nothing if it was not
 * found.
 */
package util.exceptions

import java.lang.reflect.Method
import kotlin.random.Random

open class ThrowableUtils {

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        SuppressionMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    /**
     * Returns the shared default generator; it is open so subclasses can supply another.
     */
    open fun createRandom(): Random = Random.Default

    object SuppressionMethods {
        val addSuppressedMethod: Method?
        val getSuppressedMethod: Method?

        init {
            val throwableMethods = Throwable::class.java.methods
            addSuppressedMethod = throwableMethods.find { method ->
                method.name == "addSuppressed" && method.parameterTypes.single() == Throwable::class.java
            }
            getSuppressedMethod = throwableMethods.find { method ->
                method.name == "getSuppressed"
            }
        }
    }
}
