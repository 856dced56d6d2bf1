package eldalix;

import engine.Statik;

import java.util.Random;
import java.util.Vector;

/**
 * A computer player of the domino placement game. On its turn in a running game it waits its think time
 * on its own thread and then places the domino that leaves the opponent the fewest placements (ties at
 * random); it resigns only when it has no placement.
 */
public class DominoPlacementAI implements UpdateListener {
	
	DominoPlacementGame game;
	int playerID;
	int thinkTimeMS;
	Random rand=new Random();
	
	//a move for the current turn is on its way (a turn may be announced more than once)
	boolean moveScheduled;
	
	
	public DominoPlacementAI(DominoPlacementGame game, int playerID, int thinkTimeMS){
		this.game=game;
		this.playerID=playerID;
		this.thinkTimeMS=thinkTimeMS;
		game.addUpdateListener(this);
	}
	
	
	private boolean isMyTurn(){
		return game.gameStatus==Game.RUNNING && game.getActivePlayer()==playerID;
	}
	
	
	public void update(Action update){
		// The check and the flag are set under the game's lock, so a turn announced several times
		// starts one thinking thread only.
		synchronized(game){
			if(moveScheduled || !isMyTurn())return;
			moveScheduled=true;
		}
		new Thread(new Runnable(){
			public void run(){
				try{Thread.sleep(thinkTimeMS);}
				catch(InterruptedException e){}
				// The turn is checked again after the sleep, since the game may have ended or
				// moved on in the meantime.
				synchronized(game){
					moveScheduled=false;
					if(isMyTurn())game.requestUpdate(chooseMove());
				}
			}
		}).start();
	}
	
	
	/**
	 * @return the placement that leaves the opponent the fewest placements (ties at random), the resignation if there is none
	 */
	private DominoPlacementAction chooseMove(){
		// Trial placements go into a copy, so the shared field is never changed while choosing.
		int[][] field=Statik.copy(game.field);
		DominoPlacementAction erg=DominoPlacementAction.resign(playerID);
		int fewest=Integer.MAX_VALUE, anzTies=0;
		for(int[] m:placements(field)){
			// Any value other than EMPTY blocks a square, so the player's ID serves as the trial
			// mark.
			field[m[0]][m[1]]=field[m[2]][m[3]]=playerID;
			int left=placements(field).size();
			field[m[0]][m[1]]=field[m[2]][m[3]]=DominoPlacementGame.EMPTY;
			if(left<fewest){fewest=left; anzTies=0;}
			// The k-th tie replaces the choice with chance 1/k, so each equally good placement
			// ends up chosen equally often. With three ties the chances are 1, 1/2 and 1/3.
			if(left==fewest && rand.nextInt(++anzTies)==0)erg=DominoPlacementAction.move(playerID, m[0], m[1], m[2], m[3], 0);
		}
		// The time is measured from the move's start, so the think time counts too.
		erg.timeForMove=System.nanoTime()-game.getMoveStartTime();
		return erg;
	}
	
	
	/**
	 * @return every placement {x1, y1, x2, y2} of a domino on two adjacent empty squares of field
	 */
	private Vector<int[]> placements(int[][] field){
		Vector<int[]> erg=new Vector<int[]>();
		for(int x=0;x<game.width;x++)for(int y=0;y<game.height;y++)if(field[x][y]==DominoPlacementGame.EMPTY){
			if(x+1<game.width && field[x+1][y]==DominoPlacementGame.EMPTY)erg.add(new int[]{x, y, x+1, y});
			if(y+1<game.height && field[x][y+1]==DominoPlacementGame.EMPTY)erg.add(new int[]{x, y, x, y+1});
		}
		return erg;
	}
}
