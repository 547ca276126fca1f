// Plays the device for a start command: Robolectric creates the app from the manifest (its
// Application first), the calendar provider stand-in is installed as the device's calendar, then
// the start named by -Dstart runs: an Activity class is launched and shown, any other class must be
// a Runnable and is run. Afterwards the app's work is let run, and the screen's visible texts are
// printed and its picture is saved as a PNG under target/screenshots/.
//
//   mvn -q -B -o test -Dtest=DeviceLauncher -DdependenciesToScan=com.welmerel.bizcal:bizcal-stubs \
//       -Dsurefire.failIfNoSpecifiedTests=false -Dstart=<Activity or Runnable class>
package com.welmerel.device;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.calendar.CalendarProviderStandIn;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceLauncher {

    @Test
    public void start() throws Exception {
        String start = System.getProperty("start");
        if (start == null || start.isEmpty()) {
            throw new IllegalArgumentException("name the start with -Dstart=<Activity or Runnable class>");
        }
        CalendarProviderStandIn.install();
        Class<?> startClass = Class.forName(start);
        System.out.println("== start " + start);
        if (Activity.class.isAssignableFrom(startClass)) {
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) startClass).setup().visible().get();
            settle();
            printWork();
            show(activity, startClass.getSimpleName());
        } else {
            ((Runnable) startClass.getDeclaredConstructor().newInstance()).run();
            settle();
            printWork();
        }
    }

    /** Lets the main looper and the app's background work run for a moment. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void printWork() throws Exception {
        WorkQuery all = WorkQuery.Builder.fromStates(Arrays.asList(WorkInfo.State.values())).build();
        for (WorkInfo info : WorkManager.getInstance(ApplicationProvider.getApplicationContext()).getWorkInfos(all).get()) {
            List<String> tags = new ArrayList<>(info.getTags());
            tags.sort(null);
            System.out.println("work: " + tags.get(0) + " " + info.getState());
        }
    }

    /** Prints the visible texts of the activity's window and saves its picture. */
    public static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("visible texts:");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
