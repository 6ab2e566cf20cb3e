/*
 * Carries a status code and text along with user_id, token and password as public fields, and
 * toString prints all five with %d for the integer code.
 */
package com.prilarel.infinity999sdk.Model;

import android.annotation.SuppressLint;

public class BasicData {
    public int status_code;
    public String status_text;
    public String user_id;
    public String token;
    public String password;

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        return String.format("BasicData{status_code=%d, status_text=%s, user_id=%s, token=%s, password=%s}",
                status_code, status_text, user_id, token, password);
    }
}
