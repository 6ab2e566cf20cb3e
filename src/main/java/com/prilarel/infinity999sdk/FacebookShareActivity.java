/*
 * Runs one Facebook share for a caller that starts this activity with intent extras, then reports
 * the outcome through the FacebookShareModel singleton. onCreate reads the mode, the link fields
 * and the picture into fields, taking the picture from a parcelable bitmap or else from an
 * internal file. If the current token already holds public_profile and user_photos it shares at
 * once; otherwise it asks for them through LoginManager and shares from the login callback.
 * startFacebookShare shows the SDK ShareDialog when it can; in picture mode without the dialog it
 * falls back to sharePhotoByRequest, a Graph upload that may first request publish_actions. Every
 * login and share result reaches its callback through the shared callbackManager, which
 * onActivityResult feeds.
 */
package com.prilarel.infinity999sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.prilarel.infinity999sdk.Utility.JSONParserUtil;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Set;

public class FacebookShareActivity extends Activity {

	/**
	 * Callers pass the mode as an int that onCreate maps through values(), so constant order is
	 * part of the contract: 0 is SHARE_LINK_MODE and 1 is SHARE_PICTURE_MODE.
	 */
	public enum FacebookShareMode{
		SHARE_LINK_MODE, SHARE_PICTURE_MODE
	}

	/**
	 * the share mode of facebook sharing. Please use FacebookShareMode.
	 */
	public static String KEY_FACEBOOK_SHARE_MODE = "FACEBOOK_SHARE_MODE";
	/**
	 * Link, name, description and picture link are strings used only in link mode, where the
	 * picture link becomes the optional preview image URL.
	 */
	public static String KEY_FACEBOOK_SHARE_LINK = "FACEBOOK_SHARE_LINK";
	public static String KEY_FACEBOOK_SHARE_NAME = "FACEBOOK_SHARE_NAME";
	public static String KEY_FACEBOOK_SHARE_DESCRIPTION = "FACEBOOK_SHARE_DESCRIPTION";
	public static String KEY_FACEBOOK_SHARE_PICTURE_LINK = "FACEBOOK_SHARE_PICTURE_LINK";
	/**
	 * Holds a parcelable Bitmap for picture mode; the file name key below is read only when this
	 * extra is absent.
	 */
	public static String KEY_FACEBOOK_SHARE_PICTURE_BITMAP = "FACEBOOK_SHARE_PICTURE_BITMAP";
	public static String KEY_FACEBOOK_SHARE_PICTURE_FILE_NAME = "FACEBOOK_SHARE_PICTURE_FILE_NAME";

	/**
	 * One manager shared by every login callback and the share dialog callback; created in
	 * onCreate and fed in onActivityResult.
	 */
	private CallbackManager callbackManager;
	private ShareDialog shareDialog;
	/**
	 * Built by the first back press and reused afterwards, so later back presses only re-show it.
	 */
	private AlertDialog alertDialog;
	/**
	 * Set once in onCreate; every callback branches on it to choose the link or photo method of
	 * the model.
	 */
	private FacebookShareMode facebookShareMode;
	private String fbShareLink;
	private String fbShareName;
	private String fbShareDescription;
	private String fbSharePictureLink;
	private Bitmap fbSharePictureBitmap;


	/**
	 * Handles ShareDialog results in both modes, forwarding each outcome to the model and then
	 * finishing the activity.
	 */
	private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onSuccess(Sharer.Result result) {
			if(facebookShareMode == FacebookShareMode.SHARE_LINK_MODE){
				String upload_response_id = result.getPostId();
				// In link mode a missing post id is reported as a null bundle rather than an empty
				// one.
				if(upload_response_id != null){

					Bundle bundle = new Bundle();
					bundle.putString("id", upload_response_id);

					FacebookShareModel.getInstance().onFacebookShareLinkSuccess(bundle);
				} else {
					FacebookShareModel.getInstance().onFacebookShareLinkSuccess(null);
				}
			} else if(facebookShareMode == FacebookShareMode.SHARE_PICTURE_MODE){
				String upload_response_id = result.getPostId();
				if(upload_response_id != null){
					// For example a post id of 123 yields a photo address ending in fbid=123; the
					// bundle carries both that "url" and the "id".
					String fbPhotoAddress = "https://www.facebook.com/photo.php?fbid=" + upload_response_id;

					Bundle bundle = new Bundle();
					bundle.putString("url", fbPhotoAddress);
					bundle.putString("id", upload_response_id);

					FacebookShareModel.getInstance().onFacebookSharePhotoSuccess(bundle);
				} else {
					// Photo mode still reports success without a post id, with both "url" and "id"
					// set to null.
					Bundle bundle = new Bundle();
					bundle.putString("url", null);
					bundle.putString("id", upload_response_id);

					FacebookShareModel.getInstance().onFacebookSharePhotoSuccess(bundle);
				}
			}
			finish();
		}

