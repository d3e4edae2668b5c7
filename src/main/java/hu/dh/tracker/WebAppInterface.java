/*
 * Bridges a WebView page to native Android features through methods the page calls directly:
 * overlay size and visibility callbacks, raw SQL through DatabaseHelper, launching other apps,
 * starting OverlayService for a stored call, call-state checks, and native confirm, action-sheet
 * and select-picker dialogs. Each dialog method returns a request id at once and posts the dialog
 * to the main looper. The user's choice comes back later as a window CustomEvent carrying that id,
 * so the page must match events by id. On a locked device the select picker first starts
 * UnlockScreenActivity and waits for its result broadcast. Results are dropped if the WebView has
 * been collected.
 */
package hu.dh.tracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebAppInterface {
    /**
     * Process-wide helper from DatabaseHelper.getInstance, shared by query, execute and
     * openCallInOverlay.
     */
    private DatabaseHelper dbHelper;
    private final Context context;
    /**
     * These three callbacks may be null; every method that uses one checks for null first, so a
     * missing callback makes that call a no-op.
     */
    private final Consumer<Integer> onResize;
    private final Consumer<Boolean> onMinimize;
    private final Runnable onExpandToFullHeight;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Confirm ids start at 1 and rise by one per call. This sequence is separate from the
     * action-sheet one, so a confirm id can equal an action-sheet id; the two are told apart by
     * event name.
     */
    private final AtomicInteger confirmIdGenerator = new AtomicInteger(1);
    /**
     * Shared by showActionSheet and showSelectPicker, so ids are unique across both kinds of
     * request even though they report through different events.
     */
    private final AtomicInteger actionSheetIdGenerator = new AtomicInteger(1);
    /**
     * Held weakly so the bridge does not keep the WebView alive; every notify method returns
     * silently once the reference has been cleared.
     */
    private final WeakReference<WebView> webViewRef;

    /**
     * Takes the WebView only to post results back to it; the callbacks come from whoever owns the
     * overlay window.
     */
    WebAppInterface(Context context, Consumer<Integer> onResize, Consumer<Boolean> onMinimize,
                    Runnable onExpandToFullHeight, WebView webView) {
        this.context = context;
        this.onResize = onResize;
        this.onMinimize = onMinimize;
        this.onExpandToFullHeight = onExpandToFullHeight;
        this.webViewRef = new WeakReference<>(webView);
        this.dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Forwards the requested height unchanged, with no range check, to the resize callback.
     */
    @JavascriptInterface
    public void resize(int height) {
        if (onResize != null) {
            onResize.accept(height);
        }
    }

    /**
     * Passes the flag straight to the minimize callback; openAppInternal also calls that callback
     * with true before it launches another app.
     */
    @JavascriptInterface
    public void minimize(boolean minimize) {
        if (onMinimize != null) {
            onMinimize.accept(minimize);
        }
    }

    @JavascriptInterface
    public void expandToFullHeight() {
        if (onExpandToFullHeight != null) {
            onExpandToFullHeight.run();
        }
    }

    /**
     * Returns true once the close request has reached OverlayService, or the stopService result if
     * that request failed.
     */
    @JavascriptInterface
    public boolean closeOverlay() {
        return closeOverlayInternal();
    }

    /**
     * Same as openAppWithRoute with no route, so no deep-link data is added to the launch intent.
     */
    @JavascriptInterface
    public boolean openApp(String packageName) {
        return openAppInternal(packageName, null);
    }

    @JavascriptInterface
    public boolean openAppWithRoute(String packageName, String route) {
        return openAppInternal(packageName, route);
    }

    /**
     * Open the overlay for an existing call.
     * Reads the config URL and the call phone number from the local DB, then starts OverlayService.
     *
     * @param callId the call ID
     */
    @JavascriptInterface
    public void openCallInOverlay(String callId) {
        // A null or blank id returns silently; no event is sent back to the page in this case.
        if (callId == null || callId.trim().isEmpty()) return;

        String url = null;
        String phoneNumber = null;

        // Both lookups take only the first row; the cursors are closed by hand, so an exception
        // between opening and closing skips the close and ends in the catch below.
        try {
            // Read url from config table
            Cursor c = dbHelper.getReadableDatabase()
                .rawQuery("SELECT value FROM config WHERE name = 'url' LIMIT 1", null);
            if (c.moveToFirst()) url = c.getString(0);
            c.close();

            // Read phone number from call table
            c = dbHelper.getReadableDatabase()
                .rawQuery("SELECT phone FROM call WHERE id = ? LIMIT 1", new String[]{callId.trim()});
            // The id is trimmed before lookup. An unknown id leaves phoneNumber null, and the
            // overlay still starts, just without a phone number extra.
            if (c.moveToFirst()) phoneNumber = c.getString(0);
            c.close();
        } catch (Exception e) {
            // A database error ends the call here, so the SharedPreferences fallback below is
            // tried only when the query succeeded but found no usable url.
            Log.e("WebAppInterface", "openCallInOverlay DB error", e);
            return;
        }

        // Fall back to SharedPreferences if db url was empty
        if (url == null || url.trim().isEmpty()) {
            android.content.SharedPreferences p = context.getSharedPreferences("tracker", Context.MODE_PRIVATE);
            url = p.getString("url", null);
        }

        if (url == null || url.trim().isEmpty()) {
            Log.w("WebAppInterface", "openCallInOverlay: no url configured");
            return;
        }

        Intent serviceIntent = new Intent(context, OverlayService.class);
        serviceIntent.putExtra("url", url);
        serviceIntent.putExtra("callId", callId.trim());
        if (phoneNumber != null && !phoneNumber.trim().isEmpty()) {
            serviceIntent.putExtra("phoneNumber", phoneNumber.trim());
        }
        // The direction is always "incoming", whatever the real call direction is.
        serviceIntent.putExtra("callDirection", "incoming");
        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // On Android O and later a service started from the background must be started as a
        // foreground service, and it must then call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * Check if there is an ongoing call, using system queries only.
     */
    @JavascriptInterface
    public boolean isCallActive() {
        // Trusts a positive Telecom answer first. Otherwise the legacy telephony state decides,
        // and any unexpected failure gives false.
        try {
            // Check calls via TelecomManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                if (telecomManager != null) {
                    try {
                        // isInCall can throw SecurityException when phone-state permission is
                        // missing; that is caught so the TelephonyManager check still runs.
                        if (telecomManager.isInCall()) {
                            return true;
                        }
                    } catch (SecurityException ignored) {
                        // Fall through to TelephonyManager check
                    }
                }
            }
            // Check mobile calls via TelephonyManager
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                // OFFHOOK (a call in progress) and RINGING both count as active; only IDLE gives
                // false.
                int callState = telephonyManager.getCallState();
                return callState == TelephonyManager.CALL_STATE_OFFHOOK
                    || callState == TelephonyManager.CALL_STATE_RINGING;
            }
        } catch (Exception e) {
            Log.e("WebAppInterface", "Failed to check call state", e);
        }
        return false;
    }

    /**
     * Check if there is an ongoing call from a managed ConnectionService.
     */
    @JavascriptInterface
    public boolean isVoipCallActive() {
        // Before Android M the Telecom API used here is not available, so the answer is always
        // false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;

        try {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager != null) {
                // Counts only calls from managed ConnectionServices, as the platform method
                // defines them.
                return telecomManager.isInManagedCall();
            }
        } catch (Exception e) {
            Log.e("WebAppInterface", "Failed to check managed call state", e);
        }
        return false;
    }

    // query only for SELECT statements
    @JavascriptInterface
    public String query(String sql) {
        // Returns whatever DatabaseHelper.executeQuery produces. On an exception the page instead
        // gets a JSON object with an "error" string, built with JSONObject.quote so quotes in the
        // message are escaped.
        try {
            return dbHelper.executeQuery(sql);
        } catch (Exception e) {
            Log.e("WebAppInterface", "Error executing query", e);
            return "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        }
    }

    // execute for any SQL statement
    @JavascriptInterface
    public String execute(String sql) {
        // Same error shape as query, but the statement goes through executeUpdate.
        try {
            return dbHelper.executeUpdate(sql);
        } catch (Exception e) {
            Log.e("WebAppInterface", "Error executing statement", e);
            return "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        }
    }

    @JavascriptInterface
    public int confirm(String title) {
        // The id goes back to the page before the dialog exists; a null title becomes an empty
        // title.
        final int requestId = confirmIdGenerator.getAndIncrement();
        final String dialogTitle = title != null ? title : "";
        mainHandler.post(() -> showConfirmDialog(requestId, dialogTitle));
        return requestId;
    }

    @JavascriptInterface
    public int showActionSheet(String optionsJson) {
        // The JSON is parsed later on the main thread; a null string becomes empty, which
        // showActionSheetDialog answers at once with a cancel result.
        final int requestId = actionSheetIdGenerator.getAndIncrement();
        final String safeOptions = optionsJson != null ? optionsJson : "";
        mainHandler.post(() -> showActionSheetDialog(requestId, safeOptions));
        return requestId;
    }

    /**
     * Show a native picker dialog for select elements.
     *
     * @param optionsJson a JSON array string of options; object entries supply a "label",
     *                    other entries are shown as text.
     * @param currentIndex the index currently selected in the web select.  Out-of-range values
     *                     leave no item selected.
     */
    @JavascriptInterface
    public int showSelectPicker(String optionsJson, int currentIndex) {
        // Uses the action-sheet id counter, so picker ids never equal action-sheet ids.
        final int requestId = actionSheetIdGenerator.getAndIncrement();
        // A null option list becomes an empty JSON array, which shows a picker with no items and
        // only a Cancel button.
        final String safeJson = optionsJson != null ? optionsJson : "[]";
        mainHandler.post(() -> {
            // The lock state is checked when the posted task runs on the main thread, not when the
            // page made the call.
            KeyguardManager km = (KeyguardManager)
                    context.getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null && km.isKeyguardLocked()) {
                waitForUnlockThenShowPicker(requestId, safeJson, currentIndex);
            } else {
                showSelectPickerDialog(requestId, safeJson, currentIndex);
            }
        });
        return requestId;
    }

    /**
     * Show the unlock screen, wait for an unlock-success broadcast, then
     * show the select picker.  If unlock fails or times out, the picker is
     * cancelled (index -1).
     */
    private void waitForUnlockThenShowPicker(int requestId, String optionsJson, int selectedIndex) {
        // One-element arrays let the receiver and the timeout refer to each other, since locals
        // captured by lambdas and anonymous classes must be effectively final.
        final BroadcastReceiver[] recvHolder = new BroadcastReceiver[1];
        final Runnable[] timeoutHolder = new Runnable[1];

        recvHolder[0] = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Cancelling the timeout first stops it from sending a second -1 result after this
                // broadcast has already answered the request.
                if (timeoutHolder[0] != null) {
                    mainHandler.removeCallbacks(timeoutHolder[0]);
                    timeoutHolder[0] = null;
                }
                try {
                    // Unregistering here makes the receiver handle one broadcast only; the
                    // exception is ignored in case it was already removed.
                    context.unregisterReceiver(this);
                } catch (Exception ignored) {}

                // A missing "unlockSuccess" extra counts as a failed unlock and reports index -1.
                if (intent.getBooleanExtra("unlockSuccess", false)) {
                    mainHandler.post(() -> showSelectPickerDialog(requestId, optionsJson, selectedIndex));
                } else {
                    notifySelectPickerResult(requestId, -1);
                }
            }
        };

        // Runs only if no broadcast came first. It removes the receiver and reports a cancelled
        // pick, so the page is not left waiting.
        timeoutHolder[0] = () -> {
            try {
                context.unregisterReceiver(recvHolder[0]);
            } catch (Exception ignored) {}
            notifySelectPickerResult(requestId, -1);
        };

        // Give up after 60 seconds without a result
        mainHandler.postDelayed(timeoutHolder[0], 60_000L);

        // The receiver is registered before the unlock activity starts, so a quick result
        // broadcast cannot be missed.
        IntentFilter filter = new IntentFilter(UnlockScreenActivity.ACTION_UNLOCK_RESULT);
        context.registerReceiver(recvHolder[0], filter);

        Intent unlockIntent = new Intent(context, UnlockScreenActivity.class);
        // These flags are needed to start an activity from a context that may not be an activity,
        // and they reuse an unlock screen already on top instead of stacking a new one.
        unlockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(unlockIntent);
    }

    private void showSelectPickerDialog(int requestId, String optionsJson, int selectedIndex) {
        JSONArray options;
        try {
            // Malformed JSON is reported as a cancelled pick (-1) rather than leaving the page
            // waiting.
            options = new JSONArray(optionsJson);
        } catch (Exception e) {
            Log.e("WebAppInterface", "Invalid select picker options JSON", e);
            notifySelectPickerResult(requestId, -1);
            return;
        }

        // Each array entry gets a label at the same position, so a tapped position equals the
        // option's index in the page's array. Example: [{"label":"A"},"B",{"x":1},7] gives "A",
        // "B", "2", "7"; an object without "label" falls back to its own index.
        String[] labels = new String[options.length()];
        for (int i = 0; i < options.length(); i++) {
            Object entry = options.opt(i);
            if (entry instanceof JSONObject) {
                labels[i] = ((JSONObject) entry).optString("label", String.valueOf(i));
            } else {
                labels[i] = entry != null ? String.valueOf(entry) : "";
            }
        }

        ContextThemeWrapper themedContext =
                new ContextThemeWrapper(context, android.R.style.Theme_Material_Light_Dialog_Alert);

        // Example: currentIndex 5 with three labels gives -1, so the list opens with no item
        // checked.
        final int checkedItem = (selectedIndex >= 0 && selectedIndex < labels.length) ? selectedIndex : -1;

        AlertDialog dialog = new AlertDialog.Builder(themedContext)
            .setSingleChoiceItems(labels, checkedItem, (dlg, which) -> {
                notifySelectPickerResult(requestId, which);
                dlg.dismiss();
            })
            .setNegativeButton(android.R.string.cancel, (dlg, which) ->
                notifySelectPickerResult(requestId, -1))
            .setOnCancelListener(dlg -> notifySelectPickerResult(requestId, -1))
            .create();

        // The context may not be an activity, so the dialog gets an overlay window type
        // (TYPE_PHONE before Android O). This needs the draw-over-apps permission, and without it
        // show() throws.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE);
            // Lets the dialog appear above the lock screen and wakes the display.
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        // If show() fails, the request is answered with -1 so the page's pending promise or
        // handler can settle.
        try {
            dialog.show();
        } catch (Exception e) {
            Log.e("WebAppInterface", "Unable to show select picker dialog", e);
            notifySelectPickerResult(requestId, -1);
        }
    }

    /**
     * Sends id and index as bare numbers inside a JS object literal. Both are ints, so no escaping
     * is needed; -1 means nothing was picked.
     */
    private void notifySelectPickerResult(int requestId, int index) {
        WebView webView = webViewRef.get();
        if (webView == null) return;

        String script = "window.dispatchEvent(new CustomEvent('overlay:selectPickerResult',{detail:{id:"
            + requestId
            + ",index:"
            + index
            + "}}));";

        // evaluateJavascript must run on the WebView's UI thread; posting also covers callers that
        // are on other threads.
        webView.post(() -> {
            try {
                webView.evaluateJavascript(script, null);
            } catch (Exception e) {
                Log.e("WebAppInterface", "Failed to deliver select picker result", e);
            }
        });
    }

    /**
     * The page's text is shown as the dialog title, with no message body. OK gives true; Cancel,
     * back or an outside touch gives false.
     */
    private void showConfirmDialog(int requestId, String message) {
        ContextThemeWrapper themedContext =
                new ContextThemeWrapper(context, android.R.style.Theme_Material_Light_Dialog_Alert);

        AlertDialog dialog = new AlertDialog.Builder(themedContext)
                .setTitle(message)
                .setPositiveButton(android.R.string.ok,
                        (dialogInterface, which) -> notifyConfirmResult(requestId, true))
                .setNegativeButton(android.R.string.cancel,
                        (dialogInterface, which) -> notifyConfirmResult(requestId, false))
                .setOnCancelListener(dialogInterface -> notifyConfirmResult(requestId, false))
                .create();

        // Uses the same overlay window type and lock-screen flags as the select picker, for the
        // same reasons.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        try {
            dialog.show();
        } catch (Exception e) {
            Log.e("WebAppInterface", "Unable to show confirm dialog", e);
            // A dialog that cannot be shown counts as a refusal (false).
            notifyConfirmResult(requestId, false);
        }
    }

    /**
     * Expects {"title":..., "message":..., "buttons":[...]}. Invalid JSON is only logged; root
     * then stays null and the empty-buttons check below sends the cancel result.
     */
    private void showActionSheetDialog(int requestId, String optionsJson) {
        JSONObject root = null;
        if (optionsJson != null && !optionsJson.trim().isEmpty()) {
            try {
                root = new JSONObject(optionsJson);
            } catch (Exception e) {
                Log.e("WebAppInterface", "Invalid action sheet options JSON", e);
            }
        }

        // A missing or empty buttons array is answered at once with index -1, role "cancel" and no
        // text.
        JSONArray buttons = root != null ? root.optJSONArray("buttons") : null;
        if (buttons == null || buttons.length() == 0) {
            notifyActionSheetResult(requestId, -1, "cancel", null);
            return;
        }

        // Using null as the default lets the header checks below treat a missing title or message
        // like a blank one.
        String title = root != null ? root.optString("title", null) : null;
        String message = root != null ? root.optString("message", null) : null;

        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> roles = new ArrayList<>();
        ArrayList<Integer> indices = new ArrayList<>();
        String cancelLabel = null;
        int cancelIndex = -1;

        // A button is either a plain string or an object with "text" and an optional "role".
        // "cancel" and "destructive" are lowercased, other roles are kept trimmed as given, and a
        // missing role means "default".
        for (int i = 0; i < buttons.length(); i++) {
            Object entry = buttons.opt(i);
            String text = null;
            String role = "default";

            if (entry instanceof JSONObject) {
                JSONObject option = (JSONObject) entry;
                text = option.optString("text", null);
                String optionRole = option.optString("role", null);
                if (optionRole != null && !optionRole.trim().isEmpty()) {
                    String normalized = optionRole.trim();
                    String compare = normalized.toLowerCase();
                    if ("cancel".equals(compare) || "destructive".equals(compare)) {
                        role = compare;
                    } else {
                        role = normalized;
                    }
                }
            } else if (entry instanceof String) {
                text = (String) entry;
            }

            // Buttons with blank text are skipped, but the loop index still advances, so reported
            // indices match the page's original array. Example: ["", "Edit",
            // {"text":"Close","role":"Cancel"}] gives labels ["Edit"] with indices [1], and a
            // cancel button at index 2.
            if (text == null || text.trim().isEmpty()) continue;

            // Only the first cancel button is kept, and it never joins the normal list; later
            // cancel-role entries are dropped.
            if ("cancel".equalsIgnoreCase(role)) {
                if (cancelLabel == null) {
                    cancelLabel = text;
                    cancelIndex = i;
                }
                continue;
            }

            labels.add(text);
            roles.add(role);
            indices.add(i);
        }

        // With no usable buttons at all, the sheet is not shown and the page gets a cancel result
        // at once.
        if (labels.isEmpty() && cancelLabel == null) {
            notifyActionSheetResult(requestId, -1, "cancel", null);
            return;
        }

        final String finalCancelLabel = cancelLabel;
        final int finalCancelIndex = cancelIndex;

        // A plain Dialog on the service context; its window type is set to overlay further down,
        // before show().
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        LinearLayout sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        int padding = dpToPx(16);
        sheet.setPadding(padding, padding, padding, padding);

        boolean showHeader = (title != null && !title.trim().isEmpty())
                || (message != null && !message.trim().isEmpty());

        // The rounded card is built only when there is a header or at least one normal button, so
        // a cancel-only sheet shows just the cancel card.
        if (showHeader || !labels.isEmpty()) {
            LinearLayout actionsGroup = createActionGroup();

            if (showHeader) {
                LinearLayout header = new LinearLayout(context);
                header.setOrientation(LinearLayout.VERTICAL);
                header.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
                header.setGravity(Gravity.CENTER_HORIZONTAL);

                if (title != null && !title.trim().isEmpty()) {
                    TextView titleView = new TextView(context);
                    titleView.setText(title.trim());
                    titleView.setTextColor(Color.parseColor("#666666"));
                    titleView.setTextSize(14f);
                    titleView.setGravity(Gravity.CENTER);
                    header.addView(titleView, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                if (message != null && !message.trim().isEmpty()) {
                    TextView messageView = new TextView(context);
                    messageView.setText(message.trim());
                    messageView.setTextColor(Color.parseColor("#888888"));
                    messageView.setTextSize(13f);
                    messageView.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.topMargin = dpToPx(4);
                    header.addView(messageView, params);
                }

                actionsGroup.addView(header, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                // The header divider is added only when buttons follow it.
                if (!labels.isEmpty()) {
                    actionsGroup.addView(createDivider());
                }
            }

            for (int i = 0; i < labels.size(); i++) {
                final int targetIndex = indices.get(i);
                final String targetRole = roles.get(i);
                final String targetLabel = labels.get(i);
                // Destructive buttons are red and all others blue; the role is compared without
                // regard to case.
                int color = "destructive".equalsIgnoreCase(targetRole)
                        ? Color.parseColor("#D93025")
                        : Color.parseColor("#1A73E8");
                TextView actionButton = createActionButton(targetLabel, color);
                actionButton.setOnClickListener(v -> {
                    // The event carries the button's index in the original array plus its role and
                    // text, so the page can tell the choice either way.
                    notifyActionSheetResult(requestId, targetIndex, targetRole, targetLabel);
                    dialog.dismiss();
                });
                actionsGroup.addView(actionButton, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                // Dividers go only between buttons, never after the last one.
                if (i < labels.size() - 1) {
                    actionsGroup.addView(createDivider());
                }
            }

            sheet.addView(actionsGroup, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Cancel sits in its own card, 12dp below the main card.
        if (cancelLabel != null) {
            LinearLayout cancelGroup = createActionGroup();
            TextView cancelButton = createActionButton(cancelLabel, Color.parseColor("#1A73E8"));
            cancelButton.setOnClickListener(v -> {
                notifyActionSheetResult(requestId, finalCancelIndex, "cancel", finalCancelLabel);
                dialog.dismiss();
            });
            cancelGroup.addView(cancelButton, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            cancelParams.topMargin = dpToPx(12);
            sheet.addView(cancelGroup, cancelParams);
        }

        dialog.setContentView(sheet);

        // Back or an outside touch reports the cancel button's index and text if there is one;
        // otherwise index -1, role "cancel" and no text.
        dialog.setOnCancelListener(d -> notifyActionSheetResult(requestId,
                finalCancelIndex, "cancel", finalCancelLabel));

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded white cards show. The window spans
            // full width at the bottom of the screen with a 35% dim behind it.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.35f;
            // The type is set through the attributes object, with the same overlay type choice as
            // the AlertDialog-based dialogs.
            params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            window.setAttributes(params);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        try {
            dialog.show();
        } catch (Exception e) {
            Log.e("WebAppInterface", "Unable to show action sheet", e);
            // A failed show gets the same answer as a user cancel.
            notifyActionSheetResult(requestId, finalCancelIndex, "cancel", finalCancelLabel);
        }
    }

    private void notifyConfirmResult(int requestId, boolean result) {
        WebView webView = webViewRef.get();
        if (webView == null) return;

        // Only the id and a literal true or false are inserted, so no quoting is needed.
        final String script = "window.dispatchEvent(new CustomEvent('overlay:confirmResult',{detail:{id:"
                + requestId + ",result:" + (result ? "true" : "false") + "}}));";

        webView.post(() -> {
            try {
                webView.evaluateJavascript(script, null);
            } catch (Exception e) {
                Log.e("WebAppInterface", "Failed to deliver confirm result", e);
            }
        });
    }

    /**
     * Role and label pass through JSONObject.quote, which produces escaped, quoted string literals
     * valid in the script. Example: {detail:{id:3,index:1,role:"default",text:"Edit"}}. The text
     * key is left out when label is null.
     */
    private void notifyActionSheetResult(int requestId, int index, String role, String label) {
        WebView webView = webViewRef.get();
        if (webView == null) return;

        String safeRole = role != null ? role : "default";
        StringBuilder script = new StringBuilder();
        script.append("window.dispatchEvent(new CustomEvent('overlay:actionSheetResult',{detail:{id:");
        script.append(requestId);
        script.append(",index:");
        script.append(index);
        script.append(",role:");
        script.append(JSONObject.quote(safeRole));
        if (label != null) {
            script.append(",text:");
            script.append(JSONObject.quote(label));
        }
        script.append("}}));");

        final String payload = script.toString();

        webView.post(() -> {
            try {
                webView.evaluateJavascript(payload, null);
            } catch (Exception e) {
                Log.e("WebAppInterface", "Failed to deliver action sheet result", e);
            }
        });
    }

    /**
     * Rounds dp × density to the nearest pixel; for example, 16dp at density 2.75 gives 44px.
     */
    private int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Builds a white card with 12dp rounded corners, used for both the main group and the cancel
     * group.
     */
    private LinearLayout createActionGroup() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dpToPx(12));
        layout.setBackground(background);
        return layout;
    }

    /**
     * A 1dp light-grey line; each call makes a new view, since a view can have only one parent.
     */
    private View createDivider() {
        View divider = new View(context);
        divider.setBackgroundColor(Color.parseColor("#E0E0E0"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1));
        divider.setLayoutParams(params);
        return divider;
    }

    /**
     * A centred text row with 14dp vertical padding. The theme's selectable background gives touch
     * feedback when that attribute resolves, and the background is left unset when it does not.
     */
    private TextView createActionButton(String label, int textColor) {
        TextView button = new TextView(context);
        button.setText(label);
        button.setTextColor(textColor);
        button.setTextSize(16f);
        button.setGravity(Gravity.CENTER);
        int padding = dpToPx(14);
        button.setPadding(0, padding, 0, padding);
        button.setClickable(true);
        button.setFocusable(true);

        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)) {
            button.setBackgroundResource(typedValue.resourceId);
        }

        return button;
    }

    /**
     * Tries launch routes in turn until one resolves: a deep link with the route, the package's
     * launch intent, the first MAIN/LAUNCHER activity, MainActivity by class name for this app's
     * own package, and a final deep link. Returns false if none resolves or startActivity throws.
     */
    private boolean openAppInternal(String packageName, String route) {
        if (packageName == null || packageName.trim().isEmpty()) {
            return false;
        }

        String targetPackage = packageName.trim();
        String currentPackage = context.getPackageName();
        String normalizedRoute = normalizeRoute(route);
        PackageManager packageManager = context.getPackageManager();

        Intent launchIntent = null;

        // First try to launch with deeplink if route is provided
        if (normalizedRoute != null) {
            // The route is appended to a fixed custom-scheme prefix; for example, "orders/5"
            // normalizes to "/orders/5". The intent is limited to the target package.
            Uri deeplinkUri = Uri.parse("bradalor://open" + normalizedRoute);
            Intent deeplinkIntent = new Intent(Intent.ACTION_VIEW, deeplinkUri);
            deeplinkIntent.setPackage(targetPackage);
            deeplinkIntent.addCategory(Intent.CATEGORY_DEFAULT);
            deeplinkIntent.addCategory(Intent.CATEGORY_BROWSABLE);

            // resolveActivity returns null when no activity in the target package handles this
            // URI, and the code then moves on to the launcher intent.
            if (packageManager.resolveActivity(deeplinkIntent, 0) != null) {
                launchIntent = deeplinkIntent;
            }
        }

        // Fall back to regular launch intent
        if (launchIntent == null) {
            launchIntent = packageManager.getLaunchIntentForPackage(targetPackage);
        }

        if (launchIntent == null) {
            Intent queryIntent = new Intent(Intent.ACTION_MAIN);
            queryIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            queryIntent.setPackage(targetPackage);
            // Used when getLaunchIntentForPackage gives nothing; if several launcher activities
            // match, the first result is used.
            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(queryIntent, 0);
            if (resolveInfos != null && !resolveInfos.isEmpty()) {
                ResolveInfo info = resolveInfos.get(0);
                ComponentName component = new ComponentName(
                        info.activityInfo.packageName,
                        info.activityInfo.name);
                launchIntent = new Intent(Intent.ACTION_MAIN);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                launchIntent.setComponent(component);
            }
        }

        // Applies only when the target is this same app. It loads the activity class by name and
        // leaves launchIntent null if the class is not found.
        if (launchIntent == null && targetPackage.equals(currentPackage)) {
            String[] candidates = new String[]{
                    currentPackage + ".MainActivity",
                    targetPackage + ".MainActivity"
            };
            for (String candidateName : candidates) {
                try {
                    Class<?> candidateClass = Class.forName(candidateName);
                    Intent candidateIntent = new Intent(context, candidateClass);
                    candidateIntent.setAction(Intent.ACTION_MAIN);
                    candidateIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    launchIntent = candidateIntent;
                    break;
                } catch (ClassNotFoundException ignored) {
                    // keep trying other candidates
                }
            }
        }

        if (launchIntent == null) {
            // Last try: a deep link intent
            try {
                // With no route this is the bare prefix URI, so an app that handles only the
                // scheme root can still be opened.
                Intent dl = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "bradalor://open" + (normalizedRoute != null ? normalizedRoute : "")));
                dl.setPackage(targetPackage);
                dl.addCategory(Intent.CATEGORY_DEFAULT);
                dl.addCategory(Intent.CATEGORY_BROWSABLE);
                if (packageManager.resolveActivity(dl, 0) != null) launchIntent = dl;
            } catch (Exception ignored) {}
        }

        if (launchIntent == null) {
            Log.w("WebAppInterface", "No launch intent for package: " + targetPackage);
            return false;
        }

        // The overlay is minimized before launch so it does not cover the opened app; a failing
        // callback is logged and the launch goes on.
        if (onMinimize != null) {
            try {
                onMinimize.accept(true);
            } catch (Exception e) {
                Log.w("WebAppInterface", "Failed to minimize overlay before app launch", e);
            }
        }

        // A route is applied to whichever intent was found, including launcher or
        // explicit-component ones: the action becomes VIEW, the deep-link URI becomes the data,
        // and the route is also passed as an extra.
        if (normalizedRoute != null) {
            launchIntent.putExtra("route", normalizedRoute);
            launchIntent.setAction(Intent.ACTION_VIEW);
            launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
            launchIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            launchIntent.setData(Uri.parse("bradalor://open" + normalizedRoute));
        }

        // NEW_TASK is needed because the context may not be an activity; CLEAR_TOP and
        // REORDER_TO_FRONT bring an existing instance forward instead of stacking a new one.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        try {
            context.startActivity(launchIntent);
            return true;
        } catch (Exception e) {
            Log.e("WebAppInterface", "Failed to open app: " + targetPackage, e);
            return false;
        }
    }

    /**
     * Returns null for a null or blank route, and otherwise a trimmed path with a leading slash;
     * for example, " orders " becomes "/orders" and "/a" stays "/a".
     */
    private String normalizeRoute(String route) {
        if (route == null) return null;
        String trimmed = route.trim();
        if (trimmed.isEmpty()) return null;
        if (!trimmed.startsWith("/")) {
            trimmed = "/" + trimmed;
        }
        return trimmed;
    }

    /**
     * Asks OverlayService to close itself through ACTION_CLOSE. If startService throws, for
     * example under background-start limits, it falls back to stopService, whose result is true
     * only when a running service was stopped.
     */
    private boolean closeOverlayInternal() {
        try {
            Intent intent = new Intent(context, OverlayService.class);
            intent.setAction(OverlayService.ACTION_CLOSE);
            context.startService(intent);
            return true;
        } catch (Exception e) {
            Log.e("WebAppInterface", "Failed to close overlay", e);
            try {
                return context.stopService(new Intent(context, OverlayService.class));
            } catch (Exception inner) {
                Log.e("WebAppInterface", "Fallback stopService failed", inner);
                return false;
            }
        }
    }

}
