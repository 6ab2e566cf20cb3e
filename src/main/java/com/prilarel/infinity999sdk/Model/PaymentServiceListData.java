/*
 * Holds a status code and text, a location and a list of PaymentServiceData entries.
 */
package com.prilarel.infinity999sdk.Model;

import android.annotation.SuppressLint;

import java.util.List;

public class PaymentServiceListData {
    public int status_code;
    public String status_text;
    public String location;
    public List<PaymentServiceData> service_list;

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        // service_list is left out of the string, so a null or long list never changes this
        // output.
        return String.format("PaymentServiceListData{status_code=%d, status_text=%s, location=%s}",
                status_code, status_text, location);
    }
}
