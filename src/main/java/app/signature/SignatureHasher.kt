/*
 * Builds a text fingerprint of an installed package's signing certificates by hashing each one
 * with SHA-1 and joining the Base64 results with colons.
 */
package app.signature

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object SignatureHasher {

    @JvmStatic
    @JvmOverloads
    fun getSignatureHash(ctx: Context, packageName: String = ctx.packageName): String {

        try {

            val packageInfo = ctx.packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNATURES)

            // With several certificates the entries keep the order the package manager returns;
            // Base64.DEFAULT ends each encoding with a line break, which stays before its colon.
            val signatures: Array<Signature> = packageInfo.signatures
            val buff = StringBuilder()

            for (signature in signatures) {

                val digest = MessageDigest.getInstance("SHA1")
                digest.update(signature.toByteArray())

                buff.append(Base64.encodeToString(digest.digest(), Base64.DEFAULT))
                buff.append(":")
            }

            // Drops the trailing colon after the last entry; with no signatures the result is an
            // empty string.
            if (buff.isNotEmpty()) {
                buff.setLength(buff.length - 1)
            }

            return buff.toString()

        } catch (e: PackageManager.NameNotFoundException) {

            return ""

        } catch (e: NoSuchAlgorithmException) {

            return ""
        }
    }
}
