package com.welmerel.bizcal.watch.ui.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.watch.model.WatchBaseCollection;
import com.welmerel.bizcal.watch.model.WatchCalendarModel;
import com.welmerel.bizcal.watch.model.WatchTasklist;

/**
 * Rows are a header before the first calendar, a header before the first task list, one row per
 * collection, and a footer at the end. Example with [calendar, calendar, task list]: 0 header, 1
 * and 2 calendars, 3 task-list header, 4 task list, 5 footer, so six rows.
 */
public class WatchCollectionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final WatchBaseCollection[] mCollections;
    private final CalendarItemClickListener mItemClickListener;
    private final Context mContext;

    /**
     * Both hold adapter positions of header rows, not array indices; -1 means that kind was not
     * found.
     */
    private int mCalendarStartIndex;
    private int mTaskListsStartIndex;

    private int mItemCount;

    private static final int HEADER = 0;
    private static final int ITEM = 1;
    private static final int FOOTER = 2;

    public WatchCollectionsAdapter(WatchBaseCollection[] collections, CalendarItemClickListener itemListener, Context context) {
        mCollections = collections;
        mItemClickListener = itemListener;
        mContext = context;

        // The extra one is the footer row; each header found below adds one more.
        mItemCount = 1 + mCollections.length;
        mCalendarStartIndex = -1;
        mTaskListsStartIndex = -1;

        for (int i = 0; i < mCollections.length; i++) {
            // Only the first collection of each kind records a header position; later ones of that
            // kind fall through.
            if (mCollections[i] instanceof WatchCalendarModel && mCalendarStartIndex == -1) {
                mCalendarStartIndex = i;
                mItemCount++;
            } else if (mCollections[i] instanceof WatchTasklist && mTaskListsStartIndex == -1) {
                mTaskListsStartIndex = i;
                mItemCount++;
            }

            // Once both kinds are found, the task-list header moves down one to make room for the
            // calendar header above it, which presumes calendars come first. Example: first task
            // list at index 2 gets header position 3.
            if (mCalendarStartIndex != -1 && mTaskListsStartIndex != -1) {
                mTaskListsStartIndex++;
                break;
            }
        }
    }
    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView calendarName;
        private final View calendarColor;
        private final TextView calendarAccount;

        public ItemViewHolder(View v) {
            super(v);
            calendarName = v.findViewById(R.id.calendar_name);
            calendarColor = v.findViewById(R.id.calendar_color);
            calendarAccount = v.findViewById(R.id.calendar_account);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int currentPosition = getBindingAdapterPosition();

            // Header and footer rows ignore clicks; item positions map back to array indices the
            // same way as in onBindViewHolder.
            if (currentPosition != mCalendarStartIndex && currentPosition != mTaskListsStartIndex &&
                currentPosition != (mItemCount - 1)) {
                /* The - 2 is because with the headers there are two items that the collections index
                 * need to account for and the - 1 just tries to keep the different indices the same.
                 * It just makes it easier to think about.
                 */
                int collectionIndex = mCalendarStartIndex != -1 && mTaskListsStartIndex != -1
                        && currentPosition > mTaskListsStartIndex ? currentPosition - 2 : currentPosition - 1;
                // The listener gets the index into the collections array, not the adapter
                // position.
                mItemClickListener.onClick(view, collectionIndex);
            }
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView headerText;

        public HeaderViewHolder(View v) {
            super(v);
            headerText = v.findViewById(R.id.header_text);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        private final TextView footerText;

        public FooterViewHolder(View v) {
            super(v);
            footerText = v.findViewById(R.id.footer_text);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == ITEM) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.calendar_text, parent, false);

            vh = new ItemViewHolder(v);
        } else if (viewType == HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.text_header_small, parent, false);

            vh = new HeaderViewHolder(v);
        } else if (viewType == FOOTER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.text_footer, parent, false);

            vh = new FooterViewHolder(v);
        } else {
            throw new RuntimeException("there is no type that matches the type " + viewType);
        }

        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // - get element from the dataset at this position
        // - replace the contents of the view with that element
        if (viewHolder instanceof ItemViewHolder) {
            // One header row sits above positions before the task-list header and, when there
            // are calendars too, two above positions after it. Example: position 4 with the
            // task-list header at 3 reads collection 2.
            int collectionsIndex = mCalendarStartIndex != -1 && mTaskListsStartIndex != -1
                    && position > mTaskListsStartIndex ? position - 2 : position - 1;

            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            WatchBaseCollection collection = mCollections[collectionsIndex];

            holder.calendarName.setText(collection.getName());
            holder.calendarColor.setBackgroundColor(collection.getCollectionColor());
            // Local accounts show a localized label instead of the account name.
            String accountName = collection.getAccountType().equals("LOCAL") ?
                    mContext.getString(R.string.local) : collection.getAccountName();
            holder.calendarAccount.setText(accountName);
        } else if (viewHolder instanceof HeaderViewHolder) {
            HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
            holder.headerText.setText(position == mTaskListsStartIndex ? R.string.select_tasklist : R.string.select_calendar);
        } else if (viewHolder instanceof FooterViewHolder) {
            FooterViewHolder holder = (FooterViewHolder) viewHolder;
            holder.footerText.setText("");
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With an empty array the only row is position 0, and it is the footer.
        if (position == mCalendarStartIndex || position == mTaskListsStartIndex) {
            return HEADER;
        } else if (position == mItemCount - 1) {
            return FOOTER;
        } else {
            return ITEM;
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mItemCount;
    }

    /**
     * position is an index into the collections array.
     */
    public interface CalendarItemClickListener {
        void onClick(View view, int position);
    }
}
