/*
 * Recovers Google Play in-app purchases left unfinished in the local payment database and reports
 * the outcome to the hosting PaymentMainActivity. Rows move through four statuses. The payment
 * server's confirmation moves them from PaymentStatusPurchased to PaymentStatusConfirmPurchased.
 * Consuming the purchase through the billing service moves them to PaymentStatusConsumed, and a
 * second server confirmation moves them to PaymentStatusConfirmConsumed. Each step is a chain of
 * AsyncTasks that starts one request task per row and shares a counter and a row-ID list, so the
 * next step starts from the task that brings the counter to zero, or directly when a step has no
 * rows. Step 2 waits for both the end of step 1 and the billing service connection, and the final
 * task counts rows still stuck in earlier statuses and offers a retry.
 */
package com.prilarel.infinity999sdk;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.IInAppBillingService;
import com.prilarel.infinity999sdk.Model.ConnectionErrorData;
import com.prilarel.infinity999sdk.Model.InAppProductData;
import com.prilarel.infinity999sdk.Model.InAppPurchasedData;
import com.prilarel.infinity999sdk.Model.PaymentResultData;
import com.prilarel.infinity999sdk.Model.ProductPurchasedData;
import com.prilarel.infinity999sdk.Utility.LoadingDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the billing service binding, the loading dialogs and the per-step counters and row-ID
 * lists that the nested AsyncTasks read and update while the clear up runs.
 */
public class InAppProductClearUpFragment extends Fragment {

    /**
     * Billing service proxy, set in onServiceConnected and cleared in onServiceDisconnected; step
     * 2 and the consume requests call it, which is why step 2 is gated on the connection.
     */
    IInAppBillingService mService;

    /**
     * Shown when step 1 starts and dismissed in the final step, so it stays up across the whole
     * chain, and it is shown again on each retry.
     */
    private LoadingDialog loadingDialogPurchased;
    private LoadingDialog loadingDialogConfirmPurchased;
    private LoadingDialog loadingDialogConsumed;
    private LoadingDialog loadingDialogConfirmConsumed;

    /**
     * Set once the billing service connects; together with isArrivedStep02 it gates step 2,
     * because step 2 queries purchases through mService.
     */
    private Boolean isInAppBillingServiceConnected = false;
    /**
     * Marks that step 1 has finished, either with no rows or when the last confirmation result
     * arrives; startClearUpConfirmPurchasedByCondition clears it when it starts step 2, so one
     * arrival launches step 2 at most once.
     */
    private Boolean isArrivedStep02 = false;

    /**
     * Step 1 bookkeeping: IDs of rows the server confirmed, as strings, and the number of
     * confirmation results still awaited; both are reset at the start of each step 1 run.
     */
    private Vector<String> confirmPurchasedPrimaryRowIdList;
    private int confirmPurchasedRequestCount;
    /**
     * Rows in PaymentStatusConfirmPurchased, loaded by ClearUpConfirmPurchasedAsyncTask just
     * before ProductPurchasedListRequestAsyncTask reads it.
     */
    private Vector<DbGooglePlayPayment> productPurchasedListFromDB;
    /**
     * Purchases reported by the billing service, filled page by page; entries whose order ID
     * already has a database row outside the confirmed set are removed, and every entry left gets
     * a consume request.
     */
    private Vector<ProductPurchasedData> productPurchasedListFromGoogleAPI;
    /**
     * Step 2 bookkeeping: IDs of rows whose purchase was consumed and the number of consume
     * results still awaited.
     */
    private Vector<String> consumedPrimaryRowIdList;
    private int consumedRequestCount;
    /**
     * Step 3 bookkeeping, mirroring the step 1 fields for the consumed confirmation.
     */
    private Vector<String> confirmConsumedPrimaryRowIdList;
    private int confirmConsumedRequestCount;

