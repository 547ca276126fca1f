/*
 * Runs content-provider writes on one background looper shared by all instances and reports the
 * results back on this handler's own thread through abstract callbacks. Each start method packs a
 * WorkerArgs and posts it to the worker. The worker adds secondary operations, splits them by
 * authority, applies one batch each for calendar, tasks and contacts in that order, and then runs
 * any delete, bulk insert and update. It then posts the same WorkerArgs back, and handleMessage
 * matches results to operations by index.
 */
package com.welmerel.bizcal.data.ops;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.firebase.FirebaseUtil;
import com.welmerel.bizcal.util.firebase.crashlytics.CrashlyticsErrorID;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ListIterator;

public abstract class AsyncQueryHandler extends Handler {
    /**
     * One worker thread is made, under the class lock, by the first instance to be built. Every
     * later instance reuses its looper.
     */
    private static Looper sLooper = null;

    private final Handler mWorkerThreadHandler;
    /**
     * When the resolver has been collected, the worker drops the message: no write, no reply and
     * no callbacks.
     */
    final WeakReference<Context> mContext;
    final WeakReference<ContentResolver> mResolver;

    /**
     * This class only ever adds to the count: one per queued operation and one per secondary
     * operation.
     */
    protected int mNumberOperations;

    /**
     * The no-argument Handler constructor binds to the calling thread's looper, so replies and
     * callbacks run on the thread that built this object, and that thread needs a Looper.
     */
    AsyncQueryHandler(Context context) {
        mContext = new WeakReference<>(context);
        mResolver = new WeakReference<>(context.getContentResolver());

        synchronized (AsyncQueryHandler.class) {
            if (sLooper == null) {
                HandlerThread thread = new HandlerThread("AsyncQueryWorker");
                thread.start();
                sLooper = thread.getLooper();
            }
        }
        mWorkerThreadHandler = createHandler(sLooper);
    }

    private Handler createHandler(Looper looper) {
        return new WorkerHandler(looper);
    }

    /**
     * One object travels both ways: it carries the request to the worker and the results back to
     * the handler.
     */
    private static final class WorkerArgs {
        private Handler handler;
        private ArrayList operations;
        private ArrayList result;
        private BulkOperation bulkOperation;
        private DeleteOperation deleteOperation;
        private UpdateOperation updateOperation;
    }

    private class WorkerHandler extends Handler {
        private WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            ContentResolver resolver = mResolver.get();
            if (resolver == null) return;

            WorkerArgs args = (WorkerArgs) msg.obj;

            int operationsCount = 0;
            // ListIterator.add puts each secondary right after its primary and moves past it, so
            // an added secondary is not expanded again. For example, [A, B], where A has the
            // secondary A2, becomes [A, A2, B] with operationsCount at 1.
            if (args.operations != null && args.operations.size() > 0) {
                ListIterator it = args.operations.listIterator();

                while (it.hasNext()) {
                    CalendarOperation operation = (CalendarOperation) it.next();
                    if (operation != null && operation.getSecondaryOperation() != null) {
                        it.add(operation.getSecondaryOperation());
                        operationsCount++;
                    }
                }
                addToOperationCount(operationsCount);

                ArrayList<ContentProviderOperation> operationsCalendar = new ArrayList<>(args.operations.size());
                ArrayList<ContentProviderOperation> operationsTasks = new ArrayList<>(args.operations.size());
                ArrayList<ContentProviderOperation> operationsContacts = new ArrayList<>(args.operations.size());

                // Null operations are removed from the list here, so that only real operations are
                // regrouped and matched with results.
                for (Iterator<CalendarOperation> iterator = args.operations.iterator(); iterator.hasNext(); ) {
                    CalendarOperation operation = iterator.next();
                    if (operation != null) {
                        String authority = operation.getContentProviderOperation().getUri().getAuthority();
                        if (TextUtils.equals(authority, CalendarContract.AUTHORITY)) {
                            operationsCalendar.add(operation.getContentProviderOperation());
                        } else if (TextUtils.equals(authority, TasksContract.AUTHORITY)) {
                            operationsTasks.add(operation.getContentProviderOperation());
                        } else if (TextUtils.equals(authority, ContactsContract.AUTHORITY)) {
                            operationsContacts.add(operation.getContentProviderOperation());
                        } else {
                            throw new IllegalArgumentException("invalid authority");
                        }
                    } else {
                        iterator.remove();
                    }
                }

                // Secondary operations may target another authority, so the list is regrouped to
                // match the calendar, tasks, contacts order of the results.
                CalendarOperation[] expanded = (CalendarOperation[]) args.operations.toArray(new CalendarOperation[0]);
                // For example, [cal A, task T, cal A2] becomes [A, A2, T], which lines up with the
                // calendar results being added before the tasks results.
                args.operations = new ArrayList();
                args.operations.addAll(getAllOperationsForAuthority(expanded, CalendarContract.AUTHORITY));
                args.operations.addAll(getAllOperationsForAuthority(expanded, TasksContract.AUTHORITY));
                args.operations.addAll(getAllOperationsForAuthority(expanded, ContactsContract.AUTHORITY));

                // If a batch throws, the exception is logged, the later batches are not applied,
                // and result holds only the earlier batches' entries. Callbacks then fire only for
                // those indexes.
                args.result = new ArrayList<>(args.operations.size());

                try {
                    if (operationsCalendar.size() > 0) {
                        args.result.addAll(Arrays.asList(resolver.applyBatch(CalendarContract.AUTHORITY, operationsCalendar)));
                    }
                    if (operationsTasks.size() > 0) {
                        args.result.addAll(Arrays.asList(resolver.applyBatch(TasksContract.AUTHORITY, operationsTasks)));
                    }
                    if (operationsContacts.size() > 0) {
                        args.result.addAll(Arrays.asList(resolver.applyBatch(ContactsContract.AUTHORITY, operationsContacts)));
                    }
                } catch (RemoteException | OperationApplicationException | SQLiteException | IllegalArgumentException exception) {
                    FirebaseUtil.Companion.getInstance(mContext.get()).logNonFatalException(exception, CrashlyticsErrorID.ERROR_ID_MISC, "Exception thrown in AsyncQueryHandler");
                    LogUtil.logException(exception);
                }
            }

