/*
 * Process-wide singleton that passes login-flow events to one listener set by the host app.
 * getInstance creates the instance on its first call and setListener stores the listener. Each
 * on-method forwards its arguments to that listener, or does nothing while none is set.
 */
package com.prilarel.infinity999sdk;

import com.prilarel.infinity999sdk.Model.BasicData;
import com.prilarel.infinity999sdk.Model.FBUserData;
import com.prilarel.infinity999sdk.OpenUDID.OpenUDID_manager;

public class MainTransModel {
	/**
	 * Created lazily by getInstance; the constructor is private, so every instance is this one.
	 */
	private static MainTransModel mInstance;
	
	// advanced
	private OnInfinity999ActionListener mListener;
	
	private MainTransModel (){
	}

	public static MainTransModel getInstance(){
		if(mInstance == null) {
			mInstance = new MainTransModel();
		}
		return mInstance;
	}
	
	public void onQuickRegisterSuccess(BasicData basic_data ) {
		if(mInstance.mListener != null) {
			mInstance.mListener.onQuickRegisterSuccess(basic_data);
		}		
	}
	
	public void onMemberRegisterSuccess(BasicData basic_data) {
		if(mInstance.mListener != null) {
			mInstance.mListener.onMemberRegisterSuccess(basic_data);
		}		
	}	
	
	/**
	 * Also passes the device id, built by GlobalLogic.extendUDID from the OpenUDID value, as a
	 * fifth argument that only start-game events carry.
	 */
	public void onStartGameSuccess(Info.LoginMode login_mode, String user_id, FBUserData facebook_user, String login_token) {
		if(mInstance.mListener != null) {
			mInstance.mListener.onStartGameSuccess(login_mode, user_id, facebook_user, login_token, GlobalLogic.extendUDID(OpenUDID_manager.getOpenUDID()));
			
		}		
		
	}

	public void onLogoutSuccess(Info.LoginMode login_mode, String user_id, FBUserData facebook_user, String login_token) {
		if(mInstance.mListener != null) {
			mInstance.mListener.onLogoutSuccess(login_mode, user_id, facebook_user, login_token);
		}		
	}
	
	/**
	 * Replaces any earlier listener; passing null stops all forwarding.
	 */
	public void setListener(OnInfinity999ActionListener listener) {
		mListener = listener;
	}
	
	/**
	 * The register callbacks receive the server's BasicData; the start-game and logout callbacks
	 * receive the session values.
	 */
	public interface OnInfinity999ActionListener {
		void onQuickRegisterSuccess(BasicData basic_data);
		void onMemberRegisterSuccess(BasicData basic_data);
		
		void onStartGameSuccess(Info.LoginMode login_mode, String user_id, FBUserData facebook_user, String login_token, String udid);
		
		void onLogoutSuccess(Info.LoginMode login_mode, String user_id, FBUserData facebook_user, String login_token);		
	}
}
