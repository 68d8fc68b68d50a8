package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the app as the launcher would, with the backend replacement serving stubs/data, and calls
 * initSdk() as the game's script does at start. Writes target/screen.png and prints the scripts
 * the engine received. Run with: mvn test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        // Serves the checked-in stub data instead of the per-test temporary folder.
        data = new File("stubs/data");
        startBackend();
        AppActivity activity = launch().get();
        activity.initSdk();
        // Either config event ends the wait, so a failing backend still yields a screenshot.
        waitFor(() -> !events("get_config_success").isEmpty() || !events("get_config_error").isEmpty());
        // Six seconds of main-looper time lets delayed start-up work run before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The apk_update thread must end before the last idle so what it posts is drawn.
        waitForThread("apk_update");
        idle();

        View screen = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath() + " (" + screen.getWidth() + "x" + screen.getHeight() + ")");
        System.out.println("Scripts the engine received:");
        for (String script : scripts()) {
            System.out.println("  " + script);
        }
    }
}
