/*
 * Holds one purchase record, with the IDs, package name, payload and token as strings,
 * purchaseTime as a long and purchaseState as an int. toString prints all seven fields and formats
 * the two numbers through %d.
 */
package com.prilarel.infinity999sdk.Model;

import android.annotation.SuppressLint;

public class InAppPurchasedData {
    public String orderId;
    public String packageName;
    public String productId;
    public long purchaseTime;
    public int purchaseState;
    public String developerPayload;
    public String purchaseToken;

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        return String.format("InAppPurchasedData{orderId=%s, packageName=%s, productId=%s, purchaseTime=%d, purchaseState=%d, developerPayload=%s, purchaseToken=%s}",
                orderId, packageName, productId, purchaseTime, purchaseState, developerPayload, purchaseToken);
    }
}
