package app.authenticator.model

/** The name most screens use for the authenticator record. */
typealias Authenticator = Authenticator2
