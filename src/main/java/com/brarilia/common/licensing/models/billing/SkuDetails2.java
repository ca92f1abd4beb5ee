/*
 * Builds a product-detail record from a JSON string, copying selected fields into Gson-serialized
 * members and keeping the raw JSON for toString. The constructor reads with optString, optLong and
 * optInt, so missing keys become empty strings, zeros or the given defaults instead of errors.
 * Only malformed JSON makes it throw JSONException. Prices in micro units are converted to decimal
 * strings with two places.
 */
package com.brarilia.common.licensing.models.billing;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails2 implements GSONModel {
    @SerializedName("itemType")
    private String mItemType;

    @SerializedName("sku")
    private String mSku;

    @SerializedName("type")
    private String mType;

    @SerializedName("price")
    private String mPrice;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("description")
    private String mDescription;

    @SerializedName("currencyCode")
    private String mCurrencyCode;

    @SerializedName("priceValue")
    private String mPriceValue;

    @SerializedName("introductoryPrice")
    private String introductoryPrice;

    @SerializedName("introductoryPricePeriod")
    private String introductoryPricePeriod;

    /**
     * Becomes 0 when the JSON lacks the key.
     */
    @SerializedName("introductoryPriceCycles")
    private int introductoryPriceCycles;

    /**
     * Serialized under the micros key, but holds the converted two-place decimal string, not
     * micros.
     */
    @SerializedName("introductoryPriceAmountMicros")
    private String introductoryPriceValue;

    /**
     * The raw JSON as received; toString prints it.
     */
    @SerializedName("json")
    private String mJson;

    public SkuDetails2(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mCurrencyCode = o.optString("price_currency_code");
        // A missing price defaults to 1 micro, which rounds to "0.00". For example, 1990000 micros
        // becomes 1.99 as a double, which rounds half-up to "1.99".
        long priceMicros = o.optLong("price_amount_micros", 1);
        mPriceValue = new BigDecimal(priceMicros / 1000000d).setScale(2, BigDecimal.ROUND_HALF_UP).toString();

        introductoryPrice = o.optString("introductoryPrice");
        introductoryPricePeriod = o.optString("introductoryPricePeriod");
        introductoryPriceCycles = o.optInt("introductoryPriceCycles");

        // Uses the same conversion as the price, so an absent introductory price and a zero one
        // both yield "0.00".
        long introductoryPriceMicros = o.optLong("introductoryPriceAmountMicros", 1);
        introductoryPriceValue = new BigDecimal(introductoryPriceMicros / 1000000d).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getIntroductoryPriceValue() {
        return introductoryPriceValue;
    }

    public String getPriceValue() {
        return mPriceValue;
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
