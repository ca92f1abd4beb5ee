/*
 * Specializes ResourceDocument for ActionAttributes, passing its Java class to the base
 * constructor.
 */
package api.model

class ActionAttributesAdapter : ResourceDocument<ActionAttributes>(ActionAttributes::class.java)
