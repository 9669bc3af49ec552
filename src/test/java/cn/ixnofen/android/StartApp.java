/*
 * Starts the app in Robolectric with native graphics on a 360×860 dp screen and waits until the
 * portal has issued a captcha and the login text shows. It then draws the window into a bitmap and
 * writes it as a PNG.
 */
package cn.ixnofen.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the portal stand-in, MainActivity pointed at it, and what the screen shows
 * saved as target/screen.png once the captcha has loaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h860dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Try-with-resources closes the Phone even when a wait or the save fails.
        try (Phone phone = new Phone()) {
            phone.waitFor("captcha", () -> phone.portal.latestCaptchaCode() != null);
            phone.see("登录");
            View screen = phone.activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and drawing that view onto a Canvas
            // renders the whole window.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // FileOutputStream does not create directories, so target/ must already exist.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to target/screen.png (portal at " + phone.portal.baseUrl() + ")");
        }
    }
}
