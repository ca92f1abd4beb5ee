package api.model

/**
 * Each builder makes a fresh instance, runs setup on it and returns it. Nothing is shared between
 * calls.
 */
object DocumentBuilders {

    /**
     * Inside setup, configureData and configureMeta fill this document's data and meta.
     */
    fun buildAppEventDocument(setup: AppEventDocument.() -> Unit): AppEventDocument {
        val document = AppEventDocument()
        document.setup()  // Invoke the lambda on the document instance
        return document
    }

    fun buildAppInstanceDocument(setup: AppInstanceDocument.() -> Unit): AppInstanceDocument {
        val document = AppInstanceDocument()
        document.setup()
        return document
    }
    fun buildDeviceDocument(setup: DeviceAttributesSerializer.() -> Unit): DeviceAttributesSerializer {
        val document = DeviceAttributesSerializer()
        document.setup()  // Invoke the provided setup lambda to configure the document
        return document  // Return the configured instance of DeviceAttributesSerializer
    }
    /**
     * Named for app documents, but it builds and returns a TransactionAttributesSerializer.
     */
    fun buildAppDocument(setup: TransactionAttributesSerializer.() -> Unit): TransactionAttributesSerializer {
        val document = TransactionAttributesSerializer()
        document.setup()  // Invoke the provided setup lambda to configure the document
        return document  // Return the configured instance of TransactionAttributesSerializer
    }

    fun buildUserDocument(setup: UserResourceDescriptor.() ->Unit): UserResourceDescriptor{
        val document = UserResourceDescriptor()
        document.setup()  // Invoke the provided setup lambda to configure the document
        return document  // Return the configured instance of UserResourceDescriptor
    }
}
