/**
 * Stack for clipping rectangles.
 */
public abstract class ClipStack {

    public static Rect clip;

    public static int width, height; // display width and height values
    private static int MAX_DEPTH = 5;
    public static Rect[] stack = new Rect[MAX_DEPTH];
    private static int depth = 0;

    /**
     * Reset the display width and height values and the saved clip areas
     */
    public static void reset(int w,int h) {
        clip=new Rect(0,0,w,h);
        for (int i = 0; i < MAX_DEPTH; i++) stack[i] = new Rect(0,0,w,h);
        width=w;
        height=h;
    }
    /**
     * Saves the current clipping rectangle.
     * Replaces the current clipping rectangle with the intersection of
     * the specified rectangle and the original clipping rectangle.
     * Can be called up to MAX_DEPTH times before must pop values.
     */
    public static void pushClip(final Rect area) {
        stack[depth].x = clip.x;
        stack[depth].y = clip.y;
        stack[depth].width = clip.width;
        stack[depth].height = clip.height;

        final int areaRight = area.x + area.width;
        final int areaBottom = area.y + area.height;

        final int clipRight = clip.x + clip.width;
        final int clipBottom = clip.y + clip.height;

        clip.x = area.x > clip.x ? area.x : clip.x;
        clip.y = area.y > clip.y ? area.y : clip.y;

        clip.width  = (short)((areaRight < clipRight ? areaRight : clipRight)-clip.x);
        clip.height = (short)((areaBottom < clipBottom ? areaBottom : clipBottom)-clip.y);
        depth++;
    }

    /**
     * Restores the previous clipping rectangle.
     */
    public static void popClip() {
        if (depth>0) {
            depth--;
            clip.x = stack[depth].x;
            clip.y = stack[depth].y;
            clip.width = stack[depth].width;
            clip.height = stack[depth].height;
        }
    }
}
