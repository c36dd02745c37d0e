package com.pelbevik.android.pro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pelbevik.stubs.BackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command: starts the backend stand-in, boots the application from the
 * manifest, launches the launcher activity and saves what its window shows as target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        // visible() attaches the window, which gives the decor view the size used for the bitmap.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        // Runs the tasks posted during startup so the screen is drawn as it settles.
        ShadowLooper.idleMainLooper();

        View window = activity.getWindow().getDecorView();
        // The bitmap is exactly the decor view's width and height, and the whole window is drawn
        // into it.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the home screen to target/home.png");
        backend.stop();
    }
}
