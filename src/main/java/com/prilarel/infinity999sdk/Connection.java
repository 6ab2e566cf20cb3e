/*
 * Builds signed account and payment requests, sends them asynchronously through Retrofit to two
 * hosts, and reports each outcome to a listener. Each request method gathers its values into a
 * string map and adds an MD5 signature over chosen raw values plus a secret key. It then posts the
 * map through ConnectionInterface on a new RestAdapter. A reply that arrives is still checked: its
 * body status_code must equal the number that method expects, or it is handled as a failure.
 * Failures of both kinds go to a classifier that maps the numeric code to an enum case, or to
 * UNEXPECTED_ERROR when none matches.
 */
package com.prilarel.infinity999sdk;

import android.util.Base64;

import com.prilarel.infinity999sdk.Model.BasicData;
import com.prilarel.infinity999sdk.Model.ConnectionErrorData;
import com.prilarel.infinity999sdk.Model.PaymentResultData;
import com.prilarel.infinity999sdk.Model.PaymentServiceListData;
import com.prilarel.infinity999sdk.OpenUDID.OpenUDID_manager;
import com.prilarel.infinity999sdk.Utility.Encryption;

import java.nio.charset.Charset;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This is an internal connection class. You must not be able to use this class directly.
 */
public class Connection {

    /**
     * API Return value
     */
    static final String RETURN_TYPE = "json";

    /**
     * API Host Name; the system properties infinity999.host_api and infinity999.host_payment_api
     * point them elsewhere.
     */
    private static final String HOST_API = System.getProperty("infinity999.host_api", "https://mobile.example");
    /**
     * Both hosts are read from system properties once, when the class is initialized, so setting a
     * property later has no effect. Account calls use HOST_API and payment calls use
     * HOST_PAYMENT_API.
     */
    private static final String HOST_PAYMENT_API = System.getProperty("infinity999.host_payment_api", "https://mobile.example");

    /**
     * Text placed in the LOGIC_ERROR failure that every account method reports when
     * OpenUDID_manager has not been initialized yet.
     */
    private static final String ERROR_MESSAGE_UDID_NOT_READY = "UDID not initialized please try again";

    /**
     * Payment type codes sent with payment requests
     */
    static final String PAYMENT_TYPE_12CALL = "12call";
    /**
     * Each pay type value goes both into the pay_type parameter and into the signed string of its
     * method, so editing one of these constants changes every signature built with it.
     */
    static final String PAYMENT_TYPE_TRUE_MONEY = "truemoney";
    static final String PAYMENT_TYPE_MOL = "molpoints";
    static final String PAYMENT_TYPE_ZEST = "zest";
    /**
     * Used only by confirmGooglePayment.
     */
    static final String PAYMENT_TYPE_GOOGLE = "googleapps";

    /**
     * Registers an account by mobile number and password, and needs body status_code 300 to count
     * as success. The signature joins mobile, plain password, game, UDID, return type and secret
     * key in that order, while the password parameter carries the AES form. The signature is
     * therefore computed over the plain text, not over the value that is sent.
     */
    static void userRegister(String mobile_number, String password, String game_id, final ConnectionListener connection_listener) {
        // Stays empty only on the branch that returns early, so no request is ever built with an
        // empty UDID.
        String udid = "";
        if (OpenUDID_manager.isInitialized()) {
            // The raw OpenUDID is passed through GlobalLogic.extendUDID, and the extended value is
            // what is both sent and signed.
            udid = GlobalLogic.extendUDID(OpenUDID_manager.getOpenUDID());
        }
        else {
            // Without a UDID the method reports failure at once, on the caller's thread, with an
            // empty URL and no Retrofit error, and nothing is sent. LOGIC_ERROR's own value 999 is
            // stored as the code, so error_code and the reported case agree.
            ConnectionErrorData error_data = new ConnectionErrorData();
            error_data.error_code = ConnectionErrorCase.LOGIC_ERROR.getValue();
            error_data.error_text = ERROR_MESSAGE_UDID_NOT_READY;
            error_data.retrofit_error = null;
            connection_listener.onConnectionFailure("", error_data, ConnectionErrorCase.LOGIC_ERROR);
            // The return matters: without it the code below would sign and send with an empty
            // UDID, and the listener would get a second callback.
            return;
        }

        // AES-256 encrypted password (Base64)
        String aes_password = Encryption.aes256EncryptToBase64String(password, ConnectionSecret.getSecretKey());

        /* =========================================================
         * generate signature for the request
         * ========================================================= */
        String sign = Encryption.md5(mobile_number + password + game_id + udid + RETURN_TYPE + ConnectionSecret.getSecretKey());

        /* ===================
         * build request content
         * =================== */
        HashMap<String, String> param = new HashMap<String, String>();
        // Map keys are the request field names. Each value must be the same one fed to the
        // signature above, except the password, which is sent in AES form.
        param.put("mobile", mobile_number);
        param.put("password", aes_password);
        param.put("game", game_id);
        param.put("udid", udid);
        // The signature is a digest of one concatenated string, so reordering its terms changes
        // the digest even when every value is the same.
        param.put("sign", sign);

        /* ===================
         * build Rest Adapter
         * =================== */
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(HOST_API).build();
        // A new RestAdapter and interface proxy are built on every call. Nothing is cached across
        // requests, so the endpoint used is always the static host value.
        ConnectionInterface in_con = restAdapter.create(ConnectionInterface.class);
        // Retrofit runs the request in the background and later invokes one of success or failure.
        // This method returns before either runs.
        in_con.userRegister(param, new Callback<BasicData>() {
            @Override
            public void success(BasicData data, Response response) {
                // Only body status_code 300 counts as success here. Any other value, such as 502,
                // is passed on as an error code, which classifyErrorCase maps to
                // MOBILE_NUMBER_DUPLICATE with its replacement text.
                int target_success_status_code = 300;
                handleOnConnectionSuccess(target_success_status_code, data, response.getUrl(), connection_listener);
            }

            // Retrofit calls this for network errors, for HTTP replies outside the success range,
            // and for bodies it cannot convert.
            @Override
            public void failure(RetrofitError error) {
                int error_code = 0;
                // With no HTTP response, such as a dropped connection, the code stays 0, which
                // classifyErrorCase matches to SYSTEM_ERROR. With a response, the HTTP status is
                // used, so an HTTP 404 is reported as MOBILE_NOT_EXIST because HTTP statuses and
                // server codes share one number space.
                if (error.getResponse()!=null) { error_code = error.getResponse().getStatus(); }
                ConnectionErrorData error_data = new ConnectionErrorData();
                error_data.error_code = error_code;
                // error_text starts as Retrofit's message, and classifyErrorCase may overwrite it
                // for three cases. The RetrofitError itself is kept so a listener can inspect the
                // raw response.
                error_data.error_text = error.getLocalizedMessage();
                error_data.retrofit_error = error;
                // The URL is taken from the error, so the listener gets the request URL even when
                // no response arrived.
                classifyErrorCase(error.getUrl(), error_data, connection_listener);
            }
        });
    }

