/*
 * Holds packed frame rectangles for sprites cut from one or more images and draws them with
 * Graphics.drawRegion. init sizes the short table and image slots, setFrame fills one frame
 * record, and names gathers image names that loadImages resolves into frames by the same index,
 * while frameIndex, when present, maps each frame to its image. Every draw method skips a frame
 * whose image is missing; drawClipped clips and drawFrame culls against Viewport's viewport, and
 * drawFrameAt draws without either.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	public static boolean loggingEnabled;
	public Vector names;
	public int frameCount;
	private short[] frameData;
	private byte format;
	private byte stride;
	public byte[] frameIndex;
	public Image[] frames;
	private static int[] clipRect;
	private static int[] clipBuffer;

	public SpriteSheet() {
		this.names = new Vector();
	}

	/**
	 * Bit 0x2 of format selects the 8-short record (x, y, regionWidth, regionHeight, offsetX,
	 * offsetY, width, height) over the 4-short one (x, y, width, height). frameIndex is made only
	 * for more than one image, so otherwise getImage uses image 0 for every frame.
	 */
	public final void init(byte format, int frameCount, int imageCount) {
		this.format = format;
		this.frameCount = frameCount;
		this.stride = (byte) ((this.format & 0x2) != 0x0 ? 8 : 4);
		this.frameData = new short[this.frameCount * this.stride];
		if (imageCount > 1) {
			this.frameIndex = new byte[this.frameCount];
		}
		this.frames = new Image[imageCount];
	}

	/**
	 * In the 4-short layout frame width and region width share slot 2, so both getters return the
	 * same value.
	 */
	public final short getFrameWidth(int index) {
		if ((this.format & 0x2) != 0x0) {
			return this.frameData[index * this.stride + 6];
		}
		return this.frameData[index * this.stride + 2];
	}

	public final short getFrameHeight(int index) {
		if ((this.format & 0x2) != 0x0) {
			return this.frameData[index * this.stride + 7];
		}
		return this.frameData[index * this.stride + 3];
	}

	private short readX(int index) {
		return this.frameData[index * this.stride];
	}

	private short readY(int index) {
		return this.frameData[index * this.stride + 1];
	}

	public final short getRegionWidth(int index) {
		return this.frameData[index * this.stride + 2];
	}

	public final short getRegionHeight(int index) {
		return this.frameData[index * this.stride + 3];
	}

	private short getOffsetX(int index) {
		if ((this.format & 0x2) != 0x0) {
			return this.frameData[index * this.stride + 4];
		}
		return 0;
	}

	private short getOffsetY(int index) {
		if ((this.format & 0x2) != 0x0) {
			return this.frameData[index * this.stride + 5];
		}
		return 0;
	}

	/**
	 * Offsets and region size are kept only in the 8-short layout; in the 4-short layout they are
	 * dropped and width and height fill slots 2 and 3.
	 */
	public final void setFrame(int index, int x, int y, int width, int height, int offsetX, int offsetY, int regionWidth, int regionHeight) {
		if ((0x2 & this.format) != 0x0) {
			this.frameData[index * this.stride + 0] = (short) x;
			this.frameData[index * this.stride + 1] = (short) y;
			this.frameData[index * this.stride + 4] = (short) offsetX;
			this.frameData[index * this.stride + 5] = (short) offsetY;
			this.frameData[index * this.stride + 2] = (short) regionWidth;
			this.frameData[index * this.stride + 3] = (short) regionHeight;
			this.frameData[index * this.stride + 6] = (short) width;
			this.frameData[index * this.stride + 7] = (short) height;
			return;
		}
		this.frameData[index * this.stride + 0] = (short) x;
		this.frameData[index * this.stride + 1] = (short) y;
		this.frameData[index * this.stride + 2] = (short) width;
		this.frameData[index * this.stride + 3] = (short) height;
	}

	/**
	 * A duplicate name returns its existing index, so each distinct name gets one slot; lookup is
	 * a linear equals scan.
	 */
	public final int internName(String name) {
		int index;
		if ((index = findName(name)) == -1) {
			index = this.names.size();
			this.names.addElement(name);
		}
		return index;
	}

	public final int findName(String name) {
		for (int i = 0; i < this.names.size(); i++) {
			if (((String) this.names.elementAt(i)).equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private Image getImage(int index) {
		if (this.frameIndex == null) {
			return this.frames[0];
		}
		return this.frames[this.frameIndex[index]];
	}

	public final void unloadImages() {
		if (this.frames == null) {
			try {
				throw new Exception();
			} catch (Exception error) {
				error.printStackTrace();
			}
		}
		for (int i = 0; i < this.frames.length; i++) {
			this.frames[i] = null;
		}
	}

	public final void loadImages() {
		if (this.frames == null) {
			try {
				throw new Exception();
			} catch (Exception error) {
				error.printStackTrace();
			}
		}
		// Name i fills frames[i], so names must not outnumber the slots init made; filled slots
		// are kept, so a repeat call loads only what unloadImages cleared. Each name is looked up
		// with a leading slash.
		for (int i = 0; i < this.names.size(); i++) {
			String entry = (String) this.names.elementAt(i);
			if (this.frames[i] == null) {
				this.frames[i] = ImageSetLoader.findImage("/" + entry);
			}
		}
	}

	/**
	 * Clamps the frame to its image and the viewport: with viewport (0,0,240,320), a 50x20 frame
	 * at source (10,0) in a 100x100 image drawn at (-5,10) gives start (0,10), right edge
	 * min(45,240)=45 and bottom 30, so 45x20, and drawRegion copies 43x18 from source (16,1) to
	 * (0,10).
	 */
	public final void drawClipped(Graphics graphics, int index, int x, int y) {
		if (getImage(index) == null) {
			return;
		}
		if ((0x2 & this.format) != 0x0) {
			x += getOffsetX(index);
			y += getOffsetY(index);
		}
		// clipRect and clipBuffer are static, shared by every sheet and overwritten on each call.
		clipRect[0] = Viewport.viewport.x;
		clipRect[1] = Viewport.viewport.y;
		clipRect[2] = Viewport.viewport.width;
		clipRect[3] = Viewport.viewport.height;
		clipBuffer[0] = ((x > clipRect[0]) ? x : clipRect[0]);
		clipBuffer[1] = ((y > clipRect[1]) ? y : clipRect[1]);
		int maxX = ((readX(index) + getRegionWidth(index) < getImage(index).getWidth()) ? (readX(index) + getRegionWidth(index))
				: getImage(index).getWidth());
		int maxY = ((readY(index) + getRegionHeight(index) < getImage(index).getHeight()) ? (readY(index) + getRegionHeight(index))
				: getImage(index).getHeight());
		maxX -= readX(index);
		maxY -= readY(index);
		maxX = ((x + maxX < clipRect[0] + clipRect[2]) ? (x + maxX) : (clipRect[0] + clipRect[2]));
		maxY = ((y + maxY < clipRect[1] + clipRect[3]) ? (y + maxY) : (clipRect[1] + clipRect[3]));
		clipBuffer[2] = maxX - clipBuffer[0];
		clipBuffer[3] = maxY - clipBuffer[1];
		// a one-pixel border of the frame is left out of the drawn region
		if (clipBuffer[2] > 1 && clipBuffer[3] > 1) {
			graphics.drawRegion(getImage(index), readX(index) + (clipBuffer[0] - x) + 1,
					readY(index) + (clipBuffer[1] - y) + 1, clipBuffer[2] - 2, clipBuffer[3] - 2, 0, clipBuffer[0],
					clipBuffer[1], Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws only when the region overlaps the area starting at the viewport's x and y and spanning
	 * screenWidth by screenHeight; the anchor argument goes to drawRegion's transform position,
	 * with 0 as its anchor.
	 */
	public final void drawFrame(Graphics graphics, int index, int x, int y, int anchor) {
		if (getImage(index) == null) {
			return;
		}
		if ((0x2 & this.format) != 0x0) {
			x += getOffsetX(index);
			y += getOffsetY(index);
		}
		short frameWidth = getRegionWidth(index);
		short frameHeight = getRegionHeight(index);
		if (x + frameWidth > Viewport.viewport.x && x - Viewport.viewport.x < Viewport.screenWidth
				&& y + frameHeight > Viewport.viewport.y && y - Viewport.viewport.y < Viewport.screenHeight) {
			graphics.drawRegion(getImage(index), readX(index), readY(index), getRegionWidth(index), getRegionHeight(index), anchor,
					x, y, 0);
		}
	}

	/**
	 * The same draw as drawFrame, without format offsets or culling.
	 */
	public final void drawFrameAt(Graphics graphics, int index, int x, int y, int anchor) {
		if (getImage(index) == null) {
			return;
		}
		graphics.drawRegion(getImage(index), readX(index), readY(index), getRegionWidth(index), getRegionHeight(index), anchor, x, y,
				0);
	}

	static {
		SpriteSheet.clipRect = new int[4];
		SpriteSheet.clipBuffer = new int[4];
		SpriteSheet.loggingEnabled = false;
	}
}
