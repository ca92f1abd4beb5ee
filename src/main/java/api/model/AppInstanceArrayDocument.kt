/*
 * Document holding a list of app instance resources.
 */
package api.model

class AppInstanceArrayDocument : ResourceArrayDocument<AppInstanceAttributes>(AppInstanceAttributes::class.java) {
}
