/*
 * Drives the Contact Us form of the Home activity under Robolectric and checks both what the user
 * sees and what the contact server has recorded. Before each test, the app opens, the menu action
 * is tapped, and the test waits until the form's send button exists. send fills the three fields,
 * taps send, lets queued main-looper work run and reads the latest toast. received and
 * receivedWith read back the server's list of submissions, so a test can find its own entry by a
 * value carrying the unique suffix.
 */
package com.raldevel.ficto.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.raldevel.ficto.ApplicationClass;
import com.raldevel.ficto.R;
import com.raldevel.ficto.TestHost;
import com.raldevel.ficto.ui.activity.Home;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Contact Us, reached from Home: the form's checks, sending it, and the answers. */
@RunWith(TestHost.Runner.class)
public class ContactUsTest {

    private static final String FAILURE = "Something went wrong, please try again";
    /**
     * JUnit makes a new instance for each test, so each test gets its own suffix; receivedWith
     * returns the first match, and the suffix keeps it from finding an entry left by an earlier
     * run.
     */
    private final String unique = Long.toString(System.nanoTime());
    private ApplicationClass app;
    private Home home;

    @Before
    public void openContactUs() throws ReflectiveOperationException {
        app = TestHost.openApp();
        home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.action_contact_us).performClick();
        // The form shows only after the click has been handled, so wait until its send button can
        // be found before any test touches the fields.
        TestHost.idleUntil(() -> home.findViewById(R.id.sendEmailLinearLayout) != null, 5);
    }

    private EditText field(int id) {
        return home.findViewById(id);
    }

    /** Fills the form, taps send and returns the latest toast. */
    private String send(String name, String email, String query) {
        field(R.id.user_name).setText(name);
        field(R.id.user_email).setText(email);
        field(R.id.user_query).setText(query);
        home.findViewById(R.id.sendEmailLinearLayout).performClick();
        // A condition that is already true only gives the looper a pass, so the checks behind the
        // click run and post their toast before it is read.
        TestHost.idleUntil(() -> true, 1);
        // If this send posts no toast, the previous one is returned; in the ordered checks each
        // send posts a fresh message.
        return ShadowToast.getTextOfLatestToast();
    }

    /** What the contact server has received so far. */
    private static JSONArray received() throws IOException, JSONException {
        // The whole body is read as UTF-8 and parsed as a JSON array holding one object per
        // submission.
        try (InputStream in = new URL("https://contact.example/contact").openStream()) {
            return new JSONArray(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    private static JSONObject receivedWith(String key, String value) throws IOException, JSONException {
        JSONArray all = received();
        for (int i = 0; i < all.length(); i++) {
            // optString gives an empty string for a missing key, so entries without the key never
            // match a non-empty value; the first match wins and null means none.
            if (value.equals(all.getJSONObject(i).optString(key))) return all.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void validFormReachesTheServerShowsTheOverlayAndClearsTheForm() throws Exception {
        String name = "Ada " + unique;
        String email = "ada" + unique + "@example.com";
        String query = "Which shades suit me? " + unique;
        View overlay = home.findViewById(R.id.contactUsresponse);
        // A one-element array, because the listener lambda cannot assign a local variable.
        float[] shown = {0}; // the overlay's highest opacity drawn while visible
        overlay.getViewTreeObserver().addOnPreDrawListener(() -> {
            if (overlay.getVisibility() == View.VISIBLE) shown[0] = Math.max(shown[0], overlay.getAlpha());
            return true;
        });
        send(name, email, query);
        // Volley answers on the main looper; the fade-in and fade-out (1.4 s) end by clearing the form.
        TestHost.idleUntil(() -> field(R.id.user_name).length() == 0, 20);
        // Extra virtual time lets any animation still pending after the form clears finish before
        // the overlay's visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        // If the server holds no entry with this name, sent is null and the next line fails the
        // test.
        JSONObject sent = receivedWith("username", name);
        assertEquals(email, sent.getString("email_id"));
        assertEquals(query, sent.getString("query"));
        assertEquals(1f, shown[0], 0.01f);
        assertEquals(View.GONE, overlay.getVisibility());
        for (int id : new int[]{R.id.user_name, R.id.user_email, R.id.user_query}) {
            assertEquals("", field(id).getText().toString());
        }
    }

    @Test
    public void eachCheckStopsTheFormInOrderAndAFailedSendGivesAToast() throws Exception {
        String name = "Bob " + unique;
        String email = "bob" + unique + "@example.com";
        // The checks run name, then email, then email format, then query; each send fills one more
        // field, so each toast shows one check stopping the form.
        assertEquals("Please Enter Your Name", send("", "", ""));
        assertEquals("Please Enter Email id", send(name, "", ""));
        // The address has no at-sign or domain, so only the format check can refuse it.
        assertEquals("Please Enter a valid email", send(name, "bob" + unique, "hello"));
        assertEquals("Please Enter Query", send(name, email, ""));

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is saved so it can be put back after the offline check and the
        // refused send can reach the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("Please check your internet connection", send(name, email, "hello"));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // The app lets a name of spaces through; the server refuses it.
        String refusedQuery = "refused " + unique;
        send("   ", email, refusedQuery);
        // The server's refusal arrives asynchronously, so wait for the failure toast instead of
        // reading the toast at once.
        TestHost.idleUntil(() -> FAILURE.equals(ShadowToast.getTextOfLatestToast()), 20);
        assertNotNull(receivedWith("query", refusedQuery));
        assertEquals(View.GONE, home.findViewById(R.id.contactUsresponse).getVisibility());
        // None of the stopped forms was sent before the refused one.
        assertNull(receivedWith("username", name));
    }
}
