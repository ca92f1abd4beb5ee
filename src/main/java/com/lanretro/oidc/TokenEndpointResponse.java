/*
 * Gson target for the token_endpoint field of an OpenID configuration document.
 */
package com.lanretro.oidc;

import com.google.gson.annotations.SerializedName;

public class TokenEndpointResponse {

  @SerializedName("token_endpoint")
  String tokenEndpoint;
}
