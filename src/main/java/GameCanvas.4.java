import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
        implements Runnable {

    public static boolean musicOn = true;
    public static boolean paused = false;
    public static boolean visible = true;
    public static int frameCount = 0;
    public static int keyPressed;
    public static int holdFrames = 0;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static int screenState = 0;
    public static boolean paused2 = false;
    private static int comboCount2 = 0;
    public static Image[] images;
    public static String[] characterNames = new String[]{
            "sanmao4", "sanmao3", "sanmao2", "sanmao", "zhang", "yanhua", "great"};
    private static boolean cheatMode = false;
    static boolean isLoaded;
    static int cursorY2;
    static boolean bgmPlaying;
    static boolean cleared;
    static char[] charBuf;
    static int boardRows;
    static int cursorX;
    static int[] counts;
    static boolean[][] cellFlags;
    static boolean assetsLoaded;
    static Image backgroundImage;
    static Image bgNear;
    static Image bgGround;
    static Image bgSky;
    static Image effectSheet;
    static Image bonusSheet;
    static short[][] catFrames;
    static short[][] dogFrames;
    static short[][] bulletFrames;
    static short[][] cardLayout;
    static short[][] effectFrames;
    static short[][] bonusFrames;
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
    static Image backgroundImage2;
    static Image bombSheet;
    static Image fanwanImage;
    static Image dialogSheet;
    static short[][] boardSprites;
    static short[][] gaugeLayout;
    static short[][] boardFrames;
    static short[][] cardFrames;
    static short[][] buttonFrames;
    static short[][] frameFrames;
    static short[][] effectFramesA;
    static short[][] effectFramesB;
    static short[][] effectFramesC;
    static short[][] coinFrames;
    static AnimationPlayer leftCurtain;
    static AnimationPlayer enemyActor;
    static AnimationPlayer bulletActor;
    static AnimationPlayer bottomPanel;
    static AnimationPlayer bossActor;
    static AnimationPlayer bonusActor;
    static AnimationPlayer bgSprite;
    static AnimationPlayer bg2Sprite;
    static AnimationPlayer cursorSprite;
    static AnimationPlayer[] catSprites;
    static AnimationPlayer[] bulletSprites;
    static AnimationPlayer[] catSprites3;
    static AnimationPlayer hintItem;
    static AnimationPlayer cursorPanel;
    static AnimationPlayer infoPanel;
    static AnimationPlayer boardActor;
    static AnimationPlayer clearItem;
    static AnimationPlayer greatSprite;
    static int saveCount;
    static boolean alertShown;
    static int alertX;
    static int alertY;
    static int loadStep;
    public static int stageIndex;
    static Random random;
    static boolean comboActive;
    static boolean[] categoryEnabled;
    static int comboCount;
    static int effectTimer;
    static int ammo;
    static int[] enemyHp;
    static int[] roundTimer;
    static int[] enemyDirX;
    static final int[][] catIntervals;
    static final int[][] spawnRange;
    static final int[] baseKinds;
    static final int[][] chanceTable;
    static final int[][] shotCooldown;
    static final int[][] enemyWeights;
    private static final int[][] difficultyWeights;
    static final int[] bonusTable;
    static final int[] bonusTable2;
    static final int[][] hitZones;
    static final int[] laneYs;
    static final int[] laneColors;
    static final int[] bannerX;
    static final int[] laneYs3;
    static final int[] colorPalette;
    static Vector effectList;
    static int cursorMode;
    static int dropMode;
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
    static int hurtTimer;
    static int hardDropRows;
    static int comboStreak;
    static int brokenCount;
    static int maxCombo;
    static int[] checkpointX;
    static int maxSlots;
    static int maxHeight;
    static int[] actionCounts;
    static int lastLevel;
    static int pauseTimer;
    static boolean isVibrateOn;
    static boolean bonusMode;
    public static int bonusTimer2;
    static final int[][] laneCoords;
    static int[] effectTimers;
    public static final int[] levelOrder;
    private static boolean canPlayMusic;

    /**
     * Drops the references created in step 3 of loadStageAssets, plus the common images.
     */
    private static void releaseSceneImages() {
        releaseCommonImages();
        images[2] = null;
        releaseBeijing();
        bgImg2 = null;
        gradientImg = null;
        cursorPanel = null;
        infoPanel = null;
        boardActor = null;
        clearItem = null;
    }

    /**
     * Loads one step per call, so the work is spread over several frames. Steps 4 to 10 do
     * nothing. After step 10 the counter returns to 1, the stage music starts and screenState
     * becomes 12. Step 3 must stay in step with releaseSceneImages.
     */
    private static void loadStageAssets() {
        switch (loadStep) {
            case 1:
                releaseMenuImages();
                // Menu images are dropped and collected before the stage images below are created.
                System.gc();
                break;
            case 2:
                // An exception ends the block early. Fields not yet reached keep their previous
                // values, and loading still moves on to the next step.
                try {
                    bannerImage = Image.createImage("/biaoqing.png");
                    ballImage = Image.createImage("/biaoqing_bg.png");
                    frameSheet = Image.createImage("/ling.png");
                    boardSheet = Image.createImage("/nub.png");
                    backButtonImage = Image.createImage("/fanhui.png");
                    effectSheet = Image.createImage("/zhongduancaidan.png");
                    bonusSheet = Image.createImage("/gameover.png");
                } catch (Exception e) {
                }

                break;
            case 3:
                try {
                    // images[i] is loaded from characterNames[i], so the index must match the
                    // name's position.
                    images[2] = loadImage(characterNames[2]);
                    loadBeijing();
                    bgImg2 = Image.createImage("/beijing2.png");
                    gradientImg = Image.createImage("/jianbian.png");
                    cursorPanel = loadSprite("sanmao2", 0, 0);
                    cursorPanel.init(true, 4, 0, 0);
                    infoPanel = loadSprite("sanmao2", 0, 0);
                    infoPanel.init(true, 4, 0, 0);
                    boardActor = loadSprite("sanmao2", 0, 0);
                    boardActor.init(true, 4, 0, 0);
                    clearItem = loadSprite("sanmao2", 0, 0);
                    clearItem.init(true, 4, 0, 0);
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
            createMusic2(levelOrder[stageIndex]);
            setMusicPlaying(true);
            screenState = 12;
        }
    }

    /**
     * Drops the references created in step 3 of loadLevelAssets, plus the common images.
     */
    private static void releaseLevelImages() {
        releaseCommonImages();
        greatSprite = null;
        images[1] = null;
        images[3] = null;
        images[6] = null;
        releaseTableImage();
        caiImg = null;
        eatCaiImg = null;
        cursorSprite = null;
        hintItem = null;
        catSprites = null;
        bulletSprites = null;
        catSprites3 = null;
        bonusActor = null;
    }

    /**
     * Uses the same stepping as loadStageAssets. Step 3 must stay in step with releaseLevelImages.
     */
    private static void loadLevelAssets() {
        switch (loadStep) {
            case 1:
                releaseMenuImages();
                System.gc();
                break;
            case 2:
                try {
                    bannerImage = Image.createImage("/biaoqing.png");
                    ballImage = Image.createImage("/biaoqing_bg.png");
                    frameSheet = Image.createImage("/ling.png");
                    boardSheet = Image.createImage("/nub.png");
                    backButtonImage = Image.createImage("/fanhui.png");
                    effectSheet = Image.createImage("/zhongduancaidan.png");
                    bonusSheet = Image.createImage("/gameover.png");
                } catch (Exception e) {
                }

                break;
            case 3:
                try {
                    greatSprite = loadSprite("great", 0, 0);
                    greatSprite.init(true, 4, 0, 0);
                    images[1] = loadImage(characterNames[1]);
                    images[3] = loadImage(characterNames[3]);
                    images[6] = loadImage(characterNames[6]);
                    loadTableImage();
                    caiImg = Image.createImage("/03_cai.png");
                    eatCaiImg = Image.createImage("/eatcai.png");
                    cursorSprite = loadSprite("sanmao", 0, 0);
                    cursorSprite.init(true, 4, 0, 0);
                    hintItem = loadSprite("sanmao", 0, 0);
                    hintItem.init(true, 4, 0, 0);
                    catSprites = new AnimationPlayer[9];

                    for (int i = 0; i < catSprites.length; i++) {
                        catSprites[i] = loadSprite("sanmao", 0, 0);
                        catSprites[i].init(true, 4, 0, 0);
                    }

                    bulletSprites = new AnimationPlayer[9];

                    for (int i = 0; i < bulletSprites.length; i++) {
                        bulletSprites[i] = loadSprite("sanmao", 0, 0);
                        bulletSprites[i].init(true, 4, 0, 0);
                    }

                    catSprites3 = new AnimationPlayer[9];

                    for (int i = 0; i < catSprites3.length; i++) {
                        catSprites3[i] = loadSprite("sanmao", 0, 0);
                        catSprites3[i].init(true, 4, 0, 0);
                    }

                    bonusActor = loadSprite("sanmao3", 0, 0);
                    bonusActor.init(true, 4, 0, 0);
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
            createMusic2(levelOrder[stageIndex]);
            setMusicPlaying(true);
            screenState = 12;
        }
    }

    /**
     * Polled each frame until one of the two keys is seen. Both keys lead to screenState 3 the
     * same way and differ only in whether music is enabled. comboCount2 becomes 1 if a save record
     * exists, else 0.
     */
    private static void askMusicChoice() {
        beginFrame();
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        // Anchor 65 is HCENTER|BASELINE. The 36 and 40 below are LEFT|BOTTOM and RIGHT|BOTTOM,
        // which put the two answers in the bottom corners of the 240x320 screen.
        graphics.drawString("是否开启音乐?", 120, 160, 65);
        graphics.drawString("是", 0, 320, 36);
        graphics.drawString("否", 240, 320, 40);
        if (keyPressed == 4096) {
            canPlayMusic = true;
            setMusicPlaying(true);
            resetInput(3);
            isLoaded = true;
            screenState = 3;
            if (getSaveRecordCount() > 0) {
                comboCount2 = 1;
            } else {
                comboCount2 = 0;
            }
        } else if (keyPressed == 8192) {
            canPlayMusic = false;
            resetInput(3);
            isLoaded = true;
            screenState = 3;
            if (getSaveRecordCount() > 0) {
                comboCount2 = 1;
            } else {
                comboCount2 = 0;
            }
        }
    }

    /**
     * paused2 replaces the whole stage with the main menu. Each stage case draws in the order
     * shown, so later calls paint over earlier ones.
     */
    private void drawScene() {
        if (paused2) {
            updateMainMenu();
        } else {
            switch (stageIndex) {
                case 0:
                    drawBottomBar();
                    drawIntro();
                    checkHits();
                    updateObjects();
                    if (hasBomb) {
                        updateRope();
                    }
                    drawHud2();
                    // While categoryEnabled[stageIndex] is set, the stage-select overlay is drawn
                    // instead of advancing the round.
                    if (categoryEnabled[stageIndex]) {
                        drawStageSelect();
                    } else {
                        updateStageRound();
                    }
                    break;
                case 1:
                    drawStatusBar();
                    processHits();
                    if (alertShown) {
                        greatSprite.update(alertX, alertY, 0, true);
                        greatSprite.draw(0, 0);
                        if (greatSprite.isSequenceDone()) {
                            alertShown = false;
                        }
                    }

                    drawLanes();
                    updateObjects2();
                    drawCombo();
                    drawScoreboard();
                    if (categoryEnabled[stageIndex]) {
                        drawStageSelect();
                    } else {
                        updateStageRound();
                    }
                    break;
                case 2:
                    if (categoryEnabled[stageIndex]) {
                        drawStageSelect();
                    } else if (pauseTimer > 0) {
                        drawScene2();
                    } else {
                        prepareFrame();
                        if (!isVibrateOn) {
                            // An enemyHp below 2 shows two targets, otherwise three.
                            if (enemyHp[stageIndex] < 2) {
                                drawTarget(0, 0);
                                drawTarget(0, 1);
                            } else {
                                drawTarget(0, 0);
                                drawTarget(0, 1);
                                drawTarget(0, 2);
                            }

                            drawSlots();
                            if (lastLevel >= 0) {
                                updateSelection();
                            }
                        } else {
                            if (actionCounts != null) {
                                updatePlayer();
                            }

                            if (enemyHp[stageIndex] < 2) {
                                drawTarget(0, 0);
                                drawTarget(0, 1);
                            } else {
                                drawTarget(0, 0);
                                drawTarget(0, 1);
                                drawTarget(0, 2);
                            }

                            drawCurrentObject();
                        }

                        drawPowerGauge();
                        // In bonusMode, bonusTimer2 counts down once per frame, and resetRound is
                        // called when it reaches 0.
                        if (bonusMode) {
                            if (bonusTimer2 > 0) {
                                --bonusTimer2;
                            } else {
                                resetRound();
                            }
                        }

                        drawHud();
                        drawPowerMeter();
                        updateStageRound();
                    }
                    break;
                case 3:
                    drawTargets();
                    handleKeyInput();
                    if (alertShown) {
                        greatSprite.update(alertX, alertY, 0, true);
                        greatSprite.draw(0, 0);
                        if (greatSprite.isSequenceDone()) {
                            alertShown = false;
                        }
                    }

                    updateEnemies();

                    // A positive timer t picks frame 3 - t, so t = 3, 2, 1 plays frames 0, 1, 2. A
                    // timer above 3 would give a negative index. Each frame is centred on its lane
                    // point by half its width [2] and half its height [3].
                    for (int i = 0; i < effectTimers.length; ++i) {
                        if (effectTimers[i] > 0) {
                            drawFrame(eatCaiImg, effectFramesC, 3 - effectTimers[i],
                                    laneCoords[i][0] - (effectFramesC[3 - effectTimers[i]][2] >> 1),
                                    laneCoords[i][1] - (effectFramesC[3 - effectTimers[i]][3] >> 1), 0);
                            --effectTimers[i];
                        }
                    }

                    drawExplosion();
                    drawScoreBoard();
                    if (categoryEnabled[stageIndex]) {
                        drawStageSelect();
                    } else {
                        updateStageRound();
                    }
            }

            // cheatMode calls applyLevelStart on every frame after the stage is drawn.
            if (cheatMode) {
                applyLevelStart();
            }
        }
    }

    private static void drawBottomBar() {
        drawBg01();
        graphics.setClip(0, 0, 240, 320);
        updateCurtains();
        if (enemyHp[stageIndex] < 2) {
            graphics.drawImage(bottomBarImg, 0, 320, 36);
        } else {
            graphics.drawImage(bottomBarAltImg, 0, 320, 36);
        }

        // Because of the post-decrement, setting effectTimer to 10 shows the banner for 10 frames.
        // ammo picks the banner: 3 for a hit while comboActive, 0 for a plain hit, 2 for a miss.
        if (effectTimer-- > 0) {
            drawLivesBanner(ammo);
        }

        drawFooter();
        drawBottomPanel();
    }

    /**
     * Draws the outline of the ellipse inside the box at (x, y). The clip is reset to the full
     * screen first so an earlier lane clip does not cut it.
     */
    private static void drawCircle(int x, int y, int width, int height) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(fxColor);
        graphics.drawArc(x, y, width, height, 0, 360);
    }

    /**
     * At most one lane key is handled per frame: blockCount takes the lane 0..2, and hasShield
     * marks that a key was seen. Every unhit, not-gone object on that lane (or any bonus object)
     * whose x is strictly between 30 and 70 scores on the same press.
     */
    private static void checkHits() {
        if (isBlocked()) {
            return;
        }

        graphics.setClip(0, 0, 240, 320);
        if (keyPressed == 16384) {
            blockCount = 0;
            hasShield = true;
        }

        if (keyPressed == 65536) {
            blockCount = 1;
            hasShield = true;
        }

        if (keyPressed == 262144) {
            blockCount = 2;
            hasShield = true;
        }

        if (hasShield) {
            curtainOpen = true;
            bonusPoints = 0;
            hasShield = false;

            for (int i = 0; i < effectList.size(); ++i) {
                int[] object;
                // only objects inside the hit window (30..70) on the pressed lane, or bonus objects (lane 3)
                if (((int[]) effectList.elementAt(i))[4] != 1
                        && ((int[]) effectList.elementAt(i))[5] != 1
                        && (object = (int[]) effectList.elementAt(i))[1] < 70
                        && object[1] > 30
                        && (object[2] == blockCount || object[2] == 3)) {
                    // With an active combo, a normal hit starts bossActor at x 50 on the hit
                    // lane's y. A bonus hit starts it on lane 0 with bonusFlash set, so updateRope
                    // draws it three times, 20 pixels apart.
                    if (comboActive) {
                        effectTimer = 10;
                        ammo = 3;
                        if (object[2] == 3) {
                            for (int lane = 0; lane < 3; ++lane) {
                                graphics.setClip(
                                        hitZones[lane][0],
                                        hitZones[lane][1],
                                        hitZones[lane][2],
                                        hitZones[lane][3]);
                                graphics.setColor(0xffffff);
                                graphics.fillRect(
                                        hitZones[lane][0],
                                        hitZones[lane][1],
                                        hitZones[lane][2],
                                        hitZones[lane][3]);
                            }

                            hasBomb = true;
                            bonusFlash = true;
                            bossActor.reset();
                            doorOpenCount = 50;
                            piecesPlaced = laneYs[0];
                        } else if (object[2] != 3) {
                            graphics.setClip(
                                    hitZones[blockCount][0],
                                    hitZones[blockCount][1],
                                    hitZones[blockCount][2],
                                    hitZones[blockCount][3]);
                            graphics.setColor(0xffffff);
                            graphics.fillRect(
                                    hitZones[blockCount][0],
                                    hitZones[blockCount][1],
                                    hitZones[blockCount][2],
                                    hitZones[blockCount][3]);
                            hasBomb = true;
                            bonusFlash = false;
                            bossActor.reset();
                            doorOpenCount = 50;
                            piecesPlaced = laneYs[blockCount];
                        }
                    } else {
                        // Without a combo, a hit draws one boardFrames frame centred on x 50
                        // instead of starting bossActor.
                        effectTimer = 10;
                        ammo = 0;
                        if (object[2] == 3) {
                            for (int lane = 0; lane < 3; ++lane) {
                                graphics.setClip(
                                        hitZones[lane][0],
                                        hitZones[lane][1],
                                        hitZones[lane][2],
                                        hitZones[lane][3]);
                                graphics.setColor(0xffffff);
                                graphics.fillRect(
                                        hitZones[lane][0],
                                        hitZones[lane][1],
                                        hitZones[lane][2],
                                        hitZones[lane][3]);
                            }
                            drawFrame(getImage, boardFrames, blockCount, 50 - (boardFrames[blockCount][2] >> 1),
                                    laneYs3[blockCount], 0);
                        } else if (object[2] != 3) {
                            graphics.setClip(hitZones[blockCount][0],
                                    hitZones[blockCount][1],
                                    hitZones[blockCount][2],
                                    hitZones[blockCount][3]);
                            graphics.setColor(0xffffff);
                            graphics.fillRect(hitZones[blockCount][0],
                                    hitZones[blockCount][1],
                                    hitZones[blockCount][2],
                                    hitZones[blockCount][3]);
                            drawFrame(getImage, boardFrames, object[2], 50 - (boardFrames[object[2]][2] >> 1),
                                    laneYs3[object[2]], 0);
                        }
                    }

                    // Points are added to enemyDirX[stageIndex], which drawHud2 shows at the top
                    // right. Setting [4] keeps the object from scoring again and makes
                    // updateObjects draw it flying off.
                    hasMagnet = true;
                    bounceCount = 0;
                    dropCount = 50;
                    fxImgIdx = laneColors[blockCount];
                    fxColor = colorPalette[blockCount];
                    hasSpeed = true;
                    ++comboStreak;
                    enemyDirX[stageIndex] += object[3];
                    ((int[]) effectList.elementAt(i))[4] = 1;
                }
            }

            // hasSpeed records that at least one object was hit on this press. The fifth scoring
            // press in a row sets comboActive. Each scoring press from then on adds comboCount *
            // 10, e.g. 60 on the sixth.
            if (hasSpeed) {
                ++comboCount;
                hasSpeed = false;
                if (comboCount >= 5) {
                    comboActive = true;
                    enemyDirX[stageIndex] = enemyDirX[stageIndex] + comboCount * 10;
                }
            } else {
                // A press that hits nothing is a miss: the combo ends and resetInput(10) is
                // called.
                drawFrame(dialogSheet, coinFrames, 1, 50 - (coinFrames[1][2] >> 1),
                        laneYs[blockCount] - (coinFrames[1][3] >> 1), 0);
                effectTimer = 10;
                ammo = 2;
                comboCount = 0;
                resetInput(10);
                comboActive = false;
            }
        }
    }

    /**
     * Runs while hasBomb is set. Once the sequence finishes, hasBomb is cleared and drawScene
     * stops calling this.
     */
    private static void updateRope() {
        bossActor.update(doorOpenCount, piecesPlaced, 0, true);
        if (bonusFlash) {
            bossActor.draw(0, -20);
            bossActor.draw(0, 0);
            bossActor.draw(0, 20);
        } else {
            bossActor.draw(0, 0);
        }

        if (bossActor.isSequenceDone()) {
            hasBomb = false;
        }
    }

    /**
     * While blocked, the curtains are only redrawn, not advanced. After a press, leftCurtain
     * animates for 3 frames, using bonusPoints as the counter, and then resets.
     */
    private static void updateCurtains() {
        if (isBlocked()) {
            leftCurtain.draw(0, 0);
            enemyActor.draw(0, 0);
        } else {
            graphics.setClip(0, 0, 240, 320);
            if (curtainOpen && bonusPoints < 3) {
                leftCurtain.update(20, 257, 6, true);
                ++bonusPoints;
                if (bonusPoints >= 3) {
                    curtainOpen = false;
                    bonusPoints = 0;
                }
            } else {
                leftCurtain.reset();
                leftCurtain.update(20, 257, 6, false);
            }

            leftCurtain.draw(0, 0);
            enemyActor.update(240, 257, 7, true);
            enemyActor.draw(0, 0);
        }
    }

    private static void drawHud2() {
        graphics.setClip(0, 0, 240, 320);
        // Below 3, the HUD shows the hit count and a timer. Otherwise it shows the count of missed
        // objects.
        if (enemyHp[stageIndex] < 3) {
            drawNumber2(comboStreak, 20, 5, 24);
            drawFrame(boardSheet, boardSprites, 10, 22, 5, 0);
            drawNumber2(bonusTable2[enemyHp[stageIndex]], 31, 5, 20);
            // Under 300 the gauge blinks: when roundTimer % 6 is 4 or 5 it uses frame 0, otherwise
            // frame 1. The timer is shown divided by 10, e.g. 295 shows 29.
            if (roundTimer[stageIndex] < 300
                    && (roundTimer[stageIndex] + 6) % 6 > 3) {
                drawFrame(frameSheet, gaugeLayout, 0, 120 - gaugeLayout[0][2], 0, 0);
            } else {
                drawFrame(frameSheet, gaugeLayout, 1, 120 - gaugeLayout[0][2], 0, 0);
            }

            drawNumber2(roundTimer[stageIndex] / 10, 120, 5, 0);
        } else {
            drawNumber2(brokenCount, 20, 5, 24);
            drawFrame(boardSheet, boardSprites, 10, 22, 5, 0);
            drawNumber2(bonusTable2[enemyHp[stageIndex]], 31, 5, 20);
        }

        drawNumber2(enemyDirX[stageIndex], 230, 5, 24);
    }

    // Object layout: [0] speed, [1] x, [2] lane (3 = bonus), [3] points, [4] hit flag, [5] gone flag.
    // A lane of -1 picks a random lane.
    private static int[] createObject(int kind) {
        // roll is made non-negative. For a random lane a second roll is drawn, so the lane and the
        // speed come from the same value.
        int[] object = new int[6];
        int roll;
        if ((roll = random.nextInt()) < 0) {
            roll = -roll;
        }

        // Objects start at x 260, past the 240-wide screen, and enter from the right.
        object[1] = 260;
        object[4] = 0;
        object[5] = 0;
        if (kind == -1) {
            if ((roll = random.nextInt()) < 0) {
                roll = -roll;
            }

            // With (roll + 100) % 100 in 0..99 and chanceTable row [c0, c1], values up to c0 give
            // lane 0, values below c0 + c1 give lane 1, and the rest give lane 2. For example, c0
            // 30 and c1 40 split as 0..30, 31..69 and 70..99.
            if ((roll + 100) % 100 <= chanceTable[enemyHp[stageIndex]][0]) {
                object[2] = 0;
            } else if ((roll + 100) % 100 > chanceTable[enemyHp[stageIndex]][0]
                    && (roll + 100) % 100 < chanceTable[enemyHp[stageIndex]][0]
                    + chanceTable[enemyHp[stageIndex]][1]) {
                object[2] = 1;
            } else if ((roll + 100) % 100 >= chanceTable[enemyHp[stageIndex]][0]
                    + chanceTable[enemyHp[stageIndex]][1]) {
                object[2] = 2;
            }
        } else {
            object[2] = kind;
        }

        // Speed is a value in spawnRange [min, max] plus hurtTimer. With span = max + 1 - min, min
        // 3 and max 5 give span 3 and speeds 3..5 before hurtTimer is added.
        if (kind == -1) {
            object[0] = (roll +
                    (spawnRange[enemyHp[stageIndex]][1]
                            + 1
                            - spawnRange[enemyHp[stageIndex]][0]))
                    % (spawnRange[enemyHp[stageIndex]][1]
                    + 1
                    - spawnRange[enemyHp[stageIndex]][0])
                    + spawnRange[enemyHp[stageIndex]][0]
                    + hurtTimer;
        } else {
            // A fixed lane also scales the speed by checkpointX[lane] / maxSlots, multiplying
            // first: 4 * 3 / 2 = 6. maxSlots must not be 0.
            object[0] = ((roll
                    + (spawnRange[enemyHp[stageIndex]][1]
                    + 1
                    - spawnRange[enemyHp[stageIndex]][0]))
                    % (spawnRange[enemyHp[stageIndex]][1]
                    + 1
                    - spawnRange[enemyHp[stageIndex]][0])
                    + spawnRange[enemyHp[stageIndex]][0]
                    + hurtTimer)
                    * checkpointX[object[2]]
                    / maxSlots;
        }

        // Points come from difficultyWeights by lane. hardDropRows counts every spawned object,
        // normal or bonus.
        object[3] = difficultyWeights[enemyHp[stageIndex]][object[2]];
        ++hardDropRows;
        return object;
    }

    /**
     * Bonus objects always use lane 3, with speed from baseKinds and points from bonusTable for
     * the current enemyHp.
     */
    private static int[] createBonusObject() {
        int[] object;
        (object = new int[6])[0] =
                baseKinds[enemyHp[stageIndex]];
        object[1] = 260;
        object[2] = 3;
        object[3] = bonusTable[enemyHp[stageIndex]];
        object[4] = 0;
        object[5] = 0;
        ++hardDropRows;
        return object;
    }

    /**
     * coinCount is this stage's frame counter, and all spawn, speed-up and rotation timings below
     * are measured in its ticks. Hit flags set by checkHits earlier in the frame are drawn here in
     * the same frame.
     */
    private static void updateObjects() {
        graphics.setClip(0, 0, 240, 320);
        // Every catIntervals[...][cursorMode] frames, hurtTimer moves by -1..+2 and cursorMode
        // steps to the next interval, staying on the last one.
        if (coinCount != 0
                && coinCount % catIntervals[enemyHp[stageIndex]][cursorMode] == 0) {
            int roll;
            if ((roll = random.nextInt()) < 0) {
                roll = -roll;
            }

            if (!isBlocked()) {
                hurtTimer = hurtTimer + (roll + 4) % 4 - 1;
            }

            cursorMode =
                    cursorMode + 1 > catIntervals[enemyHp[stageIndex]].length - 1
                            ? catIntervals[enemyHp[stageIndex]].length - 1
                            : cursorMode + 1;
        }

        for (int i = 0; i < effectList.size(); ++i) {
            if (((int[]) effectList.elementAt(i))[5] != 1) {
                // Objects do not move while blocked, but they are still drawn.
                if (!isBlocked()) {
                    ((int[]) effectList.elementAt(i))[1] =
                            ((int[]) effectList.elementAt(i))[1]
                                    - ((int[]) effectList.elementAt(i))[0];
                }

                int[] object;
                if ((object = (int[]) effectList.elementAt(i))[4] == 0) {
                    if (object[2] != 3) {
                        if (enemyHp[stageIndex] < 2) {
                            drawFrame(buttonImage, cardFrames, object[2],
                                    object[1] - (cardFrames[object[2]][2] >> 1), bannerX[object[2]], 0);
                        }

                        // bottomPanel uses frames 4, 2 and 0 for lanes 0, 1 and 2, and frame 8 for
                        // bonus. The hit versions below use the next odd frame (5, 3, 1, 9).
                        bottomPanel.update(object[1], 257, 2 * (2 - object[2]), false);
                        bottomPanel.draw(0, 0);
                    } else if (object[2] == 3) {
                        if (enemyHp[stageIndex] < 2) {
                            drawFrame(buttonImage, cardFrames, 6, object[1] - (cardFrames[6][2] >> 1),
                                    laneYs[1] - (cardFrames[6][3] >> 1), 0);
                        }

                        bottomPanel.update(object[1], 257, 8, false);
                        bottomPanel.draw(0, 0);
                    }
                } else if (object[2] != 3) {
                    // a hit object flies off toward the top of the screen
                    int offset = 50 - object[1] + object[0];
                    int baseY;
                    // offset grows by the object's speed each frame after the hit. y rises by
                    // baseY / 50 per unit (integer division) while x moves right 3 per unit. For
                    // example, baseY 150 and offset 10 give y 120 at x 80.
                    int y = (baseY = bannerX[object[2]]) - offset * (baseY / 50);

                    drawFrame(buttonImage, cardFrames, object[2], 50 + offset * 3, y, 0);
                    if (!isBlocked()) {
                        bulletActor.update(object[1], 257, 1 + 2 * (2 - object[2]), true);
                    }

                    bulletActor.draw(0, 0);
                } else if (object[2] == 3) {
                    int offset = 50 - object[1] + object[0];
                    int y = (laneYs[1] - (cardFrames[6][3] >> 1))
                            - offset * ((laneYs[1] - (cardFrames[6][3] >> 1)) / 50);

                    drawFrame(buttonImage, cardFrames, 6, 50 + offset * 3, y, 0);
                    if (!isBlocked()) {
                        bulletActor.update(object[1], 257, 9, true);
                    }

                    bulletActor.draw(0, 0);
                }

                // On the frames where hurtTimer changes above, hurtTimer is also added to the
                // speed of every object not yet gone.
                if (coinCount != 0
                        && coinCount % catIntervals[enemyHp[stageIndex]][cursorMode] == 0
                        && !isBlocked()) {
                    ((int[]) effectList.elementAt(i))[0] =
                            ((int[]) effectList.elementAt(i))[0] + hurtTimer;
                }

                // An object past x -10 is marked gone only once. maxCombo counts these, and
                // brokenCount counts the ones that were never hit.
                if (((int[]) effectList.elementAt(i))[1] < -10
                        && ((int[]) effectList.elementAt(i))[5] == 0) {
                    ((int[]) effectList.elementAt(i))[5] = 1;
                    ++maxCombo;
                    if (((int[]) effectList.elementAt(i))[4] == 0) {
                        ++brokenCount;
                    }
                }
            }
        }

        if (isBlocked()) {
            return;
        }
        // dropMode holds the frame of the next spawn and must not be 0 here. After a spawn it
        // becomes coinCount + min + a random 0..(max - min) from shotCooldown. For example, frame
        // 100 with [20, 30] gives 120..130.
        if (coinCount % dropMode == 0) {
            int[] spawned;
            if ((spawned = createObject(-1)) != null) {
                effectList.addElement(spawned);
            }

            dropMode = random.nextInt();
            if (dropMode < 0) {
                dropMode = -dropMode;
            }

            dropMode = coinCount + shotCooldown[enemyHp[stageIndex]][0]
                    + (dropMode
                    + (shotCooldown[enemyHp[stageIndex]][1] + 1
                    - shotCooldown[enemyHp[stageIndex]][0]))
                    % (shotCooldown[enemyHp[stageIndex]][1] + 1
                    - shotCooldown[enemyHp[stageIndex]][0]);
        }

        if (coinCount != 0) {
            // Every enemyWeights[...][1] frames, a bonus object spawns with a chance of
            // enemyWeights[...][0] percent.
            if (coinCount % enemyWeights[enemyHp[stageIndex]][1] == 0) {
                int roll;
                if ((roll = random.nextInt()) < 0) {
                    roll = -roll;
                }

                int[] bonus;
                if ((roll + 100)
                        % 100
                        < enemyWeights[enemyHp[stageIndex]][0]
                        && (bonus = createBonusObject()) != null) {
                    effectList.addElement(bonus);
                }
            }

            // rotate the lane speed factors
            if (enemyHp[stageIndex] == 3 && coinCount % maxHeight == 0) {
                // Happens only when enemyHp is 3. checkpointX is read only by createObject for a
                // fixed lane.
                int first = checkpointX[0];
                checkpointX[0] = checkpointX[1];
                checkpointX[1] = checkpointX[2];
                checkpointX[2] = first;
            }
        }

        ++coinCount;
        // Gone objects stay in the list until more than 10 have passed, then they are removed
        // together.
        if (maxCombo > 10) {
            for (int i = 0; i < effectList.size(); ++i) {
                if (((int[]) effectList.elementAt(i))[1] < -10) {
                    effectList.removeElementAt(i);
                    i = i - 1 < 0 ? 0 : i - 1;
                }
            }

            maxCombo = 0;
        }
    }

}
