/*
 * Shows the payment services a player can pick from and hands the chosen one to the hosting
 * PaymentMainActivity. When the cached list is empty, one background task sends the service-list
 * request. Its success or failure callback starts a second task that rebuilds the list: a locally
 * made Google Play row comes first when in-app assets were given, then the server's services that
 * have positive ids. Both tasks and the click listener share the same paymentServiceList instance,
 * and setInitialParam must supply the player fields before the view is created, because the
 * request reads them.
 */
package com.prilarel.infinity999sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prilarel.infinity999sdk.Model.ConnectionErrorData;
import com.prilarel.infinity999sdk.Model.PaymentServiceData;
import com.prilarel.infinity999sdk.Model.PaymentServiceListData;
import com.prilarel.infinity999sdk.Utility.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PaymentServiceListFragment extends Fragment {

    //Global: Data
    //---------------------------------------------------------------------------------------------
    private List<PaymentServiceData> paymentServiceList;
    /**
     * Only its null-ness and size are read here: a non-empty map adds the Google Play row in front
     * of the server's services.
     */
    private HashMap<String, Integer> iapAssetHashMap;
    /**
     * Set only by setInitialParam and sent with the service-list request; each stays null if that
     * call has not happened.
     */
    private String serverID;
    private String playerName;
    private String playerLevel;
    private String guid;

    //Global: View
    //---------------------------------------------------------------------------------------------
    private LoadingDialog loadingDialog;
    private ListView paymentListView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.in_fragment_payment_service_list, container, false);

        //data
        if (paymentServiceList == null) {
            // Created once and then reused, so a view rebuilt later shows the cached rows without
            // a new request; the result task clears and refills this same instance, and every
            // adapter wraps it directly.
            paymentServiceList = new ArrayList<>();
        }

        //loading dialog
        loadingDialog = new LoadingDialog(getActivity(),
                getString(R.string.codePaymentLoadingTitle), getString(R.string.codePaymentLoadingMessage));

        //paymentListView
        paymentListView = (ListView)rootView.findViewById(R.id.paymentListView);
        // Positions map straight onto paymentServiceList, because the adapter is built on that
        // list.
        paymentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's id chooses the path: only the locally built Google Play row carries
                // GOOGLE_PLAY_PAYMENT_SERVICE_ID, and every other row goes to the activity as a
                // top-up item.
                PaymentServiceData item = paymentServiceList.get(position);
                if (item.id == GlobalLogic.GOOGLE_PLAY_PAYMENT_SERVICE_ID) {
                    //Google Play
                    ((PaymentMainActivity)getActivity()).PaymentServiceListFragment_SelectGooglePlay();
                }
                else {
                    //Top-up
                    ((PaymentMainActivity) getActivity()).PaymentServiceListFragment_SelectTopup(item);
                }

            }
        });

        //display
        if (paymentServiceList.size() <= 0) {
            //async task request service
            PaymentServiceListRequestAsyncTask payment_list_req_task = new PaymentServiceListRequestAsyncTask();
            // An empty list starts a request. After a failure with no in-app assets the list stays
            // empty, so the next view creation requests again; a filled list is never refreshed
            // here.
            payment_list_req_task.execute("");
        }
        else {
            //service cached
            PaymentServiceListAdapter customAdapter =
                    new PaymentServiceListAdapter(getActivity(), R.layout.in_row_payment_service_list, paymentServiceList);

            //display item
            paymentListView.setAdapter(customAdapter);
        }

        return rootView;
    }

    private String getClassName() {
        // Passed as the tag to the logging helpers in the connection callbacks.
        return PaymentServiceListFragment.class.getSimpleName();
    }

    /**
     * Call this before the fragment's view is created, since the request task reads these fields
     * when it runs.
     */
    public void setInitialParam(HashMap<String, Integer> iap_asset_hashmap,
                                String server_id, String player_name, String player_level,
                                String guid) {
        this.iapAssetHashMap = iap_asset_hashmap;
        this.serverID = server_id;
        this.playerName = player_name;
        this.playerLevel = player_level;
        this.guid = guid;
        // These parameters are given only here, so the fragment is kept when the activity is
        // recreated, and its pending request answers the new screen.
        setRetainInstance(true);
    }

    /**
     * Shows each service's title in a row built from layoutResourceId.
     */
    public class PaymentServiceListAdapter extends ArrayAdapter<PaymentServiceData> {

        Context context;
        int layoutResourceId;
        List<PaymentServiceData> data = null;


        public PaymentServiceListAdapter(Context context, int layoutResourceId, List<PaymentServiceData> data) {
            super(context, layoutResourceId, data);

            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row_view = convertView;
            PaymentServiceRowHolder holder;

            if (row_view == null) {
                // The context must be an Activity to supply the inflater; the fragment passes
                // getActivity().
                LayoutInflater layout_inflater = ((Activity)context).getLayoutInflater();
                row_view = layout_inflater.inflate(layoutResourceId, parent, false);

                // The holder is stored in the row's tag, so a recycled row skips findViewById and
                // only gets a new title.
                holder = new PaymentServiceRowHolder();
                holder.titleTextView = (TextView)row_view.findViewById(R.id.titleTextView);

                row_view.setTag(holder);
            }
            else {
                holder = (PaymentServiceRowHolder)row_view.getTag();
            }

            // getItem reads the backing list, which is paymentServiceList itself.
            PaymentServiceData item = getItem(position);
            holder.titleTextView.setText(item.title);

            return row_view;
        }

        private class PaymentServiceRowHolder {

            TextView titleTextView;

        }

    }

    //Async Task: Request Payment Service List
    //---------------------------------------------------------------------------------------------
    private class PaymentServiceListRequestAsyncTask extends AsyncTask<String, Integer, Long> {

        @Override
        protected void onPreExecute() {

            //show loading dialog
            loadingDialog.show();

        }

        @Override
        protected Long doInBackground(String... message) {
            // User id, game id and channel are looked up on the background thread; serverID,
            // playerName and playerLevel come from setInitialParam.
            String user_id = GlobalLogic.loadInfinity999_UserID(getActivity());
            String game_id = ConnectionSecret.getGameID();
            String channel = GlobalLogic.getChannelFromMeta(getActivity());

            Connection.paymentServiceList(user_id, game_id, channel,
                    serverID, playerName, playerLevel,
                    new ConnectionPaymentListener() {

                        @Override
                        public void onConnectionSuccess(String request_url, Object result) {

                            // A successful result is expected to be a PaymentServiceListData, or
                            // this cast fails.
                            PaymentServiceListData item = (PaymentServiceListData)result;
                            GlobalLogic.printLogPaymentServiceListSuccess(getClassName(), "PaymentServiceList", request_url, item);

                            //async task print result
                            PaymentServiceListResultAsyncTask payment_list_res_task = new PaymentServiceListResultAsyncTask(item);
                            // A second task does the list building and UI update, so both
                            // callbacks share one path into onPostExecute.
                            payment_list_res_task.execute("");

                        }

                        @Override
                        public void onConnectionFailure(String request_url, ConnectionErrorData error,
                                                        Connection.ConnectionPaymentErrorCase error_case) {
                            GlobalLogic.printLogPaymentFailure(getClassName(), "PaymentServiceList", request_url, error, error_case);

                            //async task print result
                            PaymentServiceListResultAsyncTask payment_list_res_task = new PaymentServiceListResultAsyncTask(error);
                            // Built with the error constructor, so that task adds no server
                            // services and takes the alert branch.
                            payment_list_res_task.execute("");

                        }

                    }//end ConnectionPaymentListener
            );//end paymentServiceList

            // The returned value is not read; the work continues through the listener callbacks.
            return 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

            //Nothing

        }

        @Override
        protected void onPostExecute(Long result) {

            //Nothing

        }

    }

    //Prep Result Of Current Operation
    //---------------------------------------------------------------------------------------------
    private class PaymentServiceListResultAsyncTask extends AsyncTask<String, Integer, Long> {

        //Input Data
        private PaymentServiceListData paymentServiceListData;

        //or Error Data
        private ConnectionErrorData errorData;

        /**
         * Exactly one of the two fields is set, depending on the constructor, and that choice
         * picks the branch in onPostExecute.
         */
        public PaymentServiceListResultAsyncTask(PaymentServiceListData payment_service_list_data) {
            this.paymentServiceListData = payment_service_list_data;
        }

        public PaymentServiceListResultAsyncTask(ConnectionErrorData error_data) {
            this.errorData = error_data;
        }


        @Override
        protected void onPreExecute() {

            //Nothing

        }

        @Override
        protected Long doInBackground(String... message) {
            // The list is rebuilt from scratch on every result. Example: with a non-empty asset
            // map and server ids 3, 0 and 5, the list becomes Google Play, 3, 5.
            paymentServiceList.clear();
            // A null or empty asset map leaves out the Google Play row, so only top-up services
            // can be shown.
            if (iapAssetHashMap != null && iapAssetHashMap.size() != 0) {
                //Add Google Play first
                PaymentServiceData google_play_item = new PaymentServiceData();
                google_play_item.id = GlobalLogic.GOOGLE_PLAY_PAYMENT_SERVICE_ID;
                google_play_item.title = GlobalLogic.GOOGLE_PLAY_PAYMENT_SERVICE_TITLE;
                paymentServiceList.add(google_play_item);
            }

            if (paymentServiceListData != null) {

                //Add Top-up behind
                for (int i = 0; i < paymentServiceListData.service_list.size(); i++) {
                    PaymentServiceData tmp_item = paymentServiceListData.service_list.get(i);
                    // Services with an id of zero or below are left out.
                    if (tmp_item.id > 0) {
                        paymentServiceList.add(tmp_item);
                    }

                }
            }



            return 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

            //Nothing

        }

        @Override
        protected void onPostExecute(Long result) {

            // On success the dialog closes and the rebuilt list is shown.
            if (paymentServiceListData != null) {

                //dismiss loading dialog
                loadingDialog.dismiss();

                //success
                PaymentServiceListAdapter customAdapter =
                        new PaymentServiceListAdapter(getActivity(), R.layout.in_row_payment_service_list, paymentServiceList);

                //display item
                paymentListView.setAdapter(customAdapter);

            }//end if
            else if (errorData != null) {

                //dismiss loading dialog
                loadingDialog.dismiss();

                //set payment service list
                PaymentServiceListAdapter customAdapter =
                        new PaymentServiceListAdapter(getActivity(), R.layout.in_row_payment_service_list, paymentServiceList);

                //display item
                paymentListView.setAdapter(customAdapter);

                //alert dialog failure
                String title = getString(R.string.codePaymentServiceListFailureTitle);
                // The server's error_text becomes the alert message as it is.
                String message = errorData.error_text;
                String button_yes = getString(R.string.codePaymentOK);
                // The alert cannot be cancelled, so its button is the only way to close it, and
                // that button always reports the failure to the activity.
                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(button_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        ((PaymentMainActivity) getActivity()).PaymentServiceListFragment_PaymentServiceListRequestFailure();

                                    }
                                }
                        )
                        .setCancelable(false)
                        .show();

            }//end else if

        }

    }

}
