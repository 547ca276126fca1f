/*
 * Exports tasks to a text file and imports them back, running as a background task for the
 * progress dialog. Export loads tasks from the chosen lists and serialises them with Gson. It
 * appends all their reminders and all their categories as two more JSON arrays, each after its own
 * divider line, wraps every section at 100 characters and writes the result to a .bc2t file.
 * Import splits such a file at the dividers, checks each section's syntax and then saves every
 * task into one target list on the UI thread. Tasks that match existing ones update those instead
 * of creating copies, and parents whose subtasks are all done are marked done afterwards.
 */
package com.welmerel.bizcal.ui.settings.importexport.tasks;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.R;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.Category;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.model.tasks.TaskReminder;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.data.ops.ItemContentLoaderHelper;
import com.welmerel.bizcal.data.ops.TaskLoaderHelper;
import com.welmerel.bizcal.ui.settings.importexport.BaseAsyncTask;
import com.welmerel.bizcal.util.FileUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.Util;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

public class ImportExportTasksTask extends BaseAsyncTask {

    /**
     * Export dividers are wrapped in newlines so each sits alone on a line, which lets importData
     * recognise it by comparing whole lines with the bare import forms.
     */
    private final static String JSON_DIVIDER_EXPORT = "\n" + "****///****" + "\n";
    private final static String JSON_DIVIDER_EXPORT_CATEGORIES = "\n" + "****//CATEGORIES//****" + "\n";

    /**
     * Import forms carry no newlines because readLine strips line terminators.
     */
    private final static String JSON_DIVIDER_IMPORT = "****///****";
    private final static String JSON_DIVIDER_IMPORT_CATEGORIES = "****//CATEGORIES//****";

    private final static String KEY_EXPORT_TASKLIST_IDS = "tasklist_ids";
    private final static String KEY_EXPORT_TASKLIST_TITLES = "tasklist_titles";

    private final static String KEY_IMPORT_FILE_PATH = "file_path";
    private final static String KEY_IMPORT_TASKLIST_ID = "tasklist_id";

    public ImportExportTasksTask(Activity activity, Bundle arguments) {
        super(activity, arguments);

        // Export
        mChosenTasklistIds = arguments.getStringArray(KEY_EXPORT_TASKLIST_IDS);
        mChosenTasklistTitles = arguments.getStringArray(KEY_EXPORT_TASKLIST_TITLES);

        // Import
        mFilePath = arguments.getString(KEY_IMPORT_FILE_PATH);
        mTaskListId = arguments.getString(KEY_IMPORT_TASKLIST_ID);
    }

    private final String[] mChosenTasklistIds;
    private final String[] mChosenTasklistTitles;

    private BufferedOutputStream mOut;
    private File mFile;

    private final String mFilePath;
    private final String mTaskListId;

    /**
     * Set when reading or JSON checking fails; importFinished picks its result code from it.
     */
    private boolean mImportFailure;

    /**
     * Id of the most recent newly created task that has subtasks; later new tasks that carry a
     * parent id are attached to it, so the file order decides which parent a subtask gets.
     */
    private String mParentTaskId = null;
    /**
     * Arguments shared by both directions; the flag chooses the dialog title, and the result
     * string ids are put in for both.
     */
    private static Bundle createBundle(boolean export) {
        Bundle arguments = new Bundle();

        // Start arguments
        arguments.putBoolean("importData", export);
        arguments.putString("async_task", ImportExportTasksTask.class.getName());
        arguments.putInt("title_id", export ? R.string.tasks_export : R.string.tasks_import);
        arguments.putBoolean("indeterminate_bar", true);

        // Put string ids
        arguments.putInt("result_import_success_id", R.plurals.task_import_finished);
        arguments.putInt("result_import_invalid_file_id", R.string.tasks_import_file_invalid);
        arguments.putInt("result_export_success_id", R.plurals.task_export_finished);

        return arguments;
    }

    public static Bundle createExportBundle(String[] ids, String[] titles, boolean email) {
        Bundle arguments = createBundle(true);
        arguments.putStringArray(KEY_EXPORT_TASKLIST_IDS, ids);
        arguments.putStringArray(KEY_EXPORT_TASKLIST_TITLES, titles);
        arguments.putBoolean("email", email);

        return arguments;
    }

    public static Bundle createImportBundle(String filePath, String taskListId) {
        Bundle arguments = createBundle(false);
        arguments.putString(KEY_IMPORT_FILE_PATH, filePath);
        arguments.putString(KEY_IMPORT_TASKLIST_ID, taskListId);

        return arguments;
    }

