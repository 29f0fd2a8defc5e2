import javax.microedition.lcdui.Graphics;

public final class TextLabel extends Widget {

	private String []lines;
	private TextStyle font;
	private String text;

	private boolean visible = true;

	/* ===========================================================================================================================*\
	| * Constructor receives the font and the text of the label.
	\* ===========================================================================================================================*/
	public TextLabel(TextStyle font, String text) {
		super();

		this.font = font;
		setText(text);
	}

	// sizes the bounds to fit the text:
	public final void updateSize() {
		if (font != null) {
	    	// Wrapped text takes the full screen width and two font heights; only the first two
	    	// lines are painted.
	    	if (lines.length > 1) {
	    		bounds.width = (short) Display.screenWidth;
	            bounds.height = (short) ((int)font.getHeight() << 1);
	    	} else {
	            bounds.width = (short)(font.measureWidth(text));
	            bounds.height = (short)(font.getHeight());
	        }
		}
	}

	public final void setText(String text) {
		this.text = text;

		// Only modes 0 and 1 wrap. Any other mode keeps the text as one line, which such a style
		// measures as 0 and does not draw. font must not be null here.
		if (font.mode == 0)
			lines = Engine.instance.wrapText( text, Display.screenWidth, 8, 0, 0 );
		else if (font.mode == 1)
			lines = Engine.instance.wrapText( text, Display.screenWidth, 0, 0, 0 );
		else
			lines = new String[] { text };
        
		updateSize();
	}

	/* ========================================================================================================================================*\
	| * draws the text; wrapped text is drawn as two centered lines.
	\* ========================================================================================================================================*/
	public final void paint(Graphics g) {

		if (!visible) return;	
	  
	    if (lines.length > 1) {
	    	// Each line is centred across the screen width, half a font height above and below
	    	// bounds.y.
	    	font.drawText( g, lines[0], bounds.x + ((Display.screenWidth - font.measureWidth(lines[0])) >> 1), bounds.y - (font.getHeight() >> 1) );
	    	font.drawText( g, lines[1], bounds.x + ((Display.screenWidth - font.measureWidth(lines[1])) >> 1), bounds.y + (font.getHeight() >> 1) );
	    	return;
	    }

		font.drawText(g, text, bounds.x, bounds.y);
	}
}
