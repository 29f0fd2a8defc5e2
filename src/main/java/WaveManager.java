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
    public int      entityCount;
    private int      spawnCursor;

    // per slot: record index, level table row, x, y, count, alive ratio, phase time
    public int[][]  slots        = new int[8][7];
    private static int barXOffset    = FixedMath.parseFixed("-2.5");
    private static int barYOffset    = FixedMath.parseFixed("-0.5");
    private static int iconYOffset   = FixedMath.parseFixed("-1.0");
    private static int secondXOffset   = FixedMath.parseFixed("-3");
    private static int secondYOffset   = FixedMath.parseFixed("-0.5");
    private static int secondIconYOffset = FixedMath.parseFixed("-1.0");
    private static int initialLevel   = FixedMath.parseFixed("2");
    private static int fixedPointScale = (int)(0x100000000L / initialLevel);


    private int      spawnCount;
    private int      waveTimer;
    private boolean  inWaveBurst;

    public static GameState   game;
    private static int[][] unitTypes;
    public static int[][] levelTable;

    static {
        FixedMath.parseFixed("2");
        game = null;
        unitTypes = new int[][]{{-1, -1, 0, 0, 0, 0, 0, 0}, {10, -1, 1, 1, 0, 0, 0, 0},
                {3, -1, 1, 1, 524288, 0, 0, FixedMath.parseFixed("90")}, {8, -1, 1, 1, 524288, 0, 0, FixedMath.parseFixed("85")},
                {7, -1, 1, 1, 524288, 0, 1, FixedMath.parseFixed("75")}, {9, -1, 1, 1, 524288, 0, 0, FixedMath.parseFixed("90")},
                {17, -1, 1, 1, 524288, 0, 0, FixedMath.parseFixed("130")}, {-1, -1, 1, 1, 0, 0, 0, 0},
                {1, -1, 1, 1, 524288, 0, 0, FixedMath.parseFixed("110")}, {12, -1, 1, 1, 524288, 0, 0, FixedMath.parseFixed("110")},
                {13, -1, 1, 1, 524288, 0, 2, FixedMath.parseFixed("75")}, {-1, -1, 1, 1, 0, 0, 0, 0}, {-1, -1, 1, 1, 0, 0, 0, 0},
                {4, -1, 10, 20, 524288, 4, 0, FixedMath.parseFixed("80")}, {2, -1, 3, 8, 524288, 1, 0, FixedMath.parseFixed("110")},
                {5, -1, 1, 3, 524288, 2, 2, FixedMath.parseFixed("80")}, {6, -1, 1, 5, 524288, 3, 0, 1310720},
                {13, -1, 2, 2, 524288, 3, 2, 1966080}, {-1, -1, 1, 1, 0, 0, 0, 0}, {16, 15, 1, 1, 0, 0, 3, FixedMath.parseFixed("100")},
                {21, 22, 1, 1, 0, 0, 5, FixedMath.parseFixed("80")}, {14, -1, 2, 3, 524288, 1, 0, FixedMath.parseFixed("115")},
                {11, -1, 1, 1, 131072, 0, 0, -1}, {-1, -1, 1, 1, 0, 0, 0, 0}, {23, -1, 1, 1, 0, 0, 0, -1},
                {23, -1, 1, 1, 0, 0, 0, -1}, {23, -1, 1, 1, 0, 0, 0, -1}, {23, -1, 1, 1, 0, 0, 0, -1},
                {23, -1, 1, 1, 0, 0, 0, -1}, {23, -1, 1, 1, 0, 0, 0, -1}, {23, -1, 1, 1, 0, 0, 0, -1},
                {23, -1, 1, 1, 0, 0, 0, -1}, {23, -1, 1, 1, 0, 0, 0, -1}, {23, -1, 1, 1, 0, 0, 0, -1},
                {24, -1, 1, 1, 0, 0, 0, -1}};
        levelTable = new int[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0},
                {1310720, 262144, 786432, 589824, FixedMath.parseFixed("30"), FixedMath.parseFixed("23"), 2097152, 458752, 0},
                {3932160, 262144, 393216, 262144, FixedMath.parseFixed("20"), FixedMath.parseFixed("13"), 0, 0, 0},
                {1310720, 0, 786432, 589824, FixedMath.parseFixed("60"), 0, 0, 0, 0},
                {655360, 131072, 131072, 98304, FixedMath.parseFixed("60"), FixedMath.parseFixed("49"), 8388608, 4915200, 0}};
    }

    
    public WaveManager() {
        reset();
    }

    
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
            for (int i = 0; i < entityCount; i++) {
                updateEntity(i);
            }
        } else {
            int index = spawnCursor;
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
            if (entry[4] <= 0) {
                slots[s][0] = -1;
            } else {
                initSlot(s);
            }
        }

        // Manage wave timing
        waveTimer -= Clock.delta;
        if (waveTimer <= 0) {
            if (inWaveBurst) {
                inWaveBurst = false;
                waveTimer = GameState.randomRange(1048576, 1310720);
            } else {
                inWaveBurst = true;
                waveTimer = GameState.randomRange(196608, 262144);
            }
        }

        // Spawn new entities during wave burst
        if (inWaveBurst && spawnCount < 4 && game.spawnData[1] <= ParallaxBackground.horizonOffset) {
            Entity spawned = game.newEntity();
            int spawnX = game.spawnData[0] + GameState.randomRange(0, game.spawnData[2]);

            if (GameState.player.velocity[0] < 0) {
                spawnX -= game.spawnData[2];
            } else {
                spawnX += game.spawnData[2];
            }

            spawned.init(10, spawnX, ParallaxBackground.horizonOffset, -1, -1);

            if (GameState.randomRange(0, 100) < 10) {
                spawned.position[1] -= 262144;  // 4.0
                spawned.clampToFloor();
                spawned.velocity[1] = 0;
            }

            spawnCount++;
        }
    }

    
    public final void addEntity(int type, int x, int y) {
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
        entry[7] = game.time;
        entry[8] = 0;
        entry[9] = 0;
    }

    
    private void updateEntity(int idx) {
        if (idx < 0 || idx >= 450) {
            return;
        }
        int[] entry = entities[idx];
        int dt = (game.time - entry[7]) * 66;
        entry[7] = game.time;

        int type = entry[0];
        if (type == 0) {
            return;
        }

        int state = entry[3];
        if (state == 3) {
            return;
        }

        int minPlayerLevel = unitTypes[type][6];
        if (Entity.stage < minPlayerLevel) {
            return;
        }

        int x = entry[1];
        int y = entry[2];

        if (state == 1) {
            if (Entity.isPassable(x, y, game.passMaskA)) {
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
                int newTimer = 0 > timer - dt ? 0 : timer - dt;
                entry[6] = newTimer;
            } else if (Entity.isPassable(x, y, game.passMaskB)) {
                // Position passable, check spawn condition
                if (entry[4] != 0 || Entity.isPassable(x, y, game.spawnData)) {
                    state = 1;
                    entry[3] = state;
                } else {
                    // Try to spawn
                    int spawnType = type;
                    if (spawnType <= 0 || spawnType >= 35) {
                        state = 1;
                        entry[3] = state;
                    } else {
                        int[] unitType = unitTypes[spawnType];
                        int barId    = unitType[0];
                        int iconId   = unitType[1];
                        int minCount = unitType[2];
                        int maxCount = unitType[3];
                        int dispersion = unitType[2];
                        int levelIdx = unitType[5];

                        if (barId >= 0 && unitType[0] != -1) {
                            int batchSize = 1;
                            if (entities[idx][5] > 0) {
                                batchSize = entities[idx][5];
                                entities[idx][5] = 0;
                            } else if (maxCount > 1) {
                                batchSize = GameState.randomRange(minCount, maxCount);
                                entities[idx][8] = batchSize;
                            }

                            if (batchSize > 0) {
                                int phaseOffset = -1;
                                int radiusScale = 0;
                                int scaleStep   = 0;

                                if (levelIdx != 0) {
                                    phaseOffset = levelUpFindSlot(idx, batchSize);
                                    radiusScale = 16777216 / batchSize;
                                }

                                for (int i = 0; i < batchSize; i++) {
                                    Entity spawnedEntity = game.newEntity();
                                    if (spawnedEntity != null) {
                                        int offset = GameState.randomRange(0, dispersion);
                                        int cosA = GameState.nextRandom();

                                        int xOff = ((offset ^ FixedMath.sinFixed(cosA + 4194304)) & 0x8000000) != 0
                                            ? -(int)(((long) -offset * (long) FixedMath.sinFixed(cosA + 4194304)) >> 16)
                                            : (int)(((long) offset * (long) FixedMath.sinFixed(cosA + 4194304)) >> 16);
                                        int yOff = ((offset ^ FixedMath.sinFixed(cosA)) & 0x8000000) != 0
                                            ? -(int)(((long) -offset * (long) FixedMath.sinFixed(cosA)) >> 16)
                                            : (int)(((long) offset * (long) FixedMath.sinFixed(cosA)) >> 16);

                                        int spawnX = x + xOff;
                                        int spawnY = y + yOff;

                                        if (World.tileMap.isBlockedAt(spawnX, spawnY)) {
                                            spawnX = x;
                                            spawnY = y;
                                        }
                                        if (Entity.isPassable(spawnX, spawnY, game.spawnData)) {
                                            spawnX = x;
                                            spawnY = y;
                                        }

                                        int barFlags = Entity.flags[barId][9];
                                        if ((barFlags & 9) == 0 && spawnY <= Entity.floorY) {
                                            spawnY = y;
                                        }
                                        if (spawnType == 34) {
                                            spawnY = Entity.floorY - 262144;  // floorY - 4.0
                                        }

                                        spawnedEntity.init(barId, spawnX, spawnY, idx, phaseOffset);

                                        if (phaseOffset != -1) {
                                            spawnedEntity.seed  = GameState.nextRandom();
                                            spawnedEntity.scale = scaleStep;
                                            scaleStep += radiusScale;
                                        }

                                        if (spawnedEntity.kind == 9) {
                                            spawnedEntity.setSprite(spawnType - 24);
                                        }

                                        if (iconId >= 0) {
                                            if (entities[idx][9] == 0) {
                                                Entity icon = game.newEntity();
                                                icon.init(iconId, spawnX, spawnY, -1, phaseOffset);
                                                switch (iconId) {
                                                case 15:
                                                case 22:
                                                    int barY = ParallaxBackground.horizonOffset;
                                                    if (barId == 16) {
                                                        icon.position[1] = barY + iconYOffset;
                                                        spawnedEntity.position[0] += barXOffset;
                                                        spawnedEntity.position[1] = icon.position[1] + barYOffset;
                                                    } else if (barId == 21) {
                                                        icon.position[1] = barY + secondIconYOffset;
                                                        spawnedEntity.position[0] += secondXOffset;
                                                        spawnedEntity.position[1] = icon.position[1] + secondYOffset;
                                                    }
                                                    spawnedEntity.attach(icon);
                                                    break;
                                                }
                                            } else {
                                                switch (barId) {
                                                case 16:
                                                case 21:
                                                    spawnedEntity.position[1] = Entity.floorY + Entity.gap;
                                                    spawnedEntity.velocity[0] = 0;
                                                    spawnedEntity.velocity[1] = 0;
                                                    spawnedEntity.setState(2);

                                                    Entity icon = game.newEntity();
                                                    icon.init(iconId, spawnX, spawnY, -1, phaseOffset);

                                                    int barY = ParallaxBackground.horizonOffset;
                                                    if (spawnX < GameState.player.position[0]) {
                                                        spawnedEntity.position[0] -= 524288;   // subtract 8.0
                                                    } else {
                                                        icon.position[0] += 524288;            // add 8.0
                                                    }
                                                    if (barId == 16) {
                                                        icon.position[1] = barY + iconYOffset;
                                                    } else if (barId == 21) {
                                                        icon.position[1] = barY + secondIconYOffset;
                                                    }

                                                    spawnedEntity.pusher  = icon;
                                                    icon.partner  = spawnedEntity;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }

                                entities[idx][4] += batchSize;
                            }
                        }

                        state = 1;
                        entry[3] = state;
                    }
                }
            }
        }
    }

    // Claims a free slot for the record's group; returns the slot index or -1.
    private int levelUpFindSlot(int idx, int count) {
        if (idx < 0 || idx >= 450) {
            return -1;
        }
        if (count > 0) {
            for (int s = 0; s < 8; s++) {
                int[] slot = slots[s];
                if (slot[0] == -1) {
                    slot[0] = idx;
                    int type = entities[idx][0];
                    slot[1] = unitTypes[type][5];
                    slot[4] = count;
                    slot[6] = 0;
                    initSlot(s);
                    slot[5] = 65536;
                    return s;
                }
            }
        }
        return -1;
    }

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

    public final void addHold(int idx) {
        if (idx < 0 || idx >= 450) {
            return;
        }
        int[] entry = entities[idx];
        int[] entryy = entry;
        ++entryy[5];
    }

    public final void decrementSpawnCount() {
        if (spawnCount <= 0) {
            return;
        }
        spawnCount--;
    }

    public final int getState(int idx) {
        if (idx < 0 || idx >= 450) {
            return 0;
        }
        return entities[idx][3];
    }

    private void initSlot(int slotIdx) {
        if (slotIdx < 0 || slotIdx >= 8) {
            return;
        }
        int[] slot  = slots[slotIdx];
        int   entId = slot[0];
        int[] entry = entities[entId];

        int timeFraction = slot[6];
        int[] levelUpDef = levelTable[slot[1]];

        int xStartAngle = levelUpDef[4];
        int yStartAngle = levelUpDef[5];

        int xAmplitude = ((xStartAngle ^ timeFraction) & 0x8000000) != 0
            ? -(int)(((long) -xStartAngle * (long) timeFraction) >> 16)
            : (int)(((long) xStartAngle * (long) timeFraction) >> 16);
        int yAmplitude = ((yStartAngle ^ timeFraction) & 0x8000000) != 0
            ? -(int)(((long) -yStartAngle * (long) timeFraction) >> 16)
            : (int)(((long) yStartAngle * (long) timeFraction) >> 16);

        int sinX = FixedMath.sinFixed(xAmplitude & 0xFFFFFF);
        int sinY = FixedMath.sinFixed(yAmplitude & 0xFFFFFF);

        int xStrength = levelUpDef[0];
        int yStrength = levelUpDef[1];

        int xCentreDelta = ((sinX ^ xStrength) & 0x8000000) != 0
            ? -(int)(((long) -sinX * (long) xStrength) >> 16)
            : (int)(((long) sinX * (long) xStrength) >> 16);
        int yCentreDelta = ((sinY ^ yStrength) & 0x8000000) != 0
            ? -(int)(((long) -sinY * (long) yStrength) >> 16)
            : (int)(((long) sinY * (long) yStrength) >> 16);

        slot[2] = entry[1] + xCentreDelta;
        slot[3] = entry[2] + yCentreDelta;

        slot[6] += Clock.delta;
        slot[5] = (int)(((long) entry[4] << 16) / slot[4]);
    }

    
    public static void spawnDeathEffect(Entity entity) {
        if (entity == null) {
            return;
        }

        switch (entity.type) {
        case 21:
            Entity effect = game.newEntity();
            effect.init(19, entity.position[0], entity.position[1], -1, -1);
            effect.copyFrom(entity);
            break;
        }
    }
}
