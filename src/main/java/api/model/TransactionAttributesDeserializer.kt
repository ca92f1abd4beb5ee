package api.model

/**
 * Binds ResourceArrayDocument to TransactionAttributes, passing its Class object because generic
 * types are erased.
 */
internal class TransactionAttributesDeserializer : ResourceArrayDocument<TransactionAttributes>(TransactionAttributes::class.java)
