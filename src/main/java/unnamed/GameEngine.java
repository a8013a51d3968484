/*
 * Turns a stage text resource into a tile grid and filled object arrays, then runs the play loop
 * and draws the scene. loadLevel counts each marker character to size the arrays in Stage,
 * LevelObjects and GameData, and only then makes a second pass that fills them, so the counting
 * and placing rules must agree. Each tick sends the key either to the open message or to the
 * player, then lets the foes and objects act, clamps the camera and checks for the stage's end.
 * moveBody and the terrain probes are shared by those classes and report through the public result
 * fields. The active, paused and afterMessage fields decide whether play runs, and what closing a
 * message leads to.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import seldelia.GameMIDlet;

/**
 * The game screen (navigator state 6): loads a stage from "/stage<n>.txt", runs the player, the
 * foes and the level objects once per tick in that order, keeps the camera on the player, and
 * shows the dialog box, the lightning and the stage's end. Terrain is a grid of 16-pixel tiles.
 * Speeds given to moveBody are in quarter pixels per tick.
 */
public final class GameEngine extends GameCanvas
{
    // What closing the current message does.
    private static final int PLAY_ON = 0;
    private static final int NEXT_STAGE = 1;
    private static final int TO_MENU = 2;
    /**
     * With this, closeMessage sends the right soft key (-7) to the menu, and any other key revives
     * the player.
     */
    private static final int REVIVE_OR_MENU = 3;

    /**
     * Each restart builds new player, enemies and blocks objects, and loadLevel writes their
     * arrays directly.
     */
    public GameData player;
    public Stage enemies;
    public LevelObjects blocks;
    public TileMap tileMap;
    /**
     * Taken from GameMIDlet.instance in the constructor; playSound uses the player passed to it
     * instead.
     */
    public GameMIDlet sound;

    /**
     * Zero-based: index 2 reads "/stage3.txt" and opens with the underground dialogue.
     */
    public int stageNumber;
    // Story dialogues shown on this stage so far; the first stage's tutorial reads it as a flag.
    public int tutorialCount;
    /**
     * Pixels, columns << 4: a 100-column map is 1600 wide.
     */
    public int levelWidth;
    public int levelHeight;
    /**
     * Left edge of the 176 by 208 view, in level pixels.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Set to 0 by loadLevel; on stage index 4, checkStageEnd treats a value above 0 as the cue for
     * the archmage dialogue.
     */
    public int cameraMinX;
    /**
     * levelWidth - 1 - 176: for a 1600-pixel level the camera stops at 1423.
     */
    public int cameraMaxX;
    // Not 0 while a checkpoint holds the fight: the camera then does not scroll back left.
    public int scrollMode;

    /**
     * False while a message is open; tick then only passes keys to closeMessage.
     */
    public boolean active;
    /**
     * True while a message is open; in play each tick copies specialActive into it before the foes
     * update.
     */
    public boolean paused;
    public boolean specialActive;
    /**
     * Counts down once per play tick from the 16 or 30 that spawnEffect sets; the lightning is
     * drawn while it is above zero.
     */
    public int effectTimer;
    /**
     * draw takes effectFrame modulo this when effectMode is 1, so it must be above zero whenever
     * that mode is set.
     */
    public int effectStep;
    public int effectMode;
    /**
     * Advances with effectTimer; picks the lightning frame (effectFrame % 3) and alternates the
     * strike's x between effectX and a random spot.
     */
    public int effectFrame;
    private int effectX;
    /**
     * The range draw picks the strike's x from on odd frames.
     */
    private int effectFrom;
    private int effectTo;

    /**
     * Filled by moveBody along with the four result fields after it; callers read them right after
     * the call, before another move overwrites them.
     */
    public int collisionResult;
    public int resultX;
    public int resultY;
    public int resultSpeedX;
    public int resultSpeedY;

    // Set when the stage holds a large foe: its defeat ends the stage instead of the map's end.
    private boolean largeFoe;
    /**
     * The P cell's left edge and the bottom of that cell; a revive after falling out of the level
     * puts the player back here.
     */
    private int startX;
    private int startY;
    /**
     * Each entry is a speaker tag and a line of text; the tag "p" selects the heroine's portrait.
     */
    private String[][] dialogue;
    private int dialogueLine;
    private String messageText;
    /**
     * drawMessage shows the elder's portrait for a non-"p" speaker when this is 0, and the
     * archmage's otherwise.
     */
    private int messageStage;
    /**
     * One of PLAY_ON, NEXT_STAGE, TO_MENU or REVIVE_OR_MENU, read when the message is closed.
     */
    private int afterMessage;

