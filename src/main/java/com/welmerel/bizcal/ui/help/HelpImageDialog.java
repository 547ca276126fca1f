/*
 * Loads the image at the address in the arguments into a full-width ImageView with Glide and shows
 * it under the help title. OK and callFinish both finish the DialogActivity with RESULT_CANCELED
 * and no data, so the caller gets no result.
 */
package com.welmerel.bizcal.ui.help;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;

/**
 * An image of a help article, shown large in a {@link DialogActivity}.
 */
public class HelpImageDialog extends BaseDialogFragment {

    private static final String ARG_URL = "image_url";

    /**
     * The arguments for {@link DialogActivity#open}: the image's address.
     */
    public static Bundle createBundle(String url) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        return args;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = new ImageView(inflater.getContext());
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // With a wrap-content height, adjusting the bounds keeps the image's aspect ratio as it is
        // scaled to the full width.
        image.setAdjustViewBounds(true);
        // Binding Glide to this fragment ties the request to its lifecycle, so loading stops when
        // the dialog goes away.
        Glide.with(this).load(requireArguments().getString(ARG_URL)).into(image);
        setPositiveButton(android.R.string.ok, v -> callFinish());
        return image;
    }

    @Override
    public String getTitle(Resources res) {
        return res.getString(R.string.help);
    }

    @Override
    public void callFinish() {
        ((DialogActivity) requireActivity()).finish(Activity.RESULT_CANCELED, null);
    }
}
