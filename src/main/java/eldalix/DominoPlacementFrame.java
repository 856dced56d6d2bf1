package eldalix;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.SwingUtilities;

/**
 * The window of one player of the domino placement game. A domino is placed by picking two adjacent
 * empty squares: press on one and release on its neighbour, or click one and then the other.
 */
public class DominoPlacementFrame extends GameFrame {
	
	private static final long serialVersionUID = 1L;
	
	DominoPlacementGame dpGame;
	
	//square {x, y} where the mouse was pressed, and the square picked by a first click (null: none)
	int[] pressed, picked;
	
	
	public DominoPlacementFrame(DominoPlacementGame game, int playerID){
		super(game, playerID);
		dpGame=game;
		setDefaultCloseOperation(EXIT_ON_CLOSE);
	}
	
	
	public void paintGamePanel(Graphics g){
		int w=panel.getWidth(), h=panel.getHeight();
		for(int x=0;x<dpGame.width;x++)for(int y=0;y<dpGame.height;y++){
			// Integer bounds from x*w/width make neighbours share their edges, and the last square
			// ends at w exactly. With w=100 and 3 columns the squares start at 0, 33 and 66 and
			// are 33, 33 and 34 wide.
			int left=x*w/dpGame.width, top=y*h/dpGame.height;
			int sw=(x+1)*w/dpGame.width-left, sh=(y+1)*h/dpGame.height-top;
			g.setColor(dpGame.getColor(dpGame.field[x][y]));
			// The inset of 2 pixels leaves a visible gap between the squares.
			g.fillRect(left+2, top+2, sw-4, sh-4);
			
			//mark the picked square with this player's colour
			if(picked!=null && x==picked[0] && y==picked[1]){
				g.setColor(Game.color[playerID]);
				g.fillRect(left+sw/3, top+sh/3, sw/3, sh/3);
			}
		}
	}
	
	
	public void resign(){
		// The request is made under the game's lock, like the moves.
		synchronized(game){game.requestUpdate(DominoPlacementAction.resign(playerID));}
	}
	
	
	public void update(Action update){
		final String text;
		// A negative winner gives the text without a name; in any state other than finished or
		// running the old text stays.
		if(game.gameStatus==Game.FINISHED)text=game.getWinner()<0?"Game over.":"Game over: "+game.getPlayerName(game.getWinner())+" won.";
		else if(game.gameStatus==Game.RUNNING)text=game.getPlayerName(dpGame.getActivePlayer())+" to move"+(dpGame.getActivePlayer()==playerID?" (you).":".");
		else text=commline.getText();
		// Swing components are touched only on the event thread, since updates can also come from
		// the AI's thread.
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				commline.setText(text);
				panel.repaint();
			}
		});
	}
	
	
	/**
	 * Sends the move covering the squares a and b if it is this player's turn in a running game;
	 * the game itself refuses squares that are not adjacent, not empty or off the board.
	 */
	private void place(int[] a, int[] b){
		// The pick is dropped first, so a refused move also clears the selection.
		picked=null;
		synchronized(game){
			if(game.gameStatus==Game.RUNNING && dpGame.getActivePlayer()==playerID)
				game.requestUpdate(DominoPlacementAction.move(playerID, a[0], a[1], b[0], b[1], System.nanoTime()-game.getMoveStartTime()));
		}
	}
	
	
	/**
	 * @return the square {x, y} under the mouse
	 */
	private int[] square(MouseEvent e){
		// floorDiv rounds down for positions left of or above the panel. On a panel 600 wide with
		// 3 columns, x=-10 gives -1 instead of 0, a square the game refuses.
		return new int[]{Math.floorDiv(e.getX()*dpGame.width, panel.getWidth()), Math.floorDiv(e.getY()*dpGame.height, panel.getHeight())};
	}
	
	
	public void mousePressed(MouseEvent e){
		pressed=square(e);
	}
	
	
	public void mouseReleased(MouseEvent e){
		int[] s=square(e);
		// Releasing on another square makes a drag move. Releasing on the same square is a click:
		// the first click picks the square, the second places a domino with it.
		if(!Arrays.equals(s, pressed))place(pressed, s);
		else if(picked==null)picked=s;
		else place(picked, s);
		panel.repaint();
	}
	
	
	/**
	 * Clicks are handled entirely in mouseReleased.
	 */
	public void mouseClicked(MouseEvent e){}
	public void mouseEntered(MouseEvent e){}
	public void mouseExited(MouseEvent e){}
}