    public GameEngine()
    {
        // GameMIDlet.instance must already exist when the engine is built.
        sound = GameMIDlet.instance;
        hudImage = loadImage("hud");
        dustImage = loadImage("dust");
        groundImage = loadImage("ground");
        platformImage = loadImage("platform");
        lightningImage = loadImage("lightning");
        heroinePortraitImage = loadImage("heroine");
        elderPortraitImage = loadImage("elder");
        archmagePortraitImage = loadImage("archmage");
        framesImage = loadImage("frames");
        stepImage = loadImage("step");
        climbImage = loadImage("climb");
        jumpImage = loadImage("jump");
        dropImage = loadImage("drop");
        hitImage = loadImage("hit");
        kickImage = loadImage("kick");
        hazardImage = loadImage("hazard");
        scoreIcon = loadImage("scoreicon");
        setPendingState(20);
        imgProjectiles = loadImage("stones");
        imgEffects = loadImage("effects");
        imgActors = loadImage("actors");
        imgPuff = loadImage("puff");
        imgSmallSprite = loadImage("smallsprite");
        imgBigSprite = loadImage("bigsprite");
        imgStripTop = loadImage("striptop");
        imgStripBody = loadImage("stripbody");
        imgStripBase = loadImage("stripbase");
        imgPlatform = loadImage("movingplatform");
        imgSpark = loadImage("spark");
        imgShooter = loadImage("shooter");
        imgBullet = loadImage("bullet");
        imgCoin = loadImage("coin");
        IMG_ENEMY_BODY = loadImage("enemybody");
        IMG_ENEMY_ARM = loadImage("enemyarm");
        IMG_ENEMY_DOWN = loadImage("enemydown");
        IMG_ENEMY_HURT = loadImage("enemyhurt");
        IMG_HEALTH_BAR = loadImage("healthbar");
        IMG_PROJECTILE = loadImage("creeper");
        IMG_SPARK = loadImage("turretshot");
        setPendingState(40);
        IMG_BOSS_BODY = loadImage("bossbody");
        IMG_BOSS_HEAD = loadImage("bosshead");
        IMG_BOSS_WING = loadImage("bosswing");
        IMG_BOSS_ARM = loadImage("bossarm");
        IMG_BOSS_FOOT = loadImage("bossfoot");
        IMG_BOSS_RING = loadImage("bossring");
        IMG_BOSS_FLAG = loadImage("bossflag");
        IMG_BOSS_FACE_A = loadImage("bossfacea");
        IMG_BOSS_FACE_B = loadImage("bossfaceb");
        IMG_TURRET_BODY = loadImage("turretbody");
        IMG_TURRET_GUN = loadImage("turretgun");
        IMG_TURRET_FLAME = loadImage("turretflame");
        IMG_TURRET_GLOW = loadImage("turretglow");
        IMG_TURRET_BASE = loadImage("turretbase");
        IMG_BULLET_BODY = loadImage("gunnerbody");
        IMG_BULLET_GUN = loadImage("gunnergun");
        IMG_BULLET_TRAIL = loadImage("gunnertrail");
        setPendingState(60);
        IMG_SIDESHIP_BODY = loadImage("sideshipbody");
        IMG_SIDESHIP_GUARD = loadImage("sideshipguard");
        IMG_SIDESHIP_FLASH = loadImage("sideshipflash");
        IMG_SIDESHIP_DOWN = loadImage("sideshipdown");
        IMG_SIDESHIP_DEATH = loadImage("sideshipdeath");
        IMG_SIDESHIP_THROW = loadImage("sideshipthrow");
        IMG_SIDE_SHOT = loadImage("sideshot");
        IMG_SIDE_BOMB = loadImage("sidebomb");
        IMG_MAINSHIP_BODY = loadImage("mainshipbody");
        IMG_MAINSHIP_BACK = loadImage("mainshipback");
        IMG_MAINSHIP_FRONT = loadImage("mainshipfront");
        IMG_MAINSHIP_ATTACK = loadImage("mainshipattack");
        IMG_MAINSHIP_IDLE = loadImage("mainshipidle");
        IMG_MAINSHIP_TRANSFORM = loadImage("mainshiptransform");
        // The first stage is built here, so the screen can be drawn and ticked as soon as it
        // exists.
        restart();
    }

    /**
     * Loads the stage GameCanvas.stageIndex from scratch: New game, level select and the next
     * stage all come here.
     */
    public final void restart()
    {
        stageNumber = stageIndex;
        // The dialogue flags start over on every stage, including a replay of the same one.
        tutorialCount = 0;
        dialogue = null;
        active = true;
        paused = false;
        specialActive = false;
        effectTimer = 0;
        effectMode = 0;
        // The old player and foes are dropped, so a restart also restores health and position.
        player = new GameData(this);
        player.reset();
        enemies = new Stage(this);
        blocks = new LevelObjects(this);
        blocks.reset();
        // For example stageIndex 0 loads "/stage1.txt".
        loadLevel(readLines("/stage" + (stageNumber + 1) + ".txt"));
        setPendingState(100);
        if (stageNumber == 2)
        {
            showMessage(dialogueUnderground, stageNumber);
        }
    }

    /**
     * The stage is kept whole while the menu is up, so Continue has nothing to reload.
     */
    public final void resume()
    {
    }

    /**
     * Splits a resource into trimmed lines at '\n', so a '\r' before the break is dropped. Each
     * byte becomes one char, so only single-byte text reads as written.
     */
    private Vector readLines(String name)
    {
        Vector lines = new Vector();
        try
        {
            // A missing resource gives a null stream, and the catch below then returns whatever
            // was read, which may be nothing.
            InputStream in = getClass().getResourceAsStream(name);
            StringBuffer line = new StringBuffer();
            for (int c = in.read(); c != -1; c = in.read())
            {
                if (c == '\n')
                {
                    lines.addElement(line.toString().trim());
                    line.setLength(0);
                }
                else
                {
                    line.append((char) c);
                }
            }
            // The text after the last newline is added as a line too, even when empty.
            lines.addElement(line.toString().trim());
            in.close();
        }
        catch (Exception e)
        {
        }
        return lines;
    }

    // The whole numbers after the first word of a line.
    private static int[] numbers(String line)
    {
        Vector found = new Vector();
        // Starts at the first space, so the leading word is skipped; a line with no space gives an
        // empty array.
        int i = line.indexOf(' ');
        while (i != -1 && i < line.length())
        {
            // Runs of spaces are skipped, so "platform  3 5" still yields {3, 5}.
            while (i < line.length() && line.charAt(i) == ' ')
            {
                i++;
            }
            int end = line.indexOf(' ', i);
            if (end == -1)
            {
                end = line.length();
            }
            if (end > i)
            {
                found.addElement(line.substring(i, end));
            }
            i = end;
        }
        int[] values = new int[found.size()];
        for (int k = 0; k < values.length; k++)
        {
            // A token that is not a whole number makes parseInt throw NumberFormatException, which
            // is not caught here.
            values[k] = Integer.parseInt((String) found.elementAt(k));
        }
        return values;
    }

    /**
     * Counts every map cell whose character is one of kinds; "*O" counts both stone markers
     * together.
     */
    private static int count(Vector rows, String kinds)
    {
        int n = 0;
        for (int r = 0; r < rows.size(); r++)
        {
            String row = (String) rows.elementAt(r);
            for (int c = 0; c < row.length(); c++)
            {
                if (kinds.indexOf(row.charAt(c)) != -1)
                {
                    n++;
                }
            }
        }
        return n;
    }

    // A cell of the kinds given with no ground over it: the top of what a body stands on.
    private static boolean isSurface(Vector rows, int r, int c, String kinds)
    {
        // The top row always counts as a surface. For example a '#' under a '.' is a surface,
        // while a '#' under a '=' is not.
        return kinds.indexOf(((String) rows.elementAt(r)).charAt(c)) != -1 && (r == 0 || "#=~".indexOf(((String) rows.elementAt(r - 1)).charAt(c)) == -1);
    }

