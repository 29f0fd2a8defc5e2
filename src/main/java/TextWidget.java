/*
 * Turns a string into a TextFlow of WrappedText words with line breaks, spaced by the font's line
 * height. The constructor builds the word list once. update pushes the widget bounds into the
 * flow, lays it out and takes back the content size. draw moves the flow to the widget position
 * and paints it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * a block of upper-case text, split into words and laid out by a TextFlow
 */
public final class TextWidget extends Widget {
	
	private TextFlow layout = new TextFlow();
	private boolean visible = true;

	public TextWidget(int maxWidth, FontStyle font, String s) {
		layout.alignment = 129;
		layout.lineSpacing = font.getLineHeight();
		layout.laidOut = false;
			
		int offset = 0;
		// Each word runs up to and including the first space or newline; a word ending in a
		// newline is followed by a break. "hi there\nyo" gives "HI ", "THERE\n", a break, then
		// "YO".
		while (offset < s.length()) {
			if (layout.breakPending) {
				layout.addLineBreak(layout.children.size());
				layout.breakPending = false;
			}

			int start = offset;
			int spaceEnd = s.indexOf(' ', start) + 1;
			int newlineEnd = s.indexOf('\n', start) + 1;

			s = s.toUpperCase();
			if (spaceEnd > 0 && (spaceEnd < newlineEnd || newlineEnd == 0)) {
				offset = spaceEnd;
			} else if (newlineEnd > 0) {
				offset = newlineEnd;
				layout.breakPending = true;
			} else {
				offset = s.length();
			}

			String string = s.substring(start, offset);

			WrappedText word = new WrappedText(font, string);
			layout.children.addElement(word);

			if (layout.breakPending) {
				layout.addLineBreak(layout.children.size());
				layout.breakPending = false;
			}
		}
		
	}

    /**
     * Width and height are replaced by the laid-out content size, so later calls lay out within
     * the shrunken box.
     */
    public final void update() {
	
		layout.bounds.x = bounds.x;
		layout.bounds.y = bounds.y;
		layout.bounds.width = bounds.width;
		layout.bounds.height = bounds.height;
		layout.layout();
		bounds.width = layout.contentRect.width;
		bounds.height = layout.contentRect.height;

    }

	public final void draw(Graphics g) {

		if (visible) {
            layout.bounds.x = bounds.x;
            layout.bounds.y = bounds.y;
			layout.paint(g);
		}
	}

}