    /**
     * Passed unchanged to the activity's finish callback; it stays null unless setInitialParam is
     * called first.
     */
    private Boolean is_last_fragment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.in_fragment_iap_clearup, container, false);

        loadingDialogPurchased = new LoadingDialog(getActivity(), getString(R.string.codePaymentLoadingTitleStep01), getString(R.string.codePaymentLoadingMessageStep01));
        loadingDialogConfirmPurchased = new LoadingDialog(getActivity(), getString(R.string.codePaymentLoadingTitleStep02), getString(R.string.codePaymentLoadingMessageStep02));
        loadingDialogConsumed = new LoadingDialog(getActivity(), getString(R.string.codePaymentLoadingTitleStep03), getString(R.string.codePaymentLoadingMessageStep03));
        loadingDialogConfirmConsumed = new LoadingDialog(getActivity(), getString(R.string.codePaymentLoadingTitleStep04), getString(R.string.codePaymentLoadingMessageStep04));

        // Bind Service
        Intent serviceIntent = new Intent(GlobalLogic.PURCHASE_INTENT_NAME);
        serviceIntent.setPackage(GlobalLogic.PURCHASE_PACKAGE_NAME);
        // BIND_AUTO_CREATE starts the service if needed; the connection arrives later through
        // mServiceConn, so step 1 below runs without waiting for it and step 2 is held until
        // onServiceConnected fires.
        getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        // Initial database reference
        DbContentPayment.getInstance().initialDatabase(getActivity());

        // The lists are created only when missing, so a view recreated in the same fragment
        // instance keeps its Vector objects; each step clears its own lists before use.
        if (confirmPurchasedPrimaryRowIdList == null) {
            confirmPurchasedPrimaryRowIdList = new Vector<String>();
        }

        if (productPurchasedListFromDB == null) {
            productPurchasedListFromDB = new Vector<DbGooglePlayPayment>();
        }

        if (productPurchasedListFromGoogleAPI == null) {
            productPurchasedListFromGoogleAPI = new Vector<ProductPurchasedData>();
        }

        if (consumedPrimaryRowIdList == null) {
            consumedPrimaryRowIdList = new Vector<String>();
        }

        if (confirmConsumedPrimaryRowIdList == null) {
            confirmConsumedPrimaryRowIdList = new Vector<String>();
        }

        // Start
        ClearUpPurchasedAsyncTask purchased_clearup_task = new ClearUpPurchasedAsyncTask();
        // Step 1 uses only the database and the payment server, so it can start before the billing
        // service is bound.
        purchased_clearup_task.execute("");

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinding is skipped when mService is null, that is before the first connection or after
        // onServiceDisconnected.
        if (mService != null) {
            getActivity().unbindService(mServiceConn);
        }
    }

    private String getClassName() {
        return InAppProductClearUpFragment.class.getSimpleName();
    }

    /**
     * The flag is read only when the final step calls back the activity, so this must be called
     * before the clear up reaches its end.
     */
    public void setInitialParam(Boolean is_last_fragment) {
        this.is_last_fragment = is_last_fragment;
    }

    /**
     * Runs step 2 only when the service is connected and step 1 has finished. It is called from
     * both events, so whichever comes second starts step 2. Clearing isArrivedStep02 first stops a
     * later call, such as a reconnect, from starting it again.
     */
    private void startClearUpConfirmPurchasedByCondition() {
        if (isInAppBillingServiceConnected && isArrivedStep02) {
            isArrivedStep02 = false;
            ClearUpConfirmPurchasedAsyncTask confirm_purchased_clearup_task = new ClearUpConfirmPurchasedAsyncTask();
            confirm_purchased_clearup_task.execute("");
        }
    }

    // Service Connection
    ServiceConnection mServiceConn = new ServiceConnection() {
        // Clearing mService also makes onDestroy skip unbinding.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The raw binder is wrapped into the billing interface before the flag is set and the
            // gate is tried, since step 2 calls through mService.
            mService = IInAppBillingService.Stub.asInterface(service);
            isInAppBillingServiceConnected = true;
            startClearUpConfirmPurchasedByCondition();
        }
    };

    /**
     * Step 1: sends every row still in PaymentStatusPurchased to the payment server for
     * confirmation, one request task per row.
     */
    private class ClearUpPurchasedAsyncTask extends AsyncTask<String, Integer, Long> {

        @Override
        protected void onPreExecute() {
            loadingDialogPurchased.show();
        }

        @Override
        protected Long doInBackground(String... params) {
            // Reset before any request starts so a retry does not carry over the count or IDs of
            // the previous run.
            confirmPurchasedRequestCount = 0;
            confirmPurchasedPrimaryRowIdList.clear();

            Vector<DbGooglePlayPayment> db_payment_list = DbContentPayment.getInstance().selectGooglePlayPaymentWithPaymentStatus("PaymentStatusPurchased");

            Log.d("Infinity999SDK", getClassName() + " : " + "STEP_01 Select with " + "PaymentStatusPurchased" + " ; " + db_payment_list.size() + " row");

            if (db_payment_list.size() > 0) {
                // The counter is set to the full row count before any request task is launched, so
                // each result can decrement it and the last one reaches zero; e.g. 3 rows give 3,
                // and the third result, success or failure, brings it to 0.
                confirmPurchasedRequestCount = db_payment_list.size();
                for (int i = 0; i < db_payment_list.size(); i++) {
                    DbGooglePlayPayment item = db_payment_list.get(i);
                    ConfirmGooglePaymentRequestAsyncTask confirm_purchased_req_task = new ConfirmGooglePaymentRequestAsyncTask(item, GlobalLogic.CONFIRM_GOOGLE_PLAY_PAYMENT_PURCHASED_MODE);
                    confirm_purchased_req_task.execute("");
                }
            }

            // The row count goes to onPostExecute; only an empty result moves on from there,
            // otherwise the last confirmation result does.
            return (long) db_payment_list.size();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            // With no rows no result task will fire, so this is the only place that can mark an
            // empty step 1 as finished.
            if (result <= 0) {
                isArrivedStep02 = true;
                startClearUpConfirmPurchasedByCondition();
            }
        }
    }

    /**
     * Step 2 entry: loads the rows the server has confirmed and hands over to the purchase
     * reconciliation task.
     */
    private class ClearUpConfirmPurchasedAsyncTask extends AsyncTask<String, Integer, Long> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(String... params) {

            productPurchasedListFromDB.clear();
            // The field is replaced by the query result rather than filled, so the clear on the
            // line above only empties the previous Vector.
            productPurchasedListFromDB = DbContentPayment.getInstance().selectGooglePlayPaymentWithPaymentStatus("PaymentStatusConfirmPurchased");

            Log.d("Infinity999SDK", getClassName() + " : " + "STEP_02 Select with " + "PaymentStatusConfirmPurchased" + " ; " + productPurchasedListFromDB.size() + " row");

            ProductPurchasedListRequestAsyncTask purchased_list_req_task = new ProductPurchasedListRequestAsyncTask();
            // ProductPurchasedListRequestAsyncTask reads productPurchasedListFromDB, so it is
            // started only after the assignment above.
            purchased_list_req_task.execute("");

            return 0l;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
        }
    }

    /**
     * Sends one database row to the payment server in the given mode and passes the outcome to
     * ConfirmGooglePaymentResultAsyncTask; step 1 uses it in purchased mode and step 3 in consumed
     * mode.
     */
    private class ConfirmGooglePaymentRequestAsyncTask extends AsyncTask<String, Integer, Long> {

        private DbGooglePlayPayment googlePlayPayment;
        private String confirmMode;
        private InAppPurchasedData purchaseData;
        private String dataSignature;

        public ConfirmGooglePaymentRequestAsyncTask(DbGooglePlayPayment googlePlayPayment, String confirmMode) {
            this.googlePlayPayment = googlePlayPayment;
            this.confirmMode = confirmMode;

            // Rebuilds the purchase record from the stored row so the PaymentMainModel callbacks
            // receive it in the same form as purchases read from the billing service.
            InAppPurchasedData purchaseData = new InAppPurchasedData();
            purchaseData.orderId = googlePlayPayment.OrderID;
            purchaseData.packageName = googlePlayPayment.PackageName;
            purchaseData.productId = googlePlayPayment.ProductID;
            purchaseData.purchaseTime = googlePlayPayment.PurchaseTime;
            purchaseData.purchaseState = googlePlayPayment.PurchaseState;
            purchaseData.developerPayload = googlePlayPayment.Payload;
            purchaseData.purchaseToken = googlePlayPayment.Token;

            this.purchaseData = purchaseData;
            this.dataSignature = googlePlayPayment.DataSignature;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(String... params) {

            // Every field sent comes from the stored row or the rebuilt record. Progress continues
            // only through the listener, and each outcome starts one result task, which decrements
            // the step counter once.
            Connection.confirmGooglePayment(googlePlayPayment.UserID, googlePlayPayment.GameID, googlePlayPayment.ServerID, googlePlayPayment.PlayerName, googlePlayPayment.GUID, googlePlayPayment.Amount, googlePlayPayment.Currency, purchaseData.orderId, purchaseData.packageName, purchaseData.productId, purchaseData.developerPayload, purchaseData.purchaseToken, confirmMode, googlePlayPayment.PaymentChannel, googlePlayPayment.ReferenceOrderID, new ConnectionPaymentListener() {
                @Override
                public void onConnectionSuccess(String request_url, Object result) {

                    String action_name = GlobalLogic.getActionNameForConfirmGooglePlayLog(confirmMode);
                    PaymentResultData item = (PaymentResultData) result;
                    GlobalLogic.printLogPaymentSuccess(getClassName(), action_name, request_url, item);
                    // Raise For Callback
                    ConfirmGooglePaymentResultAsyncTask confirm_purchased_res_task = new ConfirmGooglePaymentResultAsyncTask(googlePlayPayment, confirmMode, item, purchaseData, dataSignature);
                    confirm_purchased_res_task.execute("");
                }

                @Override
                public void onConnectionFailure(String request_url, ConnectionErrorData error,  Connection.ConnectionPaymentErrorCase error_case) {

                    String action_name = GlobalLogic.getActionNameForConfirmGooglePlayLog(confirmMode);
                    GlobalLogic.printLogPaymentFailure(getClassName(), action_name, request_url, error, error_case);
                    // Raise For Callback
                    ConfirmGooglePaymentResultAsyncTask confirm_purchased_res_task = new ConfirmGooglePaymentResultAsyncTask(googlePlayPayment, confirmMode, error, purchaseData, dataSignature);
                    confirm_purchased_res_task.execute("");
                }
            });

            return 0l;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
        }
    }

    /**
     * Applies one confirmation outcome; which constructor ran decides whether paymentResultData or
     * errorData is set, and the other stays null.
     */
    private class ConfirmGooglePaymentResultAsyncTask extends AsyncTask<String, Integer, Long> {

        private PaymentResultData paymentResultData;
        private ConnectionErrorData errorData;
        private DbGooglePlayPayment googlePlayPayment;
        private String confirmMode;
        private InAppPurchasedData purchaseData;
        private String dataSignature;

        public ConfirmGooglePaymentResultAsyncTask(DbGooglePlayPayment googlePlayPayment, String confirmMode, PaymentResultData paymentResultData, InAppPurchasedData purchaseData, String dataSignature) {
            this.googlePlayPayment = googlePlayPayment;
            this.confirmMode = confirmMode;
            this.paymentResultData = paymentResultData;
            this.purchaseData = purchaseData;
            this.dataSignature = dataSignature;
        }

        public ConfirmGooglePaymentResultAsyncTask(DbGooglePlayPayment googlePlayPayment, String confirmMode, ConnectionErrorData errorData, InAppPurchasedData purchaseData, String dataSignature) {
            this.googlePlayPayment = googlePlayPayment;
            this.confirmMode = confirmMode;
            this.errorData = errorData;
            this.purchaseData = purchaseData;
            this.dataSignature = dataSignature;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(String... params) {

            // Purchased mode updates the step 1 fields and consumed mode the step 3 fields; any
            // other mode changes nothing and returns the step 3 count.
            if (confirmMode.equals(GlobalLogic.CONFIRM_GOOGLE_PLAY_PAYMENT_PURCHASED_MODE)) {
                if (paymentResultData != null) {
                    // Only a success records the row ID, but both outcomes decrement, so a failed
                    // row keeps its old status and is counted again by the final step.
                    confirmPurchasedRequestCount = confirmPurchasedRequestCount - 1;
                    confirmPurchasedPrimaryRowIdList.add(googlePlayPayment.ID + "");
                } else if(errorData!=null) {
                    confirmPurchasedRequestCount = confirmPurchasedRequestCount - 1;
                }

                // When the last result arrives, all confirmed rows move to
                // PaymentStatusConfirmPurchased in one update; e.g. 3 rows with one failure end
                // with 2 IDs updated and 1 row left in PaymentStatusPurchased.
                if (confirmPurchasedRequestCount == 0) {
                    DbContentPayment.getInstance().updateGooglePlayPayment("PaymentStatusConfirmPurchased", confirmPurchasedPrimaryRowIdList);
                    Log.d("Infinity999SDK", getClassName() + " : " + "STEP_01 Confirm Purchased Success ; " + confirmPurchasedPrimaryRowIdList.size() + " row");
                }

            } else if (confirmMode.equals(GlobalLogic.CONFIRM_GOOGLE_PLAY_PAYMENT_CONSUMED_MODE)) {
                if (paymentResultData != null) {
                    confirmConsumedRequestCount = confirmConsumedRequestCount - 1;
                    confirmConsumedPrimaryRowIdList.add(googlePlayPayment.ID + "");
                } else if(errorData!=null) {
                    confirmConsumedRequestCount = confirmConsumedRequestCount - 1;
                }

                if (confirmConsumedRequestCount == 0) {
                    // Same batch update for step 3, moving the confirmed rows to
                    // PaymentStatusConfirmConsumed.
                    DbContentPayment.getInstance().updateGooglePlayPayment("PaymentStatusConfirmConsumed", confirmConsumedPrimaryRowIdList);
                    Log.d("Infinity999SDK", getClassName() + " : " + "STEP_03 Confirm Consumed Success ; " + confirmConsumedPrimaryRowIdList.size() + " row");
                }
            }

            // The remaining count for this mode goes to onPostExecute, where zero means this was
            // the last result of the step.
            return (long) (confirmMode.equals(GlobalLogic.CONFIRM_GOOGLE_PLAY_PAYMENT_PURCHASED_MODE) ? confirmPurchasedRequestCount : confirmConsumedRequestCount);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {

            if (confirmMode.equals(GlobalLogic.CONFIRM_GOOGLE_PLAY_PAYMENT_PURCHASED_MODE)) {

                // PaymentMainModel is told about every result, not only the last one.
                if (paymentResultData != null) {
                    PaymentMainModel.getInstance().onIapConfirmSuccess(confirmMode, purchaseData, dataSignature);
                } else if(errorData!=null) {
                    PaymentMainModel.getInstance().onIapConfirmFailure(confirmMode, purchaseData, dataSignature, errorData.error_text);
                }

                // The last step 1 result marks step 1 as finished and tries the gate, which also
                // needs the service connection.
                if (result == 0) {
                    isArrivedStep02 = true;
                    startClearUpConfirmPurchasedByCondition();
                }
            } else if (confirmMode.equals(GlobalLogic.CONFIRM_GOOGLE_PLAY_PAYMENT_CONSUMED_MODE)) {

                if (paymentResultData != null) {
                    PaymentMainModel.getInstance().onIapConfirmSuccess(confirmMode, purchaseData, dataSignature);
                } else if(errorData!=null) {
                    PaymentMainModel.getInstance().onIapConfirmFailure(confirmMode, purchaseData, dataSignature, errorData.error_text);
                }

                // The last step 3 result goes straight to the final step.
                if (result == 0) {
                    ClearUpConfirmConsumedAsyncTask confirm_consumed_clearup_task = new ClearUpConfirmConsumedAsyncTask();
                    confirm_consumed_clearup_task.execute("");
                }
            }
        }
    }

    /**
     * Step 2 core: reads owned purchases and product details from the billing service, reconciles
     * them with the confirmed database rows by order ID, then consumes each remaining purchase.
     */
    private class ProductPurchasedListRequestAsyncTask extends AsyncTask<String, Integer, Long> {

        /**
         * productId to parsed details; read only to price purchases that have no database row yet.
         */
        private HashMap<String, InAppProductData> productDetailHashFromGoogleAPI;
        /**
         * Order ID to the database row a consume request should update; filled for matched orders
         * and for newly inserted rows.
         */
        private HashMap<String, DbGooglePlayPayment> productPurchasedHashTarget;

        public ProductPurchasedListRequestAsyncTask() {
            this.productDetailHashFromGoogleAPI = new HashMap<String, InAppProductData>();
            this.productPurchasedHashTarget = new HashMap<String, DbGooglePlayPayment>();
        }

        /**
         * Appends each page of owned purchases to productPurchasedListFromGoogleAPI and calls
         * itself with the returned continuation token until none comes back; the first call passes
         * null to ask for the first page.
         */
        private void getAllPurchasedProduct(String continuation_token) {
            try {
                Bundle ownedItems = mService.getPurchases(GlobalLogic.IN_APP_PURCHASE_API_VERSION, getActivity().getPackageName(), GlobalLogic.PRODUCT_TYPE_IN_APP, continuation_token);
                int response = ownedItems.getInt("RESPONSE_CODE");
                // A non-zero code logs and stops paging, keeping whatever earlier pages added.
                if (response == 0) {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                    // The three lists are read by the same index, so entry i of each belongs to
                    // the same purchase.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {

                        String sku = ownedSkus.get(i);
                        String purchaseData = purchaseDataList.get(i);
                        String dataSignature = signatureList.get(i);

                        // tmp stays null when purchaseData is null or its JSON lacks a field or
                        // holds a value of the wrong type, and the purchase is then skipped below.
                        InAppPurchasedData tmp = null;

                        if (purchaseData != null) {
                            try {
                                JSONObject object = new JSONObject(purchaseData);

                                String orderId = object.getString("orderId");
                                String packageName = object.getString("packageName");
                                String productId = object.getString("productId");
                                long purchaseTime = object.getLong("purchaseTime");
                                int purchaseState = object.getInt("purchaseState");
                                String developerPayload = object.getString("developerPayload");
                                String purchaseToken = object.getString("purchaseToken");

                                tmp = new InAppPurchasedData();
                                tmp.orderId = orderId;
                                tmp.packageName = packageName;
                                tmp.productId = productId;
                                tmp.purchaseTime = purchaseTime;
                                tmp.purchaseState = purchaseState;
                                tmp.developerPayload = developerPayload;
                                tmp.purchaseToken = purchaseToken;

                            } catch (JSONException err) {
                                err.printStackTrace();
                            }

                        } else {
                            Log.d("Infinity999SDK", getClassName() + " : " + "getPurchases Failure ; " + "purchaseData is null");
                        }

                        // Only purchases with an item name, parsed data and a signature are kept
                        // for reconciliation.
                        if (sku != null && tmp != null && dataSignature != null) {
                            ProductPurchasedData new_item = new ProductPurchasedData(sku, tmp, dataSignature);
                            productPurchasedListFromGoogleAPI.add(new_item);
                        }

                    }
                    // Fetch the next page while a continuation token is returned
                    if (continuationToken != null) {
                        getAllPurchasedProduct(continuationToken);
                    } else {
                        return;
                    }

                } else {
                    Log.d("Infinity999SDK", getClassName() + " : " + "getPurchases Failure ; " + GlobalLogic.getResponseCodeErrorType(response));
                }
            } catch (RemoteException e) {
                // A RemoteException ends paging the same way as an error code, keeping pages
                // already added.
                e.printStackTrace();
            }
        }

        /**
         * Asks the billing service for details of every product in the purchase list and stores
         * them by productId; a product whose details fail to parse or do not come back has no
         * entry in the map.
         */
        private void getProductDetail() {
            ArrayList<String> skuList = new ArrayList<String>();
            for (int i = 0; i < productPurchasedListFromGoogleAPI.size(); i++) {
                ProductPurchasedData item = productPurchasedListFromGoogleAPI.get(i);
                skuList.add(item.productId);
            }

            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

            try {
                Bundle skuDetails = mService.getSkuDetails(GlobalLogic.IN_APP_PURCHASE_API_VERSION, getActivity().getPackageName(), GlobalLogic.PRODUCT_TYPE_IN_APP, querySkus);
                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                    if (responseList != null) {

                        for (String thisResponse : responseList) {
                            try {
                                JSONObject object = new JSONObject(thisResponse);
                                String productId = object.getString("productId");
                                String type = object.getString("type");
                                String price = object.getString("price");
                                String price_amount_micros = object.getString("price_amount_micros");
                                String price_currency_code = object.getString("price_currency_code");
                                String title = object.getString("title");
                                String description = object.getString("description");
                                InAppProductData tmp = new InAppProductData();
                                tmp.productId = productId;
                                tmp.type = type;
                                tmp.price = price;
                                tmp.price_amount_micros = price_amount_micros;
                                tmp.price_currency_code = price_currency_code;
                                tmp.title = title;
                                tmp.description = description;
                                // A later entry with the same productId overwrites an earlier one.
                                productDetailHashFromGoogleAPI.put(productId, tmp);

                            } catch (JSONException err) {
                                err.printStackTrace();
                            }
                        }

                    } else {
                        Log.d("Infinity999SDK", getClassName() + " : " + "getSkuDetails Failure ; " + "responseList is null");
                    }

                } else {
                    Log.d("Infinity999SDK", getClassName() + " : " + "getSkuDetails Failure ; " + GlobalLogic.getResponseCodeErrorType(response));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(String... params) {

            // Get All product that purchased from google api
            productPurchasedListFromGoogleAPI.clear();
            getAllPurchasedProduct(null);
            Log.d("Infinity999SDK", getClassName() + " : " + "STEP_02 ProductPurchasedList from GooglePlay ; " + productPurchasedListFromGoogleAPI.size() + " item");

            // Get product details for extract # Amount,Currency
            productDetailHashFromGoogleAPI.clear();
            getProductDetail();

            // Order IDs from the database side; the sides are compared as plain lists, so each
            // contains or removeAll call scans the whole other list.
            Collection<String> db_order_id = new ArrayList<String>();

            for (int i = 0; i < productPurchasedListFromDB.size(); i++) {
                DbGooglePlayPayment item = productPurchasedListFromDB.get(i);
                db_order_id.add(item.OrderID);
            }

            Collection<String> google_order_id = new ArrayList<String>();
            // google_order_id is changed by removeAll below before the database difference is
            // taken, so this untouched copy is what that difference is computed against.
            Collection<String> dummy_g_order_id = new ArrayList<String>();

            for (int i = 0; i < productPurchasedListFromGoogleAPI.size(); i++) {
                ProductPurchasedData item = productPurchasedListFromGoogleAPI.get(i);
                google_order_id.add(item.purchaseData.orderId);
                dummy_g_order_id.add(item.purchaseData.orderId);
            }

            // Worked example: database {A, B} and Google {B, C} give intersect {B}, google_diff
            // {C} and db_diff {A}.
            ArrayList<String> intersect_order_id = new ArrayList<String>();
            String tmp_order_id;

            // intersect_data
            for (Iterator<String> it = db_order_id.iterator(); it.hasNext(); ) {
                tmp_order_id = it.next();
                if (google_order_id.contains(tmp_order_id) == true) {
                    intersect_order_id.add(tmp_order_id);
                }
            }

            // google_diff_data
            google_order_id.removeAll(db_order_id);

            // db_diff_data
            db_order_id.removeAll(dummy_g_order_id);

            Log.d("Infinity999SDK", getClassName() + " : " + "STEP_02 intersect data ; " + intersect_order_id.size() + " item");
            Log.d("Infinity999SDK", getClassName() + " : " + "STEP_02 google_diff data ; " + google_order_id.size() + " item");
            Log.d("Infinity999SDK", getClassName() + " : " + "STEP_02 db_diff data ; " + db_order_id.size() + " item");

            // Process intersect_data
            for (Iterator<String> it = intersect_order_id.iterator(); it.hasNext(); ) {
                // Each matched order ID is mapped to the first database row with that ID, which
                // its consume request will update.
                tmp_order_id = it.next();

                DbGooglePlayPayment item;
                for (int i = 0; i < productPurchasedListFromDB.size(); i++) {
                    item = productPurchasedListFromDB.get(i);
                    if (item.OrderID.equals(tmp_order_id)) {
                        productPurchasedHashTarget.put(tmp_order_id, item);
                        break;
                    }
                }
            }

            // Process db_diff_data
            ProductPurchasedData purchase_item;
            DbGooglePlayPayment item;
            // Confirmed rows whose order the billing service does not list are not consumed in
            // this run; they are moved to PaymentStatusError01 in one batch.
            Vector<String> error_primary_row_id = new Vector<String>();

            for (Iterator<String> it = db_order_id.iterator(); it.hasNext(); ) {
                tmp_order_id = it.next();

                for (int i = 0; i < productPurchasedListFromDB.size(); i++) {
                    item = productPurchasedListFromDB.get(i);
                    if (tmp_order_id.equals(item.OrderID)) {
                        error_primary_row_id.add(item.ID + "");
                        break;
                    }
                }
            }

            if (error_primary_row_id.size() > 0) {
                DbContentPayment.getInstance().updateGooglePlayPayment("PaymentStatusError01", error_primary_row_id);
            }

            // Process google_diff_data
            InAppProductData detail_item;
            String product_id;

            for (Iterator<String> it = google_order_id.iterator(); it.hasNext(); ) {
                tmp_order_id = it.next();

                for (int i = 0; i < productPurchasedListFromGoogleAPI.size(); i++) {
                    purchase_item = productPurchasedListFromGoogleAPI.get(i);
                    if (tmp_order_id.equals(purchase_item.purchaseData.orderId)) {
                        product_id = purchase_item.purchaseData.productId;

                        // Details come from the map filled by getProductDetail and supply the
                        // amount and currency for a new row.
                        detail_item = productDetailHashFromGoogleAPI.get(product_id);

                        // Check orderId
                        Vector<DbGooglePlayPayment> check_order_id = DbContentPayment.getInstance().selectGooglePlayPaymentWithOrderID(tmp_order_id);

                        // Any row returned for this order ID means the purchase is already
                        // tracked, so it is dropped from the list and gets no consume request in
                        // this run.
                        if (check_order_id.size() > 0) {
                            // OrderId is duplicated. Remove Item from Purchased List with Google
                            productPurchasedListFromGoogleAPI.remove(i);
                            // The break ends the scan right after remove(i), so no further index
                            // of the shortened list is read.
                            break;
                        } else {
                            // Insert To Db
                            DbGooglePlayPayment new_item = new DbGooglePlayPayment();
                            // Fields the billing service does not provide are filled with the
                            // placeholder Unknown; the row starts in PaymentStatusConfirmPurchased
                            // so the consume below advances it like a confirmed row.
                            new_item.UserID = "Unknown";
                            new_item.PayType = Connection.PAYMENT_TYPE_GOOGLE;
                            new_item.GameID = "Unknown";
                            new_item.ServerID = "Unknown";
                            new_item.PlayerName = "Unknown";
                            new_item.GUID = "Unknown";
                            new_item.Amount = GlobalLogic.getPriceStringFromPriceAmountMicro(detail_item.price_amount_micros);
                            new_item.Currency = detail_item.price_currency_code;
                            new_item.OrderID = purchase_item.purchaseData.orderId;
                            new_item.PackageName = purchase_item.purchaseData.packageName;
                            new_item.ProductID = purchase_item.purchaseData.productId;
                            new_item.Payload = purchase_item.purchaseData.developerPayload;
                            new_item.Token = purchase_item.purchaseData.purchaseToken;
                            new_item.State = "0";
                            new_item.PaymentChannel = GlobalLogic.getChannelFromMeta(getActivity());
                            new_item.PaymentStatus = "PaymentStatusConfirmPurchased";
                            new_item.PurchaseTime = purchase_item.purchaseData.purchaseTime;
                            new_item.PurchaseState = purchase_item.purchaseData.purchaseState;
                            new_item.DataSignature = purchase_item.dataSignature;
                            new_item.ReferenceOrderID = "";

                            DbContentPayment.getInstance().insertGooglePlayPayment(new_item);
                            // Mapped by order ID so onPostExecute finds this row when it consumes
                            // the purchase.
                            productPurchasedHashTarget.put(new_item.OrderID, new_item);

                            break;
                        }
                    }
                }
            }

            return 0l;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {

            // Counter and list are reset before any consume task starts, so a retry starts from
            // zero.
            consumedRequestCount = 0;
            consumedPrimaryRowIdList.clear();

            Log.d("Infinity999SDK", getClassName() + " : " + "STEP_02 Consume Request ; " + productPurchasedListFromGoogleAPI.size() + " item");
            if (productPurchasedListFromGoogleAPI.size() > 0) {
                // Set to the list size before launching so the last consume result reaches zero;
                // e.g. 2 purchases give 2.
                consumedRequestCount = productPurchasedListFromGoogleAPI.size();
                for (int i = 0; i < productPurchasedListFromGoogleAPI.size(); i++) {
                    ProductPurchasedData purchased_item = productPurchasedListFromGoogleAPI.get(i);
                    DbGooglePlayPayment db_item = productPurchasedHashTarget.get(purchased_item.purchaseData.orderId);

                    ConsumeProductRequestAsyncTask consume_task = new ConsumeProductRequestAsyncTask(db_item, purchased_item.purchaseData, purchased_item.dataSignature);
                    consume_task.execute("");
                }
            } else {
                // With nothing to consume no consume task will finish the step, so step 3 starts
                // directly.
                ClearUpConsumedAsyncTask consumed_clearup_task = new ClearUpConsumedAsyncTask();
                consumed_clearup_task.execute("");
            }
        }
    }

    /**
     * Consumes one purchase through the billing service and reports the outcome; the last result
     * of step 2 moves the consumed rows on.
     */
    private class ConsumeProductRequestAsyncTask extends AsyncTask<String, Integer, Long> {

        private DbGooglePlayPayment googlePlayPayment;
        private InAppPurchasedData purchaseData;
        private String dataSignature;
        private String errorTitle;
        private String errorMessage;

        public ConsumeProductRequestAsyncTask(DbGooglePlayPayment googlePlayPayment, InAppPurchasedData purchaseData, String dataSignature) {
            this.googlePlayPayment = googlePlayPayment;
            this.purchaseData = purchaseData;
            this.dataSignature = dataSignature;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(String... params) {

            // -1 is kept only when the call throws, which is how the branches below tell a
            // RemoteException from a billing response code.
            int response = -1;

            try {
                response = mService.consumePurchase(GlobalLogic.IN_APP_PURCHASE_API_VERSION, getActivity().getPackageName(), purchaseData.purchaseToken);
            } catch (RemoteException e) {
                e.printStackTrace();
                errorTitle = "RemoteException";
                errorMessage = e.getLocalizedMessage();
            }

            // Only a zero response records the row ID; every outcome decrements the counter once.
            if (response == 0) {
                consumedRequestCount = consumedRequestCount - 1;
                consumedPrimaryRowIdList.add(googlePlayPayment.ID + "");
                // Raise For Callback

                PaymentMainModel.getInstance().onIapConsumeSuccess(purchaseData, dataSignature);

            } else {
                consumedRequestCount = consumedRequestCount - 1;

                // Response 1 is reported to PaymentMainModel as a cancel with no purchase data;
                // other non-zero codes are turned into text by GlobalLogic.
                if (response == 1) {
                    Log.d("Infinity999SDK", getClassName() + " : " + "Consume Product Cancel with orderId ; " + purchaseData.orderId);
                    PaymentMainModel.getInstance().onIapConsumeCancel();
                } else if (response == -1) {
                    Log.d("Infinity999SDK", getClassName() + " : " + "Consume Product Failure with error title ; " + errorTitle);
                    Log.d("Infinity999SDK", getClassName() + " : " + "Consume Product Failure with error message ; " + errorMessage);
                    PaymentMainModel.getInstance().onIapConsumeFailure(purchaseData, dataSignature, errorTitle + " : " + errorMessage);
                } else {
                    String error_type = GlobalLogic.getResponseCodeErrorType(response);
                    String error_detail = GlobalLogic.getResponseCodeErrorDetail(response);
                    Log.d("Infinity999SDK", getClassName() + " : " + "Consume Product Failure with error type ; " + error_type);
                    Log.d("Infinity999SDK", getClassName() + " : " + "Consume Product Failure with error detail ; " + error_detail);
                    PaymentMainModel.getInstance().onIapConsumeFailure(purchaseData, dataSignature, error_type + " : " + error_detail);
                }
            }

            // The last result moves all successfully consumed rows to PaymentStatusConsumed in one
            // update; rows that failed keep PaymentStatusConfirmPurchased.
            if (consumedRequestCount == 0) {
                DbContentPayment.getInstance().updateGooglePlayPayment("PaymentStatusConsumed", consumedPrimaryRowIdList);
                Log.d("Infinity999SDK", getClassName() + " : " + "STEP_02 Consume Success ; " + consumedPrimaryRowIdList.size() + " item");
            }

            return (long) consumedRequestCount;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            // The task whose result is zero starts step 3.
            if (result == 0) {
                ClearUpConsumedAsyncTask consumed_clearup_task = new ClearUpConsumedAsyncTask();
                consumed_clearup_task.execute("");
            }
        }
    }

    /**
     * Step 3: sends every row in PaymentStatusConsumed to the payment server in consumed mode,
     * mirroring step 1.
     */
    private class ClearUpConsumedAsyncTask extends AsyncTask<String, Integer, Long> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(String... params) {
            confirmConsumedRequestCount = 0;
            confirmConsumedPrimaryRowIdList.clear();

            Vector<DbGooglePlayPayment> db_payment_list = DbContentPayment.getInstance().selectGooglePlayPaymentWithPaymentStatus("PaymentStatusConsumed");

            Log.d("Infinity999SDK", getClassName() + " : " + "STEP_03 Select with " + "PaymentStatusConsumed" + " ; " + db_payment_list.size() + " row");

            if (db_payment_list.size() > 0) {
                // Set before the requests start, as in step 1, so the last result brings it to
                // zero.
                confirmConsumedRequestCount = db_payment_list.size();
                for (int i = 0; i < db_payment_list.size(); i++) {
                    DbGooglePlayPayment item = db_payment_list.get(i);
                    ConfirmGooglePaymentRequestAsyncTask confirm_consumed_req_task = new ConfirmGooglePaymentRequestAsyncTask(item, GlobalLogic.CONFIRM_GOOGLE_PLAY_PAYMENT_CONSUMED_MODE);
                    confirm_consumed_req_task.execute("");
                }
            }

            return (long) db_payment_list.size();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            // With no consumed rows no result will arrive, so the final step starts from here.
            if (result <= 0) {
                ClearUpConfirmConsumedAsyncTask confirm_consumed_clearup_task = new ClearUpConfirmConsumedAsyncTask();
                confirm_consumed_clearup_task.execute("");
            }
        }
    }

    /**
     * Final step: trims finished rows, counts rows still short of PaymentStatusConfirmConsumed and
     * lets the user retry or finish.
     */
    private class ClearUpConfirmConsumedAsyncTask extends AsyncTask<String, Integer, Long> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(String... params) {
            // Clear up finished rows that exceed the limit
            int deleted_row_count = DbContentPayment.getInstance().deleteGooglePlayPaymentIfExceedLimitForFinishedRowOnly();
            Log.d("Infinity999SDK", getClassName() + " : " + "clear up " + deleted_row_count + " row");

            // Check caution status payment ; step 01,02,03
            int purchased_row_count = DbContentPayment.getInstance().selectGooglePlayPaymentWithPaymentStatus("PaymentStatusPurchased").size();
            int confirm_purchased_row_count = DbContentPayment.getInstance().selectGooglePlayPaymentWithPaymentStatus("PaymentStatusConfirmPurchased").size();
            int consumed_row_count = DbContentPayment.getInstance().selectGooglePlayPaymentWithPaymentStatus("PaymentStatusConsumed").size();
            Log.d("Infinity999SDK", getClassName() + " : " + "still have " + (purchased_row_count + confirm_purchased_row_count + consumed_row_count) + " problem row");

            // Check finished status payment ; step 04
            int confirm_consumed_row_count = DbContentPayment.getInstance().selectGooglePlayPaymentWithPaymentStatus("PaymentStatusConfirmConsumed").size();
            Log.d("Infinity999SDK", getClassName() + " : " + "remain " + confirm_consumed_row_count + " finished row");

            // Rows in PaymentStatusError01 and finished rows are not part of this sum; e.g. 1
            // purchased, 0 confirmed and 2 consumed rows return 3.
            return (long) (purchased_row_count + confirm_purchased_row_count + consumed_row_count);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {

            // The dialog shown when step 1 started is dismissed here whatever the outcome.
            loadingDialogPurchased.dismiss();

            long not_finish_row_count = result;
            // Any remaining row makes the user choose; the dialog cannot be cancelled, so one of
            // the two buttons must be pressed.
            if (not_finish_row_count > 0) {
                String title = getString(R.string.codePaymentClearUpFailureTitle);
                String message = getString(R.string.codePaymentClearUpFailureMessage);

                String button_yes = getString(R.string.codePaymentYes);
                String button_no = getString(R.string.codePaymentNo);

                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(button_yes, new DialogInterface.OnClickListener() {
                            // A retry reruns step 1, which shows the loading dialog again and
                            // resets the step counters.
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry the clear up from step 01
                                ClearUpPurchasedAsyncTask purchased_clearup_task = new ClearUpPurchasedAsyncTask();
                                purchased_clearup_task.execute("");
                            }
                        })
                        .setNegativeButton(button_no, new DialogInterface.OnClickListener() {
                            // Finishing passes is_last_fragment and the remaining row count to the
                            // activity; the cast requires the host activity to be a
                            // PaymentMainActivity.
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel
                                    ((PaymentMainActivity) getActivity()).InAppProductClearUpFragment_ClearUpFinish(is_last_fragment, not_finish_row_count);
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                ((PaymentMainActivity) getActivity()).InAppProductClearUpFragment_ClearUpFinish(is_last_fragment, not_finish_row_count);
            }
        }
    }
}
