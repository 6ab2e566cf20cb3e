/*
 * Checks that Info reports the SDK version values and reads back the session that GlobalLogic
 * stores, and that it builds Facebook profile picture URLs from the current Profile. The first
 * test reads the defaults of a fresh app, then saves a Facebook session through GlobalLogic and
 * expects each Info getter to return what was saved; the second sets Profile before each lookup.
 */
package com.prilarel.infinity999sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.facebook.Profile;
import com.prilarel.infinity999sdk.Model.FBUserData;
import com.velvato.game.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InfoTest extends AppTest {

    @Test
    public void reportsTheVersionAndTheStoredSession() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("1.1.6", Info.sdkVersionName());
        assertEquals(20, Info.sdkVersionCode());
        // A fresh application has nothing stored, so the mode reads as NONE_LOGIN_MODE and the
        // Facebook user as null.
        assertEquals(Info.LoginMode.NONE_LOGIN_MODE, Info.getLoginMode(context));
        assertNull(Info.getFacebookUser(context));

        FBUserData user = new FBUserData();
        user.facebookID = "10001";
        user.name = "Somchai Jaidee";
        GlobalLogic.saveInfinity999_LoginMode(context, Info.LoginMode.FACEBOOK_LOGIN_MODE);
        GlobalLogic.saveInfinity999_LoginToken(context, "token-1");
        GlobalLogic.saveInfinity999_UserID(context, "100007");
        GlobalLogic.saveInfinity999_FacebookUser(context, user);

        assertEquals(Info.LoginMode.FACEBOOK_LOGIN_MODE, Info.getLoginMode(context));
        assertEquals("token-1", Info.getLoginToken(context));
        assertEquals("100007", Info.getUserID(context));
        assertEquals("Somchai Jaidee", Info.getFacebookUser(context).name);
    }

    @Test
    public void facebookProfilePictureUrlFollowsTheSize() {
        Profile.setCurrentProfile(null);
        // With no current Profile there is no user id to build a URL from, so null is expected.
        assertNull(Info.getFacebookProfileImageURL(Info.FacebookProfileImageSize.FB_PROFILE_IMAGE_LARGE_SIZE));

        Profile.setCurrentProfile(new Profile("10001", "Somchai", null, "Jaidee", "Somchai Jaidee", null));
        // Indexed by each size's ordinal: the first two sizes both give 50 pixels, then 100 and
        // 200; each URL must carry the profile id and an equal width and height.
        String[] expected = {"50", "50", "100", "200"};
        for (Info.FacebookProfileImageSize size : Info.FacebookProfileImageSize.values()) {
            String url = Info.getFacebookProfileImageURL(size);
            assertTrue(url, url.contains("/10001/picture") && url.contains("width=" + expected[size.ordinal()])
                    && url.contains("height=" + expected[size.ordinal()]));
        }
    }
}
