/*
 * Installs a per-thread uncaught-exception handler that posts one crash report, made of the
 * exception, its trace, the app tag, language and Android ID, through StatsUploader. After a
 * report is sent it waits a second and exits the process; when no report is sent it passes the
 * exception to the thread's earlier handler. reportError posts a non-fatal message in the same
 * form from a new thread. The static reportingDepth counter is shared by every installed handler.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.StrictMode;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Locale;

public final class Analytics {
  /**
   * Only ever incremented in this class, so after the first crash report every handler declines to
   * send another.
   */
  private static int reportingDepth;

  /** Installs a crash reporting handler on the current thread. */
  public static void install(Context context) {
    Thread currentThread = Thread.currentThread();
    Thread.UncaughtExceptionHandler defaultHandler =
        currentThread.getUncaughtExceptionHandler();
    // Checking for an existing UncaughtHandler means repeated install calls on one thread do not
    // chain handlers.
    if (!(defaultHandler instanceof UncaughtHandler)) {
      currentThread.setUncaughtExceptionHandler(new UncaughtHandler(context, defaultHandler));
    }
  }

  private static String getAndroidId(Context context) {
    String id = Settings.Secure.getString(context.getContentResolver(),
        Settings.Secure.ANDROID_ID);
    // A null ID is replaced with "emulator".
    return id == null ? "emulator" : id;
  }

  private static class UncaughtHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previousHandler;
    private final String androidId;
    private final String appTag;
    private final boolean expired;

    UncaughtHandler(
        Context context, Thread.UncaughtExceptionHandler previousHandler) {
      this.previousHandler = previousHandler;
      androidId = getAndroidId(context);

      PackageManager pm = context.getPackageManager();
      String pkg = context.getPackageName();
      String version = "unknown";
      try {
        PackageInfo packageInfo = pm.getPackageInfo(pkg, 0);
        if (packageInfo != null) {
          version = packageInfo.versionName;
        }
      } catch (Exception e) {
        // version stays unknown
      }
      // For example, a package named com.example with versionName 2.1 gives the tag
      // com.example-2.1.
      appTag = pkg + "-" + version;

      // reporting stops a fixed number of minutes after the encoded start time
      long timestamp = Long.valueOf(("1.5" + "-8neg").substring(4), 36);
      // Minutes since the fixed millisecond base, minus the parsed base-36 minute count; past
      // 259200 minutes (180 days) reports stop.
      expired = ((System.currentTimeMillis() - 1605916800000L) / 60000L - timestamp)
                > 259200L;
    }

    private boolean sendReport(Thread thread, Throwable exception) {
      // An expired or repeated report returns false, which hands the crash to the earlier handler.
      if (expired) {
        return false;
      }
      if (reportingDepth > 0) {
        return false;
      }
      ++reportingDepth;

      try {
        // The upload runs synchronously on the crashing thread, which may be the main thread, so
        // network access is allowed first; NoClassDefFoundError is ignored.
        StrictMode.setThreadPolicy(
            new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
      }
      catch (NoClassDefFoundError ignored) {}

      try {
        String locale = Locale.getDefault().getLanguage();
        StringBuilder logBuilder = new StringBuilder(exception.toString());
        StackTraceElement[] stacktrace = exception.getStackTrace();
        Throwable cause = exception.getCause();
        for (StackTraceElement element : stacktrace) {
          logBuilder.append("<br>at ").append(element);
        }
        // Only the first frame of each cause is added, and stacktrace ends up holding the
        // innermost cause's trace.
        while (cause != null) {
          stacktrace = cause.getStackTrace();
          logBuilder.append("<br>Caused by: ").append(cause).append(
              "<br>at ").append(stacktrace[0]);
          cause = cause.getCause();
        }

        HashMap<String, String> map = new HashMap<>();
        String type = exception.getClass().getName();
        // The key joins the outer exception type with the top frame of that last trace, for
        // example java.lang.IllegalStateException in Foo.bar, or the type alone when the trace is
        // empty.
        String key = stacktrace.length > 0 ?
            (type + " in " + stacktrace[0].getClassName() + "." +
                stacktrace[0].getMethodName()) :
            type;
        map.put("key", key);
        map.put("msg", logBuilder.toString());
        map.put("s", appTag);
        map.put("l", locale);
        map.put("uid", androidId);
        // The upload's result is not checked: a report counts as sent unless an exception is
        // thrown.
        new StatsUploader().postForm("https://reports.example/error", map);
      }
      catch (Exception ignored) {
        return false;
      }
      return true;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
      if (sendReport(thread, exception)) {
        try {
          // A short pause before the process exits; the earlier handler is not called on this
          // path.
          Thread.sleep(1000L);
        }
        catch (InterruptedException ignored) {}
        System.exit(0);
      } else {
        previousHandler.uncaughtException(thread, exception);
      }
    }
  }

  public static void reportError(
      Context context, String source, String message, boolean showStacktrace, String id) {
    // The trace is taken on the caller's thread; index 0 is this method and is skipped.
    StackTraceElement[] stacktrace = new Throwable().getStackTrace();
    // Runs on a new thread so the caller is not blocked by the network post; failures are
    // swallowed.
    new Thread() {
      @Override
      public void run() {
        StringBuilder sb = new StringBuilder(message);
        if (showStacktrace) {
          for (int i = 1; i < stacktrace.length; ++i) {
            sb.append("<br>at ").append(stacktrace[i]);
          }
        }
        try {
          String locale = Locale.getDefault().getLanguage();
          HashMap<String, String> map = new HashMap<>();
          map.put("key", id);
          map.put("msg", sb.toString());
          map.put("s", source);
          map.put("l", locale);
          map.put("uid", getAndroidId(context));
          new StatsUploader().postForm("https://reports.example/error", map);
        } catch (Exception ignored) {}
      }
    }.start();
  }
}
