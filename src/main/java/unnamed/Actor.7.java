package unnamed;

/** A game entity with a position, a velocity and a collision box. */
public final class Actor implements Updatable {
    /**
     * One whole unit, 1.0 in 16.16; masking with ~(UNIT - 1) gives the start of a tile.
     */
    private static final int UNIT = 1 << 16;
    private static final int REST_THRESHOLD = 39321;  // about 0.6 in 16.16 fixed point

    int type;
    int slot;
    int flags;
    private int collisionMask;  // one bit for each type of entity this one collides with
    int posX;       // in 16.16 fixed-point notation
    int posY;       // in 16.16 fixed-point notation
    long lastTime;
    byte[] attributes;
    private short[] timers;
    int[] stats;
    byte[] bounds = new byte[4];  // box offsets: left, top, right, bottom
    byte mode;
    private byte kind;
    int facing;
    private int delay2;
    boolean active;
    private static int cameraZoom;
    static Actor controlledUnit;
    static int activeCount;
    private static short[][] frameTableB;
    private static boolean dead2;
    private static short[] colorTable;
    private static byte[] byteBuffer;
    int velX;       // in 16.16 fixed-point notation
    private int velY;       // in 16.16 fixed-point notation
    private int scaleA;     // divides received impulses and scales gravity
    private int friction;   // keeps part of the speed along the hit surface
    private int blinkA;     // rebound factor for horizontal hits
    private int blinkB;     // rebound factor for vertical hits
    boolean dead;


