import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static boolean musicOn;
    public static boolean paused;
    public static boolean visible;
    /**
     * Holds the current key bits read by paint. After a paint it is cleared only when elapsedTicks
     * is nonzero.
     */
    public static int frameCount;
    public static int elapsedTicks;
    /**
     * The key bits seen at the previous paint.
     */
    public static int keyHeld;
    /**
     * The key bits that went down since the previous paint. The screens test this rather than the
     * held bits.
     */
    public static int keyPressed;
    public static int holdFrames;
    public static boolean fireHeld;
    public static int frameCounter;
    public static Graphics graphics;

    private static boolean hasProgress;
    public static DirectGraphics directGraphics;

    public static Font font;


    public static int screenState;

    public static int lastScreen;

    public static boolean paused2;
    private static int comboCount2;
    private static int levelIndex;
    private static int pageIndex;

    /**
     * Only live during the splash, and set back to null when it ends.
     */
    private static Image[] splashImages;

    public static Image[] images;

    private static int[] idMap;

    public static String[] characterNames;

    long frameDelay;

    /**
     * When true, paint draws a debug overlay. Completing sequence B sets it.
     */
    private static boolean loadFailed;

    /**
     * Set when sequence A is completed.
     */
    private static boolean cheatMode;

    private static int secretIndexA;

    private static int secretIndexB;

    private static final int secretKeysA[];

    private static final int secretKeysB[];
    static int errorCode;

    private static int splashTimer;

    private static final String menuItems[];
    private static final int menuItemHeight;
    private static final int menuY;
    static boolean isLoaded;
    static boolean confirmQuit;
    static boolean confirmClear;
    static int confirmChoice;
    static int cursorY2;
    static boolean unlocked[];
    static boolean bgmPlaying;
    static boolean cleared;
    static int cameraX;
    static int cameraY;
    static char charBuf[];
    static int choiceCounts[];
    static Image background;
    static int boardCols;
    static int boardRows;
    static int cursorX;
    static int cursorY;
    static int counts[];
    static boolean cellFlags[][];
    static boolean gameWon;
    static boolean challengeUnlocked[];
    static boolean assetsLoaded;
    static boolean isWin;
    static int pendingIndex;
    static boolean exitConfirmOpen;
    static Image logoImage;
    static Image backgroundImage;
    static Image bgNear;
    static Image bgGround;
    static Image bgSky;
    static Image effectSheet;
    static Image bonusSheet;
    static short catFrames[][];
    static short dogFrames[][];
    static short bulletFrames[][];
    static short cardLayout[][];
    static short effectFrames[][];
    static short bonusFrames[][];
    static Image bubbleImg;
    static Image bg01Image;
    static Image bg02Image;
    static Image beijingImage;
    static Image buttonSheet;
    static Image frameSheet;
    static Image boardSheet;
    static Image bannerImage;
    static Image ballImage;
    static Image backButtonImage;
    static Image bottomBarImg;
    static Image buttonImage;
    static Image getImage;
    static Image bottomBarAltImg;
    static Image bg02_47Image;
    static Image bgImg2;
    static Image gradientImg;
    static Image caiImg;
    static Image eatCaiImg;
    static Image buttonSheet2;
    static Image arrowImage;
    static Image backgroundImage2;
    static Image bombSheet;
    static Image fanwanImage;
    static Image dialogSheet;
    static Image arrowImage2;
    static short boardSprites[][];
    static short gaugeLayout[][];
    static short boardFrames[][];
    static short cardFrames[][];
    static short buttonFrames[][];
    static short frameFrames[][];
    static short effectFramesA[][];
    static short effectFramesB[][];
    static short effectFramesC[][];
    static short buttonLayout[][];
    static short coinFrames[][];
    static short digitFrames[][];
    static AnimationPlayer leftCurtain;
    static AnimationPlayer enemyActor;
    static AnimationPlayer bulletActor;
    static AnimationPlayer bottomPanel;
    static AnimationPlayer bossActor;
    static AnimationPlayer comboBar;
    static AnimationPlayer bonusActor;
    static AnimationPlayer bannerPanel;
    static AnimationPlayer actorList[];
    static AnimationPlayer bgSprite;
    static AnimationPlayer bg2Sprite;
    static AnimationPlayer cursorSprite;
    static AnimationPlayer catSprites[];
    static AnimationPlayer bulletSprites[];
    static AnimationPlayer catSprites3[];
    static AnimationPlayer hintItem;
    static AnimationPlayer cursorPanel;
    static AnimationPlayer infoPanel;
    static AnimationPlayer boardActor;
    static AnimationPlayer clearItem;
    static AnimationPlayer greatSprite;
    static AnimationPlayer lifeActor;
    static int saveCount;
    static int barHeight;
    static int dialogHeightSmall;
    static int dialogHeightLarge;
    static boolean alertShown;
    static int alertX;
    static int alertY;
    static int loadStage;
    static int loadNextStage;
    static int loadStep;
    public static int stageIndex;
    static Random random;
    static boolean comboActive;
    static boolean isShaking;
    static boolean categoryEnabled[];
    static boolean clearedCells[][];
    static int comboCount;
    static int animTimer;
    static int nextScreen;
    static int effectTimer;
    static int ammo;
    static int combo;
    static int enemyHp[];
    static int roundTimer[];
    static boolean hitMap[][];
    static int enemyDirX[];
    static int bestScore[];
    static final int stageTimeLimit[];
    static final int catIntervals[][];
    static final int spawnRange[][];
    static final int baseKinds[];
    static final int chanceTable[][];
    static final int shotCooldown[][];
    static final int enemyWeights[][];
    private static final int difficultyWeights[][];
    static final int bonusTable[];
    static final int bonusTable2[];
    static final int hitZones[][];
    static final int laneYs[];
    static final int laneColors[];
    static final int bannerX[];
    static final int laneYs3[];
    static final int colorPalette[];
    static Vector effectList;
    static int cursorMode;
    static int dropMode;
    static int levelStars[];
    static boolean bonusFlash;
    static boolean hasBomb;
    static boolean hasShield;
    static boolean hasSpeed;
    static boolean curtainOpen;
    static boolean hasMagnet;
    static int coinCount;
    static int bonusPoints;
    static int blockCount;
    static int doorOpenCount;
    static int piecesPlaced;
    static int bounceCount;
    static int dropCount;
    static int fxImgIdx;
    static int fxColor;
    static int ghostY;
    static int dashTimer;
    static int hurtTimer;
    static int hardDropRows;
    static int comboStreak;
    static int brokenCount;
    static int maxCombo;
    static int checkpointX[];
    static int maxSlots;
    static int maxHeight;
    static final int challengeTimes[];
    static final int spawnChance[][];
    static final int distanceTable[][];
    static final int rangeTable[][];
    static final int lengthTable[];
    static final int bonusChance[][];
    static final int catchTargets[];
    static final int heightTable[];
    static final int bonusValue[];
    static final int positions[][];
    static Vector eventList;
    static int comboState;
    static int linkUp[][];
    static int linkDown[][];
    static int driftX;
    static int gravityStep;
    static int checkpointLevel;
    static boolean isMusicOn;
    static int bonusTimer;
    static int hazardTimer;
    static int doorTimer;
    static int caughtCount;
    static int bonusCount;
    static int bestScore3;
    static int leftHitSlot;
    static int blinkTimer;
    static final int levelTimeBonus[];
    static final int difficultyTable[][];
    static final int coinTable[];
    static final int levelIconIndex[];
    static final int delayTable[];
    static final int comboScores[][];
    static final int sinTable[];
    static int actionCounts[];
    static int dirtX1[];
    static int dirtX2[];
    static int dirtY1[];
    static int dirtY2[];
    static int dirtFlags[];
    public static SpriteFrame lanes[];
    static int lastLevel;
    static int pauseTimer;
    static int scaleX;
    static int scrollDirY;
    static boolean dragging;
    static boolean isVibrateOn;
    static boolean bonusMode;
    static boolean cancelled;
    public static int hitsTaken;
    public static int hitsDealt;
    public static int bonusTimer2;
    public static int health;
    public static int armor;
    public static int ammo2;
    public static int charFrame;
    public static int charState;
    public static int charDir;
    public static int charStep;
    public static int charSpeed;
    public static int bombs;
    public static int charFall;
    public static int charLanding;
    public static int charStuck;
    public static int powerLevel;
    public static int angle;
    public static int charHurtState;
    public static int bgOffset;
    public static int charWinState;
    public static int charItemCount;
    public static int bestScore2;
    static boolean isCharMoving;
    static int activeLane;
    static int laneSpeed;
    static final int barrelTable[];
    static final int barrelRanges[][];
    static final int bulletRanges[][];
    static final int enemyTypeA[];
    static final int fireTable[];
    static final int enemyTable[][];
    static final int destroyTargets[];
    static final int enemySprite[];
    static final int bonusValue2[];
    static final int laneCoords[][];
    static final int levelSteps[];
    static Vector activeTargets;
    static Vector bulletList;
    static int enemyCursor;
    static int bonusFlags[];
    static int enemyPhase[];
    static int enemyTimers[];
    static int effectTimers[];
    static boolean enemyAlive;
    static boolean bannerShowing;
    static int cameraX2;
    static int cameraY2;
    static int bannerTicks;
    static int activeCount;
    static int fireTimer;
    static int destroyedCount;
    static int burstCount;
    static boolean blocked;
    static boolean challengeDone;
    static int coinsCollected;
    static int hintFrames;
    static int shakeFrames;
    static boolean gameLocked;
    static int freezeTicks;
    static int goalTimer;
    static int continueCursor;
    static int textTimer;
    static int textSpeed;
    static final String categoryNames[];
    static boolean goToMenu;
    public static final char letterGlyphs[][];
    public static final char hotKeys[];
    private static char bufferChars[];
    private static int hudX;
    private static int lineCount;
    private static int entryCount;
    private static int hudHeight;
    private static int hudOffset;
    private static int hudScale;
    private static int hudAlpha;
    private static int lineStarts[];
    private static int lineEnds[];
    private static int breakLines[];
    private static int hudRowD[];
    private static int lineHeight;
    private static int alignMode;
    private static int animLoop;
    private static int animPhase;
    private static int animSpeed;
    private static boolean isAnimating;
    static int bulletX[];
    static int bulletY[];
    static int bulletDir[];
    static int bulletHead;
    static int bulletTail;
    public static final int levelOrder[];
    public static Player bgmPlayer;
    public static String bgmFiles[];
    private static boolean canPlayMusic;

    // Follows two hidden key sequences; finishing one of them sets its flag.
    private static void checkSecretKey(int keys)
    {
        // A zero key set means nothing was pressed this frame, so both sequences keep their
        // progress.
        if(keys != 0)
        {
            // Sequence A is tested first. A key that fits A's next step leaves B's progress
            // untouched, and a key that fits both steps advances only A.
            if((keys & secretKeysA[secretIndexA]) != 0)
            {
                // Finishing all 8 steps of A sets cheatMode and starts A over.
                if(++secretIndexA >= secretKeysA.length)
                {
                    cheatMode = true;
                    secretIndexA = 0;
                    return;
                }
            } else
            if((keys & secretKeysB[secretIndexB]) != 0)
            {
                if(++secretIndexB >= secretKeysB.length)
                {
                    // Finishing all 5 steps of B sets loadFailed, which turns on the debug overlay
                    // in paint.
                    loadFailed = true;
                    secretIndexB = 0;
                    return;
                }
            } else
            {
                // Any key that fits neither expected step sends both sequences back to their
                // start.
                secretIndexA = 0;
                secretIndexB = 0;
            }
        }
    }

    public final void paint(Graphics g)
    {
        // visible guards against re-entry while a frame is being drawn. The static initialiser
        // sets it to true, so paint draws nothing until it is cleared.
        if(visible)
            return;
        visible = true;
        // frameCount carries the current key bits here. fireHeld is true only when the same
        // nonzero set of keys is down as at the previous paint; any change, or no keys, clears it.
        if(keyHeld != frameCount)
            fireHeld = false;
        else
        if(frameCount != 0)
            fireHeld = true;
        // These are the bits that are down now but were up at the previous paint. For example,
        // keyHeld 0x20 and frameCount 0x24 give keyPressed 0x04.
        keyPressed = ~keyHeld & frameCount;
        keyHeld = frameCount;
        // This counts consecutive paints with an unchanged nonzero key set, and drops back to 0 on
        // any change or release.
        if(fireHeld)
            holdFrames++;
        else
            holdFrames = 0;
        graphics = g;
        graphics.setFont(font);
        // The DirectGraphics is fetched again each frame because it wraps this call's Graphics.
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        switch(screenState)
        {
        case 0:
            drawSplash();
            break;

        case 3:
            drawMainMenu();
            break;

        case 4:
            drawOptions();
            break;

        case 5:
            drawMenu();
            break;

        case 6:
            drawHud3();
            break;

        case 7:
            drawPlay();
            break;

        case 8:
            drawPlayIntro();
            break;

        case 10:
            drawPlayPause();
            break;

        case 9:
            drawPlayOutro();
            break;

        case 12:
            drawScene();
            break;

        case 16:
            drawIntro2();
            break;

        case 17:
            drawLevelSelect();
            break;

        case 18:
            drawCredits();
            break;

        case 19:
            drawLoadingScreen();
            break;

        case 20:
            askMusicChoice();
            break;

        case 21:
            drawExtras();
            break;

        case 22:
            drawBookScreen();
            break;

        case 23:
            drawReturnPrompt();
            break;

        // Screen 24 draws nothing unless nextScreen is 1 or 2.
        case 24:
            if(nextScreen == 1)
                updateResultButtons();
            else
            if(nextScreen == 2)
                drawUnlockMessage();
            break;

        default:
            break;
        }
        // The debug overlay is drawn after the screen so it sits on top of it.
        if(loadFailed)
        {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xff0000);
            // fps is 1000 divided by frameDelay in ms, with zero or negative delays clamped to 1.
            // For example, a delay of 50 gives 20 fps. The memory figures below are in KB.
            graphics.drawString((new StringBuffer()).append("delay: ").append(frameDelay).append("  fps: ").append(1000L / (frameDelay <= 0L ? 1L : frameDelay)).toString(), 20, 20, 20);
            graphics.drawString((new StringBuffer()).append("total=: ").append(Runtime.getRuntime().totalMemory() / 1024L).toString(), 20, 40, 0);
            graphics.drawString((new StringBuffer()).append("use=: ").append((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L).toString(), 20, 60, 0);
            graphics.drawString((new StringBuffer()).append("Exception: ").append(errorCode).toString(), 0, 0, 0);
        }
        // frameCount is cleared only when elapsedTicks is nonzero. Otherwise the same key bits
        // reach the next paint, where they count as held rather than newly pressed.
        if(elapsedTicks != 0)
            frameCount = 0;
        elapsedTicks = 0;
        // graphics is valid only inside paint. Clearing it keeps the static draw helpers from
        // using a stale Graphics.
        graphics = null;
        visible = false;
    }

    /**
     * Shows a black screen with a prompt. Key 0x20 or 0x10000 returns to lastScreen.
     */
    private static void drawReturnPrompt()
    {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        // Anchor 17 is HCENTER|TOP. Raising y by half the font height centres the text vertically
        // around 160.
        graphics.drawString("\u63095\u952E\u8FD4\u56DE", 240 >> 1, 160 - (font.getHeight() >> 1), 17);
        if((keyPressed & 0x20) != 0 || (keyPressed & 0x10000) != 0)
        {
            screenState = lastScreen;
            resetInput(3);
            // Music restarts only when returning to a real screen (not -1), music is allowed and a
            // player exists.
            if(screenState != -1 && canPlayMusic && bgmPlayer != null)
                setMusicPlaying(true);
        }
    }

    /**
     * The splash runs over 30 paints. Paints 0–14 show "a" centred, and paints 15–29 show "b" at
     * the top-left with "d" centred over it.
     */
    private static void drawSplash()
    {
        fillScreen(0xffffff);
        // Load errors are swallowed, so the splash still counts to 30 and moves on to loading.
        try
        {
            // The array is allocated only if it is missing at paint 0 or 15, so the images loaded
            // at 15 go into the existing array.
            if(splashTimer % 15 == 0 && splashImages == null)
                splashImages = new Image[2];
            if(splashTimer == 0)
                splashImages[0] = loadImage("a");
            else
            if(splashTimer == 15)
            {
                splashImages[0] = loadImage("b");
                splashImages[1] = loadImage("d");
            }
        }
        catch(Exception exception) { }
        if(splashTimer < 15)
            graphics.drawImage(splashImages[0], 240 >> 1, 320 >> 1, 3);
        else
        if(splashTimer < 30)
        {
            graphics.drawImage(splashImages[0], 0, 0, 20);
            graphics.drawImage(splashImages[1], 240 >> 1, 320 >> 1, 3);
        }
        // Because of the post-increment, this runs on the 30th paint. The images are released and
        // collected before the loading screen, which is told to continue to screen 20.
        if(splashTimer++ == 29)
        {
            splashImages = null;
            System.gc();
            splashTimer = 0;
            screenState = 19;
            loadStage = 0;
            loadNextStage = 20;
        }
    }

    /**
     * A three-item menu whose selection wraps at both ends. Confirming opens a text page built
     * from /word.txt.
     */
    private static void drawMenu()
    {
        beginFrame();
        graphics.setClip(0, 0, 240, 320);
        drawMenuButton(6, 10);
        drawTopPanel();
        drawBottomPanel();
        for(int i = 0; i < menuItems.length; i++)
        {
            if(levelIndex == i)
                graphics.setColor(255);
            else
                graphics.setColor(0);
            graphics.drawString(menuItems[i], 120, menuY + i * menuItemHeight, 17);
        }

        // The selection wraps, so moving up from item 0 selects item 2, and moving down from item
        // 2 selects item 0.
        if((keyPressed & 0x4000) != 0 || (keyPressed & 4) != 0)
            levelIndex = --levelIndex >= 0 ? levelIndex : menuItems.length - 1;
        else
        if((keyPressed & 0x40000) != 0 || (keyPressed & 0x100) != 0)
            levelIndex = ++levelIndex <= menuItems.length - 1 ? levelIndex : 0;
        else
        if((keyPressed & 0x11000) != 0 || (keyPressed & 0x20) != 0)
        {
            // Each item lays out its own section of /word.txt (4, 5 or 6) into a 220×260 area.
            // Screens 7, 8 and 9 all render through drawPlay.
            if(levelIndex == 0)
            {
                loadAndLayout("/word.txt", 4, font, 1, 220, 260);
                screenState = 7;
            } else
            if(levelIndex == 1)
            {
                loadAndLayout("/word.txt", 5, font, 1, 220, 260);
                screenState = 8;
            } else
            if(levelIndex == 2)
            {
                loadAndLayout("/word.txt", 6, font, 1, 220, 260);
                screenState = 9;
            }
            levelIndex = 0;
            // Text pages are numbered from 1.
            pageIndex = 1;
        }
        // Back is tested outside the chain above. On a frame that also confirms, back wins and
        // overrides the screen just chosen.
        if((keyPressed & 0x2000) != 0)
        {
            levelIndex = 0;
            // hasProgress decides whether back leads to screen 3 or screen 12.
            if(hasProgress)
            {
                screenState = 3;
                return;
            }
            screenState = 12;
        }
    }

    // Draws the given frame horizontally centred on the screen.
    private static void drawMenuButton(int frame, int y)
    {
        // The subtraction binds before the shift, so this is (240 - width) / 2. A frame 100 wide
        // lands at x 70.
        drawFrame(logoImage, catFrames, frame, 240 - catFrames[frame][2] >> 1, y, 0);
    }

    /**
     * Text page reached from screen 3. Back discards the laid-out text and returns there.
     */
    private static void drawHud3()
    {
        beginFrame();
        graphics.setClip(0, 0, 240, 320);
        drawMenuButton(7, 10);
        drawBottomPanel();
        adjustSelection();
        graphics.setColor(0);
        drawText(graphics, pageIndex, 10, 30);
        // The page counter sits on baseline 315, centred on the slash at x 120.
        drawNumber(120, 315, pageIndex, getLineCount());
        if((keyPressed & 0x2000) != 0)
        {
            resetText();
            screenState = 3;
            return;
        }
    }

    // Draws "page/pageCount" with digit sprites, centred on the slash at x.
    private static void drawNumber(int x, int y, int page, int pageCount)
    {
        // This branch handles page counts up to 99. Below 10, pageCount and page are used directly
        // as frame indices, so they must be 0–9.
        if(pageCount >= 10)
        {
            int tens = 0;
            int ones = 0;
            if(page >= 10)
            {
                tens = page / 10;
                ones = page % 10;
                // The tens digit sits one slash-width to the left of where the ones digit goes.
                drawFrame(arrowImage2, digitFrames, tens, -digitFrames[10][2] - 8 + x - (digitFrames[10][2] >> 1), y - digitFrames[tens][3], 0);
                drawFrame(arrowImage2, digitFrames, ones, -8 + x - (digitFrames[10][2] >> 1), y - digitFrames[ones][3], 0);
            } else
            {
                drawFrame(arrowImage2, digitFrames, page, -8 + x - (digitFrames[10][2] >> 1), y - digitFrames[page][3], 0);
            }
            drawFrame(arrowImage2, digitFrames, 10, x - (digitFrames[10][2] >> 1), y - digitFrames[10][3], 0);
            tens = pageCount / 10;
            ones = pageCount % 10;
            // The denominator starts 2 px right of the slash, and its ones digit follows after the
            // width of the tens digit. For example, with x 120 and a slash 10 wide, the slash
            // spans 115–125, a one-digit page sits at 107 and the denominator starts at 127.
            drawFrame(arrowImage2, digitFrames, tens, 2 + x + (digitFrames[10][2] >> 1), y - digitFrames[tens][3], 0);
            drawFrame(arrowImage2, digitFrames, ones, digitFrames[tens][2] + 2 + x + (digitFrames[10][2] >> 1), y - digitFrames[ones][3], 0);
            return;
        } else
        {
            drawFrame(arrowImage2, digitFrames, page, -8 + x - (digitFrames[10][2] >> 1), y - digitFrames[page][3], 0);
            drawFrame(arrowImage2, digitFrames, 10, x - (digitFrames[10][2] >> 1), y - digitFrames[10][3], 0);
            drawFrame(arrowImage2, digitFrames, pageCount, 2 + x + (digitFrames[10][2] >> 1), y - digitFrames[pageCount][3], 0);
            return;
        }
    }

    private static void drawPlayIntro()
    {
        drawPlay();
    }

    private static void drawPlayOutro()
    {
        drawPlay();
    }

    private static void drawPlayPause()
    {
        drawPlay();
    }

    /**
     * Shared by screens 7, 8 and 9. Back discards the text and returns to menu screen 5 with the
     * first item selected.
     */
    private static void drawPlay()
    {
        beginFrame();
        graphics.setClip(0, 0, 240, 320);
        drawBottomPanel();
        adjustSelection();
        graphics.setColor(0);
        drawText(graphics, pageIndex, 10, 30);
        drawNumber(120, 315, pageIndex, getLineCount());
        if((keyPressed & 0x2000) != 0)
        {
            resetText();
            screenState = 5;
            levelIndex = 0;
            return;
        }
    }

    /**
     * Order matters in this block. font must be set before menuItemHeight, and laneYs before the
     * arrays derived from it.
     */
    static 
    {
        musicOn = true;
        visible = true;
        // The arguments 32, 0, 8 are FACE_MONOSPACE, STYLE_PLAIN and SIZE_SMALL.
        font = Font.getFont(32, 0, 8);
        screenState = 0;
        comboCount2 = 0;
        // Starting at 1, the first visit to the menu highlights the second item. Later visits
        // start at 0, because selecting or backing out resets it.
        levelIndex = 1;
        pageIndex = 1;
        characterNames = (new String[] {
            "sanmao4", "sanmao3", "sanmao2", "sanmao", "zhang", "yanhua", "great"
        });
        secretKeysA = (new int[] {
            256, 256, 4, 4, 64, 16, 64, 16
        });
        secretKeysB = (new int[] {
            1024, 8, 8, 128, 1024
        });
        menuItems = (new String[] {
            "\u6E38\u620F\u7B80\u4ECB", "\u73A9\u6CD5\u6307\u5357", "\u64CD\u4F5C\u8BF4\u660E"
        });
        // Each row is one font line plus 2 px, which is why font has to be set above.
        menuItemHeight = font.getHeight() + 2;
        menuY = 120;
        unlocked = new boolean[4];
        charBuf = (new char[] {
            'A', 'B', 'C', 'D'
        });
        choiceCounts = (new int[] {
            5, 6, 6, 4
        });
        boardCols = 10;
        boardRows = 10;
        counts = new int[4];
        cellFlags = new boolean[4][4];
        challengeUnlocked = new boolean[4];
        saveCount = 0;
        barHeight = 3;
        dialogHeightSmall = 40;
        dialogHeightLarge = 70;
        loadStep = 1;
        stageIndex = 0;
        // Seeding with the current time makes each run's sequence different.
        random = new Random(System.currentTimeMillis());
        categoryEnabled = new boolean[4];
        clearedCells = new boolean[4][4];
        enemyHp = new int[4];
        roundTimer = new int[4];
        hitMap = new boolean[4][4];
        enemyDirX = new int[4];
        bestScore = new int[4];
        stageTimeLimit = (new int[] {
            700, 850, 1000, 1000
        });
        catIntervals = (new int[][] {
            new int[] {
                0, 150, 300, 450, 600
            }, new int[] {
                0, 150, 300, 400, 500, 600, 750
            }, new int[] {
                0, 200, 400, 600, 700, 800, 900
            }, new int[] {
                0, 200, 400, 600, 700, 800, 900
            }
        });
        spawnRange = (new int[][] {
            new int[] {
                6, 8
            }, new int[] {
                7, 9
            }, new int[] {
                8, 10
            }, new int[] {
                8, 10
            }
        });
        baseKinds = (new int[] {
            20, 24, 24, 24
        });
        chanceTable = (new int[][] {
            new int[] {
                25, 50, 25
            }, new int[] {
                25, 50, 25
            }, new int[] {
                33, 34, 33
            }, new int[] {
                33, 34, 33
            }
        });
        shotCooldown = (new int[][] {
            new int[] {
                15, 20
            }, new int[] {
                10, 15
            }, new int[] {
                5, 10
            }, new int[] {
                5, 10
            }
        });
        enemyWeights = (new int[][] {
            new int[] {
                60, 100
            }, new int[] {
                70, 100
            }, new int[] {
                80, 100
            }, new int[] {
                80, 100
            }
        });
        difficultyWeights = (new int[][] {
            new int[] {
                10, 10, 10
            }, new int[] {
                20, 20, 20
            }, new int[] {
                30, 30, 30
            }, new int[] {
                30, 30, 30
            }
        });
        bonusTable = (new int[] {
            20, 40, 60, 60
        });
        bonusTable2 = (new int[] {
            30, 50, 75, 10
        });
        // Each row starts 6 px above the matching laneYs entry, for example 274 = 280 - 6.
        hitZones = (new int[][] {
            new int[] {
                0, 274, 176, 13
            }, new int[] {
                0, 288, 176, 13
            }, new int[] {
                0, 302, 176, 12
            }
        });
        laneYs = (new int[] {
            280, 294, 308
        });
        // These arrays are offsets of laneYs. bannerX comes out as 273, 287, 301 and laneYs3 as
        // 265, 279, 293.
        laneColors = (new int[] {
            laneYs[0], laneYs[1], laneYs[2]
        });
        bannerX = (new int[] {
            laneYs[0] - 7, laneYs[1] - 7, laneYs[2] - 7
        });
        laneYs3 = (new int[] {
            laneYs[0] - 15, laneYs[1] - 15, laneYs[2] - 15
        });
        int raisedLaneYs[] = new int[3];
        raisedLaneYs[0] = laneYs[0] - 6;
        raisedLaneYs[1] = laneYs[1] - 6;
        raisedLaneYs[2] = laneYs[2] - 6;
        int highLaneYs[] = new int[3];
        highLaneYs[0] = laneYs[0] - 44;
        highLaneYs[1] = laneYs[1] - 44;
        highLaneYs[2] = laneYs[2] - 44;
        colorPalette = (new int[] {
            65280, 255, 0xff0000
        });
        effectList = new Vector();
        cursorMode = 1;
        dropMode = 1;
        levelStars = (new int[] {
            1, 1, 1
        });
        checkpointX = (new int[] {
            15, 10, 10
        });
        maxSlots = 10;
        maxHeight = 100;
        challengeTimes = (new int[] {
            400, 600, 600, 600
        });
        spawnChance = (new int[][] {
            new int[] {
                50
            }, new int[] {
                25, 50, 75
            }, new int[] {
                25, 50, 75
            }, new int[] {
                25, 50, 75
            }
        });
        distanceTable = (new int[][] {
            new int[] {
                0, 200, 400
            }, new int[] {
                0, 200, 300, 350, 400, 450, 500
            }, new int[] {
                0, 200, 300, 350, 400, 450, 500, 550, 600
            }, new int[] {
                0, 200, 300, 350, 400, 450, 500, 550, 600
            }
        });
        rangeTable = (new int[][] {
            new int[] {
                5, 15
            }, new int[] {
                8, 15
            }, new int[] {
                5, 8
            }, new int[] {
                5, 8
            }
        });
        lengthTable = (new int[] {
            6, 6, 10, 10
        });
        bonusChance = (new int[][] {
            new int[] {
                60, 10
            }, new int[] {
                50, 10
            }, new int[] {
                40, 10
            }, new int[] {
                40, 10
            }
        });
        catchTargets = (new int[] {
            30, 35, 60, 10
        });
        heightTable = (new int[] {
            10, 20, 30, 30
        });
        bonusValue = (new int[] {
            20, 40, 60, 60
        });
        positions = (new int[][] {
            new int[] {
                25, 78
            }, new int[] {
                75, 78
            }, new int[] {
                165, 78
            }, new int[] {
                215, 78
            }
        });
        eventList = new Vector();
        comboState = -1;
        linkUp = (new int[][] {
            new int[] {
                4, -1, -1, 6
            }, new int[] {
                4, -1, 6, 8
            }, new int[] {
                2, 4, 6, 8
            }, new int[] {
                2, 4, 6, 8
            }
        });
        linkDown = (new int[][] {
            new int[] {
                -1, 0, 3, -1
            }, new int[] {
                -1, 0, 2, 3
            }, new int[] {
                0, 1, 2, 3
            }, new int[] {
                0, 1, 2, 3
            }
        });
        driftX = 1;
        gravityStep = 1;
        checkpointLevel = 1;
        levelTimeBonus = (new int[] {
            1000, 1200, 1400, 1400
        });
        difficultyTable = (new int[][] {
            new int[] {
                50, 25
            }, new int[] {
                40, 30
            }, new int[] {
                33, 33
            }, new int[] {
                33, 33
            }
        });
        coinTable = (new int[] {
            80, 80, 50, 50
        });
        levelIconIndex = (new int[] {
            6, 9, 14, 2
        });
        delayTable = (new int[] {
            5, 6, 5, 20
        });
        comboScores = (new int[][] {
            new int[] {
                50, 50, 50
            }, new int[] {
                60, 60, 60
            }, new int[] {
                80, 80, 80
            }, new int[] {
                80, 80, 80
            }
        });
        // Index i in degrees 0–90 holds roughly 1000·cos(i°). Index 0 gives 1000 and index 60
        // gives 500.
        sinTable = (new int[] {
            1000, 999, 999, 998, 997, 996, 994, 992, 990, 987, 
            984, 981, 978, 974, 970, 965, 961, 956, 951, 945, 
            939, 933, 927, 920, 913, 906, 898, 891, 882, 874, 
            866, 857, 848, 838, 829, 819, 809, 798, 788, 777, 
            766, 754, 743, 731, 719, 707, 694, 681, 669, 656, 
            642, 629, 615, 601, 587, 573, 559, 544, 529, 515, 
            500, 484, 469, 453, 438, 422, 406, 390, 374, 358, 
            342, 325, 309, 292, 275, 258, 241, 224, 207, 190, 
            173, 156, 139, 121, 104, 87, 69, 52, 34, 17, 
            17
        });
        actionCounts = new int[9];
        dirtX1 = new int[2];
        dirtX2 = new int[2];
        dirtY1 = new int[2];
        dirtY2 = new int[2];
        dirtFlags = new int[2];
        lastLevel = -1;
        pauseTimer = 240;
        scaleX = 1;
        scrollDirY = 1;
        laneSpeed = 10;
        barrelTable = (new int[] {
            600, 750, 900, 900
        });
        barrelRanges = (new int[][] {
            new int[] {
                0, 450, 600
            }, new int[] {
                0, 600, 750
            }, new int[] {
                0, 700, 900
            }, new int[] {
                0, 700, 900
            }
        });
        bulletRanges = (new int[][] {
            new int[] {
                15, 20
            }, new int[] {
                10, 15
            }, new int[] {
                5, 8
            }, new int[] {
                5, 8
            }
        });
        enemyTypeA = (new int[] {
            8, 8, 5, 5
        });
        fireTable = (new int[] {
            10, 15, 15, 15
        });
        int enemySteps[] = new int[4];
        enemySteps[0] = 1;
        enemySteps[1] = 1;
        enemySteps[2] = 2;
        enemySteps[3] = 2;
        enemyTable = (new int[][] {
            new int[] {
                1, 100
            }, new int[] {
                1, 80
            }, new int[] {
                2, 50
            }, new int[] {
                2, 50
            }
        });
        destroyTargets = (new int[] {
            20, 30, 60, 10
        });
        enemySprite = (new int[] {
            10, 20, 30, 30
        });
        bonusValue2 = (new int[] {
            50, 100, 150, 150
        });
        // A 3×3 grid stored row by row, where index = row*3 + col. Index 4 is the centre cell at
        // (120, 220).
        laneCoords = (new int[][] {
            new int[] {
                80, 180
            }, new int[] {
                120, 180
            }, new int[] {
                160, 180
            }, new int[] {
                80, 220
            }, new int[] {
                120, 220
            }, new int[] {
                160, 220
            }, new int[] {
                80, 260
            }, new int[] {
                120, 260
            }, new int[] {
                160, 260
            }
        });
        levelSteps = (new int[] {
            1, 1, 2, 2
        });
        activeTargets = new Vector();
        bulletList = new Vector();
        enemyCursor = -1;
        // Nine entries, as many as laneCoords.
        bonusFlags = (new int[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0
        });
        enemyPhase = (new int[] {
            0, 1, 2, 3, 4, 5, 6, 7, 8
        });
        enemyTimers = new int[9];
        effectTimers = new int[9];
        hintFrames = 10;
        textSpeed = 10;
        categoryNames = (new String[] {
            "\u201C\u603B\u662F\u6328\u6253\u201D", "\u201C\u521D\u5B66\u4E4D\u7EC3\u201D", "\u201C\u4EFB\u91CD\u9053\u8FDC\u201D", "\u201C\u96BE\u4EE5\u4E0B\u624B\u201D"
        });
        letterGlyphs = (new char[][] {
            new char[] {
                'H'
            }, new char[] {
                'A'
            }, new char[] {
                'S'
            }, new char[] {
                'D'
            }, new char[] {
                'I'
            }, new char[] {
                'G'
            }, new char[] {
                'C'
            }
        });
        hotKeys = (new char[] {
            'n', 'p'
        });
        isAnimating = true;
        // These three parallel arrays share a capacity of 30 entries.
        bulletX = new int[30];
        bulletY = new int[30];
        bulletDir = new int[30];
        levelOrder = (new int[] {
            0, 1, 0, 1
        });
        bgmFiles = (new String[] {
            "/sanmao_bgm1.mid", "/sanmao_bgm2.mid"
        });
    }
}
