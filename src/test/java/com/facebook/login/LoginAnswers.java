package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;

import java.util.Arrays;
import java.util.Date;
import java.util.Set;

/**
 * What Facebook's login screen (FacebookActivity with its LoginFragment) hands back to the screen
 * that started it: the intent LoginFragment.onLoginClientCompleted sets as the activity's result,
 * the LoginClient.Result under "com.facebook.LoginFragment:Result" for the request it was given.
 */
public class LoginAnswers {

    /** The permissions the login asks for. */
    public static Set<String> asked(Intent login) {
        return request(login).getPermissions();
    }

    /** The player logs in and grants these permissions: a token for user_id (RESULT_OK). */
    public static Intent granted(Intent login, String token, String user_id, String... permissions) {
        LoginClient.Request request = request(login);
        AccessToken access_token = new AccessToken(token, request.getApplicationId(), user_id, Arrays.asList(permissions), null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000L), new Date());
        return answer(LoginClient.Result.createTokenResult(request, access_token));
    }

    /** The player closes the login (RESULT_CANCELED). */
    public static Intent cancelled(Intent login) {
        return answer(LoginClient.Result.createCancelResult(request(login), "User canceled log in."));
    }

    /** Facebook refuses the login with this message (RESULT_OK, as LoginFragment sets it). */
    public static Intent failed(Intent login, String message) {
        return answer(LoginClient.Result.createErrorResult(request(login), message, null));
    }

    private static LoginClient.Request request(Intent login) {
        return (LoginClient.Request) login.getExtras().getParcelable("request");
    }

    private static Intent answer(LoginClient.Result result) {
        return new Intent().putExtra("com.facebook.LoginFragment:Result", result);
    }
}
