/*
 * Drives the menu screens through Host, which starts the midlet once, feeds key taps and frames,
 * and reads private fields by name. The tests run in name order and share static state. Each test
 * opens the menu itself, but progress flags and record stores carry over from one test to the
 * next. choose maps an entry id to its position in menuItems before pressing 5, and the exit test
 * is named to run last because it ends the midlet.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import seldelia.GameMIDlet;

/** The menu screens, each driven by the keys a player presses. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    /**
     * The array holds entry ids in display order, and MenuScreen.cursor indexes into it, so an id
     * and its cursor position differ whenever an entry is absent.
     */
    static byte[] items() throws Exception {
        return (byte[]) Host.get(Host.menu(), "menuItems");
    }

    static void openMenu() throws Exception {
        // Releasing the current screen before setting screen 2 makes the menu rebuild its entries
        // from the current progress flags, which test c relies on after each flag change.
        Navigator.releaseScreen(Navigator.currentScreen);
        Navigator.setScreen((byte) 2);
    }

    /** Puts the cursor on the entry with this id and presses 5. */
    static void choose(int id) throws Exception {
        // With items {1, 3, 4, 5, 6}, choose(5) finds id 5 at index 3, sets the cursor to 3 and
        // presses 5. An id that is not listed, such as 2 while unlockedStage is 0, fails the test.
        byte[] items = items();
        for (byte i = 0; i < items.length; i++) {
            if (items[i] == id) {
                MenuScreen.cursor = i;
                Host.tap(53);
                return;
            }
        }
        fail("no menu entry " + id);
    }

    @Test
    public void a_introGoesOnAtOnceOnAKeyOrAfter25Ticks() throws Exception {
        assertEquals(0, Navigator.screenState);
        Host.tap(53);
        assertEquals(1, Navigator.screenState);

        // Zeroing introTimer restarts the count, so the screen is still the intro (state 0) after
        // 24 frames and becomes the title only on the 25th.
        java.lang.reflect.Field timer = MenuScreen.class.getDeclaredField("introTimer");
        timer.setAccessible(true);
        timer.setInt(Host.menu(), 0);
        Navigator.setScreen((byte) 0);
        Host.frames(24);
        assertEquals(0, Navigator.screenState);
        Host.frame();
        assertEquals(1, Navigator.screenState);
    }

    @Test
    public void b_titleOpensTheMenuOnAnyKey() throws Exception {
        Navigator.setScreen((byte) 1);
        Host.frames(3);
        assertEquals(1, Navigator.screenState);
        Host.tap(Host.RIGHT);
        assertEquals(2, Navigator.screenState);
    }

    @Test
    public void c_menuEntriesFollowProgressAndTheCursorWraps() throws Exception {
        // Id 0 is listed only while continueAvailable is true, and id 2 only once unlockedStage is
        // above 0.
        GameCanvas.unlockedStage = 0;
        GameCanvas.continueAvailable = false;
        openMenu();
        assertArrayEquals(new byte[] {1, 3, 4, 5, 6}, items());
        GameCanvas.unlockedStage = 1;
        openMenu();
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, items());
        GameCanvas.continueAvailable = true;
        openMenu();
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6}, items());

        // Seven entries occupy indexes 0 to 6, so UP from 0 wraps to 6 and DOWN from 6 wraps back
        // to 0.
        MenuScreen.cursor = 0;
        Host.tap(Host.UP);
        assertEquals(6, MenuScreen.cursor);
        Host.tap(Host.DOWN);
        assertEquals(0, MenuScreen.cursor);
        // In the seven-entry list index 3 holds id 3, so the left soft key opens screen 4, the
        // same one test e reaches by choosing 3.
        MenuScreen.cursor = 3;
        Host.tap(Host.LEFT_SOFT);
        assertEquals(4, Navigator.screenState);
        // Resetting both flags leaves later tests starting from no progress.
        GameCanvas.unlockedStage = 0;
        GameCanvas.continueAvailable = false;
    }

    @Test
    public void d_soundTogglesAndIsSaved() throws Exception {
        openMenu();
        choose(5);
        assertEquals(3, Navigator.screenState);
        boolean before = GameMIDlet.soundEnabled;
        Host.tap(Host.FIRE);
        assertEquals(!before, GameMIDlet.soundEnabled);
        // Restoring the field and then reloading options shows that the FIRE toggle was written to
        // storage, not just changed in memory.
        GameMIDlet.soundEnabled = before;
        GameMIDlet.loadOptions();
        assertEquals(!before, GameMIDlet.soundEnabled);
        Host.tap(53);
        assertEquals(before, GameMIDlet.soundEnabled);
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(2, Navigator.screenState);
    }

    @Test
    public void e_helpShowsTheIntroductionWrappedAndScrolls() throws Exception {
        openMenu();
        choose(3);
        assertEquals(4, Navigator.screenState);
        Vector lines = (Vector) Host.get(Host.menu(), "lines");
        assertEquals("Introduction", lines.elementAt(0));
        for (int i = 0; i < lines.size(); i++) {
            // Every wrapped help line is checked against a width of 154 in the small font.
            assertTrue(GameCanvas.smallFont.stringWidth((String) lines.elementAt(i)) <= 154);
        }
        // Holding key 8 for three frames raises scrollOffset to 3, and holding key 2 for five
        // frames brings it back down to 0 without going below zero.
        Host.hold(56, 3);
        assertEquals(3, ((Byte) Host.get(Host.menu(), "scrollOffset")).intValue());
        Host.hold(50, 5);
        assertEquals(0, ((Byte) Host.get(Host.menu(), "scrollOffset")).intValue());
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(2, Navigator.screenState);
    }

    @Test
    public void f_aboutShowsTheCredits() throws Exception {
        openMenu();
        choose(4);
        assertEquals(5, Navigator.screenState);
        Vector lines = (Vector) Host.get(Host.menu(), "lines");
        assertEquals(GameCanvas.creditsText.substring(0, GameCanvas.creditsText.indexOf('~')), lines.elementAt(0));
        assertTrue(lines.contains("Programmer"));
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(2, Navigator.screenState);
    }

    @Test
    public void g_newGameWarnsBeforeOverwritingProgress() throws Exception {
        GameCanvas.resetProgress();
        openMenu();
        choose(1);
        // With no progress saved, New Game goes straight to the story screen (9). With stages
        // unlocked, it first shows screen 8, where the right soft key cancels and keeps the
        // progress.
        assertEquals(9, Navigator.screenState);

        GameCanvas.unlockedStage = 2;
        GameCanvas.stageIndex = 2;
        openMenu();
        choose(1);
        assertEquals(8, Navigator.screenState);
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(2, Navigator.screenState);
        assertEquals(2, GameCanvas.unlockedStage);

        // A score saved by an earlier run, which no stage of this run has read yet.
        RecordStore player = RecordStore.openRecordStore("player", true);
        // The fourth byte, 70, is nonzero, so the check that it reads 0 after confirming shows the
        // reset rewrote this store.
        player.addRecord(new byte[] {0, 0, 0, 70}, 0, 4);
        player.closeRecordStore();
        choose(1);
        Host.tap(Host.LEFT_SOFT);
        assertEquals(9, Navigator.screenState);
        assertEquals(0, GameCanvas.unlockedStage);
        assertEquals(0, GameData.score);
        RecordStore store = RecordStore.openRecordStore("stagedb", false);
        // getNextRecordID() - 1 reads the most recently added record.
        byte[] saved = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        assertEquals(0, saved[1]);
        player = RecordStore.openRecordStore("player", false);
        saved = player.getRecord(player.getNextRecordID() - 1);
        player.closeRecordStore();
        assertEquals(0, saved[3]);
    }

    @Test
    public void h_storyScrollsItsPagesThenLoadsTheFirstStage() throws Exception {
        // levelIndex is set to 3 beforehand, so the final check that stage 0 loads shows the story
        // path ignores it.
        Host.menu().levelIndex = 3;
        GameCanvas.resetProgress();
        GameCanvas.unlockedStage = 3;
        openMenu();
        choose(1);
        // Key 5 does not leave the story, and the scroll position then drops by one per frame.
        Host.tap(53);
        assertEquals(9, Navigator.screenState);
        int y = Host.menu().textScrollY;
        Host.frames(2);
        assertEquals(y - 2, Host.menu().textScrollY);
        // The 3000-frame cap keeps a stuck story from hanging the run; the assertions after it
        // fail instead.
        for (int i = 0; i < 3000 && Navigator.screenState == 9; i++) {
            Host.frame();
        }
        assertEquals(2, Host.menu().pageIndex);
        assertEquals(6, Navigator.screenState);
        assertEquals(0, Host.game().stageNumber);

        Navigator.setScreen((byte) 9);
        // The left soft key skips the rest of the story and goes straight to the game (state 6).
        Host.tap(Host.LEFT_SOFT);
        assertEquals(6, Navigator.screenState);
    }

    @Test
    public void i_levelSelectListsUnlockedStagesAndLoadsTheChosenOne() throws Exception {
        GameCanvas.unlockedStage = 2;
        GameCanvas.stageIndex = 0;
        openMenu();
        choose(2);
        assertEquals(7, Navigator.screenState);
        Host.tap(56);
        Host.tap(Host.DOWN);
        Host.tap(Host.DOWN);
        assertEquals(2, Host.menu().levelIndex);
        // With unlockedStage 2 the cursor reaches index 2; stepping up to 1 and pressing 5 loads
        // stage 1.
        Host.tap(Host.UP);
        Host.tap(53);
        assertEquals(6, Navigator.screenState);
        assertEquals(1, Host.game().stageNumber);

        openMenu();
        choose(2);
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(2, Navigator.screenState);
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception {
        openMenu();
        choose(6);
        // Choosing Exit clears GameMIDlet.instance, which is why this test is named to run after
        // all the others.
        assertNull(GameMIDlet.instance);
    }
}
