/*
 * Links key input, the game thread and the game. Key callbacks OR mapped key bits into buffers
 * under the view's lock. update() turns the buffers into one frame's pressed, released and held
 * sets, then advances the game. paint() draws the game and opens the update gate the thread waits
 * on after repainting. hideNotify and showNotify close and reopen the draw gate to pause and
 * resume the thread.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.lanvetia.race.MIDlet;

public final class GameView extends GameCanvas {
	public MIDlet midlet;
	private RaceGame game;
	
	private Gate updateLock, drawLock;
	
	private int pressedBuffer, releasedBuffer;
	private int heldKeys, pressedKeys, releasedKeys;
	
	private boolean releasePending;
	private int pendingKey;
	
	public GameView(MIDlet midlet){
		this.midlet = midlet;		
		
		game = new RaceGame(this);
		
		updateLock = GameThread.getUpdateLock();
		drawLock = GameThread.getDrawLock();
		
		releasePending = false;

	}
	
	public final synchronized void keyPressed(int keyCode){
		pressedBuffer |= DefaultFonts.mapKeyCode(keyCode);
	}
	public final void keyRepeated(int keyCode){
	}
	public final synchronized void keyReleased(int keyCode){
		releasedBuffer |= DefaultFonts.mapKeyCode(keyCode);
	}
	
	public final void paint(Graphics g){
		game.paint(g);
		// This releases the game thread, which waits on this gate after each repaint.
		updateLock.signal();
	}
	
	public final void update(long elapsedTime){
		synchronized(this){
			pressedKeys = pressedBuffer;
			releasedKeys = releasedBuffer;
			// Example: held 01, pressed 10, released 01 gives (01|10)&~01 = 10. A key pressed and
			// released within one frame counts as pressed but not as held.
			heldKeys = (heldKeys | pressedKeys) & (~releasedKeys);
			// Clearing the buffers reports each press or release in one frame only.
			pressedBuffer = 0;
			releasedBuffer = 0;
		}
		
		game.update(elapsedTime);
		
		if(releasePending){
			keyReleased(pendingKey);
			releasePending = false;
		}
	}
	
	public final void hideNotify(){
		drawLock.close(); // stop the game logic thread
		game.pause();
	}
	public final void showNotify(){
		// resume(true) runs before the gate opens, so the thread's next update sees its effect.
		game.resume(true);
		drawLock.signal(); // allow the game logic thread to run
	}
	
	/**
	 * These read the snapshot taken by the last update(), not the live key state.
	 */
	public final boolean isPressed(int KEY){ return ((pressedKeys & KEY) != 0); }
	public final boolean isReleased(int KEY){ return ((releasedKeys & KEY) != 0); }
	public final boolean isHeld(int KEY){ return ((heldKeys & KEY) != 0); }
	
	public final void saveGameData(){ if (game != null){ game.saveGameData(); } }
	public final void quit(){ midlet.destroyApp(false); }
	
	public final boolean hasPressedKeys(){
		return pressedKeys != 0;
	}

	
}
