package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MultiLineLabel extends FontLabel {
	
	public String[] lines;
	
	public MultiLineLabel(String[] lines, Font font){
		super(font);
		this.lines = lines;
		// The size is fixed here: height is the font height times the line count, and width is the
		// widest line. A null array leaves both at their inherited values.
		if (this.lines != null){ height = this.font.getHeight() * this.lines.length;
			for (int i = 0; i < this.lines.length; i++){ int labelWidth;
				if ((labelWidth = this.font.stringWidth(this.lines[i])) > width){ width = labelWidth; }
			}
		}
	}
	
	public MultiLineLabel(String[] lines, Font font, boolean isVisible){
		super(font);
		this.lines = lines;
		if (this.lines != null){ height = this.font.getHeight() * this.lines.length;
			for (int i = 0; i < this.lines.length; i++){ int labelWidth;
				if ((labelWidth = this.font.stringWidth(this.lines[i])) > width){ width = labelWidth; }
			}
		}
		visible = isVisible;
	}
	
	public final void draw(Graphics g, int x, int y, int anchor){
		if (lines != null){
			g.setFont(font);
			// An outlineColor of -1 means plain text in color; any other value outlines it.
			if (outlineColor == -1){
				g.setColor(color);
				// lineY moves down one font height per line.
				int lineY = y, lineSpacing = font.getHeight();
				for (int i = 0; i < lines.length; i++){
					g.drawString(lines[i], x, lineY, anchor);
					lineY += lineSpacing;
				}
			} else {
				int lineY = y, lineSpacing = font.getHeight();
				for (int i = 0; i < lines.length; i++){
					drawOutlined(g, lines[i], x, lineY, anchor, color, outlineColor);
					lineY += lineSpacing;
				}
			}
		}
	}
	
	// Draws the text with a one-pixel outline in the second colour
	public final static void drawOutlined(Graphics g, String s, int x, int y, int anchor, int color, int outlineColor){
		// The four diagonal copies go first so the main text is drawn over them.
		g.setColor(outlineColor);
		g.drawString(s, x - 1, y - 1, anchor);
		g.drawString(s, x - 1, y + 1, anchor);
		g.drawString(s, x + 1, y - 1, anchor);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}
	
}
