import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font of the game's screens, drawn in one colour.
 * The glyph art is missing, so the phone's own font draws the text.
 */
public final class BitmapFont {

	private Font font;
	private int color;

	/** Height of one line of text */
	public int lineHeight;

	public BitmapFont(Font font, int color) {
		this.font = font;
		this.color = color;
		lineHeight = font.getHeight();
	}

	/**
	 * Draws s with its top left corner at x, y.
	 */
	public final void drawString(Graphics g, String s, int x, int y) {
		g.setFont(font);
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final int stringWidth(String s) {
		return font.stringWidth(s);
	}

	/**
	 * Puts "\n" between the words of s so that no line is wider than width;
	 * the line breaks already in s are kept.
	 */
	public final String wrapText(String s, int width) {
		StringBuffer wrapped = new StringBuffer();
		String[] paragraphs = StringUtil.split("\n", s);
		
		for (int p = 0; p < paragraphs.length; p++) {
			if (p > 0) {
				wrapped.append('\n');
			}
			
			String[] words = StringUtil.split(" ", paragraphs[p]);
			// split always returns at least one piece, so words[0] exists, and an empty paragraph
			// becomes an empty line. A word wider than width is kept whole on its own line.
			String line = words[0];
			for (int i = 1; i < words.length; i++) {
				if (stringWidth(line + " " + words[i]) > width) {
					wrapped.append(line).append('\n');
					line = words[i];
				} else {
					line += " " + words[i];
				}
			}
			wrapped.append(line);
		}
		
		return wrapped.toString();
	}

	/**
	 * Draws s wrapped to width, one line under the other, at most maxLines lines (-1 for all).
	 * @return the number of lines drawn
	 */
	public final int drawWrappedText(Graphics g, String s, int x, int y, int maxLines, int width) {
		String[] lines = StringUtil.split("\n", wrapText(s, width));
		int count = 0;
		
		// A maxLines of -1 never equals count, so every line is drawn. A maxLines of 0 draws none.
		while (count < lines.length && count != maxLines) {
			drawString(g, lines[count], x, y + count * lineHeight);
			count++;
		}
		
		return count;
	}
}
