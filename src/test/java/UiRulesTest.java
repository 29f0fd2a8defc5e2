import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/**
 * The layout and clipping rules the screens and the gameplay HUD rest on: the clip stack, a text
 * flow breaking words into lines, and the HUD grid placing, ticking and painting its labels.
 */
public class UiRulesTest {

    /** Records the bounds it is given while ticked and painted. */
    static class Probe extends Widget {
        Rect ticked;
        Rect painted;

        Probe(int width, int height) {
            bounds = new Rect(0, 0, width, height);
        }

        public void refreshChildren() {
            ticked = new Rect(bounds.x, bounds.y, bounds.width, bounds.height);
        }

        public void paint(Graphics g) {
            painted = new Rect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }

    private static void screen(int width, int height) {
        Viewport.setViewport(width, height);
        // GameplayScreen reserves the stack areas the same way
        for (int i = 0; i < Viewport.clipStack.length; i++) Viewport.clipStack[i] = new Rect(0, 0, width, height);
    }

    private static void assertRect(int x, int y, int width, int height, Rect r) {
        assertEquals("x", x, r.x);
        assertEquals("y", y, r.y);
        assertEquals("width", width, r.width);
        assertEquals("height", height, r.height);
    }

    @Test
    public void nestedClipsNarrowAndEachPopRestoresThePreviousOne() {
        screen(100, 80);
        Viewport.pushClip(new Rect(10, 10, 50, 50));
        assertRect(10, 10, 50, 50, Viewport.viewport);
        Viewport.pushClip(new Rect(40, 0, 100, 30));
        assertRect(40, 10, 20, 20, Viewport.viewport);
        Viewport.popClip();
        assertRect(10, 10, 50, 50, Viewport.viewport);
        Viewport.popClip();
        assertRect(0, 0, 100, 80, Viewport.viewport);
        Viewport.popClip();
        assertRect(0, 0, 100, 80, Viewport.viewport);
    }

    private static Probe[] flow(TextFlow flow, int[] widths) {
        Probe[] words = new Probe[widths.length];
        for (int i = 0; i < widths.length; i++) {
            words[i] = new Probe(widths[i], 10);
            flow.children.addElement(words[i]);
        }
        flow.layout();
        return words;
    }

    @Test
    public void textFlowBreaksWordsIntoLinesWithinItsWidth() {
        screen(100, 80);

        TextFlow plain = new TextFlow();
        plain.bounds.width = 100;
        Probe[] w = flow(plain, new int[] {40, 50, 30});
        assertRect(0, 0, 40, 10, w[0].bounds);
        assertRect(40, 0, 50, 10, w[1].bounds);
        assertRect(0, 10, 30, 10, w[2].bounds);
        assertEquals(20, plain.contentRect.height);

        // a recorded break (a newline in TextWidget) starts a line even when the word would fit
        TextFlow broken = new TextFlow();
        broken.bounds.width = 100;
        broken.addLineBreak(1);
        w = flow(broken, new int[] {40, 50, 30});
        assertRect(0, 0, 40, 10, w[0].bounds);
        assertRect(0, 10, 50, 10, w[1].bounds);
        assertRect(50, 10, 30, 10, w[2].bounds);

        // TextWidget's flags 129: wrap within the screen width, shrink to the widest line, centre
        TextFlow centred = new TextFlow();
        centred.alignment = 129;
        w = flow(centred, new int[] {40, 50, 30});
        assertEquals(90, centred.contentRect.width);
        assertRect(0, 0, 40, 10, w[0].bounds);
        assertRect(40, 0, 50, 10, w[1].bounds);
        assertRect(30, 10, 30, 10, w[2].bounds);
    }

    @Test
    public void hudGridPlacesLabelsInScreenCellsAndTicksAndPaintsThemInScreenCoordinates() {
        screen(120, 160);
        // the HUD row as GameplayScreen builds it: one row sized to its tallest child, four cells
        LayoutContainer hud = new LayoutContainer(1);
        hud.groupSizes[0] = -1;
        hud.sizes[0] = new int[] {1, 1, 1, 1};
        hud.alignFlags[0] = new int[4];
        hud.children[0] = new Widget[4];
        Probe time = new Probe(20, 10);
        Probe score = new Probe(20, 10);
        hud.addChild(0, 0, time, 1, 3);
        hud.addChild(0, 1, score, 1, 3);

        hud.layoutChildren();
        assertRect(0, 0, 120, 10, hud.bounds);
        assertRect(5, 0, 20, 10, time.bounds);
        assertRect(35, 0, 20, 10, score.bounds);

        hud.bounds.x = 7;
        hud.bounds.y = 3;
        hud.refreshChildren();
        assertRect(12, 3, 20, 10, time.ticked);
        hud.paintChildren(null);
        assertRect(42, 3, 20, 10, score.painted);
        // and each label gets its own cell-relative bounds back
        assertRect(5, 0, 20, 10, time.bounds);
        assertRect(35, 0, 20, 10, score.bounds);
    }
}
