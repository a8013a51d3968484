/*
 * Shared static state and helpers for the game: the random source, the last mapped key, stage
 * progress, every loaded image, sound indexes and all display texts, which Navigator and the
 * screens read and write directly. Images come through createImageFile, whose fallback is the same
 * "n" resource Navigator keeps as blankImage and assigns when it releases a screen's images.
 * Progress is the pair savedStage and unlockedStage, kept as a two-byte record in the "stagedb"
 * record store; loadProgress sets recordId, which saveProgress needs before it can overwrite an
 * existing record. The drawing helpers set a clip rectangle and shift the image so only one region
 * of it shows, and they leave that clip set on the Graphics.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas
{
    /**
     * A value other than -1 makes Navigator.paint show the loading screen with a bar of that many
     * percent and makes keyPressed ignore keys; serviceRepaints forces that paint before this
     * method returns, so the bar advances between loading steps. Setting -1 ends loading without
     * repainting here, and the next frame of the Navigator loop redraws the current screen.
     */
    public static final void setPendingState(int value)
    {
        pendingState = value;
        if (pendingState != -1)
        {
            Navigator.instance.repaint();
            Navigator.instance.serviceRepaints();
        }
    }

    public static Random random = new Random();
    /**
     * Mapped code of the last key pressed, written by Navigator.keyPressed; 100 means no key, and
     * setScreen, updateScreen and releaseScreen all reset it to 100.
     */
    public static int lastKey = 100;
    /**
     * True from keyPressed until keyReleased; releaseScreen also clears it so a key held across a
     * screen change does not carry over.
     */
    public static boolean keyHeld = false;
    public static boolean continueAvailable = false;
    /**
     * -1 while no loading is in progress; otherwise a percentage, where 100 fills the 88-pixel
     * loading bar.
     */
    public static int pendingState = -1;
    public static Font smallFont;
    /**
     * Stage currently selected, 0 to 4; cycleStage advances and wraps it, and loadProgress sets it
     * to unlockedStage.
     */
    public static byte stageIndex = 0;
    public static byte stageHits = 0;
    /**
     * First byte of the saved record; loadProgress fills it from the store, and cycleStage and
     * resetProgress leave it as it is.
     */
    public static byte savedStage = 0;
    /**
     * Highest stage index reached and second byte of the saved record; cycleStage caps it at 4,
     * and any value above 0 makes loadProgress skip reading the store.
     */
    public static byte unlockedStage = 0;
    public static final int[] tileWidths = new int[]{1, 3, 2, 2, 3};
    /**
     * Id of the progress record in "stagedb": loadProgress sets it to the store's next id minus
     * one, and the first saveProgress into an empty store sets it from addRecord.
     */
    public static int recordId = 0;
    /**
     * Opened at the start and closed at the end of each save or load call.
     */
    public static RecordStore saveStore;
    /**
     * Placeholder from the "n" resource; releaseScreen assigns it to a screen's images so the
     * loaded ones are no longer held here.
     */
    public static Image blankImage;
    public static Image buttonImage;
    public static Image dialogImage;
    public static Image spriteImage;
    public static Image beginImage;
    public static Image copyrightImage;
    public static Image stoneImage;
    public static Image menuBgImage;
    public static Image menuImage;
    public static Image intro1Image;
    public static Image intro2Image;
    public static Image intro3Image;
    public static Image introBgImage;
    public static Image castleImage;
    public static Image sandImage;
    public static Image skyImage;
    public static Image cloudImage;
    public static Image bgImage;
    public static Image groundImage;
    public static Image wallImage;
    public static Image pillarImage;
    public static Image platformImage;
    public static Image stairsImage;
    public static Image doorImage;
    public static Image torchImage;
    public static Image statueImage;
    public static Image altarImage;
    public static Image[] tapSprite;
    public static Image playerImage;
    public static Image playerAttackImage;
    public static Image playerJumpImage;
    public static Image playerSquatImage;
    public static Image playerHurtImage;
    public static Image sevenSegNum;
    public static Image swordImage;
    public static Image lightningImage;
    public static Image lightningHintImage;
    public static Image magicStoneImage;
    public static Image heartImage;
    public static Image hudImage;
    public static Image enemyImage;
    public static Image enemyAttackImage;
    public static Image scorpionImage;
    public static Image mummyImage;
    public static Image jackalImage;
    public static Image snakeImage;
    public static Image batImage;
    public static Image mageImage;
    public static Image bossImage;
    public static Image bossAttackImage;
    public static Image fireballImage;
    public static Image explosionImage;
    public static Image hitEffectImage;
    public static Image dustImage;
    public static Image elderImage;
    public static Image heroinePortraitImage;
    public static Image elderPortraitImage;
    public static Image archmagePortraitImage;
    public static Image dialogFrameImage;
    public static Image arrowImage;
    public static Image keyHintImage;
    public static Image numberImage;
    public static Image stageTitleImage;
    public static Image clearImage;
    public static Image failImage;
    public static Image reviveImage;
    public static Image endingImage;
    public static Image trapImage;
    public static Image spikeImage;
    public static Image boulderImage;
    public static Image chestImage;
    public static Image itemImage;
    public static Image shadowImage;
    public static Image waterImage;
    public static Image lavaImage;
    public static Image sandstormImage;
    public static Image portalImage;
    public static Image gateImage;
    public static Image leverImage;
    public static Image bridgeImage;
    public static Image ropeImage;
    public static Image coffinImage;
    public static Image obeliskImage;
    public static Image IMG_BOSS_ARM;
    public static Image IMG_BOSS_BODY;
    public static Image IMG_BOSS_FACE_A;
    public static Image IMG_BOSS_FACE_B;
    public static Image IMG_BOSS_FLAG;
    public static Image IMG_BOSS_FOOT;
    public static Image IMG_BOSS_HEAD;
    public static Image IMG_BOSS_RING;
    public static Image IMG_BOSS_WING;
    public static Image IMG_BULLET_BODY;
    public static Image IMG_BULLET_GUN;
    public static Image IMG_BULLET_TRAIL;
    public static Image IMG_ENEMY_ARM;
    public static Image IMG_ENEMY_BODY;
    public static Image IMG_ENEMY_DOWN;
    public static Image IMG_ENEMY_HURT;
    public static Image IMG_HEALTH_BAR;
    public static Image IMG_MAINSHIP_ATTACK;
    public static Image IMG_MAINSHIP_BACK;
    public static Image IMG_MAINSHIP_BODY;
    public static Image IMG_MAINSHIP_FRONT;
    public static Image IMG_MAINSHIP_IDLE;
    public static Image IMG_MAINSHIP_TRANSFORM;
    public static Image IMG_PROJECTILE;
    public static Image IMG_SIDESHIP_BODY;
    public static Image IMG_SIDESHIP_DEATH;
    public static Image IMG_SIDESHIP_DOWN;
    public static Image IMG_SIDESHIP_FLASH;
    public static Image IMG_SIDESHIP_GUARD;
    public static Image IMG_SIDESHIP_THROW;
    public static Image IMG_SIDE_BOMB;
    public static Image IMG_SIDE_SHOT;
    public static Image IMG_SPARK;
    public static Image IMG_TURRET_BASE;
    public static Image IMG_TURRET_BODY;
    public static Image IMG_TURRET_FLAME;
    public static Image IMG_TURRET_GLOW;
    public static Image IMG_TURRET_GUN;
    public static Image climbImage;
    public static Image dropImage;
    public static Image framesImage;
    public static Image hazardImage;
    public static Image hitImage;
    public static Image imgActors;
    public static Image imgBigSprite;
    public static Image imgBullet;
    public static Image imgCoin;
    public static Image imgEffects;
    public static Image imgPlatform;
    public static Image imgProjectiles;
    public static Image imgPuff;
    public static Image imgShooter;
    public static Image imgSmallSprite;
    public static Image imgSpark;
    public static Image imgStripBase;
    public static Image imgStripBody;
    public static Image imgStripTop;
    public static Image jumpImage;
    public static Image kickImage;
    public static Image scoreIcon;
    public static Image stepImage;
    // Sound indexes in the order Navigator loads them: 0 attack, 1 being attacked, 2 bonus.
    public static final int SOUND_BOSS_APPEAR = 1;
    public static final int SOUND_BOSS_DEFEATED = 2;
    public static String soundOnText = "Sound: on";
    public static String soundOffText = "Sound: off";
    public static String pressAnyKeyText = "Press any key";
    public static String overwriteWarningText = "This will overwrite the former record. Do you wanna continue?";
    public static String emptyText = "";
    public static String loadingText = "Loading...";
    public static String helpText = "Help";
    public static String aboutText = "About";
    public static String[] storyTexts = new String[]{
            "Ancient Egypt.~Because of God Horus’ bless, the kingdom was in it’s golden age. People enjoyed their happy life. And the evil god Seth’s follower seemed to have been vanished.",
            "However, maybe the good days make people became lax and cocky, maybe the gods wanted to warn them. A horrible sand storm suddenly raid a city, Helupolis, which is in the west of kingdom, near to the great desert..",
            "Sands and rocks stroke houses and roads, killed animals farmers had, lots of residents loose their lives. The flourishing city became a land of chaos and desperation."};
    public static String failedText = "Failed!~revive or not?(cost 20 magic stones)~press right soft key to go back to menu.";
    public static String gameFailText = "Game fail! Press any key to return.";
    public static String congratulationsText = "Congratulations!~Thanks for play";
    public static String stageClearedText = "stage cleared~press any key to continue";
    public static String[] stageNames = new String[]{"Stage 1", "Stage 2", "Stage 3", "Stage 4", "Stage 5"};
    public static String creditsText = "Princess of Nile~~~~~~~~~~Programmer~Alex Morgan~~~Graphic~Chris Bennett~~~Designer~Sam Porter";
    public static String producerText = "Produced by Bluepeak Games";
    public static String introductionText = "Introduction~Long long ago, when gods still show their power and stateliness to mortal , when there are magic and miracles.~Ancient Egypt., with God Horus’ bless, the kingdom was in it’s golden age. People enjoyed their happy life. And the evil god Seth’s follower seemed to have been vanished.~However, a horrible sand storm suddenly raided the city, Helupolis, which is in the west of kingdom, near the great desert. Sands and rocks stroke houses and roads, killed animals farmers had, lots of residents loose their lives. The flourishing city became a land of chaos and desperation.~Soon, ambulance corps, formed by armies, medicals, priests, was assigned to Helupolis. But, when they arrived at an oasis near Helupolis, most terribly thing happened. Mass of monsters assault those careless people, and massacre them…~Is this a deadly intrigue? Who can beat those monsters, stop the storm, and save all the people in danger?~~Control~4,6: move left or right~2: jump~1,3: jump left or right~5: attack~7: begin lightning strike~9: powerful lightning strike~8: squat or stand up~0: jump downward~Use left or right soft button to operate menu following hint";
    public static final String[] helpTexts = new String[]{"Press 4 or 6 to move left or right, press 2 to jump, press 8 to squat, press 1 or 3 to jumo left or right.", "Gain those magic stones to increse your magic power.And cumulate them to revive when you are fail.", "When stand on board, press 0 to jump down", "Press 5 to attack.~Sometimes you will find a 'lightning strike' hint when you hurt enemies,you can press 7 to begin lightning strike,and then operate follow hints.Lightning strike can damage an enemy badly. At somewhere you may have to  eliminate all enemies appeared to move on."};
    /**
     * In each pair the first element is "p" exactly on the lines spoken by Neith and empty on all
     * others, and the second is the spoken line; the same pairing holds in the three arrays below.
     */
    public static final String[][] dialogueEgypt = new String[][]{{"p", "Neith:!"}, {"p", "Neith: An elder….Are you ok?"}, {"", "Elder: …We…We’ve been assaulted….take this sword, girl…"}, {"p", "Neith: you will be fine, there are ambulance corps near by, I will find them for help."}, {"", "Elder: …..NO… "}, {"", "Elder: Listen….. carefully, girl."}, {"", "Elder: Ambulance corps…. were raided by monsters….the sand storm,…..is an intrigue."}, {"p", "Neith: WHAT?"}, {"", "Elder: Yes, I don’t know how…. But Seth’s followers summon them ,the storm , and this …this massacre…"}, {"", "Elder: I … I need you to stop them."}, {"p", "Neith: What? What am I need to do?"}, {"", "Elder: Take my sword … it has the power of Horus."}, {"", "Elder: There is no time… to go back and … and let our king know all of these things."}, {"", "Elder: Go to Helupolis….Please…."}, {"", "Elder: May the Horus be with you…."}};
    public static final String[][] dialogueUnderground = new String[][]{{"p", "Neith: Am I ….underground?"}, {"p", "Neith: The storm bring me here."}, {"p", "Neith: It looks like a grave or sanctuary….maybe it’s Seth’s followers’ base…"}};
    public static final String[][] dialogueArchmage = new String[][]{{"", "Archmage: OH…"}, {"", "Archmage: Are you the sacrifice, my girl?"}, {"p", "Neith: NO! I will stop you."}, {"", "Archmage: HAA HAAAA…."}, {"", "Archmage: We perished the army, like cut a papyrus in Nile. We brought the storm, destroyed a beautiful city. "}, {"", "Archmage: So, tell me, what make you believe that you can stop me?"}, {"", "Archmage: Lord Seth will be grad to get such a beautiful sacrifice, AHAAAHAAHA "}};
    public static final String[][] dialogueArchmageEnd = new String[][]{{"", "Archmage: It’s useless…"}, {"", "Archmage: Lord Seth’s advent is irreversible!"}, {"", "Archmage: And we will get Egypt, finally…"}, {"", "Archmage: Er…"}, {"p", "Neith: I have to go … Helupolis…now!"}};

    // Returns a random value in the range 0..bound inclusive
    public static final int randomIndex(int bound)
    {
        // nextInt can be negative, and Java's % keeps the sign of the dividend, so the first
        // remainder lies between -bound and bound; adding bound + 1 makes it positive and the
        // second % brings it back into range. Example with bound 3: -7 % 4 is -3, plus 4 is 1, and
        // 1 % 4 is 1. A bound of -1 divides by zero and throws ArithmeticException.
        return (random.nextInt() % (bound + 1) + (bound + 1)) % (bound + 1);
    }

    /**
     * For Integer.MIN_VALUE the negation overflows, so that one input comes back negative.
     */
    public static final int absolute(int value)
    {
        if (value >= 0)
        {
            return value;
        }

        return -value;
    }

    public static final int max(int x, int y)
    {
        if (x > y)
        {
            return x;
        }
        return y;
    }

    public static final int min(int x, int y)
    {
        if (x > y)
        {
            return y;
        }
        return x;
    }

    /**
     * Takes a bare resource name without slash or extension, for example "menu" loads "/menu.png".
     */
    public static final Image loadImage(String imageName)
    {
        return createImageFile(imageName);
    }

    public static final Image getBlankImage()
    {
        return blankImage;
    }

    // Loads "/<name>.png", falling back to "/n.png" when it cannot be read
    public static final Image createImageFile(String name)
    {
        try
        {
            return Image.createImage("/" + name + ".png");
        }
        catch (Exception e)
        {
            try
            {
                return Image.createImage("/n.png");
            }
            catch (Exception fallbackError)
            {
            }
        }
        // Reached only when both loads fail, so loadImage and createImageFile can return null.
        return null;
    }

    /**
     * Draws a 4-pixel-high horizontal run from startX up to endX by repeating one 16-pixel-wide
     * slice of dialogImage, clipping the last slice to what remains. Example startX 10, endX 40:
     * slices start at 10 and 26 with widths 16 and 14. An endX at or below startX draws nothing.
     */
    public static final void drawTilesHorizontal(Graphics graphics, int startX, int endX, int y)
    {
        for (int i = startX; i < endX; i += 16)
        {
            graphics.setClip(i, y, i + 16 > endX ? endX - i : 16, 4);
            // The -64 offset makes each strip show the dialog image's area from x 64.
            graphics.drawImage(dialogImage, i - 64, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Vertical counterpart: a 4-pixel-wide column from startY to endY built from 16-pixel-high
     * slices, showing the dialog image's area from x 80. Example startY 0, endY 20 draws slices 16
     * and 4 pixels high.
     */
    public static final void drawTilesVertical(Graphics graphics, int x, int startY, int endY)
    {
        for (int i = startY; i < endY; i += 16)
        {
            graphics.setClip(x, i, 4, i + 16 > endY ? endY - i : 16);
            graphics.drawImage(dialogImage, x - 80, i, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Writes savedStage then unlockedStage as two bytes into "stagedb"; loadProgress reads them
     * back in the same order, so the two orders must match.
     */
    public static final void saveProgress()
    {
        byte[] data;

        try
        {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(output);
            dataOutput.writeByte(savedStage);
            dataOutput.writeByte(unlockedStage);
            output.flush();
            data = output.toByteArray();
            // Passing true creates the store if it is missing. An empty store gets a new record
            // whose id is kept in recordId; otherwise the record at recordId is overwritten, which
            // depends on recordId already pointing at it.
            if ((saveStore = RecordStore.openRecordStore("stagedb", true)).getNumRecords() == 0)
            {
                recordId = saveStore.addRecord(data, 0, data.length);
            }
            else
            {
                saveStore.setRecord(recordId, data, 0, data.length);
            }

            saveStore.closeRecordStore();
            output.close();
            return;
        }
        catch (Exception e)
        {
            // Errors are swallowed, so a caller gets no sign that progress was not written;
            // closing is still attempted in case the store was opened before the failure, and any
            // error from that is ignored too.
            try
            {
                saveStore.closeRecordStore();
            }
            catch (Exception closeError)
            {
            }
        }
    }

    /**
     * Skips the store entirely when unlockedStage is already above 0, so the in-memory progress
     * wins over the saved copy; while it is 0 the store is read on every call.
     */
    public static final void loadProgress()
    {
        ByteArrayInputStream input;

        if (unlockedStage > 0)
        {
            return;
        }

        try
        {
            saveStore = RecordStore.openRecordStore("stagedb", true);
            // The progress record is assumed to be the last one added
            if ((recordId = saveStore.getNextRecordID()) > 0)
            {
                recordId -= 1;
            }

            // A newly created store reports next id 1 and no records, so recordId becomes 0 and
            // nothing is read; savedStage and unlockedStage keep their current values.
            if (saveStore.getNumRecords() > 0)
            {
                byte[] data = saveStore.getRecord(recordId);
                input = new ByteArrayInputStream(data);
                DataInputStream dataInput = new DataInputStream(input);
                // A record shorter than two bytes makes readByte throw, which the catch below
                // swallows, leaving any byte already read assigned.
                savedStage = dataInput.readByte();
                unlockedStage = dataInput.readByte();
                input.close();
            }

            saveStore.closeRecordStore();
        }
        catch (Exception e)
        {
            try
            {
                saveStore.closeRecordStore();
            }
            catch (Exception closeError)
            {
            }
        }

        // Runs on success and failure alike, so the selection starts at the highest unlocked
        // stage, or at 0 when nothing could be read.
        stageIndex = unlockedStage;
    }

    /**
     * Moves the selection one stage forward, unlocking and saving the next stage when the
     * selection sits on the highest unlocked one. Examples: stageIndex 2 with unlockedStage 2
     * unlocks 3, saves, and selects 3; stageIndex 1 with unlockedStage 3 just selects 2;
     * stageIndex 4 with unlockedStage 4 cannot unlock past 4, so the index goes to 5, exceeds 4
     * and wraps to 0.
     */
    public static final void cycleStage(int step)
    {
        if (stageIndex == unlockedStage && unlockedStage < 4)
        {
            unlockedStage = (byte) (unlockedStage + 1);
            saveProgress();
        }
        stageIndex = (byte) (stageIndex + 1);
        if (stageIndex > unlockedStage)
        {
            stageIndex = 0;
        }
    }

    /**
     * Clears the selection, sets progress back to the first stage and persists that; savedStage is
     * left unchanged and is written back as it is.
     */
    public static final void resetProgress()
    {
        stageIndex = 0;
        unlockedStage = 0;
        saveProgress();
    }

    // Draws a clipped region of the image; when mirrored it is flipped horizontally
    public final void drawSprite(Graphics graphics, Image image, int x, int y, int width, int height, int offsetX, int offsetY, boolean mirrored)
    {
        // Clips to the destination rectangle, then shifts the image by the offset so its area
        // starting at (offsetX, offsetY) lands inside the clip.
        graphics.setClip(x, y, width, height);
        if (!mirrored)
        {
            graphics.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
            return;
        }

        // Flipping puts source column c at image width minus c minus 1, so the source area from
        // offsetX sits at image width - width - offsetX in the flipped copy. Example: image width
        // 100, width 20, offsetX 10: the image is drawn at x - 70, and the clip shows flipped
        // columns 70 to 89, which are source columns 10 to 29 mirrored.
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x - (image.getWidth() - width - offsetX), y - offsetY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
    }

    /**
     * Same as the unmirrored case of drawSprite; the clip stays set afterwards.
     */
    public final void drawClippedSprite(Graphics graphics, Image image, int x, int y, int width, int height, int offsetX, int offsetY)
    {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Places a part at (relativeX, relativeY) inside a frame whose left edge is originX and whose
     * width is frameWidth; when mirrored, the part's x is reflected inside that frame before
     * drawSprite flips its pixels. Example originX 50, frameWidth 40, relativeX 5, width 10:
     * unmirrored it starts at 55, mirrored at 50 + 40 - 5 - 10 = 75, so it ends 5 pixels from the
     * frame's right edge at 90, as it began 5 from the left.
     */
    public final void drawSpriteAligned(Graphics graphics, Image image, int relativeX, int relativeY, int width, int height, int offsetX, int offsetY, int originX, int originY, int frameWidth, boolean mirrored)
    {
        int i;
        int j;
        if (mirrored)
        {
            i = originX + frameWidth - relativeX - width;
            j = relativeY + originY;
        }
        else
        {
            i = relativeX + originX;
            j = relativeY + originY;
        }

        drawSprite(graphics, image, i, j, width, height, offsetX, offsetY, mirrored);
    }
}
