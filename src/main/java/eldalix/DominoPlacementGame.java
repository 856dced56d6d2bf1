/*
 * Runs a turn-based grid game in which players take turns claiming two orthogonally adjacent empty
 * cells, with a random share of cells blocked at the start. The state is the base Game fields plus
 * the grid and the active player, and it is streamed in a fixed order that readFromInputStream
 * must mirror exactly. apply branches on the action type: full state copy, move, resignation,
 * gameover or start. After a valid move the mover's time is charged; if no empty adjacent pair is
 * left, the mover wins and everyone else is eliminated, and then nextPlayer picks the next seat
 * still playing.
 */
package eldalix;

import engine.Statik;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class DominoPlacementGame extends Game implements TurnBasedGame{

	/**
	 * Both markers are negative, so they can never clash with the player indices 0..anzPlayer-1
	 * that occupied cells hold.
	 */
	public final static int EMPTY=-10;
	public final static int PRESET=-9;
	public final static Color presetColor=Color.black;
	
	
	public int width,height;
	/**
	 * Indexed as [x][y] with x below width; each cell holds EMPTY, PRESET or the index of the
	 * player who claimed it.
	 */
	public int[][] field;
	/**
	 * -1 means nobody is to move: it is set by the constructors and by gameover, and start
	 * replaces it with 0.
	 */
	public int activePlayer;

   	public void writeToOutputStream(DataOutputStream os) {
       try {
    		super.writeToOutputStream(os);
    		os.writeInt(width);
    		os.writeInt(height);
    		// Cells go out column by column (every y for x=0, then x=1, …), and
    		// readFromInputStream reads them back in the same order.
    		for(int i=0;i<width;i++)for(int j=0;j<height;j++)os.writeInt(field[i][j]);
    		
    		os.writeInt(activePlayer);
    		
    		os.flush();
		} catch (IOException e) {throw new UncheckedIOException(e);}
	}
   	
   	
   	public void readFromInputStream(DataInputStream is) {
       try {
    		super.readFromInputStream(is);
    		width=is.readInt();
    		height=is.readInt();
    		field=Statik.ensureSize(field, width, height);
    		for(int i=0;i<width;i++)for(int j=0;j<height;j++)field[i][j]=is.readInt();

    		activePlayer=is.readInt();
    		
		} catch (IOException e) {throw new UncheckedIOException(e);}
	}

	
	public DominoPlacementGame(){
		activePlayer=-1;
	}
	
	public DominoPlacementGame(int timeMS, int width, int height, double percentFilled){
		activePlayer=-1;
			
		//set times for all players
		for(int i=0;i<remainingTime.length;i++)remainingTime[i]=1000000l*timeMS;
		
		this.width=width;
		this.height=height;
		
		field=new int[width][height];
		Statik.setTo(field, EMPTY);
		
		//Preset some squares
		int occupied=(int)Math.round(percentFilled * width*height);
		for(int i=0;i<occupied;i++){
			int x=rand.nextInt(width);
			int y=rand.nextInt(height);
			while(field[x][y]!=EMPTY){
				x=rand.nextInt(width);
				y=rand.nextInt(height);
			}
			field[x][y]=PRESET;
		}
	}	
	
   	public void copyInto(Game game){
   		super.copyInto(game);
   		DominoPlacementGame g=(DominoPlacementGame)game;
   		g.width=width;
   		g.height=height;
   		g.field=Statik.copy(field);
   		g.activePlayer=activePlayer;
   	}
   	
   	
   	public Color getColor(int player){
   		if(player==PRESET)return presetColor;
   		if(player>=0 && player<Game.color.length)return Game.color[player];
   		return Color.LIGHT_GRAY;
   	}
   	
   	
	private boolean noMoreMoves(){
		// Checking only the right and lower neighbour covers each adjacent pair once; the method
		// returns false at the first empty pair it finds.
		for(int i=0;i<width;i++)for(int j=0;j<height;j++)if(field[i][j]==EMPTY && ((i+1<width && field[i+1][j]==EMPTY) || (j+1<height && field[i][j+1]==EMPTY)))return false;
		return true;
	}
	
	/**
	 * If exactly one player is still PLAYING, that player is marked WON and the count is set to
	 * zero, so the game finishes below; otherwise the turn rotates to the next PLAYING seat.
	 */
	private void nextPlayer(){
		anzPlayingPlayers=0;
		
		//count the players still playing
		for(int i=0; i<anzPlayer;i++)if(playerStatus[i]==Game.PLAYING)anzPlayingPlayers++;
		
		//in case one player didn't resign in time or didn't know about endposition,
		//i.e. his opponent was gone when he went out and he didn't see the gameover-signal yet:
		if(anzPlayingPlayers==1)for(int i=0; i<anzPlayer;i++)if(playerStatus[i]==Game.PLAYING){playerStatus[i]=Game.WON; anzPlayingPlayers=0;}
		
		//if no players left, the game ends:
		if(anzPlayingPlayers==0){
			gameStatus=Game.FINISHED;
			// Only local listeners get this gameover action; slaves learn of it through the
			// master's own update flow.
			sendUpdate(DominoPlacementAction.gameover());
			return;
		}
		
		//find out who comes next:
		activePlayer=(activePlayer+1) % anzPlayer;
		while(playerStatus[activePlayer]!=Game.PLAYING)activePlayer=(activePlayer+1) % anzPlayer;
	}
	
	
	public boolean apply(Action action){
		DominoPlacementAction act;
		//cast to the domino action:
		try{act=(DominoPlacementAction)action;}
		catch(Exception e){return false;}
		
		//full state update:
		if(act.type==1){
			// The sent snapshot overwrites this game's whole state, grid included.
			act.gameCopy.copyInto(this);
			return true;
		}
		
		//move:
		if(act.type==2){
			
			//checks for adjacency of both new squares:
			boolean adjacent=(act.x1==act.x2) && Math.abs(act.y2-act.y1)==1 || (act.y1==act.y2) && Math.abs(act.x2-act.x1)==1 ;
			
			//check_for_cheating and stuff:
			if(	act.x1<0 || act.x1>width-1 || act.x2<0 || act.x2>width-1 || act.y1<0 || act.y1>height-1 || act.y2<0 || act.y2>height-1 ||
				field[act.x1][act.y1]!=EMPTY || field[act.x2][act.y2]!=EMPTY ||
				!adjacent ||
				activePlayer!=act.player
			)return false;
			
			//eat_the_move:
			field[act.x1][act.y1]=field[act.x2][act.y2]=act.player;
			// The move's reported duration is charged to the mover, in the same nanosecond units
			// as remainingTime.
			remainingTime[activePlayer]-=act.timeForMove;
			
			//flag the player as eliminated if he's out of time
			if(remainingTime[activePlayer]<=0)playerStatus[activePlayer]=Game.ELIMINATED;
			// The end check runs after the cells are placed, so the player who makes the last
			// possible move is the one marked WON.
			if(noMoreMoves()){
				Statik.setTo(playerStatus, Game.ELIMINATED);
				playerStatus[activePlayer]=Game.WON;
			}
			
			nextPlayer();
			// This restarts the clock for whoever nextPlayer selected.
			setMoveStartTime(System.nanoTime());
			return true;
		}

		//gameover-signal
		if(act.type==5){
			gameStatus=Game.FINISHED;
			activePlayer=-1;
			return true;
		}
		
		//resignation
		if(act.type==3){
			playerStatus[act.player]=Game.ELIMINATED;
			// If a player who is not on move resigns, the turn order stays as it is; nextPlayer
			// still skips that seat later.
			if(activePlayer==act.player)nextPlayer();
			return true;
		}
		
		//start game
		if(act.type==6){
			start();
			return true;
		}
		
		// Unknown action types are rejected.
		return false;
	}

	public Game copy(){
		// copyInto fills the fresh instance with copies of the arrays, so changing the copy leaves
		// this game untouched.
		DominoPlacementGame erg=new DominoPlacementGame();
		copyInto(erg);
		return erg;
	}
	
	public String getGameName(){
		return "Domino Placement";
	}
	
	public void start() {
		super.start();
		// Player 0 moves first; super.start has already set RUNNING, reset the move clock and, on
		// a master, signalled the slaves.
		activePlayer=0;
		sendUpdate(DominoPlacementAction.startgame());
	}
	
	public int getActivePlayer(){
		return activePlayer;
	}
	
	public Action provideEmptyAction(){
		return new DominoPlacementAction();
	}
	
	protected void sendStartSignalsToSlaves() {
		sendDownToSlaves(DominoPlacementAction.startgame());
	}
}
