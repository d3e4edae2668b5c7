/*
 * Drives the Tracker Capacitor plugin through MainActivity as the page does, then checks where
 * settings are stored and whether a ringing broadcast starts OverlayService. setUp grants the
 * phone permissions, sets up one SIM in slot 0 and launches the app. tearDown resets the database
 * singleton, the receiver's last call state, the call monitor and the overlay's running flag, so
 * each test starts from an idle, empty state.
 */
package hu.dh.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import bradalor.matrixhu.com.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class TrackerPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() {
        TrackerTestSupport.oneSim();
        activity = TrackerTestSupport.launchApp();
    }

    @After
    public void tearDown() throws Exception {
        TrackerTestSupport.resetProcessState();
    }

    @Test
    public void settingsFromThePageAreStoredAndRead() throws Exception {
        String answer = TrackerTestSupport.callPlugin(activity, "saveSettings", TrackerTestSupport.SETTINGS);
        // The answer is the script sent back to the page; passing it as the message shows the
        // plugin's reply if the check fails.
        assertTrue(answer, answer.contains("\"success\":true"));

        SharedPreferences prefs = app.getSharedPreferences("tracker", Context.MODE_PRIVATE);
        // The url and autoOpenOnCall go to the "tracker" SharedPreferences, while the token, the
        // slots and the blacklist go to the database.
        assertEquals("https://crm.example/calls", prefs.getString("url", null));
        assertTrue(prefs.getBoolean("autoOpenOnCall", false));
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        assertTrue(db.hasValidOverlayAuth());
        assertTrue(db.isSlotEnabled(0));
        assertFalse(db.isSlotEnabled(1));
        // SETTINGS stores the number padded as " +36309999999 ", yet the bare number matches, so
        // the whitespace is dropped on save or on lookup.
        assertTrue(db.isPhoneBlacklisted("+36309999999"));
    }

    @Test
    public void incomingCallOpensTheOverlay() throws Exception {
        TrackerTestSupport.callPlugin(activity, "saveSettings", TrackerTestSupport.SETTINGS);
        app.sendBroadcast(TrackerTestSupport.phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+36301234567"));
        // Idling the main looper delivers the broadcast to the receiver and runs the service start
        // it makes.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());
        assertEquals("https://crm.example/calls", started.getStringExtra("url"));
        assertEquals("+36301234567", started.getStringExtra("phoneNumber"));
        assertEquals("incoming", started.getStringExtra("callDirection"));
        // The default of 99 tells a missing extra apart from the -1 the service is expected to
        // receive here.
        assertEquals(-1, started.getIntExtra("callSlotId", 99));

        // Without overlay permission the service would not be expected to add its window, so
        // overlayWebView would find nothing.
        ShadowSettings.setCanDrawOverlays(true);
        OverlayService service = Robolectric.buildService(OverlayService.class, started).create().startCommand(0, 1).get();
        // The page loads the packaged tracker.html asset rather than the settings url, with phone
        // and direction as query parameters; "+" is encoded as %2B.
        assertEquals("file:///android_asset/public/tracker.html?phone=%2B36301234567&direction=incoming",
                shadowOf(TrackerTestSupport.overlayWebView()).getLastLoadedUrl());
    }

    @Test
    public void noOverlayWhenSlotOffNumberBlacklistedOrNoToken() throws Exception {
        // Each variant breaks one condition: only slot 1 enabled, the caller's number blacklisted,
        // a blank token, an empty url, and autoOpenOnCall false ("true" appears only there in
        // SETTINGS).
        String[] refused = {
                TrackerTestSupport.SETTINGS.replace("[0]", "[1]"),
                TrackerTestSupport.SETTINGS.replace("+36309999999", "+36301234567"),
                TrackerTestSupport.SETTINGS.replace("secret", " "),
                TrackerTestSupport.SETTINGS.replace("https://crm.example/calls", ""),
                TrackerTestSupport.SETTINGS.replace("true", "false"),
        };
        for (String settings : refused) {
            TrackerTestSupport.callPlugin(activity, "saveSettings", settings);
            app.sendBroadcast(TrackerTestSupport.phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+36301234567"));
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedService removes what it returns, so null here means this variant
            // started nothing; the settings string names the failing variant.
            assertNull(settings, shadowOf(app).getNextStartedService());
        }
    }
}
