/*
 * Decides the current session's licensing tier and verifies in-app purchases against an RSA public
 * key. The first license in the session's licensing repository sets the reported type and product
 * id, and expiry is checked by parsing each license's expiration date. Purchase checks run from
 * isPurchaseValid through verifyPurchase to verifyPurchaseData. That method builds the key from
 * two stored parts, each XORed byte-wise with the package name, then checks the signature over the
 * purchase's original JSON. A separate property tells whether enough time has passed since the
 * last licensing check.
 */
package com.brarilia.passwordmanager.licensing

import android.util.Base64
import app.di.AppComponentHolder
import com.android.billingclient.api.Purchase
import com.brarilia.common.licensing.models.restful.License
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.BuildConfig
import com.brarilia.passwordmanager.PManagerApplication
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

object LicensingHelper {

    /**
     * A null or empty license list both give FREE through getLicenseType.
     */
    val licenseType: LicensingTracking.LicenseType
        get() = getLicenseType(AppComponentHolder.getSessionComponent().licensingRepo.licensesLiveData.value?.firstOrNull())

    /**
     * Null while no licenses are loaded.
     */
    val activeLicenseId: String?
        get() {
            val licenses = AppComponentHolder.getSessionComponent().licensingRepo.licensesLiveData.value
            return licenses?.firstOrNull()?.getProductId()
        }

    /**
     * Maps the type of the given license to a LicenseType; FREE when the license or its type is missing or unknown.
     */
    fun getLicenseType(license: License?): LicensingTracking.LicenseType {
        // Comparisons are exact and case-sensitive, so a type such as "Paid" falls through to
        // FREE.
        val licenseType = license?.getType()
        if (licenseType == "paid") {
            return LicensingTracking.LicenseType.PAID
        } else if (licenseType == "eval") {
            return LicensingTracking.LicenseType.EVAL
        }

        return LicensingTracking.LicenseType.FREE
    }