            // Delete, bulk insert and update run in this order, after the batches. Each has its
            // own try, so one failing does not stop the next.
            if (args.deleteOperation != null) {
                try {
                    resolver.delete(args.deleteOperation.getUri(), args.deleteOperation.getWhere(), args.deleteOperation.getSelectionArgs());
                } catch (Exception exception) {
                    LogUtil.logException(exception);
                }
            }

            if (args.bulkOperation != null) {
                ArrayList<ContentValues> list = args.bulkOperation.getContentValues();
                try {
                    resolver.bulkInsert(args.bulkOperation.getUri(), list.toArray(new ContentValues[0]));
                } catch (Exception exception) {
                    LogUtil.logException(exception);
                }
            }

            if (args.updateOperation != null) {
                try {
                    resolver.update(args.updateOperation.getUri(), args.updateOperation.getContentValues(), args.updateOperation.getSelection(), args.updateOperation.getSelectionArgs());
                } catch (Exception exception) {
                    LogUtil.logException(exception);
                }
            }

            // The reply is obtained from args.handler, which is this AsyncQueryHandler, so it
            // reaches handleMessage on its thread.
            Message reply = args.handler.obtainMessage();
            reply.obj = args;
            LogUtil.log("BC2_AsyncQuery", "WorkerHandler.handleMsg: msg.arg1=" + msg.arg1 + ", " +
                    "reply.what=" + reply.what);

