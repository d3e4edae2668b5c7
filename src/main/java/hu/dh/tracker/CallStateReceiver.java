/*
 * Handles phone-state broadcasts to open or update an overlay service during incoming SIM calls.
 * For a SIM call that is ringing or looks like an answered incoming call, it checks whether that
 * SIM slot is enabled, stores the incoming number with a timestamp and checks the number against a
 * blacklist. It then starts the overlay service with the URL, number, slot and answered extras
 * when auto-open, overlay auth and a URL are all present. When the state returns to idle from
 * another state, a running overlay is told that the call ended. On API 31 and later the slot comes
 * from CallStateMonitor's last-ringing data, and a static lastState carries the previous broadcast
 * state from one receiver instance to the next.
 */
package hu.dh.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallStateReceiver extends BroadcastReceiver {
    private static final String TAG = "CallStateReceiver";
    private static final String PREFS_NAME = "tracker";
    private static final String KEY_LAST_INCOMING_NUMBER = "lastIncomingNumber";
    private static final String KEY_LAST_INCOMING_TS = "lastIncomingTimestamp";

    /**
     * Static because each broadcast may be handled by a new receiver instance; it starts as IDLE,
     * so a first idle broadcast does not send a call-ended action.
     */
    private static String lastState = TelephonyManager.EXTRA_STATE_IDLE;
    /**
     * A stored incoming number is reused for a later broadcast without a number only within 30
     * seconds of being saved.
     */
    private static final long LAST_INCOMING_MAX_AGE_MS = 30_000L;

    /** Ennyi ideig számít frissnek a TelephonyCallback-ből kapott csengési állapot. */
    private static final long LAST_RINGING_MAX_AGE_MS = 15_000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) return;

        Context appContext = context.getApplicationContext();
        // Android 12+: SIM-állapotfigyelők indítása, hogy slotId-t stabilan tudjunk adni.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !CallStateMonitor.isStarted()) {
            CallStateMonitor.start(appContext);
        }

        // A broadcast without a state leaves all three flags false, so neither branch runs and
        // lastState keeps its old value.
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        boolean ringing = TelephonyManager.EXTRA_STATE_RINGING.equals(state);
        boolean offhook = TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state);
        boolean idle = TelephonyManager.EXTRA_STATE_IDLE.equals(state);

        // Csak SIM-es hívás kezelése
        boolean isSimCall = isLikelySimCall(appContext, intent);

        // A slotId a TelephonyCallback utolsó csengési adataiból származik.
        int slotId = resolveCurrentSlotId(appContext, ringing, offhook, idle);
        boolean callAnswered = isLikelyIncomingAnswered(appContext, offhook, slotId);
        // An idle state makes both ringing and callAnswered false, so idle broadcasts always fall
        // through to the else branch.
        boolean incomingFlow = ringing || callAnswered;

        Log.i(TAG, "state=" + state + ", callSlotId=" + slotId + ", shouldHandleCall=" + isSimCall + ", isIncomingAnswered=" + callAnswered);

        if (isSimCall && incomingFlow) {
            boolean simEnabled;
            if (slotId >= 0) {
                simEnabled = DatabaseHelper.getInstance(appContext).isSlotEnabled(slotId);
                Log.i(TAG, "Call on slotId=" + slotId + ", enabled=" + simEnabled);
            } else {
                // With no known slot, the decision falls back to DatabaseHelper's check of the
                // current SIM.
                simEnabled = DatabaseHelper.getInstance(appContext).isCurrentSimEnabled(appContext);
                Log.i(TAG, "slotId unknown, fallback isCurrentSimEnabled=" + simEnabled);
            }

            if (!simEnabled) {
                Log.i(TAG, "SIM not enabled for this slot, skipping overlay");
                // lastState is still recorded before the early return, so answer detection and
                // call-end handling on the next broadcast see the true previous state.
                if (state != null) lastState = state;
                return;
            }

            boolean auto = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getBoolean("autoOpenOnCall", true);
            String url = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString("url", null);
            boolean auth = DatabaseHelper.getInstance(appContext).hasValidOverlayAuth();
            boolean startedOverlay = false;

            // The number is saved with a timestamp so that a later broadcast in the same call,
            // such as OFFHOOK without a number, can reuse it through getRecentIncomingNumber.
            String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            if (incomingNumber != null && !incomingNumber.trim().isEmpty()) {
                appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putString(KEY_LAST_INCOMING_NUMBER, incomingNumber)
                        .putLong(KEY_LAST_INCOMING_TS, System.currentTimeMillis())
                        .apply();
            }

            String incomingNumberForBlacklist = incomingNumber;
            if (incomingNumberForBlacklist == null || incomingNumberForBlacklist.trim().isEmpty()) {
                incomingNumberForBlacklist = getRecentIncomingNumber(appContext);
            }
            boolean blacklisted = false;
            if (incomingNumberForBlacklist != null && !incomingNumberForBlacklist.trim().isEmpty()) {
                blacklisted = DatabaseHelper.getInstance(appContext).isPhoneBlacklisted(incomingNumberForBlacklist);
            }
            // All five conditions must hold. On an answered call with auto-open on, the service is
            // started again with callAnswered set, and the separate answered action below is
            // skipped.
            if (auto && auth && url != null && !url.trim().isEmpty() && !blacklisted) {
                Intent svc = new Intent(appContext, OverlayService.class);
                svc.putExtra("url", url);
                String resolvedIncomingNumber = incomingNumber;
                if (resolvedIncomingNumber == null || resolvedIncomingNumber.trim().isEmpty()) {
                    resolvedIncomingNumber = incomingNumberForBlacklist;
                }
                if (resolvedIncomingNumber != null && !resolvedIncomingNumber.trim().isEmpty()) {
                    svc.putExtra("phoneNumber", resolvedIncomingNumber);
                }
                svc.putExtra("callDirection", "incoming");
                // Sent even when it is -1, which means the slot could not be resolved.
                svc.putExtra("callSlotId", slotId);
                if (callAnswered) {
                    svc.putExtra("callAnswered", true);
                }
                // On API 26 and later the service is started as a foreground service, which
                // Android requires to call startForeground soon after starting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    appContext.startForegroundService(svc);
                } else {
                    appContext.startService(svc);
                }
                startedOverlay = true;
            }

            // Covers an answered call whose overlay is already running but could not be started
            // now, for example when auto-open is off or the URL is empty.
            if (!blacklisted && auth && callAnswered && !startedOverlay && OverlayService.isRunning()) {
                Intent action = new Intent(appContext, OverlayService.class);
                action.setAction(OverlayService.ACTION_CALL_ANSWERED);
                appContext.startService(action);
            }
        } else if (idle) {
            // Only a change from a non-idle state sends call-ended, so repeated idle broadcasts
            // are ignored.
            if (!TelephonyManager.EXTRA_STATE_IDLE.equals(lastState)) {
                if (OverlayService.isRunning()) {
                    Intent svc = new Intent(appContext, OverlayService.class);
                    svc.setAction(OverlayService.ACTION_CALL_ENDED);
                    appContext.startService(svc);
                }
            }
        }

        if (state != null) lastState = state;
    }

    /**
     * A hívás melyik SIM-en (slotId) történik.
     *
     * API 31-től a CallStateMonitor utolsó csengési adatait használja; egyébként -1.
     */
    private int resolveCurrentSlotId(Context context, boolean ringing, boolean offhook, boolean idle) {
        // For idle the last ringing slot is returned without an age check; it is only logged,
        // because idle never enters the incoming-call branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ringing || offhook) {
                // Example: a ring 4,000 ms ago is within the 15,000 ms window, so its slot is
                // used, while one 20,000 ms ago gives -1. A zero timestamp gives a very large age
                // and also -1.
                long age = System.currentTimeMillis() - CallStateMonitor.getLastRingingAt();
                if (age >= 0 && age <= LAST_RINGING_MAX_AGE_MS) {
                    return CallStateMonitor.getLastRingingSlotId();
                }
            }
            if (idle) {
                return CallStateMonitor.getLastRingingSlotId();
            }
        }
        return -1;
    }

    /**
     * Overlay kezdéséhez akkor vesszük "beérkezett hívás"-nak, ha:
     * - éppen OFFHOOK, és
     * - van hozzá ismert slotId és friss RINGING állapot, vagy
     * - fallbackként a korábbi lastState RINGING volt.
     */
    private boolean isLikelyIncomingAnswered(Context context, boolean offhook, int slotId) {
        if (!offhook) return false;

        // An outgoing call goes from IDLE straight to OFFHOOK, so without a fresh ring and with a
        // previous state other than RINGING it is not treated as answered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            long age = System.currentTimeMillis() - CallStateMonitor.getLastRingingAt();
            if (slotId >= 0 && age >= 0L && age <= LAST_RINGING_MAX_AGE_MS) {
                return true;
            }
        }

        return TelephonyManager.EXTRA_STATE_RINGING.equals(lastState);
    }

    private String getRecentIncomingNumber(Context context) {
        if (context == null) return null;
        long ts = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getLong(KEY_LAST_INCOMING_TS, 0L);
        // A zero timestamp means no number has been stored yet.
        if (ts <= 0) return null;
        long age = System.currentTimeMillis() - ts;
        // A negative age after a clock change and an age over 30 seconds both discard the stored
        // number.
        if (age < 0 || age > LAST_INCOMING_MAX_AGE_MS) return null;
        String value = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LAST_INCOMING_NUMBER, null);
        return value == null || value.trim().isEmpty() ? null : value;
    }

    private boolean isLikelySimCall(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (tm != null) {
                try {
                    // Being in a call that is not a managed call means the active call belongs to
                    // another calling app rather than the SIM. Errors from these queries are
                    // swallowed, and the check falls through to the subscription test.
                    if (tm.isInCall() && !tm.isInManagedCall()) {
                        return false;
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        // Ha a broadcast subscription-id-ja nem ismert aktív SIM, nem SIM-es hívásnak tekintjük.
        try {
            int subId = intent.getIntExtra("android.telephony.extra.SUBSCRIPTION_INDEX", -1);
            // The check runs only when the extra is present on API 31 and later; otherwise the
            // call counts as a SIM call.
            if (subId != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int slot = CallStateMonitor.getSlotIdForSub(subId);
                if (slot < 0) {
                    return false;
                }
            }
        } catch (Throwable ignored) {
        }

        return true;
    }
}
