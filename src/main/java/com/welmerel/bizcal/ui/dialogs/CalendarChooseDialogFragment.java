/*
 * Lets the user pick a calendar, task list, template or birthday type in a tabbed dialog and
 * returns the choice to the hosting activity. createBundle serializes each array to JSON under its
 * own argument key and fixes the start tab, and onCreate turns the strings back into one list
 * adapter per source. Tab icons, titles and page content all follow the same branches over which
 * adapters exist. The static tab positions that getTabContentView reads can be rewritten by
 * getTabDrawableResIds and getTabTitles. A click on a row ends the activity with RESULT_OK and the
 * chosen item serialized in the result Intent, while callFinish ends it with RESULT_CANCELED.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.Template;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.util.Util;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class CalendarChooseDialogFragment extends TabToolbarDialogFragment implements CalendarChooseDialogListAdapter.CollectionClickedListener, CalendarChooseDialogListAdapter.TemplateClickedListener {
    /**
     * Tab positions are static. When there are birthdays but no templates, getTabDrawableResIds
     * and getTabTitles rewrite the birthday and template positions; onCreate restores the
     * defaults for each new instance.
     */
    private static int mCalendarTabPos = 0;

    private static int mTaskListTabPos = 1;

    private static int mTemplateTabPos = 2;
    private static int mBirthdayTabPos = 3;

    /**
     * An adapter stays null when its array was not passed, and these nulls decide how many tabs
     * exist and which page shows what.
     */
    private CalendarChooseDialogListAdapter mCalendarAdapter;
    private CalendarChooseDialogListAdapter mTaskListAdapter;
    private CalendarChooseDialogListAdapter mTemplateAdapter;
    private CalendarChooseDialogListAdapter mBirthdayAdapter;

    /**
     * Page opened first, read from the arguments in onCreate and possibly redirected there.
     */
    private int mInitialTabPos;

    /**
     * Null arrays are left out of the bundle, so the matching adapter is never built. A negative
     * initialTabPos asks for the tab to be derived from selectedItem: for example a Task gives 1,
     * and a null item or any other item that is not a Birthday gives 0.
     */
    public static Bundle createBundle(CalendarModel[] calendarArray, Tasklist[] tasklistArray, BirthdayType[] birthdayArray, Template[] templateArray, BaseItem selectedItem, int initialTabPos) {
        Bundle bundle = new Bundle();

        if (calendarArray != null) {
            String serializedCalendars = Util.getGson().toJson(calendarArray);
            bundle.putString("calendar.choose.dialog.intent.extra.list.items.CALENDARS", serializedCalendars);
        }

        if (tasklistArray != null) {
            String serializedTasklists = Util.getGson().toJson(tasklistArray);
            bundle.putString("calendar.choose.dialog.intent.extra.list.items.TASKLISTS", serializedTasklists);
        }

        if (birthdayArray != null) {
            String serializedBirthdays = Util.getGson().toJson(birthdayArray);
            bundle.putString("calendar.choose.dialog.intent.extra.list.items.BIRTHDAYS", serializedBirthdays);
        }

        if (templateArray != null) {
            String serializedTemplates = Util.getGson().toJson(templateArray);
            bundle.putString("calendar.choose.dialog.intent.extra.list.items.TEMPLATES", serializedTemplates);
        }

        if (initialTabPos < 0) {
            if (selectedItem != null) {
                if (selectedItem instanceof Task) {
                    initialTabPos = mTaskListTabPos;
                } else if (selectedItem instanceof Birthday) {
                    // The birthday tab is the last page: 3 after the template tab, and without
                    // templates the pager shows its last page (2, or 1 without task lists) for it.
                    initialTabPos = 3;
                } else {
                    initialTabPos = mCalendarTabPos;
                }
            } else {
                initialTabPos = mCalendarTabPos;
            }
        }
        bundle.putInt("calendar.choose.dialog.intent.extra.initial.tab.position", initialTabPos);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTemplateTabPos = 2;
        mBirthdayTabPos = 3;

        Bundle args = getArguments();
        if (args != null) {
            String serializedCalendars = args.getString("calendar.choose.dialog.intent.extra.list.items.CALENDARS");
            // Gson returns null for a null string, so a missing key leaves the matching adapter
            // null.
            CalendarModel[] calendars = Util.getGson().fromJson(serializedCalendars, CalendarModel[].class);
            if (calendars != null) {
                // Calendars, task lists and birthday types pass this fragment as the collection
                // listener, while templates pass it as the template listener instead.
                mCalendarAdapter = new CalendarChooseDialogListAdapter(mActivity, this, calendars, this, null, false, false);
            }

            String serializedTasklists = args.getString("calendar.choose.dialog.intent.extra.list.items.TASKLISTS");
            Tasklist[] tasklists = Util.getGson().fromJson(serializedTasklists, Tasklist[].class);
            if (tasklists != null) {
                mTaskListAdapter = new CalendarChooseDialogListAdapter(mActivity, this, tasklists, this, null, false, false);
            }

            String serializedBirthdays = args.getString("calendar.choose.dialog.intent.extra.list.items.BIRTHDAYS");
            BirthdayType[] birthdays = Util.getGson().fromJson(serializedBirthdays, BirthdayType[].class);
            if (birthdays != null) {
                mBirthdayAdapter = new CalendarChooseDialogListAdapter(mActivity, this, birthdays, this, null, false, false);
            }

            // Templates get a tab only when both calendars and task lists exist, and otherwise
            // their argument is ignored.
            if (mCalendarAdapter != null && mTaskListAdapter != null) {
                String serializedTemplates = args.getString("calendar.choose.dialog.intent.extra.list.items.TEMPLATES");
                Template[] templates = Util.getGson().fromJson(serializedTemplates, Template[].class);

                if (templates != null) {
                    mTemplateAdapter = new CalendarChooseDialogListAdapter(mActivity, this, templates, null, this, false, false);
                }
            }

            mInitialTabPos = args.getInt("calendar.choose.dialog.intent.extra.initial.tab.position");

            // The comparison is with the just-reset value 2, so without a template adapter a start
            // on page 2 falls back to calendars at 0.
            if(mTemplateAdapter == null && mInitialTabPos == mTemplateTabPos) {
                mInitialTabPos = mCalendarTabPos;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        // Tabs are shown only when calendars and task lists or birthdays exist; an offscreen limit
        // of 2 keeps neighbouring pages alive. Otherwise the tab strip is hidden.
        if (mCalendarAdapter != null && (mTaskListAdapter != null || mBirthdayAdapter != null)) {
            setOffscreenPageLimit(2);
        } else {
            showTabs(false);
        }

        setPage(mInitialTabPos);

        return root;
    }

    @Override
    protected View getTabContentView(LayoutInflater inflater, ViewGroup container, int pos) {
        View root = inflater.inflate(R.layout.dialog_editevent_calendarchoose, container, false);

        final FrameLayout hintContainer = (FrameLayout) root.findViewById(R.id.dialog_hint_container);
        hintContainer.setVisibility(View.GONE);

        StickyListHeadersListView list = (StickyListHeadersListView) root.findViewById(R.id.dialog_calendarchoose_list);
        list.setAreHeadersSticky(false);

        // The first three branches cover a single source and ignore pos. Otherwise pos is matched
        // against the positions: for example, with calendars and birthdays but no task lists or
        // templates, the positions after the rewrite are calendar 0 and birthday 1, so pos 1 skips
        // the task-list branch (its adapter is null) and lands on birthdays.
        if (mCalendarAdapter == null && mBirthdayAdapter == null) {
            list.setAdapter(mTaskListAdapter);
        } else if (mTaskListAdapter == null && mBirthdayAdapter == null)  {
            list.setAdapter(mCalendarAdapter);
        } else if (mCalendarAdapter == null && mTaskListAdapter == null) {
            list.setAdapter(mBirthdayAdapter);
        } else if (pos == mCalendarTabPos) {
            list.setAdapter(mCalendarAdapter);
        } else if (pos == mTaskListTabPos && mTaskListAdapter != null) {
            list.setAdapter(mTaskListAdapter);
        } else if (pos == mTemplateTabPos) {
            // A missing or empty template list hides the list and its header row instead of
            // showing templates.
            if (mTemplateAdapter != null && !mTemplateAdapter.isEmpty()) {
                list.setAdapter(mTemplateAdapter);
                list.setVisibility(View.VISIBLE);
                // The hint keeps appearing until the user closes it once, since closing stores
                // false for later dialogs.
                if(SettingsHelper.Templates.getShowTemplateHint(mActivity)) {
                    hintContainer.setVisibility(View.VISIBLE);

                    final View close = root.findViewById(R.id.dialog_hint_cancel);
                    close.setOnClickListener(v -> {
                        hintContainer.setVisibility(View.GONE);
                        SettingsHelper.Templates.setShowTemplateHint(mActivity, false);
                    });
                }
            } else {
                list.setVisibility(View.GONE);

                final View header = root.findViewById(R.id.editevent_event_linkcontact_sum);
                header.setVisibility(View.GONE);
            }
        } else if (pos == mBirthdayTabPos) {
            list.setAdapter(mBirthdayAdapter);
        }

        View emptyView = root.findViewById(R.id.dialog_calendarchoose_empty);
        list.setEmptyView(emptyView);

        // The page was inflated without attaching, so it is added to the container here before
        // being returned.
        container.addView(root);

        return root;
    }

    @Override
    protected int[] getTabDrawableResIds() {
        // The icon order must match getTabTitles and the adapter that getTabContentView picks for
        // each position.
        if (mCalendarAdapter == null && mBirthdayAdapter == null) {
            return new int[]{R.drawable.ic_checkedbox_24dp};
        } else if (mTaskListAdapter == null && mBirthdayAdapter == null)  {
            return new int[]{R.drawable.ic_event_24dp};
        } else if (mCalendarAdapter == null && mTaskListAdapter == null) {
            return new int[]{R.drawable.ic_cake_24dp};
        }

        if (mTemplateAdapter != null) {
            if (mBirthdayAdapter == null) {
                return new int[]{R.drawable.ic_event_24dp, R.drawable.ic_checkedbox_24dp, R.drawable.ic_template_24dp};
            } else {
                return new int[]{R.drawable.ic_event_24dp, R.drawable.ic_checkedbox_24dp, R.drawable.ic_template_24dp, R.drawable.ic_cake_24dp};
            }
        } else {
            if (mBirthdayAdapter == null) {
                return new int[]{R.drawable.ic_event_24dp, R.drawable.ic_checkedbox_24dp};
            } else {
                // With birthdays but no templates, birthdays move to index 2, or 1 without task
                // lists. The template position becomes -42, which no page index equals, so the
                // template branch never matches.
                mBirthdayTabPos = mTaskListAdapter != null ? 2 : 1;
                mTemplateTabPos = -42;
                return mTaskListAdapter != null ? new int[]{R.drawable.ic_event_24dp, R.drawable.ic_checkedbox_24dp, R.drawable.ic_cake_24dp}
                        : new int[]{R.drawable.ic_event_24dp, R.drawable.ic_cake_24dp};
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Deleting needs RESULT_OK and a true choice extra; the template comes back as JSON, and
        // the list is reloaded after the deletion.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("choice", false)) {
                String serializedTemplate = data.getStringExtra("untouched_value_1");
                Template template = Util.getGson().fromJson(serializedTemplate, Template.class);
                mTemplateAdapter.getTemplatesManager().deleteTemplate(template);
                mTemplateAdapter.reloadItems();
            }
        } else if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            // The reload happens only when a template tab exists.
            if (mTemplateAdapter != null) {
                mTemplateAdapter.reloadItems();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected String[] getTabTitles() {
        Resources res = mActivity.getResources();
        // Uses the same branch order as getTabDrawableResIds, so titles and icons line up index
        // for index.
        if (mCalendarAdapter == null && mBirthdayAdapter == null) {
            return new String[]{res.getString(R.string.tasklists)};
        } else if (mTaskListAdapter == null && mBirthdayAdapter == null)  {
            return new String[]{res.getString(R.string.calendars)};
        } else if (mCalendarAdapter == null && mTaskListAdapter == null) {
            return new String[]{res.getString(R.string.birthdays)};
        }

        if (mTemplateAdapter != null) {
            if(mBirthdayAdapter == null) {
                return new String[]{res.getString(R.string.calendars), res.getString(R.string.tasklists), res.getString(R.string.templates)};
            } else {
                return new String[]{res.getString(R.string.calendars), res.getString(R.string.tasklists), res.getString(R.string.templates), res.getString(R.string.birthdays)};
            }
        } else {
            if(mBirthdayAdapter == null) {
                return new String[]{res.getString(R.string.calendars), res.getString(R.string.tasklists)};
            } else {
                // Repeats the position rewrite from getTabDrawableResIds, so the positions are
                // right whichever of the two runs first.
                mBirthdayTabPos = mTaskListAdapter != null ? 2 : 1;
                mTemplateTabPos = -42;
                return mTaskListAdapter != null ? new String[]{res.getString(R.string.calendars), res.getString(R.string.tasklists), res.getString(R.string.birthdays)}
                        : new String[]{res.getString(R.string.calendars), res.getString(R.string.birthdays)};
            }
        }
    }

    @Override
    public void callFinish() {
        // Cancelling closes the whole hosting activity with no result data.
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    /**
     * Both items are optional, and RESULT_OK is returned even when both are null and the Intent
     * carries no extras.
     */
    public void finish(BaseCollection collection, Template template) {
        Intent data = new Intent();
        if (collection != null) {
            String serializedCollection = Util.getGson().toJson(collection);
            data.putExtra("calendar.choose.dialog.intent.return.item.COLLECTION", serializedCollection);
        }

        if (template != null) {
            String serializedTemplate = Util.getGson().toJson(template);
            data.putExtra("calendar.choose.dialog.intent.return.item.TEMPLATE", serializedTemplate);
        }

        mActivity.finish(Activity.RESULT_OK, data);
    }

    @Override
    public void onCollectionClicked(BaseCollection collection) {
        finish(collection, null);
    }

    @Override
    public void onTemplateClicked(Template template) {
        // A template row returns the template with no collection.
        finish(null, template);
    }

    @Override
    public void onApplyTemplate(Template template) {}
}
