package unnamed;

// Game entity. This part holds the death handling, several per-type state
// handlers and the path search that records routes into a shared buffer.
public final class Actor implements GameConstants {

    int type, slot, flags;
    private int collisionMask;
    int posX, posY, delay;
    long lastTime;
    byte[] attributes;
    private short[] timers;
    int[] stats;
    byte[] bounds = new byte[4];

    byte state;
    private byte kind;
    boolean active;

    private static int spareCounter;

    static int targetX, targetY;
    static Actor current;
    static Actor controlledUnit;

    private static int frame;
    static int inputMask;
    private static long lastActionTime;
    static int activeCount;
    private static int dragStartY;
    int action;
    private int frame2, moveDir;
    private static int commandCount;
    private static short[][] frameTable = null;
    private static int frameOffset;
    private static short[][] frameTableB;
    private static int accumX, missCount;
    private static int goalX, goalY, pendingDy, pendingAngle;
    private static int hitCount, loopCount, bestScore;
    private static int gravityY, prevY;
    private static int killCount;
    private static int angle;
    private static boolean initialized;
    private static int fadeTimer;
    private static int attackCounter;
    private static boolean dead2;
    private static int burstCount;
    private static short[] colorTable;
    private static int colorOffset;
    private static byte[] byteBuffer;
    private static int lineStride;
    private static int rowCount;
    int auxValue;

    private void die() {
        // Nothing happens while either bit of 0x18 is set.
        if ((flags & 0x18) == 0) {
            // These entities are removed without sound, events or an aliveCount change.
            if ((flags & 0x8000) != 0 || state == 15) {
                World.removeEntity(slot);
                return;
            }
            Game.playSound(16);
            if (Game.activeActor != null && slot == Game.activeActor.slot) {
                Game.inputLocked = false;
                Game.changeScene(5);
            }
            // Event 63 fires before aliveCount drops and event 67 fires after, so handlers see
            // both counts.
            World.fireEvent((short) 63, this);
            Game.aliveCount[attributes[3]]--;
            World.fireEvent((short) 67, this);
            if (Game.trackerSlot != -1) {
                World.entities[Game.trackerSlot].attributes[24]++;
            }
            World.removeEntity(slot);
        }
    }

    private void updateHold() {
        if (this != Game.activeActor) {
            // Idle animation cycle for entities not under player control
            if (action == 3) {
                if (attributes[4] > timers[0]) {
                    setState(Game.randomRange(3, 4));
                }
            } else if (isIdle()) {
                setState(3);
                attributes[4] = 0;
                // The idle pose lasts a random 120 to 200 frames, counted in attributes[4].
                timers[0] = (short) Game.randomRange(120, 200);
            }
            attributes[4]++;
            return;
        }
        if (attributes[21] == 1 && !World.hideEntities) {
            setState(3);
            attributes[21] = 0;
            Game.inputLocked = false;
            Game.changeScene(5);
            return;
        }
        if (this == Game.activeActor && !Game.inputLocked) {
            // The active actor does nothing more once turnCounter reaches getCost().
            if (Game.turnCounter >= getCost()) {
                return;
            }
            if (attributes[16] != -1) {
                changeStateTo((byte) 3);
            }
        }
    }

    private void updateWaiting() {
        if (attributes[10] == 1) {
            if (World.cameraArrived) {
                setState(48);
                attributes[10] = 0;
            }
            return;
        }
        if (!isIdle()) {
            return;
        }
        // lastActionTime is static, so all actors share one timer.
        long elapsed = Clock.elapsedMs() - lastActionTime;
        switch (action) {
        case 48:
            if (elapsed > 3500L) {
                setAction(49);
                lastActionTime = Clock.elapsedMs();
            }
            // From 2.5 s the actor moves on every idle frame. After 3.5 s it switches to action 49
            // and restarts the timer.
            if (elapsed > 2500L) {
                moveTo2(stats[3], stats[4]);
            }
            break;
        case 49:
            if (!World.hideEntities) {
                changeStateTo((byte) 7);
                attributes[21] = 1;
                World.removeEntity(controlledUnit.slot);
                return;
            } else {
                changeStateTo((byte) 0);
                break;
            }
        }
    }

