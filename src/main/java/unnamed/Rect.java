/*
 * A rectangle stored in shorts. right, bottom and the halves are computed only once, in the
 * constructor.
 */
package unnamed;

public final class Rect {
	
	public short x, y, right, bottom, width, height, halfWidth, halfHeight;
	
	public Rect(short x, short y, short width, short height){
		this.x = x; this.y = y; this.width = width; this.height = height;
		this.right = (short) (this.x + this.width); this.bottom = (short) (this.y + this.height);
		// A shift right halves the value and rounds down: a width of 7 gives 3.
		this.halfWidth = (short) (this.width >> 1); this.halfHeight = (short) (this.height >> 1);
	}
}
