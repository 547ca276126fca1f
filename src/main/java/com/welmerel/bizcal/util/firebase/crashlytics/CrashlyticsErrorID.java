package com.welmerel.bizcal.util.firebase.crashlytics;

/**
 * The error ids non-fatal exceptions are reported under.
 */
public final class CrashlyticsErrorID {
    public static final String ERROR_ID_MISC = "Error Misc";
    public static final String ERROR_ID_ATTACHMENTS = "Error Attachments";

    private CrashlyticsErrorID() {
    }
}
