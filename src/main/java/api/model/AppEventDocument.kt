/*
 * Single-resource document whose data carries app event attributes.
 */
package api.model

class AppEventDocument() : ResourceDocument<AppEventAttributes>(
    AppEventAttributes::class.java
) {

}
