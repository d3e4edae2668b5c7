/*
 * Tests the AndroidInterface object that OverlayService exposes to its overlay page. Each test
 * seeds a token and an enabled slot 0, then starts the service for an incoming call on slot 0. It
 * then plays the page finishing its load, takes the interface from the WebView and clears the
 * recorded scripts. Replies the interface sends to the page are read from
 * RecordingWebView.SCRIPTS, using the newest script, parsed from the JSON that follows {detail:.
 * The tests cover launching apps, reopening calls, call state, raw SQL, dialogs and the unlock
 * step before a picker.
 */
package hu.dh.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import bradalor.matrixhu.com.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class WebAppInterfaceTest {
    private static final String CRM = "com.example.crm";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken when the field is initialised, before setUp; JUnit makes a new instance for each test,
     * and resetProcessState closes and clears the singleton after each one.
     */
    private final DatabaseHelper db = DatabaseHelper.getInstance(app);
    private WebAppInterface page;

    @Before
    public void openOverlay() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // A token row and a sim row for slot 0 match the callSlotId 0 carried by
        // TrackerTestSupport.incoming.
        db.executeUpdate("INSERT INTO config (name, value) VALUES ('token', 'secret')");
        db.executeUpdate("INSERT INTO sim (slot, enabled) VALUES (0, 1)");
        Robolectric.buildService(OverlayService.class, TrackerTestSupport.incoming("+36301234567")).create().startCommand(0, 1);
        // The interface is read only after the page reports that it has finished loading.
        WebView webView = TrackerTestSupport.pageFinished();
        page = (WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidInterface");
        // Drops scripts sent during startup, so lastResult and count see only what the test itself
        // triggers.
        RecordingWebView.SCRIPTS.clear();
    }

    @After
    public void tearDown() throws Exception {
        TrackerTestSupport.resetProcessState();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject lastResult(String eventName) throws Exception {
        String script = RecordingWebView.SCRIPTS.get(RecordingWebView.SCRIPTS.size() - 1);
        // Fails loudly when the newest script is for another event, instead of parsing the wrong
        // payload.
        assertTrue(script, script.contains("'" + eventName + "'"));
        // For a script like ...('overlay:minimized', {detail:{"minimized":true}}), indexOf+8
        // starts at the inner "{" and lastIndexOf("}}")+1 keeps the inner "}", giving
        // {"minimized":true}.
        return new JSONObject(script.substring(script.indexOf("{detail:") + 8, script.lastIndexOf("}}") + 1));
    }

    private static TextView findText(View view, String text) {
        // contentEquals compares characters, so spanned text still matches. The search is
        // depth-first, and the first match wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        // The instanceof check runs on each pass, so a plain View skips the loop and returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private void installCrm() throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName(CRM, CRM + ".Main");
        // Registers a MAIN/LAUNCHER activity so a launch intent resolves for CRM;
        // "com.example.missing" has none.
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    @Test
    public void openAppMinimizesTheOverlayAndLaunchesThePackage() throws Exception {
        // Blank and unknown package names return false and start no activity.
        assertFalse(page.openApp(" "));
        assertFalse(page.openApp("com.example.missing"));
        assertNull(shadowOf(app).getNextStartedActivity());

        installCrm();
        assertTrue(page.openApp(CRM));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(CRM, launched.getComponent().getPackageName());
        // NEW_TASK is required when an activity is started from a context that is not an activity.
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        idle();
        // A successful launch also minimizes the overlay and tells the page through
        // overlay:minimized.
        assertTrue(lastResult("overlay:minimized").getBoolean("minimized"));

        assertTrue(page.openAppWithRoute(CRM, "calls/5"));
        launched = shadowOf(app).getNextStartedActivity();
        assertEquals("/calls/5", launched.getStringExtra("route"));
        assertEquals(Uri.parse("bradalor://open/calls/5"), launched.getData());
    }

    @Test
    public void routeGoesThroughTheDeepLinkWherePackageResolvesIt() throws Exception {
        // Stores settings by launching MainActivity, so the app's own package is set up to receive
        // the deep link.
        TrackerTestSupport.saveSettings(TrackerTestSupport.SETTINGS);
        assertTrue(page.openAppWithRoute(app.getPackageName(), "calls/501"));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, launched.getAction());
        assertEquals(app.getPackageName(), launched.getPackage());
        // Launching MainActivity with that intent shows that the deep link data reaches the
        // activity unchanged.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class, launched).setup().get();
        assertEquals(Uri.parse("bradalor://open/calls/501"), reopened.getIntent().getData());
    }

    @Test
    public void openCallInOverlayStartsTheServiceForTheCall() throws Exception {
        // Neither this call, made before any url or call row exists, nor the blank id starts a
        // service; the assertNull below covers both.
        page.openCallInOverlay("5");
        app.getSharedPreferences("tracker", Context.MODE_PRIVATE).edit().putString("url", "https://prefs.example").commit();
        db.executeUpdate("INSERT INTO call (id, phone) VALUES (5, '+36305555555')");
        page.openCallInOverlay(" ");
        assertNull(shadowOf(app).getNextStartedService());

        page.openCallInOverlay("5");
        Intent started = shadowOf(app).getNextStartedService();
        // With no url row in config, the url comes from SharedPreferences.
        assertEquals("https://prefs.example", started.getStringExtra("url"));
        assertEquals("5", started.getStringExtra("callId"));
        assertEquals("+36305555555", started.getStringExtra("phoneNumber"));

        db.executeUpdate("INSERT INTO config (name, value) VALUES ('url', 'https://config.example')");
        page.openCallInOverlay("5");
        // Once config has a url, it takes precedence over the SharedPreferences value.
        assertEquals("https://config.example", shadowOf(app).getNextStartedService().getStringExtra("url"));
    }

    @Test
    public void callStateFollowsTelecomAndTelephony() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // Idle telephony with no telecom call gives false. OFFHOOK gives true, and telecom's
        // in-call flag alone also gives true, without counting as a VoIP call.
        assertFalse(page.isCallActive());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(page.isCallActive());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(app.getSystemService(TelecomManager.class)).setIsInCall(true);
        assertTrue(page.isCallActive());
        assertFalse(page.isVoipCallActive());
    }

    @Test
    public void sqlFromThePage() throws Exception {
        // execute answers with a changes count; query answers with an array of row objects, where
        // SQL NULL becomes JSON null.
        assertEquals(1, new JSONObject(page.execute("INSERT INTO call (id, phone) VALUES (7, NULL)")).getInt("changes"));
        JSONArray rows = new JSONArray(page.query("SELECT id, phone FROM call"));
        assertEquals(7, rows.getJSONObject(0).get("id"));
        assertTrue(rows.getJSONObject(0).isNull("phone"));
        // The quote-escaped table name no"table is reported in the error text. SQL failures come
        // back as {"error": ...} rather than being thrown.
        String error = new JSONObject(page.query("SELECT * FROM \"no\"\"table\"")).getString("error");
        assertTrue(error, error.contains("no\"table"));
        assertTrue(new JSONObject(page.execute("DELETE FROM nowhere")).has("error"));
    }

    @Test
    public void confirmAnswersOkCancelAndBack() throws Exception {
        // Choice 0 presses OK, 1 presses Cancel and 2 presses back; only OK yields true.
        boolean[] answers = {true, false, false};
        for (int choice = 0; choice < 3; choice++) {
            // confirm returns its id at once; the dialog appears after the looper runs, and the
            // answer arrives later as an event carrying the same id.
            int id = page.confirm("Save the call?");
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            if (choice == 0) dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            if (choice == 1) dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            if (choice == 2) dialog.onBackPressed();
            idle();
            JSONObject result = lastResult("overlay:confirmResult");
            assertEquals(id, result.getInt("id"));
            assertEquals(answers[choice], result.getBoolean("result"));
        }
    }

    @Test
    public void actionSheetGroupsButtonsAndReportsTheChoice() throws Exception {
        int id = page.showActionSheet("{\"title\":\"Call\",\"buttons\":[\"Save\","
                + "{\"text\":\"Delete\",\"role\":\"destructive\"},{\"text\":\"Cancel\",\"role\":\"cancel\"}]}");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Three parents up from the title's text is the sheet's container. It should hold two
        // children, with the cancel-role button in the second.
        ViewGroup root = (ViewGroup) findText(dialog.getWindow().getDecorView(), "Call").getParent().getParent().getParent();
        assertEquals(2, root.getChildCount());
        assertTrue(findText(root.getChildAt(1), "Cancel") != null);
        // The destructive role is drawn in #D93025.
        assertEquals(Color.parseColor("#D93025"), findText(root, "Delete").getCurrentTextColor());

        findText(root, "Delete").performClick();
        idle();
        JSONObject result = lastResult("overlay:actionSheetResult");
        assertEquals(id, result.getInt("id"));
        // The index is the position in the original buttons array: "Save" is 0 and "Delete" is 1.
        assertEquals(1, result.getInt("index"));
        assertEquals("destructive", result.getString("role"));
        assertEquals("Delete", result.getString("text"));

        // Malformed JSON and an empty buttons array each report index -1 without any user choice.
        page.showActionSheet("{oops");
        idle();
        assertEquals(-1, lastResult("overlay:actionSheetResult").getInt("index"));
        page.showActionSheet("{\"buttons\":[]}");
        idle();
        assertEquals(-1, lastResult("overlay:actionSheetResult").getInt("index"));
    }

    @Test
    public void selectPickerListsTheOptionsAndReportsTheChoice() throws Exception {
        // Options may be objects with a label or plain strings; the selected index 1 pre-checks
        // "B".
        int id = page.showSelectPicker("[{\"label\":\"A\"},\"B\"]", 1);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        assertEquals("B", list.getAdapter().getItem(1).toString());
        assertEquals(1, list.getCheckedItemPosition());
        shadowOf(list).performItemClick(0);
        idle();
        assertEquals(id, lastResult("overlay:selectPickerResult").getInt("id"));
        assertEquals(0, lastResult("overlay:selectPickerResult").getInt("index"));

        // A selected index of 5 with one option leaves nothing checked, and Cancel reports -1.
        page.showSelectPicker("[\"A\"]", 5);
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ListView.INVALID_POSITION, dialog.getListView().getCheckedItemPosition());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(-1, lastResult("overlay:selectPickerResult").getInt("index"));
    }

    @Test
    public void lockedScreenIsUnlockedBeforeThePicker() throws Exception {
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        // With the keyguard locked, the picker first starts UnlockScreenActivity; once unlocked,
        // that activity finishes and the dialog shows.
        shadowOf(keyguard).setKeyguardLocked(true);
        page.showSelectPicker("[\"A\"]", 0);
        idle();
        Intent unlock = shadowOf(app).getNextStartedActivity();
        assertEquals(UnlockScreenActivity.class.getName(), unlock.getComponent().getClassName());
        UnlockScreenActivity activity = Robolectric.buildActivity(UnlockScreenActivity.class, unlock).create().get();
        shadowOf(keyguard).setKeyguardLocked(false);
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        shadowOf(keyguard).setKeyguardLocked(true);
        page.showSelectPicker("[\"A\"]", 0);
        idle();
        Robolectric.buildActivity(UnlockScreenActivity.class, shadowOf(app).getNextStartedActivity()).create();
        // Staying locked after the unlock screen opens is expected to end the picker with index -1
        // instead of showing it.
        shadowOf(keyguard).setKeyguardLocked(true);
        idle();
        assertEquals(-1, lastResult("overlay:selectPickerResult").getInt("index"));

        RecordingWebView.SCRIPTS.clear();
        page.showSelectPicker("[\"A\"]", 0);
        // Here no unlock activity is ever created; after 61 seconds of looper time, the picker is
        // expected to have given up with -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(-1, lastResult("overlay:selectPickerResult").getInt("index"));
    }
}
