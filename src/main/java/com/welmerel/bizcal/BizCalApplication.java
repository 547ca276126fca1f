package com.welmerel.bizcal;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.dorderex.noos.auth.android.AuthComponent;
import com.dorderex.noos.auth.android.RealAuthComponent;
import com.welmerel.bizcal.reminder.alerts.AlertWorker;
import com.welmerel.bizcal.reminder.ongoingnotification.OngoingNotificationService;
import com.welmerel.bizcal.util.FlurryUtil;

import kotlin.Lazy;
import kotlin.LazyKt;
import okhttp3.OkHttpClient;

/**
 * The phone app's start. It holds the parts the sync back end asks for by name through
 * getSystemService (the AuthComponent and a lazily built OkHttpClient), creates the notification
 * channels and sets the app's standing work going: the provider observer (BizCalWorker), the
 * one-time copy of exported files and, behind the analytics opt-in, Flurry.
 */
public class BizCalApplication extends Application implements Configuration.Provider {

    public static final String SERVICE_AUTH_COMPONENT = "com.dorderex.noos.auth.android.AuthComponent";
    public static final String SERVICE_OK_HTTP_CLIENT = "okhttp3.OkHttpClient";

    private Lazy<OkHttpClient> mOkHttpClient;
    private AuthComponent mAuthComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        mOkHttpClient = LazyKt.lazy(() -> new OkHttpClient.Builder().build());
        mAuthComponent = createAuthComponent();
        createNotificationChannels();

        BizCalWorker.scheduleWork(this, true);
        CopyExportedFilesWorker.scheduleWork(this);
        FlurryUtil.initFlurry(this);
    }

    /**
     * Builds the sign-in component from this application and the shared OkHttpClient; the one
     * place it is made.
     */
    private AuthComponent createAuthComponent() {
        return new RealAuthComponent.Builder().context(this).okHttpClient(mOkHttpClient).build();
    }

    @Override
    public Object getSystemService(String name) {
        if (SERVICE_AUTH_COMPONENT.equals(name) && mAuthComponent != null) {
            return mAuthComponent;
        }
        if (SERVICE_OK_HTTP_CLIENT.equals(name) && mOkHttpClient != null) {
            return mOkHttpClient;
        }
        return super.getSystemService(name);
    }

    private void createNotificationChannels() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        manager.createNotificationChannel(new NotificationChannel(AlertWorker.CHANNEL_REMINDERS, getString(R.string.channel_reminders), NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel(OngoingNotificationService.CHANNEL_ONGOING, getString(R.string.channel_ongoing), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel("channel_misc", getString(R.string.channel_misc), NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * WorkManager starts on first use with this configuration (the app ships no startup
     * initializer for it). The app runs in one process, named after its package; work is run there.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }
}
