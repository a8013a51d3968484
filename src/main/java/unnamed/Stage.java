/*
 * Runs every hostile of a level. Small foes, projectiles, turrets and sparks live in
 * parallel-array pools; a boss, a side ship with its shot and bomb, and a main ship live in single
 * fields. update steps each group once per call in a fixed order, render draws them, and hitAny or
 * attackArea pass one damage rectangle to every group. Each group is a state machine keyed by a
 * state number and a timer reset on each change; for most groups states 5, 6 and 8 are hurt,
 * thrown and dying. findTargetX, applyHitEffects, applyHitDamage and releaseTarget share state 9
 * to mark, score, finish or free one weakened foe, and pool slots are removed by copying the last
 * slot in, so removing loops run from the top index down.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Positions are world pixels. Every body box is built as y minus its height, so each body's y
 * field holds its foot (bottom edge) and its x field the left edge. Screen positions subtract
 * game.cameraX and cameraY, and most sprites are drawn 8 pixels lower than that.
 */
public final class Stage {
    /**
     * Shared engine: Stage reads camera limits, level size, the player and the pause flag from it,
     * and reads moveBody's output back from its result fields right after each call.
     */
    private GameEngine game;

    public int spareCount;

    /**
     * Number of live foe slots; slots 0 to enemyCount - 1 hold data. spawnEnemy writes slot
     * enemyCount and then increments, and removeEnemy copies the last slot over the removed one.
     */
    public int enemyCount;
    /**
     * enemyX is the left edge and enemyY the foot of a 28 by 55 box; the foe's centre is enemyX +
     * 14.
     */
    public int[] enemyX;
    public int[] enemyY;
    /**
     * 0 faces left and 1 faces right; 1 also flips every foe sprite.
     */
    public byte[] enemyFacing;
    public int[] enemyVelX;
    public int[] enemyVelY;
    /**
     * Starts at 50. Below 20 the foe shows a floating 7 and can be picked by findTargetX;
     * releaseTarget puts it back at 21, just outside that range.
     */
    public int[] enemyHealth;
    /**
     * Per-state counter, set to 0 on each state change and read both to time transitions and to
     * pick animation frames.
     */
    public int[] enemyTimer;
    /**
     * 1 idle and deciding, 2 walking, 3 striking, 5 hurt in place, 6 thrown through the air, 8
     * dying, 9 held by findTargetX, 12 recovering after landing; 0 waits until level with the
     * player.
     */
    public byte[] enemyState;
    /**
     * When true, removeEnemy calls game.blocks.tickCheckpoint; spawnEnemy sets it for every foe.
     */
    public boolean[] enemyPlaySound;
    /**
     * When true, removeEnemy spawns a burst over the body; applyHitDamage sets it and spawnEnemy
     * clears it.
     */
    public boolean[] enemySpawnFlag;

    /**
     * Arm overlay regions read by drawEnemyArm: enemyOffsetX/Y give the source corner and
     * enemyWidthA/HeightA the size, all indexed by its frame argument.
     */
    public static final int[] enemyOffsetX = {0,21,44};
    public static final int[] enemyOffsetY = {25,24,0};
    public static final int[] enemyWidthA = {21,23,26};
    public static final int[] enemyHeightA = {14,15,39};
    /**
     * Sheet 1 (IMG_ENEMY_BODY) frames 0 to 2: source corner, then enemySpriteWidth/Height as size;
     * each frame is 28 by 55, the size of the body box.
     */
    public static final int[] enemySrcXA = {0,28,56};
    public static final int[] enemySrcYA = {0,0,0};
    public static final int[] enemySpriteWidth = {28,28,28};
    public static final int[] enemySpriteHeight = {55,55,55};
    /**
     * Passed unchanged into drawEnemyArm, as its last three arguments, for sheet 1 frames.
     */
    public static final int[] enemyAnchorX = {0,0,0};
    public static final int[] enemyAnchorY = {-8,-2,0};
    public static final int[] enemyAnchorW = {17,15,15};
    /**
     * Sheet 2 (IMG_ENEMY_HURT) frames 0 to 2: enemySrcXB/YB is the source corner and enemyWingW/H
     * the size; enemyWingAnchor* feed drawEnemyArm as enemyAnchor* do for sheet 1.
     */
    public static final int[] enemySrcXB = {0,42,84};
    public static final int[] enemySrcYB = {0,0,0};
    public static final int[] enemyWingW = {42,42,42};
    public static final int[] enemyWingH = {56,56,56};
    public static final int[] enemyWingAnchorX = {1,2,0};
    public static final int[] enemyWingAnchorY = {26,-26,7};
    public static final int[] enemyWingAnchorW = {-13,1,20};
    /**
     * Sheet 0 (IMG_ENEMY_DOWN) holds one 58 by 16 frame, used while recovering after landing and
     * while dying.
     */
    public static final int[] enemyHitSrcX = {0};
    public static final int[] enemyHitSrcY = {0};
    public static final int[] enemyHitW = {58};
    public static final int[] enemyHitH = {16};

    /**
     * Live projectile slots; removal copies the last slot down, as for foes.
     */
    public int projectileCount;
    public int projectileSpare;
    /**
     * projectileX is the left edge and projectileY the foot of a 27 by 27 box.
     */
    public int[] projectileX;
    public int[] projectileY;
    public byte[] projectileFacing;
    /**
     * 0 waits to be wholly on screen, 15 appears for 9 updates, 2 drifts and hurts on contact, 5
     * is hurt, 6 is pushed back, 8 vanishes.
     */
    public byte[] projectileState;
    public int[] projectileHealth;
    public int[] projectileTimer;
    /**
     * Contact cooldown. It counts down to -1 while on screen, and contact damage is tried only at
     * -1. A landed hit sets it to 15, so one projectile hits the player at most once per 16
     * on-screen updates.
     */
    public int[] projectileCooldown;

    /**
     * Eight 27 by 27 frames laid left to right in IMG_PROJECTILE: 0 to 2 appearing, 2 to 4
     * drifting, 5 hurt or pushed, 6 and 7 vanishing.
     */
    public static final int[] projectileFrameOffsets = {0,27,54,81,108,135,162,189};
    public static final int[] projectileFrameZeros = {0,0,0,0,0,0,0,0};
    public static final int[] projectileFrameW = {27,27,27,27,27,27,27,27};
    public static final int[] projectileFrameH = {27,27,27,27,27,27,27,27};

    /**
     * Greater than 0 while the boss is present; set to 0 at the end of its dying animation.
     */
    public int bossActive;
    public int bossSpare;
    /**
     * Contact cooldown: while above -1 it counts down instead of checking contact. It is set to 5
     * after contact lands and to -1 by startBossRetreat, so contact is checked on the next update.
     */
    public int bossCooldown;
    public int bossTimer;
    /**
     * 0 waiting, 15 intro, 1 idle bob, 2 swoop walk, 17 charge, 16 arm strike, 5 hurt, 8 dying, 9
     * held by findTargetX.
     */
    public int bossState;
    public int bossHealth;
    /**
     * Reused per state: bob cycle count in state 1, intro stage in 15, and update count in 2, 17
     * and 5.
     */
    public int bossSubState;
    /**
     * Number of middle pieces in the extended arm, 1 or more; each extra piece also moves the
     * strike point 16 pixels further left.
     */
    public int bossPhaseCount;
    public int bossX;
    public int bossY;
    /**
     * Horizontal step used when the boss moves: -8 or 8 in the swoop, -16 in the charge, 4 or 8
     * when hurt.
     */
    public int bossDir;
    /**
     * Part offsets from the body's top-left corner, set by the pose methods and nudged by each
     * animation step. bossOffset places the body, bossAnim the arm, bossWing the IMG_BOSS_HEAD
     * sprite and bossHead the IMG_BOSS_WING sprite.
     */
    public int bossOffsetX;
    public int bossOffsetY;
    public int bossAnimX;
    public int bossAnimY;
    public int bossWingX;
    public int bossWingY;
    public int bossHeadX;
    public int bossHeadY;

    /**
     * Sheet 1 (IMG_BOSS_FACE_A): two 29 by 55 frames, used while waiting and in the first intro
     * stage.
     */
    public static final int[] bossTableSrcX = {0,29};
    public static final int[] bossTableSrcY = {0,0};
    public static final int[] bossTableW = {29,29};
    public static final int[] bossTableH = {55,55};
    /**
     * Sheet 2 (IMG_BOSS_FACE_B): six cells, each 84 by 80, side by side; bossTableSpanW is the
     * width and bossTableAnchorY the height.
     */
    public static final int[] bossTableOffX = {0,84,168,252,336,420};
    public static final int[] bossTableOffY = {0,0,0,0,0,0};
    public static final int[] bossTableSpanW = {84,84,84,84,84,84};
    public static final int[] bossTableAnchorY = {80,80,80,80,80,80};
    /**
     * IMG_BOSS_WING regions: bossTableShadowX/Y are the source corner and bossTableWingX/Y the
     * size. Index 1 is used only while hurt.
     */
    public static final int[] bossTableShadowX = {0,53};
    public static final int[] bossTableShadowY = {0,4};
    public static final int[] bossTableWingX = {53,42};
    public static final int[] bossTableWingY = {37,33};
    /**
     * Rest offsets of the wing sprite, copied into bossHeadX/Y; index 1 is the hurt pose.
     */
    public static final int[] bossTableArmX = {-20,-7};
    public static final int[] bossTableArmY = {13,12};
    /**
     * IMG_BOSS_HEAD regions: bossTableFlagX/Y are the source corner and bossTableDrawW/H the size.
     * Index 1 is the mid-step head of the swoop and the charge.
     */
    public static final int[] bossTableFlagX = {0,29};
    public static final int[] bossTableFlagY = {0,0};
    public static final int[] bossTableDrawW = {29,31};
    public static final int[] bossTableDrawH = {28,28};
    /**
     * Head offsets copied into bossWingX/Y; index 1 is the mid-step pose.
     */
    public static final int[] bossTableHeadX = {30,28};
    public static final int[] bossTableHeadY = {19,20};
    /**
     * IMG_BOSS_ARM regions: bossTableFootX/Y are the source corner and bossTableRingW/H the size.
     * bossTableRingX/Y are the arm offsets copied into bossAnimX/Y.
     */
    public static final int[] bossTableFootX = {0,20};
    public static final int[] bossTableFootY = {0,0};
    public static final int[] bossTableRingW = {20,24};
    public static final int[] bossTableRingH = {38,38};
    public static final int[] bossTableRingX = {43,43};
    public static final int[] bossTableRingY = {-20,-20};
    /**
     * The three IMG_BOSS_FOOT pieces of the extended arm: start, repeated middle and end.
     * bossTableBodyX/Y are the source corners and bossTableSegW/H the sizes.
     */
    public static final int[] bossTableBodyX = {0,36,52};
    public static final int[] bossTableBodyY = {0,11,0};
    public static final int[] bossTableSegW = {36,16,18};
    public static final int[] bossTableSegH = {17,3,14};
    /**
     * Offset, x then y, from the arm corner to the left end of the extended arm. drawBossBody and
     * fireBossBullet both use it, so the drawn tip and the damaging tip match.
     */
    public static final int[] bossTableSegOffset = {-70};
    public static final int[] bossTableSegLimit = {-3};

    /**
     * Live turret slots, removed by copying the last slot down.
     */
    public int turretCount;
    public int turretSpare;
    /**
     * turretX is the left edge and turretY the foot of a 30 by 60 box; the turret centre is
     * turretX + 15.
     */
    public int[] turretX;
    public int[] turretY;
    public int[] turretVelX;
    public int[] turretVelY;
    /**
     * 0 faces left; 1 faces right and flips every turret sprite.
     */
    public int[] turretFacing;
    public int[] turretHealth;
    public int[] turretTimer;
    /**
     * Contact cooldown as for projectiles: it counts down to -1, contact is tried at -1, and a
     * landed hit sets it to 5.
     */
    public int[] turretFireDelay;
    /**
     * Uses the same state numbers as the foes, but state 3 fires a spark instead of striking.
     */
    public int[] turretState;
    /**
     * When true, removeTurret spawns a burst; applyHitDamage sets it once health reaches 0 or
     * less.
     */
    public boolean[] turretDestroyed;

    /**
     * Sheet 1 body frames 0 to 5 in IMG_TURRET_BODY: source corner, then size. Frames 3 and 4
     * share a cell and differ only in gun and flame.
     */
    public static final int[] turretTableA = {0,26,52,78,78,104};
    public static final int[] turretTableB = {0,0,0,0,0,0};
    public static final int[] turretTableW = {26,26,26,26,26,26};
    public static final int[] turretTableH = {32,32,32,32,32,32};
    /**
     * Gun overlay for each body frame: source corner, size, and offset from the body's corner,
     * mirrored when facing right.
     */
    public static final int[] turretTableGunSrcX = {0,0,0,21,41,68};
    public static final int[] turretTableGunSrcY = {0,0,0,5,6,0};
    public static final int[] turretTableGunW = {21,21,21,20,27,20};
    public static final int[] turretTableGunH = {28,28,28,29,28,34};
    public static final int[] turretTableGunOffX = {1,-2,-6,7,-5,11};
    public static final int[] turretTableGunOffY = {-25,-24,-22,-23,-22,-23};
    /**
     * Flame overlay for each body frame, placed from the gun's corner in the same way.
     */
    public static final int[] turretTableFlameSrcX = {0,0,0,30,0,0};
    public static final int[] turretTableFlameSrcY = {0,0,0,0,0,0};
    public static final int[] turretTableFlameW = {30,30,30,30,30,30};
    public static final int[] turretTableFlameH = {23,23,23,23,23,23};
    public static final int[] turretTableFlameOffX = {-10,-10,-10,11,-18,-8};
    public static final int[] turretTableFlameOffY = {11,11,11,-14,7,12};
    /**
     * Four 24 by 24 glow frames, drawn while firing, two updates each.
     */
    public static final int[] turretTableGlowX = {0,24,48,72};
    public static final int[] turretTableGlowY = {0,0,0,0};
    public static final int[] turretTableGlowW = {24,24,24,24};
    public static final int[] turretTableGlowH = {24,24,24,24};
    /**
     * Sheet 0 (IMG_TURRET_BASE): one 57 by 16 frame, used after landing and while dying.
     */
    public static final int[] turretPartSrcX;
    public static final int[] turretPartSrcY;
    public static final int[] turretPartW;
    public static final int[] turretPartH;

    /**
     * Live sparks in the five-slot pool made by the constructor.
     */
    public int sparkCount;
    public int[] sparkX;
    public int[] sparkY;
    /**
     * Horizontal step per update: -4 or 4, set by the turret that fired.
     */
    public int[] sparkVelX;
    /**
     * Animation counter, 0 to 7.
     */
    public int[] sparkFrame;
    /**
     * Updates left in which the spark still falls 4 pixels per update; after that it flies level.
     */
    public int[] sparkLife;

    public int bulletSpare;
    /**
     * Live slots of this pool. Each slot is a walker with a 38 by 57 box above bulletY and its
     * centre at bulletX + 19; removal copies the last slot down.
     */
    public int bulletCount;
    public int[] bulletX;
    public int[] bulletY;
    public byte[] bulletFacing;
    /**
     * Horizontal step: -24 or 24 at spawn, from game.randomStep when walking, -16 or 16 when
     * thrown.
     */
    public int[] bulletVelX;
    /**
     * Vertical speed while thrown: starts at -20 and grows by 3 per update up to 50.
     */
    public int[] bulletDelay;
    /**
     * Starts at 200. From 81 to 100 the slot shows the 7 marker and can be picked by findTargetX.
     */
    public int[] bulletHealth;
    public int[] bulletTimer;
    public byte[] bulletState;
    /**
     * When true, removeBulletAt calls game.blocks.tickCheckpoint; spawnBullet sets it for every
     * slot.
     */
    public boolean[] bulletSpawnFlag;
    /**
     * When true, removeBulletAt spawns a burst; set once applyHitDamage takes health to 0 or
     * below.
     */
    public boolean[] bulletDestroyed;

    /**
     * Nine frames with one table per part: body cell and size, gun overlay source, size and
     * offset, and trail overlay likewise. All are indexed by the frame drawBullets picks.
     */
    public static final int[] bulletTableFrameA;
    public static final int[] bulletTableFrameB;
    public static final int[] bulletTableW;
    public static final int[] bulletTableH;
    public static final int[] bulletTableGunSrcX;
    public static final int[] bulletTableGunSrcY;
    public static final int[] bulletTableGunW;
    public static final int[] bulletTableGunH;
    public static final int[] bulletTableGunOffX;
    public static final int[] bulletTableGunOffY;
    public static final int[] bulletTableTrailSrc;
    public static final int[] bulletTableTrailSrcY;
    public static final int[] bulletTableTrailW;
    public static final int[] bulletTableTrailH;
    public static final int[] bulletTableTrailOffX;
    public static final int[] bulletTableTrailOffY;

    /**
     * Greater than 0 while the side ship is present; cleared by deactivateSideShip at the end of
     * state 8.
     */
    public int sideShipActive;
    public int sideShipSpare;
    /**
     * sideShipX is the left edge and sideShipY the foot of a 35 by 72 box; its centre is sideShipX
     * + 17.
     */
    public int sideShipX;
    public int sideShipY;
    /**
     * Horizontal speed: -12 or 12 while roaming, passed through game.randomStep; 16 while thrown.
     */
    public int sideShipVelX;
    /**
     * Vertical speed while thrown: -20 at the start, then +3 per update up to 50.
     */
    public int sideShipAlt;
    /**
     * From 81 to 100, 401 to 420 or 701 to 720 the ship shows the 7 marker and can be picked by
     * findTargetX.
     */
    public int sideShipHealth;
    /**
     * Read only as the flip flag of every side ship sprite.
     */
    public int sideShipFlip;
    /**
     * 0 waiting, 1 after waking or after defeat, 2 roaming, 3 shooting, 4 throwing, 18 pausing
     * after an attack, 13 guarding, 5 hurt, 6 thrown, 12 landed, 8 dying, 9 held.
     */
    public int sideShipState;
    public int sideShipTimer;
    /**
     * Counts updates in states 13, 18 and 5; resetSideShipState leaves it unchanged.
     */
    public int sideShipCounter;
    /**
     * Contact cooldown: it counts down to -1, contact is tried at -1, and a landed hit sets it to
     * 5.
     */
    public int sideShipCooldown;
    /**
     * One aimed shot at a time: active flag, top-left corner of a 20 by 20 area whose centre is at
     * +10, velocity, and animation counter.
     */
    public int sideShotActive;
    public int sideShotX;
    public int sideShotY;
    public int sideShotVelX;
    public int sideShotVelY;
    public int sideShotAnim;
    /**
     * One bomb at a time, shared by the side ship and the main ship; sideBombTimer ends it after
     * 36 updates.
     */
    public int sideBombActive;
    public int sideBombX;
    public int sideBombY;
    public int sideBombVelX;
    public int sideBombVelY;
    public int sideBombAnim;
    public int sideBombTimer;

    /**
     * Side ship sprite tables, each group indexed by the frame drawSideShip picks. A/B/W/H are
     * body cells and sizes, SrcX/Y and Arm* the guard overlay, Side* the shot, Gun* the muzzle
     * flash and Core* the landed frame. Ring* are the bomb cells. The throw frames use Glow* as
     * source and Hull W/H as size, and the death frames use HullX/Y as source and Base W/H as
     * size.
     */
    public static final int[] subBossTableA;
    public static final int[] subBossTableB;
    public static final int[] subBossTableW;
    public static final int[] subBossTableH;
    public static final int[] subBossTableSrcX;
    public static final int[] subBossTableSrcY;
    public static final int[] subBossTableArmW;
    public static final int[] subBossTableArmH;
    public static final int[] subBossTableArmOffX;
    public static final int[] subBossTableArmOffY;
    public static final int[] subBossTableSideX;
    public static final int[] subBossTableSideY;
    public static final int[] subBossTableSideW;
    public static final int[] subBossTableSideH;
    public static final int[] subBossTableGunX;
    public static final int[] subBossTableGunY;
    public static final int[] subBossTableGunW;
    public static final int[] subBossTableGunH;
    public static final int[] subBossTableCoreX;
    public static final int[] subBossTableCoreY;
    public static final int[] subBossTableCoreW;
    public static final int[] subBossTableCoreH;
    public static final int[] subBossTableRingX;
    public static final int[] subBossTableRingY;
    public static final int[] subBossTableRingW;
    public static final int[] subBossTableRingH;
    public static final int[] subBossTableGlowX;
    public static final int[] subBossTableGlowY;
    public static final int[] subBossTableHullW;
    public static final int[] subBossTableHullH;
    public static final int[] subBossTableHullX;
    public static final int[] subBossTableHullY;
    public static final int[] subBossTableBaseW;
    public static final int[] subBossTableBaseH;

