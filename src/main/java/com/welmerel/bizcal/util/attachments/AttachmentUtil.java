/*
 * Static helpers for file attachments on calendar events and tasks. They pack picked files into
 * parallel string lists carried as intent extras and rebuild Attachment objects from them. They
 * open an attachment from a local file, a cloud app or a browser. Attachments whose url is the
 * "contentBytes" marker are first downloaded through a calendar or task Graph service into the
 * public Documents attachments folder, with progress notifications. Other helpers decide
 * duplicates, database sync, permission needs and display text. getPhotoIntent fills the two
 * static photo fields, which the caller reads once the camera returns.
 */
package com.welmerel.bizcal.util.attachments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.FileUriExposedException;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.attachments.Attachment;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.ops.ItemContentLoaderHelper;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.data.sync.noos.AttachmentUserTokenLoadedListener;
import com.welmerel.bizcal.data.sync.noos.AttachmentUserTokenWrapper;
import com.welmerel.bizcal.data.sync.noos.UserManagerHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHandlerCallback;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.reminder.alerts.AlertUtils;
import com.welmerel.bizcal.ui.attachments.GetAttachmentShareLinkTask;
import com.welmerel.bizcal.ui.noos.BaseAuthActivity;
import com.welmerel.bizcal.util.FileUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.SnackbarAndToastUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.cloudstorage.CloudStorage;
import com.welmerel.cloudstorage.CloudStorageFileData;
import com.welmerel.cloudstorage.client.android.AndroidLocalStorageService;
import com.welmerel.cloudstorage.dropbox.DropboxStorageService;
import com.welmerel.cloudstorage.googledrive.GoogleDriveStorageService;
import com.welmerel.graphapi.GraphApiService;
import com.welmerel.graphapi.calendar.api.CalendarService;
import com.welmerel.graphapi.task.api.TaskService;
import com.dorderex.noos.auth.User;
import com.dorderex.noos.auth.UserService;
import com.dorderex.noos.auth.UserType;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Pair;

/**
 * Holds only static members. The two public static fields are shared, mutable state that each
 * getPhotoIntent call overwrites.
 */
public abstract class AttachmentUtil {
    /**
     * Content URI from FileProvider for the most recent photo target; set only after
     * getPhotoIntent succeeds.
     */
    public static Uri mPhotoImageUri;
    /**
     * Absolute file path of the most recent photo target. getPhotoIntent sets it before the URI,
     * so a later failure can leave it pointing at a file whose URI was never stored.
     */
    public static String mPhotoPath;

