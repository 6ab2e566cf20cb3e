/*
 * Shows a top-up form for one prepaid-card payment method and sends the entered card data to the
 * server. setInitialParam must run before the view is built, because onCreateView reads
 * paymentItem to choose which input section, logo and topupType to show. Pressing submit checks
 * that the visible fields are filled, shows the loading dialog and starts one of four request
 * tasks. Each of those passes the field values, the stored player parameters and the saved user ID
 * to the matching Connection.topup method. Each listener callback wraps its outcome in a
 * PaymentResultAsyncTask, whose onPostExecute closes the loading dialog and shows a success or
 * failure dialog; on success it also sends a purchase event to AppsFlyer.
 */
package com.prilarel.infinity999sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.prilarel.infinity999sdk.Model.ConnectionErrorData;
import com.prilarel.infinity999sdk.Model.PaymentResultData;
import com.prilarel.infinity999sdk.Model.PaymentServiceData;
import com.prilarel.infinity999sdk.Utility.KeyboardManager;
import com.prilarel.infinity999sdk.Utility.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * The inner AsyncTask classes are non-static, so they read serverID, guid, topupType, the edit
 * texts and loadingDialog directly from this fragment instance rather than receiving copies.
 */
public class TopupFormFragment extends Fragment {

    /**
     * Payment method chosen before this fragment is shown; onCreateView dereferences it for title
     * and pay_type at once, so it must be set through setInitialParam first or a
     * NullPointerException follows.
     */
    private PaymentServiceData paymentItem;
    /**
     * Player context passed unchanged into every Connection.topup call; no value is checked here,
     * so whatever setInitialParam received is what the request gets.
     */
    private String serverID, playerName, playerLevel, guid;

    /**
     * Holds the Connection.PAYMENT_TYPE_ constant that matched paymentItem.pay_type and is set
     * only in onCreateView. It picks the validation branch on submit and is sent as af_content_id;
     * it stays null when pay_type matches none of the four types.
     */
    private String topupType;

    /**
     * Created in onCreateView. It is shown by the submit listener just before a request task
     * starts and dismissed only in PaymentResultAsyncTask.onPostExecute, once for each request
     * outcome.
     */
    LoadingDialog loadingDialog;

    /**
     * Inputs for all four methods are looked up in every onCreateView, even though only the
     * section for topupType is visible; the request tasks read their values again inside
     * doInBackground when the request is built.
     */
    EditText oneTwoCallCardNumberEditText;
    EditText trueMoneyPinNumberEditText;
    EditText molPinNumberEditText;
    EditText molSerialNumberEditText;
    EditText zestPinNumberEditText;
    EditText zestSerialNumberEditText;

