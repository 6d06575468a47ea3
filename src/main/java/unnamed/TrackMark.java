/*
 * A track item that adds a circular mark, whose centre and radius are read after the base item's
 * data. It can draw a number at its position relative to a camera, and it reports whether a point
 * lies strictly inside the circle.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TrackMark extends TrackItem
{
  private short x;
  private short y;
  private short radius = 0;
  private int radiusSquared;
  public boolean collected;

  public TrackMark(Rect region)
  {
    super(region);
    this.y = 0;
    this.x = 0;
    this.collected = false;
  }

  public final void load(InputStream is)
  {
    super.load(is);

    try { byte[] data = new byte[2];

      is.read(data, 0, 2);
      this.x = ByteCodec.readShort(data);

      is.read(data, 0, 2);
      this.y = ByteCodec.readShort(data);

      is.read(data, 0, 2);
      this.radius = ByteCodec.readShort(data);

      // Cached so that isNear compares squared distances without a square root.
      this.radiusSquared = (this.radius * this.radius); } catch (Exception e) {
      Log.write("TrackMark: Error loading waypoint!");
    }
  }

  public final void drawLabel(Graphics g, short camX, short camY, short number) {
    g.setColor(16776960);
    // A short appends as its decimal number, not as a character.
    g.drawString("" + number, this.x - camX, this.y - camY + DefaultFonts.smallFontHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
  }

  public final boolean isNear(short testX, short testY)
  {
    // A point must be strictly inside: with radius 5, an offset of (3, 4) gives 25, which is not
    // below 25.
    int distanceSquared = (this.x - testX) * (this.x - testX) + (this.y - testY) * (this.y - testY);

    if (distanceSquared < this.radiusSquared) return true;
    return false;
  }
}
