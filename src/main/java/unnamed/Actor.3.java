package unnamed;

public final class Actor implements GameConstants {
    int type;                   //角色类型
    int slot;                //在实体队列中的索引
    int flags;              //状态标记
    private int collisionMask;
    int posX;                  //x,y具体位置信息
    int posY;                  //（相对于整个关卡的位置，不是相对于摄像机视野的位置）
    int delay;                 //延迟控制
    long lastTime;             //计时器
    byte[] attributes;   //数据数组 attributes[0]为角色状态
    private short[] timers;    //计数器 timers[0]为角色行动计数
    int[] stats;
    byte[] bounds = new byte[4];
    byte mode;    //角色当前模式
    private byte kind;      //角色类别
    int facing;
    private int delay2;
    private static int cameraZoom;
    static int targetX;
    static int targetY;
    static Actor current;
    private static int frame;
    static int direction; //前行方向
    static int inputMask;
    static int activeCount;
    private static int dragStartY;
    int slot2;             //动画序列索引
    int action;
    private int frame2;
    private int elapsed;
    private PathNode animator;
    private int moveDir;
    private static int subTimer;
    private static short[][] frameTable = null;
    private static short[][] frameTableB;
    private static int accumX;
    private static int missCount;
    private static int gravityY;
    private static int killCount;
    private static int angle;
    private static boolean initialized;
    private static boolean dead2;
    private static short[] colorTable;
    private static byte[] byteBuffer;
    private static int lineStride;
    int velX;           //速度组
    private int velY;
    private int blinkA;
    private int blinkB;
    boolean dead;

