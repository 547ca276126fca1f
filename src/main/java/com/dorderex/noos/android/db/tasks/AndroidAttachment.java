package com.dorderex.noos.android.db.tasks;

import com.dorderex.noos.android.db.DbValue;

/**
 * An attachment row of the tasks side (TasksContract.TaskAttachments), read through its getters.
 */
public interface AndroidAttachment {
    String getSyncId();

    long getLocalId();

    String getName();

    String getMimeType();

    boolean isFolder();

    AttachmentProvider getProvider();

    String getSourceUrl();

    String getThumbnailUrl();

    /**
     * Where the attachment lives, stored as the storage name the app shows ("Google Drive", ...).
     */
    enum AttachmentProvider implements DbValue {
        GOOGLE_DRIVE("Google Drive"),
        DROPBOX("Dropbox"),
        ONE_DRIVE_CONSUMER("One Drive Consumer"),
        ONE_DRIVE_BUSINESS("One Drive Business"),
        BOX("Box"),
        OTHER("Other"),
        LOCAL("Local");

        private final String mValue;

        AttachmentProvider(String value) {
            mValue = value;
        }

        @Override
        public String toValue() {
            return mValue;
        }

        /**
         * Returns the provider stored as value; an unknown or null value reads as OTHER.
         */
        public static AttachmentProvider from(String value) {
            for (AttachmentProvider provider : values()) {
                if (provider.mValue.equals(value)) {
                    return provider;
                }
            }
            return OTHER;
        }
    }
}
