package com.welmerel.bizcal.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.help.HelpActivity;

/**
 * Base of the help screens hosted by {@link HelpActivity}: the host, the help desk's address and
 * the feedback mail.
 */
public abstract class BaseHelpFragment extends Fragment {

    /** The help desk's help center when the application meta-data help_desk_url is not set. */
    private static final String DEFAULT_HELP_DESK_URL = "https://helpdesk.example/help";

    protected HelpActivity mHelpActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mHelpActivity = (HelpActivity) context;
    }

    /**
     * The help desk's help center (the application meta-data help_desk_url); its topics are under
     * "/collections/", its articles under "/articles/".
     */
    public static String getHelpDeskUrl(Context context) {
        return getSetting(context, "help_desk_url", DEFAULT_HELP_DESK_URL);
    }

    /** The host of the article pages the article screen keeps inside (the application meta-data help_articles_url). */
    public static String getHelpArticlesUrl(Context context) {
        return getSetting(context, "help_articles_url", "https://articles.example");
    }

    private static String getSetting(Context context, String key, String defaultValue) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData.getString(key, defaultValue) : defaultValue;
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }

    /**
     * Opens the user's mail app with a feedback mail about the app.
     */
    protected void showSendFeedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.help_feedback_subject, getString(R.string.app_name)));
        startActivity(Intent.createChooser(intent, getString(R.string.help_send_feedback)));
    }
}
