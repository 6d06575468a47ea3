/*
 * Draws a string in one font and color with a filled block cursor at character index cursor, and
 * update toggles that cursor each time accumulated time reaches the interval.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class BlinkingText extends FontLabel 
{
      public String text;
      public int blinkTimer;
      public boolean cursorVisible;
      
      private int blinkInterval;

      public int cursor;
      
      public BlinkingText(String s, Font f, int c, int _interval)  {
          super(f, c);

          text = s;
          // Width is measured once here, and draw uses it to turn RIGHT or HCENTER anchors into a
          // left edge for the cursor.
          width = font.stringWidth(text);

          blinkInterval = _interval;
          blinkTimer = 0;
          cursorVisible = true;

          cursor = 0;
      }

      public final void draw(final Graphics g, final int originX, final int originY, final int flags) 
      {
          g.setFont(font);
          g.setColor(color);
          g.drawString(text, originX, originY, flags);

          if ( cursorVisible ) {
              int xAdj = 0;
              int yAdj = 0;
              // The cursor is placed from the text's left and top edges, so the anchor is undone
              // first; RIGHT at originX 100 with width 40 puts the text start at 60.
              if ((flags & Graphics.RIGHT) != 0) xAdj = -width;
              if ((flags & Graphics.HCENTER) != 0) xAdj = -width / 2;
              if ((flags & Graphics.BOTTOM) != 0) yAdj = -height;
              if ((flags & Graphics.VCENTER) != 0) yAdj = -height / 2;
              
              // cursor must lie in 0..text.length() for substring to succeed.
              int cursorX = originX + font.stringWidth(text.substring(0, cursor)) + xAdj;
              int cursorWidth;
              // At the end of the text there is no character under the cursor, so the block takes
              // the width of 'w'.
              if(cursor < 0 || cursor >= text.length()) cursorWidth = font.charWidth('w'); 
              else cursorWidth = font.charWidth(text.charAt(cursor));

              g.fillRect(cursorX, originY + yAdj, cursorWidth, height);
          }
      }
      
      public void update(final long deltaT)
      {
        blinkTimer = (int)( blinkTimer + deltaT );
        // The timer restarts at zero instead of subtracting the interval, so any overshoot in that
        // frame is dropped.
        if ( blinkTimer >= blinkInterval ) {
            blinkTimer = 0;
            cursorVisible = !cursorVisible;
        }
      }
}