    /**
     * Signs in with mobile number and password, and expects body status_code 200. Unlike
     * userRegister, the signature puts the UDID before the game id (mobile, password, UDID, game,
     * return type, key), so the two sign recipes are not interchangeable.
     */
    static void userLogin(String mobile_number, String password, String game_id, final ConnectionListener connection_listener) {
        String udid = "";
        if (OpenUDID_manager.isInitialized()) {
            udid = GlobalLogic.extendUDID(OpenUDID_manager.getOpenUDID());
        }
        else {
            ConnectionErrorData error_data = new ConnectionErrorData();
            error_data.error_code = ConnectionErrorCase.LOGIC_ERROR.getValue();
            error_data.error_text = ERROR_MESSAGE_UDID_NOT_READY;
            error_data.retrofit_error = null;
            connection_listener.onConnectionFailure("", error_data, ConnectionErrorCase.LOGIC_ERROR);
            return;
        }

        // AES-256 encrypted password (Base64)
        String aes_password = Encryption.aes256EncryptToBase64String(password, ConnectionSecret.getSecretKey());

        /* =========================================================
         * generate signature for the request
         * ========================================================= */
        String sign = Encryption.md5(mobile_number + password + udid + game_id + RETURN_TYPE + ConnectionSecret.getSecretKey());

        /* ===================
         * build request content
         * =================== */
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("mobile", mobile_number);
        param.put("password", aes_password);
        param.put("game", game_id);
        param.put("udid", udid);
        // As in userRegister, the signed password is the plain one, while the one sent is the
        // Base64 AES output.
        param.put("sign", sign);

        /* ===================
         * build Rest Adapter
         * =================== */
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(HOST_API).build();
        ConnectionInterface in_con = restAdapter.create(ConnectionInterface.class);
        // Same form fields as userRegister, posted through the userLogin method of
        // ConnectionInterface.
        in_con.userLogin(param, new Callback<BasicData>() {
            @Override
            public void success(BasicData data, Response response) {
                // 200 is the success code for login. A body carrying 405 instead is classified as
                // WRONG_PASSWORD and gets the replacement text.
                int target_success_status_code = 200;
                handleOnConnectionSuccess(target_success_status_code, data, response.getUrl(), connection_listener);
            }

            @Override
            public void failure(RetrofitError error) {
                int error_code = 0;
                // Same code rule as every other failure handler here: 0 without a response,
                // otherwise the HTTP status.
                if (error.getResponse()!=null) { error_code = error.getResponse().getStatus(); }
                ConnectionErrorData error_data = new ConnectionErrorData();
                error_data.error_code = error_code;
                error_data.error_text = error.getLocalizedMessage();
                error_data.retrofit_error = error;
                classifyErrorCase(error.getUrl(), error_data, connection_listener);
            }
        });
    }

    /**
     * Signs in as a guest using only the device UDID and game id, and needs body status_code 400
     * for success. A 400 in the body means success here, while an HTTP 400 status arriving through
     * failure becomes error code 400. No ConnectionErrorCase holds 400, so that failure is
     * reported as UNEXPECTED_ERROR.
     */
    static void guestLogin(String game_id, final ConnectionListener connection_listener) {
        String udid = "";
        if (OpenUDID_manager.isInitialized()) {
            udid = GlobalLogic.extendUDID(OpenUDID_manager.getOpenUDID());
        }
        else {
            ConnectionErrorData error_data = new ConnectionErrorData();
            error_data.error_code = ConnectionErrorCase.LOGIC_ERROR.getValue();
            error_data.error_text = ERROR_MESSAGE_UDID_NOT_READY;
            error_data.retrofit_error = null;
            connection_listener.onConnectionFailure("", error_data, ConnectionErrorCase.LOGIC_ERROR);
            return;
        }

        /* =========================================================
         * generate signature for the request
         * ========================================================= */
        String sign = Encryption.md5(udid + game_id + RETURN_TYPE + ConnectionSecret.getSecretKey());

        /* ===================
         * build request content
         * =================== */
        HashMap<String, String> param = new HashMap<String, String>();
        // Same three fields and same signature recipe as quickRegister; only the called endpoint
        // and the expected status differ.
        param.put("game", game_id);
        param.put("udid", udid);
        param.put("sign", sign);

        /* ===================
         * build Rest Adapter
         * =================== */
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(HOST_API).build();
        ConnectionInterface in_con = restAdapter.create(ConnectionInterface.class);
        // Posted through the guestLogin method of the interface.
        in_con.guestLogin(param, new Callback<BasicData>() {
            @Override
            public void success(BasicData data, Response response) {
                // Guest login succeeds only on 400; every other body code goes to
                // classifyErrorCase.
                int target_success_status_code = 400;
                handleOnConnectionSuccess(target_success_status_code, data, response.getUrl(), connection_listener);
            }

            @Override
            public void failure(RetrofitError error) {
                int error_code = 0;
                if (error.getResponse()!=null) { error_code = error.getResponse().getStatus(); }
                ConnectionErrorData error_data = new ConnectionErrorData();
                error_data.error_code = error_code;
                error_data.error_text = error.getLocalizedMessage();
                error_data.retrofit_error = error;
                classifyErrorCase(error.getUrl(), error_data, connection_listener);
            }
        });
    }

