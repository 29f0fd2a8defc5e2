import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The base of the widgets that hold other widgets. A container starts with the size of the screen.
 */
public class Container extends Component2 {

	public Vector children = new Vector();

	public Container() {
		bounds = new Rect(0, 0, Viewport.screenWidth, Viewport.screenHeight);
	}

	public void reset() {
	}

	public void tickChildren() {
	}

	public void layoutChildren() {
	}

	public void paintChildren(Graphics g) {
	}
}
