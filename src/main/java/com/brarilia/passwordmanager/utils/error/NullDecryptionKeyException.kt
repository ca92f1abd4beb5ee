/*
 * Marker exception with no message, so callers can only tell it apart by its type.
 */
package com.brarilia.passwordmanager.utils.error

class NullDecryptionKeyException : Exception()
