/*
 * Synchronizes a user's task lists and tasks between the local tasks content provider and the
 * Google Tasks API. The constructor builds two GoogleSimpleSync helpers that share this runner,
 * the content resolver and a set of gzip-requesting headers. start fetches an OAuth token, builds
 * a Tasks client, then runs syncDown before syncUp. syncDown pages through remote task lists,
 * writes them locally, deletes local synced lists the server no longer returns, then pulls the
 * tasks of each list (incrementally once local tasks exist) and saves the sync time. syncUp has
 * each helper load its local items and push them.
 */
package com.welmerel.bizcal.data.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.data.model.sync.SyncTask;
import com.welmerel.bizcal.data.model.sync.SyncTasklist;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.SyncUtil;
import com.dorderex.noos.auth.AuthenticationException;
import com.dorderex.noos.auth.TokenManager;
import com.dorderex.noos.auth.User;
import com.dorderex.noos.auth.UserService;
import com.dorderex.noos.auth.android.AuthComponent;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GoogleSyncRunner {

    private final Context mContext;
    private final User mUser;
    private final SyncResult mResult;
    private final String mAccountName;
    private final List mSimpleSyncs = new ArrayList<>(4);
    /**
     * Token from the latest start call; handleIOException passes it to SyncUtil, so it is null
     * until start has fetched one.
     */
    private String token;

    public GoogleSyncRunner(Context context, User user, String accountName, SyncResult result) {

        mContext = context;
        mUser = user;
        mAccountName = accountName;
        mResult = result;

        ContentResolver contentResolver = context.getContentResolver();

        // Order matters: syncDown reads index 0 as the task-list helper and index 1 as the task
        // helper.
        mSimpleSyncs.add(new GoogleSimpleSync(this, contentResolver, TasksContract.Tasklists.CONTENT_URI, "kind_tasklist", new SyncTasklist()));
        mSimpleSyncs.add(new GoogleSimpleSync(this, contentResolver, TasksContract.Tasks.CONTENT_URI, "kind_task", new SyncTask()));

        // Headers attached to the task-list get and list requests in syncDown, asking the server
        // for gzip-compressed responses.
        mHttpHeader = new HttpHeaders();
        mHttpHeader.setAcceptEncoding("gzip");
        mHttpHeader.setUserAgent("my program (gzip)");
    }

    HttpHeaders mHttpHeader;

    /**
     * Returns the outcome of the last phase that ran, so with both flags set syncUp's result
     * replaces syncDown's. It stays false with neither flag, without a token manager, or when
     * getting the token throws; those exceptions are only logged, not passed to handleIOException.
     */
    public boolean start(boolean syncUp, boolean syncDown, boolean clearData) {
        boolean result = false;

        AuthComponent authComponent = AuthComponent.Companion.from(mContext);
        TokenManager tokenManager = authComponent != null ? authComponent.tokenManager() : null;

        if (tokenManager != null) {
            try {
                token = tokenManager.authToken(mUser.getId(), UserService.GOOGLE_TASKS);

                Tasks service = getService(token);

                if (syncDown) {
                    result = syncDown(service, clearData, mContext);
                }

                if (syncUp) {
                    result = syncUp(service);
                }

            } catch (AuthenticationException | IOException e) {
                LogUtil.logException(e);
            }
        }

        return result;
    }


    private boolean syncDown(Tasks service, boolean clearData, Context context) {
        String updatedMin = null;
        long lastSync;

        // updatedMin is set only when local tasks already exist for this account; otherwise every
        // task is pulled. clearData starts from epoch 0, and a normal run goes back two seconds
        // before the stored time. For example, a stored 1,000,000 ms gives lastSync 998,000 ms,
        // formatted as an RFC 3339 string.
        if (((GoogleSimpleSync) mSimpleSyncs.get(1)).countItems(mAccountName) > 0) {
            if (clearData)
                lastSync = 0;
            else
                lastSync = SettingsHelper.Sync.getUpdatedMinForUser(mContext, mUser.getId()) - 2 * DateUtils.SECOND_IN_MILLIS;
            Time timeUpdated = new Time();
            timeUpdated.set(lastSync);
            updatedMin = timeUpdated.format3339(false);
        }

        // An IOException in either phase sets this to false, which only stops the new sync time
        // from being saved at the end.
        boolean result = true;

        // Parallel lists: entry i of localTaskLists pairs with entry i of remoteTaskLists; both
        // are filled together below and read together in the task loop.
        ArrayList<String> localTaskLists = new ArrayList<>();
        ArrayList<String> remoteTaskLists = new ArrayList<>();

        TaskList taskList;

        try {
            String syncList = null;
            // Looks up the local primary task list of this account; its stored external ID picks
            // which remote list is marked as synced.
            String selection = "tasklist_account_name = ? AND "
                    + "tasklist_account_type = ? AND "
                    + "tasklist_is_primary = ?";
            String[] selectionArgs = {mAccountName, "com.welmerel.bizcal.pro", "1"};
            Cursor cursor = context.getContentResolver().query(AbstractSimpleSync.getNoneUri(TasksContract.Tasklists.CONTENT_URI),
                    null,
                    selection,
                    selectionArgs,
                    null);
            if (cursor != null) {
                // A single matching row is required; zero or several rows leave syncList null, and
                // the server's default list is used instead.
                if (cursor.moveToFirst() && cursor.getCount() == 1) {
                    syncList = cursor.getString(TasksContract.Tasklists.Columns.TASKLIST_SYNC_EXTERNAL_ID.getIndex());
                }
                cursor.close();

            }
            if (syncList == null) {
                taskList = service.tasklists().get("@default").setRequestHeaders(mHttpHeader).execute();
                if (taskList != null) {
                    syncList = taskList.getId();
                }
            }

            String pageToken = null;
            TaskLists taskLists;
            // Pages through remote task lists 100 at a time until the server returns no next-page
            // token.
            do {
                taskLists = service.tasklists().list()
                        .setMaxResults(100L)
                        .setPageToken(pageToken)
                        .setRequestHeaders(mHttpHeader)
                        .execute();
                List<TaskList> items = taskLists.getItems();
                if (items != null) {
                    for (TaskList aTaskList : items) {

                        // True only for the one remote list chosen above as the synced list.
                        boolean synced = TextUtils.equals(syncList, aTaskList.getId());
                        for (Object object : mSimpleSyncs) {
                            // Every helper receives the list; each non-null local ID it returns is
                            // paired with the remote ID.
                            String localId = ((GoogleSimpleSync) object).writeTaskList(aTaskList, synced, mAccountName, context);
                            if (localId != null) {
                                localTaskLists.add(localId);
                                remoteTaskLists.add(aTaskList.getId());
                            }
                        }
                    }
                }
                pageToken = taskLists.getNextPageToken();
            } while (pageToken != null);

            // deleted task lists
            if (localTaskLists.size() > 0) {
                // Builds an IN clause from the local IDs written in this run; IDs a and b give
                // ('a', 'b'). Account lists outside it were not returned by the server. The block
                // is skipped when no list was written, so an empty remote result deletes nothing.
                StringBuilder clause = new StringBuilder();
                clause.append("('").append(localTaskLists.get(0)).append("'");
                for (int i = 1; i < localTaskLists.size(); i++) {
                    clause.append(", '").append(localTaskLists.get(i)).append("'");
                }
                clause.append(")");
                String selection2 = "tasklist_account_name = ? AND "
                        + "tasklist_account_type = ? AND "
                        + "tasklist_id not in " + clause.toString();
                String[] selectionArgs2 = {mAccountName, "com.welmerel.bizcal.pro"};

                Cursor cursor2 = context.getContentResolver().query(AbstractSimpleSync.getNoneUri(TasksContract.Tasklists.CONTENT_URI),
                        null,
                        selection2,
                        selectionArgs2,
                        null);

                if (cursor2 != null) {
                    cursor2.moveToPosition(-1);
                    while (cursor2.moveToNext()) {
                        String id = cursor2.getString(TasksContract.Tasklists.Columns.TASKLIST_ID.getIndex());
                        String extId = cursor2.getString(TasksContract.Tasklists.Columns.TASKLIST_SYNC_EXTERNAL_ID.getIndex());

                        // Only rows that carry an external sync ID are deleted; lists without one
                        // stay in place.
                        if (extId != null) {
                            Uri uri = ((GoogleSimpleSync) mSimpleSyncs.get(0))
                                    .getUri(Uri.withAppendedPath(TasksContract.Tasklists.CONTENT_URI, id));

                            context.getContentResolver().delete(uri,
                                    null,
                                    null);
                        }
                    }
                    cursor2.close();
                }
            }


        } catch (IOException e) {
            result = false;
            handleIOException(e, "syncDown-tasklists");
        }

        // tasks
        for (int i = 0; i < localTaskLists.size(); i++) {
            try {
                String pageToken = null;
                do {
                    // Deleted and hidden tasks are requested too, so they are included in the
                    // pull.
                    Tasks.TasksOperations.List request = service.tasks().list(remoteTaskLists.get(i))
                            .setShowDeleted(true)
                            .setShowHidden(true)
                            .setPageToken(pageToken);
                    if (updatedMin != null) {
                        request.setUpdatedMin(updatedMin);
                    }
                    com.google.api.services.tasks.model.Tasks tasks = request.execute();
                    List<Task> items = tasks.getItems();
                    if (items != null) {
                        // Sorted so that, within each page, top-level tasks are written before
                        // their subtasks.
                        Collections.sort(items, TASK_COMPARATOR);
                        for (Task task : items) {
                            for (GoogleSimpleSync syn : (List<GoogleSimpleSync>) mSimpleSyncs) {
                                syn.writeTask(task, localTaskLists.get(i));
                            }
                        }
                    }
                    pageToken = tasks.getNextPageToken();
                } while (pageToken != null);
            } catch (IOException e) {
                result = false;
                handleIOException(e, "syncDown-tasks");
            }
        }

        // Saved only when neither phase hit an IOException; the next run derives updatedMin from
        // this time.
        if (result) {
            SettingsHelper.Sync.setUpdatedMinForUser(mContext, mUser.getId(), System.currentTimeMillis());
        }

        return true;
    }

    /**
     * Each helper loads its local items and then pushes them. A false from any helper makes the
     * result false, but later helpers still run.
     */
    private boolean syncUp(Tasks service) {
        boolean result = true;
        for (GoogleSimpleSync sync : (List<GoogleSimpleSync>) mSimpleSyncs) {
            sync.getItems(mContext, mAccountName);
            if (!sync.syncItems(mContext, service)) {
                result = false;
            }
        }
        return result;
    }

    // top-level tasks before subtasks
    private static final Comparator TASK_COMPARATOR = (Comparator<Task>) (task1, task2) -> {
        if (task1.getParent() == null && task2.getParent() != null) {
            return -1;
        }
        if (task1.getParent() != null && task2.getParent() == null) {
            return 1;
        }
        return 0;
    };


    void handleIOException(IOException e, final String method) {
        // Reports the error through SyncUtil with the current token, the shared SyncResult and an
        // Account built from the account name and the fixed account type.
        SyncUtil.handleIOException(e, mContext, token, mResult, method, new Account(mAccountName, "com.welmerel.bizcal.pro"));
    }

    /**
     * Returns null for a null or empty token. Otherwise it returns a client that sends the token
     * as its credential, using the Android-compatible HTTP transport and Gson parsing.
     */
    public static Tasks getService(String accessToken) {
        Tasks result = null;

        if (!TextUtils.isEmpty(accessToken)) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            GsonFactory factory = GsonFactory.getDefaultInstance();
            GoogleCredential credential = new GoogleCredential();
            credential.setAccessToken(accessToken);
            result = new Tasks.Builder(transport, factory, credential)
                    .setApplicationName("com.welmerel.bizcal.pro/2.53.8 Play Store Pro")
                    .build();
        }

        return result;
    }

}
