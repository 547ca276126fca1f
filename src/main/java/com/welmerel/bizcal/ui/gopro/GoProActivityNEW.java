package com.welmerel.bizcal.ui.gopro;

import android.content.Context;
import android.content.Intent;

import com.welmerel.bizcal.ui.gopro.features.model.ProFeature;
import com.welmerel.bizcal.ui.noos.BaseAuthActivity;

/**
 * The new Go-Pro screen, opened instead of the legacy one when the remote flag says so.
 */
public class GoProActivityNEW extends BaseAuthActivity {

    public static Intent getIntent(Context context, ProFeature feature, String productIdOffer) {
        return new Intent(context, GoProActivityNEW.class)
                .putExtra("pro_feature", feature)
                .putExtra("product_id_offer", productIdOffer);
    }
}
