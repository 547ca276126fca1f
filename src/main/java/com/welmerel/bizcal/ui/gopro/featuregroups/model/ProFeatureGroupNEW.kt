package com.welmerel.bizcal.ui.gopro.featuregroups.model

import java.io.Serializable

/**
 * A group of pro features as the new Go-Pro screen lists them.
 */
class ProFeatureGroupNEW : Serializable
