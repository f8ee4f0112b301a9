package unnamed;

public final class Actor implements Updatable {
    int type;
    int slot;
    int flags;
    private int collisionMask;
    int posX;
    int posY;
    int delay;
    long lastTime;
    byte[] attributes;
    private short[] timers;
    int[] stats;
    private int counter;
    byte[] bounds = new byte[4];
    byte mode;
    private byte kind;
    int health;
    private int delay2;
    boolean active;
    boolean active2;
    private static int cameraZoom;
    static int targetX;
    static int targetY;
    static Actor controlledUnit;
    private static int frame;
    static int direction;
    static int inputMask;
    static int activeCount;
    private static int dragStartY;
    int slot2;
    int action;
    private int frame2;
    private int elapsed;
    private SearchNode animator;
    private int moveDir;
    private static int subTimer;
    private static int commandCount;
    private static int frameOffset;
    private static short[][] frameTableB;
    private static int hitCount;
    private static int loopCount;
    private static int killCount;
    private static int angle;
    private static boolean initialized;
    private static boolean dead2;
    private static int burstCount;
    private static short[] colorTable;
    private static int colorOffset;
    private static byte[] byteBuffer;
    private static int lineStride;
    private static int rowCount;
    int velX;
    private int velY;
    private int scaleA;
    boolean dead;

