/*
 * Actor is one game object: the player or an enemy, pickup, hazard or projectile, stepped once per
 * frame by update() and drawn by render(). All positions, speeds, timers and health are 16.16
 * fixed point, with 65536 as 1.0, and sprite pixel sizes are shifted left by 12. spawn() reads a
 * unitTable row, picked by unitId, for the role, speeds, flags, death type and scoring, and sets
 * an aiMode that update() dispatches on. The player's combo, boost, level and health-drain state
 * live in static fields shared with the screen classes. swing() turns aim-box overlaps into kills,
 * score, medals and combos.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The constructor and reset() set an instance up, and spawn() or initPlayer() then give it a role.
 * release() marks it dead, after which update() and render() return at once.
 */
final class Actor {

	/**
	 * Boost meter drain and recharge per unit of frame time. The meter runs from 0 to 1.0, so a
	 * full meter lasts about 3.3 time units of boosting and refills from empty in 10.
	 */
	private static int BOOST_DRAIN = FixedPoint.parse("0.3");
	private static int BOOST_RECHARGE = FixedPoint.parse("0.1");
	/**
	 * One end of the interpolation that sets boostLevel from levelStep while boosting; the other
	 * end is 1.0.
	 */
	private static int BOOST_FLOOR;
	/**
	 * Health bands for the warning sound, compared against raw 16.16 health. The HUD shows half of
	 * health, so they appear there as 20 and 10.
	 */
	public static final int LOW_HEALTH;
	public static final int CRITICAL_HEALTH;
	/**
	 * Extra health drain applied while ballTimer runs, spread over BALL_DURATION; BALL_DRAIN_RATE
	 * is derived in the static block.
	 */
	private static int BALL_DRAIN;
	private static int BALL_DURATION;
	private static int BALL_DRAIN_RATE;
	/**
	 * Length of the hurt flash that takeDamage sets when no ball effect is running.
	 */
	private static int HURT_FLASH_TIME;
	/**
	 * Surface line in world units, set by every constructor from the screen height. Floor
	 * clamping, splashes, rescues and height checks all compare pos[1] against it.
	 */
	public static int groundY;
	/**
	 * Lowest y a path or flee target may use, 1.0 below groundY, unless the unit has flag bit 1 or 8.
	 */
	private static int minY;
	/**
	 * Aim point offsets from the player's position, multiplied by the player's scale in
	 * computeAim.
	 */
	private static int AIM_X;
	private static int AIM_Y;
	/**
	 * Side of the square swing box centred on targetPos, scaled like the aim offsets.
	 */
	private static int SWING_SIZE;
	/**
	 * Fraction of each velocity added to both boxes when update() tests whether a swing is about
	 * to connect.
	 */
	private static int LOOKAHEAD;
	private static int SPARE_RANGE;
	/**
	 * Per-axis trigger distances and flee reach used by updateAggro, chosen by unitId.
	 */
	private static int CHARGE_RANGE_X;
	private static int CHARGE_RANGE_Y;
	private static int CHARGE_REACH;
	private static int NEAR_RANGE_X;
	private static int NEAR_RANGE_Y;
	private static int NEAR_REACH;
	private static int SNAP_RANGE;
	private static int STRIKE_RANGE_X;
	private static int STRIKE_RANGE_Y;
	/**
	 * Half-extents around the player within which a hovering ball scatters.
	 */
	private static int BALL_TOUCH_X;
	private static int BALL_TOUCH_Y;
	/**
	 * Amounts the player's bounds shrink on each axis, times the player's scale, before the role-7
	 * contact test.
	 */
	private static int CONTACT_SHRINK_X;
	private static int CONTACT_SHRINK_Y;
	/**
	 * Limits and rates for a type-3 corpse that clings to the aim point during state 7.
	 */
	private static int SPLAT_LIMIT_X;
	private static int SPLAT_LIMIT_Y;
	private static int SPLAT_RETURN;
	private static int SPLAT_DRIFT_DELAY;
	private static int SPLAT_DRIFT;
	private static int SPLAT_SPARE;
	/**
	 * Time a state-17 actor may spend before it is released.
	 */
	private static int FALL_TIMEOUT;
	/**
	 * Value written to deathTimer when the player enters state 7.
	 */
	private static int DEATH_DELAY;
	/**
	 * Bob amplitude, tilt and phase rate for the hover modes. Rates are multiplied by frame time
	 * and added to a 24-bit phase.
	 */
	private static int HOVER_BOB;
	private static int HOVER_TILT;
	private static int HOVER_FREQ;
	private static int DRIFT_BOB;
	private static int DRIFT_TILT;
	private static int DRIFT_FREQ;
	/**
	 * Dip size, required y direction, full-strength speed and dip decay for role-4 bounces in
	 * checkBounce.
	 */
	private static int BOUNCE_DIP;
	private static int BOUNCE_DIR_LIMIT;
	private static int BOUNCE_SPEED;
	private static int BOUNCE_DECAY;
	/**
	 * Horizontal speed given to the partner knocked off by a full-strength bounce.
	 */
	private static int KNOCK_SPEED;
	/**
	 * Added to groundY when a falling actor is put back at the end of state 8 or 17.
	 */
	public static final int GROUND_OFFSET;
	/**
	 * Width and height trimmed from a role-4 actor's bounds, times the player's scale, for the
	 * bounce test.
	 */
	private static int BOUNCE_SHRINK_X;
	private static int BOUNCE_SHRINK_Y;
	private static int FLOAT_BOB;
	private static int FLOAT_FREQ;
	private static int BALL_BOB;
	private static int BALL_FREQ;
	/**
	 * Ranges for the random scatter velocity of a ball touched by the player.
	 */
	private static int SCATTER_MIN_X;
	private static int SCATTER_MAX_X;
	private static int SCATTER_MIN_Y;
	private static int SCATTER_MAX_Y;
	/**
	 * Thresholds on groundY - pos[1]: beyond the first a scattered ball's bounds are doubled, and
	 * beyond the second a ball kill is worth 60.
	 */
	private static int BIG_HEIGHT;
	private static int HIGH_KILL_HEIGHT;
	/**
	 * Travel per distance mark. update() subtracts it and calls world.checkPointAchievements each time
	 * world.distanceTravelled passes it.
	 */
	private static int DISTANCE_STEP;

	/**
	 * Shared game state. It must be assigned before any spawn, update or release, since they read
	 * and write its counts, score, rects and mode.
	 */
	public static GameState world;
	/**
	 * Per-unit rows indexed by unitId; the columns are listed where the table is filled.
	 */
	public static int[][] unitTable;
	/**
	 * Effects emitted while an actor is in state 7, indexed by unitTable column 8. Row 0 is empty
	 * because 0 means no effect and is never looked up.
	 */
	private static int[][] deathFx;
	/**
	 * Per-level rows indexed by levelIndex; the columns are listed where the table is filled.
	 */
	public static int[][] levelTable;
	/**
	 * Points for each collected medal, indexed by how many medals were already collected.
	 */
	private static int[] scoreSteps;

	public boolean inUse;
	/**
	 * Set by release(). A dead actor is skipped by update, render, the swing lookahead and
	 * swing().
	 */
	public boolean dead;
	/**
	 * Behaviour class copied from unitTable column 0 at spawn. 1 is the player, and the hit tests
	 * dispatch on 4, 7 and 8.
	 */
	public int role;
	/**
	 * While set, render() draws nothing and the animation stops advancing; only reset() clears it.
	 */
	private boolean frozen;
	/**
	 * Unit type. It indexes unitTable, ResourceTables.sprites, world.aliveByType and killsByType.
	 */
	public int unitId;
	/**
	 * Current state. Change it only through setState, so that stateTime and the animation restart.
	 */
	public int state;
	private int stateTime;
	private Animator animator = null;
	/**
	 * Spawner record index, or -1 for actors not created from a pool record.
	 */
	private int poolIndex;
	/**
	 * Index into spawner.slots for pattern orbits in aiMode 2, or -1 to use followPath instead.
	 */
	private int patternIndex;
	/**
	 * 0 unlinked, 1 carrier, 2 rider, as set by attachTo and cleared by checkBounce.
	 */
	private int linkRole;
	/**
	 * Animation frame shown for medal units, and which medal bit and name a pickup gives; -1 until
	 * setMedal.
	 */
	private int medalIndex;
	public int[] pos = new int[2];
	public int[] vel = new int[2];
	/**
	 * Recomputed each update from the current frame and scale. Culling, rendering and every
	 * overlap test use it.
	 */
	private int[] bounds = new int[4]; // x,y,w,h
	/**
	 * Its size comes from frame 0 of the first sprite via computeHitBox; update() only recentres
	 * it on pos.
	 */
	private int[] hitBox = new int[4]; // x,y,w,h
	public boolean facingLeft;
	/**
	 * 24-bit angle masked with 0xffffff, passed to the animator as rotation.
	 */
	public int heading;
	private int scale;
	/**
	 * Random path speed, flee speed from unitTable column 3, and the speed steerTo currently uses;
	 * spawn halves all of them from the table.
	 */
	private int cruiseSpeed;
	private int dashSpeed;
	private int curSpeed;
	/**
	 * Time left fleeing while still within reachDist of the threat.
	 */
	private int fleeTimer;
	/**
	 * While positive, updateAggro only counts it down, so the actor cannot start another flee or
	 * attack.
	 */
	private int recoverTimer;
	/**
	 * Set to 1.0 by knocks and bounces and decayed each frame. While it is positive, steerTo keeps
	 * part of the current velocity.
	 */
	public int momentum;
	/**
	 * Frames during which wall contact is ignored; see bounceOff.
	 */
	private int bumpCooldown;
	/**
	 * Multiplier on the animation step; 1.0 is normal speed.
	 */
	private int speedScale;
	private int idleAnim;
	/**
	 * Set to 3.0 when a state-10 animation ends. While positive, states 2 and 3 use animations 18
	 * and 19, and below level 5 without boost the target blocks swings.
	 */
	private int angryTimer;
	/**
	 * 16.16 health. The player's starts at levelTable column 4, and the HUD shows half of it.
	 */
	public int health;
	/**
	 * Frame-tick countdown and phase for unit 14's alternating animations in state 2.
	 */
	private int hopTimer;
	private int hopPhase;
	/**
	 * Caps the extra effect-15 bursts from a dying role-3 actor at two.
	 */
	private int sparkCount;
	/**
	 * Movement mode dispatched in update(): 1 hover, 2 path, 4 flee, 5 marks a target already
	 * killed by a swing, 11 thrown projectile.
	 */
	private int aiMode;
	/**
	 * Depending on mode: anchor for hover bobbing, centre for followPath, a rider's offset from
	 * its carrier, or a clinging corpse's offset from targetPos.
	 */
	private int[] offset = new int[2];
	/**
	 * Path radii around offset, from unitTable columns 4 and 5.
	 */
	private int springX;
	private int springY;
	/**
	 * 24-bit phases of the path oscillation; phaseY also drives hover bobbing.
	 */
	private int phaseX;
	private int phaseY;
	/**
	 * The other half of a carrier/rider pair, or the threat being fled from in aiMode 4.
	 */
	private Actor partner;
	/**
	 * Distance on each axis within which the flee continues.
	 */
	private int reachDist;
	/**
	 * Time until a riding unit 21 fires again.
	 */
	private int cooldown;
	/**
	 * Set on entering state 16 and cleared once the projectile spawns, so each attack fires once.
	 */
	private int pendingShot;
	/**
	 * Pair links left after a rider is knocked off. Culling skips an actor that has linkedBy, and
	 * it releases linkedTo together with its owner.
	 */
	public Actor linkedBy;
	public Actor linkedTo;
	/**
	 * 24-bit phases of the pattern orbit in aiMode 2.
	 */
	public int angleA;
	public int angleB;
	/**
	 * Set to 1.0 by a bounce and decayed to 0. It drives the hover dip and blocks new bounces
	 * while positive.
	 */
	private int bounceTimer;
	private int bounceStrength;
	/**
	 * Edge flag, so a bounce fires once per overlap rather than on every frame.
	 */
	private boolean touching;

	// player
	public static int[] targetPos;
	/**
	 * Player position last seen at or above groundY; a rescue returns the player to it.
	 */
	private static int[] lastPlayerPos;
	public static int[] markPos;
	/**
	 * Frame ticks elapsed in the current state-9 combo.
	 */
	private static int comboStep;
	/**
	 * Combo length queued by swings; state 9 ends when comboStep reaches it.
	 */
	public static int pendingHits;
	/**
	 * Row of levelTable in use, 0 to 9. levelStep is levelIndex / 9 in 16.16.
	 */
	public static int levelIndex;
	private static int levelStep;
	/**
	 * Positive while boosting. Held input resets it to 0.1 each frame, and it counts down after
	 * release.
	 */
	private static int boostTimer;
	/**
	 * Boost fuel, from 0 to 1.0.
	 */
	private static int boostMeter;
	/**
	 * Non-zero while boosting. It doubles the player's animation rate and halves the hit combos of
	 * a swing.
	 */
	public static int boostLevel;
	public static int boostGlow;
	/**
	 * Set when the meter empties or a boost ends. It blocks new boosts and recharge until a frame
	 * with no input.
	 */
	private static boolean boostLocked;
	/**
	 * While positive, the player is clamped to the floor and no crossing splash is made.
	 */
	public static int splashTimer;
	/**
	 * Lowest unitTable column-14 value among targets hit in the current combo, or 1.0 when there
	 * is none.
	 */
	public static int slowFactor;
	public static int deathTimer;
	public static int medalCount;
	public static int medalMask;
	/**
	 * Counts down from BALL_DURATION after unit 6 is hit; while positive, health drains faster.
	 */
	public static int ballTimer;
	private static int hurtTimer;
	/**
	 * Throttles the wall warning headline to once per 1.0 of time.
	 */
	private static int warnCooldown;
	/**
	 * True from rescueTo until the player next reaches groundY. Wall collision is off meanwhile.
	 */
	public static boolean rescuing;
	private static int killTotal;
	/**
	 * Kills counted per unitId, sized 25 to match the unitTable rows.
	 */
	public static int[] killsByType;
	/**
	 * Scratch vectors and boxes shared by every actor. Each method overwrites them, so their
	 * values must not be relied on across calls that also use them.
	 */
	private static int[] tmpA;
	private static int[] tmpB;
	private static int[] boxA;
	private static int[] boxB;
	/**
	 * Unit normals for +x, -x, -y and +y; index 2 is used when a falling actor lands.
	 */
	private static int[][] NORMALS;
	private static int[] tmpNeg;
	private static int[] tmpDir;
	/**
	 * Latches, so each health-warning sound plays once per entry into its band.
	 */
	private boolean warnLow = false;
	private boolean warnCritical = false;

