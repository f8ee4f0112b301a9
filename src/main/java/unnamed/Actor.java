package unnamed;

import java.io.IOException;

public final class Actor implements Updatable {

	int type;

	int slot;
	int lastRead;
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

	/** The bounds of this sprite on each axis */
	byte[] bounds;

	byte mode;

	private byte kind;

	int facing;
	private int delay2;

	boolean active;

	boolean active2;

	private static int cameraZoom;

	static int lastX;
	static int lastY;

	static Actor hoveredActor;

	static Actor current;
	static Actor controlledUnit;
	static boolean done;

	private static int spawnCount;
	static int pickIndex;

	static int pickCount;

	private static long lastActionTime;

	static int activeCount;
	private static int totalHits;
	int slot2;
	int action;
	private int frame2;
	private int elapsed;
	private PathNode animator;
	private int moveDir;
	private static int subTimer;
	private static int commandCount;
	private static short[][] frameTable = null;

	private static int frameOffset;
	private static short[][] frameTableB;

	private static int accumX;
	private static int missCount;

	private static int goalX;
	private static int goalY;
	private static int pendingDy;
	private static int pendingAngle;
	private static int hitCount;

	private static int loopCount;
	private static int bestScore;
	private static int gravityY;

	private static int prevY;
	private static int killCount;

	private static int angle;
	private static int fadeTimer;

	private static int attackCounter;
	private static int burstCount;

	private static boolean initialized;

	private static boolean dead2;

	private static int colorOffset;
	private static short[] colorTable;

	private static byte[] byteBuffer;

	private static int lineStride;
	private static int rowCount;
	int velX;

	private int velY;
	private int scaleA;
	private int friction;
	private int blinkA;
	private int blinkB;
	boolean dead;

	public Actor(int slot) {
		bounds = new byte[4];
		reset();
		this.slot = slot;
	}
	public final void reset() {
		type = 0;
		flags = 0;
		collisionMask = 0;
		posX = 0;
		posY = 0;
		delay = 1;
		lastTime = 0L;
		stats = null;
		timers = null;
		attributes = null;
		slot2 = 0;
		action = -1;
		frame2 = 0;
		elapsed = 0;
		counter = -1;
		// Action -1 means frame2 is used directly as the frame number.
		dead = true;
	}
	public final void init(int newType, int x, int y) {
		reset();
		// The byte cast keeps only the low 8 bits as a signed value, so 200 becomes -56.
		type = (byte) newType;
		posX = x;
		posY = y;
		configure();
	}

