/*
 * Prints rather than asserts: it starts MainActivity under Robolectric and idles the main looper.
 * It then prints the page URL, one line per content child, and the messages sent to the game page.
 * Each child is shown as the runtime's root layout, an image by its resource entry name, or a
 * text, with "(hidden)" when not VISIBLE. The finally block puts back the default uncaught
 * exception handler even if a step throws.
 */
package com.velrevik.mitang588;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, as Android would do it: Robolectric is the host. Run with
 * {@code mvn -B -q test -Dtest=StartExample}; it prints what the screen shows and what the app sent to the game page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            EgretNativeAndroid runtime = EgretNativeAndroid.current();
            System.out.println("game page loaded: " + runtime.getUrl());
            ViewGroup content = activity.findViewById(android.R.id.content);
            for (int i = 0; i < content.getChildCount(); i++) {
                View view = content.getChildAt(i);
                // A child that is neither the root layout nor an ImageView is cast to TextView, so
                // any other view type would throw ClassCastException.
                String shows = view == runtime.getRootFrameLayout() ? "the runtime's root layout"
                        : view instanceof ImageView ? "image " + activity.getResources().getResourceEntryName(
                                shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId())
                        : "text \"" + ((TextView) view).getText() + "\"";
                System.out.println("screen: " + shows + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
            }
            System.out.println("sent to the game page: " + runtime.sentToPage());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
