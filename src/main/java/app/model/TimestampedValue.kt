/*
 * Pairs a mutable value of type T with its modification time string.
 */
package app.model

abstract class TimestampedValue<T>(var value: T, var modifiedAt: String) : BaseModel() {
}
