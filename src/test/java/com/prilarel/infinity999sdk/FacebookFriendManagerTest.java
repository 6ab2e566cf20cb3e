/*
 * Checks FacebookFriendManager from the game's side. It fetches invitable and installed friend
 * lists, asking for user_friends when the token lacks it, and sends one game request to chosen
 * friends. Each test calls the manager and answers any Facebook screen it opens by feeding a
 * made-up result to the manager's onActivityResult. It then compares the ordered listener log in
 * Heard with the expected strings. The list test polls with waitUntil because its answers arrive
 * asynchronously.
 */
package com.prilarel.infinity999sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.facebook.login.LoginAnswers;
import com.facebook.share.widget.GameRequestDialog;
import com.prilarel.infinity999sdk.Model.FBFriendData;
import com.velvato.game.FacebookAppTest;
import com.velvato.game.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** The game's activity hosts the manager and forwards its activity results to it. */
public class FacebookFriendManagerTest extends FacebookAppTest {

    private Activity game;
    private FacebookFriendManager manager;
    private final Heard heard = new Heard();

    @Before
    public void startGame() {
        // A fresh GameActivity for each test; the manager opens its Facebook screens from it, so
        // facebookScreen(game) finds them.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        manager = new FacebookFriendManager(game);
    }

    @Test
    public void gathersBothFriendListsOverAllPages() throws Exception {
        // The token already holds user_friends, so no login screen opens and the lists are fetched
        // at once.
        loggedIn("public_profile", "user_friends");
        manager.getInvitableFriendList(heard);
        // Each list is awaited before the next request so the log order is fixed, invitable first
        // and installed second.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard.lists.size() == 1;
            }
        });
        manager.getInstalledFriendList(heard);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard.lists.size() == 2;
            }
        });

        // Fourteen invitable friends with tokens AVkInvite1 to AVkInvite14 in order show that
        // every page is gathered and kept in page order.
        assertEquals(14, heard.lists.get(0).size());
        for (int i = 0; i < 14; i++) {
            assertEquals("AVkInvite" + (i + 1), heard.lists.get(0).get(i).inviteToken);
        }
        assertEquals(7, heard.lists.get(1).size());
        // For installed friends, inviteToken carries the id and the picture URL is the Graph
        // picture path for that id.
        FBFriendData last = heard.lists.get(1).get(6);
        assertEquals("10150000000007", last.inviteToken);
        assertEquals("Player 7", last.name);
        assertEquals("Player", last.firstName);
        assertEquals("7", last.lastName);
        assertEquals("https://graph.facebook.com/10150000000007/picture", last.profileImageUrl);
        // Heard is itself the event log, so this checks that each listener fired exactly once and
        // in order.
        assertEquals(Arrays.asList("invitable success", "installed success"), heard);
    }

    @Test
    public void missingFriendPermissionFailsWithoutAListAndCancelIsPassedOn() {
        loggedIn("public_profile");
        manager.getInvitableFriendList(heard);
        // Only public_profile is held, so the manager starts a Facebook login, and that login asks
        // for user_friends as well.
        ShadowActivity.IntentForResult login = facebookScreen(game);
        assertEquals(new HashSet<String>(Arrays.asList("public_profile", "user_friends")), LoginAnswers.asked(login.intent));
        // Granting public_profile alone still leaves user_friends missing, which ends as a failure
        // with a null list.
        manager.onActivityResult(login.requestCode, Activity.RESULT_OK, loginGranted(login.intent, "public_profile"));

        manager.getInstalledFriendList(heard);
        login = facebookScreen(game);
        // A cancelled login reaches the installed listener's cancel method, with no list.
        manager.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, LoginAnswers.cancelled(login.intent));

        assertEquals(Arrays.asList("invitable failure null missing some facebook permissions", "installed cancel"), heard);
    }

    @Test
    public void invitesTheChosenFriendsInOneRequest() {
        // All three chosen ids go into a single dialog request.
        manager.inviteFriend("Play Melrilin", "Join me", new ArrayList<String>(Arrays.asList("AVkInvite1", "AVkInvite2", "AVkInvite3")), heard);
        ShadowActivity.IntentForResult request = facebookScreen(game);
        // The ids are joined with commas into the dialog's to parameter.
        assertEquals("AVkInvite1,AVkInvite2,AVkInvite3", dialogParams(request.intent).getString("to"));
        assertEquals("Play Melrilin", dialogParams(request.intent).getString("title"));
        assertEquals("Join me", dialogParams(request.intent).getString("message"));
        // The done answer carries the request id and the recipients as to[0] to to[2], which the
        // Result hands back as one list.
        manager.onActivityResult(request.requestCode, Activity.RESULT_OK,
                dialogDone(request.intent, "request", "4711", "to[0]", "AVkInvite1", "to[1]", "AVkInvite2", "to[2]", "AVkInvite3"));

        manager.inviteFriend("Play Melrilin", "Join me", heard);
        request = facebookScreen(game);
        // The overload without ids leaves to unset.
        assertNull(dialogParams(request.intent).getString("to"));
        manager.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, dialogCancelled(request.intent));

        manager.inviteFriend("Play Melrilin", "Join me", heard);
        request = facebookScreen(game);
        // A dialog error arrives with RESULT_CANCELED yet reaches onInviteFriendFailure with its
        // message, so the result code alone does not decide the outcome.
        manager.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, dialogFailed(request.intent, "Network error"));

        assertEquals(Arrays.asList("invite success 4711 [AVkInvite1, AVkInvite2, AVkInvite3]", "invite cancel", "invite failure Network error"), heard);
    }

    /** What the three listeners hear, in order; later pages are answered on the manager's own thread. */
    private static class Heard extends CopyOnWriteArrayList<String> implements FacebookFriendModel.OnInfinity999GetInvitableFacebookFriendListener,
            FacebookFriendModel.OnInfinity999GetInstalledFacebookFriendListener, FacebookFriendModel.OnInfinity999InviteFriendListener {
        /**
         * Success lists are kept in arrival order, copy-on-write because they may be added on
         * another thread while the test polls.
         */
        final List<List<FBFriendData>> lists = new CopyOnWriteArrayList<List<FBFriendData>>();

        /**
         * Each method logs a fixed string; the failure methods also log the list, printed as null
         * when there is none, and the exception message.
         */
        public void onRequestInvitableFriendSuccess(ArrayList<FBFriendData> friend_list) { add("invitable success"); lists.add(friend_list); }
        public void onRequestInvitableFriendCancel() { add("invitable cancel"); }
        public void onRequestInvitableFriendFailure(ArrayList<FBFriendData> friend_list, Exception e) { add("invitable failure " + friend_list + " " + e.getMessage()); }
        public void onRequestInstalledFriendSuccess(ArrayList<FBFriendData> friend_list) { add("installed success"); lists.add(friend_list); }
        public void onRequestInstalledFriendCancel() { add("installed cancel"); }
        public void onRequestInstalledFriendFailure(ArrayList<FBFriendData> friend_list, Exception e) { add("installed failure " + friend_list + " " + e.getMessage()); }
        public void onInviteFriendSuccess(GameRequestDialog.Result result) { add("invite success " + result.getRequestId() + " " + result.getRequestRecipients()); }
        public void onInviteFriendCancel() { add("invite cancel"); }
        public void onInviteFriendFailure(Exception e) { add("invite failure " + e.getMessage()); }
    }
}
