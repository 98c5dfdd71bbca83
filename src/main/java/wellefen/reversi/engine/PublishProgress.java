/*
 * Callback interface that receives a single integer progress value.
 */
package wellefen.reversi.engine;

public interface PublishProgress {
	public void publishProgress(int progress);
}
