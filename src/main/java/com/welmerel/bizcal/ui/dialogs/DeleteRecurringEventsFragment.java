/*
 * Lets the user choose how each recurring event in a batch delete should be deleted. The arguments
 * carry a JSON array of items and a count for the title. The items are split into recurring
 * events, which each get one row, and non-recurring items, which pass straight through. Each row
 * offers three options, stored as 0, 1 or 2 in a SparseIntArray keyed by row position. OK returns
 * the items and that map as JSON to DialogActivity with RESULT_OK, and callFinish returns
 * RESULT_CANCELED with no data.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.util.Util;
import com.google.gson.Gson;

import java.util.ArrayList;

public class DeleteRecurringEventsFragment extends BaseDialogFragment {

    private ArrayList<Event> mEvents;
    private ArrayList<BaseItem> mNonRecurringItems;
    private SparseIntArray mEventStatus;
    private DialogActivity mActivity;

    /**
     * Builds the arguments read in onCreate and getTitle. amount only drives the plural title and
     * need not equal the number of rows.
     */
    public static Bundle createBundle(String json, int amount) {
        Bundle bundle = new Bundle();
        bundle.putString("json", json);
        bundle.putInt("amount", amount);
        return bundle;
    }

    @Override
    public void callFinish() {
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    public void finish() {
        Gson gson = Util.getGson();
        Intent data = new Intent();

        // Recurring events are appended after the non-recurring items, so a status key (a row
        // position) is not an index into the returned array. For example, two non-recurring items
        // and events A and B give the array [n1, n2, A, B], while their statuses are keyed 0 and
        // 1.
        mNonRecurringItems.addAll(mEvents);
        BaseItem[] items = mNonRecurringItems.toArray(new BaseItem[mNonRecurringItems.size()]);

        data.putExtra("json", gson.toJson(items));
        data.putExtra("status", gson.toJson(mEventStatus));
        mActivity.finish(Activity.RESULT_OK, data);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        ListView result = (ListView) inflater.inflate(R.layout.dialog_recurring_events, parent, false);
        result.setAdapter(new Adapter());
        result.setDividerHeight(0);
        return result;
    }

    @Override
    public String getTitle(Resources res) {
        int amount = getArguments().getInt("amount");
        return res.getQuantityString(R.plurals.delete_recurring_multi, amount, amount);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (DialogActivity) getActivity();

        // Three cases are sorted here. A recurring Event that is not a multi-day duplicate becomes
        // a row. An item with no rrule passes through. A recurring item that is not an Event, and
        // a recurring multi-day duplicate, go into neither list and are left out of the result.
        BaseItem[] items = Util.getGson().fromJson(getArguments().getString("json"), BaseItem[].class);
        mEvents = new ArrayList<>(items.length);
        mNonRecurringItems = new ArrayList<>(items.length);
        for (BaseItem item : items) {
            if (item instanceof Event && item.getRrule() != null && !item.isMultiDayDuplicate()) {
                mEvents.add((Event) item);
            } else if (item.getRrule() == null) {
                mNonRecurringItems.add(item);
            }
        }
        mEventStatus = new SparseIntArray(mEvents.size());

        setPositiveButton(R.string.ok, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mEvents.size();
        }

        @Override
        public Object getItem(int i) {
            return mEvents.get(i);
        }

        @Override
        public long getItemId(int i) {
            return mEvents.get(i).getId().hashCode();
        }

        /**
         * The second child of each option layout is its RadioButton, and exactly the one matching
         * clicked is checked. Passing INVALID_POSITION updates only the radios and leaves
         * mEventStatus alone, which is how getView redraws saved state.
         */
        private void setRecurringEvents(int position, int clicked, LinearLayout layoutSelected, LinearLayout layoutFuture, LinearLayout layoutAll) {
            ((RadioButton) layoutSelected.getChildAt(1)).setChecked(clicked == 0);
            ((RadioButton) layoutFuture.getChildAt(1)).setChecked(clicked == 1);
            ((RadioButton) layoutAll.getChildAt(1)).setChecked(clicked == 2);
            if (position != AdapterView.INVALID_POSITION) {
                mEventStatus.put(position, clicked);
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = mActivity.getLayoutInflater().inflate(R.layout.dialog_deleterecurring_item, parent, false);
            }

            TextView title = convertView.findViewById(R.id.deleterecurring_item_title);
            final LinearLayout selected = convertView.findViewById(R.id.deleterecurring_item_selected);
            final LinearLayout future = convertView.findViewById(R.id.deleterecurring_item_future);
            final LinearLayout all = convertView.findViewById(R.id.deleterecurring_item_all);

            // events without sync id cannot delete only the selected instance
            if (mEvents.get(position).getSyncId() == null && mEventStatus.get(position, 0) == 0) {
                // The status is written only here and in the click handlers, so a row that is
                // never shown or tapped has no entry in the map.
                mEventStatus.put(position, 1);
            }

            // Missing entries read as 0.
            setRecurringEvents(AdapterView.INVALID_POSITION, mEventStatus.get(position, 0), selected, future, all);
            title.setText(mEvents.get(position).getTitle());
            // Hiding the first option keeps it out of reach for events without a sync id, matching
            // the forced status above.
            selected.setVisibility(mEvents.get(position).getSyncId() == null ? View.GONE : View.VISIBLE);

            // Listeners are set again on each bind so a recycled row writes to its current
            // position, not to an earlier one.
            selected.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setRecurringEvents(position, 0, selected, future, all);
                }
            });

            future.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setRecurringEvents(position, 1, selected, future, all);
                }
            });

            all.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setRecurringEvents(position, 2, selected, future, all);
                }
            });

            return convertView;
        }

    }

}
