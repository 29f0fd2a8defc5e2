/*
 * Routes text metrics and drawing for two font types to GameHost.resourceManager: type 0 uses the
 * small ascent and measureText with false, type 1 the large ascent and true. The name argument is
 * ignored, and any other type measures 0 and draws nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class FontWrapper {
	public int fontType;

	public FontWrapper(String name, int style) {
		fontType = style;
	}

	public final short getAscent() {
		short ascent = 0;
		if (fontType == 0) {
			ascent = (short) GameHost.resourceManager.smallAscent;
		} else if (fontType == 1) {
			ascent = (short) GameHost.resourceManager.largeAscent;
		}
		return ascent;
	}

	public final short stringWidth(String text) {
		short width = 0;
		if (fontType == 0) {
			width = (short) GameHost.resourceManager.measureText(text, 0, false);
		} else if (fontType == 1) {
			width = (short) GameHost.resourceManager.measureText(text, 0, true);
		}
		return width;
	}

	public final void drawString(Graphics graphics, String text, int x, int y) {
		if (fontType == 0) {
			GameHost.resourceManager.drawText(graphics, text, x, y, 0, 0x0c, 0, 0);
		} else if (fontType == 1) {
			GameHost.resourceManager.drawText(graphics, text, x, y, 0, 0, 0, 0);
		}
	}
}
