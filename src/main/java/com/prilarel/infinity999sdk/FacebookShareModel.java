/*
 * Relays share outcomes from FacebookShareActivity to one app-supplied listener. The activity
 * reaches it through getInstance, which creates the single instance on first use. Each relay
 * method calls the matching listener method and does nothing when no listener is set, so outcomes
 * arriving without a listener are dropped. setListener replaces any previous listener, and null
 * unregisters it.
 */
package com.prilarel.infinity999sdk;

import android.os.Bundle;

public class FacebookShareModel {

	private static FacebookShareModel mInstance;
	/**
	 * At most one listener at a time; the static instance keeps it referenced until setListener
	 * replaces it.
	 */
	private OnInfinity999FacebookShareListener mListener;

	/**
	 * Link successes carry an "id" or are null; photo successes carry "url" and "id", either of
	 * which may be null.
	 */
	public interface OnInfinity999FacebookShareListener{
		public abstract void onFacebookShareLinkSuccess(Bundle result);
		public abstract void onFacebookShareLinkFailure(Exception error);
		public abstract void onFacebookShareLinkCancel();
		public abstract void onFacebookSharePhotoSuccess(Bundle result);
		public abstract void onFacebookSharePhotoFailure(Exception error);
		public abstract void onFacebookSharePhotoCancel();
	}

	private FacebookShareModel(){

	}

	public static FacebookShareModel getInstance(){
		if(mInstance == null){
			mInstance = new FacebookShareModel();
		}
		return mInstance;
	}

	public void onFacebookShareLinkSuccess(Bundle result){
		if(mInstance.mListener != null){
			mInstance.mListener.onFacebookShareLinkSuccess(result);
		}
	}

	public void onFacebookShareLinkFailure(Exception error){
		if(mInstance.mListener != null){
			mInstance.mListener.onFacebookShareLinkFailure(error);
		}
	}

	public void onFacebookShareLinkCancel(){
		if(mInstance.mListener != null){
			mInstance.mListener.onFacebookShareLinkCancel();
		}
	}

	public void onFacebookSharePhotoSuccess(Bundle result){
		if(mInstance.mListener != null){
			mInstance.mListener.onFacebookSharePhotoSuccess(result);
		}
	}

	public void onFacebookSharePhotoFailure(Exception error){
		if(mInstance.mListener != null){
			mInstance.mListener.onFacebookSharePhotoFailure(error);
		}
	}

	public void onFacebookSharePhotoCancel(){
		if(mInstance.mListener != null){
			mInstance.mListener.onFacebookSharePhotoCancel();
		}
	}

	/**
	 * Register the fb share behavior callback listener.
	 * 
	 * @param listener null to unregister the listener.
	 */
	public void setListener(OnInfinity999FacebookShareListener listener){
		mListener = listener;
	}
}
