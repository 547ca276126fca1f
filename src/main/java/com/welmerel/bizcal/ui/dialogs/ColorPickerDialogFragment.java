/*
 * Builds a colour grid from the arguments: onCreate joins the palette and the extra colours into
 * one array, getContentView draws each as a circle and rings the current colour, and a tap ends
 * the DialogActivity with the colour and whether its index fell inside the palette. onViewCreated
 * shows the positive button only when a revert text was given. callFinish ends with
 * RESULT_CANCELED and no data.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.BaseDialogFragment;

/**
 * The colour picker shown in DialogActivity: a grid of the palette's colours, then the extra
 * colours; a tap returns "selected_color" and "color_from_palette". The positive button (with the
 * revert text) returns the colour the caller had.
 */
public class ColorPickerDialogFragment extends BaseDialogFragment {

    private String mTitle;
    private int[] mPalette;
    private int[] mColors;
    private int mSelectedColor;

    public ColorPickerDialogFragment() {
    }

    /**
     * title, palette colours, the colour selected now, whether the palette may be left for custom
     * colours and whether "no colour" is offered (not in this picker), the revert button's text and
     * the colour it returns, whether opacity is offered, categories (unused), the last-used type,
     * and extra colours listed after the palette.
     */
    public static Bundle createBundle(String title, int[] palette, int selectedColor, boolean allowCustom, boolean allowNoColor, String revertText,
                                      int revertColor, boolean opacity, Object categories, int lastUsedType, int[] extraColors) {
        // Only title, palette, selected colour, revert text and colour and the extra colours are
        // stored; onCreate and onViewCreated read them back by these keys.
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putIntArray("colors", palette);
        bundle.putInt("selected_color", selectedColor);
        bundle.putString("revert_text", revertText);
        bundle.putInt("revert_color", revertColor);
        bundle.putIntArray("extra_colors", extraColors);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        mTitle = args.getString("title");
        mPalette = args.getIntArray("colors");
        int[] extra = args.getIntArray("extra_colors");
        // Palette first, extras after it: a 12-colour palette and 3 extras give 15 colours,
        // indices 12 to 14 being extras; without extras the array is the palette alone.
        mColors = new int[mPalette.length + (extra != null ? extra.length : 0)];
        System.arraycopy(mPalette, 0, mColors, 0, mPalette.length);
        if (extra != null) {
            System.arraycopy(extra, 0, mColors, mPalette.length, extra.length);
        }
        mSelectedColor = args.getInt("selected_color");
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView grid = new GridView(inflater.getContext());
        grid.setNumColumns(6);
        // 44 dp in pixels: at density 2.0 each cell is 88 px wide and high.
        int size = (int) (44 * getResources().getDisplayMetrics().density);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mColors.length;
            }

            @Override
            public Object getItem(int position) {
                return mColors[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View cell = convertView != null ? convertView : new View(parent.getContext());
                // Set on every bind so a new plain View gets the cell size as well as a recycled
                // one.
                cell.setLayoutParams(new GridView.LayoutParams(size, size));
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(mColors[position]);
                if (mColors[position] == mSelectedColor) {
                    // The ring is a tenth of the cell, 8 px for an 88 px cell; a colour present in
                    // both palette and extras is ringed in both places.
                    circle.setStroke(size / 10, 0xFF000000);
                }
                cell.setBackground(circle);
                return cell;
            }
        });
        // fromPalette is true only below the palette's length: index 12 of a 12-colour palette is
        // an extra colour.
        grid.setOnItemClickListener((parent, view, position, id) -> finish(mColors[position], position < mPalette.length));
        return grid;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String revertText = requireArguments().getString("revert_text");
        if (revertText != null) {
            // The revert button is the base dialog's positive button; without a revert text it
            // stays as the layout has it.
            Button revert = view.findViewById(R.id.dialog_positive_button);
            revert.setText(revertText);
            revert.setVisibility(View.VISIBLE);
            // The revert colour is reported as not from the palette, whatever its value.
            revert.setOnClickListener(v -> finish(requireArguments().getInt("revert_color"), false));
        }
    }

    @Override
    public String getTitle(Resources res) {
        return mTitle;
    }

    @Override
    public void callFinish() {
        ((DialogActivity) requireActivity()).finish(Activity.RESULT_CANCELED, null);
    }

    /**
     * Both extras are set on every RESULT_OK result; a cancel sends no intent at all.
     */
    private void finish(int color, boolean fromPalette) {
        Intent data = new Intent();
        data.putExtra("selected_color", color);
        data.putExtra("color_from_palette", fromPalette);
        ((DialogActivity) requireActivity()).finish(Activity.RESULT_OK, data);
    }
}
