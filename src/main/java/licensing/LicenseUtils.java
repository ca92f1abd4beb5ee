/*
 * Builds license objects locally and exchanges licensing data with the backend over Volley.
 * decodePurchaseInfo turns a Base64 JSON string into LicenseInfo, and buildLicense fills a JSON
 * template with a computed expiration date. walletSubscribe posts a purchase and reports through
 * WalletResponseHandler. fetchLicenses queries asynchronously through LicensesResponseHandler,
 * while fetchLicensesSync blocks on a RequestFuture. Both fetch paths end in
 * LicensesResponseHandler.deduplicateLicenses, and every request goes onto the queue that
 * RequestQueueHolder returns for the given context.
 */
package licensing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import prefs.AccessTokenUtil;
import com.android.volley.toolbox.RequestFuture;
import com.brarilia.common.backend.BackendEnvironment;
import com.brarilia.common.licensing.models.billing.Purchase2;
import com.brarilia.common.licensing.models.billing.SkuDetails2;
import com.brarilia.common.licensing.models.restful.License;
import com.brarilia.common.licensing.models.restful.LicenseListResponse;
import com.brarilia.common.licensing.utils.ProductType;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import network.GsonRequest;
import network.JsonBodyRequest;
import network.RequestQueueHolder;
import purchase.LicenseInfo;
import wallet.WalletRequest;
import wallet.WalletResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class LicenseUtils {

    /**
     * Decodes a Base64 encoded JSON purchase info; returns null when it is malformed
     */
    public static LicenseInfo decodePurchaseInfo(String superSerializedString) {
        try {
            // Base64.decode throws IllegalArgumentException on bad Base64 input, and the catch
            // below turns that into a null result, just as it does for malformed JSON.
            String serializedLicense = new String(Base64.decode(superSerializedString, Base64.DEFAULT));
            return new Gson().fromJson(serializedLicense, LicenseInfo.class);
        } catch (JsonSyntaxException | IllegalArgumentException jsonx) {
            new StringBuilder().append("decodePurchaseExtraInfo => malformed json string: ").append(superSerializedString);
            return null;
        }
    }

    public static License createLicense(String productAcronym, boolean isEvaluation) {
        // A null expDate makes buildLicense keep its 30-day default expiration.
        return buildLicense(productAcronym, isEvaluation, null);
    }

    public static License buildLicense(String productAcronym, boolean isEvaluation, String expDate) {
        SimpleDateFormat format = License.iso8601format;
        /* Default expiration date */
        String convertedExpDate = format.format(new Date(System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 30))); //exp date is 30 days from now
        if (expDate != null) {
            try {
                // expDate is read with License.serverFormat and rewritten in iso8601format; a
                // ParseException leaves the 30-day default in place instead of failing.
                Date date = License.serverFormat.parse(expDate);
                convertedExpDate = format.format(date.getTime());
            } catch (ParseException ex) {
            }
        }

        // The three values go into the template verbatim: the acronym as the app id, the
        // expiration date, and "eval" or "paid". The runtime of 240 months and the devices_limit
        // of 1 are fixed.
        String licenseJson = String.format("{\"relationships\": " +
                        "{\"app\": {\"data\": {\"type\": \"apps\", \"id\": \"%s\"}}, " +
                        "\"user\": {\"data\": {\"type\": \"users\", \"id\": 0}}}, " +
                        "\"attributes\": " +
                        "{\"runtime_unit\": \"months\", \"expiration_date\": \"%s\", \"key\": \"\", \"devices_limit\": 1, \"runtime\": 240, \"type\": \"%s\"}, " +
                        "\"type\": \"licenses\", \"id\": \"generated-at-purchase\"}", productAcronym, convertedExpDate, isEvaluation ? "eval" : "paid");
        try {
            return new Gson().fromJson(licenseJson, License.class);
        } catch (JsonSyntaxException ex) {
            return null;
        }
    }

    public static void walletSubscribe(Context context, Purchase2 purchase, SkuDetails2 skuDetails,
            String accessToken, ProductType productType, boolean qsync, WalletCallback walletCallback) {

        // The same handler object is passed as both the success listener and the error listener,
        // so the WalletCallback hears the outcome of either path.
        WalletResponseHandler walletResponseHandler = new WalletResponseHandler(context, accessToken, walletCallback);
        WalletRequest requestBody = new WalletRequest(context, purchase, skuDetails,
                accessToken, productType, qsync);

        String requestUrl = BackendEnvironment.sslBaseUrl + "processWalletSubscription";
        JsonBodyRequest<WalletResponse> request = new JsonBodyRequest<>(
                requestUrl,
                requestBody,
                WalletResponse.class,
                walletResponseHandler,
                walletResponseHandler,
                5000
        );
        RequestQueueHolder.getQueue(context).add(request);
    }

    public static String fetchLicenses(Context mContext, LicensesListener licensesListener) {
        String accessToken = AccessTokenUtil.getAccessToken();
        // The URL is built from the base URL with "/android" removed. It is returned even when the
        // token is empty and no request is queued.
        String requestUrl = String.format("%s%s/?access_token=%s", BackendEnvironment.sslBaseUrl.replace("/android", ""),
                "licenses", accessToken);

        // TextUtils.isEmpty also treats null as empty; in that case nothing is sent and
        // licensesListener is never called.
        if (!TextUtils.isEmpty(accessToken)) {
            Class clazz = LicenseListResponse.class;
            LicensesResponseHandler licenseResponseHandler = new LicensesResponseHandler(licensesListener);

            GsonRequest licenseRequest = new GsonRequest<>(
                    requestUrl,
                    clazz,
                    licenseResponseHandler,
                    licenseResponseHandler);

            RequestQueueHolder.getQueue(mContext).add(licenseRequest);
        }

        return requestUrl;
    }

    public static QueryResult<List<License>> fetchLicensesSync(@NonNull Context mContext, @NonNull String status,
            @NonNull String accessToken) {
        if (TextUtils.isEmpty(accessToken)) {
            return new QueryResult.Error<>(-1, "empty oauth token");
        }

        String requestUrl = String.format("%s%s?filter[status]=%s&access_token=%s",
                BackendEnvironment.sslBaseUrl.replace("/android", ""),
                "licenses", status, accessToken);

        // The future serves as both listeners so this thread can wait on it. Volley delivers
        // responses on the main thread, so calling this from the main thread would only end at the
        // 15-second timeout.
        RequestFuture<LicenseListResponse> licenseRequestFuture = RequestFuture.newFuture();
        new StringBuilder().append("requestUrl= ").append(requestUrl);
        GsonRequest licenseRequest = new GsonRequest<>(
                requestUrl,
                LicenseListResponse.class,
                licenseRequestFuture,
                licenseRequestFuture);

        RequestQueueHolder.getQueue(mContext).add(licenseRequest);
        try {
            LicenseListResponse response = licenseRequestFuture.get(15, TimeUnit.SECONDS);
            // Applies the same deduplication as the asynchronous path; a null data list throws
            // inside it and is reported by the general catch.
            List<License> licenses = LicensesResponseHandler.deduplicateLicenses(response.getData());
            return new QueryResult.Success<>(licenses);
        } catch (InterruptedException e) {
            // Every failure maps to an Error with code -1, told apart only by its message.
            return new QueryResult.Error<>(-1, "operation interrupted");
        } catch (ExecutionException e) {
            return new QueryResult.Error<>(-1, "operation execution exception");
        } catch (TimeoutException e) {
            return new QueryResult.Error<>(-1, "operation timed out");
        } catch (Exception e) {
            return new QueryResult.Error<>(-1, "operation general error " + e.getMessage());
        }
    }

}
