/*
 * Wraps an IabResult in a checked exception whose message is the result's message. The
 * constructors that take an int and a string build the IabResult first, and the forms without a
 * cause chain to the two-argument one with a null cause.
 */
package com.brarilia.common.licensing.models.billing;

public class IabException extends Exception {

    IabResult mResult;

    public IabException(IabResult result) {
        this(result, null);
    }

    public IabResult getResult() {
        return mResult;
    }

    public IabException(int responseCode, String message) {
        this(new IabResult(responseCode, message));
    }

    public IabException(IabResult result, Exception cause) {
        super(result.getMessage(), cause);
        mResult = result;
    }

    public IabException(int responseCode, String message, Exception cause) {
        this(new IabResult(responseCode, message), cause);
    }
}
