/*
 * Public static entry points: fixed SDK version values and the saved login state, read through
 * GlobalLogic's load methods. GuestLoginFragment writes the mode, token and user ID through the
 * matching save methods. It also builds a Facebook profile picture URL from the Facebook SDK's
 * current Profile.
 */
package com.prilarel.infinity999sdk;

import android.content.Context;

import com.facebook.Profile;
import com.prilarel.infinity999sdk.Model.FBUserData;

public class Info {
	public static String sdkVersionName() {
		return "1.1.6";
	}

	public static int sdkVersionCode() {
		return 20;
	}
	
	public enum FacebookProfileImageSize {
		FB_PROFILE_IMAGE_DEFAULT_SIZE,
		FB_PROFILE_IMAGE_SMALL_SIZE,
	    FB_PROFILE_IMAGE_MEDIUM_SIZE,
	    FB_PROFILE_IMAGE_LARGE_SIZE
	}

    /////////////////////////////////////////////
    // Info
    /////////////////////////////////////////////
    public static LoginMode getLoginMode(Context context) {
        return GlobalLogic.loadInfinity999_LoginMode(context);
    }

    public static String getLoginToken(Context context) {
        return GlobalLogic.loadInfinity999_LoginToken(context);
    }

    public static String getUserID(Context context) {
        return GlobalLogic.loadInfinity999_UserID(context);
    }

    public static FBUserData getFacebookUser(Context context) {
        return GlobalLogic.loadInfinity999_FacebookUser(context);
    }

    /**
     * Returns null when no Facebook profile is current; DEFAULT and SMALL both yield the 50x50
     * picture, MEDIUM 100x100 and LARGE 200x200.
     */
    public static String getFacebookProfileImageURL(FacebookProfileImageSize fb_profile_image_size) {
        String image_url = null;
        if (Profile.getCurrentProfile() != null) {
            image_url = Profile.getCurrentProfile().getProfilePictureUri(50, 50).toString();
            if (fb_profile_image_size == FacebookProfileImageSize.FB_PROFILE_IMAGE_SMALL_SIZE) {
                image_url = Profile.getCurrentProfile().getProfilePictureUri(50, 50).toString();
            }
            else if (fb_profile_image_size == FacebookProfileImageSize.FB_PROFILE_IMAGE_MEDIUM_SIZE) {
                image_url = Profile.getCurrentProfile().getProfilePictureUri(100, 100).toString();
            }
            else if (fb_profile_image_size == FacebookProfileImageSize.FB_PROFILE_IMAGE_LARGE_SIZE) {
                image_url = Profile.getCurrentProfile().getProfilePictureUri(200, 200).toString();
            }
        }

        return image_url;
    }

    /**
     * GuestLoginFragment saves INFINITY999_LOGIN_MODE after a successful guest sign-up, and
     * getLoginMode reads the saved value back.
     */
    public enum LoginMode {
        NONE_LOGIN_MODE, AUTO_LOGIN_MODE, INFINITY999_LOGIN_MODE, FACEBOOK_LOGIN_MODE
    }
}
