package com.prilarel.infinity999sdk;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import com.facebook.login.widget.LoginButton;
import com.melrilin.game.R;
import com.velvato.game.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainTransActivityTest extends AppTest {

    @Test
    public void showsTheLoginScreen() {
        MainTransActivity activity = Robolectric.buildActivity(MainTransActivity.class).setup().get();

        assertEquals("Guest", ((Button) activity.findViewById(R.id.guestLoginButton)).getText().toString());
        assertEquals("Login", ((Button) activity.findViewById(R.id.memberLoginButton)).getText().toString());
        assertEquals("Register", ((Button) activity.findViewById(R.id.memberRegisterButton)).getText().toString());
        assertEquals(LoginButton.class, activity.findViewById(R.id.facebookLoginButton).getClass());
    }
}
