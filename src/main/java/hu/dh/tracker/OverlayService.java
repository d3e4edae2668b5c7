/*
 * Runs a started foreground service that floats a WebView page over other apps during a phone call
 * and keeps it in step with call state. onStartCommand routes each intent: it closes, forwards a
 * named event to the page, marks the call answered or ended, or passes the permission, login,
 * SIM-slot, phone and blacklist gates before it reuses or builds the overlay window. Values for
 * the page are parked in pending fields and a queue. onPageFinished sets webViewReady and flushes
 * them, and after that each queue call sends its value at once. The resize, minimize and expand
 * callbacks created in showOverlay all edit one shared WindowManager.LayoutParams and re-apply it.
 * closeOverlayNow resets all this state, and an ended call arms a 30-minute close both on the main
 * handler and through an alarm.
 */
package hu.dh.tracker;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import io.sentry.Sentry;
import io.sentry.android.core.SentryAndroid;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fields are plain, not synchronized: they are touched from onStartCommand, view listeners,
 * WebView client callbacks and posted runnables, all on the main thread. Work that can arrive from
 * another thread is moved onto it first, as the minimize callback and closeOverlayNow do. Only
 * isRunning is volatile, because other components can read it from any thread.
 */
public class OverlayService extends Service {

    private static final String TAG = "OverlayService";

    /**
     * These four actions select the branches of onStartCommand. ACTION_CLOSE is also what the
     * auto-close alarm sends back to this service, so a delayed close goes through the same
     * teardown path as a manual one.
     */
    public static final String ACTION_CLOSE = "hu.dh.tracker.ACTION_CLOSE";
    public static final String ACTION_DISPATCH_EVENT = "hu.dh.tracker.ACTION_DISPATCH_EVENT";
    public static final String ACTION_CALL_ENDED = "hu.dh.tracker.ACTION_CALL_ENDED";
    public static final String ACTION_CALL_ANSWERED = "hu.dh.tracker.ACTION_CALL_ANSWERED";

    /**
     * Extras read by the ACTION_DISPATCH_EVENT branch: the custom event name, its detail as JSON
     * text, and an optional id used to drop repeats of the same event.
     */
    public static final String EXTRA_EVENT_NAME = "eventName";
    public static final String EXTRA_EVENT_DETAIL_JSON = "eventDetailJson";
    public static final String EXTRA_EVENT_ID = "eventId";

    /**
     * 30 * 60 * 1000 = 1,800,000 ms. The same delay is used for the in-process Handler timer and
     * for the alarm scheduled next to it.
     */
    private static final long CALL_ENDED_AUTO_CLOSE_DELAY_MS = 30 * 60 * 1000L;
    /**
     * Upper bound on remembered event ids. When the 129th distinct id is recorded, the oldest one
     * is forgotten and could pass the duplicate check again.
     */
    private static final int MAX_RECENT_EVENT_IDS = 128;
    private static final String PREFS_NAME = "tracker";
    /**
     * Shared-preference keys for the most recent incoming number and the moment it was stored.
     * This class only reads them, in resolveIncomingPhone and in the start-state log.
     */
    private static final String KEY_LAST_INCOMING_NUMBER = "lastIncomingNumber";
    private static final String KEY_LAST_INCOMING_TS = "lastIncomingTimestamp";
    /**
     * A cached incoming number is accepted only if its timestamp is at most 30,000 ms old. For
     * example, a number stored 12 s ago is used, and one stored 45 s ago is ignored.
     */
    private static final long LAST_INCOMING_MAX_AGE_MS = 30L * 1000L;

    private WindowManager windowManager;
    private View overlayRoot;
    private WebView webView;

    private DatabaseHelper dbHelper;

    private boolean opened = false;
    private boolean minimized = false;
    /**
     * Stays false from showOverlay until onPageFinished fires, and is set false again by cleanup.
     * Every dispatch method checks it, so nothing is evaluated in a page that has not finished
     * loading.
     */
    private boolean webViewReady = false;

    /**
     * Each slot holds at most one value. A newer queue call overwrites an undelivered older one,
     * and the dispatch method clears the slot before it posts the script, so a value is sent at
     * most once.
     */
    private String pendingPhoneNumber = null;
    private String pendingCallDirection = null;
    private boolean pendingCallEnded = false;
    private boolean pendingCallAnswered = false;

    /**
     * FIFO of named events waiting for the page. It is drained completely on each dispatch, in
     * arrival order.
     */
    private final ArrayDeque<QueuedOverlayEvent> pendingOverlayEvents = new ArrayDeque<>();
    /**
     * The set answers "seen before?" in constant time, and the deque remembers insertion order so
     * the oldest id can be evicted. Both are filled and trimmed together in
     * shouldSkipDuplicateEventId.
     */
    private final HashSet<String> recentlyDeliveredEventIds = new HashSet<>();
    private final ArrayDeque<String> recentlyDeliveredEventIdOrder = new ArrayDeque<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so cancelCallEndedAutoClose can remove exactly this runnable from mainHandler. It is
     * null when no timer is pending.
     */
    private Runnable callEndedAutoCloseRunnable = null;
    /**
     * True when the current start carried a non-blank callId. onPageFinished reads it to send
     * overlay:showSend, and the reuse branch clears it.
     */
    private boolean pendingShowSend = false;

    private static final int AUTO_CLOSE_ALARM_REQUEST_CODE = 1003;

    /**
     * Measured in dp, not pixels, and always converted with dpToPx. At density 2.0 it gives 614
     * px.
     */
    private static final int defaultHeight = 307;
    /**
     * Phone and wall-clock time of the last accepted start. onStartCommand uses them to drop a
     * second start for the same number that arrives within 2,000 ms.
     */
    private String lastStartedPhone = null;
    private long lastStartedAt = 0L;
    /**
     * Pixel height to return to when the overlay is expanded again. -1 means nothing is
     * remembered, so getExpandedHeightPx falls back to the default height.
     */
    private int lastExpandedHeightPx = -1;

    // ---- méretprofilok (dp) ----
    private static final int minimizedSizeDp = 70;       // kis gomb ablak mérete

    // Sarokkerekítés (dp)
    private static final int overlayCornerRadiusDp = 16;

    /**
     * Uses the display's real metrics, which include the system bars, so this is the full physical
     * height. If the window manager or its display is unavailable, or the call throws, the app
     * resource metrics are used instead.
     */
    private int getScreenHeightPx() {
        try {
            if (windowManager != null && windowManager.getDefaultDisplay() != null) {
                DisplayMetrics dm = new DisplayMetrics();
                windowManager.getDefaultDisplay().getRealMetrics(dm);
                return dm.heightPixels;
            }
        } catch (Throwable ignore) {
        }
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Reads the platform's status bar height dimension as the top limit for window positions. It
     * returns 0 if the resource is missing or cannot be read, which lets the overlay reach the
     * very top of the screen.
     */
    private int getSafeTopInsetPx() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            try {
                return Math.max(0, getResources().getDimensionPixelSize(resourceId));
            } catch (Throwable ignore) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Takes the larger of the live system-bar bottom inset and the platform navigation bar height.
     * The live inset is 0 until the overlay root is attached. For example, a live inset of 48 px
     * and a dimension of 63 px give 63.
     */
    private int getSafeBottomInsetPx() {
        int bottomInset = 0;

        View root = overlayRoot;
        if (root != null) {
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(root);
            if (insets != null) {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                bottomInset = Math.max(0, systemBars.bottom);
            }
        }

        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            try {
                int navInset = Math.max(0, getResources().getDimensionPixelSize(resourceId));
                bottomInset = Math.max(bottomInset, navInset);
            } catch (Throwable ignore) {
            }
        }

        return bottomInset;
    }

    /**
     * Keeps the window's top edge between the status bar and the point where its bottom would meet
     * the navigation bar. For example, screen 2400, top 80, bottom 63 and overlay 614 give maxY =
     * 1723, so y 2000 becomes 1723 and y 10 becomes 80. If the overlay is taller than the free
     * space, maxY falls back to minY and the window is pinned just under the status bar.
     */
    private int clampY(int y, int screenHeightPx, int overlayHeightPx) {
        int minY = getSafeTopInsetPx();
        int maxY = Math.max(minY, screenHeightPx - getSafeBottomInsetPx() - overlayHeightPx);
        return Math.max(minY, Math.min(y, maxY));
    }