    private void drawIndicator() {
        // The indicator runs for 3 s after lastTime unless bit 0x20 is set. After that, the turn
        // counter advances and the actor returns to state 0.
        if (Clock.elapsedMs() - lastTime < 3000L && (inputMask & 0x20) == 0) {
            if (attributes[5] == 1) {
                inputMask |= 2;
            } else {
                inputMask |= 1;
            }
            // 32768 is 0.5 in 16.16. Above, below or equal selects state 40, 42 or 41.
            if (stats[5] > 32768) {
                setState(40);
            } else if (stats[5] < 32768) {
                setState(42);
            } else {
                setState(41);
            }
            int distance, yCorrection = -2;
            if (stats[5] > 32768) {
                distance = attributes[5] == 1 ? 8 : -8;
                // The end point moves from -2 by |distance| times cos(22)/sin(22), all in 16.16.
                yCorrection = -2 - ((int) ((long) (int) (((long) Game.cos(22) << 16) / Game.sin(22))
                        * (Math.abs(distance) << 16) >> 16) >> 16);
            } else if (stats[5] < 32768) {
                distance = attributes[5] == 1 ? 8 : -8;
                yCorrection = -2 + ((int) ((long) (int) (((long) Game.cos(22) << 16) / Game.sin(22))
                        * (Math.abs(distance) << 16) >> 16) >> 16);
            } else {
                distance = attributes[5] == 1 ? 17 : -17;
            }
            int left = (posX >> 16) + distance / 2;
            int top = (getAdjustedY() >> 16) + yCorrection;
            World.applyBrush((posX >> 16), top, 8);
            World.applyBrush(left, top, 8);
            // The third brush point is painted only in the level case.
            if (yCorrection == -2) {
                World.applyBrush(left + distance / 2, top, 8);
            }
            World.applyEffect(15, 9, left << 16, top << 16);
            advance();
        } else {
            Game.turnCounter++;
            changeStateTo((byte) 0);
            updateAction();
        }
    }

    private void updateMovement() {
        if (stats[7] <= 0) {
            changeStateTo((byte) 0);
            attributes[16] = -1;
            Game.showEvent(179, 180);
            return;
        }
        attributes[19] = 0;
        if ((inputMask & 0x40) != 0) {
            nudge(0, -65536);
            attributes[19] = 1;
        }
        if ((inputMask & 1) != 0) {
            // Sideways nudges are 0.25 cell per frame, and the upward nudge is a full cell.
            nudge(-16384, 0);
            attributes[19] = 1;
            setRunning(-1);
        } else if ((inputMask & 2) != 0) {
            nudge(16384, 0);
            attributes[19] = 1;
            setRunning(1);
        }
        if ((inputMask & 0x20) != 0) {
            changeStateTo((byte) 0);
            attributes[16] = -1;
            Game.showEvent(179, 180);
        }
        setState(37);
        // Each moving frame costs 0.5, so a budget of 655360 (10.0) lasts 20 frames.
        if (attributes[19] == 1) {
            // stats[7] is the remaining movement budget
            stats[7] -= 32768;
            if (stats[7] < 0) {
                stats[7] = 0;
                return;
            }
            return;
        }
        setState(38);
    }

    private boolean pickDestination() {
        // A destination is picked only for kinds with a nonzero entry 23, and only while moveDir
        // is -1.
        if (Game.kindTable[attributes[3]][23] == 0 || moveDir != - 1) {
            return false;
        }
        for (int index = World.firstEntity; index < World.firstEntity + World.entityCount; index++) {
            if (World.entityActive[index] != 1) {
                continue;
            }
            Actor inst = World.entities[index];
            if (inst == null || inst.type != 1 || inst.isDisabled() || inst.attributes[3] != 0) {
                continue;
            }
            int attempt = 0;
            boolean valid;
            do {
                // The offsets are in 16.16: up to 30 cells either side and 10 to 40 cells above
                // the candidate, tried up to five times per candidate.
                targetX = inst.posX + Game.randomRange(-1966080, 1966080);
                targetY = inst.posY - Game.randomRange(655360, 2621440);
                valid = !canOccupy(targetX << 16, targetY << 16);
                if (scanGround(targetX >> 16, targetY >> 16, false) >= World.limitY) {
                    valid = false;
                }
                attempt++;
            } while (attempt < 5 && !valid);
            if (attempt < 5) {
                targetX >>= 16;
                targetY >>= 16;
                setStateWithArg((byte) 39, (byte) -1);
                return true;
            }
        }
        return false;
    }