    /**
     * The runs of surface cells of the kinds given, along a row: each placed in the arrays at its
     * left edge, dy pixels below the surface's top, and its width. With no arrays, only counts them.
     */
    private static int placeRuns(Vector rows, String kinds, int dy, int[] xs, int[] ys, int[] widths)
    {
        // Called twice per kind: first with null arrays to size them, then again to fill them, and
        // both calls return the same count.
        int n = 0;
        for (int r = 0; r < rows.size(); r++)
        {
            for (int c = 0; c < ((String) rows.elementAt(r)).length(); c++)
            {
                if (!isSurface(rows, r, c, kinds))
                {
                    continue;
                }
                // A run starts where the cell to the left is not a surface of the same kinds. In
                // row "..##=.." with kinds "#=~", cells 2 to 4 make one run at x 32 with width 48.
                if (c == 0 || !isSurface(rows, r, c - 1, kinds))
                {
                    if (xs != null)
                    {
                        xs[n] = c << 4;
                        ys[n] = (r << 4) + dy;
                    }
                    n++;
                }
                if (xs != null)
                {
                    // n was already raised for the run's first cell, so n - 1 is the current run;
                    // new int arrays start at zero, so the widths add up correctly.
                    widths[n - 1] += 16;
                }
            }
        }
        return n;
    }

    // The top of the first ground cell under the cell, in pixels.
    private static int groundBelow(Vector rows, int r, int c)
    {
        // Starts at the cell itself and walks down. With no ground it stops at the last row,
        // returning that row's top: a marker at row 3 over ground at row 7 gives 112.
        while (r < rows.size() - 1 && "#=~".indexOf(((String) rows.elementAt(r)).charAt(c)) == -1)
        {
            r++;
        }
        return r << 4;
    }

    /**
     * Matches only lines that start with the word and a space, so "platformX 1" is not counted.
     */
    private static int countLines(Vector lines, String word)
    {
        int n = 0;
        for (int i = 0; i < lines.size(); i++)
        {
            if (((String) lines.elementAt(i)).startsWith(word + " "))
            {
                n++;
            }
        }
        return n;
    }

