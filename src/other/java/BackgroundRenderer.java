/*
 * Draws the scrolling backdrop. It has a sky fill that blends from light blue to dark as the
 * viewport scrolls, a second viewport layer and two parallax tile strips. Over these go bands of
 * waving columns whose colors step from one palette entry to another. paint copies
 * GameScreen.viewport into a field before drawLayer reads it, so drawLayer is only valid from
 * within paint. release nulls the per-bar arrays but leaves barCount, so after release both paint
 * and update need init again.
 */
import javax.microedition.lcdui.Graphics;

final class BackgroundRenderer
{
	/**
	 * Vertical offset shifted left by 12 and derived from the screen height; a 240-pixel-high
	 * display gives -((120 - 92) << 12) = -114688.
	 */
	public static int horizonOffset = 0;
	public static BackgroundRenderer instance = null;

	private TileLayer layer;
	private ImageResource background ;
	private Viewport viewport;
	/**
	 * Linearly interpolates two colors per channel, with the ratio in 16.16 fixed point: 0 gives
	 * start and 65536 gives end. Alpha is always 0xFF. Example: ratio 32768 between red channels
	 * 23 and 1 gives 23 + (-22 * 0.5) = 12.
	 */
	public static final int blendColor(int ratio, int start, int end)
	{
		// per-channel differences between the two colors
		int dr = (end >> 16 & 0xFF) - (start >> 16 & 0xFF);
		int dg = (end >> 8 & 0xFF) - (start >> 8 & 0xFF);
		int db = (end & 0xFF) - (start & 0xFF);

		// scale each difference by the 16.16 ratio and add it to the start component
		int fr = dr < 0 ? -(-dr << 16) : dr << 16;
		// The sign is handled apart from the magnitude, so negative products truncate toward zero,
		// as with the -11 in the example.
		fr = ((fr ^ ratio) & 0x8000000) != 0 ? -(int) ((long) -fr * ratio >> 16) : (int) ((long) fr * ratio >> 16);
		int r = (fr < 0 ? -(-fr >> 16) : fr >> 16) + (start >> 16 & 0xFF);

		int fg = dg < 0 ? -(-dg << 16) : dg << 16;
		fg = ((fg ^ ratio) & 0x8000000) != 0 ? -(int) ((long) -fg * ratio >> 16) : (int) ((long) fg * ratio >> 16);
		int g = (fg < 0 ? -(-fg >> 16) : fg >> 16) + (start >> 8 & 0xFF);

		int fb = db < 0 ? -(-db << 16) : db << 16;
		fb = ((fb ^ ratio) & 0x8000000) != 0 ? -(int) ((long) -fb * ratio >> 16) : (int) ((long) fb * ratio >> 16);
		int b = (fb < 0 ? -(-fb >> 16) : fb >> 16) + (start & 0xFF);

		return 0xFF000000 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
	}
	
