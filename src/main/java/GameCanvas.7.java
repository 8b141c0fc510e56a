import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static boolean musicOn = true;
	public static boolean paused;
	public static boolean visible = true;
	public static int elapsedTicks;
	/** 当前帧的按键状态位. */
	public static int keyPressed;
	public static boolean fireHeld;
	public static Graphics graphics;
	public static DirectGraphics directGraphics;
	public static Font font = Font.getFont(32, 0, 8);
	public static int screenState = 0;
	public static boolean paused2;
	/** 文字翻页的当前页码, 从1开始. */
	private static int pageIndex = 1;
	private static boolean cheatMode;
	static boolean cleared;
	static int cameraY;
	static int cameraX;
	static char[] charBuf;
	static Image background;
	static int[] counts;
	static boolean[][] cellFlags;
	static boolean[] challengeUnlocked;
	static boolean gameLocked;
	static boolean redrawPending;
	static boolean levelReady;
	static Image backgroundImage;
	static Image overlayImage;
	static Image bonusSheet;
	static short[][] bonusFrames;
	static Image bombSheet;
	static short[][] buttonLayout;
	static short[][] panelFrames;
	static short[][] itemFrames;
	static short[][] effectFrames;
	static short[][] iconFrames;
	static AnimationPlayer hintItem;
	static AnimationPlayer cursorPanel;
	static AnimationPlayer infoPanel;
	static AnimationPlayer titleActor;
	static AnimationPlayer playerActor;
	static AnimationPlayer enemyActor;
	static AnimationPlayer effectActor;
	static AnimationPlayer itemActor;
	static AnimationPlayer arrowActor;
	static AnimationPlayer[] actorPool;
	static AnimationPlayer scoreActor;
	static AnimationPlayer timerActor;
	static AnimationPlayer helpActor;
	static AnimationPlayer popupActor;
	static AnimationPlayer bonusActor;
	static int saveCount;
	static int barHeight;
	static int dialogHeightSmall;
	static int dialogHeightLarge;
	static int loadStage;
	static int loadNextStage;
	/** 当前小游戏的索引(0-3). */
	public static int stageIndex;
	static boolean isShaking;
	static boolean[] categoryEnabled;
	static boolean[][] clearedCells;
	static int animTimer;
	static int nextScreen;
	static int[] enemyHp;
	static int[] roundTimer;
	static boolean[][] hitMap;
	static int[] enemyDirX;
	static int[] bestScore;
	static final int[] bonusTable2;
	static int comboStreak;
	static int brokenCount;
	static final int[] catchTargets;
	static int caughtCount;
	static int bonusCount;
	static final int[] levelIconIndex;
	static boolean cancelled;
	public static int charItemCount;
	public static int bestScore2;
	static final int[] destroyTargets;
	static int[] bonusFlags;
	static int destroyedCount;
	static int burstCount;
	static boolean exitConfirmOpen;
	static boolean challengeDone;
	/** 退出确认框中的选项(0=是, 1=否). */
	static int coinsCollected;
	static int hintFrames;
	static int shakeFrames;
	static boolean blocked;
	static int freezeTicks;
	static int goalTimer;
	/** 继续挑战提示中的选项(0=是, 1=否). */
	static int continueCursor;
	static int textTimer;
	static int textSpeed;
	static final String[] categoryNames;
	static boolean goToMenu;
	private static char[] bufferChars;

	private static void drawStageSelect() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0xff, 0xff, 0xea);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0x92, 0x77, 0x5a);
		graphics.fillRect(0, 0, 240, barHeight);
		graphics.fillRect(0, 320 - barHeight, 240, barHeight);
		graphics.setColor(0x47, 0x37, 0x23);
		// The text is laid out only while bufferChars is null, not on every frame.
		if (bufferChars == null) {
			loadWithSuffixAndLayout("/word.txt", 3, Integer.toString(stageIndex + 1), font, 1, 220, 260);
		}
		drawText(graphics, pageIndex, 10, 30);
		drawNumber(120, 315, pageIndex, getLineCount());
		// pageIndex stays within 1 to getLineCount(). Forward keys count only before the last
		// page, and confirm keys only on it.
		if ((keyPressed & 0x4004) != 0) {
			pageIndex = --pageIndex < 1 ? 1 : pageIndex;
		} else if (pageIndex < getLineCount() && (keyPressed & 0x51120) != 0) {
			pageIndex = ++pageIndex > getLineCount() ? getLineCount() : pageIndex;
		} else if (pageIndex >= getLineCount() && (keyPressed & 0x13020) != 0) {
			switch (stageIndex) {
				case 0:
				case 1:
				case 3:
					resetText();
					// Closing the intro turns off this stage's intro flag; stage 2 also clears
					// saveCount.
					categoryEnabled[stageIndex] = false;
					resetInput(3);
				break;
				case 2:
					resetText();
					categoryEnabled[stageIndex] = false;
					saveCount = 0;
					resetInput(3);
				break;
			}
		}
	}

	private static void drawQuitDialog() {
		graphics.setColor(0xff, 0xff, 0xea);
		graphics.fillRect(0, 120, 240, 80);
		graphics.setColor(0x92, 0x77, 0x5a);
		graphics.fillRect(0, 120 - barHeight, 240, barHeight);
		graphics.fillRect(0, 200, 240, barHeight);
		graphics.setColor(0);
		graphics.drawString("是否退出本游戏", 120, 132, Graphics.TOP | Graphics.HCENTER);
		if (coinsCollected == 0) {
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
			exitConfirmOpen = false;
			resetInput(1);
		}
		if ((keyPressed & 0x4004) != 0) {
			// The cursor has two positions (0 = yes, 1 = no) and wraps both ways: 0 - 1 becomes 1
			// and 1 + 1 becomes 0.
			coinsCollected = coinsCollected - 1 < 0 ? 1 : coinsCollected - 1;
		}
		if ((keyPressed & 0x40100) != 0) {
			coinsCollected = coinsCollected + 1 > 1 ? 0 : coinsCollected + 1;
		}
		if ((keyPressed & 0x11020) != 0) {
			// Quitting counts as ending the round: the result is recorded, the timer is cleared
			// and the stage resources are released before the loading screen.
			if (coinsCollected == 0) {
				syncSave();
				recordResult();
				roundTimer[stageIndex] = 0;
				// With cheatMode set, the current level is marked as passed whatever recordResult
				// decided.
				if (cheatMode) {
					hitMap[stageIndex][enemyHp[stageIndex]] = true;
				}
				if (enemyHp[stageIndex] == 3) {
					challengeDone = true;
				}
				switch (stageIndex) {
					case 0:
						releaseMenuResources();
					break;
					case 1:
						releaseGameResources();
					break;
					case 2:
						releaseSceneImages();
					break;
					case 3:
						releaseLevelImages();
					break;
				}
				screenState = 19;
				loadStage = 0;
				loadNextStage = 24;
				nextScreen = 1;
			} else if (coinsCollected == 1) {
				exitConfirmOpen = false;
			}
			// Any confirm closes the dialog and returns the cursor to "yes" for next time.
			exitConfirmOpen = false;
			coinsCollected = 0;
		}
	}

	private void updateStageRound() {
		// The intro text for the current level comes before the quit dialog and all play logic.
		// Its text id is (stage + 1) * 10 + level, so stage 1 level 2 loads "22".
		if (clearedCells[stageIndex][enemyHp[stageIndex]]) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0xff, 0xff, 0xea);
			// Levels below 3 use the small dialog; the challenge level uses the large one. Both
			// are centred on y = 160.
			if (enemyHp[stageIndex] < 3) {
				graphics.fillRect(0, 160 - (dialogHeightSmall >> 1), 240, dialogHeightSmall);
				graphics.setColor(0x92, 0x77, 0x5a);
				graphics.fillRect(0, 160 - (dialogHeightSmall >> 1) - barHeight, 240, barHeight);
				graphics.fillRect(0, 160 + (dialogHeightSmall >> 1), 240, barHeight);
				graphics.setColor(0x47, 0x37, 0x23);
				if (bufferChars == null) {
					loadWithSuffixAndLayout("/word.txt", 3, Integer.toString((stageIndex + 1) * 10 + enemyHp[stageIndex]), font, 4, 220, dialogHeightSmall - 10);
				}
				drawText(graphics, pageIndex, 0, 160 - (font.getHeight() >> 1));
				drawNumber(120, 160 + (dialogHeightSmall >> 1), pageIndex, getLineCount());
			} else {
				graphics.fillRect(0, 160 - (dialogHeightLarge >> 1), 240, dialogHeightLarge);
				graphics.setColor(0x92, 0x77, 0x5a);
				graphics.fillRect(0, 160 - (dialogHeightLarge >> 1) - barHeight, 240, barHeight);
				graphics.fillRect(0, 160 + (dialogHeightLarge >> 1), 240, barHeight);
				graphics.setColor(0x47, 0x37, 0x23);
				if (bufferChars == null) {
					loadWithSuffixAndLayout("/word.txt", 3, Integer.toString((stageIndex + 1) * 10 + enemyHp[stageIndex]), font, 4, 220, dialogHeightLarge - 10);
				}
				drawText(graphics, pageIndex, 0, 160 - (dialogHeightLarge >> 1) + 2);
				drawNumber(120, 160 + (dialogHeightLarge >> 1), pageIndex, getLineCount());
			}
			drawCountBanner(3);
			// Counts the frames the intro has been shown, for the 5-frame minimum below; it is set
			// back to 0 when the intro closes.
			saveCount++;
			if ((keyPressed & 0x4004) != 0) {
				pageIndex = --pageIndex < 1 ? 1 : pageIndex;
			} else if (pageIndex < getLineCount() && (keyPressed & 0x51120) != 0) {
				pageIndex = ++pageIndex > getLineCount() ? getLineCount() : pageIndex;
			} else if (pageIndex >= getLineCount() && (keyPressed & 0x13020) != 0) {
				// 提示至少显示5帧后才能关闭
				if (saveCount >= 5) {
					clearedCells[stageIndex][enemyHp[stageIndex]] = false;
					saveCount = 0;
					resetText();
				}
			}
			return;
		}
		if (exitConfirmOpen) {
			drawQuitDialog();
			return;
		}
		// The round timer drops by one per frame and stops at 0. It does not run on the challenge
		// level.
		if (!isBlocked() && enemyHp[stageIndex] < 3) {
			roundTimer[stageIndex] = roundTimer[stageIndex] - 1 < 0 ? 0 : roundTimer[stageIndex] - 1;
		}
		if (!isBlocked() && (keyPressed & 0x1800) != 0) {
			paused2 = true;
		}
		// Only an exact match on 8192 opens the dialog; it does not trigger when other key bits
		// are set in the same frame.
		if (!isBlocked() && keyPressed == 8192) {
			exitConfirmOpen = true;
			resetInput(1);
		}
		// This fires only while time remains, the level is a normal one (below 3) and blocked is
		// still false. Setting blocked makes the banner trigger once per round.
		if (isGoalMet()) {
			blocked = true;
			freezeTicks = 20;
			goalTimer = 0;
			if (enemyHp[stageIndex] == 2) {
				challengeUnlocked[stageIndex] = true;
			}
		}
		// drawGoalBanner replaces normal play every frame while freezeTicks is positive; the
		// continue prompt sets it back to 0.
		if (freezeTicks > 0) {
			drawGoalBanner();
			return;
		}
		if (isRoundOver()) {
			roundTimer[stageIndex] = 0;
			drawRoundTransition();
		}
	}

	private static boolean isGoalMet() {
		// Each stage index compares its own counter against its own target table, indexed by the
		// level in enemyHp.
		return roundTimer[stageIndex] > 0 && !blocked && enemyHp[stageIndex] < 3 && ((stageIndex == 0 && comboStreak >= bonusTable2[enemyHp[stageIndex]]) || (stageIndex == 1 && caughtCount >= catchTargets[enemyHp[stageIndex]]) || (stageIndex == 2 && charItemCount >= levelIconIndex[enemyHp[stageIndex]]) || (stageIndex == 3 && destroyedCount >= destroyTargets[enemyHp[stageIndex]]));
	}

	private static boolean isRoundOver() {
		// Normal levels end when the timer reaches 0, or for stage 2 when cancelled is set. The
		// challenge level has no time limit and ends on challengeDone or when its failure count
		// reaches the limit.
		return (enemyHp[stageIndex] < 3 && (roundTimer[stageIndex] == 0 || (stageIndex == 2 && cancelled))) || (enemyHp[stageIndex] == 3 && (challengeDone || (stageIndex == 0 && brokenCount >= bonusTable2[enemyHp[stageIndex]]) || (stageIndex == 1 && bonusCount >= catchTargets[enemyHp[stageIndex]]) || (stageIndex == 2 && (cancelled || bestScore2 >= levelIconIndex[enemyHp[stageIndex]])) || (stageIndex == 3 && burstCount >= destroyTargets[enemyHp[stageIndex]])));
	}

	private static void drawExtras() {
		drawResult();
		// After more than 10 frames the result is saved, music is closed and the loop stops.
		if (animTimer++ > 10) {
			animTimer = 0;
			isShaking = false;
			syncSave();
			closeMusic();
			stopLoop();
		}
	}

	private static void drawResult() {
		beginFrame();
		graphics.setClip(0, 0, 240, 320);
		drawFooter();
		graphics.setColor(0);
		// The win/lose line is drawn only for normal levels; the challenge result shows only the
		// counters.
		if (enemyHp[stageIndex] < 3) {
			if (hitMap[stageIndex][enemyHp[stageIndex]]) {
				graphics.drawString("胜利", 120, 55, Graphics.TOP | Graphics.HCENTER);
			} else {
				graphics.drawString("失败", 120, 55, Graphics.TOP | Graphics.HCENTER);
			}
		}
		switch (stageIndex) {
			case 0:
				graphics.drawString("开启:", 35, 83, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(comboStreak), 205, 83, Graphics.TOP | Graphics.RIGHT);
				graphics.drawString("打碎:", 35, 111, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(brokenCount), 205, 111, Graphics.TOP | Graphics.RIGHT);
				graphics.drawString("积分:", 35, 139, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(enemyDirX[stageIndex]), 205, 139, Graphics.TOP | Graphics.RIGHT);
				graphics.drawString("最高积分:", 35, 167, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(bestScore[stageIndex]), 205, 167, Graphics.TOP | Graphics.RIGHT);
			break;
			case 1:
				graphics.drawString("接住:", 35, 83, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(caughtCount), 205, 83, Graphics.TOP | Graphics.RIGHT);
				graphics.drawString("打碎:", 35, 111, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(bonusCount), 205, 111, Graphics.TOP | Graphics.RIGHT);
				graphics.drawString("积分:", 35, 139, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(enemyDirX[stageIndex]), 205, 139, Graphics.TOP | Graphics.RIGHT);
				graphics.drawString("最高积分:", 35, 167, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(bestScore[stageIndex]), 205, 167, Graphics.TOP | Graphics.RIGHT);
			break;
			case 2:
				graphics.drawString("放置成功:", 35, 83, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(charItemCount), 205, 83, Graphics.TOP | Graphics.RIGHT);
				graphics.drawString("放置失败:", 35, 111, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(bestScore2), 205, 111, Graphics.TOP | Graphics.RIGHT);
				graphics.drawString("积分:", 35, 139, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(enemyDirX[stageIndex]), 205, 139, Graphics.TOP | Graphics.RIGHT);
				graphics.drawString("最高积分:", 35, 167, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(bestScore[stageIndex]), 205, 167, Graphics.TOP | Graphics.RIGHT);
			break;
			case 3:
				graphics.drawString("消灭:", 35, 83, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(destroyedCount), 205, 83, Graphics.TOP | Graphics.RIGHT);
				graphics.drawString("飞走:", 35, 111, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(burstCount), 205, 111, Graphics.TOP | Graphics.RIGHT);
				graphics.drawString("积分:", 35, 139, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(enemyDirX[stageIndex]), 205, 139, Graphics.TOP | Graphics.RIGHT);
				graphics.drawString("最高积分:", 35, 167, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(Integer.toString(bestScore[stageIndex]), 205, 167, Graphics.TOP | Graphics.RIGHT);
			break;
		}
		if (isShaking && hitMap[stageIndex][enemyHp[stageIndex]]) {
			// 新纪录: 先播放动画, 结束后显示静态图
			if (shakeFrames > 0) {
				if (bonusActor.sequenceIndex == 1 && !bonusActor.isSequenceDone()) {
					bonusActor.update(184, 52, 1, true);
				} else {
					bonusActor.update(184, 52, 0, true);
				}
				bonusActor.draw(0, 0);
				shakeFrames--;
			} else {
				graphics.drawImage(bombSheet, 184, 52, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}

	private static void updateResultButtons() {
		drawResult();
		// The post-increment means input is accepted from the 12th call on, when animTimer is 11.
		if (animTimer++ > 10 && (keyPressed & 0x1000) != 0) {
			animTimer = 0;
			isShaking = false;
			// Passing level 1 or 2 leads to screen 2. Everything else, including level 0 and the
			// challenge, goes back with screen 0.
			if (enemyHp[stageIndex] >= 1 && enemyHp[stageIndex] < 3 && hitMap[stageIndex][enemyHp[stageIndex]]) {
				syncSave();
				nextScreen = 2;
				// The score is submitted when the current score equals or beats the best. Right
				// after recordResult raised the best they are equal, so a new record is submitted.
				// The sum of all four stage bests is sent.
				if (hitMap[stageIndex][enemyHp[stageIndex]] && enemyDirX[stageIndex] >= bestScore[stageIndex]) {
					stopMusic();
					goToMenu = true;
					MenuScreen menu;
					menu = new MenuScreen(Display.getDisplay(GTSMIDlet.instance), GTSMIDlet.engine);
					menu.submitScore(147, bestScore[0] + bestScore[1] + bestScore[2] + bestScore[3]);
				}
			} else {
				syncSave();
				nextScreen = 0;
				if (getSaveRecordCount() > 0) {
					loadSave();
					// Rebuilds each stage's progress from the save: 2 if level 1 or 2 was passed,
					// 1 if only level 0 was, otherwise 0.
					for (int i1 = 0; i1 < counts.length; i1++) {
						counts[i1] = 0;
						if (hitMap[i1][1] || hitMap[i1][2]) {
							counts[i1] = 2;
						} else if (hitMap[i1][0]) {
							counts[i1] = 1;
						}
					}
				}
				if (enemyHp[stageIndex] < 3) {
					screenState = 16;
					if (hitMap[stageIndex][enemyHp[stageIndex]] && enemyDirX[stageIndex] >= bestScore[stageIndex]) {
						stopMusic();
						goToMenu = true;
						MenuScreen menu;
						menu = new MenuScreen(Display.getDisplay(GTSMIDlet.instance), GTSMIDlet.engine);
						menu.submitScore(147, bestScore[0] + bestScore[1] + bestScore[2] + bestScore[3]);
					}
				} else {
					pageIndex = 1;
					challengeDone = false;
					loadSave();
					// Challenge access per stage follows whether level 2 of that stage has been
					// passed.
					for (int i1 = 0; i1 < challengeUnlocked.length; i1++) {
						challengeUnlocked[i1] = hitMap[i1][2];
					}
					screenState = 22;
					if (enemyDirX[stageIndex] >= bestScore[stageIndex]) {
						stopMusic();
						goToMenu = true;
						MenuScreen menu;
						menu = new MenuScreen(Display.getDisplay(GTSMIDlet.instance), GTSMIDlet.engine);
						menu.submitScore(147, bestScore[0] + bestScore[1] + bestScore[2] + bestScore[3]);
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
		// The banner's half-height grows 4 px per frame up to 46, reached at goalTimer 12 (4 * 12
		// = 48, clamped).
		int i1 = 4 * goalTimer < 46 ? 4 * goalTimer : 46;
		graphics.fillRect(0, 160 - i1, 240, 2 * i1);
		graphics.setColor(0x92, 0x77, 0x5a);
		graphics.fillRect(0, 160 - i1 - barHeight, 240, barHeight);
		graphics.fillRect(0, 160 + i1, 240, barHeight);
		if (goalTimer >= 5 && goalTimer < 30) {
			if (enemyHp[stageIndex] == 2) {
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
			// Keys are ignored for the first frames of the prompt (it appears at 30, input counts
			// after 35), so a key still down from play does not choose an option.
			if (goalTimer > 35) {
				if ((keyPressed & 0x4004) != 0) {
					continueCursor = continueCursor - 1 < 0 ? 1 : continueCursor - 1;
				}
				if ((keyPressed & 0x40100) != 0) {
					continueCursor = continueCursor + 1 > 1 ? 0 : continueCursor + 1;
				}
				if ((keyPressed & 0x11020) != 0) {
					// "Yes" just resumes the round; "no" ends it the same way as confirming the
					// quit dialog.
					if (continueCursor == 0) {
						continueCursor = 0;
						freezeTicks = 0;
						goalTimer = 0;
					} else {
						continueCursor = 0;
						freezeTicks = 0;
						goalTimer = 0;
						syncSave();
						recordResult();
						roundTimer[stageIndex] = 0;
						if (cheatMode) {
							hitMap[stageIndex][enemyHp[stageIndex]] = true;
						}
						if (enemyHp[stageIndex] == 3) {
							challengeDone = true;
						}
						switch (stageIndex) {
							case 0:
								releaseMenuResources();
							break;
							case 1:
								releaseGameResources();
							break;
							case 2:
								releaseSceneImages();
							break;
							case 3:
								releaseLevelImages();
							break;
						}
						screenState = 19;
						loadStage = 0;
						loadNextStage = 24;
						nextScreen = 1;
						resetInput(1);
					}
				}
			}
		}
	}

	private static void drawUnlockMessage() {
		beginFrame();
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0xff, 0xff, 0xea);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0x92, 0x77, 0x5a);
		graphics.fillRect(0, 0, 240, barHeight);
		graphics.fillRect(0, 320 - barHeight, 240, barHeight);
		graphics.setColor(0x47, 0x37, 0x23);
		// Levels 0 and 1 point to the comic; level 2 and above announce the collection entry.
		if (enemyHp[stageIndex] < 2) {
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
		// The message cannot be dismissed until textSpeed frames have passed.
		if (textTimer > textSpeed && (keyPressed & 0x11020) != 0) {
			nextScreen = 0;
			textTimer = 0;
			if (enemyHp[stageIndex] == 3) {
				challengeDone = false;
			}
			cameraX = 0;
			cameraY = stageIndex;
			try {
				// The image name is "/" + the stage's char + "1.png". If loading fails, background
				// keeps its earlier image.
				background = Image.createImage("/" + charBuf[cameraY] + (cameraX + 1) + ".png");
			} catch (IOException e1) {}
			cleared = true;
			screenState = 18;
		}
	}

	private static void recordResult() {
		switch (stageIndex) {
			// Levels 0 to 2 pass when the success count reaches the target. Level 3 is the
			// challenge and passes only while the failure count stays below the limit in the same
			// table.
			case 0:
				if (enemyHp[stageIndex] < 3) {
					if (comboStreak >= bonusTable2[enemyHp[stageIndex]]) {
						hitMap[stageIndex][enemyHp[stageIndex]] = true;
					} else {
						hitMap[stageIndex][enemyHp[stageIndex]] = false;
					}
				} else {
					if (brokenCount < bonusTable2[enemyHp[stageIndex]]) {
						hitMap[stageIndex][enemyHp[stageIndex]] = true;
					} else {
						hitMap[stageIndex][enemyHp[stageIndex]] = false;
					}
				}

				// The record animation is armed only when the new best score comes with a pass.
				if (enemyDirX[stageIndex] > bestScore[stageIndex]) {
					bestScore[stageIndex] = enemyDirX[stageIndex];
					if (hitMap[stageIndex][enemyHp[stageIndex]]) {
						isShaking = true;
						shakeFrames = hintFrames;
					}
				}
				// cellFlags marks a pass with no failures at all.
				if (hitMap[stageIndex][enemyHp[stageIndex]] && brokenCount <= 0) {
					cellFlags[stageIndex][enemyHp[stageIndex]] = true;
				}
			break;
			case 1:
				if (enemyHp[stageIndex] < 3) {
					if (caughtCount >= catchTargets[enemyHp[stageIndex]]) {
						hitMap[stageIndex][enemyHp[stageIndex]] = true;
					} else {
						hitMap[stageIndex][enemyHp[stageIndex]] = false;
					}
				} else {
					if (bonusCount < catchTargets[enemyHp[stageIndex]]) {
						hitMap[stageIndex][enemyHp[stageIndex]] = true;
					} else {
						hitMap[stageIndex][enemyHp[stageIndex]] = false;
					}
				}

				if (enemyDirX[stageIndex] > bestScore[stageIndex]) {
					bestScore[stageIndex] = enemyDirX[stageIndex];
					if (hitMap[stageIndex][enemyHp[stageIndex]]) {
						isShaking = true;
						shakeFrames = hintFrames;
					}
				}
				if (hitMap[stageIndex][enemyHp[stageIndex]] && bonusCount <= 0) {
					cellFlags[stageIndex][enemyHp[stageIndex]] = true;
				}
			break;
			case 2:
				if (enemyHp[stageIndex] < 3) {
					if (charItemCount >= levelIconIndex[enemyHp[stageIndex]]) {
						hitMap[stageIndex][enemyHp[stageIndex]] = true;
					} else {
						hitMap[stageIndex][enemyHp[stageIndex]] = false;
					}
				} else {
					if (bestScore2 < levelIconIndex[enemyHp[stageIndex]]) {
						hitMap[stageIndex][enemyHp[stageIndex]] = true;
					} else {
						hitMap[stageIndex][enemyHp[stageIndex]] = false;
					}
				}

				if (enemyDirX[stageIndex] > bestScore[stageIndex]) {
					bestScore[stageIndex] = enemyDirX[stageIndex];
					if (hitMap[stageIndex][enemyHp[stageIndex]]) {
						isShaking = true;
						shakeFrames = hintFrames;
					}
				}
				if (hitMap[stageIndex][enemyHp[stageIndex]] && bestScore2 <= 0) {
					cellFlags[stageIndex][enemyHp[stageIndex]] = true;
				}
			break;
			case 3:
				if (enemyHp[stageIndex] < 3) {
					if (destroyedCount >= destroyTargets[enemyHp[stageIndex]]) {
						hitMap[stageIndex][enemyHp[stageIndex]] = true;
					} else {
						hitMap[stageIndex][enemyHp[stageIndex]] = false;
					}
				} else {
					if (burstCount < destroyTargets[enemyHp[stageIndex]]) {
						hitMap[stageIndex][enemyHp[stageIndex]] = true;
					} else {
						hitMap[stageIndex][enemyHp[stageIndex]] = false;
					}
				}

				// 时间用尽时, 每个为0的标记加500分
				if (roundTimer[stageIndex] <= 0) {
					for (int i1 = 0; i1 < bonusFlags.length; i1++) {
						if (bonusFlags[i1] == 0) {
							enemyDirX[stageIndex] += 500;
						}
					}
				}
				if (enemyDirX[stageIndex] > bestScore[stageIndex]) {
					bestScore[stageIndex] = enemyDirX[stageIndex];
					if (hitMap[stageIndex][enemyHp[stageIndex]]) {
						isShaking = true;
						shakeFrames = hintFrames;
					}
				}
				if (hitMap[stageIndex][enemyHp[stageIndex]] && burstCount <= 0) {
					cellFlags[stageIndex][enemyHp[stageIndex]] = true;
				}
			break;
		}
	}

	/** 在水平居中的位置绘制结果图集中的一帧. */
	private static void drawCenteredFrame(int i1, int i2) {
		// The frame width is at index 2; x = (240 - width) / 2, so a 100 px frame is drawn at x =
		// 70.
		drawFrame(bonusSheet, bonusFrames, i1, (240 - bonusFrames[i1][2]) >> 1, i2, 0);
	}

	private static void drawRoundTransition() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0xff, 0xff, 0xea);
		// The panel's half-height grows 3 px per frame and is capped at 20, so it is fully open
		// from frame 7 (3 * 7 = 21, clamped to 20).
		int i1 = 3 * animTimer < 20 ? 3 * animTimer : 20;
		graphics.fillRect(0, 160 - i1, 240, 2 * i1);
		graphics.setColor(0x92, 0x77, 0x5a);
		graphics.fillRect(0, 160 - i1 - barHeight, 240, barHeight);
		graphics.fillRect(0, 160 + i1, 240, barHeight);
		// recordResult runs exactly once per transition, on the first frame while animTimer is
		// still 0, before it is incremented.
		if (animTimer == 0) {
			recordResult();
		}
		animTimer++;
		// Frames 5 to 14 show the round-end frame and frames 15 to 29 show the pass or fail frame.
		// From frame 30 the stage resources are released and the loading screen starts.
		if (animTimer < 15) {
			if (animTimer >= 5) {
				if (enemyHp[stageIndex] < 3) {
					if (stageIndex != 2 || (stageIndex == 2 && !cancelled)) {
						drawCenteredFrame(0, 152);
					} else if (stageIndex == 2 && cancelled) {
						drawCenteredFrame(1, 152);
						if (animTimer >= 15) {
							animTimer = 30;
						}
					}
				} else if (enemyHp[stageIndex] >= 3) {
					drawCenteredFrame(2, 152);
					if (animTimer >= 15) {
						animTimer = 30;
					}
				}
			}
		} else if (animTimer < 30) {
			if (enemyHp[stageIndex] < 3) {
				if (hitMap[stageIndex][enemyHp[stageIndex]]) {
					drawCenteredFrame(1, 152);
				} else {
					drawCenteredFrame(2, 152);
				}
			} else if (enemyHp[stageIndex] >= 3) {
				drawCenteredFrame(2, 152);
			}
		} else {
			switch (stageIndex) {
				case 0:
					releaseMenuResources();
				break;
				case 1:
					releaseGameResources();
				break;
				case 2:
					releaseSceneImages();
				break;
				case 3:
					releaseLevelImages();
				break;
			}
			screenState = 19;
			loadStage = 0;
			loadNextStage = 24;
			nextScreen = 1;
			animTimer = 0;
		}
	}
}
