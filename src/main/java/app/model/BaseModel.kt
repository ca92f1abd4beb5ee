package app.model

/**
 * Base of the record models that are stored as JSON.
 */
abstract class BaseModel