    /**
     * Builds the stage from its text: the rows between "map" and "end" are the tile grid with
     * the point objects, and the lines after it place moving platforms, checkpoints and their
     * triggers (README.md has the legend). Every array is sized for what the stage holds.
     */
    private void loadLevel(Vector lines)
    {
        Vector rows = new Vector();
        // The line must be exactly "map" after trimming; the rows run until a line that is exactly
        // "end", which must follow.
        int first = lines.indexOf("map") + 1;
        for (int i = first; !"end".equals(lines.elementAt(i)); i++)
        {
            rows.addElement(lines.elementAt(i));
        }
        // The width comes from the first row, so every row is expected to be at least that long.
        tileMap = new TileMap(((String) rows.elementAt(0)).length(), rows.size());
        levelWidth = tileMap.columns << 4;
        levelHeight = tileMap.rows << 4;
        cameraMinX = 0;
        // 176 is the view width, so the camera's right edge never passes the last pixel.
        cameraMaxX = levelWidth - 1 - 176;
        scrollMode = 0;

        // Foe arrays hold exactly one slot per marker, and the placement pass below fills each of
        // them.
        int walkers = count(rows, "W");
        int gunners = count(rows, "G");
        int creepers = count(rows, "C");
        int turrets = count(rows, "T");
        Stage s = enemies;
        s.enemyX = new int[walkers];
        s.enemyY = new int[walkers];
        s.enemyFacing = new byte[walkers];
        s.enemyVelX = new int[walkers];
        s.enemyVelY = new int[walkers];
        s.enemyHealth = new int[walkers];
        s.enemyTimer = new int[walkers];
        s.enemyState = new byte[walkers];
        s.enemyPlaySound = new boolean[walkers];
        s.enemySpawnFlag = new boolean[walkers];
        s.bulletX = new int[gunners];
        s.bulletY = new int[gunners];
        s.bulletFacing = new byte[gunners];
        s.bulletVelX = new int[gunners];
        s.bulletDelay = new int[gunners];
        s.bulletHealth = new int[gunners];
        s.bulletTimer = new int[gunners];
        s.bulletState = new byte[gunners];
        s.bulletSpawnFlag = new boolean[gunners];
        s.bulletDestroyed = new boolean[gunners];
        s.projectileX = new int[creepers];
        s.projectileY = new int[creepers];
        s.projectileFacing = new byte[creepers];
        s.projectileState = new byte[creepers];
        s.projectileHealth = new int[creepers];
        s.projectileTimer = new int[creepers];
        s.projectileCooldown = new int[creepers];
        s.turretX = new int[turrets];
        s.turretY = new int[turrets];
        s.turretVelX = new int[turrets];
        s.turretVelY = new int[turrets];
        s.turretFacing = new int[turrets];
        s.turretHealth = new int[turrets];
        s.turretTimer = new int[turrets];
        s.turretFireDelay = new int[turrets];
        s.turretState = new int[turrets];
        s.turretDestroyed = new boolean[turrets];

        LevelObjects o = blocks;
        // Room for the stones placed and for two dropped by every foe that can explode.
        int stones = count(rows, "*O") + 2 * (walkers + gunners + turrets);
        o.projectileX = new int[stones];
        o.projectileY = new int[stones];
        o.projectileType = new int[stones];
        o.projectileState = new int[stones];
        o.projectileSub = new int[stones];
        o.projectileFrame = new int[stones];
        // '<' and '>' are both shooters and share one set of arrays.
        int shooters = count(rows, "<>");
        o.shooterX = new int[shooters];
        o.shooterY = new int[shooters];
        o.shooterFacing = new int[shooters];
        o.shooterTimer = new int[shooters];
        int coins = count(rows, "$");
        o.coinX = new int[coins];
        o.coinY = new int[coins];
        // Platforms, checkpoints and triggers come from the lines after "end", so they are counted
        // by line rather than by cell.
        int platforms = countLines(lines, "platform");
        o.platformX = new int[platforms];
        o.platformY = new int[platforms];
        o.platformActive = new int[platforms];
        o.platformMinX = new int[platforms];
        o.platformMaxX = new int[platforms];
        o.platformSpeed = new int[platforms];
        o.platformState = new int[platforms];
        o.platformStateTimer = new int[platforms];
        o.platformAnimFrame = new int[platforms];
        int checkpoints = countLines(lines, "checkpoint");
        o.checkpointX = new int[checkpoints];
        o.checkpointId = new int[checkpoints];
        o.checkpointMode = new int[checkpoints];
        o.checkpointScrollX = new int[checkpoints];
        // -1 means no checkpoint is active yet.
        o.activeCheckpoint = -1;
        int triggers = countLines(lines, "trigger");
        o.triggerX = new int[triggers];
        o.triggerY = new int[triggers];
        o.triggerId = new int[triggers];
        o.triggerKind = new int[triggers];
        o.triggerTimer = new int[triggers];
        int small = count(rows, "sS");
        o.smallSpriteX = new int[small];
        o.smallSpriteY = new int[small];
        o.smallSpriteFlip = new int[small];
        o.smallSpriteFrame = new int[small];
        int big = count(rows, "L");
        o.bigSpriteX = new int[big];
        o.bigSpriteY = new int[big];
        o.bigSpriteFrame = new int[big];
        int strips = count(rows, "|");
        o.blockStripX = new int[strips];
        o.blockStripY = new int[strips];
        o.blockStripHeight = new int[strips];
        o.blockStripFrame = new int[strips];
        int actors = count(rows, "ah");
        o.actorX = new int[actors];
        o.actorY = new int[actors];
        o.actorKind = new int[actors];
        o.actorFacing = new int[actors];
        o.actorParam = new int[actors];
        o.actorState = new int[actors];
        o.actorFrame = new int[actors];
        int spawns = count(rows, "v");
        o.spawnX = new int[spawns];
        o.spawnY = new int[spawns];
        o.spawnKind = new int[spawns];
        o.spawnTimer = new int[spawns];
        // Landing bodies raise dust in the air cell over every surface; boards strike sparks.
        int solids = placeRuns(rows, "#=~", -16, null, null, null);
        o.solidX = new int[solids];
        o.solidY = new int[solids];
        o.solidWidth = new int[solids];
        // The second pass fills the arrays and its count becomes solidCount.
        o.solidCount = placeRuns(rows, "#=~", -16, o.solidX, o.solidY, o.solidWidth);
        // Boards only, placed on the board row itself (dy 0) rather than in the air above it.
        int bumps = placeRuns(rows, "=", 0, null, null, null);
        o.bumpX = new int[bumps];
        o.bumpY = new int[bumps];
        o.bumpWidth = new int[bumps];
        o.bumpCount = placeRuns(rows, "=", 0, o.bumpX, o.bumpY, o.bumpWidth);

        GameData p = player;
        int grabs = count(rows, "+");
        p.grabPointX = new int[grabs];
        p.grabPointY = new int[grabs];
        int items = count(rows, "0123");
        p.itemX = new int[items];
        p.itemY = new int[items];
        p.itemType = new int[items];
        p.itemActive = new boolean[items];
        int hazards = 0;
        for (int r = 0; r < rows.size(); r++)
        {
            String row = (String) rows.elementAt(r);
            for (int c = 0; c < row.length(); c++)
            {
                if (row.charAt(c) == '~' && (c == 0 || row.charAt(c - 1) != '~'))
                {
                    hazards++;
                }
            }
        }
        p.hazardX = new int[hazards];
        p.hazardY = new int[hazards];
        p.hazardWidth = new int[hazards];
        p.hazardPhase = new int[hazards];

        // The player is placed first, since spawned foes face the player.
        for (int r = 0; r < rows.size(); r++)
        {
            // Only the first P in a row is found, and a lower row overrides a higher one, so the
            // lowest row holding a P wins.
            int c = ((String) rows.elementAt(r)).indexOf('P');
            if (c != -1)
            {
                startX = c << 4;
                // The bottom edge of the P cell: P at column 2, row 5 gives (32, 96).
                startY = (r << 4) + 16;
            }
        }
        p.posX = startX;
        p.posY = startY;

        // Reset for each stage, since B, Y or Z below can set it.
        largeFoe = false;
        for (int r = 0; r < rows.size(); r++)
        {
            String row = (String) rows.elementAt(r);
            for (int c = 0; c < row.length(); c++)
            {
                char ch = row.charAt(c);
                int x = c << 4;
                int y = r << 4;
                if (ch == '#')
                {
                    tileMap.setTile(c, r, TileMap.SOLID);
                }
                else if (ch == '=')
                {
                    tileMap.setTile(c, r, TileMap.BOARD);
                }
                else if (ch == '~')
                {
                    // Quicksand is ground that holds the player: one hazard strip per run of cells.
                    tileMap.setTile(c, r, TileMap.SOLID);
                    if (c == 0 || row.charAt(c - 1) != '~')
                    {
                        p.hazardX[p.hazardCount] = x;
                        p.hazardY[p.hazardCount] = y;
                        p.hazardCount++;
                    }
                    // Every '~' cell, the first included, widens the current run by 16.
                    p.hazardWidth[p.hazardCount - 1] += 16;
                }
                else if (ch == '+')
                {
                    // A grab point at the cell's bottom right: the top left corner of a ledge.
                    p.grabPointX[p.grabPointCount] = x + 16;
                    p.grabPointY[p.grabPointCount] = y + 16;
                    p.grabPointCount++;
                }
                else if (ch >= '0' && ch <= '3')
                {
                    // Items sit 8 pixels left of the cell, with their y at the cell's bottom; '2'
                    // at column 5, row 3 gives (72, 64) and type 2.
                    p.itemX[p.itemCount] = x - 8;
                    p.itemY[p.itemCount] = y + 16;
                    p.itemType[p.itemCount] = ch - '0';
                    p.itemActive[p.itemCount] = true;
                    p.itemCount++;
                }
                else if (ch == '*' || ch == 'O')
                {
                    // Stones are inset 4 pixels into the cell; '*' is type 0 and 'O' type 1. Their
                    // array has spare room for dropped stones, so projectileCount does not reach
                    // its length here.
                    o.projectileX[o.projectileCount] = x + 4;
                    o.projectileY[o.projectileCount] = y + 4;
                    o.projectileType[o.projectileCount] = ch == '*' ? 0 : 1;
                    o.projectileCount++;
                }
                else if (ch == '$')
                {
                    o.coinX[o.coinCount] = x;
                    o.coinY[o.coinCount] = y;
                    o.coinCount++;
                }
                else if (ch == '<' || ch == '>')
                {
                    o.shooterX[o.shooterCount] = x;
                    // Shooters stand on the cell's bottom edge; '<' faces 0 and '>' faces 1.
                    o.shooterY[o.shooterCount] = y + 16;
                    o.shooterFacing[o.shooterCount] = ch == '<' ? 0 : 1;
                    o.shooterCount++;
                }
                else if (ch == 's' || ch == 'S')
                {
                    // The post-increment gives this marker's slot and counts it in one step.
                    int i = o.smallSpriteCount++;
                    o.smallSpriteX[i] = x;
                    o.smallSpriteY[i] = y;
                    o.smallSpriteFlip[i] = ch == 'S' ? 1 : 0;
                }
                else if (ch == 'L')
                {
                    // 32 pixels high, standing on the cell's bottom.
                    int i = o.bigSpriteCount++;
                    o.bigSpriteX[i] = x;
                    o.bigSpriteY[i] = y - 16;
                }
                else if (ch == '|')
                {
                    // A block strip from the cell down to the ground.
                    int i = o.blockStripCount++;
                    o.blockStripX[i] = x;
                    o.blockStripY[i] = y;
                    // For example '|' at row 4 over ground at row 7 gives a height of 112 - 64 =
                    // 48.
                    o.blockStripHeight[i] = groundBelow(rows, r, c) - y;
                }
                else if (ch == 'a' || ch == 'h')
                {
                    // Startled, it flies off away from the player's start and drops an effect to the ground.
                    int i = o.actorCount++;
                    o.actorX[i] = x;
                    o.actorY[i] = y;
                    o.actorKind[i] = ch == 'a' ? 0 : 1;
                    o.actorFacing[i] = x > startX ? 1 : 0;
                    // The pixel top of the ground below the marker is kept in actorParam.
                    o.actorParam[i] = groundBelow(rows, r, c);
                }
                else if (ch == 'v')
                {
                    // Drops falling effects to the ground while in view.
                    int i = o.spawnCount++;
                    o.spawnX[i] = x;
                    o.spawnY[i] = y;
                    // The pixel top of the ground below the marker is kept in spawnKind.
                    o.spawnKind[i] = groundBelow(rows, r, c);
                }
                else if (ch == 'W')
                {
                    // Placed foes wait until the view reaches them.
                    s.spawnEnemy(c, r);
                    // spawnEnemy takes cell coordinates and adds one foe; the state is set to 0
                    // after the call, overriding whatever state spawnEnemy gave it.
                    s.enemyState[s.enemyCount - 1] = 0;
                }
                else if (ch == 'G')
                {
                    // The same pattern for gunners: the one just added is set to state 0.
                    s.spawnBullet(c, r);
                    s.bulletState[s.bulletCount - 1] = 0;
                }
                else if (ch == 'C')
                {
                    int i = s.projectileCount++;
                    s.projectileX[i] = x;
                    s.projectileY[i] = y;
                    // Creepers start with 30 health and a cooldown of -1.
                    s.projectileHealth[i] = 30;
                    s.projectileCooldown[i] = -1;
                }
                else if (ch == 'T')
                {
                    int i = s.turretCount++;
                    s.turretX[i] = x;
                    s.turretY[i] = y + 16;
                    // Turrets stand on the cell's bottom edge with 100 health.
                    s.turretHealth[i] = 100;
                    s.turretFireDelay[i] = -1;
                }
                else if (ch == 'B')
                {
                    // B, Y and Z each set largeFoe; their active flags are summed in
                    // checkStageEnd, so each of them must be defeated to clear the stage.
                    largeFoe = true;
                    s.bossActive = 1;
                    s.bossX = x;
                    s.bossY = y + 16;
                    s.bossHealth = 500;
                    s.bossCooldown = -1;
                }
                else if (ch == 'Y')
                {
                    largeFoe = true;
                    s.sideShipActive = 1;
                    s.sideShipX = x;
                    s.sideShipY = y + 16;
                    s.sideShipHealth = 800;
                    s.sideShipCooldown = -1;
                }
                else if (ch == 'Z')
                {
                    largeFoe = true;
                    s.mainShipActive = 1;
                    s.mainShipX = x;
                    s.mainShipY = y + 16;
                    s.mainShipHealth = 600;
                }
            }
        }

        // first + rows.size() is the "end" line, so only the lines after it are read.
        for (int i = first + rows.size() + 1; i < lines.size(); i++)
        {
            String line = (String) lines.elementAt(i);
            if (line.startsWith("platform "))
            {
                // platform column row fromColumn toColumn speed
                int[] v = numbers(line);
                int k = o.platformCount++;
                o.platformX[k] = v[0] << 4;
                o.platformY[k] = v[1] << 4;
                o.platformMinX[k] = v[2] << 4;
                o.platformMaxX[k] = v[3] << 4;
                o.platformSpeed[k] = v[4];
                o.platformActive[k] = 1;
                o.platformState[k] = 1;
            }
            else if (line.startsWith("checkpoint "))
            {
                // checkpoint column scrollColumn mode id
                int[] v = numbers(line);
                int k = o.checkpointCount++;
                o.checkpointX[k] = v[0] << 4;
                o.checkpointScrollX[k] = v[1] << 4;
                o.checkpointMode[k] = v[2];
                o.checkpointId[k] = v[3];
            }
            else if (line.startsWith("trigger "))
            {
                // trigger column row id kind delay
                int[] v = numbers(line);
                int k = o.triggerCount++;
                // Trigger positions stay as the numbers given, unlike platforms and checkpoints,
                // which are converted to pixels.
                o.triggerX[k] = v[0];
                o.triggerY[k] = v[1];
                o.triggerId[k] = v[2];
                o.triggerKind[k] = v[3];
                o.triggerTimer[k] = v[4];
            }
        }
        // Puts the camera on the start before the first draw.
        updateCamera();
    }

