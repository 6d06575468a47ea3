package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Both constructors start with no outline colour (-1) and take height from the font. The second
 * also takes the text colour.
 */
public abstract class FontLabel extends Widget {
    public Font font;
    public int color;
    public int outlineColor;

    public FontLabel(Font font) {
        this.font = font;

        this.color = 0;
        this.outlineColor = -1;

        this.height = this.font.getHeight();
    }

    public FontLabel(Font font, int color) {
        this.font = font;

        this.color = color;
        this.outlineColor = -1;

        this.height = this.font.getHeight();
    }

    public final void setColors(int color, int outlineColor) {
        this.color = color;
        this.outlineColor = outlineColor;
    }
}
