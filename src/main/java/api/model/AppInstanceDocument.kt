/*
 * Single-resource document whose data carries app instance attributes.
 */
package api.model

class AppInstanceDocument() : ResourceDocument<AppInstanceAttributes>(AppInstanceAttributes::class.java) {

}
