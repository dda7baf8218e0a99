/*
 * Runs a snake game on a 17 by 17 grid stored as one static array of tile numbers. The same class
 * also draws the menu background and a gallery of unlockable pictures. updateBoard advances the
 * snake one cell per step along a circular path buffer and handles walls, the item, power-ups,
 * bonus rounds and the wall sweep after a finished level, then raises dirty flags. paintGame
 * consumes those flags, draws the changed cells through the sprite layer and sets redraw so the
 * next step may run; handleKey sets the direction, ends intros, advances levels and matches key
 * sequences. loadResources and setupLevel must run before play, and resume reloads what
 * paintBackground and finishGame release.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Everything except loadResources and countLevelImages is static, so the one instance built by the
 * constructor mainly supplies the host, the screen size, the random source and the resource probe.
 */
public final class GameBoard {
    private static SnakeGame host = null;
    private static KeyMap keyInput;
    private static HighScores scores;
    private static DisplayHelper displayHelper;
    private static TextResources strings;
    private static MusicPlayer music;
    private static GameUtil loader;
    private static Random random = null;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Step delay that this class rewrites on every state change: 100 during intros, menus and game
     * over, 90 or 80 during the end-of-level sweep, and speedBase plus speedDelta once play
     * starts. Power-ups 4 and 5 add speedDelta at once, and the effect's expiry subtracts it
     * again.
     */
    public static int tickDelay = 100;
    /**
     * Passed to host.setProgress when loading starts; loadResources reports 100 when it ends.
     */
    public static int progressTotal = 70;
    public static int extraSounds = 2;
    private static int boardX;
    private static int boardY;
    private static SpriteLayer board;
    private static int pulseIndex;
    /**
     * One tile number per cell, row-major with 17 cells per row, so a cell is row * 17 + column.
     * Values up to 29 block the head: snake pieces 1 to 28 and walls 29. 30 marks swept or cut-off
     * cells, 31 to 36 are power-ups and 40 is the item. bodyBase plus cell shows the plain board
     * and spriteBase plus cell the level picture. randomFreeCell treats only values above 40 as
     * free.
     */
    private static short[] cellState = new short[289];
    /**
     * Circular buffer of the snake's cells. The head slot pathHead moves one slot down per step,
     * and tailIndex follows it down unless growth is pending. The body therefore runs upward from
     * pathHead to tailIndex with wrap-around, and 289 slots are enough for every cell of the grid.
     */
    private static short[] snakePath = new short[289];
    private static short pathHead;
    /**
     * Scratch slot: the slot behind the old head while the head moves, or the slot next to the
     * tail while the tail tile is chosen.
     */
    private static short nextIndex;
    private static short tailIndex;
    /**
     * Cell the head just left; the next paint gives it targetTile. -1 means no such cell, as after
     * the first step of a fresh snake.
     */
    private static short targetCell;
    private static short targetTile;
    /**
     * 0 left, 1 right, 2 up, 3 down, matching the cell offsets -1, +1, -17 and +17 used in
     * updateBoard.
     */
    private static byte direction;
    /**
     * Each step with a positive value decrements it instead of moving the tail, so the snake gains
     * one cell per unit.
     */
    private static short pendingGrowth;
    private static byte endlessMode;
    private static int speedIndex;
    private static int speedBase;
    /**
     * Step gate: paintGame sets it after painting, and updateBoard runs a step only when it is 1
     * and then clears it. Steps and paints therefore alternate, and updateBoard relies on this
     * because the new head cell gets its tile only in paint. The intro overlay clears it again to
     * hold the snake.
     */
    private static byte redraw;
    /**
     * Allows one accepted direction change per step; set after each step or full paint and cleared
     * when handleKey takes a direction.
     */
    private static byte inputReady;
    private static byte scoreDirty;
    private static byte pointsDirty;
    private static Image pieceImage;
    private static Image offscreen;
    private static short headTile;
    private static short tailTile;
    /**
     * While 1, the tail cell holds an animated tile that paintGame steps each frame; it is cleared
     * when the tail first moves.
     */
    private static byte tailActive;
    /**
     * 1 for a freshly placed snake that has not yet moved. Any direction is then accepted,
     * including a reversal, and the first step leaves the start cell behind as the animated tail
     * instead of a body piece.
     */
    private static byte hasPending;
    /**
     * Set when the head enters the bonus entrance. The head then stays put while the tail keeps
     * draining, and the bonus round starts once the tail reaches the cell the head came from.
     */
    private static byte headLocked;
    private static byte gameOver;
    private static byte levelIntro;
    private static byte boardDirty;
    /**
     * Makes the next paintGame take the full-repaint path and return true; set whenever a level,
     * bonus round or intro starts or ends.
     */
    private static byte resetFlag;
    private static byte animPending;
    private static byte fullRedraw;
    private static short initialGrowth;
    private static byte growthInterval;
    private static short wiggleStep;
    private static short tailWiggleStep;
    private static int titleSoundId;
    private static Image boardImage;
    private static Image backgroundImage;
    private static int levelImageCount;
    /**
     * Tile offsets on the sprite layer: setupLevel and resume register the level picture at
     * spriteBase and the board copy at bodyBase. Cell values spriteBase plus cell and bodyBase
     * plus cell pair each cell with those images.
     */
    private static short spriteBase;
    private static short bodyBase;
    private static short itemCell;
    private static short progress;
    private static short savedProgress;
    private static short goal;
    /**
     * Smallest free-cell count over patterns 1 to 13, worked out in loadResources; nextLevel uses
     * it to cap the goal.
     */
    private static short maxCells;
    private static int points;
    /**
     * Points added per item: normally stepBonus, changed while a power-up effect runs.
     */
    private static byte pointStep;
    private static byte stepBonus;
    private static byte patternIndex;
    private static short level;
    private static int bgIndex;
    /**
     * 1 when no level picture is held, so nextLevel skips removing one. It starts at 1, and
     * finishGame sets it again after dropping the images.
     */
    private static byte skipLoad = 1;
    private static short[] wallCells;
    private static TextRenderer text;
    private static byte finished;
    private static Image menuImage;
    /**
     * 0 while the wall sweep after a finished level runs; 1 once the whole picture is shown and
     * the level waits for Fire.
     */
    private static byte endPhase;
    /**
     * Wall slot being swept. It starts at -1 after the last item and at 0 after power-up 0; see
     * updateBoard.
     */
    private static short sweepIndex;
    private static int headerHeight;
    private static byte powerupActive;
    private static byte powerupKind;
    private static byte effectKind;
    private static byte bonusRound;
    private static byte controlsReversed;
    private static int headerOffset;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static byte shiftPending;
    private static byte shiftCount;
    private static int fontHeight;
    private static byte effectActive;
    private static short effectDuration;
    /**
     * Both timers count steps, not time. powerupTimer counts down from 34 while a power-up waits
     * on the board, and effectTimer counts up while an effect runs until it passes effectDuration.
     */
    private static long powerupTimer;
    private static long effectTimer;
    private static int gameOverWidth;
    private static int currentTextWidth;
    private static int randomRoll;
    private static int speedDelta;
    private static short powerupCell;
    private static int unlockedCount;
    private static int selectedPicture = 0;
    private static int boomSoundId;
    private static byte blinkPhase;
    private static long lastActivity;
    /**
     * Sixteen grays rising to white and falling back. Overlay text steps one entry per paint, and
     * the gallery uses the first entries for frame rings and arrows and the array length of 16 as
     * a size in pixels.
     */
    private static int[] pulseColors = {
        0x202020, 0x404040, 0x606060, 0x808080,
        0xA0A0A0, 0xC0C0C0, 0xE0E0E0, 0xF0F0F0,
        0xFFFFFF, 0xF0F0F0, 0xE0E0E0, 0xC0C0C0,
        0xA0A0A0, 0x808080, 0x606060, 0x404040};
    private static String statusText;
    private static String levelLabel;
    private static String bonusLabel;
    private static String gameOverText;
    private static String readyText;
    private static byte tailWiggleUp;
    private static byte wiggleUp;
    /**
     * The last six key codes, oldest first, stored as bytes; handleKey shifts in each key and
     * compares the end of this array with each entry of cheatSequences.
     */
    private static byte[] keyHistory = new byte[6];
    /**
     * Key sequences matched against the end of keyHistory. The first completes the current level
     * and the second unlocks every picture; either one sets cheatTriggered, which makes finishGame
     * report a score of 0.
     */
    private static final byte[][] cheatSequences = new byte[][] {{55, 56, 51, 51, 51}, {54, 50, 51, 51, 53, 55}};
    private static byte cheatTriggered;
    private static Image levelImage = null;
    private static Image placeholderImage = null;
    /**
     * Set once the gallery is drawn, so later calls draw nothing until a first paint or a gallery
     * key clears it.
     */
    private static byte galleryPainted = 0;