    /**
     * Resolves the MIME type from the name's extension through the platform table; an unknown or
     * missing extension gives null, and the callers treat null as "no known type".
     */
    public static String getMimeType(String fileName) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtil.getExtension(fileName));
    }

    protected static boolean isImageOrVideo(String fileName) {
        final String mimeType = getMimeType(fileName);
        return mimeType != null && (mimeType.startsWith("image/") || mimeType.startsWith("video/"));
    }

    protected static boolean isAudio(String fileName) {
        final String mimeType = getMimeType(fileName);
        return mimeType != null && mimeType.startsWith("audio/");
    }

    /**
     * Returns 2 only for audio titles; images, videos, other files, a null attachment and a null
     * title all give 0. The image/video check runs first, but it also returns 0, so the result
     * depends only on the audio test.
     */
    public static int getStoragePermissionFlagFromAttachment(Attachment attachment) {
        String title;
        if (attachment == null || attachment.getTitle() == null) {
            return 0;
        }
        title = attachment.getTitle();

        if (isImageOrVideo(title)) {
            return 0;
        }
        if (isAudio(title)) {
            return 2;
        }
        return 0;
    }

    /**
     * Returns the text after the last '/' or after the last "|noos-sep|" separator, whichever ends
     * later. For "a/b|noos-sep|c.txt" the slash is at 1 and the separator starts at 3, giving 3 +
     * 10 - 1 = 12, its last character, so the result is "c.txt". A path with neither marker, or
     * one ending in the marker, gives null.
     */
    public static String getTitleFromPath(String path) {
        if (path == null) {
            return null;
        }
        int lastSlashPos = path.lastIndexOf("/");
        int lastAccSepPos = path.lastIndexOf("|noos-sep|");
        if (lastAccSepPos != -1) {
            // Moves the index from the separator's first character to its last, so that the shared
            // "+ 1" below skips the whole token just as it skips a single slash.
            lastAccSepPos += "|noos-sep|".length() - 1;
        }
        lastSlashPos = Math.max(lastSlashPos, lastAccSepPos);
        if (lastSlashPos != -1 && lastSlashPos != path.length() - 1) {
            return path.substring(lastSlashPos + 1);
        }
        return null;
    }

    /**
     * Builds the intent that getAttachmentsFromIntent reads. It holds five parallel lists under
     * the keys "file_title", "file_path", "file_url", "file_storage" and "file_mail", with one
     * entry per picked path at the same index. A single null path makes the whole result null, so
     * nothing is attached.
     */
    public static Intent getTmpAttachmentToIntent(Context context, ArrayList<String> result, BaseItem item, User user) {
        if (item == null || result == null) {
            return null;
        }

        ArrayList<String> fileTitles = new ArrayList<>();
        ArrayList<String> filePaths = new ArrayList<>();
        ArrayList<String> fileUrls = new ArrayList<>();
        ArrayList<String> fileStorages = new ArrayList<>();
        ArrayList<String> fileMails = new ArrayList<>();

        for (String path : result) {
            if (path == null) {
                return null;
            }
            String title;
            // Document URIs get their display name from the provider, because the last path
            // segment of such a URI is a document id rather than a file name.
            if (DocumentsContract.isDocumentUri(context, Uri.parse(path))) { // cfd.getPath() can be path or uri
                title = FileUtil.getFileNameFromUri(context, Uri.parse(path));
            } else { // otherwise it is a path
                title = AttachmentUtil.getTitleFromPath(path);
            }

            // An empty title keeps the lists aligned; skipping the entry would shift every later
            // index.
            if (title == null) {
                title = "";
            }

            fileTitles.add(title);

            // A null user and the "local_account" id are both treated as local storage, and the
            // same test picks the path branch below.
            if (user == null || user.getId().equals("local_account")) { // just needed for cloud storage
                fileUrls.add("Local");
            } else {
                fileUrls.add("url_placeholder");
            }

            String viewablePath;
            if (user == null || user.getId().equals("local_account")) { // Local
                viewablePath = path;
            } else { // Cloud Storages
                // Cloud uploads point at the account's chosen upload folder, stored as JSON, and
                // fall back to the default folder when no JSON is stored. The stored path is that
                // folder's viewable path followed by the title, so it names where the upload will
                // land rather than the picked file.
                final String cfdJson = SettingsHelper.Attachments.getUploadFolderPathForAccount(context, user.getId());
                CloudStorageFileData cfd = Util.getGson().fromJson(cfdJson, CloudStorageFileData.class);
                if (cfd == null) { // use default upload folder path
                    cfd = AttachmentUtil.getDefaultUploadFolderCfd();
                }

                viewablePath = cfd.getViewablePath("/");
                viewablePath = viewablePath.concat(title); // appending the file name to the end
            }

            filePaths.add(viewablePath); // just needed for cloud storages to store the destination (upload) path
            // The storage name comes from the same user for every entry, so all attachments from
            // one call share one storage and one mail.
            final String serviceName = AttachmentUserUtil.getDescriptionStorageTitleFromUser(user);
            fileStorages.add(serviceName);
            final String mail = user == null
                    ? "Local"
                    : user.getEmail();
            fileMails.add(mail);
        }

        final Intent data = new Intent();
        data.putStringArrayListExtra("file_title", fileTitles);
        data.putStringArrayListExtra("file_path", filePaths);
        data.putStringArrayListExtra("file_url", fileUrls);
        data.putStringArrayListExtra("file_storage", fileStorages);
        data.putStringArrayListExtra("file_mail", fileMails);

        return data;
    }

    /**
     * Reverses getTmpAttachmentToIntent. The titles list decides how many attachments are built. A
     * null intent, a null item or a missing titles extra gives an empty list, never null.
     */
    public static ArrayList<Attachment> getAttachmentsFromIntent(Intent data, BaseItem item) {
        ArrayList<Attachment> attachments = new ArrayList<>();
        if (data == null || item == null) {
            return attachments;
        }

        ArrayList<String> fileTitles = data.getStringArrayListExtra("file_title");
        ArrayList<String> filePaths = data.getStringArrayListExtra("file_path");
        ArrayList<String> fileUrls = data.getStringArrayListExtra("file_url");
        ArrayList<String> fileStorages = data.getStringArrayListExtra("file_storage");
        ArrayList<String> fileMails = data.getStringArrayListExtra("file_mail");

        if (fileTitles != null) {
            for (int i = 0; i < fileTitles.size(); i++) {
                final String fileTitle = fileTitles.get(i);
                final Attachment attachment = createAttachmentFromIntent(item, fileTitle, fileUrls, fileStorages, fileMails, filePaths, i);
                attachments.add(attachment);
            }
        }
        return attachments;
    }

    /**
     * Each optional list is read only when it has an entry at this index. A shorter or missing
     * list leaves that field unset instead of throwing. The MIME type is resolved again from the
     * title, and attendee access starts at -2, the same value getAttendeeAccessFromAttachments
     * returns for an empty list.
     */
    protected static Attachment createAttachmentFromIntent(BaseItem item, String fileTitle, ArrayList<String> fileUrls, ArrayList<String> fileStorages, ArrayList<String> fileMails, ArrayList<String> filePaths, int index) {
        Attachment attachment = new Attachment();
        attachment.setItemId(item.getItemId());
        attachment.setTitle(fileTitle);
        final String extension = FileUtil.getExtension(fileTitle);
        final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        attachment.setMime(type);
        if (fileUrls != null && index < fileUrls.size()) {
            attachment.setUrl(fileUrls.get(index));
        }
        attachment.setIconLink("");
        if (fileStorages != null && index < fileStorages.size()) {
            attachment.setCloudStorage(fileStorages.get(index));
        }
        if (fileMails != null && index < fileMails.size()) {
            attachment.setMail(fileMails.get(index));
        }
        if (filePaths != null && index < filePaths.size()) {
            attachment.setPath(filePaths.get(index));
        }
        attachment.setAttendeeAccess(-2);
        return attachment;
    }

    /**
     * Uses decimal units of 1000. 0 gives an empty string, and anything below 1000, negatives
     * included, prints as plain bytes, e.g. "999 B". For 1500, log(1500)/log(1000) is about 1.06,
     * so exp is 1, the prefix is 'K' and 1500/1000 prints as "1.5 KB" in the default locale's
     * decimal format.
     */
    public static String getReadableByteCount(long bytes) {
        if (bytes == 0) {
            return "";
        }
        int unit = 1000;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = "" + ("KMGTPE").charAt(exp - 1);
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Reads the media store's DATA column for the URI. It returns null when the query gives no
     * cursor or no row, and also when the column lookup or read throws, since that exception is
     * only logged. The cursor is closed in every case.
     */
    public static String getPathFromImageUri(Context context, Uri uri) {
        String path = null;
        String[] imgInfo = {MediaStore.Images.ImageColumns.DATA};
        Cursor imgCursor = context.getContentResolver().query(uri, imgInfo, null, null, null);
        if (imgCursor != null) {
            try {
                if (imgCursor.moveToFirst()) {
                    int index = imgCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                    path = imgCursor.getString(index);
                }
            } catch (Exception ex) {
                LogUtil.logException(ex);
            } finally {
                imgCursor.close();
            }
        }
        return path;
    }

    /**
     * Copies the picked audio into the app cache dir under its bare file name and returns that
     * path, or null when the copy fails.
     */
    public static String getPathFromAudioURI(Context context, Uri uri) {
        if(uri == null) {
            return null;
        }

        // Reduces the provider's display name to its last path element, so the copy lands directly
        // in the cache dir under that bare name; an empty, "." or ".." name stops here with null.
        final String title = getFileNameFromTitle(FileUtil.getFileNameFromUri(context, uri));

        if(!TextUtils.isEmpty(title)) {
            final File outputPath = new File(context.getCacheDir().getPath() + File.separator + title);
            copy(context, uri, outputPath);
            // Checks existence rather than trusting copy(): copy deletes the file on an I/O error
            // and returns without creating one when no stream can be opened.
            return outputPath.exists() ? outputPath.getAbsolutePath() : null;
        }

        return null;
    }

    /**
     * Returns the raw DATA column for an audio URI without copying anything. It gives null when
     * the provider has no such column or no row.
     */
    public static String getPathFromAudioUriSpecial(Context context, Uri uri) {
        if(uri == null) {
            return null;
        }

        String path = null;
        final String [] filePathColumn = { MediaStore.Audio.AudioColumns.DATA };
        final Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);

        if (cursor != null) {
            try {
                final int columnIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
                if (columnIndex != -1 && cursor.moveToFirst()) {
                    path = cursor.getString(columnIndex);
                }
            } finally {
                cursor.close();
            }
        }

        return path;
    }

    /**
     * Keeps only the last element of the title as a path, e.g. "docs/a.pdf" becomes "a.pdf". A
     * null title, an empty result (as for "/") and the entries "." and ".." give null. The
     * download and copy paths use it so a title cannot name another directory.
     */
    private static String getFileNameFromTitle(String title) {
        if (title == null) {
            return null;
        }
        final String name = new File(title).getName();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            return null;
        }
        return name;
    }

    /**
     * Case-insensitive membership test; the list must not contain null elements, because each
     * element is the receiver of equalsIgnoreCase.
     */
    static boolean containsInsensitive(String values, List<String> list) {
        for (String val : list) {
            if (val.equalsIgnoreCase(values))
                return true;
        }
        return false;
    }

    /**
     * A null stream returns silently, and IOExceptions are logged rather than thrown; a failed copy
     * leaves no file behind.
     */
    public static void copy(Context context, Uri src, File tmpFile) {
        try (InputStream in = context.getContentResolver().openInputStream(src)) {
            if (in == null) {
                return;
            }
            // The inner try-with-resources closes the output file before the outer one closes the
            // input stream, so the file is flushed and closed before the catch below can delete
            // it.
            try (OutputStream out = Files.newOutputStream(tmpFile.toPath())) {
                ByteStreams.copy(in, out);
            }
        } catch (IOException e) {
            LogUtil.logException(e);
            tmpFile.delete();
        }
    }

    /**
     * Builds an ACTION_PICK intent for the external images collection with a combined image/video
     * type. The pick intent itself is what this method returns.
     */
    public static Intent getGalleryIntent(Activity activity) {
        Intent getGallery = new Intent(Intent.ACTION_PICK);
        getGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*, video/*");

        Intent chooser = Intent.createChooser(activity.getIntent(), "Select Image");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { getGallery });

        return getGallery;
    }

    /**
     * Names the file from the current time down to the second, so two calls within one second
     * target the same file name. It returns null when the pictures folder can't be created or the
     * provider gives no URI. The caller reads mPhotoPath and mPhotoImageUri after the camera
     * result.
     */
    public static Intent getPhotoIntent(Context context) {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File folder = new File(FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_PICTURES);
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }
        File photo = new File(folder, "BC2_" + timeStamp + ".jpg");

        mPhotoPath = photo.getAbsolutePath();

        // The authority must match a FileProvider declared by the app. A file outside its
        // configured paths makes this call throw IllegalArgumentException, which this method does
        // not catch.
        Uri uri = FileProvider.getUriForFile(context, "com.welmerel.bizcal.pro.fileprovider2", photo);
        if (uri == null) {
            return null;
        }
        mPhotoImageUri = uri;
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        return takePhotoIntent;
    }

    /**
     * Returns null when no installed activity handles the record-sound action, so callers can
     * offer another route instead of hitting ActivityNotFoundException.
     */
    public static Intent getAudioIntent(Context context) {
        final Intent audioIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        PackageManager packageManager = context.getPackageManager();
        List listAudio =  packageManager.queryIntentActivities(audioIntent, 0);
        if (listAudio.isEmpty()) {
            return null;
        }
        return audioIntent;
    }

    /**
     * Maps the attachment's storage to the package of the matching cloud app and asks the package
     * manager whether it is installed. "Local" and any service without a case give false.
     */
    public static boolean isCloudAppInstalled(Context context, Attachment attachment) {
        if(attachment.getCloudStorage().equals("Local")) {
            return false;
        }

        final UserService service = AttachmentUserUtil.getAttachmentUserServiceFromAttachment(attachment);

        switch (service) {
            case DROPBOX_FULL: {
                return isPackageInstalled("com.dropbox.android", context.getPackageManager());
            }
            case GOOGLE_DRIVE: {
                return isPackageInstalled("com.google.android.apps.docs", context.getPackageManager());
            }
            case MICROSOFT_ONE_DRIVE: {
                return isPackageInstalled("com.microsoft.skydrive", context.getPackageManager());
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Collects every package whose activity can view a plain web URL, found with MATCH_ALL, so the
     * list reflects installed browsers and not just the default one.
     */
    public static ArrayList<String> getBrowserPackageNameList(Context context) {
        ArrayList<String> packageNameList = new ArrayList<String>();
        PackageManager pm = context.getPackageManager();

        Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.google.com"));
        for (ResolveInfo info : pm.queryIntentActivities(browserIntent, PackageManager.MATCH_ALL)) {
            packageNameList.add(info.activityInfo.packageName);
        }
        return packageNameList;
    }

    /**
     * When the active store reports 7, the other app store's main screen opens instead and the
     * query is not used. Otherwise an http store search is tried, then https. The error snackbar
     * needs an Activity, so for a plain Context both failures are only logged.
     */
    public static void openPlayStoreWithQuery(Context context, String query) {
        if(StoreUtil.getActiveStore() == 7) {
            openHuaweiAppGallery(context);
            return;
        }

        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=" + query)));
        } catch(ActivityNotFoundException e) {
            LogUtil.logException(e);
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=" + query)));
            } catch(ActivityNotFoundException e1) {
                LogUtil.logException(e1);

                if(context instanceof Activity) {
                    SnackbarAndToastUtil.showExtendedSnackbar((Activity) context, context.getString(R.string.error), Snackbar.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Launches a fixed component, so it never shows a chooser. NEW_TASK allows a non-Activity
     * context, and CLEAR_TOP with RESET_TASK_IF_NEEDED bring an existing store task to its front.
     */
    private static void openHuaweiAppGallery(Context context) {
        final Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        final ComponentName cm = new ComponentName("com.huawei.appmarket", "com.huawei.appmarket.MainActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.setComponent(cm);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.logException(e);
            if(context instanceof Activity) {
                SnackbarAndToastUtil.showExtendedSnackbar((Activity) context, context.getString(R.string.error), Snackbar.LENGTH_SHORT);
            }
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a missing package, so only a normal return
     * counts as installed; a null package manager counts as not installed.
     */
    private static boolean isPackageInstalled(String packageName, PackageManager pm) {
        boolean installed = false;
        if (pm != null) {
            try {
                pm.getPackageInfo(packageName, 0);
                installed = true;
            }
            catch (PackageManager.NameNotFoundException e) {
            }
        }
        return installed;
    }

    /**
     * Wraps word in \b boundaries and compiles it as a regex, so "cat" matches in "a cat sat" but
     * not in "concat". Characters in word that have regex meaning keep that meaning.
     */
    public static boolean containsExactly(String sentence, String word) {
        return Pattern.compile("\\b" + word + "\\b").matcher(sentence).find();
    }

    /**
     * Builds a storage client from the user's type and the cached attachment token, asks
     * GetAttachmentShareLinkTask for a share link, stores the link on cfd and opens it as a cloud
     * URL. Passing a null attachment means a Google Drive URL gets no accountName extra.
     */
    public static void openCfd(final BaseAuthActivity activity, final User user, final CloudStorageFileData cfd) {
        final CloudStorage storage = CloudStorage.Companion
                .service(user.getType(), activity.mUserServiceViewModel.getAttachmentToken(user));

        if (storage != null) {
            GetAttachmentShareLinkTask.runTask(storage, cfd, new GetAttachmentShareLinkTask.OnAsyncTaskMethodsCalledListener() {
                @Override
                public void onPreExecuteCalled(CloudStorage cloudStorage) {
                    // The "opening in" toast shows only for Dropbox and only when the cfd has no
                    // share link yet, which is when the link task has real work to do.
                    if (storage instanceof DropboxStorageService && cfd.getShareLink() == null) {
                        Toast.makeText(activity, activity.getString(R.string.attachment_file_picker_opening_in, AttachmentUtil.getStorageTitleFromStorage(activity, storage)), Toast.LENGTH_SHORT)
                                .show();
                    }
                }

                @Override
                public void onPostExecuteCalled(String shareLink, Exception e) {
                    if (e == null) {
                        cfd.setShareLink(shareLink);
                        final Intent openIntent = AttachmentUtil.getOpenFileIntent(activity, cfd.getShareLink(), user, null);
                        if (openIntent != null) {
                            activity.startActivity(openIntent);
                        } else {
                            SnackbarAndToastUtil.showExtendedSnackbar(
                                    activity,
                                    activity.getString(R.string.attachment_error_file_does_not_exists),
                                    Snackbar.LENGTH_SHORT);
                        }
                    } else {
                        LogUtil.logE("BC2_AttachmentActivity", "Exception on creating share link for dropbox: " + e);
                    }
                }
            });
        } else {
            LogUtil.logE("BC2_AttachmentActivity", "Storage null on opening Dropbox file!");
        }
    }

    /**
     * Picks one of three routes. If a "contentBytes" attachment already has a downloaded copy, the
     * path is saved and the method runs again. If it has no copy yet, it is downloaded. Anything
     * else opens straight from its url or path. The first route always ends in the third:
     * setAttachmentPath fills the path and clears the url, so urlIsContentBytes is false on the
     * rerun.
     */
    public static void openAttachment(final BaseAuthActivity activity, final BaseItem item, final Attachment attachment) {
        final User user = AttachmentUserUtil.getUserFromAttachment(activity.mUserServiceViewModel.getAttachmentUsers(), attachment);
        final String urlPath = getUrlPath(user, attachment);

        File file;
        final String fileName = getFileNameFromTitle(attachment.getTitle());
        // The downloaded copy is looked up under the bare file name in the public attachments
        // folder, the same place convertContentBytes writes it on Android Q and newer.
        if (urlIsContentBytes(attachment) && fileName != null) {
            file = new File(FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_ATTACHMENTS.concat(fileName));
        } else {
            file = null;
        }

        if (file != null && file.exists()) {
            setAttachmentPath(activity, item, attachment, file.getPath());
            // Storage permission is asked only when it is missing and the file actually needs it.
            // A grant reruns the whole method, while a denial does nothing and the attachment
            // stays unopened.
            if (!PermissionGroupHelper.hasStoragePermission(activity, 0)
                    && attachmentNeedsStoragePermission(activity, attachment, file)) {
                activity.requestStoragePermission(null, activity.getString(R.string.attachment_error_need_storage_permission),
                        new PermissionGroupHandlerCallback() {
                            @Override
                            public void permissionGranted(String[] permissions) {
                                openAttachment(activity, item, attachment);
                            }

                            @Override
                            public void permissionNotGranted(String[] permissionsWithDoNotAskAgain, boolean requireRationale) {
                            }
                        }, 0);
            } else {
                openAttachment(activity, item, attachment);
            }
        } else if (urlIsContentBytes(attachment)) {
            // Posts an empty progress notification (total 100, read 0) before the token is loaded.
            // A token failure cancels it again and shows an error.
            AlertUtils.postDownloadNotification(activity, item, attachment, 100, 0, null);

            // The token is loaded asynchronously, and only success starts the background download.
            // Each of the three failure callbacks cancels the progress notification posted above
            // and shows an error.
            activity.mUserServiceViewModel.loadAttachmentToken(user, activity, new AttachmentUserTokenLoadedListener() {
                @Override
                public void onAttachmentUserTokenLoaded(User user, AttachmentUserTokenWrapper tokenWrapper) {
                    new HandleAttachmentContentBytes(activity, item, attachment, user, tokenWrapper.getToken()).execute();
                }

                @Override
                public void onReAuthError(User user, UserService service) {
                    handleAttachmentTokenError(activity, attachment);
                }

                @Override
                public void onError(Exception e) {
                    handleAttachmentTokenError(activity, attachment);
                }

                @Override
                public void onInternetConnectionError() {
                    handleAttachmentTokenError(activity, attachment);
                }
            });
        } else {
            // Cancels any download notification left for this attachment, keyed by the short
            // numeric id, before the viewer opens.
            if (getShortenedAttachmentId(attachment) != -1) {
                AlertUtils.cancelNotification(activity, false, getShortenedAttachmentId(attachment));
            }

            final Intent openIntent = getOpenFileIntent(activity, urlPath, user, attachment);
            if (openIntent != null) {
                try {
                    activity.startActivity(openIntent);
                } catch (Exception e) {
                    // Launch failures are sorted by type in handleOpenAttachmentException, which
                    // gets the local flag because only local files can use the media-store
                    // fallback.
                    handleOpenAttachmentException(activity, attachment, urlPath, AttachmentUserUtil.isLocalUser(user), e);
                }
            } else {
                SnackbarAndToastUtil.showExtendedSnackbar(
                        activity,
                        activity.getString(R.string.attachment_error_file_does_not_exists),
                        Snackbar.LENGTH_SHORT);
            }
        }
    }

    /**
     * A missing viewer app gets a long snackbar whose action searches the store for the file's
     * extension. A FileUriExposedException for a local file retries through the image's
     * media-store content URI. Every other case shows a generic error and is logged, but the
     * missing-app case is not logged.
     */
    protected static void handleOpenAttachmentException(final Activity activity, final Attachment attachment, final String urlPath, final boolean isLocal, Exception exception) {
        if (exception instanceof ActivityNotFoundException) {
            SnackbarAndToastUtil.showExtendedSnackbar(
                    activity,
                    activity.getString(R.string.attachment_error_can_not_open_attachment, FileUtil.getExtension(attachment.getTitle())),
                    Snackbar.LENGTH_LONG,
                    R.string.attachment_error_can_not_open_attachment_search_app,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openPlayStoreWithQuery(activity, FileUtil.getExtension(attachment.getTitle()));
                        }
                    });
        } else {
            if ((exception instanceof FileUriExposedException) && isLocal) {
                final Intent imageIntent = getOpenImageIntentFallback(activity, new File(urlPath));
                if (imageIntent != null) {
                    activity.startActivity(imageIntent);
                } else {
                    SnackbarAndToastUtil.showExtendedSnackbar(activity, activity.getString(R.string.error), Snackbar.LENGTH_SHORT);
                }
            } else {
                SnackbarAndToastUtil.showExtendedSnackbar(activity, activity.getString(R.string.error), Snackbar.LENGTH_SHORT);
            }
            LogUtil.logException(exception);
        }
    }

    /**
     * Chooses what to open: the url when no account user matches the attachment, the stored path
     * for local users, and the url for cloud users. OneDrive is the exception and uses the path
     * when the url is empty or is the "contentBytes" marker.
     */
    private static String getUrlPath(User user, Attachment attachment) {
        if (user == null) { // attachment is from google drive or dropbox
            return attachment.getUrl();
        } else if (AttachmentUserUtil.isLocalUser(user)) {
            return attachment.getPath();
        } else {
            // Cloud Storage
            if (user.getServices().contains(UserService.MICROSOFT_ONE_DRIVE)) {
                if (TextUtils.isEmpty(attachment.getUrl()) || urlIsContentBytes(attachment)) {
                    return attachment.getPath();
                } else {
                    // if url is available use it instead of only an offline path
                    return attachment.getUrl();
                }
            } else {
                // all other cloud storages have valid urls for opening
                return attachment.getUrl();
            }
        }
    }

    /**
     * True only when the path is empty and the url is the exact "contentBytes" marker, meaning the
     * file has to be fetched before it can be opened. Once setAttachmentPath fills the path, this
     * turns false for good.
     */
    public static boolean urlIsContentBytes(Attachment attachment) {
        final String urlPath = attachment.getUrl();
        return TextUtils.isEmpty(attachment.getPath())
                && !TextUtils.isEmpty(urlPath)
                && urlPath.equals("contentBytes");
    }

    /**
     * Clears the url together with setting the path, so the attachment stops matching the
     * "contentBytes" marker, and saves it. The boolean tells save whether the owning item is an
     * event.
     */
    protected static void setAttachmentPath(Activity activity, BaseItem item, Attachment attachment, String path) {
        attachment.setPath(path);
        attachment.setUrl("");
        attachment.save(activity, item instanceof Event);
    }

    private static Intent getOpenFileIntent(Context context, String urlPath, User user, Attachment attachment) {
        if (urlPath == null) {
            return null;
        }
        Uri uri = Uri.parse(urlPath);
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        if (AttachmentUserUtil.isLocalUser(user)) {
            final File file = new File(urlPath);
            if (!file.isFile()) {
                return null;
            }
            try {
                uri = FileProvider.getUriForFile(context.getApplicationContext(), "com.welmerel.bizcal.pro.fileprovider2", file);
            } catch (IllegalArgumentException ex) {
                LogUtil.logException(ex);
                uri = Uri.fromFile(file);
                if (uri == null) {
                    return null;
                }
            }

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            final String regex = "(.*/)*.+(\\.(?i)(jpe?g|png|gif|bmp))$"; // check for image
            if (urlPath.matches(regex)) {
                intent.setDataAndType(uri, "image/*");
            } else {
                intent.setData(uri);
            }
        } else {
            // Cloud Storage
            if (user != null) {
                switch (AttachmentUserUtil.getAttachmentUserServiceFromUser(user)) { // set correct app for Apps that support multiple file apps
                    case DROPBOX_FULL: {
                        intent.setPackage(getPackageNameForOpenAttachment(context, urlPath, UserService.DROPBOX_FULL));
                        break;
                    }
                    case GOOGLE_DRIVE: {
                        intent.putExtra("accountName", user.getEmail());
                        break;
                    }
                    case MICROSOFT_ONE_DRIVE: {
                        // OneDrive attachments can come in two forms. An http URL is routed to a
                        // package, while a downloaded copy is a local path that needs a
                        // FileProvider URI with grants, just like a local attachment.
                        if (urlPath.startsWith("http")) { // Open attachment from file url
                            intent.setPackage(getPackageNameForOpenAttachment(context, urlPath, UserService.MICROSOFT_ONE_DRIVE));
                        } else { // Open attachment from local file path
                            final File file = new File(urlPath);
                            if (!file.isFile()) {
                                return null;
                            }
                            try {
                                uri = FileProvider.getUriForFile(context.getApplicationContext(), "com.welmerel.bizcal.pro.fileprovider2", file);
                            } catch (IllegalArgumentException ex) {
                                LogUtil.logException(ex);
                                uri = Uri.fromFile(file);
                            }

                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                        break;
                    }
                    default:
                        break;
                }
                intent.setData(uri);
            } else {
                // Without a user, the service is inferred from substrings of the URL, and Google
                // Drive also needs the attachment to supply the account mail.
                if (urlPath.contains("dropbox")) {
                    intent.setPackage(getPackageNameForOpenAttachment(context, urlPath, UserService.DROPBOX_FULL));
                } else if (urlPath.contains("drive.google") && attachment != null) {
                    intent.putExtra("accountName", attachment.getMail());
                }
                intent.setData(uri);
            }
        }
        return intent;
    }

    /**
     * Treats a URI as accessible when the resolver returns a non-null stream; the stream is closed
     * right away and any IOException counts as inaccessible.
     */
    public static boolean isMediaAccessible(Context context, Uri uri) {
        boolean result = false;
        if (uri != null) {
            try (InputStream ignored = context.getContentResolver().openInputStream(uri)) {
                if (ignored != null) {
                    result = true;
                }
            } catch (IOException ignored) {
            }
        }
        return result;
    }

    // check if the package handle it, alternatively set Chrome (browser that can open attachments),
    // or any other browser installed on the smartphone if chrome doesn't exists
    protected static String getPackageNameForOpenAttachment(Context context, String filePath, UserService service) {
        // The browser list is built on every call, because it is the fallback for every service.
        final ArrayList<String> packageNameList = getBrowserPackageNameList(context);
        String packageName = null;

        switch (service) {
            case DROPBOX_FULL: {
                packageName = isPackageInstalled("com.dropbox.android", context.getPackageManager())
                        ? "com.dropbox.android"
                        : null;
                break;
            }
            case MICROSOFT_ONE_DRIVE: {
                final String mimeType = getMimeType(filePath);
                // The OneDrive app is chosen only when the URL has no known MIME type and the app
                // is installed; a URL with a known file type is opened in a browser instead.
                if (mimeType == null && isPackageInstalled("com.microsoft.skydrive", context.getPackageManager())) {
                    packageName = "com.microsoft.skydrive";
                }
                break;
            }
            case GOOGLE_DRIVE:
            default:
                packageName = packageNameList.contains("com.android.chrome")
                        ? "com.android.chrome"
                        : packageNameList.get(0);
        }

        // Any service left without a package falls back to the com.android.chrome package when
        // present, otherwise to the first browser the package manager listed. The list must not be
        // empty, because get(0) would throw.
        if (packageName == null) {
            packageName = packageNameList.contains("com.android.chrome")
                    ? "com.android.chrome"
                    : packageNameList.get(0);
        }
        return packageName;
    }

    /**
     * Returns a view intent for the image's media-store content URI with read and write grants, or
     * null when the file isn't indexed there.
     */
    public static Intent getOpenImageIntentFallback(Context context, File file) {
        Intent intent = null;
        final Uri contentUri = getImageContentUri(context, file);
        if (contentUri != null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setData(contentUri);
        }
        return intent;
    }

    /**
     * Looks up the media-store row whose DATA column equals the file's absolute path, takes the
     * first row's _ID and appends it to the external images URI. With no match it returns null,
     * and the cursor is closed on both paths.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    /**
     * Prefixes the cfd's "/"-joined viewable path with the storage library's local top folder.
     */
    public static String buildLocalAndroidPath(CloudStorageFileData cfd) {
        return buildLocalAndroidPath(cfd.getViewablePath("/"));
    }

    private static String buildLocalAndroidPath(String viewablePath) {
        return CloudStorage.Companion.getTOP_FOLDER_LOCAL_ANDROID().concat(viewablePath);
    }

    /**
     * Keeps the first attachment unchanged and drops each later one that matches a kept one.
     * "Local" attachments match on equal non-null paths, and other storages match when the kept
     * url is non-null and equal. An attachment with a null storage is dropped unless it comes
     * first. Order is kept; e.g. two Dropbox entries with the same url leave only the first.
     */
    public static ArrayList<Attachment> getAttachmentsWithoutDuplicates(List<Attachment> attachments) {
        ArrayList<Attachment> normalizedAttachments = new ArrayList<>();

        if (attachments == null) {
            return normalizedAttachments;
        }

        for (Attachment attachment : attachments) {
            if (normalizedAttachments.isEmpty()) {
                normalizedAttachments.add(attachment);
            } else {
                // add stays true while no kept attachment matches. Any match clears it and
                // the attachment is dropped.
                boolean add = true;

                for (Attachment inList : normalizedAttachments) {
                    String cloudStorage = attachment.getCloudStorage();
                    String aPath = attachment.getPath();
                    String aUrl = attachment.getUrl();

                    if (cloudStorage == null) {
                        add = false;
                    } else if (cloudStorage.equals("Local") && aPath != null && aPath.equals(inList.getPath())) {
                        add = false;
                    } else if (!cloudStorage.equals("Local") && !(inList.getUrl() == null || !inList.getUrl().equals(aUrl))) {
                        add = false;
                    }
                }

                if (add) {
                    normalizedAttachments.add(attachment);
                }
            }
        }

        return normalizedAttachments;
    }

    /**
     * Decides whether an attachment is saved to the database. Google Drive attachments qualify on
     * "com.google" accounts. OneDrive attachments qualify only on events whose account type is the
     * app's own, checked with a null guard. Other storages and a null attachment or storage give
     * false.
     */
    public static boolean saveAttachmentInDb(Attachment a, BaseItem item) {
        boolean shouldSave = false;
        if (a == null) {
            return false;
        }
        final String service = a.getCloudStorage();
        if (service == null) {
            return false;
        }
        switch (service) {
            case "Google Drive":
                shouldSave = item.getAccountType().equals("com.google");
                break;
            case "One Drive Business":
            case "One Drive Consumer":
                shouldSave = item instanceof Event
                        && item.getAccountType() != null
                        && item.getAccountType().equals("com.welmerel.bizcal.pro");
                break;
            default:
                break;
        }
        return shouldSave;
    }

    /**
     * The rules differ from saveAttachmentInDb for OneDrive. Deletion there depends on the item's
     * sync account name, without its suffix, being equal to the attachment's mail, not on account
     * type.
     */
    public static boolean deleteAttachmentFromDb(Attachment a, BaseItem item) {
        boolean shouldDelete = false;
        if (a == null) {
            return false;
        }
        final String service = a.getCloudStorage();
        if (service == null) {
            return false;
        }
        switch (service) {
            case "Google Drive":
                shouldDelete = item.getAccountType().equals("com.google");
                break;
            case "One Drive Business":
            case "One Drive Consumer":
                shouldDelete = UserManagerHelper.getSyncAccountNameWithoutSuffix(item.getAccountName()).equals(a.getMail());
                break;
            default:
                break;
        }
        return shouldDelete;
    }

    public static String generateAttachmentId() {
        // Takes the upper 64 bits of a random UUID as a signed decimal and strips the minus sign,
        // so the id is all digits, e.g. -4321 becomes "4321". getShortenedAttachmentId parses the
        // first six characters of an id as a number.
        return Long.toString(UUID.randomUUID().getMostSignificantBits()).replace("-", "");
    }

    /**
     * Returns true when any attachment of an event or task is neither local nor stored in the
     * default upload user's storage. Other item types, and the case of no saved default upload
     * user, give false.
     */
    public static boolean hasIncompatibleAttachments(Context context, BaseItem entry) {
        final String defaultUploadUserJson = SettingsHelper.Attachments.getDefaultUploadUser(context);
        if (defaultUploadUserJson == null) {
            return false;
        }
        final User defaultUploadUser = Util.getGson().fromJson(defaultUploadUserJson, User.class);
        ArrayList<Attachment> attachments;
        if (entry instanceof Event) {
            attachments = ((Event) entry).getAttachments(context);
        } else if (entry instanceof Task) {
            attachments = ((Task) entry).getAttachments(context);
        } else {
            return false;
        }

        if (attachments != null) {
            for (Attachment attachment : attachments) {
                final String cloudStorage = attachment.getCloudStorage();
                // compare description of service to attachment
                if (cloudStorage.equals("Local") || AttachmentUserUtil.getDescriptionStorageTitleFromUser(defaultUploadUser).equals(cloudStorage)) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Checks every attachment, so an empty list gives true while a null list gives false.
     */
    public static boolean hasOnlyGoogleDriveAttachment(ArrayList<Attachment> attachments) {
        if (attachments == null) {
            return false;
        }

        for(Attachment attachment : attachments) {
            if(!attachment.getCloudStorage().equals("Google Drive")) {
                return false;
            }
        }

        return true;
    }

    /**
     * A calendar qualifies only if it is a Google account calendar with access level at least 200
     * that is not MS-synced. Its owner must also be unset, a group calendar, the primary calendar
     * or the account itself. Collections that are not CalendarModel always give false.
     */
    public static boolean collectionCanSyncGoogleDriveAttachments(BaseCollection collection) {
        if(!(collection instanceof CalendarModel)) {
            return false;
        }

        final String accountType = collection.getAccountType();
        final String ownerAccount = ((CalendarModel)collection).getOwnerAccount();

        return accountType != null
                && accountType.equals("com.google")
                && collection.getAccessLevel() >= 200
                && !collection.isMsSyncCollection()
                && (ownerAccount == null || ownerAccount.contains("group.calendar.google.com") || collection.isPrimary() || collection.getAccountName().equals(ownerAccount));
    }

    public static boolean baseItemSupportsAttachments(BaseItem baseItem) {
        if(baseItem == null) {
            return false;
        }

        return !(baseItem instanceof Birthday);
    }

    /**
     * Lists the attendee mails of an event, skipping null mails, the item's own account and group
     * calendar addresses; non-events give an empty list.
     */
    public static ArrayList<String> getAttendeeMails(BaseItem baseItem) {
        ArrayList<String> mails = new ArrayList<>();
        if(!(baseItem instanceof Event)) {
            return mails;
        }

        for(EventAttendee attendee : ((Event) baseItem).getAttendees()) {
            String email = attendee.getEmail();
            if(email != null && !email.equals(baseItem.getAccountName()) && !email.contains("group.calendar.google.com")) {
                mails.add(email);
            }
        }

        return mails;
    }

    /**
     * Only the first Google Drive attachment of an event decides the result; events without one
     * and non-events give 0.
     */
    public static int getAttendeeAccessModeFromBaseItem(Context context, BaseItem baseItem) {
        if(baseItem instanceof Event) {
            ArrayList<Attachment> attachments = ((Event) baseItem).getAttachments(context);
            if(attachments != null && !attachments.isEmpty()) {
                for(Attachment attachment : attachments) {
                    if(attachment.getCloudStorage().equals("Google Drive")) {
                        return attachment.getAttendeeAccess();
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Checks local, Dropbox, Google Drive and OneDrive users in turn. Any OneDrive user maps to
     * "One Drive Business", never to "One Drive Consumer". An unmatched user is logged and gives
     * null.
     */
    public static String getDescriptionServiceTitleFromUser(User user) {
        if (AttachmentUserUtil.isLocalUser(user)) {
            return "Local";
        } else if (AttachmentUserUtil.isDropboxUser(user)) {
            return "Dropbox";
        } else if (AttachmentUserUtil.isGoogleDriveUser(user)) {
            return "Google Drive";
        } else if (AttachmentUserUtil.isOneDriveUser(user)) {
            return "One Drive Business";
        } else {
            LogUtil.logE("BuildAttachment", "Can't get matching service from user!");
            return null;
        }
    }

    /**
     * The result is the upload folder path, then the "|noos-sep|" separator, then the file name.
     * getTitleFromPath takes the name back out, e.g. the default folder with "a.pdf" gives
     * "|noos-sep|" + folder name + "|noos-sep|a.pdf", which yields "a.pdf". An empty, missing or
     * unparsable folder setting falls back to the default folder. user must not be null.
     */
    public static String buildUploadPath(Context context, User user, String fileName) {
        // upload user is not null, check if upload folder is set
        final String cfdJson = SettingsHelper.Attachments.getUploadFolderPathForAccount(context, user.getId());
        if (!TextUtils.isEmpty(cfdJson)) {
            CloudStorageFileData cfd = Util.getGson().fromJson(cfdJson, CloudStorageFileData.class);
            if (cfd != null) {
                return cfd.getPath().concat("|noos-sep|").concat(fileName);
            } else { // use default upload folder path
                return AttachmentUtil.getDefaultUploadFolderCfd().getPath().concat("|noos-sep|").concat(fileName);
            }
        } else {
            return AttachmentUtil.getDefaultUploadFolderCfd().getPath().concat("|noos-sep|").concat(fileName);
        }
    }

    /**
     * The default upload folder has an empty id, a path of the separator plus the folder name, and
     * that name as display name, so it sits directly under the storage root.
     */
    public static CloudStorageFileData getDefaultUploadFolderCfd() {
        final String name = "Business Calendar 2";
        return new CloudStorageFileData("", "|noos-sep|".concat(name), name);
    }

    /**
     * Document URIs are returned as parsed. Plain paths go through FileProvider, and a file
     * outside the provider's paths is logged and gives null.
     */
    public static Uri getUriFromPath(Context context, String path) {
        if (path == null) {
            return null;
        }
        Uri uri;
        if (DocumentsContract.isDocumentUri(context, Uri.parse(path))) {
            uri = Uri.parse(path);
        } else {
            try {
                uri = FileProvider.getUriForFile(context, "com.welmerel.bizcal.pro.fileprovider2", new File(path));
            } catch (IllegalArgumentException e) {
                LogUtil.logException(e);
                uri = null;
            }
        }
        return uri;
    }

    /**
     * Only Google Drive, Dropbox and local storage have titles; any other storage type gives null.
     */
    private static String getStorageTitleFromStorage(Context context, CloudStorage storage) {
        String storageTitle = null;
        if (storage instanceof GoogleDriveStorageService) {
            storageTitle = context.getString(R.string.sync_account_services_google_drive);
        } else if (storage instanceof DropboxStorageService) {
            storageTitle = context.getString(R.string.sync_account_services_dropbox);
        } else if (storage instanceof AndroidLocalStorageService) {
            storageTitle = context.getString(R.string.local);
        }
        return storageTitle;

    }

    /**
     * Builds a file-data object for each Google Drive attachment that has a url. The file id is
     * taken from that url and can be null when the url holds no id-like segment. Other storages
     * are skipped.
     */
    public static List<CloudStorageFileData> getGoogleDriveCfdsFromAttachments(List<Attachment> attachments) {
        List<CloudStorageFileData> data = new ArrayList<>();
        for (Attachment attachment : attachments) {
            if (attachment.getCloudStorage().equals("Google Drive") && attachment.getUrl() != null) {
                data.add(getCfdFromAttachment(attachment, extractFileIdFromUrl(attachment.getUrl())));
            }
        }
        return data;
    }

    /**
     * The attachment's url becomes the cfd's share link, so openCfd and the link task can reuse
     * it.
     */
    private static CloudStorageFileData getCfdFromAttachment(Attachment attachment, String fileId) {
        CloudStorageFileData cfd = new CloudStorageFileData(fileId, attachment.getPath(), attachment.getTitle());
        cfd.setFolder(false);
        cfd.setMimeType(getMimeType(attachment.getTitle()));
        cfd.setShareLink(attachment.getUrl());
        return cfd;
    }

    /**
     * Only the first attachment's value is used. A null or empty list gives -2, the same default
     * that createAttachmentFromIntent assigns.
     */
    public static int getAttendeeAccessFromAttachments(List<Attachment> attachments) {
        if (attachments == null || attachments.isEmpty()) {
            return -2;
        } else {
            return attachments.get(0).getAttendeeAccess();
        }
    }

    private static String extractFileIdFromUrl(String url) {
        if (url == null) {
            return null;
        }
        // Matches the first run of 25 or more letters, digits, underscores or hyphens between two
        // slashes; the slashes are removed afterwards. A url with no such segment gives null.
        final String regex = "/[-\\w]{25,}/"; // Pattern for recommended alphanumeric file ID
        final Pattern pattern = Pattern.compile(regex);
        final Matcher matcher = pattern.matcher(url);
        String fileId = null;
        if (matcher.find()) {
            fileId = matcher.group().replaceAll("/", "");
        }
        return fileId;
    }

    /**
     * Builds a store-page intent for a voice recorder app only when the device manufacturer
     * contains "samsung", compared in lowercase; every other device gets null.
     */
    public static Intent getAudioRecorderAppPlayStoreIntent() {
        final Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
        playStoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung")) {
            playStoreIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.sec.android.app.voicenote"));
        } else  {
            return null;
        }
        return playStoreIntent;
    }

    /**
     * Both attempts launch the same store intent; a second failure shows the error snackbar only
     * when the context is an Activity.
     */
    public static void openPlayStoreSite(Context context) {
        try {
            context.startActivity(getAudioRecorderAppPlayStoreIntent());
        } catch(ActivityNotFoundException e) {
            LogUtil.logException(e);
            try {
                context.startActivity(getAudioRecorderAppPlayStoreIntent());
            } catch(ActivityNotFoundException e1) {
                LogUtil.logException(e1);

                if(context instanceof Activity) {
                    SnackbarAndToastUtil.showExtendedSnackbar((Activity) context, context.getString(R.string.error), Snackbar.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Styles the last dot and what follows only when that suffix is at most four characters after
     * the dot. For "report.docx" (length 11) the dot at 6 meets 6 >= 11 - 5, so ".docx" is
     * colored, bold and at 0.8 size. For "file.backup" the dot at 4 fails 4 >= 6, so it stays
     * plain. The color comes from a theme attribute resolved to a resource.
     */
    public static Spannable getSpannableFileTitle(Context context, String title) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.attachments_file_picker_extension, typedValue, true);
        Spannable spannable = new SpannableStringBuilder(title);
        int extensionIndexOf = title.lastIndexOf(".");
        int titleLength = spannable.length();
        if (extensionIndexOf != -1 && extensionIndexOf >= (titleLength - 5)) { // show extension different if it has the length of maximum 4 chars
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, typedValue.resourceId)), extensionIndexOf, titleLength, 0);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), extensionIndexOf, titleLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(0.8f), extensionIndexOf, titleLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return spannable;
    }

    public static Spannable getSpannableFileTitle(Context context, CloudStorageFileData cfd) {
        return getSpannableFileTitle(context, cfd.getName());
    }

    /**
     * Permission is needed only when one of three holds: storage is "Local", the stored path lies
     * in the public attachments folder, or a OneDrive file sits there. The stored path must also
     * not be a document URI, since those are read through their provider.
     */
    public static boolean attachmentNeedsStoragePermission(Context context, Attachment attachment, File file) {
        final String service = attachment.getCloudStorage();
        final String urlPath = attachment.getPath();
        final String filePath = file.getPath();
        boolean result;

        if (!(isLocal(service)
                || isPublicDirBusinessCalendar(urlPath)
                || isOneDriveDownloadedFileAttachment(service, filePath))) {
            result = false;
        } else {
            result = !DocumentsContract.isDocumentUri(context, Uri.parse(urlPath));
        }
        return result;
    }

    private static boolean isLocal(String storageName) {
        return "Local".equals(storageName);
    }

    /**
     * Any item that is not an Event is treated as a Task, so other item types must not reach this
     * method.
     */
    public static boolean hasCloudStorageAttachment(Context context, BaseItem item) {
        ArrayList<Attachment> attachments = null;
        if (item instanceof Event) {
            attachments = ((Event) item).getAttachments(context);
        } else {
            attachments = ((Task) item).getAttachments(context);
        }
        if (attachments != null && !attachments.isEmpty()) {
            // only the first attachment decides
            for (Attachment attachment : attachments) {
                switch (attachment.getCloudStorage()) {
                    case "Dropbox":
                    case "Google Drive":
                    case "One Drive Business":
                    case "One Drive Consumer":
                        return true;
                    default:
                        return false;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Checks the given file path against the public attachments folder, while
     * isPublicDirBusinessCalendar checks the attachment's stored path. path must not be null.
     */
    private static boolean isOneDriveDownloadedFileAttachment(String service, String path) {
        boolean result = false;
        if ("One Drive Business".equals(service)
                || "One Drive Consumer".equals(service)) {
            if (path.contains(FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_ATTACHMENTS)) {
                result = true;
            }
        }
        return result;
    }

    private static boolean isPublicDirBusinessCalendar(String path) {
        return path.contains(FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_ATTACHMENTS);
    }

    /**
     * Downloads a "contentBytes" attachment off the main thread and saves the resulting path on
     * success. It does not open the file; the finished download notification carries the open
     * intent.
     */
    protected static class HandleAttachmentContentBytes extends AsyncTask<Void, Void, String> {

        /**
         * Held weakly, so a closed activity can be collected while the download runs; each use
         * must handle get() returning null.
         */
        private final WeakReference<Activity> mActivity;
        private final BaseItem mItem;
        private final Attachment mAttachment;
        private final User mUser;
        private final String mToken;

        /**
         * Created in onPreExecute from the token, a calendar service for events and a task service
         * for tasks; doInBackground casts it to the matching type.
         */
        private GraphApiService mGraphApiService;

        HandleAttachmentContentBytes(Activity activity, BaseItem item, Attachment attachment, User user, String token) {
            mActivity = new WeakReference<>(activity);
            mItem = item;
            mAttachment = attachment;
            mUser = user;
            mToken = token;
        }

        @Override
        protected void onPreExecute() {
            if (mItem instanceof Event) {
                mGraphApiService = GraphApiService.Companion.service(UserType.MICROSOFT_OPEN_ID, UserService.MICROSOFT_CALENDAR, mToken);
            } else {
                mGraphApiService = GraphApiService.Companion.service(UserType.MICROSOFT_OPEN_ID, UserService.MICROSOFT_TASKS, mToken);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            Pair<InputStream, Integer> pair = null;
            if (mItem instanceof Event) {
                // An event needs the remote calendar id for its local calendar, and a missing id
                // ends the download with null. Items that are neither events nor tasks also end
                // with null.
                final String calendarId = ItemContentLoaderHelper.getCalendarSyncIdFromCalendarId(mActivity.get(), mItem.getCollectionId());
                if (calendarId == null) {
                    return null;
                }
                final String eventId = ((Event) mItem).getSyncId();
                pair = ((CalendarService) mGraphApiService).getAttachmentContentBytes(mAttachment.getMail(), calendarId, eventId, mAttachment.getSyncId());
            } else if (mItem instanceof Task) {
                final String tasklistId = ((Task) mItem).getTaskListSyncId();
                final String taskId = ((Task) mItem).getSyncId();
                pair = ((TaskService) mGraphApiService).getAttachmentContentBytes(mAttachment.getMail(), tasklistId, taskId, mAttachment.getSyncId());
            }
            if (pair != null) {
                return AttachmentUtil.convertContentBytes(mActivity.get(), mItem, mAttachment, mUser, pair);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String path) {
            final Activity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            if (path != null) {
                AttachmentUtil.setAttachmentPath(activity, mItem, mAttachment, path);
            } else {
                SnackbarAndToastUtil.showExtendedSnackbar(activity, activity.getString(R.string.error), Snackbar.LENGTH_SHORT);
            }
        }
    }

    /**
     * Writes the stream into the media store under the bare title and returns the file path, or
     * null on failure. The stream is always closed. On Android Q and newer the row gets a relative
     * path under Documents; older versions create the folder and set the DATA column directly.
     * Progress notifications stop being throttled after the first second, and a final one at full
     * length carries a pending intent that opens the file.
     */
    public static String convertContentBytes(Activity activity, BaseItem item, Attachment attachment, User user, Pair<InputStream, Integer> pair) {
        final String title = getFileNameFromTitle(attachment.getTitle());
        // A title that reduces to no usable file name stops before anything is inserted, and the
        // stream is still closed.
        if (title == null) {
            closeQuietly(pair.getFirst());
            return null;
        }
        byte[] buffer = new byte[8192];
        String path = null;
        int    bytesRead;

        final InputStream inputStream = pair.getFirst();
        final int totalLength = pair.getSecond();

        try {
            ContentResolver resolver = activity.getApplicationContext().getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(title));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/BusinessCalendar2/Attachments");
            } else {
                File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "/BusinessCalendar2/Attachments");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                File imageFile = new File(folder, title);
                contentValues.put(MediaStore.MediaColumns.DATA, imageFile.getAbsolutePath());
            }

            Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), contentValues);
            try (OutputStream outputStream = resolver.openOutputStream(uri)) {
                int totalBytesRead = 0;
                long currentTime = System.currentTimeMillis();
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                    // The start time is never reset, so there are no updates during the first
                    // second and one after every chunk later on.
                    if ((System.currentTimeMillis() - currentTime) > 1000) {
                        AlertUtils.postDownloadNotification(activity, item, attachment, totalLength, totalBytesRead, null);
                    }
                }
            }
            // The returned path is rebuilt to match where each branch above put the file, so
            // openAttachment finds it later under the public attachments folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                path = FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_ATTACHMENTS.concat(title);
            } else {
                final String extraPath = "/BusinessCalendar2/Attachments" + File.separator + title;
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), extraPath);
                path = file.getAbsolutePath();
            }
            final Intent openIntent = getOpenFileIntent(activity, path, user, attachment);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent that has the same request
            // code 0, so the notification opens this file.
            PendingIntent pendingIntent = PendingIntent.getActivity(activity,
                    0/*request code*/, openIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE/*flags*/);
            AlertUtils.postDownloadNotification(activity, item, attachment, totalLength, totalLength, pendingIntent);
        } catch (IOException e) {
            LogUtil.logException(e);
        } finally {
            closeQuietly(inputStream);
        }
        return path;
    }

    /**
     * Closes a stream and logs, without throwing, any IOException; null is ignored.
     */
    private static void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            LogUtil.logException(e);
        }
    }

    /**
     * Shared by every token failure: removes the download notification, if the attachment has a
     * short id, and shows a generic error.
     */
    private static void handleAttachmentTokenError(Activity activity, Attachment attachment) {
        if (getShortenedAttachmentId(attachment) != -1) {
            AlertUtils.cancelNotification(activity, false, getShortenedAttachmentId(attachment));
        }
        SnackbarAndToastUtil.showExtendedSnackbar(activity, activity.getString(R.string.error), Snackbar.LENGTH_SHORT);
    }

    /**
     * Expects a server id that starts with six decimal digits, e.g. "1234567890" gives 123456. A
     * null id gives -1, and callers skip notification handling for that value.
     */
    public static int getShortenedAttachmentId(Attachment attachment) {
        final String serverId = attachment.getId();
        if (serverId == null) {
            return -1;
        }
        return Integer.parseInt(serverId.substring(0, 6));
    }
}