    /**
     * Moves this actor by its velocity, testing each tile boundary it crosses. facing[0] receives
     * the side of the hit: 0 moving left, 1 right, 2 toward smaller Y, 3 toward larger Y. Returns
     * the entity hit, or null after the full move. facing needs at least one element.
     */
    private Actor sweepTarget(int[] facing) {
        int prevX = posX, prevY = posY;
        int newX = posX + velX, newY = posY + velY;	 // The motion path is defined here.
        // A move that stays inside the same whole unit on both axes crosses no tile boundary, so
        // no collision test is run for it at all.
        if ((prevX & ~(UNIT - 1)) == (newX & ~(UNIT - 1)) &&
                (prevY & ~(UNIT - 1)) == (newY & ~(UNIT - 1))) {
            // The unit has not tiled over.
            moveTo(newX, newY);	 // No potential target to collide with...
            return null;
        }

        int oldX = prevX, oldY = prevY, tmpX, tmpY, inc;
        // A tie in distance steps along X.
        if (Math.abs(newX - prevX) >= Math.abs(newY - prevY)) {
            // Step along X one tile at a time; Y follows the line from the start point.
            inc = prevX < newX ? UNIT : -UNIT;
            final int EXTENT_X = Math.abs(newX - prevX);
            tmpY = prevY;
            while (prevX != newX) {
                // The next X is the start of the next tile along the path: (prevX + inc) rounded
                // down to a multiple of UNIT. Once less than one UNIT remains, it snaps to newX
                // exactly, which ends the loop. Example: from 1.5 to 4.5 the steps are 2.0, 3.0,
                // 4.0, then 4.5.
                prevX = Math.abs(newX - prevX) < UNIT ? newX : prevX + inc & ~(UNIT - 1);

                Actor target;
                // This first probe pairs the new X with the Y of the previous step. If a step also
                // crosses a row, the horizontal hit is therefore reported before the vertical one.
                if ((target = findTargetAt(prevX, tmpY)) != null) {
                    int endX, facingX;
                    // On a hit, the actor goes back into the last free tile at the edge facing the
                    // hit. Moving left, that is the tile start; moving right, it is the tile's
                    // last subunit (start + UNIT - 1). Y stays at the last free oldY.
                    if (inc < 0) {
                        facingX = 0;
                        endX = oldX & ~(UNIT - 1);
                    } else {
                        facingX = 1;
                        endX = (oldX & ~(UNIT - 1)) + UNIT - 1;
                    }
                    moveTo(endX, oldY);
                    facing[0] = facingX;
                    return target;
                }
                oldX = prevX;
                // Y follows the line from the start point. The fraction of EXTENT_X covered so far
                // (16.16) is multiplied by the total Y change. Example: dx 4 units, dy 2 units, 1
                // unit of X covered: the fraction is 0x4000 (0.25), so tmpY is the start Y plus
                // 0.5 units. The long casts keep the << 16 and the product from overflowing.
                tmpY = (int) ((long) (newY - prevY)
                        * (int) (((long) EXTENT_X - Math.abs(newX - prevX) << 16) / EXTENT_X) >> 16) + prevY;
                // We've passed a new row and we might hit someone; check if we do.
                if ((tmpY & ~(UNIT - 1)) != (oldY & ~(UNIT - 1))
                        && (target = findTargetAt(prevX, tmpY)) != null) {
                    int facingX, endY;
                    if (newY < prevY) {
                        facingX = 2;
                        endY = oldY & ~(UNIT - 1);
                    } else {
                        facingX = 3;
                        endY = (oldY & ~(UNIT - 1)) + UNIT - 1;
                    }
                    // oldX already holds this step's X, so only Y is held back at the edge of the
                    // last free row.
                    moveTo(oldX, endY);
                    facing[0] = facingX;
                    return target;
                }
                // oldY advances only after both probes of the step found nothing.
                oldY = tmpY;
            }
        } else {
            // Step along Y one tile at a time; X follows the line from the start point.
            inc = prevY < newY ? UNIT : -UNIT;
            final int EXTENT_Y = Math.abs(newY - prevY);
            tmpX = prevX;
            while (prevY != newY) {
                prevY = Math.abs(newY - prevY) < UNIT ? newY : prevY + inc & ~(UNIT - 1);

                Actor target;
                if ((target = findTargetAt(tmpX, prevY)) != null) {
                    int endY, facingX;
                    if (inc < 0) {
                        facingX = 2;
                        endY = oldY & ~(UNIT - 1);
                    } else {
                        facingX = 3;
                        endY = (oldY & ~(UNIT - 1)) + UNIT - 1;
                    }
                    moveTo(oldX, endY);
                    facing[0] = facingX;
                    return target;
                }
                oldY = prevY;
                tmpX = (int) ((long) (newX - prevX)
                        * (int) (((long) EXTENT_Y - Math.abs(newY - prevY) << 16) / EXTENT_Y) >> 16) + prevX;
                // We've passed a new column and we might hit someone; check if we do.
                if ((tmpX & ~(UNIT - 1)) != (oldX & ~(UNIT - 1))
                        && (target = findTargetAt(tmpX, prevY)) != null) {
                    int endX, facingX;
                    if (newX < prevX) {
                        facingX = 0;
                        endX = oldX & ~(UNIT - 1);
                    } else {
                        facingX = 1;
                        endX = (oldX & ~(UNIT - 1)) + UNIT - 1;
                    }
                    moveTo(endX, oldY);
                    facing[0] = facingX;
                    return target;
                }
                oldX = tmpX;
            }
        }
        moveTo(newX, newY);
        return null;
    }

    private Actor findTargetAt(int newX, int newY) {
        for (int i = 0; i < TileMap.entitySlots; i++) {
            if (TileMap.entityActive[i] != 1) {
                continue;
            }
            final Actor other = TileMap.entities[i];
            // Type-29 entities with flag 0x10 are never hit. The first match in slot order wins.
            if (other.type == 29 && (other.flags & 0x10) != 0) {
                continue;
            }
            if (other != this && this.canCollide(other, newX, newY)) {
                return other;
            }
        }
        return null;
    }

