/*
 * Keeps the SDK's shared global helpers: a lazily created single instance holding the game's
 * package name, setup that runs OpenUDID sync and AppsFlyer key registration, and Google Play
 * billing constants and response-code texts. Login token, user ID, Facebook user and login mode
 * are kept in one private SharedPreferences file, where each value has an encrypted key and a raw
 * key. Save methods write only the raw key, load methods prefer the raw key and fall back to
 * decrypting the encrypted one, and delete methods clear both. logout calls the four delete
 * methods in turn and then clears the Facebook access token, while the log helpers only format
 * Logcat output under the "Infinity999SDK" tag.
 */
package com.prilarel.infinity999sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.prilarel.infinity999sdk.Model.BasicData;
import com.prilarel.infinity999sdk.Model.ConnectionErrorData;
import com.prilarel.infinity999sdk.Model.FBUserData;
import com.prilarel.infinity999sdk.Model.PaymentResultData;
import com.prilarel.infinity999sdk.Model.PaymentServiceData;
import com.prilarel.infinity999sdk.Model.PaymentServiceListData;
import com.prilarel.infinity999sdk.OpenUDID.OpenUDID_manager;
import com.prilarel.infinity999sdk.Utility.Encryption;

class GlobalLogic {

    /**
     * Version number of the Play in-app billing API, used together with the bind intent action and
     * package below to reach the billing service.
     */
    public static final int IN_APP_PURCHASE_API_VERSION = 3;
    public static final String PURCHASE_INTENT_NAME = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PURCHASE_PACKAGE_NAME = "com.android.vending";
    public static final String PRODUCT_TYPE_IN_APP = "inapp";
    public static final String PRODUCT_TYPE_SUBSCRIPTION = "subs";

    /**
     * Id and title of the Google Play entry among the payment services, in the same id/title form
     * that printLogPaymentServiceListSuccess logs for each PaymentServiceData.
     */
    public static final int GOOGLE_PLAY_PAYMENT_SERVICE_ID = 0;
    public static final String GOOGLE_PLAY_PAYMENT_SERVICE_TITLE = "Google Play";

    public static final String CONFIRM_GOOGLE_PLAY_PAYMENT_OPTION_1 = "";
    public static final String CONFIRM_GOOGLE_PLAY_PAYMENT_OPTION_2 = "";
    /**
     * Confirm modes are compared as strings in getActionNameForConfirmGooglePlayLog: "1" maps to
     * ConfirmConsumed and "0" to ConfirmPurchased.
     */
    public static final String CONFIRM_GOOGLE_PLAY_PAYMENT_CONSUMED_MODE = "1";
    public static final String CONFIRM_GOOGLE_PLAY_PAYMENT_PURCHASED_MODE = "0";

    public static final int MIN_INPUT_LENGTH = 4;

    /**
     * Stays null until initialSystem runs, so getGamePackageName returns null before setup.
     */
    private String gamePackageName;

    /**
     * Single Instance
     */
    private static GlobalLogic myInstance = null;

    /** Get Single Instance */
    static GlobalLogic getInstance() {
        // Created on the first call and reused afterwards, so every caller shares the same
        // gamePackageName.
        if (myInstance == null) {
            myInstance = new GlobalLogic();
        }
        return (myInstance);
    }

    /**
     * Returns the MD5 output of the udid with the udid's last 8 characters appended, so a udid
     * ending in "a1b2c3d4" gets "a1b2c3d4" as its suffix.
     */
    static String extendUDID(String udid) {
        String udid_md5 = Encryption.md5(udid);
        // The udid must be at least 8 characters long, or substring throws
        // StringIndexOutOfBoundsException; a null udid fails with NullPointerException.
        String udid_last_8_char = udid.substring(udid.length() - 8, udid.length());
        String extended_udid = udid_md5+udid_last_8_char;
        return (extended_udid);
    }

    /**
     * Each delete commits on its own, so a failed commit in one group does not stop the others
     * from being cleared.
     */
    static void logout(Context context) {
        deleteInfinity999_LoginToken(context);
        deleteInfinity999_UserID(context);
        deleteInfinity999_FacebookUser(context);
        deleteInfinity999_LoginMode(context);
        // Clears the Facebook SDK's current token in memory, in addition to the stored Facebook
        // user data removed above.
        AccessToken.setCurrentAccessToken(null);
    }

    static String decryptPasswordFromQuickRegister(String encrypted_password) {
        // Uses the same key that loadInfinity999_* uses to decrypt values stored under the
        // encrypted keys.
        return (Encryption.aes256Decrypt(encrypted_password, SECRET_DATA_KEY));
    }