	/**
	 * The first switch sets physics and collision bits, and the second allocates per-type arrays
	 * and animation state. Both depend on mode and kind being set beforehand.
	 */
	public final void configure() {
		scaleA = 65536;
		friction = 32768;
		blinkA = 43690;
		blinkB = 21845;
		switch (type) {
		case 1:
			scaleA = 65536;
			flags |= 32;
			friction = 52428;
			if (mode != 15 && mode != 14 && mode != 13) {
				collisionMask |= 1153;
			} else {
				collisionMask |= 1;
			}
			break;

		case 2:
			scaleA = 65536;
			flags |= 32;
			switch (kind) {
			case 5:
				// Kind 5 assigns the mask rather than OR-ing into it, dropping any bits set
				// before.
				collisionMask = 1186;
				break;

			case 7:
				blinkA = 65536;
				blinkB = 52428;
				collisionMask |= 1443;
				break;

			case 20:
			// Kinds 20 and 21 fall through to default, so they also get collisionMask 1443 after
			// setting their blink values.
			case 21:
				blinkA = 65536;
				blinkB = 65536;

			default:
				collisionMask = 1443;
				break;
			}
			collisionMask |= 256;
			break;

		case 8:
			flags |= 56;
			collisionMask |= 1790;
			break;

		case 10:
			blinkB = 16384;
			flags |= 32;
			collisionMask = 1;
			break;

		case 14:
			scaleA = 65536;
			flags |= 32;
			blinkA = 65536;
			blinkB = 49152;
			friction = 0;
			collisionMask |= 1;
			break;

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
			blinkB = 16384;
			flags |= 32;
			collisionMask |= 3;
			break;

		case 29:
			flags |= 32;
			collisionMask |= 7;
			break;

		case 31:
			scaleA = 65536;
			flags |= 32;
			collisionMask |= 1443;
			break;
		}
		switch (type) {
		case 10:
			stats = new int[2];
			delay = speedFor(type);
			return;

		case 5:
			attributes = new byte[2];
			flags |= 64;
			break;

		case 13:
			attributes = new byte[1];
			stats = new int[1];
			lastTime = 0L;
			break;

		case 19:
			timers = new short[1];
			slot2 = 1;

			setAction(1);

			flags &= ~0x40;

			velX = 0;
			velY = 0;
			kind = 8;
			updateShape();
			timers[0] = 0;
			lastTime = GameClock.now();
			break;

		case 2:
			attributes = new byte[1];
			timers = new short[1];

			if (kind == 5) {
				slot2 = 3;
				Game.trackedActor = this;

				Game.trackedX = posX;
				Game.trackedY = posY;

			} else {
				slot2 = 1;

				int computed;
				// Frame2 changes only when computeFrame finds a frame and a velocity has a nonzero
				// integer part. Since >> 16 keeps the sign, any negative component passes, and a
				// positive one must be at least 65536.
				if ((computed = computeFrame(velX, velY)) != -1 && (velX >> 16 != 0 || velY >> 16 != 0)) {
					frame2 = computed;
				}
				Game.trackedActor = null;
				Game.trackCounter = 0;
			}
			timers[0] = 0;
			lastTime = GameClock.now();
			break;

		case 18:
			facing = 1;
			flags |= 32;
			slot2 = 4;
			break;

		case 16:
			flags |= 32;

			slot2 = 9;
			action = -1;
			frame2 = 5;
			flags &= ~0x40;
			attributes = new byte[1];
			attributes[0] = 0;
			mode = 0;
			break;

		case 15:
			facing = 1;
			flags |= 32;
			slot2 = 9;

			setAction(4);
			flags &= ~0x40;
			break;

		// Returns before the shared speedFor and updateShape at the end, so delay keeps its
		// earlier value.
		case 29:
			flags |= 32;
			attributes = new byte[32];
			stats = new int[10];
			setMode(10);
			return;

		case 1:
			attributes = new byte[32];
			timers = new short[1];
			stats = new int[10];

			slot2 = 0;
			mode = 0;
			attributes[5] = -1;
			stats[5] = 32768;

			if (Game.gameMode == 3) {
				facing = 1;
			} else {
				facing = 100;
			}
			setTeam(-1);
			setAction(3);

			updateShape();
			attributes[21] = 0;
			activeCount = 0;
			dead = false;

			commandCount = 0;

			for (int index = 23; index <= 26; index++) {
				attributes[index] = 0;
			}

			if (attributes[3] == 0) {
				Level.triggerOverlays(this, posX, posY);
			}
			break;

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
			slot2 = 1;
			action = -1;
			attributes[0] = Game.currentWorm.attributes[5];
			if (type == 14) {
				if (attributes[0] == 1) {
					// Cycles frames 44 to 46 when attributes[0] is 1, and 41 to 43 otherwise.
					frame2 = 44 + (Game.tick % 3);
				} else {
					frame2 = 41 + (Game.tick % 3);
				}
				// Velocity is attributes[0] * 65536. For example, 1 gives 65536 and -1 gives
				// -65536.
				velX = (attributes[0] * 196608) / 3;
				velY = 0;
				kind = 6;
				Game.effectSpawned = true;
			} else {
				kind = 6;
			}
			updateShape();
			lastTime = GameClock.now();
			break;
		}
		delay = speedFor(type);
		updateShape();
	}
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
			if ((kind == 3) || (kind == 18) || (kind == 7)) {
				bounds[0] = -2;
				bounds[2] = 2;
				bounds[1] = -2;
				bounds[3] = 2;
				break;
			}
			// other kinds take their bounds from the animation frame

			default:
			AnimationSequence sequence = Game.sequences[slot2];
			int frame;
			if (action >= 0) {
				frame = sequence.frameFor(action, frame2);
			} else {
				frame = frame2;
			}
			// counter caches the last frame prepared, so the frame setup runs only when the frame
			// changes. reset() sets counter to -1 so the first call always prepares. A frame of -1
			// leaves the bounds as they were.
			if ((frame == counter) || (frame == -1)) {
				break;
			}
			counter = frame;
			sequence.prepareFrame(frame, 0, flags);

