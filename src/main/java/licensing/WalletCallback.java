/*
 * Reports a wallet subscription either through onResult with the backend's processed flag, or
 * through onFailure with a status code and message.
 */
package licensing;

/**
 * LicenseUtils#walletSubscribe operation callback
 */
public interface WalletCallback {

    void onResult(boolean success);

    void onFailure(int statusCode, String errorMessage);
}
