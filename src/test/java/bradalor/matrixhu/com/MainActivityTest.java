package bradalor.matrixhu.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The host's part: an installed, recent system WebView, which Capacitor's bridge checks. */
    @Before
    public void installWebView() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    @Test
    public void appStartLoadsThePageAndBackPressReachesTheCallback() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = activity.getBridge().getWebView();
        String loaded = shadowOf(webView).getLastLoadedUrl();
        System.out.println("MainActivity started; bridge loaded " + loaded + " with plugins "
                + activity.getBridge().getPlugin("Tracker"));
        assertEquals("https://localhost", loaded);

        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("__overlayBackHandler"));
        assertFalse(activity.isFinishing());
    }
}
