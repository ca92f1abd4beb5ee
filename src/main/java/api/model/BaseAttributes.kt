package api.model

/**
 * Common supertype of the attribute classes a Resource can hold.
 */
abstract class BaseAttributes
