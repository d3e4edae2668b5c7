/*
 * Robolectric tests of CallStateMonitor's per-subscription listening. Two shadow TelephonyManagers
 * serve subscriptions 11 and 22 in slots 0 and 1, and their call states are set directly to see
 * which subscription and slot the monitor records as ringing. The monitor is reached only through
 * static methods, so its state is reset after each test.
 */
package hu.dh.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class CallStateMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SubscriptionManager sm = app.getSystemService(SubscriptionManager.class);
    /**
     * Bare instances whose call state the shadow can set; twoSims registers them as the
     * per-subscription managers of ids 11 and 22.
     */
    private final TelephonyManager sim1 = Shadow.newInstanceOf(TelephonyManager.class);
    private final TelephonyManager sim2 = Shadow.newInstanceOf(TelephonyManager.class);

    @After
    public void tearDown() throws Exception {
        TrackerTestSupport.resetProcessState();
    }

    private static SubscriptionInfo sub(int id, int slot) {
        return SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot).buildSubscriptionInfo();
    }

    private void twoSims() {
        TelephonyManager base = app.getSystemService(TelephonyManager.class);
        shadowOf(base).setTelephonyManagerForSubscriptionId(11, sim1);
        shadowOf(base).setTelephonyManagerForSubscriptionId(22, sim2);
        // Distinct slots (0 and 1) let a slot answer tell the two subscriptions apart.
        shadowOf(sm).setActiveSubscriptionInfos(sub(11, 0), sub(22, 1));
    }

    @Test
    public void ringingOnASimIsRecordedWithItsSlotUntilThatSimIsIdle() {
        twoSims();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        CallStateMonitor.start(app);
        // With the permission granted, start is expected to register a TelephonyCallback on both
        // managers and map subscription 22 to slot 1.
        assertTrue(CallStateMonitor.isStarted());
        assertNotNull(shadowOf(sim1).getLastTelephonyCallback());
        assertNotNull(shadowOf(sim2).getLastTelephonyCallback());
        assertEquals(1, CallStateMonitor.getSlotIdForSub(22));

        // Setting the shadow's state invokes the registered callback. Ringing on sim2 should
        // record subscription 22 and slot 1, fresh within a 15,000 ms window.
        shadowOf(sim2).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(22, CallStateMonitor.getLastRingingSubId());
        assertEquals(1, CallStateMonitor.getLastRingingSlotId());
        assertTrue(CallStateMonitor.hasFreshRinging(15_000L));
        assertEquals(TelephonyManager.CALL_STATE_RINGING, CallStateMonitor.getKnownStateForSub(22));

        // Idle on the other SIM leaves the record alone; only idle on the SIM that rang resets
        // subscription and slot to -1 and ends the fresh ringing.
        shadowOf(sim1).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(1, CallStateMonitor.getLastRingingSlotId());
        shadowOf(sim2).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(-1, CallStateMonitor.getLastRingingSlotId());
        assertEquals(-1, CallStateMonitor.getLastRingingSubId());
        assertFalse(CallStateMonitor.hasFreshRinging(15_000L));
    }

    @Test
    public void startNeedsThePermissionRefreshDropsAVanishedSimAndStopUnregisters() {
        twoSims();
        CallStateMonitor.start(app);
        // Without READ_PHONE_STATE, start is expected to do nothing: not started and no callback
        // registered.
        assertFalse(CallStateMonitor.isStarted());
        assertNull(shadowOf(sim1).getLastTelephonyCallback());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        CallStateMonitor.start(app);
        // Subscription 22 disappears before refresh, so its slot lookup gives -1 and later ringing
        // on sim2 is not recorded.
        shadowOf(sm).setActiveSubscriptionInfos(sub(11, 0));
        CallStateMonitor.refresh(app);
        assertEquals(0, CallStateMonitor.getSlotIdForSub(11));
        assertEquals(-1, CallStateMonitor.getSlotIdForSub(22));
        shadowOf(sim2).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(-1, CallStateMonitor.getLastRingingSubId());

        // After stop, mappings are cleared and ringing on a previously known SIM is ignored.
        CallStateMonitor.stop(app);
        assertFalse(CallStateMonitor.isStarted());
        assertEquals(-1, CallStateMonitor.getSlotIdForSub(11));
        shadowOf(sim1).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(-1, CallStateMonitor.getLastRingingSubId());
    }
}
