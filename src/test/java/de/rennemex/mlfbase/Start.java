/*
 * Runs the app from its launcher activity to the dashboard and records what it shows. It launches
 * SplashScreenActivity with a MAIN intent and lets the Host run until a DashboardActivity is
 * current, for up to 60 s. After settling for 1.5 s it prints the visible texts, draws the decor
 * view into a PNG under target/screens, and prints the server's recorded requests.
 */
package de.rennemex.mlfbase;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import de.rennemex.mlfbase.features.dashboard.DashboardActivity;
import de.rennemex.mlfbase.features.splash_screen.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The example run (mvn -q test -Dtest=Start): starts the local server, launches the launcher
 * activity, does the host's part until the dashboard shows, prints its texts and writes
 * target/screens/DashboardActivity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        host.runUntil(a -> a instanceof DashboardActivity, 60000);
        Activity dashboard = host.settle(1500);
        View root = dashboard.getWindow().getDecorView();
        System.out.println("Screen " + dashboard.getClass().getSimpleName() + ": " + Host.visibleTexts(root));

        File dir = new File("target/screens");
        dir.mkdirs();
        // The native graphics mode makes the draw give real pixels. The bitmap takes the decor
        // view's laid-out width and height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "DashboardActivity.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Requests: " + server.requests);
    }
}