    /**
     * One tick: a message waits for a key; otherwise the right soft key leaves for the menu and
     * play runs the player, the foes and the level objects, then moves the camera.
     */
    public final void tick()
    {
        // 100 stands for no key.
        int key = lastKey;
        if (!active)
        {
            // Clearing lastKey first means one press closes or advances the message only once.
            if (key != 100)
            {
                lastKey = 100;
                closeMessage(key);
            }
            return;
        }
        // -7 is the right soft key.
        if (key == -7)
        {
            // The game is left running, and the menu offers Continue.
            continueAvailable = true;
            Navigator.releaseScreen((byte) 6);
            Navigator.setScreen((byte) 2);
            return;
        }
        if (effectTimer > 0)
        {
            effectTimer--;
            effectFrame++;
        }
        // Order matters: the player moves first, so the foes and objects react to its new position
        // in the same tick.
        player.handleKey(key);
        player.update();
        // The foes hold still while a lightning strike runs.
        paused = specialActive;
        enemies.update();
        blocks.update();
        updateCamera();
        // A message opened earlier in this tick, such as a death, leaves active false, and the
        // stage end is not checked until play resumes.
        if (active)
        {
            checkStageEnd();
        }
        // A key that is not held is used for one tick only.
        if (!keyHeld)
        {
            lastKey = 100;
        }
    }

