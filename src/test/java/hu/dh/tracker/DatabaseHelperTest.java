/*
 * Robolectric tests of DatabaseHelper's lookups and raw SQL entry points. Rows are written through
 * executeUpdate, then the boolean answers and JSON output are checked. The helper is a
 * process-wide singleton, so its tables are reset after each test.
 */
package hu.dh.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() throws Exception {
        TrackerTestSupport.resetProcessState();
    }

    @Test
    public void slotTokenAndBlacklistRules() throws Exception {
        // Two rows go in with one INSERT and the count is 2. Slot 1 exists but is disabled and
        // slot 2 has no row; both read false.
        assertEquals("{\"changes\":2}", db.executeUpdate("INSERT INTO sim (slot, enabled) VALUES (0, 1), (1, 0)"));
        assertTrue(db.isSlotEnabled(0));
        assertFalse(db.isSlotEnabled(1));
        assertFalse(db.isSlotEnabled(2));

        assertFalse(db.hasValidOverlayAuth());
        // A whitespace-only token still reads as no token; only a real value makes the answer
        // true.
        db.executeUpdate("INSERT INTO config (name, value) VALUES ('token', '   ')");
        assertFalse(db.hasValidOverlayAuth());
        db.executeUpdate("UPDATE config SET value = 'secret' WHERE name = 'token'");
        assertTrue(db.hasValidOverlayAuth());

        db.executeUpdate("INSERT INTO blacklist (phone) VALUES ('+36301234567')");
        // The lookup trims its input, so padded input matches; null and blank give false.
        assertTrue(db.isPhoneBlacklisted(" +36301234567 "));
        assertFalse(db.isPhoneBlacklisted("+36309999999"));
        assertFalse(db.isPhoneBlacklisted(null));
        assertFalse(db.isPhoneBlacklisted("  "));
    }

    @Test
    public void queryGivesRowsAsJsonAndBadSqlThrows() throws Exception {
        db.executeUpdate("INSERT INTO call (id, phone) VALUES (5, '+3611'), (6, NULL)");
        // INTEGER comes back as a JSON number and NULL as JSON null, in query order.
        assertEquals("[{\"id\":5,\"phone\":\"+3611\"},{\"id\":6,\"phone\":null}]",
                db.executeQuery("SELECT id, phone FROM call ORDER BY id"));
        assertEquals("{\"changes\":1}", db.executeUpdate("DELETE FROM call WHERE id = 6"));
        // A missing table surfaces as SQLiteException rather than an empty array.
        assertThrows(SQLiteException.class, () -> db.executeQuery("SELECT * FROM nowhere"));
    }
}
