/*
 * Exception signalling a failed decryption, with a default message when none is passed.
 */
package com.brarilia.passwordmanager.encryption

class DecryptionError @JvmOverloads constructor(message: String = "Decryption Error") :
    Exception(message)
