package bradalor.matrixhu.com;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Kept as a field so that fallbackToDefaultBack can disable and re-enable it; it is assigned
     * in onCreate, which must run before any fallback.
     */
    private OnBackPressedCallback backCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launch intent is rewritten in place, so later getIntent() calls see the route as
        // view data.
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            rewriteIntentDataFromRouteExtra(launchIntent);
        }

        // Created enabled and registered with this activity as lifecycle owner, so it receives
        // back presses while the activity is started.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Log.d("BACK_DEBUG", "ANDROID back pressed");

                // Without a bridge or WebView there is no JavaScript handler to ask, so the
                // default back behaviour runs at once.
                if (bridge == null || bridge.getWebView() == null) {
                    Log.d("BACK_DEBUG", "bridge/webview missing -> fallback");
                    fallbackToDefaultBack();
                    return;
                }

                // The script returns 'handled' only when the overlay flag is strictly true, the
                // handler is a function and it returns exactly true; every other path, including a
                // thrown error, returns 'default'.
                String js =
                        "(function() {" +
                                "console.log('BACK_DEBUG JS call from Android');" +
                                "try {" +
                                "if (window.__overlayBackHandlerEnabled === true && typeof window.__overlayBackHandler === 'function') {" +
                                "var handled = window.__overlayBackHandler();" +
                                "console.log('BACK_DEBUG using overlay handler ->', handled);" +
                                "return handled === true ? 'handled' : 'default';" +
                                "}" +
                                "console.log('BACK_DEBUG no active overlay handler');" +
                                "return 'default';" +
                                "} catch (e) {" +
                                "console.log('BACK_DEBUG JS error', e);" +
                                "return 'default';" +
                                "}" +
                                "})();";

                // evaluateJavascript reports a JSON-encoded result, so the string arrives with its
                // quotes; a null or any other value counts as not handled and triggers the
                // fallback.
                bridge.getWebView().post(() ->
                        bridge.getWebView().evaluateJavascript(js, value -> {
                            Log.d("BACK_DEBUG", "JS result=" + value);
                            boolean handled = "\"handled\"".equals(value);
                            if (!handled) {
                                fallbackToDefaultBack();
                            }
                        })
                );
            }
        };

        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    /**
     * The callback is disabled before dispatching so that the dispatcher skips it and reaches the
     * next handler or the default action; otherwise onBackPressed would call this callback again
     * and loop. The finally block re-enables it so that the next press goes to JavaScript again.
     */
    private void fallbackToDefaultBack() {
        runOnUiThread(() -> {
            try {
                Log.d("BACK_DEBUG", "fallbackToDefaultBack");
                backCallback.setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            } finally {
                backCallback.setEnabled(true);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The intent is rewritten before setIntent and the base class call, so both receive the
        // already rewritten data.
        if (intent != null) {
            rewriteIntentDataFromRouteExtra(intent);
            setIntent(intent);
        }
        super.onNewIntent(intent);
    }

    private void rewriteIntentDataFromRouteExtra(Intent intent) {
        String route = intent.getStringExtra("route");

        if (route != null && !route.trim().isEmpty()) {
            route = route.trim();
            if (!route.startsWith("/")) {
                route = "/" + route;
            }

            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("bradalor://open" + route));
            return;
        }

        // An intent with neither a route nor data is left unchanged.
        Uri currentData = intent.getData();
        if (currentData == null) {
            return;
        }

        // Without a route, only bradalor-scheme data is forced to ACTION_VIEW. Other intents are left
        // unchanged.
        if (!Intent.ACTION_VIEW.equals(intent.getAction())
                && "bradalor".equalsIgnoreCase(currentData.getScheme())) {
            intent.setAction(Intent.ACTION_VIEW);
        }
    }

}
