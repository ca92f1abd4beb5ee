/*
 * Binds the resource document base to the UserAttributes payload class.
 */
package api.model

class UserResourceDescriptor : ResourceDocument<UserAttributes>(UserAttributes::class.java)
