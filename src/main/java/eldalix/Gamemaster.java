/*
 * Starts a local 7×7 game with 15 s per player, a window for player 0 and an AI as player 1.
 */
package eldalix;

import java.awt.Rectangle;

public class Gamemaster {
	
	public static void main(String[] args){
		
		int size=600;
		DominoPlacementGame game=new DominoPlacementGame(15000, 7, 7, 0.25);
		DominoPlacementFrame player1=new DominoPlacementFrame(game, 0);
		player1.setBounds(new Rectangle(0, 0, size, size));
		player1.setVisible(true);
		
		new DominoPlacementAI(game, 1, 400);
		
		game.start();
	}
	
}
