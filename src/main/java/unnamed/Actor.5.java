package unnamed;

/// Entity on the battle map: units as well as projectiles, effects and markers.
/// Each actor owns its own state, timers, stats and position.
public final class Actor implements Updatable {
	// Actor type, slot in the entity table, and state flags.
	int type;
	int slot;
	int flags;
	private int extraValue;
	// World position in 16.16 fixed point; shifting right by 16 gives map units.
	int posX;
	int posY;
	int delay;
	long lastTime;
	// General attributes indexed by meaning.
	// Index 3 holds the team, index 5 the horizontal direction (1 or -1),
	// index 16 the selected action and index 17 the current stance.
	byte[] attributes;
	private short[] timers;
	// Numeric stats.
	// Index 5 stores the aim angle in a fixed-point scaled format.
	// Index 9 stores accumulated progress.
	int[] stats;
	private int counter;
	// Collision bounds relative to the actor's position:
	// [0] minX, [1] minY, [2] maxX, [3] maxY.
	byte[] bounds = new byte[4];
	byte mode;
	private byte kind;
	int facing;
	private int delay2;
	boolean active2;
	private static int cameraZoom;
	static int anchorX;
	static int anchorY;
	static Actor hoveredActor;
	static Actor current;
	// Marker entity spawned by placement actions.
	static Actor controlledUnit;
	static boolean done;
	private static int spawnIndex;
	// Direction of the current placement action (1 or -1).
	static int direction;
	static int inputMask;
	private static long lastActionTime;
	static int activeCount;
	private static int actionCount;
	// Current state id, see setState.
	int action;
	private PathNode animator;
	private static short[][] frameTable = null;
	private static short[][] frameTableB;
	private static int missCount;
	private static int goalX;
	private static int goalY;
	private static int pendingDy;
	private static int pendingAngle;
	private static int gravityY;
	private static boolean initialized;
	private static byte[] byteBuffer;
	int velX;
	private int velY;
	private int blinkB;
	boolean dead;

