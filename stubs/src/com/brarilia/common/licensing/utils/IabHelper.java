// Stand-in for the Play Store in-app billing v3 helper (the store's billing service is not available
// here). Billing is unavailable: setup fails, no inventory, no purchase, so every check answers unpaid.
package com.brarilia.common.licensing.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brarilia.common.licensing.models.billing.IabException;
import com.brarilia.common.licensing.models.billing.IabResult;
import com.brarilia.common.licensing.models.billing.Inventory;
import com.brarilia.common.licensing.models.billing.Purchase2;

import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface InventoryListener {
        void onInventoryQueried(IabResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(IabResult result, Purchase2 purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context context) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onSetupFinished(unavailable());
    }

    public boolean isSetupDone() {
        return false;
    }

    /**
     * Billing is never set up here, so this throws IabException; the library throws
     * IllegalStateException for any query made before setup is done.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        throw new IabException(unavailable());
    }

    /**
     * In this stub the listener is answered at once with the unavailable result and a null
     * inventory, where the library would throw IllegalStateException.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    InventoryListener listener) throws IabAsyncInProgressException {
        listener.onInventoryQueried(unavailable(), null);
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
                                   PurchaseListener listener, String extraData) throws IabAsyncInProgressException {
        listener.onPurchaseFinished(unavailable(), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }

    public static String getResponseDescription(int code) {
        return code == 0 ? "OK" : code == BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE ? "Billing Unavailable" : "Error " + code;
    }

    private static IabResult unavailable() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
    }
}
