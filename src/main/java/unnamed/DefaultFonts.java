package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Requests the small plain and bold system fonts when the class loads; the results are not kept.
 */
public final class DefaultFonts extends GameConstants
{
  static { Font.getFont(0, 0, 8);
    Font.getFont(0, 1, 8);
  }
}
