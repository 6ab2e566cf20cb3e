/*
 * Checks FacebookShareActivity, which is started with extras that describe a share. In mode 0 it
 * opens Facebook's share dialog for a link. In mode 1 it uploads a picture taken from a file or a
 * bitmap extra, first getting user_photos through a login and then publish_actions through a
 * second one. Each share finishes the activity and reports once to the listener set on
 * FacebookShareModel, whose calls are logged in heard. Quitting through back reports nothing.
 */
package com.prilarel.infinity999sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.login.LoginAnswers;
import com.velvato.game.FacebookAppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class FacebookShareActivityTest extends FacebookAppTest {

    /** What the game's share listener hears, in order. */
    private final List<String> heard = new ArrayList<String>();

    /**
     * The listener lives in a shared singleton, so each test sets a fresh one before starting a
     * share.
     */
    @Before
    public void listen() {
        FacebookShareModel.getInstance().setListener(new FacebookShareModel.OnInfinity999FacebookShareListener() {
            public void onFacebookShareLinkSuccess(Bundle result) { heard.add("link success " + result.getString("id")); }
            public void onFacebookShareLinkFailure(Exception error) { heard.add("link failure " + error.getMessage()); }
            public void onFacebookShareLinkCancel() { heard.add("link cancel"); }
            public void onFacebookSharePhotoSuccess(Bundle result) { heard.add("photo success " + result.getString("id") + " " + result.getString("url")); }
            public void onFacebookSharePhotoFailure(Exception error) { heard.add("photo failure " + error.getMessage()); }
            public void onFacebookSharePhotoCancel() { heard.add("photo cancel"); }
        });
    }

    @Test
    public void sharesALinkThroughTheShareDialog() throws Exception {
        // Already logged in, so the share dialog opens directly with no login screen.
        loggedIn("public_profile", "user_photos");
        Activity activity = share(link());
        Intent dialog = facebookScreen(activity).intent;
        // The link and name extras go out as the dialog's link and name parameters.
        assertEquals("https://melrilin.example/play", dialogParams(dialog).getString("link"));
        assertEquals("Melrilin", dialogParams(dialog).getString("name"));
        // The post id returned by the dialog reaches onFacebookShareLinkSuccess under the id key.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, dialogDone(dialog, "post_id", FACEBOOK_ID + "_555"));
        // The screen finishes after success, cancel and failure alike.
        assertTrue(activity.isFinishing());

        activity = share(link());
        dialog = facebookScreen(activity).intent;
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_CANCELED, dialogCancelled(dialog));
        assertTrue(activity.isFinishing());

        activity = share(link());
        dialog = facebookScreen(activity).intent;
        // A dialog error under RESULT_CANCELED still counts as a failure and keeps its message.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_CANCELED, dialogFailed(dialog, "Network error"));
        assertTrue(activity.isFinishing());

        assertEquals(Arrays.asList("link success " + FACEBOOK_ID + "_555", "link cancel", "link failure Network error"), heard);
    }

    @Test
    public void sharesALinkWithoutAPictureLink() {
        loggedIn("public_profile", "user_photos");
        Intent extras = link();
        // Without a picture link the dialog has no picture parameter, yet the share still opens.
        extras.removeExtra(FacebookShareActivity.KEY_FACEBOOK_SHARE_PICTURE_LINK);
        Intent dialog = facebookScreen(share(extras)).intent;

        assertEquals("https://melrilin.example/play", dialogParams(dialog).getString("link"));
        assertNull(dialogParams(dialog).getString("picture"));
    }

    @Test
    public void uploadsAPictureAfterLoginAndPublishPermission() throws Exception {
        // A real 8x8 PNG saved in the app's files, which mode 1 reads by file name.
        OutputStream file = RuntimeEnvironment.getApplication().openFileOutput("shot.png", 0);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, file);
        file.close();
        final Activity activity = share(new Intent().putExtra(FacebookShareActivity.KEY_FACEBOOK_SHARE_MODE, 1)
                .putExtra(FacebookShareActivity.KEY_FACEBOOK_SHARE_PICTURE_FILE_NAME, "shot.png"));
        // Counting before the upload lets the test check for exactly one new photo.
        int uploads = graph.photos.size();

        Intent login = facebookScreen(activity).intent;
        // Read permissions come first; publish_actions is asked only in a second login after they
        // are granted.
        assertEquals(set("public_profile", "user_photos"), LoginAnswers.asked(login));
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, loginGranted(login, "public_profile", "user_photos"));
        Intent publish = facebookScreen(activity).intent;
        assertEquals(set("publish_actions"), LoginAnswers.asked(publish));
        shadowOf(activity).receiveResult(publish, Activity.RESULT_OK, loginGranted(publish, "public_profile", "user_photos", "publish_actions"));
        // The upload runs asynchronously, and the activity finishes only once it reports back.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });

        assertEquals(uploads + 1, graph.photos.size());
        // The photo id is the third word of the log line, and the URL must be Facebook's photo
        // page for that id.
        String id = heard.get(0).split(" ")[2];
        assertEquals(Collections.singletonList("photo success " + id + " https://www.facebook.com/photo.php?fbid=" + id), heard);
    }

    @Test
    public void pictureShareReportsMissingPermissionCancelAndFailure() {
        // Mode 1 can take the picture as a bitmap extra instead of a file name.
        Intent picture = new Intent().putExtra(FacebookShareActivity.KEY_FACEBOOK_SHARE_MODE, 1)
                .putExtra(FacebookShareActivity.KEY_FACEBOOK_SHARE_PICTURE_BITMAP, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        Activity activity = share(picture);
        Intent login = facebookScreen(activity).intent;
        // Not logged in, so granting public_profile without user_photos ends the share as a
        // failure before publish_actions is ever asked for.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, loginGranted(login, "public_profile"));
        assertTrue(activity.isFinishing());

        loggedIn("public_profile", "user_photos");
        // Logged in with read permissions, so the first screen is the publish request.
        activity = share(picture);
        Intent publish = facebookScreen(activity).intent;
        shadowOf(activity).receiveResult(publish, Activity.RESULT_CANCELED, LoginAnswers.cancelled(publish));
        assertTrue(activity.isFinishing());

        activity = share(picture);
        publish = facebookScreen(activity).intent;
        // A refused publish login keeps its message in the failure.
        shadowOf(activity).receiveResult(publish, Activity.RESULT_OK, LoginAnswers.failed(publish, "Permissions error"));
        assertTrue(activity.isFinishing());

        assertEquals(Arrays.asList("photo failure missing some facebook permissions", "photo cancel", "photo failure Permissions error"), heard);
    }

    @Test
    public void backAsksBeforeQuitting() {
        loggedIn("public_profile", "user_photos");
        Activity activity = share(link());
        // The first back press only shows the confirm dialog; its positive button closes the
        // dialog and the activity keeps sharing.
        activity.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sharing is in progress. Quit?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        assertFalse(activity.isFinishing());

        // The same dialog shows again, and its negative button quits, finishing with no listener
        // call.
        activity.onBackPressed();
        assertTrue(confirm.isShowing());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Collections.emptyList(), heard);
    }

    /**
     * Mode 0 with every link extra set.
     */
    private static Intent link() {
        return new Intent().putExtra(FacebookShareActivity.KEY_FACEBOOK_SHARE_MODE, 0)
                .putExtra(FacebookShareActivity.KEY_FACEBOOK_SHARE_LINK, "https://melrilin.example/play")
                .putExtra(FacebookShareActivity.KEY_FACEBOOK_SHARE_NAME, "Melrilin")
                .putExtra(FacebookShareActivity.KEY_FACEBOOK_SHARE_DESCRIPTION, "Come and play")
                .putExtra(FacebookShareActivity.KEY_FACEBOOK_SHARE_PICTURE_LINK, "https://melrilin.example/icon.png");
    }

    /**
     * Builds the share screen with the given extras and runs it through setup.
     */
    private static Activity share(Intent extras) {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FacebookShareActivity.class).putExtras(extras);
        return Robolectric.buildActivity(FacebookShareActivity.class, start).setup().get();
    }

    private static java.util.Set<String> set(String... items) {
        return new java.util.HashSet<String>(Arrays.asList(items));
    }
}
