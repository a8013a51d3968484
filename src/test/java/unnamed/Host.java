package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the host does (headless, record stores in memory), stops its loop
 * thread, and then runs frames and keys by hand so that every run is the same.
 */
public final class Host {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "176", "208", "seldelia.GameMIDlet"});
        for (int i = 0; i < 200 && Navigator.instance == null; i++) {
            Thread.sleep(25);
        }
        Navigator.instance.stopThread();
        Thread.sleep(200);
    }

    static Object navigatorField(String name) throws Exception {
        Field f = Navigator.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public static MenuScreen menu() throws Exception {
        return (MenuScreen) navigatorField("stageScreen");
    }

    public static GameEngine game() throws Exception {
        return (GameEngine) navigatorField("archScreen");
    }

    public static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** One pass of Navigator's loop: the current screen's handler, then a paint. */
    public static void frame() throws Exception {
        MenuScreen m = menu();
        switch (Navigator.screenState) {
            case 0: m.updateIntro(); break;
            case 1: m.updateTitle(); break;
            case 2: m.processMenuInput(); break;
            case 3: m.processSoundInput(); break;
            case 4: case 5: m.processHelpInput(); break;
            case 6: game().tick(); break;
            case 7: m.processLevelInput(); break;
            case 8: m.processConfirmInput(); break;
            case 9: m.processTextScrollInput(); break;
        }
        Navigator.instance.paint(Image.createImage(176, 208).getGraphics());
    }

    public static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** A key pressed and released before the next frame runs. */
    public static void tap(int keyCode) throws Exception {
        Navigator.instance.keyPressed(keyCode);
        Navigator.instance.keyReleased(keyCode);
        frame();
    }

    /** A key held down for n frames. */
    public static void hold(int keyCode, int n) throws Exception {
        Navigator.instance.keyPressed(keyCode);
        frames(n);
        Navigator.instance.keyReleased(keyCode);
    }

    /** Loads a stage through the menu's own path into the game screen. */
    public static GameEngine play(int stage) throws Exception {
        GameCanvas.stageIndex = (byte) stage;
        GameCanvas.setPendingState(5);
        Navigator.setScreen((byte) 6);
        GameCanvas.setPendingState(-1);
        return game();
    }
}
