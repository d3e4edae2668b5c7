package hu.dh.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.util.List;

import bradalor.matrixhu.com.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** Plays the host's part for the tests and clears the library's process-wide state between them. */
final class TrackerTestSupport {
    private TrackerTestSupport() {}

    static void resetProcessState() throws Exception {
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        DatabaseHelper helper = (DatabaseHelper) instance.get(null);
        if (helper != null) helper.close();
        instance.set(null, null);
        Field lastState = CallStateReceiver.class.getDeclaredField("lastState");
        lastState.setAccessible(true);
        lastState.set(null, TelephonyManager.EXTRA_STATE_IDLE);
        CallStateMonitor.stop(RuntimeEnvironment.getApplication());
        Field running = OverlayService.class.getDeclaredField("isRunning");
        running.setAccessible(true);
        running.set(null, false);
    }

    static final String SETTINGS = "{\"url\":\"https://crm.example/calls\",\"autoOpenOnCall\":true,"
            + "\"token\":\"secret\",\"simSlots\":[0],\"blacklist\":[\" +36309999999 \"]}";

    /** Stores settings as the app's page does: MainActivity started, the Tracker plugin called. */
    static void saveSettings(String settingsJson) throws Exception {
        callPlugin(launchApp(), "saveSettings", settingsJson);
    }

    /** An installed system WebView, which Capacitor's bridge checks for. */
    static MainActivity launchApp() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Calls a Tracker plugin method as the page does, through Capacitor's androidBridge. */
    static String callPlugin(MainActivity activity, String method, String optionsJson) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        String callbackId = String.valueOf(System.nanoTime());
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"Tracker\","
                        + "\"methodName\":\"" + method + "\",\"options\":" + optionsJson + "}");
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains(callbackId)) return js;
            Thread.sleep(10);
        }
        throw new AssertionError("no answer from the plugin");
    }

    /** A phone with one SIM (slot 0, the default) and READ_PHONE_STATE granted. */
    static void oneSim() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                        .setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
        ShadowSubscriptionManager.setDefaultSubscriptionId(1);
    }

    /** The windows added through the WindowManager, as the overlay adds its own. */
    static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** The WebView of the newest window, where the overlay puts its page. */
    static WebView overlayWebView() {
        List<View> windows = windows();
        return (WebView) ((ViewGroup) windows.get(windows.size() - 1)).getChildAt(0);
    }

    /** The start that CallStateReceiver gives OverlayService for a call ringing on slot 0. */
    static Intent incoming(String phone) {
        return new Intent(RuntimeEnvironment.getApplication(), OverlayService.class)
                .putExtra("url", "https://crm.example/calls").putExtra("phoneNumber", phone)
                .putExtra("callDirection", "incoming").putExtra("callSlotId", 0);
    }

    /** Plays the overlay page finishing its load, as the WebView reports it to the service. */
    static WebView pageFinished() {
        WebView webView = overlayWebView();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        return webView;
    }

    static Intent phoneState(String state, String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }
}
