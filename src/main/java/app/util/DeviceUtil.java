/*
 * Detects Chromebooks by matching Build.DEVICE against cheets name patterns.
 */
package app.util;

import android.os.Build;

public final class DeviceUtil {
    public static boolean isChromebook() {
        return (Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+"));
    }
}
