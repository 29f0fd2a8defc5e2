import javax.microedition.lcdui.Graphics;

/** A text renderer that supports wrapping, scrolling, line selection, and pagination modes. */
public final class ScrollingText
{
	// multi-line animation mode (0 key scrolling, 1 automatic back-and-forth scrolling, 2 repeating page scrolling, 4 selection)
	private int mode;
	// number of lines shifted out while rewinding in the repeating page mode
	private int extra;
	// the text, split into lines
	public String lines[];
	// the measured width of each line
	private int lineWidth[];
	// left edge of the text area
	private int x;
	// top edge of the text area
	private int y;
	// font style passed to the text routines
	private int style;
	// horizontal scroll offset of a single line
	private int scrollPos;
	// vertical animation offset in pixels
	private int offset;
	// pixels to move per vertical animation step
	private int stepCount;
	// width of a "W", kept visible past the end of a scrolled line
	private int overflow;
	// the x coord of each line, calculated from the alignment
	private int lineX[];
	// text area width in pixels
	private int width;
	// text area height in pixels
	private int height;
	// height of a single line plus the gap after it
	public int linePitch;
	// horizontal scrolling speed and direction in pixels
	private int scrollStep;
	// top visible line index
	private int topLine;
	// number of visible lines
	public int visibleLines;
	// font size id
	private int fontId;
	// alignment (1 and 3 center, 2 right, anything else left; 3 also keeps the lines at the top)
	private int align;
	// delay counter for scrolling
	private int pauseTimer;
	// the y coord of the first line
	public int firstLineY;
	// line height of the current font
	int lineHeight;
	// in pixels, the additional space to add after each line
	public int lineGap;
	// number of lines drawn in the selection mode
	private int selected;
	// flag indicating the current scroll direction (down on true, up otherwise)
	private boolean forward;
	// true if a single line scrolls around continuously instead of back and forth
	private boolean singleLine;
	// true if the text is wrapped into multiple lines
	private boolean paged;
	// the game providing the text routines and key states
	private Game game;
	// true while the scroller is being configured
	private boolean inactive;

	/** Creates a new text scroller. */
	public ScrollingText(Game game)
	{
		// Link to our game
		this.game = game;

		// Default to a single-line scroller
		paged = false;
	}