		@Override
		public void onError(FacebookException error) {
			if(facebookShareMode == FacebookShareMode.SHARE_LINK_MODE){
				FacebookShareModel.getInstance().onFacebookShareLinkFailure(error);
			} else if(facebookShareMode == FacebookShareMode.SHARE_PICTURE_MODE){
				FacebookShareModel.getInstance().onFacebookSharePhotoFailure(error);
			}
			finish();
		}

		@Override
		public void onCancel() {
			if(facebookShareMode == FacebookShareMode.SHARE_LINK_MODE){
				FacebookShareModel.getInstance().onFacebookShareLinkCancel();
			} else if(facebookShareMode == FacebookShareMode.SHARE_PICTURE_MODE){
				FacebookShareModel.getInstance().onFacebookSharePhotoCancel();
			}
			finish();
		}
	};

	/**
	 * if token is null, it mean logout
	 */
	private void onAccessTokenStateChange(AccessToken accessToken){
		// Only logs; onResume calls this only with a non-null token, so the logged-out branch is
		// not reached from this class.
		if(accessToken != null){
			Log.d("Infinity999SDK", getClassName() + " : fb session Logged in...");
		} else {
			Log.d("Infinity999SDK", getClassName() + " : fb session Logged out...");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in_activity_fb_share);

		// The SDK is initialized before the CallbackManager is created and before any AccessToken
		// or LoginManager use below.
		FacebookSdk.sdkInitialize(this);
		callbackManager = CallbackManager.Factory.create();

		//initial the share data
		Bundle bundle = getIntent().getExtras();

		// getInt returns 0 when the extra is missing, which maps to SHARE_LINK_MODE; any value
		// other than 0 or 1 makes values() throw ArrayIndexOutOfBoundsException.
		int fbShareMode = bundle.getInt(KEY_FACEBOOK_SHARE_MODE);
		facebookShareMode = FacebookShareMode.values()[fbShareMode];
		fbShareLink = bundle.getString(KEY_FACEBOOK_SHARE_LINK);
		fbShareName = bundle.getString(KEY_FACEBOOK_SHARE_NAME);
		fbShareDescription = bundle.getString(KEY_FACEBOOK_SHARE_DESCRIPTION);
		fbSharePictureLink = bundle.getString(KEY_FACEBOOK_SHARE_PICTURE_LINK);
		fbSharePictureBitmap = bundle.getParcelable(KEY_FACEBOOK_SHARE_PICTURE_BITMAP);
		// When the file cannot be opened or decoded, the exception is only printed and
		// fbSharePictureBitmap stays null; decodeStream also returns null for undecodable data.
		if(fbSharePictureBitmap == null){
			//no bitmap in the bundle, read it from an internal file instead.
			String filename = bundle.getString(KEY_FACEBOOK_SHARE_PICTURE_FILE_NAME);
			try{
				// openFileInput reads from the app's private files directory, so the extra must be
				// a plain file name, not a path.
				FileInputStream is = openFileInput(filename);
				fbSharePictureBitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		AccessToken accessToken = AccessToken.getCurrentAccessToken();

		// With a token holding both permissions sharing starts now; in every other case login asks
		// for them and sharing starts from the login onSuccess.
		if(accessToken != null){
			//check the token permission
			if(accessToken.getPermissions().contains("public_profile") &&
					accessToken.getPermissions().contains("user_photos")){
				startFacebookShare();
			} else {
				// Registered before logInWithReadPermissions so the login result, delivered
				// through onActivityResult and callbackManager, has a handler.
				LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult result) {
						// Only permissions granted by this login count, so both must be in its
						// result; otherwise the mode's failure method gets a generic exception.
						if(result.getRecentlyGrantedPermissions().contains("public_profile") &&
								result.getRecentlyGrantedPermissions().contains("user_photos")){
							startFacebookShare();
						} else {
							Exception permission_error = new Exception("missing some facebook permissions");
							if(facebookShareMode == FacebookShareMode.SHARE_LINK_MODE){
								FacebookShareModel.getInstance().onFacebookShareLinkFailure(permission_error);
							} else if(facebookShareMode == FacebookShareMode.SHARE_PICTURE_MODE){
								FacebookShareModel.getInstance().onFacebookSharePhotoFailure(permission_error);
							}
							finish();
						}
					}

					@Override
					public void onCancel() {
						if(facebookShareMode == FacebookShareMode.SHARE_LINK_MODE){
							FacebookShareModel.getInstance().onFacebookShareLinkCancel();
						} else if(facebookShareMode == FacebookShareMode.SHARE_PICTURE_MODE){
							FacebookShareModel.getInstance().onFacebookSharePhotoCancel();
						}
						finish();
					}

					@Override
					public void onError(FacebookException error) {
						if(facebookShareMode == FacebookShareMode.SHARE_LINK_MODE){
							FacebookShareModel.getInstance().onFacebookShareLinkFailure(error);
						} else if(facebookShareMode == FacebookShareMode.SHARE_PICTURE_MODE){
							FacebookShareModel.getInstance().onFacebookSharePhotoFailure(error);
						}
						finish();
					}
				});
				// Both modes request the same two read permissions, including user_photos for link
				// sharing.
				LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(
						"public_profile", "user_photos"));
			}
		} else{
			// Same handling as the branch above, used when there is no current token at all.
			LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult result) {
					if(result.getRecentlyGrantedPermissions().contains("public_profile") &&
							result.getRecentlyGrantedPermissions().contains("user_photos")){
						startFacebookShare();
					} else {
						Exception permission_error = new Exception("missing some facebook permissions");
						if(facebookShareMode == FacebookShareMode.SHARE_LINK_MODE){
							FacebookShareModel.getInstance().onFacebookShareLinkFailure(permission_error);
						} else if(facebookShareMode == FacebookShareMode.SHARE_PICTURE_MODE){
							FacebookShareModel.getInstance().onFacebookSharePhotoFailure(permission_error);
						}
						finish();
					}
				}

				@Override
				public void onCancel() {
					if(facebookShareMode == FacebookShareMode.SHARE_LINK_MODE){
						FacebookShareModel.getInstance().onFacebookShareLinkCancel();
					} else if(facebookShareMode == FacebookShareMode.SHARE_PICTURE_MODE){
						FacebookShareModel.getInstance().onFacebookSharePhotoCancel();
					}
					finish();
				}

				@Override
				public void onError(FacebookException error) {
					if(facebookShareMode == FacebookShareMode.SHARE_LINK_MODE){
						FacebookShareModel.getInstance().onFacebookShareLinkFailure(error);
					} else if(facebookShareMode == FacebookShareMode.SHARE_PICTURE_MODE){
						FacebookShareModel.getInstance().onFacebookSharePhotoFailure(error);
					}
					finish();
				}
			});
			LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(
					"public_profile", "user_photos"));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(callbackManager != null){
			// Without this forward no LoginManager or ShareDialog callback registered on
			// callbackManager would run.
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// Logs the login state on each resume; nothing else depends on it.
		if(accessToken != null){
			onAccessTokenStateChange(accessToken);
		}
	}

	@Override 
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void onBackPressed(){
		// Back does not close the activity directly; it opens the confirm dialog, and does nothing
		// while that dialog is already showing.
		if(alertDialog == null){
			showConfirmExitAlertDialog(
					getString(R.string.codeTransFacebookShareLoadingTitle),
					getString(R.string.codeTransFacebookShareLoadingMessage), 
					getString(R.string.codeTransFacebookShareLoadingWait),
					getString(R.string.codeTransFacebookShareLoadingQuit));
		} else if(!alertDialog.isShowing()){
			showConfirmExitAlertDialog(
					getString(R.string.codeTransFacebookShareLoadingTitle),
					getString(R.string.codeTransFacebookShareLoadingMessage), 
					getString(R.string.codeTransFacebookShareLoadingWait),
					getString(R.string.codeTransFacebookShareLoadingQuit));
		}

	}

	private String getClassName(){
		return FacebookShareActivity.class.getSimpleName();
	}

	private void showConfirmExitAlertDialog(String title, String message, String positive_button_title, String negative_button_title){
		// The dialog is built only once, so texts passed on later calls are ignored and the first
		// ones stay.
		if(alertDialog != null){
			alertDialog.show();
		} else {
			alertDialog = new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(positive_button_title, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// Waiting keeps the activity open so a pending login or share can still
					// complete.
					alertDialog.dismiss();
				}
			})
			.setNegativeButton(negative_button_title, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// Quitting finishes the activity without calling any model method.
					finish();
				}
			})
			.setCancelable(true)
			.show();
		}
	}

	private void startFacebookShare(){
		// A new dialog is made per call, and the callback is registered on it before show so the
		// result goes through callbackManager to shareCallback.
		shareDialog = new ShareDialog(this);

		if(facebookShareMode == FacebookShareMode.SHARE_LINK_MODE){
			// canShow checks whether the share dialog can present this content type on the device.
			if(ShareDialog.canShow(ShareLinkContent.class)){
				//use the share link dialog
				ShareLinkContent shareContent = new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse(fbShareLink))
				.setContentDescription(fbShareDescription)
				.setContentTitle(fbShareName)
				.setImageUrl(fbSharePictureLink == null ? null : Uri.parse(fbSharePictureLink))
				.build();
				shareDialog.registerCallback(callbackManager, shareCallback);
				shareDialog.show(shareContent);
			} else {
				// This branch only writes a log line.
				Log.e("Infinity999SDK", "can not open share link dialog");
			}

		} else if(facebookShareMode == FacebookShareMode.SHARE_PICTURE_MODE){
			// Shares the bitmap read in onCreate as a single photo.
			if(ShareDialog.canShow(SharePhotoContent.class)){
				//use the share photo dialog
				SharePhoto shareContent = new SharePhoto.Builder()
				.setBitmap(fbSharePictureBitmap)
				.build();
				SharePhotoContent content = new SharePhotoContent.Builder()
				.addPhoto(shareContent)
				.build();
				shareDialog.registerCallback(callbackManager, shareCallback);
				shareDialog.show(content);
			} else {
				//check the acl for uploading the photo
				AccessToken accessToken = AccessToken.getCurrentAccessToken();
				if (accessToken != null) {
					Set<String> permissions = accessToken.getPermissions();
					if (permissions.contains("publish_actions")) {
						//the acl have been granted, send the photo directly
						sharePhotoByRequest();
					} else {
						//add the acl for uploading the photo
						LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
							@Override
							public void onSuccess(LoginResult result) {
								// Only a grant from this login counts; anything else is reported
								// as a photo failure and the activity finishes.
								if(result.getRecentlyGrantedPermissions().contains("publish_actions")){
									sharePhotoByRequest();
								} else {
									Exception permission_error = new Exception("missing some facebook permissions");
									FacebookShareModel.getInstance().onFacebookSharePhotoFailure(permission_error);
									finish();
								}
							}

							@Override
							public void onCancel() {
								FacebookShareModel.getInstance().onFacebookSharePhotoCancel();
								finish();
							}

							@Override
							public void onError(FacebookException error) {
								FacebookShareModel.getInstance().onFacebookSharePhotoFailure(error);
								finish();
							}
						});
						// Publish permissions are requested in a separate login from the read
						// permissions, and the result again arrives through onActivityResult.
						LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList("publish_actions"));

					}
				} else {
					Exception error = new Exception("facebook active session is null.");
					FacebookShareModel.getInstance().onFacebookSharePhotoFailure(error);
				}
			}
		}
	}

	/**
	 * Uploads fbSharePictureBitmap to me/photos asynchronously with an empty parameter bundle and
	 * a null caption, then reports a Graph error, a photo address built from the returned id, or a
	 * failure when no id is found, finishing the activity in all three cases.
	 */
	private void sharePhotoByRequest(){
		GraphRequest.Callback uploadPhotoRequestCallback = new GraphRequest.Callback() {

			@Override
			public void onCompleted(GraphResponse response) {
				if(response.getError() != null){
					FacebookShareModel.getInstance().onFacebookSharePhotoFailure(response.getError().getException());
				} else {
					String upload_response_id =
							JSONParserUtil.getString(response.getJSONObject(), "id");
					if(upload_response_id != null){
						String fbPhotoAddress = "https://www.facebook.com/photo.php?fbid=" + upload_response_id;

						Bundle bundle = new Bundle();
						bundle.putString("url", fbPhotoAddress);
						bundle.putString("id", upload_response_id);

						FacebookShareModel.getInstance().onFacebookSharePhotoSuccess(bundle);
					} else {
						Exception error = new Exception("upload response id is null.");
						FacebookShareModel.getInstance().onFacebookSharePhotoFailure(error);
					}
				}

				finish();
			}

		};

		AccessToken accessToken = AccessToken.getCurrentAccessToken();

		Bundle parameters = new Bundle();

		// Uses whatever token is current at call time; both callers reach this only after seeing
		// publish_actions on a token.
		GraphRequest request = GraphRequest.newUploadPhotoRequest(accessToken,
				"me/photos",
				fbSharePictureBitmap,
				null, 
				parameters, 
				uploadPhotoRequestCallback);
		request.executeAsync();
	}
}
