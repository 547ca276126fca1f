package com.welmerel.bizcal.ui.content.profragment;

import android.os.Bundle;

/**
 * The offer shown for one group of pro features.
 */
public class GoProSinglePackageDetailFragment extends GoProSinglePackageFragment {

    public static Bundle createBundle(ProFeatureGroup group, boolean linkToProVersion, String productIdOffer) {
        Bundle b = createBundle(true, linkToProVersion, productIdOffer);
        b.putSerializable("feature_group", group);
        return b;
    }
}
