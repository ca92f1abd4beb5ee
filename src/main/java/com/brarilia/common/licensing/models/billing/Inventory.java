/*
 * Collects billing purchases and product details in two HashMaps keyed by SKU, so adding a second
 * entry for the same SKU replaces the first. getSkusOfType filters the purchases by item type,
 * getAllPurchases returns a new list built from the purchase values, and toString prints each
 * count followed by its entries.
 */
package com.brarilia.common.licensing.models.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

    public Map<String, SkuDetails2> skuDetails = new HashMap<>();
    public Map<String, Purchase2> purchases = new HashMap<>();

    public void addPurchase(Purchase2 p) {
        purchases.put(p.getSku(), p);
    }

    public void addSkuDetails(SkuDetails2 d) {
        skuDetails.put(d.getSku(), d);
    }

    /**
     * The returned SKUs follow HashMap iteration order, which is not stable as entries are added.
     */
    public List<String> getSkusOfType(String type) {
        List<String> skus = new ArrayList<>();
        for (Purchase2 p : purchases.values()) {
            if (p.getItemType().equals(type)) skus.add(p.getSku());
        }
        return skus;
    }

    public List<Purchase2> getAllPurchases() {
        return new ArrayList<>(purchases.values());
    }

    /**
     * Returns null when no details were added for that SKU.
     */
    public SkuDetails2 getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("\n%d Purchases", purchases.size()));
        for (Purchase2 p : purchases.values()) {
            sb.append(p);
            sb.append(",\n");
        }
        sb.append(String.format("\n%d SKU Details", skuDetails.size()));
        for (SkuDetails2 sd : skuDetails.values()) {
            sb.append(sd);
            sb.append(',');
        }
        return sb.toString();
    }
}
