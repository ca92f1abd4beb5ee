/*
 * Receives a Volley license-list response and forwards it to a LicensesListener after
 * deduplication, or forwards the Volley status code and message on error. deduplicateLicenses
 * keeps at most one unexpired license per product id, and LicenseUtils' synchronous fetch calls it
 * as well.
 */
package licensing;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarilia.common.backend.VolleyErrors;
import com.brarilia.common.licensing.models.restful.License;
import com.brarilia.common.licensing.models.restful.LicenseListResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Handles licensing responses and filters the received licenses
 */
public class LicensesResponseHandler implements Response.Listener<LicenseListResponse>, Response.ErrorListener {

    public LicensesListener callback;

    public LicensesResponseHandler(LicensesListener callback) {
        if (callback == null) {
            throw new IllegalArgumentException("passed callback shouldn't be null");
        }

        this.callback = callback;
    }

    @Override
    public void onResponse(LicenseListResponse response) {
        if (response != null) {
            List<License> licenses = response.getData();
            callback.onLicenses(deduplicateLicenses(licenses));
        } else {
            // A null body is reported as an error with code -1, not as an empty list.
            callback.onError(-1, "response is null");
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        callback.onError(VolleyErrors.getStatusCode(error), VolleyErrors.getErrorMessage(error));
    }

    public static List<License> deduplicateLicenses(List<License> licenseList) {
        HashMap<String, License> licensesMap = new HashMap<>();
        for (License license : licenseList) {
            /*
             * Keeps one license per product id, preferring the greater one; expired ones are not kept.
             */
            String productName = license.getProductId();

            new StringBuilder().append("product acronym: ").append(productName);

            // A license replaces the stored one only when compareTo ranks it greater. Its key is
            // cleared and its expiry moved to end of day before the expiry test, so rejected
            // candidates are modified too. Example: A, then a greater but expired B, leaves A
            // stored. An expired first license stores nothing, so a later lesser license for that
            // product can still be kept.
            if (!licensesMap.containsKey(productName) || license.compareTo(licensesMap.get(productName)) > 0) {
                license.clearKey();
                license.adjustExpirationToEndOfDay();
                if (isNotExpired(license)) {
                    licensesMap.put(productName, license);
                }
            }
        }

        new StringBuilder().append("processLicenses, licenses size: ").append(licensesMap.size());
        // The list follows HashMap iteration order, not input order.
        return new ArrayList<>(licensesMap.values());
    }

    /**
     * Checks whether a license hasn't exceeded its deadline
     *
     * @param license Restful licensing instance
     * @return boolean true, whenever license hasn't reached its end
     */
    public static boolean isNotExpired(License license) {
        Date currentDate = new Date();
        Date expirationDate = license.parseExpirationDate() != null ? new Date(license.parseExpirationDate().getTime()) : null;
        // A null expiration date counts as not expired, and a date equal to now still passes
        // because of >= 0.
        return expirationDate == null || expirationDate.compareTo(currentDate) >= 0;
    }

}
