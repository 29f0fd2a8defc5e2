/*
 * Draws a sky colour and scrolling scenery behind the tile map from the "wave" and "layer" sheets
 * of /background.is. The constructor registers the object as the static instance and sets
 * horizonOffset. renderBackground advances the wave animation by accumulated GameHost.deltaTime,
 * fills the screen with a colour blended by the map's vertical offset, and tiles three strips at
 * rising depths so nearer strips scroll faster. renderSky paints that blended colour below a
 * clamped line.
 */
import javax.microedition.lcdui.Graphics;

final class ParallaxBackground {
	public static int horizonOffset = 0;
	public static ParallaxBackground instance = null;
	private ResourceFile resources;
	private SpriteSheet layer;
	private SpriteSheet wave;
	private TileMap viewport;
	private int waveIndex;
	private int waveTimer;
	private static int wavePeriod = 8192;
	private int shade;
	private int layerScroll;

	public ParallaxBackground() {
		this.waveIndex = 0;
		this.waveTimer = 0;
		this.shade = 0;
		this.layerScroll = 0;
		// An existing instance only causes a printed stack trace; the new object still replaces
		// it.
		if (instance != null) {
			try {
				throw new Exception();
			} catch (Exception error) {
				error.printStackTrace();
			}
		}
		instance = this;
		// For a 320-pixel clip height, (160 - 92) << 12 = 278528, so horizonOffset is -278528.
		horizonOffset = -(((ClipStack.height >> 1) - 92) << 12);
		resources = new ResourceFile("/background.is", true, false);
		wave = resources.getSheet("wave");
		layer = resources.getSheet("layer");
		if (layer == null) {
			try {
				throw new Exception();
			} catch (Exception error) {
				error.printStackTrace();
			}
		}

		if (wave == null) {
			try {
				throw new Exception();
			} catch (Exception error) {
				error.printStackTrace();
			}
		}
	}

	private void drawLayer(Graphics graphics, SpriteSheet sheet, int index, int verticalOffset, int depth) {
		// horizontal map offset in 16.16 fixed point, scaled by the layer depth and truncated back to pixels
		int vx = viewport.mapOffsetX < 0 ? -(-viewport.mapOffsetX << 16) : viewport.mapOffsetX << 16;
		int scaled = ((vx ^ depth) & 0x8000000) != 0 ? -(int) ((long) -vx * depth >> 16)
				: (int) ((long) vx * depth >> 16);
		int scroll = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
		// Example: mapOffsetX -200 at depth 0.15 (9830) gives scaled -1966000 and scroll -29; with
		// a getFrameX step of 64 the first strip starts at -29 % 64 - 64 = -93, and 240 / 64 + 3 =
		// 6 strips follow every 62 pixels, overlapping by 2 to cover drawClipped's trimmed border.
		int stripLeft = scroll % sheet.getFrameX(index) - sheet.getFrameX(index);
		int stripY = viewport.mapOffsetY + verticalOffset;
		int stripRepeat = ClipStack.width / sheet.getFrameX(index) + 3;
		for (int stripIndex = 0; stripIndex < stripRepeat; stripIndex++) {
			sheet.drawClipped(graphics, index, (stripLeft + stripIndex * (sheet.getFrameX(index) - 2)), stripY);
		}
	}

