package bradalor.matrixhu.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A plugin as Capacitor's bridge holds them, to see what the bridge hands on. */
    @CapacitorPlugin(name = "IntentRecorder")
    public static class IntentRecorder extends Plugin {
        /**
         * Static because the bridge creates the plugin instance itself, leaving the test no
         * reference to read from.
         */
        static Intent last;

        @Override
        protected void handleOnNewIntent(Intent intent) {
            last = intent;
        }
    }

    /** The host's part: an installed, recent system WebView, which Capacitor's bridge checks. */
    @Before
    public void installWebView() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Cleared so an intent recorded earlier can't satisfy this test's assertions.
        IntentRecorder.last = null;
    }

    private static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        // Registered before setup(), which runs onCreate, where the bridge is built with the
        // registered plugins.
        controller.get().registerPlugin(IntentRecorder.class);
        return controller.setup();
    }

    @Test
    public void appStartLoadsThePageAndBackPressReachesTheCallback() {
        // Built without launch, so only the bridge's own plugins are present here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        String loaded = shadowOf(webView).getLastLoadedUrl();
        // Diagnostic output only, though it also fails if no plugin named Tracker is registered.
        System.out.println("MainActivity started; bridge loaded " + loaded + " with plugin Tracker: "
                + activity.getBridge().getPlugin("Tracker").getInstance().getClass().getName());
        assertEquals("https://localhost", loaded);

        // Idling the main looper runs the back callback. A script naming __overlayBackHandler is
        // expected, and the activity stays open because the page has not answered.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("__overlayBackHandler"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void routeExtraBecomesADeepLinkOnLaunchAndOnNewIntent() {
        ActivityController<MainActivity> controller = launch(
                new Intent(Intent.ACTION_MAIN).putExtra("route", "calls/5"));
        assertEquals(Intent.ACTION_VIEW, controller.get().getIntent().getAction());
        assertEquals(Uri.parse("bradalor://open/calls/5"), controller.get().getIntent().getData());
        assertEquals(Uri.parse("bradalor://open/calls/5"), IntentRecorder.last.getData());

        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("route", " /x "));
        assertEquals(Uri.parse("bradalor://open/x"), controller.get().getIntent().getData());
        assertEquals(Uri.parse("bradalor://open/x"), IntentRecorder.last.getData());
    }

    @Test
    public void blankRouteAndOtherSchemesAreLeftAlone() {
        // A route of only spaces leaves the intent as MAIN with no data.
        ActivityController<MainActivity> controller = launch(
                new Intent(Intent.ACTION_MAIN).putExtra("route", "  "));
        assertEquals(Intent.ACTION_MAIN, controller.get().getIntent().getAction());
        assertNull(controller.get().getIntent().getData());

        controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("bradalor://open/calls")));
        assertEquals(Intent.ACTION_VIEW, IntentRecorder.last.getAction());
        controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("https://example.org/")));
        assertEquals(Intent.ACTION_SEND, IntentRecorder.last.getAction());
    }

    @Test
    public void backPressFinishesUnlessThePageHandledIt() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        WebView webView = activity.getBridge().getWebView();

        ValueCallback<String> answer = pressBack(activity, webView);
        // evaluateJavascript returns the result JSON-encoded, so a page returning the string
        // handled arrives as "\"handled\"" and keeps the activity open.
        answer.onReceiveValue("\"handled\"");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        answer = pressBack(activity, webView);
        // Any other answer, here the unquoted word, lets the back press finish the activity.
        answer.onReceiveValue("handled");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        ValueCallback<String> next = pressBack(activity, webView);
        assertNotNull(next);
        // A later press still reaches the page with a fresh callback.
        assertTrue(next != answer);
    }

    private static ValueCallback<String> pressBack(MainActivity activity, WebView webView) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascriptCallback();
    }
}
