package com.prilarel.infinity999sdk;

import com.prilarel.infinity999sdk.Model.ConnectionErrorData;

/**
 * Outcome of an account request made through Connection.
 */
interface ConnectionListener {
    void onConnectionSuccess(String request_url, Object result);
    void onConnectionFailure(String request_url, ConnectionErrorData error, Connection.ConnectionErrorCase error_case);
}
