/*
 * Loads, on a background thread, the members of one contact group that have an email address, and
 * hands them with progress counts to a listener on the main thread. The group's membership rows
 * are read from the contacts Data table, then each member's Email rows are queried and the first
 * row becomes a SimpleContact. Passing true as the first execute argument stretches the run to at
 * least 1.5 seconds.
 */
package com.welmerel.bizcal.ui.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ContactGroupLoaderAsyncTask extends AsyncTask<Boolean, Integer, List<SimpleContact>> {
    /**
     * A weak reference does not keep the context from being garbage-collected while the task runs.
     */
    private final WeakReference<Context> mContext;
    private final int mGroupId;
    private final ProgressListener mProgressListener;

    public interface ProgressListener {
        void onPostExecute(List<SimpleContact> simpleContactList);
        void onProgressUpdate(Integer... progress);
    }

    public ContactGroupLoaderAsyncTask(Context context, int groupId, ProgressListener listener) {
        mContext = new WeakReference<>(context);
        mGroupId = groupId;
        mProgressListener = listener;
    }

    @Override
    protected List<SimpleContact> doInBackground(Boolean... block) {
        long start = System.currentTimeMillis();

        // The result is null when the membership query returned no cursor, and an empty list when
        // no member has an email row.
        List<SimpleContact> contactList = getContactsFromGroupCursorData(mContext.get(), mGroupId);

        // When requested, keep the task running for at least 1.5 seconds
        if(block[0]) {
            // For example, a query taking 400 ms is followed by a 1100 ms sleep, while one taking
            // 1500 ms or more waits no further.
            long duration = System.currentTimeMillis() - start;
            if(duration < 1500) {
                try {
                    Thread.sleep(1500 - duration);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return contactList;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if(mProgressListener != null) {
            mProgressListener.onProgressUpdate(progress);
        }
    }

    @Override
    protected void onPostExecute(List<SimpleContact> contactList) {
        if(mProgressListener != null) {
            mProgressListener.onPostExecute(contactList);
        }
    }

    private List<SimpleContact> getContactsFromGroupCursorData(Context context, int groupId) {
        String[] queryGroup = new String[]{
                ContactsContract.Data._ID,
                ContactsContract.Data.CONTACT_ID
        };

        // Membership rows are Data rows of the group-membership mime type whose group row id
        // matches, and both values are bound as selection arguments.
        String whereClauseGroup = ContactsContract.Data.MIMETYPE + "= ? AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "= ?";

        String[] vars = new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId)};
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursorMail = contentResolver.query(ContactsContract.Data.CONTENT_URI, queryGroup, whereClauseGroup, vars, null);
        List<SimpleContact> contactList = null;
        if(cursorMail != null) {
            contactList = new ArrayList<>();
            // Placing the cursor before the first row makes the loop's first moveToNext read row
            // 0.
            cursorMail.moveToPosition(-1);

            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Email._ID,
                    ContactsContract.CommonDataKinds.Email.DATA,
                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI
            };

            String selection = ContactsContract.CommonDataKinds.Email.CONTACT_ID + "= ?";
            int count = 0;
            while(cursorMail.moveToNext()) {
                // Index 1 is CONTACT_ID in the projection above.
                long contactId = cursorMail.getLong(1);
                String[] varsContact = new String[]{String.valueOf(contactId)};
                Cursor cursorMailContact = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, selection, varsContact, null);
                if(cursorMailContact != null) {
                    // Only the first email row is used, so a contact with several addresses
                    // appears once; a member without email is skipped but still counted in
                    // progress.
                    if(cursorMailContact.moveToFirst()) {
                        // Indexes 1 to 3 are the address, the display name and the thumbnail URI,
                        // passed in that order.
                        contactList.add(new SimpleContact(cursorMailContact.getString(1), cursorMailContact.getString(2), cursorMailContact.getString(3)));
                    }
                    cursorMailContact.close();
                    // Progress is the zero-based index of processed members, for example 0 after
                    // the first one, not the number of contacts added.
                    publishProgress(count);
                    count++;
                }
            }
            cursorMail.close();
        }
        return contactList;
    }
}
