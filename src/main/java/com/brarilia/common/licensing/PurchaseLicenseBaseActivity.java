/*
 * Base activity for buying a subscription through an IabHelper: onCreate creates the helper and
 * copies the subclass's SKUs, onResume starts setup, and a successful setup queries inventory for
 * those SKUs and passes it to onInventoryLoaded. launchPurchaseFlow starts a "subs" purchase
 * carrying a cached payload; the result comes back through onActivityResult, which must reach the
 * helper for onPurchaseFinished to be called. A purchase reaches onPurchaseSucceeded only when its
 * developer payload equals the cached one. onDestroy disposes the helper and sets it to null, and
 * the callbacks check for that null.
 */
package com.brarilia.common.licensing;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.brarilia.common.activities.BaseFragmentActivity;
import com.brarilia.common.licensing.models.billing.IabResult;
import com.brarilia.common.licensing.models.billing.Inventory;
import com.brarilia.common.licensing.models.billing.Purchase2;
import com.brarilia.common.licensing.utils.IabHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.brarilia.passwordmanager.BuildConfig;

/**
 * Class used for manual in-app purchases.
 */
public abstract class PurchaseLicenseBaseActivity extends BaseFragmentActivity implements
        IabHelper.OnIabSetupFinishedListener, IabHelper.InventoryListener, IabHelper.PurchaseListener {

    /**
     * Generated once by getPayload and reused both for each purchase flow and for the match check.
     */
    public String payload;
    public List<String> skus = new ArrayList<>();
    public IabHelper iabHelper;

    public abstract Collection<String> getSkus();

    public abstract String generatePayload();

    public abstract void onInventoryLoaded(Inventory inventory);

    public abstract void onPurchaseSucceeded(Purchase2 purchase2);

    public abstract void showProgress(boolean show);

    public abstract void onPurchaseError(IabResult result);

    @Override
    public void onInventoryQueried(final IabResult result, final Inventory inventory) {
        // The helper is null after onDestroy, so late callbacks are dropped.
        if (iabHelper == null) {
            return;
        }

        // Progress is hidden here only on success; on failure the subclass's onPurchaseError
        // handles the UI.
        if (result.isFailure()) {
            onPurchaseError(result);
        } else {
            onInventoryLoaded(inventory);
            showProgress(false);
        }
    }

    @Override
    public void onSetupFinished(final IabResult result) {
        if (!result.isSuccess()) {
            onPurchaseError(result);
            return;
        }

        if (iabHelper == null) {
            return;
        }

        showProgress(true);

        // A concurrent async operation is reported as an error with code -1012 instead of being
        // retried.
        try {
            iabHelper.queryInventoryAsync(true, skus, null, this);
        } catch (IabHelper.IabAsyncInProgressException e) {
            onPurchaseError(new IabResult(-1012,
                    "Error querying inventory. Another async operation in progress."));
        }
    }

    public final String getPayload() {
        // A null or empty payload triggers generation; later calls return the same string.
        if (TextUtils.isEmpty(payload)) {
            payload = generatePayload();
        }

        return payload;
    }

    public void launchPurchaseFlow(String sku) {
        showProgress(true);

        try {
            iabHelper
                    .launchPurchaseFlow(this, sku, "subs", null, 48392,
                            this, getPayload());
        } catch (IabHelper.IabAsyncInProgressException e) {
            onPurchaseError(new IabResult(-1012,
                    "Error launching purchase flow. Another async operation in progress."));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (iabHelper == null) {
            return;
        }

        // Pass on the activity result to the helper for handling
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to
            // in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iabHelper = new IabHelper(this);
        iabHelper.enableDebugLogging(BuildConfig.DEBUG);

        final Collection<String> skusCollection = getSkus();
        // A null collection from the subclass is treated as an empty SKU list.
        if (skusCollection != null) {
            skus = new ArrayList<>(skusCollection);
        } else {
            skus = new ArrayList<>();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setup runs only until it is done, so later resumes do not query the inventory again.
        if (!iabHelper.isSetupDone()) {
            iabHelper.startSetup(this);
        }
    }

    public IabHelper getIabHelper() {
        return iabHelper;
    }

    public final boolean isPayloadMatching(final Purchase2 paramPurchase) {
        // Compares against the field, which getPayload filled during launchPurchaseFlow.
        return paramPurchase.getDeveloperPayload().equals(payload);
    }

    @Override
    public void onPurchaseFinished(final IabResult result, final Purchase2 purchase) {
        if (iabHelper == null) {
            return;
        }

        if (result.isFailure()) {
            onPurchaseError(result);
            return;
        }

        // A payload mismatch is reported as error -1003, and progress is hidden.
        if (!isPayloadMatching(purchase)) {
            onPurchaseError(new IabResult(-1003, null));
            showProgress(false);
            return;
        }

        showProgress(false);
        onPurchaseSucceeded(purchase);
    }
}
