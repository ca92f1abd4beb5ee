/*
 * Turns a Volley license list reply into a call on a LicensesListener, reducing the raw licenses
 * to at most one valid license per product id. onResponse passes the reply data through
 * processLicenses and hands the result to onLicenses. A null reply and a Volley failure are both
 * reported through onError instead. The constructor rejects a null callback, so every later
 * callback call has a receiver.
 */
package com.brarilia.passwordmanager.licensing

import licensing.LicensesListener
import com.android.volley.Response
import com.android.volley.VolleyError
import com.brarilia.common.backend.VolleyErrors
import com.brarilia.common.licensing.models.restful.License
import com.brarilia.common.licensing.models.restful.LicenseListResponse
import com.brarilia.passwordmanager.backend.ErrorHandler
import timber.log.Timber

class LicenseListResponseListener(private val callback: LicensesListener?) : Response.Listener<LicenseListResponse?>, Response.ErrorListener {
    init {
        if (callback == null) {
            throw IllegalArgumentException("passed callback shouldn't be null")
        }
    }

    /**
     * Keeps, for each productId, the highest-comparing license that passes
     * LicensingHelper.isLicenseValid. For example, if the stored license for product X compares
     * above a later one for X, the later one is skipped. A license that fails the validity check
     * never replaces the one already stored. Null input yields an empty list.
     */
    private fun processLicenses(licenses: List<License>?): List<License> {
        Timber.tag(TAG).d("processLicenses, licenses size: %s", licenses?.size)

        val licensesByType: MutableMap<String, License> = HashMap()

        licenses?.run {
            for (newLicense in this) {
                val product = newLicense.productId
                Timber.tag(TAG).d("product acronym: %s", product)

                val hasLicense = licensesByType.containsKey(product)
                if (hasLicense && newLicense < licensesByType[product]!!) {
                    // keep the license already stored when it compares higher
                    continue
                }

                newLicense.clearKey()
                newLicense.adjustExpirationToEndOfDay()

                if (LicensingHelper.isLicenseValid(newLicense)) {
                    licensesByType[product] = newLicense
                }
            }
        } ?: return licensesByType.values.toList()

        Timber.tag(TAG).d("processLicenses finished, licenses size: %s", licensesByType.size)

        return ArrayList(licensesByType.values)
    }

    override fun onResponse(response: LicenseListResponse?) {
        response?.let {
            val rawLicenses = response.data

            callback?.onLicenses(processLicenses(rawLicenses))
        } ?: callback?.onError(-1, "response is null")
    }

    override fun onErrorResponse(error: VolleyError?) {
        ErrorHandler.handleRequestFailure(error)

        error?.let {
            callback?.onError(VolleyErrors.getStatusCode(error), VolleyErrors.getErrorMessage(error))
        } ?: callback?.onError(520, "")
    }

    companion object {
        private val TAG: String = LicenseListResponseListener::class.java.simpleName
    }
}
