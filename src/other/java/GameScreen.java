/*
 * Runs the in-game screen from static shared state: initShared, createLabels, initHud and
 * loadSharkImages set up the game state, effects, HUD labels, bars, images and sprite sets, and
 * startLevel, update and render then run the level until stopLevel nulls those references. update
 * turns pointer drags into a 16.16 fixed-point swipe vector (65536 is 1.0), which render draws as
 * a pad knob. render draws the background, the level, the actors, effects, floating texts,
 * multiplier and button labels, messages and two bars, in that order, so later items cover earlier
 * ones.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Scene
{
	public static Level			level		= new Level();
	public static GameState		gameState;
	public static boolean		fastMode;
	public static Background	background	= null;
	public static Effects		effects		= null;
	private static SpriteSet[]	spriteSets	= null;
	public static GameFont		font;

	private Image				energyFillImage, energyBackImage;
	private Image				healthFillImage, healthBackImage;
	private Image				dpadImage, dpadDownImage;

	/**
	 * These are the ids into ImageSets.files and the registration ids; spriteSets is indexed in
	 * parallel with this array.
	 */
	private static int[]		sharkIds	= new int[] { 0, 1, 2, 3, 4, 5 };

	private static Label		timeLabel, scoreLabel;
	private static ProgressBar	energyBar, healthBar;
	private static Label[]		multiplierLabels		= new Label[3];

	private static Label[]		buttonLabels			= new Label[5];

	public static int			buttonOffset			= 0;

	private static Label		messageLabel, subLabel;
	private boolean				showSub;

	/**
	 * blinkTimer gates the sub message in state 3 inside renderMessage.
	 */
	private static int			blinkTimer				= 0;

	/**
	 * tiltAmount is a 16.16 ramp from 0 to 65536 that keeps a multiplier label on screen.
	 * lastDirection holds the last label index shown, so the label stays up while the ramp falls
	 * back to 0.
	 */
	private static int			tiltAmount, lastDirection;

	/**
	 * blinkOn flips each time blinkCounter passes 16384 of summed frame time. The button labels at
	 * indices 0 and 1 are drawn only while it is true.
	 */
	private static boolean		blinkOn					= false;
	private static int			blinkCounter			= 0;

	/**
	 * messageOffset stacks popups and messages MESSAGE_HEIGHT apart. render resets it each frame.
	 */
	private static int			messageOffset			= 0;
	/**
	 * floatingCount is the number of live fixed top texts with kind -1. It sets the 32-pixel row
	 * for the next top text.
	 */
	private static int			floatingCount			= 0;

	private static int			screenWidth, screenHeight;

	public static boolean		resetOnStart			= false;

	/**
	 * swipeVector holds x and y in 16.16. While dragging, its length is kept between 0.125 (8192)
	 * and 1.0.
	 */
	public static int[]			swipeVector				= new int[2];
	private static boolean		swiping					= false;
	public static boolean		flickDetected			= false;
	private static int			dpadCenterX, dpadCenterY;

	/**
	 * A rank of 11 means the score is outside the ten table entries. The value only falls during a
	 * level, so each new rank is announced once.
	 */
	private static int			bestRank				= 11;
	private final static int	MESSAGE_HEIGHT			= 32;
	private static int			lastSecond				= 0;
	private static int			lastScore				= 0;

	private static Vector		floatingTexts			= new Vector();

	// commonly reused
	private static int[]		tmpPoint				= new int[2];

	public GameScreen()
	{
		super(1);

		// Create the sprite areas
		for (int i = 0; i < Device.areas.length; i++)
		{
			// Each sprite area starts as one resource cell in size.
			Device.areas[i] = new Rect(0, 0, Game.resources.cellWidth, Game.resources.cellHeight);
		}

		createLayer(0, -1, 4, 0);

		screenWidth = Device.width;
		screenHeight = Device.height;
	}

	public static void initShared()
	{
		// Each call replaces the previous GameState, and stopLevel sets it to null, so this must
		// run before every startLevel.
		gameState = new GameState();

		background = Background.instance;
		if (background == null)
			Debug.trigger();

		effects = Effects.instance;
		if (effects == null)
			Debug.trigger();

		effects.init();
	}

	public final void createLabels()
	{
		timeLabel = new Label(font, "0:00");
		scoreLabel = new Label(font, "00000");
		energyBar = new ProgressBar(healthBackImage);
		healthBar = new ProgressBar(energyBackImage);
		messageLabel = new Label(font, "");
		subLabel = new Label(font, "");

		multiplierLabels[0] = new Label(font, "X2");
		multiplierLabels[1] = new Label(font, "X4");
		multiplierLabels[2] = new Label(font, "X8");

		// Indices 0 and 1 are chosen while the player's hitTimer is running, and indices from 2 up
		// are chosen as 2 + buttonOffset. Entries 2 and 3 take string 237 and then 236.
		buttonLabels[0] = new Label(font, Game.resources.getString(234));
		buttonLabels[1] = new Label(font, Game.resources.getString(235));
		buttonLabels[2] = new Label(font, Game.resources.getString(237));
		buttonLabels[3] = new Label(font, Game.resources.getString(236));
		buttonLabels[4] = new Label(font, Game.resources.getString(238));
	}

	public final void initHud()
	{
		addLabel(0, 0, timeLabel, 1, 3);
		addLabel(0, 1, scoreLabel, 1, 3);

		// This needs createLabels to have run first, since it reads energyBar.max and adds the
		// time and score labels.
		setEnergyValue(energyBar.max);

		relayout();

		// Each image is loaded only while its field is null; stopLevel clears them, so the next
		// initHud loads them again.
		if (energyFillImage == null)
			energyFillImage = Game.resources.loadImage("B2");

		if (energyBackImage == null)
			energyBackImage = Game.resources.loadImage("B1");

		if (healthFillImage == null)
			healthFillImage = Game.resources.loadImage("H2");

		if (healthBackImage == null)
			healthBackImage = Game.resources.loadImage("H1");

		if (dpadImage == null)
			dpadImage = Game.resources.loadImage("DPAD");

		if (dpadDownImage == null)
			dpadDownImage = Game.resources.loadImage("DPAD_D");

		// This is the initial pad centre. update moves it to the point of each new press.
		dpadCenterX = dpadImage.getWidth() >> 1;
		dpadCenterY = screenHeight - dpadImage.getHeight();
	}

	public static void loadSharkImages()
	{
		// Only set 0 is loaded here. Sets from index 1 up are loaded in startLevel and unloaded in
		// stopLevel.
		spriteSets = new SpriteSet[sharkIds.length];
		int count = spriteSets.length;

		for (int i = 0; i < count; i++)
		{
			spriteSets[i] = new SpriteSet(ImageSets.files[sharkIds[i]], false, false);
		}

		// A failure in set 0 is printed and not rethrown, so all ids are still registered.
		try
		{
			spriteSets[0].load();
		}
		catch (Exception ex)
		{
			System.out.println("Exception loading shark imageset: " + ex);
			ex.printStackTrace();
		}

		for (int i = 0; i < sharkIds.length; i++)
		{
			ImageSets.register(sharkIds[i], spriteSets[i]);
		}

		floatingTexts = new Vector();
	}

	public final void relayout()
	{
		super.relayout();

		GameScreen.screenWidth = Device.width;
		GameScreen.screenHeight = Device.height;

		// Reposition multiplier labels on the layer
		for (int i = 0; i < multiplierLabels.length; i++)
		{
			// Every multiplier label sits at the same bottom-left spot with a 5-pixel margin;
			// render draws at most one of them.
			Rect bounds = multiplierLabels[i].bounds;
			bounds.x = (short) (5);
			bounds.y = (short) (screenHeight - bounds.height - 5);
		}

		// Center the button labels
		for (int i = 0; i < buttonLabels.length; i++)
		{
			Rect bounds = buttonLabels[i].bounds;
			// Button labels are centred horizontally at one third of the screen height.
			bounds.x = (short) ((screenWidth - bounds.width) >> 1);
			bounds.y = (short) (screenHeight / 3);
		}
	}

	public final void startLevel()
	{
		// Unless the state is already 2, the level file, score, actors, effects and floating texts
		// are all reset. In state 2 they are kept, and only the super, level and sprite-set starts
		// run.
		if (gameState.state != 2)
		{
			bestRank = 11;
			level.load("/level1.bin");
			tiltAmount = 0;
			lastDirection = -1;

			messageOffset = 0;
			floatingCount = 0;
			floatingTexts.removeAllElements();
			scoreLabel.setText(Game.padNumber(0, 5, '0'));

			gameState.reset();
			Actor.resetAll();

			if (fastMode)
				resetOnStart = false;

			Effects.reset();

			lastScore = 0;
		}

		super.startLevel();

		level.start();

		for (int i = 1; i < spriteSets.length; i++)
		{
			spriteSets[i].load();
		}
	}

	public final void stopLevel()
	{
		super.stopLevel();

		effects.release();

		// Set 0 is not unloaded here.
		int length = spriteSets.length;

		for (int i = 1; i < length; i++)
		{
			spriteSets[i].unload();
		}

		level.stop();

		GameState.tiles = null;
		GameState.sprites = null;
		GameState.labels = null;
		GameState.player = null;

		// This clears 100 item slots and 6 actor rows of 100 slots each, so those arrays must be
		// at least that large.
		for (int i = 0; i < 100; i++)
		{
			gameState.items[i] = null;

			for (int j = 0; j < 6; j++)
			{
				gameState.actors[j][i] = null;
			}
		}

		GameState.cleanup();

		// After this, any update, render or startLevel call reads a null gameState until
		// initShared runs again.
		gameState = null;

		// for preventing memory leaks caused by static references
		background = null;
		effects = null;
		timeLabel = null;
		scoreLabel = null;
		energyBar = null;
		healthBar = null;
		messageLabel = null;
		subLabel = null;
		energyFillImage = null;
		energyBackImage = null;
		healthFillImage = null;
		healthBackImage = null;
		dpadImage = dpadDownImage = null;
	}

	public final void update()
	{
		// Drag steering runs only while the game is running and the state is 2.
		if (Game.running && gameState.state == 2)
		{
			// update swipe vector
			int dpadW = dpadImage.getWidth();
			int dpadH = dpadImage.getHeight();

			// if just pressed, start at the current position
			if (Game.resources.pointerDown && !Game.resources.pointerWasDown)
			{
				swiping = true;
				dpadCenterX = Game.resources.pointerX;
				dpadCenterY = Game.resources.pointerY;
			}

			if (Game.resources.pointerDown && swiping)
			{
				int ptrX = Game.resources.pointerX;
				int ptrY = Game.resources.pointerY;

				// offsets in fixed point
				int dx = (ptrX - dpadCenterX) << 16;
				int dy = (ptrY - dpadCenterY) << 16;

				// A drag with no horizontal offset leaves the vector as it was.
				if (Math.abs(dx) > 0)
				{
					// swipevector within -1.0 .. +1.0
					swipeVector[0] = (dx * 2) / dpadW;
					// Scaling by 2/size makes a drag of half the pad width equal to 1.0. For
					// example, dpadW 100 and a drag of 25 px give (25<<16)*2/100 = 32768, which is
					// 0.5.
					swipeVector[1] = (dy * 2) / dpadH;

					int len = VectorMath.length(swipeVector);

					if (len > 65536)
					{
						// normalize the vector
						len = VectorMath.normalize(swipeVector, swipeVector);
					}

					// if shorter than 0.125 then scale it up to 0.125
					if (len < 8192)
					{
						VectorMath.normalize(swipeVector, swipeVector);

						swipeVector[0] = MathFP.mul(swipeVector[0], 8192);
						swipeVector[1] = MathFP.mul(swipeVector[1], 8192);

						len = 8192;
					}

					// flick if > 125% = 1.25 length
					flickDetected = len > 81920;
				}
			}
			else
			{
				// not pressed, let it float back to up-down

				// indicate left/right
				boolean isLeft = swipeVector[0] < 0;

				// After release both parts shrink by 10% per update, for example 65536 to 58982. x
				// is then held at a magnitude of at least 0.125 with the sign it had before the
				// decay, so the knob never settles at the horizontal centre.
				swipeVector[0] = (swipeVector[0]) * 9 / 10;
				swipeVector[1] = (swipeVector[1]) * 9 / 10;

				// if near 0, push to the minimum length
				int len = Math.abs(swipeVector[0]);

				if (len < 8192)
				{
					swipeVector[0] = (isLeft ? -8192 : 8192);
				}

				swiping = false;
				flickDetected = false;
			}
		}

		// The order is screen, game state, effects, then level.
		super.update();
		gameState.update();
		Effects.update();
		level.update();

		// Update the time label if it needs it
		int time = gameState.timeMs / 1000;

		if (lastSecond != time)
		{
			lastSecond = time;

			int seconds = time % 60;
			int mins = time / 60;
			timeLabel.setText(mins + ":" + (seconds < 10 ? "0" + seconds : seconds + ""));
		}

		if (fastMode)
		{
			if (gameState.distance > 12500)
			{
				// The check against state 3 makes the switch and the hitTimer reset happen once.
				// After that, the distance test keeps passing without effect.
				if (gameState.state != 3)
				{
					gameState.setState(3);
					GameState.player.hitTimer = 0;
				}
			}
		}

		int deltaMs = Game.frameTime;

		if ((blinkCounter += deltaMs) > 16384)
		{
			blinkCounter = 0;
			blinkOn = !blinkOn;
		}
	}

	public final void render(Graphics g)
	{
		background.renderBack(g);
		background.renderFront(g);

		level.render(g, 0);

		Graphics gfx = g;

		// Only the first actorCounts[type] entries of each of the six type rows are drawn.
		for (int type = 0; type < 6; type++)
		{
			Actor[] actors = gameState.actors[type];
			int count = gameState.actorCounts[type];

			for (int j = 0; j < count; j++)
			{
				Actor a = actors[j];
				a.render(gfx);
			}
		}

		Effects.render(g);

		gfx = g;
		FloatingText ft;

		for (int i = 0; i < floatingTexts.size(); i++)
		{
			ft = ((FloatingText) floatingTexts.elementAt(i));
			Graphics gfx2 = gfx;

			FloatingText ft2 = ft;
			int frameTime = Game.frameTime;

			// Texts age and rise one pixel per rendered frame. Non-fixed texts hold level
			// coordinates and are centred on screen by adding the level offset back.
			ft.age += frameTime;
			ft.y--;

			if (!ft2.fixed)
			{
				((SpriteFrame) ft2.visual).bounds.x = (short) (level.offsetX + ft2.x - (((SpriteFrame) ft2.visual).bounds.width / 2));
				((SpriteFrame) ft2.visual).bounds.y = (short) (level.offsetY + ft2.y - (((SpriteFrame) ft2.visual).bounds.height / 2));
			}

			ft2.visual.render(gfx2);

			if (ft.age > ft.lifetime)
			{
				if (ft.kind == -1 && ft.fixed)
				{
					// This frees a top-text row so the next addTopText reuses it.
					floatingCount--;
				}

				// The decrement re-tests the same index after removal, so the next element is not
				// skipped.
				floatingTexts.removeElementAt(i--);
			}
		}

		// Popups added before the next render stack from offset 0 again.
		messageOffset = 0;
		renderMessage(g);

		if (gameState.state != 3)
		{
			int index;

			// Masks 2, 4 and 8 select the X2, X4 and X8 labels; mask 1 and any other value select
			// none.
			switch (gameState.inputMask)
			{
				case 1:
					index = -1;
					break;
				case 2:
					index = 0;
					break;
				case 4:
					index = 1;
					break;
				case 8:
					index = 2;
					break;
				default:
					index = -1;
					break;
			}

			if (index >= 0 && tiltAmount < 65536)
			{
				int tiltDelta = 196608;
				int deltaMs = Game.frameTime;
				// The ramp rises by MathFP.mul(196608, frameTime) per frame and is capped at
				// 65536. While it falls, the last index keeps the label shown; at 0 nothing shows.
				tiltDelta = MathFP.mul(tiltDelta, deltaMs);
				tiltAmount += tiltDelta;
				tiltAmount = 65536 < tiltAmount ? 65536 : tiltAmount;
			}
			else if (index == -1 && tiltAmount > 0)
			{
				int tiltDelta = 196608;
				int deltaMs = Game.frameTime;
				tiltDelta = MathFP.mul(tiltDelta, deltaMs);
				tiltAmount -= tiltDelta;

				if (tiltAmount <= 0)
					tiltAmount = 0;
				else
					index = lastDirection;
			}

			if (index != -1)
			{
				multiplierLabels[index].render(g);

				lastDirection = index;
			}

			super.render(g);

			if (	Game.running &&
					gameState.state == 2)
			{
				Graphics gg = g;

				int dpadW = dpadImage.getWidth();
				int dpadH = dpadImage.getHeight();

				int dpadDownW = dpadDownImage.getWidth();
				int dpadDownH = dpadDownImage.getHeight();

				// knob offset: fixed point swipe times the pad size, back to pixels, halved
				int sx = swipeVector[0] * dpadW;
				int sy = swipeVector[1] * dpadH;
				// Shifting the magnitude rounds toward zero for both signs. For example, 0.5
				// (32768) times a 100-pixel pad gives 3276800; shifting by 16 gives 50, and
				// halving gives 25 px.
				int rx = (sx < 0 ? -(-sx >> 16) : sx >> 16) / 2;
				int ry = (sy < 0 ? -(-sy >> 16) : sy >> 16) / 2;

				int cx = dpadCenterX;
				int cy = dpadCenterY;

				// The clip is widened to the full screen before the pad images are drawn.
				gg.setClip(0, 0, screenWidth, screenHeight);
				gg.drawImage(dpadImage, cx - dpadW / 2, cy - dpadH / 2, Graphics.TOP | Graphics.LEFT);
				gg.drawImage(dpadDownImage, cx - dpadDownW / 2 + rx, cy - dpadDownH / 2 + ry, Graphics.TOP | Graphics.LEFT);
			}
		}

		if (gameState.state != 3 || gameState.lives == 0)
		{
			int index = -1;
			boolean hasButton = true;

			// When hitTimer is 0 or below, the label at 2 + buttonOffset is used, so buttonOffset
			// must stay between 0 and 2. Below flashMin, label 1 is used; below flashMax, label 0;
			// otherwise no button is shown.
			if (GameState.player.hitTimer <= 0)
			{
				index = 2 + buttonOffset;
			}
			else if (GameState.player.hitTimer < Actor.flashMin)
			{
				index = 1;
			}
			else if (GameState.player.hitTimer < Actor.flashMax)
			{
				index = 0;
			}
			else
			{
				hasButton = false; // no button
			}

			// the lower buttons blink
			if (	hasButton &&
					(index >= 2 || blinkOn))
			{
				buttonLabels[index].render(g);
			}
		}

		renderMessage(g);

		// draw progress bars
		int xOffset = screenWidth - healthBackImage.getWidth() - 10;
		int yOffset = screenHeight >> 6;

		g.setClip(xOffset, yOffset, screenWidth, screenHeight);
		g.drawImage(healthBackImage, xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
		g.setClip(xOffset, yOffset, healthFillImage.getWidth() * energyBar.value / energyBar.max, healthFillImage.getHeight());
		g.drawImage(healthFillImage, xOffset, yOffset, Graphics.TOP | Graphics.LEFT);

		yOffset = (screenHeight >> 6) + healthBackImage.getHeight();

		g.setClip(xOffset, yOffset, screenWidth, screenHeight);
		g.drawImage(energyBackImage, xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
		g.setClip(xOffset, yOffset, energyFillImage.getWidth() * healthBar.value / healthBar.max, energyFillImage.getHeight());
		g.drawImage(energyFillImage, xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
	}

	public static void setEnergyValue(int value)
	{
		energyBar.value = value;
	}

	public static void setEnergyMax(int value)
	{
		// This stores one more than the given value, so the stored max is non-zero for any
		// non-negative argument. A value equal to the argument fills value/(value+1) of the width.
		energyBar.max = value + 1;
	}

	public static void setHealthValue(int value)
	{
		healthBar.value = value;
	}

	/**
	 * An unchanged score skips all work. The rank is one plus the first table index whose column-0
	 * score is beaten; for example, beating entry 3 but not entries 0–2 gives rank 4. A message is
	 * added only when this improves bestRank.
	 */
	public final void setScore(int score)
	{
		if (lastScore == score)
			return;

		lastScore = score;

		// find the rank of the score
		int rank = 11;

		for (int i = 0; i < 10; i++)
		{
			if (lastScore > Game.resources.getScore(i, 0))
			{
				rank = i + 1;
				break;
			}
		}
		if (rank < bestRank)
		{
			addMessageText(Game.resources.getString(11) + " " + (rank) + "! " + "\n" + Game.resources.getString(264) + ": " + score, 0xFFFFFF00);
			bestRank = rank;
		}

		scoreLabel.setText(Game.padNumber(score, 5, '0'));
	}

	public static void addScorePopup(int deltaScore, String text)
	{
		if (deltaScore == 0)
			return;

		Level.fillPoint(tmpPoint, Actor.spawnIndex);

		int fx;
		// The delta maps 0–400 points onto 0–131072. The first half blends the first colour pair
		// and the second half the second pair; for example, 300 points gives 98304, which passes
		// 32768 to the second getColor call.
		fx = deltaScore * 65536 / 200;
		fx = fx < 0 ? 0 : fx > 131072 ? 131072 : fx;
		int foo = fx;

		int clr;
		if (foo < 65536)
		{
			clr = Background.getColor(foo, 0xFF00AFFF, 0xFF00FF00);
		}
		else
		{
			clr = Background.getColor(foo - 65536, 0xFF00FF00, 0xFFFFAF00);
		}

		FloatingText ft = new FloatingText(GameScreen.font,
											text,
											clr,
											tmpPoint[0] - level.offsetX + GameState.randomRange(-16, 16),
											tmpPoint[1] + messageOffset - level.offsetY + GameState.randomRange(-16, 16), false, -1);

		floatingTexts.addElement(ft);
		messageOffset += (MESSAGE_HEIGHT);
	}

	public static void addMessageText(String text, int color)
	{
		FloatingText ft = new FloatingText(GameScreen.font,
											text,
											color,
											screenWidth / 2 - level.offsetX,
											screenHeight / 2 + messageOffset - level.offsetY, false, -1);

		floatingTexts.addElement(ft);

		messageOffset += (MESSAGE_HEIGHT);
	}

	public static void addTopText(String text, int color)
	{
		FloatingText ft = new FloatingText(GameScreen.font,
											text,
											color,
											screenWidth / 2,
											(screenHeight / 4) + (floatingCount << 5), true, -1);

		floatingTexts.addElement(ft);
		floatingCount++;
	}

	public static void addBottomText(String text, int id)
	{
		FloatingText ft = new FloatingText(GameScreen.font,
											text,
											0xFF55BCD8,
											screenWidth / 2,
											screenHeight - MESSAGE_HEIGHT, true, id);

		floatingTexts.addElement(ft);
	}

	private void renderMessage(Graphics g)
	{
		if (gameState.state == 2)
			return;

		messageLabel.render(g);

		if (showSub)
		{
			// blink the sub message in state 3
			if (gameState.state == 3)
			{
				// render calls this method twice per frame, so the timer advances by two frame
				// times per frame. The sub label is hidden during the half of each cycle above
				// 32768.
				if ((blinkTimer += Game.frameTime) > 65536)
				{
					blinkTimer = 0;
				}
				if (blinkTimer > 32768)
				{
					return;
				}
			}

			subLabel.render(g);
		}
	}

	public final void showMessage(String text, int value, boolean showSub)
	{
		messageLabel.setText(text);
		messageLabel.bounds.x = (short) ((screenWidth - messageLabel.bounds.width) >> 1);
		messageLabel.bounds.y = (short) ((screenHeight - messageLabel.bounds.height) >> 1);

		this.showSub = showSub;

		if (showSub)
		{
			subLabel.setText(value + "");
			subLabel.bounds.x = (short) ((screenWidth - subLabel.bounds.width) >> 1);
			subLabel.bounds.y = (short) ((messageLabel.bounds.y + messageLabel.bounds.height + 4));
		}
		else
		{
			// Without a sub label, the message moves down into the slot the sub label would take.
			messageLabel.bounds.y = (short) (messageLabel.bounds.y + messageLabel.bounds.height + 4);
		}
	}

	public final void showStatusMessage(int currentLevel, boolean showNumber)
	{
		messageLabel.setText(Game.resources.getString(264) + ":   " + GameState.formatValue(currentLevel));
		messageLabel.bounds.x = (short) ((screenWidth - messageLabel.bounds.width) >> 1);
		messageLabel.bounds.y = (short) ((screenHeight - messageLabel.bounds.height) >> 1);

		showSub = showNumber;

		if (showNumber)
		{
			subLabel.setText(Game.resources.getString(258));
			subLabel.bounds.x = (short) ((screenWidth - subLabel.bounds.width) >> 1);
			// Here the sub label goes above the message with a 4-pixel gap, where showMessage puts
			// it below.
			subLabel.bounds.y = (short) (messageLabel.bounds.y - (subLabel.bounds.height + 4));
		}
	}
}
