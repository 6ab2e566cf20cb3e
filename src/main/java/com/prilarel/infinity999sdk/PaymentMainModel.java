/*
 * Holds one process-wide listener and forwards each purchase, consume and confirm event to it.
 * PaymentMainActivity reports store results through getInstance(), and the host app registers its
 * receiver with setListener. Each forwarding method does nothing when no listener is set, so
 * events raised before registration are dropped rather than queued.
 */
package com.prilarel.infinity999sdk;

import com.prilarel.infinity999sdk.Model.InAppPurchasedData;

public class PaymentMainModel {

	/**
	 * Implemented by the host app. On failure, purchase_data may be null, for example when the
	 * returned JSON could not be parsed.
	 */
	public interface OnInfinity999InAppPurchaseListener {

		void onIapPurchaseSuccess(int response_code, InAppPurchasedData purchase_data, String data_signature);

		void onIapPurchaseFailure(int response_code, InAppPurchasedData purchase_data, String data_signature,
				String error_message);

		void onIapPurchaseCancel();

		void onIapConsumeSuccess(InAppPurchasedData purchase_data, String data_signature);

		void onIapConsumeFailure(InAppPurchasedData purchase_data, String data_signature, String error_message);

		void onIapConsumeCancel();

		void onIapConfirmSuccess(String confirm_mode, InAppPurchasedData purchase_data, String data_signature);

		void onIapConfirmFailure(String confirm_mode, InAppPurchasedData purchase_data, String data_signature,
				String error_message);

	}

	/**
	 * Created on the first getInstance call and kept in a static field, so a listener set once is
	 * seen by every later caller.
	 */
	private static PaymentMainModel mInstance;

	private OnInfinity999InAppPurchaseListener mListener;

	private PaymentMainModel() {}

	public static PaymentMainModel getInstance() {
		if (mInstance == null) {
			mInstance = new PaymentMainModel();
		}

		return mInstance;
	}

	/**
	 * Forwarders read the listener through mInstance, which is this same object because the
	 * constructor is private.
	 */
	public void onIapPurchaseSuccess(int response_code, InAppPurchasedData purchase_data, String data_signature) {
		if (mInstance.mListener != null) {
			mInstance.mListener.onIapPurchaseSuccess(response_code, purchase_data, data_signature);
		}
	}

	public void onIapPurchaseFailure(int response_code, InAppPurchasedData purchase_data, String data_signature,
			String error_message) {
		if (mInstance.mListener != null) {
			mInstance.mListener.onIapPurchaseFailure(response_code, purchase_data, data_signature, error_message);
		}
	}

	public void onIapPurchaseCancel() {
		if (mInstance.mListener != null) {
			mInstance.mListener.onIapPurchaseCancel();
		}
	}

	public void onIapConsumeSuccess(InAppPurchasedData purchase_data, String data_signature) {
		if (mInstance.mListener != null) {
			mInstance.mListener.onIapConsumeSuccess(purchase_data, data_signature);
		}
	}

	public void onIapConsumeFailure(InAppPurchasedData purchase_data, String data_signature, String error_message) {
		if (mInstance.mListener != null) {
			mInstance.mListener.onIapConsumeFailure(purchase_data, data_signature, error_message);
		}
	}

	public void onIapConsumeCancel() {
		if (mInstance.mListener != null) {
			mInstance.mListener.onIapConsumeCancel();
		}
	}

	public void onIapConfirmSuccess(String confirm_mode, InAppPurchasedData purchase_data, String data_signature) {
		if (mInstance.mListener != null) {
			mInstance.mListener.onIapConfirmSuccess(confirm_mode, purchase_data, data_signature);
		}
	}

	public void onIapConfirmFailure(String confirm_mode, InAppPurchasedData purchase_data, String data_signature,
			String error_message) {
		if (mInstance.mListener != null) {
			mInstance.mListener.onIapConfirmFailure(confirm_mode, purchase_data, data_signature, error_message);
		}
	}

	/**
	 * Replaces any earlier listener, and passing null stops all delivery.
	 */
	public void setListener(OnInfinity999InAppPurchaseListener listener) {
		this.mListener = listener;
	}

}
