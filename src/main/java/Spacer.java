/*
 * Takes layout space without drawing or updating; width and height default to 100, and the image
 * argument is ignored.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * empty component that only takes up space.
 */
final class Spacer extends Component {

	public int width = 100;
	public int height = 100;

	public Spacer(Image image) {
        super(0);
	}

    public Spacer() {
    }

    public final void draw(Graphics context) {
    }

    public final void update() {
    }

}
