/*
 * Robolectric shadow for WebView that records every script passed to evaluateJavascript in one
 * shared static list, so tests can look back past the newest script. It also takes its measured
 * size from the parent's measure specs and runs View's own setFrame, so layout gives it real
 * bounds. Because SCRIPTS is static, it is shared by every WebView and every test, and callers
 * must clear it themselves.
 */
package hu.dh.tracker;

import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's WebView, keeping every script the page is sent instead of the last one only, and
 * taking the size its parent gives it, as a real WebView does.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Never cleared here. WebAppInterfaceTest clears it after its setup so that only the scripts a
     * test triggers are counted.
     */
    static final List<String> SCRIPTS = new ArrayList<>();

    @RealObject
    private WebView webView;

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // setMeasuredDimension is protected on View, so it is called by reflection.
        // MeasureSpec.getSize drops the mode, so a spec of AT_MOST 1080 still measures exactly
        // 1080, whatever the content.
        ReflectionHelpers.callInstanceMethod(View.class, webView, "setMeasuredDimension",
                ClassParameter.from(int.class, MeasureSpec.getSize(widthMeasureSpec)),
                ClassParameter.from(int.class, MeasureSpec.getSize(heightMeasureSpec)));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // @Direct calls View's real setFrame and bypasses the shadowed version, so the view's
        // frame takes the given bounds.
        return reflector(ViewFrame.class, webView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Recorded first and then passed to super, so getLastEvaluatedJavascript still works for
        // helpers that read it.
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }

    /** How many scripts sent so far dispatch the given event. */
    static long count(String eventName) {
        // The name must sit between single quotes: count("overlay:minimized") matches
        // 'overlay:minimized' but not 'overlay:minimizedX'.
        return SCRIPTS.stream().filter(s -> s.contains("'" + eventName + "'")).count();
    }
}