    @Override
    protected void exportData() {
        ArrayList<BaseItem> tasks = getTasksFromTasklists(mChosenTasklistIds);

        if (tasks == null || tasks.size() == 0) {
            noItemsToExport();
            return;
        }
        // Inserts a newline before every 100th character of the tasks JSON, e.g. 250 characters
        // become lines of 100, 100 and 50. importData joins lines without separators, so these
        // breaks disappear on reading.
        String json = Util.getGson().toJson(tasks);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < json.length(); i++) {
            if (i > 0 && i % 100 == 0)
                builder.append("\n");
            builder.append(json.charAt(i));
        }

        String reminderJson = "";
        int tasksWithReminders = 0;
        String categoryJson = "";
        int categoriesOfTasks = 0;

        // Merges every task's reminder array into one flat array by editing strings. The leading
        // "[" is dropped after the first task, the trailing "]" every time, and a comma is
        // appended, so [a] and [b] become "[a," plus "b," giving "[a,b,".
        for (BaseItem baseItem : tasks) {
            if (baseItem.isHasReminders()) {
                String taskRemindersJson = Util.getGson().toJson(baseItem.getReminders(mActivity.get().getContentResolver()));
                if (tasksWithReminders > 0)
                    taskRemindersJson = taskRemindersJson.substring(1);
                taskRemindersJson = taskRemindersJson.substring(0, taskRemindersJson.length() - 1);
                taskRemindersJson = taskRemindersJson.concat(",");
                reminderJson = reminderJson.concat(taskRemindersJson);
                tasksWithReminders++;
            }
        }

        // Categories of all tasks are merged the same way, whether or not a task has reminders.
        for (BaseItem baseItem : tasks) {
            ArrayList<Category> categories = ItemContentLoaderHelper.loadCategoriesForItem(mActivity.get(), baseItem.getItemId(), true);
            if (!categories.isEmpty()) {
                String taskCategoriesJson = Util.getGson().toJson(categories);
                if (categoriesOfTasks > 0)
                    taskCategoriesJson = taskCategoriesJson.substring(1);
                taskCategoriesJson = taskCategoriesJson.substring(0, taskCategoriesJson.length() - 1);
                taskCategoriesJson = taskCategoriesJson.concat(",");
                categoryJson = categoryJson.concat(taskCategoriesJson);

                categoriesOfTasks++;
            }
        }

        if (reminderJson.length() > 0) {

            builder.append(JSON_DIVIDER_EXPORT);
            // Drops the last trailing comma and closes the array, turning "[a,b," into "[a,b]",
            // then breaks it after every run of 100 characters.
            String reminderJsonSubstring = reminderJson.substring(0, reminderJson.length() - 1);
            builder.append(reminderJsonSubstring.replaceAll("(.{100})", "$1\n"));
            builder.append("]");
        }

        if (categoryJson.length() > 0) {

            builder.append(JSON_DIVIDER_EXPORT_CATEGORIES);
            String categoryJsonSubstring = categoryJson.substring(0, categoryJson.length() - 1);
            builder.append(categoryJsonSubstring.replaceAll("(.{100})", "$1\n"));
            builder.append("]");
        }

        // When mailing, the stream is opened with saveToStorage false; mFile is later handed to
        // startMail.
        initFileStream(!sendMail(), mChosenTasklistTitles);
        // mOut stays null when no folder was obtained or the file could not be opened; nothing is
        // written then, but progress is still reported.
        if (mOut != null) {
            try {
                mOut.flush();
                mOut.write(builder.toString().getBytes());
            } catch (IOException e) {
                LogUtil.logException(e);
            } finally {
                try {
                    mOut.close();
                } catch (IOException e) {
                    LogUtil.logException(e);
                }
            }
        }

