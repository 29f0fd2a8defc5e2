/*
 * Every unit in play runs through this class: the controlled unit (category 1, also reached as
 * RaceGame.player) and all others, whose behaviour comes from their row of unitTypes. Each
 * update() runs the category branch, then the mode machine, the animator, movement with surface
 * clamp and bounce, and finally hit checks and off-camera removal, in that order. Modes change
 * only through setState(), which picks the animation, and the flags the animator sets drive the
 * next mode change one update later. Statics such as level, boost, pending hits, center and
 * savedPos describe the controlled unit alone, and startLevel() resets them. Values are 16.16
 * fixed point (65536 is 1.0), and angles wrap at 0x1000000 with 4194304 as a quarter turn.
 */
import javax.microedition.lcdui.Graphics;

final class Unit
{
    /**
     * fillRate empties boostMeter while boost is active, and drainRate refills it when boost is
     * off, both per unit of frame time. A full meter of 1.0 therefore lasts about 3.3 units of
     * boosting and takes 10 units to refill from empty.
     */
    private static int fillRate = FixedPoint.parse("0.3");
    private static int drainRate = FixedPoint.parse("0.1");
    /**
     * Lower end of blendLevel while boosting; update() blends from this 0.5 up to 1.0 by
     * levelProgress.
     */
    private static int mixRate;
    public static final int RADIUS;
    public static final int SIZE;
    private static int cellSize;
    private static int cellDivisor;
    private static int cellScale;
    private static int recoverAmount;
    /**
     * Surface line shared by all units, recomputed by every constructor. A y smaller than this
     * counts as above the surface, since height is taken as horizonY - y. Non-player units are
     * clamped so they cannot pass it that way unless exempt, and the controlled unit's landing
     * window and height record are measured from it.
     */
    public static int horizonY;
    /**
     * Smallest y that spawn ranges and flee targets may use for types without flag bits 1 or 8:
     * 1.0 below horizonY, set by the constructor.
     */
    private static int floorY;
    private static int hintOffsetX;
    private static int hintOffsetY;
    private static int headOffset;
    private static int sideOffset;
    private static int spareValue;
    private static int defaultRangeX;
    private static int defaultRangeY;
    private static int chaseRange;
    private static int nearX;
    private static int nearY;
    private static int nearChase;
    private static int tightRange;
    private static int tightX;
    private static int tightY;
    private static int hitRangeX;
    private static int hitRangeY;
    private static int boxW;
    private static int boxH;
    private static int clampX;
    private static int clampY;
    private static int steerStep;
    private static int wanderTime;
    private static int wanderStep;
    private static int spareZ;
    private static int flashTime;
    private static int stunTime;
    private static int flapRate;
    private static int flapSway;
    private static int fallRate;
    private static int spinRate;
    private static int spinSway;
    private static int spinStep;
    private static int dropFactor;
    private static int landY;
    private static int landDist;
    private static int fadeRate;
    private static int bounceSpeed;
    public static final int OFFSET;
    private static int pushX;
    private static int pushY;
    private static int swayRate;
    private static int swayStep;
    private static int waveRate;
    private static int waveStep;
    private static int dodgeMinX;
    private static int dodgeMaxX;
    private static int dodgeMinY;
    private static int dodgeMaxY;
    private static int fastDist;
    private static int alertDist;
    /**
     * Shared owner of the active unit list, per-type counters, score, combo and camera boxes. It
     * must be set before any unit updates, or the first access throws.
     */
    public static RaceGame game;
    /**
     * One row per unitType, with row 0 used by the controlled unit. Columns read here: [0]
     * category, [1]/[2] min/max wander speed, [3] flee speed, [4]/[5] wander range X/Y (spawn
     * halves [1] to [5]), [6] tilt limit with 0 meaning no tilt, [7] drop mode when hit, [9] flag
     * bits, [12]/[13] combo hits blended by level, [14] turnLimit candidate, [15] points, [16]
     * health gained, [17] damage dealt, [18] effect id, [19]/[20] a random range.
     */
    public static int[][] unitTypes;
    /**
     * One row per level. Column [0] is the score that reaches it, [4] is maximum health in whole
     * units, [5] is four times the largest single-update move allowed for the controlled unit, and
     * [6] is the health drain speed.
     */
    public static int[][] levelTable;
    /**
     * Points for each category-9 target taken, in order; scoreIndex walks through it and is
     * expected to stop at 10.
     */
    private static int[] scoreSteps;
    public boolean dirty;
    public boolean removed;
    /**
     * Copied from unitTypes column 0 by spawn(). Category 1 marks the controlled unit; update(),
     * the hit checks and isTargetable() all branch on this value.
     */
    public int category;
    private boolean frozen;
    /**
     * Row of unitTypes and AnimationTable in use. It is set by spawn(), and startLevel() sets it
     * to 0.
     */
    public int unitType;
    /**
     * Animation state, changed only through setState(). modeTime counts frame time since the last
     * change and is read by the timed modes.
     */
    public int mode;
    private int modeTime;
    private Animator animator = null;
    /**
     * Slot in RaceGame.renderer.objectPool, or -1 for none. Both kill() and off-camera removal
     * hand the slot back.
     */
    private int linkIndex;
    /**
     * Row of RaceGame.renderer.routes whose motion path drives aiState 2 movement, or -1 to wander
     * instead.
     */
    private int routeIndex;
    /**
     * 0 for a free unit, 1 for a carrier and 2 for a unit carried by partner. attachTo() sets
     * these in pairs, and updateDocking() clears them in pairs.
     */
    private int linkRole;
    /**
     * Set by setFrame() to 0..9. When the unit is taken, it picks the label and the achievedMask
     * bit.
     */
    private int tier;
    public int[] position = new int[2];
    public int[] velocity = new int[2];
    /**
     * x, y, w, h box from the current frame, recomputed every update by computeBounds(). It is
     * used for all overlap tests and for culling.
     */
    private int[] hitBox = new int[4];
    /**
     * Same layout as hitBox but sized from frame 0 of the first animation by updateHitBox(). It is
     * recentred each update, and its size (quartered) feeds the flag 0x40 wall test.
     */
    private int[] bounds = new int[4];
    public boolean facingLeft;
    /**
     * Sprite rotation kept within 0..0xffffff. moveTo() derives it from the velocity; hovering
     * types derive it from their bob phase.
     */
    public int angle;
    /**
     * 1.0 by default; loadLevel() sets the controlled unit to 0.5. It scales the hit box, the
     * attack square and the center offset.
     */
    private int scale;
    private int baseSpeed;
    private int approachSpeed;
    private int curSpeed;
    private int waitTimer;
    private int cooldown;
    public int bounceScale;
    /**
     * Grace counter for reflect(): it starts at 3 and drops by one on each unblocked update.
     */
    private int knockLimit;
    /**
     * Multiplier on animation time (2.0 plays twice as fast). Many modes set it, and several paths
     * reset it to 1.0.
     */
    private int speedScale;
    /**
     * Animation id used in mode 2, or -1 for the default animation 2. Only type 8 picks another
     * id, at random.
     */
    private int idleAnim;
    /**
     * Time left of the stun that follows mode 10. While it is above zero, modes 2 and 3 use
     * animations 18 and 19, and tryAttack() treats the unit as a hazard.
     */
    private int stunCount;
    /**
     * Starts at 100.0. For the controlled unit it drains over time and is shown halved as the
     * speed level.
     */
    public int health;
    /**
     * Type 14 only: flipTimer counts frame events left in the current animation, and flipPhase
     * says which of the two animations is showing.
     */
    private int flipTimer;
    private int flipPhase;
    /**
     * Selects the behaviour branch that update() runs for non-player units; 5 marks a unit that
     * has already been caught.
     */
    private int aiState;
    /**
     * Home point for wandering and hovering. For a carried unit it is the offset from partner, and
     * for a unit caught with drop mode 3 it is the offset from center.
     */
    private int[] offset = new int[2];
    /**
     * Wander amplitudes per axis, taken from the halved template ranges; 0 keeps that axis at
     * home.
     */
    private int wanderRateX;
    private int wanderRateY;
    private int wanderPhaseX;
    private int wanderPhaseY;
    /**
     * The unit fled from in aiState 4, or the other half of a carrier pair.
     */
    private Unit partner;
    /**
     * Distance in each axis within which aiState 4 keeps fleeing.
     */
    private int reach;
    /**
     * Time until type 21 may fire again, counted down at the start of every non-player update.
     */
    private int attackCooldown;
    /**
     * Set by setState(16) so that Sprites.playDeath runs only once in that mode.
     */
    private int phaseFlag;
    /**
     * Chain left when updateDocking() knocks a carried unit free. A unit with linkedFrom set is
     * never removed off-camera, and removing the freed unit removes its linkedTo holder.
     */
    public Unit linkedFrom;
    public Unit linkedTo;
    /**
     * Route phases: phaseA pulses the radius and phaseB runs around the ellipse.
     */
    public int phaseA;
    public int phaseB;
    /**
     * Platform dip after a landing: the timer drains from 1.0, and bounceAmount sets its size.
     */
    private int bounceTimer;
    private int bounceAmount;
    /**
     * Set while the controlled unit overlaps this platform, so a landing is handled once per
     * contact.
     */
    private boolean landed;
    /**
     * Attack and hold point of the controlled unit, recomputed by computeHeading() every update.
     */
    public static int[] center;
    /**
     * Last position at or past the surface line while levelState is 2; steerTo() jumps back to it.
     */
    private static int[] savedPos;
    public static int[] anchor;
    /**
     * Frame events counted during the combo mode 9.
     */
    private static int blinkCount;
    /**
     * Combo hits still owed. tryAttack() only raises it, and mode 9 spends it.
     */
    public static int pendingHits;
    public static int levelIndex;
    /**
     * levelIndex / (levels - 1), from 0 at the first level to 1.0 at the last.
     */
    private static int levelProgress;
    /**
     * Boost hold window, refilled to 0.1 on each held frame; boost is active while it is above
     * zero.
     */
    private static int pauseTimer;
    /**
     * Boost fuel from 0 to 1.0, starting full.
     */
    private static int boostMeter;
    /**
     * blendLevel is nonzero only while boosting, and it doubles the controlled unit's animation
     * speed; glowLevel follows it.
     */
    public static int blendLevel;
    public static int glowLevel;
    /**
     * Set when boost ends, and it blocks boosting and refilling until fire and up are both
     * released.
     */
    private static boolean boostDepleted;
    /**
     * Window during which the controlled unit is clamped to the surface line after reaching it.
     */
    public static int landTimer;
    /**
     * Smallest column 14 value among the current combo's hits; it resets to 1.0 when no hits are
     * pending.
     */
    public static int turnLimit;
    /**
     * Set to stunTime when the controlled unit enters mode 7.
     */
    public static int stunTimer;
    /**
     * Count of category-9 targets taken so far; it indexes scoreSteps.
     */
    private static int scoreIndex;
    /**
     * One bit per tier of the category-9 targets taken.
     */
    private static int achievedMask;
    /**
     * Time left of the extra drain granted by a type 6 hit.
     */
    public static int boostTime;
    /**
     * Started at 1.0 by damage taken without boostTime, and counted down only while no boostTime
     * remains.
     */
    private static int recoverTimer;
    /**
     * Keeps the wall hint text to at most once per 1.0.
     */
    private static int hintTimer;
    /**
     * Set by steerTo() while the controlled unit flies back to savedPos. Walls are skipped
     * meanwhile, and landing snaps it onto savedPos.
     */
    public static boolean steerBack;
    private static int[] unlocks;
    /**
     * Shared temporary vectors, overwritten by whichever method runs next. For example, render()
     * and dotWith() both write scratch.
     */
    private static int[] scratch;
    private static int[] velocityNorm;
    private static int[] quad;
    private static int[] unitBody;
    /**
     * Unit vectors +x, -x, -y and +y; index 2 is the normal used when a unit rises through the
     * surface line.
     */
    private static int[][] directions;
    private static int[] tmpNormal;
    private static int[] normal;