    private void addEffect(int x, int y, int velocityX, int velocityY, byte k) {
        Actor child = tileMap.allocateEntity(2);
        child.kind = k;
        child.velX = velocityX;
        child.velY = velocityY;
        child.init(2, x, y);
        // Children inherit flag 32768 from the actor that spawned them.
        if (0 != (flags & 32768))
            child.flags |= 32768;
    }
    final void onHit(int x, int y) {
        switch (type) {
            default:
                return;
            case 1:
                // Flag bits 8 and 16 make the actor ignore hits. Bit 16 also hides it in render.
                if ((0 != (flags & 24)) || ( isDisabled()))
                    return;
                advanceProgress(x, y);
                if (game.focusIndex != -1) {

                    // Damage from another group sets blocked. Damage from the same group is added
                    // to attributes[26]. The focus entity's attributes[23] grows either way.
                    if (differsFrom(attributes[3], tileMap.entities[game.focusIndex].attributes[3]))
                        game.blocked = true;
                    else {
                        if (game.hero != null && this != game.hero)
                            game.pending = true;
                        attributes[26] += y;
                    }
                    tileMap.entities[game.focusIndex].attributes[23] += y;
                }
                break;
            case 15:
                facing -= y;
                // For type 15, facing is clamped at 0 rather than going negative.
                if (facing <= 0) {
                    facing = 0;
                    return;
                }
                break;
            case 16:
                return;
            case 18:
            case 10:
                facing = 0;
                tileMap.removeEntity(slot);
                return;
            case 29:
                if (0 != (flags & 24))
                    return;
                setMode(10);
                action = -1;
                setAction( attributes[1]);
                updateShape();
                facing = 0;
                setMode(2);
                setAction( 3);
                flags |= 64;
                return;

        }
    }
    //计算优先级，数值越小越优先
    final int getPriority() {
        // A lower value means a higher priority, and 200 is the fallback for everything else.
        if (type == 1 && game.selectable && game.focusIndex == slot && (mode == 7 || mode == 11 || mode == 25 || mode == 2 || mode == 12 || mode == 23 || mode == 10))
            return 1;
        if (type == 14 || type == 31 || type == 2 || type == 19)
            return 2;
        if (type == 1 && (mode == 7 || mode == 11 || mode == 12 || mode == 20 || mode == 13 || mode == 14 || mode == 10))
            return 3;
        if (type == 16 && (mode == 2 || mode == 1 || Math.abs(velX) > 0 || Math.abs(velY) > 0))
            return 4;
        if (type == 3 && frame == 0)
            return 5;
        if (game.selectedIndex != -1 && game.selectedIndex == slot && tileMap.entities[game.selectedIndex].type == 1 && tileMap.entities[game.selectedIndex].stats[9] > 0)
            return 6;
        return 200;
    }
    private void updateTurning() {
        // A turn needs more than 6 ticks since lastTick. Reset it whenever a turn is taken so that
        // a held key cannot fire twice.
        if (type == 14 && game.tick - game.lastTick > 6 && clock.isPressed( 4112)) {
            if (attributes[1] == 0)
                performAction(posX >> 16, posY >> 16, 6);
            else if (attributes[1] == 1) {
                // The replacement type 31 actor is placed 17 pixels higher (1114112 = 17<<16). It
                // is set up and given focus before this actor's slot is freed.
                Actor t1 = tileMap.allocateEntity(31);
                t1.init( 31, posX, posY - 1114112);
                tileMap.resumeFromPause();
                tileMap.setFocusEntity( t1.slot);
                t1.attributes[1] = 1;
                tileMap.removeEntity(slot);
                game.pendingActor = t1;
                game.selectable = false;
                game.lastTick = game.tick;
            }
        }
        if (type == 31 && attributes[1] == 1) {
            // Pressing again locks the aim: attributes[1] becomes 2 and all movement stops.
            if (clock.isPressed( 4112) && game.tick - game.lastTick > 6) {
                attributes[1] = 2;
                velX = 0;
                velY = 0;
                frame2 = 41;
                return;
            }
            boolean up = clock.isHeld( 2565);
            boolean down = clock.isHeld( 40970);
            if (attributes[0] == 1) {
                // At 3640 per tick, one step is 3640*180>>16, about 9 degrees.
                if (up)
                    stats[5] += 3640;
                if (down)
                    stats[5] -= 3640;
                // stats[5] is kept in 0..65536, which the conversion below maps to 0..180.
                // Crossing either end mirrors the value back and flips the sign in attributes[0].
                // For example 68000 becomes 131072 - 68000 = 63072.
                if (stats[5] > 65536) {
                    attributes[0] = -1;
                    stats[5] = 131072 - stats[5];
                } else if (stats[5] < 0) {
                    attributes[0] = -1;
                    stats[5] = -stats[5];
                }
            } else if (attributes[0] == -1) {
                if (up)
                    stats[5] -= 3640;
                if (down)
                    stats[5] += 3640;
                if (stats[5] > 65536) {
                    attributes[0] = 1;
                    stats[5] = 131072 - stats[5];
                } else if (stats[5] < 0) {
                    attributes[0] = 1;
                    stats[5] = -stats[5];
                }
            }
            int angleIndex;
            int cosValue = game.cosine(angleIndex = (stats[5] * 180 >> 16));
            int sinValue = game.sine(angleIndex);
            // 393216 is 6.0 in 16.16 fixed point. attributes[0] (±1) sets the horizontal sign.
            velX = attributes[0] * (int) (((393216L * cosValue) >> 16));
            velY = (int) ((393216L * sinValue) >> 16);
            // Shifts bind looser than arithmetic, so this is 86 + ((4 - 4*stats[5]/65536) << 1) +
            // tick%2. For example stats[5] = 0 gives frame 94 or 95, and stats[5] = 65536 gives 86
            // or 87. The tick parity alternates two frames.
            int i2 =  (86 + (4 - (stats[5] << 2) / 65536 << 1) + game.tick % 2);
            if (attributes[0] == 1)
                flags |= 1;
            else
                flags &= -2;
            frame2 = i2;
        }
    }
    private void clampPosition() {
        int nx = posX + velX;
        int ny = posY + velY;
        if (nx >> 16 < 0 || nx >> 16 > tileMap.mapWidth || ny >> 16 > tileMap.limitY) {
            // With low wind the random bound stays small and the respawn happens along the top
            // edge at a random x. Stronger wind widens the bound and favors a respawn on the edge
            // the wind blows from, at a random height.
            if (game.randomInt( 1 + (Math.abs(game.wind) * 10 >> 16)) <= 2) {
                nx = game.randomInt( tileMap.mapWidth << 16);
                ny = 0;
            } else {
                if (game.wind >= 0)
                    nx = 0;
                else
                    nx = tileMap.mapWidth << 16;
                ny =  game.randomInt( tileMap.limitY << 16);
            }
        }
        moveTo(nx, ny);
    }
    private void updateState() {
        //检查死亡+去除
        if (facing == 0 && isIdle()) {
            tileMap.triggerEvents( (short) 63, this);
            tileMap.removeEntity(slot);
            tileMap.spawnCounter--;
            tileMap.triggerEvents( (short) 68, this);
            return;
        }
        if (attributes[0] == 1) {
            if (action == attributes[1]) {
                setMode(2);
                setAction( 3);
                flags |= 64;
                return;
            }
            if (action == 3 && isIdle()) {
                setMode(10);
                action = -1;
                setAction( attributes[1]);
                attributes[0] = 0;
                posX = stats[0];
                posY = stats[1];
                setMode(2);
                setAction( 4);
                flags = 64;
                return;
            }
        }else if (action == 4 && isIdle()) {
            setMode(10);
            setAction( attributes[1]);
            flags &= -65;
        }
    }
    private void updateMove() {
        // && binds tighter than ||, so the kind == 5 test applies only to the posY < 0 check; any
        // actor past the left, right or bottom map edge ends its turn whatever its kind.
        if (posX < 0 || posX >> 16 > tileMap.mapWidth || posY >> 16 > tileMap.mapHeight || posY >> 16 < 0 && kind == 5) {
            endTurn(false);
            return;
        } if (posY >> 16 > tileMap.limitY) {
            velX = 0;
            velY = 131072;
            return;
        }
        // timers[0] counts ticks in flight. Kinds 3, 18, 20 and 7 act once it reaches
        // speedFactor*20.
        timers[0]++;
        int b;
        // The frame changes only when computeFrame returns a frame and the speed is at least one
        // whole pixel on some axis.
        if ((b = computeFrame( velX,velY)) != -1 && (velX >> 16 != 0 || velY >> 16 != 0))
            frame2 = b;
        updateShape();
        if (kind == 3 || kind == 18 || kind == 20 || kind == 7) {
            if (timers[0] >= game.speedFactor * 20) {
                endTurn(true);
                performAction( (posX >> 16), posY >> 16, kind);
                return;
            }
        }else if (kind == 0 || kind == 17) {
            int trailX, count, heading;
            int velocity = game.distance(velX >> 16, velY >> 16);
            if ((heading = game.angleTo(velX >> 16,velY >> 16)) < 0)
                heading = 360 - Math.abs(heading);
            // Spawns one particle for every 8 units of speed. The spacing grows with index (0, 8,
            // 16...), so the first two particles share the same spot.
            count = velocity / 8;
            trailX = posX - 7 * game.cosine( heading);
            int trailY = posY - 7 * game.sine( heading);
            for (int index = 0; index < count; index++) {
                Actor particle = tileMap.allocateEntity( 5);
                // A null entity means the pool is full, and the trail is cut short.
                if (particle == null)
                    break;
                particle.init( 5, trailX, trailY);
                particle.setMode(2);
                particle.setAction( 1);
                trailX = trailX - (index << 3) * game.cosine( heading);
                trailY = trailY - (index << 3) * game.sine( heading);
            }
        }
    }
    final void render(GraphicsPainter painter) {
        int x = 0, y = 0;
        x += ((posX >> 16) - tileMap.cameraX);
        y += ((posY >> 16) - tileMap.cameraY);
        if (type == 0 || 0 != (flags & 16))
            return;
        TextRenderer.setGraphics(painter);
        AnimationSequence.setGraphics(painter);
        AnimationSequence seq = game.sequences[slot2];
        // The low three flag bits are passed as draw flags. Bit 1 is set and cleared from the
        // facing direction elsewhere in this class.
        int i3 = flags & 7;
        switch (type) {
        default:
            if (action >= 0)
                seq.drawAction(action, frame2, x, y, i3);
            else
                seq.drawFrame(frame2, x, y, i3);
            break;
        case 1:
        case 22:
            render2(painter);
            break;
        case 13:
            TextRenderer.setFont(game.fontHandle);
            switch (attributes[0]) {
                case 0:
                    game.textBuffer.clear();
                    game.textBuffer.appendString( "+ ");
                    game.textBuffer.appendInt( 25);
                    game.textBuffer.appendString( " ");
                    game.textBuffer.appendString(TextRenderer.getString( 265, game.language));
                    game.drawText(game.textBuffer, x, y - 25);
                    break;
                case 1:
                    game.textBuffer.clear();
                    game.textBuffer.appendString("- ");
                    game.textBuffer.appendInt(stats[0]);
                    game.textBuffer.appendString(" ");
                    game.textBuffer.appendString(TextRenderer.getString(265, game.language));
                    game.drawText(game.textBuffer, x, y - 25);
                    break;
                case 2:
                    // Icons are drawn only for values 0..29.
                    if (stats[0] >= 30 || stats[0] < 0)
                        break;
                    game.textBuffer.clear();
                    game.textBuffer.appendString("+ 1X|");
                    game.textBuffer.appendString(game.formatValue(stats[0]));
                    game.drawTextBox(game.textBuffer, x, y, 75, 1);
                    game.drawIcon(painter, stats[0], x + 37, y + 7);
                    break;
            }
            break;
        case 8:
            break;
        case 14:
        case 31:
            seq.drawFrame(frame2, x, y, i3);
            break;
        case 18:
            seq.drawFrame( 4, x, y, i3);
            break;
        case 19:
            if (action >= 0)
                seq.drawAction(action, frame2, x, y, i3);
            break;
        case 29: {
            int i4 = (posX >> 16) + 0;
            int i5 = (posY >> 16) + 0;
            int i6 = flags & 7;
            game.sequences[slot2].drawAction(action, frame2, i4 - tileMap.cameraX, i5 - tileMap.cameraY, i6);
            break;
        }
        }
    }
    private int computeFrame(int i1, int i2) {
        if (kind == 5 || kind == 6 || kind == 8)
            return 22;
        if (kind == 4) {
            if (direction == 1)
                flags |= 1;
            else
                flags &= -2;
            return 30;
        }
        int d1 = game.angleTo(i1 >> 16, i2 >> 16);
        // With angleTo in -180..180, this yields a bucket 0..4 (180/37 = 4). Each kind then adds
        // its own base frame offset.
        int i3 = (180 - Math.abs(d1)) / 37;
        if (game.distance(i1 >> 16,i2 >> 16) == 0 && i2 >> 16 != 0)
            return -1;
        switch (kind) {
        case 0:
        case 4:
            i3 += 25;
            if (d1 > -1)
                flags |= 1;
            else
                flags &= -2;
            break;
        case 3:
            i3 += 15;
            break;
        case 7:
            i3 += 52;
            break;
        case 17:
            i3 += 20;
            if (d1 > -1)
                flags |= 1;
            else
                flags &= -2;
            break;
        case 18:
            i3 += 70;
            break;
        case 19:
            i3 = 69;
            break;
        case 20:
        case 21:
            i3 += 47;
            break;
        }
        return i3;
    }
    public final void setAction(int action) {
        // Re-setting the current action does not restart it unless flag 128 is set. Flag 128 also
        // makes isIdle report true, and it is cleared on every restart.
        if (action == this.action && 0 == (flags & 128))
            return;
        this.action = action;
        frame2 = 0;
        elapsed = game.sequences[slot2].getDuration(this.action, frame2);
        flags &= -129;
        updateShape();
    }
    public final boolean isIdle() {
        // The actor counts as idle when it has no action, the current frame's remaining time is 0,
        // or flag 128 is set.
        return action < 0 || (elapsed == 0 || 0 != (flags & 128));
    }
    private static void initTables() {
        // The tables are allocated once on first use and shared by all actors.
        if (frameTable == null) {
            frameTable = new short[64][3];
            frameTableB = new short[1024][2];
            colorTable = new short[384];
            byteBuffer = new byte[10240];
        }
    }
    final void setState(byte state) {
        setState(state, (byte) -1);
    }
    private void setState(byte b0, byte b1) {
        // Case 32 resets and then continues as state 33 with b1 = -1, so both states end with the
        // state 33 setup. Case 38 leaves the switch and returns the same way.
        while (true) {
            attributes[0] = b0;
            attributes[1] = b1;
            switch (attributes[0]) {
            case 32:
                moveDir = -1;
                angle = 0;
                //重置后按状态33继续处理
                b1 = -1;
                b0 = 33;
                continue;
            case 33:
                angle++;
                subTimer = 0;
                animator = null;
                lineStride = 100;
                return;
            case 36:
                changeStateTo( (byte) 4);
                return;
            case 37:
                changeStateTo( (byte) 27);
                attributes[16] = 25;
                lastTime = clock.elapsedMs();
                return;
            case 38:
                initialized = false;
                accumX = 0;
                missCount = 0;
                killCount = 0;
                break;
            case 39:
                attributes[16] = 23;
                executeAction( 23);
                return;
            }
            return;
        }
    }
    final void changeStateTo(byte newMode) {
        // Runs at most one transition per call, because the break after the entry switch ends the
        // loop. The loop repeats only through continue L1, which re-targets newMode and leaves the
        // mode just entered. Once mode is 15 no further change is accepted.
        L1: while ((mode != newMode) && mode != 15) {
            Actor t1 = null;
            if (game.focusIndex != -1)
                t1 = tileMap.entities[game.focusIndex];
            //离开旧模式
            L2: switch (mode) {
            case 10:
                dead = false;
                break;
            case 12:
                blinkB = 21845;
                blinkA = 43690;
                break;
            case 17:
                delay = 2;
                break;
            case 24:
                updateAction();
                tryAction((byte) 0);
                tileMap.resetTimer();
                break;
            case 28:
                byte target = attributes[3];
                // The group flag is cleared only when no other active entity of the same group
                // (attributes[3]) is still in mode 28. Finding one jumps out with break L2 and
                // keeps the flag.
                for (int index = tileMap.firstEntity; index < tileMap.firstEntity + tileMap.entityCount; index++)
                    if (tileMap.entityActive[index] == 1 && tileMap.entities[index].attributes[3] == target && tileMap.entities[index].slot != slot && tileMap.entities[index].mode == 28)
                        break L2;
                setGroupFlag( target, false);
            }
            mode = newMode;
            attributes[2] = 0;
            //进入新模式
            switch (mode) {
            default:
                break;
            case 1:
                stop();
                if (game.gameMode != 14)
                    setPose( 3);
                if (this != game.hero) {
                    attributes[4] = 0;
                    timers[0] = (short) game.randomRange( 120, 400);
                } else
                    checkRequirements();
                break;
            case 17:
                setPose( 3);
                delay = 6;
                game.setStance( 3);
                break;
            case 13:
                dead = true;
                if (t1 != null) {
                    if (differsFrom(attributes[3], t1.attributes[3]))
                        game.successCount++;
                    t1.attributes[24]++;
                } else
                    game.failCount++;
                setPose( 5);
                game.clearSelection( -1);
                return;
            case 7:
                attributes[8] = 0;
                // The first probe ends one pixel above the foot. The second probe runs from the
                // foot down to FALL_PROBE. When it also returns 0, attributes[8] = 1, and the
                // later transition to mode 8 uses pose 36 instead of 23.
                if (0 == tileMap.castRay(posX, posY, posX, posY + GameConstants.FOOT_OFFSET - 65536, false, 0)) {
                    setPose( 21);
                    dragStartY = posY;
                    activeCount = 0;
                    if (0 == tileMap.castRay(posX, posY + GameConstants.FOOT_OFFSET, posX, posY + GameConstants.FALL_PROBE, false, 0))
                        attributes[8] = 1;
                    break;
                }
                setPose( 19);
                return;
            case 11:
                setPose( 8);
                break;
            case 8:
                if (action == 22) {
                    if (Math.abs(posY - dragStartY) > GameConstants.FALL_MIN) {
                        int i1;
                        if ((i1 = posY - dragStartY) > GameConstants.FALL_MAX)
                            i1 = GameConstants.FALL_MAX;
                        // This is floor(30 * drop / FALL_MAX), where the drop is measured from
                        // dragStartY (set on entering mode 7) and capped at FALL_MAX. The result
                        // is then clamped to 1..30. A drop of half of FALL_MAX gives 15.
                        activeCount = (int) (((long) (i1 * 30) << 16) / GameConstants.FALL_MAX) >> 16;
                        if (activeCount <= 0)
                            activeCount = 1;
                        if (activeCount > 30)
                            activeCount = 30;
                    } else
                        activeCount = 0;
                    if (attributes[8] == 1) {
                        setPose( 36);
                        game.clearSelection( -1);
                        return;
                    }
                    setPose( 23);
                    game.clearSelection( -1);
                    return;
                }
                setPose( 20);
                break;
            case 16:
                attributes[10] = 1;
                break;
            case 26:
                setPose( 15);
                flags |= 64;
                break;
            case 18:
                game.actionCount++;
                releaseAction();
                setPose( 17);
                game.clearSelection( -1);
                return;
            case 23:
                setPose( 46);
                velY = 0;
                // attributes[15] makes the item use happen only on the first entry to mode 23. A
                // table entry of -1 skips the use entirely.
                if (attributes[15] == 0) {
                    attributes[15] = 1;
                    if (game.attrTable[attributes[3]][20] != -1) {
                        game.attrTable[attributes[3]][20]--;
                        game.useItem(this, 20);
                        return;
                    }
                }
                break;
            case 19:
                game.actionCount++;
                releaseAction();
                setPose( 44);
                game.clearSelection( -1);
                return;
            case 4:
                if (attributes[16] != 27)
                    game.playSound( 179, -1);
                cameraZoom = 327680;
                attributes[9] = 0;
                // The nested call switches to mode 0 at once. The rest of this case still runs
                // afterwards, so isReady and clearSelection act on an actor already in mode 0.
                if (game.actionCount >= getCost())
                    changeStateTo((byte) 0);
                if (game.isReady( attributes[16])) {
                    game.clearSelection( -1);
                    return;
                }
                break;
            case 3:
                // Entering mode 3 is redirected to mode 0 once actionCount has reached getCost(),
                // unless flag 32768 is set. The redirect runs the exit step of mode 3 before
                // entering mode 0.
                if (!(game.actionCount < getCost() || (0 != (flags & 32768)))) {
                    newMode = 0;
                    continue L1;
                }
                attributes[9] = 0;
                cameraZoom = 0;
                if (attributes[5] == 1)
                    flags |= 1;
                if (attributes[16] == 25 && attributes[12] == 1)
                    changeStateTo( (byte) 27);
                if (attributes[16] == 18) {
                    newMode = 28;
                    continue L1;
                }
                break;
            case 20:
                if (game.hero != null)
                    setRunning(game.hero.attributes[5]);
                setPose( 10);
                velX = attributes[5] * 786432;
                velY = 0;
                attributes[13] = 1;
                break;
            case 2:
                if (tileMap.redrawPending)
                    tileMap.setFocusEntity(game.focusIndex);
                break;
            case 21:
                setPose( 52);
                break;
            case 22:
                setPose( 54);
                break;
            case 27:
                setPose( 50);
                break;
            case 28:
                setPose( 55);
                break;
            case 12:
                blinkB = 21845;
                blinkA = 13107;
                setPose( 0);
                game.clearSelection( -1);
                stats[2] = posY;
                return;
            case 14:
                game.showHint( 187);
                dead = true;
                if (t1 != null) {
                    if (differsFrom(attributes[3], t1.attributes[3]))
                        game.successCount++;
                    t1.attributes[24]++;
                } else
                    game.failCount++;
                setPose( 24);
                delay = 6;
                stop();
                velY = 131072;
                game.clearSelection( -1);
                return;
            case 5:
                int i1 = 8;
                if (attributes[16] == 8)
                    i1 = 12;
                // For example i1 = 8 gives 44, and i1 = 12 (attributes[16] == 8) gives 64.
                delay2 = (i1 + 1) * 5 - 1;
                if (attributes[16] != 27)
                    game.playSound( 179, -1);
                cameraZoom = 327680;
                attributes[9] = 0;
                if (game.actionCount >= getCost())
                    changeStateTo( (byte) 0);
                if (game.isReady( attributes[16])) {
                    game.clearSelection( -1);
                    return;
                }
                break;
            case 15:
                dead = true;
                slot2 = 5;
                flags &= -65;
                setAction( 0);
                delay = 2;
                performAction( posX >> 16, posY >> 16, 14);
                stats[9] = 0;
                tileMap.triggerEvents((short) 63, this);
                // The group count drops only here, between events 63 and 67. Because mode 15 can
                // never be left, it cannot drop twice for one actor.
                game.groupCounts[attributes[3]]--;
                tileMap.triggerEvents((short) 67, this);
                break;
            case 9:
                if (tileMap.redrawPending)
                    tileMap.setFocusEntity(game.focusIndex);
                stats[2] = posY;
                if (attributes[7] == 0)
                    setPose( 1);
                else
                    setPose( 6);
                game.clearSelection( -1);
                return;
            case 10:
                dead = true;
                return;
            case 24:
                game.actionCount++;
                releaseAction();
                lastTime = clock.elapsedMs();
                attributes[25]++;
                break;

            }
            break;
        }
    }

}
