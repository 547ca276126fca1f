/*
 * Builds SQL selection and sort-order strings for the tasks content URI, queries it through the
 * ContentResolver, and turns the rows into Task objects. The list loaders follow the same path:
 * getTaskSelection assembles the WHERE clause, getTaskSortOrder picks the ORDER BY, and
 * getTasksFromCursor reads every row. That last step drops tasks in hidden lists unless asked, may
 * re-sort by priority, and can insert each task's subtasks right after it. A due date of
 * Long.MAX_VALUE marks a task without a date, which splits dated queries from date-less ones.
 */
package com.welmerel.bizcal.data.ops;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.data.model.tasks.Task;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Helper class for loading tasks.
 */
public abstract class TaskLoaderHelper {
	/**
	 * Returns the row count of the matching tasks, or -1 when there is no context or the resolver
	 * gives no cursor, so callers can tell a failed query from zero tasks.
	 */
	public static int getNumberOfTasks(Context context, String[] listIds, boolean onlyOpen, boolean loadHiddenLists, boolean loadTrashedTasks, boolean onlyTopLevel) {
		if (context == null) {
			return -1;
		}
		String selection = getTaskSelection(listIds, onlyOpen, loadHiddenLists, loadTrashedTasks, null, onlyTopLevel);
		Cursor cursor = context.getContentResolver().query(TasksContract.Tasks.CONTENT_URI, null, selection, null, null);
		if (cursor != null) {
			int tasksCount = cursor.getCount();
			cursor.close();
			return tasksCount;
		}
		return -1;
	}

	public static ArrayList loadTasks(Context context, int previousDayOfYear, int startDayOfYear, int endDayOfYear, String[] listIds, String searchText, boolean loadHiddenLists, boolean onlyOpen, boolean loadOverdue, boolean includeSubTasks, int sortType) {
		// A null array means all lists, while an empty one means no lists, so an empty result is
		// returned without querying; this also keeps getTaskSelection from reading listIds[0].
		if (listIds != null && listIds.length == 0) {
			// on purpose
			return new ArrayList();
		}

		boolean loadTrashedTasks = false;
		// Hidden lists are always fetched here (third argument true); the caller's loadHiddenLists
		// is applied afterwards in getTasksFromCursor through each task's collection visibility.
		String selection = getTaskSelection(listIds, onlyOpen, true, loadTrashedTasks, searchText, previousDayOfYear, startDayOfYear, endDayOfYear, loadOverdue, false);
		String sortOrder = getTaskSortOrder(sortType);

		Cursor cursor = context.getContentResolver().query(TasksContract.Tasks.CONTENT_URI, null, selection, null, sortOrder);
		if (cursor != null) {
			ArrayList tasks = getTasksFromCursor(context, cursor, includeSubTasks, onlyOpen, loadHiddenLists, sortType);
			cursor.close();
			return tasks;
		}
		return new ArrayList();
	}

	public static ArrayList loadTasks(Context context, String[] listIds, boolean loadHiddenLists, boolean onlyOpen, int sortType, boolean onlyTopLevel) {
		if (listIds != null && listIds.length == 0) {
			// on purpose
			return new ArrayList();
		}

		// As in the dated loader, hidden lists are fetched and filtered later in
		// getTasksFromCursor; no day range is added, so dated and date-less tasks both come back.
		String selection = getTaskSelection(listIds, onlyOpen, true, false, null, onlyTopLevel);
		String sortOrder = getTaskSortOrder(sortType);
		boolean includeSubTasks = true;

		Cursor cursor = context.getContentResolver().query(TasksContract.Tasks.CONTENT_URI, null, selection, null, sortOrder);
		if (cursor != null) {
			ArrayList tasks = getTasksFromCursor(context, cursor, includeSubTasks, onlyOpen, loadHiddenLists, sortType);
			cursor.close();
			return tasks;
		}
		return new ArrayList();
	}

	public static ArrayList loadDateLessTasks(Context context, boolean onlyOpen, String[] listIds, boolean loadHiddenLists) {
		if (listIds != null && listIds.length == 0) {
			// on purpose
			return new ArrayList();
		}

		// Only top-level tasks whose due date equals the Long.MAX_VALUE no-date marker are
		// selected, ordered by priority and then title.
		String selection = getTaskSelection(listIds, onlyOpen, loadHiddenLists, false, null, true)
			+ " AND task_duedate = " + Long.MAX_VALUE;
		String sortOrder = "task_priority DESC, task_title ASC";
		boolean includeSubTasks = false;

		Cursor cursor = context.getContentResolver().query(TasksContract.Tasks.CONTENT_URI, null, selection, null, sortOrder);
		if (cursor != null) {
			// Subtasks are off, so onlyOpen has no effect here; sort type 2 re-sorts by descending
			// priority, which keeps the SQL order because the sort is stable.
			ArrayList tasks = getTasksFromCursor(context, cursor, includeSubTasks, false, loadHiddenLists, 2);
			cursor.close();
			return tasks;
		}
		return new ArrayList();
	}