    static {
        FixedPoint.parse("0.05");
        mixRate = FixedPoint.parse("0.5");
        RADIUS = FixedPoint.parse("40");
        SIZE = FixedPoint.parse("20");
        cellSize = FixedPoint.parse("20");
        cellDivisor = FixedPoint.parse("2.5");
        // cellSize / cellDivisor = 20.0 / 2.5 = 8.0 (524288), the drain speed added while
        // boostTime runs.
        cellScale = (int) (((long) cellSize << 16) / cellDivisor);
        recoverAmount = FixedPoint.parse("1");
        hintOffsetX = FixedPoint.parse("3");
        hintOffsetY = FixedPoint.parse("0.8");
        headOffset = FixedPoint.parse("3.6");
        sideOffset = FixedPoint.parse("0.2");
        spareValue = FixedPoint.parse("7");
        defaultRangeX = FixedPoint.parse("11.0");
        defaultRangeY = FixedPoint.parse("6.0");
        chaseRange = FixedPoint.parse("23");
        nearX = FixedPoint.parse("4.5");
        nearY = FixedPoint.parse("4.5");
        nearChase = FixedPoint.parse("10");
        FixedPoint.parse("9");
        tightRange = FixedPoint.parse("3");
        tightX = FixedPoint.parse("4");
        tightY = FixedPoint.parse("4");
        hitRangeX = FixedPoint.parse("10");
        hitRangeY = FixedPoint.parse("2");
        boxW = FixedPoint.parse("2");
        boxH = FixedPoint.parse("1");
        FixedPoint.parse("15");
        FixedPoint.parse("3");
        clampX = FixedPoint.parse("1");
        clampY = FixedPoint.parse("0");
        steerStep = FixedPoint.parse("8");
        wanderTime = FixedPoint.parse("0.25");
        wanderStep = FixedPoint.parse("6");
        spareZ = FixedPoint.parse("4");
        FixedPoint.parse("1");
        FixedPoint.parse("4");
        flashTime = FixedPoint.parse("3");
        FixedPoint.parse("5");
        stunTime = FixedPoint.parse("2");
        flapRate = FixedPoint.parse("0.25");
        flapSway = FixedPoint.parse("2.0");
        fallRate = FixedPoint.parse("100");
        spinRate = FixedPoint.parse("0.5");
        spinSway = FixedPoint.parse("4.0");
        spinStep = FixedPoint.parse("100");
        dropFactor = FixedPoint.parse("1.0");
        landY = FixedPoint.parse("-0.7");
        landDist = FixedPoint.parse("20");
        fadeRate = FixedPoint.parse("1.0");
        bounceSpeed = FixedPoint.parse("6.0");
        OFFSET = FixedPoint.parse("1");
        pushX = FixedPoint.parse("6");
        pushY = FixedPoint.parse("2");
        FixedPoint.parse("4");
        FixedPoint.parse("2");
        swayRate = FixedPoint.parse("0.5");
        swayStep = FixedPoint.parse("100");
        waveRate = FixedPoint.parse("0.2");
        waveStep = FixedPoint.parse("100");
        dodgeMinX = FixedPoint.parse("5");
        dodgeMaxX = FixedPoint.parse("6");
        dodgeMinY = FixedPoint.parse("4");
        dodgeMaxY = FixedPoint.parse("5");
        fastDist = FixedPoint.parse("2");
        alertDist = FixedPoint.parse("3.5");
        FixedPoint.parse("10000");
        game = null;
        // Column 9 bits: 1 places the unit on horizonY at spawn, 1 or 2 cancels vertical steering,
        // 4 turns with an animation, 8 ignores walls and the surface, 0x10 stops the idle
        // animation ping-ponging, 0x20 eases the tilt, and 0x40 uses the box-shaped wall test.
        unitTypes = new int[][]{
                {1, 0, 0, 0, 0, 0, 2097152, 2, 3, 68, 65536, 65536, 0, 0, 65536, 0, 0, 0, -1, -1, -1, -1},
                {3, 131072, 262144, 786432, 1638400, 0, 0, 3, 4, 21, FixedPoint.parse("1.15"), FixedPoint.parse("1.15"),
                        6, 1, FixedPoint.parse("0.15"), 100, 50, 0, -1, 2, 3, -1},
                {2, 786432, 1048576, 1048576, 1638400, 0, 1048576, 3, 3, 36, 49152, 81920, 4, 1,
                        FixedPoint.parse("0.6"), 50, 30, 0, -1, 4, 9, -1},
                {2, 131072, 262144, 1048576, 1638400, 786432, 1048576, 3, 2, 36, 49152, 65536, 3, 1,
                        FixedPoint.parse("0.8"), 20, 25, 0, 0, 4, 9, -1},
                {2, 2097152, 2097152, 524288, 1638400, 0, 4194304, 0, 1, 0, 49152, 65536, 0, 0, 65536, 5, 5, 0, -1, 4,
                        9, -1},
                {2, 1638400, 1966080, 1966080, FixedPoint.parse("150"), 1048576, 1048576, 3, 3, 36, 65536, 81920, 8, 1,
                        FixedPoint.parse("0.5"), 200, 50, 20, -1, 4, 9, -1},
                {2, 131072, 262144, 393216, 1638400, 0, 0, 3, 5, 18, 32768, 65536, 2, 1, FixedPoint.parse("0.5"), 0, 0,
                        35, -1, 10, -1, -1},
                {2, 131072, 262144, 524288, 1638400, 786432, 1048576, 3, 2, 4, 49152, 65536, 4, 1,
                        FixedPoint.parse("0.7"), 80, 30, 25, 1, 4, 9, -1},
                {2, 131072, 262144, 786432, 524288, 262144, 2097152, 3, 1, 0, 49152, 65536, 1, 0,
                        FixedPoint.parse("0.85"), 10, 12, 0, 5, 4, 9, -1},
                {2, 131072, 262144, 524288, 1638400, 786432, 1048576, 3, 2, 36, 49152, 65536, 4, 1,
                        FixedPoint.parse("0.5"), 250, 40, 30, 2, 4, 9, -1},
                {6, 131072, 262144, 786432, 1638400, 0, 0, 3, 3, 8, 65536, 65536, 3, 1, FixedPoint.parse("0.8"), 30, 20,
                        0, 4, 25, 26, -1},
                {7, 0, 0, 0, 0, 0, 0, 0, 0, 8, 65536, 65536, 0, 0, 65536, 0, 0, 40, -1, -1, -1, -1},
                {3, 131072, 262144, 786432, 1638400, 0, 0, 3, 4, 21, FixedPoint.parse("1.15"), FixedPoint.parse("1.15"),
                        6, 1, FixedPoint.parse("0.15"), 100, 50, 0, -1, 12, 13, -1},
                {3, 131072, 262144, 524288, 1638400, 786432, 1048576, 3, 4, 36, 65536, 65536, 8, 1,
                        FixedPoint.parse("0.15"), 300, 75, 30, -1, 29, -1, -1},
                {2, 655360, 983040, 1310720, 1638400, 786432, 1048576, 3, 2, 52, FixedPoint.parse("0.9"), 65536, 6, 1,
                        FixedPoint.parse("0.8"), 125, 40, 0, -1, 27, -1, -1},
                {4, 0, 0, 0, 0, 0, 0, 0, 0, 8, 65536, 65536, 0, 0, 65536, 0, 0, 0, -1, -1, -1, -1},
                {3, 0, 0, 0, 0, 0, 0, 3, 4, 8, 65536, 65536, 8, 1, FixedPoint.parse("0.15"), 200, 50, 0, -1, 2, 3, -1},
                {2, 131072, 262144, 786432, 1638400, 786432, 524288, 3, 2, 4, FixedPoint.parse("0.9"), 65536, 3, 1,
                        FixedPoint.parse("0.6"), 500, 200, 0, 3, 0, -1, -1},
                {5, 327680, 327680, 327680, 1638400, 786432, 524288, 4, 0, 68, 98304, 98304, 8, 2,
                        FixedPoint.parse("0.3"), 1500, 0, 25, -1, -1, -1, -1},
                {8, 0, 0, 0, 0, 0, 4194304, 0, 0, 8, 65536, 65536, 0, 0, 65536, 0, 0, 60, -1, -1, -1, -1},
                {8, 0, 0, 0, 0, 0, 4194304, 0, 0, 0, 65536, 65536, 0, 0, 65536, 0, 0, 60, -1, -1, -1, -1},
                {3, 0, 0, 0, 0, 0, 0, 3, 4, 8, 65536, 65536, 8, 1, FixedPoint.parse("0.15"), 400, 75, 0, -1, 2, 3, -1},
                {4, 0, 0, 0, 0, 0, 0, 0, 0, 8, 65536, 65536, 0, 0, 65536, 0, 0, 0, -1, -1, -1, -1},
                {9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 65536, 65536, 0, 0, 65536, 0, 0, 0, -1, 31, -1, -1},
                {10, 0, 0, 0, 0, 0, 0, 0, 0, 8, FixedPoint.parse("0.8"), FixedPoint.parse("0.8"), 0, 0, 65536, 0, 0, 0,
                        -1, -1, -1, -1}};
        // Ten levels. For example, level 0 needs score 0, allows 100 health, drains at 2.25 and
        // lets a single update move at most 14.0 / 4 = 3.5.
        levelTable = new int[][]{
                {0, FixedPoint.parse("0.5"), FixedPoint.parse("0.4"), FixedPoint.parse("0.3"), 100, 917504,
                        FixedPoint.parse("2.25"), 150},
                {500, FixedPoint.parse("0.6"), FixedPoint.parse("0.5"), FixedPoint.parse("0.4"), 110, 983040,
                        FixedPoint.parse("2.75"), 200},
                {1500, FixedPoint.parse("0.7"), FixedPoint.parse("0.6"), FixedPoint.parse("0.5"), 120, 1048576,
                        FixedPoint.parse("3"), 250},
                {3000, FixedPoint.parse("0.8"), FixedPoint.parse("0.7"), FixedPoint.parse("0.6"), 130, 1114112,
                        FixedPoint.parse("3.5"), 280},
                {6000, FixedPoint.parse("0.9"), FixedPoint.parse("0.8"), FixedPoint.parse("0.7"), 140, 1179648,
                        FixedPoint.parse("4"), 315},
                {10000, FixedPoint.parse("1.0"), FixedPoint.parse("0.9"), FixedPoint.parse("0.8"), 150, 1179648,
                        FixedPoint.parse("4.75"), 350},
                {18000, FixedPoint.parse("1.1"), FixedPoint.parse("1.0"), FixedPoint.parse("0.9"), 160, 1245184,
                        FixedPoint.parse("6"), 385},
                {26000, FixedPoint.parse("1.2"), FixedPoint.parse("1.1"), FixedPoint.parse("1.0"), 170, 1310720,
                        FixedPoint.parse("7"), 450},
                {40000, FixedPoint.parse("1.3"), FixedPoint.parse("1.2"), FixedPoint.parse("1.0"), 180, 1376256,
                        FixedPoint.parse("8.25"), 525},
                {60000, FixedPoint.parse("1.4"), FixedPoint.parse("1.3"), FixedPoint.parse("1.0"), 200, 1441792,
                        FixedPoint.parse("10.5"), 600}};
        scoreSteps = new int[]{250, 500, 1000, 2250, 3500, 4500, 6000, 8000, 12500, 25000};
        center = new int[2];
        savedPos = new int[2];
        anchor = new int[2];
        unlocks = new int[25];
        scratch = new int[2];
        velocityNorm = new int[2];
        quad = new int[4];
        unitBody = new int[4];
        directions = new int[][]{{65536, 0}, {-65536, 0}, {0, -65536}, {0, 65536}};
        tmpNormal = new int[2];
        normal = new int[2];
    }

    /**
     * horizonY is ((height >> 1) - 92) << 12, negated. A height of 320 gives 68 << 12 = 278528, so
     * horizonY is -4.25. The << 12 makes one pixel 1/16 of a unit, as in computeBounds().
     */
    public Unit()
    {
        horizonY = -((Display.height >> 1) - 92 << 12);
        floorY = horizonY + 65536;
        dirty = false;
        removed = false;
        animator = new Animator();
        reset();
    }

    /**
     * Returns every per-instance field to its default but leaves the statics and the animator's
     * layer alone. spawn() does not call it, so fields spawn() skips, such as aiState for type 19,
     * keep the value they already had.
     */
    public final void reset()
    {
        category = 0;
        frozen = false;
        unitType = 0;
        mode = 0;
        linkIndex = -1;
        routeIndex = -1;
        linkRole = 0;
        tier = -1;
        modeTime = 0;
        position[0] = 0;
        position[1] = 0;
        velocity[0] = 0;
        velocity[1] = 0;
        for (int index = 0; index < 4; index++) {
            hitBox[index] = 0;
            bounds[index] = 0;
        }
        facingLeft = true;
        angle = 0;
        scale = 65536;
        curSpeed = 0;
        approachSpeed = 0;
        baseSpeed = 0;
        cooldown = 0;
        waitTimer = 0;
        bounceScale = 0;
        knockLimit = 3;
        speedScale = 65536;
        idleAnim = -1;
        stunCount = 0;
        // 6553600 is 100.0.
        health = 6553600;
        flipTimer = 0;
        flipPhase = 0;
        aiState = 0;
        offset[0] = 0;
        offset[1] = 0;
        wanderRateX = 0;
        wanderRateY = 0;
        wanderPhaseX = 0;
        wanderPhaseY = 0;
        partner = null;
        reach = 0;
        attackCooldown = 0;
        linkedFrom = null;
        linkedTo = null;
        bounceTimer = 0;
        landed = false;
    }