    private void startPath(int align, byte state) {
        // Route 0 is read as no route, so the state is set directly.
        if (align == 0) {
            setStateWithArg(state, (byte) -1);
            return;
        }
        // each stored segment is [x, y, offset into byteBuffer]
        bestScore = colorTable[align * 3 + 2];
        goalX = colorTable[align * 3] << 16;
        goalY = colorTable[align * 3 + 1] << 16;
        // The waypoint starts at the goal until loadNextSegment reads the first record.
        hitCount = goalX;
        loopCount = goalY;
        setStateWithArg((byte) 38, state);
    }

    private void scoreTargets(SearchNode node, boolean flag) {
        int ox = node.curX, oy = node.curY;
        int sum = 0;
        int penaltySum = 0;

        // visits is both the radius and a divisor. Zero returns early and leaves weight and depth
        // unchanged.
        if (node.visits == 0) return;
        int lo = node.targetX, hi = node.targetY;

        for (int index = World.firstEntity; index < World.firstEntity + World.entityCount; index++) {
            if (World.entityActive[index] != 1) continue;
            Actor inst = World.entities[index];
            if (inst.type != 1) continue;

            int ex = inst.posX, ey = inst.posY;
            Game.deltaVector[0] = ex - ox;
            Game.deltaVector[1] = ey - oy;
            int dist;
            if ((dist = Game.vectorLength(Game.deltaVector)) > node.visits) continue;
            // linear falloff from hi at the centre to lo at the edge of the radius
            int scaled = (lo << 16) + (int) ((long) (hi - lo << 16)
                    * (int) ((((long) node.visits - dist) << 16) / node.visits) >> 16);
            // Example: lo 2, hi 10, visits 100 and dist 25 give a fraction of 0.75, so scaled is
            // 8.0 in 16.16.
            if (scaled >> 16 <= 0) continue;

            int share = (int) (((long) scaled << 16)
                    / ((Game.scaleFactor((6553600 - Math.abs((World.limitY << 16) - ey)) / 100, 131072) + 65536)));
            int penalty = 0;

            // A non-allied kind adds to penaltySum at three times its share. An allied one with
            // attributes[12] == 1 counts double in sum.
            if (!isAllied(attributes[3], inst.attributes[3])) penalty += 2;

            if (penalty == 0) {
                if (inst.attributes[12] == 1) share <<= 1;
                sum += share;
            } else {
                penaltySum += share * (penalty + 1);
            }
        }

        node.weight = sum;
        node.depth = penaltySum;
    }

    private void tryPlace(int x, int y, int step, int limit) {
        searchPath(x, y, step, limit, true);
    }

    private void searchPath(int x, int y, int step, int limit, boolean record) {
        if (step == 0) {
            return;
        }
        if (hasPath()) {
            return;
        }
        if (colorOffset >= 2048) {
            return;
        }
        if (!canOccupy(x, y + 65536)) {
            return;
        }
        // These caps bound the recursion. isMarked scans up to 1008 entries per call.
        if (frameOffset >= 1008 || commandCount >= 48) {
            return;
        }
        if (isMarked(x, y)) {
            return;
        }
        // Every 16th visited cell saves the current command stack as a route ending here, up to
        // 128 routes and 2048 records in total.
        if (++rowCount >= 16) {
            rowCount = 0;
            storeSegment(x >> 16, y >> 16);
        }
        // Cells reached through a jump arrive with record false and are not marked. Walked cells
        // are marked through tryPlace.
        if (record) {
            frameTableB[frameOffset][0] = (short) (x >> 16);
            frameTableB[frameOffset][1] = (short) (y >> 16);
            frameOffset++;
        }
        recordCommand(x, y, step);
        // A result of -1 leads into the downward probe, 0 ends the walk, and 1 continues from
        // stats[0], stats[1].
        switch (tryStep(step * 131072, x, y)) {
        case -1:
            int k = 0;
            while (k < lineStride) {
                if (canOccupy(x, y + ((k + 1) << 16))) {
                    break;
                }
                k++;
                // Pushing k to lineStride abandons the drop once the penalty below exceeds limit.
                if (penaltyAt(x, y + (k << 16)) > limit) {
                    k = lineStride;
                }
            }
            if (k < lineStride && !isMarked(x, y + (k << 16))) {
                recordCommand(x, y, 4);
                fadeTimer = 0;
                // Both directions are searched from the lower cell. The extra commandCount-- pops
                // the step 4 record pushed above.
                tryPlace(x, y + (k << 16), step, limit);
                fadeTimer = 0;
                tryPlace(x, y + (k << 16), -step, limit);
                fadeTimer = 0;
                commandCount--;
            } else {
                fadeTimer = 8;
            }
            break;
        case 0:
            fadeTimer = 16;
            break;
        case 1:
            x = stats[0];
            y = stats[1];
            fadeTimer = 0;
            int cost;
            if ((cost = penaltyAt(x, y)) > limit) {
                fadeTimer = 8;
            } else {
                // The penalty here becomes the limit for the rest of the walk, so a walk never
                // enters a cell costlier than the one before it.
                tryPlace(x, y, step, cost);
            }
            break;
        default:
            break;
        }
        commandCount--;
        // attackCounter is static and shared across the recursion, so jumps are tried only at
        // every 8th blocked end or every 16th end with result 0.
        if (fadeTimer > 0 && ++attackCounter >= fadeTimer) {
            // try jumping in both directions with two arc strengths
            attackCounter = fadeTimer = 0;
            // Steps of ±2 and ±3 tag which arc was used so updateTurn can replay it. The sign
            // follows step.
            recordCommand(x, y, step + step);
            searchLeft(x, y, step, limit);
            commandCount--;
            attackCounter = fadeTimer = 0;
            recordCommand(x, y, step * 3);
            searchRight(x, y, step, limit);
            commandCount--;
            attackCounter = fadeTimer = 0;
            recordCommand(x, y, step * -2);
            searchLeft(x, y, -step, limit);
            commandCount--;
            attackCounter = fadeTimer = 0;
            recordCommand(x, y, step * -3);
            searchRight(x, y, -step, limit);
            commandCount--;
            attackCounter = fadeTimer = 0;
        }
    }

