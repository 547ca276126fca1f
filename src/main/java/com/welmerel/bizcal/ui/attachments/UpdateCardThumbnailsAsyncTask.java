/*
 * Loads the thumbnail shown on one attachment card, trying cheap sources first and decoding only
 * when needed. onPreExecute runs on the UI thread: it checks local storage (keyed by title) and
 * the memory cache (keyed by path), sets any hit on the card and cancels the task; for files that
 * can't be thumbnailed it sets a generic drawable and cancels. Otherwise it shows a placeholder
 * drawable, and doInBackground checks both stores again before decoding a local file through the
 * document provider or Glide. onPostExecute saves a decoded bitmap to local storage so later tasks
 * stop early in onPreExecute, then sets it on the card if the card still exists.
 */
package com.welmerel.bizcal.ui.attachments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.DocumentsContract;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.data.model.attachments.Attachment;
import com.welmerel.bizcal.util.FileUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.attachments.BitmapCachingUtil;
import com.welmerel.bizcal.util.attachments.DrawableThumbnailUtil;
import com.welmerel.bizcal.view.component.AttachmentCard;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;

public class UpdateCardThumbnailsAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Held weakly so a running task does not keep the activity or card alive; only the card is
     * null-checked, in onPostExecute.
     */
    private final WeakReference<Activity> mActivity;
    private final WeakReference<AttachmentCard> mAttachmentCard;
    private final Attachment mAttachment;
    /**
     * Fixed at construction from the file extension and chooses between the thumbnail path and the
     * plain-drawable path in both onPreExecute and doInBackground.
     */
    private final boolean mSetThumbnail;
    private final int mThumbnailSize;
    /**
     * Square bounds used only for document-provider thumbnails; Glide decodes use mThumbnailSize
     * for both width and height instead.
     */
    private final Point mThumbnailPoint;
    private Bitmap mThumbnailBitmap;
    private Drawable mThumbnailDrawable;

    public UpdateCardThumbnailsAsyncTask(Activity activity, Attachment attachment, AttachmentCard card,
                                  int thumbnailSize) {
        mActivity = new WeakReference<>(activity);
        mAttachmentCard = new WeakReference<>(card);
        mAttachment = attachment;

        String extension;
        Uri uri = Uri.parse(mAttachment.getPath());

        // A document URI's path has no usable extension, so the extension is taken from the
        // document's display name; a null DocumentFile yields a null extension for
        // canHandleThumbnail.
        if (DocumentsContract.isDocumentUri(mActivity.get(), uri)) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(mActivity.get(), uri);
            extension = documentFile != null ? FileUtil.getExtension(documentFile.getName()) : null;
        } else {
            extension = FileUtil.getExtension(mAttachment.getPath());
        }

        mSetThumbnail = DrawableThumbnailUtil.canHandleThumbnail(extension);
        mThumbnailSize = thumbnailSize;

        // getDimension returns pixels as a float and the cast truncates, e.g. 96.7 becomes 96.
        int thumbnailPointInt = (int) mActivity.get().getResources().getDimension(R.dimen.attachment_card_thumbnail_point_size);
        mThumbnailPoint = new Point(thumbnailPointInt, thumbnailPointInt);
    }

    @Override
    protected void onPreExecute() {
        // Without thumbnail support, only a generic drawable is shown and the task is cancelled
        // below.
        if (mSetThumbnail) {
            // Try to read bitmap from local storage
            if (mThumbnailBitmap == null) {
                mThumbnailBitmap = DrawableThumbnailUtil.getThumbnailFromLocalStorage(mActivity.get(), mAttachment.getTitle());
                if (mThumbnailBitmap != null) {
                    // Bitmap read from local storage, so we can update the CardItem immediately
                    mAttachmentCard.get().setThumbnailToCardItem(mThumbnailBitmap, mAttachment);
                    mThumbnailDrawable = null;
                    // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so
                    // the card update made here is the final one.
                    cancel(true);
                } else {
                    // Still no Bitmap read, so check the memory cache
                    mThumbnailBitmap = BitmapCachingUtil.getBitmapFromMemCache(mAttachment.getPath());
                    if (mThumbnailBitmap != null) {
                        // Bitmap was found in the memory cache, so set it
                        mAttachmentCard.get().setThumbnailToCardItem(mThumbnailBitmap, mAttachment);
                        mThumbnailDrawable = null;
                        // And save the Bitmap to local storage
                        try {
                            DrawableThumbnailUtil.saveThumbnailToLocalStorage(mActivity.get(), mThumbnailBitmap, mAttachment.getTitle());
                        } catch (IOException e) {
                            LogUtil.logException(e);
                        }
                        cancel(true);
                    } else {
                        //still no Bitmap found, so we try to read a Drawable
                        mThumbnailDrawable = DrawableThumbnailUtil.getAttachmentDrawable(mActivity.get(), mAttachment.getTitle());
                        mAttachmentCard.get().setThumbnailToCardItem(mThumbnailDrawable, mAttachment);
                    }
                }
            } else {
                // A Bitmap is already present, so set it,
                // save it to local storage and terminate the task
                mAttachmentCard.get().setThumbnailToCardItem(mThumbnailBitmap, mAttachment);
                try {
                    DrawableThumbnailUtil.saveThumbnailToLocalStorage(mActivity.get(), mThumbnailBitmap, mAttachment.getTitle());
                } catch (IOException e) {
                    LogUtil.logException(e);
                }
                cancel(true);
            }
        } else {
            mThumbnailBitmap = null;
            // A null drawable leaves the card unchanged.
            mThumbnailDrawable = DrawableThumbnailUtil.getAttachmentDrawable(mActivity.get(), mAttachment.getTitle());
            if (mThumbnailDrawable != null) {
                mAttachmentCard.get().setThumbnailToCardItem(mThumbnailDrawable, mAttachment);
            }
            cancel(true);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (mSetThumbnail) {
            // Clearing the drawable keeps onPostExecute from setting the onPreExecute placeholder
            // again; it is set again only for non-local attachments.
            mThumbnailDrawable = null;
            mThumbnailBitmap = DrawableThumbnailUtil.getThumbnailFromLocalStorage(mActivity.get(), mAttachment.getTitle());

            // If there is no bitmap in the local storage, check the memory cache
            if (mThumbnailBitmap == null) {
                mThumbnailBitmap = BitmapCachingUtil.getBitmapFromMemCache(mAttachment.getPath());

                if (mThumbnailBitmap == null) {
                    // Only attachments whose storage is "Local" are decoded; any other storage
                    // gets the generic drawable.
                    if (mAttachment.getCloudStorage().equals("Local")) {
                        try {
                            if (DocumentsContract.isDocumentUri(mActivity.get(), Uri.parse(mAttachment.getPath()))) {
                                Uri uri = Uri.parse(mAttachment.getPath());
                                mThumbnailBitmap = DocumentsContract.getDocumentThumbnail(mActivity.get().getContentResolver(), uri, mThumbnailPoint, null);
                            } else {
                                // FileProvider throws IllegalArgumentException when the path lies
                                // outside its configured roots, which triggers the catch below.
                                // Glide's get() blocks this background thread until the decode
                                // finishes, and centerInside fits the image within mThumbnailSize
                                // on each side.
                                Uri uri = FileProvider.getUriForFile(mActivity.get(), "com.welmerel.bizcal.pro.fileprovider2", new File(mAttachment.getPath()));
                                mThumbnailBitmap = Glide.with(mActivity.get()).asBitmap().load(uri).centerInside().submit(mThumbnailSize, mThumbnailSize).get();
                            }
                        } catch (IllegalArgumentException | ExecutionException | InterruptedException | FileNotFoundException e) {
                            // Fall back to a plain file uri if the file provider can't serve the path
                            if (e instanceof IllegalArgumentException) {
                                Uri uri = Uri.fromFile(new File(mAttachment.getPath()));
                                try {
                                    mThumbnailBitmap = Glide.with(mActivity.get()).asBitmap().load(uri).centerInside().submit(mThumbnailSize, mThumbnailSize).get();
                                } catch (ExecutionException | InterruptedException e1) {
                                    mThumbnailBitmap = null;
                                    LogUtil.logException(e1);
                                }
                            } else {
                                // A failed decode leaves the bitmap null, so the card keeps the
                                // placeholder set in onPreExecute.
                                mThumbnailBitmap = null;
                                LogUtil.logException(e);
                            }
                        }
                    } else {
                        mThumbnailDrawable = DrawableThumbnailUtil.getAttachmentDrawable(mActivity.get(), mAttachment.getTitle());
                    }
                }
            }
        } else {
            mThumbnailDrawable = DrawableThumbnailUtil.getAttachmentDrawable(mActivity.get(), mAttachment.getTitle());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // If the card has been collected, nothing is set and the bitmap is not saved either.
        if (mAttachmentCard.get() != null) {
            if (mThumbnailDrawable != null) {
                mAttachmentCard.get().setThumbnailToCardItem(mThumbnailDrawable, mAttachment);
            }

            if (mThumbnailBitmap != null) {
                // Saving first means a later task for the same title finds it in onPreExecute and
                // skips the background step.
                try {
                    // Save bitmap to local storage
                    DrawableThumbnailUtil.saveThumbnailToLocalStorage(mActivity.get(), mThumbnailBitmap, mAttachment.getTitle());
                } catch (IOException e) {
                    LogUtil.logException(e);
                }
                // If still displayed, set bitmap
                if (mAttachmentCard.get() != null) {
                    mAttachmentCard.get().setThumbnailToCardItem(mThumbnailBitmap, mAttachment);
                }
            }
        }
    }
}
