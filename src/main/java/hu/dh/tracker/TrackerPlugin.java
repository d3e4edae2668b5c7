/*
 * Receives the settings from the web page through Capacitor and stores them in two places. The url
 * and the auto-open flag go to the private "tracker" shared preferences. The url, token, enabled
 * SIM slots and blacklist go to DatabaseHelper's tables inside one transaction, so a failure rolls
 * back every table change and the call is rejected instead of resolved.
 */
package hu.dh.tracker;

import android.Manifest;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * The app page's way into the tracker: it stores the settings that CallStateReceiver and
 * OverlayService read. Phone-state and call-log permissions go through Capacitor's own
 * checkPermissions / requestPermissions under the alias "phone".
 */
@CapacitorPlugin(
        name = "Tracker",
        permissions = {
                @Permission(alias = "phone", strings = {
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_CALL_LOG
                })
        }
)
public class TrackerPlugin extends Plugin {

    /**
     * Options: url, autoOpenOnCall (default true), token, simSlots (the enabled slot indexes) and
     * blacklist (phone numbers). Each call replaces the stored settings.
     */
    @PluginMethod
    public void saveSettings(PluginCall call) {
        String url = call.getString("url", "");
        JSArray simSlots = call.getArray("simSlots", new JSArray());
        JSArray blacklist = call.getArray("blacklist", new JSArray());

        // apply() writes asynchronously and reports no error, so this step never rejects the call.
        getContext().getSharedPreferences("tracker", Context.MODE_PRIVATE).edit()
                .putString("url", url)
                .putBoolean("autoOpenOnCall", call.getBoolean("autoOpenOnCall", true))
                .apply();

        // Uses the shared helper, so isSlotEnabled and isPhoneBlacklisted read what is written
        // here.
        SQLiteDatabase db = DatabaseHelper.getInstance(getContext()).getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("INSERT OR REPLACE INTO config (name, value) VALUES (?, ?)", new Object[]{"url", url});
            db.execSQL("INSERT OR REPLACE INTO config (name, value) VALUES (?, ?)",
                    new Object[]{"token", call.getString("token", "")});
            // Tables are cleared and refilled, not merged: slots or numbers missing from this call
            // stop being enabled or blacklisted. OR REPLACE absorbs a slot listed twice.
            db.execSQL("DELETE FROM sim");
            for (int i = 0; i < simSlots.length(); i++) {
                // getInt throws JSONException for an entry that is not a number; the catch then
                // rolls the transaction back.
                db.execSQL("INSERT OR REPLACE INTO sim (slot, enabled) VALUES (?, 1)", new Object[]{simSlots.getInt(i)});
            }
            db.execSQL("DELETE FROM blacklist");
            for (int i = 0; i < blacklist.length(); i++) {
                // Trimming here matches the trimmed lookup in isPhoneBlacklisted; blank entries
                // are skipped and OR IGNORE drops repeats.
                String phone = blacklist.getString(i).trim();
                if (!phone.isEmpty()) {
                    db.execSQL("INSERT OR IGNORE INTO blacklist (phone) VALUES (?)", new Object[]{phone});
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            call.reject("Could not save the settings", e);
            return;
        } finally {
            db.endTransaction();
        }
        // Reached only after the transaction committed.
        call.resolve();
    }
}
