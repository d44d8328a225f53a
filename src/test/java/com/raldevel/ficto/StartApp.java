package com.raldevel.ficto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.raldevel.ficto.ui.activity.SplashScreen;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The start example (not part of the test run): starts the stub server, launches the app as Android
 * would (its application, then the launcher activity), lets loading finish and follows the splash
 * screen to Home, then prints the screen reached and saves a picture of it to target/start-home.png.
 * Run: mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(TestHost.Runner.class)
public class StartApp {

    @Test
    public void start() throws IOException, ReflectiveOperationException {
        TestHost.openApp();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        TestHost.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 30);
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        Activity home = controller.setup().get();
        TestHost.idleUntil(() -> true, 5);

        Bitmap picture = TestHost.drawScreen(home);
        try (FileOutputStream out = new FileOutputStream("target/start-home.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Reached screen: " + home.getClass().getSimpleName()
                + " (splash finished: " + splash.isFinishing() + "), picture: target/start-home.png");
    }
}
