/*
 * Fills a rectangle with a vertical gradient from startColor toward endColor, painting two-pixel
 * bands whose colour steps by a fixed increment, plus a one-pixel row when the height is odd.
 */
import javax.microedition.lcdui.Graphics;

public final class GradientFill {
    public static void fillGradient(Graphics graphics, int x, int y, int width, int height, int startColor, int endColor, boolean flag) {
        // Each channel is held times 256 so the per-band increment keeps a fraction: red shifts
        // down 8, green already sits in bits 8 to 15, and blue shifts up 8.
        int startR = (startColor & 0xFF0000) >> 8;
        int startG = (startColor & 0x00FF00);
        int startB = (startColor & 0x0000FF) << 8;

        int endR = (endColor & 0xFF0000) >> 8;
        int endG = (endColor & 0x00FF00);
        int endB = (endColor & 0x0000FF) << 8;

        int deltaR = endR - startR;
        int deltaG = endG - startG;
        int deltaB = endB - startB;

        int linesToDraw;
        if ((linesToDraw = height >> 1) != 0) {
            deltaR /= linesToDraw;
            deltaG /= linesToDraw;
            deltaB /= linesToDraw;
        }

        int endY = height + y;
        for (; y < endY - 1; y += 2) {
            graphics.setColor(startR >> 8, startG >> 8, startB >> 8);
            graphics.fillRect(x, y, width, 2);
            startR += deltaR;
            startG += deltaG;
            startB += deltaB;
        }

        // Height 5 paints bands at y and y+2, then this single row at y+4.
        if (y == endY - 1) {
            graphics.setColor(startR >> 8, startG >> 8, startB >> 8);
            graphics.fillRect(x, y, width, 1);
        }
    }
}
