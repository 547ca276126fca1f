package com.welmerel.bizcal.watch.util;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

import com.welmerel.bizcal.watch.data.settings.WatchSettingsHelper;
import com.welmerel.bizcal.watch.model.WatchBaseCollection;
import com.welmerel.bizcal.watch.model.WatchBaseItem;
import com.welmerel.bizcal.watch.model.WatchEvent;
import com.welmerel.bizcal.watch.model.WatchTask;
import com.welmerel.bizcal.watch.model.util.WatchModelUtil;
import com.welmerel.bizcal.watch.ui.WatchDetailActivity;
import com.welmerel.bizcal.watch.ui.WatchVoiceInputHelpActivity;
import com.welmerel.languageparsing.LanguageParser;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Voice input of new items: the help screen first (request 4), then the speech recognizer
 * (request 3), then the new item's detail screen (request 5).
 */
public abstract class WatchVoiceInputUtil {

    /**
     * Opens the voice input help until it was confirmed once, afterwards the speech recognizer.
     */
    public static void startVoiceInput(Activity activity) {
        if (!WatchSettingsHelper.Setup.getVoiceInputHintShown(activity)) {
            activity.startActivityForResult(new Intent(activity, WatchVoiceInputHelpActivity.class), 4);
        } else {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
            activity.startActivityForResult(intent, 3);
        }
    }

    /**
     * Builds a new event or task from the best recognized text (dates relative to relativeDate, or
     * to now for -1) and opens it as a new item for the user to confirm and pick its collection.
     */
    public static void extractEventDataFromMatches(ArrayList<String> matches, ArrayList<WatchBaseCollection> collections,
                                                   long relativeDate, Activity activity) {
        if (matches == null || matches.isEmpty()) return;
        LanguageParser.Result result = LanguageParser.parse(matches.get(0),
                relativeDate == -1 ? System.currentTimeMillis() : relativeDate);
        WatchBaseItem item = result.isTask() ? new WatchTask() : new WatchEvent();
        item.fromData(null, result.getTitle(), null, null, result.getBegin(), result.getEnd(), 0,
                result.isAllDay(), null, false, null);
        Intent intent = new Intent(activity, WatchDetailActivity.class);
        intent.putExtra("extra_item", WatchModelUtil.getGson().toJson(item));
        intent.putExtra("extra_is_new_item", true);
        activity.startActivityForResult(intent, 5);
    }
}
