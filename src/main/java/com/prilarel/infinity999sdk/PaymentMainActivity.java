/*
 * Runs the SDK's payment flow as one activity that swaps fragments in a single content layout and
 * reports store purchase results to the shared PaymentMainModel. On a fresh start it first shows a
 * clear-up fragment. That fragment's finish callback either closes the activity or, in
 * service-list mode, shows the payment service list, which leads on to the in-app product list or
 * a top-up form. Before a store purchase starts, the product list hands over the product and
 * payload, and onActivityResult checks the returned purchase against them. A successful purchase
 * is tracked and stored on a background task, after which a second clear-up fragment is shown.
 */
package com.prilarel.infinity999sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.prilarel.infinity999sdk.Model.InAppProductData;
import com.prilarel.infinity999sdk.Model.InAppPurchasedData;
import com.prilarel.infinity999sdk.Model.PaymentServiceData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMainActivity extends FragmentActivity {

	/**
	 * Extra keys that initialLogic reads from the starting intent, so callers must put their
	 * values under exactly these names.
	 */
	public static String KEY_PAYMENT_MODE = "PAYMENT_MODE";
	public static String KEY_IN_APP_PRODUCT_ASSET_LIST = "IN_APP_PRODUCT_ASSET_LIST";
	public static String KEY_SERVER_ID = "SERVER_ID";
	public static String KEY_PLAYER_NAME = "PLAYER_NAME";
	public static String KEY_PLAYER_LEVEL = "PLAYER_LEVEL";
	public static String KEY_GUID = "GUID";
	public static String KEY_REFERENCE_ORDER_ID = "REFERENCE_ORDER_ID";

	public static String KEY_USER_ID = "USER_ID";

	/**
	 * Purchase results are matched by this request code in onActivityResult, and results with any
	 * other code are ignored there.
	 */
	public static int REQUEST_CODE_FROM_IAP_LIST_FOR_BUY_PRODUCT = 2657;

	/**
	 * These tags let onBackPressed and a recreated activity find the clear-up fragments: 01 is
	 * added in onCreate, and 02 is pushed after a stored purchase.
	 */
	private final String TAG_IAP_CLEAR_UP_FRAGMENT_01 = "InAppProductClearUpFragment01";
	private final String TAG_IAP_CLEAR_UP_FRAGMENT_02 = "InAppProductClearUpFragment02";

	/**
	 * Bundle keys for the purchase in progress, so it survives the activity being recreated while
	 * the store screen is in front.
	 */
	private final String KEY_BUYING_PRODUCT_DATA = "BUYING_PRODUCT_DATA";
	private final String KEY_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";

	/**
	 * The mode arrives as an ordinal in the intent, so 0 means service list and 1 means clear-up,
	 * and reordering these constants changes what callers' numbers select.
	 */
	public enum PaymentMode {
		PAYMENT_SERVICE_LIST_MODE, PAYMENT_CLEAR_UP_MODE
	}

	private PaymentMode paymentMode;
	private HashMap<String, Integer> iapAssetHashMap;
	private String serverID;
	private String playerName;
	private String playerLevel;
	private String guid;
	private String referenceOrderID;

	/**
	 * Set just before the buy intent starts and read to validate the result and fill the tracking
	 * event and database row. The background task sets it back to null once the row is written.
	 */
	private InAppProductData buyingProductData;
	private String developerPayload;

	private InAppProductClearUpFragment iap_clear_up_fragment;

	private String userID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in_activity_payment_main);

		initialLogic();

		// On a fresh start the first clear-up fragment is added. After recreation the fragment
		// manager has already restored it, so only the reference and the pending purchase are
		// recovered, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			iap_clear_up_fragment = new InAppProductClearUpFragment();
			iap_clear_up_fragment.setInitialParam(false);

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.contentLayout, iap_clear_up_fragment, TAG_IAP_CLEAR_UP_FRAGMENT_01);
			transaction.commit();
		} else {
			iap_clear_up_fragment = (InAppProductClearUpFragment) getSupportFragmentManager().findFragmentByTag(
					TAG_IAP_CLEAR_UP_FRAGMENT_01);
			// the product being bought while Play's purchase screen was open
			buyingProductData = (InAppProductData) savedInstanceState.getSerializable(KEY_BUYING_PRODUCT_DATA);
			developerPayload = savedInstanceState.getString(KEY_DEVELOPER_PAYLOAD);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the pending purchase across recreation, so the payload check in onActivityResult
		// still has something to compare against.
		outState.putSerializable(KEY_BUYING_PRODUCT_DATA, buyingProductData);
		outState.putString(KEY_DEVELOPER_PAYLOAD, developerPayload);
	}

	@Override
	public void onBackPressed() {
		// Back does nothing while either clear-up fragment is visible. Otherwise the default pops
		// the back stack or finishes the activity.
		Fragment tmp_iap_clear_up_fragment_01 = getSupportFragmentManager().findFragmentByTag(
				TAG_IAP_CLEAR_UP_FRAGMENT_01);
		if (tmp_iap_clear_up_fragment_01 != null && tmp_iap_clear_up_fragment_01.isVisible()) {
			// Do not call super
		} else {
			Fragment tmp_iap_clear_up_fragment_02 = getSupportFragmentManager().findFragmentByTag(
					TAG_IAP_CLEAR_UP_FRAGMENT_02);
			if (tmp_iap_clear_up_fragment_02 != null && tmp_iap_clear_up_fragment_02.isVisible()) {
				// Do not call super
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each result with this request code produces exactly one PaymentMainModel call, in this
		// order: a result code other than OK, response code 1 (cancel), any other nonzero
		// response, missing purchase data, missing signature, payload mismatch, a state other than
		// purchased, and finally success.
		if (requestCode == REQUEST_CODE_FROM_IAP_LIST_FOR_BUY_PRODUCT) {
			// process the result from buy product intent; the purchase screen may close with no intent
			if (data == null) {
				data = new Intent();
			}
			// A missing RESPONSE_CODE reads as 0, the value treated as success below, so a result
			// with no extras passes the response check and then fails as PURCHASE_DATA_ERROR.
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			InAppPurchasedData item = null;
			if (purchaseData != null) {

				try {
					// Any missing or mistyped field throws JSONException and leaves item null, so
					// the result is reported as PURCHASE_DATA_ERROR unless an earlier check fires
					// first.
					JSONObject object = new JSONObject(purchaseData);
					String orderId = object.getString("orderId");
					String packageName = object.getString("packageName");
					String productId = object.getString("productId");
					long purchaseTime = object.getLong("purchaseTime");
					int purchaseState = object.getInt("purchaseState");
					// This local shadows the field, so the comparison below still uses the field
					// value saved before the buy.
					String developerPayload = object.getString("developerPayload");
					String purchaseToken = object.getString("purchaseToken");

					item = new InAppPurchasedData();
					item.orderId = orderId;
					item.packageName = packageName;
					item.productId = productId;
					item.purchaseTime = purchaseTime;
					item.purchaseState = purchaseState;
					item.developerPayload = developerPayload;
					item.purchaseToken = purchaseToken;

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			// check result code
			if (resultCode == Activity.RESULT_OK) {
				// Only response code 1 counts as a user cancel, and it is reported without
				// purchase data.
				if (responseCode == 1) {
					Log.d("Infinity999SDK", getClassName() + " : onActivityResult(" + requestCode
							+ ") Cancel");
					PaymentMainModel.getInstance().onIapPurchaseCancel();
				} else if (responseCode != 0) { // check response code
					// Any other nonzero code is described by GlobalLogic, and the two texts are
					// sent joined as "type : detail".
					String error_type = GlobalLogic.getResponseCodeErrorType(responseCode);
					String error_detail = GlobalLogic.getResponseCodeErrorDetail(responseCode);

					Log.d("Infinity999SDK", getClassName() + " : onActivityResult(" + requestCode
							+ ") Failure with error type ; " + error_type);
					Log.d("Infinity999SDK", getClassName() + " : onActivityResult(" + requestCode
							+ ") Failure with error detail ; " + error_detail);
					PaymentMainModel.getInstance().onIapPurchaseFailure(responseCode, item, dataSignature,
							error_type + " : " + error_detail);
				} else if (item == null) {
					String error_message = "PURCHASE_DATA_ERROR";
					Log.d("Infinity999SDK", getClassName() + " : onActivityResult(" + requestCode
							+ ") Failure with error message ; " + error_message);
					PaymentMainModel.getInstance().onIapPurchaseFailure(responseCode, item, dataSignature,
							error_message);
				} else if (dataSignature == null) {
					String error_message = "DATA_SIGNATURE_ERROR";
					Log.d("Infinity999SDK", getClassName() + " : onActivityResult(" + requestCode
							+ ") Failure with error message ; " + error_message);
					PaymentMainModel.getInstance().onIapPurchaseFailure(responseCode, item, dataSignature,
							error_message);
				} else if (!developerPayload.equals(item.developerPayload)) {
					String error_message = "DEVELOPER_PAYLOAD_NOT_MATCH";
					Log.d("Infinity999SDK", getClassName() + " : onActivityResult(" + requestCode
							+ ") Failure with error message ; " + error_message);
					PaymentMainModel.getInstance().onIapPurchaseFailure(responseCode, item, dataSignature,
							error_message);
				} else {
					// purchase state: 0 = purchased, 1 = canceled, 2 = refunded
					if (item.purchaseState == 0) {
						Log.d("Infinity999SDK", getClassName() + " : onActivityResult(" + requestCode
								+ ") Success");

						// The listener hears of success before tracking and storage run, and
						// storage happens on the background task.
						PaymentMainModel.getInstance().onIapPurchaseSuccess(responseCode, item, dataSignature);

						BuyProductSuccessAsyncTask buy_product_success_task = new BuyProductSuccessAsyncTask(item,
								dataSignature);
						buy_product_success_task.execute("");
					} else {
						// A state other than 1 or 2 leaves the text empty, so state 3 is reported
						// as "purchase state = 3 ()".
						String purchaseStateText = "";
						if (item.purchaseState == 1) {
							purchaseStateText = "canceled";
						} else if (item.purchaseState == 2) {
							purchaseStateText = "refunded";
						}

						Log.d("Infinity999SDK", getClassName() + " : onActivityResult(" + requestCode
								+ ") Failure with purchase state ; " + purchaseStateText);
						PaymentMainModel.getInstance().onIapPurchaseFailure(
								responseCode,
								item,
								dataSignature,
								String.format("purchase state = %d (%s)", item.purchaseState,
										purchaseStateText));
					}
				}

			} else {
				String error_message = "RESULT_CODE_ERROR";
				Log.d("Infinity999SDK", getClassName() + " : onActivityResult(" + requestCode
						+ ") Failure with error message ; " + error_message);
				PaymentMainModel.getInstance().onIapPurchaseFailure(responseCode, item, dataSignature,
						error_message);
			}

		}
	}

	private String getClassName() {
		return PaymentMainActivity.class.getSimpleName();
	}

	private void initialLogic() {
		if (Config.IS_LOCK_LOGIN_FEATURE) {
			GlobalLogic.initialSystem(this);
		}

		Bundle bundle = getIntent().getExtras();
		// getExtras() must not be null and PAYMENT_MODE must be a valid ordinal, or this throws. A
		// missing PAYMENT_MODE reads as 0, which is service-list mode.
		int tmpPaymentMode = bundle.getInt(KEY_PAYMENT_MODE);
		paymentMode = PaymentMode.values()[tmpPaymentMode];
		iapAssetHashMap = (HashMap<String, Integer>) bundle.getSerializable(KEY_IN_APP_PRODUCT_ASSET_LIST);
		serverID = bundle.getString(KEY_SERVER_ID);
		playerName = bundle.getString(KEY_PLAYER_NAME);
		playerLevel = bundle.getString(KEY_PLAYER_LEVEL);
		guid = bundle.getString(KEY_GUID);
		referenceOrderID = bundle.getString(KEY_REFERENCE_ORDER_ID);

		// The user ID is read and saved only with lock-login on, and the background task loads it
		// back through GlobalLogic for the database row.
		if (Config.IS_LOCK_LOGIN_FEATURE) {
			userID = bundle.getString(KEY_USER_ID);
			GlobalLogic.saveInfinity999_UserID(this, userID);
		}
	}

	/**
	 * Shows the second clear-up fragment with its flag set to true, so its finish callback closes
	 * the activity. It is added to the back stack.
	 */
	private void navigateToLastInAppProductClearUp() {
		InAppProductClearUpFragment tmp_fragment = new InAppProductClearUpFragment();
		tmp_fragment.setInitialParam(true);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.contentLayout, tmp_fragment, TAG_IAP_CLEAR_UP_FRAGMENT_02);
		transaction.addToBackStack(null);
		// reached from a background task, which may end after the player has left the app
		transaction.commitAllowingStateLoss();
	}

	/**
	 * The flag true comes from the second clear-up fragment and always finishes. For the first
	 * one, clear-up mode finishes, while service-list mode replaces it with the service list and
	 * adds no back stack entry.
	 */
	public void InAppProductClearUpFragment_ClearUpFinish(Boolean is_last_fragment, long not_finish_row_count) {
		if (is_last_fragment) {
			finish();
		} else {
			if (paymentMode == PaymentMode.PAYMENT_CLEAR_UP_MODE) {
				finish();
			} else if (paymentMode == PaymentMode.PAYMENT_SERVICE_LIST_MODE) {
				PaymentServiceListFragment tmp_fragment = new PaymentServiceListFragment();
				tmp_fragment.setInitialParam(iapAssetHashMap, serverID, playerName, playerLevel, guid);

				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.contentLayout, tmp_fragment);
				transaction.commitAllowingStateLoss();
			}
		}
	}

	public void PaymentServiceListFragment_PaymentServiceListRequestFailure() {
		finish();
	}

	/**
	 * Added to the back stack with slide animations, so Back returns to the service list.
	 */
	public void PaymentServiceListFragment_SelectGooglePlay() {
		InAppProductListFragment tmp_fragment = new InAppProductListFragment();
		tmp_fragment.setInitialParam(iapAssetHashMap, serverID, playerName, guid);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
				R.anim.slide_in_from_left, R.anim.slide_out_to_right);
		transaction.replace(R.id.contentLayout, tmp_fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Works like the Google Play branch but opens the top-up form, which also receives the player
	 * level.
	 */
	public void PaymentServiceListFragment_SelectTopup(PaymentServiceData payment_service_data) {
		TopupFormFragment tmp_fragment = new TopupFormFragment();
		tmp_fragment.setInitialParam(payment_service_data, serverID, playerName, playerLevel, guid);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
				R.anim.slide_in_from_left, R.anim.slide_out_to_right);
		transaction.replace(R.id.contentLayout, tmp_fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	public void InAppProductListFragment_ProductDetailEmpty() {
		finish();
	}

	/**
	 * Must be called before the buy intent starts. onActivityResult compares against
	 * developerPayload, and the background task reads buyingProductData.
	 */
	public void InAppProductListFragment_BeforeStartBuyIntent(InAppProductData product_data, String developer_payload) {
		buyingProductData = product_data;
		developerPayload = developer_payload;
	}

	public void TopupFormFragment_TopupSuccess() {
		finish();
	}

	/**
	 * Tracks and stores a validated purchase off the main thread, then onPostExecute shows the
	 * final clear-up fragment on the main thread. It reads and clears the outer activity's pending
	 * purchase fields.
	 */
	private class BuyProductSuccessAsyncTask extends AsyncTask<String, Integer, Long> {

		private InAppPurchasedData purchaseData;
		private String dataSignature;

		public BuyProductSuccessAsyncTask(InAppPurchasedData purchased_data, String data_signature) {
			purchaseData = purchased_data;
			dataSignature = data_signature;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Long doInBackground(String... message) {
			// apps flyer tag in-app-purchase
			String track_product_currency_code;
			String track_product_price;
			// THB micros are divided by 32.5 and labelled USD, so "35000000" becomes about
			// 1076923.1. Other currencies pass through unchanged, and both paths are then
			// formatted by GlobalLogic.
			if (buyingProductData.price_currency_code.equals("THB")) {
				track_product_currency_code = "USD";
				float price_micro_usd = Float.parseFloat(buyingProductData.price_amount_micros) / 32.5f;
				track_product_price = "" + price_micro_usd;
			} else {
				track_product_currency_code = buyingProductData.price_currency_code;
				track_product_price = buyingProductData.price_amount_micros;
			}
			track_product_price = GlobalLogic.getPriceStringFromPriceAmountMicro(track_product_price);
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put("af_revenue", track_product_price);
			eventValue.put("af_content_type", "in-app_purchase");
			eventValue.put("af_content_id", purchaseData.productId);
			eventValue.put("af_currency", track_product_currency_code);
			AppsFlyerLib.trackEvent(PaymentMainActivity.this, "af_purchase", eventValue);

			// Save Database
			DbGooglePlayPayment new_item = new DbGooglePlayPayment();
			new_item.UserID = GlobalLogic.loadInfinity999_UserID(PaymentMainActivity.this);
			new_item.PayType = Connection.PAYMENT_TYPE_GOOGLE;
			new_item.GameID = ConnectionSecret.getGameID();
			new_item.ServerID = (serverID == null) ? "Unknown" : serverID;
			new_item.PlayerName = (playerName == null) ? "Unknown" : playerName;
			new_item.GUID = (guid == null) ? "Unknown" : guid;
			new_item.Amount = GlobalLogic.getPriceStringFromPriceAmountMicro(buyingProductData.price_amount_micros);
			new_item.Currency = buyingProductData.price_currency_code;
			new_item.OrderID = purchaseData.orderId;
			new_item.PackageName = purchaseData.packageName;
			new_item.ProductID = purchaseData.productId;
			new_item.Payload = purchaseData.developerPayload;
			new_item.Token = purchaseData.purchaseToken;
			new_item.State = "Unknown";
			new_item.PaymentChannel = GlobalLogic.getChannelFromMeta(PaymentMainActivity.this);
			new_item.PaymentStatus = "PaymentStatusPurchased";
			new_item.PurchaseTime = purchaseData.purchaseTime;
			new_item.PurchaseState = purchaseData.purchaseState;
			new_item.DataSignature = dataSignature;
			new_item.ReferenceOrderID = (referenceOrderID == null) ? "" : referenceOrderID;
			DbContentPayment.getInstance().insertGooglePlayPayment(new_item);

			// Clear Data
			buyingProductData = null;
			developerPayload = null;

			return (long) 0;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(Long result) {
			// Runs on the main thread after the insert finishes, so the final clear-up fragment
			// appears only once the row exists.
			navigateToLastInAppProductClearUp();
		}
	}

}