	/** Configures and starts the text scroller. */
	public final void setup(String text, int x, int y, int width, int height, int fontId, int color, int lineGap, int mode)
	{
		// Start in the given mode, as a multi-line text scrolling down
		this.mode = mode;
		paged = true;
		forward = true;
		extra = 0;
		// The lineGap argument is not used; the gap is always 6.
		this.lineGap = 6;

		// Save the given args
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.fontId = fontId;
		style = 0;
		singleLine = false;
		align = 1;

		// Hide while we setup
		inactive = true;

		// Initialize the line array
		this.lines = null;
		this.lineX = null;
		this.lineWidth = null;

		// The assignments above make paged always true here, so only the wrapped branch runs.
		if (!paged) {
			// Save the string as a single line
			lines = new String[1];
			lines[0] = text;

			// Kept as a margin so the end of a long line stays a little way inside the right edge
			// when the scroll turns around.
			overflow = game.measureText("W", style, fontId <= 4);

			// Default scroll speed
			scrollStep = 2;

			// A continuous scroller enters from the right edge; a back-and-forth one starts
			// unshifted.
			scrollPos = singleLine ? this.width: 0 ;
			pauseTimer = 0;
		} else {
			// Turn on paging mode
			forward = true;
			extra = 0;
			offset = 0;

			// Split the string into lines
			lines = game.wrapText(text, this.width, fontId, style, 0);
			selected = 0;
		}

		// Initialize the width array
		lineX = new int[lines.length];
		lineWidth = new int[lines.length];

		// Initialize the x coord array, based on the alignment
		for (int i = 0; i < lines.length; i++) {
			String truncate, line = lines[i];
			int ellipsisWidth = 0;

			// Ellipsis appended to truncated lines
			truncate = "...";

			// Width of the ellipsis
			ellipsisWidth = game.measureText("...", style, fontId <= 4);

			// Get the current line's width
			lineWidth[i] = game.measureText(line, style, fontId < 8);

			// Cut off the overflow from this line, if needed
			if (!paged && lineWidth[i] > this.width) line = game.clipText(line, 0, style, fontId, (this.width - ellipsisWidth))+truncate;

			// Get the default x coord of the line
			if (align == 1 || align == 3) lineX[i] = this.x + (this.width - game.measureText(line, style, fontId < 8) >> 1);
			else if (align == 2) lineX[i] = this.x + (this.width - (game.measureText(line, style, fontId < 8)));
			else lineX[i] = this.x;

			// A continuously scrolling line always starts at the left edge
			if(!paged && singleLine) lineX[i] = this.x;
		}

		// Find out if any work is necessary for multiline paging
		if (paged) {
			// Line height of the font
			lineHeight = fontId < 8? game.bigFontCellHeight: game.smallFontCellHeight;

			// Calculate the line pitch in pixels
			linePitch = lineHeight + this.lineGap;

			// Always start on the first line
			topLine = 0;

			// Calculate how many lines are visible
			visibleLines = this.height - ((lineHeight << 1 ));
			// Two line heights are held back from the area height before dividing by the pitch.
			// With height 100, line height 12 and gap 6, (100 - 24) / 18 gives 4 lines.
			visibleLines /= linePitch;
			// Never more visible lines than exist, so topLine + visibleLines cannot run past the
			// array.
			visibleLines = visibleLines >= lines.length? lines.length: visibleLines ;

			// Set the default number of animation pixels to scroll
			stepCount = 4;

			// Make the last partially visible line visible
			if (visibleLines + 1 == lines.length) visibleLines = lines.length;

			// Get the y coord, standard default
			firstLineY = this.y;

			// Center the lines vertically unless they stay at the top
			if (align != 3) firstLineY = this.y + (this.height - (visibleLines * linePitch)+this.lineGap >> 1);
		}

		// Show again after we've setup
		inactive = false;
	}