	/// Executes an action for this actor.
	/// This method dispatches ranged attacks, placed effects and markers, then
	/// consumes the selected item and advances the turn bookkeeping.
	///
	/// @param actionId the selected action
	private void executeAction(int actionId) {
		// attributes[9] is set to 1 just below, so while hideEntities is set a second call on the
		// same actor does nothing.
		if (this.attributes[9] == 1 && TileMap.hideEntities) {
			return;
		}

		this.attributes[27] = 10;
		this.attributes[9] = 1;
		Game.moveLocked = false;
		Game.fireLocked = false;

		// Actions 7 and 8 add a random spread to the aim angle.
		int angle = stats[5] * 180 >> 16;
		if (actionId == 7 || actionId == 8) {
			angle += Game.randomRange(-10, 10);
		}

		int speed = Game.speedOf(actionId);
		if (Game.isSlow(actionId)) {
			// The product is taken in long so it cannot overflow before the shift. For example,
			// speed 1000 with cameraZoom 327680 (5.0) gives 5000, and then 50 after dividing by
			// 100.
			speed = (int) ((long) speed * cameraZoom >> 16) / 100;
		}

		int cos = Game.cosOf(angle);
		int sin = Game.sinOf(angle);

		// Missile-like actions get extra spawn separation so the initial projectile does
		// not immediately appear inside the actor hitbox.
		int baseSpeed = getSpeedFor(actionId);

		// i3 and i4 are the spawn offset from the launch point, and i5 and i6 are the per-step
		// velocity. Only x is mirrored by the direction in attributes[5].
		int i3 = this.attributes[5] * (int) ((long) baseSpeed * cos >> 16);
		int i4 = (int) ((long) baseSpeed * sin >> 16);
		int i5 = this.attributes[5] * (int) ((long) speed * cos >> 16);
		int i6 = (int) ((long) speed * sin >> 16);

		// The launch point is 8.5 map units above posY.
		int c41 = getAdjustedY();

		int i7 = posX + i3;
		int i8 = c41 + i4;

		switch (actionId) {
			case 0:
			{
				Actor t1;
				(t1 = TileMap.allocateEntity(5)).init(5, i7, i8);
				t1.setMode(2);
				t1.setAction(1);
				addEffect(i7, i8, i5, i6, (byte)0);
				break;
			}
			case 1:
			{
				addEffect(i7, i8, i5, i6, (byte)3);
				break;
			}
			case 2:
			{
				addEffect(i7, i8, i5, i6, (byte)18);
				break;
			}
			case 3:
			{
				addEffect(i7, i8, i5, i6, (byte)7);
				break;
			}
			case 4:
			{
				addEffect(i7, i8, i5, i6, (byte)20);
				break;
			}
			case 5:
			case 6:
			case 7:
			case 8:
			{
				int stepY = i6;
				int stepX = i5;
				int traceY = i8;
				int traceX = i7;
				// With both steps zero the trace position never moves, and the loop below ends
				// only on leaving the map or hitting something, so it would never finish.
				if (stepX == 0 && stepY == 0) {
					break;
				}
				if (actionId != 7 && actionId != 8) {
					Game.refreshView(-1);
				}
				// 1179648 is 18 << 16, so the muzzle flash sits 18 units along the aim and 8 units
				// above posY.
				int flashX = this.attributes[5] * (int) (1179648L * Game.cosOf(angle) >> 16);
				int flashY = (int) (1179648L * Game.sinOf(angle) >> 16);
				Actor flash;
				(flash = TileMap.allocateEntity(5)).init(5, this.posX + flashX, this.posY - 8 + flashY);
				flash.setMode(2);
				flash.setAction(0);
				// Traces the shot until it leaves the map, hits terrain or hits a unit.
				trace:
				while (true) {
					traceX += stepX;
					traceY += stepY;
					int tileX = traceX >> 16;
					int tileY = traceY >> 16;
					// The checks use > rather than >=, so a tile exactly at mapWidth or mapHeight
					// is still traced.
					if (tileX < 0 || tileX > TileMap.mapWidth || tileY < 0 || tileY > TileMap.mapHeight) {
						break;
					}
					if (TileMap.isSolidAt(tileX, tileY, 2, 2)) {
						onProjectileHit(actionId, tileX, tileY);
						break;
					}
					for (int e = TileMap.firstEntity; e < TileMap.firstEntity + TileMap.entityCount; e++) {
						Actor target;
						// Only active type 1 actors other than this one count as hits, and only
						// when attributes[30] is 0 and they are not disabled.
						if (TileMap.entityActive[e] == 1 && (target = TileMap.entities[e]) != this
								&& target.type == 1 && target.attributes[30] == 0 && !target.isDisabled()
								&& Game.pointNearRect((target.posX >> 16) + target.bounds[0],
								(target.posY >> 16) + target.bounds[1], target.bounds[2] - target.bounds[0],
								target.bounds[3] - target.bounds[1], tileX, tileY, 2)) {
							onProjectileHit(actionId, tileX, tileY);
							break trace;
						}
					}
				}
				break;
			}
			case 9:
			{
				addEffect(i7, i8, i5, i6, (byte)5);
				Game.pendingAngle = angle;
				Game.pendingX = i7;
				Game.pendingY = i8;
				Game.pendingDx = i5;
				Game.pendingDy = i6;
				Game.refreshView(-1);
				break;
			}
			case 11:
			{
				spawnEffectAt((i7 >> 16) + this.attributes[5] * 3, i8 >> 16, 23);
				break;
			}
			case 12:
			{
				// Addition binds tighter than the shifts, so the whole sum is floored to a whole
				// map unit. 589824 is 9 << 16, which places the entity 9 units further ahead in
				// the facing direction.
				TileMap.allocateEntity(19).init(19, i7 + i5 + this.attributes[5] * 589824 >> 16 << 16, i8 + i6 >> 16 << 16);
				break;
			}
			case 14:
			{
				spawnEffectAt(i7 + this.attributes[5] * 3 >> 16, i8 >> 16, 22);
				break;
			}
			case 16:
			{
				Actor t1 = TileMap.allocateEntity(16);
				t1.init(16, i7 + i5 + this.attributes[5] * 589824 >> 16 << 16, i8 + i6 >> 16 << 16);
				t1.velX = 0;
				t1.velY = 0;
				t1.blinkB = 16384;
				t1.lastTime = Clock.now();
				t1.attributes[0] = 1;
				break;
			}
			case 17:
			{
				Game.lastTick = Game.frameCounter;
				Actor t1;
				(t1 = TileMap.allocateEntity(14)).init(14, i7 + i5 >> 16 << 16, i8 + i6 >> 16 << 16);
				TileMap.resumeFromPause();
				TileMap.setFocusEntity(t1.slot);
				t1.attributes[1] = 1;
				Game.selectedUnit = t1;
				break;
			}
			case 19: // Summon controlled unit at anchor position
			{
				TileMap.setIdleState();
				// The previous marker is removed first, so at most one controlledUnit exists.
				if (controlledUnit != null) {
					TileMap.removeEntity(controlledUnit.slot);
					controlledUnit = null;
				}
				(controlledUnit = TileMap.allocateEntity(4)).init(4, anchorX << 16, anchorY << 16);
				controlledUnit.setMode(4);
				controlledUnit.setAction(1);
				controlledUnit.flags &= ~0x40;
				done = false;
				int cosA = Game.cosOf(15);
				int sinA = Game.sinOf(15);

				// Horizontal offset of the volley, kept inside the map.
				int i9 = ((anchorY - 48) * (int) (((long) cosA << 16) / sinA) >> 16) + 38;
				if (direction == 1) {
					if (i9 + anchorX - 38 > TileMap.mapWidth) {
						i9 = TileMap.mapWidth - 76;
					}
				} else if (anchorX - i9 + 38 < 0) {
					i9 = 76;
				}
				// spawnIndex is static and is reset to 0 only by tryAction for actions 19 and 29.
				// Together the calls spawn at most five volley effects, and a repeated call
				// without a new selection spawns none.
				while (spawnIndex < 5) {
					int index = spawnIndex * 15;
					int index2 = 0;
					int index3 = (int)(196608L * sinA >> 16);
					// Effects are spaced 15 map units apart, so they sit at offsets 0, 15, 30, 45
					// and 60 back toward the anchor. With any direction other than 1 or -1, index2
					// stays 0 and i5 keeps its earlier value.
					if (direction == 1) {
						index2 = anchorX + i9 - index;
						i5 = -(int) (196608L * cosA >> 16);
					} else if (direction == -1) {
						index2 = anchorX - i9 + index;
						i5 = (int) (196608L * cosA >> 16);
					}
					// 3145728 is 48 << 16, the same height of 48 used for i9. 196608 above is 3 <<
					// 16, the speed of each volley effect.
					addEffect(index2 << 16, 3145728, i5, index3, (byte) 4);
					spawnIndex++;
				}
				break;
			}
			case 22:
			{
				flagNearbyEntities((posX >> 16) + (this.attributes[5] << 1), posY >> 16);
				break;
			}
			case 23:
			{
				if (isClearAt(anchorX << 16, anchorY << 16)) {
					done = false;
					(controlledUnit = TileMap.allocateEntity(4)).init(4, anchorX << 16, anchorY << 16);
					controlledUnit.setMode(4);
					controlledUnit.setAction(1);
					controlledUnit.flags &= ~0x40;
					break;
				}
				// When the anchor is not clear, the method returns before the bookkeeping, so no
				// charge is used and turnCounter does not advance.
				return;
			}
			case 28:
			{
				Game.lastTick = Game.frameCounter;
				Actor t1 = TileMap.allocateEntity(14);
				t1.init(14, i7 + i5 >> 16 << 16, i8 + i6 >> 16 << 16);
				TileMap.resumeFromPause();
				TileMap.setFocusEntity(t1.slot);
				t1.attributes[1] = 0;
				Game.selectedUnit = t1;
				break;
			}
			case 29:
			{
				Actor t1;
				(t1 = TileMap.allocateEntity(5)).init(5, i7, i8);
				t1.setMode(2);
				t1.setAction(1);
				addEffect(i7, i8, i5, i6, (byte)17);
				break;
			}
			default:
				break;
		}
		// When bit 0x8000 is set, the item consumption and turn bookkeeping below is skipped.
		if ((flags & 0x8000) != 0) {
			return;
		}

		// Actions 7 and 8 never set a timeout, use a charge or advance turnCounter.
		if (actionId != 7 && actionId != 8) {
			updateAction();
		}

		// Item availability tables use values as remaining uses per team/action pair.
		if (this.attributes[3] != -1 && this.attributes[16] != -1 && (actionId != 7) && (actionId != 8)) {
			// A cost of -1 marks an item that is never used up. Otherwise a charge is taken only
			// by the first action of a turn, while turnCounter is still 0, or whenever
			// hideEntities is set.
			if (Game.costTable[this.attributes[3]][this.attributes[16]] != -1
					&& (Game.turnCounter == 0 || TileMap.hideEntities)) {
				releaseAction();
			}
		}
		if ((actionId != 7) && (actionId != 8)) {
			Game.turnCounter++;
		}
		// When the team has no uses of the item left, teammates that still have it
		// selected lose the selection too.
		if (this.attributes[16] != -1 && Game.costTable[this.attributes[3]][this.attributes[16]] == 0) {
			for (int e = TileMap.firstEntity; e < TileMap.firstEntity + TileMap.entityCount; e++) {
				Actor t1;
				if (TileMap.entityActive[e] == 1 && (t1 = TileMap.entities[e]) != null
						&& t1.type == 1 && !t1.isDisabled()) {
					if (t1.attributes[3] == this.attributes[3]
							&& (t1.attributes[16] == this.attributes[16])) {
						t1.attributes[16] = -1;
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
		Game.playSound(0xC1);

		int sx = x;
		int sy = y - 25;

		// Facing left moves the area to the other side of the actor.
		if (this.attributes[5] == -1) {
			// The area is 14 wide, so facing left moves it one full width to the left. It covers
			// the 25 units above y.
			sx = x - 14;
		}
		// This loop scans every slot, not only the firstEntity range, and accepts types 1, 10, 15
		// and 16.
		for (int i = 0; i < TileMap.entitySlots; i++) {
			Actor t1;
			if (TileMap.entityActive[i] == 1 && ((t1 = TileMap.entities[i]) != this)
					&& ((t1.type == 1) || (t1.type == 15) || (t1.type == 16) || (t1.type == 10))
					&& Game.rectsOverlap(sx, sy, 14, 25, (t1.posX >> 16) + t1.bounds[0],
					(t1.posY >> 16) + t1.bounds[1], t1.bounds[2] - t1.bounds[0], t1.bounds[3] - t1.bounds[1])) {
				t1.applyEffect(24, Game.effectTable[24][0]);
			}
		}
	}

	/// Updates the actor state only when the state actually changes.
	/// Also clears or sets flag 0x40 depending on the new state.
	///
	/// @param s the new action/state identifier.
	final void setState(int s) {
		if (this.action != s) {
			setAction(s);
			switch (s) {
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
					// 0xFFFFFFBF is ~0x40. Listed states clear flag 0x40 and all others set it.
					// Passing the current state changes neither the state nor the flag.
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
		if (Game.isMenuOpen()) {
			return;
		}

		Game.textBuffer.clear();

		// 1000 is a sentinel meaning "use the global default text id"
		if (value == 1000) {
			Game.textBuffer.appendInt(Game.defaultText);
		} else {
			Game.textBuffer.appendInt(value);
		}

		// Selected labels blink at a slow rate.
		if (selected && Game.frameCounter / 5 % 2 != 0) {
			Game.drawText(Game.textBuffer, x, y, 0x21, Game.spriteHover);
			return;
		}

		Game.drawText(Game.textBuffer, x, y, 0x21, this.getSprite());
	}

	/// Advances the accumulated progress of this actor and ends the turn of the
	/// active player when it applies to them.
	/// The amount depends on the current control mode.
	///
	/// @param kindId effect kind
	/// @param amount default progress delta before control mode adjustments
	private void advanceProgress(int kindId, int amount) {
		if (kindId == 23) {
			// kind 23 halves the amount, but control modes 3 and 4, and mode 1 for available
			// kinds, override it afterward.
			amount = this.facing / 2;
		}
		if (kindId == 24) {
			this.enterMode((byte)20);
		}
		if (Game.controlMode == 3) {
			amount = this.facing;
		} else if (Game.controlMode == 1) {
			if (Game.isAvailable(kindId)) {
				amount = this.facing;
			}
		} else if (Game.controlMode == 4) {
			amount = 0;
		}
		this.stats[9] += amount;
		if (Game.activePlayer.slot != this.slot || TileMap.hideEntities) {
			return;
		}
		// Only the active player's own actor ends the turn. Other actors just accumulate stats[9].
		Game.turnCounter = this.getCost();
		Game.turnEnded = true;
		if (!Game.menuOpen) {
			Game.setMode(5);
			TileMap.setIdleState();
		}
	}

	/// Draws the overlay decorations attached to this actor: the aiming markers
	/// and the marker of the selected item.
	///
	/// @param x actor screen-space x
	/// @param y actor screen-space y
	private void drawOverlay(int x, int y) {
		if ((this.attributes[9] == 1 && Game.isSlow(this.attributes[16])) || (this.flags & 0x8000) != 0) {
			return;
		}
		int angle;
		int cosA = Game.cosOf(angle = this.stats[5] * 180 >> 16);
		int sinA = Game.sinOf(angle);
		// 3670016 is 56 << 16, so the item marker is drawn 56 units along the aim. The final >> 16
		// converts to screen units.
		int i4 = this.attributes[5] * (int) (3670016L * cosA >> 16) >> 16;
		int i5 = (int)(3670016L * sinA >> 16) >> 16;
		int i6 = 0;
		if (this.attributes[9] == 0 && (this.mode == 4 || this.mode == 36)) {
			// One aiming marker is drawn along the aim direction per 15 units of the charge value.
			int count = (((cameraZoom >> 16) + 15 - 1) / 15);
			for (int i8 = 0; i8 < count; ++i8) {
				Game.spriteSet[2].setFrame(i8 + 13, 0, 0);
				int i9 = Game.spriteSizes[2] - Game.spriteSizes[0];
				int i10 = this.attributes[5] * (int) ((long) (i6 + 720896) * cosA >> 16) >> 16;
				Game.spriteSet[2].drawAt(i8 + 13, x + i10,
						y - 8 + ((int) ((long) (i6 + 720896) * sinA >> 16) >> 16), 0);
				// Precedence makes this ((i9 * 3) << 16) >> 2, so each marker is 0.75 times i9
				// further out than the previous one. The first sits at 11 units (720896).
				i6 += i9 * 3 << 16 >> 2;
			}
		}
		if (Game.isUnlocked(this.attributes[16])) {
			Game.spriteSet[4].drawAt(0, x + i4, y - 8 + i5, 0);
		}
	}

	/// Returns whether the supplied id lies in the range of slots with sprites.
	///
	/// @param slotId slot value to validate
	/// @return true when the slot id runs from 0 through 4
	static boolean isValidSlot(int slotId) {
		if (slotId >= 0 && slotId <= 4) {
			return true;
		}
		return false;
	}

	/// Returns the atlas frame index for a slot and a state.
	///
	/// @param slotId slot value
	/// @param stateId the state to draw
	/// @return the atlas frame index to draw, or -1 when there is none
	static int getSpriteIndex(int slotId, int stateId) {
		if (!isValidSlot(slotId)) {
			return -1;
		}

		switch (stateId) {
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
				return slotId + 36;
			case 2:
				return slotId + 75;
			case 3:
				return 52;
			case 4:
				return slotId + 47;
			case 5:
				return slotId + 10;
			case 6:
				return slotId + 5;
			case 7:
				return slotId + 64;
			case 8:
				return slotId + 81;
			case 9:
				return slotId + 31;
			case 12:
				return 57;
			case 16:
				return 106;
			case 17:
			case 28:
				// These states cycle through frames 41 to 43 by frame count, whatever the slot.
				return 41 + Game.frameCounter % 3;
			case 29:
				return slotId;
			default:
				// Five frames per state, one per slot. For example, state 13 in slot 2 gives 67.
				return stateId * 5 + slotId;
		}
	}

	/// Returns the ammunition or charge quantity required to activate the currently equipped item.
	///
	/// @return the number of uses expected by the current item type
	final int getCost() {
		if (TileMap.hideEntities) {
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
	/// @param actionId the action to select
	/// @return true if the action was validly assigned and processed.
	final boolean tryAction(byte actionId) {
		// The previous selection is kept so that action 27 can restore it below.
		byte b = this.attributes[16];
		if (Game.canStart(actionId)) {
			Game.timeoutSeconds = 3;
		}
		// The marker is removed even when the selection is then rejected.
		if (controlledUnit != null) {
			TileMap.removeEntity(controlledUnit.slot);
			controlledUnit = null;
		}
		// costTable check
		if (Game.costTable[this.attributes[3]][actionId] == 0) {
			return false;
		}
		this.attributes[16] = actionId;
		if ((this.mode == 17 || this.mode == 27) && actionId != 24) {
			this.mode = 1;
		}
		switch (this.attributes[16]) {
			case 0:
			case 1:
			case 2:
			case 4:
				this.done = false;
				break;
			case 15:
				this.stats[5] = 32768;
				this.setState(39);
				break;
			case 18:
				this.enterMode((byte)28);
				break;
			case 19:
			case 29:
				anchorX = this.posX >> 16;
				anchorY = this.posY >> 16;
				spawnIndex = 0;
				this.done = true;
				if (controlledUnit != null) {
					TileMap.removeEntity(controlledUnit.slot);
					controlledUnit = null;
				}
				// This clears every type 3 entity before placement mode begins.
				for (int i1 = 0; i1 < TileMap.entitySlots; ++i1) {
					if (TileMap.entities[i1].type != 3) continue;
					TileMap.removeEntity(i1);
				}
				Game.setMode(3);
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
				this.done = true;
				this.stats[3] = this.posX >> 16;
				this.stats[4] = this.posY >> 16;
				Game.setMode(3);
				TileMap.setViewMode(1);
				break;
			case 25:
				this.enterMode((byte)27);
				break;
			case 27:
				this.attributes[16] = b;
				this.enterMode((byte)17);
				break;
			default:
				this.done = false;
		}
		// 32768 resets the aim, since 32768 * 180 >> 16 gives angle 90.
		if (!Game.isUnlocked(this.attributes[16])) {
			this.stats[5] = 32768;
		}

		TileMap.triggerEvents((short) 66, this);
		Game.needsRedraw = true;
		Game.lastActionStamp = Clock.now();
		this.checkRequirements();
		this.attributes[22] = 0;
		this.attributes[28] = 0;
		return true;
	}

	/// Checks the just-selected action for immediate state-based requirements such as
	/// insufficient action points.
	/// Forces the actor into a matching state if requirements aren't met.
	private void checkRequirements() {
		if (this.attributes[16] == 14) {
			if (Game.turnCounter < this.getCost()) {
				this.setState(51);
			}
		} else if (this.attributes[16] == 11) {
			if (Game.turnCounter < this.getCost()) {
				this.setState(53);
			}
		} else {
			if (this.attributes[16] == 15) {
				this.setState(39);
				return;
			}
			if (this.attributes[16] == 22) {
				if (Game.turnCounter < this.getCost()) {
					this.setState(43);
				}
			} else if (this.attributes[16] == 21 && this.stats[7] > 0) {
				this.setState(38);
			}
		}
	}

	/// Validates and assigns a new stance to this actor.
	///
	/// @param stance id of the stance we want to enter
	/// @return true if the stance was validly assigned
	final boolean trySetStance(byte stance) {
		if (!Game.canTrySet(stance)) {
			return false;
		}
		switch (stance) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4: {
				this.stats[5] = 32768;
				// 327680 is 5 << 16, the default charge value, which draws one aiming marker.
				cameraZoom = 327680;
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
		// Both 0x08 and 0x10 must be set. One bit alone does not disable the actor.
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
		int x = 0 + (this.posX >> 16) - TileMap.cameraX;
		int y = 0 + (this.posY >> 16) - TileMap.cameraY;

		// The bounds are strict, so an actor exactly on the screen edge counts as off screen.
		if (x > 0 && x < Game.screenWidth && y > 0 && y < Game.screenHeight) {
			return true;
		}
		return false;
	}

	/// Returns the actor's Y position raised by a fixed offset of 8.5 map units
	final int getAdjustedY() {
		return this.posY - 557056;
	}

	/// @return true if velX and velY are both non-zero
	private boolean hasPath() {
		// Purely horizontal or purely vertical motion returns false.
		if (this.velX != 0 && this.velY != 0) {
			return true;
		}
		return false;
	}

	/// Sets the horizontal direction of the actor and mirrors it in flag bit 0
	///
	/// @param value 1 to set flag bit 0, any other value to clear it
	final void setRunning(int value) {
		this.attributes[5] = (byte) value;
		// The comparison uses the byte value, so any input whose low byte is 1, such as 257, also
		// sets flag bit 0.
		if (this.attributes[5] == 1) {
			this.flags |= 1;
		} else {
			this.flags &= 0xFFFFFFFE;
		}
	}

	/// This method dispatches to `setActionTimeout` using the currently selected action type
	private void updateAction() {
		setActionTimeout(this.attributes[16]);
	}

	/// Sets the idle time limit for a specific actor action and switches the game mode.
	///
	/// @param actionId the action that was used
	private void setActionTimeout(int actionId)
	{
		// In these cases no menu or idle limit is set, and the mode moves straight to 5.
		if(TileMap.hideEntities || Game.getState() == 4)
		{
			Game.setMode(5);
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
				TileMap.openMenu();
				TileMap.idleLimit = 6000L;
				break;
			}
			case 1:
			case 2:
			case 3:
			case 4: {
				TileMap.openMenu();
				// With timeoutSeconds at 3, as tryAction sets it when canStart holds, the limit is
				// 3000.
				TileMap.idleLimit = Game.timeoutSeconds * 1000;
				break;
			}
			case 5:
			case 6: {
				// The menu opens only when turnCounter is within one of the cost, no progress has
				// built up and the turn has not ended. Mode 5 follows either way.
				if (Game.turnCounter >= this.getCost() - 1 && this.stats[9] == 0 && !Game.turnEnded) {
					TileMap.openMenu();
					TileMap.idleLimit = 6000L;
				}
				break;
			}
			case 12: {
				TileMap.openMenu();
				TileMap.idleLimit = 6000L;
				break;
			}
			case 15: {
				TileMap.startTimer();
				TileMap.openMenu();
				TileMap.idleLimit = 6000L;
				break;
			}
			case 17: {
				TileMap.openMenu();
				TileMap.idleLimit = 25000L;
				break;
			}
			case 23: {
				// Action 23 leaves the game mode unchanged.
				return;
			}
			case 28: {
				TileMap.openMenu();
				TileMap.idleLimit = 10000L;
				break;
			}
			default: {
				break;
			}
		}
		Game.setMode(5);
	}

	/// Compares two action IDs for inequality based on the current game mode.
	///
	/// @param a the first action ID.
	/// @param b the second action ID.
	/// @return true if the actions differ according to game-specific comparison rules.
	static boolean differsFrom(int a, int b) {
		// Mode 259 compares ids exactly. Every other mode only separates zero from non-zero, so 3
		// and 7 do not differ.
		if (Game.gameMode == 259) {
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
	private Object getSprite() {
		switch (this.attributes[3]) {
			default:
				return Game.spriteDefault;
			case 1:
				return Game.spriteSecond;
			case 2:
				return Game.spriteThird;
		}
	}

	/// Sets or clears attribute 29 for all actors belonging to a given team
	///
	/// @param groupId the id of the team to target
	/// @param enabled true to set the attribute, false to clear it
	private static void setGroupFlag(int groupId, boolean enabled) {
		for (int e = TileMap.firstEntity; e < TileMap.firstEntity + TileMap.entityCount; e++) {
			if (TileMap.entityActive[e] == 1 && TileMap.entities[e].attributes[3] == groupId) {
				if (enabled) {
					TileMap.entities[e].attributes[29] = 1;
					continue;
				}
				TileMap.entities[e].attributes[29] = 0;
				// removeTransient runs once for each team member that is cleared.
				TileMap.removeTransient();
			}
		}
	}

	/// Picks a state from the current aim angle, capped at 35
	private void setTimedState() {
		int b;
		// A stats[5] of 32768 gives state 30, and 65536 gives 36, which is capped to 35.
		if ((b = 25 + (11 * this.stats[5] >> 16)) > 35) {
			b = 35;
		}
		this.setState(b);
	}

	/// Uses up one charge of the selected item and, once none are left, clears it
	/// from teammates that have it selected
	private void releaseAction() {
		// A cost of -1 is never decremented, so such items are never cleared.
		if (this.attributes[16] != -1 && Game.costTable[this.attributes[3]][this.attributes[16]] != -1) {
			Game.costTable[this.attributes[3]][this.attributes[16]]--;
			Game.onActionUsed(this, this.attributes[16]);
		}
		if (this.attributes[16] != -1 && Game.costTable[this.attributes[3]][this.attributes[16]] == 0) {
			byte b3 = this.attributes[16];
			for (int e = TileMap.firstEntity; e < TileMap.firstEntity + TileMap.entityCount; e++) {
				Actor t1;
				if (TileMap.entityActive[e] != 1 || (t1 = TileMap.entities[e]) == null
						|| t1.type != 1 || t1.isDisabled()) {
					continue;
				}
				if (t1.attributes[3] == this.attributes[3]
						&& (t1.attributes[16] == b3)) {
					t1.attributes[16] = -1;
				}
			}
		}
	}

	/// Returns the spawn distance in front of the actor for the given action.
	///
	/// @param actionId the action being executed
	/// @return the fixed-point distance, or 0 for actions without one
	private static int getSpeedFor(int actionId) {
		int speed = 0;
		if (actionId == 0 || actionId == 1 || actionId == 2
				|| actionId == 4 || actionId == 3 || actionId == 0x1D) {
			speed = 0x70000;
		}
		return speed;
	}

	/// Marks the actor as completed in this turn
	final void markCompleted() {
		this.attributes[22] = 0x01;
	}

	/// Sets the actor's team and updates related settings
	///
	/// @param team the id of the team, or -1 to derive it from the slot
	final void setTeam(int team) {
		if (team == -1) {
			// With -1, teams alternate between 0 and 1 by slot parity.
			this.attributes[3] = (byte) (this.slot % 2);
		} else {
			this.attributes[3] = (byte) team;

		}
		this.attributes[12] = 1;
		// In game mode 0, every team except 0 has attributes[12] cleared and initTables run.
		if (this.attributes[3] != 0 && Game.gameMode == 0x00) {
			this.attributes[12] = 0;
			initTables();
		}
	}
}