	public static Task loadTask(Context context, String taskId) {
		Task task = null;
		String selection = "task_id =?";
		String[] selectionArgs = {
			taskId
		};

		// The id goes in as a selection argument rather than being concatenated; the result stays
		// null if the resolver returns no cursor.
		Cursor cursor = context.getContentResolver().query(TasksContract.Tasks.CONTENT_URI, null, selection, selectionArgs, null);
		if (cursor != null) {
			task = (Task) new Task().fromCursor(cursor, context);
			cursor.close();
		}
		return task;
	}

	/**
	 * Extends the base selection with the day-range clause from getTaskSelectionOverdue and
	 * excludes date-less tasks by requiring a due date below Long.MAX_VALUE.
	 */
	public static String getTaskSelection(String[] listIds, boolean onlyOpen, boolean loadHiddenLists, boolean loadTrashedTasks, String searchText, int previousDayOfYear, int startDayOfYear, int endDayOfYear, boolean loadOverdue, boolean onlyTopLevel) {
		String selection = getTaskSelection(listIds, onlyOpen, loadHiddenLists, loadTrashedTasks, searchText, onlyTopLevel);
		selection += " AND " + getTaskSelectionOverdue(loadOverdue, startDayOfYear, endDayOfYear, previousDayOfYear);
		selection += " AND task_duedate < " + Long.MAX_VALUE;
		return selection;
	}

	/**
	 * Each enabled condition is joined with AND, and the separator is added only once the builder
	 * already holds text. With onlyTopLevel true, listIds {"a","b"} and onlyOpen true, the result
	 * is task_parent_id = '' AND task_trashed = 0 AND (tasklist_id IN ('a','b')) AND task_status =
	 * 0.
	 */
	public static String getTaskSelection(String[] listIds, boolean onlyOpen, boolean loadHiddenLists, boolean loadTrashedTasks, String searchText, boolean onlyTopLevel) {
		StringBuilder selection = new StringBuilder();

		if (onlyTopLevel) {
			selection.append("task_parent_id = '").append("'");
		}

		if (!loadTrashedTasks) {
			if (!TextUtils.isEmpty(selection.toString())) {
				selection.append(" AND ");
			}
			selection.append("task_trashed").append(" = 0");
		}

		// An explicit list set replaces the visibility filter, so loadHiddenLists only matters in
		// SQL when listIds is null.
		if (listIds != null) {
			if (!TextUtils.isEmpty(selection.toString())) {
				selection.append(" AND ");
			}
			selection.append("(");
			selection.append("tasklist_id").append(" IN ('").append(listIds[0]).append("'");
			for (int i = 1; i < listIds.length; i++) {
				selection.append(",'").append(listIds[i]).append("'");
			}
			selection.append(")");
			selection.append(")");
		} else if (!loadHiddenLists) {
			if (!TextUtils.isEmpty(selection.toString())) {
				selection.append(" AND ");
			}
			selection.append("tasklist_visibility").append(" = 1");
		}

		if (onlyOpen) {
			if (!TextUtils.isEmpty(selection.toString())) {
				selection.append(" AND ");
			}
			selection.append("task_status").append(" = 0");
		}

		if (searchText != null) {
			if (!TextUtils.isEmpty(selection.toString())) {
				selection.append(" AND ");
			}
			// @formatter:off
			// quotes are doubled so the search text stays inside the SQL string literal
			String searchQuery = '%' + searchText.replace("'", "''") + '%';
			// The pattern is wrapped in % on both sides, so a search for Bob's becomes '%Bob''s%'
			// and matches that text anywhere in the title, description or location.
			selection
				.append("(")
				.append("task_title").append(" LIKE '").append(searchQuery).append("'")
				.append(" OR ")
				.append("task_description").append(" LIKE '").append(searchQuery).append("'")
				.append(" OR ")
				.append("task_location").append(" LIKE '").append(searchQuery).append("'")
				.append(")");
			// @formatter:on
		}
		return selection.toString();
	}