	final void renderBackground(Graphics graphics) {
		viewport = World.tileMap;
		int width = ClipStack.width;
		int height = ClipStack.height;
		waveTimer += GameHost.deltaTime;
		// Steps one wave frame per 8192 units of deltaTime and wraps the index into
		// 0..frameCount-1, so with four frames 4 becomes 0; an empty wave sheet only prints a
		// stack trace.
		if (waveTimer > wavePeriod) {
			waveTimer -= wavePeriod;
			waveIndex++;
			if (0 > this.wave.frameCount - 1) {
				try {
					throw new Exception();
				} catch (Exception error) {
					error.printStackTrace();
				}
			}
			while (waveIndex < 0) {
				waveIndex += (this.wave.frameCount - 1 + 1);
			}
			while (waveIndex > this.wave.frameCount - 1) {
				waveIndex -= (this.wave.frameCount - 1 + 1);
			}
		}
		int maxOffset = viewport.pixelHeights[0];
		// shade is 0 at mapOffsetY 0 and reaches 65536 as the offset nears -pixelHeights[0];
		// offset -100 over height 400 gives 16384.
		shade = -65536 * viewport.mapOffsetY / maxOffset;
		shade = ((shade < 0) ? 0 : ((shade > 65536) ? 65536 : shade));
		graphics.setColor(blendColor(shade, 0xFF1798CF, 0xFF010329));
		graphics.fillRect(0x0, 0x0, width, height);
		if (viewport.tileSetCount > 1) {
			viewport.drawParallaxLayer(graphics, 1, 80, 80);
		}
		layerScroll += GameHost.deltaTime;
		while (layerScroll < 0) {
			layerScroll += 1048577;
		}

		while (layerScroll > 1048576) {
			layerScroll -= 1048577;
		}

		drawLayer(graphics, layer, 0, 0, FixedMath.parseFixed("0.15"));
		int verticalOffset = 0;
		// Each strip sits below the previous one by its getFrameY value, less 2 after the first.
		verticalOffset += (layer.getFrameY(0) - 2);
		drawLayer(graphics, layer, 1, verticalOffset, FixedMath.parseFixed("0.35"));
		verticalOffset += layer.getFrameY(1);
		drawLayer(graphics, this.wave, waveIndex, verticalOffset, FixedMath.parseFixed("0.65"));
	}

	final void renderSky(Graphics graphics) {
		TileMap tileMap = World.tileMap;
		shade = -65536 * tileMap.mapOffsetY / tileMap.pixelHeights[0];
		shade = ((shade < 0) ? 0 : ((shade > 65536) ? 65536 : shade));
		int color = blendColor(shade, 0xFF1798CF, 0xFF010329) & 0x3FFFFFFF;
		// The fill starts 192 pixels plus the vertical map offset down, clamped to 0..192; an
		// offset of -50 starts it at 142.
		int height = 192 + tileMap.mapOffsetY;
		height = ((height < 0) ? 0 : ((height > 192) ? 192 : height));
		graphics.setColor(color);
		graphics.fillRect(0x0, height, ClipStack.width, ClipStack.height - height);
	}

	/**
	 * Moves each channel from `from` toward `to` by factor / 65536, truncating toward zero: factor
	 * 16384 from 0xFF1798CF to 0xFF010329 gives red 23-5=18, green 152-37=115 and blue 207-41=166,
	 * so 0xFF1273A6.
	 */
	public static final int blendColor(int factor, int from, int to) {
		int deltaR = ((to >> 16 & 0xFF) - (from >> 16 & 0xFF));
		int deltaG = ((to >> 8 & 0xFF) - (from >> 8 & 0xFF));
		int deltaB = ((to & 0xFF) - (from & 0xFF));
		// each channel delta is scaled by the 16.16 factor and truncated back to an integer
		int fixedR = deltaR < 0 ? -(-deltaR << 16) : deltaR << 16;
		int scaledR = ((fixedR ^ factor) & 0x8000000) != 0 ? -(int) ((long) -fixedR * factor >> 16)
				: (int) ((long) fixedR * factor >> 16);
		int r = ((scaledR < 0 ? -(-scaledR >> 16) : scaledR >> 16) + (from >> 16 & 0xFF)) & 0xFF;
		int fixedG = deltaG < 0 ? -(-deltaG << 16) : deltaG << 16;
		int scaledG = ((fixedG ^ factor) & 0x8000000) != 0 ? -(int) ((long) -fixedG * factor >> 16)
				: (int) ((long) fixedG * factor >> 16);
		int g = ((scaledG < 0 ? -(-scaledG >> 16) : scaledG >> 16) + (from >> 8 & 0xFF)) & 0xFF;
		int fixedB = deltaB < 0 ? -(-deltaB << 16) : deltaB << 16;
		int scaledB = ((fixedB ^ factor) & 0x8000000) != 0 ? -(int) ((long) -fixedB * factor >> 16)
				: (int) ((long) fixedB * factor >> 16);
		int b = ((scaledB < 0 ? -(-scaledB >> 16) : scaledB >> 16) + (from & 0xFF)) & 0xFF;
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}
}
