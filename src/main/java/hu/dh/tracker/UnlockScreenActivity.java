/*
 * Shows no layout and stays only long enough to ask for the keyguard to be dismissed. It reports
 * the outcome in a broadcast scoped to its own package, then finishes; each path calls
 * finishWithResult once.
 */
package hu.dh.tracker;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Asks the system to dismiss the keyguard, then broadcasts ACTION_UNLOCK_RESULT with the boolean
 * extra unlockSuccess and finishes. No layout.
 */
public class UnlockScreenActivity extends Activity {
    public static final String ACTION_UNLOCK_RESULT = "hu.dh.tracker.ACTION_UNLOCK_RESULT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // No keyguard service, or a screen that is not locked, counts as success, so whoever waits
        // for the broadcast proceeds at once.
        if (km == null || !km.isKeyguardLocked()) {
            finishWithResult(true);
            return;
        }
        // requestDismissKeyguard exists only from API 26 (O), so older releases report failure
        // instead of trying.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            finishWithResult(false);
            return;
        }
        km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
            @Override
            public void onDismissSucceeded() {
                finishWithResult(true);
            }

            @Override
            public void onDismissError() {
                finishWithResult(false);
            }

            @Override
            public void onDismissCancelled() {
                finishWithResult(false);
            }
        });
    }

    private void finishWithResult(boolean success) {
        Intent result = new Intent(ACTION_UNLOCK_RESULT);
        // setPackage limits delivery to receivers inside this app.
        result.setPackage(getPackageName());
        result.putExtra("unlockSuccess", success);
        sendBroadcast(result);
        finish();
    }
}
