package com.raldevel.ficto;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera.CameraInfo;
import android.os.Looper;
import android.view.View;

import com.bumptech.glide.Glide;
import com.raldevel.ficto.ui.activity.Home;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * Plays the host's part for the tests and the start example: starts the stub server process when it is
 * not running yet, lets the app's start-up loading finish, and runs the main looper while waiting.
 */
public final class TestHost {

    private static Process server;

    /**
     * Starts the stub server before Robolectric creates the application, whose onCreate already
     * downloads.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
            try {
                startServer();
            } catch (IOException | InterruptedException e) {
                throw new InitializationError(e);
            }
        }
    }

    private TestHost() {
    }

    /** Starts stubs/server/StubServer.java on 127.0.0.1:443 unless something already answers there. */
    public static synchronized void startServer() throws IOException, InterruptedException {
        if (isListening()) return;
        String keyStore = System.getProperty("stub.server.keystore", "target/stub-server.p12");
        String java = System.getProperty("java.home") + "/bin/java";
        server = new ProcessBuilder(java, "stubs/server/StubServer.java", keyStore, "changeit")
                .redirectErrorStream(true)
                .redirectOutput(new File("target/stub-server.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long deadline = System.currentTimeMillis() + 60_000;
        while (!isListening()) {
            if (System.currentTimeMillis() > deadline || !server.isAlive())
                throw new IOException("stub server did not start, see target/stub-server.log");
            Thread.sleep(200);
        }
    }

    private static boolean isListening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Waits, running the main looper, until the app's start-up loading has finished. */
    public static ApplicationClass loadApp() {
        ApplicationClass app = (ApplicationClass) RuntimeEnvironment.getApplication();
        AtomicBoolean loaded = new AtomicBoolean();
        app.addNetworkDownloaderCallback(() -> loaded.set(true));
        idleUntil(loaded::get, 90);
        // Glide outlives a test in the same sandbox, and gallery uris repeat from test to test: a
        // fresh Glide keeps one test's picture out of the next one's memory cache.
        Glide.tearDown();
        return app;
    }

    /**
     * The usual start of a test: loading finished, camera and storage granted, Home's fragments
     * cleared and the host's cameras in place.
     */
    public static ApplicationClass openApp() throws ReflectiveOperationException {
        ApplicationClass app = loadApp();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        clearHomeFragments();
        addCameras();
        return app;
    }

    /** The device's cameras: a back one (id 0, turned 90 degrees) and a front one (id 1, 270). */
    public static void addCameras() {
        ShadowCamera.clearCameraInfo();
        int[][] cameras = {{CameraInfo.CAMERA_FACING_BACK, 90}, {CameraInfo.CAMERA_FACING_FRONT, 270}};
        for (int[] camera : cameras) {
            CameraInfo info = new CameraInfo();
            info.facing = camera[0];
            info.orientation = camera[1];
            ShadowCamera.addCameraInfo(camera[0], info);
        }
    }

    /** Lays the activity's window out and draws it on a 480 x 800 screen, as Android would. */
    public static Bitmap drawScreen(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        return picture;
    }

    /** Runs the main looper (posted and delayed work) until the condition holds. */
    public static void idleUntil(BooleanSupplier condition, int seconds) {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home keeps its fragments in a static map that would outlive a test in the same sandbox. */
    @SuppressWarnings("unchecked")
    public static void clearHomeFragments() throws ReflectiveOperationException {
        Field field = Home.class.getDeclaredField("fragmentInstances");
        field.setAccessible(true);
        ((Map<String, ?>) field.get(null)).clear();
    }
}
