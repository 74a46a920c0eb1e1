/*
 * Walks the app's screens from the launcher activity for at most six screens. Each screen is built
 * from the intent the one before it started. After a screen is built, the main looper is settled,
 * the screen's texts and any showing dialog are printed, and a PNG is saved. next_button is
 * pressed only when the screen started nothing on its own. StartTest also uses settle to get the
 * screen a splash starts.
 */
package com.alsaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsaro.faxfile.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command: boots the launcher activity with the program's own Application on
 * Robolectric against the fax server stand-in, follows the screens it opens (pressing a screen's next button where it waits for
 * one), prints each screen's name and texts and writes a screenshot of each to target/screens/.
 * Not a test: surefire runs it only when named (-Dtest=StartApp).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @BeforeClass
    public static void startServer() {
        FaxServerStandIn.start();
    }

    @Test
    public void start() throws Exception {
        File dir = new File("target/screens");
        // Screenshots with the same number and screen name overwrite those from an earlier run.
        dir.mkdirs();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ScreenSplash.class);
        // Stops after six screens or when a screen starts nothing, so a screen that keeps starting
        // others cannot loop forever.
        for (int n = 1; intent != null && n <= 6; n++) {
            // The class comes from the intent's component name, so whatever activity the app
            // starts can be built.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Settling first means the printed texts and screenshot include what background work
            // put on the screen.
            Intent next = settle(activity);
            show(n, activity, dir);
            // Next is pressed only when the screen has a next_button and has not already moved on.
            if (next == null && activity.findViewById(R.id.next_button) != null) {
                System.out.println("  [pressing next]");
                activity.findViewById(R.id.next_button).performClick();
                next = settle(activity);
            }
            intent = next;
        }
        System.out.println("== fax server stand-in log\n" + FaxServerStandIn.log());
    }

    /** Runs the main looper while background work finishes; returns the next screen started. */
    static Intent settle(Activity activity) throws InterruptedException {
        // Up to 50 rounds of 100 ms of looper time plus a 20 ms real sleep for background threads:
        // 5 s of looper time and about 1 s of real waiting before null is returned.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        return null;
    }

    static void show(int n, Activity activity, File dir) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== screen " + n + ": " + name + " \"" + activity.getTitle() + "\"");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The most recent dialog may belong to an earlier screen, so it is printed only while it
        // is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        // A view not yet laid out has zero size and gets no screenshot, since a bitmap cannot be
        // created with zero width or height.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(dir, n + "-" + name + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // The quality value has no effect on PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + png.getPath());
        }
    }

    static void printTexts(View view) {
        // Skips hidden or gone views together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextViews too, so their labels and input are printed.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("  | " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
