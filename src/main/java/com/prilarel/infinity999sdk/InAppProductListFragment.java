/*
 * Lists purchasable products from the Play billing service and starts a purchase when a row is
 * tapped. setInitialParam supplies a map from product ID to icon drawable. onCreateView binds to
 * the billing service, and onServiceConnected starts a task that fetches details for every ID in
 * the map. That task fills inAppProductList, which then backs the list adapter, or when no product
 * comes back it shows an alert that hands control to PaymentMainActivity. A tap creates a random
 * 40-character developer token, gets a buy intent and, on success, tells the activity before
 * launching it. The purchase result arrives in the activity, not here.
 */
package com.prilarel.infinity999sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.prilarel.infinity999sdk.Model.InAppProductData;
import com.prilarel.infinity999sdk.Utility.LoadingDialog;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppProductListFragment extends Fragment {

    private LoadingDialog loadingDialog;
    private ListView productListView;

    /**
     * Keys are the product IDs to query and values are drawable IDs for their icons; the map must
     * be set before the service connects, since the detail task reads it.
     */
    private HashMap<String, Integer> iapAssetHashMap;
    /**
     * Shared by the detail task, which appends to it, the adapter, which displays it, and the
     * click handler, which indexes it by row position.
     */
    private List<InAppProductData> inAppProductList ;
    private String serverID;
    private String playerName;
    private String guid;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.in_fragment_iap_list, container, false);
        // Identity
        inAppProductList = new ArrayList<InAppProductData>();
        loadingDialog = new LoadingDialog(getActivity(), getString(R.string.codePaymentLoadingTitle), getString(R.string.codePaymentLoadingMessage));
        productListView = (ListView) rootView.findViewById(R.id.productListView);

        productListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Rows exist only after the detail task has set the adapter, and the adapter shows
                // this same list, so position indexes it directly.
                InAppProductData item = inAppProductList.get(position);

                // create developer token
                RandomString randomString = new RandomString(40);
                // Kept in a field and passed both to the billing call and to the activity, so the
                // activity can match the purchase it gets back.
                developerToken = randomString.nextString();

                try {
                    Bundle buyIntentBundle = mService.getBuyIntent(GlobalLogic.IN_APP_PURCHASE_API_VERSION, getActivity().getPackageName(),
                            item.productId, GlobalLogic.PRODUCT_TYPE_IN_APP, developerToken);

                    // 0 is the billing API's OK code; anything else is turned into an alert with a
                    // type and detail from GlobalLogic.
                    int response = buyIntentBundle.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        ((PaymentMainActivity)getActivity()).InAppProductListFragment_BeforeStartBuyIntent(item, developerToken);

                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        // Launched on the activity rather than the fragment, so the result arrives
                        // at the activity with REQUEST_CODE_FROM_IAP_LIST_FOR_BUY_PRODUCT; the
                        // Intent and three zero values add no extra fill-in or flags.
                        getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                                PaymentMainActivity.REQUEST_CODE_FROM_IAP_LIST_FOR_BUY_PRODUCT, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                Integer.valueOf(0));

                    } else {
                        GlobalLogic.showSimpleAlertDialog(getActivity(),
                                GlobalLogic.getResponseCodeErrorType(response),
                                GlobalLogic.getResponseCodeErrorDetail(response),
                                getString(R.string.codePaymentOK));
                    }

                } catch (RemoteException e) {
                    // Each failure path shows an alert titled with the exception's kind and its
                    // localized message.
                    e.printStackTrace();
                    GlobalLogic.showSimpleAlertDialog(getActivity(),
                            "RemoteException",
                            e.getLocalizedMessage(),
                            getString(R.string.codePaymentOK));
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    GlobalLogic.showSimpleAlertDialog(getActivity(),
                            "SendIntentException",
                            e.getLocalizedMessage(),
                            getString(R.string.codePaymentOK));
                }
            }
        });

        // in app purchase
        Intent serviceIntent = new Intent(GlobalLogic.PURCHASE_INTENT_NAME);
        // Setting the package makes the intent explicit, so only the billing package's service is
        // bound.
        serviceIntent.setPackage(GlobalLogic.PURCHASE_PACKAGE_NAME);

        // The call returns at once; the product query waits for onServiceConnected.
        getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinding happens only while mService is set, that is after a connection and before any
        // disconnection.
        if (mService != null) {
            getActivity().unbindService(mServiceConn);
        }
    }

    /**
     * Connecting both stores the service interface and starts the detail query, so the list loads
     * whenever the service connects.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);

            ProductDetailRequestAsyncTask product_detail_req_task = new ProductDetailRequestAsyncTask();
            product_detail_req_task.execute("");
        }
    };

    private String getClassName() {
        return InAppProductListFragment.class.getSimpleName();
    }

    /**
     * Must run before the billing service connects, because the detail task iterates
     * iapAssetHashMap and the adapter reads its size.
     */
    public void setInitialParam(HashMap<String, Integer> iapAssetHashMap, String serverID, String playerName, String guid) {
        this.iapAssetHashMap = iapAssetHashMap;
        this.serverID = serverID;
        this.playerName = playerName;
        this.guid = guid;
        // These parameters are given only here, so the fragment is kept when the activity is
        // recreated, and its pending request answers the new screen.
        setRetainInstance(true);
    }

    /**
     * Set from the binder in onServiceConnected and cleared in onServiceDisconnected.
     */
    IInAppBillingService mService;

    ////////////////////////////////////
    // Adapter
    ////////////////////////////////////
    public class InAppProductListAdapter extends ArrayAdapter<InAppProductData>{

        Context context;
        int layoutResourceId;
        List<InAppProductData> data;

        public InAppProductListAdapter(Context context, int layoutResourceId, List<InAppProductData> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // View-holder pattern: a new row is inflated and tagged with its holder, and a
            // recycled row reuses the holder from its tag instead of looking the views up again.
            View row_view = convertView;
            InAppProductRowHolder holder = null;

            if (row_view == null) {

                LayoutInflater layout_inflater = ((Activity)context).getLayoutInflater();
                row_view = layout_inflater.inflate(layoutResourceId, parent, false);
                holder = new InAppProductRowHolder();

                holder.iconImageView = (ImageView) row_view.findViewById(R.id.iconImageView);
                holder.titleTextView = (TextView) row_view.findViewById(R.id.titleTextView);
                holder.descriptionTextView = (TextView) row_view.findViewById(R.id.descriptionTextView);

                row_view.setTag(holder);
            } else {
                holder = (InAppProductRowHolder)row_view.getTag();
            }

            // Only positions below the number of requested IDs are filled in; any other row keeps
            // what the inflated or recycled view already showed.
            if (position < iapAssetHashMap.size()) {
                InAppProductData item = getItem(position);

                // set item
                holder.titleTextView.setText(item.title);
                // The second line of a row shows the formatted price, not the description.
                holder.descriptionTextView.setText(item.price);

                // The icon is looked up by product ID; an ID with no drawable in the map falls
                // back to the Google Play logo.
                Integer image_resource = iapAssetHashMap.get(item.productId);
                if (image_resource == null) {
                    holder.iconImageView.setImageResource(R.drawable.logo_google_play);
                    holder.iconImageView.setVisibility(View.VISIBLE);
                } else {
                    holder.iconImageView.setImageResource(image_resource);
                    holder.iconImageView.setVisibility(View.VISIBLE);
                }
            }

            return row_view;
        }

        private class InAppProductRowHolder {
            ImageView iconImageView;
            TextView titleTextView;
            TextView descriptionTextView;
        }
    }

    private class ProductDetailRequestAsyncTask extends AsyncTask<String, Integer, Long> {

        @Override
        protected void onPreExecute() {
            loadingDialog.show();
        }

        @Override
        protected Long doInBackground(String... message) {

            ArrayList<String> skuList = new ArrayList<String>();
            // Every key of the map becomes one requested SKU, in the map's iteration order, which
            // HashMap does not define.
            Iterator it = iapAssetHashMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                String item = (String) pairs.getKey();
                skuList.add(item);
            }
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

            try {
                // The package name comes from the activity, so the query can fail with a null
                // activity if the fragment is detached.
                Bundle skuDetails = mService.getSkuDetails(GlobalLogic.IN_APP_PURCHASE_API_VERSION,
                        getActivity().getPackageName(), GlobalLogic.PRODUCT_TYPE_IN_APP, querySkus);

                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> responseList
                            = skuDetails.getStringArrayList("DETAILS_LIST");

                    if (responseList != null) {
                        for (String thisResponse : responseList) {
                            try {
                                // Each entry is one product's JSON; getString throws when a field
                                // is missing, so an entry lacking any of the seven fields is
                                // skipped and the others are still added.
                                JSONObject object = new JSONObject(thisResponse);
                                String productId = object.getString("productId");
                                String type = object.getString("type");
                                String price = object.getString("price");
                                String price_amount_micros = object.getString("price_amount_micros");
                                String price_currency_code = object.getString("price_currency_code");
                                String title = object.getString("title");
                                String description = object.getString("description");

                                InAppProductData item = new InAppProductData();
                                item.productId = productId;
                                item.type = type;
                                item.price = price;
                                item.price_amount_micros = price_amount_micros;
                                item.price_currency_code = price_currency_code;
                                item.title = title;
                                item.description = description;
                                inAppProductList.add(item);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                    } else {

                        Log.d("Infinity999SDK",getClassName() + " : getSkuDetails Failure ; " + "responseList is null");

                    }
                }
                else {
                    Log.d("Infinity999SDK",getClassName() + " : getSkuDetails Failure ; " + GlobalLogic.getResponseCodeErrorType(response));
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // The count of collected products, which stays 0 after a non-OK code, a null list, a
            // RemoteException or parse failures, drives the choice in onPostExecute.
            return (long)inAppProductList.size();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            loadingDialog.dismiss();
            // Example: three parsed products give 3 and the list is shown; 0 leads to the failure
            // alert instead.
            if (result > 0) {
                InAppProductListAdapter customAdapter = new InAppProductListAdapter(getActivity(), R.layout.in_row_iap_list, inAppProductList);
                productListView.setAdapter(customAdapter);
            } else {
                String title = getString(R.string.codePaymentIapProductListFailureTitle);
                String message = getString(R.string.codePaymentIapProductListFailureMessage);
                String button_yes = getString(R.string.codePaymentOK);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(button_yes, new DialogInterface.OnClickListener() {
                            // The alert is not cancelable, so the activity is always told the list
                            // came back empty.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // return to before tab
                                ((PaymentMainActivity)getActivity()).InAppProductListFragment_ProductDetailEmpty();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
    }

    /**
     * Builds fixed-length strings from the 36 symbols below using SecureRandom; for 40 characters
     * each draw picks one of 36, about 5.17 bits, so about 207 bits in all.
     */
    public class RandomString {

        private final Random random = new SecureRandom();

        private final char[] buf;

        public RandomString(int length)
        {
            // A length below 1 is rejected here, so nextString always returns at least one
            // character.
            if (length < 1)
                throw new IllegalArgumentException("length < 1: " + length);
            buf = new char[length];
        }

        public String nextString()
        {
            // buf is reused on every call; new String(char[]) copies it, so returned strings are
            // unaffected by later calls.
            for (int idx = 0; idx < buf.length; ++idx)
                buf[idx] = symbols[random.nextInt(symbols.length)];
            return new String(buf);
        }
    }

    /////////////////////////////////////////
    // Characters for random developer tokens
    /////////////////////////////////////////
    static final private char[] symbols = new char[36];
    private String developerToken;

    static { for (int idx = 0; idx < 10; ++idx) symbols[idx] = (char) ('0' + idx); for (int idx = 10; idx < 36; ++idx) symbols[idx] = (char) ('a' + idx - 10); }

    public final class SessionIdentifierGenerator {
        private SecureRandom random = new SecureRandom();
        public String nextSessionId() {
            // 130 random bits printed in base 32 take at most 26 digits, since each digit holds 5
            // bits; leading zero bits are dropped, so the result can be shorter.
            return new BigInteger(130, random).toString(32);
        }
    }
}
