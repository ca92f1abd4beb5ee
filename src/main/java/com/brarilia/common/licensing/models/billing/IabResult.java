/*
 * Pairs a billing response code with a readable message. Success means a code of exactly zero, and
 * any other code counts as a failure.
 */
package com.brarilia.common.licensing.models.billing;

import com.brarilia.common.licensing.utils.IabHelper;

public class IabResult {

    public int responseCode;
    public String message;

    public IabResult(int responseCode, String message) {
        this.responseCode = responseCode;

        // A null or blank message is replaced by IabHelper's description of the code; otherwise
        // that description is appended. For example, "done" becomes "done (response:
        // <description>)".
        if (message != null && message.trim().length() != 0) {
            this.message = message + " (response: " + IabHelper.getResponseDescription(responseCode) + ")";
        } else {
            this.message = IabHelper.getResponseDescription(responseCode);
        }
    }

    public String getMessage() {
        return message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public boolean isSuccess() {
        return responseCode == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