    /**
     * Greater than 0 while the main ship is present; cleared at the end of its dying animation.
     */
    public int mainShipActive;
    public int mainShipSpare;
    /**
     * mainShipX is the left edge and mainShipY the foot of a 66 by 44 box; the centre is mainShipX
     * + 33. The foot moves between 80 at the top of its hover and 176, where dives and descents
     * stop.
     */
    public int mainShipX;
    public int mainShipY;
    /**
     * Per-update movement in dives (state 3); mainShipVelX is also the slide step in state 6.
     */
    public int mainShipVelX;
    public int mainShipVelY;
    /**
     * 0 faces left and 1 faces right; 1 also flips sprites. In a slide it picks the slide
     * direction.
     */
    public byte mainShipFacing;
    /**
     * Animation counter, mostly cycling 0 to 7.
     */
    public int mainShipTimer;
    /**
     * Step counter for the current state: intro stage in 15, and update count in 3, 4, 5, 6 and
     * 20.
     */
    public int mainShipSubTimer;
    /**
     * 0 waiting, 15 intro, 19 hovering and tracking, 3 diving, 4 dropping a bomb, 20 descending, 1
     * grounded, 5 stunned, 6 sliding, 8 dying, 9 held.
     */
    public int mainShipState;
    /**
     * From 51 to 100 or 501 to 549 the ship shows the 7 marker and can be picked by findTargetX.
     */
    public int mainShipHealth;

    /**
     * Main ship tables, indexed by the frame drawMainShip picks. Sheet 0 uses A/B/W/H for the
     * body, the Side* and Src* tables for the back overlay, and Tail* and Wing* for the front
     * overlay. Sheet 1 uses Cockpit as source and Engine as size; index 0 of these, with Beam, is
     * the dive overlay. Dock* is sheet 2 and GunSrc with Drill is sheet 3.
     */
    public static final int[] mainShipTableA;
    public static final int[] mainShipTableB;
    public static final int[] mainShipTableW;
    public static final int[] mainShipTableH;
    public static final int[] mainShipTableSrcX;
    public static final int[] mainShipTableSrcY;
    public static final int[] mainShipTableSideW;
    public static final int[] mainShipTableSideH;
    public static final int[] mainShipTableSideX;
    public static final int[] mainShipTableSideY;
    public static final int[] mainShipTableWingX;
    public static final int[] mainShipTableWingY;
    public static final int[] mainShipTableWingW;
    public static final int[] mainShipTableWingH;
    public static final int[] mainShipTableTailX;
    public static final int[] mainShipTableTailY;
    public static final int[] mainShipTableCockpitX;
    public static final int[] mainShipTableCockpitY;
    public static final int[] mainShipTableEngineSrcX;
    public static final int[] mainShipTableEngineSrcY;
    public static final int[] mainShipTableBeamX;
    public static final int[] mainShipTableBeamY;
    public static final int[] mainShipTableDockSrcX;
    public static final int[] mainShipTableDockSrcY;
    public static final int[] mainShipTableDockW;
    public static final int[] mainShipTableDockH;
    public static final int[] mainShipTableGunSrcX;
    public static final int[] mainShipTableGunSrcY;
    public static final int[] mainShipTableDrillW;
    public static final int[] mainShipTableDrillH;

    /**
     * Fills the tables declared without an initialiser. Within each group every array has the same
     * length, one entry per frame.
     */
    static

    {
        int[] extraWidths = {19, 19, 19, 19};
        int[] extraOffsets = {-27, -27, -27, -27};
        turretPartSrcX =new int[]{ 0};
        turretPartSrcY =new int[]{0};
        turretPartW = new int[]{57};
        turretPartH = new int[]{16};
        // Body frames 4 and 5 share the cell at 168 and the same gun; they differ only in trail.
        bulletTableFrameA = new int[]{0, 42, 84, 126, 168, 168, 210, 252, 294};
        bulletTableFrameB = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        bulletTableW = new int[]{42, 42, 42, 42, 42, 42, 42, 42, 47};
        bulletTableH = new int[]{38, 38, 38, 38, 38, 38, 38, 38, 38};
        bulletTableGunSrcX = new int[]{0, 0, 0, 38, 71, 71, 132, 173, 104};
        bulletTableGunSrcY = new int[]{0, 0, 0, 12, 11,11, 0, 0, 0};
        bulletTableGunW = new int[]{38, 38, 38, 33, 33, 33, 41, 30, 28};
        bulletTableGunH = new int[]{37, 37, 37, 25, 26,26, 37, 37, 37};
        bulletTableGunOffX = new int[]{-1, -1, -1, 14, -9, -9, 6, 3, 28};
        bulletTableGunOffY = new int[]{-16, -17, -18, -21, -9,-9, -17, -7, -9};
        // Frames 7 and 8 hold -1; drawBullets checks only bulletTableTrailSrc and draws no trail
        // for them.
        bulletTableTrailSrc = new int[]{0, 0, 0, 0, 45, 0,0, -1, -1};
        bulletTableTrailSrcY = new int[]{64, 64, 64, 35, 25, 0,64, -1, -1};
        bulletTableTrailW = new int[]{45, 45, 45, 29, 40, 37,45, -1, -1};
        bulletTableTrailH = new int[]{36, 36, 36, 29, 75, 35,36, -1, -1};
        bulletTableTrailOffX = new int[]{-3, -3, -3, 29, -40, -37,0, -1, -1};
        bulletTableTrailOffY = new int[]{25, 25, 25, -27, -24, 15,23, -1, -1};
        // Side ship body frames 0 to 5 are 34 wide; frame 6, the shooting pose, is 45.
        subBossTableA = new int[]{0, 34, 68, 102, 136, 170, 204};
        subBossTableB = new int[]{0, 0, 0, 0, 0, 0, 0};
        subBossTableW = new int[]{34, 34, 34, 34, 34, 34, 45};
        subBossTableH = new int[]{72, 72, 72, 72, 72, 72, 72};
        subBossTableSrcX = new int[]{0, 55, 110, 165};
        subBossTableSrcY = new int[]{0, 0, 0, 0};
        subBossTableArmW = new int[]{55, 55, 55, 55};
        subBossTableArmH = new int[]{90, 90, 90, 90};
        subBossTableArmOffX = new int[]{-11, -11, -11, -11};
        subBossTableArmOffY = new int[]{-9, -9, -9, -9};
        subBossTableSideX = new int[]{0, 20};
        subBossTableSideY = new int[]{0, 0};
        subBossTableSideW = new int[]{20, 20};
        subBossTableSideH = new int[]{20, 20};
        subBossTableGunX = new int[]{0, 70, 78};
        subBossTableGunY = new int[]{0, 0, 33};
        subBossTableGunW = new int[]{70, 28, 16};
        subBossTableGunH = new int[]{49, 25, 16};
        subBossTableCoreX = new int[]{ 0};
        subBossTableCoreY =new int[]{ 0};
        subBossTableCoreW = new int[]{71};
        subBossTableCoreH = new int[]{31};
        subBossTableRingX = new int[]{0, 52, 104, 156};
        subBossTableRingY = new int[]{0, 0,0, 0};
        subBossTableRingW = new int[]{52, 52, 52, 52};
        subBossTableRingH = new int[]{76, 76, 76, 76};
        subBossTableGlowX = new int[]{0, 51, 102};
        subBossTableGlowY = new int[]{0, 0, 0};
        subBossTableHullW = new int[]{51, 51, 51};
        subBossTableHullH = new int[]{83, 83, 83};
        subBossTableHullX = new int[]{0, 20, 34};
        subBossTableHullY = new int[]{0, 0, 0};
        subBossTableBaseW = new int[]{20, 14, 8};
        subBossTableBaseH = new int[]{78, 78, 78};
        // Frames 0 to 3 share one 67-wide cell and frames 4 to 7 a 54-wide cell; the overlays give
        // each frame its own look.
        mainShipTableA = new int[]{0, 0, 0, 0, 67, 67, 67, 67};
        mainShipTableB = new int[]{0, 0, 0, 0, 0,0, 0,0};
        mainShipTableW = new int[]{67, 67, 67, 67, 54, 54, 54, 54};
        mainShipTableH = new int[]{65, 65, 65, 65, 65,65, 65,65};
        mainShipTableSrcX = new int[]{0, 27, 60, 80, 97, 125, 156, 176};
        mainShipTableSrcY = new int[]{13, 32, 36, 13, 13, 37, 35,0};
        mainShipTableSideW = new int[]{27, 33, 20, 17, 28, 31, 20, 35};
        mainShipTableSideH = new int[]{39, 18, 14, 37, 38, 13, 15,51};
        mainShipTableSideX = new int[]{6, 0, -6, 14, 4, -9, -6,-12};
        mainShipTableSideY = new int[]{4, 23, 41, 48, -19, 5, 20,17};
        mainShipTableWingX = new int[]{0, 51, 105, 161, 0, 51, 105, 161};
        mainShipTableWingY = new int[]{0, 16, 25, 4, 0, 16, 25,4};
        mainShipTableWingW = new int[]{51, 54, 56, 41, 51, 54,56, 41};
        mainShipTableWingH = new int[]{56, 40, 31, 52, 56, 40,31, 52};
        mainShipTableTailX = new int[]{28, 17, 21, 21, 25, 15, 12,-9};
        mainShipTableTailY = new int[]{-10, 11, 31, 33, -29, -4, 11,10};
       mainShipTableCockpitX= new int[]{ 0 , 53,105};
        mainShipTableCockpitY= new int[]{0,19,21};
       mainShipTableEngineSrcX = new int[]{53,52,63};
        mainShipTableEngineSrcY= new int[]{68,49,47};
        mainShipTableBeamX= new int[]{-8};
        mainShipTableBeamY= new int[]{1};
        mainShipTableDockSrcX= new int[]{0,29};
        mainShipTableDockSrcY= new int[]{0,0};
        mainShipTableDockW=  new int[]{29,29};
        mainShipTableDockH= new int[]{55,55};
        mainShipTableGunSrcX = new int[]{0, 37, 74, 139, 207};
        mainShipTableGunSrcY = new int[]{0, 0, 0, 0, 0};
        mainShipTableDrillW = new int[]{37, 38, 65, 67, 79};
        mainShipTableDrillH = new int[]{76, 76, 76, 76, 76};
    }

    /**
     * Keeps the engine and allocates the five-slot spark pool with sparkCount at 0.
     */
    public Stage(GameEngine game) {
        this.game = game;
        this.sparkCount = 0;
        this.sparkX = new int[5];
        this.sparkY = new int[5];
        this.sparkVelX = new int[5];
        this.sparkFrame = new int[5];
        this.sparkLife = new int[5];
    }

    /**
     * Skipped entirely while game.paused. The side shot and bomb are stepped before the ships that
     * launch them, so a new shot or bomb first moves on the next update.
     */
    public final void update() {
        if (this.game.paused) {
            return;
        }

        this.updateProjectiles();
        this.updateEnemies();
        this.updateBullets();
        this.updateBoss();
        this.updateSparks();
        this.updateTurrets();
        this.updateSideShot();
        this.updateSideBomb();
        this.updateSideShip();
        this.updateMainShip();
    }

    /**
     * Painter's order: the main ship is drawn first and the side ship last, so later groups cover
     * earlier ones. Sparks and the boss health bar have their own public draw methods.
     */
    public final void render(Graphics graphics) {
        this.drawMainShip(graphics);
        this.renderProjectiles(graphics);
        this.renderEnemies(graphics);
        this.drawBullets(graphics);
        this.drawBoss(graphics);
        this.drawTurrets(graphics);
        this.drawSideShot(graphics);
        this.drawSideBomb(graphics);
        this.drawSideShip(graphics);
    }

    /**
     * Tests every group without stopping at the first hit, so one rectangle can damage several
     * foes. Because the calls are unforced, groups report their hits, and true means at least one
     * group was hit. The boss takes no knockback flag or direction.
     */
    public final boolean hitAny(int damage, int x, int y, int width, int height, boolean knockback, byte direction) {
        boolean hit = false;
        if (this.hitBoss(false, damage, x, y, width, height)) {
            hit = true;
        }
        if (this.hitProjectiles(false, damage, x, y, width, height, knockback, direction)) {
            hit = true;
        }
        if (this.damageEnemies(false, damage, x, y, width, height, knockback, direction)) {
            hit = true;
        }
        if (this.hitSideShip(false, damage, x, y, width, height, knockback, direction)) {
            hit = true;
        }
        if (this.hitMainShip(false, damage, x, y, width, height, knockback, direction)) {
            hit = true;
        }
        if (this.hitBullets(false, damage, x, y, width, height, knockback, direction)) {
            hit = true;
        }
        if (this.hitTurrets(false, damage, x, y, width, height, knockback, direction)) {
            hit = true;
        }
        return hit;
    }

    /**
     * Forced hit with knockback on every group. Forced calls pass the boss's strike and charge
     * shields and the side ship's guard, and no group reports a result.
     */
    public final void attackArea(int damage, int x, int y, int width, int height, byte direction) {
        this.hitBoss(true, damage, x, y, width, height);
        this.damageEnemies(true, damage, x, y, width, height, true, direction);
        this.hitSideShip(true, damage, x, y, width, height, true, direction);
        this.hitMainShip(true, damage, x, y, width, height, true, direction);
        this.hitBullets(true, damage, x, y, width, height, true, direction);
        this.hitTurrets(true, damage, x, y, width, height, true, direction);
        this.hitProjectiles(true, damage, x, y, width, height, true, direction);
    }

    // Marks the first weakened on-screen foe as targeted (state 9) and returns its centre x, or -1.
    public final int findTargetX() {
        // Checks the big foes first, then each pool from its last slot down. It takes the first
        // foe that is on screen, inside its weakened health range and not hurt, thrown or dying,
        // and returns that foe's centre x.
        if (this.mainShipActive > 0 && this.game.isOnScreen(this.mainShipX, this.mainShipY - 44, 66, 44)
                && ((this.mainShipHealth >= 51 & this.mainShipHealth <= 100) || (this.mainShipHealth >= 501 & this.mainShipHealth <= 549))
                && (this.mainShipState != 5 & this.mainShipState != 6 & this.mainShipState != 8)) {
            this.mainShipState = 9;
            this.mainShipTimer = 0;
            return this.mainShipX + 33;
        }
        if (this.sideShipActive > 0 && this.game.isOnScreen(this.sideShipX, this.sideShipY - 72, 35, 72)
                && ((this.sideShipHealth >= 81 & this.sideShipHealth <= 100)
                || (this.sideShipHealth >= 401 & this.sideShipHealth <= 420)
                || (this.sideShipHealth >= 701 & this.sideShipHealth <= 720))
                && (this.sideShipState != 5 & this.sideShipState != 6 & this.sideShipState != 8)) {
            this.sideShipState = 9;
            this.sideShipTimer = 0;
            return this.sideShipX + 17;
        }
        if (this.bossActive > 0 && this.game.isOnScreen(this.bossX, this.bossY - 37, 52, 37)
                && ((this.bossHealth >= 401 & this.bossHealth <= 449) || (this.bossHealth >= 51 & this.bossHealth <= 100))
                && (this.bossState != 5 & this.bossState != 6 & this.bossState != 8)) {
            // resetBossPhase runs first, so the held boss sits in its rest pose with its timer at
            // 0.
            this.resetBossPhase();
            this.bossState = 9;
            return this.bossX + 26;
        }
        // Small foes use a plain threshold of 20 rather than a range.
        for (int i = this.enemyCount - 1; i >= 0; i--) {
            if (this.game.isOnScreen(this.enemyX[i], this.enemyY[i] - 55, 28, 55) && this.enemyHealth[i] < 20
                    && (this.enemyState[i] != 5 & this.enemyState[i] != 6 & this.enemyState[i] != 8)) {
                this.enemyState[i] = 9;
                this.enemyTimer[i] = 0;
                return this.enemyX[i] + 14;
            }
        }
        for (int i = this.bulletCount - 1; i >= 0; i--) {
            if (this.game.isOnScreen(this.bulletX[i], this.bulletY[i] - 57, 38, 57) && (this.bulletHealth[i] >= 81 & this.bulletHealth[i] <= 100)
                    && (this.bulletState[i] != 5 & this.bulletState[i] != 6 & this.bulletState[i] != 8)) {
                this.bulletState[i] = 9;
                this.bulletTimer[i] = 0;
                return this.bulletX[i] + 19;
            }
        }
        for (int i = this.turretCount - 1; i >= 0; i--) {
            if (this.game.isOnScreen(this.turretX[i], this.turretY[i] - 60, 30, 60) && (this.turretHealth[i] >= 31 & this.turretHealth[i] <= 50)
                    && (this.turretState[i] != 5 & this.turretState[i] != 6 & this.turretState[i] != 8)) {
                this.turretState[i] = 9;
                this.turretTimer[i] = 0;
                return this.turretX[i] + 15;
            }
        }
        return -1;
    }

    /**
     * Frees every held foe (state 9) and pushes its health past the range that let it be held. For
     * example, a slot of this pool at 90 goes to 110, past 100, and a foe comes back at 21. The
     * side ship resumes roaming, the boss its idle bob and the main ship its hover.
     */
    public final void releaseTarget() {
        if (this.mainShipActive > 0 && this.mainShipState == 9) {
            this.mainShipState = 19;
            this.mainShipTimer = 0;
            this.mainShipHealth += 50;
        }

        if (this.sideShipActive > 0 && this.sideShipState == 9) {
            this.resetSideShipState();
            this.sideShipHealth += 20;
        }

        if (this.bossActive > 0 && this.bossState == 9) {
            this.resetBossPhase();
            this.bossHealth += 50;
        }

        for (int i = this.enemyCount - 1; i >= 0; i--) {
            if (this.enemyState[i] == 9) {
                this.enemyState[i] = 1;
                this.enemyTimer[i] = 0;
                this.enemyHealth[i] = 21;
            }
        }

        for (int i = this.bulletCount - 1; i >= 0; i--) {
            if (this.bulletState[i] == 9) {
                this.bulletState[i] = 1;
                this.bulletTimer[i] = 0;
                this.bulletHealth[i] += 20;
            }
        }

        for (int i = this.turretCount - 1; i >= 0; i--) {
            if (this.turretState[i] == 9) {
                this.turretState[i] = 1;
                this.turretTimer[i] = 0;
                this.turretHealth[i] += 20;
            }
        }
    }

    /**
     * Adds 20 to the score for each held foe and restarts its timer, which makes the drawing code
     * flash the hurt frame for three more ticks; the foes stay held.
     */
    public final void applyHitEffects() {
        if (this.mainShipActive > 0 && this.mainShipState == 9) {
            this.game.player.addScore(20);
            this.mainShipTimer = 0;
        }

        if (this.sideShipActive > 0 && this.sideShipState == 9) {
            this.game.player.addScore(20);
            this.sideShipTimer = 0;
        }

        if (this.bossActive > 0 && this.bossState == 9) {
            this.game.player.addScore(20);
            this.bossTimer = 0;
        }

        for (int i = this.enemyCount - 1; i >= 0; i--) {
            if (this.enemyState[i] == 9) {
                this.game.player.addScore(20);
                this.enemyTimer[i] = 0;
            }
        }

        for (int i = this.bulletCount - 1; i >= 0; i--) {
            if (this.bulletState[i] == 9) {
                this.game.player.addScore(20);
                this.bulletTimer[i] = 0;
            }
        }

        for (int i = this.turretCount - 1; i >= 0; i--) {
            if (this.turretState[i] == 9) {
                this.game.player.addScore(20);
                this.turretTimer[i] = 0;
            }
        }
    }