    /**
     * Signs in with a Facebook id plus first name, last name and gender, and expects status 600.
     * All six values enter the signature in the order facebook id, UDID, game, first name, last
     * name, gender. A null name is therefore signed as the text null while the map holds a null
     * value.
     */
    static void userLoginWithFacebook(String facebook_id, String game_id, String first_name, String last_name, String gender, final ConnectionListener connection_listener) {
        String udid = "";
        if (OpenUDID_manager.isInitialized()) {
            udid = GlobalLogic.extendUDID(OpenUDID_manager.getOpenUDID());
        }
        else {
            ConnectionErrorData error_data = new ConnectionErrorData();
            error_data.error_code = ConnectionErrorCase.LOGIC_ERROR.getValue();
            error_data.error_text = ERROR_MESSAGE_UDID_NOT_READY;
            error_data.retrofit_error = null;
            connection_listener.onConnectionFailure("", error_data, ConnectionErrorCase.LOGIC_ERROR);
            return;
        }

        /* =========================================================
         * generate signature for the request
         * ========================================================= */
        String sign = Encryption.md5(facebook_id + udid + game_id + first_name + last_name + gender + RETURN_TYPE + ConnectionSecret.getSecretKey());

        /* ===================
         * build request content
         * =================== */
        HashMap<String, String> param = new HashMap<String, String>();
        // The Facebook id is sent as facebookid, and the names as fname and lname.
        param.put("facebookid", facebook_id);
        param.put("game", game_id);
        param.put("udid", udid);
        param.put("fname", first_name);
        param.put("lname", last_name);
        param.put("gender", gender);
        param.put("sign", sign);

        /* ===================
         * build Rest Adapter
         * =================== */
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(HOST_API).build();
        ConnectionInterface in_con = restAdapter.create(ConnectionInterface.class);
        // Posted through the userLoginWithFacebook method of the interface.
        in_con.userLoginWithFacebook(param, new Callback<BasicData>() {
            @Override
            public void success(BasicData data, Response response) {
                // Facebook login succeeds only on body status 600.
                int target_success_status_code = 600;
                handleOnConnectionSuccess(target_success_status_code, data, response.getUrl(), connection_listener);
            }

            @Override
            public void failure(RetrofitError error) {
                int error_code = 0;
                if (error.getResponse()!=null) { error_code = error.getResponse().getStatus(); }
                ConnectionErrorData error_data = new ConnectionErrorData();
                error_data.error_code = error_code;
                error_data.error_text = error.getLocalizedMessage();
                error_data.retrofit_error = error;
                classifyErrorCase(error.getUrl(), error_data, connection_listener);
            }
        });
    }

    /**
     * Attaches a mobile number and password to a guest id, and needs body status_code 700 for
     * success. The guest id leads the signature, followed by mobile, plain password, game, UDID,
     * return type and key.
     */
    static void guestRegister(String user_id, String mobile_number, String password, String game_id, final ConnectionListener connection_listener) {
        String udid = "";
        if (OpenUDID_manager.isInitialized()) {
            udid = GlobalLogic.extendUDID(OpenUDID_manager.getOpenUDID());
        }
        else {
            ConnectionErrorData error_data = new ConnectionErrorData();
            error_data.error_code = ConnectionErrorCase.LOGIC_ERROR.getValue();
            error_data.error_text = ERROR_MESSAGE_UDID_NOT_READY;
            error_data.retrofit_error = null;
            connection_listener.onConnectionFailure("", error_data, ConnectionErrorCase.LOGIC_ERROR);
            return;
        }

        // AES-256 encrypted password (Base64)
        String aes_password = Encryption.aes256EncryptToBase64String(password, ConnectionSecret.getSecretKey());

        /* =========================================================
         * generate signature for the request
         * ========================================================= */
        String sign = Encryption.md5(user_id + mobile_number + password + game_id + udid + RETURN_TYPE + ConnectionSecret.getSecretKey());

        /* ===================
         * build request content
         * =================== */
        HashMap<String, String> param = new HashMap<String, String>();
        // The user_id argument is sent under the field name guestid.
        param.put("guestid", user_id);
        param.put("mobile", mobile_number);
        // The Base64 AES password again, while the signature above used the plain one.
        param.put("password", aes_password);
        param.put("game", game_id);
        param.put("udid", udid);
        param.put("sign", sign);

        /* ===================
         * build Rest Adapter
         * =================== */
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(HOST_API).build();
        ConnectionInterface in_con = restAdapter.create(ConnectionInterface.class);
        in_con.guestRegister(param, new Callback<BasicData>() {
            @Override
            public void success(BasicData data, Response response) {
                // Only 700 in the body counts as success for this call.
                int target_success_status_code = 700;
                handleOnConnectionSuccess(target_success_status_code, data, response.getUrl(), connection_listener);
            }

            @Override
            public void failure(RetrofitError error) {
                int error_code = 0;
                if (error.getResponse()!=null) { error_code = error.getResponse().getStatus(); }
                ConnectionErrorData error_data = new ConnectionErrorData();
                error_data.error_code = error_code;
                error_data.error_text = error.getLocalizedMessage();
                error_data.retrofit_error = error;
                classifyErrorCase(error.getUrl(), error_data, connection_listener);
            }
        });
    }

