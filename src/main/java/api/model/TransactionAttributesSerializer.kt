package api.model

/**
 * Binds ResourceDocument to TransactionAttributes for single-resource documents; unlike the
 * internal deserializer, it is public.
 */
class TransactionAttributesSerializer : ResourceDocument<TransactionAttributes>(TransactionAttributes::class.java)
