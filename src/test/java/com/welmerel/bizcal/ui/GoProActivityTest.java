/*
 * Robolectric tests of GoProActivity against a catalogue set through StoreBillingStandIn. They
 * cover the prices and hints shown to a free user, a purchase flow that ends unpaid, and the error
 * state when the store cannot be reached. The catalogue and reachability are static, so @After
 * empties and restores them and no other test inherits them.
 */
package com.welmerel.bizcal.ui;

import android.os.Looper;
import android.widget.TextView;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.ProUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.billing.StoreBillingStandIn;
import standin.billing.StoreBillingStandIn.Offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoProActivityTest {

    @Before
    public void storeDescribesTheSubscriptions() {
        // A monthly offer and a yearly offer, the yearly one twice: plain, and with "yearly-trial"
        // and the last flag true. Amounts are in millionths, for example 2_490_000 for €2.49.
        StoreBillingStandIn.setCatalogue(
                new Offer("not_available_4", "not_available_5", null, "€2.49", 2_490_000L, false),
                new Offer("not_available_4", "not_available_8", null, "€19.99", 19_990_000L, false),
                new Offer("not_available_4", "not_available_8", "yearly-trial", "€19.99", 19_990_000L, true));
    }

    @After
    public void emptyStore() {
        StoreBillingStandIn.setCatalogue();
        StoreBillingStandIn.setReachable(true);
    }

    @Test
    public void aFreeUserSeesTheStoresPricesAndBuyingLeavesTheUserFree() {
        GoProActivity goPro = Robolectric.buildActivity(GoProActivity.class).setup().get();
        assertEquals("€2.49", text(goPro, R.id.fragment_go_pro_subscription_monthly_price));
        assertEquals("€19.99", text(goPro, R.id.fragment_go_pro_subscription_yearly_price));
        // The expected figure matches 12 × 2.49 = 29.88 a year against 19.99, which is about 67 %,
        // so a saving of about 33 %.
        assertEquals("Save 33%", text(goPro, R.id.fragment_go_pro_subscription_yearly_discount));
        assertEquals("7 days free", text(goPro, R.id.fragment_go_pro_subscription_trial_hint));

        goPro.findViewById(R.id.fragment_go_pro_subscription_yearly_layout).performClick();
        // The tap starts the store's purchase flow for a result, with request code 15.
        assertEquals(15, shadowOf(goPro).getNextStartedActivityForResult().requestCode);
        // Lets the flow finish unpaid before the pro status is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ProUtil.isFeatureEnabled(goPro, goPro, 7));
        assertFalse(SettingsHelper.ProStatus.getCompleteProStatus(goPro));
        // The activity stays open when nothing was bought.
        assertFalse(goPro.isFinishing());
    }

    @Test
    public void theStoreOutOfReachShowsTheErrorState() {
        // Set before the activity is built, so its first catalogue query already fails.
        StoreBillingStandIn.setReachable(false);
        GoProActivity goPro = Robolectric.buildActivity(GoProActivity.class).setup().get();
        assertFalse(goPro.getInAppBilling().getLastQuerySuccessful());
        assertEquals("Error", text(goPro, R.id.fragment_go_pro_button));
    }

    private static String text(GoProActivity activity, int id) {
        // The id must belong to a TextView, or the cast fails.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
