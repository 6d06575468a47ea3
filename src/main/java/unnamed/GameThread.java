package unnamed;

public final class GameThread extends Thread {
	private GameView canvas;
	
	private static final Gate updateLock = new Gate(false); // signalled by the canvas once a frame has been painted
	private static final Gate drawLock = new Gate(false); // open while the canvas is shown
	
	private long lastFrameTime, frameTime;
	private final static int MAX_FRAME_RATE = 50;
	/**
	 * 1000 / 50 = 20 ms, the shortest frame allowed.
	 */
	private final static int MIN_FRAME_TIME = 1000 / MAX_FRAME_RATE;
	
	public GameThread(GameView canvas){
		this.canvas = canvas;
	}
	
	public final void run(){
		for (;;){
			drawLock.awaitSignal();
			long now = System.currentTimeMillis();
			// lastFrameTime starts at 0, so the first frame's elapsed time is the whole clock
			// value.
			frameTime = now - lastFrameTime;
			if (frameTime >= MIN_FRAME_TIME){
				// Store the current time value and remember how long the frame took to process.
				lastFrameTime = now;
				canvas.update(frameTime);
				// Wait until the canvas is shown.
				drawLock.awaitSignal();
				// Closing 'updateLock' makes us wait below
				// until the canvas has painted the frame.
				updateLock.close();
				canvas.repaint();
				// Wait for the signal from the canvas paint() event.
				updateLock.awaitSignal();
			} else {
				// Wait for the rest of the minimum frame time.
				try{ updateLock.waitFor(MIN_FRAME_TIME - frameTime); } catch (Exception e){ Log.write("Thread waitTimeForce : " + e); }
			}
		}
	}

	public static final Gate getUpdateLock(){ return(updateLock); }
	public static final Gate getDrawLock(){ return(drawLock); }
	
}
