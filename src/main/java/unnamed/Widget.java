/*
 * Base for drawable elements with a size and visibility; overlaps checks whether this widget's
 * height, placed at pointerY, meets the span from y to y + h.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
  public int width = 0;
  public int height = 0;

  public boolean visible = true;

  public final boolean overlaps(int pointerY, int y, int h)
  {
    if (pointerY >= y + h) return false;
    if (pointerY + this.height < y) return false;
    return true;
  }

  public abstract void draw(Graphics g, int x, int y, int anchor);
}
