/*
 * Drives the friend-invite screen under Robolectric, from the game opening it to the Facebook
 * dialog's answer. Each test builds GameActivity, lets it start InviteFriendActivity with a title,
 * a message and the name of the preference that lists invited friends, then works the screen. The
 * main test stores two already-invited names first. It ticks select-all and checks which rows are
 * ticked and how they are coloured, then answers the dialog and checks the toast, the stored
 * names, the message to the engine and the cleared ticks. The game field is set by
 * startInviteScreen and read afterwards for its shared preferences.
 */
package com.velvato.game.sdks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.login.LoginAnswers;
import com.melrilin.game.R;
import com.velvato.game.FacebookAppTest;
import com.velvato.game.GameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class InviteFriendActivityTest extends FacebookAppTest {

    private GameActivity game;

    @Test
    public void invitesTheTickedFriends() throws Exception {
        ListView list = openInviteScreen("Invitable 2###Invitable 5");
        Activity activity = (Activity) list.getContext();
        // The adapter holds 14 rows, and the last, at index 13, is titled Invitable 14.
        assertEquals(14, list.getAdapter().getCount());
        assertEquals("Invitable 14", ((TextView) list.getAdapter().getView(13, null, list).findViewById(R.id.titleTextView)).getText().toString());

        ((CheckBox) activity.findViewById(R.id.friendSelectAll)).setChecked(true);
        List<String> tokens = new ArrayList<String>();
        StringBuilder names = new StringBuilder("Invitable 2###Invitable 5");
        for (int i = 1; i <= 14; i++) {
            // Rows 2 and 5 are the names stored as invited, and rows 13 and 14 are expected to
            // stay unticked too, so select-all ticks 10 rows: 1, 3, 4 and 6 to 12.
            boolean ticked = i != 2 && i != 5 && i <= 12;
            // Rows are named from 1 but the list indexes them from 0, so row i is item i - 1.
            assertEquals("row " + i, ticked, list.isItemChecked(i - 1));
            // A ticked row's background is in_red_01 and an unticked one's is in_white_01, both
            // read from the same resources the screen uses.
            int colour = activity.getResources().getColor(ticked ? R.color.in_red_01 : R.color.in_white_01);
            assertEquals(colour, ((ColorDrawable) list.getAdapter().getView(i - 1, null, list).getBackground()).getColor());
            if (ticked) {
                // Row i's invite token is "AVkInvite" + i, collected in row order, so the expected
                // "to" list starts AVkInvite1,AVkInvite3,AVkInvite4.
                tokens.add("AVkInvite" + i);
                // The stored value is expected to keep the two earlier names and add each newly
                // ticked one after a "###".
                names.append("###Invitable ").append(i);
            }
        }

        activity.findViewById(R.id.inviteSelectedFriendButton).performClick();
        ShadowActivity.IntentForResult request = facebookScreen(activity);
        // The tokens go comma-joined in "to", and the title is the KEY_FACEBOOK_INVITE_TITLE extra
        // given in startInviteScreen.
        assertEquals(join(",", tokens), dialogParams(request.intent).getString("to"));
        assertEquals("Play Melrilin", dialogParams(request.intent).getString("title"));
        // The answer is flat key/value pairs: "request" with its id, then to[0]..to[n-1] with each
        // token, so 10 tokens give 2 + 20 = 22 entries.
        String[] answer = new String[2 + tokens.size() * 2];
        answer[0] = "request";
        answer[1] = "4711";
        for (int i = 0; i < tokens.size(); i++) {
            answer[2 + i * 2] = "to[" + i + "]";
            answer[3 + i * 2] = tokens.get(i);
        }
        // Handing the dialog's OK result back to the invite screen is what sets off the success
        // steps checked below.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, dialogDone(request.intent, answer));

        assertEquals("Invite Success!", ShadowToast.getTextOfLatestToast());
        // The names are saved in the game's "data" preferences under the key passed as
        // KEY_FACEBOOK_HAS_INVITE.
        assertEquals(names.toString(), game.getSharedPreferences("data", 0).getString("invited_friends", null));
        // The UnityPlayer stub logs each message as object.method(message), so the engine is
        // expected to receive the same comma-joined tokens.
        assertEquals("GameSDKManager.OnInviteResult(" + join(",", tokens) + ")", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
        // After a successful invite both the row ticks and the select-all box are cleared.
        assertFalse(list.isItemChecked(0));
        assertFalse(((CheckBox) activity.findViewById(R.id.friendSelectAll)).isChecked());
    }

    @Test
    public void nothingTickedShowsAnAlert() throws Exception {
        ListView list = openInviteScreen(null);
        Activity activity = (Activity) list.getContext();
        activity.findViewById(R.id.inviteSelectedFriendButton).performClick();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Require friend data", shadowOf(alert).getTitle().toString());
        assertEquals("Please selected at least one friend to invite", shadowOf(alert).getMessage().toString());
        // With nothing ticked, the alert replaces the dialog, so no activity is started for a
        // result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void selectAllAfterACancelledFriendListTicksNothing() throws Exception {
        Activity activity = startInviteScreen();
        Intent login = facebookScreen(activity).intent;
        // The login screen is cancelled, so no friend list is loaded; idling the main looper lets
        // whatever the result posted run first.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, LoginAnswers.cancelled(login));
        shadowOf(Looper.getMainLooper()).idle();

        ((CheckBox) activity.findViewById(R.id.friendSelectAll)).setChecked(true);
        // With no list loaded the adapter stays null, so select-all has no rows to tick.
        assertNull(((ListView) activity.findViewById(R.id.friendListView)).getAdapter());
    }

    /** The game (launched first) opens the invite screen for a player logged in to Facebook; its friend list once loaded. */
    private ListView openInviteScreen(String invited) throws Exception {
        // A null argument leaves invited_friends unset, so no row counts as already invited.
        if (invited != null) {
            // The names go into the application's "data" preferences, which the game reads under
            // the same name.
            RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit().putString("invited_friends", invited).commit();
        }
        loggedIn("public_profile", "user_friends");
        Activity activity = startInviteScreen();
        final ListView list = (ListView) activity.findViewById(R.id.friendListView);
        // The adapter is set only once the friend list has loaded, so rows are counted only after
        // this wait.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        return list;
    }

    /** The invite screen as the game opens it, once its friend list has been asked for. */
    private Activity startInviteScreen() {
        // The built game is kept in the field so that tests can later read its preferences.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        game.startActivity(new Intent(game, InviteFriendActivity.class)
                .putExtra(InviteFriendActivity.KEY_FACEBOOK_INVITE_TITLE, "Play Melrilin")
                .putExtra(InviteFriendActivity.KEY_FACEBOOK_INVITE_MESSAGE, "Join me")
                .putExtra(InviteFriendActivity.KEY_FACEBOOK_HAS_INVITE, "invited_friends"));
        // Robolectric only records the intent the game started, so the screen is built from that
        // recorded intent and gets the three extras.
        Activity activity = Robolectric.buildActivity(InviteFriendActivity.class, shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
        // Advancing the main looper by 500 ms lets work posted with a delay up to that long run
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    private static String join(String separator, List<String> items) {
        StringBuilder joined = new StringBuilder();
        for (String item : items) {
            // The separator is skipped while nothing has been appended, so an empty first item
            // also leaves the second without one.
            joined.append(joined.length() == 0 ? "" : separator).append(item);
        }
        return joined.toString();
    }
}
