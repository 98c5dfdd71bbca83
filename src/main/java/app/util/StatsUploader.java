/*
 * Sends a map of fields to a URL as an HTTP POST form. Each key and value is URL-encoded as UTF-8
 * and joined with & before being written to the request body. The method returns true when the
 * response code is below 400, and false after any IOException, which is logged. The connection is
 * disconnected on every path.
 */
package app.util;

import android.os.Build;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** Posts form data to a URL and reports whether the server accepted it. */
public final class StatsUploader {
  public boolean postForm(String report_url, HashMap<String, String> post_data) {
    HttpURLConnection urlConnection = null;
    try {
      try {
        // create connection
        URL url = new URL(report_url);
        urlConnection = (HttpURLConnection) url.openConnection();
        // Only a connect timeout of 15 seconds is set here.
        urlConnection.setConnectTimeout(15000);
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoOutput(true);
        urlConnection.setRequestProperty(
            "Content-Type", "application/x-www-form-urlencoded");
        urlConnection.setRequestProperty(
            "User-Agent",
            "WebPush/1 (Linux; U; Android " + Build.VERSION.RELEASE + "; " +
                Build.MODEL + "/" + Build.MANUFACTURER + ")");

        // create the post body form
        boolean first_item = true;
        StringBuilder result = new StringBuilder();
        // Fields follow HashMap iteration order, so their order in the body is not fixed.
        for (String key : post_data.keySet()) {
          if (first_item) {
            first_item = false;
          } else {
            result.append("&");
          }
          result.append(URLEncoder.encode(key, "UTF-8"));
          result.append("=");
          result.append(URLEncoder.encode(post_data.get(key), "UTF-8"));
        }

        // send the post body form
        OutputStream out = urlConnection.getOutputStream();
        BufferedWriter writer =
            new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        writer.write(result.toString());
        writer.flush();
        writer.close();
        out.close();
        urlConnection.connect();

        // For example, a response of 201 gives true and 404 gives false.
        return urlConnection.getResponseCode() < 400;
      }
      catch(IOException e) {
        // Logged under the WebPush tag; control then falls through to return false.
        Log.d("WebPush", "IOException: " + e.getMessage());
      }
    }
    finally {
      // Runs on the success return as well as after an exception.
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
    return false;
  }
}