    /**
     * Logs a device in automatically and expects status_code 100. The user id itself is never
     * sent. It is hashed with UDID, game, return type and key into auto_id, and the signature then
     * hashes auto_id again with the same trailing values.
     */
    static void autoLoginByDevice(String user_id, String game_id, final ConnectionListener connection_listener) {
        String udid = "";
        if (OpenUDID_manager.isInitialized()) {
            udid = GlobalLogic.extendUDID(OpenUDID_manager.getOpenUDID());
        }
        else {
            ConnectionErrorData error_data = new ConnectionErrorData();
            error_data.error_code = ConnectionErrorCase.LOGIC_ERROR.getValue();
            error_data.error_text = ERROR_MESSAGE_UDID_NOT_READY;
            error_data.retrofit_error = null;
            connection_listener.onConnectionFailure("", error_data, ConnectionErrorCase.LOGIC_ERROR);
            return;
        }

        // Example: for user u1 on game g the hashed input is u1, then the UDID, then g, then json,
        // then the key. A different extendUDID result for the same device and user therefore
        // yields a different auto_id.
        String auto_id = Encryption.md5(user_id + udid + game_id + RETURN_TYPE + ConnectionSecret.getSecretKey());

        /* =========================================================
         * generate signature for the request
         * ========================================================= */
        String sign = Encryption.md5(auto_id + udid + game_id + RETURN_TYPE + ConnectionSecret.getSecretKey());

        /* ===================
         * build request content
         * =================== */
        HashMap<String, String> param = new HashMap<String, String>();
        // Only the derived digest is posted, under autoid.
        param.put("autoid", auto_id);
        param.put("game", game_id);
        param.put("udid", udid);
        param.put("sign", sign);

        /* ===================
         * build Rest Adapter
         * =================== */
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(HOST_API).build();
        ConnectionInterface in_con = restAdapter.create(ConnectionInterface.class);
        // Posted through the autoLoginByDevice method of the interface.
        in_con.autoLoginByDevice(param, new Callback<BasicData>() {
            @Override
            public void success(BasicData data, Response response) {
                // Auto login succeeds only on body status 100.
                int target_success_status_code = 100;
                handleOnConnectionSuccess(target_success_status_code, data, response.getUrl(), connection_listener);
            }

            @Override
            public void failure(RetrofitError error) {
                int error_code = 0;
                if (error.getResponse()!=null) { error_code = error.getResponse().getStatus(); }
                ConnectionErrorData error_data = new ConnectionErrorData();
                error_data.error_code = error_code;
                error_data.error_text = error.getLocalizedMessage();
                error_data.retrofit_error = error;
                classifyErrorCase(error.getUrl(), error_data, connection_listener);
            }
        });
    }

    /**
     * Creates an account from the device alone and needs body status 500. It uses the same fields
     * and signature as guestLogin but posts to the quickRegister method.
     */
    static void quickRegister(String game_id, final ConnectionListener connection_listener) {
        String udid = "";
        if (OpenUDID_manager.isInitialized()) {
            udid = GlobalLogic.extendUDID(OpenUDID_manager.getOpenUDID());
        }
        else {
            ConnectionErrorData error_data = new ConnectionErrorData();
            error_data.error_code = ConnectionErrorCase.LOGIC_ERROR.getValue();
            error_data.error_text = ERROR_MESSAGE_UDID_NOT_READY;
            error_data.retrofit_error = null;
            connection_listener.onConnectionFailure("", error_data, ConnectionErrorCase.LOGIC_ERROR);
            return;
        }

        /* =========================================================
         * generate signature for the request
         * ========================================================= */
        String sign = Encryption.md5(udid + game_id + RETURN_TYPE + ConnectionSecret.getSecretKey());

        /* ===================
         * build request content
         * =================== */
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("game", game_id);
        param.put("udid", udid);
        param.put("sign", sign);

        /* ===================
         * build Rest Adapter
         * =================== */
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(HOST_API).build();
        ConnectionInterface in_con = restAdapter.create(ConnectionInterface.class);
        in_con.quickRegister(param, new Callback<BasicData>() {
            @Override
            public void success(BasicData data, Response response) {
                // Example: a body with 500 is success, while one with 512 is classified as
                // EMPTY_UDID.
                int target_success_status_code = 500;
                handleOnConnectionSuccess(target_success_status_code, data, response.getUrl(), connection_listener);
            }

            @Override
            public void failure(RetrofitError error) {
                int error_code = 0;
                if (error.getResponse()!=null) { error_code = error.getResponse().getStatus(); }
                ConnectionErrorData error_data = new ConnectionErrorData();
                error_data.error_code = error_code;
                error_data.error_text = error.getLocalizedMessage();
                error_data.retrofit_error = error;
                classifyErrorCase(error.getUrl(), error_data, connection_listener);
            }
        });
    }

    /* =========================================================================================
     *
     * PAYMENT INTERFACE
     *
     * ======================================================================================= */

    static void paymentServiceList(String user_id, String game_id, String channel, String server_id, String character_name, String character_level, final ConnectionPaymentListener connection_listener) {
        /* ================================
         * generate signature for the
         * payment request
         * ================================ */
        String sign = Encryption.md5(user_id + game_id + channel + server_id + character_name + character_level + ConnectionSecret.getSecretPaymentKey());

        /* =================
         * encode character name
         * =================*/
        String encoded_character_name = Base64.encodeToString(character_name.getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);

        /* ===================
         * build request content
         * =================== */
        HashMap<String, String> param = new HashMap<String, String>();
        // Fetches the payment service list. Unlike the account calls, it needs no UDID and signs
        // with the payment key, over user, game, channel, server, raw character name and level.
        // The character name is sent Base64-encoded from its UTF-8 bytes, so it must be non-null.
        // Android's Base64.DEFAULT output also contains line breaks, including one at the end.
        param.put("user_id", user_id);
        param.put("game", game_id);
        param.put("channel", channel);
        param.put("server_id", server_id);
        // The signature covers the raw character name, but this field holds its Base64 form.
        param.put("character_name", encoded_character_name);
        // Level is both signed and sent under the name level.
        param.put("level", character_level);
        param.put("sign", sign);

        /* ===================
         * build Rest Adapter
         * =================== */
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(HOST_PAYMENT_API).build();
        // Every payment call goes to HOST_PAYMENT_API.
        ConnectionInterface in_con = restAdapter.create(ConnectionInterface.class);
        // The body is parsed as PaymentServiceListData, which selects the matching
        // handleOnConnectionPaymentSuccess overload.
        in_con.paymentServiceList(param, new Callback<PaymentServiceListData>() {
            @Override
            public void success(PaymentServiceListData data, Response response) {
                // The service list counts as success only when the body status_code is 200.
                int target_success_status_code = 200;
                handleOnConnectionPaymentSuccess(target_success_status_code, data, response.getUrl(), connection_listener);
            }

            @Override
            public void failure(RetrofitError error) {
                int error_code = 0;
                // With no response the code stays 0, which the payment classifier matches to its
                // own SYSTEM_ERROR.
                if (error.getResponse()!=null) { error_code = error.getResponse().getStatus(); }
                ConnectionErrorData error_data = new ConnectionErrorData();
                error_data.error_code = error_code;
                error_data.error_text = error.getLocalizedMessage();
                error_data.retrofit_error = error;
                // Payment failures use the payment enum and listener, never the account
                // classifier.
                classifyPaymentErrorCase(error.getUrl(), error_data, connection_listener);
            }
        });
    }

