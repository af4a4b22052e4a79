/*
 * Robolectric test with native graphics that finds the single launcher activity declared for the
 * app package and starts it with a location stored but no session. It follows each screen that
 * finishes after starting another, then draws the final screen's decor view into a bitmap and
 * writes it out as a PNG. The screen reached must be SignUpActivity.
 */
package in.pay1.grahakapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the manifest's launcher activity against the backend stand-in, with the
 * device in Mumbai, follows the screens it hands on to, prints the one showing and saves a
 * screenshot of it (target/screenshots/start.png). With no session stored it is the sign-up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTest {

    @Test
    public void launcherShowsSignUpWithoutSession() throws Exception {
        setLocation(app, LAT, LON, "Mumbai");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        // Exactly one launcher entry is expected; more would make the choice below arbitrary.
        assertEquals(1, launchers.size());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launchers.get(0).activityInfo.name);

        Activity showing = Robolectric.buildActivity(launcher).setup().get();
        // Stops at the first screen that either stays open or started nothing, which is the one
        // the user would see.
        while (showing.isFinishing() && shadowOf(showing).peekNextStartedActivity() != null) {
            showing = follow(showing);
        }
        // A condition that is always true makes waitFor idle the main looper once, so pending work
        // runs before drawing.
        waitFor("the screen", () -> true);
        System.out.println("Showing: " + showing.getClass().getName());

        View root = showing.getWindow().getDecorView();
        // The size comes from the laid-out decor view; NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/start.png");
        // Creates target/screenshots if it is missing, since FileOutputStream does not create
        // directories.
        out.getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, png));
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
        assertEquals("in.pay1.grahakapp.activity.SignUpActivity", showing.getClass().getName());
    }
}
