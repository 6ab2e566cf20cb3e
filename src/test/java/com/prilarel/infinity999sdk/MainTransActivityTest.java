/*
 * Drives MainTransActivity through Robolectric against the inherited server object, covering guest
 * quick registration, member registration and login, auto-login from a stored session, logout,
 * back handling and the login lock. Each test opens the activity and taps views through the
 * helpers, which idle the main looper after each click, then waits for labels or alerts that
 * arrive once server replies land. The listener set before each test turns MainTransModel
 * callbacks into strings in events, so a test can assert which callbacks fired and in what order,
 * while Info shows what the session storage holds.
 */
package com.prilarel.infinity999sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.widget.LoginButton;
import com.melrilin.game.R;
import com.prilarel.infinity999sdk.Model.BasicData;
import com.prilarel.infinity999sdk.Model.FBUserData;
import com.prilarel.infinity999sdk.OpenUDID.OpenUDID_manager;
import com.velvato.game.AppTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standins.Infinity999Server;

public class MainTransActivityTest extends AppTest {

    /**
     * Callback strings in arrival order; tests compare its toString with exact lists, so any extra
     * callback fails them.
     */
    private final List<String> events = new ArrayList<String>();
    /** What the app's threads threw, each a crash on a device. */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
    /**
     * Kept so a test can recreate the activity; activity is then reassigned to the new instance.
     */
    private ActivityController<MainTransActivity> controller;
    private MainTransActivity activity;

    /**
     * MainTransModel is a single shared instance, so the listener is set again before every test
     * to write into this test's events list.
     */
    @Before
    public void listen() {
        MainTransModel.getInstance().setListener(new MainTransModel.OnInfinity999ActionListener() {
            public void onQuickRegisterSuccess(BasicData basic_data) {
                events.add("quickRegister " + basic_data.user_id);
            }

            public void onMemberRegisterSuccess(BasicData basic_data) {
                events.add("memberRegister " + basic_data.user_id);
            }

            public void onStartGameSuccess(Info.LoginMode login_mode, String user_id, FBUserData facebook_user, String login_token, String udid) {
                events.add("startGame " + login_mode + " " + user_id + " " + login_token + " " + udid);
            }

            public void onLogoutSuccess(Info.LoginMode login_mode, String user_id, FBUserData facebook_user, String login_token) {
                events.add("logout " + login_mode + " " + user_id);
            }
        });
    }

    /**
     * server.down and Config.IS_LOCK_LOGIN_FEATURE outlive a test, so both go back to normal after
     * each one.
     */
    @After
    public void serverUp() {
        server.down = false;
        Config.IS_LOCK_LOGIN_FEATURE = false;
    }

    @Test
    public void showsTheLoginScreen() {
        open();

        // The first screen offers three SDK buttons plus the Facebook widget, which is identified
        // by its class.
        assertEquals("Guest", ((Button) activity.findViewById(R.id.guestLoginButton)).getText().toString());
        assertEquals("Login", ((Button) activity.findViewById(R.id.memberLoginButton)).getText().toString());
        assertEquals("Register", ((Button) activity.findViewById(R.id.memberRegisterButton)).getText().toString());
        assertEquals(LoginButton.class, activity.findViewById(R.id.facebookLoginButton).getClass());
    }

