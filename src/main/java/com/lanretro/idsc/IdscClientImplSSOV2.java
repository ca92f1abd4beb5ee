/*
 * Extends the base client to check sessions and accounts over the SSO and Oxygen services.
 * extendSession relies on fetchUserProfile, which clears both service clients' tokens and asks
 * Oxygen for the user's key to learn the user ID. Any failure there wipes the stored refresh token
 * and maps to a LoginResult, while SSL and timeout errors also broadcast a notice through
 * handleSslError and are rethrown. The account check and sign-up build a fresh SsoClient each time
 * from the machine ID and the configured SSO URL.
 */
package com.lanretro.idsc;

import android.content.Context;

import app.security.IdsafeUtils;

import com.lanretro.idsc.exception.AuthExpireException;
import com.lanretro.idsc.exception.IdscException;
import com.lanretro.idsc.exception.RatingThresholdException;
import com.lanretro.oxygen.rest.accounts.messages.Accounts;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

import oxygen.client.ApiResult;
import sso.client.ApiResponse;
import sso.client.SsoClient;

public class IdscClientImplSSOV2 extends IdscClientImpl {

    /**
     * @param context context of application
     */
    public IdscClientImplSSOV2(Context context) {
        super(context);
    }

    public final SsoClient newSsoClient() {
        return new SsoClient(getMachineId(), IdscProperties.getSsoURL());
    }

    /**
     * Get user profile from Oxygen
     *
     * @throws IOException, IdscException, AuthExpireException
     */
    public final void fetchUserProfile() throws IOException, IdscException, AuthExpireException {
        // The getters are called for their effect before the fields oxygenClient and nksClient are
        // used directly below.
        getOxygenClient();
        getNksClient();

        // Cached tokens are dropped so the request below does not run on previously held ones.
        oxygenClient.clearToken();
        nksClient.clearToken();

        ApiResult<Accounts.EncryptionKey> usersKey = null;
        try {
            usersKey = oxygenClient.getUsersKey();

            if (usersKey.getSuccess()) {
                // On success the entity ID from the key payload becomes this client's user ID.
                userId = usersKey.getPayload().getEntityId();
                return;
            } else {
                throw new IdscException("Get user profile failed");
            }
        } catch (IOException e) {
            // A missing auth challenge in the I/O error is reported as expired auth; any other I/O
            // error passes through unchanged.
            if (IdsafeUtils.isAuthChallengeMissing(e)) {
                throw new AuthExpireException("using ST access Oxygen server failed");
            } else {
                throw e;
            }
        }
    }

    /**
     * Refreshes the session by fetching the user profile; the refresh token is
     * cleared on any failure.
     */
    @Override
    public LoginResult extendSession() throws IOException, RatingThresholdException {
        // Every failure path sets the refresh token to an empty string, which in IdscPreference
        // also resets the session expire time to -1. Example: a plain IOException gives
        // NETWORK_ERROR, while AuthExpireException or IdscException give GET_LLT_FAILED.
        try {
            fetchUserProfile();
        } catch (SSLException e) {
            IdscPreference.setRefreshToken("");
            handleSslError(e);
        } catch (SocketTimeoutException e) {
            IdscPreference.setRefreshToken("");
            handleSslError(e);
        } catch (IOException e) {
            IdscPreference.setRefreshToken("");
            return LoginResult.NETWORK_ERROR;
        } catch (AuthExpireException e) {
            IdscPreference.setRefreshToken("");
            return LoginResult.GET_LLT_FAILED;
        } catch (RatingThresholdException e) {
            IdscPreference.setRefreshToken("");
            return LoginResult.REACH_RATING_THRESHOLD;
        } catch (IdscException e) {
            IdscPreference.setRefreshToken("");
            return LoginResult.GET_LLT_FAILED;
        }

        return LoginResult.SUCCESS;
    }

    public final void notifySslCertificateError() {
        IdsafeUtils.sendBroadcast(context, "com.lanretro.idsafe.sslcertificate.message");
    }

    public final void notifySslException() {
        IdsafeUtils.sendBroadcast(context, "com.lanretro.idsafe.sslexception.message");
    }

    /**
     * Picks the broadcast by looking for ExtCertPathValidatorException in the message text,
     * separating certificate failures from other SSL errors, then always rethrows the same
     * exception.
     */
    public final void handleSslError(IOException e) throws IOException {
        if (e.getMessage().contains("ExtCertPathValidatorException")) {
            notifySslCertificateError();
        } else {
            notifySslException();
        }
        throw e;
    }

    /**
     * <p>
     * Checks to see if the Norton Account exists.
     * </p>
     */
    @Override
    public boolean isNortonAccountExist(String nortonAccountUsername) throws IOException {
        ApiResponse apiResponse = newSsoClient().checkAccount(nortonAccountUsername);
        // A null response counts as the account not existing.
        return apiResponse != null && apiResponse.success;
    }

    @Override
    public boolean signUp(
            String nortonAccountUsername,
            String nortonAccountPassword,
            String firstName,
            String lastName,
            String country,
            Boolean offer) throws IOException, RatingThresholdException {
        // The device's default language is sent along with the form fields.
        String language = IdsafeUtils.defaultLanguage();
        SsoClient ssoClient = newSsoClient();

        ApiResponse apiResponse = null;
        try {
            apiResponse = ssoClient.createAccount(nortonAccountUsername, nortonAccountPassword, firstName, lastName,
                    country, language, offer);
        } catch (SSLException e) {
            handleSslError(e);
            throw e;
        } catch (RatingThresholdException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }

        // Returns false both for a null response and for one flagged unsuccessful; exceptions
        // propagate to the caller.
        return apiResponse != null && apiResponse.success;
    }

}
