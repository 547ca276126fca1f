package com.welmerel.bizcal.ui.tour;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

/**
 * One page of a {@link Tour}: an illustration, an optional text over it, a primary and a secondary
 * list of bullet points under their titles and the pro button.
 */
public abstract class TourPage {

    final @DrawableRes int mIllustration;
    /** True: the illustration is the page's header, spanning its width; false: a centred picture. */
    final boolean mIllustrationAsHeader;

    /** Text shown over the illustration (the version of a changelog); 0 for none. */
    protected @StringRes int extendedTextOverlay;
    protected boolean showProButton;
    /** Colour of the primary list's bullets; 0 for the colour of items without pro. */
    protected @ColorRes int primaryBulletColor;
    protected @StringRes int primaryTitle;
    protected @StringRes int[] primaryText;
    protected @StringRes int secondaryTitle;
    protected @StringRes int[] secondaryText;

    protected TourPage(@DrawableRes int illustration) {
        this(illustration, true);
    }

    protected TourPage(@DrawableRes int illustration, boolean illustrationAsHeader) {
        mIllustration = illustration;
        mIllustrationAsHeader = illustrationAsHeader;
    }
}