    /**
     * Redeems a card number with pay type 12call and needs body status 200. The signature covers
     * user, pay type, game, server, raw character name and card number. guid and level are sent
     * but are not part of the signature.
     */
    static void topup12Call(String user_id, String game_id, String server_id, String character_name, String card_number, String guid, String character_level, final ConnectionPaymentListener connection_listener) {
        /* ================================
         * generate signature for the
         * payment request
         * ================================ */
        String sign = Encryption.md5(user_id + PAYMENT_TYPE_12CALL + game_id + server_id + character_name + card_number + ConnectionSecret.getSecretPaymentKey());

        /* =================
         * encode character name
         * =================*/
        String encoded_character_name = Base64.encodeToString(character_name.getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);

        /* ===================
         * build request content
         * =================== */
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("user_id", user_id);
        param.put("pay_type", PAYMENT_TYPE_12CALL);
        param.put("game", game_id);
        param.put("server_id", server_id);
        param.put("character_name", encoded_character_name);
        // The card number is sent as cardno, unlike the pin_no field used by the other card
        // top-ups.
        param.put("cardno", card_number);
        param.put("guid", guid);
        param.put("level", character_level);
        param.put("sign", sign);

        /* ===================
         * build Rest Adapter
         * =================== */
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(HOST_PAYMENT_API).build();
        ConnectionInterface in_con = restAdapter.create(ConnectionInterface.class);
        // All four top-ups and the Google confirmation post to the same thirdPartyPayment call,
        // and only pay_type and the extra fields tell them apart.
        in_con.thirdPartyPayment(param, new Callback<PaymentResultData>() {
            @Override
            public void success(PaymentResultData data, Response response) {
                int target_success_status_code = 200;
                // Example: a body carrying 404 is not success and is classified as CARD_WAS_USED.
                handleOnConnectionPaymentSuccess(target_success_status_code, data, response.getUrl(), connection_listener);
            }

            @Override
            public void failure(RetrofitError error) {
                int error_code = 0;
                if (error.getResponse()!=null) { error_code = error.getResponse().getStatus(); }
                ConnectionErrorData error_data = new ConnectionErrorData();
                error_data.error_code = error_code;
                error_data.error_text = error.getLocalizedMessage();
                error_data.retrofit_error = error;
                classifyPaymentErrorCase(error.getUrl(), error_data, connection_listener);
            }
        });
    }

    /**
     * Same shape as topup12Call, but with a PIN sent as pin_no and signed right after the
     * character name. guid and level are again sent unsigned.
     */
    static void topupTrueMoney(String user_id, String game_id, String server_id, String character_name, String pin_number, String guid, String character_level, final ConnectionPaymentListener connection_listener) {
        /* ================================
         * generate signature for the
         * payment request
         * ================================ */
        String sign = Encryption.md5(user_id + PAYMENT_TYPE_TRUE_MONEY + game_id + server_id + character_name + pin_number + ConnectionSecret.getSecretPaymentKey());

        /* =================
         * encode character name
         * =================*/
        String encoded_character_name = Base64.encodeToString(character_name.getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);

        /* ===================
         * build request content
         * =================== */
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("user_id", user_id);
        param.put("pay_type", PAYMENT_TYPE_TRUE_MONEY);
        param.put("game", game_id);
        param.put("server_id", server_id);
        param.put("character_name", encoded_character_name);
        // The PIN is sent as entered, while the character name beside it is Base64-encoded.
        param.put("pin_no", pin_number);
        param.put("guid", guid);
        param.put("level", character_level);
        param.put("sign", sign);

        /* ===================
         * build Rest Adapter
         * =================== */
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(HOST_PAYMENT_API).build();
        ConnectionInterface in_con = restAdapter.create(ConnectionInterface.class);
        in_con.thirdPartyPayment(param, new Callback<PaymentResultData>() {
            @Override
            public void success(PaymentResultData data, Response response) {
                int target_success_status_code = 200;
                handleOnConnectionPaymentSuccess(target_success_status_code, data, response.getUrl(), connection_listener);
            }

            @Override
            public void failure(RetrofitError error) {
                int error_code = 0;
                if (error.getResponse()!=null) { error_code = error.getResponse().getStatus(); }
                ConnectionErrorData error_data = new ConnectionErrorData();
                error_data.error_code = error_code;
                error_data.error_text = error.getLocalizedMessage();
                error_data.retrofit_error = error;
                classifyPaymentErrorCase(error.getUrl(), error_data, connection_listener);
            }
        });
    }