    /**
     * Stores the host and screen size in static fields and seeds the shared Random from the clock.
     * loadResources must follow before any game method runs.
     */
    public GameBoard(SnakeGame game, int width, int height) {
        host = game;
        screenWidth = width;
        screenHeight = height;
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Fills the shared score table with ten default entries from 250 down to 25 in steps of 25 and
     * then saves it.
     */
    public static void initHighScores() {
        scores = SnakeGame.scoreTable;
        scores.add("Mona", 250);
        scores.add("Sarah", 225);
        scores.add("Tanja", 200);
        scores.add("Mandy", 175);
        scores.add("Sandy", 150);
        scores.add("Lucy", 125);
        scores.add("Anne", 100);
        scores.add("Tina", 75);
        scores.add("Conny", 50);
        scores.add("Nicky", 25);
        scores.save();
    }

    /**
     * Takes the shared helpers from the host, sizes the header from the text renderer, builds the
     * sprite layer, counts the level pictures and picks a start picture. It also measures the wall
     * patterns and loads both sounds, reporting progress to the host before and after.
     */
    public final void loadResources() {
        displayHelper = SnakeGame.displayHelper;
        scores = SnakeGame.scoreTable;
        music = SnakeGame.soundPlayer;
        strings = SnakeGame.textTable;
        keyInput = SnakeGame.keyInput;
        loader = SnakeGame.utils;
        host.setProgress(progressTotal);
        text = new TextRenderer();
        // The header fits the text with one spare pixel above and below, and headerOffset centres
        // the 8-pixel icons; a font height of 12 gives a 14-pixel header and an offset of 2.
        if (text.height > 8) {
            headerHeight = text.height + 2;
            headerOffset = (text.height - 8) / 2;
        } else {
            headerHeight = 10;
            // Small fonts keep a 10-pixel header and set spaceWidth to 800 divided by the font
            // height, which is 100 for a height of 8.
            text.spaceWidth = 800 / text.height;
        }
        board = new SpriteLayer(8, 8, 3, 618, 0);
        bodyBase = 41;
        spriteBase = 330;
        levelImageCount = countLevelImages();
        // Java's remainder can be negative, so its absolute value gives 0 to levelImageCount minus
        // 1. With no pictures the remainder by zero throws ArithmeticException.
        bgIndex = random.nextInt() % levelImageCount;
        if (bgIndex < 0) {
            bgIndex = -bgIndex;
        }
        maxCells = 289;
        // Loads patterns 1 to 13 only to measure them; maxCells ends as the smallest value of 289
        // minus walls minus 2. The walls this writes into cellState are overwritten when a level
        // starts.
        for (int i = 1; i < 14; i++) {
            loadPattern(i);
            if (289 - wallCells.length - 2 < maxCells) {
                maxCells = (short) (289 - wallCells.length - 2);
            }
        }
        wallCells = null;
        titleSoundId = music.load("/ti.mid");
        boomSoundId = music.load("/boom.wav");
        unlockedCount = 0;
        // Counts the set bits of the saved picture mask below levelImageCount; the gallery starts
        // on the highest unlocked picture.
        for (int i = 0; i < levelImageCount; i++) {
            if ((SnakeGame.unlockedPictures & (1 << i)) != 0) {
                unlockedCount++;
                selectedPicture = i;
            }
        }
        host.setProgress(100);
    }

    /**
     * Starts a new game in mode 0 to 7. It reloads the texts and the board image, sets the
     * difficulty, resets score and level, and builds the first level through nextLevel. It then
     * registers the images on the layer and positions the board on screen.
     */
    public static void setupLevel(int mode) {
        levelLabel = null;
        bonusLabel = null;
        gameOverText = null;
        readyText = null;
        menuImage = null;
        // The old strings and menu image are dropped before the collection so their memory can be
        // reused for the new loads.
        collectGarbage();
        levelLabel = TextResources.getText("game_level");
        bonusLabel = TextResources.getText("game_bonuslevel");
        gameOverText = TextResources.getText("game_gameover");
        readyText = TextResources.getText("game_getready");
        fontHeight = font.getHeight();
        gameOverWidth = font.stringWidth(gameOverText);
        boardImage = GameUtil.loadImage("/b");
        // Modes 0 to 3 are levels with walls and goals: a lower speedBase gives a shorter step
        // delay in play, and stepBonus, goal and initialGrowth rise with difficulty. Modes 4 to 7
        // are endless on a bordered board. They leave speedIndex, goal and growthInterval at
        // earlier values, which only the level path reads. nextLevel increments patternIndex,
        // turning 0 into pattern 1.
        switch (mode) {
            case 0:
                endlessMode = 0;
                speedIndex = 0;
                speedBase = 570;
                stepBonus = 1;
                goal = 16;
                initialGrowth = 2;
                growthInterval = 4;
                patternIndex = 0;
                break;
            case 1:
                endlessMode = 0;
                speedIndex = 1;
                speedBase = 280;
                stepBonus = 2;
                goal = 18;
                initialGrowth = 3;
                growthInterval = 3;
                patternIndex = 0;
                break;
            case 2:
                endlessMode = 0;
                speedIndex = 2;
                speedBase = 140;
                stepBonus = 4;
                goal = 20;
                initialGrowth = 4;
                growthInterval = 2;
                patternIndex = 0;
                break;
            case 3:
                endlessMode = 0;
                speedIndex = 3;
                speedBase = 77;
                stepBonus = 7;
                goal = 22;
                initialGrowth = 5;
                growthInterval = 1;
                patternIndex = 0;
                break;
            case 4:
                endlessMode = 1;
                speedBase = 570;
                initialGrowth = 2;
                stepBonus = 1;
                patternIndex = -1;
                break;
            case 5:
                endlessMode = 1;
                speedBase = 280;
                initialGrowth = 3;
                stepBonus = 2;
                patternIndex = -1;
                break;
            case 6:
                endlessMode = 1;
                speedBase = 140;
                initialGrowth = 4;
                stepBonus = 4;
                patternIndex = -1;
                break;
            case 7:
                endlessMode = 1;
                speedBase = 77;
                initialGrowth = 5;
                stepBonus = 7;
                patternIndex = -1;
                break;
        }
        points = 0;
        progress = 0;
        level = 0;
        // 17 cells of 8 pixels make 136. Drawing the board image at -3,-3 copies its inside
        // without the 3-pixel frame, matching the layer bounds set below.
        offscreen = Image.createImage(136, 136);
        Graphics g = offscreen.getGraphics();
        g.drawImage(boardImage, -3, -3, 0);
        // nextLevel needs the texts and font width set above and registers the level picture
        // itself, so it can run before the piece images are loaded.
        nextLevel();
        pieceImage = GameUtil.loadImage("/p");
        board.setImage(1, pieceImage);
        board.setImage(bodyBase, offscreen);
        board.setGrid(cellState, 17, 17);
        // Centres the board image with the header above it; on screens shorter than both, boardY
        // is clamped to 0 and the bottom is cut off.
        boardX = (screenWidth - boardImage.getWidth()) / 2;
        boardY = (screenHeight - boardImage.getHeight() - headerHeight) / 2;
        if (boardY < 0) {
            boardY = 0;
        }
        board.setBounds(boardX + 3, boardY + 3 + headerHeight, 136, 136);
        cheatTriggered = 0;
        gameOver = 0;
        KeyMap.keyState = 0;
    }

    /**
     * Resets the delay to 100 and stops all sound; a null check covers a suspend before
     * loadResources has run.
     */
    public static void suspend() {
        tickDelay = 100;
        if (music != null) {
            music.stopAll();
        }
    }

    /**
     * Rebuilds what paintBackground and finishGame drop: texts, the board copy, the level picture
     * and the pieces. It re-registers them under the same tile offsets, so cellState stays valid.
     * An unfinished, running game comes back in intro state and waits for a key.
     */
    public static void resume() {
        if (gameOver == 0 && finished == 0) {
            levelIntro = 1;
        }
        tickDelay = 100;
        SnakeGame.startRandomTransition();
        inputReady = 0;
        levelLabel = null;
        bonusLabel = null;
        gameOverText = null;
        readyText = null;
        statusText = null;
        menuImage = null;
        collectGarbage();
        levelLabel = TextResources.getText("game_level");
        bonusLabel = TextResources.getText("game_bonuslevel");
        gameOverText = TextResources.getText("game_gameover");
        readyText = TextResources.getText("game_getready");
        fontHeight = font.getHeight();
        gameOverWidth = font.stringWidth(gameOverText);
        // The intro text matches the current state: the bonus label, the level number in level
        // modes, or the ready text in endless mode.
        if (bonusRound == 1) {
            statusText = bonusLabel;
        } else if (endlessMode == 0) {
            statusText = levelLabel + " " + level;
        } else {
            statusText = readyText;
        }
        currentTextWidth = font.stringWidth(statusText);
        boardImage = GameUtil.loadImage("/b");
        offscreen = Image.createImage(136, 136);
        Graphics g = offscreen.getGraphics();
        g.drawImage(boardImage, -3, -3, 0);
        backgroundImage = GameUtil.loadImage("/g" + Integer.toString(bgIndex));
        pieceImage = GameUtil.loadImage("/p");
        board.setImage(1, pieceImage);
        board.setImage(bodyBase, offscreen);
        board.setImage(spriteBase, backgroundImage);
        if (finished == 0) {
            music.play(titleSoundId, 0);
        }
        // Resetting lastActivity keeps paintGame from treating the pause as idle time and stopping
        // the music that just started.
        lastActivity = System.currentTimeMillis();
        KeyMap.keyState = 0;
    }

    /**
     * Runs System.gc and then sleeps 50 ms; an interrupted sleep is ignored. Callers drop their
     * references first so the collection can free them.
     */
    private static void collectGarbage() {
        System.gc();
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }
    }

    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * With needUpdate true, removes the game images from the layer and memory, collecting garbage
     * only if something was freed. It then loads the menu image once and draws it centred on the
     * whole screen. With false it draws nothing; the result is 0 in every case.
     */
    public static int paintBackground(Graphics g, boolean needUpdate) {
        if (needUpdate) {
            boolean needGC = false;
            if (boardImage != null) {
                boardImage = null;
                needGC = true;
            }
            if (offscreen != null) {
                board.removeImage(offscreen);
                offscreen = null;
                needGC = true;
            }
            if (backgroundImage != null) {
                board.removeImage(backgroundImage);
                backgroundImage = null;
                needGC = true;
            }
            if (pieceImage != null) {
                board.removeImage(pieceImage);
                pieceImage = null;
                needGC = true;
            }
            if (needGC) {
                collectGarbage();
            }
            if (menuImage == null) {
                menuImage = GameUtil.loadImage("/m");
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(menuImage, (screenWidth - menuImage.getWidth()) / 2,
                    (screenHeight - menuImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        return 0;
    }

    /**
     * Runs one step. While finished it drives the wall sweep. Otherwise it runs only when redraw
     * is 1 and the game is not over: it moves the head one cell with wrap-around, ends the game or
     * bonus round on a blocking cell, and moves or holds the tail. It then applies power-ups and
     * the item and raises the flags that paintGame consumes.
     */
    public static void updateBoard() {
        if (finished == 1) {
            if (endPhase == 0) {
                // Each tick restores the previous wall to its picture value, marks the next with
                // 30 and adds stepBonus. For 9 walls from -1: ticks 1 to 9 mark walls 0 to 8 for 9
                // times stepBonus, tick 10 restores wall 8, and tick 11 reveals the board.
                if (sweepIndex >= 0 && sweepIndex < wallCells.length) {
                    cellState[wallCells[sweepIndex]] =
                        (short) (spriteBase + wallCells[sweepIndex]);
                }
                sweepIndex++;
                if (sweepIndex < wallCells.length) {
                    cellState[wallCells[sweepIndex]] = 30;
                    points += stepBonus;
                    pointsDirty = 1;
                }
                if (sweepIndex <= wallCells.length) {
                    boardDirty = 1;
                    return;
                }
                // Pauses 200 ms after the last wall before showing the whole picture.
                try {
                    Thread.sleep(200L);
                } catch (Exception e) {
                }
                int i = 0;
                while (i < 289) {
                    cellState[i] = (short) (spriteBase + i);
                    i++;
                }
                // powerupKind -1 and tailActive 0 stop paintGame's two cell animations, which
                // would otherwise keep changing revealed cells.
                powerupKind = -1;
                tailActive = 0;
                endPhase = 1;
                fullRedraw = 1;
                return;
            }
        } else if (redraw == 1 && gameOver == 0) {
            if (headLocked == 0) {
                // nextIndex keeps the slot of the cell behind the old head; the new head goes one
                // slot down, wrapping from 0 to 288.
                nextIndex = (short) (pathHead + 1);
                if (nextIndex >= snakePath.length) {
                    nextIndex = 0;
                }
                targetCell = snakePath[pathHead];
                pathHead--;
                if (pathHead < 0) {
                    pathHead = (short) (snakePath.length - 1);
                }
                // Moving right, the last column wraps to the first column of the same row: cell 16
                // goes to 0 and cell 33 to 17.
                if (direction == 1) {
                    if ((targetCell + 1) % 17 == 0) {
                        snakePath[pathHead] = (short) ((targetCell + 1) - 17);
                    } else {
                        snakePath[pathHead] = (short) (targetCell + 1);
                    }
                    // A value up to 29 blocks the head, but the current tail cell is exempt from
                    // the test.
                    if (cellState[snakePath[pathHead]] <= 29 &&
                            snakePath[pathHead] != snakePath[tailIndex]) {
                        // In a bonus round a crash returns to the level instead of ending the
                        // game.
                        if (bonusRound == 1) {
                            endBonusRound();
                            return;
                        }
                        // Moves the head slot back so pathHead again names the cell the head
                        // stopped on. targetTile takes that cell's current tile, so a full repaint
                        // draws it unchanged.
                        pathHead++;
                        if (pathHead >= snakePath.length) {
                            pathHead = 0;
                        }
                        gameOver = 1;
                        tickDelay = 100;
                        DisplayHelper.vibrate(750);
                        targetTile = cellState[targetCell];
                        return;
                    }
                    // First move of a fresh snake: the start cell becomes the animated tail (17 to
                    // 20 for right), and targetCell -1 means no body piece is drawn.
                    if (hasPending == 1) {
                        hasPending = 0;
                        targetCell = -1;
                        cellState[snakePath[tailIndex]] =
                            (short) (17 + tailWiggleStep);
                    } else {
                        // The cell just left gets its picture value now, and paintGame paints that
                        // value before drawing targetTile over it.
                        cellState[targetCell] =
                            (short) (spriteBase + targetCell);
                        // The piece depends on where the cell behind lies. A difference of 17
                        // means above and 272 means above across the vertical wrap: left cell 22
                        // with 5 behind gives tile 3. Neither above nor below gives the straight
                        // piece 5.
                        if (targetCell - snakePath[nextIndex] == 17 ||
                                snakePath[nextIndex] - targetCell == 272) {
                            targetTile = 3;
                        } else if (snakePath[nextIndex] - targetCell == 17 ||
                                targetCell - snakePath[nextIndex] == 272) {
                            targetTile = 1;
                        } else {
                            targetTile = 5;
                        }
                    }
                    // Horizontal moves use head tile 8, vertical moves 7.
                    headTile = 8;
                } else if (direction == 0) {
                    // Moving left, the first column wraps to the last column of the same row: cell
                    // 17 goes to 33.
                    if (targetCell % 17 == 0) {
                        snakePath[pathHead] = (short) ((targetCell + 17) - 1);
                    } else {
                        snakePath[pathHead] = (short) (targetCell - 1);
                    }
                    if (cellState[snakePath[pathHead]] <= 29 &&
                            snakePath[pathHead] != snakePath[tailIndex]) {
                        if (bonusRound == 1) {
                            endBonusRound();
                            return;
                        }
                        pathHead++;
                        if (pathHead >= snakePath.length) {
                            pathHead = 0;
                        }
                        gameOver = 1;
                        tickDelay = 100;
                        DisplayHelper.vibrate(750);
                        targetTile = cellState[targetCell];
                        return;
                    }
                    if (hasPending == 1) {
                        hasPending = 0;
                        targetCell = -1;
                        cellState[snakePath[tailIndex]] =
                            (short) (13 + tailWiggleStep);
                    } else {
                        cellState[targetCell] =
                            (short) (spriteBase + targetCell);
                        if (targetCell - snakePath[nextIndex] == 17 ||
                                snakePath[nextIndex] - targetCell == 272) {
                            targetTile = 4;
                        } else if (snakePath[nextIndex] - targetCell == 17 ||
                                targetCell - snakePath[nextIndex] == 272) {
                            targetTile = 2;
                        } else {
                            targetTile = 5;
                        }
                    }
                    headTile = 8;
                } else if (direction == 3) {
                    // Moving down, the bottom row wraps to the top row: cell 280 goes to 8.
                    if (targetCell >= 272) {
                        snakePath[pathHead] = (short) (targetCell % 17);
                    } else {
                        snakePath[pathHead] = (short) (targetCell + 17);
                    }
                    if (cellState[snakePath[pathHead]] <= 29 &&
                            snakePath[pathHead] != snakePath[tailIndex]) {
                        if (bonusRound == 1) {
                            endBonusRound();
                            return;
                        }
                        pathHead++;
                        if (pathHead >= snakePath.length) {
                            pathHead = 0;
                        }
                        gameOver = 1;
                        tickDelay = 100;
                        DisplayHelper.vibrate(750);
                        targetTile = cellState[targetCell];
                        return;
                    }
                    if (hasPending == 1) {
                        hasPending = 0;
                        targetCell = -1;
                        cellState[snakePath[tailIndex]] =
                            (short) (21 + tailWiggleStep);
                    } else {
                        cellState[targetCell] =
                            (short) (spriteBase + targetCell);
                        // For vertical moves the cell behind is left or right. A difference of 1
                        // means adjacent, and 16 means adjacent across the horizontal wrap: left
                        // cell 50 with 34 behind gives tile 1.
                        if (snakePath[nextIndex] - targetCell == 1 ||
                                targetCell - snakePath[nextIndex] == 16) {
                            targetTile = 1;
                        } else if (targetCell - snakePath[nextIndex] == 1 ||
                                snakePath[nextIndex] - targetCell == 16) {
                            targetTile = 2;
                        } else {
                            targetTile = 6;
                        }
                    }
                    headTile = 7;
                } else if (direction == 2) {
                    // Moving up, the top row wraps to the bottom row: cell 3 goes to 275.
                    if (targetCell < 17) {
                        snakePath[pathHead] = (short) (targetCell + 272);
                    } else {
                        snakePath[pathHead] = (short) (targetCell - 17);
                    }
                    if (cellState[snakePath[pathHead]] <= 29 &&
                            snakePath[pathHead] != snakePath[tailIndex]) {
                        if (bonusRound == 1) {
                            endBonusRound();
                            return;
                        }
                        pathHead++;
                        if (pathHead >= snakePath.length) {
                            pathHead = 0;
                        }
                        gameOver = 1;
                        tickDelay = 100;
                        DisplayHelper.vibrate(750);
                        targetTile = cellState[targetCell];
                        return;
                    }
                    if (hasPending == 1) {
                        hasPending = 0;
                        targetCell = -1;
                        cellState[snakePath[tailIndex]] =
                            (short) (25 + tailWiggleStep);
                    } else {
                        cellState[targetCell] =
                            (short) (spriteBase + targetCell);
                        if (snakePath[nextIndex] - targetCell == 1 ||
                                targetCell - snakePath[nextIndex] == 16) {
                            targetTile = 3;
                        } else if (targetCell - snakePath[nextIndex] == 1 ||
                                snakePath[nextIndex] - targetCell == 16) {
                            targetTile = 4;
                        } else {
                            targetTile = 6;
                        }
                    }
                    headTile = 7;
                }
            } else if (snakePath[tailIndex] == targetCell) {
                startBonusRound();
                return;
            }
            // Without pending growth the tail's cell returns to its board value and the tail moves
            // one slot down. The tail tile follows the next body slot: 11 if it lies right, 12
            // left, 9 above and 10 below, with differences of 16 and 272 covering wrapped
            // neighbours.
            if (pendingGrowth == 0) {
                if (tailActive == 1) {
                    tailActive = 0;
                }
                cellState[snakePath[tailIndex]] =
                    (short) (bodyBase + snakePath[tailIndex]);
                tailIndex--;
                if (tailIndex < 0) {
                    tailIndex = (short) (snakePath.length - 1);
                }
                nextIndex = (short) (tailIndex - 1);
                if (nextIndex < 0) {
                    nextIndex = (short) (snakePath.length - 1);
                }
                if (snakePath[nextIndex] - snakePath[tailIndex] == 1 ||
                        snakePath[tailIndex] - snakePath[nextIndex] == 16) {
                    tailTile = 11;
                } else if (snakePath[tailIndex] - snakePath[nextIndex] == 1 ||
                        snakePath[nextIndex] - snakePath[tailIndex] == 16) {
                    tailTile = 12;
                } else if (snakePath[tailIndex] - snakePath[nextIndex] == 17 ||
                        snakePath[nextIndex] - snakePath[tailIndex] == 272) {
                    tailTile = 9;
                } else if (snakePath[nextIndex] - snakePath[tailIndex] == 17 ||
                        snakePath[tailIndex] - snakePath[nextIndex] == 272) {
                    tailTile = 10;
                }
                cellState[snakePath[tailIndex]] =
                    (short) (bodyBase + snakePath[tailIndex]);
                // Here targetCell and the tail are the same cell, so both get the tail tile and
                // paintGame draws the tail there.
                if (headLocked == 1 && snakePath[tailIndex] == targetCell) {
                    targetTile = tailTile;
                }
            } else {
                pendingGrowth--;
            }
            // Shrink cleanup, power-ups and effect timing run only in level modes outside bonus
            // rounds.
            if (bonusRound == 0 && endlessMode == 0) {
                // Resets cut-off cells still holding 30 in slots tailIndex+2 through
                // tailIndex+1+shiftCount, wrapping past 288. Other values in that range are left
                // alone.
                if (shiftPending == 1) {
                    shiftPending = 0;
                    short i = (short) (tailIndex + 1);
                    for (int j = 0; j < shiftCount; j++) {
                        i++;
                        if (i >= snakePath.length) {
                            i = (short) (i - snakePath.length);
                        }
                        if (cellState[snakePath[i]] == 30) {
                            cellState[snakePath[i]] =
                                (short) (bodyBase + snakePath[i]);
                        }
                    }
                }
                // The pickup compares the head slot's cell with powerupCell before paintGame
                // overwrites that cell with the head tile.
                if (powerupActive == 1 &&
                        snakePath[pathHead] == powerupCell) {
                    powerupActive = 0;
                    switch (powerupKind) {
                        // Power-up 0 counts three items and adds three cells of growth. If it
                        // reaches the goal it starts the sweep at 0 instead of -1, skipping the
                        // goal sound and step delay used for the last item.
                        case 0:
                            progress += 3;
                            scoreDirty = 1;
                            if (progress >= goal) {
                                progress = goal;
                                finished = 1;
                                sweepIndex = 0;
                            } else {
                                pendingGrowth += 3;
                            }
                            break;
                        // Power-up 1 cuts up to three cells off the tail, never more than
                        // progress: progress 2 gives shiftCount 2. The cut cells are marked 30 and
                        // progress drops by the same amount. Points rise by shiftCount times
                        // pointStep times 2, which is 6 for three cells at pointStep 1.
                        case 1:
                            if (progress > 0) {
                                shiftCount = progress > 3 ? 3 :
                                    (byte) progress;
                                for (int j = 0; j < shiftCount; j++) {
                                    cellState[snakePath[tailIndex]] = 30;
                                    tailIndex--;
                                    if (tailIndex < 0) {
                                        tailIndex =
                                            (short) (snakePath.length - 1);
                                    }
                                    nextIndex = (short) (tailIndex - 1);
                                    if (nextIndex < 0) {
                                        nextIndex =
                                            (short) (snakePath.length - 1);
                                    }
                                    if (snakePath[nextIndex] -
                                            snakePath[tailIndex] == 1 ||
                                            snakePath[tailIndex] -
                                            snakePath[nextIndex] == 16) {
                                        tailTile = 11;
                                    } else if (snakePath[tailIndex] -
                                            snakePath[nextIndex] == 1 ||
                                            snakePath[nextIndex] -
                                            snakePath[tailIndex] == 16) {
                                        tailTile = 12;
                                    } else if (snakePath[tailIndex] -
                                            snakePath[nextIndex] == 17 ||
                                            snakePath[nextIndex] -
                                            snakePath[tailIndex] == 272) {
                                        tailTile = 9;
                                    } else if (snakePath[nextIndex] -
                                            snakePath[tailIndex] == 17 ||
                                            snakePath[tailIndex] -
                                            snakePath[nextIndex] == 272) {
                                        tailTile = 10;
                                    }
                                    DisplayHelper.vibrate(500);
                                }
                                // Only the final tail cell gets its board value here; paintGame
                                // draws tailTile over it.
                                cellState[snakePath[tailIndex]] =
                                    (short) (bodyBase +
                                    snakePath[tailIndex]);
                                progress -= shiftCount;
                                points += shiftCount * pointStep * 2;
                                if (points < 0) {
                                    points = 0;
                                }
                                pointsDirty = 1;
                                scoreDirty = 1;
                                shiftPending = 1;
                            }
                            break;
                        // Power-up 2 is the bonus entrance. The head cell gets an animated tile
                        // (right 13, left 17, down 25, up 21), the head locks and bonusRound is
                        // set. Returning here skips the item test and effect timing for this step.
                        case 2:
                            if (direction == 1) {
                                cellState[powerupCell] =
                                    (short) (13 + wiggleStep);
                            } else if (direction == 0) {
                                cellState[powerupCell] =
                                    (short) (17 + wiggleStep);
                            } else if (direction == 3) {
                                cellState[powerupCell] =
                                    (short) (25 + wiggleStep);
                            } else {
                                cellState[powerupCell] =
                                    (short) (21 + wiggleStep);
                            }
                            headLocked = 1;
                            bonusRound = 1;
                            redraw = 0;
                            inputReady = 1;
                            boardDirty = 1;
                            return;
                        // Power-up 3 reverses the controls and pays five times stepBonus per item
                        // until the effect expires.
                        case 3:
                            pointStep = (byte) (5 * stepBonus);
                            effectKind = 3;
                            animPending = 1;
                            controlsReversed = 1;
                            effectActive = 1;
                            effectTimer = 0L;
                            break;
                        // Power-up 4 pays three times stepBonus and shortens the delay at once. In
                        // mode 0 the delay of 570 drops to 290.
                        case 4:
                            pointStep = (byte) (3 * stepBonus);
                            effectKind = 4;
                            animPending = 1;
                            switch (speedIndex) {
                                case 0:
                                    speedDelta = -280;
                                    break;
                                case 1:
                                    speedDelta = -140;
                                    break;
                                case 2:
                                    speedDelta = -63;
                                    break;
                                case 3:
                                    speedDelta = -57;
                                    break;
                            }
                            tickDelay += speedDelta;
                            effectActive = 1;
                            effectTimer = 0L;
                            break;
                        // Power-up 5 lengthens the delay and pays half of stepBonus rounded up: 7
                        // gives 3 plus 1, which is 4, and 1 gives 0 plus 1, which is 1.
                        case 5:
                            pointStep = (byte) (stepBonus / 2);
                            if (stepBonus % 2 == 1) {
                                pointStep++;
                            }
                            effectKind = 5;
                            animPending = 1;
                            switch (speedIndex) {
                                case 0:
                                    speedDelta = 280;
                                    break;
                                case 1:
                                    speedDelta = 260;
                                    break;
                                case 2:
                                    speedDelta = 140;
                                    break;
                                case 3:
                                    speedDelta = 100;
                                    break;
                            }
                            tickDelay += speedDelta;
                            effectActive = 1;
                            effectTimer = 0L;
                            break;
                    }
                }
                // A spawn is tried on about one step in 25, since only multiples of 25 leave
                // remainder 0. randomRoll runs from -49 to 49. -49 to -41 gives kind 0, and -40 to
                // -22 gives kind 1 only while the tail is not animated; otherwise those rolls fall
                // through to kind 2 like -21 to -18.
                if (powerupActive == 0) {
                    if (random.nextInt() % 25 == 0) {
                        randomRoll = random.nextInt() % 50;
                        if (randomRoll <= -41) {
                            powerupActive = 1;
                            powerupKind = 0;
                            powerupCell = randomFreeCell();
                            cellState[powerupCell] = 31;
                            powerupTimer = 34L;
                        } else if (randomRoll <= -22 && tailActive == 0) {
                            powerupActive = 1;
                            powerupKind = 1;
                            powerupCell = randomFreeCell();
                            cellState[powerupCell] = 32;
                            powerupTimer = 34L;
                        } else if (randomRoll <= -18) {
                            powerupActive = 1;
                            powerupKind = 2;
                            wiggleStep = 0;
                            wiggleUp = 1;
                            powerupCell = randomFreeCell();
                            cellState[powerupCell] = 36;
                            powerupTimer = 34L;
                        } else if (effectActive == 0) {
                            powerupActive = 1;
                            powerupCell = randomFreeCell();
                            if (randomRoll <= 1) {
                                powerupKind = 3;
                                cellState[powerupCell] = 33;
                            } else if (randomRoll <= 25) {
                                powerupKind = 4;
                                cellState[powerupCell] = 34;
                            } else {
                                powerupKind = 5;
                                cellState[powerupCell] = 35;
                            }
                            powerupTimer = 34L;
                            effectDuration = 51;
                            blinkPhase = 1;
                        }
                    }
                } else {
                    // An untaken power-up stays 35 steps: its timer goes from 34 to -1 and the
                    // cell then gets its board value back.
                    powerupTimer -= 1L;
                    if (powerupTimer < 0L) {
                        powerupActive = 0;
                        powerupKind = -1;
                        cellState[powerupCell] =
                            (short) (bodyBase + powerupCell);
                    }
                }
                // Once the effect has run past effectDuration steps, the step delay, point rate
                // and controls return to normal and the icon is cleared at the next paint.
                if (effectActive == 1) {
                    effectTimer += 1L;
                    if (effectTimer > effectDuration) {
                        DisplayHelper.vibrate(400);
                        effectActive = 0;
                        controlsReversed = 0;
                        tickDelay -= speedDelta;
                        speedDelta = 0;
                        pointStep = stepBonus;
                        animPending = 1;
                    }
                }
            }
            // Eating the item adds pointStep points, one progress and one cell of growth.
            if (snakePath[pathHead] == itemCell) {
                points += pointStep;
                pointsDirty = 1;
                progress++;
                pendingGrowth++;
                if (bonusRound == 0 && endlessMode == 0) {
                    scoreDirty = 1;
                    // Reaching the goal plays the end sound and starts the sweep from -1 at a
                    // delay of 90.
                    if (progress >= goal) {
                        DisplayHelper.vibrate(1000);
                        music.stopAll();
                        music.play(boomSoundId, 1);
                        finished = 1;
                        tickDelay = 90;
                        sweepIndex = -1;
                    } else {
                        itemCell = randomFreeCell();
                        cellState[itemCell] = 40;
                    }
                } else if (endlessMode == 1 &&
                        progress + initialGrowth + 2 >= 225) {
                    gameOver = 1;
                    tickDelay = 100;
                } else if (bonusRound == 1 &&
                        progress + initialGrowth + 2 >= 225 - wallCells.length) {
                    endBonusRound();
                    return;
                } else {
                    itemCell = randomFreeCell();
                    cellState[itemCell] = 40;
                }
            }
            // Hands the step to paintGame and allows the next direction change.
            redraw = 0;
            inputReady = 1;
            boardDirty = 1;
        }
    }

    /**
     * Applies one key press: a direction change while input is ready, intro dismissal, Fire for
     * game over or the next level, and the key-sequence check in level modes.
     */
    public static void handleKey(int keyCode) {
        if (inputReady == 1) {
            // A fresh snake takes any direction, since there is no body to reverse into.
            if (hasPending == 1) {
                if (KeyMap.isRight(keyCode)) {
                    direction = 1;
                    inputReady = 0;
                } else if (KeyMap.isLeft(keyCode)) {
                    direction = 0;
                    inputReady = 0;
                } else if (KeyMap.isDown(keyCode)) {
                    direction = 3;
                    inputReady = 0;
                } else if (KeyMap.isUp(keyCode)) {
                    direction = 2;
                    inputReady = 0;
                }
            } else if (controlsReversed == 1) {
                // controls are reversed while this power-up is active
                if (KeyMap.isRight(keyCode)) {
                    if (direction != 1) {
                        direction = 0;
                        inputReady = 0;
                    }
                } else if (KeyMap.isLeft(keyCode)) {
                    if (direction != 0) {
                        direction = 1;
                        inputReady = 0;
                    }
                } else if (KeyMap.isDown(keyCode)) {
                    if (direction != 3) {
                        direction = 2;
                        inputReady = 0;
                    }
                } else if (KeyMap.isUp(keyCode) && direction != 2) {
                    direction = 3;
                    inputReady = 0;
                }
            } else if (KeyMap.isRight(keyCode)) {
                if (direction != 0) {
                    direction = 1;
                    inputReady = 0;
                }
            } else if (KeyMap.isLeft(keyCode)) {
                if (direction != 1) {
                    direction = 0;
                    inputReady = 0;
                }
            } else if (KeyMap.isDown(keyCode)) {
                if (direction != 2) {
                    direction = 3;
                    inputReady = 0;
                }
            } else if (KeyMap.isUp(keyCode) && direction != 3) {
                direction = 2;
                inputReady = 0;
            }
            // On a fresh snake only an accepted direction ends the intro; on a resumed game any
            // key while input is ready does. Play speed starts here as speedBase plus speedDelta,
            // and resetFlag forces a full repaint.
            if (levelIntro == 1 && gameOver == 0 &&
                    (inputReady == 0 && hasPending == 1 || hasPending == 0)) {
                levelIntro = 0;
                tickDelay = speedBase + speedDelta;
                SnakeGame.stopTransition();
                resetFlag = 1;
            }
        }
        if (KeyMap.isFire(keyCode)) {
            if (gameOver == 1) {
                finishGame();
            } else if (finished == 1) {
                // Finishing a level unlocks its picture once, sets its bit in the saved mask and
                // selects it in the gallery.
                if (unlockedCount < levelImageCount &&
                        (SnakeGame.unlockedPictures & (1 << bgIndex)) == 0) {
                    unlockedCount++;
                    SnakeGame.unlockedPictures |= 1 << bgIndex;
                    selectedPicture = bgIndex;
                    SnakeGame.saveConfig();
                }
                nextLevel();
            }
        }
        // Runs for every key, whether or not input is ready.
        if (endlessMode == 0) {
            // remember the last keys and compare them with the cheat sequences
            int slot;
            // Shifts the history left by one, so the newest key lands in the last slot.
            for (slot = 0; slot < keyHistory.length - 1; slot++) {
                keyHistory[slot] = keyHistory[slot + 1];
            }
            keyHistory[slot] = (byte) keyCode;
            for (int seq = 0; seq < cheatSequences.length; seq++) {
                int pos;
                // Compares each sequence with the same number of most recent keys; a five-key
                // sequence checks history slots 1 to 5.
                for (pos = 0; pos < cheatSequences[seq].length &&
                        cheatSequences[seq][pos] ==
                        keyHistory[keyHistory.length - cheatSequences[seq].length + pos]; pos++) {
                }
                if (pos == cheatSequences[seq].length) {
                    switch (seq) {
                        // Ends the level as the last item would, but at a delay of 80; the item
                        // cell gets its board value so it is not left on the revealed board.
                        case 0:
                            scoreDirty = 1;
                            progress = goal;
                            DisplayHelper.vibrate(1000);
                            music.stopAll();
                            music.play(boomSoundId, 1);
                            cellState[itemCell] = (short) (bodyBase + itemCell);
                            tickDelay = 80;
                            finished = 1;
                            sweepIndex = -1;
                            break;
                        case 1:
                            unlockedCount = levelImageCount;
                            // (2 << n) - 1 sets the lowest n + 1 bits: n = 4 gives 31.
                            SnakeGame.unlockedPictures = (2 << levelImageCount) - 1;
                            SnakeGame.saveConfig();
                            break;
                    }
                    cheatTriggered = 1;
                }
            }
        }
    }

    /**
     * Draws the current state and advances the cell animations, the effect icon blink and the
     * overlay text. It returns true only when resetFlag was set, after the full repaint that flag
     * forces.
     */
    public static boolean paintGame(Graphics g, boolean forceFull) {
        // More than 8 seconds since the last paint stops all sound.
        if (lastActivity < System.currentTimeMillis() - 8000L) {
            music.stopAll();
        }
        lastActivity = System.currentTimeMillis();
        if (!forceFull && resetFlag != 1) {
            if (fullRedraw == 1) {
                fullRedraw = 0;
                redraw = 1;
                board.invalidate();
                board.paint(g);
                if (endPhase == 0) {
                    short savedCell = cellState[itemCell];
                    cellState[itemCell] = (short) (bodyBase + itemCell);
                    board.paint(g);
                    cellState[itemCell] = savedCell;
                    board.paint(g);
                }
            } else if (boardDirty == 1) {
                redraw = 1;
                boardDirty = 0;
                board.paint(g);
                if (hasPending == 0 && headLocked == 0) {
                    cellState[snakePath[pathHead]] = headTile;
                }
                if (targetCell != -1) {
                    cellState[targetCell] = targetTile;
                }
                if (tailActive == 0) {
                    cellState[snakePath[tailIndex]] = tailTile;
                }
                board.paint(g);
                if (scoreDirty == 1) {
                    g.setColor(0);
                    // The bar is 30 pixels for the whole goal: progress 8 of 16 fills 15 pixels.
                    g.fillRect(boardX + 143, boardY + headerHeight + 3, 30, 7);
                    g.setColor(4958002);
                    g.fillRect(boardX + 143, boardY + headerHeight + 3, 30 * progress / goal, 7);
                    g.setColor(12355427);
                    // The counter area is cleared from where the widest text, goal/goal, would
                    // start, over the width of the new text.
                    g.fillRect(screenWidth - boardX - 2 - text.width(goal + "/" + goal), boardY + 1,
                            text.width(progress + "/" + goal), headerHeight - 2);
                    g.setColor(16777215);
                    text.draw(g, 0, boardY + 1, screenWidth - boardX - 2, 4, progress + "/" + goal);
                    scoreDirty = 0;
                }
                if (pointsDirty == 1) {
                    g.setColor(12355427);
                    // The cleared width is that of points times 10, one digit wider than the
                    // number drawn.
                    g.fillRect(boardX + 6 + 8, boardY + 1, text.width(Integer.toString(points * 10)),
                            headerHeight - 2);
                    g.setColor(16777215);
                    text.draw(g, boardX + 6 + 8, boardY + 1, screenWidth - 2, 1, Integer.toString(points));
                    pointsDirty = 0;
                }
                if (animPending == 1) {
                    animPending = 0;
                    if (effectActive == 1) {
                        // The 8 by 8 clip shows one icon of the piece sheet: the row starting at y
                        // 32, column effectKind minus 3, so kind 4 shifts the sheet 8 pixels left.
                        // Without an effect, the board image drawn through the clip clears the
                        // spot.
                        g.setClip(boardX + 164, boardY + headerHeight + 129, 8, 8);
                        g.drawImage(pieceImage, boardX + 164 - 8 * (effectKind - 3),
                                boardY + headerHeight + 129 - 32, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    } else {
                        g.setClip(boardX + 164, boardY + headerHeight + 129, 8, 8);
                        g.drawImage(boardImage, boardX, boardY + headerHeight, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
            }
        } else {
            // A full repaint clears the screen and redraws the board image and every cell.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(boardImage, boardX, boardY + headerHeight, Graphics.TOP | Graphics.LEFT);
            board.invalidate();
            board.paint(g);
            if (endPhase == 0) {
                // The snake is drawn only once it has moved. The walk goes from the slot after the
                // head up to the tail, painting each cell first with its picture value and then
                // with its piece.
                if (hasPending == 0) {
                    if (headLocked == 0) {
                        cellState[snakePath[pathHead]] = (short) (bodyBase + snakePath[pathHead]);
                        board.paint(g);
                        cellState[snakePath[pathHead]] = headTile;
                        board.paint(g);
                    }
                    if (targetCell != -1) {
                        cellState[targetCell] = targetTile;
                    }
                    if (tailActive == 0) {
                        cellState[snakePath[tailIndex]] = (short) (bodyBase + snakePath[tailIndex]);
                        board.paint(g);
                        cellState[snakePath[tailIndex]] = tailTile;
                        board.paint(g);
                    }
                    int index = pathHead;
                    while (true) {
                        index++;
                        if (index >= snakePath.length) {
                            index = 0;
                        }
                        // Reaching the tail ends the walk, and a waiting power-up is repainted
                        // there the same way.
                        if (index == tailIndex) {
                            if (powerupActive == 1) {
                                short savedPowerup = cellState[powerupCell];
                                cellState[powerupCell] = (short) (bodyBase + powerupCell);
                                board.paint(g);
                                cellState[powerupCell] = savedPowerup;
                                board.paint(g);
                            }
                            break;
                        }
                        short savedBody = cellState[snakePath[index]];
                        cellState[snakePath[index]] = (short) (spriteBase + snakePath[index]);
                        board.paint(g);
                        cellState[snakePath[index]] = savedBody;
                        board.paint(g);
                    }
                }
                short savedCell = cellState[itemCell];
                cellState[itemCell] = (short) (bodyBase + itemCell);
                board.paint(g);
                cellState[itemCell] = savedCell;
                board.paint(g);
            }
            if (effectActive == 1) {
                animPending = 0;
                g.setClip(boardX + 164, boardY + headerHeight + 129, 8, 8);
                g.drawImage(pieceImage, boardX + 164 - 8 * (effectKind - 3),
                        boardY + headerHeight + 129 - 32, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            // A full paint completes a step cycle, allowing the next step and the next direction
            // change.
            redraw = 1;
            inputReady = 1;
            boardDirty = 0;
            fullRedraw = 0;
            g.setColor(12355427);
            // The header bar takes the board width. Its points icon comes from the piece sheet at
            // 56,0, and in level modes the progress icon comes from 56,32.
            g.fillRect(boardX, boardY, boardImage.getWidth(), headerHeight);
            g.setClip(boardX + 2, boardY + 1 + headerOffset, 8, 8);
            g.drawImage(pieceImage, boardX + 2 - 56, boardY + 1 + headerOffset, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            text.draw(g, boardX + 6 + 8, boardY + 1, screenWidth - 2, 1, Integer.toString(points));
            pointsDirty = 0;
            if (endlessMode == 0) {
                g.setColor(4958002);
                g.fillRect(boardX + 143, boardY + headerHeight + 3, 30 * progress / goal, 7);
                g.setClip(screenWidth - boardX - 4 - 8 - text.width(goal + "/" + goal),
                        boardY + 1 + headerOffset, 8, 8);
                g.drawImage(pieceImage,
                        screenWidth - boardX - 4 - 8 - text.width(goal + "/" + goal) - 56,
                        boardY + 1 + headerOffset - 32, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                text.draw(g, 0, boardY + 1, screenWidth - boardX - 2, 4, progress + "/" + goal);
                scoreDirty = 0;
            }
        }
        // The tile offset steps 1, 2, 3, 3, 2, 1, 0, 0 and repeats, eight paints per cycle.
        if (powerupKind == 2) {
            // animate the waiting power-up sprite back and forth
            if (wiggleUp == 1) {
                wiggleStep++;
                if (wiggleStep < 4) {
                    cellState[powerupCell]++;
                } else {
                    wiggleUp = 0;
                    wiggleStep--;
                }
            } else {
                wiggleStep--;
                if (wiggleStep >= 0) {
                    cellState[powerupCell]--;
                } else {
                    wiggleUp = 1;
                    wiggleStep = 0;
                }
            }
            board.paint(g);
        }
        // The tail runs the same cycle from the base tile chosen in updateBoard or nextLevel.
        if (tailActive == 1) {
            if (tailWiggleUp == 1) {
                tailWiggleStep++;
                if (tailWiggleStep < 4) {
                    cellState[snakePath[tailIndex]]++;
                } else {
                    tailWiggleUp = 0;
                    tailWiggleStep--;
                }
            } else {
                tailWiggleStep--;
                if (tailWiggleStep >= 0) {
                    cellState[snakePath[tailIndex]]--;
                } else {
                    tailWiggleUp = 1;
                    tailWiggleStep = 0;
                }
            }
            board.paint(g);
        }
        // With effectDuration 51 this covers effectTimer 44 to 51, and each paint alternates
        // between drawing the icon and clearing it.
        if (effectActive == 1 && effectTimer + 8L > effectDuration) {
            // blink the power-up icon shortly before it runs out
            if (blinkPhase == 0) {
                g.setClip(boardX + 164, boardY + headerHeight + 129, 8, 8);
                g.drawImage(pieceImage, boardX + 164 - 8 * (effectKind - 3),
                        boardY + headerHeight + 129 - 32, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
                blinkPhase = 1;
            } else {
                g.setClip(boardX + 164, boardY + headerHeight + 129, 8, 8);
                g.drawImage(boardImage, boardX, boardY + headerHeight, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
                blinkPhase = 0;
            }
        }
        // The text is drawn twice: a dark copy one pixel up and left, then the same text in the
        // current pulse gray, centred on the 136-pixel board.
        if (gameOver == 1) {
            g.setFont(font);
            if (++pulseIndex >= pulseColors.length) {
                pulseIndex = 0;
            }
            g.setColor(405040);
            g.drawString(gameOverText, boardX + 3 + ((136 - gameOverWidth - fontHeight / 2) / 2 + fontHeight / 3) - 1,
                    boardY + 3 + headerHeight + ((136 - 2 * fontHeight) / 2 + fontHeight / 2) - 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(pulseColors[pulseIndex]);
            g.drawString(gameOverText, boardX + 3 + (136 - gameOverWidth - fontHeight / 2) / 2 + fontHeight / 3,
                    boardY + 3 + headerHeight + (136 - 2 * fontHeight) / 2 + fontHeight / 2, Graphics.TOP | Graphics.LEFT);
        } else if (levelIntro == 1) {
            g.setFont(font);
            if (++pulseIndex >= pulseColors.length) {
                pulseIndex = 0;
            }
            g.setColor(405040);
            g.drawString(statusText, boardX + 3 + ((136 - currentTextWidth - fontHeight / 2) / 2 + fontHeight / 3) - 1,
                    boardY + 3 + headerHeight + ((136 - 2 * fontHeight) / 2 + fontHeight / 2) - 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(pulseColors[pulseIndex]);
            g.drawString(statusText, boardX + 3 + (136 - currentTextWidth - fontHeight / 2) / 2 + fontHeight / 3,
                    boardY + 3 + headerHeight + (136 - 2 * fontHeight) / 2 + fontHeight / 2, Graphics.TOP | Graphics.LEFT);
            // Clearing redraw keeps updateBoard idle until a key ends the intro.
            redraw = 0;
        }
        if (resetFlag == 1) {
            resetFlag = 0;
            return true;
        }
        return false;
    }

    /**
     * Stops sound, releases the game images from the layer and memory, and sets skipLoad so the
     * next nextLevel does not remove a picture. It then reports the score to the host, or 0 if a
     * key sequence was used.
     */
    private static void finishGame() {
        music.stopAll();
        if (boardImage != null) {
            boardImage = null;
        }
        if (offscreen != null) {
            board.removeImage(offscreen);
            offscreen = null;
        }
        if (backgroundImage != null) {
            board.removeImage(backgroundImage);
            backgroundImage = null;
        }
        if (pieceImage != null) {
            board.removeImage(pieceImage);
            pieceImage = null;
        }
        collectGarbage();
        skipLoad = 1;
        SnakeGame.startRandomTransition();
        if (cheatTriggered == 1) {
            host.gameEnded(true, 0);
            return;
        }
        host.gameEnded(true, points);
    }

    /**
     * Draws random cells until one holds a free value above 40 and is neither the tail cell, the
     * slot after it nor the cell just left. The loop has no other exit, so at least one such cell
     * must exist.
     */
    private static short randomFreeCell() {
        short afterTail = (short) (tailIndex + 1);
        if (afterTail >= snakePath.length) {
            afterTail = 0;
        }
        int cell;
        do {
            cell = random.nextInt() % 289;
            if (cell < 0) {
                cell = -cell;
            }
        } while (cellState[cell] <= 40 || cell == snakePath[tailIndex] || cell == snakePath[afterTail]
                || cell == targetCell);
        return (short) cell;
    }

    /**
     * Sets up the next level or the endless board. It swaps in the next level picture and resets
     * every cell, then loads the next pattern or the borders. It places a fresh snake and the
     * item, clears all step and effect state, and starts the intro with the title music.
     */
    private static void nextLevel() {
        if (skipLoad == 0) {
            board.removeImage(backgroundImage);
            backgroundImage = null;
            collectGarbage();
        } else {
            skipLoad = 0;
        }
        bgIndex++;
        if (bgIndex >= levelImageCount) {
            bgIndex = 0;
        }
        backgroundImage = GameUtil.loadImage("/g" + Integer.toString(bgIndex));
        board.setImage(spriteBase, backgroundImage);
        for (int i = 0; i < 289; i++) {
            cellState[i] = (short) (bodyBase + i);
        }
        patternIndex++;
        if (endlessMode == 0) {
            // Level modes cycle patterns 1 to 14; each full cycle lowers speedBase by 20.
            if (patternIndex > 14) {
                patternIndex = 1;
                speedBase -= 20;
            }
            level++;
            // Every growthInterval levels the start length grows: interval 4 adds a cell at levels
            // 4, 8 and 12.
            if (level % growthInterval == 0) {
                initialGrowth++;
            }
            goal++;
            // The goal rises by one per level but is capped at maxCells minus initialGrowth minus
            // 1, which is 194 for maxCells 200 and growth 5.
            if (goal > maxCells - initialGrowth - 1) {
                goal = (short) (maxCells - initialGrowth - 1);
            }
            statusText = levelLabel + " " + level;
            loadPattern(patternIndex);
        } else {
            statusText = readyText;
            buildBorders();
        }
        progress = 0;
        currentTextWidth = font.stringWidth(statusText);
        // The new snake is one cell at slot 0 holding tile 36, with the tail in the same slot.
        // pendingGrowth lets it grow to initialGrowth plus one cells.
        pathHead = 0;
        snakePath[pathHead] = randomFreeCell();
        cellState[snakePath[pathHead]] = 36;
        tailWiggleStep = 0;
        tailWiggleUp = 1;
        powerupKind = -1;
        tailIndex = pathHead;
        targetCell = -1;
        pendingGrowth = initialGrowth;
        hasPending = 1;
        tailActive = 1;
        // The item is placed after the head cell is set to 36, so randomFreeCell cannot choose the
        // head.
        itemCell = randomFreeCell();
        cellState[itemCell] = 40;
        scoreDirty = 0;
        pointsDirty = 0;
        direction = 0;
        pointStep = stepBonus;
        powerupActive = 0;
        bonusRound = 0;
        headLocked = 0;
        shiftCount = 0;
        effectActive = 0;
        controlsReversed = 0;
        speedDelta = 0;
        finished = 0;
        endPhase = 0;
        levelIntro = 1;
        tickDelay = 100;
        redraw = 0;
        inputReady = 0;
        boardDirty = 0;
        SnakeGame.startRandomTransition();
        resetFlag = 1;
        fullRedraw = 0;
        music.stopAll();
        music.play(titleSoundId, 0);
        lastActivity = System.currentTimeMillis();
    }

    /**
     * Replaces the level with a bordered board and one of three wall patterns. It keeps the score
     * and regrows the snake from a random cell, and stores progress so endBonusRound can restore
     * it.
     */
    private static void startBonusRound() {
        for (int i = 0; i < 289; i++) {
            cellState[i] = (short) (bodyBase + i);
        }
        buildBorders();
        // The remainder can be -1, 0 or 1: 0 gives pattern 12, 1 gives pattern 5 and -1 gives
        // pattern 15.
        int roll = random.nextInt() % 2;
        if (roll == 0) {
            loadPattern(12);
        } else if (roll == 1) {
            loadPattern(5);
        } else {
            loadPattern(15);
        }
        statusText = bonusLabel;
        currentTextWidth = font.stringWidth(statusText);
        snakePath[pathHead] = randomFreeCell();
        cellState[snakePath[pathHead]] = 36;
        tailWiggleStep = 0;
        tailWiggleUp = 1;
        powerupKind = -1;
        tailIndex = pathHead;
        targetCell = -1;
        // The new snake regrows to initialGrowth plus progress cells; items eaten in the bonus
        // round still raise progress.
        pendingGrowth = (short) (initialGrowth + progress);
        itemCell = randomFreeCell();
        cellState[itemCell] = 40;
        hasPending = 1;
        tailActive = 1;
        headLocked = 0;
        shiftCount = 0;
        shiftPending = 0;
        effectActive = 0;
        controlsReversed = 0;
        speedDelta = 0;
        pointStep = stepBonus;
        levelIntro = 1;
        tickDelay = 100;
        redraw = 0;
        inputReady = 0;
        boardDirty = 0;
        SnakeGame.startRandomTransition();
        resetFlag = 1;
        fullRedraw = 0;
        savedProgress = progress;
    }

    /**
     * Restores the level's wall pattern and restarts the snake at the bonus entrance cell with the
     * saved progress. Points earned in the bonus round are kept.
     */
    private static void endBonusRound() {
        for (int i = 0; i < 289; i++) {
            cellState[i] = (short) (bodyBase + i);
        }
        loadPattern(patternIndex);
        statusText = levelLabel + " " + level;
        currentTextWidth = font.stringWidth(statusText);
        snakePath[pathHead] = powerupCell;
        cellState[snakePath[pathHead]] = 36;
        tailWiggleStep = 0;
        tailWiggleUp = 1;
        tailIndex = pathHead;
        targetCell = -1;
        progress = savedProgress;
        pendingGrowth = (short) (initialGrowth + progress);
        itemCell = randomFreeCell();
        cellState[itemCell] = 40;
        bonusRound = 0;
        hasPending = 1;
        tailActive = 1;
        levelIntro = 1;
        tickDelay = 100;
        redraw = 0;
        inputReady = 0;
        boardDirty = 0;
        SnakeGame.startRandomTransition();
        resetFlag = 1;
        fullRedraw = 0;
    }

    /**
     * Counts level pictures by probing /g0, /g1 and onward as JPEG or PNG, closing each stream and
     * stopping at the first number with neither. An exception returns the count reached so far.
     */
    private int countLevelImages() {
        int count = 0;
        try {
            InputStream in;
            for (count = 0; (in = getClass()
                    .getResourceAsStream("/g" + Integer.toString(count) + ".jpg")) != null
                    || (in = getClass()
                    .getResourceAsStream("/g" + Integer.toString(count) + ".png")) != null; count++) {
                in.close();
            }
            return count;
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Clears wallCells, builds the wall list for pattern 1 to 15 and marks those cells 29. A
     * number outside that range leaves wallCells null, and the marking loop then throws
     * NullPointerException.
     */
    private static void loadPattern(int pattern) {
        wallCells = null;
        switch (pattern) {
            case 1:
                wallCells = new short[]{195, 196, 180, 163, 164, 146, 128, 110, 92};
                break;
            case 2:
                // Pattern 2 fills row 8, cells 136 to 152.
                wallCells = new short[17];
                for (int n = 0; n < 17; n++) {
                    wallCells[n] = (short) (136 + n);
                }
                break;
            case 3:
                // Pattern 3 builds four corner brackets of 11 cells, each a column of 5 and a row
                // of 6; the top-left one is column 0 rows 1 to 5 plus row 0 columns 0 to 5.
                wallCells = new short[44];
                for (int n = 0; n < 5; n++) {
                    wallCells[n] = (short) ((5 - n) * 17);
                }
                for (int n = 0; n < 6; n++) {
                    wallCells[n + 5] = (short) n;
                }
                for (int n = 0; n < 5; n++) {
                    wallCells[n + 11] = (short) ((6 - n) * 17 - 1);
                }
                for (int n = 0; n < 6; n++) {
                    wallCells[n + 16] = (short) (16 - n);
                }
                for (int n = 0; n < 5; n++) {
                    wallCells[n + 22] = (short) (17 * (11 + n));
                }
                for (int n = 0; n < 6; n++) {
                    wallCells[n + 27] = (short) (272 + n);
                }
                for (int n = 0; n < 5; n++) {
                    wallCells[n + 33] = (short) (17 * (12 + n) - 1);
                }
                for (int n = 0; n < 6; n++) {
                    wallCells[n + 38] = (short) (288 - n);
                }
                break;
            case 4:
                wallCells = new short[]{110, 176, 177, 178, 179, 180, 194, 195, 196, 211, 212, 213, 229, 156, 166, 172,
                        184, 189, 201, 206, 218, 224, 234};
                break;
            case 5:
                wallCells = new short[]{40, 44, 57, 61, 74, 78, 91, 95, 108, 112, 107, 113, 106, 114, 105, 115, 104,
                        116, 244, 248, 227, 231, 210, 214, 193, 197, 176, 180, 175, 181, 174, 182, 173, 183, 172, 184};
                break;
            case 6:
                wallCells = new short[]{76, 92, 93, 94, 108, 109, 110, 111, 112, 124, 125, 126, 127, 128, 129, 130, 140,
                        141, 142, 143, 144, 145, 146, 147, 148, 158, 159, 160, 161, 162, 163, 164, 176, 177, 178, 179,
                        180, 194, 195, 196, 212};
                break;
            case 7:
                wallCells = new short[]{144, 161, 178, 179, 197, 198, 199, 183, 167, 150, 133, 115, 164, 177, 193, 192,
                        191, 173, 155, 138, 121, 105, 158};
                break;
            case 8:
                // Pattern 8 repeats pattern 3's corners and adds row 5 columns 5 to 11, column 8
                // rows 6 to 10, and row 11 columns 5 to 11, 63 cells in all.
                wallCells = new short[63];
                for (int n = 0; n < 5; n++) {
                    wallCells[n] = (short) ((5 - n) * 17);
                }
                for (int n = 0; n < 6; n++) {
                    wallCells[n + 5] = (short) n;
                }
                for (int n = 0; n < 5; n++) {
                    wallCells[n + 11] = (short) ((6 - n) * 17 - 1);
                }
                for (int n = 0; n < 6; n++) {
                    wallCells[n + 16] = (short) (16 - n);
                }
                for (int n = 0; n < 5; n++) {
                    wallCells[n + 22] = (short) (17 * (11 + n));
                }
                for (int n = 0; n < 6; n++) {
                    wallCells[n + 27] = (short) (272 + n);
                }
                for (int n = 0; n < 5; n++) {
                    wallCells[n + 33] = (short) (17 * (12 + n) - 1);
                }
                for (int n = 0; n < 6; n++) {
                    wallCells[n + 38] = (short) (288 - n);
                }
                for (int n = 0; n < 7; n++) {
                    wallCells[44 + n] = (short) (90 + n);
                }
                wallCells[51] = 110;
                wallCells[52] = 127;
                wallCells[53] = 144;
                wallCells[54] = 161;
                wallCells[55] = 178;
                for (int n = 0; n < 7; n++) {
                    wallCells[56 + n] = (short) (192 + n);
                }
                break;
            case 9:
                wallCells = new short[]{127, 144, 161, 178, 195, 196, 197, 198, 199, 182, 183, 166, 149, 132, 114, 96,
                        79, 62, 194, 193, 192, 191, 174, 173, 156, 139, 122, 106, 90, 73, 56};
                break;
            case 10:
                // Pattern 10 places runs of three cells on rows 2, 5, 8, 11 and 14 at columns 2, 7
                // and 12. The first run starts at 144 minus 102 minus 6, which is 36, row 2 column
                // 2.
                wallCells = new short[45];
                for (int block = 0; block < 5; block++) {
                    short cell = (short) (144 + 3 * (block - 2) * 17 - 6);
                    for (int col = 0; col < 9; col += 3) {
                        wallCells[col + 9 * block] = cell;
                        wallCells[col + 1 + 9 * block] = (short) (cell + 1);
                        wallCells[col + 2 + 9 * block] = (short) (cell + 2);
                        cell += 5;
                    }
                }
                break;
            case 11:
                wallCells = new short[]{38, 54, 70, 86, 102, 103, 120, 138, 139, 95, 111, 127, 143, 159, 160, 177, 195,
                        196, 152, 168, 184, 200, 216, 217, 234, 252, 253};
                break;
            case 12:
                {
                    // Pattern 12 puts walls in columns 4 and 12 on the even rows 0 to 16 and in
                    // column 8 on the odd rows 1 to 15.
                    wallCells = new short[26];
                    int firstRow = 0;
                    for (int n = 0; n < 9; n++) {
                        wallCells[n] = (short) (4 + 17 * firstRow);
                        firstRow += 2;
                    }
                    int secondRow = 0;
                    for (int n = 0; n < 9; n++) {
                        wallCells[9 + n] = (short) (12 + 17 * secondRow);
                        secondRow += 2;
                    }
                    int middleRow = 1;
                    for (int n = 0; n < 8; n++) {
                        wallCells[18 + n] = (short) (8 + 17 * middleRow);
                        middleRow += 2;
                    }
                    break;
                }
            case 13:
                // Pattern 13 draws four diagonal arms of 7 cells from the corners toward the
                // centre: n = 0 writes cells 0 and 16, then 288 and 272.
                wallCells = new short[28];
                for (int n = 0; n < 7; n++) {
                    wallCells[n] = (short) (n * 17 + n);
                    wallCells[n + 8 - 1] = (short) ((n + 1) * 17 - 1 - n);
                }
                for (int n = 0; n < 7; n++) {
                    wallCells[n + 14] = (short) (17 * (17 - n) - 1 - n);
                    wallCells[n + 14 + 8 - 1] = (short) (17 * (17 - n - 1) + n);
                }
                break;
            case 14:
                wallCells = new short[]{69, 70, 71, 73, 74, 75, 77, 78, 81, 82, 86, 90, 95, 98, 103, 107, 112, 115,
                        120, 124, 130, 131, 137, 138, 139, 141, 142, 147, 148, 156, 158, 164, 165, 173, 175, 180, 183,
                        190, 192, 197, 200, 205, 206, 207, 209, 210, 211, 213, 214, 217, 218};
                break;
            case 15:
                // Pattern 15 uses the runs of pattern 10 on rows 5, 8 and 11 only.
                wallCells = new short[27];
                for (int block = 0; block < 3; block++) {
                    short cell = (short) (144 + 3 * (block - 1) * 17 - 6);
                    for (int col = 0; col < 9; col += 3) {
                        wallCells[col + 9 * block] = cell;
                        wallCells[col + 1 + 9 * block] = (short) (cell + 1);
                        wallCells[col + 2 + 9 * block] = (short) (cell + 2);
                        cell += 5;
                    }
                }
                break;
        }
        for (int n = 0; n < wallCells.length; n++) {
            cellState[wallCells[n]] = 29;
        }
    }

    /**
     * Marks the 64 edge cells as walls, leaving 15 by 15 inner cells. This writes cellState only
     * and leaves wallCells as it was.
     */
    private static void buildBorders() {
        for (int i = 0; i < 17; i++) {
            cellState[i] = 29;
            cellState[272 + i] = 29;
        }
        for (int i = 0; i < 15; i++) {
            cellState[17 * (i + 1)] = 29;
        }
        for (int i = 0; i < 15; i++) {
            cellState[17 * (i + 2) - 1] = 29;
        }
    }

    /**
     * Draws the gallery. With nothing unlocked it shows a placeholder image; otherwise it shows
     * the selected picture with gray frame rings, plus left and right arrows when there is more
     * than one. A first paint clears the screen, and galleryPainted stops repeated drawing until a
     * key clears it.
     */
    public static void paintGallery(Graphics g, boolean firstPaint) {
        if (firstPaint) {
            galleryPainted = 0;
            if (unlockedCount == 0) {
                placeholderImage = GameUtil.loadImage("/no.jpg");
            } else {
                placeholderImage = null;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (galleryPainted == 0) {
            if (unlockedCount == 0) {
                if (placeholderImage != null) {
                    g.drawImage(placeholderImage, (screenWidth - placeholderImage.getWidth()) / 2,
                            (screenHeight - placeholderImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                levelImage = null;
                collectGarbage();
                levelImage = GameUtil.loadImage("/g" + Integer.toString(selectedPicture));
                // With 16 pulse colours, half is 8 and frame is 5.
                int half = pulseColors.length / 2;
                if (unlockedCount > 1) {
                    int frame = pulseColors.length / 3;
                    int top;
                    // If the space above the picture exceeds the frame by more than 16 pixels the
                    // picture is centred; otherwise the spare height is split in thirds so the
                    // arrows fit below. Either way it stays at least frame pixels from the top.
                    if ((screenHeight - levelImage.getHeight()) / 2 - frame > pulseColors.length) {
                        top = (screenHeight - levelImage.getHeight()) / 2;
                    } else {
                        top = (screenHeight - levelImage.getHeight() - pulseColors.length - frame * 2) / 3 + frame;
                    }
                    if (top < frame) {
                        top = frame;
                    }
                    g.drawImage(levelImage, (screenWidth - levelImage.getWidth()) / 2, top, Graphics.TOP | Graphics.LEFT);
                    g.setColor(pulseColors[0]);
                    g.drawRect((screenWidth - levelImage.getWidth()) / 2, top, levelImage.getWidth(),
                            levelImage.getHeight());
                    // Rings 1 to 4 are squares of the picture height plus twice the ring number,
                    // coloured from dark gray toward light.
                    for (int ring = 1; ring < frame; ring++) {
                        int size = levelImage.getHeight() + 2 * ring;
                        g.setColor(pulseColors[ring]);
                        g.drawRect((screenWidth - size) / 2, top - ring, size, size);
                    }
                    int arrowY;
                    if ((screenHeight - levelImage.getHeight()) / 2 - frame > pulseColors.length) {
                        arrowY = (screenHeight - levelImage.getHeight()) / 2 + levelImage.getHeight() + frame * 2 + 2;
                    } else {
                        arrowY = ((screenHeight - levelImage.getHeight() - pulseColors.length - frame * 2) / 3 + frame)
                                * 2 + levelImage.getHeight();
                    }
                    // Keeps the 16-pixel arrows on screen.
                    if (arrowY + pulseColors.length > screenHeight) {
                        arrowY = screenHeight - pulseColors.length;
                    }
                    // left arrow
                    int leftX = screenWidth / 2 - pulseColors.length;
                    // Each arrow is a 16-pixel triangle drawn as nested outlines whose colour runs
                    // from dark on the outside to white in the middle. The left arrow's base is at
                    // leftX and its point 16 pixels further left; the right arrow mirrors it.
                    for (int step = 0; step <= half; step++) {
                        g.setColor(pulseColors[step]);
                        g.drawLine(leftX - step, arrowY + step, leftX - pulseColors.length + step, arrowY + half);
                        g.drawLine(leftX - step, arrowY + pulseColors.length - step,
                                leftX - pulseColors.length + step, arrowY + half);
                        g.drawLine(leftX - step, arrowY + step, leftX - step, arrowY + pulseColors.length - step);
                    }
                    // right arrow
                    int rightX = screenWidth / 2 + pulseColors.length;
                    for (int step = 0; step <= half; step++) {
                        g.setColor(pulseColors[step]);
                        g.drawLine(rightX + step, arrowY + step, rightX + pulseColors.length - step, arrowY + half);
                        g.drawLine(rightX + step, arrowY + pulseColors.length - step,
                                rightX + pulseColors.length - step, arrowY + half);
                        g.drawLine(rightX + step, arrowY + step, rightX + step, arrowY + pulseColors.length - step);
                    }
                } else {
                    g.drawImage(levelImage, (screenWidth - levelImage.getWidth()) / 2,
                            (screenHeight - levelImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    g.setColor(pulseColors[0]);
                    g.drawRect((screenWidth - levelImage.getHeight()) / 2, (screenHeight - levelImage.getHeight()) / 2,
                            levelImage.getHeight(), levelImage.getHeight());
                    for (int ring = 1; ring < half; ring++) {
                        int size = levelImage.getHeight() + 2 * ring;
                        g.setColor(pulseColors[ring]);
                        g.drawRect((screenWidth - size) / 2, (screenHeight - size) / 2, size, size);
                    }
                }
            }
            galleryPainted = 1;
        }
    }

    /**
     * Left and Right step through unlocked pictures when more than one exists. Exit or Fire
     * releases the gallery images and returns to the menu.
     */
    public static void handleGalleryKey(int keyCode) {
        if (!KeyMap.isExit(keyCode) && !KeyMap.isFire(keyCode)) {
            if (unlockedCount > 1) {
                if (KeyMap.isLeft(keyCode)) {
                    // Skips pictures whose bit is clear, wrapping at both ends. The loop ends
                    // because unlockedCount above 1 means some bit below levelImageCount is set.
                    do {
                        selectedPicture--;
                        if (selectedPicture < 0) {
                            selectedPicture = levelImageCount - 1;
                        }
                    } while ((SnakeGame.unlockedPictures & (1 << selectedPicture)) == 0);
                    galleryPainted = 0;
                    return;
                }
                if (KeyMap.isRight(keyCode)) {
                    do {
                        selectedPicture++;
                        if (selectedPicture >= levelImageCount) {
                            selectedPicture = 0;
                        }
                    } while ((SnakeGame.unlockedPictures & (1 << selectedPicture)) == 0);
                    galleryPainted = 0;
                }
            }
            return;
        }
        placeholderImage = null;
        levelImage = null;
        host.showMenu();
    }
}
