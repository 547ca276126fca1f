/*
 * Creates or edits a group that bundles calendars, task lists and birthday types. onCreate loads
 * every calendar, task list and birthday type into one list. It then builds the group from saved
 * state, from the arguments, or as a new group. getContentView turns that list into a picker with
 * the group's current members preselected, and onActivityCreated fills in the name and color. The
 * color swatch opens a picker whose result comes back through onActivityResult. Save, cancel and
 * delete each end the host DialogActivity with a result. The order of mAllCollections is the index
 * space shared by the adapter's positions and getSelectedCollections, so it must be built before
 * the view and must not change afterwards.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.CollectionGroup;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.ops.BirthdayLoaderHelper;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.ops.CollectionGroupLoaderHelper;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.ColorTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class CollectionGroupDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * The group being edited or created. onActivityResult changes its color, and finish writes its
     * members, name and sort value before saving it.
     */
    private CollectionGroup mCollection;
    private EditText mNameEdit;
    private ColorTextView mColorView;
    private ListPickerDialogAdapter mCollectionsAdapter;

    /**
     * True when the group already had an id in onCreate. It shows the delete menu item and skips
     * making member collections visible on save.
     */
    private boolean mEditing;
    /**
     * Palette shown by the color picker, also used to choose a default color for a new group.
     */
    private int[] mColors;

    /**
     * Read only from the arguments, both on first start and after recreation. When true, a
     * successful save shows a toast.
     */
    private boolean mStartedFromMenu;

    /**
     * Calendars first, then task lists, then birthday types, each in the order they were loaded.
     */
    private ArrayList<BaseCollection> mAllCollections;
    private DialogActivity mActivity;

    /**
     * A null collectionId opens the dialog for a new group, and groupCount then chooses its
     * default color.
     */
    public static Bundle createBundle(String collectionId, int groupCount) {
        Bundle args = new Bundle();
        args.putString("extra_collection_id", collectionId);
        args.putInt("extra_group_count", groupCount);
        return args;
    }

    /**
     * Same bundle as above, plus the flag that makes a successful save show a toast.
     */
    public static Bundle createBundle(String collectionId, int groupCount, boolean startedFromMenu) {
        Bundle args = new Bundle();
        args.putString("extra_collection_id", collectionId);
        args.putInt("extra_group_count", groupCount);
        args.putBoolean("STARTED_FROM_MENU", startedFromMenu);
        return args;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a DialogActivity, because changeFragment and finish(int, Intent) are
        // called on it later.
        mActivity = (DialogActivity) getActivity();

        ArrayList<BaseCollection> allVisibleCalendars = new ArrayList<>();
        Cursor calendarCursor = CalendarLoaderHelper.getCalendarCursor(mActivity, false);
        if (calendarCursor != null) {
            // The ROM check runs once and its result is passed to every row, instead of being
            // recomputed per row.
            boolean deviceHasEmuiRom = EventUtil.deviceHasEmuiRom();

            // Rewinds to before the first row, so the loop's moveToNext visits every row from the
            // start.
            calendarCursor.moveToPosition(-1);
            //add calendar accounts
            while (calendarCursor.moveToNext()) {
                CalendarModel calendar = new CalendarModel();
                calendar.fromCursor(mActivity, calendarCursor, deviceHasEmuiRom);

                allVisibleCalendars.add(calendar);
            }
            calendarCursor.close();
        }

        ArrayList<BaseCollection> allVisibleTasklists = new ArrayList<>();
        // Queries every task list in the tasks content provider, with no projection, filter or
        // sort order.
        Cursor tasklistCursor = mActivity.getContentResolver().query(TasksContract.Tasklists.CONTENT_URI,
                null, null, null, null);
        if (tasklistCursor != null) {
            tasklistCursor.moveToPosition(-1);
            while (tasklistCursor.moveToNext()) {
                Tasklist tasklist = new Tasklist();
                tasklist.fromCursor(tasklistCursor, mActivity);

                allVisibleTasklists.add(tasklist);
            }
            tasklistCursor.close();
        }

        //birthdays
        BirthdayType[] birthdayTypes = BirthdayLoaderHelper.loadBirthdayTypes(mActivity);
        mAllCollections = new ArrayList<>();
        mAllCollections.addAll(allVisibleCalendars);
        mAllCollections.addAll(allVisibleTasklists);
        Collections.addAll(mAllCollections, birthdayTypes);

        // On recreation the group is reloaded by id, or created fresh when no id was saved. Then
        // the saved name, color and selection overwrite the loaded values, so edits made before
        // recreation survive. originalColor is reset to equal the saved color.
        if (savedInstanceState != null) {
            String collectionId = savedInstanceState.getString("extra_collection_id");
            if (collectionId != null) {
                mCollection = CollectionGroupLoaderHelper.loadCollectionGroup(mActivity, collectionId, allVisibleCalendars, allVisibleTasklists, birthdayTypes);
            } else {
                mCollection = new CollectionGroup();
            }
            mCollection.setId(collectionId);
            mCollection.setName(savedInstanceState.getString("extra_name"));
            mCollection.setColor(savedInstanceState.getInt("extra_color"));
            mCollection.setOriginalColor(mCollection.getColor());
            mStartedFromMenu = getArguments() != null && getArguments().getBoolean("STARTED_FROM_MENU", false);
            String collectionsJson = savedInstanceState.getString("extra_collections");
            if (collectionsJson != null) {
                // Members are restored from the JSON written in onSaveInstanceState.
                // getContentView compares them only by id against mAllCollections.
                mCollection.setCollections(new ArrayList<>(Arrays.asList(Util.getGson().fromJson(collectionsJson, BaseCollection[].class))));
            }
        } else if (getArguments() != null) {
            String collectionId = getArguments().getString("extra_collection_id");
            mStartedFromMenu = getArguments().getBoolean("STARTED_FROM_MENU", false);
            if (collectionId != null) {
                mCollection = CollectionGroupLoaderHelper.loadCollectionGroup(mActivity, collectionId, allVisibleCalendars, allVisibleTasklists, birthdayTypes);
            } else {
                mCollection = new CollectionGroup();
            }
        } else {
            mCollection = new CollectionGroup();
        }

        mColors = EventUtil.GOOGLE_CALENDAR_COLORS;

        // Only a brand-new group gets defaults, and the color cycles through the palette. For
        // example, groupCount 3 picks mColors[3], while a groupCount equal to mColors.length wraps
        // back to mColors[0].
        if (savedInstanceState == null && mCollection.getId() == null) {
            mCollection.setVisible(true);
            int groupCount = getArguments().getInt("extra_group_count");
            int color = mColors[groupCount % mColors.length];
            mCollection.setColor(color);
            mCollection.setOriginalColor(color);
        }

        mEditing = mCollection.getId() != null;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.dialog_collectionsgroup, container, false);

        mNameEdit = (EditText) content.findViewById(R.id.calendaredit_name);
        mColorView = (ColorTextView) content.findViewById(R.id.calendaredit_color);

        //get all calendars, tasklists and birthday types
        String[] collectionTitles = new String[mAllCollections.size()];
        String[] accountNames = new String[mAllCollections.size()];
        int[] collectionColors = new int[mAllCollections.size()];

        // Fills three parallel arrays that share mAllCollections' indexes, which lets adapter
        // positions map straight back to collections.
        int i = 0;
        for (BaseCollection collection : mAllCollections) {
            collectionTitles[i] = collection.getName();
            String accountName = collection.getAccountName();
            // Birthday types and local holiday calendars are labelled with the app name, and other
            // local collections get the local calendar or local task list label. Whispersync
            // accounts get the cloud label. Every other collection keeps its own account name.
            if (collection instanceof BirthdayType || (collection.getAccountType() != null && collection.getAccountType().equals("LOCAL")
                    && (collection.getAccountName().startsWith("holidays_account") || collection.getAccountName().startsWith("school_holidays")))) {
                accountName = getString(R.string.app_name);
            } else if (collection.getAccountType() != null && collection.getAccountType().equals("LOCAL")) {
                accountName = getString(collection instanceof CalendarModel ? R.string.local_calendar : R.string.local_tasklist);
            } else if (collection.getAccountType() != null && collection.getAccountType().equals("com.amazon.account.whispersync")) {
                accountName = getString(R.string.amazon_cloud);
            }
            accountNames[i] = accountName;
            collectionColors[i] = collection.getColor();
            i++;
        }

        mCollectionsAdapter = new ListPickerDialogAdapter(getActivity(), collectionTitles, accountNames, collectionColors, null, null, false, true, -1);

        //preselect collections
        int[] selectedPositions = new int[0];
        // Each member is found by a linear search on id. A member with no match in mAllCollections
        // is skipped, so only collections that are still loaded get preselected.
        if (mCollection.getCollections() != null) {
            ArrayList<Integer> positions = new ArrayList<>();
            for (BaseCollection collection : mCollection.getCollections()) {
                i = 0;
                for (BaseCollection allCollection : mAllCollections) {
                    if (allCollection.getId().equals(collection.getId())) {
                        positions.add(i);
                        break;
                    }
                    i++;
                }
            }
            selectedPositions = new int[positions.size()];
            i = 0;
            for (Integer position : positions) {
                selectedPositions[i] = position;
                i++;
            }
        }
        mCollectionsAdapter.setSelectedPositions(selectedPositions, true);

        ListView collectionsListView = (ListView) content.findViewById(R.id.collections_list);
        collectionsListView.setAdapter(mCollectionsAdapter);
        // Clicking a row passes its position to the adapter, which keeps the selection state that
        // getSelectedCollections reads.
        collectionsListView.setOnItemClickListener((parent, view, position, id) -> mCollectionsAdapter.selectPosition(position));
        return content;
    }

    @Override
    public String getTitle(Resources res) {
        // The title depends only on whether the group has an id, matching the create and edit
        // modes.
        return res.getString(mCollection.getId() != null ? R.string.edit_group : R.string.create_group);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both buttons are routed to onClick, which tells them apart by view id.
        setNegativeButton(R.string.cancel, this);
        setPositiveButton(R.string.save, this);

        mNameEdit.setText(mCollection.getName());
        mColorView.setColor(mCollection.getColor(), false);
        mColorView.setOnClickListener(this);

        // Keeps the keyboard hidden when the dialog opens, even though the name field can take
        // focus.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A new group saves no id, so the restore path in onCreate sees null and builds a fresh
        // CollectionGroup.
        if (mCollection.getId() != null) {
            outState.putString("extra_collection_id", mCollection.getId());
        }
        // Stores the name held in mCollection, which finish updates from mNameEdit only when
        // saving.
        outState.putString("extra_name", mCollection.getName());
        outState.putInt("extra_color", mCollection.getColor());

        // The current picker selection is stored as JSON, so it can be restored before the adapter
        // exists again.
        ArrayList<BaseCollection> selectedCollections = getSelectedCollections();
        if (selectedCollections != null) {
            outState.putString("extra_collections", Util.getGson().toJson(selectedCollections));
        }
    }

    @Override
    public void inflateMenu(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.dialog_collectionsgroup);

        Menu menu = toolbar.getMenu();
        MenuItem item = menu.findItem(R.id.collectiongroup_delete);
        // Tints the delete icon to the action bar content color of the current theme, so it stays
        // visible on that theme.
        Drawable icon = menu.findItem(R.id.collectiongroup_delete).getIcon();
        Util.colorizeDrawable(icon, ThemeUtil.getActionbarContentColor(mActivity, Settings.Themecolor.getTheme(mActivity)));
        item.setIcon(icon);

        // Delete is offered only for a group that already exists.
        menu.findItem(R.id.collectiongroup_delete).setVisible(mEditing);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.collectiongroup_delete) {
            delete();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mColorView) {
            // Hides the keyboard before switching to the color picker, so it does not stay open
            // over it.
            InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(mNameEdit.getWindowToken(), 0);
            }

            ColorPickerDialogFragment colorPickerDialogFragment = new ColorPickerDialogFragment();
            // With the darker calendar color setting on, the picker shows darkened versions of the
            // palette. The chosen color then comes back darkened, and onActivityResult maps it
            // back to its base color.
            if (SettingsHelper.UiCalendarColors.getCalendarColorTheme(mActivity)) {
                int[] darkerColors = new int[mColors.length];
                for (int i = 0; i < mColors.length; i++) {
                    darkerColors[i] = ColorUtil.getDarkerCalendarColor(mColors[i]);
                }
                colorPickerDialogFragment.setArguments(ColorPickerDialogFragment.createBundle(getString(R.string.select_color),
                        darkerColors, mCollection.getColor(), true, false, getString(R.string.revert_color), mCollection.getColor(), false, null, ColorUtil.LAST_USED_COLLECTION, new int[0]));
            } else {
                colorPickerDialogFragment.setArguments(ColorPickerDialogFragment.createBundle(getString(R.string.select_color),
                        mColors, mCollection.getColor(), true, false, getString(R.string.revert_color), mCollection.getColor(), false, null, ColorUtil.LAST_USED_COLLECTION, new int[0]));
            }
            // The 0 passed here is the same request code that onActivityResult checks.
            mActivity.changeFragment(colorPickerDialogFragment, "colorpicker", 0);
        } else {
            // Any other click comes from one of the two dialog buttons, and only the positive one
            // saves.
            boolean save = v.getId() == R.id.dialog_positive_button;
            finish(save);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // Falls back to the current color if the extra is missing, which the unchanged-color
            // check below then ignores.
            int selectedColor = data.getIntExtra("selected_color", mCollection.getColor());

            boolean colorFromPalette = data.getBooleanExtra("color_from_palette", true);

            if (selectedColor != mCollection.getColor()) {
                int originalColor;

                // originalColor holds a palette color as its base, undarkened value and a custom
                // color as the negated color. For example, a selection equal to
                // getDarkerCalendarColor(mColors[2]) stores mColors[2], while a color that matches
                // no palette entry stores -selectedColor.
                if (colorFromPalette) {
                    if (SettingsHelper.UiCalendarColors.getCalendarColorTheme(mActivity)) {
                        originalColor = -1;
                        for (int color : mColors) {
                            //current color is darker color
                            if (selectedColor == ColorUtil.getDarkerCalendarColor(color)) {
                                originalColor = color;
                                break;
                            }
                        }
                        //custom color
                        if (originalColor == -1) {
                            originalColor = selectedColor * -1;
                        }
                    } else {
                        originalColor = selectedColor;
                    }
                } else {
                    originalColor = selectedColor * -1;
                }

                mCollection.setColor(selectedColor);
                mCollection.setOriginalColor(originalColor);

                mColorView.setColor(mCollection.getColor(), false);
            }
        }
    }

    /**
     * Deletion is left to whoever receives this result, and the intent carries only the group id.
     */
    private void delete() {
        Intent intent = new Intent("action_delete_calendar");
        intent.putExtra("extra_collection_id", mCollection.getId());
        mActivity.finish(Activity.RESULT_OK, intent);
    }

    @Override
    public void callFinish() {
        // Cancel ends the host without a result intent.
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    private void finish(boolean save) {
        if (!save) {
            callFinish();
            return;
        }

        // An empty name shows a hint and returns, so the dialog stays open with its edits intact.
        if (mNameEdit.getText().toString().length() == 0) {
            Toast.makeText(mActivity, R.string.enter_group_name, Toast.LENGTH_SHORT).show();
            return;
        }

        // The sort value is one more than the highest favorite value among all collections. For
        // example, favorites 0, 3 and 1 give 4, and an empty list gives 1.
        int sortIdCounter = 0;
        for (BaseCollection collection : mAllCollections) {
            sortIdCounter = Math.max(collection.getFavorite(), sortIdCounter);
        }
        sortIdCounter++;

        // When this returns true, the color is also recorded as a last-used custom color for
        // collections.
        boolean colorWasNotUsed = ColorUtil.saveLastUsedCollectionColor(mActivity, mColors, mCollection.getColor());
        //save last used custom colors
        if (colorWasNotUsed) {
            ColorUtil.updateLastUsedCustomColors(mActivity, mCollection.getColor(), ColorUtil.LAST_USED_COLLECTION);
        }

        // Members are taken from the current picker selection and replace the group's previous
        // list.
        mCollection.setCollections(getSelectedCollections());
        mCollection.setName(mNameEdit.getText().toString());
        mCollection.setFavorite(sortIdCounter);
        mCollection.save(mActivity);


        // For a new group only, each hidden member collection is made visible and saved on its
        // own.
        if (!mEditing) {
            for (BaseCollection collection : mCollection.getCollections()) {
                if (!collection.isVisible()) {
                    collection.setVisible(true);
                    collection.save(mActivity);
                }
            }
        }

        if (mStartedFromMenu) {
            Toast.makeText(mActivity,R.string.group_created, Toast.LENGTH_SHORT).show();
        }

        // Tells the caller that a group was saved. The group itself was already written by
        // mCollection.save above.
        Intent intent = new Intent("action_save_calendar");
        mActivity.finish(Activity.RESULT_OK, intent);
    }

    /**
     * Maps adapter positions to collections by index, in the order getSelectedPositions returns
     * them. An empty selection gives an empty list, never null.
     */
    private ArrayList<BaseCollection> getSelectedCollections() {
        ArrayList<BaseCollection> selectedCollections = new ArrayList<>();
        for (int pos : mCollectionsAdapter.getSelectedPositions()) {
            selectedCollections.add(mAllCollections.get(pos));
        }
        return selectedCollections;
    }
}
