/*
 * Drives the game screen through Host as a player would: keys go through the navigator, each frame
 * runs the engine's tick and a paint, and the tests then read the engine's fields. quietStage,
 * place and putWalker set up a stage, a position and one walker so each test starts from known
 * numbers, and every test loads its own stage. Key codes 48 to 57 are the digit keys 0 to 9;
 * screen state 6 is the game and 2 the menu, as Host.frame dispatches them.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import seldelia.GameMIDlet;

/** The game screen's jobs, played through the MIDlet's own navigator and keys. */
public class GameScreenTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    /** The first stage with its dialogue seen, its items gone and no foes about. */
    static GameEngine quietStage(int stage) throws Exception {
        // Reloads the stage, then zeroes the counts of items, foes, bullets, turrets, projectiles
        // and shooters; tutorialCount 1 marks the dialogue as seen.
        GameEngine g = Host.play(stage);
        g.tutorialCount = 1;
        g.player.itemCount = 0;
        g.enemies.enemyCount = 0;
        g.enemies.bulletCount = 0;
        g.enemies.turretCount = 0;
        g.enemies.projectileCount = 0;
        g.blocks.shooterCount = 0;
        return g;
    }

    static void place(GameEngine g, int x, int y) throws Exception {
        g.player.posX = x;
        g.player.posY = y;
        // The frame runs the engine once at the new spot, so landing, pickups and triggers there
        // take effect before the test reads state.
        g.player.state = 0;
        Host.frame();
    }

    static void putWalker(GameEngine g, int x, int health) {
        // enemyCount 1 leaves only slot 0 counted: a walker at the player's height in state 1 with
        // its timer at 0.
        g.enemies.enemyCount = 1;
        g.enemies.enemyX[0] = x;
        g.enemies.enemyY[0] = g.player.posY;
        g.enemies.enemyHealth[0] = health;
        g.enemies.enemyState[0] = 1;
        g.enemies.enemyTimer[0] = 0;
    }

    @Test
    public void walkingMovesThePlayerAndTheCameraFollows() throws Exception {
        GameEngine g = quietStage(0);
        // Key 6 held for 30 frames walks in state 2, with the camera keeping the player's centre
        // 88 pixels from its left edge.
        Host.hold(54, 30);
        assertEquals(2, g.player.state);
        assertTrue(g.player.posX > 200);
        assertEquals(g.player.getCenterX() - 88, g.cameraX);
        Host.frames(20);
        assertEquals(0, g.player.state);
    }

    @Test
    public void jumpCrouchAndAttackKeys() throws Exception {
        GameEngine g = quietStage(0);
        // Key 2 jumps in state 1; y grows downward, so posY under 176 means the player rose, and
        // 176 is the ground again.
        Host.tap(50);
        assertEquals(1, g.player.state);
        Host.frames(3);
        assertTrue(g.player.posY < 176);
        Host.frames(30);
        assertEquals(176, g.player.posY);
        // Key 8 crouches in state 20, key 2 from a crouch returns to state 0 instead of jumping,
        // and key 5 attacks in state 7.
        Host.tap(56);
        assertEquals(20, g.player.state);
        Host.tap(50);
        assertEquals(0, g.player.state);
        Host.tap(53);
        assertEquals(7, g.player.state);
    }

    @Test
    public void keyZeroDropsThroughABoard() throws Exception {
        GameEngine g = quietStage(0);
        // x 400, y 144 stands on the board above the ground at 176.
        place(g, 400, 144);
        assertEquals(144, g.player.posY);
        Host.tap(48);
        Host.frames(20);
        assertEquals(176, g.player.posY);
    }

    @Test
    public void aJumpAtALedgeGrabsItAndClimbsOver() throws Exception {
        GameEngine g = quietStage(0);
        // From x 516 the ledge wall at 544 is within reach, so the jump becomes the grab state 4
        // and the climb ends on top at y 128.
        place(g, 516, 176);
        Host.tap(50);
        assertEquals(4, g.player.state);
        Host.frames(30);
        assertEquals(128, g.player.posY);
        assertTrue(g.player.posX >= 544);
    }

    @Test
    public void walkersTakeHitsAndFightBack() throws Exception {
        GameEngine g = quietStage(0);
        place(g, 100, 176);
        putWalker(g, 130, 50);
        Host.tap(53);
        Host.frames(5);
        assertTrue(g.enemies.enemyHealth[0] < 50);

        // Next the walker is put at x 120 in state 3, facing 0; within four frames the player is
        // in state 1 with a recoil timer other than -1.
        g.player.state = 0;
        g.enemies.enemyX[0] = 120;
        g.enemies.enemyState[0] = 3;
        g.enemies.enemyFacing[0] = 0;
        g.enemies.enemyTimer[0] = 0;
        Host.frames(4);
        assertEquals(1, g.player.state);
        assertTrue(g.player.recoilTimer != -1);
    }

    @Test
    public void magicStonesFlyToThePlayerAndAreCounted() throws Exception {
        GameEngine g = quietStage(0);
        int stones = GameData.pickupCount;
        int score = GameData.score;
        // Each stone drawn in at x 130 adds 10 to the score.
        place(g, 130, 176);
        Host.frames(5);
        assertTrue(GameData.pickupCount > stones);
        assertEquals(score + 10 * (GameData.pickupCount - stones), GameData.score);
    }

    @Test
    public void coinsRefillEnergy() throws Exception {
        GameEngine g = quietStage(0);
        g.player.energy = 100;
        // The coin at x 476 raises energy by 50, from 100 to 150, and none remain.
        place(g, 476, 176);
        assertEquals(150, g.player.energy);
        assertEquals(0, g.blocks.coinCount);
    }

    @Test
    public void anItemShowsItsHelpTextOnce() throws Exception {
        // Items are kept here: stepping on the one at x 80 pauses play on the first help text, key
        // 5 resumes, and a second visit shows nothing.
        GameEngine g = Host.play(0);
        g.tutorialCount = 1;
        place(g, 80, 176);
        assertFalse(g.active);
        assertEquals(GameCanvas.helpTexts[0], Host.get(g, "messageText"));
        Host.tap(53);
        assertTrue(g.active);
        place(g, 80, 176);
        assertTrue(g.active);
    }

    @Test
    public void quicksandHoldsThePlayerUntilFourAndSixArePressedInTurn() throws Exception {
        GameEngine g = quietStage(1);
        // At x 170 on stage 1 the player is caught in state 18; a repeated 4 counts once, so two
        // taps give 1, and the nine alternating taps that follow free the player.
        place(g, 170, 176);
        assertEquals(18, g.player.state);
        Host.tap(52);
        Host.tap(52);
        assertEquals(1, g.player.escapePresses);
        for (int i = 0; i < 9; i++) {
            Host.tap(i % 2 == 0 ? 54 : 52);
        }
        assertEquals(0, g.player.state);
    }

    @Test
    public void aCheckpointStopsScrollingUntilItsFoesAreBeaten() throws Exception {
        GameEngine g = Host.play(0);
        g.tutorialCount = 1;
        g.player.itemCount = 0;
        place(g, 700, 176);
        // Past x 700 checkpoint 0 holds: the right limit drops to 928 - 177 and tile (40, 10) is
        // solid.
        assertEquals(0, g.blocks.activeCheckpoint);
        assertEquals(928 - 177, g.cameraMaxX);
        assertEquals(TileMap.SOLID, g.tileMap.tileAt(40, 10));
        // The two walkers past the checkpoint wait where they stand until the view reaches them.
        assertEquals(0, g.enemies.enemyState[1]);
        assertEquals(880, g.enemies.enemyX[2]);
        // Walkers 1 and 2 wait in state 0 until the camera reaches 751; one frame later both are
        // in state 1.
        g.player.posX = 900;
        Host.frame();
        assertEquals(751, g.cameraX);
        Host.frame();
        assertEquals(1, g.enemies.enemyState[1]);
        assertEquals(1, g.enemies.enemyState[2]);
        // Removing one walker keeps the checkpoint; removing the second frees it, and the next
        // frame restores the limit 960 - 177 so the camera moves past 751.
        g.enemies.removeEnemy(g.enemies.enemyCount - 1);
        assertEquals(0, g.blocks.activeCheckpoint);
        g.enemies.removeEnemy(g.enemies.enemyCount - 1);
        assertEquals(-1, g.blocks.activeCheckpoint);
        Host.frame();
        assertEquals(960 - 177, g.cameraMaxX);
        assertTrue(g.cameraX > 751);
    }

    @Test
    public void aMovingPlatformCarriesThePlayerStandingOnItBothWays() throws Exception {
        GameEngine g = quietStage(1);
        place(g, 340, 160);
        // The player's offset from platform 0 stays fixed while the platform goes right to 384 and
        // back under 370.
        int offset = g.player.posX - g.blocks.platformX[0];
        Host.frames(35);
        assertEquals(384, g.blocks.platformX[0]);
        assertEquals(offset, g.player.posX - g.blocks.platformX[0]);
        Host.frames(30);
        assertTrue(g.blocks.platformX[0] < 370);
        assertEquals(offset, g.player.posX - g.blocks.platformX[0]);
        assertEquals(160, g.player.posY);
    }

    /**
     * Counts the used slots of a frame array; -1 marks a free one.
     */
    static int live(int[] frames) {
        int n = 0;
        for (int i = 0; i < frames.length; i++) {
            n += frames[i] != -1 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void theFirstStagePlacesItsSceneryAndItComesAlive() throws Exception {
        GameEngine g = quietStage(0);
        LevelObjects o = g.blocks;
        assertEquals(2, o.smallSpriteCount);
        assertEquals(1, o.bigSpriteCount);
        assertEquals(48, o.blockStripHeight[0]);
        assertEquals(4, o.solidCount);
        assertEquals(1, o.bumpCount);
        Host.frames(30);
        assertEquals(1, o.effectCount);
        // Near the actor on the pillar: startled, it drops an effect and flies off.
        place(g, 230, 176);
        // The actor turns to state 4 and adds a second effect; 25 frames later actorCount is 1.
        assertEquals(4, o.actorState[0]);
        assertEquals(2, o.effectCount);
        Host.frames(25);
        assertEquals(1, o.actorCount);
        // A jump up through the board strikes sparks, and standing on it raises dust.
        place(g, 400, 176);
        Host.tap(50);
        Host.frames(2);
        // Two frames into the jump from x 400 a spark is live; after landing on the board at 144 a
        // puff is.
        assertTrue(live(o.sparkFrame) > 0);
        Host.frames(20);
        assertEquals(144, g.player.posY);
        assertTrue(live(o.puffFrame) > 0);
    }

    @Test
    public void sevenBesideAWeakenedFoeStartsTheComboAndFourRightKeysStrike() throws Exception {
        GameEngine g = quietStage(0);
        place(g, 100, 176);
        // Key 7 beside a walker with health 10 starts the combo: player state 14, walker state 9.
        putWalker(g, 140, 10);
        Host.tap(55);
        assertEquals(14, g.player.state);
        assertEquals(9, g.enemies.enemyState[0]);
        for (int i = 0; i < 4; i++) {
            // The right key is 48 + aimDirection; four reach state 15, and the strike leaves the
            // walker at health 0 in state 6 with specialActive cleared.
            Host.tap(48 + g.player.aimDirection);
        }
        assertEquals(15, g.player.state);
        Host.frames(20);
        assertEquals(0, g.player.state);
        assertFalse(g.specialActive);
        assertEquals(0, g.enemies.enemyHealth[0]);
        assertEquals(6, g.enemies.enemyState[0]);
    }

    @Test
    public void aWrongKeyCancelsTheCombo() throws Exception {
        GameEngine g = quietStage(0);
        place(g, 100, 176);
        putWalker(g, 140, 10);
        Host.tap(55);
        // Picks a key other than 48 + aimDirection: 50 unless aim is 2, then 52.
        Host.tap(g.player.aimDirection == 2 ? 52 : 50);
        assertEquals(0, g.player.state);
        assertFalse(g.specialActive);
        assertEquals(1, g.enemies.enemyState[0]);
        assertEquals(21, g.enemies.enemyHealth[0]);
    }

    @Test
    public void nineWithFullEnergyStrikesEveryFoeOnScreen() throws Exception {
        GameEngine g = quietStage(0);
        place(g, 100, 176);
        putWalker(g, 180, 50);
        g.player.energy = 400;
        // Key 9 costs 100 energy, 400 to 300, in state 22; the 50-health walker ends at -50.
        Host.tap(57);
        assertEquals(22, g.player.state);
        assertEquals(300, g.player.energy);
        assertTrue(g.enemies.enemyState[0] == 1);
        Host.frames(40);
        assertEquals(0, g.player.state);
        assertEquals(-50, g.enemies.enemyHealth[0]);
    }

    @Test
    public void theElderDialogueShowsLineByLineAndPlayWaits() throws Exception {
        GameEngine g = Host.play(0);
        g.player.itemCount = 0;
        // With tutorialCount still 0 the elder's lines pause play, so holding 6 leaves x
        // unchanged.
        place(g, 100, 176);
        assertFalse(g.active);
        assertSame(GameCanvas.dialogueEgypt, Host.get(g, "dialogue"));
        int x = g.player.posX;
        Host.hold(54, 5);
        assertEquals(x, g.player.posX);
        // length - 2 taps of 5 leave the dialogue open; one more closes it and sets tutorialCount
        // to 1.
        for (int i = 0; i < GameCanvas.dialogueEgypt.length - 2; i++) {
            Host.tap(53);
        }
        assertFalse(g.active);
        Host.tap(53);
        assertTrue(g.active);
        assertEquals(1, g.tutorialCount);
    }

    @Test
    public void theBossPinsTheCameraAndItsDefeatEndsTheStage() throws Exception {
        GameEngine g = quietStage(1);
        // Near x 1000 the boss pins the camera's left limit at 1120 - 1 - 384 within three frames.
        place(g, 1000, 176);
        Host.frames(3);
        assertEquals(1120 - 1 - 384, g.cameraMinX);
        assertEquals(15, g.enemies.bossState);
        // A boss at health 0, state 8, timer 0 goes inactive within 40 frames and the
        // stage-cleared message pauses play.
        g.player.posX = 760;
        g.enemies.bossHealth = 0;
        g.enemies.bossState = 8;
        g.enemies.bossTimer = 0;
        Host.frames(40);
        assertEquals(0, g.enemies.bossActive);
        assertFalse(g.active);
        assertEquals(GameCanvas.stageClearedText, Host.get(g, "messageText"));
    }

    @Test
    public void theSideShipAndTheMainShipPinTheCamera() throws Exception {
        GameEngine g = quietStage(2);
        assertSame(GameCanvas.dialogueUnderground, Host.get(g, "dialogue"));
        Host.tap(53);
        Host.tap(53);
        Host.tap(53);
        place(g, 1000, 176);
        Host.frames(2);
        assertEquals(1120 - 1 - 384, g.cameraMinX);
        assertTrue(g.enemies.sideShipState != 0);

        // On stage 4, tutorialCount 0 lets the archmage dialogue open once the limit is pinned at
        // 960 - 1 - 384.
        g = quietStage(4);
        g.tutorialCount = 0;
        place(g, 820, 176);
        Host.frames(2);
        assertEquals(960 - 1 - 384, g.cameraMinX);
        assertSame(GameCanvas.dialogueArchmage, Host.get(g, "dialogue"));
    }

    static byte[] savedProgress() throws Exception {
        // Record IDs count up, so getNextRecordID() - 1 is the newest record.
        RecordStore store = RecordStore.openRecordStore("stagedb", false);
        byte[] saved = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        return saved;
    }

    @Test
    public void clearingAStageUnlocksAndSavesTheNextAndLoadsIt() throws Exception {
        GameCanvas.unlockedStage = 0;
        GameEngine g = quietStage(0);
        // With no checkpoints x 936 ends the stage; key 5 on the message loads stage 1, unlocks it
        // and saves 1 in byte 1.
        g.blocks.checkpointCount = 0;
        place(g, 936, 176);
        assertEquals(GameCanvas.stageClearedText, Host.get(g, "messageText"));
        Host.tap(53);
        assertEquals(1, g.stageNumber);
        assertEquals(1, GameCanvas.unlockedStage);
        assertEquals(1, savedProgress()[1]);
        assertTrue(g.active);
    }

    @Test
    public void afterTheFifthStageTheGameCongratulatesAndGoesBackToTheMenu() throws Exception {
        GameCanvas.unlockedStage = 4;
        GameCanvas.continueAvailable = true;
        GameEngine g = quietStage(4);
        // With the main ship off, the next frame opens the end dialogue; then stage cleared,
        // congratulations, and the menu with continue withdrawn.
        g.enemies.mainShipActive = 0;
        Host.frame();
        assertSame(GameCanvas.dialogueArchmageEnd, Host.get(g, "dialogue"));
        for (int i = 0; i < GameCanvas.dialogueArchmageEnd.length; i++) {
            Host.tap(53);
        }
        Host.frame();
        assertEquals(GameCanvas.stageClearedText, Host.get(g, "messageText"));
        Host.tap(53);
        assertEquals(GameCanvas.congratulationsText, Host.get(g, "messageText"));
        Host.tap(53);
        assertEquals(2, Navigator.screenState);
        assertFalse(GameCanvas.continueAvailable);
    }

    @Test
    public void withTwentyStonesDeathOffersReviveOrTheMenu() throws Exception {
        GameEngine g = quietStage(1);
        place(g, 340, 176);
        // With 25 stones, death at x 340 offers a revive by key 5 that costs 20 stones, restores
        // health 100 and lands the player at 176.
        GameData.pickupCount = 25;
        Host.frames(60);
        assertFalse(g.active);
        assertEquals(GameCanvas.failedText, Host.get(g, "messageText"));
        int stones = GameData.pickupCount;
        Host.tap(53);
        assertTrue(g.active);
        assertEquals(stones - 20, GameData.pickupCount);
        assertEquals(100, Host.get(g.player, "health"));
        Host.frames(40);
        assertEquals(176, g.player.posY);

        // At exactly 20 stones the choice is still offered, and the right soft key takes the menu
        // instead.
        GameData.pickupCount = 20;
        g.player.takeDamage(-200);
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(2, Navigator.screenState);
    }

    @Test
    public void withFewStonesDeathIsGameFailAndAnyKeyGoesToTheMenu() throws Exception {
        GameEngine g = quietStage(0);
        // With 3 stones death ends the game and no stones are spent.
        GameData.pickupCount = 3;
        g.player.takeDamage(-200);
        assertEquals(GameCanvas.gameFailText, Host.get(g, "messageText"));
        Host.tap(53);
        assertEquals(2, Navigator.screenState);
        assertEquals(3, GameData.pickupCount);
    }

    @Test
    public void leavingForTheMenuOffersContinueWhichResumesTheSameGame() throws Exception {
        GameEngine g = quietStage(0);
        place(g, 200, 176);
        // Leaving puts continue first in the menu; choosing it returns to state 6 with the same
        // engine at the same x.
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(2, Navigator.screenState);
        assertTrue(GameCanvas.continueAvailable);
        assertEquals(0, ((byte[]) Host.get(Host.menu(), "menuItems"))[0]);
        MenuScreen.cursor = 0;
        Host.tap(53);
        assertEquals(6, Navigator.screenState);
        assertSame(g, Host.game());
        assertEquals(200, g.player.posX);
    }

    @Test
    public void hitsBeingHitPickupsAndLargeFoesPlayTheirSounds() throws Exception {
        // Each loaded player is swapped for one that notes which sound was started.
        final java.util.Vector started = new java.util.Vector();
        java.lang.reflect.Field f = GameMIDlet.class.getDeclaredField("players");
        f.setAccessible(true);
        Player[] players = (Player[]) f.get(null);
        for (int i = 0; i < players.length; i++) {
            final Integer index = new Integer(i);
            players[i] = (Player) java.lang.reflect.Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("start")) {
                            started.addElement(index);
                        }
                        // A proxy that returned null for an int or long method would throw on
                        // unboxing, so those answer Player.PREFETCHED or 0.
                        return method.getReturnType() == int.class ? (Object) Integer.valueOf(Player.PREFETCHED) : method.getReturnType() == long.class ? (Object) Long.valueOf(0) : null;
                    });
        }
        GameMIDlet.soundEnabled = true;
        GameEngine g = quietStage(0);
        place(g, 100, 176);
        putWalker(g, 130, 50);
        // An attack, a hit taken and a pickup at x 130 must start sounds 0, 1 and 2 in that order,
        // and the side ship in view the boss sound last.
        g.player.state = 7;
        assertTrue(g.player.tryAttack());
        g.player.state = 0;
        g.player.receiveHit(5, g.player.posX, 150, 10, 10, false, (byte) 0);
        place(g, 130, 176);
        Host.frames(4);
        g.enemies.sideShipActive = 1;
        g.enemies.sideShipX = g.cameraX + 100;
        g.enemies.update();
        assertEquals("[0, 1, 2", started.toString().substring(0, 8));
        assertEquals(new Integer(GameCanvas.SOUND_BOSS_APPEAR), started.lastElement());

        started.removeAllElements();
        // With sound off, playSound starts nothing.
        GameMIDlet.soundEnabled = false;
        GameMIDlet.instance.playSound(2);
        assertTrue(started.isEmpty());
        GameMIDlet.soundEnabled = true;
    }
}
