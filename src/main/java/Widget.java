import javax.microedition.lcdui.Graphics;

/**
 * The base widget: its bounds, measured by layout, drawn by paint and ticked by refreshChildren.
 * A widget starts with the size of the screen; containers give a child its bounds relative to
 * them.
 */
public class Widget {

	public Rect bounds = new Rect(0, 0, Viewport.screenWidth, Viewport.screenHeight);

	// sizes the bounds to the content
	public void layout() {
	}

	public void paint(Graphics g) {
	}

	// per-frame update
	public void refreshChildren() {
	}
}
