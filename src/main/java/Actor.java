import javax.microedition.lcdui.Graphics;

/**
 * Because the class implements Constants, the difficulty-indexed tables ENEMY_HEALTH,
 * GUARD_HEALTH, HIT_DAMAGE and HEAVY_HIT_DAMAGE can be used here without a qualifier; each one is
 * indexed by GameCanvas.difficulty.
 */
public final class Actor implements Constants {
	/**
	 * Position in 1/256 pixels (x << 8). At its start, update() folds any direct change of x into
	 * this value while keeping the fraction, then adds velX, so other code may move x directly
	 * between updates.
	 */
	public int fixedX;
	private int fixedY;
	/**
	 * Bit flags used across the class. Bit 0 mirrors facingLeft at the end of update(); 0x40 stops
	 * animate() from advancing frames; 0x80 makes render() skip drawing; 0x100 marks an actor that
	 * another actor links to through attachTo. Bits 0x10 and 0x20 are toggled by events and by the
	 * enemy alert logic.
	 */
	public int flags;
	/**
	 * Holds the state in force before the last real state change. setState never records state 39
	 * here, so after the sequence 47, 39, 34 prevState still names 47.
	 */
	private int prevState = -1;
	/**
	 * Next attack state chosen by checkCombo while an attack plays, or -1 when nothing is queued.
	 * The attack states switch to it when their animation ends.
	 */
	private int queuedState = -1;
	public int state = -1;
	public int frame;
	/**
	 * Counts the updates spent on the current frame. setState resets it to 0, and so does the end
	 * of each frame. draw and updateBounds use the frame-drawing path only while this value is not
	 * negative.
	 */
	private int frameTick;
	private int animTicks;
	/**
	 * World rectangle [left, top, right, bottom] taken from sprite layer 0 and rebuilt by
	 * updateBounds. Types 5, 8, 12, 22 and 23 get it from level data in the constructor instead.
	 * updateBounds always leaves types 5, 22 and 23 alone, and leaves types 8 and 12 alone unless
	 * the level type is 3.
	 */
	public int[] bounds;
	/**
	 * Attack rectangle from sprite layer 1, in world space. A box whose left and right edges are
	 * equal means no attack this frame, and checkAttackHit and the hit tests check for that before
	 * intersecting.
	 */
	public int[] attackBox;
	/**
	 * Rectangle that isVisible tests against GameCanvas.viewRect. For most types it is a copy of
	 * bounds; a rope (type 11) uses its swing area, and type 26 uses a sprite collision rectangle.
	 */
	public int[] viewBox;
	/**
	 * Two values from level data, kept for types 11 and 26 only. For a rope, [0] is the segment
	 * count that gripLength grows back to, and [1] sets the facing after release. For type 26, [0]
	 * is the palette and [1] the facing flag.
	 */
	private int[] params;
	/**
	 * Set by setState. update() and react() rebuild the rectangles at their end while it is still
	 * set, so a state change made partway through gets matching boxes before the caller's next
	 * tests.
	 */
	private boolean boundsDirty;
	public Sprite sprite;
	/**
	 * Overlay actor (type 12) created by spawnEffect and positioned by its owner. spawnEffect does
	 * not add it to GameCanvas's actor list.
	 */
	public Actor effect;
	/**
	 * Actor this one is attached to. It is set through attachTo, which also marks the target with
	 * flag 0x100, or assigned directly by some states.
	 */
	public Actor linked;
	/**
	 * Velocities are in 1/256 pixel per update: a velX of 2048 moves 8 pixels each update, and 341
	 * moves about 1.3.
	 */
	public int velX;
	public int velY;
	/**
	 * update() adds this to velY once and then clears it, so a state that wants steady gravity
	 * must set it again on every update. A value of 1024 adds 4 pixels per update to the speed
	 * each update.
	 */
	private int accelY;
	public int x;
	public int y;
	/**
	 * Top end of the vertical line that render draws for player states 5 and 170; it is set when
	 * states 230 and 232 finish.
	 */
	private int anchorY = 0;
	public boolean wounded = false;
	/**
	 * Slot passed to GameCanvas.saveActorState at a checkpoint; the value -98 keeps the actor out
	 * of the save.
	 */
	public int saveSlot;
	/**
	 * Distance class from the screen centre, computed by updateScreenDistance. isVisible compares
	 * it with activeRange before testing rectangles.
	 */
	public int screenDistance = 10;
	/**
	 * Largest screenDistance at which isVisible still tests rectangles. It is 1 by default and 2
	 * for types 3 and 4, so those keep working one screen farther away.
	 */
	private int activeRange = 1;
	public boolean facingLeft;
	public int id;
	public int type;
	private int variant;
	public int layer;
	/**
	 * For the player, values up to 2 come from actionTimer: 1 while it runs and 2 after it stops.
	 * Bits 4, 8, 0x10, 0x40 and 0x80 are added by events, by the rope and by other code. Enemies
	 * use 0 before they detect the player, 1 after detectTarget or a hit, and 2 once killed.
	 */
	public int mode;
	/**
	 * Type 9 uses this for the proximity class worked out in update (0 to 7). Type 21 stores the
	 * number of whole tile columns to the player. A rope stores the sign of its swing angle (1 or
	 * -1).
	 */
	private int distanceClass;
	/**
	 * Hit points: ENEMY_HEALTH or GUARD_HEALTH by difficulty for types 9 and 18, and 900 for type
	 * 21. For the player this field is only ever set to 3 here; the player's real health lives in
	 * playerStats[1].
	 */
	public int health;
	private boolean turnedBack = false;
	/**
	 * Countdown whose meaning depends on type and state. For type 9 it holds turn delays and
	 * attack waits; for the player it holds the state 66 hold and the state 151 hop window; for
	 * prop state 41 it holds milliseconds.
	 */
	public int timer;
	/**
	 * Argument passed with the event when this enemy's attack hits. chooseAttack raises it to at
	 * least 1 at close range, and a parry sets it to -1.
	 */
	private int attackArg;
	/**
	 * For type 9, rangeLeft and rangeRight are patrol limits in tiles on either side of the spawn
	 * x, which is kept in linkId. Other types reuse these fields for level-data values, such as
	 * the launch speeds of props.
	 */
	private int rangeLeft;
	private int rangeRight;
	private int dropHeight;
	/**
	 * Multi-purpose link. It holds the spawn x for type 9, the id of a linked actor for mechanisms
	 * and props, the zone kind 0 to 13 for type 22, and a string index for triggers. For the
	 * player it is a jump-buffer mark that handleInput resets.
	 */
	public int linkId;
	private int secondLinkId;
	private int kind;
	private int spawnVariant;
	private int partnerId;
	private int style;
	/**
	 * Scratch rectangle reused by inSightRange. It is shared by all actors, so its contents are
	 * only valid right after that call.
	 */
	private static int[] probeRect = new int[4];
	/**
	 * Shared player numbers. Index 1 is the player's health: it starts at GameCanvas.healthMax
	 * when the type 0 actor is built and is reduced by damagePlayer, falls and hazards.
	 */
	public static int[] playerStats;
	/**
	 * Result slot of spawn(). Callers read the new actor from it straight after the call, and
	 * spawnEffect clears it once it has taken the actor.
	 */
	public static Actor lastSpawned;
	/**
	 * The enemy currently fighting the player. Closer type 9 enemies take it over; it gates the
	 * dodge state and the close-range idle checks.
	 */
	public static Actor engagedEnemy;
	private int skin;
	/**
	 * Base damage per enemy hit. Index 0 (2 points) applies when flag 2 is set and index 1 (4
	 * points) otherwise; sources other than types 9 and 21 index it by difficulty instead.
	 */
	private static int[] damageTable = {2, 4};
	/**
	 * The first half lists chained attack states and the second half the key for each step. With
	 * five entries, half is 3: in state 74 key 65568 queues 75, in state 75 the same key queues
	 * 76, and 76 ends the chain.
	 */
	private static int[] comboTable = {74, 75, 76, 65568, 65568};
	/**
	 * Centre of the box, computed at the end of collideTiles. setStateAligned with flag 4 or 0x20,
	 * and through it startFall, moves the new box so its centre lands here.
	 */
	private static int centerX;
	private static int centerY;
	/**
	 * Tile values that probeGround reads around column x/10: the head row and the row under it,
	 * the feet row with the rows above and below it, and the feet row one column to either side.
	 * Most checks treat values from 12 up as solid.
	 */
	private static int tileHead;
	private static int tileBelowHead;
	private static int tileAboveFeet;
	private static int tileFeet;
	private static int tileBelowFeet;
	/**
	 * Largest tile value that collideTiles finds one pixel outside each side of the box.
	 * blockedLeft and blockedRight are set when it reaches 18, and the wall heights count tiles
	 * from that row down to the lowest row checked.
	 */
	private static int wallLeft;
	private static int wallRight;
	private static int tileFeetLeft;
	private static int tileFeetRight;
	private static int wallLeftHeight;
	private static int wallRightHeight;
	/**
	 * Set by probeGround when the feet tile is solid (10 or more, or 7) and is not 18. Because it
	 * is static, it describes the last actor probed, and code for other actors reads it too.
	 */
	public static boolean onGround;
	private static boolean blockedLeft;
	private static boolean blockedRight;
	/**
	 * collideTiles sets this; probeGround clears it on slopes and step tiles, so the sideways push
	 * out of walls is skipped there.
	 */
	private static boolean snapToWall;
	/**
	 * Whether collideTiles may shift y onto the ground. It starts true while the actor moves
	 * vertically, is cleared under a low ceiling and is forced on for slopes.
	 */
	private static boolean adjustToGround;
	/**
	 * Milliseconds the target has stayed near an enemy, meaning within 100 pixels across and
	 * within the enemy's own height. Above 4000, detectTarget fires. It is one static shared by
	 * all enemies.
	 */
	private static long chaseTimer = 0L;
	/**
	 * Player hits landed in a row. A skin 1 enemy blocks the third one and resets the count.
	 * Because it is static, hits on different enemies add up.
	 */
	private static byte comboHits = 0;
	// sprite index for each actor type, -1 when the type has no sprite
	public static final int[] SPRITE_FOR_TYPE = {0, -1, 2, 3, 4, 2, -1, 5, 6, 7, -1, -1, 9, 10, 11, -1, 13, 14, -1, 15, 16, 17, -1,
			-1, -1, 21, 0, -1, -1, -1, -1, -1, 23, -1, -1, -1};
	public static Graphics graphics;
	private int hitCooldown = 0;
	/**
	 * Updates left before damagePlayer can hurt the player again. A hit sets it to 3, and
	 * updatePlayer counts it down once per update.
	 */
	private static int damageCooldown;
	/**
	 * The player's y when it last entered state 47; react events 21/24 and land() measure falls
	 * from it.
	 */
	private static int fallStartY;
	/**
	 * Counts the updates in which the player's fall speed was held at the cap.
	 */
	private static int fallFrames;
	/**
	 * Updates spent running in state 15. walk() restarts the count when entering state 15, and
	 * both the wall run and the skid into state 14 need minimum counts.
	 */
	private static int runFrames;
	/**
	 * Per-update permissions for the player. updatePlayer clears them all, the state switch and
	 * handleInput set some of them, and the closing block acts on them: climb checks, jumping,
	 * hops, attacking, ledge grabs, dropping, the jump buffer and the special head tile.
	 */
	private static boolean checkClimb;
	private static boolean canJump;
	private static boolean canHopLeft;
	private static boolean canHopRight;
	private static boolean canAttack;
	private static boolean canGrabLedge;
	private static boolean canDrop;
	private static boolean canBufferJump;
	private static boolean checkSpecialTile;
	public static boolean enemiesFrozen = false;
	/**
	 * Set when a type 9 enemy with spawnVariant 3 is finished from above; the player's state 118
	 * then goes to state 25 instead of falling.
	 */
	private static boolean launchAfterThrow = false;
	/**
	 * Shared counter for the player's capture in state 117, which ends in an escape after 50
	 * updates, and for an enemy's stun in state 71, which ends after 20.
	 */
	private static int grabTicks = 0;
	/**
	 * Set by the player after escaping a capture. The capturing enemy in state 27 sees it, goes to
	 * state 6 and clears it.
	 */
	private static boolean escaped = false;
	/**
	 * Set by a jump press in state 94; the next launch from the state-114 mechanism then goes
	 * straight up at -2688.
	 */
	private static boolean highJump = false;
	public static int bonusCounter;
	public static int bonusTarget;
	public static Actor focusActor;
	private static Actor[] pool = new Actor[32];
	/**
	 * Value used to pick the frame for player state 115: (90 - 30 + 10) / 20 = 3.
	 */
	private static int specialTimer = 90;
	/**
	 * Attacks finished by type 21 since its last charge; at 3 it charges.
	 */
	private static int attackCount = 0;
	/**
	 * The x where a type 21 charge (state 2) started; the charge ends after moving more than one
	 * tile from it.
	 */
	private static int chargeStartX = 0;
	/**
	 * Milliseconds summed from GameCanvas.frameTime for type 21's rest in state 5 (idleTime) and
	 * its walk in state 11 (walkTime); each phase ends at 2500.
	 */
	private static int idleTime = 0;
	private static int walkTime = 0;
	public static boolean controlsLocked;
	/**
	 * Horizontal distance in pixels to the player, refreshed on each update of a visible type 9.
	 * State 26 and chooseAttack compare it with 30.
	 */
	private int playerDistance = 0;
	/**
	 * Set by a state 23 trigger for type 9 enemies inside it. While it is set, the enemy does not
	 * detect the player directly, though a decoy still works.
	 */
	private boolean heldByTrigger = false;
	/**
	 * Pairs a rope with the player holding it. While attached, each side points at the other, and
	 * releaseRope clears both.
	 */
	private Actor ropePartner = null;
	/**
	 * Rope segments between the pivot and the grip point; one segment is 8 pixels (2048 in fixed
	 * point).
	 */
	private int gripLength = 1;
	/**
	 * Number of segments in the rope, set from level data.
	 */
	private int ropeLength = 10;
	/**
	 * Pendulum speed and angle. The angle shifted right by 8 is passed to GameCanvas.sinOf/cosOf,
	 * and updateRope keeps the angle between -20480 and 20480.
	 */
	private int swingSpeed = 0;
	private int swingAngle = 0;
	/**
	 * Digit chosen by trigger state 33. The overlay in states 101 to 104 shows state 101 +
	 * timerIndex, and -1 means no overlay has been spawned yet.
	 */
	public static int timerIndex;
	public static boolean checkpointSaved;
	public static final int[] RETRY_DELAYS;
	public static final int[] BONUS_POINTS;
	public static int activeItem;
	public static int specialAmmo;
	public static int collectedItems;
	public static int ownedItems;
	/**
	 * Text index that setTextRange shows when player state 119 ends; -1 means none.
	 */
	private static int pendingReward;
	public static int unlockFlags;
	public static boolean showHitboxes;
	public static Actor pendingItem;
	public static int pendingCount;
	public static int pendingIndex;

	static {
		checkpointSaved = false;
		RETRY_DELAYS = new int[]{15, 10, 5};
		BONUS_POINTS = new int[]{15, 10, 5};
	}

	/**
	 * Drops the rectangles and the overlay. If updateBounds runs on this actor again, it allocates
	 * new arrays.
	 */
	final void release() {
		bounds = null;
		attackBox = null;
		viewBox = null;
		effect = null;
	}

	/**
	 * Only one link is kept at a time: the old target loses flag 0x100 before the new target gains
	 * it, and passing null only detaches.
	 */
	private void attachTo(Actor target) {
		if (linked != null) {
			linked.flags &= ~0x100;
			linked = null;
		}
		if (target != null) {
			linked = target;
			target.flags |= 0x100;
		}
	}

	/**
	 * The player rules come first. Entering 47 records fallStartY for fall damage; going from 66
	 * to 47 moves y down by the box height; and state 6 can only be left for 7 or 149. Setting the
	 * current state again is ignored, so its animation keeps running. A real change restarts at
	 * frame 0, clears the animation freeze bit 0x40 and marks the bounds for rebuilding.
	 */
	final void setState(int newState) {
		if (type == 0) {
			if (newState == 47) {
				fallStartY = y;
			}
			// Uses the height of the old state's box, because bounds are not rebuilt until later.
			if (newState == 47 && state == 66) {
				y += bounds[3] - bounds[1];
			}
			if (state == 6 && newState != 7 && newState != 149) {
				return;
			}
		}
		// On screen 8, each type 9 entering state 0 adds one to stat 0.
		if (GameCanvas.screen == 8 && type == 9 && newState == 0) {
			GameCanvas.incrementStat(0);
		}
		if (newState != state) {
			if (state != 39) {
				prevState = state;
			}
			state = newState;
			frame = 0;
			frameTick = 0;
			animTicks = 0;
			flags &= ~0x40;
			boundsDirty = true;
		}
	}

	/**
	 * True on the last tick of the last frame. Example: with 4 frames and a last frame lasting 3
	 * ticks, it is true when frame is 3 and frameTick is 2. A frame with zero duration never
	 * advances, so reaching it as the last frame counts as done at once.
	 */
	private boolean isAnimationDone() {
		if (frame != sprite.getFrameCount(state) - 1) {
			return false;
		}
		int duration;
		if ((duration = sprite.getFrameDuration(state, frame)) != 0 && frameTick != duration - 1) {
			return false;
		}
		return true;
	}

	/**
	 * Chooses a palette on the shared sprite before drawing: params[0] for type 26 and palette 0
	 * for the player. For type 9, skin bit 0 picks the palette and skin >> 1 picks the direction,
	 * 1 when it equals 1 and -1 otherwise.
	 */
	final void draw(int cameraX, int cameraY) {
		if (sprite == null) {
			return;
		}
		if (type == 26) {
			sprite.selectPalette(params[0]);
		} else if (type == 0) {
			sprite.selectPalette(0);
		} else if (type == 9) {
			sprite.selectPalette(skin % 2);
			if (skin >> 1 != 1) {
				sprite.setDirection(-1);
			} else {
				sprite.setDirection(1);
			}
		}
		// Animation frames are drawn with the camera offset passed in; the composite and module
		// paths take no camera arguments.
		if (frameTick >= 0) {
			sprite.drawFrame(graphics, state, frame, x, y, flags, cameraX, cameraY);
			return;
		}
		if (state >= 0) {
			sprite.drawComposite(graphics, state, x, y, flags);
			return;
		}
		if (frame >= 0) {
			sprite.drawModule(graphics, frame, x, y, flags);
		}
	}

	/**
	 * Advances one tick unless frozen by 0x40. Example: a frame lasting 3 ticks shows for 3
	 * updates and then frame steps on. After the last frame it wraps to 0 and resets hitCooldown,
	 * which lets enemy attacks land again on the next loop.
	 */
	final void animate() {
		if ((flags & 0x40) == 0 && sprite != null && frameTick >= 0) {
			int duration;
			if ((duration = sprite.getFrameDuration(state, frame)) == 0) {
				return;
			}
			frameTick++;
			animTicks++;
			if (duration > frameTick) {
				return;
			}
			frameTick = 0;
			frame++;
			if (frame >= sprite.getFrameCount(state)) {
				frame = 0;
				hitCooldown = 0;
			}
		}
	}

	/**
	 * Rebuilds bounds, attackBox and viewBox from the sprite at (x, y) and returns bounds. The
	 * sprite rectangles come back relative to the actor and are moved to world space at the end,
	 * so the three arrays only hold world coordinates after this returns. Types 5, 22 and 23 keep
	 * their constructor rectangles, and so do type 8 (except in level type 3 outside state 21) and
	 * type 12 (except in level type 3).
	 */
	public final int[] updateBounds() {
		if (type != 22 && (type != 8 || GameCanvas.levelTypes[GameCanvas.currentLevel] == 3 && state != 21) && type != 5) {
			if (type == 12 && GameCanvas.levelTypes[GameCanvas.currentLevel] != 3) {
				return bounds;
			}
			if (type == 23) {
				return bounds;
			}
			boundsDirty = false;
			// The arrays are created on first use, so a released actor gets fresh ones.
			if (bounds == null) {
				bounds = new int[4];
				attackBox = new int[4];
				viewBox = new int[4];
			}
			if (sprite != null) {
				if (frameTick >= 0) {
					// The last argument mirrors the rectangle when the actor faces left.
					sprite.getFrameRect(bounds, state, frame, 0, facingLeft ? 1 : 0);
				} else if (state >= 0) {
					sprite.getCompositeRect(bounds, state);
				} else if (frame >= 0) {
					sprite.getModuleRect(bounds, frame, 0, facingLeft ? 1 : 0);
				}
				if (frameTick >= 0) {
					sprite.getFrameRect(attackBox, state, frame, 1, facingLeft ? 1 : 0);
				} else {
					sprite.getModuleRect(attackBox, state, 1, facingLeft ? 1 : 0);
				}
				// A rope's view area is its full swing: ropeLength segments of 8 pixels to each
				// side of the pivot and below it. Example: 10 segments give -80 to 80 across and 0
				// to 80 down.
				if (type == 11) {
					viewBox[0] = -ropeLength << 3;
					viewBox[1] = 0;
					viewBox[2] = ropeLength << 3;
					viewBox[3] = ropeLength << 3;
				} else if (type == 26) {
					sprite.getCollisionRect(viewBox, state, frame, facingLeft ? 1 : 0);
				} else if (frameTick >= 0) {
					for (int k = 0; k < 4; k++) {
						viewBox[k] = bounds[k];
					}
				} else {
					for (int k = 0; k < 4; k++) {
						viewBox[k] = bounds[k];
					}
				}
			}
			// Translate from sprite space to world space.
			bounds[0] += x;
			bounds[1] += y;
			bounds[2] += x;
			bounds[3] += y;
			attackBox[0] += x;
			attackBox[1] += y;
			attackBox[2] += x;
			attackBox[3] += y;
			viewBox[0] += x;
			viewBox[1] += y;
			viewBox[2] += x;
			viewBox[3] += y;
			return bounds;
		}
		return bounds;
	}

