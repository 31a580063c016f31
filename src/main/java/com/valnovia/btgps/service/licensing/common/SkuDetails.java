/*
 * Holds one store item's details, its purchase data and signature as public strings, and copies
 * them into a Bundle under fixed keys.
 */
package com.valnovia.btgps.service.licensing.common;

import android.os.Bundle;

/**
 * Represents store item details
 */
public class SkuDetails {

    public String sku; // store item sku
    public String price; // store item price
    public String title; // store item title
    public String description; // store item description
    public String type; // store item type
    public String purchaseData;
    public String signature;
    public String subscriptionPeriod;

    /**
     * Packs data as bundle
     */
    public Bundle toBundle() {
        // Null fields are stored as null values. The description goes under "desc", so readers
        // must use that key.
        Bundle object = new Bundle();
        object.putString("sku", sku);
        object.putString("price", price);
        object.putString("title", title);
        object.putString("desc", description);
        object.putString("type", type);
        object.putString("purchaseData", purchaseData);
        object.putString("signature", signature);
        object.putString("subscriptionPeriod", subscriptionPeriod);

        return object;
    }


}
