// Game state: actor pool, score and combo, achievements, player steering and camera.
final class GameState
{
    /**
     * Popup texts indexed by achievement id and read by unlockAchievement. Slots 10 to 26 hold
     * texts 41 to 57 in order, and the entries after them repeat text 41. The array is filled when
     * the class loads, so Game.instance must already exist before GameState is first touched.
     */
    private static String[] achievementMessages =
            {
                    "", "", "", "", "", "", "", "", "", "",
                    Game.instance.getText(41), Game.instance.getText(42), Game.instance.getText(43),
                    Game.instance.getText(44), Game.instance.getText(45), Game.instance.getText(46),
                    Game.instance.getText(47), Game.instance.getText(48), Game.instance.getText(49),
                    Game.instance.getText(50), Game.instance.getText(51), Game.instance.getText(52),
                    Game.instance.getText(53), Game.instance.getText(54), Game.instance.getText(55),
                    Game.instance.getText(56), Game.instance.getText(57),
                    Game.instance.getText(41), Game.instance.getText(41), Game.instance.getText(41),
                    Game.instance.getText(41), Game.instance.getText(41), Game.instance.getText(41),
                    Game.instance.getText(41), Game.instance.getText(41), Game.instance.getText(41)
            };
    /**
     * One counter per achievement id 0 to 26. Most are 0/1 flags; 13 to 16 are running counts and
     * 24 is a bit set. syncAchievement and syncAllAchievements copy them into
     * Game.instance.registers[27 + id], and reset() loads them back from there.
     */
    public static int[] achievementCounters;
    /**
     * Per kill kind (0 or 1), the span in gameTime units that recordKill allows between the oldest
     * and newest of the remembered kills.
     */
    private static int[] timeWindows;
    /**
     * Per kill kind, how many recent kill times recordKill remembers, which is also the number of
     * kills the achievement needs; it sizes timeHistory.
     */
    private static int[] countThresholds;
    /**
     * Per kill kind, the achievement id that recordKill unlocks: 21 for kind 0 and 22 for kind 1.
     */
    private static int[] achievementIds;
    /**
     * Per kill kind, a non-zero entry stops recordKill from unlocking that kind's achievement.
     */
    private static int[] achievementFlags;

    /**
     * Threshold on stateTimer for each countdown number in state 1.
     */
    private static int countdownStep;

    /**
     * Camera follow speed per second; updateCamera multiplies it by frameSpeed to get the
     * per-frame easing step for the lead.
     */
    private static int followRate;

    /**
     * Factor applied to the view size to get the width and height of halfPositions.
     */
    private static int halfScale;

    /**
     * Factor applied to the view size to get the width and height of fullPositions.
     */
    private static int fullScale;

    /**
     * Factor multiplied into the player's horizontal velocity on each airborne frame, so the
     * sideways speed decays geometrically in the air.
     */
    private static final int damping;

    /**
     * stepRate value set by updateMultiplier on every level except level 9.
     */
    private static int normalRate;
    /**
     * stepRate value used on level 9.
     */
    private static int fastRate;

    /**
     * Steering input, with index 0 changed by the up and down keys and index 1 by the left and
     * right keys. It is static and outlives any one GameState, so the constructor zeroes it.
     */
    public static int[] scrollOffsets;

    /**
     * scrollOffsets[0] shifted left by 5. It is copied at the start of update(), before this
     * frame's keys change the offsets, so a key press reaches the physics one frame later.
     */
    private int offsetX;

    /**
     * scrollOffsets[1] shifted left by 5, copied at the same moment as offsetX.
     */
    private int offsetY;

    /**
     * Set once the 100 pool actors exist, so that later calls to resetActorPool reuse them instead
     * of creating new ones.
     */
    private boolean initialized;

    /**
     * Fixed set of 100 actors. An actor counts as claimed while its inUse is true, and the array
     * is never reallocated.
     */
    private Actor[] actorPool;

    /**
     * The first activeCount entries are the claimed actors. allocateActor appends to it and
     * update() rebuilds it at the end of each frame.
     */
    public Actor[] activeActors;

    /**
     * Six lists of claimed actors grouped by unitId; update() fills row t up to typeCounts[t].
     */
    public Actor[][] actorsByType;

    public int activeCount;

    public int[] typeCounts;

	/**
	 * Shared generator behind randomInRange, nextBoolean and nextInt. Each GameState construction
	 * replaces it and seeds it from the clock.
	 */
	public static IsaacRandom random;

    public static WaveManager spawner;

    public static WaveBackground controller;

    /**
     * Sum of Game.frameDelta since reset(). The kill and burst rings store these values, and their
     * windows are measured in the same units.
     */
    public int gameTime;

    /**
     * The player actor. resetActorPool claims it from a pool in which every slot has just been
     * freed, so it is actorPool[0] and activeActors[0].
     */
    public static Actor player;

    public int score;

    /**
     * Set during game over when the score beats one of the ten stored scores.
     */
    public boolean newHighScore;

    /**
     * Number of combo steps so far. updateMultiplier raises it up to a cap set by the level, and
     * the count selects the multiplier.
     */
    private int comboCount;

    public int stepRate;

    /**
     * Score at the moment the multiplier first rose above 1. endCombo measures the streak from
     * here.
     */
    private int scoreMark;

    /**
     * Largest score gained during one combo whose multiplier went above 1.
     */
    private int bestStreak;

    /**
     * Upper bound on the player's tilt. It eases toward 0x100000, or toward 0x200000 while
     * boosting, and reset() sets it back to 0x100000.
     */
    private int tiltLimit;

    /**
     * 0 after reset() until setState(1), 1 for the start countdown and drop-in, 2 for play, 3 for
     * game over.
     */
    public int state;

    public int subState;

    /**
     * Sum of frameSpeed since the last change of state, or since a substate step that cleared it.
     */
    private int stateTimer;

    private int countdown;

    public int heightLimit;

    public int distanceTravelled;

    public int totalPoints;

    /**
     * Weight from 0 to 1.0 (16.16) for the camera's vertical follow.
     */
    private int verticalFollow;

    /**
     * True from the start of state 1 until the player's y passes Actor.groundY; until then
     * verticalFollow does not grow.
     */
    private boolean awaitingGround;

    /**
     * Camera lead offsets, eased each frame toward a fraction of the player's velocity.
     */
    private int accumX = 0;
    private int accumY = 0;
    /**
     * Player position as the camera sees it, with y scaled by verticalFollow while that is below
     * 1.0.
     */
    private int posX = 0;
    private int posY = 0;
    /**
     * Scalar steering speed. updatePhysics moves it toward the speed requested for the level and
     * multiplies the steering vector by it.
     */
    private int velocity;

    /**
     * View rectangles stored as {x, y, width, height}. updateDimensions sets the sizes and
     * updateCamera centres the origins on the camera point.
     */
    public int[] anchorPositions;
    public int[] halfPositions;
    public int[] fullPositions;

    /**
     * One ring of event times per burst bucket, sized by bucketSizes and written by isBurst.
     */
    private int[][] bucketHistory;
    private int[] bucketCursors;
    /**
     * One ring of kill times per kill kind, sized by countThresholds and written by recordKill.
     */
    private int[][] timeHistory;
    private int[] timeCursors;

    /**
     * Ring length of each of the six burst buckets.
     */
    private static int[] bucketSizes;
    /**
     * Greatest time span, in gameTime units, that isBurst accepts between the oldest and newest
     * event of a bucket.
     */
    private static int[] bucketLimits;

    /**
     * Score multiplier of 1, 2, 4 or 8. It is 0 until reset() sets it to 1.
     */
    public int multiplier;

    /**
     * Per-category counters for 25 categories; reset() zeroes both arrays.
     */
    public int[] aliveByType;
    public int[] hitBuckets;

