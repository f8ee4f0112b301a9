package unnamed;

public final class Actor implements Updatable {

	// --- Entity identity ---
	int type;
	int slot;

	// --- Entity flags (bit 0 = facing right, bit 15 = removed) ---
	int flags;

	private int collisionMask;

	// --- Position (fixed-point 16.16) ---
	int posX;
	int posY;

	// --- Attribute block ---
	byte[] attributes;

	// --- Stats block ---
	int[] stats;

	// --- State counters ---
	private int counter;
	byte mode;
	private byte kind;

	int facing;

	private int delay2;

	boolean active;
	private static int cameraZoom;

	static int targetX;
	static int targetY;

	// Follows the active unit's position while it moves
	static Actor hoveredActor;
	static Actor current;

	static Actor controlledUnit;

	static boolean done;

	static int direction;

	// Bitmask of pending input, filled by readInput()
	static int inputMask;

	private static long lastActionTime;
	private static int dragStartY;

	// Index into Game.animations
	int slot2;

	// Animation drawn by render2; a negative value hides the actor
	int action;
	private int frame2;

	private static short[][] frameTable = null;
	private static short[][] frameTableB;
	private static boolean initialized;

	// Horizontal speed while in mode 23, clamped to +/-262144
	int velX;

	final void render2(GraphicsPainter g) {
		int screenX = 0 + (posX >> 16) - TileMap.cameraX;
		int screenY = 0 + (posY >> 16) - TileMap.cameraY;
		// Only the low three flag bits select the draw direction.
		int renderDir = flags & 7;

		AnimationSequence displaySprite = Game.animations[slot2];

		if (action < 0) return;

		AnimationSequence.currentAction = -1;
		if (type == 1) {
			AnimationSequence.currentAction = attributes[16];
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
			Game.animations[1].drawSprite(
				80,
				screenX,
				screenY,
				renderDir
			);
		}

		displaySprite.drawFrame(
			action,
			frame2,
			screenX,
			screenY,
			renderDir
		);

		switch (mode) {
			case 1:
			case 3:
			case 35:
				if (
					(
						Game.phase != 9 ||
						slot == Game.selectedEntity ||
						Game.indicatorsHidden ||
						Game.selectedEntity == -1 ||
						TileMap.entities[Game.selectedEntity].type != 1 ||
						TileMap.entities[Game.selectedEntity].stats[9] <= 0
					) &&
					Game.currentTurn() != 4 &&
					(
						!Game.focusMode ||
						TileMap.entities[TileMap.focusIndex] != this
					)
				) {
					// Turn mode 4 shows the fixed value 1000 instead of facing.
					if (
						Game.turnMode != 4
					) {
						drawValue(
							facing,
							screenX,
							screenY - 25,
							false
						);
					} else {
						drawValue(
							1000,
							screenX,
							screenY - 25,
							false
						);
					}
				}
				switch (attributes[16]) {
					case 19:
						if (done) {
							int mtDir = (direction == -1) ? 1 : 0;
							Game.animations[4]
									.drawSprite(1,
									TileMap.cameraCenterX - TileMap.cameraX,
									TileMap.cameraCenterY - TileMap.cameraY,
									mtDir | 2);
						}
						break;
					case 22:
						break;
					case 23:
						if (done) {
							int hoverAnim = (direction == -1) ? 1 : 0;
							int hoverSprite = 1;
							if (canOccupy(TileMap.cameraCenterX << 16, TileMap.cameraCenterY << 16)) {
								hoverSprite = 4;
							}
							Game.animations[4]
									.drawSprite(hoverSprite,
									TileMap.cameraCenterX - TileMap.cameraX,
									TileMap.cameraCenterY - TileMap.cameraY,
									hoverAnim);
						}
						break;
					case 29:
						if (done) {
							int dismountAnim = (direction == -1) ? 1 : 0;
							Game.animations[4]
									.drawSprite(1,
									TileMap.cameraCenterX - TileMap.cameraX,
									TileMap.cameraCenterY - TileMap.cameraY,
									dismountAnim);
							break;
						}
						// Outside the done state, action 29 draws the overlay only in modes 3 and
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
				Game.animations[6]
						.drawSprite(0,
						TileMap.cameraCenterX - TileMap.cameraX,
						TileMap.cameraCenterY - TileMap.cameraY,
						0);
				break;
			case 25:
				drawValue(
					stats[7] >> 16,
					screenX,
					screenY - 30,
					true
				);
				break;
			default:
				break;
		}

		// && binds tighter than ||. The arrow shows for type 1 with attributes[22] == 1 when not
		// focused, or with attributes[28] > 0 even when focused. In both cases it shows only on
		// even blinkPhase.
		if (
			(
				(
					!Game.focusMode ||
					TileMap.entities[TileMap.focusIndex] != this
				) &&
				type == 1 &&
				attributes[22] == 1 ||
				type == 1 &&
				attributes[28] > 0
			) &&
			(Game.blinkPhase & 1) == 0
		) {
			int arrowFrame = 24;
			// Frame 25 shows for 5 of every 9 ticks and frame 24 for the other 4.
			if (Game.animTick % 9 <= 4) {
				arrowFrame = 25;
			}
			Game.animations[7]
					.drawSprite(arrowFrame,
					screenX,
					screenY - 44,
					0);
			if (
				Game.questMode == 1 &&
				attributes[28] <= 0
			) {
				Game.drawIcon(
					116 + Game.iconTable[Game.iconIndex][2],
					screenX,
					screenY - 37,
					33,
					getSprite()
				);
			}
		}
	}

	private void updateActions() {
		if (Game.cutsceneActive) return;

		if (attributes[9] == 0) {
			switch (attributes[16]) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 29:
					boolean shiftHeld = (inputMask &
							0x20) != 0;
					if (!shiftHeld) {
						// 81920 * 4 = 327680, which is 5.0 in 16.16. Without the 0x20 bit the
						// action fires after 20 calls (5 * 20 = 100).
						cameraZoom = cameraZoom + 81920 * 4;
					}
					if (cameraZoom >> 16 >= 100 ||
							shiftHeld) {
						Game.prepareAction();
						executeAction(attributes[16]);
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
						executeAction(attributes[16]);
						if (attributes[16] == 23 && mode != 16) {
							changeStateTo((byte) 3);
							Game.phase = 3;
							TileMap.setViewMode(2);
							done = true;
							return;
						}
						if (attributes[12] == 1 && mode != 16) {
							if (Game.actionPoints >= getCost()) {
								changeStateTo((byte) 1);
							} else {
								changeStateTo((byte) 3);
							}
						}
						// These actions are one-shot. Action 23 reaches this reset only in mode
						// 16, because other modes return above.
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
					TileMap.setIdleState();
					changeStateTo((byte) 24);
					break;
				case 21:
					changeStateTo((byte) 25);
					// 6553600 is 100 in 16.16. In mode 25, render2 shows stats[7] >> 16, which is
					// 100.
					stats[7] = 6553600;
					setState(38);
					releaseAction();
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
					case 5:
					case 6:
						if (Game.actionPoints < getCost()) {
							if (attributes[12] == 1) {
								changeStateTo((byte) 3);
							} else {
								changeStateTo((byte) 1);
								setStateWithArg((byte) 33, (byte) -1);
							}
						} else {
							changeStateTo((byte) 1);
						}
						break;
					default:
						break;
				}
			}
			// This counts down on every call while attributes[9] is 1. The cost check runs only on
			// the call where it reads 0.
			attributes[27]--;
		}
	}

