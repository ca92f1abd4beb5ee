/*
 * Carries the outcome of a license check as a plain mutable object: a success flag, the licenses
 * found, an optional error kind and whether the data came from a cache. Both constructors set the
 * flag and the list. Only the three-argument constructor sets the error, so the two-argument form
 * leaves it null.
 */
package com.brarilia.common.licensing.events;

import com.brarilia.common.licensing.models.restful.License;

import java.util.List;

public class CheckLicensingResultsEvent {

    /**
     * Starts as false, and only setFromCache changes it, so a cached result must be marked after
     * construction.
     */
    public boolean fromCache = false;
    public List<License> licenses;
    public boolean success;
    public ErrorType error;

    public CheckLicensingResultsEvent(boolean success, List<License> licenses) {
        this.licenses = licenses;
        this.success = success;
    }

    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    public CheckLicensingResultsEvent(boolean success, ErrorType error, List<License> licenses) {
        this.licenses = licenses;
        this.success = success;
        this.error = error;
    }

    public enum ErrorType {
        IAB("iab_error"),
        UNKNOWN("unknown"),
        INVALID_OAUTH_TOKEN("invalid_oauth_token"),
        BACKEND_QUERY_LICENSES("backend_query_licenses_error"),
        BACKEND_PROCESS_PURCHASE("backend_process_purchase_error"),
        BACKEND_EXPIRED_LICENSE("backend_expired_licenses"),
        BACKEND_INVALID_PURCHASE("backend_invalid_purchase"),
        ASSOCIATED_OTHER_EMAIL("associated_other_email")
        ;;
        /**
         * Holds the lowercase code string that each constant passes in.
         */
        private String errorType;

        ErrorType(String errorType) {
            this.errorType = errorType;
        }
    }
}