	static {
		FixedPoint.parse("0.05");
		BOOST_FLOOR = FixedPoint.parse("0.5");
		LOW_HEALTH = FixedPoint.parse("40");
		CRITICAL_HEALTH = FixedPoint.parse("20");
		BALL_DRAIN = FixedPoint.parse("20");
		BALL_DURATION = FixedPoint.parse("2.5");
		// BALL_DRAIN / BALL_DURATION in 16.16: 20 / 2.5 = 8.0 per unit of frame time. A full ball
		// effect adds 20 of drain, and the 3/4 factor in update() turns that into 15 health.
		BALL_DRAIN_RATE = (int) (((long) BALL_DRAIN << 16) / BALL_DURATION);
		HURT_FLASH_TIME = FixedPoint.parse("1");
		AIM_X = FixedPoint.parse("3");
		AIM_Y = FixedPoint.parse("0.8");
		SWING_SIZE = FixedPoint.parse("3.6");
		LOOKAHEAD = FixedPoint.parse("0.2");
		SPARE_RANGE = FixedPoint.parse("7");
		CHARGE_RANGE_X = FixedPoint.parse("11.0");
		CHARGE_RANGE_Y = FixedPoint.parse("6.0");
		CHARGE_REACH = FixedPoint.parse("23");
		NEAR_RANGE_X = FixedPoint.parse("4.5");
		NEAR_RANGE_Y = FixedPoint.parse("4.5");
		NEAR_REACH = FixedPoint.parse("10");
		FixedPoint.parse("9");
		SNAP_RANGE = FixedPoint.parse("3");
		STRIKE_RANGE_X = FixedPoint.parse("4");
		STRIKE_RANGE_Y = FixedPoint.parse("4");
		BALL_TOUCH_X = FixedPoint.parse("10");
		BALL_TOUCH_Y = FixedPoint.parse("2");
		CONTACT_SHRINK_X = FixedPoint.parse("2");
		CONTACT_SHRINK_Y = FixedPoint.parse("1");
		FixedPoint.parse("15");
		FixedPoint.parse("3");
		SPLAT_LIMIT_X = FixedPoint.parse("1");
		SPLAT_LIMIT_Y = FixedPoint.parse("0");
		SPLAT_RETURN = FixedPoint.parse("8");
		SPLAT_DRIFT_DELAY = FixedPoint.parse("0.25");
		SPLAT_DRIFT = FixedPoint.parse("6");
		SPLAT_SPARE = FixedPoint.parse("4");
		FixedPoint.parse("1");
		FixedPoint.parse("4");
		FALL_TIMEOUT = FixedPoint.parse("3");
		FixedPoint.parse("5");
		DEATH_DELAY = FixedPoint.parse("2");
		HOVER_BOB = FixedPoint.parse("0.25");
		HOVER_TILT = FixedPoint.parse("2.0");
		HOVER_FREQ = FixedPoint.parse("100");
		DRIFT_BOB = FixedPoint.parse("0.5");
		DRIFT_TILT = FixedPoint.parse("4.0");
		DRIFT_FREQ = FixedPoint.parse("100");
		BOUNCE_DIP = FixedPoint.parse("1.0");
		BOUNCE_DIR_LIMIT = FixedPoint.parse("-0.7");
		BOUNCE_SPEED = FixedPoint.parse("20");
		BOUNCE_DECAY = FixedPoint.parse("1.0");
		KNOCK_SPEED = FixedPoint.parse("6.0");
		GROUND_OFFSET = FixedPoint.parse("1");
		BOUNCE_SHRINK_X = FixedPoint.parse("6");
		BOUNCE_SHRINK_Y = FixedPoint.parse("2");
		FixedPoint.parse("4");
		FixedPoint.parse("2");
		FLOAT_BOB = FixedPoint.parse("0.5");
		FLOAT_FREQ = FixedPoint.parse("100");
		BALL_BOB = FixedPoint.parse("0.2");
		BALL_FREQ = FixedPoint.parse("100");
		SCATTER_MIN_X = FixedPoint.parse("5");
		SCATTER_MAX_X = FixedPoint.parse("6");
		SCATTER_MIN_Y = FixedPoint.parse("4");
		SCATTER_MAX_Y = FixedPoint.parse("5");
		BIG_HEIGHT = FixedPoint.parse("2");
		HIGH_KILL_HEIGHT = FixedPoint.parse("3.5");
		DISTANCE_STEP = FixedPoint.parse("10000");
		world = null;
		// Columns read in this class: 0 role, 1 and 2 speed range, 3 flee speed, 4 and 5 path
		// radii, 6 max tilt, 7 death type, 8 deathFx index, 9 flag bits, 12 and 13 combo range, 14
		// slow factor, 15 points, 16 health gain, 17 damage, 18 achievement, 19 and 20 sound
		// range, 21 bonus. A value of -1 means none, and row 0 is the player.
		unitTable = new int[][] {
				{ 1, 0, 0, 0, 0, 0, 2097152, 2, 3, 68, 65536, 65536, 0, 0, 65536, 0, 0, 0, -1, -1, -1, -1 },
				{ 3, 131072, 262144, 786432, 1638400, 0, 0, 3, 4, 21, FixedPoint.parse("1.15"), FixedPoint.parse("1.15"), 6, 1,
						FixedPoint.parse("0.15"), 100, 50, 0, -1, 2, 3, -1 },
				{ 2, 786432, 1048576, 1048576, 1638400, 0, 1048576, 3, 3, 36, 49152, 81920, 4, 1, FixedPoint.parse("0.6"), 50,
						30, 0, -1, 4, 9, 1 },
				{ 2, 131072, 262144, 1048576, 1638400, 786432, 1048576, 3, 2, 36, 49152, 65536, 3, 1, FixedPoint.parse("0.8"),
						20, 25, 0, 0, 4, 9, -1 },
				{ 2, 2097152, 2097152, 524288, 1638400, 0, 4194304, 0, 1, 0, 49152, 65536, 0, 0, 65536, 5, 5, 0, -1, 4,
						9, -1 },
				{ 2, 1638400, 1966080, 1966080, FixedPoint.parse("150"), 1048576, 1048576, 3, 3, 36, 65536, 81920, 8, 1,
						FixedPoint.parse("0.5"), 200, 50, 20, -1, 4, 9, 0 },
				{ 2, 131072, 262144, 393216, 1638400, 0, 0, 3, 5, 18, 32768, 65536, 2, 1, FixedPoint.parse("0.5"), 0, 0, 35, -1,
						10, -1, -1 },
				{ 2, 131072, 262144, 524288, 1638400, 786432, 1048576, 3, 2, 4, 49152, 65536, 4, 1, FixedPoint.parse("0.7"), 80,
						30, 25, 1, 4, 9, -1 },
				{ 2, 131072, 262144, 786432, 524288, 262144, 2097152, 3, 1, 0, 49152, 65536, 1, 0, FixedPoint.parse("0.85"), 10,
						12, 0, 5, 4, 9, -1 },
				{ 2, 131072, 262144, 524288, 1638400, 786432, 1048576, 3, 2, 36, 49152, 65536, 4, 1, FixedPoint.parse("0.5"),
						250, 40, 30, 2, 4, 9, -1 },
				{ 6, 131072, 262144, 786432, 1638400, 0, 0, 3, 3, 8, 65536, 65536, 3, 1, FixedPoint.parse("0.8"), 30, 20, 0, 4,
						25, 26, -1 },
				{ 7, 0, 0, 0, 0, 0, 0, 0, 0, 8, 65536, 65536, 0, 0, 65536, 0, 0, 40, -1, -1, -1, -1 },
				{ 3, 131072, 262144, 786432, 1638400, 0, 0, 3, 4, 21, FixedPoint.parse("1.15"), FixedPoint.parse("1.15"), 6, 1,
						FixedPoint.parse("0.15"), 100, 50, 0, -1, 12, 13, -1 },
				{ 3, 131072, 262144, 524288, 1638400, 786432, 1048576, 3, 4, 36, 65536, 65536, 8, 1, FixedPoint.parse("0.15"),
						300, 75, 30, -1, 29, -1, -1 },
				{ 2, 655360, 983040, 1310720, 1638400, 786432, 1048576, 3, 2, 52, FixedPoint.parse("0.9"), 65536, 6, 1,
						FixedPoint.parse("0.8"), 125, 40, 0, -1, 27, -1, -1 },
				{ 4, 0, 0, 0, 0, 0, 0, 0, 0, 8, 65536, 65536, 0, 0, 65536, 0, 0, 0, -1, -1, -1, -1 },
				{ 3, 0, 0, 0, 0, 0, 0, 3, 4, 8, 65536, 65536, 8, 1, FixedPoint.parse("0.15"), 200, 50, 0, -1, 2, 3, -1 },
				{ 2, 131072, 262144, 786432, 1638400, 786432, 524288, 3, 2, 4, FixedPoint.parse("0.9"), 65536, 3, 1,
						FixedPoint.parse("0.6"), 500, 200, 0, 3, 0, -1, -1 },
				{ 5, 327680, 327680, 327680, 1638400, 786432, 524288, 4, 0, 68, 98304, 98304, 8, 2, FixedPoint.parse("0.3"),
						1500, 0, 25, -1, -1, -1, -1 },
				{ 8, 0, 0, 0, 0, 0, 4194304, 0, 0, 8, 65536, 65536, 0, 0, 65536, 0, 0, 60, -1, -1, -1, -1 },
				{ 8, 0, 0, 0, 0, 0, 4194304, 0, 0, 0, 65536, 65536, 0, 0, 65536, 0, 0, 60, -1, -1, -1, -1 },
				{ 3, 0, 0, 0, 0, 0, 0, 3, 4, 8, 65536, 65536, 8, 1, FixedPoint.parse("0.15"), 400, 75, 0, -1, 2, 3, -1 },
				{ 4, 0, 0, 0, 0, 0, 0, 0, 0, 8, 65536, 65536, 0, 0, 65536, 0, 0, 0, -1, -1, -1, -1 },
				{ 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 65536, 65536, 0, 0, 65536, 0, 0, 0, -1, 31, -1, -1 },
				{ 10, 0, 0, 0, 0, 0, 0, 0, 0, 8, FixedPoint.parse("0.8"), FixedPoint.parse("0.8"), 0, 0, 65536, 0, 0, 0, -1, -1, -1,
						-1 } };
		// effect A, effect B, chance in percent
		deathFx = new int[][] { new int[0], { 6, 10, 1638400 }, { 7, 11, 2621440 }, { 8, 12, 3932160 },
				{ 9, 12, 3932160 }, { 22, 23, 2621440 } };
		// Columns read here: 0 score needed for the level, 4 max health, 5 four times the
		// teleport-guard limit, 6 health drain per unit of time. Column 0 must rise, since
		// gainScore only checks the next row.
		levelTable = new int[][] {
				{ 0, FixedPoint.parse("0.5"), FixedPoint.parse("0.4"), FixedPoint.parse("0.3"), 100, 917504, FixedPoint.parse("2.25"), 150 },
				{ 500, FixedPoint.parse("0.6"), FixedPoint.parse("0.5"), FixedPoint.parse("0.4"), 110, 983040, FixedPoint.parse("2.75"), 200 },
				{ 1500, FixedPoint.parse("0.7"), FixedPoint.parse("0.6"), FixedPoint.parse("0.5"), 120, 1048576, FixedPoint.parse("3"), 250 },
				{ 3000, FixedPoint.parse("0.8"), FixedPoint.parse("0.7"), FixedPoint.parse("0.6"), 130, 1114112, FixedPoint.parse("3.5"), 280 },
				{ 6000, FixedPoint.parse("0.9"), FixedPoint.parse("0.8"), FixedPoint.parse("0.7"), 140, 1179648, FixedPoint.parse("4"), 315 },
				{ 10000, FixedPoint.parse("1.0"), FixedPoint.parse("0.9"), FixedPoint.parse("0.8"), 150, 1179648, FixedPoint.parse("4.75"), 350 },
				{ 18000, FixedPoint.parse("1.1"), FixedPoint.parse("1.0"), FixedPoint.parse("0.9"), 160, 1245184, FixedPoint.parse("6"), 385 },
				{ 26000, FixedPoint.parse("1.2"), FixedPoint.parse("1.1"), FixedPoint.parse("1.0"), 170, 1310720, FixedPoint.parse("7"), 450 },
				{ 40000, FixedPoint.parse("1.3"), FixedPoint.parse("1.2"), FixedPoint.parse("1.0"), 180, 1376256, FixedPoint.parse("8.25"), 525 },
				{ 60000, FixedPoint.parse("1.4"), FixedPoint.parse("1.3"), FixedPoint.parse("1.0"), 200, 1441792, FixedPoint.parse("10.5"), 600 } };
		// Ten entries for ten medals; the first medal gives 250.
		scoreSteps = new int[] { 250, 500, 1000, 2250, 3500, 4500, 6000, 8000, 12500, 25000 };
		targetPos = new int[2];
		lastPlayerPos = new int[2];
		markPos = new int[2];
		killsByType = new int[25];
		tmpA = new int[2];
		tmpB = new int[2];
		boxA = new int[4];
		boxB = new int[4];
		NORMALS = new int[][] { { 65536, 0 }, { -65536, 0 }, { 0, -65536 }, { 0, 65536 } };
		tmpNeg = new int[2];
		tmpDir = new int[2];
	}

	/**
	 * Creates the animator that playAnim, computeBounds and render all rely on.
	 */
	public Actor() {
		// groundY is half the screen height less 92 pixels, shifted by 12 and negated. A 320-pixel
		// screen gives 68 << 12 = 278528, so groundY is -4.25.
		groundY = -((Viewport.screenHeight >> 1) - 92 << 12);
		minY = groundY + 65536;
		this.inUse = false;
		this.dead = false;
		this.animator = new Animator();
		this.reset();
	}// constructor

	// 16.16 fixed point multiply
	private static int mul(int a, int b) {
		// Multiplies through a 64-bit product shifted right by 16. For example, mul(2.0, 1.5) is
		// 131072 * 98304 >> 16 = 196608, which is 3.0.
		return ((a ^ b) & 0x8000000) != 0 ? -(int) ((long) -a * b >> 16) : (int) ((long) a * b >> 16);
	}

	// 16.16 fixed point divide
	private static int div(int a, int b) {
		// Shifts the dividend up by 16 before an integer divide, so div(1.0, 2.0) = (65536 << 16)
		// / 131072 = 32768, which is 0.5. A zero divisor throws ArithmeticException, so callers
		// guard it.
		return (int) (((long) a << 16) / b);
	}

	/**
	 * Drops the 16 fraction bits. The result is a plain integer, not 16.16.
	 */
	private static int toWhole(int a) {
		return (a & 0x8000000) != 0 ? -(int) ((long) -a >> 16) : (int) ((long) a >> 16);
	}

	/**
	 * Turns a whole number into 16.16; for example, 100 becomes 6553600, the starting health.
	 */
	private static int toFixed(int n) {
		return n < 0 ? -(-n << 16) : n << 16;
	}

	/**
	 * Truncates toward zero: -1.5 (-98304) gives -1, where a plain shift would give -2.
	 */
	private static int fixedToInt(int a) {
		return a < 0 ? -(-a >> 16) : a >> 16;
	}

