import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
  public static boolean musicOn
  = true;
	
	public static boolean paused = false;
	public static boolean visible = true;
	public static int keyPressed = 0;
	public static Graphics graphics = null;
	private static boolean hasProgress;
	public static DirectGraphics directGraphics = null;
	/**
	 * Monospace face, plain style, small size.
	 */
	public static Font font = Font.getFont(32, 0, 8);
	public static int screenState = 0;
	public static int lastScreen = 0;
	public static boolean paused2 = false;
	private static int comboCount2 = 0;
	private static int levelIndex = 1;
	private static int pageIndex = 1;
	public static Image[] images;
	public static String[] characterNames
    = {"sanmao4", "sanmao3", "sanmao2", 
			"sanmao", "zhang", "yanhua", "great"};
	long frameDelay;
	
	private static boolean cheatMode = false;
	static int frameCount;
	static boolean isLoaded;
  static boolean confirmQuit;
  static boolean confirmClear;
  static int confirmChoice;
  static int cursorY2;
  static boolean unlocked[];
  static boolean galleryLocked;
  static boolean galleryFromGame;
  static int stageIndex;
  static int galleryPage;
  static char charBuf[];
  static int galleryPageCounts[];
	
  static Image background;
  static int galleryTitleY;
  static int listTitleY;
  static int cursorX;
  static int cursorY;
  static int counts[];
  static boolean cellFlags[][];

  static boolean gameWon;
  static boolean categoryEnabled[];
  static boolean challengeUnlocked;

  static Image backgroundImage;
  static Image rowHighlight;
  static Image bgGround;
  static Image rowSheet;
  static short catFrames[][];
  static short buttonLayout[][];
  static short bulletFrames[][];
  static short cardLayout[][];
  static Image buttonSheet2;
  static Image arrowImage;
  static Image backgroundImage2;
  static Image fanwanImage;
  static short arrowLayout[][];
  static Actor actors[];
  static Actor heroActor;
  static Actor extraActors[];
  static Actor cursorActor;
  static Actor markerActor;
  static Actor iconActor;
  static Actor signActor;
  static Actor bannerActor;
  static int animTimer;
  static int barHeight;
  static int loadStage;
  public static int cameraY;
  static boolean categoryFlags[];
  static int enemyHp[];
  static boolean hitMap[][];
  static boolean goToMenu;
  private static char bufferChars[];

	private static boolean canPlayMusic
	;


	private static void drawOptions() {
	  beginFrame();
	  graphics.setClip(0, 0, 240, 320);
	  drawMenuButton(5, 120);
	  graphics.setColor(0);
	  if(canPlayMusic)
	    graphics.drawString("音乐 开", 120, 160, 17);
	  else
	    graphics.drawString("音乐 关", 120, 160, 17);
	  drawBottomPanel();
	  if((keyPressed & 0x11020) != 0)
	  {
	    canPlayMusic = !canPlayMusic;
	    if(canPlayMusic)
	      setMusicPlaying(true);
	    else
	      stopMusic();
	  }
	  // Goes back to screen 3 when hasProgress is set, otherwise to 12.
	  if((keyPressed & 0x2000) != 0)
	    if(hasProgress)
	      screenState = 3;
	    else
	      screenState = 12;
	}

  	private static final void drawQuitConfirm()
	{
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0xffffff);
		graphics.drawString("\u662F\u5426\u9000\u51FA\u6E38\u620F", 120, 160, 0x21);
		// Anchor 36 is BOTTOM|LEFT and anchor 40 is BOTTOM|RIGHT, placing the two answers in the
		// lower screen corners.
		graphics.drawString("\u662F", 0, 320, 36);
		graphics.drawString("\u5426", 240, 320, 40);
		// 0x1000 closes music and stops the loop. 0x2000 only dismisses the dialog.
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

	private static final void drawMainMenu()
	{
		// Open confirmation dialogs replace the whole menu until they are answered.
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
		graphics.drawImage(backgroundImage2, 120, 160, 3);
		graphics.drawImage(buttonSheet2, 120, 315, 0x21);
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 273, 240, 30);
		// Until confirmed, the menu shows only the entry prompt and ignores navigation.
		if(isLoaded)
		{
			graphics.setColor(0);
			graphics.drawString("\u6309" + "5\u952E\u8FDB\u5165", 120, 273, 17);
			if((keyPressed & 0x10020) != 0)
			{
				isLoaded = false;
				resetInput(2);
			}
			return;
		}
		if((keyPressed & 0x8010) != 0)
			comboCount2 = --comboCount2 >= 0 ? comboCount2 : 8;
		else
		if((keyPressed & 0x20040) != 0)
			comboCount2 = ++comboCount2 <= 8 ? comboCount2 : 0;
		drawMenuButton(comboCount2, 280);
		// Shift binds looser than minus, so this is (240 - width) >> 1, the left edge of the
		// centred button, then 15 px further left. For example, a 100 px button gives 70 - 15 =
		// 55.
		drawFrame(arrowImage, arrowLayout, 0, (240 -  catFrames[comboCount2][2] >> 1) - 15, 281, 0);
		// This is (240 + width) >> 1, the button's right edge. The arrow starts 15 - arrowWidth px
		// past it, so its right side ends 15 px beyond the button.
		drawFrame(arrowImage, arrowLayout, 1, (240 +  catFrames[comboCount2][2] >> 1) + (15 -  arrowLayout[1][2]), 281, 0);
		if((keyPressed & 0x11020) != 0)
		{
			if(comboCount2 == 0)
			{
       // New game: if any save record exists, ask to clear it first. Otherwise go straight to
       // screen 16.
       if(getSaveRecordCount() > 0)
        confirmClear = true;
       else
       {
        screenState = 16;
        resetInput(2);
       }
			}
			else
			if(comboCount2 == 1)
			{
       if(getSaveRecordCount() > 0)
       {
        loadSave();
        // Rebuilds counts from the save: 2 if hitMap[i][1] or [i][2] is set, else 1 if [i][0] is
        // set, else 0. The same rule is repeated after clearing and on leaving the gallery, so
        // keep the copies in step.
        for(int i = 0; i < counts.length; i++)
        {
         counts[i] = 0;
         if(hitMap[i][1] || hitMap[i][2])
          counts[i] = 2;
         else
         if(hitMap[i][0])
          counts[i] = 1;
        }

        // Runs after the rebuild so that cheat mode always overrides the saved values with 2.
        if(cheatMode)
         for(int i = 0; i < counts.length; i++)
          counts[i] = 2;

        screenState = 16;
        resetInput(2);
       }
			}
			else
			if(comboCount2 == 2)
			{
        loadSave();
        for(int i = 0; i < categoryEnabled.length; i++)
         categoryEnabled[i] = hitMap[i][2];

        loadWithSuffixAndLayout("/word" + ".txt", 3, Integer.toString(5), font, 1, 220, 260);
        pageIndex = 1;
        gameWon = true;
        screenState = 22;
			}
			else
			if(comboCount2 == 3)
			{
			 loadSave();
			 if(cheatMode)
			  for(int i2 = 0; i2 < unlocked.length; i2++)
			   unlocked[i2] = true;

			 // Moves the cursor to the first unlocked entry. If none is unlocked, cursorY2 keeps
			 // its previous value.
			 for(int i3 = 0; i3 < unlocked.length; i3++)
			  if(unlocked[i3])
			  {
			   cursorY2 = i3;
			   break;
			  }
			 resetText();
			 screenState = 17;
			} else
			if(comboCount2 == 4)
			{
			 stopMusic();
			 goToMenu = true;
			 MenuScreen menu = new MenuScreen(Display.getDisplay(GTSMIDlet.instance) , GTSMIDlet.engine);
			 menu.show(147);
			} else
			if(comboCount2 == 5)
			{
			 resetInput(2);
			 screenState = 4;
			 hasProgress = true;
			} else
			if(comboCount2 == 6)
			{
        levelIndex = 0;
        screenState = 5;
        hasProgress = true;
			}
			else
			if(comboCount2 == 7)
			{
        loadAndLayout("/word" + ".txt", 1, font, 1, 220, 260);
        pageIndex = 1;
        screenState = 6;
			}
			else
			if(comboCount2 == 8)
				confirmQuit = true;
		}
		checkSecretKey(keyPressed);
		if(cheatMode)
		{
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			// Anchor 68 is BASELINE|LEFT.
			graphics.drawString("cheat", 0, 315, 68);
		}
	}

	private static final void drawClearConfirm()
	 {
  beginFrame();
  graphics.setClip(0, 0, 240, 320);
  graphics.setColor(255, 255, 234);
  graphics.fillRect(0, 114, 240, 92);
  graphics.setColor(146, 119, 90);
  graphics.fillRect(0, 114 - barHeight, 240, barHeight);
  graphics.fillRect(0, 206, 240, barHeight);

  graphics.setColor(0);
  graphics.drawString("是否清空记录", 120, 115, 17);
  if(confirmChoice == 0)
  {
    graphics.setColor(255);
    graphics.drawString("是", 120, 143, 17);
    graphics.setColor(0);
    graphics.drawString("否", 120, 171, 17);
  } else
  {
    graphics.setColor(0);
    graphics.drawString("是", 120, 143, 17);
    graphics.setColor(255);
    graphics.drawString("否", 120, 171, 17);
  }
  if((keyPressed & 0x4004) != 0)
   confirmChoice = --confirmChoice >= 0 ? confirmChoice : 1;
  else
  if((keyPressed & 0x40100) != 0)
   confirmChoice = ++confirmChoice <= 1 ? confirmChoice : 0;
  if((keyPressed & 0x11020) != 0)
  {
   // Choice 0 clears the save and zeroes every count. Choice 1 keeps the save and rebuilds the
   // counts from it.
   if(confirmChoice == 0)
   {
    resetSave();
    for(int i = 0; i < counts.length; i++)
     counts[i] = 0;
   } else
   for(int i = 0; i < counts.length; i++)
   {
    counts[i] = 0;
    if(hitMap[i][1] || hitMap[i][2])
     counts[i] = 2;
    else
     if(hitMap[i][0])
      counts[i] = 1;
   }

   if(cheatMode)
    for(int i = 0; i < counts.length; i++)
     counts[i] = 2;

   confirmClear = false;
   screenState = 16;
   resetInput(2);
   comboCount2 = 0;
  }
 }
	
	private static void drawPageList() {
		graphics.setClip(0, 0, 240, 320);
	  graphics.setColor(255, 255, 234);
	  graphics.fillRect(0, 0, 240, 320);
	  graphics.setColor(146, 119, 90);
	  graphics.fillRect(0, 0, 240, barHeight);
	  graphics.fillRect(0, 320 - barHeight, 240, barHeight);
	  // The text is loaded only while bufferChars is null, so this happens once rather than every
	  // frame.
	  if(bufferChars == null) {
	  	loadWithSuffixAndLayout("/word" + ".txt", 3, Integer.toString(6), font, 1, 220, 260);
	  	pageIndex = 1;
	  }
	
	  graphics.setColor(71, 55, 35);
	  drawText(graphics, pageIndex, 10, 30);
	  drawNumber(120, 315, pageIndex, getLineCount());
	}
	
	private static void drawLevelSelect() {
		beginFrame();
		graphics.setClip(0, 0, 240, 320);
		drawMenuButton(3, listTitleY);
		drawTopPanel();
		drawBottomPanel();
		for(int i = 0; i < 4; i++)
			if(i == cursorY2)
				drawLevelRow(i, 50 + 25 * i, 4);
			else
				drawLevelRow(i, 50 + 25 * i, 0);
		
		if(galleryLocked) {
			drawPageList();
			if((keyPressed & 0x4004) != 0) {
				// The page clamps at 1 rather than wrapping.
				pageIndex = --pageIndex >= 1 ? pageIndex : 1;
	    } else {
	    	// Advancing is tested only before the last page. On the last page the confirm bits
	    	// close the panel instead, so one press never does both.
	    	if(pageIndex < getLineCount() && (keyPressed & 0x51120) != 0) {
	    		pageIndex = ++pageIndex <= getLineCount() ? pageIndex : getLineCount();
        } else if (pageIndex >= getLineCount() && (keyPressed & 0x11020) != 0) {
      		galleryLocked = false;
      		resetInput(3);
        }
	    }
			return;
		}
		if((keyPressed & 0x4004) != 0) {
			cursorY2 = cursorY2 - 1 >= 0 ? cursorY2 - 1 : 3;
		} else if((keyPressed & 0x40100) != 0) {
			cursorY2 = cursorY2 + 1 <= 3 ? cursorY2 + 1 : 0;
		} else if((keyPressed & 0x11020) != 0) {
			if(unlocked[cursorY2])
			{
				resetText();
				galleryPage = 0;
				stageIndex = cursorY2;
				try
				{
					// The path is "/" + charBuf[stageIndex] + (galleryPage + 1) + ".png", so page
					// 0 of an entry whose char is 'a' loads "/a1.png". On IOException the old
					// background stays.
					background = Image.createImage((new StringBuffer()).append("/").append(charBuf[stageIndex]).append(galleryPage + 1).append(".png").toString());
				}
				catch(IOException e) { }
				screenState = 18;
				galleryFromGame = false;
			} else
			{
				galleryLocked = true;
				resetInput(3);
			}
		}
		if((keyPressed & 0x2000) != 0) {
			resetText();
			screenState = 3;
		}
	}
	
	private static void drawLevelRow(int i, int y, int j)
	{
			drawFrame(backgroundImage, buttonLayout, i + j, 240 -  buttonLayout[stageIndex][2] >> 1, y, 0);
	}

	private static void drawCredits()
	{
		beginFrame();
		graphics.setClip(0, 0, 240, 320);
		// Clips to the centred image plus a 3 px border on each side. A 200x300 image gives a clip
		// of x=17, y=7, w=206, h=306, and the fill below paints that border.
		graphics.setClip((240 - background.getWidth() >> 1) - 3, (320 - background.getHeight() >> 1) - 3, background.getWidth() + 6, background.getHeight() + 6);
		graphics.setColor(76, 72, 72);
		graphics.fillRect((240 - background.getWidth() >> 1) - 3, (320 - background.getHeight() >> 1) - 3, background.getWidth() + 6, background.getHeight() + 6);
		graphics.drawImage(background, 120, 160, 3);
		graphics.setClip(0, 0, 240, 320);
		drawLevelRow(stageIndex, galleryTitleY, 0);
		drawNumber(120, 315, galleryPage + 1, galleryPageCounts[stageIndex]);
		drawBottomPanel();
		if((keyPressed & 0x8010) != 0)
		{
			// Wraps from page 0 to the last page, galleryPageCounts[stageIndex] - 1. The next
			// branch wraps back to 0.
			galleryPage = galleryPage - 1 >= 0 ? galleryPage - 1 : galleryPageCounts[stageIndex] - 1;
			try
			{
				background = Image.createImage((new StringBuffer()).append("/").append(charBuf[stageIndex]).append(galleryPage + 1).append(".png").toString());

			}
			catch(IOException e) { }
		} else
		if((keyPressed & 0x30060) != 0)
		{
			galleryPage = galleryPage + 1 <= galleryPageCounts[stageIndex] - 1 ? galleryPage + 1 : 0;
			try
			{
				background = Image.createImage((new StringBuffer()).append("/").append(charBuf[stageIndex]).append(galleryPage + 1).append(".png").toString());

			}
			catch(IOException e) { }
		}
		if((keyPressed & 0x2000) != 0)
		{
			background = null;
			stageIndex =0;
			if(galleryFromGame)
			{
				galleryFromGame = false;
				if(getSaveRecordCount() > 0)
		    {
		     loadSave();
		     for(int i3 = 0; i3 < counts.length; i3++)
		     {
		      counts[i3] = 0;
		      if(hitMap[i3][1] || hitMap[i3][2])
		       counts[i3] = 2;
		      else
		      if(hitMap[i3][0])
		       counts[i3] = 1;
		     }

		    }
		    if(cheatMode)
		     for(int j3 = 0; j3 < counts.length; j3++)
		      counts[j3] = 2;

		    resetInput(2);
		    // Entered from the game, the exit goes back to screen 16 unless enemyHp for the
		    // current row is at least 3. In that case the category list is reloaded and screen 22
		    // opens.
		    if(enemyHp[cameraY] < 3)
		    {
		     screenState = 16;
		     return;
		    }
		    pageIndex = 1;
				loadSave();
				for(int j = 0; j < categoryEnabled.length; j++)
				 categoryEnabled[j] = hitMap[j][2];

				screenState = 22;
				return;
			}
			resetText();
			screenState = 17;
		}
	}

	private static void drawWordRow(int i, int y, int j)
	{
		// the selected row gets the highlight image behind it
		if(j != 0)
			graphics.drawImage(rowHighlight, 120, y + 40 * i - 10, 17);
		// Adding j = 4 selects the highlighted frame of the same row. Rows sit 40 px apart,
		// starting at y.
		drawFrame(rowSheet, cardLayout, i + j, 240 -  cardLayout[i + j][2] >> 1, y + 40 * i, 0);
	}

	private static void drawSubRow(int i, int j, boolean flag)
	{
		if(flag)
			graphics.drawImage(fanwanImage, (240 +  cardLayout[cameraY][2] >> 1) - 15, 30 + 40 * cameraY - 10 + cursorY * 14, 0);
		drawFrame(bgGround, bulletFrames, i + j, (240 +  cardLayout[cameraY][2] >> 1) + 5, 30 + 40 * cameraY - 10 + i * 14, 0);
	}

	private static void drawIntro2() {
		beginFrame();
		graphics.setClip(0, 0, 240, 320);
		drawTopPanel();
		drawBottomPanel();
		for(int i = 0; i <= 3; i++) {
			if(cameraY == i) {
				drawWordRow(i, 30, 4);
      } else {
      	drawWordRow(i, 30, 0);
      }
		}
		switch(cursorX) {
			case 0:
				if((keyPressed & 0x4004) != 0) {
					cameraY = --cameraY >= 0 ? cameraY : 3;
		    } else if((keyPressed & 0x40100) != 0) {
		    	cameraY = ++cameraY <= 3 ? cameraY : 0;
		    } else if((keyPressed & 0x11020) != 0) {
		    	cursorX = 1;
		    }
				break;
			case 1:
				// Inclusive bound: counts holds the highest selectable index, so a count of 0
				// still shows one sub-row and 2 shows three.
				for(int i = 0; i <= counts[cameraY]; i++)
					if(i == cursorY) {
						if(cellFlags[cameraY][cursorY]) {
							drawSubRow(i, 3, true);
			      } else {
			      	drawSubRow(i, 3, false);
			      }
					} else {
						drawSubRow(i, 0, false);
			    }
		
				if((keyPressed & 0x4004) != 0) {
					// Wraps between 0 and counts[cameraY], matching the inclusive range drawn
					// above.
					cursorY = --cursorY >= 0 ? cursorY : counts[cameraY];
		    } else if((keyPressed & 0x40100) != 0) {
		    	cursorY = ++cursorY <= counts[cameraY] ? cursorY : 0;
		    } else if((keyPressed & 0x11020) != 0) {
		    	initState(cameraY, cursorY);
		    	cursorX = 0;
		    	cursorY = 0;
		    	screenState = 19;
		    	// loadStage is one-based, so row 0 becomes stage 1.
		    	loadStage = cameraY+1;
		    } else if((keyPressed & 0x2000) != 0) {
		     cursorX = 0;
		     cursorY = 0;
		     resetInput(3);
		     return;
		    }
				break;
		}
		// Only the outer list leaves on 0x2000. In the sub-list the same key already returned
		// above after closing it.
		if(cursorX == 0 && (keyPressed & 0x2000) != 0) {
			screenState = 3;
			if(getSaveRecordCount() > 0) {
				comboCount2 = 1;
      } else {
      	comboCount2 = 0;
      }
		}
	}
	
	private static void drawWordPage()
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
			loadWithSuffixAndLayout("/word" + ".txt", 3, Integer.toString(5), font, 1, 220, 260);
			pageIndex = 1;
		}
		drawText(graphics, pageIndex, 10, 30);
		drawNumber(120, 315, pageIndex, getLineCount());
		if((keyPressed & 0x4004) != 0)
		{
			// Returning after a page change stops the same key press from also closing the text on
			// this frame.
			pageIndex = --pageIndex >= 1 ? pageIndex : 1;
			return;
		}
		if(pageIndex < getLineCount() && (keyPressed & 0x51120) != 0)
		{
			pageIndex = ++pageIndex <= getLineCount() ? pageIndex : getLineCount();
			return;
		}
		// This close test uses mask 0x13020, while the other text panels use 0x11020.
		if(pageIndex >= getLineCount() && (keyPressed & 0x13020) != 0)
		{
			// Clearing gameWon makes drawBookScreen show the category list again on the next
			// frame.
			resetText();
			gameWon = false;
			cameraY = 0;
		}
	}

	private static void drawFinishedPage()
	{
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(255, 255, 234);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(146, 119, 90);
		graphics.fillRect(0, 0, 240, barHeight);
		graphics.fillRect(0, 320 - barHeight, 240, barHeight);
		if(bufferChars == null)
		{
			loadWithSuffixAndLayout("/word" + ".txt", 3, Integer.toString(7), font, 1, 220, 260);
			pageIndex = 1;
		}
		graphics.setColor(71, 55, 35);
		drawText(graphics, pageIndex, 10, 30);
		drawNumber(120, 315, pageIndex, getLineCount());
	}

	private static void drawBookScreen() {
		if(gameWon) {
			drawWordPage();
			return;
		}
		beginFrame();
		graphics.setClip(0, 0, 240, 320);
		drawTopPanel();
		drawBottomPanel();
		for(int i = 0; i <= 3; i++) {
			if(cameraY == i) {
				drawWordRow(i, 30, 4);
      } else {
      	drawWordRow(i, 30, 0);
      }
		}
		if(challengeUnlocked) {
			drawFinishedPage();
			if((keyPressed & 0x4004) != 0) {
				pageIndex = --pageIndex >= 1 ? pageIndex : 1;
      } else if(pageIndex < getLineCount() && (keyPressed & 0x51120) != 0) {
      	pageIndex = ++pageIndex <= getLineCount() ? pageIndex : getLineCount();
      } else if(pageIndex >= getLineCount() && (keyPressed & 0x11020) != 0) {
      	challengeUnlocked = false;
      	resetInput(3);
      }
			return;
		}
		if((keyPressed & 0x4004) != 0) {
			cameraY = cameraY - 1 >= 0 ? cameraY - 1 : 3;
    } else if((keyPressed & 0x40100) != 0) {
    	cameraY = cameraY + 1 <= 3 ? cameraY + 1 : 0;
    } else if((keyPressed & 0x11020) != 0) {
    	// categoryEnabled mirrors hitMap[i][2], copied when this screen is entered from the menu
    	// or the gallery.
    	if(categoryEnabled[cameraY])
      {
       resetText();
       initState(cameraY, 3);
       cursorY = 0;
       categoryFlags[cameraY] = false;
       screenState = 19;
       loadStage = cameraY + 1;
      } else
      {
       challengeUnlocked = true;
       resetInput(3);
      }
    }
		if((keyPressed & 0x2000) != 0) {
			resetText();
			comboCount2 = 2;
			screenState = 3;
		}
	}
}