    private void searchLeft(int x, int y, int step, int limit) {
        // 393216 and 524288 are launch speeds of 6 and 8 cells in 16.16. dx takes the sign and
        // size of step, and dy is negative, so the arc starts upward.
        expandPath(x, y, (int) ((393216L * Game.sin(65)) >> 16) * step, -(int) ((393216L * Game.cos(65)) >> 16),
                step, limit);
    }

    private void searchRight(int x, int y, int step, int limit) {
        expandPath(x, y, (int) ((524288L * Game.sin(85)) >> 16) * step, -(int) ((524288L * Game.cos(85)) >> 16),
                step, limit);
    }

    // Follows a ballistic arc from (x, y) and continues the search where it lands
    private void expandPath(int x, int y, int dx, int dy, int step, int limit) {
        int lastY = y;
        int SCALE = 65536;
        int cellX = x >> 16;
        int cellY = y >> 16;
        int t = 32768;
        // n runs from 1 to 63 steps. The term t*n(n+1)/2 with t = 0.5 sums a speed that grows by
        // 0.5 each step. At n = 2, sq = 6 and the arc has fallen 1.5 cells below the straight
        // line.
        for (int n = SCALE; n < 4194304; n += SCALE) {
            int sq = (int) ((long) (n + 65536) * n >> 16);
            int px = x + (int) ((long) dx * n >> 16);
            int py;
            int dyStep = (py = y + ((int) ((long) dy * n >> 16) + (int) ((long) t * sq >> 16) / 2)) - lastY;
            lastY = py;
            // A landing counts only while falling at least one cell per step into an occupiable
            // cell. Landing back in the start cell ends the arc.
            if (dyStep >= SCALE && canOccupy(px, py)) {
                if (cellX == (px >> 16) && cellY == (py >> 16)) {
                    return;
                }
                int fwdY = dy + n + 65536;
                int dir;
                if (Math.abs(dx) >= Math.abs(fwdY)) {
                    dir = 1;
                    if (dx < 0) {
                        dir = 0;
                    }
                } else {
                    dir = 2;
                    if (fwdY > 0) {
                        dir = 3;
                    }
                }
                // Only a landing where fwdY outweighs dx continues the search. A mostly sideways
                // landing ends it.
                if (dir != 0 && dir != 1) {
                    int startPx = px - dx;
                    int startPy = py - fwdY;
                    // drop until solid ground or the bottom of the grid
                    for (int inBounds = 1; !canOccupy(startPx, startPy) && inBounds != 0;
                            inBounds = (startPy += 65536) >> 16 >= 0
                                    && startPy >> 16 < World.gridTop + World.gridRows ? 1 : 0) {
                    }
                    if (isMarked(startPx, startPy)) {
                        return;
                    }
                    // tryStep must report 1 three times each way from the landing before the
                    // search resumes there in both directions.
                    boolean clear = true;
                    loop: do {
                        for (int i = 0; i < 3; i++) {
                            int dir_ = tryStep(-SCALE, startPx, startPy);
                            if (dir_ != 1) {
                                clear = false;
                                break loop;
                            }
                            if (Math.abs(0) > 262144) {
                                clear = false;
                                break loop;
                            }
                        }
                        for (int i = 0; i < 3; i++) {
                            int dir_ = tryStep(SCALE, startPx, startPy);
                            if (dir_ != 1) {
                                clear = false;
                                break loop;
                            }
                            if (Math.abs(0) > 262144) {
                                clear = false;
                                break loop;
                            }
                        }
                    } while (false);
                    if (!clear) {
                        return;
                    }
                    searchPath(startPx, startPy, step, limit, false);
                    searchPath(startPx, startPy, -step, limit, false);
                    return;
                }
                return;
            }
        }
    }

