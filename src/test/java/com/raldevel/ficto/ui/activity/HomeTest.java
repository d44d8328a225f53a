/*
 * Drives the Home activity through Robolectric, with TestHost.Runner having started the stub
 * server first. setUp waits for the app's start-up loading, empties Home's static fragment map and
 * installs a back and a front camera; each test then grants permissions itself (or not), builds a
 * fresh Home and idles the main looper. The helpers read what the screen shows: shown gives the
 * fragment in the container, cards the intro's card list, and cameraMode the mode the camera
 * screen settles on. The tests cover the cards per device model, every way into the camera, bottom
 * navigation and back, a recreated Home, and the permission-refusal dialog.
 */
package com.raldevel.ficto.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.raldevel.ficto.ApplicationClass;
import com.raldevel.ficto.R;
import com.raldevel.ficto.TestHost;
import com.raldevel.ficto.adapter.ModeAdapter.BeautyMode;
import com.raldevel.ficto.ui.fragment.Camera;
import com.raldevel.ficto.ui.fragment.ContactUs;
import com.raldevel.ficto.ui.fragment.IntroFragment;
import com.raldevel.ficto.ui.fragment.viewmodel.CameraViewModel;
import com.raldevel.ficto.utils.PermissionsHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/** Home: intro cards, camera entry points, bottom navigation, back, and the permission dialog. */
@RunWith(TestHost.Runner.class)
public class HomeTest {

    /**
     * The order matters: refuse and the refusal test build two-entry result arrays in this same
     * order, and assertArrayEquals checks it against what Home itself requests.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private ApplicationClass app;

    /**
     * loadApp rather than openApp, so nothing is granted yet; the refusal test needs Home to find
     * the permissions missing and ask for them.
     */
    @Before
    public void setUp() throws ReflectiveOperationException {
        app = TestHost.loadApp();
        TestHost.clearHomeFragments();
        TestHost.addCameras();
    }

