package eldalix;

/**
 * An action of the domino placement game. type: 1 full state update with gameCopy, 2 move,
 * 3 resignation, 5 game over, 6 start game.
 */
public class DominoPlacementAction extends Action {
	
	public int type;
	public Game gameCopy;
	public int x1, y1, x2, y2;
	public int player;
	public long timeForMove;	//nanoseconds, as the remaining time of the players
	
	
	public DominoPlacementAction(){
	}
	
	
	/**
	 * A game over or start action carries no player, squares or time; these stay 0.
	 */
	public static DominoPlacementAction gameover(){
		DominoPlacementAction erg=new DominoPlacementAction();
		erg.type=5;
		return erg;
	}
	
	
	public static DominoPlacementAction startgame(){
		DominoPlacementAction erg=new DominoPlacementAction();
		erg.type=6;
		return erg;
	}
	
	
	/**
	 * @return the move of player that covers the squares (x1,y1) and (x2,y2), having taken timeForMove nanoseconds
	 */
	public static DominoPlacementAction move(int player, int x1, int y1, int x2, int y2, long timeForMove){
		DominoPlacementAction erg=new DominoPlacementAction();
		erg.type=2;
		erg.player=player;
		erg.x1=x1;
		erg.y1=y1;
		erg.x2=x2;
		erg.y2=y2;
		// The time is deducted from the mover's remaining time, in nanoseconds.
		erg.timeForMove=timeForMove;
		return erg;
	}
	
	
	/**
	 * A resignation carries no time, so timeForMove stays 0.
	 */
	public static DominoPlacementAction resign(int player){
		DominoPlacementAction erg=new DominoPlacementAction();
		erg.type=3;
		erg.player=player;
		return erg;
	}
}
