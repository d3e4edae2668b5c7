/*
 * Keeps the tracker's SQLite store behind one process-wide instance and answers the yes/no
 * questions the call flow asks of it: is a SIM slot enabled, is a sign-in token stored, is a
 * number blacklisted. isCurrentSimEnabled combines SimUtils' current slot with the slot lookup.
 * executeQuery and executeUpdate run caller-supplied SQL and return JSON text: the rows as an
 * array of objects, or the change count. Each method opens the database through SQLiteOpenHelper,
 * which keeps the connection open after the first call.
 */
package hu.dh.tracker;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tracker's local database: settings (config), calls, enabled SIM slots and the blacklist.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "tracker.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file to decide whether
     * onCreate or onUpgrade runs.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Built on the first getInstance call and then shared, so every caller works on the same open
     * helper.
     */
    private static DatabaseHelper instance;

    /**
     * Synchronized so two threads racing on first use can't build two helpers; only the
     * application context is kept, so the singleton never holds a passed Activity or Service.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each primary key makes the writers' INSERT OR REPLACE and OR IGNORE behave as upsert and
        // dedupe: one value per config name, one row per slot, one row per blacklisted number.
        db.execSQL("CREATE TABLE config (name TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE call (id INTEGER PRIMARY KEY, phone TEXT)");
        db.execSQL("CREATE TABLE sim (slot INTEGER PRIMARY KEY, enabled INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE blacklist (phone TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A slot counts only if its row exists with a non-zero enabled value; a missing row gives
     * COUNT 0, so unknown slots read as disabled.
     */
    public boolean isSlotEnabled(int slot) {
        return DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT COUNT(*) FROM sim WHERE slot = ? AND enabled != 0",
                new String[]{String.valueOf(slot)}) > 0;
    }

    public boolean isCurrentSimEnabled(Context context) {
        int slot = SimUtils.getCurrentSimSlotIndex(context);
        // SimUtils gives -1 when the slot is unknown or READ_PHONE_STATE is missing; the
        // short-circuit answers false then without querying.
        return slot >= 0 && isSlotEnabled(slot);
    }

    /** The sign-in token stored with the settings; sign-in itself has no service here. */
    public boolean hasValidOverlayAuth() {
        // name is the primary key, so MAX sees at most one value; COALESCE turns the no-row case
        // into an empty string, so trim() never meets null.
        String token = DatabaseUtils.stringForQuery(getReadableDatabase(),
                "SELECT COALESCE(MAX(value), '') FROM config WHERE name = ?", new String[]{"token"});
        return !token.trim().isEmpty();
    }

    public boolean isPhoneBlacklisted(String phone) {
        // Null or blank input returns false before any query. Otherwise the input is trimmed, so
        // it matches only entries that were stored trimmed, as TrackerPlugin stores them.
        if (phone == null || phone.trim().isEmpty()) return false;
        return DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT COUNT(*) FROM blacklist WHERE phone = ?", new String[]{phone.trim()}) > 0;
    }

    /** Runs a query and returns its rows as a JSON array of objects, column name to value. */
    public String executeQuery(String sql) throws JSONException {
        JSONArray rows = new JSONArray();
        // Try-with-resources closes the cursor even if a JSONException escapes mid-row; a bad
        // statement throws SQLiteException from rawQuery itself.
        try (Cursor c = getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // The column's SQLite type picks the JSON type: INTEGER becomes a number,
                    // FLOAT a double, NULL JSON null, anything else goes through getString. So the
                    // row (5, '+3611') becomes {"id":5,"phone":"+3611"}.
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL: row.put(c.getColumnName(i), JSONObject.NULL); break;
                        case Cursor.FIELD_TYPE_INTEGER: row.put(c.getColumnName(i), c.getLong(i)); break;
                        case Cursor.FIELD_TYPE_FLOAT: row.put(c.getColumnName(i), c.getDouble(i)); break;
                        default: row.put(c.getColumnName(i), c.getString(i));
                    }
                }
                rows.put(row);
            }
        }
        // A query with no rows yields "[]".
        return rows.toString();
    }

    /** Runs any statement and returns the number of rows it changed as {"changes":n}. */
    public String executeUpdate(String sql) throws JSONException {
        // executeUpdateDelete returns SQLite's count of changed rows; a two-row INSERT reports
        // {"changes":2}. The statement is closed when the block exits.
        try (SQLiteStatement statement = getWritableDatabase().compileStatement(sql)) {
            return new JSONObject().put("changes", statement.executeUpdateDelete()).toString();
        }
    }
}
