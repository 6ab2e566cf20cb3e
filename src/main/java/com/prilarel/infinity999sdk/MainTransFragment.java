/*
 * Runs the entry screen of the login flow: three buttons hand guest login, member login and member
 * registration to the hosting MainTransActivity, while Facebook login and an automatic login
 * attempt run here. Each login is a chain of two AsyncTasks: the first sends a network request
 * from its background thread, and that request's listener starts a second task that stores the
 * returned token and user id and then, on the UI thread, reports success to the activity or shows
 * an alert. A request task returns 0 when no reply is pending, so its onPostExecute dismisses the
 * loading dialog; it returns 1 otherwise, and the dialog is left to the result task. Replies that
 * arrive when the fragment has no activity are dropped.
 */
package com.prilarel.infinity999sdk;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.prilarel.infinity999sdk.Model.BasicData;
import com.prilarel.infinity999sdk.Model.ConnectionErrorData;
import com.prilarel.infinity999sdk.Model.FBUserData;
import com.prilarel.infinity999sdk.Utility.JSONParserUtil;
import com.prilarel.infinity999sdk.Utility.LoadingDialog;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MainTransFragment extends Fragment {

	/**
	 * Receives the Facebook login activity result forwarded from onActivityResult and routes it to
	 * the callback registered in onCreateView; it is null until onCreateView runs, which is why
	 * onActivityResult checks it.
	 */
	private CallbackManager callbackManager;
	private LoginButton facebookLoginButton;
	/**
	 * Shown from the Graph profile request until an error path or the Facebook login tasks dismiss
	 * it.
	 */
	private LoadingDialog loadingDialogFacebook;
	/**
	 * Shown by AutoLoginRequestAsyncTask.onPreExecute and dismissed by whichever task ends the
	 * auto login chain.
	 */
	private LoadingDialog loadingDialogAutoLogin;

	/**
	 * Only logs the session state; onResume calls it only with a non-null token, so from there
	 * only the logged-in branch runs.
	 */
	private void onAccessTokenStateChange(AccessToken access_token ) {
		if( access_token != null ) {
			// already logged in
			Log.d("Infinity999SDK", getClassName() + " : fb session Logged in...");
		} else {
			// already logged out 
			Log.d("Infinity999SDK", getClassName() + " : fb session Logged out...");
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// FLOW FUNCTION
	// ////////////////////////////////////////////////////////////////////////////////

	@Override 
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, 
			@Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.in_fragment_main_trans, container, false);

		Button guestLoginButton = (Button) rootView.findViewById(R.id.guestLoginButton);
		Button memberLoginButton = (Button) rootView.findViewById(R.id.memberLoginButton);
		Button memberRegisterButton = (Button) rootView.findViewById(R.id.memberRegisterButton);
		facebookLoginButton = (LoginButton) rootView.findViewById(R.id.facebookLoginButton);

		// button action
		guestLoginButton.setOnClickListener(new View.OnClickListener() {
			// Each button only forwards the click to the hosting activity; the cast requires this
			// fragment to sit in a MainTransActivity.
			@Override 
			public void onClick(View view) {
				((MainTransActivity) getActivity()).MainTransFragment_GuestLoginButtonClick();
			}
		});

		memberLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View view) {
				((MainTransActivity) getActivity()).MainTransFragment_MemberLoginButtonClick();
			}
		});

		memberRegisterButton.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View view) {
				((MainTransActivity) getActivity()).MainTransFragment_MemberRegisterButtonClick();
			}
		});

		// facebook start up
		FacebookSdk.sdkInitialize(getActivity());

		// The same manager is passed to registerCallback below and used in onActivityResult, which
		// is how the login result reaches the callback.
		callbackManager = CallbackManager.Factory.create();

		// Makes the button start login from this fragment, so the result comes back through this
		// fragment's onActivityResult.
		facebookLoginButton.setFragment(this);
		facebookLoginButton.setReadPermissions(Arrays.asList("public_profile", "user_photos"));
		facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onSuccess(LoginResult login_result) {
				// get information 
				if( login_result.getRecentlyGrantedPermissions().contains("public_profile") ) {				
					// Shown before the profile request; dismissed in the error branch below or by
					// the Facebook login tasks.
					loadingDialogFacebook.show();
					GraphRequest request = GraphRequest.newMeRequest(
							AccessToken.getCurrentAccessToken(), 
							new GraphRequest.GraphJSONObjectCallback() {
								@Override
								public void onCompleted(JSONObject object, GraphResponse response) {
									// A reply that comes after this screen was recreated or closed is dropped.
									if( getActivity() == null ) {
										return;
									}
									// On success the whole JSON reply goes to
									// FacebookLoginRequestAsyncTask, which uses it to log in to
									// the game server.
									if( response.getError() == null ) {
										FacebookLoginRequestAsyncTask fb_login_req_task = new FacebookLoginRequestAsyncTask(response.getJSONObject());
										fb_login_req_task.execute("");
									} else {
										GlobalLogic.showSimpleAlertDialog(getActivity(), 
												getString(R.string.codeTransFacebookLoginFailureTitle), 
												response.getError().getErrorMessage(), 
												getString(R.string.codeTransOk));
										
										Log.d("Infinity999SDK", getClassName() + " : FacebookLoginButton request parameter failure with error message ; " + response.getError().getErrorMessage());
										Log.d("Infinity999SDK", getClassName() + " : FacebookLoginButton request parameter failure with response ; " + response.toString());
										loadingDialogFacebook.dismiss();
									}
								}
							});
					Bundle parameters = new Bundle();
					// The 200 by 200 picture is asked for so that FacebookLoginResultAsyncTask can
					// read picture.data.url as the profile image.
					parameters.putString("fields", "id,name,first_name,last_name,middle_name,gender,picture.width(200).height(200)");
					request.setParameters(parameters);
					request.executeAsync();
				} else {
					// public_profile was not among the newly granted permissions: the error is
					// shown and logged with no request URL, and since no dialog was shown here,
					// none is dismissed.
					ConnectionErrorData permission_error = new ConnectionErrorData();
					permission_error.error_text = "missing some facebook permissions";
					
					GlobalLogic.showSimpleAlertDialog(getActivity(), 
							getString(R.string.codeTransFacebookLoginFailureTitle), 
							permission_error.error_text, 
							getString(R.string.codeTransOk));
					GlobalLogic.printLogBasicFailure(getClassName(), "FacebookLogin", Info.LoginMode.FACEBOOK_LOGIN_MODE, null, permission_error, Connection.ConnectionErrorCase.FACEBOOK_LOGIN); 
				}			
			}

			@Override
			public void onCancel() {
				// Cancelling only logs; no dialog is open at this point.
				Log.d("Infinity999SDK", getClassName() + " : fb login cancelled...");
			}

			@Override
			public void onError(FacebookException error) {
				// A Facebook login error is both shown to the user and logged as a FACEBOOK_LOGIN
				// failure.
				ConnectionErrorData error_obj = new ConnectionErrorData();
				error_obj.error_text = error.getLocalizedMessage();
				GlobalLogic.showSimpleAlertDialog(getActivity(), 
						getString(R.string.codeTransFacebookLoginFailureTitle), 
						error.getLocalizedMessage(), 
						getString(R.string.codeTransOk));
				GlobalLogic.printLogBasicFailure(getClassName(), "FacebookLogin", Info.LoginMode.FACEBOOK_LOGIN_MODE, null, error_obj, Connection.ConnectionErrorCase.FACEBOOK_LOGIN);
			}

		});
		
		// Both dialogs are built before the auto login task is started below, because that task's
		// onPreExecute shows loadingDialogAutoLogin at once.
		loadingDialogFacebook = new LoadingDialog(getActivity(), getString(R.string.codeTransLoadingTitle), getString(R.string.codeTransLoadingMessage));
		loadingDialogAutoLogin = new LoadingDialog(getActivity(), getString(R.string.codeTransLoadingTitle), getString(R.string.codeTransLoadingMessage));
		
		// start auto login
		AutoLoginRequestAsyncTask auto_login_req_task = new AutoLoginRequestAsyncTask();
		// Runs on every view creation, so recreating the view repeats the auto login.
		auto_login_req_task.execute("");

		return rootView;
	}

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		AccessToken access_token = AccessToken.getCurrentAccessToken();
		if( access_token != null ) {
			onAccessTokenStateChange(access_token);
		}
	}

	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results can arrive before onCreateView has created the manager; forwarding is skipped
		// then.
		if( callbackManager != null ) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override 
	public void onPause() {
		super.onPause();
	}

	@Override 
	public void onDestroy() {
		super.onDestroy();
	}

	@Override 
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}	
	
	/**
	 * Prefix for this class's log lines and failure logs.
	 */
	private String getClassName() {
		return MainTransFragment.class.getSimpleName();
	}
	
	

	// ////////////////////////////////////////////////////////////////////////////////
	// NETWORK PART
	// ////////////////////////////////////////////////////////////////////////////////
	
	private class AutoLoginRequestAsyncTask extends AsyncTask<String, Integer, Long> {
		
		/**
		 * Shows the auto login dialog on the UI thread before the background check starts.
		 */
		@Override 
		protected void onPreExecute() {
			loadingDialogAutoLogin.show();
		}
		
		@Override 
		protected Long doInBackground(String... message) {
			
			// Nothing is sent for a screen that was recreated or closed before this ran.
			if( getActivity() == null ) {
				return (long) 0;
			}
			// A stored Facebook login mode with no current Facebook token cannot be resumed, so
			// GlobalLogic.logout is called and the task ends with 0, which dismisses the dialog.
			Info.LoginMode login_mode = GlobalLogic.loadInfinity999_LoginMode(getActivity());
			if( login_mode == Info.LoginMode.FACEBOOK_LOGIN_MODE && AccessToken.getCurrentAccessToken() == null ) {
				GlobalLogic.logout(getActivity());
				return (long) 0;					
			} else {
				String user_id = GlobalLogic.loadInfinity999_UserID(getActivity());
				// Only a non-empty stored user id is sent; a null or empty one ends with 0.
				if( user_id != null && user_id.length() > 0 ) {
					// check if login info correct
					
					Connection.autoLoginByDevice(user_id, ConnectionSecret.getGameID(), new ConnectionListener() {

						@Override
						public void onConnectionSuccess(String request_url, Object result) {
							BasicData item = (BasicData) result;
							// Both listener branches hand off to AutoLoginResultAsyncTask, which
							// dismisses the dialog.
							GlobalLogic.printLogBasicSuccess(getClassName(), "AutoLogin", Info.LoginMode.AUTO_LOGIN_MODE, request_url, item);
							AutoLoginResultAsyncTask auto_login_res_task = new AutoLoginResultAsyncTask(item);
							auto_login_res_task.execute("");
						}

						@Override
						public void onConnectionFailure(String request_url, ConnectionErrorData error, Connection.ConnectionErrorCase error_case) {
							GlobalLogic.printLogBasicFailure(getClassName(), "AutoLogin", Info.LoginMode.AUTO_LOGIN_MODE, request_url, error, error_case);
							AutoLoginResultAsyncTask auto_login_res_task = new AutoLoginResultAsyncTask(error);
							auto_login_res_task.execute("");
						}
						
					});
					// 1 means a request is out. Example: a stored id is present, this returns 1,
					// onPostExecute skips the dismiss, and AutoLoginResultAsyncTask dismisses the
					// dialog later.
					return (long) 1;
				} else {
					return (long) 0;
				}
			}
		}
		
		@Override 
		protected void onProgressUpdate(Integer... progress) {
		     
		}
		
		@Override 
		protected void onPostExecute(Long result) {
			// Dismisses only for 0, and only while the fragment still has an activity.
			if( result == 0 && getActivity() != null ) {
				loadingDialogAutoLogin.dismiss();
			}
		}
	}
	
	private class AutoLoginResultAsyncTask extends AsyncTask<String, Integer, Long> {
		/**
		 * Each constructor sets one of basicData and errorData; the other stays null, and which
		 * one is set picks the branch in both doInBackground and onPostExecute.
		 */
		private BasicData basicData;
		private ConnectionErrorData errorData;
		/**
		 * Filled in doInBackground on success and read in onPostExecute on the UI thread.
		 */
		private Info.LoginMode login_mode;
		private FBUserData facebook_user;
		
		public AutoLoginResultAsyncTask(BasicData basic_data) {
			basicData = basic_data;
		}
		
		public AutoLoginResultAsyncTask(ConnectionErrorData error_data) {
			errorData = error_data;
		}
		
		@Override 
		protected void onPreExecute() {
            
		}
		
		@Override 
		protected Long doInBackground(String... message) {
			
			if( getActivity() == null ) {
				return (long) 0;
			}
			if( basicData != null ) {
				// The new token and user id replace the stored ones; the login mode and Facebook
				// user are read back from storage so they can be handed to the activity.
				GlobalLogic.saveInfinity999_LoginToken(getActivity(), basicData.token);
				GlobalLogic.saveInfinity999_UserID(getActivity(), basicData.user_id);	
				login_mode = GlobalLogic.loadInfinity999_LoginMode(getActivity());
				facebook_user = GlobalLogic.loadInfinity999_FacebookUser(getActivity());
			} else if( errorData != null ) {
				// A failed auto login calls GlobalLogic.logout, so the next start does not retry
				// it with the same stored id.
				GlobalLogic.logout(getActivity());
			}
			
			return (long) 0;
		}
		
		@Override 
		protected void onProgressUpdate(Integer... progress) {
		     
		}
		
		@Override 
		protected void onPostExecute(Long result) {
			// A reply that comes after this screen was recreated or closed is dropped; the new screen
			// sends its own.
			if( getActivity() == null ) {
				return;
			}
			if( basicData != null ) {
				loadingDialogAutoLogin.dismiss();
				((MainTransActivity) getActivity()).MainTransFragment_AutoLoginSuccess(basicData.token, login_mode, basicData.user_id, facebook_user);
			} else if( errorData != null ) {
				// On failure the dialog closes and the user stays on this screen to choose a
				// login.
				loadingDialogAutoLogin.dismiss();
				// do nothing
			}
		}
		
	}
	
	private class FacebookLoginRequestAsyncTask extends AsyncTask<String, Integer, Long> {
		
		/**
		 * The Graph profile JSON from the login callback.
		 */
		private JSONObject graphUser;
		
		public FacebookLoginRequestAsyncTask(JSONObject graph_user) {
			graphUser = graph_user;
		}
		
		@Override 
		protected void onPreExecute() {
            
		}
		
		@Override 
		protected Long doInBackground(String... message) {
			
			String user_id = GlobalLogic.loadInfinity999_UserID(getActivity());
			// A stored user id means a login already exists, so no server call is made and 0
			// dismisses the Facebook dialog.
			if( user_id != null && user_id.length() > 0 ) {
				return (long) 0;
				
			} else {
				String id = JSONParserUtil.getString(graphUser, "id");
				if( id != null && id.length() > 0 ) {
					String facebook_id = JSONParserUtil.getString(graphUser, "id");
					String first_name = JSONParserUtil.getString(graphUser, "first_name");
					String last_name = JSONParserUtil.getString(graphUser, "last_name");
					String gender = JSONParserUtil.getString(graphUser, "gender");
					// Sends the Facebook id, first name, last name and gender; the listener passes
					// the reply on, together with the Graph JSON on success, to
					// FacebookLoginResultAsyncTask.
					Connection.userLoginWithFacebook(facebook_id, ConnectionSecret.getGameID(), first_name, last_name, gender, new ConnectionListener() {
						@Override
						public void onConnectionSuccess(String request_url, Object result) {
							BasicData item = (BasicData) result;
							GlobalLogic.printLogBasicSuccess(getClassName(), "FacebookLogin", Info.LoginMode.FACEBOOK_LOGIN_MODE, request_url, item);
							FacebookLoginResultAsyncTask fb_login_res_task = new FacebookLoginResultAsyncTask(item, graphUser);
							fb_login_res_task.execute("");
						}

						@Override
						public void onConnectionFailure(String request_url, ConnectionErrorData error, Connection.ConnectionErrorCase error_case) {
							GlobalLogic.printLogBasicFailure(getClassName(), "FacebookLogin", Info.LoginMode.FACEBOOK_LOGIN_MODE, request_url, error, error_case);
							FacebookLoginResultAsyncTask fb_login_res_task = new FacebookLoginResultAsyncTask(error);
							fb_login_res_task.execute("");
						}
					});
				}
				
				// 1 leaves the Facebook dialog for FacebookLoginResultAsyncTask to dismiss.
				return (long) 1;
			}
		}
		
		@Override 
		protected void onProgressUpdate(Integer... progress) {
		     
		}
		
		@Override 
		protected void onPostExecute(Long result) {
			if( result == 0 ) {
				loadingDialogFacebook.dismiss();				
			}
		}
	}	
	
	private class FacebookLoginResultAsyncTask extends AsyncTask<String, Integer, Long> {
		private JSONObject graphUser;
		private BasicData basicData;
		private ConnectionErrorData errorData;
		private FBUserData facebook_user;
		
		/**
		 * The Graph JSON is kept so FBUserData can be built from it on success.
		 */
		public FacebookLoginResultAsyncTask(BasicData basic_data, JSONObject graph_user) {
			basicData = basic_data;
			graphUser = graph_user;
		}
		
		public FacebookLoginResultAsyncTask(ConnectionErrorData error_data) {
			errorData = error_data;
		}
		
		@Override 
		protected void onPreExecute() {
            
		}
		
		@Override 
		protected Long doInBackground(String... message) {
			
			// Skipped on error, or when there is no activity to store through.
			if( basicData != null && getActivity() != null ) {
				try {
					// Read first, so if picture or data is missing, the JSONException is thrown
					// before facebook_user is created, and facebook_user stays null when it is
					// saved below.
					JSONObject tmp_data = graphUser.getJSONObject("picture").getJSONObject("data");
					
					facebook_user = new FBUserData();
					
					facebook_user.facebookID = JSONParserUtil.getString(graphUser, "id");
					facebook_user.name = JSONParserUtil.getString(graphUser, "name");
					facebook_user.firstName = JSONParserUtil.getString(graphUser, "first_name");
					facebook_user.middleName = JSONParserUtil.getString(graphUser, "middle_name");
					facebook_user.lastName = JSONParserUtil.getString(graphUser, "last_name");
					facebook_user.gender = JSONParserUtil.getString(graphUser, "gender");
					facebook_user.profileImageUrl = JSONParserUtil.getString(tmp_data, "url");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Saving FACEBOOK_LOGIN_MODE here is what makes a later auto login check for a
				// current Facebook token before resuming.
				GlobalLogic.saveInfinity999_LoginToken(getActivity(), basicData.token);
				GlobalLogic.saveInfinity999_UserID(getActivity(), basicData.user_id);	
				GlobalLogic.saveInfinity999_LoginMode(getActivity(), Info.LoginMode.FACEBOOK_LOGIN_MODE);
				GlobalLogic.saveInfinity999_FacebookUser(getActivity(), facebook_user);
			}	
			
			return (long) 0;
		}
		
		@Override 
		protected void onProgressUpdate(Integer... progress) {
		     
		}
		
		@Override 
		protected void onPostExecute(Long result) {
			// A reply that comes after this screen was recreated or closed is dropped.
			if( getActivity() == null ) {
				return;
			}
			// Success hands the session to the activity; failure shows the server's error text.
			if( basicData != null ) {
				loadingDialogFacebook.dismiss();
				((MainTransActivity) getActivity()).MainTransFragment_FacebookLoginSuccess(basicData.token, Info.LoginMode.FACEBOOK_LOGIN_MODE , basicData.user_id, facebook_user);
			} else if( errorData != null ) {
				loadingDialogFacebook.dismiss();				
				GlobalLogic.showSimpleAlertDialog(getActivity(), getString(R.string.codeTransFacebookLoginFailureTitle), errorData.error_text, getString(R.string.codeTransOk));
			}
		}
	}

}