    /**
     * Needs both a PIN and a serial number, which are signed in that order after the character
     * name. The pay type is molpoints.
     */
    static void topupMOL(String user_id, String game_id, String server_id, String character_name, String pin_number, String serial_number, String guid, String character_level, final ConnectionPaymentListener connection_listener) {
        /* ================================
         * generate signature for the
         * payment request
         * ================================ */
        String sign = Encryption.md5(user_id + PAYMENT_TYPE_MOL + game_id + server_id + character_name + pin_number + serial_number + ConnectionSecret.getSecretPaymentKey());

        /* =================
         * encode character name
         * =================*/
        String encoded_character_name = Base64.encodeToString(character_name.getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);

        /* ===================
         * build request content
         * =================== */
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("user_id", user_id);
        param.put("pay_type", PAYMENT_TYPE_MOL);
        param.put("game", game_id);
        param.put("server_id", server_id);
        param.put("character_name", encoded_character_name);
        param.put("pin_no", pin_number);
        // The serial number is sent as serial_no.
        param.put("serial_no", serial_number);
        param.put("guid", guid);
        param.put("level", character_level);
        param.put("sign", sign);

        /* ===================
         * build Rest Adapter
         * =================== */
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(HOST_PAYMENT_API).build();
        ConnectionInterface in_con = restAdapter.create(ConnectionInterface.class);
        in_con.thirdPartyPayment(param, new Callback<PaymentResultData>() {
            @Override
            public void success(PaymentResultData data, Response response) {
                int target_success_status_code = 200;
                handleOnConnectionPaymentSuccess(target_success_status_code, data, response.getUrl(), connection_listener);
            }

            @Override
            public void failure(RetrofitError error) {
                int error_code = 0;
                if (error.getResponse()!=null) { error_code = error.getResponse().getStatus(); }
                ConnectionErrorData error_data = new ConnectionErrorData();
                error_data.error_code = error_code;
                error_data.error_text = error.getLocalizedMessage();
                error_data.retrofit_error = error;
                classifyPaymentErrorCase(error.getUrl(), error_data, connection_listener);
            }
        });
    }

    /**
     * Same field set and signature order as topupMOL. Only the pay type differs, so that value is
     * what separates the two requests.
     */
    static void topupZest(String user_id, String game_id, String server_id, String character_name, String pin_number, String serial_number, String guid, String character_level, final ConnectionPaymentListener connection_listener) {
        /* ================================
         * generate signature for the
         * payment request
         * ================================ */
        String sign = Encryption.md5(user_id + PAYMENT_TYPE_ZEST + game_id + server_id + character_name + pin_number + serial_number + ConnectionSecret.getSecretPaymentKey());

        /* =================
         * encode character name
         * =================*/
        String encoded_character_name = Base64.encodeToString(character_name.getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);

        /* ===================
         * build request content
         * =================== */
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("user_id", user_id);
        // zest here and in the signature is the only difference from the MOL request.
        param.put("pay_type", PAYMENT_TYPE_ZEST);
        param.put("game", game_id);
        param.put("server_id", server_id);
        param.put("character_name", encoded_character_name);
        param.put("pin_no", pin_number);
        param.put("serial_no", serial_number);
        param.put("guid", guid);
        param.put("level", character_level);
        param.put("sign", sign);

        /* ===================
         * build Rest Adapter
         * =================== */
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(HOST_PAYMENT_API).build();
        ConnectionInterface in_con = restAdapter.create(ConnectionInterface.class);
        in_con.thirdPartyPayment(param, new Callback<PaymentResultData>() {
            @Override
            public void success(PaymentResultData data, Response response) {
                int target_success_status_code = 200;
                handleOnConnectionPaymentSuccess(target_success_status_code, data, response.getUrl(), connection_listener);
            }

            @Override
            public void failure(RetrofitError error) {
                int error_code = 0;
                if (error.getResponse()!=null) { error_code = error.getResponse().getStatus(); }
                ConnectionErrorData error_data = new ConnectionErrorData();
                error_data.error_code = error_code;
                error_data.error_text = error.getLocalizedMessage();
                error_data.retrofit_error = error;
                classifyPaymentErrorCase(error.getUrl(), error_data, connection_listener);
            }
        });
    }

    /**
     * Sends the details of a Google purchase with pay type googleapps and needs body status 200.
     * The player name is sent as plain text under name, not Base64-encoded like character_name
     * elsewhere. option_1 and option_2 must be non-null because length() is called on them; an
     * empty value means the field is left out.
     */
    static void confirmGooglePayment(String user_id, String game_id, String server_id, String player_name, String guid, String amount, String ex_currency, String order_id, String package_name, String product_id, String payload, String token, String state, String option_1, String option_2, final ConnectionPaymentListener connection_listener) {
        /* ================================
         * generate signature for the
         * payment request
         * ================================ */
        String data_for_sign = "";
        // The signed string is built term by term, and this concatenation order is what the digest
        // depends on; the order of map insertion below does not matter.
        data_for_sign += user_id;
        data_for_sign += PAYMENT_TYPE_GOOGLE;
        data_for_sign += game_id;
        data_for_sign += server_id;
        data_for_sign += player_name;
        data_for_sign += guid;
        data_for_sign += amount;
        data_for_sign += ex_currency;
        data_for_sign += order_id;
        data_for_sign += package_name;
        data_for_sign += product_id;
        // Token comes before payload in the signed string, the reverse of the order they are put
        // into the map.
        data_for_sign += token;
        data_for_sign += payload;
        data_for_sign += state;
        // Example: with option_1 empty and option_2 x, only x is appended after state, and only
        // opt2 is sent. Appending an empty string would not change the digest, so these checks
        // decide mainly which fields are posted.
        if (option_1.length() > 0) data_for_sign += option_1;
        if (option_2.length() > 0) data_for_sign += option_2;

        // The payment key is appended last, after any optional values.
        String sign = Encryption.md5(data_for_sign + ConnectionSecret.getSecretPaymentKey());

        /* ===================
         * build request content
         * =================== */
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("user_id", user_id);
        param.put("pay_type", PAYMENT_TYPE_GOOGLE);
        param.put("game", game_id);
        param.put("server_id", server_id);
        param.put("name", player_name);
        param.put("guid", guid);
        param.put("amount", amount);
        param.put("excurrency", ex_currency);
        param.put("order_id", order_id);
        param.put("package_name", package_name);
        param.put("pro_id", product_id);
        param.put("payload", payload);
        param.put("token", token);
        param.put("state", state);
        // Empty optional values are left out of the map entirely rather than sent as empty fields.
        if (option_1.length() > 0) param.put("opt1", option_1);
        if (option_2.length() > 0) param.put("opt2", option_2);
        param.put("sign", sign);

        /* ===================
         * build Rest Adapter
         * =================== */
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(HOST_PAYMENT_API).build();
        ConnectionInterface in_con = restAdapter.create(ConnectionInterface.class);
        in_con.thirdPartyPayment(param, new Callback<PaymentResultData>() {
            @Override
            public void success(PaymentResultData data, Response response) {
                // The confirmation counts as success only when the body status_code is 200.
                int target_success_status_code = 200;
                handleOnConnectionPaymentSuccess(target_success_status_code, data, response.getUrl(), connection_listener);
            }

            @Override
            public void failure(RetrofitError error) {
                int error_code = 0;
                if (error.getResponse()!=null) { error_code = error.getResponse().getStatus(); }
                ConnectionErrorData error_data = new ConnectionErrorData();
                error_data.error_code = error_code;
                error_data.error_text = error.getLocalizedMessage();
                error_data.retrofit_error = error;
                classifyPaymentErrorCase(error.getUrl(), error_data, connection_listener);
            }
        });
    }