    private void updateCamera()
    {
        // Centres the player in the 176-pixel view; 88 is half of it.
        int target = player.getCenterX() - 88;
        // With scrollMode set, the current cameraX becomes the floor, so the view only moves
        // right.
        int least = scrollMode != 0 ? cameraX : cameraMinX;
        if (target < least)
        {
            target = least;
        }
        if (target > cameraMaxX)
        {
            target = cameraMaxX;
        }
        cameraX = target;
        // Centres on the player's middle within the level: midY 300 in a 480-high level gives
        // min(196, 272) = 196. A level under 208 high keeps cameraY at 0.
        cameraY = max(0, min(player.getMidY() - 104, levelHeight - 208));
        // The player stays inside the view the camera allows.
        player.posX = max(cameraX, min(player.posX, cameraX + 176 - 24));
    }

    private void checkStageEnd()
    {
        // Fires once, since tutorialCount moves to 1.
        if (stageNumber == 4 && tutorialCount == 0 && cameraMinX > 0)
        {
            tutorialCount = 1;
            showMessage(dialogueArchmage, stageNumber);
        }
        else if (enemies.bossActive + enemies.sideShipActive + enemies.mainShipActive == 0
                && (largeFoe || player.getRightX() >= levelWidth - 16))
        {
            // On stage index 4 a second archmage dialogue comes first; the next check, with
            // tutorialCount at 2, clears the stage.
            if (stageNumber == 4 && tutorialCount == 1)
            {
                tutorialCount = 2;
                showMessage(dialogueArchmageEnd, stageNumber);
                return;
            }
            // The score is saved before the message, so it stays saved even if the player leaves
            // from the message.
            GameData.saveScore();
            openMessage(stageClearedText, NEXT_STAGE);
        }
    }

    /**
     * Shows the lines in order, one key press each, and play then goes on.
     */
    public final void showMessage(String[][] lines, int stage)
    {
        dialogue = lines;
        dialogueLine = 0;
        messageStage = stage;
        openMessage(null, PLAY_ON);
    }

    /**
     * A single text; closing it goes back to play.
     */
    public final void showMessage(String text, int stage)
    {
        dialogue = null;
        messageStage = stage;
        openMessage(text, PLAY_ON);
    }

    // Play waits and keys go to the message until it is closed; a key already down does not count.
    private void openMessage(String text, int after)
    {
        messageText = text;
        afterMessage = after;
        active = false;
        paused = true;
        lastKey = 100;
        keyHeld = false;
    }

    private void closeMessage(int key)
    {
        // Each key advances one line, and the box stays up while lines remain: with three lines
        // the third key closes it.
        if (dialogue != null && ++dialogueLine < dialogue.length)
        {
            return;
        }
        dialogue = null;
        active = true;
        paused = false;
        if (afterMessage == NEXT_STAGE)
        {
            // restart, which reassigns stageNumber, runs only after the check below, so
            // stageNumber still holds the stage just cleared and clearing stage index 4 ends with
            // the congratulations message instead of a reload.
            cycleStage(1);
            if (stageNumber == 4)
            {
                openMessage(congratulationsText, TO_MENU);
                return;
            }
            // setPendingState is called with 5 before the stage is rebuilt and with -1 after it.
            setPendingState(5);
            restart();
            setPendingState(-1);
        }
        else if (afterMessage == TO_MENU || afterMessage == REVIVE_OR_MENU && key == -7)
        {
            // The game is over, so the menu no longer offers Continue.
            continueAvailable = false;
            Navigator.releaseScreen((byte) 6);
            Navigator.setScreen((byte) 2);
        }
        else if (afterMessage == REVIVE_OR_MENU)
        {
            // Costs 20 pickups; onPlayerDeath offers the revive only when at least 20 are held.
            GameData.pickupCount -= 20;
            player.setHealth(100);
            // A player who fell out of the level goes back to the start with both speeds zeroed;
            // otherwise the revive happens where the player fell.
            if (player.getTopY() >= levelHeight)
            {
                player.posX = startX;
                player.posY = startY;
                player.velocityY = 0;
                player.velocityX = 0;
            }
        }
    }

    public final void onPlayerDeath()
    {
        // Only while playing, so a death reported while a message is up is ignored.
        if (active)
        {
            // With at least 20 pickups the failed message allows a revive; with fewer the
            // game-over text leads to the menu.
            openMessage(GameData.pickupCount >= 20 ? failedText : gameFailText, GameData.pickupCount >= 20 ? REVIVE_OR_MENU : TO_MENU);
        }
    }