	/** Animates the text. */
	public final void update()
	{
		// Skip while being configured
		if (inactive) return;

		// If paging is off
		if (!paged) {
			// Continuously scrolling single line
			if (singleLine) {
				// Scroll the line left
				scrollPos -= scrollStep;

				// If the line has passed its starting point, send it back around
				if (scrollPos < -lineWidth[0]) scrollPos = width;
			} else {
				// A line that already fits is never scrolled, and paint draws nothing for it.
				if(lineWidth[0] > width){
					// Increment the wait timer
					if (pauseTimer++ > 12) {
						// Scroll the line according to the current direction
						scrollPos -= scrollStep;

						// Trigger scroll direction change
						if (singleLine) {
							// If the line has passed its starting point, send it back around
							if (scrollPos < -lineWidth[0]) {
								scrollPos = width;
							}
						} else {
							// If the scroll direction should change
							if ((scrollStep > 0 && scrollPos < -(lineWidth[0] - width - overflow)) || (scrollStep < 0 && scrollPos > 0)) {
								// Turn the scroll direction around
								scrollStep = -scrollStep;
								// Resetting the timer makes the line pause for about a dozen
								// frames at each end before reversing.
								pauseTimer = 0;
							}
						}
					}
				}
			}


		} else {
			// Advance the animation, which updates the top line and sets the interframe offset
			switch (mode) {
				// Scroll with the navigation keys
				case 0: {
					// If any up key is down
					if (game.leftPressed || game.leftHeld) {
						// Animate upwards
						offset -= stepCount;

						// Cross the top boundary
						if (offset < -linePitch || topLine == 0) {
							// At the first line the offset is dropped at once, so the text cannot
							// be pulled above the top.
							offset = 0;

							// topLine may go to -1 here; the clamp below brings it back to 0.
							topLine--;
						}
					} else if (game.rightPressed || game.rightHeld) { // If any down key is down
						// Animate downwards
						offset += stepCount;

						// Cross the bottom boundary
						if (offset > linePitch || topLine + visibleLines == lines.length) {
							// At the last page the offset is dropped rather than animated, so no
							// blank space is revealed.
							offset = 0;

							// This may overshoot the end; the clamp below pulls topLine back so
							// the last page stays full.
							topLine++;
						}
					}

					// Don't scroll so far down that lines go missing at the bottom
					if (topLine + visibleLines >= lines.length) topLine = lines.length - visibleLines;

					// Don't scroll off the top
					if (topLine < 0) topLine = 0;

					break;
				}

				// Scroll back and forth automatically
				case 1: {
					// Step every other frame
					if (pauseTimer++ > 0) {
						// Reset the timer
						pauseTimer = 0;

						// Animate depending on the direction
						if (forward) {
							// Forward
							offset += stepCount;

							// Crossed a line boundary
							if (offset > linePitch || topLine + visibleLines == lines.length) {
								offset = 0;

								topLine++;
							}

							// Reached the end of the text
							if (topLine + visibleLines > lines.length) {
								// Anchor at the bottom
								topLine = lines.length - visibleLines;

								// Change direction
								forward = false;

								// Linger
								pauseTimer = -12;
							}

							// Don't scroll off the top
							if (topLine < 0) topLine = 0;
						} else {
							// Backward
							offset -= stepCount;

							// Crossed a line boundary
							if (offset < -linePitch || topLine == 0) {
								offset = 0;

								topLine--;
							}

							// Reached the beginning of the text
							if (topLine < 0) {
								// Anchor at the top
								topLine = 0;

								// Change direction
								forward = true;

								// Linger
								pauseTimer = -12;
							}
						}
					}

					break;
				}

				// Scroll down until the end, shift the lines out, then repeat
				case 2: {
					// Forward animation phase
					if (forward) {
						// Animate downwards
						offset += stepCount;

						if (offset > linePitch) {
							offset = 0;

							topLine++;
							// Counts the lines scrolled so far, so shifting out only starts after
							// the last line has been reached.
							pauseTimer++;
						}

						// Reached the end of the text
						if (topLine + visibleLines >= lines.length) {
							// Anchor at the bottom
							topLine = lines.length - visibleLines;

							// Start shifting the lines out
							if (offset == 0 && pauseTimer > lines.length - visibleLines) extra++;

							// Switch to rewinding
							if (extra >= visibleLines) {
								// A negative top line together with the extra shift in paint makes
								// the rewind start with the box empty.
								topLine = -extra;

								// Change direction
								forward = false;

								// A value above the scroll count keeps the shift-out condition
								// true on the next forward pass.
								pauseTimer = visibleLines + 1;
							}
						}

						// Don't scroll off the top, unless rewinding from the negative top line
						if (forward && topLine < 0) topLine = 0;
					} else {
						// Shifting up back to the first line
						offset += stepCount;

						// Crossed a line boundary
						if (offset > linePitch) {
							offset = 0;

							// Each crossed pitch brings one shifted-out line back, until extra
							// drops below zero.
							extra--;
							topLine++;
						}

						// Reached the top of the text
						if (extra < 0) {
							// Finished
							extra = 0;

							// Change direction
							forward = true;
						}
					}

					break;
				}

				// Selection mode, scrolled with the navigation keys
				case 4: {
					// Keep the selection within the visible lines
					if (selected > visibleLines) {
						// Stop selecting at the bottom of the box
						selected = visibleLines;

						// Shift the text by one line
						topLine++;
					} else if (selected < topLine) topLine -= 2;

					// If any up key is down
					if (game.leftPressed || game.leftHeld) {
						// Animate upwards
						offset -= stepCount;

						// Cross the top boundary
						if (offset < -linePitch || topLine == 0) {
							offset = 0;

							topLine--;
						}
					} else if (game.rightPressed || game.rightHeld) {
						// If any down key is down
						// Animate downwards
						offset += stepCount;

						// Cross the bottom boundary
						if (offset > linePitch || topLine + visibleLines == lines.length) {
							offset = 0;

							topLine++;
						}
					}

					// Don't scroll too far
					if (topLine + visibleLines >= lines.length) topLine = lines.length - visibleLines;

					// Don't scroll off the top
					if (topLine < 0) topLine = 0;

					break;
				}
			}
		}
	}

