/*
 * Tracks the call state of every active SIM subscription on API 31 and later by registering one
 * call-state callback per subscription. start fills static maps from subscription id to SIM slot
 * and to the last known state. Each callback updates its own entry and the shared last-ringing
 * subscription, slot and timestamp. Other classes read these through unsynchronized getters, while
 * start, stop and refresh are serialized on the class lock. stop unregisters the callbacks and
 * clears all state, and refresh is stop followed by start.
 */
package hu.dh.tracker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Központi SIM-állapotfigyelő.
 *
 * SIM-enként (subscriptionId) külön TelephonyCallback-et regisztrál, így tudható, melyik SIM-en
 * történt a hívásállapot-változás.
 */
public final class CallStateMonitor {
    private static final String TAG = "CallStateMonitor";

    /**
     * Volatile so that isStarted can be read without the lock. It stays false after a failed
     * permission, API or lookup check, so a later start tries again.
     */
    private static volatile boolean started = false;

    /** subscriptionId -> slotId (SIM-slot index) */
    private static final Map<Integer, Integer> SUB_TO_SLOT = new ConcurrentHashMap<>();

    /** subscriptionId -> utolsó ismert hívásállapot */
    private static final Map<Integer, Integer> SUB_TO_STATE = new ConcurrentHashMap<>();

    /** subscriptionId -> TelephonyCallback példány */
    private static final Map<Integer, TelephonyCallback> CALLBACKS = new ConcurrentHashMap<>();

    /** A megfelelő subscriptionId-hoz tartozó TelephonyManager példány */
    private static final Map<Integer, TelephonyManager> REGISTERED_TMS = new ConcurrentHashMap<>();

    /** Utoljára csengő hívás adatai (gyors lekérdezéshez PHONE_STATE eseményeknél). */
    private static volatile int lastRingingSubId = -1;
    /**
     * -1 and the zero timestamp below are the "no recent ringing" values, restored by clearState
     * and by an idle state on the ringing subscription.
     */
    private static volatile int lastRingingSlotId = -1;
    private static volatile long lastRingingAt = 0L;

    private CallStateMonitor() {}

