package com.welmerel.bizcal.ui.dialogs;

import android.content.Context;

import com.welmerel.bizcal.data.settings.SettingsHelper;

/**
 * The dialog telling users of the older app that its pro status has ended, with a special offer.
 */
public class BC1ProStatusExpiredDialog {

    /**
     * The Julian day the dialog was first shown, which starts the offer; -2 when it was never
     * shown or no longer counts.
     */
    public static int getFirstDayIfBc1ProStatusSaleIsActive(Context context) {
        long firstShown = SettingsHelper.ProStatus.getBc1ProStatusExpiredDialogLastShownShown(context);
        return firstShown > 0 ? (int) firstShown : -2;
    }
}
