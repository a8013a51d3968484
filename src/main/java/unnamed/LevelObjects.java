/*
 * Holds a level's non-tile objects: moving platforms, animated strips and decorations, falling
 * effects, perched actors, collectible projectiles and coins, checkpoints with their timed tile
 * triggers, landing puffs, bump sparks, and shooters with their bullets. Each object kind is a set
 * of parallel int arrays with a live count, or a fixed 30-slot ring for puffs and sparks. update()
 * advances every kind once per tick in a fixed order, reading and changing player and camera state
 * on the shared GameEngine. draw() renders only some kinds; the others have public draw methods
 * that it does not call. Removal copies the last live entry into the freed slot, so every loop
 * that removes entries runs from the highest index down.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import seldelia.GameMIDlet;

/**
 * Every coordinate here is in level space, and the draw methods subtract the camera. The 352 / 2
 * by 416 / 2 (176 by 208) area serves as the visible screen, and most on-screen checks pad it by
 * 32 px.
 */
public final class LevelObjects {

	// Owning game engine for access to scrolling & player state.
	private GameEngine game;

	// Moving platforms
	public int platformCount;

	public int bonusCount;

	public int[] platformX;

	public int[] platformY;

	public int[] platformActive;

	/**
	 * Inclusive horizontal range the platform's left edge may reach; a step that would leave it
	 * reverses the platform instead.
	 */
	public int[] platformMinX;

	public int[] platformMaxX;

	// Horizontal speed in px/frame (negative = left)
	public int[] platformSpeed;

	// 0 = pausing at a turn, 1 = moving
	public int[] platformState;

	/**
	 * Counts ticks of a turn pause; the platform starts moving again once this exceeds 20.
	 */
	public int[] platformStateTimer;

	public int[] platformAnimFrame;

	public int blockStripCount;

	public int blockStripMax;

	public int[] blockStripX;

	public int[] blockStripY;

	public int[] blockStripHeight;

	public int[] blockStripFrame;

	public int bigSpriteCount;

	public int dustCount;

	/**
	 * Big sprites are 32 by 32 and small ones 16 by 16, going by their draw code.
	 */
	public int[] bigSpriteX;

	public int[] bigSpriteY;

	public int[] bigSpriteFrame;

	public int smallSpriteCount;

	public int gemCount;

	public int[] smallSpriteX;

	public int[] smallSpriteY;

	public int[] smallSpriteFlip;

	public int[] smallSpriteFrame;

	// Falling effects (at most 10)
	public int effectCount;

	/**
	 * Level X of the effect; the draw adds the drift and 4 more pixels.
	 */
	public int[] effectX;

	public int[] effectY;

	// The effect is removed once its Y reaches this value
	public int[] effectEndY;

	// Horizontal sway, bouncing between -6 and 6
	public int[] effectDrift;

	/**
	 * Added to effectDrift each tick; it starts at 1 and flips sign whenever the drift passes 6,
	 * so the drift actually reaches 7 and -7 before turning back.
	 */
	public int[] effectDriftStep;

	public int[] effectFrame;

	public int spawnCount;

	public int[] spawnX;

	public int[] spawnY;

	public int[] spawnKind;

	/**
	 * Counts ticks only while the spawn point is near the screen horizontally; see
	 * updateSpawnPoints.
	 */
	public int[] spawnTimer;

	/**
	 * Source rectangles in the effect sheet, indexed by animation step 0 to 2.
	 */
	public static final int[] effectOffsetX = { 0, 7, 11 };

	public static final int[] effectOffsetY = { 0, 0, 0 };

	public static final int[] effectClipWidth = { 7, 4, 7 };

	public static final int[] effectClipHeight = { 7, 7, 7 };

	public int actorCount;

	public int trailCount;

	public int[] actorX;

	public int[] actorY;

	public int[] actorKind;

	public int[] actorFacing;

	/**
	 * Passed to addEffect as the end Y of the effect the actor drops when it takes off.
	 */
	public int[] actorParam;

	// 0 = idle, 1 = hop, 2 = blink, 3 = flying away, 4 = taking off
	public int[] actorState;

	public int[] actorFrame;

	/**
	 * Source rectangles in the actor sheet: index 0 idle, 1 and 2 blink, 4 and 5 flight.
	 */
	public static final int[] actorSrcX = { 0, 19, 38, 57, 76, 95 };

	public static final int[] actorSrcY = { 0, 0, 0, 0, 0, 0 };

	public static final int[] actorWidth = { 16, 16, 16, 16, 16, 16 };

	public static final int[] actorHeight = { 19, 19, 19, 19, 19, 19 };

	public int projectileCount;

	public int[] projectileX;

	public int[] projectileY;

	public int[] projectileType;

	// 0 = waiting, 1 = being pulled toward the player
	public int[] projectileState;

	/**
	 * Step counter of the pull toward the player: 0 to 2 are movement steps, and the entry is
	 * collected at 3.
	 */
	public int[] projectileSub;

	public int[] projectileFrame;

	public int checkpointCount;

	/**
	 * Raised by one for each trigger sharing the activated checkpoint's id; tickCheckpoint counts
	 * it down and ends the checkpoint at zero.
	 */
	public int checkpointTimer;

	// -1 = none
	public int activeCheckpoint;

	public int nextCheckpoint;

	public int[] checkpointX;

	public int[] checkpointY;

	public int[] checkpointId;

	/**
	 * Copied into game.scrollMode while this checkpoint is active.
	 */
	public int[] checkpointMode;

	/**
	 * Right scroll limit while active; the camera limit becomes this minus 177.
	 */
	public int[] checkpointScrollX;

	public int triggerCount;

	public int[] triggerX;

	public int[] triggerY;

	public int[] triggerId;

	public int[] triggerKind;

	/**
	 * Ticks until the trigger acts. It acts at 0, then drops to -1 and stays inactive.
	 */
	public int[] triggerTimer;

	public int solidCount;

	public int[] solidX;

	public int[] solidY;

	public int[] solidWidth;

	public int ropeCount;

