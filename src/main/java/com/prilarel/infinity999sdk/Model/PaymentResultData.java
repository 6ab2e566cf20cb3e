/*
 * Holds a payment result's status code and text, user_id and baht as public fields, with baht kept
 * as a string.
 */
package com.prilarel.infinity999sdk.Model;

import android.annotation.SuppressLint;

public class PaymentResultData {
    public int status_code;
    public String status_text;
    public String user_id;
    public String baht;

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        return String.format("PaymentResultData{status_code=%d, status_text=%s, user_id=%s, baht=%s}",
                status_code, status_text, user_id, baht);
    }
}
