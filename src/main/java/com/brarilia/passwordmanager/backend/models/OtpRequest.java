package com.brarilia.passwordmanager.backend.models;

/**
 * getCallback reports whether the request asked for approval.
 */
public interface OtpRequest {
    String getRequestId();

    String getAccountId();

    String getDomain();

    String getDevice();

    boolean getCallback();
}