    public static synchronized void start(Context context) {
        Context appContext = context.getApplicationContext();
        // A second start while already started does nothing, so callbacks are not registered
        // twice; a context is still required, because the application context is read first.
        if (started) return;

        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "READ_PHONE_STATE not granted, monitor not started");
            return;
        }

        // Below API 31 this returns without registering anything. A caller that checks isStarted
        // will therefore try again on each call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            Log.w(TAG, "TelephonyCallback requires API 31+ for this implementation");
            return;
        }

        SubscriptionManager sm = appContext.getSystemService(SubscriptionManager.class);
        TelephonyManager baseTm = appContext.getSystemService(TelephonyManager.class);
        if (sm == null || baseTm == null) {
            Log.w(TAG, "SubscriptionManager or TelephonyManager is null");
            return;
        }

        List<SubscriptionInfo> subs;
        try {
            // The list lookup may throw, for example when permission is revoked; it is then logged
            // and started stays false.
            subs = sm.getActiveSubscriptionInfoList();
        } catch (Throwable t) {
            Log.w(TAG, "getActiveSubscriptionInfoList failed", t);
            return;
        }

        if (subs == null || subs.isEmpty()) {
            Log.w(TAG, "No active subscriptions");
            // Marked as started even with no SIMs, so it does not retry until refresh or stop is
            // called.
            started = true;
            return;
        }

        for (SubscriptionInfo info : subs) {
            int subId = info.getSubscriptionId();
            int slotId = info.getSimSlotIndex();
            // The slot mapping and the IDLE seed are stored before registration, so
            // getSlotIdForSub can resolve a subscription even if its callback fails to register.
            SUB_TO_SLOT.put(subId, slotId);
            SUB_TO_STATE.put(subId, TelephonyManager.CALL_STATE_IDLE);

            try {
                // A manager bound to this subscription makes the callback report only that SIM's
                // state; the main executor delivers the callbacks on the main thread.
                TelephonyManager subTm = baseTm.createForSubscriptionId(subId);
                PerSubCallStateCallback cb = new PerSubCallStateCallback(subId, slotId);
                subTm.registerTelephonyCallback(appContext.getMainExecutor(), cb);
                // Stored only after registration succeeds, so stop unregisters only callbacks that
                // were actually registered.
                CALLBACKS.put(subId, cb);
                REGISTERED_TMS.put(subId, subTm);
                Log.i(TAG, "Registered callback for subId=" + subId + ", slotId=" + slotId);
            } catch (Throwable t) {
                Log.w(TAG, "Failed to register callback for subId=" + subId, t);
            }
        }

        started = true;
    }

    /**
     * Re-entering start and stop from here works because Java's intrinsic class lock is reentrant.
     */
    public static synchronized void refresh(Context context) {
        stop(context);
        start(context);
    }

    public static synchronized void stop(Context context) {
        // Below API 31 no callbacks can have been registered, so only the state is cleared.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            clearState();
            started = false;
            return;
        }

        // A failed unregister is swallowed and only reported in the log, so one bad entry does not
        // stop the rest.
        for (Map.Entry<Integer, TelephonyCallback> e : CALLBACKS.entrySet()) {
            int subId = e.getKey();
            TelephonyCallback cb = e.getValue();
            TelephonyManager tm = REGISTERED_TMS.get(subId);
            boolean ok = false;
            if (tm != null && cb != null) {
                try {
                    tm.unregisterTelephonyCallback(cb);
                    ok = true;
                } catch (Throwable ignored) {}
            }
            Log.i(TAG, "Unregister callback subId=" + subId + ", ok=" + ok);
        }

        clearState();
        started = false;
    }

    private static void clearState() {
        CALLBACKS.clear();
        REGISTERED_TMS.clear();
        SUB_TO_SLOT.clear();
        SUB_TO_STATE.clear();
        lastRingingSubId = -1;
        lastRingingSlotId = -1;
        lastRingingAt = 0L;
    }

    public static boolean isStarted() {
        return started;
    }

    public static int getLastRingingSlotId() {
        return lastRingingSlotId;
    }

    public static int getLastRingingSubId() {
        return lastRingingSubId;
    }

    public static long getLastRingingAt() {
        return lastRingingAt;
    }

    /**
     * Example: with a ring recorded 10,000 ms ago and maxAgeMs 15,000, the result is true. With no
     * ring recorded (timestamp 0), or with a negative age after the clock moves back, the result
     * is false.
     */
    public static boolean hasFreshRinging(long maxAgeMs) {
        long ts = lastRingingAt;
        if (ts <= 0L) return false;
        long age = System.currentTimeMillis() - ts;
        return age >= 0L && age <= maxAgeMs;
    }

    public static int getKnownStateForSub(int subId) {
        Integer st = SUB_TO_STATE.get(subId);
        // An unknown subscription is reported as IDLE.
        return st != null ? st : TelephonyManager.CALL_STATE_IDLE;
    }

    public static int getSlotIdForSub(int subId) {
        Integer slot = SUB_TO_SLOT.get(subId);
        // -1 means the subscription is not among those recorded by start.
        return slot != null ? slot : -1;
    }

    /**
     * Holds its subscription and slot ids because the state callback itself receives only the new
     * state.
     */
    private static final class PerSubCallStateCallback extends TelephonyCallback
            implements TelephonyCallback.CallStateListener {

        private final int subId;
        private final int slotId;

        private PerSubCallStateCallback(int subId, int slotId) {
            this.subId = subId;
            this.slotId = slotId;
        }

        @Override
        public void onCallStateChanged(int state) {
            // The previous state is read before the map is overwritten and is used only for
            // logging.
            int prev = getKnownStateForSub(subId);
            SUB_TO_STATE.put(subId, state);

            Log.i(TAG, "onCallStateChanged subId=" + subId + ", slotId=" + slotId + ", prev=" + prev + ", new=" + state);

            // RINGING records this SIM as the last ringing one. IDLE clears that record only if
            // this same subscription set it. OFFHOOK leaves it in place, so a call answered
            // shortly after ringing can still be matched to its slot.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                lastRingingSubId = subId;
                lastRingingSlotId = slotId;
                lastRingingAt = System.currentTimeMillis();
            } else if (state == TelephonyManager.CALL_STATE_IDLE && lastRingingSubId == subId) {
                lastRingingSubId = -1;
                lastRingingSlotId = -1;
                lastRingingAt = 0L;
            }
        }
    }
}
