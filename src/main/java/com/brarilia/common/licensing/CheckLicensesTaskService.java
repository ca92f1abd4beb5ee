/*
 * Runs a background license check scheduled through GcmNetworkManager and reports the outcome on
 * the default EventBus. onRunTask accepts only the "checkLicensesTag" task and unpacks the product
 * inputs from the task extras. It then gets OAuth data from the concrete subclass and hands
 * everything to the static checkLicenses. That method runs LicensingChecker and turns its result
 * into events and a GcmNetworkManager result code. The public fields hold the inputs of the latest
 * run and are overwritten on each run.
 */
package com.brarilia.common.licensing;

import android.content.Context;
import android.os.Bundle;

import events.CheckStartedEvent;
import app.model2.NamedFlag;

import com.brarilia.common.licensing.events.CheckLicensingResultsEvent;
import com.brarilia.common.licensing.utils.ProductType;
import com.brarilia.common.licensing.utils.SubscriptionType;
import com.brarilia.oauth2.model.listener.OAuthDataHolder;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import java.io.Serializable;
import java.util.HashMap;

import de.greenrobot.event.EventBus;

/**
 * Checks licenses in the background and posts a {@link CheckLicensingResultsEvent} with the result.
 */
@Deprecated
public abstract class CheckLicensesTaskService extends GcmTaskService {

    /**
     * Both maps are replaced only when their extra is present. A run without that extra keeps the
     * map from the previous run, or the empty initial map.
     */
    public HashMap<String, String> products = new HashMap<>();
    public HashMap<String, ProductType> skuToProductMap = new HashMap<>();
    public String productAcronym;
    public String brariliaEmail;
    public ProductType productType;

    /**
     * Maps the checker's result. Success posts a results event with the licenses and returns
     * RESULT_SUCCESS. An ASSOCIATED_OTHER_EMAIL failure posts a NamedFlag carrying the failure
     * message instead of a results event, and any other failure posts a failed results event with
     * its error type. Every non-success path returns RESULT_FAILURE, and a result that is neither
     * Success nor Failure posts nothing.
     */
    public static int checkLicenses(Context context, HashMap<String, String> products, HashMap<String, ProductType> skuToProductMap,
                                     String productAcronym, ProductType productType, OAuthDataHolder oAuthHolder, String brariliaEmail) {
        LicensingChecker.LicensingResult result = LicensingChecker.check(context, products, skuToProductMap, productAcronym, productType, oAuthHolder, brariliaEmail);
        if (result instanceof LicensingChecker.LicensingResult.Success) {
            LicensingChecker.LicensingResult.Success successResult = (LicensingChecker.LicensingResult.Success) result;
            CheckLicensingResultsEvent licensingResultsEvent = new CheckLicensingResultsEvent(true, null, successResult.getLicenses());
            licensingResultsEvent.setFromCache(successResult.getValid());
            EventBus.getDefault().post(licensingResultsEvent);
            return GcmNetworkManager.RESULT_SUCCESS;
        } else if (result instanceof LicensingChecker.LicensingResult.Failure) {
            LicensingChecker.LicensingResult.Failure failureResult = (LicensingChecker.LicensingResult.Failure) result;
            if (failureResult.getErrorType() == CheckLicensingResultsEvent.ErrorType.ASSOCIATED_OTHER_EMAIL) {
                EventBus.getDefault().post(new NamedFlag(failureResult.getMessage()));
            } else {
                CheckLicensingResultsEvent licensingResultsEvent = new CheckLicensingResultsEvent(false, failureResult.getErrorType(), null);
                EventBus.getDefault().post(licensingResultsEvent);
            }
        }
        return GcmNetworkManager.RESULT_FAILURE;
    }

    @Override
    public int onRunTask(TaskParams taskParams) {

        // Any other tag returns RESULT_FAILURE without posting any event, not even
        // CheckStartedEvent.
        if (taskParams.getTag().equals("checkLicensesTag")) {

            // Posted before the extras are validated, so listeners may see a start event followed
            // directly by an UNKNOWN failure when extras are missing.
            EventBus.getDefault().post(new CheckStartedEvent());
            // Retrieve params
            Bundle params = taskParams.getExtras();
            if (params != null) {
                // Setting the app's class loader lets getSerializable rebuild the app's own
                // classes, such as the ProductType values in the SKU map.
                params.setClassLoader(getClassLoader());
            } else {
                CheckLicensingResultsEvent licensingResultsEvent = new CheckLicensingResultsEvent(false,
                            CheckLicensingResultsEvent.ErrorType.UNKNOWN, null);
                EventBus.getDefault().post(licensingResultsEvent);
                return GcmNetworkManager.RESULT_FAILURE;
            }

            Serializable inSerializableProducts = params.getSerializable("extra_products");
            if (inSerializableProducts != null) {
                products = (HashMap<String, String>) inSerializableProducts;
            }
            Serializable inSerializableSkuToProductMap = params.getSerializable("extra_sku_to_product_map");
            if (inSerializableSkuToProductMap != null) {
                skuToProductMap = (HashMap<String, ProductType>) inSerializableSkuToProductMap;
            }
            productAcronym = params.getString("extra_acronym");
            // brariliaEmail defaults to "". productAcronym and the product type have no default and
            // are required by the check below.
            brariliaEmail = params.getString("extra_brarilia_email", "");
            String productTypeStr = params.getString("extra_product_type");
            // getInt returns 0 when the extra is missing, so the subscription type is then built
            // with runtime 0.
            int subscriptionRuntime = params.getInt("extra_subscription_runtime");

            if (products == null || productAcronym == null || productTypeStr == null) {
                CheckLicensingResultsEvent licensingResultsEvent = new CheckLicensingResultsEvent(false,
                        CheckLicensingResultsEvent.ErrorType.UNKNOWN, null);
                EventBus.getDefault().post(licensingResultsEvent);
                return GcmNetworkManager.RESULT_FAILURE;
            }

            productType = new ProductType(productTypeStr);
            productType.setSubscriptionType(new SubscriptionType(subscriptionRuntime));

            OAuthDataHolder oAuthDataHolder = getOAuthHolder();

            return checkLicenses(this, products, skuToProductMap, productAcronym, productType, oAuthDataHolder, brariliaEmail);
        }

        return GcmNetworkManager.RESULT_FAILURE;
    }

    /**
     * Supplied by the concrete subclass and called once per accepted run, only after the extras
     * pass validation.
     */
    public abstract OAuthDataHolder getOAuthHolder();
}