	private void endTurn(boolean instant) {
		// Both removals run before the removed-flag check. A removed actor is still taken off the
		// map but skips the global resets below.
		TileMap.removeEntity(slot);

		if (controlledUnit != null) {
			if (Game.activeUnit != null) {
				Game.activeUnit.attributes[16] = -1;
			}
			TileMap.removeEntity(controlledUnit.slot);
			controlledUnit = null;
		}

		if ((flags & 0x8000) != 0) {
			return;
		}

		if (kind == 5) {
			Game.carriedObject = null;
			Game.carriedCount = 0;
		}
		if (type == 14 || type == 31) {
			Game.triggerTarget = null;
			if (Game.cutsceneActive) {
				Game.cutsceneActive = false;
			}
		}
		if (Game.activeUnit != null) {
			if (
				!hasPath()
			) {
				Game.activeUnit.changeStateTo(
					(byte) 1
				);
			}
		}
		Game.enterState(
			5
		);

		if (instant) {
			Game.transitionType = 0;
		} else {
			Game.transitionType = 2;
		}
		TileMap.setViewMode(
			4
		);
	}

	private void handleInput() {
		if (
			(this.slot == Game.controlledSlot) &&	(flags & 0x8000) == 0
		) {
			int CAMERA_RETURN = 0;
			int CAMERA_CENTER = 0;
			if (
				attributes[12] == 1 &&
				Game.phase == 3
			) {
				CAMERA_RETURN = 1;
			} else if (
				this == TileMap.getEntityAt(TileMap.focusIndex) &&
				Game.phase == 2 ||
				Game.phase == 5 &&
				TileMap.hideEntities
			) {
				attributes[9] = 0;
				CAMERA_CENTER = 1;
			}
			// The two flags are never both 1, so equality means neither condition held. Input is
			// then dropped unless a cutscene runs with attributes[12] == 1.
			if (
				CAMERA_RETURN == CAMERA_CENTER &&
				(!Game.cutsceneActive || attributes[12] != 1)
			) {
				inputMask = 0;
				return;
			}
			if (inputMask == 0) {
				// Releasing all keys switches mode 2 to mode 0. Modes 1 and 3 count idle frames
				// instead.
				if (mode == 2) {
					changeStateTo((byte) 0);
					return;
				}
				if (
					mode == 1 ||
					mode == 3
				) {
					Game.idleFrames++;
				}
				return;
			}
			attributes[28] = 0;
			Game.idleFrames = 0;
			int UP = ((inputMask &
					1) != 0) ? 1 : 0;
			int DOWN = ((inputMask &
					2) != 0) ? 1 : 0;
			int LEFT = ((inputMask &
					0x40) != 0) ? 1 : 0;
			int RIGHT = ((inputMask &
					0x80) != 0) ? 1 : 0;
			int ATTACK = ((inputMask &
					4) != 0) ? 1 : 0;
			int SELECT = ((inputMask &
					8) != 0) ? 1 : 0;
			// Opposing keys cancel each other. Nothing happens and the mask is kept.
			if (
				UP != 0 && DOWN != 0 ||
				ATTACK != 0 && SELECT != 0 ||
				LEFT != 0 && RIGHT != 0
			) {
				return;
			}
			if (
				!Game.cutsceneActive && (inputMask &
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
				inputMask = 0;
				if (Game.isCancelable((attributes[16]))) {
					Game.prepareAction();
					Game.playEffect(-1);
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
						// Turning clears pending ATTACK and SELECT so they do not fire on a later
						// call.
						inputMask =
								(inputMask &=
										(~4));
						inputMask =
								(inputMask &=
										(~8));
						switch (
								mode
						) {
							case 1:
							case 2:
							case 3: {
								byte previousFacing = attributes[5];
								turnTo(UP != 0 ? -1 : 1);
								// A call that changes facing only turns the actor. The step waits
								// for the next call.
								if (previousFacing != attributes[5]) {
									if (Game.hasCompanion() && hoveredActor != null && hoveredActor.attributes[1] != -1) {
										if (attributes[5] == 1) {
											hoveredActor.selectAction(hoveredActor.attributes[1]);
											return;
										}
										hoveredActor.selectAction(hoveredActor.attributes[0]);
									}
									return;
								}
								advance();
								break;
							}
							case 23: {
								if (UP != 0) {
									// 16384 is a quarter pixel per call, so reaching full speed of
									// 4 pixels (262144) takes 16 calls.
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
					// attributes[7] is 1 when the pressed key matches the facing and 0 when it
					// opposes it.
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
					inputMask =
							(inputMask &=
									~1);
					inputMask =
							(inputMask &=
									~2);
				}
			} else if (
					attributes[16] !=
							29 ||
							!done
			) {
				switch (
						mode
				) {
					case 1:
					case 3:
					case 5:
					case 24:
						if (
								!Game.cutsceneActive &&
										Game.canAim((attributes[16]))
						) {
							if (
									attributes[
											16] == 15
							) {
								// Aim for action 15 moves in steps of 16384 between 16384 and
								// 65536. It moves at most once every 9 ticks.
								if (
										LEFT != 0 &&
												stats[5] <
														49152 &&
												Game.ticks -
														stats[
																8] >
														8
								) {
									stats[5] +=
											16384;
									stats[
											8] = Game.ticks;
								}
								if (
										RIGHT != 0 &&
												stats[5] >
														16384 &&
												Game.ticks -
														stats[
																8] >
														8
								) {
									stats[5] -=
											16384;
									stats[
											8] = Game.ticks;
								}
							} else {
								// Other actions sweep 0..65536 by 1092 per call, about 60 calls
								// end to end. The clamps catch the last partial step.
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
			Game.idleFrames = 0;
		}
	}

	static void resetInput() {
		inputMask = 0;
	}

	final void readInput() {
		if (Game.inputLocked) return;

		// The UP and DOWN bits follow the key level. LEFT and RIGHT are only set here and stay
		// until the mask is cleared elsewhere.
		if (Clock.isKeyDown(
				2052
		)) {
			inputMask |= 1;
		} else {
			inputMask &=
					~1;
		}
		if (Clock.isKeyDown(
				8200
		)) {
			inputMask |=
					2;
		} else {
			inputMask &=
					~2;
		}
		if (Clock.isKeyDown(
				513
		)) {
			inputMask |=
					0x40;
		}
		if (Clock.isKeyDown(
				32770
		)) {
			inputMask |=
					0x80;
		}
		// This is edge-triggered. Modes 23 and 25 ignore ATTACK and SELECT.
		if (
				Clock.wasKeyPressed(256) &&
						(mode != 23) &&
						(mode != 25)
		) {
			inputMask |=
					4;
		}
		if (
				Clock.wasKeyPressed(1024) &&
						(mode != 23) &&
						(mode != 25)
		) {
			inputMask |=
					8;
		}
		if (
				Clock.wasKeyPressed(
						4112
				) &&
						!Game.cutsceneActive &&
						attributes[16] !=
								-1 &&
						Game.phase ==
								2
		) {
			// One key feeds three bits: 0x200 while a dialog is running, 0x20 in modes 24 and 25,
			// and 0x10 otherwise.
			if (
					Game.dialog != null &&
							!Game.dialogDone
			) {
				inputMask |=
						0x200;
			} else if (
					mode != 24 &&
							mode != 25
			) {
				inputMask |=
						0x10;
			} else {
				inputMask |=
						0x20;
			}
		}
		if (
				Clock.wasKeyPressed(262144) &&
						mode == 3 &&
						Game.hasOptions(
								(attributes[
										16])
						)
		) {
			Game.optionIndex++;
			if (Game.activeUnit != null) {
				Game.activeUnit.attributes[
						31] = 40;
			}
			// optionIndex cycles through 1..5 and never returns to 0 here.
			if (Game.optionIndex > 5) {
				Game.optionIndex = 1;
			}
		}
	}

	private void advance() {
		// One step is 2 pixels (131072 in 16.16) in the facing direction. It doubles to 4 pixels
		// in mode 24 when stats[5] is at least 32768.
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
		if (stepResult == 1) {
			if (
					mode != 2 &&
							mode != 24
			) {
				changeStateTo(
						(byte) 2
				);
			}
			Actor self = this;
			for (
					int i = 0;
					i < TileMap.slots;
					i++
			) {
				if (
						TileMap.entityActive[
								i] ==
								1 &&
								TileMap.entities[
										i].type ==
										10 &&
								self.canCollide(
										TileMap.entities[
												i],
										self.posX,
										self.posY
								)
				) {
					self.interact(
							TileMap.entities[
									i],
							0
					);
				}
			}
			if (
					frame2 ==
							0
			) {
				Game.playEffect(
						-1
				);
			} else if (
					frame2 ==
							2
			) {
				Game.playEffect(
						-1
				);
			}
		} else {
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
		// checks in moveTo2 run on every call.
		moveTo2(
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
		// stats[0] and stats[1] hold the result position. On 0 both stay at the old position. On
		// -1 only stats[0] moves, so advance() shifts the actor sideways without changing its
		// height.
		stats[0] = oldX;
		stats[1] = oldY;
		int newX =
				stats[0] + moveBy;
		int newY = stats[1];
		int step = 65536;
		// canOccupy returns true when the point collides, so this branch climbs. It tries up to
		// four one-pixel rises (65536 each) before the step counts as blocked.
		if (
				canOccupy(newX, newY)
		) {
			for (
					int i = 0;
					i < 4;
					i++
			) {
				newY -= step;
				if (
						!canOccupy(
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
		// The way ahead is free, so this probes downward up to eight pixels for ground. With no
		// ground within eight, the actor is falling.
		for (
				int i = 0;
				i < 8;
				i++
		) {
			if (
					canOccupy(
							newX,
							newY +
									step
					)
			) {
				stats[0] = newX;
				stats[1] = newY;
				// attributes[6] is 1 after a climb. It is -1 after a drop of at least a pixel with
				// no ground two pixels further along, and 0 otherwise.
				if (
						i >
								0 &&
								!canOccupy(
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

	final boolean canOccupy(int x, int y) {
		// Removed entities never collide, so their moves are never blocked.
		if ((flags & 0x8000) != 0) {
			return false;
		}
		boolean blocked =
				canCollide(TileMap.hoveredActor, x, y);
		boolean collides =
				false;
		// Type 29 entities block only while TileMap.spawnCounter is non-zero.
		if (TileMap.spawnCounter !=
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

	final boolean moveTo2(
			int posX,
			int posY
	) {
		if (posY >= TileMap.mapHeight << 16) {
			release();
			return true;
		}

		// 1114112 is 17 pixels in 16.16. Removed entities are dropped this far below limitY;
		// others switch to mode 14 and the move continues.
		if (posY >= (TileMap.limitY << 16) + 1114112) {
			if ((flags & 0x8000) != 0) {
				TileMap.removeEntity(slot);
				return true;
			} else {
				changeStateTo((byte) 14);
			}
		}

		// Only x strictly inside the map is accepted. At or past either edge the actor is
		// released.
		if (posX > 0 && posX < (TileMap.mapWidth << 16)) {
			// A colliding target leaves the position untouched and returns false. Modes 11 and 12
			// keep their motion.
			if (
					canOccupy(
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
			if (
					attributes[3] ==
							0
			) {
				TileMap.triggerOverlays(
						this,
						oldPosX,
						oldPosY
				);
			}

			// The hovered actor follows only the active unit, after the move is committed.
			if (
					hoveredActor !=
					null
			) {
				if (
						this ==
								Game.activeUnit
				) {
					hoveredActor.posX =
							this.posX;
					hoveredActor.posY =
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
				Game.playEffect(
						-1
				);
			}
			release();
			return true;
		}
	}

	final boolean startRoute(
		int targetX,
		int targetY
	) {
		if (
				canOccupy(
						targetX,
						targetY
				)
		) {
			return false;
		}
		// TileMap.timeLeft / 1000 must be at least 10. If it is lower, or the target collides,
		// nothing changes.
		int time =
				(int) (TileMap.timeLeft /
						1000L);
		if (time < 10) {
			return false;
		}
		// The target goes into stats[3] and stats[4] before the state change.
		stats[3] =
				targetX;
		stats[4] =
				targetY;
		Game.enterState(
				2
		);
		TileMap.setViewMode(
				3
		);
		Actor.lastActionTime =
				Clock.currentTime();
		changeStateTo(
				(byte) 16
		);
		return true;
	}
}