    /* =========================================================================================
     *
     * Enumerator for Error Case - in case payment service, please see enumerator below
     *
     * ======================================================================================= */
    public enum ConnectionErrorCase {
        /**
         * Code 0 is also what the failure handlers store when no HTTP response arrived, so
         * response-less failures are reported as this case.
         */
        SYSTEM_ERROR(0),
        WRONG_SIGN(1),
        EMPTY_SIGN(2),
        ERROR_REGISTER(3),
        GUEST_NOT_EXIST(4),
        USER_NOT_EXIST(5),
        GUEST_FUNCTION_CLOSED(6),
        GUEST_ID_NOT_EXIST(7),

        /**
         * Cases are matched by value alone, and every value in this enum is distinct, so at most
         * one case can match a code.
         */
        EMPTY_AUTO_ID(101),
        WRONG_AUTO_ID(102),

        /**
         * 401 to 404 coincide with common HTTP statuses, so an HTTP error reply with one of these
         * statuses is reported as the matching case here.
         */
        GAME_NOT_EXIST(401),
        WRONG_RETURN_TYPE(402),
        NOT_ACTIVATED(403),
        MOBILE_NOT_EXIST(404),
        WRONG_PASSWORD(405),

        EMPTY_MOBILE_NUMBER(501),
        MOBILE_NUMBER_DUPLICATE(502),
        WRONG_MOBILE_NUMBER(503),
        EMPTY_PASSWORD(504),
        SHORT_PASSWORD(505),

        EMPTY_GAME(510),
        WRONG_UDID(511),
        EMPTY_UDID(512),

        EMPTY_FACEBOOK_ID(601),

        EMPTY_GUEST_ID(701),

        EMPTY_TOKEN(801),
        WRONG_TOKEN(802),

        FACEBOOK_LOGIN(899),
        FACEBOOK_SESSION(898),

        /**
         * Raised locally when the UDID is not ready; a body status_code of 999 from the server
         * maps here as well.
         */
        LOGIC_ERROR(999),

        /**
         * The failure handlers store 0 or an HTTP status, so these negative values can only match
         * when a body status_code carries them.
         */
        NO_NETWORK(-1009),
        NETWORK_TIMEOUT(-1001),
        SERVER_NOT_FOUND(-1003),

        /**
         * Reported whenever no value matches the code; it is matched by value only if some code
         * equals -9999.
         */
        UNEXPECTED_ERROR(-9999);

        private final int value;
        private ConnectionErrorCase(int value) { this.value = value; }
        /**
         * The number classifyErrorCase compares with error_code.
         */
        public int getValue() { return value; }
    }

    /**
     * Decides success from the body's status_code, not the HTTP status, for replies Retrofit
     * parsed. On a mismatch the body's code and text form the error data, with no RetrofitError
     * attached.
     */
    private static void handleOnConnectionSuccess(int target_success_code, BasicData response_object, String request_url, ConnectionListener connection_listener) {
        // Example: guestLogin passes 400, so a body with status_code 400 reaches
        // onConnectionSuccess, while one with 512 goes on as EMPTY_UDID.
        if (response_object.status_code == target_success_code) {
            connection_listener.onConnectionSuccess(request_url, response_object);
        }
        else {
            ConnectionErrorData error_data = new ConnectionErrorData();
            error_data.error_code = response_object.status_code;
            error_data.error_text = response_object.status_text;
            error_data.retrofit_error = null;
            classifyErrorCase(request_url, error_data, connection_listener);
        }
    }

    /**
     * Scans the enum values for one equal to error_code, replaces the text for three cases, and
     * calls onConnectionFailure once, either with the match or with UNEXPECTED_ERROR.
     */
    private static void classifyErrorCase(String request_url, ConnectionErrorData error, ConnectionListener connection_listener) {
        Boolean is_found = false;
        ConnectionErrorCase[] error_case_array = ConnectionErrorCase.values();
        for (int i = 0; i < error_case_array.length; i++) {
            if (error.error_code == error_case_array[i].getValue()) {
                is_found = true;
                String alt_error_text = getAlternateErrorTextByCase(error_case_array[i]);
                if (alt_error_text != null) {
                    // This writes into the passed object, so the listener sees the replacement
                    // text instead of the server or Retrofit text.
                    error.error_text = alt_error_text;
                }
                connection_listener.onConnectionFailure(request_url, error, error_case_array[i]);
                // The scan stops at the first match, so the listener is not called twice.
                break;
            }
        }
        // Example: HTTP 500 from a failure gives error_code 500, which no case holds, so
        // UNEXPECTED_ERROR is reported with the original text kept.
        if (!is_found) {
            connection_listener.onConnectionFailure(request_url, error, ConnectionErrorCase.UNEXPECTED_ERROR);
        }
    }

    /**
     * Gives fixed Thai texts for three cases; every other case gets null, which keeps the existing
     * text.
     */
    private static String getAlternateErrorTextByCase(ConnectionErrorCase error_case) {
        // return null in case there is no alternative text to set
        return  (error_case == ConnectionErrorCase.MOBILE_NUMBER_DUPLICATE) ? "ชื่อสมาชิกซ้ำ" :      // duplicate mobile (already exist)
                (error_case == ConnectionErrorCase.MOBILE_NOT_EXIST)        ? "ชื่อสมาชิกไม่ถูกต้อง" :  // mobile number never input into system before
                (error_case == ConnectionErrorCase.WRONG_PASSWORD)          ? "รหัสผ่านไม่ถูกต้อง" :    // wrong password entered
                null;
    }

