import javax.microedition.lcdui.Graphics;

/**
 * instances of this class are used to bundle the font types used by the
 * engine with the text widget
 */
final public class FontStyle {

    public int fontType;

    /**
     * The file is ignored. Size picks the font: 0 is small and 1 is large.
     */
    public FontStyle(String file, int size) {
        fontType = size;
    }

    public final short getLineHeight() {

        short height = 0;
        // Any other font type gets a height of 0. Width and drawing behave the same way, giving 0
        // and drawing nothing.
        if (fontType == 0) {
            // small font height
            height = Game.instance.smallFontCellHeight;
        } else if (fontType == 1) {
            // large font height
            height = Game.instance.bigFontCellHeight;
        }
        return height;
    }

    public final short getTextWidth(String string) {
        
        short width = 0;
        if (fontType == 0) {
            width = (short)Game.instance.measureText(string, 0, false);
        } else if (fontType == 1) {
            width = (short)Game.instance.measureText(string, 0, true);
        }
        return width;
        
    }

    public final void drawText(Graphics g, String string, int x, int y) {
        if (fontType == 0) {
            // Small text is drawn with the argument 12, while large text passes 0.
            Game.instance.drawText(g, string, x, y, 0, 12, 0, 0);
        } else {
            if (fontType == 1) {
                Game.instance.drawText(g, string, x, y, 0, 0, 0, 0);
            }
        }
    }

}
