public abstract class Viewport {
	public static Rect viewport;
	public static int screenWidth;
	public static int screenHeight;

	public static void setViewport(int width, int height) {
		viewport = new Rect(0, 0, width, height);
		screenWidth = width;
		screenHeight = height;
	}

	// saves the current viewport and narrows it to its intersection with clip
	public static void pushClip(Rect clip) {
		clipStack[stackDepth].x = viewport.x;
		clipStack[stackDepth].y = viewport.y;
		clipStack[stackDepth].width = viewport.width;
		clipStack[stackDepth].height = viewport.height;
		int clipRight = clip.x + clip.width;
		int clipBottom = clip.y + clip.height;
		int viewRight = viewport.x + viewport.width;
		int viewBottom = viewport.y + viewport.height;
		viewport.x = clip.x > viewport.x ? clip.x : viewport.x;
		viewport.y = clip.y > viewport.y ? clip.y : viewport.y;
		// The cast to short follows the Rect field width; sizes above 32767 would wrap.
		viewport.width = (short) ((clipRight < viewRight ? clipRight : viewRight) - viewport.x);
		viewport.height = (short) ((clipBottom < viewBottom ? clipBottom : viewBottom) - viewport.y);
		stackDepth++;
	}

	// restores the viewport saved by the last pushClip
	public static void popClip() {
		// A pop with nothing pushed does nothing, so an extra pop leaves the viewport unchanged.
		if (stackDepth > 0) {
			stackDepth--;
			viewport.x = clipStack[stackDepth].x;
			viewport.y = clipStack[stackDepth].y;
			viewport.width = clipStack[stackDepth].width;
			viewport.height = clipStack[stackDepth].height;
		}
	}

	private static int stackCapacity = 5;
	public static Rect[] clipStack = new Rect[stackCapacity];
	private static int stackDepth = 0;
}
