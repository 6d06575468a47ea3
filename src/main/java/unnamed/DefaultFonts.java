/*
 * Requests the small plain and small bold system fonts once, when the class is first initialized.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class DefaultFonts extends GameConstants
{
  static { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  }
}
