package unnamed;

import java.io.IOException;

/**
 * Implements GameConstants, whose FOOT_OFFSET, FALL_PROBE, FALL_MIN and FALL_MAX drive the fall
 * checks in changeStateTo.
 */
public final class Actor implements GameConstants {

	/**
	 * Selects the behaviour in configure, act, render, onHit, canCollide and the other type
	 * switches. 0 marks an empty slot that act and render skip.
	 */
	int type;

	/**
	 * Index of this actor in GameWorld.entities. The constructor stores it after reset, and reset
	 * never touches it, so it survives every later init.
	 */
	int slot;
	/**
	 * Set by load from the first little-endian short of each record.
	 */
	int entityKey;
	/**
	 * Bit field. Bits 0 to 2 go to the sprite calls, and bit 0 mirrors the facing. 8 stops act and
	 * 16 stops render; both together make isDisabled true. 0x20 lets the actor take part in
	 * collisions. 0x40 holds an animation on its last frame, and 0x80 then marks it finished.
	 * 0x400 asks a unit for a one-time ground check. 0x8000 makes isBlocked return false and skips
	 * the turn bookkeeping.
	 */
	int flags;
	/**
	 * One bit per type of the other actor, tested by canCollide: 1 type 8, 2 live units, 4 type 2,
	 * 8 types 14 and 31, 16 type 19, 32 type 15, 64 type 16, 128 type 10, 256 type 18, 512 units
	 * in mode 15, 1024 type 29. For example, 1443 is 1024 + 256 + 128 + 32 + 2 + 1.
	 */
	private int collisionMask;
	/**
	 * Position in 16.16: posX >> 16 is the whole-unit column used for drawing, bounds and tile
	 * tests, and 65536 is one unit. posY grows downward, since gravity adds to velY.
	 */
	int posX;
	int posY;
	/**
	 * Layer from drawLayerFor; reset sets it to 1. act raises a sunk projectile to 6, and the mode
	 * 17 and mode 14 entries change it for units.
	 */
	int drawLayer;
	/**
	 * Millisecond stamp from GameCanvas.elapsedMs for most types. Type 13 uses it as a tick
	 * counter that ends the label at 50, and type 16 stores a time set in the future.
	 */
	long lastTime;
	/**
	 * Per-type bytes. For units (32 entries): 0 is the planner state, 1 its argument, 2 the ticks
	 * spent in the current mode, 3 the team, 5 the facing (1 or -1), 9 whether the shot went off,
	 * 12 whether the planner is off (1) or on (0), and 16 the selected weapon (-1 for none).
	 */
	byte[] attributes;
	/**
	 * Short tick counters. For projectiles and type 19, timers[0] counts ticks alive. For idle
	 * units, timers[0] is a random wait and timers[1] counts toward it.
	 */
	private short[] timers;
	/**
	 * Per-type ints. For units: 0 and 1 are the step target from tryStep, 2 is a Y stored on
	 * entering modes 9 and 12, 3 and 4 are the teleport target, 5 is the aim angle (0..65536 for
	 * 0..180 degrees), 7 is the jetpack budget, 8 is the frame of the last coarse aim change and 9
	 * is pending damage.
	 */
	int[] stats;
	private int preparedFrame;

	/** The bounds of this sprite on each axis */
	byte[] bounds;

	/**
	 * State of the unit mode machine, changed through changeStateTo; type 16 uses it as a 0..2
	 * phase through setMineMode. reset leaves it alone, and a unit in mode 15 never leaves it.
	 */
	byte mode;

	/**
	 * Projectile variety for type 2, and also 6 for types 14 and 31 and 8 for type 19. It doubles
	 * as the Client.weaponStats row in applyGravity, the wind step and explodeAt. reset keeps it,
	 * so callers set it before init.
	 */
	private byte kind;

	/**
	 * Units start at 100, at 1 in game mode 3, or at the byte read by load. Type 15 loses onHit
	 * damage down to 0 and then explodes, and any hit removes types 18 and 10. Unit damage first
	 * goes to stats[9] through addPendingDamage.
	 */
	int health;
	/**
	 * Tick countdown of mode 5: the weapon fires whenever it is divisible by 5, and the burst ends
	 * at 0.
	 */
	private int fireCountdown;

	/**
	 * Set when a kind 5 shot passes through a unit or a type 15 actor; canCollide then lets later
	 * kind 5 shots ignore that actor.
	 */
	boolean pierced;

	boolean knockedBack;

	/**
	 * Charge level in 16.16, on the 5..100 scale that fireWeapon divides by 100 to scale the
	 * launch speed. Entering mode 4 or 5 sets it to 5.0, entering mode 3 sets it to 0, and
	 * updateActions adds 5.0 per tick.
	 */
	private static int shotPower;

	/**
	 * Target point for weapons 19, 23 and 29 and for the homing kind 17, in whole units.
	 * pickDestination holds 16.16 values here while it searches.
	 */
	static int targetPointX;
	static int targetPointY;

	/**
	 * When set, tryMoveTo copies the current unit's position to it, and handleInput switches its
	 * action between attributes[0] and attributes[1] when the facing flips.
	 */
	static Actor attachedSprite;

	static Actor turnUnit;
	/**
	 * Type 4 actor that shows the chosen point. Every place that creates one first releases the
	 * previous one, or creates it only after a release.
	 */
	static Actor targetMarker;
	/**
	 * True while a point is being chosen for weapons 19, 23 or 29. renderUnit then draws a cursor
	 * at the camera centre, and for weapon 29 handleInput stops moving the aim.
	 */
	static boolean pickingTarget;

	/**
	 * Number of effects of the current weapon 19 volley already spawned.
	 */
	private static int volleyCount;
	/**
	 * Direction of the volley (1 or -1), also used by projectileFrame to mirror kind 4 and by
	 * renderUnit to flip the cursor.
	 */
	static int targetSide;

	/**
	 * Control bits shared by all units. 1 and 2 walk toward facing -1 and 1, and 4 and 8 start
	 * jumps. 0x10 fires, and 0x20 stops charging, tunnelling or the jetpack. 0x40 and 0x80 raise
	 * and lower the aim, and 0x200 is a dialog press. readInput or the planner fills them, and
	 * handleInput consumes them.
	 */
	static int inputBits;

	/**
	 * Stamp from GameCanvas.elapsedMs, set by startTeleport and again when action 49 starts;
	 * updateTeleport measures 2.5 s and 3.5 s from it.
	 */
	private static long teleportStartTime;

	/**
	 * Damage of the last long fall (1 to 30), computed on landing and applied by act in mode 8.
	 */
	static int fallDamage;
	/**
	 * posY when a real fall began in mode 7; the landing entry measures the drop from it.
	 */
	private static int fallStartY;
	/**
	 * Index into Client.animations, kept within 0..13 by setAnimationSet.
	 */
	int animationSet;
	/**
	 * Action within the animation set. -1 means frameIndex is a frame number rather than a
	 * position in an action.
	 */
	int action;
	/**
	 * Frame position within action, or the frame number when action is -1. Projectiles and types
	 * 14 and 31 write it directly.
	 */
	private int frameIndex;
	/**
	 * Ticks left on the current frame, reloaded from getAnimFrameDuration. 0 right after setAction
	 * means a frame with no duration, which act treats as held.
	 */
	private int frameTicksLeft;
	/**
	 * Best shot found so far by the weapon scan. It holds the route to walk, the facing, the angle
	 * and the strength for states 34 to 36.
	 */
	private SearchNode plan;
	/**
	 * Weapon the planner has committed to, or -1. While set, the scan evaluates only that weapon.
	 */
	private int plannedWeapon;
	private static int plannerStep;
	/**
	 * Depth of commandStack, pushed by recordCommand and popped by callers after each search
	 * branch.
	 */
	private static int commandCount;
	/**
	 * 64 rows of (cell x, cell y, command) describing the moves from the start to the cell being
	 * searched. initPlannerTables allocates it.
	 */
	private static short[][] commandStack = null;

	/**
	 * Number of cells in visitedCells. searchPath stops at 1008.
	 */
	private static int visitedCount;
	/**
	 * Cells already walked in this search, checked linearly by isMarked.
	 */
	private static short[][] visitedCells;

	/**
	 * Index of the next record within the route being followed.
	 */
	private static int pathRecordIndex;
	/**
	 * Command being executed on the route: ±1 walk, ±2 and ±3 jump, 4 drop, 0 none.
	 */
	private static int routeStep;

	/**
	 * Cell of the route end, in 16.16 with whole values. loadNextSegment sets reachedGoal within
	 * one unit of it.
	 */
	private static int goalX;
	private static int goalY;
	/**
	 * Cell where the current record started. Walking gives up if the unit strays more than 3 cells
	 * from it.
	 */
	private static int recordCellX;
	private static int recordCellY;
	/**
	 * Cell of the next record, where a walking step ends.
	 */
	private static int waypointX;

	private static int waypointY;
	/**
	 * Byte offset in pathRecords of the first record of the followed route.
	 */
	private static int routeStart;
	/**
	 * Position on the previous route tick, compared by followRouteStep to count stuck ticks.
	 */
	private static int lastPosX;

	private static int lastPosY;
	/**
	 * Route ticks without movement. act abandons the route and ends the turn above 8.
	 */
	private static int stuckTicks;

	/**
	 * Number of plans started since state 32. A failed route retries only while it is below 1.
	 */
	private static int planAttempts;
	/**
	 * How many blocked ends searchPath waits before trying jumps: 8 after a drop or high cost, 16
	 * after a wall.
	 */
	private static int jumpInterval;

	/**
	 * Blocked ends since the last jump attempt, shared by the whole recursion.
	 */
	private static int jumpCounter;
	/**
	 * Number of routes in routeTable, at most 128.
	 */
	private static int routeCount;

	/**
	 * Set when loadNextSegment finds the unit at the goal cell.
	 */
	private static boolean reachedGoal;

	/**
	 * Keeps followRouteStep from pressing the jump key twice for one jump command.
	 */
	private static boolean jumpIssued;

	/**
	 * Records used in pathRecords, terminators included, at most 2048.
	 */
	private static int pathRecordCount;
	/**
	 * Three shorts per route: end cell x, end cell y, and byte offset of its first record in
	 * pathRecords.
	 */
	private static short[] routeTable;

	/**
	 * 2048 records of 5 bytes each (10240).
	 */
	private static byte[] pathRecords;

	/**
	 * Limit on the rows searchPath scans downward for a drop. State 33 sets 100 and the planner
	 * set-up sets 0.
	 */
	private static int maxDrop;
	/**
	 * Cells searched since the last storeSegment; every 16th cell becomes a route end.
	 */
	private static int cellsSinceStore;
	/**
	 * Velocity in 16.16 units per tick, applied by sweepTarget, moveAndWrap and the mode 14 fall.
	 * reset leaves velX and velY as they were.
	 */
	int velX;

	private int velY;
	/**
	 * Mass in 16.16. nudge divides impulses by it, applyGravity scales the pull by it, and
	 * resolveCollision weighs pushes by it.
	 */
	private int mass;
	/**
	 * Factor in 16.16 applied to the velocity along the surface on each bounce; 0 for type 14
	 * removes it.
	 */
	private int friction;
	/**
	 * Fraction of speed kept and reversed on a bounce (bounceX for side hits, bounceY for floor
	 * and ceiling hits).
	 */
	private int bounceX;
	private int bounceY;
	/**
	 * When true, bounceOff always reflects. When false, side hits first try to slip past a
	 * one-unit step. reset sets it true, and units turn it off in configure.
	 */
	boolean plainRebound;

	/**
	 * bounds is allocated once here, because reset only writes into it.
	 */
	public Actor(int slot) {
		bounds = new byte[4];
		reset();
		this.slot = slot;
	}
	/**
	 * Clears type, position, arrays and animation but leaves mode, kind, velX, velY, health and
	 * pierced. spawnProjectile relies on this: it sets kind and velocity first, and configure
	 * reads them after the reset in init.
	 */
	public final void reset() {
		type = 0;
		flags = 0;
		collisionMask = 0;
		posX = 0;
		posY = 0;
		drawLayer = 1;
		lastTime = 0L;
		stats = null;
		timers = null;
		attributes = null;
		animationSet = 0;
		action = -1;
		frameIndex = 0;
		frameTicksLeft = 0;
		preparedFrame = -1;
		// Action -1 means frameIndex is used directly as the frame number.
		plainRebound = true;
	}
	/**
	 * The byte cast keeps only the low 8 bits of newType, so ids above 127 become negative and
	 * match no case.
	 */
	public final void init(int newType, int x, int y) {
		reset();
		type = (byte) newType;
		posX = x;
		posY = y;
		configure();
	}

	/**
	 * Runs two passes over type. The first sets mass, friction, bounce factors, the collision bit
	 * 0x20 and collisionMask; the second allocates arrays and picks the animation. The defaults
	 * before the switch are mass 1.0, friction 0.5, bounceX about 0.667 and bounceY about 0.333.
	 */
	public final void configure() {
		mass = 65536;
		friction = 32768;
		bounceX = 43690;
		bounceY = 21845;
		switch (type) {
		case 1:
			mass = 65536;
			flags |= 32;
			friction = 52428;
			// Units in modes 13 to 15 collide only with type 8. Others also hit type 10 (128) and
			// type 29 (1024): 1153 is 1024 + 128 + 1.
			if (mode != 15 && mode != 14 && mode != 13) {
				collisionMask |= 1153;
			} else {
				collisionMask |= 1;
			}
			break;

		case 2:
			mass = 65536;
			flags |= 32;
			switch (kind) {
			// 1186 is 1024 + 128 + 32 + 2. Without bit 1, a kind 5 shot passes through type 8, and
			// act carves the terrain along its path.
			case 5:
				collisionMask = 1186;
				break;

			case 7:
				bounceX = 65536;
				bounceY = 52428;
				collisionMask |= 1443;
				break;

			case 20:
			// Kinds 20 and 21 fall through to default, so they also get collisionMask 1443 after
			// setting their bounce values.
			case 21:
				bounceX = 65536;
				bounceY = 65536;

			default:
				collisionMask = 1443;
				break;
			}
			// Every type 2 actor also collides with type 18 (bit 256), added after the
			// kind-specific mask.
			collisionMask |= 256;
			break;

		case 8:
			// Flags 56 is 8 + 16 + 32: act and render skip this actor, but it still collides. Mask
			// 1790 has every bit but 1 and 256.
			flags |= 56;
			collisionMask |= 1790;
			break;

		// A bounceY of 0.25 makes type 10 barely rebound on landing, and mask 1 limits it to type
		// 8.
		case 10:
			bounceY = 16384;
			flags |= 32;
			collisionMask = 1;
			break;

		// Friction 0 removes the speed along a surface on each bounce, while bounceX 1.0 reverses
		// the horizontal speed in full.
		case 14:
			mass = 65536;
			flags |= 32;
			bounceX = 65536;
			bounceY = 49152;
			friction = 0;
			collisionMask |= 1;
			break;

		// Mask 3: type 8 and live units only.
		case 15:
			collisionMask = 3;
			break;

		case 16:
			collisionMask |= 1;
			break;

		case 18:
			flags |= 32;
			break;

		case 19:
			bounceY = 16384;
			flags |= 32;
			collisionMask |= 3;
			break;

		case 29:
			flags |= 32;
			collisionMask |= 7;
			break;

		case 31:
			mass = 65536;
			flags |= 32;
			collisionMask |= 1443;
			break;
		}
		switch (type) {
		case 10:
			// stats[0] later holds the pickup id read by interact (negative for the health bonus).
			// The return skips the shared updateShape at the end.
			stats = new int[2];
			drawLayer = drawLayerFor(type);
			return;

		// Flag 0x40 holds the last frame; act releases a type 5 once isIdle reports that frame
		// done.
		case 5:
			attributes = new byte[2];
			flags |= 64;
			break;

		// attributes[0] picks the label text and stats[0] the number in render. lastTime is a tick
		// count here.
		case 13:
			attributes = new byte[1];
			stats = new int[1];
			lastTime = 0L;
			break;

		// With kind 8, projectileFrame gives frame 22, and timers[0] counts ticks for the fuse
		// check in act. Clearing 0x40 after setAction makes action 1 loop.
		case 19:
			timers = new short[1];
			animationSet = 1;

			setAction(1);

			flags &= ~0x40;

			velX = 0;
			velY = 0;
			kind = 8;
			updateShape();
			timers[0] = 0;
			lastTime = GameCanvas.elapsedMs();
			break;

		case 2:
			attributes = new byte[1];
			timers = new short[1];

			// A kind 5 shot becomes Client.trackedActor with its start point recorded. Any other
			// kind clears tracking and the counter that act uses for kind 5.
			if (kind == 5) {
				animationSet = 3;
				Client.trackedActor = this;

				Client.trackedX = posX;
				Client.trackedY = posY;

			} else {
				animationSet = 1;

				int computed;
				// frameIndex changes only when projectileFrame finds a frame and a velocity has a nonzero
				// integer part. Since >> 16 keeps the sign, any negative component passes, and a
				// positive one must be at least 65536.
				if ((computed = projectileFrame(velX, velY)) != -1 && (velX >> 16 != 0 || velY >> 16 != 0)) {
					frameIndex = computed;
				}
				Client.trackedActor = null;
				Client.effectTicks = 0;
			}
			timers[0] = 0;
			lastTime = GameCanvas.elapsedMs();
			break;

		// Health 1 and the collision bit: any onHit sets health 0 and releases a type 18.
		case 18:
			health = 1;
			flags |= 32;
			animationSet = 4;
			break;

		// Type 16 shows the fixed frame 5 of set 9 and waits in mode 0 until isUnitNearby.
		case 16:
			flags |= 32;

			animationSet = 9;
			action = -1;
			frameIndex = 5;
			flags &= ~0x40;
			attributes = new byte[1];
			attributes[0] = 0;
			mode = 0;
			break;

		// setAction(4) runs before 0x40 is cleared, so the action loops.
		case 15:
			health = 1;
			flags |= 32;
			animationSet = 9;

			setAction(4);
			flags &= ~0x40;
			break;

		// Returns before the shared drawLayerFor and updateShape at the end, so drawLayer keeps its
		// earlier value.
		case 29:
			flags |= 32;
			attributes = new byte[32];
			stats = new int[10];
			setAnimationSet(10);
			return;

		// Units get 32 attribute bytes, 2 timers and 10 stats. attributes[5] -1 is the facing, and
		// stats[5] 32768 aims at 90 degrees.
		case 1:
			attributes = new byte[32];
			timers = new short[2];
			stats = new int[10];

			animationSet = 0;
			mode = 0;
			attributes[5] = -1;
			stats[5] = 32768;

			if (Client.gameMode == 3) {
				health = 1;
			} else {
				health = 100;
			}
			// setTeam(-1) takes the team from slot parity; it must run before the attributes[3]
			// test below.
			setTeam(-1);
			setAction(3);

			updateShape();
			attributes[21] = 0;
			fallDamage = 0;
			plainRebound = false;

			// commandCount is static and shared by all units, so each new unit clears the planner
			// stack.
			commandCount = 0;

			for (int index = 23; index <= 26; index++) {
				attributes[index] = 0;
			}

			if (attributes[3] == 0) {
				GameWorld.triggerOverlays(this, posX, posY);
			}
			break;

		// attributes[0] copies Client.player's facing, so Client.player must exist with its
		// attributes allocated.
		case 14:
		case 31:
			if (type == 14) {
				attributes = new byte[32];
				stats = new int[10];
			} else {
				stats = new int[10];
				stats[5] = 65536;
				attributes = new byte[32];
			}
			animationSet = 1;
			action = -1;
			attributes[0] = Client.player.attributes[5];
			if (type == 14) {
				if (attributes[0] == 1) {
					frameIndex = 44 + (Client.frameCounter % 3);
				} else {
					frameIndex = 41 + (Client.frameCounter % 3);
				}
				// 196608 / 3 is 65536, so a type 14 starts at 1.0 per tick in its facing.
				velX = (attributes[0] * 196608) / 3;
				velY = 0;
				kind = 6;
				Client.effectSpawned = true;
			} else {
				kind = 6;
			}
			updateShape();
			lastTime = GameCanvas.elapsedMs();
			break;
		}
		// Types that get here receive their draw layer and bounds; types 10 and 29 returned
		// earlier.
		drawLayer = drawLayerFor(type);
		updateShape();
	}
	/**
	 * bounds holds [left, top, right, bottom] offsets in whole units from (posX >> 16, posY >>
	 * 16). Overlap tests build the box as x + bounds[0], with width bounds[2] - bounds[0]. Units
	 * and types 14 and 19 use a fixed box 4 wide and 9 tall that ends 4 units above the position.
	 */
	final void updateShape() {
		switch (type) {
			case 1:
				bounds[0] = -2;
				bounds[2] = 2;
				bounds[1] = -13;
				bounds[3] = -4;
				break;

			case 14:
			case 19:
				bounds[0] = -2;
				bounds[2] = 2;
				bounds[1] = -13;
				bounds[3] = -4;
				break;

			case 2:
			// Kinds 3, 18 and 7 get a fixed 4 by 4 box centred on the position.
			if ((kind == 3) || (kind == 18) || (kind == 7)) {
				bounds[0] = -2;
				bounds[2] = 2;
				bounds[1] = -2;
				bounds[3] = 2;
				break;
			}
			// other kinds take their bounds from the animation frame

			default:
			MapRegion sequence = Client.animations[animationSet];
			int frame;
			if (action >= 0) {
				frame = sequence.getAnimFrameId(action, frameIndex);
			} else {
				frame = frameIndex;
			}
			// preparedFrame caches the last frame prepared, so the frame setup runs only when the frame
			// changes. reset() sets preparedFrame to -1 so the first call always prepares. A frame of -1
			// leaves the bounds as they were.
			if ((frame == preparedFrame) || (frame == -1)) {
				break;
			}
			preparedFrame = frame;
			// getFrameBounds writes into the shared Client.frameBounds, which is copied at once,
			// before another call can overwrite it.
			sequence.getFrameBounds(frame, 0, flags);

			for (int index = 0; index < 4; index++) {
				bounds[index] = (byte) Client.frameBounds[index];
			}
		}
	}
	/**
	 * Labels only types 1, 29 and 15 with their slot; other types return an empty string.
	 */
	public final String toString() {
		switch (type) {
		case 1:
			return "Worm " + slot;

		case 29:
			return "Shaolin " + slot;

		case 15:
			return "Barrel " + slot;
		}
		return "";
	}
	/**
	 * Must follow init with the same type, because it writes into attributes that configure
	 * allocated. Each record starts with entityKey as a little-endian short, then type-specific
	 * bytes; tile coordinates are shifted by GameWorld.offsetLeft and offsetTop and turned into
	 * 16.16 with << 16.
	 */
	public final void load(PackedResourceStream in, int newType) throws IOException {
		entityKey = in.readLEShort();
		switch (newType) {
			case 1:
			// A first byte of 0 sets flags 8 and 16, which hides the unit, stops act and makes
			// isDisabled true. A nonzero second byte drops the unit onto the ground below its tile
			// through scanGround.
			int flag = in.read() & 0xff;
			if (flag == 0) {
				flags |= 24;
			}
			flag = in.read() & 0xff;

			attributes[11] = (byte) in.read();
			byte team = (byte) in.read();
			int dir = in.read() & 0xff;

			int tileX = in.readLEShort() + GameWorld.offsetLeft;
			int tileY = in.readLEShort() + GameWorld.offsetTop;
			if (flag != 0) {
				tileY = scanGround(tileX, tileY, false);
			}
			moveTo(tileX << 16, tileY << 16);
			attributes[3] = team;
			// attributes[3] comes straight from the stream and indexes Client.unitCounts, so it must be a
			// valid team index. attributes must already be allocated, as configure does for types
			// 1 and 29.
			Client.unitCounts[attributes[3]]++;
			if (dir == 1) {
				setFacing(1);
			} else {
				setFacing(-1);
			}
			// Team 0 keeps attributes[12] 1. Any other team gets 0 and the planner tables, so act
			// drives it through the planner.
			if (attributes[3] != 0) {
				attributes[12] = 0;
				initPlannerTables();
			} else {
				attributes[12] = 1;
			}
			health = attributes[11];
			type = newType;
			break;

			case 15:
			GameWorld.barrelCount++;
			if (GameWorld.firstBarrel == -1) {
				GameWorld.firstBarrel = slot;
			}
			// Type 15 falls through after counting itself in barrelCount/firstBarrel. The byte read into type only
			// advances the stream, because type is set to newType right after.
			case 16:
			type = in.read() & 0xff;
			tileX = in.readLEShort() + GameWorld.offsetLeft;
			tileY = in.readLEShort() + GameWorld.offsetTop;
			type = newType;
			updateShape();
			// updateShape runs before the move so the bounds match the frame. The Y comes from
			// scanGround, the last open row above ground.
			moveTo(tileX << 16, scanGround(tileX, tileY, false) << 16);
			if (newType == 16) {
				if (GameWorld.firstMine == -1) {
					GameWorld.firstMine = slot;
				}
				GameWorld.mineCount++;
			} else if (newType == 15) {
				GameWorld.markFootprint(this, (byte)1);
			}
			break;

			// The second byte chooses the action in animation set 3. Clearing 0x40 makes it loop,
			// and the position is used as read, without a ground search.
			case 5:
			flag = in.read() & 0xff;
			if (flag == 0) {
				flags |= 24;
			}
			flag = in.read() & 0xff;

			setAnimationSet(3);
			setAction(flag);
			flags &= ~0x40;
			posX = (in.readLEShort() + GameWorld.offsetLeft) << 16;
			posY = (in.readLEShort() + GameWorld.offsetTop) << 16;
			break;

			case 18:
			health = (byte) in.read();
			tileX = in.readLEShort() + GameWorld.offsetLeft;
			tileY = in.readLEShort() + GameWorld.offsetTop;
			updateShape();
			moveTo(tileX << 16, tileY << 16);
			break;

			// attributes[1] is the resting action replayed by updateState and after hits. A first
			// byte of 0 hides the actor with flags 24 instead of starting it. A later byte of 1
			// sets flag bit 0, mirroring the sprite.
			case 29:
			flag = in.read() & 0xff;

			attributes[1] = (byte) in.read();
			setAnimationSet(10);
			if (flag == 0) {
				flags |= 24;
			} else {
				setAction(attributes[1]);
				flags &= ~0x40;
			}
			attributes[11] = (byte) in.read();
			if ((in.read() & 0xff) == 1) {
				flags |= 1;
			}
			team = (byte) in.read();

			tileX = in.readLEShort() + GameWorld.offsetLeft;
			tileY = in.readLEShort() + GameWorld.offsetTop;
			moveTo(tileX << 16, scanGround(tileX, tileY, false) << 16);
			updateShape();
			health = attributes[11];
			type = newType;
			attributes[3] = team;
			Client.unitCounts[attributes[3]]++;
			break;
		}
		// Recomputed because the type and the unit mode may have changed during the load.
		drawLayer = drawLayerFor(type);
	}