    /**
     * Finishes each held foe. The three big foes take a forced hit of 150 over their own box,
     * which damages them and moves them out of state 9. Pool foes are changed directly and thrown
     * in the player's facing. A small foe drops to 0 health and is marked to burst; pool walkers
     * lose 100 and turrets 50, and are marked only once at or below 0.
     */
    public final void applyHitDamage() {
        if (this.mainShipActive > 0 && this.mainShipState == 9) {
            this.hitMainShip(true, 150, this.mainShipX, this.mainShipY - 44, 66, 44, true, this.game.player.facing);
        }

        if (this.sideShipActive > 0 && this.sideShipState == 9) {
            this.hitSideShip(true, 150, this.sideShipX, this.sideShipY - 72, 35, 72, true, (byte) 1);
        }

        if (this.bossActive > 0 && this.bossState == 9) {
            this.hitBoss(true, 150, this.bossX, this.bossY - 37, 52, 37);
        }

        for (int i = this.enemyCount - 1; i >= 0; i--) {
            if (this.enemyState[i] == 9) {
                this.enemyTimer[i] = 0;
                this.enemyHealth[i] = 0;
                this.enemySpawnFlag[i] = true;
                this.startEnemyKnockback(i, this.game.player.facing);
            }
        }

        for (int i = this.bulletCount - 1; i >= 0; i--) {
            if (this.bulletState[i] == 9) {
                this.bulletTimer[i] = 0;
                this.bulletHealth[i] -= 100;
                if (this.bulletHealth[i] <= 0) {
                    this.bulletDestroyed[i] = true;
                }
                this.startBulletKnockback(i, this.game.player.facing);
            }
        }

        for (int i = this.turretCount - 1; i >= 0; i--) {
            if (this.turretState[i] == 9) {
                this.turretTimer[i] = 0;
                this.turretHealth[i] -= 50;
                if (this.turretHealth[i] <= 0) {
                    this.turretDestroyed[i] = true;
                }
                this.startTurretKnockback(i, this.game.player.facing);
            }
        }
    }

    /**
     * Places a new foe from tile coordinates, 16 pixels per tile, with the foot on the bottom of
     * the tile row: tile (10, 5) gives x 160 and foot y 96. It starts idle with 50 health.
     */
    public final void spawnEnemy(int tileX, int tileY) {
        int index = this.enemyCount;
        ++this.enemyCount;
        this.enemyX[index] = tileX << 4;
        this.enemyY[index] = (tileY << 4) + 16;
        // The foe faces the player, as spawnBullet's does. The starting velocity is 24 pixels per
        // move step, with the sign taken from the facing.
        this.enemyFacing[index] = this.enemyX[index] > this.game.player.getCenterX() ? (byte) 0 : (byte) 1;
        this.enemyVelX[index] = this.enemyFacing[index] == 0 ? -24 : 24;
        this.enemyVelY[index] = 0;
        this.enemyHealth[index] = 50;
        this.enemyTimer[index] = 0;
        this.enemyState[index] = 1;
        this.enemyPlaySound[index] = true;
        this.enemySpawnFlag[index] = false;
    }

    /**
     * Plays the explosion only for foes marked to explode, such as those killed by applyHitDamage,
     * and stops the looping effect tied to the slot. The last slot is then copied in.
     */
    public final void removeEnemy(int index) {
        if (this.enemySpawnFlag[index]) {
            // The first argument is 1 or 2, chosen by randomIndex(100) < 50, and the burst covers
            // the body box.
            this.game.blocks.spawnBurst(GameCanvas.randomIndex(100) < 50 ? 1 : 2, this.enemyX[index], this.enemyY[index] - 55, 28, 55);
        }

        if (this.enemyPlaySound[index]) {
            this.game.blocks.tickCheckpoint();
        }

        // Swap removal: the last slot is copied over index. updateEnemies walks down, so it has
        // already stepped the moved slot this update.
        --this.enemyCount;
        if (this.enemyCount > 0) {
            this.enemyX[index] = this.enemyX[this.enemyCount];
            this.enemyY[index] = this.enemyY[this.enemyCount];
            this.enemyFacing[index] = this.enemyFacing[this.enemyCount];
            this.enemyVelX[index] = this.enemyVelX[this.enemyCount];
            this.enemyVelY[index] = this.enemyVelY[this.enemyCount];
            this.enemyHealth[index] = this.enemyHealth[this.enemyCount];
            this.enemyTimer[index] = this.enemyTimer[this.enemyCount];
            this.enemyState[index] = this.enemyState[this.enemyCount];
            this.enemyPlaySound[index] = this.enemyPlaySound[this.enemyCount];
            this.enemySpawnFlag[index] = this.enemySpawnFlag[this.enemyCount];
        }
    }

    public final void updateEnemies() {
        // Walks slots from the top down, so removeEnemy's swap never skips a slot.
        for (int i = this.enemyCount - 1; i >= 0; i--) {
            if (this.enemyState[i] == 0) {
                // Wakes once its left edge is less than 176 pixels right of the camera and its
                // foot y equals the player's exactly.
                if (this.enemyX[i] - this.game.cameraX < 176 & this.enemyY[i] == this.game.player.posY) {
                    this.enemyState[i] = 1;
                    this.enemyTimer[i] = 0;
                }
            } else if (this.enemyState[i] == 1) {
                // The timer cycles 0 to 9, so the foe decides once every 10 updates.
                this.enemyTimer[i] = (this.enemyTimer[i] + 1) % 10;
                if (this.enemyTimer[i] == 9) {
                    int dx = this.enemyX[i] + 14 - this.game.player.getCenterX();
                    // The reach box is 20 by 55 in front: from x + 14 when facing right, from x -
                    // 6 when facing left. If the player is out of reach, the foe turns and picks a
                    // step. It starts walking only when the first step is free; otherwise it tries
                    // again 10 updates later.
                    if (!this.game.player.canHitTarget(this.enemyFacing[i] == 1 ? this.enemyX[i] + 14 : this.enemyX[i] - 6, this.enemyY[i] - 55, 20, 55)) {
                        this.enemyFacing[i] = dx > 0 ? (byte) 0 : (byte) 1;
                        this.enemyVelX[i] = (dx > 0 ? -1 : 1) * this.game.randomStep(24);
                        if (this.isEnemySpaceFree(this.enemyX[i] + this.enemyVelX[i], this.enemyY[i] - 55, 28, 55, this.enemyVelX[i])) {
                            this.enemyState[i] = 2;
                            this.enemyTimer[i] = 0;
                        }
                    } else {
                        this.enemyState[i] = 3;
                        this.enemyTimer[i] = 0;
                    }
                }
            } else if (this.enemyState[i] == 2) {
                // The timer cycles 0 to 5 and a step is taken when it is odd, so steps 0, 1 and 2
                // fall on timer 1, 3 and 5: three moves every 6 updates.
                int step = this.enemyTimer[i] / 2;
                if ((this.enemyTimer[i] + 1) / 2 > step) {
                    int nextX = this.enemyX[i] + this.enemyVelX[i];
                    // A blocked step turns the walk into a strike on the spot.
                    if (!this.isEnemySpaceFree(nextX, this.enemyY[i] - 55, 28, 55, this.enemyVelX[i])) {
                        this.enemyState[i] = 3;
                        this.enemyTimer[i] = 0;
                        continue;
                    }
                    // On the third step of each cycle there is a 10 in 100 chance to strike early.
                    if (step == 2 & GameCanvas.randomIndex(100) < 10) {
                        this.enemyState[i] = 3;
                        this.enemyTimer[i] = 0;
                        continue;
                    }
                    this.enemyX[i] = nextX;
                    if (this.game.player.canHitTarget(this.enemyFacing[i] == 1 ? this.enemyX[i] + 14 : this.enemyX[i] - 6, this.enemyY[i] - 55, 20, 55)) {
                        this.enemyState[i] = 3;
                        this.enemyTimer[i] = 0;
                    }
                }
                this.enemyTimer[i] = (this.enemyTimer[i] + 1) % 6;
                // Passes the foot centre, 2 pixels above the foot, to game.blocks.checkLandingAt
                // on every walking update.
                this.game.blocks.checkLandingAt(false, this.enemyX[i] + 14, this.enemyY[i] - 2);
            } else if (this.enemyState[i] == 6) {
                // Gravity: vertical speed grows by 3 per update, capped at 50. moveBody gets the
                // top-left box, so the foot is rebuilt by adding 55 to resultY.
                this.enemyVelY[i] += 3;
                if (this.enemyVelY[i] > 50) {
                    this.enemyVelY[i] = 50;
                }
                this.game.moveBody(2, this.enemyX[i], this.enemyY[i] - 55, 28, 55, this.enemyVelX[i], this.enemyVelY[i]);
                this.enemyX[i] = this.game.resultX;
                this.enemyY[i] = this.game.resultY + 55;
                this.enemyVelX[i] = this.game.resultSpeedX;
                this.enemyVelY[i] = this.game.resultSpeedY;
                // Results 0 and 1 end the flight: a foe at 0 or less health starts dying, and any
                // other recovers. Results 2 and 3 keep it flying unless it has left the level
                // below or to either side, in which case it is removed at once. Any other result
                // also keeps it flying.
                if (this.game.collisionResult != 0 && this.game.collisionResult != 1) {
                    if (this.game.collisionResult == 2 || this.game.collisionResult == 3) {
                        if (this.enemyY[i] > this.game.levelHeight || this.enemyX[i] > this.game.levelWidth || this.enemyX[i] + 28 < 0) {
                            this.removeEnemy(i);
                            continue;
                        }
                        this.enemyState[i] = 6;
                    }
                    ++this.enemyTimer[i];
                    this.game.blocks.checkLandingAt(false, this.enemyX[i] + 14, this.enemyY[i] - 2);
                } else {
                    this.enemyState[i] = this.enemyHealth[i] <= 0 ? (byte) 8 : (byte) 12;
                    this.enemyTimer[i] = 0;
                }
            } else if (this.enemyState[i] == 12) {
                ++this.enemyTimer[i];
                if (this.enemyTimer[i] > 12) {
                    this.enemyState[i] = 1;
                    this.enemyTimer[i] = 0;
                }
            } else if (this.enemyState[i] == 3) {
                // The strike lands on the fourth update, when the timer is 3. It hits the reach
                // box for 5 with no knockback, and the foe is idle again afterwards.
                int step = this.enemyTimer[i] / 2;
                if ((this.enemyTimer[i] + 1) / 2 > step && step == 1) {
                    this.game.player.receiveHit(5, this.enemyFacing[i] == 1 ? this.enemyX[i] + 14 : this.enemyX[i] - 6, this.enemyY[i] - 55, 20, 55, false, this.enemyFacing[i]);
                    this.enemyState[i] = 1;
                    this.enemyTimer[i] = 0;
                } else {
                    ++this.enemyTimer[i];
                }
            } else if (this.enemyState[i] == 5) {
                // Hurt lasts until the timer passes 12, 14 updates in all; then the foe dies or
                // goes idle depending on its health.
                if (this.enemyTimer[i] > 12) {
                    if (this.enemyHealth[i] <= 0) {
                        this.enemyState[i] = 8;
                        this.enemyTimer[i] = 0;
                    } else {
                        this.enemyState[i] = 1;
                        this.enemyTimer[i] = 0;
                    }
                } else {
                    ++this.enemyTimer[i];
                }
            } else if (this.enemyState[i] == 8) {
                // Dying lasts 32 updates, and renderEnemies makes the foe blink meanwhile.
                ++this.enemyTimer[i];
                if (this.enemyTimer[i] >= 32) {
                    this.removeEnemy(i);
                }
            }
        }
    }

    private boolean isEnemySpaceFree(int x, int y, int width, int height, int velX) {
        // The walls are the right camera limit plus the 176-pixel screen width and the left camera
        // limit, each checked only in the direction of travel. Then come terrain, objects, and
        // ground under a 4-pixel column at the box centre.
        if (velX > 0 & x + width >= this.game.cameraMaxX + 176) {
            return false;
        } else if (velX < 0 & x < this.game.cameraMinX) {
            return false;
        } else if (this.game.isBlockedTerrain(x, y, width, height)) {
            return false;
        } else if (this.game.isBlockedObject(x, y, width, height)) {
            return false;
        } else if (!this.game.isGroundSupported(x + width / 2 - 2, y, 4, height, y)) {
            return false;
        } else {
            return true;
        }
    }

    private boolean damageEnemies(boolean forced, int damage, int x, int y, int width, int height, boolean knockback, byte direction) {
        boolean hit = false;

        for (int i = this.enemyCount - 1; i >= 0; i--) {
            // Foes in flight or already at 0 health are skipped. Each overlapping foe loses
            // damage; without knockback it is hurt in place and turned to face the source, so
            // direction 0 makes it face 1.
            if ((this.enemyState[i] != 6 & this.enemyHealth[i] > 0) && this.game.rectsOverlap(this.enemyX[i], this.enemyY[i] - 55, 28, 55, x, y, width, height)) {
                this.enemyHealth[i] -= damage;
                if (!knockback) {
                    this.enemyState[i] = 5;
                    this.enemyFacing[i] = direction == 0 ? (byte) 1 : (byte) 0;
                    this.enemyTimer[i] = 0;
                } else {
                    this.startEnemyKnockback(i, direction);
                }

                // Forced hits still deal damage but leave the result false.
                if (!forced) {
                    hit = true;
                }
            }
        }

        return hit;
    }

    private void startEnemyKnockback(int index, byte direction) {
        // Throws the foe: direction 0 sends it left at 16 and any other direction right. Its
        // upward start of -20 turns downward on the seventh update under state 6's gravity.
        this.enemyState[index] = 6;
        this.enemyFacing[index] = direction == 0 ? (byte) 1 : (byte) 0;
        this.enemyTimer[index] = 0;
        this.enemyVelX[index] = direction == 0 ? -16 : 16;
        this.enemyVelY[index] = -20;
    }

    /**
     * Picks a sheet and frame by state, then draws body and arm centred on the foe.
     */
    public final void renderEnemies(Graphics graphics) {
        for (int i = this.enemyCount - 1; i >= 0; i--) {
            if (this.game.isOnScreen(this.enemyX[i], this.enemyY[i] - 55, 28, 55)) {
                int sheet = 1;
                int frame = 0;
                if (this.enemyState[i] == 0) {
                    sheet = 1;
                    frame = 1;
                } else if (this.enemyState[i] == 1) {
                    sheet = 1;
                    frame = 1;
                } else if (this.enemyState[i] == 2) {
                    sheet = 1;
                    frame = this.enemyTimer[i] / 2 % 3;
                } else if (this.enemyState[i] == 3) {
                    sheet = 2;
                    frame = this.enemyTimer[i] / 2;
                } else if (this.enemyState[i] == 12) {
                    sheet = 0;
                    frame = 0;
                } else if (this.enemyState[i] == 5) {
                    sheet = 2;
                    frame = 2;
                } else if (this.enemyState[i] == 6) {
                    sheet = 2;
                    frame = 2;
                } else if (this.enemyState[i] == 8) {
                    // Dying foes are skipped when the timer mod 3 is 1, which makes them blink.
                    if (this.enemyTimer[i] % 3 == 1) {
                        continue;
                    }
                    sheet = 0;
                    frame = 0;
                } else if (this.enemyState[i] == 9) {
                    // The held foe's timer advances here, once per drawn frame, wrapping at 528.
                    // For the first 3 ticks after applyHitEffects resets it, the hurt frame
                    // flashes; while player.state is 14 the idle frame is shown instead.
                    this.enemyTimer[i] = (this.enemyTimer[i] + 1) % 528;
                    if (this.game.player.state == 14) {
                        frame = 1;
                    } else if (this.enemyTimer[i] / 3 == 0) {
                        sheet = 2;
                        frame = 2;
                    } else {
                        frame = 1;
                    }
                }

                int width = 0;
                int drawX = 0;
                int drawY = 0;
                if (sheet == 1) {
                    width = enemySpriteWidth[frame];
                    int height = enemySpriteHeight[frame];
                    int srcX = enemySrcXA[frame];
                    int srcY = enemySrcYA[frame];
                    // Centres the frame on x + 14 and puts its bottom 8 pixels below the foot on
                    // screen, so taller frames grow upward.
                    drawX = this.enemyX[i] + 14 - (width >> 1) - this.game.cameraX;
                    drawY = this.enemyY[i] - height - this.game.cameraY + 8;
                    this.game.drawSprite(graphics, GameCanvas.IMG_ENEMY_BODY, drawX, drawY, width, height, srcX, srcY, this.enemyFacing[i] == 1);
                    this.drawEnemyArm(graphics, drawX, drawY, width, this.enemyFacing[i], enemyAnchorX[frame], enemyAnchorY[frame], enemyAnchorW[frame]);
                } else if (sheet == 0) {
                    width = enemyHitW[frame];
                    int height = enemyHitH[frame];
                    int srcX = enemyHitSrcX[frame];
                    int srcY = enemyHitSrcY[frame];
                    drawX = this.enemyX[i] + 14 - (width >> 1) - this.game.cameraX;
                    drawY = this.enemyY[i] - height - this.game.cameraY + 8;
                    this.game.drawSprite(graphics, GameCanvas.IMG_ENEMY_DOWN, drawX, drawY, width, height, srcX, srcY, this.enemyFacing[i] == 1);
                } else if (sheet == 2) {
                    width = enemyWingW[frame];
                    int height = enemyWingH[frame];
                    int srcX = enemySrcXB[frame];
                    int srcY = enemySrcYB[frame];
                    drawX = this.enemyX[i] + 14 - (width >> 1) - this.game.cameraX;
                    drawY = this.enemyY[i] - height - this.game.cameraY + 8;
                    if (this.enemyState[i] == 5) {
                        // Shake while hurt: (timer / 2) mod 6 - 3 gives offsets from -3 to 2.
                        drawX += (this.enemyTimer[i] >> 1) % 6 - 3;
                    }
                    this.game.drawSprite(graphics, GameCanvas.IMG_ENEMY_HURT, drawX, drawY, width, height, srcX, srcY, this.enemyFacing[i] == 1);
                    this.drawEnemyArm(graphics, drawX, drawY, width, this.enemyFacing[i], enemyWingAnchorX[frame], enemyWingAnchorY[frame], enemyWingAnchorW[frame]);
                }

                // A weakened foe that is not hurt, thrown or dying gets a 7 drawn 10 pixels above
                // it, bobbing by -1 to 1. A held foe shows the player's aimDirection instead,
                // hidden while player.state is 15.
                if (this.enemyState[i] != 9) {
                    if (this.enemyHealth[i] < 20 && (this.enemyState[i] != 5 & this.enemyState[i] != 6 & this.enemyState[i] != 8)) {
                        int bob = this.enemyTimer[i] / 2 % 3 - 1;
                        this.game.drawDigit(graphics, 7, drawX + width / 2, drawY - 10 + bob);
                    }
                } else if (this.enemyState[i] == 9 && this.game.player.state != 15) {
                    int bob = this.enemyTimer[i] / 2 % 3 - 1;
                    this.game.drawDigit(graphics, this.game.player.aimDirection, drawX + width / 2, drawY - 10 + bob);
                }
            }
        }
    }

    /**
     * Facing 0 draws the arm unflipped at (x + offsetX, y + offsetY). Facing 1 flips it and
     * measures offsetX from the right edge, x + width - offsetX - armW, so the arm mirrors with
     * the body.
     */
    private void drawEnemyArm(Graphics graphics, int x, int y, int width, int facing, int frame, int offsetX, int offsetY) {
        int armW = enemyWidthA[frame];
        int armH = enemyHeightA[frame];
        int srcX = enemyOffsetX[frame];
        int srcY = enemyOffsetY[frame];
        if (facing == 0) {
            this.game.drawSprite(graphics, GameCanvas.IMG_ENEMY_ARM, x + offsetX, y + offsetY, armW, armH, srcX, srcY, false);
            return;
        }
        this.game.drawSprite(graphics, GameCanvas.IMG_ENEMY_ARM, x + width - offsetX - armW, y + offsetY, armW, armH, srcX, srcY, true);
    }

    public final void drawBossHealthBar(Graphics graphics) {
        // Shows the health of the first present big foe, the boss before the side ship before the
        // main ship. A waiting one (state 0) gives 0, which draws nothing.
        int health = 0;
        if (this.bossActive > 0) {
            if (this.bossState != 0) {
                health = this.bossHealth;
            }
        } else if (this.sideShipActive > 0) {
            if (this.sideShipState != 0) {
                health = this.sideShipHealth;
            }
        } else if (this.mainShipActive > 0 && this.mainShipState != 0) {
            health = this.mainShipHealth;
        }
        if (health > 0) {
            // 400 health fills one 146-pixel bar. For example, health 500 gives 182 pixels: a full
            // bar in the first colour and 36 pixels of the second drawn over it.
            int remaining = health * 146 / 400;
            int[] colors = {15859712, 16737792, 16750848, 16763904, 6736896, 6723840};
            // The clip keeps the frame image to its 150 by 7 area and is then reset to the full
            // 176 by 208 screen.
            graphics.setClip(13, 186, 150, 7);
            graphics.drawImage(GameCanvas.IMG_HEALTH_BAR, 13, 186, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 176, 208);
            // Each full bar of 146 pixels is drawn over the previous one in the next colour.
            for (int i = 0; i < 6 & remaining > 0; i++) {
                graphics.setColor(colors[i]);
                int length;
                if (remaining > 146) {
                    length = 146;
                } else {
                    length = remaining;
                }
                remaining -= length;
                graphics.fillRect(15, 188, length, 3);
            }
        }
    }

