/*
 * Holds an in-app product's ID, type, price details, title and description as strings,
 * price_amount_micros included. Implementing Serializable lets instances pass through Java object
 * serialization, and toString prints every field.
 */
package com.prilarel.infinity999sdk.Model;

import java.io.Serializable;

public class InAppProductData implements Serializable {
    public String productId;
    public String type;
    public String price;
    public String price_amount_micros;
    public String price_currency_code;
    public String title;
    public String description;

    @Override
    public String toString() {
        return String.format("InAppProductData{productId=%s, type=%s, price=%s, price_amount_micros=%s, price_currency_code=%s, title=%s, description=%s}",
                productId, type, price, price_amount_micros, price_currency_code, title, description);
    }
}