	/** Draws the text. */
	public final void paint(Graphics g)
	{
		// Skip while being configured
		if (inactive) return;

		// Defaults
		String current = null;
		String temp;
		int visibleWidth = 0;

		// Single-line drawing
		if (!paged) {
			// Continuously scrolling line
			if (singleLine) {
				// lineX[0] is the left edge for a continuous line, so scrollPos alone sets where
				// it is drawn.
				game.drawText(g, lines[0], (lineX[0] + scrollPos), this.y, style, fontId, 0, 0);
			} else {
				// Only draw the scroll if needed
				if (lineWidth[0] > width) {
					// Draw the visible area on the viewport
					current = lines[0];
					int adjust = 0;

					// Visible width of the line
					visibleWidth = scrollPos > 0 ? width - scrollPos - overflow: width - overflow ;

					// Offset of the visible part of the string
					adjust = game.fitTextWidth(current, scrollPos, style, fontId);

					// Lop off the ends of the string
					current = game.clipText(current, scrollPos, style, fontId, visibleWidth);

					// Draw the scroll on the screen
					game.drawText(g, current, lineX[0] + adjust, this.y, style, fontId, 0, 0);
				}
			}

			// Stop painting right here
			return;
		}

		// For all multi-line scrolling styles
		switch (mode) {
			case 0:
			case 4: {
				// See if there's more text to scroll up to, while the blink is on
				if ((topLine > 0 || offset > 0) && (((game.frameCounter) & 0x07) > 3)) {
					// Draw the up arrow
					game.drawText(g, "{", this.x + ((width - game.measureText("{", style, (fontId <= 4)) >> 1)), firstLineY - lineHeight + 1, 0, fontId, 0, 0);
				}

				// See if there's more text to scroll down to, while the blink is on
				if ((topLine + visibleLines < lines.length || offset < 0) && ((game.frameCounter & 0x07) > 3)) game.drawText(g, "}", this.x + ((width - game.measureText("{", style, (fontId <= 4)) >> 1)), (((firstLineY + (visibleLines * linePitch)) - lineGap - 1)), 0, fontId, 0, 0);

				// Fall through to draw the lines
			}

			case 1: {
				int n, max, end;

				// Skip the line scrolled out at the top or bottom
				n = (offset > 0) ? 1: 0 ;
				// Selection mode draws only the selected number of rows; the other modes fill the
				// box.
				max = mode == 4 ? selected: visibleLines ;
				// When scrolled up part of a line, the last row is left out.
				end = (offset < 0) ? max - 1: max ;

				// Draw complete lines
				for (int i = n; i < end; i++) {
					temp = lines[topLine + i];
					game.drawText(g, temp, lineX[topLine + i], firstLineY + (i * linePitch) - offset, style, fontId, 0, 0);
				}

				break;
			}

			// Repeating page scroll
			case 2: {
				// Draw the lines not yet shifted out
				for (int i = 0; i < visibleLines - extra; i++) {
					// Which line
					int n = topLine + extra + i;

					// Draw the line
					game.drawText(g, lines[n], lineX[n], firstLineY + (i * linePitch) - offset + (!forward ? extra * linePitch: 0) + lineHeight, style, fontId, 0, 0);
				}

				break;
			}
		}
	}
}
