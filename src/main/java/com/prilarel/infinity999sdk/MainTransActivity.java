/*
 * Runs the SDK's login flow as one activity whose content area swaps fragments. On first creation
 * it places the main transition fragment. Child fragments then call its public methods, named
 * after the calling fragment and its event. Each such method either replaces the content with the
 * next screen on the back stack, or reports a result to the MainTransModel singleton and, after a
 * game start, finishes the activity. Back navigation is filtered by fragment tag so that visible
 * guest login and member home screens ignore back.
 */
package com.prilarel.infinity999sdk;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.prilarel.infinity999sdk.Info.LoginMode;
import com.prilarel.infinity999sdk.Model.BasicData;
import com.prilarel.infinity999sdk.Model.FBUserData;

public class MainTransActivity extends FragmentActivity {

	/**
	 * These two tags are the only ones onBackPressed checks; screens added without them, such as
	 * member login and register, are popped by back as usual.
	 */
	private final String TAG_GUEST_LOGIN_FRAGMENT = "GuestLoginFragment";
	private final String TAG_MEMBER_HOME_FRAGMENT = "MemberHomeFragment";
	// How a recreated activity finds its main screen, whichever screen is on top.
	private final String TAG_MAIN_TRANS_FRAGMENT = "MainTransFragment";

	// ----- For 元件類 -----
	private MainTransFragment main_fragment; // 主過度 (UI)

	// ---------- Override Function Start ----------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in_activity_main_trans);

		// 判斷是否為帳號登入 鎖定模式
		boolean is_lock_login_feature = Config.IS_LOCK_LOGIN_FEATURE;
		// With the lock flag set, the activity closes at once and skips fragment setup and
		// initialLogic.
		if (is_lock_login_feature) {
			finish();
		} else {
			// 首次建立時加入主Fragment, 否則取回既有的主Fragment
			if (savedInstanceState == null) {
				// A fresh activity has no fragments yet, so the main screen is added directly to
				// the content area and not to the back stack; it is therefore the screen left when
				// the back stack empties.
				main_fragment = new MainTransFragment();

				FragmentManager tmp_manager = getSupportFragmentManager();
				FragmentTransaction tmp_ft = tmp_manager.beginTransaction();
				tmp_ft.add(R.id.contentLayout, main_fragment, TAG_MAIN_TRANS_FRAGMENT);
				tmp_ft.commit();
			} else {
				// The fragment manager has already restored the fragment, so adding a new one
				// would stack a second copy; the field is pointed at the restored instance
				// instead.
				main_fragment = (MainTransFragment) getSupportFragmentManager()
						.findFragmentByTag(TAG_MAIN_TRANS_FRAGMENT);
			}

			// Runs on first creation and on every recreation, so GlobalLogic.initialSystem is
			// called each time.
			initialLogic();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
	}

	/**
	 * With an empty back stack nothing is done, so back on the main screen neither pops nor closes
	 * the activity. Example: main, member login, member home gives two entries; on member home
	 * back is ignored, and on member login it pops to main.
	 */
	@Override
	public void onBackPressed() {
		// 1. 判斷BackStack是否有Fragment
		if (getSupportFragmentManager().getBackStackEntryCount() != 0) {

			// 2. 判斷目前顯示的Fragment不是 Login , Member
			Fragment fragment_active = null;
			// a. 取得Login Fragment
			boolean is_goto_pop_backstack = true;
			fragment_active = getSupportFragmentManager().findFragmentByTag(
					TAG_GUEST_LOGIN_FRAGMENT);
			if ((fragment_active != null) && (fragment_active.isVisible())) {
				is_goto_pop_backstack = false;
			}
			// b. 取得Member Fragment
			if (is_goto_pop_backstack) {
				fragment_active = getSupportFragmentManager()
						.findFragmentByTag(TAG_MEMBER_HOME_FRAGMENT);
				if ((fragment_active != null) && (fragment_active.isVisible())) {
					is_goto_pop_backstack = false;
				}
			}

			// 執行預設的onBackPressed() -> popBackStack
			if (is_goto_pop_backstack) {
				// The count is non-zero here, so the default handling pops the top transaction.
				super.onBackPressed();
			}
		}
	}

	// ---------- Override Function End ----------

	// ----- Private Function Start -----
	private String getClassName() {
		return MainTransActivity.class.getSimpleName();
	}

	private void initialLogic() {
		Log.d("Infinity999SDK", getClassName() + " : initialLogic");

		GlobalLogic.initialSystem(this);
	}

	/**
	 * Shared by Facebook login, auto-login, member login and registration success; the login data
	 * reaches the fragment through setInitialParam before the commit.
	 */
	private void navigateToMemberHome(String login_token,
			LoginMode login_mode, String user_id, FBUserData facebook_user) {
		MemberHomeFragment tmp_fragment = new MemberHomeFragment();
		tmp_fragment.setInitialParam(login_token, login_mode, user_id,
				facebook_user);

		FragmentManager tmp_manager = getSupportFragmentManager();
		FragmentTransaction tmp_ft = tmp_manager.beginTransaction();
		// Enter and exit animations for this replace, then the reverse pair played when a pop
		// undoes it.
		tmp_ft.setCustomAnimations(R.anim.slide_in_from_right,
				R.anim.slide_out_to_left, R.anim.slide_in_from_left,
				R.anim.slide_out_to_right);
		tmp_ft.replace(R.id.contentLayout, tmp_fragment, TAG_MEMBER_HOME_FRAGMENT);

		// Keeps the replaced screen so a pop can restore it; a null name means it can only be
		// popped in order, not by name.
		tmp_ft.addToBackStack(null);

		tmp_ft.commit();
	}

