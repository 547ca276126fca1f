// Starts the sign-in stand-ins (Microsoft identity + Graph /me, Dropbox web and API, Google
// account tokens) on loopback for a Robolectric run or test, and points the app's sign-in
// settings (the noos_* meta-data, whose defaults are the real hosts) at them.
package standin.signin

import android.content.Context
import android.os.Bundle
import org.robolectric.Shadows

class SignInStandIns private constructor(
    val microsoft: MicrosoftIdentityStandIn,
    val dropbox: DropboxStandIn,
    val google: GoogleAccountsStandIn
) {
    fun stop() {
        microsoft.stop()
        dropbox.stop()
        google.stop()
    }

    companion object {
        /**
         * Starts the stand-ins and rewrites the app's sign-in meta-data to their addresses. Clients
         * built afterwards with the default trust also accept the HTTPS stand-in's certificate.
         */
        fun start(context: Context): SignInStandIns {
            val standIns = SignInStandIns(MicrosoftIdentityStandIn(), DropboxStandIn(), GoogleAccountsStandIn())
            val info = Shadows.shadowOf(context.packageManager)
                .getInternalMutablePackageInfo(context.packageName).applicationInfo!!
            val metaData = info.metaData ?: Bundle().also { info.metaData = it }
            metaData.putString("noos_microsoft_authorize_url", standIns.microsoft.authorizeUrl)
            metaData.putString("noos_microsoft_token_url", standIns.microsoft.tokenUrl)
            metaData.putString("noos_microsoft_me_url", standIns.microsoft.meUrl)
            metaData.putString("noos_dropbox_api_host", standIns.dropbox.host)
            metaData.putString("noos_dropbox_web_host", standIns.dropbox.host)
            metaData.putString("noos_online_probe_hosts", standIns.dropbox.hostAndPort + "," + standIns.google.hostAndPort)
            context.applicationInfo.metaData = metaData
            StandInTls.trustByDefault()
            return standIns
        }
    }
}
