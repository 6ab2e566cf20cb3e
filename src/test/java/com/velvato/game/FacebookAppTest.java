package com.velvato.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.okhttp.HttpHandler;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.LoginAnswers;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standins.GraphServer;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the Facebook tests: Facebook's Graph server stand-in, with the SDK's
 * https://graph.facebook.com requests routed to it, and Facebook's screens (login, share and game
 * request dialogs) answered the way Facebook's app hands their results back.
 */
public abstract class FacebookAppTest extends AppTest {

    public static final String FACEBOOK_ID = "10150000000000001";
    public static final String FACEBOOK_TOKEN = "EAAGm0PX4ZCpsBAKZCZCtoken";

    /** Graph's stand-in: the player, 14 invitable friends and 7 friends playing, 5 to a page. */
    public static GraphServer graph;

    @BeforeClass
    public static void startGraph() throws Exception {
        if (graph == null) {
            graph = new GraphServer(person(FACEBOOK_ID, "Somchai Jaidee", "male"), friends("AVkInvite", "Invitable", 14),
                    friends("1015000000000", "Player", 7), 5);
            System.setProperty("facebook.graph_server", graph.url());
            routeGraphRequests();
        }
    }

    /** INTERNET, which a device grants at install; the SDK's web dialogs check it. */
    @Before
    public void grantInternet() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    /** Robolectric keeps the SDK's current token between tests; a new test starts logged out. */
    @After
    public void logOutOfFacebook() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** The player is logged in to Facebook with these permissions. */
    public static void loggedIn(String... permissions) {
        AccessToken.setCurrentAccessToken(new AccessToken(FACEBOOK_TOKEN, "YOUR_FACEBOOK_APP_ID", FACEBOOK_ID,
                Arrays.asList(permissions), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600000L), new Date()));
    }

    /** The Facebook screen (login or dialog) the activity has just opened for a result. */
    public static ShadowActivity.IntentForResult facebookScreen(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** Facebook's login screen grants a token with these permissions. */
    public static Intent loginGranted(Intent login, String... permissions) {
        return LoginAnswers.granted(login, FACEBOOK_TOKEN, FACEBOOK_ID, permissions);
    }

    /** A web dialog (share, game request) that ends with these values, as FacebookDialogFragment returns them. */
    public static Intent dialogDone(Intent dialog, String... values) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < values.length; i += 2) {
            bundle.putString(values[i], values[i + 1]);
        }
        return NativeProtocol.createProtocolResultIntent(dialog, bundle, null);
    }

    /** A web dialog closed by the player. */
    public static Intent dialogCancelled(Intent dialog) {
        return NativeProtocol.createProtocolResultIntent(dialog, null, new FacebookOperationCanceledException("User canceled"));
    }

    /** A web dialog that ended with an error. */
    public static Intent dialogFailed(Intent dialog, String message) {
        return NativeProtocol.createProtocolResultIntent(dialog, null, new FacebookException(message));
    }

    /** The parameters the web dialog is opened with ("to", "title", "href", ...). */
    public static Bundle dialogParams(Intent dialog) {
        return NativeProtocol.getMethodArgumentsFromIntent(dialog).getBundle(NativeProtocol.WEB_DIALOG_PARAMS);
    }

    private static Map<String, Object> person(String id, String name, String gender) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("url", "https://graph.facebook.com/" + id + "/picture");
        Map<String, Object> picture = new HashMap<String, Object>();
        picture.put("data", data);
        Map<String, Object> person = new HashMap<String, Object>();
        person.put("id", id);
        person.put("name", name);
        person.put("first_name", name.split(" ")[0]);
        person.put("last_name", name.split(" ")[1]);
        if (gender != null) {
            person.put("gender", gender);
        }
        person.put("picture", picture);
        return person;
    }

    private static List<Map<String, Object>> friends(String id_prefix, String name, int count) {
        List<Map<String, Object>> friends = new ArrayList<Map<String, Object>>();
        for (int i = 1; i <= count; i++) {
            friends.add(person(id_prefix + i, name + " " + i, null));
        }
        return friends;
    }

    /**
     * java.net.URL takes one handler factory per JVM, shared by Robolectric's sandboxes, so it is
     * set once and reads the stand-in's address when connecting. https://graph.facebook.com goes to
     * the stand-in with the same path and query, through Android's own HTTP client as on a device
     * (the JDK's refuses the SDK's GET in chunked mode); other https hosts are refused (no network).
     */
    private static void routeGraphRequests() {
        synchronized (URL.class) {
            if (System.getProperty("facebook.graph_routed") != null) {
                return;
            }
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    return !"https".equals(protocol) ? null : new URLStreamHandler() {
                        private final HttpHandler android_http = new HttpHandler();

                        @Override
                        protected URLConnection openConnection(URL url) throws IOException {
                            String graph_server = System.getProperty("facebook.graph_server");
                            if (graph_server == null || !"graph.facebook.com".equals(url.getHost())) {
                                throw new IOException("no network: " + url);
                            }
                            return new URL(null, graph_server + url.getFile(), android_http).openConnection();
                        }
                    };
                }
            });
            System.setProperty("facebook.graph_routed", "true");
        }
    }
}
