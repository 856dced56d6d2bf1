/*
 * Abstract Swing window for one seat in a game. It holds a clock strip with one cell per player in
 * that player's colour, a board panel whose drawing is left to the subclass's paintGamePanel, and
 * a status line. The frame registers as an update listener. A background thread wakes every 100 ms
 * while the game is alive and, on the event thread, resigns this seat if its own clock has run out
 * and refreshes the clock labels.
 */
package eldalix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.MouseListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class GameFrame extends JFrame implements UpdateListener, MouseListener{
	
	private static final long serialVersionUID = 2702360753171199291L;
	
	//Basic informative fields:
	public Game game;
	/**
	 * The seat this window plays; it decides the title and whose timeout triggers resign.
	 */
	public int playerID;
	
	//basic Items:
	JLabel commline;
	JPanel panel;
	JLabel[] clockLabel, playerNameLabel;
	Thread clockWatchingThread;
	/**
	 * The last number shown for each player, so a label is only reset when the displayed value
	 * changes.
	 */
	public int[] clockValue;
	
	
	public GameFrame(Game game, int playerID){
		this.playerID=playerID;
		this.game=game;
		
		//set colours:
		Color borderColor=new Color(205, 102, 0);
		Color boardColor=new Color(238, 232, 170);
		
		setTitle(game.getGameName()+" "+game.getPlayerName(playerID));
		
		//build the graphical interface:
		commline=new JLabel("Game waiting to be started.");
		// This gives the waiting animation in setClocks its reference point.
		game.setMoveStartTime(System.nanoTime());
		JPanel contentPane=new JPanel();
		contentPane.setBorder(BorderFactory.createMatteBorder(3, 3, 3, 3, borderColor));
		
		//Clock-Panel:
		JPanel clockPanel=new JPanel(new GridLayout(1, game.anzPlayer));
		clockPanel.setBackground(borderColor);
		clockPanel.setBorder(BorderFactory.createRaisedBevelBorder());
		
		clockLabel=new JLabel[game.anzPlayer];
		playerNameLabel=new JLabel[game.anzPlayer];
		for(int i=0;i<game.anzPlayer;i++){
			JPanel p=new JPanel(new BorderLayout());
			playerNameLabel[i]=new JLabel(game.getPlayerName(i));
			p.add(playerNameLabel[i], BorderLayout.NORTH);
			clockLabel[i]=new JLabel();
			clockLabel[i].setFont(clockLabel[i].getFont().deriveFont(16.0f));
			// The colour is indexed by seat, so anzPlayer must not exceed the length of Game.color
			// (ten entries).
			p.setBackground(Game.color[i]);
			p.setOpaque(true);
			p.add(clockLabel[i], BorderLayout.CENTER);
			clockPanel.add(p);
		}
		
		
		final GameFrame frame=this;
		panel=new JPanel(){
			private static final long serialVersionUID = -984293435122249862L;

			public void paintComponent(Graphics g){
				super.paintComponent(g);				
				
				// The panel paints its background first, then hands the Graphics to the subclass.
				frame.paintGamePanel(g);
			}
		};
		panel.setBackground(boardColor);
		panel.setOpaque(true);
		
		// Clicks on the board reach this frame's MouseListener methods, which the subclass
		// implements.
		panel.addMouseListener(this);
		panel.setBorder(BorderFactory.createRaisedBevelBorder());
		
		JPanel borderPanel=new JPanel(new BorderLayout());
		borderPanel.setBackground(borderColor);
		borderPanel.add(panel);
		
		contentPane.setLayout(new BorderLayout());
		contentPane.add(borderPanel, BorderLayout.CENTER);
		contentPane.add(commline, BorderLayout.SOUTH);
		contentPane.add(clockPanel, BorderLayout.NORTH);

		setContentPane(contentPane);
		
		//build functionality:
		
		//initialize the clocks:
		clockValue=new int[game.anzPlayer];
		
		//launch a thread to watch the clock and check it's running out; the labels are set on the event thread:
		clockWatchingThread=new Thread(new Runnable(){
			public void run(){
				// The loop ends once gameStatus is FINISHED, because isAlive only accepts WAITING
				// or RUNNING.
				while(frame.game.isAlive()){
					// invokeAndWait runs the checks and label updates on the event thread; an
					// interrupt only skips one tick.
					try{Thread.sleep(100);SwingUtilities.invokeAndWait(new Runnable(){
						public void run(){frame.checkForTimeout();frame.setClocks();}
					});}
					catch(InterruptedException e){}
					catch(InvocationTargetException e){throw new RuntimeException(e.getCause());}
				}
			}
		});
		
		game.addUpdateListener(this);
		clockWatchingThread.start();
	}

	
	/**
	 * Updates all the namelabels of the players and the name in the title.
	 */
	public void updatePlayerNames(){
		for(int i=0;i<game.anzPlayer;i++)playerNameLabel[i].setText(game.playerName[i]);		
		this.setTitle(game.getGameName()+" "+game.getPlayerName(playerID));
	}
	
	
	private void checkForTimeout(){
		if(game instanceof TurnBasedGame){
			// Only this window's own seat resigns, and only while it is on move with no time left.
			if( ((TurnBasedGame)game).getActivePlayer()==playerID && getClockValue(playerID)<=0 )resign();
		}
	}
	
	
	private long getClockValue(int player){
		// The active player's clock is the stored remaining time minus the time elapsed since the
		// move started; other players show their stored value.
		return game.remainingTime[player]-(((TurnBasedGame)game).getActivePlayer()==player
				?System.nanoTime()-game.getMoveStartTime():0);
	}
	
	
	private void setClocks(){
		if(game instanceof TurnBasedGame){
			for(int i=0;i<game.anzPlayer;i++){
				long time=getClockValue(i);
				boolean showMillis=time<5000000000l;
				// Under 5 s the value is shown in ms, so 3,200,000,000 ns shows as 3200 ms;
				// otherwise whole seconds are shown, truncated, so 12,700,000,000 ns shows as 12
				// s; negative values show as 0.
				int value=(int)(time<0?0:(showMillis?time/1000000l:time/1000000000l));
				if(value!=clockValue[i]){
					clockValue[i]=value;
					clockLabel[i].setText(showMillis?""+value+" ms":""+value+" s");
				}
			}
		}
		if(game.isWaiting()){
			// While waiting, a dot is added on each tick during the first half second after the
			// move start time, which gives about five dots.
			if(game.getMoveStartTime()+500000000l>System.nanoTime())communicate(commline.getText()+".");
		}
	}
	
	
	public abstract void paintGamePanel(Graphics g);
	public abstract void resign();
	
	
	private void communicate(String s){
		commline.setText(s);
		commline.invalidate();	commline.repaint();
	}
	
}