	// ----- Private Function End -----
	// ----- Public Function Start -----
	// ----- 区群1 -----
	// ----- MainTransFragment -----
	public void MainTransFragment_GuestLoginButtonClick() {
		GuestLoginFragment tmp_fragment = new GuestLoginFragment();

		FragmentManager tmp_manager = getSupportFragmentManager();
		FragmentTransaction tmp_ft = tmp_manager.beginTransaction();
		tmp_ft.setCustomAnimations(R.anim.slide_in_from_right,
				R.anim.slide_out_to_left, R.anim.slide_in_from_left,
				R.anim.slide_out_to_right);
		// Tagged so that back is ignored while this screen is visible, even though it sits on the
		// back stack.
		tmp_ft.replace(R.id.contentLayout, tmp_fragment, TAG_GUEST_LOGIN_FRAGMENT);

		tmp_ft.addToBackStack(null);

		tmp_ft.commit();
	}

	public void MainTransFragment_MemberLoginButtonClick() {
		MemberLoginFragment tmp_fragment = new MemberLoginFragment();

		FragmentManager tmp_manager = getSupportFragmentManager();
		FragmentTransaction tmp_ft = tmp_manager.beginTransaction();
		tmp_ft.setCustomAnimations(R.anim.slide_in_from_right,
				R.anim.slide_out_to_left, R.anim.slide_in_from_left,
				R.anim.slide_out_to_right);
		// Added without a tag, so back pops this screen and returns to the main screen.
		tmp_ft.replace(R.id.contentLayout, tmp_fragment);
		tmp_ft.addToBackStack(null);
		tmp_ft.commit();
	}

	public void MainTransFragment_MemberRegisterButtonClick() {
		MemberRegisterFragment tmp_fragment = new MemberRegisterFragment();

		FragmentManager tmp_manager = getSupportFragmentManager();
		FragmentTransaction tmp_ft = tmp_manager.beginTransaction();
		tmp_ft.setCustomAnimations(R.anim.slide_in_from_right,
				R.anim.slide_out_to_left, R.anim.slide_in_from_left,
				R.anim.slide_out_to_right);
		tmp_ft.replace(R.id.contentLayout, tmp_fragment);
		tmp_ft.addToBackStack(null);
		tmp_ft.commit();
	}

	public void MainTransFragment_FacebookLoginSuccess(String login_token,
			LoginMode login_mode, String user_id, FBUserData facebook_user) {
		// 進入會員主畫面
		navigateToMemberHome(login_token, login_mode, user_id, facebook_user);
	}

	/**
	 * Auto-login takes the same path to member home as a Facebook login.
	 */
	public void MainTransFragment_AutoLoginSuccess(String login_token,
			LoginMode login_mode, String user_id, FBUserData facebook_user) {

		// 進入會員主畫面
		navigateToMemberHome(login_token, login_mode, user_id, facebook_user);
	}

	// ----- End -----

	// ----- 区群2 -----
	// ----- GuestLoginFragment -----
	public void GuestLoginFragment_QuickRegisterSuccess(BasicData basic_data) {

		// A quick registration goes only to the model; the guest login screen stays shown.
		MainTransModel tmp_model = MainTransModel.getInstance();
		tmp_model.onQuickRegisterSuccess(basic_data);
	}

	public void GuestLoginFragment_StartGameSuccess(LoginMode login_mode,
			String user_id, FBUserData facebook_user, String login_token) {

		MainTransModel tmp_model = MainTransModel.getInstance();
		tmp_model.onStartGameSuccess(login_mode, user_id, facebook_user,
				login_token);

		// Finishing after the model call closes the whole flow, with every back-stack screen.
		finish();
	}

	// ----- End -----

	// ----- 区群3 -----
	// ----- MemberLoginFragment -----
	public void MemberLoginFragment_MemberLoginSuccess(String login_token,
			LoginMode login_mode, String user_id, FBUserData facebook_user) {

		navigateToMemberHome(login_token, login_mode, user_id, facebook_user);
	}

	// ----- End -----

	// ----- 区群4 -----
	// ----- MemberRegisterFragment -----
	public void MemberRegisterFragment_MemberRegisterSuccess(
			BasicData basic_data, String login_token, LoginMode login_mode,
			String user_id, FBUserData facebook_user) {

		// The model gets the registration data before navigation, and the register screen stays on
		// the back stack under member home.
		MainTransModel tmp_model = MainTransModel.getInstance();
		tmp_model.onMemberRegisterSuccess(basic_data);

		navigateToMemberHome(login_token, login_mode, user_id, facebook_user);
	}

	// ----- End -----

	// ----- 区群5 -----
	// ----- MemberHomeFragment -----
	public void MemberHomeFragment_StartGameSuccess(LoginMode login_mode,
			String user_id, FBUserData facebook_user, String login_token) {

		MainTransModel tmp_model = MainTransModel.getInstance();
		tmp_model.onStartGameSuccess(login_mode, user_id, facebook_user,
				login_token);

		// Same order as the guest path: the model first, then the activity closes.
		finish();
	}

	// ----- End -----

	// ----- 区群6 -----
	// ----- MemberHomeFragment -----
	public void MemberHomeFragment_LogoutSuccess(LoginMode login_mode,
			String user_id, FBUserData facebook_user, String login_token) {

		// Logout only informs the model; this method changes no screen.
		MainTransModel tmp_model = MainTransModel.getInstance();
		tmp_model.onLogoutSuccess(login_mode, user_id, facebook_user,
				login_token);
	}

	// ----- End -----
	// ----- Public Function End -----
}
