/*
 * Token set returned by the token endpoint and stored for each requester. Through SkipInJson and
 * AnnotatedFieldExclusion, a Gson built by the factory leaves accessToken and expiresIn out, while
 * a Gson without the strategy handles all four fields.
 */
package com.lanretro.oidc;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class OidcTokens {
    public OidcTokens() {}

    public OidcTokens(String idToken, String refreshToken, String accessToken, String expiresIn) {
        this.idToken = idToken;
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
    }

    @SerializedName("id_token")
    public String idToken;

    @SerializedName("refresh_token")
    public String refreshToken;

    @SerializedName("access_token")
    @SkipInJson
    public String accessToken;

    @SerializedName("expires_in")
    @SkipInJson
    public String expiresIn;

    public static class AnnotatedFieldExclusion implements ExclusionStrategy {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // A Gson built with this strategy ignores any field that carries SkipInJson, when
            // reading and when writing.
            return f.getAnnotation(SkipInJson.class) != null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> ignored) {
            return false;
        }
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface SkipInJson {}
}
