/*
 * Runs a four-mini-game canvas game on a 240 by 320 screen. A thread started by the constructor
 * calls repaint and serviceRepaints about every 100 ms; paint turns the key bits left by
 * keyPressed and keyReleased into this frame's newly pressed keys and then dispatches on
 * screenState to one method that both draws a screen and reacts to keys. All state lives in static
 * fields shared by these methods, so the drawing helpers only work inside paint while graphics is
 * set. Heavy loading goes through screen 19, whose loaders run one numbered step per frame and
 * then switch screens. In play, stageIndex picks the mini-game and stageLevel its level: levels 0
 * to 2 are timed and level 3 runs until a failure count. Results are kept in the record store
 * "Sam_sc", help text comes from tagged sections of /word.txt, and music uses one MIDI Player.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Keeps run looping. The static initializer sets it and stopLoop clears it; once it is false,
     * run leaves its loop and calls destroyApp(true) on the MIDlet.
     */
    public static boolean loopRunning;
    /**
     * Set by requestRedisplay. The next refreshCanvas clears it and makes this canvas the current
     * Display again before it asks for a repaint.
     */
    public static boolean paused;
    /**
     * stopLoop also sets this, so once the loop has been told to stop, no later paint call draws
     * anything.
     */
    public static boolean paintBlocked;
    /**
     * Holds the current key bits read by paint. After a paint it is cleared only when releasedKeys
     * is nonzero.
     */
    public static int currentKeys;
    /**
     * Bits of keys that were released before paint had recorded them as held. keyReleased adds to
     * it, and a nonzero value makes paint clear currentKeys at the end of the frame, so a short
     * tap is reported on one frame and then dropped.
     */
    public static int releasedKeys;
    /**
     * The key bits paint saw on the previous frame. keyPressed is derived from it as the bits that
     * are in currentKeys but were not in this value.
     */
    public static int keyHeld;
    /**
     * Only the keys that went down since the previous paint. Most handlers test it against a mask,
     * so any key in a group counts. A few handlers compare it with ==, so the frame must contain
     * exactly that one bit and nothing else.
     */
    public static int keyPressed;
    /**
     * Counts consecutive paints on which sameKeysHeld was true. It drops back to 0 on any frame
     * where that flag is false.
     */
    public static int holdFrames;
    public static boolean sameKeysHeld;
    /**
     * Set by resetInput and decremented once per pass of the run loop. While it is above 0, the
     * keyPressed event handler ignores presses, so a screen change does not pick up the key that
     * caused it. For example, resetInput(3) blocks new presses for three frames.
     */
    public static int inputDelayFrames;
    /**
     * Valid only during paint. paint stores the Graphics here before it dispatches and sets the
     * field back to null at the end, so every static drawing helper must run from inside a paint
     * call.
     */
    public static Graphics graphics;

    /**
     * Records where the options and help screens were entered from: true from the main menu, false
     * from the pause menu. Their back key goes to screen 3 when it is true and to the game screen
     * 12 otherwise.
     */
    private static boolean fromMainMenu;
    /**
     * Fetched from graphics on each paint. drawRegion uses it only when a non-zero transform is
     * requested.
     */
    public static DirectGraphics directGraphics;

    public static Font font;


    /**
     * Selects what paint draws. The case labels in paint map each value to its method; 19 is the
     * loading screen and 12 the game. A value without a case draws nothing that frame.
     */
    public static int screenState;

    /**
     * The screen that was showing when hideNotify switched to the return prompt (23).
     * drawReturnPrompt puts it back when the player answers.
     */
    public static int lastScreen;

    public static boolean pauseMenuOpen;
    private static int mainMenuIndex;
    private static int helpMenuIndex;
    private static int pageIndex;

    /**
     * Exists only during the 30 splash frames and is dropped on the last one, so the images can be
     * collected.
     */
    private static Image[] splashImages;

    /**
     * Sized to characterNames and indexed the same way. Stage loaders fill single slots, release
     * methods clear them, and sprites loaded by loadSprite refer to slots through idMap.
     */
    public static Image[] images;

    /**
     * Holds hashString of each characterNames entry at that entry's index. findMapping searches it
     * to turn an image id stored in a sprite file back into an images slot.
     */
    private static int[] idMap;

    /**
     * Resource names for the images slots; loadMenuAssets hashes each one into idMap at its own
     * index.
     */
    public static String[] characterNames;

    /**
     * Milliseconds the last pass of the run loop took, normally 100 or more because of the pacing
     * wait. Only the debug overlay reads it.
     */
    long frameDelay;

    private static boolean debugOverlay;

    private static boolean cheatMode;

    /**
     * Position reached in secretKeysA. checkSecretKey advances it and sets it back to 0 on a wrong
     * key or after the final step.
     */
    private static int secretIndexA;

    private static int secretIndexB;

    private static final int secretKeysA[];

    private static final int secretKeysB[];
    /**
     * Set to 5 or 10 when a stage 0 load step throws. The debug overlay, which those same failures
     * switch on, prints it.
     */
    static int errorCode;

    /**
     * Counts splash frames from 0 to 29. Its value decides which splash image is loaded and drawn
     * on each frame.
     */
    private static int splashTimer;

    /**
     * Labels of the help menu, drawn one per row starting at menuY and menuItemHeight apart.
     */
    private static final String menuItems[];
    private static final int menuItemHeight;
    private static final int menuY;
    static boolean enterPromptOpen;
    static boolean confirmQuit;
    static boolean confirmClear;
    static int confirmChoice;
    static int galleryCursor;
    /**
     * One flag per gallery entry. loadSave and writeSave copy levelPassed[i][2] into it, and cheat
     * mode sets every entry when the gallery opens.
     */
    static boolean unlocked[];
    static boolean galleryLockedOpen;
    static boolean galleryFromGame;
    static int galleryEntry;
    static int galleryPage;
    /**
     * The letter of each gallery entry. Page images are named "/" + letter + page number + ".png".
     */
    static char galleryLetters[];
    /**
     * Number of pages in each gallery entry. Page changes wrap within 0 and this count minus 1.
     */
    static int galleryPageCounts[];
    static Image galleryImage;
    static int galleryPageTitleY;
    static int galleryListTitleY;
    /**
     * Stage list cursor. cursorX 0 moves between the stage rows and 1 moves between the level
     * sub-rows of the selected stage; cursorY is the level index in that second column.
     */
    static int cursorX;
    static int cursorY;
    /**
     * The highest level index selectable for each stage on the stage list. It is rebuilt from
     * levelPassed whenever the save is read for that list.
     */
    static int highestLevel[];
    /**
     * Set by recordResult when a level is passed with no failures at all. The stage list draws a
     * marker next to such a level.
     */
    static boolean perfectLevels[][];
    static boolean challengeIntroOpen;
    /**
     * Whether each stage's challenge level (3) may be started. It is copied from levelPassed[i][2]
     * when the challenge list is entered, and it is set directly when the level 2 goal is met.
     */
    static boolean challengeUnlocked[];
    static boolean challengeLockedOpen;
    static boolean saveDialogOpen;
    static int saveDialogChoice;
    static boolean exitConfirmOpen;
    static Image menuLabelSheet;
    static Image galleryRowSheet;
    static Image rowHighlightImage;
    static Image levelRowSheet;
    static Image stageRowSheet;
    static Image pauseMenuSheet;
    static Image roundEndSheet;
    /**
     * Each frame table has rows of [x, y, width, height], one rectangle in its sheet image.
     * loadShapes reads them from numbered .sid files, and drawFrame passes one row to drawRegion.
     */
    static short menuLabelFrames[][];
    static short galleryRowFrames[][];
    static short levelRowFrames[][];
    static short stageRowFrames[][];
    static short pauseMenuFrames[][];
    static short roundEndFrames[][];
    static Image pauseImage;
    static Image bg01Image;
    static Image bg02Image;
    static Image beijingImage;
    static Image tableImage;
    static Image timerImage;
    static Image hudDigitImage;
    static Image bannerImage;
    static Image bannerBgImage;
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
    static Image gtsImage;
    static Image arrowImage;
    static Image titleImage;
    static Image newRecordImage;
    static Image fanwanImage;
    static Image yesNoImage;
    static Image digitImage;
    static short hudDigitFrames[][];
    static short timerFrames[][];
    static short hitLabelFrames[][];
    static short laneButtonFrames[][];
    static short sanmao3Frames[][];
    static short sanmao2Frames[][];
    static short caiFrames[][];
    static short bannerFrames[][];
    static short eatCaiFrames[][];
    static short arrowFrames[][];
    static short yesNoFrames[][];
    static short digitFrames[][];
    /**
     * Sprite players are created by loadSprite in load step 3 of their stage and dropped by the
     * matching release method, so each is non-null only while its stage is loaded.
     */
    static AnimationPlayer hitterSprite;
    static AnimationPlayer enemyActor;
    static AnimationPlayer hitObjectSprite;
    static AnimationPlayer objectSprite;
    static AnimationPlayer fireworkSprite;
    static AnimationPlayer catcherSprite;
    static AnimationPlayer bonusActor;
    static AnimationPlayer bonusFishSprite;
    static AnimationPlayer actorList[];
    static AnimationPlayer bonusLaneSprite;
    static AnimationPlayer bg2Sprite;
    static AnimationPlayer playerSprite;
    static AnimationPlayer dustSprites[];
    static AnimationPlayer moleSprites[];
    static AnimationPlayer bonusMoleSprites[];
    static AnimationPlayer hammerSprite;
    static AnimationPlayer throwerSprite;
    static AnimationPlayer projectileSprite;
    static AnimationPlayer angleSprite;
    static AnimationPlayer landingSprite;
    static AnimationPlayer greatSprite;
    static AnimationPlayer newRecordSprite;
    /**
     * Counts frames while the level intro dialog is up. It must reach 5 before the confirm keys
     * close the dialog, and closing it resets the count.
     */
    static int introFrames;
    /**
     * Thickness of the brown bars drawn above and below dialogs and text panels.
     */
    static int barHeight;
    /**
     * Heights of the level intro dialog: the small one for levels 0 to 2 and the large one for the
     * challenge level. Each also sets the layout height, minus 10, of the text inside that dialog.
     */
    static int dialogHeightSmall;
    static int dialogHeightLarge;
    /**
     * Controls the greatSprite overlay drawn at (alertX, alertY). Combo hits in stages 1 and 3 set
     * it, and it is cleared when the sprite's sequence finishes.
     */
    static boolean alertShown;
    static int alertX;
    static int alertY;
    /**
     * Chooses the loader that drawLoadingScreen runs each frame. 0 loads menu assets toward
     * loadTargetScreen; 1 to 4 load the resources of stage 0 to 3, so starting a stage sets it to
     * stageIndex + 1.
     */
    static int loadStage;
    /**
     * The screen loadMenuAssets switches to after its last step: 20 on boot, 3 when leaving a
     * stage, and 24 for the result screen.
     */
    static int loadTargetScreen;
    /**
     * Step counter shared by every loader. Each frame runs the step with this number and then
     * increments it; after step 10 it goes back to 1 and the loader switches screens. The loading
     * bar shows it out of 10.
     */
    static int loadStep;
    /**
     * The mini-game in play, 0 to 3. It indexes stageLevel, roundTimer, stageScore and the intro
     * flags, and it selects the branch drawScene takes.
     */
    public static int stageIndex;
    static Random random;
    /**
     * Set once comboCount reaches 5 and cleared by a miss. While it is set, hits score ten times
     * or add the combo bonus, and hit banners switch to index 3.
     */
    static boolean comboActive;
    static boolean isNewRecord;
    static boolean stageIntroPending[];
    static boolean levelIntroPending[][];
    static int comboCount;
    /**
     * Shared frame counter for the round-end band and the result screens. drawRoundTransition
     * calls recordResult when it sees this at 0.
     */
    static int animTimer;
    /**
     * Sub-screen shown in screen 24: 1 is the result with its continue key, 2 is the unlock
     * message, and 0 draws nothing.
     */
    static int resultPhase;
    /**
     * Frames left for the hit or miss banner. Both places that draw it post-decrement it, so it
     * keeps falling below 0 while idle.
     */
    static int effectTimer;
    static int bannerIndex;
    static int pauseFocus;
    /**
     * The level chosen for each stage. Levels 0 to 2 are timed, and level 3 is the challenge,
     * which has no timer and ends on a failure count. Every per-level table is indexed by this
     * value, so it must stay within 0 to 3.
     */
    static int stageLevel[];
    /**
     * Frames left in the round for each stage. updateStageRound decrements it once per unblocked
     * frame on levels 0 to 2, and the HUD shows it divided by 10. When it reaches 0, isBlocked
     * becomes true and the round ends.
     */
    static int roundTimer[];
    /**
     * Whether each stage's levels 0 to 3 have been passed. recordResult sets entries, loadSave
     * only turns them on, and highestLevel, unlocked and challengeUnlocked are all derived from
     * it.
     */
    static boolean levelPassed[][];
    static int stageScore[];
    /**
     * Best score for each stage. recordResult raises it, loadSave keeps the larger of the stored
     * and in-memory values, and writeSave stores all four.
     */
    static int bestScore[];
    /**
     * First of the stage 0 tables, each indexed by stageLevel: round length in frames here, then
     * speed-change intervals, speed range, bonus speed, lane chances, spawn delays, bonus chance,
     * points per lane, bonus points, and the hit target, which is also the miss limit on level 3.
     */
    static final int stageTimeLimit[];
    /**
     * speedIntervalIndex starts at 1 and only grows, so the leading 0 of each row is never used as
     * a divisor.
     */
    static final int speedIntervals[][];
    static final int objectSpeedRange[][];
    static final int bonusSpeed[];
    /**
     * Percent bounds for random lanes. createObject compares a roll of 0 to 99 with the first
     * column and with the sum of the first two columns.
     */
    static final int chanceTable[][];
    static final int spawnDelayRange[][];
    /**
     * Each row is [percent chance, period in frames]: at every multiple of the period, a bonus
     * object is rolled for with that chance.
     */
    static final int bonusSpawnChance[][];
    private static final int objectPoints[][];
    static final int bonusTable[];
    static final int hitTargets[];
    /**
     * Rectangles [x, y, width, height] for each lane, filled white when that lane scores a hit.
     */
    static final int hitZones[][];
    /**
     * Lane centre y values. ringYs, laneButtonYs and hitLabelYs are built from them in the static
     * initializer.
     */
    static final int laneYs[];
    static final int ringYs[];
    static final int laneButtonYs[];
    static final int hitLabelYs[];
    static final int colorPalette[];
    /**
     * Objects of the lane game, each an int[6] laid out as noted above createObject. updateObjects
     * moves, draws and prunes them.
     */
    static Vector laneObjects;
    static int speedIntervalIndex;
    /**
     * The absolute laneGameTicks value of the next normal spawn. It starts at 1, so the first tick
     * spawns, because any count modulo 1 is 0.
     */
    static int nextSpawnTick;
    static int levelStars[];
    static boolean fireworkTriple;
    /**
     * Set when a combo hit starts the firework. drawScene calls updateFireworks only while this
     * stays set.
     */
    static boolean fireworkActive;
    static boolean laneKeyPressed;
    static boolean pressScored;
    static boolean hitterAnimating;
    /**
     * The expanding-circle hit effect. drawLaneButtons grows it over two passes and then clears
     * it.
     */
    static boolean ringActive;
    static int laneGameTicks;
    static int hitterTicks;
    static int pressedLane;
    static int fireworkX;
    static int fireworkY;
    static int ringStep;
    static int ringX;
    static int ringY;
    static int fxColor;
    static int ringSize;
    static int ringPass;
    /**
     * Random drift added to the speed of each new object and, on interval frames, to the speed of
     * every live object.
     */
    static int objectSpeedOffset;
    static int objectSpawnCount;
    /**
     * Round counters: hitCount is progress on timed levels, missedCount is the level 3 failure
     * count, and goneCount only triggers pruning of laneObjects.
     */
    static int hitCount;
    static int missedCount;
    static int goneCount;
    /**
     * Per-lane speed multipliers in tenths (divided by laneSpeedDivisor, which is 10), so 15 means
     * one and a half times. Level 3 rotates them every laneRotatePeriod ticks.
     */
    static int laneSpeedFactors[];
    static int laneSpeedDivisor;
    static int laneRotatePeriod;
    /**
     * First of the stage 1 tables, indexed by stageLevel: round length, lane thresholds,
     * speed-step intervals, spawn gaps, base speed, bonus rules, the catch target (also the escape
     * limit on level 3), note points and bonus points.
     */
    static final int catchTimeLimits[];
    /**
     * Cumulative percent thresholds. spawnItem compares one roll of 0 to 99 against them in order
     * to choose a lane.
     */
    static final int spawnChance[][];
    static final int speedStepIntervals[][];
    static final int spawnGapRange[][];
    static final int noteBaseSpeeds[];
    static final int bonusChance[][];
    static final int catchTargets[];
    static final int noteScores[];
    static final int bonusValue[];
    /**
     * Screen [x, y] of each of the four catch lanes. The lane actors stand at these points, and
     * notes are caught while they pass between y 58 and 98.
     */
    static final int positions[][];
    /**
     * Notes of the catch game, each an int[7]: [0] upward speed, [1] y, [2] lane (5 for the
     * bonus), [3] points, [5] bonus lifetime, [6] which of two frames is drawn.
     */
    static Vector noteList;
    /**
     * Catcher animation: -1 idle, 0 after a lane catch, 1 after a bonus catch. The pose goes back
     * to -1 when its sequence finishes.
     */
    static int catcherPose;
    /**
     * The hudDigitFrames frame drawn as each lane's key label, per level. -1 marks a lane that the
     * level does not draw.
     */
    static int laneKeyLabels[][];
    /**
     * For each level, the lane reached by keys NUM2, NUM4, NUM6 and NUM8, in that order. -1 means
     * the key reaches no lane at that level.
     */
    static int keyLanes[][];
    static int noteSpeedOffset;
    static int nextNoteTick;
    static int speedStepIndex;
    static boolean catchKeyPressed;
    static int catchTicks;
    static int targetLane;
    static int noteSpawnCount;
    static int caughtCount;
    static int escapedNotes;
    /**
     * Pose timer of the lane in poseLane. A positive value counts a catch pose down from 5, and a
     * negative value counts a miss pose up from -2.
     */
    static int lanePoseTimer;
    static int poseLane;
    static int bonusPoseTimer;
    /**
     * First of the stage 2 tables, indexed by stageLevel: round length, item type chances,
     * platform widths, the placement target (also the lost-throw limit on level 3), items each
     * platform needs, and points per item type.
     */
    static final int throwTimeLimits[];
    static final int itemTypeChances[][];
    static final int platformWidths[];
    static final int throwTargets[];
    static final int itemsPerPlatform[];
    static final int itemScores[][];
    /**
     * Cosine times 1000 for whole degrees 0 to 90. cosine reads it directly, and sine reads the
     * complementary angle.
     */
    static final int cosTable[];
    /**
     * The projectile, laid out as documented on createItem. It is null between throws and after
     * the item lands or leaves the field.
     */
    static int thrownItem[];
    static int dirtX1[];
    static int dirtX2[];
    static int dirtY1[];
    static int dirtY2[];
    static int dirtFlags[];
    /**
     * Up to three target platforms in world coordinates. A slot is null when the level has fewer
     * platforms or when its platform has risen away.
     */
    public static SpriteFrame platforms[];
    /**
     * Type of the next item, or -1 while drawSlots is still waiting to pick one. Aiming input is
     * read only once it is 0 or more.
     */
    static int nextItemType;
    /**
     * Pixels still to pan in the stage 2 opening slide. drawScene shows the slide while it is
     * above 0, and it falls by 8 each frame.
     */
    static int slideOffset;
    /**
     * Direction, +1 or -1, in which the aiming angle (angleDir) and the power level (powerDir) are
     * moving. Both bounce at their limits.
     */
    static int angleDir;
    static int powerDir;
    static boolean swingDone;
    static boolean itemThrown;
    static boolean throwFinished;
    static boolean platformsCleared;
    /**
     * Displacement applied to the projectile this frame. checkLanding may change both values
     * before updateProjectile adds them.
     */
    public static int moveX;
    public static int moveY;
    /**
     * Frames to wait after a lost throw before resetThrow runs.
     */
    public static int resetDelay;
    public static int health;
    public static int throwSpeed;
    public static int velX;
    public static int velY;
    public static int angleSin;
    public static int angleCos;
    public static int flightTime;
    public static int launchX;
    public static int launchY;
    public static int waitTicks;
    public static int launchTicks;
    /**
     * Aiming state: 0 waits for confirm, 1 swings the angle, 2 swings the power. The third confirm
     * throws and returns to 0.
     */
    public static int aimPhase;
    public static int powerLevel;
    public static int angle;
    /**
     * Horizontal camera offset, zero or negative, added to world x while drawing. scrollStartX is
     * the flight x at which following began, with 0 meaning it has not begun.
     */
    public static int scrollX;
    public static int scrollStartX;
    /**
     * Frames left in the landing effect of the item that just landed. landItem sets it to 5.
     */
    public static int landTimer;
    public static int itemsPlaced;
    public static int lostThrows;
    /**
     * The platform being lifted away after it received all its items. laneSpeed is how far it
     * moves up each frame.
     */
    static boolean laneRising;
    static int risingLane;
    static int laneSpeed;
    /**
     * First of the stage 3 tables, indexed by stageLevel: round length, early-phase length, random
     * lifetime range, bonus lifetime, wave interval, bonus rules, the destroy target (also the
     * escape limit on level 3), and points.
     */
    static final int moleTimeLimits[];
    static final int earlyPhaseTimes[][];
    static final int moleLifeRanges[][];
    static final int bonusMoleLifetimes[];
    static final int waveIntervals[];
    /**
     * Each row is [most bonus moles up at once, frames between bonus spawns].
     */
    static final int bonusMoleRules[][];
    static final int destroyTargets[];
    static final int moleScores[];
    static final int bonusMoleScores[];
    /**
     * Centres of the nine holes, a 3 by 3 grid 40 px apart. Keys NUM1 to NUM9 map to holes 0 to 8
     * in reading order.
     */
    static final int holeCoords[][];
    static final int molesPerWave[];
    /**
     * Normal moles, each an int[7] from createMole: [0] hole, [1] frames left, [2] points, [3] hit
     * flag, [4] kind (1 normal, 2 bonus), [5] -1 on bonus moles, [6] animation. bonusMoles holds
     * the bonus kind in the same layout.
     */
    static Vector activeTargets;
    static Vector bonusMoles;
    static int hitHole;
    /**
     * Escapes counted per hole, capped at 6. drawTargets switches a hole to damaged frames from 2
     * on, and recordResult pays 500 for each hole still at 0 when time runs out.
     */
    static int holeDamage[];
    /**
     * The caiFrames frame shown for each undamaged hole. initStage rotates the whole set by a
     * random shift.
     */
    static int holeFrameIndex[];
    /**
     * Marks used while choosing holes: 1 taken by a normal mole, 2 by a bonus mole, 3 by both.
     * They are cleared after each wave.
     */
    static int holeMarks[];
    /**
     * Frames left of the three-frame effect drawn at a hole whose damage just reached an even
     * step.
     */
    static int effectTimers[];
    static boolean hitPending;
    static boolean swinging;
    /**
     * Consecutive unblocked frames with no normal mole up. A wave spawns at each multiple of the
     * level's interval.
     */
    static int emptyFieldTicks;
    static int targetHole;
    static int swingTicks;
    static int bonusMoleCount;
    static int bonusSpawnTimer;
    static int destroyedCount;
    static int escapedMoles;
    /**
     * While set, updateStageRound draws the quit dialog instead of running its other checks, and
     * isBlocked is true, which freezes play.
     */
    static boolean quitDialogOpen;
    /**
     * Ends a challenge round through isRoundOver once set by a quit or by declining to continue.
     * The result and unlock screens clear it again.
     */
    static boolean challengeDone;
    static int quitCursor;
    /**
     * recordAnimLength is how many frames the new-record animation plays. recordResult copies it
     * into recordAnimFrames when it sees a new best on a passed level.
     */
    static int recordAnimLength;
    static int recordAnimFrames;
    /**
     * goalReached stops the goal banner from firing twice in one round. goalFreeze above 0 shows
     * the banner in place of play and makes isBlocked true. goalTimer counts the banner's frames.
     */
    static boolean goalReached;
    static int goalFreeze;
    static int goalTimer;
    static int continueCursor;
    /**
     * Frames the unlock message has been shown. It cannot be closed until textTimer exceeds
     * textMinFrames.
     */
    static int textTimer;
    static int textMinFrames;
    /**
     * One label per stage, inserted into the unlock message.
     */
    static final String categoryNames[];
    /**
     * Set before the display is handed to MenuScreen. hideNotify then only clears input and stops
     * music instead of opening the return prompt.
     */
    static boolean goToMenu;
    /**
     * The tag letter of each /word.txt section, chosen by the index passed to loadText. Index 3
     * gets a numeric suffix appended.
     */
    public static final char textTags[][];
    public static final char escapeCodes[];
    /**
     * Characters captured by loadText for the current text. A null value means no text is loaded,
     * and several screens use that to load theirs lazily; resetText sets it back to null.
     */
    private static char bufferChars[];
    private static int bufferLength;
    private static int textPageCount;
    private static int totalLines;
    private static int marqueeWidth;
    private static int textHeight;
    private static int textBoxWidth;
    private static int textBoxHeight;
    /**
     * Start and end character offsets of each line in bufferChars, built by layoutText.
     */
    private static int lineStarts[];
    private static int lineEnds[];
    /**
     * The 1-based number of the first line on each page. Its length is the page count.
     */
    private static int breakLines[];
    private static int sectionPages[];
    private static int lineHeight;
    /**
     * The layout mode passed to layoutText and read by drawText: 4 centres lines, 8 scrolls
     * vertically, 16 runs a one-line marquee, and any other value draws left-aligned pages.
     */
    private static int alignMode;
    private static int marqueeX;
    private static int scrollOffset;
    private static int wrapMode;
    private static boolean isAnimating;
    /**
     * Colour ranges parsed from tags inside captured text: inclusive character offsets and one RGB
     * colour per range, up to 30 ranges.
     */
    static int spanStarts[];
    static int spanEnds[];
    static int spanColors[];
    static int spanIndex;
    static int spanCount;
    /**
     * Index into bgmFiles of each stage's music track.
     */
    public static final int stageTracks[];
    /**
     * The single music player. createMusic replaces it and closeMusic releases it, which is why
     * the stage loaders stop and close it before they create a new one.
     */
    public static Player bgmPlayer;
    public static String bgmFiles[];
    /**
     * The player's music choice. setMusicPlaying starts playback only while this is true.
     */
    private static boolean canPlayMusic;

    // Follows two hidden key sequences; finishing one of them sets its flag.
    private static void checkSecretKey(int keys)
    {
        if(keys != 0)
        {
            // The A sequence is checked first, so a key that matches A's current step never
            // advances B. Each key must contain the bit of the next step; A's first step, 256, is
            // the value mapKeyCode gives for codes 2 and -2.
            if((keys & secretKeysA[secretIndexA]) != 0)
            {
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
                    // Finishing all 5 steps of B sets debugOverlay, which turns on the debug
                    // overlay in paint.
                    debugOverlay = true;
                    secretIndexB = 0;
                    return;
                }
            } else
            {
                // A key that matches neither sequence's current step restarts both, so each
                // sequence must be entered without other keys in between.
                secretIndexA = 0;
                secretIndexB = 0;
            }
        }
    }

    public final void paint(Graphics g)
    {
        // paintBlocked guards against re-entry while a frame is being drawn. The static initialiser
        // sets it to true, so paint draws nothing until it is cleared.
        if(paintBlocked)
            return;
        paintBlocked = true;
        // currentKeys carries the current key bits here. sameKeysHeld is true only when the same
        // nonzero set of keys is down as at the previous paint; any change, or no keys, clears it.
        if(keyHeld != currentKeys)
            sameKeysHeld = false;
        else
        if(currentKeys != 0)
            sameKeysHeld = true;
        // These are the bits that are down now but were up at the previous paint. For example,
        // keyHeld 0x20 and currentKeys 0x24 give keyPressed 0x04.
        keyPressed = ~keyHeld & currentKeys;
        keyHeld = currentKeys;
        if(sameKeysHeld)
            holdFrames++;
        else
            holdFrames = 0;
        graphics = g;
        graphics.setFont(font);
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Each case calls one method that both draws its screen and handles keyPressed for that
        // screen.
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
            drawHelpMenu();
            break;

        case 6:
            drawAboutPage();
            break;

        case 7:
            drawHelpPage();
            break;

        case 8:
            drawGuidePage();
            break;

        case 10:
            drawPlayPause();
            break;

        case 9:
            drawControlsPage();
            break;

        case 12:
            drawScene();
            break;

        case 16:
            drawStageList();
            break;

        case 17:
            drawGalleryList();
            break;

        case 18:
            drawGalleryPage();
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
            drawChallengeList();
            break;

        case 23:
            drawReturnPrompt();
            break;

        // Screen 24 draws nothing unless resultPhase is 1 or 2.
        case 24:
            if(resultPhase == 1)
                updateResultButtons();
            else
            if(resultPhase == 2)
                drawUnlockMessage();
            break;

        default:
            break;
        }
        if(debugOverlay)
        {
            // The overlay is drawn last, over the whole screen. Frames per second is 1000 divided
            // by frameDelay, with 0 treated as 1; a 125 ms frame shows 8.
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xff0000);
            graphics.drawString((new StringBuffer()).append("delay: ").append(frameDelay).append("  fps: ").append(1000L / (frameDelay <= 0L ? 1L : frameDelay)).toString(), 20, 20, Graphics.TOP | Graphics.LEFT);
            graphics.drawString((new StringBuffer()).append("total=: ").append(Runtime.getRuntime().totalMemory() / 1024L).toString(), 20, 40, 0);
            graphics.drawString((new StringBuffer()).append("use=: ").append((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L).toString(), 20, 60, 0);
            graphics.drawString((new StringBuffer()).append("Exception: ").append(errorCode).toString(), 0, 0, 0);
        }
        // currentKeys is cleared only when releasedKeys is nonzero. Otherwise the same key bits
        // reach the next paint, where they count as held rather than newly pressed.
        if(releasedKeys != 0)
            currentKeys = 0;
        releasedKeys = 0;
        graphics = null;
        // Clearing the guard last lets the next repaint draw. stopLoop sets it again to end all
        // drawing.
        paintBlocked = false;
    }

    /**
     * Screen 23, entered from hideNotify. Key 0x20 (codes 5 and -5) or 0x10000 (NUM5) returns to
     * lastScreen with three frames of input ignored. Music restarts only when a player exists and
     * music is enabled.
     */
    private static void drawReturnPrompt()
    {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        // Raising y by half the font height centres the text vertically around 160.
        graphics.drawString("\u63095\u952E\u8FD4\u56DE", 240 >> 1, 160 - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
        if((keyPressed & 0x20) != 0 || (keyPressed & 0x10000) != 0)
        {
            screenState = lastScreen;
            resetInput(3);
            if(screenState != -1 && canPlayMusic && bgmPlayer != null)
                setMusicPlaying(true);
        }
    }

    /**
     * Screen 0, shown for 30 frames. Frames 0 to 14 show image "a" centred; frames 15 to 29 show
     * "b" at the top left with "d" centred. Image load failures are swallowed.
     */
    private static void drawSplash()
    {
        fillScreen(0xffffff);
        try
        {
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
            graphics.drawImage(splashImages[0], 240 >> 1, 320 >> 1, Graphics.VCENTER | Graphics.HCENTER);
        else
        if(splashTimer < 30)
        {
            graphics.drawImage(splashImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(splashImages[1], 240 >> 1, 320 >> 1, Graphics.VCENTER | Graphics.HCENTER);
        }
        // Post-increment, so the test sees 29 on the 30th frame. It then hands over to the loading
        // screen, which loads menu assets and opens screen 20, the music question.
        if(splashTimer++ == 29)
        {
            splashImages = null;
            System.gc();
            splashTimer = 0;
            screenState = 19;
            loadStage = 0;
            loadTargetScreen = 20;
        }
    }

    /**
     * Screen 5. Up (NUM2 or codes 1 and -1) and down (NUM8 or codes 2 and -2) wrap around the
     * three items. Confirm (NUM5, codes 6 and -6, or codes 5 and -5) lays out the chosen section
     * and opens its page screen at page 1.
     */
    private static void drawHelpMenu()
    {
        drawBackdrop();
        graphics.setClip(0, 0, 240, 320);
        drawMenuButton(6, 10);
        drawLeftSoftKey();
        drawRightSoftKey();
        for(int i = 0; i < menuItems.length; i++)
        {
            if(helpMenuIndex == i)
                graphics.setColor(255);
            else
                graphics.setColor(0);
            graphics.drawString(menuItems[i], 120, menuY + i * menuItemHeight, Graphics.TOP | Graphics.HCENTER);
        }

        if((keyPressed & 0x4000) != 0 || (keyPressed & 4) != 0)
            helpMenuIndex = --helpMenuIndex >= 0 ? helpMenuIndex : menuItems.length - 1;
        else
        if((keyPressed & 0x40000) != 0 || (keyPressed & 0x100) != 0)
            helpMenuIndex = ++helpMenuIndex <= menuItems.length - 1 ? helpMenuIndex : 0;
        else
        if((keyPressed & 0x11000) != 0 || (keyPressed & 0x20) != 0)
        {
            // Each item lays out its own section of /word.txt (4, 5 or 6) into a 220×260 area.
            // Screens 7, 8 and 9 all render through drawHelpPage.
            if(helpMenuIndex == 0)
            {
                loadAndLayout("/word.txt", 4, font, 1, 220, 260);
                screenState = 7;
            } else
            if(helpMenuIndex == 1)
            {
                loadAndLayout("/word.txt", 5, font, 1, 220, 260);
                screenState = 8;
            } else
            if(helpMenuIndex == 2)
            {
                loadAndLayout("/word.txt", 6, font, 1, 220, 260);
                screenState = 9;
            }
            helpMenuIndex = 0;
            pageIndex = 1;
        }
        // Back is 0x2000, which mapKeyCode gives for codes 7 and -7. It resets the highlight and
        // leaves, returning early when the menu was entered from the main menu so the game screen
        // is not set.
        if((keyPressed & 0x2000) != 0)
        {
            helpMenuIndex = 0;
            // fromMainMenu decides whether back leads to screen 3 or screen 12.
            if(fromMainMenu)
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
        drawFrame(menuLabelSheet, menuLabelFrames, frame, 240 - menuLabelFrames[frame][2] >> 1, y, 0);
    }

    /**
     * Screen 6, showing the section the main menu laid out. Page keys move within the text, and
     * back clears the text and always returns to the main menu.
     */
    private static void drawAboutPage()
    {
        drawBackdrop();
        graphics.setClip(0, 0, 240, 320);
        drawMenuButton(7, 10);
        drawRightSoftKey();
        handlePageKeys();
        graphics.setColor(0);
        drawText(graphics, pageIndex, 10, 30);
        drawPageCounter(120, 315, pageIndex, getPageCount());
        if((keyPressed & 0x2000) != 0)
        {
            resetText();
            screenState = 3;
            return;
        }
    }

    // Draws "page/pageCount" with digit sprites, centred on the slash at x.
    private static void drawPageCounter(int x, int y, int page, int pageCount)
    {
        // A count of ten or more takes two digits, and so does a page of ten or more. Each digit
        // is raised by its own frame height so all of them sit on y, and digits are picked by
        // value as frame indexes, so page and count must stay below 100.
        if(pageCount >= 10)
        {
            int tens = 0;
            int ones = 0;
            if(page >= 10)
            {
                tens = page / 10;
                ones = page % 10;
                drawFrame(digitImage, digitFrames, tens, -digitFrames[10][2] - 8 + x - (digitFrames[10][2] >> 1), y - digitFrames[tens][3], 0);
                drawFrame(digitImage, digitFrames, ones, -8 + x - (digitFrames[10][2] >> 1), y - digitFrames[ones][3], 0);
            } else
            {
                drawFrame(digitImage, digitFrames, page, -8 + x - (digitFrames[10][2] >> 1), y - digitFrames[page][3], 0);
            }
            drawFrame(digitImage, digitFrames, 10, x - (digitFrames[10][2] >> 1), y - digitFrames[10][3], 0);
            tens = pageCount / 10;
            ones = pageCount % 10;
            drawFrame(digitImage, digitFrames, tens, 2 + x + (digitFrames[10][2] >> 1), y - digitFrames[tens][3], 0);
            drawFrame(digitImage, digitFrames, ones, digitFrames[tens][2] + 2 + x + (digitFrames[10][2] >> 1), y - digitFrames[ones][3], 0);
            return;
        } else
        {
            // Single-digit branch: page and count are each used directly as a frame index, so both
            // must be below 10 here.
            drawFrame(digitImage, digitFrames, page, -8 + x - (digitFrames[10][2] >> 1), y - digitFrames[page][3], 0);
            drawFrame(digitImage, digitFrames, 10, x - (digitFrames[10][2] >> 1), y - digitFrames[10][3], 0);
            drawFrame(digitImage, digitFrames, pageCount, 2 + x + (digitFrames[10][2] >> 1), y - digitFrames[pageCount][3], 0);
            return;
        }
    }

    private static void drawGuidePage()
    {
        drawHelpPage();
    }

    private static void drawControlsPage()
    {
        drawHelpPage();
    }

    /**
     * Screen 10 also renders through drawHelpPage, so its page keys and its back key lead to the
     * help menu as well.
     */
    private static void drawPlayPause()
    {
        drawHelpPage();
    }

    /**
     * Shared by screens 7 to 10: page keys, the text and a page counter. Back clears the text and
     * returns to the help menu with its first item highlighted.
     */
    private static void drawHelpPage()
    {
        drawBackdrop();
        graphics.setClip(0, 0, 240, 320);
        drawRightSoftKey();
        handlePageKeys();
        graphics.setColor(0);
        drawText(graphics, pageIndex, 10, 30);
        drawPageCounter(120, 315, pageIndex, getPageCount());
        if((keyPressed & 0x2000) != 0)
        {
            resetText();
            screenState = 5;
            helpMenuIndex = 0;
            return;
        }
    }



	/**
	 * Screen 4. Confirm (NUM5, codes 6 and -6, or codes 5 and -5) toggles music and starts or
	 * stops the current player right away.
	 */
	private static void drawOptions() {
	  drawBackdrop();
	  graphics.setClip(0, 0, 240, 320);
	  drawMenuButton(5, 120);
	  graphics.setColor(0);
	  if(canPlayMusic)
	    graphics.drawString("音乐 开", 120, 160, Graphics.TOP | Graphics.HCENTER);
	  else
	    graphics.drawString("音乐 关", 120, 160, Graphics.TOP | Graphics.HCENTER);
	  drawRightSoftKey();
	  if((keyPressed & 0x11020) != 0)
	  {
	    canPlayMusic = !canPlayMusic;
	    if(canPlayMusic)
	      setMusicPlaying(true);
	    else
	      stopMusic();
	  }
	  // Goes back to screen 3 when fromMainMenu is set, otherwise to 12.
	  if((keyPressed & 0x2000) != 0)
	    if(fromMainMenu)
	      screenState = 3;
	    else
	      screenState = 12;
	}

  	/**
  	 * Full-screen quit question. 0x1000 (codes 6 and -6) closes the player and stops the loop,
  	 * after which run destroys the MIDlet. 0x2000 (codes 7 and -7) cancels, with two frames of
  	 * input ignored.
  	 */
  	private static final void drawQuitConfirm()
	{
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0xffffff);
		graphics.drawString("\u662F\u5426\u9000\u51FA\u6E38\u620F", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
		// The two answers sit in the lower screen corners.
		graphics.drawString("\u662F", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawString("\u5426", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
		if((keyPressed & 0x1000) != 0)
		{
			closeMusic();
			stopLoop();
		} else
		if((keyPressed & 0x2000) != 0)
		{
			confirmQuit = false;
			resetInput(2);
		}
	}

	/**
	 * Screen 3. The quit and clear dialogs are drawn first and return early, then the enter
	 * prompt, then a nine-item carousel whose label is frame mainMenuIndex of menuLabelFrames with
	 * an arrow on each side. Left is NUM4 or codes 3 and -3, right is NUM6 or codes 4 and -4, and
	 * both wrap between 0 and 8.
	 */
	private static final void drawMainMenu()
	{
		if(confirmQuit)
		{
			drawQuitConfirm();
			return;
		}
		if(confirmClear)
		{
			drawClearConfirm();
			return;
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(titleImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
		graphics.drawImage(gtsImage, 120, 315, Graphics.BOTTOM | Graphics.HCENTER);
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 273, 240, 30);
		if(enterPromptOpen)
		{
			graphics.setColor(0);
			graphics.drawString("\u6309" + "5\u952E\u8FDB\u5165", 120, 273, Graphics.TOP | Graphics.HCENTER);
			// The prompt is dismissed by NUM5 or codes 5 and -5. Input then pauses for two frames,
			// so the same press does not also pick a menu item.
			if((keyPressed & 0x10020) != 0)
			{
				enterPromptOpen = false;
				resetInput(2);
			}
			return;
		}
		if((keyPressed & 0x8010) != 0)
			mainMenuIndex = --mainMenuIndex >= 0 ? mainMenuIndex : 8;
		else
		if((keyPressed & 0x20040) != 0)
			mainMenuIndex = ++mainMenuIndex <= 8 ? mainMenuIndex : 0;
		drawMenuButton(mainMenuIndex, 280);
		drawFrame(arrowImage, arrowFrames, 0, (240 -  menuLabelFrames[mainMenuIndex][2] >> 1) - 15, 281, 0);
		drawFrame(arrowImage, arrowFrames, 1, (240 +  menuLabelFrames[mainMenuIndex][2] >> 1) + (15 -  arrowFrames[1][2]), 281, 0);
		if((keyPressed & 0x11020) != 0)
		{
			// Item 0 asks about clearing the record when a valid save exists, and otherwise opens
			// the stage list directly.
			if(mainMenuIndex == 0)
			{
       if(getSaveRecordCount() > 0)
        confirmClear = true;
       else
       {
        screenState = 16;
        resetInput(2);
       }
			}
			else
			if(mainMenuIndex == 1)
			{
       // Item 1 acts only when a valid save exists. Without one, the press does nothing.
       if(getSaveRecordCount() > 0)
       {
        loadSave();
        // Rebuilds highestLevel from the save: 2 if levelPassed[i][1] or [i][2] is set, else 1 if
        // [i][0] is set, else 0. The same rule is repeated after clearing and on leaving the
        // gallery, so keep the copies in step.
        for(int i = 0; i < highestLevel.length; i++)
        {
         highestLevel[i] = 0;
         if(levelPassed[i][1] || levelPassed[i][2])
          highestLevel[i] = 2;
         else
         if(levelPassed[i][0])
          highestLevel[i] = 1;
        }

        if(cheatMode)
         for(int i = 0; i < highestLevel.length; i++)
          highestLevel[i] = 2;

        screenState = 16;
        resetInput(2);
       }
			}
			else
			if(mainMenuIndex == 2)
			{
        // Item 2 refreshes challengeUnlocked from the save, lays out the challenge intro (section
        // 3 with suffix "5"), and opens the challenge list with that intro showing from page 1.
        loadSave();
        for(int i = 0; i < challengeUnlocked.length; i++)
         challengeUnlocked[i] = levelPassed[i][2];

        loadWithSuffixAndLayout("/word.txt", 3, Integer.toString(5), font, 1, 220, 260);
        pageIndex = 1;
        challengeIntroOpen = true;
        screenState = 22;
			}
			else
			if(mainMenuIndex == 3)
			{
			 // Item 3 merges the save first, so unlocked is current before the gallery list opens.
			 loadSave();
			 if(cheatMode)
			  for(int i = 0; i < unlocked.length; i++)
			   unlocked[i] = true;

			 // Moves the cursor to the first unlocked entry. If none is unlocked, galleryCursor
			 // keeps its previous value.
			 for(int i = 0; i < unlocked.length; i++)
			  if(unlocked[i])
			  {
			   galleryCursor = i;
			   break;
			  }
			 resetText();
			 screenState = 17;
			} else
			if(mainMenuIndex == 4)
			{
			 // Item 4 stops music, sets goToMenu so that hideNotify does not redirect, and calls
			 // show(147) on a MenuScreen built from the display and GTSMIDlet.engine.
			 stopMusic();
			 goToMenu = true;
			 new MenuScreen(Display.getDisplay(GTSMIDlet.instance), GTSMIDlet.engine).show(147);
			} else
			if(mainMenuIndex == 5)
			{
			 resetInput(2);
			 screenState = 4;
			 fromMainMenu = true;
			} else
			if(mainMenuIndex == 6)
			{
        helpMenuIndex = 0;
        screenState = 5;
        fromMainMenu = true;
			}
			else
			if(mainMenuIndex == 7)
			{
        loadAndLayout("/word.txt", 1, font, 1, 220, 260);
        pageIndex = 1;
        screenState = 6;
			}
			else
			if(mainMenuIndex == 8)
				confirmQuit = true;
		}
		// The secret sequences are tracked only on frames that reach this point, so keys pressed
		// while a dialog or the enter prompt is open do not count.
		checkSecretKey(keyPressed);
		if(cheatMode)
		{
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.drawString("cheat", 0, 315, Graphics.BASELINE | Graphics.LEFT);
		}
	}

	/**
	 * Clear-record dialog drawn over the backdrop. Up is NUM2 or codes 1 and -1, down is NUM8 or
	 * codes 2 and -2, and both wrap between the two answers.
	 */
	private static final void drawClearConfirm()
	 {
  drawBackdrop();
  graphics.setClip(0, 0, 240, 320);
  graphics.setColor(255, 255, 234);
  graphics.fillRect(0, 114, 240, 92);
  graphics.setColor(146, 119, 90);
  graphics.fillRect(0, 114 - barHeight, 240, barHeight);
  graphics.fillRect(0, 206, 240, barHeight);

  graphics.setColor(0);
  graphics.drawString("是否清空记录", 120, 115, Graphics.TOP | Graphics.HCENTER);
  if(confirmChoice == 0)
  {
    graphics.setColor(255);
    graphics.drawString("是", 120, 143, Graphics.TOP | Graphics.HCENTER);
    graphics.setColor(0);
    graphics.drawString("否", 120, 171, Graphics.TOP | Graphics.HCENTER);
  } else
  {
    graphics.setColor(0);
    graphics.drawString("是", 120, 143, Graphics.TOP | Graphics.HCENTER);
    graphics.setColor(255);
    graphics.drawString("否", 120, 171, Graphics.TOP | Graphics.HCENTER);
  }
  if((keyPressed & 0x4004) != 0)
   confirmChoice = --confirmChoice >= 0 ? confirmChoice : 1;
  else
  if((keyPressed & 0x40100) != 0)
   confirmChoice = ++confirmChoice <= 1 ? confirmChoice : 0;
  if((keyPressed & 0x11020) != 0)
  {
   // Choice 0 clears the save and zeroes every count. Choice 1 keeps the save and rebuilds the
   // highestLevel from it.
   loadSave();
   if(confirmChoice == 0)
   {
    resetSave();
    for(int i = 0; i < highestLevel.length; i++)
     highestLevel[i] = 0;
   } else
   for(int i = 0; i < highestLevel.length; i++)
   {
    highestLevel[i] = 0;
    if(levelPassed[i][1] || levelPassed[i][2])
     highestLevel[i] = 2;
    else
     if(levelPassed[i][0])
      highestLevel[i] = 1;
   }

   if(cheatMode)
    for(int i = 0; i < highestLevel.length; i++)
     highestLevel[i] = 2;

   // Either answer ends on the stage list with the dialog closed, input paused for two frames, and
   // the main menu cursor back at item 0.
   confirmClear = false;
   screenState = 16;
   resetInput(2);
   mainMenuIndex = 0;
  }
 }
	
	/**
	 * Text panel for a locked gallery entry, section 3 with suffix "6". It is loaded only while no
	 * text is in the buffer, so the page position survives from frame to frame.
	 */
	private static void drawLockedGalleryText() {
		graphics.setClip(0, 0, 240, 320);
	  graphics.setColor(255, 255, 234);
	  graphics.fillRect(0, 0, 240, 320);
	  graphics.setColor(146, 119, 90);
	  graphics.fillRect(0, 0, 240, barHeight);
	  graphics.fillRect(0, 320 - barHeight, 240, barHeight);
	  if(bufferChars == null) {
	  	loadWithSuffixAndLayout("/word.txt", 3, Integer.toString(6), font, 1, 220, 260);
	  	pageIndex = 1;
	  }
	
	  graphics.setColor(71, 55, 35);
	  drawText(graphics, pageIndex, 10, 30);
	  drawPageCounter(120, 315, pageIndex, getPageCount());
	}
	
	/**
	 * Screen 17. Four rows, with the selected one drawn as frame row + 4. A locked entry opens the
	 * locked panel instead of its pages; while that panel is open only its page keys are read, and
	 * the method returns before the list keys.
	 */
	private static void drawGalleryList() {
		drawBackdrop();
		graphics.setClip(0, 0, 240, 320);
		drawMenuButton(3, galleryListTitleY);
		drawLeftSoftKey();
		drawRightSoftKey();
		for(int i = 0; i < 4; i++)
			if(i == galleryCursor)
				drawGalleryRow(i, 50 + 25 * i, 4);
			else
				drawGalleryRow(i, 50 + 25 * i, 0);
		
		if(galleryLockedOpen) {
			drawLockedGalleryText();
			if((keyPressed & 0x4004) != 0) {
				pageIndex = --pageIndex >= 1 ? pageIndex : 1;
	    } else {
	    	// Every confirm key is also in the forward mask, so before the last page they turn the
	    	// page, and only on the last page does the confirm mask close the panel.
	    	if(pageIndex < getPageCount() && (keyPressed & 0x51120) != 0) {
	    		pageIndex = ++pageIndex <= getPageCount() ? pageIndex : getPageCount();
        } else if (pageIndex >= getPageCount() && (keyPressed & 0x11020) != 0) {
      		galleryLockedOpen = false;
      		resetInput(3);
        }
	    }
			return;
		}
		if((keyPressed & 0x4004) != 0) {
			galleryCursor = galleryCursor - 1 >= 0 ? galleryCursor - 1 : 3;
		} else if((keyPressed & 0x40100) != 0) {
			galleryCursor = galleryCursor + 1 <= 3 ? galleryCursor + 1 : 0;
		} else if((keyPressed & 0x11020) != 0) {
			// An unlocked entry opens its first page in screen 18 with galleryFromGame cleared, so
			// back from there returns to this list.
			if(unlocked[galleryCursor])
			{
				resetText();
				galleryPage = 0;
				galleryEntry = galleryCursor;
				try
				{
					// The path is "/" + galleryLetters[galleryEntry] + (galleryPage + 1) + ".png",
					// so page 0 of entry 0 (char 'A') loads "/A1.png". On IOException the old
					// galleryImage stays.
					galleryImage = Image.createImage((new StringBuffer()).append("/").append(galleryLetters[galleryEntry]).append(galleryPage + 1).append(".png").toString());
				}
				catch(IOException e) { }
				screenState = 18;
				galleryFromGame = false;
			} else
			{
				galleryLockedOpen = true;
				resetInput(3);
			}
		}
		// Back leaves for the main menu. It is reached only while the locked panel is closed,
		// because that branch returns earlier.
		if((keyPressed & 0x2000) != 0) {
			resetText();
			screenState = 3;
		}
	}
	
	private static void drawGalleryRow(int row, int y, int frameOffset)
	{
			drawFrame(galleryRowSheet, galleryRowFrames, row + frameOffset, 240 -  galleryRowFrames[row + frameOffset][2] >> 1, y, 0);
	}

	/**
	 * Screen 18. Draws the page image centred with a 3 px dark frame (the clip is first narrowed
	 * to that frame), the entry's title row and the page counter. Previous is NUM4 or codes 3 and
	 * -3; next is NUM5, NUM6, codes 4 and -4, or codes 5 and -5.
	 */
	private static void drawGalleryPage()
	{
		drawBackdrop();
		graphics.setClip(0, 0, 240, 320);
		graphics.setClip((240 - galleryImage.getWidth() >> 1) - 3, (320 - galleryImage.getHeight() >> 1) - 3, galleryImage.getWidth() + 6, galleryImage.getHeight() + 6);
		graphics.setColor(76, 72, 72);
		graphics.fillRect((240 - galleryImage.getWidth() >> 1) - 3, (320 - galleryImage.getHeight() >> 1) - 3, galleryImage.getWidth() + 6, galleryImage.getHeight() + 6);
		graphics.drawImage(galleryImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
		graphics.setClip(0, 0, 240, 320);
		drawGalleryRow(galleryEntry, galleryPageTitleY, 0);
		drawPageCounter(120, 315, galleryPage + 1, galleryPageCounts[galleryEntry]);
		drawRightSoftKey();
		if((keyPressed & 0x8010) != 0)
		{
			// Wraps from page 0 to the last page, galleryPageCounts[galleryEntry] - 1. The next
			// branch wraps back to 0.
			galleryPage = galleryPage - 1 >= 0 ? galleryPage - 1 : galleryPageCounts[galleryEntry] - 1;
			try
			{
				galleryImage = Image.createImage((new StringBuffer()).append("/").append(galleryLetters[galleryEntry]).append(galleryPage + 1).append(".png").toString());

			}
			catch(IOException e) { }
		} else
		if((keyPressed & 0x30060) != 0)
		{
			galleryPage = galleryPage + 1 <= galleryPageCounts[galleryEntry] - 1 ? galleryPage + 1 : 0;
			try
			{
				galleryImage = Image.createImage((new StringBuffer()).append("/").append(galleryLetters[galleryEntry]).append(galleryPage + 1).append(".png").toString());

			}
			catch(IOException e) { }
		}
		if((keyPressed & 0x2000) != 0)
		{
			// Back drops the image. It returns to the gallery list, or, when the page was opened
			// after a round, to the stage list or the challenge list.
			galleryImage = null;
			galleryEntry =0;
			if(galleryFromGame)
			{
				galleryFromGame = false;
				if(getSaveRecordCount() > 0)
		    {
		     loadSave();
		     for(int i = 0; i < highestLevel.length; i++)
		     {
		      highestLevel[i] = 0;
		      if(levelPassed[i][1] || levelPassed[i][2])
		       highestLevel[i] = 2;
		      else
		      if(levelPassed[i][0])
		       highestLevel[i] = 1;
		     }

		    }
		    if(cheatMode)
		     for(int i = 0; i < highestLevel.length; i++)
		      highestLevel[i] = 2;

		    resetInput(2);
		    // Entered from the game, the exit goes back to screen 16 unless stageLevel for the
		    // current row is at least 3. In that case the category list is reloaded and screen 22
		    // opens.
		    if(stageLevel[stageIndex] < 3)
		    {
		     screenState = 16;
		     return;
		    }
		    pageIndex = 1;
				loadSave();
				for(int j = 0; j < challengeUnlocked.length; j++)
				 challengeUnlocked[j] = levelPassed[j][2];

				screenState = 22;
				return;
			}
			resetText();
			screenState = 17;
		}
	}

	private static void drawStageRow(int row, int y, int frameOffset)
	{
		// the selected row gets the highlight image behind it
		if(frameOffset != 0)
			graphics.drawImage(rowHighlightImage, 120, y + 40 * row - 10, Graphics.TOP | Graphics.HCENTER);
		// Adding frameOffset = 4 selects the highlighted frame of the same row. Rows sit 40 px
		// apart, starting at y.
		drawFrame(stageRowSheet, stageRowFrames, row + frameOffset, 240 -  stageRowFrames[row + frameOffset][2] >> 1, y + 40 * row, 0);
	}

	/**
	 * Level labels for the selected stage, stacked 14 px apart to the right of its row and
	 * starting 10 px above it. The marker for a perfect level is drawn left of the labels at the
	 * cursor's row.
	 */
	private static void drawSubRow(int row, int frameOffset, boolean showMarker)
	{
		if(showMarker)
			graphics.drawImage(fanwanImage, (240 +  stageRowFrames[stageIndex][2] >> 1) - 15, 30 + 40 * stageIndex - 10 + cursorY * 14, 0);
		drawFrame(levelRowSheet, levelRowFrames, row + frameOffset, (240 +  stageRowFrames[stageIndex][2] >> 1) + 5, 30 + 40 * stageIndex - 10 + row * 14, 0);
	}

	/**
	 * Screen 16. Column 0 picks one of four stages, and confirm moves into column 1, which lists
	 * that stage's levels 0 to highestLevel. Up and down wrap in both columns.
	 */
	private static void drawStageList() {
		drawBackdrop();
		graphics.setClip(0, 0, 240, 320);
		drawLeftSoftKey();
		drawRightSoftKey();
		for(int i = 0; i <= 3; i++) {
			if(stageIndex == i) {
				drawStageRow(i, 30, 4);
      } else {
      	drawStageRow(i, 30, 0);
      }
		}
		switch(cursorX) {
			case 0:
				if((keyPressed & 0x4004) != 0) {
					stageIndex = --stageIndex >= 0 ? stageIndex : 3;
		    } else if((keyPressed & 0x40100) != 0) {
		    	stageIndex = ++stageIndex <= 3 ? stageIndex : 0;
		    } else if((keyPressed & 0x11020) != 0) {
		    	cursorX = 1;
		    }
				break;
			case 1:
				// Inclusive bound: highestLevel holds the highest selectable index, so a value of 0
				// still shows one sub-row and 2 shows three.
				for(int i = 0; i <= highestLevel[stageIndex]; i++)
					if(i == cursorY) {
						if(perfectLevels[stageIndex][cursorY]) {
							drawSubRow(i, 3, true);
			      } else {
			      	drawSubRow(i, 3, false);
			      }
					} else {
						drawSubRow(i, 0, false);
			    }
		
				if((keyPressed & 0x4004) != 0) {
					// Wraps between 0 and highestLevel[stageIndex], matching the inclusive range
					// drawn above.
					cursorY = --cursorY >= 0 ? cursorY : highestLevel[stageIndex];
		    } else if((keyPressed & 0x40100) != 0) {
		    	cursorY = ++cursorY <= highestLevel[stageIndex] ? cursorY : 0;
		    } else if((keyPressed & 0x11020) != 0) {
		    	// Starting a level resets its round state and both cursors, then opens the loading
		    	// screen for stage stageIndex + 1, whose last step opens the game screen.
		    	initStage(stageIndex, cursorY);
		    	cursorX = 0;
		    	cursorY = 0;
		    	screenState = 19;
		    	loadStage = stageIndex+1;
		    } else if((keyPressed & 0x2000) != 0) {
		     // Back in column 1 only returns to column 0. The return keeps the check below from
		     // also leaving the list in this frame.
		     cursorX = 0;
		     cursorY = 0;
		     resetInput(3);
		     return;
		    }
				break;
		}
		// Back from column 0 goes to the main menu with item 1 highlighted when a valid save
		// exists, and item 0 otherwise.
		if(cursorX == 0 && (keyPressed & 0x2000) != 0) {
			screenState = 3;
			if(getSaveRecordCount() > 0) {
				mainMenuIndex = 1;
      } else {
      	mainMenuIndex = 0;
      }
		}
	}
	
	/**
	 * Intro text shown on the challenge list. The confirm mask here also contains 0x2000, so back
	 * closes the intro once the last page is showing.
	 */
	private static void drawChallengeIntro()
	{
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(255, 255, 234);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(146, 119, 90);
		graphics.fillRect(0, 0, 240, barHeight);
		graphics.fillRect(0, 320 - barHeight, 240, barHeight);
		graphics.setColor(71, 55, 35);
		if(bufferChars == null)
		{
			loadWithSuffixAndLayout("/word.txt", 3, Integer.toString(5), font, 1, 220, 260);
			pageIndex = 1;
		}
		drawText(graphics, pageIndex, 10, 30);
		drawPageCounter(120, 315, pageIndex, getPageCount());
		if((keyPressed & 0x4004) != 0)
		{
			pageIndex = --pageIndex >= 1 ? pageIndex : 1;
			return;
		}
		if(pageIndex < getPageCount() && (keyPressed & 0x51120) != 0)
		{
			pageIndex = ++pageIndex <= getPageCount() ? pageIndex : getPageCount();
			return;
		}
		if(pageIndex >= getPageCount() && (keyPressed & 0x13020) != 0)
		{
			// Clearing challengeIntroOpen makes drawChallengeList show the category list again on
			// the next frame.
			resetText();
			challengeIntroOpen = false;
			stageIndex = 0;
		}
	}

	/**
	 * Text panel for a locked challenge, section 3 with suffix "7", loaded lazily in the same way
	 * as the other panels.
	 */
	private static void drawLockedChallengeText()
	{
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(255, 255, 234);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(146, 119, 90);
		graphics.fillRect(0, 0, 240, barHeight);
		graphics.fillRect(0, 320 - barHeight, 240, barHeight);
		if(bufferChars == null)
		{
			loadWithSuffixAndLayout("/word.txt", 3, Integer.toString(7), font, 1, 220, 260);
			pageIndex = 1;
		}
		graphics.setColor(71, 55, 35);
		drawText(graphics, pageIndex, 10, 30);
		drawPageCounter(120, 315, pageIndex, getPageCount());
	}

	/**
	 * Screen 22. Lists the four stages. Confirm starts level 3 of an unlocked stage and otherwise
	 * opens the locked panel; back returns to the main menu with item 2 highlighted.
	 */
	private static void drawChallengeList() {
		if(challengeIntroOpen) {
			drawChallengeIntro();
			return;
		}
		drawBackdrop();
		graphics.setClip(0, 0, 240, 320);
		drawLeftSoftKey();
		drawRightSoftKey();
		for(int i = 0; i <= 3; i++) {
			if(stageIndex == i) {
				drawStageRow(i, 30, 4);
      } else {
      	drawStageRow(i, 30, 0);
      }
		}
		if(challengeLockedOpen) {
			drawLockedChallengeText();
			if((keyPressed & 0x4004) != 0) {
				pageIndex = --pageIndex >= 1 ? pageIndex : 1;
      } else if(pageIndex < getPageCount() && (keyPressed & 0x51120) != 0) {
      	pageIndex = ++pageIndex <= getPageCount() ? pageIndex : getPageCount();
      } else if(pageIndex >= getPageCount() && (keyPressed & 0x11020) != 0) {
      	challengeLockedOpen = false;
      	resetInput(3);
      }
			return;
		}
		if((keyPressed & 0x4004) != 0) {
			stageIndex = stageIndex - 1 >= 0 ? stageIndex - 1 : 3;
    } else if((keyPressed & 0x40100) != 0) {
    	stageIndex = stageIndex + 1 <= 3 ? stageIndex + 1 : 0;
    } else if((keyPressed & 0x11020) != 0) {
    	// challengeUnlocked mirrors levelPassed[i][2], copied when this screen is entered from the
    	// menu or the gallery.
    	if(challengeUnlocked[stageIndex])
      {
       resetText();
       // Level 3 skips the stage intro because its flag is cleared before loading. The level intro
       // flag is left as it is.
       initStage(stageIndex, 3);
       cursorY = 0;
       stageIntroPending[stageIndex] = false;
       screenState = 19;
       loadStage = stageIndex + 1;
      } else
      {
       challengeLockedOpen = true;
       resetInput(3);
      }
    }
		if((keyPressed & 0x2000) != 0) {
			resetText();
			mainMenuIndex = 2;
			screenState = 3;
		}
	}

    /**
     * Resets the shared round state, then the state of one mini-game chosen by game (0..3). The
     * level and its time limit are stored under stageIndex, not under game. The level indexes
     * the matching limits table, so it must be within that table's length. The object vectors must
     * already exist, because each one is cleared before it is replaced.
     */
    private static void initStage(int game, int level) {
        isNewRecord = false;
        comboActive = false;
        pauseFocus = 0;
        bannerIndex = 0;
        effectTimer = 0;
        resultPhase = 0;
        animTimer = 0;
        comboCount = 0;
        goalReached = false;
        goalFreeze = 0;
        platformsCleared = false;

        switch (game) {
            case 0:
                // The old vector is emptied and then replaced with a new one, so no object from a
                // previous round reaches this one.
                laneObjects.removeAllElements();
                laneObjects = null;
                laneObjects = new Vector();
                laneGameTicks = 0;
                stageLevel[stageIndex] = level;
                roundTimer[stageIndex] = stageTimeLimit[level];
                // Starting speedIntervalIndex at 1 skips each row's leading 0. nextSpawnTick 1
                // makes the first unblocked frame spawn, since any count modulo 1 is 0.
                speedIntervalIndex = 1;
                nextSpawnTick = 1;

                for (int x = 0; x < levelStars.length; x++) {
                    levelStars[x] = 1;
                }

                ringActive = false;
                hitterAnimating = false;
                pressScored = false;
                laneKeyPressed = false;
                fireworkActive = false;
                fireworkTriple = false;

                goneCount = 0;
                missedCount = 0;
                hitCount = 0;
                objectSpawnCount = 0;
                stageScore[stageIndex] = 0;
                objectSpeedOffset = 0;
                ringPass = 0;
                ringSize = 0;
                fxColor = 0;
                ringY = 0;
                ringX = 0;
                ringStep = 0;
                fireworkY = 0;
                fireworkX = 0;
                pressedLane = 0;
                hitterTicks = 0;
                laneGameTicks = 0;
                return;

            case 1:
                noteList.removeAllElements();
                noteList = null;
                noteList = new Vector();
                catchTicks = 0;
                stageLevel[stageIndex] = level;
                roundTimer[stageIndex] = catchTimeLimits[level];

                // noteSpeedOffset starts at 1, so the first notes move one unit faster than
                // noteBaseSpeeds. nextNoteTick 1 spawns on the first counted tick.
                catcherPose = -1;
                noteSpeedOffset = 1;
                nextNoteTick = 1;
                speedStepIndex = 1;
                catchKeyPressed = false;
                stageScore[stageIndex] = 0;
                bonusPoseTimer = 0;
                poseLane = 0;
                lanePoseTimer = 0;
                escapedNotes = 0;
                caughtCount = 0;
                noteSpawnCount = 0;
                targetLane = 0;
                catchTicks = 0;
                return;

            case 2:
                // A fresh item array and fresh dirt arrays. The platforms are rebuilt below from
                // the level's width and item count.
                thrownItem = null;
                thrownItem = new int[9];

                dirtX1 = new int[2];
                dirtX2 = new int[2];
                dirtY1 = new int[2];
                dirtY2 = new int[2];
                dirtFlags = new int[2];

                stageLevel[stageIndex] = level;
                roundTimer[stageIndex] = throwTimeLimits[level];
                platforms = null;
                platforms = new SpriteFrame[3];

                // Levels 0 and 1 get two platforms 80 wide, spanning x 240..320 and 420..500, and
                // leave the third slot null. Levels 2 and 3 get three platforms 50 wide, spanning
                // 240..290, 340..390 and 470..520. Any other level leaves all three null, and the
                // distance step below reads them, so level must be 0..3.
                switch (stageLevel[stageIndex]) {
                    case 0:
                    case 1:
                        platforms[0] = new SpriteFrame(
                                267,
                                240,
                                240 + platformWidths[stageLevel[stageIndex]],
                                platformWidths[stageLevel[stageIndex]],
                                itemsPerPlatform[stageLevel[stageIndex]]
                        );

                        platforms[1] = new SpriteFrame(
                                267,
                                platforms[0].rightEdge + 100,
                                platforms[0].rightEdge + 100 + platformWidths[stageLevel[stageIndex]],
                                platformWidths[stageLevel[stageIndex]],
                                itemsPerPlatform[stageLevel[stageIndex]]
                        );
                        break;

                    case 2:
                    case 3:
                        platforms[0] = new SpriteFrame(
                                267,
                                240,
                                240 + platformWidths[stageLevel[stageIndex]],
                                platformWidths[stageLevel[stageIndex]],
                                itemsPerPlatform[stageLevel[stageIndex]]
                        );

                        platforms[1] = new SpriteFrame(
                                267,
                                platforms[0].rightEdge + 50,
                                platforms[0].rightEdge + 50 + platformWidths[stageLevel[stageIndex]],
                                platformWidths[stageLevel[stageIndex]],
                                itemsPerPlatform[stageLevel[stageIndex]]
                        );

                        platforms[2] = new SpriteFrame(
                                267,
                                platforms[1].rightEdge + 50 + 30,
                                platforms[1].rightEdge + 50 + 30 + platformWidths[stageLevel[stageIndex]],
                                platformWidths[stageLevel[stageIndex]],
                                itemsPerPlatform[stageLevel[stageIndex]]
                        );
                        break;

                    default:
                        break;
                }

                // -1 makes drawSlots wait more than ten frames and then pick the first item type.
                nextItemType = -1;

                // distance from the screen edge to the last platform's right edge
                if (stageLevel[stageIndex] < 2) {
                    // Two-platform levels end the last platform at x 500, giving 260.
                    // Three-platform levels end it at x 520, giving 280.
                    slideOffset = platforms[1].rightEdge - 240;
                } else {
                    slideOffset = platforms[2].rightEdge - 240;
                }

                angleDir = 1;
                powerDir = 1;
                throwFinished = false;
                itemThrown = false;
                swingDone = false;
                stageScore[stageIndex] = 0;
                lostThrows = 0;
                itemsPlaced = 0;
                landTimer = 0;
                scrollStartX = 0;
                scrollX = 0;
                angle = 0;
                powerLevel = 0;
                aimPhase = 0;
                launchTicks = 0;
                waitTicks = 0;
                launchY = 0;
                launchX = 0;
                flightTime = 0;
                angleCos = 0;
                angleSin = 0;
                velY = 0;
                velX = 0;
                throwSpeed = 0;
                health = 0;
                resetDelay = 0;
                moveY = 0;
                moveX = 0;
                return;

            case 3: {
                bonusMoles.removeAllElements();
                bonusMoles = null;
                bonusMoles = new Vector();
                activeTargets.removeAllElements();
                activeTargets = null;
                activeTargets = new Vector();
                stageLevel[stageIndex] = level;
                roundTimer[stageIndex] = moleTimeLimits[level];
                hitHole = -1;

                for (int x = 0; x < holeDamage.length; x++) {
                    holeDamage[x] = 0;
                }

                int r = random.nextInt();

                if (r < 0) r = -r;

                // rotate the order by a random offset
                int shift = (r + 9) % 9;

                // The shift is 0..8 once r is non-negative. For example, r = 20 gives 29 % 9 = 2,
                // and each entry then moves by 2 modulo 9, so 7 becomes 0. The rotation builds on
                // whatever holeFrameIndex already holds, and entries stay within 0..8 when they
                // start there.
                for (int x = 0; x < holeFrameIndex.length; x++) {
                    holeFrameIndex[x] = (holeFrameIndex[x] + shift) % 9;
                }

                // holeMarks and effectTimers are replaced with zeroed arrays of nine, one entry
                // per hole.
                holeMarks = null;
                holeMarks = new int[9];
                effectTimers = null;
                effectTimers = new int[9];
                swinging = false;
                hitPending = false;
                stageScore[stageIndex] = 0;
                escapedMoles = 0;
                destroyedCount = 0;
                bonusSpawnTimer = 0;
                bonusMoleCount = 0;
                swingTicks = 0;
                targetHole = 0;
                emptyFieldTicks = 0;
                break;
            }

            default:
                break;
        }
    }

    /**
     * Save question inside the pause menu: two rows in a small panel. Up and down wrap between
     * them, and exactly 0x2000 (back on its own) closes the dialog and stays paused.
     */
    private static void drawSaveDialog() {
        graphics.setColor(255, 255, 234);
        graphics.fillRect(0, 135, 240, 50);

        graphics.setColor(146, 119, 90);
        graphics.fillRect(0, 135 - barHeight, 240, barHeight);
        graphics.fillRect(0, 185, 240, barHeight);

        if (saveDialogChoice == 0) {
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

        if ((keyPressed & 0x4004) != 0) {
            saveDialogChoice = saveDialogChoice - 1 < 0 ? 1 : saveDialogChoice - 1;
        }

        if ((keyPressed & 0x40100) != 0) {
            saveDialogChoice = saveDialogChoice + 1 > 1 ? 0 : saveDialogChoice + 1;
        }

        // Confirm saves only when focus is 0, the save entry. Either choice then releases the
        // current stage. It also sets loadStage 0 with loadTargetScreen 3, which makes
        // drawLoadingScreen run loadMenuAssets toward screen 3.
        if ((keyPressed & 0x11020) != 0) {
            if (saveDialogChoice == 0) {
                syncSave();
            }

            saveDialogChoice = 0;
            saveDialogOpen = false;
            pauseFocus = 0;
            pauseMenuOpen = false;

            switch (stageIndex) {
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
            loadStage = 0;
            loadTargetScreen = 3;

            // mainMenuIndex becomes 1 when save records exist, else 0.
            if (getSaveRecordCount() > 0) mainMenuIndex = 1;
            else mainMenuIndex = 0;
        }

        if (keyPressed == 8192) {
            saveDialogChoice = 0;
            saveDialogOpen = false;
        }
    }

    /**
     * Centres frame itemIndex of the pause menu sheet at yPos.
     */
    private static void drawMenuItem(int itemIndex, int yPos) {
        drawFrame(pauseMenuSheet, pauseMenuFrames, itemIndex, 240 - pauseMenuFrames[itemIndex][2] >> 1, yPos, 0);
    }

    /**
     * Return-to-menu question inside the pause menu. 0x1000 (codes 6 and -6) saves, releases the
     * stage and loads the menu; 0x2000 (codes 7 and -7) closes the question with two frames of
     * input ignored.
     */
    private static final void updateExitConfirm() {
        drawBackdrop();

        graphics.setColor(16777215);

        graphics.drawString("回主菜单", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);

        graphics.drawString("是", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("否", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);

        if ((keyPressed & 0x1000) != 0) {
            exitConfirmOpen = false;
            // syncSave merges the stored record before writing, so leaving in the middle of a
            // round cannot lower a saved score.
            syncSave();
            saveDialogChoice = 0;
            saveDialogOpen = false;
            pauseFocus = 0;
            pauseMenuOpen = false;

            switch (stageIndex) {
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
            loadStage = 0;
            loadTargetScreen = 3;

            // A current-stage level of 3 or more takes priority and sets mainMenuIndex to 2 before
            // save records are checked.
            if (stageLevel[stageIndex] >= 3) {
                mainMenuIndex = 2;
                return;
            }
            if (getSaveRecordCount() > 0) {
                mainMenuIndex = 1;
                return;
            }
            mainMenuIndex = 0;
            return;
        }

        if ((keyPressed & 0x2000) != 0) {
            exitConfirmOpen = false;
            resetInput(2);
        }
    }

    /**
     * The pause menu, drawn instead of the stage while pauseMenuOpen is set. The quit question and
     * the exit question take over the whole frame, and the save dialog is drawn over the backdrop.
     * Five items sit 20 px apart from y 60, with arrows around the focused one.
     */
    private void drawPauseMenu() {
        if (confirmQuit) {
            drawQuitConfirm();
            return;
        }
        if (exitConfirmOpen) {
            updateExitConfirm();
            return;
        }

        drawBackdrop();
        graphics.setClip(0, 0, 240, 320);

        drawLeftSoftKey();
        drawRightSoftKey();

        if (saveDialogOpen) {
            drawSaveDialog();
            return;
        }

        for (int i = 0; i <= 4; i++) {
            drawMenuItem(i, 60 + 20 * i);

            if (pauseFocus == i) {
                drawFrame(arrowImage, arrowFrames, 1, (240 - pauseMenuFrames[i][2] >> 1) - 15, 60 + 20 * i + 1, 0);
                drawFrame(arrowImage, arrowFrames, 0, (240 + pauseMenuFrames[i][2] >> 1) + (15 - arrowFrames[0][2]), 60 + 20 * i + 1, 0);
            }
        }

        // Up is NUM2 or codes 1 and -1, down is NUM8 or codes 2 and -2, and focus wraps between 0
        // and 4.
        if ((keyPressed & 0x4004) != 0) {
            pauseFocus = pauseFocus - 1 < 0 ? 4 : pauseFocus - 1;
        }

        if ((keyPressed & 0x40100) != 0) {
            pauseFocus = pauseFocus + 1 > 4 ? 0 : pauseFocus + 1;
        }

        // Entry 0 resumes play. Entries 1 and 2 switch screenState to 5 and 4 with fromMainMenu
        // cleared, and entry 1 also zeroes helpMenuIndex. Entry 3 opens the exit dialog and entry
        // 4 the quit confirm.
        if ((keyPressed & 0x11020) != 0) {
            switch (pauseFocus) {
                case 0:
                    pauseMenuOpen = false;
                    pauseFocus = 0;
                    break;
                case 1:
                    screenState = 5;
                    helpMenuIndex = 0;
                    fromMainMenu = false;
                    break;
                case 2:
                    screenState = 4;
                    fromMainMenu = false;
                    break;
                case 3:
                    exitConfirmOpen = true;
                    break;
                case 4:
                    confirmQuit = true;
                    break;
                default:
                    break;
            }
        }

        if (keyPressed == 8192) {
            pauseMenuOpen = false;
            pauseFocus = 0;
        }
    }

    /**
     * Screen 19. Each frame draws the backdrop and a bar showing loadStep out of 10, then runs one
     * step of the loader chosen by loadStage. The backdrop image is loaded first because
     * drawBackdrop needs it.
     */
    private static void drawLoadingScreen() {
        loadPauseImage();
        drawBackdrop();
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString("载入中", 120, 190, Graphics.TOP | Graphics.HCENTER);
        // The bar is 73 px wide. At step 5 it fills 73 * 5 / 10 - 3 = 33 px of the 70 px inside.
        drawBar(graphics, 83, 190 + font.getHeight() + 2, 16777215, 0, 16711680, 9474192, loadStep > 10 ? 10 : loadStep, 10, 73, 9);

        switch (loadStage) {
            case 0:
                loadMenuAssets(loadTargetScreen);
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

    /**
     * Frees the menu images and images slot 4. Each stage loader calls it in step 1, followed by a
     * garbage collection, before it loads its own images.
     */
    private static void releaseMenuImages() {
        gtsImage = null;
        titleImage = null;
        fanwanImage = null;
        images[4] = null;
        newRecordImage = null;
        newRecordSprite = null;
        rowHighlightImage = null;
        levelRowSheet = null;
        stageRowSheet = null;
        galleryRowSheet = null;
    }

    /**
     * Menu loader, one step per frame. Steps 1 to 3 run on every load, steps 4 and 6 run only
     * toward screen 20, so the frame tables and the first music track are set up once at boot, and
     * the other steps do nothing.
     */
    private static void loadMenuAssets(int targetScreen) {
        switch (loadStep) {
            case 1:
                setLineMetrics(font.getHeight(), 0);
                break;
            case 2:
                // One failing image stops the rest of this block and leaves the fields not yet
                // reached as they were (null on the first load). The exception is dropped and
                // loading goes on with the next step.
                try {
                    gtsImage = Image.createImage("/GTS.png");
                    arrowImage = Image.createImage("/jiantou.png");
                    titleImage = Image.createImage("/logo_sam.png");
                    Image.createImage("/logozi_di.png");
                    fanwanImage = Image.createImage("/fanwan.png");
                    yesNoImage = Image.createImage("/yesno.png");
                    digitImage = Image.createImage("/nb.png");
                    menuLabelSheet = Image.createImage("/xinyouxi.png");
                    rowHighlightImage = Image.createImage("/1.png");
                    levelRowSheet = Image.createImage("/2.png");
                    stageRowSheet = Image.createImage("/03.png");
                    galleryRowSheet = Image.createImage("/shoucang.png");
                } catch (Exception e) {
                }
                break;
            case 3:
                try {
                    // Slot i of images holds characterNames[i]. Stage 1 fills slots 0 and 5,
                    // stage 2 fills slots 1 and 6, and the menu fills slot 4. Each slot is freed
                    // again by its release method.
                    images = new Image[characterNames.length];
                    idMap = new int[characterNames.length];

                    // The mapping must be filled before any loadSprite call, because loadSprite
                    // resolves image ids through it; newRecordSprite, loaded after it here,
                    // depends on it.
                    for (int i = 0; i < characterNames.length; i++) {
                        setMapping(hashString(characterNames[i]), i);
                    }

                    images[4] = loadImage(characterNames[4]);
                    newRecordImage = Image.createImage("/newsc.png");
                    newRecordSprite = loadSprite("zhang", 0, 0);
                    newRecordSprite.init(true, 4, 0, 0);
                } catch (Exception e) {
                }
                break;
            case 4:
                if (targetScreen != 20) {
                    break;
                }
                // Shape tables come from the numbered .sid files. If a file cannot be read,
                // loadShapes returns null for that table.
                hudDigitFrames = loadShapes(0);
                hitLabelFrames = loadShapes(2);
                laneButtonFrames = loadShapes(3);
                timerFrames = loadShapes(4);
                sanmao3Frames = loadShapes(5);
                caiFrames = loadShapes(6);
                eatCaiFrames = loadShapes(7);
                sanmao2Frames = loadShapes(8);
                arrowFrames = loadShapes(13);
                bannerFrames = loadShapes(14);
                yesNoFrames = loadShapes(15);
                digitFrames = loadShapes(16);
                roundEndFrames = loadShapes(1);
                levelRowFrames = loadShapes(9);
                stageRowFrames = loadShapes(10);
                menuLabelFrames = loadShapes(11);
                pauseMenuFrames = loadShapes(12);
                galleryRowFrames = loadShapes(17);
                break;
            case 6: {
                if (targetScreen != 20) {
                    break;
                }

                int r = random.nextInt();

                if (r < 0) r = -r;

                // Picks one of the four stageTracks entries; with r non-negative, (r + 4) % 4 is 0
                // to 3.
                createMusic(stageTracks[(r + 4) % 4]);

                // Every stage intro and level intro is marked pending at boot, so each is shown
                // the first time it is reached.
                for (int i = 0; i < stageIntroPending.length; i++) {
                    stageIntroPending[i] = true;
                }

                for (int i = 0; i < levelIntroPending.length; i++) {
                    for (int j = 0; j < levelIntroPending[i].length; j++) {
                        levelIntroPending[i][j] = true;
                    }
                }
                break;
            }
            default:
                break;
        }

        loadStep++;

        // After step 10, the counter rewinds so the next loader starts at step 1.
        if (loadStep > 10) {
            loadStep = 1;
            mainMenuIndex = 0;

            // For screen 3, mainMenuIndex follows the same rule as the exit dialog: 2 for a
            // current-stage level of 3 or more, 1 when save records exist, else 0.
            if (targetScreen == 3) {
                if (stageLevel[stageIndex] >= 3) {
                    mainMenuIndex = 2;
                } else if (getSaveRecordCount() > 0) {
                    mainMenuIndex = 1;
                } else {
                    mainMenuIndex = 0;
                }
            }

            screenState = targetScreen;
        }
    }

    /**
     * Frees the HUD and pause images that every stage loader creates in its step 2.
     */
    private static void releaseCommonImages() {
        bannerImage = null;
        bannerBgImage = null;
        timerImage = null;
        hudDigitImage = null;
        greatSprite = null;
        pauseMenuSheet = null;
        roundEndSheet = null;
    }

    /**
     * Stage 0 background. A failed load leaves bg01Image as it was.
     */
    private static final void loadStage1Background() {
        try {
            bg01Image = Image.createImage("/01_bg.png");
        } catch (Exception e) {
        }
    }

    private static final void releaseStage1Background() {
        bg01Image = null;
    }

    private static final void drawStage1Background() {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(bg01Image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private static final void loadStage2Background() {
        try {
            bg02Image = Image.createImage("/02_bg.png");
        } catch (Exception e) {
        }
    }

    private static final void releaseStage2Background() {
        bg02Image = null;
    }

    private static final void drawStage2Background() {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(bg02Image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private static final void loadStage3Background() {
        try {
            beijingImage = Image.createImage("/beijing1.png");
        } catch (Exception e) {
        }
    }

    private static final void releaseStage3Background() {
        beijingImage = null;
    }

    private static final void drawStage3Background() {
        graphics.setClip(0, 0, 240, 320);
        // Five copies placed 240 apart and shifted by scrollX. A scroll of -300 puts them at
        // -300, -60, 180, 420 and 660.
        for (int i = 0; i < 5; i++) {
            graphics.drawImage(beijingImage, 240 * i + scrollX, 0, 0);
        }
    }

    private static final void loadStage4Background() {
        try {
            tableImage = Image.createImage("/03_zhuo.png");
        } catch (Exception e) {
        }
    }

    private static final void releaseStage4Background() {
        tableImage = null;
    }

    private static final void drawStage4Background() {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(tableImage, 0, 0, 0);
    }

    /**
     * Loads the backdrop once. No release method clears it, so later calls return straight away.
     */
    private static final void loadPauseImage() {
        if (pauseImage == null) {
            try {
                pauseImage = Image.createImage("/pause.png");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Centres the shared backdrop on the 240 by 320 screen.
     */
    private static final void drawBackdrop() {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(pauseImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Drops everything the stage 0 loader creates in steps 2 and 3, including images slots 0 and
     * 5.
     */
    private static void releaseStage1Resources() {
        releaseCommonImages();

        images[0] = null;
        images[5] = null;
        releaseStage1Background();

        bottomBarImg = null;
        buttonImage = null;
        getImage = null;
        bottomBarAltImg = null;

        hitterSprite = null;
        enemyActor = null;
        hitObjectSprite = null;
        objectSprite = null;
        fireworkSprite = null;
    }

    /**
     * Loader for stage 0: step 1 frees the menu images, step 2 loads the shared HUD images, step 3
     * loads the stage's background, images and sprites, and steps 4 to 10 do nothing. A failure
     * here switches on the debug overlay with errorCode 5 or 10.
     */
    private static void loadStage1Resources() {
        switch (loadStep) {
            case 1:
                releaseMenuImages();
                System.gc();
                break;

            case 2:
                try {
                    bannerImage = Image.createImage("/biaoqing.png");
                    bannerBgImage = Image.createImage("/biaoqing_bg.png");
                    timerImage = Image.createImage("/ling.png");
                    hudDigitImage = Image.createImage("/nub.png");
                    backButtonImage = Image.createImage("/fanhui.png");
                    pauseMenuSheet = Image.createImage("/zhongduancaidan.png");
                    roundEndSheet = Image.createImage("/gameover.png");
                } catch (Exception e) {
                    debugOverlay = true;
                    errorCode = 5;
                }
                break;

            case 3:
                try {
                    loadStage1Background();

                    images[0] = loadImage(characterNames[0]);
                    images[5] = loadImage(characterNames[5]);

                    bottomBarImg = Image.createImage("/01_un.png");
                    buttonImage = Image.createImage("/butt.png");
                    getImage = Image.createImage("/get.png");
                    bottomBarAltImg = Image.createImage("/harddisk.png");

                    hitterSprite = loadSprite("sanmao4", 0, 0);
                    hitterSprite.init(true, 4, 0, 0);

                    enemyActor = loadSprite("sanmao4", 0, 0);
                    enemyActor.init(true, 4, 0, 0);

                    hitObjectSprite = loadSprite("sanmao4", 0, 0);
                    hitObjectSprite.init(true, 4, 0, 0);

                    objectSprite = loadSprite("sanmao4", 0, 0);
                    objectSprite.init(true, 4, 0, 0);

                    fireworkSprite = loadSprite("yanhua", 0, 0);
                    fireworkSprite.init(true, 4, 0, 0);
                } catch (Exception e) {
                    debugOverlay = true;
                    errorCode = 10;
                }
                break;

            default:
                break;
        }

        loadStep++;

        if (loadStep > 10) {
            loadStep = 1;
            // The running track is stopped and closed before the stage track
            // stageTracks[stageIndex] is created and started. screenState 12 follows.
            stopMusic();
            closeMusic();

            createMusic(stageTracks[stageIndex]);
            setMusicPlaying(true);

            screenState = 12;
        }
    }

    /**
     * Drops the references the stage 1 loader creates, including images slots 1 and 6.
     */
    private static void releaseStage2Resources() {
        releaseCommonImages();

        greatSprite = null;
        images[1] = null;
        images[6] = null;

        releaseStage2Background();

        bg02_47Image = null;

        catcherSprite = null;
        bonusActor = null;
        bonusFishSprite = null;
        actorList = null;
        bonusLaneSprite = null;
        bg2Sprite = null;
    }

    /**
     * Same ten-call sequence as loadStage1Resources, loading the stage 2 set and filling
     * images slots 1 and 6.
     */
    private static void loadStage2Resources() {
        switch (loadStep) {
            case 1:
                releaseMenuImages();
                System.gc();
                break;

            case 2:
                try {
                    bannerImage = Image.createImage("/biaoqing.png");
                    bannerBgImage = Image.createImage("/biaoqing_bg.png");
                    timerImage = Image.createImage("/ling.png");
                    hudDigitImage = Image.createImage("/nub.png");
                    backButtonImage = Image.createImage("/fanhui.png");
                    pauseMenuSheet = Image.createImage("/zhongduancaidan.png");
                    roundEndSheet = Image.createImage("/gameover.png");
                } catch (Exception e) {
                }
                break;

            case 3:
                try {
                    greatSprite = loadSprite("great", 0, 0);
                    greatSprite.init(true, 4, 0, 0);

                    images[1] = loadImage(characterNames[1]);
                    images[6] = loadImage(characterNames[6]);

                    loadStage2Background();

                    bg02_47Image = Image.createImage("/02_bg_47.png");

                    catcherSprite = loadSprite("sanmao3", 0, 0);
                    catcherSprite.init(true, 4, 0, 0);

                    bonusFishSprite = loadSprite("sanmao3", 0, 0);
                    bonusFishSprite.init(true, 4, 0, 0);

                    // One actor per catch lane, indexed by lane number in drawLaneActor.
                    actorList = new AnimationPlayer[4];
                    for (int i = 0; i < actorList.length; i++) {
                        actorList[i] = loadSprite("sanmao3", 0, 0);
                        actorList[i].init(true, 4, 0, 0);
                    }

                    bonusLaneSprite = loadSprite("sanmao3", 0, 0);
                    bonusLaneSprite.init(true, 4, 0, 0);

                    bg2Sprite = loadSprite("sanmao3", 0, 0);
                    bg2Sprite.init(true, 4, 0, 0);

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

            createMusic(stageTracks[stageIndex]);
            setMusicPlaying(true);

            screenState = 12;
        }
    }

    /**
     * Drops the references created in step 3 of loadStage3Resources, plus the common images.
     */
    private static void releaseStage3Resources() {
        releaseCommonImages();
        images[2] = null;
        releaseStage3Background();
        bgImg2 = null;
        gradientImg = null;
        throwerSprite = null;
        projectileSprite = null;
        angleSprite = null;
        landingSprite = null;
    }

    /**
     * Loads one step per call, so the work is spread over several frames. Steps 4 to 10 do
     * nothing. After step 10 the counter returns to 1, the stage music starts and screenState
     * becomes 12. Step 3 must stay in step with releaseStage3Resources.
     */
    private static void loadStage3Resources() {
        switch (loadStep) {
            case 1:
                releaseMenuImages();
                System.gc();
                break;
            case 2:
                try {
                    bannerImage = Image.createImage("/biaoqing.png");
                    bannerBgImage = Image.createImage("/biaoqing_bg.png");
                    timerImage = Image.createImage("/ling.png");
                    hudDigitImage = Image.createImage("/nub.png");
                    backButtonImage = Image.createImage("/fanhui.png");
                    pauseMenuSheet = Image.createImage("/zhongduancaidan.png");
                    roundEndSheet = Image.createImage("/gameover.png");
                } catch (Exception e) {
                }

                break;
            case 3:
                try {
                    images[2] = loadImage(characterNames[2]);
                    loadStage3Background();
                    bgImg2 = Image.createImage("/beijing2.png");
                    gradientImg = Image.createImage("/jianbian.png");
                    throwerSprite = loadSprite("sanmao2", 0, 0);
                    throwerSprite.init(true, 4, 0, 0);
                    projectileSprite = loadSprite("sanmao2", 0, 0);
                    projectileSprite.init(true, 4, 0, 0);
                    angleSprite = loadSprite("sanmao2", 0, 0);
                    angleSprite.init(true, 4, 0, 0);
                    landingSprite = loadSprite("sanmao2", 0, 0);
                    landingSprite.init(true, 4, 0, 0);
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
            createMusic(stageTracks[stageIndex]);
            setMusicPlaying(true);
            screenState = 12;
        }
    }

    /**
     * Drops the references created in step 3 of loadStage4Resources, plus the common images.
     */
    private static void releaseStage4Resources() {
        releaseCommonImages();
        greatSprite = null;
        images[1] = null;
        images[3] = null;
        images[6] = null;
        releaseStage4Background();
        caiImg = null;
        eatCaiImg = null;
        playerSprite = null;
        hammerSprite = null;
        dustSprites = null;
        moleSprites = null;
        bonusMoleSprites = null;
        bonusActor = null;
    }

    /**
     * Uses the same stepping as loadStage3Resources. Step 3 must stay in step with
     * releaseStage4Resources.
     */
    private static void loadStage4Resources() {
        switch (loadStep) {
            case 1:
                releaseMenuImages();
                System.gc();
                break;
            case 2:
                try {
                    bannerImage = Image.createImage("/biaoqing.png");
                    bannerBgImage = Image.createImage("/biaoqing_bg.png");
                    timerImage = Image.createImage("/ling.png");
                    hudDigitImage = Image.createImage("/nub.png");
                    backButtonImage = Image.createImage("/fanhui.png");
                    pauseMenuSheet = Image.createImage("/zhongduancaidan.png");
                    roundEndSheet = Image.createImage("/gameover.png");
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
                    loadStage4Background();
                    caiImg = Image.createImage("/03_cai.png");
                    eatCaiImg = Image.createImage("/eatcai.png");
                    playerSprite = loadSprite("sanmao", 0, 0);
                    playerSprite.init(true, 4, 0, 0);
                    hammerSprite = loadSprite("sanmao", 0, 0);
                    hammerSprite.init(true, 4, 0, 0);
                    // Nine players each for dust, moles and bonus moles, one per hole, indexed by
                    // hole number in updateEnemies.
                    dustSprites = new AnimationPlayer[9];

                    for (int i = 0; i < dustSprites.length; i++) {
                        dustSprites[i] = loadSprite("sanmao", 0, 0);
                        dustSprites[i].init(true, 4, 0, 0);
                    }

                    moleSprites = new AnimationPlayer[9];

                    for (int i = 0; i < moleSprites.length; i++) {
                        moleSprites[i] = loadSprite("sanmao", 0, 0);
                        moleSprites[i].init(true, 4, 0, 0);
                    }

                    bonusMoleSprites = new AnimationPlayer[9];

                    for (int i = 0; i < bonusMoleSprites.length; i++) {
                        bonusMoleSprites[i] = loadSprite("sanmao", 0, 0);
                        bonusMoleSprites[i].init(true, 4, 0, 0);
                    }

                    // bonusActor is loaded for this stage too; drawPlayerSwing plays it as the hit
                    // effect at hitHole.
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
            createMusic(stageTracks[stageIndex]);
            setMusicPlaying(true);
            screenState = 12;
        }
    }

    /**
     * Polled each frame until one of the two keys is seen. Both keys lead to screenState 3 the same
     * way and differ only in whether music is enabled. mainMenuIndex becomes 1 if a save record
     * exists, else 0.
     */
    private static void askMusicChoice() {
        drawBackdrop();
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        // The two answers sit in the bottom corners of the 240x320 screen.
        graphics.drawString("是否开启音乐?", 120, 160, Graphics.BASELINE | Graphics.HCENTER);
        graphics.drawString("是", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("否", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        // Exact comparisons: only a frame whose new keys are solely 4096 (codes 6 and -6) or
        // solely 8192 (codes 7 and -7) answers. Both answers open the main menu behind its enter
        // prompt.
        if (keyPressed == 4096) {
            canPlayMusic = true;
            setMusicPlaying(true);
            resetInput(3);
            enterPromptOpen = true;
            screenState = 3;
            if (getSaveRecordCount() > 0) {
                mainMenuIndex = 1;
            } else {
                mainMenuIndex = 0;
            }
        } else if (keyPressed == 8192) {
            canPlayMusic = false;
            resetInput(3);
            enterPromptOpen = true;
            screenState = 3;
            if (getSaveRecordCount() > 0) {
                mainMenuIndex = 1;
            } else {
                mainMenuIndex = 0;
            }
        }
    }

    /**
     * pauseMenuOpen replaces the whole stage with the pause menu. Each stage case draws in the
     * order shown, so later calls paint over earlier ones.
     */
    private void drawScene() {
        if (pauseMenuOpen) {
            drawPauseMenu();
        } else {
            // Stage 0 order: background, bar and actors, lane buttons and ring, the hit check, the
            // objects, fireworks, the HUD, and then either the intro or the round logic.
            switch (stageIndex) {
                case 0:
                    drawBottomBar();
                    drawLaneButtons();
                    checkHits();
                    updateObjects();
                    if (fireworkActive) {
                        updateFireworks();
                    }
                    drawLanesHud();
                    // While stageIntroPending[stageIndex] is set, the stage intro text is drawn
                    // instead of advancing the round.
                    if (stageIntroPending[stageIndex]) {
                        drawStageIntro();
                    } else {
                        updateStageRound();
                    }
                    break;
                case 1:
                    // Stage 1 handles keys before moving notes, so a caught note is removed before
                    // it would be drawn this frame.
                    drawCatchBackdrop();
                    processHits();
                    if (alertShown) {
                        greatSprite.update(alertX, alertY, 0, true);
                        greatSprite.draw(0, 0);
                        if (greatSprite.isSequenceDone()) {
                            alertShown = false;
                        }
                    }

                    drawLanes();
                    updateNotes();
                    drawCatcher();
                    drawCatchHud();
                    if (stageIntroPending[stageIndex]) {
                        drawStageIntro();
                    } else {
                        updateStageRound();
                    }
                    break;
                case 2:
                    // Stage 2 shows its intro first, then the pan toward the thrower, and only
                    // then normal play. The round timer does not run during the pan because
                    // updateStageRound is not called there.
                    if (stageIntroPending[stageIndex]) {
                        drawStageIntro();
                    } else if (slideOffset > 0) {
                        drawThrowSlideIn();
                    } else {
                        prepareFrame();
                        if (!itemThrown) {
                            // An stageLevel below 2 shows two targets, otherwise three.
                            if (stageLevel[stageIndex] < 2) {
                                drawPlatform(0, 0);
                                drawPlatform(0, 1);
                            } else {
                                drawPlatform(0, 0);
                                drawPlatform(0, 1);
                                drawPlatform(0, 2);
                            }

                            drawSlots();
                            if (nextItemType >= 0) {
                                handleThrowInput();
                            }
                        } else {
                            if (thrownItem != null) {
                                updateProjectile();
                            }

                            if (stageLevel[stageIndex] < 2) {
                                drawPlatform(0, 0);
                                drawPlatform(0, 1);
                            } else {
                                drawPlatform(0, 0);
                                drawPlatform(0, 1);
                                drawPlatform(0, 2);
                            }

                            drawCurrentObject();
                        }

                        drawPowerGauge();
                        // In throwFinished, resetDelay counts down once per frame, and resetThrow
                        // is called when it reaches 0.
                        if (throwFinished) {
                            if (resetDelay > 0) {
                                --resetDelay;
                            } else {
                                resetThrow();
                            }
                        }

                        drawThrowHud();
                        drawThrower();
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

                    // Hole effects count down 3, 2, 1 and draw eatCaiFrames frames 0, 1 and 2 in
                    // turn, centred on the hole.
                    for (int i = 0; i < effectTimers.length; ++i) {
                        if (effectTimers[i] > 0) {
                            drawFrame(eatCaiImg, eatCaiFrames, 3 - effectTimers[i],
                                    holeCoords[i][0] - (eatCaiFrames[3 - effectTimers[i]][2] >> 1),
                                    holeCoords[i][1] - (eatCaiFrames[3 - effectTimers[i]][3] >> 1), 0);
                            --effectTimers[i];
                        }
                    }

                    drawPlayerSwing();
                    drawDishHud();
                    if (stageIntroPending[stageIndex]) {
                        drawStageIntro();
                    } else {
                        updateStageRound();
                    }
            }

            // cheatMode calls handleCheatKeys on every frame after the stage is drawn.
            if (cheatMode) {
                handleCheatKeys();
            }
        }
    }

    /**
     * Base of the stage 0 scene: background, the two actors, the bar image for the level (levels 0
     * and 1 use bottomBarImg), the banner while effectTimer runs, the footer and the right soft
     * key.
     */
    private static void drawBottomBar() {
        drawStage1Background();
        graphics.setClip(0, 0, 240, 320);
        updateLaneActors();
        if (stageLevel[stageIndex] < 2) {
            graphics.drawImage(bottomBarImg, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            graphics.drawImage(bottomBarAltImg, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        }

        // Because of the post-decrement, setting effectTimer to 10 shows the banner for 10 frames.
        // bannerIndex picks the banner: 3 for a hit while comboActive, 0 for a plain hit, 2 for a
        // miss.
        if (effectTimer-- > 0) {
            drawMessage(bannerIndex);
        }

        drawFooter();
        drawRightSoftKey();
    }

    private static void drawCircle(int x, int y, int width, int height) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(fxColor);
        graphics.drawArc(x, y, width, height, 0, 360);
    }

    /**
     * At most one lane key is handled per frame: pressedLane takes the lane 0..2, and
     * laneKeyPressed marks that a key was seen. Every unhit, not-gone object on that lane (or any
     * bonus object) whose x is strictly between 30 and 70 scores on the same press.
     */
    private static void checkHits() {
        if (isBlocked()) {
            return;
        }

        graphics.setClip(0, 0, 240, 320);
        // Only a frame with exactly one key counts: NUM2 picks lane 0, NUM5 lane 1 and NUM8 lane
        // 2.
        if (keyPressed == 16384) {
            pressedLane = 0;
            laneKeyPressed = true;
        }

        if (keyPressed == 65536) {
            pressedLane = 1;
            laneKeyPressed = true;
        }

        if (keyPressed == 262144) {
            pressedLane = 2;
            laneKeyPressed = true;
        }

        if (laneKeyPressed) {
            hitterAnimating = true;
            hitterTicks = 0;
            laneKeyPressed = false;

            for (int i = 0; i < laneObjects.size(); ++i) {
                int[] object;
                // only objects inside the hit window (30..70) on the pressed lane, or bonus objects
                // (lane 3)
                if (((int[]) laneObjects.elementAt(i))[4] != 1
                        && ((int[]) laneObjects.elementAt(i))[5] != 1
                        && (object = (int[]) laneObjects.elementAt(i))[1] < 70
                        && object[1] > 30
                        && (object[2] == pressedLane || object[2] == 3)) {
                    // With an active combo, a normal hit starts fireworkSprite at x 50 on the hit
                    // lane's y. A bonus hit starts it on lane 0 with fireworkTriple set, so
                    // updateFireworks draws it three times, 20 pixels apart.
                    if (comboActive) {
                        effectTimer = 10;
                        bannerIndex = 3;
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

                            fireworkActive = true;
                            fireworkTriple = true;
                            fireworkSprite.reset();
                            fireworkX = 50;
                            fireworkY = laneYs[0];
                        } else if (object[2] != 3) {
                            graphics.setClip(
                                    hitZones[pressedLane][0],
                                    hitZones[pressedLane][1],
                                    hitZones[pressedLane][2],
                                    hitZones[pressedLane][3]);
                            graphics.setColor(0xffffff);
                            graphics.fillRect(
                                    hitZones[pressedLane][0],
                                    hitZones[pressedLane][1],
                                    hitZones[pressedLane][2],
                                    hitZones[pressedLane][3]);
                            fireworkActive = true;
                            fireworkTriple = false;
                            fireworkSprite.reset();
                            fireworkX = 50;
                            fireworkY = laneYs[pressedLane];
                        }
                    } else {
                        // Without a combo, a hit draws one hitLabelFrames frame centred on x 50
                        // instead of starting fireworkSprite.
                        effectTimer = 10;
                        bannerIndex = 0;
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
                            drawFrame(getImage, hitLabelFrames, pressedLane, 50 - (hitLabelFrames[pressedLane][2] >> 1),
                                    hitLabelYs[pressedLane], 0);
                        } else if (object[2] != 3) {
                            graphics.setClip(hitZones[pressedLane][0],
                                    hitZones[pressedLane][1],
                                    hitZones[pressedLane][2],
                                    hitZones[pressedLane][3]);
                            graphics.setColor(0xffffff);
                            graphics.fillRect(hitZones[pressedLane][0],
                                    hitZones[pressedLane][1],
                                    hitZones[pressedLane][2],
                                    hitZones[pressedLane][3]);
                            drawFrame(getImage, hitLabelFrames, object[2], 50 - (hitLabelFrames[object[2]][2] >> 1),
                                    hitLabelYs[object[2]], 0);
                        }
                    }

                    // Points are added to stageScore[stageIndex], which drawLanesHud shows at the
                    // top right. Setting [4] keeps the object from scoring again and makes
                    // updateObjects draw it flying off.
                    ringActive = true;
                    ringStep = 0;
                    ringX = 50;
                    ringY = ringYs[pressedLane];
                    fxColor = colorPalette[pressedLane];
                    pressScored = true;
                    ++hitCount;
                    stageScore[stageIndex] += object[3];
                    ((int[]) laneObjects.elementAt(i))[4] = 1;
                }
            }

            // pressScored records that at least one object was hit on this press. The fifth scoring
            // press in a row sets comboActive. Each scoring press from then on adds comboCount *
            // 10, e.g. 60 on the sixth.
            if (pressScored) {
                ++comboCount;
                pressScored = false;
                if (comboCount >= 5) {
                    comboActive = true;
                    stageScore[stageIndex] = stageScore[stageIndex] + comboCount * 10;
                }
            } else {
                // No object scored on this press. A miss mark is drawn at the pressed lane, the
                // miss banner shows, the combo is lost, and input is ignored for ten frames.
                drawFrame(yesNoImage, yesNoFrames, 1, 50 - (yesNoFrames[1][2] >> 1),
                        laneYs[pressedLane] - (yesNoFrames[1][3] >> 1), 0);
                effectTimer = 10;
                bannerIndex = 2;
                comboCount = 0;
                resetInput(10);
                comboActive = false;
            }
        }
    }

    /**
     * Runs while fireworkActive is set. Once the sequence finishes, fireworkActive is cleared and
     * drawScene stops calling this.
     */
    private static void updateFireworks() {
        fireworkSprite.update(fireworkX, fireworkY, 0, true);
        if (fireworkTriple) {
            fireworkSprite.draw(0, -20);
            fireworkSprite.draw(0, 0);
            fireworkSprite.draw(0, 20);
        } else {
            fireworkSprite.draw(0, 0);
        }

        if (fireworkSprite.isSequenceDone()) {
            fireworkActive = false;
        }
    }

    /**
     * While blocked, the two actors are only redrawn, not advanced. After a press, hitterSprite
     * animates for 3 frames, using hitterTicks as the counter, and then resets.
     */
    private static void updateLaneActors() {
        if (isBlocked()) {
            hitterSprite.draw(0, 0);
            enemyActor.draw(0, 0);
        } else {
            graphics.setClip(0, 0, 240, 320);
            if (hitterAnimating && hitterTicks < 3) {
                hitterSprite.update(20, 257, 6, true);
                ++hitterTicks;
                if (hitterTicks >= 3) {
                    hitterAnimating = false;
                    hitterTicks = 0;
                }
            } else {
                hitterSprite.reset();
                hitterSprite.update(20, 257, 6, false);
            }

            hitterSprite.draw(0, 0);
            enemyActor.update(240, 257, 7, true);
            enemyActor.draw(0, 0);
        }
    }

    /**
     * Top HUD for stage 0. Timed levels show hits over the target, a clock that blinks under 300
     * frames and the time in tenths (253 shows 25); level 3 shows misses over the miss limit. The
     * score is right-aligned at x 230.
     */
    private static void drawLanesHud() {
        graphics.setClip(0, 0, 240, 320);
        if (stageLevel[stageIndex] < 3) {
            drawHudNumber(hitCount, 20, 5, Graphics.TOP | Graphics.RIGHT);
            drawFrame(hudDigitImage, hudDigitFrames, 10, 22, 5, 0);
            drawHudNumber(hitTargets[stageLevel[stageIndex]], 31, 5, Graphics.TOP | Graphics.LEFT);
            if (roundTimer[stageIndex] < 300
                    && (roundTimer[stageIndex] + 6) % 6 > 3) {
                drawFrame(timerImage, timerFrames, 0, 120 - timerFrames[0][2], 0, 0);
            } else {
                drawFrame(timerImage, timerFrames, 1, 120 - timerFrames[0][2], 0, 0);
            }

            drawHudNumber(roundTimer[stageIndex] / 10, 120, 5, 0);
        } else {
            drawHudNumber(missedCount, 20, 5, Graphics.TOP | Graphics.RIGHT);
            drawFrame(hudDigitImage, hudDigitFrames, 10, 22, 5, 0);
            drawHudNumber(hitTargets[stageLevel[stageIndex]], 31, 5, Graphics.TOP | Graphics.LEFT);
        }

        drawHudNumber(stageScore[stageIndex], 230, 5, Graphics.TOP | Graphics.RIGHT);
    }

    // Object layout: [0] speed, [1] x, [2] lane (3 = bonus), [3] points, [4] hit flag, [5] gone
    // flag. A lane of -1 picks a random lane.
    private static int[] createObject(int lane) {
        int[] object = new int[6];
        int roll;
        if ((roll = random.nextInt()) < 0) {
            roll = -roll;
        }

        // Objects start at x 260, past the right edge, and move left by their speed on every
        // unblocked frame.
        object[1] = 260;
        object[4] = 0;
        object[5] = 0;
        if (lane == -1) {
            if ((roll = random.nextInt()) < 0) {
                roll = -roll;
            }

            // One roll of 0 to 99 picks the lane. With row {25, 50, 25}, 0 to 25 gives lane 0, 26
            // to 74 lane 1 and 75 to 99 lane 2. The same roll then sets the speed below.
            if ((roll + 100) % 100 <= chanceTable[stageLevel[stageIndex]][0]) {
                object[2] = 0;
            } else if ((roll + 100) % 100 > chanceTable[stageLevel[stageIndex]][0]
                    && (roll + 100) % 100 < chanceTable[stageLevel[stageIndex]][0]
                    + chanceTable[stageLevel[stageIndex]][1]) {
                object[2] = 1;
            } else if ((roll + 100) % 100 >= chanceTable[stageLevel[stageIndex]][0]
                    + chanceTable[stageLevel[stageIndex]][1]) {
                object[2] = 2;
            }
        } else {
            object[2] = lane;
        }

        // Speed is a value in objectSpeedRange [min, max] plus objectSpeedOffset. With
        // span = max + 1 - min, min 3 and max 5 give span 3 and speeds 3..5 before
        // objectSpeedOffset is added.
        if (lane == -1) {
            object[0] = (roll +
                    (objectSpeedRange[stageLevel[stageIndex]][1]
                            + 1
                            - objectSpeedRange[stageLevel[stageIndex]][0]))
                    % (objectSpeedRange[stageLevel[stageIndex]][1]
                    + 1
                    - objectSpeedRange[stageLevel[stageIndex]][0])
                    + objectSpeedRange[stageLevel[stageIndex]][0]
                    + objectSpeedOffset;
        } else {
            // A fixed lane also scales the speed by laneSpeedFactors[lane] / laneSpeedDivisor,
            // multiplying first: 4 * 3 / 2 = 6. laneSpeedDivisor must not be 0.
            object[0] = ((roll
                    + (objectSpeedRange[stageLevel[stageIndex]][1]
                    + 1
                    - objectSpeedRange[stageLevel[stageIndex]][0]))
                    % (objectSpeedRange[stageLevel[stageIndex]][1]
                    + 1
                    - objectSpeedRange[stageLevel[stageIndex]][0])
                    + objectSpeedRange[stageLevel[stageIndex]][0]
                    + objectSpeedOffset)
                    * laneSpeedFactors[object[2]]
                    / laneSpeedDivisor;
        }

        // Points come from objectPoints by lane. objectSpawnCount counts every spawned object,
        // normal or bonus.
        object[3] = objectPoints[stageLevel[stageIndex]][object[2]];
        ++objectSpawnCount;
        return object;
    }

    /**
     * Bonus objects always use lane 3, with speed from bonusSpeed and points from bonusTable for
     * the current stageLevel.
     */
    private static int[] createBonusObject() {
        int[] object;
        (object = new int[6])[0] =
                bonusSpeed[stageLevel[stageIndex]];
        object[1] = 260;
        object[2] = 3;
        object[3] = bonusTable[stageLevel[stageIndex]];
        object[4] = 0;
        object[5] = 0;
        ++objectSpawnCount;
        return object;
    }

    /**
     * laneGameTicks is this stage's frame counter, and all spawn, speed-up and rotation timings
     * below are measured in its ticks. Hit flags set by checkHits earlier in the frame are drawn
     * here in the same frame.
     */
    private static void updateObjects() {
        graphics.setClip(0, 0, 240, 320);
        // Every speedIntervals[...][speedIntervalIndex] frames, objectSpeedOffset moves by -1..+2
        // and speedIntervalIndex steps to the next interval, staying on the last one.
        boolean intervalDone = laneGameTicks != 0
                && laneGameTicks % speedIntervals[stageLevel[stageIndex]][speedIntervalIndex] == 0;
        // Intervals are tested against the absolute tick count. For level 0 they fire at ticks
        // 150, 300, 450 and 600, and then every 600, because the index stays on the last entry.
        if (intervalDone) {
            int roll;
            if ((roll = random.nextInt()) < 0) {
                roll = -roll;
            }

            if (!isBlocked()) {
                // (roll + 4) % 4 - 1 is one of -1, 0, 1 and 2, so the offset drifts upward on
                // average.
                objectSpeedOffset = objectSpeedOffset + (roll + 4) % 4 - 1;
            }

            speedIntervalIndex =
                    speedIntervalIndex + 1 > speedIntervals[stageLevel[stageIndex]].length - 1
                            ? speedIntervals[stageLevel[stageIndex]].length - 1
                            : speedIntervalIndex + 1;
        }

        for (int i = 0; i < laneObjects.size(); ++i) {
            if (((int[]) laneObjects.elementAt(i))[5] != 1) {
                if (!isBlocked()) {
                    ((int[]) laneObjects.elementAt(i))[1] =
                            ((int[]) laneObjects.elementAt(i))[1]
                                    - ((int[]) laneObjects.elementAt(i))[0];
                }

                int[] object;
                if ((object = (int[]) laneObjects.elementAt(i))[4] == 0) {
                    if (object[2] != 3) {
                        if (stageLevel[stageIndex] < 2) {
                            drawFrame(buttonImage, laneButtonFrames, object[2],
                                    object[1] - (laneButtonFrames[object[2]][2] >> 1), laneButtonYs[object[2]], 0);
                        }

                        // objectSprite uses frames 4, 2 and 0 for lanes 0, 1 and 2, and frame 8 for
                        // bonus. The hit versions below use the next odd frame (5, 3, 1, 9).
                        objectSprite.update(object[1], 257, 2 * (2 - object[2]), false);
                        objectSprite.draw(0, 0);
                    } else if (object[2] == 3) {
                        if (stageLevel[stageIndex] < 2) {
                            drawFrame(buttonImage, laneButtonFrames, 6, object[1] - (laneButtonFrames[6][2] >> 1),
                                    laneYs[1] - (laneButtonFrames[6][3] >> 1), 0);
                        }

                        objectSprite.update(object[1], 257, 8, false);
                        objectSprite.draw(0, 0);
                    }
                } else if (object[2] != 3) {
                    // a hit object flies off toward the top of the screen
                    int offset = 50 - object[1] + object[0];
                    // A hit object's offset grows as its x keeps falling; it is drawn at 50 + 3 *
                    // offset and rises baseY / 50 px per unit. With baseY 273 (factor 5) and speed
                    // 8, reaching x 34 gives offset 24, drawn at (122, 153).
                    int baseY;
                    int y = (baseY = laneButtonYs[object[2]]) - offset * (baseY / 50);

                    drawFrame(buttonImage, laneButtonFrames, object[2], 50 + offset * 3, y, 0);
                    if (!isBlocked()) {
                        hitObjectSprite.update(object[1], 257, 1 + 2 * (2 - object[2]), true);
                    }

                    hitObjectSprite.draw(0, 0);
                } else if (object[2] == 3) {
                    int offset = 50 - object[1] + object[0];
                    int y = (laneYs[1] - (laneButtonFrames[6][3] >> 1))
                            - offset * ((laneYs[1] - (laneButtonFrames[6][3] >> 1)) / 50);

                    drawFrame(buttonImage, laneButtonFrames, 6, 50 + offset * 3, y, 0);
                    if (!isBlocked()) {
                        hitObjectSprite.update(object[1], 257, 9, true);
                    }

                    hitObjectSprite.draw(0, 0);
                }

                // On the frames where objectSpeedOffset changes above, objectSpeedOffset is also
                // added to the speed of every object not yet gone.
                if (intervalDone && !isBlocked()) {
                    ((int[]) laneObjects.elementAt(i))[0] =
                            ((int[]) laneObjects.elementAt(i))[0] + objectSpeedOffset;
                }

                // An object past x -10 is marked gone only once. goneCount counts these, and
                // missedCount counts the ones that were never hit.
                if (((int[]) laneObjects.elementAt(i))[1] < -10
                        && ((int[]) laneObjects.elementAt(i))[5] == 0) {
                    ((int[]) laneObjects.elementAt(i))[5] = 1;
                    ++goneCount;
                    if (((int[]) laneObjects.elementAt(i))[4] == 0) {
                        ++missedCount;
                    }
                }
            }
        }

        if (isBlocked()) {
            return;
        }
        // nextSpawnTick holds the frame of the next spawn and must not be 0 here. After a spawn it
        // becomes laneGameTicks + min + a random 0..(max - min) from spawnDelayRange. For example,
        // frame 100 with [20, 30] gives 120..130.
        if (laneGameTicks % nextSpawnTick == 0) {
            int[] spawned;
            if ((spawned = createObject(-1)) != null) {
                laneObjects.addElement(spawned);
            }

            nextSpawnTick = random.nextInt();
            if (nextSpawnTick < 0) {
                nextSpawnTick = -nextSpawnTick;
            }

            nextSpawnTick = laneGameTicks + spawnDelayRange[stageLevel[stageIndex]][0]
                    + (nextSpawnTick
                    + (spawnDelayRange[stageLevel[stageIndex]][1] + 1
                    - spawnDelayRange[stageLevel[stageIndex]][0]))
                    % (spawnDelayRange[stageLevel[stageIndex]][1] + 1
                    - spawnDelayRange[stageLevel[stageIndex]][0]);
        }

        if (laneGameTicks != 0) {
            // Every bonusSpawnChance[...][1] frames, a bonus object spawns with a chance of
            // bonusSpawnChance[...][0] percent.
            if (laneGameTicks % bonusSpawnChance[stageLevel[stageIndex]][1] == 0) {
                int roll;
                if ((roll = random.nextInt()) < 0) {
                    roll = -roll;
                }

                int[] bonus;
                if ((roll + 100)
                        % 100
                        < bonusSpawnChance[stageLevel[stageIndex]][0]
                        && (bonus = createBonusObject()) != null) {
                    laneObjects.addElement(bonus);
                }
            }

            // rotate the lane speed factors
            if (stageLevel[stageIndex] == 3 && laneGameTicks % laneRotatePeriod == 0) {
                // Happens only when stageLevel is 3. laneSpeedFactors is read only by createObject
                // for a fixed lane.
                int first = laneSpeedFactors[0];
                laneSpeedFactors[0] = laneSpeedFactors[1];
                laneSpeedFactors[1] = laneSpeedFactors[2];
                laneSpeedFactors[2] = first;
            }
        }

        ++laneGameTicks;
        // Once more than 10 objects have gone, every object past x -10 is removed in one sweep and
        // the count starts again. The index steps back after each removal.
        if (goneCount > 10) {
            for (int i = 0; i < laneObjects.size(); ++i) {
                if (((int[]) laneObjects.elementAt(i))[1] < -10) {
                    laneObjects.removeElementAt(i);
                    i = i - 1 < 0 ? 0 : i - 1;
                }
            }

            goneCount = 0;
        }
    }

    /**
     * Levels 2 and 3 draw button frames 0 to 2, and lower levels frames 3 to 5. Both sets are
     * centred on x 50 using the widths of frames 3 to 5.
     */
    private static void drawLaneButtons() {
        graphics.setClip(0, 0, 240, 320);
        if (stageLevel[stageIndex] >= 2) {
            drawFrame(buttonImage, laneButtonFrames, 0, 50 - laneButtonFrames[3][2] / 2, laneButtonYs[0], 0);
            drawFrame(buttonImage, laneButtonFrames, 1, 50 - laneButtonFrames[4][2] / 2, laneButtonYs[1], 0);
            drawFrame(buttonImage, laneButtonFrames, 2, 50 - laneButtonFrames[5][2] / 2, laneButtonYs[2], 0);
        } else {
            drawFrame(buttonImage, laneButtonFrames, 3, 50 - laneButtonFrames[3][2] / 2, laneButtonYs[0], 0);
            drawFrame(buttonImage, laneButtonFrames, 4, 50 - laneButtonFrames[4][2] / 2, laneButtonYs[1], 0);
            drawFrame(buttonImage, laneButtonFrames, 5, 50 - laneButtonFrames[5][2] / 2, laneButtonYs[2], 0);
        }
        // The ring grows 25 px per unblocked frame: steps 1, 2 and 3 give 35, 60 and 85. The next
        // step passes 85, so the first pass restarts at 35 and the second pass ends the effect.
        if (!isBlocked() && ringActive) {
            ringStep++;
            ringSize = 10 + 25 * ringStep;
            if (ringSize > 85) {
                if (ringPass == 0) {
                    ringPass = 1;
                    ringStep = 1;
                    ringSize = 10 + 25 * ringStep;
                } else if (ringPass == 1) {
                    ringActive = false;
                    ringStep = 0;
                    ringSize = 0;
                    ringPass = 0;
                }
            }
        }
        if (ringActive && ringSize <= 85) {
            // Offsetting by half the size centres the circle on (ringX, ringY).
            drawCircle(ringX - (ringSize >> 1), ringY - (ringSize >> 1), ringSize, ringSize);
        }
    }

    /**
     * Base of the stage 1 scene: background and overlay image. While play is blocked it returns
     * before the shadow, the bonus actor, the footer and the soft key.
     */
    private static void drawCatchBackdrop() {
        drawStage2Background();
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(bg02_47Image, 120, 48, Graphics.TOP | Graphics.HCENTER);
        if (isBlocked()) {
            return;
        }
        if (!isBlocked()) {
            fillCircle(200, 295, 30, 10, 0);
            // bonusActor animates during the first 30 ticks of every 100.
            if ((catchTicks + 100) % 100 < 30) {
                bonusActor.update(215, 300, 1, true);
            } else {
                bonusActor.reset();
            }
            bonusActor.draw(0, 0);
        } else {
            fillCircle(200, 295, 30, 10, 0);
            bonusActor.reset();
            bonusActor.update(215, 300, 1, false);
            bonusActor.draw(0, 0);
        }
        drawFooter();
        drawRightSoftKey();
    }

    private static void fillCircle(int x, int y, int width, int height, int color) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.fillArc(x, y, width, height, 0, 360);
    }

    /**
     * Turns one lane key press into a catch or a miss. Key codes 16384, 32768, 131072 and 262144
     * pick a lane through the current mode's keyLanes row. 65536 always picks the bonus lane 5.
     */
    private static void processHits() {
        if (isBlocked()) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        if (keyPressed == 16384) {
            targetLane = keyLanes[stageLevel[stageIndex]][0];
            catchKeyPressed = true;
        }
        if (keyPressed == 32768) {
            targetLane = keyLanes[stageLevel[stageIndex]][1];
            catchKeyPressed = true;
        }
        if (keyPressed == 65536) {
            targetLane = 5;
            catchKeyPressed = true;
        }
        if (keyPressed == 131072) {
            targetLane = keyLanes[stageLevel[stageIndex]][2];
            catchKeyPressed = true;
        }
        if (keyPressed == 262144) {
            targetLane = keyLanes[stageLevel[stageIndex]][3];
            catchKeyPressed = true;
        }
        if (catchKeyPressed) {
            // keyPressed is cleared here, so later code in this frame sees no key.
            keyPressed = 0;
            catchKeyPressed = false;
            // A note counts when its y is strictly between 58 and 98 and its lane is the chosen
            // one. Notes move up from y 340, so each note passes through this window once.
            for (int i = 0; i < noteList.size(); i++) {
                int[] item;
                // 点中有效鱼
                if ((item = (int[]) noteList.elementAt(i))[1] < 98 && item[1] > 58 && item[2] == targetLane) {
                    if (item[2] != 5) {
                        catcherPose = 0;
                        lanePoseTimer = 5;
                        poseLane = targetLane;
                    } else {
                        catcherPose = 1;
                        bonusPoseTimer = 5;
                    }
                    caughtCount++;
                    comboCount++;
                    if (comboCount >= 5) {
                        comboActive = true;
                        // From the fifth catch in a row, a note scores ten times its points, and
                        // greatSprite plays above the note's lane, or above the middle for the
                        // bonus.
                        stageScore[stageIndex] += 10 * item[3];
                        if (item[2] != 5) {
                            alertShown = true;
                            alertX = positions[item[2]][0];
                            alertY = positions[item[2]][1] - 14;
                            greatSprite.reset();
                        } else {
                            alertShown = true;
                            alertX = 120;
                            alertY = positions[0][1] - 14;
                            greatSprite.reset();
                        }
                    } else {
                        stageScore[stageIndex] += item[3];
                    }
                    noteList.removeElementAt(i);
                }
            }
            // A miss is counted only when the press caught nothing and no hit pose is still running
            // (lanePoseTimer or bonusPoseTimer is still 0). A miss clears the combo and starts a
            // 2-tick miss pose (-2 counts up to 0).
            if (targetLane != 5 && lanePoseTimer == 0 || targetLane == 5 && bonusPoseTimer == 0) {
                comboCount = 0;
                comboActive = false;
                resetInput(10);
                if (targetLane != 5) {
                    lanePoseTimer = -2;
                    poseLane = targetLane;
                    return;
                }
                bonusPoseTimer = -2;
                poseLane = targetLane;
            }
        }
    }

    /**
     * Draws only the lanes the level uses, matching keyLanes: lanes 0 and 3 on level 0, lanes 0, 2
     * and 3 on level 1, and all four from level 2. Left lanes use animation 19 and right lanes 20.
     */
    private static void drawLanes() {
        drawBonusLane();
        switch (stageLevel[stageIndex]) {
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

    /**
     * Draws the bonus lane's label above the centre, then any catch or miss effect of the bonus
     * lane.
     */
    private static void drawBonusLane() {
        drawFrame(hudDigitImage, hudDigitFrames, 5, 120 - (hudDigitFrames[5][2] >> 1) + 1, positions[0][1] - 14 - (hudDigitFrames[5][3] >> 1), 0);
        // Positive bonusPoseTimer shows the two mirrored catch halves, and negative shows the miss
        // effect. Both step toward 0.
        if (bonusPoseTimer != 0) {
            if (bonusPoseTimer < 0) {
                if (!isBlocked()) {
                    bonusPoseTimer++;
                    bonusLaneSprite.update(121, positions[stageLevel[stageIndex]][1] - 2, 18, true);
                }
            } else if (bonusPoseTimer > 0) {
                drawFrame(images[1], sanmao3Frames, 7, 121 - sanmao3Frames[7][2], positions[stageLevel[stageIndex]][1] - sanmao3Frames[7][3] + 3, 0);
                drawFrame(images[1], sanmao3Frames, 7, 121, positions[stageLevel[stageIndex]][1] - sanmao3Frames[7][3] + 3, DirectGraphics.FLIP_HORIZONTAL);
                if (!isBlocked()) {
                    bonusPoseTimer--;
                    bonusLaneSprite.update(121, positions[stageLevel[stageIndex]][1] - 2, 18, true);
                }
            }
            bonusLaneSprite.draw(0, 0);
        }
    }

    /**
     * Draws one lane actor: the hit frame while its catch pose runs, the miss frame while its miss
     * pose runs, and otherwise its running animation. The lane's key label is drawn above it.
     */
    private static void drawLaneActor(int lane, int hitFrame, int missFrame, int animation) {
        int flip = 0;
        // 右侧两条渔道镜像绘制
        if (lane == 2 || lane == 3) {
            flip = DirectGraphics.FLIP_HORIZONTAL;
        }
        // lanePoseTimer counts a hit pose down from 5 or a miss pose up from -2 for the lane in
        // poseLane. Counters move only on unblocked ticks.
        if (lanePoseTimer > 0 && poseLane == lane) {
            if (!isBlocked()) {
                lanePoseTimer--;
            }
            drawFrame(images[1], sanmao3Frames, hitFrame, positions[lane][0] - (sanmao3Frames[hitFrame][2] >> 1), positions[lane][1] - sanmao3Frames[hitFrame][3], flip);
        } else if (lanePoseTimer < 0 && poseLane == lane) {
            if (!isBlocked()) {
                lanePoseTimer++;
            }
            drawFrame(images[1], sanmao3Frames, missFrame, positions[lane][0] - (sanmao3Frames[missFrame][2] >> 1), positions[lane][1] - sanmao3Frames[missFrame][3], flip);
        } else {
            if (!isBlocked()) {
                actorList[lane].update(positions[lane][0], positions[lane][1], animation, true);
            }
            actorList[lane].draw(0, 0);
        }
        drawFrame(hudDigitImage, hudDigitFrames, laneKeyLabels[stageLevel[stageIndex]][lane], positions[lane][0] - 3, positions[lane][1] - 15, 0);
    }

    /**
     * Same layout as the stage 0 HUD, with catches over the target on timed levels and escaped
     * notes over the limit on level 3.
     */
    private static void drawCatchHud() {
        graphics.setClip(0, 0, 240, 320);
        if (stageLevel[stageIndex] < 3) {
            drawHudNumber(caughtCount, 20, 5, Graphics.TOP | Graphics.RIGHT);
            drawFrame(hudDigitImage, hudDigitFrames, 10, 22, 5, 0);
            drawHudNumber(catchTargets[stageLevel[stageIndex]], 31, 5, Graphics.TOP | Graphics.LEFT);
            // 时间不足时闪烁
            if (roundTimer[stageIndex] < 300 && (roundTimer[stageIndex] + 6) % 6 > 3) {
                drawFrame(timerImage, timerFrames, 0, 120 - timerFrames[0][2], 0, 0);
            } else {
                drawFrame(timerImage, timerFrames, 1, 120 - timerFrames[0][2], 0, 0);
            }
            drawHudNumber(roundTimer[stageIndex] / 10, 120, 5, 0);
        } else {
            drawHudNumber(escapedNotes, 20, 5, Graphics.TOP | Graphics.RIGHT);
            drawFrame(hudDigitImage, hudDigitFrames, 10, 22, 5, 0);
            drawHudNumber(catchTargets[stageLevel[stageIndex]], 31, 5, Graphics.TOP | Graphics.LEFT);
        }
        drawHudNumber(stageScore[stageIndex], 230, 5, Graphics.TOP | Graphics.RIGHT);
    }

    private static void updateNotes() {
        graphics.setClip(0, 0, 240, 320);
        if (catchTicks != 0 && catchTicks % speedStepIntervals[stageLevel[stageIndex]][speedStepIndex] == 0) {
            int roll;
            if ((roll = random.nextInt()) < 0) {
                roll = -roll;
            }
            if (!isBlocked()) {
                // (roll + 4) % 4 - 1 gives a random step from -1 to 2. Only notes already moving
                // pick it up, in the loop below.
                noteSpeedOffset = noteSpeedOffset + (roll + 4) % 4 - 1;
            }
            // Advances to the next speed-step interval but stays on the last entry of the row.
            speedStepIndex = speedStepIndex + 1 > speedStepIntervals[stageLevel[stageIndex]].length - 1 ? speedStepIntervals[stageLevel[stageIndex]].length - 1 : speedStepIndex + 1;
        }
        for (int i = 0; i < noteList.size(); i++) {
            if (!isBlocked()) {
                // Notes move up by their speed. Bonus notes have speed 0 and stay at their row.
                if (((int[]) noteList.elementAt(i))[0] != 0) {
                    ((int[]) noteList.elementAt(i))[1] -= ((int[]) noteList.elementAt(i))[0];
                }
                // Every third tick flips [6], so normal notes alternate between frames 0 and 8.
                if (catchTicks != 0 && catchTicks % 3 == 0) {
                    ((int[]) noteList.elementAt(i))[6] = 1 - ((int[]) noteList.elementAt(i))[6];
                }
            }
            int[] item;
            if ((item = (int[]) noteList.elementAt(i))[2] != 5) {
                if (item[6] == 0) {
                    drawFrame(images[1], sanmao3Frames, 0, positions[item[2]][0] - (sanmao3Frames[0][2] >> 1), item[1] - (sanmao3Frames[0][3] >> 1), 0);
                } else {
                    drawFrame(images[1], sanmao3Frames, 8, positions[item[2]][0] - (sanmao3Frames[8][2] >> 1), item[1] - (sanmao3Frames[8][3] >> 1), 0);
                }
                // A note that rises past y -5 without being caught is removed and counted in
                // escapedNotes. Mode 3 shows that count on the scoreboard.
                if (!isBlocked() && item[1] < -5) {
                    escapedNotes++;
                    noteList.removeElementAt(i);
                }
            } else if (item[2] == 5) {
                // A bonus note lasts its [5] count of 10 unblocked frames and is then removed
                // without counting as an escape.
                if (!isBlocked()) {
                    ((int[]) noteList.elementAt(i))[5]--;
                    if (((int[]) noteList.elementAt(i))[5] <= 0) {
                        noteList.removeElementAt(i);
                    }
                    bonusFishSprite.update(120, item[1] - 8, 16, true);
                }
                bonusFishSprite.draw(0, 0);
            }
            if (catchTicks != 0 && catchTicks % speedStepIntervals[stageLevel[stageIndex]][speedStepIndex] == 0 && !isBlocked() && item[0] != 0) {
                item[0] += noteSpeedOffset;
            }
        }
        if (isBlocked()) {
            return;
        }
        catchTicks++;
        if (catchTicks % nextNoteTick == 0) {
            int[] item;
            if ((item = spawnItem()) != null) {
                noteList.addElement(item);
            }
            nextNoteTick = random.nextInt();
            if (nextNoteTick < 0) {
                nextNoteTick = -nextNoteTick;
            }
            // nextNoteTick holds the absolute tick of the next spawn, not an interval. That is why
            // catchTicks % nextNoteTick first hits 0 exactly at that tick. Next spawn is min +
            // 0..(max-min) ticks ahead, so with min 10 and max 20 it is 10 to 20 ticks later. Each
            // spawnGapRange row needs max >= min, or the modulus is zero or negative.
            nextNoteTick = catchTicks + spawnGapRange[stageLevel[stageIndex]][0] + (nextNoteTick + (spawnGapRange[stageLevel[stageIndex]][1] + 1 - spawnGapRange[stageLevel[stageIndex]][0])) % (spawnGapRange[stageLevel[stageIndex]][1] + 1 - spawnGapRange[stageLevel[stageIndex]][0]);
        }
        // noteSpawnCount changes only when something spawns, so while it is a multiple of the row's
        // period every tick rolls the bonus chance again. A successful bonus spawn bumps
        // noteSpawnCount and ends that run.
        if (noteSpawnCount != 0 && noteSpawnCount % bonusChance[stageLevel[stageIndex]][1] == 0) {
            int roll;
            if ((roll = random.nextInt()) < 0) {
                roll = -roll;
            }
            int[] item;
            if ((roll + 100) % 100 < bonusChance[stageLevel[stageIndex]][0] && (item = spawnBonusItem()) != null) {
                noteList.addElement(item);
            }
        }
    }

    /**
     * New notes start at y 340, below the 320 px screen, with speed noteBaseSpeeds plus the
     * current offset, a random starting frame and the level's points. Every spawn advances
     * noteSpawnCount.
     */
    private static int[] spawnItem() {
        int[] item;
        (item = new int[7])[0] = noteBaseSpeeds[stageLevel[stageIndex]] + noteSpeedOffset;
        item[1] = 340;
        item[4] = 0;
        int roll;
        if ((roll = random.nextInt()) < 0) {
            roll = -roll;
        }
        item[6] = (roll + 2) % 2;
        switch (stageLevel[stageIndex]) {
            case 0:
                // Level 0 uses lanes 0 and 3: a roll of 0 to 50 gives lane 0 and the rest lane 3.
                if ((roll + 100) % 100 <= spawnChance[stageLevel[stageIndex]][0]) {
                    item[2] = 0;
                    break;
                }
                item[2] = 3;
                break;
            case 1:
                // Level 1 uses lanes 0, 2 and 3. A roll up to 50 leaves lane 0 (the second test
                // breaks with [2] still at its initial 0), 51 to 75 gives lane 2, and the rest
                // lane 3.
                if ((roll + 100) % 100 <= spawnChance[stageLevel[stageIndex]][0]) {
                    item[2] = 0;
                    break;
                }
                if ((roll + 100) % 100 <= spawnChance[stageLevel[stageIndex]][1]) {
                    break;
                }
                if ((roll + 100) % 100 <= spawnChance[stageLevel[stageIndex]][2]) {
                    item[2] = 2;
                    break;
                }
                item[2] = 3;
                break;
            case 2:
            case 3:
                // Levels 2 and 3 split the roll at 25, 50 and 75 across lanes 0 to 3.
                if ((roll + 100) % 100 <= spawnChance[stageLevel[stageIndex]][0]) {
                    item[2] = 0;
                    break;
                }
                if ((roll + 100) % 100 <= spawnChance[stageLevel[stageIndex]][1]) {
                    item[2] = 1;
                    break;
                }
                if ((roll + 100) % 100 <= spawnChance[stageLevel[stageIndex]][2]) {
                    item[2] = 2;
                    break;
                }
                item[2] = 3;
                break;
            default:
                break;
        }
        item[3] = noteScores[stageLevel[stageIndex]];
        noteSpawnCount++;
        return item;
    }

    /**
     * A bonus note sits still at y 78 on lane 5 for 10 frames. It counts as a spawn, so it also
     * advances noteSpawnCount.
     */
    private static int[] spawnBonusItem() {
        int[] item;
        (item = new int[7])[0] = 0;
        item[1] = 78;
        item[2] = 5;
        item[3] = bonusValue[stageLevel[stageIndex]];
        item[4] = 0;
        item[5] = 10;
        item[6] = 0;
        noteSpawnCount++;
        return item;
    }

    /**
     * Draws the catcher's shadow and its current pose. While play is blocked nothing is drawn.
     */
    private static void drawCatcher() {
        graphics.setClip(0, 0, 240, 320);
        if (isBlocked()) {
            return;
        }
        if (!isBlocked()) {
            fillCircle(105, 305, 30, 10, 0);
            switch (catcherPose) {
                case -1:
                    catcherSprite.update(120, 310, 0, true);
                    break;
                case 0:
                    catcherSprite.update(120, 310, 2, true);
                    if (catcherSprite.isSequenceDone()) {
                        catcherPose = -1;
                    }
                    break;
                case 1:
                    catcherSprite.update(120, 310, 17, true);
                    if (catcherSprite.isSequenceDone()) {
                        catcherPose = -1;
                    }
                    break;
                default:
                    break;
            }
        }
        catcherSprite.draw(0, 0);
    }

    /**
     * Opening pan of stage 2: the world is drawn shifted left by slideOffset, which falls 8 px a
     * frame, so a start of 260 takes 33 frames to reach 0. scrollX is set only while the
     * background is drawn and reset, so the platforms are not shifted twice.
     */
    private static void drawThrowSlideIn() {
        scrollX = -slideOffset;
        prepareFrame();
        scrollX = 0;
        graphics.drawImage(bgImg2, 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
        if (stageLevel[stageIndex] < 2) {
            drawPlatform(-slideOffset, 0);
            drawPlatform(-slideOffset, 1);
        } else {
            drawPlatform(-slideOffset, 0);
            drawPlatform(-slideOffset, 1);
            drawPlatform(-slideOffset, 2);
        }
        throwerSprite.update(20 - slideOffset, 288, 19, true);
        throwerSprite.draw(0, 0);
        drawThrowHud();
        slideOffset = slideOffset - 8 < 0 ? 0 : slideOffset - 8; // 背景
    }

    private static void prepareFrame() {
        drawStage3Background();
        graphics.setClip(0, 0, 240, 320);
    }

    private static void drawSlots() {
        for (int i = 0; i < 3; i++) {
            if (platforms[i] != null) {
                for (int j = 0; j < platforms[i].children.size(); j++) {
                    int[] groundItem = (int[]) platforms[i].children.elementAt(j);
                    drawFrame(images[2], sanmao2Frames, groundItem[0], groundItem[3] - (sanmao2Frames[groundItem[0]][2] >> 1), groundItem[4] - (sanmao2Frames[groundItem[0]][3] >> 1), 0);
                }
            }
        }
        // While no type is chosen, waitTicks counts unblocked frames, and after more than 10 a
        // roll picks the type. With row {50, 25}, rolls below 50 give type 0, 50 to 75 type 1 and
        // above 75 type 2.
        if (nextItemType < 0) {
            if (!isBlocked()) {
                waitTicks++;
            }
            if (waitTicks > 10) {
                int roll;
                if ((roll = random.nextInt()) < 0) {
                    roll = -roll;
                }
                if ((roll + 100) % 100 < itemTypeChances[stageLevel[stageIndex]][0]) {
                    nextItemType = 0;
                } else if ((roll + 100) % 100 >= itemTypeChances[stageLevel[stageIndex]][0]
                        && (roll + 100) % 100 <= itemTypeChances[stageLevel[stageIndex]][0] + itemTypeChances[stageLevel[stageIndex]][1]) {
                    nextItemType = 1;
                } else if ((roll + 100) % 100 > itemTypeChances[stageLevel[stageIndex]][0] + itemTypeChances[stageLevel[stageIndex]][1]) {
                    nextItemType = 2;
                }
            }
            return;
        }
        // The chosen item waits at the thrower, centred on x 20 and resting on y 288.
        drawFrame(images[2], sanmao2Frames, nextItemType, 20 - (sanmao2Frames[nextItemType][2] >> 1), 288 - sanmao2Frames[nextItemType][3], 0);
    }

    private static void handleThrowInput() {
        if (isBlocked()) {
            return;
        }
        switch (aimPhase) {
            // Confirm is NUM5 or codes 5 and -5. The angle swings between 0 and 90 in steps of 5
            // degrees and the power between 0 and 10 in steps of 1, one step per unblocked frame,
            // reversing at each end.
            case 0:
                if ((keyPressed & 0x10020) != 0) {
                    aimPhase = 1;
                    return;
                }
                break;
            case 1:
                // 角度来回摆动
                if (angleDir == 1) {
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
                    aimPhase = 2;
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
                // keep their last values. nextItemType -1 makes drawSlots pick the next projectile.
                if ((keyPressed & 0x10020) != 0) {
                    // createItem reads angle and powerLevel through computeVelocity, so the values
                    // showing at this press decide the throw.
                    thrownItem = createItem(nextItemType);
                    angleDir = 1;
                    powerDir = 1;
                    itemThrown = true;
                    waitTicks = 0;
                    aimPhase = 0;
                    nextItemType = -1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The gradient is clipped to powerLevel * 10 px, so full power shows 100 px. The angle needle
     * uses frame 29 - angle / 10, from 29 at 0 degrees to 20 at 90.
     */
    private static void drawPowerGauge() {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(bgImg2, 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setClip(103, 300, powerLevel * 100 / 10, 10);
        graphics.drawImage(gradientImg, 103, 300, 0);
        int angleFrame = 29 - angle / 10;
        graphics.setClip(0, 0, 240, 320);
        angleSprite.update(60, 315, angleFrame, false);
        angleSprite.draw(0, 0);
        graphics.setClip(0, 0, 240, 320);
        drawFooter();
        drawRightSoftKey();
    }

    /**
     * Draws the projectile: a still frame while it waits to launch, otherwise the animated
     * projectile using sequence type + 1 when [2] is 1, shifted by the camera.
     */
    private static void drawCurrentObject() {
        if (platformsCleared) {
            return;
        }
        if (thrownItem != null) {
            if (thrownItem[1] == -1) {
                drawFrame(images[2], sanmao2Frames, thrownItem[0], thrownItem[3] - (sanmao2Frames[thrownItem[0]][2] >> 1) + scrollX, thrownItem[4] - (sanmao2Frames[thrownItem[0]][3] >> 1), 0);
                return;
            }
            if (thrownItem[2] == 1) {
                projectileSprite.update(thrownItem[3] + scrollX, thrownItem[4], thrownItem[0] + 1, true);
                projectileSprite.draw(0, 0);
                return;
            }
            drawFrame(images[2], sanmao2Frames, thrownItem[0], thrownItem[3] - (sanmao2Frames[thrownItem[0]][2] >> 1) + scrollX, thrownItem[4] - (sanmao2Frames[thrownItem[0]][3] >> 1), 0);
        }
    }

    /**
     * Launches after more than 10 unblocked frames of waiting, which matches the thrower holding
     * its pose while launchTicks is below 10.
     */
    private static void waitForLaunch() {
        if (!isBlocked()) {
            launchTicks++;
        }
        if (launchTicks > 10) {
            thrownItem[1] = 0;
        }
    }

    /**
     * thrownItem[1] is -1 while waiting to launch, 0 in flight, 1 once landed. [3]/[4] are the
     * centre x/y and [5]/[6] the width/height.
     */
    private static void updateProjectile() {
        if (thrownItem[1] == -1) {
            waitForLaunch();
            if (thrownItem[1] == -1) {
                return;
            }
        }
        if (isBlocked()) {
            projectileSprite.draw(0, 0);
            return;
        }
        flightTime++;
        if (thrownItem[7] != 1) {
            // moveX is the step from the current x to the curve's x. Once the item reaches x 120
            // the camera follows: the first such frame records scrollStartX, and later frames set
            // scrollX to minus the distance flown since, so flightX 200 with a start of 150 gives
            // -50.
            moveX = flightX() - thrownItem[3];
            // 越过屏幕中线后画面跟随
            if (thrownItem[3] + moveX >= 120) {
                if (scrollStartX == 0) {
                    scrollStartX = flightX();
                } else {
                    scrollX = -(flightX() - scrollStartX);
                }
            }
        }
        if (thrownItem[7] == 1) {
            moveY = 20;
        } else {
            moveY = flightY() - thrownItem[4];
        }
        switch (stageLevel[stageIndex]) {
            case 0:
            case 1:
                // Landing is checked before the step is applied, so a landing can shorten moveY
                // and rest the item exactly on the surface.
                checkLanding(0);
                checkLanding(1);
                if (thrownItem[2] == 1) {
                    thrownItem[3] += moveX;
                }
                thrownItem[4] += moveY;
                if (thrownItem[1] == 1) {
                    landItem();
                }
                checkOutOfBounds();
                dirtX1[0] = dirtX1[1] = dirtX2[0] = dirtX2[1] = dirtY1[0] = dirtY1[1] = dirtY2[0] = dirtY2[1] = dirtFlags[0] = dirtFlags[1] = 0;
                return;
            case 2:
            case 3:
                checkLanding(0);
                checkLanding(1);
                checkLanding(2);
                if (thrownItem[2] == 1) {
                    thrownItem[3] += moveX;
                }
                thrownItem[4] += moveY;
                if (thrownItem[1] == 1) {
                    landItem();
                }
                checkOutOfBounds();
                dirtX1[0] = dirtX1[1] = dirtX2[0] = dirtX2[1] = dirtY1[0] = dirtY1[1] = dirtY2[0] = dirtY2[1] = dirtFlags[0] = dirtFlags[1] = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Lands when the item overlaps the platform sideways after this step and its bottom crosses
     * the surface this frame. If a resting item has exactly the target x, the step moves 2 px
     * toward the platform middle. moveY is then set so the bottom meets surfaceY, and [8] records
     * the platform.
     */
    private static void checkLanding(int laneIndex) {
        if (thrownItem[1] != 1 && platforms[laneIndex] != null) {
            try {
                if (thrownItem[2] == 1 && thrownItem[3] + (thrownItem[5] >> 1) + moveX >= platforms[laneIndex].left && thrownItem[3] - (thrownItem[5] >> 1) + moveX <= platforms[laneIndex].rightEdge
                        && thrownItem[4] - (thrownItem[6] >> 1) <= platforms[laneIndex].surfaceY && thrownItem[4] + (thrownItem[6] >> 1) + moveY >= platforms[laneIndex].surfaceY) {
                    for (int i = 0; i < platforms[laneIndex].children.size(); i++) {
                        if (((int[]) platforms[laneIndex].children.elementAt(i))[3] == thrownItem[3] + moveX) {
                            if (thrownItem[3] > platforms[laneIndex].left + (platforms[laneIndex].width >> 1) && thrownItem[3] - (thrownItem[5] >> 1) + moveX > platforms[laneIndex].left) {
                                moveX -= 2;
                            } else if (thrownItem[3] < platforms[laneIndex].left + (platforms[laneIndex].width >> 1) && thrownItem[3] + (thrownItem[5] >> 1) + moveX < platforms[laneIndex].rightEdge) {
                                moveX += 2;
                            }
                        }
                    }
                    moveY = platforms[laneIndex].surfaceY - (thrownItem[6] >> 1) - thrownItem[4];
                    thrownItem[8] = laneIndex;
                    thrownItem[1] = 1;
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("catch 66332");
                return;
            }
        }
    }

    /**
     * An item past x 1200 or below y 320 is lost: it counts in lostThrows, breaks the combo, and
     * the next throw is reset after 10 frames.
     */
    private static void checkOutOfBounds() {
        if (thrownItem == null) {
            return;
        }
        if (thrownItem[3] > 1200 || thrownItem[4] > 320) {
            thrownItem = null;
            lostThrows++;
            comboCount = 0;
            comboActive = false;
            throwFinished = true;
            resetDelay = 10;
        }
    }

    private static void drawPlatform(int offsetX, int index) {
        if (platforms[index] == null) {
            return;
        }
        // a finished platform rises off screen before it is removed
        if (laneRising && risingLane == index) {
            platforms[index].surfaceY -= laneSpeed;
            if (platforms[index].surfaceY < -10) {
                platforms[index] = null;
                laneRising = false;
                risingLane = 0;
                // The last platform leaving ends the stage. Remaining time converts to bonus in
                // whole tenths, e.g. roundTimer 253 gives 25 * 100 = 2500; the truncation happens
                // before the multiply.
                if (platforms[0] == null && platforms[1] == null && platforms[2] == null) {
                    resetThrow();
                    stageScore[stageIndex] += roundTimer[stageIndex] / 10 * 100;
                    platformsCleared = true;
                    return;
                }
                throwFinished = true;
                return;
            }
        }
        graphics.setClip(0, 0, 240, 320);
        // Tiles frame 3 across the platform, pulling the last tile back by its overflow so it ends
        // at rightEdge. With width 80 and tile width 30, tiles start at 0, 30 and 50.
        for (int x = platforms[index].left; x < platforms[index].rightEdge; x += sanmao2Frames[3][2]) {
            int overflow = x + sanmao2Frames[3][2] > platforms[index].rightEdge
                    ? x + sanmao2Frames[3][2] - platforms[index].rightEdge : 0;
            drawFrame(images[2], sanmao2Frames, 3, offsetX + x - overflow + scrollX, platforms[index].surfaceY, 0);
            if (x >= platforms[index].rightEdge) {
                break;
            }
        }
        drawFrame(images[2], sanmao2Frames, 4, offsetX + platforms[index].left + 20 + scrollX,
                platforms[index].surfaceY + sanmao2Frames[3][3], 0);
        drawFrame(images[2], sanmao2Frames, 4, offsetX + platforms[index].rightEdge - 20 - sanmao2Frames[4][2] + scrollX,
                platforms[index].surfaceY + sanmao2Frames[3][3], 0);
        drawFrame(images[2], sanmao2Frames, 5, offsetX + platforms[index].left + scrollX, platforms[index].surfaceY + 5, 0);
        drawFrame(images[2], sanmao2Frames, 6, offsetX + platforms[index].left + (platforms[index].width >> 1)
                - (sanmao2Frames[6][2] >> 1) + scrollX, platforms[index].surfaceY + 7, 0);
        drawFrame(images[2], sanmao2Frames, 5, offsetX + platforms[index].rightEdge - sanmao2Frames[5][2] + scrollX,
                platforms[index].surfaceY + 5, 0);
        // The number of items still needed is drawn at the platform's middle until it reaches 0.
        if (platforms[index].itemsNeeded > 0) {
            drawHudNumber(platforms[index].itemsNeeded,
                    offsetX + platforms[index].left + (platforms[index].width >> 1) + scrollX - 3,
                    platforms[index].surfaceY + 8, 0);
        }
        for (int n = 0; n < platforms[index].children.size(); n++) {
            int[] item = (int[]) platforms[index].children.elementAt(n);
            switch (item[1]) {
                case -1:
                    drawFrame(images[2], sanmao2Frames, item[0],
                            platforms[index].left + item[3] - (sanmao2Frames[item[0]][2] >> 1) + scrollX,
                            platforms[index].surfaceY + item[4] - (sanmao2Frames[item[0]][3] >> 1), 0);
                    break;
                case 1:
                    // item that has just landed: show the landing effect for a few frames
                    drawFrame(images[2], sanmao2Frames, item[0],
                            platforms[index].left + item[3] - (sanmao2Frames[item[0]][2] >> 1) + scrollX,
                            platforms[index].surfaceY + item[4] - (sanmao2Frames[item[0]][3] >> 1), 0);
                    // The landing effect runs for landTimer frames. Then the item becomes resting
                    // (-1); a full platform starts rising, and any other sets throwFinished for
                    // the next throw.
                    if (landTimer > 0) {
                        if (!landingSprite.isSequenceDone()) {
                            landingSprite.update(platforms[index].left + item[3] + scrollX,
                                    platforms[index].surfaceY + item[4] + (sanmao2Frames[item[0]][3] >> 1), 14, true);
                            landingSprite.draw(0, 0);
                        }
                        landTimer--;
                        if (landTimer <= 0) {
                            ((int[]) platforms[index].children.elementAt(n))[1] = -1;
                            landTimer = 0;
                            landingSprite.reset();
                            if (platforms[index].itemsNeeded <= 0) {
                                laneRising = true;
                                risingLane = index;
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

    private static void landItem() {
        // Each landing extends the combo, and from the fifth landing in a row the item scores ten
        // times its points.
        comboCount++;
        if (comboCount >= 5) {
            comboActive = true;
            stageScore[stageIndex] += 10 * itemScores[stageLevel[stageIndex]][thrownItem[0]];
        } else {
            stageScore[stageIndex] += itemScores[stageLevel[stageIndex]][thrownItem[0]];
        }
        landTimer = 5;
        // store the item's position relative to the platform it landed on
        int[] item = thrownItem;
        item[3] = item[3] - platforms[item[8]].left;
        item[4] -= platforms[item[8]].surfaceY;
        platforms[item[8]].children.addElement(item);
        // Only landings a platform still needs count in itemsPlaced. Extra items are kept on the
        // platform but do not count.
        if (platforms[item[8]].itemsNeeded > 0) {
            platforms[item[8]].itemsNeeded--;
            itemsPlaced++;
        } else {
            platforms[item[8]].itemsNeeded = 0;
        }
        thrownItem = null;
    }

    /**
     * Returns to the aiming state: throw flags, timers, angle, power and camera go back to zero,
     * so the next item starts at the thrower.
     */
    private static void resetThrow() {
        itemThrown = false;
        launchTicks = 0;
        throwerSprite.reset();
        swingDone = false;
        aimPhase = 0;
        powerLevel = 0;
        angle = 0;
        scrollStartX = 0;
        scrollX = 0;
        throwFinished = false;
        health = 0;
    }

    /**
     * Item layout: [0] frame index in sanmao2Frames, [1] state, [2] 1, [3] x, [4] y, [5] frame
     * width minus 4, [6] frame height, [7] 0, [8] platform index. The y value is chosen so the
     * sprite's vertical centre is half its height above 267.
     */
    private static int[] createItem(int type) {
        int[] item = new int[9];
        item[0] = type;
        item[1] = -1;
        item[2] = 1;
        item[3] = 20;
        item[4] = 267 - (sanmao2Frames[item[0]][3] >> 1);
        item[5] = sanmao2Frames[item[0]][2] - 4;
        item[6] = sanmao2Frames[item[0]][3];
        item[7] = 0;
        item[8] = 0;
        launchX = item[3];
        launchY = item[4];
        computeVelocity();
        return item;
    }

    /**
     * Before a throw the thrower loops animation 19. After it, sequence 0 is held while
     * launchTicks is below 10, then plays for two unblocked frames and holds again. Nothing is
     * drawn once every platform is cleared or while the stage intro shows.
     */
    private static void drawThrower() {
        if (!platformsCleared && !stageIntroPending[stageIndex]) {
            graphics.setClip(0, 0, 240, 320);
            if (!itemThrown) {
                throwerSprite.update(40, 288, 19, true);
                throwerSprite.draw(0, 0);
                return;
            }
            if (launchTicks < 10) {
                throwerSprite.update(40 + scrollX, 288, 0, false);
                throwerSprite.draw(0, 0);
                return;
            }
            if (waitTicks < 2) {
                if (!swingDone) {
                    if (!isBlocked()) {
                        waitTicks++;
                        if (waitTicks >= 2) {
                            waitTicks = 0;
                            swingDone = true;
                        }
                        throwerSprite.update(40 + scrollX, 288, 0, true);
                    }
                    throwerSprite.draw(0, 0);
                    return;
                }
                throwerSprite.update(40 + scrollX, 288, 0, false);
                throwerSprite.draw(0, 0);
            }
        }
    }

    /**
     * Timed levels show placed items over the target, with the clock; level 3 shows lost throws
     * over the limit. The score goes at the top right.
     */
    private static void drawThrowHud() {
        graphics.setClip(0, 0, 240, 320);
        if (stageLevel[stageIndex] < 3) {
            if (stageLevel[stageIndex] < 2) {
                drawHudNumber(itemsPlaced, 20, 5, Graphics.TOP | Graphics.RIGHT);
                drawFrame(hudDigitImage, hudDigitFrames, 10, 22, 5, 0);
                drawHudNumber(throwTargets[stageLevel[stageIndex]], 31, 5, Graphics.TOP | Graphics.LEFT);
            } else {
                drawHudNumber(itemsPlaced, 20, 5, Graphics.TOP | Graphics.RIGHT);
                drawFrame(hudDigitImage, hudDigitFrames, 10, 22, 5, 0);
                drawHudNumber(throwTargets[stageLevel[stageIndex]], 31, 5, Graphics.TOP | Graphics.LEFT);
            }
            // the clock icon blinks when little time is left
            if (roundTimer[stageIndex] < 300 && (roundTimer[stageIndex] + 6) % 6 > 3) {
                drawFrame(timerImage, timerFrames, 0, 120 - timerFrames[0][2], 0, 0);
            } else {
                drawFrame(timerImage, timerFrames, 1, 120 - timerFrames[0][2], 0, 0);
            }
            drawHudNumber(roundTimer[stageIndex] / 10, 120, 5, 0);
        } else {
            drawHudNumber(lostThrows, 20, 5, Graphics.TOP | Graphics.RIGHT);
            drawFrame(hudDigitImage, hudDigitFrames, 10, 22, 5, 0);
            drawHudNumber(throwTargets[stageLevel[stageIndex]], 31, 5, Graphics.TOP | Graphics.LEFT);
        }
        drawHudNumber(stageScore[stageIndex], 230, 5, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * throwSpeed grows by 7 per power step, e.g. power 3 gives (5 + 3) * 7 = 56. Table values are
     * divided by 1000, so they are scaled by 1000. The horizontal part uses the cosine, so the
     * angle is measured from horizontal. For speed 56 and a table value of 500,
     * velX = 56 * 500 / 1000 / 3 = 9.
     */
    private static void computeVelocity() {
        throwSpeed = (5 + powerLevel) * 7;
        angleSin = sine(angle);
        angleCos = cosine(angle);
        velX = throwSpeed * angleCos / 1000 / 3;
        velY = throwSpeed * angleSin / 1000 / 2;
        flightTime = 0;
    }

    /**
     * Only 0 to 90 degrees are valid; the sine of d is read as the cosine of 90 - d.
     */
    private static int sine(int degrees) {
        return cosTable[90 - degrees];
    }

    private static int cosine(int degrees) {
        return cosTable[degrees];
    }

    /**
     * Straight-line x after flightTime frames: launchX + velX * t.
     */
    private static int flightX() {
        return launchX + velX * flightTime;
    }

    /**
     * y rises velY per frame and falls back 1.5 px per frame squared, with integer rounding: velY
     * 20 at t 3 gives launchY - 60 + 13.
     */
    private static int flightY() {
        return launchY - velY * flightTime + 3 * flightTime * flightTime / 2;
    }

    /**
     * Draws the nine holes. Damage below 2 uses the hole's own frame, higher damage uses frame 8 +
     * damage / 2, so 2 and 3 share frame 9, 4 and 5 share frame 10, and 6 uses frame 11.
     */
    private static void drawTargets() {
        drawStage4Background();
        graphics.setClip(0, 0, 240, 320);
        for (int hole = 0; hole < 9; hole++) {
            if (holeDamage[hole] < 2) {
                drawFrame(caiImg, caiFrames, holeFrameIndex[hole],
                        holeCoords[hole][0] - (caiFrames[holeFrameIndex[hole]][2] >> 1),
                        holeCoords[hole][1] - (caiFrames[holeFrameIndex[hole]][3] >> 1), 0);
            } else {
                drawFrame(caiImg, caiFrames, 8 + holeDamage[hole] / 2,
                        holeCoords[hole][0] - (caiFrames[8 + holeDamage[hole] / 2][2] >> 1),
                        holeCoords[hole][1] - (caiFrames[8 + holeDamage[hole] / 2][3] >> 1), 0);
            }
        }
        // Post-decrement, so effectTimer = 5 shows the message for five frames. The counter keeps
        // falling below zero while idle.
        if (effectTimer-- > 0) {
            drawMessage(bannerIndex);
        }
        drawFooter();
        drawRightSoftKey();
    }

    /**
     * Nothing is checked while the game is halted, so key presses during the intro text or after
     * the stage ends do nothing.
     */
    private static void handleKeyInput() {
        if (isBlocked()) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        // each of the nine keys strikes one hole
        if (!hitPending) {
            // Keys NUM1 to NUM9, as the single bits from mapKeyCode, pick holes 0 to 8 in the same
            // order as holeCoords. Each needs a frame with exactly that one key.
            if (keyPressed == 2) {
                hitPending = true;
                targetHole = 0;
            }
            if (keyPressed == 16384) {
                hitPending = true;
                targetHole = 1;
            }
            if (keyPressed == 8) {
                hitPending = true;
                targetHole = 2;
            }
            if (keyPressed == 32768) {
                hitPending = true;
                targetHole = 3;
            }
            if (keyPressed == 65536) {
                hitPending = true;
                targetHole = 4;
            }
            if (keyPressed == 131072) {
                hitPending = true;
                targetHole = 5;
            }
            if (keyPressed == 128) {
                hitPending = true;
                targetHole = 6;
            }
            if (keyPressed == 262144) {
                hitPending = true;
                targetHole = 7;
            }
            if (keyPressed == 512) {
                hitPending = true;
                targetHole = 8;
            }
        }
        if (hitPending) {
            hitPending = false;
            swinging = true;
            int found = 0;
            // Bonus moles are checked first. Hitting one returns at once, so normal moles at the
            // same hole are not checked on that press.
            for (int n = 0; n < bonusMoles.size(); n++) {
                if (((int[]) bonusMoles.elementAt(n))[0] == targetHole) {
                    hitHole = ((int[]) bonusMoles.elementAt(n))[0];
                    destroyedCount++;
                    comboCount++;
                    // From the fifth consecutive hit, every hit scores ten times its value.
                    // greatSprite is stopped so it restarts at the new hole.
                    if (comboCount >= 5) {
                        comboActive = true;
                        alertShown = true;
                        alertX = holeCoords[targetHole][0];
                        alertY = holeCoords[targetHole][1];
                        greatSprite.reset();
                        stageScore[stageIndex] += 10 * ((int[]) bonusMoles.elementAt(n))[2];
                    } else {
                        stageScore[stageIndex] += ((int[]) bonusMoles.elementAt(n))[2];
                    }
                    ((int[]) bonusMoles.elementAt(n))[3] = 1;
                    effectTimer = 5;
                    if (comboActive) {
                        bannerIndex = 3;
                    } else {
                        bannerIndex = 0;
                    }
                    bonusMoleCount--;
                    bonusMoles.removeElementAt(n);
                    // hitting a bonus mole gives every other mole more time
                    for (int m = 0; m < bonusMoles.size(); m++) {
                        ((int[]) bonusMoles.elementAt(m))[1] += 3;
                    }
                    for (int m = 0; m < activeTargets.size(); m++) {
                        ((int[]) activeTargets.elementAt(m))[1] += 3;
                    }
                    return;
                }
            }
            // Any normal mole at the hole makes the press a hit. Moles of kind 1 score and are
            // removed, and each removal gives the remaining moles three more frames.
            for (int n = 0; n < activeTargets.size(); n++) {
                if (((int[]) activeTargets.elementAt(n))[0] == targetHole) {
                    found = 1;
                    hitHole = ((int[]) activeTargets.elementAt(n))[0];
                    if (((int[]) activeTargets.elementAt(n))[4] == 1) {
                        destroyedCount++;
                        comboCount++;
                        if (comboCount >= 5) {
                            comboActive = true;
                            alertShown = true;
                            alertX = holeCoords[targetHole][0];
                            alertY = holeCoords[targetHole][1];
                            greatSprite.reset();
                            stageScore[stageIndex] += 10 * ((int[]) activeTargets.elementAt(n))[2];
                        } else {
                            stageScore[stageIndex] += ((int[]) activeTargets.elementAt(n))[2];
                        }
                        ((int[]) activeTargets.elementAt(n))[3] = 1;
                        effectTimer = 5;
                        if (comboActive) {
                            bannerIndex = 3;
                        } else {
                            bannerIndex = 0;
                        }
                        activeTargets.removeElementAt(n);
                        for (int m = 0; m < activeTargets.size(); m++) {
                            ((int[]) activeTargets.elementAt(m))[1] += 3;
                        }
                    }
                }
            }
            // a miss breaks the combo and clears the field
            if (found == 0) {
                effectTimer = 5;
                bannerIndex = 2;
                comboCount = 0;
                comboActive = false;
                activeTargets.removeAllElements();
            }
        }
    }

    private static void updateEnemies() {
        graphics.setClip(0, 0, 240, 320);
        // Normal moles animate and lose one frame of life per unblocked frame. Below 0 they
        // escape: the hole's damage rises (capped at 6), an effect starts when damage reaches 2 or
        // 4, and escapedMoles counts it.
        for (int n = 0; n < activeTargets.size(); n++) {
            int[] mole = (int[]) activeTargets.elementAt(n);
            int hole = mole[0];
            if (mole[4] == 1) {
                if (!isBlocked()) {
                    dustSprites[hole].update(holeCoords[hole][0], 5 + holeCoords[hole][1], 8, true);
                    moleSprites[hole].update(holeCoords[hole][0], holeCoords[hole][1], mole[6], true);
                }
                dustSprites[hole].draw(0, 0);
                moleSprites[hole].draw(0, 0);
            }
            if (!isBlocked()) {
                mole[1]--;
                if (mole[1] < 0) {
                    // an escaped mole damages its hole
                    holeDamage[hole] = holeDamage[hole] + 1 > 6 ? 6 : holeDamage[hole] + 1;
                    if (holeDamage[hole] != 0 && holeDamage[hole] < 6 && holeDamage[hole] % 2 == 0) {
                        effectTimers[hole] = 3;
                    }
                    escapedMoles++;
                    activeTargets.removeElementAt(n);
                }
            }
        }
        // Bonus moles follow the same escape rule and also free one bonus slot.
        for (int n = 0; n < bonusMoles.size(); n++) {
            int[] mole = (int[]) bonusMoles.elementAt(n);
            int hole = mole[0];
            if (!isBlocked()) {
                bonusMoleSprites[hole].update(holeCoords[hole][0], holeCoords[hole][1], mole[6], true);
            }
            bonusMoleSprites[hole].draw(0, 0);
            mole[1]--;
            if (mole[1] < 0) {
                holeDamage[hole] = holeDamage[hole] + 1 > 6 ? 6 : holeDamage[hole] + 1;
                if (holeDamage[hole] != 0 && holeDamage[hole] < 6 && holeDamage[hole] % 2 == 0) {
                    effectTimers[hole] = 3;
                }
                bonusMoles.removeElementAt(n);
                escapedMoles++;
                bonusMoleCount--;
            }
        }
        if (isBlocked()) {
            return;
        }
        // emptyFieldTicks counts ticks with an empty field. A new wave starts at every multiple of
        // the level's spawn interval, e.g. interval 10 gives waves at 10, 20 and so on.
        if (activeTargets.size() == 0) {
            emptyFieldTicks++;
        } else {
            emptyFieldTicks = 0;
        }
        if (emptyFieldTicks != 0 && emptyFieldTicks % waveIntervals[stageLevel[stageIndex]] == 0) {
            // holeMarks marks holes taken during the current round: 1 normal, 2 bonus, 3 both. The
            // search skips holes with state 1, so molesPerWave must not exceed 9 or it never
            // ends.
            for (int n = 0; n < molesPerWave[stageLevel[stageIndex]]; n++) {
                int roll;
                if ((roll = random.nextInt()) < 0) {
                    roll = -roll;
                }
                // start at a random hole and take the next one without a mole
                int hole;
                for (hole = (roll + 9) % 9; holeMarks[hole] == 1; hole = hole + 1 >= 9 ? 0 : hole + 1) {}
                int[] mole = createMole(hole, true);
                if (holeMarks[hole] == 2) {
                    holeMarks[hole] = 3;
                } else {
                    holeMarks[hole] = 1;
                }
                if (mole != null) {
                    activeTargets.addElement(mole);
                }
            }
            for (int n = 0; n < holeMarks.length; n++) {
                holeMarks[n] = 0;
            }
        }
        bonusSpawnTimer++;
        // A bonus mole spawns once the timer passes the level's delay and fewer than the allowed
        // number are up. Its hole search skips holes that already hold a bonus mark.
        if (bonusSpawnTimer != 0 && bonusSpawnTimer > bonusMoleRules[stageLevel[stageIndex]][1]
                && bonusMoleCount < bonusMoleRules[stageLevel[stageIndex]][0]) {
            int roll;
            if ((roll = random.nextInt()) < 0) {
                roll = -roll;
            }
            int hole;
            for (hole = (roll + 9) % 9; holeMarks[hole] == 2 || holeMarks[hole] == 3;
                    hole = hole + 1 >= 9 ? 0 : hole + 1) {}
            int[] mole;
            if ((mole = createMole(hole, false)) != null) {
                bonusMoles.addElement(mole);
            }
            if (holeMarks[hole] == 1) {
                holeMarks[hole] = 3;
            } else {
                holeMarks[hole] = 2;
            }
            bonusSpawnTimer = 0;
        }
    }

    private static int[] createMole(int hole, boolean normal) {
        int[] mole = new int[7];
        mole[0] = hole;
        mole[3] = 0;
        // Level 0 example: the early phase lasts while more than 600 - 450 = 150 frames remain.
        // There the range is 5, and (roll + 5) % 5 + 15 gives 15 to 19 frames; after that the life
        // is a fixed 5.
        if (normal) {
            // early in the stage moles stay up for a random time, later for a fixed one
            if (roundTimer[stageIndex] > moleTimeLimits[stageLevel[stageIndex]]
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
            // Normal moles pick animation 2 to 5, and bonus moles 6 or 7.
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
     * After a key press the player shows the swing pose, the hammer plays at the target hole for 6
     * unblocked frames, and the hit effect plays at hitHole if something was struck. Then the
     * swing state resets.
     */
    private static void drawPlayerSwing() {
        graphics.setClip(0, 0, 240, 320);
        if (swinging) {
            if (!isBlocked()) {
                playerSprite.animating = false;
                playerSprite.frameIndex = 0;
                playerSprite.sequenceIndex = 1;
            }
            playerSprite.setPosition(120, 160);
            playerSprite.draw(0, 0);
            if (swingTicks < 6) {
                if (!isBlocked()) {
                    hammerSprite.update(holeCoords[targetHole][0] - 11, holeCoords[targetHole][1] - 34, 1, true);
                }
                hammerSprite.draw(0, 0);
                if (hitHole != -1) {
                    if (!isBlocked()) {
                        bonusActor.update(holeCoords[hitHole][0], holeCoords[hitHole][1], 14, true);
                    }
                    bonusActor.draw(0, 0);
                }
                if (!isBlocked()) {
                    swingTicks++;
                }
                if (swingTicks >= 6) {
                    swingTicks = 0;
                    hitHole = -1;
                    swinging = false;
                    playerSprite.reset();
                }
            }
        } else {
            playerSprite.update(120, 160, 0, false);
            playerSprite.draw(0, 0);
        }
    }

    /**
     * Stage 3 HUD: destroyed over target with the clock on timed levels, escapes over the limit on
     * level 3. A negative score is set to 0 before it is drawn.
     */
    private static void drawDishHud() {
        graphics.setClip(0, 0, 240, 320);
        if (stageLevel[stageIndex] < 3) {
            drawHudNumber(destroyedCount, 20, 5, Graphics.TOP | Graphics.RIGHT);
            drawFrame(hudDigitImage, hudDigitFrames, 10, 22, 5, 0);
            drawHudNumber(destroyTargets[stageLevel[stageIndex]], 31, 5, Graphics.TOP | Graphics.LEFT);
            // Below 300 ticks, the clock icon uses the other frame when roundTimer % 6 is 4 or 5,
            // so it blinks two ticks in six.
            if (roundTimer[stageIndex] < 300 && (roundTimer[stageIndex] + 6) % 6 > 3) {
                drawFrame(timerImage, timerFrames, 0, 120 - timerFrames[0][2], 0, 0);
            } else {
                drawFrame(timerImage, timerFrames, 1, 120 - timerFrames[0][2], 0, 0);
            }
            drawHudNumber(roundTimer[stageIndex] / 10, 120, 5, 0);
        } else {
            drawHudNumber(escapedMoles, 20, 5, Graphics.TOP | Graphics.RIGHT);
            drawFrame(hudDigitImage, hudDigitFrames, 10, 22, 5, 0);
            drawHudNumber(destroyTargets[stageLevel[stageIndex]], 31, 5, Graphics.TOP | Graphics.LEFT);
        }
        if (stageScore[stageIndex] < 0) {
            stageScore[stageIndex] = 0;
        }
        drawHudNumber(stageScore[stageIndex], 230, 5, Graphics.TOP | Graphics.RIGHT);
    }

    // shortcut keys: one finishes the current stage, the other runs the clock out
    private static void handleCheatKeys() {
        // 1024 is KEY_STAR: the timer refills, the goal counter reaches its target, the failure
        // count clears and 500 points are added.
        if (keyPressed == 1024) {
            switch (stageIndex) {
                case 0:
                    roundTimer[stageIndex] = stageTimeLimit[stageLevel[stageIndex]];
                    hitCount = hitTargets[stageLevel[stageIndex]];
                    missedCount = 0;
                    stageScore[stageIndex] += 500;
                    break;
                case 1:
                    roundTimer[stageIndex] = catchTimeLimits[stageLevel[stageIndex]];
                    caughtCount = catchTargets[stageLevel[stageIndex]];
                    escapedNotes = 0;
                    stageScore[stageIndex] += 500;
                    break;
                case 2:
                    roundTimer[stageIndex] = throwTimeLimits[stageLevel[stageIndex]];
                    itemsPlaced = throwTargets[stageLevel[stageIndex]];
                    lostThrows = 0;
                    stageScore[stageIndex] += 500;
                    break;
                case 3:
                    roundTimer[stageIndex] = moleTimeLimits[stageLevel[stageIndex]];
                    destroyedCount = destroyTargets[stageLevel[stageIndex]];
                    escapedMoles = 0;
                    stageScore[stageIndex] += 500;
                    break;
                default:
                    break;
            }
        }
        // 1 is KEY_NUM0: the timer and the goal counter go to 0, so the round ends at the next
        // check without meeting the goal.
        if (keyPressed == 1) {
            switch (stageIndex) {
                case 0:
                    roundTimer[stageIndex] = 0;
                    hitCount = 0;
                    return;
                case 1:
                    roundTimer[stageIndex] = 0;
                    caughtCount = 0;
                    return;
                case 2:
                    roundTimer[stageIndex] = 0;
                    itemsPlaced = 0;
                    return;
                case 3:
                    roundTimer[stageIndex] = 0;
                    destroyedCount = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Halted while the last platform has gone, the quit dialog is open, the goal banner holds play,
     * time is out, or the level's intro text is still showing. Callers still paint while halted, so
     * animations freeze on their current frame instead of vanishing.
     */
    private static final boolean isBlocked() {
        if (!platformsCleared && !quitDialogOpen && goalFreeze <= 0 && roundTimer[stageIndex] > 0
                && !levelIntroPending[stageIndex][stageLevel[stageIndex]]) {
            return false;
        }
        return true;
    }

    /**
     * Draws banner frame index over its background strip just below the HUD; drawTopMessage draws
     * the same at the top of the screen.
     */
    private static void drawMessage(int index) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(bannerBgImage, 0, 22, 0);
        drawFrame(bannerImage, bannerFrames, index, 5, 27, 0);
    }

    private static void drawTopMessage(int index) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(bannerBgImage, 0, 2, 0);
        drawFrame(bannerImage, bannerFrames, index, 5, 7, 0);
    }

	/**
	 * Full-screen intro for the current stage: section 3 with suffix stageIndex + 1, loaded when
	 * the buffer is empty.
	 */
	private static void drawStageIntro() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0xff, 0xff, 0xea);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0x92, 0x77, 0x5a);
		graphics.fillRect(0, 0, 240, barHeight);
		graphics.fillRect(0, 320 - barHeight, 240, barHeight);
		graphics.setColor(0x47, 0x37, 0x23);
		if (bufferChars == null) {
			loadWithSuffixAndLayout("/word.txt", 3, Integer.toString(stageIndex + 1), font, 1, 220, 260);
		}
		drawText(graphics, pageIndex, 10, 30);
		drawPageCounter(120, 315, pageIndex, getPageCount());
		// pageIndex stays within 1 to getPageCount(). Forward keys count only before the last
		// page, and confirm keys only on it.
		if ((keyPressed & 0x4004) != 0) {
			pageIndex = --pageIndex < 1 ? 1 : pageIndex;
		} else if (pageIndex < getPageCount() && (keyPressed & 0x51120) != 0) {
			pageIndex = ++pageIndex > getPageCount() ? getPageCount() : pageIndex;
		} else if (pageIndex >= getPageCount() && (keyPressed & 0x13020) != 0) {
			switch (stageIndex) {
				case 0:
				case 1:
				case 3:
					resetText();
					// Closing the intro turns off this stage's intro flag; stage 2 also clears
					// introFrames.
					stageIntroPending[stageIndex] = false;
					resetInput(3);
				break;
				case 2:
					resetText();
					stageIntroPending[stageIndex] = false;
					introFrames = 0;
					resetInput(3);
				break;
			}
		}
	}

	/**
	 * In-game quit question. Exactly 0x2000 closes it with one frame of input ignored. Up and down
	 * wrap, and confirm on the first answer ends the round and goes through the loading screen to
	 * the result screen.
	 */
	private static void drawQuitDialog() {
		graphics.setColor(0xff, 0xff, 0xea);
		graphics.fillRect(0, 120, 240, 80);
		graphics.setColor(0x92, 0x77, 0x5a);
		graphics.fillRect(0, 120 - barHeight, 240, barHeight);
		graphics.fillRect(0, 200, 240, barHeight);
		graphics.setColor(0);
		graphics.drawString("是否退出本游戏", 120, 132, Graphics.TOP | Graphics.HCENTER);
		if (quitCursor == 0) {
			graphics.setColor(255);
			graphics.drawString("是", 120, 152, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(0);
			graphics.drawString("否", 120, 172, Graphics.TOP | Graphics.HCENTER);
		} else {
			graphics.setColor(0);
			graphics.drawString("是", 120, 152, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(255);
			graphics.drawString("否", 120, 172, Graphics.TOP | Graphics.HCENTER);
		}
		if (keyPressed == 8192) {
			quitDialogOpen = false;
			resetInput(1);
		}
		if ((keyPressed & 0x4004) != 0) {
			quitCursor = quitCursor - 1 < 0 ? 1 : quitCursor - 1;
		}
		if ((keyPressed & 0x40100) != 0) {
			quitCursor = quitCursor + 1 > 1 ? 0 : quitCursor + 1;
		}
		if ((keyPressed & 0x11020) != 0) {
			if (quitCursor == 0) {
				// The result screen runs its own syncSave later, which writes what recordResult
				// sets here.
				syncSave();
				recordResult();
				roundTimer[stageIndex] = 0;
				if (cheatMode) {
					levelPassed[stageIndex][stageLevel[stageIndex]] = true;
				}
				if (stageLevel[stageIndex] == 3) {
					challengeDone = true;
				}
				switch (stageIndex) {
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
				}
				screenState = 19;
				loadStage = 0;
				loadTargetScreen = 24;
				resultPhase = 1;
			} else if (quitCursor == 1) {
				quitDialogOpen = false;
			}
			quitDialogOpen = false;
			quitCursor = 0;
		}
	}

	private void updateStageRound() {
		// While this level's intro is pending, a dialog shows section 3 with suffix (stageIndex +
		// 1) * 10 + level, so stageIndex 0 with level 2 uses "12". It is laid out centred in a
		// panel sized for the level, and nothing else runs that frame.
		if (levelIntroPending[stageIndex][stageLevel[stageIndex]]) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0xff, 0xff, 0xea);
			if (stageLevel[stageIndex] < 3) {
				graphics.fillRect(0, 160 - (dialogHeightSmall >> 1), 240, dialogHeightSmall);
				graphics.setColor(0x92, 0x77, 0x5a);
				graphics.fillRect(0, 160 - (dialogHeightSmall >> 1) - barHeight, 240, barHeight);
				graphics.fillRect(0, 160 + (dialogHeightSmall >> 1), 240, barHeight);
				graphics.setColor(0x47, 0x37, 0x23);
				if (bufferChars == null) {
					loadWithSuffixAndLayout("/word.txt", 3, Integer.toString((stageIndex + 1) * 10 + stageLevel[stageIndex]), font, 4, 220, dialogHeightSmall - 10);
				}
				drawText(graphics, pageIndex, 0, 160 - (font.getHeight() >> 1));
				drawPageCounter(120, 160 + (dialogHeightSmall >> 1), pageIndex, getPageCount());
			} else {
				graphics.fillRect(0, 160 - (dialogHeightLarge >> 1), 240, dialogHeightLarge);
				graphics.setColor(0x92, 0x77, 0x5a);
				graphics.fillRect(0, 160 - (dialogHeightLarge >> 1) - barHeight, 240, barHeight);
				graphics.fillRect(0, 160 + (dialogHeightLarge >> 1), 240, barHeight);
				graphics.setColor(0x47, 0x37, 0x23);
				if (bufferChars == null) {
					loadWithSuffixAndLayout("/word.txt", 3, Integer.toString((stageIndex + 1) * 10 + stageLevel[stageIndex]), font, 4, 220, dialogHeightLarge - 10);
				}
				drawText(graphics, pageIndex, 0, 160 - (dialogHeightLarge >> 1) + 2);
				drawPageCounter(120, 160 + (dialogHeightLarge >> 1), pageIndex, getPageCount());
			}
			// Banner frame 3 is shown at the top while the intro is up.
			drawTopMessage(3);
			introFrames++;
			if ((keyPressed & 0x4004) != 0) {
				pageIndex = --pageIndex < 1 ? 1 : pageIndex;
			} else if (pageIndex < getPageCount() && (keyPressed & 0x51120) != 0) {
				pageIndex = ++pageIndex > getPageCount() ? getPageCount() : pageIndex;
			} else if (pageIndex >= getPageCount() && (keyPressed & 0x13020) != 0) {
				// 提示至少显示5帧后才能关闭
				if (introFrames >= 5) {
					levelIntroPending[stageIndex][stageLevel[stageIndex]] = false;
					introFrames = 0;
					resetText();
				}
			}
			return;
		}
		if (quitDialogOpen) {
			drawQuitDialog();
			return;
		}
		if (!isBlocked() && stageLevel[stageIndex] < 3) {
			roundTimer[stageIndex] = roundTimer[stageIndex] - 1 < 0 ? 0 : roundTimer[stageIndex] - 1;
		}
		// Pause opens on codes 6 and -6 or KEY_POUND, and exactly 0x2000 opens the quit dialog;
		// neither works while play is blocked.
		if (!isBlocked() && (keyPressed & 0x1800) != 0) {
			pauseMenuOpen = true;
		}
		if (!isBlocked() && keyPressed == 8192) {
			quitDialogOpen = true;
			resetInput(1);
		}
		// This fires only while time remains, the level is a normal one (below 3) and goalReached
		// is still false. Setting goalReached makes the banner trigger once per round.
		if (isGoalMet()) {
			goalReached = true;
			goalFreeze = 20;
			goalTimer = 0;
			if (stageLevel[stageIndex] == 2) {
				challengeUnlocked[stageIndex] = true;
			}
		}
		// drawGoalBanner replaces normal play every frame while goalFreeze is positive; the
		// continue prompt sets it back to 0.
		if (goalFreeze > 0) {
			drawGoalBanner();
			return;
		}
		// Forcing the timer to 0 keeps isBlocked true for the whole transition.
		if (isRoundOver()) {
			roundTimer[stageIndex] = 0;
			drawRoundTransition();
		}
	}

	private static boolean isGoalMet() {
		// Each stage index compares its own counter against its own target table, indexed by the
		// level in stageLevel.
		return roundTimer[stageIndex] > 0 && !goalReached && stageLevel[stageIndex] < 3 && ((stageIndex == 0 && hitCount >= hitTargets[stageLevel[stageIndex]]) || (stageIndex == 1 && caughtCount >= catchTargets[stageLevel[stageIndex]]) || (stageIndex == 2 && itemsPlaced >= throwTargets[stageLevel[stageIndex]]) || (stageIndex == 3 && destroyedCount >= destroyTargets[stageLevel[stageIndex]]));
	}

	private static boolean isRoundOver() {
		// Normal levels end when the timer reaches 0, or for stage 2 when platformsCleared is set.
		// The challenge level has no time limit and ends on challengeDone or when its failure count
		// reaches the limit.
		return (stageLevel[stageIndex] < 3 && (roundTimer[stageIndex] == 0 || (stageIndex == 2 && platformsCleared))) || (stageLevel[stageIndex] == 3 && (challengeDone || (stageIndex == 0 && missedCount >= hitTargets[stageLevel[stageIndex]]) || (stageIndex == 1 && escapedNotes >= catchTargets[stageLevel[stageIndex]]) || (stageIndex == 2 && (platformsCleared || lostThrows >= throwTargets[stageLevel[stageIndex]])) || (stageIndex == 3 && escapedMoles >= destroyTargets[stageLevel[stageIndex]])));
	}

	/**
	 * Screen 21: shows the result, and on its 12th frame saves, closes the player and stops the
	 * loop.
	 */
	private static void drawExtras() {
		drawResult();
		if (animTimer++ > 10) {
			animTimer = 0;
			isNewRecord = false;
			syncSave();
			closeMusic();
			stopLoop();
		}
	}

	/**
	 * Result panel: a win or loss line on timed levels, the stage's two counters, the score and
	 * the best score, and the new-record mark when a passed round set a best. The mark plays its
	 * animation for recordAnimFrames frames and then shows the still image.
	 */
	private static void drawResult() {
		drawBackdrop();
		graphics.setClip(0, 0, 240, 320);
		drawFooter();
		graphics.setColor(0);
		if (stageLevel[stageIndex] < 3) {
			if (levelPassed[stageIndex][stageLevel[stageIndex]]) {
				graphics.drawString("胜利", 120, 55, Graphics.TOP | Graphics.HCENTER);
			} else {
				graphics.drawString("失败", 120, 55, Graphics.TOP | Graphics.HCENTER);
			}
		}
		switch (stageIndex) {
			case 0:
				graphics.drawString("开启:", 35, 83, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(hitCount), 205, 83, Graphics.TOP | Graphics.RIGHT);
				graphics.drawString("打碎:", 35, 111, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(missedCount), 205, 111, Graphics.TOP | Graphics.RIGHT);
				graphics.drawString("积分:", 35, 139, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(stageScore[stageIndex]), 205, 139, Graphics.TOP | Graphics.RIGHT);
				graphics.drawString("最高积分:", 35, 167, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(bestScore[stageIndex]), 205, 167, Graphics.TOP | Graphics.RIGHT);
			break;
			case 1:
				graphics.drawString("接住:", 35, 83, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(caughtCount), 205, 83, Graphics.TOP | Graphics.RIGHT);
				graphics.drawString("打碎:", 35, 111, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(escapedNotes), 205, 111, Graphics.TOP | Graphics.RIGHT);
				graphics.drawString("积分:", 35, 139, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(stageScore[stageIndex]), 205, 139, Graphics.TOP | Graphics.RIGHT);
				graphics.drawString("最高积分:", 35, 167, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(bestScore[stageIndex]), 205, 167, Graphics.TOP | Graphics.RIGHT);
			break;
			case 2:
				graphics.drawString("放置成功:", 35, 83, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(itemsPlaced), 205, 83, Graphics.TOP | Graphics.RIGHT);
				graphics.drawString("放置失败:", 35, 111, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(lostThrows), 205, 111, Graphics.TOP | Graphics.RIGHT);
				graphics.drawString("积分:", 35, 139, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(stageScore[stageIndex]), 205, 139, Graphics.TOP | Graphics.RIGHT);
				graphics.drawString("最高积分:", 35, 167, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(bestScore[stageIndex]), 205, 167, Graphics.TOP | Graphics.RIGHT);
			break;
			case 3:
				graphics.drawString("消灭:", 35, 83, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(destroyedCount), 205, 83, Graphics.TOP | Graphics.RIGHT);
				graphics.drawString("飞走:", 35, 111, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(escapedMoles), 205, 111, Graphics.TOP | Graphics.RIGHT);
				graphics.drawString("积分:", 35, 139, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(stageScore[stageIndex]), 205, 139, Graphics.TOP | Graphics.RIGHT);
				graphics.drawString("最高积分:", 35, 167, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(bestScore[stageIndex]), 205, 167, Graphics.TOP | Graphics.RIGHT);
			break;
		}
		if (isNewRecord && levelPassed[stageIndex][stageLevel[stageIndex]]) {
			// 新纪录: 先播放动画, 结束后显示静态图
			if (recordAnimFrames > 0) {
				if (newRecordSprite.sequenceIndex == 1 && !newRecordSprite.isSequenceDone()) {
					newRecordSprite.update(184, 52, 1, true);
				} else {
					newRecordSprite.update(184, 52, 0, true);
				}
				newRecordSprite.draw(0, 0);
				recordAnimFrames--;
			} else {
				graphics.drawImage(newRecordImage, 184, 52, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}

	private static void updateResultButtons() {
		drawResult();
		// From the 12th frame, codes 6 and -6 continue. A pass on level 1 or 2 goes to the unlock
		// message; anything else returns to the stage list for levels 0 to 2 or to the challenge
		// list for level 3.
		if (animTimer++ > 10 && (keyPressed & 0x1000) != 0) {
			animTimer = 0;
			isNewRecord = false;
			if (stageLevel[stageIndex] >= 1 && stageLevel[stageIndex] < 3 && levelPassed[stageIndex][stageLevel[stageIndex]]) {
				syncSave();
				resultPhase = 2;
				// recordResult has already raised bestScore, so this test holds when the round set
				// or matched the best. The four best scores are then summed and passed to
				// MenuScreen.submitScore with 147.
				if (levelPassed[stageIndex][stageLevel[stageIndex]] && stageScore[stageIndex] >= bestScore[stageIndex]) {
					stopMusic();
					goToMenu = true;
					new MenuScreen(Display.getDisplay(GTSMIDlet.instance), GTSMIDlet.engine).submitScore(147, bestScore[0] + bestScore[1] + bestScore[2] + bestScore[3]);
				}
			} else {
				syncSave();
				resultPhase = 0;
				if (getSaveRecordCount() > 0) {
					loadSave();
					for (int stage = 0; stage < highestLevel.length; stage++) {
						highestLevel[stage] = 0;
						if (levelPassed[stage][1] || levelPassed[stage][2]) {
							highestLevel[stage] = 2;
						} else if (levelPassed[stage][0]) {
							highestLevel[stage] = 1;
						}
					}
				}
				if (stageLevel[stageIndex] < 3) {
					screenState = 16;
					if (levelPassed[stageIndex][stageLevel[stageIndex]] && stageScore[stageIndex] >= bestScore[stageIndex]) {
						stopMusic();
						goToMenu = true;
						new MenuScreen(Display.getDisplay(GTSMIDlet.instance), GTSMIDlet.engine).submitScore(147, bestScore[0] + bestScore[1] + bestScore[2] + bestScore[3]);
					}
				} else {
					pageIndex = 1;
					challengeDone = false;
					loadSave();
					for (int stage = 0; stage < challengeUnlocked.length; stage++) {
						challengeUnlocked[stage] = levelPassed[stage][2];
					}
					screenState = 22;
					if (stageScore[stageIndex] >= bestScore[stageIndex]) {
						stopMusic();
						goToMenu = true;
						new MenuScreen(Display.getDisplay(GTSMIDlet.instance), GTSMIDlet.engine).submitScore(147, bestScore[0] + bestScore[1] + bestScore[2] + bestScore[3]);
					}
				}
			}
		}
	}

	/** 达成目标后的横幅; 30帧后询问是否继续挑战高分. */
	private static void drawGoalBanner() {
		graphics.setClip(0, 0, 240, 320);
		goalTimer++;
		graphics.setColor(0xff, 0xff, 0xea);
		// The band opens 4 px per frame to a half-height of 46, reached on frame 12. The message
		// shows on frames 5 to 29 and the continue question from 30, which takes keys only after
		// frame 35.
		int halfHeight = 4 * goalTimer < 46 ? 4 * goalTimer : 46;
		graphics.fillRect(0, 160 - halfHeight, 240, 2 * halfHeight);
		graphics.setColor(0x92, 0x77, 0x5a);
		graphics.fillRect(0, 160 - halfHeight - barHeight, 240, barHeight);
		graphics.fillRect(0, 160 + halfHeight, 240, barHeight);
		if (goalTimer >= 5 && goalTimer < 30) {
			if (stageLevel[stageIndex] == 2) {
				graphics.setColor(0x47, 0x37, 0x23);
				graphics.drawString("恭喜!任务完成了!", 120, 132, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("挑战模式已开启", 120, 160, Graphics.TOP | Graphics.HCENTER);
			} else {
				graphics.setColor(0x47, 0x37, 0x23);
				graphics.drawString("恭喜!任务完成了!", 120, 150, Graphics.TOP | Graphics.HCENTER);
			}
		} else if (goalTimer >= 30) {
			graphics.setColor(0);
			graphics.drawString("是否继续挑战高分?", 120, 115, Graphics.TOP | Graphics.HCENTER);
			if (continueCursor == 0) {
				graphics.setColor(255);
				graphics.drawString("是", 120, 143, Graphics.TOP | Graphics.HCENTER);
				graphics.setColor(0);
				graphics.drawString("否", 120, 171, Graphics.TOP | Graphics.HCENTER);
			} else {
				graphics.setColor(0);
				graphics.drawString("是", 120, 143, Graphics.TOP | Graphics.HCENTER);
				graphics.setColor(255);
				graphics.drawString("否", 120, 171, Graphics.TOP | Graphics.HCENTER);
			}
			if (goalTimer > 35) {
				if ((keyPressed & 0x4004) != 0) {
					continueCursor = continueCursor - 1 < 0 ? 1 : continueCursor - 1;
				}
				if ((keyPressed & 0x40100) != 0) {
					continueCursor = continueCursor + 1 > 1 ? 0 : continueCursor + 1;
				}
				if ((keyPressed & 0x11020) != 0) {
					// Continuing clears goalFreeze, so play resumes, while goalReached stays set
					// so the banner does not return. Declining ends the round in the same way as
					// the quit dialog.
					if (continueCursor == 0) {
						continueCursor = 0;
						goalFreeze = 0;
						goalTimer = 0;
					} else {
						continueCursor = 0;
						goalFreeze = 0;
						goalTimer = 0;
						syncSave();
						recordResult();
						roundTimer[stageIndex] = 0;
						if (cheatMode) {
							levelPassed[stageIndex][stageLevel[stageIndex]] = true;
						}
						if (stageLevel[stageIndex] == 3) {
							challengeDone = true;
						}
						switch (stageIndex) {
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
						}
						screenState = 19;
						loadStage = 0;
						loadTargetScreen = 24;
						resultPhase = 1;
						resetInput(1);
					}
				}
			}
		}
	}

	/**
	 * Shown in resultPhase 2 after passing level 1 or 2. Closing it opens the first page of this
	 * stage's gallery entry with galleryFromGame set, so back from there returns to the game's
	 * lists.
	 */
	private static void drawUnlockMessage() {
		drawBackdrop();
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0xff, 0xff, 0xea);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0x92, 0x77, 0x5a);
		graphics.fillRect(0, 0, 240, barHeight);
		graphics.fillRect(0, 320 - barHeight, 240, barHeight);
		graphics.setColor(0x47, 0x37, 0x23);
		if (stageLevel[stageIndex] < 2) {
			graphics.drawString("任务完成!该游戏出", 120, 28, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("自《三毛流浪记》", 120, 56, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("中的:" + categoryNames[stageIndex] + ",", 120, 84, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("请欣赏漫画", 120, 112, Graphics.TOP | Graphics.HCENTER);
		} else {
			graphics.drawString("任务完成!", 120, 28, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(categoryNames[stageIndex] + "加入", 120, 56, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("游戏收藏栏,您可以", 120, 84, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("通过游戏主菜单的", 120, 112, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("收藏选项随时欣赏", 120, 140, Graphics.TOP | Graphics.HCENTER);
		}
		textTimer++;
		// The message cannot be dismissed until textMinFrames frames have passed.
		if (textTimer > textMinFrames && (keyPressed & 0x11020) != 0) {
			resultPhase = 0;
			textTimer = 0;
			if (stageLevel[stageIndex] == 3) {
				challengeDone = false;
			}
			galleryPage = 0;
			galleryEntry = stageIndex;
			try {
				// The image name is "/" + the stage's char + "1.png". If loading fails,
				// galleryImage keeps its earlier image.
				galleryImage = Image.createImage("/" + galleryLetters[galleryEntry] + (galleryPage + 1) + ".png");
			} catch (IOException e1) {}
			galleryFromGame = true;
			screenState = 18;
		}
	}

	/**
	 * Sets the level's pass flag: timed levels pass when the goal counter reached the target, and
	 * level 3 passes when the failure counter stayed below that same table value. A higher score
	 * becomes the best, and a new record is flagged only on a pass.
	 */
	private static void recordResult() {
		switch (stageIndex) {
			case 0:
				if (stageLevel[stageIndex] < 3) {
					if (hitCount >= hitTargets[stageLevel[stageIndex]]) {
						levelPassed[stageIndex][stageLevel[stageIndex]] = true;
					} else {
						levelPassed[stageIndex][stageLevel[stageIndex]] = false;
					}
				} else {
					if (missedCount < hitTargets[stageLevel[stageIndex]]) {
						levelPassed[stageIndex][stageLevel[stageIndex]] = true;
					} else {
						levelPassed[stageIndex][stageLevel[stageIndex]] = false;
					}
				}

				if (stageScore[stageIndex] > bestScore[stageIndex]) {
					bestScore[stageIndex] = stageScore[stageIndex];
					if (levelPassed[stageIndex][stageLevel[stageIndex]]) {
						isNewRecord = true;
						recordAnimFrames = recordAnimLength;
					}
				}
				// perfectLevels marks a pass with no failures at all.
				if (levelPassed[stageIndex][stageLevel[stageIndex]] && missedCount <= 0) {
					perfectLevels[stageIndex][stageLevel[stageIndex]] = true;
				}
			break;
			case 1:
				if (stageLevel[stageIndex] < 3) {
					if (caughtCount >= catchTargets[stageLevel[stageIndex]]) {
						levelPassed[stageIndex][stageLevel[stageIndex]] = true;
					} else {
						levelPassed[stageIndex][stageLevel[stageIndex]] = false;
					}
				} else {
					if (escapedNotes < catchTargets[stageLevel[stageIndex]]) {
						levelPassed[stageIndex][stageLevel[stageIndex]] = true;
					} else {
						levelPassed[stageIndex][stageLevel[stageIndex]] = false;
					}
				}

				if (stageScore[stageIndex] > bestScore[stageIndex]) {
					bestScore[stageIndex] = stageScore[stageIndex];
					if (levelPassed[stageIndex][stageLevel[stageIndex]]) {
						isNewRecord = true;
						recordAnimFrames = recordAnimLength;
					}
				}
				if (levelPassed[stageIndex][stageLevel[stageIndex]] && escapedNotes <= 0) {
					perfectLevels[stageIndex][stageLevel[stageIndex]] = true;
				}
			break;
			case 2:
				if (stageLevel[stageIndex] < 3) {
					if (itemsPlaced >= throwTargets[stageLevel[stageIndex]]) {
						levelPassed[stageIndex][stageLevel[stageIndex]] = true;
					} else {
						levelPassed[stageIndex][stageLevel[stageIndex]] = false;
					}
				} else {
					if (lostThrows < throwTargets[stageLevel[stageIndex]]) {
						levelPassed[stageIndex][stageLevel[stageIndex]] = true;
					} else {
						levelPassed[stageIndex][stageLevel[stageIndex]] = false;
					}
				}

				if (stageScore[stageIndex] > bestScore[stageIndex]) {
					bestScore[stageIndex] = stageScore[stageIndex];
					if (levelPassed[stageIndex][stageLevel[stageIndex]]) {
						isNewRecord = true;
						recordAnimFrames = recordAnimLength;
					}
				}
				if (levelPassed[stageIndex][stageLevel[stageIndex]] && lostThrows <= 0) {
					perfectLevels[stageIndex][stageLevel[stageIndex]] = true;
				}
			break;
			case 3:
				if (stageLevel[stageIndex] < 3) {
					if (destroyedCount >= destroyTargets[stageLevel[stageIndex]]) {
						levelPassed[stageIndex][stageLevel[stageIndex]] = true;
					} else {
						levelPassed[stageIndex][stageLevel[stageIndex]] = false;
					}
				} else {
					if (escapedMoles < destroyTargets[stageLevel[stageIndex]]) {
						levelPassed[stageIndex][stageLevel[stageIndex]] = true;
					} else {
						levelPassed[stageIndex][stageLevel[stageIndex]] = false;
					}
				}

				// 时间用尽时, 每个为0的标记加500分
				if (roundTimer[stageIndex] <= 0) {
					for (int hole = 0; hole < holeDamage.length; hole++) {
						if (holeDamage[hole] == 0) {
							stageScore[stageIndex] += 500;
						}
					}
				}
				if (stageScore[stageIndex] > bestScore[stageIndex]) {
					bestScore[stageIndex] = stageScore[stageIndex];
					if (levelPassed[stageIndex][stageLevel[stageIndex]]) {
						isNewRecord = true;
						recordAnimFrames = recordAnimLength;
					}
				}
				if (levelPassed[stageIndex][stageLevel[stageIndex]] && escapedMoles <= 0) {
					perfectLevels[stageIndex][stageLevel[stageIndex]] = true;
				}
			break;
		}
	}

	/** 在水平居中的位置绘制结果图集中的一帧. */
	private static void drawCenteredFrame(int frame, int y) {
		drawFrame(roundEndSheet, roundEndFrames, frame, (240 - roundEndFrames[frame][2]) >> 1, y, 0);
	}

	/**
	 * End-of-round band: it opens 3 px per frame up to 20, the result is recorded on the first
	 * frame, frames 5 to 14 show an intermediate label, 15 to 29 the pass or fail label, and at 30
	 * the stage is released and the result screen loads.
	 */
	private static void drawRoundTransition() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0xff, 0xff, 0xea);
		int halfHeight = 3 * animTimer < 20 ? 3 * animTimer : 20;
		graphics.fillRect(0, 160 - halfHeight, 240, 2 * halfHeight);
		graphics.setColor(0x92, 0x77, 0x5a);
		graphics.fillRect(0, 160 - halfHeight - barHeight, 240, barHeight);
		graphics.fillRect(0, 160 + halfHeight, 240, barHeight);
		if (animTimer == 0) {
			recordResult();
		}
		animTimer++;
		if (animTimer < 15) {
			if (animTimer >= 5) {
				if (stageLevel[stageIndex] < 3) {
					// For stage 2 with every platform cleared, frame 1 is shown during this first
					// stretch as well.
					if (stageIndex != 2 || (stageIndex == 2 && !platformsCleared)) {
						drawCenteredFrame(0, 152);
					} else if (stageIndex == 2 && platformsCleared) {
						drawCenteredFrame(1, 152);
						if (animTimer >= 15) {
							animTimer = 30;
						}
					}
				} else if (stageLevel[stageIndex] >= 3) {
					drawCenteredFrame(2, 152);
					if (animTimer >= 15) {
						animTimer = 30;
					}
				}
			}
		} else if (animTimer < 30) {
			if (stageLevel[stageIndex] < 3) {
				if (levelPassed[stageIndex][stageLevel[stageIndex]]) {
					drawCenteredFrame(1, 152);
				} else {
					drawCenteredFrame(2, 152);
				}
			} else if (stageLevel[stageIndex] >= 3) {
				drawCenteredFrame(2, 152);
			}
		} else {
			switch (stageIndex) {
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
			}
			screenState = 19;
			loadStage = 0;
			loadTargetScreen = 24;
			resultPhase = 1;
			animTimer = 0;
		}
	}

	/**
	 * Draws a non-negative number as 8-px-wide glyphs from hudDigitFrames, and negatives are
	 * shown as 0. For 305 the loop stops at divisor 1000, leaving 3 digits, a 24 px width and a
	 * divisor of 100. The anchor bits follow Graphics: RIGHT shifts left by the full width,
	 * HCENTER by half, and BOTTOM raises the digits 10 px.
	 */
	private static void drawHudNumber(int number, int x, int y, int anchor) {
		int divisor;
		int digitCount;
		if(number < 0)
			number = 0;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth();
		int clipH = graphics.getClipHeight();
		digitCount = 1;
		int numberWidth = 8;
		
		for(divisor = 10; number / divisor > 0; divisor = 10 * divisor){
			numberWidth += 8;
			digitCount++;
		}
		divisor = divisor / 10;
		if((anchor & Graphics.RIGHT) != 0)
			x -= numberWidth;
		if((anchor & Graphics.HCENTER) != 0)
			x -= numberWidth >> 1;

		if((anchor & Graphics.BOTTOM) != 0)
			y = y - 10;

		for(int i = 0; i < digitCount; i++){
			drawFrame(hudDigitImage, hudDigitFrames, number / divisor, x + i * 8, y, 0);
			number -= number / divisor * divisor;
			divisor /= 10;
		}
		graphics.setClip(clipX, clipY, clipW, clipH);
	}

	
	private static void drawLeftSoftKey(){
		drawFrame(yesNoImage, yesNoFrames, 0, 0, 320 - yesNoFrames[0][3], 0);
	}
	
	private static void drawRightSoftKey(){
		drawFrame(yesNoImage, yesNoFrames, 1, 240 - yesNoFrames[1][2], 320 - yesNoFrames[1][3], 0);        	
	}
	
	private static void drawFooter() {
		graphics.drawImage(backButtonImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Outer border, inner border inset 1 px, background inset 2 px, then a fill of barWidth *
	 * value / maxValue - 3 px, so a full bar matches the background width. maxValue must not be 0.
	 */
	private static void drawBar(Graphics g, int barX, int barY, int borderColor, int innerBorderColor, int fillColor, int backColor, int value, int maxValue, int barWidth, int barHeight)
	{
		if(value > maxValue)
			value = maxValue;
		g.setClip(0, 0, 240, 320);
		g.setColor(borderColor);
		g.drawRect(barX, barY, barWidth, barHeight);
		g.setColor(innerBorderColor);
		g.drawRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2);
		g.setColor(backColor);
		g.fillRect(barX + 2, barY + 2, barWidth - 3, barHeight - 3);
		g.setColor(fillColor);
		g.fillRect(barX + 2, barY + 2, (barWidth * value) / maxValue - 3, barHeight - 3);
	}

	private static void handlePageKeys(){
		// The first mask holds KEY_NUM2 and the up code, and it steps back without going below 1.
		// The second mask holds NUM8, NUM5 and codes 2, 5 and 6, and it steps forward without
		// going past getPageCount().
		if((keyPressed & 0x4004) != 0){
			--pageIndex;
			pageIndex = pageIndex >= 1 ? pageIndex : 1;
		} else if((keyPressed & 0x51120) != 0){
			++pageIndex;
			pageIndex = pageIndex <= getPageCount() ? pageIndex : getPageCount();
		}
	}

	private static void fillScreen(int color){
		graphics.setColor(color);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
	}

	private static void stopLoop() {
		paintBlocked = true;
		loopRunning = false;
	}

	/**
	 * Paces frames at no less than 100 ms by busy-yielding. The loop runs until stopLoop clears
	 * loopRunning, then the MIDlet is destroyed.
	 */
	public final void run(){
		Thread.yield();
		beginLoop();
		while(loopRunning){
			long frameStart = System.currentTimeMillis();   			
			// inputDelayFrames counts down once per frame, and keyPressed ignores input while it is
			// above 0.
			if(inputDelayFrames > 0){
				--inputDelayFrames;
			}
			repaintCanvas();
			// A slow frame is not made up: the next frame starts as soon as this one ends.
			while (System.currentTimeMillis() - frameStart < 100L)
				Thread.yield();

			frameDelay = System.currentTimeMillis() - frameStart;   			
		}
		GTSMIDlet.instance.destroyApp(true);
	}

	/**
	 * Called once from run before the loop, so the first frame of the loop is the first one drawn.
	 */
	private static void beginLoop() {
		paintBlocked = false;
	}

	/**
	 * Makes this canvas the current display and starts the loop thread on run.
	 */
	public GameCanvas() {
		Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
		
		new Thread(this).start();
	}

	/**
	 * Restores this canvas as the current display when requestRedisplay asked for it, then
	 * schedules a repaint.
	 */
	public final void refreshCanvas(){
		if(paused){
			paused = false;
			Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
		}
		repaint();
	}

	/**
	 * Sets no current Displayable, hiding this canvas.
	 */
	public static void hideCanvas() {
		Display.getDisplay(GTSMIDlet.instance).setCurrent(null);
	}
	
	public static void requestRedisplay() {
		paused = true;
	}

	/**
	 * On losing the screen, input is cleared and music stopped. Unless goToMenu is set, the game
	 * screen opens its pause menu, and the screen switches to the return prompt, remembering the
	 * previous screen only once.
	 */
	public final void hideNotify(){
    	resetInput(1);
    	stopMusic();
    	if(goToMenu){
    		return;
    	}
    	if(screenState == 12 && pauseMenuOpen == false)
    	{
    		pauseMenuOpen = true;
    		mainMenuIndex = 1;
        	resetInput(1);
    	}
    	if(screenState != 23){
	    	lastScreen = screenState;
			screenState = 23;
    	}
	}

	/**
	 * Nothing happens on return; the return prompt restores the screen when the player answers it.
	 */
	public final void showNotify(){}

	/**
	 * serviceRepaints waits for paint to finish, so each pass of the loop draws one whole frame
	 * before the pacing wait.
	 */
	private void repaintCanvas(){
		repaint();
		serviceRepaints();
	}
	 
	// Maps a device key code to the game's key bit mask.
	private static final int mapKeyCode(int keyCode) {
		int value = 0;
		
		switch (keyCode) {
			// Each game key is one bit, so masks can group keys. Codes 1 to 7 and -1 to -7 give
			// the same results, and unknown codes give 0.
			case -7: case 7: value = 8192; break;
			case -6: case 6: value = 4096; break;
			case -5: case 5: value = 32; break;
			case -4: case 4: value = 64; break;
			case -3: case 3: value = 16; break;
			case -2: case 2: value = 256; break;
			case -1: case 1: value = 4; break;
			case KEY_POUND: value = 2048; break;
			case KEY_STAR: value = 1024; break;
			case KEY_NUM0: value = 1; break;
			case KEY_NUM1: value = 2; break;
			case KEY_NUM2: value = 16384; break;
			case KEY_NUM3: value = 8; break;
			case KEY_NUM4: value = 32768; break;
			case KEY_NUM5: value = 65536; break;
			case KEY_NUM6: value = 131072; break;
			case KEY_NUM7: value = 128; break;
			case KEY_NUM8: value = 262144; break;
			case KEY_NUM9: value = 512; break;
			
			default: ;
		}
		return value;
	}

	/**
	 * A press replaces currentKeys, so only the latest key is held. Presses during the input delay
	 * are dropped.
	 */
	public final void keyPressed(final int keyCode){
		if(inputDelayFrames > 0)
			return;

		currentKeys = mapKeyCode(keyCode);
	}

	public final void keyReleased(final int keyCode){
		sameKeysHeld = false;

		int mappedKey = mapKeyCode(keyCode);

		// A key the game has already consumed is dropped from currentKeys. Otherwise the release is
		// remembered, so a press and release inside one frame is still seen.
		if((keyHeld & mappedKey) != 0){
			currentKeys &= ~mappedKey;
		} else {
			releasedKeys |= mappedKey;
		}
	}
	
	/**
	 * Clears every key state and starts the input delay, so the press that changed screens is not
	 * seen again.
	 */
	private static void resetInput(final int delayFrames) 
	{ 
	    inputDelayFrames = delayFrames; 
	    keyHeld = 0; 
	    keyPressed = 0; 
	    currentKeys = 0; 
	} 

	/**
	 * Shows one source rectangle of image at (dstX, dstY). It clips to the destination and draws
	 * the whole image offset by the source origin. Transform is 0, 90, 180 or 270,
	 * plus DirectGraphics flip bits.
	 */
	public static final void drawRegion(Image image, int srcX, int srcY, int width, int height, int dstX, int dstY, int transform){
		if(transform == 90 || transform == 180 || transform == 270){
			int quarterTurns = transform / 90;
			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();

			// Rotate the source rectangle by 90 degrees per step.
			while(quarterTurns-- > 0){
				int temp = srcY;
				// One quarter turn: for a 100 by 50 image, source (10, 5, 20, 10) becomes (5, 70,
				// 10, 20) in a 50 by 100 image.
				srcY = imageWidth - (srcX + width);
				srcX = temp;
				temp = height;
				height = width;
				width = temp;
				temp = imageWidth;
				imageWidth = imageHeight;
				imageHeight = temp;
			}
		}

		// Each flip mirrors the source rectangle on its axis.
		if((transform & DirectGraphics.FLIP_VERTICAL) != 0){
			srcY = image.getHeight() - srcY - height;
		}

		if((transform & DirectGraphics.FLIP_HORIZONTAL) != 0){
			srcX = image.getWidth() - srcX - width;
		}

		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();

		// The caller's clip is replaced, not intersected, and restored afterwards.
		graphics.setClip(dstX, dstY, width, height);

		if(transform != 0){
			directGraphics.drawImage(image, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT, transform);
		}else{
			graphics.drawImage(image, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Returns null when the resource cannot be loaded, after printing its name.
	 */
	private static Image loadImage(final String imageName){
		Image image = null;

		try{
			image = Image.createImage(new StringBuffer().append("/").append(imageName).append(".png").toString());
		} catch(Exception ex) {
			System.out.println("GTS_createImage:" + imageName + ".png == null");
		}

		return image;
	}

	/**
	 * Reads "/N.sid": a signed count byte, then for each shape one skipped byte and four
	 * little-endian shorts. A failure is swallowed, returning null if it happened before the array
	 * was made and a partly filled array after.
	 */
	private static final short[][] loadShapes(int shapeIndex){
		DataInputStream dataInputStream = null;
		short[][] shapeData = null;
		int shapeCount;
		
		try{
			dataInputStream = new DataInputStream("a".getClass().getResourceAsStream(new StringBuffer().append("/").append(new Integer(shapeIndex).toString()).append(".sid").toString()));
			shapeCount = dataInputStream.readByte();
			shapeData = new short[shapeCount][4];
			
			for(int i = 0; i < shapeCount; ++i){
				dataInputStream.readByte();
				
		        for(int j = 0; j < 4; ++j){
		        	shapeData[i][j] = readShort(dataInputStream);
		        }
			}
		
			dataInputStream.close();
		} catch(Exception ex) { }
		
		return shapeData;
	}

	private static void drawFrame(Image image, short[][] shapes, int frameIndex, int x, int y, int transform){
		drawRegion(image, shapes[frameIndex][0], shapes[frameIndex][1], shapes[frameIndex][2], shapes[frameIndex][3], x, y, transform);
	}

	private static void setMapping(int idValue, int mapIndex){
		idMap[mapIndex] = idValue;
	}

	/**
	 * Linear search. An unknown id throws IndexOutOfBoundsException, which loadSprite's catch
	 * turns into a sprite without frame data.
	 */
	private static final int findMapping(int idValue){
		for(int i = 0; i < idMap.length; i++){
			if(idMap[i] == idValue)
				return i;
		}
		
		throw new IndexOutOfBoundsException();
	}

	/**
	 * hash * 33 plus each character: "ab" gives 97 * 33 + 98 = 3299.
	 */
	private static int hashString(String str){
		int hash = 0;

		for(int i = 0; i < str.length(); ++i){
			hash = (hash << 5) + hash + (str.charAt(i) & 0xffff);
		}

		return hash;
	}

	/**
	 * Reads "/name.sfb": after 9 skipped bytes come an origin and two skipped shorts, a key table
	 * of byte id to int image id, shape rectangles, part lists and sequences, all little-endian.
	 * Each part keeps six bytes, with its image id turned into an images index through idMap, and
	 * sequence x and y are made relative to the origin. On any error the sprite comes back without
	 * frame data.
	 */
	private static AnimationPlayer loadSprite(String resourceName, int totalColors, int curveAmount) {
		AnimationPlayer sprite = new AnimationPlayer();
		
		try {
			DataInputStream dataInputStream = new DataInputStream("a".getClass().getResourceAsStream(new StringBuffer().append("/").append(resourceName).append(".sfb").toString()));
			dataInputStream.skip(9L);
			short originX = readShort(dataInputStream);
			short originY = readShort(dataInputStream);
			readShort(dataInputStream);
			readShort(dataInputStream);

			short keyCount = readShort(dataInputStream);
			int[][] keyIds = new int[keyCount][2];
			
			for(int i = 0; i < keyCount; i++){
				keyIds[i][0] = dataInputStream.readByte();
				keyIds[i][1] = readInt(dataInputStream);
			}

			short shapeCount = readShort(dataInputStream);
			short[][] shapes = new short[shapeCount][4];
			
			for(int i = 0; i < shapeCount; i++){
				for(int j = 0; j < 4; j++){
					shapes[i][j] = readShort(dataInputStream);
				}
			}

			short partListCount = readShort(dataInputStream);
			byte[][] partLists = new byte[partListCount][];
			short[][] partHeaders = new short[partListCount][3];
			
			for(int i = 0; i < partListCount; i++) {
				short partCount = readShort(dataInputStream);
				short frameWidth = readShort(dataInputStream);
				short frameHeight = readShort(dataInputStream);
				byte[] parts = new byte[partCount * 6];

				for(int j = 0; j < partCount; ++j){
					parts[j * 6 + 0] = dataInputStream.readByte();
					byte key = dataInputStream.readByte();
					
					for(int k = 0; k < keyCount; k++){
						if(keyIds[k][0] == key){
							parts[j * 6 + 1] = (byte) findMapping(keyIds[k][1]);
						}
					}
					parts[j * 6 + 2] = (byte) readShort(dataInputStream);
					parts[j * 6 + 3] = (byte) (readShort(dataInputStream) & 3);
					parts[j * 6 + 4] = (byte) readShort(dataInputStream);
					parts[j * 6 + 5] = (byte) readShort(dataInputStream);
				}

				partLists[i] = parts;
				partHeaders[i][0] = partCount;
				partHeaders[i][1] = frameWidth;
				partHeaders[i][2] = frameHeight;
			}

			short sequenceCount = readShort(dataInputStream);
			short[][] sequenceFrames = new short[sequenceCount][];
			short[][] sequenceInfo = new short[sequenceCount][2];
			
			for(int i = 0; i < sequenceCount; ++i){
				short frameCount = readShort(dataInputStream);
				short flip = (short) (readShort(dataInputStream) & 3);
				short[] seqCoordinates = new short[frameCount * 5];
				
				for(int j = 0; j < frameCount; ++j){
					seqCoordinates[j * 5 + 0] = (short) (readShort(dataInputStream) - originX);
					seqCoordinates[j * 5 + 1] = (short) (readShort(dataInputStream) - originY);
					seqCoordinates[j * 5 + 2] = readShort(dataInputStream);
					seqCoordinates[j * 5 + 3] = (short) (readShort(dataInputStream) & 3);
					seqCoordinates[j * 5 + 4] = readShort(dataInputStream);
				}

				sequenceFrames[i] = seqCoordinates;
				sequenceInfo[i][0] = frameCount;
				sequenceInfo[i][1] = flip;
			}

			dataInputStream.close();
			sprite.setFrameData(sequenceFrames, sequenceInfo, partLists, partHeaders, shapes);
			System.gc();
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("create sprite error. name=:").append(resourceName).toString());
			ex.printStackTrace();
		}
		return sprite;
	}

	// Reads a little-endian short.
	private static short readShort(DataInputStream dataInputStream) throws IOException{
		int byte1 = dataInputStream.read();
		int byte2 = dataInputStream.read();
		
		if ((byte1 | byte2) < 0) {
			throw new EOFException();
		}
		return (short) ((byte2 << 8) + (byte1 << 0));
	}

	// Reads a little-endian int.
	private static int readInt(DataInputStream dataInputStream) throws IOException {
		int byte1 = dataInputStream.read();
		int byte2 = dataInputStream.read();
		int byte3 = dataInputStream.read();
		int byte4 = dataInputStream.read();
		if ((byte1 | byte2 | byte3 | byte4) < 0){
			throw new EOFException();
		}
		return (byte4 << 24) + (byte3 << 16) + (byte2 << 8) + (byte1 << 0);
	}

	/**
	 * Line spacing is the font height plus 6. wrap 0 wraps by character width; any other value
	 * wraps at spaces.
	 */
	private static void setLineMetrics(int requestedHeight, int wrap){
		lineHeight = requestedHeight + 6;
		wrapMode = wrap;
	}
	
	/**
	 * Forgets the current text, so the next screen that needs text loads it again. scrollOffset -1
	 * restarts vertical scrolling, and the marquee returns to the middle.
	 */
	private static void resetText() {
		bufferLength = 0;
		bufferChars = null;
		lineStarts = null;
		breakLines = null;
		scrollOffset = -1;
		textPageCount = 0;		
		marqueeX = textBoxWidth >> 1;
		pageIndex = 1;
	}

	/**
	 * Pages found by the last layout.
	 */
	private static int getPageCount() {
		return textPageCount;
	}	
	
	/**
	 * page and the line numbers in breakLines are 1-based; lineStarts and lineEnds hold 0-based
	 * character positions. endLine ends up as the last line number of the page. Each colored range
	 * runs from spanStarts[i] to spanEnds[i] inclusive in the color spanColors[i], and the ranges
	 * are read in ascending order.
	 */
	private static void drawText(Graphics g, int page, int itemX, int itemY) {
		int posX = itemX;
		int posY = itemY;
		int startLine = 0;
		int endChar = 0;
		int startChar = 0;
		int endLine = 0;
		int lineLength = 0;

		char[] chars = bufferChars;
		startLine = breakLines[page - 1];
		endLine = page < textPageCount ? breakLines[page] - 1 : totalLines;

		Font font = g.getFont();

		switch (alignMode) {
		case 4:
			// Centered lines with colored ranges
			do {
				
				startChar = lineStarts[startLine - 1];
				endChar = lineEnds[startLine - 1];
				lineLength = endChar - startChar;
				if (lineLength != 0) {
					// Each line is centred in the box: x = itemX + (box width - line width) / 2.
					posX = itemX + (textBoxWidth - font.charsWidth(chars, startChar, lineLength)) / 2;
				}
				boolean lineDrawn = false;
				
				for (int i = 0; i < spanCount; i++) {
					if ((spanStarts[i] >= startChar && spanStarts[i] <= endChar)) {
						int preStartChar;
						// The plain text before this span starts just after the previous span if
						// that span touched this line, and otherwise at the line start.
						preStartChar = 
							i - 1 >= 0 ? 
									(spanStarts[i - 1] >= startChar && spanStarts[i - 1] <= endChar || spanEnds[i - 1] >= startChar && spanEnds[i - 1] < endChar ? spanEnds[i - 1] + 1 : startChar) : startChar;

						int preWidth = 0;
						if(preStartChar != startChar){
							preWidth = g.getFont().stringWidth(new String(chars, startChar, preStartChar - startChar));
						}
						g.drawChars(chars, preStartChar, spanStarts[i] - preStartChar, posX + preWidth, posY, Graphics.TOP | Graphics.LEFT);

						int tmpColor = g.getColor();
						int spanX;
						if(preStartChar != startChar){
							spanX = g.getFont().stringWidth(new String(chars, startChar, spanStarts[i] - startChar));
						} 
						else
						{
							spanX = g.getFont().stringWidth(new String(chars, preStartChar, spanStarts[i] - preStartChar));
						}
						g.setColor(spanColors[i]);
						int tempEndChar = spanEnds[i] < endChar? (spanEnds[i] + 1) : endChar;
						g.drawChars(chars, spanStarts[i], tempEndChar - spanStarts[i], posX + spanX, posY, Graphics.TOP | Graphics.LEFT);
						g.setColor(tmpColor);
						if(spanEnds[i] < endChar && 
								((i + 1 < spanCount && spanStarts[i + 1] > endChar) || (i + 1 >= spanCount))
						) {
							spanX += g.getFont().stringWidth(new String(chars, spanStarts[i], tempEndChar - spanStarts[i]));
							g.drawChars(chars, spanEnds[i] + 1,  endChar - (spanEnds[i] + 1), posX + spanX, posY, Graphics.TOP | Graphics.LEFT);
						}
						lineDrawn = true;
					} 
					else if(spanStarts[i] < startChar && spanEnds[i] >= startChar){
						// A span that began on an earlier line is drawn from this line's start in
						// its colour.
						int preStartChar = startChar;
						int tempEndChar = spanEnds[i] + 1;
						int tmpColor = g.getColor();
						if(spanEnds[i]>=endChar){
							tempEndChar = endChar;
						}
						g.setColor(spanColors[i]);
						g.drawChars(chars, preStartChar, tempEndChar - preStartChar, posX, posY, Graphics.TOP | Graphics.LEFT);
						g.setColor(tmpColor);
						if(spanEnds[i] < endChar && 
								((i + 1 < spanCount && spanStarts[i + 1] > endChar) || (i + 1 >= spanCount))
						) {
							int spanX = g.getFont().stringWidth(new String(chars, preStartChar, tempEndChar - preStartChar));
							g.drawChars(chars, spanEnds[i] + 1, endChar - spanEnds[i] - 1, posX + spanX, posY, Graphics.TOP | Graphics.LEFT);
						}
						lineDrawn = true;
					} else if(spanEnds[i] > endChar){
						// Spans are stored in ascending order, so one lying past this line ends
						// the scan.
						break;
					}
				}
				// Lines that no span touches are drawn plainly in the current colour.
				if(lineDrawn == false){
					lineLength = endChar - startChar;
					if (lineLength != 0) {
						g.drawChars(chars, startChar, lineLength, posX, posY, Graphics.TOP | Graphics.LEFT);
					}
				}
				posY += lineHeight;
				startLine += 1;
			} while (startLine <= endLine);
			break;
		case 8:
			// Vertical scrolling text
			startLine = breakLines[0];
			endLine = totalLines;
			// The first line starts one line height above the box's lower edge and rises 1 px per
			// frame.
			int drawRange = posY + textBoxHeight;
			// Scrolls up 1 px per frame. Once the scroll passes textHeight + textBoxHeight, it
			// restarts with the first line in the bottom line of the box.
			if (scrollOffset < 0 || scrollOffset > textHeight + textBoxHeight){
				scrollOffset = lineHeight;
			}
			else{
				scrollOffset++;
			}
			posY = drawRange - scrollOffset;
			g.setClip(itemX, itemY, textBoxWidth, textBoxHeight);

			do {
				startChar = lineStarts[startLine - 1];
				endChar = lineEnds[startLine - 1];
				lineLength = endChar - startChar;				
				if (lineLength != 0 && posY > itemY - lineHeight && posY < drawRange) {
					g.drawChars(chars, startChar, lineLength, posX, posY, Graphics.TOP | Graphics.LEFT);
				}				
				posY += lineHeight;
				startLine += 1;
			} while (startLine <= endLine);
			break;
		case 16:
			// Horizontal marquee
	        g.setClip(itemX, itemY, textBoxWidth, textBoxHeight);
	        // Moves 2 px left per frame and restarts at the middle once the text has moved more
	        // than marqueeWidth px past the left edge.
	        if (-marqueeX > marqueeWidth)
	        {
	            marqueeX = textBoxWidth >> 1;
	        }
	        else
	        {
	            marqueeX -= 2;
	        }
	        // The marquee draws the whole buffer as one line.
	        g.drawChars(chars, 0, chars.length, posX + marqueeX, posY, Graphics.TOP | Graphics.LEFT);	       
			break;
		default:
			do {
				startChar = lineStarts[startLine - 1];
				endChar = lineEnds[startLine - 1];
				boolean lineDrawn = false;
				
				for (int i = 0; i < spanCount; i++) {
					if ((spanStarts[i] >= startChar && spanStarts[i] <= endChar)) {
						int preStartChar;
						preStartChar = 
							i - 1 >= 0 ? 
									(spanStarts[i - 1] >= startChar && spanStarts[i - 1] <= endChar || spanEnds[i - 1] >= startChar && spanEnds[i - 1] < endChar ? spanEnds[i - 1] + 1 : startChar) : startChar;

						int preWidth = 0;
						if(preStartChar != startChar){
							preWidth = g.getFont().stringWidth(new String(chars, startChar, preStartChar - startChar));
						}
						g.drawChars(chars, preStartChar, spanStarts[i] - preStartChar, posX + preWidth, posY, Graphics.TOP | Graphics.LEFT);

						int tmpColor = g.getColor();
						int spanX;
						if(preStartChar != startChar){
							spanX = g.getFont().stringWidth(new String(chars, startChar, spanStarts[i] - startChar));
						} 
						else
						{
							spanX = g.getFont().stringWidth(new String(chars, preStartChar, spanStarts[i] - preStartChar));
						}
						g.setColor(spanColors[i]);
						int tempEndChar = spanEnds[i] < endChar? (spanEnds[i] + 1) : endChar;
						g.drawChars(chars, spanStarts[i], tempEndChar - spanStarts[i], posX + spanX, posY, Graphics.TOP | Graphics.LEFT);
						g.setColor(tmpColor);
						if(spanEnds[i] < endChar && 
								((i + 1 < spanCount && spanStarts[i + 1] > endChar) || (i + 1 >= spanCount))
						) {
							spanX += g.getFont().stringWidth(new String(chars, spanStarts[i], tempEndChar - spanStarts[i]));
							g.drawChars(chars, spanEnds[i] + 1,  endChar - (spanEnds[i] + 1), posX + spanX, posY, Graphics.TOP | Graphics.LEFT);
						}
						lineDrawn = true;
					} 
					else if(spanStarts[i] < startChar && spanEnds[i] >= startChar){
						int preStartChar = startChar;
						int tempEndChar = spanEnds[i] + 1;
						int tmpColor = g.getColor();
						if(spanEnds[i]>=endChar){
							tempEndChar = endChar;
						}
						g.setColor(spanColors[i]);
						g.drawChars(chars, preStartChar, tempEndChar - preStartChar, posX, posY, Graphics.TOP | Graphics.LEFT);
						g.setColor(tmpColor);
						if(spanEnds[i] < endChar && 
								((i + 1 < spanCount && spanStarts[i + 1] > endChar) || (i + 1 >= spanCount))
						) {
							int spanX = g.getFont().stringWidth(new String(chars, preStartChar, tempEndChar - preStartChar));
							g.drawChars(chars, spanEnds[i] + 1, endChar - spanEnds[i] - 1, posX + spanX, posY, Graphics.TOP | Graphics.LEFT);
						}
						lineDrawn = true;
					} else if(spanEnds[i] > endChar){
						break;
					}
				}
				if(lineDrawn == false){
					lineLength = endChar - startChar;
					if (lineLength != 0) {
						g.drawChars(chars, startChar, lineLength, posX, posY, Graphics.TOP | Graphics.LEFT);
					}
				}
				posY += lineHeight;
				startLine += 1;
			} while (startLine <= endLine);
			break;
		}
	}

	/**
	 * ASCII and full-width punctuation. The character-width layout attaches such a character to
	 * the end of the previous line instead of starting a line with it.
	 */
	private static boolean isPunctuation(int c) {
		String punctuations = ",./?;':!\uff0c\u3002/\uff1f\uff1b\uff1a\uff01\u201d\u3001";
		if (punctuations.indexOf(c) >= 0)
			return true;
		else
			return false;
	}

    // Splits the loaded text into lines and pages; "\n" ends a line, "\p" ends a page
    private static void layoutText(Font font, int mode, int maxWidth, int pageHeight)
        {
            if(isAnimating && bufferChars == null)
            {
                throw new NullPointerException();
            }
            // maxWidth is the wrap width. pageHeight is the page threshold: a page starts whenever
            // the running y reaches it. With lineHeight 20 and pageHeight 100, y runs 14, 34, 54,
            // 74, 94, 114, so each page gets five lines.
            textBoxWidth = maxWidth;
            textBoxHeight = pageHeight;
            char text[] = bufferChars;
            alignMode = mode;
            // Fixed capacities: 200 lines, 90 pages and 200 section marks per text.
            int starts[] = new int[200];
            int ends[] = new int[200];
            int breaks[] = new int[90];
            int rows[] = new int[200];
            int lineCount = 0;
            int breakCount = 0;
            int textIndex = 0;
            int rowCount = 0;
            int measuredWidth = 0;
            // Starting lineY at the box height makes the first line open page 1, so breaks[0] is
            // 1.
            int lineY = textBoxHeight;
            int textLength = bufferLength;
            int endedByEscape = 0;
            boolean nextSegment = true;
            boolean continuing = true;
            // wrapMode 0 wraps by character width; any other value wraps at spaces.
            if(wrapMode == 0)
            {
                while(textIndex < textLength) 
                {
                    starts[lineCount++] = textIndex;
                    if(lineCount == 1)
                    {
                        continuing = true;
                    }
                    char currentChar;
                    int charWidth = font.charWidth(currentChar = text[textIndex]);
                    if(!isPunctuation(currentChar))
                    {
                        if(lineY >= textBoxHeight)
                        {
                            breaks[breakCount++] = lineCount;
                            continuing = true;
                            if(textIndex == textLength - 2 && text[textIndex] == '\\')
                            {
                                continuing = false;
                                breakCount--;
                            }
                            lineY = lineHeight - 6;
                        }
                        // Characters are added while the running width stays below the box width.
                        while(charWidth < textBoxWidth && textIndex < textLength)
                        {
                            char currentChar1;
                            if((currentChar1 = text[textIndex++]) == '\\')
                            {
                                char nextChar;
                                if((nextChar = text[textIndex]) == escapeCodes[0])
                                {
                                    textIndex++;
                                    endedByEscape = 1;
                                    break;
                                }
                                if(nextChar == escapeCodes[1])
                                {
                                    rows[rowCount++] = breakCount;
                                    // A escapeCodes[1] escape at the start of a page is skipped by
                                    // moving the line start past it instead of opening an empty
                                    // page. This does not apply at the very start of the text,
                                    // where textIndex is 1 just after the backslash.
                                    if(continuing && textIndex != 1)
                                    {
                                        starts[lineCount - 1] += 2;
                                    }
                                    if(continuing && textIndex != 1)
                                    {
                                        textIndex++;
                                        continuing = false;
                                        continue;
                                    }
                                    textIndex++;
                                    endedByEscape = 1;
                                    lineY = textBoxHeight;
                                    rows[rowCount - 1] = breakCount + 1;
                                    break;
                                }
                            }
                            continuing = false;
                            charWidth += font.charWidth(text[textIndex < textLength ? textIndex : textLength - 1]);
                        }

                        // A line ended by an escape stops two characters earlier, leaving out the
                        // backslash and its code.
                        ends[lineCount - 1] = endedByEscape != 0 ? textIndex - 2 : textIndex;
                        lineY += lineHeight;
                    } else
                    {
                        // A punctuation character that would start a line is consumed and the new
                        // line is dropped, extending the previous line's end to include it.
                        textIndex++;
                        if(lineCount > 1)
                        {
                            ends[--lineCount - 1] = textIndex;
                        }
                    }
                    endedByEscape = 0;
                }
            } else
            {
                // Word-wrap mode: widths are measured word by word, and a line breaks before a
                // word that would overflow.
                int lineStart = 0;
                int prevStart = 0;
                int lineWidth = 0;
                while(textIndex < textLength) 
                {
                    starts[lineCount++] = lineStart;
                    if(lineY >= textBoxHeight)
                    {
                        breaks[breakCount++] = lineCount;
                        lineY = lineHeight - 6;
                        if(nextSegment)
                        {
                            rows[rowCount++] = breakCount;
                            nextSegment = false;
                        }
                    }
                    do
                    {
                        if(textIndex >= textLength)
                        {
                            break;
                        }
                        char currentChar2;
                        if((currentChar2 = text[textIndex++]) == '\\')
                        {
                            char nextChar1;
                            if((nextChar1 = text[textIndex]) == escapeCodes[0])
                            {
                                textIndex++;
                                endedByEscape = 1;
                                lineStart = textIndex;
                                prevStart = textIndex - 2;
                                lineWidth = measuredWidth;
                                measuredWidth = 0;
                                break;
                            }
                            if(nextChar1 == escapeCodes[1])
                            {
                                textIndex++;
                                lineY = textBoxHeight;
                                endedByEscape = 1;
                                nextSegment = true;
                                lineStart = textIndex;
                                prevStart = textIndex - 2;
                                lineWidth = measuredWidth;
                                measuredWidth = 0;
                                break;
                            }
                        } else if(currentChar2 == ' ' || textIndex >= textLength)
                        {
                            if(lineWidth + measuredWidth > textBoxWidth)
                            {
                                lineWidth = measuredWidth;
                                measuredWidth = 0;
                                textIndex--;
                                break;
                            }
                            lineWidth += measuredWidth;
                            measuredWidth = 0;
                            lineStart = textIndex;
                            prevStart = textIndex - 1;
                        }
                        measuredWidth += font.charWidth(text[textIndex < textLength ? textIndex : textLength - 1]);
                    } while(true);
                    if(textIndex >= textLength && endedByEscape == 0)
                    {
                        prevStart = textLength;
                    }
                    endedByEscape = 0;
                    ends[lineCount - 1] = prevStart;
                    lineY += lineHeight;
                }
            }
            lineStarts = new int[lineCount];
            System.arraycopy(starts, 0, lineStarts, 0, lineCount);
            lineEnds = new int[lineCount];
            System.arraycopy(ends, 0, lineEnds, 0, lineCount);
            breakLines = new int[breakCount];
            System.arraycopy(breaks, 0, breakLines, 0, breakCount);
            sectionPages = new int[rowCount];
            System.arraycopy(rows, 0, sectionPages, 0, rowCount);
            totalLines = lineCount;
            textPageCount = breakCount;
            // Total height of all lines plus 10, the limit used by vertical scrolling.
            textHeight = lineHeight * lineCount + 10;
            // For mode 16 the width of the whole text on one line is kept, and marqueeX starts at
            // half the wrap width.
            if(mode == 16)
            {
                marqueeWidth = font.charsWidth(text, 0, text.length);
                marqueeX = textBoxWidth >> 1;
            }
        }

    /**
     * Loads one section of path by its tag and lays it out in a single call; the suffix variant
     * extends tag 3 with a number.
     */
    private static void loadAndLayout(String path, int index, Font font, int mode, int maxWidth, int pageHeight)
        {
            loadText(path, index, null);
            layoutText(font, mode, maxWidth, pageHeight);
        }

    private static void loadWithSuffixAndLayout(String path, int index, String suffix, Font font, int mode, int maxWidth, int pageHeight)
        {
            loadText(path, index, suffix);
            layoutText(font, mode, maxWidth, pageHeight);
        }

    // Reads the text between the first and second occurrence of the selected tag
    private static void loadText(String path, int index, String suffix)
        {
            try
            {
                DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(path));
                int tagLength = textTags[index].length;
                char tag[] = null;
                int origLen;
                // Section 3's tag is extended with the suffix, so 'D' with "21" looks for D21;
                // other sections use their single letter.
                if(index == 3)
                {
                    origLen = tagLength;
                    tagLength += suffix.length();
                    tag = new char[tagLength];
                    System.arraycopy(textTags[index], 0, tag, 0, origLen);
                    System.arraycopy(suffix.toCharArray(), 0, tag, origLen, suffix.toCharArray().length);
                } else
                {
                    tag = new char[tagLength];
                    System.arraycopy(textTags[index], 0, tag, 0, tagLength);
                }
                // Tags are limited to 20 characters and captured text to 2024.
                char tagBuffer[] = new char[20];
                char textBuffer[] = new char[2024];
                origLen = 0;
                // One character is read and dropped before scanning starts.
                readChar(in);
                spanIndex = 0;
                spanCount = 0;
                boolean capturing = false;
                boolean tagMatched = false;
                int capturedCount = 0;
                int tagEnd = 0;
                try
                {
                    while(true)
                    {
                        char curChar;
                        boolean plainChar = true;
                        // Line feeds and carriage returns are dropped everywhere, inside tags as
                        // well.
                        if((curChar = readChar(in)) != '\n' && curChar != '\r')
                        {
                            if(curChar == '<')
                            {
                                plainChar = false;
                                tagMatched = false;
                                origLen = 0;
                                do
                                {
                                    if(origLen == 0)
                                    {
                                        tagBuffer[origLen++] = curChar;
                                    } else
                                    {
                                        if((curChar = readChar(in)) == '\n' || curChar == '\r')
                                        {
                                            continue;
                                        }
                                        tagBuffer[origLen++] = curChar;
                                        if(tagBuffer[origLen - 1] == '/')
                                        {
                                            tagEnd = origLen;
                                        }
                                    }
                                } while(tagBuffer[origLen - 1] != '>');
                                // A tag matches when the characters from tagEnd up to the '>'
                                // equal the wanted tag. The first match starts capturing and the
                                // second ends the scan.
                                if((tagMatched = origLen - tagEnd - 1 == tagLength))
                                {
                                    int i = origLen - 2;
                                    for(int k = tagLength - 1; i >= tagEnd;)
                                    {
                                        if(tagBuffer[i] != tag[k])
                                        {
                                            tagMatched = false;
                                            break;
                                        }
                                        i--;
                                        k--;
                                    }

                                    if(tagMatched)
                                    {
                                        if(!capturing)
                                        {
                                            capturing = true;
                                        } else
                                        {
                                            break;
                                        }
                                    }
                                }
                                // Inside captured text, a tag with a quoted value opens a span at
                                // the current text position and parses the text between its first
                                // and last quote as hex into spanColors, e.g. "FF0000" gives
                                // 16711680. Any other tag closes the span at the last copied
                                // character.
                                if(!tagMatched && capturing)
                                {
                                    int idx = (new String(tagBuffer, 0, origLen)).indexOf('"');
                                    if(idx >= 0)
                                    {
                                        spanStarts[spanIndex] = capturedCount;
                                        spanColors[spanIndex] = Integer.parseInt(new String(tagBuffer, idx + 1, new String(tagBuffer, 0, origLen).lastIndexOf('"') - idx - 1), 16);
                                    } else
                                    {
                                        spanEnds[spanIndex++] = capturedCount - 1;
                                    }
                                }
                            }
                            if(capturing && plainChar){
                                // Only plain characters are captured; characters of a tag never
                                // reach the text.
                                textBuffer[capturedCount++] = curChar;
                            }
                        }
                    }
                }
                catch(EOFException _ex) { }
                // spanCount becomes the number of closed spans, and spanIndex is rewound to 0
                // for reading them back.
                spanCount = spanIndex;
                spanIndex = 0;
                in.close();
                bufferChars = null;
                bufferLength = capturedCount;
                bufferChars = new char[bufferLength];
                System.arraycopy(textBuffer, 0, bufferChars, 0, bufferLength);
                System.gc();
            }
            catch(IOException _ex)
            {
                // A read error becomes IllegalArgumentException, while end of file just ends the
                // scan.
                throw new IllegalArgumentException();
            }
        }

    // Reads one little-endian UTF-16 character
    private static char readChar(DataInputStream in)
            throws IOException
        {
            int ch1 = in.read();
            int ch2 = in.read();
            if((ch1 | ch2) < 0)
            {
                throw new EOFException();
            } else
            {
                return (char)((ch2 << 8) + (ch1 << 0));
            }
        }

    /**
     * Builds a looping MIDI player for bgmFiles[index] at volume 30, realized and prefetched but
     * not started. Errors are swallowed, and the methods that use bgmPlayer check it for null.
     */
    private static void createMusic(int index)
    {
        System.out.println(new StringBuffer().append("createMusic(), index=:").append(index).toString());
        try
        {
            bgmPlayer = Manager.createPlayer("a".getClass().getResourceAsStream(bgmFiles[index]), "audio/midi");
 
            bgmPlayer.realize();
            bgmPlayer.prefetch();
            ((VolumeControl)bgmPlayer.getControl("VolumeControl")).setLevel(30);
            bgmPlayer.setLoopCount(-1);
        }
        catch(Exception exception) { }
    }

    /**
     * Stops playback if a player exists; the player stays ready to start again.
     */
    private static void stopMusic()
    {
        try
        {
            if(bgmPlayer != null)
            {
                bgmPlayer.stop();
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Releases the player. The field is cleared only when close succeeds.
     */
    private static void closeMusic()
    {
        if(bgmPlayer != null)
        {
            try
            {
                bgmPlayer.close();
                bgmPlayer = null;
            }
            catch(Exception exception) { }
            return;
        }
    }

    /**
     * Starts only when play and canPlayMusic are both true; any other combination stops the
     * player.
     */
    private static void setMusicPlaying(boolean play)
    {
        if(bgmPlayer != null)
        {
            try
            {
                if(play && canPlayMusic)
                {
                    bgmPlayer.start();
                } else
                {
                    bgmPlayer.stop();
                }
            }
            catch(MediaException mediaexception)
            {
                mediaexception.printStackTrace();
            }
            return;
        }
    }
    
    /**
     * Clears scores and flags in memory and writes a record whose first int is 0, so
     * getSaveRecordCount then reports no save. It does nothing when no valid save exists, and it
     * opens the store without creating it.
     */
    private static void resetSave()
    {
        if(getSaveRecordCount() <= 0)
        {
            return;
        }
        for(int i = 0; i < bestScore.length; i++)
        {
            bestScore[i] = 0;
        }

        for(int k = 0; k < levelPassed.length; k++)
        {
            for(int idx = 0; idx < levelPassed[k].length; idx++)
            {
                levelPassed[k][idx] = false;
            }
        }
        for(int k = 0; k < perfectLevels.length; k++)
                {
                    for(int idx = 0; idx < perfectLevels[k].length; idx++)
                    {
                        perfectLevels[k][idx] = false;
                    }
                }
        for(int i = 0; i < unlocked.length; i++)
        {
            unlocked[i] = false;
        }

            try
            {
                RecordStore recordstore = RecordStore.openRecordStore("Sam_sc", false);
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeInt(0);
                dataoutputstream.writeInt(0);
                dataoutputstream.writeInt(0);
                dataoutputstream.writeInt(0);
                dataoutputstream.writeInt(0);
                for(int j = 0; j < levelPassed.length; j++)
                {
                    for(int l = 0; l < levelPassed[j].length; l++)
                    {
                        dataoutputstream.writeInt(0);
                    }
                }
                for(int k = 0; k < perfectLevels.length; k++)
                {
                    for(int idx = 0; idx < perfectLevels[k].length; idx++)
                    {
                        dataoutputstream.writeInt(0);
                    }
                }
                byte[] record = bytearrayoutputstream.toByteArray();
                if(recordstore.getNumRecords() == 0)
                {
                    recordstore.addRecord(record, 0, record.length);
                } else
                {
                    recordstore.setRecord(1, record, 0, record.length);
                }
                recordstore.closeRecordStore();
            }
            catch(Exception exception)
            {
            }

    }
    /**
     * Record 1 of "Sam_sc" holds these ints in order: a valid flag (1 here), bestScore[0..3], every
     * levelPassed entry row by row, then every perfectLevels entry, each as 1 or 0. resetSave and
     * loadSave must keep this order and these array sizes.
     */
    private static void writeSave() {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("Sam_sc", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeInt(1);
            dataoutputstream.writeInt(bestScore[0]);
            dataoutputstream.writeInt(bestScore[1]);
            dataoutputstream.writeInt(bestScore[2]);
            dataoutputstream.writeInt(bestScore[3]);
            for (int i = 0; i < levelPassed.length; ++i) {
                for (int j = 0; j < levelPassed[i].length; ++j) {
                    if (levelPassed[i][j]) {
                        dataoutputstream.writeInt(1);
                        continue;
                    }
                    dataoutputstream.writeInt(0);
                }
            }
            for (int k = 0; k < perfectLevels.length; ++k) {
                for (int l = 0; l < perfectLevels[k].length; ++l) {
                    if (perfectLevels[k][l]) {
                        dataoutputstream.writeInt(1);
                        continue;
                    }
                    dataoutputstream.writeInt(0);
                }
            }
            byte[] record = bytearrayoutputstream.toByteArray();
            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(record, 0, record.length);
            } else {
                recordstore.setRecord(1, record, 0, record.length);
            }
            recordstore.closeRecordStore();
            // unlocked[i] mirrors levelPassed[i][2], so levelPassed needs at least unlocked.length
            // rows, each with three or more entries.
            for (int i = 0; i < unlocked.length; ++i) {
                unlocked[i] = levelPassed[i][2];
            }
        }
        catch (Exception exception) {}
    }

    /**
     * Merges the stored record first (larger scores win, stored flags stay on) and then writes, so
     * saving never lowers a stored score or clears a stored flag.
     */
    private static void syncSave() {
        if (GameCanvas.getSaveRecordCount() > 0) {
            GameCanvas.loadSave();
        }
        GameCanvas.writeSave();
    }

    /**
     * Returns the store's record count only when record 1 starts with the flag 1. A missing store,
     * a missing record or another flag gives 0.
     */
    private static int getSaveRecordCount() {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("Sam_sc", false);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(1)));
            int saveFlag = datainputstream.readInt();
            int n = recordstore.getNumRecords();
            recordstore.closeRecordStore();
            if (n <= 0 || saveFlag != 1) {
                return 0;
            }
            return n;
        }
        catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Merges record 1 into memory: each best score becomes the larger of the stored and current
     * values, stored pass and perfect flags are turned on and never off, and unlocked is
     * refreshed. A zero flag leaves memory as it is.
     */
    private static void loadSave() {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("Sam_sc", false);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(1)));
            if (datainputstream.readInt() == 0) {
                System.out.println("isSave==0");
                recordstore.closeRecordStore();
                return;
            }
            int storedScores[] = new int[4];
            storedScores[0] = datainputstream.readInt();
            storedScores[1] = datainputstream.readInt();
            storedScores[2] = datainputstream.readInt();
            storedScores[3] = datainputstream.readInt();
            bestScore[0] = storedScores[0] > bestScore[0] ? storedScores[0] : bestScore[0];
            bestScore[1] = storedScores[1] > bestScore[1] ? storedScores[1] : bestScore[1];
            bestScore[2] = storedScores[2] > bestScore[2] ? storedScores[2] : bestScore[2];
            bestScore[3] = storedScores[3] > bestScore[3] ? storedScores[3] : bestScore[3];
            for (int i = 0; i < levelPassed.length; ++i) {
                for (int j = 0; j < levelPassed[i].length; ++j) {
                    if (datainputstream.readInt() != 1) continue;
                    levelPassed[i][j] = true;
                }
            }
            for (int k = 0; k < perfectLevels.length; ++k) {
                for (int m = 0; m < perfectLevels[k].length; ++m) {
                    if (datainputstream.readInt() != 1) continue;
                    perfectLevels[k][m] = true;
                }
            }
            for (int i = 0; i < unlocked.length; ++i) {
                unlocked[i] = levelPassed[i][2];
            }
            recordstore.closeRecordStore();
        }
        catch (Exception exception) {
            return;
        }
    }

    static 
    {
        loopRunning = true;
        paintBlocked = true;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        screenState = 0;
        mainMenuIndex = 0;
        // The help highlight starts at its second item; the entry paths in drawMainMenu and
        // drawPauseMenu reset it to 0.
        helpMenuIndex = 1;
        pageIndex = 1;
        characterNames = (new String[] {
            "sanmao4", "sanmao3", "sanmao2", "sanmao", "zhang", "yanhua", "great"
        });
        // Each entry is a key bit from mapKeyCode that must be pressed in order; finishing
        // secretKeysA sets cheat mode, and finishing secretKeysB sets the debug overlay.
        secretKeysA = (new int[] {
            256, 256, 4, 4, 64, 16, 64, 16
        });
        secretKeysB = (new int[] {
            1024, 8, 8, 128, 1024
        });
        menuItems = (new String[] {
            "\u6E38\u620F\u7B80\u4ECB", "\u73A9\u6CD5\u6307\u5357", "\u64CD\u4F5C\u8BF4\u660E"
        });
        // Help rows are the font height plus 2 apart.
        menuItemHeight = font.getHeight() + 2;
        menuY = 120;
        unlocked = new boolean[4];
        galleryLetters = (new char[] {
            'A', 'B', 'C', 'D'
        });
        galleryPageCounts = (new int[] {
            5, 6, 6, 4
        });
        galleryPageTitleY = 10;
        galleryListTitleY = 10;
        highestLevel = new int[4];
        perfectLevels = new boolean[4][4];
        challengeUnlocked = new boolean[4];
        introFrames = 0;
        barHeight = 3;
        dialogHeightSmall = 40;
        dialogHeightLarge = 70;
        loadStep = 1;
        stageIndex = 0;
        // Seeded from the clock, so spawns differ between runs.
        random = new Random(System.currentTimeMillis());
        stageIntroPending = new boolean[4];
        levelIntroPending = new boolean[4][4];
        stageLevel = new int[4];
        roundTimer = new int[4];
        levelPassed = new boolean[4][4];
        stageScore = new int[4];
        bestScore = new int[4];
        stageTimeLimit = (new int[] {
            700, 850, 1000, 1000
        });
        // Frame intervals between speed changes, used from index 1 on.
        speedIntervals = (new int[][] {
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
        objectSpeedRange = (new int[][] {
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
        bonusSpeed = (new int[] {
            20, 24, 24, 24
        });
        // Lane percentages; createObject reads the first two columns as bounds.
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
        spawnDelayRange = (new int[][] {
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
        bonusSpawnChance = (new int[][] {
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
        objectPoints = (new int[][] {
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
        // Goal per level. On level 3 it is instead the number of misses that ends the round.
        hitTargets = (new int[] {
            30, 50, 75, 10
        });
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
        // These arrays are offsets of laneYs. laneButtonYs comes out as 273, 287, 301 and
        // hitLabelYs as 265, 279, 293.
        ringYs = (new int[] {
            laneYs[0], laneYs[1], laneYs[2]
        });
        laneButtonYs = (new int[] {
            laneYs[0] - 7, laneYs[1] - 7, laneYs[2] - 7
        });
        hitLabelYs = (new int[] {
            laneYs[0] - 15, laneYs[1] - 15, laneYs[2] - 15
        });
        colorPalette = (new int[] {
            65280, 255, 0xff0000
        });
        laneObjects = new Vector();
        speedIntervalIndex = 1;
        nextSpawnTick = 1;
        levelStars = (new int[] {
            1, 1, 1
        });
        // In tenths, so lane 0 starts at one and a half times speed.
        laneSpeedFactors = (new int[] {
            15, 10, 10
        });
        laneSpeedDivisor = 10;
        laneRotatePeriod = 100;
        catchTimeLimits = (new int[] {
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
        speedStepIntervals = (new int[][] {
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
        // Each row is [min, max] frames between note spawns.
        spawnGapRange = (new int[][] {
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
        noteBaseSpeeds = (new int[] {
            6, 6, 10, 10
        });
        // Each row is [percent, spawn period]: a bonus is rolled for while noteSpawnCount is a
        // nonzero multiple of the period.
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
        noteScores = (new int[] {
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
        noteList = new Vector();
        catcherPose = -1;
        // Key label frames per lane; -1 marks lanes not drawn at that level.
        laneKeyLabels = (new int[][] {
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
        keyLanes = (new int[][] {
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
        noteSpeedOffset = 1;
        nextNoteTick = 1;
        speedStepIndex = 1;
        throwTimeLimits = (new int[] {
            1000, 1200, 1400, 1400
        });
        itemTypeChances = (new int[][] {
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
        // Levels 0 and 1 use two 80 px platforms, and levels 2 and 3 three 50 px platforms.
        platformWidths = (new int[] {
            80, 80, 50, 50
        });
        throwTargets = (new int[] {
            6, 9, 14, 2
        });
        // Items each platform needs before it rises.
        itemsPerPlatform = (new int[] {
            5, 6, 5, 20
        });
        itemScores = (new int[][] {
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
        // 91 entries, one per whole degree from 0 to 90.
        cosTable = (new int[] {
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
        thrownItem = new int[9];
        dirtX1 = new int[2];
        dirtX2 = new int[2];
        dirtY1 = new int[2];
        dirtY2 = new int[2];
        dirtFlags = new int[2];
        nextItemType = -1;
        // initStage replaces this with the distance to the last platform.
        slideOffset = 240;
        angleDir = 1;
        powerDir = 1;
        laneSpeed = 10;
        moleTimeLimits = (new int[] {
            600, 750, 900, 900
        });
        // Only column 1 is read, by createMole, to end the early phase.
        earlyPhaseTimes = (new int[][] {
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
        moleLifeRanges = (new int[][] {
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
        bonusMoleLifetimes = (new int[] {
            8, 8, 5, 5
        });
        waveIntervals = (new int[] {
            10, 15, 15, 15
        });
        bonusMoleRules = (new int[][] {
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
        moleScores = (new int[] {
            10, 20, 30, 30
        });
        bonusMoleScores = (new int[] {
            50, 100, 150, 150
        });
        // Centres of the 3 by 3 holes, 40 px apart, in reading order.
        holeCoords = (new int[][] {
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
        molesPerWave = (new int[] {
            1, 1, 2, 2
        });
        activeTargets = new Vector();
        bonusMoles = new Vector();
        hitHole = -1;
        // Nine entries, as many as holeCoords.
        holeDamage = (new int[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0
        });
        // Starts as frames 0 to 8; initStage rotates these values by a random shift each round.
        holeFrameIndex = (new int[] {
            0, 1, 2, 3, 4, 5, 6, 7, 8
        });
        holeMarks = new int[9];
        effectTimers = new int[9];
        recordAnimLength = 10;
        textMinFrames = 10;
        categoryNames = (new String[] {
            "\u201C\u603B\u662F\u6328\u6253\u201D", "\u201C\u521D\u5B66\u4E4D\u7EC3\u201D", "\u201C\u4EFB\u91CD\u9053\u8FDC\u201D", "\u201C\u96BE\u4EE5\u4E0B\u624B\u201D"
        });
        // Section tags: index 1 is the about text, 3 takes a numeric suffix, and 4 to 6 are the
        // help pages.
        textTags = (new char[][] {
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
        escapeCodes = (new char[] {
            'n', 'p'
        });
        // With this set, layoutText throws NullPointerException when no text is loaded.
        isAnimating = true;
        spanStarts = new int[30];
        spanEnds = new int[30];
        spanColors = new int[30];
        // Stages 0 and 2 use track 0, and stages 1 and 3 use track 1.
        stageTracks = (new int[] {
            0, 1, 0, 1
        });
        bgmFiles = (new String[] {
            "/sanmao_bgm1.mid", "/sanmao_bgm2.mid"
        });
    }
}