    /**
     * Builds the form by hiding all four input sections and the error text, then revealing the one
     * section and logo whose constant equals paymentItem.pay_type. For example, pay_type equal to
     * PAYMENT_TYPE_MOL shows molLayout with its PIN and serial fields and sets topupType to that
     * constant; an unmatched pay_type leaves topupType null and shows only the error text.
     */
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.in_fragment_topup_form, container, false);

        loadingDialog = new LoadingDialog(getActivity(), getString(R.string.codePaymentLoadingTitle), getString(R.string.codePaymentLoadingMessage));

        TextView errorTextView = (TextView) rootView.findViewById(R.id.errorTextView);

        TextView titleTextView = (TextView) rootView.findViewById(R.id.titleTextView);
        titleTextView.setText(paymentItem.title);

        ImageView logoImageView = (ImageView) rootView.findViewById(R.id.logoImageView);

        Button submitButton = (Button) rootView.findViewById(R.id.submitButton);
        // The listener is attached before the edit-text fields are assigned further down. It only
        // reads them when clicked, which happens after onCreateView has returned and every field
        // is set.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is closed before any branch, so it happens whether validation
                // passes or fails; the same edit text is passed for every payment type.
                KeyboardManager.hideKeyboard(getActivity(), oneTwoCallCardNumberEditText);

                // Each branch requires every visible field of its type to be non-empty.
                // Whitespace-only input has a length above zero and passes; the first empty field
                // found raises an alert, and no request is sent.
                if (topupType.equals(Connection.PAYMENT_TYPE_12CALL)) {
                    if (oneTwoCallCardNumberEditText.getText().toString() == null || oneTwoCallCardNumberEditText.getText().toString().length() <= 0) {
                        GlobalLogic.showSimpleAlertDialog(getActivity(),
                                getString(R.string.codePaymentWrongData),
                                getString(R.string.codePaymentOneTwoCallCardNumberEmpty),
                                getString(R.string.codePaymentOK));

                    } else {
                        loadingDialog.show();
                        OneTwoCallPaymentRequestAsyncTask payment_req_task = new OneTwoCallPaymentRequestAsyncTask();
                        // A new task object is made on every press because an AsyncTask instance
                        // can be executed only once; the empty string argument is ignored by
                        // doInBackground.
                        payment_req_task.execute("");

                    }

                } else if (topupType.equals(Connection.PAYMENT_TYPE_TRUE_MONEY)) {
                    if (trueMoneyPinNumberEditText.getText().toString() == null || trueMoneyPinNumberEditText.getText().toString().length() <= 0) {
                        GlobalLogic.showSimpleAlertDialog(getActivity(),
                                getString(R.string.codePaymentWrongData),
                                getString(R.string.codePaymentTrueMoneyPinNumberEmpty),
                                getString(R.string.codePaymentOK));

                    } else {
                        loadingDialog.show();
                        TrueMoneyPaymentRequestAsyncTask payment_req_task = new TrueMoneyPaymentRequestAsyncTask();
                        payment_req_task.execute("");

                    }

                } else if (topupType.equals(Connection.PAYMENT_TYPE_MOL)) {
                    // The PIN is checked before the serial, so when both are empty only the PIN
                    // alert appears, and the user must submit again to see the serial alert.
                    if (molPinNumberEditText.getText().toString() == null || molPinNumberEditText.getText().toString().length() <= 0) {
                        GlobalLogic.showSimpleAlertDialog(getActivity(),
                                getString(R.string.codePaymentWrongData),
                                getString(R.string.codePaymentMolPinNumberEmpty),
                                getString(R.string.codePaymentOK));

                    } else if (molSerialNumberEditText.getText().toString() == null || molSerialNumberEditText.getText().toString().length() <= 0) {
                        GlobalLogic.showSimpleAlertDialog(getActivity(),
                                getString(R.string.codePaymentWrongData),
                                getString(R.string.codePaymentMolSerialNumberEmpty),
                                getString(R.string.codePaymentOK));

                    } else {
                        loadingDialog.show();
                        MolPaymentRequestAsyncTask payment_req_task = new MolPaymentRequestAsyncTask();
                        payment_req_task.execute("");

                    }

                } else if (topupType.equals(Connection.PAYMENT_TYPE_ZEST)) {
                    // Same order as the two-field branch above: PIN first, then serial, with one
                    // alert per press.
                    if (zestPinNumberEditText.getText().toString() == null || zestPinNumberEditText.getText().toString().length() <= 0) {
                        GlobalLogic.showSimpleAlertDialog(getActivity(),
                                getString(R.string.codePaymentWrongData),
                                getString(R.string.codePaymentZestPinNumberEmpty),
                                getString(R.string.codePaymentOK));

                    } else if (zestSerialNumberEditText.getText().toString() == null || zestSerialNumberEditText.getText().toString().length() <= 0) {
                        GlobalLogic.showSimpleAlertDialog(getActivity(),
                                getString(R.string.codePaymentWrongData),
                                getString(R.string.codePaymentZestSerialNumberEmpty),
                                getString(R.string.codePaymentOK));

                    } else {
                        loadingDialog.show();
                        ZestPaymentRequestAsyncTask payment_req_task = new ZestPaymentRequestAsyncTask();
                        payment_req_task.execute("");

                    }
                }
            }
        });

        RelativeLayout oneTwoCallLayout = (RelativeLayout) rootView.findViewById(R.id.oneTwoCallLayout);
        oneTwoCallCardNumberEditText = (EditText) rootView.findViewById(R.id.oneTwoCallCardNumberEditText);

        RelativeLayout trueMoneyLayout = (RelativeLayout) rootView.findViewById(R.id.trueMoneyLayout);
        trueMoneyPinNumberEditText = (EditText) rootView.findViewById(R.id.trueMoneyPinNumberEditText);

        RelativeLayout molLayout = (RelativeLayout) rootView.findViewById(R.id.molLayout);
        molPinNumberEditText = (EditText) rootView.findViewById(R.id.molPinNumberEditText);
        molSerialNumberEditText = (EditText) rootView.findViewById(R.id.molSerialNumberEditText);

        RelativeLayout zestLayout = (RelativeLayout) rootView.findViewById(R.id.zestLayout);
        zestPinNumberEditText = (EditText) rootView.findViewById(R.id.zestPinNumberEditText);
        zestSerialNumberEditText = (EditText) rootView.findViewById(R.id.zestSerialNumberEditText);

        // Every section starts hidden, so the chain below leaves exactly one visible, or none when
        // pay_type is unknown.
        oneTwoCallLayout.setVisibility(View.GONE);
        trueMoneyLayout.setVisibility(View.GONE);
        molLayout.setVisibility(View.GONE);
        zestLayout.setVisibility(View.GONE);
        errorTextView.setVisibility(View.GONE);

        // pay_type is compared with equals on its own value, so a null pay_type throws a
        // NullPointerException here rather than reaching the error branch.
        if (paymentItem.pay_type.equals(Connection.PAYMENT_TYPE_12CALL)) {
            logoImageView.setImageResource(R.drawable.logo_12call);
            oneTwoCallLayout.setVisibility(View.VISIBLE);

            topupType = Connection.PAYMENT_TYPE_12CALL;

        } else if (paymentItem.pay_type.equals(Connection.PAYMENT_TYPE_TRUE_MONEY)) {
            logoImageView.setImageResource(R.drawable.logo_truemoney);
            trueMoneyLayout.setVisibility(View.VISIBLE);

            topupType = Connection.PAYMENT_TYPE_TRUE_MONEY;

        } else if (paymentItem.pay_type.equals(Connection.PAYMENT_TYPE_MOL)) {
            logoImageView.setImageResource(R.drawable.logo_mol);
            molLayout.setVisibility(View.VISIBLE);

            topupType = Connection.PAYMENT_TYPE_MOL;

        } else if (paymentItem.pay_type.equals(Connection.PAYMENT_TYPE_ZEST)) {
            logoImageView.setImageResource(R.drawable.logo_zest);
            zestLayout.setVisibility(View.VISIBLE);

            topupType = Connection.PAYMENT_TYPE_ZEST;

        } else {
            // Unknown pay_type: the submit button is hidden, so the click listener, which calls
            // equals on topupType, cannot be reached while topupType is still null.
            logoImageView.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
            errorTextView.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Returns the simple name TopupFormFragment, used as the log tag by each payment log call in
     * the request listeners.
     */
    private String getClassName() {
        return TopupFormFragment.class.getSimpleName();
    }

    /**
     * Stores the payment item and player context that onCreateView and the request tasks read
     * later; call it after creating the fragment and before its view is created, since
     * onCreateView uses paymentItem right away.
     */
    public void setInitialParam(PaymentServiceData paymentItem, String serverID, String playerName, String playerLevel, String guid) {
        this.paymentItem = paymentItem;
        this.serverID = serverID;
        this.playerName = playerName;
        this.playerLevel = playerLevel;
        this.guid = guid;
        // These parameters are given only here, so the fragment is kept when the activity is
        // recreated, and its pending request answers the new screen.
        setRetainInstance(true);
    }

    /**
     * Sends a card-number top-up: doInBackground gathers the stored user ID and the field text,
     * hands them with the player context to Connection.topup12Call, and returns 0 once that call
     * returns. The top-up outcome arrives only through the listener, never through this task's own
     * result.
     */
    private class OneTwoCallPaymentRequestAsyncTask extends AsyncTask<String, Integer, Long> {

        protected void onPreExecute() {
        }

        protected Long doInBackground(String... message) {
            String user_id = GlobalLogic.loadInfinity999_UserID(getActivity());
            String card_number = oneTwoCallCardNumberEditText.getText().toString();

            // The listener's two callbacks are the only path that closes the loading dialog, so
            // each one ends by starting a PaymentResultAsyncTask.
            Connection.topup12Call(user_id, ConnectionSecret.getGameID(), serverID, playerName, card_number, guid, playerLevel, new ConnectionPaymentListener() {
                public void onConnectionSuccess(String request_url, Object result) {
                    // The success result is cast to PaymentResultData; any other type passed here
                    // raises a ClassCastException before anything is logged.
                    PaymentResultData item = (PaymentResultData) result;
                    GlobalLogic.printLogPaymentSuccess(getClassName(), "Topup12Call", request_url, item);

                    PaymentResultAsyncTask payment_res_task = new PaymentResultAsyncTask(item);
                    payment_res_task.execute("");
                }

                // error_case is only logged; the failure dialog later uses the error's error_text
                // alone.
                public void onConnectionFailure(String request_url, ConnectionErrorData error, Connection.ConnectionPaymentErrorCase error_case) {
                    GlobalLogic.printLogPaymentFailure(getClassName(), "Topup12Call", request_url, error, error_case);

                    PaymentResultAsyncTask payment_res_task = new PaymentResultAsyncTask(error);
                    payment_res_task.execute("");
                }
            });

            return 0L;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Long result) {
        }
    }

    /**
     * Same flow as the card-number task, with the PIN as the only field, Connection.topupTrueMoney
     * as the call and TopupTrueMoney as the operation name in the logs.
     */
    private class TrueMoneyPaymentRequestAsyncTask extends AsyncTask<String, Integer, Long> {

        protected void onPreExecute() {
        }

        protected Long doInBackground(String... message) {
            String user_id = GlobalLogic.loadInfinity999_UserID(getActivity());
            String pin_number = trueMoneyPinNumberEditText.getText().toString();

            Connection.topupTrueMoney(user_id, ConnectionSecret.getGameID(), serverID, playerName, pin_number, guid, playerLevel, new ConnectionPaymentListener() {
                public void onConnectionSuccess(String request_url, Object result) {
                    PaymentResultData item = (PaymentResultData) result;
                    GlobalLogic.printLogPaymentSuccess(getClassName(), "TopupTrueMoney", request_url, item);

                    PaymentResultAsyncTask payment_res_task = new PaymentResultAsyncTask(item);
                    payment_res_task.execute("");
                }

                public void onConnectionFailure(String request_url, ConnectionErrorData error, Connection.ConnectionPaymentErrorCase error_case) {
                    GlobalLogic.printLogPaymentFailure(getClassName(), "TopupTrueMoney", request_url, error, error_case);

                    PaymentResultAsyncTask payment_res_task = new PaymentResultAsyncTask(error);
                    payment_res_task.execute("");
                }
            });

            return 0L;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Long result) {
        }
    }

    /**
     * Same flow, but both the PIN and the serial are read and passed, PIN first, to
     * Connection.topupMOL.
     */
    private class MolPaymentRequestAsyncTask extends AsyncTask<String, Integer, Long> {

        protected void onPreExecute() {
        }

        protected Long doInBackground(String... message) {
            String user_id = GlobalLogic.loadInfinity999_UserID(getActivity());
            String pin_number = molPinNumberEditText.getText().toString();
            String serial_number = molSerialNumberEditText.getText().toString();

            Connection.topupMOL(user_id, ConnectionSecret.getGameID(), serverID, playerName, pin_number, serial_number, guid, playerLevel, new ConnectionPaymentListener() {
                public void onConnectionSuccess(String request_url, Object result) {
                    PaymentResultData item = (PaymentResultData) result;
                    GlobalLogic.printLogPaymentSuccess(getClassName(), "TopupMOL", request_url, item);

                    PaymentResultAsyncTask payment_res_task = new PaymentResultAsyncTask(item);
                    payment_res_task.execute("");
                }

                public void onConnectionFailure(String request_url, ConnectionErrorData error, Connection.ConnectionPaymentErrorCase error_case) {
                    GlobalLogic.printLogPaymentFailure(getClassName(), "TopupMOL", request_url, error, error_case);

                    PaymentResultAsyncTask payment_res_task = new PaymentResultAsyncTask(error);
                    payment_res_task.execute("");
                }
            });

            return 0L;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Long result) {
        }
    }

    /**
     * Same two-field flow as the task above, calling Connection.topupZest and logging under
     * TopupZest.
     */
    private class ZestPaymentRequestAsyncTask extends AsyncTask<String, Integer, Long> {

        protected void onPreExecute() {
        }

        protected Long doInBackground(String... message) {
            String user_id = GlobalLogic.loadInfinity999_UserID(getActivity());
            String pin_number = zestPinNumberEditText.getText().toString();
            String serial_number = zestSerialNumberEditText.getText().toString();

            Connection.topupZest(user_id, ConnectionSecret.getGameID(), serverID, playerName, pin_number, serial_number, guid, playerLevel, new ConnectionPaymentListener() {
                public void onConnectionSuccess(String request_url, Object result) {
                    PaymentResultData item = (PaymentResultData) result;
                    GlobalLogic.printLogPaymentSuccess(getClassName(), "TopupZest", request_url, item);

                    PaymentResultAsyncTask payment_res_task = new PaymentResultAsyncTask(item);
                    payment_res_task.execute("");
                }

                public void onConnectionFailure(String request_url, ConnectionErrorData error, Connection.ConnectionPaymentErrorCase error_case) {
                    GlobalLogic.printLogPaymentFailure(getClassName(), "TopupZest", request_url, error, error_case);

                    PaymentResultAsyncTask payment_res_task = new PaymentResultAsyncTask(error);
                    payment_res_task.execute("");
                }
            });

            return 0L;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Long result) {
        }
    }

    /**
     * Carries one request outcome back to the UI. Each constructor sets only its own field and
     * leaves the other null, and onPostExecute, which AsyncTask runs on the main thread, branches
     * on which one is set; doInBackground does nothing that changes the result.
     */
    private class PaymentResultAsyncTask extends AsyncTask<String, Integer, Long> {

        private PaymentResultData resultData;
        private ConnectionErrorData errorData;

        public PaymentResultAsyncTask(PaymentResultData result_data) {
            resultData = result_data;
        }

        public PaymentResultAsyncTask(ConnectionErrorData error_data) {
            errorData = error_data;
        }

        protected void onPreExecute() {
        }

        protected Long doInBackground(String... message) {
            if (resultData == null) {

            }

            return 0L;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Success is checked first; a task built from an error has a null resultData and falls
         * through to the second branch.
         */
        protected void onPostExecute(Long result) {
            if (resultData != null) {
                loadingDialog.dismiss();

                // calculate price in USD based on THB
                String track_product_currency_code = "USD";
                // resultData.baht is parsed as a decimal string; for example, 325 gives 325 / 32.5
                // = 10.0. A value that Float.parseFloat cannot read throws a NumberFormatException
                // here, after the loading dialog has already been dismissed.
                float price_usd = Float.parseFloat(resultData.baht) / 32.5f;
                // Concatenation formats the float with Float.toString, so 10.0f becomes "10.0",
                // and amounts that don't divide evenly carry several decimals, e.g. 100 baht gives
                // a value near 3.0769.
                String track_product_price = "" + price_usd;

                // send af_purchase event to AppsFlyer
                Map<String, Object> eventValue = new HashMap<String, Object>();
                // Revenue goes into the event map as a string rather than a number, alongside USD
                // as the currency and topupType as the content id.
                eventValue.put("af_revenue", track_product_price);
                eventValue.put("af_content_type", "in-app_purchase");
                eventValue.put("af_content_id", topupType);
                eventValue.put("af_currency", track_product_currency_code);
                // The event is sent before the dialog is built, so it is recorded even if the user
                // never presses OK.
                AppsFlyerLib.trackEvent(getActivity(), "af_purchase", eventValue);

                String title = getString(R.string.codePaymentTopupSuccessTitle);
                // The raw baht string is placed between the localized prefix and suffix with
                // single spaces, e.g. prefix, then 325, then suffix.
                String message = getString(R.string.codePaymentTopupSuccessDescriptionPrefix) + " " + resultData.baht + " " + getString(R.string.codePaymentTopupSuccessDescriptionSuffix);
                String button_yes = getString(R.string.codePaymentOK);

                // The dialog is not cancelable, so back or an outside touch cannot close it. Only
                // OK continues, and it casts the host to PaymentMainActivity to call
                // TopupFormFragment_TopupSuccess, so this fragment must be hosted by that activity
                // or a ClassCastException follows.
                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(button_yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((PaymentMainActivity) getActivity()).TopupFormFragment_TopupSuccess();

                            }
                        })
                        .setCancelable(false)
                        .show();

            } else if (errorData != null) {
                loadingDialog.dismiss();

                String title = getString(R.string.codePaymentTopupFailureTitle);
                String message = errorData.error_text;
                String button_yes = getString(R.string.codePaymentOK);

                // Shows the server's error_text as given. The OK handler adds nothing beyond the
                // dialog's own dismissal, and the form fields are left as typed, so the user can
                // correct them and submit again.
                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(button_yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setCancelable(false)
                        .show();

            }
        }
    }

}
