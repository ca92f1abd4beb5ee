package com.brarilia.passwordmanager.autofill

import android.content.Context
import app.signature.SignatureHasher

/**
 * Checks the app that asks for autofill: it must be installed with readable signing certificates.
 */
object PackageVerifier {

    /**
     * first: whether the package is verified; second: its signature hash, the key its domain
     * mappings are stored and looked up under.
     */
    fun resultFromVerifiedPackage(context: Context, packageName: String): Pair<Boolean, String?> {
        val hash = SignatureHasher.getSignatureHash(context, packageName)
        return Pair(hash.isNotEmpty(), hash.takeIf { it.isNotEmpty() })
    }
}
