/*
 * Stand-in for the network game server, which this project does not hold and does not rebuild.
 * It keeps no connections: a local game never has a server (Game.connectionHandler stays null),
 * and a stand-in server has no master and no slaves to send to. Only the members that the game
 * code calls are here.
 */
package eldalix;

public class GameServer {
	
	private static int anzAINames=0;
	
	/**
	 * @return a new name for a computer participant: "AI 1", "AI 2", ...
	 */
	public static synchronized String nextAIName(){
		anzAINames++;
		return "AI "+anzAINames;
	}
	
	/**
	 * No master is connected, so the request reaches no one.
	 */
	public void sendGameUpdateRequestToMaster(Action update){
	}
	
	/**
	 * No slaves are connected, so the update reaches no one.
	 */
	public void sendGameUpdateToAllSlaves(Game game, Action update){
	}
}
