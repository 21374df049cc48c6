/*
 * Loads the activity class by name and builds it through setup(), so it is created, started and
 * resumed. It then alternates main-looper time with real sleeping, so both posted messages and
 * background threads get to finish before the screen is read.
 */
package com.velrero.ecardflow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a program in Robolectric, the host: launches the activity that -Dactivity names, lets it
 * run a few seconds, prints the texts shown on the screen and saves the window to
 * target/screen.png. README's start commands run it; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Without -Dactivity the name is null and Class.forName throws, so the run fails before
        // anything is built.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(System.getProperty("activity"));
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // 50 rounds of 100 ms give about five seconds of looper time and five seconds of wall
        // time.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View window = activity.getWindow().getDecorView();
        System.out.println("Texts on the screen:");
        printTexts(window);

        // The size comes from the laid-out decor view; a width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved to target/screen.png");
    }

    /**
     * Walks the view tree depth first, skipping hidden views together with their children. Only
     * non-empty TextViews are printed, which includes buttons and edit fields.
     */
    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
