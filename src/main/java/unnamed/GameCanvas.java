package unnamed;

import javax.microedition.lcdui.Canvas;

/**
* Canvas in full screen mode.
*/
public abstract class GameCanvas extends Canvas
{	
	public GameCanvas()
	{
		// Set here so every subclass canvas is full screen from construction.
		setFullScreenMode(true);			
	}
}
