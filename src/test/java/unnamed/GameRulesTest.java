/*
 * Checks the engine's collision, terrain, geometry, random-step and camera rules against fixed
 * numbers from the first stage's terrain, and that each of the five stages starts with the player
 * standing. The tests share one engine g. Tests that load another stage or move the camera put
 * stage 0 back into g before they end, so the tests that read g find the first stage whatever
 * order they run in.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game screen's jobs rest on, on the first stage's terrain and on all five stages. */
public class GameRulesTest {
    static GameEngine g;

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        g = Host.play(0);
    }

    @Test
    public void everyStageLoadsWithThePlayerStandingOnGround() throws Exception {
        for (int stage = 0; stage < 5; stage++) {
            GameEngine e = Host.play(stage);
            assertEquals(stage, e.stageNumber);
            // A zero-speed move from the player's top edge checks that the body stands; result 0
            // is the standing case below.
            e.moveBody(0, e.player.posX, e.player.getTopY(), 24, 47, 0, 0);
            assertEquals("stage " + (stage + 1), 0, e.collisionResult);
        }
        g = Host.play(0);
    }

    @Test
    public void moveBodyResultsOnGround() {
        g.moveBody(0, 100, 129, 24, 47, 0, 0);
        assertEquals(0, g.collisionResult);
        g.moveBody(0, 100, 100, 24, 47, 0, 0);
        assertEquals(2, g.collisionResult);
        // The expected positions here and below move by a quarter of the speed given: 16 from x
        // 100 gives 104, 8 from y 50 gives 52, and -20 from y 110 gives 105.
        g.moveBody(1, 100, 129, 24, 47, 16, 0);
        assertEquals(1, g.collisionResult);
        assertEquals(104, g.resultX);
        // Into the ledge's wall at x 544: stopped against it.
        g.moveBody(1, 518, 129, 24, 47, 32, 0);
        assertEquals(0, g.collisionResult);
        // The 24-wide body's right edge meets the wall, 520 + 24 = 544, and its horizontal speed
        // is cleared.
        assertEquals(520, g.resultX);
        assertEquals(0, g.resultSpeedX);
        // Off the ledge's right end at x 624.
        g.moveBody(1, 616, 81, 24, 47, 32, 0);
        assertEquals(2, g.collisionResult);
    }

    @Test
    public void moveBodyResultsInTheAir() {
        g.moveBody(2, 100, 50, 24, 47, 0, 8);
        assertEquals(3, g.collisionResult);
        assertEquals(52, g.resultY);
        // A top at 129 puts the 47-tall body's foot on the ground at 176, and landing clears the
        // vertical speed.
        g.moveBody(2, 100, 120, 24, 47, 0, 50);
        assertEquals(0, g.collisionResult);
        assertEquals(129, g.resultY);
        assertEquals(0, g.resultSpeedY);
        g.moveBody(2, 100, 120, 24, 47, 8, 50);
        assertEquals(1, g.collisionResult);
        // Boards at y 144 let a body through from below and hold it from above.
        g.moveBody(2, 400, 110, 24, 47, 0, -20);
        assertEquals(3, g.collisionResult);
        assertEquals(105, g.resultY);
        g.moveBody(2, 400, 90, 24, 47, 0, 50);
        // 97 + 47 = 144, the board's top.
        assertEquals(97, g.resultY);
        assertEquals(0, g.collisionResult);
        // Below the map nothing holds a body.
        g.moveBody(2, 100, 300, 24, 47, 0, 50);
        assertEquals(3, g.collisionResult);
    }

    @Test
    public void terrainChecks() {
        // The same foot rule: 97 + 47 reaches the board at 144, while 99 + 47 = 146 is past it.
        assertTrue(g.isGroundSupported(400, 97, 24, 47, 97));
        assertFalse(g.isGroundSupported(400, 99, 24, 47, 98));
        assertTrue(g.isGroundSupported(100, 131, 24, 47, 130));
        assertTrue(g.isBlockedRight(520, 129, 24, 47));
        assertFalse(g.isBlockedLeft(520, 129, 24, 47));
        assertTrue(g.isBlockedLeft(0, 129, 24, 47));
        assertFalse(g.isBlockedAbove(400, 145, 24, 47));
        assertTrue(g.isBlockedAbove(560, 177, 24, 47));
        assertTrue(g.isBlockedTerrain(540, 130, 8, 8));
        assertFalse(g.isBlockedTerrain(520, 100, 24, 47));
    }

    @Test
    public void geometryAndChance() {
        // Edges are exclusive: boxes that only touch at x 10 do not overlap, and a point on the
        // right edge is outside.
        assertTrue(g.rectsOverlap(0, 0, 10, 10, 9, 9, 5, 5));
        assertFalse(g.rectsOverlap(0, 0, 10, 10, 10, 0, 5, 5));
        assertTrue(g.pointInRect(0, 9, 0, 0, 10, 10));
        assertFalse(g.pointInRect(10, 5, 0, 0, 10, 10));
        for (int i = 0; i < 50; i++) {
            int up = g.randomStep(24);
            int down = g.randomStep(-12);
            // Steps lie between a quarter and a half of the argument: 6 to 12 for 24, -3 to -6 for
            // -12.
            assertTrue(up >= 6 && up <= 12);
            assertTrue(down <= -3 && down >= -6);
        }
    }

    @Test
    public void theCameraStaysWithinItsLimitsAndKeepsThePlayerInView() throws Exception {
        GameEngine e = GameScreenTest.quietStage(0);
        e.blocks.checkpointCount = 0;
        e.player.posX = 900;
        Host.frame();
        // With no checkpoint the camera's right limit is 960 - 177 and its left limit 0.
        assertEquals(960 - 177, e.cameraX);
        e.player.posX = 5;
        Host.frame();
        assertEquals(0, e.cameraX);
        // A checkpoint holding the fight keeps the camera from going back left.
        e.scrollMode = 1;
        e.player.posX = 500;
        Host.frame();
        e.player.posX = 300;
        Host.frame();
        // The camera centres the player: 500 plus half the 24 width, less 88, gives 424; in scroll
        // mode 1 it stays when the player walks back, and the player is pushed to its left edge.
        assertEquals(500 + 12 - 88, e.cameraX);
        assertEquals(e.cameraX, e.player.posX);
        e.scrollMode = 0;
        e.cameraMinX = 450;
        Host.frame();
        assertEquals(450, e.cameraX);
        g = Host.play(0);
    }

    @Test
    public void aStageWithALargeFoeDoesNotEndAtTheMapEndWhileTheFoeStands() throws Exception {
        GameEngine e = GameScreenTest.quietStage(1);
        // Reaching the map's end with the boss at x 800 still standing leaves play running.
        e.enemies.bossX = 800;
        e.player.posX = 1096;
        e.player.posY = 176;
        e.player.state = 0;
        Host.frame();
        assertTrue(e.active);
        g = Host.play(0);
    }
}
