import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas. Its game, menu and loading state lives in static fields shared by the static
 * helpers below.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    public static boolean musicOn             = true;
    public static boolean paused;
    public static boolean visible               = true;
    public static int timestamp;
    public static int lastKeysPressed;
    public static int pressedKeys;
    public static Graphics graphics;
    private static boolean backAllowed;
    public static DirectGraphics directGraphics;
    public static Font font = Font.getFont(32, 0, 8);
    public static int screenState              = 0;
    public static boolean paused2;
    private static int comboCount2          = 0;
    private static int levelAttempts        = 1;
    public static Image[] gameImages;
    private static int[] imageSlotByHash;
    /**
     * Order matters: an entry's index is its gameImages slot.
     */
    public static String[] ASSET_CATEGORIES = {"sanmao4", "sanmao3", "sanmao2", "sanmao", "zhang", "yanhua", "great"};
    private static boolean loadSucceeded;
    static int costTable;
    static boolean showQuitConfirm;
    static boolean keyLocked;
    static int cursorX;
    static int cursorY;
    static boolean[] keyStates;
    static boolean initialized;
    static boolean running;
    static int frameCount;
    static int tick;
    static char[] textBuffer;
    static int[] textWidths;
    static Image bufferImage;
    static int textX;
    static int textY;
    static int textWidth;
    static int textHeight;
    static int[] records;
    static boolean[][] unlockFlags;
    static boolean recordLoaded;
    static boolean[] levelFlags;
    static boolean soundPlaying;
    static boolean showSaveDialog;
    static int saveDialogFocus;
    static boolean showQuitDialog;
    static Image newGameImage;
    static Image collectionImage;
    static Image pageImage1;
    static Image pageImage2;
    static Image pageImage3;
    static Image pauseMenuImage;
    static Image gameOverImage;
    static short[][] tileFrames;
    static short[][] overlayFrames;
    static short[][] panelFrames;
    static short[][] badgeFrames;
    static short[][] menuItemFrames;
    static short[][] hudFrames;
    static Image pauseImage;
    static Image stage1Background;
    static Image stage2Background;
    static Image stage3Background;
    static Image stage4Background;
    static Image lingImage;
    static Image nubImage;
    static Image expressionImage;
    static Image expressionBackground;
    static Image returnImage;
    static Image stage1Overlay;
    static Image buttonImage;
    static Image collectImage;
    static Image hardDiskImage;
    static Image stage2Overlay;
    static Image gtsImage;
    static Image arrowImage;
    static Image logoImage;
    static Image newCollectionImage;
    static Image fanwanImage;
    static Image yesNoImage;
    static Image nbImage;
    static short[][] titleFrames;
    static short[][] menuFrames;
    static short[][] buttonFrames;
    static short[][] numberFrames;
    static short[][] digitFrames;
    static short[][] iconFrames;
    static short[][] labelFrames;
    static short[][] markerFrames;
    static short[][] textFrames;
    static short[][] arrowFrames;
    static short[][] scoreFrames;
    static short[][] cursorFrames;
    static AnimationPlayer spritePlayer;
    static AnimationPlayer spritePlayer2;
    static AnimationPlayer spritePlayer3;
    static AnimationPlayer spritePlayer4;
    static AnimationPlayer spritePlayer5;
    static AnimationPlayer spritePlayer6;
    static AnimationPlayer spritePlayer7;
    static AnimationPlayer spritePlayer8;
    static AnimationPlayer[] spritePlayer9s;
    static AnimationPlayer spritePlayer10;
    static AnimationPlayer spritePlayer11;
    static AnimationPlayer spritePlayer12;
    static AnimationPlayer spritePlayer13;
    static AnimationPlayer spritePlayer14;
    static AnimationPlayer spritePlayer15;
    static int loadProgress;
    static int borderHeight;
    static int loadTarget;
    static int nextScreen;
    static int loadStep;
    public static int currentStageId;
    static Random random;
    static boolean machinegunMode;
    static boolean booster;
    static boolean[] itemFlags;
    static boolean[][] cellFlags;
    static int roundTimer;
    static int roundFrame;
    static int roundCount;
    static int roundScore;
    static int roundBonus;
    static int menuFocus;
    static int[] stageLevels;
    static int[] stageTimeLimits;
    static int[] stageScores;
    static final int[] stage1Limits;
    static Vector stage1Objects;
    static int stage1Level;
    static int stage1Wave;
    static int[] stage1Slots;
    static boolean stage1Started;
    static boolean stage1Hit;
    static boolean stage1Missed;
    static boolean stage1Bonus;
    static boolean stage1Finished;
    static boolean stage1Failed;
    static int stage1Timer;
    static int stage1Frame;
    static int stage1Step;
    static int stage1Count;
    static int stage1Combo;
    static int stage1Hits;
    static int stage1Misses;
    static int stage1Points;
    static int stage1Delay;
    static int stage1Speed;
    static int stage1Index;
    static int stage1Phase;
    static int stage1Target;
    static int stage1Offset;
    static int stage1Streak;
    static int stage1Total;
    static final int[] stage2Limits;
    static Vector stage2Objects;
    static int stage2Selected;
    static int stage2Level;
    static int stage2Wave;
    static int stage2Speed;
    static boolean stage2Finished;
    static int stage2Timer;
    static int stage2Frame;
    static int stage2Step;
    static int stage2Count;
    static int stage2Combo;
    static int stage2Hits;
    static int stage2Misses;
    static int stage2Points;
    static final int[] stage3Limits;
    static final int[] stage3Spans;
    static final int[] stage3Speeds;
    static int[] stage3Cells;
    static int[] stage3PosX;
    static int[] stage3PosY;
    static int[] stage3SpeedX;
    static int[] stage3SpeedY;
    static int[] stage3Timers;
    public static SpriteFrame[] stage3Items;
    static int stage3Selected;
    static int stage3Distance;
    static int stage3Level;
    static int stage3Wave;
    static boolean stage3Finished;
    static boolean stage3Failed;
    static boolean stage3Moving;
    static boolean stage3Falling;
    public static int stage3Timer;
    public static int stage3Frame;
    public static int stage3Step;
    public static int stage3Count;
    public static int stage3Combo;
    public static int stage3Hits;
    public static int stage3Misses;
    public static int stage3Points;
    public static int stage3Delay;
    public static int stage3Speed;
    public static int stage3Index;
    public static int stage3Phase;
    public static int stage3Target;
    public static int stage3Offset;
    public static int stage3Streak;
    public static int stage3Total;
    public static int stage3JumpY;
    public static int stage3ScrollX;
    public static int stage3Height;
    public static int stage3Angle;
    public static int stage3Power;
    public static int stage3Rest;
    static final int[] stage4Limits;
    static Vector stage4Objects;
    static Vector stage4Effects;
    static int stage4Selected;
    static int[] stage4Marks;
    static int[] stage4Order;
    static int[] stage4Shown;
    static int[] stage4Matched;
    static boolean stage4Finished;
    static boolean stage4Failed;
    static int stage4Timer;
    static int stage4Frame;
    static int stage4Step;
    static int stage4Count;
    static int stage4Combo;
    static int stage4Hits;
    static int stage4Misses;
    static boolean gameOver;
    static int gameOverTimer;
    /**
     * Indexed by currentStageId for stage music. The menu picks at random from entries 0..3.
     */
    public static final int[] musicIds;

    /**
     * Resets the shared round state, then the state of one mini-game chosen by game (0..3). The
     * level and its time limit are stored under currentStageId, not under game. The level indexes
     * the matching limits table, so it must be within that table's length. The object vectors must
     * already exist, because each one is cleared before it is replaced.
     */
    private static void initStage(int game, int level) {
        booster = false;
        machinegunMode = false;
        menuFocus = 0;
        roundBonus = 0;
        roundScore = 0;
        roundCount = 0;
        roundFrame = 0;
        roundTimer = 0;
        gameOver = false;
        gameOverTimer = 0;

        switch (game) {
            case 0:
                stage1Objects.removeAllElements();
                stage1Objects = null;
                stage1Objects = new Vector<>();
                stage1Timer = 0;
                stageLevels[currentStageId] = level;
                stageTimeLimits[currentStageId] = stage1Limits[level];
                stage1Level = 1;
                stage1Wave = 1;

                for (int x = 0; x < stage1Slots.length; x++) {
                    stage1Slots[x] = 1;
                }

                stage1Failed = false;
                stage1Finished = false;
                stage1Bonus = false;
                stage1Missed = false;
                stage1Hit = false;
                stage1Started = false;

                stage1Total = 0;
                stage1Streak = 0;
                stage1Offset = 0;
                stage1Target = 0;
                stageScores[currentStageId] = 0;
                stage1Phase = 0;
                stage1Index = 0;
                stage1Speed = 0;
                stage1Delay = 0;
                stage1Points = 0;
                stage1Misses = 0;
                stage1Hits = 0;
                stage1Combo = 0;
                stage1Count = 0;
                stage1Step = 0;
                stage1Frame = 0;
                stage1Timer = 0;
                return;

            case 1:
                stage2Objects.removeAllElements();
                stage2Objects = null;
                stage2Objects = new Vector<>();
                stage2Timer = 0;
                stageLevels[currentStageId] = level;
                stageTimeLimits[currentStageId] = stage2Limits[level];

                stage2Selected = -1;
                stage2Level = 1;
                stage2Wave = 1;
                stage2Speed = 1;
                stage2Finished = false;
                stageScores[currentStageId] = 0;
                stage2Points = 0;
                stage2Misses = 0;
                stage2Hits = 0;
                stage2Combo = 0;
                stage2Count = 0;
                stage2Step = 0;
                stage2Frame = 0;
                stage2Timer = 0;
                return;

            case 2:
                stage3Cells = null;
                stage3Cells = new int[9];

                stage3PosX = new int[2];
                stage3PosY = new int[2];
                stage3SpeedX = new int[2];
                stage3SpeedY = new int[2];
                stage3Timers = new int[2];

                stageLevels[currentStageId] = level;
                stageTimeLimits[currentStageId] = stage3Limits[level];
                stage3Items = null;
                stage3Items = new SpriteFrame[3];

                // Levels 0 and 1 get two items with tops 240 and 340 and leave the third slot
                // null. Levels 2 and 3 get three items with tops 240, 290 and 370. Any other level
                // leaves all three null, and the distance step below reads them, so level must be
                // 0..3.
                switch (stageLevels[currentStageId]) {
                    case 0:
                    case 1:
                        stage3Items[0] = new SpriteFrame(
                                267,
                                240,
                                240 + stage3Spans[stageLevels[currentStageId]],
                                stage3Spans[stageLevels[currentStageId]],
                                stage3Speeds[stageLevels[currentStageId]]
                        );

                        stage3Items[1] = new SpriteFrame(
                                267,
                                stage3Items[0].top + 100,
                                stage3Items[0].top + 100 + stage3Spans[stageLevels[currentStageId]],
                                stage3Spans[stageLevels[currentStageId]],
                                stage3Speeds[stageLevels[currentStageId]]
                        );
                        break;

                    case 2:
                    case 3:
                        stage3Items[0] = new SpriteFrame(
                                267,
                                240,
                                240 + stage3Spans[stageLevels[currentStageId]],
                                stage3Spans[stageLevels[currentStageId]],
                                stage3Speeds[stageLevels[currentStageId]]
                        );

                        stage3Items[1] = new SpriteFrame(
                                267,
                                stage3Items[0].top + 50,
                                stage3Items[0].top + 50 + stage3Spans[stageLevels[currentStageId]],
                                stage3Spans[stageLevels[currentStageId]],
                                stage3Speeds[stageLevels[currentStageId]]
                        );

                        stage3Items[2] = new SpriteFrame(
                                267,
                                stage3Items[1].top + 50 + 30,
                                stage3Items[1].top + 50 + 30 + stage3Spans[stageLevels[currentStageId]],
                                stage3Spans[stageLevels[currentStageId]],
                                stage3Speeds[stageLevels[currentStageId]]
                        );
                        break;

                    default:
                        break;
                }

                stage3Selected = -1;

                // distance from the screen edge to the last item
                if (stageLevels[currentStageId] < 2) {
                    // Two-item levels put the last item at top 340, giving a distance of 100.
                    // Three-item levels put it at 370, giving 130.
                    stage3Distance = stage3Items[1].top - 240;
                } else {
                    stage3Distance = stage3Items[2].top - 240;
                }

                stage3Level = 1;
                stage3Wave = 1;
                stage3Falling = false;
                stage3Moving = false;
                stage3Failed = false;
                stage3Finished = false;
                stageScores[currentStageId] = 0;
                stage3Rest = 0;
                stage3Power = 0;
                stage3Angle = 0;
                stage3Height = 0;
                stage3ScrollX = 0;
                stage3JumpY = 0;
                stage3Total = 0;
                stage3Streak = 0;
                stage3Offset = 0;
                stage3Target = 0;
                stage3Phase = 0;
                stage3Index = 0;
                stage3Speed = 0;
                stage3Delay = 0;
                stage3Points = 0;
                stage3Misses = 0;
                stage3Hits = 0;
                stage3Combo = 0;
                stage3Count = 0;
                stage3Step = 0;
                stage3Frame = 0;
                stage3Timer = 0;
                return;

            case 3: {
                stage4Effects.removeAllElements();
                stage4Effects = null;
                stage4Effects = new Vector<>();
                stage4Objects.removeAllElements();
                stage4Objects = null;
                stage4Objects = new Vector<>();
                stageLevels[currentStageId] = level;
                stageTimeLimits[currentStageId] = stage4Limits[level];
                stage4Selected = -1;

                for (int x = 0; x < stage4Marks.length; x++) {
                    stage4Marks[x] = 0;
                }

                int r = random.nextInt();

                if (r < 0) r = -r;

                // rotate the order by a random offset
                int shift = (r + 9) % 9;

                // The shift is 0..8 once r is non-negative. For example, r = 20 gives 29 % 9 = 2,
                // and each entry then moves by 2 modulo 9, so 7 becomes 0. The rotation builds on
                // whatever stage4Order already holds, and entries stay within 0..8 when they start
                // there.
                for (int x = 0; x < stage4Order.length; x++) {
                    stage4Order[x] = (stage4Order[x] + shift) % 9;
                }

                stage4Shown = null;
                stage4Shown = new int[9];
                stage4Matched = null;
                stage4Matched = new int[9];
                stage4Failed = false;
                stage4Finished = false;
                stageScores[currentStageId] = 0;
                stage4Misses = 0;
                stage4Hits = 0;
                stage4Combo = 0;
                stage4Count = 0;
                stage4Step = 0;
                stage4Frame = 0;
                stage4Timer = 0;
                break;
            }

            default:
                break;
        }
    }

    /**
     * Draws the save prompt and handles its keys in the same call. The up mask 0x4004 and the down
     * mask 0x40100 cycle focus between 0 and 1, wrapping at both ends.
     */
    private static void drawSaveDialog() {
        graphics.setColor(255, 255, 234);
        graphics.fillRect(0, 135, 240, 50);

        graphics.setColor(146, 119, 90);
        graphics.fillRect(0, 135 - borderHeight, 240, borderHeight);
        graphics.fillRect(0, 185, 240, borderHeight);

        if (saveDialogFocus == 0) {
            graphics.setColor(255);
            graphics.drawString("保存记录", 120, 85, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0);
            graphics.drawString("不保存", 120, 105, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.setColor(0);
            graphics.drawString("保存记录", 120, 85, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(255);
            graphics.drawString("不保存", 120, 105, Graphics.TOP | Graphics.HCENTER);
        }

        if ((pressedKeys & 0x4004) != 0) {
            saveDialogFocus = saveDialogFocus - 1 < 0 ? 1 : saveDialogFocus - 1;
        }

        if ((pressedKeys & 0x40100) != 0) {
            saveDialogFocus = saveDialogFocus + 1 > 1 ? 0 : saveDialogFocus + 1;
        }

        // Confirm saves only when focus is 0, the save entry. Either choice then releases the
        // current stage. It also sets loadTarget 0 with nextScreen 3, which makes
        // drawLoadingScreen run loadMenuAssets toward screen 3.
        if ((pressedKeys & 0x11020) != 0) {
            if (saveDialogFocus == 0) {
                syncSave();
            }

            saveDialogFocus = 0;
            showSaveDialog = false;
            menuFocus = 0;
            paused2 = false;

            switch (currentStageId) {
                case 0:
                    releaseStage1Resources();
                    break;
                case 1:
                    releaseStage2Resources();
                    break;
                case 2:
                    releaseStage3Resources();
                    break;
                case 3:
                    releaseStage4Resources();
                    break;
                default:
                    break;
            }

            screenState = 19;
            loadTarget = 0;
            nextScreen = 3;

            // comboCount2 becomes 1 when save records exist, else 0.
            if (getSaveRecordCount() > 0) comboCount2 = 1;
            else comboCount2 = 0;
        }

        // This is an equality test, so it fires only when 8192 is the whole pressed set. It closes
        // the dialog without leaving the stage.
        if (pressedKeys == 8192) {
            saveDialogFocus = 0;
            showSaveDialog = false;
        }
    }

    private static void drawMenuItem(int itemIndex, int yPos) {
        // Centres the item. The shift binds after the subtraction, so a frame 100 pixels wide (the
        // third entry of its row) lands at x = 70.
        drawFrame(pauseMenuImage, menuItemFrames, itemIndex, 240 - menuItemFrames[itemIndex][2] >> 1, yPos, 0);
    }

    /**
     * Confirming with 0x1000 always saves before leaving the stage. 0x2000 cancels and passes 2 to
     * resetInput.
     */
    private static final void updateExitConfirm() {
        drawPauseImage();

        graphics.setColor(16777215);

        graphics.drawString("回主菜单", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);

        graphics.drawString("是", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("否", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);

        if ((pressedKeys & 0x1000) != 0) {
            showQuitDialog = false;
            syncSave();
            saveDialogFocus = 0;
            showSaveDialog = false;
            menuFocus = 0;
            paused2 = false;

            switch (currentStageId) {
                case 0:
                    releaseStage1Resources();
                    break;
                case 1:
                    releaseStage2Resources();
                    break;
                case 2:
                    releaseStage3Resources();
                    break;
                case 3:
                    releaseStage4Resources();
                    break;
                default:
                    break;
            }

            screenState = 19;
            loadTarget = 0;
            nextScreen = 3;

            // A current-stage level of 3 or more takes priority and sets comboCount2 to 2 before
            // save records are checked.
            if (stageLevels[currentStageId] >= 3) {
                comboCount2 = 2;
                return;
            }
            if (getSaveRecordCount() > 0) {
                comboCount2 = 1;
                return;
            }
            comboCount2 = 0;
            return;
        }

        if ((pressedKeys & 0x2000) != 0) {
            showQuitDialog = false;
            resetInput(2);
        }
    }

    /**
     * Overlays are checked in order: first the quit confirm, then the exit dialog. Each one
     * replaces the menu and its key handling for this frame. The save dialog is drawn over the
     * panels and also returns early, so the menu keys are not read twice in one frame.
     */
    private void updateMainMenu() {
        if (showQuitConfirm) {
            drawQuitConfirm();
            return;
        }
        if (showQuitDialog) {
            updateExitConfirm();
            return;
        }

        drawPauseImage();
        graphics.setClip(0, 0, 240, 320);

        drawTopPanel();
        drawBottomPanel();

        if (showSaveDialog) {
            drawSaveDialog();
            return;
        }

        // Five entries, 20 pixels apart, starting at y = 60. Focus wraps between 0 and 4.
        for (int i = 0; i <= 4; i++) {
            drawMenuItem(i, 60 + 20 * i);

            if (menuFocus == i) {
                // The arrows sit 15 pixels outside each edge of the item. With a 100-wide item
                // spanning 70..170, the left arrow is at 55 and the right one ends at 185.
                drawFrame(arrowImage, arrowFrames, 1, (240 - menuItemFrames[i][2] >> 1) - 15, 60 + 20 * i + 1, 0);
                drawFrame(arrowImage, arrowFrames, 0, (240 + menuItemFrames[i][2] >> 1) + (15 - arrowFrames[0][2]), 60 + 20 * i + 1, 0);
            }
        }

        if ((pressedKeys & 0x4004) != 0) {
            menuFocus = menuFocus - 1 < 0 ? 4 : menuFocus - 1;
        }

        if ((pressedKeys & 0x40100) != 0) {
            menuFocus = menuFocus + 1 > 4 ? 0 : menuFocus + 1;
        }

        // Entry 0 resumes play. Entries 1 and 2 switch screenState to 5 and 4 with backAllowed
        // cleared, and entry 1 also zeroes levelAttempts. Entry 3 opens the exit dialog and entry
        // 4 the quit confirm.
        if ((pressedKeys & 0x11020) != 0) {
            switch (menuFocus) {
                case 0:
                    paused2 = false;
                    menuFocus = 0;
                    break;
                case 1:
                    screenState = 5;
                    levelAttempts = 0;
                    backAllowed = false;
                    break;
                case 2:
                    screenState = 4;
                    backAllowed = false;
                    break;
                case 3:
                    showQuitDialog = true;
                    break;
                case 4:
                    showQuitConfirm = true;
                    break;
                default:
                    break;
            }
        }

        // The exact 8192 key also resumes, the same as entry 0.
        if (pressedKeys == 8192) {
            paused2 = false;
            menuFocus = 0;
        }
    }

    /**
     * Runs one loader step per call. The bar is drawn before the step runs, so it shows the count
     * reached by the previous call, capped at 10.
     */
    private static void drawLoadingScreen() {
        loadPauseImage();
        drawPauseImage();
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString("载入中", 120, 190, Graphics.TOP | Graphics.HCENTER);
        drawBar(graphics, 83, 190 + font.getHeight() + 2, 16777215, 0, 16711680, 9474192, loadStep > 10 ? 10 : loadStep, 10, 73, 9);

        switch (loadTarget) {
            case 0:
                loadMenuAssets(nextScreen);
                return;
            case 1:
                loadStage1Resources();
                return;
            case 2:
                loadStage2Resources();
                return;
            case 3:
                loadStage3Resources();
                return;
            case 4:
                loadStage4Resources();
                break;
            default:
                break;
        }
    }

    private static void releaseMenuImages() {
        gtsImage = null;
        logoImage = null;
        fanwanImage = null;
        gameImages[4] = null;
        newCollectionImage = null;
        spritePlayer15 = null;
        pageImage1 = null;
        pageImage2 = null;
        pageImage3 = null;
        collectionImage = null;
    }

    /**
     * Each call does the work for one loadStep and then advances it. Steps without a case only
     * move the bar. After step 10 the counter returns to 1 and screenState becomes targetScreen,
     * so one load spans ten calls.
     */
    private static void loadMenuAssets(int targetScreen) {
        switch (loadStep) {
            case 1:
                setupText(font.getHeight(), 0);
                break;
            case 2:
                // One failing image stops the rest of this block and leaves those fields null. The
                // exception is dropped and loading goes on with the next step.
                try {
                    gtsImage = Image.createImage("/GTS.png");
                    arrowImage = Image.createImage("/jiantou.png");
                    logoImage = Image.createImage("/logo_sam.png");
                    Image.createImage("/logozi_di.png");
                    fanwanImage = Image.createImage("/fanwan.png");
                    yesNoImage = Image.createImage("/yesno.png");
                    nbImage = Image.createImage("/nb.png");
                    newGameImage = Image.createImage("/xinyouxi.png");
                    pageImage1 = Image.createImage("/1.png");
                    pageImage2 = Image.createImage("/2.png");
                    pageImage3 = Image.createImage("/03.png");
                    collectionImage = Image.createImage("/shoucang.png");
                } catch (Exception e) {
                }
                break;
            case 3:
                try {
                    // Slot i of gameImages holds ASSET_CATEGORIES[i]. Stage 1 fills slots 0 and 5,
                    // stage 2 fills slots 1 and 6, and the menu fills slot 4. Each slot is freed
                    // again by its release method.
                    gameImages = new Image[ASSET_CATEGORIES.length];
                    imageSlotByHash = new int[ASSET_CATEGORIES.length];

                    for (int i = 0; i < ASSET_CATEGORIES.length; i++) {
                        registerImageSlot(hashName(ASSET_CATEGORIES[i]), i);
                    }

                    gameImages[4] = loadImage(ASSET_CATEGORIES[4]);
                    newCollectionImage = Image.createImage("/newsc.png");
                    spritePlayer15 = loadSprite("zhang", 0, 0);
                    spritePlayer15.init(true, 4, 0, 0);
                } catch (Exception e) {
                }
                break;
            case 4:
                // The frame tables here and the step 6 setup run only when the target is screen
                // 20.
                if (targetScreen != 20) {
                    break;
                }
                titleFrames = loadFrames(0);
                buttonFrames = loadFrames(2);
                numberFrames = loadFrames(3);
                menuFrames = loadFrames(4);
                digitFrames = loadFrames(5);
                labelFrames = loadFrames(6);
                textFrames = loadFrames(7);
                iconFrames = loadFrames(8);
                arrowFrames = loadFrames(13);
                markerFrames = loadFrames(14);
                scoreFrames = loadFrames(15);
                cursorFrames = loadFrames(16);
                hudFrames = loadFrames(1);
                panelFrames = loadFrames(9);
                badgeFrames = loadFrames(10);
                tileFrames = loadFrames(11);
                menuItemFrames = loadFrames(12);
                overlayFrames = loadFrames(17);
                break;
            case 6: {
                if (targetScreen != 20) {
                    break;
                }

                int r = random.nextInt();

                if (r < 0) r = -r;

                // r is non-negative here, so the index is 0..3. For example, r = 7 gives 11 % 4 =
                // 3.
                createMusic2(musicIds[(r + 4) % 4]);

                // Every item flag and cell flag is set back to true before screen 20 is entered.
                for (int i = 0; i < itemFlags.length; i++) {
                    itemFlags[i] = true;
                }

                for (int i = 0; i < cellFlags.length; i++) {
                    for (int j = 0; j < cellFlags[i].length; j++) {
                        cellFlags[i][j] = true;
                    }
                }
                break;
            }
            default:
                break;
        }

        loadStep++;

        if (loadStep > 10) {
            loadStep = 1;
            comboCount2 = 0;

            // For screen 3, comboCount2 follows the same rule as the exit dialog: 2 for a
            // current-stage level of 3 or more, 1 when save records exist, else 0.
            if (targetScreen == 3) {
                if (stageLevels[currentStageId] >= 3) {
                    comboCount2 = 2;
                } else if (getSaveRecordCount() > 0) {
                    comboCount2 = 1;
                } else {
                    comboCount2 = 0;
                }
            }

            screenState = targetScreen;
        }
    }

    private static void releaseCommonImages() {
        expressionImage = null;
        expressionBackground = null;
        lingImage = null;
        nubImage = null;
        spritePlayer14 = null;
        pauseMenuImage = null;
        gameOverImage = null;
    }

    private static final void loadStage1Background() {
        try {
            stage1Background = Image.createImage("/01_bg.png");
        } catch (Exception e) {
        }
    }

    private static final void releaseStage1Background() {
        stage1Background = null;
    }

    private static final void drawStage1Background() {
        // Resets the clip to the full 240x320 screen so that a narrower clip left by earlier
        // drawing does not cut the background.
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(stage1Background, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private static final void loadStage2Background() {
        try {
            stage2Background = Image.createImage("/02_bg.png");
        } catch (Exception e) {
        }
    }

    private static final void releaseStage2Background() {
        stage2Background = null;
    }

    private static final void drawStage2Background() {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(stage2Background, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private static final void loadStage3Background() {
        try {
            stage3Background = Image.createImage("/beijing1.png");
        } catch (Exception e) {
        }
    }

    private static final void releaseStage3Background() {
        stage3Background = null;
    }

    private static final void drawStage3Background() {
        graphics.setClip(0, 0, 240, 320);
        // Five copies placed 240 apart and shifted by stage3ScrollX. A scroll of -300 puts them at
        // -300, -60, 180, 420 and 660.
        for (int i = 0; i < 5; i++) {
            graphics.drawImage(stage3Background, 240 * i + stage3ScrollX, 0, 0);
        }
    }

    private static final void loadStage4Background() {
        try {
            stage4Background = Image.createImage("/03_zhuo.png");
        } catch (Exception e) {
        }
    }

    private static final void releaseStage4Background() {
        stage4Background = null;
    }

    private static final void drawStage4Background() {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(stage4Background, 0, 0, 0);
    }

    private static final void loadPauseImage() {
        // Loaded once and kept, so later loading screens reuse it.
        if (pauseImage == null) {
            try {
                pauseImage = Image.createImage("/pause.png");
            } catch (Exception e) {
            }
        }
    }

    private static final void drawPauseImage() {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(pauseImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Frees what loadStage1Resources created, including the images that every stage loads.
     */
    private static void releaseStage1Resources() {
        releaseCommonImages();

        gameImages[0] = null;
        gameImages[5] = null;
        releaseStage1Background();

        stage1Overlay = null;
        buttonImage = null;
        collectImage = null;
        hardDiskImage = null;

        spritePlayer = null;
        spritePlayer2 = null;
        spritePlayer3 = null;
        spritePlayer4 = null;
        spritePlayer5 = null;
    }

    private static void loadStage1Resources() {
        switch (loadStep) {
            case 1:
                // Menu images are dropped and a collection is requested before the stage images
                // are allocated, so both sets need not be held at once.
                releaseMenuImages();
                System.gc();
                break;

            case 2:
                try {
                    expressionImage = Image.createImage("/biaoqing.png");
                    expressionBackground = Image.createImage("/biaoqing_bg.png");
                    lingImage = Image.createImage("/ling.png");
                    nubImage = Image.createImage("/nub.png");
                    returnImage = Image.createImage("/fanhui.png");
                    pauseMenuImage = Image.createImage("/zhongduancaidan.png");
                    gameOverImage = Image.createImage("/gameover.png");
                } catch (Exception e) {
                    loadSucceeded = true;
                    costTable = 5;
                }
                break;

            case 3:
                try {
                    loadStage1Background();

                    gameImages[0] = loadImage(ASSET_CATEGORIES[0]);
                    gameImages[5] = loadImage(ASSET_CATEGORIES[5]);

                    stage1Overlay = Image.createImage("/01_un.png");
                    buttonImage = Image.createImage("/butt.png");
                    collectImage = Image.createImage("/get.png");
                    hardDiskImage = Image.createImage("/harddisk.png");

                    spritePlayer = loadSprite("sanmao4", 0, 0);
                    spritePlayer.init(true, 4, 0, 0);

                    spritePlayer2 = loadSprite("sanmao4", 0, 0);
                    spritePlayer2.init(true, 4, 0, 0);

                    spritePlayer3 = loadSprite("sanmao4", 0, 0);
                    spritePlayer3.init(true, 4, 0, 0);

                    spritePlayer4 = loadSprite("sanmao4", 0, 0);
                    spritePlayer4.init(true, 4, 0, 0);

                    spritePlayer5 = loadSprite("yanhua", 0, 0);
                    spritePlayer5.init(true, 4, 0, 0);
                } catch (Exception e) {
                    loadSucceeded = true;
                    costTable = 10;
                }
                break;

            default:
                break;
        }

        loadStep++;

        if (loadStep > 10) {
            loadStep = 1;
            // The running track is stopped and closed before the stage track
            // musicIds[currentStageId] is created and started. screenState 12 follows.
            stopMusic();
            closeMusic();

            createMusic2(musicIds[currentStageId]);
            setMusicPlaying(true);

            screenState = 12;
        }
    }

    private static void releaseStage2Resources() {
        releaseCommonImages();

        spritePlayer14 = null;
        gameImages[1] = null;
        gameImages[6] = null;

        releaseStage2Background();

        stage2Overlay = null;

        spritePlayer6 = null;
        spritePlayer7 = null;
        spritePlayer8 = null;
        spritePlayer9s = null;
        spritePlayer10 = null;
        spritePlayer11 = null;
    }

    /**
     * Same ten-call sequence as loadStage1Resources, loading the stage 2 set and filling
     * gameImages slots 1 and 6.
     */
    private static void loadStage2Resources() {
        switch (loadStep) {
            case 1:
                releaseMenuImages();
                System.gc();
                break;

            case 2:
                try {
                    expressionImage = Image.createImage("/biaoqing.png");
                    expressionBackground = Image.createImage("/biaoqing_bg.png");
                    lingImage = Image.createImage("/ling.png");
                    nubImage = Image.createImage("/nub.png");
                    returnImage = Image.createImage("/fanhui.png");
                    pauseMenuImage = Image.createImage("/zhongduancaidan.png");
                    gameOverImage = Image.createImage("/gameover.png");
                } catch (Exception e) {
                }
                break;

            case 3:
                try {
                    spritePlayer14 = loadSprite("great", 0, 0);
                    spritePlayer14.init(true, 4, 0, 0);

                    gameImages[1] = loadImage(ASSET_CATEGORIES[1]);
                    gameImages[6] = loadImage(ASSET_CATEGORIES[6]);

                    loadStage2Background();

                    stage2Overlay = Image.createImage("/02_bg_47.png");

                    spritePlayer6 = loadSprite("sanmao3", 0, 0);
                    spritePlayer6.init(true, 4, 0, 0);

                    spritePlayer8 = loadSprite("sanmao3", 0, 0);
                    spritePlayer8.init(true, 4, 0, 0);

                    spritePlayer9s = new AnimationPlayer[4];
                    for (int i = 0; i < 4; i++) {
                        spritePlayer9s[i] = loadSprite("sanmao3", 0, 0);
                        spritePlayer9s[i].init(true, 4, 0, 0);
                    }

                    spritePlayer10 = loadSprite("sanmao3", 0, 0);
                    spritePlayer10.init(true, 4, 0, 0);

                    spritePlayer11 = loadSprite("sanmao3", 0, 0);
                    spritePlayer11.init(true, 4, 0, 0);

                    spritePlayer7 = loadSprite("sanmao3", 0, 0);
                    spritePlayer7.init(true, 4, 0, 0);
                } catch (Exception e) {
                }
                break;

            default:
                break;
        }

        loadStep++;
        if (loadStep > 10) {
            loadStep = 1;
            stopMusic();
            closeMusic();

            createMusic2(musicIds[currentStageId]);
            setMusicPlaying(true);

            screenState = 12;
        }
    }
}