        // Progress is reported as the number of exported tasks.
        progressChanged(tasks.size());
    }

    @Override
    protected int exportFinished(boolean success) {
        if (success) {
            startMail(mFile);
        }

        return success ? -8 : -9;
    }

    @Override
    protected void importData() {
        // mFilePath may be a document URI or a plain file path; the branch below picks the
        // matching way to open it.
        Uri uri = Uri.parse(mFilePath);

        boolean isJsonDivider = false;
        boolean isJsonCategories = false;

        StringBuilder rawTasksJson = new StringBuilder();
        StringBuilder rawRemindersJson = new StringBuilder();
        StringBuilder rawCategoriesJson = new StringBuilder();
        BufferedReader buffreader = null;
        try {
            if (DocumentsContract.isDocumentUri(mActivity.get(), uri)) {

                // Document URIs are read through the content resolver with the reader's default
                // charset, while plain paths are read as UTF-8.
                InputStream inputStream = mActivity.get().getContentResolver().openInputStream(uri);

                buffreader = new BufferedReader(new InputStreamReader(inputStream));
            } else {
                File file = new File(mFilePath);
                FileInputStream fileInputStream = new FileInputStream(file);

                buffreader = new BufferedReader(new InputStreamReader(fileInputStream, "UTF-8"));
            }
            String line = buffreader.readLine();
            // Every line before the first divider belongs to the tasks array; joining lines
            // without separators undoes the 100-character wrap.
            while (line != null && !line.equals(JSON_DIVIDER_IMPORT) && !line.equals(JSON_DIVIDER_IMPORT_CATEGORIES)) {
                rawTasksJson.append(line);
                line = buffreader.readLine();
            }
            // From here each divider switches which section receives the following lines; the
            // divider lines themselves are not appended.
            while (line != null) {

                if (JSON_DIVIDER_IMPORT.equals(line)) {
                    line = buffreader.readLine();
                    isJsonDivider = true;
                    isJsonCategories = false;
                    continue;

                } else if (JSON_DIVIDER_IMPORT_CATEGORIES.equals(line)) {
                    line = buffreader.readLine();
                    isJsonCategories = true;
                    isJsonDivider = false;
                    continue;
                }
                if (isJsonCategories) {
                    rawCategoriesJson.append(line);
                }
                if (isJsonDivider) {
                    rawRemindersJson.append(line);
                }
                line = buffreader.readLine();
            }
            buffreader.close();
        } catch (IOException ioe) {
           LogUtil.logException(ioe);
           mImportFailure = true;
           return;
        } finally {
            if (buffreader != null) {
                try {
                    buffreader.close();
                } catch (IOException e) {
                    LogUtil.logException(e);
                }
            }
        }
        StringBuilder jsonRemindersBuilder;
        StringBuilder jsonCategoriesBuilder;
        int count;
        try {
            String jsonString = rawTasksJson.toString();

            // Each section is cut after its last "]", dropping anything behind it; a missing
            // section gives lastIndexOf -1, so substring(0, 0) leaves it empty.
            jsonRemindersBuilder = new StringBuilder(rawRemindersJson.substring(0, rawRemindersJson.toString().lastIndexOf("]") + 1));
            jsonCategoriesBuilder = new StringBuilder(rawCategoriesJson.substring(0, rawCategoriesJson.toString().lastIndexOf("]") + 1));

            // These parses only check syntax; a JsonSyntaxException from any of the three sections
            // marks the whole import failed.
            JsonParser.parseString(jsonRemindersBuilder.toString());
            JsonParser.parseString(jsonCategoriesBuilder.toString());
            JsonParser.parseString(jsonString);
            Task[] task = Util.getGson().fromJson(jsonString, Task[].class);
            // count is the number of tasks in the file and is reported as progress at the end.
            count = task.length;

        } catch (JsonSyntaxException e) {
            LogUtil.logException(e);
            mImportFailure = true;
            return;
        }
        // The tasks JSON is parsed again into a fresh array, and that array is what gets saved.
        Task[] task = Util.getGson().fromJson(rawTasksJson.toString(), Task[].class);


        // Runs of two or more commas collapse into one, e.g. "a,,,b" becomes "a,b", before
        // reminders and categories are parsed.
        Pattern doubleCommaPattern = Pattern.compile("[,]{2,}");
        StringBuilder updatedReminderBuilder = new StringBuilder(jsonRemindersBuilder.toString().replaceAll(doubleCommaPattern.pattern(), ","));
        StringBuilder updatedCategoriesBuilder = new StringBuilder(jsonCategoriesBuilder.toString().replaceAll(doubleCommaPattern.pattern(), ","));
        Category[] category = null;
        TaskReminder[] taskReminders = null;
        try {
            // A parse failure here leaves taskReminders null, and saveTask then skips reminders.
            taskReminders = Util.getGson().fromJson(updatedReminderBuilder.toString(), TaskReminder[].class);
        } catch (JsonSyntaxException e) {
            // reminders are optional, import the tasks without them
        }

        try {
            category = Util.getGson().fromJson(updatedCategoriesBuilder.toString(), Category[].class);
        } catch (JsonSyntaxException e) {
            // categories are optional, import the tasks without them
        }

        // Existing tasks of the target list are loaded once, before any save, and each saveTask
        // call matches against this same snapshot.
        ArrayList<BaseItem> tasks = getTasksFromTasklist(new String[]{mTaskListId});

        // Each task is posted separately to the UI thread; the arrays are copied into final locals
        // so the lambda can capture them.
        for (final Task tempTask : task) {
            final TaskReminder[] finalTaskReminders = taskReminders;
            final Category[] finalCategories = category;
            mActivity.get().runOnUiThread(() -> saveTask(tempTask, finalTaskReminders, finalCategories, tasks, mTaskListId));
        }
        // Waits until the UI thread has run all posted saves, since it runs them in posting order.
        final CountDownLatch savesDone = new CountDownLatch(1);
        mActivity.get().runOnUiThread(savesDone::countDown);
        try {
            savesDone.await();
        } catch (InterruptedException e) {
            LogUtil.logException(e);
        }
        // Runs only after all posted saves have finished, so it sees the imported tasks.
        validatingDoneTasks(new String[]{mTaskListId});

        progressChanged(count);
    }

    @Override
    protected int importFinished() {
        return mImportFailure ? -1 : -5;
    }

    /**
     * Queries the tasks provider with the selection from TaskLoaderHelper for the given lists; if
     * the query yields no cursor, an empty list is returned.
     */
    private ArrayList<BaseItem> getTasksFromTasklists(String[] ids) {
        String selection = TaskLoaderHelper.getTaskSelection(ids, false, true, false, null, true);
        Cursor cursor = mActivity.get().getContentResolver().query(TasksContract.Tasks.CONTENT_URI, null, selection, null, null);
        ArrayList<BaseItem> tasks = new ArrayList<>();
        if (cursor != null) {
            tasks = TaskLoaderHelper.getTasksFromCursor(mActivity.get(), cursor, true, false, true, 0);
            cursor.close();
        }

        return tasks;
    }

    private void initFileStream(boolean saveToStorage, String[] tasklistsTitles) {
        File folder = FileUtil.createAppRelatedFolder(mActivity.get(), !saveToStorage);

        if (folder != null) {
            String fileTitle = "";
            for (String title : tasklistsTitles) {
                fileTitle = fileTitle.concat(title).concat("-");
            }

            if (fileTitle.length() > 80) {
                fileTitle = fileTitle.substring(0, 80);
            }
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss", Locale.US);

            mFile = new File(folder, fileTitle + "-" + dateFormat.format(new Date()) + ".bc2t");

            mOut = null;
            try {
                mOut = new BufferedOutputStream(new FileOutputStream(mFile));
            } catch (FileNotFoundException e) {
                LogUtil.logException(e);
            }
        }
    }

    /**
     * Same query and loading as getTasksFromTasklists; used for the import target list.
     */
    private ArrayList<BaseItem> getTasksFromTasklist(String[] ids) {
        String selection = TaskLoaderHelper.getTaskSelection(ids, false, true, false, null, true);
        Cursor cursor = mActivity.get().getContentResolver().query(TasksContract.Tasks.CONTENT_URI, null, selection, null, null);
        ArrayList<BaseItem> tasks = new ArrayList<>();
        if (cursor != null) {
            tasks = TaskLoaderHelper.getTasksFromCursor(mActivity.get(), cursor, true, false, true, 0);
            cursor.close();
        }

        return tasks;
    }

    /**
     * Tasks match when title, collection name, account name, account type and description are all
     * equal; equals is called on the first task's values, so they must not be null.
     */
    private boolean compareTasks(Task task, Task taskOld) {
        return task.getTitle().equals(taskOld.getTitle()) &&
                task.getCollectionName().equals(taskOld.getCollectionName()) &&
                task.getAccountName().equals(taskOld.getAccountName()) &&
                task.getAccountType().equals(taskOld.getAccountType()) &&
                task.getDescription().equals(taskOld.getDescription());
    }

    /**
     * Every existing task matching the imported one takes its location, contact, start, all-day
     * flag, recurrence, priority, status and time zone and is saved with mode 2; newItemId ends as
     * the last match's item id. Reminders are copied only when the imported task has some and the
     * match has none.
     */
    private void saveTask(Task task, TaskReminder[] reminders, Category[] categories, ArrayList<BaseItem> tasks, String tasklistId) {
        String taskItemId = "";
        boolean matchFound = false;
        String newItemId = "";
        boolean hasReminders = false;
        for (BaseItem tempTask : tasks) {
            if (compareTasks((Task) tempTask, task)) {
                matchFound = true;
                if (task.isHasReminders() && tempTask.getReminders(mActivity.get().getContentResolver()).size() == 0) {
                    hasReminders = true;
                    // taskItemId is the item id from the file, which is how this task's reminders
                    // and categories are found in the imported arrays.
                    taskItemId = task.getItemId();
                }
                tempTask.setLocation(task.getLocation());
                tempTask.setLinkedContact(task.getLinkedContact());
                tempTask.setDtstart(task.getDtstart());
                tempTask.setAllDay(task.isAllDay());
                tempTask.setRrule(task.getRrule());
                ((Task) tempTask).setPriority(task.getPriority());
                ((Task) tempTask).setStatus(task.isStatus());
                tempTask.setTimeZone(task.getTimeZone());
                tempTask.save(mActivity.get(), 2, null);
                newItemId = tempTask.getItemId();
            }
        }
        // Without a match the task is saved as new (mode -1) into the target list: a plain
        // top-level task, a top-level task with subtasks that becomes mParentTaskId, or a child
        // linked to mParentTaskId.
        if (!matchFound) {
            taskItemId = task.getItemId();
            if (task.isHasReminders())
                hasReminders = true;
            if (task.getParentTaskId() == null && !task.isHasSubTasks()) {
                task.setCollectionId(tasklistId);
                task.save(mActivity.get(), -1, null);
            } else if (task.getParentTaskId() == null && task.isHasSubTasks()) {
                task.setCollectionId(tasklistId);
                task.save(mActivity.get(), -1, null);
                mParentTaskId = task.getId();
            } else {
                task.setCollectionId(tasklistId);
                task.setParentTaskId(mParentTaskId);
                task.save(mActivity.get(), -1, null);
            }
        }
        if (hasReminders && reminders != null) {
            saveReminder(reminders, task, matchFound, taskItemId, newItemId);
        }

        if (categories != null) {
            for (Category category : categories) {
                // taskItemId is set only for new tasks or for matches that take reminders; for
                // other matches it stays empty.
                if (category.getItemId().equals(taskItemId)) {
                    CalendarQueryHandler calendarQueryHandler = new CalendarQueryHandler(mActivity.get());
                    // Each matching category starts its own operation through a new
                    // CalendarQueryHandler, built from the imported task object.
                    calendarQueryHandler.startOperation(category.getItemSaveContentProviderOperation(task));
                }
            }
        }
    }

    /**
     * Copies each reminder whose item id equals taskItemId into a new TaskReminder, pointed at the
     * imported task's item id for a new task or at the existing match's id otherwise.
     */
    private void saveReminder(TaskReminder[] reminders, Task task, boolean matchFound, String taskItemId, String newItemId) {
        for (TaskReminder reminder : reminders) {
            if (reminder.getItemId().equals(taskItemId)) {
                TaskReminder newReminder = new TaskReminder();
                if (!matchFound)
                    newReminder.setItemId(task.getItemId());
                else
                    newReminder.setItemId(newItemId);
                newReminder.setMethod(reminder.getMethod());
                newReminder.setMinutes(reminder.getMinutes());
                newReminder.setAlarmTime(reminder.getAlarmTime());
                newReminder.setSnoozedMinutes(reminder.getSnoozedMinutes());
                newReminder.setStatus(reminder.getStatus());
                newReminder.save(mActivity.get());
            }
        }
    }

    /**
     * After a fixed one-second pause, reloads the target list and saves status true on each task
     * with subtasks when none of them is open; an empty subtask list also counts as none open.
     */
    private void validatingDoneTasks(String[] taskListIds) {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            LogUtil.logException(e);
        }
        ArrayList<BaseItem> tasks = getTasksFromTasklist(taskListIds);
        for (BaseItem baseItem : tasks) {
            Task task = (Task) baseItem;
            if (task.isHasSubTasks()) {
                boolean hasNoOpenSubTasks = true;
                for (Task subTask : (ArrayList<Task>) task.getSubTasks()) {
                    if (!subTask.isStatus()) {
                        hasNoOpenSubTasks = false;
                        break;
                    }
                }
                if (hasNoOpenSubTasks)
                    task.saveStatus(mActivity.get(), true);
            }
        }
    }
}
