/*
 * Starts the application under Robolectric and checks what it provides and schedules. It hands out
 * a Kotlin Lazy holding an OkHttpClient through getSystemService, and an AuthComponent with a user
 * manager. It enqueues one BizCalWorker and finishes the exported-files copy, and MainActivity
 * shows the app name as its title. The test then opts into analytics and calls onCreate again to
 * see a Flurry session begin.
 */
package com.welmerel.bizcal;

import android.content.Context;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;

import com.dorderex.noos.auth.android.AuthComponent;
import com.flurry.android.FlurryAgent;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import kotlin.Lazy;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startHandsOutPartsSchedulesWorkAndOpensTheLauncher() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        assertTrue(app instanceof BizCalApplication);
        // The service under this name is a kotlin Lazy; getValue builds or returns the client.
        Lazy<?> client = (Lazy<?>) app.getSystemService("okhttp3.OkHttpClient");
        assertTrue(client.getValue() instanceof OkHttpClient);
        assertNotNull(AuthComponent.Companion.from(app).userManager());

        // BizCalWorker work is tagged with the full class name, while the copy work uses the
        // simple class name.
        List<WorkInfo> observers = Device.workByTag(app, BizCalWorker.class.getName());
        assertEquals(1, observers.size());
        assertEquals(WorkInfo.State.ENQUEUED, observers.get(0).getState());
        List<WorkInfo> copies = Device.awaitWorkByTag(app, CopyExportedFilesWorker.class.getSimpleName());
        assertEquals(WorkInfo.State.SUCCEEDED, copies.get(0).getState());
        assertTrue(SettingsHelper.Setup.getCopiedExportedFiles(app));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());

        // Flurry waits for the analytics opt-in; the next start after opting in begins a session.
        assertFalse(FlurryAgent.isSessionActive());
        // commit writes synchronously, so the second onCreate reads the opt-in.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("privacy_analytics_opt_in", true).commit();
        ((BizCalApplication) app).onCreate();
        // Polls up to 200 times at 10 ms, about two seconds, because the session may start after
        // onCreate returns.
        for (int i = 0; i < 200 && !FlurryAgent.isSessionActive(); i++) {
            Thread.sleep(10);
        }
        assertTrue(FlurryAgent.isSessionActive());
        // The client is still handed out after the second onCreate.
        assertNotNull(app.getSystemService("okhttp3.OkHttpClient"));
    }
}