    static String getPriceStringFromPriceAmountMicro(String price_amount_micro) {
        // Price strings are in micro units: "1990000" / 1000000 gives 1.99 and returns "1.99". A
        // non-numeric string throws NumberFormatException, and float precision limits large
        // amounts, which print in exponent form from 10,000,000 upward (for example "1.0E7").
        float price_float = Float.parseFloat(price_amount_micro) / 1000000.0f;
        return (price_float+"");
    }

    /**
     * Reads the CHANNEL meta-data entry from the app manifest and falls back to "GooglePlay" when
     * it is missing or empty.
     */
    static String getChannelFromMeta(Context context) {
        String channel_value = "", default_value = "GooglePlay"; // Default CHANNEL for .apk from Google Play Store
        String META_CHANNAL_NAME = "CHANNEL";

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // With no meta-data in the manifest, bundle is null and this call throws the
            // NullPointerException caught below, leaving channel_value as "" so the default
            // applies.
            channel_value = bundle.getString(META_CHANNAL_NAME);

        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Infinity999SDK", "Failed to load meta-data <"+META_CHANNAL_NAME+"> : NameNotFound ; "+e.getMessage());
        } catch (NullPointerException e) {
            Log.e("Infinity999SDK", "Failed to load meta-data <"+META_CHANNAL_NAME+"> : NullPointer ; "+e.getMessage());
        }

