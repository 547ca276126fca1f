/*
 * Static helpers for file attachments on calendar items. They derive names, extensions and MIME
 * types from paths, carry picked files through an Intent and back into Attachment objects, build
 * intents for picking, capturing, recording and opening files, and decide whether an item or
 * collection can hold or sync attachments. getTmpAttachmentToIntent and getAttachmentsFromIntent
 * pair up through five parallel string-list extras that must stay aligned by index. Opening runs
 * from openAttachment through getOpenFileIntent, which picks a local FileProvider URI or a cloud
 * URL depending on the account that owns the attachment, with a MediaStore content URI as the
 * image fallback. The public static mPhotoPath is mutable state shared with callers and is set by
 * getPhotoIntent.
 */
package com.welmerel.bizcal.util.attachments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.FileUriExposedException;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.attachments.Attachment;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.pro.R;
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
import com.dorderex.noos.auth.User;
import com.dorderex.noos.auth.UserService;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseUtil {
    /**
     * Absolute path of the file that the latest getPhotoIntent call asked the camera to write.
     * Each successful call overwrites it; it is left unchanged when the pictures folder can't be
     * created.
     */
    public static String mPhotoPath;

    public static String getMimeType(String fileName) {
        // The extension goes through MimeTypeMap, which yields null for extensions it does not
        // know.
        String extension = getExtension(fileName);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    public static String getExtension(String fileName) {
        String extension = null;

        if (fileName != null) {
            int dot = fileName.lastIndexOf(".");
            // Rejects names with no dot and names ending in a dot, so "report." gives null rather
            // than an empty string. Only the last dot counts, so "a.tar.gz" gives "gz".
            if (dot != -1 && dot != fileName.length() - 1) {
                dot++;
                extension = fileName.substring(dot);
            }
        }

        return extension;
    }

    public static String getTitleFromPath(String path) {
        String title = null;

        if (path != null) {
            // A slash takes precedence over the separator token: "/docs/a.pdf" gives "a.pdf". The
            // "|noos-sep|" token is used only when the path has no slash, so "root|noos-sep|a.pdf"
            // gives "a.pdf". A bare name with neither gives null.
            if (path.lastIndexOf("/") != -1) {
                title = path.substring(path.lastIndexOf("/") + 1);
            } else if (path.lastIndexOf("|noos-sep|") != -1) {
                title = path.substring(path.lastIndexOf("|noos-sep|") + "|noos-sep|".length());
            }
        }

        return title;
    }

    /**
     * Packs picked file paths into an Intent with five string-list extras that hold, per index,
     * the title, final path, URL, storage label and mail; getAttachmentsFromIntent reads them back
     * under the same keys. A local or missing user keeps the original paths and gets "Local" URLs,
     * while any other user gets paths inside its upload folder and a placeholder URL.
     */
    public static Intent getTmpAttachmentToIntent(Context context, ArrayList<String> pathArray, BaseItem itemWithAttachments, User user) {
        if (itemWithAttachments == null || pathArray == null) {
            return null;
        }

        ArrayList<String> titleArray = new ArrayList<>();
        ArrayList<String> finalPathArray = new ArrayList<>();
        ArrayList<String> urlArray = new ArrayList<>();
        ArrayList<String> cloudStorageArray = new ArrayList<>();
        ArrayList<String> mailArray = new ArrayList<>();

        // Extract titles
        for (String path : pathArray) {
            // Storage access framework document URIs carry no usable file name in their path, so
            // their title is queried through SAFUtil. Plain paths use the text after the last
            // slash or separator token.
            if (DocumentsContract.isDocumentUri(context, Uri.parse(path))) {
                titleArray.add(SAFUtil.getFileTitleFromSAFUri(context, Uri.parse(path)));
            } else {
                titleArray.add(getTitleFromPath(path));
            }
            // A null user counts as local here, matching the test used below for paths and mails,
            // so all lists treat the same user the same way.
            if (user == null || user.getId().equals("local_account")) {
                urlArray.add("Local");
            } else {
                urlArray.add("url_placeholder");
            }
        }

        if (user == null || user.getId().equals("local_account")) {
            // Add original paths to final path array
            finalPathArray.addAll(pathArray);
        } else {
            // Build final paths inside the upload folder of the cloud service
            for (String title : titleArray) {
                // Falls back to the default folder when no upload folder is stored for the account.
                // The setting is read again for every title.
                String uploadFolderJson = SettingsHelper.Attachments.getUploadFolderPathForAccount(context, user.getId());
                // Find out the path of the cloud storage
                CloudStorageFileData cfd = Util.getGson().fromJson(uploadFolderJson, CloudStorageFileData.class);
                if (cfd == null) {
                    cfd = BaseUtil.getDefaultUploadFolderCfd();
                }
                // The viewable path is joined directly onto the title with no separator inserted,
                // so any slash between folder and file must come from the viewable path itself.
                String cloudServicePath = cfd.getViewablePath("/");
                String finalPathName = cloudServicePath.concat(title);
                finalPathArray.add(finalPathName);
            }
        }

        for (int i = 0; i < pathArray.size(); i++) {
            // Storage label and mail are identical for every entry because all paths belong to one
            // user; the loop runs pathArray.size() times so these lists line up index by index
            // with the titles.
            cloudStorageArray.add(AttachmentUserUtil.getDescriptionStorageTitleFromUser(user));
            mailArray.add(user != null ? user.getEmail() : "Local");
        }

        Intent data = new Intent();
        data.putStringArrayListExtra("file_title", titleArray);
        data.putStringArrayListExtra("file_path", finalPathArray);
        data.putStringArrayListExtra("file_url", urlArray);
        data.putStringArrayListExtra("file_storage", cloudStorageArray);
        data.putStringArrayListExtra("file_mail", mailArray);

        return data;
    }

    /**
     * Rebuilds one Attachment per title, so the title list sets the count. Every other list that
     * is present must be at least as long as the title list, or get throws
     * IndexOutOfBoundsException. A missing list leaves that field unset on every attachment.
     */
    public static ArrayList<Attachment> getAttachmentsFromIntent(Intent data, BaseItem itemWithAttachments) {
        ArrayList<Attachment> attachments = new ArrayList<>();
        if (data == null || itemWithAttachments == null) {
            return attachments;
        }

        ArrayList<String> title = data.getStringArrayListExtra("file_title");
        ArrayList<String> path = data.getStringArrayListExtra("file_path");
        ArrayList<String> url = data.getStringArrayListExtra("file_url");
        ArrayList<String> storage = data.getStringArrayListExtra("file_storage");
        ArrayList<String> mail = data.getStringArrayListExtra("file_mail");

        if (title != null) {
            for (int i = 0; i < title.size(); i++) {
                Attachment attachment = new Attachment();
                attachment.setItemId(itemWithAttachments.getItemId());
                attachment.setTitle(title.get(i));
                String ext = getExtension(title.get(i));
                // The MIME type comes from the title's extension, not from the stored path.
                attachment.setMime(MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));

                if (url != null) {
                    attachment.setUrl(url.get(i));
                }

                attachment.setIconLink("");

                if (storage != null) {
                    attachment.setCloudStorage(storage.get(i));
                }
                if (mail != null) {
                    attachment.setMail(mail.get(i));
                }
                if (path != null) {
                    attachment.setPath(path.get(i));
                }
                // -2 is also the value getAttendeeAccessFromAttachments returns for a null or
                // empty list.
                attachment.setAttendeeAccess(-2);
                attachments.add(attachment);
            }
        }

        return attachments;
    }

    /**
     * Formats a byte count with one decimal using the default locale. SI mode divides by 1000 with
     * plain prefixes; binary mode divides by 1024 and adds an "i". Zero gives an empty string, not
     * "0 B", and negative counts take the plain byte branch. Example: 1536 with si=false gives exp
     * 1 and prefix "Ki", and 1536 / 1024 = 1.5, so the result is "1.5 KiB".
     */
    public static String getReadableByteCount(long bytes, boolean si) {
        if (bytes == 0) {
            return "";
        }
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the largest power of the unit that does not exceed bytes. Since bytes is at least
        // unit here and a long stays below 1000^7, exp falls within 1..6, matching the six prefix
        // letters.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = ("KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Reads the legacy DATA column for the image URI. Returns null when the resolver gives no
     * cursor, the column is absent or there are no rows, and the cursor is closed on each of these
     * paths.
     */
    public static String getPathFromImageUri(Context context, Uri imageUri) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor c = context.getContentResolver().query(imageUri, filePathColumn, null, null, null);
        if (c != null && c.getColumnIndex(MediaStore.Images.Media.DATA) != -1) {
            int columnIndex = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            String picturePath = c.moveToFirst() ? c.getString(columnIndex) : null;
            c.close();
            return picturePath;
        }
        if (c != null) {
            c.close();
        }
        return null;
    }

    public static String getPathFromAudioURI(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }

        // Does not resolve a real path. It copies the content into the cache directory under the
        // last segment of the URI path and returns the copy's path, or null when the copy fails.
        // A later copy with the same
        // name overwrites the earlier one.
        String filename = getFileNameFromUri(uri);
        // An empty or missing name skips the copy and returns null. This happens for a URI without
        // a path, a path without a slash, or a path ending in a slash.
        if (! TextUtils.isEmpty(filename)) {
            File dest = new File(context.getCacheDir().getPath() + File.separator + filename);
            copy(context, uri, dest);
            // copy deletes the target on IOException, so the file's existence serves as the
            // success check here.
            return dest.exists() ? dest.getAbsolutePath() : null;
        }

        return null;
    }

    /**
     * Unlike getPathFromAudioURI, this makes no copy and returns the legacy DATA column value. It
     * is null when there is no cursor, no such column or no first row.
     */
    public static String getPathFromAudioUriSpecial(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }

        String path = null;
        String[] projection = { MediaStore.Audio.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndex(MediaStore.Audio.Media.DATA);
            if (column_index != -1 && cursor.moveToFirst()) {
                path = cursor.getString(column_index);
            }
            cursor.close();
        }

        return path;
    }

    private static String getFileNameFromUri(Uri uri) {
        String filename = null;
        if (null != uri) {
            if (null != uri.getPath()) {
                String uripath = uri.getPath();
                int splitIndex = uripath.lastIndexOf('/');
                if (-1 != splitIndex) {
                    filename = uripath.substring(splitIndex + 1);
                }
            }
        }
        return filename;
    }

    /**
     * Case-insensitive membership test. Each list entry is the receiver of equalsIgnoreCase, so
     * the list must hold no null entries; a null s simply never matches.
     */
    static boolean containsInsensitive(String s, List<String> l){
        for (String string : l){
            if (string.equalsIgnoreCase(s)){
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the content URI into dstFile, creating or truncating it. Both streams are closed by
     * try-with-resources. On any IOException, including failing to open the output file, the
     * partly written file is deleted. A null input stream returns without touching dstFile.
     */
    public static void copy(Context context, Uri srcUri, File dstFile) {
        try (InputStream inputStream = context.getContentResolver().openInputStream(srcUri)) {
            if (inputStream == null) {
                return;
            }
            try (OutputStream outputStream = new FileOutputStream(dstFile)) {
                IOUtils.copy(inputStream, outputStream);
            }
        } catch (IOException e) {
            // Error occurred
            e.printStackTrace();
            dstFile.delete();
        }
    }

    /**
     * Builds an ACTION_PICK intent on the external images collection with a combined image and
     * video type string; the pick intent itself is what gets returned.
     */
    public static Intent getGalleryIntent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*, video/*");
        Intent chooserIntent = Intent.createChooser(activity.getIntent(), "Select Image");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intent });
        return intent;
    }

    /**
     * Prepares a camera capture intent that writes to a PNG named "BC2_" plus a yyyyMMdd_HHmmss
     * stamp in the public pictures folder, exposed through the FileProvider. Returns null when the
     * folder can't be made. mPhotoPath is set before the URI is built, so the caller can find the
     * file after the camera returns; two captures in the same second share one name.
     */
    public static Intent getPhotoIntent(Context context) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

        File imageFile = new File(FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_PICTURES);
        boolean directoryExists = imageFile.exists();
        // mkdirs is tried only when the folder is absent, and its result alone decides whether the
        // intent is built.
        if (!imageFile.exists()) {
            directoryExists = imageFile.mkdirs();
        }
        if (directoryExists) {
            imageFile = new File(imageFile, "BC2_" + timeStamp + ".png");

            mPhotoPath = imageFile.getAbsolutePath();

            // The authority string must match the app's declared FileProvider; getOpenFileIntent
            // and getUriFromPath use the same string.
            Uri photoUri = FileProvider.getUriForFile(context, "com.welmerel.bizcal.pro.fileprovider2", imageFile);
            if (photoUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            } else {
                intent = null;
            }
        } else {
            intent = null;
        }

        return intent;
    }

    public static Intent getAudioIntent(Context context) {
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

        // Returns null when no installed activity handles the record-sound action, so callers must
        // handle a null intent.
        if (context.getPackageManager().queryIntentActivities(intent, 0).size() <= 0) {
            intent = null;
        }

        return intent;
    }

    /**
     * Local attachments give false at once. Otherwise the attachment's user service decides which
     * client package to look for, and services outside the three handled cases give false. The
     * storage label must be non-null.
     */
    public static boolean isCloudAppInstalled(Context context, Attachment attachment) {
        if (attachment.getCloudStorage().equals("Local")) {
            return false;
        }
        UserService userService = AttachmentUserUtil.getAttachmentUserServiceFromAttachment(attachment);

        switch (userService) {
            case GOOGLE_DRIVE:
                return isPackageInstalled("com.google.android.apps.docs", context.getPackageManager());
            case DROPBOX_FULL:
                return isPackageInstalled("com.dropbox.android", context.getPackageManager());
            case MICROSOFT_ONE_DRIVE:
                return isPackageInstalled("com.microsoft.skydrive", context.getPackageManager());
            default:
                return false;
        }
    }

    /**
     * Collects the package of every activity that can view a web URL; MATCH_ALL widens the query
     * beyond default handlers. getOpenFileIntent uses this list to choose a browser when a cloud
     * client is not installed. Packages appear in the order the package manager returns them.
     */
    public static ArrayList<String> getBrowserPackageNameList(Context context) {
        ArrayList<String> packageNameList = new ArrayList<>();

        final PackageManager pm = context.getPackageManager();

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://www.google.com"));
        List<ResolveInfo> list = pm.queryIntentActivities(i, PackageManager.MATCH_ALL);
        for (ResolveInfo info : list) {
            packageNameList.add(info.activityInfo.packageName);
        }
        return packageNameList;
    }

    /**
     * When the active store code is 7, the query is ignored and a fixed app-market component is
     * launched instead. Otherwise the http search URL is tried first and the https one second. An
     * error snackbar appears only when both fail and the context is an Activity.
     */
    public static void openPlayStoreWithQuery(Context context, String query) {
        if (StoreUtil.getActiveStore() == 7) {
            openHuaweiAppGallery(context);
        } else {
            try {
                Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=" + query));
                context.startActivity(playStoreIntent);
            } catch (android.content.ActivityNotFoundException anfe) {
                LogUtil.logException(anfe);
                try {
                    Intent playStoreIntent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=" + query));
                    context.startActivity(playStoreIntent2);
                } catch (ActivityNotFoundException anfe2) {
                    LogUtil.logException(anfe2);
                    if (context instanceof Activity) {
                        SnackbarAndToastUtil.showExtendedSnackbar((Activity)context, context.getString(R.string.error), Snackbar.LENGTH_SHORT);
                    }
                }
            }
        }
    }

    /**
     * Launches a fixed component by package and class name. FLAG_ACTIVITY_NEW_TASK lets this start
     * from a non-Activity context. A failure is logged and, for Activity contexts, shown as an
     * error snackbar.
     */
    private static void openHuaweiAppGallery(Context context) {
        Intent appGalleryIntent = new Intent();
        appGalleryIntent.setAction(Intent.ACTION_VIEW);
        ComponentName cn = new ComponentName("com.huawei.appmarket", "com.huawei.appmarket.MainActivity");
        appGalleryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        appGalleryIntent.setComponent(cn);
        try {
            context.startActivity(appGalleryIntent);
        } catch (android.content.ActivityNotFoundException anfe) {
            LogUtil.logException(anfe);
            if (context instanceof Activity) {
                SnackbarAndToastUtil.showExtendedSnackbar((Activity) context, context.getString(R.string.error), Snackbar.LENGTH_SHORT);
            }
        }
    }

    /**
     * Tests presence through getPackageInfo. A NameNotFoundException or a null manager both mean
     * not installed.
     */
    private static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            if (packageManager != null) {
                packageManager.getPackageInfo(packagename, 0);
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Whole-word search: the key is wrapped in word boundaries, so "cal" is found in "my cal list"
     * but not in "calendar". The key is inserted as a regex, so any special characters in it act
     * as pattern syntax.
     */
    public static boolean containsExactly(String text, String key) {
        final String regex = "\\b" + key + "\\b";

        final Pattern pattern = Pattern.compile(regex);
        final Matcher matcher = pattern.matcher(text);

        return matcher.find();
    }

    /**
     * Fetches a share link for cfd through GetAttachmentShareLinkTask, using the user's service
     * and attachment token, then opens that link through getOpenFileIntent. A toast announces the
     * opening only for Dropbox storage when cfd holds no link yet. Task failures and a missing
     * service are only logged.
     */
    public static void openCfd(final BaseAuthActivity activity, final User user, final CloudStorageFileData cfd) {
        final CloudStorage storage = CloudStorage.Companion.service(user.getType(),
                activity.mUserServiceViewModel.getAttachmentToken(user));
        if (storage != null) {
            GetAttachmentShareLinkTask.runTask(storage, cfd, new GetAttachmentShareLinkTask.OnAsyncTaskMethodsCalledListener() {
                @Override
                public void onPreExecuteCalled(CloudStorage taskStorage) {
                    boolean sharelinkIsNull = cfd.getShareLink() == null;
                    if (storage instanceof DropboxStorageService && sharelinkIsNull) {
                        Toast.makeText(activity, activity.getString(R.string.attachment_file_picker_opening_in,
                                BaseUtil.getStorageTitleFromStorage(activity, storage)), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onPostExecuteCalled(String shareLink, Exception exception) {
                    if (exception == null) {
                        // The link is stored into cfd and then read back for the intent, so cfd
                        // keeps the link after this call.
                        cfd.setShareLink(shareLink);
                        Intent openFileIntent = getOpenFileIntent(activity, cfd.getShareLink(), user, null);
                        if (openFileIntent != null) {
                            activity.startActivity(openFileIntent);
                        } else {
                            SnackbarAndToastUtil.showExtendedSnackbar(activity, activity.getString(R.string.attachment_error_file_does_not_exists), Snackbar.LENGTH_SHORT);
                        }
                    } else {
                        LogUtil.logE("BC2_AttachmentActivity", "Exception on creating share link for dropbox: " + exception);
                    }
                }
            });
        } else {
            LogUtil.logE("BC2_AttachmentActivity", "Storage null on opening Dropbox file!");
        }
    }

    /**
     * Chooses what to open by owner: local accounts use the stored file path, while cloud accounts
     * and attachments with no matching user use the URL. A failed launch is handled by exception
     * type. No handler shows a snackbar offering a store search for the extension. A file-URI
     * exposure on a local file retries with a MediaStore content URI. Anything else is logged and
     * shown as a generic error.
     */
    public static void openAttachment(final BaseAuthActivity activity, Attachment attachment) {
        User user = AttachmentUserUtil.getUserFromAttachment(activity.mUserServiceViewModel.getAttachmentUsers(), attachment);
        String path;
        if (user == null) {
            path = attachment.getUrl();
        } else {
            if (user.getId().equals("local_account")) {
                path = attachment.getPath();
            } else {
                path = attachment.getUrl();
            }
        }
        Intent openFileIntent = BaseUtil.getOpenFileIntent(activity, path, user, attachment);
        if (openFileIntent != null) {
            boolean isLocalIntent = user != null && user.getId().equals("local_account");
            try {
                activity.startActivity(openFileIntent);
            } catch (Exception e) {
                if (e instanceof ActivityNotFoundException) {
                    SnackbarAndToastUtil.showExtendedSnackbar(activity,
                            activity.getString(R.string.attachment_error_can_not_open_attachment,
                                    BaseUtil.getExtension(attachment.getTitle())),
                            Snackbar.LENGTH_LONG,
                            R.string.attachment_error_can_not_open_attachment_search_app,
                            v -> BaseUtil.openPlayStoreWithQuery(activity, BaseUtil.getExtension(attachment.getTitle())));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && e instanceof FileUriExposedException && isLocalIntent) {
                    // Only images indexed by MediaStore resolve to a content URI, so other local
                    // files end at the error snackbar.
                    Intent intentFallback = BaseUtil.getOpenImageIntentFallback(activity, new File(path));
                    if (intentFallback != null) {
                        activity.startActivity(intentFallback);
                    } else {
                        SnackbarAndToastUtil.showExtendedSnackbar(activity, activity.getString(R.string.error), Snackbar.LENGTH_SHORT);
                    }
                } else {
                    LogUtil.logException(e);
                    SnackbarAndToastUtil.showExtendedSnackbar(activity, activity.getString(R.string.error), Snackbar.LENGTH_SHORT);
                }
            }
        } else {
            SnackbarAndToastUtil.showExtendedSnackbar(activity, activity.getString(R.string.attachment_error_file_does_not_exists), Snackbar.LENGTH_SHORT);
        }
    }

    /**
     * Builds the ACTION_VIEW intent, or returns null when path is null or a local file is missing.
     * Local files go through the FileProvider with read and write grants. Known cloud users get a
     * client package per service, and attachments without a user are matched by substrings in the
     * link.
     */
    private static Intent getOpenFileIntent(Context context, String path, User user, Attachment attachment) {
        if (path == null) {
            return null;
        }
        Uri intentUri = Uri.parse(path);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Queried before branching because both Dropbox branches may fall back to a browser
        // package from this list.
        ArrayList<String> offeredBrowserPackagesList = getBrowserPackageNameList(context);

        if (user != null && user.getId().equals("local_account")) {
            File localFile = new File(path);
            if (!localFile.exists()) {
                return null;
            }
            Uri uri;
            try {
                uri = FileProvider.getUriForFile(context.getApplicationContext(), "com.welmerel.bizcal.pro.fileprovider2", localFile);
            } catch (IllegalArgumentException e) {
                Uri fileUri = Uri.fromFile(localFile);
                if (fileUri != null) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setData(fileUri);
                    return intent;
                } else {
                    e.printStackTrace();
                    return null;
                }
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            if (path.matches("(.*/)*.+(\\.(?i)(jpe?g|png|gif|bmp))$")) {
                intent.setDataAndType(uri, "image/*");
            } else {
                intent.setData(uri);
            }
        } else if (user != null) {
            // Google Drive adds the account email under "accountName". Any service the switch does
            // not list leaves the intent with an action but no data.
            UserService userService = AttachmentUserUtil.getAttachmentUserServiceFromUser(user);
            switch (userService) {
                case GOOGLE_DRIVE:
                    intent.putExtra("accountName" , user.getEmail());
                    intent.setData(intentUri);
                    break;
                case DROPBOX_FULL:
                    intent.setData(intentUri);
                    // Prefers the installed Dropbox client, then a specific browser package when
                    // it is among the web handlers, then the first web handler found.
                    if (BaseUtil.isPackageInstalled("com.dropbox.android", context.getPackageManager())) {
                        intent.setPackage("com.dropbox.android");
                    } else if (offeredBrowserPackagesList.contains("com.android.chrome")) {
                        intent.setPackage("com.android.chrome");
                    } else {
                        intent.setPackage(offeredBrowserPackagesList.get(0));
                    }
                    break;
                case MICROSOFT_ONE_DRIVE:
                    intent.setData(intentUri);
                    if (BaseUtil.isPackageInstalled("com.microsoft.skydrive", context.getPackageManager())) {
                        intent.setPackage("com.microsoft.skydrive");
                    }
                    break;
            }
        } else {
            // Attachments without a known user
            if (path.contains("dropbox")) {
                intent.setData(intentUri);
                if (BaseUtil.isPackageInstalled("com.dropbox.android", context.getPackageManager())) {
                    intent.setPackage("com.dropbox.android");
                } else if (offeredBrowserPackagesList.contains("com.android.chrome")) {
                    intent.setPackage("com.android.chrome");
                } else {
                    intent.setPackage(offeredBrowserPackagesList.get(0));
                }
            } else if (path.contains("drive.google")) {
                if (attachment != null) {
                    intent.putExtra("accountName", attachment.getMail());
                }
                intent.setData(intentUri);
            }
        }

        return intent;
    }

    /**
     * Resolves the file to its MediaStore image content URI, which can be passed to other apps
     * where a file URI cannot. Returns null when the image is not indexed.
     */
    public static Intent getOpenImageIntentFallback(Context context, File localFile) {
        Uri uri = BaseUtil.getImageContentUri(context, localFile);
        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setData(uri);
            return intent;
        }
        return null;
    }

    /**
     * Looks up the row whose DATA column equals the absolute path and appends its _ID to the
     * external images URI, so id 42 gives that URI plus "/42". The cursor is closed on both the
     * found and the not-found paths.
     */
    public static Uri getImageContentUri(Context context, File localFile) {
        String filePath = localFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                cursor.close();
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
            }
            cursor.close();
        }
        return null;
    }

    /**
     * Prefixes the local top-folder constant to the slash-separated viewable path. The private
     * overload concatenates with no separator added.
     */
    public static String buildLocalAndroidPath(CloudStorageFileData cfd) {
        return BaseUtil.buildLocalAndroidPath(cfd.getViewablePath("/"));
    }

    private static String buildLocalAndroidPath(String path) {
        return CloudStorage.Companion.getTOP_FOLDER_LOCAL_ANDROID().concat(path);
    }

    /**
     * Returns a new list, and null input gives an empty list. The first element is added before
     * any comparison runs, so it is kept even when its storage is null; the storage test below
     * applies only to later candidates.
     */
    public static ArrayList<Attachment> getAttachmentsWithoutDuplicates(List<Attachment> attachments) {
        if (attachments != null) {
            ArrayList<Attachment> newAttachments = new ArrayList<>();

            for (Attachment attachment : attachments) {
                if (newAttachments.size() == 0) {
                    newAttachments.add(attachment);
                } else {
                    boolean add = true;
                    for (Attachment newAttachment : newAttachments) {
                        // Compares the candidate with every attachment kept so far, so the first
                        // occurrence wins and input order is kept. A candidate with a null storage
                        // is always dropped. Local attachments match on path, cloud attachments on
                        // URL.
                        if (attachment.getCloudStorage() == null
                                || (attachment.getCloudStorage().equals("Local") && attachment.getPath() != null && attachment.getPath().equals(newAttachment.getPath()))
                                || (!attachment.getCloudStorage().equals("Local") && newAttachment.getUrl() != null && attachment.getUrl() != null && newAttachment.getUrl().equals(attachment.getUrl()))) {
                            add = false;
                        }
                    }
                    if (add) {
                        newAttachments.add(attachment);
                    }
                }
            }

            return newAttachments;
        }
        return new ArrayList<>();
    }

    /**
     * True only when the attachment's storage is "Google Drive" and the item's account type is
     * "com.google". A null attachment, storage or item gives false; the item's account type must
     * be non-null once the earlier checks pass.
     */
    public static boolean addAttachmentToDb(Attachment attachment, BaseItem baseItem) {
        return !(attachment == null || attachment.getCloudStorage() == null || !attachment.getCloudStorage().equals("Google Drive") || baseItem == null || !baseItem.getAccountType().equals("com.google"));
    }

    /**
     * Takes the high 64 bits of a random UUID as a decimal string and strips the minus sign,
     * giving an unsigned run of 1 to 19 digits.
     */
    public static String generateAttachmentId() {
        return Long.toString(UUID.randomUUID().getMostSignificantBits()).replace("-", "");
    }


    /**
     * Check, if item has attachments from multiple not supported account services
     * Means: From multiple services only one is supported together (most probably default upload service)
     */
    public static boolean hasIncompatibleAttachments(Context context, BaseItem baseItem) {
        // Events compare each non-local attachment's storage label with the label derived from the
        // default upload user. Tasks instead test whether the raw user JSON text contains the
        // label. When no default user is stored, nothing counts as incompatible, and other item
        // types give false. Every storage label must be non-null.
        if (baseItem instanceof Event) {
            Event event = (Event)baseItem;
            ArrayList<Attachment> attachments = event.getAttachments(context);
            String userJson = SettingsHelper.Attachments.getDefaultUploadUser(context);
            if (userJson == null) {
                return false;
            }
            User user = Util.getGson().fromJson(userJson, User.class);
            for (Attachment attachment : attachments) {
                if (!attachment.getCloudStorage().equals("Local") && !AttachmentUserUtil.getDescriptionStorageTitleFromUser(user).equals(attachment.getCloudStorage())) {
                    return true;
                }
            }
            return false;
        } else if (baseItem instanceof Task) {
            Task task = (Task)baseItem;
            ArrayList<Attachment> attachments = task.getAttachments();
            String defaultUserJson = SettingsHelper.Attachments.getDefaultUploadUser(context);
            if (defaultUserJson == null) {
                return false;
            }
            for (Attachment attachment : attachments) {
                if (!attachment.getCloudStorage().equals("Local") && !defaultUserJson.contains(attachment.getCloudStorage())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An empty list gives true, since no attachment breaks the rule; a null list gives false. Each
     * storage label must be non-null.
     */
    public static boolean hasOnlyGoogleDriveAttachment(ArrayList<Attachment> attachments) {
        if (attachments == null) {
            return false;
        }

        for (Attachment attachment : attachments) {
            if (!attachment.getCloudStorage().equals("Google Drive")) {
                return false;
            }
        }

        return true;
    }

    /**
     * A collection can sync attachments, if it's:
     * - a google account
     * - account access is sufficient (200)
     * - calendar has no owner, is primary, of own account or a group calendar
     */
    public static boolean collectionCanSyncAttachments(BaseCollection collection) {
        if (collection == null || !(collection instanceof CalendarModel)) {
            return false;
        }

        // The account-name comparison is evaluated last, so getAccountName is read only when the
        // earlier owner tests fail, and it must be non-null at that point.
        if (collection.getAccountType() != null && collection.getAccountType().equals("com.google")
                && collection.getAccessLevel() >= 200) {
            CalendarModel calendarModel = (CalendarModel)collection;
            if (calendarModel.getOwnerAccount() == null || calendarModel.getOwnerAccount().contains("group.calendar.google.com")
                    || collection.isPrimary() || collection.getAccountName().equals(calendarModel.getOwnerAccount())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Subtasks, meaning tasks with a non-null parent id, and birthdays can't hold attachments;
     * every other non-null item can.
     */
    public static boolean baseItemSupportsAttachments(BaseItem baseItem) {
        if (baseItem == null) {
            return false;
        }
        if (baseItem instanceof Task) {
            Task task = (Task)baseItem;
            return task.getParentTaskId() == null;

        } else if (baseItem instanceof Birthday) {
            return false;
        }
        return true;
    }

    /**
     * Collects attendee emails, skipping nulls, the item's own account name and group-calendar
     * addresses. Non-events give an empty list, and duplicate addresses among attendees are kept.
     */
    public static ArrayList<String> getAttendeeMails(BaseItem baseItem) {
        ArrayList<String> attendeeMails = new ArrayList<>();

        if (!(baseItem instanceof Event)) {
            return attendeeMails;
        }

        Event event = (Event)baseItem;

        for (EventAttendee attendee : event.getAttendees()) {
            if (attendee.getEmail() != null && !attendee.getEmail().equals(baseItem.getAccountName()) && !attendee.getEmail().contains("group.calendar.google.com")) {
                attendeeMails.add(attendee.getEmail());
            }
        }

        return attendeeMails;
    }

    /**
     * Reads the access mode from the first Google Drive attachment only. Non-events, events
     * without attachments and events without Drive attachments give 0, unlike the -2 that
     * getAttendeeAccessFromAttachments returns for an empty list.
     */
    public static int getAttendeeAccessModeFromBaseItem(Context context, BaseItem baseItem) {
        if (!(baseItem instanceof Event)) {
            return 0;
        }
        Event event = (Event)baseItem;

        if (event.getAttachments(context) == null || event.getAttachments(context).size() == 0) {
            return 0;
        }
        for (Attachment attachment : event.getAttachments(context)) {
            if (attachment.getCloudStorage().equals("Google Drive")) {
                return attachment.getAttendeeAccess();
            }
        }

        return 0;
    }


    /**
     * Maps a share link to a storage label by substring, checked in the order "Local", "dropbox",
     * "google", so a link containing both "dropbox" and "google" gives "Dropbox". A null file
     * gives null. A null link or an unmatched link also gives null, and both of those cases are
     * logged.
     */
    public static String getDescriptionServiceTitleFromCfd(CloudStorageFileData newFile) {
        if (newFile == null) {
            return null;
        }

        if (newFile.getShareLink() != null) {
            String shareLink = newFile.getShareLink();
            if (shareLink.contains("Local")) {
                return "Local";
            } else if (shareLink.contains("dropbox")) {
                return "Dropbox";
            } else if (shareLink.contains("google")) {
                return "Google Drive";
            } else {
                LogUtil.logE("BaseUtil", "share link is NOT null, but can't get matching service for shareLink!");
                return null;
            }
        } else {
            LogUtil.logE("BaseUtil", "share link is null on finish attach which should never happen!");
            return null;
        }
    }

    /**
     * Joins the account's stored upload folder path, or the default folder's path, to the given
     * path with the separator token, so a folder path P and "a.pdf" give P followed by
     * "|noos-sep|a.pdf". The default is used when the stored JSON is empty or parses to null.
     * Unlike getTmpAttachmentToIntent, this uses the raw path, not the viewable one.
     */
    public static String buildUploadPath(Context context, User user, String path) {
        String uploadFolderJson = SettingsHelper.Attachments.getUploadFolderPathForAccount(context, user.getId());
        if (!TextUtils.isEmpty(uploadFolderJson)) {
            CloudStorageFileData cfd = Util.getGson().fromJson(uploadFolderJson, CloudStorageFileData.class);
            if (cfd == null) {
                return BaseUtil.getDefaultUploadFolderCfd().getPath().concat("|noos-sep|").concat(path);
            }
            return cfd.getPath().concat("|noos-sep|").concat(path);
        } else {
            return BaseUtil.getDefaultUploadFolderCfd().getPath().concat("|noos-sep|").concat(path);
        }
    }

    /**
     * Builds a new instance on each call, with an empty first argument and the folder name, both
     * alone and prefixed by the separator token.
     */
    public static CloudStorageFileData getDefaultUploadFolderCfd() {
        return new CloudStorageFileData("", "|noos-sep|".concat("Business Calendar 2"), "Business Calendar 2");
    }

    /**
     * Document URIs pass through unchanged. Other strings are treated as file paths and mapped
     * through the FileProvider, giving null and a logged exception when the file lies outside its
     * roots.
     */
    public static Uri getUriFromPath(Context context, String path) {
        if (path == null) {
            return null;
        }

        if (DocumentsContract.isDocumentUri(context, Uri.parse(path))) {
            return Uri.parse(path);
        } else {
            try {
                return FileProvider.getUriForFile(context, "com.welmerel.bizcal.pro.fileprovider2", new File(path));
            } catch (IllegalArgumentException e) {
                LogUtil.logException(e);
                return null;
            }
        }
    }

    /**
     * Returns a localized label for the storage's concrete service type, or null for any other
     * type.
     */
    private static String getStorageTitleFromStorage(Context context, CloudStorage storage) {
        if (storage instanceof GoogleDriveStorageService) {
            return context.getString(R.string.sync_account_services_google_drive);
        } else if (storage instanceof DropboxStorageService) {
            return context.getString(R.string.sync_account_services_dropbox);
        } else if (storage instanceof AndroidLocalStorageService) {
            return context.getString(R.string.local);
        }
        return null;
    }

    /**
     * Keeps only Google Drive attachments that have a URL and turns each into file data whose id
     * is pulled from the URL. That id is null when the URL holds no long slash-enclosed segment.
     * Every storage label must be non-null.
     */
    public static List<CloudStorageFileData> getGoogleDriveCfdsFromAttachments(List<Attachment> oldAttachments) {
        List<CloudStorageFileData> cfdsFromAttachment = new ArrayList<>();

        for (Attachment attachment : oldAttachments) {
            if (attachment.getCloudStorage().equals("Google Drive") && attachment.getUrl() != null) {
                cfdsFromAttachment.add(getCfdFromAttachment(attachment, extractFileIdFromUrl(attachment.getUrl())));
            }
        }
        return cfdsFromAttachment;
    }

    /**
     * Copies the attachment's fields onto file data: the extracted id, the stored path and the
     * title, plus a MIME type from the title's extension and the URL as share link. The result is
     * always marked as a file, not a folder.
     */
    private static CloudStorageFileData getCfdFromAttachment(Attachment attachment, String extractedFileId) {
        CloudStorageFileData cfd = new CloudStorageFileData(extractedFileId, attachment.getPath(), attachment.getTitle());
        cfd.setFolder(false);
        cfd.setMimeType(getMimeType(attachment.getTitle()));
        cfd.setShareLink(attachment.getUrl());
        return cfd;
    }

    /**
     * Returns the access mode of the first attachment only. Null or empty input gives -2, the same
     * value getAttachmentsFromIntent assigns to new attachments.
     */
    public static int getAttendeeAccessFromAttachments(List<Attachment> attachments) {
        if (attachments != null && attachments.size() > 0) {
            return attachments.get(0).getAttendeeAccess();
        }
        return -2;
    }

    /**
     * Finds the first run of 25 or more letters, digits, underscores or hyphens enclosed by
     * slashes and strips the slashes, so "/d/<id of 25+ chars>/view" yields the id. A URL that
     * holds the id only in a query parameter gives null.
     */
    private static String extractFileIdFromUrl(String url) {
        if (url == null) {
            return null;
        }
        Pattern r = Pattern.compile("/[-\\w]{25,}/");
        Matcher m = r.matcher(url);
        if (m.find()) {
            return m.group().replaceAll("/", "");
        } else {
            return null;
        }
    }


    /**
     * Returns a store-page intent only when the lowercased manufacturer string contains one
     * specific vendor name; on any other device it returns null. Lowercasing with Locale.US keeps
     * the match independent of locale-specific casing rules, and FLAG_ACTIVITY_NEW_TASK lets the
     * intent start from any context.
     */
    public static Intent getAudioRecorderAppPlayStoreIntent() {
        Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
        playStoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (android.os.Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung")) {
            playStoreIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.sec.android.app.voicenote"));
        } else {
            return null;
        }

        return playStoreIntent;
    }

    /**
     * Starts the intent from getAudioRecorderAppPlayStoreIntent and makes a second attempt when no
     * activity handles the first. If both fail and the context is an Activity, an error snackbar
     * is shown.
     */
    public static void openPlayStoreSite(Context context) {
        try {
            context.startActivity(getAudioRecorderAppPlayStoreIntent());
        } catch (ActivityNotFoundException anfe) {
            LogUtil.logException(anfe);
            try {
                context.startActivity(getAudioRecorderAppPlayStoreIntent());
            } catch (ActivityNotFoundException anfe2) {
                LogUtil.logException(anfe2);
                if (context instanceof Activity) {
                    SnackbarAndToastUtil.showExtendedSnackbar((Activity)context, context.getString(R.string.error), Snackbar.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Styles a short trailing extension. The span runs from the last dot to the end only when that
     * dot is within the last five characters, so "a.docx" (dot at 1, length 6) is styled but "v1.2
     * notes" (dot at 2, length 10) is not. The span gets the theme's extension color, bold weight
     * and 80% size.
     */
    public static Spannable getSpannableFileTitle(Context context, String fileTitle) {
        TypedValue extensionColorValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // With reference resolution on, the attribute yields a color resource id, which
        // ContextCompat.getColor then reads. The attribute must therefore point to a resource, not
        // an inline color value.
        theme.resolveAttribute(R.attr.attachments_file_picker_extension, extensionColorValue, true);

        SpannableStringBuilder spannable = new SpannableStringBuilder(fileTitle);

        int lastIndex = fileTitle.lastIndexOf(".");
        int length = spannable.length();
        if (lastIndex != -1 && lastIndex >= length - 5) {
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, extensionColorValue.resourceId)), lastIndex, length, 0);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), lastIndex, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan((float) 0.8), lastIndex, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return spannable;
    }

    public static Spannable getSpannableFileTitle(Context context, CloudStorageFileData cfd) {
        // Applies the same extension styling to the file data's name.
        return getSpannableFileTitle(context, cfd.getName());
    }
}
