import javax.microedition.lcdui.Graphics;

/**
 * a block of upper-case text, split into words and laid out by a TextLayout
 */
public final class TextWidget extends Component2 {
	
	private TextLayout layout = new TextLayout();
	private boolean visible = true;

	public TextWidget(int maxWidth, FontStyle font, String s) {
		// Uses a fixed value of 129 and ignores the maxWidth parameter.
		layout.maxWidth = 129;
		layout.lineHeight = font.getLineHeight();
		layout.autoWrap = false;
			
		int offset = 0;
		while (offset < s.length()) {
			if (layout.lineBreak) {
				layout.newLine(layout.words.size());
				layout.lineBreak = false;
			}

			int start = offset;
			// Both positions include the delimiter, and indexOf's -1 becomes 0 to mean not found.
			// So each word keeps its trailing space or newline.
			int spaceLen = s.indexOf(' ', start) + 1;
			int crLen = s.indexOf('\n', start) + 1;

			// Upper-casing keeps the length the same here, which the indices found above rely on.
			s = s.toUpperCase();
			// Whichever delimiter comes first ends the word. A newline ending also starts a new
			// line after this word is added.
			if (spaceLen > 0 && (spaceLen < crLen || crLen == 0)) {
				offset = spaceLen;
			} else if (crLen > 0) {
				offset = crLen;
				layout.lineBreak = true;
			} else {
				offset = s.length();
			}

			String string = s.substring(start, offset);

			WrappedText word = new WrappedText(font, string);
			layout.words.addElement(word);

			if (layout.lineBreak) {
				layout.newLine(layout.words.size());
				layout.lineBreak = false;
			}
		}
		
	}

    public final void update() {
	
		layout.bounds.x = bounds.x;
		layout.bounds.y = bounds.y;
		layout.bounds.width = bounds.width;
		layout.bounds.height = bounds.height;
		// The layout is sized from the current bounds, and then the widget takes on the measured
		// text size.
		layout.layoutText();
		bounds.width = layout.textSize.width;
		bounds.height = layout.textSize.height;

    }

	public final void draw(Graphics g) {

		if (visible) {
            layout.bounds.x = bounds.x;
            layout.bounds.y = bounds.y;
			layout.drawText(g);
		}
	}

}
