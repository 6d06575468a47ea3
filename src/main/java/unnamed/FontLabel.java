package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Both constructors start posY at -1 and take height from the font. The second stores the
 * alignment in posX.
 */
public abstract class FontLabel extends Widget {
    public Font font;
    public int posX;
    public int posY;

    public FontLabel(Font font) {
        this.font = font;

        this.posX = 0;
        this.posY = -1;

        this.height = this.font.getHeight();
    }

    public FontLabel(Font font, int aligment) {
        this.font = font;

        this.posX = aligment;
        this.posY = -1;

        this.height = this.font.getHeight();
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }
}