    // Allocates the pools and seeds the random generator.
    public GameState()
    {
        offsetX = 0;
        offsetY = 0;
        initialized = false;
        actorPool = new Actor[100];
        activeActors = new Actor[100];
        actorsByType = new Actor[6][100];
        activeCount = 0;
        typeCounts = new int[6];
        gameTime = 0;
        score = 0;
        newHighScore = false;
        comboCount = 0;
        stepRate = 0;
        scoreMark = 0;
        bestStreak = 0;
        anchorPositions = new int[4];
        halfPositions = new int[4];
        fullPositions = new int[4];
        bucketHistory = new int[6][];
        bucketCursors = new int[6];
        timeHistory = new int[2][];
        timeCursors = new int[2];
        multiplier = 0;
        aliveByType = new int[25];
        hitBuckets = new int[25];

        // The clock in milliseconds, cut to int, serves as the seed, so each construction most
        // likely gives a different sequence.
        random = new IsaacRandom();
        final int seed = (int) System.currentTimeMillis();
        random.setSeed(seed);

        // When no WaveBackground exists yet, a stack trace is printed and construction continues
        // with controller null.
        if ((controller = WaveBackground.instance) == null)
        {
            try { throw new Exception(); }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Set before any actor is created or reset below.
        Actor.world = this;
        // Must run before WaveManager is built and before reset(), because it creates the pool
        // and sets the static player.
        this.resetActorPool();
        // Set before the WaveManager is built, so its constructor already finds this state.
        WaveManager.game = this;
        spawner = new WaveManager();
        this.updateDimensions();
        // scrollOffsets is static, so it is allocated only once, but it is zeroed for every new
        // state.
        if (scrollOffsets == null)
        {
            scrollOffsets = new int[2];
        }
        scrollOffsets[0] = 0;
        scrollOffsets[1] = 0;
        // Each bucket ring gets its own length; the rings must exist before clearBuckets runs.
        for (int i = 0; i < 6; i++)
        {
            this.bucketHistory[i] = new int[bucketSizes[i]];
        }
        this.clearBuckets();
        // The kill rings are as long as their kill thresholds (5 and 15), so a full ring holds
        // exactly the kills that recordKill needs.
        for (int i = 0; i < 2; i++)
        {
            this.timeHistory[i] = new int[countThresholds[i]];
        }
        this.clearTimeHistory();
    }

    /**
     * Returns a value from min to max inclusive; with min 0 and max 2 the spread is 3, and the
     * result is |r| % 3 in 0..2.
     */
    public static int randomInRange(final int min, final int max)
    {
        final int spread = max - min + 1;
        int result = Math.abs(random.nextInt());
        result %= spread;
        return result + min;
    }

    public static boolean nextBoolean()
    {
        // Only the lowest bit of the generator output decides the result.
        final int raw = random.nextInt() & 0x1;
        return raw == 1;
    }

    /**
     * Keeps the low 24 bits, giving 0 to 0xFFFFFF, which is the same range as the angles used by
     * addAngle.
     */
    public static int nextInt()
    {
        final int raw = random.nextInt();
        return raw & 0xFFFFFF;
    }

    /**
     * Starts a new game. The pool reset comes first because it creates a new player, which the
     * steps below place and set up.
     */
    public final void reset()
    {
        this.resetActorPool();
        SoundEvents.reset();
        this.score = 0;
        this.comboCount = 0;
        this.stepRate = 0;
        this.scoreMark = 0;
        this.bestStreak = 0;
        this.multiplier = 1;
        this.gameTime = 0;
        this.state = 0;
        this.stateTimer = 0;
        this.velocity = 0;
        this.heightLimit = Actor.groundY;
        this.distanceTravelled = 0;
        this.totalPoints = 0;

        // Clear the per-category counters.
        for (int i = 0; i < 25; i++)
        {
            this.aliveByType[i] = 0;
            this.hitBuckets[i] = 0;
        }

        // Place the player at the camera's start target.
        final TileMap camera = GameplayScreen.world;
        // The map spawns its objects before its spawn point is copied into the player.
        camera.spawnObjects();
        player.pos[0] = camera.spawnX;
        player.pos[1] = camera.spawnY;

        // The view sizes are set before updateCamera positions the rectangles around the new
        // camera point.
        this.updateDimensions();
        this.clearBuckets();
        this.clearTimeHistory();
        this.updateCamera();
        // The player's state is set only after the camera has been placed on its new position.
        player.setState(2);
        player.computeAim();
        player.computeHitBox();

        this.tiltLimit = 0x100000;
        this.newHighScore = false;

        // A non-zero registers[4] marks that saved counters exist. In that case the 27 counters
        // are loaded from registers 27 to 53; otherwise the flag is set and the counters keep
        // their values in memory.
        if (Game.instance.registers[4] != 0)
        {
            for (int i = 0; i < 27; i++)
            {
                GameState.achievementCounters[i] = Game.instance.registers[i + 27];
            }
        }
        else
        {
            Game.instance.registers[4] = 1;
        }
        // state was just set to 0, so this call always runs the entry code for state 1.
        this.setState(1);
    }

    /**
     * Each scaled size is size * scale >> 16. With halfScale 2.0 a width W becomes 2W, and with
     * fullScale 1.5 it becomes 1.5W. The origins stay 0 here and are filled by updateCamera.
     */
    private void updateDimensions()
    {
        // View rectangles (x, y, width, height): the view size, and the view scaled by halfScale
        // for halfPositions and by fullScale for fullPositions.
        int[] rect;

        rect = this.anchorPositions;
        rect[0] = 0;
        rect[1] = 0;
        rect[2] = TileMap.screenWidthFixed;
        rect[3] = TileMap.screenHeightFixed;

        rect = this.halfPositions;
        rect[0] = 0;
        rect[1] = 0;
        rect[2] = (((TileMap.screenWidthFixed ^ halfScale) & 0x8000000) != 0)
                ? -(int) ((long) -TileMap.screenWidthFixed * halfScale >> 16)
                : (int) ((long) TileMap.screenWidthFixed * halfScale >> 16);
        rect[3] = (((TileMap.screenHeightFixed ^ halfScale) & 0x8000000) != 0)
                ? -(int) ((long) -TileMap.screenHeightFixed * halfScale >> 16)
                : (int) ((long) TileMap.screenHeightFixed * halfScale >> 16);

        rect = this.fullPositions;
        rect[0] = 0;
        rect[1] = 0;
        rect[2] = (((TileMap.screenWidthFixed ^ fullScale) & 0x8000000) != 0)
                ? -(int) ((long) -TileMap.screenWidthFixed * fullScale >> 16)
                : (int) ((long) TileMap.screenWidthFixed * fullScale >> 16);
        rect[3] = (((TileMap.screenHeightFixed ^ fullScale) & 0x8000000) != 0)
                ? -(int) ((long) -TileMap.screenHeightFixed * fullScale >> 16)
                : (int) ((long) TileMap.screenHeightFixed * fullScale >> 16);
    }

    /**
     * Frees every pool actor, zeroes the active and type counts, and claims a new player from the
     * empty pool.
     */
    private void resetActorPool()
    {
        if (!this.initialized)
        {
            for (int i = 0; i < 100; i++)
            {
                // A slot that is already filled on the first build only prints a stack trace; the
                // slot is still replaced.
                if (this.actorPool[i] != null)
                {
                    try
                    {
                        throw new Exception();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                this.actorPool[i] = new Actor();
            }
            this.initialized = true;
        }
        // Runs on every call, so actors left from a previous game lose their inUse and dead marks
        // before being reset.
        for (int i = 0; i < 100; i++)
        {
            this.activeActors[i] = null;
            this.actorPool[i].inUse = false;
            this.actorPool[i].dead = false;
            this.actorPool[i].reset();
        }
        this.activeCount = 0;
        for (int i = 0; i < 6; i++)
        {
            this.typeCounts[i] = 0;
        }
        // Every slot is free at this point, so the scan in allocateActor stops at index 0.
        player = this.allocateActor();
        player.initPlayer();
    }

    // Claim a free actor from the pool and add it to the active list; null when the pool is full.
    public final Actor allocateActor()
    {
        // Linear scan from slot 0, so the lowest free slot is claimed first.
        for (int i = 0; i < 100; i++)
        {
            Actor actor;
            if (!(actor = this.actorPool[i]).inUse)
            {
                actor.inUse = true;
                // The actor is appended at once, so updateActors reaches it in the same pass if it
                // is claimed during that pass.
                this.activeActors[this.activeCount++] = actor;
                actor.reset();
                return actor;
            }
        }
        return null;
    }

    /**
     * Zeroes every bucket ring and rewinds its cursor. isBurst compares times against these zeros.
     */
    private void clearBuckets()
    {
        for (int i = 0; i < 6; i++)
        {
            for (int j = 0; j < bucketSizes[i]; j++)
            {
                this.bucketHistory[i][j] = 0;
            }
            this.bucketCursors[i] = 0;
        }
    }

    /**
     * Zeroes the kill rings and cursors; recordKill takes a zero oldest entry to mean that the
     * ring has not filled yet.
     */
    private void clearTimeHistory()
    {
        for (int i = 0; i < 2; i++)
        {
            for (int j = 0; j < countThresholds[i]; j++)
            {
                this.timeHistory[i][j] = 0;
            }
            this.timeCursors[i] = 0;
        }
    }

    // Records the current time in the bucket's ring of recent events. Returns true, and
    // clears the ring, when the oldest entry lies within the bucket's time limit.
    public final boolean isBurst(final int bucket)
    {
        // cursor is the slot written this time. After the advance, the cursor points to the oldest
        // entry, which is the one overwritten next.
        final int cursor = this.bucketCursors[bucket];
        final int[] history = this.bucketHistory[bucket];
        final int size = bucketSizes[bucket];
        final int limit = bucketLimits[bucket];

        bucketCursors[bucket]++;
        this.bucketCursors[bucket] %= size;
        history[cursor] = this.gameTime;

        // Example for bucket 0 (size 3, limit 5000): events at 1000, 3000 and 5500 leave 1000 as
        // the oldest, and 5500 - 1000 = 4500 is at most 5000, so the call returns true. Cleared
        // slots hold 0, so while gameTime is at most the limit a single event already returns
        // true.
        final int oldestTime = history[this.bucketCursors[bucket]];
        boolean burst;
        // Clearing the ring means three new events are needed before the next true.
        if (burst = this.gameTime - oldestTime <= limit) for (int j = 0; j < size; j++)
        {
            history[j] = 0;
        }
        return burst;
    }

    // Whether the counter of achievement `id` has reached its goal.
    private static boolean isAchievementReached(final int id)
    {
        // Ids outside 10 to 26 print a stack trace, and the checks below still run.
        if (id < 10 || id >= 27)
        {
            try { throw new Exception(); }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Goals are 768 * 1024 = 786432 for id 11, the counts 500, 1000, 5000 and 10000 for ids 13
        // to 16, ten set bits for id 24, and a count of at least 1 for every other id.
        switch (id)
        {
            case 11:
                return achievementCounters[id] >= 768 * 1024;
            case 13:
                return achievementCounters[id] >= 500;
            case 14:
                return achievementCounters[id] >= 1000;
            case 15:
                return achievementCounters[id] >= 5000;
            case 16:
                return achievementCounters[id] >= 10000;
            case 24:
                return FixedPoint.bitCount(achievementCounters[24]) == 10;
            default:
                return achievementCounters[id] >= 1;
        }
    }

    // Records a kill of the given kind. When the last countThresholds[kind] kills
    // fell within timeWindows[kind], the history is cleared and the matching
    // achievement is unlocked.
    public final void recordKill(final int kind)
    {
        // Uses the same ring scheme as isBurst: write at the old cursor, advance it, and read the
        // oldest entry at the new cursor.
        final int cursor = this.timeCursors[kind];
        final int[] history = this.timeHistory[kind];
        final int ringSize = countThresholds[kind];
        final int span = timeWindows[kind];

        timeCursors[kind]++;
        this.timeCursors[kind] %= ringSize;
        history[cursor] = this.gameTime;

        final int oldestTime = history[this.timeCursors[kind]];
        final boolean withinSpan = (this.gameTime - oldestTime) <= span;
        final int diff = this.gameTime - oldestTime;
        final String dbg = new StringBuffer().append("gametime: ").append(this.gameTime)
                .append(" oldestTime: ").append(oldestTime).append(" diff: ").append(diff).toString();

        // A zero oldest entry means fewer than countThresholds[kind] kills since the last clear.
        // Example for kind 0: kills at 1000, 2000, 3000, 4000 and 5000 give an oldest of 1000 and
        // a span of 4000, which is within 30000, so the unlock goes ahead.
        if (oldestTime == 0 || !withinSpan)
        {
            return;
        }

        // Clearing the ring means the full count of kills is needed again.
        for (int i = 0; i < ringSize; i++)
        {
            history[i] = 0;
        }

        final int achievement = achievementIds[kind];
        // Unlocks only while the counter is still 0, so the popup and register write happen once
        // per achievement.
        if (achievementCounters[achievement] == 0 && achievementFlags[kind] == 0)
        {
            final String msg = new StringBuffer()
                    .append("Activated ACHIEVEMENT: ").append(achievement)
                    .append(" after killing ").append(countThresholds[kind])
                    .append(" in ").append(timeWindows[kind]).toString();
            achievementCounters[achievement] = 1;
            GameState.syncAchievement(achievement);
            // The achUnlocked[] index is the achievement id minus 12, so achievement 21 maps to slot
            // 9.
            Game.instance.achUnlocked[achievement - 12] = true;
            GameState.unlockAchievement(achievement);
        }
    }

    /**
     * Advances the combo by one step. Example: at levelIndex 4 the cap is 20, so comboCount
     * reaches 20 and the multiplier goes 1, then 2 at 10 kills, then 4 at 20, and never 8 on that
     * level.
     */
    public final void updateMultiplier()
    {
        final int prev = this.multiplier;

        int needed = 30;
        if (Actor.levelIndex < 3)
        {
            needed = 10;
        }
        else if (Actor.levelIndex < 6)
        {
            needed = 20;
        }

        int rate = GameState.normalRate;
        if (Actor.levelIndex == 9)
        {
            rate = GameState.fastRate;
        }

        if (this.comboCount < needed)
        {
            this.comboCount++;
        }
        // Set on every call, including those where comboCount is already at its cap.
        this.stepRate = rate;

        if (this.comboCount >= 30)
        {
            this.multiplier = 8;
        }
        else if (this.comboCount >= 20)
        {
            this.multiplier = 4;
        }
        else if (this.comboCount >= 10)
        {
            this.multiplier = 2;
        }
        else
        {
            this.multiplier = 1;
        }

        if (this.multiplier != prev)
        {
            // -1 means no sound.
            int sound = -1;
            if (this.multiplier <= 1)
            {
                sound = 22;
            }
            else
            {
                String text = null;
                switch (this.multiplier)
                {
                    case 2:
                        text = Game.instance.getText(221);
                        sound = 20;
                        break;
                    case 4:
                        text = Game.instance.getText(222);
                        sound = 23;
                        break;
                    case 8:
                        text = Game.instance.getText(223);
                        sound = 24;
                        break;
                }
                GameplayScreen.addHeadline(text, -1);
                // The mark is taken only when the multiplier leaves 1, so a later rise from 2 to 4
                // still measures the streak from the start of the combo.
                if (prev == 1)
                {
                    this.scoreMark = this.score;
                }
            }
            if (sound != -1)
            {
                SoundEvents.playEventSound(sound);
            }
        }
    }

    /**
     * Example: scoreMark 1200 and score 3000 give a gain of 1800, which replaces bestStreak if
     * that is lower. The combo then starts again from a count of 0 and a multiplier of 1.
     */
    public final void endCombo()
    {
        if (this.multiplier > 1)
        {
            final int gained = this.score - this.scoreMark;
            if (gained > this.bestStreak)
            {
                this.bestStreak = gained;
            }
        }
        this.stepRate = 0;
        this.comboCount = 0;
        this.multiplier = 1;
    }

    // Turns angle `value` toward `target` by at most `delta` the shorter way; angles wrap at 0x1000000.
    public static int addAngle(final int value, final int target, final int delta)
    {
        // Maps the difference into -0x800000 to 0x7FFFFF. Example: value 0xF00000 and target
        // 0x100000 give a difference of 0x200000, so the turn crosses the wrap forward instead of
        // going back by 0xE00000.
        int diff = target - value;
        diff += 0x800000;
        diff &= 0xFFFFFF;
        diff -= 0x800000;
        return value + GameState.approach(0, diff, delta) & 0xFFFFFF;
    }

    // Moves `current` toward `target` by `step` without overshooting.
    public static int approach(final int current, final int target, final int step)
    {
        // step is taken as non-negative. Example: approach(10, 3, 5) returns 5, and approach(10,
        // 8, 5) returns 8 because it would overshoot.
        if (target > current)
        {
            return (current + step < target) ? current + step : target;
        }
        if (current - step > target)
        {
            return current - step;
        }
        return target;
    }

    // Like approach, but within `range` of the target the step shrinks in proportion
    // to the remaining distance, down to the 16.16 factor `minScale`.
    private static int easeToward(int current, final int target, int step, final int range, final int minScale)
    {
        // Example with step 1.0, range 8.0 and minScale 0.125: at a distance of 2.0 the ratio is
        // 0.25, so the step becomes 0.25. At a distance of 0.5 the ratio of 0.0625 is raised to
        // 0.125, so the step never drops to zero.
        if (target > current)
        {
            if (target - current < range)
            {
                int ratio;
                final int scale = (ratio = (int) (((long) (target - current) << 16) / range)) < minScale
                        ? minScale : ratio > 65536 ? 65536 : ratio;
                step = ((step ^ scale) & 0x8000000) != 0 ? -(int) ((long) -step * scale >> 16)
                        : (int) ((long) step * scale >> 16);
            }
            current = current + step < target ? current + step : target;
        }
        else if (target < current)
        {
            if (current - target < range)
            {
                int ratio;
                final int scale = (ratio = (int) (((long) (current - target) << 16) / range)) < minScale
                        ? minScale : ratio > 65536 ? 65536 : ratio;
                step = ((step ^ scale) & 0x8000000) != 0 ? -(int) ((long) -step * scale >> 16)
                        : (int) ((long) step * scale >> 16);
            }
            current = current - step > target ? current - step : target;
        }
        return current;
    }

    public final void setState(final int newState)
    {
        final int oldState = this.state;
        // Setting the same state again is ignored, which leaves stateTimer and subState untouched.
        if (newState == oldState)
        {
            return;
        }
        this.state = newState;
        // Every real change restarts the timer; state 2 has no entry code beyond this.
        this.stateTimer = 0;

        switch (newState)
        {
            case 1:
                // Start: count down from 3 while the player drops in from above the screen.
                this.subState = 0;
                // A negative y puts the player above 0. subState 2 of state 1 then raises its
                // downward velocity until y reaches 0.
                player.pos[1] = -(((Viewport.screenHeight >> 1) + 46) << 12);
                // verticalFollow starts at 0, which pins the camera's y follow until the player has
                // landed.
                this.verticalFollow = 0;
                this.awaitingGround = true;
                // The countdown runs 3, 2, 1.
                this.countdown = 3;
                Game.gameEngine.showMessage(Game.instance.getText(272), this.countdown, true);
                // A new power tier from 0 to 2 is drawn for each start.
                GameplayScreen.powerTier = randomInRange(0, 2);
                break;
            case 3:
                // Game over: clear the message.
                this.subState = 0;
                Game.gameEngine.showMessage("", 0, false);
                break;
        }
    }

    // Shows the popup for an achievement id and plays its sound (a no-op for -1).
    private static void unlockAchievement(final int id)
    {
        if (id == -1)
        {
            return;
        }
        // achievementMessages is indexed by achievement id. Ids 0 to 9 map to empty strings.
        GameplayScreen.addBottomPopup(achievementMessages[id], id);
        SoundEvents.playEventSound(45);
    }

    // Achievement checks after a round's score tally; `eat25Humans` counts one more
    // toward the 500 achievement.
    final void checkScoreAchievements(final boolean eat25Humans)
    {
        // Holds only the last id unlocked in this call, so when several unlock together, each is
        // synced and flagged but only the last one gets the popup and sound.
        int activated = -1;

        int humanTotal = 0;
        for (int i = 0; i < 25; i++)
        {
            // Counts kills of every unit kind whose unitTable row starts with 3.
            if (Actor.unitTable[i][0] == 3)
            {
                humanTotal += Actor.killsByType[i];
            }
        }
        if (humanTotal >= 25 && achievementCounters[12] == 0)
        {
            achievementCounters[12] = 1;
            final String eat25Line = new StringBuffer().append("eAchEat25HumansSG: ")
                    .append(achievementCounters[12]).toString();
            activated = 12;
            GameState.syncAchievement(12);
            Game.instance.achUnlocked[0] = true;
        }

        // The counter climbs past 500 to 501 and then stops, so the unlock below fires only on the
        // call where it equals 500.
        if (eat25Humans && achievementCounters[13] <= 500)
        {
            achievementCounters[13]++;
            if (achievementCounters[13] == 500)
            {
                final String eat500Line = new StringBuffer().append("eAchEat500Humans: ")
                        .append(achievementCounters[13]).toString();
                activated = 13;
                GameState.syncAchievement(13);
                Game.instance.achUnlocked[1] = true;
            }
        }

        // Counters 14 to 16 rise together until counter 16 passes 10000. They reach 1000, 5000 and
        // 10000 on different calls, so the else-if chain below unlocks at most one per call.
        if (achievementCounters[16] <= 10000)
        {
            final int[] c = achievementCounters;
            c[14]++;
            c[15]++;
            c[16]++;
        }
        if (achievementCounters[14] == 1000)
        {
            activated = 14;
            GameState.syncAchievement(14);
            Game.instance.achUnlocked[2] = true;
        }
        else if (achievementCounters[15] == 5000)
        {
            activated = 15;
            GameState.syncAchievement(15);
            Game.instance.achUnlocked[3] = true;
        }
        else if (achievementCounters[16] == 10000)
        {
            activated = 16;
            GameState.syncAchievement(16);
            Game.instance.achUnlocked[4] = true;
        }

        // Needs 100 kills of unit kind 10, and achievement 20 below needs 20 kills of kind 11.
        if (achievementCounters[19] == 0 && Actor.killsByType[10] >= 100)
        {
            achievementCounters[19] = 1;
            activated = 19;
            GameState.syncAchievement(19);
            Game.instance.achUnlocked[7] = true;
        }

        if (achievementCounters[20] == 0 && Actor.killsByType[11] >= 20)
        {
            achievementCounters[20] = 1;
            activated = 20;
            GameState.syncAchievement(20);
            Game.instance.achUnlocked[8] = true;
        }

        GameState.unlockAchievement(activated);
    }

    /**
     * Unlocks 17 above 10000 total points and 18 above 100000.
     */
    final void checkPointAchievements()
    {
        int activated = -1;
        if (achievementCounters[17] == 0 && this.totalPoints > 10000)
        {
            achievementCounters[17] = 1;
            activated = 17;
        }
        if (achievementCounters[18] == 0 && this.totalPoints > 100000)
        {
            achievementCounters[18] = 1;
            activated = 18;
        }
        // When both thresholds are crossed in one call, activated is 18, so the popup, register
        // copy and unlock slot here are those of 18.
        if (activated != -1)
        {
            GameState.unlockAchievement(activated);
            GameState.syncAchievement(activated);
            Game.instance.achUnlocked[activated - 12] = true;
        }
    }

    /**
     * Achievement 23 needs exactly 10 medals in the current game. The popup at the end shows 24
     * when both unlock in the same call.
     */
    final void checkFinalAchievements()
    {
        int activated = -1;
        if (achievementCounters[23] == 0 && Actor.medalCount == 10)
        {
            achievementCounters[23] = 1;
            activated = 23;
            GameState.syncAchievement(activated);
            Game.instance.achUnlocked[11] = true;
        }
        // Counter 24 collects medalMask bits across games. The achievement fires on the call where
        // the tenth distinct bit appears.
        final int before = FixedPoint.bitCount(achievementCounters[24]);
        // Once ten bits are set the mask is no longer updated, so the achievement cannot fire a
        // second time.
        if (before < 10)
        {
            achievementCounters[24] |= Actor.medalMask;
            final int after = FixedPoint.bitCount(achievementCounters[24]);
            if (after == 10)
            {
                activated = 24;
                GameState.syncAchievement(activated);
                Game.instance.achUnlocked[12] = true;
            }
        }
        GameState.unlockAchievement(activated);
    }

    // Per-frame update: advances the clock, applies the scroll keys, runs the state
    // machine, moves the camera and rebuilds the active lists.
    public final void update()
    {
        // gameTime advances in frameDelta units, the same units as the kill and burst windows.
        this.gameTime += Game.frameDelta;

        // Held keys push the scroll offsets: pushing against the current sign first pulls
        // the offset back toward zero by 25, otherwise it grows by 4 (2 per axis on diagonals).
        this.offsetY = GameState.scrollOffsets[1] << 5;
        this.offsetX = GameState.scrollOffsets[0] << 5;

        // Only one direction counts per frame, in the order right, left, up, down, then the four
        // diagonals, which react only to presses. Right and left change index 1, while up and down
        // change index 0. Example: holding right with scrollOffsets[1] at 30 gives 5, then 0 on
        // the next frame, then -4.
        if (Game.instance.rightPressed || Game.instance.rightHeld)
        {
            int y = GameState.scrollOffsets[1];
            if (y > 0)
            {
                y -= 25;
                if (y < 0)
                {
                    y = 0;
                }
            }
            else
            {
                y -= 4;
            }
            GameState.scrollOffsets[1] = y;
        }
        else if (Game.instance.leftPressed || Game.instance.leftHeld)
        {
            int y = GameState.scrollOffsets[1];
            if (y < 0)
            {
                y += 25;
                if (y > 0)
                {
                    y = 0;
                }
            }
            else
            {
                y += 4;
            }
            GameState.scrollOffsets[1] = y;
        }
        else if (Game.instance.upPressed || Game.instance.upHeld)
        {
            int x = GameState.scrollOffsets[0];
            if (x > 0)
            {
                x -= 25;
                if (x < 0)
                {
                    x = 0;
                }
            }
            else
            {
                x -= 4;
            }
            GameState.scrollOffsets[0] = x;
        }
        else if (Game.instance.downPressed || Game.instance.downHeld)
        {
            int x = GameState.scrollOffsets[0];
            if (x < 0)
            {
                x += 25;
                if (x > 0)
                {
                    x = 0;
                }
            }
            else
            {
                x += 4;
            }
            GameState.scrollOffsets[0] = x;
        }
        else if (Game.instance.upLeftPressed)
        {
            int y = GameState.scrollOffsets[1];
            int x = GameState.scrollOffsets[0];
            if (y < 0)
            {
                y += 25;
                if (y > 0)
                {
                    y = 0;
                }
            }
            else
            {
                y += 2;
            }
            if (x > 0)
            {
                x -= 25;
                if (x < 0)
                {
                    x = 0;
                }
            }
            else
            {
                x -= 2;
            }
            GameState.scrollOffsets[0] = x;
            GameState.scrollOffsets[1] = y;
        }
        else if (Game.instance.downLeftPressed)
        {
            int y = GameState.scrollOffsets[1];
            int x = GameState.scrollOffsets[0];
            if (y > 0)
            {
                y -= 25;
                if (y < 0)
                {
                    y = 0;
                }
            }
            else
            {
                y -= 2;
            }
            if (x > 0)
            {
                x -= 25;
                if (x < 0)
                {
                    x = 0;
                }
            }
            else
            {
                x -= 2;
            }
            GameState.scrollOffsets[0] = x;
            GameState.scrollOffsets[1] = y;
        }
        else if (Game.instance.downRightPressed)
        {
            int y = GameState.scrollOffsets[1];
            int x = GameState.scrollOffsets[0];
            if (y > 0)
            {
                y -= 25;
                if (y < 0)
                {
                    y = 0;
                }
            }
            else
            {
                y -= 2;
            }
            if (x < 0)
            {
                x += 25;
                if (x > 0)
                {
                    x = 0;
                }
            }
            else
            {
                x += 2;
            }
            GameState.scrollOffsets[0] = x;
            GameState.scrollOffsets[1] = y;
        }
        else if (Game.instance.upRightPressed)
        {
            int y = GameState.scrollOffsets[1];
            int x = GameState.scrollOffsets[0];
            if (y < 0)
            {
                y += 25;
                if (y > 0)
                {
                    y = 0;
                }
            }
            else
            {
                y += 2;
            }
            if (x < 0)
            {
                x += 25;
                if (x > 0)
                {
                    x = 0;
                }
            }
            else
            {
                x += 2;
            }
            GameState.scrollOffsets[0] = x;
            GameState.scrollOffsets[1] = y;
        }

        // These conditions contradict themselves, so the offsets are never changed here.
        if (this.offsetX > 0 && this.offsetX < 0)
        {
            this.offsetX = 0;
        }
        else if (this.offsetX < 0 && this.offsetX > 0)
        {
            this.offsetX = 0;
        }
        if (this.offsetY > 0 && this.offsetY < 0)
        {
            this.offsetY = 0;
        }
        else if (this.offsetY < 0 && this.offsetY > 0)
        {
            this.offsetY = 0;
        }

        final int frameSpeed = Game.frameSpeed;
        // stateTimer grows by frameSpeed in every state, so 65536 is one second.
        this.stateTimer += frameSpeed;

        switch (this.state)
        {
            case 2: // gameplay: spawning, then physics and actor updates.
                // Waves spawn before physics and actor updates, so a new actor is updated in the
                // frame it appears.
                spawner.update();
                this.updatePhysics();
                this.updateActors();
                break;
            case 1: // start: countdown, then the player falls in.
                // During the start sequence the actors update but updatePhysics does not run, so
                // steering has no effect.
                this.updateActors();
                switch (this.subState)
                {
                    // stateTimer counts frameSpeed units, so this step lasts countdownStep (0.75 in
                    // 16.16).
                    case 0: // countdown, one step per countdownStep.
                        if (this.stateTimer > countdownStep)
                        {
                            this.countdown--;
                            this.stateTimer = 0;
                            if (this.countdown > 0)
                            {
                                // Countdown still running: show the next number.
                                Game.gameEngine.showMessage(Game.instance.getText(272), this.countdown, true);
                            }
                            else
                            {
                                Game.gameEngine.showMessage(Game.instance.getText(273), 0, false);
                                this.subState = 1;
                            }
                        }
                        break;
                    // A one-frame step that restarts the timer before the fall begins.
                    case 1:
                        this.subState = 2;
                        this.stateTimer = 0;
                        break;
                    case 2: // the player falls until it reaches y = 0, then play starts.
                        if (player.pos[1] < 0)
                        {
                            // Adds 70.0 per second of gravity, scaled by frameSpeed, and caps the
                            // fall speed at 16.0 (1048576).
                            player.vel[1] += (((0x460000 ^ frameSpeed) & 0x8000000) != 0)
                                    ? -(int) ((-4587520L * frameSpeed) >> 16) : (int) ((4587520L * frameSpeed) >> 16);
                            if (player.vel[1] >= 1048576)
                            {
                                player.vel[1] = 1048576;
                            }
                        }
                        else
                        {
                            // Play begins as soon as the player's y is no longer negative.
                            this.setState(2);
                        }
                        break;
                }
                break;
            case 3: // game over: keep simulating, then show the score.
                this.updatePhysics();
                this.updateActors();
                switch (this.subState)
                {
                    case 0:
                        // After one second, check for a high score and show the score screen.
                        if (this.stateTimer > 65536)
                        {
                            this.subState = 1;
                            this.stateTimer = 0;
                            boolean qualifies = false;
                            // Checks the score against the first column of the ten stored entries;
                            // beating any one of them qualifies.
                            for (int i = 0; i < 10; i++)
                            {
                                if (this.score > Game.instance.getScore(i, 0))
                                {
                                    qualifies = true;
                                    this.newHighScore = true;
                                    break;
                                }
                            }
                            Game.gameEngine.showScore(this.score, qualifies);
                        }
                        break;
                    // subState 2 has no action, so game over stays there until something outside
                    // changes the state.
                    case 1:
                        this.subState = 2;
                        break;
                }
                break;
        }

        // The camera is updated in every state, including 0.
        this.updateCamera();

        // Rebuild the active list: release actors marked dirty, then sort the active
        // ones into their type lists.
        this.activeCount = 0;
        for (int i = 0; i < 6; i++)
        {
            typeCounts[i] = 0;
        }
        for (int i = 0; i < 100; i++)
        {
            final Actor actor = this.actorPool[i];
            // Actors marked dead are freed only here, after all updates, so they stay in this
            // frame's lists and their slots can be claimed again next frame.
            if (actor.dead)
            {
                actor.inUse = false;
                actor.dead = false;
            }
            if (actor.inUse)
            {
                this.activeActors[this.activeCount++] = actor;
                int type = 0;
                // Any unitId not listed goes to list 0. Example: unitId 19 goes to list 4 and
                // unitId 5 to list 0.
                switch (actor.unitId)
                {
                    case 0:
                        type = 5;
                        break;
                    case 2:
                        type = 3;
                        break;
                    case 4:
                        type = 1;
                        break;
                    case 6:
                        type = 2;
                        break;
                    case 19:
                        type = 4;
                        break;
                }
                this.actorsByType[type][typeCounts[type]++] = actor;
            }
        }
    }

    // Per-frame player physics: eases the speed and the velocity toward the steering
    // target taken from the scroll offsets, applies gravity in the air, and turns the
    // player's heading toward its direction of motion.
    private void updatePhysics()
    {
        final int frameSpeed = Game.frameSpeed;

        // Caps the time step at 6553, about 0.1 of a second, so one long frame cannot apply more
        // force than that.
        final int dtMs = (frameSpeed < 6553) ? frameSpeed : 6553;

        final boolean boosting = Actor.boostLevel > 0;

        // The requested speed is half of column 5 of the current level's table row.
        int requestedSpeed = Actor.levelTable[Actor.levelIndex][5] >> 1;
        // 2.0 in 16.16, the smallest magnitude the horizontal steering target may have; boosting
        // raises it by the same factor as the speed.
        int movePerSec = 131072;
        if (boosting)
        {
            // While boosting, both values are multiplied by 1 + boostGlow.
            requestedSpeed += (((requestedSpeed ^ Actor.boostGlow) & 0x8000000) != 0)
                    ? -(int) ((-requestedSpeed * (long) Actor.boostGlow) >> 16)
                    : (int) ((requestedSpeed * (long) Actor.boostGlow) >> 16);
            movePerSec += (((movePerSec ^ Actor.boostGlow) & 0x8000000) != 0)
                    ? -(int) ((-movePerSec * (long) Actor.boostGlow) >> 16)
                    : (int) ((movePerSec * (long) Actor.boostGlow) >> 16);
        }

        final boolean airborne = player.pos[1] < Actor.groundY;

        // In state 7 the player drifts instead of steering. In the air it is damped and falls; on
        // the ground x eases to 0 and y eases toward deathTimer, with a step of 8.0 per second
        // times dtMs. The method returns before any steering.
        if (player.state == 7)
        {
            final int gravity = 524288;
            final int burstGravity = ((gravity ^ dtMs) & 0x8000000) != 0
                    ? -(int) ((-gravity * (long) dtMs) >> 16)
                    : (int) ((gravity * (long) dtMs) >> 16);
            if (airborne)
            {
                player.vel[0] = (((player.vel[0] ^ damping) & 0x8000000) != 0)
                        ? -(int) ((-player.vel[0] * (long) damping) >> 16)
                        : (int) ((player.vel[0] * (long) damping) >> 16);
                player.vel[1] += (((0x460000 ^ dtMs) & 0x8000000) != 0)
                        ? -(int) ((-4587520L * dtMs) >> 16) : (int) ((4587520L * dtMs) >> 16);
            }
            else
            {
                player.vel[0] = GameState.easeToward(player.vel[0], 0,
                        burstGravity, 524288, 8192);
                player.vel[1] = GameState.easeToward(player.vel[1],
                        Actor.deathTimer, burstGravity, 524288, 8192);
            }
            // deathTimer decays at a quarter of burstGravity per frame.
            Actor.deathTimer = GameState.approach(Actor.deathTimer, 0, burstGravity >> 2);
            return;
        }

        // In state 6 the player on the ground brakes to a stop and the method returns. In the air
        // it is damped, falls, and then goes on through the normal steering below.
        if (player.state == 6)
        {
            if (!airborne)
            {
                final int gravity = 524288;
                final int dashDrag = ((gravity ^ dtMs) & 0x8000000) != 0
                        ? -(int) ((-gravity * (long) dtMs) >> 16)
                        : (int) ((gravity * (long) dtMs) >> 16);
                player.vel[0] = GameState.easeToward(player.vel[0], 0,
                        dashDrag, 524288, 8192);
                player.vel[1] = GameState.easeToward(player.vel[1], 0,
                        dashDrag, 524288, 8192);
                return;
            }
            player.vel[0] = (((player.vel[0] ^ damping) & 0x8000000) != 0)
                    ? -(int) ((-player.vel[0] * (long) damping) >> 16)
                    : (int) ((player.vel[0] * (long) damping) >> 16);
            player.vel[1] += (((0x460000 ^ dtMs) & 0x8000000) != 0)
                    ? -(int) ((-4587520L * dtMs) >> 16) : (int) ((4587520L * dtMs) >> 16);
        }

        // Pending hits scale the speed by slowFactor. Only when there are none does a running
        // ballTimer halve it.
        if (Actor.pendingHits > 0)
        {
            requestedSpeed = (((requestedSpeed ^ Actor.slowFactor) & 0x8000000) != 0)
                    ? -(int) ((-requestedSpeed * (long) Actor.slowFactor) >> 16)
                    : (int) ((requestedSpeed * (long) Actor.slowFactor) >> 16);
        }
        else if (Actor.ballTimer > 0)
        {
            requestedSpeed = requestedSpeed >> 1;
        }

        // The scalar speed moves toward the request at 32.0 per second, scaled by dtMs.
        this.velocity = GameState.approach(this.velocity, requestedSpeed,
                (((0x200000 ^ dtMs) & 0x8000000) != 0)
                        ? -(int) ((-2097152L * dtMs) >> 16) : (int) ((2097152L * dtMs) >> 16));

        // Sixteen times the speed, used as the easing rate for velocity, markPos and the turn, so
        // a faster player responds faster.
        final int rotMs = this.velocity << 4;

        // 1.0 plus Game.fixedScale, the gain applied to the steering offsets.
        final int kCam = 65536 + Game.fixedScale;

        // The scaled offset is clamped to ±8192 and then shifted left by 3, so each axis lies
        // within ±1.0. Example: scrollOffsets[0] of 4 gives offsetX 128, and with a gain of 1.0 px
        // becomes 1024.
        final int px = (((((this.offsetX ^ kCam) & 0x8000000) != 0
                ? -(int) ((-this.offsetX * (long) kCam) >> 16) : (int) ((this.offsetX * (long) kCam) >> 16)) < -8192)
                ? -8192
                : ((((this.offsetX ^ kCam) & 0x8000000) != 0
                ? -(int) ((-this.offsetX * (long) kCam) >> 16) : (int) ((this.offsetX * (long) kCam) >> 16)) > 8192)
                ? 8192
                : ((this.offsetX ^ kCam) & 0x8000000) != 0
                ? -(int) ((-this.offsetX * (long) kCam) >> 16) : (int) ((this.offsetX * (long) kCam) >> 16)) << 3;
        final int py = (((((this.offsetY ^ kCam) & 0x8000000) != 0
                ? -(int) ((-this.offsetY * (long) kCam) >> 16) : (int) ((this.offsetY * (long) kCam) >> 16)) < -8192)
                ? -8192
                : ((((this.offsetY ^ kCam) & 0x8000000) != 0
                ? -(int) ((-this.offsetY * (long) kCam) >> 16) : (int) ((this.offsetY * (long) kCam) >> 16)) > 8192)
                ? 8192
                : ((this.offsetY ^ kCam) & 0x8000000) != 0
                ? -(int) ((-this.offsetY * (long) kCam) >> 16) : (int) ((this.offsetY * (long) kCam) >> 16)) << 3;

        final int tx = (((px ^ this.velocity) & 0x8000000) != 0)
                ? -(int) ((-px * (long) this.velocity) >> 16) : (int) ((px * (long) this.velocity) >> 16);
        // py is negated, so a positive offsetY steers toward smaller y.
        final int ty = (((-py ^ this.velocity) & 0x8000000) != 0)
                ? -(int) ((py * (long) this.velocity) >> 16) : (int) ((-py * (long) this.velocity) >> 16);

        int capX, capY;
        // A zero tx counts as non-negative, so with no horizontal input the target is +movePerSec.
        if (((tx < 0) ? -tx : tx) < movePerSec)
        {
            capX = (tx < 0) ? -movePerSec : movePerSec;
        }
        else
        {
            capX = tx;
        }
        if (boosting)
        {
            capY = ty;
        }
        else
        {
            // Unless boosting, the horizontal magnitude is raised to at least the vertical
            // magnitude.
            final int leash = (ty < 0) ? -ty : ty;
            capX = (capX < 0) ? ((capX < -leash) ? capX : -leash) : ((capX > leash) ? capX : leash);
            capY = ty;
        }

        boolean burst = false;
        // Momentum above 0.75 suppresses damping and gravity in the air below. Any positive
        // momentum blends the target with the current velocity by a weight of twice the momentum,
        // capped at 1.0.
        final int strength = player.momentum;
        if (strength > 49152)
        {
            burst = true;
        }
        if (strength > 0)
        {
            final int mix = (65536 < (strength << 1)) ? 65536 : (strength << 1);
            capX = FixedPoint.lerp(mix, capX, player.vel[0]);
            capY = FixedPoint.lerp(mix, capY, player.vel[1]);
        }

        int responseMs = (((rotMs ^ dtMs) & 0x8000000) != 0)
                ? -(int) ((-rotMs * (long) dtMs) >> 16) : (int) ((rotMs * (long) dtMs) >> 16);

        // While turning around (state 3) the response is cut to a quarter.
        if (player.state == 3)
        {
            responseMs >>= 2;
        }

        // In the air the target becomes the actual velocity, so markPos and the heading follow the
        // real motion. On the ground the velocity eases toward the steering target instead.
        if (airborne)
        {
            if (!burst)
            {
                // The horizontal damping is skipped while Actor.rescuing is set.
                if (!Actor.rescuing)
                {
                    player.vel[0] = (((player.vel[0] ^ damping) & 0x8000000) != 0)
                            ? -(int) ((-player.vel[0] * (long) damping) >> 16)
                            : (int) ((player.vel[0] * (long) damping) >> 16);
                }
                player.vel[1] += (((0x460000 ^ dtMs) & 0x8000000) != 0)
                        ? -(int) ((-4587520L * dtMs) >> 16) : (int) ((4587520L * dtMs) >> 16);
            }
            capX = player.vel[0];
            capY = player.vel[1];
        }
        else
        {
            // A running splashTimer cuts the ground response to a quarter again, on top of the
            // state 3 cut.
            if (Actor.splashTimer > 0)
            {
                responseMs >>= 2;
            }
            player.vel[0] = GameState.easeToward(player.vel[0], capX,
                    responseMs, 524288, 8192);
            player.vel[1] = GameState.easeToward(player.vel[1], capY,
                    responseMs, 524288, 8192);
        }

        // A player in state 2 whose target points against its facing starts turning around.
        if (player.state == 2 && player.facingLeft != (capX < 0))
        {
            player.setState(3);
        }

        // markPos is a smoothed copy of the target, and its direction drives the heading below.
        Actor.markPos[0] = GameState.easeToward(Actor.markPos[0], capX,
                responseMs, 524288, 8192);
        Actor.markPos[1] = GameState.easeToward(Actor.markPos[1], capY,
                responseMs, 524288, 8192);

        final int dx = Actor.markPos[0];
        final int dy = Actor.markPos[1];
        // dist is the length of markPos, so facingRatio is dx / dist in 16.16. A zero length gives
        // a ratio of 0 and avoids dividing by zero.
        final int dist = FixedPoint.sqrt((((dx ^ dx) & 0x8000000) != 0
                ? -(int) ((-dx * (long) dx) >> 16) : (int) ((dx * (long) dx) >> 16))
                + (((dy ^ dy) & 0x8000000) != 0
                ? -(int) ((-dy * (long) dy) >> 16) : (int) ((dy * (long) dy) >> 16)));
        int facingRatio;
        if (dist <= 0)
        {
            facingRatio = 0;
        }
        else
        {
            facingRatio = (int) (((long) dx << 16) / dist);
        }

        // For leftward motion the heading is mirrored about 0x400000 by taking 0x800000 minus it.
        int heading = 0x400000 - FixedPoint.cos(facingRatio);
        if (dx < 0)
        {
            heading = 0x800000 - heading;
        }

        final int prevCap = this.tiltLimit;
        final int headingCeil = boosting ? 0x200000 : 0x100000;
        this.tiltLimit = GameState.easeToward(this.tiltLimit, headingCeil,
                (((0x400000 ^ dtMs) & 0x8000000) != 0)
                        ? -(int) ((-4194304L * dtMs) >> 16) : (int) ((4194304L * dtMs) >> 16),
                0x400000, 8192);

        // The tilt is limited by tiltLimit from the previous frame, which eases toward 0x100000,
        // or 0x200000 while boosting.
        int target = (heading < prevCap) ? heading : prevCap;
        // The sign of the tilt flips for dy > 0 and flips again when the player faces right. The
        // mask then wraps negatives, so -0x100000 becomes 0xF00000.
        if (dy > 0)
        {
            target = -target;
        }

        if (!player.facingLeft)
        {
            target = -target;
        }
        target &= 0xFFFFFF;

        // During the turnaround the target tilt is level.
        if (player.state == 3)
        {
            target = 0;
        }

        // Turn the heading the shorter way around toward the target.
        final int turn = (((0x400000 ^ dtMs) & 0x8000000) != 0)
                ? -(int) ((-4194304L * dtMs) >> 16) : (int) ((4194304L * dtMs) >> 16);
        final int current = player.heading;
        // The turn step is 64.0 per second times dtMs, and it eases within 0x100000 of the target.
        // The result is masked back to 24 bits.
        player.heading = current + GameState.easeToward(0,
                (target - current + 0x800000 & 0xFFFFFF) - 0x800000, turn, 0x100000, 8192) & 0xFFFFFF;
    }

    private void updateActors()
    {
        // activeCount is read again on each pass, so actors claimed during an update are updated
        // in this same loop.
        for (int i = 0; i < this.activeCount; i++)
        {
            this.activeActors[i].update();
        }
    }

    // Eases the camera toward the player plus a lead along the player's velocity,
    // clamps it to the world and updates the view rectangles.
    private void updateCamera()
    {
        // 0.25 in 16.16: by default the camera aims a quarter of the player's velocity ahead.
        int lead = 16384;
        if (Actor.boostLevel > 0)
        {
            // The 0.25 lead is divided by (1 + boostGlow), so the camera leads less while
            // boosting.
            lead = (int) (((long) 16384 << 16) / (Actor.boostGlow + 65536));
        }
        // Example: with lead 0.25 and a horizontal velocity of 8.0, leadX is 2.0. With boostGlow
        // at 1.0 the lead drops to 0.125, so leadX is 1.0.
        final int leadX = ((lead ^ player.vel[0]) & 0x8000000) != 0
                ? -(int) ((long) -lead * player.vel[0] >> 16)
                : (int) ((long) lead * player.vel[0] >> 16);
        final int leadY = ((lead ^ player.vel[1]) & 0x8000000) != 0
                ? -(int) ((long) -lead * player.vel[1] >> 16)
                : (int) ((long) lead * player.vel[1] >> 16);
        // followRate times frameSpeed; the accumulators move by this much per frame until they are
        // within 8.0 of the lead, and then more slowly.
        final int followStep = ((followRate ^ Game.frameSpeed) & 0x8000000) != 0
                ? -(int) ((long) -followRate * Game.frameSpeed >> 16)
                : (int) ((long) followRate * Game.frameSpeed >> 16);
        this.accumX = GameState.easeToward(this.accumX, leadX, followStep, 524288, 8192);
        this.accumY = GameState.easeToward(this.accumY, leadY, followStep, 524288, 8192);
        this.posX = player.pos[0];
        this.posY = player.pos[1];
        // While verticalFollow is below 1.0, both the camera's y position and its y lead are scaled
        // by it.
        if (this.verticalFollow < 65536)
        {
            this.posY = ((this.verticalFollow ^ player.pos[1]) & 0x8000000) != 0
                    ? -(int) ((long) -this.verticalFollow * player.pos[1] >> 16)
                    : (int) ((long) this.verticalFollow * player.pos[1] >> 16);
            this.accumY = ((this.verticalFollow ^ this.accumY) & 0x8000000) != 0
                    ? -(int) ((long) -this.verticalFollow * this.accumY >> 16)
                    : (int) ((long) this.verticalFollow * this.accumY >> 16);
        }
        // verticalFollow ramps only after the player has passed groundY. It then reaches 1.0 after
        // one second of frameSpeed.
        if (this.awaitingGround)
        {
            if (player.pos[1] > Actor.groundY)
            {
                this.awaitingGround = false;
            }
        }
        else if (this.verticalFollow < 65536)
        {
            this.verticalFollow = 65536 < this.verticalFollow
                    + (((0x10000 ^ Game.frameSpeed) & 0x8000000) != 0
                    ? -(int) (-65536L * Game.frameSpeed >> 16) : (int) (65536L * Game.frameSpeed >> 16))
                    ? 65536
                    : this.verticalFollow
                    + (((0x10000 ^ Game.frameSpeed) & 0x8000000) != 0
                    ? -(int) (-65536L * Game.frameSpeed >> 16) : (int) (65536L * Game.frameSpeed >> 16));
        }
        // The camera point is clamped to 0 through TileMap.originX horizontally.
        final int x = this.posX + this.accumX < 0 ? 0
                : this.posX + this.accumX > TileMap.originX ? TileMap.originX : this.posX + this.accumX;
        // The vertical clamp allows one unit (65536) past TileMap.originY.
        final int y = this.posY + this.accumY < 0 ? 0
                : this.posY + this.accumY > TileMap.originY + 65536 ? TileMap.originY + 65536 : this.posY + this.accumY;
        TileMap.cameraX = x;
        TileMap.cameraY = y;
        // Each view rectangle is centred on the camera point by subtracting half of its own size.
        this.anchorPositions[0] = x - (this.anchorPositions[2] >> 1);
        this.anchorPositions[1] = y - (this.anchorPositions[3] >> 1);
        this.halfPositions[0] = x - (this.halfPositions[2] >> 1);
        this.halfPositions[1] = y - (this.halfPositions[3] >> 1);
        this.fullPositions[0] = x - (this.fullPositions[2] >> 1);
        this.fullPositions[1] = y - (this.fullPositions[3] >> 1);
    }

    /**
     * Copies one counter into the saved register block; callers change the counter before calling
     * this.
     */
    private static void syncAchievement(final int achievement)
    {
        // Achievement counters are stored at registers[27 + id]. reset() reads them back from the
        // same slots.
        Game.instance.registers[achievement + 27] = GameState.achievementCounters[achievement];
    }

    /**
     * Copies all 27 counters into the register block and grants ids 12 to 22 whose goals are met.
     */
    public static void syncAllAchievements()
    {
        for (int i = 0; i < 27; i++)
        {
            Game.instance.registers[i + 27] = GameState.achievementCounters[i];
            // Only ids 12 to 22 are checked here. Each one maps to achUnlocked[id - 12] and
            // registers[id - 2].
            if (i >= 12 && i <= 22 && GameState.isAchievementReached(i))
            {
                final int idx = i - 12;
                // Only a register still at -1 is switched to 1, so each achievement is granted
                // here at most once.
                if (Game.instance.registers[idx + 10] == -1)
                {
                    Game.instance.achUnlocked[idx] = true;
                    Game.instance.registers[idx + 10] = 1;
                }
            }
        }
    }

    // Formats a non-negative number with comma thousands separators.
    public static String formatNumber(int n)
    {
        if (n == 0)
        {
            return "0";
        }
        String formatted = "";
        while (n > 0)
        {
            final int group = n % 1000;
            n = (n - group) / 1000;
            if (n >= 1)
            {
                formatted = new StringBuffer().append(",")
                        .append(Game.padNumber(group, 3, '0')).append(formatted)
                        .toString();
            }
            else
            {
                formatted = new StringBuffer().append("").append(group)
                        .append(formatted).toString();
            }
        }
        return formatted;
    }

    static
    {
        final String[] msgs =
                {
                        "", "", "", "", "", "", "", "", "", "",
                        Game.instance.getText(61), Game.instance.getText(62), Game.instance.getText(63),
                        Game.instance.getText(64), Game.instance.getText(65), Game.instance.getText(66),
                        Game.instance.getText(67), Game.instance.getText(68), Game.instance.getText(69),
                        Game.instance.getText(70), Game.instance.getText(71), Game.instance.getText(72),
                        Game.instance.getText(73), Game.instance.getText(74), Game.instance.getText(75),
                        Game.instance.getText(76), Game.instance.getText(77),
                        Game.instance.getText(61), Game.instance.getText(61), Game.instance.getText(61),
                        Game.instance.getText(61), Game.instance.getText(61), Game.instance.getText(61),
                        Game.instance.getText(61), Game.instance.getText(61), Game.instance.getText(61)
                };
        // One slot for each achievement id from 0 to 26.
        achievementCounters = new int[27];
        // Both kill kinds share a window of 30000 gameTime units.
        timeWindows = new int[]
                {
                        30 * 1000, 30 * 1000
                };
        countThresholds = new int[]
                {
                        5, 15
                };
        achievementIds = new int[]
                {
                        21, 22
                };
        achievementFlags = new int[]
                {
                        0, 0
                };
        final int[] words = new int[1];
        words[0] = 27;
        final int[] thresholds =
                {
                        25, 27, 27
                };
        // Decimal strings are parsed once into 16.16 values: 0.75, 32, 2.0, 1.5, 0.95, 3 and 4.
        countdownStep = FixedPoint.parse("0.75");
        followRate = FixedPoint.parse("32");
        halfScale = FixedPoint.parse("2.0");
        fullScale = FixedPoint.parse("1.5");
        damping = FixedPoint.parse("0.95");
        normalRate = FixedPoint.parse("3");
        fastRate = FixedPoint.parse("4");
        // The shared references start empty; the constructor and resetActorPool fill them.
        GameState.spawner = null;
        GameState.controller = null;
        GameState.player = null;
        // Six burst buckets: bucket i needs bucketSizes[i] events within bucketLimits[i], for
        // example 2 events within 4000 for bucket 1.
        GameState.bucketSizes = new int[]
                {
                        3, 2, 3, 3, 3, 4
                };
        GameState.bucketLimits = new int[]
                {
                        5000, 4000, 5000, 5000, 3000, 3500
                };
    }
}
