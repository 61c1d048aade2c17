/*
 * Launches the app through Host the way the launcher does and runs it until the main screen shows,
 * then prints whether the login layout is visible. Host calls draw for each activity as it brings
 * it to the screen, in that order, so every screen of the start is saved as a numbered PNG under
 * target/screens.
 */
package com.quanevel.mobrookfone;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start (README): the app launched as Android launches it, with the stand-in servers, until
 * its login screen shows; each screen it shows is drawn to target/screens/&lt;n&gt;-&lt;activity&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /**
     * Screens drawn so far; it is pre-incremented in draw, so the first file is 1-…, the second
     * 2-…, matching the order Host shows them.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Set before launch so that the splash activity, the first one shown, is drawn too.
        host.onShow = this::draw;
        MainActivity main = host.launch();
        System.out.println("Started: " + main.getClass().getSimpleName() + " shows its login screen: "
                + (main.findViewById(com.quanevel.merragold.R.id.loginscreen_layout).getVisibility() == View.VISIBLE));
    }

    private void draw(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screens", ++screens + "-" + activity.getClass().getSimpleName() + ".png");
        // Creates target/screens on the first call and ignores the result; a directory that cannot
        // be made surfaces as an IOException from the stream below.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // Rethrown unchecked because draw serves as a Consumer, which cannot throw checked
            // exceptions; the failure ends the test.
            throw new IllegalStateException(e);
        }
        System.out.println("Screen: " + file);
    }
}
