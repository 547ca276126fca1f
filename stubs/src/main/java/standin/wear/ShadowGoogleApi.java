// Robolectric shadow of Play services' GoogleApi constructor: the data layer clients of
// PairedPhoneStandIn are in-process objects, so nothing may be bound to Google Play services (which
// a Robolectric run lacks) when one is created.
package standin.wear;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApi.class)
public class ShadowGoogleApi {

    @Implementation
    protected void __constructor__(Context context, Api<?> api, Api.ApiOptions options, GoogleApi.Settings settings) {
    }
}