	/**
	 * Worms go through tryMoveTo, which may refuse the move; other types always succeed.
	 */
	public final boolean moveTo(int x, int y) {
		if (type == 1) {
			return tryMoveTo(x, y);
		}
		posX = x;
		posY = y;
		return true;
	}
	public final void setAnimationSet(int index) {
		// Only 0 to 13 are accepted; other values leave animationSet unchanged, since animationSet indexes
		// Client.animations.
		if (index >= 14 || index < 0) {
			return;
		}
		animationSet = index;
	}
	/**
	 * Walking down stops at the first blocked row (isBlocked) for worms, or the first row not open below (isOpenBelow) for others, and
	 * returns the row above it, bounded by mapHeight. Walking up stops at row 17 for worms and 0
	 * for others, and returns that row itself.
	 */
	public final int scanGround(int x, int y, boolean up) {
		// Example, walking down for a non-unit type from row 10: if isOpenBelow holds at rows 10
		// to 12 and fails at 13, offset stops at 3 and 12 is returned.
		int offset = 0;
		if (up) {
			switch (type) {
			case 1:
				while (isBlocked(x << 16, y + offset << 16) && y + offset > 17) {
					offset--;
				}
				break;

			default:
				while (!GameWorld.isOpenBelow(x, y + offset) && y + offset > 0) {
					offset--;
				}
				break;
			}
			return y + offset;
		}
		switch (type) {
		case 1:
			while (!isBlocked(x << 16, y + offset << 16) && y + offset < GameWorld.mapHeight) {
				offset++;
			}
			break;

		default:
			while (GameWorld.isOpenBelow(x, y + offset) && y + offset < GameWorld.mapHeight) {
				offset++;
			}
			break;
		}
		return y + offset - 1;
	}

