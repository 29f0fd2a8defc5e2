/*
 * Runs a fixed pool of 50 sprite particles held in parallel static arrays indexed by slot. The
 * constructor sets itself as instance, loads 21 named sprite sequences and resets the pool; emit
 * then fills free slots with random values drawn from one effectParams row, update advances every
 * active slot by Game.frameSpeed, and render draws them relative to the camera around the screen
 * centre. Positions, scales and velocities are 16.16 fixed-point values worked with FixedPoint, so
 * FixedPoint.loadTables must have run before emit calls sin.
 */
import javax.microedition.lcdui.Graphics;

final class ParticleSystem {

	public static ParticleSystem instance = null;
	private ImageSetLoader effectsFile;

	/**
	 * Entry i holds the sequence named effectNames[i]; emit indexes it by the sheet number drawn
	 * from an effectParams row.
	 */
	private SpriteSheet[] effectSprites = new SpriteSheet[21];

	public ParticleSystem() {
		ResourceRegistry.register("/effects_00.png", Sizes.SMALL);
		if (instance != null) {
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		instance = this;
		effectsFile = new ImageSetLoader("/effects.is", false, false);
		for (int i = 0; i < 21; i++) {
			effectSprites[i] = effectsFile.getSequence(effectNames[i]);
			if (effectSprites[i] == null) {
				try {
					throw new Exception();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		initPool();
	}

	/**
	 * Allocates Animators only for empty slots, so repeated calls reuse existing ones, and marks
	 * every slot free.
	 */
	public static void initPool() {
		for (int i = 0; i < MAX_PARTICLES; i++) {
			if (particles[i] == null) {
				particles[i] = new Animator();
			}
			active[i] = false;
		}
	}

	/**
	 * Loads the sprite images (loadAll loads them); resume drops them again.
	 */
	public final void pause() {
		effectsFile.loadAll();
	}

	public final void resume() {
		effectsFile.unloadAll();
	}

	/**
	 * Fills free slots in index order until count of them are filled or the pool ends. Count is
	 * compared with zero only after a decrement, so a count of zero or less fills every free slot.
	 */
	public final void emit(int effect, int count, int posX, int posY) {
		if (effect < 0 || effect >= 24) {
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		for (int slot = 0; slot < MAX_PARTICLES; slot++) {
			if (active[slot]) {
				continue;
			}
			effectIndex[slot] = effect;

			int sheetIndex;
			// effect selects one of the 24 effectParams rows, which are separate from the 21
			// sprite sheets; the row's first two entries bound the sheet choice.
			int[] params = effectParams[effect];

			sheetIndex = GameState.randomInRange(params[0], params[1]);

			startScale[slot] = GameState.randomInRange(params[2], params[3]);

			// the end scale range is sampled twice: one sample picks the rounding, the other scales
			int endFactor = GameState.randomInRange(params[4], params[5]);
			endScale[slot] = ((startScale[slot] ^ endFactor) & 0x80000000) != 0
					? -(int) ((long) -startScale[slot] * GameState.randomInRange(params[4], params[5]) >> 16)
					: (int) ((long) startScale[slot] * GameState.randomInRange(params[4], params[5]) >> 16);

			age[slot] = 0;

			lifetime[slot] = GameState.randomInRange(params[16], params[17]);

			// A lifetime of 1.0 with a factor of 0.8 gives a growth of 0.8.
			growth[slot] = FixedPoint.mul(lifetime[slot], params[9]);

			int rangeX = params[10];
			int rangeY = params[11];
			// The spawn point is spread up to params[10] and params[11] either side of the given
			// position.
			offsetX[slot] = posX + GameState.randomInRange(-rangeX, rangeX);
			offsetY[slot] = posY + GameState.randomInRange(-rangeY, rangeY);

			int speed = GameState.randomInRange(params[14], params[15]);

			int angle = GameState.randomInRange(params[12], params[13]);
			// convert to sine table units, mirrored at random
			angle <<= 6;
			if (GameState.nextBoolean()) {
				angle = 8388608 - angle;
			}
			// The 24-bit mask wraps the angle into 0..256.0, the period of sin, and keeps it
			// non-negative as sin needs: 0.5 shifts to 32.0, or mirrored to 128.0 - 32.0 = 96.0.
			angle &= 0xffffff;

			// Horizontal speed samples sin 64.0 steps, a quarter of its period, ahead of the
			// vertical sample; the vertical one is negated.
			velocityX[slot] = FixedPoint.mul(speed, FixedPoint.sin(angle + 4194304));
			velocityY[slot] = FixedPoint.mul(speed, -FixedPoint.sin(angle));

			active[slot] = true;

			flags[slot] = params[19];

			int frameTicks = params[18];

			// A positive lifetime makes the animation loop; a particle without one ends when its
			// animator sets flag 0x10.
			boolean looping = lifetime[slot] > 0;

			if ((flags[slot] & 0x04) != 0) {
				// spread the animation over the particle's lifetime
				int frames = 6553 * effectSprites[sheetIndex].frameCount;
				// A 4-frame sheet gives frames = 26212; over a lifetime of 2.0 that becomes (26212
				// << 16) / 131072 = 13106, and a zero lifetime falls back to FP_ONE.
				frameTicks = lifetime[slot] > 0 ? (int) (((long) frames << FixedPoint.FP_SHIFT) / lifetime[slot])
						: FixedPoint.FP_ONE;
				looping = false;
			}
			particles[slot].init(effectSprites[sheetIndex], sheetIndex, looping, false, frameTicks);
			particles[slot].scale = startScale[slot];

			count--;
			if (count == 0) {
				break;
			}
		}
	}

	/**
	 * Advances animation, scale, age and position by Game.frameSpeed for each active slot.
	 */
	public static void update() {
		int delta = Game.frameSpeed;

		for (int i = 0; i < MAX_PARTICLES; i++) {
			if (!active[i]) {
				continue;
			}
			particles[i].advance(delta);
			// Only non-aging particles end on flag 0x10; aging ones end when age reaches lifetime
			// below.
			boolean aging = lifetime[i] > 0;
			if (!aging && (particles[i].flags & 0x10) != 0) {
				active[i] = false;
				continue;
			}

			int effect;
			if ((effect = effectIndex[i]) >= 0) {
				// Age 0.5 of a lifetime of 2.0 gives t = 16384, so the scale lies a quarter of the
				// way from startScale to endScale.
				int t = (int) (((long) age[i] << FixedPoint.FP_SHIFT) / lifetime[i]);

				int startVal = startScale[i];
				int endVal = endScale[i];
				// Equal scales skip the lerp, keeping the scale set by emit.
				if (startVal != endVal) {
					int scale = FixedPoint.lerp(t, startVal, endVal);
					particles[i].scale = scale;
				}
			}

			// Age advances after the scale is set, so the scale uses the age from before this
			// step; a slot that expires here still moves but is not drawn again.
			if (aging) {
				age[i] += delta;
				if (age[i] >= lifetime[i]) {
					active[i] = false;
				}
			}

			offsetX[i] += FixedPoint.mul(velocityX[i], delta);
			offsetY[i] += FixedPoint.mul(velocityY[i], delta);

			// Flag 0x02 removes a particle whose y falls below WaveBackground.horizonOffset in
			// value.
			if ((flags[i] & 0x02) != 0 && offsetY[i] < WaveBackground.horizonOffset) {
				active[i] = false;
			}
		}
	}

	public static void render(Graphics graphics) {
		for (int i = 0; i < MAX_PARTICLES; i++) {
			if (active[i]) {
				int px = offsetX[i];
				int py = offsetY[i];
				// Flag 0x01 keeps the position relative to Actor.targetPos.
				if ((flags[i] & 0x01) != 0) {
					px += Actor.targetPos[0];
					py += Actor.targetPos[1];
				}
				// scale by 16 and truncate to whole pixels
				int cx = FixedPoint.wholePart(FixedPoint.mul(px - TileMap.cameraX, 16 * FixedPoint.FP_ONE));
				int cy = FixedPoint.wholePart(FixedPoint.mul(py - TileMap.cameraY, 16 * FixedPoint.FP_ONE));

				// An offset of 2.5 right of the camera is scaled by 16.0 to 40, then drawn at 40 +
				// screenWidth / 2.
				int dx = cx + (Viewport.screenWidth >> 1);
				int dy = cy + (Viewport.screenHeight >> 1);

				particles[i].draw(graphics, dx, dy);
			}
		}
	}

	/**
	 * Order must match effectSprites, which stores one sequence per name by position.
	 */
	private static String[] effectNames = {
		"bloodsplatter-small", "bloodsplatter-large", "bloodcloud-small",
		"bloodcloud-large", "gib-small", "gib-medium", "gib-large", "bubble",
		"mine-explode", "plankton1", "plankton2", "plankton3", "plankton4",
		"splash-small", "splash-large", "splash-froth", "particle",
		"diver-head-gib", "diver-leg-gib", "human-gib1", "human-gib2"
	};

	// per effect: 0-1 sprite range, 2-3 start scale range, 4-5 end scale factor range,
	// 6-8 not read here, 9 growth factor, 10-11 spawn spread, 12-13 angle range,
	// 14-15 speed range, 16-17 lifetime range, 18 frame duration, 19 flags
	private static int[][] effectParams = {
		{7, 7, 32768, FixedPoint.parse("0.7"), 65536, 65536, 0, -1, 16777215, FixedPoint.parse("0.95"), 0, 0,
			FixedPoint.parse("0.7"), 65536, 131072, 262144, 196608, 262144, 16384, 2},
		{7, 7, FixedPoint.parse("0.7"), 65536, 65536, 65536, 0, -1, 16777215, FixedPoint.parse("0.8"), 65536, 32768,
			FixedPoint.parse("0.3"), 65536, 131072, 262144, 65536, 65536, 16384, 2},
		{7, 7, FixedPoint.parse("0.7"), 65536, 65536, 65536, 0, -1, 16777215, FixedPoint.parse("0.8"), 131072, 98304,
			FixedPoint.parse("0.3"), 65536, 131072, 262144, 65536, 65536, 16384, 2},
		{7, 7, 65536, 65536, 65536, 65536, 0, -1, 16777215, FixedPoint.parse("0.8"), 65536, 65536, -65536, 65536,
			393216, 786432, 65536, 65536, 16384, 2},
		{9, 12, 49152, 65536, 65536, 131072, FixedPoint.parse("0.8"), 0, -1, 16777215, 0, 0, 32768, 65536, 196608,
			393216, 131072, 131072, 65536, 2},
		{8, 8, 131072, 131072, 131072, 131072, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 65536, 65536, 65536, 4},
		{0, 3, 32768, 32768, 98304, 131072, 0, -1, 16777215, FixedPoint.parse("0.8"), 65536, 32768, -65536, 65536,
			0, 65536, 49152, 65536, 65536, 0},
		{0, 3, 49152, 49152, 98304, 131072, 0, -1, 16777215, FixedPoint.parse("0.8"), 65536, 32768, -65536, 65536,
			0, 65536, 49152, 65536, 65536, 0},
		{0, 3, 65536, 65536, 98304, 131072, 0, -1, 16777215, FixedPoint.parse("0.8"), 65536, 32768, -65536, 65536,
			0, 65536, 49152, 65536, 65536, 0},
		{0, 3, 65536, 65536, 98304, 131072, 0, -1, 16777215, FixedPoint.parse("0.8"), 98304, 49152, -65536, 65536,
			65536, 131072, 65536, 98304, 65536, 0},
		{4, 6, 32768, 32768, 98304, 131072, 0, -1, 16777215, FixedPoint.parse("0.8"), 65536, 32768, -49152, -65536,
			196608, 262144, 49152, 65536, 65536, 0},
		{4, 6, 49152, 49152, 98304, 131072, 0, -1, 16777215, FixedPoint.parse("0.8"), 65536, 32768, -49152, -65536,
			196608, 262144, 49152, 65536, 65536, 0},
		{4, 6, 65536, 65536, 98304, 131072, 0, -1, 16777215, FixedPoint.parse("0.8"), 65536, 32768, -49152, -65536,
			196608, 262144, 49152, 65536, 65536, 0},
		{17, 17, 65536, 65536, 65536, 65536, 0, -1, 16777215, FixedPoint.parse("0.8"), 65536, 32768, -49152, -65536,
			196608, 262144, 98304, 131072, 65536, 0},
		{18, 18, 65536, 65536, 65536, 65536, 0, -1, 16777215, FixedPoint.parse("0.8"), 65536, 32768, -49152, -65536,
			196608, 262144, 98304, 131072, 65536, 0},
		{19, 20, 65536, 65536, 65536, 65536, 0, -1, 16777215, FixedPoint.parse("0.8"), 65536, 32768, -49152, -65536,
			196608, 262144, 98304, 131072, 65536, 0},
		{13, 15, 65536, 65536, 131072, 262144, 0, -1, -1, 0, 524288, 0, 0, 0, 0, 0, 32768, 98304, 65536, 4},
		{14, 14, 98304, 131072, 65536, 131072, 0, -1, -1, 0, 262144, 0, 0, 0, 0, 0, 32768, 98304, 65536, 4},
		{14, 14, 49152, 65536, 65536, 131072, 0, -1, -1, 0, 131072, 0, 0, 0, 0, 0, 32768, 98304, 65536, 4},
		{13, 13, 98304, 131072, 65536, 131072, 0, -1, 16777215, FixedPoint.parse("0.5"), 131072, 0, 0, 0, 0, 0,
			49152, 65536, 65536, 4},
		{15, 15, 32768, 65536, 65536, 98304, 0, -1, 16777215, FixedPoint.parse("0.5"), 65536, 0, 0, 0, 0, 0, 32768,
			49152, 65536, 4},
		{16, 16, 32768, 32768, 98304, 131072, 1, -1, -16777216, 0, 32768, 32768, -65536, 65536, 131072, 262144,
			65536, 65536, 16384, 0},
		{0, 3, 49152, 49152, 98304, 131072, 0, -16744193, 33023, FixedPoint.parse("0.8"), 65536, 32768, -65536,
			65536, 0, 65536, 49152, 65536, 65536, 0},
		{4, 6, 49152, 49152, 98304, 131072, 0, -16744193, 33023, FixedPoint.parse("0.8"), 65536, 32768, -49152,
			-65536, 196608, 262144, 49152, 65536, 65536, 0}
	};

	// particle data
	public static final int MAX_PARTICLES = 50;

	/**
	 * Created once by initPool and reinitialised by emit for each new particle.
	 */
	private static Animator[] particles = new Animator[MAX_PARTICLES];
	/**
	 * false marks a free slot; emit claims slots and update frees expired ones.
	 */
	private static boolean[] active = new boolean[MAX_PARTICLES];
	private static int[] effectIndex = new int[MAX_PARTICLES];
	/**
	 * Fixed-point positions, relative to Actor.targetPos under flag 0x01.
	 */
	private static int[] offsetX = new int[MAX_PARTICLES];
	private static int[] offsetY = new int[MAX_PARTICLES];
	private static int[] velocityX = new int[MAX_PARTICLES];
	private static int[] velocityY = new int[MAX_PARTICLES];
	/**
	 * Counts up by frame time toward lifetime.
	 */
	private static int[] age = new int[MAX_PARTICLES];
	private static int[] lifetime = new int[MAX_PARTICLES];
	private static int[] growth = new int[MAX_PARTICLES];
	private static int[] startScale = new int[MAX_PARTICLES];
	private static int[] endScale = new int[MAX_PARTICLES];
	/**
	 * Copied from params[19] of the effect row.
	 */
	private static int[] flags = new int[MAX_PARTICLES];
}