            reply.sendToTarget();
        }
    }

    /**
     * The callbacks run on the handler's own thread.
     */
    protected abstract void onDeleteComplete(Object cookie, ContentProviderResult contentProviderResult, boolean updateChanges, boolean isSyncToNetwork);

    protected abstract void onUpdateComplete(Object cookie, ContentProviderResult contentProviderResult, boolean updateChanges);

    protected abstract void onInsertComplete(Object cookie, ContentProviderResult contentProviderResult, boolean updateChanges, boolean isSyncToNetwork);

    @Override
    public void handleMessage(Message msg) {
        WorkerArgs args = (WorkerArgs) msg.obj;

        LogUtil.log("BC2_AsyncQuery", "AsyncQueryHandler.handleMessage: msg.what=" + msg.what
                + ", msg.arg1=" + msg.arg1);

        // result stays null for a message that had no operations list, as from the bulk, delete or
        // update starters, so this loop is skipped.
        if (args.result != null) {
            for (int i = 0; i < args.result.size(); i++) {
                CalendarOperation operation = (CalendarOperation) args.operations.get(i);
                if (operation != null) {
                    // Operation codes other than INSERT, UPDATE and DELETE get no callback.
                    switch (operation.getOperation()) {
                        case CalendarOperation.INSERT:
                            onInsertComplete(operation.getCookie(), (ContentProviderResult) args.result.get(i), operation.isNotifyChange(), operation.isSyncToNetwork());
                            break;
                        case CalendarOperation.UPDATE:
                            onUpdateComplete(operation.getCookie(), (ContentProviderResult) args.result.get(i), operation.isNotifyChange());
                            break;
                        case CalendarOperation.DELETE:
                            onDeleteComplete(operation.getCookie(), (ContentProviderResult) args.result.get(i), operation.isNotifyChange(), operation.isSyncToNetwork());
                            break;
                    }
                }
            }
        }

        // Completed bulk, delete and update requests are all reported through onInsertComplete,
        // with a null result, notify set to true and network sync set to false.
        if (args.bulkOperation != null) {
            onInsertComplete(args.bulkOperation.getCookie(), null, true, false);
        }

        if (args.deleteOperation != null) {
            onInsertComplete(args.deleteOperation.getCookie(), null, true, false);
        }

        if (args.updateOperation != null) {
            onInsertComplete(args.updateOperation.getCookie(), null, true, false);
        }
    }

    /**
     * This is synchronized because the start methods and the worker thread both add to the count.
     */
    private synchronized void addToOperationCount(int count) {
        mNumberOperations += count;
    }

    /**
     * Keeps the input order within one authority and drops null entries, entries with no provider
     * operation and entries for other authorities. For example, [task T, cal A] asked for the
     * calendar authority gives [A].
     */
    private ArrayList getAllOperationsForAuthority(CalendarOperation[] operations, String authority) {
        ArrayList array = new ArrayList();
        if (operations != null) {
            for (CalendarOperation operation : operations) {
                if (operation != null && operation.getContentProviderOperation() != null && TextUtils.equals(operation.getContentProviderOperation().getUri().getAuthority(), authority)) {
                    array.add(operation);
                }
            }
        }
        return array;
    }

    /**
     * Operations whose authority is none of the three are left out here, before they reach the
     * worker.
     */
    public void startOperation(CalendarOperation... operations) {
        Message msg = mWorkerThreadHandler.obtainMessage();
        WorkerArgs args = new WorkerArgs();

        args.handler = this;
        args.operations = new ArrayList();
        args.operations.addAll(getAllOperationsForAuthority(operations, CalendarContract.AUTHORITY));
        args.operations.addAll(getAllOperationsForAuthority(operations, TasksContract.AUTHORITY));
        args.operations.addAll(getAllOperationsForAuthority(operations, ContactsContract.AUTHORITY));

        addToOperationCount(args.operations.size());

        msg.obj = args;
        mWorkerThreadHandler.sendMessage(msg);
    }

    public void startBulkOperation(BulkOperation bulkOperation) {
        Message msg = mWorkerThreadHandler.obtainMessage();
        WorkerArgs args = new WorkerArgs();

        args.handler = this;
        args.bulkOperation = bulkOperation;

        addToOperationCount(1);

        msg.obj = args;
        mWorkerThreadHandler.sendMessage(msg);
    }

    public void startDeleteOperation(DeleteOperation deleteOperation) {
        Message msg = mWorkerThreadHandler.obtainMessage();
        WorkerArgs args = new WorkerArgs();

        args.handler = this;
        args.deleteOperation = deleteOperation;

        addToOperationCount(1);

        msg.obj = args;
        mWorkerThreadHandler.sendMessage(msg);
    }

    /**
     * The worker runs the delete before the bulk insert, whatever the argument order. Two is added
     * to the count.
     */
    public void startDeleteAndBulkOperation(DeleteOperation deleteOperation, BulkOperation bulkOperation) {
        Message msg = mWorkerThreadHandler.obtainMessage();
        WorkerArgs args = new WorkerArgs();

        args.handler = this;
        args.bulkOperation = bulkOperation;
        args.deleteOperation = deleteOperation;

        addToOperationCount(2);

        msg.obj = args;
        mWorkerThreadHandler.sendMessage(msg);
    }

    public void startUpdateOperation(UpdateOperation updateOperation) {
        Message msg = mWorkerThreadHandler.obtainMessage();
        WorkerArgs args = new WorkerArgs();

        args.handler = this;
        args.updateOperation = updateOperation;

        addToOperationCount(1);

        msg.obj = args;
        mWorkerThreadHandler.sendMessage(msg);
    }
}