    // Crowding penalty from nearby type-16 entities plus a penalty for rows below limitY - 8
    private int penaltyAt(int x, int y) {
        int cy = y, cx = x;
        int sum = 0;
        for (int index = World.secondGroupStart; index < World.secondGroupStart + World.secondGroupSize; index++) {
            Actor inst = World.entities[index];
            if (World.entityActive[index] != 1) {
                continue;
            }
            if (inst == null || inst.type != 16) {
                continue;
            }
            int ex = inst.posX, ey = inst.posY;
            int dist;
            // This is a Manhattan distance in cells. An entity 10 cells away adds 18, and one 28
            // or more away adds nothing.
            if ((dist = Math.abs((cx - ex) >> 16) + Math.abs((cy - ey) >> 16)) < 28) {
                sum += (28 - dist);
            }
        }
        int row = cy >> 16;
        int limit = d_limit();
        // Each row past limitY - 8 adds 10. With limitY 100, row 95 adds 30.
        sum += (row <= limit) ? 0 : ((row - limit) * 10);
        return sum;
    }

    private static int d_limit() {
        return World.limitY - 8;
    }

    // Linear scan over the cells already visited in this search
    private static boolean isMarked(int x, int y) {
        int cellX = x >> 16;
        int cellY = y >> 16;
        for (int k = 0; k < frameOffset; k++) {
            if (frameTableB[k][0] == cellX && frameTableB[k][1] == cellY) {
                return true;
            }
        }
        return false;
    }

    // Pushes the rounded cell position and step value onto the command stack
    private static void recordCommand(int x, int y, int cmd) {
        // Adding 32768 (0.5 in 16.16) rounds to the nearest cell: x = 360448 (5.5 cells) is stored
        // as 6.
        frameTable[commandCount][0] = (short) ((x + 32768) >> 16);
        frameTable[commandCount][1] = (short) ((y + 32768) >> 16);
        frameTable[commandCount][2] = (short) (cmd);
        // Each push is matched by a commandCount-- in searchPath once its branch returns, so the
        // stack holds the steps from the search start to the current cell.
        commandCount++;
    }

    // Stores the current command stack as a segment; returns false when storage is full
    private static boolean storeSegment(int x, int y) {
        if (burstCount >= 128) {
            return false;
        }
        colorTable[burstCount * 3] = (short) x;
        colorTable[burstCount * 3 + 1] = (short) y;
        // base is the record index where this route starts, times 5, so colorTable[...+2] holds a
        // byte offset that loadNextSegment adds straight into byteBuffer.
        int base = colorOffset * 5;

        // serialize the commands as 5-byte records: x lo/hi, y lo/hi, step
        for (int k = 0; k < commandCount; k++) {
            // If the cap is hit mid-loop, the records already written stay and colorOffset counts
            // them, but burstCount does not advance, so no route points at them.
            if (colorOffset >= 2048) {
                return false;
            }
            int idx = colorOffset * 5;
            byteBuffer[idx++] = (byte) frameTable[k][0];
            byteBuffer[idx++] = (byte) (frameTable[k][0] >> 8);
            byteBuffer[idx++] = (byte) frameTable[k][1];
            byteBuffer[idx++] = (byte) (frameTable[k][1] >> 8);
            // Only the low byte of the step is kept. loadNextSegment reads it back signed, so
            // steps such as -3 survive. Coordinates are read back unsigned, so cell 300 becomes
            // bytes 0x2C, 0x01 and a negative cell does not round-trip.
            byteBuffer[idx++] = (byte) frameTable[k][2];
            colorOffset++;
        }

        // all-zero terminator record
        byteBuffer[colorOffset * 5] = 0;
        byteBuffer[colorOffset * 5 + 1] = 0;
        byteBuffer[colorOffset * 5 + 2] = 0;
        byteBuffer[colorOffset * 5 + 3] = 0;
        byteBuffer[colorOffset * 5 + 4] = 0;
        colorOffset++;
        colorTable[burstCount * 3 + 2] = (short) (base);
        burstCount++;
        return true;
    }

