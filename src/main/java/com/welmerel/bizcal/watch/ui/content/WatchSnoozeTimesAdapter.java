/*
 * Shows the snooze durations a user can pick: a header, one row per duration and an empty footer.
 * The durations are gathered once in the constructor from the snooze_minutes resource array plus
 * the ';'-separated custom minutes from the settings, sorted ascending, and kept in two parallel
 * lists of formatted labels and minute values. Position 0 is the header, positions 1 to n map to
 * index position - 1 in both lists, and position n + 1 is the footer. Tapping a duration row
 * reports its minute value to the listener.
 */
package com.welmerel.bizcal.watch.ui.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.watch.data.settings.WatchSettingsHelper;
import com.welmerel.bizcal.watch.model.util.WatchModelDateTimeUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class WatchSnoozeTimesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final SnoozeTimesClickListener mItemClickListener;
    private final Context mContext;
    private ArrayList<String> mTimeStringsSnoozeFor;
    private ArrayList<Integer> mTimeValuesSnoozeFor;

    public WatchSnoozeTimesAdapter(SnoozeTimesClickListener itemClickListener, Context context) {

        mItemClickListener = itemClickListener;
        mContext = context;
        initSnoozeTimes();
    }

    private void initSnoozeTimes() {
        int[] arraySnoozeOptions = mContext.getResources().getIntArray(R.array.snooze_minutes);

        String snoozeString = WatchSettingsHelper.ReminderSnooze.getSnoozeMinutes(mContext);
        // Stays null when the setting is null or empty, so only the resource values are used.
        String[] customSnooze = null;
        if (snoozeString != null && snoozeString.length() > 0) {
            customSnooze = snoozeString.split(";");
        }
        int lengthCustomSnooze = customSnooze == null ? 0 : customSnooze.length;
        int[] allSnooze = new int[arraySnoozeOptions.length + lengthCustomSnooze];

        // Fills the combined array with the resource values first and the custom values after
        // them; each custom piece must parse as an int, or parseInt throws a NumberFormatException
        // out of the constructor.
        for (int i = 0; i < allSnooze.length; i++) {
            if (i < arraySnoozeOptions.length) {
                allSnooze[i] = arraySnoozeOptions[i];
            } else {
                allSnooze[i] = Integer.parseInt(customSnooze[i - arraySnoozeOptions.length]);
            }
        }

        // Sorting merges custom and preset values; duplicates are kept, so a custom value equal to
        // a preset shows twice. Example: resource 5, 10, 30 and setting "15;60" give 5, 10, 15,
        // 30, 60.
        Arrays.sort(allSnooze);
        mTimeStringsSnoozeFor = new ArrayList<>();
        mTimeValuesSnoozeFor = new ArrayList<>();

        // Both lists are filled in one loop so a label and its minutes always share an index.
        for (int minutes : allSnooze) {
            mTimeStringsSnoozeFor.add(WatchModelDateTimeUtil.formatMinutes(mContext, minutes, false));
            mTimeValuesSnoozeFor.add(minutes);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types follow getItemViewType: 0 header, 1 duration row, 2 footer.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_snooze_item, parent, false);
            return new ItemViewHolder(v);
        } else if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_header_small, parent, false);
            return new HeaderViewHolder(v);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_footer, parent, false);
            return new FooterViewHolder(v);
        } else {
            throw new RuntimeException("there is no type that matches the type " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).snoozeTimeText.setText(mTimeStringsSnoozeFor.get(position - 1));
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).headerText.setText(R.string.snooze_for);
        } else if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).footerText.setText("");
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else if (position == mTimeStringsSnoozeFor.size() + 1) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public int getItemCount() {
        return mTimeStringsSnoozeFor.size() + 2;
    }

    public interface SnoozeTimesClickListener {
        void onClick(int minutes);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView snoozeTimeText;

        public ItemViewHolder(View itemView) {
            super(itemView);
            snoozeTimeText = itemView.findViewById(R.id.title_text);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getBindingAdapterPosition();
            // Skips the header, the footer and the -1 that getBindingAdapterPosition returns when
            // the row is no longer bound.
            if (position > 0 && position < getItemCount() - 1) {
                mItemClickListener.onClick(mTimeValuesSnoozeFor.get(position - 1));
            }
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.header_text);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        private final TextView footerText;

        public FooterViewHolder(View itemView) {
            super(itemView);
            footerText = itemView.findViewById(R.id.footer_text);
        }
    }
}
