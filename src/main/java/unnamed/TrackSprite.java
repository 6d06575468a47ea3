package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrackSprite extends TrackItem {
	
	public short frameIndex = 0; // animation frame to be used
	public Image image = null; // image to be used
	
	// Coordinates of the corners and sides
	private short leftSide, topSide, rightSide, bottomSide;
	
	public TrackSprite(Rect viewport){
		super(viewport);
	}
	
	// Loads item properties
	public final void load(InputStream in){
		
		super.load(in); // load item properties
		
		// Load sprite properties
		try{
			byte[] word = new byte[2]; // buffer
			// Five 2-byte values follow the base item's data. If an exception occurs, it is logged
			// and the fields keep their previous values.
			in.read(word, 0, 2); this.frameIndex = ByteCodec.readShort(word);
			in.read(word, 0, 2); short x = ByteCodec.readShort(word); // x-coordinate of the sprite's centre
			in.read(word, 0, 2); short y = ByteCodec.readShort(word); // y-coordinate of the sprite's centre
			in.read(word, 0, 2); short width = ByteCodec.readShort(word); // width of sprite
			in.read(word, 0, 2); short height = ByteCodec.readShort(word); // height of sprite
			// For example, centre (100,50) and size 40x20 give left 80, top 40, right 120 and
			// bottom 60. With an odd size, integer division puts the extra pixel on the right or
			// bottom.
			this.leftSide = (short) (x - width / 2); this.topSide = (short) (y - height / 2);
			this.rightSide = (short) (this.leftSide + width); this.bottomSide = (short) (this.topSide + height);
		} catch (Exception ex){ Log.write("TrackSprite: Error loading sprite data!"); }
	}
	
	// Renders sprite if it is at least partially inside the viewport
	public final void draw(Graphics g, short left, short top){
		// Each edge is moved into screen space by subtracting the scroll offset before comparing
		// it with the viewport.
		if ((this.leftSide - left) > viewport.right){ return; }
		if ((this.rightSide - left) < viewport.x){ return; }
		if ((this.topSide - top) > viewport.bottom){ return; }
		if ((this.bottomSide - top) < viewport.y){ return; }
		
		g.drawImage(this.image, this.leftSide - left, this.topSide - top, Graphics.TOP | Graphics.LEFT);
	}
	
}
