/*
 * Static store for the signed-in account's identity, tokens and per-account counters. setContext
 * must run first: it sets the context, rate limiter, SSO manager and token session, migrates a
 * valid legacy account into the SSO manager, and writes the SSO host, machine ID and user agent.
 * Username and GUID live on the shared SsoAccount and fall back to the vault's NAInterface when
 * empty; changes to them or to the refresh token are saved on the main thread. Counters, lock
 * time, user ID and crypto settings go to the private idsc.prefs file under keys combined with the
 * account GUID, so each account keeps its own values.
 */
package com.lanretro.idsc;

import android.content.Context;
import android.content.SharedPreferences;

import app.security.IdsafeUtils;
import app.security.RateLimiter;

import com.google.common.base.Strings;
import com.lanretro.android.mid.FingerprintManager;
import com.lanretro.crossappsso.SsoAccount;
import com.lanretro.crossappsso.SsoAccountManager;
import com.lanretro.crossappsso.SsoPreferences;
import com.lanretro.idsc.deprecated.dsp.LegacyAccountManager;
import com.lanretro.idsc.exception.AuthExpireException;
import com.lanretro.idsc.exception.RatingThresholdException;
import com.lanretro.mobile.idsc.shared.util.AsyncHandler;
import com.lanretro.mobile.idsc.shared.util.Utils;
import com.lanretro.oidc.OidcTokenStore;
import com.lanretro.oidc.OidcTokens;
import com.lanretro.vault.NAInterface;
import com.lanretro.vault.VaultManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class IdscPreference {

    public static final String TAG = IdscPreference.class.getSimpleName();
    public static RateLimiter rateLimiter;
    /**
     * Set only by setContext; every accessor that calls checkContext throws NullPointerException
     * while it is null.
     */
    public static Context context;
    /**
     * Holds the last token delivered by getAccountAccessToken; starts empty.
     */
    public static String accessToken = "";
    public static OidcTokens oidcSession;
    public static SsoAccountManager ssoManager;
    public static SsoAccount crossAppAccount;

    public interface AccessTokenCallBack {
        public void onSuccess(String accessToken);

        public void onFailure(Exception e);
    }

    public static SsoAccount getCrossAppAccount() {
        return crossAppAccount;
    }

    public static OidcTokens getOidcSession() {
        return oidcSession;
    }

    public static SsoAccountManager getSsoManager() {
        return ssoManager;
    }

    public static String cacheAccessToken(String token) {
        accessToken = token;
        return token;
    }

    public static Context getContext() {
        return context;
    }

    public static String getTag() {
        return TAG;
    }

    public static void checkContext() {
        if (null == context) {
            throw new NullPointerException("Context is null. Please setContext(Context) first.");
        }
    }

    /**
     * Reads from the vault's NAInterface, not from the cached accessToken field; throws
     * NullPointerException when no NAInterface is set.
     */
    public static String getAccessToken() {
        NAInterface accountHelper = VaultManager.Companion.getInstance().getNaInterface();
        checkNaInterface(accountHelper);
        return accountHelper.getAccessToken();
    }

    /**
     * Requests an access token and reports the result to the callback.
     *
     * @param callBack
     */
    public static void getAccountAccessToken(final AccessTokenCallBack callBack) {

        // The rate limiter is checked before any request; when it denies, the callback fails with
        // a RatingThresholdException naming the limit and no token request is made.
        if (!rateLimiter.tryAcquire()) {
            callBack.onFailure(new RatingThresholdException(String.format(
                    "Get Access Token Threshold Reached: %d", rateLimiter.getLimit())));
            return;
        }
        // Requests an OIDC token with the openid, email, read, write and web-session scopes; the
        // callback below maps each outcome to the caller's callback.
        ssoManager.requestOidcToken("openid email " + "idsc_read idsc_write open_web_session", new OidcTokenStore.RefreshCallback() {
            @Override
            public void onExpired() {
                // Expiry is broadcast with the action that IdscAuthExpiredReceiver listens for,
                // then reported as AuthExpireException.
                IdsafeUtils.sendBroadcast(IdscPreference.getContext(), "com.lanretro.idsafe.authexpire.message");
                callBack.onFailure(new AuthExpireException());
            }

            @Override
            public void onError() {
                callBack.onFailure(new IOException());
            }

            @Override
            public void onSuccess(String token) {
                // A successful token is cached in accessToken before the caller is told.
                cacheAccessToken(token);
                callBack.onSuccess(token);
            }
        });

    }

    public static String getIdToken() {
        return ssoManager.getOidcToken();
    }

    /**
     * A fixed value of 5 rather than one read from preferences.
     */
    public static int getMaxIncorrectPINLoginAttempts() {
        return 5;
    }

    public static String getNA() {
        checkContext();
        // The SsoAccount username wins; only a null or empty one triggers the NAInterface lookup.
        String na = crossAppAccount.getUsername();
        if (Strings.isNullOrEmpty(na)) {
            NAInterface helper = VaultManager.Companion.getInstance().getNaInterface();
            checkNaInterface(helper);
            na = helper.getNA();
        }
        return na;
    }

    public static String getNAVaultCryptoAlg() {
        checkContext();
        final SharedPreferences sp = context.getSharedPreferences("idsc.prefs", Context.MODE_PRIVATE);
        // The key is the GUID followed by the suffix; an unset value reads as an empty string,
        // while getNAVaultMD below defaults to sha256.
        final String key = getNaGuid() + "na_vault_crypto_alg";
        return sp.getString(key, "");
    }

    public static String getNAVaultMD() {
        checkContext();
        final SharedPreferences sp = context.getSharedPreferences("idsc.prefs", Context.MODE_PRIVATE);
        final String key = getNaGuid() + "na_vault_md";
        return sp.getString(key, "sha256");
    }

    public static String getNaGuid() {
        checkContext();
        String naGuid = crossAppAccount.getAccountGuid();
        if (Strings.isNullOrEmpty(naGuid)) {
            NAInterface helper = VaultManager.Companion.getInstance().getNaInterface();
            checkNaInterface(helper);
            naGuid = helper.getNAGuid();
        }
        return naGuid;
    }

    public static int getPasswordFailCount() {
        checkContext();
        SharedPreferences sp = context.getSharedPreferences("idsc.prefs", Context.MODE_PRIVATE);
        // Here the GUID is appended after the prefix, unlike the crypto keys, so this key must
        // stay in step with setPasswordFailCount; an unset count reads as 0.
        String key = "password_fail_count" + getNaGuid();
        return sp.getInt(key, 0);
    }

    public static int getPinFailCount() {
        checkContext();
        SharedPreferences sp = context.getSharedPreferences("idsc.prefs", Context.MODE_PRIVATE);
        String key = "pin_fail_count" + getNaGuid();
        return sp.getInt(key, 0);
    }

    public static String getRedirectURI() {
        checkContext();
        SharedPreferences sp = context.getSharedPreferences("idsc.prefs", Context.MODE_PRIVATE);
        // Not keyed by account, so one redirect URI is shared by all accounts.
        return sp.getString("sso_redirect_uri", "");
    }

    public static String getRefreshToken() {
        checkContext();
        // Read from the SSO manager, not from the oidcSession.refreshToken field that
        // setRefreshToken writes.
        return ssoManager.getOidcTokenSecret();
    }

    public static long getSessionExpireTime() {
        checkContext();
        SharedPreferences sp = context.getSharedPreferences("idsc.prefs", Context.MODE_PRIVATE);
        // Shared across accounts; -1 means no time is stored, and setRefreshToken writes -1 when
        // the token is cleared.
        return sp.getLong("session_expire_time", -1);
    }

    public static long getUserId() {
        checkContext();
        SharedPreferences sp = context.getSharedPreferences("idsc.prefs", Context.MODE_PRIVATE);
        String naGuid = getNaGuid();
        String key = naGuid + "na_user_id";
        // Returns -1 when no user ID was stored for this GUID.
        return sp.getLong(key, -1L);
    }

    public static long getVaultPasswordLockTime() {
        checkContext();
        SharedPreferences sp = context.getSharedPreferences("idsc.prefs", Context.MODE_PRIVATE);
        String key = "vault_password_lock_time" + getNaGuid();
        // Returns 0 when no lock time is stored.
        return sp.getLong(key, 0);
    }

    public static void checkNaInterface(NAInterface interf) {
        if (null == interf) {
            throw new NullPointerException("NAInterface is not initilized!");
        }
    }

    /**
     * Only String, Long, Boolean and Integer values are stored; any other type, including null,
     * throws RuntimeException before anything is written. commit writes synchronously, so the
     * value is persisted when this returns.
     */
    public static <T> void putPreference(String key, T value) {
        checkContext();
        SharedPreferences sp = context.getSharedPreferences("idsc.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            throw new RuntimeException("TODO: add type support");
        }
        editor.commit();
    }

    /**
     * Does nothing until setContext has created ssoManager; the posted save reads the account and
     * session as they are when it runs on the main thread, not when it was posted.
     */
    public static void notifyAccountChanged() {
        if (null != ssoManager) {
            AsyncHandler.postInMainThread(new Runnable() {
                @Override
                public void run() {
                    getSsoManager().saveAccount(getCrossAppAccount(), getOidcSession());
                }
            });
        }
    }

    public static void setContext(Context argContext) {
        context = argContext;
        // Each call replaces the rate limiter, SSO manager and token session, so earlier limiter
        // counts and session fields held only in memory are dropped.
        rateLimiter = new RateLimiter();
        ssoManager = new SsoAccountManager(context);
        oidcSession = new OidcTokens();

        LegacyAccountManager.setContext(argContext);

        // A valid legacy account is copied into a new SsoAccount with its refresh token, saved
        // through the SSO manager, then cleared so the migration happens only once.
        if (LegacyAccountManager.hasValidAccount()) {
            crossAppAccount = new SsoAccount();
            crossAppAccount.setAccountGuid(LegacyAccountManager.getNaGuid());
            crossAppAccount.setUsername(LegacyAccountManager.getNA());
            oidcSession.refreshToken = LegacyAccountManager.getRefreshToken();
            ssoManager.saveAccount(crossAppAccount, oidcSession);
            LegacyAccountManager.clearAccount();
        } else {
            crossAppAccount = ssoManager.getAccount();
        }

        if (crossAppAccount == null) {
            crossAppAccount = new SsoAccount();
            crossAppAccount.setUsername(getNA());
            crossAppAccount.setAccountGuid(getNaGuid());
            oidcSession.refreshToken = getRefreshToken();
        } else if (Strings.isNullOrEmpty(oidcSession.refreshToken)) {
            oidcSession.refreshToken = ssoManager.getOidcTokenSecret();
        }
        String hostName;
        try {
            // The SSO host comes from the configured SSO URL; a malformed URL falls back to a
            // fixed host name.
            hostName = (new URL(IdscProperties.getSsoURL())).getHost();
        } catch (MalformedURLException mue) {
            hostName = "login.norton.com";
        }
        SsoPreferences ssoPreferences = new SsoPreferences(context);
        ssoPreferences.setSsoHostName(hostName);
        ssoPreferences.setMachineId(FingerprintManager.getInstance().getMid().toString());
        ssoPreferences.setUserAgent(IdsafeUtils.getUserAgent());
    }

    public static void setNA(String username) {
        // Usernames are stored lowercased, so getNA returns the lowercased form when it was set
        // this way.
        crossAppAccount.setUsername(Utils.toLowerCase(username));
        notifyAccountChanged();
    }

    public static void setNAVaultMD(String md) {
        final String key = getNaGuid() + "na_vault_md";
        putPreference(key, md);
    }

    public static void setNaAndUserIdPair(long userId) {
        // The key is the prefix plus the lowercased username, so names that differ only in case
        // share one entry.
        String naAndUserIdPair = "na_oid_pair_" + getNA().toLowerCase();
        putPreference(naAndUserIdPair, userId);

    }

    public static void setNaGuid(String naGuid) {
        crossAppAccount.setAccountGuid(naGuid);
        notifyAccountChanged();
    }

    public static void setNaVaultCryptoAlg(String alg) {
        final String key = getNaGuid() + "na_vault_crypto_alg";
        putPreference(key, alg);
    }

    public static void setPasswordFailCount(int pwFailedCount) {
        String key = "password_fail_count" + getNaGuid();
        putPreference(key, pwFailedCount);
    }

    public static void setPinFailCount(Integer pinFailCount) {
        String key = "pin_fail_count" + getNaGuid();
        putPreference(key, pinFailCount);
    }

    public static void setRedirectURI(String redirectUri) {
        putPreference("sso_redirect_uri", redirectUri);
    }

    public static void setRefreshToken(String refreshToken) {
        // Updates only the in-memory session; a null or empty token also resets the stored session
        // expire time to -1 before the account is saved.
        oidcSession.refreshToken = refreshToken;

        if (refreshToken == null || "".equalsIgnoreCase(refreshToken)) {
            setSessionExpireTime(-1);
        }
        notifyAccountChanged();
    }

    public static void setSessionExpireTime(long time) {
        putPreference("session_expire_time", time);
    }

    public static void setUserId(long userId) {
        // Must match the key built in getUserId: GUID first, then the suffix.
        String key = getNaGuid() + "na_user_id";
        putPreference(key, userId);
    }

    public static void setVaultPasswordLockTime(long lockTime) {
        final String key = "vault_password_lock_time" + getNaGuid();
        putPreference(key, lockTime);
    }

}
