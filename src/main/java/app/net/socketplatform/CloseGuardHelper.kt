/*
 * Wraps the platform's CloseGuard through reflection, so code can register an object as open and
 * later ask for a warning if it was never closed. create looks up all three methods once. open
 * then yields a guard instance or null, and that instance is passed back to warnIfOpen. Every
 * reflective failure is swallowed, so callers only ever see null or false.
 */
package app.net.socketplatform

import java.lang.reflect.Method

// Reflective access to dalvik.system.CloseGuard; the methods are null when it is unavailable.
class CloseGuardHelper(
  val getMethod: Method?,
  val openMethod: Method?,
  val warnIfOpenMethod: Method?) {

  /**
   * Returns null when getMethod is missing or when either reflective call throws.
   */
  fun open(closer: String): Any? {
    if (getMethod != null) {
      try {
        val closeGuardInstance = getMethod.invoke(null)
        // If openMethod is null here, the NullPointerException from !! is caught below and open
        // returns null.
        openMethod!!.invoke(closeGuardInstance, closer)
        return closeGuardInstance
      }
      catch (_: Exception) { }
    }
    return null
  }

  /**
   * Returns true only when warnIfOpen was invoked without throwing; a null instance gives false.
   */
  fun warnIfOpen(closeGuardInstance: Any?): Boolean {
    var warned = false
    if (closeGuardInstance != null) {
      try {
        warnIfOpenMethod!!.invoke(closeGuardInstance)
        warned = true
      }
      catch (_: Exception) { }
    }
    return warned
  }

  companion object {
    fun create(): CloseGuardHelper {
      var getMethod: Method? = null
      var openMethod: Method? = null
      var warnIfOpenMethod: Method? = null
      try {
        val closeGuardClass = Class.forName("dalvik.system.CloseGuard");
        getMethod = closeGuardClass.getMethod("get")
        openMethod = closeGuardClass.getMethod("open", *arrayOf(String::class.java))
        warnIfOpenMethod = closeGuardClass.getMethod("warnIfOpen")
      }
      catch (_: Exception) {
        getMethod = null;
        openMethod = null;
        warnIfOpenMethod = null;
      }

      return CloseGuardHelper(getMethod, openMethod, warnIfOpenMethod)
    }
  }
}
