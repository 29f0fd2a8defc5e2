// 赛车游戏主类
// 管理对象池、玩家物理、相机、得分倍数和关卡状态切换
final class RaceGame {
    // 静态参数（16.16 定点数）
    private static int      frictionFactor   = FixedPoint.parse( "0.75" );// 入场倒计时每拍的时长
    /**
     * 32.0 in 16.16; updateCamera multiplies it by Engine.timeStep, so a timeStep of 0x1000 (1/16)
     * lets the camera lead move at most 2.0 per frame.
     */
    private static int            steerRate =  FixedPoint.parse( "32" );// 相机跟随速率
    /**
     * 2.0 in 16.16, so updateCarBounds makes renderBoundsX twice the viewport width and height.
     */
    private static int             zoomFactor = FixedPoint.parse( "2.0" );// 渲染边界缩放比例
    /**
     * 1.5 in 16.16, so projectionBoundsX is 1.5 times the viewport; a width of 240 becomes 360.
     */
    private static int            scaleFactor =   FixedPoint.parse( "1.5" );// 投影边界缩放比例
    /**
     * Applied once per frame rather than scaled by dt, so airborne horizontal speed keeps 95% each
     * frame; 4.0 drops to 3.8.
     */
    private static final int            dragFactor =   FixedPoint.parse( "0.95" );// 空中水平速度衰减系数
    /**
     * Assigned to level on every updateSpeedLevel call: 3.0 normally, 4.0 only when Car.levelIndex
     * is 9.
     */
    private static int              defaultLevel =   FixedPoint.parse( "3" );// 默认等级值
    private static int            alternateLevel =   FixedPoint.parse( "4" );// 第 9 关使用的等级值
    
    // 其他静态变量
    public static int[] tileOffset; // 输入方向的累积值（[0] 横向，[1] 纵向）
    /**
     * Created by the constructor after Renderer.owner is set; advance() is called each frame only
     * in state 2.
     */
    public static Renderer renderer = null;
    /**
     * Taken from BackgroundRenderer.instance in the constructor and left null when that instance
     * is absent.
     */
    public static BackgroundRenderer runtime = null;
    /**
     * Static, so each new RaceGame reseeds it from the clock, and all the static random helpers
     * share it.
     */
    public static RandomSource random;
    /**
     * Assigned only in initPool, where every slot has just been made inactive, so the player is
     * always poolSlots[0].
     */
    public static Car player = null;
    
    // 频率限制器参数
    // 每种类别的历史槽数量
    private static int[] caps  =     {3, 2, 3, 3, 3, 4};
    // 每种类别的时间窗（以 gameTick 计）
    private static int[]  windowBase  =  {5000, 4000, 5000, 5000, 3000, 3500};
    
    // 上一帧的输入偏移
    private int currentX = 0;
    private int currentY = 0;
    private boolean poolReady = false;// 对象池是否已分配
    
    /**
     * Allocated once on the first initPool call and reused after that; a car whose recycle flag is
     * set is made inactive at the end of update.
     */
    private Car[] poolSlots = new Car[100]; // 对象池全部槽位
    /**
     * Holds activeSize entries in pool order after each update; acquireObject appends to the end
     * between rebuilds.
     */
    public Car[] activeSlots = new Car[100];// 当前活动对象
    /**
     * Rows are buckets, not kinds: update maps kind 0 to 5, 2 to 3, 4 to 1, 6 to 2, 19 to 4 and
     * any other kind to 0, and poolCounters holds the used length of each row.
     */
    public Car[][] activeByKind = new Car[6][100]; // 按种类分组的活动对象
    public int activeSize = 0;// 活动对象数量
    public int[] poolCounters = new int[6];// 每组的活动对象数量
    
    /**
     * Sum of Engine.frameDelta since reset; the rate limiter stores these values and compares
     * their differences with windowBase.
     */
    public int gameTick = 0;
    public int     score;
    /**
     * Set in state 3 when score beats any of the ten stored high scores; reset clears it.
     */
    public boolean finished;             // 是否打破最高纪录
    /**
     * Incremented by updateSpeedLevel up to a level-dependent cap of 10, 20 or 30 and zeroed by
     * endRun.
     */
    private int    streak;
    public int    level;
    /**
     * Score at the moment the multiplier first rose above 1; endRun keeps the largest gain since
     * that point in bestRunScore.
     */
    private int    runStartScore;
    private int    bestRunScore;
    /**
     * 0 only between reset's assignment and its setState(1); 1 runs the entry countdown and drop,
     * 2 calls renderer.advance with physics, 3 runs physics and then the result screen.
     */
    public int  state;

    /**
     * Step within the current state; setState sets it to 0 on entering states 1 and 3.
     */
    public int subState;
    /**
     * Accumulates Engine.timeStep and is zeroed by setState and by each countdown tick.
     */
    private int    stateClock;           // 当前状态经过的时间
    private int    livesRemaining;       // 入场倒计时