    /**
     * Closes the soft keyboard attached to the overlay window's token. It is used when minimizing
     * and during cleanup, so no keyboard remains for a window that is shrinking or being removed.
     * Failures are swallowed.
     */
    private void hideIme() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && overlayRoot != null) {
                imm.hideSoftInputFromWindow(overlayRoot.getWindowToken(), 0);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Rounds to the nearest dp. For example, 844 px at density 2.75 gives 306.9, which rounds to
     * 307. It is used only in log output.
     */
    private int pxToDp(int px) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(px / density);
    }

    /**
     * Returns the remembered expanded height if one exists, otherwise the default height. The
     * restore and un-minimize paths use it so a page-requested size is kept.
     */
    private int getExpandedHeightPx() {
        return lastExpandedHeightPx > 0 ? lastExpandedHeightPx : dpToPx(defaultHeight);
    }

    private static final String SIZE_TAG = "OverlayServiceSize";

    /**
     * Diagnostic dump of the window params, the container and WebView sizes, and the remembered
     * height. Every value is null-guarded, with -1 standing for absent. The whole body is inside a
     * try, so a logging failure never interrupts the layout code that calls it.
     */
    private void logOverlayState(String where, View overlayContainer, WebView web, WindowManager.LayoutParams params) {
        try {
            int screenHeightPx = getScreenHeightPx();
            int safeTopPx = getSafeTopInsetPx();
            int safeBottomPx = getSafeBottomInsetPx();

            int overlayWidthPx = overlayContainer != null ? overlayContainer.getWidth() : -1;
            int overlayHeightPx = overlayContainer != null ? overlayContainer.getHeight() : -1;
            int webWidthPx = web != null ? web.getWidth() : -1;
            int webHeightPx = web != null ? web.getHeight() : -1;

            ViewGroup.LayoutParams overlayLayoutParams = overlayContainer != null ? overlayContainer.getLayoutParams() : null;
            ViewGroup.LayoutParams webLayoutParams = web != null ? web.getLayoutParams() : null;

            Log.i(SIZE_TAG,
                    where
                            + " | minimized=" + minimized
                            + " | screenHeight=" + screenHeightPx
                            + " | safeTop=" + safeTopPx
                            + " | safeBottom=" + safeBottomPx
                            + " | params.width=" + (params != null ? params.width : -1)
                            + " | params.height=" + (params != null ? params.height : -1)
                            + " | params.heightDp=" + (params != null ? pxToDp(params.height) : -1)
                            + " | params.x=" + (params != null ? params.x : -1)
                            + " | params.y=" + (params != null ? params.y : -1)
                            + " | gravity=" + (params != null ? params.gravity : -1)
                            + " | flags=" + (params != null ? params.flags : -1)
                            + " | overlay.width=" + overlayWidthPx
                            + " | overlay.height=" + overlayHeightPx
                            + " | overlay.heightDp=" + pxToDp(Math.max(overlayHeightPx, 0))
                            + " | overlay.lp.width=" + (overlayLayoutParams != null ? overlayLayoutParams.width : -1)
                            + " | overlay.lp.height=" + (overlayLayoutParams != null ? overlayLayoutParams.height : -1)
                            + " | web.width=" + webWidthPx
                            + " | web.height=" + webHeightPx
                            + " | web.heightDp=" + pxToDp(Math.max(webHeightPx, 0))
                            + " | web.lp.width=" + (webLayoutParams != null ? webLayoutParams.width : -1)
                            + " | web.lp.height=" + (webLayoutParams != null ? webLayoutParams.height : -1)
                            + " | lastExpandedHeightPx=" + lastExpandedHeightPx
                            + " | lastExpandedHeightDp=" + (lastExpandedHeightPx > 0 ? pxToDp(lastExpandedHeightPx) : -1)
            );
        } catch (Throwable t) {
            Log.w(SIZE_TAG, "logOverlayState failed at: " + where, t);
        }
    }

    /**
     * Logs whether overlay drawing is permitted, together with the SDK level and device model, at
     * each lifecycle point.
     */
    private void logOverlayPermissionState(String where) {
        try {
            boolean allowed = canDrawOverlays();
            Log.i(TAG, where
                    + " | canDrawOverlays=" + allowed
                    + " | sdk=" + Build.VERSION.SDK_INT
                    + " | manufacturer=" + Build.MANUFACTURER
                    + " | model=" + Build.MODEL);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to log overlay permission state at " + where, t);
        }
    }

    /**
     * Logs the authentication and SIM-enabled results. Each call goes to DatabaseHelper again, so
     * the log shows the live state rather than a cached one.
     */
    private void logAppState(String where) {
        try {
            boolean authed = isUserAuthenticated();
            boolean enabled = dbHelper != null && dbHelper.isCurrentSimEnabled(this);
            Log.i(TAG, where
                    + " | authenticated=" + authed
                    + " | simEnabled=" + enabled
                    + " | dbHelperNull=" + (dbHelper == null));
        } catch (Throwable t) {
            Log.e(TAG, "Failed to log app state at " + where, t);
        }
    }

    /**
     * Snapshots every extra that onStartCommand branches on, plus the cached incoming number and
     * its age, before any decision is made. The age is -1 when no timestamp was ever stored.
     */
    private void logStartCommandState(Intent intent, int flags, int startId) {
        try {
            String action = intent != null ? intent.getAction() : "null";
            String phone = intent != null ? intent.getStringExtra("phoneNumber") : null;
            String url = intent != null ? intent.getStringExtra("url") : null;
            String direction = intent != null ? intent.getStringExtra("callDirection") : null;
            String callId = intent != null ? intent.getStringExtra("callId") : null;
            boolean forceClose = intent != null && intent.getBooleanExtra("forceClose", false);
            boolean callAnsweredExtra = intent != null && intent.getBooleanExtra("callAnswered", false);
            boolean canDraw = canDrawOverlays();
            boolean authed = isUserAuthenticated();
            boolean simEnabled = dbHelper != null && dbHelper.isCurrentSimEnabled(this);
            long lastIncomingTs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getLong(KEY_LAST_INCOMING_TS, 0L);
            String lastIncomingNumber = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_LAST_INCOMING_NUMBER, null);
            long now = System.currentTimeMillis();
            long lastIncomingAgeMs = lastIncomingTs > 0L ? (now - lastIncomingTs) : -1L;

            Log.i(TAG, "START_STATE"
                    + " | startId=" + startId
                    + " | flags=" + flags
                    + " | action=" + action
                    + " | phone=" + phone
                    + " | url=" + url
                    + " | callDirection=" + direction
                    + " | callId=" + callId
                    + " | forceClose=" + forceClose
                    + " | callAnsweredExtra=" + callAnsweredExtra
                    + " | canDrawOverlays=" + canDraw
                    + " | isUserAuthenticated=" + authed
                    + " | isCurrentSimEnabled=" + simEnabled
                    + " | webViewExists=" + (webView != null)
                    + " | overlayRootExists=" + (overlayRoot != null)
                    + " | webViewReady=" + webViewReady
                    + " | cachedIncomingNumber=" + lastIncomingNumber
                    + " | cachedIncomingTs=" + lastIncomingTs
                    + " | cachedIncomingAgeMs=" + lastIncomingAgeMs);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to log START_STATE", t);
        }
    }

    /**
     * Tags the error-reporting scope with the current lifecycle point and overlay state, so later
     * captured messages and exceptions carry this context. The checks run inside the scope
     * callback and query DatabaseHelper each time.
     */
    private void sentrySetOverlayContext(String where) {
        try {
            Sentry.configureScope(scope -> {
                scope.setTag("service", "OverlayService");
                scope.setTag("where", where);
                scope.setExtra("canDrawOverlays", String.valueOf(canDrawOverlays()));
                scope.setExtra("isUserAuthenticated", String.valueOf(isUserAuthenticated()));
                scope.setExtra("isCurrentSimEnabled", String.valueOf(dbHelper != null && dbHelper.isCurrentSimEnabled(this)));
                scope.setExtra("webViewExists", String.valueOf(webView != null));
                scope.setExtra("overlayRootExists", String.valueOf(overlayRoot != null));
                scope.setExtra("webViewReady", String.valueOf(webViewReady));
            });
        } catch (Throwable t) {
            Log.w(TAG, "Failed to set Sentry overlay context at " + where, t);
        }
    }

    // ---- service life-cycle ----

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. The service is driven only through start intents handled in
        // onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The error-reporting SDK is initialised on every service creation, with full trace
        // sampling, before any of the Sentry calls below run.
        SentryAndroid.init(this, options -> {
            options.setDsn("https://PUBLIC_KEY@sentry.example/PROJECT_ID");
            options.setTracesSampleRate(1.0);
        });
        // Set here and cleared in onDestroy, so isRunning() reports whether a service instance
        // currently exists, whether or not an overlay is on screen.
        isRunning = true;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        dbHelper = DatabaseHelper.getInstance(this);
        logOverlayPermissionState("onCreate");
        logAppState("onCreate");
        sentrySetOverlayContext("onCreate");
    }

    public static boolean isRunning() {
        return isRunning;
    }

    private static volatile boolean isRunning = false;

    /**
     * Checks are ordered: foreground promotion, then null and close intents, then event
     * forwarding. After that come the permission, authentication, SIM, call-state, incoming-number
     * and blacklist gates, the call ended or answered updates, duplicate suppression, and finally
     * reuse or a fresh build. Every abort stops the service with START_NOT_STICKY, and every
     * handled path returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Promotion happens before any early return, so every exit path has already met the
        // platform's requirement that a service started in the foreground calls startForeground
        // promptly. If promotion fails, the service stops at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                startAsForeground();
            } catch (Throwable t) {
                Log.e(TAG, "Failed to start foreground", t);
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        logOverlayPermissionState("onStartCommand");
        logAppState("onStartCommand");
        logStartCommandState(intent, flags, startId);
        sentrySetOverlayContext("onStartCommand");

        // The platform re-delivers a START_STICKY service with a null intent after the process is
        // killed. This code treats that as a close, so a restart never shows a stale overlay.
        if (intent == null) {
            Log.w(TAG, "onStartCommand received null intent; forcing close");
            Sentry.captureMessage("ABORT_OVERLAY: NULL_INTENT");
            cancelCallEndedAutoClose();
            closeOverlayNow(true);
            try {
                stopForeground(true);
            } catch (Throwable ignore) {
            }
            stopSelf();
            return START_NOT_STICKY;
        }

        // A close can come from another component or from the auto-close alarm. Both the timer and
        // the alarm are cancelled before the teardown.
        if (ACTION_CLOSE.equals(intent.getAction())) {
            Log.i(TAG, "Received ACTION_CLOSE");
            cancelCallEndedAutoClose();
            closeOverlayNow(true);
            try {
                stopForeground(true);
            } catch (Throwable ignore) {
            }
            stopSelf();
            return START_NOT_STICKY;
        }

        // Event forwarding is checked before the permission and login gates, so events reach an
        // open page regardless. With no overlay at all, the service stops instead of building one
        // just for the event.
        if (ACTION_DISPATCH_EVENT.equals(intent.getAction())) {
            if (webView == null && overlayRoot == null) {
                Log.w(TAG, "Ignoring overlay event because overlay is not active");
                Sentry.captureMessage("ABORT_OVERLAY: DISPATCH_EVENT_WITHOUT_ACTIVE_OVERLAY");
                try {
                    stopForeground(true);
                } catch (Throwable ignore) {
                }
                stopSelf();
                return START_NOT_STICKY;
            }

            String eventName = intent.getStringExtra(EXTRA_EVENT_NAME);
            String eventDetailJson = intent.getStringExtra(EXTRA_EVENT_DETAIL_JSON);
            String eventId = intent.getStringExtra(EXTRA_EVENT_ID);
            Log.i(TAG, "ACTION_DISPATCH_EVENT"
                    + " | eventName=" + eventName
                    + " | eventId=" + eventId);
            queueOverlayEvent(eventName, eventDetailJson, eventId);
            return START_STICKY;
        }

        // The permission is checked only after close and event handling, so those still work after
        // the permission has been revoked.
        if (!canDrawOverlays()) {
            Log.e(TAG, "ABORT_OVERLAY | reason=NO_OVERLAY_PERMISSION | canDrawOverlays=false");
            Sentry.captureMessage("ABORT_OVERLAY: NO_OVERLAY_PERMISSION");
            try {
                stopForeground(true);
            } catch (Throwable ignore) {
            }
            stopSelf();
            return START_NOT_STICKY;
        }

        boolean callEnded = ACTION_CALL_ENDED.equals(intent.getAction());
        boolean callAnswered = ACTION_CALL_ANSWERED.equals(intent.getAction());
        boolean callAnsweredExtra = intent.getBooleanExtra("callAnswered", false);
        String url = intent.getStringExtra("url");
        String phone = intent.getStringExtra("phoneNumber");
        String callDirection = intent.getStringExtra("callDirection");
        String callId = intent.getStringExtra("callId");
        boolean forceClose = intent.getBooleanExtra("forceClose", false);

        // A start with a non-blank callId, or with forceClose set, counts as a manual open. It
        // skips only the SIM check below, not the login check.
        boolean manualTrackerOpen =
                (callId != null && !callId.trim().isEmpty())
                        || forceClose;

        // Call ended and call answered intents skip the login check, because they only update a
        // page that is already open.
        if (!callEnded && !callAnswered && !isUserAuthenticated()) {
            Log.e(TAG, "ABORT_OVERLAY | reason=USER_NOT_AUTHENTICATED | action=" + intent.getAction());
            Sentry.captureMessage("ABORT_OVERLAY: USER_NOT_AUTHENTICATED");
            try {
                stopForeground(true);
            } catch (Throwable ignore) {
            }
            stopSelf();
            return START_NOT_STICKY;
        }

        // SIM engedélyezés-ellenőrzés, callSlot alapján
        if (!callEnded && !callAnswered && !manualTrackerOpen) {
            // The slot is resolved in this order: an explicit callSlotId extra; on API 31+ the
            // last ringing slot, if CallStateMonitor saw ringing in the last 15,000 ms; then the
            // current SIM, but only with at most one active SIM. For example, a dual-SIM phone
            // with no extra and no fresh ringing gets no slot, so simEnabled is false and the
            // start aborts.
            boolean simEnabled;
            int callSlot = intent.getIntExtra("callSlotId", -1);
            if (callSlot >= 0) {
                simEnabled = dbHelper.isSlotEnabled(callSlot);
                Log.i(TAG, "SIM check by callSlotId=" + callSlot + " → enabled=" + simEnabled);
            } else {
                int fallbackSlot = -1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && CallStateMonitor.hasFreshRinging(15000L)) {
                    fallbackSlot = CallStateMonitor.getLastRingingSlotId();
                }

                if (fallbackSlot < 0 && SimUtils.getActiveSimCount(this) <= 1) {
                    fallbackSlot = SimUtils.getCurrentSimSlotIndex(this);
                }

                if (fallbackSlot >= 0) {
                    simEnabled = dbHelper.isSlotEnabled(fallbackSlot);
                    Log.i(TAG, "SIM check fallback slotId=" + fallbackSlot + " → enabled=" + simEnabled);
                } else {
                    simEnabled = false;
                    Log.w(TAG, "SIM check: could not determine a reliable slot, disabling");
                }
            }

            if (!simEnabled) {
                Log.e(TAG, "ABORT_OVERLAY | reason=SIM_DISABLED_IN_CONFIG");
                Sentry.captureMessage("ABORT_OVERLAY: SIM_DISABLED_IN_CONFIG");
                try {
                    stopForeground(true);
                } catch (Throwable ignore) {
                }
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        // Any start other than call ended, including an answered call or a new call, cancels a
        // pending auto-close, so an overlay that is shown again is not closed 30 minutes after an
        // earlier call ended.
        if (!callEnded) {
            cancelCallEndedAutoClose();
        }

        boolean webViewExists = (webView != null);

        // Hívás-vége vagy hívás-válasz esemény webView nélkül: nincs mit frissíteni
        if ((callEnded || callAnswered) && !webViewExists) {
            // Without a WebView there is no page to update, so these intents stop the service
            // instead of opening a new overlay.
            Log.e(TAG, "ABORT_OVERLAY | reason=CALL_END_OR_ANSWER_BUT_NO_WEBVIEW | action=" + intent.getAction());
            Sentry.captureMessage("ABORT_OVERLAY: CALL_END_OR_ANSWER_BUT_NO_WEBVIEW");
            try {
                stopForeground(true);
            } catch (Throwable ignore) {
            }
            stopSelf();
            return START_NOT_STICKY;
        }

        // callId-ból döntjük el a showSend-et
        if (callId != null && !callId.trim().isEmpty()) {
            // Only a page loaded after this point reads the flag, in onPageFinished. The reuse
            // branch below clears it again, so a reused page is sent showSend:false in its reset.
            pendingShowSend = true;
        } else {
            pendingShowSend = false;
        }

        // Prefers the phoneNumber extra. For incoming calls without one, it falls back to the
        // cached number if that is recent enough.
        String phoneToUse = resolveIncomingPhone(phone, callDirection);

        // INCOMING eset: ne induljon el, ha nincs telefonszám ÉS nem zárási esemény
        if (!callEnded && !callAnswered
                && "incoming".equalsIgnoreCase(callDirection)
                && TextUtils.isEmpty(phoneToUse)) {
            // An incoming call whose number cannot be resolved even from the cache is not shown.
            Log.e(TAG, "ABORT_OVERLAY | reason=INCOMING_PHONE_MISSING | cachedResolveFailed=true");
            Sentry.captureMessage("ABORT_OVERLAY: INCOMING_PHONE_MISSING");
            try {
                stopForeground(true);
            } catch (Throwable ignore) {
            }
            stopSelf();
            return START_NOT_STICKY;
        }

        // Tiltólista szerinti ellenőrzés
        if (isPhoneBlacklisted(phoneToUse)) {
            // The blacklist check runs even when phoneToUse is null. How DatabaseHelper answers
            // for a null number decides whether such starts continue.
            Log.e(TAG, "ABORT_OVERLAY | reason=PHONE_BLACKLISTED | phone=" + phoneToUse);
            Sentry.captureMessage("ABORT_OVERLAY: PHONE_BLACKLISTED");
            try {
                stopForeground(true);
            } catch (Throwable ignore) {
            }
            stopSelf();
            return START_NOT_STICKY;
        }

        Sentry.captureMessage("onStartCommand.phone: " + phoneToUse);
        Log.i(TAG, "onStartCommand.webView: " + webView);
        Log.i(TAG, "onStartCommand.phone: " + phoneToUse);

        // --- hívás vége ágak ---
        if (callEnded) {
            // The WebView is known to exist here, because the earlier guard aborts call-ended
            // intents without one. The ended flag goes to the page, and the 30-minute close is
            // armed or restarted.
            Log.i(TAG, "Handling ACTION_CALL_ENDED");
            queueCallEnded();
            scheduleCallEndedAutoClose();
            return START_STICKY;
        }

        if (callAnswered) {
            // Only marks the call answered on the existing page. It neither changes layout nor
            // arms a timer.
            Log.i(TAG, "Handling ACTION_CALL_ANSWERED");
            queueCallAnswered();
            return START_STICKY;
        }

        // --- START_SERVICE show/show-újra kezelése ---
        long nowMs = System.currentTimeMillis();

        // Drops a second start for the same number within 2,000 ms. For example, starts at t=1000
        // and t=2500 differ by 1500, so the second one is skipped, while one at t=3100 goes
        // through. A null phone never matches, so starts without a number are never treated as
        // duplicates.
        if (phoneToUse != null
                && phoneToUse.equals(lastStartedPhone)
                && (nowMs - lastStartedAt) < 2000L) {
            Log.i(TAG, "Skipping duplicate overlay start for phone=" + phoneToUse);
            return START_STICKY;
        }

        lastStartedPhone = phoneToUse;
        lastStartedAt = nowMs;

        // These queue calls run before the reuse decision. With a ready page they post their
        // scripts right away and clear their slots. Otherwise the values wait for onPageFinished,
        // or for the delayed dispatch in the reuse branch.
        queuePhoneNumber(phoneToUse);
        queueCallDirection(callDirection);
        if (callAnsweredExtra) {
            queueCallAnswered();
        }

        // --- ha MÁR van nyitott overlay ---
        if (webView != null && overlayRoot != null) {
            // An overlay is reused only if it is healthy and the start has no callId. A start with
            // a callId always rebuilds, because callId, showCloseBtn and showSend reach the page
            // only through the URL that showOverlay builds.
            if (isOverlayHealthy() && (callId == null || callId.trim().isEmpty())) {
                Log.i(TAG, "Reusing existing healthy overlay");
                restoreOverlayForIncomingCall();
                // The reused page is told showSend:false in the reset event, so the flag is
                // cleared to match.
                pendingShowSend = false;

                // The page is told to reset first, and pending values are sent 100 ms later. The
                // queue calls above have already posted and cleared whatever they could deliver to
                // a ready page, so the reset goes to the front of the queue, ahead of those, and
                // the delayed dispatch sends only values still pending.
                mainHandler.postAtFrontOfQueue(() -> {
                    // The WebView may have been torn down between posting and running, so it is
                    // checked again.
                    if (webView != null) {
                        webView.evaluateJavascript(
                                "window.dispatchEvent(new CustomEvent('overlay:resetState', {detail:{showSend:false, isInApp:false}}));",
                                null
                        );
                        mainHandler.postDelayed(() -> {
                            dispatchPendingPhoneNumberToWebView();
                            dispatchPendingCallDirectionToWebView();
                            if (callAnsweredExtra) {
                                dispatchPendingCallAnsweredToWebView();
                            }
                        }, 100);
                    }
                });
                return START_STICKY;
            } else {
                Log.w(TAG, "Overlay unhealthy, recreating");
                // closeOverlayNow(false) keeps the service alive but clears every pending value.
                // showOverlay queues the phone and direction again from its own arguments, and an
                // answered call is queued again here for the new page.
                closeOverlayNow(false);
                if (callAnsweredExtra) {
                    queueCallAnswered();
                }
                showOverlay(url, phoneToUse, callDirection, callId, forceClose);
                return START_STICKY;
            }
        }

        // Reached when there is no WebView or no root, for example on the first start or after a
        // close.
        Log.i(TAG, "No overlay present, showing fresh overlay");
        showOverlay(url, phoneToUse, callDirection, callId, forceClose);
        return START_STICKY;
    }

    /**
     * Both views must be attached and taller than 100 dp. A minimized overlay, at 70 dp, therefore
     * counts as unhealthy, and a non-callId start rebuilds it rather than reusing it. Heights are
     * 0 before the first layout pass, so an overlay that has not been laid out also fails.
     */
    private boolean isOverlayHealthy() {
        boolean healthy =
                overlayRoot != null
                        && webView != null
                        && webView.getParent() != null
                        && webView.isAttachedToWindow()
                        && webView.getHeight() > dpToPx(100)
                        && overlayRoot.getHeight() > dpToPx(100);

        Log.i(TAG, "isOverlayHealthy"
                + " | result=" + healthy
                + " | overlayRootNull=" + (overlayRoot == null)
                + " | webViewNull=" + (webView == null)
                + " | webViewParentNull=" + (webView != null && webView.getParent() == null)
                + " | webViewAttached=" + (webView != null && webView.isAttachedToWindow())
                + " | webViewHeight=" + (webView != null ? webView.getHeight() : -1)
                + " | overlayRootHeight=" + (overlayRoot != null ? overlayRoot.getHeight() : -1)
        );

        return healthy;
    }

    /**
     * Brings an existing overlay back to full width and the remembered expanded height, centered
     * vertically, focusable and with keyboard resize. The page is then told it is no longer
     * minimized. It does nothing if the root's params are not window params, for example when the
     * root is not attached to the window manager.
     */
    private void restoreOverlayForIncomingCall() {
        if (overlayRoot == null || webView == null) {
            Log.w(TAG, "restoreOverlayForIncomingCall skipped because overlayRoot or webView is null");
            return;
        }

        minimized = false;

        ViewGroup.LayoutParams rootLayoutParams = overlayRoot.getLayoutParams();
        if (!(rootLayoutParams instanceof WindowManager.LayoutParams)) {
            Log.w(TAG, "restoreOverlayForIncomingCall skipped because rootLp is not WindowManager.LayoutParams");
            return;
        }
        WindowManager.LayoutParams rootLp = (WindowManager.LayoutParams) rootLayoutParams;

        logOverlayState("restoreOverlayForIncomingCall BEFORE", overlayRoot, webView, rootLp);

        rootLp.width = WindowManager.LayoutParams.MATCH_PARENT;
        rootLp.height = getExpandedHeightPx();
        rootLp.gravity = Gravity.TOP;
        rootLp.x = 0;
        // Clearing FLAG_NOT_FOCUSABLE, which minimize sets, lets the page take keyboard focus
        // again.
        rootLp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        rootLp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

        int screenHeightPx = getScreenHeightPx();
        // Centered, then clamped. For example, screen 2400 and height 844 give (2400 - 844) / 2 =
        // 778, which fits inside the safe range and is kept.
        rootLp.y = clampY((screenHeightPx - rootLp.height) / 2, screenHeightPx, rootLp.height);

        ViewGroup.LayoutParams webLayoutParams = webView.getLayoutParams();
        if (webLayoutParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams webLp = (FrameLayout.LayoutParams) webLayoutParams;
            webLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            webLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            webLp.gravity = Gravity.TOP;
            webView.setLayoutParams(webLp);
        }

        updateOverlayLayout(overlayRoot, rootLp);
        logOverlayState("restoreOverlayForIncomingCall AFTER updateViewLayout", overlayRoot, webView, rootLp);

        // A post runs after the pending layout pass, so this log shows the sizes the views
        // actually got, not just the requested params.
        webView.post(() -> logOverlayState("restoreOverlayForIncomingCall AFTER next-frame", overlayRoot, webView, rootLp));

        overlayRoot.requestFocus();
        webView.requestFocus();

        // Uses the "programmatic" source, so the page sees userInitiated:false. The event is
        // skipped when the page is not ready.
        dispatchMinimizedStateToWebView(false, "programmatic");
    }

    /**
     * With no DatabaseHelper, the number is treated as not blacklisted and the start continues.
     */
    private boolean isPhoneBlacklisted(String phone) {
        if (dbHelper == null) {
            Log.w(TAG, "isPhoneBlacklisted | dbHelper is null");
            return false;
        }

        boolean result = dbHelper.isPhoneBlacklisted(phone);
        Log.i(TAG, "isPhoneBlacklisted"
                + " | phone=" + phone
                + " | result=" + result);
        return result;
    }

    /**
     * With no DatabaseHelper, the user counts as not authenticated, which aborts ordinary starts.
     */
    private boolean isUserAuthenticated() {
        if (dbHelper == null) {
            Log.w(TAG, "isUserAuthenticated | dbHelper is null");
            return false;
        }

        boolean result = dbHelper.hasValidOverlayAuth();
        Log.i(TAG, "isUserAuthenticated | result=" + result);
        return result;
    }

    /**
     * Returns the extra if it is non-blank. Otherwise, only for an incoming direction (compared
     * case-insensitively), it returns the cached number if its timestamp is between 0 and 30,000
     * ms old. A negative age, as when the wall clock moved backwards, is rejected like a stale
     * one. Every other case gives null.
     */
    private String resolveIncomingPhone(String phone, String callDirection) {
        if (phone != null && !phone.trim().isEmpty()) {
            Log.i(TAG, "resolveIncomingPhone"
                    + " | source=intent"
                    + " | phone=" + phone);
            return phone;
        }

        if (callDirection == null || !"incoming".equalsIgnoreCase(callDirection)) {
            Log.i(TAG, "resolveIncomingPhone"
                    + " | source=none"
                    + " | reason=not_incoming"
                    + " | callDirection=" + callDirection);
            return null;
        }

        long lastTs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getLong(KEY_LAST_INCOMING_TS, 0L);
        if (lastTs <= 0L) {
            Log.w(TAG, "resolveIncomingPhone"
                    + " | source=prefs"
                    + " | result=null"
                    + " | reason=no_timestamp");
            return null;
        }

        long now = System.currentTimeMillis();
        long ageMs = now - lastTs;

        if (ageMs < 0L || ageMs > LAST_INCOMING_MAX_AGE_MS) {
            Log.w(TAG, "resolveIncomingPhone"
                    + " | source=prefs"
                    + " | result=null"
                    + " | reason=timestamp_too_old"
                    + " | ageMs=" + ageMs);
            return null;
        }

        String cached = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_LAST_INCOMING_NUMBER, null);
        if (cached != null && !cached.trim().isEmpty()) {
            Log.i(TAG, "resolveIncomingPhone"
                    + " | source=prefs"
                    + " | result=" + cached
                    + " | ageMs=" + ageMs);
            return cached;
        }

        Log.w(TAG, "resolveIncomingPhone"
                + " | source=prefs"
                + " | result=null"
                + " | reason=no_cached_number");
        return null;
    }


    // ---- számok / események queue ----

    private void queuePhoneNumber(String phone) {
        // An empty number does not clear the slot, so an earlier undelivered number is kept.
        if (TextUtils.isEmpty(phone)) {
            Log.w(TAG, "queuePhoneNumber skipped because phone is empty");
            return;
        }

        Log.i(TAG, "queuePhoneNumber | phone=" + phone);
        pendingPhoneNumber = phone;
        if (webViewReady) {
            dispatchPendingPhoneNumberToWebView();
        }
    }

    /**
     * The field is read into a local first and cleared before the post, so a queue call that comes
     * later cannot be sent twice. JSONObject.quote turns the number into an escaped JavaScript
     * string literal, for example +36 1 becomes "+36 1".
     */
    private void dispatchPendingPhoneNumberToWebView() {
        WebView targetWebView = webView;
        if (targetWebView == null || !webViewReady) {
            Log.w(TAG, "dispatchPendingPhoneNumberToWebView skipped | webViewNull=" + (targetWebView == null) + " | webViewReady=" + webViewReady);
            return;
        }
        if (TextUtils.isEmpty(pendingPhoneNumber)) {
            Log.w(TAG, "dispatchPendingPhoneNumberToWebView skipped because pendingPhoneNumber is empty");
            return;
        }

        String phoneToSend = pendingPhoneNumber;
        pendingPhoneNumber = null;
        String js =
                "window.dispatchEvent(new CustomEvent('overlay:setPhone',{detail:{phone:"
                        + JSONObject.quote(phoneToSend) + "}}));";
        Log.i(TAG, "dispatchPhone.js: " + js);
        postEvaluateJavascript(targetWebView, js);
    }

    private void queueCallDirection(String direction) {
        if (TextUtils.isEmpty(direction)) {
            Log.w(TAG, "queueCallDirection skipped because callDirection is empty");
            return;
        }

        Log.i(TAG, "queueCallDirection | callDirection=" + direction);
        pendingCallDirection = direction;
        if (webViewReady) {
            dispatchPendingCallDirectionToWebView();
        }
    }

    /**
     * Same pattern as the phone dispatch: skipped if not ready or empty, cleared before posting,
     * and the value quoted as a string literal.
     */
    private void dispatchPendingCallDirectionToWebView() {
        WebView targetWebView = webView;
        if (targetWebView == null || !webViewReady) {
            Log.w(TAG, "dispatchPendingCallDirectionToWebView skipped | webViewNull=" + (targetWebView == null) + " | webViewReady=" + webViewReady);
            return;
        }
        if (TextUtils.isEmpty(pendingCallDirection)) {
            Log.w(TAG, "dispatchPendingCallDirectionToWebView skipped because pendingCallDirection is empty");
            return;
        }

        String directionToSend = pendingCallDirection;
        pendingCallDirection = null;
        String js =
                "window.dispatchEvent(new CustomEvent('overlay:setCallDirection',{detail:{direction:"
                        + JSONObject.quote(directionToSend) + "}}));";
        Log.i(TAG, "dispatchDirection.js: " + js);
        postEvaluateJavascript(targetWebView, js);
    }

    /**
     * A boolean rather than a queue, so several call-ended signals before the page is ready
     * collapse into one overlay:callEnded event.
     */
    private void queueCallEnded() {
        Log.i(TAG, "queueCallEnded");
        pendingCallEnded = true;
        if (webViewReady) {
            dispatchPendingCallEndedToWebView();
        }
    }

    private void dispatchPendingCallEndedToWebView() {
        WebView targetWebView = webView;
        if (targetWebView == null || !webViewReady) {
            Log.w(TAG, "dispatchPendingCallEndedToWebView skipped | webViewNull=" + (targetWebView == null) + " | webViewReady=" + webViewReady);
            return;
        }
        if (!pendingCallEnded) {
            Log.w(TAG, "dispatchPendingCallEndedToWebView skipped because pendingCallEnded=false");
            return;
        }

        pendingCallEnded = false;
        Log.i(TAG, "dispatchCallEnded.js: window.dispatchEvent(new CustomEvent('overlay:callEnded',{detail:{ended:true}}));");
        postEvaluateJavascript(
                targetWebView,
                "window.dispatchEvent(new CustomEvent('overlay:callEnded',{detail:{ended:true}}));"
        );
    }

    /**
     * Like the ended flag, repeated answered signals merge into one overlay:callAnswered event.
     */
    private void queueCallAnswered() {
        Log.i(TAG, "queueCallAnswered");
        pendingCallAnswered = true;
        if (webViewReady) {
            dispatchPendingCallAnsweredToWebView();
        }
    }

    private void dispatchPendingCallAnsweredToWebView() {
        WebView targetWebView = webView;
        if (targetWebView == null || !webViewReady) {
            Log.w(TAG, "dispatchPendingCallAnsweredToWebView skipped | webViewNull=" + (targetWebView == null) + " | webViewReady=" + webViewReady);
            return;
        }
        if (!pendingCallAnswered) {
            Log.w(TAG, "dispatchPendingCallAnsweredToWebView skipped because pendingCallAnswered=false");
            return;
        }

        pendingCallAnswered = false;
        Log.i(TAG, "dispatchCallAnswered.js: window.dispatchEvent(new CustomEvent('overlay:callAnswered',{detail:{answered:true}}));");
        postEvaluateJavascript(
                targetWebView,
                "window.dispatchEvent(new CustomEvent('overlay:callAnswered',{detail:{answered:true}}));"
        );
    }

    /**
     * Events with no name are dropped. The id check happens at queue time, so an id counts as
     * delivered even while its event still waits in the queue. The detail is normalized before
     * queuing, so the dispatch step can splice it straight into the script.
     */
    private void queueOverlayEvent(String eventName, String eventDetailJson, String eventId) {
        if (TextUtils.isEmpty(eventName)) {
            Log.w(TAG, "queueOverlayEvent skipped because eventName is empty");
            return;
        }

        if (shouldSkipDuplicateEventId(eventId)) {
            Log.i(TAG, "Skipping duplicate overlay eventId: " + eventId);
            return;
        }

        String normalizedDetailJson = normalizeDetailJson(eventDetailJson);

        Log.i(TAG, "queueOverlayEvent | eventName=" + eventName + " | eventId=" + eventId + " | detailJson=" + normalizedDetailJson);
        pendingOverlayEvents.addLast(
                new QueuedOverlayEvent(eventName, normalizedDetailJson, eventId)
        );

        if (webViewReady) {
            dispatchPendingOverlayEventsToWebView();
        }
    }

    /**
     * A missing id is never a duplicate. A new id is recorded and the oldest ones are evicted
     * above 128. For example, after ids 1 to 129 have arrived, id 1 has been evicted and would be
     * accepted again, while 2 to 129 are still skipped.
     */
    private boolean shouldSkipDuplicateEventId(String eventId) {
        if (TextUtils.isEmpty(eventId)) {
            return false;
        }

        if (recentlyDeliveredEventIds.contains(eventId)) {
            return true;
        }

        recentlyDeliveredEventIds.add(eventId);
        recentlyDeliveredEventIdOrder.addLast(eventId);

        while (recentlyDeliveredEventIdOrder.size() > MAX_RECENT_EVENT_IDS) {
            String oldest = recentlyDeliveredEventIdOrder.pollFirst();
            if (oldest != null) {
                recentlyDeliveredEventIds.remove(oldest);
            }
        }
        return false;
    }

    /**
     * The result is spliced unquoted into the JavaScript as the event detail, so it has to stand
     * on its own as a value. The input is parsed and rebuilt through org.json rather than passed
     * through. An empty or null string, or anything that fails to parse, becomes the literal null.
     * Example: {"a": 1} comes out as {"a":1}; a string value comes out quoted.
     */
    private String normalizeDetailJson(String eventDetailJson) {
        if (TextUtils.isEmpty(eventDetailJson)) {
            return "null";
        }

        try {
            Object value = new JSONTokener(eventDetailJson).nextValue();
            Object wrapped = JSONObject.wrap(value);
            if (wrapped instanceof String) return JSONObject.quote((String) wrapped);
            // Numbers, booleans, arrays and objects are turned back into text through toString. A
            // JSON null parses to JSONObject.NULL, which prints as null.
            return wrapped != null ? wrapped.toString() : "null";
        } catch (Exception e) {
            Log.w(TAG, "normalizeDetailJson failed, returning null");
            return "null";
        }
    }

    /**
     * Drains the whole queue in FIFO order. Each event gets its own post on the WebView, and posts
     * run in order, so the page receives the events in the order they were queued. If the page is
     * not ready, the queue is left untouched.
     */
    private void dispatchPendingOverlayEventsToWebView() {
        WebView targetWebView = webView;
        if (targetWebView == null || !webViewReady) {
            Log.w(TAG, "dispatchPendingOverlayEventsToWebView skipped | webViewNull=" + (targetWebView == null) + " | webViewReady=" + webViewReady);
            return;
        }

        while (!pendingOverlayEvents.isEmpty()) {
            QueuedOverlayEvent event = pendingOverlayEvents.pollFirst();
            if (event == null || TextUtils.isEmpty(event.eventName)) {
                continue;
            }

            String js =
                    "window.dispatchEvent(new CustomEvent("
                            + JSONObject.quote(event.eventName)
                            + ",{detail:"
                            + event.detailJson
                            + "}));";
            Log.i(TAG, "dispatchCustomEvent.js: " + js);
            postEvaluateJavascript(targetWebView, js);
        }
    }

    /**
     * Only the source string "user_tap" sets userInitiated:true. A null source is reported as
     * "programmatic".
     */
    private void dispatchMinimizedStateToWebView(boolean minimizedState, String source) {
        WebView targetWebView = webView;
        if (targetWebView == null || !webViewReady) {
            Log.w(TAG, "dispatchMinimizedStateToWebView skipped | webViewNull=" + (targetWebView == null) + " | webViewReady=" + webViewReady);
            return;
        }

        String safeSource = source != null ? source : "programmatic";
        boolean userInitiated = "user_tap".equals(safeSource);

        String js =
                "window.dispatchEvent(new CustomEvent('overlay:minimized',{detail:{minimized:"
                        + (minimizedState ? "true" : "false")
                        + ",source:"
                        + JSONObject.quote(safeSource)
                        + ",userInitiated:"
                        + (userInitiated ? "true" : "false")
                        + "}}));";
        Log.i(TAG, "dispatchMinimized.js: " + js);
        postEvaluateJavascript(targetWebView, js);
    }

    /**
     * Replaces each select element's built-in dropdown with a native picker. On touch or mouse
     * down it sends the option labels and the current index through
     * AndroidInterface.showSelectPicker. That call's return value is the request id under which a
     * callback waits for an overlay:selectPickerResult event with the chosen index. The window and
     * element flags stop repeated injections from stacking listeners, and the MutationObserver
     * patches select elements added later.
     */
    private void injectSelectPickerPatch(WebView view) {
        if (view == null) return;
        String js =
                "(function(){"
                        // Already patched, nothing to do
                        + "if(window.__dhSelectPatchApplied)return;"
                        + "window.__dhSelectPatchApplied=true;"
                        // Pending callbacks: id → function(selectedIndex)
                        + "var pending={};"
                        // The native picker result arrives as an 'overlay:selectPickerResult' CustomEvent
                        + "window.addEventListener('overlay:selectPickerResult',function(e){"
                        + "  var d=e.detail,cb=pending[d.id];"
                        + "  if(cb){delete pending[d.id];cb(d.index);}"
                        + "});"
                        + "function patch(sel){"
                        + "  if(sel.__dhPatched)return;"
                        + "  sel.__dhPatched=true;"
                        // Single open function used by both mousedown and touchstart
                        + "  function openPicker(e){"
                        + "    if(!window.AndroidInterface)return;"
                        + "    e.preventDefault();"
                        + "    e.stopPropagation();"
                        + "    var opts=Array.from(sel.options).map(function(o){return{label:o.text};});"
                        // Ask the native side to show the picker; it returns a request id
                        + "    var reqId=window.AndroidInterface.showSelectPicker(JSON.stringify(opts),sel.selectedIndex);"
                        + "    pending[reqId]=function(idx){"
                        + "      if(idx>=0&&idx<sel.options.length){"
                        + "        sel.selectedIndex=idx;"
                        + "        sel.dispatchEvent(new Event('change',{bubbles:true}));"
                        + "        sel.dispatchEvent(new Event('input',{bubbles:true}));"
                        + "      }"
                        + "    };"
                        + "  }"
                        + "  sel.addEventListener('mousedown',openPicker,true);"
                        + "  sel.addEventListener('touchstart',openPicker,{capture:true,passive:false});"
                        + "}"
                        + "function patchAll(){document.querySelectorAll('select').forEach(patch);}"
                        + "new MutationObserver(function(){patchAll();}).observe(document.documentElement,{childList:true,subtree:true});"
                        + "patchAll();"
                        + "})();";
        // Posted so evaluateJavascript runs on the WebView's thread after any pending work.
        // Failures are logged, not thrown.
        view.post(() -> {
            try {
                Log.i(TAG, "injectSelectPickerPatch evaluateJavascript");
                view.evaluateJavascript(js, null);
            } catch (Throwable t) {
                Log.w(TAG, "injectSelectPickerPatch failed", t);
            }
        });
    }

    /**
     * Every script goes through here. Posting to the view keeps scripts in submission order on the
     * WebView's thread. The try covers a WebView that is destroyed between posting and running.
     */
    private void postEvaluateJavascript(WebView targetWebView, String js) {
        if (targetWebView == null) {
            return;
        }

        targetWebView.post(() -> {
            try {
                targetWebView.evaluateJavascript(js, null);
            } catch (Throwable t) {
                Log.w(TAG, "evaluateJavascript skipped because WebView became unavailable", t);
            }
        });
    }

    /**
     * Central place to re-apply window params. A failure, such as updating a view no longer
     * attached to the window manager, is logged and reported instead of crashing a touch or resize
     * handler.
     */
    private void updateOverlayLayout(View view, WindowManager.LayoutParams params) {
        if (view == null || params == null) {
            return;
        }

        try {
            windowManager.updateViewLayout(view, params);
            Log.i(TAG, "updateViewLayout OK"
                    + " | width=" + params.width
                    + " | height=" + params.height
                    + " | x=" + params.x
                    + " | y=" + params.y);
        } catch (Exception e) {
            Log.w(TAG, "updateViewLayout failed", e);
            Sentry.captureException(e);
        }
    }

    // ---- jogosultság / foreground ----

    private boolean canDrawOverlays() {
        // Below API 23 there is no runtime check, so drawing is assumed to be allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(this);
        }
        return true;
    }

    /**
     * Builds the low-importance channel and the ongoing notification needed to run in the
     * foreground. Tapping the notification opens the overlay-permission screen for this package.
     * Creating the channel again on each start does not add a second channel with the same id.
     */
    private void startAsForeground() {
        String channelId = "tracker_overlay";
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Call Popup", NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(channel);
        }

        PendingIntent piSettings = PendingIntent.getActivity(
                this,
                0,
                new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())),
                PendingIntent.FLAG_IMMUTABLE
        );

        Notification noti = new NotificationCompat.Builder(this, channelId)
                .setContentTitle("Call overlay running")
                .setContentText("Tap to manage overlay permission")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentIntent(piSettings)
                .build();

        Log.i(TAG, "startAsForeground");
        // Notification id 1002. stopForeground(true) elsewhere removes this notification again.
        startForeground(1002, noti);
    }

    // ---- overlay megjelenítése és JS-HTML híd ----

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    private void showOverlay(String url,
                             String phoneNumber,
                             String callDirection,
                             String callId,
                             boolean forceClose) {
        // Builds a new overlay. It creates the window params, parks the phone and direction until
        // the page is ready, and creates the container, WebView, drag handle, touch listeners and
        // the resize, minimize and expand callbacks. Then it loads the page URL and adds the
        // window. All the callbacks share the local params and webLp objects, so each one changes
        // the one live window state.
        logOverlayPermissionState("showOverlay");
        logAppState("showOverlay");
        sentrySetOverlayContext("showOverlay");
        Log.i(TAG, "showOverlay START"
                + " | urlFromIntent=" + url
                + " | phoneFromIntent=" + phoneNumber
                + " | callDirectionFromIntent=" + callDirection
                + " | callIdFromIntent=" + callId
                + " | forceCloseFromIntent=" + forceClose);
        lastExpandedHeightPx = dpToPx(defaultHeight);

        // Overlay windows use TYPE_APPLICATION_OVERLAY from API 26; older versions fall back to
        // TYPE_PHONE.
        int overlayType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

        // NOT_TOUCH_MODAL passes touches outside the window to the apps below. The lock-screen and
        // turn-screen-on flags let the overlay appear over a locked screen during a call. The
        // window starts focusable, so the page can use the keyboard.
        int flags =
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

        WindowManager.LayoutParams params =
                new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        dpToPx(defaultHeight),
                        overlayType,
                        flags,
                        PixelFormat.TRANSLUCENT
                );

        params.gravity = Gravity.TOP;
        params.x = 0;
        int screenHeightPx = getScreenHeightPx();
        // Starts centered and clamped. For example, screen 2400 and 307 dp at density 2.0 (614 px)
        // give y = 893.
        params.y = clampY((screenHeightPx - params.height) / 2, screenHeightPx, params.height);

        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

        lastExpandedHeightPx = params.height;

        // Cleared before queuing so the two queue calls only store their values. The new page then
        // receives them from onPageFinished, not the old page.
        webViewReady = false;
        queuePhoneNumber(phoneNumber);
        queueCallDirection(callDirection);

        FrameLayout overlayContainer = new FrameLayout(this);

        GradientDrawable overlayBackground = new GradientDrawable();
        overlayBackground.setColor(Color.TRANSPARENT);
        // The corner radius on the background, together with clipToOutline and the BACKGROUND
        // outline provider, clips the WebView to rounded corners. The radius drops to 0 while
        // minimized.
        overlayBackground.setCornerRadius(dpToPx(overlayCornerRadiusDp));
        overlayContainer.setBackground(overlayBackground);

        overlayContainer.setFocusable(true);
        overlayContainer.setFocusableInTouchMode(true);
        overlayContainer.setClipToOutline(true);
        overlayContainer.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        ViewCompat.setElevation(overlayContainer, dpToPx(12));

        WebView localWebView = new WebView(this);
        localWebView.setBackgroundColor(Color.TRANSPARENT);

        // JavaScript and DOM storage are needed by the page. Wide viewport with overview mode fits
        // the page to the window width.
        WebSettings webSettings = localWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(false);

        localWebView.setFocusable(true);
        localWebView.setFocusableInTouchMode(true);

        // Forwards page console output to the log. Returning true marks each message as handled.
        localWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.i(TAG, "WEBVIEW_CONSOLE"
                        + " | level=" + consoleMessage.messageLevel()
                        + " | line=" + consoleMessage.lineNumber()
                        + " | source=" + consoleMessage.sourceId()
                        + " | message=" + consoleMessage.message());
                return true;
            }
        });

        FrameLayout.LayoutParams webLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        webLp.gravity = Gravity.TOP;

        // A transparent strip over the top 60 dp of the page, added after the WebView so it
        // receives touches first. While expanded, dragging it moves the window vertically. It is
        // hidden while minimized.
        View dragHandle = new View(this);
        dragHandle.setBackgroundColor(Color.TRANSPARENT);

        // The touch listener is created before the minimize callback exists, so it reaches the
        // callback through this holder, which is filled later. The source holder passes "user_tap"
        // into the next minimize call, which reads it and resets it to "programmatic".
        final AtomicReference<Consumer<Boolean>> minimizeRef = new AtomicReference<>(null);
        final AtomicReference<String> minimizeEventSourceRef = new AtomicReference<>("programmatic");
        ViewConfiguration viewConfiguration = ViewConfiguration.get(this);
        // Finger movement below the system touch slop counts as a tap, not a drag.
        final int touchSlop = viewConfiguration.getScaledTouchSlop();
        final int minimizedTouchAreaPx = dpToPx(minimizedSizeDp);

        // Attached to the WebView only while minimized. Within the top-left 70 dp square, a drag
        // moves the window vertically and a tap expands it. Touches outside the square return
        // false and reach the page.
        final View.OnTouchListener minimizedTouchListener = new View.OnTouchListener() {
            private int initialY;
            private float initialTouchY;
            private boolean isDragging;
            private boolean gestureActive;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // The gesture counts only if ACTION_DOWN falls inside the smaller of the
                        // view size and 70 dp. For example, with 70 dp = 193 px, a down at (50,
                        // 60) is taken and one at (250, 60) is ignored for the whole gesture.
                        gestureActive =
                                event.getX() >= 0
                                        && event.getY() >= 0
                                        && event.getX() <= Math.min(v.getWidth(), minimizedTouchAreaPx)
                                        && event.getY() <= Math.min(v.getHeight(), minimizedTouchAreaPx);
                        if (!gestureActive) {
                            return false;
                        }
                        initialY = params.y;
                        initialTouchY = event.getRawY();
                        isDragging = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (!gestureActive) {
                            return false;
                        }
                        float dy = event.getRawY() - initialTouchY;
                        if (!isDragging && Math.abs(dy) > touchSlop) {
                            isDragging = true;
                        }
                        if (isDragging) {
                            int screenHeightPx = getScreenHeightPx();
                            int desiredY = initialY + (int) dy;
                            params.y = clampY(desiredY, screenHeightPx, params.height);
                            updateOverlayLayout(overlayContainer, params);
                        }
                        return true;
                    // A release without a drag is a tap, and it expands the overlay with source
                    // "user_tap", so the page sees userInitiated:true.
                    case MotionEvent.ACTION_UP:
                        if (!gestureActive) {
                            return false;
                        }
                        gestureActive = false;
                        if (!isDragging) {
                            Consumer<Boolean> minimizeFunc = minimizeRef.get();
                            if (minimizeFunc != null) {
                                minimizeEventSourceRef.set("user_tap");
                                minimizeFunc.accept(false);
                            }
                        }
                        return true;
                    // Ending the gesture keeps a later MOVE or UP from acting on a cancelled
                    // touch.
                    case MotionEvent.ACTION_CANCEL:
                        gestureActive = false;
                        return true;
                }
                return false;
            }
        };

        // Switches touch handling to match the minimized field: the drag strip and a normal page
        // while expanded, the bubble listener while minimized. Every path that changes the size
        // calls it.
        Runnable applyTouchMode = () -> {
            Log.i(TAG, "applyTouchMode | minimized=" + minimized);

            if (minimized) {
                dragHandle.setVisibility(View.GONE);
                localWebView.setOnTouchListener(minimizedTouchListener);
            } else {
                dragHandle.setVisibility(View.VISIBLE);
                localWebView.setOnTouchListener(null);
            }
        };

        // Handed to the JS bridge so the page can ask for a height in dp. Null and minimized
        // requests are ignored, and at least 120 dp is applied, so a request of 80 gives 120.
        // Minimized is checked again inside the post because a minimize may run in between. The
        // new height becomes the remembered expanded height, and the window is centered again.
        Consumer<Integer> resizeToggle = heightDp -> {
            Log.i(SIZE_TAG, "resizeToggle.request heightDp=" + heightDp + ", minimized=" + minimized);
            if (heightDp == null) {
                return;
            }

            if (minimized) {
                return;
            }

            int desiredHeightDp = Math.max(120, heightDp);
            localWebView.post(() -> {
                if (minimized) {
                    return;
                }

                logOverlayState("resizeToggle BEFORE", overlayContainer, localWebView, params);

                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = dpToPx(desiredHeightDp);
                lastExpandedHeightPx = params.height;

                int currentScreenHeightPx = getScreenHeightPx();
                params.y = clampY((currentScreenHeightPx - params.height) / 2, currentScreenHeightPx, params.height);

                updateOverlayLayout(overlayContainer, params);
                logOverlayState("resizeToggle AFTER updateViewLayout", overlayContainer, localWebView, params);

                localWebView.post(() -> logOverlayState("resizeToggle AFTER next-frame", overlayContainer, localWebView, params));
            });
        };

        // Switches between a 70 dp square in the top-left corner and the full-width expanded
        // window. The minimized field changes immediately, while the layout work runs on the main
        // thread, either directly or posted when called from another thread such as the JS bridge.
        // Minimizing makes the window non-focusable and hides the keyboard; expanding restores
        // focus and keyboard resize.
        Consumer<Boolean> minimize = toMinimize -> {
            final boolean targetMinimized = Boolean.TRUE.equals(toMinimize);
            final String eventSource = minimizeEventSourceRef.getAndSet("programmatic");
            minimized = targetMinimized;

            Runnable work = () -> {
                logOverlayState("minimize BEFORE target=" + targetMinimized, overlayContainer, localWebView, params);

                if (targetMinimized) {
                    int minimizedHeightPx = dpToPx(minimizedSizeDp);
                    // The expanded height is saved only when the window is larger than the bubble.
                    // Minimizing twice therefore cannot replace the saved height with 70 dp. For
                    // example, 844 px is saved when shrinking from 844 px, but not when shrinking
                    // from 193 px.
                    if (params.height > minimizedHeightPx) {
                        lastExpandedHeightPx = params.height;
                    }

                    params.width = dpToPx(minimizedSizeDp);
                    params.height = dpToPx(minimizedSizeDp);
                    params.gravity = Gravity.TOP | Gravity.START;
                    params.x = 0;

                    overlayBackground.setCornerRadius(0f);

                    params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;

                    webLp.width = dpToPx(minimizedSizeDp);
                    webLp.height = dpToPx(minimizedSizeDp);
                    webLp.gravity = Gravity.TOP | Gravity.START;
                } else {
                    params.width = WindowManager.LayoutParams.MATCH_PARENT;
                    params.height = getExpandedHeightPx();
                    params.gravity = Gravity.TOP;
                    params.x = 0;

                    overlayBackground.setCornerRadius(dpToPx(overlayCornerRadiusDp));

                    params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

                    webLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    webLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    webLp.gravity = Gravity.TOP;
                }

                localWebView.setLayoutParams(webLp);

                int currentScreenHeightPx = getScreenHeightPx();
                // Both states are centered again after the resize. The minimized bubble also jumps
                // to the vertical middle, not just the expanded window.
                params.y = clampY((currentScreenHeightPx - params.height) / 2, currentScreenHeightPx, params.height);

                updateOverlayLayout(overlayContainer, params);

                logOverlayState("minimize AFTER updateViewLayout target=" + targetMinimized, overlayContainer, localWebView, params);

                localWebView.post(() -> logOverlayState("minimize AFTER next-frame target=" + targetMinimized, overlayContainer, localWebView, params));

                if (!targetMinimized) {
                    try {
                        // zoomOut returns false once it can zoom no further, so this loop resets
                        // any zoom left over from before minimizing.
                        while (localWebView.zoomOut()) {
                        }
                    } catch (Throwable ignore) {
                    }

                    overlayContainer.requestFocus();
                    localWebView.requestFocus();
                } else {
                    hideIme();
                }

                applyTouchMode.run();
                // Sends the field, not targetMinimized. If another minimize ran in between, the
                // page gets the latest state.
                dispatchMinimizedStateToWebView(minimized, eventSource);
            };

            // Window and view updates must run on the main thread, so calls from other threads are
            // posted to the WebView.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                work.run();
            } else {
                localWebView.post(work);
            }
        };
        // Fills the holder the bubble touch listener reads. Taps before this point find null and
        // do nothing.
        minimizeRef.set(minimize);

        // Handed to the bridge to make the overlay fill the space between the system bars. It
        // always un-minimizes, restores the corner radius and focusability, and saves the new
        // height as the expanded height. Unlike minimize, it sends no overlay:minimized event.
        Runnable expandToFullHeight = () -> localWebView.post(() -> {
            logOverlayState("expandToFullHeight BEFORE", overlayContainer, localWebView, params);

            minimized = false;
            overlayBackground.setCornerRadius(dpToPx(overlayCornerRadiusDp));

            params.width = WindowManager.LayoutParams.MATCH_PARENT;

            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

            int currentScreenHeightPx = getScreenHeightPx();
            int safeTopPx = getSafeTopInsetPx();
            int safeBottomPx = getSafeBottomInsetPx();

            // For example, 2400 - 80 - 63 = 2257 px. Math.max keeps the height at least 1 even if
            // the insets cover the whole screen.
            params.height = Math.max(1, currentScreenHeightPx - safeTopPx - safeBottomPx);
            lastExpandedHeightPx = params.height;

            webLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            webLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            webLp.gravity = Gravity.TOP;
            localWebView.setLayoutParams(webLp);

            params.gravity = Gravity.TOP;
            params.x = 0;
            // Clamping the top inset itself gives the top inset, so the window starts just under
            // the status bar.
            params.y = clampY(safeTopPx, currentScreenHeightPx, params.height);

            updateOverlayLayout(overlayContainer, params);

            logOverlayState("expandToFullHeight AFTER updateViewLayout", overlayContainer, localWebView, params);

            localWebView.post(() -> logOverlayState("expandToFullHeight AFTER next-frame", overlayContainer, localWebView, params));

            applyTouchMode.run();

            overlayContainer.requestFocus();
            localWebView.requestFocus();
        });

        // The bridge receives the three layout callbacks and the WebView, so page scripts can
        // resize, minimize and expand the overlay.
        final WebAppInterface jsBridge =
                new WebAppInterface(
                        this,
                        resizeToggle,
                        minimize,
                        expandToFullHeight,
                        localWebView
                );

        // The page, and the select patch above, find the bridge as window.AndroidInterface.
        localWebView.addJavascriptInterface(jsBridge, "AndroidInterface");
        localWebView.setWebViewClient(new WebViewClient() {
            // Hosts equal to this name, or ending in "." plus it, stay inside the WebView.
            // Everything else goes to another app.
            final String INTERNAL_HOST = "localhost";

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i(TAG, "WEBVIEW_PAGE_STARTED | url=" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Marks the page ready, patches select elements, then flushes the phone,
                // direction, ended, answered and queued events in that order. The one-shot slots
                // send nothing on a later page finish, but pendingShowSend is not cleared here, so
                // overlay:showSend is sent again after each page finish while the flag stays true.
                super.onPageFinished(view, url);
                Log.i(TAG, "WEBVIEW_PAGE_FINISHED | url=" + url);
                webViewReady = true;
                injectSelectPickerPatch(view);
                dispatchPendingPhoneNumberToWebView();
                dispatchPendingCallDirectionToWebView();
                dispatchPendingCallEndedToWebView();
                dispatchPendingCallAnsweredToWebView();
                dispatchPendingOverlayEventsToWebView();
                if (pendingShowSend) {
                    dispatchShowSendToWebView();
                }
            }

            // Reads the service field, not the view passed in, so nothing is sent to a WebView
            // that has already been replaced or closed.
            private void dispatchShowSendToWebView() {
                WebView targetWebView = webView;
                if (targetWebView == null || !webViewReady) {
                    Log.w(TAG, "dispatchShowSendToWebView skipped | webViewNull=" + (targetWebView == null) + " | webViewReady=" + webViewReady);
                    return;
                }
                Log.i(TAG, "dispatchShowSend.js: window.dispatchEvent(new CustomEvent('overlay:showSend', {detail:{showSend:true}}));");
                postEvaluateJavascript(
                        targetWebView,
                        "window.dispatchEvent(new CustomEvent('overlay:showSend', {detail:{showSend:true}}));"
                );
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both overloads go through the same host check, so the result is the same on old
                // and new WebView versions.
                return handleNavigation(view, url != null ? Uri.parse(url) : null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleNavigation(view, request != null ? request.getUrl() : null);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Load errors are only logged and reported. The page is neither retried nor
                // closed.
                super.onReceivedError(view, request, error);
                try {
                    Log.e(TAG, "WEBVIEW_RECEIVED_ERROR"
                            + " | url=" + (request != null ? request.getUrl() : null)
                            + " | code=" + (error != null ? error.getErrorCode() : -1)
                            + " | desc=" + (error != null ? error.getDescription() : null));
                    Sentry.captureMessage("WEBVIEW_RECEIVED_ERROR");
                } catch (Throwable t) {
                    Log.e(TAG, "WEBVIEW_RECEIVED_ERROR logging failed", t);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                try {
                    Log.e(TAG, "WEBVIEW_HTTP_ERROR"
                            + " | url=" + (request != null ? request.getUrl() : null)
                            + " | status=" + (errorResponse != null ? errorResponse.getStatusCode() : -1)
                            + " | reason=" + (errorResponse != null ? errorResponse.getReasonPhrase() : null));
                    Sentry.captureMessage("WEBVIEW_HTTP_ERROR");
                } catch (Throwable t) {
                    Log.e(TAG, "WEBVIEW_HTTP_ERROR logging failed", t);
                }
            }

            // Returning false lets the WebView load the URI itself, and true means another app
            // took it. A URI with no host, such as a file URI, is not internal, so it is also
            // handed to ACTION_VIEW. If no app can open it, false lets the WebView try.
            private boolean handleNavigation(WebView view, Uri uri) {
                if (uri == null) return false;

                String host = uri.getHost();
                if (host != null && (host.equals(INTERNAL_HOST) || host.endsWith("." + INTERNAL_HOST))) {
                    Log.i(TAG, "handleNavigation internal | uri=" + uri);
                    return false;
                }

                // NEW_TASK is needed because the context belongs to a service, not an activity.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    Log.i(TAG, "handleNavigation external | uri=" + uri);
                    view.getContext().startActivity(intent);
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "Nem sikerült megnyitni az URL-t: " + uri, e);
                    Sentry.captureException(e);
                    return false;
                }
            }
        });

        // The page comes from the app's assets, and call data goes in the query. The query is
        // written only if phone or direction is present. A start with only a callId or forceClose
        // therefore loads the bare page without showCloseBtn or showSend. For example, phone "+36
        // 1", direction incoming and callId abc give
        // ?phone=%2B36%201&direction=incoming&callId=abc&showCloseBtn=true&showSend=true.
        String baseUrl = "file:///android_asset/public/tracker.html";
        String phoneEncoded = (phoneNumber == null) ? "" : Uri.encode(phoneNumber);
        String directionEncoded = (callDirection == null) ? "" : Uri.encode(callDirection);
        String callIdEncoded = (callId != null && !callId.isEmpty()) ? Uri.encode(callId) : "";
        Log.i(TAG, "Kukucs" + forceClose);
        StringBuilder sb = new StringBuilder(baseUrl);

        if (!phoneEncoded.isEmpty() || !directionEncoded.isEmpty()) {
            sb.append("?");
            boolean added = false;
            if (!phoneEncoded.isEmpty()) {
                sb.append("phone=").append(phoneEncoded);
                added = true;
            }
            if (!directionEncoded.isEmpty()) {
                if (added) sb.append("&");
                sb.append("direction=").append(directionEncoded);
                added = true;
            }

            if (!callIdEncoded.isEmpty()) {
                if (added) sb.append("&");
                sb.append("callId=").append(callIdEncoded);
                added = true;
                sb.append("&showCloseBtn=true");
                sb.append("&showSend=true");
            }

            // forceClose without a callId also shows the close and send buttons. With a callId
            // they were already added above, so they are not repeated.
            if (forceClose && callIdEncoded.isEmpty()) {
                if (added) sb.append("&");
                sb.append("showCloseBtn=").append(forceClose);
                sb.append("&showSend=true");
            }
        }

        String finalUrl = sb.toString();
        Log.i(TAG, "showOverlay LOAD_URL | url=" + finalUrl);
        // Loading starts before the window is added. onPageFinished can only flush once
        // webViewReady is set, whichever finishes first.
        localWebView.loadUrl(finalUrl);

        // The WebView is added first and the drag strip second, so the strip sits on top and gets
        // touches in its area before the page does.
        overlayContainer.addView(localWebView, webLp);

        FrameLayout.LayoutParams handleLp =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dpToPx(60)
                );
        handleLp.gravity = Gravity.TOP;
        overlayContainer.addView(dragHandle, handleLp);

        // Both layout listeners only log the new and old sizes, so a maintainer can see what the
        // window manager actually applied after each change.
        overlayContainer.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            WindowManager.LayoutParams windowLp = lp instanceof WindowManager.LayoutParams ? (WindowManager.LayoutParams) lp : null;
            logOverlayState("overlayContainer onLayoutChange new=" + (right - left) + "x" + (bottom - top)
                    + " old=" + (oldRight - oldLeft) + "x" + (oldBottom - oldTop), overlayContainer, localWebView, windowLp);
        });

        localWebView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            ViewGroup.LayoutParams lp = overlayContainer.getLayoutParams();
            WindowManager.LayoutParams windowLp = lp instanceof WindowManager.LayoutParams ? (WindowManager.LayoutParams) lp : null;
            logOverlayState("webView onLayoutChange new=" + (right - left) + "x" + (bottom - top)
                    + " old=" + (oldRight - oldLeft) + "x" + (oldBottom - oldTop), overlayContainer, localWebView, windowLp);
        });

        // The fields are set before addView, so closeOverlayNow in the failure branch can find and
        // destroy the new WebView.
        webView = localWebView;
        overlayRoot = overlayContainer;

        try {
            // This fails when overlay permission is missing or the window token is rejected. The
            // half-built overlay is then cleaned up and the service stops.
            windowManager.addView(overlayContainer, params);
            Log.i(TAG, "showOverlay ADD_VIEW_OK");
        } catch (Throwable t) {
            Log.e(TAG, "showOverlay ADD_VIEW_FAILED", t);
            Sentry.captureException(t);
            closeOverlayNow(false);
            stopSelf();
            return;
        }

        // Back key releases are passed to the page as an app:backButton event and consumed, so the
        // page decides what back means.
        overlayContainer.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                Log.d("BACK_DEBUG", "OVERLAY onKey BACK");

                if (webView != null) {
                    postEvaluateJavascript(
                            webView,
                            "console.log('BACK_DEBUG overlay dispatch'); " +
                                    "window.dispatchEvent(new Event('app:backButton'));"
                    );
                }
                return true;
            }
            return false;
        });

        overlayContainer.requestFocus();
        localWebView.requestFocus();

        logOverlayState("showOverlay AFTER addView", overlayContainer, localWebView, params);
        localWebView.post(() -> logOverlayState("showOverlay AFTER first layout", overlayContainer, localWebView, params));

        // Touches in the left 50 dp and right 100 dp of the strip are not taken and pass to the
        // page below, so controls in those corners keep working.
        final int dragExcludeLeftPx = dpToPx(50);
        final int dragExcludeRightPx = dpToPx(100);
        dragHandle.setOnTouchListener(new View.OnTouchListener() {
            private int initialY;
            private float initialTouchY;
            private boolean isDragging;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The zone check runs for every event, not only on down. A drag that slides into
                // an excluded zone stops moving for those events.
                if (event.getX() <= dragExcludeLeftPx
                        || event.getX() >= v.getWidth() - dragExcludeRightPx) {
                    return false;
                }

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // The window position and raw screen coordinate are captured at the start.
                        // Each move is applied as an offset from them, which keeps the drag smooth
                        // while the window itself moves.
                        initialY = params.y;
                        initialTouchY = event.getRawY();
                        isDragging = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dy = event.getRawY() - initialTouchY;
                        if (!isDragging && Math.abs(dy) > touchSlop) {
                            isDragging = true;
                        }
                        if (isDragging) {
                            int screenHeightPx = getScreenHeightPx();
                            params.x = 0;
                            params.y = clampY(initialY + (int) dy, screenHeightPx, params.height);
                            try {
                                windowManager.updateViewLayout(overlayContainer, params);
                            } catch (Exception e) {
                                Log.w(TAG, "dragHandle updateViewLayout failed", e);
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        return true;
                }
                return true;
            }
        });

        // The new overlay always starts expanded, so the touch mode is set to the drag strip.
        minimized = false;
        applyTouchMode.run();

        overlayContainer.requestFocus();
        localWebView.requestFocus();
    }

    /**
     * Resets an attached overlay to the default height, centered and focusable, and forgets any
     * page-requested size by overwriting the remembered expanded height. Like
     * restoreOverlayForIncomingCall, it does nothing when the root's params are not window params.
     */
    private void applyDefaultOverlaySize(View overlayContainer, WebView web) {
        if (overlayContainer == null || web == null) {
            return;
        }

        ViewGroup.LayoutParams rootLayoutParams = overlayContainer.getLayoutParams();
        if (!(rootLayoutParams instanceof WindowManager.LayoutParams)) {
            return;
        }
        WindowManager.LayoutParams rootLp = (WindowManager.LayoutParams) rootLayoutParams;

        logOverlayState("applyDefaultOverlaySize BEFORE", overlayContainer, web, rootLp);

        rootLp.width = WindowManager.LayoutParams.MATCH_PARENT;
        rootLp.height = dpToPx(defaultHeight);
        lastExpandedHeightPx = rootLp.height;
        rootLp.gravity = Gravity.TOP;
        rootLp.x = 0;
        rootLp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        rootLp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

        int screenHeightPx = getScreenHeightPx();
        rootLp.y = clampY((screenHeightPx - rootLp.height) / 2, screenHeightPx, rootLp.height);

        ViewGroup.LayoutParams webLayoutParams = web.getLayoutParams();
        if (webLayoutParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams webLp = (FrameLayout.LayoutParams) webLayoutParams;
            webLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            webLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            webLp.gravity = Gravity.TOP;
            web.setLayoutParams(webLp);
        }

        updateOverlayLayout(overlayContainer, rootLp);
        logOverlayState("applyDefaultOverlaySize AFTER updateViewLayout", overlayContainer, web, rootLp);

        web.post(() -> logOverlayState("applyDefaultOverlaySize AFTER next-frame", overlayContainer, web, rootLp));

        overlayContainer.requestFocus();
        web.requestFocus();
    }

    // ---- util ----

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel. For example, 307 dp at density 2.75 is 844.25, which gives
        // 844.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Restarts the 30-minute close each time it is called. An in-process Handler timer and an
     * alarm are armed together, and whichever fires first closes the overlay. The Handler path
     * calls closeOverlayNow(true), which also cancels the alarm, and the alarm sends ACTION_CLOSE,
     * whose branch cancels the timer.
     */
    private void scheduleCallEndedAutoClose() {
        Log.i(TAG, "scheduleCallEndedAutoClose | delayMs=" + CALL_ENDED_AUTO_CLOSE_DELAY_MS);
        cancelCallEndedAutoClose();

        Runnable closeRunnable = () -> {
            callEndedAutoCloseRunnable = null;

            // If the overlay is already gone, there is nothing to close, and the service is left
            // as it is.
            if (overlayRoot == null && webView == null) {
                return;
            }

            Log.w(TAG, "Auto-closing overlay after callEnded timeout");
            Sentry.captureMessage("AUTO_CLOSE_OVERLAY_AFTER_CALL_ENDED_TIMEOUT");
            closeOverlayNow(true);
        };

        callEndedAutoCloseRunnable = closeRunnable;
        mainHandler.postDelayed(closeRunnable, CALL_ENDED_AUTO_CLOSE_DELAY_MS);
        scheduleCallEndedAutoCloseAlarm();
    }

    private void cancelCallEndedAutoClose() {
        Log.i(TAG, "cancelCallEndedAutoClose");
        if (callEndedAutoCloseRunnable != null) {
            mainHandler.removeCallbacks(callEndedAutoCloseRunnable);
            callEndedAutoCloseRunnable = null;
        }
        cancelCallEndedAutoCloseAlarm();
    }

    /**
     * The same request code, component and action produce the same PendingIntent identity each
     * time, so the cancel path can find the one that was scheduled.
     */
    private PendingIntent buildCallEndedAutoClosePendingIntent(int flags) {
        Intent intent = new Intent(this, OverlayService.class);
        intent.setAction(ACTION_CLOSE);

        return PendingIntent.getService(
                this,
                AUTO_CLOSE_ALARM_REQUEST_CODE,
                intent,
                flags
        );

    }

    private void scheduleCallEndedAutoCloseAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.w(TAG, "scheduleCallEndedAutoCloseAlarm skipped because alarmManager is null");
            return;
        }

        PendingIntent pendingIntent = buildCallEndedAutoClosePendingIntent(
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Elapsed realtime is not affected by wall-clock changes and keeps counting during sleep,
        // and the WAKEUP type lets the alarm wake the device.
        long triggerAtMillis = SystemClock.elapsedRealtime() + CALL_ENDED_AUTO_CLOSE_DELAY_MS;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAtMillis,
                        pendingIntent
                );
            } else {
                alarmManager.setExact(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAtMillis,
                        pendingIntent
                );
            }

            Log.i(TAG, "scheduleCallEndedAutoCloseAlarm OK | triggerAtMs=" + triggerAtMillis);
        } catch (SecurityException e) {
            // Exact alarms can be refused without the exact-alarm permission. The inexact fallback
            // may fire later than 30 minutes.
            Log.w(TAG, "Exact alarm denied, falling back to inexact alarm", e);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAtMillis,
                        pendingIntent
                );
            } else {
                alarmManager.set(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAtMillis,
                        pendingIntent
                );
            }
        }
    }

    private void cancelCallEndedAutoCloseAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.w(TAG, "cancelCallEndedAutoCloseAlarm skipped because alarmManager is null");
            return;
        }

        // NO_CREATE returns null when no such PendingIntent exists, so cancelling never creates
        // one just to throw it away.
        PendingIntent pendingIntent = buildCallEndedAutoClosePendingIntent(
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
        );

        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent too makes the next NO_CREATE lookup return null until a
            // new alarm is scheduled.
            pendingIntent.cancel();
            Log.i(TAG, "cancelCallEndedAutoCloseAlarm OK");
        } else {
            Log.i(TAG, "cancelCallEndedAutoCloseAlarm | no existing pendingIntent");
        }
    }

    /**
     * Cancels the auto-close, then on the main thread resets every pending value and the event-id
     * memory, removes the window and destroys the WebView. With stopService true it also leaves
     * the foreground and stops. With false the service stays alive for a rebuild, or because it is
     * already being destroyed.
     */
    private void closeOverlayNow(boolean stopService) {
        Log.i(TAG, "closeOverlayNow"
                + " | stopService=" + stopService
                + " | overlayRootExists=" + (overlayRoot != null)
                + " | webViewExists=" + (webView != null));

        cancelCallEndedAutoClose();

        // The event-id memory is cleared too, so ids seen by a closed overlay do not block events
        // meant for the next one.
        Runnable cleanup = () -> {
            webViewReady = false;
            pendingPhoneNumber = null;
            pendingCallDirection = null;
            pendingCallEnded = false;
            pendingCallAnswered = false;
            pendingOverlayEvents.clear();
            recentlyDeliveredEventIds.clear();
            recentlyDeliveredEventIdOrder.clear();
            minimized = false;
            opened = false;
            lastExpandedHeightPx = -1;

            hideIme();

            if (overlayRoot != null) {
                View rootToRemove = overlayRoot;
                try {
                    // removeViewImmediate removes the window synchronously. If it throws, plain
                    // removeView is tried before the error is reported.
                    windowManager.removeViewImmediate(rootToRemove);
                    Log.i(TAG, "removeViewImmediate OK");
                } catch (Exception e) {
                    Log.w(TAG, "removeViewImmediate failed; falling back to removeView", e);
                    try {
                        windowManager.removeView(rootToRemove);
                        Log.i(TAG, "removeView OK");
                    } catch (Exception ex) {
                        Log.e(TAG, "removeView failed while closing overlay", ex);
                        Sentry.captureException(ex);
                    }
                }
                overlayRoot = null;
            }

            if (webView != null) {
                try {
                    // Loading is stopped before destroy, and each step is guarded separately, so a
                    // failure in one still lets the other run and the field be cleared.
                    webView.stopLoading();
                } catch (Throwable ignore) {
                }
                try {
                    webView.destroy();
                } catch (Throwable ignore) {
                }
                webView = null;
                Log.i(TAG, "webView destroyed");
            }

            if (stopService) {
                try {
                    stopForeground(true);
                    Log.i(TAG, "stopForeground OK");
                } catch (Throwable ignore) {
                }
                stopSelf();
                Log.i(TAG, "stopSelf called");
            }
        };

        // Teardown touches views and the window manager, so calls from other threads are posted to
        // the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cleanup.run();
        } else {
            mainHandler.post(cleanup);
        }
    }

    /**
     * An event waiting in the queue. Its detail is already normalized, so it can be put into the
     * script as it is.
     */
    private static final class QueuedOverlayEvent {
        final String eventName;
        final String detailJson;
        final String eventId;

        QueuedOverlayEvent(String eventName, String detailJson, String eventId) {
            this.eventName = eventName;
            this.detailJson = detailJson;
            this.eventId = eventId;
        }
    }

    /**
     * Uses closeOverlayNow(false) because the service is already being destroyed, so
     * stopForeground and stopSelf are not needed again. isRunning is cleared first, so other
     * components stop treating this instance as live.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        logOverlayPermissionState("onDestroy");
        logAppState("onDestroy");
        sentrySetOverlayContext("onDestroy");

        isRunning = false;
        cancelCallEndedAutoClose();
        closeOverlayNow(false);
        super.onDestroy();
    }
}
