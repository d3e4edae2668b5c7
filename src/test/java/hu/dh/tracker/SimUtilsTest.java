/*
 * Checks that SimUtils reports -1 for both the SIM count and the current slot until
 * READ_PHONE_STATE is granted, and then reads them from the active subscriptions. With no SIM
 * active, the count is 0 and the slot is -1. It also checks that
 * DatabaseHelper.isCurrentSimEnabled follows the sim table row for the current slot.
 */
package hu.dh.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.SubscriptionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class SimUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TrackerTestSupport.resetProcessState();
    }

    @Test
    public void currentSlotNeedsPermissionAndAnActiveSim() throws Exception {
        SubscriptionManager sm = app.getSystemService(SubscriptionManager.class);
        // Id 7 in slot 1 keeps the subscription id apart from the slot index, so a result of 1 can
        // only come from the slot.
        shadowOf(sm).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).buildSubscriptionInfo());
        // Without the permission the count is -1 rather than 0, so "unknown" stays distinct from
        // "no SIM".
        assertEquals(-1, SimUtils.getActiveSimCount(app));
        assertEquals(-1, SimUtils.getCurrentSimSlotIndex(app));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(1, SimUtils.getActiveSimCount(app));
        assertEquals(1, SimUtils.getCurrentSimSlotIndex(app));
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // No sim row exists yet for slot 1, so the current SIM counts as disabled.
        assertFalse(db.isCurrentSimEnabled(app));
        db.executeUpdate("INSERT INTO sim (slot, enabled) VALUES (1, 1)");
        assertTrue(db.isCurrentSimEnabled(app));

        // An empty varargs call clears every subscription: the count becomes 0, while the slot
        // falls back to -1.
        shadowOf(sm).setActiveSubscriptionInfos();
        assertEquals(0, SimUtils.getActiveSimCount(app));
        assertEquals(-1, SimUtils.getCurrentSimSlotIndex(app));
    }
}