	/**
	 * Closed-interval overlap test, so rectangles touching on an edge overlap; for example,
	 * [0,0,10,10] and [10,5,20,15] overlap. A rectangle collapsed to a single point never
	 * overlaps, and a null or too-short array returns false through the catch.
	 */
	static boolean intersects(int[] first, int[] second) {
		try {
			if (first[0] > second[2]) {
				return false;
			}
			if (first[2] < second[0]) {
				return false;
			}
			if (first[1] > second[3]) {
				return false;
			}
			if (first[3] < second[1]) {
				return false;
			}
			if (first[0] == first[2] && first[1] == first[3]) {
				return false;
			}
			if (second[0] != second[2] || second[1] != second[3]) {
				return true;
			}
			return false;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Distance from the screen centre (64, 54) in units of 128 pixels across (one screen width) and
	 * 54 down. Example: dx 200, dy 60 gives 1 + 1 = 2.
	 */
	public final void updateScreenDistance() {
		int dx = x - (GameCanvas.cameraX + 64);
		int dy = y - (GameCanvas.cameraY + 54);
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		// A kind 4 rope counts vertical distance in 108-pixel steps, so it stays active twice as
		// far above or below.
		if (type == 11 && kind == 4) {
			screenDistance = dx / 128 + dy / 108;
			return;
		}
		screenDistance = dx / 128 + dy / 54;
	}

	/**
	 * Besides answering, this refreshes screenDistance and, within activeRange, the rectangles;
	 * callers such as hasGapTo and detectTarget rely on that. Type 12 counts as visible only while
	 * it overlaps the player, and in states 6, 7, 27, 28 and 33 only while the player is also in
	 * mode 2.
	 */
	public final boolean isVisible() {
		// Type 8 in state 27 skips the distance gate and tests its fixed bounds directly.
		if (type == 8 && state == 27) {
			return intersects(GameCanvas.viewRect, bounds);
		}
		updateScreenDistance();
		if (screenDistance <= activeRange) {
			updateBounds();
			if (type == 12) {
				if (bounds == null) {
					return true;
				}
				if (state != 6 && state != 7 && state != 33 && state != 27 && state != 28) {
					return intersects(GameCanvas.player.bounds, bounds);
				}
				if (intersects(GameCanvas.player.bounds, bounds) && GameCanvas.player.mode == 2) {
					return true;
				}
				return false;
			}
			return intersects(GameCanvas.viewRect, viewBox);
		}
		return false;
	}

	public Actor() {}

	/**
	 * Bit 0 picks the order: clear means change state and rebuild bounds before aligning; set
	 * means align on the old bounds and change state afterwards. Other bits choose how x and y
	 * snap to the new box or the 10-pixel grid.
	 */
	private void setStateAligned(int newState, int align) {
		// Bit 0 clear: the state changes first, so the flags below see the new box.
		if ((align & 1) == 0) {
			setState(newState);
			updateBounds();
		}
		if ((align & 0x800) != 0) {
			x = bounds[0];
		} else if ((align & 0x1000) != 0) {
			x = bounds[2];
		} else if ((align & 4) != 0) {
			// Flag 4 keeps the horizontal centre. Example: with centerX 45 and a new box from 38
			// to 48 (middle 43), x moves by 2.
			int middle = bounds[0] + bounds[2] >> 1;
			x += centerX - middle;
		} else if ((align & 8) != 0) {
			// Flag 8 centres x in its 10-pixel column: x 37 gives 37 - (7 - 5) = 35, and x 32 also
			// gives 35.
			x -= x % 10 - 5;
		}
		if ((align & 0x40) != 0) {
			y = bounds[1];
		} else if ((align & 0x80) != 0) {
			y = bounds[3];
		} else if ((align & 0x2000) != 0) {
			// Flag 0x2000 puts y on the last pixel of the tile row above the row holding the box
			// bottom: a bottom of 57 gives 49.
			y = bounds[3] / 10 * 10 - 1;
		} else if ((align & 0x4000) != 0) {
			// Puts y on the floor line nearest the box bottom: bottom 94 to 103 gives 99.
			y = (bounds[3] + 6) / 10 * 10 - 1;
		} else if ((align & 0x100) != 0) {
			// Flag 0x100 does the same from the box top: a top of 43 gives 39.
			y = bounds[1] / 10 * 10 - 1;
		} else if ((align & 0x200) != 0) {
			// Flag 0x200 puts y 11 pixels above the box top.
			y = bounds[1] - 10 - 1;
		} else if ((align & 0x20) != 0) {
			int middle = bounds[1] + bounds[3] >> 1;
			y += centerY - middle;
		} else if ((align & 0x400) != 0) {
			// Flag 0x400 moves y down by its own distance to the box top.
			y += y - bounds[1];
		}
		if ((align & 0x10) != 0) {
			y -= y % 10 - 5;
		}
		// Bit 0 set: the state changes only after aligning on the old box, which the align value
		// 513 (0x200 plus bit 0) relies on.
		if ((align & 1) != 0) {
			setState(newState);
		}
	}

	/**
	 * Enters state 47 keeping the old box centre, because flag 0x20 uses centerX/centerY from the
	 * last collideTiles. It then drops 6 pixels and sets the starting fall speed plus one tick of
	 * gravity; state 47 renews the gravity on each later update.
	 */
	private void startFall(int fallSpeed) {
		setStateAligned(47, 32);
		y += 6;
		velY = fallSpeed;
		accelY = 1024;
	}

	/**
	 * Applies one enemy hit to playerStats[1] unless the 3-update cooldown is running. The result
	 * reports whether the cooldown allowed the hit, even when health was already 0. Example with
	 * flag 2 clear (base 4): a type 21 source in state 4 removes 6 and in state 9 removes 5, and a
	 * type 9 whose skin >> 1 is 1 removes 5. Health can go below zero here; updatePlayer acts on
	 * any value of 0 or less.
	 */
	private static boolean damagePlayer(Actor source) {
		if (damageCooldown == 0) {
			damageCooldown = 3;
			if (playerStats[1] > 0) {
				int level = 1;
				if (GameCanvas.hasFlag(2)) {
					level = 0;
				}
				switch (source.type) {
					case 9:
						if (source.skin >> 1 == 0) {
							playerStats[1] -= damageTable[level];
							break;
						}
						// Type 9 skins whose skin >> 1 is above 1 deal nothing, yet the call still
						// counts as a hit and starts the cooldown.
						if (source.skin >> 1 == 1) {
							playerStats[1] -= damageTable[level] + 1;
						}
						break;
					case 21:
						if (source.state == 4) {
							playerStats[1] -= damageTable[level] + 2;
							break;
						}
						if (source.state == 9) {
							playerStats[1] -= damageTable[level] + 1;
							break;
						}
						playerStats[1] -= damageTable[level];
						break;
					default:
						// Other sources take damage by difficulty index, so GameCanvas.difficulty
						// must stay within the two table entries.
						playerStats[1] -= damageTable[GameCanvas.difficulty];
						break;
				}
				GameCanvas.incrementStat(3);
			}
			GameCanvas.hudDirty = true;
			return true;
		}
		return false;
	}

	/**
	 * Once a state is queued, further presses are ignored until the attack state consumes it.
	 */
	private void checkCombo() {
		if (queuedState != -1) {
			return;
		}
		int half = (comboTable.length + 1) / 2;
		for (int k = 0; k < half - 1; k++) {
			if (state == comboTable[k] && GameCanvas.isKeyPressed(comboTable[k + half])) {
				queuedState = comboTable[k + 1];
				return;
			}
		}
	}

	private void blockPlayer() {
		blockPlayerUnlessAirborne(false);
	}

	/**
	 * Keeps the player from walking through this actor. If they overlap and the player moves
	 * toward it (or is in state 12 or 89 while both walls read 20), the player is placed beside it
	 * with centres half-widths apart and velX cleared. Example: this at x 100 with a box 20 wide,
	 * and a player 10 wide coming from the left: player.x becomes 100 - 5 - 10 = 85. With
	 * ignoreAirborne set, airborne players pass. wallLeft and wallRight are statics from the last
	 * collideTiles call.
	 */
	private void blockPlayerUnlessAirborne(boolean ignoreAirborne) {
		int[] box;
		if (type == 17 && state == 20) {
			box = attackBox;
		} else {
			box = bounds;
		}
		Actor player = GameCanvas.player;
		// Only player states up to 47 are pushed, and when the last probe found a tile 20 wall on
		// one side, only states below 47.
		if (intersects(player.bounds, box) && player.state <= 47 && (wallLeft != 20 && wallRight != 20 || player.state < 47)) {
			if (player.x <= x && (player.velX > 0 || (player.state == 12 || player.state == 89) && player.velX <= 0 && wallLeft == 20 && wallRight == 20)) {
				if (!ignoreAirborne || !isAirborneState(player.state)) {
					player.x = x - (player.bounds[2] - player.bounds[0]) / 2 - (box[2] - box[0]) / 2;
					player.velX = 0;
					return;
				}
			} else if (player.x > x && (player.velX < 0 || (player.state == 12 || player.state == 89) && player.velX >= 0 && wallLeft == 20 && wallRight == 20)
					&& (!ignoreAirborne || !isAirborneState(player.state))) {
				player.x = x + (player.bounds[2] - player.bounds[0]) / 2 + (box[2] - box[0]) / 2;
				player.velX = 0;
			}
		}
	}

	/**
	 * Grabs a ledge just ahead. The column 2 pixels past the leading edge must hold a tile of 19
	 * or more at the row of the box top plus 6, with empty tiles above it and an empty inner
	 * column from one row above to two rows below. Example facing right, with right edge 47 and
	 * top 30: col 4, inner col 3, row 3, so x snaps to 40 and y to 29. Tile 21 enters state 108
	 * and other tiles enter 65; straight after state 66 it refuses.
	 */
	private boolean tryLedgeGrab() {
		int row = (bounds[1] + 6) / 10;
		int col;
		int innerCol;
		if (facingLeft) {
			innerCol = (col = (bounds[0] - 2) / 10) + 1;
		} else {
			innerCol = (col = (bounds[2] + 2) / 10) - 1;
		}
		int tile;
		if ((tile = GameCanvas.tileAt(col, row)) >= 19 && prevState != 66 && GameCanvas.tileAt(col, row - 1) <= 0 && GameCanvas.tileAt(innerCol, row) <= 0
				&& GameCanvas.tileAt(innerCol, row - 1) <= 0 && GameCanvas.tileAt(innerCol, row + 1) <= 0 && GameCanvas.tileAt(innerCol, row + 2) <= 0) {
			x = facingLeft ? col * 10 + 10 : col * 10;
			y = row * 10 - 1;
			setState(tile == 21 ? 108 : 65);
			return true;
		}
		return false;
	}

	/**
	 * Same test one tile farther out: 12 pixels past the edge, plus one more column when facing
	 * right. A hit on tile 21 enters 108. Any other tile enters the timed hold 66 with timer 40,
	 * clears pending keys and puts effect 7 22 pixels above the box.
	 */
	private boolean tryFarLedgeGrab() {
		int row = (bounds[1] + 6) / 10;
		int col;
		int innerCol;
		if (facingLeft) {
			innerCol = (col = (bounds[0] - 12) / 10) + 1;
		} else {
			innerCol = (col = (bounds[2] + 12) / 10 + 1) - 1;
		}
		int tile;
		if ((tile = GameCanvas.tileAt(col, row)) >= 19 && GameCanvas.tileAt(col, row - 1) <= 0 && GameCanvas.tileAt(innerCol, row) <= 0
				&& GameCanvas.tileAt(innerCol, row - 1) <= 0 && GameCanvas.tileAt(innerCol, row + 1) <= 0 && GameCanvas.tileAt(innerCol, row + 2) <= 0) {
			x = facingLeft ? col * 10 + 10 : col * 10;
			y = row * 10 - 1;
			if (tile == 21) {
				setState(108);
			} else {
				GameCanvas.clearKeys();
				setState(66);
				timer = 40;
				spawnEffect(7);
				effect.y = bounds[1] - 22;
				effect.x = x;
				effect.facingLeft = false;
			}
			return true;
		}
		return false;
	}

	// reads the tiles around the actor and returns how far the feet sink into the ground
	private int probeGround() {
		// Rebuilds bounds first so the probe uses the current state's box, and resets onGround and
		// adjustToGround for this actor.
		updateBounds();
		int offset = 0;
		int top = bounds[1];
		int feet = bounds[3] + 1;
		onGround = false;
		adjustToGround = velY != 0;
		int col;
		tileHead = GameCanvas.tileAt(col = x / 10, top / 10);
		tileBelowHead = GameCanvas.tileAt(col, top / 10 + 1);
		tileFeet = GameCanvas.tileAt(col, feet / 10);
		tileAboveFeet = GameCanvas.tileAt(col, feet / 10 - 1);
		tileBelowFeet = GameCanvas.tileAt(col, feet / 10 + 1);
		tileFeetLeft = GameCanvas.tileAt(col - 1, feet / 10);
		tileFeetRight = GameCanvas.tileAt(col + 1, feet / 10);
		// On a solid feet tile the result is how deep the bottom pixel sits in it: feet at 53 give
		// 3. A solid head and a solid tile under it mean a low ceiling, so y is not snapped. A
		// solid tile above the feet means the feet are a whole tile deep, so 10 is added and the
		// tile fields shift up one row.
		if (tileFeet >= 10 || 7 == tileFeet) {
			offset = feet % 10;
			if (tileHead >= 12 && tileBelowHead >= 12) {
				adjustToGround = false;
			} else if (tileAboveFeet >= 10) {
				offset += 10;
				tileBelowFeet = tileFeet;
				tileFeet = tileAboveFeet;
				snapToWall = false;
			}
			if (tileFeet != 18) {
				onGround = true;
			}
			// Slope tiles 14 to 17 raise the surface by 1 pixel for every 2 across the tile.
			// Example: on tile 14 with x % 10 = 6 the step is 3, so the offset drops by 3; tile 15
			// takes 6 more, and tiles 16 and 17 are the mirrored forms. Slopes always allow the y
			// snap and never push out of walls.
			if (tileFeet >= 14 && tileFeet <= 17) {
				int step = x % 10 >> 1;
				if (tileFeet == 14) {
					offset -= step;
				} else if (tileFeet == 15) {
					offset -= step + 6;
					if (type == 9) {
						offset--;
					}
				} else if (tileFeet == 16) {
					offset -= 6 - step + 6;
				} else if (tileFeet == 17) {
					offset -= 6 - step;
				}
				// In player state 29 (entered by startSlide) the actor rides 5 pixels higher on
				// slopes.
				if (tileFeet >= 14 && tileFeet <= 17 && GameCanvas.player.state == 29) {
					offset -= 5;
				}
				snapToWall = false;
				adjustToGround = true;
			} else if (tileFeet == 12) {
				offset -= x % 10;
				snapToWall = false;
			} else if (tileFeet == 13) {
				offset -= 10 - x % 10;
				snapToWall = false;
			}
		}
		return offset;
	}

	/**
	 * Probes the ground, optionally snaps y onto it (or down out of a solid head tile) and
	 * rebuilds bounds. It then scans each box row for walls one pixel outside the left and right
	 * edges. The bottom 6 pixels (12 for states 15, 34 and 36) are left out so that floor and step
	 * tiles are not taken for walls. The scan stops at the first row with a blocking tile, so wall
	 * heights count from the highest blocking row downward.
	 */
	private void collideTiles(boolean snap) {
		snapToWall = true;
		int groundOffset = probeGround();
		int left = bounds[0] - 1;
		int right = bounds[2] + 1;
		int top = bounds[1];
		int bottom = bounds[3] - 6;
		if (state == 15 || state == 34 || state == 36) {
			bottom -= 6;
		}
		blockedLeft = false;
		blockedRight = false;
		wallLeft = 0;
		wallRight = 0;
		if (snap) {
			if (adjustToGround) {
				if (tileFeet >= 10) {
					y -= groundOffset;
				} else if (tileHead >= 12 && tileHead != 23) {
					// With the head inside a solid tile, the actor moves down to just below it: a
					// top of 43 gives y + 8, putting the top at 51.
					y += 10 - top % 10 + 1;
				}
			}
			updateBounds();
			left = bounds[0] - 1;
			right = bounds[2] + 1;
			top = bounds[1];
			bottom = bounds[3] - 6;
		}
		for (int row = top / 10; row <= bottom / 10; row++) {
			int tile;
			if ((tile = GameCanvas.tileAt(left / 10, row)) > wallLeft) {
				wallLeft = tile;
				if (tile >= 18) {
					wallLeftHeight = bottom / 10 - row + 1;
					blockedLeft = true;
				}
			}
			if ((tile = GameCanvas.tileAt(right / 10, row)) > wallRight) {
				wallRight = tile;
				if (tile >= 18) {
					wallRightHeight = bottom / 10 - row + 1;
					blockedRight = true;
				}
			}
			if (blockedLeft || blockedRight) {
				break;
			}
		}
		if (snap && snapToWall) {
			// Walls on both sides cancel out; otherwise x is pushed out of the one blocking side.
			// Left example: a left probe at 33 gives x + 6, moving the left edge from 34 to 40.
			// Right example: a right probe at 57 gives x - 7, moving the right edge from 56 to 49.
			// Ground is probed again after each push.
			if (blockedLeft == blockedRight) {
				blockedRight = false;
				blockedLeft = false;
			} else if (velX <= 0) {
				if (blockedLeft) {
					x += 10 - (left + 10) % 10 - 1;
					probeGround();
				} else {
					x -= right % 10;
					probeGround();
				}
			} else if (blockedRight) {
				x -= right % 10;
				probeGround();
			} else {
				x += 10 - (left + 10) % 10 - 1;
				probeGround();
			}
		}
		updateBounds();
		// Box centre kept for setStateAligned and startFall.
		centerX = bounds[0] + bounds[2] >> 1;
		centerY = bounds[1] + bounds[3] >> 1;
	}

	/**
	 * Uses the blocked flags from the most recent collideTiles, so it is meaningful only after a
	 * collideTiles on this actor in the same update. The moving direction wins over the facing,
	 * and when x is below 20 it reports no wall.
	 */
	private boolean isWallAhead() {
		if (x < 20) {
			return false;
		}
		if (velX < 0) {
			return blockedLeft;
		}
		if (velX > 0) {
			return blockedRight;
		}
		if (facingLeft) {
			return blockedLeft;
		}
		return blockedRight;
	}

	/**
	 * True only when every row of the box has a tile of 19 or more in the next column in the
	 * moving direction; a column outside the map counts as open.
	 */
	private boolean isWallColumnAhead() {
		int col = velX < 0 ? bounds[0] / 10 - 1 : bounds[2] / 10 + 1;
		int row = bounds[1] / 10;
		int lastRow = bounds[3] / 10;
		for (; row <= lastRow; row++) {
			if (col < 0 || col >= GameCanvas.mapWidth || GameCanvas.tileAt(col, row) < 19) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Detection for enemies. It needs a clear tile line, a visible enemy, no floor gap to the
	 * target and the player outside states 6 and 149. It fires in two ways: the target stays
	 * within 100 pixels across and less than this box's height vertically for over 4000 ms, or the
	 * target is inside inSightRange within 133 pixels, or overlapping, while this enemy is still
	 * in mode 0. A type 9 standing beside a solid tile with the player more than half its width
	 * lower gives up and returns to state 2.
	 */
	private boolean detectTarget(Actor target) {
		if (!isLineBlocked(target) && GameCanvas.player.state != 149 && GameCanvas.player.state != 6 && isVisible()) {
			if (hasGapTo(target)) {
				return false;
			}
			int dx = Math.abs(x - target.x);
			int dy = Math.abs(y - target.y);
			int height = bounds[3] - bounds[1];
			if (dx < 100 && dy < height) {
				if (chaseTimer > 4000L) {
					chaseTimer = 0L;
					if (type == 9) {
						if ((GameCanvas.tileAt(bounds[0] / 10, y / 10) >= 12 || GameCanvas.tileAt(bounds[2] / 10, y / 10) >= 12)
								&& GameCanvas.player.y - y > bounds[2] - bounds[0] >> 1) {
							mode = 0;
							setState(2);
							return false;
						}
						setState(6);
					}
					return true;
				}
				// chaseTimer is static, so it also counts time spent near other enemies.
				chaseTimer += GameCanvas.frameTime;
			} else {
				chaseTimer = 0L;
			}
			if ((inSightRange(target) && dx < 133 || intersects(target.bounds, bounds)) && mode == 0) {
				if (!isFacing(GameCanvas.player)) {
					facingLeft = !facingLeft;
				}
				mode = 1;
				if (type == 9) {
					if ((GameCanvas.tileAt(bounds[0] / 10, y / 10) >= 12 || GameCanvas.tileAt(bounds[2] / 10, y / 10) >= 12)
							&& GameCanvas.player.y - y > bounds[2] - bounds[0] >> 1) {
						mode = 0;
						setState(2);
						return false;
					}
					setState(6);
				}
				return true;
			}
			return false;
		}
		return false;
	}

	private boolean canSeePlayer() {
		if (inSightRange(GameCanvas.player) && !isLineBlocked(GameCanvas.player)) {
			return true;
		}
		return false;
	}

	/**
	 * Only type 9 gets a sight box. Being more than one tile row apart (20 pixels or more) fails
	 * at once; otherwise the target's centre must lie within 133 pixels ahead, 34 above and 96
	 * below this centre. Example: facing left with centre 200, x may range from 67 to 200. Other
	 * types keep a zero-size box at their own centre.
	 */
	private boolean inSightRange(Actor target) {
		int top = 0;
		int right = 0;
		int bottom = 0;
		switch (type) {
			case 9:
				if (Math.abs(y - target.y) / 10 > 1) {
					return false;
				}
				right = 133;
				top = -34;
				bottom = 96;
				break;
			default:
				break;
		}
		int targetX = target.bounds[0] + target.bounds[2] >> 1;
		int targetY = target.bounds[1] + target.bounds[3] >> 1;
		int ownX = bounds[0] + bounds[2] >> 1;
		int ownY = bounds[1] + bounds[3] >> 1;
		int left;
		if (!facingLeft) {
			left = 0;
		} else {
			left = -right;
			right = 0;
		}
		probeRect[0] = ownX + left;
		probeRect[1] = ownY + top;
		probeRect[2] = ownX + right;
		probeRect[3] = ownY + bottom;
		if (targetX < probeRect[0]) {
			return false;
		}
		if (targetX > probeRect[2]) {
			return false;
		}
		if (targetY < probeRect[1]) {
			return false;
		}
		if (targetY > probeRect[3]) {
			return false;
		}
		return true;
	}

	// walks the tile line between both centers and reports a solid tile on the way
	private boolean isLineBlocked(Actor target) {
		// Bresenham walk over tile cells, stepping along the longer axis; the starting cell is
		// tested but the target's cell is not. Example from cell (2,5) to (6,6): it tests (2,5),
		// (3,5), (4,5) and (5,6), then stops on reaching column 6.
		int fromX = bounds[0] + bounds[2] >> 1;
		int fromY = bounds[1] + bounds[3] >> 1;
		int toX = target.bounds[0] + target.bounds[2] >> 1;
		int toY = target.bounds[1] + target.bounds[3] >> 1;
		int col = fromX / 10;
		int endCol = toX / 10;
		int row = fromY / 10;
		int endRow = toY / 10;
		int deltaCol = endCol - col;
		int deltaRow = endRow - row;
		int stepCol;
		if (deltaCol < 0) {
			deltaCol = -deltaCol;
			stepCol = -1;
		} else {
			stepCol = 1;
		}
		int stepRow;
		if (deltaRow < 0) {
			deltaRow = -deltaRow;
			stepRow = -1;
		} else {
			stepRow = 1;
		}
		if (deltaCol > deltaRow) {
			int error = deltaCol >> 1;
			while (col != endCol) {
				if (GameCanvas.tileAt(col, row) >= 12) {
					return true;
				}
				col += stepCol;
				if ((error += deltaRow) > deltaCol) {
					row += stepRow;
					error -= deltaCol;
				}
			}
		} else {
			int error = deltaRow >> 1;
			while (row != endRow) {
				if (GameCanvas.tileAt(col, row) >= 12) {
					return true;
				}
				row += stepRow;
				if ((error += deltaCol) > deltaRow) {
					col += stepCol;
					error -= deltaRow;
				}
			}
		}
		return false;
	}

	/**
	 * Clears the static actor references, the damage cooldown and the chase timer, and empties
	 * GameCanvas's player, companion, decoy, mount and thrown-item slots.
	 */
	public static void reset() {
		lastSpawned = null;
		playerStats = null;
		engagedEnemy = null;
		damageCooldown = 0;
		chaseTimer = 0L;
		GameCanvas.player = null;
		GameCanvas.companion = null;
		GameCanvas.decoy = null;
		GameCanvas.mount = null;
		GameCanvas.thrownItem = null;
		for (int k = 0; k < pool.length; k++) {
			pool[k] = null;
		}
	}

	/**
	 * Builds an actor from a level record: [0] type, [1] id, [2] x, [3] y, [5] starting state, [6]
	 * flags with bit 0 as facing; later slots depend on the type. Sprite, draw layer and type
	 * fields are set first, then the starting state (except for types 22 and 23), then the
	 * rectangles. The player (type 0) creates playerStats at full health and, like type 1, is
	 * lowered onto the ground by dropToGround.
	 */
	public Actor(short[] data) {
		id = data[1];
		x = data[2];
		y = data[3];
		fixedX = x << 8;
		fixedY = y << 8;
		type = data[0];
		facingLeft = (data[6] & 1) != 0;
		flags = data[6];
		if (SPRITE_FOR_TYPE[type] != -1) {
			sprite = GameCanvas.getSprite(SPRITE_FOR_TYPE[type]);
		}
		switch (type) {
			case 0:
				layer = 101;
				(playerStats = new int[2])[1] = GameCanvas.healthMax;
				mode = 2;
				health = 3;
				break;
			case 2:
				layer = 300;
				flags |= 0x80;
				break;
			case 3:
				// A type 3 actor's starting state picks its layer. Starting state 17 reads slots 7
				// and 8 as left and right distances from x; other states keep them in rangeLeft
				// and dropHeight.
				if (data[5] == 26) {
					layer = 102;
				} else if (data[5] != 43 && data[5] != 51 && data[5] != 49) {
					layer = 1;
				} else {
					layer = 102;
				}
				if (data[5] == 17) {
					rangeLeft = x - data[7];
					rangeRight = x + data[8];
				} else {
					rangeLeft = data[7];
					dropHeight = data[8];
				}
				if (data[5] == 0 || data[5] == 15 || data[5] == 32) {
					layer = 2;
				}
				activeRange = 2;
				linkId = data[9];
				partnerId = data[10];
				break;
			case 4:
				layer = 0;
				if (data[5] == 10 || data[5] == 19) {
					layer = 20;
				}
				rangeLeft = data[4];
				dropHeight = data[5];
				linkId = data[7];
				secondLinkId = data[8];
				rangeRight = data[9];
				style = data[10];
				activeRange = 2;
				break;
			case 5:
				layer = 300;
				dropHeight = data[4];
				linkId = data[7];
				secondLinkId = data[8];
				kind = data[9];
				rangeLeft = data[10];
				rangeRight = data[11];
				flags |= 0x80;
				break;
			case 6:
				GameCanvas.decoy = this;
				rangeLeft = data[7];
				rangeRight = data[8];
				linkId = data[9];
				layer = 100;
				break;
			case 8:
				layer = 0;
				linkId = data[11];
				partnerId = data[12];
				style = data[13];
				kind = data[14];
				variant = data[15];
				break;
			case 9:
				layer = 100;
				// Stores the spawn x as the patrol centre used by the range check in states 2 and
				// 3.
				linkId = data[2];
				kind = 1;
				spawnVariant = data[4];
				// spawnVariant 1 and 3 give kind 0, the only kind that captures a player landing
				// on it.
				if (spawnVariant == 1 || spawnVariant == 3) {
					kind = 0;
				}
				rangeLeft = data[7];
				rangeRight = data[8];
				partnerId = data[9];
				style = data[10];
				secondLinkId = data[11];
				skin = data[12];
				health = ENEMY_HEALTH[GameCanvas.difficulty];
				break;
			case 11:
				layer = 99;
				kind = 0;
				params = new int[2];
				// Rope kinds: data values 1, 2 and 3 become kinds 1, 2 and 4; anything else stays
				// 0.
				if (data[4] == 1) {
					kind = 1;
				} else if (data[4] == 2) {
					kind = 2;
				} else if (data[4] == 3) {
					kind = 4;
				}
				params[0] = data[7];
				params[1] = data[10];
				ropeLength = data[7];
				break;
			case 12:
				layer = 302;
				rangeLeft = data[7];
				dropHeight = data[8];
				break;
			case 13:
				layer = 200;
				break;
			case 14:
				layer = -1;
				break;
			case 17:
				rangeLeft = data[7];
				rangeRight = data[8];
				linkId = data[9];
				layer = 1;
				// The test reduces to data[5] != 28, so only starting state 28 moves to layer 2.
				if (data[5] != 28 && data[5] != 4 && data[5] != 18 || data[5] != 28) {
					break;
				}
				layer = 2;
				break;
			case 18:
				layer = 100;
				health = GUARD_HEALTH[GameCanvas.difficulty];
				break;
			case 20:
				layer = 301;
				break;
			case 21:
				layer = 100;
				health = 900;
				// linkId keeps the starting health of 900.
				linkId = health;
				secondLinkId = 0;
				break;
			case 22:
				variant = data[4];
				linkId = data[13];
				secondLinkId = data[14];
				break;
			case 26:
				layer = 100;
				params = new int[2];
				params[0] = data[7];
				params[1] = data[6];
				if (params[1] == 1) {
					facingLeft = true;
				} else {
					facingLeft = false;
				}
				if (sprite != null) {
					sprite.selectPalette(params[0]);
				}
				break;
			default:
				break;
		}
		// Types 22 and 23 never call setState here, so their state stays -1.
		if (type != 22 && type != 23) {
			setState(data[5]);
		}
		if (type != 0 && type != 1) {
			// Types 12, 22 and 8 take their box from slots 7 to 10 as an offset and a size; type
			// 22 also takes an attack box of size slots 11 and 12 placed at x, y.
			if (type != 12 && type != 22 && type != 8) {
				if (type == 23) {
					bounds = new int[4];
					attackBox = new int[4];
					viewBox = new int[4];
					bounds[0] = data[7] + x;
					bounds[1] = data[8] + y;
					bounds[2] = bounds[0] + data[9];
					bounds[3] = bounds[1] + data[10];
					// Records a zone rectangle ([4] marks the player inside); nothing here checks
					// the size of zoneRects.
					GameCanvas.zoneRects[GameCanvas.zoneRectCount] = new int[5];
					GameCanvas.zoneRects[GameCanvas.zoneRectCount][0] = bounds[0];
					GameCanvas.zoneRects[GameCanvas.zoneRectCount][1] = bounds[1];
					GameCanvas.zoneRects[GameCanvas.zoneRectCount][2] = bounds[2];
					GameCanvas.zoneRects[GameCanvas.zoneRectCount][3] = bounds[3];
					GameCanvas.zoneRectCount++;
					return;
				}
				if (type == 5) {
					bounds = new int[4];
					attackBox = new int[4];
					viewBox = new int[4];
					bounds[0] = x;
					bounds[1] = y;
					bounds[2] = bounds[0] + data[12];
					bounds[3] = bounds[1] + data[13];
					return;
				}
				// Every other type takes its rectangles from the sprite.
				updateBounds();
			} else {
				bounds = new int[4];
				attackBox = new int[4];
				viewBox = new int[4];
				bounds[0] = data[7] + x;
				bounds[1] = data[8] + y;
				bounds[2] = bounds[0] + data[9];
				bounds[3] = bounds[1] + data[10];
				if (type == 22) {
					attackBox[0] = x;
					attackBox[1] = y;
					attackBox[2] = attackBox[0] + data[11];
					attackBox[3] = attackBox[1] + data[12];
					return;
				}
			}
			return;
		}
		// Only types 0 and 1 reach this call.
		dropToGround();
	}

	/**
	 * Moves down one tile at a time until collideTiles reports ground. velY is set to 1 only so
	 * that the snap onto the surface is allowed, and is cleared again afterwards. The loop has no
	 * limit, so the actor must start above a floor.
	 */
	private void dropToGround() {
		while (true) {
			velY = 1;
			collideTiles(true);
			velY = 0;
			if (onGround) {
				return;
			}
			y += 10;
		}
	}

	/**
	 * Writes the actor into the tile map: type 4 in states 32 to 34 fills its attack box, and type
	 * 3 in state 30 fills its bounds; fillTiles chooses tile 2 or 20.
	 */
	public final void applyTiles() {
		if (type == 4 && (state == 32 || state == 33 || state == 34)) {
			fillTiles(attackBox);
			return;
		}
		if (type == 3 && state == 30) {
			fillTiles(bounds);
		}
	}

	/**
	 * Script events: event 0 adds value to the draw layer (0 does nothing). Event 1 clears 0x20
	 * for value 1, sets it for 0 and sets 0x10 for 2. Event 2 removes the actor.
	 */
	final void handleEvent(int event, int value) {
		switch (event) {
			case 0:
				if (value != 0) {
					layer += value;
					return;
				}
				break;
			case 1:
				if (value == 1) {
					flags &= ~0x20;
					return;
				}
				if (value == 0) {
					flags |= 0x20;
					return;
				}
				if (value == 2) {
					flags |= 0x10;
					return;
				}
				break;
			case 2:
				GameCanvas.removeActor(this);
				break;
			default:
				break;
		}
	}

	/**
	 * A negative hitCooldown marks a pause that has already run out, and this method leaves it
	 * alone. Only animate() wrapping to frame 0, or clearHitCooldown, makes it 0 again, and that
	 * limits checkAttackHit to one hit per animation loop.
	 */
	private void setHitCooldown(int cooldown) {
		if (this.hitCooldown >= 0) {
			this.hitCooldown = cooldown;
		}
	}

	private void clearHitCooldown() {
		hitCooldown = 0;
	}

	/**
	 * Type 8 draws nothing and only runs the slope slide in state 27. Other visible actors are
	 * drawn with the camera 20 pixels higher, which places them 20 pixels lower on screen, and the
	 * camera is restored afterwards. Then the hit pause or the animation advances, except while
	 * GameCanvas.resumed is set for sprites other than sprites[12]. It always returns true.
	 */
	public final boolean render() {
		if (type == 8) {
			switch (state) {
				case 27:
					flags |= 0x10;
					if (variant == 1) {
						slideOnSlope(bounds, false, this);
						break;
					}
					slideOnSlope(bounds, true, this);
					break;
				default:
					break;
			}
			return true;
		}
		if (isVisible()) {
			GameCanvas.cameraY -= 20;
			if (type == 11) {
				int screenX = (fixedX >> 8) - GameCanvas.cameraX;
				int screenY = (fixedY >> 8) - GameCanvas.cameraY;
				int angle = swingAngle;
				// Segment step is 8 pixels (2048 in fixed point) along the rope angle;
				// GameCanvas.sinOf/cosOf are read as 8-bit fractions.
				int stepX = 2048 * GameCanvas.sinOf(angle >> 8) >> 8;
				int stepY = 2048 * GameCanvas.cosOf(angle >> 8) >> 8;
				// Picks the segment module from the angle: 0 gives (0 + 25920) / 5760 = 4, -20480
				// gives 0 and 20480 gives 8, so the angle limits map to modules 0 to 8.
				int segmentFrame = (angle + 23040 + 2880) / 5760;
				int segments = ropeLength - 1;
				int segmentX = screenX << 8;
				int segmentY = screenY << 8;
				// A kind 4 rope held by the player draws only the segments down to the grip.
				if (kind == 4 && ropePartner == GameCanvas.player) {
					segments = gripLength - 1;
				}
				// Module 9 is drawn at the pivot; the segments start 8 pixels below it.
				sprite.drawModule(graphics, 9, screenX, screenY, flags);
				segmentY += 2048;
				for (int segment = 1; segment <= segments; segment++) {
					sprite.drawModule(graphics, segmentFrame, segmentX >> 8, segmentY >> 8, 0);
					segmentX += stepX;
					segmentY += stepY;
				}
			} else if ((flags & 0x80) == 0) {
				draw(GameCanvas.cameraX, GameCanvas.cameraY);
				// For player states 5 and 170, a white vertical line is drawn from anchorY down
				// toward the player, 2 pixels further left when the player faces left.
				if (type == 0 && (state == 170 || state == 5)) {
					graphics.setColor(-1);
					int screenX = x - GameCanvas.cameraX;
					if (GameCanvas.player.facingLeft) {
						GameCanvas.drawLine(graphics, screenX + 1 - 2, anchorY - GameCanvas.cameraY - 58, screenX + 1 - 2, y - GameCanvas.cameraY - 50);
					} else {
						GameCanvas.drawLine(graphics, screenX + 1, anchorY - GameCanvas.cameraY - 58, screenX + 1, y - GameCanvas.cameraY - 50);
					}
				}
			}
			GameCanvas.cameraY += 20;
		}
		if (type == 0 && state == 115) {
			// State 115 takes its frame from specialTimer on each render and skips animation: 90
			// gives (90 - 20) / 20 = 3.
			frame = (specialTimer - 30 + 10) / 20;
			return true;
		}
		if (!GameCanvas.resumed || sprite == GameCanvas.sprites[12]) {
			// While a hit pause runs, the animation is held; the pause ends at -1 rather than 0
			// (see setHitCooldown).
			if (hitCooldown > 0) {
				hitCooldown--;
				if (hitCooldown == 0) {
					hitCooldown--;
				}
			} else {
				animate();
			}
		}
		return true;
	}

	/**
	 * Applies an event to the receiving actor, which is the player at most call sites; source is
	 * the actor causing it. Event 4 (a hit) becomes 18 while the player is airborne. Events
	 * handled: 4 hit with knockback, 6 placed into state arg1 at x arg2, 11 launched with speeds
	 * arg1/arg2 in pixels per update, 18/20/28 hurt and fall, 21/24 fall damage, 26 knocked up, 29
	 * pushed, 30 state change keeping speed, 31/32 alert bits, 34 caught, 35 soft keys, 37
	 * teleport.
	 */
	private void react(int event, int arg1, int arg2, Actor source) {
		if (event == 4 && isAirborneState(GameCanvas.player.state)) {
			event = 18;
			velX = 0;
		}
		switch (event) {
			case 4:
				if (GameCanvas.player.state != 6 && GameCanvas.player.state != 7 && GameCanvas.player.state != 54) {
					// States 12 and 89 are not hurt by this first call. The knockback turns the
					// player to face a type 9, 6 or 21 source and pushes at 2048 (8 pixels per
					// update) away from the facing side; it is zeroed when a wall is ahead.
					if (state != 12 && state != 89 && damagePlayer(source)) {
						GameCanvas.player.health = 3;
						if (GameCanvas.player.state != 48 && GameCanvas.player.state != 49 && GameCanvas.player.state != 50 && GameCanvas.player.state != 51
								&& GameCanvas.player.state != 52 && GameCanvas.player.state != 78 && GameCanvas.player.state != 79 && GameCanvas.player.state != 79) {
							if (GameCanvas.player.state == 170) {
								GameCanvas.player.setState(5);
							} else if (GameCanvas.player.state != 87 && GameCanvas.player.state != 36) {
								setState(12);
							} else {
								setState(89);
							}
							if (GameCanvas.player.state == 36 && source.type == 10) {
								setState(12);
							}
							if (GameCanvas.player.state != 87 && GameCanvas.player.state != 36 && GameCanvas.player.state != 5) {
								if (source.type == 9 || source.type == 6 || source.type == 21) {
									facingLeft = source.x < x;
								}
								velX = facingLeft ? 2048 : -2048;
							}
							if (isWallAhead()) {
								velX = 0;
							}
						} else {
							setState(80);
						}
					}
					// If the first call ran, the 3-update cooldown makes this one fail; if it was
					// skipped (player in 12 or 89), this call is the hit. A type 21 source that
					// lands it gives one point back.
					if (damagePlayer(source) && source.type == 21) {
						playerStats[1]++;
					}
					break;
				}
				return;
			case 6:
				setState(arg1);
				x = arg2;
				if (arg1 != 118) {
					y = source.y;
				}
				accelY = 0;
				velY = 0;
				velX = 0;
				break;
			case 11:
				// Launch: arg1 and arg2 are in pixels per update (shifted left by 8); for example,
				// arg1 -5 gives velX -1280 and faces left. With arg1 0 the player goes straight up
				// or down in state 26. The launch starts from the source's top edge.
				if (arg1 != 0) {
					facingLeft = arg1 < 0;
				}
				if (arg1 == 0) {
					setState(26);
				} else {
					setState(24);
				}
				y = source.bounds[1];
				velY = arg2 << 8;
				velX = arg1 << 8;
				break;
			case 18:
				damagePlayer(source);
				setState(47);
				break;
			case 20:
			case 28:
				setState(47);
				if (damagePlayer(source) && source.type == 21) {
					playerStats[1]++;
				}
				GameCanvas.player.health = 3;
				break;
			case 21:
			case 24:
				// Fall damage: one point for each tile fallen beyond 8. Falling 120 pixels takes
				// 12 - 8 = 4 points; a fall of 8 tiles or less costs nothing. The result never goes
				// below 0.
				playerStats[1] -= Math.max(0, (y - fallStartY) / 10 - 8);
				if (playerStats[1] < 0) {
					playerStats[1] = 0;
				}
				GameCanvas.hudDirty = true;
				break;
			case 26:
				facingLeft = source.facingLeft;
				// Thrown up and sideways at 2730 (about 10.7 pixels per update) in both
				// directions, with gravity starting at once.
				velX = facingLeft ? 2730 : -2730;
				velY = -2730;
				accelY = 1024;
				setStateAligned(47, 32);
				break;
			case 29:
				facingLeft = !source.facingLeft;
				setState(13);
				velX = facingLeft ? 2048 : -2048;
				break;
			case 30:
				setState(arg1);
				velX = velX > 0 ? 1194 : -1194;
				break;
			case 31:
				// Alert bits: event 31 sets bit 8 and event 32 sets bit 4 on a player above mode
				// 1, and the closing block of updatePlayer consumes them. Otherwise, event 32 from
				// a source within 100 pixels drops the player to mode 0 and cancels pending jumps.
				if (mode > 1) {
					mode |= 8;
				}
				break;
			case 32: {
				if (mode > 1) {
					mode |= 4;
					break;
				}
				int dx;
				if ((dx = x - source.x) > -100 && dx < 100) {
					mode = 0;
					canJump = false;
					canBufferJump = false;
				}
				break;
			}
			case 34:
				// Caught by an attack: all motion stops in state 9, and a type 21 source nudges
				// the player 2 pixels.
				if (source.type == 21) {
					x += facingLeft ? 2 : -2;
				}
				accelY = 0;
				velY = 0;
				velX = 0;
				setState(9);
				break;
			case 35:
				GameCanvas.drawSoftKeys(GameCanvas.getString(0, 16), "");
				break;
			case 37:
				x = arg1;
				y = arg2;
				setState(155);
				break;
			default:
				break;
		}
		// The event may have changed the state, so the rectangles are rebuilt now for the caller's
		// next intersection tests.
		if (boundsDirty) {
			updateBounds();
		}
	}

	/**
	 * Replaces this actor's overlay with a new type 12 actor (sprite 9, layer 302) at this
	 * position. The old overlay is simply dropped here, while clearEffect also releases its
	 * arrays. lastSpawned is cleared after the overlay is taken.
	 */
	private void spawnEffect(int effectState) {
		if (effect != null) {
			effect = null;
		}
		spawn(12, 9, effectState, 302);
		effect = lastSpawned;
		lastSpawned = null;
	}

	/**
	 * Same as spawn, but the new actor also joins GameCanvas's actor list.
	 */
	private void spawnAndAdd(int actorType, int spriteIndex, int initialState, int drawLayer) {
		spawn(actorType, spriteIndex, initialState, drawLayer);
		GameCanvas.addActor(lastSpawned);
	}

	/**
	 * Creates an actor with id -1 at this actor's position and facing; the new actor is reachable
	 * only through lastSpawned. Its bounds are built right away, so it can be tested at once.
	 */
	public final void spawn(int actorType, int spriteIndex, int initialState, int drawLayer) {
		(lastSpawned = new Actor()).id = -1;
		lastSpawned.screenDistance = 0;
		lastSpawned.type = actorType;
		lastSpawned.sprite = GameCanvas.getSprite(spriteIndex);
		lastSpawned.setState(initialState);
		lastSpawned.layer = drawLayer;
		lastSpawned.x = x;
		lastSpawned.y = y;
		lastSpawned.facingLeft = facingLeft;
		lastSpawned.updateBounds();
	}

	/**
	 * Releases the overlay's arrays and forgets it.
	 */
	public final void clearEffect() {
		if (effect != null) {
			effect.release();
			effect = null;
		}
	}

	/**
	 * Per-update step for every actor: integrate the motion, run the type's logic, then rebuild
	 * the rectangles and the facing bit. Gravity is added to velY after moving, so an accelY set
	 * during this update takes effect on the next one.
	 */
	public final void update() {
		// Folds any direct change of x into fixedX while keeping the fraction. Example: fixedX
		// 25700 (x 100 and 100/256) with x set to 110 gives 28260, which is x 110 with the same
		// fraction.
		fixedX += x - (fixedX >> 8) << 8;
		fixedY += y - (fixedY >> 8) << 8;
		fixedX += velX;
		fixedY += velY;
		velY += accelY;
		accelY = 0;
		x = fixedX >> 8;
		y = fixedY >> 8;
		// Labelled so that type 9 states can leave the whole type switch with break dispatch,
		// skipping the shared checks after their state switch.
		dispatch: switch (type) {
			case 0:
				updatePlayer();
				break;
			case 2:
				saveCheckpoint();
				break;
			case 3:
				if (isVisible()) {
					updateProp();
				}
				break;
			case 4:
				if (isVisible()) {
					updateMechanism();
				}
				break;
			case 5:
				updateExit();
				break;
			case 7:
				updateOneShot();
				break;
			case 8:
				updateTrigger();
				break;
			case 9:
				if (isVisible()) {
					updateBounds();
					switch (type) {
						case 9: {
							// Type 9 enemy logic. Horizontal movement restarts from zero each
							// update. The flags below start at their defaults, and each state sets
							// which shared checks after the state switch may run: killed ends the
							// update, canBeGrabbed allows finishing moves, canBeHit lets player
							// attacks land and checkAttack lets this enemy's own attack hit.
							velX = 0;
							boolean killed = false;
							boolean checkAttack = true;
							boolean canBeHit = false;
							boolean canBeGrabbed = false;
							playerDistance = Math.abs(x - GameCanvas.player.x);
							// A player behind this enemy can always finish it or hit it.
							if (!isFacing(GameCanvas.player)) {
								canBeGrabbed = true;
								canBeHit = true;
							}
							if (GameCanvas.thrownItem != null) {
								canBeHit = true;
							}
							int dx = GameCanvas.player.x - x;
							int dy = GameCanvas.player.y - y;
							int height = bounds[3] - bounds[1];
							int range;
							// distanceClass levels: 6 overlapping, 7 standing on its head, 5 close
							// on the same level, 4 farther on that level while this enemy is in
							// mode 3, 2 within 80 pixels, 1 within 133, 0 out of reach.
							classify: {
								// Classification needs the player no more than this box's height
								// above and less than 10 pixels below. The player must also be on
								// the side the enemy faces (facingLeft with dx ≤ 0). A clear tile
								// line is only required once the enemy already has a nonzero
								// class. Example on the same level: dx 60 gives class 2, and dx 40
								// gives class 5.
								if (y - GameCanvas.player.y <= height && GameCanvas.player.y - y < 10) {
									if (intersects(GameCanvas.player.bounds, bounds)) {
										range = 6;
									} else {
										if (dy <= -20 && dy >= -40) {
											int minX = facingLeft ? -13 : 0;
											int maxX = facingLeft ? 0 : 13;
											if (dx >= minX && dx <= maxX) {
												range = 7;
												break classify;
											}
										}
										if (GameCanvas.player.state != 149 && GameCanvas.player.state != 6) {
											if ((distanceClass == 0 || !isLineBlocked(GameCanvas.player)) && dy >= -34 && dy <= 96
													&& facingLeft == (dx <= 0)) {
												if (dx < 0) {
													dx = -dx;
												}
												if (dy < 0) {
													dy = -dy;
												}
												if (dy <= 10) {
													if (dx <= 53) {
														range = 5;
														break classify;
													}
													if (mode == 3) {
														range = 4;
														break classify;
													}
												}
												if (dx <= 80) {
													range = 2;
												} else if (dx <= 133) {
													range = 1;
												} else if (type == 21 && dx <= 532) {
													range = 1;
												} else {
													range = 0;
												}
											} else {
												range = 0;
											}
										} else {
											range = 0;
										}
									}
								} else {
									range = 0;
								}
							}
							distanceClass = range;
							// When the enemy's own tile and the one under it are open (below 12,
							// and neither 7 nor 2), it turns away from a solid tile at either box
							// edge. When any tile lies just past its leading edge at foot level,
							// it walks back in state 3 at 341.
							if (GameCanvas.tileAt(x / 10, y / 10) < 12 && GameCanvas.tileAt(x / 10, y / 10 + 1) < 12
									&& GameCanvas.tileAt(x / 10, y / 10) != 7 && GameCanvas.tileAt(x / 10, y / 10 + 1) != 7
									&& GameCanvas.tileAt(x / 10, y / 10 + 1) != 2) {
								if (GameCanvas.tileAt(bounds[0] / 10, y / 10) >= 12) {
									facingLeft = true;
								} else if (GameCanvas.tileAt(bounds[2] / 10, y / 10) >= 12) {
									facingLeft = false;
								}
								if (state != 0 && facingLeft && GameCanvas.tileAt(bounds[0] / 10 - 1, (y + 6) / 10) != 0
										|| !facingLeft && GameCanvas.tileAt(bounds[2] / 10 + 1, (y + 6) / 10) != 0) {
									setState(3);
									turnedBack = true;
									velX = facingLeft ? -341 : 341;
								}
							}
							// findActorById is called many times here; the partner id is assumed to
							// exist whenever partnerId is not -1.
							if (partnerId != -1 && GameCanvas.findActorById(partnerId).state == 121) {
								// A partner in state 121 acts as a wall that pushes this enemy out
								// (by the full width on the right, half on the left). The
								// partner's attack box hurts this enemy on every update it
								// overlaps: state 8 on a hit, or state 0 when health runs out.
								int width = GameCanvas.findActorById(partnerId).bounds[2] - GameCanvas.findActorById(partnerId).bounds[0];
								if (intersects(bounds, GameCanvas.findActorById(partnerId).bounds)) {
									if (facingLeft && x > GameCanvas.findActorById(partnerId).x && x <= GameCanvas.findActorById(partnerId).x + width) {
										x = GameCanvas.findActorById(partnerId).x + width;
									}
									if (!facingLeft && x < GameCanvas.findActorById(partnerId).x && x >= GameCanvas.findActorById(partnerId).x - width / 2) {
										x = GameCanvas.findActorById(partnerId).x - width / 2;
									}
								}
								if (intersects(bounds, GameCanvas.findActorById(partnerId).attackBox) && state != 0) {
									health -= HIT_DAMAGE[GameCanvas.difficulty];
									if (health <= 0) {
										setState(0);
										if (GameCanvas.player.mode <= 1) {
											GameCanvas.actionTimer = 0;
										}
									} else {
										setState(8);
									}
								}
							}
							switch (state) {
								case 0:
								case 66:
									if (effect != null) {
										effect = null;
									}
									velX = 0;
									velY = 0;
									mode = 2;
									// Dead states: the enemy stays put, hides with 0x80 when the
									// animation ends, and leaves update early without the trap,
									// hit or blocking checks below.
									if (isAnimationDone()) {
										flags |= 0x80;
									}
									break dispatch;
								case 1:
								case 30:
									// In mode 0 the enemy turns away from the player first. velX
									// is +1365 (about 5.3 pixels per update) while facingLeft is
									// set; when the animation ends it moves into the fall of state
									// 29.
									if (mode == 0) {
										facingLeft = GameCanvas.player.x - x > 0;
									}
									if (state == 30) {
										velX = facingLeft ? 1365 : -1365;
									} else {
										velX = facingLeft ? 1365 : -1365;
									}
									if (isAnimationDone()) {
										setState(29);
									}
									break dispatch;
								case 2:
								case 3:
									mode = 0;
									// State 3 marks a turn: the enemy walks at 341 in its facing
									// direction and reloads timer to 20 on each update.
									if (state == 3) {
										turnedBack = true;
										velX = facingLeft ? -341 : 341;
										timer = 20;
									}
									// Turning is forced unless the tile ahead on the enemy's row
									// is solid and the three tiles above it are open; in that case
									// it turns only beyond the patrol range, counted in tiles from
									// the spawn x. Example: spawn 200, rangeLeft 3, facing left:
									// at x 165 the value is -3 and it keeps going, at x 159 it is
									// -4 and it turns. A turn waits timer updates in state 2, then
									// flips into state 3.
									if (turnedBack) {
										int aheadCol = x / 10 + (facingLeft ? -1 : 1);
										boolean blockedAbove = false;
										for (int k = 1; k <= 3; k++) {
											if (GameCanvas.tileAt(aheadCol, y / 10 - k) >= 12) {
												blockedAbove = true;
												break;
											}
										}
										boolean turn;
										if (!blockedAbove && isWallInFront()) {
											turn = (x - linkId) / 10 < -rangeLeft && facingLeft || (x - linkId) / 10 > rangeRight && !facingLeft;
										} else {
											turn = true;
										}
										if (turn) {
											setState(2);
											if (timer > 0) {
												timer--;
											} else {
												timer = 20;
												setState(3);
												facingLeft = !facingLeft;
											}
										}
									}
									canBeGrabbed = true;
									// A player coming down onto its head (in an airborne state,
									// overlapping, with its bottom above this box's middle) is
									// caught when kind is 0. The player goes to state 117 on top
									// of this box and the enemy goes to 27.
									if (distanceClass == 6 && (GameCanvas.player.state == 26 || GameCanvas.player.state == 24 || GameCanvas.player.state == 47 || GameCanvas.player.state == 39)
											&& GameCanvas.player.bounds[3] < bounds[1] + bounds[3] >> 1) {
										if (kind == 0) {
											GameCanvas.player.setState(117);
											grabTicks = 0;
											velY = 0;
											velX = 0;
											GameCanvas.player.y = bounds[1];
											GameCanvas.player.x = bounds[0] + bounds[2] >> 1;
											GameCanvas.player.fixedY = GameCanvas.player.y << 8;
											GameCanvas.player.fixedX = GameCanvas.player.x << 8;
											setState(27);
										}
										checkAttack = false;
									}
									// Detecting the player (unless the enemy is held by a trigger
									// or the player is in state 170), or detecting a decoy, makes
									// the enemy alert.
									if (state == 27 || !heldByTrigger && GameCanvas.player.state != 170 && detectTarget(GameCanvas.player)
											|| GameCanvas.decoy != null && detectTarget(GameCanvas.decoy)) {
										mode = 1;
									}
									// With the player behind it on the same level and facing the
									// same way: within 53 pixels an effect 17 appears 30 pixels
									// above the player's head; otherwise any overlay is cleared.
									if (!isFacing(GameCanvas.player) && Math.abs(y - GameCanvas.player.y) < 10 && GameCanvas.player.facingLeft == facingLeft && state != 71
											&& health > 0) {
										if (onGround) {
											if (Math.abs(x - GameCanvas.player.x) < 53) {
												spawnEffectAt(17, GameCanvas.player.x, GameCanvas.player.bounds[1] - 30);
												if (state == 6) {
													clearEffect();
												}
												break;
											}
											clearEffect();
											break;
										}
									}
									clearEffect();
									break;
								case 4:
								case 25: {
									// Advance at 1365 in state 4 or 341 in state 25. If the two
									// tiles two columns ahead (on its row and the row below) are
									// both empty, it stops, forgets the player and patrols again.
									// Touching the player starts an attack, or state 87 when skin
									// >> 1 is 1; otherwise chooseAttack decides.
									collideTiles(true);
									canBeHit = true;
									canBeGrabbed = false;
									if (state == 4) {
										velX = facingLeft ? -1365 : 1365;
									} else {
										velX = facingLeft ? -341 : 341;
									}
									int col = x / 10;
									int row = y / 10;
									int frontCol;
									if (GameCanvas.tileAt(frontCol = facingLeft ? col - 2 : col + 2, row) == 0 && GameCanvas.tileAt(frontCol, row + 1) == 0) {
										velX = 0;
										distanceClass = 0;
										GameCanvas.actionTimer = 0;
										mode = 0;
										setState(2);
										break;
									}
									if (intersects(GameCanvas.player.bounds, bounds)) {
										timer = 3;
										if (skin >> 1 == 1) {
											setState(87);
											break;
										}
										startAttack(1);
										break;
									}
									chooseAttack();
									break;
								}
								case 6:
									if (GameCanvas.player.effect != null && GameCanvas.player.effect.state != 108) {
										GameCanvas.player.clearEffect();
									}
									// Stays in state 6 while no solid tile flanks its box at its
									// row, or while the player is less than 10 pixels below.
									// Meanwhile it is the engaged enemy and picks an attack when
									// the animation ends; otherwise it goes back to patrolling.
									if (GameCanvas.tileAt(bounds[0] / 10, y / 10) < 12 && GameCanvas.tileAt(bounds[2] / 10, y / 10) < 12
											|| GameCanvas.player.y - y < 10) {
										engagedEnemy = this;
										canBeHit = true;
										if (isAnimationDone()) {
											timer = 0;
											chooseAttack();
										}
										break;
									}
									setState(2);
									break;
								case 8:
									mode = 1;
									// Recoil: it slides back at 512 while the tiles above the feet
									// row at both box edges are open, then resumes in state 26.
									if (GameCanvas.tileAt(bounds[0] / 10, bounds[3] / 10 - 1) < 12
											&& GameCanvas.tileAt(bounds[2] / 10, bounds[3] / 10 - 1) < 12) {
										velX = facingLeft ? 512 : -512;
									}
									if (isAnimationDone()) {
										effect = null;
										setState(26);
									}
									break;
								case 9:
								case 12:
								case 15:
									checkAttack = true;
									canBeHit = true;
									canBeGrabbed = false;
									velX = 0;
									// Parry: a player in state 9 inside the attack box, facing
									// this enemy and holding key group 49412, is stunned with
									// event 34, and the enemy recoils into state 20 or 21.
									if (intersects(GameCanvas.player.bounds, attackBox) && GameCanvas.player.state == 9 && GameCanvas.player.isFacing(this) && GameCanvas.isKeyHeld(49412)) {
										GameCanvas.player.react(34, 0, 0, this);
										attackArg = -1;
										if (state == 12) {
											setState(20);
										} else {
											setState(21);
										}
									}
									if (isAnimationDone()) {
										clearEffect();
										setState(26);
										timer = 20;
									}
									break;
								case 11:
								case 14:
									canBeHit = true;
									// From frame 6, a player within 47 pixels loses its overlay.
									// Within 40 pixels, with the player facing it on the same
									// level, a screen-centred effect 17 appears.
									if (effect == null && Math.abs(x - GameCanvas.player.x) < 47 && frame >= 6 && GameCanvas.player.state != 87
											&& GameCanvas.player.state != 36) {
										if (Math.abs(GameCanvas.player.x - x) >= 40) {
											GameCanvas.player.clearEffect();
										} else if (GameCanvas.player.isFacing(this) && Math.abs(y - GameCanvas.player.y) < 10) {
											GameCanvas.player.clearEffect();
											spawnEffectAtCamera(17, 57);
										}
									}
									// Counter window while the overlay shows: the attack key with
									// no item active, within 53 pixels, on the same level, facing
									// the enemy, on the ground and outside the listed states
									// starts a paired animation. Style 0 pairs player state 134
									// with enemy state 13; other styles pair 135 with 75.
									if (effect != null && Math.abs(x - GameCanvas.player.x) < 53 && GameCanvas.player.state != 65 && GameCanvas.player.state != 66
											&& GameCanvas.player.state != 47 && GameCanvas.player.state != 87 && GameCanvas.player.state != 36 && GameCanvas.isKeyPressed(65568) && activeItem == 0
											&& onGround && GameCanvas.player.mode != 2 && Math.abs(y - GameCanvas.player.y) < 10 && GameCanvas.player.isFacing(this)) {
										clearEffect();
										spawnEffectAtCamera(19, 57);
										GameCanvas.player.setState(style == 0 ? 134 : 135);
										setState(style == 0 ? 13 : 75);
										break dispatch;
									}
									if (isAnimationDone()) {
										if (GameCanvas.player.isFacing(this) && GameCanvas.player.state != 87 && GameCanvas.player.state != 36) {
											if (Math.abs(GameCanvas.player.x - x) < 40) {
												GameCanvas.player.clearEffect();
												spawnEffectAtCamera(20, 45);
											}
											if (state == 11) {
												setState(12);
												break;
											}
											setState(15);
											break;
										}
										if (state == 11) {
											setState(12);
											break;
										}
										setState(15);
									}
									break;
								case 13:
								case 75:
									collideTiles(true);
									// From frame 6 both actors are pushed 10 pixels off an
									// adjacent tile 20 wall, and the camera x is re-centred on the
									// player for a screen 128 wide, clamped to 0 and, when a limit
									// is set, to maxCameraX - 128.
									if (frame >= 6) {
										clearEffect();
										collideTiles(true);
										if (wallLeft == 20) {
											GameCanvas.player.x = x += 10;
										} else if (wallRight == 20) {
											GameCanvas.player.x = x -= 10;
										}
										if ((GameCanvas.cameraX = GameCanvas.player.x - 64) < 0) {
											GameCanvas.cameraX = 0;
										} else if (GameCanvas.maxCameraX > 0 && GameCanvas.cameraX + 128 > GameCanvas.maxCameraX) {
											GameCanvas.cameraX = GameCanvas.maxCameraX - 128;
										}
									}
									// At the end of the paired move the enemy dies in state 22,
									// stat 5 counts it, and the player is placed at this x in
									// state 133.
									if (isAnimationDone()) {
										clearEffect();
										health = 0;
										setState(22);
										GameCanvas.playSound(7);
										GameCanvas.incrementStat(5);
										GameCanvas.player.react(6, 133, x, this);
										GameCanvas.player.clearEffect();
									}
									break;
								case 18:
									canBeHit = false;
									if (isAnimationDone()) {
										startAttack(style);
									}
									break;
								case 19:
									GameCanvas.player.setState(11);
									if (isAnimationDone()) {
										setState(26);
										mode = 1;
									}
									break;
								case 20:
								case 21: {
									collideTiles(true);
									canBeHit = true;
									timer = 20;
									// Recoil from a parry: it backs off at 512 when the three
									// tiles above the column behind it are open.
									int behindCol = x / 10 + (facingLeft ? 1 : -1);
									boolean blockedAbove = false;
									for (int k = 1; k <= 3; k++) {
										if (GameCanvas.tileAt(behindCol, y / 10 - k) >= 12) {
											blockedAbove = true;
											break;
										}
									}
									if (!blockedAbove) {
										velX = facingLeft ? 512 : -512;
									}
									if (isAnimationDone()) {
										setState(26);
									}
									break;
								}
								case 22:
								case 24:
								case 62:
									canBeGrabbed = true;
									if (isAnimationDone()) {
										clearEffect();
										killed = true;
										// At the end it rests in state 0, or in state 1 (which
										// leads into the fall of state 29) when standing in tile
										// 19.
										if (GameCanvas.tileAt(x / 10, y / 10) == 19) {
											setState(1);
											break;
										}
										setState(0);
										break;
									}
									break dispatch;
								case 26:
									collideTiles(true);
									clearEffect();
									// With two rows of open tiles above the feet at both edges, it
									// faces the player when closer than 30 pixels and faces away
									// otherwise. velX 341 is positive while facingLeft is set, and
									// chooseAttack then turns it toward the player before
									// deciding.
									if (GameCanvas.tileAt(bounds[0] / 10, bounds[3] / 10 - 1) < 12
											&& GameCanvas.tileAt(bounds[2] / 10, bounds[3] / 10 - 1) < 12
											&& GameCanvas.tileAt(bounds[0] / 10, bounds[3] / 10 - 2) < 12
											&& GameCanvas.tileAt(bounds[2] / 10, bounds[3] / 10 - 2) < 12) {
										if (playerDistance < 30) {
											facingLeft = GameCanvas.player.x < x;
										} else {
											facingLeft = GameCanvas.player.x > x;
										}
									}
									velX = facingLeft ? 341 : -341;
									canBeHit = true;
									canBeGrabbed = false;
									chooseAttack();
									break;
								case 27:
									// Holding the captured player: on each update the player is
									// pinned to this box's top centre, in fixed point too, and
									// actionTimer stays at 60. When the player escapes, the enemy
									// drops to state 6.
									if (escaped) {
										setState(6);
										canBeGrabbed = false;
										escaped = false;
										break;
									}
									canBeGrabbed = true;
									GameCanvas.actionTimer = 60;
									GameCanvas.player.velY = 0;
									GameCanvas.player.velX = 0;
									GameCanvas.player.y = bounds[1];
									GameCanvas.player.x = bounds[0] + bounds[2] >> 1;
									GameCanvas.player.fixedY = GameCanvas.player.y << 8;
									GameCanvas.player.fixedX = GameCanvas.player.x << 8;
									break;
								case 28:
									blockPlayer();
									if (isAnimationDone()) {
										clearEffect();
										setState(6);
									}
									break dispatch;
								case 29:
									effect = null;
									velX = 0;
									// Falls at 3413 (about 13 pixels per update) plus gravity.
									// Reaching tile 18 or more at its own tile or the one below
									// snaps y to 1 pixel inside that row and rests it in state 0
									// with timer 10. A wall ahead or hazard tile 2 also stops it.
									accelY = 1024;
									velY = 3413;
									engagedEnemy = null;
									if (GameCanvas.player.mode <= 1) {
										GameCanvas.actionTimer = 0;
									}
									if (GameCanvas.tileAt(x / 10, y / 10) >= 18 || GameCanvas.tileAt(x / 10, y / 10 + 1) >= 18) {
										if (GameCanvas.tileAt(x / 10, y / 10) < 18 && GameCanvas.tileAt(x / 10, y / 10 + 1) >= 18) {
											y += 10;
										}
										y = y / 10 * 10 + 1;
										accelY = 0;
										velY = 0;
										velX = 0;
										setState(0);
										timer = 10;
									}
									if (!isWallInFront() && GameCanvas.tileAt(x / 10, y / 10) != 2) {
										break dispatch;
									}
									velY = 0;
									accelY = 0;
									setState(0);
									timer = 10;
									break dispatch;
								case 32: {
									// Pushes its partner: both move at 682 (about 2.7 pixels per
									// update). When the tiles under both bottom corners of the
									// partner are below 12, the partner drops in state 10 at 2560,
									// the link is cut and this enemy turns back.
									if (linked == null && partnerId != -1) {
										linked = GameCanvas.findActorById(partnerId);
									}
									linked.velX = velX = facingLeft ? -682 : 682;
									linked.setState(23);
									Actor carried;
									(carried = linked).updateBounds();
									int tileLeft = GameCanvas.tileAt(carried.bounds[0] / 10, (carried.bounds[3] + 1) / 10);
									int tileRight = GameCanvas.tileAt(carried.bounds[2] / 10, (carried.bounds[3] + 1) / 10);
									if (tileLeft < 12 && tileRight < 12) {
										linked.setState(10);
										linked.velY = 2560;
										attachTo(null);
										facingLeft = !facingLeft;
										setState(3);
									}
									break;
								}
								// State 35 moves at 1365 and shares the end handling of 65, which
								// leads to 66.
								case 35:
									velX = facingLeft ? 1365 : -1365;
								case 65:
									if (isAnimationDone()) {
										GameCanvas.actionTimer = 0;
										setState(66);
									}
									break dispatch;
								case 71: {
									// Stunned for 20 updates. Meanwhile a grounded player within
									// 46 pixels on the same level gets an effect above the head
									// and can press the attack key to hit for half of ENEMY_HEALTH
									// plus HIT_DAMAGE. When skin >> 1 is 1, that press also has a
									// 1 in 2 chance of killing outright. The player is then placed
									// 5 pixels beside the enemy in state 53.
									grabTicks++;
									clearEffect();
									if (grabTicks > 20) {
										setState(6);
										GameCanvas.player.clearEffect();
										grabTicks = 0;
										break;
									}
									int offsetX = GameCanvas.player.x - x;
									if (Math.abs(GameCanvas.player.x - x) <= 46) {
										if (onGround && Math.abs(GameCanvas.player.y - y) <= 10) {
											if (GameCanvas.player.effect != null && !isFacing(GameCanvas.player)) {
												GameCanvas.player.clearEffect();
											}
											spawnEffectAt(17, GameCanvas.player.x, GameCanvas.player.bounds[1] - 30);
											if (GameCanvas.isKeyPressed(65568)) {
												health -= (ENEMY_HEALTH[GameCanvas.difficulty] >> 1) + HIT_DAMAGE[GameCanvas.difficulty];
												if (skin >> 1 == 1 && GameCanvas.randomBelow(2) == 0) {
													health = 0;
												}
												clearEffect();
												GameCanvas.playSound(7);
												GameCanvas.player.react(6, 53, offsetX < 0 ? x - 5 : x + 5, this);
												GameCanvas.player.clearEffect();
												if (health <= 0) {
													setState(24);
												} else {
													setState(28);
												}
												grabTicks = 0;
												GameCanvas.player.facingLeft = x < GameCanvas.player.x;
											}
										}
									}
									break;
								}
								case 87:
									canBeHit = true;
									canBeGrabbed = true;
									// Contact damage on every update; damagePlayer's cooldown
									// limits it to one hit per 3 updates.
									GameCanvas.player.react(4, 0, 0, this);
									GameCanvas.playSound(8);
									if (isAnimationDone()) {
										setState(26);
										timer = 25;
									}
									break;
								default:
									break;
							}
							if (prevState == 8) {
								effect = null;
							}
							// Death traps: overlapping the attack box of a type 4 actor in state
							// 47, or standing over hazard tile 2, kills the enemy in state 22.
							boolean inTrap = false;
							for (int k = 0; k < GameCanvas.actorCount; k++) {
								if (GameCanvas.actors[k] != null && GameCanvas.actors[k].type == 4 && GameCanvas.actors[k].state == 47 && GameCanvas.actors[k].attackBox != null
										&& bounds != null && intersects(bounds, GameCanvas.actors[k].attackBox)) {
									inTrap = true;
									break;
								}
							}
							if ((inTrap || GameCanvas.tileAt(x / 10, y / 10 + 1) == 2) && state != 22 && !killed) {
								health = 0;
								killed = true;
								setState(22);
							}
							// A death releases the engagement and ends the enemy's update.
							if (killed) {
								engagedEnemy = null;
								if (GameCanvas.player.mode <= 1) {
									GameCanvas.actionTimer = 0;
								}
								break;
							}
							if (canBeGrabbed) {
								int offsetX = GameCanvas.player.x - x;
								int offsetY = GameCanvas.player.y - y;
								int absX = offsetX < 0 ? -offsetX : offsetX;
								int absY = offsetY < 0 ? -offsetY : offsetY;
								int killState = -1;
								boolean grabbed;
								// Finishing moves, tried in order: the attack key from behind
								// within 53 pixels while the enemy's overlay shows; the attack key
								// within 33 pixels across and 5 vertically from behind while the
								// enemy is grounded; overlapping while the player is in state 247;
								// and overlapping a captured player (state 117) who presses
								// attack, which throws the player into 118.
								if (GameCanvas.player.state != 149 && GameCanvas.player.state != 6) {
									if (effect != null && GameCanvas.isKeyPressed(65568) && !isFacing(GameCanvas.player) && Math.abs(x - GameCanvas.player.x) < 53
											&& absY < 10) {
										GameCanvas.player.clearEffect();
										health = 0;
										setState(24);
										GameCanvas.playSound(7);
										GameCanvas.player.react(6, 53, offsetX < 0 ? x - 5 : x + 5, this);
									} else if (GameCanvas.isKeyPressed(65568) && absX < 33 && absY < 5) {
										GameCanvas.player.clearEffect();
										if (!isFacing(GameCanvas.player)) {
											if (onGround) {
												effect = null;
												health = 0;
												killState = 24;
												GameCanvas.playSound(7);
												GameCanvas.player.react(6, 53, offsetX < 0 ? x - 5 : x + 5, this);
											}
										}
										GameCanvas.player.facingLeft = x < GameCanvas.player.x;
									} else if (distanceClass == 6 && GameCanvas.player.state == 247) {
										mode = 2;
										health = 0;
										killState = 22;
										GameCanvas.player.y = bounds[1];
										GameCanvas.player.x = bounds[0] + bounds[2] >> 1;
										GameCanvas.player.fixedY = GameCanvas.player.y << 8;
										GameCanvas.player.fixedX = GameCanvas.player.x << 8;
									} else if (distanceClass == 6 && GameCanvas.player.state == 117 && GameCanvas.isKeyPressed(65568)) {
										mode = 2;
										health = 0;
										GameCanvas.player.clearEffect();
										killState = 22;
										GameCanvas.player.react(6, 118, x, this);
										if (spawnVariant == 3) {
											launchAfterThrow = true;
										}
									}
									// A finishing move sets the player's health field to 3 and
									// ends this update.
									if (killState == -1) {
										grabbed = false;
									} else {
										velX = 0;
										if (type == 9) {
											setState(killState);
											GameCanvas.playSound(7);
										}
										grabbed = true;
									}
								} else {
									grabbed = false;
								}
								if (grabbed) {
									GameCanvas.player.health = 3;
									break;
								}
							}
							if (canBeHit) {
								boolean attacking;
								// With no item active, the player counts as attacking during a
								// throw or in states 43, 74, 75, 76 or 107.
								if (activeItem == 0) {
									if (GameCanvas.thrownItem != null) {
										attacking = true;
									} else {
										switch (GameCanvas.player.state) {
											case 43:
											case 74:
											case 75:
											case 76:
											case 107:
												attacking = true;
												break;
											default:
												attacking = false;
												break;
										}
									}
								} else {
									attacking = false;
								}
								boolean hit;
								if (attacking || GameCanvas.thrownItem != null) {
									// A thrown item that hits alerts the enemy and engages it.
									// With flag 1 the enemy dies; otherwise it is stunned in state
									// 71. The item is used up either way.
									if (GameCanvas.thrownItem != null && intersects(bounds, GameCanvas.thrownItem.attackBox) && state != 71) {
										engagedEnemy = this;
										mode = 1;
										GameCanvas.actionTimer = 60;
										if (GameCanvas.hasFlag(1)) {
											health = 0;
											setState(24);
											GameCanvas.playSound(7);
											clearThrown();
										} else {
											GameCanvas.playSound(6);
											clearThrown();
											setState(71);
											grabTicks = 0;
										}
									}
									if (GameCanvas.player.effect != null && GameCanvas.player.effect.state == 108) {
										GameCanvas.player.clearEffect();
									}
									// A player attack lands. A skin 1 enemy blocks once comboHits
									// reaches 2, entering state 18 and resetting the count.
									// Otherwise state 76 removes HEAVY_HIT_DAMAGE and other states
									// remove HIT_DAMAGE. A type 9 left at half of ENEMY_HEALTH or
									// less is marked wounded, which changes its attacks in
									// startAttack. The player's animation then pauses 3 updates
									// after states 75 and 76, and 2 after others.
									if (GameCanvas.player.attackBox[0] != GameCanvas.player.attackBox[2] && intersects(bounds, GameCanvas.player.attackBox)) {
										if (skin != 1 || comboHits < 2) {
											if (GameCanvas.player.state == 76) {
												health -= HEAVY_HIT_DAMAGE[GameCanvas.difficulty];
												comboHits++;
											} else {
												health -= HIT_DAMAGE[GameCanvas.difficulty];
												comboHits++;
											}
											if (health > 0) {
												effect = null;
												if (type == 9) {
													if (health <= ENEMY_HEALTH[GameCanvas.difficulty] >> 1) {
														wounded = true;
														setState(8);
														GameCanvas.playSound(6);
													} else {
														setState(8);
														GameCanvas.playSound(6);
													}
												} else if (type == 18) {
													if (GameCanvas.player.state == 76) {
														GameCanvas.player.x = x + (facingLeft ? -30 : 30);
														GameCanvas.player.y = y;
													}
													GameCanvas.playSound(6);
												}
											} else if (type == 9) {
												effect = null;
												setState(24);
												// A killing blow puts the player back in state 74,
												// 13 pixels from this enemy on the side the player
												// faces it from.
												GameCanvas.player.react(6, 74, GameCanvas.player.facingLeft ? x + 13 : x - 13, this);
												GameCanvas.playSound(7);
											}
											GameCanvas.player.clearHitCooldown();
											if (GameCanvas.player.state == 76) {
												GameCanvas.player.setHitCooldown(3);
											} else if (GameCanvas.player.state == 75) {
												GameCanvas.player.setHitCooldown(3);
											} else {
												GameCanvas.player.setHitCooldown(2);
											}
											hit = true;
										} else {
											if (state != 18) {
												setState(18);
											}
											GameCanvas.playSound(6);
											comboHits = 0;
											hit = false;
										}
									} else {
										hit = false;
									}
								} else {
									hit = false;
								}
								if (hit) {
									GameCanvas.player.health = 3;
									break;
								}
							}
							if (checkAttack) {
								checkAttackHit();
							}
							// Unaware enemies clear 0x10 and send event 32 to a player above mode
							// 2 who is in sight. Aware enemies set 0x10 and send event 32 when a
							// player in mode 1 or less faces them and their class is not 0.
							if (mode == 0) {
								flags &= ~0x10;
								if (GameCanvas.player.mode > 2 && canSeePlayer()) {
									GameCanvas.player.react(32, 0, 0, this);
								}
							} else {
								flags |= 0x10;
								if (GameCanvas.player.mode <= 1 && GameCanvas.player.isFacing(this) && distanceClass != 0) {
									GameCanvas.player.react(32, 0, 0, this);
								}
							}
							blockPlayer();
							// A floor gap between them shortens the player's action timer to 3 and
							// then counts it down to 1.
							if (hasGapTo(GameCanvas.player) && GameCanvas.player.mode <= 1) {
								if (GameCanvas.actionTimer > 3) {
									GameCanvas.actionTimer = 3;
								} else if (GameCanvas.actionTimer > 1) {
									GameCanvas.actionTimer--;
								}
							}
							// Engagement goes to the nearest type 9 horizontally; each signed
							// product is an absolute distance. Example: current enemy at 150, this
							// one at 120, player at 100 gives 50 > 20, so this one takes over. An
							// alert enemy also claims the engagement when nobody holds it.
							if (engagedEnemy == null && mode != 0 && mode != 2 || engagedEnemy != null && engagedEnemy.type == 9 && (engagedEnemy.x > GameCanvas.player.x ? -1
									: 1) * (GameCanvas.player.x - engagedEnemy.x) > (x > GameCanvas.player.x ? -1 : 1) * (GameCanvas.player.x - x)) {
								engagedEnemy = this;
							}
							// The engagement is let go when the player is at least two tile rows
							// lower, or when the enemy is back in mode 0.
							if (engagedEnemy == this && (GameCanvas.player.y / 10 > y / 10 + 1 || mode == 0)) {
								engagedEnemy = null;
								GameCanvas.actionTimer = 0;
							}
							break;
						}
						default:
							break;
					}
					break;
				}
				// A type 9 outside its active range stands still.
				velY = 0;
				velX = 0;
				break;
			case 11:
				updateRope();
				break;
			case 12:
				if (isVisible()) {
					updateOverlay();
				}
				break;
			case 13:
				updateProjectile();
				break;
			case 17:
				if (isVisible()) {
					updateGrabPoint();
				}
				break;
			case 21:
				updateBoss();
				break;
			case 22:
				updateCameraZone();
				break;
			case 26:
				updateSpringboard();
				break;
			case 49: {
				int tile;
				// The thrown item is removed on any non-empty tile (with sound 12) or while an
				// animation runs. It is also removed once it leaves view or a hit clears
				// GameCanvas.thrownItem.
				if ((tile = GameCanvas.tileAt(x / 10, y / 10)) != 0 || GameCanvas.isAnimating()) {
					if (tile != 0) {
						GameCanvas.playSound(12);
					}
					GameCanvas.removeActor(this);
					GameCanvas.thrownItem = null;
				}
				if (isVisible() && GameCanvas.thrownItem != null) {
					break;
				}
				GameCanvas.removeActor(this);
				GameCanvas.thrownItem = null;
				break;
			}
			default:
				break;
		}
		// Rebuild the rectangles if the state changed, then copy facingLeft into flag bit 0 for
		// drawing.
		if (boundsDirty) {
			updateBounds();
		}
		if (facingLeft) {
			flags |= 1;
			return;
		}
		flags &= ~1;
	}

	/**
	 * Player states treated as airborne by enemy hits (which turn event 4 into 18), by grab points
	 * and by rope catches.
	 */
	private static boolean isAirborneState(int checkedState) {
		switch (checkedState) {
			case 18:
			case 19:
			case 21:
			case 22:
			case 24:
			case 25:
			case 26:
			case 27:
			case 39:
			case 40:
			case 47:
			case 131:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Player logic, run after update() has moved the position: global checks, tile collision, a
	 * state switch that routes through labelled blocks, then a closing block of hazard, attack,
	 * jump, climb and slide actions that act on the permission flags set along the way.
	 */
	private void updatePlayer() {
		// On level 0, while engaged with a full-health type 9 whose skin >> 1 is 1 and with flag 2
		// clear, text 19 shows and an effect 108 sits 30 pixels above the player, following the
		// player's x.
		if (GameCanvas.currentLevel == 0 && engagedEnemy != null && engagedEnemy.type == 9 && engagedEnemy.skin >> 1 == 1 && engagedEnemy.health == ENEMY_HEALTH[GameCanvas.difficulty] && GameCanvas.isFlagClear(2)) {
			GameCanvas.showText(19, 2);
			GameCanvas.player.spawnEffectAt(108, GameCanvas.player.x, GameCanvas.player.bounds[1] - 30);
		}
		if (effect != null && effect.state == 108) {
			effect.x = x;
		}
		if (state == 174 && (GameCanvas.isKeyPressed(33024) || GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(8))) {
			GameCanvas.clearKeys();
		}
		GameCanvas.debugMode = false;
		if (damageCooldown > 0) {
			damageCooldown--;
		}
		// Out of health: on the ground the player plays state 54, which ends in mode 12; in the
		// air the game switches to mode 12 at once.
		if (playerStats[1] <= 0) {
			if (onGround) {
				setState(54);
			} else {
				GameCanvas.setMode(12);
				GameCanvas.frameCounter = 0;
			}
		}
		// Mode bit 0x10 (outside state 54) or bit 0x80 suspends the player logic but keeps the box
		// current.
		if ((mode & 0x10) != 0 && state != 54 || (mode & 0x80) != 0) {
			onGround = false;
			updateBounds();
			return;
		}
		// Terminal fall speed is 3413, about 13.3 pixels per update; fallFrames counts the updates
		// spent at the cap.
		if (velY > 3413) {
			velY = 3413;
			fallFrames++;
		} else {
			fallFrames = 0;
		}
		// While actionTimer runs, any mode above 1 becomes 1; once it stops, modes 0 and 1 become
		// 2.
		if (GameCanvas.actionTimer > 0) {
			if (mode > 1) {
				mode = 1;
			}
		} else if (mode <= 1) {
			mode = 2;
		}
		// Wall push-out and the ground snap run only for states up to 47; higher states such as
		// hangs, climbs and scripted moves only get probed.
		collideTiles(state <= 47);
		checkClimb = false;
		canJump = false;
		canHopLeft = false;
		canHopRight = false;
		canAttack = false;
		canGrabLedge = false;
		canDrop = false;
		canBufferJump = false;
		checkSpecialTile = false;
		// Routing by exit: break jumping leads to the jump buffer and then airborne physics; break
		// airborne to airborne physics alone; break hanging to the vertical hang control; break
		// standCheck to the low-ceiling check and then input; break grounded straight to input;
		// break handled to the closing block. A plain break leaves the switch into the wall-hold
		// input just after it.
		handled: {
			grounded: {
				standCheck: {
					hanging: {
						airborne: {
							jumping: {
								switch (state) {
									case 0:
										// Standing: check for a low ceiling, then handle input.
										break standCheck;
									case 1:
									case 4:
									case 14:
									case 28:
									case 87:
									case 141:
										// These states go straight to input handling.
										break grounded;
									case 5:
										// State 5 turns into 170 at its end; both use the vertical
										// hang control.
										if (isAnimationDone()) {
											setState(170);
										}
										break hanging;
									case 6:
									case 7:
										// Mechanism transport, with the camera following. At the
										// end of state 6 the player reappears at the bottom centre
										// of the linked actor's box, facing by bit 0 of its
										// rangeLeft, and continues in state 7. When
										// linked.rangeRight is 1, this waits for the letterbox to
										// reach its target and then resets the camera and the
										// letterbox. Without a link the player goes to state 149.
										GameCanvas.updateCamera(GameCanvas.followMask);
										if (isAnimationDone()) {
											flags |= 0x40;
											if (state == 6) {
												if (linked != null) {
													if (linked.rangeRight != 1 || GameCanvas.letterboxTarget == GameCanvas.letterboxHeight) {
														facingLeft = (linked.rangeLeft & 1) != 0;
														x = linked.bounds[0] + linked.bounds[2] >> 1;
														y = linked.bounds[3];
														updateBounds();
														if (linked.rangeRight == 1) {
															GameCanvas.updateCamera(GameCanvas.resetMask);
															GameCanvas.letterboxTarget = 0;
														}
														setState(7);
														attachTo(null);
													}
												} else {
													setState(149);
												}
											} else {
												setState(0);
											}
											velX = 0;
										}
										break handled;
									case 8:
										// Landing recovery: a jump or forward press goes to 24;
										// key group 94324 hands over to input; a downhill slope in
										// front starts a slide; at the end the player stands, or
										// crouches in 87 under a tile above 12.
										ropePartner = null;
										velX = 0;
										velY = 0;
										accelY = 0;
										if ((canJump || canBufferJump || canHopRight || canHopLeft) && (GameCanvas.isKeyPressed(16388) || facingLeft && GameCanvas.isKeyPressed(2) || !facingLeft && GameCanvas.isKeyPressed(8))) {
											setState(24);
											effect = null;
										}
										if (GameCanvas.isKeyHeld(94324)) {
											effect = null;
											handleInput();
											break handled;
										}
										if (isAnimationDone()) {
											effect = null;
											setState(tileHead > 12 ? 87 : 0);
											break handled;
										}
										if (!facingLeft && (tileFeet == 14 || tileFeet == 15) || facingLeft && (tileFeet == 17 || tileFeet == 16)) {
											startSlide();
										}
										break handled;
									case 9:
										accelY = 0;
										velY = 0;
										velX = 0;
										// Stunned: frozen while key 16388 is held; otherwise input
										// is read on each update.
										if (!GameCanvas.isKeyHeld(16388)) {
											handleInput();
											flags &= ~0x40;
										}
										if (isAnimationDone()) {
											flags |= 0x40;
											clearEffect();
										}
										break handled;
									case 11:
										accelY = 0;
										velY = 0;
										velX = 0;
										velX = facingLeft ? 1024 : -1024;
										if (isAnimationDone()) {
											flags |= 0x40;
											if (!handleInput()) {
												idle();
											}
										}
										break handled;
									case 12:
									case 13:
									case 89:
										// Hurt: horizontal speed halves on each update (2048,
										// 1024, 512 and so on) and stops at a wall of 19 or more
										// on the side opposite the facing; with no ground
										// underneath the player falls.
										velX /= 2;
										velY = 0;
										accelY = 0;
										if (effect != null && effect.type == 12 && effect.state != 108) {
											clearEffect();
										} else if (effect != null && effect.state != 108) {
											effect.facingLeft = facingLeft;
											effect.x = x;
											effect.y = y;
										}
										if (!onGround) {
											startFall(0);
										}
										if ((facingLeft ? wallRight : wallLeft) >= 19) {
											velX = 0;
										}
										if (isAnimationDone()) {
											if (effect != null && effect.state != 108) {
												clearEffect();
											}
											if (GameCanvas.player.state != 89) {
												handleInput();
											} else {
												setState(87);
											}
										}
										break handled;
									case 15:
										// Running into a wall of 19 or more: a wall one or two
										// tiles high stops the run. A taller wall, after 2 running
										// updates with the whole next column solid, first tries a
										// ledge grab and otherwise starts the wall run 37 at 8
										// pixels per update upward.
										runFrames++;
										if (velX != 0) {
											int wallHeight = facingLeft ? wallLeftHeight : wallRightHeight;
											if ((facingLeft ? wallLeft : wallRight) >= 19) {
												if (wallHeight == 1) {
													velX = 0;
													velY = 0;
													setState(0);
													break handled;
												}
												if (wallHeight == 2) {
													velX = 0;
													velY = 0;
													setState(0);
													break handled;
												}
												if (runFrames > 2 && isWallColumnAhead()) {
													if (tryLedgeGrab()) {
														accelY = 0;
														velY = 0;
														velX = 0;
														break handled;
													}
													setState(37);
													velX = 0;
													velY = -2048;
													break handled;
												}
											}
										}
										break standCheck;
									case 18:
									case 25:
									case 40:
										// The listed jump states drop buffered key presses unless
										// key 1024 is pressed.
										if (!GameCanvas.isKeyPressed(1024)) {
											GameCanvas.clearKeys();
										}
										break jumping;
									case 19:
									case 39:
									case 47:
										// Falling: a solid tile at or under the feet, tile 7, or
										// tile 3 (which hangs) makes the player land. prevState 66
										// means the player just let go of a ledge, so ledge grabs
										// stay off. Otherwise gravity 1024 continues, and state 47
										// settles into 39 after its animation.
										if (prevState == 120) {
											GameCanvas.cameraY = GameCanvas.player.y - 32;
										}
										canBufferJump = true;
										checkClimb = true;
										if (prevState == 66) {
											canGrabLedge = false;
										} else {
											canGrabLedge = true;
										}
										checkSpecialTile = true;
										if (prevState != 144 && tileFeet >= 12 && tileAboveFeet >= 12 && tileAboveFeet != 23 || tileFeet >= 12 || tileBelowFeet >= 12
												|| tileFeet == 7 || tileFeet == 3 || tileBelowFeet == 3) {
											land(tileFeet == 3 || tileBelowFeet == 3);
											break handled;
										}
										accelY = 1024;
										if (state != 39 && isAnimationDone()) {
											setState(39);
										}
										break handled;
									case 20:
										// Wind-ups: state 20 launches into 21 at 5 pixels per
										// update forward and 8 up. State 23 does the same into 24,
										// but straight up when GameCanvas.upTrigger is set.
										velY = 0;
										velX = 0;
										if (isAnimationDone()) {
											setState(21);
											velX = facingLeft ? -1280 : 1280;
											velY = -2048;
										}
										break handled;
									case 21:
									case 22:
									case 24:
										break jumping;
									case 23:
										velY = 0;
										velX = 0;
										if (isAnimationDone()) {
											setState(24);
											if (GameCanvas.upTrigger) {
												velX = 0;
											} else {
												velX = facingLeft ? -1280 : 1280;
											}
											velY = -2048;
										}
										break handled;
									case 26:
									case 27:
									case 131:
										break airborne;
									case 29:
										// A slide continues only on tiles 12 to 17; anywhere else
										// the player falls.
										canJump = true;
										if (tileFeet != 13 && tileFeet != 12 && tileFeet != 14 && tileFeet != 15 && tileFeet != 16 && tileFeet != 17) {
											setState(47);
										}
										break handled;
									case 31:
										if (linked == null) {
											startFall(0);
										}
										break handled;
									case 32:
										// In state 32 the down key group lets go, keeping the
										// current vertical speed; state 33 settles into 32.
										if (GameCanvas.isKeyPressed(33024)) {
											startFall(velY);
										}
										break handled;
									case 33:
										setState(32);
										velY = 0;
										if (isAnimationDone()) {
											flags |= 0x40;
										}
										break handled;
									case 34:
									case 36:
									case 177:
										// These states fall if the ground vanishes. State 34 moves
										// forward at 3072 (12 pixels per update) and is stopped
										// and re-centred at a wall. At the end the player stands,
										// or crouches in 87 when it came from 87 or is under a
										// tile above 12.
										if (!onGround) {
											canJump = false;
											startFall(0);
											break handled;
										}
										if (state == 34) {
											velX = facingLeft ? -3072 : 3072;
										}
										if (isWallAhead() && velX != 0) {
											velX = 0;
											setStateAligned(state, 4);
										}
										if (isAnimationDone()) {
											velX = 0;
											setState(prevState == 87 ? 87 : 0);
											if (state == 0) {
												probeGround();
												if (tileHead > 12) {
													setState(87);
												}
											}
										}
										break handled;
									case 35:
									case 83:
									case 84:
										if (linked == null) {
											handleInput();
										}
										canJump = true;
										break handled;
									case 37:
										checkClimb = true;
										// Running up a wall with weaker gravity (341). While the
										// key toward the wall is held and the player is still
										// rising, the end of the animation looks two rows up for a
										// ledge and grabs it. Releasing the key or topping out
										// drops into the wall slide 38 at 4 pixels per update.
										accelY = 341;
										if ((facingLeft ? GameCanvas.isKeyHeld(4112) : GameCanvas.isKeyHeld(8256)) && velY < 0) {
											canGrabLedge = true;
											if (isAnimationDone()) {
												boolean ledgeFound = false;
												int row = (bounds[1] + 6) / 10;
												int col;
												int innerCol;
												if (facingLeft) {
													innerCol = (col = (bounds[0] - 2) / 10) + 1;
												} else {
													innerCol = (col = (bounds[2] + 2) / 10) - 1;
												}
												for (int k = 0; k < 2; k++) {
													row -= k;
													if (GameCanvas.tileAt(col, row) >= 19 && GameCanvas.tileAt(col, row - 1) <= 0 && GameCanvas.tileAt(innerCol, row) <= 0
															&& GameCanvas.tileAt(innerCol, row - 1) <= 0) {
														ledgeFound = true;
														break;
													}
												}
												if (ledgeFound && tryLedgeGrab()) {
													accelY = 0;
													velY = 0;
													velX = 0;
												}
											}
											break handled;
										}
										canGrabLedge = false;
										velX = 0;
										velY = 1024;
										setStateAligned(38, 36);
										break handled;
									case 38:
										// Wall slide: jump or the keys away from the wall start
										// the wall jump 120. The player falls when the wall beside
										// it is not tile 20, stands on tile 7 and reads input on a
										// tile of 19 or more.
										if (GameCanvas.isKeyHeld(16388) || facingLeft && GameCanvas.isKeyHeld(8264) || !facingLeft && GameCanvas.isKeyHeld(4114)) {
											setState(120);
										}
										if ((facingLeft ? wallLeft : wallRight) != 20) {
											startFall(0);
										}
										if (tileFeet == 7) {
											y -= velY >> 8;
											velY = 0;
											setState(0);
										}
										if (tileFeet >= 19) {
											handleInput();
										}
										break handled;
									case 48:
									case 49:
									case 51:
									case 52:
									case 79:
									case 80:
										if (isAnimationDone()) {
											// Wall hold endings: state 48 turns round. State 52
											// pushes off: the player turns away, moves at 1365
											// with a small lift of 341 and enters 47, or 24 with
											// key 10, snapping x to an edge of the new box chosen
											// (0x800 or 0x1000) from the facing before the turn.
											if (state == 48) {
												facingLeft = !facingLeft;
												GameCanvas.clearKeys();
												break;
											}
											if (state != 52) {
												break;
											}
											int align = facingLeft ? 2048 : 4096;
											facingLeft = !facingLeft;
											x = facingLeft ? bounds[0] : bounds[2];
											velX = facingLeft ? -1365 : 1365;
											velY = -341;
											if (!GameCanvas.isKeyHeld(10) && !GameCanvas.isKeyPressed(10)) {
												setStateAligned(47, align);
											} else {
												setStateAligned(24, align);
											}
										}
										break handled;
									case 50:
									case 78:
										break;
									case 54:
										// Death: health is forced to 0 on frame 1, movement fades,
										// and mode 12 follows the animation. This returns before
										// the hazard and action checks.
										if (frame == 1 && frameTick == 0) {
											playerStats[1] = 0;
											effect = null;
											GameCanvas.hudDirty = true;
										}
										velX >>= 2;
										velY = 0;
										accelY = 0;
										if (isAnimationDone()) {
											GameCanvas.setMode(12);
											GameCanvas.frameCounter = 0;
										}
										return;
									case 55:
									case 56:
									case 57:
										// Climbing: the side keys hop off (hops need level 3 or
										// later) unless a wall blocks, and when the side or feet
										// tiles are 7, 9 or 10 they move the player off sideways
										// in state 243 at 682 instead. Up climbs at 682 (1023 from
										// level 4), or climbs out into 59 once the head is no
										// longer on tile 9. Down climbs, drops off where tile 9
										// ends, or steps off when standing. With no key, x is
										// centred in its column in state 57.
										velX = 0;
										velY = 0;
										if (GameCanvas.isKeyHeld(4112) && wallLeft < 12) {
											if (wallLeft != 9 && wallLeft != 7 && tileFeetLeft != 10 && tileFeet != 10) {
												if (GameCanvas.currentLevel >= 3) {
													canHopLeft = true;
												}
												break handled;
											}
											setState(243);
											velX = -682;
											break handled;
										}
										if (GameCanvas.isKeyHeld(2) && wallLeft < 12) {
											facingLeft = true;
											if (GameCanvas.currentLevel >= 3) {
												canHopLeft = true;
											}
											break handled;
										}
										if (GameCanvas.isKeyHeld(8) && wallRight < 12) {
											facingLeft = false;
											if (GameCanvas.currentLevel >= 3) {
												canHopRight = true;
											}
											break handled;
										}
										if (GameCanvas.isKeyHeld(8256) && wallRight < 12) {
											if (wallRight != 9 && wallRight != 7 && tileFeetRight != 10 && tileFeet != 10) {
												if (GameCanvas.currentLevel >= 3) {
													canHopRight = true;
												}
												break handled;
											}
											setState(243);
											velX = 682;
											break handled;
										}
										if (GameCanvas.isKeyHeld(16388)) {
											if (tileHead != 9) {
												setStateAligned(59, 513);
												break handled;
											}
											if (GameCanvas.currentLevel >= 4) {
												setStateAligned(55, 8);
												velY = -1023;
												break handled;
											}
											facingLeft = !facingLeft;
											setState(55);
											velY = -682;
											break handled;
										}
										if (GameCanvas.isKeyHeld(33024)) {
											if (onGround) {
												setStateAligned(0, 16393);
												GameCanvas.clearKeys();
												break handled;
											}
											if (tileFeet != 9) {
												startFall(1706);
												y -= 6;
												break handled;
											}
											if (GameCanvas.currentLevel >= 4) {
												setStateAligned(56, 8);
												velY = 1023;
												break handled;
											}
											setState(56);
											velY = 682;
											break handled;
										}
										setStateAligned(57, 8);
										break handled;
									case 60:
										if (isAnimationDone()) {
											setState(64);
										}
										break handled;
									case 144:
										velY = 0;
										velX = 0;
										if (isAnimationDone()) {
											// State 144 lands the player at its box bottom in 47,
											// then falls through into the handling of state 61.
											y = bounds[3];
											setState(47);
										}
									case 61:
										velY = 0;
										velX = 0;
										if (isAnimationDone()) {
											setState(71);
										}
										break handled;
									case 62:
										velY = 0;
										velX = 0;
										if (isAnimationDone()) {
											// State 62 repeats through 71 while key group 127999
											// is held, and otherwise goes to 64.
											if (GameCanvas.isKeyHeld(127999)) {
												setState(71);
											} else {
												setState(64);
											}
										}
										break handled;
									case 64:
										if (GameCanvas.isKeyPressed(4112)) {
											facingLeft = true;
										}
										if (GameCanvas.isKeyPressed(8256)) {
											facingLeft = false;
										}
										if (!GameCanvas.isKeyPressed(65568) && !GameCanvas.isKeyHeld(65568) && !GameCanvas.isKeyPressed(4112) && !GameCanvas.isKeyPressed(8256)) {
											break handled;
										}
										setState(62);
										break handled;
									case 65:
										// Ledge hang: unless the player came from state 68, it
										// climbs up (67) at once; coming from 68 it waits for up
										// or the facing key. canDrop lets the down key let go.
										if (prevState != 68 || GameCanvas.isKeyHeld(16388) || facingLeft && GameCanvas.isKeyHeld(4114) || !facingLeft && GameCanvas.isKeyHeld(8264)) {
											setState(67);
										}
										canDrop = true;
										break handled;
									case 66:
										// Timed hold: timer 40 counts down while the tile at hand
										// height 6 pixels ahead is solid, and up climbs. Running
										// out of time, or losing the tile, moves the player 15
										// pixels back into a fall.
										if (--timer != 0 && GameCanvas.tileAt((x + (facingLeft ? -6 : 6)) / 10, (y + 6) / 10) >= 12) {
											if (GameCanvas.isKeyHeld(16388)) {
												clearEffect();
												setState(67);
											}
											break handled;
										}
										if (!GameCanvas.player.facingLeft) {
											GameCanvas.player.x -= 15;
										} else {
											GameCanvas.player.x += 15;
										}
										GameCanvas.player.startFall(0);
										clearEffect();
										break handled;
									case 67:
										if (isAnimationDone()) {
											clearEffect();
											// Climb finish: the player moves 6 pixels onto the
											// ledge, then stands (or crouches in 87 under a tile
											// above 12), centred in its column on the old box.
											x += facingLeft ? -6 : 6;
											setStateAligned(tileHead > 12 ? 87 : 0, 9);
										}
										break handled;
									case 68:
										if (isAnimationDone()) {
											setState(65);
										}
										break handled;
									case 69:
										// Held by a prop: the camera targets the player, 32 pixels
										// above and offset toward the facing side.
										GameCanvas.cameraTargetY = GameCanvas.player.y - 32;
										GameCanvas.cameraTargetX = GameCanvas.player.x + (facingLeft ? -32 : -64);
										if (GameCanvas.cameraX < 0) {
											GameCanvas.cameraX = 0;
										}
										break handled;
									case 71:
										// Waits for the jump key or the facing key to be released,
										// then leaps 20 pixels forward at 12 pixels per update and
										// 10 up.
										if (!GameCanvas.isKeyReleased(16388) && !GameCanvas.isKeyReleased(facingLeft ? 2 : 8)) {
											break handled;
										}
										x += facingLeft ? -20 : 20;
										velX = facingLeft ? -3072 : 3072;
										velY = -2560;
										setState(22);
										GameCanvas.clearKeys();
										break handled;
									case 73:
										if (isAnimationDone()) {
											setStateAligned(47, 32);
										}
										break handled;
									case 74:
									case 75:
									case 76:
										// Attack combo: checkCombo queues the next hit, and a wall
										// on the facing side stops forward motion. At the end the
										// queued state starts, or input resumes.
										canAttack = false;
										checkCombo();
										if ((GameCanvas.player.facingLeft ? wallLeft : wallRight) != 0) {
											velX = 0;
										}
										if (isAnimationDone()) {
											if (queuedState != -1) {
												setState(queuedState);
												queuedState = -1;
											} else {
												handleInput();
											}
										}
										break handled;
									case 81:
									case 102:
									case 103:
									case 104:
									case 105:
									case 106:
									case 137:
									case 155:
										break handled;
									case 85:
										canJump = true;
										break handled;
									case 86:
									case 88:
										if (isAnimationDone()) {
											if (state == 86) {
												setState(87);
											} else {
												setState(1);
											}
										}
										break handled;
									case 90:
										if (isAnimationDone()) {
											setState(prevState);
										}
										break handled;
									case 94:
									case 96:
									case 97:
										// Riding a mechanism in state 114: the direction keys
										// turn, jump sets highJump, and any of them launches state
										// 24, while down drops off. Losing contact with the
										// mechanism makes the player fall.
										if (linked != null && intersects(GameCanvas.player.bounds, linked.bounds)) {
											if (state == 94 && linked.type == 4 && linked.state == 114) {
												velY = 0;
												velX = 0;
												if (GameCanvas.isKeyPressed(2)) {
													facingLeft = true;
												}
												if (GameCanvas.isKeyPressed(8)) {
													facingLeft = false;
												}
												if (GameCanvas.isKeyPressed(16388)) {
													highJump = true;
												}
												if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(8)) {
													setState(24);
												}
												if (GameCanvas.isKeyPressed(33024)) {
													startFall(1706);
												}
											}
											break handled;
										}
										linked = null;
										startFall(0);
										break handled;
									case 95:
										// Pushing off the linked actor: at the end the player
										// jumps the other way at 6.5 pixels per update and 8.5 up
										// (no lift under tile 20), and the linked actor switches
										// to state 21.
										accelY = 0;
										velY = 0;
										velX = 0;
										if (linked == null) {
											startFall(0);
										}
										if (isAnimationDone()) {
											facingLeft = !facingLeft;
											velX = facingLeft ? -1664 : 1664;
											velY = tileHead == 20 ? 0 : -2176;
											setStateAligned(40, 36);
											linked.setState(21);
											attachTo(null);
										}
										break handled;
									case 107:
										if (isAnimationDone()) {
											setState(102);
										}
										break handled;
									case 108:
										if (isAnimationDone()) {
											x += facingLeft ? -16 : 16;
											setState(47);
										}
										break handled;
									case 109:
										velY = 0;
										if (GameCanvas.isKeyPressed(65568)) {
											setState(110);
										}
										break handled;
									case 110:
										velY = 0;
										if (isAnimationDone()) {
											setState(109);
										}
										break handled;
									case 111:
										accelY = 0;
										velY = 0;
										velX = 0;
										if (isAnimationDone()) {
											setState(112);
										}
										break handled;
									case 112:
										velX = facingLeft ? -853 : 853;
										velY = 0;
										accelY = 0;
										if (isAnimationDone()) {
											x += facingLeft ? -30 : 30;
											y += 48;
											setState(47);
										}
										break handled;
									case 117:
										// Captured: after 50 updates the player escapes, falls and
										// moves 10 pixels to whichever side has no tile 20 two or
										// three columns away. Up to update 37, an effect 8 floats
										// 20 pixels above the box.
										if (++grabTicks > 50) {
											clearEffect();
											escaped = true;
											grabTicks = 0;
											startFall(0);
											if (GameCanvas.tileAt(x / 10 - 2, y / 10 - 1) != 20
													&& GameCanvas.tileAt(x / 10 - 3, y / 10 - 1) != 20) {
												x -= 10;
												facingLeft = false;
											} else if (GameCanvas.tileAt(x / 10 + 2, y / 10 - 1) != 20
													&& GameCanvas.tileAt(x / 10 + 3, y / 10 - 1) != 20) {
												x += 10;
												facingLeft = true;
											}
										} else if (grabTicks == 37) {
											clearEffect();
										} else if (grabTicks <= 37 && isAnimationDone()) {
											if (effect != null && effect.state != 8) {
												clearEffect();
											}
											spawnEffectAt(8, x, bounds[1] - 20);
										}
										velY = 0;
										velX = 0;
										if (isAnimationDone()) {
											flags |= 0x40;
										}
										break handled;
									case 118:
										velY = 0;
										if (isAnimationDone()) {
											GameCanvas.clearKeys();
											// After being thrown, the player launches into 25 when
											// the enemy was spawnVariant 3, and otherwise falls.
											if (launchAfterThrow) {
												setState(25);
												launchAfterThrow = false;
											} else {
												startFall(0);
											}
										}
										break handled;
									case 119:
										if (isAnimationDone()) {
											if (pendingReward != -1) {
												if (GameCanvas.setTextRange(0, 0, pendingReward, -1)) {
													GameCanvas.setMode(21);
												}
												pendingReward = -1;
											}
											setState(0);
										}
										break handled;
									case 120:
									case 148:
										// Wall jump with the camera held 32 pixels above the
										// player. At the end the player flips and leaves at 1664
										// with 2176 upward, or just falls when the head tile is
										// 20.
										GameCanvas.cameraY = GameCanvas.player.y - 32;
										accelY = 0;
										velY = 0;
										velX = 0;
										if (isAnimationDone()) {
											facingLeft = !facingLeft;
											velX = facingLeft ? -1664 : 1664;
											velY = tileHead == 20 ? 0 : -2176;
											if (velY == 0) {
												startFall(0);
											} else {
												setStateAligned(40, 36);
											}
										}
										break handled;
									case 124:
										accelY = 1024;
									case 122:
									case 123:
									case 125:
									case 130:
									case 156:
										// Homing jump at a linked actor: on the first tick of
										// frame 1, the velocity is set to reach, in 8 updates, the
										// spot the target will occupy after 9. Example: a target
										// standing still 80 pixels ahead (20480) gives 2560, which
										// is 10 pixels per update. At the end the player detaches
										// and bounces off in state 131.
										if (frame == 1 && frameTick == 0) {
											if (linked.effect != null) {
												linked.clearEffect();
											}
											velX = (linked.fixedX + linked.velX * 9 - fixedX) / 8;
											velY = (linked.fixedY + linked.velY * 9 - fixedY) / 8;
										}
										if (isAnimationDone()) {
											engagedEnemy = null;
											attachTo(null);
											setState(131);
											velX = facingLeft ? -2560 : 2560;
											velY = -2048;
										}
										break handled;
									case 134:
									case 135:
										velY = 0;
										velX = 0;
										if (isAnimationDone()) {
											flags |= 0x40;
										}
										break handled;
									case 136:
										if (isAnimationDone()) {
											flags |= 0x40;
										}
										break handled;
									case 143:
										velY = 0;
										velX = 0;
										if (isAnimationDone()) {
											if (linked != null) {
												linked.layer = layer - 1;
											}
											setState(144);
										}
										break handled;
									case 149:
										layer = 99;
										if (GameCanvas.isKeyHeld(33024)) {
											setState(150);
										}
										break handled;
									case 150:
										if (isAnimationDone()) {
											setState(0);
										}
										break handled;
									case 151:
										// Hanging on tile 3: while timer (18) lasts, the direction
										// keys shimmy (152) and jump leaps (20). Afterwards, or
										// once off tile 3, the player falls, starting 11 pixels
										// lower.
										if (onGround) {
											handleInput();
											break handled;
										}
										if (timer-- > 0 && tileFeet == 3) {
											if (GameCanvas.isKeyHeld(4112)) {
												facingLeft = true;
												setState(152);
												break handled;
											}
											if (GameCanvas.isKeyHeld(8256)) {
												facingLeft = false;
												setState(152);
												break handled;
											}
											if (!GameCanvas.isKeyPressed(16388) && (!facingLeft || !GameCanvas.isKeyPressed(2)) && (facingLeft || !GameCanvas.isKeyPressed(8))) {
												break handled;
											}
											setState(20);
											break handled;
										}
										startFall(0);
										y += 11;
										break handled;
									case 152:
										// Shimmying at 1706 (about 6.7 pixels per update), stopped
										// by walls; when its animation ends the player hangs again
										// with a fresh timer.
										velX = facingLeft ? -1706 : 1706;
										if (wallLeft >= 12 && velX < 0) {
											velX = 0;
										}
										if (wallRight >= 12 && velX > 0) {
											velX = 0;
										}
										if (onGround) {
											handleInput();
											break handled;
										}
										if (tileFeet != 3) {
											startFall(0);
											break handled;
										}
										if (!GameCanvas.isKeyPressed(16388) && (!facingLeft || !GameCanvas.isKeyPressed(2)) && (facingLeft || !GameCanvas.isKeyPressed(8))) {
											if (GameCanvas.isKeyHeld(4112)) {
												facingLeft = true;
												setState(152);
											} else if (GameCanvas.isKeyHeld(8256)) {
												facingLeft = false;
												setState(152);
											}
											if (isAnimationDone()) {
												accelY = 0;
												velY = 0;
												velX = 0;
												timer = 18;
												setState(151);
											}
											break handled;
										}
										setState(20);
										break handled;
									case 157:
										accelY = 0;
										velY = 0;
										velX = 0;
									case 158:
									case 159:
										if (isAnimationDone()) {
											handleInput();
										}
										break handled;
									case 163:
									case 164:
									case 165:
										if (isAnimationDone()) {
											// Climbs up 1 to 3 tiles by state (163 moves 10
											// pixels, 165 moves 30), then stands at the old box's
											// left edge.
											y -= (state - 163 + 1) * 10;
											x = bounds[0];
											setState(0);
										}
										break handled;
									case 170:
										break hanging;
									case 193:
										clearEffect();
										if (isAnimationDone()) {
											velX = 0;
											velY = 0;
											setState(209);
										}
										break handled;
									case 208:
										// Crawling through a gap: the wall on the facing side must
										// be tile 7 or 9, or the crawl stops. Jump exits upward
										// (59), down drops by the box height, and left or right
										// crawl at 341.
										if (facingLeft && wallLeft != 7 && wallLeft != 9 || !facingLeft && wallRight != 7 && wallRight != 9) {
											velX = 0;
											setState(209);
											break handled;
										}
										if (GameCanvas.isKeyPressed(16388)) {
											setState(59);
											break handled;
										}
										if (GameCanvas.isKeyPressed(33024)) {
											y += bounds[3] - bounds[1];
											startFall(0);
											break handled;
										}
										if (GameCanvas.isKeyHeld(4112)) {
											facingLeft = true;
											velX = -341;
											break handled;
										}
										if (GameCanvas.isKeyHeld(8256)) {
											facingLeft = false;
											velX = 341;
											break handled;
										}
										if (isAnimationDone()) {
											setState(209);
											velX = 0;
										}
										break handled;
									case 209:
										if (isAnimationDone()) {
											flags |= 0x40;
											if (GameCanvas.isKeyPressed(16388)) {
												setState(59);
											} else if (GameCanvas.isKeyHeld(33024)) {
												if (tileFeet == 9) {
													y += bounds[3] - bounds[1] + 10;
													setState(56);
													velY = 682;
												} else {
													y += bounds[3] - bounds[1];
													startFall(0);
												}
											} else if (GameCanvas.isKeyHeld(4112)) {
												facingLeft = true;
												setState(208);
												velX = -341;
											} else if (GameCanvas.isKeyHeld(8256)) {
												facingLeft = false;
												setState(208);
												velX = 341;
											}
											if ((GameCanvas.isKeyHeld(4112) || GameCanvas.isKeyHeld(8256))
													&& (facingLeft && wallLeft != 7 && wallLeft != 9 || !facingLeft && wallRight != 7 && wallRight != 9)) {
												velX = 0;
												setState(209);
											}
										}
										break handled;
									case 230:
									case 232:
										if (isAnimationDone()) {
											// Ends in the hang state 170, 64 pixels lower, with
											// anchorY marking where the line drawn in render
											// starts.
											setState(170);
											y += 64;
											anchorY = y;
										}
										break handled;
									case 247:
										// Pulled down at 1706 until the animation ends, then
										// falls.
										velY = 1706;
										if (isAnimationDone()) {
											velY = 0;
											startFall(0);
										}
										break handled;
									default:
										// Other states: state 133 steps 5 pixels at its end, and
										// state 174 leaves into 25 on a jump or direction press.
										// Otherwise input runs after the animation, and the player
										// falls when input fails, except in states 174 and 99.
										if (state == 133 && isAnimationDone()) {
											x += facingLeft ? -5 : 5;
										}
										if (isAnimationDone()) {
											if (state == 174 && (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(2))) {
												setState(25);
											} else if (!handleInput() && state != 174 && state != 99) {
												startFall(0);
											}
										}
										break handled;
								}
								// Wall-hold input, reached through a plain break: key group 12378
								// keeps holding (52 when also pushing away, 48 otherwise); down
								// lets go, stepping off and turning when grounded; attack goes to
								// 79; no key gives 50.
								if (GameCanvas.isKeyHeld(12378)) {
									velY = 0;
									if (!facingLeft && GameCanvas.isKeyHeld(4114) || facingLeft && GameCanvas.isKeyHeld(8264)) {
										setState(52);
										break handled;
									}
									setState(48);
									break handled;
								}
								if (GameCanvas.isKeyHeld(33024)) {
									if (onGround) {
										setStateAligned(0, 8193);
										facingLeft = !facingLeft;
										velY = 0;
										GameCanvas.clearKeys();
										break handled;
									}
									startFall(1706);
									break handled;
								}
								if (GameCanvas.isKeyPressed(65568)) {
									setState(79);
									velY = 0;
									break handled;
								}
								setState(50);
								velY = 0;
								break handled;
							}
							// Jump states also buffer the next jump press.
							canBufferJump = true;
						}
						// Airborne physics shared by the jump and air states.
						checkClimb = true;
						canGrabLedge = true;
						checkSpecialTile = true;
						accelY = 1024;
						// The launch speed is set once, on the first tick of frame 1. For the
						// default state 24 it is 1280 forward and 2048 up. With gravity renewed at
						// 1024 on each update, the rise goes 8, 4 and 0 pixels, a 12-pixel apex
						// before the fall.
						if (frame == 1 && frameTick == 0 && state != 22) {
							if (state == 27) {
								velX = facingLeft ? 640 : -640;
							} else if (state == 18) {
								velX = facingLeft ? -2432 : 2432;
							} else if (state == 40) {
								velX = facingLeft ? -1664 : 1664;
							} else {
								if (state == 26) {
									velX = 0;
								} else if (GameCanvas.upTrigger) {
									GameCanvas.upTrigger = false;
									velX = 0;
								} else {
									velX = facingLeft ? -1280 : 1280;
								}
							}
							if (state == 40) {
								velY = -2176;
							} else if (state == 18) {
								velY = -3840;
							} else {
								velY = -2048;
							}
							// Launching from a state-114 mechanism is stronger (1536 across, 2304
							// up), or goes straight up at 2688 after a highJump press.
							if (linked != null && state == 24 && linked.type == 4 && linked.state == 114) {
								velX = facingLeft ? -1536 : 1536;
								velY = -2304;
								linked = null;
								if (highJump) {
									velX = 0;
									velY = -2688;
									highJump = false;
								}
							}
						}
						// Against a wall, the jump speed shrinks to 341 in its current direction.
						if (isWallAhead()) {
							GameCanvas.tileAt(facingLeft ? bounds[0] / 10 - 1 : bounds[2] / 10 + 1, (bounds[3] + bounds[1] + 10) / 2 / 10);
							if (state == 24 || state == 27 || state == 18 || state == 22) {
								velX = velX > 0 ? 341 : -341;
							}
						}
						// A tile of 20 or more at the head while rising ends the jump.
						if (tileHead >= 20 && velY < 0) {
							startFall(0);
						}
						if (state == 131) {
							GameCanvas.clearKeys();
						}
						if (state == 131) {
							canGrabLedge = false;
						}
						// Only a descending player lands. At the end of its animation, state 18
						// settles into 19 and the other jump states into 47, keeping the box
						// centre.
						if (velY > 0 && (tileFeet >= 12 && tileAboveFeet >= 12 && tileAboveFeet != 23 || tileFeet >= 12 || tileBelowFeet >= 12)) {
							land(false);
						}
						if (isAnimationDone()) {
							if (state == 18) {
								setStateAligned(19, 36);
							} else {
								setStateAligned(47, 36);
							}
							collideTiles(true);
						}
						break handled;
					}
					velX = 0;
					velY = 0;
					int col = x / 10;
					int row = (y + 30) / 10;
					if (!GameCanvas.isKeyHeld(16388) && !GameCanvas.isKeyPressed(16388)) {
						if (GameCanvas.isKeyHeld(33024) && GameCanvas.tileAt(col, row) != 20) {
							velY = 2048;
						}
					} else {
						clearEffect();
						velY = -2048;
						if (tileHead == 24) {
							setState(59);
							y -= 49;
						}
					}
					GameCanvas.cameraTargetY = GameCanvas.player.y + 16;
					if (GameCanvas.tileAt(col, row) == 20) {
						GameCanvas.player.spawnEffectAt(17, GameCanvas.player.x, GameCanvas.player.bounds[1] - 15);
						if (GameCanvas.isKeyPressed(65568)) {
							clearEffect();
							setState(247);
						}
					}
					break handled;
				}
				if ((GameCanvas.tileAt(x / 10 + 1, (y - (bounds[3] - bounds[1])) / 10) == 20
						|| GameCanvas.tileAt(x / 10 + 1, (y - (bounds[3] - bounds[1])) / 10) == 18)
						&& GameCanvas.tileAt(x / 10 + 1, y / 10) == 0) {
					setState(86);
					break handled;
				}
				if ((facingLeft && GameCanvas.tileAt(x / 10 - 1, (y - (bounds[3] - bounds[1])) / 10) == 20
						|| facingLeft && GameCanvas.tileAt(x / 10 - 1, (y - (bounds[3] - bounds[1])) / 10) == 18)
						&& GameCanvas.tileAt(x / 10 - 1, y / 10) == 0) {
					setState(86);
					break handled;
				}
			}
			if (state == 87) {
				velX = 0;
			}
			if (!handleInput()) {
				effect = null;
				canJump = false;
				startFall(0);
			}
		}
		if (tileFeet != 2 && tileHead != 2 && !isOnHazard() || state == 134 || state == 135) {
			if (tileFeet != 1 && tileHead != 1 && !isOnHazard() || state == 134 || state == 135) {
				if (tileHead == 6 || tileFeet == 6 || tileAboveFeet == 6) {
					react(18, 0, 0, this);
				}
				if ((mode & 8) != 0) {
					canAttack = false;
					mode &= ~8;
				} else if (mode == 0) {
					mode = 1;
				}
				if ((mode & 4) != 0) {
					mode &= ~4;
				} else if (canAttack) {
					if ((ownedItems & 2) != 0 && mode < 2) {
						useItem(0);
					}
					if (GameCanvas.isKeyPressed(65568) && (linked == null || linked.type != 8)) {
						if (onGround && GameCanvas.isKeyPressed(65568)) {
							GameCanvas.player.useItem(0);
							if (state != 87) {
								if (GameCanvas.player.facingLeft && wallLeft == 0) {
									velX = -341;
								} else if (!GameCanvas.player.facingLeft && wallRight == 0) {
									velX = 341;
								} else {
									velX = 0;
								}
								if (engagedEnemy != null && intersects(bounds, engagedEnemy.bounds)) {
									velX = 0;
								}
							}
						}
						if (activeItem == 0) {
							velY = 0;
							accelY = 0;
							if (state != 87) {
								setState(74);
							}
						}
					} else if (GameCanvas.isKeyPressed(2048) && (linked == null || linked.type != 8) && GameCanvas.thrownItem == null) {
						if (effect != null && effect.state == 108) {
							clearEffect();
						}
						if (state == 87) {
							setState(90);
						} else if (onGround) {
							setState(245);
						} else {
							setState(242);
						}
						throwItem();
					}
				}
				if (tileHead == 7 || tileHead == 9) {
					canJump = false;
				}
				if (canJump) {
					// 16398 is the jump key group; jumping needs open space above the head, and an
					// engaged enemy within 64 pixels turns it into a dodge (state 4).
					if (GameCanvas.isKeyPressed(16398)) {
						if (GameCanvas.tileAt((bounds[0] + bounds[2]) / 2 / 10, bounds[1] / 10 - 1) <= 12
								&& (GameCanvas.isKeyPressed(16388) || facingLeft && GameCanvas.isKeyPressed(2) || !facingLeft && GameCanvas.isKeyPressed(8))) {
							velY = 0;
							if (GameCanvas.actionTimer > 0 && engagedEnemy != null && Math.abs(y - engagedEnemy.y) < 10 && Math.abs(x - engagedEnemy.x) < 64) {
								setState(4);
							} else if (state != 87 && state != 36 && state != 34) {
								if (onGround) {
									setState(23);
								} else {
									setState(24);
								}
							} else if (GameCanvas.tileAt((bounds[0] + bounds[2]) / 2 / 10, bounds[1] / 10 - 1) <= 12) {
								setState(23);
							}
						}
						GameCanvas.clearKeys();
					} else if ((facingLeft && GameCanvas.isKeyDoubleTapped(8256) || !facingLeft && GameCanvas.isKeyDoubleTapped(4112)) && GameCanvas.actionTimer > 0) {
						setState(27);
						velX = 0;
						velY = 0;
					}
				}
				if (tileFeet == 7 && (state == 87 || state == 86) && mode == 2 && GameCanvas.isKeyPressed(33024)) {
					setStateAligned(193, 8);
				}
				if (checkClimb) {
					if (tileFeet == 10) {
						setStateAligned(57, 137);
						velX = 0;
						velY = 0;
						accelY = 0;
					} else if (GameCanvas.upHeld && tileBelowHead == 9 || (state == 47 || state == 39) && tileBelowHead == 9) {
						GameCanvas.upTrigger = false;
						setStateAligned(57, 40);
						velX = 0;
						velY = 0;
						accelY = 0;
					} else if (canGrabLedge && (tryLedgeGrab() || tryFarLedgeGrab())) {
						velX = 0;
						velY = 0;
						accelY = 0;
					}
				}
				if (canDrop && GameCanvas.isKeyPressed(33024)) {
					startFall(1706);
					if (effect != null && effect.type == 12) {
						clearEffect();
					}
				}
				if (canHopLeft && GameCanvas.isKeyHeld(2) && wallLeft != 9 || canHopRight && GameCanvas.isKeyHeld(8) && wallRight != 9) {
					setStateAligned(24, 32);
					x += facingLeft ? -10 : 10;
					velX = facingLeft ? -1024 : 1024;
					velY = -341;
				}
				// Remembers a jump press during a fall in linkId; handleInput clears it and
				// nothing reads it.
				if (canBufferJump && (GameCanvas.isKeyHeld(16388) || GameCanvas.isKeyPressed(16388) || facingLeft && (GameCanvas.isKeyHeld(8264) || GameCanvas.isKeyPressed(8264)) || !facingLeft && (GameCanvas.isKeyHeld(4114) || GameCanvas.isKeyPressed(4114)))) {
					linkId = 1;
					GameCanvas.clearKeys();
				}
				if (checkSpecialTile && tileHead == 5) {
					setState(42);
					accelY = 0;
					velY = 0;
					velX = 0;
					y = bounds[1] / 10 * 10 + 6;
				}
				if ((tileFeet == 13 || tileFeet == 12 || tileFeet >= 14 && tileFeet <= 17 && GameCanvas.isKeyPressed(33024)) && state != 29 && state != 23 && state != 24) {
					startSlide();
				}
				return;
			}
			velY = 0;
			accelY = 0;
			GameCanvas.setMode(12);
			GameCanvas.frameCounter = 0;
			return;
		}
		velY = 0;
		accelY = 0;
		setState(54);
	}

	private void startSlide() {
		facingLeft = tileFeet == 13 || tileFeet == 16 || tileFeet == 17;
		setState(29);
		effect = null;
		velX = facingLeft ? -2048 : 2048;
		if (tileFeet <= 13) {
			velY = 1024;
		} else {
			velY = 512;
		}
		accelY = 0;
	}

	private void land(boolean hanging) {
		y = (bounds[3] + 1) / 10 * 10;
		y--;
		if (hanging) {
			if (tileFeet != 3 && tileBelowFeet == 3) {
				y += 10;
			}
		} else if (tileFeet < 12 && tileBelowFeet >= 12) {
			y += 10;
		}
		velY = 1;
		if (hanging) {
			accelY = 0;
			velY = 0;
			velX = 0;
			timer = 18;
			setState(151);
		} else if (state != 19 && prevState != 19) {
			if ((y - fallStartY) / 10 >= 6) {
				setState(34);
				velX = 0;
			} else {
				setState(8);
				velX = 0;
				timer = 0;
			}
		} else {
			setState(34);
			velX = 0;
		}
	}

	private boolean handleInput() {
		ropePartner = null;
		linkId = 0;
		checkClimb = true;
		if (state != 13 && state != 87 && state != 36 && mode != 1 && state != 15) {
			canJump = true;
		}
		canAttack = true;
		if (state == 87) {
			if (GameCanvas.isKeyHeld(4112)) {
				if (facingLeft) {
					setState(36);
					velX = isWallAhead() ? 0 : -853;
				} else {
					facingLeft = true;
				}
			} else if (GameCanvas.isKeyHeld(8256)) {
				if (!facingLeft) {
					setState(36);
					velX = isWallAhead() ? 0 : 853;
				} else {
					facingLeft = false;
				}
			} else if (tileFeet == 24 && GameCanvas.isKeyPressed(33024)) {
				setState(232);
			}
			if (!GameCanvas.isKeyHeld(16388)) {
				if (onGround) {
					return true;
				}
				return false;
			}
		}
		if (GameCanvas.isKeyHeld(4112) && state != 174 && state != 99) {
			if (facingLeft) {
				return walk();
			}
			if (mode == 0) {
				setState(13);
				velX = -2730;
				velX = isWallAhead() ? 0 : velX;
				return true;
			}
			facingLeft = true;
		} else if (GameCanvas.isKeyHeld(8256) && state != 174 && state != 99) {
			if (!facingLeft) {
				return walk();
			}
			if (mode == 0) {
				setState(13);
				velX = 2730;
				velX = isWallAhead() ? 0 : velX;
				return true;
			}
			facingLeft = false;
		} else if ((state == 15 && runFrames >= 8 || state == 14) && (state != 14 || !isAnimationDone())) {
			setState(14);
			velX = 0;
			return true;
		}
		return idle();
	}

	private boolean idle() {
		velX = 0;
		velY = 0;
		if (onGround) {
			if (state == 87) {
				if (GameCanvas.tileAt((bounds[0] + bounds[2]) / 2 / 10, bounds[1] / 10 - 1) <= 12 && GameCanvas.isKeyHeld(16388)) {
					setState(88);
					GameCanvas.clearKeys();
				}
			} else if (state == 4 && GameCanvas.isKeyHeld(16388)) {
				canJump = false;
			} else if (state == 4 && GameCanvas.isKeyHeld(33024)) {
				setState(86);
				canJump = false;
			} else if (tileFeet != 24 && state != 4 && GameCanvas.isKeyHeld(33024)) {
				setState(86);
			} else if (tileFeet == 24 && GameCanvas.isKeyPressed(33024)) {
				setState(232);
			} else if (GameCanvas.tileAt((bounds[0] + bounds[2]) / 2 / 10, bounds[1] / 10) <= 12 && GameCanvas.actionTimer > 0 && engagedEnemy != null && Math.abs(y - engagedEnemy.y) < 10
					&& Math.abs(x - engagedEnemy.x) < 64) {
				setState(4);
			} else if (GameCanvas.frameCounter % 100 == 0) {
				setState(1);
			} else if ((state != 1 || isAnimationDone()) && state != 174) {
				if ((mode & 8) != 0) {
					setState(142);
				} else {
					setState(0);
				}
			}
			if (state == 4) {
				canJump = false;
			} else {
				canJump = true;
			}
			if (state == 0 && (GameCanvas.isKeyPressed(2) && !facingLeft || GameCanvas.isKeyPressed(8) && facingLeft)) {
				facingLeft = !facingLeft;
				canHopRight = !facingLeft;
				canHopLeft = facingLeft;
			}
			return true;
		}
		if (state != 170 && state != 5) {
			if (state != 174 && state != 99) {
				startFall(0);
				canJump = false;
				canAttack = false;
				return false;
			}
			if (isAnimationDone()) {
				startFall(0);
			}
			canJump = false;
			canAttack = false;
			return false;
		}
		canJump = true;
		canAttack = false;
		return false;
	}

	private boolean walk() {
		velY = 0;
		if (!onGround && state != 76) {
			canJump = false;
			canAttack = false;
			return false;
		}
		if ((mode & 8) != 0) {
			setState(141);
			velX = facingLeft ? -853 : 853;
		} else if (tileFeet > 18 && (facingLeft && tileFeetLeft < 12 && !blockedLeft && tileFeetLeft != 7 || !facingLeft && tileFeetRight < 12 && !blockedRight && tileFeetRight != 7)) {
			setState(28);
			velX = facingLeft ? -853 : 853;
		} else {
			if (GameCanvas.tileAt(x / 10, y / 10 - 2) == 20) {
				setState(87);
				velX = 0;
			} else {
				if (state != 15) {
					runFrames = 0;
				}
				setState(15);
				if (facingLeft) {
					velX = wallLeft >= 18 && wallLeft <= 23 ? -341 : -2048;
				} else {
					velX = wallRight >= 18 && wallRight <= 23 ? 341 : 2048;
				}
			}
		}
		if (tileFeet != 14 && tileFeet != 15) {
			if (tileFeet == 17 || tileFeet == 16) {
				velY = -velX >> 1;
			}
		} else {
			velY = velX >> 1;
		}
		if (velY < 0) {
			velY = 0;
		}
		return true;
	}

	private void updateMechanism() {
		switch (state) {
			case 0:
			case 4:
				if (linkId == -1 && secondLinkId == -1) {
					break;
				}
				if (onGround && intersects(GameCanvas.player.bounds, bounds) && GameCanvas.player.mode == 2) {
					if (linkId != -1) {
						if (rangeRight == 0) {
							Actor target;
							if ((target = GameCanvas.findActorById(linkId)) != null) {
								GameCanvas.player.attachTo(target);
							}
						} else {
							GameCanvas.letterboxTarget = 64;
						}
						if (GameCanvas.player.state != 6) {
							GameCanvas.player.accelY = 0;
							GameCanvas.player.velY = 0;
							GameCanvas.player.velX = 0;
							GameCanvas.player.x = x;
							GameCanvas.stopSound();
							GameCanvas.player.setState(6);
						}
					}
					GameCanvas.clearKeys();
					if (linkId != -1 && rangeRight == 1 && GameCanvas.player.state == 6) {
						if (GameCanvas.player.isAnimationDone()) {
							GameCanvas.player.flags |= 0x40;
						}
						Actor target;
						if ((target = GameCanvas.findActorById(linkId)) != null) {
							GameCanvas.player.attachTo(target);
						}
					}
				}
				if (secondLinkId != -1 && linked != null && linked.type == 4 && linked.state == 39) {
					setState(18);
					return;
				}
				break;
			case 114:
				updateBounds();
				if (GameCanvas.player.state != 94 && GameCanvas.player.state != 24 && GameCanvas.player.state != 47 && GameCanvas.player.state != 54 && GameCanvas.player.state != 117 && intersects(GameCanvas.player.bounds, bounds)) {
					GameCanvas.player.x = x + 6;
					GameCanvas.player.y = y + 6;
					GameCanvas.player.velY = 0;
					GameCanvas.player.velX = 0;
					GameCanvas.player.linked = this;
					GameCanvas.player.setState(94);
					return;
				}
				break;
			case 121: {
				int width = bounds[2] - bounds[0];
				if (GameCanvas.player.facingLeft && GameCanvas.player.x > x && GameCanvas.player.x <= x + width) {
					GameCanvas.player.x = x + width;
				}
				if (!GameCanvas.player.facingLeft && GameCanvas.player.x < x && GameCanvas.player.x >= x - width / 2) {
					GameCanvas.player.x = x - width / 2;
				}
			}
			case 123:
				if (isAnimationDone()) {
					setState(122);
				}
				break;
			default:
				break;
		}
	}

	private void updateBoss() {
		if (isVisible()) {
			flags |= 0x10;
		}
		boolean vulnerable = true;
		updateBounds();
		if (Math.abs(y - GameCanvas.player.y) < 10) {
			engagedEnemy = this;
		}
		distanceClass = Math.abs(GameCanvas.player.x - x) / 10;
		if (GameCanvas.thrownItem != null && intersects(bounds, GameCanvas.thrownItem.attackBox)) {
			GameCanvas.playSound(12);
			GameCanvas.thrownItem = null;
		}
		switch (state) {
			case 0:
				if (Math.abs(GameCanvas.player.y - y) <= 10) {
					setState(1);
				}
				break;
			case 1: {
				vulnerable = true;
				if (!isFacing(GameCanvas.player)) {
					facingLeft = !facingLeft;
				}
				if (distanceClass <= 0) {
					velX = 0;
					if (GameCanvas.randomBelow(10) % 2 == 0) {
						setState(4);
					} else {
						setState(9);
					}
				} else {
					velX = facingLeft ? -1024 : 1024;
				}
				int col = x / 10;
				int row = y / 10 - 1;
				if (GameCanvas.tileAt(facingLeft ? col - 1 : col + 1, row) == 20) {
					velX = 0;
					setState(4);
				}
				break;
			}
			case 2: {
				velX = facingLeft ? 1024 : -1024;
				int col = x / 10;
				int row = y / 10 - 1;
				if (GameCanvas.tileAt(facingLeft ? col + 1 : col - 1, row) != 0) {
					velX = 0;
					setState(14);
				}
				if (isAnimationDone() && Math.abs(chargeStartX - x) / 10 > 1) {
					velX = 0;
					chargeStartX = 0;
					setState(14);
				}
				break;
			}
			case 3:
				vulnerable = false;
				if (isAnimationDone()) {
					if (prevState == 5) {
						if ((idleTime = (int) (idleTime + GameCanvas.frameTime)) >= 2500) {
							idleTime = 0;
							setState(4);
							break;
						}
						setState(prevState);
						break;
					}
					setState(9);
				}
				break;
			case 4:
			case 9:
				vulnerable = true;
				if (isAnimationDone()) {
					attackCount++;
					if (Math.abs(GameCanvas.player.x - x) / 10 > 1) {
						setState(1);
						break;
					}
					velX = 0;
					if (!isFacing(GameCanvas.player)) {
						facingLeft = !facingLeft;
					}
					if (GameCanvas.randomBelow(10) % 2 == 0) {
						setState(4);
						break;
					}
					setState(9);
				}
				break;
			case 5:
				velX = 0;
				idleTime = (int) (idleTime + GameCanvas.frameTime);
				if (isAnimationDone() && idleTime >= 2500) {
					idleTime = 0;
					setState(1);
				}
				break;
			case 8:
				vulnerable = false;
				if (isAnimationDone()) {
					flags |= 0x40;
					GameCanvas.setMode(15);
					engagedEnemy = null;
				}
				break;
			case 11: {
				velX = facingLeft ? -1280 : 1280;
				walkTime = (int) (walkTime + GameCanvas.frameTime);
				int col = x / 10;
				int row = y / 10 - 1;
				if (GameCanvas.tileAt(facingLeft ? col - 3 : col + 3, row) != 0) {
					velX = 0;
				}
				if (isAnimationDone() && walkTime > 2500) {
					walkTime = 0;
					setState(12);
				}
				break;
			}
			case 12:
				velX = 0;
				if (isAnimationDone()) {
					setState(5);
				}
				break;
			case 14:
				if (isAnimationDone()) {
					setState(11);
				}
				break;
			case 15:
				vulnerable = false;
				if (isAnimationDone()) {
					velX = 0;
					if (prevState == 2) {
						setState(14);
						break;
					}
					setState(4);
				}
				break;
			default:
				break;
		}
		if (attackCount >= 3) {
			attackCount = 0;
			chargeStartX = x;
			if (!isFacing(GameCanvas.player)) {
				facingLeft = !facingLeft;
			}
			setState(2);
		}
		if (vulnerable) {
			if (intersects(attackBox, GameCanvas.player.bounds)) {
				GameCanvas.player.react(4, 0, 0, this);
				GameCanvas.playSound(6);
			} else if (intersects(GameCanvas.player.attackBox, bounds)) {
				if (state == 5) {
					if (GameCanvas.currentLevel != 5) {
						health -= 2 * HIT_DAMAGE[GameCanvas.difficulty];
					} else {
						health -= HIT_DAMAGE[GameCanvas.difficulty];
					}
					if (health <= 0) {
						setState(8);
					} else {
						velX = 0;
						setState(3);
						GameCanvas.playSound(6);
					}
				} else if (state != 4 && state != 9 && state != 14 && state != 11 && state != 12) {
					GameCanvas.playSound(6);
					setState(15);
				}
			}
		}
		blockPlayerUnlessAirborne(true);
	}

	/**
	 * Camera zones: linkId 10 to 13 set one edge of the camera bounds while the player is inside,
	 * and clear it at the start of each update while the zone's edge is the active one.
	 */
	private void updateCameraZone() {
		if (linkId == 10 && bounds[0] == GameCanvas.minCameraX) {
			GameCanvas.minCameraX = 0;
		}
		if (linkId == 11 && bounds[2] == GameCanvas.maxCameraX) {
			GameCanvas.maxCameraX = 0;
		}
		if (linkId == 12 && bounds[1] == GameCanvas.minCameraY) {
			GameCanvas.minCameraY = 0;
		}
		if (linkId == 13 && bounds[3] == GameCanvas.maxCameraY) {
			GameCanvas.maxCameraY = 0;
		}
		if (!intersects(bounds, GameCanvas.viewRect)) {
			return;
		}
		Actor player = GameCanvas.player;
		if (linkId == 1 && !intersects(player.bounds, attackBox)) {
			return;
		}
		switch (linkId) {
			case 0:
			case 2:
				if (intersects(player.bounds, bounds) && player.state != 81) {
					GameCanvas.enterZone(this);
				} else if (GameCanvas.cameraZone != null && !intersects(player.bounds, GameCanvas.cameraZone.bounds)) {
					GameCanvas.leaveZone();
				}
				if (intersects(player.bounds, bounds) && GameCanvas.cameraZone != null && GameCanvas.findActorById(GameCanvas.cameraZone.secondLinkId) != null && isInactive(GameCanvas.findActorById(GameCanvas.cameraZone.secondLinkId))) {
					GameCanvas.leaveZone();
					GameCanvas.removeActor(this);
					return;
				}
				break;
			case 1:
				if (GameCanvas.cameraZone == null && intersects(player.bounds, attackBox)) {
					GameCanvas.enterZone(this);
				}
				if (GameCanvas.cameraZone != null && isInactive(GameCanvas.findActorById(GameCanvas.cameraZone.secondLinkId))) {
					GameCanvas.leaveZone();
					GameCanvas.removeActor(this);
					return;
				}
				break;
			case 3:
				if (intersects(player.bounds, bounds)) {
					if (attackBox[2] - x != 0) {
						GameCanvas.cameraTargetX = GameCanvas.cameraTarget.x - (attackBox[2] - x);
					}
					if (attackBox[3] - y != 0) {
						GameCanvas.cameraTargetY = GameCanvas.cameraTarget.y - (attackBox[3] - y);
					}
					GameCanvas.removeActor(this);
					return;
				}
				break;
			case 10:
				if (intersects(bounds, GameCanvas.viewRect) && intersects(attackBox, player.bounds)) {
					GameCanvas.minCameraX = bounds[0];
					if (variant == 1 && GameCanvas.player.x <= GameCanvas.minCameraX + 10 && (GameCanvas.player.facingLeft && GameCanvas.player.state != 13 || !GameCanvas.player.facingLeft && GameCanvas.player.state == 13)) {
						GameCanvas.player.velX = 0;
						GameCanvas.player.x = GameCanvas.minCameraX + 10;
						return;
					}
				}
				break;
			case 11:
				if (intersects(bounds, GameCanvas.viewRect) && intersects(attackBox, player.bounds)) {
					GameCanvas.maxCameraX = bounds[2];
					if (variant == 1 && GameCanvas.player.x >= GameCanvas.maxCameraX - 10 && !GameCanvas.player.facingLeft) {
						GameCanvas.player.velX = 0;
						GameCanvas.player.x = GameCanvas.maxCameraX - 10;
						return;
					}
				}
				break;
			case 12:
				if (intersects(bounds, GameCanvas.viewRect) && intersects(attackBox, player.bounds)) {
					GameCanvas.minCameraY = bounds[1];
					return;
				}
				break;
			case 13:
				if (intersects(bounds, GameCanvas.viewRect) && intersects(attackBox, player.bounds)) {
					GameCanvas.maxCameraY = bounds[3];
				}
				break;
			default:
				break;
		}
	}

	private static boolean isInactive(Actor actor) {
		if (actor == null) {
			return true;
		}
		if (actor.type == 9 && actor.state == 0) {
			return true;
		}
		return false;
	}

	private boolean isOnHazard() {
		if (GameCanvas.tileAt(x / 10, y / 10) == 2) {
			return true;
		}
		return false;
	}

	private boolean isWallInFront() {
		if (GameCanvas.tileAt(x / 10 + (facingLeft ? -1 : 1), y / 10) >= 12) {
			return true;
		}
		return false;
	}

	private void updateExit() {
		switch (state) {
			case 1:
				if (intersects(GameCanvas.player.bounds, bounds)) {
					GameCanvas.startAnim(GameCanvas.indexOfId(kind));
					GameCanvas.letterboxTarget = 0;
					GameCanvas.removeActor(this);
					return;
				}
				break;
			case 4:
				if (intersects(GameCanvas.player.bounds, bounds)) {
					if (kind == -1) {
						if (GameCanvas.player.state != 54 && playerStats[1] > 0) {
							GameCanvas.setMode(15);
							return;
						}
						break;
					}
					if (!GameCanvas.challengeModeActive) {
						GameCanvas.stopSound();
						GameCanvas.startAnim(GameCanvas.indexOfId(kind));
					} else {
						GameCanvas.stopSound();
						GameCanvas.challengeModeActive = false;
					}
					GameCanvas.removeActor(this);
					return;
				}
				break;
			case 8:
				if (intersects(GameCanvas.player.bounds, bounds) && (onGround || GameCanvas.player.state == 33 || GameCanvas.player.state == 61)) {
					GameCanvas.player.facingLeft = facingLeft;
					if (facingLeft) {
						GameCanvas.player.flags |= 1;
					} else {
						GameCanvas.player.flags &= ~1;
					}
					GameCanvas.startAnim(GameCanvas.indexOfId(kind));
					GameCanvas.removeActor(this);
					return;
				}
				break;
			case 10:
				GameCanvas.setMode(12);
				return;
			case 11:
				if (intersects(GameCanvas.player.bounds, bounds)) {
					GameCanvas.removeActor(this);
				}
				break;
			default:
				break;
		}
	}

	private void updateOneShot() {
		if (isAnimationDone()) {
			GameCanvas.removeActor(this);
		}
	}

	private boolean isFacing(Actor other) {
		if (other.x < x == facingLeft) {
			return true;
		}
		return false;
	}

	private void checkAttackHit() {
		if ((state == 12 || state == 15) && hitCooldown == 0 && attackBox[0] != attackBox[2] && intersects(GameCanvas.player.bounds, attackBox)) {
			setHitCooldown(3);
			if (GameCanvas.player.state == 47 || GameCanvas.player.state == 24) {
				GameCanvas.player.react(20, attackArg, 0, this);
				return;
			}
			if (GameCanvas.player.state == 117) {
				damagePlayer(this);
				return;
			}
			GameCanvas.playSound(8);
			GameCanvas.player.react(4, attackArg, 0, this);
		}
	}

	private void chooseAttack() {
		flags |= 0x10;
		GameCanvas.actionTimer = 60;
		facingLeft = GameCanvas.player.x < x;
		int dx = Math.abs(GameCanvas.player.x - x);
		int dy = Math.abs(GameCanvas.player.y - y);
		if (distanceClass == 0 && (dx > 266 || dy > 34 || Math.abs(GameCanvas.player.y - y) >= 10)) {
			if (Math.abs(GameCanvas.player.y - y) >= 10) {
				flags &= ~0x10;
				GameCanvas.actionTimer = 0;
				mode = 0;
				if (turnedBack) {
					setState(3);
				} else {
					setState(2);
				}
				turnedBack = false;
				return;
			}
			if (timer == 0) {
				timer = 60;
				setState(26);
				return;
			}
			timer--;
			if (!isVisible()) {
				flags &= ~0x10;
				GameCanvas.actionTimer = 0;
				mode = 0;
				if (turnedBack) {
					setState(3);
				} else {
					setState(2);
				}
				turnedBack = false;
				return;
			}
		} else {
			if (distanceClass == 6) {
				if (playerDistance >= 30 && onGround) {
					if (skin >> 1 == 1) {
						setState(87);
						return;
					}
					startAttack(style);
					return;
				}
				if (timer-- <= 0) {
					if (skin >> 1 == 1) {
						setState(87);
						return;
					}
					startAttack(style);
					return;
				}
				setState(26);
				return;
			}
			if (distanceClass == 5) {
				if (attackArg++ <= 0) {
					attackArg = 1;
				}
				if (timer-- < 0) {
					if (skin >> 1 == 1) {
						setState(87);
						return;
					}
					startAttack(1);
					return;
				}
				setState(26);
				return;
			}
			if (distanceClass == 2) {
				if (timer-- <= 0) {
					setState(25);
					return;
				}
			} else if (distanceClass == 1) {
				setState(4);
			}
		}
	}

	private void startAttack(int attackStyle) {
		velX = facingLeft ? -1365 : 1365;
		if (wounded) {
			setState(attackStyle == 1 ? 14 : 11);
			return;
		}
		setState(attackStyle == 1 ? 15 : 12);
	}

	private void spawnEffectAtCamera(int effectState, int height) {
		spawnEffect(effectState);
		effect.facingLeft = false;
		effect.x = GameCanvas.cameraX + 64;
		effect.y = y - height - 10;
	}

	private void spawnEffectAt(int effectState, int effectX, int effectY) {
		if (effect == null) {
			spawnEffect(effectState);
			effect.x = effectX;
			effect.y = effectY;
			effect.facingLeft = false;
		}
	}

	private boolean hasGapTo(Actor other) {
		int columns = (x - other.x) / 10;
		if (!isVisible()) {
			return false;
		}
		if (Math.abs(columns) <= 1) {
			return false;
		}
		if (columns > 0) {
			for (int k = 1; k < columns; k++) {
				if (GameCanvas.tileAt(other.x / 10 + k, (other.bounds[3] + 1) / 10) < 12 && GameCanvas.tileAt(other.x / 10 + k, (other.bounds[3] + 1) / 10) != 7) {
					return true;
				}
			}
		} else {
			for (int k = 1; k < Math.abs(columns); k++) {
				if (GameCanvas.tileAt(other.x / 10 - k, (other.bounds[3] + 1) / 10) < 12 && GameCanvas.tileAt(other.x / 10 - k, (other.bounds[3] + 1) / 10) != 7) {
					return true;
				}
			}
		}
		return false;
	}

	private void updateSpringboard() {
		if (sprite != null) {
			sprite.selectPalette(params[0]);
		}
		switch (state) {
			case 233:
				if (intersects(GameCanvas.player.bounds, attackBox)) {
					GameCanvas.player.react(24, 236, 0, this);
				}
				if (isAnimationDone()) {
					setState(235);
					flags &= ~0x40;
					GameCanvas.player.setState(24);
					if (facingLeft) {
						GameCanvas.player.facingLeft = true;
					} else {
						GameCanvas.player.facingLeft = false;
					}
					GameCanvas.player.velX = GameCanvas.player.facingLeft ? -1280 : 1280;
					GameCanvas.player.velY = -2048;
					return;
				}
				break;
			case 234:
				if (intersects(GameCanvas.player.bounds, attackBox)) {
					if (facingLeft) {
						GameCanvas.player.facingLeft = true;
					} else {
						GameCanvas.player.facingLeft = false;
					}
					GameCanvas.player.react(24, 236, 0, this);
					setState(233);
					return;
				}
				break;
			case 235:
				if (isAnimationDone()) {
					setState(234);
				}
				break;
			default:
				break;
		}
	}

	private void updateProp() {
		switch (state) {
			case 1:
				if (intersects(GameCanvas.player.bounds, bounds) && GameCanvas.player.state != 148) {
					GameCanvas.player.clearEffect();
					if (GameCanvas.player.facingLeft == facingLeft) {
						GameCanvas.player.facingLeft = !facingLeft;
						return;
					}
					GameCanvas.player.x = x;
					GameCanvas.player.y = y;
					GameCanvas.player.velY = 0;
					GameCanvas.player.velX = 0;
					GameCanvas.player.setState(69);
					if (!GameCanvas.player.facingLeft && (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(4112)) || GameCanvas.player.facingLeft && (GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(8256))) {
						GameCanvas.player.setState(148);
						return;
					}
					if (GameCanvas.isKeyPressed(33024)) {
						if (!GameCanvas.player.facingLeft) {
							GameCanvas.player.x -= 15;
						} else {
							GameCanvas.player.x += 15;
						}
						GameCanvas.player.startFall(0);
						return;
					}
				}
				break;
			case 4:
				if (intersects(GameCanvas.player.bounds, bounds)) {
					GameCanvas.player.useItem(2);
					if (GameCanvas.player.facingLeft) {
						GameCanvas.player.react(11, -rangeLeft, dropHeight, this);
					} else {
						GameCanvas.player.react(11, rangeLeft, dropHeight, this);
					}
					setState(5);
					return;
				}
				break;
			case 5:
				if (isAnimationDone()) {
					setState(4);
					return;
				}
				break;
			case 16:
				updateBounds();
				if (GameCanvas.player.state != 111 && GameCanvas.player.state != 112 && intersects(GameCanvas.player.bounds, bounds)) {
					GameCanvas.player.x = x;
					GameCanvas.player.y = y;
					GameCanvas.player.velY = 0;
					GameCanvas.player.velX = 0;
					GameCanvas.player.setState(111);
					return;
				}
				break;
			case 33: {
				if (linkId != -1) {
					Actor target;
					if ((target = GameCanvas.findActorById(linkId)) != null && target.type == 3 && target.state == 35) {
						target.setState(8);
					}
					linkId = -1;
				}
				if (velY > 5120) {
					velY = 5120;
				}
				int tile;
				if ((tile = GameCanvas.tileAt(x / 10, y / 10)) < 20 && tile != 2) {
					break;
				}
				velY = 0;
				y = y / 10 * 10;
				setState(34);
				return;
			}
			case 34:
				if (isAnimationDone()) {
					flags |= 0x40;
					return;
				}
				break;
			case 40:
				if (intersects(GameCanvas.player.bounds, attackBox) && GameCanvas.frameCounter % 7 == 0) {
					GameCanvas.player.react(4, 0, 0, this);
					return;
				}
				break;
			case 41:
				timer = (int) (timer + GameCanvas.frameTime);
				if (isAnimationDone() && timer >= 3000) {
					timer = 0;
					setState(42);
					return;
				}
				break;
			case 42:
				if (intersects(GameCanvas.player.bounds, attackBox) && isVisible()) {
					GameCanvas.player.react(4, 0, 0, this);
				}
				if (isAnimationDone()) {
					setState(41);
					timer = 0;
					return;
				}
				break;
			case 43:
				if (intersects(GameCanvas.player.bounds, updateBounds()) && flags != 128) {
					if (linkId >= 0) {
						GameCanvas.findActorById(linkId).flags = 0;
					}
					GameCanvas.restoreHealth();
					GameCanvas.playSound(5);
					setState(44);
					return;
				}
				break;
			case 44:
			case 50:
			case 52:
				if (isAnimationDone()) {
					GameCanvas.removeActor(this);
				}
				break;
			case 49:
				if (intersects(GameCanvas.player.bounds, updateBounds()) && flags != 128) {
					if (linkId >= 0) {
						GameCanvas.findActorById(linkId).flags = 0;
					}
					GameCanvas.addScore();
					GameCanvas.playSound(5);
					setState(50);
					return;
				}
				break;
			case 51:
				if (intersects(GameCanvas.player.bounds, updateBounds()) && flags != 128) {
					if (linkId >= 0) {
						GameCanvas.findActorById(linkId).flags = 0;
					}
					GameCanvas.setHealthIcon();
					GameCanvas.playSound(5);
					setState(52);
					return;
				}
				break;
			default:
				break;
		}
	}

	private void updateGrabPoint() {
		switch (state) {
			case 0:
				if (isAirborneState(GameCanvas.player.state) && intersects(GameCanvas.player.bounds, bounds) && (state != 22 || frame > 4)) {
					GameCanvas.player.x = x;
					GameCanvas.player.y = y;
					GameCanvas.player.velY = 0;
					GameCanvas.player.velX = 0;
					GameCanvas.player.setState(61);
				}
				break;
			default:
				break;
		}
	}

	// moves the player along a sloped surface given by its bounding box
	private static void slideOnSlope(int[] slope, boolean descendsRight, Actor source) {
		boolean touching = intersects(GameCanvas.player.bounds, slope);
		if (GameCanvas.player.state == 54) {
			touching = false;
		}
		int top = slope[1];
		int screenX = -1;
		if (touching && source != null) {
			if (GameCanvas.player.x >= slope[0] && GameCanvas.player.x <= slope[2]) {
				screenX = GameCanvas.player.x - GameCanvas.cameraX;
			}
			int gradient = (slope[3] - slope[1] << 8) / (slope[2] - slope[0]);
			int drop;
			if (descendsRight) {
				drop = gradient * (GameCanvas.player.x - slope[0]) >> 8;
			} else {
				drop = gradient * (slope[2] - GameCanvas.player.x) >> 8;
			}
			int surfaceY = drop + top;
			if (screenX != -1 && GameCanvas.player.bounds[1] >= surfaceY - 10 && GameCanvas.player.bounds[1] <= surfaceY + 18) {
				surfaceY += 2;
				GameCanvas.player.y = surfaceY - 25;
				GameCanvas.player.velY = gradient * 682 >> 8;
				if (descendsRight) {
					GameCanvas.player.facingLeft = false;
					GameCanvas.player.velX = 2048;
				} else {
					GameCanvas.player.facingLeft = true;
					GameCanvas.player.velX = -2048;
				}
				if (GameCanvas.player.state == 54) {
					GameCanvas.player.y += 20;
				} else if (GameCanvas.player.state != 42) {
					if (GameCanvas.player.timer > 3) {
						GameCanvas.player.setState(174);
						GameCanvas.cameraTargetY = GameCanvas.player.y - 32;
					} else {
						GameCanvas.player.setState(99);
						GameCanvas.player.timer++;
					}
				}
			}
		}
	}

	private void updateTrigger() {
		switch (state) {
			case 4:
				if (intersects(bounds, GameCanvas.player.bounds)) {
					GameCanvas.messageText = GameCanvas.getString(1 + GameCanvas.currentLevel, linkId);
					GameCanvas.hintTimer = -1;
					return;
				}
				if (GameCanvas.hintTimer <= 0) {
					GameCanvas.messageText = null;
					return;
				}
				break;
			case 20:
				if (intersects(GameCanvas.player.bounds, bounds) && !(GameCanvas.currentLevel == 0 && linkId == 9 && GameCanvas.player.mode == 2)) {
					if (GameCanvas.setTextRange(0, 1 + GameCanvas.currentLevel, linkId, -1)) {
						GameCanvas.setMode(21);
					}
					GameCanvas.removeActor(this);
					return;
				}
				break;
			case 21:
				if (intersects(GameCanvas.player.bounds, bounds)) {
					if (GameCanvas.setTextRange(2, 1 + GameCanvas.currentLevel, linkId, style)) {
						GameCanvas.setMode(21);
					}
					GameCanvas.activeAnimation = partnerId;
					GameCanvas.removeActor(this);
					return;
				}
				break;
			case 23:
				for (int k = 0; k < GameCanvas.actorCount; k++) {
					if (GameCanvas.actors[k] != null && GameCanvas.actors[k].type == 9 && intersects(GameCanvas.actors[k].bounds, bounds)) {
						GameCanvas.actors[k].heldByTrigger = true;
					}
				}
				return;
			case 25:
				if (intersects(GameCanvas.player.bounds, bounds)) {
					Actor zone;
					if (partnerId != -1 && (zone = GameCanvas.findActorById(partnerId)) != null && zone.type == 22 && zone.linkId != 1) {
						if (zone.linkId == 10 && zone.bounds[0] == GameCanvas.minCameraX) {
							GameCanvas.minCameraX = 0;
						}
						if (zone.linkId == 11 && zone.bounds[2] == GameCanvas.maxCameraX) {
							GameCanvas.maxCameraX = 0;
						}
						if (zone.linkId == 12 && zone.bounds[1] == GameCanvas.minCameraY) {
							GameCanvas.minCameraY = 0;
						}
						if (zone.linkId == 13 && zone.bounds[3] == GameCanvas.maxCameraY) {
							GameCanvas.maxCameraY = 0;
						}
						if (GameCanvas.cameraZone != null) {
							GameCanvas.cameraZone = null;
						}
						GameCanvas.removeActor(zone);
					}
					GameCanvas.removeActor(this);
					return;
				}
				break;
			case 27:
				return;
			case 31: {
				Actor watched;
				// findActorById is assumed to find the watched actor.
				if ((watched = GameCanvas.findActorById(partnerId)).mode == 2 && watched.type == 9) {
					GameCanvas.timerActive = true;
					timerIndex = -1;
					// variant gives the seconds; countdown and timeLimit are kept in thousandths.
					GameCanvas.countdown = variant * 1000;
					GameCanvas.timeLimit = variant * 1000;
					GameCanvas.removeActor(this);
					return;
				}
				break;
			}
			case 32:
				GameCanvas.findActorById(partnerId).setState(1);
				GameCanvas.removeActor(this);
				return;
			case 33:
				if (GameCanvas.timerActive && intersects(bounds, GameCanvas.player.bounds)) {
					if (timerIndex < 0) {
						x = GameCanvas.cameraX + 128 - 30;
						y = GameCanvas.cameraY + 30;
						spawnAndAdd(12, 9, 101 + variant, 200);
					}
					timerIndex = variant;
					GameCanvas.removeActor(this);
					return;
				}
				break;
			case 34:
				if (intersects(bounds, GameCanvas.player.bounds)) {
					GameCanvas.timerActive = false;
					GameCanvas.countdown = -1L;
					GameCanvas.removeActor(this);
					return;
				}
				break;
			case 35:
				if (intersects(bounds, GameCanvas.player.bounds) && GameCanvas.player.velY > 0) {
					GameCanvas.setMode(12);
					return;
				}
				break;
			case 36: {
				flags |= 0x10;
				Actor watched;
				if ((watched = GameCanvas.findActorById(partnerId)).health <= 0 && (watched.type == 9 && (watched.state == 0 || watched.state == 24) || watched.type != 9)) {
					if (variant > 0) {
						if (watched.health <= 0 && (watched.type == 9 || watched.state == 24)) {
							watched.setState(0);
						}
						GameCanvas.startAnim(GameCanvas.indexOfId(variant));
						GameCanvas.stopSound();
					} else {
						GameCanvas.setMode(15);
					}
					GameCanvas.removeActor(this);
					return;
				}
				break;
			}
			case 37:
				if (bounds[1] < GameCanvas.player.bounds[3] && bounds[3] > GameCanvas.player.bounds[1]) {
					if (GameCanvas.player.bounds[2] > bounds[0] && GameCanvas.player.bounds[2] < bounds[2] && !GameCanvas.player.facingLeft) {
						GameCanvas.player.x = bounds[0] - (GameCanvas.player.bounds[2] - GameCanvas.player.bounds[0]) / 2;
					}
					if (GameCanvas.player.bounds[0] > bounds[0] && GameCanvas.player.bounds[0] < bounds[2] && GameCanvas.player.facingLeft) {
						GameCanvas.player.x = bounds[2] + (GameCanvas.player.bounds[2] - GameCanvas.player.bounds[0]) / 2;
					}
				}
				break;
			default:
				break;
		}
	}

	private void updateRope() {
		if (swingSpeed != 0 || swingAngle != 0) {
			int previousSpeed = swingSpeed;
			swingAngle += swingSpeed << 1;
			swingSpeed -= GameCanvas.sinOf(swingAngle >> 8) << 1;
			if (mode == 1 && ropePartner == GameCanvas.player && kind == 1 && previousSpeed * swingSpeed < 0) {
				facingLeft = swingAngle < 0;
				GameCanvas.player.releaseRope();
			}
			int previousDirection = distanceClass;
			distanceClass = swingAngle > 0 ? 1 : -1;
			if (previousDirection != distanceClass) {
				swingSpeed -= swingSpeed >> 3;
			}
		}
		if (mode == 1) {
			Actor player;
			if (ropePartner == GameCanvas.player && (player = GameCanvas.player).ropePartner.kind != 1) {
				Actor rope = player.ropePartner;
				if (player.ropePartner.kind == 4) {
					if (rope.gripLength - 2 >= 0) {
						rope.gripLength--;
						player.setState(103);
					} else {
						player.releaseRope();
					}
				} else if (GameCanvas.isKeyHeld(65568)) {
					player.setState(107);
				} else if (GameCanvas.isKeyDoubleTapped(4112)) {
					player.facingLeft = true;
				} else if (GameCanvas.isKeyDoubleTapped(8256)) {
					player.facingLeft = false;
				} else if (GameCanvas.isKeyHeld(2)) {
					player.facingLeft = true;
					player.releaseRope();
				} else if (GameCanvas.isKeyHeld(8)) {
					player.facingLeft = false;
					player.releaseRope();
				} else if (GameCanvas.isKeyHeld(8256)) {
					if (rope.swingAngle <= 0 && rope.swingSpeed >= 0) {
						if (rope.swingAngle <= 0 && rope.swingAngle > -1280) {
							rope.swingAngle = -1280;
						} else {
							rope.swingAngle += 512;
						}
						rope.swingSpeed += (20480 + rope.swingAngle) / 80;
					}
					player.setState(!player.facingLeft ? 105 : 106);
				} else if (GameCanvas.isKeyHeld(4112)) {
					if (rope.swingAngle >= 0 && rope.swingSpeed <= 0) {
						if (rope.swingAngle >= 0 && rope.swingAngle < 1280) {
							rope.swingAngle = 1280;
						} else {
							rope.swingAngle -= 512;
						}
						rope.swingSpeed -= (20480 - rope.swingAngle) / 80;
					}
					player.setState(player.facingLeft ? 105 : 106);
				} else if (GameCanvas.isKeyHeld(16388)) {
					if (rope.swingSpeed != 0 || rope.swingAngle != 0) {
						rope.swingAngle = 0;
						rope.swingSpeed = 0;
					} else if (player.state == 102 || player.state == 104 || player.state == 103 && player.frame == 0) {
						if (rope.gripLength - 2 >= 0) {
							rope.gripLength--;
							player.setState(103);
						} else {
							player.setState(102);
						}
					} else if (player.state != 103 && player.isAnimationDone()) {
						player.setState(102);
					}
				} else if (GameCanvas.isKeyHeld(33024)) {
					if (rope.swingSpeed == 0 && rope.swingAngle == 0) {
						if (rope.gripLength + 2 <= rope.ropeLength - 2) {
							rope.gripLength++;
							player.setState(56);
						} else {
							player.setState(47);
							player.velX = 0;
							player.velY = 1706;
							if (player.ropePartner.kind == 2) {
								GameCanvas.player.clearEffect();
							}
							player.ropePartner.mode = 0;
							player.ropePartner.ropePartner = null;
							player.mode &= ~0x40;
						}
					} else {
						rope.swingAngle = 0;
						rope.swingSpeed = 0;
					}
				} else if (player.state != 102 && (player.isAnimationDone() || player.frame == 0)) {
					player.setState(102);
				}
			}
			if (mode == 1) {
				attachToRope(ropePartner);
				if (kind == 2) {
					if (GameCanvas.player.effect == null) {
						GameCanvas.player.spawnEffect(11);
					}
					GameCanvas.player.effect.y = (GameCanvas.player.bounds[1] + GameCanvas.player.bounds[3]) / 2;
					GameCanvas.player.effect.x = GameCanvas.player.x;
					GameCanvas.player.effect.facingLeft = false;
				}
			}
		}
		if (isAirborneState(GameCanvas.player.state) && GameCanvas.player.ropePartner != this && (GameCanvas.player.mode & 0x40) == 0 && mode == 0) {
			Actor player = GameCanvas.player;
			int grip;
			if (player.fixedY < fixedY) {
				grip = -1;
			} else {
				int ropeSpan = 2048 * ropeLength;
				if (player.fixedX > fixedX + ropeSpan) {
					grip = -1;
				} else if (player.fixedX < fixedX - ropeSpan) {
					grip = -1;
				} else if (player.fixedY > fixedY + ropeSpan + 16384) {
					grip = -1;
				} else {
					int[] hands = player.updateBounds();
					if (facingLeft) {
						hands[0] = (player.fixedX >> 8) - 24;
						hands[2] = player.fixedX >> 8;
					} else {
						hands[0] = player.fixedX >> 8;
						hands[2] = (player.fixedX >> 8) + 24;
					}
					int gripSpan = 2048 * gripLength;
					int angle = swingAngle >> 8;
					int spanX = gripSpan * GameCanvas.sinOf(angle) >> 8;
					int spanY = gripSpan * GameCanvas.cosOf(angle) >> 8;
					if (spanX > 0) {
						bounds[0] = (fixedX >> 8) - 4;
						bounds[2] = (fixedX + spanX >> 8) + 4;
					} else {
						bounds[0] = (fixedX + spanX >> 8) - 4;
						bounds[2] = (fixedX >> 8) + 4;
					}
					bounds[1] = fixedY >> 8;
					bounds[3] = fixedY + spanY + ropeSpan - gripSpan >> 8;
					if (!intersects(hands, bounds)) {
						grip = -1;
					} else {
						int segment;
						if ((segment = (player.fixedY - fixedY - 6144) / 2048) < 0) {
							segment = 0;
						}
						if (segment > ropeLength - 2) {
							segment = ropeLength - 2;
						}
						grip = segment < 0 ? -1 : segment & 0xfffe;
					}
				}
			}
			if (grip >= 0) {
				useItem(0);
				GameCanvas.clearKeys();
				gripLength = grip;
				mode = 1;
				ropePartner = GameCanvas.player;
				GameCanvas.player.ropePartner = this;
				GameCanvas.player.layer = 101;
				if (GameCanvas.player.facingLeft) {
					swingAngle -= 256;
					swingSpeed -= 512;
				} else {
					swingAngle += 256;
					swingSpeed += 512;
				}
				if (kind == 1) {
					swingAngle <<= 2;
					swingSpeed <<= 2;
				} else if (kind == 4) {
					swingSpeed = 0;
					swingAngle = 0;
				}
				attachToRope(GameCanvas.player);
				GameCanvas.player.mode |= 0x40;
				GameCanvas.player.setState(102);
			}
			if (kind == 4 && gripLength < params[0]) {
				gripLength++;
			}
		}
		if (swingAngle < -20480) {
			swingAngle = -20480;
			swingSpeed = 0;
		}
		if (swingAngle > 20480) {
			swingAngle = 20480;
			swingSpeed = 0;
		}
		if (Math.abs(swingAngle) < 128 && Math.abs(swingSpeed) < 128) {
			swingSpeed = 0;
			swingAngle = 0;
		}
	}

	private void attachToRope(Actor rider) {
		int span = gripLength << 11;
		int angle = swingAngle >> 8;
		int offsetX = span * GameCanvas.sinOf(angle) >> 8;
		int offsetY = span * GameCanvas.cosOf(angle) >> 8;
		rider.fixedX = fixedX + offsetX;
		rider.fixedY = fixedY + offsetY + (rider.bounds[3] - rider.bounds[1] << 8);
		rider.x = rider.fixedX >> 8;
		rider.y = rider.fixedY >> 8;
		rider.accelY = 0;
		rider.velY = 0;
		rider.velX = 0;
	}

	private void releaseRope() {
		if (ropePartner.kind != 1 && ropePartner.kind != 4) {
			setState(47);
			velX = facingLeft ? -1536 : 1536;
			velY = -1920;
			if (isWallAhead()) {
				velX = 0;
			}
		} else {
			setState(25);
			if (ropePartner.kind == 4) {
				facingLeft = ropePartner.params[1] != 0;
			}
			velX = facingLeft ? -1280 : 1280;
			velY = -1280;
		}
		if (ropePartner.kind == 2) {
			GameCanvas.player.clearEffect();
		}
		ropePartner.mode = 0;
		ropePartner.ropePartner = null;
		mode &= ~0x40;
	}

	private void updateOverlay() {
		if (state == 71) {
			return;
		}
		if (GameCanvas.isKeyPressed(131072)) {
			if (this == GameCanvas.promptActor && state >= 39 && state <= 68) {
				x = GameCanvas.cameraX + 64;
				y = GameCanvas.cameraY + 64 - 50;
				if (isAnimationDone() && (state - 39) % 3 != 0) {
					GameCanvas.promptActor = null;
				}
				return;
			}
			if (state == 32) {
				if (y >= GameCanvas.cameraY + dropHeight) {
					y = GameCanvas.cameraY + dropHeight;
					if (isAnimationDone()) {
						GameCanvas.removeActor(this);
					}
				}
				return;
			}
			if (state >= 101 && state <= 104) {
				if (isAnimationDone()) {
					setState(101 + timerIndex);
				}
				x = GameCanvas.cameraX + 128 - 30;
				y = GameCanvas.cameraY + 30;
				return;
			}
			if (bounds == null) {
				return;
			}
			if (intersects(GameCanvas.player.bounds, bounds) && ((state == 6 || state == 7) && GameCanvas.player.mode == 2 || state != 6 && state != 7)) {
				linkId = 1;
			}
			if (linkId == 1 && !intersects(GameCanvas.player.bounds, bounds)) {
				GameCanvas.removeActor(this);
			}
		}
	}

	private void fillTiles(int[] area) {
		int col = (area[0] + 6) / 10;
		int lastCol = (area[2] - 6) / 10;
		int firstRow = (area[1] + 6) / 10;
		int lastRow = (area[3] - 6) / 10;
		for (; col <= lastCol; col++) {
			for (int row = firstRow; row <= lastRow; row++) {
				if (type == 3 && state == 30) {
					GameCanvas.setTile(col, row, 2);
				} else {
					GameCanvas.setTile(col, row, 20);
				}
			}
		}
	}

	/**
	 * Writes the progress record at fixed offsets in saveData. Offsets from 23 on grow by 2, so each
	 * of those values takes two bytes (x at 23 overwrites the high byte of the id at 22); the stage
	 * at 19 + difficulty is only written when it is higher.
	 */
	private void saveCheckpoint() {
		if (!intersects(bounds, GameCanvas.player.bounds)) {
			return;
		}
		checkpointSaved = true;
		GameCanvas.savedItemCount = GameCanvas.itemCount;
		if (GameCanvas.readByte(GameCanvas.saveData, 19 + GameCanvas.difficulty) < GameCanvas.currentLevel) {
			GameCanvas.writeByte(GameCanvas.saveData, 19 + GameCanvas.difficulty, GameCanvas.currentLevel);
		}
		GameCanvas.writeShort(GameCanvas.saveData, 22, (short) id);
		GameCanvas.writeShort(GameCanvas.saveData, 23, (short) GameCanvas.player.x);
		GameCanvas.writeShort(GameCanvas.saveData, 25, (short) GameCanvas.player.y);
		GameCanvas.writeShort(GameCanvas.saveData, 27, (short) (GameCanvas.player.facingLeft ? 1 : 0));
		GameCanvas.writeShort(GameCanvas.saveData, 29, (short) ownedItems);
		GameCanvas.writeShort(GameCanvas.saveData, 31, (short) activeItem);
		GameCanvas.writeShort(GameCanvas.saveData, 39, (short) GameCanvas.stats[0]);
		GameCanvas.writeShort(GameCanvas.saveData, 41, (short) GameCanvas.stats[3]);
		GameCanvas.writeShort(GameCanvas.saveData, 43, (short) (GameCanvas.stats[2] / 1000));
		GameCanvas.writeShort(GameCanvas.saveData, 45, (short) GameCanvas.stats[4]);
		GameCanvas.writeShort(GameCanvas.saveData, 33, (short) GameCanvas.healthMax);
		GameCanvas.writeShort(GameCanvas.saveData, 35, (short) GameCanvas.energy);
		GameCanvas.writeShort(GameCanvas.saveData, 37, (short) GameCanvas.itemTotal);
		GameCanvas.writeShort(GameCanvas.saveData, 53, (short) GameCanvas.stats[5]);
		GameCanvas.removeActor(this);
		GameCanvas.blinkTimer = 0;
		for (int k = 0; k < GameCanvas.actorCount; k++) {
			if (GameCanvas.actors[k] != null && GameCanvas.actors[k].saveSlot != -98) {
				GameCanvas.saveActorState(GameCanvas.actors[k], GameCanvas.actors[k].saveSlot);
			}
		}
		for (int k = 0; k < GameCanvas.maxActors; k++) {
			if (GameCanvas.actorFlags[k] == -99) {
				GameCanvas.actorStates[k * 14] = -99;
			}
		}
	}

	/**
	 * Clears the items before the progress records are applied again.
	 */
	public static void resetRecords() {
		ownedItems = 0;
		activeItem = 0;
		specialAmmo = 0;
		collectedItems = 0;
	}

	/**
	 * Moves the actor to x, y at once, as a script command does.
	 */
	public final void setPosition(int newX, int newY) {
		x = newX;
		y = newY;
		fixedX = newX << 8;
		fixedY = newY << 8;
	}

	public static void grantItem(int item) {
		ownedItems |= item;
		activeItem = item;
	}

	private boolean useItem(int item) {
		if (item != 0 && (ownedItems & item) == 0) {
			return false;
		}
		activeItem = item;
		if (item != 1 && item != 8) {
			if (item != 0 && (state == 42 || state == 45)) {
				activeItem = 0;
				return false;
			}
		} else {
			if (specialAmmo <= 0 && item != 8) {
				useItem(0);
				return false;
			}
			if (state != 42 && state != 45) {
				setState(115);
			} else {
				setState(45);
			}
			GameCanvas.clearKeys();
			specialTimer = 90;
			frame = (specialTimer - 30 + 10) / 20;
			updateBounds();
		}
		return true;
	}

	private void updateProjectile() {
		switch (state) {
			case 13:
				if (isAnimationDone()) {
					updateBounds();
					setState(14);
					return;
				}
				break;
			case 14:
				updateBounds();
				if (intersects(attackBox, GameCanvas.player.bounds)) {
					GameCanvas.player.react(4, 0, 0, this);
				}
				if (isAnimationDone()) {
					GameCanvas.removeActor(this);
					return;
				}
				break;
			case 21:
			case 22:
				if (bounds == null) {
					GameCanvas.removeActor(this);
				}
				if (intersects(GameCanvas.player.bounds, bounds)) {
					GameCanvas.player.react(4, 0, 0, this);
					GameCanvas.removeActor(this);
					return;
				}
				if (state == 21 && GameCanvas.tileAt(bounds[2] / 10, bounds[3] / 10) == 20 && bounds[3] > GameCanvas.player.bounds[1]) {
					setState(24);
					accelY = 0;
					velY = 0;
					velX = 0;
					return;
				}
				if (state == 22 && !isVisible()) {
					GameCanvas.removeActor(this);
					return;
				}
				break;
			case 23:
				if (intersects(GameCanvas.player.bounds, bounds)) {
					GameCanvas.player.react(4, 0, 0, this);
				}
				if (GameCanvas.tileAt(bounds[2] / 10, bounds[3] / 10) == 20 && bounds[3] > GameCanvas.player.bounds[1]) {
					GameCanvas.removeActor(this);
				}
				break;
			case 24:
				if (isAnimationDone()) {
					GameCanvas.removeActor(this);
					return;
				}
				break;
			default:
				break;
		}
	}

	public static void unlock() {
		unlockFlags |= 1;
	}

	private void throwItem() {
		if (GameCanvas.thrownItem != null) {
			return;
		}
		if (GameCanvas.hasFlag(1)) {
			spawnAndAdd(49, 0, 249, GameCanvas.player.layer + 1);
		} else {
			spawnAndAdd(49, 0, 246, GameCanvas.player.layer + 1);
		}
		(GameCanvas.thrownItem = lastSpawned).velX = 2560;
		if (GameCanvas.player.facingLeft) {
			GameCanvas.thrownItem.velX = -GameCanvas.thrownItem.velX;
		}
		if (GameCanvas.player.state == 90) {
			GameCanvas.thrownItem.y = y - 17;
			return;
		}
		GameCanvas.thrownItem.y = y - 20;
	}

	private static void clearThrown() {
		GameCanvas.thrownItem = null;
	}
}
