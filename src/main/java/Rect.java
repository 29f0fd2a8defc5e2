/**
 * A rectangle held in shorts: the bounds of a widget and the areas of the clip stack.
 */
public class Rect {

	public short x;
	public short y;
	public short width;
	public short height;

	public Rect(int x, int y, int width, int height) {
		this.x = (short)x;
		this.y = (short)y;
		this.width = (short)width;
		this.height = (short)height;
	}

	// moves this rectangle by the origin of r, making bounds relative to r absolute
	public void shiftBy(Rect r) {
		x += r.x;
		y += r.y;
	}

	// undoes shiftBy(r)
	public void unshiftBy(Rect r) {
		x -= r.x;
		y -= r.y;
	}
}