        // Add  default value in case of null or empty
        if (channel_value == null) {
            channel_value = default_value;
        } else if (channel_value.length() == 0) {
            channel_value = default_value;
        }
        return (channel_value);
    }

    /**
     * Setup that must run before getGamePackageName is used: it syncs OpenUDID, registers the
     * AppsFlyer key from ConnectionSecret, and stores the context's package name in the shared
     * instance.
     */
    static void initialSystem(Context context) {
        /**
         * Generate OpenUDID
         */
        OpenUDID_manager.sync(context);

        String appsflyer_key = ConnectionSecret.getAppsFlyerKey();
        AppsFlyerLib.setAppsFlyerKey(appsflyer_key);

        String package_name = context.getPackageName();
        getInstance().setGamePackageName(package_name);
    }

    void setGamePackageName(String game_package_name) {
        gamePackageName = game_package_name;
    }

    String getGamePackageName() {
        return (gamePackageName);
    }

    /**
     * Name of the private SharedPreferences file that holds all login values below; every save,
     * load and delete method opens this same file.
     */
    private static final String Infinity999SDK_SharedPreferenceName_GlobalLogic = "com.Infinity999.Infinity999SDK.GlobalLogic";
    private static final String SECRET_DATA_KEY = "YOUR_SECRET_DATA_KEY";

    /**
     * Each value has two keys: the plain name, read only as an encrypted fallback, and the Raw
     * name, which the save methods write as plain text.
     */
    private static final String kInfinity999_LoginToken = "kInfinity999_LoginToken";
    private static final String kInfinity999_RawLoginToken = "kInfinity999_RawLoginToken";
    private static final String kInfinity999_UserID = "kInfinity999_UserID";
    private static final String kInfinity999_RawUserID = "kInfinity999_RawUserID";
    /**
     * The Facebook ID keys are only removed in deleteInfinity999_FacebookUser; the user object
     * itself is stored as JSON under kInfinity999_RawFacebookUser.
     */
    private static final String kInfinity999_FacebookID = "kInfinity999_FacebookID";
    private static final String kInfinity999_RawFacebookID = "kInfinity999_RawFacebookID";
    private static final String kInfinity999_RawFacebookUser = "kInfinity999_RawFacebookUser";
    private static final String kInfinity999_LoginMode = "kInfinity999_LoginMode";
    private static final String kInfinity999_RawLoginMode = "kInfinity999_RawLoginMode";

    /**
     * Removing both keys in one commit makes loadInfinity999_LoginToken return null afterwards;
     * commit writes synchronously and returns whether the write succeeded.
     */
    static Boolean deleteInfinity999_LoginToken(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(Infinity999SDK_SharedPreferenceName_GlobalLogic,
                                                                    Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(kInfinity999_LoginToken);
        editor.remove(kInfinity999_RawLoginToken);
        return (editor.commit());
    }

    static Boolean saveInfinity999_LoginToken(Context context, String login_token) {
        // A null token returns false and leaves any stored token as it was.
        if (login_token == null) {
            return (false);
        }

        SharedPreferences sharedPref = context.getSharedPreferences(Infinity999SDK_SharedPreferenceName_GlobalLogic,
                                                                    Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Only the raw key is written, and load reads it first, so a stale encrypted entry is
        // ignored once a raw one exists.
        editor.putString(kInfinity999_RawLoginToken, login_token);

        return (editor.commit());
    }

    static String loadInfinity999_LoginToken(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(Infinity999SDK_SharedPreferenceName_GlobalLogic,
                                                                    Context.MODE_PRIVATE);
        String encrypted_string = sharedPref.getString(kInfinity999_LoginToken, null);
        String raw_string = sharedPref.getString(kInfinity999_RawLoginToken, null);

        // The raw value wins whenever it is present; the encrypted value is decrypted only when it
        // is the sole entry, and null comes back when neither key exists.
        if (encrypted_string == null && raw_string == null) {
            return (null);
        } else if (encrypted_string != null && raw_string == null) {
            String decrypted_string = Encryption.aes256Decrypt(encrypted_string, SECRET_DATA_KEY);
            return (decrypted_string);
        } else {
            return (raw_string);
        }
    }

    /**
     * Clears both user ID keys in one commit, so loadInfinity999_UserID returns null afterwards.
     */
    static Boolean deleteInfinity999_UserID(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(Infinity999SDK_SharedPreferenceName_GlobalLogic,
                                                                    Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(kInfinity999_UserID);
        editor.remove(kInfinity999_RawUserID);
        return (editor.commit());
    }

    /**
     * Same scheme as the login token: null input returns false without writing, otherwise only the
     * raw key is stored.
     */
    static Boolean saveInfinity999_UserID(Context context, String user_id) {
        if (user_id == null) {
            return (false);
        }

        SharedPreferences sharedPref = context.getSharedPreferences(Infinity999SDK_SharedPreferenceName_GlobalLogic,
                                                                    Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(kInfinity999_RawUserID, user_id);

        return (editor.commit());
    }

    static String loadInfinity999_UserID(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(Infinity999SDK_SharedPreferenceName_GlobalLogic,
                                                                    Context.MODE_PRIVATE);
        String encrypted_string = sharedPref.getString(kInfinity999_UserID, null);
        String raw_string = sharedPref.getString(kInfinity999_RawUserID, null);

        // Same lookup order as loadInfinity999_LoginToken: nothing stored gives null, a lone
        // encrypted value is decrypted, and otherwise the raw value is returned.
        if (encrypted_string == null && raw_string == null) {
            return (null);
        } else if (encrypted_string != null && raw_string == null) {
            String decrypted_string = Encryption.aes256Decrypt(encrypted_string, SECRET_DATA_KEY);
            return (decrypted_string);
        } else {
            return (raw_string);
        }
    }

    static Boolean deleteInfinity999_FacebookUser(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(Infinity999SDK_SharedPreferenceName_GlobalLogic,
                                                                    Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(kInfinity999_FacebookID);
        editor.remove(kInfinity999_RawFacebookID);
        editor.remove(kInfinity999_RawFacebookUser);
        return (editor.commit());
    }

    static Boolean saveInfinity999_FacebookUser(Context context, FBUserData facebook_user) {
        if (facebook_user == null) {
            return (false);
        }

        // The whole FBUserData object is serialized to JSON with Gson and read back in
        // loadInfinity999_FacebookUser with the same class.
        Gson gson = new Gson();
        String raw_string = gson.toJson(facebook_user);

        SharedPreferences sharedPref = context.getSharedPreferences(Infinity999SDK_SharedPreferenceName_GlobalLogic,
                                                                    Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(kInfinity999_RawFacebookUser, raw_string);

        return (editor.commit());
    }

    static FBUserData loadInfinity999_FacebookUser(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(Infinity999SDK_SharedPreferenceName_GlobalLogic,
                                                                    Context.MODE_PRIVATE);
        String raw_string = sharedPref.getString(kInfinity999_RawFacebookUser, null);

        FBUserData facebook_user;
        // When no JSON is stored the method returns null.
        if (raw_string == null) {
            facebook_user = null;
        } else {
            Gson gson = new Gson();
            facebook_user = gson.fromJson(raw_string, FBUserData.class);
        }

        return (facebook_user);
    }

    /**
     * Clears both login mode keys in one commit, so loadInfinity999_LoginMode returns
     * NONE_LOGIN_MODE afterwards.
     */
    static Boolean deleteInfinity999_LoginMode(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(Infinity999SDK_SharedPreferenceName_GlobalLogic,
                                                                    Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(kInfinity999_LoginMode);
        editor.remove(kInfinity999_RawLoginMode);
        return (editor.commit());
    }

    /**
     * login_mode must not be null, since ordinal() would throw NullPointerException.
     */
    static Boolean saveInfinity999_LoginMode(Context context, Info.LoginMode login_mode) {
        SharedPreferences sharedPref = context.getSharedPreferences(Infinity999SDK_SharedPreferenceName_GlobalLogic,
                                                                    Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Stores the enum position as text, for example an ordinal of 2 becomes "2"; reordering or
        // inserting LoginMode constants changes which mode an existing stored number maps to.
        int login_mode_int = login_mode.ordinal();
        editor.putString(kInfinity999_RawLoginMode, (login_mode_int)+"");

        return (editor.commit());
    }

    static Info.LoginMode loadInfinity999_LoginMode(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(Infinity999SDK_SharedPreferenceName_GlobalLogic,
                                                                    Context.MODE_PRIVATE);
        String encrypted_string = sharedPref.getString(kInfinity999_LoginMode, null);
        String raw_string = sharedPref.getString(kInfinity999_RawLoginMode, null);

        Info.LoginMode mode;
        // With nothing stored, the mode is NONE_LOGIN_MODE rather than null, so callers can call
        // toString on it, as the log helpers do.
        if (encrypted_string == null && raw_string == null) {
            mode = Info.LoginMode.NONE_LOGIN_MODE;
        } else if (encrypted_string != null && raw_string == null) {
            String decrypted_string = Encryption.aes256Decrypt(encrypted_string, SECRET_DATA_KEY);
            int login_mode_int = Integer.parseInt(decrypted_string);
            // The decrypted text must parse as an int within the enum's range; otherwise
            // Integer.parseInt throws NumberFormatException or values() throws
            // ArrayIndexOutOfBoundsException.
            mode = Info.LoginMode.values()[login_mode_int];
        } else {
            int login_mode_int = Integer.parseInt(raw_string);
            mode = Info.LoginMode.values()[login_mode_int];
        }

        return (mode);
    }

    /**
     * Writes three debug lines for a successful request: mode, URL and result; login_mode and
     * result must not be null because toString is called on them.
     */
    public static void printLogBasicSuccess(String class_name, String action_name, Info.LoginMode login_mode, String request_url, BasicData result) {
        Log.d("Infinity999SDK", class_name+" : "+action_name+" Success with mode ; "+login_mode.toString());
        Log.d("Infinity999SDK", class_name+" : "+action_name+" Success with url ; "+request_url);
        Log.d("Infinity999SDK", class_name+" : "+action_name+" Success with result ; "+result.toString());
    }

    /**
     * Writes four debug lines for a failed request; login_mode, error and error_case are
     * dereferenced and must be non-null.
     */
    public static void printLogBasicFailure(String class_name, String action_name, Info.LoginMode login_mode, String request_url, ConnectionErrorData error, Connection.ConnectionErrorCase error_case) {
        Log.d("Infinity999SDK", class_name+" : "+action_name+" Failure with mode ; "+login_mode.toString());
        Log.d("Infinity999SDK", class_name+" : "+action_name+" Failure with url ; "+request_url);
        Log.d("Infinity999SDK", class_name+" : "+action_name+" Failure with error case ; "+error_case.toString());
        Log.d("Infinity999SDK", class_name+" : "+action_name+" Failure with error desc ; "+error.toString());
    }

    /**
     * Payment variant without a login mode, logging the URL and the result's toString.
     */
    public static void printLogPaymentSuccess(String class_name, String action_name, String request_url, PaymentResultData result) {
        Log.d("Infinity999SDK", class_name+" : "+action_name+" Success with url ; "+request_url);
        Log.d("Infinity999SDK", class_name+" : "+action_name+" Success with result ; "+result.toString());
    }

    /**
     * Payment failure variant with a payment-specific error case; error and error_case must be
     * non-null.
     */
    public static void printLogPaymentFailure(String class_name, String action_name, String request_url, ConnectionErrorData error, Connection.ConnectionPaymentErrorCase error_case) {
        Log.d("Infinity999SDK", class_name+" : "+action_name+" Failure with url ; "+request_url);
        Log.d("Infinity999SDK", class_name+" : "+action_name+" Failure with error case ; "+error_case.toString());
        Log.d("Infinity999SDK", class_name+" : "+action_name+" Failure with error desc ; "+error.toString());
    }

    public static void printLogPaymentServiceListSuccess(String class_name, String action_name, String request_url, PaymentServiceListData result) {
        Log.d("Infinity999SDK", class_name+" : "+action_name+" Success with url ; "+request_url);
        Log.d("Infinity999SDK", class_name+" : "+action_name+" Success with result ; "+result.toString());
        // After the summary lines, writes one line per service as "id - title", so an empty
        // service_list logs only the URL and result.
        for (int i=0; i<result.service_list.size(); i++) {
            PaymentServiceData service_item = result.service_list.get(i);
            Log.d("Infinity999SDK", class_name+" : "+action_name+String.format(" Success with item : %d - %s", service_item.id, service_item.title));
        }
    }

    /**
     * Maps "0" to ConfirmPurchased and "1" to ConfirmConsumed; any other mode gives an empty
     * string, and a null mode throws NullPointerException.
     */
    public static String getActionNameForConfirmGooglePlayLog(String confirm_mode) {
        String action_name = "";
        if (confirm_mode.equals(CONFIRM_GOOGLE_PLAY_PAYMENT_PURCHASED_MODE)) {
            action_name = "ConfirmPurchased";
        } else if (confirm_mode.equals(CONFIRM_GOOGLE_PLAY_PAYMENT_CONSUMED_MODE)) {
            action_name = "ConfirmConsumed";
        }

        return (action_name);
    }

    /**
     * Shows a dialog with a single button that only dismisses it; the context must be able to host
     * a window, such as an Activity.
     */
    public static void showSimpleAlertDialog(Context context, String title, String message, String button_title) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do Nothing
                    }
                })
                .setCancelable(false)
                .show(); // Show the dialog
    }

    /**
     * Returns the billing response constant name for codes 1 to 8; 0 (success) and any other code
     * give an empty string.
     */
    public static String getResponseCodeErrorType(int response) {
        String error_title = "";

        if (response == 1) { // 1  BILLING_RESPONSE_RESULT_USER_CANCELED ; User pressed back or canceled a dialog
            error_title = "BILLING_RESPONSE_RESULT_USER_CANCELED";
        } else if (response == 2) { // 2  BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE ; The network connection is down
            error_title = "BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE";
        } else if (response == 3) { // 3  BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE ; This billing API version is not supported for the type requested
            error_title = "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE";
        } else if (response == 4) { // 4  BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE ; The requested product is not available for purchase
            error_title = "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE";
        } else if (response == 5) { // 5  BILLING_RESPONSE_RESULT_DEVELOPER_ERROR ; Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest
            error_title = "BILLING_RESPONSE_RESULT_DEVELOPER_ERROR";
        } else if (response == 6) { // 6  BILLING_RESPONSE_RESULT_ERROR ; Fatal error during the API action
            error_title = "BILLING_RESPONSE_RESULT_ERROR";
        } else if (response == 7) { // 7  BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED ; Failure to purchase since item is already owned
            error_title = "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED";
        } else if (response == 8) { // 8  BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED ; Failure to consume since item is not owned
            error_title = "BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED";
        }

        return (error_title);
    }

    /**
     * Counterpart of getResponseCodeErrorType that returns readable text for the same codes 1 to
     * 8, and an empty string for all others.
     */
    public static String getResponseCodeErrorDetail(int response) {
        String error_message = "";

        if (response == 1) { // 1  BILLING_RESPONSE_RESULT_USER_CANCELED ; User pressed back or canceled a dialog
            error_message = "User pressed back or canceled a dialog";
        } else if (response == 2) { // 2  BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE ; The network connection is down
            error_message = "Network connection is down";
        } else if (response == 3) { // 3  BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE ; This billing API version is not supported for the type requested
            error_message = "Billing API version is not supported for the type requested";
        } else if (response == 4) { // 4  BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE ; The requested product is not available for purchase
            error_message = "Requested product is not available for purchase";
        } else if (response == 5) { // 5  BILLING_RESPONSE_RESULT_DEVELOPER_ERROR ; Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest
            error_message = "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest";
        } else if (response == 6) { // 6  BILLING_RESPONSE_RESULT_ERROR ; Fatal error during the API action
            error_message = "Fatal error during the API action";
        } else if (response == 7) { // 7  BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED ; Failure to purchase since item is already owned
            error_message = "Failure to purchase since item is already owned";
        } else if (response == 8) { // 8  BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED ; Failure to consume since item is not owned
            error_message = "Failure to consume since item is not owned";
        }

        return (error_message);
    }

}
