/*
 * Background thread that uses the Wearable APIs either to check whether a nearby node is connected
 * or to send a message to every nearby connected node. It blocks on Play services tasks with
 * Tasks.await, which must not be called on the main thread, so it runs as its own Thread. When it
 * finishes, it reports the result to the optional listener on this background thread.
 */
package com.welmerel.bizcal.watch.misc;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class SendMessage extends Thread {

    private final String mPath;
    private final String mMessage;
    private final ConnectionInfoListener mConnectionInfoListener;
    private final Context mContext;

    public SendMessage(String path, String message, ConnectionInfoListener connectionInfoListener, Context context) {
        mPath = path;
        mMessage = message;
        mConnectionInfoListener = connectionInfoListener;
        mContext = context;
    }

    @Override
    public void run() {
        final Task<List<Node>> nodeListTask = Wearable.getNodeClient(mContext).getConnectedNodes();

        boolean isConnected = false;
        try {
            List<Node> nodes = Tasks.await(nodeListTask);
            // When sending, the loop keeps going after a success, so every nearby node gets the
            // message, and isConnected becomes true if at least one send succeeds. Nodes that are
            // not nearby are skipped.
            for (Node node : nodes) {
                if (node.isNearby()) {
                    // Without path or message only the connection is checked
                    if (mPath == null || mMessage == null) {
                        isConnected = true;
                        break;
                    } else {

                        Task<Integer> sendMessageTask = Wearable.getMessageClient(mContext).sendMessage(node.getId(), mPath, mMessage.getBytes());
                        try {
                            Tasks.await(sendMessageTask);
                            isConnected = true;
                        } catch (ExecutionException | InterruptedException exception) {
                            // Sending to this node failed; try the next one
                        }
                    }
                }
            }
        } catch (ExecutionException | InterruptedException exception) {
            // Nodes could not be retrieved; reported as not connected
        }

        if (mConnectionInfoListener != null) {
            // The path is passed back so a listener can tell which message the result belongs to,
            // and showMessage is always true here.
            mConnectionInfoListener.isDeviceConnectedResult(isConnected, mPath, true);
        }
    }
}