    private void removeProjectile(int index) {
        // Swap removal, as for foes; updateProjectiles walks down, so the moved slot was already
        // stepped.
        --this.projectileCount;
        if (this.projectileCount > 0) {
            this.projectileX[index] = this.projectileX[this.projectileCount];
            this.projectileY[index] = this.projectileY[this.projectileCount];
            this.projectileFacing[index] = this.projectileFacing[this.projectileCount];
            this.projectileHealth[index] = this.projectileHealth[this.projectileCount];
            this.projectileTimer[index] = this.projectileTimer[this.projectileCount];
            this.projectileState[index] = this.projectileState[this.projectileCount];
            this.projectileCooldown[index] = this.projectileCooldown[this.projectileCount];
        }
    }

    /**
     * Unlike the walkers' test, no camera limits apply here.
     */
    private boolean isProjectileSpaceFree(int x, int y, int width, int height) {
        if (this.game.isBlockedTerrain(x, y, width, height)) {
            return false;
        } else if (this.game.isBlockedObject(x, y, width, height)) {
            return false;
        } else if (!this.game.isGroundSupported(x + width / 2 - 2, y, 4, height, y)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * States 8 and 6 are skipped, but health may already be 0 or less. Every overlapping
     * projectile is hurt or pushed and turned to face the source.
     */
    private boolean hitProjectiles(boolean forced, int damage, int x, int y, int width, int height, boolean knockback, byte direction) {
        boolean hit = false;

        for (int i = this.projectileCount - 1; i >= 0; i--) {
            if ((this.projectileState[i] != 8 & this.projectileState[i] != 6) && this.game.rectsOverlap(this.projectileX[i], this.projectileY[i] - 27, 27, 27, x, y, width, height)) {
                this.projectileHealth[i] -= damage;
                this.projectileState[i] = knockback ? (byte) 6 : (byte) 5;
                this.projectileFacing[i] = direction == 0 ? (byte) 1 : (byte) 0;
                this.projectileTimer[i] = 0;
                if (!forced) {
                    hit = true;
                }
            }
        }

        return hit;
    }

    public final void updateProjectiles() {
        for (int i = this.projectileCount - 1; i >= 0; i--) {
            // Slots wholly outside the screen's 176 columns are frozen, cooldown included.
            int screenX = this.projectileX[i] - this.game.cameraX;
            if (screenX + 27 >= 0 & screenX < 176) {
                if (this.projectileCooldown[i] > -1) {
                    --this.projectileCooldown[i];
                }

                if (this.projectileState[i] == 0) {
                    // Starts appearing only once its whole 27-pixel width is on screen.
                    if (screenX >= 0 & screenX + 27 < 176) {
                        this.projectileState[i] = 15;
                    }
                } else if (this.projectileState[i] == 15) {
                    // Appearing lasts 9 updates: at timer 9 the previous third is 2 and the new
                    // one is 3.
                    ++this.projectileTimer[i];
                    int previous = (this.projectileTimer[i] - 1) / 3;
                    if (this.projectileTimer[i] / 3 > previous & previous == 2) {
                        this.projectileTimer[i] = 0;
                        this.projectileState[i] = 2;
                    }
                } else if (this.projectileState[i] == 2) {
                    // The timer wraps at 48 and drives the drifting frames. Contact deals 10 over
                    // a 23 by 27 box starting 2 pixels in, with its top 11 above the foot.
                    this.projectileTimer[i] = (this.projectileTimer[i] + 1) % 48;
                    if (this.projectileCooldown[i] == -1 && this.game.player.receiveHit(10, this.projectileX[i] + 2, this.projectileY[i] + 16 - 27, 23, 27, false, this.projectileFacing[i])) {
                        this.projectileCooldown[i] = 15;
                    }

                    // Drifts 2 pixels per update toward its facing when a 16 by 16 box with its
                    // top at projectileY is free. A blocked step is skipped without turning.
                    int nextX = this.projectileX[i] + (this.projectileFacing[i] == 0 ? -2 : 2);
                    if (this.isProjectileSpaceFree(nextX, this.projectileY[i], 16, 16)) {
                        this.projectileX[i] = nextX;
                    }

                    // Turns only once the player's x is more than 64 pixels past it, so it
                    // overshoots before coming back.
                    if (this.game.player.posX - this.projectileX[i] > 64) {
                        this.projectileFacing[i] = 1;
                    } else if (this.game.player.posX - this.projectileX[i] < -64) {
                        this.projectileFacing[i] = 0;
                    }
                } else if (this.projectileState[i] == 5) {
                    // Hurt lasts 6 updates; then the projectile vanishes or drifts on depending on
                    // health.
                    ++this.projectileTimer[i];
                    if (this.projectileTimer[i] > 5) {
                        if (this.projectileHealth[i] <= 0) {
                            this.projectileState[i] = 8;
                            this.projectileTimer[i] = 0;
                        } else {
                            this.projectileState[i] = 2;
                            this.projectileTimer[i] = 0;
                        }
                    }
                } else if (this.projectileState[i] == 6) {
                    // Pushed 2 pixels per update against its new facing for 11 updates; on the
                    // 12th it vanishes or drifts on.
                    ++this.projectileTimer[i];
                    if (this.projectileTimer[i] < 12) {
                        int nextX = this.projectileX[i] + (this.projectileFacing[i] == 0 ? 2 : -2);
                        if (this.isProjectileSpaceFree(nextX, this.projectileY[i], 16, 16)) {
                            this.projectileX[i] = nextX;
                        }
                    } else if (this.projectileHealth[i] <= 0) {
                        this.projectileState[i] = 8;
                        this.projectileTimer[i] = 0;
                    } else {
                        this.projectileState[i] = 2;
                        this.projectileTimer[i] = 0;
                    }
                } else if (this.projectileState[i] == 8) {
                    // Vanishing lasts 6 updates, showing frames 6 and 7.
                    ++this.projectileTimer[i];
                    int previous = (this.projectileTimer[i] - 1) / 3;
                    if (this.projectileTimer[i] / 3 > previous & previous == 1) {
                        this.removeProjectile(i);
                    }
                }
            }
        }
    }

    private void renderProjectiles(Graphics graphics) {
        // Walks slots upward; nothing is removed here, so the order only decides which sprite
        // covers which.
        for (int i = 0; i < this.projectileCount; ++i) {
            int screenX = this.projectileX[i] - this.game.cameraX;
            if (screenX < 176 & screenX + 27 > 0) {
                int frame = 0;
                if (this.projectileState[i] != 0) {
                    if (this.projectileState[i] == 15) {
                        frame = this.projectileTimer[i] / 3;
                    } else if (this.projectileState[i] == 2) {
                        // Drifting cycles frames 2, 3 and 4, two updates each.
                        frame = this.projectileTimer[i] / 2 % 3 + 2;
                    } else if (this.projectileState[i] != 5 && this.projectileState[i] != 6) {
                        if (this.projectileState[i] == 8) {
                            frame = 6 + this.projectileTimer[i] / 3;
                        }
                    } else {
                        frame = 5;
                    }

                    int srcX = projectileFrameOffsets[frame];
                    int srcY = projectileFrameZeros[frame];
                    int width = projectileFrameW[frame];
                    int height = projectileFrameH[frame];
                    int drawX = this.projectileX[i] - this.game.cameraX;
                    int drawY = this.projectileY[i] + 16 - height - this.game.cameraY + 8;
                    if (this.projectileState[i] == 5) {
                        drawX += (this.projectileTimer[i] >> 1) % 6 - 3;
                    }

                    if (this.projectileFacing[i] == 0) {
                        this.game.drawSprite(graphics, GameCanvas.IMG_PROJECTILE, drawX, drawY, width, height, srcX, srcY, false);
                    } else if (this.projectileFacing[i] == 1) {
                        this.game.drawSprite(graphics, GameCanvas.IMG_PROJECTILE, drawX, drawY, width, height, srcX, srcY, true);
                    }
                }
            }
        }
    }

    /**
     * Puts the boss in its idle bob, with every part at its rest offset from index 0 of the tables
     * and both counters at 0. Most boss states end here.
     */
    public final void resetBossPhase() {
        this.bossState = 1;
        this.bossTimer = 0;
        this.bossSubState = 0;
        this.bossOffsetX = 0;
        this.bossOffsetY = 0;
        this.bossAnimX = bossTableRingX[0];
        this.bossAnimY = bossTableRingY[0];
        this.bossWingX = bossTableHeadX[0];
        this.bossWingY = bossTableHeadY[0];
        this.bossHeadX = bossTableArmX[0];
        this.bossHeadY = bossTableArmY[0];
    }

    private void startBossAttack(int mode) {
        if (mode == -1) {
            // Picks the number of middle arm pieces as randomIndex(99) / 25 + 1: a roll of 60
            // gives 3.
            this.bossPhaseCount = GameCanvas.randomIndex(99) / 25 + 1;
        } else {
            this.bossPhaseCount = 1;
        }

        this.bossTimer = 0;
        this.bossSubState = 0;
        this.bossState = 16;
        this.bossOffsetX = 0;
        // Wind-up pose: the body and the wing sprite sit 1 pixel lower.
        this.bossOffsetY = 1;
        this.bossAnimX = bossTableRingX[1];
        this.bossAnimY = bossTableRingY[1];
        this.bossWingX = bossTableHeadX[0];
        this.bossWingY = bossTableHeadY[0];
        this.bossHeadX = bossTableArmX[0];
        this.bossHeadY = bossTableArmY[0] + 1;
    }

    /**
     * Swoop walk in direction dir from the rest pose; updateBoss calls it with -8.
     */
    public final void startBossSwoop(int dir) {
        this.bossState = 2;
        this.bossTimer = 0;
        this.bossDir = dir;
        this.bossSubState = 0;
        this.bossOffsetX = 0;
        this.bossOffsetY = 0;
        this.bossAnimX = bossTableRingX[0];
        this.bossAnimY = bossTableRingY[0];
        this.bossWingX = bossTableHeadX[0];
        this.bossWingY = bossTableHeadY[0];
        this.bossHeadX = bossTableArmX[0];
        this.bossHeadY = bossTableArmY[0];
    }

    public final void startBossRetreat() {
        // A cooldown of -1 makes updateBoss check contact on its next update. The charge runs
        // left, 16 pixels per move.
        this.bossCooldown = -1;
        this.bossState = 17;
        this.bossTimer = 0;
        this.bossSubState = 0;
        this.bossDir = -16;
        this.bossSubState = 0;
        this.bossOffsetX = 0;
        this.bossOffsetY = 0;
        this.bossAnimX = bossTableRingX[0];
        this.bossAnimY = bossTableRingY[0];
        this.bossWingX = bossTableHeadX[0];
        this.bossWingY = bossTableHeadY[0];
        this.bossHeadX = bossTableArmX[0];
        this.bossHeadY = bossTableArmY[0];
    }

    private void checkBossContact() {
        // Contact covers a box 48 wide and 117 high above the foot, much taller than the 37-pixel
        // body. It deals 10, or 5 with the knockback flag during the charge. A charge that
        // connects ends in the idle bob, and each landed contact pauses contact checks for 5
        // updates.
        if (this.bossState != 8) {
            if (this.game.player.receiveHit(this.bossState == 17 ? 5 : 10, this.bossX + 4, this.bossY - 117, 48, 117, this.bossState == 17, (byte) 0)) {
                this.bossCooldown = 5;
                if (this.bossState == 17) {
                    this.resetBossPhase();
                }
            }
        }
    }

    private boolean hitBoss(boolean forced, int damage, int x, int y, int width, int height) {
        // The hit box is the 52 by 37 body above the foot. During the charge, unforced hits miss
        // until it has run 10 updates. No hit lands while waiting, in the intro or dying, and
        // during the arm strike only forced hits land.
        if (this.bossActive > 0 && this.game.rectsOverlap(x, y, width, height, this.bossX, this.bossY - 37, 52, 37)) {
            if (this.bossState == 17) {
                if (this.bossSubState < 10 & !forced) {
                    return false;
                }
            } else {
                if (this.bossState == 15 || this.bossState == 0 || this.bossState == 8) {
                    return false;
                }

                if (this.bossState == 16 & !forced) {
                    return false;
                }
            }

            this.bossHealth -= damage;
            this.bossTimer = 0;
            // The hurt counter is kept across repeated hits, so a boss that keeps being hit still
            // leaves state 5 after 25 updates.
            if (this.bossState != 5) {
                this.bossSubState = 0;
            }

            // A positive step, so a hurt boss slides right: 8 per update after forced hits, 4
            // otherwise.
            this.bossDir = forced ? 8 : 4;
            this.bossState = 5;
            this.bossOffsetX = 0;
            this.bossOffsetY = 3;
            this.bossAnimX = bossTableRingX[1];
            this.bossAnimY = bossTableRingY[1] + 2;
            this.bossWingX = bossTableHeadX[0] - 2;
            this.bossWingY = bossTableHeadY[0];
            this.bossHeadX = bossTableArmX[1];
            this.bossHeadY = bossTableArmY[1];
            return true;
        }
        return false;
    }

    private boolean canBossMoveTo(int x, int y, int width, int height) {
        // Besides terrain and objects, it needs ground under both ends of the body: 18-pixel
        // columns starting 12 pixels left of the box and 6 pixels before its right edge.
        if (this.game.isBlockedTerrain(x, y, width, height)) {
            return false;
        } else if (this.game.isBlockedObject(x, y, width, height)) {
            return false;
        } else if (!this.game.isGroundSupported(x - 12, y, 18, height, y)) {
            return false;
        } else if (!this.game.isGroundSupported(x + width - 6, y, 18, height, y)) {
            return false;
        } else {
            return true;
        }
    }

    private void updateBoss() {
        if (this.bossActive <= 0) {
            return;
        }

        // Contact is checked only once the cooldown has run down to -1.
        if (this.bossCooldown > -1) {
            --this.bossCooldown;
        } else {
            this.checkBossContact();
        }

        if (this.bossState == 0) {
            // Wakes once its left edge is within 161 pixels of the camera, and sets the camera's
            // left limit to levelWidth - 385 before starting the intro.
            if (this.bossX - this.game.cameraX < 161) {
                this.bossState = 15;
                this.bossSubState = 0;
                this.bossTimer = 0;
                this.game.cameraMinX = this.game.levelWidth - 1 - 384;
            }
        } else if (this.bossState == 15) {
            // The intro has three stages timed in 4-update steps. Stages 0 and 1 last 24 updates
            // each, ending when the timer reaches 24 with the previous step 5; stage 2 lasts 8
            // updates, then the idle bob starts.
            if (this.bossSubState == 0) {
                ++this.bossTimer;
                int previous = this.bossTimer - 1 >> 2;
                if ((this.bossTimer >> 2) > previous & previous == 5) {
                    ++this.bossSubState;
                    this.bossTimer = 0;
                }
            } else if (this.bossSubState == 1) {
                ++this.bossTimer;
                int previous = this.bossTimer - 1 >> 2;
                if ((this.bossTimer >> 2) > previous & previous == 5) {
                    ++this.bossSubState;
                    this.bossTimer = 0;
                }
            } else if (this.bossSubState == 2) {
                ++this.bossTimer;
                int previous = this.bossTimer - 1 >> 2;
                if ((this.bossTimer >> 2) > previous & previous == 1) {
                    this.resetBossPhase();
                }
            }
        } else if (this.bossState == 1) {
            // Each bob step takes 2 updates and moves the body, arm and wing by one pixel. After
            // the fourth step (8 updates) the cycle counter advances mod 6, and two cycles after
            // the rest pose, 16 updates in, the boss picks its next move.
            ++this.bossTimer;
            int previous = this.bossTimer - 1 >> 1;
            if ((this.bossTimer >> 1) > previous) {
                if (previous == 0) {
                    ++this.bossOffsetY;
                    --this.bossHeadY;
                    ++this.bossAnimY;
                } else if (previous == 1) {
                    --this.bossHeadY;
                    ++this.bossAnimY;
                } else if (previous == 2) {
                    --this.bossOffsetY;
                    ++this.bossHeadY;
                    --this.bossAnimY;
                } else if (previous == 3) {
                    ++this.bossHeadY;
                    --this.bossAnimY;
                    this.bossTimer = 0;
                    this.bossSubState = (this.bossSubState + 1) % 6;
                    if (this.bossSubState == 2) {
                        // More than 64 pixels right of the player, a randomIndex(300) roll above
                        // 240 swoops, above 100 strikes, and otherwise charges. Closer in, a
                        // randomIndex(200) roll above 140 swoops and otherwise strikes.
                        if (this.bossX - this.game.player.posX > 64) {
                            int roll = GameCanvas.randomIndex(300);
                            if (roll > 240) {
                                this.startBossSwoop(-8);
                            } else if (roll > 100) {
                                this.startBossAttack(-1);
                            } else {
                                this.startBossRetreat();
                            }
                        } else {
                            int roll = GameCanvas.randomIndex(200);
                            if (roll > 140) {
                                this.startBossSwoop(-8);
                            } else {
                                this.startBossAttack(-1);
                            }
                        }
                    }
                }
            }
        } else if (this.bossState == 2) {
            // The swoop reverses direction every 120 updates and ends at update 480, when the
            // fourth boundary is crossed.
            ++this.bossSubState;
            int previousTurn = (this.bossSubState - 1) / 120;
            if (this.bossSubState / 120 > previousTurn) {
                if (previousTurn >= 3) {
                    this.resetBossPhase();
                    return;
                }

                this.bossDir = -this.bossDir;
            }

            // Moves once every 9 updates, after three poses of 3 updates each; a blocked step
            // reverses the direction instead of moving.
            ++this.bossTimer;
            int step = (this.bossTimer - 1) / 3;
            if (this.bossTimer / 3 > step) {
                if (step == 0) {
                    ++this.bossOffsetY;
                    ++this.bossAnimY;
                    --this.bossHeadY;
                    --this.bossWingY;
                } else if (step == 1) {
                    this.bossWingX = bossTableHeadX[1];
                    this.bossWingY = bossTableHeadY[1];
                } else if (step == 2) {
                    --this.bossOffsetY;
                    --this.bossAnimY;
                    ++this.bossHeadY;
                    this.bossWingX = bossTableHeadX[0];
                    this.bossWingY = bossTableHeadY[0];
                    this.bossTimer = 0;
                    int nextX = this.bossX + this.bossDir;
                    if (this.canBossMoveTo(nextX, this.bossY - 37, 52, 37)) {
                        this.bossX = nextX;
                    } else {
                        this.bossDir = -this.bossDir;
                    }
                }
            }
        } else if (this.bossState == 17) {
            // The charge runs the same three poses one update each, so it moves 16 pixels every 3
            // updates. A blocked step or a landed contact ends it.
            ++this.bossSubState;
            ++this.bossTimer;
            int step = (this.bossTimer - 1) / 1;
            if (this.bossTimer / 1 > step) {
                if (step == 0) {
                    ++this.bossOffsetY;
                    ++this.bossAnimY;
                    --this.bossHeadY;
                    --this.bossWingY;
                } else if (step == 1) {
                    this.bossWingX = bossTableHeadX[1];
                    this.bossWingY = bossTableHeadY[1];
                } else if (step == 2) {
                    --this.bossOffsetY;
                    --this.bossAnimY;
                    ++this.bossHeadY;
                    this.bossWingX = bossTableHeadX[0];
                    this.bossWingY = bossTableHeadY[0];
                    this.bossTimer = 0;
                    int nextX = this.bossX + this.bossDir;
                    if (this.canBossMoveTo(nextX, this.bossY - 37, 52, 37)) {
                        this.bossX = nextX;
                    } else {
                        this.resetBossPhase();
                    }
                }
            }
        } else if (this.bossState == 5) {
            // Counts toward the 24-update limit that sends a battered boss into the charge.
            ++this.bossSubState;
            if (this.bossSubState > 24) {
                this.startBossRetreat();
                return;
            }

            // Slides along bossDir each update where the body can stand.
            int nextX = this.bossX + this.bossDir;
            if (this.canBossMoveTo(nextX, this.bossY - 37, 52, 37)) {
                this.bossX = nextX;
            }

            // After 13 updates without a new hit, a boss at 0 or less health starts dying; any
            // other strikes back.
            ++this.bossTimer;
            if (this.bossTimer > 12) {
                if (this.bossHealth <= 0) {
                    this.resetBossPhase();
                    this.bossState = 8;
                    this.bossTimer = 0;
                    return;
                }

                this.startBossAttack(-1);
            }
        } else if (this.bossState == 16) {
            // Wind-up pose at timer 2 and the strike at timer 4, followed by the idle bob;
            // drawBossBody shows the extended arm at timer 2 and 3.
            ++this.bossTimer;
            int previous = this.bossTimer - 1 >> 1;
            if ((this.bossTimer >> 1) > previous) {
                if (previous == 0) {
                    this.bossOffsetX = 0;
                    --this.bossOffsetY;
                    this.bossAnimX = bossTableRingX[0];
                    this.bossAnimY = bossTableRingY[0];
                    --this.bossHeadY;
                } else if (previous == 1) {
                    this.fireBossBullet();
                    this.resetBossPhase();
                }
            }
        } else if (this.bossState == 8) {
            // Dying lasts 32 updates, 8 steps of 4, then the boss is gone.
            ++this.bossTimer;
            int previous = this.bossTimer - 1 >> 2;
            if ((this.bossTimer >> 2) > previous & previous == 7) {
                this.bossActive = 0;
            }
        }
    }

    /**
     * Damages the player directly rather than spawning anything: 5 over the 36 by 64 hand at the
     * extended arm's tip, computed as in drawBossBody. With 3 middle pieces the tip is 70 + 2 × 16
     * = 102 pixels left of the arm corner.
     */
    private void fireBossBullet() {
        int armX = this.bossX + this.bossAnimX;
        int armY = this.bossY + this.bossAnimY;
        int tipX = armX + bossTableSegOffset[0] - (this.bossPhaseCount - 1) * bossTableSegW[1];
        int tipY = armY + bossTableSegLimit[0];
        this.game.player.receiveHit(5, tipX - 36, tipY - 1, 36, 64, false, (byte) 0);
    }

    private void drawBoss(Graphics graphics) {
        if (this.bossActive <= 0) {
            return;
        }

        int sheet = 0;
        int frame = 0;
        // Waiting and the first intro stage use sheet 1, later intro stages and dying use sheet 2,
        // and every other state draws the jointed body through drawBossBody.
        if (this.bossState == 0) {
            sheet = 1;
            frame = 0;
        } else if (this.bossState == 15) {
            int step = this.bossTimer >> 2;
            if (this.bossSubState == 0) {
                sheet = 1;
                frame = step % 2;
            } else if (this.bossSubState == 1) {
                sheet = 2;
                frame = step;
            } else if (this.bossSubState == 2) {
                if (step == 0) {
                    sheet = 0;
                } else {
                    sheet = 2;
                    frame = 5;
                }
            }
        } else if (this.bossState == 8) {
            // Dying shows body, frame 5, body, frame 5, then sheet 2 frames 4 down to 1, one per 4
            // updates.
            int step = this.bossTimer >> 2;
            if (step != 0 && step != 2) {
                if (step != 1 && step != 3) {
                    if (step == 4) {
                        sheet = 2;
                        frame = 4;
                    } else if (step == 5) {
                        sheet = 2;
                        frame = 3;
                    } else if (step == 6) {
                        sheet = 2;
                        frame = 2;
                    } else if (step == 7) {
                        sheet = 2;
                        frame = 1;
                    }
                } else {
                    sheet = 2;
                    frame = 5;
                }
            } else {
                sheet = 0;
            }
        } else {
            sheet = 0;
        }

        int drawX = 0;
        int drawY = 0;
        if (sheet == 0) {
            drawX = this.bossX - this.game.cameraX;
            drawY = this.bossY - 37 - this.game.cameraY + 8;
            this.drawBossBody(graphics);
        } else if (sheet == 1) {
            int srcX = bossTableSrcX[frame];
            int srcY = bossTableSrcY[frame];
            int width = bossTableW[frame];
            int height = bossTableH[frame];
            drawX = this.bossX + 26 - (width >> 1) - this.game.cameraX;
            drawY = this.bossY - height - this.game.cameraY + 8;
            this.game.drawSprite(graphics, GameCanvas.IMG_BOSS_FACE_A, drawX, drawY, width, height, srcX, srcY, false);
        } else if (sheet == 2) {
            int srcX = bossTableOffX[frame];
            int srcY = bossTableOffY[frame];
            int width = bossTableSpanW[frame];
            int height = bossTableAnchorY[frame];
            drawX = this.bossX + 26 - (width >> 1) - this.game.cameraX;
            drawY = this.bossY - height - this.game.cameraY + 8;
            this.game.drawSprite(graphics, GameCanvas.IMG_BOSS_FACE_B, drawX, drawY, width, height, srcX, srcY, false);
        }

        // The weakened ranges 401 to 449 and 51 to 100 match findTargetX; the marker is drawn 26
        // pixels right of the drawn position.
        if (this.bossState != 9) {
            if ((this.bossHealth >= 401 & this.bossHealth <= 449) || (this.bossHealth >= 51 & this.bossHealth <= 100)) {
                int bob = this.bossTimer / 2 % 3 - 1;
                this.game.drawDigit(graphics, 7, drawX + 26, drawY - 10 + bob);
            }
        } else if (this.bossState == 9 && this.game.player.state != 15) {
            int bob = this.bossTimer / 2 % 3 - 1;
            this.game.drawDigit(graphics, this.game.player.aimDirection, drawX + 26, drawY - 10 + bob);
        }
    }

    private void drawBossBody(Graphics graphics) {
        // Layers, back to front: body, head, wing, arm, extended arm pieces, then the hand. Each
        // is placed at its offset from the body's top-left corner.
        int baseX = this.bossX - this.game.cameraX;
        int baseY = this.bossY - 37 - this.game.cameraY;
        this.game.drawSprite(graphics, GameCanvas.IMG_BOSS_BODY, baseX + this.bossOffsetX, baseY + this.bossOffsetY, 52, 37, 0, 0, false);

        int headFrame = 0;
        // The head takes its mid-step frame on the third pose of the swoop and the second of the
        // charge.
        if (this.bossState == 2) {
            if (this.bossTimer / 3 == 2) {
                headFrame = 1;
            }
        } else if (this.bossState == 17 && this.bossTimer / 1 == 2) {
            headFrame = 1;
        }
        this.game.drawSprite(graphics, GameCanvas.IMG_BOSS_HEAD, baseX + this.bossWingX, baseY + this.bossWingY,
                bossTableDrawW[headFrame], bossTableDrawH[headFrame], bossTableFlagX[headFrame], bossTableFlagY[headFrame], false);

        // Wing region 1 is used only while hurt.
        if (this.bossState != 5) {
            this.game.drawSprite(graphics, GameCanvas.IMG_BOSS_WING, baseX + this.bossHeadX, baseY + this.bossHeadY, bossTableWingX[0], bossTableWingY[0], bossTableShadowX[0], bossTableShadowY[0], false);
        } else {
            this.game.drawSprite(graphics, GameCanvas.IMG_BOSS_WING, baseX + this.bossHeadX, baseY + this.bossHeadY, bossTableWingX[1], bossTableWingY[1], bossTableShadowX[1], bossTableShadowY[1], false);
        }

        // Arm frame 1 is shown while hurt and during the strike's wind-up.
        int armFrame = 0;
        if (this.bossState == 5) {
            armFrame = 1;
        } else if (this.bossState == 16 && (this.bossTimer >> 1) == 0) {
            armFrame = 1;
        }
        int armX = baseX + this.bossAnimX;
        int armY = baseY + this.bossAnimY;
        this.game.drawSprite(graphics, GameCanvas.IMG_BOSS_ARM, armX, armY, bossTableRingW[armFrame], bossTableRingH[armFrame], bossTableFootX[armFrame], bossTableFootY[armFrame], false);

        int tipX = armX;
        int tipY = armY;
        if (this.bossState == 16 && (this.bossTimer >> 1) == 1) {
            // Extended arm: start piece, one middle piece per phase, end piece.
            tipX = armX + bossTableSegOffset[0] - (this.bossPhaseCount - 1) * bossTableSegW[1];
            tipY = armY + bossTableSegLimit[0];
            this.game.drawSprite(graphics, GameCanvas.IMG_BOSS_FOOT, tipX, tipY, bossTableSegW[0], bossTableSegH[0], bossTableBodyX[0], bossTableBodyY[0], false);
            int segmentX = tipX + bossTableSegW[0];
            for (int i = 0; i < this.bossPhaseCount; i++) {
                this.game.drawSprite(graphics, GameCanvas.IMG_BOSS_FOOT, segmentX, tipY, bossTableSegW[1], bossTableSegH[1], bossTableBodyX[1], bossTableBodyY[1], false);
                segmentX += bossTableSegW[1];
            }
            this.game.drawSprite(graphics, GameCanvas.IMG_BOSS_FOOT, segmentX, tipY, bossTableSegW[2], bossTableSegH[2], bossTableBodyX[2], bossTableBodyY[2], false);
        }

        // The hand hangs from the arm corner, or from the extended tip while striking. By default
        // it is a 52 by 26 ring 52 pixels left and 8 above; it is nudged while hurt or winding up.
        // During the strike it becomes the 36 by 64 flag, the same box fireBossBullet damages.
        int extended = 0;
        int handX = tipX - 52;
        int handY = tipY - 8;
        if (this.bossState == 5) {
            handX = tipX - 44;
            handY = tipY - 9;
        } else if (this.bossState == 16) {
            int step = this.bossTimer >> 1;
            if (step == 0) {
                handX = tipX - 44;
                handY = tipY - 9;
            } else if (step == 1) {
                handX = tipX - 36;
                handY = tipY - 1;
                extended = 1;
            }
        }

        if (extended == 0) {
            this.game.drawSprite(graphics, GameCanvas.IMG_BOSS_RING, handX, handY, 52, 26, 0, 0, false);
        } else {
            this.game.drawSprite(graphics, GameCanvas.IMG_BOSS_FLAG, handX, handY, 36, 64, 0, 0, false);
        }

        // While charging, two digits computed from the timer are drawn under the body, 10 pixels
        // in from each side.
        if (this.bossState == 17) {
            this.game.drawDigit(graphics, this.bossTimer / 2, baseX + 10, baseY + 37, false);
            this.game.drawDigit(graphics, (this.bossTimer + 3) / 2, baseX + 52 - 10, baseY + 37, false);
        }
    }

    private boolean isPlayerInRange(int index) {
        // In range when the player's centre is less than 88 pixels from the turret centre
        // horizontally and the player's foot less than 16 pixels from the turret's foot
        // vertically.
        int dx = this.turretX[index] + 15 - this.game.player.getCenterX();
        int dy = this.turretY[index] - this.game.player.posY;
        if (GameCanvas.absolute(dx) < 88 & GameCanvas.absolute(dy) < 16) {
            return true;
        }
        return false;
    }

    private boolean hitTurrets(boolean forced, int damage, int x, int y, int width, int height, boolean knockback, byte direction) {
        boolean hit = false;

        for (int i = this.turretCount - 1; i >= 0; i--) {
            // Same rules as damageEnemies, with the 30 by 60 box.
            if ((this.turretState[i] != 6 & this.turretHealth[i] > 0) && this.game.rectsOverlap(this.turretX[i], this.turretY[i] - 60, 30, 60, x, y, width, height)) {
                this.turretHealth[i] -= damage;
                if (!knockback) {
                    this.turretState[i] = 5;
                    this.turretFacing[i] = direction == 0 ? 1 : 0;
                    this.turretTimer[i] = 0;
                } else {
                    this.startTurretKnockback(i, direction);
                }

                if (!forced) {
                    hit = true;
                }
            }
        }

        return hit;
    }

    private void startTurretKnockback(int index, byte direction) {
        // Same throw as for foes: direction 0 sends it left at 16, any other right, starting
        // upward at -20.
        this.turretState[index] = 6;
        this.turretFacing[index] = direction == 0 ? 1 : 0;
        this.turretTimer[index] = 0;
        this.turretVelX[index] = direction == 0 ? -16 : 16;
        this.turretVelY[index] = -20;
    }

    private void checkTurretTrigger(int index) {
        int state = this.turretState[index];
        // Touching a turret hurts the player for 5 unless the turret is dying or recovering. The
        // box is 26 by 60 starting at x + 4, and a landed hit starts a 5-update pause.
        if (state != 8 & state != 12) {
            if (this.game.player.receiveHit(5, this.turretX[index] + 4, this.turretY[index] - 60, 26, 60, false, (byte) this.turretFacing[index])) {
                this.turretFireDelay[index] = 5;
            }
        }
    }

    private void removeTurret(int index) {
        // Bursts only for turrets finished by applyHitDamage; then swap removal, as for foes.
        if (this.turretDestroyed[index]) {
            this.game.blocks.spawnBurst(GameCanvas.randomIndex(100) < 50 ? 1 : 2, this.turretX[index], this.turretY[index] - 60, 30, 60);
        }

        --this.turretCount;
        if (this.turretCount > 0) {
            this.turretX[index] = this.turretX[this.turretCount];
            this.turretY[index] = this.turretY[this.turretCount];
            this.turretVelX[index] = this.turretVelX[this.turretCount];
            this.turretVelY[index] = this.turretVelY[this.turretCount];
            this.turretFacing[index] = this.turretFacing[this.turretCount];
            this.turretHealth[index] = this.turretHealth[this.turretCount];
            this.turretTimer[index] = this.turretTimer[this.turretCount];
            this.turretFireDelay[index] = this.turretFireDelay[this.turretCount];
            this.turretState[index] = this.turretState[this.turretCount];
            this.turretDestroyed[index] = this.turretDestroyed[this.turretCount];
        }
    }

    private void updateTurrets() {
        for (int i = this.turretCount - 1; i >= 0; i--) {
            // Contact is checked, before the state step, only once the delay has run down to -1.
            if (this.turretFireDelay[i] > -1) {
                --this.turretFireDelay[i];
            } else {
                this.checkTurretTrigger(i);
            }

            if (this.turretState[i] == 0) {
                // Wakes like a foe: within 176 pixels of the camera and on the player's exact foot
                // y.
                if (this.turretX[i] - this.game.cameraX < 176 & this.turretY[i] == this.game.player.posY) {
                    this.turretState[i] = 1;
                    this.turretTimer[i] = 0;
                }
            } else if (this.turretState[i] == 1) {
                // Counts down and wraps from -1 to 18; the decision falls at 2. Starting from 0
                // that takes 17 updates, and from the 32 set after firing it takes 30, a longer
                // pause.
                --this.turretTimer[i];
                if (this.turretTimer[i] < 0) {
                    this.turretTimer[i] = 18;
                }

                if (this.turretTimer[i] == 2) {
                    int dx = this.turretX[i] + 15 - this.game.player.getCenterX();
                    this.turretFacing[i] = dx > 0 ? 0 : 1;
                    if (this.isPlayerInRange(i)) {
                        this.turretState[i] = 3;
                        this.turretTimer[i] = 0;
                    } else {
                        // The first step, 4 pixels toward the player, must be free before walking
                        // starts.
                        int step = dx > 0 ? -4 : 4;
                        if (this.isTurretSpaceFree(this.turretX[i] + step, this.turretY[i] - 60, 30, 60)) {
                            this.turretState[i] = 2;
                            this.turretTimer[i] = 0;
                        }
                    }
                }
            } else if (this.turretState[i] == 2) {
                // Steps 4 pixels on odd timer values, three times per 6 updates, and stops to fire
                // when blocked or in range.
                int step = this.turretTimer[i] / 2;
                if ((this.turretTimer[i] + 1) / 2 > step) {
                    int nextX = this.turretX[i] + (this.turretFacing[i] == 0 ? -4 : 4);
                    if (!this.isTurretSpaceFree(nextX, this.turretY[i] - 60, 30, 60)) {
                        this.turretState[i] = 3;
                        this.turretTimer[i] = 0;
                        continue;
                    }

                    this.turretX[i] = nextX;
                    if (this.isPlayerInRange(i)) {
                        this.turretState[i] = 3;
                        this.turretTimer[i] = 0;
                        continue;
                    }
                }

                this.turretTimer[i] = (this.turretTimer[i] + 1) % 6;
            } else if (this.turretState[i] == 3) {
                // Fires on the update the timer reaches 10. A spark starts 43 pixels ahead of the
                // centre and 15 below the box top, moving 4 pixels per update, and the turret
                // rests with its timer at 32.
                ++this.turretTimer[i];
                int previous = this.turretTimer[i] - 1 >> 1;
                if ((this.turretTimer[i] >> 1) > previous & previous == 4) {
                    this.turretState[i] = 1;
                    this.turretTimer[i] = 32;
                    this.spawnSpark(this.turretX[i] + 15 + (this.turretFacing[i] == 0 ? -43 : 43), this.turretY[i] - 60 + 15, this.turretFacing[i] == 0 ? -4 : 4);
                }
            } else if (this.turretState[i] == 5) {
                // Hurt lasts 14 updates, as for foes.
                if (this.turretTimer[i] > 12) {
                    if (this.turretHealth[i] <= 0) {
                        this.turretState[i] = 8;
                        this.turretTimer[i] = 0;
                    } else {
                        this.turretState[i] = 1;
                        this.turretTimer[i] = 0;
                    }
                } else {
                    ++this.turretTimer[i];
                }
            } else if (this.turretState[i] == 6) {
                // Same flight as a thrown foe, with the 60-pixel box.
                this.turretVelY[i] += 3;
                if (this.turretVelY[i] > 50) {
                    this.turretVelY[i] = 50;
                }

                this.game.moveBody(2, this.turretX[i], this.turretY[i] - 60, 30, 60, this.turretVelX[i], this.turretVelY[i]);
                this.turretX[i] = this.game.resultX;
                this.turretY[i] = this.game.resultY + 60;
                this.turretVelX[i] = this.game.resultSpeedX;
                this.turretVelY[i] = this.game.resultSpeedY;
                if (this.game.collisionResult != 0 && this.game.collisionResult != 1) {
                    if (this.game.collisionResult == 2 || this.game.collisionResult == 3) {
                        if (this.turretY[i] > this.game.levelHeight || this.turretX[i] > this.game.levelWidth || this.turretX[i] + 30 < 0) {
                            this.removeTurret(i);
                            continue;
                        }

                        this.turretState[i] = 6;
                    }

                    ++this.turretTimer[i];
                    this.game.blocks.checkLandingAt(false, this.turretX[i] + 15, this.turretY[i] - 2);
                } else {
                    this.turretState[i] = this.turretHealth[i] <= 0 ? 8 : 12;
                    this.turretTimer[i] = 0;
                }
            } else if (this.turretState[i] == 12) {
                // Recovery after landing lasts 13 updates.
                ++this.turretTimer[i];
                if (this.turretTimer[i] > 12) {
                    this.turretState[i] = 1;
                    this.turretTimer[i] = 0;
                }
            } else if (this.turretState[i] == 8) {
                // Dying lasts 32 updates.
                ++this.turretTimer[i];
                if (this.turretTimer[i] >= 32) {
                    this.removeTurret(i);
                }
            }
        }
    }

    private boolean isTurretSpaceFree(int x, int y, int width, int height) {
        // No camera limits, unlike the walkers' test.
        if (this.game.isBlockedTerrain(x, y, width, height)) {
            return false;
        } else if (this.game.isBlockedObject(x, y, width, height)) {
            return false;
        } else if (!this.game.isGroundSupported(x + width / 2 - 2, y, 4, height, y)) {
            return false;
        } else {
            return true;
        }
    }

    private void drawTurrets(Graphics graphics) {
        for (int i = this.turretCount - 1; i >= 0; i--) {
            if (this.game.isOnScreen(this.turretX[i], this.turretY[i] - 60, 30, 60)) {
                int sheet = 1;
                int frame = 0;
                // Idle and waiting use frame 0. Walking cycles frames 0, 1, 0, 2 every two
                // updates; firing shows frame 3 for 6 updates and then frame 4.
                if (this.turretState[i] != 0 && this.turretState[i] != 1) {
                    if (this.turretState[i] == 2) {
                        int step = (this.turretTimer[i] >> 1) % 4;
                        if (step != 0 && step != 2) {
                            if (step == 1) {
                                frame = 1;
                            } else if (step == 3) {
                                frame = 2;
                            }
                        } else {
                            frame = 0;
                        }
                    } else if (this.turretState[i] == 3) {
                        int step = this.turretTimer[i] >> 1;
                        if (step != 0 && step != 1 && step != 2) {
                            if (step == 3 || step == 4) {
                                frame = 4;
                            }
                        } else {
                            frame = 3;
                        }
                    } else if (this.turretState[i] == 5) {
                        frame = 5;
                    } else if (this.turretState[i] == 6) {
                        frame = 5;
                    } else if (this.turretState[i] == 12) {
                        sheet = 0;
                        frame = 0;
                    } else if (this.turretState[i] == 8) {
                        if (this.turretTimer[i] % 3 == 1) {
                            continue;
                        }

                        sheet = 0;
                        frame = 0;
                    } else if (this.turretState[i] == 9) {
                        // The held turret's timer advances here, wrapping at 528. Frame 5 flashes
                        // for 3 ticks after a reset, and frame 0 shows otherwise.
                        this.turretTimer[i] = (this.turretTimer[i] + 1) % 528;
                        if (this.game.player.state == 14) {
                            frame = 0;
                        } else if (this.turretTimer[i] / 3 == 0) {
                            frame = 5;
                        } else {
                            frame = 0;
                        }
                    }
                } else {
                    sheet = 1;
                    frame = 0;
                }

                int drawX = 0;
                int drawY = 0;
                int width = 0;
                if (sheet == 1) {
                    width = turretTableW[frame];
                    int height = turretTableH[frame];
                    int srcX = turretTableA[frame];
                    int srcY = turretTableB[frame];
                    // The body is centred on x + 15 and shakes by -3 to 2 while hurt.
                    drawX = this.turretX[i] + 15 - (width >> 1) - this.game.cameraX;
                    drawY = this.turretY[i] - height - this.game.cameraY + 8;
                    if (this.turretState[i] == 5) {
                        drawX += (this.turretTimer[i] >> 1) % 6 - 3;
                    }
                    this.game.drawSprite(graphics, GameCanvas.IMG_TURRET_BODY, drawX, drawY, width, height, srcX, srcY, this.turretFacing[i] == 1);

                    int gunSrcX = turretTableGunSrcX[frame];
                    int gunSrcY = turretTableGunSrcY[frame];
                    int gunW = turretTableGunW[frame];
                    int gunH = turretTableGunH[frame];
                    int gunOffX = turretTableGunOffX[frame];
                    int gunOffY = turretTableGunOffY[frame];
                    int gunX;
                    int gunY;
                    // Facing right flips the gun and mirrors its offset from the body's right
                    // edge; the flame is placed from the gun in the same way.
                    if (this.turretFacing[i] == 0) {
                        gunX = drawX + gunOffX;
                        gunY = drawY + gunOffY;
                        this.game.drawSprite(graphics, GameCanvas.IMG_TURRET_GUN, gunX, gunY, gunW, gunH, gunSrcX, gunSrcY, false);
                    } else {
                        gunX = drawX + width - gunOffX - gunW;
                        gunY = drawY + gunOffY;
                        this.game.drawSprite(graphics, GameCanvas.IMG_TURRET_GUN, gunX, gunY, gunW, gunH, gunSrcX, gunSrcY, true);
                    }

                    int flameSrcX = turretTableFlameSrcX[frame];
                    int flameSrcY = turretTableFlameSrcY[frame];
                    int flameW = turretTableFlameW[frame];
                    int flameH = turretTableFlameH[frame];
                    int flameOffX = turretTableFlameOffX[frame];
                    int flameOffY = turretTableFlameOffY[frame];
                    int flameX;
                    int flameY;
                    if (this.turretFacing[i] == 0) {
                        flameX = gunX + flameOffX;
                        flameY = gunY + flameOffY;
                        this.game.drawSprite(graphics, GameCanvas.IMG_TURRET_FLAME, flameX, flameY, flameW, flameH, flameSrcX, flameSrcY, false);
                    } else {
                        flameX = gunX + gunW - flameOffX - flameW;
                        flameY = gunY + flameOffY;
                        this.game.drawSprite(graphics, GameCanvas.IMG_TURRET_FLAME, flameX, flameY, flameW, flameH, flameSrcX, flameSrcY, true);
                    }

                    // While firing, glow frames 0 to 3 follow the timer in steps of 2. They are
                    // centred on the flame's corner, shifted by the flame width for body frame 3.
                    if (this.turretState[i] == 3) {
                        int glowOffset = 0;
                        if (frame == 3) {
                            glowOffset = flameW;
                        }

                        int glowFrame = this.turretTimer[i] >> 1;
                        if (glowFrame >= 0 & glowFrame <= 3) {
                            int glowSrcX = turretTableGlowX[glowFrame];
                            int glowSrcY = turretTableGlowY[glowFrame];
                            int glowW = turretTableGlowW[glowFrame];
                            int glowH = turretTableGlowH[glowFrame];
                            if (this.turretFacing[i] == 0) {
                                int centerX = flameX + glowOffset;
                                int centerY = flameY + 0;
                                this.game.drawSprite(graphics, GameCanvas.IMG_TURRET_GLOW, centerX - glowW / 2, centerY - glowH / 2, glowW, glowH, glowSrcX, glowSrcY, false);
                            } else {
                                int centerX = flameX + flameW - glowOffset - glowW;
                                int centerY = flameY + 0;
                                this.game.drawSprite(graphics, GameCanvas.IMG_TURRET_GLOW, centerX - glowW / 2, centerY - glowH / 2, glowW, glowH, glowSrcX, glowSrcY, true);
                            }
                        }
                    }
                } else if (sheet == 0) {
                    width = turretPartW[frame];
                    int height = turretPartH[frame];
                    int srcX = turretPartSrcX[frame];
                    int srcY = turretPartSrcY[frame];
                    drawX = this.turretX[i] + 15 - (width >> 1) - this.game.cameraX;
                    drawY = this.turretY[i] - height - this.game.cameraY + 8;
                    this.game.drawSprite(graphics, GameCanvas.IMG_TURRET_BASE, drawX, drawY, width, height, srcX, srcY, this.turretFacing[i] == 1);
                }

                if (this.turretState[i] != 9) {
                    // Weakened range 31 to 50; the marker is drawn 30 pixels above the sprite.
                    if ((this.turretHealth[i] >= 31 & this.turretHealth[i] <= 50) && (this.turretState[i] != 5 & this.turretState[i] != 6 & this.turretState[i] != 8)) {
                        int bob = this.turretTimer[i] / 2 % 3 - 1;
                        this.game.drawDigit(graphics, 7, drawX + width / 2, drawY - 30 + bob);
                    }
                } else if (this.turretState[i] == 9 && this.game.player.state != 15) {
                    int bob = this.turretTimer[i] / 2 % 3 - 1;
                    this.game.drawDigit(graphics, this.game.player.aimDirection, drawX + width / 2, drawY - 30 + bob);
                }
            }
        }
    }

    /**
     * Adds a spark at slot sparkCount. Its fall time is 1 when randomIndex(100) exceeds 50 and 7
     * otherwise, so it drops 4 or 28 pixels before flying level.
     */
    private void spawnSpark(int x, int y, int velX) {
        this.sparkX[this.sparkCount] = x;
        this.sparkY[this.sparkCount] = y;
        this.sparkVelX[this.sparkCount] = velX;
        this.sparkFrame[this.sparkCount] = 0;
        this.sparkLife[this.sparkCount] = GameCanvas.randomIndex(100) > 50 ? 1 : 7;
        ++this.sparkCount;
    }

    private void removeSpark(int index) {
        // Swap removal; updateSparks walks down, so the moved spark was already stepped.
        --this.sparkCount;
        if (this.sparkCount > 0) {
            this.sparkX[index] = this.sparkX[this.sparkCount];
            this.sparkY[index] = this.sparkY[this.sparkCount];
            this.sparkVelX[index] = this.sparkVelX[this.sparkCount];
            this.sparkFrame[index] = this.sparkFrame[this.sparkCount];
            this.sparkLife[index] = this.sparkLife[this.sparkCount];
        }
    }

    private void updateSparks() {
        // Moves each spark and drops it while its fall time lasts. It is removed once its 13 by 13
        // box is off screen, or once its 4 by 4 core hits the player for 10, pushing the player in
        // its direction of travel.
        for (int i = this.sparkCount - 1; i >= 0; i--) {
            this.sparkFrame[i] = (this.sparkFrame[i] + 1) % 8;
            this.sparkX[i] += this.sparkVelX[i];
            if (this.sparkLife[i] > 0) {
                this.sparkY[i] += 4;
                --this.sparkLife[i];
            }

            if (!this.game.isOnScreen(this.sparkX[i] - 6, this.sparkY[i] - 6, 13, 13)) {
                this.removeSpark(i);
            } else if (this.game.player.receiveHit(10, this.sparkX[i] - 2, this.sparkY[i] - 2, 4, 4, false, this.sparkVelX[i] > 0 ? (byte) 1 : (byte) 0)) {
                this.removeSpark(i);
            }
        }
    }

    public final void drawSparks(Graphics graphics) {
        // Two 13-pixel frames, switched every 2 updates and drawn centred on the spark; render
        // does not call this.
        for (int i = this.sparkCount - 1; i >= 0; i--) {
            int frame = (this.sparkFrame[i] >> 1) % 2;
            int drawX = this.sparkX[i] - 6 - this.game.cameraX;
            int drawY = this.sparkY[i] - 6 - this.game.cameraY + 8;
            this.game.drawSprite(graphics, GameCanvas.IMG_SPARK, drawX, drawY, 13, 13, frame * 13, 0, false);
        }
    }

    public final void removeBulletAt(int index) {
        // Bursts when finished by applyHitDamage, and calls tickCheckpoint for slots from
        // spawnBullet; then swap removal.
        if (this.bulletDestroyed[index]) {
            this.game.blocks.spawnBurst(GameCanvas.randomIndex(100) < 50 ? 1 : 2, this.bulletX[index], this.bulletY[index] - 57, 38, 57);
        }

        if (this.bulletSpawnFlag[index]) {
            this.game.blocks.tickCheckpoint();
        }

        --this.bulletCount;
        if (this.bulletCount > 0) {
            this.bulletX[index] = this.bulletX[this.bulletCount];
            this.bulletY[index] = this.bulletY[this.bulletCount];
            this.bulletFacing[index] = this.bulletFacing[this.bulletCount];
            this.bulletVelX[index] = this.bulletVelX[this.bulletCount];
            this.bulletDelay[index] = this.bulletDelay[this.bulletCount];
            this.bulletHealth[index] = this.bulletHealth[this.bulletCount];
            this.bulletTimer[index] = this.bulletTimer[this.bulletCount];
            this.bulletState[index] = this.bulletState[this.bulletCount];
            this.bulletSpawnFlag[index] = this.bulletSpawnFlag[this.bulletCount];
            this.bulletDestroyed[index] = this.bulletDestroyed[this.bulletCount];
        }
    }

    /**
     * Places a slot from tile coordinates: tile (10, 5) gives x 160 and foot y 96. It faces and
     * heads toward the player at 24, with 200 health.
     */
    public final void spawnBullet(int tileX, int tileY) {
        int index = this.bulletCount;
        ++this.bulletCount;
        this.bulletX[index] = tileX << 4;
        this.bulletY[index] = tileY + 1 << 4;
        this.bulletFacing[index] = this.bulletX[index] > this.game.player.getCenterX() ? (byte) 0 : (byte) 1;
        this.bulletVelX[index] = this.bulletFacing[index] == 0 ? -24 : 24;
        this.bulletDelay[index] = 0;
        this.bulletHealth[index] = 200;
        this.bulletTimer[index] = 0;
        this.bulletState[index] = 1;
        this.bulletSpawnFlag[index] = true;
        this.bulletDestroyed[index] = false;
    }

    public final void updateBullets() {
        // The same walker machine as updateEnemies, with a 38 by 57 box, a 25-wide reach and a
        // stronger, slower strike.
        for (int i = this.bulletCount - 1; i >= 0; i--) {
            if (this.bulletState[i] == 0) {
                if (this.bulletX[i] - this.game.cameraX < 176 & this.bulletY[i] == this.game.player.posY) {
                    this.bulletState[i] = 1;
                    this.bulletTimer[i] = 0;
                }
            } else if (this.bulletState[i] == 1) {
                this.bulletTimer[i] = (this.bulletTimer[i] + 1) % 10;
                if (this.bulletTimer[i] == 9) {
                    // The reach box is 25 by 57: from x + 19 when facing right, from x - 6 when
                    // facing left.
                    int dx = this.bulletX[i] + 19 - this.game.player.getCenterX();
                    if (!this.game.player.canHitTarget(this.bulletFacing[i] == 1 ? this.bulletX[i] + 19 : this.bulletX[i] - 6, this.bulletY[i] - 57, 25, 57)) {
                        this.bulletFacing[i] = dx > 0 ? (byte) 0 : (byte) 1;
                        this.bulletVelX[i] = (dx > 0 ? -1 : 1) * this.game.randomStep(24);
                        if (this.isBulletSpaceFree(this.bulletX[i] + this.bulletVelX[i], this.bulletY[i] - 57, 38, 57, this.bulletVelX[i])) {
                            this.bulletState[i] = 2;
                            this.bulletTimer[i] = 0;
                        }
                    } else {
                        this.bulletState[i] = 3;
                        this.bulletTimer[i] = 0;
                    }
                }
            } else if (this.bulletState[i] == 2) {
                int step = this.bulletTimer[i] / 2;
                if ((this.bulletTimer[i] + 1) / 2 > step) {
                    int nextX = this.bulletX[i] + this.bulletVelX[i];
                    if (!this.isBulletSpaceFree(nextX, this.bulletY[i] - 57, 38, 57, this.bulletVelX[i])) {
                        this.bulletState[i] = 3;
                        this.bulletTimer[i] = 0;
                        continue;
                    }

                    if (step == 2 & GameCanvas.randomIndex(100) < 10) {
                        this.bulletState[i] = 3;
                        this.bulletTimer[i] = 0;
                        continue;
                    }

                    this.bulletX[i] = nextX;
                    if (this.game.player.canHitTarget(this.bulletFacing[i] == 1 ? this.bulletX[i] + 19 : this.bulletX[i] - 6, this.bulletY[i] - 57, 25, 57)) {
                        this.bulletState[i] = 3;
                        this.bulletTimer[i] = 0;
                    }
                }

                this.bulletTimer[i] = (this.bulletTimer[i] + 1) % 6;
                this.game.blocks.checkLandingAt(false, this.bulletX[i] + 19, this.bulletY[i] - 2);
                // Also passes the point 2 pixels below the foot centre, with the facing, to
                // game.blocks.checkBumpHit on each walking and flying update.
                this.game.blocks.checkBumpHit(this.bulletX[i] + 19, this.bulletY[i] + 2, this.bulletFacing[i]);
            } else if (this.bulletState[i] == 6) {
                // bulletDelay is the vertical speed here: +3 per update, capped at 50.
                this.bulletDelay[i] += 3;
                if (this.bulletDelay[i] > 50) {
                    this.bulletDelay[i] = 50;
                }

                this.game.moveBody(2, this.bulletX[i], this.bulletY[i] - 57, 38, 57, this.bulletVelX[i], this.bulletDelay[i]);
                this.bulletX[i] = this.game.resultX;
                this.bulletY[i] = this.game.resultY + 57;
                this.bulletVelX[i] = this.game.resultSpeedX;
                this.bulletDelay[i] = this.game.resultSpeedY;
                if (this.game.collisionResult != 0 && this.game.collisionResult != 1) {
                    if (this.game.collisionResult == 2 || this.game.collisionResult == 3) {
                        if (this.bulletY[i] > this.game.levelHeight || this.bulletX[i] > this.game.levelWidth || this.bulletX[i] + 38 < 0) {
                            this.removeBulletAt(i);
                            continue;
                        }

                        this.bulletState[i] = 6;
                    }

                    ++this.bulletTimer[i];
                    this.game.blocks.checkLandingAt(false, this.bulletX[i] + 19, this.bulletY[i] - 2);
                    this.game.blocks.checkBumpHit(this.bulletX[i] + 19, this.bulletY[i] + 2, this.bulletFacing[i]);
                } else {
                    this.bulletState[i] = this.bulletHealth[i] <= 0 ? (byte) 8 : (byte) 12;
                    this.bulletTimer[i] = 0;
                }
            } else if (this.bulletState[i] == 12) {
                ++this.bulletTimer[i];
                if (this.bulletTimer[i] > 12) {
                    this.bulletState[i] = 1;
                    this.bulletTimer[i] = 0;
                }
            } else if (this.bulletState[i] == 3) {
                // The strike lands on the eighth update, when the timer is 7, for 20 damage; from
                // timer 4 on, hitBullets already ignores the slot.
                int step = this.bulletTimer[i] / 2;
                if ((this.bulletTimer[i] + 1) / 2 > step && step == 3) {
                    this.game.player.receiveHit(20, this.bulletFacing[i] == 1 ? this.bulletX[i] + 19 : this.bulletX[i] - 6, this.bulletY[i] - 57, 25, 57, false, this.bulletFacing[i]);
                    this.bulletState[i] = 1;
                    this.bulletTimer[i] = 0;
                } else {
                    ++this.bulletTimer[i];
                }
            } else if (this.bulletState[i] == 5) {
                // Hurt lasts 14 updates.
                if (this.bulletTimer[i] > 12) {
                    if (this.bulletHealth[i] <= 0) {
                        this.bulletState[i] = 8;
                        this.bulletTimer[i] = 0;
                    } else {
                        this.bulletState[i] = 1;
                        this.bulletTimer[i] = 0;
                    }
                } else {
                    ++this.bulletTimer[i];
                }
            } else if (this.bulletState[i] == 8) {
                // Dying lasts 32 updates.
                ++this.bulletTimer[i];
                if (this.bulletTimer[i] >= 32) {
                    this.removeBulletAt(i);
                }
            }
        }
    }

    private boolean isBulletSpaceFree(int x, int y, int width, int height, int velX) {
        // Same checks, in the same order, as isEnemySpaceFree.
        if (velX > 0 & x + width >= this.game.cameraMaxX + 176) {
            return false;
        } else if (velX < 0 & x < this.game.cameraMinX) {
            return false;
        } else if (this.game.isBlockedTerrain(x, y, width, height)) {
            return false;
        } else if (this.game.isBlockedObject(x, y, width, height)) {
            return false;
        } else if (!this.game.isGroundSupported(x + width / 2 - 2, y, 4, height, y)) {
            return false;
        } else {
            return true;
        }
    }

    private boolean hitBullets(boolean forced, int damage, int x, int y, int width, int height, boolean knockback, byte direction) {
        boolean hit = false;

        for (int i = this.bulletCount - 1; i >= 0; i--) {
            // Skipped during the second half of a strike (timer 4 or more), in flight and at 0
            // health; otherwise it works as damageEnemies.
            if (!(this.bulletState[i] == 3 & this.bulletTimer[i] >= 4)
                    && (this.bulletState[i] != 6 & this.bulletHealth[i] > 0)
                    && this.game.rectsOverlap(this.bulletX[i], this.bulletY[i] - 57, 38, 57, x, y, width, height)) {
                this.bulletHealth[i] -= damage;
                if (!knockback) {
                    this.bulletState[i] = 5;
                    this.bulletFacing[i] = direction == 0 ? (byte) 1 : (byte) 0;
                    this.bulletTimer[i] = 0;
                } else {
                    this.startBulletKnockback(i, direction);
                }

                if (!forced) {
                    hit = true;
                }
            }
        }

        return hit;
    }

    private void startBulletKnockback(int index, byte direction) {
        // Throw as for foes, with bulletDelay as the vertical speed.
        this.bulletState[index] = 6;
        this.bulletFacing[index] = direction == 0 ? (byte) 1 : (byte) 0;
        this.bulletTimer[index] = 0;
        this.bulletVelX[index] = direction == 0 ? -16 : 16;
        this.bulletDelay[index] = -20;
    }

    public final void drawBullets(Graphics graphics) {
        for (int i = this.bulletCount - 1; i >= 0; i--) {
            if (this.game.isOnScreen(this.bulletX[i], this.bulletY[i] - 57, 38, 57)) {
                int frame = 0;
                // Frames: 1 idle, 0 to 2 walking, 3, 3, 4, 5 striking, 6 hurt, 7 down or dying, 8
                // in flight.
                if (this.bulletState[i] == 0) {
                    frame = 1;
                } else if (this.bulletState[i] == 1) {
                    frame = 1;
                } else if (this.bulletState[i] == 2) {
                    frame = this.bulletTimer[i] / 2 % 3;
                } else if (this.bulletState[i] == 3) {
                    int step = this.bulletTimer[i] / 2;
                    if (step != 0 && step != 1) {
                        if (step == 2) {
                            frame = 4;
                        } else if (step == 3) {
                            frame = 5;
                        }
                    } else {
                        frame = 3;
                    }
                } else if (this.bulletState[i] == 12) {
                    frame = 7;
                } else if (this.bulletState[i] == 5) {
                    frame = 6;
                } else if (this.bulletState[i] == 6) {
                    frame = 8;
                } else if (this.bulletState[i] == 8) {
                    if (this.bulletTimer[i] % 3 == 1) {
                        continue;
                    }

                    frame = 7;
                } else if (this.bulletState[i] == 9) {
                    // The held slot's timer advances here, wrapping at 528, and frame 6 flashes
                    // for 3 ticks after a reset.
                    this.bulletTimer[i] = (this.bulletTimer[i] + 1) % 528;
                    if (this.game.player.state == 14) {
                        frame = 1;
                    } else if (this.bulletTimer[i] / 3 == 0) {
                        frame = 6;
                    } else {
                        frame = 1;
                    }
                }

                int width = bulletTableW[frame];
                int height = bulletTableH[frame];
                int srcX = bulletTableFrameA[frame];
                int srcY = bulletTableFrameB[frame];
                int drawX = this.bulletX[i] + 19 - (width >> 1) - this.game.cameraX;
                int drawY = this.bulletY[i] - height - this.game.cameraY + 8;
                // Shakes while hurt. During the strike the body shifts 2 pixels on steps 1 and 3:
                // right when facing 0, left when facing 1.
                if (this.bulletState[i] == 5) {
                    drawX += (this.bulletTimer[i] >> 1) % 6 - 3;
                } else if (this.bulletState[i] == 3) {
                    int step = this.bulletTimer[i] >> 1;
                    if (step == 1) {
                        drawX += this.bulletFacing[i] == 0 ? 2 : -2;
                    } else if (step == 3) {
                        drawX += this.bulletFacing[i] == 0 ? 2 : -2;
                    }
                }

                this.game.drawSprite(graphics, GameCanvas.IMG_BULLET_BODY, drawX, drawY, width, height, srcX, srcY, this.bulletFacing[i] == 1);

                int gunSrcX = bulletTableGunSrcX[frame];
                int gunSrcY = bulletTableGunSrcY[frame];
                int gunW = bulletTableGunW[frame];
                int gunH = bulletTableGunH[frame];
                int gunOffX = bulletTableGunOffX[frame];
                int gunOffY = bulletTableGunOffY[frame];
                int gunX;
                int gunY;
                if (this.bulletFacing[i] == 0) {
                    gunX = drawX + gunOffX;
                    gunY = drawY + gunOffY;
                    this.game.drawSprite(graphics, GameCanvas.IMG_BULLET_GUN, gunX, gunY, gunW, gunH, gunSrcX, gunSrcY, false);
                } else {
                    gunX = drawX + width - gunOffX - gunW;
                    gunY = drawY + gunOffY;
                    this.game.drawSprite(graphics, GameCanvas.IMG_BULLET_GUN, gunX, gunY, gunW, gunH, gunSrcX, gunSrcY, true);
                }

                int trailSrcX = bulletTableTrailSrc[frame];
                // Frames 7 and 8 hold -1 here and draw no trail.
                if (trailSrcX != -1) {
                    int trailSrcY = bulletTableTrailSrcY[frame];
                    int trailW = bulletTableTrailW[frame];
                    int trailH = bulletTableTrailH[frame];
                    int trailOffX = bulletTableTrailOffX[frame];
                    int trailOffY = bulletTableTrailOffY[frame];
                    if (this.bulletFacing[i] == 0) {
                        this.game.drawSprite(graphics, GameCanvas.IMG_BULLET_TRAIL, gunX + trailOffX, gunY + trailOffY, trailW, trailH, trailSrcX, trailSrcY, false);
                    } else {
                        this.game.drawSprite(graphics, GameCanvas.IMG_BULLET_TRAIL, gunX + gunW - trailOffX - trailW, gunY + trailOffY, trailW, trailH, trailSrcX, trailSrcY, true);
                    }
                }

                if (this.bulletState[i] != 9) {
                    // Weakened range 81 to 100; the marker is drawn 20 pixels above the sprite.
                    if ((this.bulletHealth[i] >= 81 & this.bulletHealth[i] <= 100) && (this.bulletState[i] != 5 & this.bulletState[i] != 6 & this.bulletState[i] != 8)) {
                        int bob = this.bulletTimer[i] / 2 % 3 - 1;
                        this.game.drawDigit(graphics, 7, drawX + width / 2, drawY - 20 + bob);
                    }
                } else if (this.bulletState[i] == 9 && this.game.player.state != 15) {
                    int bob = this.bulletTimer[i] / 2 % 3 - 1;
                    this.game.drawDigit(graphics, this.game.player.aimDirection, drawX + width / 2, drawY - 20 + bob);
                }
            }
        }
    }

    private void resetSideShipState() {
        // Turns toward the player and resumes roaming. The timer is kept mod 12 so the 12-update
        // animation stays in step.
        this.updateSideShipFacing();
        this.sideShipState = 2;
        this.sideShipTimer %= 12;
    }

    private void startSideShipGuard() {
        // The guard lasts 8 updates and draws overlay frames 0 to 3 from the counter.
        this.sideShipState = 13;
        this.sideShipTimer %= 12;
        this.sideShipCounter = 0;
    }

    private void updateSideShipFacing() {
        // Only the sign depends on position: -12 when the ship's centre is right of the player's
        // centre, +12 otherwise.
        this.sideShipVelX = this.sideShipX + 17 - this.game.player.getCenterX() > 0 ? -12 : 12;
    }

    private boolean hitSideShip(boolean forced, int damage, int x, int y, int width, int height, boolean knockback, byte direction) {
        // Skips states 15 and 8 and a ship at 0 health, and while guarding only forced hits land.
        // An unforced hit is wasted while the ship shoots or throws; while waking or roaming it
        // only starts the guard. In other states, or when forced, the damage is taken.
        if (this.sideShipActive > 0 && (this.sideShipState != 15 & this.sideShipState != 8 & this.sideShipHealth > 0)) {
            if (this.sideShipState == 13 & !forced) {
                return false;
            }
            if (this.game.rectsOverlap(this.sideShipX, this.sideShipY - 72, 35, 72, x, y, width, height)) {
                if (!forced) {
                    if (this.sideShipState == 3 || this.sideShipState == 4) {
                        return false;
                    }
                    if (this.sideShipState == 2 || this.sideShipState == 1) {
                        this.startSideShipGuard();
                        return false;
                    }
                }
                this.sideShipHealth -= damage;
                if (!knockback) {
                    // The hurt counter is kept across repeated hits, so it can reach the 36 that
                    // triggers a counter-shot.
                    if (this.sideShipState != 5) {
                        this.sideShipCounter = 0;
                    }
                    this.sideShipState = 5;
                    this.sideShipTimer = 0;
                } else {
                    this.startSideShipKnockback(direction);
                }
                if (!forced) {
                    return true;
                }
            }
        }
        return false;
    }

    private void startSideShipKnockback(byte direction) {
        // Sets a horizontal speed of 16 and an upward start of -20.
        this.sideShipState = 6;
        this.sideShipTimer = 0;
        this.sideShipVelX = 16;
        this.sideShipAlt = -20;
    }

    private void checkSideShipTrigger() {
        // Contact hurts for 2 over a 27 by 88 box starting at x + 8 and reaching 16 pixels below
        // the foot; a landed hit starts a 5-update pause.
        if (this.sideShipState != 8) {
            if (this.game.player.receiveHit(2, this.sideShipX + 8, this.sideShipY - 72, 27, 88, false, (byte) 0)) {
                this.sideShipCooldown = 5;
            }
        }
    }

    private void updateSideShip() {
        if (this.sideShipActive == 0) {
            return;
        }

        if (this.sideShipCooldown > -1) {
            --this.sideShipCooldown;
        } else {
            this.checkSideShipTrigger();
        }

        if (this.sideShipState == 0) {
            // Wakes once within 160 pixels of the camera, locks the camera's left limit and plays
            // the appear sound.
            this.sideShipTimer = (this.sideShipTimer + 1) % 12;
            if (this.sideShipX - this.game.cameraX < 160) {
                this.sideShipState = 1;
                this.game.cameraMinX = this.game.levelWidth - 1 - 384;
                this.game.playSound(GameCanvas.SOUND_BOSS_APPEAR, this.game.sound);
            }
        } else if (this.sideShipState == 1) {
            // Also the state a defeated ship passes through. With health left it roams once the
            // timer reaches 12; at 0 health it starts dying at once.
            ++this.sideShipTimer;
            if (this.sideShipHealth <= 0) {
                this.sideShipState = 8;
                this.sideShipTimer = 0;
                return;
            }
            if (this.sideShipTimer == 12) {
                this.resetSideShipState();
            }
        } else if (this.sideShipState == 2) {
            // Moves up 1 pixel per update until its foot is at 128.
            if (this.sideShipY > 128) {
                --this.sideShipY;
            }
            this.sideShipTimer = (this.sideShipTimer + 1) % 12;
            // Once per 12 updates it rolls randomIndex(600). Under 50 it shoots if no shot is out;
            // under 100 it throws if no bomb is out, which also covers rolls under 50 while a shot
            // is out.
            if (this.sideShipTimer == 11) {
                int roll = GameCanvas.randomIndex(600);
                if (roll < 50 & this.sideShotActive == 0) {
                    this.sideShipState = 3;
                    this.sideShipTimer = 0;
                    return;
                }
                if (roll < 100 & this.sideBombActive == 0) {
                    this.sideShipState = 4;
                    this.sideShipTimer = 0;
                    return;
                }
            }
            // The step size comes from game.randomStep. The ship turns back at the screen's right
            // edge, and when heading left once the step would pass the player's x; a turning
            // update does not move.
            int nextX = this.sideShipX + this.game.randomStep(this.sideShipVelX);
            if (nextX + 17 - this.game.cameraX > 176 & this.sideShipVelX > 0) {
                this.sideShipVelX = -12;
                return;
            }
            if (nextX - this.game.player.posX < 0 & this.sideShipVelX < 0) {
                this.sideShipVelX = 12;
                return;
            }
            this.sideShipX = nextX;
        } else if (this.sideShipState == 18) {
            // Pauses 64 updates after an attack, still rising.
            if (this.sideShipY > 128) {
                --this.sideShipY;
            }
            this.sideShipTimer = (this.sideShipTimer + 1) % 12;
            ++this.sideShipCounter;
            if (this.sideShipCounter == 64) {
                this.resetSideShipState();
            }
        } else if (this.sideShipState == 13) {
            // Guards for 8 updates, then roams.
            this.sideShipTimer = (this.sideShipTimer + 1) % 12;
            ++this.sideShipCounter;
            if (this.sideShipCounter == 8) {
                this.resetSideShipState();
            }
        } else if (this.sideShipState == 6) {
            // Flight as for foes, with the 72-pixel box. Results 0 and 1 end it: at 0 health the
            // ship goes to state 1 to die and the defeat sound plays; otherwise it recovers.
            this.sideShipAlt += 3;
            if (this.sideShipAlt > 50) {
                this.sideShipAlt = 50;
            }
            this.game.moveBody(2, this.sideShipX, this.sideShipY - 72, 35, 72, this.sideShipVelX, this.sideShipAlt);
            this.sideShipX = this.game.resultX;
            this.sideShipY = this.game.resultY + 72;
            this.sideShipVelX = this.game.resultSpeedX;
            this.sideShipAlt = this.game.resultSpeedY;
            if (this.game.collisionResult != 0 && this.game.collisionResult != 1) {
                ++this.sideShipTimer;
                return;
            }
            this.sideShipState = this.sideShipHealth <= 0 ? 1 : 12;
            this.sideShipTimer = 0;
            if (this.sideShipHealth <= 0) {
                this.game.playSound(GameCanvas.SOUND_BOSS_DEFEATED, this.game.sound);
            }
        } else if (this.sideShipState == 12) {
            // Recovery after landing lasts 13 updates.
            ++this.sideShipTimer;
            if (this.sideShipTimer > 12) {
                this.resetSideShipState();
            }
        } else if (this.sideShipState == 3) {
            // The shot leaves on the update the timer reaches 7, and the ship pauses from timer 9.
            int step = this.sideShipTimer / 2;
            if ((this.sideShipTimer + 1) / 2 > step) {
                if (step == 4) {
                    this.sideShipState = 18;
                    this.sideShipTimer = 0;
                    this.sideShipCounter = 0;
                    return;
                }
                if (step == 3) {
                    this.sideShotActive = 1;
                    this.sideShotX = this.sideShipX - 10;
                    this.sideShotY = this.sideShipY - 72 + 28;
                    // Aim vector from the shot centre to the player's centre. The halving loop
                    // below rounds negative values down: dx -100 and dy 20 become -50, 10; -25, 5;
                    // -13, 2; -7, 1; -4, 0, a shot of (-4, 0).
                    this.sideShotVelX = this.game.player.getCenterX() - (this.sideShotX + 10);
                    this.sideShotVelY = this.game.player.getMidY() - (this.sideShotY + 10);
                    // Halve the aim vector until both components are at most 4.
                    while (GameCanvas.absolute(this.sideShotVelX) > 4 || GameCanvas.absolute(this.sideShotVelY) > 4) {
                        this.sideShotVelX >>= 1;
                        this.sideShotVelY >>= 1;
                    }
                    this.sideShotAnim = 0;
                }
            }
            ++this.sideShipTimer;
        } else if (this.sideShipState == 4) {
            int step = this.sideShipTimer / 2;
            if ((this.sideShipTimer + 1) / 2 > step) {
                // The bomb leaves at timer 5, and the ship pauses from timer 17.
                if (step == 8) {
                    this.sideShipState = 18;
                    this.sideShipTimer = 0;
                    this.sideShipCounter = 0;
                    return;
                }
                if (step == 2) {
                    this.sideBombActive = 1;
                    this.sideBombX = this.sideShipX - 10;
                    // The bomb starts at a fixed y of 84 and moves level, 3 pixels per update
                    // toward the player.
                    this.sideBombY = 84;
                    this.sideBombVelX = this.game.player.getCenterX() - (this.sideBombX + 25);
                    this.sideBombVelY = 0;
                    this.sideBombVelX = this.sideBombVelX > 0 ? 3 : -3;
                    this.sideBombAnim = 0;
                    this.sideBombTimer = 0;
                }
            }
            ++this.sideShipTimer;
        } else if (this.sideShipState == 5) {
            // After 37 updates of repeated hurts, the ship shoots back.
            ++this.sideShipCounter;
            if (this.sideShipCounter > 36) {
                this.sideShipState = 3;
                this.sideShipTimer = 0;
                return;
            }
            // Hurt ends after 14 updates. At 0 health the ship plays the defeat sound and goes to
            // state 1 to die; otherwise it roams.
            if (this.sideShipTimer > 12) {
                if (this.sideShipHealth <= 0) {
                    this.sideShipState = 1;
                    this.sideShipTimer = 0;
                    this.game.playSound(GameCanvas.SOUND_BOSS_DEFEATED, this.game.sound);
                    return;
                }
                this.resetSideShipState();
                return;
            }
            ++this.sideShipTimer;
        } else if (this.sideShipState == 8) {
            // Dying lasts 6 updates.
            ++this.sideShipTimer;
            if (this.sideShipTimer >= 6) {
                this.deactivateSideShip();
            }
        }
    }

    private void deactivateSideShip() {
        this.sideShipActive = 0;
    }

    private void drawSideShip(Graphics graphics) {
        if (this.sideShipActive == 0) {
            return;
        }
        if (!this.game.isOnScreen(this.sideShipX, this.sideShipY - 72, 35, 72)) {
            return;
        }

        int sheet = 0;
        int frame = 0;
        // Waiting, waking and guarding cycle body frames 0 to 2 by timer / 4. Roaming shows 3 or 4
        // by the sign of the speed, the pause after an attack cycles frames 0 to 2 by timer / 4,
        // shooting shows 6, and hurt or flight shows 5. Throwing uses sheet 1, landing sheet 3 and
        // dying sheet 2.
        if (this.sideShipState != 0 && this.sideShipState != 1 && this.sideShipState != 13) {
            if (this.sideShipState == 2) {
                frame = this.sideShipVelX > 0 ? 3 : 4;
            } else if (this.sideShipState == 18) {
                frame = this.sideShipTimer >> 2;
            } else if (this.sideShipState != 5 && this.sideShipState != 6) {
                if (this.sideShipState == 3) {
                    frame = 6;
                } else if (this.sideShipState == 4) {
                    sheet = 1;
                    frame = (this.sideShipTimer >> 1) % 3;
                } else if (this.sideShipState == 12) {
                    sheet = 3;
                    frame = 0;
                } else if (this.sideShipState == 8) {
                    sheet = 2;
                    frame = this.sideShipTimer >> 1;
                } else if (this.sideShipState == 9) {
                    this.sideShipTimer = (this.sideShipTimer + 1) % 528;
                    if (this.game.player.state == 14) {
                        frame = 0;
                    } else if (this.sideShipTimer / 3 == 0) {
                        frame = 5;
                    } else {
                        frame = 0;
                    }
                }
            } else {
                frame = 5;
            }
        } else {
            frame = this.sideShipTimer >> 2;
        }

        int drawX = 0;
        int drawY = 0;
        int width = 0;
        if (sheet == 0) {
            width = subBossTableW[frame];
            int height = subBossTableH[frame];
            drawX = this.sideShipX + 17 - (width >> 1) - this.game.cameraX;
            drawY = this.sideShipY - height - this.game.cameraY + 8;
            int srcX = subBossTableA[frame];
            int srcY = subBossTableB[frame];
            // Body frame 1 is drawn 4 pixels lower.
            if (frame == 1) {
                drawY += 4;
            }
            this.game.drawSprite(graphics, GameCanvas.IMG_SIDESHIP_BODY, drawX, drawY, width, height, srcX, srcY, this.sideShipFlip == 1);
            if (this.sideShipState == 13) {
                int guardFrame = this.sideShipCounter >> 1;
                int guardW = subBossTableArmW[guardFrame];
                int guardH = subBossTableArmH[guardFrame];
                int guardSrcX = subBossTableSrcX[guardFrame];
                int guardSrcY = subBossTableSrcY[guardFrame];
                int guardOffX = subBossTableArmOffX[guardFrame];
                int guardOffY = subBossTableArmOffY[guardFrame];
                this.game.drawClippedSprite(graphics, GameCanvas.IMG_SIDESHIP_GUARD, drawX + guardOffX, drawY + guardOffY, guardW, guardH, guardSrcX, guardSrcY);
            } else {
                // During steps 1 to 3 of the shot, muzzle flash frames 0 to 2 are centred on
                // (drawX, drawY + 38).
                int flashStep = this.sideShipTimer >> 1;
                if (this.sideShipState == 3 && (flashStep >= 1 & flashStep <= 3)) {
                    int flashFrame = flashStep - 1;
                    int flashW = subBossTableGunW[flashFrame];
                    int flashH = subBossTableGunH[flashFrame];
                    int flashSrcX = subBossTableGunX[flashFrame];
                    int flashSrcY = subBossTableGunY[flashFrame];
                    int flashX = drawX - 10 + 10 - flashW / 2;
                    int flashY = drawY + 28 + 10 - flashH / 2;
                    this.game.drawClippedSprite(graphics, GameCanvas.IMG_SIDESHIP_FLASH, flashX, flashY, flashW, flashH, flashSrcX, flashSrcY);
                }
            }
        } else if (sheet == 3) {
            width = subBossTableCoreW[frame];
            int height = subBossTableCoreH[frame];
            drawX = this.sideShipX + 17 - (width >> 1) - this.game.cameraX;
            drawY = this.sideShipY - height - this.game.cameraY + 8;
            int srcX = subBossTableCoreX[frame];
            int srcY = subBossTableCoreY[frame];
            this.game.drawSprite(graphics, GameCanvas.IMG_SIDESHIP_DOWN, drawX, drawY, width, height, srcX, srcY, this.sideShipFlip == 1);
        } else if (sheet == 2) {
            width = subBossTableBaseW[frame];
            int height = subBossTableBaseH[frame];
            drawX = this.sideShipX + 17 - (width >> 1) - this.game.cameraX;
            drawY = this.sideShipY - height - this.game.cameraY + 8;
            int srcX = subBossTableHullX[frame];
            int srcY = subBossTableHullY[frame];
            this.game.drawSprite(graphics, GameCanvas.IMG_SIDESHIP_DEATH, drawX, drawY, width, height, srcX, srcY, this.sideShipFlip == 1);
        } else if (sheet == 1) {
            width = subBossTableHullW[frame];
            int height = subBossTableHullH[frame];
            drawX = this.sideShipX + 17 - (width >> 1) - this.game.cameraX;
            drawY = this.sideShipY - height - this.game.cameraY + 8;
            int srcX = subBossTableGlowX[frame];
            int srcY = subBossTableGlowY[frame];
            this.game.drawSprite(graphics, GameCanvas.IMG_SIDESHIP_THROW, drawX, drawY, width, height, srcX, srcY, this.sideShipFlip == 1);
        }

        // Weakened ranges 81 to 100, 401 to 420 and 701 to 720.
        if (this.sideShipState != 9) {
            if (((this.sideShipHealth >= 81 & this.sideShipHealth <= 100)
                    || (this.sideShipHealth >= 401 & this.sideShipHealth <= 420)
                    || (this.sideShipHealth >= 701 & this.sideShipHealth <= 720))
                    && (this.sideShipState != 5 & this.sideShipState != 6 & this.sideShipState != 8)) {
                int bob = this.sideShipTimer / 2 % 3 - 1;
                this.game.drawDigit(graphics, 7, drawX + width / 2, drawY - 10 + bob);
            }
        } else if (this.sideShipState == 9 && this.game.player.state != 15) {
            int bob = this.sideShipTimer / 2 % 3 - 1;
            this.game.drawDigit(graphics, this.game.player.aimDirection, drawX + width / 2, drawY - 10 + bob);
        }
    }

    private void updateSideShot() {
        // The shot's counter cycles 0 to 3 over two drawn frames. The shot ends once it is fully
        // past the screen side it is heading for, or when its 4 by 4 centre hits the player for 5.
        if (this.sideShotActive > 0) {
            this.sideShotAnim = (this.sideShotAnim + 1) % 4;
            int nextX = this.sideShotX + this.sideShotVelX;
            int nextY = this.sideShotY + this.sideShotVelY;
            if (this.sideShotVelX < 0 & nextX + 20 - this.game.cameraX < 0) {
                this.sideShotActive = 0;
                return;
            }
            if (this.sideShotVelX > 0 & nextX - this.game.cameraX > 176) {
                this.sideShotActive = 0;
                return;
            }
            if (this.game.player.receiveHit(5, nextX + 10 - 2, nextY + 10 - 2, 4, 4, false, (byte) 0)) {
                this.sideShotActive = 0;
                return;
            }
            this.sideShotX = nextX;
            this.sideShotY = nextY;
        }
    }

    private void drawSideShot(Graphics graphics) {
        if (this.sideShotActive > 0) {
            int frame = this.sideShotAnim >> 1;
            int width = subBossTableSideW[frame];
            int height = subBossTableSideH[frame];
            int srcX = subBossTableSideX[frame];
            int srcY = subBossTableSideY[frame];
            int drawX = this.sideShotX + 10 - (width >> 1) - this.game.cameraX;
            int drawY = this.sideShotY + 10 - (height >> 1) - this.game.cameraY + 8;
            this.game.drawSprite(graphics, GameCanvas.IMG_SIDE_SHOT, drawX, drawY, width, height, srcX, srcY, false);
        }
    }

    private void updateSideBomb() {
        if (this.sideBombActive > 0) {
            // The bomb lasts at most 36 updates. Its hit box is an 8-pixel column, 83 high from
            // its y and centred 25 pixels in; it hits for 15 and ends the bomb.
            ++this.sideBombTimer;
            if (this.sideBombTimer > 36) {
                this.sideBombActive = 0;
                return;
            }
            this.sideBombAnim = (this.sideBombAnim + 1) % 8;
            int nextX = this.sideBombX + this.sideBombVelX;
            int nextY = this.sideBombY + this.sideBombVelY;
            if (this.sideBombVelX < 0 & nextX + 51 - this.game.cameraX < 0) {
                this.sideBombActive = 0;
                return;
            }
            if (this.sideBombVelX > 0 & nextX - this.game.cameraX > 176) {
                this.sideBombActive = 0;
                return;
            }
            if (this.game.player.receiveHit(15, nextX + 25 - 4, nextY, 8, 83, false, (byte) 0)) {
                this.sideBombActive = 0;
                return;
            }
            this.sideBombX = nextX;
            this.sideBombY = nextY;
        }
    }

    private void drawSideBomb(Graphics graphics) {
        if (this.sideBombActive > 0) {
            // Four frames, two updates each, centred on (x + 26, y + 38).
            int frame = this.sideBombAnim >> 1;
            int width = subBossTableRingW[frame];
            int height = subBossTableRingH[frame];
            int srcX = subBossTableRingX[frame];
            int srcY = subBossTableRingY[frame];
            int drawX = this.sideBombX + 26 - (width >> 1) - this.game.cameraX;
            int drawY = this.sideBombY + 38 - (height >> 1) - this.game.cameraY + 8;
            this.game.drawSprite(graphics, GameCanvas.IMG_SIDE_BOMB, drawX, drawY, width, height, srcX, srcY, false);
        }
    }

    private void deactivateMainShip() {
        this.mainShipActive = 0;
    }

    private int getMainShipOffsetX() {
        // Positive when the ship's centre is right of the player's centre.
        return this.mainShipX + 33 - this.game.player.getCenterX();
    }

    private boolean hitMainShip(boolean forced, int damage, int x, int y, int width, int height, boolean knockback, byte direction) {
        // Skips waiting, sliding, dying and a ship at 0 health. With its foot at y 160 or more and
        // no knockback the ship is stunned in place; otherwise it slides.
        if (this.mainShipActive > 0 && (this.mainShipState != 8 & this.mainShipState != 6 & this.mainShipState != 0 & this.mainShipHealth > 0)
                && this.game.rectsOverlap(this.mainShipX, this.mainShipY - 44, 66, 44, x, y, width, height)) {
            this.mainShipHealth -= damage;
            if (176 - this.mainShipY <= 16 && !knockback) {
                this.mainShipState = 5;
                this.mainShipSubTimer = 0;
            } else {
                this.startMainShipKnockback(direction);
            }
            if (!forced) {
                return true;
            }
        }
        return false;
    }

    private void startMainShipKnockback(byte direction) {
        // Slides 4 pixels per update for 8 updates: direction 0 sets facing 1 and a step of -4,
        // any other direction facing 0 and +4.
        this.mainShipState = 6;
        this.mainShipFacing = direction == 0 ? (byte) 1 : (byte) 0;
        this.mainShipVelX = this.mainShipFacing == 0 ? 4 : -4;
        this.mainShipSubTimer = 0;
    }

    private void updateMainShip() {
        if (this.mainShipActive == 0) {
            return;
        }

        if (this.mainShipState == 0) {
            // Wakes once within 176 pixels of the camera and locks the camera's left limit.
            this.mainShipTimer = (this.mainShipTimer + 1) % 8;
            if (this.mainShipX - this.game.cameraX < 176) {
                this.mainShipState = 15;
                this.mainShipTimer = 0;
                this.mainShipSubTimer = 0;
                this.game.cameraMinX = this.game.levelWidth - 1 - 384;
            }
        } else if (this.mainShipState == 15) {
            // The intro has two stages of 20 updates each, ending at timer 20 with the previous
            // step 4; then the ship hovers.
            if (this.mainShipSubTimer == 0) {
                ++this.mainShipTimer;
                int previous = this.mainShipTimer - 1 >> 2;
                if ((this.mainShipTimer >> 2) > previous & previous == 4) {
                    ++this.mainShipSubTimer;
                    this.mainShipTimer = 0;
                }
            } else if (this.mainShipSubTimer == 1) {
                ++this.mainShipTimer;
                int previous = this.mainShipTimer - 1 >> 2;
                if ((this.mainShipTimer >> 2) > previous & previous == 4) {
                    this.mainShipState = 19;
                    this.mainShipTimer = 0;
                    this.mainShipSubTimer = 0;
                }
            }
        } else if (this.mainShipState == 1) {
            // Grounded pause: the ship faces the player and lifts off after 31 updates.
            this.mainShipFacing = this.getMainShipOffsetX() > 0 ? (byte) 0 : (byte) 1;
            ++this.mainShipTimer;
            if (this.mainShipTimer > 30) {
                this.mainShipState = 19;
            }
        } else if (this.mainShipState == 19) {
            // Hover: rises 1 pixel per update to a foot of 80 and follows the player 2 pixels per
            // update while more than 58 away. At 80 and within 87 pixels it attacks: beyond 44 it
            // drops a bomb, otherwise it dives.
            this.mainShipTimer = (this.mainShipTimer + 1) % 8;
            int offset = this.getMainShipOffsetX();
            this.mainShipFacing = offset > 0 ? (byte) 0 : (byte) 1;
            if (this.mainShipY > 80) {
                --this.mainShipY;
            }
            if (offset > 58) {
                this.mainShipX -= 2;
            } else if (offset < -58) {
                this.mainShipX += 2;
            }
            if (this.mainShipY == 80 & GameCanvas.absolute(offset) < 88) {
                if (GameCanvas.absolute(offset) > 44) {
                    this.mainShipState = 4;
                    this.mainShipSubTimer = 0;
                    return;
                }
                // Dive towards the player, scaled so the vertical speed is 6.
                this.mainShipState = 3;
                this.mainShipSubTimer = 0;
                // Dive example: the player's centre is 100 and middle 150, and the ship has x 50
                // and foot 80. Then dx is 17 and dy is 92, giving a step of 17 × 6 / 92 = 1 across
                // and 6 down per update.
                this.mainShipVelX = this.game.player.getCenterX() - this.mainShipX - 33;
                this.mainShipVelY = this.game.player.getMidY() - this.mainShipY + 22;
                int fall = GameCanvas.absolute(this.mainShipVelY);
                this.mainShipVelX = this.mainShipVelX * 6 / fall;
                this.mainShipVelY = 6;
            }
        } else if (this.mainShipState == 3) {
            // Dives until the foot reaches 176 or the 58 by 16 box near the underside hits the
            // player for 10; then it hovers again.
            this.mainShipTimer = (this.mainShipTimer + 1) % 8;
            ++this.mainShipSubTimer;
            this.mainShipX += this.mainShipVelX;
            this.mainShipY += this.mainShipVelY;
            if (this.mainShipY > 176) {
                this.mainShipY = 176;
            }
            if (this.game.player.receiveHit(10, this.mainShipX + 8, this.mainShipY - 22 - 8, 58, 16, false, this.mainShipFacing)) {
                this.mainShipState = 19;
                this.mainShipTimer = 0;
                return;
            }
            if (this.mainShipY == 176) {
                this.mainShipState = 19;
                this.mainShipTimer = 0;
            }
        } else if (this.mainShipState == 4) {
            // The bomb is released on update 6, 8 pixels ahead at y 116, taking over the shared
            // bomb fields. At update 12 the ship starts descending.
            this.mainShipTimer = (this.mainShipTimer + 1) % 8;
            ++this.mainShipSubTimer;
            if (this.mainShipSubTimer == 6) {
                this.sideBombActive = 1;
                this.sideBombX = this.mainShipX + 33 - 26 + (this.mainShipFacing == 0 ? -8 : 8);
                this.sideBombY = 116;
                this.sideBombVelX = this.game.player.getCenterX() - (this.sideBombX + 26);
                this.sideBombVelY = 0;
                this.sideBombVelX = this.sideBombVelX > 0 ? 3 : -3;
                this.sideBombAnim = 0;
                this.sideBombTimer = 0;
                return;
            }
            if (this.mainShipSubTimer >= 12) {
                this.mainShipState = 20;
                this.mainShipSubTimer = 0;
            }
        } else if (this.mainShipState == 20) {
            // Waits 6 updates, then falls 2 pixels per update to 176 while following the player.
            // An update that follows the player returns early, so the ship lands only when within
            // 58.
            if (this.mainShipSubTimer < 6) {
                ++this.mainShipSubTimer;
                return;
            }
            this.mainShipTimer = (this.mainShipTimer + 1) % 8;
            int offset = this.getMainShipOffsetX();
            this.mainShipFacing = offset > 0 ? (byte) 0 : (byte) 1;
            if (this.mainShipY < 176) {
                this.mainShipY += 2;
                if (this.mainShipY > 176) {
                    this.mainShipY = 176;
                }
            }
            if (offset > 58) {
                this.mainShipX -= 2;
                return;
            }
            if (offset < -58) {
                this.mainShipX += 2;
                return;
            }
            if (this.mainShipY == 176) {
                this.mainShipState = 1;
                this.mainShipTimer = 0;
            }
        } else if (this.mainShipState == 5) {
            // The stun counts 8 updates; on the ninth the ship starts dying or hovers, depending
            // on its health.
            this.mainShipTimer = (this.mainShipTimer + 1) % 8;
            if (this.mainShipSubTimer < 8) {
                ++this.mainShipSubTimer;
                return;
            }
            if (this.mainShipHealth <= 0) {
                this.mainShipState = 8;
                this.mainShipTimer = 0;
                this.mainShipSubTimer = 0;
                return;
            }
            this.mainShipState = 19;
            this.mainShipTimer = 0;
        } else if (this.mainShipState == 6) {
            // Slides for 8 updates, kept between the camera's left limit and 66 pixels before the
            // level end; on the ninth it starts dying or hovers.
            this.mainShipTimer = (this.mainShipTimer + 1) % 8;
            if (this.mainShipSubTimer < 8) {
                ++this.mainShipSubTimer;
                int nextX = this.mainShipX + this.mainShipVelX;
                if (nextX <= this.game.cameraMinX) {
                    this.mainShipX = this.game.cameraMinX;
                    return;
                }
                if (nextX + 66 > this.game.levelWidth) {
                    this.mainShipX = this.game.levelWidth - 66;
                    return;
                }
                this.mainShipX = nextX;
                return;
            }
            if (this.mainShipHealth <= 0) {
                this.mainShipState = 8;
                this.mainShipTimer = 0;
                this.mainShipSubTimer = 0;
                return;
            }
            this.mainShipState = 19;
            this.mainShipTimer = 0;
        } else if (this.mainShipState == 8) {
            // Dying lasts 20 updates, 5 steps of 4.
            ++this.mainShipTimer;
            int previous = this.mainShipTimer - 1 >> 2;
            if ((this.mainShipTimer >> 2) > previous & previous == 4) {
                this.deactivateMainShip();
            }
        }
    }

    private void drawMainShip(Graphics graphics) {
        if (this.mainShipActive == 0) {
            return;
        }

        int sheet = 0;
        int frame = 0;
        // Hover and descent cycle frames 0 to 3 every 2 updates, +4 when more than 16 above 176;
        // the grounded pause uses 0 to 3. Bombing cycles 4 to 7, and the dive starts with 4 to 7
        // before sheet 1. Dying shows frame 7, then sheet 3 frames 4 down to 1, reversing the
        // intro.
        if (this.mainShipState == 0) {
            sheet = 2;
            frame = 0;
        } else if (this.mainShipState == 15) {
            int step = this.mainShipTimer >> 2;
            if (this.mainShipSubTimer == 0) {
                sheet = 2;
                frame = 1 - step % 2;
            } else if (this.mainShipSubTimer == 1) {
                sheet = 3;
                frame = step;
            }
        } else if (this.mainShipState == 1) {
            frame = (this.mainShipTimer >> 1) % 4;
        } else if (this.mainShipState != 19 && this.mainShipState != 20) {
            if (this.mainShipState == 4) {
                frame = 4 + this.mainShipTimer % 4;
            } else if (this.mainShipState == 8) {
                int step = this.mainShipTimer >> 2;
                if (step == 0) {
                    frame = 7;
                } else if (step == 1) {
                    sheet = 3;
                    frame = 4;
                } else if (step == 2) {
                    sheet = 3;
                    frame = 3;
                } else if (step == 3) {
                    sheet = 3;
                    frame = 2;
                } else if (step == 4) {
                    sheet = 3;
                    frame = 1;
                }
            } else if (this.mainShipState != 5 && this.mainShipState != 6) {
                if (this.mainShipState == 3) {
                    int step = this.mainShipSubTimer >> 1;
                    if (step == 0) {
                        frame = 4 + (this.mainShipTimer >> 1) % 4;
                    } else if (step == 1) {
                        sheet = 1;
                        frame = 1;
                    } else {
                        sheet = 1;
                        frame = 2;
                    }
                } else if (this.mainShipState == 9) {
                    this.mainShipTimer = (this.mainShipTimer + 1) % 528;
                    if (this.game.player.state == 14) {
                        frame = 0;
                    } else if (this.mainShipTimer / 3 == 0) {
                        frame = 4;
                    } else {
                        frame = 0;
                    }
                }
            } else if (176 - this.mainShipY > 16) {
                frame = 7;
            } else {
                frame = 3;
            }
        } else {
            frame = (this.mainShipTimer >> 1) % 4;
            if (176 - this.mainShipY > 16) {
                frame += 4;
            }
        }

        int drawX = 0;
        int drawY = 0;
        int width = 0;
        if (sheet == 0) {
            width = mainShipTableW[frame];
            int height = mainShipTableH[frame];
            int srcX = mainShipTableA[frame];
            int srcY = mainShipTableB[frame];
            drawX = this.mainShipX + 33 - (width >> 1) - this.game.cameraX;
            drawY = this.mainShipY - height - this.game.cameraY + 8;
            // Sheet 0 draws a back overlay, the body and a front overlay, each mirrored by facing
            // through drawSpriteAligned; while diving it adds the dive overlay.
            this.game.drawSpriteAligned(graphics, GameCanvas.IMG_MAINSHIP_BACK, mainShipTableSideX[frame], mainShipTableSideY[frame], mainShipTableSideW[frame], mainShipTableSideH[frame],
                    mainShipTableSrcX[frame], mainShipTableSrcY[frame], drawX, drawY, width, this.mainShipFacing == 1);
            this.game.drawSprite(graphics, GameCanvas.IMG_MAINSHIP_BODY, drawX, drawY, width, height, srcX, srcY, this.mainShipFacing == 1);
            this.game.drawSpriteAligned(graphics, GameCanvas.IMG_MAINSHIP_FRONT, mainShipTableTailX[frame], mainShipTableTailY[frame], mainShipTableWingW[frame], mainShipTableWingH[frame],
                    mainShipTableWingX[frame], mainShipTableWingY[frame], drawX, drawY, width, this.mainShipFacing == 1);
            if (this.mainShipState == 3) {
                this.game.drawSpriteAligned(graphics, GameCanvas.IMG_MAINSHIP_ATTACK, mainShipTableBeamX[0], mainShipTableBeamY[0], mainShipTableEngineSrcX[0], mainShipTableEngineSrcY[0],
                        mainShipTableCockpitX[0], mainShipTableCockpitY[0], drawX, drawY, width, this.mainShipFacing == 1);
            }
        } else if (sheet == 1) {
            width = mainShipTableEngineSrcX[frame];
            int height = mainShipTableEngineSrcY[frame];
            int srcX = mainShipTableCockpitX[frame];
            int srcY = mainShipTableCockpitY[frame];
            drawX = this.mainShipX + 33 - (width >> 1) - this.game.cameraX;
            drawY = this.mainShipY - height - this.game.cameraY + 8;
            this.game.drawSprite(graphics, GameCanvas.IMG_MAINSHIP_ATTACK, drawX, drawY, width, height, srcX, srcY, this.mainShipFacing == 1);
        } else if (sheet == 2) {
            width = mainShipTableDockW[frame];
            int height = mainShipTableDockH[frame];
            int srcX = mainShipTableDockSrcX[frame];
            int srcY = mainShipTableDockSrcY[frame];
            drawX = this.mainShipX + 33 - (width >> 1) - this.game.cameraX;
            drawY = this.mainShipY - height - this.game.cameraY + 8;
            this.game.drawSprite(graphics, GameCanvas.IMG_MAINSHIP_IDLE, drawX, drawY, width, height, srcX, srcY, this.mainShipFacing == 1);
        } else if (sheet == 3) {
            width = mainShipTableDrillW[frame];
            int height = mainShipTableDrillH[frame];
            int srcX = mainShipTableGunSrcX[frame];
            int srcY = mainShipTableGunSrcY[frame];
            drawX = this.mainShipX + 33 - (width >> 1) - this.game.cameraX;
            drawY = this.mainShipY - height - this.game.cameraY + 8;
            this.game.drawSprite(graphics, GameCanvas.IMG_MAINSHIP_TRANSFORM, drawX, drawY, width, height, srcX, srcY, this.mainShipFacing == 1);
        }

        // Weakened ranges 51 to 100 and 501 to 549.
        if (this.mainShipState != 9) {
            if (((this.mainShipHealth >= 501 & this.mainShipHealth <= 549) || (this.mainShipHealth >= 51 & this.mainShipHealth <= 100))
                    && (this.mainShipState != 5 & this.mainShipState != 6 & this.mainShipState != 8)) {
                int bob = this.mainShipTimer / 2 % 3 - 1;
                this.game.drawDigit(graphics, 7, drawX + width / 2, drawY - 10 + bob);
            }
        } else if (this.mainShipState == 9 && this.game.player.state != 15) {
            int bob = this.mainShipTimer / 2 % 3 - 1;
            this.game.drawDigit(graphics, this.game.player.aimDirection, drawX + width / 2, drawY - 10 + bob);
        }
    }
}