	/**
	 * Returns the draw layer by type: worms get 2, or 6 in modes 14 and 17; types without a
	 * case get 1.
	 */
	private int drawLayerFor(int typeId) {
		switch (typeId) {
			case 1:
			if ((mode != 14) && (mode != 17)) {
				return 2;
			} else {
				return 6;
			}

			// Projectiles and type 5 sprites draw at layer 5 and type 16 at 4, above units at 2.
			case 2:
			return 5;

			case 5:
			return 5;

			case 6:
			case 9:
			case 11:
			return 6;

			case 16:
			return 4;
		}
		return 1;
	}
	/**
	 * Column 0 of Client.weaponProjectile maps a weapon id to the Client.weaponStats row of its
	 * projectile.
	 */
	private static int projectileOf(int weapon) {
		return Client.weaponProjectile[weapon][0];
	}
	/**
	 * True for ids 0 to 9 and 29, false for every other id, negatives included.
	 */
	static boolean isSimpleKind(int id) {
		switch (id) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 29:
			return true;
		}
		return false;
	}
    private static final int UNIT = 1 << 16;
    private static final int REST_THRESHOLD = 39321;  // about 0.6 in 16.16 fixed point


    /**
     * Per-frame tick: advances movement and collisions, runs the animation
     * and the state machine. Does nothing for type 0 or while flag bit 3 is set.
     */
    final void act() {
        if (type != 0 && (flags & 8) == 0) {
            // Types 20 and 21 skip the physics pass but still run the animation step and the type
            // switch below.
            if (type != 20 && type != 21) {
                Actor a = this;
                switch (type) {
                    case 1: {
                        // Mode 14 moves straight by velY through tryMoveTo, with no gravity and no
                        // sweep against other actors. tryMoveTo removes the unit once it passes
                        // mapHeight.
                        if (a.mode == 14) {
                            a.tryMoveTo(a.posX, a.posY + a.velY);
                            break;
                        }
                        // explodeAt gets a point 11 pixels above the position, with 13 in mode 18
                        // from frame 5 on and 24 in mode 20.
                        if (a.mode == 18 && a.frameIndex >= 5 || a.mode == 20) {
                            int delta = 13;
                            if (a.mode == 20) {
                                delta = 24;
                            }
                            a.explodeAt(a.posX >> 16, (a.posY >> 16) - 11, delta);
                        }
                        // Only the listed airborne and knocked modes get gravity and the swept
                        // move. Standing and walking units move through advance and tryStep
                        // instead.
                        if (a.mode != 7 && a.mode != 11 && a.mode != 25 && a.mode != 12 && a.mode != 23
                                && a.mode != 10 && a.mode != 18 && a.mode != 20 && a.mode != 15) {
                            break;
                        }
                        a.applyGravity();
                        int[] args = new int[1];
                        Actor target = a.sweepTarget(args);
                        // A unit in mode 18 still moves through sweepTarget but does not react to
                        // what it meets.
                        if (a.mode != 18 && target != null) {
                            a.interact(target, args[0]);
                        }
                        break;
                    }
                    case 2: {
                        // Below limitY a projectile keeps moving by its velocity alone, with no
                        // gravity, wind or collisions.
                        if (a.posY >> 16 > GameWorld.limitY) {
                            a.moveTo(a.posX, a.posY + a.velY);
                            a.drawLayer = 6;
                            break;
                        }
                        if (a.kind == 5) {
                            // A kind 5 shot first waits 12 ticks while effectLevel rises 0, 0, 0,
                            // 0, 1 and so on up to 2, as effectTicks counts 0 to 11.
                            if (Client.effectTicks < 12) {
                                Client.effectLevel = Client.effectTicks / 4;
                                Client.effectTicks++;
                                break;
                            }
                            // carve the path of the shot into the terrain
                            int heading;
                            // Heading in degrees from angleOf, with negative results moved into
                            // 0..359. steps is half the speed in whole units, so the 2-unit
                            // strides cover one tick of travel: speed 10 gives 5 strides.
                            if ((heading = Client.angleOf(a.velX >> 16, a.velY >> 16)) < 0) {
                                heading = 360 - Math.abs(heading);
                            }
                            int steps = Client.magnitude(a.velX >> 16, a.velY >> 16) / 2;
                            int x = a.posX;
                            int y = a.posY;
                            int stepX = 2 * Client.sin(heading);
                            int stepY = 2 * Client.cos(heading);
                            for (int step = 0; step < steps; step++) {
                                // The brush runs only where terrain is present, with the potency
                                // from row 5, column 2 of Client.weaponStats.
                                if (GameWorld.getCollisionAt(x >> 16, y >> 16) != 0) {
                                    GameWorld.applyBrush(x >> 16, y >> 16, Client.weaponStats[5][2]);
                                }
                                x += stepX;
                                y += stepY;
                            }
                        }
                        a.applyGravity();
                        // Wind adds Client.wind times column 5 of the kind's weaponStats row to
                        // velX every tick, both in 16.16.
                        if (a.type == 2) {
                            a.velX += (int) ((long) Client.weaponStats[a.kind][5] * Client.wind >> 16);
                        }
                        // Kind 17 starts homing 500 ms after it was spawned. pullX and pullY form
                        // a vector of length about 1.0 from the shot toward the target point,
                        // added to the velocity each tick.
                        if (a.kind == 17 && GameCanvas.elapsedMs() - a.lastTime >= 500L) {
                            // steer towards the target point
                            long scaleX = 65536L;
                            long scaleY = 65536L;
                            int distance = Client.hypot(a.posX - (targetPointX << 16), a.posY - (targetPointY << 16));
                            long pullX = scaleX * ((targetPointX << 16) - a.posX) / distance;
                            long pullY = scaleY * ((targetPointY << 16) - a.posY) / distance;
                            a.velX = (int) (a.velX + pullX);
                            a.velY = (int) (a.velY + pullY);
                            int maxSpeed = Client.speedOf(29);
                            int xSpeed = a.velX;
                            int ySpeed = a.velY;
                            // When one axis exceeds speedOf(29), that axis is clamped and the
                            // other is scaled by the same ratio, keeping the direction. Velocity
                            // (8.0, 4.0) with a limit of 6.0 becomes (6.0, 3.0).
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
                        // When sweepTarget returns a hit it has already moved the shot to the
                        // contact point; args[0] carries the side of contact.
                        if ((hit = a.sweepTarget(args)) != null) {
                            // A kind 5 shot does not stop. It marks units, type 29 and type 15 as
                            // pierced, applies its kind 5 explosion through interact and keeps
                            // moving by its full velocity.
                            if (a.kind == 5) {
                                if (hit.type == 1 || hit.type == 29 || hit.type == 15) {
                                    if (a.kind == 5) {
                                        hit.pierced = true;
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
                        // These types ignore contacts with kind 5 shots.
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
            // Animation step, only when an action is set. A frame with no duration, or a held
            // animation that has finished (0x40 and 0x80 both set), just refreshes the shape.
            if (action >= 0) {
                if (self.frameTicksLeft == 0 || (self.flags & 192) == 192) {
                    self.updateShape();
                } else {
                    self.flags &= -129;
                    self.frameTicksLeft--;
                    // When the count runs out, the frame advances. Past the end, a held animation
                    // (0x40) stays on its last frame and sets 0x80, which isIdle reads as
                    // finished; others wrap to frame 0.
                    if (self.frameTicksLeft <= 0) {
                        MapRegion sequence = Client.animations[self.animationSet];
                        self.frameIndex++;
                        if (self.frameIndex >= sequence.getAnimFrameCount(self.action)) {
                            if ((self.flags & 64) != 0) {
                                self.frameIndex--;
                                self.flags |= 128;
                            } else {
                                self.frameIndex = 0;
                            }
                        }
                        self.updateShape();
                        // The duration is read after any wrap, so each frame lasts its own count:
                        // durations 2 and 3 show frame 0 for 2 ticks and frame 1 for 3.
                        self.frameTicksLeft = sequence.getAnimFrameDuration(self.action, self.frameIndex);
                    }
                }
            }
            switch (type) {
                case 1: {
                    Actor player = this;
                    // Flag 0x400 is handled once and then cleared. Outside the listed modes, if
                    // isBlocked one pixel below is false, it sends the player to mode 7, or to
                    // mode 23 when attributes[14] is set.
                    if ((flags & 0x400) != 0 && player.mode != 18 && player.mode != 20) {
                        if (!player.isBlocked(player.posX, player.posY + 65536) && player.mode != 11 && player.mode != 25) {
                            if (player.attributes[14] == 0) {
                                player.changeStateTo((byte) 7);
                            } else {
                                player.changeStateTo((byte) 23);
                            }
                        }
                        player.flags &= -1025;
                    }
                    // The planner runs only for the unit that is both Client.player and in
                    // Client.playerSlot, with attributes[12] 0, and only in game state 2.
                    // attributes[0] is its state as set by setState.
                    if (player == Client.player && player.slot == Client.playerSlot && player.attributes[12] == 0) {
                        if (Client.gameState == 2) {
                            switch (player.attributes[0]) {
                                case 33: {
                                    // plannerStep drives a planner spread over many ticks. 0 means
                                    // set-up: clear the tables, store the start point and search
                                    // paths both ways. After that, plannerStep - 1 is the weapon
                                    // index evaluated next. Set-up takes a tick of its own.
                                    if (plannerStep == 0) {
                                        int x = player.posX;
                                        int y = player.posY;
                                        maxDrop = 0;
                                        visitedCount = 0;
                                        commandCount = 0;
                                        cellsSinceStore = 0;
                                        routeCount = 0;
                                        pathRecordCount = 0;
                                        // routeTable holds three shorts per spawn point, with x
                                        // first and y second. Its 384 entries allow at most 128
                                        // points, so routeCount must stay within that. Both tables
                                        // are wiped here before the paths are searched again.
                                        for (int i = 0; i < 384; i++) {
                                            routeTable[i] = 0;
                                        }
                                        for (int i = 0; i < 10240; i++) {
                                            pathRecords[i] = 0;
                                        }
                                        // Paths are searched in both directions (1 and -1) only
                                        // when the player is not moving diagonally and isBlocked one pixel below
                                        // holds.
                                        if (!player.isMovingDiagonally() && (player.attributes[0] == 33 || player.mode == 1 || player.mode == 35)
                                                && player.isBlocked(x, y + 65536)) {
                                            // With commandCount 0, the first stored route holds
                                            // only a terminator at the start cell, so route 0 is
                                            // the start cell; startPath enters the target state at
                                            // once for it.
                                            storeSegment(x >> 16, y >> 16);
                                            // The start cell's penalty is the first search limit.
                                            // searchPath passes each reached cell's own penalty
                                            // on, so a walked route never enters a cell costlier
                                            // than the one before.
                                            int penalty = player.penaltyAt(x, y);
                                            player.searchPath(x, y, 1, penalty, false);
                                            player.searchPath(x, y, -1, penalty, false);
                                        }
                                        plannerStep++;
                                        break;
                                    }
                                    // evaluate one weapon every fourth tick
                                    if (Client.frameCounter % 4 == 0) {
                                        if (plannerStep - 1 < 30) {
                                            byte weapon = (byte) (plannerStep - 1);
                                            // The weapon is tried only if no weapon is locked in
                                            // (plannedWeapon -1) or it is that weapon, and the inventory
                                            // entry for attributes[3] is nonzero.
                                            if ((player.plannedWeapon == -1 || player.plannedWeapon == weapon)
                                                    && Client.weaponStock[player.attributes[3]][weapon] != 0) {
                                                switch (weapon) {
                                                    case 0:
                                                    case 1:
                                                    case 2:
                                                    case 3:
                                                    case 4: {
                                                        // Weapon 0 tries powers 0.5 to 3.0 in steps of 0.5;
                                                        // weapons 1 to 4 try only 1.5. These 16.16 powers
                                                        // become flight times below.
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
                                                        int windDrift = (int) ((long) Client.wind * Client.weaponStats[projectile][5] >> 16);
                                                        int gravityBase = (int) (32768L * Client.weaponStats[projectile][4] >> 16);
                                                        // Gravity is half the projectile's stat 4 (32768 is
                                                        // 0.5), scaled by mass; all values are 16.16.
                                                        int gravity = (int) ((long) player.mass * gravityBase >> 16);
                                                        SearchNode best = player.plan;
                                                        int found = 0;
                                                        for (int index = GameWorld.firstEntity; index < GameWorld.firstEntity + GameWorld.entityCount; index++) {
                                                            Actor enemy;
                                                            if (GameWorld.entityActive[index] == 1 && (enemy = GameWorld.entities[index]) != null
                                                                    && enemy.type == 1
                                                                    && areEnemies(enemy.attributes[3], player.attributes[3])
                                                                    && !enemy.isDisabled()) {
                                                                int aimX = enemy.posX;
                                                                int aimY = enemy.getCenterY();
                                                                // Each route end is a launch point. 557056 (8.5
                                                                // units) raises it to the height getCenterY gives
                                                                // when the unit fires from there.
                                                                for (int spawn = 0; spawn < routeCount; spawn++) {
                                                                    int spawnX = routeTable[spawn * 3] << 16;
                                                                    int spawnY = (routeTable[spawn * 3 + 1] << 16) - 557056;
                                                                    for (int power = minPower; power <= maxPower; power += powerStep) {
                                                                        // frames is power times 20 in whole ticks, so 1.5
                                                                        // gives 30. sum = frames(frames + 1) / 2 weights the
                                                                        // constant wind and gravity, and vx, vy are the
                                                                        // start velocities that reach the aim in frames
                                                                        // ticks. With frames 10, sum 55, no wind and a
                                                                        // 100-unit gap, vx is 10 units per tick.
                                                                        int frames = power * 20 >> 16;
                                                                        int sum = frames * (frames + 1) / 2;
                                                                        int vx = (aimX - spawnX - windDrift * sum) / frames;
                                                                        int vy = (aimY - spawnY - gravity * sum) / frames;
                                                                        SearchNode node = new SearchNode();
                                                                        node.shotVelX = vx;
                                                                        node.shotVelY = vy;
                                                                        // Client.vector is a shared two-element buffer;
                                                                        // both entries are filled right before each vectorLength
                                                                        // call.
                                                                        Client.vector[0] = node.shotVelX;
                                                                        Client.vector[1] = node.shotVelY;
                                                                        int speed = Client.vectorLength(Client.vector);
                                                                        int heading;
                                                                        int turn;
                                                                        int side;
                                                                        // Headings of 32768 and above give side -1 and turn
                                                                        // = 2(heading - 32768); lower ones give side 1 and
                                                                        // turn = 2(32768 - heading). turn then uses the
                                                                        // 0..65536 scale of stats[5]: heading 49152 gives
                                                                        // turn 32768, which is 90 degrees.
                                                                        if ((heading = Client.atan2Angle(Client.vector[0], -Client.vector[1])) >= 32768) {
                                                                            turn = heading - 32768 << 1;
                                                                            side = -1;
                                                                        } else {
                                                                            turn = 32768 - heading << 1;
                                                                            side = 1;
                                                                        }
                                                                        int degrees = turn * 180 >> 16;
                                                                        // strength is the speed as a 16.16 percentage of
                                                                        // speedOf(weapon), the same scale as shotPower,
                                                                        // which state 36 later charges up to it.
                                                                        int strength = (int) (((long) (speed * 100) << 16) / Client.speedOf(weapon));
                                                                        // The velocity is rebuilt from the rounded angle and
                                                                        // the speed, so the trace follows what fireWeapon
                                                                        // would launch at that angle.
                                                                        int dirX = side * Client.sin(degrees);
                                                                        int dirY = Client.cos(degrees);
                                                                        node.direction = side;
                                                                        node.launchAngle = turn;
                                                                        node.launchPower = strength;
                                                                        node.shotVelX = (int) ((long) dirX * speed >> 16);
                                                                        node.shotVelY = (int) ((long) dirY * speed >> 16);
                                                                        SearchNode result;
                                                                        trace: {
                                                                            int nodeStrength;
                                                                            // Only strengths from 5 to 100 (327680 to 6553600)
                                                                            // are traced; that is the range shotPower covers
                                                                            // while charging.
                                                                            if ((nodeStrength = node.launchPower) >= 327680 && nodeStrength <= 6553600) {
                                                                                int launchDegrees = node.launchAngle * 180 >> 16;
                                                                                int sinLaunch = Client.sin(launchDegrees);
                                                                                int cosLaunch = Client.cos(launchDegrees);
                                                                                int offset = getSpawnOffset(weapon);
                                                                                int offsetX = node.direction * (int) ((long) offset * sinLaunch >> 16);
                                                                                int offsetY = (int) ((long) offset * cosLaunch >> 16);
                                                                                int startX = spawnX + offsetX;
                                                                                int startY = spawnY + offsetY;
                                                                                int stepX = node.shotVelX;
                                                                                int stepY = node.shotVelY;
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
                                                                                    // Each tick's move is split into pieces of at most 6
                                                                                    // units, and every point from segment 0 to segments
                                                                                    // is tested. A 20-unit move gives 4 segments and 5
                                                                                    // tested points.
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
                                                                                    stepX += windDrift;
                                                                                    stepY += gravity;
                                                                                    if (GameWorld.isCave && endY <= 12) {
                                                                                        result = null;
                                                                                        break trace;
                                                                                    }
                                                                                }
                                                                                // A shot is accepted when the trace lasted at least
                                                                                // one step and one of three holds: a non-aimed
                                                                                // projectile hit something; an aimed one (column 6
                                                                                // equal to 1) ran its full time; or an aimed one hit
                                                                                // within two ticks of the end.
                                                                                if (step > 0 && (blocked != 0 || aimed != 0)
                                                                                        && (blocked == 0 || aimed == 0 || step >= frames - 2)) {
                                                                                    node.shotWeapon = weapon;
                                                                                    node.enemyHarm = 0;
                                                                                    node.friendlyHarm = 0;
                                                                                    node.shotType = 0;
                                                                                    node.launchX = spawnX;
                                                                                    node.launchY = spawnY;
                                                                                    node.goalX = aimX;
                                                                                    node.goalY = aimY;
                                                                                    node.impactX = endX << 16;
                                                                                    node.impactY = endY << 16;
                                                                                    node.launchPower = nodeStrength;
                                                                                    node.blastRadius = blastSize << 16;
                                                                                    node.minDamage = primaryStat;
                                                                                    node.maxDamage = damage;
                                                                                    // scoreTargets fills enemyHarm and friendlyHarm from
                                                                                    // the units around impactX and impactY.
                                                                                    player.scoreTargets(node, false);
                                                                                    result = node;
                                                                                } else {
                                                                                    result = null;
                                                                                }
                                                                            } else {
                                                                                result = null;
                                                                            }
                                                                        }
                                                                        if (result != null) {
                                                                            result.routeIndex = spawn;
                                                                            // compareTo is SearchNode's own ranking; a negative
                                                                            // result against the current best makes result the
                                                                            // new best.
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
                                                            player.plan = best;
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
                                                        SearchNode best = player.plan;
                                                        // markCollisions and clearCollisions bracket the
                                                        // beam traces of weapons 5 to 8.
                                                        GameWorld.markCollisions();
                                                        for (int index = GameWorld.firstEntity; index < GameWorld.firstEntity + GameWorld.entityCount; index++) {
                                                            Actor enemy;
                                                            if (GameWorld.entityActive[index] == 1 && (enemy = GameWorld.entities[index]) != null
                                                                    && enemy.type == 1
                                                                    && areEnemies(enemy.attributes[3], player.attributes[3])
                                                                    && !enemy.isDisabled()) {
                                                                int aimX = enemy.posX;
                                                                int aimY = enemy.getCenterY();
                                                                for (int spawn = 0; spawn < routeCount; spawn++) {
                                                                    int spawnX = routeTable[spawn * 3] << 16;
                                                                    int spawnY = (routeTable[spawn * 3 + 1] << 16) - 557056;
                                                                    int endX = 0;
                                                                    int endY = 0;
                                                                    int dx = aimX - spawnX;
                                                                    int dy = aimY - spawnY;
                                                                    SearchNode node = new SearchNode();
                                                                    node.shotVelX = dx;
                                                                    node.shotVelY = dy;
                                                                    Client.vector[0] = node.shotVelX;
                                                                    Client.vector[1] = node.shotVelY;
                                                                    Client.vectorLength(Client.vector);
                                                                    int heading;
                                                                    int turn;
                                                                    int side;
                                                                    if ((heading = Client.atan2Angle(Client.vector[0], -Client.vector[1])) >= 32768) {
                                                                        turn = heading - 32768 << 1;
                                                                        side = -1;
                                                                    } else {
                                                                        turn = 32768 - heading << 1;
                                                                        side = 1;
                                                                    }
                                                                    node.launchAngle = turn;
                                                                    node.direction = side;
                                                                    Client.vector[0] = dx;
                                                                    Client.vector[1] = dy;
                                                                    int distance = Client.vectorLength(Client.vector);
                                                                    // 46137344 is 704 units. Targets farther than that
                                                                    // from the route end are not tried, and the beam
                                                                    // loop stops after that many one-unit counts.
                                                                    int maxDistance = 46137344;
                                                                    SearchNode result;
                                                                    if (distance <= maxDistance) {
                                                                        int x = spawnX;
                                                                        int y = spawnY;
                                                                        int degrees = node.launchAngle * 180 >> 16;
                                                                        int speed = Client.speedOf(weapon);
                                                                        int sinShot = Client.sin(degrees);
                                                                        int cosShot = Client.cos(degrees);
                                                                        int stepX = node.direction * (int) ((long) speed * sinShot >> 16);
                                                                        int stepY = (int) ((long) speed * cosShot >> 16);
                                                                        node.shotVelX = stepX;
                                                                        node.shotVelY = stepY;
                                                                        // straight beam until it meets terrain
                                                                        int travelled;
                                                                        // travelled grows by one unit per step whatever the
                                                                        // beam speed, so it counts steps. A value of 0 at
                                                                        // the end means the beam was blocked at its start,
                                                                        // and the shot is dropped.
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
                                                                            node.shotWeapon = weapon;
                                                                            node.enemyHarm = 0;
                                                                            node.friendlyHarm = 0;
                                                                            node.shotType = 1;
                                                                            node.launchX = spawnX;
                                                                            node.launchY = spawnY;
                                                                            node.goalX = aimX;
                                                                            node.goalY = aimY;
                                                                            node.impactX = endX << 16;
                                                                            node.impactY = endY << 16;
                                                                            node.blastRadius = Client.weaponStats[projectileOf(weapon)][3] << 16;
                                                                            node.minDamage = primaryStat;
                                                                            node.maxDamage = damage;
                                                                            player.scoreTargets(node, false);
                                                                            result = node;
                                                                        }
                                                                    } else {
                                                                        result = null;
                                                                    }
                                                                    if (result != null) {
                                                                        result.routeIndex = spawn;
                                                                        if (best == null || best.compareTo(result) < 0) {
                                                                            best = result;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        GameWorld.clearCollisions();
                                                        player.plan = best;
                                                        break;
                                                    }
                                                    case 10:
                                                    case 11:
                                                    case 14:
                                                    case 22: {
                                                        int projectile = projectileOf(weapon);
                                                        int primaryStat = Client.weaponStats[projectile][0];
                                                        int damage = Client.weaponStats[projectile][1];
                                                        SearchNode best = player.plan;
                                                        for (int spawn = 0; spawn < routeCount; spawn++) {
                                                            int spawnX = routeTable[spawn * 3] << 16;
                                                            int spawnY = routeTable[spawn * 3 + 1] << 16;
                                                            // Area weapons try both facings from every route
                                                            // end, without looping over targets; every unit
                                                            // inside the area is counted.
                                                            for (int side = -1; side <= 1; side += 2) {
                                                                SearchNode node = new SearchNode();
                                                                node.shotWeapon = weapon;
                                                                node.enemyHarm = 0;
                                                                node.friendlyHarm = 0;
                                                                node.shotType = 3;
                                                                node.launchX = spawnX;
                                                                node.launchY = spawnY;
                                                                node.direction = side;
                                                                node.minDamage = primaryStat;
                                                                node.maxDamage = damage;
                                                                // area that the weapon would cover
                                                                int areaX = node.launchX >> 16;
                                                                int areaY = node.launchY >> 16;
                                                                int areaW = 0;
                                                                int areaH = 0;
                                                                switch (node.shotWeapon) {
                                                                    case 10: {
                                                                        // Weapon 10 leads to mode 18, which launches
                                                                        // straight up at 7.0 (458752) times sin 90. apex =
                                                                        // rise(rise + 1) / 2, so a rise of -7.0 gives 21.
                                                                        // The area is a column that tall above the launch
                                                                        // point, as wide as row 13, column 3 of weaponStats,
                                                                        // toward the facing.
                                                                        int rise = -(int) (458752L * Client.sin(90) >> 16);
                                                                        int apex = (int) ((long) rise * (rise + 65536) >> 16) / 2;
                                                                        areaY = node.launchY - apex >> 16;
                                                                        areaW = node.direction * Client.weaponStats[13][3];
                                                                        areaH = apex >> 16;
                                                                        break;
                                                                    }
                                                                    case 11:
                                                                        // For weapons 11 and 14 the range is the area width;
                                                                        // the test below measures the distance from the
                                                                        // launch point against it instead of the box.
                                                                        // launchAngle 32768 is 90 degrees and 36044 about
                                                                        // 99.
                                                                        areaX = (node.launchX >> 16) + node.direction * 3;
                                                                        if (node.direction == -1) {
                                                                            areaX -= Client.weaponStats[23][3];
                                                                        }
                                                                        areaW = Client.weaponStats[23][3];
                                                                        areaH = Client.weaponStats[23][3];
                                                                        node.launchAngle = 32768;
                                                                        break;
                                                                    case 14:
                                                                        areaX = (node.launchX >> 16) + node.direction * 3;
                                                                        if (node.direction == -1) {
                                                                            areaX -= Client.weaponStats[22][3];
                                                                        }
                                                                        areaW = Client.weaponStats[22][3];
                                                                        areaH = Client.weaponStats[22][3];
                                                                        node.launchAngle = 36044;
                                                                        break;
                                                                    // Weapon 22 uses the same 14 by 25 box, 2 units
                                                                    // ahead, that flagNearbyEntities tests when the
                                                                    // weapon is used.
                                                                    case 22:
                                                                        areaX = (node.launchX >> 16) + (node.direction << 1);
                                                                        areaY = (node.launchY >> 16) - 25;
                                                                        if (node.direction == -1) {
                                                                            areaX -= 14;
                                                                        }
                                                                        areaW = 14;
                                                                        areaH = 25;
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                // A negative width from facing -1 becomes a box that
                                                                // starts further left.
                                                                if (areaW < 0) {
                                                                    areaX += areaW;
                                                                    areaW = -areaW;
                                                                }
                                                                // Every unit inside counts the full maxDamage, with
                                                                // no falloff by distance.
                                                                int hitDamage = node.maxDamage;
                                                                int friendlyDamage = 0;
                                                                int enemyDamage = 0;
                                                                for (int index = GameWorld.firstEntity; index < GameWorld.firstEntity + GameWorld.entityCount; index++) {
                                                                    Actor other;
                                                                    if (GameWorld.entityActive[index] == 1
                                                                            && (other = GameWorld.entities[index]) != null
                                                                            && other.type == 1 && !other.isDisabled()
                                                                            && other != player) {
                                                                        int inside = 0;
                                                                        if (node.shotWeapon != 14 && node.shotWeapon != 11) {
                                                                            if (Client.rectsIntersect(areaX, areaY, areaW, areaH,
                                                                                    (other.posX >> 16) + other.bounds[0],
                                                                                    (other.posY >> 16) + other.bounds[1],
                                                                                    other.bounds[2] - other.bounds[0],
                                                                                    other.bounds[3] - other.bounds[1])) {
                                                                                inside = 1;
                                                                            }
                                                                        } else {
                                                                            Client.vector[0] = other.posX - node.launchX;
                                                                            Client.vector[1] = other.getCenterY() - node.launchY;
                                                                            if (Client.vectorLength(Client.vector) >> 16 < areaW) {
                                                                                inside = 1;
                                                                            }
                                                                        }
                                                                        if (inside != 0) {
                                                                            if (!areEnemies(player.attributes[3], other.attributes[3])) {
                                                                                // Allies count five times the damage. Against one
                                                                                // ally, six enemies (friendlyHarm 5d > 4.5d) still drop the
                                                                                // plan; seven (5.25d) keep it.
                                                                                friendlyDamage += hitDamage * 5;
                                                                            } else {
                                                                                enemyDamage += hitDamage;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                node.enemyHarm = enemyDamage;
                                                                node.friendlyHarm = friendlyDamage;
                                                                // A facing that reaches no enemy is discarded.
                                                                if (node.enemyHarm <= 0) {
                                                                    node = null;
                                                                }
                                                                if (node != null) {
                                                                    node.routeIndex = spawn;
                                                                    if (best == null || best.compareTo(node) < 0) {
                                                                        best = node;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        if (best != null) {
                                                            player.plan = best;
                                                        }
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                                // A plan whose friendlyHarm exceeds three quarters of its
                                                // enemyHarm is dropped. For the area weapons, friendlyHarm is
                                                // ally damage and enemyHarm is enemy damage, so enemyHarm
                                                // 40 with friendlyHarm 31 (over 30) is dropped.
                                                if (player.plan != null && player.plan.friendlyHarm > 3 * player.plan.enemyHarm / 4) {
                                                    player.plan = null;
                                                }
                                            }
                                        }
                                        // advance to the next weapon the planner knows
                                        int next = plannerStep - 1 + 1;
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
                                            plannerStep = 1 + chosen;
                                            break;
                                        }
                                    }
                                    // Decision once the scan is done: a plan sends the unit along
                                    // its route to state 34, which aims and fires.
                                    if (plannerStep >= 30) {
                                        if (player.plan != null) {
                                            player.startPath(player.plan.routeIndex, (byte) 34);
                                            break;
                                        }
                                        // With no plan, the unit heads for the route end closest,
                                        // by row plus column distance, to any active enemy unit,
                                        // and then ends its turn through state 37.
                                        int nearest = 0;
                                        int bestDistance = -1;
                                        for (int spawn = 0; spawn < routeCount; spawn++) {
                                            short spawnX = routeTable[spawn * 3];
                                            short spawnY = routeTable[spawn * 3 + 1];
                                            for (int index = GameWorld.firstEntity; index < GameWorld.firstEntity + GameWorld.entityCount; index++) {
                                                Actor enemy;
                                                int distance;
                                                if (GameWorld.entityActive[index] == 1 && (enemy = GameWorld.entities[index]) != null && enemy.type == 1
                                                        && areEnemies(enemy.attributes[3], player.attributes[3]) && !enemy.isDisabled()
                                                        && ((distance = Math.abs((enemy.posX >> 16) - spawnX)
                                                        + Math.abs((enemy.posY >> 16) - spawnY)) < bestDistance || bestDistance == -1)) {
                                                    bestDistance = distance;
                                                    nearest = spawn;
                                                }
                                            }
                                        }
                                        // When spawn 0 was picked, no weapon is locked in and
                                        // pickDestination succeeds, nothing is started this tick.
                                        if (nearest == 0 && player.plannedWeapon == -1 && player.pickDestination()) {
                                            break;
                                        }
                                        player.startPath(nearest, (byte) 37);
                                    }
                                    break;
                                }
                                case 34:
                                    // shotType -1 marks a plan that is not used, and the turn then
                                    // goes straight to mode 37.
                                    if (player.plan != null && player.plan.shotType != -1) {
                                        // The weapon is chosen by writing attributes[16] directly,
                                        // without trySelectWeapon, and plannedWeapon locks later
                                        // scans to it.
                                        player.attributes[16] = player.plan.shotWeapon;
                                        // Client.fuseSeconds also sets the lifetime of type 19 actors
                                        // (fuseSeconds * 10 ticks).
                                        if (Client.hasFuse(player.attributes[16])) {
                                            Client.fuseSeconds = 3;
                                            if (Client.player != null) {
                                                Client.player.attributes[31] = 40;
                                            }
                                        }
                                        player.plannedWeapon = player.attributes[16];
                                        if (player.plan.shotWeapon == 11) {
                                            player.stats[5] = player.plan.launchAngle;
                                        }
                                        player.setState((byte) 35);
                                        break;
                                    }
                                    player.setState((byte) 37);
                                    break;
                                // State 35 turns the aim by 1092 (about 3 degrees) per tick toward
                                // plan.launchAngle. Within one step it snaps and sets state 36,
                                // which enters mode 4 to charge; weapons 7 and 8 switch to mode 5
                                // instead.
                                case 35:
                                    player.setFacing(player.plan.direction);
                                    if (Math.abs(player.plan.launchAngle - player.stats[5]) < 1092) {
                                        player.stats[5] = player.plan.launchAngle;
                                        player.setState((byte) 36);
                                        if (player.attributes[16] != 7 && player.attributes[16] != 8) {
                                            break;
                                        }
                                        player.changeStateTo((byte) 5);
                                        break;
                                    }
                                    if (player.stats[5] < player.plan.launchAngle) {
                                        player.stats[5] += 1092;
                                        break;
                                    }
                                    if (player.stats[5] > player.plan.launchAngle) {
                                        player.stats[5] -= 1092;
                                    }
                                    break;
                                case 36:
                                    // Once shotPower, compared in whole units, reaches the
                                    // planned strength, bit 0x20 is raised and shotPower is
                                    // pinned to that strength.
                                    if (shotPower >> 16 >= player.plan.launchPower >> 16) {
                                        inputBits |= 0x20;
                                        shotPower = player.plan.launchPower;
                                    }
                                    break;
                                case 37:
                                    // setState stamped lastTime when state 37 began; 2.5 s later
                                    // the turn passes on and the unit returns to mode 0.
                                    if (GameCanvas.elapsedMs() - player.lastTime >= 2500L) {
                                        Client.busy = false;
                                        Client.shotCount++;
                                        Client.changeState(5);
                                        player.changeStateTo((byte) 0);
                                    }
                                    break;
                                case 38:
                                    // Route following clears inputBits each tick, so only the bits
                                    // that followRouteStep sets act. It runs only while the unit
                                    // is in modes 1 to 3.
                                    inputBits = 0;
                                    if (player.mode != 1 && player.mode != 2 && player.mode != 3) {
                                        break;
                                    }
                                    if (!player.followRouteStep()) {
                                        if (player.loadNextSegment()) {
                                            player.followRouteStep();
                                        } else {
                                            inputBits = 0;
                                            // A route that runs out short of the goal restarts
                                            // planning at state 33 while planAttempts is below 1,
                                            // and otherwise ends the turn. Reaching the goal
                                            // switches to the state that startPath stored in
                                            // attributes[1].
                                            if (!reachedGoal) {
                                                if (planAttempts < 1) {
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
                                    // More than 8 ticks without movement force mode 37, whatever was set above.
                                    if (stuckTicks > 8) {
                                        player.setState((byte) 37);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // handleInput acts only for the unit in Client.playerSlot; bits set by the
                    // planner reach it the same way as keys.
                    player.handleInput();
                    byte previousMode = player.mode;
                    // attributes[28] counts down once per tick in game state 2, and renderUnit
                    // shows the arrow while it is positive.
                    if (Client.gameState == 2 && player.attributes[28] > 0) {
                        player.attributes[28]--;
                    }
                    switch (player.mode) {
                        case 0:
                            // Mode 0 goes to mode 7 when isBlocked one pixel below is false and
                            // flag 0x8000 is clear, and to mode 1 otherwise.
                            if (!player.isBlocked(player.posX, player.posY + 65536) && (player.flags & 0x8000) == 0) {
                                player.changeStateTo((byte) 7);
                                break;
                            }
                            player.changeStateTo((byte) 1);
                            break;
                        // In mode 1, updateIdle plays idle poses for other units and moves the
                        // current unit to aiming when it has a weapon.
                        case 1:
                            player.updateIdle();
                            break;
                        // Mode 2 lasts only while walk bit 1 or 2 is set; the stepping itself
                        // happens in advance, called from handleInput.
                        case 2:
                            if ((inputBits & 1) == 0 && (inputBits & 2) == 0) {
                                player.changeStateTo((byte) 0);
                                break;
                            }
                            player.setPose(4);
                            break;
                        case 3:
                        case 35:
                            // The aim pose is set only when not busy (or flag 0x8000 is set),
                            // and only if the chosen weapon is none of 11, 14, 15, 20, 21 and 22.
                            if (Client.busy && (player.flags & 0x8000) == 0 || player.attributes[16] == 15 || player.attributes[16] == 14
                                    || player.attributes[16] == 22 || player.attributes[16] == 11 || player.attributes[16] == 20
                                    || player.attributes[16] == 21) {
                                break;
                            }
                            player.setAimPose();
                            break;
                        case 4:
                        case 36:
                            player.updateActions();
                            break;
                        case 5:
                            if (!Client.busy) {
                                player.setAimPose();
                                // While not busy, the countdown repeats attributes[16] whenever
                                // fireCountdown is divisible by 5. At zero, one use of the weapon is consumed (consumeWeapon) once,
                                // provided a weapon is set, its inventory entry is not -1, and it
                                // is the first shot or freePlay is on. shotCount rises either
                                // way.
                                if (player.fireCountdown <= 0) {
                                    if (player.attributes[16] != -1 && Client.weaponStock[player.attributes[3]][player.attributes[16]] != -1
                                            && (Client.shotCount == 0 || GameWorld.freePlay)) {
                                        player.consumeWeapon();
                                    }
                                    Client.shotCount++;
                                    player.changeStateTo((byte) 1);
                                    player.startShotPhase();
                                    break;
                                }
                                // Entering mode 5 sets fireCountdown to 44, or 64 for weapon 8.
                                // Shots then fire at 40, 35 and so on down to 5: eight shots, or
                                // twelve for weapon 8.
                                if (player.fireCountdown % 5 == 0) {
                                    player.attributes[9] = 0;
                                    player.fireWeapon(player.attributes[16]);
                                }
                                player.fireCountdown--;
                            }
                            break;
                        case 7:
                            // Mode 7 ends when isBlocked finds ground one unit below or flag
                            // 0x8000 is set. Meanwhile action 21 gives way to 22 once it finishes.
                            if (!player.isBlocked(player.posX, player.posY + 65536) && (player.flags & 0x8000) == 0) {
                                if (player.action == 21 && player.isIdle()) {
                                    player.setAction(22);
                                }
                                break;
                            }
                            player.changeStateTo((byte) 8);
                            break;
                        case 8:
                            // Landing waits for the pose to finish. Poses 18 and 20 return to mode
                            // 1, while 23 and 36, chosen in changeStateTo by fall height, play
                            // pose 18 and apply fallDamage.
                            if (player.isIdle()) {
                                switch (player.action) {
                                    case 18:
                                    case 20:
                                        player.changeStateTo((byte) 1);
                                        break;
                                    case 23:
                                    case 36:
                                        player.setAction(18);
                                        // A nonzero fallDamage is also applied through onHit (as
                                        // weapon 9), sets attributes[21] and plays a sound.
                                        if (fallDamage != 0) {
                                            player.onHit(9, fallDamage);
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
                                // attributes[7] 1 gives a steep jump at 8.0 and 85 degrees against
                                // the facing; otherwise the jump is 6.0 at 65 degrees along it.
                                // searchHighJump and searchLowJump follow these same two arcs.
                                if (player.attributes[7] == 1) {
                                    player.setPose(7);
                                    player.velX = -player.attributes[5] * (int) (524288L * Client.cos(85) >> 16);
                                    player.velY -= (int) (524288L * Client.sin(85) >> 16);
                                } else {
                                    player.setPose(2);
                                    player.velX = player.attributes[5] * (int) (393216L * Client.cos(65) >> 16);
                                    player.velY -= (int) (393216L * Client.sin(65) >> 16);
                                }
                                player.changeStateTo((byte) 10);
                            }
                            break;
                        case 10:
                            // attributes[2] is 0 on the first tick in a mode, so the checks wait
                            // one tick. Passing below stats[2], the height where the jump began,
                            // turns the jump into a fall.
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
                                        if (player.isBlocked(player.posX, player.posY + 65536)) {
                                            player.changeStateTo((byte) 8);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 11: {
                            // The pose is (180 - |heading|) / 26, from 0 to 6, giving actions 8 to
                            // 14; heading 90 gives 3 and action 11.
                            int heading = Client.angleOf(player.velX >> 16, player.velY >> 16);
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
                            // 1441792 is 22 units: moving that far vertically from stats[2],
                            // stored on entering mode 12, switches to mode 11.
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
                            player.updateTeleport();
                            break;
                        case 17:
                            if (Client.gameState == 2) {
                                Client.player.changeStateTo((byte) 1);
                            }
                            break;
                        case 18:
                            // At frame 5 the unit is launched up at 7.0 times sin 90. Once velY is
                            // no longer negative, it falls through mode 7 and the shot phase
                            // starts.
                            if (player.frameIndex == 5) {
                                player.velX = 0;
                                player.velY = -(int) (458752L * Client.sin(90) >> 16);
                            }
                            if (player.frameIndex >= 5 && player.velY >= 0) {
                                player.changeStateTo((byte) 7);
                                player.startShotPhase();
                            }
                            break;
                        case 19:
                            // Frame id 99 marks the frame where the strike lands; weapon 22's shot
                            // phase and area hit are applied then.
                            if (Client.animations[player.animationSet].getAnimFrameId(player.action, player.frameIndex) == 99) {
                                player.startShotPhaseFor(22);
                                player.flagNearbyEntities((player.posX >> 16) + (player.attributes[5] << 1), player.posY >> 16);
                            }
                            if (player.isIdle()) {
                                player.changeStateTo((byte) 1);
                            }
                            break;
                        case 20:
                            // In mode 20, applyGravity slows velX instead of adding fall speed,
                            // and the mode ends once velX >> 16 reaches 0.
                            if (player.velX >> 16 == 0) {
                                player.changeStateTo((byte) 0);
                            }
                            break;
                        case 21:
                        case 22:
                            if (player.isIdle()) {
                                player.fireWeapon(player.attributes[16]);
                                player.changeStateTo((byte) 1);
                            }
                            break;
                        case 23:
                            // 13107 is 0.2: the wind pushes the unit sideways every tick in mode
                            // 23.
                            player.velX += (int) (Client.wind * 13107L >> 16);
                            if (player.isIdle() && player.action == 46) {
                                player.setPose(45);
                                player.flags &= -65;
                            }
                            if (!player.isBlocked(player.posX, player.posY + 65536) && (player.flags & 0x8000) == 0) {
                                break;
                            }
                            player.changeStateTo((byte) 8);
                            Client.playRandomSound(179, 180);
                            break;
                        case 24:
                            player.updateTunnelling();
                            break;
                        case 25:
                            player.updateJetpack();
                            break;
                        case 26:
                            if (player.action == 15 && player.isIdle()) {
                                player.setAction(16);
                                player.flags &= -65;
                            }
                            break;
                        case 27:
                            if ((inputBits & 0x10) != 0) {
                                Client.busy = false;
                                Client.shotCount++;
                                Client.changeState(5);
                                player.attributes[16] = -1;
                                player.changeStateTo((byte) 0);
                            }
                            break;
                        case 28:
                            // Only Client.player reacts to bit 0x10 here.
                            if (player == Client.player && (inputBits & 0x10) != 0) {
                                player.setPose(47);
                                Client.busy = false;
                                player.consumeWeapon();
                                Client.shotCount++;
                                setTeamDamageBoost(player.attributes[3], true);
                                Client.changeState(5);
                            }
                            break;
                        default:
                            break;
                    }
                    // Health is checked after the mode logic, so a unit at 0 or below enters mode
                    // 13 in the same tick.
                    if (player.health <= 0) {
                        player.changeStateTo((byte) 13);
                    }
                    // changeStateTo clears attributes[2] on every change, so it only grows while
                    // the mode survives the tick.
                    if (player.mode == previousMode) {
                        player.attributes[2]++;
                    }
                    return;
                }
                case 2:
                    updateProjectile();
                    return;
                case 5:
                    // A type 5 with 0x40 set is released once its held animation ends; looping
                    // ones stay.
                    if ((flags & 0x40) != 0 && isIdle()) {
                        GameWorld.releaseEntity(this.slot);
                        return;
                    }
                    break;
                case 7:
                    moveAndWrap();
                    return;
                case 10:
                    // Type 10 is released once it leaves the map sideways or passes limitY.
                    // Actions 0 and 2 stop it and, once finished, move on to looping actions 1 and
                    // 3.
                    if (this.posX >= 0 && this.posX >> 16 < GameWorld.mapWidth && posY >> 16 <= GameWorld.limitY) {
                        if (action != 0 && action != 2) {
                            break;
                        }
                        stop();
                        if (isIdle()) {
                            setAction(action + 1);
                            flags &= -65;
                            return;
                        }
                        break;
                    }
                    GameWorld.releaseEntity(this.slot);
                    return;
                case 13:
                    // Type 13 rises 2 units (131072) per tick, counting ticks in lastTime, and is
                    // released after 50 ticks or on leaving the top of the map.
                    posY -= 131072;
                    lastTime += 1L;
                    if (lastTime <= 50L && posY >= 0) {
                        break;
                    }
                    GameWorld.releaseEntity(this.slot);
                    return;
                case 14: {
                    // Type 14 lives 10 s, or 25 s when attributes[1] is 1, the form spawned by
                    // weapon 17.
                    if (posX < 0 || posX >> 16 > GameWorld.mapWidth || posY >> 16 > GameWorld.limitY) {
                        endTurn(false);
                        return;
                    }
                    int lifetime = 10000;
                    if (attributes[1] == 1) {
                        lifetime = 25000;
                    }
                    if (GameCanvas.elapsedMs() - lastTime >= lifetime) {
                        explodeAt(posX >> 16, posY >> 16, 6);
                        return;
                    }
                    int ground;
                    // tryStep moves the device one step of velX. Result 1 means footing was found:
                    // when Client.bounced is false and nextInt(5) gives 0 it hops at -3.0,
                    // otherwise its speed goes back to ±3.0. Result -1 means no ground within 8
                    // rows, and 0 means a wall, which turns it around.
                    if ((ground = tryStep(velX, posX, posY)) == 1) {
                        int roll = Client.nextInt(5);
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
                        // stats[0] and stats[1] hold the position that tryStep found.
                        moveTo(stats[0], stats[1]);
                    } else if (ground == -1) {
                        if (!Client.bounced) {
                            Client.bounced = true;
                            velY = -196608 - (Client.nextInt(-3) << 16);
                            velX = attributes[0] * 196608 / 2;
                        }
                        moveTo(stats[0], stats[1]);
                    } else {
                        attributes[0] = (byte) -attributes[0];
                        velX = -velX;
                    }
                    // Frames 44 to 46 are used for direction 1 and 41 to 43 otherwise, cycling
                    // with frameCounter.
                    if (attributes[0] == 1) {
                        frameIndex = 44 + Client.frameCounter % 3;
                    } else {
                        frameIndex = 41 + Client.frameCounter % 3;
                    }
                    updateRemoteControl();
                    return;
                }
                case 15:
                    // At zero health, explodeAt runs at the current pixel with 11 before the actor
                    // is removed.
                    if (health <= 0) {
                        explodeAt(this.posX >> 16, posY >> 16, 11);
                        GameWorld.releaseEntity(this.slot);
                        return;
                    }
                    break;
                case 16:
                    updateMine();
                    break;
                case 19:
                    timers[0]++;
                    if (posX < 0 || posX >> 16 > GameWorld.mapWidth || posY >> 16 > GameWorld.limitY) {
                        endTurn(false);
                        return;
                    }
                    // timers[0] counts ticks and the actor expires after fuseSeconds * 10 of them, for
                    // example 30 ticks when fuseSeconds is 3.
                    if (timers[0] >= Client.fuseSeconds * 20 / 2) {
                        explodeAt(posX >> 16, posY >> 16, 8);
                        return;
                    }
                    break;
                case 29:
                    updateState();
                    return;
                case 31:
                    updateRemoteControl();
                    // Type 31 is first steered by updateRemoteControl, then removed off the map or
                    // exploded 25 s after lastTime.
                    if (posX < 0 || posX >> 16 > GameWorld.mapWidth || posY >> 16 > GameWorld.limitY) {
                        endTurn(false);
                        return;
                    }
                    if (GameCanvas.elapsedMs() - lastTime >= 25000L) {
                        explodeAt(posX >> 16, posY >> 16, 6);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * kind and velocity are set before init, because init's reset keeps them and configure reads
     * them to pick collisions, animation and the first frame. A parent with 0x8000 passes it on,
     * so the child skips the turn bookkeeping in endTurn and explodeAt.
     */
    private void spawnProjectile(int x, int y, int velocityX, int velocityY, byte projectileKind) {
        Actor child = GameWorld.allocateEntity(2);
        child.kind = projectileKind;
        child.velX = velocityX;
        child.velY = velocityY;
        child.init(2, x, y);
        if (0 != (flags & 32768))
            child.flags |= 32768;
    }
    final void onHit(int weapon, int damage) {
        switch (type) {
            default:
                return;
            case 1:
                // Units with flag 8 or 16 set, or disabled, ignore hits.
                if ((0 != (flags & 24)) || ( isDisabled()))
                    return;
                addPendingDamage(weapon, damage);
                if (Client.playerSlot != -1) {

                    // Damage from another group sets enemyHurt. Damage from the same group is added
                    // to attributes[26]. The focus entity's attributes[23] grows either way.
                    if (areEnemies(attributes[3], GameWorld.entities[Client.playerSlot].attributes[3]))
                        Client.enemyHurt = true;
                    else {
                        if (Client.player != null && this != Client.player)
                            Client.allyHurt = true;
                        attributes[26] += damage;
                    }
                    GameWorld.entities[Client.playerSlot].attributes[23] += damage;
                }
                break;
            case 15:
                health -= damage;
                // For type 15, health is clamped at 0 rather than going negative.
                if (health <= 0) {
                    health = 0;
                    return;
                }
                break;
            case 16:
                return;
            case 18:
            case 10:
                health = 0;
                GameWorld.releaseEntity(slot);
                return;
            case 29:
                // Any hit on a type 29 without flags 8 and 16 sets health 0 and starts the held
                // action 3 of set 2; updateState releases the actor once that animation ends.
                if (0 != (flags & 24))
                    return;
                setAnimationSet(10);
                action = -1;
                setAction( attributes[1]);
                updateShape();
                health = 0;
                setAnimationSet(2);
                setAction( 3);
                flags |= 64;
                return;

        }
    }
    //计算优先级，数值越小越优先
    final int getFocusPriority() {
        // Rules are tried in order and the first match wins. The followed Client.playerSlot unit
        // in a moving mode ranks 1, flying shots and devices 2, other units in those modes 3, type
        // 16 in mode 1 or 2 or moving 4, type 3 with no volley yet 5, the unit holding pending
        // damage 6, and anything else 200.
        if (type == 1 && Client.followPlayer && Client.playerSlot == slot && (mode == 7 || mode == 11 || mode == 25 || mode == 2 || mode == 12 || mode == 23 || mode == 10))
            return 1;
        if (type == 14 || type == 31 || type == 2 || type == 19)
            return 2;
        if (type == 1 && (mode == 7 || mode == 11 || mode == 12 || mode == 20 || mode == 13 || mode == 14 || mode == 10))
            return 3;
        if (type == 16 && (mode == 2 || mode == 1 || Math.abs(velX) > 0 || Math.abs(velY) > 0))
            return 4;
        if (type == 3 && volleyCount == 0)
            return 5;
        if (Client.damageCountIndex != -1 && Client.damageCountIndex == slot && GameWorld.entities[Client.damageCountIndex].type == 1 && GameWorld.entities[Client.damageCountIndex].stats[9] > 0)
            return 6;
        return 200;
    }
    private void updateRemoteControl() {
        // A key press counts only when more than 6 ticks have passed since lastTick. lastTick is reset when a press spawns the type 31 actor so that
        // a held key cannot fire twice.
        if (type == 14 && Client.frameCounter - Client.lastTick > 6 && GameCanvas.isPressed( 4112)) {
            // attributes[1] 0 (weapon 28) explodes on the key. With 1 (weapon 17), the device is
            // swapped for a type 31 placed 17 units higher (1114112), and the camera, selection
            // and key timer move to it.
            if (attributes[1] == 0)
                explodeAt(posX >> 16, posY >> 16, 6);
            else if (attributes[1] == 1) {
                Actor replacement = GameWorld.allocateEntity(31);
                replacement.init( 31, posX, posY - 1114112);
                GameWorld.resumeTimer();
                GameWorld.setFocusEntity( replacement.slot);
                replacement.attributes[1] = 1;
                GameWorld.releaseEntity(slot);
                Client.selectedUnit = replacement;
                Client.followPlayer = false;
                Client.lastTick = Client.frameCounter;
            }
        }
        // Another fire press freezes a type 31 (attributes[1] 2, frame 41, speed 0). Otherwise the
        // two held keys turn stats[5] by 3640, about 10 degrees, per tick, in a sense set by the
        // facing.
        if (type == 31 && attributes[1] == 1) {
            if (GameCanvas.isPressed( 4112) && Client.frameCounter - Client.lastTick > 6) {
                attributes[1] = 2;
                velX = 0;
                velY = 0;
                frameIndex = 41;
                return;
            }
            boolean up = GameCanvas.isHeld( 2565);
            boolean down = GameCanvas.isHeld( 40970);
            if (attributes[0] == 1) {
                if (up)
                    stats[5] += 3640;
                if (down)
                    stats[5] -= 3640;
                // Turning past 65536 or below 0 flips the facing and reflects the angle. Facing 1
                // at 63000 plus 3640 is 66640, which becomes facing -1 at 64432.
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
            int sinValue = Client.sin(angleIndex = (stats[5] * 180 >> 16));
            int cosValue = Client.cos(angleIndex);
            // The speed is fixed at 6.0 (393216) along the angle, with x mirrored by the facing.
            velX = attributes[0] * (int) (((393216L * sinValue) >> 16));
            velY = (int) ((393216L * cosValue) >> 16);
            // The shift binds after the subtraction, so the frame is 86 + 2(4 - 4·stats[5]/65536)
            // plus a 0 or 1 flicker. stats[5] 32768 gives 90 or 91, and 0..65536 maps onto frames
            // 86 to 95.
            int frame = 86 + (4 - (stats[5] << 2) / 65536 << 1) + Client.frameCounter % 2;
            if (attributes[0] == 1)
                flags |= 1;
            else
                flags &= -2;
            frameIndex = frame;
        }
    }
    /**
     * Type 7 drifts by its velocity and re-enters on leaving the sides or passing limitY. It comes
     * back either at a random column on row 0, or at a random height on the left edge (wind 0 or
     * more) or the right edge, chosen by Client.nextInt with a bound that grows with |wind|.
     */
    private void moveAndWrap() {
        int nx = posX + velX;
        int ny = posY + velY;
        if (nx >> 16 < 0 || nx >> 16 > GameWorld.mapWidth || ny >> 16 > GameWorld.limitY) {
            if (Client.nextInt( 1 + (Math.abs(Client.wind) * 10 >> 16)) <= 2) {
                nx = Client.nextInt( GameWorld.mapWidth << 16);
                ny = 0;
            } else {
                if (Client.wind >= 0)
                    nx = 0;
                else
                    nx = GameWorld.mapWidth << 16;
                ny =  Client.nextInt( GameWorld.limitY << 16);
            }
        }
        moveTo(nx, ny);
    }
    private void updateState() {
        //检查死亡+去除
        if (health == 0 && isIdle()) {
            // Events 63 and 68 bracket the release, and GameWorld.spawnCounter drops by one;
            // isBlocked treats type 29 as solid only while that counter is nonzero.
            GameWorld.triggerEvents( (short) 63, this);
            GameWorld.releaseEntity(slot);
            GameWorld.spawnCounter--;
            GameWorld.triggerEvents( (short) 68, this);
            return;
        }
        // attributes[0] 1 asks for a move. The resting action ends in the held action 3 of set 2;
        // then the actor jumps to stats[0], stats[1] and plays the held action 4. Once that ends,
        // the branch below restores the looping resting action.
        if (attributes[0] == 1) {
            if (action == attributes[1]) {
                setAnimationSet(2);
                setAction( 3);
                flags |= 64;
                return;
            }
            if (action == 3 && isIdle()) {
                setAnimationSet(10);
                action = -1;
                setAction( attributes[1]);
                attributes[0] = 0;
                posX = stats[0];
                posY = stats[1];
                setAnimationSet(2);
                setAction( 4);
                flags = 64;
                return;
            }
        }else if (action == 4 && isIdle()) {
            setAnimationSet(10);
            setAction( attributes[1]);
            flags &= -65;
        }
    }
    private void updateProjectile() {
        // && binds tighter than ||, so leaving through the top ends only kind 5 shots; other kinds
        // may rise above row 0 and fall back. Crossing any other edge ends the shot through
        // endTurn(false).
        if (posX < 0 || posX >> 16 > GameWorld.mapWidth || posY >> 16 > GameWorld.mapHeight || posY >> 16 < 0 && kind == 5) {
            endTurn(false);
            return;
        } if (posY >> 16 > GameWorld.limitY) {
            velX = 0;
            velY = 131072;
            return;
        }
        // timers[0] counts ticks in flight. Kinds 3, 18, 20 and 7 act once it reaches
        // fuseSeconds*20.
        timers[0]++;
        int newFrame;
        // The frame changes only when projectileFrame returns a frame and the speed is at least one
        // whole pixel on some axis.
        if ((newFrame = projectileFrame( velX,velY)) != -1 && (velX >> 16 != 0 || velY >> 16 != 0))
            frameIndex = newFrame;
        updateShape();
        if (kind == 3 || kind == 18 || kind == 20 || kind == 7) {
            // With fuseSeconds 3, these kinds burst after 60 ticks. endTurn(true) releases the
            // shot and hands the turn back before explodeAt runs.
            if (timers[0] >= Client.fuseSeconds * 20) {
                endTurn(true);
                explodeAt( (posX >> 16), posY >> 16, kind);
                return;
            }
        }else if (kind == 0 || kind == 17) {
            int trailX, count, heading;
            // Kinds 0 and 17 leave a trail of speed / 8 particles per tick, starting 7 units
            // behind the shot; speed 20 gives 2. A null from allocateEntity ends the trail early.
            int velocity = Client.magnitude(velX >> 16, velY >> 16);
            if ((heading = Client.angleOf(velX >> 16,velY >> 16)) < 0)
                heading = 360 - Math.abs(heading);
            count = velocity / 8;
            trailX = posX - 7 * Client.sin( heading);
            int trailY = posY - 7 * Client.cos( heading);
            for (int index = 0; index < count; index++) {
                Actor particle = GameWorld.allocateEntity( 5);
                if (particle == null)
                    break;
                particle.init( 5, trailX, trailY);
                particle.setAnimationSet(2);
                particle.setAction( 1);
                trailX = trailX - (index << 3) * Client.sin( heading);
                trailY = trailY - (index << 3) * Client.cos( heading);
            }
        }
    }
    final void render(GraphicsPainter painter) {
        int x = 0, y = 0;
        // Screen position is the whole-unit position minus the camera. Flag 16 hides the actor,
        // and flags & 7 goes to the sprite calls.
        x += ((posX >> 16) - GameWorld.cameraX);
        y += ((posY >> 16) - GameWorld.cameraY);
        if (type == 0 || 0 != (flags & 16))
            return;
        TextRenderer.setPainter(painter);
        MapRegion.setRenderer(painter);
        MapRegion seq = Client.animations[animationSet];
        int drawFlags = flags & 7;
        switch (type) {
        default:
            if (action >= 0)
                seq.drawAnimFrame(action, frameIndex, x, y, drawFlags);
            else
                seq.drawFrame(frameIndex, x, y, drawFlags);
            break;
        case 1:
        case 22:
            renderUnit(painter);
            break;
        case 13:
            TextRenderer.setFont(Client.fontHandle);
            // Type 13 text: selector 0 shows "+ 25" and string 265, selector 1 shows "- " with
            // stats[0] and the same string, and selector 2 shows a weapon name in a box with its
            // icon, skipped for ids outside 0..29.
            switch (attributes[0]) {
                case 0:
                    Client.textBuffer.clear();
                    Client.textBuffer.appendString( "+ ");
                    Client.textBuffer.appendInt( 25);
                    Client.textBuffer.appendString( " ");
                    Client.textBuffer.appendString(TextRenderer.getString( 265, Client.language));
                    Client.drawText(Client.textBuffer, x, y - 25);
                    break;
                case 1:
                    Client.textBuffer.clear();
                    Client.textBuffer.appendString("- ");
                    Client.textBuffer.appendInt(stats[0]);
                    Client.textBuffer.appendString(" ");
                    Client.textBuffer.appendString(TextRenderer.getString(265, Client.language));
                    Client.drawText(Client.textBuffer, x, y - 25);
                    break;
                case 2:
                    if (stats[0] >= 30 || stats[0] < 0)
                        break;
                    Client.textBuffer.clear();
                    Client.textBuffer.appendString("+ 1X|");
                    Client.textBuffer.appendString(Client.weaponName(stats[0]));
                    Client.drawTextBox(Client.textBuffer, x, y, 75, 1);
                    Client.drawIcon(painter, stats[0], x + 37, y + 7);
                    break;
            }
            break;
        case 8:
            break;
        case 14:
        case 31:
            seq.drawFrame(frameIndex, x, y, drawFlags);
            break;
        case 18:
            // Type 18 always draws frame 4 of its set, whatever its action.
            seq.drawFrame( 4, x, y, drawFlags);
            break;
        case 19:
            if (action >= 0)
                seq.drawAnimFrame(action, frameIndex, x, y, drawFlags);
            break;
        case 29: {
            int mapX = (posX >> 16) + 0;
            int mapY = (posY >> 16) + 0;
            int pieceFlags = flags & 7;
            Client.animations[animationSet].drawAnimFrame(action, frameIndex, mapX - GameWorld.cameraX, mapY - GameWorld.cameraY, pieceFlags);
            break;
        }
        }
    }
    /**
     * Frame for a projectile from its velocity. Kinds 5, 6 and 8 use frame 22, and kind 4 uses 30
     * mirrored by targetSide. Other kinds take (180 - |heading|) / 37, from 0 to 4, plus a
     * per-kind base: heading 90 gives 2, so kind 3 shows frame 17. Returns -1, keeping the frame,
     * when the whole-unit speed is 0 but velY >> 16 is not.
     */
    private int projectileFrame(int dx, int dy) {
        if (kind == 5 || kind == 6 || kind == 8)
            return 22;
        if (kind == 4) {
            if (targetSide == 1)
                flags |= 1;
            else
                flags &= -2;
            return 30;
        }
        int heading = Client.angleOf(dx >> 16, dy >> 16);
        int frame = (180 - Math.abs(heading)) / 37;
        if (Client.magnitude(dx >> 16,dy >> 16) == 0 && dy >> 16 != 0)
            return -1;
        switch (kind) {
        case 0:
        case 4:
            frame += 25;
            if (heading > -1)
                flags |= 1;
            else
                flags &= -2;
            break;
        case 3:
            frame += 15;
            break;
        case 7:
            frame += 52;
            break;
        case 17:
            frame += 20;
            if (heading > -1)
                flags |= 1;
            else
                flags &= -2;
            break;
        case 18:
            frame += 70;
            break;
        case 19:
            frame = 69;
            break;
        case 20:
        case 21:
            frame += 47;
            break;
        }
        return frame;
    }
    /**
     * Repeating the same action is skipped unless the held animation has finished (0x80), so
     * calling this each tick does not rewind it. A change resets the frame, loads its duration,
     * clears 0x80 and updates the bounds.
     */
    public final void setAction(int action) {
        if (action == this.action && 0 == (flags & 128))
            return;
        this.action = action;
        frameIndex = 0;
        frameTicksLeft = Client.animations[animationSet].getAnimFrameDuration(this.action, frameIndex);
        flags &= -129;
        updateShape();
    }
    /**
     * True with no action, on a frame with no duration, or when a held animation has finished; a
     * looping action is idle only on frames with no duration.
     */
    public final boolean isIdle() {
        return action < 0 || (frameTicksLeft == 0 || 0 != (flags & 128));
    }
    /**
     * Allocates the static planner tables on the first call only; every planner unit then shares
     * them. The sizes give 64 commands, 1024 visited cells, 128 routes and 2048 path records.
     */
    private static void initPlannerTables() {
        if (commandStack == null) {
            commandStack = new short[64][3];
            visitedCells = new short[1024][2];
            routeTable = new short[384];
            pathRecords = new byte[10240];
        }
    }
    final void setState(byte state) {
        setState(state, (byte) -1);
    }
    private void setState(byte state, byte arg) {
        // Case 32 resets and then continues as state 33 with arg = -1, so both states end with the
        // state 33 setup. Case 38 leaves the switch and returns the same way.
        while (true) {
            // attributes[0] holds the planner state, and attributes[1] the state to enter once a
            // route is finished.
            attributes[0] = state;
            attributes[1] = arg;
            switch (attributes[0]) {
            case 32:
                plannedWeapon = -1;
                planAttempts = 0;
                //重置后按状态33继续处理
                arg = -1;
                state = 33;
                continue;
            case 33:
                // State 33 restarts the scan: plannerStep 0 makes the next act tick rebuild the
                // routes, and the old plan is dropped.
                planAttempts++;
                plannerStep = 0;
                plan = null;
                maxDrop = 100;
                return;
            case 36:
                changeStateTo( (byte) 4);
                return;
            case 37:
                changeStateTo( (byte) 27);
                // State 37 selects weapon 25 in mode 27 and stamps lastTime for the 2.5 s wait in
                // act.
                attributes[16] = 25;
                lastTime = GameCanvas.elapsedMs();
                return;
            case 38:
                // State 38 starts following the route set up by startPath, from its first record.
                reachedGoal = false;
                pathRecordIndex = 0;
                routeStep = 0;
                stuckTicks = 0;
                break;
            case 39:
                // State 39 fires weapon 23 at the point that pickDestination chose.
                attributes[16] = 23;
                fireWeapon( 23);
                return;
            }
            return;
        }
    }
    final void changeStateTo(byte newMode) {
        // Each pass runs the exit step of the current mode, stores newMode, clears attributes[2]
        // and runs the entry step. Entries that redirect (mode 3 to 0 or 28) continue L1 for
        // another pass. Asking for the current mode does nothing.
        L1: while ((mode != newMode) && mode != 15) {
            // playerActor is the unit in Client.playerSlot; it is credited with the deaths counted
            // in modes 13 and 14.
            Actor playerActor = null;
            if (Client.playerSlot != -1)
                playerActor = GameWorld.entities[Client.playerSlot];
            //离开旧模式
            L2: switch (mode) {
            // Exit steps: leaving 10 turns plainRebound off, leaving 12 restores the default
            // bounce factors, leaving 17 restores layer 2, and leaving 24 ends the tunnelling
            // turn.
            case 10:
                plainRebound = false;
                break;
            case 12:
                bounceY = 21845;
                bounceX = 43690;
                break;
            case 17:
                drawLayer = 2;
                break;
            case 24:
                startShotPhase();
                trySelectWeapon((byte) 0);
                GameWorld.resetTimer();
                break;
            case 28:
                byte target = attributes[3];
                // The team's damage boost (attributes[29]) is cleared only when no other active entity of the same team
                // (attributes[3]) is still in mode 28. Finding one jumps out with break L2 and
                // keeps the boost.
                for (int index = GameWorld.firstEntity; index < GameWorld.firstEntity + GameWorld.entityCount; index++)
                    if (GameWorld.entityActive[index] == 1 && GameWorld.entities[index].attributes[3] == target && GameWorld.entities[index].slot != slot && GameWorld.entities[index].mode == 28)
                        break L2;
                setTeamDamageBoost( target, false);
            }
            mode = newMode;
            attributes[2] = 0;
            //进入新模式
            switch (mode) {
            default:
                break;
            case 1:
                // Entering mode 1 stops the unit. Other units get a random wait of 120 to 400
                // ticks in timers[0] for updateIdle, while the current unit shows its weapon pose.
                stop();
                if (Client.gameMode != 14)
                    setPose( 3);
                if (this != Client.player) {
                    timers[1] = 0;
                    timers[0] = (short) Client.randomBetween( 120, 400);
                } else
                    setWeaponPose();
                break;
            case 17:
                setPose( 3);
                drawLayer = 6;
                Client.changeState( 3);
                break;
            case 13:
                plainRebound = true;
                // Entering 13 counts a death: an enemy of the playerSlot unit raises
                // Client.enemyKills, and that unit's attributes[24] grows; with no playerSlot,
                // Client.failCount grows.
                if (playerActor != null) {
                    if (areEnemies(attributes[3], playerActor.attributes[3]))
                        Client.enemyKills++;
                    playerActor.attributes[24]++;
                } else
                    Client.failCount++;
                setPose( 5);
                Client.setDamageCountIndex( -1);
                return;
            case 7:
                attributes[8] = 0;
                // A clear line from the position down to FOOT_OFFSET minus one unit means a real
                // fall: pose 21, with fallStartY recorded. attributes[8] is set when the stretch
                // to FALL_PROBE is also clear, which later picks landing pose 36. Otherwise the
                // unit only steps down with pose 19.
                if (0 == GameWorld.traceLine(posX, posY, posX, posY + GameConstants.FOOT_OFFSET - 65536, false, 0)) {
                    setPose( 21);
                    fallStartY = posY;
                    fallDamage = 0;
                    if (0 == GameWorld.traceLine(posX, posY + GameConstants.FOOT_OFFSET, posX, posY + GameConstants.FALL_PROBE, false, 0))
                        attributes[8] = 1;
                    break;
                }
                setPose( 19);
                return;
            case 11:
                setPose( 8);
                break;
            case 8:
                // Only a landing from the falling action 22 measures the drop; other landings show
                // pose 20.
                if (action == 22) {
                    if (Math.abs(posY - fallStartY) > GameConstants.FALL_MIN) {
                        int drop;
                        if ((drop = posY - fallStartY) > GameConstants.FALL_MAX)
                            drop = GameConstants.FALL_MAX;
                        // This is floor(30 * drop / FALL_MAX), where the drop is measured from
                        // fallStartY (set on entering mode 7) and capped at FALL_MAX. The result
                        // is then clamped to 1..30. A drop of half of FALL_MAX gives 15.
                        fallDamage = (int) (((long) (drop * 30) << 16) / GameConstants.FALL_MAX) >> 16;
                        if (fallDamage <= 0)
                            fallDamage = 1;
                        if (fallDamage > 30)
                            fallDamage = 30;
                    } else
                        fallDamage = 0;
                    if (attributes[8] == 1) {
                        setPose( 36);
                        Client.setDamageCountIndex( -1);
                        return;
                    }
                    setPose( 23);
                    Client.setDamageCountIndex( -1);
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
                Client.shotCount++;
                consumeWeapon();
                setPose( 17);
                Client.setDamageCountIndex( -1);
                return;
            case 23:
                // Mode 23 uses one charge of weapon 20 the first time it is entered after that
                // weapon was selected (which clears attributes[15]); a stock of -1 is not charged.
                setPose( 46);
                velY = 0;
                if (attributes[15] == 0) {
                    attributes[15] = 1;
                    if (Client.weaponStock[attributes[3]][20] != -1) {
                        Client.weaponStock[attributes[3]][20]--;
                        Client.onActionUsed(this, 20);
                        return;
                    }
                }
                break;
            case 19:
                Client.shotCount++;
                consumeWeapon();
                setPose( 44);
                Client.setDamageCountIndex( -1);
                return;
            case 4:
                if (attributes[16] != 27)
                    Client.playSound( 179, -1);
                shotPower = 327680;
                attributes[9] = 0;
                // The nested call switches to mode 0 at once. The rest of this case still runs
                // afterwards, so isReady and setDamageCountIndex act on an actor already in mode 0.
                if (Client.shotCount >= getShotLimit())
                    changeStateTo((byte) 0);
                if (Client.isReady( attributes[16])) {
                    Client.setDamageCountIndex( -1);
                    return;
                }
                break;
            case 3:
                // Entering mode 3 is redirected to mode 0 once shotCount has reached getShotLimit(),
                // unless flag 32768 is set. The redirect runs the exit step of mode 3 before
                // entering mode 0.
                if (!(Client.shotCount < getShotLimit() || (0 != (flags & 32768)))) {
                    newMode = 0;
                    continue L1;
                }
                // Aiming starts with shotPower 0 and the fired flag attributes[9] cleared.
                attributes[9] = 0;
                shotPower = 0;
                if (attributes[5] == 1)
                    flags |= 1;
                // For units with attributes[12] 1, weapon 25 moves on to mode 27 from inside this
                // entry.
                if (attributes[16] == 25 && attributes[12] == 1)
                    changeStateTo( (byte) 27);
                if (attributes[16] == 18) {
                    newMode = 28;
                    continue L1;
                }
                break;
            case 20:
                if (Client.player != null)
                    setFacing(Client.player.attributes[5]);
                setPose( 10);
                // 786432 is 12.0: the unit is thrown along Client.player's facing, which it also
                // turns to.
                velX = attributes[5] * 786432;
                velY = 0;
                attributes[13] = 1;
                break;
            case 2:
                if (GameWorld.redrawPending)
                    GameWorld.setFocusEntity(Client.playerSlot);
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
                // While sliding, bounceX is 0.2 (13107), and stats[2] keeps the Y where the slide
                // began, for act's 22-unit check.
                bounceY = 21845;
                bounceX = 13107;
                setPose( 0);
                Client.setDamageCountIndex( -1);
                stats[2] = posY;
                return;
            case 14:
                Client.showMessage( 187);
                plainRebound = true;
                if (playerActor != null) {
                    if (areEnemies(attributes[3], playerActor.attributes[3]))
                        Client.enemyKills++;
                    playerActor.attributes[24]++;
                } else
                    Client.failCount++;
                setPose( 24);
                drawLayer = 6;
                stop();
                // Sinking: no sideways speed, velY 2.0, drawn at layer 6.
                velY = 131072;
                Client.setDamageCountIndex( -1);
                return;
            case 5:
                int i1 = 8;
                if (attributes[16] == 8)
                    i1 = 12;
                // (i1 + 1) * 5 - 1 gives 44 for most weapons and 64 for weapon 8; act fires at
                // every multiple of 5 below that.
                fireCountdown = (i1 + 1) * 5 - 1;
                if (attributes[16] != 27)
                    Client.playSound( 179, -1);
                shotPower = 327680;
                attributes[9] = 0;
                if (Client.shotCount >= getShotLimit())
                    changeStateTo( (byte) 0);
                if (Client.isReady( attributes[16])) {
                    Client.setDamageCountIndex( -1);
                    return;
                }
                break;
            case 15:
                plainRebound = true;
                animationSet = 5;
                flags &= -65;
                setAction( 0);
                drawLayer = 2;
                // Mode 15 is final: explosion kind 14 at the unit, pending damage cleared, and
                // events 63 and 67 on either side of the team count drop.
                explodeAt( posX >> 16, posY >> 16, 14);
                stats[9] = 0;
                GameWorld.triggerEvents((short) 63, this);
                // The team's unit count (Client.unitCounts) drops here (and in die(), which skips mode 15), between events 63 and 67. Because mode 15 can
                // never be left, it cannot drop twice for one actor.
                Client.unitCounts[attributes[3]]--;
                GameWorld.triggerEvents((short) 67, this);
                break;
            case 9:
                if (GameWorld.redrawPending)
                    GameWorld.setFocusEntity(Client.playerSlot);
                stats[2] = posY;
                if (attributes[7] == 0)
                    setPose( 1);
                else
                    setPose( 6);
                Client.setDamageCountIndex( -1);
                return;
            case 10:
                plainRebound = true;
                return;
            case 24:
                Client.shotCount++;
                consumeWeapon();
                // lastTime starts the 3 s tunnelling window, and attributes[25] counts the uses.
                lastTime = GameCanvas.elapsedMs();
                attributes[25]++;
                break;

            }
            break;
        }
    }


	final void renderUnit(GraphicsPainter g) {
		// Screen position is the whole-unit position minus the camera. attributes[14] 1, set by
		// selecting weapon 20, adds frame 80 of set 1 under the unit in the listed modes.
		int screenX = 0 + (posX >> 16) - GameWorld.cameraX;
		int screenY = 0 + (posY >> 16) - GameWorld.cameraY;
		int renderDir = flags & 7;

		MapRegion displaySprite = Client.animations[animationSet];

		if (action < 0) return;

		MapRegion.heldWeapon = -1;
		if (type == 1) {
			MapRegion.heldWeapon = attributes[16];
		}

		if (
			type == 1 &&
			attributes[14] == 1 &&
			(
				mode == 1 ||
				mode == 2 ||
				mode == 10 ||
				mode == 3 ||
				mode == 9
			)
		) {
			Client.animations[1].drawFrame(
				80,
				screenX,
				screenY,
				renderDir
			);
		}

		displaySprite.drawAnimFrame(
			action,
			frameIndex,
			screenX,
			screenY,
			renderDir
		);

		switch (mode) {
			case 1:
			case 3:
			case 35:
				// The health label is hidden in game state 4, for the focused unit in focus mode,
				// and in game state 9 for every unit except the one whose pending damage is being
				// counted.
				if (
					(
						Client.gameState != 9 ||
						slot == Client.damageCountIndex ||
						Client.indicatorsHidden ||
						Client.damageCountIndex == -1 ||
						GameWorld.entities[Client.damageCountIndex].type != 1 ||
						GameWorld.entities[Client.damageCountIndex].stats[9] <= 0
					) &&
					Client.gameState != 4 &&
					(
						!Client.focusMode ||
						GameWorld.entities[GameWorld.focusIndex] != this
					)
				) {
					// Turn mode 4 shows the fixed value 1000 instead of health.
					if (
						Client.matchMode != 4
					) {
						drawLabel(
							health,
							screenX,
							screenY - 25,
							false
						);
					} else {
						drawLabel(
							1000,
							screenX,
							screenY - 25,
							false
						);
					}
				}
				// Per weapon: 19, 23 and 29 draw the target cursor at the camera centre while
				// pickingTarget. For 23 the sprite becomes 4 when isBlocked says this unit would
				// not fit there. Other weapons draw the aim overlay in modes 3, 35 and 5.
				switch (attributes[16]) {
					case 19:
						if (pickingTarget) {
							int flip = (targetSide == -1) ? 1 : 0;
							Client.animations[4]
									.drawFrame(1,
									GameWorld.cameraCenterX - GameWorld.cameraX,
									GameWorld.cameraCenterY - GameWorld.cameraY,
									flip | 2);
						}
						break;
					case 22:
						break;
					case 23:
						if (pickingTarget) {
							int flip = (targetSide == -1) ? 1 : 0;
							int hoverSprite = 1;
							if (isBlocked(GameWorld.cameraCenterX << 16, GameWorld.cameraCenterY << 16)) {
								hoverSprite = 4;
							}
							Client.animations[4]
									.drawFrame(hoverSprite,
									GameWorld.cameraCenterX - GameWorld.cameraX,
									GameWorld.cameraCenterY - GameWorld.cameraY,
									flip);
						}
						break;
					case 29:
						if (pickingTarget) {
							int flip = (targetSide == -1) ? 1 : 0;
							Client.animations[4]
									.drawFrame(1,
									GameWorld.cameraCenterX - GameWorld.cameraX,
									GameWorld.cameraCenterY - GameWorld.cameraY,
									flip);
							break;
						}
						// Outside the pickingTarget state, action 29 draws the overlay only in modes 3 and
						// 35.
						if (mode != 3 && mode != 35) {
							break;
						}
						drawOverlay(
							screenX,
							screenY
						);
						break;
					default:
						if (mode != 3 && mode != 35 && mode != 5) {
							break;
						}
						drawOverlay(
							screenX,
							screenY
						);
						break;
				}
				break;
			case 4:
			case 5:
				// While charging or firing, the overlay is drawn for every weapon except none and
				// 19, 20, 23 and 24.
				switch (attributes[16]) {
					case -1:
					case 19:
					case 20:
					case 23:
					case 24:
						break;
					default:
						drawOverlay(
							screenX,
							screenY
						);
						break;
				}
				break;
			case 17:
				Client.animations[6]
						.drawFrame(0,
						GameWorld.cameraCenterX - GameWorld.cameraX,
						GameWorld.cameraCenterY - GameWorld.cameraY,
						0);
				break;
			case 25:
				drawLabel(
					stats[7] >> 16,
					screenX,
					screenY - 30,
					true
				);
				break;
			default:
				break;
		}

		// The arrow blinks on even frames for a unit marked by markWithArrow (unless it is the
		// focused one in focus mode) or with attributes[28] positive. Its frame alternates between
		// 24 and 25 over a 9-frame cycle.
		if (
			(
				(
					!Client.focusMode ||
					GameWorld.entities[GameWorld.focusIndex] != this
				) &&
				type == 1 &&
				attributes[22] == 1 ||
				type == 1 &&
				attributes[28] > 0
			) &&
			(Client.frameCounter & 1) == 0
		) {
			int arrowFrame = 24;
			if (Client.frameCounter % 9 <= 4) {
				arrowFrame = 25;
			}
			Client.animations[7]
					.drawFrame(arrowFrame,
					screenX,
					screenY - 44,
					0);
			// In quest mode 1, an icon from Client.iconTable is added above the arrow when
			// markWithArrow raised it and attributes[28] is not positive.
			if (
				Client.questMode == 1 &&
				attributes[28] <= 0
			) {
				Client.drawIcon(
					116 + Client.iconTable[Client.iconIndex][2],
					screenX,
					screenY - 37,
					33,
					getLabelColour()
				);
			}
		}
	}

	private void updateActions() {
		// Runs in modes 4 and 36. While attributes[9] is 0, charged weapons build power, instant
		// weapons fire on the first tick of the mode, and some weapons switch to their own mode.
		// Once fired, attributes[9] is 1 and attributes[27] counts down from 10.
		if (Client.cutsceneActive) return;

		if (attributes[9] == 0) {
			switch (attributes[16]) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 29:
					// Charging adds 5.0 per tick to the 5.0 set on entering mode 4, reaching 100
					// after 19 ticks. Bit 0x20 stops the increase and fires at once with the power
					// reached.
					boolean shiftHeld = (inputBits &
							0x20) != 0;
					if (!shiftHeld) {
						shotPower = shotPower + 81920 * 4;
					}
					if (shotPower >> 16 >= 100 ||
							shiftHeld) {
						Client.prepareAction();
						fireWeapon(attributes[16]);
						changeStateTo((byte) 0);
					}
					break;
				case 5:
				case 6:
				case 9:
				case 12:
				case 16:
				case 17:
				case 19:
				case 23:
				case 24:
				case 28:
					if (attributes[2] == 0) {
						fireWeapon(attributes[16]);
						// Weapon 23 goes back to aiming in mode 3, with the camera in mode 2 and
						// pickingTarget on.
						if (attributes[16] == 23 && mode != 16) {
							changeStateTo((byte) 3);
							Client.gameState = 3;
							GameWorld.setCameraMode(2);
							pickingTarget = true;
							return;
						}
						// Units with attributes[12] 1 return to aiming while shots remain in the
						// turn, and otherwise to mode 1.
						if (attributes[12] == 1 && mode != 16) {
							if (Client.shotCount >= getShotLimit()) {
								changeStateTo((byte) 1);
							} else {
								changeStateTo((byte) 3);
							}
						}
						// Weapons 19, 24 and 23 are deselected after use.
						if (attributes[16] == 19 || attributes[16] == 24 || attributes[16] == 23) {
							attributes[16] = -1;
						}
					}
					break;
				case 10:
					changeStateTo((byte) 18);
					break;
				case 11:
					changeStateTo((byte) 22);
					break;
				case 14:
					changeStateTo((byte) 21);
					break;
				case 15:
					GameWorld.stopTimer();
					changeStateTo((byte) 24);
					break;
				case 21:
					changeStateTo((byte) 25);
					// 6553600 is 100 in 16.16. In mode 25, renderUnit shows stats[7] >> 16, which is
					// 100.
					stats[7] = 6553600;
					setPose(38);
					consumeWeapon();
					break;
				case 22:
					changeStateTo((byte) 19);
					break;
				default:
					break;
			}
		}

		if (attributes[9] == 1) {
			if (attributes[27] == 0) {
				switch (attributes[16]) {
					// Weapons 5 and 6 allow 2 and 3 shots (getShotLimit). Ten ticks after a shot,
					// a unit with shots left returns to aiming; a planner unit goes to mode 1 with
					// state 33 to pick the next shot.
					case 5:
					case 6:
						if (Client.shotCount < getShotLimit()) {
							if (attributes[12] == 1) {
								changeStateTo((byte) 3);
							} else {
								changeStateTo((byte) 1);
								setState((byte) 33, (byte) -1);
							}
						} else {
							changeStateTo((byte) 1);
						}
						break;
					default:
						break;
				}
			}
			// This counts down on every call while attributes[9] is 1. The shot-limit check (getShotLimit) runs only on
			// the call where it reads 0.
			attributes[27]--;
		}
	}

	private void endTurn(boolean instant) {
		// Ends this actor's flight and hands control back. The actor is released, any targetMarker
		// is removed and Client.player's weapon is cleared. Actors with 0x8000 stop here.
		// Otherwise tracking and remote selection are reset, Client.player returns to mode 1
		// unless this actor's velX and velY are both nonzero, the client moves to state 5 and the
		// camera to mode 4.
		GameWorld.releaseEntity(slot);

		if (targetMarker != null) {
			if (Client.player != null) {
				Client.player.attributes[16] = -1;
			}
			GameWorld.releaseEntity(targetMarker.slot);
			targetMarker = null;
		}

		if ((flags & 0x8000) != 0) {
			return;
		}

		if (kind == 5) {
			Client.trackedActor = null;
			Client.effectTicks = 0;
		}
		if (type == 14 || type == 31) {
			Client.selectedUnit = null;
			if (Client.cutsceneActive) {
				Client.cutsceneActive = false;
			}
		}
		if (Client.player != null) {
			if (
				!isMovingDiagonally()
			) {
				Client.player.changeStateTo(
					(byte) 1
				);
			}
		}
		Client.changeState(
			5
		);

		if (instant) {
			Client.transitionType = 0;
		} else {
			Client.transitionType = 2;
		}
		GameWorld.setCameraMode(
			4
		);
	}

	private void handleInput() {
		// CAMERA_RETURN marks a unit with attributes[12] 1 in game state 3. CAMERA_CENTER marks
		// the focused unit in game state 2, or any unit in state 5 with freePlay. Input is dropped
		// when both or neither hold, unless a cutscene runs for a unit with attributes[12] 1.
		if (
			(this.slot == Client.playerSlot) &&	(flags & 0x8000) == 0
		) {
			int CAMERA_RETURN = 0;
			int CAMERA_CENTER = 0;
			if (
				attributes[12] == 1 &&
				Client.gameState == 3
			) {
				CAMERA_RETURN = 1;
			} else if (
				this == GameWorld.getEntityAt(GameWorld.focusIndex) &&
				Client.gameState == 2 ||
				Client.gameState == 5 &&
				GameWorld.freePlay
			) {
				attributes[9] = 0;
				CAMERA_CENTER = 1;
			}
			if (
				CAMERA_RETURN == CAMERA_CENTER &&
				(!Client.cutsceneActive || attributes[12] != 1)
			) {
				inputBits = 0;
				return;
			}
			// With no input, a walking unit stops, and units in modes 1 and 3 count
			// Client.idleFrames.
			if (inputBits == 0) {
				if (mode == 2) {
					changeStateTo((byte) 0);
					return;
				}
				if (
					mode == 1 ||
					mode == 3
				) {
					Client.idleFrames++;
				}
				return;
			}
			attributes[28] = 0;
			Client.idleFrames = 0;
			int UP = ((inputBits &
					1) != 0) ? 1 : 0;
			int DOWN = ((inputBits &
					2) != 0) ? 1 : 0;
			int LEFT = ((inputBits &
					0x40) != 0) ? 1 : 0;
			int RIGHT = ((inputBits &
					0x80) != 0) ? 1 : 0;
			int ATTACK = ((inputBits &
					4) != 0) ? 1 : 0;
			int SELECT = ((inputBits &
					8) != 0) ? 1 : 0;
			// Opposite bits held together cancel the whole tick.
			if (
				UP != 0 && DOWN != 0 ||
				ATTACK != 0 && SELECT != 0 ||
				LEFT != 0 && RIGHT != 0
			) {
				return;
			}
			// Bit 0x10 starts the shot: mode 5 for weapons 7 and 8, mode 4 otherwise. This is
			// skipped during cutscenes, for weapons 20, 25 and 18, and in modes 27 and 28.
			if (
				!Client.cutsceneActive && (inputBits &
						0x10) != 0 &&
						attributes[16] !=
								20 &&
						attributes[16] !=
								25 &&
						attributes[16] !=
								18 &&
						mode != 27 &&
						mode != 28
			) {
				inputBits = 0;
				if (Client.isCancelable((attributes[16]))) {
					Client.prepareAction();
					Client.playSound(-1);
				}
				if (
						attributes[16] == 7 ||
								attributes[16] == 8
				) {
					changeStateTo((byte) 5);
				} else {
					changeStateTo((byte) 4);
				}
				return;
			}
			if (LEFT == 0 && RIGHT == 0) {
				if (ATTACK == 0 && SELECT == 0) {
					if (UP != 0 || DOWN != 0) {
						inputBits =
								(inputBits &=
										(~4));
						inputBits =
								(inputBits &=
										(~8));
						switch (
								mode
						) {
							case 1:
							case 2:
							case 3: {
								// Bit 1 faces -1 and bit 2 faces 1. A changed facing uses up the
								// tick and updates attachedSprite's action; only an unchanged
								// facing steps forward through advance.
								byte previousFacing = attributes[5];
								setFacing(UP != 0 ? -1 : 1);
								if (previousFacing != attributes[5]) {
									if (Client.hasAttachedSprite() && attachedSprite != null && attachedSprite.attributes[1] != -1) {
										if (attributes[5] == 1) {
											attachedSprite.setAction(attachedSprite.attributes[1]);
											return;
										}
										attachedSprite.setAction(attachedSprite.attributes[0]);
									}
									return;
								}
								advance();
								break;
							}
							case 23: {
								if (UP != 0) {
									// In mode 23 the walk bits steer instead: each tick adds 0.25
									// (16384) toward the pressed side, capped at 4.0 (262144).
									velX -= 16384;
									attributes[5] =
											(-1);
									flags &= ~1;
									if (velX < -262144) {
										velX = -262144;
									}
								} else if (
										DOWN != 0
								) {
									attributes[5] =
											(+1);
									flags |= 1;
									velX += 16384;
									if (velX > 262144) {
										velX = 262144;
									}
								}
								break;
							}
							case 27:
							case 28:
								advance();
								break;
							default:
								break;
						}
					}
				} else {
					// The jump key on the side the unit faces (bit 4 when facing 1, bit 8 when
					// facing -1) picks the steep backward jump, attributes[7] 1; the other key
					// picks the forward jump.
					if (
							attributes[5] ==
									1 && ATTACK != 0
									|| attributes[5] ==
									-1 && SELECT != 0
					) {
						attributes[7] = 1;
					} else if (
							attributes[5] ==
									1 && SELECT != 0 ||
									attributes[5] == -1 &&
											ATTACK != 0
					) {
						attributes[7] = 0;
					}
					changeStateTo((byte) 9);
					inputBits =
							(inputBits &=
									~1);
					inputBits =
							(inputBits &=
									~2);
				}
			} else if (
					attributes[16] !=
							29 ||
							!pickingTarget
			) {
				switch (
						mode
				) {
					case 1:
					case 3:
					case 5:
					case 24:
						if (
								!Client.cutsceneActive &&
										Client.hasAimAngle((attributes[16]))
						) {
							if (
									attributes[
											16] == 15
							) {
								// Weapon 15 moves the aim in 45-degree steps (16384) between 16384
								// and 49152, at most once every 8 frames, with stats[8] holding
								// the last change. Other weapons move 1092, about 3 degrees, per
								// tick within 0..65536.
								if (
										LEFT != 0 &&
												stats[5] <
														49152 &&
												Client.frameCounter -
														stats[
																8] >
														8
								) {
									stats[5] +=
											16384;
									stats[
											8] = Client.frameCounter;
								}
								if (
										RIGHT != 0 &&
												stats[5] >
														16384 &&
												Client.frameCounter -
														stats[
																8] >
														8
								) {
									stats[5] -=
											16384;
									stats[
											8] = Client.frameCounter;
								}
							} else {
								if (
										LEFT != 0 &&
												stats[5] <
														65536
								) {
									stats[5] +=
											1092;
								}
								if (
										RIGHT != 0 &&
												stats[5] >
														0
								) {
									stats[5] -=
											1092;
								}
								if (
										stats[5] >
												65536
								) {
									stats[5] =
											65536;
								}
								if (
										stats[5] < 0
								) {
									stats[5] = 0;
								}
							}
						}
						break;
					default:
						break;
				}
			}
			Client.idleFrames = 0;
		}
	}

	static void resetInput() {
		inputBits = 0;
	}

	final void readInput() {
		// Builds inputBits from the keys, and does nothing while Client.busy. Walk bits 1 and 2
		// follow held keys and clear on release. Aim bits 0x40 and 0x80 are set while held but not
		// cleared here. Jump bits 4 and 8 come from presses, except in modes 23 and 25.
		if (Client.busy) return;

		if (GameCanvas.isHeld(
				2052
		)) {
			inputBits |= 1;
		} else {
			inputBits &=
					~1;
		}
		if (GameCanvas.isHeld(
				8200
		)) {
			inputBits |=
					2;
		} else {
			inputBits &=
					~2;
		}
		if (GameCanvas.isHeld(
				513
		)) {
			inputBits |=
					0x40;
		}
		if (GameCanvas.isHeld(
				32770
		)) {
			inputBits |=
					0x80;
		}
		if (
				GameCanvas.isPressed(256) &&
						(mode != 23) &&
						(mode != 25)
		) {
			inputBits |=
					4;
		}
		if (
				GameCanvas.isPressed(1024) &&
						(mode != 23) &&
						(mode != 25)
		) {
			inputBits |=
					8;
		}
		// The fire key counts only in game state 2 with a weapon selected and no cutscene. It
		// gives 0x200 while a dialog is unfinished, 0x20 in modes 24 and 25, which ends them, and
		// 0x10 otherwise.
		if (
				GameCanvas.isPressed(
						4112
				) &&
						!Client.cutsceneActive &&
						attributes[16] !=
								-1 &&
						Client.gameState ==
								2
		) {
			if (
					Client.activeDialog != null &&
							!Client.dialogDone
			) {
				inputBits |=
						0x200;
			} else if (
					mode != 24 &&
							mode != 25
			) {
				inputBits |=
						0x10;
			} else {
				inputBits |=
						0x20;
			}
		}
		// In aiming mode 3 with a fused weapon, this key steps Client.fuseSeconds and sets
		// attributes[31] to 40 on Client.player.
		if (
				GameCanvas.isPressed(262144) &&
						mode == 3 &&
						Client.hasFuse(
								(attributes[
										16])
						)
		) {
			Client.fuseSeconds++;
			if (Client.player != null) {
				Client.player.attributes[
						31] = 40;
			}
			// fuseSeconds cycles through 1..5 and never returns to 0 here.
			if (Client.fuseSeconds > 5) {
				Client.fuseSeconds = 1;
			}
		}
	}

	private void advance() {
		// One walking step is 2 units (131072) along attributes[5], doubled while tunnelling at an
		// aim of 90 degrees or more.
		int moveAmount =
				131072 *
						attributes[5];
		if (mode == 24 && stats[5] >= 32768) {
			moveAmount <<= 1;
		}

		int stepResult;
		if (
				(stepResult = tryStep(
						moveAmount,
						this.posX,
						posY
				)) == -1
		) {
			// With no ground within tryStep's 8 rows, tunnelling ends; other units fall, in mode
			// 7, or mode 23 when attributes[14] is set.
			if (mode == 24) {
				changeStateTo(
						(byte) 0
				);
				return;
			}
			if (attributes[14] == 0) {
				changeStateTo(
						(byte) 7
				);
			} else {
				changeStateTo(
						(byte) 23
				);
			}
		}
		// A found step makes the unit walk (mode 2) and collects any type 10 it now overlaps;
		// sounds play on animation frames 0 and 2.
		if (stepResult == 1) {
			if (
					mode != 2 &&
							mode != 24
			) {
				changeStateTo(
						(byte) 2
				);
			}
			for (
					int i = 0;
					i < GameWorld.activeSlotEnd;
					i++
			) {
				if (
						GameWorld.entityActive[
								i] ==
								1 &&
								GameWorld.entities[
										i].type ==
										10 &&
								canCollide(
										GameWorld.entities[
												i],
										posX,
										posY
								)
				) {
					interact(
							GameWorld.entities[
									i],
							0
					);
				}
			}
			if (
					frameIndex ==
							0
			) {
				Client.playSound(
						-1
				);
			} else if (
					frameIndex ==
							2
			) {
				Client.playSound(
						-1
				);
			}
		} else {
			// A wall ends walking or aiming.
			if (
					mode == 2 ||
							mode == 3
			) {
				changeStateTo(
						(byte) 0
				);
			}
		}
		// This is applied after every step result, blocked or failed too, so the edge and map
		// checks in tryMoveTo run on every call.
		tryMoveTo(
				stats[0],
				stats[1]
		);
	}

	// Returns 1 when a step was found, 0 when blocked going up, -1 when falling
	private int tryStep(
		int moveBy,
		int oldX,
		int oldY
	) {
		// Results go to stats[0] and stats[1], and callers then move there with moveTo or
		// tryMoveTo. attributes[6] records the slope: 1 after rising 2 or more units, -1 when
		// ground was found lower and the next step would drop again, 0 otherwise.
		stats[0] = oldX;
		stats[1] = oldY;
		int newX =
				stats[0] + moveBy;
		int newY = stats[1];
		int step = 65536;
		// isBlocked returns true when the point collides, so this branch climbs. It tries up to
		// four one-pixel rises (65536 each) before the step counts as blocked.
		if (
				isBlocked(newX, newY)
		) {
			for (
					int i = 0;
					i < 4;
					i++
			) {
				newY -= step;
				if (
						!isBlocked(
								newX,
								newY
						)
				) {
					stats[0] = newX;
					stats[1] = newY;
					if (
							i > 0
					) {
						attributes[
								6] =
								1;
					}
					return 1;
				}
			}
			return 0;
		}
		// Free at the same height: the unit is lowered while the box one unit further down is
		// free, for up to 8 rows. If the box first meets ground 3 units down, the unit stands 2
		// units lower. With no ground, -1 returns with stats[0] advanced and stats[1] unchanged.
		for (
				int i = 0;
				i < 8;
				i++
		) {
			if (
					isBlocked(
							newX,
							newY +
									step
					)
			) {
				stats[0] = newX;
				stats[1] = newY;
				if (
						i >
								0 &&
								!isBlocked(
										newX + moveBy,
										newY + (step << 1)
								)
				) {
					attributes[
							6] =
							-1;
				} else {
					attributes[
							6] =
							0;
				}
				return 1;
			}
			newY += step;
		}
		stats[0] = newX;
		return -1;
	}

	final boolean isBlocked(int x, int y) {
		// Tests this actor's bounding box at (x, y), not a single point. Terrain comes from
		// canCollide against GameWorld.terrainEntity, so the collision bit and mask bit 1 apply.
		// Actors with 0x8000 are never blocked.
		if ((flags & 0x8000) != 0) {
			return false;
		}
		boolean blocked =
				canCollide(GameWorld.terrainEntity, x, y);
		boolean collides =
				false;
		// Type 29 entities block only while GameWorld.spawnCounter is non-zero.
		if (GameWorld.spawnCounter !=
				0) {
			Actor target =
					findTargetAt(x, y);
			if (target !=
					null) {
				if (
						target.type ==
								29
				) {
					collides =
							true;
				}
			}
		}
		return blocked || collides;
	}

	final boolean tryMoveTo(
			int posX,
			int posY
	) {
		// Checks run in order. Reaching mapHeight kills the unit. Going 17 units (1114112) below
		// limitY starts mode 14, or releases a 0x8000 actor. An x outside the open interval from 0
		// to mapWidth kills the unit, with a sound unless 0x8000 is set. A blocked box refuses the
		// move and returns false.
		if (posY >= GameWorld.mapHeight << 16) {
			die();
			return true;
		}

		if (posY >= (GameWorld.limitY << 16) + 1114112) {
			if ((flags & 0x8000) != 0) {
				GameWorld.releaseEntity(slot);
				return true;
			} else {
				changeStateTo((byte) 14);
			}
		}

		if (posX > 0 && posX < (GameWorld.mapWidth << 16)) {
			if (
					isBlocked(
							posX,
							posY
					)
			) {
				if (
						mode !=
								12 &&
								mode !=
										11
				) {
					stop();
				}
				if (
						isDisabled()
				) {
					changeStateTo(
							(byte) 15
					);
				}
				return false;
			}
			int oldPosX =
					this.posX;
			int oldPosY =
					this.posY;
			this.posX =
					posX;
			this.posY =
					posY;
			// Team 0 units trigger overlays with the position they just left.
			if (
					attributes[3] ==
							0
			) {
				GameWorld.triggerOverlays(
						this,
						oldPosX,
						oldPosY
				);
			}

			// The attached sprite follows only the active unit, after the move is committed.
			if (
					attachedSprite !=
					null
			) {
				if (
						this ==
								Client.player
				) {
					attachedSprite.posX =
							this.posX;
					attachedSprite.posY =
							this.posY;
				}
			}
			return true;
		} else {
			if (
					(flags &
							0x8000) ==
							0
			) {
				Client.playSound(
						-1
				);
			}
			die();
			return true;
		}
	}

	final boolean startTeleport(
		int targetX,
		int targetY
	) {
		if (
				isBlocked(
						targetX,
						targetY
				)
		) {
			return false;
		}
		// GameWorld.timeLeft / 1000 must be at least 10. If it is lower, or the target collides,
		// nothing changes.
		int time =
				(int) (GameWorld.timeLeft /
						1000L);
		if (time < 10) {
			return false;
		}
		// stats[3] and stats[4] keep the destination; updateTeleport moves the unit there after
		// 2.5 s.
		stats[3] =
				targetX;
		stats[4] =
				targetY;
		Client.changeState(
				2
		);
		GameWorld.setCameraMode(
				3
		);
		Actor.teleportStartTime =
				GameCanvas.elapsedMs();
		changeStateTo(
				(byte) 16
		);
		return true;
	}

	/// Executes an action for this actor.
	/// This method dispatches ranged attacks, placed effects and markers, then
	/// consumes the selected item and advances the turn bookkeeping.
	///
	/// @param weapon the selected weapon
	private void fireWeapon(int weapon) {
		// attributes[9] is set to 1 just below, so while freePlay is set a second call on the
		// same actor does nothing.
		if (this.attributes[9] == 1 && GameWorld.freePlay) {
			return;
		}

		// attributes[27] 10 is the delay updateActions waits before weapons 5 and 6 may shoot
		// again; both Client lock flags are cleared.
		this.attributes[27] = 10;
		this.attributes[9] = 1;
		Client.moveLocked = false;
		Client.fireLocked = false;

		// Actions 7 and 8 add a random spread to the aim angle.
		int angle = stats[5] * 180 >> 16;
		if (weapon == 7 || weapon == 8) {
			angle += Client.randomBetween(-10, 10);
		}

		int speed = Client.speedOf(weapon);
		if (Client.isChargeable(weapon)) {
			// The product is taken in long so it cannot overflow before the shift. For example,
			// speed 1000 with shotPower 327680 (5.0) gives 5000, and then 50 after dividing by
			// 100.
			speed = (int) ((long) speed * shotPower >> 16) / 100;
		}

		int dirX = Client.sin(angle);
		int dirY = Client.cos(angle);

		// Missile-like actions get extra spawn separation so the initial projectile does
		// not immediately appear inside the actor hitbox.
		int spawnDistance = getSpawnOffset(weapon);

		// offsetX and offsetY are the spawn offset from the launch point, and dx and dy are the per-step
		// velocity. Only x is mirrored by the direction in attributes[5].
		int offsetX = this.attributes[5] * (int) ((long) spawnDistance * dirX >> 16);
		int offsetY = (int) ((long) spawnDistance * dirY >> 16);
		int dx = this.attributes[5] * (int) ((long) speed * dirX >> 16);
		int dy = (int) ((long) speed * dirY >> 16);

		// The launch point is 8.5 units above the position (getCenterY) plus the spawn offset.
		int launchY = getCenterY();

		int spawnX = posX + offsetX;
		int spawnY = launchY + offsetY;

		switch (weapon) {
			// Weapons 0 to 4 and 29 launch a type 2 shot of kind 0, 3, 18, 7, 20 or 17; weapons 0
			// and 29 also leave a muzzle particle.
			case 0:
			{
				Actor particle;
				(particle = GameWorld.allocateEntity(5)).init(5, spawnX, spawnY);
				particle.setAnimationSet(2);
				particle.setAction(1);
				spawnProjectile(spawnX, spawnY, dx, dy, (byte)0);
				break;
			}
			case 1:
			{
				spawnProjectile(spawnX, spawnY, dx, dy, (byte)3);
				break;
			}
			case 2:
			{
				spawnProjectile(spawnX, spawnY, dx, dy, (byte)18);
				break;
			}
			case 3:
			{
				spawnProjectile(spawnX, spawnY, dx, dy, (byte)7);
				break;
			}
			case 4:
			{
				spawnProjectile(spawnX, spawnY, dx, dy, (byte)20);
				break;
			}
			case 5:
			case 6:
			case 7:
			case 8:
			{
				int stepY = dy;
				int stepX = dx;
				int traceY = spawnY;
				int traceX = spawnX;
				if (stepX == 0 && stepY == 0) {
					break;
				}
				if (weapon != 7 && weapon != 8) {
					Client.playSound(-1);
				}
				// A flash appears 18 units (1179648) along the aim, from 8 units above the
				// position.
				int flashX = this.attributes[5] * (int) (1179648L * Client.sin(angle) >> 16);
				int flashY = (int) (1179648L * Client.cos(angle) >> 16);
				Actor flash;
				(flash = GameWorld.allocateEntity(5)).init(5, this.posX + flashX, this.posY - 8 + flashY);
				flash.setAnimationSet(2);
				flash.setAction(0);
				// Traces the shot until it leaves the map, hits terrain or hits a unit.
				trace:
				while (true) {
					// The beam advances one velocity step per loop. At each point it tests a 2 by
					// 2 terrain area, then every other active, non-disabled unit with
					// attributes[30] 0 and a box within 2 units.
					traceX += stepX;
					traceY += stepY;
					int tileX = traceX >> 16;
					int tileY = traceY >> 16;
					if (tileX < 0 || tileX > GameWorld.mapWidth || tileY < 0 || tileY > GameWorld.mapHeight) {
						break;
					}
					if (GameWorld.isAreaBlocked(tileX, tileY, 2, 2)) {
						explodeBeamHit(weapon, tileX, tileY);
						break;
					}
					for (int e = GameWorld.firstEntity; e < GameWorld.firstEntity + GameWorld.entityCount; e++) {
						Actor target;
						if (GameWorld.entityActive[e] == 1 && (target = GameWorld.entities[e]) != this
								&& target.type == 1 && target.attributes[30] == 0 && !target.isDisabled()
								&& Client.pointNearRect((target.posX >> 16) + target.bounds[0],
								(target.posY >> 16) + target.bounds[1], target.bounds[2] - target.bounds[0],
								target.bounds[3] - target.bounds[1], tileX, tileY, 2)) {
							explodeBeamHit(weapon, tileX, tileY);
							break trace;
						}
					}
				}
				break;
			}
			case 9:
			{
				// Weapon 9 fires a kind 5 shot and stores its angle, start and velocity in Client.
				spawnProjectile(spawnX, spawnY, dx, dy, (byte)5);
				Client.pendingAngle = angle;
				Client.trackedX = spawnX;
				Client.trackedY = spawnY;
				Client.pendingDx = dx;
				Client.pendingDy = dy;
				Client.playSound(-1);
				break;
			}
			case 11:
			{
				// Weapons 11 and 14 explode at once, 3 units in front of the spawn point, with
				// kinds 23 and 22.
				explodeAt((spawnX >> 16) + this.attributes[5] * 3, spawnY >> 16, 23);
				break;
			}
			case 12:
			{
				// Weapon 12 places a type 19 9 units (589824) ahead plus one velocity step,
				// snapped to whole units by >> 16 << 16.
				GameWorld.allocateEntity(19).init(19, spawnX + dx + this.attributes[5] * 589824 >> 16 << 16, spawnY + dy >> 16 << 16);
				break;
			}
			case 14:
			{
				explodeAt(spawnX + this.attributes[5] * 3 >> 16, spawnY >> 16, 22);
				break;
			}
			case 16:
			{
				// attributes[0] 1 makes updateMine add 4 s to the countdown, so a type 16 placed
				// here bursts 8 s after a unit comes near, and one read from the map after 4 s.
				Actor mine = GameWorld.allocateEntity(16);
				mine.init(16, spawnX + dx + this.attributes[5] * 589824 >> 16 << 16, spawnY + dy >> 16 << 16);
				mine.velX = 0;
				mine.velY = 0;
				mine.bounceY = 16384;
				mine.lastTime = GameCanvas.elapsedMs();
				mine.attributes[0] = 1;
				break;
			}
			case 17:
			{
				// Weapon 17 spawns a type 14 with attributes[1] 1 (25 s life, can become type 31).
				// The camera follows it, and Client.lastTick keeps this key press from acting on
				// it.
				Client.lastTick = Client.frameCounter;
				Actor unit;
				(unit = GameWorld.allocateEntity(14)).init(14, spawnX + dx >> 16 << 16, spawnY + dy >> 16 << 16);
				GameWorld.resumeTimer();
				GameWorld.setFocusEntity(unit.slot);
				unit.attributes[1] = 1;
				Client.selectedUnit = unit;
				break;
			}
			case 19: // Place the target marker and drop a volley at the target point
			{
				GameWorld.stopTimer();
				// The previous marker is removed first, so at most one targetMarker exists.
				if (targetMarker != null) {
					GameWorld.releaseEntity(targetMarker.slot);
					targetMarker = null;
				}
				(targetMarker = GameWorld.allocateEntity(4)).init(4, targetPointX << 16, targetPointY << 16);
				targetMarker.setAnimationSet(4);
				targetMarker.setAction(1);
				targetMarker.flags &= ~0x40;
				pickingTarget = false;
				int sin15 = Client.sin(15);
				int cos15 = Client.cos(15);

				// Horizontal offset of the volley, kept inside the map.
				int volleyOffset = ((targetPointY - 48) * (int) (((long) sin15 << 16) / cos15) >> 16) + 38;
				// volleyOffset is the sideways distance covered by a fall at 15 degrees from
				// height 48 down to targetPointY, plus 38. targetPointY 248 gives about 200 ×
				// 0.268 = 53, so 91. The clamps below keep the first effect inside the map.
				if (targetSide == 1) {
					if (volleyOffset + targetPointX - 38 > GameWorld.mapWidth) {
						volleyOffset = GameWorld.mapWidth - 76;
					}
				} else if (targetPointX - volleyOffset + 38 < 0) {
					volleyOffset = 76;
				}
				// volleyCount is static and is reset to 0 only by trySelectWeapon for actions 19 and 29.
				// Together the calls spawn at most five volley effects, and a repeated call
				// without a new selection spawns none.
				while (volleyCount < 5) {
					int distance = volleyCount * 15;
					int effectX = 0;
					int effectDy = (int)(196608L * cos15 >> 16);
					// Effects are spaced 15 map units apart, so they sit at offsets 0, 15, 30, 45
					// and 60 back toward the anchor. With any direction other than 1 or -1, effectX
					// stays 0 and dx keeps its earlier value.
					if (targetSide == 1) {
						effectX = targetPointX + volleyOffset - distance;
						dx = -(int) (196608L * sin15 >> 16);
					} else if (targetSide == -1) {
						effectX = targetPointX - volleyOffset + distance;
						dx = (int) (196608L * sin15 >> 16);
					}
					// 3145728 is 48 << 16, the same height of 48 used for volleyOffset. 196608 above is 3 <<
					// 16, the speed of each volley effect.
					spawnProjectile(effectX << 16, 3145728, dx, effectDy, (byte) 4);
					volleyCount++;
				}
				break;
			}
			case 22:
			{
				// Weapon 22 strikes the 14 by 25 box 2 units in front of the unit.
				flagNearbyEntities((posX >> 16) + (this.attributes[5] << 1), posY >> 16);
				break;
			}
			case 23:
			{
				// The teleport goes ahead only when startTeleport accepts the target; the marker
				// then shows the destination until updateTeleport releases it.
				if (startTeleport(targetPointX << 16, targetPointY << 16)) {
					pickingTarget = false;
					(targetMarker = GameWorld.allocateEntity(4)).init(4, targetPointX << 16, targetPointY << 16);
					targetMarker.setAnimationSet(4);
					targetMarker.setAction(1);
					targetMarker.flags &= ~0x40;
					break;
				}
				// When the anchor is not clear, the method returns before the bookkeeping, so no
				// charge is used and shotCount does not advance.
				return;
			}
			case 28:
			{
				// Weapon 28 spawns a type 14 with attributes[1] 0, which explodes on the fire key
				// and lives 10 s.
				Client.lastTick = Client.frameCounter;
				Actor unit = GameWorld.allocateEntity(14);
				unit.init(14, spawnX + dx >> 16 << 16, spawnY + dy >> 16 << 16);
				GameWorld.resumeTimer();
				GameWorld.setFocusEntity(unit.slot);
				unit.attributes[1] = 0;
				Client.selectedUnit = unit;
				break;
			}
			case 29:
			{
				Actor particle;
				(particle = GameWorld.allocateEntity(5)).init(5, spawnX, spawnY);
				particle.setAnimationSet(2);
				particle.setAction(1);
				spawnProjectile(spawnX, spawnY, dx, dy, (byte)17);
				break;
			}
			default:
				break;
		}
		// When bit 0x8000 is set, the item consumption and turn bookkeeping below is skipped.
		if ((flags & 0x8000) != 0) {
			return;
		}

		// Actions 7 and 8 never set a timeout, use a charge or advance shotCount.
		if (weapon != 7 && weapon != 8) {
			startShotPhase();
		}

		// Item availability tables use values as remaining uses per team/action pair.
		if (this.attributes[3] != -1 && this.attributes[16] != -1 && (weapon != 7) && (weapon != 8)) {
			// A stock of -1 marks an item that is never used up. Otherwise a charge is taken only
			// by the first action of a turn, while shotCount is still 0, or whenever
			// freePlay is set.
			if (Client.weaponStock[this.attributes[3]][this.attributes[16]] != -1
					&& (Client.shotCount == 0 || GameWorld.freePlay)) {
				consumeWeapon();
			}
		}
		if ((weapon != 7) && (weapon != 8)) {
			Client.shotCount++;
		}
		// When the team has no uses of the item left, teammates that still have it
		// selected lose the selection too.
		if (this.attributes[16] != -1 && Client.weaponStock[this.attributes[3]][this.attributes[16]] == 0) {
			for (int e = GameWorld.firstEntity; e < GameWorld.firstEntity + GameWorld.entityCount; e++) {
				Actor teammate;
				if (GameWorld.entityActive[e] == 1 && (teammate = GameWorld.entities[e]) != null
						&& teammate.type == 1 && !teammate.isDisabled()) {
					if (teammate.attributes[3] == this.attributes[3]
							&& (teammate.attributes[16] == this.attributes[16])) {
						teammate.attributes[16] = -1;
					}
				}
			}
			this.attributes[16] = -1;
		}
	}

	/// Searches for actors that overlap the area in front of this actor and applies
	/// effect 24 to them. This is used by close-range effects.
	///
	/// @param x source x coordinate in map units
	/// @param y source y coordinate in map units
	private void flagNearbyEntities(int x, int y) {
		Client.playSound(0xC1);

		int sx = x;
		int sy = y - 25;

		// Facing left moves the area to the other side of the actor.
		if (this.attributes[5] == -1) {
			sx = x - 14;
		}
		// Hits active units and type 15, 16 and 10 actors that overlap the 14 by 25 box, with the
		// damage in row 24 of weaponStats. For units, onHit's weapon 24 also starts knockback mode
		// 20 through addPendingDamage.
		for (int i = 0; i < GameWorld.activeSlotEnd; i++) {
			Actor target;
			if (GameWorld.entityActive[i] == 1 && ((target = GameWorld.entities[i]) != this)
					&& ((target.type == 1) || (target.type == 15) || (target.type == 16) || (target.type == 10))
					&& Client.rectsIntersect(sx, sy, 14, 25, (target.posX >> 16) + target.bounds[0],
					(target.posY >> 16) + target.bounds[1], target.bounds[2] - target.bounds[0], target.bounds[3] - target.bounds[1])) {
				target.onHit(24, Client.weaponStats[24][0]);
			}
		}
	}

	/// Updates the actor state only when the state actually changes.
	/// Also clears or sets flag 0x40 depending on the new state.
	///
	/// @param pose the new action/state identifier.
	final void setPose(int pose) {
		if (this.action != pose) {
			setAction(pose);
			switch (pose) {
				case 0:
				case 2:
				case 4:
				case 8:
				case 16:
				case 18:
				case 19:
				case 22:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 37:
				case 38:
				case 40:
				case 41:
				case 42:
				case 47:
				case 50:
				case 55: {
					this.flags &= 0xFFFFFFBF;
					return;
				}
				default:
					this.flags |= 0x40;
					return;
			}
		}
	}

	/// Draws a numeric label for an actor.
	/// The label is suppressed while an auxiliary menu/panel is open.
	///
	/// @param value the number to draw; 1000 means the global default value
	/// @param x text x in screen coordinates
	/// @param y text y in screen coordinates
	/// @param selected whether the label should blink
	private void drawLabel(int value, int x, int y, boolean selected) {
		if (Client.menuOpen) {
			return;
		}

		Client.textBuffer.clear();

		// 1000 is a sentinel meaning "show Client.defaultHealth"
		if (value == 1000) {
			Client.textBuffer.appendInt(Client.defaultHealth);
		} else {
			Client.textBuffer.appendInt(value);
		}

		// Selected labels blink at a slow rate.
		if (selected && Client.frameCounter / 5 % 2 != 0) {
			Client.drawText(Client.textBuffer, x, y, 0x21, Client.labelColourBlink);
			return;
		}

		Client.drawText(Client.textBuffer, x, y, 0x21, this.getLabelColour());
	}

	/// Adds a hit's damage to the damage pending in stats[9] and ends the turn of the
	/// active player when the hit unit is that player.
	/// The amount depends on the current match mode.
	///
	/// @param weapon weapon (explosion kind) of the hit
	/// @param damage damage before the match mode adjustments
	private void addPendingDamage(int weapon, int damage) {
		if (weapon == 23) {
			// weapon 23 sets the damage to half of health, but match modes 3 and 4, and mode 1 for available
			// kinds, override it afterward.
			damage = this.health / 2;
		}
		if (weapon == 24) {
			this.changeStateTo((byte)20);
		}
		if (Client.matchMode == 3) {
			damage = this.health;
		} else if (Client.matchMode == 1) {
			if (Client.isAvailable(weapon)) {
				damage = this.health;
			}
		} else if (Client.matchMode == 4) {
			damage = 0;
		}
		// Health is not lowered here; stats[9] collects the damage. A hit on Client.player outside
		// freePlay uses up the rest of the turn and, when no menu is open, moves to state 5 and
		// stops the timer.
		this.stats[9] += damage;
		if (Client.player.slot != this.slot || GameWorld.freePlay) {
			return;
		}
		Client.shotCount = this.getShotLimit();
		Client.turnEnded = true;
		if (!Client.menuOpen) {
			Client.changeState(5);
			GameWorld.stopTimer();
		}
	}

	/// Draws the overlay decorations attached to this actor: the aiming markers
	/// and the crosshair.
	///
	/// @param x actor screen-space x
	/// @param y actor screen-space y
	private void drawOverlay(int x, int y) {
		if ((this.attributes[9] == 1 && Client.isChargeable(this.attributes[16])) || (this.flags & 0x8000) != 0) {
			return;
		}
		int angle;
		int dirX = Client.sin(angle = this.stats[5] * 180 >> 16);
		int dirY = Client.cos(angle);
		// 3670016 is 56 << 16, so the crosshair is drawn 56 units along the aim. The final >> 16
		// converts to screen units.
		int crosshairX = this.attributes[5] * (int) (3670016L * dirX >> 16) >> 16;
		int crosshairY = (int)(3670016L * dirY >> 16) >> 16;
		int markerOffset = 0;
		if (this.attributes[9] == 0 && (this.mode == 4 || this.mode == 36)) {
			// One aiming marker is drawn along the aim direction per 15 units of the charge value.
			int count = (((shotPower >> 16) + 15 - 1) / 15);
			// Example: shotPower 50.0 gives (50 + 14) / 15 = 4 markers, frames 13 to 16 of set 2.
			for (int marker = 0; marker < count; ++marker) {
				Client.animations[2].getFrameBounds(marker + 13, 0, 0);
				int markerWidth = Client.frameBounds[2] - Client.frameBounds[0];
				int markerX = this.attributes[5] * (int) ((long) (markerOffset + 720896) * dirX >> 16) >> 16;
				Client.animations[2].drawFrame(marker + 13, x + markerX,
						y - 8 + ((int) ((long) (markerOffset + 720896) * dirY >> 16) >> 16), 0);
				// Precedence makes this ((markerWidth * 3) << 16) >> 2, so each marker is 0.75 times markerWidth
				// further out than the previous one. The first sits at 11 units (720896).
				markerOffset += markerWidth * 3 << 16 >> 2;
			}
		}
		if (Client.hasAimAngle(this.attributes[16])) {
			Client.animations[4].drawFrame(0, x + crosshairX, y - 8 + crosshairY, 0);
		}
	}

	/// Returns whether the supplied id lies in the range of slots with sprites.
	///
	/// @param slotId slot value to validate
	/// @return true when the slot id runs from 0 through 4
	static boolean isWeaponModule(int slotId) {
		if (slotId >= 0 && slotId <= 4) {
			return true;
		}
		return false;
	}

	/// Returns the atlas frame index for a module and a weapon.
	///
	/// @param module module (slot) value
	/// @param weapon the weapon to draw
	/// @return the atlas frame index to draw, or -1 when there is none
	static int getWeaponFrame(int module, int weapon) {
		if (!isWeaponModule(module)) {
			return -1;
		}

		switch (weapon) {
			case -1:
			case 10:
			case 11:
			case 14:
			case 15:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
				return -1;
			case 1:
				return module + 36;
			case 2:
				return module + 75;
			case 3:
				return 52;
			case 4:
				return module + 47;
			case 5:
				return module + 10;
			case 6:
				return module + 5;
			case 7:
				return module + 64;
			case 8:
				return module + 81;
			case 9:
				return module + 31;
			case 12:
				return 57;
			case 16:
				return 106;
			case 17:
			case 28:
				// These weapons cycle through frames 41 to 43 by frame count, whatever the module.
				return 41 + Client.frameCounter % 3;
			case 29:
				return module;
			default:
				// Five frames per weapon, one per module. For example, weapon 13 in module 2 gives 67.
				return weapon * 5 + module;
		}
	}

	/// Returns how many shots the selected weapon allows in a turn; shotCount is compared with it.
	///
	/// @return 2 for weapon 5, 3 for weapon 6, 1 for the rest, 10000 while freePlay is set
	final int getShotLimit() {
		if (GameWorld.freePlay) {
			return 10000;
		}
		switch (this.attributes[16]) {
			case 5:
				return 2;
			case 6:
				return 3;
			default:
				return 1;
		}
	}

	/// Attempts to assign an action to this actor.
	/// Checks the team's remaining uses of the action and prepares the
	/// action-specific state.
	///
	/// @param weapon the weapon to select
	/// @return true if the action was validly assigned and processed.
	final boolean trySelectWeapon(byte weapon) {
		byte previousWeapon = this.attributes[16];
		if (Client.hasFuse(weapon)) {
			Client.fuseSeconds = 3;
		}
		// The marker is released before the stock check, so even a refused selection drops it.
		if (targetMarker != null) {
			GameWorld.releaseEntity(targetMarker.slot);
			targetMarker = null;
		}
		// weaponStock check
		if (Client.weaponStock[this.attributes[3]][weapon] == 0) {
			return false;
		}
		this.attributes[16] = weapon;
		// Choosing any weapon but 24 pulls a unit out of modes 17 and 27 by writing mode directly,
		// without changeStateTo's exit and entry steps.
		if ((this.mode == 17 || this.mode == 27) && weapon != 24) {
			this.mode = 1;
		}
		switch (this.attributes[16]) {
			case 0:
			case 1:
			case 2:
			case 4:
				pickingTarget = false;
				break;
			case 15:
				this.stats[5] = 32768;
				this.setPose(39);
				break;
			case 18:
				this.changeStateTo((byte)28);
				break;
			case 19:
			case 29:
				// Weapons 19 and 29 start target picking at the unit's own position, reset
				// volleyCount and release every type 3 actor.
				targetPointX = this.posX >> 16;
				targetPointY = this.posY >> 16;
				volleyCount = 0;
				pickingTarget = true;
				if (targetMarker != null) {
					GameWorld.releaseEntity(targetMarker.slot);
					targetMarker = null;
				}
				for (int i = 0; i < GameWorld.activeSlotEnd; ++i) {
					if (GameWorld.entities[i].type != 3) continue;
					GameWorld.releaseEntity(i);
				}
				Client.changeState(3);
				break;
			case 20:
				this.attributes[14] = 1;
				this.attributes[15] = 0;
				break;
			case 21:
				this.attributes[18] = 0;
				this.attributes[19] = 0;
				break;
			case 23:
				pickingTarget = true;
				this.stats[3] = this.posX >> 16;
				this.stats[4] = this.posY >> 16;
				Client.changeState(3);
				GameWorld.setCameraMode(1);
				break;
			case 25:
				this.changeStateTo((byte)27);
				break;
			case 27:
				// Weapon 27 is not kept as the selection: the previous weapon comes back and the
				// unit enters mode 17.
				this.attributes[16] = previousWeapon;
				this.changeStateTo((byte)17);
				break;
			default:
				pickingTarget = false;
		}
		// Weapons without an aim angle reset stats[5] to 90 degrees.
		if (!Client.hasAimAngle(this.attributes[16])) {
			this.stats[5] = 32768;
		}

		GameWorld.triggerEvents((short) 66, this);
		Client.needsRedraw = true;
		Client.lastActionStamp = GameCanvas.elapsedMs();
		this.setWeaponPose();
		this.attributes[22] = 0;
		this.attributes[28] = 0;
		return true;
	}

	/// Sets the pose that shows the just-selected weapon held (weapons 11, 14 and 22 only
	/// while shots are left in the turn, 15 always, 21 while it has fuel).
	private void setWeaponPose() {
		if (this.attributes[16] == 14) {
			if (Client.shotCount < this.getShotLimit()) {
				this.setPose(51);
			}
		} else if (this.attributes[16] == 11) {
			if (Client.shotCount < this.getShotLimit()) {
				this.setPose(53);
			}
		} else {
			if (this.attributes[16] == 15) {
				this.setPose(39);
				return;
			}
			if (this.attributes[16] == 22) {
				if (Client.shotCount < this.getShotLimit()) {
					this.setPose(43);
				}
			} else if (this.attributes[16] == 21 && this.stats[7] > 0) {
				this.setPose(38);
			}
		}
	}

	/// Stores the id in attributes[17] when Client.canTrySet allows it (it never does); ids 0..4
	/// also reset the aim and the shot power, as for the chargeable weapons 0..4. Nothing calls it.
	///
	/// @param stance the id to store
	/// @return true if the id was stored
	final boolean trySetStance(byte stance) {
		if (!Client.canTrySet(stance)) {
			return false;
		}
		switch (stance) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4: {
				this.stats[5] = 32768;
				shotPower = 327680;
				break;
			}
			default:
				break;
		}
		this.attributes[17] = stance;
		return true;
	}

	/// Checks whether this actor is disabled for normal gameplay purposes.
	/// This covers modes 13 to 15 and both flag bits of 0x18 being set.
	///
	/// @return true when the actor should be skipped or treated as inactive
	final boolean isDisabled() {
		if ((this.flags & 0x18) == 24) {
			return true;
		}
		switch (this.mode) {
			case 13:
			case 14:
			case 15:
				return true;
			default:
				return false;
		}
	}

	/// Checks whether this actor is within the current visible screen area.
	///
	/// @return true if the actor is inside the screen
	final boolean isOnScreen() {
		int x = (this.posX >> 16) - GameWorld.cameraX;
		int y = (this.posY >> 16) - GameWorld.cameraY;

		if (x > 0 && x < Client.viewWidth && y > 0 && y < Client.viewHeight) {
			return true;
		}
		return false;
	}

	/// Returns the actor's Y position raised by a fixed offset of 8.5 map units
	final int getCenterY() {
		return this.posY - 557056;
	}

	/// @return true if velX and velY are both non-zero
	private boolean isMovingDiagonally() {
		if (this.velX != 0 && this.velY != 0) {
			return true;
		}
		return false;
	}

	/// Sets the horizontal direction of the actor and mirrors it in flag bit 0
	///
	/// @param value 1 to set flag bit 0, any other value to clear it
	final void setFacing(int value) {
		this.attributes[5] = (byte) value;
		if (this.attributes[5] == 1) {
			this.flags |= 1;
		} else {
			this.flags &= 0xFFFFFFFE;
		}
	}

	/// This method dispatches to `startShotPhaseFor` using the currently selected action type
	private void startShotPhase() {
		startShotPhaseFor(this.attributes[16]);
	}

	/// Sets the idle time limit for a specific actor action and switches the game mode.
	///
	/// @param actionId the action that was used
	private void startShotPhaseFor(int actionId)
	{
		if(GameWorld.freePlay || Client.gameState == 4)
		{
			Client.changeState(5);
			return;
		}
		switch (actionId) {
			case 0:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 14:
			case 16:
			case 21:
			case 22:
			case 24:
			case 29: {
				GameWorld.onShotFired();
				GameWorld.idleLimit = 6000L;
				break;
			}
			case 1:
			case 2:
			case 3:
			case 4: {
				GameWorld.onShotFired();
				// With fuseSeconds at 3, as trySelectWeapon sets it when hasFuse holds, the limit is
				// 3000.
				GameWorld.idleLimit = Client.fuseSeconds * 1000;
				break;
			}
			case 5:
			case 6: {
				// The menu opens only when shotCount is within one of getShotLimit(), no damage is
				// pending (stats[9] == 0) and the turn has not ended. Mode 5 follows either way.
				if (Client.shotCount >= this.getShotLimit() - 1 && this.stats[9] == 0 && !Client.turnEnded) {
					GameWorld.onShotFired();
					GameWorld.idleLimit = 6000L;
				}
				break;
			}
			case 12: {
				GameWorld.onShotFired();
				GameWorld.idleLimit = 6000L;
				break;
			}
			case 15: {
				GameWorld.startTimer();
				GameWorld.onShotFired();
				GameWorld.idleLimit = 6000L;
				break;
			}
			case 17: {
				GameWorld.onShotFired();
				GameWorld.idleLimit = 25000L;
				break;
			}
			case 23: {
				return;
			}
			case 28: {
				GameWorld.onShotFired();
				GameWorld.idleLimit = 10000L;
				break;
			}
			default: {
				break;
			}
		}
		Client.changeState(5);
	}

	/// Tells whether two team ids are on opposing sides under the current game mode.
	///
	/// @param a the first team id.
	/// @param b the second team id.
	/// @return true if the teams are opponents.
	static boolean areEnemies(int a, int b) {
		// Mode 259 compares ids exactly. Every other mode only separates zero from non-zero, so 3
		// and 7 are not enemies.
		if (Client.gameMode == 259) {
			if (a != b) {
				return true;
			}
			return false;
		}
		if (a == 0 && b != 0) {
			return true;
		}
		if (a != 0 && b == 0) {
			return true;
		}
		return false;
	}

	/// Returns the style object used to draw this actor's labels, chosen by team
	private Object getLabelColour() {
		switch (this.attributes[3]) {
			default:
				return Client.labelColour0;
			case 1:
				return Client.labelColour1;
			case 2:
				return Client.labelColour2;
		}
	}

	/// Sets or clears attribute 29 for all actors belonging to a given team
	///
	/// @param groupId the id of the team to target
	/// @param enabled true to set the attribute, false to clear it
	private static void setTeamDamageBoost(int groupId, boolean enabled) {
		// Sets attributes[29] on every active actor of the team; clearing also calls
		// GameWorld.removeTransient once per matching actor.
		for (int e = GameWorld.firstEntity; e < GameWorld.firstEntity + GameWorld.entityCount; e++) {
			if (GameWorld.entityActive[e] == 1 && GameWorld.entities[e].attributes[3] == groupId) {
				if (enabled) {
					GameWorld.entities[e].attributes[29] = 1;
					continue;
				}
				GameWorld.entities[e].attributes[29] = 0;
				GameWorld.removeTransient();
			}
		}
	}

	/// Picks a state from the current aim angle, capped at 35
	private void setAimPose() {
		int pose;
		// Example: stats[5] 32768 gives 25 + (11 · 32768 >> 16) = 30; 65536 would give 36, capped
		// to 35.
		if ((pose = 25 + (11 * this.stats[5] >> 16)) > 35) {
			pose = 35;
		}
		this.setPose(pose);
	}

	/// Uses up one charge of the selected item and, once none are left, clears it
	/// from teammates that have it selected
	private void consumeWeapon() {
		// A stock of -1 is never decremented, so such items are never cleared.
		if (this.attributes[16] != -1 && Client.weaponStock[this.attributes[3]][this.attributes[16]] != -1) {
			Client.weaponStock[this.attributes[3]][this.attributes[16]]--;
			Client.onActionUsed(this, this.attributes[16]);
		}
		if (this.attributes[16] != -1 && Client.weaponStock[this.attributes[3]][this.attributes[16]] == 0) {
			byte usedWeapon = this.attributes[16];
			for (int e = GameWorld.firstEntity; e < GameWorld.firstEntity + GameWorld.entityCount; e++) {
				Actor other;
				if (GameWorld.entityActive[e] != 1 || (other = GameWorld.entities[e]) == null
						|| other.type != 1 || other.isDisabled()) {
					continue;
				}
				if (other.attributes[3] == this.attributes[3]
						&& (other.attributes[16] == usedWeapon)) {
					other.attributes[16] = -1;
				}
			}
		}
	}

	/// Returns the spawn distance in front of the actor for the given action.
	///
	/// @param actionId the action being executed
	/// @return the fixed-point distance, or 0 for actions without one
	private static int getSpawnOffset(int actionId) {
		// 0x70000 is 7 units, used by the shots of weapons 0 to 4 and 29 (0x1D).
		int distance = 0;
		if (actionId == 0 || actionId == 1 || actionId == 2
				|| actionId == 4 || actionId == 3 || actionId == 0x1D) {
			distance = 0x70000;
		}
		return distance;
	}

	/// Sets attributes[22], which shows the arrow above the unit until a weapon is selected
	final void markWithArrow() {
		this.attributes[22] = 0x01;
	}

	/// Sets the actor's team and updates related settings
	///
	/// @param team the id of the team, or -1 to derive it from the slot
	final void setTeam(int team) {
		// Example: slot 5 gives team 1 and slot 4 gives team 0.
		if (team == -1) {
			this.attributes[3] = (byte) (this.slot % 2);
		} else {
			this.attributes[3] = (byte) team;

		}
		this.attributes[12] = 1;
		// In game mode 0, every team except 0 has attributes[12] cleared and initPlannerTables run.
		if (this.attributes[3] != 0 && Client.gameMode == 0x00) {
			this.attributes[12] = 0;
			initPlannerTables();
		}
	}

    private void die() {
        // Actors with flag 8 or 16 set are left untouched.
        if ((flags & 0x18) == 0) {
            // These entities are removed without sound, events or a Client.unitCounts[team] change.
            if ((flags & 0x8000) != 0 || mode == 15) {
                GameWorld.releaseEntity(slot);
                return;
            }
            Client.playSound(16);
            if (Client.player != null && slot == Client.player.slot) {
                Client.busy = false;
                Client.changeState(5);
            }
            // Event 63 fires before Client.unitCounts[team] drops and event 67 fires after, so handlers see
            // both counts.
            GameWorld.triggerEvents((short) 63, this);
            Client.unitCounts[attributes[3]]--;
            GameWorld.triggerEvents((short) 67, this);
            if (Client.playerSlot != -1) {
                GameWorld.entities[Client.playerSlot].attributes[24]++;
            }
            GameWorld.releaseEntity(slot);
        }
    }

    private void updateIdle() {
        if (this != Client.player) {
            // Idle animation cycle for entities not under player control
            if (action == 3) {
                // timers[1] counts ticks; once it passes timers[0], a random pose 3 or 4 starts.
                if (timers[1] > timers[0]) {
                    setPose(Client.randomBetween(3, 4));
                }
            } else if (isIdle()) {
                setPose(3);
                timers[1] = 0;
                // The idle pose lasts a random 120 to 200 frames, counted in timers[1].
                timers[0] = (short) Client.randomBetween(120, 200);
            }
            timers[1]++;
            return;
        }
        // attributes[21] 1, set by fall damage or a teleport landing, ends the turn on the next
        // idle tick unless freePlay is set.
        if (attributes[21] == 1 && !GameWorld.freePlay) {
            setPose(3);
            attributes[21] = 0;
            Client.busy = false;
            Client.changeState(5);
            return;
        }
        if (this == Client.player && !Client.busy) {
            // The active actor does nothing more once shotCount reaches getShotLimit().
            if (Client.shotCount >= getShotLimit()) {
                return;
            }
            if (attributes[16] != -1) {
                changeStateTo((byte) 3);
            }
        }
    }

    private void updateTeleport() {
        // attributes[10] is set on entering mode 16. Pose 48 waits until GameWorld.cameraArrived.
        if (attributes[10] == 1) {
            if (GameWorld.cameraArrived) {
                setPose(48);
                attributes[10] = 0;
            }
            return;
        }
        if (!isIdle()) {
            return;
        }
        // teleportStartTime is static, so all actors share one timer.
        long elapsed = GameCanvas.elapsedMs() - teleportStartTime;
        switch (action) {
        case 48:
            // After 2.5 s the unit is moved to the target stored by startTeleport. At 3.5 s action
            // 49 starts and the clock restarts.
            if (elapsed > 3500L) {
                setAction(49);
                teleportStartTime = GameCanvas.elapsedMs();
            }
            if (elapsed > 2500L) {
                tryMoveTo(stats[3], stats[4]);
            }
            break;
        case 49:
            // When action 49 ends, the unit falls in mode 7 with attributes[21] set, so updateIdle
            // ends the turn after landing; in freePlay it returns to mode 0.
            if (!GameWorld.freePlay) {
                changeStateTo((byte) 7);
                attributes[21] = 1;
                GameWorld.releaseEntity(targetMarker.slot);
                return;
            } else {
                changeStateTo((byte) 0);
                break;
            }
        }
    }

    private void updateTunnelling() {
        // The tunnelling runs for 3 s after lastTime unless bit 0x20 is set. After that, the turn
        // counter advances and the actor returns to state 0.
        if (GameCanvas.elapsedMs() - lastTime < 3000L && (inputBits & 0x20) == 0) {
            if (attributes[5] == 1) {
                inputBits |= 2;
            } else {
                inputBits |= 1;
            }
            // The pose and digging height follow the aim. Above 90 degrees the cut goes upward
            // (yCorrection -2 minus about 3, from tan 22 times 8), below 90 downward (-2 plus
            // about 3); level aim digs a longer stretch of 17.
            if (stats[5] > 32768) {
                setPose(40);
            } else if (stats[5] < 32768) {
                setPose(42);
            } else {
                setPose(41);
            }
            int distance, yCorrection = -2;
            if (stats[5] > 32768) {
                distance = attributes[5] == 1 ? 8 : -8;
                yCorrection = -2 - ((int) ((long) (int) (((long) Client.sin(22) << 16) / Client.cos(22))
                        * (Math.abs(distance) << 16) >> 16) >> 16);
            } else if (stats[5] < 32768) {
                distance = attributes[5] == 1 ? 8 : -8;
                yCorrection = -2 + ((int) ((long) (int) (((long) Client.sin(22) << 16) / Client.cos(22))
                        * (Math.abs(distance) << 16) >> 16) >> 16);
            } else {
                distance = attributes[5] == 1 ? 17 : -17;
            }
            int midX = (posX >> 16) + distance / 2;
            int top = (getCenterY() >> 16) + yCorrection;
            // Brushes of 8 at the unit and halfway along, a third at the far end when level, then
            // explosion kind 15 at the midpoint and a walking step.
            GameWorld.applyBrush((posX >> 16), top, 8);
            GameWorld.applyBrush(midX, top, 8);
            if (yCorrection == -2) {
                GameWorld.applyBrush(midX + distance / 2, top, 8);
            }
            GameWorld.applyExplosion(15, 9, midX << 16, top << 16);
            advance();
        } else {
            Client.shotCount++;
            changeStateTo((byte) 0);
            startShotPhase();
        }
    }

    private void updateJetpack() {
        // stats[7] starts at 100.0 when weapon 21 is used and drops 0.5 per tick of thrust, so 200
        // thrusting ticks empty it and end the jetpack.
        if (stats[7] <= 0) {
            changeStateTo((byte) 0);
            attributes[16] = -1;
            Client.playRandomSound(179, 180);
            return;
        }
        attributes[19] = 0;
        // Bit 0x40 thrusts up by 1.0, and bits 1 and 2 push sideways by 0.25; nudge divides each
        // by mass.
        if ((inputBits & 0x40) != 0) {
            nudge(0, -65536);
            attributes[19] = 1;
        }
        if ((inputBits & 1) != 0) {
            nudge(-16384, 0);
            attributes[19] = 1;
            setFacing(-1);
        } else if ((inputBits & 2) != 0) {
            nudge(16384, 0);
            attributes[19] = 1;
            setFacing(1);
        }
        // Bit 0x20 ends the flight early.
        if ((inputBits & 0x20) != 0) {
            changeStateTo((byte) 0);
            attributes[16] = -1;
            Client.playRandomSound(179, 180);
        }
        setPose(37);
        if (attributes[19] == 1) {
            // stats[7] is the remaining movement budget
            stats[7] -= 32768;
            if (stats[7] < 0) {
                stats[7] = 0;
                return;
            }
            return;
        }
        setPose(38);
    }

    private boolean pickDestination() {
        // A destination is picked only for teams that still have weapon 23 (weaponStock[team][23] != 0), and only while plannedWeapon
        // is -1.
        if (Client.weaponStock[attributes[3]][23] == 0 || plannedWeapon != - 1) {
            return false;
        }
        // Tries up to 5 random points for each active unit of team 0, up to 30 units to either
        // side and 10 to 40 units above it (1966080, 655360, 2621440). A point is kept when this
        // unit's box fits there and scanGround finds ground above limitY.
        for (int index = GameWorld.firstEntity; index < GameWorld.firstEntity + GameWorld.entityCount; index++) {
            if (GameWorld.entityActive[index] != 1) {
                continue;
            }
            Actor inst = GameWorld.entities[index];
            if (inst == null || inst.type != 1 || inst.isDisabled() || inst.attributes[3] != 0) {
                continue;
            }
            int attempt = 0;
            boolean valid;
            do {
                targetPointX = inst.posX + Client.randomBetween(-1966080, 1966080);
                targetPointY = inst.posY - Client.randomBetween(655360, 2621440);
                valid = !isBlocked(targetPointX, targetPointY);
                if (scanGround(targetPointX >> 16, targetPointY >> 16, false) >= GameWorld.limitY) {
                    valid = false;
                }
                attempt++;
            } while (attempt < 5 && !valid);
            if (valid) {
                // targetPointX and targetPointY hold 16.16 values during the search and whole
                // units after it, as fireWeapon expects.
                targetPointX >>= 16;
                targetPointY >>= 16;
                setState((byte) 39, (byte) -1);
                return true;
            }
        }
        return false;
    }

    /**
     * Route 0 is the start cell, so the requested state is entered at once.
     */
    private void startPath(int route, byte state) {
        if (route == 0) {
            setState(state, (byte) -1);
            return;
        }
        // each stored segment is [x, y, offset into pathRecords]
        routeStart = routeTable[route * 3 + 2];
        goalX = routeTable[route * 3] << 16;
        goalY = routeTable[route * 3 + 1] << 16;
        waypointX = goalX;
        waypointY = goalY;
        setState((byte) 38, state);
    }

    /**
     * Sums the harm a blast at impactX, impactY would do to units within blastRadius. Each unit's
     * damage falls from maxDamage at the centre to minDamage at the edge, and is then divided by a
     * factor built from its vertical distance to limitY.
     */
    private void scoreTargets(SearchNode node, boolean flag) {
        int ox = node.impactX, oy = node.impactY;
        int sum = 0;
        int penaltySum = 0;

        // blastRadius is both the radius and a divisor. Zero returns early and leaves enemyHarm and friendlyHarm
        // unchanged.
        if (node.blastRadius == 0) return;
        int lo = node.minDamage, hi = node.maxDamage;

        for (int index = GameWorld.firstEntity; index < GameWorld.firstEntity + GameWorld.entityCount; index++) {
            if (GameWorld.entityActive[index] != 1) continue;
            Actor inst = GameWorld.entities[index];
            if (inst.type != 1) continue;

            int ex = inst.posX, ey = inst.posY;
            Client.vector[0] = ex - ox;
            Client.vector[1] = ey - oy;
            int dist;
            // Units farther than blastRadius are skipped.
            if ((dist = Client.vectorLength(Client.vector)) > node.blastRadius) continue;
            // linear falloff from hi at the centre to lo at the edge of the radius
            int scaled = (lo << 16) + (int) ((long) (hi - lo << 16)
                    * (int) ((((long) node.blastRadius - dist) << 16) / node.blastRadius) >> 16);
            // Example: lo 2, hi 10, blastRadius 100 and dist 25 give a fraction of 0.75, so scaled is
            // 8.0 in 16.16.
            if (scaled >> 16 <= 0) continue;

            int share = (int) (((long) scaled << 16)
                    / ((Client.clamp((6553600 - Math.abs((GameWorld.limitY << 16) - ey)) / 100, 131072) + 65536)));
            int penalty = 0;

            // An allied unit adds to penaltySum at three times its share. An enemy with
            // attributes[12] == 1 counts double in sum.
            if (!areEnemies(attributes[3], inst.attributes[3])) penalty += 2;

            if (penalty == 0) {
                if (inst.attributes[12] == 1) share <<= 1;
                sum += share;
            } else {
                penaltySum += share * (penalty + 1);
            }
        }

        node.enemyHarm = sum;
        node.friendlyHarm = penaltySum;
    }

    private void searchPathMarked(int x, int y, int step, int limit) {
        searchPath(x, y, step, limit, true);
    }

    /**
     * Depth-first search over standable cells from (x, y) in direction step (+1 or -1). It records
     * each move in commandStack, so storeSegment, called every 16 cells, saves the path from the
     * start to the current cell as a route. It stops on a zero step, a moving unit, full tables,
     * no ground under the box, or a marked cell.
     */
    private void searchPath(int x, int y, int step, int limit, boolean record) {
        if (step == 0) {
            return;
        }
        if (isMovingDiagonally()) {
            return;
        }
        if (pathRecordCount >= 2048) {
            return;
        }
        if (!isBlocked(x, y + 65536)) {
            return;
        }
        if (visitedCount >= 1008 || commandCount >= 48) {
            return;
        }
        if (isMarked(x, y)) {
            return;
        }
        if (++cellsSinceStore >= 16) {
            cellsSinceStore = 0;
            storeSegment(x >> 16, y >> 16);
        }
        // Cells reached through a jump arrive with record false and are not marked. Walked cells
        // are marked through searchPathMarked.
        if (record) {
            visitedCells[visitedCount][0] = (short) (x >> 16);
            visitedCells[visitedCount][1] = (short) (y >> 16);
            visitedCount++;
        }
        // The command is pushed before the step is tried and popped by commandCount-- after the
        // branch, so the stack mirrors the current recursion path.
        recordCommand(x, y, step);
        // tryStep picks the branch: -1 means no ground ahead, so a drop is scanned; 0 means a
        // wall, and jumps are tried after 16 such ends; 1 means a step was found, and the search
        // continues from it.
        switch (tryStep(step * 131072, x, y)) {
        case -1:
            int k = 0;
            // Rows are counted down until ground under the box, up to maxDrop. An unmarked landing
            // cell is recorded with command 4 and searched in both directions.
            while (k < maxDrop) {
                if (isBlocked(x, y + ((k + 1) << 16))) {
                    break;
                }
                k++;
                // Pushing k to maxDrop abandons the drop once the penalty below exceeds limit.
                if (penaltyAt(x, y + (k << 16)) > limit) {
                    k = maxDrop;
                }
            }
            if (k < maxDrop && !isMarked(x, y + (k << 16))) {
                recordCommand(x, y, 4);
                jumpInterval = 0;
                searchPathMarked(x, y + (k << 16), step, limit);
                jumpInterval = 0;
                searchPathMarked(x, y + (k << 16), -step, limit);
                jumpInterval = 0;
                commandCount--;
            } else {
                jumpInterval = 8;
            }
            break;
        case 0:
            jumpInterval = 16;
            break;
        case 1:
            x = stats[0];
            y = stats[1];
            jumpInterval = 0;
            int cost;
            if ((cost = penaltyAt(x, y)) > limit) {
                jumpInterval = 8;
            } else {
                searchPathMarked(x, y, step, cost);
            }
            break;
        default:
            break;
        }
        commandCount--;
        // jumpCounter is static and shared across the recursion, so jumps are tried only at
        // every 8th blocked end or every 16th end with result 0.
        if (jumpInterval > 0 && ++jumpCounter >= jumpInterval) {
            // try jumping in both directions with two arc strengths
            jumpCounter = jumpInterval = 0;
            // Steps of ±2 and ±3 tag which arc was used so followRouteStep can replay it. The sign
            // follows step.
            recordCommand(x, y, step + step);
            searchLowJump(x, y, step, limit);
            commandCount--;
            jumpCounter = jumpInterval = 0;
            recordCommand(x, y, step * 3);
            searchHighJump(x, y, step, limit);
            commandCount--;
            jumpCounter = jumpInterval = 0;
            recordCommand(x, y, step * -2);
            searchLowJump(x, y, -step, limit);
            commandCount--;
            jumpCounter = jumpInterval = 0;
            recordCommand(x, y, step * -3);
            searchHighJump(x, y, -step, limit);
            commandCount--;
            jumpCounter = jumpInterval = 0;
        }
    }

    private void searchLowJump(int x, int y, int step, int limit) {
        // The arc of the forward jump in mode 9: 6.0 at 65 degrees, x signed by step, y upward.
        expandPath(x, y, (int) ((393216L * Client.cos(65)) >> 16) * step, -(int) ((393216L * Client.sin(65)) >> 16),
                step, limit);
    }

    private void searchHighJump(int x, int y, int step, int limit) {
        // The arc of the steep jump in mode 9: 8.0 at 85 degrees, x signed by step;
        // followRouteStep faces the unit away so the jump still travels toward step.
        expandPath(x, y, (int) ((524288L * Client.cos(85)) >> 16) * step, -(int) ((524288L * Client.sin(85)) >> 16),
                step, limit);
    }

    // Follows a ballistic arc from (x, y) and continues the search where it lands
    private void expandPath(int x, int y, int dx, int dy, int step, int limit) {
        // Follows the arc tick by tick for up to 63 ticks: x moves by dx per tick and y by dy plus
        // n(n+1)/4, which is the fall that applyGravity's 0.5 per tick gives a unit of mass 1.0.
        int prevPy = y;
        int SCALE = 65536;
        int cellX = x >> 16;
        int cellY = y >> 16;
        int t = 32768;
        for (int n = SCALE; n < 4194304; n += SCALE) {
            int sq = (int) ((long) (n + 65536) * n >> 16);
            int px = x + (int) ((long) dx * n >> 16);
            int py;
            int dyStep = (py = y + ((int) ((long) dy * n >> 16) + (int) ((long) t * sq >> 16) / 2)) - prevPy;
            prevPy = py;
            // A landing counts only while falling at least one cell per step into a blocked (solid)
            // cell. Landing back in the start cell ends the arc.
            if (dyStep >= SCALE && isBlocked(px, py)) {
                if (cellX == (px >> 16) && cellY == (py >> 16)) {
                    return;
                }
                // fwdY is dy plus n plus one unit, and dir classifies the landing by the larger
                // component; landings mostly sideways (dir 0 or 1) end the arc.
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
                if (dir != 0 && dir != 1) {
                    // The search resumes one step back along the arc, lowered until the box meets
                    // ground. It goes on only if that cell is unmarked and tryStep finds footing
                    // one unit to each side.
                    int startPx = px - dx;
                    int startPy = py - fwdY;
                    // drop until solid ground or the bottom of the grid
                    for (int inBounds = 1; !isBlocked(startPx, startPy) && inBounds != 0;
                            inBounds = (startPy += 65536) >> 16 >= 0
                                    && startPy >> 16 < GameWorld.offsetTop + GameWorld.fullHeight ? 1 : 0) {
                    }
                    if (isMarked(startPx, startPy)) {
                        return;
                    }
                    boolean clear = true;
                    loop: do {
                        for (int i = 0; i < 3; i++) {
                            int stepResult = tryStep(-SCALE, startPx, startPy);
                            if (stepResult != 1) {
                                clear = false;
                                break loop;
                            }
                            if (Math.abs(0) > 262144) {
                                clear = false;
                                break loop;
                            }
                        }
                        for (int i = 0; i < 3; i++) {
                            int stepResult = tryStep(SCALE, startPx, startPy);
                            if (stepResult != 1) {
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
        for (int index = GameWorld.firstMine; index < GameWorld.firstMine + GameWorld.mineCount; index++) {
            Actor inst = GameWorld.entities[index];
            if (GameWorld.entityActive[index] != 1) {
                continue;
            }
            if (inst == null || inst.type != 16) {
                continue;
            }
            int ex = inst.posX, ey = inst.posY;
            int dist;
            // Each active type 16 within 28 units (row plus column distance) adds 28 minus that
            // distance, so one 10 units away adds 18. Rows below limitY - 8 add 10 per row, so 5
            // rows below adds 50.
            if ((dist = Math.abs((cx - ex) >> 16) + Math.abs((cy - ey) >> 16)) < 28) {
                sum += (28 - dist);
            }
        }
        int row = cy >> 16;
        int limit = getPenaltyRow();
        sum += (row <= limit) ? 0 : ((row - limit) * 10);
        return sum;
    }

    private static int getPenaltyRow() {
        return GameWorld.limitY - 8;
    }

    // Linear scan over the cells already visited in this search
    private static boolean isMarked(int x, int y) {
        int cellX = x >> 16;
        int cellY = y >> 16;
        for (int k = 0; k < visitedCount; k++) {
            if (visitedCells[k][0] == cellX && visitedCells[k][1] == cellY) {
                return true;
            }
        }
        return false;
    }

    // Pushes the rounded cell position and step value onto the command stack
    private static void recordCommand(int x, int y, int cmd) {
        // Adding 32768 before the shift rounds to the nearest cell: 10.6 units is stored as 11.
        commandStack[commandCount][0] = (short) ((x + 32768) >> 16);
        commandStack[commandCount][1] = (short) ((y + 32768) >> 16);
        commandStack[commandCount][2] = (short) (cmd);
        commandCount++;
    }

    // Stores the current command stack as a segment; returns false when storage is full
    private static boolean storeSegment(int x, int y) {
        if (routeCount >= 128) {
            return false;
        }
        routeTable[routeCount * 3] = (short) x;
        routeTable[routeCount * 3 + 1] = (short) y;
        // base is the record index where this route starts, times 5, so routeTable[...+2] holds a
        // byte offset that loadNextSegment adds straight into pathRecords.
        int base = pathRecordCount * 5;

        // serialize the commands as 5-byte records: x lo/hi, y lo/hi, step
        for (int k = 0; k < commandCount; k++) {
            // If the cap is hit mid-loop, the records already written stay and pathRecordCount counts
            // them, but routeCount does not advance, so no route points at them.
            if (pathRecordCount >= 2048) {
                return false;
            }
            int idx = pathRecordCount * 5;
            // Each record holds x low, x high, y low, y high, then the command as a signed byte;
            // loadNextSegment reassembles them the same way.
            pathRecords[idx++] = (byte) commandStack[k][0];
            pathRecords[idx++] = (byte) (commandStack[k][0] >> 8);
            pathRecords[idx++] = (byte) commandStack[k][1];
            pathRecords[idx++] = (byte) (commandStack[k][1] >> 8);
            pathRecords[idx++] = (byte) commandStack[k][2];
            pathRecordCount++;
        }

        // all-zero terminator record
        pathRecords[pathRecordCount * 5] = 0;
        pathRecords[pathRecordCount * 5 + 1] = 0;
        pathRecords[pathRecordCount * 5 + 2] = 0;
        pathRecords[pathRecordCount * 5 + 3] = 0;
        pathRecords[pathRecordCount * 5 + 4] = 0;
        pathRecordCount++;
        routeTable[routeCount * 3 + 2] = (short) (base);
        routeCount++;
        return true;
    }

    private boolean followRouteStep() {
        // routeStep holds the current step. ±1 walks, ±2 and ±3 start one jump, and 4 is cleared
        // at once with no input.
        switch (routeStep) {
        case -3:
        case -2:
        case 2:
        case 3:
            if (jumpIssued) {
                routeStep = 0;
                break;
            }
            // Step ±2 faces the step's direction and presses the jump key on that side, which
            // handleInput turns into the forward jump. Step ±3 faces away and presses the same
            // key, giving the steep backward jump. Both travel in the step's direction.
            int dir = (routeStep > 0) ? 1 : -1;
            if (Math.abs(routeStep) == 2) {
                setFacing(dir);
                if (dir < 0) {
                    inputBits |= 4;
                } else {
                    inputBits |= 8;
                }
            } else {
                setFacing(-dir);
                if (dir < 0) {
                    inputBits |= 4;
                } else {
                    inputBits |= 8;
                }
            }
            jumpIssued = true;
            break;
        case 4:
            routeStep = 0;
            break;
        case -1:
        case 1:
            if (routeStep == -1) {
                inputBits |= 1;
            } else {
                inputBits |= 2;
            }
            if (Math.abs(waypointX - ((posX + 32768) & 0xFFFF0000)) <= 65536
                    && Math.abs(waypointY - ((posY + 32768) & 0xFFFF0000)) <= 65536) {
                routeStep = 0;
                break;
            }
            if (Math.abs(recordCellX - (posX >> 16)) <= 3 && Math.abs(recordCellY - (posY >> 16)) <= 3) {
                break;
            }
            routeStep = 0;
            break;
        }
        if (routeStep == 0) {
            return false;
        }
        // count frames without movement
        if (posX == lastPosX && posY == lastPosY) {
            stuckTicks++;
        }
        lastPosX = posX;
        lastPosY = posY;
        return true;
    }

    private boolean loadNextSegment() {
        // Both positions are rounded to whole cells in 16.16, so following stops within one cell
        // of the goal and sets reachedGoal.
        if (Math.abs(goalX - ((posX + 32768) & 0xFFFF0000)) > 65536
                || Math.abs(goalY - ((posY + 32768) & 0xFFFF0000)) > 65536) {
            if (routeStep != 0) {
                jumpIssued = false;
                stuckTicks = 0;
                return true;
            }
            // Record pathRecordIndex gives its signed step to routeStep and its cell to recordCellX and
            // recordCellY. The next record's cell becomes the waypoint.
            routeStep = pathRecords[routeStart + pathRecordIndex * 5 + 4];
            recordCellX = (pathRecords[routeStart + pathRecordIndex * 5] & 0xFF) + ((pathRecords[routeStart + pathRecordIndex * 5 + 1] & 0xFF) << 8);
            recordCellY = (pathRecords[routeStart + pathRecordIndex * 5 + 2] & 0xFF) + ((pathRecords[routeStart + pathRecordIndex * 5 + 3] & 0xFF) << 8);
            waypointX = (((pathRecords[routeStart + (pathRecordIndex + 1) * 5] & 0xFF) + ((pathRecords[routeStart
                    + (pathRecordIndex + 1) * 5 + 1] & 0xFF) << 8)) << 16);
            waypointY = (((pathRecords[routeStart + (pathRecordIndex + 1) * 5 + 2] & 0xFF) + ((pathRecords[routeStart
                    + (pathRecordIndex + 1) * 5 + 3] & 0xFF) << 8)) << 16);
            // Being more than one cell off the record's start stops following unless planAttempts is at
            // least 1.
            if (Math.abs(recordCellX - (posX >> 16)) > 1 || Math.abs(recordCellY - (posY >> 16)) > 1) {
                if (planAttempts < 1) {
                    return false;
                }
            }
            if (waypointX == 0 && waypointY == 0) {
                waypointX = goalX;
                waypointY = goalY;
            }
            if (routeStep == 0) {
                return false;
            }
            pathRecordIndex++;
            jumpIssued = false;
            stuckTicks = 0;
            return true;
        } else {
            reachedGoal = true;
            return false;
        }
    }



    private Actor sweepTarget(int[] facing) {
        int prevX = posX, prevY = posY;
        int newX = posX + velX, newY = posY + velY;	 // The motion path is defined here.
        if ((prevX & ~(UNIT - 1)) == (newX & ~(UNIT - 1)) &&
                (prevY & ~(UNIT - 1)) == (newY & ~(UNIT - 1))) {
            // The unit has not tiled over.
            moveTo(newX, newY);	 // No potential target to collide with...
            return null;
        }

        int oldX = prevX, oldY = prevY, tmpX, tmpY, inc;
        if (Math.abs(newX - prevX) >= Math.abs(newY - prevY)) {
            // Step along X one tile at a time; Y follows the line from the start point.
            inc = prevX < newX ? UNIT : -UNIT;
            final int EXTENT_X = Math.abs(newX - prevX);
            tmpY = prevY;
            while (prevX != newX) {
                prevX = Math.abs(newX - prevX) < UNIT ? newX : prevX + inc & ~(UNIT - 1);

                Actor target;
                if ((target = findTargetAt(prevX, tmpY)) != null) {
                    int endX, side;
                    if (inc < 0) {
                        side = 0;
                        endX = oldX & ~(UNIT - 1);
                    } else {
                        side = 1;
                        endX = (oldX & ~(UNIT - 1)) + UNIT - 1;
                    }
                    moveTo(endX, oldY);
                    facing[0] = side;
                    return target;
                }
                oldX = prevX;
                tmpY = (int) ((long) (newY - prevY)
                        * (int) (((long) EXTENT_X - Math.abs(newX - prevX) << 16) / EXTENT_X) >> 16) + prevY;
                // We've passed a new row and we might hit someone; check if we do.
                if ((tmpY & ~(UNIT - 1)) != (oldY & ~(UNIT - 1))
                        && (target = findTargetAt(prevX, tmpY)) != null) {
                    int side, endY;
                    if (newY < prevY) {
                        side = 2;
                        endY = oldY & ~(UNIT - 1);
                    } else {
                        side = 3;
                        endY = (oldY & ~(UNIT - 1)) + UNIT - 1;
                    }
                    moveTo(oldX, endY);
                    facing[0] = side;
                    return target;
                }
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
                    int endY, side;
                    if (inc < 0) {
                        side = 2;
                        endY = oldY & ~(UNIT - 1);
                    } else {
                        side = 3;
                        endY = (oldY & ~(UNIT - 1)) + UNIT - 1;
                    }
                    moveTo(oldX, endY);
                    facing[0] = side;
                    return target;
                }
                oldY = prevY;
                tmpX = (int) ((long) (newX - prevX)
                        * (int) (((long) EXTENT_Y - Math.abs(newY - prevY) << 16) / EXTENT_Y) >> 16) + prevX;
                // We've passed a new column and we might hit someone; check if we do.
                if ((tmpX & ~(UNIT - 1)) != (oldX & ~(UNIT - 1))
                        && (target = findTargetAt(tmpX, prevY)) != null) {
                    int endX, side;
                    if (newX < prevX) {
                        side = 0;
                        endX = oldX & ~(UNIT - 1);
                    } else {
                        side = 1;
                        endX = (oldX & ~(UNIT - 1)) + UNIT - 1;
                    }
                    moveTo(endX, oldY);
                    facing[0] = side;
                    return target;
                }
                oldX = tmpX;
            }
        }
        moveTo(newX, newY);
        return null;
    }

    private Actor findTargetAt(int newX, int newY) {
        for (int i = 0; i < GameWorld.activeSlotEnd; i++) {
            if (GameWorld.entityActive[i] != 1) {
                continue;
            }
            final Actor other = GameWorld.entities[i];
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
        if (this.type == 1 && this.mode == 20) {
            return false;
        }
        if (Client.player != null && (Client.player == other) && this.type == 2 &&
                this.timers[0] < 1) {
            return false;
        }
        // Bounding box of this entity at the new position.
        int x2 = (newX >> 16) + this.bounds[0];
        int y2 = (newY >> 16) + this.bounds[1];
        int w2 = this.bounds[2] - this.bounds[0];
        int h2 = this.bounds[3] - this.bounds[1];

        if (other.type == 8) {
            return GameWorld.isAreaBlocked(x2, y2, w2, h2);
        }
        if (this.type == 2 && this.kind == 5 &&
                (other.type == 1 || other.type == 15) && other.pierced) {
            return false;
        }
        int x1 = (other.posX >> 16) + other.bounds[0];
        int y1 = (other.posY >> 16) + other.bounds[1];
        int w1 = other.bounds[2] - other.bounds[0];
        int h1 = other.bounds[3] - other.bounds[1];
        return Client.rectsIntersect(x1, y1, w1, h1, x2, y2, w2, h2);
    }

    private void interact(Actor other, int facing) {
        switch (this.type) {
            case 1:
                // The player does not bounce off type-10 entities unless in mode 6, 11 or 12.
                boolean canBounce = !(other.type == 10 && this == Client.player &&
                        this.mode != 12 && this.mode != 6 && this.mode != 11);
                // When canBounce is false, nothing bounces or stops; the mode change and pickup below
                // still run.
                if (canBounce) {
                    switch (this.mode) {
                        case 7:
                        case 10:
                        case 23:
                            // In modes 7, 10 and 23, a hit toward smaller Y stops the actor. If
                            // moveTo one unit lower fails, the state changes to 8; otherwise the
                            // actor moves back to fromY. Side hits probe below only while velY is
                            // above -UNIT.
                            int fromY = this.posY;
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
                                    this.moveTo(this.posX, fromY);
                                    break;
                                default:
                                    if (this.velY > -UNIT) {
                                        if (!this.moveTo(this.posX, this.posY + UNIT)) {
                                            this.changeStateTo((byte) 8);
                                            return;
                                        }
                                        this.moveTo(this.posX, fromY);
                                    }
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    if (!other.resolveCollision(this, facing)) {
                        this.bounceOff(other, facing);
                    }
                }
                // Runs after the bounce and whatever canBounce is: modes 6, 11 and 12 switch to 12 on
                // any hit except facing 2.
                if ((this.mode == 11 || this.mode == 6 || this.mode == 12) && facing != 2) {
                    this.changeStateTo((byte) 12);
                }
                // The player collects type-10 entities it touches.
                if (other.type == 10 && this == Client.player && this.mode != 12 &&
                        this.mode != 6 && !this.isDisabled()) {
                    // A negative stats[0] adds 25 to health and a type-0 marker. Values 0..29 are
                    // counted; 30 and above return at once, leaving the entity in place with no
                    // sound. weaponStock rows need at least 30 entries.
                    if (other.stats[0] < 0) {
                        this.health += 25;
                        GameWorld.spawnMarker((byte) 0, this.posX >> 16, this.posY >> 16);
                    } else {
                        if (other.stats[0] >= 30) {
                            return;
                        }
                        Client.weaponStock[this.attributes[3]][other.stats[0]]++;
                        if (this.attributes[12] == 1) {
                            Client.bonusWeaponStock[other.stats[0]]++;
                        }
                        GameWorld.spawnMarker((byte) 2, this.posX >> 16, this.posY >> 16).stats[0] = other.stats[0];
                    }
                    Client.playSound(-1);
                    GameWorld.releaseEntity(other.slot);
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
                this.stopOrExplode(this.posX, this.posY);
                return;
            case 14:
                return;
            case 31:
                this.stopOrExplode(this.posX, this.posY);
                return;
            default:
                if (!other.resolveCollision(this, facing)) {
                    this.bounceOff(other, facing);
                }
                break;
        }
    }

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
                int strickenPush = (int) ((long) stricken.velX * stricken.mass >> 16);
                int determinerPush = (int) ((long) determiner.velX * determiner.mass >> 16);
                stricken.velY = (int) ((long) stricken.velY * stricken.friction >> 16);
                if (Math.abs(stricken.velY) < REST_THRESHOLD) {
                    stricken.velY = 0;
                }
                if ((strickenPush > 0 ? 1 : -1) == (determinerPush > 0 ? 1 : -1) &&
                        Math.abs(stricken.velX) <= Math.abs(determiner.velX)) {
                    return true;  // collision processed
                }
                // Large differences are halved.
                if (Math.abs(strickenPush - determinerPush) >= REST_THRESHOLD) {
                    diffX = (int) ((long) (strickenPush - determinerPush) << 15 >> 16);
                } else {
                    diffX = strickenPush - determinerPush;
                }
                diffY = 0;
                break;
            }
            case 2:
            case 3: {
                int strickenPush = (int) ((long) stricken.velY * stricken.mass >> 16);
                int determinerPush = (int) ((long) determiner.velY * determiner.mass >> 16);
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
        // Equal and opposite impulses: nudge divides each by that actor's own mass, so the
        // larger mass changes less.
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
     * Entities with plainRebound set always rebound by bounceX or bounceY, with no step probe. Any entity whose
     * |velX| + |velY| falls below REST_THRESHOLD is stopped, this one and the other.
     */
    private void bounceOff(Actor other, int facing) {
        if (this.plainRebound) {
            switch (facing) {
                case 0:
                case 1:
                    this.velX = -(int) ((long) this.velX * this.bounceX >> 16);
                    this.velY = (int) ((long) this.velY * this.friction >> 16);
                    break;
                case 2:
                case 3:
                    this.velX = (int) ((long) this.velX * this.friction >> 16);
                    this.velY = -(int) ((long) this.velY * this.bounceY >> 16);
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
                    if (this.moveTo(this.posX + side, this.posY - UNIT)) {
                        this.velX = (int) ((long) this.velX * (30 * this.friction / 32) >> 16);
                    } else if (this.moveTo(this.posX + side, this.posY + UNIT)) {
                        this.velX = (int) ((long) this.velX * (30 * this.friction / 32) >> 16);
                    } else {
                        this.velX = -(int) ((long) this.velX * this.bounceX >> 16);
                        this.velY = (int) ((long) this.velY * this.friction >> 16);
                    }
                    break;
                case 2:
                case 3:
                    this.velX = (int) ((long) this.velX * this.friction >> 16);
                    this.velY = -(int) ((long) this.velY * this.bounceY >> 16);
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

    final void nudge(int impulseX, int impulseY) {
        // mass must not be 0, or the long division throws ArithmeticException. Example: impulse
        // 1.0 with mass 2.0 (131072) adds 32768 (0.5).
        this.velX += (int) (((long) impulseX << 16) / this.mass);
        this.velY += (int) (((long) impulseY << 16) / this.mass);
    }

    private boolean applyGravity() {
        // Half the factor, scaled by mass, is added each step.
        int factor = UNIT;
        if (this.type == 1 && this.mode == 23) {
            factor = UNIT / 10;
        }
        if (this.type == 2) {
            factor = Client.weaponStats[kind][4];
        }
        int pull;
        // 32768L * factor >> 16 is factor / 2. Example: mass = UNIT and factor = UNIT give 32768
        // (0.5) per step; mode 23 gives UNIT / 10 = 6553, so 3276. A result of 0 leaves the
        // velocity unchanged and returns false.
        if ((pull = (int) ((long) this.mass * (int) (32768L * factor >> 16) >> 16)) == 0) {
            return false;
        }
        // In mode 20 the pull slows the horizontal speed instead.
        if (this.type == 1 && this.mode == 20) {
            velX -= (velX > 0 ? 1 : -1) * pull;
        } else {
            velY += pull;
        }
        return true;
    }

    /**
     * Types other than 2 and 31 just stop; those two explode at their whole-unit position instead.
     */
    private void stopOrExplode(int newX, int newY) {
        if (this.type != 2 && this.type != 31) {
            stop();
            return;
        }
        explodeAt(newX >> 16, newY >> 16, this.kind);
    }

    /**
     * newX and newY are whole units, not 16.16. kind selects the Client.weaponStats row: [2] is potency,
     * [3] is range.
     */
    private void explodeAt(int newX, int newY, int kind) {
        if (Client.player != null && Client.player.attributes[9] == 1 &&
                GameWorld.freePlay) {
            Client.player.attributes[9] = 0;
        }
        int potency = Client.weaponStats[kind][2];
        int range   = Client.weaponStats[kind][3];
        Actor particle;
        switch (kind) {
            // Kind 4 vibrates and falls into 17, which drops targetMarker; both then fall into
            // 0.
            case 4:
                Client.vibrate(256);
                // fall through
            case 17:
                if (targetMarker != null) {
                    GameWorld.releaseEntity(targetMarker.slot);
                    targetMarker = null;
                }
                // fall through
            case 0: {
                // The skip flag is read before endTurn(true). When it is set, the method returns
                // before the sound, the camera shake, applyBrush and applyExplosion.
                boolean skipping = (this.flags & 0x8000) != 0;
                endTurn(true);
                spawnExplosionSprite(newX, newY);
                if (skipping) {
                    return;
                }
                Client.playSound(1);
                GameWorld.shakeCamera(kind);
                break;
            }
            case 1:
                spawnFlashSprite(newX, newY);
                GameWorld.shakeCamera(kind);
                break;
            case 2:
                spawnFlashSprite(newX, newY);
                GameWorld.shakeCamera(kind);
                break;
            case 3:
                spawnExplosionSprite(newX, newY);
                Client.playSound(1);
                GameWorld.shakeCamera(kind);
                Client.vibrate(160);
                break;
            case 5:
                GameWorld.applyExplosion(kind, range, newX << 16, newY << 16);
                return;
            case 6:
                endTurn(true);
                spawnExplosionSprite(newX, newY);
                Client.playSound(1);
                Client.selectedUnit = null;
                GameWorld.shakeCamera(kind);
                break;
            case 7:
                spawnExplosionSprite(newX, newY);
                Client.playSound(1);
                GameWorld.shakeCamera(kind);
                break;
            case 8:
                this.flags |= 0x40;
                endTurn(true);
                // Two temporary entities, potency pixels apart.
                particle = GameWorld.allocateEntity(5);
                particle.init(5, newX << 16, newY << 16);
                particle.setAnimationSet(1);
                particle.setAction(2);
                particle = GameWorld.allocateEntity(5);
                particle.init(5, newX + potency << 16, newY << 16);
                particle.setAnimationSet(2);
                particle.setAction(1);
                Client.playSound(1);
                Client.vibrate(256);
                break;
            case 11:
                spawnExplosionSprite(newX, newY);
                Client.playSound(1);
                break;
            case 12:
                spawnExplosionSprite(newX, newY);
                Client.playSound(1);
                Client.vibrate(160);
                break;
            case 14:
                spawnFlashSprite(newX, newY);
                Client.playSound(1);
                break;
            case 18:
                spawnExplosionSprite(newX, newY);
                Client.playSound(1);
                spawnEffect((byte) 19, newX, newY, 2);
                GameWorld.shakeCamera(kind);
                Client.vibrate(256);
                break;
            case 19:
                GameWorld.releaseEntity(this.slot);
                spawnFlashSprite(newX, newY);
                Client.playSound(1);
                Client.vibrate(64);
                break;
            case 20:
            case 21:
                spawnExplosionSprite(newX, newY);
                Client.playSound(1);
                if (kind == 20) {
                    spawnEffect((byte) 21, newX, newY, 2);
                    GameWorld.shakeCamera(kind);
                    Client.vibrate(256);
                    break;
                }
                Client.vibrate(64);
                GameWorld.releaseEntity(this.slot);
                break;
            case 25:
            case 26:
                Client.vibrate(256);
                spawnFlashSprite(newX, newY);
                break;
            default:
                break;
        }
        GameWorld.applyBrush(newX, newY, potency);
        if (kind != 10) {
            if (kind == 13 || kind == 22) {
                newX += this.attributes[5] * Client.weaponStats[kind][3] / 2;
            }
            GameWorld.applyExplosion(kind, range, newX << 16, newY << 16);
        }
    }

    /**
     * Weapons 5..8 map to explosion kinds 2, 1, 25 and 26; any other weapon uses kind 0. The argument order
     * differs from explodeAt.
     */
    private void explodeBeamHit(int weapon, int newX, int newY) {
        int mappedKind = 0;
        if (weapon == 5) {
            mappedKind = 2;
        } else if (weapon == 6) {
            mappedKind = 1;
        } else if (weapon == 7) {
            mappedKind = 25;
        } else if (weapon == 8) {
            mappedKind = 26;
        }
        explodeAt(newX, newY, mappedKind);
    }

    private void stop() {
        this.velX = 0;
        this.velY = 0;
    }

    private static void spawnExplosionSprite(int newX, int newY) {
        final Actor particle = GameWorld.allocateEntity(5);
        particle.init(5, newX << 16, newY << 16);
        particle.setAnimationSet(2);
        particle.setAction(2);
    }

    private static void spawnFlashSprite(int newX, int newY) {
        final Actor particle = GameWorld.allocateEntity(5);
        particle.init(5, newX << 16, newY << 16);
        particle.setAnimationSet(2);
        particle.setAction(0);
    }

    // Draws a dotted preview of a throw and a marker at its origin.
    static void showPath(int originX, int originY, int facing, int angle) {
        int screenX = (originX >> 16) - GameWorld.cameraX;
        int screenY = (originY >> 16) - GameWorld.cameraY;
        for (int i = 2; i < 6; i++) {
            Client.animations[3].drawFrame(3 + i / 2, screenX, screenY, 0);
            int speed = 327680;
            // 327680 is 5 << 16, scaled by Client.sin and Client.cos of angle; the >> 16 below
            // leaves whole pixels.
            int velX = (int) ((long) 327680 * Client.sin(angle) >> 16);
            int velY = (int) ((long) speed * Client.cos(angle) >> 16);
            if (facing > 0) {
                screenX -= velX >> 16;
            } else if (facing < 0) {
                screenX += velX >> 16;
            }
            screenY -= velY >> 16;
        }
        screenX = (originX >> 16) - GameWorld.cameraX;
        screenY = (originY >> 16) - GameWorld.cameraY;
        // The origin marker cycles through sprites 18..21 with Client.frameCounter.
        Client.animations[3].drawFrame(18 + Client.frameCounter % 4, screenX, screenY, 0);
    }

    private static void spawnEffect(byte kind, int newX, int newY, int particles) {
        for (int i = 0; i < 2; i++) {
            int speedX = (i < 1 ? -1 : 1) * Client.randomBetween(UNIT, 2 * UNIT);
            int speedY = -Client.randomBetween(2 * UNIT, 4 * UNIT);
            final Actor particle = GameWorld.allocateEntity(2);
            particle.kind = kind;
            particle.init(2, newX << 16, newY << 16);
            particle.velX = speedX;
            particle.velY = speedY;
        }
    }

    private void setMineMode(byte mode) {
        if (this.mode == mode) {
            return;  // Nothing changed.
        }
        this.mode = mode;
    }

    // Mode 0 waits for a unit to come near, mode 1 starts a countdown, mode 2 explodes when it runs out.
    private void updateMine() {
        switch (this.mode) {
            case 0:
                if (isUnitNearby()) {
                    setMineMode((byte) 1);
                }
                break;
            case 1:
                int time = 0;
                if (this.attributes[0] == 1) {
                    time = 4000;
                }
                this.lastTime = GameCanvas.elapsedMs() + time;
                setAction(5);
                Client.resetIdleTimer();
                Client.playSound(-1);
                setMineMode((byte) 2);
                break;
            case 2:
                if (Client.frameCounter % 4 == 0) {
                    Client.playSound(-1);
                }
                if (GameCanvas.elapsedMs() - this.lastTime >= 4000L) {
                    explodeAt(this.posX >> 16, this.posY >> 16, 12);
                    GameWorld.releaseEntity(this.slot);
                }
                break;
            default:
                break;
        }
        // This entity has left the map.
        if (this.posX < 0 || (this.posX >> 16) > GameWorld.mapWidth ||
                (this.posY >> 16) > GameWorld.limitY) {
            GameWorld.releaseEntity(this.slot);
        }
    }

    final boolean isUnitNearby() {
        for (int i = GameWorld.firstEntity; i < GameWorld.firstEntity + GameWorld.entityCount; i++) {
            if (GameWorld.entityActive[i] != 1 || GameWorld.entities[i].type != 1 ||
                    GameWorld.entities[i].isDisabled()) {
                continue;
            }
            final Actor unit = GameWorld.entities[i];
            final int x1 = (this.posX >> 16) + this.bounds[0] - 15;
            final int y1 = (this.posY >> 16) + this.bounds[1] - 15;
            final int w1 = this.bounds[2] - this.bounds[0] + 30;
            final int h1 = this.bounds[3] - this.bounds[1] + 30;
            final int x2 = (unit.posX >> 16) + unit.bounds[0];
            final int y2 = (unit.posY >> 16) + unit.bounds[1];
            final int w2 = unit.bounds[2] - unit.bounds[0];
            final int h2 = unit.bounds[3] - unit.bounds[1];
            if (Client.rectsIntersect(x1, y1, w1, h1, x2, y2, w2, h2)) {
                return true;
            }
        }
        return false;
    }

}
