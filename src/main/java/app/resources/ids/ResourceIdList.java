/*
 * Exposes a public static int array holding a single ID value.
 */
package app.resources.ids;

public final class ResourceIdList {
	public static final int[] ids={
		2130969342
	};
}