    /**
     * Per-frame tick: advances movement and collisions, runs the animation
     * and the state machine. Does nothing for type 0 or while flag bit 3 is set.
     */
    final void act() {
        if (type != 0 && (flags & 8) == 0) {
            // Types 20 and 21 skip movement but still animate and run the type switch below.
            if (type != 20 && type != 21) {
                Actor a = this;
                switch (type) {
                    case 1: {
                        if (a.mode == 14) {
                            a.fallTo(a.posX, a.posY + a.velY);
                            break;
                        }
                        // moveTo2 gets a point 11 pixels above the position, with 13 in mode 18
                        // from frame 5 on and 24 in mode 20.
                        if (a.mode == 18 && a.frame2 >= 5 || a.mode == 20) {
                            int delta = 13;
                            if (a.mode == 20) {
                                delta = 24;
                            }
                            a.moveTo2(a.posX >> 16, (a.posY >> 16) - 11, delta);
                        }
                        if (a.mode != 7 && a.mode != 11 && a.mode != 25 && a.mode != 12 && a.mode != 23
                                && a.mode != 10 && a.mode != 18 && a.mode != 20 && a.mode != 15) {
                            break;
                        }
                        a.applyGravity();
                        // args is a one-element out value that sweepTarget fills and that is
                        // passed on to interact with the hit.
                        int[] args = new int[1];
                        Actor target = a.sweepTarget(args);
                        // Mode 18 gets gravity but does not act on what it sweeps into.
                        if (a.mode != 18 && target != null) {
                            a.interact(target, args[0]);
                        }
                        break;
                    }
                    case 2: {
                        // Below limitY the shot just keeps moving and no hits are tested.
                        if (a.posY >> 16 > GameWorld.limitY) {
                            a.moveTo(a.posX, a.posY + a.velY);
                            a.delay = 6;
                            break;
                        }
                        if (a.kind == 5) {
                            // Kind 5 first spends 12 ticks raising effectLevel to ticks / 4 (0, 0,
                            // 0, 0, 1, ... up to 2) before carving starts. The counter lives on
                            // Client and is shared, not kept per actor.
                            if (Client.effectTicks < 12) {
                                Client.effectLevel = 0 + Client.effectTicks / 4;
                                Client.effectTicks++;
                                break;
                            }
                            // carve the path of the shot into the terrain
                            int heading;
                            // Negative headings are mapped into 0..360, so -30 becomes 330.
                            if ((heading = Client.angleOf(a.velX >> 16, a.velY >> 16)) < 0) {
                                heading = 360 - Math.abs(heading);
                            }
                            // Carve points lie 2 pixels apart along the heading, and the count is
                            // half the speed, so together they cover one tick of travel. Only
                            // solid cells are carved.
                            int steps = Client.magnitude(a.velX >> 16, a.velY >> 16) / 2;
                            int x = a.posX;
                            int y = a.posY;
                            int stepX = 2 * Client.sin(heading);
                            int stepY = 2 * Client.cos(heading);
                            for (int step = 0; step < steps; step++) {
                                if (GameWorld.solidAt(x >> 16, y >> 16) != 0) {
                                    GameWorld.carve(x >> 16, y >> 16, Client.weaponStats[5][2]);
                                }
                                x += stepX;
                                y += stepY;
                            }
                        }
                        a.applyGravity();
                        if (a.type == 2) {
                            // Wind is scaled by the per-kind 16.16 factor in weaponStats column 5
                            // and added every tick.
                            a.velX += (int) ((long) Client.weaponStats[a.kind][5] * Client.wind >> 16);
                        }
                        if (a.kind == 17 && GameCanvas.currentTime() - a.lastTime >= 500L) {
                            // steer towards the target point
                            long scaleX = 65536L;
                            long scaleY = 65536L;
                            // Homing starts 500 ms after lastTime. Each tick it adds a unit vector
                            // in 16.16 pointing at the target point to the velocity.
                            int distance = Client.hypot(a.posX - (targetX << 16), a.posY - (targetY << 16));
                            long pullX = scaleX * ((targetX << 16) - a.posX) / distance;
                            long pullY = scaleY * ((targetY << 16) - a.posY) / distance;
                            a.velX = (int) (a.velX + pullX);
                            a.velY = (int) (a.velY + pullY);
                            int maxSpeed = Client.speedOf(29);
                            int xSpeed = a.velX;
                            int ySpeed = a.velY;
                            // Only one axis is clamped. If X is over maxSpeed, X becomes plus or
                            // minus maxSpeed and Y is scaled by the same ratio to keep the
                            // direction, so (8, 4) pixels with a limit of 6 becomes (6, 3). Y is
                            // checked only when X is within the limit.
                            if (Math.abs(xSpeed) > maxSpeed) {
                                a.velX = Math.abs(a.velX) / a.velX * maxSpeed;
                                a.velY = (int) (((long) (int) ((long) a.velX * a.velY >> 16) << 16) / xSpeed);
                            } else if (Math.abs(ySpeed) > maxSpeed) {
                                a.velY = Math.abs(a.velY) / a.velY * maxSpeed;
                                a.velX = (int) (((long) (int) ((long) a.velY * a.velX >> 16) << 16) / ySpeed);
                            }
                        }
                        int[] args = new int[1];
                        Actor hit;
                        if ((hit = a.sweepTarget(args)) != null) {
                            // Kind 5 acts only on types 1, 29 and 15 and keeps flying whatever it
                            // hits. Other kinds pass every hit to interact.
                            if (a.kind == 5) {
                                if (hit.type == 1 || hit.type == 29 || hit.type == 15) {
                                    if (a.kind == 5) {
                                        hit.active = true;
                                    }
                                    a.interact(hit, args[0]);
                                }
                                a.moveTo(a.posX + a.velX, a.posY + a.velY);
                                break;
                            }
                            a.interact(hit, args[0]);
                        }
                        break;
                    }
                    case 10:
                    case 14:
                    case 16:
                    case 19:
                    case 31: {
                        a.applyGravity();
                        int[] args = new int[1];
                        Actor hit;
                        if ((hit = a.sweepTarget(args)) != null && hit.kind != 5) {
                            a.interact(hit, args[0]);
                        }
                        break;
                    }
                    case 15:
                    case 29:
                        a.applyGravity();
                        break;
                    default:
                        break;
                }
            }
            Actor self = this;
            if (action >= 0) {
                // Flag 64 means hold the last frame and 128 means the end was reached. With both
                // set, or with no time left on the frame, only the shape is refreshed and no frame
                // advances.
                if (self.elapsed == 0 || (self.flags & 192) == 192) {
                    self.updateShape();
                } else {
                    self.flags &= -129;
                    self.elapsed--;
                    if (self.elapsed <= 0) {
                        AnimationSequence sequence = Client.animations[self.slot2];
                        self.frame2++;
                        if (self.frame2 >= sequence.frameCount(self.action)) {
                            // Past the last frame: with 64 set, step back to the last frame and
                            // set 128 so that later ticks stop advancing; otherwise loop to frame
                            // 0.
                            if ((self.flags & 64) != 0) {
                                self.frame2--;
                                self.flags |= 128;
                            } else {
                                self.frame2 = 0;
                            }
                        }
                        self.updateShape();
                        // The new frame's own duration is loaded after the shape update.
                        self.elapsed = sequence.frameDuration(self.action, self.frame2);
                    }
                }
            }
            switch (type) {
                case 1: {
                    Actor player = this;
                    // Flag 0x400 is handled once and then cleared. Outside the listed modes, if
                    // canOccupy one pixel below is false, it sends the player to mode 7, or to
                    // mode 23 when attributes[14] is set.
                    if ((flags & 0x400) != 0 && player.mode != 18 && player.mode != 20) {
                        if (!player.canOccupy(player.posX, player.posY + 65536) && player.mode != 11 && player.mode != 25) {
                            if (player.attributes[14] == 0) {
                                player.changeStateTo((byte) 7);
                            } else {
                                player.changeStateTo((byte) 23);
                            }
                        }
                        player.flags &= -1025;
                    }
                    // The planner runs only for the local player's own actor in game mode 2, and
                    // only while attributes[12] is zero.
                    if (player == Client.playerActor && player.slot == Client.playerSlot && player.attributes[12] == 0) {
                        if (Client.gameMode == 2) {
                            switch (player.attributes[0]) {
                                case 33: {
                                    // subTimer drives a planner spread over many ticks. 0 means
                                    // set-up: clear the tables, store the start point and search
                                    // paths both ways. After that, subTimer - 1 is the weapon
                                    // index evaluated next. Set-up takes a tick of its own.
                                    if (subTimer == 0) {
                                        int x = player.posX;
                                        int y = player.posY;
                                        lineStride = 0;
                                        frameOffset = 0;
                                        commandCount = 0;
                                        rowCount = 0;
                                        burstCount = 0;
                                        colorOffset = 0;
                                        // colorTable holds three shorts per spawn point, with x
                                        // first and y second. Its 384 entries allow at most 128
                                        // points, so burstCount must stay within that. Both tables
                                        // are wiped here before the paths are searched again.
                                        for (int i = 0; i < 384; i++) {
                                            colorTable[i] = 0;
                                        }
                                        for (int i = 0; i < 10240; i++) {
                                            byteBuffer[i] = 0;
                                        }
                                        // Paths are searched in both directions (1 and -1) only
                                        // when no path exists yet and canOccupy one pixel below
                                        // holds.
                                        if (!player.hasPath() && (player.attributes[0] == 33 || player.mode == 1 || player.mode == 35)
                                                && player.canOccupy(x, y + 65536)) {
                                            storeSegment(x >> 16, y >> 16);
                                            int w = player.penaltyAt(x, y);
                                            player.searchPath(x, y, 1, w, false);
                                            player.searchPath(x, y, -1, w, false);
                                        }
                                        subTimer++;
                                        break;
                                    }
                                    // evaluate one weapon every fourth tick
                                    if (Client.tickCount % 4 == 0) {
                                        if (subTimer - 1 < 30) {
                                            byte weapon = (byte) (subTimer - 1);
                                            // The weapon is tried only if no weapon is locked in
                                            // (moveDir -1) or it is that weapon, and the inventory
                                            // entry for attributes[3] is nonzero.
                                            if ((player.moveDir == -1 || player.moveDir == weapon)
                                                    && Client.inventory[player.attributes[3]][weapon] != 0) {
                                                switch (weapon) {
                                                    case 0:
                                                    case 1:
                                                    case 2:
                                                    case 3:
                                                    case 4: {
                                                        // Powers are in 16.16, from 0.5 to 3.0 in steps of
                                                        // 0.5, so there are six trial flights per spawn
                                                        // point and enemy. Weapons 1 to 4 try only 1.5
                                                        // (98304), which is one flight of 30 steps.
                                                        int minPower = 32768;
                                                        int maxPower = 196608;
                                                        int powerStep = 32768;
                                                        if (weapon == 1 || weapon == 2 || weapon == 4 || weapon == 3) {
                                                            minPower = 98304;
                                                            maxPower = 98304;
                                                        }
                                                        int projectile = Client.weaponProjectile[weapon][0];
                                                        int primaryStat = Client.weaponStats[projectile][0];
                                                        int damage = Client.weaponStats[projectile][1];
                                                        int blastSize = Client.weaponStats[projectile][3];
                                                        int aimed = Client.weaponStats[projectile][6] == 1 ? 1 : 0;
                                                        // windDrift is the per-step change of horizontal
                                                        // velocity, taken from the current wind and the
                                                        // projectile's column-5 factor.
                                                        int windDrift = (int) ((long) Client.wind * Client.weaponStats[projectile][5] >> 16);
                                                        int gravityBase = (int) (32768L * Client.weaponStats[projectile][4] >> 16);
                                                        // Gravity is half the projectile's stat 4 (32768 is
                                                        // 0.5), scaled by scaleA; all values are 16.16.
                                                        int gravity = (int) ((long) player.scaleA * gravityBase >> 16);
                                                        SearchNode best = player.animator;
                                                        int found = 0;
                                                        for (int index = GameWorld.firstEntity; index < GameWorld.firstEntity + GameWorld.entityCount; index++) {
                                                            Actor enemy;
                                                            // Only active type-1 entities are targets, and only
                                                            // those whose attributes[3] differs from the
                                                            // player's and that are not disabled.
                                                            if (GameWorld.entityActive[index] == 1 && (enemy = GameWorld.entities[index]) != null
                                                                    && enemy.type == 1
                                                                    && differsFrom(enemy.attributes[3], player.attributes[3])
                                                                    && !enemy.isDisabled()) {
                                                                int aimX = enemy.posX;
                                                                int aimY = enemy.getAdjustedY();
                                                                for (int spawn = 0; spawn < burstCount; spawn++) {
                                                                    int spawnX = colorTable[spawn * 3] << 16;
                                                                    // 557056 is 8.5 in 16.16, so each trial shot starts
                                                                    // 8.5 pixels above the stored spawn row.
                                                                    int spawnY = (colorTable[spawn * 3 + 1] << 16) - 557056;
                                                                    for (int power = minPower; power <= maxPower; power += powerStep) {
                                                                        // Flight time grows with power: 0.5 gives 10 steps
                                                                        // and 3.0 gives 60. sum is the triangular number of
                                                                        // that count (20 steps give 210), the offset that a
                                                                        // constant per-step change in velocity adds up to.
                                                                        // It is taken off the distance before dividing by
                                                                        // the steps to get the start velocity.
                                                                        int frames = power * 20 >> 16;
                                                                        int sum = frames * (frames + 1) / 2;
                                                                        int vx = (aimX - spawnX - windDrift * sum) / frames;
                                                                        int vy = (aimY - spawnY - gravity * sum) / frames;
                                                                        SearchNode node = new SearchNode();
                                                                        node.penalty = vx;
                                                                        node.bonus = vy;
                                                                        // Client.scratch is a shared two-element buffer;
                                                                        // both entries are filled right before each lengthOf
                                                                        // call.
                                                                        Client.scratch[0] = node.penalty;
                                                                        Client.scratch[1] = node.bonus;
                                                                        int speed = Client.lengthOf(Client.scratch);
                                                                        int heading;
                                                                        int turn;
                                                                        int side;
                                                                        // The heading is folded into a tilt and a side.
                                                                        // Headings at or above 32768 give side -1 and turn
                                                                        // (heading - 32768) * 2; the rest give side 1 and
                                                                        // (32768 - heading) * 2. So turn spans 0..65536 and
                                                                        // degrees below spans 0..180; heading 49152 gives
                                                                        // turn 32768, 90 degrees, side -1.
                                                                        if ((heading = Client.atan2Angle(Client.scratch[0], -Client.scratch[1])) >= 32768) {
                                                                            turn = heading - 32768 << 1;
                                                                            side = -1;
                                                                        } else {
                                                                            turn = 32768 - heading << 1;
                                                                            side = 1;
                                                                        }
                                                                        int degrees = turn * 180 >> 16;
                                                                        // Strength is the needed speed as a percentage of
                                                                        // the weapon's full speed, in 16.16.
                                                                        int strength = (int) (((long) (speed * 100) << 16) / Client.speedOf(weapon));
                                                                        int dirX = side * Client.sin(degrees);
                                                                        int dirY = Client.cos(degrees);
                                                                        node.direction = side;
                                                                        node.hits = turn;
                                                                        node.width = strength;
                                                                        node.penalty = (int) ((long) dirX * speed >> 16);
                                                                        node.bonus = (int) ((long) dirY * speed >> 16);
                                                                        SearchNode result;
                                                                        trace: {
                                                                            int nodeStrength;
                                                                            // Only strengths from 5% (327680) to 100% (6553600)
                                                                            // are traced; anything else drops the candidate at
                                                                            // once.
                                                                            if ((nodeStrength = node.width) >= 327680 && nodeStrength <= 6553600) {
                                                                                int launchDegrees = node.hits * 180 >> 16;
                                                                                int sinLaunch = Client.sin(launchDegrees);
                                                                                int cosLaunch = Client.cos(launchDegrees);
                                                                                // The trace starts at the weapon's launch offset
                                                                                // along the launch angle, not at the spawn point
                                                                                // itself.
                                                                                int offset = launchOffset(weapon);
                                                                                int offsetX = node.direction * (int) ((long) offset * sinLaunch >> 16);
                                                                                int offsetY = (int) ((long) offset * cosLaunch >> 16);
                                                                                int startX = spawnX + offsetX;
                                                                                int startY = spawnY + offsetY;
                                                                                int stepX = node.penalty;
                                                                                int stepY = node.bonus;
                                                                                // The collision box is 12 pixels, or 8 for weapons 1
                                                                                // to 3, and is tested as half-sizes around each
                                                                                // point.
                                                                                int boxSize = 12;
                                                                                if (weapon == 1 || weapon == 2 || weapon == 3) {
                                                                                    boxSize = 8;
                                                                                }
                                                                                int endX = 0;
                                                                                int endY = 0;
                                                                                int blocked = 0;
                                                                                int[] pos = new int[2];
                                                                                pos[0] = startX;
                                                                                pos[1] = startY;
                                                                                // simulate the flight step by step
                                                                                int step;
                                                                                for (step = 0; step <= frames && blocked == 0; step++) {
                                                                                    int nextX = pos[0] + stepX;
                                                                                    int nextY = pos[1] + stepY;
                                                                                    int fromX = pos[0];
                                                                                    int fromY = pos[1];
                                                                                    // Each step is split into sub-steps of about 6
                                                                                    // pixels of Manhattan distance, so a fast shot
                                                                                    // cannot pass through thin terrain between two
                                                                                    // checks. A 20-pixel move gives 4 segments, tested
                                                                                    // at 0, 1/4, 2/4, 3/4 and the full move.
                                                                                    int segments = (Math.abs(nextX - pos[0])
                                                                                            + Math.abs(nextY - pos[1]) >> 16) / 6 + 1;
                                                                                    int segment = 0;
                                                                                    int collided;
                                                                                    while (true) {
                                                                                        if (segment > segments) {
                                                                                            collided = 0;
                                                                                            break;
                                                                                        }
                                                                                        pos[0] = (nextX - fromX) * segment / segments + fromX;
                                                                                        pos[1] = (nextY - fromY) * segment / segments + fromY;
                                                                                        if (GameWorld.isOutlineBlocked(pos[0] >> 16, pos[1] >> 16, boxSize / 2, boxSize / 2)) {
                                                                                            collided = 1;
                                                                                            break;
                                                                                        }
                                                                                        segment++;
                                                                                    }
                                                                                    blocked = collided;
                                                                                    endX = pos[0] >> 16;
                                                                                    endY = pos[1] >> 16;
                                                                                    // After each step, velocity changes by the same wind
                                                                                    // drift and gravity that the start velocity was
                                                                                    // solved with.
                                                                                    stepX += windDrift;
                                                                                    stepY += gravity;
                                                                                    // With a ceiling, a path that reaches row 12 or
                                                                                    // above is discarded outright, even if it would land
                                                                                    // later.
                                                                                    if (GameWorld.hasCeiling && endY <= 12) {
                                                                                        result = null;
                                                                                        break trace;
                                                                                    }
                                                                                }
                                                                                // A candidate is kept only if the trace took at
                                                                                // least one step. A shot whose stat 6 is not 1 must
                                                                                // have struck terrain. One whose stat 6 is 1 is kept
                                                                                // if it flew the whole path clear, or if it struck
                                                                                // terrain no earlier than two steps before the
                                                                                // planned count. A clear flight with stat 6 other
                                                                                // than 1 is always rejected.
                                                                                if (step > 0 && (blocked != 0 || aimed != 0)
                                                                                        && (blocked == 0 || aimed == 0 || step >= frames - 2)) {
                                                                                    node.status = weapon;
                                                                                    node.weight = 0;
                                                                                    node.depth = 0;
                                                                                    node.rank = 0;
                                                                                    node.startX = spawnX;
                                                                                    node.startY = spawnY;
                                                                                    node.goalX = aimX;
                                                                                    node.goalY = aimY;
                                                                                    node.curX = endX << 16;
                                                                                    node.curY = endY << 16;
                                                                                    node.width = nodeStrength;
                                                                                    node.height = blastSize << 16;
                                                                                    node.targetX = primaryStat;
                                                                                    node.targetY = damage;
                                                                                    player.scoreNode(node, false);
                                                                                    result = node;
                                                                                } else {
                                                                                    result = null;
                                                                                }
                                                                            } else {
                                                                                result = null;
                                                                            }
                                                                        }
                                                                        if (result != null) {
                                                                            result.target = spawn;
                                                                            // The first candidate of this pass replaces whatever
                                                                            // plan was carried over; later ones replace it only
                                                                            // if compareTo ranks them higher.
                                                                            if (found == 0 || best.compareTo(result) < 0) {
                                                                                found = 1;
                                                                                best = result;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        if (best != null) {
                                                            player.animator = best;
                                                        }
                                                        break;
                                                    }
                                                    case 5:
                                                    case 6:
                                                    case 7:
                                                    case 8: {
                                                        int projectile = Client.weaponProjectile[weapon][0];
                                                        int primaryStat = Client.weaponStats[projectile][0];
                                                        int damage = Client.weaponStats[projectile][1];
                                                        SearchNode best = player.animator;
                                                        // markCollisions and clearCollisions bracket the
                                                        // whole enemy loop for the beam weapons; keep the
                                                        // pair together.
                                                        GameWorld.markCollisions();
                                                        for (int index = GameWorld.firstEntity; index < GameWorld.firstEntity + GameWorld.entityCount; index++) {
                                                            Actor enemy;
                                                            if (GameWorld.entityActive[index] == 1 && (enemy = GameWorld.entities[index]) != null
                                                                    && enemy.type == 1
                                                                    && differsFrom(enemy.attributes[3], player.attributes[3])
                                                                    && !enemy.isDisabled()) {
                                                                int aimX = enemy.posX;
                                                                int aimY = enemy.getAdjustedY();
                                                                for (int spawn = 0; spawn < burstCount; spawn++) {
                                                                    int spawnX = colorTable[spawn * 3] << 16;
                                                                    int spawnY = (colorTable[spawn * 3 + 1] << 16) - 557056;
                                                                    int endX = 0;
                                                                    int endY = 0;
                                                                    int dx = aimX - spawnX;
                                                                    int dy = aimY - spawnY;
                                                                    SearchNode node = new SearchNode();
                                                                    node.penalty = dx;
                                                                    node.bonus = dy;
                                                                    Client.scratch[0] = node.penalty;
                                                                    Client.scratch[1] = node.bonus;
                                                                    Client.lengthOf(Client.scratch);
                                                                    int heading;
                                                                    int turn;
                                                                    int side;
                                                                    if ((heading = Client.atan2Angle(Client.scratch[0], -Client.scratch[1])) >= 32768) {
                                                                        turn = heading - 32768 << 1;
                                                                        side = -1;
                                                                    } else {
                                                                        turn = 32768 - heading << 1;
                                                                        side = 1;
                                                                    }
                                                                    node.hits = turn;
                                                                    node.direction = side;
                                                                    Client.scratch[0] = dx;
                                                                    Client.scratch[1] = dy;
                                                                    int distance = Client.lengthOf(Client.scratch);
                                                                    // 46137344 is 704 pixels in 16.16; beams aimed at
                                                                    // enemies farther away than that are not traced.
                                                                    int maxDistance = 46137344;
                                                                    SearchNode result;
                                                                    if (distance <= maxDistance) {
                                                                        int x = spawnX;
                                                                        int y = spawnY;
                                                                        int degrees = node.hits * 180 >> 16;
                                                                        int speed = Client.speedOf(weapon);
                                                                        int sinShot = Client.sin(degrees);
                                                                        int cosShot = Client.cos(degrees);
                                                                        int stepX = node.direction * (int) ((long) speed * sinShot >> 16);
                                                                        int stepY = (int) ((long) speed * cosShot >> 16);
                                                                        node.penalty = stepX;
                                                                        node.bonus = stepY;
                                                                        // straight beam until it meets terrain
                                                                        int travelled;
                                                                        // travelled grows one pixel per iteration while the
                                                                        // position moves by the full speed, so it counts
                                                                        // steps, at most 705. If it is still 0, terrain lies
                                                                        // right at the start and the beam is rejected.
                                                                        for (travelled = 0; travelled <= maxDistance; travelled += 65536) {
                                                                            endX = x >> 16;
                                                                            endY = y >> 16;
                                                                            if (GameWorld.isOutlineBlocked(endX, endY, 2, 2)) {
                                                                                break;
                                                                            }
                                                                            x += stepX;
                                                                            y += stepY;
                                                                        }
                                                                        if (travelled <= 0) {
                                                                            result = null;
                                                                        } else {
                                                                            node.status = weapon;
                                                                            node.weight = 0;
                                                                            node.depth = 0;
                                                                            node.rank = 1;
                                                                            node.startX = spawnX;
                                                                            node.startY = spawnY;
                                                                            node.goalX = aimX;
                                                                            node.goalY = aimY;
                                                                            node.curX = endX << 16;
                                                                            node.curY = endY << 16;
                                                                            node.height = Client.weaponStats[lookupTable((int) weapon)][3] << 16;
                                                                            node.targetX = primaryStat;
                                                                            node.targetY = damage;
                                                                            player.scoreNode(node, false);
                                                                            result = node;
                                                                        }
                                                                    } else {
                                                                        result = null;
                                                                    }
                                                                    if (result != null) {
                                                                        result.target = spawn;
                                                                        if (best == null || best.compareTo(result) < 0) {
                                                                            best = result;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        GameWorld.clearCollisions();
                                                        player.animator = best;
                                                        break;
                                                    }
                                                    case 10:
                                                    case 11:
                                                    case 14:
                                                    case 22: {
                                                        int projectile = lookupTable((int) weapon);
                                                        int primaryStat = Client.weaponStats[projectile][0];
                                                        int damage = Client.weaponStats[projectile][1];
                                                        SearchNode best = player.animator;
                                                        for (int spawn = 0; spawn < burstCount; spawn++) {
                                                            int spawnX = colorTable[spawn * 3] << 16;
                                                            int spawnY = colorTable[spawn * 3 + 1] << 16;
                                                            // Each spawn point is tried facing both -1 and 1.
                                                            for (int side = -1; side <= 1; side += 2) {
                                                                SearchNode node = new SearchNode();
                                                                node.status = weapon;
                                                                node.weight = 0;
                                                                node.depth = 0;
                                                                node.rank = 3;
                                                                node.startX = spawnX;
                                                                node.startY = spawnY;
                                                                node.direction = side;
                                                                node.targetX = primaryStat;
                                                                node.targetY = damage;
                                                                // area that the weapon would cover
                                                                int areaX = node.startX >> 16;
                                                                int areaY = node.startY >> 16;
                                                                int areaW = 0;
                                                                int areaH = 0;
                                                                switch (node.status) {
                                                                    case 10: {
                                                                        // 458752 is 7 pixels per tick upward (taking sin(90)
                                                                        // as 1.0), the same launch that mode 18 uses. apex
                                                                        // is the height this speed covers while losing a
                                                                        // pixel per tick: 7 * 6 / 2 = 21 pixels.
                                                                        int rise = -(int) (458752L * Client.sin(90) >> 16);
                                                                        int apex = (int) ((long) rise * (rise + 65536) >> 16) / 2;
                                                                        areaY = node.startY - apex >> 16;
                                                                        areaW = node.direction * Client.weaponStats[13][3];
                                                                        areaH = apex >> 16;
                                                                        break;
                                                                    }
                                                                    case 11:
                                                                        areaX = (node.startX >> 16) + node.direction * 3;
                                                                        if (node.direction == -1) {
                                                                            areaX -= Client.weaponStats[23][3];
                                                                        }
                                                                        areaW = Client.weaponStats[23][3];
                                                                        areaH = Client.weaponStats[23][3];
                                                                        // This is a fixed angle: 32768 is 90 degrees on the
                                                                        // 0..65536 to 0..180 scale used by degrees.
                                                                        node.hits = 32768;
                                                                        break;
                                                                    case 14:
                                                                        areaX = (node.startX >> 16) + node.direction * 3;
                                                                        if (node.direction == -1) {
                                                                            areaX -= Client.weaponStats[22][3];
                                                                        }
                                                                        areaW = Client.weaponStats[22][3];
                                                                        areaH = Client.weaponStats[22][3];
                                                                        // 36044 is about 99 degrees (36044 * 180 >> 16).
                                                                        node.hits = 36044;
                                                                        break;
                                                                    case 22:
                                                                        // This is a 14 by 25 pixel box directly above the
                                                                        // start, 2 pixels out towards the facing side.
                                                                        areaX = (node.startX >> 16) + (node.direction << 1);
                                                                        areaY = (node.startY >> 16) - 25;
                                                                        if (node.direction == -1) {
                                                                            areaX -= 14;
                                                                        }
                                                                        areaW = 14;
                                                                        areaH = 25;
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                // A negative width, from facing -1 in weapon 10,
                                                                // becomes a box starting that many pixels further
                                                                // left.
                                                                if (areaW < 0) {
                                                                    areaX += areaW;
                                                                    areaW = -areaW;
                                                                }
                                                                int hitDamage = node.targetY;
                                                                int friendlyDamage = 0;
                                                                int enemyDamage = 0;
                                                                // The player itself is excluded; allies and enemies
                                                                // inside the area are both counted.
                                                                for (int index = GameWorld.firstEntity; index < GameWorld.firstEntity + GameWorld.entityCount; index++) {
                                                                    Actor other;
                                                                    if (GameWorld.entityActive[index] == 1
                                                                            && (other = GameWorld.entities[index]) != null
                                                                            && other.type == 1 && !other.isDisabled()
                                                                            && other != player) {
                                                                        int inside = 0;
                                                                        // Weapons 11 and 14 test a circle of radius areaW
                                                                        // around the start point instead of the rectangle.
                                                                        if (node.status != 14 && node.status != 11) {
                                                                            if (Client.rectOverlap(areaX, areaY, areaW, areaH,
                                                                                    (other.posX >> 16) + other.bounds[0],
                                                                                    (other.posY >> 16) + other.bounds[1],
                                                                                    other.bounds[2] - other.bounds[0],
                                                                                    other.bounds[3] - other.bounds[1])) {
                                                                                inside = 1;
                                                                            }
                                                                        } else {
                                                                            Client.scratch[0] = other.posX - node.startX;
                                                                            Client.scratch[1] = other.getAdjustedY() - node.startY;
                                                                            if (Client.lengthOf(Client.scratch) >> 16 < areaW) {
                                                                                inside = 1;
                                                                            }
                                                                        }
                                                                        if (inside != 0) {
                                                                            if (!differsFrom(player.attributes[3], other.attributes[3])) {
                                                                                // Allies count five times the damage. Against one
                                                                                // ally, six enemies (depth 5d > 4.5d) still drop the
                                                                                // plan; seven (5.25d) keep it.
                                                                                friendlyDamage += hitDamage * 5;
                                                                            } else {
                                                                                enemyDamage += hitDamage;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                node.weight = enemyDamage;
                                                                node.depth = friendlyDamage;
                                                                // A position that reaches no enemy is not a
                                                                // candidate.
                                                                if (node.weight <= 0) {
                                                                    node = null;
                                                                }
                                                                if (node != null) {
                                                                    node.target = spawn;
                                                                    if (best == null || best.compareTo(node) < 0) {
                                                                        best = node;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        if (best != null) {
                                                            player.animator = best;
                                                        }
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                                // A plan whose depth exceeds three quarters of its
                                                // weight is dropped. For the area weapons, depth is
                                                // ally damage and weight is enemy damage, so weight
                                                // 40 with depth 31 (over 30) is dropped.
                                                if (player.animator != null && player.animator.depth > 3 * player.animator.weight / 4) {
                                                    player.animator = null;
                                                }
                                            }
                                        }
                                        // advance to the next weapon the planner knows
                                        int next = subTimer - 1 + 1;
                                        while (true) {
                                            int chosen;
                                            if (next < 30) {
                                                switch (next) {
                                                    case 0:
                                                    case 1:
                                                    case 5:
                                                    case 6:
                                                    case 7:
                                                    case 8:
                                                    case 10:
                                                    case 11:
                                                    case 14:
                                                    case 19:
                                                    case 22:
                                                        chosen = next;
                                                        break;
                                                    default:
                                                        next++;
                                                        continue;
                                                }
                                            } else {
                                                chosen = 30;
                                            }
                                            subTimer = 1 + chosen;
                                            break;
                                        }
                                    }
                                    // The search is finished. With a plan, aim at its spawn point
                                    // through mode 34. Without one, head for the spawn point
                                    // closest to any enemy by Manhattan distance, through mode 37.
                                    if (subTimer >= 30) {
                                        if (player.animator != null) {
                                            player.interact2(player.animator.target, (byte) 34);
                                            break;
                                        }
                                        int nearest = 0;
                                        // -1 means no distance yet; nearest stays 0 when there is
                                        // no enemy at all.
                                        int bestDistance = -1;
                                        for (int spawn = 0; spawn < burstCount; spawn++) {
                                            short spawnX = colorTable[spawn * 3];
                                            short spawnY = colorTable[spawn * 3 + 1];
                                            for (int index = GameWorld.firstEntity; index < GameWorld.firstEntity + GameWorld.entityCount; index++) {
                                                Actor enemy;
                                                int distance;
                                                if (GameWorld.entityActive[index] == 1 && (enemy = GameWorld.entities[index]) != null && enemy.type == 1
                                                        && differsFrom(enemy.attributes[3], player.attributes[3]) && !enemy.isDisabled()
                                                        && ((distance = Math.abs((enemy.posX >> 16) - spawnX)
                                                        + Math.abs((enemy.posY >> 16) - spawnY)) < bestDistance || bestDistance == -1)) {
                                                    bestDistance = distance;
                                                    nearest = spawn;
                                                }
                                            }
                                        }
                                        // When spawn 0 was picked, no weapon is locked in and
                                        // hasPath2 holds, nothing is started this tick.
                                        if (nearest == 0 && player.moveDir == -1 && player.hasPath2()) {
                                            break;
                                        }
                                        player.interact2(nearest, (byte) 37);
                                    }
                                    break;
                                }
                                case 34:
                                    // Rank -1 marks a plan that is not used, and the turn then
                                    // goes straight to mode 37.
                                    if (player.animator != null && player.animator.rank != -1) {
                                        player.attributes[16] = player.animator.status;
                                        // Client.phase also sets the lifetime of type 19 actors
                                        // (phase * 10 ticks).
                                        if (Client.isSpecial(player.attributes[16])) {
                                            Client.phase = 3;
                                            if (Client.playerActor != null) {
                                                Client.playerActor.attributes[31] = 40;
                                            }
                                        }
                                        player.moveDir = player.attributes[16];
                                        // Weapon 11 takes the planned angle directly, so mode 35
                                        // finishes on its next tick.
                                        if (player.animator.status == 11) {
                                            player.stats[5] = player.animator.hits;
                                        }
                                        player.setState((byte) 35);
                                        break;
                                    }
                                    player.setState((byte) 37);
                                    break;
                                case 35:
                                    player.setFacing(player.animator.direction);
                                    // Aim turns 1092 units per tick towards the planned angle,
                                    // about 3 degrees (1092 * 180 / 65536). A full 180-degree
                                    // sweep takes about 60 ticks, and within one step it snaps to
                                    // the target.
                                    if (Math.abs(player.animator.hits - player.stats[5]) < 1092) {
                                        player.stats[5] = player.animator.hits;
                                        player.setState((byte) 36);
                                        // Weapons 7 and 8 skip mode 36 and go straight to mode 5.
                                        if (player.attributes[16] != 7 && player.attributes[16] != 8) {
                                            break;
                                        }
                                        player.changeStateTo((byte) 5);
                                        break;
                                    }
                                    if (player.stats[5] < player.animator.hits) {
                                        player.stats[5] += 1092;
                                        break;
                                    }
                                    if (player.stats[5] > player.animator.hits) {
                                        player.stats[5] -= 1092;
                                    }
                                    break;
                                case 36:
                                    // Once cameraZoom, compared in whole units, reaches the
                                    // planned strength, bit 0x20 is raised and cameraZoom is
                                    // pinned to that strength.
                                    if (cameraZoom >> 16 >= player.animator.width >> 16) {
                                        inputMask |= 0x20;
                                        cameraZoom = player.animator.width;
                                    }
                                    break;
                                case 37:
                                    // The turn ends 2500 ms after lastTime.
                                    if (GameCanvas.currentTime() - player.lastTime >= 2500L) {
                                        Client.busy = false;
                                        Client.shotCount++;
                                        Client.changeState(5);
                                        player.changeStateTo((byte) 0);
                                    }
                                    break;
                                case 38:
                                    inputMask = 0;
                                    if (player.mode != 1 && player.mode != 2 && player.mode != 3) {
                                        break;
                                    }
                                    if (!player.updateMoveDone()) {
                                        if (player.isBusy2()) {
                                            player.updateMoveDone();
                                        } else {
                                            inputMask = 0;
                                            if (!initialized) {
                                                if (angle < 1) {
                                                    player.setState((byte) 33);
                                                    player.changeStateTo((byte) 1);
                                                    break;
                                                }
                                                player.setState((byte) 37);
                                                break;
                                            }
                                            player.setState(player.attributes[1]);
                                        }
                                    }
                                    // More than 8 kills forces mode 37, whatever was set above.
                                    if (killCount > 8) {
                                        player.setState((byte) 37);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    player.updateState2();
                    byte previousMode = player.mode;
                    // attributes[28] counts down once per tick in game mode 2 and stops at zero.
                    if (Client.gameMode == 2 && player.attributes[28] > 0) {
                        player.attributes[28]--;
                    }
                    switch (player.mode) {
                        case 0:
                            // Mode 0 goes to mode 7 when canOccupy one pixel below is false and
                            // flag 0x8000 is clear, and to mode 1 otherwise.
                            if (!player.canOccupy(player.posX, player.posY + 65536) && (player.flags & 0x8000) == 0) {
                                player.changeStateTo((byte) 7);
                                break;
                            }
                            player.changeStateTo((byte) 1);
                            break;
                        case 1:
                            player.updateMove();
                            break;
                        case 2:
                            if ((inputMask & 1) == 0 && (inputMask & 2) == 0) {
                                player.changeStateTo((byte) 0);
                                break;
                            }
                            player.performAction(4);
                            break;
                        case 3:
                        case 35:
                            // The indicator is drawn only when not busy (or flag 0x8000 is set),
                            // and only if the chosen weapon is none of 11, 14, 15, 20, 21 and 22.
                            if (Client.busy && (player.flags & 0x8000) == 0 || player.attributes[16] == 15 || player.attributes[16] == 14
                                    || player.attributes[16] == 22 || player.attributes[16] == 11 || player.attributes[16] == 20
                                    || player.attributes[16] == 21) {
                                break;
                            }
                            player.drawIndicator2();
                            break;
                        case 4:
                        case 36:
                            player.updateActions();
                            break;
                        case 5:
                            if (!Client.busy) {
                                player.drawIndicator2();
                                // While not busy, the countdown repeats attributes[16] whenever
                                // delay2 is divisible by 5. At zero, the action is released once,
                                // provided a weapon is set, its inventory entry is not -1, and it
                                // is the first shot or multiShot is on. shotCount rises either
                                // way.
                                if (player.delay2 <= 0) {
                                    if (player.attributes[16] != -1 && Client.inventory[player.attributes[3]][player.attributes[16]] != -1
                                            && (Client.shotCount == 0 || GameWorld.multiShot)) {
                                        player.releaseAction();
                                    }
                                    Client.shotCount++;
                                    player.changeStateTo((byte) 1);
                                    player.releaseAction2();
                                    break;
                                }
                                if (player.delay2 % 5 == 0) {
                                    player.attributes[9] = 0;
                                    player.executeAction(player.attributes[16]);
                                }
                                player.delay2--;
                            }
                            break;
                        case 7:
                            if (!player.canOccupy(player.posX, player.posY + 65536) && (player.flags & 0x8000) == 0) {
                                if (player.action == 21 && player.isIdle()) {
                                    player.setAction(22);
                                }
                                break;
                            }
                            player.changeStateTo((byte) 8);
                            break;
                        case 8:
                            if (player.isIdle()) {
                                switch (player.action) {
                                    case 18:
                                    case 20:
                                        player.changeStateTo((byte) 1);
                                        break;
                                    case 23:
                                    case 36:
                                        player.setAction(18);
                                        // A nonzero activeCount also sets group flag 9 and
                                        // attributes[21] and plays a sound.
                                        if (activeCount != 0) {
                                            player.setGroupFlag(9, activeCount);
                                            player.attributes[21] = 1;
                                            Client.playSound(2);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 9:
                            if (player.isIdle()) {
                                if (player.attributes[7] == 1) {
                                    player.performAction(7);
                                    // 524288 is 8 pixels per tick at 85 degrees, against
                                    // attributes[5]. Otherwise 393216 gives 6 pixels at 65 degrees
                                    // along it. Vertical speed is added to, not replaced.
                                    player.velX = -player.attributes[5] * (int) (524288L * Client.cos(85) >> 16);
                                    player.velY -= (int) (524288L * Client.sin(85) >> 16);
                                } else {
                                    player.performAction(2);
                                    player.velX = player.attributes[5] * (int) (393216L * Client.cos(65) >> 16);
                                    player.velY -= (int) (393216L * Client.sin(65) >> 16);
                                }
                                player.changeStateTo((byte) 10);
                            }
                            break;
                        case 10:
                            if (player.attributes[2] != 0) {
                                switch (player.action) {
                                    case 2:
                                    case 7:
                                        if (player.posY > player.stats[2]) {
                                            if (player.attributes[14] == 0) {
                                                player.changeStateTo((byte) 7);
                                                break;
                                            }
                                            player.changeStateTo((byte) 23);
                                            break;
                                        }
                                        if (player.canOccupy(player.posX, player.posY + 65536)) {
                                            player.changeStateTo((byte) 8);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 11: {
                            int heading = Client.angleOf(player.velX >> 16, player.velY >> 16);
                            // The distance of the heading from 180 is bucketed into 26-degree
                            // steps. Heading 90 gives pose 3 and action 11; poses run 0 to 6 and
                            // actions 8 to 14.
                            int pose = (180 - Math.abs(heading)) / 26;
                            if (Client.magnitude(player.velX >> 16, player.velY >> 16) == 0 && player.velY >> 16 != 0) {
                                break;
                            }
                            player.setAction(pose + 8);
                            if (heading > -1) {
                                player.setFacing(1);
                                break;
                            }
                            player.setFacing(-1);
                            break;
                        }
                        case 12:
                            // 1441792 is 22 pixels; moving that far vertically from stats[2]
                            // switches to mode 11.
                            if (Math.abs(player.posY - player.stats[2]) > 1441792) {
                                player.changeStateTo((byte) 11);
                            }
                            if (player.velX == 0 && player.velY == 0) {
                                player.changeStateTo((byte) 0);
                            }
                            break;
                        case 13:
                            if (player.isIdle()) {
                                player.changeStateTo((byte) 15);
                                Client.playSound(16);
                            }
                            break;
                        case 16:
                            player.updateTurning2();
                            break;
                        case 17:
                            if (Client.gameMode == 2) {
                                Client.playerActor.changeStateTo((byte) 1);
                            }
                            break;
                        case 18:
                            // At frame 5 the launch is 7 pixels per tick upward. From then on,
                            // once velY is no longer negative, the player switches to mode 7.
                            if (player.frame2 == 5) {
                                player.velX = 0;
                                player.velY = -(int) (458752L * Client.sin(90) >> 16);
                            }
                            if (player.frame2 >= 5 && player.velY >= 0) {
                                player.changeStateTo((byte) 7);
                                player.releaseAction2();
                            }
                            break;
                        case 19:
                            // Frame event 99 triggers flagNearbyEntities, 2 * attributes[5] pixels
                            // from the position.
                            if (Client.animations[player.slot2].frameEvent(player.action, player.frame2) == 99) {
                                player.setActionTimeout(22);
                                player.flagNearbyEntities((player.posX >> 16) + (player.attributes[5] << 1), player.posY >> 16);
                            }
                            if (player.isIdle()) {
                                player.changeStateTo((byte) 1);
                            }
                            break;
                        case 20:
                            if (player.velX >> 16 == 0) {
                                player.changeStateTo((byte) 0);
                            }
                            break;
                        case 21:
                        case 22:
                            if (player.isIdle()) {
                                player.executeAction(player.attributes[16]);
                                player.changeStateTo((byte) 1);
                            }
                            break;
                        case 23:
                            // 13107 is 0.2 in 16.16, so a fifth of the wind is added each tick.
                            player.velX += (int) (Client.wind * 13107L >> 16);
                            if (player.isIdle() && player.action == 46) {
                                player.performAction(45);
                                player.flags &= -65;
                            }
                            if (!player.canOccupy(player.posX, player.posY + 65536) && (player.flags & 0x8000) == 0) {
                                break;
                            }
                            player.changeStateTo((byte) 8);
                            Client.playRandomSound(179, 180);
                            break;
                        case 24:
                            player.drawIndicatorA();
                            break;
                        case 25:
                            player.updateMovement();
                            break;
                        case 26:
                            if (player.action == 15 && player.isIdle()) {
                                player.setAction(16);
                                player.flags &= -65;
                            }
                            break;
                        case 27:
                            // Mode 27 waits for bit 0x10 and then ends the turn with no weapon
                            // chosen.
                            if ((inputMask & 0x10) != 0) {
                                Client.busy = false;
                                Client.shotCount++;
                                Client.changeState(5);
                                player.attributes[16] = -1;
                                player.changeStateTo((byte) 0);
                            }
                            break;
                        case 28:
                            // Only Client.playerActor reacts to bit 0x10 here.
                            if (player == Client.playerActor && (inputMask & 0x10) != 0) {
                                player.performAction(47);
                                Client.busy = false;
                                player.releaseAction();
                                Client.shotCount++;
                                setTeamFor(player.attributes[3], true);
                                Client.changeState(5);
                            }
                            break;
                        default:
                            break;
                    }
                    // This runs after the mode switch, so zero health overrides any mode chosen
                    // this tick.
                    if (player.health <= 0) {
                        player.changeStateTo((byte) 13);
                    }
                    // attributes[2] counts ticks spent in the same mode; a tick that changed the
                    // mode is not counted.
                    if (player.mode == previousMode) {
                        player.attributes[2]++;
                    }
                    return;
                }
                case 2:
                    resetInput();
                    return;
                case 5:
                    // Type 5 is removed once it holds its last frame (flag 64) and is idle.
                    if ((flags & 0x40) != 0 && isIdle()) {
                        GameWorld.remove(this.slot);
                        return;
                    }
                    break;
                case 7:
                    clampPosition();
                    return;
                case 10:
                    // Type 10 is removed when it leaves the map sideways or below limitY. In
                    // actions 0 and 2 it animates and, when idle, moves on to the next action with
                    // the hold flag cleared.
                    if (this.posX >= 0 && this.posX >> 16 < GameWorld.mapWidth && posY >> 16 <= GameWorld.limitY) {
                        if (action != 0 && action != 2) {
                            break;
                        }
                        animateEffect();
                        if (isIdle()) {
                            setAction(action + 1);
                            flags &= -65;
                            return;
                        }
                        break;
                    }
                    GameWorld.remove(this.slot);
                    return;
                case 13:
                    // Type 13 rises 2 pixels per tick and uses lastTime as a tick counter. It is
                    // removed after 50 ticks (100 pixels) or when it passes the top row.
                    posY -= 131072;
                    lastTime += 1L;
                    if (lastTime <= 50L && posY >= 0) {
                        break;
                    }
                    GameWorld.remove(this.slot);
                    return;
                case 14: {
                    if (posX < 0 || posX >> 16 > GameWorld.mapWidth || posY >> 16 > GameWorld.limitY) {
                        updateStop(false);
                        return;
                    }
                    // Lifetime is in ms since lastTime: 10 s, or 25 s when attributes[1] is 1.
                    int lifetime = 10000;
                    if (attributes[1] == 1) {
                        lifetime = 25000;
                    }
                    if (GameCanvas.currentTime() - lastTime >= lifetime) {
                        moveTo2(posX >> 16, posY >> 16, 6);
                        return;
                    }
                    int ground;
                    // For result 1 the actor hops one time in five, never twice in a row, since
                    // Client.bounced is shared by all actors. Otherwise speed is forced to 3
                    // pixels (196608) per tick in the current direction. With attributes[0] as the
                    // direction sign, 196608 / 3 is one pixel.
                    if ((ground = scanGround(velX, posX, posY)) == 1) {
                        int roll = Client.random(5);
                        if (!Client.bounced && roll == 0) {
                            Client.bounced = true;
                            velY = -196608;
                            velX = attributes[0] * 196608 / 3;
                        } else {
                            Client.bounced = false;
                            if (velX > 0 && velX != 196608) {
                                velX = 196608;
                            } else if (velX < 0 && Math.abs(velX) != 196608) {
                                velX = -196608;
                            }
                        }
                        moveTo(stats[0], stats[1]);
                    } else if (ground == -1) {
                        // Result -1 hops unless the last result already did; horizontal speed is
                        // then 1.5 pixels times the direction.
                        if (!Client.bounced) {
                            Client.bounced = true;
                            velY = -196608 - (Client.random(-3) << 16);
                            velX = attributes[0] * 196608 / 2;
                        }
                        moveTo(stats[0], stats[1]);
                    } else {
                        // Any other result turns the actor around.
                        attributes[0] = (byte) -attributes[0];
                        velX = -velX;
                    }
                    // Frames 44 to 46 are used for direction 1 and 41 to 43 otherwise, cycling
                    // with tickCount.
                    if (attributes[0] == 1) {
                        frame2 = 44 + Client.tickCount % 3;
                    } else {
                        frame2 = 41 + Client.tickCount % 3;
                    }
                    updateTurning();
                    return;
                }
                case 15:
                    // At zero health, moveTo2 runs at the current pixel with 11 before the actor
                    // is removed.
                    if (health <= 0) {
                        moveTo2(this.posX >> 16, posY >> 16, 11);
                        GameWorld.remove(this.slot);
                        return;
                    }
                    break;
                case 16:
                    updateHold();
                    break;
                case 19:
                    timers[0]++;
                    if (posX < 0 || posX >> 16 > GameWorld.mapWidth || posY >> 16 > GameWorld.limitY) {
                        updateStop(false);
                        return;
                    }
                    // timers[0] counts ticks and the actor expires after phase * 10 of them, for
                    // example 30 ticks when phase is 3.
                    if (timers[0] >= Client.phase * 20 / 2) {
                        moveTo2(posX >> 16, posY >> 16, 8);
                        return;
                    }
                    break;
                case 29:
                    updateState();
                    return;
                case 31:
                    updateTurning();
                    if (posX < 0 || posX >> 16 > GameWorld.mapWidth || posY >> 16 > GameWorld.limitY) {
                        updateStop(false);
                        return;
                    }
                    // Type 31 lasts 25000 ms from lastTime.
                    if (GameCanvas.currentTime() - lastTime >= 25000L) {
                        moveTo2(posX >> 16, posY >> 16, 6);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }
}