    /**
     * Type 0 ends the key combo with a strike around x, type 1 is the strike across the screen;
     * the player waits for effectTimer to run out.
     */
    public final void spawnEffect(int type, int x, int from, int to)
    {
        effectX = x;
        effectFrom = from;
        effectTo = to;
        // type only selects the length, 16 ticks for 0 and 30 for 1; effectMode and effectFrame
        // are left as they are.
        effectTimer = type == 0 ? 16 : 30;
    }

    /**
     * Plays through the player passed in, not through the sound field.
     */
    public final void playSound(int soundIndex, GameMIDlet player)
    {
        player.playSound(soundIndex);
    }

    /**
     * Moves a box (x, top, w, h) by its speeds. Mode 0 only probes the ground, mode 1 walks on it,
     * mode 2 flies. collisionResult: 0 stopped on ground, 1 moving on ground, 2 no ground under
     * the body, 3 still in the air.
     */
    public final void moveBody(int mode, int x, int top, int w, int h, int speedX, int speedY)
    {
        resultSpeedX = speedX;
        // A vertical speed is kept only in flying mode; walking and probing report 0.
        resultSpeedY = mode == 2 ? speedY : 0;
        int step = speedX > 0 ? 1 : -1;
        // Moves speedX / 4 whole pixels, one at a time, so the box stops flush against a solid
        // tile. speedX 10 moves 2 pixels and -7 moves 1 to the left; mode 0 skips this loop.
        for (int n = absolute(speedX / 4); mode != 0 && n > 0; n--)
        {
            if (isBlockedTerrain(x + step, top, w, h))
            {
                resultSpeedX = 0;
                break;
            }
            x += step;
        }
        step = speedY > 0 ? 1 : -1;
        // Only mode 2 moves vertically: downward it stops once ground is under the box, upward
        // once a solid tile is above it.
        for (int n = absolute(speedY / 4); mode == 2 && n > 0; n--)
        {
            if (step > 0 ? isGroundSupported(x, top, w, h, top) : isBlockedAbove(x, top, w, h))
            {
                break;
            }
            top += step;
        }
        resultX = x;
        resultY = top;
        // previousTop equals the current top here, so a board the box rests on counts as ground.
        boolean ground = isGroundSupported(x, top, w, h, top);
        // A body that is rising or has nothing under it stays airborne (3); hitting a ceiling
        // while rising zeroes its vertical speed.
        if (mode == 2 && (resultSpeedY < 0 || !ground))
        {
            if (resultSpeedY < 0 && isBlockedAbove(x, top, w, h))
            {
                resultSpeedY = 0;
            }
            collisionResult = 3;
            return;
        }
        resultSpeedY = 0;
        // Walking onto an edge gives 2, so the caller can start a fall.
        collisionResult = !ground ? 2 : resultSpeedX == 0 ? 0 : 1;
    }

    public final boolean isBlockedTerrain(int x, int y, int w, int h)
    {
        // Covers every tile the box touches, edges included: x 30 with w 4 checks columns 1 and 2.
        // Only solid tiles block, so boards never stop sideways movement.
        for (int row = y >> 4; row <= (y + h - 1) >> 4; row++)
        {
            for (int column = x >> 4; column <= (x + w - 1) >> 4; column++)
            {
                if (tileMap.tileAt(column, row) == TileMap.SOLID)
                {
                    return true;
                }
            }
        }
        return false;
    }

    // Moving platforms are the objects that stand in a walker's way.
    public final boolean isBlockedObject(int x, int y, int w, int h)
    {
        for (int i = 0; i < blocks.platformCount; i++)
        {
            // Platforms are 64 by 16 pixels here, as in isGroundSupported.
            if (rectsOverlap(x, y, w, h, blocks.platformX[i], blocks.platformY[i], 64, 16))
            {
                return true;
            }
        }
        return false;
    }

    public final boolean isBlockedAbove(int x, int y, int w, int h)
    {
        // Checks the one-pixel row just above the box.
        return isBlockedTerrain(x, y - 1, w, 1);
    }

    public final boolean isBlockedLeft(int x, int y, int w, int h)
    {
        // Checks the one-pixel column just left of the box.
        return isBlockedTerrain(x - 1, y, 1, h);
    }

    public final boolean isBlockedRight(int x, int y, int w, int h)
    {
        // Checks the one-pixel column just right of the box.
        return isBlockedTerrain(x + w, y, 1, h);
    }

    /**
     * Ground in the pixel row under the box: solid tiles always, boards and moving platforms only
     * for a body whose bottom, with its top at previousTop, was not below their top.
     */
    public final boolean isGroundSupported(int x, int y, int w, int h, int previousTop)
    {
        // below is the first pixel row under the box, and bottom is where that row was before the
        // move.
        int below = y + h;
        int bottom = previousTop + h;
        for (int column = x >> 4; column <= (x + w - 1) >> 4; column++)
        {
            byte tile = tileMap.tileAt(column, below >> 4);
            // A board holds only a body that was not already below its top. With h 32 and y 80,
            // below is 112 (row 7); previousTop 80 gives bottom 112 <= 112, so the body lands,
            // while previousTop 100 gives 132, so a body rising from below passes through.
            if (tile == TileMap.SOLID || tile == TileMap.BOARD && bottom <= (below >> 4) << 4)
            {
                return true;
            }
        }
        for (int i = 0; i < blocks.platformCount; i++)
        {
            // Platforms follow the same rule as boards, against the platform's own top.
            if (bottom <= blocks.platformY[i] && rectsOverlap(x, below, w, 1, blocks.platformX[i], blocks.platformY[i], 64, 16))
            {
                return true;
            }
        }
        return false;
    }

