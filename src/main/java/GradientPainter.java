/*
 * Paints a vertical colour gradient through an MIDP Graphics in horizontal bands two pixels tall,
 * stepping each colour channel by a fixed-point amount per band.
 */
import javax.microedition.lcdui.Graphics;

public final class GradientPainter
{
	// Fills a vertical gradient from rgb1Int to rgb2Int in two-pixel bands
	public static void fillGradient(	Graphics g,
										int x,
										int yP,
										int width,
										int height,
										int rgb1Int,
										int rgb2Int,
										boolean solid)
	{
		// Each channel is held as channel*256 (8.8 fixed point) so that the per-band step keeps a
		// fraction: red shifts down, green already sits at bits 8–15, and blue shifts up.
		int r = (rgb1Int & 0xFF0000) >> 8;
		int gr = (rgb1Int & 0x00FF00);
		int b = (rgb1Int & 0x0000FF) << 8;

		int r2 = (rgb2Int & 0xFF0000) >> 8;
		int g2 = (rgb2Int & 0x00FF00);
		int b2 = (rgb2Int & 0x0000FF) << 8;

		int dr = r2 - r;
		int dg = g2 - gr;
		int db = b2 - b;

		// There is one step per two-pixel band. For example, height 10 gives 5 bands, and red
		// going from 0 to 0xFF gives dr = 0xFF00/5 = 13056, which is 51 per band. A height below 2
		// skips the division.
		int divideBy = height >> 1;

		if (divideBy != 0)
		{
			dr /= divideBy;
			dg /= divideBy;
			db /= divideBy;
		}

		int yEnd = yP + height;
		int y = yP;

		for (; y < yEnd - 1; y += 2)
		{
			g.setColor(r >> 8, gr >> 8, b >> 8);
			g.fillRect(x, y, width, 2);
			r += dr;
			gr += dg;
			b += db;
		}

		// An odd height leaves one row after the bands; it gets a one-pixel fill in the next
		// colour.
		if (y == yEnd - 1)
		{
			g.setColor(r >> 8, gr >> 8, b >> 8);
			g.fillRect(x, y, width, 1);
		}
	}
}
