import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static boolean musicOn = true;
    public static boolean visible = true;
    public static int frameCount;
    public static int elapsedTicks;
    public static int currentState;
    public static int keyCode;
    public static int nextState;
    public static boolean isPaused;
    public static Graphics graphics;
    public static Image[] images;
    static boolean resourcesLoaded;
    static Image timerImage;
    static Image hudImage;
    static Image messageImage;
    static Image messageBoxImage;
    static Image holeImage;
    static Image backgroundImage;
    static Image titleImage;
    static Image menuImage;
    static Image fontImage;
    static Image iconImage;
    static Image effectImage;
    static short[][] hudFrames;
    static short[][] timerFrames;
    static short[][] menuFrames;
    static short[][] fontFrames;
    static short[][] iconFrames;
    static short[][] stageFrames;
    static short[][] holeSpriteFrames;
    static short[][] messageFrames;
    static AnimationPlayer hitEffect;
    static AnimationPlayer introAnim;
    static AnimationPlayer menuAnim;
    static AnimationPlayer playerAnim;
    static AnimationPlayer[] holeDustAnims;
    static AnimationPlayer[] moleAnims;
    static AnimationPlayer[] bonusMoleAnims;
    static AnimationPlayer hammerAnim;
    static AnimationPlayer throwerAnim;
    static AnimationPlayer landEffect;
    static AnimationPlayer comboEffect;
    static boolean comboShown;
    static int comboX;
    static int comboY;
    public static int stageIndex;
    static Random random;
    static boolean comboBonus;
    static boolean[] stageFinished;
    static boolean[][] levelFinished;
    static int comboCount;
    static int messageTimer;
    static int messageIndex;
    static int[] stageLevel;
    static int[] stageTime;
    static int[] stageScore;
    static final int[] stage0TimeLimits;
    static final int[] stage0Targets;
    static int stage0Progress;
    static int stage0Misses;
    static final int[] stage1TimeLimits;
    static final int[] stage1Targets;
    static int stage1Progress;
    static int stage1Misses;
    static final int[] stage2TimeLimits;
    static final int[] stage2Targets;
    static final int[][] itemScores;
    static final int[] sineTable;
    static int[] thrownItem;
    public static Platform[] platforms;
    static boolean throwerIdle;
    static boolean throwing;
    static boolean throwFinished;
    static boolean stageComplete;
    public static int throwFrame;
    public static int throwSpeed;
    public static int throwVelX;
    public static int throwVelY;
    public static int angleCos;
    public static int angleSin;
    public static int flightTime;
    public static int throwStartX;
    public static int throwStartY;
    public static int idleLoops;
    public static int aimTimer;
    public static int aimState;
    public static int throwPower;
    public static int throwAngle;
    public static int scrollX;
    public static int scrollSpeed;
    public static int landTimer;
    public static int itemsPlaced;
    public static int itemsMissed;
    static boolean platformLeaving;
    static int leavingPlatform;
    static int platformRiseSpeed;
    static final int[] stage3TimeLimits;
    static final int[][] earlyPhaseTimes;
    static final int[][] moleLifeRanges;
    static final int[] bonusMoleLifetimes;
    static final int[] moleSpawnIntervals;
    static final int[][] bonusMoleRules;
    static final int[] stage3Targets;
    static final int[] moleScores;
    static final int[] bonusMoleScores;
    static final int[][] holePositions;
    static final int[] molesPerSpawn;
    static Vector moles;
    static Vector bonusMoles;
    static int hitHole;
    static int[] holeDamage;
    static int[] holeFrameIndex;
    static int[] holeState;
    static int[] holeCrackTimers;
    static boolean hitPending;
    static boolean swinging;
    static int idleTicks;
    static int targetHole;
    static int swingFrame;
    static int bonusMoleCount;
    static int bonusMoleTimer;
    static int molesHit;
    static int molesMissed;
    static boolean interrupted;
    static int countdown;

    /**
     * Draws one platform with its pile of items. A null slot means that platform is gone; the
     * three slots 0 to 2 are checked together to detect the end of the stage.
     */
    private static void drawPlatform(int offsetX, int index) {
        if (platforms[index] == null) {
            return;
        }
        // a finished platform rises off screen before it is removed
        if (platformLeaving && leavingPlatform == index) {
            platforms[index].y -= platformRiseSpeed;
            // Removed only once fully above the top edge, so it is never cut off while still
            // visible.
            if (platforms[index].y < -10) {
                platforms[index] = null;
                platformLeaving = false;
                leavingPlatform = 0;
                // The last platform leaving ends the stage. Remaining time converts to bonus in
                // whole tenths, e.g. stageTime 253 gives 25 * 100 = 2500; the truncation happens
                // before the multiply.
                if (platforms[0] == null && platforms[1] == null && platforms[2] == null) {
                    resetThrow();
                    stageScore[stageIndex] += stageTime[stageIndex] / 10 * 100;
                    stageComplete = true;
                    return;
                }
                // With other platforms still present, the next throw may start.
                throwFinished = true;
                return;
            }
        }
        graphics.setClip(0, 0, 240, 320);
        // Tiles the top surface. When a tile would run past the right edge, it is shifted left by
        // the overflow so the row ends exactly at right. E.g. left 0, right 50, tile width 20:
        // tiles are drawn at 0, 20 and 30 instead of 40.
        for (int x = platforms[index].left; x < platforms[index].right; x += stageFrames[3][2]) {
            int overflow = x + stageFrames[3][2] > platforms[index].right
                    ? x + stageFrames[3][2] - platforms[index].right : 0;
            drawFrame(images[2], stageFrames, 3, offsetX + x - overflow + scrollX, platforms[index].y, 0);
            if (x >= platforms[index].right) {
                break;
            }
        }
        drawFrame(images[2], stageFrames, 4, offsetX + platforms[index].left + 20 + scrollX,
                platforms[index].y + stageFrames[3][3], 0);
        drawFrame(images[2], stageFrames, 4, offsetX + platforms[index].right - 20 - stageFrames[4][2] + scrollX,
                platforms[index].y + stageFrames[3][3], 0);
        drawFrame(images[2], stageFrames, 5, offsetX + platforms[index].left + scrollX, platforms[index].y + 5, 0);
        drawFrame(images[2], stageFrames, 6, offsetX + platforms[index].left + (platforms[index].width >> 1)
                - (stageFrames[6][2] >> 1) + scrollX, platforms[index].y + 7, 0);
        drawFrame(images[2], stageFrames, 5, offsetX + platforms[index].right - stageFrames[5][2] + scrollX,
                platforms[index].y + 5, 0);
        // The count of items still needed is hidden once it reaches zero.
        if (platforms[index].remaining > 0) {
            drawNumber(platforms[index].remaining,
                    offsetX + platforms[index].left + (platforms[index].width >> 1) + scrollX - 3,
                    platforms[index].y + 8, 0);
        }
        // item[1] is the item state: -1 is resting and 1 has just landed. Positions in item[3] and
        // item[4] are relative to the platform and are centred on the sprite by subtracting half
        // its size.
        for (int n = 0; n < platforms[index].items.size(); n++) {
            int[] item = (int[]) platforms[index].items.elementAt(n);
            switch (item[1]) {
                case -1:
                    drawFrame(images[2], stageFrames, item[0],
                            platforms[index].left + item[3] - (stageFrames[item[0]][2] >> 1) + scrollX,
                            platforms[index].y + item[4] - (stageFrames[item[0]][3] >> 1), 0);
                    break;
                case 1:
                    // item that has just landed: show the landing effect for a few frames
                    drawFrame(images[2], stageFrames, item[0],
                            platforms[index].left + item[3] - (stageFrames[item[0]][2] >> 1) + scrollX,
                            platforms[index].y + item[4] - (stageFrames[item[0]][3] >> 1), 0);
                    if (landTimer > 0) {
                        if (!landEffect.isPlaying()) {
                            landEffect.play(platforms[index].left + item[3] + scrollX,
                                    platforms[index].y + item[4] + (stageFrames[item[0]][3] >> 1), 14, true);
                            landEffect.paint(0, 0);
                        }
                        landTimer--;
                        // When the landing effect ends, the item becomes a resting item. A full
                        // platform then starts to leave; otherwise the throw is over.
                        if (landTimer <= 0) {
                            ((int[]) platforms[index].items.elementAt(n))[1] = -1;
                            landTimer = 0;
                            landEffect.stop();
                            if (platforms[index].remaining <= 0) {
                                platformLeaving = true;
                                leavingPlatform = index;
                                // This break leaves only the switch, not the item loop.
                                break;
                            }
                            throwFinished = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves the thrown item onto platform item[8]. From the fifth consecutive landing, the item
     * scores ten times its table value.
     */
    private static void landItem() {
        comboCount++;
        if (comboCount >= 5) {
            comboBonus = true;
            stageScore[stageIndex] += 10 * itemScores[stageLevel[stageIndex]][thrownItem[0]];
        } else {
            stageScore[stageIndex] += itemScores[stageLevel[stageIndex]][thrownItem[0]];
        }
        // The landing effect lasts five frames; drawPlatform counts it down.
        landTimer = 5;
        // store the item's position relative to the platform it landed on
        int[] item = thrownItem;
        // Stored relative to the platform so the items move with it as it rises.
        item[3] = item[3] - platforms[item[8]].left;
        item[4] -= platforms[item[8]].y;
        platforms[item[8]].items.addElement(item);
        // Items landing on a platform that already has zero remaining still go onto the pile, but
        // they do not count as placed.
        if (platforms[item[8]].remaining > 0) {
            platforms[item[8]].remaining--;
            itemsPlaced++;
        } else {
            platforms[item[8]].remaining = 0;
        }
        // The array now belongs to the platform's item list and must not be reused as the thrown
        // item.
        thrownItem = null;
    }

    /**
     * Returns aiming, power, angle and scroll to their starting values before the next throw.
     */
    private static void resetThrow() {
        throwing = false;
        aimTimer = 0;
        throwerAnim.stop();
        throwerIdle = false;
        aimState = 0;
        throwPower = 0;
        throwAngle = 0;
        scrollSpeed = 0;
        scrollX = 0;
        throwFinished = false;
        throwFrame = 0;
    }

    /**
     * Item layout: [0] frame index in stageFrames, [1] state, [2] 1, [3] x, [4] y, [5] frame width
     * minus 4, [6] frame height, [7] 0, [8] platform index. The y value is chosen so the sprite's
     * vertical centre is half its height above 267.
     */
    private static int[] createItem(int type) {
        int[] item = new int[9];
        item[0] = type;
        item[1] = -1;
        item[2] = 1;
        item[3] = 20;
        item[4] = 267 - (stageFrames[item[0]][3] >> 1);
        item[5] = stageFrames[item[0]][2] - 4;
        item[6] = stageFrames[item[0]][3];
        item[7] = 0;
        item[8] = 0;
        // The launch point and the velocity are fixed from the current power and angle at the
        // moment the item is created.
        throwStartX = item[3];
        throwStartY = item[4];
        computeVelocity();
        return item;
    }

    private static void drawThrower() {
        if (!stageComplete && !stageFinished[stageIndex]) {
            graphics.setClip(0, 0, 240, 320);
            if (!throwing) {
                throwerAnim.play(40, 288, 19, true);
                throwerAnim.paint(0, 0);
                return;
            }
            if (aimTimer < 10) {
                throwerAnim.play(40 + scrollX, 288, 0, false);
                throwerAnim.paint(0, 0);
                return;
            }
            if (idleLoops < 2) {
                if (!throwerIdle) {
                    if (!isGameHalted()) {
                        idleLoops++;
                        if (idleLoops >= 2) {
                            idleLoops = 0;
                            throwerIdle = true;
                        }
                        throwerAnim.play(40 + scrollX, 288, 0, true);
                    }
                    throwerAnim.paint(0, 0);
                    return;
                }
                throwerAnim.play(40 + scrollX, 288, 0, false);
                throwerAnim.paint(0, 0);
            }
        }
    }

    private static void drawThrowHud() {
        graphics.setClip(0, 0, 240, 320);
        if (stageLevel[stageIndex] < 3) {
            if (stageLevel[stageIndex] < 2) {
                drawNumber(itemsPlaced, 20, 5, 24);
                drawFrame(hudImage, hudFrames, 10, 22, 5, 0);
                drawNumber(stage2Targets[stageLevel[stageIndex]], 31, 5, 20);
            } else {
                drawNumber(itemsPlaced, 20, 5, 24);
                drawFrame(hudImage, hudFrames, 10, 22, 5, 0);
                drawNumber(stage2Targets[stageLevel[stageIndex]], 31, 5, 20);
            }
            // the clock icon blinks when little time is left
            if (stageTime[stageIndex] < 300 && (stageTime[stageIndex] + 6) % 6 > 3) {
                drawFrame(timerImage, timerFrames, 0, 120 - timerFrames[0][2], 0, 0);
            } else {
                drawFrame(timerImage, timerFrames, 1, 120 - timerFrames[0][2], 0, 0);
            }
            drawNumber(stageTime[stageIndex] / 10, 120, 5, 0);
        } else {
            drawNumber(itemsMissed, 20, 5, 24);
            drawFrame(hudImage, hudFrames, 10, 22, 5, 0);
            drawNumber(stage2Targets[stageLevel[stageIndex]], 31, 5, 20);
        }
        drawNumber(stageScore[stageIndex], 230, 5, 24);
    }

    /**
     * throwSpeed grows by 7 per power step, e.g. power 3 gives (5 + 3) * 7 = 56. Table values are
     * divided by 1000, so they are scaled by 1000. The horizontal part uses the sine, so the angle
     * is measured from vertical. For speed 56 and a table value of 500, velX = 56 * 500 / 1000 / 3
     * = 9.
     */
    private static void computeVelocity() {
        throwSpeed = (5 + throwPower) * 7;
        angleCos = cosine(throwAngle);
        angleSin = sine(throwAngle);
        throwVelX = throwSpeed * angleSin / 1000 / 3;
        throwVelY = throwSpeed * angleCos / 1000 / 2;
        flightTime = 0;
    }

    /**
     * degrees must lie in 0 to 90. Any other value indexes outside the range the table is read
     * with.
     */
    private static int cosine(int degrees) {
        return sineTable[90 - degrees];
    }

    private static int sine(int degrees) {
        return sineTable[degrees];
    }

    private static int flightX() {
        return throwStartX + throwVelX * flightTime;
    }

    /**
     * Screen y grows downward: the launch term lifts the item and the squared term pulls it back.
     * E.g. start 250, velY 10, t 4: 250 - 40 + 24 = 234. The division applies to the whole
     * product.
     */
    private static int flightY() {
        return throwStartY - throwVelY * flightTime + 3 * flightTime * flightTime / 2;
    }

    private static void drawMoleField() {
        drawStageBackground();
        graphics.setClip(0, 0, 240, 320);
        for (int hole = 0; hole < 9; hole++) {
            // Holes with damage 0 or 1 show their normal frame. Above that, the cracked frame is 8
            // + damage / 2: damage 2 or 3 gives 9, 4 or 5 gives 10, and 6 gives 11.
            if (holeDamage[hole] < 2) {
                drawFrame(holeImage, holeSpriteFrames, holeFrameIndex[hole],
                        holePositions[hole][0] - (holeSpriteFrames[holeFrameIndex[hole]][2] >> 1),
                        holePositions[hole][1] - (holeSpriteFrames[holeFrameIndex[hole]][3] >> 1), 0);
            } else {
                drawFrame(holeImage, holeSpriteFrames, 8 + holeDamage[hole] / 2,
                        holePositions[hole][0] - (holeSpriteFrames[8 + holeDamage[hole] / 2][2] >> 1),
                        holePositions[hole][1] - (holeSpriteFrames[8 + holeDamage[hole] / 2][3] >> 1), 0);
            }
        }
        // Post-decrement, so messageTimer = 5 shows the message for five frames. The counter keeps
        // falling below zero while idle.
        if (messageTimer-- > 0) {
            drawMessage(messageIndex);
        }
        drawEffects();
        drawForeground();
    }

    /**
     * Nothing is checked while the game is halted, so key presses during countdown or after the
     * stage ends do nothing.
     */
    private static void handleHammer() {
        if (isGameHalted()) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        // each of the nine keys strikes one hole
        if (!hitPending) {
            if (keyCode == 2) {
                hitPending = true;
                targetHole = 0;
            }
            if (keyCode == 16384) {
                hitPending = true;
                targetHole = 1;
            }
            if (keyCode == 8) {
                hitPending = true;
                targetHole = 2;
            }
            if (keyCode == 32768) {
                hitPending = true;
                targetHole = 3;
            }
            if (keyCode == 65536) {
                hitPending = true;
                targetHole = 4;
            }
            if (keyCode == 131072) {
                hitPending = true;
                targetHole = 5;
            }
            if (keyCode == 128) {
                hitPending = true;
                targetHole = 6;
            }
            if (keyCode == 262144) {
                hitPending = true;
                targetHole = 7;
            }
            if (keyCode == 512) {
                hitPending = true;
                targetHole = 8;
            }
        }
        // Bonus moles are checked first. A hit on one returns at once, so a normal mole in the
        // same hole is not hit by the same swing.
        if (hitPending) {
            hitPending = false;
            swinging = true;
            int found = 0;
            for (int n = 0; n < bonusMoles.size(); n++) {
                if (((int[]) bonusMoles.elementAt(n))[0] == targetHole) {
                    hitHole = ((int[]) bonusMoles.elementAt(n))[0];
                    molesHit++;
                    comboCount++;
                    // From the fifth consecutive hit, every hit scores ten times its value.
                    // comboEffect is stopped so it restarts at the new hole.
                    if (comboCount >= 5) {
                        comboBonus = true;
                        comboShown = true;
                        comboX = holePositions[targetHole][0];
                        comboY = holePositions[targetHole][1];
                        comboEffect.stop();
                        stageScore[stageIndex] += 10 * ((int[]) bonusMoles.elementAt(n))[2];
                    } else {
                        stageScore[stageIndex] += ((int[]) bonusMoles.elementAt(n))[2];
                    }
                    ((int[]) bonusMoles.elementAt(n))[3] = 1;
                    messageTimer = 5;
                    if (comboBonus) {
                        messageIndex = 3;
                    } else {
                        messageIndex = 0;
                    }
                    bonusMoleCount--;
                    bonusMoles.removeElementAt(n);
                    // hitting a bonus mole gives every other mole more time
                    for (int m = 0; m < bonusMoles.size(); m++) {
                        ((int[]) bonusMoles.elementAt(m))[1] += 3;
                    }
                    for (int m = 0; m < moles.size(); m++) {
                        ((int[]) moles.elementAt(m))[1] += 3;
                    }
                    return;
                }
            }
            // Only a mole with kind 1 in mole[4] scores. A mole in the target hole still counts as
            // found either way, so it does not trigger the miss penalty.
            for (int n = 0; n < moles.size(); n++) {
                if (((int[]) moles.elementAt(n))[0] == targetHole) {
                    found = 1;
                    hitHole = ((int[]) moles.elementAt(n))[0];
                    if (((int[]) moles.elementAt(n))[4] == 1) {
                        molesHit++;
                        comboCount++;
                        if (comboCount >= 5) {
                            comboBonus = true;
                            comboShown = true;
                            comboX = holePositions[targetHole][0];
                            comboY = holePositions[targetHole][1];
                            comboEffect.stop();
                            stageScore[stageIndex] += 10 * ((int[]) moles.elementAt(n))[2];
                        } else {
                            stageScore[stageIndex] += ((int[]) moles.elementAt(n))[2];
                        }
                        ((int[]) moles.elementAt(n))[3] = 1;
                        messageTimer = 5;
                        if (comboBonus) {
                            messageIndex = 3;
                        } else {
                            messageIndex = 0;
                        }
                        moles.removeElementAt(n);
                        // A hit gives every remaining normal mole three more ticks.
                        for (int m = 0; m < moles.size(); m++) {
                            ((int[]) moles.elementAt(m))[1] += 3;
                        }
                    }
                }
            }
            // a miss breaks the combo and clears the field
            if (found == 0) {
                messageTimer = 5;
                messageIndex = 2;
                comboCount = 0;
                comboBonus = false;
                moles.removeAllElements();
            }
        }
    }

    /**
     * Advances and paints both mole lists. Lifetimes in mole[1] count down once per tick, and a
     * mole escapes when the count passes below zero.
     */
    private static void updateMoles() {
        graphics.setClip(0, 0, 240, 320);
        for (int n = 0; n < moles.size(); n++) {
            int[] mole = (int[]) moles.elementAt(n);
            int hole = mole[0];
            if (mole[4] == 1) {
                if (!isGameHalted()) {
                    holeDustAnims[hole].play(holePositions[hole][0], 5 + holePositions[hole][1], 8, true);
                    moleAnims[hole].play(holePositions[hole][0], holePositions[hole][1], mole[6], true);
                }
                holeDustAnims[hole].paint(0, 0);
                moleAnims[hole].paint(0, 0);
            }
            if (!isGameHalted()) {
                mole[1]--;
                if (mole[1] < 0) {
                    // an escaped mole damages its hole
                    holeDamage[hole] = holeDamage[hole] + 1 > 6 ? 6 : holeDamage[hole] + 1;
                    if (holeDamage[hole] != 0 && holeDamage[hole] < 6 && holeDamage[hole] % 2 == 0) {
                        holeCrackTimers[hole] = 3;
                    }
                    molesMissed++;
                    moles.removeElementAt(n);
                }
            }
        }
        for (int n = 0; n < bonusMoles.size(); n++) {
            int[] mole = (int[]) bonusMoles.elementAt(n);
            int hole = mole[0];
            if (!isGameHalted()) {
                bonusMoleAnims[hole].play(holePositions[hole][0], holePositions[hole][1], mole[6], true);
            }
            bonusMoleAnims[hole].paint(0, 0);
            mole[1]--;
            if (mole[1] < 0) {
                holeDamage[hole] = holeDamage[hole] + 1 > 6 ? 6 : holeDamage[hole] + 1;
                if (holeDamage[hole] != 0 && holeDamage[hole] < 6 && holeDamage[hole] % 2 == 0) {
                    holeCrackTimers[hole] = 3;
                }
                bonusMoles.removeElementAt(n);
                molesMissed++;
                bonusMoleCount--;
            }
        }
        if (isGameHalted()) {
            return;
        }
        // idleTicks counts ticks with an empty field. A new wave starts at every multiple of the
        // level's spawn interval, e.g. interval 10 gives waves at 10, 20 and so on.
        if (moles.size() == 0) {
            idleTicks++;
        } else {
            idleTicks = 0;
        }
        if (idleTicks != 0 && idleTicks % moleSpawnIntervals[stageLevel[stageIndex]] == 0) {
            // holeState marks holes taken during the current round: 1 normal, 2 bonus, 3 both. The
            // search skips holes with state 1, so molesPerSpawn must not exceed 9 or it never
            // ends.
            for (int n = 0; n < molesPerSpawn[stageLevel[stageIndex]]; n++) {
                int roll;
                if ((roll = random.nextInt()) < 0) {
                    roll = -roll;
                }
                // start at a random hole and take the next one without a mole
                int hole;
                for (hole = (roll + 9) % 9; holeState[hole] == 1; hole = hole + 1 >= 9 ? 0 : hole + 1) {}
                int[] mole = createMole(hole, true);
                if (holeState[hole] == 2) {
                    holeState[hole] = 3;
                } else {
                    holeState[hole] = 1;
                }
                if (mole != null) {
                    moles.addElement(mole);
                }
            }
            // Marks are cleared after each wave. Only holes with a bonus mole placed since the
            // last wave block the bonus search.
            for (int n = 0; n < holeState.length; n++) {
                holeState[n] = 0;
            }
        }
        bonusMoleTimer++;
        // bonusMoleRules[level] is {maximum bonus moles up at once, ticks between bonus spawns}.
        if (bonusMoleTimer != 0 && bonusMoleTimer > bonusMoleRules[stageLevel[stageIndex]][1]
                && bonusMoleCount < bonusMoleRules[stageLevel[stageIndex]][0]) {
            int roll;
            if ((roll = random.nextInt()) < 0) {
                roll = -roll;
            }
            int hole;
            for (hole = (roll + 9) % 9; holeState[hole] == 2 || holeState[hole] == 3;
                    hole = hole + 1 >= 9 ? 0 : hole + 1) {}
            int[] mole;
            if ((mole = createMole(hole, false)) != null) {
                bonusMoles.addElement(mole);
            }
            if (holeState[hole] == 1) {
                holeState[hole] = 3;
            } else {
                holeState[hole] = 2;
            }
            bonusMoleTimer = 0;
        }
    }

    /**
     * Mole layout: [0] hole, [1] ticks left, [2] score, [3] hit flag, [4] kind (1 normal, 2
     * bonus), [5] -1 for bonus, [6] animation index (2 to 5 normal, 6 or 7 bonus). Creating a
     * bonus mole also increments bonusMoleCount.
     */
    private static int[] createMole(int hole, boolean normal) {
        int[] mole = new int[7];
        mole[0] = hole;
        mole[3] = 0;
        if (normal) {
            // early in the stage moles stay up for a random time, later for a fixed one
            if (stageTime[stageIndex] > stage3TimeLimits[stageLevel[stageIndex]]
                    - earlyPhaseTimes[stageLevel[stageIndex]][1]) {
                int range = moleLifeRanges[stageLevel[stageIndex]][1] - moleLifeRanges[stageLevel[stageIndex]][0];
                int roll;
                if ((roll = random.nextInt()) < 0) {
                    roll = -roll;
                }
                mole[1] = (roll + range) % range + moleLifeRanges[stageLevel[stageIndex]][0];
            } else {
                mole[1] = 5;
            }
            mole[2] = moleScores[stageLevel[stageIndex]];
            mole[4] = 1;
            int roll;
            if ((roll = random.nextInt()) < 0) {
                roll = -roll;
            }
            mole[6] = 2 + (roll + 4) % 4;
        } else {
            mole[1] = bonusMoleLifetimes[stageLevel[stageIndex]];
            mole[2] = bonusMoleScores[stageLevel[stageIndex]];
            mole[4] = 2;
            mole[5] = -1;
            bonusMoleCount++;
            int roll;
            if ((roll = random.nextInt()) < 0) {
                roll = -roll;
            }
            mole[6] = 6 + (roll + 2) % 2;
        }
        return mole;
    }

    /**
     * A swing lasts six unhalted frames. hitHole of -1 means the swing hit nothing, so no hit
     * effect is drawn.
     */
    private static void drawPlayer() {
        graphics.setClip(0, 0, 240, 320);
        if (swinging) {
            if (!isGameHalted()) {
                // Rewinding the player animation every frame holds it on its first frame for the
                // whole swing.
                playerAnim.finished = false;
                playerAnim.frameIndex = 0;
                playerAnim.mode = 1;
            }
            playerAnim.setPosition(120, 160);
            playerAnim.paint(0, 0);
            if (swingFrame < 6) {
                if (!isGameHalted()) {
                    hammerAnim.play(holePositions[targetHole][0] - 11, holePositions[targetHole][1] - 34, 1, true);
                }
                hammerAnim.paint(0, 0);
                if (hitHole != -1) {
                    if (!isGameHalted()) {
                        hitEffect.play(holePositions[hitHole][0], holePositions[hitHole][1], 14, true);
                    }
                    hitEffect.paint(0, 0);
                }
                if (!isGameHalted()) {
                    swingFrame++;
                }
                if (swingFrame >= 6) {
                    swingFrame = 0;
                    hitHole = -1;
                    swinging = false;
                    playerAnim.stop();
                }
            }
        } else {
            playerAnim.play(120, 160, 0, false);
            playerAnim.paint(0, 0);
        }
    }

    private static void drawMoleHud() {
        graphics.setClip(0, 0, 240, 320);
        // From level 3 on, both HUDs show misses against the target and no clock.
        if (stageLevel[stageIndex] < 3) {
            drawNumber(molesHit, 20, 5, 24);
            drawFrame(hudImage, hudFrames, 10, 22, 5, 0);
            drawNumber(stage3Targets[stageLevel[stageIndex]], 31, 5, 20);
            // Below 300 ticks, the clock icon uses the other frame when stageTime % 6 is 4 or 5,
            // so it blinks two ticks in six.
            if (stageTime[stageIndex] < 300 && (stageTime[stageIndex] + 6) % 6 > 3) {
                drawFrame(timerImage, timerFrames, 0, 120 - timerFrames[0][2], 0, 0);
            } else {
                drawFrame(timerImage, timerFrames, 1, 120 - timerFrames[0][2], 0, 0);
            }
            drawNumber(stageTime[stageIndex] / 10, 120, 5, 0);
        } else {
            drawNumber(molesMissed, 20, 5, 24);
            drawFrame(hudImage, hudFrames, 10, 22, 5, 0);
            drawNumber(stage3Targets[stageLevel[stageIndex]], 31, 5, 20);
        }
        // The score is clamped to zero here, in the draw path.
        if (stageScore[stageIndex] < 0) {
            stageScore[stageIndex] = 0;
        }
        drawNumber(stageScore[stageIndex], 230, 5, 24);
    }

    // shortcut keys: one finishes the current stage, the other runs the clock out
    private static void handleDebugKeys() {
        if (keyCode == 1024) {
            switch (stageIndex) {
                case 0:
                    stageTime[stageIndex] = stage0TimeLimits[stageLevel[stageIndex]];
                    stage0Progress = stage0Targets[stageLevel[stageIndex]];
                    stage0Misses = 0;
                    stageScore[stageIndex] += 500;
                    break;
                case 1:
                    stageTime[stageIndex] = stage1TimeLimits[stageLevel[stageIndex]];
                    stage1Progress = stage1Targets[stageLevel[stageIndex]];
                    stage1Misses = 0;
                    stageScore[stageIndex] += 500;
                    break;
                case 2:
                    stageTime[stageIndex] = stage2TimeLimits[stageLevel[stageIndex]];
                    itemsPlaced = stage2Targets[stageLevel[stageIndex]];
                    itemsMissed = 0;
                    stageScore[stageIndex] += 500;
                    break;
                case 3:
                    stageTime[stageIndex] = stage3TimeLimits[stageLevel[stageIndex]];
                    molesHit = stage3Targets[stageLevel[stageIndex]];
                    molesMissed = 0;
                    stageScore[stageIndex] += 500;
                    break;
                default:
                    break;
            }
        }
        if (keyCode == 1) {
            switch (stageIndex) {
                case 0:
                    stageTime[stageIndex] = 0;
                    stage0Progress = 0;
                    return;
                case 1:
                    stageTime[stageIndex] = 0;
                    stage1Progress = 0;
                    return;
                case 2:
                    stageTime[stageIndex] = 0;
                    itemsPlaced = 0;
                    return;
                case 3:
                    stageTime[stageIndex] = 0;
                    molesHit = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Halted while the stage is complete, interrupted, counting down, out of time, or the level is
     * already finished. Callers still paint while halted, so animations freeze on their current
     * frame instead of vanishing.
     */
    private static final boolean isGameHalted() {
        if (!stageComplete && !interrupted && countdown <= 0 && stageTime[stageIndex] > 0
                && !levelFinished[stageIndex][stageLevel[stageIndex]]) {
            return false;
        }
        return true;
    }

    private static void drawMessage(int index) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(messageBoxImage, 0, 22, 0);
        drawFrame(messageImage, messageFrames, index, 5, 27, 0);
    }

    /**
     * Same as drawMessage, but 20 pixels higher.
     */
    private static void drawTopMessage(int index) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(messageBoxImage, 0, 2, 0);
        drawFrame(messageImage, messageFrames, index, 5, 7, 0);
    }
}
