/*
 * Robolectric tests of OverlayService driven by start intents. They cover whether an incoming call
 * may open the floating WebView window, what URL and scripts the page receives, and how repeat
 * starts, custom events, call-ended alarms and close requests behave. They also check how the page
 * and touch input resize and move the window. RecordingWebView, installed as a shadow, records
 * every evaluated script so tests can count them by marker text.
 */
package hu.dh.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class OverlayServiceTest {
    private static final String NUMBER = "+36301234567";
    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = DatabaseHelper.getInstance(app);
    /**
     * Kept across start calls within a test so later intents reach the same service instance; null
     * makes the next start build a fresh one.
     */
    private ServiceController<OverlayService> controller;

    @Before
    public void setUp() throws Exception {
        RecordingWebView.SCRIPTS.clear();
        // The baseline lets an incoming call on slot 0 pass: overlay permission, a stored token,
        // slot 0 enabled, plus one blacklisted number for the refusal case.
        ShadowSettings.setCanDrawOverlays(true);
        db.executeUpdate("INSERT INTO config (name, value) VALUES ('token', 'secret')");
        db.executeUpdate("INSERT INTO sim (slot, enabled) VALUES (0, 1)");
        db.executeUpdate("INSERT INTO blacklist (phone) VALUES ('+36309999999')");
    }

    @After
    public void tearDown() throws Exception {
        TrackerTestSupport.resetProcessState();
    }

    private static Intent action(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), OverlayService.class).setAction(action);
    }

    private OverlayService start(Intent intent) {
        // The first start builds and creates the service; later ones reuse the controller with the
        // new intent, like a second startService on a running service. Idling runs whatever the
        // command posted to the main looper.
        controller = controller == null ? Robolectric.buildService(OverlayService.class, intent).create()
                : controller.withIntent(intent);
        controller.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static WindowManager.LayoutParams window() {
        // The overlay is expected to be the only window, so index 0 is its root view.
        return (WindowManager.LayoutParams) TrackerTestSupport.windows().get(0).getLayoutParams();
    }

    private static WebAppInterface androidInterface(WebView webView) {
        return (WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidInterface");
    }

    /**
     * A full close means the window is removed, the WebView destroyed and the service stopped by
     * itself.
     */
    private void assertClosed(OverlayService service, WebView webView) {
        assertTrue(TrackerTestSupport.windows().isEmpty());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private void assertRefused(Intent intent) {
        // A separate controller leaves the shared one untouched. A refused start adds no window
        // and stops itself, and destroy releases it before the next case.
        ServiceController<OverlayService> refused = Robolectric.buildService(OverlayService.class, intent).create();
        refused.startCommand(0, 1);
        assertTrue(TrackerTestSupport.windows().isEmpty());
        assertTrue(shadowOf(refused.get()).isStoppedBySelf());
        refused.destroy();
    }

    @Test
    public void overlayShowsTheCall() {
        start(TrackerTestSupport.incoming(NUMBER).putExtra("callAnswered", true));
        WindowManager.LayoutParams params = window();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        // Initial window: 307 high, with y = (470 - 307) / 2 = 81, and the number URL-encoded with
        // + as %2B.
        assertEquals(307, params.height);
        assertEquals((470 - 307) / 2, params.y);
        assertEquals("file:///android_asset/public/tracker.html?phone=%2B36301234567&direction=incoming",
                shadowOf(TrackerTestSupport.overlayWebView()).getLastLoadedUrl());
        // No script runs until the page reports it finished loading.
        assertTrue(RecordingWebView.SCRIPTS.isEmpty());

        TrackerTestSupport.pageFinished();
        // After load the select patch runs first. Then come one setPhone carrying the number, one
        // setCallDirection, and one callAnswered from the extra.
        assertTrue(RecordingWebView.SCRIPTS.get(0).contains("__dhSelectPatchApplied"));
        assertEquals(1, RecordingWebView.count("overlay:setPhone"));
        assertTrue(RecordingWebView.SCRIPTS.get(1).contains(NUMBER));
        assertEquals(1, RecordingWebView.count("overlay:setCallDirection"));
        assertEquals(1, RecordingWebView.count("overlay:callAnswered"));
    }

    @Test
    public void overlayIsRefusedWithoutPermissionTokenEnabledSimOrNumber() throws Exception {
        // Each refusal lacks one condition: overlay permission, an allowed number (this one is
        // blacklisted), an enabled slot (slot 1), any number, and finally the token row.
        ShadowSettings.setCanDrawOverlays(false);
        assertRefused(TrackerTestSupport.incoming(NUMBER));
        ShadowSettings.setCanDrawOverlays(true);
        assertRefused(TrackerTestSupport.incoming("+36309999999"));
        assertRefused(TrackerTestSupport.incoming(NUMBER).putExtra("callSlotId", 1));
        assertRefused(TrackerTestSupport.incoming(null));
        db.executeUpdate("DELETE FROM config WHERE name = 'token'");
        assertRefused(TrackerTestSupport.incoming(NUMBER));
    }

    @Test
    public void slotComesFromFreshRingingOrTheOnlySim() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SubscriptionManager sm = app.getSystemService(SubscriptionManager.class);
        TelephonyManager sim2 = Shadow.newInstanceOf(TelephonyManager.class);
        shadowOf(app.getSystemService(TelephonyManager.class)).setTelephonyManagerForSubscriptionId(22, sim2);
        shadowOf(sm).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(22).setSimSlotIndex(1).buildSubscriptionInfo());
        // callSlotId -1 leaves the slot to the service; with two active SIMs and nothing ringing,
        // the call is refused.
        Intent noSlot = TrackerTestSupport.incoming(NUMBER).putExtra("callSlotId", -1);
        assertRefused(noSlot);

        CallStateMonitor.start(app);
        // Fresh ringing on subscription 22 points at slot 1, which is not enabled, so the call is
        // still refused.
        shadowOf(sim2).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertRefused(noSlot);

        CallStateMonitor.stop(app);
        // With the monitor stopped, a single active SIM in slot 1 is refused and a single one in
        // slot 0 opens the window.
        shadowOf(sm).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(22).setSimSlotIndex(1).buildSubscriptionInfo());
        assertRefused(noSlot);
        shadowOf(sm).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).buildSubscriptionInfo());
        start(noSlot);
        assertEquals(1, TrackerTestSupport.windows().size());
    }

    @Test
    public void cachedNumberServesAnIncomingCallAndTheSameNumberTwiceIsDropped() {
        // A number cached with the current time supplies the number when the intent carries none.
        app.getSharedPreferences("tracker", Context.MODE_PRIVATE).edit()
                .putString("lastIncomingNumber", NUMBER)
                .putLong("lastIncomingTimestamp", System.currentTimeMillis()).commit();
        start(TrackerTestSupport.incoming(null));
        WebView webView = TrackerTestSupport.pageFinished();
        assertEquals(1, RecordingWebView.count("overlay:setPhone"));

        // The same number again keeps the WebView and sends neither resetState nor a second
        // setPhone.
        start(TrackerTestSupport.incoming(NUMBER));
        assertSame(webView, TrackerTestSupport.overlayWebView());
        assertEquals(0, RecordingWebView.count("overlay:resetState"));
        assertEquals(1, RecordingWebView.count("overlay:setPhone"));
    }

    @Test
    public void secondStartResetsAHealthyOverlayAndACallIdRebuildsIt() {
        start(TrackerTestSupport.incoming(NUMBER));
        WebView first = TrackerTestSupport.pageFinished();
        // Cleared so index 0 below is the second start's first script.
        RecordingWebView.SCRIPTS.clear();

        start(TrackerTestSupport.incoming("+36307777777"));
        // The clock is advanced 200 ms before checking. The same WebView then gets resetState
        // first and the new number next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertSame(first, TrackerTestSupport.overlayWebView());
        assertTrue(RecordingWebView.SCRIPTS.get(0).contains("overlay:resetState"));
        assertTrue(RecordingWebView.SCRIPTS.get(1).contains("+36307777777"));

        // With a callId the old WebView is destroyed and a single window remains. The new URL adds
        // callId=42, showCloseBtn=true and showSend=true, here with callAnswered also set.
        start(TrackerTestSupport.incoming("+36308888888").putExtra("callId", "42").putExtra("callAnswered", true));
        // Cleared before load so the counts below come only from the rebuilt page.
        RecordingWebView.SCRIPTS.clear();
        WebView rebuilt = TrackerTestSupport.overlayWebView();
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertEquals(1, TrackerTestSupport.windows().size());
        assertEquals("file:///android_asset/public/tracker.html?phone=%2B36308888888&direction=incoming"
                + "&callId=42&showCloseBtn=true&showSend=true", shadowOf(rebuilt).getLastLoadedUrl());
        TrackerTestSupport.pageFinished();
        assertEquals(1, RecordingWebView.count("overlay:showSend"));
        assertEquals(1, RecordingWebView.count("overlay:callAnswered"));
    }

    @Test
    public void customEventsWaitForThePageAndRepeatsAreDropped() {
        // An event with no overlay is refused outright.
        assertRefused(action(OverlayService.ACTION_DISPATCH_EVENT).putExtra(OverlayService.EXTRA_EVENT_NAME, "crm:x"));
        start(TrackerTestSupport.incoming(NUMBER));
        // Events sent before load are held. The second one reuses id e1 and is dropped, so detail
        // {"id":6} never appears.
        start(action(OverlayService.ACTION_DISPATCH_EVENT).putExtra(OverlayService.EXTRA_EVENT_NAME, "crm:saved")
                .putExtra(OverlayService.EXTRA_EVENT_DETAIL_JSON, "{\"id\": 5}").putExtra(OverlayService.EXTRA_EVENT_ID, "e1"));
        start(action(OverlayService.ACTION_DISPATCH_EVENT).putExtra(OverlayService.EXTRA_EVENT_NAME, "crm:saved")
                .putExtra(OverlayService.EXTRA_EVENT_DETAIL_JSON, "{\"id\": 6}").putExtra(OverlayService.EXTRA_EVENT_ID, "e1"));
        start(action(OverlayService.ACTION_DISPATCH_EVENT).putExtra(OverlayService.EXTRA_EVENT_NAME, "crm:bad")
                .putExtra(OverlayService.EXTRA_EVENT_DETAIL_JSON, "{oops"));
        start(action(OverlayService.ACTION_DISPATCH_EVENT).putExtra(OverlayService.EXTRA_EVENT_NAME, "crm:ping")
                .putExtra(OverlayService.EXTRA_EVENT_DETAIL_JSON, "\"saved\""));
        assertTrue(RecordingWebView.SCRIPTS.isEmpty());

        // After load, queued events follow the page's setup scripts (hence index > 0) in arrival
        // order. Detail JSON is re-serialised compactly, invalid JSON becomes null, and a JSON
        // string stays a string.
        TrackerTestSupport.pageFinished();
        int saved = RecordingWebView.SCRIPTS.indexOf("window.dispatchEvent(new CustomEvent(\"crm:saved\",{detail:{\"id\":5}}));");
        assertTrue(saved > 0);
        assertEquals("window.dispatchEvent(new CustomEvent(\"crm:bad\",{detail:null}));", RecordingWebView.SCRIPTS.get(saved + 1));
        assertEquals("window.dispatchEvent(new CustomEvent(\"crm:ping\",{detail:\"saved\"}));", RecordingWebView.SCRIPTS.get(saved + 2));
        assertFalse(String.join("", RecordingWebView.SCRIPTS).contains("\"id\":6"));
    }

    @Test
    public void callEndedClosesTheOverlayAfterThirtyMinutesUnlessANewCallStarts() {
        OverlayService service = start(TrackerTestSupport.incoming(NUMBER));
        WebView webView = TrackerTestSupport.pageFinished();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);

        // CALL_ENDED sends callEnded and sets an alarm 30 × 60,000 = 1,800,000 ms after the
        // current elapsed realtime.
        start(action(OverlayService.ACTION_CALL_ENDED));
        assertEquals(1, RecordingWebView.count("overlay:callEnded"));
        assertEquals(SystemClock.elapsedRealtime() + 30 * 60_000L, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
        // A new incoming call cancels that alarm, so 31 minutes later the window is still there.
        start(TrackerTestSupport.incoming("+36307777777"));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        assertEquals(1, TrackerTestSupport.windows().size());

        start(action(OverlayService.ACTION_CALL_ENDED));
        // The alarm's PendingIntent carries ACTION_CLOSE; advancing the clock 30 minutes fires it
        // and the overlay closes fully.
        assertEquals(OverlayService.ACTION_CLOSE,
                shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertClosed(service, webView);
    }

    @Test
    public void callEndedOrAnsweredWithoutAnOverlayStopsTheService() {
        // Without an overlay, both call events end in a self-stop with no window.
        assertRefused(action(OverlayService.ACTION_CALL_ENDED));
        assertRefused(action(OverlayService.ACTION_CALL_ANSWERED));
    }

    @Test
    public void closeFromTheIntentThePageOrANullIntent() {
        OverlayService service = start(TrackerTestSupport.incoming(NUMBER));
        WebView webView = TrackerTestSupport.overlayWebView();
        start(action(OverlayService.ACTION_CLOSE));
        assertClosed(service, webView);

        service = start(TrackerTestSupport.incoming("+36307777777"));
        webView = TrackerTestSupport.overlayWebView();
        // closeOverlay returns true and issues a new service start, which is fed back to the
        // service on the next line.
        assertTrue(androidInterface(webView).closeOverlay());
        start(shadowOf(app).getNextStartedService());
        assertClosed(service, webView);

        // The previous service stopped itself, so a fresh one is built. A null intent, which
        // Android can pass when it restarts a service, also closes it.
        controller = null;
        service = start(TrackerTestSupport.incoming(NUMBER));
        webView = TrackerTestSupport.overlayWebView();
        service.onStartCommand(null, 0, 2);
        assertClosed(service, webView);
    }

    @Test
    public void pageResizesMinimizesAndExpandsTheWindow() {
        start(TrackerTestSupport.incoming(NUMBER));
        WebView webView = TrackerTestSupport.pageFinished();
        WebAppInterface page = androidInterface(webView);

        // resize(80) yields a window 120 high.
        page.resize(80);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(120, window().height);

        // Minimizing yields a 70 × 70 non-focusable window and an event marked programmatic and
        // not user-initiated.
        page.minimize(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(70, window().height);
        assertEquals(70, window().width);
        assertTrue((window().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        assertTrue(last().contains("minimized:true,source:\"programmatic\",userInitiated:false"));

        // A tap (down then up) on the minimized WebView restores height 120 and reports user_tap.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(120, window().height);
        assertTrue(last().contains("minimized:false,source:\"user_tap\",userInitiated:true"));

        // Full height is 470 - 24 - 48 = 398, with the top at y 24.
        page.expandToFullHeight();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(470 - 24 - 48, window().height);
        assertEquals(24, window().y);
    }

    @Test
    public void dragOnTheHandleMovesTheWindowWithinTheScreen() {
        start(TrackerTestSupport.incoming(NUMBER));
        // The drag handle is the second child of the window's root view.
        View handle = ((ViewGroup) TrackerTestSupport.windows().get(0)).getChildAt(1);
        int startY = window().y;
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // A 20-pixel move down shifts y by 20. A move to 400 is clamped at 470 - 48 - 307 = 115.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 30, 0));
        assertEquals(startY + 20, window().y);
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 400, 0));
        assertEquals(470 - 48 - 307, window().y);
    }

    @Test
    public void backKeyOnTheOverlayReachesThePage() {
        start(TrackerTestSupport.incoming(NUMBER));
        TrackerTestSupport.pageFinished();
        // A back key released on the overlay window reaches the page as an app:backButton script.
        TrackerTestSupport.windows().get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(last());
        assertTrue(last().contains("app:backButton"));
    }

    private static String last() {
        // Throws when nothing was recorded, so callers use it only after a script is expected.
        return RecordingWebView.SCRIPTS.get(RecordingWebView.SCRIPTS.size() - 1);
    }
}
