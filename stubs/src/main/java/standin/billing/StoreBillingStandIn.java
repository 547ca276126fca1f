// Stand-in for the app store's billing service (Google Play Billing), which is not served here.
// The store side the app's in-app billing talks to: it answers every query with the purchases it
// holds, and it holds none unless a test's own call to setPurchase adds one. A purchase started by
// the app is never paid.
package standin.billing;

import android.app.Activity;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class StoreBillingStandIn {

    private static final Set<String> sPurchases = Collections.synchronizedSet(new HashSet<>());

    private StoreBillingStandIn() {
    }

    /** The product ids the user owns. */
    public static Set<String> queryPurchases() {
        synchronized (sPurchases) {
            return new HashSet<>(sPurchases);
        }
    }

    /**
     * The store's purchase flow: the user never pays, so the flow ends cancelled and nothing is
     * bought.
     */
    public static void purchase(Activity activity, String productId, int requestCode) {
        Log.i("StoreBillingStandIn", "purchase of " + productId + " not paid");
    }

    /** For a test: the user owns the product (or, with false, no longer does). */
    public static void setPurchase(String productId, boolean owned) {
        if (owned) {
            sPurchases.add(productId);
        } else {
            sPurchases.remove(productId);
        }
    }
}
