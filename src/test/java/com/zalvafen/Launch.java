/*
 * Starts the app from its package's launch intent, as the host would, and saves the splash screen
 * and then the main screen as PNG images. The splash needs two seconds of main-looper time before
 * it names the next activity. Each activity is drawn only after setup has made it visible and laid
 * out.
 */
package com.zalvafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start: does the host's part, as a launcher would. Run with `mvn test -Dtest=Launch`; it
 * saves both screens under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        final Activity splash = start(launcher);
        save(splash, "splash.png");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        save(start(shadowOf(splash).getNextStartedActivity()), "main.png");
    }

    /**
     * The class comes from the intent's component name, so whichever activity the intent targets
     * is the one built and set up.
     */
    @SuppressWarnings("unchecked")
    private static Activity start(final Intent intent) throws ClassNotFoundException {
        final Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void save(final Activity activity, final String name) throws Exception {
        final View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and a zero width or height would make
        // createBitmap throw. The native graphics mode is what makes draw put real pixels into it.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File dir = new File("target/screens");
        // mkdirs returns false when the directory already exists; that result is not needed here.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
