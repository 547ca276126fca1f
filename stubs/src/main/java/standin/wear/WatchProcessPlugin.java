// Plays a new watch process for each Robolectric test: the watch app's loader singleton
// (com.welmerel.bizcal.watch.data.WatchEventLoader) of the previous test and the paired phone
// stand-in are dropped before the next Application is created.
package standin.wear;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

public class WatchProcessPlugin implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        PairedPhoneStandIn.reset();
        try {
            Class<?> loader = Class.forName("com.welmerel.bizcal.watch.data.WatchEventLoader");
            Field instance = loader.getDeclaredField("sEventLoader");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ClassNotFoundException e) {
            // the watch app is not in this build
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
