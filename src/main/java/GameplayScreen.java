import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A screen which represents active gameplay during a level.  Contains the viewport and heads-up-display widgets which show time, score, health, etc. */
public final class GameplayScreen extends LayoutContainer
{
	// the camera over the level
	public static TileMap world = new TileMap();
	// the game state engine
	public static GameState gameState;
	// set when playing back a demo rather than a gameplay
	public static boolean demoMode;
	// shared background instance reference
	public static WaveBackground backdrop = null;
	// shared particle effects instance reference
	public static ParticleSystem effects = null;
	// image sets used during gameplay
	private static ImageSetLoader[] imageSets = null;
	// font used for all heads-up-display text
	public static FontStyle font;
	// fill of the energy bar
	private Image energyImage;
	// background of the energy bar
	private Image energyBackImage;
	// fill of the health bar
	private Image healthImage;
	// background of the health bar
	private Image healthBackImage;

	// indices of the image sets to load
	private static int[] imageIndices = {0, 1, 2, 3, 4, 5};
	// elapsed level time
	private static WrappedText timeLabel;
	// current score
	private static WrappedText scoreLabel;
	// health bar value and maximum
	private static Spacer healthBar;
	// energy bar value and maximum
	private static Spacer energyBar;
	// multiplier notifications
	private static WrappedText[] speedLabels = new WrappedText[3];
	// power state notifications
	private static WrappedText[] powerLabels = new WrappedText[5];
	// offset into the power notifications shown when the player's counter has run out
	public static int powerTier = 0;
	// primary message text
	private static WrappedText messageLabel;
	// secondary message text
	private static WrappedText subtitleLabel;
	// true if the secondary message line is shown
	private boolean hasSubtitle;
	// blink timer for the secondary message
	private static int messageBlink = 0;
	// fade timer for the multiplier notification
	private static int shiftTimer;
	// the last shown multiplier notification index
	private static int lastSpeed;
	// blink state for the power notifications
	private static boolean blinkOn = false;
	// blink timer for the power notifications
	private static int frameTimer = 0;
	// vertical offset accumulator for popups, reset every frame
	private static int popupOffset = 0;
	// number of active headline popups
	private static int popupRow = 0;
	// the display width
	private static int screenWidth;
	// the display height
	private static int screenHeight;
	// the best high-score rank reached by score so far
	private static int bestRank;
	// the last displayed second of level time
	private static int lastSecond;
	// the last displayed score
	private static int lastScore;
	// cleared when a demo level restarts
	public static boolean restartRequested = false;
	// active popup texts
	private static Vector popups;
	// position buffer for score popups
	private static int[] popupPosition;

	static {
		// 11 is one above the highest rank setScore can find, so the first rank reached is
		// always announced.
		bestRank = 11;
		lastSecond = 0;
		lastScore = 0;
		popups = new Vector();
		popupPosition = new int[2];
	}

