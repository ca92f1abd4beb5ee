/*
 * RPC service exposing one API object, whose getSSOAccount method reads the stored SSO account and
 * its OIDC tokens and returns them to the caller as JSON. Trusted certificates for the RPC layer
 * come from the Base64 keys saved in SSO preferences. Every collaborator is obtained through the
 * SsoFactory singleton, so replacing that instance changes all of them.
 */
package com.lanretro.crossappsso;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.lanretro.oidc.OidcTokens;
import com.lanretro.rpc.RpcService;

import java.util.Arrays;
import java.util.List;

public class AccountApiService extends RpcService {
    @NonNull
    @Override
    public List<Object> getApiObjects() {
        return Arrays.asList(new ApiHandler(this));
    }

    @Nullable
    @Override
    public List<byte[]> getTrustedCertificates() {
        return SsoFactory.getInstance().newPreferences(this).getTrustedKeys();
    }

    public static class AccountPayload {
        @SerializedName("account")
        private SsoAccount account;
        @SerializedName("oidc_token_info")
        private OidcTokens oidcTokenInfo;

        public AccountPayload(SsoAccount account, OidcTokens oidcTokenInfo) {
            this.account = account;
            this.oidcTokenInfo = oidcTokenInfo;
        }
    }

    public static class ApiHandler {

        public final Context appContext;

        public ApiHandler(Context context) {
            // Keeps only the application context, so the handler does not hold on to the service
            // instance passed in.
            appContext = context.getApplicationContext();
        }

        @ApiMethod(name = "getSSOAccount")
        public void getSSOAccount(@NonNull JsonArray params,
                                  @NonNull ResponseListener listener) {
            SsoAccountManager accountManager = SsoFactory.getInstance().newAccountManager(appContext);
            SsoAccount account = accountManager.getAccount();
            // Only the ID token and the refresh token are filled in; the last two token fields are
            // left null.
            OidcTokens oidcTokenInfo = new OidcTokens(accountManager.getOidcToken(), accountManager.getOidcTokenSecret(), null, null);
            // Gson uses the @SerializedName names, giving the keys account and oidc_token_info; by
            // Gson's default settings a null account or null field is left out of the JSON.
            JsonElement response = new Gson().toJsonTree(new AccountPayload(account, oidcTokenInfo));
            listener.onResponse(0, response, true);
        }
    }
}
