/*
 * Drives the Facebook button on MainTransActivity: a click opens Facebook's login, the test
 * answers it, and the activity's handling is checked. A granted login should register the account
 * with the Infinity999 server and save the user id, token, login mode and Facebook profile. A
 * refused login, or one missing a permission, should show an alert and leave the login mode NONE.
 */
package com.prilarel.infinity999sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.login.LoginAnswers;
import com.melrilin.game.R;
import com.prilarel.infinity999sdk.Model.FBUserData;
import com.velvato.game.FacebookAppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standins.Infinity999Server;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

/**
 * FacebookAppTest supplies FACEBOOK_ID, server and the helpers used to answer Facebook screens.
 */
public class FacebookLoginTest extends FacebookAppTest {

    @Test
    public void facebookLoginOpensTheMemberHome() throws Exception {
        final MainTransActivity activity = Robolectric.buildActivity(MainTransActivity.class).setup().get();
        activity.findViewById(R.id.facebookLoginButton).performClick();
        ShadowActivity.IntentForResult login = facebookScreen(activity);
        // The button asks for exactly public_profile and user_photos, so this fails if either set
        // changes.
        assertEquals(new HashSet<String>(Arrays.asList("public_profile", "user_photos")), LoginAnswers.asked(login.intent));

        // receiveResult hands the answer to the activity's onActivityResult, as Facebook's screen
        // would on return.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, loginGranted(login.intent, "public_profile", "user_photos"));
        // The member home appears only after the server answers, so the test polls for its account
        // label.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.userAccountLabel) != null;
            }
        });

        // A Facebook account is shown as its id followed by @facebook.
        assertEquals(FACEBOOK_ID + "@facebook", ((TextView) activity.findViewById(R.id.userAccountLabel)).getText().toString());
        // The server's record, found by Facebook id, must match what GlobalLogic saved.
        Infinity999Server.Account account = server.findAccount(null, FACEBOOK_ID);
        assertEquals(account.userId, GlobalLogic.loadInfinity999_UserID(activity));
        assertEquals(account.token, GlobalLogic.loadInfinity999_LoginToken(activity));
        assertEquals(Info.LoginMode.FACEBOOK_LOGIN_MODE, GlobalLogic.loadInfinity999_LoginMode(activity));
        FBUserData user = GlobalLogic.loadInfinity999_FacebookUser(activity);
        assertEquals(FACEBOOK_ID, user.facebookID);
        assertEquals("Somchai Jaidee", user.name);
        assertEquals("Somchai", user.firstName);
        assertEquals("Jaidee", user.lastName);
        assertEquals("male", user.gender);
        assertEquals("https://graph.facebook.com/" + FACEBOOK_ID + "/picture", user.profileImageUrl);
    }

    @Test
    public void refusedLoginOrMissingPermissionShowsAnAlert() throws Exception {
        MainTransActivity activity = Robolectric.buildActivity(MainTransActivity.class).setup().get();
        activity.findViewById(R.id.facebookLoginButton).performClick();
        ShadowActivity.IntentForResult login = facebookScreen(activity);
        // Facebook reports this refusal with RESULT_OK, and the alert shows its message unchanged.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, LoginAnswers.failed(login.intent, "App not set up"));
        assertAlert("App not set up");

        activity.findViewById(R.id.facebookLoginButton).performClick();
        login = facebookScreen(activity);
        // Without public_profile the login counts as failed even though it was granted.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, loginGranted(login.intent, "user_photos"));
        assertAlert("missing some facebook permissions");

        // Neither failure opens the member home or changes the login mode.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MemberHomeFragment"));
        assertEquals(Info.LoginMode.NONE_LOGIN_MODE, GlobalLogic.loadInfinity999_LoginMode(activity));
    }

    private static void assertAlert(String message) {
        // Runs queued main-thread work so the alert exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Facebook login failed", shadowOf(alert).getTitle().toString());
        assertEquals(message, shadowOf(alert).getMessage().toString());
        // Pressing OK and resetting clear this alert, so the next check sees only the new one.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
    }
}