    public int    vehicleType;
    // 相机
    private int velX = 0;
    private int velY = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * In 24-bit angle units, where 0x1000000 is a full turn; reset sets 0x100000, one sixteenth of
     * a turn.
     */
    private int headingLimit;              // 转向角上限
    /**
     * 0 at entry, which flattens the camera's vertical position and lead to 0; it grows back to
     * 1.0 once enteringTrack clears.
     */
    private int zoomScale;                 // 入场时相机纵向缩放
    /**
     * Eased toward maxF in updatePhysics and used there as the speed that scales input and
     * acceleration.
     */
    private int turnPhase;                 // 当前速度
    /**
     * Cleared in updateCamera once player.pos[1] exceeds Car.baseValue.
     */
    private boolean enteringTrack; // 正在入场
    /**
     * Width and height come from updateCarBounds, while x and y are rewritten on each updateCamera
     * call to center the box on the clamped camera.
     */
    public int[] stepBoundsX = new int[4]; // 边界（x, y, width, height）
    public int[] renderBoundsX = new int[4];
    public int[] projectionBoundsX = new int[4];
    private int[][] rateHistory = new int[6][]; // 每种类别的时间戳环形缓冲
    private int[]   headIndex   = new int[6]; // 环形缓冲写入位置
    /**
     * Always 1, 2, 4 or 8.
     */
    public int   speedMultiplier; // 得分倍数
    /**
     * Both 25-entry arrays are zeroed in reset.
     */
    public int[] debugStepX = new int[25];
    public int[] debugStepY = new int[25];
    
    // 构造器 - 初始化游戏世界
    public RaceGame() {
        // The cast keeps the low 32 bits of the current time, so the seed differs between
        // launches.
        random = new RandomSource();
        random.setSeed((int)System.currentTimeMillis());
        
        runtime = BackgroundRenderer.instance;
        // Without a BackgroundRenderer instance a stack trace is printed and construction
        // continues with runtime still null.
        if (runtime == null) {
            try {throw new Exception();}
            catch(Exception ex) { ex.printStackTrace();}
        }
        
        // Car.game is assigned before initPool creates, clears and resets the pool cars and the
        // player.
        Car.game = this;
        initPool();
        
        // The static owner is set before the Renderer is constructed, and updateCarBounds runs
        // after that so the bound sizes match the current Viewport.
        Renderer.owner = this;
        renderer = new Renderer();
        updateCarBounds();
        // tileOffset is static, so an array left by an earlier instance is reused and zeroed
        // rather than replaced.
        if (tileOffset == null) {
            tileOffset = new int[2];
        }
        tileOffset[0] = 0;
        tileOffset[1] = 0;

        // Each history buffer gets exactly caps[k] slots, which checkRateLimit uses as its ring
        // size.
        for (int i = 0; i < 6; i++) {
            rateHistory[i] = new int[caps[i]];
        }

        clearHistory();
    }

    /**
     * Returns a random integer between min and max (inclusive).
     */
    public static int randomInRange(int min, int max) {
        // Takes the absolute value of the raw bits modulo the span max - min + 1; randomInRange(0,
        // 2) gives abs(bits) % 3, so 0, 1 or 2.
        return (Math.abs(random.nextRandomBits()) % (((max) - (min)) + 1)) + min;
    }

