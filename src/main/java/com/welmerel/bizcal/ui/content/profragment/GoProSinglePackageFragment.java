/*
 * Shows the offer layout and fills it only when the arguments say billing is set up; otherwise the
 * view is created but init is not called.
 */
package com.welmerel.bizcal.ui.content.profragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmerel.bizcal.R;

/**
 * The Go-Pro screen's offer: the one-time pro package and the subscriptions. Its prices are
 * shown once billing is set up.
 */
public class GoProSinglePackageFragment extends GoProSinglePackageBaseFragment {

    /**
     * billing_setup_completed is read back in onViewCreated; a missing bundle or key counts as not
     * set up.
     */
    public static Bundle createBundle(boolean billingSetupCompleted, boolean linkToProVersion, String productIdOffer) {
        Bundle b = new Bundle();
        b.putBoolean("billing_setup_completed", billingSetupCompleted);
        b.putBoolean("link_to_pro_version", linkToProVersion);
        b.putString("product_id_offer", productIdOffer);
        return b;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_go_pro_single_package, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on the view whatever the billing state; init can follow only after it.
        getContentView(view);
        if (getArguments() != null && getArguments().getBoolean("billing_setup_completed")) {
            init();
        }
    }
}
