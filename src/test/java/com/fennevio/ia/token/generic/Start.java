/*
 * Prints what the app shows after a cold start, for a manual run. The launcher activity is built,
 * and the main looper's virtual clock is advanced by two seconds. The intent that was started is
 * then taken from the application's shadow and built into a running activity. The screen's visible
 * views are walked from the content root, each text view is printed with its class and text, and
 * any alert still showing is printed last.
 */
package com.fennevio.ia.token.generic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennevio.ia.token.generic.activity.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in Robolectric: launches the manifest's launcher activity (SplashActivity), lets
 * its 2-second routing run, opens the screen it picked and prints what that screen shows.
 * Not a test of its own (its name does not end in Test); run it with
 * {@code mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // When no intent was started, only the showing alert, if there is one, is printed.
        if (next == null) {
            System.out.println("No screen opened after the splash.");
            printDialog();
            return;
        }
        Class<? extends Activity> screenClass =
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        // Runs work the screen posted while starting, so the printed views hold their settled
        // text.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + screenClass.getSimpleName());
        print(screen.findViewById(android.R.id.content));
        printDialog();
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextView subclasses, so they are printed too, each under its
        // own class name.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String line = "  " + view.getClass().getSimpleName() + ": " + textView.getText();
            // An empty field is printed with its hint appended, so blank inputs can still be told
            // apart.
            if (textView.getText().length() == 0 && textView.getHint() != null) {
                line += "(hint: " + textView.getHint() + ")";
            }
            System.out.println(line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    private static void printDialog() {
        // Only the most recent alert dialog is examined, and only while it is still on screen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            System.out.println("Dialog: " + shadow.getTitle() + " / " + shadow.getMessage());
        }
    }
}