    // 生成随机布尔值
    public static boolean randomBool() {
        // Tests only the lowest bit of the next random value.
        if ((random.nextRandomBits() & 1) == 1) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Masks to the low 24 bits, so the result runs from 0 to 16777215.
     */
    public static int nextRandomBits() { return random.nextRandomBits() & 0xFFFFFF; }
    
    // 重置游戏状态 - 初始化关卡和玩家
    public final void reset() {
        // initPool runs first, so the player is a freshly cleared pool car before its position is
        // set below.
        initPool();
        score = 0;
        streak = 0;
        level = 0;
        runStartScore = 0;
        bestRunScore  = 0;
        speedMultiplier = 1;
        gameTick = 0;
        state = 0;
        stateClock = 0;
        turnPhase = 0;
        vehicleType = Car.baseValue;
        for (int i = 0; i < 25; i++) {
            debugStepX[i] = 0;
            debugStepY[i] = 0;
        }
        
        // 重置关卡
        Viewport vp = GameScreen.hud;
        // The start position is read only after recalculate() has refreshed the viewport.
        vp.recalculate();
        player.pos[0] = vp.startX;
        player.pos[1] = vp.startY;
        // Bound sizes are refreshed before updateCamera, which centers the boxes using those
        // sizes.
        updateCarBounds();
        clearHistory();
        updateCamera();
        player.setMode(2);
        player.resetPhysics();
        player.resetTimers();
        // 0x100000 is one sixteenth of a turn, the unboosted limit that updatePhysics eases
        // toward.
        headingLimit = 1048576;
        finished = false;
        // state was just set to 0, so setState(1) cannot take its same-state early return and
        // always runs the entry setup.
        setState(1);
    }
    
    // 根据视口尺寸更新各组边界的宽高
    private void updateCarBounds() {
        // Only sizes are set here; x and y stay 0 until updateCamera centers each box.
        stepBoundsX[0] = 0;
        stepBoundsX[1] = 0;
        stepBoundsX[2] = Viewport.width;
        stepBoundsX[3] = Viewport.height;
        renderBoundsX[0] = 0;
        renderBoundsX[1] = 0;
        // 16.16 product computed in a long, so the result keeps the unit of Viewport.width; a
        // width of 240 times 2.0 gives 480.
        renderBoundsX[2] = (((Viewport.width^zoomFactor)&0x8000000)!=0?-(int)(((long)-Viewport.width*zoomFactor)>>16):(int)(((long)Viewport.width*zoomFactor)>>16));
        renderBoundsX[3] = (((Viewport.height^zoomFactor)&0x8000000)!=0?-(int)(((long)-Viewport.height*zoomFactor)>>16):(int)(((long)Viewport.height*zoomFactor)>>16));
        projectionBoundsX[0] = 0;
        projectionBoundsX[1] = 0;
        projectionBoundsX[2] = (((Viewport.width^scaleFactor)&0x8000000)!=0?-(int)(((long)-Viewport.width*scaleFactor)>>16):(int)(((long)Viewport.width*scaleFactor)>>16));
        projectionBoundsX[3] = (((Viewport.height^scaleFactor)&0x8000000)!=0?-(int)(((long)-Viewport.height*scaleFactor)>>16):(int)(((long)Viewport.height*scaleFactor)>>16));
    }
    
    // 初始化对象池
    private void initPool() {
        // Cars are allocated on the first call only; later calls reuse the same 100 objects.
        if (!poolReady) {
            for (int i = 0; i < 100; i++) {
                if (poolSlots[i] != null) {
                    try {throw new Exception();}
                    catch(Exception ex) { ex.printStackTrace();}
                }
                poolSlots[i] = new Car();
            }
            poolReady = true;
        }
        
        // 设置所有槽位为空
        for (int i = 0; i < 100; i++) {
            // Every slot is made inactive and cleared, including any flagged for recycling, so no
            // car from the previous run survives.
            activeSlots[i] = null;
            poolSlots[i].active = false;
            poolSlots[i].recycle = false;
            poolSlots[i].clear();
        }
        activeSize = 0;
        for (int i = 0; i < 6; i++) {
            poolCounters[i] = 0;
        }
        
        // With every slot inactive, acquireObject returns poolSlots[0], which becomes the player.
        player = acquireObject();
        player.reset();
    }
    
    // 申请对象
    public final Car acquireObject() {
        // Returns the first inactive slot in pool order after marking it active, appending it and
        // clearing it, or null when all 100 are active. A recycled car stays active until update's
        // rebuild, so it is not handed out again in the same frame.
        for (int i = 0; i < 100; i++) {
            Car s = poolSlots[i];
            if (!s.active) {
                s.active = true;
                activeSlots[activeSize++] = s;
                s.clear();
                return s;
            }
        }
        return null;
    }
    
    // 清除速率限制器记录
    private void clearHistory() {
        for (int k = 0; k < 6; k++) {
            for (int i = 0; i < caps[k]; i++) {
                rateHistory[k][i] = 0;
            }
            headIndex[k] = 0;
        }
    }
    
    // 检查速率限制
    // 记录本次时间戳；若缓冲中最早的记录仍在时间窗内则返回 true 并清空记录
    public final boolean checkRateLimit(int kind) {
        // The new timestamp goes into the slot at head, and head then advances to the oldest
        // stored entry. With cap 3 and window 5000, calls at ticks 10000, 12000 and 14000 return
        // false, false, then true, since 14000 - 10000 = 4000.
        int idx = headIndex[kind];
        int[] src = rateHistory[kind];
        int cap = caps[kind];
        int maxInterval = windowBase[kind];
        headIndex[kind]++;
        headIndex[kind] %= cap;
        src[idx] = gameTick;
        int oldIdx = headIndex[kind];
        int oldTime = src[oldIdx];
        // Cleared slots count as timestamp 0, so after a reset or a hit the result depends on
        // gameTick itself being within the window until cap new calls have refilled the ring.
        int age = gameTick - oldTime;
        boolean ok = age <= maxInterval;
        if (ok) {
            for (int i = 0; i < cap; i++) {
                src[i] = 0;
            }
        }
        return ok;
    }
    
    // 更新速度等级
    // 根据连续成功次数更新得分倍数
    public final void updateSpeedLevel() {
        int prev = speedMultiplier;
        // The streak cap depends on Car.levelIndex: 10 below 3, 20 from 3 to 5 and 30 otherwise,
        // so a streak grown only under that cap tops out at a multiplier of 2, 4 or 8.
        int needStreak = 30;
        if (Car.levelIndex < 3) {
            needStreak = 10;
        } else if (Car.levelIndex < 6) {
            needStreak = 20;
        }
        int boost = defaultLevel;
        if (Car.levelIndex == 9) {
            boost = alternateLevel;
        }
        if (streak < needStreak) {
            streak++;
        }
        level = boost;
        if (streak >= 30) {
            speedMultiplier = 8;
        } else if (streak >= 20) {
            speedMultiplier = 4;
        } else if (streak >= 10) {
            speedMultiplier = 2;
        } else {
            speedMultiplier = 1;
        }
        // A label shows only when the multiplier changes to 2, 4 or 8, using text ids 186, 187 and
        // 188 in that order.
        if (speedMultiplier != prev && speedMultiplier > 1) {
            String label = null;
            switch (speedMultiplier) {
                case 2:
                    label = Engine.input.text(186);
                    break;
                case 4:
                    label = Engine.input.text(187);
                    break;
                case 8:
                    label = Engine.input.text(188);
                    break;
                default:
                    break;
            }
            GameScreen.addStackedText(label, -1);
            // The baseline is captured only when leaving multiplier 1, so a step from 2 to 4 keeps
            // the earlier start score.
            if (prev == 1) {
                runStartScore = score;
            }
        }
    }
    
    // 结算运行分数
    // 连续成功中断时记录这段加速期间的最佳得分
    public final void endRun() {
        // A run counts only while a multiplier above 1 is active; a score of 5400 against a start
        // of 4000 stores 1400 if that beats the previous best.
        if (speedMultiplier > 1) {
            int delta = score - runStartScore;
            if (delta > bestRunScore)
                bestRunScore = delta;
        }
        level = 0;
        streak = 0;
        speedMultiplier = 1;
    }
    
    // 主更新方法 - 处理每帧的游戏逻辑
    public final void update() {
        // gameTick uses Engine.frameDelta, while stateClock below uses Engine.timeStep.
        gameTick += Engine.frameDelta;
        // currentX and currentY take tileOffset times 32 before this frame's input changes it, so
        // updatePhysics sees last frame's offset.
        currentY = tileOffset[1] << 5;
        currentX = tileOffset[0] << 5;
        // 按方向键累积输入偏移：反向时快速回零，同向时缓慢增加
        if (Engine.input.joyUpPressed || Engine.input.upPressed) {
            int y = tileOffset[1];
            if (y > 0) {
                y -= 25;
                if (y < 0) {
                    y = 0;
                }
            } else {
                y -= 4;
            }
            tileOffset[1] = y;
        } else if (Engine.input.joyDownPressed || Engine.input.downPressed) {
            int y = tileOffset[1];
            if (y < 0) {
                y += 25;
                if (y > 0) {
                    y = 0;
                }
            } else {
                y += 4;
            }
            tileOffset[1] = y;
        } else if (Engine.input.joyLeftPressed || Engine.input.leftPressed) {
            int x = tileOffset[0];
            if (x > 0) {
                x -= 25;
                if (x < 0) {
                    x = 0;
                }
            } else {
                x -= 4;
            }
            tileOffset[0] = x;
        } else if (Engine.input.joyRightPressed || Engine.input.rightPressed) {
            int x = tileOffset[0];
            if (x < 0) {
                x += 25;
                if (x > 0) {
                    x = 0;
                }
            } else {
                x += 4;
            }
            tileOffset[0] = x;
        } else if (Engine.input.joyUpLeftPressed) {
            int x = tileOffset[0];
            int y = tileOffset[1];
            if (y < 0) {
                y += 25;
                if (y > 0) {
                    y = 0;
                }
            } else {
                y += 2;
            }
            if (x > 0) {
                x -= 25;
                if (x < 0) {
                    x = 0;
                }
            } else {
                x -= 2;
            }
            tileOffset[0] = x;
            tileOffset[1] = y;
        } else if (Engine.input.joyDownLeftPressed) {
            int x = tileOffset[0];
            int y = tileOffset[1];
            if (y > 0) {
                y -= 25;
                if (y < 0) {
                    y = 0;
                }
            } else {
                y -= 2;
            }
            if (x > 0) {
                x -= 25;
                if (x < 0) {
                    x = 0;
                }
            } else {
                x -= 2;
            }
            tileOffset[0] = x;
            tileOffset[1] = y;
        } else if (Engine.input.joyDownRightPressed) {
            int x = tileOffset[0];
            int y = tileOffset[1];
            if (y > 0) {
                y -= 25;
                if (y < 0) {
                    y = 0;
                }
            } else {
                y -= 2;
            }
            if (x < 0) {
                x += 25;
                if (x > 0) {
                    x = 0;
                }
            } else {
                x += 2;
            }
            tileOffset[0] = x;
            tileOffset[1] = y;
        } else if (Engine.input.joyUpRightPressed) {
            int x = tileOffset[0];
            int y = tileOffset[1];
            if (y < 0) {
                y += 25;
                if (y > 0) {
                    y = 0;
                }
            } else {
                y += 2;
            }
            if (x < 0) {
                x += 25;
                if (x > 0) {
                    x = 0;
                }
            } else {
                x += 2;
            }
            tileOffset[0] = x;
            tileOffset[1] = y;
        }
        
        if (currentX > 0) {
            if (currentX < 0) {
                currentX = 0;
            }
        } else if (currentX < 0) {
            if (currentX > 0) {
                currentX = 0;
            }
        }
        
        if (currentY > 0) {
            if (currentY < 0) {
                currentY = 0;
            }
        } else if (currentY < 0) {
            if (currentY > 0) {
                currentY = 0;
            }
        }
        
        stateClock += Engine.timeStep;
        
        // 更新游戏世界
        switch (state) {
            case 1:
                // 更新所有对象
                updateObjects();
                
                // 入场倒计时
                switch (subState) {
                    // Each time stateClock exceeds frictionFactor (0.75), livesRemaining drops by
                    // one; starting from 3 this shows text 237 with 2 and then 1, and at 0 it
                    // shows text 238 and moves on.
                    case 0:
                        if (stateClock > frictionFactor) {
                            livesRemaining--;
                            stateClock = 0;
                            if (livesRemaining > 0) {
                                Engine.screen.showMessage(Engine.input.text(237), livesRemaining, true);
                            } else {
                                Engine.screen.showMessage(Engine.input.text(238), 0, false);
                                subState = 1;
                            }
                        }
                        break;
                        
                    case 1:
                        // subState 1 lasts a single frame and restarts the clock for the drop.
                        subState = 2;
                        stateClock = 0;
                        break;
                        
                    case 2:  // 玩家下落直到落地
                        // The drop ends once pos[1] reaches 0; until then velocity[1] gains 70.0
                        // times timeStep per frame, capped at 16.0 (1048576).
                        if (player.pos[1] >= 0) {
                            setState(2);
                        } else {
                            player.velocity[1] += (((0x460000^Engine.timeStep)&0x8000000)!=0?-(int)(((long)(-0x460000)*Engine.timeStep)>>16):(int)(((long)0x460000*Engine.timeStep)>>16));
                            player.velocity[1] = player.velocity[1] < 1048576 ? player.velocity[1] : 1048576;
                        }
                        break;
                }
                break;
                
            case 2:
                // Only state 2 advances the renderer; states 2 and 3 both run physics before
                // stepping objects.
                renderer.advance();
                updatePhysics();
                updateObjects();
                break;
                
            case 3:
                updatePhysics();
                updateObjects();

                switch (subState) {
                    case 0:
                        // After 1.0 of stateClock, score is compared with the ten stored high
                        // scores; beating any one sets finished, and the result screen is told
                        // whether a record was set.
                        if (stateClock > 65536) {
                            subState = 1;
                            stateClock = 0;
                            
                            // 检查是否有新最高纪录
                            boolean hasNewHigh = false;
                            for (int i = 0; i < 10; i++) {
                                int highScore = Engine.input.highScore(i, 0);
                                if (score > highScore) {
                                    hasNewHigh = true;
                                    finished = true;
                                    break;
                                }
                            }
                            Engine.screen.showResult(score, hasNewHigh);
                        }
                        break;
                        
                    case 1:
                        // subState 2 has no case here, so the state then idles until it is
                        // changed.
                        subState = 2;
                        break;
                }
                break;
        }
        
        // 更新相机
        updateCamera();
        
        // 重建按种类的活动引用，并清理标记回收的槽位
        activeSize = 0;
        // The active list is rebuilt from scratch every frame: recycled cars become inactive
        // first, and the rest are packed in pool order and sorted into buckets.
        for (int i = 0; i < 6; i++) {
            poolCounters[i] = 0;
        }
        for (int i = 0; i < 100; i++) {
            Car s = poolSlots[i];
            if (s.recycle) {
                s.active = false;
                s.recycle = false;
            }
            if (s.active) {
                activeSlots[activeSize++] = s;
                int bucket = 0;
                switch (s.kind) {
                    case 0:
                        bucket = 5;
                        break;
                    case 2:
                        bucket = 3;
                        break;
                    case 4:
                        bucket = 1;
                        break;
                    case 6:
                        bucket = 2;
                        break;
                    case 19:
                        bucket = 4;
                        break;
                }
                // Each row can hold all 100 slots, so a bucket never overflows.
                activeByKind[bucket][poolCounters[bucket]++] = s;
            }
        }
    }
    
    // 更新物理 - 处理玩家车的移动、加速和朝向
    private void updatePhysics() {
        // dt is capped at 6553 (about 0.1), so a long frame cannot produce an oversized step.
        int dt = (Engine.timeStep < 6553) ? Engine.timeStep : 6553;
        boolean boosted = Car.boostTime > 0;
        // maxF is half the level table's sixth column. Under boost it and minBase (2.0, the
        // smallest horizontal target) each gain their product with Car.boostFactor, i.e. are
        // multiplied by 1 + boostFactor.
        int maxF = Car.levelTable[Car.levelIndex][5] >> 1;
        int minBase = 0x20000;
        
        if (boosted) {
            maxF += (((maxF^Car.boostFactor)&0x8000000)!=0?-(int)(((long)(-maxF)*Car.boostFactor)>>16):(int)(((long)maxF*Car.boostFactor)>>16));
            minBase += (((minBase^Car.boostFactor)&0x8000000)!=0?-(int)(((long)(-minBase)*Car.boostFactor)>>16):(int)(((long)minBase*Car.boostFactor)>>16));
        }
        
        // The car counts as airborne when pos[1] is below Car.baseValue.
        boolean airborne = player.pos[1] < Car.baseValue;
        
        // 类型 7 和 6 单独处理
        switch (player.type) {
            case 7: {
                // Type 7 follows its own rules and returns. In the air it keeps 95% of horizontal
                // speed and gains 70.0*dt of gravity; on the ground x eases to 0 and y to
                // Car.steerValue with a step of 8.0*dt. steerValue then decays by a quarter of
                // that step.
                int drag = ((0x80000^dt)&0x8000000)!=0?-(int)(((long)(-0x80000)*dt)>>16):(int)(((long)0x80000*dt)>>16);
                if (airborne) {
                    player.velocity[0] = (((player.velocity[0]^dragFactor)&0x8000000)!=0?-(int)(((long)(-player.velocity[0])*dragFactor)>>16):(int)(((long)player.velocity[0]*dragFactor)>>16));
                    player.velocity[1] += (((0x460000^dt)&0x8000000)!=0?-(int)(((long)(-0x460000)*dt)>>16):(int)(((long)0x460000*dt)>>16));
                } else {
                    player.velocity[0] = approachWithRate(player.velocity[0], 0, drag, 0x80000, 8192);
                    player.velocity[1] = approachWithRate(player.velocity[1], Car.steerValue, drag, 0x80000, 8192);
                }
                Car.steerValue = approach(Car.steerValue, 0, drag >> 2);
                return;
            }
            case 6:
                // Type 6 on the ground eases both axes to 0 and returns; in the air it applies
                // drag and gravity and then falls through to the general code below.
                if (airborne) {
                    player.velocity[0] = (((player.velocity[0]^dragFactor)&0x8000000)!=0?-(int)(((long)(-player.velocity[0])*dragFactor)>>16):(int)(((long)player.velocity[0]*dragFactor)>>16));
                    player.velocity[1] += (((0x460000^dt)&0x8000000)!=0?-(int)(((long)(-0x460000)*dt)>>16):(int)(((long)0x460000*dt)>>16));
                } else {
                    int drag = ((0x80000^dt)&0x8000000)!=0?-(int)(((long)(-0x80000)*dt)>>16):(int)(((long)0x80000*dt)>>16);
                    player.velocity[0] = approachWithRate(player.velocity[0], 0, drag, 0x80000, 8192);
                    player.velocity[1] = approachWithRate(player.velocity[1], 0, drag, 0x80000, 8192);
                    return;
                }
                break;
        }
        
        // A slide scales the target speed by Car.slideFactor; the slow effect halves it only when
        // no slide is active.
        if (Car.slideTime > 0) {
            maxF = (((maxF^Car.slideFactor)&0x8000000)!=0?-(int)(((long)(-maxF)*Car.slideFactor)>>16):(int)(((long)maxF*Car.slideFactor)>>16));
        } else if (Car.slowTime > 0) {
            maxF >>= 1;
        }
        
        // 速度逐步逼近上限
        int maxTurn = 0x200000;
        // turnPhase moves toward maxF by 32.0*dt per frame, so dt 0.0625 gives a step of 2.0.
        turnPhase = approach(turnPhase, maxF, (((maxTurn^dt)&0x8000000)!=0?-(int)(((long)(-maxTurn)*dt)>>16):(int)(((long)maxTurn*dt)>>16)));
        int speed = turnPhase;
        
        // turn, 16 times speed, sets the acceleration used for brake below.
        int turn = speed << 4;
        
        // 输入偏移按倾斜系数缩放并限幅
        int tilt = 0x10000 + Engine.turnBias;
        int absX = (((currentX^tilt)&0x8000000)!=0?-(int)(((long)(-currentX)*tilt)>>16):(int)(((long)currentX*tilt)>>16));
        int absY = (((currentY^tilt)&0x8000000)!=0?-(int)(((long)(-currentY)*tilt)>>16):(int)(((long)currentY*tilt)>>16));
        
        if (absX < -8192) {
            absX = -8192;
        } else if (absX > 8192) {
            absX = 8192;
        } else {
            absX = (((currentX^tilt)&0x8000000)!=0?-(int)(((long)(-currentX)*tilt)>>16):(int)(((long)currentX*tilt)>>16));
        }
        
        if (absY < -8192) {
            absY = -8192;
        } else if (absY > 8192) {
            absY = 8192;
        } else {
            absY = (((currentY^tilt)&0x8000000)!=0?-(int)(((long)(-currentY)*tilt)>>16):(int)(((long)currentY*tilt)>>16));
        }
        absX <<= 3;
        absY <<= 3;
        
        // rx and ry are these factors times speed, with ry's sign flipped. tileOffset[0] = 100
        // gives currentX 3200 and 25600 after the shift; at speed 4.0 rx = 102400, below minBase
        // 131072, so it becomes 131072.
        int rx = (((absX^speed)&0x8000000)!=0?-(int)(((long)(-absX)*speed)>>16):(int)(((long)absX*speed)>>16));
        int ry = (((-absY^speed)&0x8000000)!=0?-(int)(((long)(absY)*speed)>>16):(int)(((long)(-absY)*speed)>>16));
        
        // A horizontal target below minBase is raised to minBase while keeping its sign; zero
        // counts as positive.
        int clampX = rx < 0 ? -rx : rx;
        if (clampX < minBase) {
            rx = rx < 0 ? -minBase : minBase;
        }
        
        // Without boost, rx's magnitude is raised to at least |ry|, again keeping rx's sign.
        if (!boosted) {
            int clampY = ry < 0 ? -ry : ry;
            rx = rx < 0 ? (rx < -clampY ? rx : -clampY) : (rx > clampY ? rx : clampY);
        }
        
        // 打滑：目标速度向当前速度混合
        boolean slide = player.slip > (3 << 14);
        if (player.slip > 0) {
            int slipCap = player.slip << 1;
            int baseCap = 0x10000;
            if (baseCap < slipCap) {
                slipCap = baseCap;
            }
            rx = FixedPoint.blend(slipCap, rx, player.velocity[0]);
            ry = FixedPoint.blend(slipCap, ry, player.velocity[1]);
        }
        
        // brake is turn*dt; it is quartered for type 3 cars and quartered again on the ground in
        // mud.
        int brake = (((turn^dt)&0x8000000)!=0?-(int)(((long)(-turn)*dt)>>16):(int)(((long)turn*dt)>>16));
        if (player.type == 3)
            brake >>= 2;
        
        // Unless sliding, an airborne car gains gravity and keeps 95% of its horizontal speed, the
        // damping skipped when Car.lockSteer is set. The targets are then replaced by the actual
        // velocity, so drift and heading follow the real motion.
        if (airborne) {
            if (!slide) {
                if (!Car.lockSteer) {
                    player.velocity[0] = (((player.velocity[0]^dragFactor)&0x8000000)!=0?-(int)(((long)(-player.velocity[0])*dragFactor)>>16):(int)(((long)player.velocity[0]*dragFactor)>>16));
                }
                player.velocity[1] += (((0x460000^dt)&0x8000000)!=0?-(int)(((long)(-0x460000)*dt)>>16):(int)(((long)0x460000*dt)>>16));
            }
            rx = player.velocity[0];
            ry = player.velocity[1];
        } else {
            if (Car.mudTime > 0) {
                brake >>= 2;
            }
            player.velocity[0] = approachWithRate(player.velocity[0], rx, brake, 0x80000, 8192);
            player.velocity[1] = approachWithRate(player.velocity[1], ry, brake, 0x80000, 8192);
        }
        
        // For type 2 cars, a mismatch between the reversed flag and the sign of rx switches the
        // car to mode 3.
        if (player.type == 2) {
            boolean facingIn = rx < 0;
            if (player.reversed != facingIn)
                player.setMode(3);
        }
        
        // Drift eases toward the same targets at the same rate and drives the heading, so heading
        // changes lag behind velocity.
        Car.drift[0] = approachWithRate(Car.drift[0], rx, brake, 0x80000, 8192);
        Car.drift[1] = approachWithRate(Car.drift[1], ry, brake, 0x80000, 8192);
        
        int vx = Car.drift[0];
        int vy = Car.drift[1];
        // 由漂移向量求方向角（24 位角度）
        int dist = FixedPoint.sqrt((((vx^vx)&0x8000000)!=0?-(int)(((long)(-vx)*vx)>>16):(int)(((long)vx*vx)>>16))+(((vy^vy)&0x8000000)!=0?-(int)(((long)(-vy)*vy)>>16):(int)(((long)vy*vy)>>16)));
        int cos;
        if (dist <= 0) {
            cos = 0;
        } else {
            cos = (int)(((long)vx<<16)/dist);
        }
        int angle = 0x400000 - FixedPoint.atanApprox(cos);
        if (vx < 0) {
            angle = 0x800000 - angle;
        }
        
        // The angle is capped by last frame's headingLimit, which then eases toward 1/16 of a
        // turn, or 1/8 under boost.
        int prevLimit = headingLimit;
        int maxTurnRate = boosted ? 0x200000 : 0x100000;
        headingLimit = approachWithRate(headingLimit, maxTurnRate, (((0x400000^dt)&0x8000000)!=0?-(int)(((long)(-0x400000)*dt)>>16):(int)(((long)0x400000*dt)>>16)), 0x400000, 8192);
        int target = angle < prevLimit ? angle : prevLimit;
        // The sign flips when vy > 0 and again when the car is not reversed; type 3 cars always
        // aim at 0.
        if (vy > 0) {
            target = -target;
        }
        if (!player.reversed) {
            target = -target;
        }
        target &= 0xFFFFFF;
        if (player.type == 3) {
            target = 0;
        }
        int heading = player.heading;
        // diff wraps the gap into -0x800000..0x7FFFFF, so the heading turns the short way: target
        // 0x000100 with heading 0xFFFF00 gives diff 0x200, not nearly a full turn.
        int diff = ((target - heading + 0x800000) & 0xFFFFFF) - 0x800000;
        // The heading moves by up to 64.0*dt per frame, reduced once less than 0x100000 of the gap
        // remains, and is masked back to 24 bits.
        player.heading = (heading + approachWithRate(0, diff, (((0x400000^dt)&0x8000000)!=0?-(int)(((long)(-0x400000)*dt)>>16):(int)(((long)0x400000*dt)>>16)), 0x100000, 8192)) & 0xFFFFFF;
    }
    
    // 更新所有活动对象
    private void updateObjects() {
        // The loop rereads activeSize on each pass, so a car acquired during a step is appended
        // and stepped in the same pass.
        for (int i = 0; i < activeSize; i++) {
            activeSlots[i].step();
        }
    }
    
    // 更新相机位置
    private void updateCamera() {
        // The lead is 0.25 of the player velocity, or 0.25 / (1 + boostFactor) under boost; a
        // boostFactor of 1.0 halves it to 0.125.
        int cam = 0x4000;
        if (Car.boostTime > 0) {
            cam = (int)((((long)0x4000 << 16)) / (Car.boostFactor + 0x10000));
        }
        
        int vx = (((cam^player.velocity[0])&0x8000000)!=0?-(int)(((long)(-cam)*player.velocity[0])>>16):(int)(((long)cam*player.velocity[0])>>16));
        int vy = (((cam^player.velocity[1])&0x8000000)!=0?-(int)(((long)(-cam)*player.velocity[1])>>16):(int)(((long)cam*player.velocity[1])>>16));
        
        int step = (((steerRate^Engine.timeStep)&0x8000000)!=0?-(int)(((long)(-steerRate)*Engine.timeStep)>>16):(int)(((long)steerRate*Engine.timeStep)>>16));
        
        // 相机按速度方向前移
        velX = approachWithRate(velX, vx, step, 0x80000, 8192);
        velY = approachWithRate(velY, vy, step, 0x80000, 8192);
        // While zoomScale is below 1.0, the vertical position and lead are scaled by it; at entry
        // it is 0, so the camera holds y at 0 while the car drops from negative y.
        offsetX = player.pos[0];
        offsetY = player.pos[1];
        if (zoomScale < 0x10000) {
            offsetY = (((zoomScale^player.pos[1])&0x8000000)!=0?-(int)(((long)(-zoomScale)*player.pos[1])>>16):(int)(((long)zoomScale*player.pos[1])>>16));
            velY = (((zoomScale^velY)&0x8000000)!=0?-(int)(((long)(-zoomScale)*velY)>>16):(int)(((long)zoomScale*velY)>>16));
        }
        
        // 入场结束后逐步恢复纵向缩放
        if (enteringTrack) {
            if (player.pos[1] > Car.baseValue) {
                enteringTrack = false;
            }
        } else {
            if (zoomScale < 0x10000) {
                int dt = (((0x10000^Engine.timeStep)&0x8000000)!=0?-(int)(((long)(-0x10000)*Engine.timeStep)>>16):(int)(((long)0x10000*Engine.timeStep)>>16));
                zoomScale = (0x10000 < zoomScale + dt) ? 0x10000 : zoomScale + dt;
            }
        }
        
        int camX = offsetX + velX;
        int camY = offsetY + velY;
        
        // x is kept within 0..Viewport.maxX and y within 0..Viewport.maxY + 1.0.
        int clampX = camX < 0 ? 0 : (camX > Viewport.maxX ? Viewport.maxX : camX);
        int clampY = camY < 0 ? 0 : (camY > Viewport.maxY + 0x10000 ? Viewport.maxY + 0x10000 : camY);

        Viewport.x = clampX;
        Viewport.y = clampY;
        
        // 各组边界以相机为中心
        stepBoundsX[0] = clampX - (stepBoundsX[2] >> 1);
        stepBoundsX[1] = clampY - (stepBoundsX[3] >> 1);
        
        renderBoundsX[0] = clampX - (renderBoundsX[2] >> 1);
        renderBoundsX[1] = clampY - (renderBoundsX[3] >> 1);
        
        projectionBoundsX[0] = clampX - (projectionBoundsX[2] >> 1);
        projectionBoundsX[1] = clampY - (projectionBoundsX[3] >> 1);
    }
    
    // 值以固定步长逼近目标
    public static int approach(int cur, int target, int step) {
        // Moves by step without passing target, given a non-negative step: approach(10, 3, 4)
        // gives 6, then 3.
        if (target > cur) {
            return (cur + step < target) ? (cur + step) : target;
        }
        return (cur - step > target) ? (cur - step) : target;
    }

    // 值逼近目标，距离小于 maxDiff 时按比例减小步长（不低于 minRate）
    private static int approachWithRate(int cur, int target, int rate, int maxDiff, int minRate) {
        // Outside maxDiff the full rate applies; nearer, rate is scaled by gap/maxDiff but not
        // below minRate. With maxDiff 8.0 and minRate 0.125, a gap of 2.0 uses a quarter of rate
        // and a gap of 0.5 uses 0.125 of it. The result never passes target, and equal inputs
        // return cur.
        if (target > cur) {
            if (target - cur < maxDiff) {
                int factor = (int)(((long)(target - cur) << 16) / maxDiff);
                if (factor < minRate) factor = minRate;
                else if (factor > 0x10000) factor = 0x10000;
                rate = (((rate^factor)&0x8000000)!=0?-(int)(((long)(-rate)*factor)>>16):(int)(((long)rate*factor)>>16));
            }
            return (cur + rate < target) ? (cur + rate) : target;
        }
        if (target < cur) {
            if (cur - target < maxDiff) {
                int factor = (int)(((long)(cur - target) << 16) / maxDiff);
                if (factor < minRate) factor = minRate;
                else if (factor > 0x10000) factor = 0x10000;
                rate = (((rate^factor)&0x8000000)!=0?-(int)(((long)(-rate)*factor)>>16):(int)(((long)rate*factor)>>16));
            }
            return (cur - rate > target) ? (cur - rate) : target;
        }
        return cur;
    }

    // 24 位角度沿最短方向逼近目标
    public static int approachAngle(int cur, int target, int step) {
        // Wraps the difference into a signed half-turn range, steps it with approach and masks the
        // sum back to 24 bits.
        return (cur + approach(0, ((target - cur + 8388608) & 0xFFFFFF) - 8388608, step)) & 0xFFFFFF;
    }
    
    // 设置游戏状态
    public final void setState(int newState) {
        // Re-entering the current state does nothing, stateClock included.
        if (newState == state)
            return;
        
        state = newState;
        stateClock = 0;
        
        switch (newState) {
            case 1: {
                subState = 0;
                // Places the car above the top; with Display.height 320, (160 + 46) << 12 =
                // 843776, so pos[1] = -843776.
                player.pos[1] = -((((Display.height >> 1) + 46) << 12));
                zoomScale = 0;
                enteringTrack = true;
                // The countdown starts at 3 and its first message is shown here; update shows the
                // rest.
                livesRemaining = 3;
                Engine.screen.showMessage(Engine.input.text(237), livesRemaining, true);
                // comboLevel is picked from 0 to 2.
                GameScreen.comboLevel = randomInRange(0, 2);
                return;
            }
            
            case 2:
                return;
                
            case 3:
                subState = 0;
                // An empty message clears the countdown text.
                Engine.screen.showMessage("", 0, false);
                break;

            default:
                break;
        }
    }
    
    // 格式化数字（千位分隔）
    public static String formatNumber(int num) {
        // Builds groups of three digits from the right: lower groups go through Engine.padLeft
        // with width 3 and '0', and the top group is written as is. 1234567 gives ",567", then
        // ",234,567", then "1,234,567". Negative input skips the loop and returns an empty string.
        if (num == 0)
            return "0";
        
        String result = "";
        int digit;
        
        while (num > 0) {
            digit = num % 1000;
            if (num < 1000) {
                result = num + result;
            } else {
                result = "," + Engine.padLeft(digit, 3, '0') + result;
            }
            // Subtracting digit first makes the division by 1000 exact.
            num -= digit;
            num /= 1000;
        }
        
        return result;
    }
    
}
