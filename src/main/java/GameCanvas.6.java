/*
 * Runs a 128x128 game screen whose state lives entirely in static fields that every method reads
 * and writes directly. Levels are released with releaseResources and rebuilt with resetLevel,
 * either fresh or from values stored little-endian in saveData. Map, string and animation data
 * come from packed resources: tile layers are indexed row-major, string tables carry an offset
 * index, and animation frames end in a two-byte length. Menus are drawn by showMenu, which first
 * fixes paging through prepareMenu and then calls drawMenu, while moveCursor keeps cursorIndex and
 * pagesElement consistent with that paging. Animations move through states held in animState.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Listener, Runnable {
	private static Sprite hudFont;

	private static Sprite menuFont;

	private static Sprite titleFont;

	/**
	 * Fixed slots indexed by number; releaseResources clears slots 0 to 24 except 12 and 20, and
	 * slot 20 supplies the menu arrows, cursors and star markers.
	 */
	public static Sprite[] sprites;

	private static Graphics graphics;

	public static int screen;

	/**
	 * resetLevel sets this to -1.
	 */
	private static int nextScreen;

	public static int frameCounter;

	public static long frameTime;

	public static boolean paused;

	public static int camX;

	public static int camY;

	public static int coins;

	public static int coinCount;

	public static int cursorY;

	public static int colOffset;

	public static int selection;

	private static boolean cameraLocked;

	public static int[] colorTable;

	public static int gameMode;

	public static Actor cursorSprite;

	public static Actor hud;

	private static boolean hasDialog;

	private static Sprite textCounter;

	static int[] ITEM_TEXT_OFFSET;

	public static int baseIndex;

	private static int[] progressCounts;

	public static boolean messageVisible;

	static int blinkTimer;

	private static String hudText;

	public static int[][] tileMap;

	public static int gridSize;

	public static int[] stats;

	public static boolean showCursor;

	public static long baseTime;

	public static long countdown;

	public static int currentLevel;

	private static int menuType;

	public static int cursorIndex;

	private static int[][] menuItems;

	private static boolean isLevelActive;

	public static boolean gameOver;

	public static int animTimer;

	public static int alpha;

	private static Actor levelActor;

	/**
	 * On a fresh start healthMax is reloaded from energyMax and energy from actionItem, and
	 * resetLevel then copies healthMax into Actor.stats[1].
	 */
	public static byte healthMax;

	public static byte energy;

	private static byte energyMax;

	private static byte actionItem;

	public static boolean debugMode;

	public static int actionTimer;

	public static String appVersion;

	public static int fontSize;

	public static boolean constTicks;

	public static int hintCount;

	private static int defaultHintCount;

	public static int dragX;

	public static int dragY;

	private static Image bufferImage;

	private static Graphics bufferGraphics;

	private static boolean bufferReady;

	public static Actor player;

	public static Actor nextScene;

	public static int listLength;

	/**
	 * Only the first listLength entries are used; releaseResources detaches each entry's sprite
	 * before dropping the entry.
	 */
	public static Actor[] drawList;

	private static Actor[] extras;

	/**
	 * Counts the live entries at the front of extras; stopAnim nulls them and resets this to zero.
	 */
	private static int extraCount;

	private static byte[] resourceData;

	private static int mapWidth;

	private static int mapHeight;

	private static byte[] backgroundTiles;

	private static byte[] decorTiles;

	/**
	 * Row-major layer of mapWidth by mapHeight bytes, so cell (x, y) is at x + y * mapWidth.
	 */
	private static byte[] mapTiles;

	private static byte[] objectTiles;

	private static byte[] overlayTiles;

	/**
	 * Indexed 0 to 255 by sinOf, one entry per 1/256 of a full turn.
	 */
	private static int[] sineTable;

	private static String[][] labels;

	private static byte[][] stringData;

	/**
	 * Each table has count + 1 offsets, so string n runs from entry n up to entry n + 1 and its
	 * length is their difference.
	 */
	private static short[][] stringOffsets;

	private static int hintsPerPage;

	private static int pagesElement;

	private static int visibleSlots;

	private static boolean menuPaged;

	private static byte[][][] frameData;

	private static short[] animIds;

	/**
	 * -1 means idle after resetAnimations, 0 or above means running, and -2 means stopped by
	 * stopAnim.
	 */
	private static short[] animState;

	private static int[][] frameLengths;

	private static boolean busy;

	private static boolean controlsLocked;

	private static int[] cursorState;

	public static Actor activeActor;

	/**
	 * Little-endian save record; a nonzero short at 22 marks a stored position, followed by shorts
	 * at 23, 25 and onward that resetLevel reads back.
	 */
	static byte[] saveData;

	/**
	 * Read in pairs at storyIndex: the first value offsets the numbers shown in menu 2, the second
	 * is how many entries that menu lists.
	 */
	private static int[] storyData;

	private static int storyIndex;

	private static boolean effectsEnabled;

	private static boolean sfxEnabled;

	private static int hintsOffset;

	private static int hintEnd;

	public static int activeAnim;

	private static int frameTicks;

	private static Random random;

	/**
	 * clearLevel runs before any reference is dropped, and the first System.gc comes once the
	 * animation data is gone. Any sprite, label or font that is still needed must be reloaded
	 * before the next draw.
	 */
	private static void releaseResources() {
		clearLevel();
		resourceData = null;
		bufferGraphics = null;
		bufferImage = null;
		Actor.releaseAll();
		frameData = null;
		animIds = null;
		animState = null;
		frameLengths = null;
		System.gc();
		backgroundTiles = null;
		decorTiles = null;
		mapTiles = null;
		objectTiles = null;
		overlayTiles = null;
		menuFont = null;
		titleFont = null;
		if (levelActor != null) {
			levelActor.sprite = null;
			levelActor = null;
		}
		// sprites 12 and 20 stay loaded
		for (int i = 0; i < 25; i++) {
			if (sprites[i] != null && i != 12 && i != 20)
				sprites[i] = null;
		}
		for (int i = 0; i < listLength; i++) {
			if (drawList[i] != null) {
				drawList[i].sprite = null;
				drawList[i] = null;
			}
		}
		// labels[0] is kept; only tables 1 to 6 are dropped.
		for (int i = 1; i < 7; i++)
			labels[i] = null;
		if (cursorSprite != null)
			cursorSprite.sprite = null;
		cursorSprite = null;
		gridSize = 0;
		tileMap = null;
		Sprite.unload(0);
		Sprite.unload(1);
		Sprite.unload(4);
		Sprite.unload(5);
		Sprite.unload(6);
		blinkTimer = -1;
		hudText = null;
		activeActor = null;
		System.gc();
	}

	/**
	 * restore true restarts from the saved position when one exists, or otherwise from reset stats
	 * while keeping stats[1]; false starts fresh and clears the saved-position marker.
	 */
	private static void resetLevel(boolean restore) {
		Actor.Uses = false;
		if (showCursor) {
			showCursor = false;
			countdown = -1L;
		}
		// gameOver is raised only when an active level at baseIndex 0 is left without restoring.
		if (isLevelActive && !restore && baseIndex == 0)
			gameOver = true;
		if (!restore)
			Actor.moving = false;
		releaseSound();
		if (sprites[17] != null) {
			Sprite.unload(0);
			sprites[17].setFrame(0);
		}
		clearLevel();
		loadLevel(restore);
		if (restore) {
			incrementStat(1);
			// Stats 2 is saved divided by 1000, so a stored 12 comes back as 12000.
			if (readShort(saveData, 22) != 0) {
				player.x = readShort(saveData, 23);
				player.y = readShort(saveData, 25);
				player.flipped = (readShort(saveData, 27) == 1);
				Actor.Checkpoint = readShort(saveData, 29);
				Actor.checkpointY = readShort(saveData, 31);
				stats[0] = readShort(saveData, 39);
				stats[3] = readShort(saveData, 41);
				stats[2] = readShort(saveData, 43) * 1000;
				healthMax = (byte)readShort(saveData, 33);
				energy = (byte)readShort(saveData, 35);
				hintCount = (byte)readShort(saveData, 37);
				stats[5] = readShort(saveData, 53);
			} else {
				int itemType = stats[1];
				resetStats();
				stats[1] = itemType;
				restoreRecords(baseIndex);
				healthMax = energyMax;
				energy = actionItem;
				hintCount = defaultHintCount;
			}
		} else {
			// This path returns before any player, camera or countdown setup and leaves baseIndex
			// at 5 in mode 9.
			if (baseIndex == 6) {
				releaseResources();
				releaseSound();
				baseIndex = 5;
				setMode(9);
				return;
			}
			resetStats();
			restoreRecords(baseIndex);
			// Clearing the marker at offset 22 stops a later restore from resuming at an old
			// position.
			writeShort(saveData, 22, (short)0);
			healthMax = energyMax;
			energy = actionItem;
			hintCount = defaultHintCount;
		}
		Actor.stats[1] = healthMax;
		resetAnimations();
		resetCamera();
		initPlayers();
		Actor.astarTileX = Actor.starPathX[currentLevel];
		Actor.astarTileY = Actor.starPathY[currentLevel];
		nextScreen = -1;
		alpha = 84;
		animTimer = 0;
		frameTicks = 0;
		setMode(8);
		constTicks = true;
		// The countdown resumes from baseTime only when restoring with no pending nextScene; -1
		// leaves it off.
		if (restore && nextScene == null) {
			countdown = baseTime;
		} else {
			showCursor = false;
			countdown = -1L;
		}
		Actor.tx = -1;
		if (!restore) {
			dragX = 0;
			dragY = 0;
		} else {
			dragX = dragY;
		}
		animTimer = 0;
		frameTicks = 0;
		activeActor = null;
		blinkTimer = -1;
		hintEnd = 0;
		hintsOffset = 0;
	}

	/**
	 * mapWidth and mapHeight are overwritten on every call, so tileAt and setTile use the
	 * dimensions of the last layer loaded.
	 */
	private static byte[] loadMapLayer(int mapIndex) {
		byte[] tiles = readBytesAt(mapIndex);
		seekTo(mapIndex + 1);
		mapWidth = readWord();
		mapHeight = readWord();
		return tiles;
	}

	/**
	 * Any x outside the map, or any y below 0 or at mapHeight and beyond, reads as 20; for
	 * example, tileAt(-1, 0) and tileAt(3, -2) both return 20.
	 */
	public static int tileAt(int x, int y) {
		if (x >= 0 && x < mapWidth && y < mapHeight) {
			if (y < 0)
				return 20;
		} else {
			return 20;
		}
		return mapTiles[x + y * mapWidth];
	}

	/**
	 * Writes outside the map are ignored, and only the low 8 bits of ordinal are stored.
	 */
	public static void setTile(int x, int y, int ordinal) {
		if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight)
			return;
		mapTiles[x + y * mapWidth] = (byte)ordinal;
	}

	// the table holds 256 steps for a full turn
	public static int sinOf(int angle) {
		// Because % binds tighter than <<, the index is ((angle mod 360) * 256) / 360; for
		// example, -30 becomes 330, then 84480 / 360 = 234.
		while (angle < 0)
			angle += 360;
		return sineTable[(angle % 360 << 8) / 360];
	}

	public static int cosOf(int angle) {
		// 90 - angle may go negative, and sinOf's loop folds it back; cosOf(180) becomes
		// sinOf(-90), which reads index 192.
		return sinOf(90 - angle);
	}

	public static int randomBelow(int bound) {
		// A zero bound returns 0 and skips the modulo by zero; a positive bound gives a value from
		// 0 to bound - 1.
		if (bound != 0) {
			int value;
			if ((value = random.nextInt()) < 0)
				value = -value;
			return 0 + value % bound;
		}
		return bound;
	}

	private static Sprite loadFont(int resourceId) {
		Sprite sprite = new Sprite();
		sprite.load(readBytesAt(resourceId));
		return sprite;
	}

	public static Sprite getSprite(int id) {
		return sprites[id];
	}

	/**
	 * Table layout: a 4-byte little-endian count N, then N 4-byte ends measured from the start of
	 * the text, then the text at 4 + 4N. With N = 2 and ends 5 and 9, the offsets are 12, 17 and
	 * 21. Offsets are stored as shorts, and getString reads them back masked with 0xFFFF.
	 */
	private static void loadStringTable(int stringIndex) {
		openResource("/15");
		stringData[stringIndex] = readBytesAt(stringIndex);
		closeAndCollect();
		byte[] data = stringData[stringIndex];
		int stringCount = (data[3] & 0xFF) << 24 | (data[2] & 0xFF) << 16 | (data[1] & 0xFF) << 8 | data[0] & 0xFF;
		stringOffsets[stringIndex] = new short[stringCount + 1];
		int prevOffset = 4;
		int offset = 4 + (stringCount << 2);
		stringOffsets[stringIndex][0] = (short)offset;
		for (int n = 0; n < stringCount; n++) {
			stringOffsets[stringIndex][n + 1] = (short)(offset + ((data[prevOffset + 3] & 0xFF) << 24 | (data[prevOffset + 2] & 0xFF) << 16 | (data[prevOffset + 1] & 0xFF) << 8 | data[prevOffset] & 0xFF));
			prevOffset += 4;
		}
	}

	/**
	 * Returns an empty string for a negative ordinal, an empty entry or a failed UTF-8 decode.
	 */
	static String getString(int stringIndex, int stringOrdinal) {
		if (stringOrdinal < 0 || stringOrdinal >= stringOffsets[stringIndex].length)
			return "";
		int length = (stringOffsets[stringIndex][stringOrdinal + 1] & 0xFFFF) - (stringOffsets[stringIndex][stringOrdinal] & 0xFFFF);
		if (length == 0)
			return "";
		try {
			return new String(stringData[stringIndex], stringOffsets[stringIndex][stringOrdinal], length, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Each write stores the value little-endian and returns the next free position, so calls can
	 * be chained.
	 */
	static int writeByte(byte[] data, int offset, int value) {
		data[offset++] = (byte)value;
		return offset;
	}

	static int writeShort(byte[] dataBuffer, int writePosition, short shortValue) {
		dataBuffer[writePosition++] = (byte)shortValue;
		// writeShort(buf, 22, (short)0x1234) stores 0x34 at 22 and 0x12 at 23.
		dataBuffer[writePosition++] = (byte)(shortValue >>> 8);
		return writePosition;
	}

	private static int writeInt(byte[] dataBuffer, int position, int value) {
		dataBuffer[position++] = (byte)value;
		dataBuffer[position++] = (byte)(value >>> 8);
		dataBuffer[position++] = (byte)(value >>> 16);
		dataBuffer[position++] = (byte)(value >> 24);
		return position;
	}

	static byte readByte(byte[] input, int index) {
		return input[index];
	}

	/**
	 * The short cast sign-extends, so stored values above 32767 come back negative.
	 */
	private static short readShort(byte[] data, int offset) {
		return (short)(data[offset++] & 255 | (data[offset] & 255) << 8);
	}

	private static int readInt(byte[] data, int start) {
		return (data[start++] & 0xFF) | ((data[start++] & 0xFF) << 8) | ((data[start++] & 0xFF) << 16) | (data[start] & 0xFF) << 24;
	}

	/**
	 * menuItems holds, for each menu, string ordinals into table 0 in display order.
	 */
	private static String getMenuText(int menuId, int entry) {
		return getString(0, menuItems[menuId][entry]);
	}

	/**
	 * Fills the whole screen with color value 85. For overlay type 1 outside screens 12 to 14, it
	 * also draws textCounter centered at 64, 64, loading it on first use.
	 */
	private static void paintOverlay(int overlayType) {
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(85);
		fillRect(graphics, 0, 0, 128, 128);
		if (overlayType == 1 && screen != 12 && screen != 13 && screen != 14) {
			if (textCounter == null)
				loadOverlayFont();
			int temp = screen;
			textCounter.paint(graphics, 1, 64, 64, 0);
		}
	}

	private static void prepareMenu(int menuId) {
		if (menuId == 0
			|| menuId == 1
			|| menuId == 2
			|| menuId == 3
			|| menuId == 4
			|| menuId == 5
			|| menuId == 10) {
			int i = menuItems[menuId].length;
			// This condition reduces to menus 0, 1 and 3, which become paged; when they hold more
			// items than visibleSlots, the window shrinks to 7 rows for menu 1 and 4 for the
			// others.
			if ((menuId == 0 || menuId == 3 || menuId == 1 || menuId == 10)
				&& menuId != 10) {
				menuPaged = true;
				if (i > visibleSlots) {
					if (menuId == 1)
						visibleSlots = 7;
					else
						visibleSlots = 4;
					int temp = visibleSlots;
				}
			} else
				menuPaged = false;
		} else if (menuId == 999) {
			graphics.setClip(0, 0, 128, 128);
			sprites[20].drawFrame(graphics, 2, 0, 1, 64, 0, 0, 0);
			sprites[20].drawFrame(graphics, 3, 0, 122, 64, 0, 0, 0);
		}
	}

	private static void showMenu(int menuId, int centerX, int top) {
		prepareMenu(menuId);
		drawMenu(menuId, centerX, top);
	}

	/**
	 * Menu 2 is a scrolling list of numbered entries with three markers each. Other menus draw
	 * rows 14 pixels apart, or 13 pixels on screen 14, where text is also shifted down by 30.
	 */
	private static void drawMenu(int menuId, int centerX, int top) {
		centerX -= 15;
		if (menuId == 2) {
			hudFont.setFontStyle(7);
			hudFont.drawString(graphics, getString(0, 3), 64, 10, 17);
			top += 45;
			// shown is the smaller of progressCounts[currentLevel] and the entry count: progress 3
			// with 10 entries gives 3, and progress 12 gives 10. Entries below shown use style 7,
			// the rest style 8.
			int shown = progressCounts[currentLevel] - 1 < storyData[storyIndex + 1] ? progressCounts[currentLevel] : storyData[storyIndex + 1];
			int counter = 0;
			for (int temp = 0; temp < storyData[storyIndex + 1]; temp++) {
				// Rows above the window raise top by 19 each. With hintsPerPage 4 and cursorIndex
				// 5, rows 0 and 1 are skipped, and row 2 lands on the original top because -38 + 2
				// * 19 = 0.
				if (cursorIndex - temp > hintsPerPage - 1) {
					top -= 19;
					continue;
				}
				counter++;
				if (counter > hintsPerPage)
					continue;
				int y = top + temp * 19;
				if (cursorIndex == temp)
					sprites[20].drawAnchored(graphics, 17, 40, y + 4 - 3, 3);
				// The number shown is absolute: with storyData[storyIndex] equal to 10, row 0
				// reads as entry 11.
				String title = new StringBuffer().append(getMenuText(2, 0)).append(" ").append(temp + storyData[storyIndex] + 1).toString();
				if (temp < shown)
					hudFont.setFontStyle(7);
				else
					hudFont.setFontStyle(8);
				hudFont.drawString(graphics, title, 44, y, 3);
				// Achieved markers use frames 23 to 25 and the others frames 26 to 28, spaced 15
				// pixels apart from x = 80.
				for (int star = 0; star < 3; star++) {
					if (isAchieved(temp, star))
						sprites[20].drawAnchored(graphics, star + 23, 80 + star * 15, y + (screen == 2 ? 0 : 3), 6);
					else
						sprites[20].drawAnchored(graphics, star + 26, 80 + star * 15, y + (screen == 2 ? 0 : 3), 6);
				}
			}
			if (shown > hintsPerPage) {
				sprites[20].paint(graphics, 1, 68, 25, 0);
				sprites[20].paint(graphics, 2, 68, 114, 0);
			}
		} else {
			if (menuType == 8 && !hasDialog) {
				hudFont.setFontStyle(7);
				hudFont.drawString(graphics, getString(0, 4), 64, top - 25 - 3, 17);
			}
			if (screen == 14 && menuPaged && menuItems[menuId].length > visibleSlots) {
				sprites[20].paint(graphics, 1, 68, 5, 0);
				sprites[20].paint(graphics, 2, 68, 118, 0);
			}
			int row = 0;
			int endItem;
			// Paged menus draw items pagesElement to pagesElement + visibleSlots - 1; unpaged
			// menus draw every item and reset pagesElement to 0.
			if (menuPaged) {
				endItem = pagesElement + visibleSlots;
			} else {
				endItem = menuItems[menuId].length;
				pagesElement = 0;
			}
			for (int i = pagesElement; i < menuItems[menuId].length && i < endItem; i++) {
				int currentScreen = screen;
				int itemY = top + row * 14;
				if (screen == 14) {
					int compactScreen = screen;
					itemY = top + row * 13;
				}
				if ((i != pagesElement || cursorIndex == 0 || menuId != 0 && menuId != 3 && menuId != 2 && menuId != 6 && menuId != 7) && (i + 1 >= menuItems[menuId].length || i + 1 >= endItem || row + 1 > visibleSlots)) {
					int temp = cursorIndex;
					int[][] items = menuItems;
				}
				// Cursor frame 18 is used for menus 0, 3 and 9, and frame 17 for all others.
				int index = menuId != 0 && menuId != 3 && menuId != 9 ? 17 : 18;
				if (menuId != 5 && cursorIndex == i) {
					if (screen == 14)
						sprites[20].drawAnchored(graphics, index, 39, itemY + 30 + 2, 3);
					else if (menuId != 0 && menuId != 3 && menuId != 9) {
						if (menuId == 10)
							sprites[20].drawAnchored(graphics, index, 37, itemY + 4 - 3, 3);
						else
							sprites[20].drawAnchored(graphics, index, 42, itemY + 4 - 3, 3);
					} else if (menuItems[menuId][i] != 28 && menuItems[menuId][i] != 63)
						sprites[20].drawAnchored(graphics, index, 128, itemY + 4 - 2, 10);
				}
				String text = getMenuText(menuId, i);
				if (menuId != 0 && menuId != 3 && menuId != 9)
					hudFont.setFontStyle(7);
				else
					hudFont.setFontStyle(cursorIndex == i ? 8 : 7);
				// Item 61 appends the on or off text (string 21 or 22) for sfxEnabled, and item 60
				// does the same for effectsEnabled.
				if (menuItems[menuId][i] == 61) {
					if (screen == 14)
						hudFont.drawString(graphics, new StringBuffer().append(text).append(": ").append(getString(0, sfxEnabled ? 21 : 22)).toString(), 64, itemY + 4 + 30, 3);
					else
						hudFont.drawString(graphics, new StringBuffer().append(text).append(": ").append(getString(0, sfxEnabled ? 21 : 22)).toString(), 64, itemY, 3);
				} else if (menuItems[menuId][i] == 60) {
					if (screen == 14)
						hudFont.drawString(graphics, new StringBuffer().append(text).append(": ").append(getString(0, effectsEnabled ? 21 : 22)).toString(), 64, itemY + 4 + 30, 3);
					else
						hudFont.drawString(graphics, new StringBuffer().append(text).append(": ").append(getString(0, effectsEnabled ? 21 : 22)).toString(), 64, itemY, 3);
				} else if (menuId == 4) {
					int temp = hudFont.getFontStyle();
					// Item 2 of menu 4 is dimmed while saveData[20] is below 16, the same case in
					// which moveCursor stops at item 1; the previous style is restored afterwards.
					if (i == 2 && saveData[20] < 16 && menuId == 4)
						hudFont.setFontStyle(8);
					if (screen == 14)
						hudFont.drawString(graphics, text, 64, itemY + 4, 3);
					else if (menuId == 4)
						hudFont.drawString(graphics, text, 64, itemY + 4, 3);
					else
						hudFont.drawString(graphics, text, 118, itemY + 4, 10);
					hudFont.setFontStyle(temp);
				} else if (menuId != 5) {
					if (screen == 14)
						hudFont.drawString(graphics, text, 64, itemY + 4 + 30, 3);
					else if (menuId != 0 && menuId != 3 && menuId != 9) {
						if (menuId == 10) {
							hudFont.setFontStyle(7);
							if (hasFlag(i))
								hudFont.setFontStyle(6);
							hudFont.drawString(graphics, text, centerX, itemY, 3);
						} else
							hudFont.drawString(graphics, text, 64, itemY, 3);
					} else
						hudFont.drawString(graphics, text, 118, itemY + 4, 10);
				} else {
					if (cursorIndex == i)
						sprites[20].drawAnchored(graphics, 17, 52, itemY + 4, 3);
					hudFont.drawString(graphics, text, 64, itemY + 4, 3);
				}
				// Menus 0 and 3 stop after visibleSlots rows, and other paged menus wrap the row
				// number modulo visibleSlots.
				row++;
				if ((menuId == 0 || menuId == 3) && row >= visibleSlots)
					break;
				if (menuPaged)
					row %= visibleSlots;
			}
		}
		// The left key shows string 17 for menus 0, 1, 2, 3, 4, 8 and 9, or while a dialog is
		// open, and nothing otherwise; the right key shows string 59 for menus 0, 1, 2, 3, 4, 5
		// and 8, and string 16 otherwise.
		drawSoftKeys(menuId != 1 && menuId != 8 && menuId != 2 && menuId != 9 && menuId != 4 && menuId != 0 && menuId != 3 && !hasDialog ? null : getString(0, 17),
			menuId != 1 && menuId != 0 && menuId != 8 && menuId != 2 && menuId != 4 && menuId != 5 && menuId != 3 ? getString(0, 16) : getString(0, 59));
	}

	/**
	 * cursorRow is the item count; a count of zero or less changes nothing, and sound 9 plays only
	 * when there is more than one item. Menu type 4 clamps instead of wrapping, with item 2
	 * reachable only once saveData[20] is at least 16.
	 */
	private static void moveCursor(int cursorRow) {
		if (cursorRow <= 0)
			return;
		if (isKeyPressed(16388)) {
			if (cursorRow > 1) {
				playSoundEffect(9);
			}
			if (menuType == 4) {
				cursorIndex--;
				if (cursorIndex < 0)
					cursorIndex = 0;
				return;
			}
			cursorIndex--;
			// Stepping back from item 0 wraps to the last item. With 10 items and 4 slots, the
			// cursor becomes 9 and pagesElement becomes 0 + 9 - 4 + 1 = 6, showing items 6 to 9.
			if (cursorIndex < 0) {
				cursorIndex = cursorRow - 1;
				pagesElement = 0;
			} else
				cursorIndex %= cursorRow;
			if (cursorIndex < pagesElement) {
				pagesElement--;
				return;
			}
			if (cursorIndex > visibleSlots - 1 && cursorIndex == cursorRow - 1) {
				pagesElement += cursorIndex - visibleSlots + 1;
				return;
			}
		} else if (isKeyPressed(33024)) {
			if (cursorRow > 1) {
				playSoundEffect(9);
			}
			if (menuType == 4) {
				cursorIndex++;
				if (cursorIndex > 1) {
					if (saveData[20] < 16) {
						cursorIndex = 1;
						return;
					}
					cursorIndex = 2;
				}
				return;
			}
			cursorIndex++;
			if (cursorIndex >= cursorRow) {
				cursorIndex = 0;
			}
			cursorIndex %= cursorRow;
			// Once past the first window, each step forward moves the page by one, but never so
			// far that pagesElement + visibleSlots exceeds the count; wrapping to item 0 resets
			// the page.
			if (cursorIndex >= visibleSlots) {
				pagesElement++;
				if (pagesElement + visibleSlots > cursorRow)
					pagesElement--;
			}
			if (cursorIndex == 0)
				pagesElement = 0;
		}
	}

	/**
	 * frameLengths must already have the same shape as frameData, and frameData must have at least
	 * as many entries as animIds.
	 */
	private static void resetAnimations() {
		busy = false;
		for (int i = 0; i < animState.length; i++)
			animState[i] = -1;
		for (int i = 0; i < animIds.length; i++) {
			byte[][] frames = frameData[i];
			for (int n = 0; n < frames.length; n++) {
				byte[] frame = frames[n];
				// little-endian length stored in the last two bytes
				frameLengths[i][n] = (frame[frame.length - 2] & 0xff) + ((frame[frame.length - 1] & 0xff) << 8);
			}
		}
	}

	/**
	 * Marks animId running, locks the camera, sets animTimer to 20 and runs advance once right
	 * away. player must be set, because its velocity is zeroed; cursorState is created on first
	 * use with slot 1 set to -1.
	 */
	public static void startAnim(int animId) {
		activeAnim = animId;
		cameraLocked = true;
		animState[animId] = 0;
		animTimer = 20;
		advance();
		if (cursorState == null) {
			cursorState = new int[4];
			cursorState[1] = -1;
		}
		controlsLocked = false;
		player.velocityX = 0;
		player.velocityY = 0;
	}

	private static void stopAnim(int animId) {
		cameraLocked = false;
		// -2 keeps a stopped animation apart from an idle one at -1; extras is emptied so it holds
		// no references.
		animState[animId] = -2;
		animTimer = 0;
		for (int i = 0; i < extraCount; i++)
			extras[i] = null;
		extraCount = 0;
	}

	/**
	 * Linear search that returns the first matching slot, or -1 when the id is absent.
	 */
	public static int indexOfId(int id) {
		for (int start = 0; start < animIds.length; start++)
			if (animIds[start] == id)
				return start;
		return -1;
	}

	public static boolean isAnimating() {
		// While busy is set, this reports false even if an animation is running; a null animState
		// also gives false.
		if (busy)
			return false;
		if (animState != null)
			for (int i = 0; i < animState.length; i++)
				if (animState[i] >= 0)
					return true;
		return false;
	}

}
