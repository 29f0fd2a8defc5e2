/**
 * Keeps spawner records and spawns their entities over time.
 *
 * Holds up to 450 spawner records and 8 formation slots. Each tick it updates
 * the spawner records, moves the occupied slots along their level-table path,
 * and during wave bursts spawns extra entities at the horizon.
 * The wave timer alternates between burst periods and quiet intervals.
 */
final class WaveManager {

    // per record: type, x, y, state, alive count, hold count, delay, last update time, batch size, flag
    public int[][]  entities     = new int[450][10];
    /**
     * addEntity appends at this index without a bound check, so callers may add at most 450
     * records between resets.
     */
    public int      entityCount;
    /**
     * Record index where the next budgeted pass resumes once there are more than 100 records.
     */
    private int      spawnCursor;

    // per slot: record index, level table row, x, y, count, alive ratio, phase time
    public int[][]  slots        = new int[8][7];
    /**
     * Placement offsets for mounted spawns: the first three serve unit 16 and the next three unit
     * 21; carrier y is measured from WaveBackground.horizonOffset and rider offsets from the
     * carrier.
     */
    private static int riderXOffset  = FixedPoint.parse("-2.5");
    private static int riderYOffset  = FixedPoint.parse("-0.5");
    private static int carrierYOffset = FixedPoint.parse("-1.0");
    private static int secondXOffset   = FixedPoint.parse("-3");
    private static int secondYOffset   = FixedPoint.parse("-0.5");
    private static int secondCarrierYOffset = FixedPoint.parse("-1.0");
    private static int initialLevel   = FixedPoint.parse("2");
    private static int fixedPointScale = (int)(0x100000000L / initialLevel);


    /**
     * Rises by one per burst spawn and falls only through decrementSpawnCount or reset, not when a
     * burst ends, so at most four burst entities can be outstanding across bursts.
     */
    private int      spawnCount;
    /**
     * Time left in the current burst or quiet interval, reduced by Game.frameSpeed on each update.
     */
    private int      waveTimer;
    private boolean  inWaveBurst;

    /**
     * Null until assigned from outside; update, addEntity and spawnShot dereference it, so it must
     * be set before they are called.
     */
    public static GameState   game;
    /**
     * Indexed by record type 0..34; columns as read by updateEntity are unit id, carrier id (-1
     * for none), minimum and maximum batch size, dispersion, pathTable row (0 for no formation),
     * minimum Actor.levelIndex, and respawn delay, where -1 retires the record once its group is
     * gone. Rows whose unit id is -1 never spawn anything.
     */
    private static int[][] unitTypes;
    public static int[][] pathTable;

