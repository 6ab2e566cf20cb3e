/*
 * Starts the app's launcher activity, opens MainTransActivity from it, waits until the test server
 * has recorded a Parse installation, then prints the text of the screen's visible TextViews.
 */
package com.velvato.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilarel.infinity999sdk.MainTransActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


/**
 * The README's start: the app as the launcher starts it, then the login screen as the game opens
 * it, printed. Run it with mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start and resume, leaving it on screen as a
        // launcher would.
        Activity game = Robolectric.buildActivity(GameActivity.class, launch).setup().get();
        System.out.println("Started " + RuntimeEnvironment.getApplication().getClass().getName() + ", launcher " + game.getClass().getName());

        game.startActivity(new Intent(game, MainTransActivity.class));
        // startActivity only records the intent under Robolectric, so the screen is built here
        // from that recorded intent.
        Activity screen = Robolectric.buildActivity(MainTransActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // Idles the main looper while Parse registers in the background; fails after ten seconds.
        waitUntil(() -> !server.installations.isEmpty());
        System.out.println("Parse installation registered at the stand-in: " + server.installations);
        System.out.println(screen.getClass().getSimpleName() + " shows:");
        print(screen.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A hidden view hides its whole subtree; views that are neither TextView nor ViewGroup
        // print nothing, and children keep the same indent.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
