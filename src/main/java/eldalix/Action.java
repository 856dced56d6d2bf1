package eldalix;

/**
 * Base of every game's actions: moves, resignations, state updates and signals.
 */
public abstract class Action {
}