    /**
     * Flags the unit removed, after which update() and render() skip it. Type 18 is never removed
     * here. A unit holding a pool slot releases it, and a type 10 without one clears all renderer
     * routes instead.
     */
    private void kill()
    {
        if (unitType == 18) {
            return;
        }
        if (linkIndex != -1) {
            RaceGame.renderer.release(linkIndex);
        } else if (unitType == 10) {
            RaceGame.renderer.clearRoutes();
        }
        if (unitType >= 0) {
            // markX counts live units per type. spawn() adds one, this takes it back, and a count
            // below zero is only logged.
            game.markX[unitType]--;
            if (game.markX[unitType] < 0) {
                try {
                    throw new Exception();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        removed = true;
    }

    /**
     * Runs once per frame with Engine.frameBudget as the time step.
     */
    public final void update()
    {
        if (removed) {
            return;
        }
        if (category == 1) {
            // time drives the meter, the drain and the timers below; movement later uses a capped
            // step instead.
            int time = Engine.frameBudget;
            if (game.levelState != 2) {
                // Outside levelState 2 only the gauge is refreshed. It shows half of health in
                // whole units, rounded toward zero, so 100.0 shows 50.
                GameScreen.setSpeedLevel(health >> 1 < 0 ? -(-(health >> 1) >> 16) : health >> 1 >> 16);
            } else {
                // remember the last grounded position so a failed jump can return to it
                if (position[1] >= horizonY) {
                    // The snap happens on the first update in which the unit is back at or past
                    // the surface line after steerTo(), and savedPos keeps its value on that
                    // update.
                    if (steerBack) {
                        steerBack = false;
                        RaceGame.tileOffset[0] = 0;
                        RaceGame.tileOffset[1] = 0;
                        position[0] = savedPos[0];
                        position[1] = savedPos[1];
                    } else {
                        savedPos[0] = position[0];
                        savedPos[1] = position[1];
                    }
                }
                // In mode 2 or 3, a square of side headOffset·scale (1.8 at scale 0.5) is centred
                // on center and pushed 0.2 of the velocity ahead. It is tested against each
                // targetable hitBox, which is likewise pushed 0.2 of that unit's velocity ahead. A
                // touch starts attack mode 4, and a turn in mode 3 is first completed by flipping
                // facing.
                if (mode == 2 || mode == 3) {
                    int size = scale == 65536 ? headOffset
                            : ((headOffset ^ scale) & 0x8000000) != 0 ? -(int) ((long) -headOffset * scale >> 16)
                            : (int) ((long) headOffset * scale >> 16);
                    quad[0] = center[0] + (((sideOffset ^ velocity[0]) & 0x8000000) != 0
                            ? -(int) ((long) -sideOffset * velocity[0] >> 16)
                            : (int) ((long) sideOffset * velocity[0] >> 16)) - (size >> 1);
                    quad[1] = center[1] + (((sideOffset ^ velocity[1]) & 0x8000000) != 0
                            ? -(int) ((long) -sideOffset * velocity[1] >> 16)
                            : (int) ((long) sideOffset * velocity[1] >> 16)) - (size >> 1);
                    quad[2] = size;
                    quad[3] = size;
                    boolean touched = false;
                    for (int index = 0; index < game.activeCount; index++) {
                        Unit other;
                        if (!(other = game.activeObjects[index]).removed && other.isTargetable()) {
                            unitBody[0] = other.hitBox[0] + (((sideOffset ^ other.velocity[0]) & 0x8000000) != 0
                                    ? -(int) ((long) -sideOffset * other.velocity[0] >> 16)
                                    : (int) ((long) sideOffset * other.velocity[0] >> 16));
                            unitBody[1] = other.hitBox[1] + (((sideOffset ^ other.velocity[1]) & 0x8000000) != 0
                                    ? -(int) ((long) -sideOffset * other.velocity[1] >> 16)
                                    : (int) ((long) sideOffset * other.velocity[1] >> 16));
                            unitBody[2] = other.hitBox[2];
                            unitBody[3] = other.hitBox[3];
                            if (rectOverlaps(quad, unitBody)) {
                                touched = true;
                                break;
                            }
                        }
                    }
                    if (touched) {
                        if (mode == 3) {
                            facingLeft = !facingLeft;
                            speedScale = 65536;
                        }
                        setState(4);
                    }
                }
                // Holding fire or up keeps boost alive unless the meter ran dry during this hold.
                // startTimer() runs only on the first held frame, and releasing both buttons
                // clears boostDepleted for the next press.
                boolean pressed = false;
                if (!Engine.instance.firePressed && !Engine.instance.upPressed) {
                    boostDepleted = false;
                } else if (!boostDepleted) {
                    if (pauseTimer == 0) {
                        startTimer();
                    }
                    pauseTimer = 6553;
                    pressed = true;
                }
                if (pauseTimer > 0) {
                    blendLevel = boostMeter;
                    // blendLevel runs from mixRate (0.5) at the first level to 1.0 at the last, by
                    // levelProgress. glowLevel adds 0.25 and caps at 1.0 once blendLevel passes
                    // 0.75, so level 0 gives 0.5 and 0.75.
                    glowLevel = (blendLevel = FixedPoint.lerp(levelProgress, mixRate, 65536)) > 49152 ? 65536
                            : blendLevel + 16384;
                    // The meter drops by fillRate·time. Hitting zero ends boost and sets
                    // boostDepleted, which holds until the buttons are released.
                    if ((boostMeter -= ((fillRate ^ time) & 0x8000000) != 0 ? -(int) ((long) -fillRate * time >> 16)
                            : (int) ((long) fillRate * time >> 16)) <= 0) {
                        boostMeter = 0;
                        boostDepleted = true;
                        pauseTimer = 0;
                    }
                    // After release, pauseTimer runs out its last 0.1 before stopTimer() ends
                    // boost.
                    if (!pressed && (pauseTimer -= time) < 0) {
                        stopTimer();
                    }
                } else {
                    blendLevel = 0;
                    glowLevel = 0;
                    // With boost off the meter refills by drainRate·time, up to 1.0. It does not
                    // refill while boostDepleted is set, that is, while a button is still held
                    // after the meter ran dry.
                    if (boostMeter < 65536 && !boostDepleted
                            && (boostMeter += ((drainRate ^ time) & 0x8000000) != 0
                            ? -(int) ((long) -drainRate * time >> 16)
                            : (int) ((long) drainRate * time >> 16)) > 65536) {
                        boostMeter = 65536;
                    }
                }
                // Health drains at levelTable column 6, plus cellScale while boostTime lasts, and
                // only three quarters of speed·time is taken. At level 0 (2.25) with time 3276,
                // the drain is 7371 and 5529 is removed. At zero, health is clamped and mode 7
                // starts once.
                int speed = levelTable[levelIndex][6];
                if (boostTime > 0) {
                    speed += cellScale;
                    boostTime = 0 > boostTime - time ? 0 : boostTime - time;
                }
                int drain = ((speed ^ time) & 0x8000000) != 0 ? -(int) ((long) -speed * time >> 16)
                        : (int) ((long) speed * time >> 16);
                health -= drain - (drain >> 2);
                if (health <= 0) {
                    health = 0;
                    if (mode != 7) {
                        setState(7);
                    }
                }
                GameScreen.setSpeedLevel(health >> 1 < 0 ? -(-(health >> 1) >> 16) : health >> 1 >> 16);
                if (boostTime > 0) {
                    int phase;
                    if (FixedPoint.sin((phase = (int) (((long) boostTime << 16) / cellDivisor) << 2) << 8 & 0xffffff)
                            < 0) {
                        FixedPoint.sin(phase << 8 & 0xffffff);
                    } else {
                        FixedPoint.sin(phase << 8 & 0xffffff);
                    }
                } else if (recoverTimer > 0) {
                    recoverTimer = 0 > recoverTimer - time ? 0 : recoverTimer - time;
                }
                // Pending combo hits survive only while the unit is in attack mode 4 or combo mode
                // 9.
                if (pendingHits > 0 && mode != 4 && mode != 9) {
                    pendingHits = 0;
                }
                Engine.game.setScore(game.score);
                // The combo gauge shows boostMeter as a whole percentage: 32768 × 100 >> 16 = 50.
                GameScreen.setComboCount(boostMeter * 100 < 0 ? -(-(boostMeter * 100) >> 16) : boostMeter * 100 >> 16);
                // When comboTimer runs out, game.resetCombo() ends the combo.
                game.comboTimer -= time;
                if (game.comboTimer <= 0) {
                    game.resetCombo();
                }
                hintTimer = 0 > hintTimer - time ? 0 : hintTimer - time;
            }
        } else {
            // Every other unit: attackCooldown counts down, then the aiState branch steers it.
            if (attackCooldown > 0) {
                attackCooldown = attackCooldown - Engine.frameBudget > 0 ? attackCooldown - Engine.frameBudget : 0;
            }
            switch (aiState) {
                case 1:
                    switch (unitType) {
                        // Type 10 bobs 0.2 around its home y and dodges once the controlled unit
                        // is within 10 horizontally and 2 vertically.
                        case 10:
                        {
                            int wave;
                            int lift = (((wave = FixedPoint.sin(wanderPhaseY)) ^ waveRate) & 0x8000000) != 0
                                    ? -(int) ((long) -wave * waveRate >> 16) : (int) ((long) wave * waveRate >> 16);
                            position[1] = offset[1] + lift;
                            wanderPhaseY += ((waveStep ^ Engine.frameBudget) & 0x8000000) != 0
                                    ? -(int) ((long) -waveStep * Engine.frameBudget >> 16)
                                    : (int) ((long) waveStep * Engine.frameBudget >> 16);
                            wanderPhaseY &= 0xffffff;
                            int rangeX = hitRangeX;
                            int rangeY = hitRangeY;
                            int dx = position[0] - RaceGame.player.position[0];
                            int dy = position[1] - RaceGame.player.position[1];
                            if ((dx < 0 ? -dx : dx) < rangeX && (dy < 0 ? -dy : dy) < rangeY) {
                                dodge();
                            }
                            break;
                        }
                        case 11:
                        {
                            int wave;
                            // Type 11 bobs 0.5 around its home y, with no reaction.
                            int lift = (((wave = FixedPoint.sin(wanderPhaseY)) ^ swayRate) & 0x8000000) != 0
                                    ? -(int) ((long) -wave * swayRate >> 16) : (int) ((long) wave * swayRate >> 16);
                            position[1] = offset[1] + lift;
                            wanderPhaseY += ((swayStep ^ Engine.frameBudget) & 0x8000000) != 0
                                    ? -(int) ((long) -swayStep * Engine.frameBudget >> 16)
                                    : (int) ((long) swayStep * Engine.frameBudget >> 16);
                            wanderPhaseY &= 0xffffff;
                            break;
                        }
                        case 15:
                        case 22:
                        {
                            int wave;
                            // Types 15 and 22 bob 0.25 and tilt a quarter turn out of phase with
                            // the bob. flapSway of 2.0 gives at most 131072 angle units, under 3
                            // degrees.
                            int lift = (((wave = FixedPoint.sin(wanderPhaseY)) ^ flapRate) & 0x8000000) != 0
                                    ? -(int) ((long) -wave * flapRate >> 16) : (int) ((long) wave * flapRate >> 16);
                            position[1] = offset[1] + lift;
                            int tilt = FixedPoint.sin(wanderPhaseY + 4194304 & 0xffffff);
                            angle = -(((tilt ^ flapSway) & 0x8000000) != 0 ? -(int) ((long) -tilt * flapSway >> 16)
                                    : (int) ((long) tilt * flapSway >> 16));
                            angle &= 0xffffff;
                            wanderPhaseY += ((fallRate ^ Engine.frameBudget) & 0x8000000) != 0
                                    ? -(int) ((long) -fallRate * Engine.frameBudget >> 16)
                                    : (int) ((long) fallRate * Engine.frameBudget >> 16);
                            wanderPhaseY &= 0xffffff;
                            if (bounceTimer > 0) {
                                // bounce the unit back down after the player landed on it
                                int bounce = FixedPoint.sin(65536 - bounceTimer << 7);
                                int amount = ((dropFactor ^ bounceAmount) & 0x8000000) != 0
                                        ? -(int) ((long) -dropFactor * bounceAmount >> 16)
                                        : (int) ((long) dropFactor * bounceAmount >> 16);
                                // The phase (1.0 - bounceTimer) << 7 runs from 0 to a half turn as
                                // bounceTimer drains at fadeRate, so the shift peaks at
                                // bounceAmount·dropFactor halfway and returns. position[1] was
                                // just rebuilt from offset[1], so the shift does not pile up.
                                position[1] -= ((bounce ^ amount) & 0x8000000) != 0
                                        ? -(int) ((long) -bounce * amount >> 16) : (int) ((long) bounce * amount >> 16);
                                bounceTimer -= ((fadeRate ^ Engine.frameBudget) & 0x8000000) != 0
                                        ? -(int) ((long) -fadeRate * Engine.frameBudget >> 16)
                                        : (int) ((long) fadeRate * Engine.frameBudget >> 16);
                                bounceTimer = bounceTimer > 0 ? bounceTimer : 0;
                            }
                            break;
                        }
                        // A carried type 21 fires mode 16 whenever attackCooldown allows, then
                        // waits 2.0. Between shots, while in mode 1, it turns to face the
                        // controlled unit.
                        case 21:
                            if (linkRole == 2) {
                                if (attackCooldown == 0) {
                                    attackCooldown = 131072;
                                    setState(16);
                                } else if (mode == 1) {
                                    facingLeft = RaceGame.player.position[0] < position[0];
                                }
                            }
                            break;
                        // Type 24 bobs 0.5 and tilts up to 4.0 angle units, with the same scheme
                        // as types 15 and 22.
                        case 24:
                        {
                            int wave;
                            int lift = (((wave = FixedPoint.sin(wanderPhaseY)) ^ spinRate) & 0x8000000) != 0
                                    ? -(int) ((long) -wave * spinRate >> 16) : (int) ((long) wave * spinRate >> 16);
                            position[1] = offset[1] + lift;
                            int tilt = FixedPoint.sin(wanderPhaseY + 4194304 & 0xffffff);
                            angle = -(((tilt ^ spinSway) & 0x8000000) != 0 ? -(int) ((long) -tilt * spinSway >> 16)
                                    : (int) ((long) tilt * spinSway >> 16));
                            angle &= 0xffffff;
                            wanderPhaseY += ((spinStep ^ Engine.frameBudget) & 0x8000000) != 0
                                    ? -(int) ((long) -spinStep * Engine.frameBudget >> 16)
                                    : (int) ((long) spinStep * Engine.frameBudget >> 16);
                            wanderPhaseY &= 0xffffff;
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 2:
                    if (routeIndex != -1) {
                        // follow the route's motion path, scaled by the route amplitude
                        int time = Engine.frameBudget;
                        // route[1] picks a motion path, route[2..3] give its centre and route[5]
                        // its amplitude. The path's columns 2 and 3 stretch the amplitude into X
                        // and Y radii, and columns 6 and 7 set the rates of phaseB and phaseA.
                        // moveTo() then steers toward the point rather than jumping to it.
                        int[] route = RaceGame.renderer.routes[routeIndex];
                        int[] path = Sprites.motionPaths[route[1]];
                        int baseX = route[2];
                        int baseY = route[3];
                        int wave = FixedPoint.sin(phaseA);
                        int amplitude = route[5];
                        int scaled = ((wave ^ amplitude) & 0x8000000) != 0 ? -(int) ((long) -wave * amplitude >> 16)
                                : (int) ((long) wave * amplitude >> 16);
                        int radiusX = ((scaled ^ path[2]) & 0x8000000) != 0 ? -(int) ((long) -scaled * path[2] >> 16)
                                : (int) ((long) scaled * path[2] >> 16);
                        int radiusY = ((scaled ^ path[3]) & 0x8000000) != 0 ? -(int) ((long) -scaled * path[3] >> 16)
                                : (int) ((long) scaled * path[3] >> 16);
                        int cos = FixedPoint.sin(phaseB + 4194304);
                        int sin = FixedPoint.sin(phaseB);
                        int targetX = baseX + (((radiusX ^ cos) & 0x8000000) != 0
                                ? -(int) ((long) -radiusX * cos >> 16) : (int) ((long) radiusX * cos >> 16));
                        int targetY = baseY + (((radiusY ^ sin) & 0x8000000) != 0
                                ? -(int) ((long) -radiusY * sin >> 16) : (int) ((long) radiusY * sin >> 16));
                        int angleRate = path[6];
                        int phaseRate = path[7];
                        phaseB = phaseB + (((angleRate ^ time) & 0x8000000) != 0
                                ? -(int) ((long) -angleRate * time >> 16)
                                : (int) ((long) angleRate * time >> 16)) & 0xffffff;
                        phaseA = phaseA + (((phaseRate ^ time) & 0x8000000) != 0
                                ? -(int) ((long) -phaseRate * time >> 16)
                                : (int) ((long) phaseRate * time >> 16)) & 0xffffff;
                        moveTo(targetX, targetY);
                    } else {
                        wander();
                    }
                    // updateAi() runs after steering, so a reaction it triggers moves the unit
                    // from the next update on.
                    updateAi();
                    break;
                // aiState 3 does nothing beyond logging a missing partner.
                case 3:
                    if (partner == null) {
                        try {
                            throw new Exception();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 4:
                {
                    // The target is this position pushed a further (position - partner) away, so
                    // the unit heads straight away from partner at curSpeed.
                    int dx = position[0] - partner.position[0];
                    int dy = position[1] - partner.position[1];
                    int targetX = position[0] + dx;
                    int targetY;
                    // y is kept at floorY or more unless flag bit 1 or 8 is set.
                    if ((targetY = position[1] + dy) < floorY && (unitTypes[unitType][9] & 9) == 0) {
                        targetY = floorY;
                    }
                    moveTo(targetX, targetY);
                    // While partner stays within reach on both axes, waitTimer (1.0 from chase())
                    // runs down, then the unit wanders with a 2.0 cooldown before updateAi() may
                    // react again. Once partner is out of reach, wandering resumes at once.
                    if ((dx < 0 ? -dx : dx) <= reach && (dy < 0 ? -dy : dy) <= reach) {
                        waitTimer -= Engine.frameBudget;
                        if (waitTimer <= 0) {
                            waitTimer = 0;
                            cooldown = 131072;
                            setIdle();
                        }
                        break;
                    }
                    setIdle();
                    break;
                }
                // aiState 6 is a carrier knocked free by updateDocking(). It keeps its horizontal
                // throw only during mode 8.
                case 6:
                    if (mode != 8) {
                        velocity[0] = 0;
                    }
                    break;
                case 7:
                    // aiState 7 wanders at the reduced speed set by updateAi(). When the 3.0
                    // stunCount from the end of mode 10 runs out, the unit starts fleeing.
                    wander();
                    if (stunCount > 0) {
                        stunCount -= Engine.frameBudget;
                        if (stunCount <= 0) {
                            stunCount = 0;
                            speedScale = 65536;
                            chase(RaceGame.player, chaseRange);
                        }
                    }
                    break;
                case 9:
                {
                    // aiState 9 steers straight at the controlled unit while charge mode 13 lasts,
                    // then rests for 1.0.
                    if (mode != 13) {
                        cooldown = 65536;
                        waitTimer = 0;
                        setIdle();
                        break;
                    }
                    int[] target = RaceGame.player.position;
                    moveTo(target[0], target[1]);
                    break;
                }
                // aiState 10 only waits for mode 14 to end, then rests for 1.0.
                case 10:
                    if (mode != 14) {
                        cooldown = 65536;
                        waitTimer = 0;
                        setIdle();
                    }
                    break;
                case 11:
                    switch (unitType) {
                        case 19:
                        {
                            // Type 19 after applyKnockback(): at or above the surface line it
                            // gains 20.0·time of y speed and spins two turns per unit time. Past
                            // the line it eases toward a y speed of 4.0 with no x speed, at 16.0
                            // per unit time, and spins half a turn per unit time.
                            int time = Engine.frameBudget;
                            if (position[1] <= horizonY) {
                                velocity[1] += ((0x140000 ^ time) & 0x8000000) != 0 ? -(int) (-1310720L * time >> 16)
                                        : (int) (1310720L * time >> 16);
                                angle -= ((0x2000000 ^ time) & 0x8000000) != 0 ? -(int) (-33554432L * time >> 16)
                                        : (int) (33554432L * time >> 16);
                                angle &= 0xffffff;
                                break;
                            }
                            int step = ((0x100000 ^ time) & 0x8000000) != 0 ? -(int) (-1048576L * time >> 16)
                                    : (int) (1048576L * time >> 16);
                            velocity[0] = RaceGame.approach(velocity[0], 0, step);
                            velocity[1] = RaceGame.approach(velocity[1], 262144, step);
                            angle -= ((0x800000 ^ time) & 0x8000000) != 0 ? -(int) (-8388608L * time >> 16)
                                    : (int) (8388608L * time >> 16);
                            angle &= 0xffffff;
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

        // modeTime advances before the mode checks, so timed checks such as the one in mode 17
        // include this update.
        modeTime += Engine.frameBudget;
        switch (mode) {
            case 2:
                // Type 14 in mode 2 alternates on frame events: animation 13 for five wraps, then
                // animation 2 for two wraps, starting from the 2 that setState(2) put in
                // flipTimer.
                if (unitType == 14 && hasFrameEvent()) {
                    flipTimer--;
                    if (flipTimer <= 0) {
                        if (flipPhase == 0) {
                            setAnimation(13, true, false);
                            flipPhase = 1;
                            flipTimer = 5;
                        } else {
                            setAnimation(2, true, false);
                            flipPhase = 0;
                            flipTimer = 2;
                        }
                    }
                }
                if (category == 3 && (position[1] - horizonY < 0 ? -(position[1] - horizonY) : position[1] - horizonY)
                        < 131072 && RaceGame.randomInRange(0, 100) < 25) {
                    RaceGame.randomBool();
                }
                break;
            case 3:
                // The turn ends by flipping facing. Category 3 units that are fleeing go to mode
                // 12, and all others go to mode 2.
                if (isAnimationFinished()) {
                    facingLeft = !facingLeft;
                    speedScale = 65536;
                    if (category == 3 && aiState == 4) {
                        setState(12);
                        break;
                    }
                    setState(2);
                }
                break;
            case 4:
                // With hits still pending, the setState(9) inside tryAttack() or on the next line
                // would reset blinkCount to 0. It is saved and restored so the combo count carries
                // on.
                if (isAnimationFinished()) {
                    if (pendingHits > 0) {
                        speedScale = 65536;
                        int savedBlink = blinkCount;
                        tryAttack();
                        setState(9);
                        blinkCount = savedBlink;
                        break;
                    }
                    tryAttack();
                }
                break;
            case 6:
                // The hurt animation ends by clearing the shared tile offset and returning to mode
                // 2.
                if (isAnimationFinished()) {
                    RaceGame.tileOffset[0] = 0;
                    RaceGame.tileOffset[1] = 0;
                    setState(2);
                }
                break;
            case 7:
            {
                // For the controlled unit, mode 7 ends the run: when its animation finishes during
                // levelState 2, game.setState(3) is called.
                if (category == 1) {
                    if (game.levelState == 2 && isAnimationFinished()) {
                        game.setState(3);
                    }
                    break;
                }
                int dropMode;
                if ((dropMode = unitTypes[unitType][7]) == 3) {
                    // held units drift back into place in front of the player
                    int offsetX = offset[0];
                    int offsetY = offset[1];
                    int step = ((steerStep ^ Engine.frameBudget) & 0x8000000) != 0
                            ? -(int) ((long) -steerStep * Engine.frameBudget >> 16)
                            : (int) ((long) steerStep * Engine.frameBudget >> 16);
                    int limitX = (clampX & 0x8000000) != 0 ? -(int) ((long) -clampX >> 16) : (int) ((long) clampX >> 16);
                    int limitY = (clampY & 0x8000000) != 0 ? -(int) ((long) -clampY >> 16) : (int) ((long) clampY >> 16);
                    if (offsetX < -limitX) {
                        offset[0] = RaceGame.approach(offsetX, -limitX, step);
                    } else if (offsetX > limitX) {
                        offset[0] = RaceGame.approach(offsetX, limitX, step);
                    }
                    if (offsetY < -limitY) {
                        offset[1] = RaceGame.approach(offsetY, -limitY, step);
                    } else if (offsetY > limitY) {
                        offset[1] = RaceGame.approach(offsetY, limitY, step);
                    }
                    // After wanderTime (0.25) in mode 7, the offset drifts against the controlled
                    // unit's horizontal motion by wanderStep shifted down 16 bits per unit time.
                    if (modeTime > wanderTime) {
                        int drift = (wanderStep & 0x8000000) != 0 ? -(int) ((long) -wanderStep >> 16)
                                : (int) ((long) wanderStep >> 16);
                        int push = RaceGame.player.velocity[0] < 0 ? drift : -drift;
                        offset[0] += ((push ^ Engine.frameBudget) & 0x8000000) != 0
                                ? -(int) ((long) -push * Engine.frameBudget >> 16)
                                : (int) ((long) push * Engine.frameBudget >> 16);
                    }
                    // The held unit is placed from center, which computeHeading() refreshes every
                    // update.
                    position[0] = center[0] + offset[0];
                    position[1] = center[1] + offset[1];
                    // While the controlled unit turns (mode 3), the held unit freezes, which stops
                    // its animation and hides it in render().
                    if (RaceGame.player.mode == 3) {
                        frozen = true;
                    }
                }
                int playerMode;
                // A caught unit waits while more combo hits are pending than blinkCount has
                // counted and the controlled unit is still in mode 4 or 9. Otherwise type 13 flies
                // off at 4.0 toward -y in mode 17, and every other type is removed.
                boolean playerIdle = (playerMode = RaceGame.player.mode) != 4 && playerMode != 9;
                if (pendingHits > blinkCount && !playerIdle) {
                    if (pendingHits - blinkCount == 1 && RaceGame.player.mode == 9 && dropMode == 3 && unitType != 13) {
                    }
                    break;
                }
                if (unitType == 13) {
                    setState(17);
                    velocity[0] = 0;
                    velocity[1] = -262144;
                    break;
                }
                kill();
                break;
            }
            case 17:
                // Mode 17 removes the unit after flashTime (3.0) and falls through into the mode 8
                // check. Its animation was set looping, which never sets the finished flag, so the
                // timer ends it whenever that animation exists.
                if (modeTime > flashTime) {
                    kill();
                }
            case 8:
                // Mode 8 ends with the unit at rest 1.0 (OFFSET) past the surface line, back in
                // mode 2.
                if (isAnimationFinished()) {
                    position[1] = horizonY + OFFSET;
                    velocity[0] = 0;
                    velocity[1] = 0;
                    setState(2);
                }
                break;
            case 9:
                // Example with pendingHits 4: the second wrap makes blinkCount 2, 2 % 3 is 2 and 4
                // > 3, so one hit is spent (3 left) and a new attack starts. Back in mode 9, the
                // next wrap makes blinkCount 3, which meets pendingHits and ends the combo.
                if (hasFrameEvent()) {
                    if (++blinkCount % 3 == 2 && pendingHits > blinkCount + 1) {
                        pendingHits--;
                        setState(4);
                    }
                    if (blinkCount >= pendingHits) {
                        pendingHits = 0;
                        speedScale = 65536;
                        setState(2);
                    }
                }
                break;
            case 10:
                // The end of mode 10 leaves a 3.0 stun that aiState 7 counts down.
                if (isAnimationFinished()) {
                    stunCount = 196608;
                    setState(2);
                }
                break;
            case 12:
                if (category == 3 && (position[1] - horizonY < 0 ? -(position[1] - horizonY) : position[1] - horizonY)
                        < 131072 && RaceGame.randomInRange(0, 100) < 25) {
                    RaceGame.randomBool();
                }
                break;
            case 13:
                // When a charge ends, contact with the controlled unit is checked once, and the
                // unit keeps moving in its current direction at 4.0.
                if (isAnimationFinished()) {
                    checkContactHit();
                    FixedMath.normalize(velocity, velocity);
                    velocity[0] = ((velocity[0] ^ 0x40000) & 0x8000000) != 0 ? -(int) (-velocity[0] * 262144L >> 16)
                            : (int) (velocity[0] * 262144L >> 16);
                    velocity[1] = ((velocity[1] ^ 0x40000) & 0x8000000) != 0 ? -(int) (-velocity[1] * 262144L >> 16)
                            : (int) (velocity[1] * 262144L >> 16);
                    setState(2);
                }
                break;
            case 14:
                if (isAnimationFinished()) {
                    checkContactHit();
                    setState(2);
                }
                break;
            case 15:
                if (isAnimationFinished()) {
                    setState(2);
                }
                break;
            case 16:
                // Mode 16 plays Sprites.playDeath once after 0.75 of mode time, then returns to
                // mode 1 when its animation ends.
                if (phaseFlag == 1 && modeTime > 49152) {
                    phaseFlag = 0;
                    Sprites.playDeath(this);
                }
                if (isAnimationFinished()) {
                    setState(1);
                }
                break;
            default:
                break;
        }

        // advance the animation
        if (!frozen) {
            // Animation time is frameBudget scaled by speedScale, and doubled again for the
            // controlled unit while boosting.
            int delta = Engine.frameBudget;
            if (speedScale != 65536) {
                delta = ((delta ^ speedScale) & 0x8000000) != 0 ? -(int) ((long) -delta * speedScale >> 16)
                        : (int) ((long) delta * speedScale >> 16);
            }
            if (category == 1 && blendLevel > 0) {
                delta <<= 1;
            }
            Animator anim = animator;
            // Wrap flag 8 lasts one update. It is cleared only after this update's mode checks
            // have read it and set again below on a new wrap, so hasFrameEvent() reports the
            // previous update's advance.
            anim.flags &= ~8;
            // Flag 0x10 (finished) or 0x20 (pinned by setFrame()) stops advancing.
            if (anim.layer != null && (anim.flags & 0x30) == 0) {
                anim.elapsed += delta;
                if (anim.elapsed >= anim.frameTime) {
                    anim.elapsed -= anim.frameTime;
                    // At most one frame is advanced per update; time beyond a second frame is
                    // dropped.
                    if (anim.elapsed >= anim.frameTime) {
                        anim.elapsed = 0;
                    }
                    // Backward play only happens in ping-pong. At frame -1 it turns forward at
                    // frame 1 and raises the wrap flag, so four frames run 0,1,2,3,2,1,0,1 with
                    // one flag per full cycle.
                    if ((anim.flags & 1) != 0) {
                        anim.frame--;
                        if (anim.frame < 0) {
                            if ((anim.flags & 4) != 0) {
                                anim.frame += 2;
                                anim.flags &= ~1;
                                anim.flags |= 8;
                            } else if ((anim.flags & 2) != 0) {
                                anim.frame = anim.layer.frameCount - 1;
                                anim.flags |= 8;
                            } else {
                                anim.frame = 0;
                                anim.flags |= 0x10;
                            }
                        }
                    } else {
                        // Forward play: ping-pong turns back at the end without a flag, a loop
                        // restarts at 0 and raises one, and anything else stops on its last frame
                        // marked finished.
                        anim.frame++;
                        if (anim.frame >= anim.layer.frameCount) {
                            if ((anim.flags & 4) != 0) {
                                anim.frame -= 2;
                                anim.flags |= 1;
                            } else if ((anim.flags & 2) != 0) {
                                anim.frame = 0;
                                anim.flags |= 8;
                            } else {
                                anim.frame = anim.layer.frameCount - 1;
                                anim.flags |= 0x10;
                            }
                        }
                    }
                }
            }
        }

        // movement and collision
        int frameTime;
        // Movement uses frame time capped at 0.1 (6553), so a 0.2 frame moves as far as a 0.1
        // frame.
        int step = (frameTime = Engine.frameBudget) < 6553 ? frameTime : 6553;
        // scratch keeps the pre-move position for the surface crossing test and as the origin that
        // reflect() and steerTo() restart from.
        scratch[0] = position[0];
        scratch[1] = position[1];
        // start is a separate copy for the jump test at the end of the checks, because scratch is
        // handed to the viewport tests, reflect() and steerTo() in between.
        int[] start = new int[2];
        start[0] = position[0];
        start[1] = position[1];
        position[0] += ((velocity[0] ^ step) & 0x8000000) != 0 ? -(int) ((long) -velocity[0] * step >> 16)
                : (int) ((long) velocity[0] * step >> 16);
        position[1] += ((velocity[1] ^ step) & 0x8000000) != 0 ? -(int) ((long) -velocity[1] * step >> 16)
                : (int) ((long) velocity[1] * step >> 16);
        // bounceScale loses step per update and stops at 0. From 1.0 that takes at least 10
        // updates, during which moveTo() leans on the existing velocity.
        bounceScale = 0 > bounceScale
                - (((step ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -step << 16 >> 16) : (int) ((long) step << 16 >> 16))
                ? 0
                : bounceScale
                - (((step ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -step << 16 >> 16) : (int) ((long) step << 16 >> 16));
        // Flag 8 ignores both the surface clamp and walls. A non-player unit in mode 7 ignores the
        // surface too, so caught units can cross it.
        boolean passThrough = (unitTypes[unitType][9] & 8) != 0;
        boolean skipGround = passThrough;
        if (category != 1 && mode == 7) {
            skipGround = true;
        }
        // The controlled unit is clamped only while landTimer runs. Crossing the line from the
        // smaller-y side starts a 0.5 window, a strong bounce (bounceScale above 0.75) cancels it,
        // and otherwise the unit moves freely on either side.
        if (category == 1) {
            if (bounceScale > 49152) {
                landTimer = 0;
                RaceGame.tileOffset[0] = 0;
                RaceGame.tileOffset[1] = 0;
            }
            if (landTimer > 0) {
                landTimer = (landTimer -= step) > 0 ? landTimer : 0;
            } else if (scratch[1] < horizonY) {
                skipGround = true;
                if (position[1] >= horizonY) {
                    landTimer = 32768;
                    if (velocity[1] <= 655360) {
                    }
                }
            } else {
                skipGround = true;
            }
            int height;
            // game.limit records the greatest height above the surface line reached during
            // levelState 2.
            if (game.levelState == 2 && (height = horizonY - position[1]) > 0 && height > game.limit) {
                game.limit = height;
            }
        }
        boolean crossedGround = false;
        // Clamping stops y speed. For the controlled unit outside boost it rearms a 0.25 landing
        // window; for others it records a crossing from the far side, which is bounced below.
        if (position[1] < horizonY && !skipGround) {
            position[1] = horizonY;
            velocity[1] = 0;
            if (category == 1) {
                if (blendLevel == 0) {
                    landTimer = 16384;
                }
            } else if (scratch[1] > horizonY) {
                crossedGround = true;
            }
        }
        if (linkRole == 2) {
            // A carried unit is pinned to partner at its stored offset, shifted in y by
            // sin(partner.angle)·offset[0] so it swings with the carrier's tilt. This overrides
            // the integration above.
            int lift = ((FixedPoint.sin(partner.angle) ^ offset[0]) & 0x8000000) != 0
                    ? -(int) ((long) -FixedPoint.sin(partner.angle) * offset[0] >> 16)
                    : (int) ((long) FixedPoint.sin(partner.angle) * offset[0] >> 16);
            position[0] = offset[0] + partner.position[0];
            position[1] = offset[1] + partner.position[1] + lift;
        }
        // Walls are tested for ordinary units. Flag 8 or any link skips them, category 8 is always
        // tested, and the controlled unit skips them while in mode 7 or flying back.
        boolean collide = true;
        if (passThrough || linkRole != 0) {
            collide = false;
        }
        if (category == 8) {
            collide = true;
        }
        if (category == 1 && mode == 7) {
            collide = false;
        }
        if (category == 1 && steerBack) {
            collide = false;
        }
        boolean blocked = false;
        boolean sized = (unitTypes[unitType][9] & 0x40) != 0;
        if (collide) {
            Viewport hud = GameScreen.hud;
            // Flag 0x40 units test a box a quarter the size of bounds along the move from scratch
            // to position; others test only the path.
            if (sized) {
                if (!hud.clearBox(scratch, position, bounds[2] >> 2, bounds[3] >> 2)) {
                    blocked = true;
                    // The controlled unit hitting a wall above the surface line is sent back to
                    // savedPos by steerTo(), with the hint shown at most once per 1.0. Any other
                    // blocked move bounces off Viewport.normalUp from the pre-move position.
                    if (scratch[1] < horizonY && category == 1) {
                        if (hintTimer == 0) {
                            GameScreen.addStackedText(Engine.instance.getString(100), -49088);
                            hintTimer = 65536;
                        }
                        steerTo(scratch);
                    } else {
                        reflect(Viewport.normalUp, scratch);
                    }
                }
            } else if (!hud.clearPath(scratch, position)) {
                blocked = true;
                reflect(Viewport.normalUp, scratch);
            }
        }
        // A non-player unit that crossed the line from the far side is bounced against
        // directions[2], the (0, -1) vector.
        if (crossedGround) {
            reflect(directions[2], scratch);
        }
        // Once knockLimit reaches 0, only reset() raises it again; blocked updates leave it
        // unchanged.
        if (!blocked && knockLimit > 0) {
            knockLimit--;
        }
        // hitBox follows the current frame, while bounds keeps its frame-0 size and is only
        // recentred here.
        computeBounds(hitBox);
        int boundsW = bounds[2];
        int boundsH = bounds[3];
        bounds[0] = position[0] - (boundsW >> 1);
        bounds[1] = position[1] - (boundsH >> 1);
        // Contact checks by category. A projectile (category 8) blocked by a wall is removed
        // without a hit test.
        checks: {
            if (category == 4) {
                updateDocking();
            } else if (category == 7) {
                checkHitPlayer();
            } else if (category == 8) {
                if (blocked) {
                    kill();
                    break checks;
                }
                checkProjectileHit();
            } else if (unitType == 5) {
                checkEdgeHit();
            }
            if (category == 1) {
                computeHeading();
            }
            if (category == 1) {
                // cancel moves that jump too far in one frame
                long deltaX = position[0] - start[0];
                long deltaY = position[1] - start[1];
                if (deltaX < 0L) {
                    deltaX = -deltaX;
                }
                if (deltaY < 0L) {
                    deltaY = -deltaY;
                }
                // At level 0, column 5 is 14.0, so a move over 3.5 on either axis in one update is
                // undone and the unit stopped.
                int maxStep = levelTable[levelIndex][5] >> 2;
                if (deltaX > maxStep) {
                    position[0] = start[0];
                    position[1] = start[1];
                    velocity[0] = 0;
                    velocity[1] = 0;
                }
                if (deltaY > maxStep) {
                    position[0] = start[0];
                    position[1] = start[1];
                    velocity[0] = 0;
                    velocity[1] = 0;
                }
                if (position[0] == 0) {
                    position[0] = 100000;
                }
                if (position[1] == 0) {
                    position[1] = 100000;
                }
            }
        }

        // remove units that left the camera area
        if (category != 1) {
            // Carriers, and holders that a freed unit still points at, are never removed here;
            // removal of their partner takes them along.
            if (linkRole == 1 || linkedFrom != null) {
                return;
            }
            boolean offscreen = false;
            // Without a pool slot, the unit goes when its position leaves cameraBounds. With a
            // slot, it goes when the slot is not active (isSlotActive != 1) and its hitBox no
            // longer overlaps cameraBounds.
            if (linkIndex == -1) {
                if (!containsPoint(position[0], position[1], game.cameraBounds)) {
                    offscreen = true;
                }
            } else if (RaceGame.renderer.isSlotActive(linkIndex) != 1 && !overlapsBox(game.cameraBounds)) {
                offscreen = true;
            }
            if (offscreen) {
                // A unit in mode 17 keeps its slot through removal.
                if (linkIndex != -1 && mode != 17) {
                    RaceGame.renderer.freeSlot(linkIndex);
                }
                // Removing a carried unit also removes its carrier, and removing a knocked-free
                // unit removes its former holder.
                if (linkRole == 2) {
                    if (partner == null) {
                        try {
                            throw new Exception();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    partner.kill();
                } else if (linkedTo != null) {
                    linkedTo.linkedFrom = null;
                    linkedTo.kill();
                }
                kill();
            }
        }
    }

    /**
     * Draws the current frame centred on the unit. It is culled against game.viewBounds using the
     * hitBox from the last update, and removed or frozen units are skipped.
     */
    public final void render(Graphics graphics)
    {
        if (!removed && !frozen) {
            if (!overlapsBox(game.viewBounds)) {
                return;
            }
            // Viewport.copy() fills scratch from position before it is read as the draw point.
            Viewport.copy(scratch, position);
            // The frame is mirrored exactly when the unit faces right; type 14 inverts that.
            animator.mirrored = !facingLeft;
            if (unitType == 14) {
                animator.mirrored = !animator.mirrored;
            }
            animator.angle = angle;
            animator.scale = scale;
            Animator anim = animator;
            int x = scratch[0];
            int y = scratch[1];
            short width = anim.layer.imageWidth(anim.frame);
            short height = anim.layer.imageHeight(anim.frame);
            int left = x - (width >> 1);
            int top = y - (height >> 1);
            // A unit with no angle and scale 1.0 takes the plain draw; a scale other than 1.0 with
            // no angle uses drawScaled().
            if (anim.angle == 0 && anim.scale == 65536) {
                anim.layer.draw(graphics, anim.frame, left, top, anim.mirrored ? 2 : 0);
                return;
            }
            if (anim.angle == 0) {
                anim.layer.drawScaled(graphics, anim.frame, left, top, anim.mirrored ? 2 : 0);
                return;
            }
            anim.layer.draw(graphics, anim.frame, left, top, anim.mirrored ? 2 : 0);
        }
    }

    /**
     * Makes this unit the controlled one (category 1, type 0) and resets every static of the run:
     * level 0, a full boost meter, combo, timers, score steps and unlocks.
     */
    public final void startLevel()
    {
        category = 1;
        center[0] = 0;
        center[1] = 0;
        savedPos[0] = 0;
        savedPos[1] = 0;
        anchor[0] = 0;
        anchor[1] = 0;
        blinkCount = 0;
        pendingHits = 0;
        levelIndex = 0;
        levelProgress = 0;
        pauseTimer = 0;
        boostMeter = 65536;
        blendLevel = 0;
        glowLevel = 0;
        boostDepleted = false;
        landTimer = 0;
        turnLimit = 65536;
        scoreIndex = 0;
        achievedMask = 0;
        boostTime = 0;
        recoverTimer = 0;
        hintTimer = 0;
        steerBack = false;
        for (int index = 0; index < 25; index++) {
            unlocks[index] = 0;
        }
        // loadLevel() writes health and scale through RaceGame.player, so that must already refer
        // to this unit for the values to land here.
        loadLevel(0, false, false);
        // mode is set directly rather than through setState(), so no animation is chosen here.
        unitType = 0;
        mode = 0;
    }

    /**
     * Configures this unit from unitTypes row type at (x, y). linkIndex and routeIndex tie it to a
     * renderer pool slot and route, or are -1.
     */
    public final void spawn(int type, int x, int y, int linkIndex, int routeIndex)
    {
        // Types outside 1..24 are only logged. Type 0 carries on with row 0, while 25 or more
        // fails at the unitTypes lookup.
        if (type <= 0 || type >= 25) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.unitType = type;
        int[] template = unitTypes[this.unitType];
        // Matched by the decrement in kill().
        game.markX[this.unitType]++;
        category = template[0];
        // Template speeds and ranges are halved here.
        int minSpeed = template[1] >> 1;
        int maxSpeed = template[2] >> 1;
        int chaseSpeed = template[3] >> 1;
        int rangeX = template[4] >> 1;
        int rangeY = template[5] >> 1;
        int flags = template[9];
        // keep the wander range above the floor
        if (y - rangeY < floorY && (flags & 9) == 0) {
            // Example: y 5.0, floorY 3.0 and rangeY 4.0 give 1.0 < 3.0, so rangeY becomes 2.0 and
            // the lowest wander point is exactly floorY. A y already under floorY gets no vertical
            // range.
            if (y < floorY) {
                rangeY = 0;
            } else {
                rangeY = y - floorY;
            }
        }
        mode = 0;
        this.linkIndex = linkIndex;
        this.routeIndex = routeIndex;
        position[0] = x;
        position[1] = y;
        // Flag 1 puts the unit on the surface line whatever y was passed.
        if ((flags & 1) != 0) {
            position[1] = horizonY;
        }
        scale = 65536;
        health = 6553600;
        // Type 8 picks one of three idle animations at random.
        if (this.unitType == 8) {
            idleAnim = 2;
            int pick;
            if ((pick = RaceGame.randomInRange(0, 2)) == 0) {
                idleAnim = 2;
            } else if (pick == 1) {
                idleAnim = 16;
            } else {
                idleAnim = 17;
            }
        }
        // Hovering types start in mode 1 with aiState 1. The bobbing ones bob around their spawn
        // point from a random phase and size their boxes before returning early.
        switch (this.unitType) {
            case 10:
            case 11:
            case 15:
            case 16:
            case 21:
            case 22:
            case 23:
            case 24:
                setState(1);
                aiState = 1;
                switch (this.unitType) {
                    case 10:
                    case 11:
                    case 15:
                    case 22:
                    case 24:
                        offset[0] = position[0];
                        offset[1] = position[1];
                        wanderPhaseY = RaceGame.nextRandomBits();
                        if (this.unitType == 10) {
                            facingLeft = RaceGame.randomBool();
                        }
                        // Type 22 bobs around a fixed 2.3125 above the surface line and type 15
                        // around 1.1875 above it, whatever y they were given.
                        if (this.unitType == 22) {
                            offset[1] = horizonY - 151552;
                            computeBounds(hitBox);
                            updateHitBox();
                            return;
                        }
                        if (this.unitType == 15) {
                            offset[1] = horizonY - 77824;
                        }
                        computeBounds(hitBox);
                        updateHitBox();
                        return;
                    default:
                        computeBounds(hitBox);
                        updateHitBox();
                        return;
                }
            // Type 19 starts in mode 1 and keeps its aiState; applyKnockback() later sets aiState
            // 11.
            case 19:
                setState(1);
                break;
            default:
            {
                // The rest wander. They get a random speed between the halved bounds, the flee
                // speed, random phases, and their spawn point as home.
                int speed = RaceGame.randomInRange(minSpeed, maxSpeed);
                curSpeed = speed;
                baseSpeed = speed;
                approachSpeed = chaseSpeed;
                setState(2);
                wanderPhaseX = RaceGame.nextRandomBits();
                wanderPhaseY = RaceGame.nextRandomBits();
                aiState = 2;
                offset[0] = x;
                offset[1] = y;
                wanderRateX = rangeX;
                wanderRateY = rangeY;
                curSpeed = baseSpeed;
                speedScale = 65536;
                break;
            }
        }
        computeBounds(hitBox);
        updateHitBox();
    }

    /**
     * Throws this unit out of source. It is placed 0.5 ahead of source in its facing direction and
     * 1.0625 toward -y, given 7.0..8.0 of x speed that way and a y speed drawn between -7.0 and
     * -8.0, and left to the tumbling aiState 11 branch.
     */
    public final void applyKnockback(Unit source)
    {
        position[0] = source.facingLeft ? source.position[0] - 32768 : source.position[0] + 32768;
        position[1] = source.position[1] - 69632;
        velocity[0] = RaceGame.randomInRange(458752, 524288);
        velocity[1] = RaceGame.randomInRange(-458752, -524288);
        if (source.facingLeft) {
            velocity[0] = -velocity[0];
        }
        angle = 0;
        aiState = 11;
    }

    /**
     * Pins the animation to frame tier (0..9) by raising flag 0x20, which stops update() advancing
     * it. Out-of-range tiers are only logged, and a tier past the layer's frame count leaves the
     * frame as it was.
     */
    public final void setFrame(int tier)
    {
        if (tier < 0 || tier >= 10) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.tier = tier;
        animator.flags |= 0x20;
        Animator anim = animator;
        if (anim.layer != null) {
            if (tier >= anim.layer.frameCount) {
                try {
                    throw new Exception();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (tier < anim.layer.frameCount) {
                anim.frame = tier;
                anim.elapsed = 0;
            }
        }
    }

    /**
     * Switches the shared level to index and refills RaceGame.player's health to that level's
     * maximum. levelProgress is index / (rows - 1): index 3 of 10 gives (3 << 16) / 9 = 21845,
     * about 0.333. scale is set to 0.5 each time. announce posts the level text and resizes
     * bounds, and refresh updates the timer display.
     */
    private static void loadLevel(int index, boolean announce, boolean refresh)
    {
        int length = levelTable.length;
        if (index < 0 || index >= length) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (length <= 1) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        levelIndex = index;
        levelProgress = (index < 0 ? -(-index << 16) : index << 16) / (length - 1);
        RaceGame.player.health = levelTable[index][4] < 0 ? -(-levelTable[index][4] << 16) : levelTable[index][4] << 16;
        RaceGame.player.scale = FixedPoint.parse("0.5");
        if (announce) {
            GameScreen.addStackedText(index == length - 1 ? Engine.instance.getString(99) : Engine.instance.getString(98), -1);
            RaceGame.player.updateHitBox();
        }
        if (refresh) {
            refreshStats();
        }
    }

    /**
     * Shows half the level's maximum health, so level 0 shows 50.
     */
    public static void refreshStats()
    {
        GameScreen.setTimeLeft(levelTable[levelIndex][4] >> 1);
    }

    /**
     * Makes carrier hold this unit. Both point at each other, the roles become 2 and 1, and offset
     * keeps this unit's place relative to the carrier for update() to reapply. A null carrier is
     * logged and then fails at carrier.removed.
     */
    public final void attachTo(Unit carrier)
    {
        if (carrier == null) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (carrier.removed) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        partner = carrier;
        linkRole = 2;
        carrier.partner = this;
        carrier.linkRole = 1;
        offset[0] = position[0] - carrier.position[0];
        offset[1] = position[1] - carrier.position[1];
    }

    /**
     * Restarts animation id for this type at frame 0, with frame time 0.1 (6553); an unknown id
     * leaves the animator untouched. Ping-pong is dropped for single-frame layers, where turning
     * back at the end would step to frame -1.
     */
    private void setAnimation(int id, boolean loop, boolean pingPong)
    {
        int index;
        if ((index = AnimationTable.findFrame(unitType, id)) != -1) {
            Animator anim = animator;
            TileLayer layer = AnimationTable.frames[unitType][index];
            if (layer == null) {
                try {
                    throw new Exception();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            anim.layer = layer;
            anim.frame = 0;
            anim.mirrored = false;
            anim.offsetX = 0;
            anim.offsetY = 0;
            anim.flags = loop ? 2 : 0;
            anim.flags |= pingPong ? 4 : 0;
            anim.frameTime = 6553;
            if (anim.layer.frameCount < 2) {
                anim.flags &= ~4;
            }
        }
    }

    /**
     * True once a non-looping animation has stopped on its end frame; it stays true until
     * setAnimation() replaces the flags.
     */
    private boolean isAnimationFinished()
    {
        if ((animator.flags & 0x10) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only in the update after a loop wrapped or a ping-pong turned back at frame 0.
     */
    private boolean hasFrameEvent()
    {
        if ((animator.flags & 8) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Asking for the mode already set does nothing, so the animation does not restart and modeTime
     * is not reset. Each mode picks its animation and often a speedScale, and mode 0 only resets
     * modeTime.
     */
    public final void setState(int newMode)
    {
        if (newMode == mode) {
            return;
        }
        mode = newMode;
        modeTime = 0;
        switch (newMode) {
            case 1:
                setAnimation(1, true, true);
                return;
            case 2:
            {
                // Type 6 idles at a random 0.25..0.333 animation speed.
                if (unitType == 6) {
                    speedScale = RaceGame.randomInRange(16384, 21845);
                }
                if (unitType == 14) {
                    flipTimer = 2;
                    flipPhase = 0;
                }
                // Idle animations ping-pong unless flag 0x10 is set, and a stunned unit uses
                // animation 18 instead.
                boolean pingPong = (unitTypes[unitType][9] & 0x10) == 0;
                int anim = idleAnim == -1 ? 2 : idleAnim;
                if (stunCount > 0) {
                    anim = 18;
                }
                setAnimation(anim, true, pingPong);
                return;
            }
            case 3:
            {
                // Types 2, 3 and 5, and any stunned unit, play the turn at double speed.
                switch (unitType) {
                    case 2:
                    case 3:
                    case 5:
                        speedScale = 131072;
                        break;
                    default:
                        break;
                }
                int anim = 3;
                if (stunCount > 0) {
                    anim = 19;
                    speedScale = 131072;
                }
                setAnimation(anim, false, false);
                return;
            }
            case 4:
                if (category == 1) {
                    speedScale = 131072;
                }
                setAnimation(4, false, false);
                return;
            case 5:
                setAnimation(5, true, true);
                return;
            case 6:
                setAnimation(6, false, false);
                return;
            case 7:
                // Mode 7 loops only for category 3. For the controlled unit it also starts
                // stunTimer at stunTime (2.0).
                setAnimation(7, category == 3, false);
                if (category == 1) {
                    stunTimer = stunTime;
                    return;
                }
                break;
            case 8:
                setAnimation(10, false, false);
                return;
            case 9:
                blinkCount = 0;
                setAnimation(11, true, true);
                // Combo animation speed grows with the level, from 1.0 at level 0 to 2.0 at the
                // last.
                speedScale = FixedPoint.lerp(levelProgress, 65536, 131072);
                return;
            case 10:
                speedScale = 65536;
                setAnimation(9, false, false);
                return;
            case 11:
                speedScale = RaceGame.randomInRange(131072, 196608);
                setAnimation(8, true, false);
                break;
            case 12:
                setAnimation(12, true, false);
                return;
            case 13:
                speedScale = 98304;
                setAnimation(9, false, false);
                return;
            case 14:
            case 15:
                speedScale = 65536;
                setAnimation(9, false, false);
                return;
            case 16:
                speedScale = 65536;
                setAnimation(9, false, false);
                phaseFlag = 1;
                return;
            case 17:
                setAnimation(14, true, false);
                return;
            default:
                break;
        }
    }

    /**
     * Returns to wandering around the existing home offset at base speed.
     */
    private void setIdle()
    {
        aiState = 2;
        curSpeed = baseSpeed;
        speedScale = 65536;
    }

    /**
     * Puts the unit in aiState 4, which update() turns into steering straight away from target
     * while it stays within range. It sets the flee speed and a 1.0 waitTimer. Category 3 runs in
     * mode 12 at normal animation speed, and others run in mode 2 at double speed.
     */
    private void chase(Unit target, int range)
    {
        aiState = 4;
        partner = target;
        reach = range;
        curSpeed = approachSpeed;
        int nextMode;
        if (category == 3) {
            speedScale = 65536;
            nextMode = 12;
        } else {
            speedScale = 131072;
            nextMode = 2;
        }
        waitTimer = 65536;
        if (mode != nextMode) {
            setState(nextMode);
        }
    }

    /**
     * Leaps away opposite to its facing at 5.0..6.0 and toward -y at 4.0..5.0, in mode 11. aiState
     * 8 has no branch in update(), so velocity alone carries the leap.
     */
    public final void dodge()
    {
        aiState = 8;
        setState(11);
        int speedX = RaceGame.randomInRange(dodgeMinX, dodgeMaxX);
        int speedY = RaceGame.randomInRange(dodgeMinY, dodgeMaxY);
        velocity[0] = facingLeft ? speedX : -speedX;
        velocity[1] = -speedY;
    }

    /**
     * Opens a 0.1 boost window and seeds blendLevel from the meter. It is meant for the controlled
     * unit; other callers are logged.
     */
    private void startTimer()
    {
        if (category != 1) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        pauseTimer = 6553;
        blendLevel = boostMeter;
    }

    /**
     * Ends boost and sets boostDepleted, which update() clears once neither fire nor up is held.
     */
    private void stopTimer()
    {
        if (category != 1) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        pauseTimer = 0;
        blendLevel = 0;
        boostDepleted = true;
    }

    /**
     * Reaction check run from aiState 2. It is skipped while cooldown lasts, for types 4 and 6,
     * and for categories other than 2, 3 and 5.
     */
    private void updateAi()
    {
        if (this == RaceGame.player) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cooldown > 0) {
            cooldown = 0 > cooldown - Engine.frameBudget ? 0 : cooldown - Engine.frameBudget;
            return;
        }
        if (unitType != 4 && unitType != 6) {
            switch (category) {
                case 2:
                case 3:
                case 5:
                {
                    int rangeX;
                    int rangeY;
                    int range;
                    // Range box for reacting: 4.5 square for types 1, 2, 4 and 12, 3 for type 7, 4
                    // for type 13, and 11 by 6 otherwise. Type 5 never reacts.
                    switch (unitType) {
                        case 1:
                        case 2:
                        case 4:
                        case 12:
                            rangeX = nearX;
                            rangeY = nearY;
                            range = nearChase;
                            break;
                        case 5:
                            return;
                        case 7:
                            rangeX = tightRange;
                            rangeY = tightRange;
                            range = chaseRange;
                            break;
                        case 13:
                            rangeX = tightX;
                            rangeY = tightY;
                            range = chaseRange;
                            break;
                        default:
                            rangeX = defaultRangeX;
                            rangeY = defaultRangeY;
                            range = chaseRange;
                            break;
                    }
                    int dx;
                    if (((dx = position[0] - RaceGame.player.position[0]) < 0 ? -dx : dx) > rangeX) {
                        return;
                    }
                    int dy;
                    if (((dy = position[1] - RaceGame.player.position[1]) < 0 ? -dy : dy) > rangeY) {
                        return;
                    }
                    // Type 7 reacts only when facing the controlled unit, since dx > 0 means it
                    // lies toward -x. It goes into mode 10, then a stunned wander at half speed,
                    // then flight.
                    if (unitType == 7) {
                        if (dx > 0 == facingLeft) {
                            aiState = 7;
                            setState(10);
                            curSpeed = baseSpeed >> 1;
                        }
                        return;
                    }
                    // Type 9 charges when the controlled unit lies within about 41 degrees of its
                    // heading (cosine above 0.75). curSpeed becomes 32.0, velocity becomes 16.0
                    // along its current direction, and aiState 9 steers it onward.
                    if (unitType == 9) {
                        if (dotWith(RaceGame.player.position) > 49152) {
                            aiState = 9;
                            setState(13);
                            curSpeed = 2097152;
                            FixedMath.normalize(velocity, velocity);
                            velocity[0] = ((velocity[0] ^ curSpeed >> 1) & 0x8000000) != 0
                                    ? -(int) ((long) -velocity[0] * (curSpeed >> 1) >> 16)
                                    : (int) ((long) velocity[0] * (curSpeed >> 1) >> 16);
                            velocity[1] = ((velocity[1] ^ curSpeed >> 1) & 0x8000000) != 0
                                    ? -(int) ((long) -velocity[1] * (curSpeed >> 1) >> 16)
                                    : (int) ((long) velocity[1] * (curSpeed >> 1) >> 16);
                        }
                        return;
                    }
                    if (unitType == 13) {
                        if (dotWith(RaceGame.player.position) > 49152) {
                            aiState = 10;
                            setState(14);
                        }
                        return;
                    }
                    // All other types flee the controlled unit within nearChase (10) or chaseRange
                    // (23).
                    chase(RaceGame.player, range);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Damage is in whole units, so 6 takes 6.0. It breaks the combo, then either ends the run in
     * mode 7 with boost stopped, or plays hurt mode 6 and, if no boostTime is active, starts
     * recoverTimer at 1.0.
     */
    private void takeDamage(int damage)
    {
        if (category != 1) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        game.resetCombo();
        health -= damage < 0 ? -(-damage << 16) : damage << 16;
        speedScale = 65536;
        if (health <= 0) {
            health = 0;
            stopTimer();
            setState(7);
            return;
        }
        setState(6);
        if (boostTime == 0) {
            recoverTimer = recoverAmount;
        }
    }

    /**
     * Adds healthGain whole units to this instance's health, capped at the level maximum, and adds
     * points to the shared score. Crossing the next level's threshold loads that level with an
     * announcement. For example, 480 + 30 at level 0 reaches 510 >= 500, so level 1 loads. Only
     * one level is gained per call, and levelIndex stops at 9.
     */
    private void addScore(int points, int healthGain)
    {
        int maxHealth = levelTable[levelIndex][4] < 0 ? -(-levelTable[levelIndex][4] << 16)
                : levelTable[levelIndex][4] << 16;
        health += healthGain < 0 ? -(-healthGain << 16) : healthGain << 16;
        health = health < maxHealth ? health : maxHealth;
        game.score += points;
        if (levelIndex < 9 && game.score >= levelTable[levelIndex + 1][0]) {
            loadLevel(levelIndex + 1, true, true);
        }
    }

    /**
     * Cosine between this unit's normalised velocity and the normalised direction to target, where
     * 1.0 means heading straight at it. It overwrites scratch and velocityNorm.
     */
    private int dotWith(int[] target)
    {
        scratch[0] = target[0] - position[0];
        scratch[1] = target[1] - position[1];
        FixedMath.normalize(scratch, scratch);
        FixedMath.normalize(velocityNorm, velocity);
        return (((scratch[0] ^ velocityNorm[0]) & 0x8000000) != 0
                ? -(int) ((long) -scratch[0] * velocityNorm[0] >> 16)
                : (int) ((long) scratch[0] * velocityNorm[0] >> 16))
                + (((scratch[1] ^ velocityNorm[1]) & 0x8000000) != 0
                ? -(int) ((long) -scratch[1] * velocityNorm[1] >> 16)
                : (int) ((long) scratch[1] * velocityNorm[1] >> 16));
    }

    /**
     * Frame pixel sizes become units by << 12 (16 pixels to 1.0) and are scaled by scale. Types 4
     * and 8 always double; type 4 doubles again when its pool entry has column 4 equal to 1 and
     * column 5 equal to 0; type 10 doubles while dodging more than 2.0 above the surface. The box
     * is centred on position.
     */
    private void computeBounds(int[] out)
    {
        if (out.length < 4) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        short frameW = animator.layer.frameWidth(animator.frame);
        short frameH = animator.layer.frameHeight(animator.frame);
        int w = frameW << 12;
        int h = frameH << 12;
        int boxScale = scale;
        if (unitType == 4) {
            boxScale <<= 1;
            int[] entry;
            if (routeIndex != -1 && (entry = RaceGame.renderer.objectPool[linkIndex])[4] == 1 && entry[5] == 0) {
                boxScale <<= 1;
            }
        } else if (unitType == 8) {
            boxScale <<= 1;
        } else if (unitType == 10 && mode == 11 && horizonY - position[1] > fastDist) {
            boxScale <<= 1;
        }
        if (boxScale != 65536) {
            w = ((w ^ boxScale) & 0x8000000) != 0 ? -(int) ((long) -w * boxScale >> 16)
                    : (int) ((long) w * boxScale >> 16);
            h = ((h ^ boxScale) & 0x8000000) != 0 ? -(int) ((long) -h * boxScale >> 16)
                    : (int) ((long) h * boxScale >> 16);
        }
        out[0] = position[0] - (w >> 1);
        out[1] = position[1] - (h >> 1);
        out[2] = w;
        out[3] = h;
    }

    /**
     * Fills bounds, not hitBox, from the unscaled frame 0 of the type's first animation, centred
     * on position.
     */
    public final void updateHitBox()
    {
        TileLayer layer;
        if ((layer = AnimationTable.frames[unitType][0]) == null) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        short frameW = layer.frameWidth(0);
        short frameH = layer.frameHeight(0);
        int w = frameW << 12;
        int h = frameH << 12;
        bounds[0] = position[0] - (w >> 1);
        bounds[1] = position[1] - (h >> 1);
        bounds[2] = w;
        bounds[3] = h;
    }

    /**
     * Strict overlap of this hitBox with box; boxes that only share an edge do not count.
     */
    private boolean overlapsBox(int[] box)
    {
        if (box[0] < hitBox[0] + hitBox[2] && box[1] < hitBox[1] + hitBox[3] && box[0] + box[2] > hitBox[0]
                && box[1] + box[3] > hitBox[1]) {
            return true;
        }
        return false;
    }

    /**
     * Inclusive test, so points on the edge count as inside.
     */
    public static boolean containsPoint(int x, int y, int[] box)
    {
        if (x >= box[0] && y >= box[1] && x <= box[0] + box[2] && y <= box[1] + box[3]) {
            return true;
        }
        return false;
    }

    /**
     * Strict overlap of two x, y, w, h boxes, with the same rule as overlapsBox().
     */
    private static boolean rectOverlaps(int[] r, int[] r2)
    {
        if (r[0] < r2[0] + r2[2] && r[1] < r2[1] + r2[3] && r[0] + r[2] > r2[0] && r[1] + r[3] > r2[1]) {
            return true;
        }
        return false;
    }

    /**
     * Sets center from hintOffset (3.0, 0.8) scaled by scale, mirrored when facing left, with y
     * tilted by x·sin(angle). At scale 0.5, facing right with angle 0, it lies (1.5, 0.4) from
     * position; in mode 3 it is position itself.
     */
    public final void computeHeading()
    {
        if (category != 1) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int dx = scale == 65536 ? hintOffsetX
                : ((hintOffsetX ^ scale) & 0x8000000) != 0 ? -(int) ((long) -hintOffsetX * scale >> 16)
                : (int) ((long) hintOffsetX * scale >> 16);
        int baseY = scale == 65536 ? hintOffsetY
                : ((hintOffsetY ^ scale) & 0x8000000) != 0 ? -(int) ((long) -hintOffsetY * scale >> 16)
                : (int) ((long) hintOffsetY * scale >> 16);
        int dy;
        if (mode == 3) {
            dx = 0;
            dy = 0;
        } else if (facingLeft) {
            dy = baseY - (((dx ^ FixedPoint.sin(angle)) & 0x8000000) != 0
                    ? -(int) ((long) -dx * FixedPoint.sin(angle) >> 16)
                    : (int) ((long) dx * FixedPoint.sin(angle) >> 16));
            dx = -dx;
        } else {
            dy = baseY + (((dx ^ FixedPoint.sin(angle)) & 0x8000000) != 0
                    ? -(int) ((long) -dx * FixedPoint.sin(angle) >> 16)
                    : (int) ((long) dx * FixedPoint.sin(angle) >> 16));
        }
        center[0] = position[0] + dx;
        center[1] = position[1] + dy;
    }

    /**
     * Categories 1, 4, 5, 7 and 8 can never be bitten. Others can in modes 2, 3, 10 and 12, and in
     * modes 1 and 11 only for categories 6 and 9.
     */
    private boolean isTargetable()
    {
        switch (category) {
            case 1:
            case 4:
            case 5:
            case 7:
            case 8:
                return false;
            default:
                switch (mode) {
                    case 1:
                    case 11:
                        if (category != 6 && category != 9) {
                            break;
                        }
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
    }

    /**
     * Resolves one bite from center against every targetable unit overlapping a square of side
     * headOffset·scale. Each one is hit (scored, caught or removed, and counted toward the combo)
     * or hurts the attacker. Afterwards the attacker is pushed back, continues a combo in mode 9,
     * or returns to mode 2, and a popup and one message follow.
     */
    private void tryAttack()
    {
        int size = scale == 65536 ? headOffset
                : ((headOffset ^ scale) & 0x8000000) != 0 ? -(int) ((long) -headOffset * scale >> 16)
                : (int) ((long) headOffset * scale >> 16);
        quad[0] = center[0] - (size >> 1);
        quad[1] = center[1] - (size >> 1);
        quad[2] = size;
        quad[3] = size;
        int attackCount = 0;
        // turnLimit resets to 1.0 only when no combo is under way.
        if (pendingHits <= 0) {
            turnLimit = 65536;
        }
        boolean hurt = false;
        Unit hazard = null;
        int hitCount = 0;
        int hitType = -1;
        int oldScore = game.score;
        boolean linkBonus = false;
        int effect = -1;
        boolean highSpeed = false;
        boolean highUp = false;
        for (int index = 0; index < game.activeCount; index++) {
            Unit target;
            if (!(target = game.activeObjects[index]).removed && target.isTargetable() && target.overlapsBox(quad)) {
                if (target.mode != 10 && target.stunCount <= 0 || levelIndex >= 5 || blendLevel != 0) {
                    // A unit on a route scores a chain bonus when its pool entry has column 4
                    // equal to 1, column 5 equal to 0 and column 8 above 1. The bonus is column 8
                    // times the type's points times the combo multiplier.
                    if (target.routeIndex != -1 && target.unitType != 6) {
                        if (target.linkIndex == -1) {
                            try {
                                throw new Exception();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        int[] entry;
                        if ((entry = RaceGame.renderer.objectPool[target.linkIndex])[4] == 1 && entry[5] == 0
                                && entry[8] > 1) {
                            linkBonus = true;
                            addScore(entry[8] * unitTypes[target.unitType][15] * game.comboMultiplier, 0);
                        }
                    }
                    // An already caught target (aiState 5) gives no points again but still counts
                    // toward the combo below.
                    if (target.aiState != 5) {
                        int[] data = unitTypes[target.unitType];
                        int points;
                        if (target.category == 1) {
                            points = 0;
                        } else {
                            int value = unitTypes[target.unitType][15];
                            // Type 10 taken more than 3.5 above the surface is worth 60. Category
                            // 9 values skip the combo multiplier.
                            if (target.unitType == 10 && horizonY - target.position[1] > alertDist) {
                                value = 60;
                            }
                            if (target.category != 9) {
                                value *= game.comboMultiplier;
                            }
                            points = value;
                        }
                        // Points go through RaceGame.player, which also gains the type's column 16
                        // health, and they extend the combo.
                        if (points > 0) {
                            RaceGame.player.addScore(points, data[16]);
                            game.addCombo();
                        }
                        if (target.linkedTo != null) {
                            target.linkedTo.linkedFrom = null;
                            target.linkedTo = null;
                        }
                        int dropMode;
                        // Drop mode 0 removes the target at once. Category 9 targets also award
                        // the next scoreSteps entry, announce their tier label with a count out of
                        // 10, and set their tier bit.
                        if ((dropMode = data[7]) == 0) {
                            if (target.category == 9) {
                                if (target.category != 9) {
                                    try {
                                        throw new Exception();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (target.tier < 0) {
                                    try {
                                        throw new Exception();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // healthGain is 0 here, so only the shared score and level change.
                                target.addScore(scoreSteps[scoreIndex], 0);
                                if (++scoreIndex > 10) {
                                    try {
                                        throw new Exception();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                StringBuffer buffer = new StringBuffer();
                                String label;
                                switch (target.tier) {
                                    case 0:
                                        label = Engine.instance.getString(90);
                                        break;
                                    case 1:
                                        label = Engine.instance.getString(87);
                                        break;
                                    case 2:
                                        label = Engine.instance.getString(88);
                                        break;
                                    case 3:
                                        label = Engine.instance.getString(89);
                                        break;
                                    case 4:
                                        label = Engine.instance.getString(91);
                                        break;
                                    case 5:
                                        label = Engine.instance.getString(92);
                                        break;
                                    case 6:
                                        label = Engine.instance.getString(93);
                                        break;
                                    case 7:
                                        label = Engine.instance.getString(94);
                                        break;
                                    case 8:
                                        label = Engine.instance.getString(95);
                                        break;
                                    case 9:
                                        label = Engine.instance.getString(96);
                                        break;
                                    default:
                                        label = "";
                                        break;
                                }
                                GameScreen.addStackedText(buffer.append(label).append(" ").append(scoreIndex).append("/")
                                        .append(10).toString(), -16711681);
                                if (scoreIndex == 10) {
                                    GameScreen.addStackedText(Engine.instance.getString(97), -1);
                                }
                                achievedMask |= 1 << target.tier;
                            }
                            target.kill();
                        } else {
                            target.speedScale = 65536;
                            target.aiState = 5;
                            target.setState(7);
                            if (dropMode == 2) {
                                target.velocity[0] = 0;
                                target.velocity[1] = 131072;
                            } else if (dropMode == 3) {
                                target.offset[0] = target.position[0] - center[0];
                                target.offset[1] = target.position[1] - center[1];
                                target.velocity[0] = 0;
                                target.velocity[1] = 0;
                            }
                        }
                    }
                    game.killCounts[target.unitType]++;
                    int[] data = unitTypes[target.unitType];
                    int minHits = data[12];
                    int maxHits = data[13];
                    // Combo length is the type's columns 12 and 13 blended by levelProgress,
                    // halved while boosting, and the largest over all hits wins. Type 2 at
                    // levelProgress 0 gives 4, or 2 while boosting.
                    int count = FixedPoint.lerp(levelProgress, minHits, maxHits);
                    if (pauseTimer > 0) {
                        count >>= 1;
                    }
                    if (attackCount < count) {
                        attackCount = count;
                    }
                    // turnLimit keeps the smallest column 14 value among hits that grant combo
                    // hits.
                    if (attackCount >= 1 && data[14] < turnLimit) {
                        turnLimit = data[14];
                    }
                    // A type 6 hit grants 2.5 of boostTime (cellDivisor), cancels recoverTimer and
                    // resets the combo.
                    if (target.unitType == 6) {
                        boostTime = cellDivisor;
                        recoverTimer = 0;
                        game.resetCombo();
                    }
                    if (target.unitType == 10 && horizonY - target.position[1] > alertDist) {
                        highUp = true;
                    }
                    // highSpeed means a type 1 or 12 hit while the attacker's y speed is above
                    // 10.0.
                    if ((target.unitType == 1 || target.unitType == 12) && velocity[1] > 655360) {
                        highSpeed = true;
                    }
                    hitCount++;
                    // hitType ends as -1 for no hits, the shared type when all hits match, or -2
                    // for a mix.
                    if (hitType == -1) {
                        hitType = target.unitType;
                    } else if (hitType != target.unitType) {
                        hitType = -2;
                    }
                    int item;
                    // Column 18 names an effect. game.checkRateLimit() decides whether it may
                    // show, and the last allowed effect wins.
                    if ((item = data[18]) != -1 && game.checkRateLimit(item)) {
                        effect = item;
                    }
                } else {
                    hurt = true;
                    hazard = target;
                    GameScreen.addCenterText(Engine.instance.getString(192), -32768);
                }
            }
        }
        // Damage comes from the last hazard's column 17, followed by a push of 4.0 straight away
        // from it. bounceScale 1.0 makes moveTo() keep that push for a while.
        if (hurt) {
            takeDamage(unitTypes[hazard.unitType][17]);
            scratch[0] = position[0] - hazard.position[0];
            scratch[1] = position[1] - hazard.position[1];
            FixedMath.normalize(scratch, scratch);
            velocity[0] = ((scratch[0] ^ 0x40000) & 0x8000000) != 0 ? -(int) (-scratch[0] * 262144L >> 16)
                    : (int) (scratch[0] * 262144L >> 16);
            velocity[1] = ((scratch[1] ^ 0x40000) & 0x8000000) != 0 ? -(int) (-scratch[1] * 262144L >> 16)
                    : (int) (scratch[1] * 262144L >> 16);
            bounceScale = 65536;
        } else if (attackCount > 0) {
            speedScale = 65536;
            pendingHits = pendingHits > attackCount ? pendingHits : attackCount;
            setState(9);
        } else {
            speedScale = 65536;
            setState(2);
        }
        // The popup shows everything this bite added to the score, chain bonus included.
        if (hitCount > 0) {
            int gained = game.score - oldScore;
            if (hitType < 0) {
                GameScreen.addPopup(gained, new StringBuffer().append("").append(gained).toString());
            } else {
                GameScreen.addPopup(gained, new StringBuffer().append("").append(gained).toString());
                int low;
                int high;
                if ((low = unitTypes[hitType][19]) != -1 && (high = unitTypes[hitType][20]) != -1) {
                    RaceGame.randomInRange(low, high);
                }
            }
            if (effect != -1) {
                // each breaks to the message group of the following effect when no line was picked
                String message;
                // Effect 0 uses strings 101-103, 1 uses 104-106, 2 uses 107-109, 3 uses 111-113, 4
                // uses 114-116 and 5 uses 117-119. Any other effect shows an empty text.
                picked: {
                    noMessage: {
                        effect5: {
                            effect4: {
                                effect3: {
                                    effect2: {
                                        effect1: switch (effect) {
                                            case 0:
                                                switch (RaceGame.randomInRange(0, 2)) {
                                                    case 0:
                                                        message = Engine.instance.getString(101);
                                                        break;
                                                    case 1:
                                                        message = Engine.instance.getString(102);
                                                        break;
                                                    case 2:
                                                        message = Engine.instance.getString(103);
                                                        break;
                                                    default:
                                                        break effect1;
                                                }
                                                break picked;
                                            case 1:
                                                break;
                                            case 2:
                                                break effect2;
                                            case 3:
                                                break effect3;
                                            case 4:
                                                break effect4;
                                            case 5:
                                                break effect5;
                                            default:
                                                break noMessage;
                                        }
                                        switch (RaceGame.randomInRange(0, 2)) {
                                            case 0:
                                                message = Engine.instance.getString(104);
                                                break picked;
                                            case 1:
                                                message = Engine.instance.getString(106);
                                                break picked;
                                            case 2:
                                                message = Engine.instance.getString(105);
                                                break picked;
                                            default:
                                                break;
                                        }
                                    }
                                    switch (RaceGame.randomInRange(0, 2)) {
                                        case 0:
                                            message = Engine.instance.getString(107);
                                            break picked;
                                        case 1:
                                            message = Engine.instance.getString(108);
                                            break picked;
                                        case 2:
                                            message = Engine.instance.getString(109);
                                            break picked;
                                        default:
                                            break;
                                    }
                                }
                                switch (RaceGame.randomInRange(0, 2)) {
                                    case 0:
                                        message = Engine.instance.getString(111);
                                        break picked;
                                    case 1:
                                        message = Engine.instance.getString(112);
                                        break picked;
                                    case 2:
                                        message = Engine.instance.getString(113);
                                        break picked;
                                    default:
                                        break;
                                }
                            }
                            switch (RaceGame.randomInRange(0, 2)) {
                                case 0:
                                    message = Engine.instance.getString(114);
                                    break picked;
                                case 1:
                                    message = Engine.instance.getString(115);
                                    break picked;
                                case 2:
                                    message = Engine.instance.getString(116);
                                    break picked;
                                default:
                                    break;
                            }
                        }
                        switch (RaceGame.randomInRange(0, 2)) {
                            case 0:
                                message = Engine.instance.getString(117);
                                break picked;
                            case 1:
                                message = Engine.instance.getString(118);
                                break picked;
                            case 2:
                                message = Engine.instance.getString(119);
                                break picked;
                            default:
                                break;
                        }
                    }
                    message = "";
                }
                GameScreen.addCenterText(message, -256);
                return;
            }
            // Chain-bonus texts when no effect text was shown: hit type 4 uses 129-132, 2 uses
            // 133-138, 5 uses 139-142 and 14 uses 143-145. A mix or any other type shows string
            // 128.
            if (linkBonus && gained > 0) {
                String message;
                picked: {
                    fallback: {
                        type14: {
                            type5: {
                                type2: switch (hitType) {
                                    case 2:
                                        break;
                                    case 4:
                                        switch (RaceGame.randomInRange(0, 3)) {
                                            case 0:
                                                message = Engine.instance.getString(129);
                                                break;
                                            case 1:
                                                message = Engine.instance.getString(130);
                                                break;
                                            case 2:
                                                message = Engine.instance.getString(131);
                                                break;
                                            case 3:
                                                message = Engine.instance.getString(132);
                                                break;
                                            default:
                                                break type2;
                                        }
                                        break picked;
                                    case 5:
                                        break type5;
                                    case 14:
                                        break type14;
                                    default:
                                        break fallback;
                                }
                                switch (RaceGame.randomInRange(0, 5)) {
                                    case 0:
                                        message = Engine.instance.getString(133);
                                        break picked;
                                    case 1:
                                        message = Engine.instance.getString(134);
                                        break picked;
                                    case 2:
                                        message = Engine.instance.getString(135);
                                        break picked;
                                    case 3:
                                        message = Engine.instance.getString(136);
                                        break picked;
                                    case 4:
                                        message = Engine.instance.getString(137);
                                        break picked;
                                    case 5:
                                        message = Engine.instance.getString(138);
                                        break picked;
                                    default:
                                        break;
                                }
                            }
                            switch (RaceGame.randomInRange(0, 3)) {
                                case 0:
                                    message = Engine.instance.getString(139);
                                    break picked;
                                case 1:
                                    message = Engine.instance.getString(140);
                                    break picked;
                                case 2:
                                    message = Engine.instance.getString(141);
                                    break picked;
                                case 3:
                                    message = Engine.instance.getString(142);
                                    break picked;
                                default:
                                    break;
                            }
                        }
                        switch (RaceGame.randomInRange(0, 2)) {
                            case 0:
                                message = Engine.instance.getString(143);
                                break picked;
                            case 1:
                                message = Engine.instance.getString(144);
                                break picked;
                            case 2:
                                message = Engine.instance.getString(145);
                                break picked;
                            default:
                                break;
                        }
                    }
                    message = Engine.instance.getString(128);
                }
                GameScreen.addCenterText(message, -256);
                return;
            }
            // Otherwise pickMessage() supplies a type text for 1, 12, 6, 13, 16 and 21, and for 10
            // only when taken high; 1 and 12 at high speed use the fast group.
            switch (hitType) {
                case 1:
                case 12:
                    GameScreen.addCenterText(pickMessage(hitType, highSpeed, false), -256);
                    return;
                case 6:
                case 13:
                case 16:
                case 21:
                    GameScreen.addCenterText(pickMessage(hitType, false, false), -256);
                    break;
                case 10:
                    if (highUp) {
                        GameScreen.addCenterText(pickMessage(hitType, false, true), -256);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Bounces off a surface normal, restarting from origin; speeds above 2.0 are halved. Moving
     * into the surface (dot < 0) mirrors direction d as d - 2(d·n)n. For example, velocity (3, 4)
     * against (0, -1) has keep 2.5 and dot -0.8, and leaves as (0.6, -0.8)·2.5 = (1.5, -2.0).
     * Otherwise the unit is sent along the normal at keep speed and nudged out by 1/16 of it.
     */
    private void reflect(int[] surface, int[] origin)
    {
        // While knockLimit is above 0, the bounce is skipped and the grace restarts at 3. A unit
        // is therefore not bounced until three unblocked updates in a row have passed since
        // reset(), after which every block bounces.
        if (knockLimit > 0) {
            knockLimit = 3;
            return;
        }
        position[0] = origin[0];
        position[1] = origin[1];
        int vx = velocity[0];
        int vy = velocity[1];
        int speed = FixedPoint.sqrt((((vx ^ vx) & 0x8000000) != 0 ? -(int) ((long) -vx * vx >> 16)
                : (int) ((long) vx * vx >> 16)) + (((vy ^ vy) & 0x8000000) != 0 ? -(int) ((long) -vy * vy >> 16)
                : (int) ((long) vy * vy >> 16)));
        FixedMath.normalize(normal, velocity);
        int dot = (((surface[0] ^ normal[0]) & 0x8000000) != 0 ? -(int) ((long) -surface[0] * normal[0] >> 16)
                : (int) ((long) surface[0] * normal[0] >> 16)) + (((surface[1] ^ normal[1]) & 0x8000000) != 0
                ? -(int) ((long) -surface[1] * normal[1] >> 16) : (int) ((long) surface[1] * normal[1] >> 16));
        int keep = speed > 131072 ? speed >> 1 : speed;
        if (dot < 0) {
            // mirror the direction around the surface normal
            tmpNormal[0] = -normal[0];
            tmpNormal[1] = -normal[1];
            int along;
            int twice = (((along = (((surface[0] ^ tmpNormal[0]) & 0x8000000) != 0
                    ? -(int) ((long) -surface[0] * tmpNormal[0] >> 16)
                    : (int) ((long) surface[0] * tmpNormal[0] >> 16)) + (((surface[1] ^ tmpNormal[1]) & 0x8000000) != 0
                    ? -(int) ((long) -surface[1] * tmpNormal[1] >> 16)
                    : (int) ((long) surface[1] * tmpNormal[1] >> 16))) ^ 0x20000) & 0x8000000) != 0
                    ? -(int) (-along * 131072L >> 16) : (int) (along * 131072L >> 16);
            velocity[0] = ((surface[0] ^ twice) & 0x8000000) != 0 ? -(int) ((long) -surface[0] * twice >> 16)
                    : (int) ((long) surface[0] * twice >> 16);
            velocity[1] = ((surface[1] ^ twice) & 0x8000000) != 0 ? -(int) ((long) -surface[1] * twice >> 16)
                    : (int) ((long) surface[1] * twice >> 16);
            velocity[0] += normal[0];
            velocity[1] += normal[1];
            velocity[0] = ((velocity[0] ^ keep) & 0x8000000) != 0 ? -(int) ((long) -velocity[0] * keep >> 16)
                    : (int) ((long) velocity[0] * keep >> 16);
            velocity[1] = ((velocity[1] ^ keep) & 0x8000000) != 0 ? -(int) ((long) -velocity[1] * keep >> 16)
                    : (int) ((long) velocity[1] * keep >> 16);
            // The controlled unit gets a full bounceScale only when the previous bounce has mostly
            // faded.
            if (category == 1 && bounceScale < 32768) {
                bounceScale = 65536;
            }
        } else {
            if (category == 1) {
                new StringBuffer().append("DODGY DOT- dir ").append(FixedPoint.format(normal[0])).append(", ")
                        .append(FixedPoint.format(normal[1])).append(", normal ").append(FixedPoint.format(surface[0]))
                        .append(", ").append(FixedPoint.format(surface[1])).append(", dot ")
                        .append(FixedPoint.format(dot)).toString();
            }
            velocity[0] = ((surface[0] ^ keep) & 0x8000000) != 0 ? -(int) ((long) -surface[0] * keep >> 16)
                    : (int) ((long) surface[0] * keep >> 16);
            velocity[1] = ((surface[1] ^ keep) & 0x8000000) != 0 ? -(int) ((long) -surface[1] * keep >> 16)
                    : (int) ((long) surface[1] * keep >> 16);
            position[0] = position[0] + (((surface[0] ^ 0x1000) & 0x8000000) != 0
                    ? -(int) ((long) -surface[0] << 12 >> 16) : (int) ((long) surface[0] << 12 >> 16));
            position[1] = position[1] + (((surface[1] ^ 0x1000) & 0x8000000) != 0
                    ? -(int) ((long) -surface[1] << 12 >> 16) : (int) ((long) surface[1] << 12 >> 16));
            bounceScale = 65536;
        }
        waitTimer = 0;
    }

    /**
     * Starts the controlled unit's jump back to savedPos from target. x speed is 25.0 toward it,
     * and the flight time is dx / 25.0. The y speed dy/t - 70·t/2 covers dy in time t under a
     * constant acceleration of 70. For example, dx 5.0 and dy 1.0 give t 0.2 and 5.0 - 7.0 = -2.0.
     * When dx is 0 the time is 0, so neither y speed nor steerBack is set.
     */
    private void steerTo(int[] target)
    {
        if (category != 1) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        position[0] = target[0];
        position[1] = target[1];
        // jump back towards the last grounded position
        int dx;
        if ((dx = savedPos[0] - target[0]) < 0) {
            velocity[0] = -1638400;
        } else {
            velocity[0] = 1638400;
        }
        int flightTime;
        if ((flightTime = (int) (((long) dx << 16) / velocity[0])) > 0) {
            int dy = savedPos[1] - target[1];
            velocity[1] = (int) (((long) dy << 16) / flightTime) - ((((0x460000 ^ flightTime) & 0x8000000) != 0
                    ? -(int) (-4587520L * flightTime >> 16) : (int) (4587520L * flightTime >> 16)) >> 1);
            bounceScale = 65536;
            steerBack = true;
        }
    }

    /**
     * Platform contact for category 4, handled once per touch and not while a dip is playing. The
     * controlled unit's hitBox is tested against this hitBox narrowed by pushX·scale and shortened
     * by pushY·scale; at scale 0.5 that is 3.0 and 1.0.
     */
    private void updateDocking()
    {
        if (category != 4) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Unit player = RaceGame.player;
        if (bounceTimer > 0) {
            return;
        }
        int insetX = ((pushX ^ player.scale) & 0x8000000) != 0 ? -(int) ((long) -pushX * player.scale >> 16)
                : (int) ((long) pushX * player.scale >> 16);
        int insetY = ((pushY ^ player.scale) & 0x8000000) != 0 ? -(int) ((long) -pushY * player.scale >> 16)
                : (int) ((long) pushY * player.scale >> 16);
        quad[0] = hitBox[0] + (insetX >> 1);
        quad[1] = hitBox[1];
        quad[2] = hitBox[2] - insetX;
        quad[3] = hitBox[3] - insetY;
        if (!rectOverlaps(quad, player.hitBox)) {
            landed = false;
            return;
        }
        if (landed) {
            return;
        }
        landed = true;
        FixedMath.normalize(normal, player.velocity);
        long vx = player.velocity[0];
        long vy = player.velocity[1];
        int speed = FixedPoint.sqrtLong((vx * vx >> 16) + (vy * vy >> 16));
        // Only contact with velocity pointing steeply toward -y (normalised y at most -0.7) starts
        // a dip. Its size is speed / 20, so 10.0 gives 0.5, or 1.0 when boosting at 20.0 or more,
        // which also frees a carried unit.
        if (normal[1] <= landY) {
            bounceTimer = 65536;
            if (speed >= landDist && blendLevel > 0) {
                bounceAmount = 65536;
                Unit carrier;
                if ((carrier = partner) != null) {
                    if (linkRole == 0) {
                        try {
                            throw new Exception();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (partner == null) {
                        try {
                            throw new Exception();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (partner.linkRole == 0) {
                        try {
                            throw new Exception();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (partner.partner != this) {
                        try {
                            throw new Exception();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // knock the held unit off its carrier
                    Unit held;
                    Unit holder;
                    // Whichever side this platform is, the carried unit is freed in place and
                    // chained to its holder through linkedTo and linkedFrom, and pool column 9 of
                    // the freed unit is set to 1. partner is then thrown at -bounceSpeed (6.0) in
                    // mode 8.
                    if (linkRole == 2) {
                        held = this;
                        holder = partner;
                    } else {
                        if (linkRole != 1) {
                            try {
                                throw new Exception();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        held = partner;
                        holder = this;
                    }
                    held.position[0] = holder.position[0] + held.offset[0];
                    held.position[1] = holder.position[1] + held.offset[1];
                    held.partner = null;
                    holder.partner = null;
                    held.linkRole = 0;
                    holder.linkRole = 0;
                    held.linkedTo = holder;
                    holder.linkedFrom = held;
                    if (held.linkIndex != -1) {
                        RaceGame.renderer.objectPool[held.linkIndex][9] = 1;
                    }
                    carrier.aiState = 6;
                    carrier.setState(8);
                    carrier.velocity[0] = -bounceSpeed;
                    return;
                }
            } else {
                bounceAmount = (int) (((long) speed << 16) / landDist);
            }
        }
    }

    /**
     * Category 7 strikes when its hitBox meets the controlled unit's hitBox shrunk about its
     * centre by boxW·scale and boxH·scale (1.0 and 0.5 at scale 0.5). It deals column 17 damage,
     * throws the target away at 16.0, shows a text and removes itself, so each one strikes once.
     */
    private void checkHitPlayer()
    {
        if (category != 7) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Unit player = RaceGame.player;
        int insetX = ((boxW ^ player.scale) & 0x8000000) != 0 ? -(int) ((long) -boxW * player.scale >> 16)
                : (int) ((long) boxW * player.scale >> 16);
        int insetY = ((boxH ^ player.scale) & 0x8000000) != 0 ? -(int) ((long) -boxH * player.scale >> 16)
                : (int) ((long) boxH * player.scale >> 16);
        int[] box = player.hitBox;
        quad[0] = box[0] + (insetX >> 1);
        quad[1] = box[1] + (insetY >> 1);
        quad[2] = box[2] - insetX;
        quad[3] = box[3] - insetY;
        if (!overlapsBox(quad)) {
            return;
        }
        player.takeDamage(unitTypes[unitType][17]);
        scratch[0] = player.position[0] - position[0];
        scratch[1] = player.position[1] - position[1];
        FixedMath.normalize(scratch, scratch);
        player.velocity[0] = ((scratch[0] ^ 0x100000) & 0x8000000) != 0 ? -(int) (-scratch[0] * 1048576L >> 16)
                : (int) (scratch[0] * 1048576L >> 16);
        player.velocity[1] = ((scratch[1] ^ 0x100000) & 0x8000000) != 0 ? -(int) (-scratch[1] * 1048576L >> 16)
                : (int) (scratch[1] * 1048576L >> 16);
        GameScreen.addCenterText(Engine.instance.getString(193), -32768);
        kill();
    }

    /**
     * Type 5 hurts through its front edge point, only in its mode 2 and while the controlled unit
     * is in mode 2 or 4. The point's y follows the tilt by sin(angle)·(edge x - x), and contact
     * within half the box size on both axes deals column 17 damage. The hurt mode 6 then blocks a
     * repeat until it ends.
     */
    private void checkEdgeHit()
    {
        if (unitType != 5) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Unit player = RaceGame.player;
        if (mode != 2) {
            return;
        }
        if (player.mode != 2 && player.mode != 4) {
            return;
        }
        // front edge point, rotated with the unit's angle
        int baseY = position[1];
        int edgeX;
        if (facingLeft) {
            edgeX = hitBox[0];
        } else {
            edgeX = hitBox[0] + hitBox[2];
        }
        int sin = FixedPoint.sin(angle);
        int edgeY = baseY + (((sin ^ edgeX - position[0]) & 0x8000000) != 0
                ? -(int) ((long) -sin * (edgeX - position[0]) >> 16)
                : (int) ((long) sin * (edgeX - position[0]) >> 16));
        if ((edgeY - player.position[1] < 0 ? -(edgeY - player.position[1]) : edgeY - player.position[1])
                < hitBox[3] >> 1
                && (edgeX - player.position[0] < 0 ? -(edgeX - player.position[0]) : edgeX - player.position[0])
                < hitBox[2] >> 1) {
            player.takeDamage(unitTypes[unitType][17]);
            GameScreen.addCenterText(Engine.instance.getString(189), -32768);
        }
    }

    /**
     * Checked when a charge (mode 13) or mode 14 ends. If the controlled unit is in mode 2 or 4
     * and the boxes overlap, it takes column 17 damage, and type 13 or 9 shows its text.
     */
    private void checkContactHit()
    {
        if (category == 1) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Unit player;
        if ((player = RaceGame.player).mode != 2 && player.mode != 4) {
            return;
        }
        if (overlapsBox(player.hitBox)) {
            player.takeDamage(unitTypes[unitType][17]);
            if (unitType == 13) {
                GameScreen.addCenterText(Engine.instance.getString(190), -32768);
                return;
            }
            if (unitType == 9) {
                GameScreen.addCenterText(Engine.instance.getString(191), -32768);
            }
        }
    }

    /**
     * Category 8 deals column 17 damage on overlap with the controlled unit and is removed,
     * whatever mode that unit is in.
     */
    private void checkProjectileHit()
    {
        if (category != 8) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Unit player = RaceGame.player;
        if (overlapsBox(player.hitBox)) {
            player.takeDamage(unitTypes[unitType][17]);
            kill();
        }
    }

    /**
     * Steers toward a point swinging around the home offset by wanderRate·sin(phase) on each axis.
     * Each phase advances by (curSpeed << 7) / range per unit time, so a wider range cycles more
     * slowly, and an axis with range 0 keeps its phase and stays at home.
     */
    private void wander()
    {
        int time = Engine.frameBudget;
        int targetX = offset[0] + (((wanderRateX ^ FixedPoint.sin(wanderPhaseX)) & 0x8000000) != 0
                ? -(int) ((long) -wanderRateX * FixedPoint.sin(wanderPhaseX) >> 16)
                : (int) ((long) wanderRateX * FixedPoint.sin(wanderPhaseX) >> 16));
        int targetY = offset[1] + (((wanderRateY ^ FixedPoint.sin(wanderPhaseY)) & 0x8000000) != 0
                ? -(int) ((long) -wanderRateY * FixedPoint.sin(wanderPhaseY) >> 16)
                : (int) ((long) wanderRateY * FixedPoint.sin(wanderPhaseY) >> 16));
        if (wanderRateX > 0) {
            int rate = (int) (((long) (curSpeed << 7) << 16) / wanderRateX);
            wanderPhaseX += ((rate ^ time) & 0x8000000) != 0 ? -(int) ((long) -rate * time >> 16)
                    : (int) ((long) rate * time >> 16);
            wanderPhaseX &= 0xffffff;
        }
        if (wanderRateY > 0) {
            int rate = (int) (((long) (curSpeed << 7) << 16) / wanderRateY);
            wanderPhaseY += ((rate ^ time) & 0x8000000) != 0 ? -(int) ((long) -rate * time >> 16)
                    : (int) ((long) rate * time >> 16);
            wanderPhaseY &= 0xffffff;
        }
        moveTo(targetX, targetY);
    }

    /**
     * Accelerates toward the target rather than jumping. The wanted velocity is curSpeed along the
     * direction, with no y part for flag bits 1 or 2, and velocity approaches it in steps of
     * 2·curSpeed·time. While bounceScale lasts, the wanted velocity is blended toward the current
     * one, fully at 0.5 or more, so bounces carry through.
     */
    private void moveTo(int targetX, int targetY)
    {
        int time = Engine.frameBudget;
        int speed = curSpeed;
        int dx = targetX - position[0];
        int dy = targetY - position[1];
        int dist = FixedPoint.sqrt((((dx ^ dx) & 0x8000000) != 0 ? -(int) ((long) -dx * dx >> 16)
                : (int) ((long) dx * dx >> 16)) + (((dy ^ dy) & 0x8000000) != 0 ? -(int) ((long) -dy * dy >> 16)
                : (int) ((long) dy * dy >> 16)));
        int wantX = 0;
        int wantY = 0;
        if (dist > 0) {
            int dirX = (int) (((long) dx << 16) / dist);
            int dirY = (int) (((long) dy << 16) / dist);
            wantX = ((dirX ^ speed) & 0x8000000) != 0 ? -(int) ((long) -dirX * speed >> 16)
                    : (int) ((long) dirX * speed >> 16);
            wantY = ((dirY ^ speed) & 0x8000000) != 0 ? -(int) ((long) -dirY * speed >> 16)
                    : (int) ((long) dirY * speed >> 16);
        }
        int flags;
        if (((flags = unitTypes[unitType][9]) & 3) != 0) {
            wantY = 0;
        }
        int bounce;
        if ((bounce = bounceScale) > 0) {
            int blend = 65536 < bounce << 1 ? 65536 : bounce << 1;
            wantX = FixedPoint.lerp(blend, wantX, velocity[0]);
            wantY = FixedPoint.lerp(blend, wantY, velocity[1]);
        }
        int accel = speed << 1;
        int step = ((accel ^ time) & 0x8000000) != 0 ? -(int) ((long) -accel * time >> 16)
                : (int) ((long) accel * time >> 16);
        velocity[0] = RaceGame.approach(velocity[0], wantX, step);
        velocity[1] = RaceGame.approach(velocity[1], wantY, step);
        boolean turnInPlace = (flags & 4) != 0;
        boolean smoothTurn = (flags & 0x20) != 0;
        int maxAngle;
        if ((maxAngle = unitTypes[unitType][6]) > 0) {
            // point the sprite along the velocity, limited to maxAngle
            int vx = velocity[0];
            int vy = velocity[1];
            int oldAngle = angle;
            int len = FixedPoint.sqrt((((vx ^ vx) & 0x8000000) != 0 ? -(int) ((long) -vx * vx >> 16)
                    : (int) ((long) vx * vx >> 16)) + (((vy ^ vy) & 0x8000000) != 0 ? -(int) ((long) -vy * vy >> 16)
                    : (int) ((long) vy * vy >> 16)));
            int cos = 65536;
            if (len > 0) {
                cos = (int) (((long) vx << 16) / len);
            }
            // Heading is acos(vx / len) via a quarter turn minus asin, mirrored for vx < 0 and
            // negated for vy > 0. It is flipped for units facing right and clamped to ±column 6
            // when that is under a quarter turn; type 0's 2097152 allows an eighth of a turn
            // either way.
            angle = 4194304 - FixedPoint.asin(cos);
            if (vx < 0) {
                angle = 8388608 - angle;
            }
            if (vy > 0) {
                angle = -angle;
            }
            // Flag 4 units in mode 2 or 12 play the turn mode 3 when their direction flips, and
            // mode 3 flips facing when it ends; other units change facing at once.
            if (turnInPlace) {
                if ((mode == 2 || mode == 12) && vx < 0 != facingLeft) {
                    setState(3);
                }
            } else {
                facingLeft = vx < 0;
            }
            if (!facingLeft) {
                angle = -angle;
            }
            if (maxAngle < 4194304) {
                angle = angle < -maxAngle ? -maxAngle : angle > maxAngle ? maxAngle : angle;
            }
            angle &= 0xffffff;
            if (mode == 3) {
                angle = 0;
            }
            // Flag 0x20 eases the angle toward its new value at a quarter turn per unit time.
            if (smoothTurn) {
                angle = RaceGame.approachAngle(oldAngle, angle,
                        ((0x400000 ^ Engine.frameBudget) & 0x8000000) != 0
                        ? -(int) (-4194304L * Engine.frameBudget >> 16)
                        : (int) (4194304L * Engine.frameBudget >> 16));
            }
            return;
        }
        // Without a tilt limit, an x speed of exactly 0 also counts as facing left.
        if (turnInPlace) {
            if ((mode == 2 || mode == 12) && velocity[0] < 0 != facingLeft) {
                setState(3);
                return;
            }
        } else {
            facingLeft = velocity[0] <= 0;
        }
    }

    /**
     * The fast group 183-185 comes first, then the high group 157-159. Otherwise the text depends
     * on type: 1 uses 160-163, 6 uses 154-156, 12 uses 164-167, 13 uses 168-171, 16 uses 172-175
     * and 21 uses 176-178, and any other type gives an empty string.
     */
    private static String pickMessage(int type, boolean fast, boolean high)
    {
        if (fast) {
            switch (RaceGame.randomInRange(0, 2)) {
                case 0:
                    return Engine.instance.getString(183);
                case 1:
                    return Engine.instance.getString(184);
                case 2:
                    return Engine.instance.getString(185);
                default:
                    break;
            }
        }
        if (high) {
            switch (RaceGame.randomInRange(0, 2)) {
                case 0:
                    return Engine.instance.getString(157);
                case 1:
                    return Engine.instance.getString(158);
                case 2:
                    return Engine.instance.getString(159);
                default:
                    break;
            }
        }
        // each breaks to the message group of that unit type
        type21: {
            type16: {
                type13: {
                    type12: {
                        switch (type) {
                            case 1:
                                break;
                            case 6:
                                switch (RaceGame.randomInRange(0, 2)) {
                                    case 0:
                                        return Engine.instance.getString(154);
                                    case 1:
                                        return Engine.instance.getString(155);
                                    case 2:
                                        return Engine.instance.getString(156);
                                    default:
                                        break;
                                }
                                break;
                            case 12:
                                break type12;
                            case 13:
                                break type13;
                            case 16:
                                break type16;
                            case 21:
                                break type21;
                            default:
                                return "";
                        }
                        switch (RaceGame.randomInRange(0, 3)) {
                            case 0:
                                return Engine.instance.getString(160);
                            case 1:
                                return Engine.instance.getString(161);
                            case 2:
                                return Engine.instance.getString(162);
                            case 3:
                                return Engine.instance.getString(163);
                            default:
                                break;
                        }
                    }
                    switch (RaceGame.randomInRange(0, 3)) {
                        case 0:
                            return Engine.instance.getString(164);
                        case 1:
                            return Engine.instance.getString(165);
                        case 2:
                            return Engine.instance.getString(166);
                        case 3:
                            return Engine.instance.getString(167);
                        default:
                            break;
                    }
                }
                switch (RaceGame.randomInRange(0, 3)) {
                    case 0:
                        return Engine.instance.getString(168);
                    case 1:
                        return Engine.instance.getString(169);
                    case 2:
                        return Engine.instance.getString(170);
                    case 3:
                        return Engine.instance.getString(171);
                    default:
                        break;
                }
            }
            switch (RaceGame.randomInRange(0, 3)) {
                case 0:
                    return Engine.instance.getString(172);
                case 1:
                    return Engine.instance.getString(173);
                case 2:
                    return Engine.instance.getString(174);
                case 3:
                    return Engine.instance.getString(175);
                default:
                    break;
            }
        }
        switch (RaceGame.randomInRange(0, 2)) {
            case 0:
                return Engine.instance.getString(176);
            case 1:
                return Engine.instance.getString(177);
            case 2:
                return Engine.instance.getString(178);
            default:
                break;
        }
        return "";
    }
}
