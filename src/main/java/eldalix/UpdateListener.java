/*
 * Callback through which a game passes actions to its registered observers.
 */
package eldalix;

public interface UpdateListener {
	public void update(Action update);
}
