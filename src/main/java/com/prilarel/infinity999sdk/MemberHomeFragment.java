/*
 * Shows the signed-in account and offers start-game and logout, passing the session values to
 * MainTransActivity. setInitialParam must run before the view is created, because onCreateView
 * builds the account label from the fields it sets. Logout reports to the activity first, then
 * clears the stored login and empties the fragment back stack.
 */
package com.prilarel.infinity999sdk;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prilarel.infinity999sdk.Model.FBUserData;

public class MemberHomeFragment extends Fragment {

	private Info.LoginMode login_mode;
	private String user_id;
	private FBUserData facebook_user;
	private String login_token;

	
	private TextView userAccountLabel;
	
	@Override 
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, 
			@Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.in_fragment_member_home, container, false);

		Button backButton = (Button) rootView.findViewById(R.id.backButton);
		userAccountLabel = (TextView) rootView.findViewById(R.id.userAccountLabel);
		Button startGameButton = (Button) rootView.findViewById(R.id.startGameButton);
		Button logoutButton = (Button) rootView.findViewById(R.id.logoutButton);

		// button action
		backButton.setOnClickListener(new View.OnClickListener() {
			// The back button has a listener but does nothing.
			@Override 
			public void onClick(View view) {
			}
		});
		
		startGameButton.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View view) {
				((MainTransActivity) getActivity()).MemberHomeFragment_StartGameSuccess(login_mode, user_id, facebook_user, login_token);
			}
		});
		
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View view) {
				((MainTransActivity) getActivity()).MemberHomeFragment_LogoutSuccess(login_mode, user_id, facebook_user, login_token);
				// Runs after the activity has received the session values, so they are reported
				// before the stored login is cleared.
				GlobalLogic.logout(getActivity());
				// A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		});
		
		String user_string = getUserString();
		userAccountLabel.setText(user_string);

		return rootView;
	}

	
	private String getClassName() {
		return MemberHomeFragment.class.getSimpleName();
	}
	
	private String getUserString() {
		String user_string = "";
		// With INFINITY999 mode and user id 42 this gives "UID : 42"; Facebook mode gives the
		// Facebook id followed by "@facebook" and needs facebook_user to be set; any other mode,
		// or none, leaves the label empty.
		if( login_mode == Info.LoginMode.INFINITY999_LOGIN_MODE ) {
			user_string = String.format("UID : %s", user_id);
		} else if( login_mode == Info.LoginMode.FACEBOOK_LOGIN_MODE ){
			user_string = String.format("%s@facebook", facebook_user.facebookID);
		}
		return user_string;
	}
	
	/**
	 * Only stores the values; the label is built from them in onCreateView, so calls after the
	 * view exists do not change it.
	 */
	public void setInitialParam(String login_token, Info.LoginMode login_mode, String user_id, FBUserData facebook_user){
		Log.d("Infinity999SDK", getClassName() + " : setInitialParam");
		this.login_token = login_token;
		this.login_mode = login_mode;
		this.user_id = user_id;
		this.facebook_user = facebook_user;
	}
}
