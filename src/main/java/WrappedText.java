import javax.microedition.lcdui.Graphics;

public final class WrappedText extends Widget {
    private FontStyle font;
    private String[] lines;
    private String text;
    private boolean enabled = true;

    public WrappedText(FontStyle font, String text) {
        this.font = font;
        this.setText(text);
    }

    public final void layout() {
        if(this.font != null) {
            // Only the first two wrapped lines are ever drawn, so a multi-line text takes the full
            // screen width and exactly two line heights.
            if(this.lines.length > 1) {
                this.bounds.width = (short)Viewport.screenWidth;
                this.bounds.height = (short)(this.font.getLineHeight() << 1);
            } else {
                this.bounds.width = this.font.getTextWidth(this.text);
                this.bounds.height = this.font.getLineHeight();
            }
        }
    }

    public final void setText(String text) {
        this.text = text;
        // Font type 0 wraps with an extra argument of 8 and type 1 with 0; any other type keeps
        // the text as one line.
        if(this.font.fontType == 0) {
            this.lines = Game.instance.wrapText(text, Viewport.screenWidth, 8, 0, 0);
        } else if(this.font.fontType == 1) {
            this.lines = Game.instance.wrapText(text, Viewport.screenWidth, 0, 0, 0);
        } else {
            this.lines = new String[] {text};
        }
        this.layout();
    }

    public final void paint(Graphics graphics) {
        if(this.enabled) {
            if(this.lines.length > 1) {
                // Each line is centred on the screen width, and the pair straddles bounds.y by
                // half a line height up and down.
                this.font.drawText(graphics, this.lines[0], this.bounds.x + (Viewport.screenWidth - this.font.getTextWidth(this.lines[0]) >> 1), this.bounds.y - (this.font.getLineHeight() >> 1));
                this.font.drawText(graphics, this.lines[1], this.bounds.x + (Viewport.screenWidth - this.font.getTextWidth(this.lines[1]) >> 1), this.bounds.y + (this.font.getLineHeight() >> 1));
            } else {
                this.font.drawText(graphics, this.text, this.bounds.x, this.bounds.y);
            }
        }
    }
}