    // Boxes that share a pixel, or the second standing on the first's top edge: a moving platform
    // carries the body that stands on it so.
    public final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 <= y2 + h2 && y2 < y1 + h1;
    }

    public final boolean pointInRect(int px, int py, int x, int y, int w, int h)
    {
        // Half-open on both axes: the right and bottom edges are outside.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    public final boolean isOnScreen(int x, int y, int w, int h)
    {
        // Built on rectsOverlap, so a box starting on the row just under the view still counts as
        // on screen.
        return rectsOverlap(x, y, w, h, cameraX, cameraY, 176, 208);
    }

    // A step of between a quarter and a half of n, with the sign of n.
    public final int randomStep(int n)
    {
        int quarter = n / 4;
        // For negative n the random part is negated as well: n = -10 gives -2 minus
        // randomIndex(2).
        return quarter + (n < 0 ? -randomIndex(-quarter) : randomIndex(quarter));
    }

    public final void draw(Graphics g)
    {
        // Drawn back to front: the background, big sprites, tiles, small sprites, hazards,
        // objects, foes, the player, the shots and sparks, the lightning, the HUD, the message and
        // the soft keys.
        g.setClip(0, 0, 176, 208);
        g.setColor(0x203048);
        g.fillRect(0, 0, 176, 208);
        blocks.drawBigSprites(g);
        // Only the tiles the view touches are drawn; each is shifted 8 pixels down on screen.
        for (int row = cameraY >> 4; row <= (cameraY + 207) >> 4; row++)
        {
            for (int column = cameraX >> 4; column <= (cameraX + 175) >> 4; column++)
            {
                byte tile = tileMap.tileAt(column, row);
                // Every tile that is neither empty nor solid is drawn with the platform image.
                Image image = tile == TileMap.SOLID ? groundImage : platformImage;
                if (tile != TileMap.EMPTY)
                {
                    drawClippedSprite(g, image, (column << 4) - cameraX, (row << 4) - cameraY + 8, 16, 16, 0, 0);
                }
            }
        }
        blocks.drawSmallSprites(g);
        player.renderHazards(g);
        blocks.draw(g);
        enemies.render(g);
        player.render(g);
        blocks.drawProjectiles(g);
        blocks.drawBullets(g);
        blocks.drawSparks(g);
        enemies.drawSparks(g);
        if (effectTimer > 0)
        {
            // The strike across the screen flashes it white every effectStep frames.
            if (effectMode == 1 && effectFrame % effectStep == 0)
            {
                g.setClip(0, 0, 176, 208);
                g.setColor(0xffffff);
                g.fillRect(0, 0, 176, 208);
            }
            // Even frames strike at effectX; odd frames use effectFrom plus randomIndex of the
            // range.
            int x = effectFrame % 2 == 0 ? effectX : effectFrom + randomIndex(effectTo - effectFrom);
            // A 32-pixel-wide strip, centred on x and as tall as the screen, taken from one of
            // three frames.
            drawClippedSprite(g, lightningImage, x - 16 - cameraX, 0, 32, 208, effectFrame % 3 * 32, 0);
        }
        player.renderHud(g);
        player.renderScore(g);
        enemies.drawBossHealthBar(g);
        if (!active)
        {
            drawMessage(g);
        }
        // In play the right soft key leaves for the menu; after a death the left one revives.
        boolean revive = !active && afterMessage == REVIVE_OR_MENU;
        Navigator.instance.drawSoftKeys(g, revive ? 0 : 4, active || revive ? 1 : 4);
    }

    // The dialog box above the soft keys, sized for its text, with the speaker's portrait.
    private void drawMessage(Graphics g)
    {
        String text = messageText;
        Image portrait = null;
        if (dialogue != null)
        {
            // The speaker tag is entry 0 and the text entry 1 of the current line.
            text = dialogue[dialogueLine][1];
            portrait = "p".equals(dialogue[dialogueLine][0]) ? heroinePortraitImage : messageStage == 0 ? elderPortraitImage : archmagePortraitImage;
        }
        // With a portrait, drawn 32 pixels wide at x 8, the text starts at 44, otherwise at 10;
        // lines may run to x 166.
        int left = portrait == null ? 10 : 44;
        Vector lines = wrap(text, 166 - left);
        int lineHeight = smallFont.getHeight() + 2;
        int top = 186 - lines.size() * lineHeight - 12;
        g.setClip(0, 0, 176, 208);
        g.setColor(0x101828);
        g.fillRect(4, top, 168, 186 - top);
        // A tile border on all four sides of the box.
        drawTilesHorizontal(g, 4, 172, top);
        drawTilesHorizontal(g, 4, 172, 182);
        drawTilesVertical(g, 4, top, 186);
        drawTilesVertical(g, 168, top, 186);
        if (portrait != null)
        {
            drawClippedSprite(g, portrait, 8, top + 6, 32, 32, 0, 0);
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(0xffffff);
        g.setFont(smallFont);
        for (int i = 0; i < lines.size(); i++)
        {
            g.drawString((String) lines.elementAt(i), left, top + 6 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Breaks the text at '~' and wherever the next word would pass the width.
    private static Vector wrap(String text, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        int lastSpace = -1;
        // i runs to text.length() so that the last line is added.
        for (int i = 0; i <= text.length(); i++)
        {
            if (i == text.length() || text.charAt(i) == '~')
            {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lastSpace = -1;
            }
            else if (smallFont.substringWidth(text, start, i + 1 - start) > width)
            {
                int end = lastSpace > start ? lastSpace : i;
                lines.addElement(text.substring(start, end));
                // After a break at a space the next line starts past it; after a cut it starts at
                // i itself.
                start = lastSpace > start ? end + 1 : end;
                lastSpace = -1;
            }
            else if (text.charAt(i) == ' ')
            {
                lastSpace = i;
            }
        }
        return lines;
    }

    public final void drawDigit(Graphics g, int digit, int x, int y)
    {
        // The default is the outlined form.
        drawDigit(g, digit, x, y, true);
    }

    // Draws the digit centred on x; outlined digits stay readable over the stage.
    public final void drawDigit(Graphics g, int digit, int x, int y, boolean outlined)
    {
        String text = String.valueOf(digit);
        g.setClip(0, 0, 176, 208);
        g.setFont(smallFont);
        if (outlined)
        {
            g.setColor(0);
            // A black copy one pixel down and to the right sits under the white digit.
            g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0xffffff);
        g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    // Skid and landing dust: the first two cells of the level's puff strip, bottom at y.
    public final void drawDust(Graphics g, int type, int x, int y, boolean mirrored)
    {
        int w = LevelObjects.puffWidth[type];
        int h = LevelObjects.puffHeight[type];
        // type indexes the puff tables; x is the puff's centre and y its bottom.
        drawSprite(g, imgPuff, x - w / 2, y - h, w, h, LevelObjects.puffSrcX[type], LevelObjects.puffSrcY[type], mirrored);
    }
}
