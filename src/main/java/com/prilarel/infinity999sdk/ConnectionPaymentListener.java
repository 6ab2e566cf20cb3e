package com.prilarel.infinity999sdk;

import com.prilarel.infinity999sdk.Model.ConnectionErrorData;

/**
 * Outcome of a payment request made through Connection.
 */
interface ConnectionPaymentListener {
    void onConnectionSuccess(String request_url, Object result);
    void onConnectionFailure(String request_url, ConnectionErrorData error, Connection.ConnectionPaymentErrorCase error_case);
}