    /**
     * Generates a PublicKey instance from a string containing the Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IOException
     */
    @Throws(IOException::class)
    fun parsePublicKey(encodedPublicKey: String): PublicKey {
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which is not caught
            // here.
            val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
            val keyFactory = KeyFactory.getInstance("RSA")
            // The decoded bytes must be an X.509 SubjectPublicKeyInfo encoding; anything else
            // raises InvalidKeySpecException.
            return keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            // "RSA" is guaranteed to be available.
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            val msg = "Invalid key specification: $e"
            throw IOException(msg)
        }

    }

    fun hasProBenefits(licenses: List<License>?): Boolean {
        // This return comes before the flavor check, so a null list gives false even on the beta
        // flavor.
        if (licenses == null) {
            return false
        }
        var isProVersion = false
        for (license in licenses) {
            // A license qualifies when its type is present, is not "free", and its expiration date
            // has not passed.
            isProVersion = !license.getType().isNullOrEmpty() && license.getType() != "free" && isLicenseValid(
                license
            )
            Timber.tag(TAG)
                .d("getLicense check " + "license " + license + ", license matched? " + isProVersion)
        }

        Timber.tag(TAG)
            .d("hasProBenefits $isProVersion")
        // The beta flavor reports pro benefits whenever a list is given.
        return isProVersion || BuildConfig.FLAVOR.equals("beta", ignoreCase = true)
    }

    fun isLicenseValid(license: License): Boolean {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        val isValid: Boolean
        val dateString = license.getAttributes().getExpirationDate()
        Timber.tag(TAG)
            .d("Date in license obj: $dateString")
        // Text that does not match the pattern makes parse throw ParseException.
        val expirationDate = sdf.parse(license.getAttributes().getExpirationDate())
        if (expirationDate != null) {
            // evaluate expiration date
            val today = Date()
            // Only a date strictly before now fails, so an expiration equal to the current instant
            // still counts as valid.
            isValid = !expirationDate.before(today)
            Timber.tag(TAG)
                .d("isLicenseValid currentDate: $today, expirationDate: $expirationDate")
        } else {
            // no expiration date counts as valid
            isValid = true
        }

        Timber.tag(TAG)
            .d("isLicenseValid $isValid")
        return isValid
    }

    fun isPurchaseValid(purchase: Purchase): Boolean {
        return verifyPurchase(purchase)
    }

    fun verifyPurchase(purchase: Purchase): Boolean {
        val signedData = purchase.originalJson
        val signature = purchase.signature

        return verifyPurchaseData(signedData, signature)
    }

    fun verifyPurchaseData(signedData: String?, signature: String?): Boolean {
        // Missing or empty input is logged to Crashlytics as a non-fatal exception and reported as
        // unverified instead of throwing.
        if (signedData == null || signedData.length == 0 || signature == null || signature.length == 0) {
            FirebaseCrashlytics.getInstance()
                .recordException(RuntimeException("Purchase could not be verified - missing data"))
            return false
        }
        // The halves are transformed separately and joined as text, which is valid Base64 only if
        // the first half's decoded length is a multiple of three, leaving no padding in the
        // middle.
        var base64Key = transformWithPackageName(encodedPublicKeyPart)
        base64Key += transformWithPackageName("dRAxa0BPz2bZZzUSDORDKJwQnqb5a0PK2Ml/4AmQweLo1pWmYiz5jvgobokeRBRdES7IeHRqcG3rQreH4qCJbH4QV3QFvqyx2f+1+oRoGSZEsdQRETmQOyQXxTS4MPQgLuFbZvxHJIttl/fQ/FAOIk6Lkm1xZW1g")
        // A key that fails to parse throws IOException here rather than returning false.
        val key = parsePublicKey(base64Key)
        return verifySignature(key, signedData, signature)
    }

    /**
     * Decodes without line breaks, XORs with the package name, and re-encodes; XOR with the same
     * key undoes itself, so applying it twice restores the original bytes.
     */
    fun transformWithPackageName(base64Key: String): String {
        return Base64.encodeToString(
            Base64.decode(base64Key, Base64.NO_WRAP).xorWithKey(
                PManagerApplication.instance.packageName
            ),
            Base64.NO_WRAP
        )
    }

    fun ByteArray.xorWithKey(key: String): ByteArray {
        var i = 0
        val length = this.size
        while (i < length) {
            // Byte i is XORed with the package-name character at i modulo the name's length; with
            // a 10-character name, byte 23 uses character 3. The receiver array is changed in
            // place and returned.
            this[i] = (this[i].toInt() xor key[i % key.length].toInt()).toByte()
            i++
        }
        return this
    }

    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey    public key associated with the developer account
     * @param signedData   signed data from server
     * @param signatureStr signature
     * @return true if the data and signature match
     */
    fun verifySignature(
        publicKey: PublicKey, signedData: String,
        signatureStr: String
    ): Boolean {
        var signature: ByteArray? = null
        try {
            // A signature that is not valid Base64 counts as a failed verification.
            signature = Base64.decode(signatureStr, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return false
        }

        try {
            val sig = Signature.getInstance("SHA1withRSA")
            sig.initVerify(publicKey)
            // Kotlin encodes the text as UTF-8, so the signature must cover the UTF-8 form of the
            // JSON.
            sig.update(signedData.toByteArray())
            if (!sig.verify(signature)) {
                return false
            }
            return true
        } catch (e: NoSuchAlgorithmException) {
            // "SHA1withRSA" is guaranteed to be available.
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
        } catch (e: SignatureException) {
        }

        // Reached when the key is unusable or verification raises a signature error; both are
        // reported as failure rather than propagated.
        return false
    }

    val isLicensingCheckNeeded: Boolean
        get() {
            val context = PManagerApplication.instance
            // With a 24-hour interval and a last check 25 hours ago, 25 ≥ 24 makes a check due,
            // provided setup is complete.
            return (AppPreferences.isSetupComplete(context)
                    && System.currentTimeMillis() - LicensingCheckStore.getLastCheckTimestamp(
                context
            )
                    >= LicensingCheckInterval.getCheckIntervalMillis())
        }

    enum class SubscriptionType(val skuId: String, val runtimeMonths: Int, val subscriptionType: String) {
        YEARLY("pasm0", 12, "yearly"), MONTHLY("sku_pwm_monthly", 1, "monthly");


        companion object {
            /**
             * Any id other than the two entries throws, so callers must pass a known product id.
             */
            fun fromSkuId(skuId: String): SubscriptionType {
                if (skuId == YEARLY.skuId) {
                    return YEARLY
                } else if (skuId == MONTHLY.skuId) {
                    return MONTHLY
                }

                throw RuntimeException("SKU not found")
            }
        }
    }

    val TAG = LicensingHelper::class.java.simpleName

    /**
     * Filled once in init, keyed by the two subscription product ids.
     */
    val skuTypes = HashMap<String, String>()

    /**
     * First half of the key in transformed form; it becomes key material only after
     * transformWithPackageName.
     */
    internal val encodedPublicKeyPart = "U+1sDFF7b3tLqDjnhH52bnNhbWLsYGhlQuFuZyzjd2hyqthaEuPr1urqMfLcwPOmPIm9nNr2BUJcioRsRkLO6PHk29LKdRjDrZ1PHjCGwG6f8S6quLTPQ8uTzPxV0FUkjutbU4DmX/C+6BcGYVUiPhaA/dwZ0XLDidNkWkmBO7DCQaoxYR+TndsKZRTjcEsZHdjpwBmPUpoY4fjoSSPpm8yqk/xZdc6taGpxFydi"

    init {
        skuTypes[SubscriptionType.YEARLY.skuId] = "pasm0"
        skuTypes[SubscriptionType.MONTHLY.skuId] = "pasm0"
    }
}
