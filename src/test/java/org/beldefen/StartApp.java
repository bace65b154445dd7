/*
 * Runs the splash activity, waits out its delay, then builds the activity the splash started,
 * printing each visible text and saving a 480 x 800 picture of both. The intent the splash started
 * is the only link between the two steps, so the second activity gets exactly that intent.
 */
package org.beldefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.beldefen.Classes.AppSettings;
import org.beldefen.standin.Backend;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app here, under Robolectric (this machine's Android host), at its launcher: the
 * splash, then the screen it opens, with the stand-in backend running. Each screen's texts are printed and its picture is saved to
 * target/screens/. Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend.ensureStarted();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash);
        // Moves the main looper's clock on by AppSettings.delayShort so that tasks the splash
        // posted with up to that delay run; if none of them starts an activity,
        // getNextStartedActivity gives null and the next line fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppSettings.delayShort));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Built with the splash's own intent, so any extras it set reach the new activity.
        show(Robolectric.buildActivity(shadowOf(next).getIntentClass().asSubclass(Activity.class), next).setup().get());
    }

    private static void show(Activity activity) throws Exception {
        // Runs posted work first, so texts set by posted tasks are there to print and draw.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        // Measured and laid out at exactly the bitmap's 480 x 800, so the drawing fills the
        // picture whatever size the window had.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file.getPath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all its children, so only shown text
        // is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews, which include empty fields and buttons, print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
