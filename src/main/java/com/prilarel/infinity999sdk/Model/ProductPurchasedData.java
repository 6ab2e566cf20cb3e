/*
 * Bundles a product ID, its purchase record and a data signature, all set through the single
 * constructor.
 */
package com.prilarel.infinity999sdk.Model;

public class ProductPurchasedData {
    public String productId;
    public InAppPurchasedData purchaseData;
    public String dataSignature;

    public ProductPurchasedData(String productId, InAppPurchasedData purchaseData, String dataSignature) {
        this.productId = productId;
        this.purchaseData = purchaseData;
        this.dataSignature = dataSignature;
    }

    @Override
    public String toString() {
        // Only productId and dataSignature are printed, and purchaseData is omitted.
        return String.format("ProductPurchasedData{productId=%s, dataSignature=%s}", productId, dataSignature);
    }
}
