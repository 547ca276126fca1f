// Robolectric shadow of Play services' Wearable: hands the watch app the in-process data layer of
// PairedPhoneStandIn (the paired phone and Google Play services, which a Robolectric run lacks).
package standin.wear;

import android.content.Context;

import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Wearable.class)
public class ShadowWearable {

    @Implementation
    protected static DataClient getDataClient(Context context) {
        return PairedPhoneStandIn.get().dataClient(context);
    }

    @Implementation
    protected static MessageClient getMessageClient(Context context) {
        return PairedPhoneStandIn.get().messageClient(context);
    }

    @Implementation
    protected static NodeClient getNodeClient(Context context) {
        return PairedPhoneStandIn.get().nodeClient(context);
    }

    @Implementation
    protected static CapabilityClient getCapabilityClient(Context context) {
        return PairedPhoneStandIn.get().capabilityClient(context);
    }
}
