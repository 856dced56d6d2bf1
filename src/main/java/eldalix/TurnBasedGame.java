/*
 * Lets a caller ask a turn-based game whose move it is.
 */
package eldalix;

public interface TurnBasedGame {
	public int getActivePlayer();
}
