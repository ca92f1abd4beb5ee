/*
 * Combines Typed and Annotated, adding a name string property.
 */
package app.reflect

interface Named<T> : Typed<T>, Annotated {

    val name: String
}
