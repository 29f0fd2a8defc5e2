/*
 * A fixed 100 by 100 component whose updateBounds and render do nothing; the Image argument is not
 * stored.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BlankComponent extends BaseComponent {
	public int width;
	public int height;

	public BlankComponent(Image image) {
		super(0);
		width = 100;
		height = 100;
	}

	public BlankComponent() {
		width = 100;
		height = 100;
	}

	public final void updateBounds() {
	}

	public final void render(Graphics graphics) {
	}
}
