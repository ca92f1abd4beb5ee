package sso.client;

import android.util.Pair;

import app.security.IdsafeUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanretro.idsc.exception.RatingThresholdException;
import com.lanretro.idsc.exception.UserAlreadyExistException;
import com.lanretro.idsc.exception.WeakPasswordException;
import com.lanretro.idsc.rest.client.ClientResponse;
import com.lanretro.idsc.rest.client.DefaultClientConfig;
import com.lanretro.idsc.rest.client.WebResource;
import com.lanretro.oxygen.rest.accounts.messages.SsoConsts;
import com.lanretro.util.ErrorLogger;
import com.lanretro.util.RestRequest;

import model.CreateAccountRequest;
import model.CreateAccountResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client for the account endpoints; every request URL starts with baseUrl.
 */
public class SsoClient {
  public final String baseUrl;
  public final String machineId;

  public static final SsoConsts.SsoId ssoConstants = SsoConsts.SsoId.newBuilder().build();
  /**
   * Only a 503 status combined with detail code 10 is reported as RatingThresholdException.
   */
  public final int rateLimitStatus = 503;
  public final int rateLimitCode = 10;

  /** Create Sso Client */
  public SsoClient(String machineId, String baseUrl) {
    this.machineId = machineId;
    this.baseUrl = baseUrl;
  }

  /** Build Query String */
  public static String buildQueryString(List<Pair<String, String>> queryParams) {
    // Keys and values are appended as given, each pair followed by "&": [(a,1),(b,2)] gives
    // "?a=1&b=2&", and an empty list gives "?".
    StringBuilder data = new StringBuilder();
    data.append("?");
    for (Pair<String, String> pair : queryParams) {
      data.append(pair.first);
      data.append("=");
      data.append(pair.second);
      data.append("&");
    }

    return data.toString();
  }

  /**
   * This is a generic post api.
   *
   * @param entity post entity.
   * @param urlPath url path
   * @param headers headers for post
   * @param responseType return type
   * @param <D> type for return data
   * @return ApiResponse
   * @throws IOException for any IO exception
   * @throws RatingThresholdException for rating threshold exception
   */
  public final <D> ApiResponse<D> post(
          Object entity,
          String urlPath,
          List<Pair<String, String>> headers,
          Class<D> responseType)
          throws IOException, RatingThresholdException {
    // Passes no query params. With a null entity this sends a GET, not a POST.
    return sendRequest(entity, urlPath, null, headers, responseType);
  }

  /**
   * This is a generic post api.
   *
   * @param entity post entity.
   * @param urlPath url path
   * @param queryParams query params
   * @param headers headers for post
   * @param responseType return type
   * @param <D> type for return data
   * @return ApiResponse
   * @throws IOException for any IO exception
   */
  public final <D> ApiResponse<D> sendRequest(
          Object entity,
          String urlPath,
          List<Pair<String, String>> queryParams,
          List<Pair<String, String>> headers,
          Class<D> responseType)
          throws IOException, RatingThresholdException {
    String urlstr = this.baseUrl;
    // A null urlPath requests baseUrl itself.
    if (urlPath != null) {
      urlstr = urlstr + urlPath;
    }
    if (queryParams != null) {
      urlstr += buildQueryString(queryParams);
    }

    WebResource resource = new WebResource(urlstr, new DefaultClientConfig());

    boolean contentTypeFound = false;
    String contentType = "";
    if (headers != null) {
      for (Pair<String, String> header : headers) {
        resource.header(header.first, header.second);
        // Matched case-insensitively. If several Content-Type headers are given, the last one
        // decides how the body is encoded.
        if ("Content-Type".equalsIgnoreCase(header.first)) {
          contentTypeFound = true;
          contentType = header.second;
        }
      }
    }

    Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    ClientResponse response;
    // Stays -1 until a status is read, so an IOException before any response is logged with -1.
    int code = -1;
    try {
      if (entity != null) {
        String data;
        if ("application/x-www-form-urlencoded".equalsIgnoreCase(contentType)) {
          // With a form content type, the entity must be a List of Pair<String, String>.
          data = encodeForm((List<Pair<String, String>>) entity);
        } else {
          data = gson.toJson(entity);
        }
        // JSON is declared only when the caller set no Content-Type header.
        if (!contentTypeFound) {
          resource = resource.type("application/json");
        }
        response = resource.accept("application/json").post(data.getBytes(StandardCharsets.UTF_8));
      } else {
        // A null entity sends a GET instead of a POST.
        response = resource.accept("application/json").get();
      }
      String.format(
              "    Received response from %s status: %d message %s",
              urlstr, code = response.getStatus(), response.getStatusMessage());

      // Only 200 counts as success; every other status, other 2xx codes included, takes the error
      // branch.
      if (code == 200) {
        // With a null responseType, a 200 yields null rather than an ApiResponse, so callers must
        // check for null.
        if (responseType != null) {
          InputStream inputStream = response.getEntityInputStream();
          try {
            final InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            D ret = gson.fromJson(reader, responseType);
            return new ApiResponse<>(true, ret, response.getStatus());
          } finally {
            // Closed even when JSON parsing throws.
            inputStream.close();
          }
        } else {
          return null;
        }
      } else {
        Integer detailStatusCode = response.getErrorCodeAsInt();
        int detailStatusValue = detailStatusCode;
        ErrorLogger.log(
                this.getClass().getName(),
                RestRequest.SSO.getType(),
                urlPath,
                code,
                detailStatusCode,
                null);
        // detailStatusCode == 580 means too weak password
        if (detailStatusValue == 580) {
          throw new WeakPasswordException("Too Week Password");
        }
        // Checked after code 580, so 580 takes precedence. Both 2108 and 2105 raise
        // UserAlreadyExistException.
        if (detailStatusValue == 2108 || detailStatusValue == 2105) {
          throw new UserAlreadyExistException("This account already exist");
        }
        // Needs both the 503 status and detail code 10; either one alone falls through to a failed
        // ApiResponse.
        if (code == rateLimitStatus && detailStatusValue == rateLimitCode) {
          throw new RatingThresholdException("The user has been rate limited");
        }
        return new ApiResponse<>(false, null, response.getStatus());
      }
    } catch (IOException e) {
      // Only IOException is logged and rethrown here. Exceptions thrown in the error branch
      // propagate after the error log above.
      ErrorLogger.logException(this.getClass().getName(), RestRequest.SSO.getType(), urlPath, code, e);
      throw e;
    }
  }

