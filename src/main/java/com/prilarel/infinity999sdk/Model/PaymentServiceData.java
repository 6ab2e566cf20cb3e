/*
 * Holds one payment service entry made of a numeric id, title, pay_type and type, and toString
 * prints them in that order.
 */
package com.prilarel.infinity999sdk.Model;

import android.annotation.SuppressLint;

public class PaymentServiceData {
    public int id;
    public String title;
    public String pay_type;
    public String type;

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        return String.format("PaymentServiceData{id=%d, title=%s, pay_type=%s, type=%s}",
                id, title, pay_type, type);
    }
}