    /**
     * A condition that is already true never enters idleUntil's loop, so the call amounts to one
     * idle of the main looper, which runs the work Home posted while starting.
     */
    private Home openHome() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        TestHost.idleUntil(() -> true, 1);
        return home;
    }

    private static Fragment shown(Home home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static RecyclerView cards(Home home) {
        return home.findViewById(R.id.offeringsRecyclerView);
    }

    /** Waits until the camera screen shows, lets it switch to its mode, and returns that mode. */
    private static BeautyMode cameraMode(Home home) {
        // After the fragment resumes, a further second of looper time lets delayed posts run, so
        // the mode read below is the one the screen switches to, not its first value. The bottom
        // navigation must be hidden whenever the camera shows.
        TestHost.idleUntil(() -> shown(home) instanceof Camera && shown(home).isResumed(), 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, home.findViewById(R.id.bottomNavigation).getVisibility());
        return new ViewModelProvider(shown(home)).get(CameraViewModel.class).getCurrentBeautyMode();
    }

    @Test
    public void introShowsTheOfferingCardsUnderTheMatchingSubtext() throws ReflectiveOperationException {
        // Granted before Home is built, so no permission dialog appears in this test.
        shadowOf(app).grantPermissions(PERMISSIONS);
        Home home = openHome();
        assertTrue(shown(home) instanceof IntroFragment);
        // Hair is expected last, at index 2, which is the card the listed model below leaves out.
        String[][] expected = {{"Face", app.getString(R.string.face_card_description)},
                {"Nail", app.getString(R.string.nail_card_description)},
                {"Hair", app.getString(R.string.hair_card_description)}};
        RecyclerView cards = cards(home);
        assertEquals(expected.length, cards.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            View card = cards.getChildAt(i);
            assertEquals(expected[i][0], ((TextView) card.findViewById(R.id.offeringsCardTitle)).getText().toString());
            assertEquals(expected[i][1], ((TextView) card.findViewById(R.id.offeringsCardDescription)).getText().toString());
        }
        assertEquals(app.getString(R.string.home_top_layout_subtext), subtext(home));

        // A listed model leaves hair out of the cards and of the subtext.
        ShadowBuild.setModel("SM-G981B");
        // The first Home filled the static map; emptying it makes the second Home build its
        // fragments anew.
        TestHost.clearHomeFragments();
        home = openHome();
        // Only the face and nail cards remain, and the subtext switches to its no-hair string.
        assertEquals(2, cards(home).getChildCount());
        assertEquals(app.getString(R.string.home_top_layout_subtext_no_hair), subtext(home));
    }

    private static String subtext(Home home) {
        return ((TextView) home.findViewById(R.id.baseLineTextView2)).getText().toString();
    }

    @Test
    public void tryIconAndEachCardOpenTheCameraInTheirMode() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        Home home = openHome();
        home.findViewById(R.id.ic_try_icon).performClick();
        assertEquals(BeautyMode.FACE, cameraMode(home));
        BeautyMode[] modes = {BeautyMode.FACE, BeautyMode.NAIL, BeautyMode.HAIR};
        // Runs the cards from the last to the first (HAIR, NAIL, FACE). Each pass first backs out
        // of the camera opened before it, starting with the one the try icon opened, and checks
        // that back returned to the intro rather than closing Home.
        for (int i = modes.length - 1; i >= 0; i--) {
            home.onBackPressed();
            TestHost.idleUntil(() -> shown(home) instanceof IntroFragment, 5);
            assertFalse(home.isFinishing());
            cards(home).getChildAt(i).findViewById(R.id.parentLayout).performClick();
            assertEquals(modes[i], cameraMode(home));
        }
        home.onBackPressed();
        TestHost.idleUntil(() -> shown(home) instanceof IntroFragment, 5);
        // The bottom bar's camera button is a further way in; only the screen is checked here, not
        // its mode.
        home.findViewById(R.id.bottomCamera).performClick();
        TestHost.idleUntil(() -> shown(home) instanceof Camera, 5);
    }

    @Test
    public void navigationSwitchesScreensAndBackReturnsToIntroThenLeaves() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        Home home = openHome();
        home.findViewById(R.id.action_contact_us).performClick();
        TestHost.idleUntil(() -> true, 1);
        assertTrue(shown(home) instanceof ContactUs);
        home.findViewById(R.id.action_home).performClick();
        TestHost.idleUntil(() -> true, 1);
        assertTrue(shown(home) instanceof IntroFragment);

        // Back from a screen other than the intro returns to the intro; back on the intro finishes
        // Home.
        home.findViewById(R.id.action_contact_us).performClick();
        TestHost.idleUntil(() -> true, 1);
        home.onBackPressed();
        TestHost.idleUntil(() -> true, 1);
        assertTrue(shown(home) instanceof IntroFragment);
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void cameraBackReturnsOnceAndARecreatedHomeShowsOneFreshIntro() throws ReflectiveOperationException {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Kept as a controller so the same activity can be recreated later.
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        TestHost.idleUntil(() -> true, 1);
        home.findViewById(R.id.ic_try_icon).performClick();
        cameraMode(home);
        // The camera screen's own back button, not the system back, must also return to the intro
        // just once.
        home.findViewById(R.id.backButton).performClick();
        TestHost.idleUntil(() -> shown(home) instanceof IntroFragment, 5);
        assertFalse(home.isFinishing());

        // Turned while the camera shows: the new Home starts on its own intro, and the old one is let go.
        home.findViewById(R.id.ic_try_icon).performClick();
        cameraMode(home);
        Fragment old = shown(home);
        // Recreating stands in for the turn: a new Home instance replaces the old one under the
        // same controller.
        controller.recreate();
        TestHost.idleUntil(() -> true, 1);
        Home turned = controller.get();
        assertFalse(turned.isFinishing());
        assertTrue(shown(turned) instanceof IntroFragment);
        // Any fragment in the container slot must be the one shown, so the recreated Home holds
        // one intro and no leftover camera.
        for (Fragment fragment : turned.getSupportFragmentManager().getFragments()) {
            assertTrue(fragment.getId() != R.id.fragmentContainer || fragment == shown(turned));
        }
        Field instances = Home.class.getDeclaredField("fragmentInstances");
        instances.setAccessible(true);
        // The static map must no longer refer to the camera fragment of the old Home.
        assertFalse(((Map<?, ?>) instances.get(null)).containsValue(old));
        turned.findViewById(R.id.action_contact_us).performClick();
        TestHost.idleUntil(() -> shown(turned) instanceof ContactUs, 5);
    }

    /**
     * The rationale flag decides which dialog Home shows: true when Android will ask again, giving
     * a "request permission" button; false, giving a "go to settings" button. Either way, the
     * negative button reads Exit.
     */
    private static AlertDialog refuse(Home home, boolean androidWillAskAgain) {
        for (String permission : PERMISSIONS) {
            shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(permission, androidWillAskAgain);
        }
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Calls the result handler directly, as if the user had denied both permissions.
        home.onRequestPermissionsResult(PermissionsHelper.PERMISSIONS_REQUEST_CODE, PERMISSIONS, denied);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        return dialog;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        TestHost.idleUntil(() -> true, 1);
    }

    @Test
    public void refusalShowsTheDialogAndAGrantDoesNot() {
        // Nothing granted, so Home asks on start.
        Home home = openHome();
        assertArrayEquals(PERMISSIONS, shadowOf(home).getLastRequestedPermission().requestedPermissions);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        home.onRequestPermissionsResult(PermissionsHelper.PERMISSIONS_REQUEST_CODE, PERMISSIONS, granted);
        // A full grant shows no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AlertDialog askAgain = refuse(home, true);
        assertEquals(home.getString(R.string.request_permission),
                askAgain.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // A different request object afterwards proves that the positive button asked Android
        // again.
        Object firstRequest = shadowOf(home).getLastRequestedPermission();
        click(askAgain, DialogInterface.BUTTON_POSITIVE);
        assertNotSame(firstRequest, shadowOf(home).getLastRequestedPermission());
        assertFalse(askAgain.isShowing());

        AlertDialog settings = refuse(home, false);
        assertEquals(home.getString(R.string.go_to_setting),
                settings.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(settings, DialogInterface.BUTTON_POSITIVE);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        // The settings screen opens on this app's own details page.
        assertEquals("package:" + home.getPackageName(), opened.getDataString());

        // A third refusal, left through Exit, finishes Home.
        click(refuse(home, false), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(home.isFinishing());
    }
}