    // ###########################################################################################
    // #################### P A Y M E N T  _ R E L A T I N G   F U N C T I O N S #################
    // ###########################################################################################
    public enum ConnectionPaymentErrorCase {
        /**
         * A separate code table for payment replies. Its numbers overlap ConnectionErrorCase: 401
         * is GAME_NOT_EXIST there and WRONG_CARD_NUMBER here, so a code means something only
         * together with the enum it is read against.
         */
        SYSTEM_ERROR(0),
        WRONG_SIGN(1),
        EMPTY_SIGN(2),

        WRONG_USER_ID(101),
        EMPTY_USER_ID(102),
        USER_ID_NOT_EXIST(103),

        WRONG_PAYMENT_TYPE(201),
        EMPTY_PAYMENT_TYPE(202),
        PAYMENT_TYPE_NOT_EXIST(203),

        WRONG_GAME(301),
        EMPTY_GAME(302),
        GAME_NOT_EXIST(303),

        /**
         * As with the account codes, an HTTP status in 401 to 408 from a payment failure is
         * reported as the card case with that number; for example an HTTP 404 becomes
         * CARD_WAS_USED.
         */
        WRONG_CARD_NUMBER(401),
        EMPTY_CARD_NUMBER(402),
        CARD_NUMBER_NOT_EXIST(403),
        CARD_WAS_USED(404),
        CARD_NOT_EXIST(405),
        CARD_WAS_EXPIRED(406),
        CARD_WAS_SUSPENDED(407),
        CARD_WAS_LOCKED(408),

        WRONG_PIN_NUMBER(501),
        EMPTY_PIN_NUMBER(502),
        PIN_NOT_ACTIVATE(503),

        WRONG_SERIAL_NUMBER(601),
        EMPTY_SERIAL_NUMBER(602),
        SERIAL_NOT_FOUND(603),

        PAYMENT_FAILED(701),
        EMPTY_AMOUNT(702),
        WRONG_AMOUNT(703),

        EMPTY_CREDIT_CARD_NUMBER(704),
        WRONG_CREDIT_CARD_NUMBER(705),
        EMPTY_CREDIT_CARD_EXPIRE_DATE(706),
        WRONG_CREDIT_CARD_EXPIRE_DATE(707),
        EMPTY_CREDIT_CARD_VERIFICATION_CODE_CVC_CVV(708),
        WRONG_CREDIT_CARD_VERIFICATION_CODE_CVC_CVV(709),

        EMPTY_SERVER_ID(801),
        WRONG_SERVER_ID(802),

        WRONG_COUNTRY_REQUIRE_THAILAND_ONLY(901),
        EMPTY_GUID(902),
        EMPTY_PLAYER_NAME(903),
        EMPTY_GOOGLE_PAYMENT_STATUS(904),
        EMPTY_CURRENCY(905),
        EMPTY_ORDER_ID(906),
        EMPTY_PACKAGE_NAME(907),
        EMPTY_PRODUCT_ID(908),
        EMPTY_TOKEN(909),
        EMPTY_GOOGLE_PAYMENT_STATE(910),
        EMPTY_RECEIPT(911),
        EMPTY_PAYLOAD(912),
        EMPTY_CHANNEL(913),
        EMPTY_TOPUP_GUID(914),
        EMPTY_LEVEL(915),

        /**
         * Listed for lookup; no payment method in this class raises it itself, so it matches only
         * a body code of 999.
         */
        LOGIC_ERROR(999),

        NO_NETWORK(-1009),
        NETWORK_TIMEOUT(-1001),
        SERVER_NOT_FOUND(-1003),

        /**
         * The fallback for any payment code that matches no value above.
         */
        UNEXPECTED_ERROR(-9999);

        private final int value;
        private ConnectionPaymentErrorCase(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    /**
     * Overload for service list bodies. Java picks it from the static type of data in the
     * paymentServiceList success callback. On a mismatch the body's code and text become the error
     * data.
     */
    private static void handleOnConnectionPaymentSuccess(int target_success_code, PaymentServiceListData response_object, String request_url, ConnectionPaymentListener connection_listener) {
        if (response_object.status_code == target_success_code) {
            connection_listener.onConnectionSuccess(request_url, response_object);
        }
        else {
            ConnectionErrorData error_data = new ConnectionErrorData();
            error_data.error_code = response_object.status_code;
            error_data.error_text = response_object.status_text;
            error_data.retrofit_error = null;
            classifyPaymentErrorCase(request_url, error_data, connection_listener);
        }
    }

    /**
     * Overload for top-up and Google confirmation bodies, with the same success and mismatch
     * handling as the service list overload.
     */
    private static void handleOnConnectionPaymentSuccess(int target_success_code, PaymentResultData response_object, String request_url, ConnectionPaymentListener connection_listener) {
        if (response_object.status_code == target_success_code) {
            connection_listener.onConnectionSuccess(request_url, response_object);
        }
        else {
            ConnectionErrorData error_data = new ConnectionErrorData();
            error_data.error_code = response_object.status_code;
            error_data.error_text = response_object.status_text;
            error_data.retrofit_error = null;
            classifyPaymentErrorCase(request_url, error_data, connection_listener);
        }
    }

    /**
     * Performs the same scan as classifyErrorCase, but against the payment enum and without any
     * text replacement. error_text stays as the body text or the Retrofit message.
     */
    private static void classifyPaymentErrorCase(String request_url, ConnectionErrorData error, ConnectionPaymentListener connection_listener) {
        Boolean is_found = false;
        ConnectionPaymentErrorCase[] error_case_array = ConnectionPaymentErrorCase.values();
        for (int i = 0; i < error_case_array.length; i++) {
            if (error.error_code == error_case_array[i].getValue()) {
                is_found = true;
                connection_listener.onConnectionFailure(request_url, error, error_case_array[i]);
                break;
            }
        }
        // Example: a body code of 400 matches no payment case, so UNEXPECTED_ERROR is reported.
        if (!is_found) {
            connection_listener.onConnectionFailure(request_url, error, ConnectionPaymentErrorCase.UNEXPECTED_ERROR);
        }
    }

}
