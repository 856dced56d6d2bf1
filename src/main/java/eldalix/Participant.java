/*
 * Server-side record of one participant: name, statistics, current game and, for a human, its
 * socket and streams. The socket constructor marks a human; the no-argument one takes a generated
 * AI name and leaves the network fields null. isPlaying is true while currentGame is set. kill
 * closes the socket, ignoring any exception, including the one a null AI socket throws, and marks
 * the participant dead.
 */
package eldalix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public class Participant {
	
	String name;
	Game currentGame;
	String opponent;
	/**
	 * -1 while not seated in a game.
	 */
	int inGameID;
	int totalGames;
	double points;
	double skill;
	public int id;
    public boolean isAlive;
    
    //flag for the species of the participant: human or AI?
    private boolean isAI;
    
	//used for network support:
	DataInputStream inStream;
	DataOutputStream outStream;
 	Socket socket;

	
	public Participant(String name, Socket socket, DataInputStream inStream, DataOutputStream outStream){
		this.socket=socket;
		this.inStream=inStream;
		this.outStream=outStream;
		this.name=name;
		totalGames=0;
		points=0;
		skill=0;
		opponent="Waiting";
		currentGame=null;
		inGameID=-1;
        isAlive=true;
		isAI=false;
	}
	
	
	public Participant(){
		this.socket=null;
		this.inStream=null;
		this.outStream=null;
		this.name=GameServer.nextAIName();
		totalGames=0;
		points=0;
		skill=0;
		opponent="Waiting";
		currentGame=null;
		inGameID=-1;
        isAlive=true;
		isAI=true;
	}
	
	
	public boolean isAI(){
		return isAI;
	}
	
	
	public boolean isPlaying(){
		if(currentGame!=null)return true;
		return false;
	}
	
	
	public boolean isAlive(){
		return isAlive;
	}
	
	
	public void kill(){
		try{socket.close();}
		catch(Exception e){}
		isAlive=false;
	}
	
}
