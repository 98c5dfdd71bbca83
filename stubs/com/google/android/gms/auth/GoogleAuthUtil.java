// Stand-in for Google's token call (play-services-auth needs the Play services app): it asks the
// token service for an access token for the account and scope, as GoogleAccountCredential needs.
package com.google.android.gms.auth;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /**
     * The library gets the token through Google Play services and can throw
     * UserRecoverableAuthException when consent is needed. This stub instead posts the account and
     * scope to the token URL and returns the access_token of the reply. Any status but 200 becomes
     * a GoogleAuthException.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://oauth2.googleapis.com/token").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("account=" + URLEncoder.encode(accountName, "UTF-8") + "&scope="
                        + URLEncoder.encode(scope, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != 200) {
                throw new GoogleAuthException("token service: " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("access_token");
            } catch (JSONException e) {
                throw new GoogleAuthException(e.getMessage());
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Nothing is cached here, so there is nothing to clear.
     */
    public static void clearToken(Context context, String token) {
    }
}