	public GameplayScreen()
	{
		// This is a single-group layout
		super(1);

		// Statically reserve heapspace for screen clipping
		for (int i = 0; i < Viewport.clipStack.length; i++) Viewport.clipStack[i] = new Rect(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);

		// Check that the first group exists
		if (0 >= groupCount) {
			try {
				// The exception is thrown and caught on the spot only to print a stack trace;
				// building the screen carries on.
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Define a four-row group for the heads-up-display
		groupSizes[0] = -1;
		sizes[0] = new int[4];
		for (int i = 0; i < 4; i++) sizes[0][i] = 1;
		alignFlags[0] = new int[4];

		// Initialize the component array
		children[0] = new Widget[4];

		// Remember the default screen size
		screenWidth = Viewport.screenWidth;
		screenHeight = Viewport.screenHeight;
	}

	/** Creates the game state and resolves the shared background and effect services. */
	public static void initShared()
	{
		// Create the game logic engine
		gameState = new GameState();

		// Get a reference to the background service
		backdrop = WaveBackground.instance;

		if (backdrop == null) {
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Get a reference to the sprite effects service
		effects = ParticleSystem.instance;

		if (effects == null) {
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// If the effects service is missing, the trace is printed first and this call then throws
		// a NullPointerException.
		effects.pause();
	}

	/** Builds the heads-up display. */
	public final void createLabels()
	{
		// Create the initial string for each component
		timeLabel = new WrappedText(font, "0:00");
		scoreLabel = new WrappedText(font, "00000");

		// Hold the health/energy state bars
		healthBar = new Spacer(healthBackImage);
		energyBar = new Spacer(energyBackImage);

		// Message text area
		messageLabel = new WrappedText(font, "");
		subtitleLabel = new WrappedText(font, "");

		// Multiplier notifications
		speedLabels[0] = new WrappedText(font, "X2");
		speedLabels[1] = new WrappedText(font, "X4");
		speedLabels[2] = new WrappedText(font, "X8");

		// Power state notifications
		powerLabels[0] = new WrappedText(font, Game.instance.getText(233));
		powerLabels[1] = new WrappedText(font, Game.instance.getText(234));
		powerLabels[2] = new WrappedText(font, Game.instance.getText(236));
		powerLabels[3] = new WrappedText(font, Game.instance.getText(235));
		powerLabels[4] = new WrappedText(font, Game.instance.getText(237));
	}

	/** Adds the heads-up-display labels to the layout and loads the bar images. */
	public final void layoutHud()
	{
		// Add the text components to the grid
		addChild(0, 0, timeLabel, 1, 3);
		addChild(0, 1, scoreLabel, 1, 3);

		// Start with a full health bar
		healthBar.width = healthBar.height;

		// Place the components on the screen
		layoutChildren();

		// Lazy load the bar images
		if (energyImage == null) energyImage = Game.instance.loadImage("B2");
		if (energyBackImage == null) energyBackImage = Game.instance.loadImage("B1");
		if (healthImage == null) healthImage = Game.instance.loadImage("H2");
		if (healthBackImage == null) healthBackImage = Game.instance.loadImage("H1");
	}

	/** Prepares all image sets that will be needed during gameplay. */
	public static void loadImageSets()
	{
		int totalCount = imageIndices.length;
		imageSets = new ImageSetLoader[totalCount];

		// Create the image set loaders
		for (int i = 0; i < totalCount; i++) imageSets[i] = new ImageSetLoader(ResourceTables.imageSetFiles[imageIndices[i]], false, false);

		try {
			imageSets[0].loadAll();
		} catch (Exception e) {
			// A failure in the first image set is logged, and the other sets are still registered.
			System.out.println("Exception loading shark imageset: " + e);
			e.printStackTrace();
		}

		// Register all image sets
		for (int i = 0; i < imageIndices.length; i++) ResourceTables.loadGroup(imageIndices[i], imageSets[i]);

		// Reset the popup vector
		popups = new Vector();
	}

	public final void layoutChildren()
	{
		// Adopt all children to their new positions
		super.layoutChildren();

		// Resize the screen
		screenWidth = Viewport.screenWidth;
		screenHeight = Viewport.screenHeight;

		// Multiplier notifications go to the bottom left
		for (int i = 0; i < 3; i++) {
			// Align on the bottom of the screen with padding
			speedLabels[i].bounds.x = 5 ;
			speedLabels[i].bounds.y = (short)(screenHeight - speedLabels[i].bounds.height - 5);
		}

		// Power notifications are centered horizontally at a third of the height
		for (int i = 0; i < 5; i++) {
			powerLabels[i].bounds.x = (short)(screenWidth - powerLabels[i].bounds.width >> 1);
			powerLabels[i].bounds.y = (short)(screenHeight / 3);
		}
	}

	/** Initializes the level, unless it is paused. */
	public final void reset()
	{
		// State 2 keeps the running level, so coming back from the pause resumes play instead of
		// restarting it.
		if (gameState.state != 2) {
			// Reset the best rank
			bestRank = 11;

			// Load the first level
			world.loadMap("/level1.bin");

			shiftTimer = 0;
			lastSpeed = -1;

			popupOffset = 0;
			popupRow = 0;
			popups.removeAllElements();

			// Reset the score display
			scoreLabel.setText(Game.padNumber(0, 5, '0'));

			// Reset the game state engine to defaults
			gameState.reset();

			// Size the health bar to the level's maximum health
			Actor.showMaxHealth();

			// A demo restart has been handled
			if (demoMode) restartRequested = false;

			// Reset the particle effect pool
			ParticleSystem.initPool();

			// Reset the displayed score
			lastScore = 0;
		}

		// The level is loaded and the state reset before the base reset and the camera update,
		// which need the new level.
		super.reset();

		world.loadTileImage();

		// All image sets except the first
		for (int i = 1; i < imageSets.length; i++) imageSets[i].loadAll();
	}

	/** Releases the gameplay resources. */
	public final void tickChildren()
	{
		super.tickChildren();

		effects.resume();

		// All image sets except the first
		for (int i = 1; i < imageSets.length; i++) imageSets[i].unloadAll();

		// Reset scene objects
		world.unloadTileImage();
		// The static game handles are cleared so the finished level can be freed.
		GameState.controller = null;
		GameState.spawner = null;
		GameState.random = null;
		GameState.player = null;

		// For each actor slot
		for (int i = 0; i < 100; i++) {
			gameState.activeActors[i] = null;

			// For each kind of actor
			for (int j = 0; j < 6; j++) gameState.actorsByType[j][i] = null;
		}

		GameState.syncAllAchievements();

		// Clean up handles
		gameState = null;
		backdrop = null;
		effects = null;
		timeLabel = null;
		scoreLabel = null;
		healthBar = null;
		energyBar = null;
		messageLabel = null;
		subtitleLabel = null;
		energyImage = null;
		energyBackImage = null;
		healthImage = null;
		healthBackImage = null;
	}

	public final void refreshChildren()
	{
		super.refreshChildren();

		// Update game operations
		gameState.update();

		// Animate the particle effects
		ParticleSystem.update();

		// Update the camera pan
		world.updateOffsets();

		// See if the level clock has progressed another second
		int seconds = gameState.gameTime / 1000;

		if (lastSecond != seconds) {
			// Remember the time for next comparison
			lastSecond = seconds;

			// Calculate the mins:secs format
			int secondsPart = seconds % 60;
			int minutes = seconds / 60;

			// Display the time
			timeLabel.setText(minutes + ":" + (secondsPart < 10 ? "0" + secondsPart: "" + secondsPart));
		}

		// In demo mode, end the level once the score is high enough
		if (demoMode) {
			boolean stillPlaying = gameState.state != 3;
			// The state 3 check makes this run only once, so the level ends a single time when a
			// demo score passes 12500.
			if ((gameState.score > 12500) && (stillPlaying)) {
				gameState.setState(3);

				GameState.player.health = 0;
			}
		}

		int delta = Game.frameSpeed;

		// Toggle the blink state of the power notifications
		frameTimer += delta;
		// The blink flips about every 16384 delta units, so both phases last the same time.
		if (frameTimer > 16384) {
			frameTimer = 0;

			blinkOn = !blinkOn;
		}
	}

	/** Draws the background, the actors, the effects, the popups and the HUD elements. */
	public final void paintChildren(Graphics g)
	{
		backdrop.render(g);

		backdrop.renderSky(g);

		// Get scene objects in the viewport
		world.drawBackground(g, 0);

		for (int type = 0; type < 6; type++) {
			Actor[] actors = gameState.actorsByType[type];
			int count = gameState.typeCounts[type];

			// Draw only the number of known actors
			for (int a = 0; a < count; a++) actors[a].render(g);
		}

		// Show any emitters
		ParticleSystem.render(g);

		// Animate, draw and expire the popups
		for (int a = 0; a < popups.size(); a++) {
			FloatingText string = ((FloatingText)popups.elementAt(a));

			// Advance the time
			string.age += Game.frameSpeed;

			// Move the string up one pixel
			string.y--;

			// Keep fixed position messages fixed
			if (!string.fixed) {
				// Reposition the string based on its world position and the current scroll position
				string.view.bounds.x = (short)(world.mapOffsetX + string.x - (string.view.bounds.width / 2));
				string.view.bounds.y = (short)(world.mapOffsetY + string.y - (string.view.bounds.height / 2));
			}

			// Draw the string
			string.view.draw(g);

			// Remove the string once its lifetime has passed
			if (string.age > string.lifetime) {
				// Back up a row if needed
				if (string.kind == -1 && string.fixed) popupRow--;

				// Remove the popup
				popups.removeElementAt(a--);
			}
		}

		// Next popup will always start here
		popupOffset = 0;

		paintMessage(g);

		// The multiplier is not displayed once the level is cleared
		if (gameState.state != 3) {
			int speed = -1;

			switch (gameState.multiplier) {
				case 1: {
					speed = -1;

					break;
				}
				case 2: {
					speed = 0;

					break;
				}
				case 4: {
					speed = 1;

					break;
				}
				case 8: {
					speed = 2;

					break;
				}
			}

			// Fade in while a multiplier is active
			if (speed >= 0 && shiftTimer < 65536) {
				// 196608 is 3.0 in 16.16 fixed point, so the timer grows by three times the frame
				// delta. The sign check keeps the shift on the magnitude so negative products
				// truncate toward zero.
				shiftTimer += (((196608 ^ Game.frameSpeed) & 0x08000000) != 0) ? -(int)(-196608L * Game.frameSpeed >> 16): (int)(196608L * Game.frameSpeed >> 16);

				// 65536 (1.0) marks the fully faded-in state.
				shiftTimer = 65536 < shiftTimer ? 65536: shiftTimer;
			}
			// Fade out after the multiplier has ended
			else if (speed == -1 && shiftTimer > 0) {
				shiftTimer -= (((196608 ^ Game.frameSpeed) & 0x08000000) != 0) ? -(int)(-196608L * Game.frameSpeed >> 16): (int)(196608L * Game.frameSpeed >> 16);

				if (shiftTimer <= 0) {
					shiftTimer = 0;
				} else speed = lastSpeed;
			}

			if (speed != -1) {
				speedLabels[speed].paint(g);

				// Save the last shown multiplier for the fade out
				lastSpeed = speed;
			}

			super.paintChildren(g);
		}

		// The power state is shown unless the level is cleared with a running sub-state
		if (gameState.state != 3 || gameState.subState == 0) {
			int power;

			// Once the counter runs out, powerTier picks one of the last three notifications.
			if (GameState.player.health <= 0) power = 2 + GameplayScreen.powerTier;
			else if (GameState.player.health < Actor.CRITICAL_HEALTH) power = 1;
			else if (GameState.player.health < Actor.LOW_HEALTH) power = 0;
			else power = -1;

			// The first two notifications blink
			if (power >= 0 && (power >= 2 || blinkOn)) powerLabels[power].paint(g);
		}

		paintMessage(g);

		// Draw the health bar
		int start = GameplayScreen.screenWidth - healthBackImage.getWidth() - 10;
		int y =screenHeight >> 6;

		g.setClip(start, y, GameplayScreen.screenWidth, screenHeight);
		g.drawImage(healthBackImage, start, y, Graphics.TOP | Graphics.LEFT);
		// The clip width scales the fill image by width/height; with a fill 40 pixels wide and
		// health 5 of 10, the first 20 pixels are drawn.
		g.setClip(start, y, (healthImage.getWidth() * healthBar.width) / healthBar.height, healthImage.getHeight());
		g.drawImage(healthImage, start, y, Graphics.TOP | Graphics.LEFT);

		// Draw the energy bar below it
		y += healthBackImage.getHeight();

		g.setClip(start, y, GameplayScreen.screenWidth, screenHeight);
		g.drawImage(energyBackImage, start, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(start, y, (energyImage.getWidth() * energyBar.width) / energyBar.height, energyImage.getHeight());
		g.drawImage(energyImage, start, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Updates the player health level. */
	public static void setHealth(int newHealth)
	{
		healthBar.width = newHealth;
	}

	/** Updates the maximum health level. */
	public static void setMaxHealth(int maxHealth)
	{
		// The stored maximum is one higher than the given value, which also keeps the divisor in
		// paintChildren from being zero when the maximum is zero.
		healthBar.height = maxHealth + 1;
	}

	/** Updates the player energy level. */
	public static void setEnergy(int newEnergy)
	{
		energyBar.width = newEnergy;
	}

	/** Updates the current score and announces a newly reached rank. */
	public final void setScore(int score)
	{
		// See if anything changed
		if (lastScore == score) return;

		lastScore = score;

		// Find the rank reached by the score
		int rank=11;
		// The table is checked in order and the first row the score exceeds sets the rank, so
		// lower rows must hold the higher scores.
		for( int i = 0; i < 10; i++ ) {
			if( lastScore > Game.instance.getScore( i, 0 ) ) {
				rank = i + 1;
				break;
			}
		}

		// Announce a new rank
		if (rank < bestRank) {
			addCenterPopup(Game.instance.getText(11) + " " + rank + "! \n" + Game.instance.getText(263) + ": " + score, 0xFFFFFF00);

			// Remember the reached rank
			bestRank = rank;
		}

		// Show the new score as text
		scoreLabel.setText(Game.padNumber(score, 5, '0'));
	}

	/** Creates a score popup near the focused actor. */
	public static void addScorePopup(int score, String text)
	{
		// No popup for a zero score
		if (score == 0) return;

		// Get the coordinates of the focused actor
		TileMap.worldToScreen(popupPosition, Actor.targetPos);

		// Map the score to a color ramp position
		int hue = (score * 0x10000) / 200;

		hue = hue < 0 ? 0: hue > 0x20000? 0x20000: hue ;

		// Choose a color
		hue = hue < 0x10000 ? WaveBackground.blend(hue, 0xff00afff, 0xff00ff00): WaveBackground.blend(hue - 0x10000, 0xff00ff00, 0xffffaf00) ;

		// Show a new popup at a random offset from the coordinates
		FloatingText string = new FloatingText(font, text, hue, popupPosition[0] - world.mapOffsetX + GameState.randomInRange(-16, 16), popupPosition[1] + popupOffset - world.mapOffsetY + GameState.randomInRange(-16, 16), false, -1);

		popups.addElement(string);

		// Set the next y position
		popupOffset += 32;
	}

	/** Creates a popup positioned relative to the center of the screen. */
	public static void addCenterPopup(String text, int color)
	{
		FloatingText string = new FloatingText(font, text, color, screenWidth / 2 - world.mapOffsetX, screenHeight / 2 + popupOffset - world.mapOffsetY, false, -1);

		popups.addElement(string);

		// Set the next y position
		popupOffset += 32;
	}

	/** Creates a fixed headline popup in the upper part of the screen. */
	public static void addHeadline(String text, int color)
	{
		// Headlines stack downward 32 pixels per active row, and popupRow is decremented when they
		// expire.
		FloatingText string = new FloatingText(font, text, color, screenWidth / 2, (screenHeight / 4) + (popupRow << 5), true, -1);

		popups.addElement(string);

		// Set the next row
		popupRow++;
	}

	/** Creates a fixed bottom-of-screen popup notification. */
	public static void addBottomPopup(String text, int id)
	{
		FloatingText string = new FloatingText(font, text, 0xff55bcd8, screenWidth / 2, screenHeight - 32, true, id);

		popups.addElement(string);
	}

	/** Draws the message labels unless the game is paused. */
	private void paintMessage(Graphics g)
	{
		if (gameState.state == 2) return;

		messageLabel.paint(g);

		if (hasSubtitle) {
			// Blink the subtitle once the level is cleared
			if (gameState.state == 3) {
				messageBlink += Game.frameSpeed;

				if (messageBlink > 65536) messageBlink = 0;

				// Do not render for a half-cycle
				if (messageBlink > 32768) return;
			}

			subtitleLabel.paint(g);
		}
	}

	/** Shows a centered message, optionally with a number below it. */
	public final void showMessage(String text, int number, boolean showNumber)
	{
		messageLabel.setText(text);

		// Center the position of the string
		messageLabel.bounds.x = (short)(screenWidth - messageLabel.bounds.width >> 1);
		messageLabel.bounds.y = (short)(screenHeight - messageLabel.bounds.height >> 1);

		hasSubtitle = showNumber;

		if (hasSubtitle) {
			subtitleLabel.setText("" + number);

			// Place the number below the message
			subtitleLabel.bounds.x = (short)(screenWidth - subtitleLabel.bounds.width >> 1);
			subtitleLabel.bounds.y = (short)(messageLabel.bounds.y + messageLabel.bounds.height + 4);
		}
		else {
			// Move the message down by one line
			messageLabel.bounds.y = (short)(messageLabel.bounds.y + messageLabel.bounds.height + 4);
		}
	}

	/** Shows the score, optionally with a line above it. */
	public final void showScore(int score, boolean newHighScore)
	{
		messageLabel.setText(Game.instance.getText(263) + ":   " + GameState.formatNumber(score));

		// Center the string
		messageLabel.bounds.x = (short)(screenWidth - messageLabel.bounds.width >> 1);
		messageLabel.bounds.y = (short)(screenHeight - messageLabel.bounds.height >> 1);

		hasSubtitle = newHighScore;

		if (hasSubtitle) {
			// Show the line above
			subtitleLabel.setText(Game.instance.getText(257));

			subtitleLabel.bounds.x = (short)(screenWidth - subtitleLabel.bounds.width >> 1);
			// The extra line goes above the score, 4 pixels clear of it.
			subtitleLabel.bounds.y = (short)(messageLabel.bounds.y - (subtitleLabel.bounds.height + 4));
		}
	}
}
