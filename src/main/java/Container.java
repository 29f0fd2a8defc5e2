import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The base of the widgets that hold other widgets.
 */
public class Container extends Widget {

	public Vector children = new Vector();

	public void reset() {
	}

	public void tickChildren() {
	}

	public void layoutChildren() {
	}

	public void paintChildren(Graphics g) {
	}
}
