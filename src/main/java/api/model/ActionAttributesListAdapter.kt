/*
 * Specializes ResourceArrayDocument for ActionAttributes, passing its Java class to the base
 * constructor.
 */
package api.model

class ActionAttributesListAdapter : ResourceArrayDocument<ActionAttributes>(ActionAttributes::class.java)