    @Test
    public void guestQuickRegistrationShowsTheAccountAndStartsTheGame() throws Exception {
        open();
        // A guest tap registers a new account with no input; the username label fills only once
        // the server reply is handled.
        click(R.id.guestLoginButton);
        waitForText(R.id.usernameLabel, "UID : ");

        // The account the quick registration created is the last one the server added.
        Infinity999Server.Account account = server.accounts.get(server.accounts.size() - 1);
        assertEquals("UID : " + account.userId, text(R.id.usernameLabel));
        assertEquals("Password : " + account.password, text(R.id.passwordLabel));
        assertEquals(Info.LoginMode.INFINITY999_LOGIN_MODE, Info.getLoginMode(activity));
        assertEquals(account.userId, Info.getUserID(activity));
        assertEquals(account.token, Info.getLoginToken(activity));

        // Starting the game reports the stored session: mode, user id, token and the device id
        // passed through GlobalLogic.extendUDID; then the activity closes.
        click(R.id.startGameButton);
        assertEquals("[quickRegister " + account.userId + ", startGame INFINITY999_LOGIN_MODE " + account.userId + " " + account.token + " "
                + GlobalLogic.extendUDID(OpenUDID_manager.getOpenUDID()) + "]", events.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void guestQuickRegistrationFailureAlertsAndGoesBack() throws Exception {
        // With the server refusing, the quick registration gets a failure reply.
        server.down = true;
        open();
        click(R.id.guestLoginButton);
        AlertDialog alert = waitForAlert();

        assertEquals("Guest registration failed", shadowOf(alert).getTitle().toString());
        // OK on the alert returns to the first screen, and no user id is stored.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.findViewById(R.id.guestLoginButton).isShown());
        assertNull(Info.getUserID(activity));
    }

    @Test
    public void memberRegistrationOpensMemberHome() throws Exception {
        open();
        // The helper submits because the username is not empty; the member-register callback must
        // be the only event.
        register("0812345678", "secret1", "secret1");
        waitForText(R.id.userAccountLabel, "UID : ");

        Infinity999Server.Account account = server.findAccount("0812345678", null);
        assertEquals("secret1", account.password);
        assertEquals("UID : " + account.userId, text(R.id.userAccountLabel));
        assertEquals("[memberRegister " + account.userId + "]", events.toString());
        assertEquals(account.userId, Info.getUserID(activity));
        assertEquals(Info.LoginMode.INFINITY999_LOGIN_MODE, Info.getLoginMode(activity));
    }

    @Test
    public void memberRegistrationRefusesAKnownMobile() throws Exception {
        // The mobile is already taken before the screen opens, so registration must be refused
        // with the server's message and store no user.
        addMember("0899999999", "secret2");
        open();
        register("0899999999", "secret3", "secret3");

        assertEquals("ชื่อสมาชิกซ้ำ", shadowOf(waitForAlert()).getMessage().toString());
        assertNull(Info.getUserID(activity));
    }

    @Test
    public void memberRegistrationChecksItsFieldsInOrder() throws Exception {
        open();
        // Each row fills the three boxes and names the alert expected; each row passes every check
        // of the rows before it, so the order in which the fields are validated is pinned down.
        String[][] cases = {
                {"", "", "", "Please enter a username"},
                {"abc", "", "", "The username needs at least 4 characters"},
                {"abcd", "", "", "Please enter a password"},
                {"abcd", "abc", "", "The password needs at least 4 characters"},
                {"abcd", "abcd", "", "Please enter the password again"},
                {"abcd", "abcd", "abc", "The re-entered password needs at least 4 characters"},
                {"abcd", "abcd", "abcD", "The two passwords do not match"},
        };
        // An empty username makes the helper only open the register screen, leaving the loop to
        // fill and submit the form.
        register("", "", "");
        for (String[] c : cases) {
            type(R.id.usernameTextBox, c[0]);
            type(R.id.passwordTextBox, c[1]);
            type(R.id.reEnterPasswordTextBox, c[2]);
            click(R.id.memberRegisterButton);
            // The alert is read right after the click; no account for abcd exists at the end, so
            // none of these checks let a request through.
            assertEquals(c[3], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // After the last case, a mismatch, both password boxes are empty while the username is
        // kept.
        assertEquals("", text(R.id.passwordTextBox));
        assertEquals("", text(R.id.reEnterPasswordTextBox));
        assertEquals("abcd", text(R.id.usernameTextBox));
        assertNull(server.findAccount("abcd", null));
    }

    @Test
    public void memberLoginOpensMemberHome() throws Exception {
        Infinity999Server.Account account = addMember("0811111111", "pass1234");
        open();
        login("0811111111", "pass1234");
        waitForText(R.id.userAccountLabel, "UID : ");

        assertEquals("UID : " + account.userId, text(R.id.userAccountLabel));
        assertEquals(account.userId, Info.getUserID(activity));
        assertEquals(account.token, Info.getLoginToken(activity));
        assertEquals(Info.LoginMode.INFINITY999_LOGIN_MODE, Info.getLoginMode(activity));
    }

    @Test
    public void memberLoginRefusesUnknownMobileAndWrongPassword() throws Exception {
        addMember("0822222222", "pass1234");
        open();
        // Unknown mobile first, then the right mobile with a wrong password; each gets its own
        // server message.
        login("0800000000", "pass1234");
        assertEquals("ชื่อสมาชิกไม่ถูกต้อง", shadowOf(waitForAlert()).getMessage().toString());

        // Forgets the dialogs shown so far, so waitForAlert can only return the alert from the
        // second attempt.
        ShadowAlertDialog.reset();
        type(R.id.usernameTextBox, "0822222222");
        type(R.id.passwordTextBox, "wrong99");
        click(R.id.memberLoginButton);
        assertEquals("รหัสผ่านไม่ถูกต้อง", shadowOf(waitForAlert()).getMessage().toString());
        assertNull(Info.getUserID(activity));
    }

    @Test
    public void memberLoginBeforeTheDeviceIdIsReadyFailsOnceAndSendsNothing() throws Exception {
        addMember("0877777777", "pass1234");
        open();
        // Setting the static OpenUDID field to null puts the device id back into its unready state
        // after the activity has opened.
        Field udid = OpenUDID_manager.class.getDeclaredField("OpenUDID");
        udid.setAccessible(true);
        udid.set(null, null);
        login("0877777777", "pass1234");

        assertEquals("UDID not initialized please try again", shadowOf(waitForAlert()).getMessage().toString());
        // time for a request, had one gone out, to come back
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
        }
        // No stored user and the login form still showing mean no login reply was handled.
        assertNull(Info.getUserID(activity));
        assertTrue(activity.findViewById(R.id.usernameTextBox).isShown());
    }

    @Test
    public void memberLoginReplyToARecreatedScreenIsDroppedAndLoginWorksThere() throws Exception {
        Infinity999Server.Account account = addMember("0888888888", "pass1234");
        open();
        // Opens the login form and fills it; the submit happens below while the server's lock is
        // held.
        click(R.id.memberLoginButton);
        type(R.id.usernameTextBox, "0888888888");
        type(R.id.passwordTextBox, "pass1234");
        // From here any exception thrown on the app's threads is collected instead of ending the
        // run.
        recordCrashes();
        // the stand-in answers under its own lock, so nothing comes back until the screen is recreated
        synchronized (server) {
            activity.findViewById(R.id.memberLoginButton).performClick();
            // Recreation destroys the screen that sent the request; its reply, released once the
            // lock drops, belongs to a screen that no longer exists.
            activity = controller.recreate().get();
        }
        // A submit from the recreated screen must still reach member home.
        click(R.id.memberLoginButton);
        waitForText(R.id.userAccountLabel, "UID : ");

        assertEquals("UID : " + account.userId, text(R.id.userAccountLabel));
        // The reply aimed at the destroyed screen must not have thrown on any thread.
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void memberLoginChecksItsFieldsInOrder() throws Exception {
        open();
        login("", "");
        String[][] cases = {
                {"", "", "Please enter a username"},
                {"abc", "", "The username needs at least 4 characters"},
                {"abcd", "", "Please enter a password"},
                {"abcd", "abc", "The password needs at least 4 characters"},
        };
        for (String[] c : cases) {
            type(R.id.usernameTextBox, c[0]);
            type(R.id.passwordTextBox, c[1]);
            click(R.id.memberLoginButton);
            assertEquals(c[2], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    @Test
    public void autoLoginWithAStoredUserOpensMemberHome() throws Exception {
        Infinity999Server.Account account = addMember("0833333333", "pass1234");
        // A user id and INFINITY999 mode are stored without a token, as an earlier login would
        // leave them; opening then logs in and stores the server's token.
        GlobalLogic.saveInfinity999_UserID(RuntimeEnvironment.getApplication(), account.userId);
        GlobalLogic.saveInfinity999_LoginMode(RuntimeEnvironment.getApplication(), Info.LoginMode.INFINITY999_LOGIN_MODE);
        open();
        waitForText(R.id.userAccountLabel, "UID : ");

        assertEquals("UID : " + account.userId, text(R.id.userAccountLabel));
        assertEquals(account.token, Info.getLoginToken(activity));
    }

    @Test
    public void autoLoginReplyToARecreatedScreenIsDropped() throws Exception {
        Infinity999Server.Account account = addMember("0800000001", "pass1234");
        GlobalLogic.saveInfinity999_UserID(RuntimeEnvironment.getApplication(), account.userId);
        GlobalLogic.saveInfinity999_LoginMode(RuntimeEnvironment.getApplication(), Info.LoginMode.INFINITY999_LOGIN_MODE);
        recordCrashes();
        // the stand-in answers under its own lock, so nothing comes back until the screen is recreated
        synchronized (server) {
            open();
            // open sends the auto-login request; the recreation happens before its reply, which
            // then belongs to a destroyed screen.
            activity = controller.recreate().get();
        }
        // The recreated screen still reaches member home and the stale reply causes no crash.
        waitForText(R.id.userAccountLabel, "UID : ");

        assertEquals("UID : " + account.userId, text(R.id.userAccountLabel));
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void failedAutoLoginClearsTheSession() throws Exception {
        // A user id the server has no account for, with an old token, so auto-login fails.
        GlobalLogic.saveInfinity999_UserID(RuntimeEnvironment.getApplication(), "999999");
        GlobalLogic.saveInfinity999_LoginToken(RuntimeEnvironment.getApplication(), "old-token");
        GlobalLogic.saveInfinity999_LoginMode(RuntimeEnvironment.getApplication(), Info.LoginMode.INFINITY999_LOGIN_MODE);
        open();
        // The mode dropping to NONE marks the end of the failed auto-login; by then the id and
        // token must also be gone and the guest screen shown.
        waitUntil(() -> Info.getLoginMode(activity) == Info.LoginMode.NONE_LOGIN_MODE);

        assertNull(Info.getUserID(activity));
        assertNull(Info.getLoginToken(activity));
        assertTrue(activity.findViewById(R.id.guestLoginButton).isShown());
    }

    @Test
    public void storedFacebookModeWithoutFacebookTokenLogsOut() throws Exception {
        // A real account stored in Facebook mode; with no Facebook login made in this test, the
        // activity clears the session instead of logging in.
        Infinity999Server.Account account = addMember("0844444444", "pass1234");
        GlobalLogic.saveInfinity999_UserID(RuntimeEnvironment.getApplication(), account.userId);
        GlobalLogic.saveInfinity999_LoginMode(RuntimeEnvironment.getApplication(), Info.LoginMode.FACEBOOK_LOGIN_MODE);
        open();
        waitUntil(() -> Info.getLoginMode(activity) == Info.LoginMode.NONE_LOGIN_MODE);

        assertNull(Info.getUserID(activity));
    }

    @Test
    public void memberHomeStartsTheGameOrLogsOut() throws Exception {
        Infinity999Server.Account account = addMember("0855555555", "pass1234");
        open();
        login("0855555555", "pass1234");
        waitForText(R.id.userAccountLabel, "UID : ");

        // Logout reports the mode and user, wipes the session and empties the fragment back stack,
        // leaving only the first screen.
        click(R.id.logoutButton);
        assertEquals("[logout INFINITY999_LOGIN_MODE " + account.userId + "]", events.toString());
        assertNull(Info.getUserID(activity));
        assertEquals(Info.LoginMode.NONE_LOGIN_MODE, Info.getLoginMode(activity));
        assertTrue(activity.findViewById(R.id.guestLoginButton).isShown());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        login("0855555555", "pass1234");
        waitForText(R.id.userAccountLabel, "UID : ");
        click(R.id.startGameButton);
        // Logging in fires no callback, so after the logout the events hold only that logout and
        // startGame lands at index 1.
        assertTrue(events.get(1).startsWith("startGame INFINITY999_LOGIN_MODE " + account.userId + " "));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backPopsLoginAndRegisterButNotGuestLoginOrMemberHome() throws Exception {
        addMember("0866666666", "pass1234");
        open();
        // Register screen: back returns to the first screen.
        click(R.id.memberRegisterButton);
        activity.onBackPressed();
        idle();
        assertTrue(activity.findViewById(R.id.guestLoginButton).isShown());

        login("0866666666", "pass1234");
        waitForText(R.id.userAccountLabel, "UID : ");
        // Member home: back is ignored and the account label stays.
        activity.onBackPressed();
        idle();
        assertTrue(activity.findViewById(R.id.userAccountLabel).isShown());

        click(R.id.logoutButton);
        // Login screen: back returns to the first screen.
        click(R.id.memberLoginButton);
        activity.onBackPressed();
        idle();
        assertTrue(activity.findViewById(R.id.guestLoginButton).isShown());

        click(R.id.guestLoginButton);
        waitForText(R.id.usernameLabel, "UID : ");
        // Guest result screen: back is ignored and the activity does not close.
        activity.onBackPressed();
        idle();
        assertTrue(activity.findViewById(R.id.usernameLabel).isShown());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lockedLoginClosesAtOnce() {
        // With the lock on, the activity closes during setup and never shows its first screen.
        Config.IS_LOCK_LOGIN_FEATURE = true;
        open();

        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(R.id.guestLoginButton));
    }

    // ---------------------------------------------------------------- screen helpers

    private void open() {
        // setup() runs create, start, resume and visible, so the first screen is showing when open
        // returns.
        controller = Robolectric.buildActivity(MainTransActivity.class).setup();
        activity = controller.get();
    }

    private void recordCrashes() {
        // Replaces the process-wide default handler, so uncaught exceptions on any thread land in
        // crashes.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> crashes.add(ex));
    }

    private Infinity999Server.Account addMember(String mobile, String password) {
        Infinity999Server.Account account = new Infinity999Server.Account();
        // The user id is the mobile with a leading 7, e.g. 0811111111 gives 70811111111, so
        // distinct mobiles give distinct ids.
        account.userId = "7" + mobile;
        account.mobile = mobile;
        account.password = password;
        server.accounts.add(account);
        return account;
    }

    private void register(String username, String password, String re_entered) throws Exception {
        click(R.id.memberRegisterButton);
        type(R.id.usernameTextBox, username);
        type(R.id.passwordTextBox, password);
        type(R.id.reEnterPasswordTextBox, re_entered);
        // An empty username only opens the form, leaving the test to fill and submit it; otherwise
        // the form is submitted at once.
        if (username.length() > 0) {
            click(R.id.memberRegisterButton);
        }
    }

    private void login(String username, String password) throws Exception {
        click(R.id.memberLoginButton);
        type(R.id.usernameTextBox, username);
        type(R.id.passwordTextBox, password);
        // Same rule as register: an empty username opens the form without submitting.
        if (username.length() > 0) {
            click(R.id.memberLoginButton);
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted to the main looper, such as fragment transactions, before the
        // test looks at views.
        idle();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void waitForText(int id, String prefix) throws Exception {
        // The view may not exist until its fragment is attached, so the null check comes before
        // reading its text.
        waitUntil(() -> activity.findViewById(id) != null && text(id).startsWith(prefix));
    }

    private static AlertDialog waitForAlert() throws Exception {
        // ProgressDialog is a subclass of AlertDialog, so the spinner shown while waiting for the
        // server is skipped to reach the result alert.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
