/*
 * Holds one store purchase. The constructor parses the JSON once, copies its fields out and keeps
 * the raw text and signature as given. Malformed JSON surfaces as JSONException from the
 * constructor. Missing fields become empty strings through optString rather than nulls.
 */
package com.brarilia.common.licensing.models.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store purchase, read from the purchase JSON the store signed.
 */
public class Purchase2 {
    private final String mItemType;
    private final String mOrderId;
    private final String mPackageName;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;
    /**
     * Kept verbatim rather than rebuilt from the parsed object.
     */
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase2(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        // The sku is the JSON's productId.
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        // Prefers a token field and falls back to purchaseToken. With neither present, the token
        // is the empty string.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mSignature = signature;
    }

    public String getItemType() { return mItemType; }
    public String getOrderId() { return mOrderId; }
    public String getPackageName() { return mPackageName; }
    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