	/**
	 * -1 means a landing may spawn puffs. Otherwise it counts 0 then 1 and returns to -1, so after
	 * a hit new landing puffs are blocked for two calls of tickLandingTimer.
	 */
	public int solidHitTimer;

	// Ring buffer of 30 puffs
	public int puffWriteIndex;

	// -1 = inactive slot
	public int[] puffFrame;

	public int[] puffX;

	public int[] puffY;

	/**
	 * Source rectangles in the puff sheet, indexed by puffFrame / 2.
	 */
	public static final int[] puffSrcX = { 0, 20, 32 };

	public static final int[] puffSrcY = { 0, 0, 0 };

	public static final int[] puffWidth = { 20, 12, 6 };

	public static final int[] puffHeight = { 21, 21, 21 };

	public int bumpCount;

	/**
	 * Cooldown after a bump hit, with the same -1, 0, 1 cycle as solidHitTimer.
	 */
	public int bumpTimer;

	public int[] bumpX;

	public int[] bumpY;

	public int[] bumpWidth;

	// Ring buffer of 30 sparks
	public int sparkWriteIndex;

	// -1 = inactive slot
	public int[] sparkFrame;

	public int[] sparkX;

	public int[] sparkY;

	/**
	 * Source rectangles in the spark sheet, indexed by sparkFrame / 2.
	 */
	public static final int[] sparkSrcX = { 0, 24 };

	public static final int[] sparkSrcY = { 0, 0 };

	public static final int[] sparkWidth = { 24, 21 };

	public static final int[] sparkHeight = { 25, 25 };

	public int shooterCount;

	public int debrisCount;

	public int[] shooterX;

	public int[] shooterY;

	// 0 = left, otherwise right
	public int[] shooterFacing;

	/**
	 * Runs 0 to 199; a bullet is fired as it reaches 4, and the top tile animates while it is 0 to
	 * 5.
	 */
	public int[] shooterTimer;

	// Bullets (at most 20)
	public int bulletCount;

	public int[] bulletX;

	public int[] bulletY;

	// Sign gives the direction
	public int[] bulletSpeed;

	public int[] bulletFrame;

	/**
	 * Source rectangles in the bullet sheet, indexed by bulletFrame >> 1.
	 */
	public static final int[] bulletSrcX = { 0, 15, 29 };

	public static final int[] bulletSrcY = { 0, 0, 0 };

	public static final int[] bulletWidth = { 15, 14, 19 };

	public static final int[] bulletHeight = { 15, 15, 15 };

	public int coinCount;

	public int ringCount;

	public int[] coinX;

	public int[] coinY;

	/**
	 * Allocates only the fixed-size pools: 10 effects, 30 puffs, 30 sparks and 20 bullets.
	 */
	public LevelObjects(GameEngine game) {
		this.game = game;
		effectCount = 0;
		effectX = new int[10];
		effectY = new int[10];
		effectEndY = new int[10];
		effectDrift = new int[10];
		effectDriftStep = new int[10];
		effectFrame = new int[10];

		puffFrame = new int[30];
		puffX = new int[30];
		puffY = new int[30];

		sparkFrame = new int[30];
		sparkX = new int[30];
		sparkY = new int[30];

		bulletX = new int[20];
		bulletY = new int[20];
		bulletSpeed = new int[20];
		bulletFrame = new int[20];
	}

	/**
	 * Clears the landing cooldown, empties both rings by marking every slot -1 and restarting the
	 * write index at 0, and drops all bullets. Other object kinds keep their contents.
	 */
	public final void reset() {
		this.solidHitTimer = -1;
		this.puffWriteIndex = 0;
		for (int i = 0; i < 30; ++i) {
			this.puffFrame[i] = -1;
			this.puffX[i] = -1;
			this.puffY[i] = -1;
		}
		this.sparkWriteIndex = 0;
		for (int i = 0; i < 30; ++i) {
			this.sparkFrame[i] = -1;
			this.sparkX[i] = -1;
			this.sparkY[i] = -1;
		}
		this.bulletCount = 0;
	}

	/**
	 * activateCheckpoint runs before updateTriggers, so triggers of a checkpoint activated this
	 * tick already count down in the same tick. The cooldown ticks run before the puff and spark
	 * updates.
	 */
	public final void update() {
		this.activateCheckpoint();
		this.updateTriggers();
		this.tickLandingTimer();
		this.tickBumpTimer();
		this.updateProjectiles();
		this.updateEffects();
		this.updateSpawnPoints();
		this.updateActors();
		this.updatePuffs();
		this.updateSparks();
		this.updateSmallSpriteFrames();
		this.updateBigSpriteFrames();
		this.updateBlockStripFrames();
		this.updatePlatforms();
		this.updateShooters();
		this.updateBullets();
		this.collectCoins();
	}

	public final void draw(Graphics g) {
		this.drawEffects(g);
		this.drawActors(g);
		this.drawBlockStrips(g);
		this.drawPlatforms(g);
		this.drawShooters(g);
		this.drawCoins(g);
	}

