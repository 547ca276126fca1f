package com.welmerel.bizcal.ui.gopro.features.data

import com.welmerel.bizcal.R
import com.welmerel.bizcal.ui.gopro.featuregroups.model.ProFeatureGroupNEW
import com.welmerel.bizcal.ui.gopro.features.model.ProFeature

/** The business feature "Invites": all filters and every invite of the next 60 days. */
val ProFeature_Invites = ProFeature(R.string.invites, R.string.invites_go_pro_text) { ProFeatureGroupNEW() }