    /** Tests whether this entity, moved to (newX, newY), would hit the other one. */
    final boolean canCollide(Actor other, int newX, int newY) {
        // 0x20: takes part in collisions
        if ((flags & 0x20) == 0 || other == null || (other.flags & 0x20) == 0) {
            return false;
        }
        // Each type of the other entity has its own bit in the collision mask.
        int mask = this.collisionMask;
        // Types not listed never collide. Type 1 uses bit 512 only in mode 15 and bit 2 otherwise;
        // types 14 and 31 share bit 8.
        switch (other.type) {
            case 1:
                if (other.mode != 15) {
                    mask &= 2;
                } else {
                    mask &= 512;
                }
                break;
            case 2:
                mask &= 4;
                break;
            case 8:
                mask &= 1;
                break;
            case 10:
                mask &= 128;
                break;
            case 14:
            case 31:
                mask &= 8;
                break;
            case 15:
                mask &= 32;
                break;
            case 16:
                mask &= 64;
                break;
            case 18:
                mask &= 256;
                break;
            case 19:
                mask &= 16;
                break;
            case 29:
                mask &= 1024;
                break;
            default:
                mask = 0;
        }
        if (mask == 0) {
            return false;
        }
        // A type-1 entity in mode 20 never hits anything, though the mask is tested first.
        if (this.type == 1 && this.mode == 20) {
            return false;
        }
        // A type-2 entity passes through the player while timers[0] is below 1, so timers must be
        // set for type 2.
        if (Game.player != null && (Game.player == other) && this.type == 2 &&
                this.timers[0] < 1) {
            return false;
        }
        // Bounding box of this entity at the new position.
        int x2 = (newX >> 16) + this.bounds[0];
        int y2 = (newY >> 16) + this.bounds[1];
        // Bounds are signed pixel offsets from the whole-unit position. Example: bounds {-4, -8,
        // 4, 0} at posX 10 << 16 give x2 = 6, w2 = 8.
        int w2 = this.bounds[2] - this.bounds[0];
        int h2 = this.bounds[3] - this.bounds[1];

        // For type 8 the other entity's own box is ignored; only tiles under this entity's box are
        // tested. This check comes before the kind-5 exemption, so kind 5 still hits type 8.
        if (other.type == 8) {
            return TileMap.isAreaBlocked(x2, y2, w2, h2);
        }
        if (this.type == 2 && this.kind == 5 &&
                (other.type == 1 || other.type == 15) && other.active) {
            return false;
        }
        int x1 = (other.posX >> 16) + other.bounds[0];
        int y1 = (other.posY >> 16) + other.bounds[1];
        int w1 = other.bounds[2] - other.bounds[0];
        int h1 = other.bounds[3] - other.bounds[1];
        return Game.overlaps(x1, y1, w1, h1, x2, y2, w2, h2);
    }