	/**
	 * The projectile's hit box starts 16 px up and left of its position and is 40 px square for
	 * type 0 or 56 px for type 1; any other type never collides.
	 */
	private boolean collidesWithProjectile(int index, int objX, int objY, int objW, int objH) {
		if (projectileType[index] == 0) {
			if (game.rectsOverlap(objX, objY, objW, objH, projectileX[index] - 16, projectileY[index] - 16, 40, 40)) {
				return true;
			}
		} else if (projectileType[index] == 1) {
			if (game.rectsOverlap(objX, objY, objW, objH, projectileX[index] - 16, projectileY[index] - 16, 56, 56)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scatters count type 0 projectiles, each offset from the origin by GameCanvas.randomIndex of
	 * the spread on each axis. Once the pool is full the extra ones are dropped.
	 */
	public final void spawnBurst(int count, int originX, int originY, int spreadX, int spreadY) {
		for (int i = 0; i < count; ++i) {
			this.addProjectile(originX + GameCanvas.randomIndex(spreadX), originY + GameCanvas.randomIndex(spreadY), 0);
		}
	}

	private void addProjectile(int x, int y, int type) {
		// Capacity is the length of the projectile arrays, so a full pool ignores the new entry.
		if (this.projectileCount + 1 <= this.projectileX.length) {
			this.projectileX[this.projectileCount] = x;
			this.projectileY[this.projectileCount] = y;
			this.projectileType[this.projectileCount] = type;
			this.projectileState[this.projectileCount] = 0;
			this.projectileSub[this.projectileCount] = 0;
			this.projectileFrame[this.projectileCount] = 0;
			++this.projectileCount;
		}
	}

	/**
	 * Moves the last entry into the freed slot, so callers must walk indices downward to avoid
	 * skipping the moved entry.
	 */
	private void removeProjectile(int index) {
		--this.projectileCount;
		if (this.projectileCount > 0) {
			this.projectileX[index] = this.projectileX[this.projectileCount];
			this.projectileY[index] = this.projectileY[this.projectileCount];
			this.projectileType[index] = this.projectileType[this.projectileCount];
			this.projectileState[index] = this.projectileState[this.projectileCount];
			this.projectileSub[index] = this.projectileSub[this.projectileCount];
		}
	}

	private void updateProjectiles() {
		// The animation frame cycles 0 to 5 and is drawn as step frame >> 1 (0 to 2). In state 0
		// the player's box is 24 by 47 px standing on posY.
		for (int i = this.projectileCount - 1; i >= 0; --i) {
			this.projectileFrame[i] = (this.projectileFrame[i] + 1) % 6;
			if (this.projectileState[i] == 0) {
				boolean hit = this.collidesWithProjectile(i, game.player.posX, game.player.posY - 47, 24, 47);
				if (hit) {
					this.projectileState[i] = 1;
					this.projectileSub[i] = 0;
				}
			} else if (this.projectileState[i] == 1) {
				// Close in on the player over three frames, then collect on the fourth
				int sub = this.projectileSub[i];
				int newSub = this.projectileSub[i] + 1;
				int targetX = game.player.posX + 12;
				int targetY = game.player.posY - 23;
				// Centre offset is half the drawn size: 9 px sprites use about 4, 14 px sprites
				// use 7.
				int pcx = this.projectileX[i] + (this.projectileType[i] == 0 ? 4 : 7);
				int pcy = this.projectileY[i] + (this.projectileType[i] == 0 ? 4 : 7);

				// newSub is always sub + 1, so each branch is chosen by sub alone.
				if (sub == 0 & newSub > sub) {
					int vx = (targetX - pcx) / 3;
					int vy = (targetY - pcy) / 3;
					this.projectileX[i] = this.projectileX[i] + vx;
					this.projectileY[i] = this.projectileY[i] + vy;
				} else if (sub == 1 & newSub > sub) {
					int vx = (targetX - pcx) / 2;
					int vy = (targetY - pcy) / 2;
					this.projectileX[i] = this.projectileX[i] + vx;
					this.projectileY[i] = this.projectileY[i] + vy;
				} else if (sub == 2 & newSub > sub) {
					int vx = (targetX - pcx) / 1;
					int vy = (targetY - pcy) / 1;
					this.projectileX[i] = this.projectileX[i] + vx;
					this.projectileY[i] = this.projectileY[i] + vy;
				} else if (sub == 3 & newSub > sub) {
					// Type 0 adds 1 pickup and 10 score, type 1 adds 10 pickups and 100 score.
					if (this.projectileType[i] == 0) {
						++GameData.pickupCount;
						game.player.addScore(10);
					} else if (this.projectileType[i] == 1) {
						GameData.pickupCount += 10;
						game.player.addScore(100);
					}
					this.removeProjectile(i);
					GameMIDlet.instance.playSound(2);
					// Skips the increment below, since slot i now holds the entry moved from the
					// end.
					continue;
				}
				this.projectileSub[i]++;
			}
		}
	}

	public final void drawProjectiles(Graphics g) {
		for (int i = this.projectileCount - 1; i >= 0; --i) {
			int drawX = this.projectileX[i] - game.cameraX;
			int drawY = this.projectileY[i] - game.cameraY;
			int srcX = 0;
			int srcY = 0;
			// Frames 0 to 5 map to steps 0 to 2, each held for two ticks. Type 0 takes 9 px cells
			// from x 42, y 5, and type 1 takes 14 px cells from x 0.
			int idx = this.projectileFrame[i] >> 1;
			if (this.projectileType[i] == 0) {
				srcX = 42 + idx * 9;
				srcY = 5;
				game.drawClippedSprite(g, GameCanvas.imgProjectiles, drawX, drawY, 9, 9, srcX, srcY);

			} else if (this.projectileType[i] == 1) {
				srcX = idx * 14;
				srcY = 0;
				game.drawClippedSprite(g, GameCanvas.imgProjectiles, drawX, drawY, 14, 14, srcX, srcY);
			}
		}
	}

	/**
	 * Ends the active checkpoint when its timer reaches zero: scrolling goes back to mode 0 and
	 * the camera may again reach the level's right edge, at levelWidth - 1 - 176. A timer already
	 * at or below zero on entry only keeps decreasing.
	 */
	public final void tickCheckpoint() {
		if (this.activeCheckpoint != -1) {
			--this.checkpointTimer;
			if (this.checkpointTimer == 0) {
				this.activeCheckpoint = -1;
				game.scrollMode = 0;
				game.cameraMaxX = game.levelWidth - 1 - 352 / 2;
			}
		}
	}

	/**
	 * Checkpoints are taken strictly in index order through nextCheckpoint, and only while none is
	 * active. One activates when the player's centre is less than 32 px from its X in either
	 * direction.
	 */
	private void activateCheckpoint() {
		if (this.activeCheckpoint == -1 & this.nextCheckpoint < this.checkpointCount
				& this.nextCheckpoint != -1) {
			if (GameCanvas.absolute(this.checkpointX[this.nextCheckpoint] - game.player.getCenterX()) < 32) {
				// Post-increment stores the current index as active and advances nextCheckpoint to
				// the following one.
				this.activeCheckpoint = this.nextCheckpoint++;
				game.scrollMode = this.checkpointMode[this.activeCheckpoint];
				game.cameraMaxX = this.checkpointScrollX[this.activeCheckpoint] - 352 / 2 - 1;
				int id = this.checkpointId[this.activeCheckpoint];
				// For example, three triggers with this id raise checkpointTimer by 3.
				for (int i = 0; i < this.triggerCount; ++i) {
					if (this.triggerId[i] == id) {
						this.checkpointTimer++;
					}
				}
			}
		}
	}

	/**
	 * Only triggers whose id matches the active checkpoint are ticked. Each acts once, on the tick
	 * its timer is 0: kind 0 calls showTile and kind 1 calls hideTile at its cell, and other kinds
	 * only count down.
	 */
	private void updateTriggers() {
		if (this.activeCheckpoint != -1) {
			for (int i = 0; i < this.triggerCount; ++i) {
				if (this.triggerId[i] == this.checkpointId[this.activeCheckpoint] & this.triggerTimer[i] > -1) {
					if (this.triggerTimer[i] == 0) {
						if (this.triggerKind[i] == 0) {
							game.tileMap.showTile(this.triggerX[i], this.triggerY[i]);
						} else if (this.triggerKind[i] == 1) {
							game.tileMap.hideTile(this.triggerX[i], this.triggerY[i]);
						}
					}
					--this.triggerTimer[i];
				}
			}
		}
	}

	/**
	 * The third argument is stored as the Y at which the effect disappears. Drift starts at 0
	 * moving right, and calls beyond 10 live effects are ignored.
	 */
	private void addEffect(int x, int y, int type) {
		if (this.effectCount < 10) {
			this.effectX[this.effectCount] = x;
			this.effectY[this.effectCount] = y;
			this.effectEndY[this.effectCount] = type;
			this.effectDrift[this.effectCount] = 0;
			this.effectDriftStep[this.effectCount] = 1;
			this.effectFrame[this.effectCount] = 0;
			++this.effectCount;
		}
	}

	private void removeEffect(int index) {
		--this.effectCount;
		if (this.effectCount > 0) {
			this.effectX[index] = this.effectX[this.effectCount];
			this.effectY[index] = this.effectY[this.effectCount];
			this.effectEndY[index] = this.effectEndY[this.effectCount];
			this.effectDrift[index] = this.effectDrift[this.effectCount];
			this.effectDriftStep[index] = this.effectDriftStep[this.effectCount];
			this.effectFrame[index] = this.effectFrame[this.effectCount];
		}
	}

	/**
	 * Each tick the effect falls 2 px and is removed once it reaches its end Y, before its drift
	 * and frame change. The frame cycles 0 to 17.
	 */
	private void updateEffects() {
		for (int i = this.effectCount - 1; i >= 0; --i) {
			this.effectY[i] += 2;
			if (this.effectY[i] >= this.effectEndY[i]) {
				removeEffect(i);
				continue;
			}
			this.effectDrift[i] += this.effectDriftStep[i];
			if (this.effectDrift[i] > 6 || this.effectDrift[i] < -6) {
				this.effectDriftStep[i] = -this.effectDriftStep[i];
			}
			this.effectFrame[i] = (this.effectFrame[i] + 1) % 18;
		}
	}

	private void drawEffects(Graphics g) {
		for (int i = 0; i < this.effectCount; ++i) {
			int drawX = this.effectX[i] + this.effectDrift[i] + 4 - game.cameraX;
			int drawY = this.effectY[i] - game.cameraY;
			// frame / 2 % 3 gives steps 0, 0, 1, 1, 2, 2 repeated three times per 18-frame cycle.
			int idx = this.effectFrame[i] / 2 % 3;
			int srcX = effectOffsetX[idx];
			int srcY = effectOffsetY[idx];

			// The clip limits drawing to one cell, and shifting the whole sheet left by srcX
			// brings that cell under the clip.
			g.setClip(drawX, drawY, effectClipWidth[idx], effectClipHeight[idx]);
			g.drawImage(GameCanvas.imgEffects, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void updateSpawnPoints() {
		for (int i = 0; i < this.spawnCount; ++i) {
			int screenX = this.spawnX[i] - game.cameraX;
			// The timer runs only while the spawn point is between -32 and 208 px on screen, so
			// effects spawn only near the view.
			if (screenX > -32 & screenX < 208) {
				++this.spawnTimer[i];
				// Going past 160 resets to 0, so one effect spawns at tick 30 of every 161
				// on-screen ticks.
				if (this.spawnTimer[i] > 160) {
					this.spawnTimer[i] = 0;
					continue;
				}
				if (this.spawnTimer[i] == 30) {
					this.addEffect(this.spawnX[i], this.spawnY[i], this.spawnKind[i]);
				}
			}
		}
	}

	private void removeActor(int index) {
		--this.actorCount;
		if (this.actorCount > 0) {
			this.actorX[index] = this.actorX[this.actorCount];
			this.actorY[index] = this.actorY[this.actorCount];
			this.actorKind[index] = this.actorKind[this.actorCount];
			this.actorFacing[index] = this.actorFacing[this.actorCount];
			this.actorParam[index] = this.actorParam[this.actorCount];
			this.actorState[index] = this.actorState[this.actorCount];
			this.actorFrame[index] = this.actorFrame[this.actorCount];
		}
	}

	/**
	 * States: 0 idle waits, 2 blink and 1 hop return to idle, 4 takes off, then 3 flies until off
	 * screen, where the actor is removed. For a frame counter f, "group" is f >> 1, and a group
	 * rising past some value marks a two-tick step.
	 */
	private void updateActors() {
		for (int i = this.actorCount - 1; i >= 0; --i) {
			if (this.actorState[i] == 3) {
				// A flying actor moves 6 px sideways and 2 px up per tick. It is removed once more
				// than 32 px outside the 176 by 208 view.
				int speed = this.actorFacing[i] == 0 ? -6 : 6;
				int dx = 0;
				this.actorX[i] += speed;

				int dy = -2;
				this.actorY[i] += dy;
				this.actorFrame[i] = (this.actorFrame[i] + 1) % 16;

				int screenX = this.actorX[i] - game.cameraX;
				int screenY = this.actorY[i] - game.cameraY;
				if (screenX < -32 || screenX > 208 || screenY < -32 || screenY > 240) {
					removeActor(i);
				}
			} else if (this.actorState[i] == 4) {
				++this.actorFrame[i];
				// Groups rise at frames 2, 4 and 6, so the actor shifts 2 px outward and 2 px down
				// twice, then starts flying on frame 6.
				int oldGroup = this.actorFrame[i] - 1 >> 1;
				int newGroup = this.actorFrame[i] >> 1;
				if (newGroup > oldGroup) {
					if (oldGroup == 0 || oldGroup == 1) {
						this.actorX[i] += this.actorFacing[i] == 0 ? -2 : 2;
						this.actorY[i] += 2;
					} else if (oldGroup == 2) {
						this.actorState[i] = 3;
					}
				}
			} else if (this.actorState[i] == 0) {
				// The player comes within 58 px of the actor's centre (X + 8), and the actor takes
				// off, dropping an effect 3 px right of and 20 px below its position.
				int relX = this.actorX[i] + 8 - game.player.getCenterX();
				if (relX < 58 & relX > -58) {
					this.actorState[i] = 4;
					this.actorFrame[i] = 0;
					this.addEffect(this.actorX[i] + 3, this.actorY[i] + 20, this.actorParam[i]);
				} else {
					++this.actorFrame[i];
					int oldGroup = this.actorFrame[i] - 1 >> 1;
					int newGroup = this.actorFrame[i] >> 1;
					// After 42 idle ticks (group 20 rising to 21), kind 0 blinks and kind 1 blinks
					// or hops by a random draw. Other kinds never meet this again and stay idle.
					if (newGroup > oldGroup & oldGroup == 20) {
						if (this.actorKind[i] == 0) {
							this.actorState[i] = 2;
							this.actorFrame[i] = 0;
						} else if (this.actorKind[i] == 1) {
							if (GameCanvas.randomIndex(100) > 50) {
								this.actorState[i] = 2;
							} else {
								this.actorState[i] = 1;
							}
							this.actorFrame[i] = 0;
						}
					}
				}
			} else if (this.actorState[i] == 2) {
				++this.actorFrame[i];
				int oldGroup = this.actorFrame[i] - 1 >> 1;
				int newGroup = this.actorFrame[i] >> 1;
				// Blink and hop both end on frame 6, so each lasts six ticks.
				if (newGroup > oldGroup & oldGroup == 2) {
					this.actorState[i] = 0;
					this.actorFrame[i] = 0;
				}
			} else if (this.actorState[i] == 1) {
				++this.actorFrame[i];
				int oldGroup = this.actorFrame[i] - 1 >> 1;
				int newGroup = this.actorFrame[i] >> 1;
				if (newGroup > oldGroup & oldGroup == 2) {
					this.actorState[i] = 0;
					this.actorFrame[i] = 0;
				}
			}
		}
	}

	private void drawActors(Graphics g) {
		for (int i = this.actorCount - 1; i >= 0; --i) {
			int drawX = this.actorX[i] - game.cameraX;
			int drawY = this.actorY[i] - game.cameraY + 8;
			int idx = 0;
			int srcX = 0;
			int srcY = 0;

			if (this.actorState[i] == 3) {
				// Flight alternates cells 4 and 5 every two ticks; take-off holds cell 4.
				idx = 4 + this.actorFrame[i] / 2 % 2;
			} else if (this.actorState[i] == 4) {
				idx = 4;
			} else if (this.actorState[i] == 0) {
				idx = 0;
			} else if (this.actorState[i] == 2) {
				// Blink shows cells 1, 2, 1 for two ticks each.
				int idxR = this.actorFrame[i] / 2;
				if (idxR == 0) {
					idx = 1;
				} else if (idxR == 1) {
					idx = 2;
				} else if (idxR == 2) {
					idx = 1;
				}
			} else if (this.actorState[i] == 1) {
				// Hop keeps the idle cell but lifts it 4, 8, then 4 px and nudges it 4, 4, then 2
				// px toward the facing side.
				int idxR = this.actorFrame[i] / 2;
				if (idxR == 0) {
					drawX += this.actorFacing[i] == 0 ? -4 : 4;
					drawY -= 4;
					idx = 0;
				} else if (idxR == 1) {
					drawX += this.actorFacing[i] == 0 ? -4 : 4;
					drawY -= 8;
					idx = 0;
				} else if (idxR == 2) {
					drawX += this.actorFacing[i] == 0 ? -2 : 2;
					drawY -= 4;
					idx = 0;
				}
			}

			int w = actorWidth[idx];
			int h = actorHeight[idx];
			srcX = actorSrcX[idx];
			srcY = actorSrcY[idx];

			// Facing 1 draws the cell mirrored.
			game.drawSprite(g, GameCanvas.imgActors, drawX, drawY, w, h, srcX, srcY, this.actorFacing[i] == 1);
		}
	}

	/**
	 * Probes a point 2 px above the player's feet at their centre; isDouble gives two small puffs
	 * instead of one large one.
	 */
	public final void checkLanding(boolean isDouble) {
		this.checkLandingAt(isDouble, game.player.getCenterX(), game.player.posY - 2);
	}

	/**
	 * Skipped during the landing cooldown and when x is more than 32 px outside the screen
	 * horizontally. Only the first solid whose 16 px tall band holds the point makes puffs, placed
	 * 4 px above its top.
	 */
	public final void checkLandingAt(boolean isDouble, int x, int y) {
		if (this.solidHitTimer == -1) {
			int screenX = x - game.cameraX;
			if (screenX < -32 || screenX > 208) {
				return;
			}
			for (int s = 0; s < this.solidCount; ++s) {
				if (game.pointInRect(x, y, this.solidX[s], this.solidY[s], this.solidWidth[s], 16)) {
					this.solidHitTimer = 0;
					if (isDouble) {
						this.addPuff(x + 8, this.solidY[s] - 4, 2);
						this.addPuff(x - 8, this.solidY[s] - 4, 2);
					} else {
						this.addPuff(x, this.solidY[s] - 4, 0);
					}
					return;
				}
			}
		}
	}

	/**
	 * Moves the cooldown -1 to stay, 0 to 1, and 1 to -1.
	 */
	public final void tickLandingTimer() {
		if (this.solidHitTimer > -1) {
			++this.solidHitTimer;
			if (this.solidHitTimer > 1) {
				this.solidHitTimer = -1;
			}
		}
	}

	/**
	 * The type is the starting frame, so type 2 skips the two largest frames. When every slot is
	 * live, the oldest is overwritten in turn.
	 */
	public final void addPuff(int x, int y, int type) {
		this.puffFrame[this.puffWriteIndex] = type;
		this.puffX[this.puffWriteIndex] = x;
		this.puffY[this.puffWriteIndex] = y;
		this.puffWriteIndex = (this.puffWriteIndex + 1) % 30;
	}

	/**
	 * A puff lives until its frame reaches 6; type 0 shows steps 0, 0, 1, 1, 2, 2, and type 2
	 * shows only 1, 1, 2, 2.
	 */
	public final void updatePuffs() {
		for (int i = 0; i < 30; ++i) {
			if (this.puffFrame[i] != -1) {
				++this.puffFrame[i];
				if (this.puffFrame[i] >= 6) {
					this.puffFrame[i] = -1;
				}
			}
		}
	}

	public final void drawPuffs(Graphics g) {
		for (int i = 0; i < 30; ++i) {
			if (this.puffFrame[i] != -1) {
				int idx = this.puffFrame[i] / 2;
				int tileW = puffWidth[idx];
				int tileH = puffHeight[idx];
				int srcX = puffSrcX[idx];
				int srcY = puffSrcY[idx];
				// Puffs are centred horizontally on their X and hang down from their Y.
				int drawX = this.puffX[i] - tileW / 2 - game.cameraX;
				int drawY = this.puffY[i] - game.cameraY;
				game.drawSprite(g, GameCanvas.imgPuff, drawX, drawY, tileW, tileH, srcX, srcY, false);
			}
		}
	}

	private void updateSmallSpriteFrames() {
		for (int i = 0; i < this.smallSpriteCount; ++i) {
			// The frame cycles 0 to 15 and is drawn as frame >> 2, so each step holds four ticks.
			this.smallSpriteFrame[i] = (this.smallSpriteFrame[i] + 1) % 16;
		}
	}

	public final void drawSmallSprites(Graphics g) {
		for (int i = 0; i < this.smallSpriteCount; ++i) {
			int drawX = this.smallSpriteX[i] - game.cameraX;
			int drawY = this.smallSpriteY[i] - game.cameraY;
			if (drawX + 16 >= 0 & drawY + 16 >= 0
					& drawX < 352 / 2
					& drawY < 416 / 2) {
				int frameIdx = this.smallSpriteFrame[i] >> 2;
				// A nonzero flip starts from the second set of three cells at x 48. Steps 0, 1, 2,
				// 3 pick cells 0, 1, 2, 1, a back-and-forth loop.
				int srcX = this.smallSpriteFlip[i] == 0 ? 0 : 3 * 16;
				if (frameIdx == 1 || frameIdx == 3) {
					srcX += 16;
				} else if (frameIdx == 2) {
					srcX += 32;
				}
				g.setClip(drawX, drawY, 16, 16);
				g.drawImage(GameCanvas.imgSmallSprite, drawX - srcX, drawY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	private void updateBigSpriteFrames() {
		for (int i = 0; i < this.bigSpriteCount; ++i) {
			// Eight frames map through >> 1 to cells 0 to 3 (srcX 0, 32, 64, 96), two ticks each.
			this.bigSpriteFrame[i] = (this.bigSpriteFrame[i] + 1) % 8;
		}
	}

	public final void drawBigSprites(Graphics g) {
		for (int i = 0; i < this.bigSpriteCount; ++i) {
			int drawX = this.bigSpriteX[i] - game.cameraX;
			int drawY = this.bigSpriteY[i] - game.cameraY;
			if (drawX + 32 >= 0 & drawY + 32 >= 0
					& drawX < 352 / 2
					& drawY < 416 / 2) {
				int srcX = this.bigSpriteFrame[i] >> 1;
				srcX *= 32;
				g.setClip(drawX, drawY, 32, 32);
				g.drawImage(GameCanvas.imgBigSprite, drawX - srcX, drawY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	private void updateBlockStripFrames() {
		for (int i = 0; i < this.blockStripCount; ++i) {
			// Frames 0 to 5 map to animation columns 0 to 2, two ticks each.
			this.blockStripFrame[i] = (this.blockStripFrame[i] + 1) % 6;
		}
	}

	/**
	 * Each strip is a 20 px column: an 8 px cap above drawY, a body down to endY, and a 48 by 16
	 * base centred under the column by the + 10 - 24 offset.
	 */
	private void drawBlockStrips(Graphics g) {
		for (int i = 0; i < this.blockStripCount; ++i) {
			int drawX = this.blockStripX[i] + 8 - 10 - game.cameraX;
			// The horizontal test uses about 30 px either side of the column's centre, so the wide
			// base is not culled early.
			if (drawX + 8 + 30 >= 0 & drawX + 8 - 30 < 352 / 2) {
				int drawY = this.blockStripY[i] + 8 - game.cameraY;
				int endY = drawY + this.blockStripHeight[i] - 8;
				int frameIdx = this.blockStripFrame[i] >> 1;
				game.drawSprite(g, GameCanvas.imgStripTop, drawX, drawY - 8, 20, 8, frameIdx * 20, 0, false);
				// Body is tiled in pieces of at most 48 px
				int tileY = drawY;
				while (tileY < endY) {
					// For example, a height of 120 gives a body of 112 px, drawn as pieces of 48,
					// 48 and 16.
					int tileH = tileY + 48 > endY ? endY - tileY : 48;
					game.drawSprite(g, GameCanvas.imgStripBody, drawX, tileY, 20, tileH, frameIdx * 20, 0, false);
					tileY += 48;
				}
				game.drawSprite(g, GameCanvas.imgStripBase, drawX + 10 - 24, endY, 48, 16, frameIdx * 48, 0, false);
			}
		}
	}

	/**
	 * Platforms are 64 by 16 px. Returns the first platform whose box contains the point, or -1.
	 */
	public final int findPlatformAt(int px, int py) {
		for (int i = 0; i < this.platformCount; ++i) {
			if (game.pointInRect(px, py, this.platformX[i], this.platformY[i], 64, 16)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Facing right (1) tests the platform's left edge, otherwise its right edge (+64), against the
	 * given rectangle.
	 */
	public final int findPlatformEdge(int px, int py, int groundW, int groundH, byte facing) {
		for (int i = 0; i < this.platformCount; ++i) {
			if (facing == 1) {
				if (game.pointInRect(this.platformX[i], this.platformY[i], px, py, groundW, groundH)) {
					return i;
				}
			} else if (game.pointInRect(this.platformX[i] + 64, this.platformY[i], px, py, groundW, groundH)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Inactive platforms still animate but never move. A move that would leave the min/max range
	 * reverses the speed and starts a pause of 21 ticks without moving that tick.
	 */
	private void updatePlatforms() {
		for (int i = 0; i < this.platformCount; ++i) {
			this.platformAnimFrame[i] = (this.platformAnimFrame[i] + 1) % 16;
			if (this.platformActive[i] == 1) {
				if (this.platformState[i] == 0) {
					++this.platformStateTimer[i];
					if (this.platformStateTimer[i] > 20) {
						this.platformState[i] = 1;
					}
				} else if (this.platformState[i] == 1) {
					int nextX = this.platformX[i] + this.platformSpeed[i];
					if (nextX > this.platformMaxX[i] || nextX < this.platformMinX[i]) {
						this.platformSpeed[i] = -this.platformSpeed[i];
						this.platformStateTimer[i] = 0;
						this.platformState[i] = 0;
					} else if (!game.rectsOverlap(nextX, this.platformY[i], 64, 16, game.player.posX, game.player.posY - 5, 24, 3)) {
						// Carry a player standing on the platform
						if (game.player.posY == this.platformY[i] && game.rectsOverlap(this.platformX[i], this.platformY[i], 64, 16,
								game.player.posX, game.player.getTopY(), 24, 47)) {
							game.player.posX = game.player.posX + this.platformSpeed[i];
						}
						this.platformX[i] = nextX;
					}
				}
			}
		}
	}

	private void drawPlatforms(Graphics g) {
		for (int i = 0; i < this.platformCount; ++i) {
			// Steps 0, 1, 2, 3 become cells 0, 1, 2, 1, a back-and-forth loop of four ticks each.
			// The 64 px platform is drawn as two 32 px halves, each culled on its own.
			int s = this.platformAnimFrame[i] >> 2;
			if (s == 3) {
				s = 1;
			}
			int dx = this.platformX[i] - game.cameraX;
			int dy = this.platformY[i] - game.cameraY;
			int startX = 0;
			int startY = 0;
			for (int off = 0; off < 2; ++off) {
				int tx = dx + off * 32;
				if (tx + 32 >= 0 & dy + 16 >= 0
						& tx < 352 / 2
						& dy < 416 / 2) {
					game.drawSprite(g, GameCanvas.imgPlatform, tx, dy, 32, 16, s * 32, 0, false);
				}
			}
		}
	}

	public final void tickBumpTimer() {
		if (this.bumpTimer > -1) {
			++this.bumpTimer;
			if (this.bumpTimer > 1) {
				this.bumpTimer = -1;
			}
		}
	}

	/**
	 * Probes 2 px below the player's feet at their centre and passes the player's energy as power,
	 * which checkBumpHit does not read.
	 */
	public final void checkBumpFromBelow() {
		this.checkBumpHit(game.player.getCenterX(), game.player.posY + 2, game.player.energy);
	}

	/**
	 * Mirrors checkLandingAt with the bump cooldown. The first matching bump block spawns two
	 * sparks 8 px either side of x, 17 px above the block top.
	 */
	public final void checkBumpHit(int px, int py, int power) {
		if (this.bumpTimer == -1) {
			int screenX = px - game.cameraX;
			if (screenX < -32 || screenX > 208) {
				return;
			}
			for (int b = 0; b < this.bumpCount; ++b) {
				if (game.pointInRect(px, py, this.bumpX[b], this.bumpY[b], this.bumpWidth[b], 16)) {
					this.bumpTimer = 0;
					int offsetX = 0;
					this.addSpark(px + 8 + offsetX, bumpY[b] - 17, 0);
					this.addSpark(px - 8 + offsetX, bumpY[b] - 17, 0);
					return;
				}
			}
		}
	}

	/**
	 * Same ring layout as addPuff. The type is the starting frame; sparks live until frame 4, so
	 * type 0 shows cells 0, 0, 1, 1.
	 */
	public final void addSpark(int x, int y, int type) {
		this.sparkFrame[this.sparkWriteIndex] = type;
		this.sparkX[this.sparkWriteIndex] = x;
		this.sparkY[this.sparkWriteIndex] = y;
		this.sparkWriteIndex = (this.sparkWriteIndex + 1) % 30;
	}

	public final void updateSparks() {
		for (int i = 0; i < 30; ++i) {
			if (this.sparkFrame[i] != -1) {
				++this.sparkFrame[i];
				if (this.sparkFrame[i] >= 4) {
					this.sparkFrame[i] = -1;
				}
			}
		}
	}

	public final void drawSparks(Graphics g) {
		for (int i = 0; i < 30; ++i) {
			if (this.sparkFrame[i] != -1) {
				int idx = this.sparkFrame[i] / 2;
				int tileW = sparkWidth[idx];
				int tileH = sparkHeight[idx];
				int srcX = sparkSrcX[idx];
				int srcY = sparkSrcY[idx];
				// Sparks are centred horizontally on their X, like puffs.
				int drawX = this.sparkX[i] - tileW / 2 - game.cameraX;
				int drawY = this.sparkY[i] - game.cameraY;
				game.drawSprite(g, GameCanvas.imgSpark, drawX, drawY, tileW, tileH, srcX, srcY, false);
			}
		}
	}

	private void updateShooters() {
		for (int i = 0; i < this.shooterCount; ++i) {
			++this.shooterTimer[i];
			// Fire when the timer enters its second frame pair
			if ((this.shooterTimer[i] >> 1) > (this.shooterTimer[i] - 1 >> 1) & (this.shooterTimer[i] - 1 >> 1) == 1) {
				int bw = 16;
				// The bullet starts 24 px toward the facing side from the shooter's X + 8, 48 px
				// above its base, and moves at 4 px per tick.
				this.addBullet(
						this.shooterX[i] + bw - 8 + (this.shooterFacing[i] == 0 ? -24 : 24),
						this.shooterY[i] - 48, this.shooterFacing[i] == 0 ? -4 : 4);
			}
			// The modulo after firing makes the cycle 200 ticks: the timer goes 199 to 200, misses
			// the fire test, and becomes 0.
			this.shooterTimer[i] = this.shooterTimer[i] % 200;
		}
	}

	private void drawShooters(Graphics g) {
		for (int i = 0; i < this.shooterCount; ++i) {
			int idx = this.shooterTimer[i] >> 1;
			int dx = this.shooterX[i] - game.cameraX;
			// A shooter is a 32 by 48 column rising from shooterY. Only its top tile animates; the
			// two lower tiles reuse cell 3.
			int dy = this.shooterY[i] - 48 - game.cameraY + 8;
			int startX = 0;
			int startY = 0;
			if (game.rectsOverlap(dx, dy, 32, 48, 0, 0, 352 / 2, 416 / 2)) {
				if (idx == 0 || idx == 1 || idx == 2) {
					game.drawClippedSprite(g, GameCanvas.imgShooter, dx, dy, 32, 16, idx * 32, 0);
				} else {
					game.drawClippedSprite(g, GameCanvas.imgShooter, dx, dy, 32, 16, 0, 0);
				}
				game.drawClippedSprite(g, GameCanvas.imgShooter, dx, dy + 16, 32, 16, 3 * 32, 0);
				game.drawClippedSprite(g, GameCanvas.imgShooter, dx, dy + 32, 32, 16, 3 * 32, 0);
			}
		}
	}

	/**
	 * At most 20 bullets; further shots are dropped.
	 */
	private void addBullet(int x, int y, int speed) {
		if (this.bulletCount < 20) {
			this.bulletX[this.bulletCount] = x;
			this.bulletY[this.bulletCount] = y;
			this.bulletSpeed[this.bulletCount] = speed;
			this.bulletFrame[this.bulletCount] = 0;
			++this.bulletCount;
		}
	}

	private void removeBullet(int index) {
		--this.bulletCount;
		if (this.bulletCount > 0) {
			this.bulletX[index] = this.bulletX[this.bulletCount];
			this.bulletY[index] = this.bulletY[this.bulletCount];
			this.bulletSpeed[index] = this.bulletSpeed[this.bulletCount];
			this.bulletFrame[index] = this.bulletFrame[this.bulletCount];
		}
	}

	/**
	 * Bullets live while inside the level horizontally. receiveHit gets a 15 by 15 box, damage 10
	 * and the travel direction as 1 for right, and a true result removes the bullet before it
	 * moves.
	 */
	private void updateBullets() {
		for (int i = this.bulletCount - 1; i >= 0; --i) {
			this.bulletFrame[i] = (this.bulletFrame[i] + 1) % 6;
			if (this.bulletX[i] < game.levelWidth & this.bulletX[i] + 20 >= 0) {
				boolean remove = game.player.receiveHit(10, this.bulletX[i], this.bulletY[i], 15, 15, false,
						(byte) (this.bulletSpeed[i] > 0 ? 1 : 0));
				if (remove) {
					this.removeBullet(i);
				} else {
					this.bulletX[i] += this.bulletSpeed[i];
				}
			} else {
				this.removeBullet(i);
			}
		}
	}

	public final void drawBullets(Graphics g) {
		for (int i = this.bulletCount - 1; i >= 0; --i) {
			int idx = this.bulletFrame[i] >> 1;
			int dx = this.bulletX[i] - game.cameraX;
			int dy = this.bulletY[i] - game.cameraY + 8;
			int w = bulletWidth[idx];
			int h = bulletHeight[idx];
			if (game.rectsOverlap(dx, dy, w, h, 0, 0, 352 / 2, 416 / 2)) {
				int srcX = bulletSrcX[idx];
				int srcY = bulletSrcY[idx];
				// Bullets moving right are drawn mirrored.
				game.drawSprite(g, GameCanvas.imgBullet, dx, dy, w, h, srcX, srcY, this.bulletSpeed[i] > 0);
			}
		}
	}

	private void removeCoin(int index) {
		--this.coinCount;
		if (this.coinCount > 0) {
			this.coinX[index] = this.coinX[this.coinCount];
			this.coinY[index] = this.coinY[this.coinCount];
		}
	}

	/**
	 * A coin is a 16 by 16 box tested against the player's 24 by 47 body. Collecting one adds 50
	 * energy and plays sound 2; the loop runs downward because removal moves the last coin into
	 * slot i.
	 */
	private void collectCoins() {
		for (int i = this.coinCount - 1; i >= 0; --i) {
			if (game.rectsOverlap(this.coinX[i], this.coinY[i], 16, 16, game.player.posX,
					game.player.getTopY(), 24, 47)) {
				game.player.addEnergy(50);
				this.removeCoin(i);
				GameMIDlet.instance.playSound(2);
			}
		}
	}

	private void drawCoins(Graphics g) {
		for (int i = this.coinCount - 1; i >= 0; --i) {
			int dx = this.coinX[i] - game.cameraX;
			int dy = this.coinY[i] - game.cameraY + 8;
			if (game.rectsOverlap(dx, dy, 16, 16, 0, 0, 352 / 2, 416 / 2)) {
				game.drawClippedSprite(g, GameCanvas.imgCoin, dx, dy, 16, 16, 0, 0);
			}
		}
	}
}
