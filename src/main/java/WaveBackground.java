/*
 * Draws the scrolling sea backdrop for gameplay. It fills a sky colour blended from the camera's
 * vertical position, adds an optional parallax layer from the world, two repeating scenery strips
 * and an animated wave strip, and scrolls each strip horizontally at its own fraction of the
 * camera offset. The constructor loads the background image set and records itself in a static
 * instance. render and renderSky read the camera from GameplayScreen.world, so it must exist
 * before they are called.
 */
import javax.microedition.lcdui.Graphics;

final class WaveBackground {

    /**
     * Set by the constructor to minus (half the screen height minus 92) shifted left by 12; a
     * 320-pixel screen gives -278528.
     */
    public static int horizonOffset = 0;

	private ImageSetLoader imageSet;
    private SpriteSheet layerSeq;
    private SpriteSheet waveSeq;
    private TileMap camera;
	/**
	 * The constructor prints a stack trace if an instance already exists, then replaces it.
	 */
	public static WaveBackground instance = null;
	private int skyLevel = 0;

	public WaveBackground() {

        if (instance != null) {
            try {
                throw new Exception();
            }
            catch (Exception e) {
            	e.printStackTrace();
            }
        }
		instance = this;
        instance.horizonOffset = -(((Viewport.screenHeight >> 1) - 92) << 12);
		imageSet = new ImageSetLoader("/background.is", true, false);

        instance.waveSeq = instance.imageSet.getSequence("wave");
        instance.layerSeq = instance.imageSet.getSequence("layer");
        if (instance.layerSeq == null) {
        	try {
        		throw new Exception();
        	}
        	catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        if (instance.waveSeq == null) {
        	try {
        		throw new Exception();
        	}
        	catch (Exception e) {
        		e.printStackTrace();
        	}
        }

	}

	// Interval for wave animation
	private static int waveInterval = 8192;
	/**
	 * waveInterval 8192 is 0.125 in 16.16 units of Game.frameSpeed; each time waveTimer passes it,
	 * the wave frame advances by one.
	 */
	private int waveIndex = 0;
	private int waveTimer = 0;

    private int scrollPhase = 0;
    /**
     * Scales mapOffsetX by the 16.16 parallax ratio to whole pixels, takes it modulo the frame
     * width and shifts one width left so the first tile starts off screen. Tiles step by width
     * minus 2, so neighbours overlap two pixels, and screen width divided by frame width plus
     * three tiles cover the screen. With mapOffsetX -100, ratio 0.15 and a 64-pixel frame, x is
     * -14, then -78.
     */
    private void drawLayer(Graphics g, SpriteSheet layer, int frame, int screenY, int parallaxRatio) {
        int x;
        x = (((camera.mapOffsetX < 0 ? -(-camera.mapOffsetX << 16): camera.mapOffsetX << 16) ^ parallaxRatio) & 1 << 27) != 0 ? -(int)(-(camera.mapOffsetX < 0 ?    -(-camera.mapOffsetX << 16): camera.mapOffsetX << 16 ) * (long)parallaxRatio >> 16) : (int)((camera.mapOffsetX < 0 ?    -(-camera.mapOffsetX << 16): camera.mapOffsetX << 16 ) * (long)parallaxRatio >> 16);
        x = (x < 0 ? -(-x >> 16): x >> 16) % layer.getFrameWidth(frame) - layer.getFrameWidth(frame);

        screenY += camera.mapOffsetY;
        int tiles = Viewport.screenWidth / layer.getFrameWidth(frame) + 3;
        for (int i = 0; i < tiles; i++) {
            layer.drawClipped(g, frame, x + i * (layer.getFrameWidth(frame) - 2), screenY);
        }
    }

	final void render( Graphics g ) {
		camera = GameplayScreen.world;
        int width = Viewport.screenWidth;
        int height = Viewport.screenHeight;
		// Update wave animation
		waveTimer += Game.frameSpeed;
		// Subtracting the interval keeps leftover time, and the loops wrap waveIndex into 0 to
		// frameCount-1.
		if (waveTimer > waveInterval) {
			waveTimer -= waveInterval;
			waveIndex++;
            if (0 > waveSeq.frameCount - 1) {
            	try {
                    throw new Exception();
            	}
            	catch (Exception e) {
            		e.printStackTrace();
            	}
            }
			while (waveIndex < 0) {
				waveIndex += (waveSeq.frameCount - 1) + 1;
			}
			while (waveIndex > waveSeq.frameCount - 1) {
				waveIndex -= (waveSeq.frameCount - 1) + 1;
			}
		}
		
		// draw the flat background
        skyLevel = (-65536 * GameplayScreen.world.mapOffsetY / GameplayScreen.world.pixelHeights[0]);
		skyLevel = skyLevel < 0? 0: skyLevel > 65536? 65536: skyLevel;
        g.setColor(blend(skyLevel, 0xFF1798CF, 0xFF010329));
        g.fillRect( 0, 0, width, height );

		if (camera.tileSetCount > 1) {
			camera.drawParallaxLayer(g, 1, 80, 80);
		}
        
        scrollPhase += Game.frameSpeed;
        while (scrollPhase < 0) {
        	scrollPhase += 1048577;
        }
        while (scrollPhase > 1048576) {
        	scrollPhase -= 1048577;
        }

        // Strips stack downward: frame 0 at 0, frame 1 starting two pixels before frame 0 ends,
        // and the wave directly under frame 1, so changing a frame height moves every strip below
        // it.
        drawLayer( g, layerSeq, 0, 0, FixedPoint.parse("0.15"));
        drawLayer( g, layerSeq, 1,  0 + (layerSeq.getFrameHeight(0) - 2), FixedPoint.parse("0.35"));

        // draw the wave
        drawLayer( g, waveSeq, waveIndex, (0 + (layerSeq.getFrameHeight(0) - 2)) + layerSeq.getFrameHeight(1), FixedPoint.parse("0.65") );

	}

/**
 * fills the screen below the horizon line with the sky colour
 */
	final void renderSky( Graphics g ) {
		TileMap camera = GameplayScreen.world;
        skyLevel = (-65536 * camera.mapOffsetY / camera.pixelHeights[0]);
		skyLevel = skyLevel < 0? 0: skyLevel > 65536? 65536: skyLevel;

		// draw the flat background
        int c = blend(skyLevel, 0xFF1798CF, 0xFF010329) & 0x3FFFFFFF;

        // The fill runs from the horizon, 192 plus mapOffsetY clamped to 0..192, down to the
        // screen bottom; the mask clears the top two alpha bits of the colour.
        int h = (192 + camera.mapOffsetY < 0? 0: 192 + camera.mapOffsetY > 192? 192: 192 + camera.mapOffsetY);
        g.setColor(c);
        g.fillRect( 0, h, Viewport.screenWidth, Viewport.screenHeight - h );
	}

	/**
	 * Interpolates each channel linearly from col0 at ratio 0 to col1 at ratio 65536, with alpha
	 * forced opaque. At ratio 32768, red going from 0x17 toward 0x01 has a difference of -22,
	 * scaled to -11, giving 0x0C.
	 */
	public static final int blend(int fixedRatio, int col0, int col1) {
		int i = (col1 >> 16 & 0xFF) - (col0 >> 16 & 0xFF);
		int t = (col1 >> 8  & 0xFF) - (col0 >> 8  & 0xFF);
		int k = (col1       & 0xFF) - (col0       & 0xFF);

		// channel differences scaled by the 16.16 ratio
		int fi = i < 0? -(-i << 16): i << 16;
		int r = ((fi ^ fixedRatio) & 0x8000000) != 0? -(int)((long)-fi * fixedRatio >> 16): (int)((long)fi * fixedRatio >> 16);
		r = r < 0? -(-r >> 16): r >> 16;
		int ft = t < 0? -(-t << 16): t << 16;
		int g = ((ft ^ fixedRatio) & 0x8000000) != 0? -(int)((long)-ft * fixedRatio >> 16): (int)((long)ft * fixedRatio >> 16);
		g = g < 0? -(-g >> 16): g >> 16;
		int fk = k < 0? -(-k << 16): k << 16;
		int b = ((fk ^ fixedRatio) & 0x8000000) != 0? -(int)((long)-fk * fixedRatio >> 16): (int)((long)fk * fixedRatio >> 16);
		b = b < 0? -(-b >> 16): b >> 16;

		return 0xFF000000 | ((r + (col0 >> 16 & 0xFF)) & 0xFF) << 16  |
				((g + (col0 >> 8 & 0xFF)) & 0xFF)   << 8   |
				((b + (col0 & 0xFF)) & 0xFF);

	}

}