    private boolean updateTurn() {
        // missCount holds the current step. ±1 walks, ±2 and ±3 start one jump, and 4 is cleared
        // at once with no input.
        switch (missCount) {
        case -3:
        case -2:
        case 2:
        case 3:
            if (dead2) {
                missCount = 0;
                break;
            }
            int dir = (missCount > 0) ? 1 : -1;
            if (Math.abs(missCount) == 2) {
                setRunning(dir);
                if (dir < 0) {
                    inputMask |= 4;
                } else {
                    inputMask |= 8;
                }
            } else {
                setRunning(-dir);
                if (dir < 0) {
                    inputMask |= 4;
                } else {
                    inputMask |= 8;
                }
            }
            // This latch gives the jump input once per step. loadNextSegment clears it when it
            // reads the next record.
            dead2 = true;
            break;
        case 4:
            missCount = 0;
            break;
        case -1:
        case 1:
            if (missCount == -1) {
                inputMask |= 1;
            } else {
                inputMask |= 2;
            }
            // A walk step ends within one cell of the waypoint. It stays alive while within three
            // cells of its start cell and is dropped otherwise.
            if (Math.abs(hitCount - ((posX + 32768) & 0xFFFF0000)) <= 65536
                    && Math.abs(loopCount - ((posY + 32768) & 0xFFFF0000)) <= 65536) {
                missCount = 0;
                break;
            }
            if (Math.abs(pendingDy - (posX >> 16)) <= 3 && Math.abs(pendingAngle - (posY >> 16)) <= 3) {
                break;
            }
            missCount = 0;
            break;
        }
        if (missCount == 0) {
            return false;
        }
        // count frames without movement
        if (posX == gravityY && posY == prevY) {
            killCount++;
        }
        gravityY = posX;
        prevY = posY;
        return true;
    }

    private boolean loadNextSegment() {
        // Both positions are rounded to whole cells in 16.16, so following stops within one cell
        // of the goal and sets initialized.
        if (Math.abs(goalX - ((posX + 32768) & 0xFFFF0000)) > 65536
                || Math.abs(goalY - ((posY + 32768) & 0xFFFF0000)) > 65536) {
            if (missCount != 0) {
                dead2 = false;
                killCount = 0;
                return true;
            }
            // Record accumX gives its signed step to missCount and its cell to pendingDy and
            // pendingAngle. The next record's cell becomes the waypoint.
            missCount = byteBuffer[bestScore + accumX * 5 + 4];
            pendingDy = (byteBuffer[bestScore + accumX * 5] & 0xFF) + ((byteBuffer[bestScore + accumX * 5 + 1] & 0xFF) << 8);
            pendingAngle = (byteBuffer[bestScore + accumX * 5 + 2] & 0xFF) + ((byteBuffer[bestScore + accumX * 5 + 3] & 0xFF) << 8);
            hitCount = (((byteBuffer[bestScore + (accumX + 1) * 5] & 0xFF) + ((byteBuffer[bestScore
                    + (accumX + 1) * 5 + 1] & 0xFF) << 8)) << 16);
            loopCount = (((byteBuffer[bestScore + (accumX + 1) * 5 + 2] & 0xFF) + ((byteBuffer[bestScore
                    + (accumX + 1) * 5 + 3] & 0xFF) << 8)) << 16);
            // Being more than one cell off the record's start stops following unless angle is at
            // least 1.
            if (Math.abs(pendingDy - (posX >> 16)) > 1 || Math.abs(pendingAngle - (posY >> 16)) > 1) {
                if (angle < 1) {
                    return false;
                }
            }
            // The all-zero terminator decodes to cell 0,0, which is taken to mean the goal itself.
            if (hitCount == 0 && loopCount == 0) {
                hitCount = goalX;
                loopCount = goalY;
            }
            if (missCount == 0) {
                return false;
            }
            accumX++;
            dead2 = false;
            killCount = 0;
            return true;
        } else {
            initialized = true;
            return false;
        }
    }

}
