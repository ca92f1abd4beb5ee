/*
 * Contract for a breach record keyed by guid that holds raw bytes.
 */
package app.breach.model

interface EncryptedPasswordBreach {
    var guid: String
    var value: ByteArray
}
