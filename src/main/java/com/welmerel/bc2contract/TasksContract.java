/*
 * Declares the provider's authority, the Uri of each table and named, indexed columns for most
 * tables. Inside each table class, a Columns class builds its Column constants through its own
 * ColumnList, so each Column's index is the order of its add call. The table's DEFAULT_PROJECTION
 * is then taken from that same list, so a query made with that projection (or with a null one) can
 * be read by index. Every table Uri is the base content Uri with one path segment appended, such
 * as "tasks" or "reminders".
 */
package com.welmerel.bc2contract;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Contract of the app's own tasks provider: its authority, the Uri of each table and the columns
 * of each table's default projection. A query with a null projection returns the columns in the
 * order they are declared here, so {@link Column#getIndex()} reads them from such a cursor.
 */
public final class TasksContract {

    public static final String AUTHORITY = "com.welmerel.bizcal.pro.provider";
    /**
     * The base Uri every table Uri below appends its path segment to. For example,
     * Tasks.CONTENT_URI is this Uri followed by "/tasks".
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /** Query parameter that marks a call from a sync adapter; it needs the two account parameters. */
    public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";
    public static final String ACCOUNT_NAME = "account_name";
    public static final String ACCOUNT_TYPE = "account_type";

    /**
     * Holds only constants and nested classes, so it is never instantiated.
     */
    private TasksContract() {
    }

    /**
     * One column of a default projection: its SQL name and its position in that projection.
     */
    public static final class Column {
        /**
         * Both fields are final and set once in the constructor, so a Column never changes after
         * ColumnList creates it.
         */
        private final String mName;
        private final int mIndex;

        /**
         * Package-private, so callers outside this package cannot create a Column whose index
         * disagrees with its position in a ColumnList.
         */
        Column(String name, int index) {
            mName = name;
            mIndex = index;
        }

        /** Returns the SQL column name. */
        public String getName() {
            return mName;
        }

        /** Returns the position of the column in the default projection. */
        public int getIndex() {
            return mIndex;
        }

        @Override
        public String toString() {
            // Returning the bare name lets a Column be concatenated straight into a selection. For
            // example, Tasks.Columns.TASK_ID + "=?" gives "task_id=?".
            return mName;
        }
    }

    /** Collects the columns of one default projection in declaration order. */
    static final class ColumnList {
        /**
         * The position of a name in this list is the index handed to its Column, so names are only
         * ever appended, never removed or reordered.
         */
        private final ArrayList<String> mNames = new ArrayList<>();

        /**
         * Duplicate names are not checked: adding the same name twice yields two Columns with
         * different indexes and a projection that lists the name twice.
         */
        Column add(String name) {
            mNames.add(name);
            // The index is the list size after the append, minus one. The first add gives 0, the
            // second 1, and so on.
            return new Column(name, mNames.size() - 1);
        }

        String[] names() {
            // Copies the current names into a new array; a name added after this call does not
            // appear in arrays taken earlier.
            return mNames.toArray(new String[0]);
        }
    }

    public static final class Tasklists {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "tasklists");

        public static final class Columns {
            /**
             * Reading LIST from outside runs this class's static initialiser completely first, so
             * every add below has run before any names() call on it returns.
             */
            static final ColumnList LIST = new ColumnList();
            /**
             * Indexes run from 0 here to 13 at TASKLIST_SYNC_DELETED_FLAG, in the order of these
             * lines, so inserting or moving a line shifts every index after it.
             */
            public static final Column TASKLIST_ID = LIST.add("tasklist_id");
            public static final Column TASKLIST_NAME = LIST.add("tasklist_name");
            public static final Column TASKLIST_COLOR = LIST.add("tasklist_color");
            public static final Column TASKLIST_ACCOUNT_NAME = LIST.add("tasklist_account_name");
            public static final Column TASKLIST_ACCOUNT_TYPE = LIST.add("tasklist_account_type");
            public static final Column TASKLIST_VISIBILITY = LIST.add("tasklist_visibility");
            public static final Column TASKLIST_FAVORITE = LIST.add("tasklist_favorite");
            public static final Column TASKLIST_IS_PRIMARY = LIST.add("tasklist_is_primary");
            public static final Column TASKLIST_ACCESS_LEVEL = LIST.add("tasklist_access_level");
            public static final Column TASKLIST_TIMEZONE = LIST.add("tasklist_timezone");
            public static final Column TASKLIST_ETAG = LIST.add("tasklist_etag");
            /**
             * The three sync columns use unprefixed names that the Tasks, Reminders,
             * TaskAttachments and Categories tables use as well.
             */
            public static final Column TASKLIST_SYNC_EXTERNAL_ID = LIST.add("sync_external_id");
            public static final Column TASKLIST_SYNC_CHANGED_FLAG = LIST.add("sync_changed_flag");
            public static final Column TASKLIST_SYNC_DELETED_FLAG = LIST.add("sync_deleted_flag");
        }

        /**
         * Touching Columns.LIST here initialises Columns first, so this array holds all 14 names
         * in index order.
         */
        public static final String[] DEFAULT_PROJECTION = Columns.LIST.names();
    }

    /**
     * Tasks, each row joined with the columns of its task list and whether it has subtasks and
     * reminders. A top-level task has the parent id "".
     */
    public static final class Tasks {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "tasks");

        public static final class Columns {
            static final ColumnList LIST = new ColumnList();
            /**
             * The task's own columns take indexes 0 to 25, from TASK_ID to
             * TASKS_SYNC_DELETED_FLAG.
             */
            public static final Column TASK_ID = LIST.add("task_id");
            public static final Column TASKLIST_ID = LIST.add("tasklist_id");
            public static final Column TASK_PARENT_ID = LIST.add("task_parent_id");
            public static final Column TASK_TITLE = LIST.add("task_title");
            public static final Column TASK_DESCRIPTION = LIST.add("task_description");
            public static final Column TASK_LOCATION = LIST.add("task_location");
            public static final Column TASK_LINKED_CONTACT = LIST.add("task_linked_contact");
            public static final Column TASK_DUEDATE = LIST.add("task_duedate");
            public static final Column TASK_DUEDAY = LIST.add("task_dueday");
            public static final Column TASK_DUEMINUTE = LIST.add("task_dueminute");
            public static final Column TASK_ALLDAY = LIST.add("task_allday");
            public static final Column TASK_TIMEZONE = LIST.add("task_timezone");
            public static final Column TASK_RRULE = LIST.add("task_rrule");
            public static final Column TASK_PRIORITY = LIST.add("task_priority");
            public static final Column TASK_STATUS = LIST.add("task_status");
            public static final Column TASK_COMPLETED_DATE = LIST.add("task_completed_date");
            public static final Column TASK_TRASHED = LIST.add("task_trashed");
            public static final Column TASK_STATUS_DETAILED = LIST.add("task_status_detailed");
            public static final Column TASK_SENSITIVITY = LIST.add("task_sensitivity");
            public static final Column TASK_ASSIGNED_TO = LIST.add("task_assigned_to");
            public static final Column TASK_OWNER = LIST.add("task_owner");
            public static final Column TASK_START_DATE = LIST.add("task_start_date");
            public static final Column TASK_ETAG = LIST.add("task_etag");
            /**
             * This holds the task's external id. The joined task list's external id comes under
             * the separate name "tasklist_sync_external_id" further down, so the two names in the
             * projection stay distinct.
             */
            public static final Column TASKS_SYNC_EXTERNAL_ID = LIST.add("sync_external_id");
            public static final Column TASKS_SYNC_CHANGED_FLAG = LIST.add("sync_changed_flag");
            public static final Column TASKS_SYNC_DELETED_FLAG = LIST.add("sync_deleted_flag");
            /**
             * The joined task list columns start here at index 26 and run to
             * TASKLIST_SYNC_EXTERNAL_ID at 33. This list has no TASKLIST_IS_PRIMARY,
             * TASKLIST_TIMEZONE or TASKLIST_ETAG.
             */
            public static final Column TASKLIST_NAME = LIST.add("tasklist_name");
            public static final Column TASKLIST_COLOR = LIST.add("tasklist_color");
            public static final Column TASKLIST_ACCOUNT_NAME = LIST.add("tasklist_account_name");
            public static final Column TASKLIST_ACCOUNT_TYPE = LIST.add("tasklist_account_type");
            public static final Column TASKLIST_VISIBILITY = LIST.add("tasklist_visibility");
            public static final Column TASKLIST_FAVORITE = LIST.add("tasklist_favorite");
            public static final Column TASKLIST_ACCESS_LEVEL = LIST.add("tasklist_access_level");
            public static final Column TASKLIST_SYNC_EXTERNAL_ID = LIST.add("tasklist_sync_external_id");
            /**
             * The two flags close the list at indexes 34 and 35, so DEFAULT_PROJECTION has 36
             * names.
             */
            public static final Column TASK_HAS_SUBTASKS = LIST.add("task_has_subtasks");
            public static final Column TASK_HAS_REMINDERS = LIST.add("task_has_reminders");
        }

        public static final String[] DEFAULT_PROJECTION = Columns.LIST.names();
    }

    /** Task reminders, each row joined with its task's status, title and due date. */
    public static final class Reminders {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "reminders");

        public static final class Columns {
            static final ColumnList LIST = new ColumnList();
            /**
             * The reminder's own columns take indexes 0 to 8. The joined columns of its task
             * follow from TASK_STATUS at 9 to TASKLIST_ID at 12.
             */
            public static final Column REMINDER_ID = LIST.add("reminder_id");
            public static final Column TASK_ID = LIST.add("task_id");
            public static final Column REMINDER_MINUTES = LIST.add("reminder_minutes");
            public static final Column REMINDER_METHOD = LIST.add("reminder_method");
            public static final Column REMINDER_ALARM_TIME = LIST.add("reminder_alarm_time");
            public static final Column REMINDER_STATUS = LIST.add("reminder_status");
            public static final Column REMINDER_SNOOZED_MINUTES = LIST.add("reminder_snoozed_minutes");
            public static final Column REMINDER_SYNC_CHANGED_FLAG = LIST.add("sync_changed_flag");
            public static final Column REMINDER_SYNC_DELETED_FLAG = LIST.add("sync_deleted_flag");
            public static final Column TASK_STATUS = LIST.add("task_status");
            public static final Column TASK_TITLE = LIST.add("task_title");
            public static final Column TASK_DUEDATE = LIST.add("task_duedate");
            public static final Column TASKLIST_ID = LIST.add("tasklist_id");
        }

        public static final String[] DEFAULT_PROJECTION = Columns.LIST.names();
    }

    public static final class BirthdayReminders {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "birthday_reminders");

        public static final class Columns {
            static final ColumnList LIST = new ColumnList();
            /**
             * The first seven columns here follow the same order as Reminders, with BIRTHDAY_ID at
             * index 1 in place of TASK_ID. There are no sync flags, so the projection has 7 names.
             */
            public static final Column REMINDER_ID = LIST.add("reminder_id");
            public static final Column BIRTHDAY_ID = LIST.add("birthday_id");
            public static final Column REMINDER_MINUTES = LIST.add("reminder_minutes");
            public static final Column REMINDER_METHOD = LIST.add("reminder_method");
            public static final Column REMINDER_ALARM_TIME = LIST.add("reminder_alarm_time");
            public static final Column REMINDER_STATUS = LIST.add("reminder_status");
            public static final Column REMINDER_SNOOZED_MINUTES = LIST.add("reminder_snoozed_minutes");
        }

        public static final String[] DEFAULT_PROJECTION = Columns.LIST.names();
    }

    public static final class TaskAttachments {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "task_attachments");

        public static final class Columns {
            static final ColumnList LIST = new ColumnList();
            /**
             * This table mixes "_id" and camelCase names such as "taskId" with the snake_case sync
             * columns. Each name must be written exactly as given here.
             */
            public static final Column ID = LIST.add("_id");
            public static final Column SYNC_EXTERNAL_ID = LIST.add("sync_external_id");
            public static final Column TASK_ID = LIST.add("taskId");
            public static final Column NAME = LIST.add("name");
            public static final Column MIME_TYPE = LIST.add("mimeType");
            public static final Column IS_FOLDER = LIST.add("isFolder");
            public static final Column PROVIDER = LIST.add("provider");
            public static final Column SOURCE_URL = LIST.add("sourceUrl");
            public static final Column THUMBNAIL_URL = LIST.add("thumbnailUrl");
            public static final Column MAIL = LIST.add("mail");
            public static final Column PATH = LIST.add("path");
            public static final Column ATTENDEE_ACCESS = LIST.add("attendee_access");
            public static final Column SYNC_CHANGED_FLAG = LIST.add("sync_changed_flag");
            public static final Column SYNC_DELETED_FLAG = LIST.add("sync_deleted_flag");
        }

        public static final String[] DEFAULT_PROJECTION = Columns.LIST.names();
    }

    /**
     * Attachments of calendar events: the columns of {@link TaskAttachments} with {@code eventId}
     * (the calendar provider's event row id) in place of {@code taskId}.
     */
    public static final class EventAttachments {
        /**
         * Only the Uri is declared for this table; no column list or projection is built here.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "event_attachments");
    }

    /**
     * Categories of an account (name and colour). {@link #ITEMS_URI} holds the categories given to
     * single tasks and events.
     */
    public static final class Categories {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "categories");
        /**
         * Rows at this Uri link one item to a category by name and colour; Category reads and
         * writes them.
         */
        public static final Uri ITEMS_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "item_categories");

        public static final class Columns {
            static final ColumnList LIST = new ColumnList();
            /**
             * Category columns take indexes 0 to 7, starting with "_categoryId" rather than "_id".
             */
            public static final Column CATEGORY_ID = LIST.add("_categoryId");
            public static final Column ACCOUNT_NAME = LIST.add("accountName");
            public static final Column ACCOUNT_TYPE = LIST.add("accountType");
            public static final Column NAME = LIST.add("name");
            public static final Column COLOR = LIST.add("color");
            public static final Column SYNC_EXTERNAL_ID = LIST.add("sync_external_id");
            public static final Column SYNC_CHANGED_FLAG = LIST.add("sync_changed_flag");
            public static final Column SYNC_DELETED_FLAG = LIST.add("sync_deleted_flag");
        }

        /** Columns of {@link #ITEMS_URI}. */
        public static final class ItemColumns {
            /**
             * A ColumnList of its own, so indexes here restart at 0 and are unrelated to those in
             * Columns.
             */
            static final ColumnList LIST = new ColumnList();
            public static final Column ID = LIST.add("_id");
            public static final Column ITEM_ID = LIST.add("itemId");
            public static final Column IS_TASK = LIST.add("isTask");
            public static final Column NAME = LIST.add("name");
            public static final Column COLOR = LIST.add("color");
            public static final Column SORT_ORDER = LIST.add("sortOrder");
        }

        public static final String[] DEFAULT_PROJECTION = Columns.LIST.names();
        /**
         * Built from ItemColumns, so it holds the six item-category names from "_id" to
         * "sortOrder".
         */
        public static final String[] ITEMS_PROJECTION = ItemColumns.LIST.names();
    }
}
