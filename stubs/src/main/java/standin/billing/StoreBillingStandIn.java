// Stand-in for the app store's billing service (Google Play Billing), which is not served here.
// The store side the app's in-app billing talks to: it describes the products of the catalogue a
// run or test gives it, and answers every query with the purchases it holds, and it holds none
// unless a test's own call to setPurchase adds one. It can be out of reach, then its queries fail.
// A purchase started by the app is never paid: the store's flow ends cancelled.
package standin.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class StoreBillingStandIn {

    private static final Map<String, String> sPurchases = new HashMap<>();
    private static final List<Offer> sCatalogue = new ArrayList<>();
    private static boolean sReachable = true;

    private StoreBillingStandIn() {
    }

    /**
     * A product as the store describes it: a one-time product (no base plan), or an offer of a
     * subscription's base plan (no offer id: the base plan itself) with the price after any trial
     * phase.
     */
    public static final class Offer {

        public final String mProductId;
        public final String mBasePlanId;
        public final String mOfferId;
        public final String mFormattedPrice;
        public final long mPriceMicros;
        public final boolean mTrialPhase;

        public Offer(String productId, String basePlanId, String offerId, String formattedPrice, long priceMicros, boolean trialPhase) {
            mProductId = productId;
            mBasePlanId = basePlanId;
            mOfferId = offerId;
            mFormattedPrice = formattedPrice;
            mPriceMicros = priceMicros;
            mTrialPhase = trialPhase;
        }
    }

    /** For a run or test: the products the store describes from now on. */
    public static synchronized void setCatalogue(Offer... offers) {
        sCatalogue.clear();
        sCatalogue.addAll(Arrays.asList(offers));
    }

    /** For a run or test: whether the store can be reached. */
    public static synchronized void setReachable(boolean reachable) {
        sReachable = reachable;
    }

    /** The products the store describes, or null when it cannot be reached. */
    public static synchronized List<Offer> queryProductDetails() {
        return sReachable ? new ArrayList<>(sCatalogue) : null;
    }

    /**
     * The product ids the user owns, each with the offer it was bought with, or null when the
     * store cannot be reached.
     */
    public static synchronized Map<String, String> queryPurchases() {
        return sReachable ? new HashMap<>(sPurchases) : null;
    }

    /**
     * The store's purchase flow, started for the activity's result under the request code: the
     * user never pays, so the flow ends cancelled and nothing is bought.
     */
    public static void purchase(Activity activity, String productId, int requestCode) {
        Intent flow = new Intent(StoreBillingStandIn.class.getName() + ".PURCHASE").putExtra("product_id", productId);
        activity.startActivityForResult(flow, requestCode);
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i("StoreBillingStandIn", "purchase of " + productId + " not paid: RESULT_CANCELED for request " + requestCode);
            shadowOf(activity).receiveResult(flow, Activity.RESULT_CANCELED, null);
        });
    }

    /** For a test: the user owns the product, bought with the offer (or, with false, no longer owns it). */
    public static synchronized void setPurchase(String productId, String offerId, boolean owned) {
        if (owned) {
            sPurchases.put(productId, offerId);
        } else {
            sPurchases.remove(productId);
        }
    }
}
