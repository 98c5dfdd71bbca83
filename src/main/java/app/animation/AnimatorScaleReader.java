/*
 * Reads the animator duration scale setting through the given ContentResolver: the Global table on
 * API 17 and later, the System table on API 16 exactly, and otherwise the 1.0 held in
 * defaultDurationScale. A missing setting also yields 1.0.
 */
package app.animation;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

public class AnimatorScaleReader {
	private static float defaultDurationScale = 1.0f;
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@SuppressWarnings("deprecation")
	public float getAnimatorDurationScale(ContentResolver resolver) {
		float scale = defaultDurationScale;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			scale = Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 
					1.0f);
		}
		else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
			scale = Settings.System.getFloat(resolver, Settings.System.ANIMATOR_DURATION_SCALE, 
					1.0f);
		}
		return scale;
	}
}
