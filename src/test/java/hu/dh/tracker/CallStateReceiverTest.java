/*
 * Robolectric tests of CallStateReceiver fed with phone-state broadcasts on a single-SIM setup.
 * After each broadcast the test checks which OverlayService start, if any, the receiver issued.
 * One test runs with an OverlayService already created, the other without.
 */
package hu.dh.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallStateReceiverTest {
    private static final String NUMBER = "+36301234567";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TrackerTestSupport.oneSim();
    }

    @After
    public void tearDown() throws Exception {
        TrackerTestSupport.resetProcessState();
    }

    /**
     * Idling the main looper delivers the broadcast; getNextStartedService pops the oldest
     * recorded start, or null when there is none.
     */
    private Intent broadcast(Intent phoneState) {
        app.sendBroadcast(phoneState);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void runningOverlayIsToldOfTheAnswerAndTheEndOnce() throws Exception {
        // The shared settings with every "true" turned into "false"; with these, ringing starts no
        // service.
        TrackerTestSupport.saveSettings(TrackerTestSupport.SETTINGS.replace("true", "false"));
        // Creates the service, so the broadcasts below run while an overlay service exists.
        Robolectric.buildService(OverlayService.class).create();

        assertNull(broadcast(TrackerTestSupport.phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER)));
        assertEquals(OverlayService.ACTION_CALL_ANSWERED,
                broadcast(TrackerTestSupport.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null)).getAction());
        // One start per state change: the queue is empty after the answer.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(OverlayService.ACTION_CALL_ENDED,
                broadcast(TrackerTestSupport.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null)).getAction());
        // A second IDLE for the same call starts nothing, so the end is reported once.
        assertNull(broadcast(TrackerTestSupport.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null)));
    }

    @Test
    public void answerReopensWithAutoOpenOutgoingAndForeignCallsOpenNothing() throws Exception {
        TrackerTestSupport.saveSettings(TrackerTestSupport.SETTINGS);
        // OFFHOOK without a preceding RINGING starts no service. The IDLE after it ends that call,
        // and its result is discarded.
        assertNull(broadcast(TrackerTestSupport.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null)));
        broadcast(TrackerTestSupport.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));

        // With the unchanged settings, ringing starts the overlay with the number. The answer
        // starts it again flagged callAnswered, carrying the number from the ringing state.
        assertEquals(NUMBER, broadcast(TrackerTestSupport.phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER))
                .getStringExtra("phoneNumber"));
        Intent answered = broadcast(TrackerTestSupport.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
        assertTrue(answered.getBooleanExtra("callAnswered", false));
        assertEquals(NUMBER, answered.getStringExtra("phoneNumber"));
        broadcast(TrackerTestSupport.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));

        // A ringing broadcast carrying subscription index 9 is expected to start nothing.
        assertNull(broadcast(TrackerTestSupport.phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER)
                .putExtra("android.telephony.extra.SUBSCRIPTION_INDEX", 9)));
    }
}