	public BackgroundRenderer()
	{
		
		scrollPhase=0;
		
		// A second construction only prints a stack trace; the newer object then replaces
		// instance.
		if(instance!=null)
		{
			try
			{
				throw new Exception();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		instance = this;
		
		barAngles = null;
		barSpeeds = null;
		
		barCount = 0;
		
		horizonOffset = -(((Display.height >> 1) - 92) << 12);
		
		//background parallax
		background = new ImageResource("/background.is", true, false);
		layer = background.findLayer("layer");
		
		// A missing "layer" is only reported by a printed stack trace, and construction completes
		// with layer null.
		if(layer == null)
		{
			try
			{
				throw new Exception();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	final void update()
	{
		animate();
	}
	/**
	 * Draws one horizontal strip of tile layerId, scrolled by viewport.offsetX times scroll, a
	 * 16.16 factor. The product is truncated toward zero, reduced modulo the tile width (Java %
	 * keeps the sign), then moved one tile left. This puts the first tile strictly between two
	 * tile widths left of the screen edge and zero. Example: offsetX -100 and scroll 9830 give
	 * -14, and a 64-wide tile gives -14 - 64 = -78.
	 */
	private void drawLayer(Graphics g, TileLayer l, int layerId, int yOffset, int scroll)
	{
		int ofsx = viewport.offsetX;
		if (ofsx<0)
			ofsx=-(-ofsx<<16);
		else
			ofsx<<=16;
		if ((((ofsx^scroll)&0x8000000)!=0))
			ofsx=-(int)(((long)-ofsx*scroll)>>16);
		else
			ofsx=(int)(((long)ofsx*scroll)>>16);
		if (ofsx<0)
			ofsx=-(-ofsx>>16);
		else
			ofsx=ofsx>>16;
		ofsx %= l.tileWidth(layerId);
		ofsx -= l.tileWidth(layerId);
		int ofsy = viewport.offsetY+yOffset;
		// Enough tiles to cover the screen plus the left shift; each is placed tileWidth - 2
		// apart, so neighbours overlap by two pixels.
		int tt = (Display.width / l.tileWidth(layerId))+3;
		for (int i =0; i<tt;i++)
		{
			l.drawTile(g, layerId, (ofsx)+i*(l.tileWidth(layerId)-2), ofsy);
		}
	}
	private int progress=0;
	private int scrollPhase=0;
	final void paint(Graphics g)
	{
		viewport = GameScreen.viewport;
		
		int cw = Display.width;
		int ch = Display.height;	
		
		//paint background color
	
		progress = -65536*viewport.offsetY/viewport.scrollRange[0];
		// progress is -offsetY as a 16.16 fraction of scrollRange[0], clamped to 0..65536.
		// scrollRange[0] must be nonzero because it is the divisor.
		progress = progress<0?0:(progress>65536?65536:progress);
		g.setColor(blendColor(progress,0xFF1798CF,0xFF010329));
		
		g.fillRect(0,0,cw,ch);

		if (viewport.layerCount>1)
		{
			viewport.renderLayer(g, 1,(80),(80));
		}
		
		// Keeps scrollPhase within 0..0x100000 by wrapping in steps of 0x100001.
		scrollPhase += Engine.scrollStep;
		while (scrollPhase<0)
			scrollPhase+=0x100001;
		while (scrollPhase>0x100000)
			scrollPhase-=0x100001;			

		int offsetY=0;

		// Strip 0 moves less per viewport pixel than strip 1. Strip 1 sits just below strip 0,
		// overlapping it by two pixels.
		drawLayer(g,layer,0,0,FixedPoint.parse("0.15"));
		
		drawLayer(g,layer,1,offsetY+(layer.tileHeight(0)-2),FixedPoint.parse("0.35"));
		
		//draw sky animation

		{
			Graphics g_=g;
			int x = 0,color;
			int amnt = columns;
			// Each bar's color is tracked per channel shifted left by 16, so fractional steps
			// accumulate.
			int y = baseY + level * barUnit;
			color = topColor;
			int r = ((color >> 16) & 255) << 16;
			int green = ((color >> 8) & 255) << 16;
			int blue = (color & 255) << 16;

			for(int i = 0; i < barCount ; ++i)
			{
				// Restarts from topColor as soon as any channel passes the matching channel of
				// bottomColor.
				if(blue > ((bottomColor & 255) << 16) || green > (((bottomColor >> 8) & 255) << 16) || r > (((bottomColor >> 16) & 255) << 16))
				{
					color = topColor;
					r = ((color >> 16) & 255) << 16;
					green = ((color >> 8) & 255) << 16;
					blue = (color & 255) << 16;
				}

				// Angles are stored times eight; >> 3 gives whole degrees.
				int angle = barAngles[i] >> 3;
				int _x = x;
				// The last bar is always drawn in the sky fill's starting blue.
				if(i != barCount - 1)
					g_.setColor((((r >> 16) &255)<<16) | (((green >> 16) &255)<<8) | ((blue >> 16) &255));
				else
					g_.setColor(0x001798CF);
				for(int j = 0; j < amnt;++j)
				{
					// fixed-point sine of the angle in degrees (Taylor series)
					int degrees = angle % 360;
					int base = 0;
					int reduced = degrees;
					// Folds 90..359 degrees to an angle within -90..90 whose sine has the same
					// magnitude; the sign is restored below using degrees < 180.
					if (degrees >= 90)
					{
						if (reduced < 180)
						{
							base = 180;
							reduced = -reduced;
						}
						else if (reduced < 270)
						{
							base = -180;
						}
						else
						{
							base = 360;
							reduced = -reduced;
						}
					}
					// 71 approximates 4096 * pi / 180, so rad holds radians with 12 fraction bits,
					// and after >> 4 the sine has 8. Example: 30 degrees gives rad 2130 and sine
					// 127, about 0.5 * 256.
					int rad = (base + reduced) * 71;
					int rad2 = rad * rad >> 12;
					int rad3 = rad * rad2 >> 12;
					int rad5 = rad3 * rad2 >> 12;
					int rad7 = rad5 * rad2 >> 12;
					int sine = (rad - rad3 / 6 + rad5 / 121 - rad7 / 5040) >> 4;

					// value ranges from -barUnit to barUnit.
					int value = (degrees < 180 ? sine : -sine) * barUnit >> 8;

					// The column's bottom stays at y + barUnit below the viewport offset while its
					// top waves. Its height runs from barUnit to 3 * barUnit, which is 5 to 15
					// with barUnit 5.
					g_.fillRect(_x,viewport.offsetY+ y + barUnit - (value + (barUnit << 1)),columnWidth,value + (barUnit << 1));

					_x += columnWidth;
					// Each column advances angleStep degrees past the previous one, which forms
					// the wave.
					angle += angleStep;
				}

				y += barUnit;
				r += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}

			g_ = null;
		}
		
		
	}
	
	final void paintGround(Graphics g)
	{
		Viewport viewport = GameScreen.viewport;

		//paint background color
		progress = -65536*viewport.offsetY/viewport.scrollRange[0];
		progress = progress<0?0:(progress>65536?65536:progress);
		
		// The same blend as in paint, with the top two alpha bits cleared.
		int color = blendColor(progress,0xFF1798CF,0xFF010329)&0x3FFFFFFF;
		
		// The ground fill starts 192 pixels below the viewport offset, clamped to 0..192, and runs
		// to the bottom of the screen.
		int ofs =192+viewport.offsetY;
		if (ofs<0)
			ofs=0;
		else if (ofs>192)
			ofs=192;
			
		g.setColor(color);
		g.fillRect(0,ofs,Display.width,Display.height-ofs);
		
				
	}
	

	
	
	//sky animations

	private int barCount;
	private int[] barAngles;
	private int[] barSpeeds;
	private int barUnit;
	private int angleStep;
	private int baseY;
	private int columns;
	private int columnWidth;
	private int frame;
	private int level;
	private int topColor;
	private int bottomColor;
	private int stepRed;
	private int stepGreen;
	private int stepBlue;
	
	final void release()
	{
		barAngles = null;
		barSpeeds = null;
	}
	
	public final void init()
	{
		barUnit = 5;
		barCount = 4;
		baseY = 87;
		level = 0;
		angleStep = 8;
		// Splits the screen into 32 columns, with one extra column for the remainder.
		// Display.width must be at least 32, or columnWidth is 0 and the division fails.
		columnWidth = Display.width >> 5;
		columns = (Display.width / columnWidth) + 1;
		barAngles = null;
		barAngles = new int[barCount];

		barSpeeds = null;
		barSpeeds = new int[barCount];

		for(int p = 0; p < barCount; ++p)
		{
			// Start angles are stored times eight, like every bar angle. Speeds are in eighths of
			// a degree per animate call.
			barAngles[p] = Engine.toolkit.nextInt(360) << 3;
			barSpeeds[p] = (1 + Engine.toolkit.nextInt(10)) << 2;
		}

		topColor = Engine.toolkit.palette[10];
		bottomColor = Engine.toolkit.palette[11];

		// Per-bar color step for each channel, shifted left by 16 so the division keeps a
		// fraction; it is negative when the bottom channel is darker.
		stepRed = (((((bottomColor >> 16) & 255) - ((topColor >> 16) & 255)) << 16) / barCount);
		stepGreen = (((((bottomColor >> 8) & 255) - ((topColor >> 8) & 255)) << 16) / barCount);
		stepBlue = ((((bottomColor & 255) - (topColor & 255)) << 16) / barCount);
		
		// Runs one step, so the bar angles advance once before the first paint.
		animate();
	}
	private void animate()
	{
		// With barUnit 5 this resets the bar origin to 82 on every call.
		baseY = 87 - barUnit;
		level = 0;

		frame = 0;
		
		for(int i = 0; i < barCount; ++i)
		{
			barAngles[i]+=barSpeeds[i];
			// Wraps by 2880, which is 360 degrees times eight.
			if(barAngles[i] >> 3 > 360)
				barAngles[i] -= 2880;
		}
	}

}
