/*
 * Holds one int constant, layoutId, set once in a static initializer.
 */
package app.resources.constants;

public final class ResourceIdConstants {
	public static final int layoutId;

	static {
		layoutId=2131296722;
	}
}
