import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static and the screen is fixed at 240x320. Logic steps are gated by
 * isBlocked(), so state freezes while drawing continues.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static boolean musicOn = true;
    public static boolean paused;
    public static boolean visible = true;
    public static int frameCount;
    public static int elapsedTicks;
    public static int keyPressed;
    public static Graphics g;
    public static DirectGraphics dg;
    public static Image[] images; // 所有图片资源
    static int menuState;
    static int gameState;
    static Image bg01Image;
    static Image buttonSheet;
    static Image bg02Image;
    static Image logoImage;
    static Image timerImage;
    static Image iconSheet;
    static Image panelImage;
    static Image frameImage;
    static Image cursorImage;
    static Image arrowImage;
    static Image buttonImage;
    static Image boxImage;
    static Image markImage;
    static Image beijingImage;
    static Image bottomBarAltImg2; // 底层
    static Image powerBarImg; // 力度
    static Image tileImage;
    static Image digitImage;
    static Image lineImage;
    static Image shadowImage;
    static Image iconImage;
    static Image barImage;
    static short[][] iconFrames;
    static short[][] timerFrames;
    static short[][] buttonFrames;
    static short[][] actorFrames;
    static short[][] frameFrames;
    static short[][] effectFrames;
    static AnimationPlayer playerSprite;
    static AnimationPlayer comboBar;
    static AnimationPlayer bonusNoteSprite;
    static AnimationPlayer[] actorList;
    static AnimationPlayer bonusHitSprite;
    static AnimationPlayer effectSprite;
    static AnimationPlayer bannerPanel;
    static AnimationPlayer projectileSprite;
    static AnimationPlayer angleSprite;
    static AnimationPlayer greatSprite;
    static boolean bestScore2;
    static int downMode;
    static int downMode2;
    public static int stageIndex;
    static Random random; // 随机数
    static boolean comboActive; // 是否连击中
    static int comboCount; // 连击计数
    static int[] enemyHp;
    static int[] roundTimer; // 每关倒计时
    static int[] enemyDirX;
    static final int[] bannerX;
    static boolean hasMagnet;
    static int bounceCount;
    static int dropCount;
    static int fxImgIdx;
    static int ghostY;
    static int dashTimer;
    static final int[][] spawnChance; // 鱼形状的概率
    static final int[][] distanceTable;
    static final int[][] rangeTable;
    static final int[] noteSpeeds;
    static final int[][] bonusChance;
    static final int[] catchTargets;
    static final int[] noteScores;
    static final int[] bonusValue;
    static final int[][] positions;
    static Vector alertRadius;
    static int bestScore;
    static int[][] laneIcons;
    static int[][] linkDown;
    static int speedY;
    static int items;
    static int checkpointLevel;
    static boolean isMusicOn;
    static int bonusTimer2;
    static int pauseTimer;
    static int eventTime;
    static int caughtCount;
    static int bonusCount;
    static int bestScore3;
    static int leftHitSlot;
    static int blinkTimer;
    static final int[][] difficultyTable; // 难度
    static int[] projectile;
    static int[] dirtX1;
    static int[] dirtX2;
    static int[] dirtY1;
    static int[] dirtY2;
    static int[] dirtFlags;
    public static SpriteFrame[] lanes;
    static int lastLevel;
    static int bgOffset;
    static int angleDir;
    static int powerDir;
    static boolean thrown;
    static boolean projectileLost;
    static boolean hideProjectile;
    public static int moveX;
    public static int moveY;
    public static int lostTimer;
    public static int flightTicks;
    public static int bombs;
    public static int launchDelay;
    public static int throwPhase;
    public static int powerLevel; // 力度大小
    public static int angle; // 角度
    public static int scrollX;
    public static int scrollStartX;
    public static int lostCount;

    private static void drawScene1() {
        g.setClip(0, 0, 240, 320);
        if (enemyHp[stageIndex] >= 2) {
            // Both branches centre on x 50 using the widths of frames 3-5.
            drawFrame(buttonImage, buttonFrames, 0, 50 - buttonFrames[3][2] / 2, bannerX[0], 0);
            drawFrame(buttonImage, buttonFrames, 1, 50 - buttonFrames[4][2] / 2, bannerX[1], 0);
            drawFrame(buttonImage, buttonFrames, 2, 50 - buttonFrames[5][2] / 2, bannerX[2], 0);
        } else {
            drawFrame(buttonImage, buttonFrames, 3, 50 - buttonFrames[3][2] / 2, bannerX[0], 0);
            drawFrame(buttonImage, buttonFrames, 4, 50 - buttonFrames[4][2] / 2, bannerX[1], 0);
            drawFrame(buttonImage, buttonFrames, 5, 50 - buttonFrames[5][2] / 2, bannerX[2], 0);
        }
        // The circle grows 35, 60, 85, restarts once at 35 and grows again, then the effect ends.
        // 110 is never drawn.
        if (!isBlocked() && hasMagnet) {
            bounceCount++;
            ghostY = 10 + 25 * bounceCount;
            if (ghostY > 85) {
                if (dashTimer == 0) {
                    dashTimer = 1;
                    bounceCount = 1;
                    ghostY = 10 + 25 * bounceCount;
                } else if (dashTimer == 1) {
                    hasMagnet = false;
                    bounceCount = 0;
                    ghostY = 0;
                    dashTimer = 0;
                }
            }
        }
        if (hasMagnet && ghostY <= 85) {
            // Offsetting by half the size centres the circle on (dropCount, fxImgIdx).
            drawCircle(dropCount - (ghostY >> 1), fxImgIdx - (ghostY >> 1), ghostY, ghostY);
        }
    }

    private static void drawStatusBar() {
        drawBg02();
        g.setClip(0, 0, 240, 320);
        g.drawImage(beijingImage, 120, 48, Graphics.TOP | Graphics.HCENTER);
        if (isBlocked()) {
            return;
        }
        if (!isBlocked()) {
            fillCircle(200, 295, 30, 10, 0);
            // comboBar animates during the first 30 ticks of every 100.
            if ((bonusTimer2 + 100) % 100 < 30) {
                comboBar.update(215, 300, 1, true);
            } else {
                comboBar.reset();
            }
            comboBar.draw(0, 0);
        } else {
            fillCircle(200, 295, 30, 10, 0);
            comboBar.reset();
            comboBar.update(215, 300, 1, false);
            comboBar.draw(0, 0);
        }
        drawFooter();
        drawBottomPanel();
    }

    private static void fillCircle(int x, int y, int width, int height, int color) {
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillArc(x, y, width, height, 0, 360);
    }

    /**
     * Turns one lane key press into a catch or a miss. Key codes 16384, 32768, 131072 and 262144
     * pick a lane through the current mode's linkDown row. 65536 always picks the bonus lane 5.
     */
    private static void processHits() {
        if (isBlocked()) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        if (keyPressed == 16384) {
            pauseTimer = linkDown[enemyHp[stageIndex]][0];
            isMusicOn = true;
        }
        if (keyPressed == 32768) {
            pauseTimer = linkDown[enemyHp[stageIndex]][1];
            isMusicOn = true;
        }
        if (keyPressed == 65536) {
            pauseTimer = 5;
            isMusicOn = true;
        }
        if (keyPressed == 131072) {
            pauseTimer = linkDown[enemyHp[stageIndex]][2];
            isMusicOn = true;
        }
        if (keyPressed == 262144) {
            pauseTimer = linkDown[enemyHp[stageIndex]][3];
            isMusicOn = true;
        }
        if (isMusicOn) {
            keyPressed = 0;
            isMusicOn = false;
            for (int i = 0; i < alertRadius.size(); i++) {
                int[] item;
                // 点中有效鱼
                if ((item = (int[]) alertRadius.elementAt(i))[1] < 98 && item[1] > 58 && item[2] == pauseTimer) {
                    if (item[2] != 5) {
                        bestScore = 0;
                        bestScore3 = 5;
                        leftHitSlot = pauseTimer;
                    } else {
                        bestScore = 1;
                        blinkTimer = 5;
                    }
                    caughtCount++;
                    comboCount++;
                    // From the fifth catch in a row each note scores ten times its value. For
                    // example, a note worth 3 adds 30 instead of 3.
                    if (comboCount >= 5) {
                        comboActive = true;
                        enemyDirX[stageIndex] += 10 * item[3];
                        if (item[2] != 5) {
                            bestScore2 = true;
                            downMode = positions[item[2]][0];
                            downMode2 = positions[item[2]][1] - 14;
                            greatSprite.reset();
                        } else {
                            bestScore2 = true;
                            downMode = 120;
                            downMode2 = positions[0][1] - 14;
                            greatSprite.reset();
                        }
                    } else {
                        enemyDirX[stageIndex] += item[3];
                    }
                    alertRadius.removeElementAt(i);
                }
            }
            // A miss is counted only when the press caught nothing and no hit pose is still
            // running (bestScore3 or blinkTimer is still 0). A miss clears the combo and starts a
            // 2-tick miss pose (-2 counts up to 0).
            if (pauseTimer != 5 && bestScore3 == 0 || pauseTimer == 5 && blinkTimer == 0) {
                comboCount = 0;
                comboActive = false;
                resetInput(10);
                if (pauseTimer != 5) {
                    bestScore3 = -2;
                    leftHitSlot = pauseTimer;
                    return;
                }
                blinkTimer = -2;
                leftHitSlot = pauseTimer;
            }
        }
    }

    private static void drawLanes() {
        drawBonusLane();
        switch (enemyHp[stageIndex]) {
            case 0:
                drawLaneActor(0, 6, 4, 19);
                drawLaneActor(3, 6, 4, 20);
                return;
            case 1:
                drawLaneActor(0, 6, 4, 19);
                drawLaneActor(2, 6, 4, 20);
                drawLaneActor(3, 6, 4, 20);
                return;
            case 2:
            case 3:
                drawLaneActor(0, 6, 4, 19);
                drawLaneActor(1, 6, 4, 19);
                drawLaneActor(2, 6, 4, 20);
                drawLaneActor(3, 6, 4, 20);
                break;
            default:
                break;
        }
    }

    private static void drawBonusLane() {
        drawFrame(iconSheet, iconFrames, 5, 120 - (iconFrames[5][2] >> 1) + 1, positions[0][1] - 14 - (iconFrames[5][3] >> 1), 0);
        // Positive blinkTimer shows the two mirrored catch halves, and negative shows the miss
        // effect. Both step toward 0.
        if (blinkTimer != 0) {
            if (blinkTimer < 0) {
                if (!isBlocked()) {
                    blinkTimer++;
                    bonusHitSprite.update(121, positions[enemyHp[stageIndex]][1] - 2, 18, true);
                }
            } else if (blinkTimer > 0) {
                drawFrame(images[1], actorFrames, 7, 121 - actorFrames[7][2], positions[enemyHp[stageIndex]][1] - actorFrames[7][3] + 3, 0);
                drawFrame(images[1], actorFrames, 7, 121, positions[enemyHp[stageIndex]][1] - actorFrames[7][3] + 3, DirectGraphics.FLIP_HORIZONTAL);
                if (!isBlocked()) {
                    blinkTimer--;
                    bonusHitSprite.update(121, positions[enemyHp[stageIndex]][1] - 2, 18, true);
                }
            }
            bonusHitSprite.draw(0, 0);
        }
    }

    private static void drawLaneActor(int lane, int hitFrame, int missFrame, int animation) {
        int flip = 0;
        // 右侧两条渔道镜像绘制
        if (lane == 2 || lane == 3) {
            flip = DirectGraphics.FLIP_HORIZONTAL;
        }
        // bestScore3 counts a hit pose down from 5 or a miss pose up from -2 for the lane in
        // leftHitSlot. Counters move only on unblocked ticks.
        if (bestScore3 > 0 && leftHitSlot == lane) {
            if (!isBlocked()) {
                bestScore3--;
            }
            drawFrame(images[1], actorFrames, hitFrame, positions[lane][0] - (actorFrames[hitFrame][2] >> 1), positions[lane][1] - actorFrames[hitFrame][3], flip);
        } else if (bestScore3 < 0 && leftHitSlot == lane) {
            if (!isBlocked()) {
                bestScore3++;
            }
            drawFrame(images[1], actorFrames, missFrame, positions[lane][0] - (actorFrames[missFrame][2] >> 1), positions[lane][1] - actorFrames[missFrame][3], flip);
        } else {
            if (!isBlocked()) {
                actorList[lane].update(positions[lane][0], positions[lane][1], animation, true);
            }
            actorList[lane].draw(0, 0);
        }
        drawFrame(iconSheet, iconFrames, laneIcons[enemyHp[stageIndex]][lane], positions[lane][0] - 3, positions[lane][1] - 15, 0);
    }

    private static void drawScoreBoard() {
        g.setClip(0, 0, 240, 320);
        if (enemyHp[stageIndex] < 3) {
            drawNumber(caughtCount, 20, 5, 24);
            drawFrame(iconSheet, iconFrames, 10, 22, 5, 0);
            drawNumber(catchTargets[enemyHp[stageIndex]], 31, 5, 20);
            // 时间不足时闪烁
            if (roundTimer[stageIndex] < 300 && (roundTimer[stageIndex] + 6) % 6 > 3) {
                drawFrame(timerImage, timerFrames, 0, 120 - timerFrames[0][2], 0, 0);
            } else {
                drawFrame(timerImage, timerFrames, 1, 120 - timerFrames[0][2], 0, 0);
            }
            // The shown timer drops the last digit, so 295 shows 29.
            drawNumber(roundTimer[stageIndex] / 10, 120, 5, 0);
        } else {
            drawNumber(bonusCount, 20, 5, 24);
            drawFrame(iconSheet, iconFrames, 10, 22, 5, 0);
            drawNumber(catchTargets[enemyHp[stageIndex]], 31, 5, 20);
        }
        drawNumber(enemyDirX[stageIndex], 230, 5, 24);
    }

    private static void drawScene2z() {
        g.setClip(0, 0, 240, 320);
        if (bonusTimer2 != 0 && bonusTimer2 % distanceTable[enemyHp[stageIndex]][checkpointLevel] == 0) {
            int nextInt;
            if ((nextInt = random.nextInt()) < 0) {
                nextInt = -nextInt;
            }
            if (!isBlocked()) {
                // (n + 4) % 4 - 1 gives a random step from -1 to 2. Only notes already moving pick
                // it up, at line 401.
                speedY = speedY + (nextInt + 4) % 4 - 1;
            }
            // Advances to the next checkpoint interval but stays on the last entry of the row.
            checkpointLevel = checkpointLevel + 1 > distanceTable[enemyHp[stageIndex]].length - 1 ? distanceTable[enemyHp[stageIndex]].length - 1 : checkpointLevel + 1;
        }
        for (int i = 0; i < alertRadius.size(); i++) {
            if (!isBlocked()) {
                if (((int[]) alertRadius.elementAt(i))[0] != 0) {
                    ((int[]) alertRadius.elementAt(i))[1] -= ((int[]) alertRadius.elementAt(i))[0];
                }
                // Flips the note between frames 0 and 8 every third tick.
                if (bonusTimer2 != 0 && bonusTimer2 % 3 == 0) {
                    ((int[]) alertRadius.elementAt(i))[6] = 1 - ((int[]) alertRadius.elementAt(i))[6];
                }
            }
            int[] item;
            if ((item = (int[]) alertRadius.elementAt(i))[2] != 5) {
                if (item[6] == 0) {
                    drawFrame(images[1], actorFrames, 0, positions[item[2]][0] - (actorFrames[0][2] >> 1), item[1] - (actorFrames[0][3] >> 1), 0);
                } else {
                    drawFrame(images[1], actorFrames, 8, positions[item[2]][0] - (actorFrames[8][2] >> 1), item[1] - (actorFrames[8][3] >> 1), 0);
                }
                // A note that rises past y -5 without being caught is removed and counted in
                // bonusCount. Mode 3 shows that count on the scoreboard.
                if (!isBlocked() && item[1] < -5) {
                    bonusCount++;
                    alertRadius.removeElementAt(i);
                }
            } else if (item[2] == 5) {
                if (!isBlocked()) {
                    ((int[]) alertRadius.elementAt(i))[5]--;
                    if (((int[]) alertRadius.elementAt(i))[5] <= 0) {
                        alertRadius.removeElementAt(i);
                    }
                    bonusNoteSprite.update(120, item[1] - 8, 16, true);
                }
                bonusNoteSprite.draw(0, 0);
            }
            if (bonusTimer2 != 0 && bonusTimer2 % distanceTable[enemyHp[stageIndex]][checkpointLevel] == 0 && !isBlocked() && ((int[]) alertRadius.elementAt(i))[0] != 0) {
                ((int[]) alertRadius.elementAt(i))[0] += speedY;
            }
        }
        if (isBlocked()) {
            return;
        }
        bonusTimer2++;
        if (bonusTimer2 % items == 0) {
            int[] item;
            if ((item = spawnItem()) != null) {
                alertRadius.addElement(item);
            }
            items = random.nextInt();
            if (items < 0) {
                items = -items;
            }
            // items holds the absolute tick of the next spawn, not an interval. That is why
            // bonusTimer2 % items first hits 0 exactly at that tick. Next spawn is min +
            // 0..(max-min) ticks ahead, so with min 10 and max 20 it is 10 to 20 ticks later. Each
            // rangeTable row needs max >= min, or the modulus is zero or negative.
            items = bonusTimer2 + rangeTable[enemyHp[stageIndex]][0] + (items + (rangeTable[enemyHp[stageIndex]][1] + 1 - rangeTable[enemyHp[stageIndex]][0])) % (rangeTable[enemyHp[stageIndex]][1] + 1 - rangeTable[enemyHp[stageIndex]][0]);
        }
        // eventTime changes only when something spawns, so while it is a multiple of the row's
        // period every tick rolls the bonus chance again. A successful bonus spawn bumps eventTime
        // and ends that run.
        if (eventTime != 0 && eventTime % bonusChance[enemyHp[stageIndex]][1] == 0) {
            int nextInt;
            if ((nextInt = random.nextInt()) < 0) {
                nextInt = -nextInt;
            }
            int[] item;
            if ((nextInt + 100) % 100 < bonusChance[enemyHp[stageIndex]][0] && (item = spawnBonusItem()) != null) {
                alertRadius.addElement(item);
            }
        }
    }

    /**
     * Note layout: [0] upward speed per tick, [1] y, [2] lane (0-3, 5 for bonus), [3] score, [4]
     * unused here, [5] bonus life ticks, [6] animation frame toggle. New notes start at y 340,
     * below the 320-pixel screen.
     */
    private static int[] spawnItem() {
        int[] item;
        (item = new int[7])[0] = noteSpeeds[enemyHp[stageIndex]] + speedY;
        item[1] = 340;
        item[4] = 0;
        int nextInt;
        if ((nextInt = random.nextInt()) < 0) {
            nextInt = -nextInt;
        }
        item[6] = (nextInt + 2) % 2;
        switch (enemyHp[stageIndex]) {
            case 0:
                // Thresholds are cumulative: roll r in 0..99 and the first column with r <= value
                // wins, so each row must rise left to right. In mode 1 the second bracket leaves
                // item[2] at its default 0.
                if ((nextInt + 100) % 100 <= spawnChance[enemyHp[stageIndex]][0]) {
                    item[2] = 0;
                    break;
                }
                item[2] = 3;
                break;
            case 1:
                if ((nextInt + 100) % 100 <= spawnChance[enemyHp[stageIndex]][0]) {
                    item[2] = 0;
                    break;
                }
                if ((nextInt + 100) % 100 <= spawnChance[enemyHp[stageIndex]][1]) {
                    break;
                }
                if ((nextInt + 100) % 100 <= spawnChance[enemyHp[stageIndex]][2]) {
                    item[2] = 2;
                    break;
                }
                item[2] = 3;
                break;
            case 2:
            case 3:
                if ((nextInt + 100) % 100 <= spawnChance[enemyHp[stageIndex]][0]) {
                    item[2] = 0;
                    break;
                }
                if ((nextInt + 100) % 100 <= spawnChance[enemyHp[stageIndex]][1]) {
                    item[2] = 1;
                    break;
                }
                if ((nextInt + 100) % 100 <= spawnChance[enemyHp[stageIndex]][2]) {
                    item[2] = 2;
                    break;
                }
                item[2] = 3;
                break;
            default:
                break;
        }
        item[3] = noteScores[enemyHp[stageIndex]];
        eventTime++;
        return item;
    }

    /**
     * Bonus notes stay still in lane 5 at y 78 and vanish after 10 unblocked ticks unless caught.
     */
    private static int[] spawnBonusItem() {
        int[] item;
        (item = new int[7])[0] = 0;
        item[1] = 78;
        item[2] = 5;
        item[3] = bonusValue[enemyHp[stageIndex]];
        item[4] = 0;
        item[5] = 10;
        item[6] = 0;
        eventTime++;
        return item;
    }

    private static void drawPlayer() {
        g.setClip(0, 0, 240, 320);
        if (isBlocked()) {
            return;
        }
        if (!isBlocked()) {
            fillCircle(105, 305, 30, 10, 0);
            // -1 is idle. 0 and 1 play the lane and bonus catch animations once, then return to
            // idle.
            switch (bestScore) {
                case -1:
                    playerSprite.update(120, 310, 0, true);
                    break;
                case 0:
                    playerSprite.update(120, 310, 2, true);
                    if (playerSprite.isFinished()) {
                        bestScore = -1;
                    }
                    break;
                case 1:
                    playerSprite.update(120, 310, 17, true);
                    if (playerSprite.isFinished()) {
                        bestScore = -1;
                    }
                    break;
                default:
                    break;
            }
        }
        playerSprite.draw(0, 0);
    }

    private static void drawScene2() {
        scrollX = -bgOffset;
        drawBeijing();
        scrollX = 0;
        g.drawImage(bottomBarAltImg2, 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
        if (enemyHp[stageIndex] < 2) {
            drawTarget(-bgOffset, 0);
            drawTarget(-bgOffset, 1);
        } else {
            drawTarget(-bgOffset, 0);
            drawTarget(-bgOffset, 1);
            drawTarget(-bgOffset, 2);
        }
        bannerPanel.update(20 - bgOffset, 288, 19, true);
        bannerPanel.draw(0, 0);
        drawHud();
        // The background slides in 8 pixels per frame, so an offset of 40 settles in 5 frames.
        bgOffset = bgOffset - 8 < 0 ? 0 : bgOffset - 8; // 背景
    }

    private static void drawBeijing() {
        drawBackground();
        g.setClip(0, 0, 240, 320);
    }

    private static void drawSlots() {
        for (int i = 0; i < 3; i++) {
            if (lanes[i] != null) {
                for (int j = 0; j < lanes[i].surfaces.size(); j++) {
                    int[] groundItem = (int[]) lanes[i].surfaces.elementAt(j);
                    drawFrame(images[2], frameFrames, groundItem[0], groundItem[3] - (frameFrames[groundItem[0]][2] >> 1), groundItem[4] - (frameFrames[groundItem[0]][3] >> 1), 0);
                }
            }
        }
        // After a throw, waits more than 10 ticks, then rolls the next projectile type. With a row
        // of 50, 30: rolls 0-49 give 0, 50-80 give 1, 81-99 give 2.
        if (lastLevel < 0) {
            if (!isBlocked()) {
                bombs++;
            }
            if (bombs > 10) {
                int nextInt;
                if ((nextInt = random.nextInt()) < 0) {
                    nextInt = -nextInt;
                }
                if ((nextInt + 100) % 100 < difficultyTable[enemyHp[stageIndex]][0]) {
                    lastLevel = 0;
                } else if ((nextInt + 100) % 100 >= difficultyTable[enemyHp[stageIndex]][0]
                        && (nextInt + 100) % 100 <= difficultyTable[enemyHp[stageIndex]][0] + difficultyTable[enemyHp[stageIndex]][1]) {
                    lastLevel = 1;
                } else if ((nextInt + 100) % 100 > difficultyTable[enemyHp[stageIndex]][0] + difficultyTable[enemyHp[stageIndex]][1]) {
                    lastLevel = 2;
                }
            }
            return;
        }
        drawFrame(images[2], frameFrames, lastLevel, 20 - (frameFrames[lastLevel][2] >> 1), 288 - frameFrames[lastLevel][3], 0);
    }

    /**
     * Three presses of the fire keys (bits 0x10000 or 0x20) step through the throw: start, lock
     * the angle, then lock the power and throw.
     */
    private static void handleThrowInput() {
        if (isBlocked()) {
            return;
        }
        switch (throwPhase) {
            case 0:
                if ((keyPressed & 0x10020) != 0) {
                    throwPhase = 1;
                    return;
                }
                break;
            case 1:
                // 角度来回摆动
                if (angleDir == 1) {
                    // Angle swings 0..90 in steps of 5, 18 ticks per sweep.
                    angle += 5;
                    if (angle > 90) {
                        angle = 90;
                        angleDir = -1;
                    }
                } else if (angleDir == -1) {
                    angle -= 5;
                    if (angle < 0) {
                        angle = 0;
                        angleDir = 1;
                    }
                }
                if ((keyPressed & 0x10020) != 0) {
                    throwPhase = 2;
                    return;
                }
                break;
            case 2:
                // 力度来回变化
                if (powerDir == 1) {
                    powerLevel++;
                    if (powerLevel > 10) {
                        powerLevel = 10;
                        powerDir = -1;
                    }
                } else if (powerDir == -1) {
                    powerLevel--;
                    if (powerLevel < 0) {
                        powerLevel = 0;
                        powerDir = 1;
                    }
                }
                // After the throw both gauges rise again on the next throw. angle and powerLevel
                // keep their last values. lastLevel -1 makes drawSlots pick the next projectile.
                if ((keyPressed & 0x10020) != 0) {
                    projectile = createProjectile(lastLevel);
                    angleDir = 1;
                    powerDir = 1;
                    thrown = true;
                    bombs = 0;
                    throwPhase = 0;
                    lastLevel = -1;
                }
                break;
            default:
                break;
        }
    }

    private static void drawThrowGauge() {
        g.setClip(0, 0, 240, 320);
        g.drawImage(bottomBarAltImg2, 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
        // The clip reveals powerLevel * 10 pixels of the bar, 0 to 100.
        g.setClip(103, 300, powerLevel * 100 / 10, 10);
        g.drawImage(powerBarImg, 103, 300, 0);
        // Angle 0 shows frame 29 and angle 90 shows frame 20.
        int angleFrame = 29 - angle / 10;
        // The power bar narrowed the clip, so it must be reset before anything else draws.
        g.setClip(0, 0, 240, 320);
        angleSprite.update(60, 315, angleFrame, false);
        angleSprite.draw(0, 0);
        g.setClip(0, 0, 240, 320);
        drawFooter();
        drawBottomPanel();
    }

    private static void drawProjectile() {
        if (hideProjectile) {
            return;
        }
        if (projectile != null) {
            // A waiting projectile is drawn still. Only a projectile with [2] set animates, using
            // frame [0] + 1.
            if (projectile[1] == -1) {
                drawFrame(images[2], frameFrames, projectile[0], projectile[3] - (frameFrames[projectile[0]][2] >> 1) + scrollX, projectile[4] - (frameFrames[projectile[0]][3] >> 1), 0);
                return;
            }
            if (projectile[2] == 1) {
                projectileSprite.update(projectile[3] + scrollX, projectile[4], projectile[0] + 1, true);
                projectileSprite.draw(0, 0);
                return;
            }
            drawFrame(images[2], frameFrames, projectile[0], projectile[3] - (frameFrames[projectile[0]][2] >> 1) + scrollX, projectile[4] - (frameFrames[projectile[0]][3] >> 1), 0);
        }
    }

    /**
     * Launch starts once more than 10 unblocked ticks have passed.
     */
    private static void waitForLaunch() {
        if (!isBlocked()) {
            launchDelay++;
        }
        if (launchDelay > 10) {
            projectile[1] = 0;
        }
    }

    /**
     * projectile[1] is -1 while waiting to launch, 0 in flight, 1 once landed. [3]/[4] are the
     * centre x/y and [5]/[6] the width/height.
     */
    private static void updateProjectile() {
        if (projectile[1] == -1) {
            waitForLaunch();
            if (projectile[1] == -1) {
                return;
            }
        }
        if (isBlocked()) {
            projectileSprite.draw(0, 0);
            return;
        }
        flightTicks++;
        if (projectile[7] != 1) {
            moveX = nextProjectileX() - projectile[3];
            // 越过屏幕中线后画面跟随
            if (projectile[3] + moveX >= 120) {
                if (scrollStartX == 0) {
                    scrollStartX = nextProjectileX();
                } else {
                    scrollX = -(nextProjectileX() - scrollStartX);
                }
            }
        }
        // With [7] set, the projectile drops straight down 20 pixels a tick.
        if (projectile[7] == 1) {
            moveY = 20;
        } else {
            moveY = nextProjectileY() - projectile[4];
        }
        // Modes 0 and 1 test lanes 0 and 1 only; modes 2 and 3 also test lane 2.
        switch (enemyHp[stageIndex]) {
            case 0:
            case 1:
                checkLanding(0);
                checkLanding(1);
                if (projectile[2] == 1) {
                    projectile[3] += moveX;
                }
                projectile[4] += moveY;
                if (projectile[1] == 1) {
                    handleLanding();
                }
                checkOutOfBounds();
                dirtX1[0] = dirtX1[1] = dirtX2[0] = dirtX2[1] = dirtY1[0] = dirtY1[1] = dirtY2[0] = dirtY2[1] = dirtFlags[0] = dirtFlags[1] = 0;
                return;
            case 2:
            case 3:
                checkLanding(0);
                checkLanding(1);
                checkLanding(2);
                if (projectile[2] == 1) {
                    projectile[3] += moveX;
                }
                projectile[4] += moveY;
                if (projectile[1] == 1) {
                    handleLanding();
                }
                checkOutOfBounds();
                dirtX1[0] = dirtX1[1] = dirtX2[0] = dirtX2[1] = dirtY1[0] = dirtY1[1] = dirtY2[0] = dirtY2[1] = dirtFlags[0] = dirtFlags[1] = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Swept test: the projectile lands when it overlaps the lane horizontally after moveX and its
     * bottom crosses the lane top during this tick's moveY. Runs before the position update so
     * moveY can be trimmed.
     */
    private static void checkLanding(int laneIndex) {
        if (projectile[1] != 1 && lanes[laneIndex] != null) {
            try {
                if (projectile[2] == 1 && projectile[3] + (projectile[5] >> 1) + moveX >= lanes[laneIndex].left && projectile[3] - (projectile[5] >> 1) + moveX <= lanes[laneIndex].right
                        && projectile[4] - (projectile[6] >> 1) <= lanes[laneIndex].top && projectile[4] + (projectile[6] >> 1) + moveY >= lanes[laneIndex].top) {
                    for (int i = 0; i < lanes[laneIndex].surfaces.size(); i++) {
                        // If a resting surface sits at exactly the landing x, the projectile is
                        // nudged 2 pixels toward the lane centre.
                        if (((int[]) lanes[laneIndex].surfaces.elementAt(i))[3] == projectile[3] + moveX) {
                            if (projectile[3] > lanes[laneIndex].left + (lanes[laneIndex].width >> 1) && projectile[3] - (projectile[5] >> 1) + moveX > lanes[laneIndex].left) {
                                moveX -= 2;
                            } else if (projectile[3] < lanes[laneIndex].left + (lanes[laneIndex].width >> 1) && projectile[3] + (projectile[5] >> 1) + moveX < lanes[laneIndex].right) {
                                moveX += 2;
                            }
                        }
                    }
                    // Shortens the fall so the projectile's bottom rests exactly on the lane top.
                    // [8] records which lane it landed in.
                    moveY = lanes[laneIndex].top - (projectile[6] >> 1) - projectile[4];
                    projectile[8] = laneIndex;
                    projectile[1] = 1;
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("catch 66332");
                return;
            }
        }
    }

    private static void checkOutOfBounds() {
        if (projectile == null) {
            return;
        }
        // Losing the projectile past x 1200 or below the screen also breaks the combo. It shows
        // the lost state for 10 ticks.
        if (projectile[3] > 1200 || projectile[4] > 320) {
            projectile = null;
            lostCount++;
            comboCount = 0;
            comboActive = false;
            projectileLost = true;
            lostTimer = 10;
        }
    }
}
