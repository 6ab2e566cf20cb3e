/*
 * Holds an error code, error text and an optional Retrofit error as public fields, with a toString
 * for logging.
 */
package com.prilarel.infinity999sdk.Model;

import android.annotation.SuppressLint;

import retrofit.RetrofitError;

public class ConnectionErrorData {
    public int error_code;
    public String error_text;
    public RetrofitError retrofit_error;

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        // The Retrofit error is printed through its localized message, and it is left out of the
        // string entirely when it is null.
        if (retrofit_error != null) {
            return String.format("ConnectionErrorData{error_code=%d, error_text=%s, retrofit_error=%s}",
                    error_code, error_text, retrofit_error.getLocalizedMessage());
        } else {
            return String.format("ConnectionErrorData{error_code=%d, error_text=%s}",
                    error_code, error_text);
        }
    }
}