			for (int index = 0; index < 4; index++) {
				bounds[index] = (byte) Game.frameBounds[index];
			}
			if (type == 10) {
				byte[] boundsA = bounds;
				boundsA[0] = (byte) boundsA[0];
				byte[] boundsB = bounds;
				boundsB[2] = (byte) boundsB[2];
				byte[] boundsC = bounds;
				boundsC[1] = (byte) boundsC[1];
				byte[] boundsD = bounds;
				boundsD[3] = (byte) boundsD[3];
			}
		}
	}
	public final String toString() {
		switch (type) {
		case 1:
			return "Worm " + slot;

		case 29:
			return "Shaolin " + slot;

		case 15:
			return "Barrel " + slot;
		}
		// Types other than worm, Shaolin and barrel give an empty name.
		return "";
	}
	public final void load(PackedResourceStream in, int newType) throws IOException {
		lastRead = in.readLEShort();
		switch (newType) {
			case 1:
			int flag = in.read() & 0xff;
			if (flag == 0) {
				flags |= 24;
			}
			// The second flag byte is reused as a snap-to-ground switch; nonzero moves tileY down
			// to the surface.
			flag = in.read() & 0xff;

			attributes[11] = (byte) in.read();
			byte attr = (byte) in.read();
			int dir = in.read() & 0xff;

			int tileX = in.readLEShort() + Level.offsetLeft;
			int tileY = in.readLEShort() + Level.offsetTop;
			if (flag != 0) {
				tileY = scanGround(tileX, tileY, false);
			}
			// Positions are 16.16 fixed point, so tile coordinates are shifted left 16 bits.
			moveTo(tileX << 16, tileY << 16);
			attributes[3] = attr;
			// attributes[3] comes straight from the stream and indexes teamCounts, so it must be a
			// valid team index. attributes must already be allocated, as configure does for types
			// 1 and 29.
			Game.teamCounts[attributes[3]]++;
			if (dir == 1) {
				setRunning(1);
			} else {
				setRunning(-1);
			}
			if (attributes[3] != 0) {
				attributes[12] = 0;
				initTables();
			} else {
				attributes[12] = 1;
			}
			facing = attributes[11];
			type = newType;
			break;

			case 15:
			Level.groupSize++;
			if (Level.groupStart == -1) {
				Level.groupStart = slot;
			}
			// Type 15 falls through after counting its group. The byte read into type only
			// advances the stream, because type is set to newType right after.
			case 16:
			type = in.read() & 0xff;
			tileX = in.readLEShort() + Level.offsetLeft;
			tileY = in.readLEShort() + Level.offsetTop;
			type = newType;
			updateShape();
			moveTo(tileX << 16, scanGround(tileX, tileY, false) << 16);
			if (newType == 16) {
				if (Level.secondGroupStart == -1) {
					Level.secondGroupStart = slot;
				}
				Level.secondGroupSize++;
			} else if (newType == 15) {
				Level.markFootprint(this, (byte)1);
			}
			break;

			case 5:
			flag = in.read() & 0xff;
			if (flag == 0) {
				flags |= 24;
			}
			flag = in.read() & 0xff;

			setMode(3);
			setAction(flag);
			flags &= ~0x40;
			// Assigns the position directly, skipping moveTo.
			posX = (in.readLEShort() + Level.offsetLeft) << 16;
			posY = (in.readLEShort() + Level.offsetTop) << 16;
			break;

			case 18:
			facing = (byte) in.read();
			tileX = in.readLEShort() + Level.offsetLeft;
			tileY = in.readLEShort() + Level.offsetTop;
			updateShape();
			moveTo(tileX << 16, tileY << 16);
			break;

			case 29:
			flag = in.read() & 0xff;

			attributes[1] = (byte) in.read();
			setMode(10);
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
			attr = (byte) in.read();

			tileX = in.readLEShort() + Level.offsetLeft;
			tileY = in.readLEShort() + Level.offsetTop;
			moveTo(tileX << 16, scanGround(tileX, tileY, false) << 16);
			updateShape();
			facing = attributes[11];
			type = newType;
			attributes[3] = attr;
			Game.teamCounts[attributes[3]]++;
			break;
		}
		// Uses the current type; cases 5 and 18 do not set type to newType.
		delay = speedFor(type);
	}

	/**
	 * Worms go through moveTo2, which may refuse the move; other types always succeed.
	 */
	public final boolean moveTo(int x, int y) {
		if (type == 1) {
			return moveTo2(x, y);
		}
		posX = x;
		posY = y;
		return true;
	}
	public final void setMode(int index) {
		// Only 0 to 13 are accepted; other values leave slot2 unchanged, since slot2 indexes
		// Game.sequences.
		if (index >= 14 || index < 0) {
			return;
		}
		slot2 = index;
	}
	/**
	 * Walking down stops at the first blocked row, or the first occupiable row for worms, and
	 * returns the row above it, bounded by mapHeight. Walking up stops at row 17 for worms and 0
	 * for others, and returns that row itself.
	 */
	public final int scanGround(int x, int y, boolean up) {
		int offset = 0;
		if (up) {
			switch (type) {
			case 1:
				while (canOccupy(x << 16, y + offset << 16) && y + offset > 17) {
					offset--;
				}
				break;

			default:
				while (!Level.isOpenBelow(x, y + offset) && y + offset > 0) {
					offset--;
				}
				break;
			}
			return y + offset;
		}
		switch (type) {
		case 1:
			while (!canOccupy(x << 16, y + offset << 16) && y + offset < Level.mapHeight) {
				offset++;
			}
			break;

		default:
			while (Level.isOpenBelow(x, y + offset) && y + offset < Level.mapHeight) {
				offset++;
			}
			break;
		}
		return y + offset - 1;
	}

	/**
	 * Returns ticks per update step by type: worms get 2, or 6 in modes 14 and 17; types without a
	 * case get 1.
	 */
	private int speedFor(int typeId) {
		switch (typeId) {
			case 1:
			if ((mode != 14) && (mode != 17)) {
				return 2;
			} else {
				return 6;
			}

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
	private static int lookupTable(int index) {
		return Game.dataTable[index][0];
	}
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
}