  /**
   * Create a new sso account
   *
   * @param firstName first name for the account
   * @param lastName last name for the account
   * @param emailAddress email address for the account
   * @param hashedPassword hashed password for the account
   * @param country country code for the account
   * @param recaptchaResponse captcha response for the account
   * @param addDefaultServices indicate to add default services or not
   * @return ApiResponse
   * @throws IOException for any IO exception
   * @throws RatingThresholdException for rating threshold exception
   */
  public ApiResponse<CreateAccountResponse> createAccount(
          String firstName,
          String lastName,
          String emailAddress,
          String hashedPassword,
          String country,
          String recaptchaResponse,
          Boolean addDefaultServices)
          throws IOException, RatingThresholdException {
    List<Map<String, Integer>> services = new ArrayList<>();
    // Must be non-null, because it is unboxed here.
    if (addDefaultServices) {
      Map<String, Integer> nis = new HashMap<>();
      nis.put("id", 1000);
      services.add(nis);
      Map<String, Integer> wiki = new HashMap<>();
      wiki.put("id", 1004);
      services.add(wiki);
    }

    CreateAccountRequest request =
            new CreateAccountRequest(
                    firstName,
                    lastName,
                    emailAddress,
                    hashedPassword,
                    country,
                    recaptchaResponse,
                    "",
                    "",
                    "",
                    "",
                    services,
                    false,
                    true,
                    "");

    List<Pair<String, String>> headers = new ArrayList<>();
    headers.add(new Pair<>("User-Agent", IdsafeUtils.getUserAgent()));
    headers.add(new Pair<>("x-Norton-SSO-Context-serviceId", ssoConstants.getOXYGENSERVICEID()));
    headers.add(new Pair<>("X-Symc-Machine-Id", this.machineId));
    // Sent as JSON, since no Content-Type header is set.
    return post(request, "/sso/api/account", headers, CreateAccountResponse.class);
  }

  /**
   * URL encode a key-value collection.
   *
   * @param params the collection to encode
   * @return the encoded result
   * @throws UnsupportedEncodingException if UTF-8 is not supported
   */
  public final String encodeForm(List<Pair<String, String>> params) throws UnsupportedEncodingException {
    // Puts "&" only between pairs: [("a b","1"),("c","&")] gives "a+b=1&c=%26", and an empty list
    // gives "".
    boolean next = true;
    StringBuilder sb = new StringBuilder();
    for (Pair<String, String> param : params) {
      if (next) {
        next = false;
      } else {
        sb.append("&");
      }
      sb.append(URLEncoder.encode(param.first, "UTF-8"));
      sb.append("=");
      sb.append(URLEncoder.encode(param.second, "UTF-8"));
    }

    return sb.toString();
  }

  /**
   * This is a generic head api.
   *
   * @param urlPath url path
   * @param headers headers for post
   * @param <D> type for return data
   * @return ApiResponse
   * @throws IOException for IO exception
   */
  public final <D> ApiResponse<D> sendHead(String urlPath, List<Pair<String, String>> headers)
          throws IOException {
    String urlstr = this.baseUrl;
    if (urlPath != null) {
      urlstr = urlstr + urlPath;
    }

    WebResource resource = new WebResource(urlstr, new DefaultClientConfig());
    if (headers != null) {
      for (Pair<String, String> header : headers) {
        resource.header(header.first, header.second);
      }
    }

    ClientResponse response = resource.head();

    int code = response.getStatus();
    // Only 200 counts as success; the body is always null for HEAD.
    if (code == 200) {
      return new ApiResponse<>(true, null, response.getStatus());
    } else {
      return new ApiResponse<>(false, null, response.getStatus());
    }
  }

  /**
   * Sends a HEAD request to /sso/api/account/{emailAddress}.
   *
   * @param emailAddress email address to check
   * @return checkAccount Object
   * @throws IOException for any IO exception
   */
  public ApiResponse<?> checkAccount(String emailAddress) throws IOException {
    List<Pair<String, String>> headers = new ArrayList<>();
    headers.add(new Pair<>("User-Agent", IdsafeUtils.getUserAgent()));
    headers.add(new Pair<>("x-Norton-SSO-Context-serviceId", ssoConstants.getOXYGENSERVICEID()));
    headers.add(new Pair<>("X-Symc-Machine-Id", this.machineId));
    // The email address becomes the last path segment exactly as given.
    return sendHead(String.format("%s/%s", "/sso/api/account", emailAddress), headers);
  }
}