	/**
	 * Prints the stack trace of a fresh exception without throwing it. A failed consistency check
	 * therefore logs where it happened, and execution carries on.
	 */
	private static void report() {
		try {
			throw new Exception();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets neutral per-actor values: no links, no pool record, facing left, scale 1.0, health
	 * 100.0 and three frames of bump cooldown. It leaves dead unchanged.
	 */
	public final void reset() {
		this.role = 0;
		this.frozen = false;
		this.unitId = 0;
		this.state = 0;
		this.poolIndex = -1;
		this.patternIndex = -1;
		this.linkRole = 0;
		this.medalIndex = -1;
		this.stateTime = 0;
		this.pos[0] = 0;
		this.pos[1] = 0;
		this.vel[0] = 0;
		this.vel[1] = 0;

		for (int i = 0; i < 4; i++) {
			this.bounds[i] = 0;
			this.hitBox[i] = 0;
		}

		this.facingLeft = true;
		this.heading = 0;
		this.scale = 65536;
		this.curSpeed = 0;
		this.dashSpeed = 0;
		this.cruiseSpeed = 0;
		this.recoverTimer = 0;
		this.fleeTimer = 0;
		this.momentum = 0;
		this.bumpCooldown = 3;

		this.speedScale = 65536;
		this.idleAnim = -1;
		this.angryTimer = 0;
		this.health = 6553600;

		this.hopTimer = 0;
		this.hopPhase = 0;
		this.sparkCount = 0;

		this.aiMode = 0;
		this.offset[0] = 0;
		this.offset[1] = 0;
		this.springX = 0;
		this.springY = 0;
		this.phaseX = 0;
		this.phaseY = 0;
		this.partner = null;
		this.reachDist = 0;
		this.cooldown = 0;
		this.linkedBy = null;
		this.linkedTo = null;

		this.bounceTimer = 0;
		this.touching = false;
	}// reset

	private void release() {
		// Unit 18 returns before anything else, so it is never marked dead or removed from
		// aliveByType.
		if (unitId == 18)
			return;

		// Gives back the spawner resource that created the actor: its pool record, or the single
		// ball slot for a non-pooled unit 10.
		if (poolIndex != -1)
			GameState.spawner.decrementRemaining(poolIndex);
		else if (unitId == 10)
			GameState.spawner.decrementSpawnCount();
		// Undoes the count that spawn() added. A negative count means a double release, which is
		// reported.
		if (unitId >= 0) {
			world.aliveByType[unitId]--;
			if (world.aliveByType[unitId] < 0)
				report();
		}

		this.dead = true;
	}// release

	/**
	 * Runs one frame in this order: role-specific control, per-state timers, animation advance,
	 * movement with floor and wall handling, role-specific hit tests, then culling. State changes
	 * made early in the frame pick the animation that is advanced and the bounds the hit tests
	 * use.
	 */
	public final void update() {
		if (this.dead)
			return;

		if (this.role == 1) {
			int dt = Game.frameSpeed;

			if (world.state != 2) {
				// The HUD shows half of health, so 100.0 health displays as 50.
				GameplayScreen.setHealth(fixedToInt(this.health >> 1));
			} else {
				// remember the last safe spot, or go back to it after a rescue
				if (this.pos[1] >= groundY) {
					// A rescue arc from rescueTo ends on the first frame back at or above groundY.
					// The player is put back on the recorded safe spot and the scroll offsets are
					// cleared.
					if (rescuing) {
						rescuing = false;
						GameState.scrollOffsets[0] = 0;
						GameState.scrollOffsets[1] = 0;
						this.pos[0] = lastPlayerPos[0];
						this.pos[1] = lastPlayerPos[1];
					} else {
						lastPlayerPos[0] = this.pos[0];
						lastPlayerPos[1] = this.pos[1];
					}
				}

				// check for swing
				if (this.state == 2 || this.state == 3) {
					// Both boxes are pushed ahead by LOOKAHEAD times their velocity, so the swing
					// animation starts just before contact. The hits themselves are resolved when
					// that animation ends, in swing().
					int size = this.scale == 65536 ? SWING_SIZE : mul(SWING_SIZE, this.scale);
					boxA[0] = targetPos[0] + mul(LOOKAHEAD, this.vel[0]) - (size >> 1);
					boxA[1] = targetPos[1] + mul(LOOKAHEAD, this.vel[1]) - (size >> 1);
					boxA[2] = size;
					boxA[3] = size;

					boolean hit = false;
					for (int i = 0; i < world.activeCount; i++) {
						Actor target = world.activeActors[i];
						if (!target.dead && target.isTargetable()) {
							boxB[0] = target.bounds[0] + mul(LOOKAHEAD, target.vel[0]);
							boxB[1] = target.bounds[1] + mul(LOOKAHEAD, target.vel[1]);
							boxB[2] = target.bounds[2];
							boxB[3] = target.bounds[3];
							if (overlaps(boxA, boxB)) {
								hit = true;
								break;
							}
						}
					}

					if (hit) {
						// A hit found mid-turn flips facing now, because leaving state 3 early
						// skips the flip that the end of the turn would have made.
						if (this.state == 3) {
							this.facingLeft = !this.facingLeft;
							this.speedScale = 65536;
						}
						this.setState(4);
					}
				}

				// skimming the surface fast
				int depth = groundY - this.pos[1];
				// Within 0.5 on one side or 1.0 on the other of groundY, at more than 10.0
				// horizontal speed, a skim splash is emitted every frame.
				if (depth < 32768 && depth > -65536) {
					int speed = this.vel[0] < 0 ? -this.vel[0] : this.vel[0];
					if (speed > 655360)
						this.splash(6, this.pos[0]);
				}

				// Held input keeps boostTimer at 0.1 and marks pressed, so the timer does not
				// count down. Only a frame with no input clears boostLocked, which is the sole way
				// to boost again after the meter runs out.
				boolean pressed = false;
				if (!Game.instance.firePressed && !Game.instance.confirmPressed) {
					boostLocked = false;
				} else if (!boostLocked) {
					if (boostTimer == 0)
						this.startBoost();
					boostTimer = 6553;
					pressed = true;
				}

				if (boostTimer > 0) {
					if (GameState.nextBoolean())
						GameplayScreen.effects.emit(1, 1, this.pos[0], this.pos[1]);
					// boostLevel comes from levelStep while boosting. boostGlow is 1.0 above 0.75,
					// or level + 0.25 otherwise; for example, 0.5 gives 0.75.
					boostLevel = boostMeter;
					boostLevel = FixedPoint.lerp(levelStep, BOOST_FLOOR, 65536);
					boostGlow = boostLevel > 49152 ? 65536 : boostLevel + 16384;
					// The meter drains whether or not input is held. At empty the boost ends and
					// locks.
					boostMeter -= mul(BOOST_DRAIN, dt);
					if (boostMeter <= 0) {
						boostMeter = 0;
						boostLocked = true;
						boostTimer = 0;
					}
					// After release, the remaining 0.1 of boostTimer runs out, and stopBoost then
					// locks until the next input-free frame.
					if (!pressed) {
						boostTimer -= dt;
						if (boostTimer < 0)
							this.stopBoost();
					}
				} else {
					boostLevel = 0;
					boostGlow = 0;
					// recharge for next use
					if (boostMeter < 65536 && !boostLocked) {
						boostMeter += mul(BOOST_RECHARGE, dt);
						if (boostMeter > 65536)
							boostMeter = 65536;
					}
				}

				// health drains over time, faster after eating a ball
				int drain = levelTable[levelIndex][6];
				// The ball effect adds BALL_DRAIN_RATE and counts ballTimer down, clamped at 0.
				if (ballTimer > 0) {
					drain += BALL_DRAIN_RATE;
					ballTimer = 0 > ballTimer - dt ? 0 : ballTimer - dt;
				}
				// Only three quarters of the loss is applied. At level 0, drain 2.25 and dt 0.05
				// (3276) give a loss of 7371, and 7371 - 1842 = 5529, about 0.084 health.
				int loss = mul(drain, dt);
				this.health -= loss - (loss >> 2);
				if (this.health <= 0) {
					this.health = 0;
					if (this.state != 7)
						this.setState(7);
				}
				GameplayScreen.setHealth(fixedToInt(this.health >> 1));

				if (ballTimer > 0) {
					int phase = div(ballTimer, BALL_DURATION) << 2;
					if (FixedPoint.sin(phase << 8 & 0xffffff) < 0) {
						FixedPoint.sin(phase << 8 & 0xffffff);
					} else {
						FixedPoint.sin(phase << 8 & 0xffffff);
					}
				} else if (hurtTimer > 0) {
					hurtTimer = 0 > hurtTimer - dt ? 0 : hurtTimer - dt;
				}

				// Queued combo hits are dropped once the player is outside the swing (4) and combo
				// (9) states, so they cannot carry into a later swing.
				if (pendingHits > 0 && this.state != 4 && this.state != 9)
					pendingHits = 0;

				Game.gameEngine.setScore(world.score);
				// Energy is shown as a percentage: a full meter of 1.0 shows 100.
				GameplayScreen.setEnergy(fixedToInt(boostMeter * 100));
				// world.stepRate is counted down here once per frame, and reaching zero calls
				// endCombo.
				world.stepRate -= dt;
				if (world.stepRate <= 0)
					world.endCombo();

				warnCooldown = 0 > warnCooldown - dt ? 0 : warnCooldown - dt;
				this.updateHealthWarnings();
			}
		} else {
			// Shared countdown used by riding unit 21 between shots.
			if (this.cooldown > 0)
				this.cooldown = this.cooldown - Game.frameSpeed > 0 ? this.cooldown - Game.frameSpeed : 0;

			switch (this.aiMode) {
			case 1: // hover in place
				switch (this.unitId) {
				// Bobs around offset[1]. The player coming within 10.0 horizontally and 2.0
				// vertically makes it scatter.
				case 10: {
					int bob = mul(FixedPoint.sin(this.phaseY), BALL_BOB);
					this.pos[1] = this.offset[1] + bob;
					this.phaseY += mul(BALL_FREQ, Game.frameSpeed);
					this.phaseY &= 0xffffff;
					int dx = this.pos[0] - GameState.player.pos[0];
					int dy = this.pos[1] - GameState.player.pos[1];
					if ((dx < 0 ? -dx : dx) < BALL_TOUCH_X && (dy < 0 ? -dy : dy) < BALL_TOUCH_Y)
						this.scatter();
					break;
				}
				case 11: {
					int bob = mul(FixedPoint.sin(this.phaseY), FLOAT_BOB);
					this.pos[1] = this.offset[1] + bob;
					this.phaseY += mul(FLOAT_FREQ, Game.frameSpeed);
					this.phaseY &= 0xffffff;
					break;
				}
				case 15:
				// The tilt uses the same phase shifted by a quarter of the 24-bit range, so it
				// peaks where the bob crosses its centre.
				case 22: {
					int bob = mul(FixedPoint.sin(this.phaseY), HOVER_BOB);
					this.pos[1] = this.offset[1] + bob;
					int tilt = FixedPoint.sin(this.phaseY + 4194304 & 0xffffff);
					this.heading = -mul(tilt, HOVER_TILT);
					this.heading &= 0xffffff;
					this.phaseY += mul(HOVER_FREQ, Game.frameSpeed);
					this.phaseY &= 0xffffff;
					// dip after being bounced on
					if (this.bounceTimer > 0) {
						// bounceTimer falls from 1.0 to 0, so (1.0 - bounceTimer) << 7 runs from 0
						// to 0x800000, half of the 24-bit range. The dip therefore follows half a
						// sine wave, scaled by BOUNCE_DIP and bounceStrength.
						int dip = FixedPoint.sin(65536 - this.bounceTimer << 7);
						this.pos[1] -= mul(dip, mul(BOUNCE_DIP, this.bounceStrength));
						// With BOUNCE_DECAY at 1.0, the dip lasts 1.0 of frame time, and
						// checkBounce refuses new bounces until it ends.
						this.bounceTimer -= mul(BOUNCE_DECAY, Game.frameSpeed);
						this.bounceTimer = this.bounceTimer > 0 ? this.bounceTimer : 0;
					}
					break;
				}
				case 21:
					// Only a unit 21 riding a carrier fires. Every 2.0 it enters state 16, whose
					// update spawns the shot; between shots it turns to face the player while in
					// state 1.
					if (this.linkRole == 2) {
						if (this.cooldown == 0) {
							this.cooldown = 131072;
							this.setState(16);
						} else if (this.state == 1) {
							this.facingLeft = GameState.player.pos[0] < this.pos[0];
						}
					}
					break;
				// Same bob and tilt as units 15 and 22, with larger amplitudes and no bounce dip.
				case 24: {
					int bob = mul(FixedPoint.sin(this.phaseY), DRIFT_BOB);
					this.pos[1] = this.offset[1] + bob;
					int tilt = FixedPoint.sin(this.phaseY + 4194304 & 0xffffff);
					this.heading = -mul(tilt, DRIFT_TILT);
					this.heading &= 0xffffff;
					this.phaseY += mul(DRIFT_FREQ, Game.frameSpeed);
					this.phaseY &= 0xffffff;
					break;
				}
				default:
					break;
				}
				break;
			case 2: // follow a path
				// Pattern units orbit the pattern's base point. angleB moves the point round an
				// ellipse with radii path[2] and path[3], and angleA swells and shrinks those
				// radii by sin(angleA) times pattern[5]. The actor steers toward this moving point
				// rather than being placed on it.
				if (this.patternIndex != -1) {
					int dt = Game.frameSpeed;
					int[] pattern = GameState.spawner.slots[this.patternIndex];
					int[] path = WaveManager.pathTable[pattern[1]];
					int baseX = pattern[2];
					int baseY = pattern[3];
					int sway = mul(FixedPoint.sin(this.angleA), pattern[5]);
					int radiusX = mul(sway, path[2]);
					int radiusY = mul(sway, path[3]);
					int px = baseX + mul(radiusX, FixedPoint.sin(this.angleB + 4194304));
					int py = baseY + mul(radiusY, FixedPoint.sin(this.angleB));
					int rateB = path[6];
					int rateA = path[7];
					this.angleB = this.angleB + mul(rateB, dt) & 0xffffff;
					this.angleA = this.angleA + mul(rateA, dt) & 0xffffff;
					this.steerTo(px, py);
				} else {
					this.followPath();
				}
				// Every path mover checks each frame whether the player is close enough to flee
				// from or attack.
				this.updateAggro();
				break;
			case 3:
				if (this.partner == null)
					report();
				break;
			case 4: { // flee from partner
				// The steer target is the point mirrored away from the threat: the actor's
				// position plus its offset from the threat, so it heads straight away.
				int dx = this.pos[0] - this.partner.pos[0];
				int dy = this.pos[1] - this.partner.pos[1];
				int px = this.pos[0] + dx;
				int py = this.pos[1] + dy;
				// Units with flag bit 1 or 8 may flee below minY; all others are clamped to it.
				if (py < minY && (unitTable[this.unitId][9] & 9) == 0)
					py = minY;
				this.steerTo(px, py);
				// While still within reachDist on both axes, the flee lasts until fleeTimer (1.0
				// from startFlee) runs out, and then 2.0 of recoverTimer blocks an immediate
				// re-trigger. Once out of reach, the actor resumes its path at once.
				if ((dx < 0 ? -dx : dx) <= this.reachDist && (dy < 0 ? -dy : dy) <= this.reachDist) {
					this.fleeTimer -= Game.frameSpeed;
					if (this.fleeTimer <= 0) {
						this.fleeTimer = 0;
						this.recoverTimer = 131072;
						this.resumePath();
					}
					break;
				}
				this.resumePath();
				break;
			}
			case 6:
				// Knocked-off riders hold still in x, except during the state-8 fall that carries
				// their knock speed.
				if (this.state != 8)
					this.vel[0] = 0;
				break;
			case 7:
				// After its snap, unit 7 keeps to its path at the half speed set by updateAggro.
				// When angryTimer runs out, it flees the player with CHARGE_REACH.
				this.followPath();
				if (this.angryTimer > 0) {
					this.angryTimer -= Game.frameSpeed;
					if (this.angryTimer <= 0) {
						this.angryTimer = 0;
						this.speedScale = 65536;
						this.startFlee(GameState.player, CHARGE_REACH);
					}
				}
				break;
			case 9: {
				// Charges straight at the player only while the state-13 animation plays. Leaving
				// that state returns it to its path with 1.0 of recovery.
				if (this.state != 13) {
					this.recoverTimer = 65536;
					this.fleeTimer = 0;
					this.resumePath();
					break;
				}
				int[] playerPos = GameState.player.pos;
				this.steerTo(playerPos[0], playerPos[1]);
				break;
			}
			case 10:
				if (this.state != 14) {
					this.recoverTimer = 65536;
					this.fleeTimer = 0;
					this.resumePath();
				}
				break;
			case 11: // thrown projectile
				switch (this.unitId) {
				// While pos[1] <= groundY, vel[1] gains 20.0 per unit of time and the projectile
				// spins fast. Otherwise both velocity parts ease toward (0, 4.0) by 16.0 per unit
				// of time, with slower spin and effect 1 on half the frames.
				case 19: {
					int dt = Game.frameSpeed;
					if (this.pos[1] <= groundY) {
						this.vel[1] += mul(0x140000, dt);
						this.heading -= mul(0x2000000, dt);
						this.heading &= 0xffffff;
						break;
					}
					int drag = mul(0x100000, dt);
					this.vel[0] = GameState.approach(this.vel[0], 0, drag);
					this.vel[1] = GameState.approach(this.vel[1], 262144, drag);
					this.heading -= mul(0x800000, dt);
					this.heading &= 0xffffff;
					if (GameState.nextBoolean())
						GameplayScreen.effects.emit(1, 1, this.pos[0], this.pos[1]);
					break;
				}
				default:
					break;
				}
				break;
			default:
				break;
			}
		}

		// per-state updates
		this.stateTime += Game.frameSpeed;
		switch (this.state) {
		case 2:
			// Unit 14 alternates animation 13 for five frame ticks with animation 2 for two ticks,
			// counted only on frame ticks.
			if (this.unitId == 14 && this.isFrameTick()) {
				this.hopTimer--;
				if (this.hopTimer <= 0) {
					if (this.hopPhase == 0) {
						this.playAnim(13, true, false);
						this.hopPhase = 1;
						this.hopTimer = 5;
					} else {
						this.playAnim(2, true, false);
						this.hopPhase = 0;
						this.hopTimer = 2;
					}
				}
			}
			// A role-3 unit within 2.0 of groundY splashes on about a quarter of frames, 2.0 to a
			// random side.
			if (this.role == 3
					&& (this.pos[1] - groundY < 0 ? -(this.pos[1] - groundY) : this.pos[1] - groundY) < 131072
					&& GameState.randomInRange(0, 100) < 25) {
				int side = GameState.nextBoolean() ? 131072 : -131072;
				this.splash(5, this.pos[0] + side);
			}
			break;
		case 3:
			// A turn ends by flipping facing. A fleeing role-3 actor then goes to its flee
			// animation, state 12, instead of state 2.
			if (this.isAnimDone()) {
				this.facingLeft = !this.facingLeft;
				this.speedScale = 65536;
				if (this.role == 3 && this.aiMode == 4) {
					this.setState(12);
					break;
				}
				this.setState(2);
			}
			break;
		case 4:
			if (this.isAnimDone()) {
				// More combo hits are queued. swing() may itself enter state 9, which zeroes
				// comboStep, so the step is saved and restored to keep the combo counting on. The
				// combo continues in state 9 whatever state swing() chose.
				if (pendingHits > 0) {
					this.speedScale = 65536;
					int savedStep = comboStep;
					this.swing();
					this.setState(9);
					comboStep = savedStep;
					break;
				}
				// A lone swing resolves its hits and picks the next state itself.
				this.swing();
			}
			break;
		case 6:
			if (this.isAnimDone()) {
				// The end of the hurt animation also clears the scroll offsets.
				GameState.scrollOffsets[0] = 0;
				GameState.scrollOffsets[1] = 0;
				this.setState(2);
			}
			break;
		case 7: {
			// The player's death moves world from mode 2 to mode 3 once the death animation
			// finishes.
			if (this.role == 1) {
				if (world.state == 2 && this.isAnimDone())
					world.setState(3);
				break;
			}
			int deathType = unitTable[this.unitId][7];
			if (deathType == 3) {
				// splat stuck to the player's aim point, sliding back into place
				int ox = this.offset[0];
				int oy = this.offset[1];
				// Offsets beyond the limits on each axis are pulled back toward them at
				// SPLAT_RETURN per unit of time.
				int step = mul(SPLAT_RETURN, Game.frameSpeed);
				int limitX = toWhole(SPLAT_LIMIT_X);
				int limitY = toWhole(SPLAT_LIMIT_Y);
				if (ox < -limitX) {
					this.offset[0] = GameState.approach(ox, -limitX, step);
				} else if (ox > limitX) {
					this.offset[0] = GameState.approach(ox, limitX, step);
				}
				if (oy < -limitY) {
					this.offset[1] = GameState.approach(oy, -limitY, step);
				} else if (oy > limitY) {
					this.offset[1] = GameState.approach(oy, limitY, step);
				}
				// After SPLAT_DRIFT_DELAY, the x offset drifts opposite to the sign of the
				// player's x velocity.
				if (this.stateTime > SPLAT_DRIFT_DELAY) {
					int drift = toWhole(SPLAT_DRIFT);
					int dir = GameState.player.vel[0] < 0 ? drift : -drift;
					this.offset[0] += mul(dir, Game.frameSpeed);
				}
				// Position is rebuilt from the aim point every frame, so the corpse travels with
				// the player. Once the player turns (state 3), the corpse stops drawing and
				// animating until reset().
				this.pos[0] = targetPos[0] + this.offset[0];
				this.pos[1] = targetPos[1] + this.offset[1];
				if (GameState.player.state == 3)
					this.frozen = true;
			}

			// A unit with a deathFx entry emits one of that entry's two effects, chosen by coin
			// flip, when a 0-100 roll is under column 2 (a percentage in 16.16), plus occasional
			// extra effects.
			int fx = unitTable[this.unitId][8];
			if (fx != 0) {
				int[] effect = deathFx[fx];
				if (GameState.randomInRange(0, 100) < effect[2] >> 16) {
					GameplayScreen.effects.emit(GameState.nextBoolean() ? effect[0] : effect[1], 1, this.pos[0],
							this.pos[1]);
					if (this.role == 3 && this.sparkCount < 2 && GameState.randomInRange(0, 100) >= 90) {
						this.sparkCount++;
						GameplayScreen.effects.emit(15, 1, this.pos[0], this.pos[1]);
					}
					if (GameState.nextBoolean())
						GameplayScreen.effects.emit(1, 1, this.pos[0], this.pos[1]);
					if (this.unitId == 13 && this.state == 7 && this.stateTime < 65536)
						GameplayScreen.effects.emit(1, 4, this.pos[0], this.pos[1]);
				}
			}

			int playerState = GameState.player.state;
			boolean playerSwinging = playerState == 4 || playerState == 9;
			// While the player's combo still has hits beyond the current step, the corpse stays in
			// state 7 and remains on screen.
			if (pendingHits > comboStep && playerSwinging) {
				if (pendingHits - comboStep == 1 && GameState.player.state == 9 && deathType == 3 && this.unitId != 13) {
				}
				break;
			}
			// Unit 13 is not released here. It falls in state 17 with effects, and the state-17
			// timeout releases it later.
			if (this.unitId == 13) {
				this.setState(17);
				this.vel[0] = 0;
				this.vel[1] = -262144;
				GameplayScreen.effects.emit(13, 1, this.pos[0], this.pos[1]);
				GameplayScreen.effects.emit(14, 2, this.pos[0], this.pos[1]);
				break;
			}
			// Every other dead non-player is released once the combo is over or the player is not
			// swinging.
			this.release();
			break;
		}
		case 17:
			if (GameState.nextBoolean())
				GameplayScreen.effects.emit(1, 1, this.pos[0], this.pos[1]);
			// After its own timeout check, state 17 falls through to share state 8's landing
			// check.
			if (this.stateTime > FALL_TIMEOUT)
				this.release();
			// fall through
		case 8:
			// When the state-8 or state-17 animation finishes, the actor is placed at groundY +
			// GROUND_OFFSET, stopped, and returned to state 2 with a splash.
			if (this.isAnimDone()) {
				this.pos[1] = groundY + GROUND_OFFSET;
				this.vel[0] = 0;
				this.vel[1] = 0;
				this.setState(2);
				this.splash(2, this.pos[0]);
			}
			break;
		case 9:
			if (this.isFrameTick()) {
				// Each frame tick advances the combo. At steps 2, 5, 8 and so on, another swing
				// animation (state 4) plays if more than one hit remains after the next step. For
				// example, with pendingHits 5, step 2 drops it to 4 and swings; state 4 restores
				// step 2, and steps 3 and 4 then end the combo.
				if (++comboStep % 3 == 2 && pendingHits > comboStep + 1) {
					pendingHits--;
					this.setState(4);
				}
				if (comboStep >= pendingHits) {
					pendingHits = 0;
					this.speedScale = 65536;
					this.setState(2);
				}
			}
			break;
		case 10:
			if (this.isAnimDone()) {
				// Unit 7's snap animation leaves it angry for 3.0.
				this.angryTimer = 196608;
				this.setState(2);
			}
			break;
		case 12:
			if (this.role == 3
					&& (this.pos[1] - groundY < 0 ? -(this.pos[1] - groundY) : this.pos[1] - groundY) < 131072
					&& GameState.randomInRange(0, 100) < 25) {
				int side = GameState.nextBoolean() ? 131072 : -131072;
				this.splash(5, this.pos[0] + side);
			}
			break;
		case 13:
			if (this.isAnimDone()) {
				// The strike is tested when the charge animation finishes, and the charge velocity
				// is then cut to 4.0 along its current direction.
				this.checkStrike();
				FixedMath.normalize(this.vel, this.vel);
				this.vel[0] = mul(this.vel[0], 0x40000);
				this.vel[1] = mul(this.vel[1], 0x40000);
				this.setState(2);
			}
			break;
		case 14:
			if (this.isAnimDone()) {
				this.checkStrike();
				this.setState(2);
			}
			break;
		case 15:
			if (this.isAnimDone())
				this.setState(2);
			break;
		case 16:
			// The shot spawns 0.75 into the attack animation, once per attack.
			if (this.pendingShot == 1 && this.stateTime > 49152) {
				this.pendingShot = 0;
				WaveManager.spawnShot(this);
			}
			if (this.isAnimDone())
				this.setState(1);
			break;
		default:
			break;
		}

		// advance animation
		if (!this.frozen) {
			// Animator time is frame time times speedScale, so 2.0 plays twice as fast. It is
			// doubled again for a boosting player.
			int dt = Game.frameSpeed;
			if (this.speedScale != 65536)
				dt = mul(dt, this.speedScale);
			if (this.role == 1 && boostLevel > 0)
				dt <<= 1;
			this.animator.advance(dt);
		}

		// movement
		int step = Game.frameSpeed < 6553 ? Game.frameSpeed : 6553;
		// Movement uses frame time capped at 6553, about 0.1, so one long frame moves an actor at
		// most a tenth of its velocity. tmpA holds the pre-move position for the sweep and floor
		// checks, and start keeps a separate copy for the teleport guard.
		tmpA[0] = this.pos[0];
		tmpA[1] = this.pos[1];
		int[] start = new int[2];
		start[0] = this.pos[0];
		start[1] = this.pos[1];
		this.pos[0] += mul(this.vel[0], step);
		this.pos[1] += mul(this.vel[1], step);
		// momentum decays by one unit per unit of time, floored at 0.
		this.momentum = 0 > this.momentum - mul(step, 65536) ? 0 : this.momentum - mul(step, 65536);

		// Flag bit 8 disables the floor clamp, and a non-player in state 7 also passes through it.
		boolean flying = (unitTable[this.unitId][9] & 8) != 0;
		boolean noFloor = flying;
		if (this.role != 1 && this.state == 7)
			noFloor = true;

		if (this.role == 1) {
			// A hard knock (momentum above 0.75) ends any splash window at once.
			if (this.momentum > 49152) {
				splashTimer = 0;
				GameState.scrollOffsets[0] = 0;
				GameState.scrollOffsets[1] = 0;
			}
			// Three cases. Inside a splash window, the floor clamp below applies. Coming from
			// pos[1] < groundY there is no floor, and crossing to at or above groundY opens a 0.5
			// window with a splash chosen by y speed above 10.0. Coming from at or above, crossing
			// below splashes by y speed below -10.0.
			if (splashTimer > 0) {
				splashTimer -= step;
				splashTimer = splashTimer > 0 ? splashTimer : 0;
			} else if (tmpA[1] < groundY) {
				noFloor = true;
				if (this.pos[1] >= groundY) {
					splashTimer = 32768;
					if (this.vel[1] > 655360)
						this.splash(2, this.pos[0]);
					else
						this.splash(3, this.pos[0]);
				}
			} else {
				noFloor = true;
				if (this.pos[1] < groundY) {
					if (this.vel[1] < -655360)
						this.splash(0, this.pos[0]);
					else
						this.splash(1, this.pos[0]);
				}
			}

			if (world.state == 2) {
				// heightLimit keeps the largest groundY - pos[1] seen in this run.
				int height = groundY - this.pos[1];
				if (height > 0 && height > world.heightLimit)
					world.heightLimit = height;

				// The squares are taken in long and shifted back to 16.16 before FixedPoint.sqrt. The int
				// cast holds while one frame's squared move stays under 32768.0.
				long dx = this.pos[0] - tmpA[0];
				long dy = this.pos[1] - tmpA[1];
				int travelled = FixedPoint.sqrt((int) ((dx * dx >> 16) + (dy * dy >> 16)));
				world.distanceTravelled += travelled;
				// Each DISTANCE_STEP of travel adds 10000 to totalPoints and fires one mark, and
				// any surplus carries over.
				if (world.distanceTravelled > DISTANCE_STEP) {
					world.distanceTravelled -= DISTANCE_STEP;
					world.totalPoints += 10000;
					world.checkPointAchievements();
				}
			}
		}

		boolean landed = false;
		// Floor clamp: pos[1] below groundY is raised to it and y speed is zeroed. A non-boosting
		// player gets a 0.25 splash window. A non-player whose previous y was greater than groundY
		// counts as landed and bounces off NORMALS[2].
		if (this.pos[1] < groundY && !noFloor) {
			this.pos[1] = groundY;
			this.vel[1] = 0;
			if (this.role == 1) {
				if (boostLevel == 0)
					splashTimer = 16384;
			} else if (tmpA[1] > groundY) {
				landed = true;
			}
		}

		// riders follow their carrier
		if (this.linkRole == 2) {
			// Riders sit at the carrier plus their attach offset. Their y is swayed by sin(carrier
			// heading) times the x offset, so they tilt with the carrier.
			int sway = mul(FixedPoint.sin(this.partner.heading), this.offset[0]);
			this.pos[0] = this.offset[0] + this.partner.pos[0];
			this.pos[1] = this.offset[1] + this.partner.pos[1] + sway;
		}

		// Wall collision is skipped for flying and linked actors (except role 8), and for a dead
		// or rescued player.
		boolean collide = true;
		if (flying || this.linkRole != 0)
			collide = false;
		if (this.role == 8)
			collide = true;
		if (this.role == 1 && this.state == 7)
			collide = false;
		if (this.role == 1 && rescuing)
			collide = false;

		boolean hitWall = false;
		// Flag bit 0x40 sweeps a box a quarter of the hit box's size instead of a point.
		boolean boxed = (unitTable[this.unitId][9] & 0x40) != 0;
		if (collide) {
			TileMap level = GameplayScreen.world;
			if (boxed) {
				if (!level.resolveCollision(tmpA, this.pos, this.hitBox[2] >> 2, this.hitBox[3] >> 2)) {
					hitWall = true;
					// A player hitting a wall while the pre-move y was below groundY is thrown
					// back to the last safe spot instead of bounced, with a throttled headline.
					boolean fromAir = tmpA[1] < groundY && this.role == 1;
					if (fromAir) {
						if (warnCooldown == 0) {
							GameplayScreen.addHeadline(Game.instance.getText(135), -49088);
							warnCooldown = 65536;
						}
						this.rescueTo(tmpA);
					} else {
						this.bounceOff(TileMap.pushVec, tmpA);
					}
				}
			} else if (!level.canMoveTo(tmpA, this.pos)) {
				hitWall = true;
				this.bounceOff(TileMap.pushVec, tmpA);
			}
		}

		// The landing bounce reverses the fall, halving speeds above 2.0, and is gated by
		// bumpCooldown like a wall bounce.
		if (landed)
			this.bounceOff(NORMALS[2], tmpA);

		// The cooldown counts down only on frames with no wall contact.
		if (!hitWall && this.bumpCooldown > 0)
			this.bumpCooldown--;

		// bounds follow the current frame and scale, while hitBox keeps its size from
		// computeHitBox and is only recentred.
		this.computeBounds(this.bounds);
		int hitW = this.hitBox[2];
		int hitH = this.hitBox[3];
		this.hitBox[0] = this.pos[0] - (hitW >> 1);
		this.hitBox[1] = this.pos[1] - (hitH >> 1);

		// Role-specific hit tests against the player run once bounds are fresh. A role-8 actor
		// that hit a wall is destroyed and skips them.
		checks: {
			if (this.role == 4) {
				this.checkBounce();
			} else if (this.role == 7) {
				this.checkContact();
			} else if (this.role == 8) {
				if (hitWall) {
					GameplayScreen.effects.emit(5, 1, this.pos[0], this.pos[1]);
					this.release();
					break checks;
				}
				this.checkHazard();
			} else if (this.unitId == 5) {
				this.checkSpear();
			}

			if (this.role == 1)
				this.computeAim();

			if (this.role == 1) {
				// teleport guard
				long dx = this.pos[0] - start[0];
				long dy = this.pos[1] - start[1];
				if (dx < 0L)
					dx = -dx;
				if (dy < 0L)
					dy = -dy;
				// A one-frame jump larger than a quarter of levelTable column 5 on either axis is
				// undone and velocity is zeroed; at level 0 the limit is 14.0 / 4 = 3.5. An exact
				// 0 coordinate is replaced by the raw value 100000.
				int limit = levelTable[levelIndex][5] >> 2;
				if (dx > limit) {
					this.pos[0] = start[0];
					this.pos[1] = start[1];
					this.vel[0] = 0;
					this.vel[1] = 0;
				}
				if (dy > limit) {
					this.pos[0] = start[0];
					this.pos[1] = start[1];
					this.vel[0] = 0;
					this.vel[1] = 0;
				}
				if (this.pos[0] == 0)
					this.pos[0] = 100000;
				if (this.pos[1] == 0)
					this.pos[1] = 100000;
			}
		}

		// remove units that left the play area
		if (this.role != 1) {
			// Carriers and actors held through linkedBy are never culled on their own; they go
			// when their partner is culled.
			if (this.linkRole == 1 || this.linkedBy != null)
				return;

			boolean discard = false;
			// Free actors are culled once their position leaves halfPositions. Pooled ones are culled
			// once their record's spawner state is not 1 and their bounds leave halfPositions.
			if (this.poolIndex == -1) {
				if (!containsPoint(this.pos[0], this.pos[1], world.halfPositions))
					discard = true;
			} else if (GameState.spawner.getState(this.poolIndex) != 1 && !this.overlapsBounds(world.halfPositions)) {
				discard = true;
			}

			if (discard) {
				// The pool record is recycled unless the actor was falling in state 17. Paired
				// actors are then released along with it.
				if (this.poolIndex != -1 && this.state != 17)
					GameState.spawner.addHold(this.poolIndex);

				if (this.linkRole == 2) {
					if (this.partner == null)
						report();
					this.partner.release();
				} else if (this.linkedTo != null) {
					this.linkedTo.linkedBy = null;
					this.linkedTo.release();
				}
				this.release();
			}
		}
	}// end update

	public final void render(Graphics graphics) {
		if (this.dead || this.frozen)
			return;

		// Off-view actors are skipped, using the bounds computed in the last update.
		if (!this.overlapsBounds(world.anchorPositions))
			return;

		TileMap.worldToScreen(tmpA, this.pos);
		// flipped is the opposite of facingLeft, and unit 14 inverts it again.
		this.animator.flipped = !this.facingLeft;
		if (this.unitId == 14)
			this.animator.flipped = !this.animator.flipped;
		this.animator.rotation = this.heading;
		this.animator.scale = this.scale;
		this.animator.draw(graphics, tmpA[0], tmpA[1]);
	}// end render

	/**
	 * Resets every static player field for a new run. GameState.player must already be this actor,
	 * because setLevel writes health and scale through it.
	 */
	public final void initPlayer() {
		this.role = 1;
		targetPos[0] = 0;
		targetPos[1] = 0;
		lastPlayerPos[0] = 0;
		lastPlayerPos[1] = 0;
		markPos[0] = 0;
		markPos[1] = 0;

		comboStep = 0;
		pendingHits = 0;
		levelIndex = 0;
		levelStep = 0;
		boostTimer = 0;
		boostMeter = 65536;
		boostLevel = 0;
		boostGlow = 0;
		boostLocked = false;
		splashTimer = 0;
		slowFactor = 65536;
		medalCount = 0;
		medalMask = 0;
		ballTimer = 0;
		hurtTimer = 0;
		warnCooldown = 0;
		rescuing = false;
		killTotal = 0;

		for (int i = 0; i < 25; i++)
			killsByType[i] = 0;

		// Level 0 sets health to 100.0 and scale to 0.5, without a headline or a HUD maximum
		// update.
		setLevel(0, false, false);

		this.unitId = 0;
		this.state = 0;
	}// initPlayer

	/**
	 * Fills the actor from unitTable row unitId at (x, y); poolRecord is the spawner record or -1,
	 * and patternIndex the pattern or -1. world.aliveByType is raised here and lowered by
	 * release(). Bounds and hit box are always computed after setState has loaded an animation,
	 * because computeBounds reads the animator's current frame.
	 */
	public final void spawn(int unitId, int x, int y, int poolRecord, int patternIndex) {
		// Ids outside 1 to 24 are only reported, not rejected; row 0 belongs to the player.
		if (unitId <= 0 || unitId >= 25)
			report();
		this.unitId = unitId;

		int[] row = unitTable[this.unitId];
		world.aliveByType[this.unitId]++;

		this.role = row[0];

		// Table speeds and radii are halved; for example, a column-2 value of 262144 becomes a top
		// speed of 2.0.
		int minSpeed = row[1] >> 1;
		int maxSpeed = row[2] >> 1;
		int dash = row[3] >> 1;
		int radiusX = row[4] >> 1;
		int radiusY = row[5] >> 1;
		// Flag bits used in this class: 1 pins to groundY, 1 or 2 limit steering to x, 4 turns
		// through state 3, 8 skips the floor clamp, 1 or 8 skip the minY clamp, 0x10 stops random
		// animation starts, 0x20 smooths heading, 0x40 uses the box collision sweep.
		int flags = row[9];

		// keep the path above the floor
		if (y - radiusY < minY && (flags & 9) == 0) {
			// Shrinks the vertical radius so that y - radiusY is not below minY. For example, y
			// 5.0, minY 2.0 and radiusY 4.0 give radiusY 3.0; a y already below minY gives 0.
			if (y < minY)
				radiusY = 0;
			else
				radiusY = y - minY;
		}

		this.state = 0;
		this.poolIndex = poolRecord;
		this.patternIndex = patternIndex;

		this.pos[0] = x;
		this.pos[1] = y;

		if ((flags & 1) != 0)
			this.pos[1] = groundY;

		this.scale = 65536;
		this.health = 6553600;

		// Unit 8 gets one of three idle animations; any roll other than 0 or 1 picks 17.
		if (this.unitId == 8) {
			this.idleAnim = 2;
			int pick = GameState.randomInRange(0, 2);
			if (pick == 0)
				this.idleAnim = 2;
			else if (pick == 1)
				this.idleAnim = 16;
			else
				this.idleAnim = 17;
		}

		// Hovering and stationary types start in state 1 with aiMode 1 and return early after
		// their bounds. Units 10, 11, 15, 22 and 24 anchor their bob at the spawn point, and 15
		// and 22 move it to fixed heights from groundY.
		switch (this.unitId) {
		case 10:
		case 11:
		case 15:
		case 16:
		case 21:
		case 22:
		case 23:
		case 24:
			this.setState(1);
			this.aiMode = 1;
			switch (this.unitId) {
			case 10:
			case 11:
			case 15:
			case 22:
			case 24:
				this.offset[0] = this.pos[0];
				this.offset[1] = this.pos[1];
				this.phaseY = GameState.nextInt();
				if (this.unitId == 10)
					this.facingLeft = GameState.nextBoolean();

				if (this.unitId == 22) {
					this.offset[1] = groundY - 151552;
					this.computeBounds(this.bounds);
					this.computeHitBox();
					return;
				}
				if (this.unitId == 15) {
					this.offset[1] = groundY - 77824;
					this.computeBounds(this.bounds);
					this.computeHitBox();
					return;
				}
				if (this.unitId == 24)
					this.offset[1] += 65536;
				this.computeBounds(this.bounds);
				this.computeHitBox();
				return;
			default:
				this.computeBounds(this.bounds);
				this.computeHitBox();
				return;
			}
		// Unit 19 keeps aiMode 0 until throwFrom sets 11.
		case 19:
			this.setState(1);
			break;
		default: {
			// Path movers get a random cruise speed in the halved range, random starting phases,
			// and the spawn point as their path centre.
			int speed = GameState.randomInRange(minSpeed, maxSpeed);
			this.curSpeed = speed;
			this.cruiseSpeed = speed;
			this.dashSpeed = dash;
			this.setState(2);
			this.phaseX = GameState.nextInt();
			this.phaseY = GameState.nextInt();

			this.aiMode = 2;
			this.offset[0] = x;
			this.offset[1] = y;
			this.springX = radiusX;
			this.springY = radiusY;
			this.curSpeed = this.cruiseSpeed;
			this.speedScale = 65536;
			break;
		}
		}

		this.computeBounds(this.bounds);
		this.computeHitBox();
	}// end spawn

	/**
	 * Places the projectile 0.5 ahead of the thrower in x and 1.0625 lower in y value. It gets a
	 * random speed of about 7.0 to 8.0 on each axis, with x mirrored to the thrower's facing.
	 */
	public final void throwFrom(Actor thrower) {
		this.pos[0] = thrower.facingLeft ? thrower.pos[0] - 32768 : thrower.pos[0] + 32768;
		this.pos[1] = thrower.pos[1] - 69632;

		this.vel[0] = GameState.randomInRange(458752, 524288);
		this.vel[1] = GameState.randomInRange(-458752, -524288);
		if (thrower.facingLeft)
			this.vel[0] = -this.vel[0];

		this.heading = 0;
		this.aiMode = 11;
	}// throwFrom

	/**
	 * Shows the animation frame matching id and sets animator flag 0x20. Out-of-range ids are
	 * reported, and a frame beyond the animation is not applied.
	 */
	public final void setMedal(int id) {
		if (id < 0 || id >= 10)
			report();

		this.medalIndex = id;
		this.animator.flags |= 0x20;
		if (this.animator.animation != null) {
			if (id >= this.animator.animation.frameCount)
				report();
			if (id < this.animator.animation.frameCount) {
				this.animator.frame = id;
				this.animator.elapsed = 0;
			}
		}
	}// setMedal

	/**
	 * levelStep is level / (rows - 1) in 16.16, so level 3 of 10 rows gives 196608 / 9 = 21845,
	 * about 0.33. Health is refilled to the new maximum and the player's scale reset to 0.5.
	 * announce shows a headline (different on the last level), plays a sound and recomputes the
	 * hit box; refresh updates the HUD maximum.
	 */
	private static void setLevel(int level, boolean announce, boolean refresh) {
		int count = levelTable.length;
		if (level < 0 || level >= count)
			report();
		if (count <= 1)
			report();

		levelIndex = level;
		levelStep = toFixed(level) / (count - 1);

		GameState.player.health = toFixed(levelTable[level][4]);
		GameState.player.scale = FixedPoint.parse("0.5");

		if (announce) {
			GameplayScreen.addHeadline(level == count - 1 ? Game.instance.getText(134) : Game.instance.getText(133), -1);
			SoundEvents.playEventSound(17);
			GameState.player.computeHitBox();
		}

		if (refresh)
			showMaxHealth();
	}// setLevel

	public static void showMaxHealth() {
		// Halves the table maximum to match the halved health display.
		GameplayScreen.setMaxHealth(levelTable[levelIndex][4] >> 1);
	}// showMaxHealth

	/**
	 * Links this actor as rider and carrier as its carrier, in both directions. offset records the
	 * current gap, and update() keeps the rider at that gap from then on. The carrier must be
	 * live.
	 */
	public final void attachTo(Actor carrier) {
		if (carrier == null)
			report();
		if (carrier.dead)
			report();
		this.partner = carrier;
		this.linkRole = 2;
		carrier.partner = this;
		carrier.linkRole = 1;
		this.offset[0] = this.pos[0] - carrier.pos[0];
		this.offset[1] = this.pos[1] - carrier.pos[1];
	}// attachTo

	private void playAnim(int anim, boolean loop, boolean randomStart) {
		int index = ResourceTables.indexOfAnim(this.unitId, anim);
		// An animation this unit lacks (index -1) leaves the current one playing.
		if (index != -1)
			this.animator.init(ResourceTables.sprites[this.unitId][index], index, loop, randomStart, 65536);
	}// playAnim

	/**
	 * Reads animator flag 0x10, which every state here treats as the end of a one-shot animation.
	 */
	private boolean isAnimDone() {
		if ((this.animator.flags & 0x10) != 0)
			return true;
		return false;
	}// isAnimDone

	/**
	 * Reads animator flag 8; states 2 and 9 count these ticks.
	 */
	private boolean isFrameTick() {
		if ((this.animator.flags & 8) != 0)
			return true;
		return false;
	}// isFrameTick

	public final void setState(int newState) {
		// Setting the current state again does nothing, so the animation is not restarted and
		// stateTime keeps running.
		if (newState == this.state)
			return;

		this.state = newState;
		this.stateTime = 0;

		switch (newState) {
		case 1:
			this.playAnim(1, true, true);
			return;
		case 2: {
			// Unit 6 walks at a random animation speed between a quarter and a third.
			if (this.unitId == 6)
				this.speedScale = GameState.randomInRange(16384, 21845);
			if (this.unitId == 14) {
				this.hopTimer = 2;
				this.hopPhase = 0;
			}
			// The animation starts at a random point unless flag 0x10 is set, and angry units use
			// animation 18.
			boolean randomStart = (unitTable[this.unitId][9] & 0x10) == 0;
			int anim = this.idleAnim == -1 ? 2 : this.idleAnim;
			if (this.angryTimer > 0)
				anim = 18;
			this.playAnim(anim, true, randomStart);
			return;
		}
		case 3: {
			switch (this.unitId) {
			// Some units turn at double speed, and angry turns always do.
			case 2:
			case 3:
			case 5:
				this.speedScale = 131072;
				break;
			default:
				break;
			}
			int anim = 3;
			if (this.angryTimer > 0) {
				anim = 19;
				this.speedScale = 131072;
			}
			this.playAnim(anim, false, false);
			return;
		}
		case 4:
			if (this.role == 1)
				this.speedScale = 131072;
			this.playAnim(4, false, false);
			return;
		case 5:
			this.playAnim(5, true, true);
			return;
		case 6:
			this.playAnim(6, false, false);
			return;
		case 7:
			// Only role-3 deaths loop. The player's death also sets deathTimer and plays a sound.
			this.playAnim(7, this.role == 3, false);
			if (this.role == 1) {
				deathTimer = DEATH_DELAY;
				SoundEvents.playEventSound(41);
				return;
			}
			break;
		case 8:
			this.playAnim(10, false, false);
			return;
		case 9:
			// A new combo starts at step 0, with an animation speed interpolated by levelStep
			// between 1.0 and 2.0.
			comboStep = 0;
			this.playAnim(11, true, true);
			this.speedScale = FixedPoint.lerp(levelStep, 65536, 131072);
			return;
		case 10:
			this.speedScale = 65536;
			this.playAnim(9, false, false);
			return;
		case 11:
			// The scatter animation plays at a random speed of 2.0 to 3.0.
			this.speedScale = GameState.randomInRange(131072, 196608);
			this.playAnim(8, true, false);
			break;
		case 12:
			this.playAnim(12, true, false);
			return;
		case 13:
			this.speedScale = 98304;
			this.playAnim(9, false, false);
			return;
		case 14:
		case 15:
			this.speedScale = 65536;
			this.playAnim(9, false, false);
			return;
		case 16:
			this.speedScale = 65536;
			this.playAnim(9, false, false);
			this.pendingShot = 1;
			return;
		case 17:
			this.playAnim(14, true, false);
			return;
		default:
			break;
		}
	}// setState

	/**
	 * Returns to path following at cruise speed, keeping the current path centre and phases.
	 */
	private void resumePath() {
		this.aiMode = 2;
		this.curSpeed = this.cruiseSpeed;
		this.speedScale = 65536;
	}// resumePath

	/**
	 * Flees threat at dash speed while within reach. Role 3 uses state 12 at normal animation
	 * speed, and other roles use state 2 at double speed.
	 */
	private void startFlee(Actor threat, int reach) {
		this.aiMode = 4;
		this.partner = threat;
		this.reachDist = reach;
		this.curSpeed = this.dashSpeed;

		int targetState;
		if (this.role == 3) {
			this.speedScale = 65536;
			targetState = 12;
		} else {
			this.speedScale = 131072;
			targetState = 2;
		}

		this.fleeTimer = 65536;

		if (this.state != targetState)
			this.setState(targetState);
	}// startFlee

	/**
	 * The x speed is positive when facingLeft, and y gets a negative speed of 4.0 to 5.0. aiMode 8
	 * has no case in update(), so only this velocity moves the actor afterwards.
	 */
	public final void scatter() {
		this.aiMode = 8;
		this.setState(11);

		int vx = GameState.randomInRange(SCATTER_MIN_X, SCATTER_MAX_X);
		int vy = GameState.randomInRange(SCATTER_MIN_Y, SCATTER_MAX_Y);

		this.vel[0] = this.facingLeft ? vx : -vx;
		this.vel[1] = -vy;
	}// scatter

	private void startBoost() {
		if (this.role != 1)
			report();
		boostTimer = 6553;
		boostLevel = boostMeter;
	}// startBoost

	private void stopBoost() {
		if (this.role != 1)
			report();

		boostTimer = 0;
		boostLevel = 0;
		boostLocked = true;
	}// stopBoost

	/**
	 * Decides whether a path mover reacts to the player. recoverTimer and unit ids 4 and 6
	 * suppress it, and only roles 2, 3 and 5 react.
	 */
	private void updateAggro() {
		if (this == GameState.player)
			report();

		if (this.recoverTimer > 0) {
			this.recoverTimer = 0 > this.recoverTimer - Game.frameSpeed ? 0 : this.recoverTimer - Game.frameSpeed;
			return;
		}

		if (this.unitId == 4 || this.unitId == 6)
			return;

		switch (this.role) {
		case 2:
		case 3:
		case 5: {
			int rangeX;
			int rangeY;
			int reach;
			switch (this.unitId) {
			case 1:
			case 2:
			case 4:
			case 12:
				rangeX = NEAR_RANGE_X;
				rangeY = NEAR_RANGE_Y;
				reach = NEAR_REACH;
				break;
			case 5:
				return;
			case 7:
				rangeX = SNAP_RANGE;
				rangeY = SNAP_RANGE;
				reach = CHARGE_REACH;
				break;
			case 13:
				rangeX = STRIKE_RANGE_X;
				rangeY = STRIKE_RANGE_Y;
				reach = CHARGE_REACH;
				break;
			default:
				rangeX = CHARGE_RANGE_X;
				rangeY = CHARGE_RANGE_Y;
				reach = CHARGE_REACH;
				break;
			}

			// Both axes must be in range; a default unit reacts within 11.0 in x and 6.0 in y.
			int dx = this.pos[0] - GameState.player.pos[0];
			if ((dx < 0 ? -dx : dx) > rangeX)
				return;
			int dy = this.pos[1] - GameState.player.pos[1];
			if ((dy < 0 ? -dy : dy) > rangeY)
				return;

			// Unit 7 snaps only at a player on its facing side: the player at smaller x while it
			// faces left, or at larger x while it faces right.
			if (this.unitId == 7) {
				if (dx > 0 == this.facingLeft) {
					this.aiMode = 7;
					this.setState(10);
					this.curSpeed = this.cruiseSpeed >> 1;
				}
				return;
			}
			// Unit 9 charges when its velocity points within about 41 degrees of the player (dot
			// product above 0.75). It starts at 16.0 along its current direction, with curSpeed
			// 32.0 for the chase.
			if (this.unitId == 9) {
				if (this.facingDot(GameState.player.pos) > 49152) {
					this.aiMode = 9;
					this.setState(13);
					this.curSpeed = 2097152;
					FixedMath.normalize(this.vel, this.vel);
					this.vel[0] = mul(this.vel[0], this.curSpeed >> 1);
					this.vel[1] = mul(this.vel[1], this.curSpeed >> 1);
				}
				return;
			}
			if (this.unitId == 13) {
				if (this.facingDot(GameState.player.pos) > 49152) {
					this.aiMode = 10;
					this.setState(14);
				}
				return;
			}
			this.startFlee(GameState.player, reach);
			break;
		}
		default:
			break;
		}
	}// updateAggro

	/**
	 * amount is in whole health units. The hit ends the combo. At zero health it stops any boost
	 * and starts death; otherwise it plays the hurt state and a 1.0 flash unless the ball effect
	 * is running.
	 */
	private void takeDamage(int amount) {
		if (this.role != 1)
			report();

		world.endCombo();
		this.health -= toFixed(amount);
		this.speedScale = 65536;

		if (this.health <= 0) {
			this.health = 0;
			this.stopBoost();
			this.setState(7);
			return;
		}

		this.setState(6);
		if (ballTimer == 0)
			hurtTimer = HURT_FLASH_TIME;
	}// takeDamage

	/**
	 * Adds whole-unit health capped at the level maximum, then adds points. The player levels up
	 * when the score reaches the next row's threshold, by at most one level per call.
	 */
	private void gainScore(int points, int healthGain) {
		int maxHealth = toFixed(levelTable[levelIndex][4]);

		this.health += toFixed(healthGain);
		this.health = this.health < maxHealth ? this.health : maxHealth;

		world.score += points;
		if (levelIndex < 9 && world.score >= levelTable[levelIndex + 1][0])
			setLevel(levelIndex + 1, true, true);
	}// gainScore

	// dot product of the heading towards a point and the current velocity
	private int facingDot(int[] point) {
		// Both vectors are normalised, so the result is a cosine: 1.0 pointing straight at the
		// point, 0 at right angles. It overwrites tmpA and tmpB.
		tmpA[0] = point[0] - this.pos[0];
		tmpA[1] = point[1] - this.pos[1];
		FixedMath.normalize(tmpA, tmpA);
		FixedMath.normalize(tmpB, this.vel);
		return mul(tmpA[0], tmpB[0]) + mul(tmpA[1], tmpB[1]);
	}// facingDot

	/**
	 * Pixel sizes shifted by 12 give 16 pixels per 1.0, so a 32-pixel frame is 131072 (2.0) and
	 * becomes 1.0 at scale 0.5. The box is centred on pos.
	 */
	private void computeBounds(int[] box) {
		if (box.length < 4)
			report();

		short width = this.animator.animation.getRegionWidth(this.animator.frame);
		short height = this.animator.animation.getRegionHeight(this.animator.frame);
		int w = width << 12;
		int h = height << 12;

		int s = this.scale;
		// Unit 4 is doubled, and doubled again for a record whose fields 4 and 5 are 1 and 0. Unit
		// 8, and a scattered ball beyond BIG_HEIGHT, are doubled too.
		if (this.unitId == 4) {
			s <<= 1;
			if (this.patternIndex != -1) {
				int[] record = GameState.spawner.entities[this.poolIndex];
				if (record[4] == 1 && record[5] == 0)
					s <<= 1;
			}
		} else if (this.unitId == 8) {
			s <<= 1;
		} else if (this.unitId == 10 && this.state == 11 && groundY - this.pos[1] > BIG_HEIGHT) {
			s <<= 1;
		}

		if (s != 65536) {
			w = mul(w, s);
			h = mul(h, s);
		}

		box[0] = this.pos[0] - (w >> 1);
		box[1] = this.pos[1] - (h >> 1);
		box[2] = w;
		box[3] = h;
	}// computeBounds

	/**
	 * Sizes the hit box from frame 0 of the unit's first sprite, unscaled and centred on pos. It
	 * is called at spawn and on level-up.
	 */
	public final void computeHitBox() {
		SpriteSheet first = ResourceTables.sprites[this.unitId][0];
		if (first == null)
			report();

		short width = first.getRegionWidth(0);
		short height = first.getRegionHeight(0);
		int w = width << 12;
		int h = height << 12;

		this.hitBox[0] = this.pos[0] - (w >> 1);
		this.hitBox[1] = this.pos[1] - (h >> 1);
		this.hitBox[2] = w;
		this.hitBox[3] = h;
	}// computeHitBox

	private boolean overlapsBounds(int[] box) {
		// Uses strict comparisons, so boxes that only share an edge do not overlap.
		if (box[0] < this.bounds[0] + this.bounds[2] && box[1] < this.bounds[1] + this.bounds[3]
				&& box[0] + box[2] > this.bounds[0] && box[1] + box[3] > this.bounds[1])
			return true;
		return false;
	}// overlapsBounds

	public static boolean containsPoint(int x, int y, int[] b) {
		// Inclusive on all four edges.
		if (x >= b[0] && y >= b[1] && x <= b[0] + b[2] && y <= b[1] + b[3])
			return true;
		return false;
	}// containsPoint

	private static boolean overlaps(int[] b1, int[] b2) {
		// The same strict test as overlapsBounds, for two arbitrary boxes.
		if (b1[0] < b2[0] + b2[2] && b1[1] < b2[1] + b2[3] && b1[0] + b1[2] > b2[0] && b1[1] + b1[3] > b2[1])
			return true;
		return false;
	}// overlaps

	/**
	 * Puts targetPos ahead of the player along its facing: AIM_X forward, and AIM_Y plus that
	 * forward distance times sin(heading) in y. At scale 0.5 this is 1.5 forward and 0.4 base
	 * offset. While turning (state 3), the aim is the player's own position.
	 */
	public final void computeAim() {
		if (this.role != 1)
			report();

		int aimX = this.scale == 65536 ? AIM_X : mul(AIM_X, this.scale);
		int aimY = this.scale == 65536 ? AIM_Y : mul(AIM_Y, this.scale);
		int offsetY;
		if (this.state == 3) {
			aimX = 0;
			offsetY = 0;
		} else if (this.facingLeft) {
			offsetY = aimY - mul(aimX, FixedPoint.sin(this.heading));
			aimX = -aimX;
		} else {
			offsetY = aimY + mul(aimX, FixedPoint.sin(this.heading));
		}

		targetPos[0] = this.pos[0] + aimX;
		targetPos[1] = this.pos[1] + offsetY;
	}// computeAim

	/**
	 * Roles 1, 4, 5, 7 and 8 can never be hit. Roles 6 and 9 can also be hit in states 1 and 11,
	 * and every other role only in states 2, 3, 10 and 12.
	 */
	private boolean isTargetable() {
		switch (this.role) {
		case 1:
		case 4:
		case 5:
		case 7:
		case 8:
			return false;
		default:
			switch (this.state) {
			case 1:
			case 11:
				if (this.role != 6 && this.role != 9)
					break;
				return true;
			case 2:
			case 3:
			case 10:
			case 12:
				return true;
			default:
				break;
			}
			return false;
		}
	}// isTargetable

	/**
	 * Resolves one swing: each live, targetable actor whose bounds overlap the swing box at
	 * targetPos is either killed and scored or blocks the swing. Afterwards the player is knocked
	 * back if anything blocked, enters a combo (state 9) if any target had a combo value, or
	 * returns to state 2. One popup, sound and message are chosen for the whole swing.
	 */
	private void swing() {
		int size = this.scale == 65536 ? SWING_SIZE : mul(SWING_SIZE, this.scale);
		boxA[0] = targetPos[0] - (size >> 1);
		boxA[1] = targetPos[1] - (size >> 1);
		boxA[2] = size;
		boxA[3] = size;

		int combo = 0;
		// slowFactor restarts at 1.0 only when no combo is queued, so a running combo keeps the
		// lowest value seen.
		if (pendingHits <= 0)
			slowFactor = 65536;

		boolean blocked = false;
		Actor blocker = null;
		int hits = 0;
		int hitType = -1;
		int scoreBefore = world.score;
		boolean bonusCombo = false;
		int achievement = -1;
		boolean fastDive = false;
		boolean highBall = false;

		for (int i = 0; i < world.activeCount; i++) {
			Actor target = world.activeActors[i];
			if (target.dead || !target.isTargetable() || !target.overlapsBounds(boxA))
				continue;

			// A target blocks only when it is snapping (state 10) or angry, and the player is
			// below level 5 and not boosting; && binds before ||.
			if (target.state != 10 && target.angryTimer <= 0 || levelIndex >= 5 || boostLevel != 0) {
				// A pattern unit whose record has field 4 = 1, field 5 = 0 and a count above 1
				// gives a group bonus: count times its points times multiplier.
				if (target.patternIndex != -1 && target.unitId != 6) {
					if (target.poolIndex == -1)
						report();
					int[] record = GameState.spawner.entities[target.poolIndex];
					if (record[4] == 1 && record[5] == 0 && record[8] > 1) {
						bonusCombo = true;
						this.gainScore(record[8] * unitTable[target.unitId][15] * world.multiplier, 0);
					}
				}

				// aiMode 5 marks a target already killed by an earlier swing, so it is not counted
				// or scored again while its corpse lingers.
				if (target.aiMode != 5) {
					killTotal++;
					killsByType[target.unitId]++;
					world.checkScoreAchievements(target.role == 3);
					int[] row = unitTable[target.unitId];

					int points;
					if (target.role == 1) {
						points = 0;
					} else {
						int value = unitTable[target.unitId][15];
						// A ball hit beyond HIGH_KILL_HEIGHT is worth 60 before multipliers, and
						// medals (role 9) ignore multiplier.
						if (target.unitId == 10 && groundY - target.pos[1] > HIGH_KILL_HEIGHT)
							value = 60;
						if (target.role != 9)
							value *= world.multiplier;
						points = value;
					}
					if (points > 0) {
						GameState.player.gainScore(points, row[16]);
						world.updateMultiplier();
					}

					if (target.role == 3 && (target.pos[1] - groundY < 0 ? -(target.pos[1] - groundY)
							: target.pos[1] - groundY) < 131072)
						target.splash(4, target.pos[0]);

					if (target.linkedTo != null) {
						target.linkedTo.linkedBy = null;
						target.linkedTo = null;
					}

					// Death type 0 removes the target at once. Other types keep it in state 7:
					// type 2 moves at 2.0 in y, and type 3 clings to the aim point at its current
					// offset.
					int deathType = row[7];
					if (deathType == 0) {
						if (row[8] != 0)
							GameplayScreen.effects.emit(6, 1, target.pos[0], target.pos[1]);
						if (target.role == 9) {
							// medal pickup
							if (target.role != 9)
								report();
							if (target.medalIndex < 0)
								report();
							GameplayScreen.effects.emit(21, 10, target.pos[0], target.pos[1]);
							// A medal scores from scoreSteps by count, shows a headline "name
							// count/10", and sets its medal's bit in medalMask. The tenth medal
							// adds a final headline and sound.
							target.gainScore(scoreSteps[medalCount], 0);
							if (++medalCount > 10)
								report();

							StringBuffer buffer = new StringBuffer();
							String name;
							switch (target.medalIndex) {
							case 0:
								name = Game.instance.getText(125);
								break;
							case 1:
								name = Game.instance.getText(122);
								break;
							case 2:
								name = Game.instance.getText(123);
								break;
							case 3:
								name = Game.instance.getText(124);
								break;
							case 4:
								name = Game.instance.getText(126);
								break;
							case 5:
								name = Game.instance.getText(127);
								break;
							case 6:
								name = Game.instance.getText(128);
								break;
							case 7:
								name = Game.instance.getText(129);
								break;
							case 8:
								name = Game.instance.getText(130);
								break;
							case 9:
								name = Game.instance.getText(131);
								break;
							default:
								name = "";
								break;
							}
							GameplayScreen.addHeadline(buffer.append(name).append(" ").append(medalCount).append("/")
									.append(10).toString(), -16711681);
							if (target.medalIndex == 2)
								SoundEvents.playEventSound(40);
							if (medalCount == 10) {
								GameplayScreen.addHeadline(Game.instance.getText(132), -1);
								SoundEvents.playEventSound(46);
							}
							medalMask |= 1 << target.medalIndex;
							world.checkFinalAchievements();
						}
						target.release();
					} else {
						target.speedScale = 65536;
						target.aiMode = 5;
						target.setState(7);
						if (deathType == 2) {
							target.vel[0] = 0;
							target.vel[1] = 131072;
						} else if (deathType == 3) {
							target.offset[0] = target.pos[0] - targetPos[0];
							target.offset[1] = target.pos[1] - targetPos[1];
							target.vel[0] = 0;
							target.vel[1] = 0;
						}
					}
				}

				world.hitBuckets[target.unitId]++;
				int[] row = unitTable[target.unitId];
				// Combo length is interpolated by levelStep between columns 12 and 13 and halved
				// while boosting; the longest among the targets wins. Any combo lowers slowFactor
				// to the target's column 14 if that is smaller.
				int hitCombo = FixedPoint.lerp(levelStep, row[12], row[13]);
				if (boostTimer > 0)
					hitCombo >>= 1;
				if (combo < hitCombo)
					combo = hitCombo;
				if (combo >= 1 && row[14] < slowFactor)
					slowFactor = row[14];

				// Hitting unit 6 starts the ball drain and ends the combo chain.
				if (target.unitId == 6) {
					ballTimer = BALL_DURATION;
					hurtTimer = 0;
					world.endCombo();
				}
				if (target.unitId == 10 && groundY - target.pos[1] > HIGH_KILL_HEIGHT)
					highBall = true;
				if ((target.unitId == 1 || target.unitId == 12) && this.vel[1] > 655360)
					fastDive = true;

				hits++;
				// hitType ends as the single unit type hit, or -2 if the types were mixed.
				if (hitType == -1)
					hitType = target.unitId;
				else if (hitType != target.unitId)
					hitType = -2;

				int unlock = row[18];
				if (unlock != -1 && world.isBurst(unlock))
					achievement = unlock;
				int bonus = row[21];
				if (bonus != -1)
					world.recordKill(bonus);
			} else {
				blocked = true;
				blocker = target;
				GameplayScreen.addCenterPopup(Game.instance.getText(227), -32768);
			}
		}

		// Knockback from the last blocking target: damage from its column 17, and velocity 4.0
		// away from it with momentum 1.0, so steering keeps the push.
		if (blocked) {
			this.takeDamage(unitTable[blocker.unitId][17]);
			tmpA[0] = this.pos[0] - blocker.pos[0];
			tmpA[1] = this.pos[1] - blocker.pos[1];
			FixedMath.normalize(tmpA, tmpA);
			this.vel[0] = mul(tmpA[0], 0x40000);
			this.vel[1] = mul(tmpA[1], 0x40000);
			this.momentum = 65536;
		} else if (combo > 0) {
			this.speedScale = 65536;
			// A new combo never shortens one already queued.
			pendingHits = pendingHits > combo ? pendingHits : combo;
			this.setState(9);
		} else {
			this.speedScale = 65536;
			this.setState(2);
		}

		if (hits > 0) {
			// The popup shows only the score gained during this swing. Mixed hits play sound 5,
			// and single-type hits a random sound from the columns-19-to-20 range.
			int gained = world.score - scoreBefore;
			if (hitType < 0) {
				SoundEvents.playEventSound(5);
				GameplayScreen.addScorePopup(gained, new StringBuffer().append("").append(gained).toString());
			} else {
				GameplayScreen.addScorePopup(gained, new StringBuffer().append("").append(gained).toString());
				int sound = unitTable[hitType][19];
				if (sound != -1) {
					int lastSound = unitTable[hitType][20];
					if (lastSound != -1)
						sound = GameState.randomInRange(sound, lastSound);
					SoundEvents.playEventSound(sound);
				}
			}

			// Message priority: an achievement first, then a group-bonus combo message, then a
			// type-specific message.
			if (achievement != -1) {
				GameplayScreen.addCenterPopup(achievementMessage(achievement), -256);
				if (achievement == 3) {
					SoundEvents.playEventSound(11);
					return;
				}
			} else {
				if (bonusCombo && gained > 0) {
					GameplayScreen.addCenterPopup(comboMessage(hitType), -256);
					return;
				}
				switch (hitType) {
				case 1:
				case 12:
					GameplayScreen.addCenterPopup(pickMessage(hitType, fastDive, false), -256);
					return;
				case 6:
				case 13:
				case 16:
				case 21:
					GameplayScreen.addCenterPopup(pickMessage(hitType, false, false), -256);
					break;
				case 10:
					if (highBall) {
						GameplayScreen.addCenterPopup(pickMessage(hitType, false, true), -256);
						return;
					}
					break;
				default:
					break;
				}
			}
		}
	}// swing

	// an unexpected random value falls through to the next group of texts
	private static String achievementMessage(int achievement) {
		// Each achievement id has three texts picked at random; ids outside 0 to 5 give an empty
		// string.
		switch (achievement) {
		case 0:
			switch (GameState.randomInRange(0, 2)) {
			case 0:
				return Game.instance.getText(136);
			case 1:
				return Game.instance.getText(137);
			case 2:
				return Game.instance.getText(138);
			default:
				break;
			}
		case 1:
			switch (GameState.randomInRange(0, 2)) {
			case 0:
				return Game.instance.getText(139);
			case 1:
				return Game.instance.getText(141);
			case 2:
				return Game.instance.getText(140);
			default:
				break;
			}
		case 2:
			switch (GameState.randomInRange(0, 2)) {
			case 0:
				return Game.instance.getText(142);
			case 1:
				return Game.instance.getText(143);
			case 2:
				return Game.instance.getText(144);
			default:
				break;
			}
		case 3:
			switch (GameState.randomInRange(0, 2)) {
			case 0:
				return Game.instance.getText(146);
			case 1:
				return Game.instance.getText(147);
			case 2:
				return Game.instance.getText(148);
			default:
				break;
			}
		case 4:
			switch (GameState.randomInRange(0, 2)) {
			case 0:
				return Game.instance.getText(149);
			case 1:
				return Game.instance.getText(150);
			case 2:
				return Game.instance.getText(151);
			default:
				break;
			}
		case 5:
			switch (GameState.randomInRange(0, 2)) {
			case 0:
				return Game.instance.getText(152);
			case 1:
				return Game.instance.getText(153);
			case 2:
				return Game.instance.getText(154);
			default:
				break;
			}
		default:
			return "";
		}
	}// achievementMessage

	private static String comboMessage(int type) {
		// Group-bonus texts are chosen by unit type; other types get text 163.
		switch (type) {
		case 4:
			switch (GameState.randomInRange(0, 3)) {
			case 0:
				return Game.instance.getText(164);
			case 1:
				return Game.instance.getText(165);
			case 2:
				return Game.instance.getText(166);
			case 3:
				return Game.instance.getText(167);
			default:
				break;
			}
		case 2:
			switch (GameState.randomInRange(0, 5)) {
			case 0:
				return Game.instance.getText(168);
			case 1:
				return Game.instance.getText(169);
			case 2:
				return Game.instance.getText(170);
			case 3:
				return Game.instance.getText(171);
			case 4:
				return Game.instance.getText(172);
			case 5:
				return Game.instance.getText(173);
			default:
				break;
			}
		case 5:
			switch (GameState.randomInRange(0, 3)) {
			case 0:
				return Game.instance.getText(174);
			case 1:
				return Game.instance.getText(175);
			case 2:
				return Game.instance.getText(176);
			case 3:
				return Game.instance.getText(177);
			default:
				break;
			}
		case 14:
			switch (GameState.randomInRange(0, 2)) {
			case 0:
				return Game.instance.getText(178);
			case 1:
				return Game.instance.getText(179);
			case 2:
				return Game.instance.getText(180);
			default:
				break;
			}
		default:
			return Game.instance.getText(163);
		}
	}// comboMessage

	/**
	 * Bounces off a surface with a unit normal, back at safePos, the pre-move position. Moving
	 * into the surface reflects the direction as d - 2(d·n)n; otherwise the actor is pushed out
	 * along the normal and nudged 1/16 off it. Speeds above 2.0 are halved, so vel (0, -6.0)
	 * against normal (0, 1.0) becomes (0, 3.0).
	 */
	private void bounceOff(int[] normal, int[] safePos) {
		// Contact during the cooldown restarts it at 3 and is ignored, so a bounce happens only
		// after three contact-free frames.
		if (this.bumpCooldown > 0) {
			this.bumpCooldown = 3;
			return;
		}

		this.pos[0] = safePos[0];
		this.pos[1] = safePos[1];

		int vx = this.vel[0];
		int vy = this.vel[1];
		int speed = FixedPoint.sqrt(mul(vx, vx) + mul(vy, vy));

		FixedMath.normalize(tmpDir, this.vel);
		int dot = mul(normal[0], tmpDir[0]) + mul(normal[1], tmpDir[1]);

		int newSpeed = speed > 131072 ? speed >> 1 : speed;

		if (dot < 0) {
			// reflect the direction on the normal
			tmpNeg[0] = -tmpDir[0];
			tmpNeg[1] = -tmpDir[1];
			int proj = mul(normal[0], tmpNeg[0]) + mul(normal[1], tmpNeg[1]);
			int twice = mul(proj, 0x20000);
			this.vel[0] = mul(normal[0], twice);
			this.vel[1] = mul(normal[1], twice);
			this.vel[0] += tmpDir[0];
			this.vel[1] += tmpDir[1];

			this.vel[0] = mul(this.vel[0], newSpeed);
			this.vel[1] = mul(this.vel[1], newSpeed);

			if (this.role == 1 && this.momentum < 32768)
				this.momentum = 65536;
		} else {
			if (this.role == 1) {
				new StringBuffer().append("DODGY DOT- dir ").append(FixedPoint.toDecimalString(tmpDir[0])).append(", ")
						.append(FixedPoint.toDecimalString(tmpDir[1])).append(", normal ").append(FixedPoint.toDecimalString(normal[0])).append(", ")
						.append(FixedPoint.toDecimalString(normal[1])).append(", dot ").append(FixedPoint.toDecimalString(dot)).toString();
			}

			this.vel[0] = mul(normal[0], newSpeed);
			this.vel[1] = mul(normal[1], newSpeed);

			this.pos[0] = this.pos[0] + mul(normal[0], 4096);
			this.pos[1] = this.pos[1] + mul(normal[1], 4096);

			this.momentum = 65536;
		}

		// Any flee is cut short, so the next in-reach frame in aiMode 4 resumes the path.
		this.fleeTimer = 0;
	}// bounceOff

	// throw the player back towards the last safe position
	private void rescueTo(int[] point) {
		if (this.role != 1)
			report();

		this.pos[0] = point[0];
		this.pos[1] = point[1];

		// The x speed is fixed at 25.0 toward the safe x. time = dx / vx, and vy solves dy = vy·t
		// + 70.0·t²/2. For example, dx 5.0 gives t 0.2 and, with dy 0, vy = -7.0. With dx 0 the
		// time is 0 and no rescue starts.
		int dx = lastPlayerPos[0] - point[0];
		if (dx < 0)
			this.vel[0] = -1638400;
		else
			this.vel[0] = 1638400;

		int time = div(dx, this.vel[0]);
		if (time > 0) {
			int dy = lastPlayerPos[1] - point[1];
			this.vel[1] = div(dy, time) - (mul(0x460000, time) >> 1);
			this.momentum = 65536;
			rescuing = true;
		}
	}// rescueTo

	/**
	 * Role-4 bounce pad test. The test box is the actor's bounds narrowed by shrinkX about the
	 * centre and shortened by shrinkY at the far y edge, and entry is edge-triggered through
	 * touching. A bounce needs the player's direction y at or below -0.7.
	 */
	private void checkBounce() {
		if (this.role != 4)
			report();

		Actor player = GameState.player;

		if (this.bounceTimer > 0)
			return;

		int shrinkX = mul(BOUNCE_SHRINK_X, player.scale);
		int shrinkY = mul(BOUNCE_SHRINK_Y, player.scale);

		boxA[0] = this.bounds[0] + (shrinkX >> 1);
		boxA[1] = this.bounds[1];
		boxA[2] = this.bounds[2] - shrinkX;
		boxA[3] = this.bounds[3] - shrinkY;

		if (!overlaps(boxA, player.bounds)) {
			this.touching = false;
			return;
		}
		if (this.touching)
			return;
		this.touching = true;

		FixedMath.normalize(tmpDir, player.vel);
		long vx = player.vel[0];
		long vy = player.vel[1];
		int speed = FixedPoint.sqrtLong((vx * vx >> 16) + (vy * vy >> 16));

		if (tmpDir[1] <= BOUNCE_DIR_LIMIT) {
			this.bounceTimer = 65536;
			// At 20.0 or more while boosting, the bounce is full strength and knocks a rider off
			// its carrier. Slower bounces scale the dip instead; 10.0 gives 0.5.
			if (speed >= BOUNCE_SPEED && boostLevel > 0) {
				this.bounceStrength = 65536;
				Actor other = this.partner;
				if (other != null) {
					if (this.linkRole == 0)
						report();
					if (this.partner == null)
						report();
					if (this.partner.linkRole == 0)
						report();
					if (this.partner.partner != this)
						report();

					// detach the rider from its carrier
					Actor rider;
					// linkRole tells rider from carrier. The pair is unlinked but kept joined
					// through linkedTo and linkedBy, so culling removes them together, and the
					// rider's record field 9 is set to 1.
					Actor carrier;
					if (this.linkRole == 2) {
						rider = this;
						carrier = this.partner;
					} else {
						if (this.linkRole != 1)
							report();
						rider = this.partner;
						carrier = this;
					}
					rider.pos[0] = carrier.pos[0] + rider.offset[0];
					rider.pos[1] = carrier.pos[1] + rider.offset[1];
					rider.partner = null;
					carrier.partner = null;
					rider.linkRole = 0;
					carrier.linkRole = 0;
					rider.linkedTo = carrier;
					carrier.linkedBy = rider;
					if (rider.poolIndex != -1) {
						int[] record = GameState.spawner.entities[rider.poolIndex];
						record[9] = 1;
					}

					// This actor's partner falls in state 8 with knock speed in negative x, then
					// holds x still (aiMode 6).
					other.aiMode = 6;
					other.setState(8);
					other.vel[0] = -KNOCK_SPEED;
				}
				SoundEvents.playEventSound(18);
				return;
			}
			this.bounceStrength = div(speed, BOUNCE_SPEED);
			SoundEvents.playEventSound(19);
		}
	}// checkBounce

	/**
	 * Role-7 touch test: the player's bounds, shrunk by 2.0 and 1.0 times scale, must overlap this
	 * actor. A touch damages the player, pushes them away at 16.0, counts a kill and releases this
	 * actor.
	 */
	private void checkContact() {
		if (this.role != 7)
			report();

		Actor player = GameState.player;

		int shrinkX = mul(CONTACT_SHRINK_X, player.scale);
		int shrinkY = mul(CONTACT_SHRINK_Y, player.scale);

		int[] box = player.bounds;
		boxA[0] = box[0] + (shrinkX >> 1);
		boxA[1] = box[1] + (shrinkY >> 1);
		boxA[2] = box[2] - shrinkX;
		boxA[3] = box[3] - shrinkY;

		if (!this.overlapsBounds(boxA))
			return;

		SoundEvents.playEventSound(1);
		GameplayScreen.effects.emit(5, 1, this.pos[0], this.pos[1]);
		GameplayScreen.effects.emit(3, 10, this.pos[0], this.pos[1]);
		player.takeDamage(unitTable[this.unitId][17]);

		tmpA[0] = player.pos[0] - this.pos[0];
		tmpA[1] = player.pos[1] - this.pos[1];
		FixedMath.normalize(tmpA, tmpA);
		player.vel[0] = mul(tmpA[0], 0x100000);
		player.vel[1] = mul(tmpA[1], 0x100000);

		killsByType[this.unitId]++;
		world.checkScoreAchievements(false);
		GameplayScreen.addCenterPopup(Game.instance.getText(228), -32768);

		this.release();
	}// checkContact

	/**
	 * Unit 5 hurts only through its tip: the leading edge of its bounds by facing, with y tilted
	 * by sin(heading). The player must be within half the bounds height and half the width of that
	 * point.
	 */
	private void checkSpear() {
		if (this.unitId != 5)
			report();

		Actor player = GameState.player;

		if (this.state != 2)
			return;
		if (player.state != 2 && player.state != 4)
			return;

		// tip of the spear
		int tipX;
		if (this.facingLeft)
			tipX = this.bounds[0];
		else
			tipX = this.bounds[0] + this.bounds[2];
		int tipY = this.pos[1] + mul(FixedPoint.sin(this.heading), tipX - this.pos[0]);

		int dy = tipY - player.pos[1] < 0 ? -(tipY - player.pos[1]) : tipY - player.pos[1];
		if (dy < this.bounds[3] >> 1) {
			int dx = tipX - player.pos[0] < 0 ? -(tipX - player.pos[0]) : tipX - player.pos[0];
			if (dx < this.bounds[2] >> 1) {
				player.takeDamage(unitTable[this.unitId][17]);
				GameplayScreen.addCenterPopup(Game.instance.getText(224), -32768);
			}
		}
	}// checkSpear

	/**
	 * Damages the player on a bounds overlap while the player is in state 2 or 4, with a message
	 * for units 13 and 9.
	 */
	private void checkStrike() {
		if (this.role == 1)
			report();

		Actor player = GameState.player;
		if (player.state != 2 && player.state != 4)
			return;

		if (this.overlapsBounds(player.bounds)) {
			player.takeDamage(unitTable[this.unitId][17]);
			GameplayScreen.effects.emit(GameState.nextBoolean() ? 8 : 12, 1, this.pos[0], this.pos[1]);
			GameplayScreen.effects.emit(1, 1, this.pos[0], this.pos[1]);
			if (this.unitId == 13) {
				GameplayScreen.addCenterPopup(Game.instance.getText(225), -32768);
				return;
			}
			if (this.unitId == 9) {
				SoundEvents.playEventSound(GameState.randomInRange(4, 9));
				GameplayScreen.addCenterPopup(Game.instance.getText(226), -32768);
			}
		}
	}// checkStrike

	/**
	 * Role 8 damages the player on any bounds overlap and is released, so each one hits once.
	 */
	private void checkHazard() {
		if (this.role != 8)
			report();

		Actor player = GameState.player;
		if (this.overlapsBounds(player.bounds)) {
			player.takeDamage(unitTable[this.unitId][17]);
			GameplayScreen.effects.emit(5, 1, this.pos[0], this.pos[1]);
			SoundEvents.playEventSound(1);
			this.release();
		}
	}// checkHazard

	/**
	 * Steers toward a point oscillating round offset by springX·sin(phaseX) and
	 * springY·sin(phaseY). Each phase advances at curSpeed·128 / radius, so doubling a radius
	 * halves its rate and keeps the point's speed tied to curSpeed. A zero radius freezes that
	 * phase.
	 */
	private void followPath() {
		int dt = Game.frameSpeed;

		int px = this.offset[0] + mul(this.springX, FixedPoint.sin(this.phaseX));
		int py = this.offset[1] + mul(this.springY, FixedPoint.sin(this.phaseY));

		if (this.springX > 0) {
			int rate = div(this.curSpeed << 7, this.springX);
			this.phaseX += mul(rate, dt);
			this.phaseX &= 0xffffff;
		}
		if (this.springY > 0) {
			int rate = div(this.curSpeed << 7, this.springY);
			this.phaseY += mul(rate, dt);
			this.phaseY &= 0xffffff;
		}

		this.steerTo(px, py);
	}// followPath

	/**
	 * Accelerates toward the target at curSpeed, changing each axis by up to 2·curSpeed per unit
	 * of time. momentum blends the wanted velocity toward the current one, fully at momentum 0.5
	 * or more. Heading and facing then follow the velocity.
	 */
	private void steerTo(int targetX, int targetY) {
		int dt = Game.frameSpeed;
		int speed = this.curSpeed;

		int dx = targetX - this.pos[0];
		int dy = targetY - this.pos[1];
		int dist = FixedPoint.sqrt(mul(dx, dx) + mul(dy, dy));

		int wantX = 0;
		int wantY = 0;
		if (dist > 0) {
			wantX = mul(div(dx, dist), speed);
			wantY = mul(div(dy, dist), speed);
		}

		int flags = unitTable[this.unitId][9];
		// Flag bits 1 or 2 limit steering to x.
		if ((flags & 3) != 0)
			wantY = 0;

		// keep some of the knocked velocity
		if (this.momentum > 0) {
			int blend = 65536 < this.momentum << 1 ? 65536 : this.momentum << 1;
			wantX = FixedPoint.lerp(blend, wantX, this.vel[0]);
			wantY = FixedPoint.lerp(blend, wantY, this.vel[1]);
		}

		int accel = mul(speed << 1, dt);
		this.vel[0] = GameState.approach(this.vel[0], wantX, accel);
		this.vel[1] = GameState.approach(this.vel[1], wantY, accel);

		boolean turnsByAnim = (flags & 4) != 0;
		boolean smoothHeading = (flags & 0x20) != 0;
		int maxTilt = unitTable[this.unitId][6];
		// Units with a max tilt take their heading from the velocity angle via asin, mirrored for
		// facing and clamped to ±maxTilt below 4194304. A turning unit (state 3) keeps heading 0.
		if (maxTilt > 0) {
			int vx = this.vel[0];
			int vy = this.vel[1];
			int oldHeading = this.heading;

			int len = FixedPoint.sqrt(mul(vx, vx) + mul(vy, vy));
			int nx = 65536;
			if (len > 0)
				nx = div(vx, len);

			this.heading = 4194304 - FixedPoint.cos(nx);
			if (vx < 0)
				this.heading = 8388608 - this.heading;
			if (vy > 0)
				this.heading = -this.heading;

			// Flag 4 plays the turn state on a change of direction instead of flipping facing at
			// once; the end of state 3 flips it.
			if (turnsByAnim) {
				if ((this.state == 2 || this.state == 12) && vx < 0 != this.facingLeft)
					this.setState(3);
			} else {
				this.facingLeft = vx < 0;
			}

			if (!this.facingLeft)
				this.heading = -this.heading;

			if (maxTilt < 4194304)
				this.heading = this.heading < -maxTilt ? -maxTilt : this.heading > maxTilt ? maxTilt : this.heading;

			this.heading &= 0xffffff;

			if (this.state == 3)
				this.heading = 0;

			if (smoothHeading)
				this.heading = GameState.addAngle(oldHeading, this.heading, mul(0x400000, Game.frameSpeed));
			return;
		}

		if (turnsByAnim) {
			if ((this.state == 2 || this.state == 12) && this.vel[0] < 0 != this.facingLeft) {
				this.setState(3);
				return;
			}
		} else {
			// Without tilt, facing follows x velocity, and zero counts as left.
			this.facingLeft = this.vel[0] <= 0;
		}
	}// steerTo

	/**
	 * Emits a surface effect at groundY under x: kinds 0 and 2 give effect 17, kinds 1 and 3 give
	 * effect 18 at different heights, kind 4 a ten-particle burst, and kinds 5 and 6 effect 20 on
	 * the line. A player at level 6 or above gets kinds 0 to 3 doubled, 2.0 to each side.
	 */
	private void splash(int kind, int x) {
		boolean doubled = this.role == 1 && levelIndex >= 6;
		switch (kind) {
		case 0:
			if (doubled) {
				GameplayScreen.effects.emit(17, 4, x - 131072, groundY - 131072);
				GameplayScreen.effects.emit(17, 4, x + 131072, groundY - 131072);
				return;
			}
			GameplayScreen.effects.emit(17, 4, x, groundY - 131072);
			return;
		case 1:
			if (doubled) {
				GameplayScreen.effects.emit(18, 4, x - 131072, groundY - 65536);
				GameplayScreen.effects.emit(18, 4, x + 131072, groundY - 65536);
				return;
			}
			GameplayScreen.effects.emit(18, 4, x, groundY - 65536);
			return;
		case 2:
			if (doubled) {
				GameplayScreen.effects.emit(17, 4, x - 131072, groundY - 131072);
				GameplayScreen.effects.emit(17, 4, x + 131072, groundY - 131072);
				return;
			}
			GameplayScreen.effects.emit(17, 4, x, groundY - 131072);
			return;
		case 3:
			if (doubled) {
				GameplayScreen.effects.emit(18, 4, x - 131072, groundY - 131072);
				GameplayScreen.effects.emit(18, 4, x + 131072, groundY - 131072);
				return;
			}
			GameplayScreen.effects.emit(18, 4, x, groundY - 131072);
			return;
		case 4:
			GameplayScreen.effects.emit(17, 10, x, groundY - 131072);
			return;
		case 5:
			GameplayScreen.effects.emit(20, 1, x, groundY);
			break;
		case 6:
			GameplayScreen.effects.emit(20, 1, x, groundY);
			return;
		default:
			break;
		}
	}// splash

	/**
	 * Plays the warning sound once on entering the critical band (below 20.0) and once on entering
	 * the low band (below 40.0). Rising from critical to low re-arms critical, and rising above
	 * low re-arms both. Zero health plays nothing.
	 */
	private void updateHealthWarnings() {
		if (this.role != 1)
			report();

		boolean low = false;
		boolean critical = false;
		if (this.health > 0) {
			if (this.health < CRITICAL_HEALTH) {
				critical = true;
			} else if (this.health < LOW_HEALTH) {
				low = true;
				warnCritical = false;
			} else if (warnLow || warnCritical) {
				warnLow = false;
				warnCritical = false;
			}
		}

		if (critical && !warnCritical) {
			SoundEvents.playEventSound(39);
			warnCritical = true;
			return;
		}
		if (low && !warnLow) {
			SoundEvents.playEventSound(39);
			warnLow = true;
		}
	}// updateHealthWarnings

	// an unexpected random value falls through to the next group of texts
	private static String pickMessage(int type, boolean fastDive, boolean highBall) {
		// fastDive and highBall texts take priority over the type's own, and types without texts
		// give an empty string.
		if (fastDive) {
			switch (GameState.randomInRange(0, 2)) {
			case 0:
				return Game.instance.getText(218);
			case 1:
				return Game.instance.getText(219);
			case 2:
				return Game.instance.getText(220);
			default:
				break;
			}
		}
		if (highBall) {
			switch (GameState.randomInRange(0, 2)) {
			case 0:
				return Game.instance.getText(192);
			case 1:
				return Game.instance.getText(193);
			case 2:
				return Game.instance.getText(194);
			default:
				break;
			}
		}

		switch (type) {
		case 6:
			switch (GameState.randomInRange(0, 2)) {
			case 0:
				return Game.instance.getText(189);
			case 1:
				return Game.instance.getText(190);
			case 2:
				return Game.instance.getText(191);
			default:
				break;
			}
		case 1:
			switch (GameState.randomInRange(0, 3)) {
			case 0:
				return Game.instance.getText(195);
			case 1:
				return Game.instance.getText(196);
			case 2:
				return Game.instance.getText(197);
			case 3:
				return Game.instance.getText(198);
			default:
				break;
			}
		case 12:
			switch (GameState.randomInRange(0, 3)) {
			case 0:
				return Game.instance.getText(199);
			case 1:
				return Game.instance.getText(200);
			case 2:
				return Game.instance.getText(201);
			case 3:
				return Game.instance.getText(202);
			default:
				break;
			}
		case 13:
			switch (GameState.randomInRange(0, 3)) {
			case 0:
				return Game.instance.getText(203);
			case 1:
				return Game.instance.getText(204);
			case 2:
				return Game.instance.getText(205);
			case 3:
				return Game.instance.getText(206);
			default:
				break;
			}
		case 16:
			switch (GameState.randomInRange(0, 3)) {
			case 0:
				return Game.instance.getText(207);
			case 1:
				return Game.instance.getText(208);
			case 2:
				return Game.instance.getText(209);
			case 3:
				return Game.instance.getText(210);
			default:
				break;
			}
		case 21:
			switch (GameState.randomInRange(0, 2)) {
			case 0:
				return Game.instance.getText(211);
			case 1:
				return Game.instance.getText(212);
			case 2:
				return Game.instance.getText(213);
			default:
				break;
			}
		default:
			return "";
		}
	}// pickMessage
}// end Actor.java
