import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements  Runnable {

	public static boolean musicOn = true;
	public static boolean paused;
	public static boolean stopped = true;
	public static int keyHeld;
	public static int releasedKeys;
	public static int consumedKeys;
	public static int keyPressed;
	public static boolean fireHeld;
	public static int frameCounter;
	public static Graphics graphics;
	public static DirectGraphics directGraphics;
	public static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int screenState = 0;
	public static int lastScreen;
	public static boolean paused2;
	private static int comboCount2 = 0;
	private static int pageIndex = 1;
	private static int[] idMap;
	long frameDelay;
	static Image boardSheet;
	static Image countByIndex;
	static Image dialogSheet;
	static short boardPixels_menu[][];
	static short coinPixels[][];
	static AnimationPlayer[] actorList;
	static AnimationPlayer bgSprite;
	static AnimationPlayer bg2Sprite;
	static AnimationPlayer cursorSprite;
	static AnimationPlayer[] catSprites;
	static AnimationPlayer[] bulletSprites;
	static AnimationPlayer[] catSprites3;
	static AnimationPlayer hintItem;
	static AnimationPlayer cursorPanel;
	static AnimationPlayer infoPanel;
	static boolean goToMenu;
	private static char[] itemsChars;
	private static int hudX;
	private static int lineCount;
	private static int entryCount;
	private static int hudAlpha;
	private static int hudOffset;
	private static int hudScale;
	private static int hudHeight;
	private static int[] lineStarts;
	private static int[] lineEnds;
	private static int[] breakLines;
	private static int lineHeight;
	private static int alignMode;
	private static int animLoop;
	private static int animPhase;
	private static int offsetX;
	static int bulletX[];
	static int bulletY[];
	static int bulletDir[];
	static int bulletTail;
	
	/**
	 * Draws a non-negative number as 8-px-wide glyphs from boardPixels_menu, and negatives are
	 * shown as 0. For 305 the loop stops at digit 1000, leaving 3 digits, a 24 px width and a
	 * divisor of 100. The anchor bits follow Graphics: RIGHT (8) shifts left by the full width,
	 * HCENTER (1) by half, and BOTTOM (32) raises the digits 10 px.
	 */
	private static void drawNumber2(int number, int x, int y, int anchor) {
		int digit;
		int tempValue;
		if(number < 0)
			number = 0;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth();
		int clipH = graphics.getClipHeight();
		tempValue = 1;
		int tempHeight = 8;
		
		for(digit = 10; number / digit > 0; digit = 10 * digit){
			tempHeight += 8;
			tempValue++;
		}
		digit = digit / 10;
		if((anchor & 0x08) != 0)
			x -= tempHeight;
		if((anchor & 0x01) != 0)
			x -= tempHeight >> 1;

		if((anchor & 32) != 0)
			y = y - 10;

		// Peels off the leading digit each pass, so 305 draws 3, 0, 5 and the divisor falls 100,
		// 10, 1.
		for(int i = 0; i < tempValue; i++){
			drawFrame(boardSheet, boardPixels_menu, number / digit, x + i * 8, y, 0);
			number -= number / digit * digit;
			digit /= 10;
		}
		// Puts back the clip that was saved on entry.
		graphics.setClip(clipX, clipY, clipW, clipH);
	}

	
	private static void drawTopPanel(){
		drawFrame(dialogSheet, coinPixels, 0, 0, 320 - coinPixels[0][3], 0);
	}
	
	private static void drawBottomPanel(){
		drawFrame(dialogSheet, coinPixels, 1, 240 - coinPixels[1][2], 320 - coinPixels[1][3], 0);        	
	}
	
	private static void drawFooter() {
		graphics.drawImage(countByIndex, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Draws a two-ring framed bar whose fill is proportional to value/maxValue. Values above
	 * maxValue are clamped. A maxValue of 0 throws ArithmeticException.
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
		// With barWidth 100, value 50 and maxValue 200, the fill is 25 - 3 = 22 px. When the
		// result is negative, fillRect draws nothing.
		g.fillRect(barX + 2, barY + 2, (barWidth * value) / maxValue - 3, barHeight - 3);
	}

	private static void adjustSelection(){
		// The first mask holds KEY_NUM2 and the up code, and it steps back without going below 1.
		// The second mask holds NUM8, NUM5 and codes 2, 5 and 6, and it steps forward without
		// going past getLineCount().
		if((keyPressed & 0x4004) != 0){
			--pageIndex;
			pageIndex = pageIndex >= 1 ? pageIndex : 1;
		} else if((keyPressed & 0x51120) != 0){
			++pageIndex;
			pageIndex = pageIndex <= getLineCount() ? pageIndex : getLineCount();
		}
	}

	private static void fillScreen(int color){
		graphics.setColor(color);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
	}

	private static void stopLoop() {
		stopped = true;
		musicOn = false;
	}

	/**
	 * Paces frames at no less than 100 ms by busy-yielding. The loop runs until stopLoop clears
	 * musicOn, then the MIDlet is destroyed.
	 */
	public final void run(){
		Thread.yield();
		beginLoop();
		while(musicOn){
			long tempTime = System.currentTimeMillis();   			
			// frameCounter counts down once per frame, and keyPressed ignores input while it is
			// above 0.
			if(frameCounter > 0){
				--frameCounter;
			}
			repaintCanvas();
			while (System.currentTimeMillis() - tempTime < 100L)
				Thread.yield();

			// Real frame time, which is always 100 ms or more.
			frameDelay = System.currentTimeMillis() - tempTime;   			
		}
		GTSMIDlet.instance.destroyApp(true);
	}

	private static void beginLoop() {
		stopped = false;
	}

	public GameCanvas() {
		// The canvas is made current before the thread starts, so the first repaint goes to a
		// visible display.
		Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
		
		new Thread(this).start();
	}

	public final void refreshCanvas(){
		// A pending requestRedisplay makes the canvas current again before the repaint.
		if(paused){
			paused = false;
			Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
		}
		repaint();
	}

	public static void hideCanvas() {
		Display.getDisplay(GTSMIDlet.instance).setCurrent(null);
	}
	
	public static void requestRedisplay() {
		paused = true;
	}

	public final void hideNotify(){
    	// Clears input and blocks key presses for one frame, so a key held while hidden is not
    	// seen on return.
    	resetInput(1);
    	stopMusic();
    	// While heading to the menu, the screen state is left alone.
    	if(goToMenu){
    		return;
    	}
    	if(screenState == 12 && paused2 == false)
    	{
    		paused2 = true;
    		comboCount2 = 1;
        	resetInput(1);
    	}
    	// Only the first hide records lastScreen. A second hide while already on 23 would
    	// otherwise overwrite it with 23.
    	if(screenState != 23){
	    	lastScreen = screenState;
			screenState = 23;
    	}
	}

	public final void showNotify(){}

	private void repaintCanvas(){
		repaint();
		// Forces the paint to finish within this frame, before the timing wait.
		serviceRepaints();
	}
	 
	// Maps a device key code to the game's key bit mask.
	private static final int mapKeyCode(int keyCode) {
		int value = 0;
		
		switch (keyCode) {
			// The negative and positive forms of each code map to the same bit. Unknown codes give
			// 0.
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

	public final void keyPressed(final int keyCode){
		if(frameCounter > 0)
			return;

		// Replaces instead of OR-ing, so only the most recent press is held.
		keyHeld = mapKeyCode(keyCode);
	}

	public final void keyReleased(final int keyCode){
		fireHeld = false;

		int mappedKey = mapKeyCode(keyCode);

		// A key the game has already consumed is dropped from keyHeld. Otherwise the release is
		// remembered, so a press and release inside one frame is still seen.
		if((consumedKeys & mappedKey) != 0){
			keyHeld &= ~mappedKey;
		} else {
			releasedKeys |= mappedKey;
		}
	}
	
	private static void resetInput(final int delayFrames) 
	{ 
	    frameCounter = delayFrames; 
	    consumedKeys = 0; 
	    keyPressed = 0; 
	    keyHeld = 0; 
	} 

	/**
	 * Shows one source rectangle of image at (dstX, dstY). It clips to the destination and draws
	 * the whole image offset by the source origin (20 = TOP|LEFT). Transform is 0, 90, 180 or 270,
	 * plus DirectGraphics flip bits.
	 */
	public static final void drawRegion(Image image, int srcX, int srcY, int width, int height, int dstX, int dstY, int transform){
		if(transform == 90 || transform == 180 || transform == 270){
			int tempCount = transform / 90;
			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();

			// Rotate the source rectangle by 90 degrees per step.
			while(tempCount-- > 0){
				int temp3 = srcY;
				srcY = imageWidth - (srcX + width);
				srcX = temp3;
				temp3 = height;
				height = width;
				width = temp3;
				temp3 = imageWidth;
				imageWidth = imageHeight;
				imageHeight = temp3;
			}
		}

		// 16384 and 8192 are DirectGraphics FLIP_VERTICAL and FLIP_HORIZONTAL. Each mirrors the
		// source rectangle on its axis.
		if((transform & 16384) != 0){
			srcY = image.getHeight() - srcY - height;
		}

		if((transform & 8192) != 0){
			srcX = image.getWidth() - srcX - width;
		}

		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();

		graphics.setClip(dstX, dstY, width, height);

		if(transform != 0){
			directGraphics.drawImage(image, dstX - srcX, dstY - srcY, 20, transform);
		}else{
			graphics.drawImage(image, dstX - srcX, dstY - srcY, 20);
		}

		// Restores the caller's clip, which was narrowed above.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Loads "/name.png". On failure it logs and returns null, so callers must handle a null image.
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
	 * Reads "/<index>.sid". The file holds a count byte, then per entry one skipped byte and four
	 * little-endian shorts. Any error is swallowed, giving null or a partly filled table. A count
	 * byte above 127 reads as negative and yields null.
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
	 * Reverse lookup into idMap, which setMapping must fill first. A missing id throws, which
	 * aborts loadSprite.
	 */
	private static final int findMapping(int idValue){
		for(int i = 0; i < idMap.length; i++){
			if(idMap[i] == idValue)
				return i;
		}
		
		throw new IndexOutOfBoundsException();
	}

	/**
	 * Computes hash * 33 + char with wrapping int overflow. For "ab": 97 * 33 + 98 = 3299.
	 */
	private static int hashString(String str){
		int hash = 0;

		for(int i = 0; i < str.length(); ++i){
			hash = (hash << 5) + hash + (str.charAt(i) & 0xffff);
		}

		return hash;
	}

	/**
	 * Parses "/name.sfb" in little-endian order: a 9-byte header, the origin, two ignored shorts,
	 * a key-to-id table, shapes, frames and sequences. On any error the sprite is still returned,
	 * but setFrameData may not have been called.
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

			short mapping1D = readShort(dataInputStream);
			int[][] map1D = new int[mapping1D][2];
			
			for(int i = 0; i < mapping1D; i++){
				map1D[i][0] = dataInputStream.readByte();
				map1D[i][1] = readInt(dataInputStream);
			}

			short shapeCount = readShort(dataInputStream);
			short[][] shapes = new short[shapeCount][4];
			
			for(int i = 0; i < shapeCount; i++){
				for(int j = 0; j < 4; j++){
					shapes[i][j] = readShort(dataInputStream);
				}
			}

			short map2DCount = readShort(dataInputStream);
			byte[][] map2D = new byte[map2DCount][];
			short[][] sprite_5 = new short[map2DCount][3];
			
			for(int i = 0; i < map2DCount; i++) {
				short id2D = readShort(dataInputStream);
				short frameOriginX = readShort(dataInputStream);
				short frameOriginY = readShort(dataInputStream);
				byte[] data2D = new byte[id2D * 6];

				for(int j = 0; j < id2D; ++j){
					data2D[j * 6 + 0] = dataInputStream.readByte();
					byte temp_byte = dataInputStream.readByte();
					
					// Looks the part's key up in the table and stores the index of its idMap
					// entry. With no match the byte stays 0, and with several matches the last one
					// wins.
					for(int k = 0; k < mapping1D; k++){
						if(map1D[k][0] == temp_byte){
							data2D[j * 6 + 1] = (byte) findMapping(map1D[k][1]);
						}
					}
					// The part fields are stored as bytes, so values outside -128..127 wrap. Flags
					// keep only the low 2 bits.
					data2D[j * 6 + 2] = (byte) readShort(dataInputStream);
					data2D[j * 6 + 3] = (byte) (readShort(dataInputStream) & 3);
					data2D[j * 6 + 4] = (byte) readShort(dataInputStream);
					data2D[j * 6 + 5] = (byte) readShort(dataInputStream);
				}

				map2D[i] = data2D;
				sprite_5[i][0] = id2D;
				sprite_5[i][1] = frameOriginX;
				sprite_5[i][2] = frameOriginY;
			}

			short sequenceCount = readShort(dataInputStream);
			short[][] sprite_6 = new short[sequenceCount][];
			short[][] sprite_7 = new short[sequenceCount][2];
			
			for(int i = 0; i < sequenceCount; ++i){
				short id2D = readShort(dataInputStream);
				short value = (short) (readShort(dataInputStream) & 3);
				short[] seqCoordinates = new short[id2D * 5];
				
				for(int j = 0; j < id2D; ++j){
					// Sequence coordinates are stored relative to the sprite origin read from the
					// header.
					seqCoordinates[j * 5 + 0] = (short) (readShort(dataInputStream) - originX);
					seqCoordinates[j * 5 + 1] = (short) (readShort(dataInputStream) - originY);
					seqCoordinates[j * 5 + 2] = readShort(dataInputStream);
					seqCoordinates[j * 5 + 3] = (short) (readShort(dataInputStream) & 3);
					seqCoordinates[j * 5 + 4] = readShort(dataInputStream);
				}

				sprite_6[i] = seqCoordinates;
				sprite_7[i][0] = id2D;
				sprite_7[i][1] = value;
			}

			sprite.setFrameData(sprite_6, sprite_7, map2D, sprite_5, shapes);
			System.gc();
		} catch (Exception sfb) {
			System.out.println(new StringBuffer().append("create sprite error. name=:").append(resourceName).toString());
			sfb.printStackTrace();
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
		// Bytes 0x34, 0x12 give 0x1234. The cast sign-extends values of 0x8000 and above.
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

	private static void setLineMetrics(int requestedHeight, int margin){
		// Adds a fixed 6 px of leading to the requested height.
		lineHeight = requestedHeight + 6;
		offsetX = margin;
	}
	
	private static void resetText() {
		hudX = 0;
		itemsChars = null;
		lineStarts = null;
		breakLines = null;
		animPhase = -1;
		lineCount = 0;		
		// The marquee starts half the box width in from the left edge.
		animLoop = hudScale >> 1;
		pageIndex = 1;
	}

	private static int getLineCount() {
		return lineCount;
	}	
	
	/**
	 * itemNumID and the values in breakLines, lineStarts and lineEnds are all 1-based. endChar
	 * ends up as the last line number of the item, not a character index. Each colored range runs
	 * from bulletX[i] to bulletY[i] inclusive in the color bulletDir[i], and the ranges are read
	 * in ascending order.
	 */
	private static void drawText(Graphics g, int itemNumID, int itemX, int itemY) {
		int posX = itemX;
		int posY = itemY;
		int startLine = 0;
		int endLine = 0;
		int startChar = 0;
		int endChar = 0;
		int lineLength = 0;

		char[] chars = itemsChars;
		startLine = breakLines[itemNumID - 1];
		endChar = itemNumID < lineCount ? breakLines[itemNumID] - 1 : entryCount;

		Font font = g.getFont();

		switch (alignMode) {
		case 4:
			// Centered lines with colored ranges
			do {
				
				startChar = lineStarts[startLine - 1];
				endLine = lineEnds[startLine - 1];
				lineLength = endLine - startChar;
				if (lineLength != 0) {
					posX = itemX + (hudScale - font.charsWidth(chars, startChar, lineLength)) / 2;
				}
				boolean drawText = false;
				
				for (int i = 0; i < bulletTail; i++) {
					// A range starting on this line draws the plain text before it, then the
					// colored span, then the rest of the line when no later range starts on it.
					if ((bulletX[i] >= startChar && bulletX[i] <= endLine)) {
						int preStartChar;
						preStartChar = 
							i - 1 >= 0 ? 
									(bulletX[i - 1] >= startChar && bulletX[i - 1] <= endLine || bulletY[i - 1] >= startChar && bulletY[i - 1] < endLine ? bulletY[i - 1] + 1 : startChar) : startChar;

						int preWidth = 0;
						if(preStartChar != startChar){
							preWidth = g.getFont().stringWidth(new String(chars, startChar, preStartChar - startChar));
						}
						g.drawChars(chars, preStartChar, bulletX[i] - preStartChar, posX + preWidth, posY, 20);

						int tmpColor = g.getColor();
						int tmpWinth;
						if(preStartChar != startChar){
							tmpWinth = g.getFont().stringWidth(new String(chars, startChar, bulletX[i] - startChar));
						} 
						else
						{
							tmpWinth = g.getFont().stringWidth(new String(chars, preStartChar, bulletX[i] - preStartChar));
						}
						g.setColor(bulletDir[i]);
						int tempEndChar = bulletY[i] < endLine? (bulletY[i] + 1) : endLine;
						g.drawChars(chars, bulletX[i], tempEndChar - bulletX[i], posX + tmpWinth, posY, 20);
						g.setColor(tmpColor);
						if(bulletY[i] < endLine && 
								((i + 1 < bulletTail && bulletX[i + 1] > endLine) || (i + 1 >= bulletTail))
						) {
							tmpWinth += g.getFont().stringWidth(new String(chars, bulletX[i], tempEndChar - bulletX[i]));
							g.drawChars(chars, bulletY[i] + 1,  endLine - (bulletY[i] + 1), posX + tmpWinth, posY, 20);
						}
						drawText = true;
					} 
					else if(bulletX[i] < startChar && bulletY[i] >= startChar){
						int preStartChar = startChar;
						int tempEndChar = bulletY[i] + 1;
						int tmpColor = g.getColor();
						if(bulletY[i]>=endLine){
							tempEndChar = endLine;
						}
						g.setColor(bulletDir[i]);
						g.drawChars(chars, preStartChar, tempEndChar - preStartChar, posX, posY, 20);
						g.setColor(tmpColor);
						if(bulletY[i] < endLine && 
								((i + 1 < bulletTail && bulletX[i + 1] > endLine) || (i + 1 >= bulletTail))
						) {
							int tmpWinth = g.getFont().stringWidth(new String(chars, preStartChar, tempEndChar - preStartChar));
							g.drawChars(chars, bulletY[i] + 1, endLine - bulletY[i] - 1, posX + tmpWinth, posY, 20);
						}
						drawText = true;
					} else if(bulletY[i] > endLine){
						break;
					}
				}
				if(drawText == false){
					lineLength = endLine - startChar;
					if (lineLength != 0) {
						g.drawChars(chars, startChar, lineLength, posX, posY, 20);
					}
				}
				posY += lineHeight;
				startLine += 1;
			} while (startLine <= endChar);
			break;
		case 8:
			// Vertical scrolling text
			startLine = breakLines[0];
			endChar = entryCount;
			int drawRange = posY + hudHeight;
			// Scrolls up 1 px per frame. Once the scroll passes hudOffset + hudHeight, it restarts
			// one line below the box.
			if (animPhase < 0 || animPhase > hudOffset + hudHeight){
				animPhase = lineHeight;
			}
			else{
				animPhase++;
			}
			posY = drawRange - animPhase;
			g.setClip(itemX, itemY, hudScale, hudHeight);

			do {
				startChar = lineStarts[startLine - 1];
				endLine = lineEnds[startLine - 1];
				lineLength = endLine - startChar;				
				// Only lines that overlap the visible box are drawn.
				if (lineLength != 0 && posY > itemY - lineHeight && posY < drawRange) {
					g.drawChars(chars, startChar, lineLength, posX, posY, 20);
				}				
				posY += lineHeight;
				startLine += 1;
			} while (startLine <= endChar);
			break;
		case 16:
			// Horizontal marquee
	        g.setClip(itemX, itemY, hudScale, hudHeight);
	        // Moves 2 px left per frame and restarts at the middle once the text has moved more
	        // than hudAlpha px past the left edge.
	        if (-animLoop > hudAlpha)
	        {
	            animLoop = hudScale >> 1;
	        }
	        else
	        {
	            animLoop -= 2;
	        }
	        g.drawChars(chars, 0, chars.length, posX + animLoop, posY, 20);	       
			break;
		default:
			do {
				startChar = lineStarts[startLine - 1];
				endLine = lineEnds[startLine - 1];
				boolean drawText = false;
				
				for (int i = 0; i < bulletTail; i++) {
					if ((bulletX[i] >= startChar && bulletX[i] <= endLine)) {
						int preStartChar;
						preStartChar = 
							i - 1 >= 0 ? 
									(bulletX[i - 1] >= startChar && bulletX[i - 1] <= endLine || bulletY[i - 1] >= startChar && bulletY[i - 1] < endLine ? bulletY[i - 1] + 1 : startChar) : startChar;

						int preWidth = 0;
						if(preStartChar != startChar){
							preWidth = g.getFont().stringWidth(new String(chars, startChar, preStartChar - startChar));
						}
						g.drawChars(chars, preStartChar, bulletX[i] - preStartChar, posX + preWidth, posY, 20);

						int tmpColor = g.getColor();
						int tmpWinth;
						if(preStartChar != startChar){
							tmpWinth = g.getFont().stringWidth(new String(chars, startChar, bulletX[i] - startChar));
						} 
						else
						{
							tmpWinth = g.getFont().stringWidth(new String(chars, preStartChar, bulletX[i] - preStartChar));
						}
						g.setColor(bulletDir[i]);
						int tempEndChar = bulletY[i] < endLine? (bulletY[i] + 1) : endLine;
						g.drawChars(chars, bulletX[i], tempEndChar - bulletX[i], posX + tmpWinth, posY, 20);
						g.setColor(tmpColor);
						if(bulletY[i] < endLine && 
								((i + 1 < bulletTail && bulletX[i + 1] > endLine) || (i + 1 >= bulletTail))
						) {
							tmpWinth += g.getFont().stringWidth(new String(chars, bulletX[i], tempEndChar - bulletX[i]));
							g.drawChars(chars, bulletY[i] + 1,  endLine - (bulletY[i] + 1), posX + tmpWinth, posY, 20);
						}
						drawText = true;
					} 
					else if(bulletX[i] < startChar && bulletY[i] >= startChar){
						int preStartChar = startChar;
						int tempEndChar = bulletY[i] + 1;
						int tmpColor = g.getColor();
						if(bulletY[i]>=endLine){
							tempEndChar = endLine;
						}
						g.setColor(bulletDir[i]);
						g.drawChars(chars, preStartChar, tempEndChar - preStartChar, posX, posY, 20);
						g.setColor(tmpColor);
						if(bulletY[i] < endLine && 
								((i + 1 < bulletTail && bulletX[i + 1] > endLine) || (i + 1 >= bulletTail))
						) {
							int tmpWinth = g.getFont().stringWidth(new String(chars, preStartChar, tempEndChar - preStartChar));
							g.drawChars(chars, bulletY[i] + 1, endLine - bulletY[i] - 1, posX + tmpWinth, posY, 20);
						}
						drawText = true;
					} else if(bulletY[i] > endLine){
						break;
					}
				}
				if(drawText == false){
					lineLength = endLine - startChar;
					if (lineLength != 0) {
						g.drawChars(chars, startChar, lineLength, posX, posY, 20);
					}
				}
				posY += lineHeight;
				startLine += 1;
			} while (startLine <= endChar);
			break;
		}
	}

	private static boolean isPunctuation(int c) {
		// Covers ASCII and full-width punctuation.
		String punctuations = ",./?;':!\uff0c\u3002/\uff1f\uff1b\uff1a\uff01\u201d\u3001";
		if (punctuations.indexOf(c) >= 0)
			return true;
		else
			return false;
	}

}
