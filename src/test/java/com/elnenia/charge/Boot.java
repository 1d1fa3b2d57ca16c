/*
 * Prints the app's screens as text: starting from the launcher intent, each activity is built,
 * made visible and dumped as a tree of views, then the main looper runs until the app starts
 * another activity, which becomes the next screen. The walk ends when nothing is started within
 * the wait or after ten screens.
 */
package com.elnenia.charge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a *Test, so surefire skips it; StartApp runs it through JUnitCore): launches the
 * manifest's launcher activity, lets the main looper run, follows each activity the app starts and
 * prints each screen as it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Boot {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("Application: " + context.getClass().getName());
        for (int screens = 0; intent != null && screens < 10; screens++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
            System.out.println("== " + cls.getName());
            dump(activity.getWindow().getDecorView(), "");
            intent = null;
            // Up to 50 rounds of 40 ms sleep plus 100 ms of looper time give background answers
            // about two seconds of real time; intent stays null if nothing starts.
            for (int i = 0; i < 50 && intent == null; i++) {
                Thread.sleep(40);
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
    }

    static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids whose top byte is 0x7f, the app's own resources, get a name; zero, negative and
        // framework ids print none.
        String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof TextView && ((TextView) v).getText().length() > 0 ? " \"" + ((TextView) v).getText() + "\"" : "";
        // A view with neither id nor text is not printed, but its children are still visited.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + v.getClass().getSimpleName() + id + text);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
