/*
 * Native graphics mode makes the decor view draw real pixels. After setup and a looper idle, those
 * pixels are copied into an ARGB_8888 bitmap the size of the window and compressed losslessly as
 * PNG.
 */
package com.zenvavo.laurene4020;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.zenvavo.laurene4020.activities.Laurene;
import com.zenvavo.laurene4020.calccore.DisplayFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Host, not a test: starts the older calculator's launcher (activities.Laurene) in Robolectric,
 * lets it settle, writes its window to target/Laurene.png and prints the display's text.
 * Run: mvn -B test -Dtest=LaureneHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaureneHost {
    @Test
    public void start() throws Exception {
        Laurene activity = Robolectric.buildActivity(Laurene.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        // Sized from the decor view after setup. createBitmap throws if either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target directory must exist there.
        try (FileOutputStream out = new FileOutputStream("target/Laurene.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // This is the same formatter call the tests use to read the display.
        System.out.println("Laurene display: " + new DisplayFormatter((byte) 0).format(1));
    }
}