    private void interact(Actor other, int facing) {
        switch (this.type) {
            case 1:
                // The player does not bounce off type-10 entities unless in mode 6, 11 or 12.
                boolean alive = !(other.type == 10 && this == Game.player &&
                        this.mode != 12 && this.mode != 6 && this.mode != 11);
                // When alive is false, nothing bounces or stops; the mode change and pickup below
                // still run.
                if (alive) {
                    switch (this.mode) {
                        case 7:
                        case 10:
                        case 23:
                            // In modes 7, 10 and 23, a hit toward smaller Y stops the actor. If
                            // moveTo one unit lower fails, the state changes to 8. Side hits probe
                            // below only while velY is above -UNIT.
                            switch (facing) {
                                case 2:
                                    this.stop();
                                    return;
                                case 3:
                                    if (!this.moveTo(this.posX, this.posY + UNIT)) {
                                        this.changeStateTo((byte) 8);
                                        this.stop();
                                        return;
                                    }
                                    this.moveTo(this.posX, this.posY);
                                    break;
                                default:
                                    if (this.velY > -UNIT) {
                                        if (!this.moveTo(this.posX, this.posY + UNIT)) {
                                            this.changeStateTo((byte) 8);
                                            return;
                                        }
                                        this.moveTo(this.posX, this.posY);
                                    }
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // The other entity gets the first chance to handle the hit; this one bounces
                    // only if that returns false.
                    if (!other.resolveCollision(this, facing)) {
                        this.bounceOff(other, facing);
                    }
                }
                // Runs after the bounce and whatever alive is: modes 6, 11 and 12 switch to 12 on
                // any hit except facing 2.
                if ((this.mode == 11 || this.mode == 6 || this.mode == 12) && facing != 2) {
                    this.changeStateTo((byte) 12);
                }
                // The player collects type-10 entities it touches.
                if (other.type == 10 && this == Game.player && this.mode != 12 &&
                        this.mode != 6 && !this.isDisabled()) {
                    // A negative stats[0] adds 25 to facing and a type-0 marker. Values 0..29 are
                    // counted; 30 and above return at once, leaving the entity in place with no
                    // sound. killCounts rows need at least 30 entries.
                    if (other.stats[0] < 0) {
                        this.facing += 25;
                        TileMap.spawnMarker((byte) 0, this.posX >> 16, this.posY >> 16);
                    } else {
                        if (other.stats[0] >= 30) {
                            return;
                        }
                        Game.killCounts[this.attributes[3]][other.stats[0]]++;
                        if (this.attributes[12] == 1) {
                            Game.kindCounts[other.stats[0]]++;
                        }
                        TileMap.spawnMarker((byte) 2, this.posX >> 16, this.posY >> 16).stats[0] = other.stats[0];
                    }
                    Game.playSfx(-1);
                    TileMap.removeEntity(other.slot);
                }
                return;
            case 2:
                switch (this.kind) {
                    case 3:
                    case 7:
                    case 18:
                    case 20:
                        if (!other.resolveCollision(this, facing)) {
                            this.bounceOff(other, facing);
                        }
                        return;
                    case 4:
                        if (other.type == 2 && other.kind == 4) {
                            return;
                        }
                        break;
                    default:
                        break;
                }
                this.stopOrAct(this.posX, this.posY);
                return;
            case 14:
                return;
            case 31:
                this.stopOrAct(this.posX, this.posY);
                return;
            default:
                if (!other.resolveCollision(this, facing)) {
                    this.bounceOff(other, facing);
                }
                break;
        }
    }

    /**
     * Returns true when the hit is fully handled here, so the hitter does not bounce. Types 1, 10,
     * 15, 16 and 29 decline; type 8 absorbs only type-14 hitters; types 14 and 19 absorb every
     * hit.
     */
    private boolean resolveCollision(Actor hitter, int facing) {
        switch (this.type) {
            case 1:
                return false;
            case 8:
                if (hitter.type == 14) {
                    return true;
                }
                return false;
            case 10:
            case 15:
            case 16:
            case 29:
                return false;
            case 14:
            case 19:
                return true;
            default:
                break;
        }
        Actor stricken = hitter, determiner = this;
        int diffX, diffY;
        switch (facing) {
            case 0:
            case 1: {
                int strickenPush = (int) ((long) stricken.velX * stricken.scaleA >> 16);
                int determinerPush = (int) ((long) determiner.velX * determiner.scaleA >> 16);
                // Speed along the hit surface is scaled by friction and cut to 0 below
                // REST_THRESHOLD.
                stricken.velY = (int) ((long) stricken.velY * stricken.friction >> 16);
                if (Math.abs(stricken.velY) < REST_THRESHOLD) {
                    stricken.velY = 0;
                }
                // If both pushes share a sign and the hitter is no faster, nothing is exchanged. A
                // push of 0 counts as negative in this sign test.
                if ((strickenPush > 0 ? 1 : -1) == (determinerPush > 0 ? 1 : -1) &&
                        Math.abs(stricken.velX) <= Math.abs(determiner.velX)) {
                    return true;  // collision processed
                }
                // Large differences are halved.
                if (Math.abs(strickenPush - determinerPush) >= REST_THRESHOLD) {
                    // Shifting << 15 then >> 16 halves the difference. Example: 0x20000 (2.0)
                    // becomes 0x10000 (1.0). Differences below REST_THRESHOLD are passed on whole.
                    diffX = (int) ((long) (strickenPush - determinerPush) << 15 >> 16);
                } else {
                    diffX = strickenPush - determinerPush;
                }
                diffY = 0;
                break;
            }
            case 2:
            case 3: {
                int strickenPush = (int) ((long) stricken.velY * stricken.scaleA >> 16);
                int determinerPush = (int) ((long) determiner.velY * determiner.scaleA >> 16);
                stricken.velX = (int) ((long) stricken.velX * stricken.friction >> 16);
                if (Math.abs(stricken.velX) < REST_THRESHOLD) {
                    stricken.velX = 0;
                }
                if ((strickenPush > 0 ? 1 : -1) == (determinerPush > 0 ? 1 : -1) &&
                        Math.abs(stricken.velY) <= Math.abs(determiner.velY)) {
                    return true;
                }
                if (Math.abs(strickenPush - determinerPush) >= REST_THRESHOLD) {
                    diffY = (int) ((long) (strickenPush - determinerPush) << 15 >> 16);
                } else {
                    diffY = strickenPush - determinerPush;
                }
                diffX = 0;
                break;
            }
            default:
                diffY = 0;
                diffX = 0;
                break;
        }
        // Equal and opposite impulses: nudge divides each by that actor's own scaleA, so the
        // larger scaleA changes less.
        determiner.nudge(diffX, diffY);
        stricken.nudge(-diffX, -diffY);
        if (Math.abs(stricken.velX) + Math.abs(stricken.velY) < REST_THRESHOLD) {
            stricken.stop();
        }
        if (Math.abs(determiner.velX) + Math.abs(determiner.velY) < REST_THRESHOLD) {
            determiner.stop();
        }
        return true;
    }

    /**
     * Dead entities always rebound by blinkA or blinkB, with no step probe. Any entity whose
     * |velX| + |velY| falls below REST_THRESHOLD is stopped, this one and the other.
     */
    private void bounceOff(Actor other, int facing) {
        if (this.dead) {
            switch (facing) {
                case 0:
                case 1:
                    this.velX = -(int) ((long) this.velX * this.blinkA >> 16);
                    this.velY = (int) ((long) this.velY * this.friction >> 16);
                    break;
                case 2:
                case 3:
                    this.velX = (int) ((long) this.velX * this.friction >> 16);
                    this.velY = -(int) ((long) this.velY * this.blinkB >> 16);
                    break;
                default:
                    break;
            }
        } else {  // Correct velocities to take the given impact.
            switch (facing) {
                case 0:
                case 1:
                    // Try to slide past a step one tile above or below.
                    int side = this.velX < 0 ? -UNIT : UNIT;
                    // A blocked side hit first tries a tile up, then a tile down, keeping 30/32 of
                    // the friction factor. Example: friction UNIT keeps 61440/65536 = 0.9375 of
                    // velX. Only if both moves fail does it rebound.
                    if (this.moveTo(this.posX + side, this.posY - UNIT)) {
                        this.velX = (int) ((long) this.velX * (30 * this.friction / 32) >> 16);
                    } else if (this.moveTo(this.posX + side, this.posY + UNIT)) {
                        this.velX = (int) ((long) this.velX * (30 * this.friction / 32) >> 16);
                    } else {
                        this.velX = -(int) ((long) this.velX * this.blinkA >> 16);
                        this.velY = (int) ((long) this.velY * this.friction >> 16);
                    }
                    break;
                case 2:
                case 3:
                    this.velX = (int) ((long) this.velX * this.friction >> 16);
                    this.velY = -(int) ((long) this.velY * this.blinkB >> 16);
                    break;
                default:
                    break;
            }
            if (Math.abs(this.velX) + Math.abs(this.velY) < REST_THRESHOLD) {
                this.stop();
            }
            if (Math.abs(other.velX) + Math.abs(other.velY) < REST_THRESHOLD) {
                other.stop();
            }
        }
        if (Math.abs(this.velX) + Math.abs(this.velY) < REST_THRESHOLD) {
            this.stop();
        }
        if (Math.abs(other.velX) + Math.abs(other.velY) < REST_THRESHOLD) {
            other.stop();
        }
    }

    final void nudge(int velX, int velY) {
        // scaleA must not be 0, or the long division throws ArithmeticException. Example: impulse
        // 1.0 with scaleA 2.0 (131072) adds 32768 (0.5).
        this.velX += (int) (((long) velX << 16) / this.scaleA);
        this.velY += (int) (((long) velY << 16) / this.scaleA);
    }

    private boolean applyGravity() {
        // Half the factor, scaled by scaleA, is added each step.
        int factor = UNIT;
        if (this.type == 1 && this.mode == 23) {
            factor = UNIT / 10;
        }
        if (this.type == 2) {
            factor = Game.actionTable[kind][4];
        }
        int aegir;
        // 32768L * factor >> 16 is factor / 2. Example: scaleA = UNIT and factor = UNIT give 32768
        // (0.5) per step; mode 23 gives UNIT / 10 = 6553, so 3276. A result of 0 leaves the
        // velocity unchanged and returns false.
        if ((aegir = (int) ((long) this.scaleA * (int) (32768L * factor >> 16) >> 16)) == 0) {
            return false;
        }
        // In mode 20 the pull slows the horizontal speed instead.
        if (this.type == 1 && this.mode == 20) {
            // The pull is applied against velX's sign; a velX of 0 counts as negative here.
            velX -= (velX > 0 ? 1 : -1) * aegir;
        } else {
            velY += aegir;
        }
        return true;
    }

    /**
     * Types other than 2 and 31 just stop; those two act at their whole-unit position instead.
     */
    private void stopOrAct(int newX, int newY) {
        if (this.type != 2 && this.type != 31) {
            stop();
            return;
        }
        performAction(newX >> 16, newY >> 16, this.kind);
    }

    /**
     * newX and newY are whole units, not 16.16. kind selects the actionTable row: [2] is potency,
     * [3] is range.
     */
    private void performAction(int newX, int newY, int kind) {
        if (Game.player != null && Game.player.attributes[9] == 1 &&
                TileMap.hideEntities) {
            Game.player.attributes[9] = 0;
        }
        int potency = Game.actionTable[kind][2];
        int range   = Game.actionTable[kind][3];
        Actor particle;
        switch (kind) {
            // Kind 4 vibrates and falls into 17, which drops controlledUnit; both then fall into
            // 0.
            case 4:
                Game.vibrate(256);
                // fall through
            case 17:
                if (controlledUnit != null) {
                    TileMap.removeEntity(controlledUnit.slot);
                    controlledUnit = null;
                }
                // fall through
            case 0: {
                // The skip flag is read before endTurn(true). When it is set, the method returns
                // before the sound, the camera shake, applyBrush and applyEffect.
                boolean skipping = (this.flags & 0x8000) != 0;
                endTurn(true);
                spawnMarker(newX, newY);
                if (skipping) {
                    return;
                }
                Game.playSfx(1);
                TileMap.shakeCamera(kind);
                break;
            }
            case 1:
                spawnHighlight(newX, newY);
                TileMap.shakeCamera(kind);
                break;
            case 2:
                spawnHighlight(newX, newY);
                TileMap.shakeCamera(kind);
                break;
            case 3:
                spawnMarker(newX, newY);
                Game.playSfx(1);
                TileMap.shakeCamera(kind);
                Game.vibrate(160);
                break;
            case 5:
                // Kind 5 returns here, so it never reaches applyBrush.
                TileMap.applyEffect(kind, range, newX << 16, newY << 16);
                return;
            case 6:
                endTurn(true);
                spawnMarker(newX, newY);
                Game.playSfx(1);
                Game.carriedActor = null;
                TileMap.shakeCamera(kind);
                break;
            case 7:
                spawnMarker(newX, newY);
                Game.playSfx(1);
                TileMap.shakeCamera(kind);
                break;
            case 8:
                this.flags |= 0x40;
                endTurn(true);
                // Two temporary entities, potency pixels apart.
                particle = TileMap.allocateEntity(5);
                particle.init(5, newX << 16, newY << 16);
                particle.setMode(1);
                particle.setAction(2);
                particle = TileMap.allocateEntity(5);
                particle.init(5, newX + potency << 16, newY << 16);
                particle.setMode(2);
                particle.setAction(1);
                Game.playSfx(1);
                Game.vibrate(256);
                break;
            case 11:
                spawnMarker(newX, newY);
                Game.playSfx(1);
                break;
            case 12:
                spawnMarker(newX, newY);
                Game.playSfx(1);
                Game.vibrate(160);
                break;
            case 14:
                spawnHighlight(newX, newY);
                Game.playSfx(1);
                break;
            case 18:
                spawnMarker(newX, newY);
                Game.playSfx(1);
                spawnEffect((byte) 19, newX, newY, 2);
                TileMap.shakeCamera(kind);
                Game.vibrate(256);
                break;
            case 19:
                TileMap.removeEntity(this.slot);
                spawnHighlight(newX, newY);
                Game.playSfx(1);
                Game.vibrate(64);
                break;
            case 20:
            case 21:
                spawnMarker(newX, newY);
                Game.playSfx(1);
                if (kind == 20) {
                    spawnEffect((byte) 21, newX, newY, 2);
                    TileMap.shakeCamera(kind);
                    Game.vibrate(256);
                    break;
                }
                Game.vibrate(64);
                TileMap.removeEntity(this.slot);
                break;
            case 25:
            case 26:
                Game.vibrate(256);
                spawnHighlight(newX, newY);
                break;
            default:
                break;
        }
        // Kinds 19 and 21 have already removed this entity, yet the brush and effect still run at
        // its position. Kind 10 gets the brush but no effect.
        TileMap.applyBrush(newX, newY, potency);
        if (kind != 10) {
            if (kind == 13 || kind == 22) {
                // Shifts the effect by attributes[5] times half the range. Example: attributes[5]
                // = -1 with range 40 moves it 20 units toward smaller X.
                newX += this.attributes[5] * Game.actionTable[kind][3] / 2;
            }
            TileMap.applyEffect(kind, range, newX << 16, newY << 16);
        }
    }

    /**
     * Kinds 5..8 map to actions 2, 1, 25 and 26; any other kind runs action 0. The argument order
     * differs from performAction.
     */
    private void performSpecial(int kind, int newX, int newY) {
        int virtual = 0;
        if (kind == 5) {
            virtual = 2;
        } else if (kind == 6) {
            virtual = 1;
        } else if (kind == 7) {
            virtual = 25;
        } else if (kind == 8) {
            virtual = 26;
        }
        performAction(newX, newY, virtual);
    }

    private void stop() {
        this.velX = 0;
        this.velY = 0;
    }

    private static void spawnMarker(int newX, int newY) {
        final Actor particle = TileMap.allocateEntity(5);
        particle.init(5, newX << 16, newY << 16);
        particle.setMode(2);
        particle.setAction(2);
    }

    private static void spawnHighlight(int newX, int newY) {
        final Actor particle = TileMap.allocateEntity(5);
        particle.init(5, newX << 16, newY << 16);
        particle.setMode(2);
        particle.setAction(0);
    }

    // Draws a dotted preview of a throw and a marker at its origin.
    static void showPath(int originX, int originY, int facing, int distance) {
        int lastX = (originX >> 16) - TileMap.cameraX;
        int lastY = (originY >> 16) - TileMap.cameraY;
        // Four dots, i from 2 to 5, use sprites 4, 4, 5, 5. The first is drawn at the origin
        // before any step. A facing of 0 keeps X fixed.
        for (int i = 2; i < 6; i++) {
            Game.renderers[3].drawSprite(3 + i / 2, lastX, lastY, 0);
            int speed = 327680;
            // 327680 is 5 << 16, scaled by Game.cos and Game.sin of distance; the >> 16 below
            // leaves whole pixels.
            int velX = (int) ((long) 327680 * Game.cos(distance) >> 16);
            int velY = (int) ((long) speed * Game.sin(distance) >> 16);
            if (facing > 0) {
                lastX -= velX >> 16;
            } else if (facing < 0) {
                lastX += velX >> 16;
            }
            lastY -= velY >> 16;
        }
        lastX = (originX >> 16) - TileMap.cameraX;
        lastY = (originY >> 16) - TileMap.cameraY;
        // The origin marker cycles through sprites 18..21 with Game.frame.
        int fr = 18 + Game.frame % 4;
        Game.renderers[3].drawSprite(fr, lastX, lastY, 0);
    }

    private static void spawnEffect(byte kind, int newX, int newY, int particles) {
        // Two entities, one thrown each way. Velocities are set after init, so they replace
        // whatever init assigns.
        for (int i = 0; i < 2; i++) {
            int corrX = (i < 1 ? -1 : 1) * Game.randomRange(UNIT, 2 * UNIT);
            int corrZ = -Game.randomRange(2 * UNIT, 4 * UNIT);
            final Actor particle = TileMap.allocateEntity(2);
            particle.kind = kind;
            particle.init(2, newX << 16, newY << 16);
            particle.velX = corrX;
            particle.velY = corrZ;
        }
    }

    private void setState2(byte mode) {
        if (this.mode == mode) {
            return;  // Nothing changed.
        }
        this.mode = mode;
    }

    // Mode 0 waits for the player, mode 1 starts a countdown, mode 2 acts when it runs out.
    private void updateState2() {
        switch (this.mode) {
            case 0:
                if (collidesWithPlayer()) {
                    setState2((byte) 1);
                }
                break;
            case 1:
                int time = 0;
                if (this.attributes[0] == 1) {
                    time = 4000;
                }
                // The deadline is now plus 0, or plus 4000 when attributes[0] is 1. Case 2 waits a
                // further 4000 ms, so the countdown lasts 4000 or 8000 ms.
                this.lastTime = Clock.elapsedMs() + time;
                setAction(5);
                Game.resetLevel();
                Game.playSfx(-1);
                setState2((byte) 2);
                break;
            case 2:
                if (Game.frame % 4 == 0) {
                    Game.playSfx(-1);
                }
                if (Clock.elapsedMs() - this.lastTime >= 4000L) {
                    performAction(this.posX >> 16, this.posY >> 16, 12);
                    TileMap.removeEntity(this.slot);
                }
                break;
            default:
                break;
        }
        // This entity has left the map.
        if (this.posX < 0 || (this.posX >> 16) > TileMap.mapWidth ||
                (this.posY >> 16) > TileMap.limitY) {
            // Only the left, right and bottom edges are tested; a negative posY does not remove
            // the entity.
            TileMap.removeEntity(this.slot);
        }
    }

    final boolean collidesWithPlayer() {
        // Only the firstEntity..firstEntity+entityCount range is scanned. The 0x20 flag and
        // collision mask are not consulted here.
        for (int i = TileMap.firstEntity; i < TileMap.firstEntity + TileMap.entityCount; i++) {
            if (TileMap.entityActive[i] != 1 || TileMap.entities[i].type != 1 ||
                    TileMap.entities[i].isDisabled()) {
                continue;
            }
            final Actor player = TileMap.entities[i];
            // This box is grown by 15 pixels on every side. Example: bounds {-8, -16, 8, 0} at x
            // 100 give x1 = 77 and w1 = 46.
            final int x1 = (this.posX >> 16) + this.bounds[0] - 15;
            final int y1 = (this.posY >> 16) + this.bounds[1] - 15;
            final int w1 = this.bounds[2] - this.bounds[0] + 30;
            final int h1 = this.bounds[3] - this.bounds[1] + 30;
            final int x2 = (player.posX >> 16) + player.bounds[0];
            final int y2 = (player.posY >> 16) + player.bounds[1];
            final int w2 = player.bounds[2] - player.bounds[0];
            final int h2 = player.bounds[3] - player.bounds[1];
            if (Game.overlaps(x1, y1, w1, h1, x2, y2, w2, h2)) {
                return true;
            }
        }
        return false;
    }

}
