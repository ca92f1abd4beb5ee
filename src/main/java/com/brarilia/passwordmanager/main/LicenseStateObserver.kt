/*
 * Whenever the observed license list emits a non-null value, reports the license type read from
 * LicensingHelper (not from the list itself) to tracking; null emissions are ignored.
 */
package com.brarilia.passwordmanager.main

import androidx.lifecycle.Observer
import com.brarilia.common.licensing.models.restful.License
import com.brarilia.passwordmanager.licensing.LicensingHelper
import com.brarilia.passwordmanager.tracking.Tracking

class LicenseStateObserver : Observer<List<License>> {

    override fun onChanged(licenses: List<License>?) {
        licenses?.let {
            Tracking.trackLicense(LicensingHelper.licenseType)
        }
    }
}
