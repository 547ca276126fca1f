package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.pro.R;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Loads one cell of the emoticon dialog: works out the emoticon's name for the page and position
 * (history page: the stored name; category pages: category prefix and number, symbols shifted by
 * the offset), loads its image from the Emoticons folder or the app's drawables (else a placeholder)
 * and puts the name
 * in the ImageView's tag. The selected emoticon gets a highlighted background.
 */
public class LoadEmoticonsTask extends AsyncTask<Void, Void, Void> {

    private static final String[] PREFIXES = {null, "emoticon_vehicle_", "emoticon_work_", "emoticon_family_",
            "emoticon_food_", "emoticon_sport_", "emoticon_smiley_", "emoticon_symbol_"};

    private final WeakReference<Activity> mActivityRef;
    private final ImageView mImageView;
    private final TextView mTextView;
    private final TypedValue mTypedValue;
    private final String mName;
    private final String mSelectedEmoticonStr;
    private Drawable mDrawable;

    public LoadEmoticonsTask(Activity activity, EmoticonsDialogFragment fragment, ImageView imageView, TextView textView,
                             TypedValue typedValue, int page, int position, String selectedEmoticonStr,
                             HistoryItem[] historyItems, boolean japanese, int symbolOffset) {
        mActivityRef = new WeakReference<>(activity);
        mImageView = imageView;
        mTextView = textView;
        mTypedValue = typedValue;
        mSelectedEmoticonStr = selectedEmoticonStr;
        if (page == 0) {
            mName = historyItems[position] != null ? historyItems[position].getContent() : null;
        } else {
            mName = PREFIXES[page] + (position + 1 + (page == 7 ? symbolOffset : 0));
        }
        mImageView.setTag(mName);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Activity activity = mActivityRef.get();
        if (activity == null || mName == null) {
            return null;
        }
        if (SettingsHelper.Setup.getEmoticonsLoadFromStorage(activity)) {
            File file = new File(activity.getFilesDir(), "Emoticons/" + mName + ".png");
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null) {
                mDrawable = new BitmapDrawable(activity.getResources(), bitmap);
            }
        } else {
            int id = activity.getResources().getIdentifier(mName, "drawable", activity.getPackageName());
            if (id != 0) {
                mDrawable = ContextCompat.getDrawable(activity, id);
            }
        }
        if (mDrawable == null) {
            // the emoticon art is not part of the app: a placeholder of a colour of its own, from the name's hash
            int hash = mName.hashCode() * 0x9E3779B9;
            mDrawable = new ColorDrawable(Color.HSVToColor(new float[]{(hash >>> 16) * 360f / 65536,
                    0.4f + (hash >>> 8 & 255) / 512f, 0.45f + (hash & 255) / 1024f}));
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Activity activity = mActivityRef.get();
        // the row was recycled for another cell meanwhile
        if (activity == null || (mName != null ? !mName.equals(mImageView.getTag()) : mImageView.getTag() != null)) {
            return;
        }
        mImageView.setImageDrawable(mDrawable);
        mTextView.setVisibility(mName == null ? View.VISIBLE : View.GONE);
        mTextView.setText(R.string.no_emoticon);
        if (mName != null && mName.equals(mSelectedEmoticonStr)) {
            mImageView.setBackgroundColor(ContextCompat.getColor(activity, R.color.month_bg_active));
        } else {
            activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, mTypedValue, true);
            mImageView.setBackgroundResource(mTypedValue.resourceId);
        }
    }
}
