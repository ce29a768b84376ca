/*
 * Launches the manifest's launcher activity under Robolectric with native graphics and lays its
 * window out at 480 by 1200 pixels. It then prints every visible, non-empty text and writes the
 * rendered window as a PNG. A RadioServer runs meanwhile, so screens that reach the server get
 * answers. main() lets the class run without a test tool and exits with 0 only when the test
 * passed.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a device would: the host's part is done here and the radio stand-in in stubs/
 * is started, then the manifest's launcher is started, its text printed and its screen saved to
 * target/screenshots/launcher.png.
 * Run with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The radio stand-in serves the album screens' server tracks while the app runs.
        radio.RadioServer radio = new radio.RadioServer();
        radio.start();
        Host.prepare();
        // Taking the launch intent from the package manager follows whichever activity the
        // manifest names, rather than a fixed class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View decor = activity.getWindow().getDecorView();
        // EXACTLY specs and matching layout bounds fix the window at 480 by 1200, the size of the
        // bitmap drawn into below.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 1200);
        printText(decor);
        Bitmap bitmap = Bitmap.createBitmap(480, 1200, Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw real pixels into the bitmap.
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "launcher.png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        radio.stop();
    }

    private static void printText(View view) {
        // Invisible and gone views are skipped along with their children, so only what can be seen
        // is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