    static {
        FixedPoint.parse("2");
        game = null;
        unitTypes = new int[][]{{-1, -1, 0, 0, 0, 0, 0, 0}, {10, -1, 1, 1, 0, 0, 0, 0},
                {3, -1, 1, 1, 524288, 0, 0, FixedPoint.parse("90")}, {8, -1, 1, 1, 524288, 0, 0, FixedPoint.parse("85")},
                {7, -1, 1, 1, 524288, 0, 1, FixedPoint.parse("75")}, {9, -1, 1, 1, 524288, 0, 0, FixedPoint.parse("90")},
                {17, -1, 1, 1, 524288, 0, 0, FixedPoint.parse("130")}, {-1, -1, 1, 1, 0, 0, 0, 0},
                {1, -1, 1, 1, 524288, 0, 0, FixedPoint.parse("110")}, {12, -1, 1, 1, 524288, 0, 0, FixedPoint.parse("110")},
                {13, -1, 1, 1, 524288, 0, 2, FixedPoint.parse("75")}, {-1, -1, 1, 1, 0, 0, 0, 0}, {-1, -1, 1, 1, 0, 0, 0, 0},
                {4, -1, 10, 20, 524288, 4, 0, FixedPoint.parse("80")}, {2, -1, 3, 8, 524288, 1, 0, FixedPoint.parse("110")},
                {5, -1, 1, 3, 524288, 2, 2, FixedPoint.parse("80")}, {6, -1, 1, 5, 524288, 3, 0, 1310720},
                {13, -1, 2, 2, 524288, 3, 2, 1966080}, {-1, -1, 1, 1, 0, 0, 0, 0}, {16, 15, 1, 1, 0, 0, 3, FixedPoint.parse("100")},
                {21, 22, 1, 1, 0, 0, 5, FixedPoint.parse("80")}, {14, -1, 2, 3, 524288, 1, 0, FixedPoint.parse("115")},
                {11, -1, 1, 1, 131072, 0, 0, -1}, {-1, -1, 1, 1, 0, 0, 0, 0}, {23, -1, 1, 1, 0, 0, 0, -1},
                {23, -1, 1, 1, 0, 0, 0, -1}, {23, -1, 1, 1, 0, 0, 0, -1}, {23, -1, 1, 1, 0, 0, 0, -1},
                {23, -1, 1, 1, 0, 0, 0, -1}, {23, -1, 1, 1, 0, 0, 0, -1}, {23, -1, 1, 1, 0, 0, 0, -1},
                {23, -1, 1, 1, 0, 0, 0, -1}, {23, -1, 1, 1, 0, 0, 0, -1}, {23, -1, 1, 1, 0, 0, 0, -1},
                {24, -1, 1, 1, 0, 0, 0, -1}};
        // Rows are chosen by unitTypes column 5; updateSlot reads columns 0 and 1 as x and y
        // amplitudes and columns 4 and 5 as x and y angle rates. Row 0 is never put in a slot,
        // because pathRow 0 skips claimSlot.
        pathTable = new int[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0},
                {1310720, 262144, 786432, 589824, FixedPoint.parse("30"), FixedPoint.parse("23"), 2097152, 458752, 0},
                {3932160, 262144, 393216, 262144, FixedPoint.parse("20"), FixedPoint.parse("13"), 0, 0, 0},
                {1310720, 0, 786432, 589824, FixedPoint.parse("60"), 0, 0, 0, 0},
                {655360, 131072, 131072, 98304, FixedPoint.parse("60"), FixedPoint.parse("49"), 8388608, 4915200, 0}};
    }

    
    public WaveManager() {
        reset();
    }

    
    /**
     * Records are dropped by zeroing the count, not by clearing their rows, which addEntity
     * overwrites; slots are freed by the -1 record index, and the first burst waits for the
     * initial quiet interval.
     */
    public final void reset() {
        entityCount = 0;
        spawnCursor = 0;

        for (int i = 0; i < 8; i++) {
            slots[i][0] = -1;
        }

        spawnCount   = 0;
        inWaveBurst  = false;
        waveTimer    = 1310720;  // 20.0 in Q16.16
    }

    
    public final void update() {
        // Process spawner records (at most 100 per tick)
        if (entityCount <= 100) {
            // With 100 records or fewer, each is updated every tick and spawnCursor is left alone.
            for (int i = 0; i < entityCount; i++) {
                updateEntity(i);
            }
        } else {
            int index = spawnCursor;
            // With 250 records and spawnCursor 200 this visits 200..249 and then 0..49, leaving
            // the cursor at 50; records visited less often get a larger dt in updateEntity, so
            // their delays still follow game time.
            for (int budget = 100; budget > 0; budget--) {
                updateEntity(index);
                index++;
                if (index >= entityCount) {
                    index = 0;
                }
            }
            spawnCursor = index;
        }

        // Update occupied slots
        for (int s = 0; s < 8; s++) {
            int entityIdx = slots[s][0];
            if (entityIdx == -1) {
                continue;
            }
            if (entityIdx >= 450) {
                break;
            }
            int[] entry = entities[entityIdx];
            // A slot is freed once its record has no live members; a slot claimed during this tick
            // survives, since updateEntity has already added the batch to the alive count.
            if (entry[4] <= 0) {
                slots[s][0] = -1;
            } else {
                updateSlot(s);
            }
        }

        // Manage wave timing
        waveTimer -= Game.frameSpeed;
        // Bursts last 3.0 to 4.0 and quiet intervals 16.0 to 20.0; any overshoot below zero is
        // dropped when the timer is reloaded.
        if (waveTimer <= 0) {
            if (inWaveBurst) {
                inWaveBurst = false;
                waveTimer = GameState.randomInRange(1048576, 1310720);
            } else {
                inWaveBurst = true;
                waveTimer = GameState.randomInRange(196608, 262144);
            }
        }

        // Spawn new entities during wave burst
        if (inWaveBurst && spawnCount < 4 && game.anchorPositions[1] <= WaveBackground.horizonOffset) {
            // At most one burst entity is made per tick, and only while anchorPositions[1] is no
            // greater than the horizon; if no actor is free the tick ends without counting a
            // spawn.
            Actor spawned = game.allocateActor();
            if (spawned == null) {
                return;
            }
            // With anchorPositions[0] 100, anchorPositions[2] 50 and a random pick of 20 this
            // gives 120, then 70 if the player moves left or 170 otherwise, zero velocity counting
            // as rightward.
            int spawnX = game.anchorPositions[0] + GameState.randomInRange(0, game.anchorPositions[2]);

            if (GameState.player.vel[0] < 0) {
                spawnX -= game.anchorPositions[2];
            } else {
                spawnX += game.anchorPositions[2];
            }

            spawned.spawn(10, spawnX, WaveBackground.horizonOffset, -1, -1);

            // For draws below 10 the entity is offset in y, scattered and has its vertical
            // velocity cleared.
            if (GameState.randomInRange(0, 100) < 10) {
                spawned.pos[1] -= 262144;  // 4.0
                spawned.scatter();
                spawned.vel[1] = 0;
            }

            spawnCount++;
        }
    }

    
    public final void addEntity(int type, int x, int y) {
        // New records start in state 2 with no delay, so they may spawn on their first update.
        int idx = entityCount++;
        int[] entry = entities[idx];
        entry[0] = type;
        entry[1] = x;
        entry[2] = y;
        entry[3] = 2;
        entry[4] = 0;
        entry[5] = 0;
        entry[6] = 0;
        // last update time, used by updateEntity for dt tracking
        entry[7] = game.gameTime;
        entry[8] = 0;
        entry[9] = 0;
    }

    
    /**
     * Record states: 1 waits for its point to leave game.halfPositions, 2 counts down its delay
     * and then spawns, 3 is retired and ignored.
     */
    private void updateEntity(int idx) {
        if (idx < 0 || idx >= 450) {
            return;
        }
        int[] entry = entities[idx];
        // The time stamp moves on before any early return, so time a record spends blocked by the
        // level gate is not later taken off its delay.
        int dt = (game.gameTime - entry[7]) * 66;
        entry[7] = game.gameTime;

        int type = entry[0];
        if (type == 0) {
            return;
        }

        int state = entry[3];
        if (state == 3) {
            return;
        }

        int minPlayerLevel = unitTypes[type][6];
        if (Actor.levelIndex < minPlayerLevel) {
            return;
        }

        int x = entry[1];
        int y = entry[2];

        if (state == 1) {
            if (Actor.containsPoint(x, y, game.halfPositions)) {
                // still passable, wait
            } else {
                // left the area: ready to spawn again
                state = 2;
                entry[3] = state;
            }
        } else if (state == 2) {
            // Check countdown timer
            int timer = entry[6];
            if (timer > 0) {
                // Clamped at zero; even when it reaches zero here, the spawn check waits for the
                // record's next visit.
                int newTimer = 0 > timer - dt ? 0 : timer - dt;
                entry[6] = newTimer;
            } else if (Actor.containsPoint(x, y, game.fullPositions)) {
                // Position passable, check spawn condition
                if (entry[4] != 0 || Actor.containsPoint(x, y, game.anchorPositions)) {
                    state = 1;
                    entry[3] = state;
                } else {
                    // Try to spawn
                    int spawnType = type;
                    // Only types 1..34 index unitTypes; any other type just parks the record in
                    // state 1.
                    if (spawnType <= 0 || spawnType >= 35) {
                        state = 1;
                        entry[3] = state;
                    } else {
                        int[] unitType = unitTypes[spawnType];
                        int unitId   = unitType[0];
                        int carrierId = unitType[1];
                        int minCount = unitType[2];
                        int maxCount = unitType[3];
                        int dispersion = unitType[4];
                        int pathRow  = unitType[5];

                        if (unitId >= 0 && unitType[0] != -1) {
                            // Holds from addHold take priority and are consumed; otherwise a
                            // random count between the minimum and maximum is drawn when the
                            // maximum exceeds 1, so type 13 spawns 10 to 20 at a time; otherwise
                            // one.
                            int batchSize = 1;
                            if (entities[idx][5] > 0) {
                                batchSize = entities[idx][5];
                                entities[idx][5] = 0;
                            } else if (maxCount > 1) {
                                batchSize = GameState.randomInRange(minCount, maxCount);
                                entities[idx][8] = batchSize;
                            }

                            if (batchSize > 0) {
                                int patternIndex = -1;
                                int orbitStep  = 0;
                                int orbitAngle = 0;

                                // claimSlot returns -1 when all eight slots are busy, and members
                                // then get no slot angles. orbitStep spreads a batch evenly over
                                // 16777216: a batch of 4 gets angleB 0, 4194304, 8388608 and
                                // 12582912.
                                if (pathRow != 0) {
                                    patternIndex = claimSlot(idx, batchSize);
                                    orbitStep = 16777216 / batchSize;
                                }

                                for (int i = 0; i < batchSize; i++) {
                                    Actor spawnedEntity = game.allocateActor();
                                    if (spawnedEntity != null) {
                                        // Each member lands a random distance up to the dispersion
                                        // from the record's point, along a random angle; x uses
                                        // sin at the angle plus 4194304 and y sin at the angle
                                        // itself.
                                        int offset = GameState.randomInRange(0, dispersion);
                                        int cosA = GameState.nextInt();

                                        // The 64-bit product shifted right by 16 is a Q16.16
                                        // multiply that cannot overflow; the two branches differ
                                        // only in rounding, one down and one up.
                                        int xOff = ((offset ^ FixedPoint.sin(cosA + 4194304)) & 0x8000000) != 0
                                            ? -(int)(((long) -offset * (long) FixedPoint.sin(cosA + 4194304)) >> 16)
                                            : (int)(((long) offset * (long) FixedPoint.sin(cosA + 4194304)) >> 16);
                                        int yOff = ((offset ^ FixedPoint.sin(cosA)) & 0x8000000) != 0
                                            ? -(int)(((long) -offset * (long) FixedPoint.sin(cosA)) >> 16)
                                            : (int)(((long) offset * (long) FixedPoint.sin(cosA)) >> 16);

                                        int spawnX = x + xOff;
                                        int spawnY = y + yOff;

                                        // Falls back to the record's own point when the offset
                                        // spot is blocked in the world or lies inside
                                        // game.anchorPositions.
                                        if (GameplayScreen.world.isBlockedAt(spawnX, spawnY)) {
                                            spawnX = x;
                                            spawnY = y;
                                        }
                                        if (Actor.containsPoint(spawnX, spawnY, game.anchorPositions)) {
                                            spawnX = x;
                                            spawnY = y;
                                        }

                                        int unitFlags = Actor.unitTable[unitId][9];
                                        // Units whose unitTable column 9 has neither bit 0 nor bit
                                        // 3 set cannot start at a y no greater than Actor.groundY
                                        // and revert to the record's y; type 34 then overrides y
                                        // regardless.
                                        if ((unitFlags & 9) == 0 && spawnY <= Actor.groundY) {
                                            spawnY = y;
                                        }
                                        if (spawnType == 34) {
                                            spawnY = Actor.groundY - 262144;  // groundY - 4.0
                                        }

                                        // The record index and slot index are handed to the actor,
                                        // tying it to this record's alive count and formation.
                                        spawnedEntity.spawn(unitId, spawnX, spawnY, idx, patternIndex);

                                        if (patternIndex != -1) {
                                            spawnedEntity.angleA = GameState.nextInt();
                                            spawnedEntity.angleB = orbitAngle;
                                            orbitAngle += orbitStep;
                                        }

                                        // Types 24 to 33 all spawn unit 23 and type 34 unit 24;
                                        // for role-9 actors the offset from 24 becomes the medal
                                        // index, so type 27 gives 3.
                                        if (spawnedEntity.role == 9) {
                                            spawnedEntity.setMedal(spawnType - 24);
                                        }

                                        // Only types 19 and 20 have carriers, units 15 and 22.
                                        // With column 9 clear a new carrier is placed at the
                                        // horizon and the rider attached to it; if none can be
                                        // allocated the loop moves to the next member, leaving
                                        // this rider unmounted.
                                        if (carrierId >= 0) {
                                            if (entities[idx][9] == 0) {
                                                Actor carrier = game.allocateActor();
                                                if (carrier == null) {
                                                    continue;
                                                }
                                                carrier.spawn(carrierId, spawnX, spawnY, -1, patternIndex);
                                                switch (carrierId) {
                                                case 15:
                                                case 22:
                                                    int surfaceY = WaveBackground.horizonOffset;
                                                    if (unitId == 16) {
                                                        carrier.pos[1] = surfaceY + carrierYOffset;
                                                        spawnedEntity.pos[0] += riderXOffset;
                                                        spawnedEntity.pos[1] = carrier.pos[1] + riderYOffset;
                                                    } else if (unitId == 21) {
                                                        carrier.pos[1] = surfaceY + secondCarrierYOffset;
                                                        spawnedEntity.pos[0] += secondXOffset;
                                                        spawnedEntity.pos[1] = carrier.pos[1] + secondYOffset;
                                                    }
                                                    spawnedEntity.attachTo(carrier);
                                                    break;
                                                }
                                            } else {
                                                // With column 9 set the rider is put on the ground,
                                                // stopped and switched to state 2; if it is left of
                                                // the player it moves 8.0 left, otherwise its
                                                // carrier moves 8.0 right, and the pair is linked
                                                // both ways instead of attached.
                                                switch (unitId) {
                                                case 16:
                                                case 21:
                                                    spawnedEntity.pos[1] = Actor.groundY + Actor.GROUND_OFFSET;
                                                    spawnedEntity.vel[0] = 0;
                                                    spawnedEntity.vel[1] = 0;
                                                    spawnedEntity.setState(2);

                                                    Actor carrier = game.allocateActor();
                                                    if (carrier == null) {
                                                        continue;
                                                    }
                                                    carrier.spawn(carrierId, spawnX, spawnY, -1, patternIndex);

                                                    int surfaceY = WaveBackground.horizonOffset;
                                                    if (spawnX < GameState.player.pos[0]) {
                                                        spawnedEntity.pos[0] -= 524288;   // subtract 8.0
                                                    } else {
                                                        carrier.pos[0] += 524288;         // add 8.0
                                                    }
                                                    if (unitId == 16) {
                                                        carrier.pos[1] = surfaceY + carrierYOffset;
                                                    } else if (unitId == 21) {
                                                        carrier.pos[1] = surfaceY + secondCarrierYOffset;
                                                    }

                                                    spawnedEntity.linkedTo = carrier;
                                                    carrier.linkedBy = spawnedEntity;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }

                                // The alive count grows by the whole batch once the loop ends;
                                // decrementRemaining counts it back down.
                                entities[idx][4] += batchSize;
                            }
                        }

                        // State 1 is set after every spawn attempt, including types whose unit id
                        // is -1.
                        state = 1;
                        entry[3] = state;
                    }
                }
            }
        }
    }

    // Claims a free slot for the record's group; returns the slot index or -1.
    private int claimSlot(int idx, int count) {
        if (idx < 0 || idx >= 450) {
            return -1;
        }
        // A positive count is required because updateSlot divides by it; free slots are taken in
        // index order.
        if (count > 0) {
            for (int s = 0; s < 8; s++) {
                int[] slot = slots[s];
                if (slot[0] == -1) {
                    slot[0] = idx;
                    int type = entities[idx][0];
                    slot[1] = unitTypes[type][5];
                    slot[4] = count;
                    slot[6] = 0;
                    updateSlot(s);
                    // updateSlot has just computed a ratio of zero, since the batch is not counted
                    // alive yet, so the ratio starts at 1.0 instead; that call also moved the
                    // phase on by one frame.
                    slot[5] = 65536;
                    return s;
                }
            }
        }
        return -1;
    }

    /**
     * When the last member goes and no holds are pending, the record retires if its delay is -1 or
     * otherwise gets that delay, so type 16 waits 1310720 (20.0). The state is untouched: the
     * record must be back in state 2 before the countdown runs. Column 9 is cleared so the next
     * batch gets new carriers.
     */
    public final void decrementRemaining(int idx) {
        if (idx < 0 || idx >= 450) {
            return;
        }
        int[] entry = entities[idx];
        if (entry[4] <= 0) {
            return;
        }
        entry[4]--;
        if (entry[4] <= 0 && entry[5] == 0) {
            int type = entry[0];
            int nextDelay = unitTypes[type][7];
            if (nextDelay == -1) {
                entry[3] = 3;
            } else {
                entry[6] = nextDelay;
            }
            entry[9] = 0;
        }
    }

    /**
     * Each hold adds one member to the next batch and stops decrementRemaining from setting a
     * delay; three holds give a batch of exactly three.
     */
    public final void addHold(int idx) {
        if (idx < 0 || idx >= 450) {
            return;
        }
        int[] entry = entities[idx];
        ++entry[5];
    }

    public final void decrementSpawnCount() {
        if (spawnCount <= 0) {
            return;
        }
        spawnCount--;
    }

    /**
     * Out-of-range indices report 0, a state no record is given.
     */
    public final int getState(int idx) {
        if (idx < 0 || idx >= 450) {
            return 0;
        }
        return entities[idx][3];
    }

    /**
     * The slot's record index is used unchecked, so it must be valid; update skips free slots and
     * claimSlot sets it before calling.
     */
    private void updateSlot(int slotIdx) {
        if (slotIdx < 0 || slotIdx >= 8) {
            return;
        }
        int[] slot  = slots[slotIdx];
        int   entId = slot[0];
        int[] entry = entities[entId];

        int timeFraction = slot[6];
        int[] path = pathTable[slot[1]];

        int xAngleRate = path[4];
        int yAngleRate = path[5];

        // Angles are the phase times the rates, masked to 24 bits before sin; the sines times the
        // amplitudes give the offset from the record's point.
        int xAngle = ((xAngleRate ^ timeFraction) & 0x8000000) != 0
            ? -(int)(((long) -xAngleRate * timeFraction) >> 16)
            : (int)(((long) xAngleRate * timeFraction) >> 16);
        int yAngle = ((yAngleRate ^ timeFraction) & 0x8000000) != 0
            ? -(int)(((long) -yAngleRate * timeFraction) >> 16)
            : (int)(((long) yAngleRate * timeFraction) >> 16);

        int sinX = FixedPoint.sin(xAngle & 0xFFFFFF);
        int sinY = FixedPoint.sin(yAngle & 0xFFFFFF);

        int xStrength = path[0];
        int yStrength = path[1];

        int xCentreDelta = ((sinX ^ xStrength) & 0x8000000) != 0
            ? -(int)(((long) -sinX * (long) xStrength) >> 16)
            : (int)(((long) sinX * (long) xStrength) >> 16);
        int yCentreDelta = ((sinY ^ yStrength) & 0x8000000) != 0
            ? -(int)(((long) -sinY * (long) yStrength) >> 16)
            : (int)(((long) sinY * (long) yStrength) >> 16);

        // The position uses the phase before it is advanced below, so the first call after
        // claimSlot uses phase 0.
        slot[2] = entry[1] + xCentreDelta;
        slot[3] = entry[2] + yCentreDelta;

        slot[6] += Game.frameSpeed;
        // Alive fraction in Q16.16: 6 of 8 alive gives (6 << 16) / 8 = 49152, which is 0.75.
        slot[5] = (int)(((long) entry[4] << 16) / slot[4]);
    }

    
    /**
     * Only unit 21 fires, getting a unit 19 shot at its position thrown from it; other units, a
     * null actor or a failed allocation produce nothing.
     */
    public static void spawnShot(Actor entity) {
        if (entity == null) {
            return;
        }

        switch (entity.unitId) {
        case 21:
            Actor shot = game.allocateActor();
            if (shot == null) {
                break;
            }
            shot.spawn(19, entity.pos[0], entity.pos[1], -1, -1);
            shot.throwFrom(entity);
            break;
        }
    }
}
