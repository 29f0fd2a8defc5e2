/*
 * A base component with an empty updateBounds and a render that only prints a stack trace of a
 * freshly thrown exception.
 */
import javax.microedition.lcdui.Graphics;

public class BaseComponent extends Component {
	private int flags;
	private SpriteSheet spriteSheet;

	public BaseComponent() {
		flags = 0;
	}

	public BaseComponent(int z) {
		spriteSheet = null;
		flags = 0;
	}

	public void updateBounds() {
	}

	public void render(Graphics graphics) {
		try {
			throw new Exception();
		} catch (Exception error) {
			error.printStackTrace();
		}
	}
}
