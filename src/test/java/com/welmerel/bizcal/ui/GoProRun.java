package com.welmerel.bizcal.ui;

import android.os.Looper;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.device.DeviceLauncher;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import standin.billing.StoreBillingStandIn;
import standin.billing.StoreBillingStandIn.Offer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start for the device launcher: the store describes the one-time pro package and the
 * subscription group's monthly and yearly base plans (the yearly one with a trial offer);
 * GoProActivity opens for a free user with the store's prices, a tap on the yearly subscription
 * starts the store's purchase flow, which ends unpaid, and the user stays free. Then the screen
 * once more with the store out of reach.
 */
public class GoProRun implements Runnable {

    @Override
    public void run() {
        try {
            StoreBillingStandIn.setCatalogue(
                    new Offer("pro_package_full", null, null, "€24.99", 24_990_000L, false),
                    new Offer("not_available_4", "not_available_5", null, "€2.49", 2_490_000L, false),
                    new Offer("not_available_4", "not_available_8", null, "€19.99", 19_990_000L, false),
                    new Offer("not_available_4", "not_available_8", "yearly-trial", "€19.99", 19_990_000L, true));
            GoProActivity goPro = Robolectric.buildActivity(GoProActivity.class).setup().visible().get();
            DeviceLauncher.show(goPro, "GoProActivity");

            goPro.findViewById(R.id.fragment_go_pro_subscription_yearly_layout).performClick();
            ShadowActivity.IntentForResult flow = shadowOf(goPro).getNextStartedActivityForResult();
            System.out.println("store flow started: " + flow.intent.getAction() + " " + flow.intent.getStringExtra("product_id")
                    + " request " + flow.requestCode);
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StoreBillingStandIn")) {
                System.out.println("store: " + item.msg);
            }
            ProUtil.updateProStatus(goPro, goPro.getInAppBilling());
            System.out.println("ProUtil.isFeatureEnabled(pro package 7): " + ProUtil.isFeatureEnabled(goPro, goPro, 7)
                    + ", isAnyProFeatureEnabled: " + ProUtil.isAnyProFeatureEnabled(goPro));
            DeviceLauncher.show(goPro, "GoProActivityAfterPurchaseFlow");

            StoreBillingStandIn.setReachable(false);
            GoProActivity outOfReach = Robolectric.buildActivity(GoProActivity.class).setup().visible().get();
            System.out.println("store out of reach: last query successful " + outOfReach.getInAppBilling().getLastQuerySuccessful());
            DeviceLauncher.show(outOfReach, "GoProActivityStoreOutOfReach");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
