/*
 * Tests the copy of exported files from the legacy BusinessCalendar2 folder on external storage
 * into the documents folder FileUtil names. Files are laid out before waiting for the work tagged
 * with CopyExportedFilesWorker's simple name. On success the .ics and .bc2t files are copied, the
 * setup flag is set and scheduleWork returns null; when writing fails the work still succeeds, but
 * the flag stays unset and scheduleWork queues again.
 */
package com.welmerel.bizcal;

import android.content.Context;
import android.os.Environment;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.FileUtil;
import com.welmerel.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CopyExportedFilesWorkerTest {

    @Test
    public void theStartCopiesExportedFilesFromTheLegacyFolderOnce() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        // The files lie in the legacy folder before the work scheduled at start gets to run.
        File legacy = new File(Environment.getExternalStorageDirectory(), "BusinessCalendar2");
        // mkdirs returns true only when it creates the folder, so this also checks the sandbox
        // began without it.
        assertTrue(legacy.mkdirs());
        Files.write(new File(legacy, "events.ics").toPath(), "BEGIN:VCALENDAR".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(legacy, "tasks.bc2t").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(legacy, "notes.txt").toPath(), new byte[] {4});

        WorkInfo copy = Device.awaitWorkByTag(app, CopyExportedFilesWorker.class.getSimpleName()).get(0);

        assertEquals(WorkInfo.State.SUCCEEDED, copy.getState());
        File documents = new File(FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_CONFIG);
        assertEquals("BEGIN:VCALENDAR", new String(Files.readAllBytes(new File(documents, "events.ics").toPath()), StandardCharsets.UTF_8));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(documents, "tasks.bc2t").toPath()));
        // Only the two export formats are copied; the text file stays behind.
        assertFalse(new File(documents, "notes.txt").exists());
        assertTrue(SettingsHelper.Setup.getCopiedExportedFiles(app));
        // With the flag set, scheduling again returns null, so no second copy is queued.
        assertNull(CopyExportedFilesWorker.scheduleWork(app));
    }

    @Test
    public void aFailedCopyLeavesTheFlagUnsetSoTheNextStartTriesAgain() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        File legacy = new File(Environment.getExternalStorageDirectory(), "BusinessCalendar2");
        assertTrue(legacy.mkdirs());
        Files.write(new File(legacy, "events.ics").toPath(), new byte[] {1});
        // A plain file where the documents folder should be: the copy cannot write into it.
        File documents = new File(FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_CONFIG);
        documents.getParentFile().mkdirs();
        // createNewFile returns true only if nothing existed there; the parent folders are made
        // first so it can succeed.
        assertTrue(documents.createNewFile());

        try {
            WorkInfo copy = Device.awaitWorkByTag(app, CopyExportedFilesWorker.class.getSimpleName()).get(0);

            // The failure shows only in the flag, not in the work's state.
            assertEquals(WorkInfo.State.SUCCEEDED, copy.getState());
            assertFalse(SettingsHelper.Setup.getCopiedExportedFiles(app));
            // A non-null result means scheduling produced work again for the next start.
            assertNotNull(CopyExportedFilesWorker.scheduleWork(app));
        } finally {
            // The folder's path is fixed for the JVM's sandbox; later tests need it free.
            assertTrue(documents.delete());
        }
    }
}
