/*
 * Drives the game as one full-screen canvas with a single worker thread: about every 50 ms run
 * calls the update method for screenState and then repaints, and paint draws that same state, with
 * states 0 to 5 and 7 to 9 going to one shared MenuScreen and state 6 to the GameEngine. Key
 * events only record a mapped code and a held flag in GameCanvas. setScreen loads a screen's
 * images and creates or resets its handler before switching, updateScreen switches back without
 * reloading, and releaseScreen swaps images for the blank one and sets screenState to -1, which no
 * update or paint case matches. While GameCanvas.pendingState is not -1, paint shows a loading bar
 * and key presses are dropped.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import seldelia.GameMIDlet;

public final class Navigator extends FullCanvas implements Runnable
{
    /**
     * An empty override, so the canvas being hidden changes no state and the loop keeps running.
     */
    public final void hideNotify()
    {
    }

    /**
     * Set by the constructor; GameCanvas.setPendingState repaints through it.
     */
    public static Navigator instance;

    /**
     * One MenuScreen serves every state except 6; it is created the first time setScreen needs it
     * and kept afterwards.
     */
    private static MenuScreen stageScreen;

    /**
     * Created on the first setScreen(6) and restarted on later ones; updateScreen(6) resumes it
     * instead.
     */
    private static GameEngine archScreen;

    /**
     * Selects what run updates and paint draws; the -1 set by releaseScreen matches no case, so
     * both do nothing until the next setScreen or updateScreen.
     */
    public static byte screenState;

    /**
     * Last screen passed to setScreen or updateScreen; releaseScreen leaves it unchanged.
     */
    public static byte currentScreen;

    /**
     * Checked after each update and at the end of each loop pass, so stopThread lets the current
     * update finish, skips the repaint if cleared by then, and ends the thread.
     */
    private boolean running;

    /**
     * Order matters: instance is set first, progress is loaded before any screen reads the stage
     * fields, and setScreen(0) creates the MenuScreen before the thread starts calling it. The
     * three sounds load in the order given by GameCanvas's sound index comment.
     */
    public Navigator()
    {
        instance = this;
        GameCanvas.loadProgress();
        GameCanvas.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameCanvas.blankImage = GameCanvas.loadImage("n");
        GameCanvas.buttonImage = GameCanvas.loadImage("button");
        GameCanvas.dialogImage = GameCanvas.loadImage("dialog");
        GameCanvas.arrowImage = GameCanvas.loadImage("ard");
        GameMIDlet.instance.loadSound("/attack.wav", 1);
        GameMIDlet.instance.loadSound("/beattacked.wav", 1);
        GameMIDlet.instance.loadSound("/bonus.wav", 1);
        setScreen((byte) 0);
        startThread();
    }

    public final void run()
    {
        // lastTick starts at 0, so the first pass updates at once.
        long lastTick = 0L;
        long frameDelay = 50L;
        do
        {
            // Yielding each pass lets other threads, such as the one delivering key events, run
            // while the loop waits for the next 50 ms slot.
            Thread.yield();
            // A frame runs only when at least 50 ms have passed since the last one, capping
            // updates at about 20 per second; a slow update simply delays the next frame.
            if (System.currentTimeMillis() - lastTick >= frameDelay)
            {
                lastTick = System.currentTimeMillis();
                switch (screenState)
                {
                    case 0:
                        stageScreen.updateIntro();

                        break;
                    case 1:
                        stageScreen.updateTitle();

                        break;
                    case 2:
                        stageScreen.processMenuInput();

                        break;
                    case 3:
                        stageScreen.processSoundInput();

                        break;
                    case 4:
                    case 5:
                        stageScreen.processHelpInput();

                        break;
                    case 6:
                        archScreen.tick();

                        break;
                    case 7:
                        stageScreen.processLevelInput();

                        break;
                    case 8:
                        stageScreen.processConfirmInput();

                        break;
                    case 9:
                        stageScreen.processTextScrollInput();

                        break;
                }

                // Skipped once stopThread has been called, so a stopped loop does not draw after
                // its last update.
                if (running)
                {
                    repaint();
                    serviceRepaints();
                }
            }
        } while (running);
    }

    public final void startThread()
    {
        running = true;
        new Thread(this).start();
    }

    public final void stopThread()
    {
        running = false;
    }

    // Digit, star, hash, soft keys and 100 pass through unchanged; other keys become game actions
    public final int mapKey(int keyCode)
    {
        // The game action constants from getGameAction are small positive numbers, so they never
        // collide with these pass-through codes.
        switch (keyCode)
        {
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
            case KEY_POUND:
            case KEY_STAR:
            case 100:
            case -6:
            case -7:
                return keyCode;
        }
        // Keys with no game action give 0 from getGameAction.
        return getGameAction(keyCode);
    }

    /**
     * Loads what the new screen needs and prepares its handler, then sets screenState last, so run
     * and paint see the new state only after that preparation.
     */
    public static final void setScreen(byte screen)
    {
        currentScreen = screen;
        GameCanvas.lastKey = 100;

        switch (screen)
        {
            case 0:
                GameCanvas.loadImage("logo");
                GameCanvas.spriteImage = GameCanvas.loadImage("logosp");
                if (stageScreen == null)
                {
                    stageScreen = new MenuScreen();
                }

                break;
            case 1:
                GameCanvas.beginImage = GameCanvas.loadImage("begin");
                GameCanvas.copyrightImage = GameCanvas.loadImage("copyright2006_bw");

                break;
            case 2:
                GameCanvas.stoneImage = GameCanvas.loadImage("stone");
                GameCanvas.menuImage = GameCanvas.loadImage("menu");
                GameCanvas.menuBgImage = GameCanvas.loadImage("menubg");
                if (stageScreen == null)
                {
                    stageScreen = new MenuScreen();
                }
                else
                {
                    stageScreen.loadMenuItems();
                }

                break;
            case 3:
                if (stageScreen == null)
                {
                    stageScreen = new MenuScreen();
                }

                break;
            case 4:
            case 5:
                if (stageScreen == null)
                {
                    stageScreen = new MenuScreen();
                }
                else
                {
                    stageScreen.initHelpText();
                }

                break;
            case 6:
                if (archScreen == null)
                {
                    archScreen = new GameEngine();
                }
                else
                {
                    archScreen.restart();
                }

                break;
            // The level selection is reset even when the MenuScreen has just been created.
            case 7:
                if (stageScreen == null)
                {
                    stageScreen = new MenuScreen();
                }

                stageScreen.resetLevelSelection();

                break;
            case 9:
                GameCanvas.intro1Image = GameCanvas.loadImage("intro1");
                GameCanvas.intro2Image = GameCanvas.loadImage("intro2");
                GameCanvas.intro3Image = GameCanvas.loadImage("intro3");
                GameCanvas.introBgImage = GameCanvas.loadImage("introbg");
                // Calls stageScreen without a null check, relying on the MenuScreen created by
                // setScreen(0) in the constructor.
                stageScreen.resetTextScroll();
        }

        // State 8 has no case above, so for it only the state values change.
        screenState = screen;
    }

    /**
     * Switches to a screen without loading images or rebuilding its handler; for 6 the GameEngine
     * is resumed rather than restarted, so it must already exist from an earlier setScreen(6).
     */
    public static final void updateScreen(byte screen)
    {
        currentScreen = screen;
        GameCanvas.lastKey = 100;
        switch (screen)
        {
            case 6:
                archScreen.resume();

                break;
        }
        screenState = screen;
    }

    /**
     * Frees a screen's images by pointing them at blankImage, while the other screens swap nothing
     * here. screenState becomes -1, which pauses updates and drawing until another screen is set,
     * and the key state is cleared.
     */
    public static final void releaseScreen(byte screen)
    {
        screenState = -1;
        GameCanvas.lastKey = 100;
        GameCanvas.keyHeld = false;

        switch (screen)
        {
            case 0:
                GameCanvas.spriteImage = GameCanvas.blankImage;

                break;
            case 1:
                GameCanvas.beginImage = GameCanvas.blankImage;
                GameCanvas.copyrightImage = GameCanvas.blankImage;

                break;
            case 2:
                GameCanvas.stoneImage = GameCanvas.blankImage;
                GameCanvas.menuImage = GameCanvas.blankImage;
                GameCanvas.menuBgImage = GameCanvas.blankImage;

                break;
            case 3:
                break;
            case 4:
            case 5:
                break;
            case 6:
                break;
            case 7:
                break;
            case 9:
                GameCanvas.intro1Image = GameCanvas.getBlankImage();
                GameCanvas.intro2Image = GameCanvas.getBlankImage();
                GameCanvas.intro3Image = GameCanvas.getBlankImage();
                GameCanvas.introBgImage = GameCanvas.getBlankImage();
        }
    }

    public final void keyPressed(int keyCode)
    {
        // Keys are dropped while loading, so presses made during a load are not seen afterwards.
        if (GameCanvas.pendingState != -1)
        {
            return;
        }
        GameCanvas.lastKey = mapKey(keyCode);
        GameCanvas.keyHeld = true;
    }

    public final void keyReleased(int keyCode)
    {
        // Clears keyHeld even during loading; lastKey keeps its value until a screen change resets
        // it.
        GameCanvas.keyHeld = false;
    }

    public final void paint(Graphics graphics)
    {
        // The loading check comes first, so a load in progress hides whatever screen is active.
        if (GameCanvas.pendingState != -1)
        {
            drawLoading(graphics);

            return;
        }

        switch (screenState)
        {
            case 0:
                stageScreen.drawIntro(graphics);

                break;
            case 1:
                stageScreen.drawTitle(graphics);

                break;
            case 2:
                stageScreen.drawMenu(graphics);

                break;
            case 3:
                stageScreen.drawSoundOption(graphics);

                break;
            case 4:
            case 5:
                stageScreen.drawScrollableList(graphics);

                break;
            case 6:
                archScreen.draw(graphics);

                break;
            case 7:
                stageScreen.drawLevelSelect(graphics);

                break;
            case 8:
                stageScreen.drawConfirm(graphics);

                break;
            case 9:
                stageScreen.drawStoryPages(graphics);

                break;
        }
    }

    // Loading screen with a progress bar driven by the pending state percentage
    public final void drawLoading(Graphics graphics)
    {
        graphics.setColor(0);
        // Assumes a fixed 176x208 screen. The text is centred at x 88.
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0xffffff);
        graphics.drawString(GameCanvas.loadingText, 88, 102, Graphics.HCENTER | Graphics.BOTTOM);
        graphics.setColor(0xecb304);
        // The bar starts at x 44 and is 88 pixels wide at 100 percent, centred on the text at x
        // 88; for example 25 makes it 22 pixels wide.
        graphics.fillRect(44, 110, GameCanvas.pendingState * 88 / 100, 3);
        // Type 4 matches no case in drawSoftKey, so no soft key icon is drawn during loading.
        drawSoftKeys(graphics, 4, 4);
    }

    /**
     * Each type decides its own corner, so the argument order does not choose the side.
     */
    public final void drawSoftKeys(Graphics graphics, int leftKey, int rightKey)
    {
        drawSoftKey(graphics, leftKey);
        drawSoftKey(graphics, rightKey);
    }

    /**
     * Each icon is a 14x14 slice of buttonImage: types 0 and 3 show image columns 14 to 27 at the
     * bottom left, type 1 shows columns 28 to 41 at the bottom right, type 2 shows columns 0 to 13
     * at the bottom left, and any other type draws nothing.
     */
    private void drawSoftKey(Graphics graphics, int keyType)
    {
        if (keyType == 0 || keyType == 3)
        {
            graphics.setClip(2, 191, 14, 14);
            graphics.drawImage(GameCanvas.buttonImage, -12, 191, Graphics.TOP | Graphics.LEFT);
        }
        else if (keyType == 1)
        {
            graphics.setClip(159, 191, 14, 14);
            graphics.drawImage(GameCanvas.buttonImage, 131, 191, Graphics.TOP | Graphics.LEFT);
        }
        else if (keyType == 2)
        {
            graphics.setClip(2, 191, 14, 14);
            graphics.drawImage(GameCanvas.buttonImage, 2, 191, Graphics.TOP | Graphics.LEFT);
        }
    }
}
