/*
 * A widget with a set width and height that draws nothing, so it only fills space.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BlankLayer extends Widget {
	
	public BlankLayer(int width, int height){
		this.width = width;
		this.height = height;
	}
	
	public final void draw(Graphics g, int x, int y, int anchor){
	}
	
}
