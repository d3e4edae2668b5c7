/*
 * Reads the active subscription list from SubscriptionManager and reduces it to a SIM count or to
 * the slot index of the current subscription. The private fetch returns null when READ_PHONE_STATE
 * is missing or the service is absent, and the public methods turn that into -1. An empty list
 * means phone state is readable but no SIM is active.
 */
package hu.dh.tracker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.List;

/** SIM facts from SubscriptionManager; -1 where they are unknown or READ_PHONE_STATE is missing. */
public final class SimUtils {
    private SimUtils() {}

    public static int getActiveSimCount(Context context) {
        List<SubscriptionInfo> subs = getActiveSubscriptions(context);
        // Null, meaning unknown, maps to -1; an empty list gives 0.
        return subs != null ? subs.size() : -1;
    }

    /** The slot of the default subscription, else of the first active one. */
    public static int getCurrentSimSlotIndex(Context context) {
        List<SubscriptionInfo> subs = getActiveSubscriptions(context);
        if (subs == null || subs.isEmpty()) return -1;
        // With subscription 11 in slot 0, 22 in slot 1 and a default id of 22, the loop returns 1.
        // If no active subscription has the default id, the first entry's slot is used.
        int defaultSubId = SubscriptionManager.getDefaultSubscriptionId();
        for (SubscriptionInfo info : subs) {
            if (info.getSubscriptionId() == defaultSubId) return info.getSimSlotIndex();
        }
        return subs.get(0).getSimSlotIndex();
    }

    private static List<SubscriptionInfo> getActiveSubscriptions(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        SubscriptionManager sm = (SubscriptionManager)
                context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if (sm == null) return null;
        List<SubscriptionInfo> subs = sm.getActiveSubscriptionInfoList();
        // A null list from the manager is read as no active SIMs rather than unknown.
        return subs != null ? subs : Collections.emptyList();
    }
}
