/*
 * Exercises the domino placement game through requestUpdate: move checks and time charging, the
 * ways a game ends, copy and stream round trips, the computer player and the window's mouse
 * handling. Each test calls start before sending moves. Tests with a computer player or a window
 * wait for them, because the player moves on its own thread and the window updates its text on the
 * event thread.
 */
package eldalix;

import static eldalix.DominoPlacementAction.move;
import static org.junit.Assert.*;

import engine.Statik;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class DominoPlacementTest {

	/** A w x h board without random presets; presets holds x,y pairs of preset squares. */
	static DominoPlacementGame board(int w, int h, int... presets){
		// After start the assertions expect 15000000000 nanoseconds of remaining time for a
		// player.
		DominoPlacementGame g=new DominoPlacementGame(15000, w, h, 0);
		for(int i=0;i<presets.length;i+=2)g.field[presets[i]][presets[i+1]]=DominoPlacementGame.PRESET;
		return g;
	}

	@Test
	public void legalMoveIsAppliedAndIllegalOnesRefused(){
		// A 3 x 2 board with (2,1) preset; player 0 moves first.
		DominoPlacementGame g=board(3, 2, 2, 1);
		g.start();
		// This snapshot shows that refused moves change nothing: the board, the turn and the time
		// all stay the same, and the time of 1 for each refused move is not charged.
		int[][] before=Statik.copy(g.field);
		g.requestUpdate(move(0, 0, 0, 2, 0, 1));	//not adjacent
		g.requestUpdate(move(0, 0, 0, 1, 1, 1));	//diagonal
		g.requestUpdate(move(0, 1, 1, 2, 1, 1));	//preset
		g.requestUpdate(move(0, 2, 0, 3, 0, 1));	//off board
		// A y of -1 is off the board.
		g.requestUpdate(move(0, 0, -1, 0, 0, 1));
		g.requestUpdate(move(1, 0, 0, 1, 0, 1));	//wrong player
		assertArrayEquals(before, g.field);
		assertEquals(0, g.getActivePlayer());
		assertEquals(15000000000L, g.remainingTime[0]);

		// The legal move puts player number 0 on both squares, takes its 1000 ns from the clock
		// and passes the turn.
		g.requestUpdate(move(0, 0, 0, 1, 0, 1000));
		assertEquals(0, g.field[0][0]);
		assertEquals(0, g.field[1][0]);
		assertEquals(15000000000L-1000, g.remainingTime[0]);
		assertEquals(1, g.getActivePlayer());
		// (1,0) is already covered, so this move is refused and (1,1) stays empty.
		g.requestUpdate(move(1, 1, 0, 1, 1, 1));	//occupied
		assertEquals(DominoPlacementGame.EMPTY, g.field[1][1]);
		assertEquals(Game.RUNNING, g.gameStatus);
	}

	@Test
	public void lastMoveWinsResignationAndTimeoutLose(){
		// On a 3 x 1 row, covering (1,0) and (2,0) leaves only (0,0), which holds no domino, so
		// player 1 has no move and is eliminated.
		DominoPlacementGame g=board(3, 1);
		g.start();
		g.requestUpdate(move(0, 1, 0, 2, 0, 1));
		assertEquals(Game.FINISHED, g.gameStatus);
		assertEquals(0, g.getWinner());
		assertEquals(Game.ELIMINATED, g.playerStatus[1]);

		g=board(3, 3);
		g.start();
		g.requestUpdate(DominoPlacementAction.resign(0));
		assertEquals(Game.FINISHED, g.gameStatus);
		assertEquals(1, g.getWinner());

		g=board(3, 3);
		g.start();
		// The move takes the full 15000000000 ns, so player 0's time runs out and player 1 wins.
		g.requestUpdate(move(0, 0, 0, 1, 0, 15000000000L));
		assertEquals(Game.ELIMINATED, g.playerStatus[0]);
		assertEquals(Game.FINISHED, g.gameStatus);
		assertEquals(1, g.getWinner());
	}

	static void assertSameState(DominoPlacementGame a, DominoPlacementGame b){
		assertEquals(a.width, b.width);
		assertEquals(a.height, b.height);
		assertArrayEquals(a.field, b.field);
		assertEquals(a.activePlayer, b.activePlayer);
		assertArrayEquals(a.remainingTime, b.remainingTime);
		assertArrayEquals(a.playerStatus, b.playerStatus);
		assertEquals(a.gameStatus, b.gameStatus);
	}

	@Test
	public void copyAndStreamKeepTheState() throws Exception{
		DominoPlacementGame g=board(4, 3, 3, 2);
		g.start();
		g.requestUpdate(move(0, 0, 1, 0, 2, 5));
		assertSameState(g, (DominoPlacementGame)g.copy());

		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		g.writeToOutputStream(new DataOutputStream(bytes));
		DominoPlacementGame read=new DominoPlacementGame();
		read.readFromInputStream(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertSameState(g, read);
	}

	static void waitUntilFinished(Game g) throws InterruptedException{
		// Polls every 10 ms for about 5 seconds at most.
		for(int i=0;i<500 && g.gameStatus!=Game.FINISHED;i++)Thread.sleep(10);
	}

	@Test
	public void aiMakesTheMoveLeavingFewestPlacementsOrResigns() throws Exception{
		//on a row of four the middle domino leaves no placement and wins at once
		DominoPlacementGame g=board(4, 1);
		// Think time 1 ms. Row-of-four placements are (0,1), (1,2) and (2,3). Each end leaves 1
		// placement and the middle leaves 0, so chooseMove picks the middle.
		new DominoPlacementAI(g, 0, 1);
		g.start();
		waitUntilFinished(g);
		assertEquals(0, g.getWinner());
		assertEquals(0, g.field[1][0]);
		assertEquals(0, g.field[2][0]);
		assertEquals(DominoPlacementGame.EMPTY, g.field[0][0]);

		//without any placement it resigns
		g=board(1, 1);
		// A 1 x 1 board has no adjacent pair, so chooseMove keeps its first choice, the
		// resignation, and player 1 wins.
		new DominoPlacementAI(g, 0, 1);
		g.start();
		waitUntilFinished(g);
		assertEquals(1, g.getWinner());
	}

	static void mouse(DominoPlacementFrame f, int id, int x, int y){
		// This is the centre of square (x,y), (2x+1)/2 square widths in. floorDiv in square() maps
		// it back to x; for example, x=1 on a 3-wide board gives half the panel width.
		int px=(2*x+1)*f.panel.getWidth()/(2*f.dpGame.width), py=(2*y+1)*f.panel.getHeight()/(2*f.dpGame.height);
		f.panel.dispatchEvent(new MouseEvent(f.panel, id, 0, 0, px, py, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void frameMakesMovesFromTheMouseAndShowsTheWinner() throws Exception{
		DominoPlacementGame g=board(3, 2);
		DominoPlacementFrame f=new DominoPlacementFrame(g, 0);
		f.setBounds(0, 0, 600, 600);
		f.setVisible(true);
		g.start();
		// The events are dispatched on the event thread, where the frame's handlers run.
		SwingUtilities.invokeAndWait(() -> {
			// The press and the release fall on different squares, so place covers both at once.
			mouse(f, MouseEvent.MOUSE_PRESSED, 0, 0);
			mouse(f, MouseEvent.MOUSE_RELEASED, 1, 0);
		});
		assertEquals(0, g.field[0][0]);
		assertEquals(0, g.field[1][0]);
		// Player 1 covers (0,1) and (1,1), which leaves (2,0)-(2,1) as the only placement.
		g.requestUpdate(move(1, 0, 1, 1, 1, 1));

		//two clicks: (2,0), then (2,1)
		SwingUtilities.invokeAndWait(() -> {
			// Each press and release falls on the same square: the first picks (2,0) and the
			// second places (2,0)-(2,1).
			for(int y=0;y<2;y++){
				mouse(f, MouseEvent.MOUSE_PRESSED, 2, y);
				mouse(f, MouseEvent.MOUSE_RELEASED, 2, y);
			}
		});
		assertEquals(0, g.field[2][1]);
		// Player 1 now has no placement left, so player 0 wins.
		assertEquals(0, g.getWinner());
		// This empty task waits until the text update that update queued with invokeLater has run.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("Game over: Player 1 won.", f.commline.getText());

		BufferedImage img=new BufferedImage(f.panel.getWidth(), f.panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		f.panel.paint(img.getGraphics());
		// The two pixels lie in squares (0,0) and (0,1), which hold player 0's and player 1's
		// dominoes.
		assertEquals(Color.BLUE.getRGB(), img.getRGB(img.getWidth()/6, img.getHeight()/4));
		assertEquals(Color.RED.getRGB(), img.getRGB(img.getWidth()/6, img.getHeight()*3/4));
		f.dispose();
	}
}
