// Stand-in for the device side of GoogleAuthUtil (Google Play services, which Robolectric lacks):
// a Robolectric shadow whose getToken and clearToken call the GoogleAccountsStandIn on loopback
// and map its answers to the library's exceptions. Registered in robolectric.properties.
package standin.signin;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(value = GoogleAuthUtil.class, isInAndroidSdk = false)
public class ShadowGoogleAuthUtil {

    private static final Pattern sToken = Pattern.compile("\"token\":\"([^\"]+)\"");
    private static final Pattern sError = Pattern.compile("\"error\":\"([^\"]+)\"");

    @Implementation
    protected static String getToken(Context context, Account account, String scope)
            throws IOException, GoogleAuthException {
        String[] answer = post("/token", "email=" + StandInServer.Companion.encode(account.name)
                + "&scope=" + StandInServer.Companion.encode(scope));
        if (answer[0].equals("200")) {
            Matcher token = sToken.matcher(answer[1]);
            if (token.find()) {
                return token.group(1);
            }
        }
        Matcher error = sError.matcher(answer[1]);
        String reason = error.find() ? error.group(1) : "HTTP " + answer[0];
        if (reason.equals("NeedPermission")) {
            throw new UserRecoverableAuthException(reason,
                    new Intent("com.google.android.gms.auth.CONSENT").putExtra("authAccount", account.name));
        }
        throw new GoogleAuthException(reason);
    }

    /**
     * The answer of /revoke is ignored, so this stub never throws GoogleAuthException, which the
     * library's clearToken can.
     */
    @Implementation
    protected static void clearToken(Context context, String token) throws IOException {
        post("/revoke", "token=" + StandInServer.Companion.encode(token));
    }

    private static String[] post(String path, String form) throws IOException {
        GoogleAccountsStandIn server = GoogleAccountsStandIn.Companion.getCurrent();
        if (server == null) {
            throw new IOException("no Google account stand-in running");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                return new String[]{String.valueOf(code), bytes.toString("UTF-8")};
            }
        } finally {
            conn.disconnect();
        }
    }
}
