package eldalix;

import engine.Statik;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Random;
import java.util.Vector;

/**
 * Shared state for master and slaves. Actions go through apply, and only accepted ones are
 * forwarded.
 */
public abstract class Game {
	
	/**
	 * Player status values.
	 */
	public static final int WAITING=0;
	public static final int PLAYING=1;
	public static final int ELIMINATED=2;
	public static final int WON=3;
	
	
	/**
	 * Game status values. WAITING equals BEFORESTART, so isWaiting also means "not yet started".
	 */
	public static final int BEFORESTART=0;
	public static final int RUNNING=1;
	public static final int FINISHED=2;
	
	/**
	 * Indexed by player number, so frames support at most ten players.
	 */
	public static final Color[] color={Color.BLUE, Color.RED, Color.GREEN, Color.YELLOW, Color.ORANGE,Color.WHITE, Color.CYAN,  Color.MAGENTA, Color.PINK, Color.DARK_GRAY};

	protected Random rand=new Random();
	public GameServer connectionHandler;  //field to connect to the GameServer
	public boolean isMaster;
	public Vector<UpdateListener> updateListener;
	public int anzPlayer;
	public long[] remainingTime;
	public int[] playerStatus;
	public String[] playerName;

	
	public int anzPlayingPlayers;
	public int gameStatus;
	private long moveStartTime;
	
	
	public Game(){
		this(2);
	}
	
	
	public Game(int anzPlayer){
		this.anzPlayer=anzPlayer;
		this.remainingTime=new long[anzPlayer];
		playerStatus=new int[anzPlayer];
		
		//per default:
		isMaster=true;
		
		updateListener=new Vector<UpdateListener>();
		gameStatus=WAITING;
		for(int i=0;i<anzPlayer;i++)playerStatus[i]=PLAYING;
		remainingTime=new long[anzPlayer];
		playerName=new String[anzPlayer];
		for(int i=0;i<anzPlayer;i++)playerName[i]="Player "+(i+1);
	}

	
	public abstract Game copy();
	
	
	/**
	 * Arrays are copied so the target does not share them. Listeners, connection, master flag,
	 * random generator and move start time stay as they are.
	 */
	public void copyInto(Game game){
		game.anzPlayer=anzPlayer;
		game.remainingTime=Statik.copy(remainingTime);
		game.playerStatus=Statik.copy(playerStatus);
		game.anzPlayingPlayers=anzPlayingPlayers;
		game.gameStatus=gameStatus;
		game.playerName=Statik.copy(playerName);
	}
	
	
	public boolean isMaster(){
		return isMaster;
	}
	
	
	public boolean isAlive(){
		if(gameStatus==Game.WAITING || gameStatus==Game.RUNNING)return true;
		return false;
	}
	
	
	public void requestUpdate(Action update){
		if(isMaster())masterRequestUpdate(update);
		else connectionHandler.sendGameUpdateRequestToMaster(update);
	}
	
	
	/**Handles an update request on the master.
	 * @param update
	 */
	protected void masterRequestUpdate(Action update){
		//if master: the call itself confirms the update:
	    implement(update);
	}

	
	/**
	 * Rejected actions are dropped silently; slaves and listeners see only accepted ones.
	 */
	public void implement(Action update){
		boolean successful=apply(update);
		if(successful){
			sendDownToSlaves(update);
			sendUpdate(update);
		}
	}
	
	
	/**
	 * This method sends an update to all slaves via the GameServer, if one is connected.
	 * @param update the action to distribute to all slaves
	 */
	public void sendDownToSlaves(Action update){
		if(connectionHandler!=null)connectionHandler.sendGameUpdateToAllSlaves(this, update);
	}
	
	
	/**
	 * Passes an update to all registered listeners.
	 * @param update
	 */
	public void sendUpdate(Action update){
		for(UpdateListener l:updateListener)l.update(update);
	}
	
	
	/**
	 * Applies an action to the game state.
	 * @param action
	 * @return whether the action was accepted
	 */
	protected abstract boolean apply(Action action);
	
	
	public abstract String getGameName();

	
	/**Determines who will receive update-signals if there are updates.
	 * @param listener Listener to receive updates
	 */
	public void addUpdateListener(UpdateListener listener){
		updateListener.add(listener);
	}
	
	
	/**
	 * @param nanos the time the counter for the current player starts
	 */
	public void setMoveStartTime(long nanos){
		this.moveStartTime=nanos;
	}
	
	
	/**
	 * @return the time the counter for the current player was started
	 */
	public long getMoveStartTime(){
		return this.moveStartTime;
	}
	
	
	public void start(){
		//set the game to a running state
		gameStatus=RUNNING;
		
		//reset the timer
		this.setMoveStartTime(System.nanoTime());
		
		//signal the start to the slaves if it's a master
		if(isMaster())sendStartSignalsToSlaves();
	}
	
	
	protected abstract void sendStartSignalsToSlaves();
	
	
	/**
	 * Returns the first player marked WON, or -1 if none.
	 */
	public int getWinner(){
		for(int i=0;i<anzPlayer;i++)if(playerStatus[i]==WON)return i;
		return -1;
	}


	public abstract Action provideEmptyAction();


	/** Writes the game state to the given stream.
	 */
   	public void writeToOutputStream(DataOutputStream os) {
       try {
    	   // Writer and reader both reseed with this value, so later random draws match on both
    	   // sides.
    	   long pseed=rand.nextLong();
    	   os.writeLong(pseed);
    	   
        	//reseed with the transmitted seed, s.t. both sides have the same random number sequence
    		rand.setSeed(pseed);
			// The order must match readFromInputStream.
			os.writeInt(anzPlayer);
			for(int i=0;i<anzPlayer;i++)os.writeLong(remainingTime[i]);
			for(int i=0;i<anzPlayer;i++)os.writeInt(playerStatus[i]);
			for(int i=0;i<anzPlayer;i++)os.writeUTF(playerName[i]);
			os.writeInt(anzPlayingPlayers);
			os.writeInt(gameStatus);
			os.flush();
		} catch (IOException e) {throw new UncheckedIOException(e);}
	}
   	
   	
   	/**
   	 * Reads the game state from the given stream.
   	 */
   	public void readFromInputStream(DataInputStream is) {
       try {
    	   long pseed=is.readLong();
    	   rand.setSeed(pseed);
           anzPlayer=is.readInt();
         //extend arrays if needed
           remainingTime=Statik.ensureSize(remainingTime, anzPlayer);
           for(int i=0;i<anzPlayer;i++)remainingTime[i]=is.readLong();
           playerStatus=Statik.ensureSize(playerStatus, anzPlayer);
           for(int i=0;i<anzPlayer;i++)playerStatus[i]=is.readInt();
           playerName=Statik.ensureSize(playerName, anzPlayer);
           for(int i=0;i<anzPlayer;i++)playerName[i]=is.readUTF();
           anzPlayingPlayers=is.readInt();
           gameStatus=is.readInt();
		} catch (IOException e) {throw new UncheckedIOException(e);}
	}
   	

	public String getPlayerName(int player){
		// Indices past the array fall back to the default "Player n" name.
		if(playerName!=null && player<playerName.length)return playerName[player];
		return "Player "+(player+1);
	}
	
	public boolean isWaiting() {
		if(gameStatus==Game.WAITING)return true;
		return false;
	}
   	
}