	/**
	 * Limits task_dueday to the inclusive start..end range. With includeOverdue, if
	 * previousDayOfYear lies inside the range, open tasks due on or before it are added: start 10,
	 * end 16 and previous 12 give the range OR (task_dueday <= 12 AND task_status = 0). Otherwise
	 * those open tasks are removed from the range instead.
	 */
	public static String getTaskSelectionOverdue(boolean includeOverdue, int startDayOfYear, int endDayOfYear, int previousDayOfYear) {
		String currentSelection = "task_dueday >= " + startDayOfYear
			+ " AND "
			+ "task_dueday <= " + endDayOfYear;
		if (includeOverdue) {
			if (startDayOfYear <= previousDayOfYear && previousDayOfYear <= endDayOfYear) {
				currentSelection = "((" + currentSelection + ") OR (task_dueday <= " + previousDayOfYear
					+ " AND task_status = 0))";
			} else {
				currentSelection = "((" + currentSelection + ") AND NOT (task_dueday <= " + previousDayOfYear
					+ " AND task_status = 0))";
			}
		}
		return currentSelection;
	}

	/**
	 * Maps a sort type to an ORDER BY clause. Types 0 and 7 share one order, 8 differs from 0 only
	 * by sorting task_allday ascending, 6 groups tasks by list, and any other value throws
	 * IllegalArgumentException.
	 */
	public static String getTaskSortOrder(int sortType) {
		String sortOrder;
		switch (sortType) {
			case 0:
			case 7:
				sortOrder = "task_dueday ASC, task_allday DESC, task_dueminute ASC, task_priority DESC, task_title COLLATE NOCASE ASC";
				break;
			case 1:
				sortOrder = "task_dueday DESC, task_allday DESC, task_dueminute ASC, task_priority DESC, task_title COLLATE NOCASE ASC";
				break;
			case 2:
				sortOrder = "task_priority DESC, task_dueday ASC, task_allday DESC, task_dueminute ASC, task_title COLLATE NOCASE ASC";
				break;
			case 3:
				sortOrder = "task_title COLLATE NOCASE ASC, task_dueday ASC, task_allday DESC, task_dueminute ASC, task_priority DESC";
				break;
			case 4:
				sortOrder = "task_title COLLATE NOCASE DESC, task_dueday ASC, task_allday DESC, task_dueminute ASC, task_priority DESC";
				break;
			case 5:
				sortOrder = "task_priority ASC, task_dueday ASC, task_allday DESC, task_dueminute ASC, task_title COLLATE NOCASE ASC";
				break;
			case 6:
				sortOrder = "tasklist_favorite DESC, tasklist_visibility DESC, tasklist_name ASC, tasklist_id ASC, task_duedate ASC,task_allday DESC, task_dueminute ASC, task_priority DESC, task_title COLLATE NOCASE ASC";
				break;
			case 8:
				sortOrder = "task_dueday ASC, task_allday ASC, task_dueminute ASC, task_priority DESC, task_title COLLATE NOCASE ASC";
				break;
			default:
				throw new IllegalArgumentException("Invalid sort order");
		}
		return sortOrder;
	}

	public static ArrayList getTasksFromCursor(Context context, Cursor cursor, boolean includeSubTasks, boolean onlyOpen, boolean loadHiddenLists, int sortType) {
		ArrayList subTasks;
		ArrayList tasks = new ArrayList(cursor.getCount());
		// Rewinds before the loop so reading starts at the first row, whatever position the cursor
		// was left at.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			Task task = (Task) new Task().fromCursor(cursor, context);
			// Tasks whose collection is not visible are kept only when loadHiddenLists is set.
			if (task.isCollectionVisible() || loadHiddenLists) {
				tasks.add(task);
			}
		}

		// Types 2 and 5 are re-sorted by priority in Java, descending and ascending; List.sort is
		// stable, so tasks of equal priority keep the SQL order.
		if (sortType == 2) {
			tasks.sort((Comparator<Task>) (t1, t2) -> Integer.compare(t2.getPriority(), t1.getPriority()));
		} else if (sortType == 5) {
			tasks.sort(Comparator.comparingInt(Task::getPriority));
		}


		ArrayList filteredTasks = new ArrayList(cursor.getCount());
		for (Object rawTask: tasks) {
			Task task = (Task) rawTask;
			filteredTasks.add(task);
			// Each parent is followed directly by its subtasks, giving parent-then-children order;
			// a null subtask list adds nothing.
			if (includeSubTasks) {
				// Add subTasks
				subTasks = task.getSubTasks(context);
				if (subTasks != null) {
					for (int j = 0; j < subTasks.size(); j++) {
						Task subTask = (Task) subTasks.get(j);
						// A subtask is kept unless onlyOpen is set and isStatus() is true; it is
						// flagged when its parent's start is the Long.MAX_VALUE no-date marker.
						if (!subTask.isStatus() || !onlyOpen) {
							subTask.setParentWithoutDueDate(task.getDtstart() == Long.MAX_VALUE);
							filteredTasks.add(subTask);
						}
					}
				}
			}
		}

		return filteredTasks;
	}
}
