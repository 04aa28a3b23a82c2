/*
 * Keeps the game's shared state in static fields on a full-screen Nokia canvas: timing, the state
 * machine, camera, actors, menus, loaded resources, text and sound. A static initializer fills
 * fixed lookup tables and sizes the fixed pools once per class load. The constructor records the
 * single live canvas, makes it current on the display, builds two key-code tables, seeds the
 * random generator and starts the state machine at state 0. hideNotify and showNotify react to the
 * canvas leaving and returning to the screen. The first may release a playing sound; the second
 * picks a resume mode and default menu selection, stamps the resume time, calls onResume and
 * decides whether the next paint is a full redraw.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Almost everything lives in static fields, so other code reads game state through the class
 * itself rather than through an instance; the constructor stores itself in instance, so building a
 * second canvas replaces that reference while all static state is shared.
 */
final class GameCanvas extends FullCanvas implements Listener, Runnable {
   // ── State fields ───────────────────────────────────────────
   /**
    * Text sprite loaded on splash frame 1 from entry 1 of "/2", using a palette read from that
    * resource; most screens select palette 7 on it before drawing strings.
    */
   private static Sprite font;
   private static Sprite foregroundTiles;
   private static Sprite backgroundTiles;
   /**
    * Allocated with 25 slots on splash frame 1; slots 20 and 12 are filled on loading screens 26
    * and 32, and loadStep fills the other banks.
    *
    * Fixed slots indexed by number; releaseResources clears slots 0 to 24 except 12 and 20, and
    * slot 20 supplies the menu arrows, cursors and star markers.
    */
   public static Sprite[] sprites;
   private static Graphics graphics;
   /**
    * Wall-clock time at which the last end-of-paint sleep finished; the next sleep subtracts the
    * time elapsed since then.
    */
   private long lastFrameTime;
   /**
    * Target frame length in milliseconds, used by the sleep at the end of paint.
    */
   private static int frameDelay;
   /**
    * Current state number; the constructor sets it to 0, and showNotify tests it both to choose a
    * resume mode and to decide on a full repaint.
    *
    * Number of the active mode. The run loop ends when it becomes 11, and most handlers branch on
    * it.
    *
    * Menu handling sets this to 11 after confirming dialog 7 or after opening the support URL,
    * for code outside these methods to act on.
    */
   public static int screen;
   /**
    * Starts at -1 from the constructor; hideNotify keeps a playing sound when this is 25.
    *
    * Screen to return to when help (5), stage info (37, 38) or an option description (40) is
    * closed; screens 2 and 5 also use it to choose their background.
    *
    * Mode that was active before the last setMode call. It decides whether a request for mode 8
    * is redirected to 17 or 21.
    *
    * resetLevel sets this to -1.
    */
   private static int lastState;
   /**
    * Incremented at the start of each paint; loading screens treat particular values as steps,
    * and some screens decrement it to hold a step until enough time has passed.
    *
    * Reset to 0 on every setMode call, so it counts from the most recent mode change.
    *
    * Reset to 0 when a confirmation dialog is cancelled and after each music or sound toggle.
    */
   public static int frameCounter;
   /**
    * Overwritten with the current millisecond clock on every showNotify, just before onResume is
    * called.
    */
   private static long currentTime;
   public static long frameTime;
   /**
    * Read during a single paint to force a full repaint or to shorten a splash wait, then cleared
    * at the end of that paint, so it affects one frame only.
    */
   public static boolean resumed;
   /**
    * Top-left corner of the visible 128 by 108 pixel view, in map pixels. updateCamera writes it,
    * and it is copied into viewRect.
    */
   public static int cameraX;
   public static int cameraY;
   /**
    * Position the camera is moving toward. Where updateCamera does not rewrite an axis, it keeps
    * its previous value.
    */
   public static int cameraTargetX;
   public static int cameraTargetY;
   /**
    * Step applied to cameraX/cameraY on the latest camera update, as computed by clampHalfStep.
    */
   private static int cameraStepX;
   private static int cameraStepY;
   /**
    * Extra camera bounds that apply only when positive and only while isAnimating() is false. A
    * camera reset sets them back to 0, which turns them off.
    */
   public static int minCameraX;
   public static int maxCameraX;
   public static int minCameraY;
   public static int maxCameraY;
   /**
    * Horizontal step limit. It grows by 1 per update while the target's action keeps changing, up
    * to 18, and falls back to 9 when the action stays the same.
    */
   private static int maxStepX;
   private static int lastTargetAction;
   private static boolean cameraLocked;
   /**
    * Left, top, right and bottom of the current view. updateCamera always rewrites all four at
    * its end.
    */
   public static int[] viewRect;
   private static int cameraFlags;
   public static int resetMask;
   public static int followMask;
   public static Actor cameraTarget;
   public static Actor cameraZone;
   /**
    * Stack of (old tile value, tile index) pairs pushed by wallTile and popped by
    * restoreTiles. savedTilesIndex points at the last stored int, and -1 means empty.
    */
   private static int[] savedTiles;
   /**
    * Starts at -1, one before the first of the 500 slots in savedTiles.
    *
    * Set to -1 after every map load in step 3.
    */
   private static int savedTilesIndex;
   /**
    * While true, screens 2 and 14 skip their own menu drawing and cursor movement and hand input
    * to handleConfirmInput instead.
    *
    * While true, processInput checks only the cancel and confirm key masks, and confirmAction
    * decides what confirming does.
    */
   private static boolean dialogOpen;
   /**
    * Splash sprite from entry 24 of "/5"; screens 0 and 1 draw frame 0, the two halves of screen
    * 26 draw frames 1 and 2, and screen 23 drops the reference.
    */
   private static Sprite splashSprite;
   /**
    * Set by showNotify on every return to screen: true unless the state is 41.
    *
    * Set when a key that changes a screen is pressed, or when resumed is set; screens repaint
    * their static parts only while it is true and then clear it.
    *
    * The menu handlers repaint only while this is set, and clear it after drawing.
    */
   private static boolean needsRedraw;
   /**
    * Three entries, reset to -1, 0 and 0 before each main-menu repaint.
    */
   private static int[] cursorPos;
   /**
    * Start time of the current splash image; screen 26 holds frames 15 and 23 until 3000 ms have
    * passed since this time.
    */
   private static long splashStartMillis;
   /**
    * Background from entry 0 of "/4", loaded once by screen 18; frame 0 is drawn there, and frame
    * 1 is the main-menu background when lastState is 35.
    */
   private static Sprite overlaySprite;
   private static boolean freshStart;
   /**
    * Indexed by currentLevel; type 5 marks a level with no background layer, so loading and
    * drawing skip the background map and tiles.
    */
   static int[] levelTypes;
   public static int currentLevel;
   /**
    * One entry per difficulty, each set to the low nibble of saveData[19 + difficulty] plus one;
    * the bonus-page and menu-range checks compare against it.
    *
    * One entry per difficulty (three); item 3 fills each from the low nibble of saveData[19 +
    * difficulty] plus one, and a nonzero entry lets world selection open the level list.
    */
   private static int[] progressCounts;
   public static boolean isGameScreen;
   private static boolean introDrawn;
   /**
    * A value of -1 means idle; drawScene counts any value of 0 or more upward and resets it to -1
    * after 16 frames.
    */
   static int blinkTimer;
   /**
    * Frames left for pendingText; drawScene shows the text while this is 0 or more and drops it
    * once it goes negative.
    */
   private static int messageTimer;
   private static String pendingText;
   /**
    * Replaced with ten empty rows at the start of every loadActors.
    */
   public static int[][] zoneRects;
   public static int zoneRectCount;
   /**
    * Int read from save offset 10 during loading.
    *
    * Bit (stage * 3 + goal) is set once that goal of that stage has been met, so six stages of
    * three goals use bits 0 to 17.
    */
   private static int achievedBits;
   /**
    * Byte read from save offset 14 during loading.
    *
    * Treated as a byte of bit flags by setFlag and hasFlag, and written to saveData offset 14 by
    * finishLevel.
    */
   private static byte savedFlags;
   public static int[] stats;
   private static int[] objectiveNames;
   private static int[][] objectiveTypes;
   private static int[][] objectiveValues;
   private static final int[] levelScores;
   public static boolean timerActive;
   public static long timeLimit;
   public static long countdown;
   /**
    * Acts as a one-time guard in finishLevel: the scoring and saving block runs only while this
    * is false, then sets it true.
    */
   private static boolean resultsSaved;
   /**
    * Number of unlock notices still to show on screen 41; each confirm while it is above 1
    * decrements it and repaints, and the last confirm resets it to 0.
    */
   private static int pendingUnlocks;
   /**
    * Index 0 to 3 of the option announced on screen 41, also used as the offset into strings 115
    * and 119.
    */
   private static int unlockedOption;
   private static int[] recordIds;
   /**
    * Slot 2 is drawn at (64, 45) with animation 1 while loading screens 9 and 35 are showing
    * progress.
    */
   private static Actor[] buttonActors;
   public static int difficulty;
   private static int menuMode;
   public static int menuIndex;
   /**
    * Menu entry rows indexed by menu number; the length of a row bounds the cursor for that menu.
    * Loading step 4 of screen 32 replaces it with menuItemsShort, and row 1 may lose an entry
    * there.
    *
    * One row per menu id, each entry an item code that processInput switches on when the
    * selection mask is pressed.
    */
   private static int[][] menuItems;
   private static int[][] menuItemsShort;
   /**
    * Tells the open confirmation dialog's kind; processInput reads 7 directly, and
    * handleConfirmInput picks the prompt and action from the other values (0, 10, 62).
    */
   private static int confirmAction;
   /**
    * Set by item 3 so that the next world choice goes to the level list; cleared by any cancel
    * key outside a dialog.
    */
   private static boolean levelSelectActive;
   private static boolean challengeMode;
   public static boolean challengeModeActive;
   /**
    * Cursor and help selection that are put back when help (5) or the options screen (39) is
    * closed.
    *
    * Captured with savedMenuScroll on every selection press, so cancelling a confirmation dialog
    * puts the cursor back where it was.
    */
   private static int savedMenuIndex;
   private static int savedMenuScroll;
   public static int letterboxTarget;
   public static int letterboxHeight;
   private static Actor healthPanel;
   private static Actor healthBar;
   /**
    * Either 60 or 100 once option 2 or 3 is toggled on screen 39; starting a stage copies
    * defaultHealthMax into it and into Actor.playerStats[1].
    *
    * Set to 60 or 100 by initHud; restoreHealth caps current health at this value.
    *
    * On a fresh start healthMax is reloaded from defaultHealthMax and energy from defaultEnergy,
    * and resetLevel then copies healthMax into Actor.playerStats[1].
    */
   public static byte healthMax;
   public static byte energy;
   /**
    * Default values copied into healthMax and energy each time a stage is started from screen 9.
    *
    * Defaults are 60 and 44; item 2 reads saved words at offsets 47 and 49 and keeps
    * the default when the stored value is 0.
    */
   private static byte defaultHealthMax;
   private static byte defaultEnergy;
   public static boolean debugMode;
   public static int actionTimer;
   public static String messageText;
   public static int hintTimer;
   public static boolean hudDirty;
   public static int itemTotal;
   /**
    * Copied into itemTotal each time a stage starts.
    */
   private static int defaultItemTotal;
   public static int itemCount;
   public static int savedItemCount;
   /**
    * Two entries per level: index currentLevel << 1 is the foreground tileset and the next index
    * the background tileset.
    */
   private static byte[] tilesetIds;
   private static byte[] tilesetOptions;
   /**
    * 140x120 pixels holds 14 columns by 12 rows of 10-pixel tiles, which is why drawMapRegion
    * wraps tile coordinates by 14 and 12.
    */
   private static Image mapBuffer;
   private static Graphics mapBufferGraphics;
   /**
    * When set, drawScene repaints the whole visible tile range rather than just the strips that
    * scrolled in, then clears it.
    */
   private static boolean mapDirty;
   /**
    * lastLeft, lastTop, lastRight and lastBottom hold the tile range drawn into the buffer on the
    * previous frame; drawScene compares against them.
    */
   private static int lastLeft;
   private static int lastTop;
   private static int lastRight;
   private static int lastBottom;
   private static boolean bufferEnabled;
   public static Actor player;
   public static Actor companion;
   public static Actor decoy;
   public static Actor mount;
   public static Actor thrownItem;
   /**
    * Capacity of actors; addActor does not store a new actor when there are no free indices and
    * actorCount has reached this.
    */
   public static int maxActors;
   /**
    * May contain null holes left by removeActor, so loops run up to actorCount and test each
    * entry for null.
    */
   public static Actor[] actors;
   public static int actorCount;
   /**
    * The actors to draw this frame, kept in ascending y order by addToDrawList and emptied at
    * the start of each drawScene.
    *
    * Only the first drawCount entries are used; releaseResources detaches each entry's sprite
    * before dropping the entry.
    */
   public static Actor[] drawList;
   public static int drawCount;
   /**
    * Stack of indices freed by removeActor; addActor pops the most recently freed one first.
    */
   private static int[] freeSlots;
   private static int freeSlotCount;
   private static int maxExtras;
   private static Actor[] extras;
   /**
    * Counts the live entries at the front of extras; stopAnim nulls them and resets this to zero.
    */
   private static int extraCount;
   /**
    * Fourteen bytes per persistent actor: state, mode, x word, y word, timer dword and
    * flags dword; a first byte of -99 makes a restore skip that actor.
    */
   public static byte[] actorStates;
   /**
    * Indexed by persistent slot; loadActors clears it to 0 for a fresh level and removeActor sets
    * an entry to -99.
    */
   public static byte[] actorFlags;
   private static short[] paletteData;
   /**
    * Sequence of records, each a count byte followed by that many 16-bit little-endian values,
    * which become the props passed to the Actor constructor.
    */
   private static byte[] actorData;
   private static String[] levelResources;
   /**
    * One flag per sprite bank (25 banks); step 9 sets 1 for banks some actor type uses, and steps
    * 10 to 34 load only flagged banks.
    */
   private static int[] spriteUsage;
   /**
    * Read straight after each map layer load and copied into the per-layer widths and pixel
    * sizes.
    */
   private static int layerWidth;
   private static int layerHeight;
   private static int mapPixelWidth;
   private static int mapPixelHeight;
   /**
    * One byte per tile, where 255 means no tile is drawn there.
    */
   private static byte[] foregroundMap;
   /**
    * Two flip bits per tile, four tiles per byte, the first tile of a byte in its top two bits.
    */
   private static byte[] foregroundFlips;
   /**
    * Any -1 entries are turned into 0 right after loading.
    *
    * Row-major layer of layerWidth by layerHeight bytes, so cell (x, y) is at x + y * layerWidth.
    */
   private static byte[] collisionMap;
   private static byte[] backgroundMap;
   private static byte[] backgroundFlips;
   private static int foregroundWidth;
   private static int foregroundHeight;
   private static int backgroundWidth;
   public static int mapWidth;
   /**
    * Per-level resource names for the background layer, indexed by currentLevel.
    */
   private static final String[] backgroundResources;
   /**
    * 256 ints loaded from "/1" on step 4 of screen 32.
    *
    * Indexed 0 to 255 by sinOf, one entry per 1/256 of a full turn.
    */
   private static int[] sineTable;
   private static String[][] stringTable;
   private static byte[][] stringData;
   /**
    * Each table has count + 1 offsets, so string n runs from entry n up to entry n + 1 and its
    * length is their difference.
    */
   private static short[][] stringOffsets;
   private static int linesPerPage;
   private static int menuScroll;
   private static int visibleSlots;
   private static boolean menuPaged;
   /**
    * Indexed [animation][box]: a copy of that box's script bytes with the two-byte offset of its
    * frame data appended at the end.
    *
    * One entry per animation, and in it one byte script per track; animOffsets holds each
    * track's current read offset and animState holds the animation's frame counter, negative
    * while the animation is stopped.
    */
   private static byte[][][] animScripts;
   private static short[] animIds;
   /**
    * -1 means idle after resetAnimations, 0 or above means running, and -2 means stopped by
    * stopAnim.
    */
   private static short[] animState;
   private static int[][] animOffsets;
   /**
    * While true, dialog text can be skipped with the back mask, and the banner shows string 19.
    */
   private static boolean busy;
   /**
    * Set when a busy dialog is skipped.
    */
   private static boolean skipRequested;
   private static boolean controlsLocked;
   /**
    * Quick-time prompt state: [0] is the accepted key mask, [1] is the result (0 none, 1 correct
    * key, 2 other digit), and [2] is the bit index that selects the prompt animation from
    * promptAnimations.
    */
   private static int[] promptState;
   /**
    * Indexed by command minus 100, it gives how many bytes a command of 100 or more occupies; a
    * negative entry ends runScripts for the tick.
    */
   private static int[] operandSizes;
   private static int[] promptAnimations;
   public static Actor promptActor;
   /**
    * Save block accessed by offset: bytes at 6, 8 and 14, ints at 10 and 15, a short at 22, and
    * per-difficulty bytes at 19 to 21 holding the stage in the high nibble and a count in the low
    * nibble.
    *
    * Byte buffer of persistent settings. This class reads or writes offsets 6, 8, 10, 14, 15, 19
    * to 21 and 55 onward, and then calls syncSaveData.
    *
    * Byte layout used here: 6 and 8 single bytes, achievedBits dword at 10, savedFlags at 14,
    * progressFlags dword at 15, one byte per difficulty at 19 to 21 (high nibble saved level, low
    * nibble progress), 22, start words at 47, 49 and 51, and three blocks of six words at 55, 67
    * and 79.
    *
    * Little-endian save record; a nonzero short at 22 marks a stored position, followed by shorts
    * at 23, 25 and onward that resetLevel reads back.
    */
   static byte[] saveData;
   /**
    * Int read from save offset 15 and written back there after unlock flags are set.
    *
    * Used as a set of progress flags: setFlags only ORs in the low 16 bits, and isFlagClear tests
    * them.
    */
   private static int progressFlags;
   /**
    * Keys pressed during the previous frame, used by this paint; any nonzero value resets
    * repeatCount.
    */
   private static int keysDown;
   /**
    * Presses collected between paints; moved into keysDown and cleared at the end of each paint.
    */
   private static int keysPressed;
   /**
    * Held bits, copied into keysHeldNow at the end of each paint and compared there to update
    * keyHoldTicks.
    */
   private static int keysHeld;
   private static int keysHeldNow;
   static int keyHoldTicks;
   private static int keysReleased;
   private static int keysUpBits;
   private static int lastKeyState;
   private static int repeatCount;
   private static boolean keyLock;
   public static boolean upTrigger;
   public static boolean upHeld;
   /**
    * Start entry of each bonus page; page p covers entries from sectionStarts[p] up to
    * sectionStarts[p + 1].
    *
    * Maps a world to its first level index, so the level list's cursor plus this offset gives
    * currentLevel.
    *
    * Read in pairs at sectionIndex: the first value offsets the numbers shown in menu 2, the second
    * is how many entries that menu lists.
    */
   private static int[] sectionStarts;
   private static int sectionIndex;
   private static int bannerY;
   private static String currentText;
   /**
    * Set by wrapText to the digit after the first backslash-digit pair, but only while it is still
    * -1. A text with no such pair sets it to 0.
    */
   private static int textPalette;
   private static int scrollStep;
   private static int bannerAreaHeight;
   private static int bannerImageHeight;
   private static Image bannerImage;
   private static Graphics bannerGraphics;
   private static boolean bannerDirty;
   /**
    * Filled by wrapText: slot 0 holds -1, and slot k+1 holds the character index where line k ends.
    * The slot after the last line holds the text length.
    */
   private static int[] lineOffsets;
   private static int lineCount;
   /**
    * Effect ids, which are looked up only while sfxEnabled is set and skip the musicEnabled check.
    */
   private static int[] effectIds;
   /**
    * Music ids, which play only while musicEnabled is set; containsSound scans it in order.
    */
   private static int[] musicIds;
   /**
    * Music, sound and effect switches, all set together by the choice on screen 23.
    *
    * Cleared, and currentSound set to 0, whenever both music and sound end up disabled.
    */
   private static boolean audioActive;
   private static boolean musicEnabled;
   private static boolean sfxEnabled;
   /**
    * Indexed by sound id. A playing sound blocks a new one whose value here is higher than its own.
    */
   private static final byte[] soundPriority;
   /**
    * playRandomTune chooses one of its first two entries at random.
    */
   private static byte[] randomSounds;
   private static Sound sound;
   /**
    * 13 clips read from "/3"; clip 0 builds the Sound.
    */
   private static byte[][] soundData;
   /**
    * Id of the last sound whose play call succeeded; a negative value means none has started.
    */
   private static int currentSound;
   /**
    * Actor created on step 10 of screen 32 that draws from sprites[12]; dialog rows set its
    * animation according to their style.
    */
   private static Actor hudActor;
   private static boolean sceneDirty;
   private static boolean bigText;
   /**
    * Selects the text layout on screen 21; -1 while no text is open (at the start and after a
    * bottom-box text closes), so that setMode does not send a resume back to screen 21.
    */
   public static int textLayout = -1;
   /**
    * Current row of textLines in a dialog; rows advance until this reaches lastRow, which ends
    * the dialog.
    */
   private static int cursorRow;
   private static int lastRow;
   private static String[] textLines;
   private static int[] textStyles;
   /**
    * Reset to -1 at the start of each level load in step 8.
    */
   public static int activeAnimation;
   /**
    * How far the current text has scrolled; it resets to 0 on a new row or when a text closes.
    */
   private static int scrollOffset;
   /**
    * Frame countdown for the text box in drawScene; scrollOffset is the scroll position passed
    * to drawWrappedText.
    */
   private static int frameTicks;
   /**
    * Set to the paint Graphics on screen 1 and used for drawing lines on screen 12; unlike
    * graphics, it is not set back to null at the end of paint.
    */
   private static Graphics cachedGraphics = null;
   private static Display display;
   private static MIDlet midlet;
   private static GameCanvas instance;
   private static Hashtable keyCodeMap;
   private static Hashtable gameActionMap;
   private static Random random;
   private static String resourceName;
   private static InputStream resourceStream;
   /**
    * Picks the stream source in openResourceStream and the skip method in skipBytes. openResource
    * always sets it to 1.
    */
   private static int streamSource;
   /**
    * Bytes taken from resourceStream since it was opened, so it equals the stream's read position.
    * closeStream resets it to 0.
    */
   private static int loadedBytes;
   /**
    * Total number of entries, used as the end of the last chunk.
    */
   private static short totalEntries;
   /**
    * Absolute byte start of each entry in the current chunk, plus one extra value so the last
    * entry's length can be computed.
    */
   private static int[] subOffsets;
   private static short chunkCount;
   /**
    * First entry index of each chunk, in rising order.
    */
   private static short[] chunkOffsets;
   private static int chunkIndex;
   private static byte[] skipBuffer;
   /**
    * Zeroed before a resource object is read, then added to loadedBytes.
    */
   private static int bytesRead = 0;
   /**
    * Colour that rgbTable currently holds; fillRgbTable compares against it.
    */
   private static int rgbTableColor;
   private static int[] rgbTable;

   static {
      frameDelay = 83;
      viewRect = new int[4];
      cameraFlags = 1;
      resetMask = 2;
      followMask = 4;
      savedTiles = new int[500];
      savedTilesIndex = -1;
      cursorPos = new int[3];
      splashStartMillis = 0L;
      freshStart = false;
      levelTypes = new int[]{0, 0, 0, 1, 1, 1, 1, 1, 1};
      progressCounts = new int[3];
      introDrawn = false;
      blinkTimer = -1;
      messageTimer = 0;
      pendingText = null;
      achievedBits = 0;
      savedFlags = 0;
      stats = new int[6];
      objectiveNames = new int[]{91, 92, 93};
      objectiveTypes = new int[][]{{94, 96, 100}, {94, 96, 98}, {94, 96, 100}, {94, 96, 98}, {94, 96, 100}, {94, 96, 98}};
      objectiveValues = new int[][]{{16, 120, 5}, {23, 110, 5}, {17, 300, 6}, {24, 300, 5}, {19, 300, 6}, {6, 120, 13}};
      levelScores = new int[]{200, 300, 500};
      countdown = -1L;
      resultsSaved = false;
      pendingUnlocks = 0;
      unlockedOption = 0;
      recordIds = new int[]{0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
      buttonActors = new Actor[4];
      difficulty = 1;
      menuMode = 0;
      // Eleven menu rows, each a list of item ids; menuItemsShort holds the same rows with
      // trailing items dropped, and its rows 6 and 7 are empty, so code choosing the short list
      // for those menus gets zero items.
      menuItems = new int[][]{{66, 90, 4, 5, 28}, {109, 10, 11, 61, 60, 110, 102, 5, 0, 7}, {9}, {2, 90, 4, 5, 28},
            {29, 30, 31}, {14, 15}, {66, 90, 4, 5, 28, 63}, {2, 90, 4, 5, 28, 63}, {61, 60, 62, 6}, {1, 3, 102},
            {111, 112, 113, 114}};
      menuItemsShort = new int[][]{{66, 90, 4, 5}, {109, 10, 11, 61, 60, 110, 102, 5, 0, 7}, {9}, {2, 90, 4, 5}, {29, 30, 31},
            {14, 15}, new int[0], new int[0], {61, 60, 62, 6}, {1, 3, 102}, {111, 112, 113, 114}};
      confirmAction = -1;
      levelSelectActive = false;
      challengeMode = false;
      challengeModeActive = false;
      savedMenuIndex = 1;
      savedMenuScroll = 0;
      // healthMax and energy start equal to the default pair below, which keeps the starting values
      // available after healthMax and energy change.
      healthMax = 60;
      energy = 44;
      defaultHealthMax = 60;
      defaultEnergy = 44;
      tilesetIds = new byte[]{0, 2, 1, 2, 0, 2, 0, 2, 1, 2, 1, 2};
      tilesetOptions = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      bufferEnabled = true;
      maxActors = 300;
      actors = new Actor[maxActors];
      drawList = new Actor[maxActors];
      freeSlots = new int[maxActors];
      freeSlotCount = 0;
      maxExtras = 10;
      extras = new Actor[maxExtras];
      // Fourteen bytes per actor slot, so 300 slots give 4200 bytes; actorFlags holds one byte per
      // slot.
      actorStates = new byte[maxActors * 14];
      actorFlags = new byte[maxActors];
      // The same six paths are also stored in backgroundResources below, so editing one list does
      // not update the other.
      levelResources = new String[]{"/7", "/8", "/9", "/10", "/11", "/12"};
      spriteUsage = new int[25];
      backgroundResources = new String[]{"/7", "/8", "/9", "/10", "/11", "/12"};
      // Seven text groups; stringData and stringOffsets use the same outer index, so all three must
      // keep seven entries.
      stringTable = new String[7][];
      stringData = new byte[7][];
      stringOffsets = new short[7][];
      linesPerPage = 4;
      menuScroll = 0;
      visibleSlots = 4;
      menuPaged = false;
      operandSizes = new int[]{6, 2, 2, 0, 2, 2, 4, 4};
      promptAnimations = new int[]{39, 42, 45, 48, 51, 54, 57, 60, 63, 66};
      saveData = new byte[512];
      keyLock = false;
      upTrigger = false;
      upHeld = false;
      sectionStarts = new int[]{0, 6, 8, 13};
      textPalette = -1;
      scrollStep = 2;
      lineOffsets = new int[400];
      effectIds = new int[]{0, 5, 9, 10, 11, 6, 7, 8, 12};
      musicIds = new int[]{0, 1, 2, 3, 4};
      audioActive = false;
      musicEnabled = true;
      sfxEnabled = true;
      soundPriority = new byte[]{1, 1, 1, 1, 1, 4, 3, 3, 2, 2, 2, 2, 2};
      randomSounds = new byte[]{1, 2, 1, 2, 1};
      currentSound = -1;
      sceneDirty = true;
      bigText = false;
      textLines = new String[15];
      textStyles = new int[15];
      scrollOffset = 0;
   }

   /**
    * Both arguments are declared as Object and cast here, so passing anything other than a MIDlet
    * and a Display throws ClassCastException before any key table is built.
    */
   GameCanvas(Object midletObject, Object displayObject) {
      instance = this;
      midlet = (MIDlet)midletObject;
      display = (Display)displayObject;
      // With a null display the canvas is only constructed and not shown; setCurrent is skipped
      // but every other step still runs.
      if(display != null) {
         display.setCurrent(this);
      }

      // key codes of the number, star, hash and soft keys mapped to game keys
      gameActionMap = new Hashtable();
      (keyCodeMap = new Hashtable()).put(new Integer(KEY_NUM0), new Integer(6));
      // Hashtable matches keys with equals, so lookups must use Integer key codes as well; a code
      // found in neither table yields null.
      keyCodeMap.put(new Integer(KEY_NUM1), new Integer(7));
      keyCodeMap.put(new Integer(KEY_NUM2), new Integer(1));
      keyCodeMap.put(new Integer(KEY_NUM3), new Integer(9));
      keyCodeMap.put(new Integer(KEY_NUM4), new Integer(3));
      keyCodeMap.put(new Integer(KEY_NUM5), new Integer(5));
      keyCodeMap.put(new Integer(KEY_NUM6), new Integer(4));
      keyCodeMap.put(new Integer(KEY_NUM7), new Integer(13));
      keyCodeMap.put(new Integer(KEY_NUM8), new Integer(2));
      keyCodeMap.put(new Integer(KEY_NUM9), new Integer(15));
      keyCodeMap.put(new Integer(KEY_POUND), new Integer(17));
      keyCodeMap.put(new Integer(KEY_STAR), new Integer(16));
      keyCodeMap.put(new Integer(-6), new Integer(18));
      keyCodeMap.put(new Integer(-7), new Integer(19));
      keyCodeMap.put(new Integer(-8), new Integer(24));
      // direction and select key codes
      gameActionMap.put(new Integer(-5), new Integer(5));
      gameActionMap.put(new Integer(-1), new Integer(1));
      gameActionMap.put(new Integer(-2), new Integer(2));
      gameActionMap.put(new Integer(-3), new Integer(3));
      gameActionMap.put(new Integer(-4), new Integer(4));

      // The Random is static and survives across canvases: a first construction creates it, and
      // later ones only reseed the existing object with the current time.
      long seed = System.currentTimeMillis();
      if(random == null) {
         random = new Random(seed);
      } else {
         random.setSeed(seed);
      }

      // The state machine starts at state 0 with no previous state and a zero tick count;
      // lastFrameTime is the only per-instance field and is taken last.
      screen = 0;
      lastState = -1;
      frameCounter = 0;
      this.lastFrameTime = System.currentTimeMillis();
   }

   /**
    * Runs when the canvas leaves the screen.
    */
   public final void hideNotify() {
      // The index and Sound checks come first, so isPlayingSound is only reached when a sound was
      // started and a Sound object exists.
      if(currentSound >= 0 && sound != null && isPlayingSound()) {
         // A playing sound is kept only while the state is 2 or the previous state is 25; in every
         // other case it is released, for example state 5 with no previous state.
         if(screen != 2 && lastState != 25) {
            releaseSound();
         }
      }

   }

   /**
    * Runs when the canvas returns to the screen; each block below may overwrite menuIndex, so the
    * last matching rule wins.
    */
   public final void showNotify() {
      // The inequality tests are implied by the final group, so in effect only states 8, 17 and 21
      // switch to mode 14 with the first menu item selected and hudDirty set.
      if(screen != 1 && screen != 9 && screen != 15 && screen != 26 && screen != 32 && (screen == 8 || screen == 17 || screen == 21)) {
         menuIndex = 0;
         setMode(14);
         hudDirty = true;
      }

      // Reads state after the setMode call above. State 12 selects item 0 and state 14 item 1, for
      // example state 14 gives 1.
      if(screen == 14 || screen == 12) {
         menuIndex = screen == 12?0:1;
         String urlSupport = midlet.getAppProperty("URL-SUPPORT");
         // If the application property is missing or equals "0", the selection falls back to item
         // 0; so state 14 with the property "1" keeps 1, and with it absent drops to 0.
         if(urlSupport == null || urlSupport.equals("0")) {
            menuIndex = 0;
         }

         // Both states also reset the menu offset to the top.
         menuScroll = 0;
      }

      // Applies only while a dialog is open and confirmAction is 7, 11, 0 or 62.
      if((confirmAction == 7 || confirmAction == 11 || confirmAction == 0 || confirmAction == 62) && dialogOpen) {
         menuIndex = 1;
      }

      // Checked after the rules above, so state 34 or 11, or confirmAction 7, always leaves item 1
      // selected, even when the URL-SUPPORT check chose 0.
      if(screen == 34 || screen == 11 || confirmAction == 7) {
         menuIndex = 1;
      }

      // The resume time is stamped and keyLock cleared before onResume runs.
      currentTime = System.currentTimeMillis();
      keyLock = false;
      onResume();
      // State 41 is the only case that skips the full repaint; any other state repaints everything
      // on the next paint.
      if(screen != 41) {
         needsRedraw = true;
      } else {
         needsRedraw = false;
      }

   }

   /**
    * Marks the first paint after a return to the screen, which repaints fully and cuts a splash
    * wait short.
    */
   private static void onResume() {
      resumed = true;
   }

   /*
    * Runs the whole game as one paint-driven state machine. Each repaint increments frameCounter,
    * switches on screen to draw that screen and read its keys, and calls setMode to pass control on.
    * Startup runs screens 0, 1, 26, 23, 32, 18 and then the menu on 2, loading sprites, strings, the
    * save block and sounds one step per frame so that each paint stays short. All state but
    * lastFrameTime lives in static fields shared across cases, and needsRedraw and resumed decide
    * whether a screen repaints fully or only updates. After the switch, the key bits gathered
    * during this frame become next frame's, and a sleep paces frames to frameDelay.
    *
    * Keeps every screen's state in static fields so that paint, which does each frame's drawing,
    * input handling and loading, can carry it across repaints.
    */
    /**
     * Performs one frame: dispatches on screen, rolls the key state over, then sleeps. An
     * exception anywhere in the switch is swallowed, which skips the key rollover for that frame
     * but still reaches the pacing sleep.
     */
    public final void paint(Graphics g)
    {
        try
        {
            // Both this class and Actor draw through the same Graphics during this paint; graphics
            // is set back to null once the switch finishes.
            graphics = g;
            Actor.graphics = g;
            frameCounter++;
            switch(screen)
            {
            case 0:
                // First splash: clears the screen to black, loads entry 24 of "/5" into
                // splashSprite, builds its cache and frees the raw data, then draws frame 0 centred.
                // Load errors are ignored here.
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                fillRect(graphics, 0, 0, 128, 128);
                try
                {
                    if(splashSprite == null)
                        openResource("/5");
                    (splashSprite = loadSprite(24)).buildCache(0, -1, -1);
                    splashSprite.freeData();
                    closeAndCollect();
                }
                catch(Exception e) { }
                if(resumed)
                {
                    graphics.setColor(0);
                    fillRect(graphics, 0, 0, 128, 128);
                }
                splashSprite.drawComposite(graphics, 0, 64, 64, 0);
                // Recorded only the first time, so returning to screen 0 later keeps the original
                // start time.
                if(splashStartMillis == 0L)
                    splashStartMillis = System.currentTimeMillis();
                // Hands over to screen 1 after a single frame.
                setMode(1);
                break;

            case 1:
                graphics.setClip(0, 0, 128, 128);
                menuIndex = 0;
                // On resume, moves splashStartMillis back by 2000 ms and sets frameCounter to 40
                // before re-entering screen 1.
                if(resumed)
                {
                    splashStartMillis = System.currentTimeMillis() - 2000L;
                    frameCounter = 40;
                    setMode(1);
                }
                graphics.setColor(0);
                fillRect(graphics, 0, 0, 128, 128);
                splashSprite.drawComposite(graphics, 0, 64, 64, 0);
                if(needsRedraw)
                    needsRedraw = false;
                cachedGraphics = graphics;
                // Frame 1 loads the font. Entry 0 of "/2" is read as a single object and cast to
                // the short array used as its palette; bytesRead is zeroed before the read and
                // added to loadedBytes after it.
                if(frameCounter == 1)
                {
                    sprites = new Sprite[25];
                    openResource("/2");
                    seekTo(0);
                    bytesRead = 0;
                    Object data = readObjectData(resourceStream);
                    loadedBytes += bytesRead;
                    paletteData = (short[])data;
                    (font = loadSprite(1)).setPalette(paletteData);
                    font.fontStyle = 1;
                    font.attachCache(2);
                    Sprite.createCache(2, 150);
                    closeAndCollect();
                } else
                if(frameCounter == 2)
                    loadStringTable(0);
                else
                if(frameCounter != 3 && frameCounter >= 120)
                    setMode(26);
                // Requests a garbage collection on every frame of this loading screen.
                System.gc();
                break;

            case 2:
                // Main menu; a resume is turned into a full repaint.
                if(resumed)
                    needsRedraw = true;
                if(!dialogOpen)
                {
                    if(needsRedraw)
                    {
                        cursorPos[0] = -1;
                        cursorPos[1] = 0;
                        cursorPos[2] = 0;
                        // The background is frame 1 of overlaySprite when lastState is 35, and
                        // paintOverlay(1) otherwise.
                        if(lastState != 35)
                            paintOverlay(1);
                        else
                            overlaySprite.drawComposite(graphics, 1, 64, 64, 0);
                        font.selectPalette(7);
                        // The menu's y position depends on menuMode: 2 gives -10, 4 gives 49, 0,
                        // 3, 6 and 7 give 33, and every other mode gives 40, so menuMode 5 draws
                        // at 40.
                        showMenu(menuMode, 64, menuMode != 2 ? menuMode != 4 ? ((menuMode != 0 && menuMode != 3 && menuMode != 6 && menuMode != 7) ? 40 : 33) : 49 : -10);
                        font.selectPalette(7);
                        needsRedraw = false;
                    }
                    // Any of these key masks marks the menu for repainting on the next frame,
                    // after processInput below has acted on the key.
                    if(isKeyPressed(16388) || isKeyPressed(33024) || isKeyPressed(32) || isKeyPressed(131072) || isKeyPressed(262144) || isKeyPressed(65536))
                        needsRedraw = true;
                }
                if(dialogOpen)
                {
                    handleConfirmInput();
                } else
                {
                    // For the bonus list (menuMode 2) the cursor range is one page, running from
                    // sectionStarts[sectionIndex] up to the smaller of progressCounts[difficulty]
                    // and sectionStarts[sectionIndex + 1]. For example, if the page spans 5 to 10
                    // and the count is 7, the range is 7 - 5 = 2 entries.
                    int lastReached = progressCounts[difficulty] - 1;
                    int lim;
                    if(lastReached < sectionStarts[sectionIndex + 1])
                        lim = progressCounts[difficulty];
                    else
                        lim = sectionStarts[sectionIndex + 1];
                    // Every other menu uses the length of its menuItems row as the range.
                    moveCursor((menuMode != 2) ? menuItems[menuMode].length : lim - sectionStarts[sectionIndex]);
                }
                // processInput runs every frame, including while dialogOpen is true.
                processInput(menuMode);
                break;

            case 5:
                if(needsRedraw)
                {
                    needsRedraw = false;
                    // The background is drawn with -1 when lastState is 14, and with 1
                    // otherwise.
                    paintOverlay(lastState != 14 ? 1 : -1);
                    prepareMenu(999);
                    font.selectPalette(7);
                    font.drawString(graphics, getString(0, 5), 64, 4, Graphics.TOP | Graphics.HCENTER);
                    font.selectPalette(7);
                    font.drawText(graphics, getString(0, 32 + menuIndex), 68, 64, Graphics.VCENTER | Graphics.HCENTER);
                    // Page counter text; menuIndex 0 shows "1 / 11".
                    String s = (new StringBuffer()).append("").append(menuIndex + 1).append(" / ").append(11).toString();
                    font.drawText(graphics, s, 64, 126, Graphics.BOTTOM | Graphics.HCENTER);
                    font.selectPalette(7);
                    drawSoftKeys(getString(0, 17), null);
                }
                if(isKeyPressed(8256) || isKeyPressed(4112) || isKeyPressed(131072))
                    needsRedraw = true;
                if(isKeyPressed(8256))
                {
                    // Forward paging wraps around, so page 10 is followed by page 0.
                    menuIndex = ++menuIndex % 11;
                    playSound(9);
                } else
                if(isKeyPressed(4112))
                {
                    // Backward paging wraps around, so page 0 goes to page 10.
                    menuIndex = menuIndex <= 0 ? 10 : --menuIndex;
                    playSound(9);
                }
                if(isKeyPressed(131072))
                {
                    // Returns to lastState and puts back the cursor and help selection kept in
                    // savedMenuIndex and savedMenuScroll.
                    setMode(lastState);
                    playSound(11);
                    menuIndex = savedMenuIndex;
                    menuScroll = savedMenuScroll;
                }
                break;

            case 6:
            case 20:
                drawScrollingText();
                break;

            case 8:
                updateGame();
                break;

            case 9:
                // Stage intro and loading screen, drawn on a solid background every frame.
                setClipRect(graphics, 0, 0, 128, 128);
                graphics.setColor(85);
                fillRect(graphics, 0, 0, 128, 128);
                graphics.setColor(0xff0000);
                font.selectPalette(7);
stageIntro:
                {
                    // After 40 frames, a stage already reached shows its info panel with a
                    // blinking prompt. A stage counts as reached when currentLevel is below the low
                    // nibble of saveData[19 + difficulty], or when currentLevel is 6 and flag 32 is
                    // not clear. Otherwise the loading art, progress bar and stage text stay on
                    // screen.
                    if(frameCounter > 40 && (currentLevel < (saveData[19 + difficulty] & 0xf) || currentLevel == 6 && !isFlagClear(32)))
                    {
                        sprites[20].drawComposite(graphics, sprites[20].getCurrentFrame(), 64, 45, 0);
                        drawStatsPage(currentLevel);
                        // frameCounter % 10 < 5 shows the prompt on 5 frames out of every 10.
                        if(frameCounter % 10 < 5)
                            font.drawString(graphics, getString(0, 8), 64, 109, Graphics.TOP | Graphics.HCENTER);
                        break stageIntro;
                    }
                    font.selectPalette(7);
                    if(frameCounter <= 40)
                        font.drawString(graphics, getString(0, 24), 64, 3, Graphics.TOP | Graphics.HCENTER);
                    buttonActors[2].x = 64;
                    buttonActors[2].y = 45;
                    buttonActors[2].setState(1);
                    buttonActors[2].draw(0, 0);
                    buttonActors[2].animate();
                    if(frameCounter <= 40)
                        drawProgress(frameCounter);
                    else
                    if(frameCounter % 10 < 5)
                        font.drawString(graphics, getString(0, 8), 64, 109, Graphics.TOP | Graphics.HCENTER);
                    // The stage text, string 77 + currentLevel, is looked up once and kept in
                    // currentText until the stage starts.
                    if(currentText == null)
                        currentText = getString(0, 77 + currentLevel);
                    short widths[] = font.wrapText(currentText, 123);
                    font.drawWrappedText(graphics, currentText, widths, 64, 59, 0, 999, Graphics.VCENTER | Graphics.HCENTER);
                    bannerY -= scrollStep;
                    Sprite.textStart = -1;
                    Sprite.textEnd = -1;
                }
                // The stage starts only when loadStep reports that this frame's loading is done
                // and the confirm mask is pressed.
                if(loadStep(frameCounter) && isKeyPressed(65568))
                {
                    playSound(10);
                    // Stores the chosen stage in the high nibble of saveData[19 + difficulty]
                    // and keeps its low nibble; a byte of 0x03 with currentLevel 2 becomes 0x23.
                    writeByte(saveData, 6, 1);
                    writeByte(saveData, 19 + difficulty, currentLevel << 4 | saveData[19 + difficulty] & 0xf);
                    // The save is synced after those two byte writes, and the short at offset 22
                    // is zeroed only afterwards.
                    syncSaveData(true);
                    writeShort(saveData, 22, (short)0);
                    // healthMax, energy and itemTotal restart from their defaults, and
                    // Actor.playerStats[1] starts at the new maximum.
                    healthMax = defaultHealthMax;
                    energy = defaultEnergy;
                    itemTotal = defaultItemTotal;
                    Actor.playerStats[1] = healthMax;
                    resetCamera();
                    initHud();
                    letterboxHeight = 84;
                    letterboxTarget = 0;
                    frameTicks = 0;
                    // Switches to screen 8, which runs updateGame; records, spawn timing and image
                    // release are handled afterwards in the same frame.
                    setMode(8);
                    restoreRecords(currentLevel);
                    // Stage 5 uses a fixed spawn delay and spawn count of 3; every other stage
                    // takes both values from tables indexed by difficulty.
                    if(currentLevel == 5)
                    {
                        Actor.bonusCounter = 3;
                        Actor.bonusTarget = 3;
                    } else
                    {
                        Actor.bonusCounter = Actor.RETRY_DELAYS[difficulty];
                        Actor.bonusTarget = Actor.BONUS_POINTS[difficulty];
                    }
                    releaseImages();
                    // Clearing currentText makes the next intro look up the text for its own
                    // stage.
                    currentText = null;
                }
                System.gc();
                break;

            case 12:
            case 13:
                paintOverlay(1);
                font.selectPalette(6);
                // Screen 12 is the menu in menuItems row 5, titled by string 12 and framed by
                // lines at y 12 and 98. Screen 13 shows string 44 + menuIndex with string 25
                // underneath.
                if(screen == 12)
                {
                    moveCursor(menuItems[5].length);
                    prepareMenu(5);
                    drawMenu(5, 64, 67);
                    setClipRect(graphics, 0, 0, 128, 128);
                } else
                {
                    font.drawText(graphics, getString(0, 44 + menuIndex), 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                }
                if(screen == 12)
                {
                    cachedGraphics.setColor(0xffffff);
                    drawLine(cachedGraphics, 0, 12, 128, 12);
                    drawLine(cachedGraphics, 0, 98, 128, 98);
                    font.selectPalette(7);
                    font.drawText(graphics, getString(0, 12), 64, 42, Graphics.VCENTER | Graphics.HCENTER);
                    // Choice 0 resets the level. Any other choice goes to loading screen 35, with
                    // frameCounter and both selections zeroed after setMode so that its 40-frame
                    // load starts from the beginning.
                    if(isKeyPressed(327712))
                        if(menuIndex == 0)
                        {
                            menuIndex = 0;
                            clearKeys();
                            playSound(10);
                            resetLevel(true);
                        } else
                        {
                            clearKeys();
                            playSound(11);
                            setMode(35);
                            frameCounter = 0;
                            menuIndex = 0;
                            menuScroll = 0;
                        }
                } else
                {
                    font.selectPalette(7);
                    font.drawText(graphics, getString(0, 25), 64, 96, Graphics.VCENTER | Graphics.HCENTER);
                    drawSoftKeys(getString(0, 15), getString(0, 14));
                    // On screen 13, one mask goes to loading screen 35 and the other resets the
                    // level.
                    if(isKeyPressed(131072))
                    {
                        setMode(35);
                        frameCounter = 0;
                    } else
                    if(isKeyPressed(262144))
                        resetLevel(true);
                }
                break;

            case 14:
                // Setting sceneDirty makes text screen 21 draw the scene once behind its box
                // the next time it repaints.
                sceneDirty = true;
                if(!dialogOpen)
                {
                    if(resumed)
                        needsRedraw = true;
                    if(needsRedraw)
                    {
                        paintOverlay(-1);
                        font.selectPalette(7);
                        // Shows menuItems row 1 at a y offset of -16, with the background drawn
                        // with -1.
                        showMenu(1, 64, -16);
                        needsRedraw = false;
                    }
                    if(isKeyPressed(16388) || isKeyPressed(33024) || isKeyPressed(32) || isKeyPressed(131072) || isKeyPressed(262144) || isKeyPressed(65536))
                        needsRedraw = true;
                }
                if(dialogOpen)
                    handleConfirmInput();
                // Any key down this frame restarts frameCounter at 0.
                if(keysDown != 0)
                    frameCounter = 0;
                // The cursor is bounded by the length of row 1.
                if(!dialogOpen)
                    moveCursor(menuItems[1].length);
                processInput(1);
                break;

            case 15:
                finishLevel();
                break;

            case 18:
                if(resumed)
                    needsRedraw = true;
                // Repaints fully only when needed; otherwise the clip is limited to the strip from
                // y 98 to 107, so only the blinking prompt is redrawn.
                if(needsRedraw)
                {
                    graphics.setClip(0, 0, 128, 128);
                    needsRedraw = false;
                } else
                {
                    graphics.setClip(0, 98, 128, 10);
                }
                try
                {
                    // Entry 0 of "/4" is loaded and cached only while overlaySprite is still null.
                    if(overlaySprite == null)
                    {
                        openResource("/4");
                        (overlaySprite = loadSprite(0)).buildCache(0, -1, -1);
                        overlaySprite.freeData();
                        closeAndCollect();
                    }
                }
                catch(Exception e)
                {
                }
                overlaySprite.drawComposite(graphics, 0, 64, 64, 0);
                font.selectPalette(7);
                // frameCounter % 10 > 5 shows the prompt on 4 frames out of every 10 (remainders 6
                // to 9).
                if(frameCounter % 10 > 5)
                    font.drawString(graphics, getString(0, 8), 64, 98, Graphics.TOP | Graphics.HCENTER);
                // The confirm mask plays effect 10 and opens the main menu on screen 2.
                if(isKeyPressed(65568))
                {
                    playSoundEffect(10);
                    setMode(2);
                }
                break;

            case 19:
                font.selectPalette(7);
                if(frameCounter % 10 < 5)
                    font.drawText(graphics, getString(0, 54), 64, 96, Graphics.TOP | Graphics.HCENTER);
                drawSoftKeys(getString(0, 17), getString(0, 16));
                // A page is accepted only if its first entry, sectionStarts[menuIndex], is below
                // progressCounts[difficulty], so an empty page cannot be opened. menuMode 2 then
                // limits the main menu to that page.
                if(isKeyPressed(327712))
                {
                    if(sectionStarts[menuIndex] < progressCounts[difficulty])
                    {
                        sectionIndex = menuIndex;
                        menuIndex = 0;
                        setMode(2);
                        menuMode = 2;
                    }
                } else
                if(isKeyPressed(131072))
                {
                    setMode(2);
                } else
                {
                    // Moving up stops at page 0. Moving down stops at page 2, and also at any page
                    // whose starting entry is not below progressCounts[difficulty].
                    if(isKeyPressed(4112) && menuIndex > 0)
                        menuIndex--;
                    else
                    if(isKeyPressed(8256) && menuIndex < 2 && progressCounts[difficulty] > sectionStarts[menuIndex + 1])
                        menuIndex++;
                }
                break;

            case 21:
                // Either mask forces a repaint on this frame.
                if(isKeyPressed(131072) || isKeyPressed(327712))
                    needsRedraw = true;
                if(needsRedraw)
                {
                    needsRedraw = false;
                    graphics.setClip(0, 0, 128, 128);
                    // Draws the scene once behind the text after screen 14 has set sceneDirty.
                    if(sceneDirty)
                    {
                        drawScene();
                        sceneDirty = false;
                    }
                    // textLayout selects the layout. Values 0, 4 and 5 show textLines[0] in a
                    // box at the bottom. Values 1 to 3 step through textLines row by row, with
                    // hudActor styled by textStyles.
                    switch(textLayout)
                    {
                    case 0:
                    case 4:
                    case 5:
                    {
                        int lineH = font.getTextHeight(textLines[0]);
                        // Top of the box: a text height of 30 gives 128 - 30 - 16 - 5 = 77, and
                        // the black fill starts 3 pixels higher, at 74.
                        int y0 = 128 - lineH - 16 - 5;
                        graphics.setColor(0);
                        fillRect(graphics, 0, y0 - 3, 128, 128 - lineH);
                        drawHeader(y0 - 1, lineH + 4);
                        String orig = textLines[0];
                        font.selectPalette(7);
                        short widths[] = font.wrapText(orig, 124);
                        font.drawWrappedText(graphics, orig, widths, 64, y0 + (lineH >> 1), scrollOffset, 3, Graphics.VCENTER | Graphics.HCENTER);
                        if(frameCounter % 10 < 5)
                        {
                            int savedPalette = font.getPalette();
                            font.selectPalette(7);
                            font.drawString(graphics, getString(0, 8), 64, 116, Graphics.TOP | Graphics.HCENTER);
                            font.selectPalette(savedPalette);
                        }
                        // Each confirm scrolls 3 further. Once scrollOffset has reached widths[0]
                        // - 3, the next confirm closes the text, resets textLayout to -1 and
                        // goes back to screen 8.
                        if(isKeyPressed(65568))
                        {
                            if(scrollOffset >= widths[0] - 3)
                            {
                                scrollOffset = 0;
                                textLayout = -1;
                                setMode(8);
                            } else
                            {
                                if(scrollOffset < widths[0] - 3)
                                    scrollOffset += 3;
                                playSoundEffect(9);
                            }
                            needsRedraw = true;
                        }
                        break;
                    }

                    case 1:
                    case 2:
                    case 3:
                    {
                        setClipRect(graphics, 0, 0, 128, 128);
                        int lineH = font.getTextHeight(textLines[cursorRow]);
                        int y0;
                        // textStyles[cursorRow] chooses hudActor's animation: 1 gives 34, placed
                        // at y0 + lineH - 4; 2 gives 32; 3 gives 33; 4 gives 53; 5 and 8 give 54;
                        // 6 gives 55; 7 gives 56; any other value gives 33. In every branch y0 =
                        // 25 - lineH, so lineH = 20 gives y0 = 5 and puts style 1 at 21.
                        if(textStyles[cursorRow] == 1)
                        {
                            y0 = 25 - lineH;
                            hudActor.setState(34);
                            hudActor.y = (y0 + lineH) - 4;
                            bigText = false;
                        } else
                        if(textStyles[cursorRow] == 2)
                        {
                            y0 = 25 - lineH;
                            hudActor.setState(32);
                            hudActor.y = 0;
                            bigText = false;
                        } else
                        if(textStyles[cursorRow] == 3)
                        {
                            y0 = 25 - lineH;
                            hudActor.y = 0;
                            hudActor.setState(33);
                            bigText = false;
                        } else
                        if(textStyles[cursorRow] == 4)
                        {
                            y0 = 25 - lineH;
                            hudActor.setState(53);
                            hudActor.y = 0;
                            bigText = false;
                        } else
                        if(textStyles[cursorRow] == 5)
                        {
                            y0 = 25 - lineH;
                            hudActor.setState(54);
                            hudActor.y = 0;
                            bigText = false;
                        } else
                        if(textStyles[cursorRow] == 6)
                        {
                            y0 = 25 - lineH;
                            hudActor.setState(55);
                            hudActor.y = 0;
                            bigText = false;
                        } else
                        if(textStyles[cursorRow] == 7)
                        {
                            y0 = 25 - lineH;
                            hudActor.setState(56);
                            hudActor.y = 0;
                            bigText = false;
                        } else
                        if(textStyles[cursorRow] == 8)
                        {
                            y0 = 25 - lineH;
                            hudActor.setState(54);
                            hudActor.y = 0;
                            bigText = true;
                        } else
                        {
                            y0 = 25 - lineH;
                            hudActor.setState(33);
                            hudActor.y = 0;
                            bigText = false;
                        }
                        graphics.setColor(0);
                        // Clears a black band of height lineH at the bottom edge before drawHeader
                        // draws the box at y0.
                        fillRect(graphics, 0, 128 - lineH, 128, lineH);
                        drawHeader(y0, lineH);
                        hudActor.draw(0, 5);
                        font.selectPalette(7);
                        String orig = textLines[cursorRow];
                        short widths[] = font.wrapText(orig, 92);
                        // Ordinary rows start at x 24, beside hudActor; style 8 sets bigText and
                        // centres the row at x 64.
                        if(!bigText)
                            font.drawWrappedText(graphics, orig, widths, 24, y0 + 7, scrollOffset, 2, Graphics.TOP | Graphics.LEFT);
                        else
                            font.drawWrappedText(graphics, orig, widths, 64, y0 + 7, scrollOffset, 2, 5);
                        if(frameCounter % 10 < 5)
                        {
                            int savedPalette = font.getPalette();
                            font.selectPalette(7);
                            font.selectPalette(savedPalette);
                        }
                        // Confirm first scrolls the current row 2 at a time. When the row is fully
                        // scrolled, it moves to the next row and resets the scroll, up to lastRow.
                        if(isKeyPressed(65568))
                        {
                            playSoundEffect(10);
                            if(cursorRow < lastRow && scrollOffset >= widths[0] - 2)
                            {
                                cursorRow++;
                                scrollOffset = 0;
                            } else
                            if(scrollOffset < widths[0] - 2)
                                scrollOffset += 2;
                            needsRedraw = true;
                        }
                        // While busy, this mask skips straight to the last row, sets skipRequested,
                        // clears busy and releases the sound; control then drops through to screen
                        // 8 without the layout checks below.
                        if(busy && isKeyPressed(131072))
                        {
                            skipRequested = true;
                            cursorRow = lastRow;
                            busy = false;
                            releaseSound();
                        } else
                        {
                            if(busy)
                                drawSoftKeys(getString(0, 19), "");
                            // Not on the last row yet, so the screen stays. This break leaves only
                            // the inner switch, so hudDirty is still set.
                            if(cursorRow != lastRow)
                                break;
                            // On the last row, layout 1 goes to screen 2 when currentLevel is 6,
                            // after resetting it to 0 and releasing resources, and to screen 8
                            // otherwise. Layout 3 goes to screen 15, which runs finishLevel.
                            if(textLayout == 1)
                            {
                                if(currentLevel == 6)
                                {
                                    currentLevel = 0;
                                    releaseResources();
                                    setMode(2);
                                    break;
                                } else
                                {
                                    setMode(8);
                                    break;
                                }
                            }
                            if(textLayout == 3)
                            {
                                setMode(15);
                                break;
                            }
                            // Layout 2 reaches this point. It clears busy if set; otherwise it
                            // starts activeAnimation when that is 0 or more; otherwise it resets
                            // the target actor's animation when that actor has type 21 and state 0.
                            // It then resumes screen 8.
                            if(busy)
                                busy = false;
                            else
                            if(activeAnimation >= 0)
                                startAnim(activeAnimation);
                            else
                            if(Actor.engagedEnemy != null && Actor.engagedEnemy.type == 21 && Actor.engagedEnemy.state == 0)
                                Actor.engagedEnemy.setState(0);
                        }
                        setMode(8);
                        break;
                    }

                    default:
                        break;
                    }
                    hudDirty = true;
                }
                // The corner indicator blinks, drawn every frame: a sprite part on 5 frames out of
                // 10 and a black 6 by 6 square on the rest.
                if(frameCounter % 10 < 5)
                {
                    sprites[12].drawFrame(graphics, 58, 0, 120, 3, 0, 0, 0);
                } else
                {
                    graphics.setColor(0);
                    fillRect(graphics, 119, 2, 6, 6);
                }
                // This mask opens the menu on screen 14; setMode picks the starting cursor.
                if(isKeyPressed(262144))
                {
                    menuIndex = 0;
                    setMode(14);
                }
                // Clips the bottom-left corner to 11 by 7 for sprite frame 96, then restores the
                // full clip for the next frame.
                graphics.setClip(0, 121, 11, 7);
                sprites[12].drawComposite(graphics, 96, 11, 126, 0);
                sprites[12].drawComposite(graphics, 96, 11, 126, 0);
                graphics.setClip(0, 0, 128, 128);
                break;

            case 23:
                // The splash sprite is no longer needed once the sound prompt is showing.
                if(splashSprite != null)
                    splashSprite = null;
                if(isKeyPressed(16388) || isKeyPressed(33024))
                    needsRedraw = true;
                if(needsRedraw)
                {
                    paintOverlay(1);
                    moveCursor(menuItems[5].length);
                    showMenu(5, 64, 74);
                    graphics.setClip(0, 0, 128, 128);
                    font.selectPalette(7);
                    font.drawText(graphics, getString(0, 20), 64, 53, Graphics.VCENTER | Graphics.HCENTER);
                    needsRedraw = false;
                }
                // Choice 0 turns music, sounds and effects on together, and any other choice turns
                // all three off. Loading screen 32 then starts with frameCounter at 0.
                if(isKeyPressed(327712))
                {
                    if(menuIndex == 0)
                    {
                        audioActive = true;
                        musicEnabled = true;
                        sfxEnabled = true;
                    } else
                    {
                        audioActive = false;
                        musicEnabled = false;
                        sfxEnabled = false;
                    }
                    setMode(32);
                    frameCounter = 0;
                }
                break;

            case 24:
            case 25:
                drawScrollingText();
                break;

            case 26:
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                font.selectPalette(7);
                // Frames 1, 16 and 24 begin a new image: the screen is cleared and the image timer
                // restarts.
                if(frameCounter == 1 || frameCounter == 16 || frameCounter == 24)
                {
                    graphics.setColor(0);
                    fillRect(graphics, 0, 0, 128, 128);
                    splashStartMillis = System.currentTimeMillis();
                }
                // On resume, the current image is redrawn at once and its timer moved back 2000
                // ms, which leaves about 1 s of the 3 s hold. A boundary frame is stepped back by
                // one so its reset runs again on the next paint.
                if(resumed)
                {
                    needsRedraw = true;
                    graphics.setColor(0);
                    splashStartMillis = System.currentTimeMillis() - 2000L;
                    fillRect(graphics, 0, 0, 128, 128);
                    if(frameCounter == 1 || frameCounter == 16 || frameCounter == 24)
                        frameCounter--;
                    if(frameCounter < 16)
                        splashSprite.drawComposite(graphics, 1, 64, 84, 0);
                    else
                    if(frameCounter < 24)
                        splashSprite.drawComposite(graphics, 2, 64, 59, 0);
                }
                // Frames below 16 show the first image, frame 1 of splashSprite at y 84, loading the
                // sprite first if it is null.
                if(frameCounter < 16)
                {
                    if(frameCounter == 1 || needsRedraw)
                    {
                        fillRect(graphics, 0, 0, 128, 128);
                        try
                        {
                            if(splashSprite == null)
                            {
                                openResource("/5");
                                (splashSprite = loadSprite(24)).buildCache(0, -1, -1);
                                splashSprite.freeData();
                                closeAndCollect();
                            }
                        }
                        catch(Exception e)
                        {
                        }
                        splashSprite.drawComposite(graphics, 1, 64, 84, 0);
                        needsRedraw = false;
                    }
                    // Frame 2 loads entry 20 of "/6" into sprites[20] attached to cache slot 3 and
                    // then calls initButtonActors; errors are ignored.
                    if(frameCounter == 2)
                    {
                        try
                        {
                            openResource("/6");
                            sprites[20] = loadSprite(20);
                            sprites[20].attachCache(3);
                            closeAndCollect();
                            Sprite.createCache(3, 10);
                            initButtonActors();
                        }
                        catch(Exception e)
                        {
                        }
                    }
                    // Frame 15 is held by cancelling the next increment until 3000 ms have passed
                    // since the image started, so the first image stays up at least 3 s whatever
                    // the frame rate.
                    if(frameCounter == 15 && System.currentTimeMillis() - splashStartMillis < 3000L)
                        frameCounter--;
                    break;
                }
                // From frame 24, with no repaint pending, the second image is drawn once more and
                // control passes to the sound prompt on screen 23.
                if(frameCounter >= 24 && !needsRedraw)
                {
                    if(splashSprite != null)
                        splashSprite.drawComposite(graphics, 2, 64, 59, 0);
                    setMode(23);
                    break;
                }
                // Frames 16 to 23 show the second image, frame 2 at y 59; frame 23 is held in the
                // same way until 3 s have passed.
                fillRect(graphics, 0, 0, 128, 128);
                splashSprite.drawComposite(graphics, 2, 64, 59, 0);
                if(frameCounter == 23 && System.currentTimeMillis() - splashStartMillis < 3000L)
                    frameCounter--;
                needsRedraw = false;
                break;

            case 30:
            case 301:
            case 302:
                handleMessageInput();
                break;

            case 32:
                // Staged loading does one step on frames 2, 3, 4, 8 and 10, nothing on the other
                // frames, and hands over on the first frame after 10. A step that throws is
                // swallowed and loading carries on.
                try
                {
                    if(frameCounter == 2)
                    {
                        // saveData[8] is set to 1 before syncSaveData(false), and difficulty is
                        // then read back from that byte.
                        saveData[8] = 1;
                        syncSaveData(false);
                        difficulty = saveData[8];
                        progressFlags = readInt(saveData, 15);
                        achievedBits = readInt(saveData, 10);
                        savedFlags = saveData[14];
                        // Each count is a level byte's low nibble plus one, so 0x23 gives 4.
                        progressCounts[0] = (saveData[19] & 0xf) + 1;
                        progressCounts[1] = (saveData[20] & 0xf) + 1;
                        progressCounts[2] = (saveData[21] & 0xf) + 1;
                    } else
                    if(frameCounter == 3)
                    {
                        // Each condition sets its flag only while the flag is still clear, so
                        // flags already set are left alone. progressFlags is then written back to
                        // offset 15, where it was read on frame 2.
                        if(progressCounts[1] >= 6 && isFlagClear(32))
                            setFlags(32);
                        if(isColumnComplete(0) && isFlagClear(64))
                            setFlags(64);
                        if(isColumnComplete(1) && isFlagClear(128))
                            setFlags(128);
                        if(isColumnComplete(2) && isFlagClear(256))
                            setFlags(256);
                        writeInt(saveData, 15, progressFlags);
                    } else
                    if(frameCounter == 4)
                    {
                        openResource("/1");
                        seekTo(0);
                        // Fills sineTable with 256 ints read from entry 0 of "/1".
                        sineTable = new int[256];
                        for(int i = 0; i < 256; i++)
                            sineTable[i] = readInt();

                        closeAndCollect();
                        String s = GloftTDKM.instance.getAppProperty("HAS-BLOOD");
                        // menuItems is reset from menuItemsShort before row 1 is possibly
                        // trimmed.
                        menuItems = menuItemsShort;
                        String urlSupport = midlet.getAppProperty("URL-SUPPORT");
                        // A missing URL-SUPPORT property or a value of "0" both count as off; row
                        // 1 is trimmed only if it contains the value 109.
                        if(urlSupport == null || urlSupport.equals("0"))
                        {
                            boolean hasUrlItem = false;
                            for(int i = 0; i < menuItems[1].length; i++)
                                if(menuItems[1][i] == 109)
                                    hasUrlItem = true;

                            // drop the first menu entry when URL support is off
                            if(hasUrlItem)
                            {
                                // The new row is one entry shorter and slot i takes old slot i +
                                // 1, so index 0 is the one removed, wherever 109 was found.
                                int trimmedRow[] = new int[menuItems[1].length - 1];
                                for(int i = 0; i < menuItems[1].length; i++)
                                    if(i < menuItems[1].length - 1)
                                        trimmedRow[i] = menuItems[1][i + 1];

                                menuItems[1] = trimmedRow;
                            }
                        }
                    } else
                    if(frameCounter == 6)
                    {
                        // nothing to load on this step
                    }
                    else
                    if(frameCounter == 8)
                    {
                        // Frame 8 loads entry 12 of "/6" into sprites[12] attached to cache slot 3.
                        openResource("/6");
                        sprites[12] = loadSprite(12);
                        sprites[12].attachCache(3);
                        Sprite.createCache(3, 10);
                        closeAndCollect();
                    } else
                    if(frameCounter == 10)
                    {
                        // hudActor draws from sprites[12], so this step depends on frame 8 having
                        // run first.
                        hudActor = new Actor();
                        hudActor.sprite = sprites[12];
                        hudActor.x = 10;
                        try
                        {
                            openResource("/3");
                            // Reads 13 sound clips from "/3" and builds a Sound from clip 0 with
                            // gain 80. Any failure here leaves sound unset without stopping the
                            // load.
                            soundData = new byte[13][];
                            for(int i = 0; i < 13; i++)
                                soundData[i] = readBytesAt(i);

                            closeAndCollect();
                            (sound = new Sound(soundData[0], 1)).setGain(80);
                        }
                        catch(Exception e) { }
                    } else
                    if(frameCounter > 10)
                    {
                        // frameCounter is zeroed before leaving for screen 18, and effect 0 plays
                        // only if sounds were enabled on screen 23.
                        frameCounter = 0;
                        setMode(18);
                        if(musicEnabled)
                            playSoundEffect(0);
                    }
                }
                catch(Exception e)
                {
                }
                // Progress bar whose inner width is 102 * frameCounter / 10; frame 5 gives 51
                // pixels and frame 10 gives 102.
                if(frameCounter > 0)
                {
                    graphics.setColor(85);
                    fillRect(graphics, 0, 0, 128, 128);
                    graphics.setColor(0xffffff);
                    drawRect(graphics, 13, 106, 103, 6);
                    graphics.setColor(0);
                    fillRect(graphics, 14, 107, 101, 5);
                    graphics.setColor(0xff0000);
                    fillRect(graphics, 14, 107, 102 * frameCounter / 10, 5);
                    font.selectPalette(7);
                    font.selectPalette(7);
                    font.drawString(graphics, getString(0, 24), 64, 3, Graphics.TOP | Graphics.HCENTER);
                }
                break;

            case 33:
                handleRestartInput();
                break;

            case 34:
                handleRestartConfirmInput();
                break;

            case 35:
                // Loading screen shown before returning to the main menu; it draws progress for 40
                // frames and then switches to screen 2.
                setClipRect(graphics, 0, 0, 128, 128);
                graphics.setColor(85);
                fillRect(graphics, 0, 0, 128, 128);
                font.selectPalette(7);
                font.drawString(graphics, getString(0, 24), 64, 3, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(0xff0000);
                if(frameCounter <= 40)
                {
                    buttonActors[2].x = 64;
                    buttonActors[2].y = 45;
                    buttonActors[2].setState(1);
                    buttonActors[2].draw(0, 0);
                    buttonActors[2].animate();
                    drawProgress(frameCounter);
                } else
                {
                    setMode(2);
                }
                try
                {
                    // Frame 2 releases resources and frame 4 calls loadOverlaySprite when
                    // overlaySprite is null; errors are ignored.
                    if(frameCounter == 2)
                        releaseResources();
                    if(frameCounter == 4 && overlaySprite == null)
                        loadOverlaySprite();
                }
                catch(Exception e) { }
                break;

            case 37:
            case 38:
                // Screen 38 shows the info for stage currentLevel until the back mask returns to
                // lastState.
                if(screen == 38)
                {
                    if(needsRedraw)
                    {
                        needsRedraw = false;
                        paintOverlay(-1);
                        drawStatsPage(currentLevel);
                        drawSoftKeys(getString(0, 17), null);
                    }
                    if(isKeyPressed(131072))
                    {
                        setMode(lastState);
                        playSound(11);
                    }
                    break;
                }
                // Screen 37 browses 6 stages with wrap-around (5 goes to 0 forward, 0 goes to 5
                // back), showing string 103 + menuIndex and arrows from parts 2 and 3 of
                // sprites[20].
                if(needsRedraw)
                {
                    needsRedraw = false;
                    paintOverlay(-1);
                    drawStatsPage(menuIndex);
                    font.drawText(graphics, getString(0, 103 + menuIndex), 64, 123, Graphics.BOTTOM | Graphics.HCENTER);
                    sprites[20].drawFrame(graphics, 2, 0, 28, 116, 0, 0, 0);
                    sprites[20].drawFrame(graphics, 3, 0, 100, 116, 0, 0, 0);
                    drawSoftKeys(getString(0, 17), null);
                }
                if(isKeyPressed(8256) || isKeyPressed(4112) || isKeyPressed(131072))
                    needsRedraw = true;
                if(isKeyPressed(8256))
                {
                    menuIndex = ++menuIndex % 6;
                    playSound(9);
                } else
                if(isKeyPressed(4112))
                {
                    menuIndex = menuIndex <= 0 ? 5 : --menuIndex;
                    playSound(9);
                }
                // Leaving resets both selections to 0 and sets menuMode to 9.
                if(isKeyPressed(131072))
                {
                    setMode(lastState);
                    playSound(11);
                    menuIndex = 0;
                    menuScroll = 0;
                    menuMode = 9;
                }
                break;

            case 39:
            case 40:
                // Screen 40 describes option menuIndex, with title string 111 + menuIndex and
                // body string 115 + menuIndex; it opens when a locked option is chosen.
                if(screen == 40)
                {
                    if(needsRedraw)
                    {
                        needsRedraw = false;
                        paintOverlay(-1);
                        font.selectPalette(7);
                        font.drawString(graphics, getString(0, 111 + menuIndex), 64, 5, Graphics.TOP | Graphics.HCENTER);
                        short widths[] = font.wrapText(getString(0, 115 + menuIndex), 126);
                        font.drawWrappedText(graphics, getString(0, 115 + menuIndex), widths, 64, 64, 0, 999, Graphics.VCENTER | Graphics.HCENTER);
                        drawSoftKeys(getString(0, 17), null);
                    }
                    if(isKeyPressed(131072))
                    {
                        setMode(lastState);
                        playSound(11);
                    }
                    break;
                }
                if(needsRedraw)
                {
                    needsRedraw = false;
                    paintOverlay(-1);
                    font.selectPalette(7);
                    font.drawString(graphics, getString(0, 110), 64, 5, Graphics.TOP | Graphics.HCENTER);
                    // Options menu: menuItems row 10 drawn at (79, 50) under heading string 110.
                    showMenu(10, 79, 50);
                    drawSoftKeys(getString(0, 17), getString(0, 16));
                }
                if(isKeyPressed(16388) || isKeyPressed(33024) || isKeyPressed(32) || isKeyPressed(131072) || isKeyPressed(262144) || isKeyPressed(65536))
                    needsRedraw = true;
                moveCursor(menuItems[10].length);
                if(isKeyPressed(327712))
                {
                    // Option 0 toggles only when the low nibble of saveData[20] is at least 6. An
                    // option n above 0 toggles only when column n - 1 is complete. Choosing a
                    // locked option opens its description on screen 40.
                    if(menuIndex == 0 && (saveData[20] & 0xf) >= 6)
                    {
                        if(hasFlag(menuIndex))
                            setFlag((byte)menuIndex, false);
                        else
                            setFlag((byte)menuIndex, true);
                    } else
                    if(menuIndex != 0 && isColumnComplete(menuIndex - 1))
                    {
                        if(hasFlag(menuIndex))
                            setFlag((byte)menuIndex, false);
                        else
                            setFlag((byte)menuIndex, true);
                        if(menuIndex == 2 || menuIndex == 3)
                        {
                            // Toggling option 2 or 3 recomputes healthMax: 100 while option 3 is
                            // on, 60 otherwise, with Actor attribute 1 scaled to match. For
                            // example, 30 of 60 becomes 30 * 100 / 60 = 50; integer division
                            // rounds down, so 31 becomes 51, and going back gives 30.
                            byte previousMax = healthMax;
                            if(hasFlag(3))
                                healthMax = 100;
                            else
                                healthMax = 60;
                            // rescale the current value to the new maximum
                            Actor.playerStats[1] = Actor.playerStats[1] * healthMax / previousMax;
                            // Panel animations follow the maximum: 60 gives healthPanel 12 with
                            // healthBar 59 or 50, and 100 gives 14 with 61 or 52; the first of
                            // each pair applies while option 2 is on.
                            if(healthMax == 60)
                            {
                                healthPanel.setState(12);
                                if(hasFlag(2))
                                    healthBar.setState(59);
                                else
                                    healthBar.setState(50);
                            } else
                            {
                                healthPanel.setState(14);
                                if(hasFlag(2))
                                    healthBar.setState(61);
                                else
                                    healthBar.setState(52);
                            }
                        }
                    } else
                    {
                        setMode(40);
                    }
                    // Breaking after a confirm stops the back check below from also running on the
                    // same frame.
                    playSound(10);
                    break;
                }
                // Back returns to screen 14 with the saved cursor and help selection.
                if(isKeyPressed(131072))
                {
                    setMode(14);
                    menuIndex = savedMenuIndex;
                    menuScroll = savedMenuScroll;
                    playSound(11);
                }
                break;

            case 41:
                // Unlock notice. On repaint it sets the first clear flag whose condition holds,
                // checking 32 (currentLevel 6) and then 64, 128 and 256 (columns 0 to 2 complete),
                // and announces option 0 to 3 for it. progressFlags is stored at offset 15
                // afterwards.
                if(needsRedraw)
                {
                    needsRedraw = false;
                    paintOverlay(-1);
                    unlockedOption = 0;
                    if(currentLevel == 6 && isFlagClear(32))
                    {
                        setFlags(32);
                        unlockedOption = 0;
                    } else
                    if(isColumnComplete(0) && isFlagClear(64))
                    {
                        setFlags(64);
                        unlockedOption = 1;
                    } else
                    if(isColumnComplete(1) && isFlagClear(128))
                    {
                        setFlags(128);
                        unlockedOption = 2;
                    } else
                    if(isColumnComplete(2) && isFlagClear(256))
                    {
                        setFlags(256);
                        unlockedOption = 3;
                    }
                    writeInt(saveData, 15, progressFlags);
                    drawSoftKeys(null, getString(0, 59));
                }
                // The body is drawn every frame, not only on repaint: heading string 123, name
                // string 119 + unlockedOption and text string 115 + unlockedOption.
                paintOverlay(-1);
                font.drawText(graphics, getString(0, 123), 64, 5, Graphics.VCENTER | Graphics.HCENTER);
                font.drawText(graphics, getString(0, 119 + unlockedOption), 64, 22, Graphics.VCENTER | Graphics.HCENTER);
                font.drawText(graphics, getString(0, 115 + unlockedOption), 64, 70, Graphics.VCENTER | Graphics.HCENTER);
                drawSoftKeys(null, getString(0, 59));
                if(isKeyPressed(327712))
                {
                    playSound(10);
                    // Pending notices are shown one per confirm. After the last one, the next
                    // stage intro on screen 9 follows; once currentLevel has reached 6, it is reset
                    // to stage 0 together with the cursor and screen 24 follows instead.
                    if(pendingUnlocks > 1)
                    {
                        needsRedraw = true;
                        pendingUnlocks--;
                        break;
                    }
                    pendingUnlocks = 0;
                    if(currentLevel < 6)
                    {
                        setMode(9);
                        break;
                    }
                    currentLevel = 0;
                    menuIndex = 0;
                    setMode(24);
                }
                break;

            default:
                break;
            }
            // Clearing resumed here confines it to the frame in which it was seen.
            graphics = null;
            resumed = false;
            // roll this frame's key state over to the next frame
            if(keysDown != 0)
            {
                // The last non-empty key set is kept, and repeatCount restarts, so after the
                // increment below it reads 1 on a frame with keys down and grows by one for each
                // frame without.
                lastKeyState = keysDown;
                repeatCount = 0;
            }
            repeatCount++;
            // keyHoldTicks counts frames with the same nonzero held bits. A change sets it to -1,
            // and each frame after that adds one, so it reads 0 one frame after the change.
            if(keysHeldNow != keysHeld)
                keyHoldTicks = -1;
            if(keysHeldNow != 0)
                keyHoldTicks++;
            // The values gathered since the last frame move into keysHeldNow, keysDown and
            // keysReleased, and the gathering fields are cleared, so each press collected in
            // keysPressed shows in keysDown for one following paint.
            keysHeldNow = keysHeld;
            keysDown = keysPressed;
            keysReleased = keysUpBits;
            keysPressed = keysUpBits = 0;
        }
        catch(Exception e)
        {
            // Any exception ends this frame's work, but the pacing sleep below still runs.
        }
        try
        {
            // lastFrameTime is capped at the current time in case the clock went backwards. The
            // sleep is frameDelay minus the time since the previous sleep ended, and never less
            // than 1 ms: with a delay of 80, 30 ms used gives a 50 ms sleep and 100 ms used gives
            // 1 ms.
            long now = System.currentTimeMillis();
            lastFrameTime = Math.min(lastFrameTime, now);
            Thread.sleep(Math.max(1L, frameDelay - (now - lastFrameTime)));
            lastFrameTime = System.currentTimeMillis();
        }
        catch(Exception e) { }
    }


   /*
    * Runs a full-screen game canvas built on the Nokia UI FullCanvas. The run loop repaints, pads
    * game frames and times play. setMode switches between numbered screens, with sound, memory and
    * setup side effects, and per-screen handlers read keys, redraw menus and write settings into
    * saveData. The camera code picks a target from the followed actor, moves cameraX/cameraY toward
    * it by a limited half-distance step per call, clamps the view to the map and zone bounds, and
    * publishes the result in viewRect. Camera zones can swap border tiles for tile 20, keeping the
    * old values in savedTiles so that leaveZone can put them back.
    */
    /**
     * Returns false and plays nothing while a sound is playing and currentSound is 1 or 2.
     * Otherwise it plays the chosen entry and returns true.
     */
    public static boolean playRandomTune()
    {
        // The random pick happens before the check, so it is thrown away whenever the method
        // returns false.
        byte soundId = randomSounds[randomBelow(2)];
        if(isPlayingSound() && (currentSound == 1 || currentSound == 2))
        {
            return false;
        } else
        {
            playSound(soundId);
            return true;
        }
    }

    /**
     * Changes the mode in two stages. The first if-chain runs side effects for the old-to-new
     * transition and may rewrite newMode. The independent blocks that follow prepare the chosen
     * mode. Last, frameCounter, lastState and screen are updated, clearKeys() is called and
     * needsRedraw is set.
     */
    public static void setMode(int newMode)
    {
        // Modes 9 and 32 block the calling thread for one second before sound is stopped, and any
        // interruption is ignored.
        if(newMode == 9 || newMode == 32)
        {
            try
            {
                Thread.sleep(1000L);
            }
            catch(Exception exception) { }
            releaseSound();
        } else
        if(newMode == 12 || newMode == 13)
        {
            releaseSound();
            playSound(4);
            menuIndex = 0;
        } else
        if(newMode == 15)
            resultsSaved = false;
        else
        if((newMode == 8 || newMode == 21) && screen == 9)
        {
            timerActive = false;
            countdown = -1L;
            if(currentLevel < 6)
                itemCount = 0;
            savedItemCount = 0;
        } else
        if(newMode == 8 && lastState == 17)
            newMode = 17;
        else
        if(newMode == 8 && (lastState == 21 || (lastState == 39 || lastState == 38 || lastState == 5 || lastState == 33) && (cursorRow != lastRow || textLayout == 0)))
            newMode = 21;
        // These modes get a fresh 128 by 100 pixel offscreen image, since bannerImageHeight is
        // 90 + 10. bannerY starts at the image's full height.
        if(newMode == 6 || newMode == 20 || newMode == 24 || newMode == 25 || newMode == 9)
        {
            bannerAreaHeight = 90;
            bannerImageHeight = 10 + bannerAreaHeight;
            bannerImage = Image.createImage(128, bannerImageHeight);
            bannerGraphics = bannerImage.getGraphics();
            bannerDirty = true;
            bannerY = bannerImageHeight;
        }
        // Replaces the five-character placeholder "X.X.X" in string 26 with a space and the
        // MIDlet-Version property. For example, "v X.X.X" with version 1.2 becomes "v  1.2". The
        // result is stored back, so later calls no longer find the placeholder.
        if(newMode == 6)
        {
            String versionText = getString(0, 26);
            String version = GloftTDKM.instance.getAppProperty("MIDlet-Version");
            int placeholderAt = versionText.indexOf("X.X.X");
            if(placeholderAt != -1)
                stringTable[0][26] = new StringBuffer().append(versionText.substring(0, placeholderAt)).append(" ").append(version).append(versionText.substring(placeholderAt + 5)).toString();
        }
        // Entering the main menu reads difficulty from byte 8 and picks menuMode 0 or 3 from byte
        // 6. Then it resets the cursor and scroll position.
        if(newMode == 2)
        {
            difficulty = saveData[8];
            if(saveData[6] == 0)
                menuMode = 0;
            else
                menuMode = 3;
            menuIndex = 0;
            menuScroll = 0;
            switch(screen)
            {
            case 2:
            case 3:
            case 5:
            case 6:
            case 18:
            case 19:
            case 20:
            case 25:
            case 30:
            case 37:
            case 38:
            case 39:
            case 301:
            case 302:
                break;

            default:
                releaseSound();
                if(musicEnabled)
                    playSound(0);
                break;
            }
        }
        // From screens 8, 21 or 17, the cursor starts at 1 when the URL-SUPPORT property exists
        // and is not "0", and at 0 otherwise.
        if(newMode == 14)
        {
            if(screen == 8 || screen == 21 || screen == 17)
            {
                menuIndex = 1;
                String urlSupport;
                if((urlSupport = midlet.getAppProperty("URL-SUPPORT")) == null || urlSupport.equals("0"))
                    menuIndex = 0;
                menuScroll = 0;
            }
            releaseSound();
            if(newMode == 14 && (screen == 8 || screen == 21 || screen == 17))
                playSound(10);
        }
        // Drops the overlay sprite reference before asking for garbage collection, so that its
        // memory can be reclaimed.
        if(newMode == 7)
        {
            if(overlaySprite != null)
                overlaySprite = null;
            System.gc();
        }
        if(newMode == 18 && overlaySprite != null)
            overlaySprite = null;
        if(newMode == 9)
        {
            releaseResources();
            if(overlaySprite != null)
                overlaySprite = null;
        }
        // Only modes 21, 13, 12, 17 and 16 count as game screens.
        isGameScreen = false;
        if(newMode == 21 || newMode == 13 || newMode == 12 || newMode == 17 || newMode == 16)
            isGameScreen = true;
        frameCounter = 0;
        // lastState must be saved before screen is overwritten, because the redirects above read
        // it on the next call.
        lastState = screen;
        screen = newMode;
        clearKeys();
        needsRedraw = true;
    }

    /**
     * Loops until screen becomes 11, then destroys the application. Each pass repaints
     * synchronously through serviceRepaints, so a whole frame is drawn before timing starts.
     */
    public final void run()
    {
        while(screen != 11)
        {
            currentTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            if(screen == 8)
            {
                // Frame limiter: each game frame lasts at least 83 ms.
                frameTime = System.currentTimeMillis() - currentTime;
                // A frame measured at 0 ms or at 83 ms or more is not padded. Otherwise the loop
                // sleeps the remainder and measures again. For example, a 50 ms frame sleeps 33
                // ms.
                while(frameTime > 0L && frameTime < frameDelay)
                {
                    try
                    {
                        long sleepTime = frameDelay - frameTime;
                        if((screen == 9 || screen == 1) && sleepTime > 10L)
                            sleepTime = 10L;
                        if(sleepTime > frameDelay)
                            sleepTime = frameDelay;
                        Thread.sleep(sleepTime);
                    }
                    catch(Exception exception) { }
                    frameTime = System.currentTimeMillis() - currentTime;
                }
            }
            // Adds this frame's elapsed milliseconds to stats[2], but only during mode 8 and while
            // isAnimating() is false.
            if(screen == 8 && !isAnimating() && System.currentTimeMillis() > currentTime)
            {
                stats[2] += System.currentTimeMillis() - currentTime;
            }
        }

        GloftTDKM.instance.destroyApp(true);
        GloftTDKM.instance.notifyDestroyed();
    }

    /**
     * Starts the run loop in its own thread.
     */
    public final void start()
    {
        new Thread(this).start();
    }

    public static void onHide()
    {
    }

    /**
     * Releases the playing sound, as releaseSound does.
     */
    public static void stopSound()
    {
        releaseSound();
    }

    private static void setClipRect(int x, int y, int width, int height)
    {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Zeros the position, the target and the step limit, then runs updateCamera with the reset bit
     * so the view jumps straight to the new target instead of moving toward it.
     */
    private static void resetCamera()
    {
        cameraY = 0;
        cameraX = 0;
        cameraTargetY = 0;
        cameraTargetX = 0;
        cameraStepY = 0;
        cameraStepX = 0;
        cameraLocked = false;
        maxStepX = 0;
        updateCamera(resetMask);
    }

    /**
     * Computes cameraTargetX/cameraTargetY from cameraTarget, cameraZone and Actor.engagedEnemy. It
     * then either snaps to the target (reset bit set in flags) or moves toward it, and finally
     * clamps the view to the map and the optional min/max bounds. cameraTarget must not be null
     * unless the reset bit supplies the player.
     */
    public static void updateCamera(int flags)
    {
        // The reset bit makes the player the target again and drops any second target and zone.
        if((flags & resetMask) != 0)
        {
            player.updateBounds();
            cameraTarget = player;
            Actor.engagedEnemy = null;
            cameraZone = null;
        }
        // While locked, the position is not moved toward the target, but the map and bounds clamps
        // below still run.
        if(!cameraLocked)
        {
            boolean wideView;
            // For this type and state, only cameraTargetX is set, placing the actor in the middle
            // of the 128-pixel width. cameraTargetY keeps its previous value.
            if(cameraTarget.type == 4 && cameraTarget.state == 6)
            {
                cameraTargetX = cameraTarget.x - 64;
                wideView = true;
            } else
            {
                boolean lockedX = false;
                boolean lockedY = false;
                // wideView is true when the player is in one of these states. It centres the view
                // and lets the camera keep moving horizontally while the target is still.
                wideView = cameraTarget == player && (cameraTarget.state == 97 || cameraTarget.state == 94 || cameraTarget.state == 96 || cameraTarget.state == 50 || cameraTarget.state == 51 || cameraTarget.state == 78 || cameraTarget.state == 102 || cameraTarget.state == 105 || cameraTarget.state == 106 || cameraTarget.state == 126 || cameraTarget.state == 125 || cameraTarget.state == 65 || cameraTarget.state == 66 || cameraTarget.state == 67 || cameraTarget.state == 81 || cameraTarget.state == 61 || cameraTarget.state == 64 || (cameraTarget.state == 42 || cameraTarget.state == 43 || cameraTarget.state == 45) && cameraTarget.linked != null && cameraTarget.linked.type == 17);
                if(cameraZone != null && cameraZone.attackBox != null)
                {
                    // Zone linkId 0 pins the target at a fixed offset on both axes, equal to the
                    // zone rectangle's corner minus the zone position. For example, attackBox[2]
                    // = 140 and x = 100 give cameraTargetX = cameraTarget.x - 40.
                    switch(cameraZone.linkId)
                    {
                    case 0:
                        cameraTargetX = cameraTarget.x - (cameraZone.attackBox[2] - cameraZone.x);
                        cameraTargetY = cameraTarget.y - (cameraZone.attackBox[3] - cameraZone.y);
                        wideView = true;
                        lockedY = true;
                        lockedX = true;
                        break;

                    // With linkId 2, each axis is handled separately. An offset of exactly 1 locks
                    // the axis at its current target, an offset above 1 applies it, and 0 or less
                    // leaves the axis free.
                    case 2:
                        int offsetX = cameraZone.attackBox[2] - cameraZone.x;
                        int offsetY = cameraZone.attackBox[3] - cameraZone.y;
                        if(offsetX == 1)
                        {
                            lockedX = true;
                        } else
                        if(offsetX > 1)
                        {
                            cameraTargetX = cameraTarget.x - offsetX;
                            lockedX = true;
                        }
                        if(offsetY == 1)
                        {
                            lockedY = true;
                        } else
                        if(offsetY > 1)
                        {
                            cameraTargetY = cameraTarget.y - offsetY;
                            lockedY = true;
                        }
                        break;
                    }
                }
                if(!lockedX)
                {
                    int x;
                    if(Actor.engagedEnemy != null && (Math.abs(Actor.engagedEnemy.x - cameraTarget.x) < 64 || Actor.engagedEnemy == null && Math.abs(Actor.engagedEnemy.x - cameraTarget.x) < 128))
                    {
                        // A nearby second target centres the view on the midpoint of the two
                        // actors.
                        x = (Actor.engagedEnemy.x + cameraTarget.x) / 2 - 64;
                    } else
                    {
                        // Centred for the listed player states. Otherwise the actor sits 32 pixels
                        // from the left edge, or 96 pixels when flipped, leaving more room on the
                        // side it faces. For example, x 500 not facingLeft gives cameraTargetX 468.
                        x = cameraTarget == player && (cameraTarget.state == 50 || cameraTarget.state == 51 || cameraTarget.state == 78 || cameraTarget.state == 126 || cameraTarget.state == 125 || cameraTarget.state == 102 || cameraTarget.state == 105 || cameraTarget.state == 106 || cameraTarget.state == 65 || cameraTarget.state == 66 || cameraTarget.state == 67 || cameraTarget.state == 35 || cameraTarget.state == 81 || cameraTarget.state == 94 || cameraTarget.state == 61 || (cameraTarget.state == 42 || cameraTarget.state == 43 || cameraTarget.state == 45) && cameraTarget.linked != null && cameraTarget.linked.type == 17) ? cameraTarget.x - 64 : cameraTarget.facingLeft ? cameraTarget.x - 96 : cameraTarget.x - 32;
                    }
                    cameraTargetX = x;
                }
                if(!lockedY)
                {
                    // Per-state vertical offsets. States not listed keep the previous
                    // cameraTargetY, subject to the box check below.
                    if(Actor.onGround || (flags & resetMask) != 0)
                        cameraTargetY = cameraTarget.y - 82;
                    else
                    if(cameraTarget.state == 209 || cameraTarget.state == 208)
                        cameraTargetY = cameraTarget.y + 54;
                    else
                    if(cameraTarget.state == 32 || cameraTarget.state == 33)
                        cameraTargetY = cameraTarget.y - 54;
                    else
                    if(cameraTarget.state == 56 || cameraTarget.state == 102 || cameraTarget.state == 105 || cameraTarget.state == 106 || cameraTarget.state == 48 || cameraTarget.state == 49 || cameraTarget.state == 50 || cameraTarget.state == 51 || cameraTarget.state == 52 || cameraTarget.state == 78 || cameraTarget.state == 79 || cameraTarget.state == 94 || cameraTarget.state == 61 || cameraTarget.state == 42 && cameraTarget.linked != null && cameraTarget.linked.type == 17)
                        cameraTargetY = cameraTarget.y - 54;
                    else
                    if(cameraTarget.state == 55)
                        cameraTargetY = cameraTarget.y - 72;
                    // Keeps the collision box at least 20 pixels inside the top and bottom of the
                    // 108-pixel view. For example, a box top of 30 with cameraTargetY 20 fails 30 <
                    // 40, so cameraTargetY becomes 10.
                    if(cameraTarget.bounds[1] < cameraTargetY + 20)
                        cameraTargetY = cameraTarget.bounds[1] - 20;
                    else
                    if(cameraTarget.bounds[3] > (cameraTargetY + 108) - 20)
                        cameraTargetY = (cameraTarget.bounds[3] + 20) - 108;
                }
                // Zone linkId 1 keeps the whole 128 by 108 view inside the zone's limits. The left
                // and top limits win when both sides conflict.
                if(cameraZone != null && cameraZone.bounds != null && cameraZone.linkId == 1)
                {
                    int zoneLeft = cameraZone.bounds[0];
                    int zoneTop = cameraZone.bounds[1];
                    int zoneRight = cameraZone.bounds[2];
                    int zoneBottom = cameraZone.bounds[3];
                    if(cameraTargetX < zoneLeft)
                        cameraTargetX = zoneLeft;
                    else
                    if(cameraTargetX + 128 > zoneRight)
                        cameraTargetX = zoneRight - 128;
                    if(cameraTargetY < zoneTop)
                        cameraTargetY = zoneTop;
                    else
                    if(cameraTargetY + 108 > zoneBottom)
                        cameraTargetY = zoneBottom - 108;
                }
                // A changing action raises the step limit by one per call toward 18. An unchanged
                // action sets it back to 9, so horizontal tracking speeds up while the target
                // keeps changing action.
                if(lastTargetAction != cameraTarget.mode)
                {
                    if(maxStepX < 18)
                        maxStepX++;
                } else
                {
                    maxStepX = 9;
                }
                lastTargetAction = cameraTarget.mode;
            }
            // On reset, the view jumps exactly to the target and all min/max bounds are cleared.
            if((flags & resetMask) != 0)
            {
                cameraX = cameraTargetX;
                cameraY = cameraTargetY;
                cameraStepX = 0;
                cameraStepY = 0;
                maxCameraY = 0;
                maxCameraX = 0;
                minCameraY = 0;
                minCameraX = 0;
            } else
            {
                // When the target has no speed and the follow bit is off, horizontal movement
                // stops unless there is a second target or a wide view.
                if(cameraTarget.velX == 0 && (flags & followMask) == 0)
                {
                    if(Actor.engagedEnemy == null && !wideView)
                        cameraStepX = 0;
                    else
                        cameraStepX = clampHalfStep(cameraTargetX - cameraX, maxStepX);
                } else
                {
                    cameraStepX = clampHalfStep(cameraTargetX - cameraX, maxStepX);
                }
                // Vertical movement always continues toward the target, limited to 18 pixels per
                // call. For example, a gap of 50 with maxStepX 9 moves X by only 9.
                cameraStepY = clampHalfStep(cameraTargetY - cameraY, 18);
                cameraX += cameraStepX;
                cameraY += cameraStepY;
            }
        }
        // Keeps the view inside the map, using mapPixelWidth and mapPixelHeight.
        if(cameraX < 0)
            cameraX = 0;
        else
        if(cameraX > mapPixelWidth - 128)
            cameraX = mapPixelWidth - 128;
        if(cameraY < 0)
            cameraY = 0;
        else
        if(cameraY > mapPixelHeight - 108)
            cameraY = mapPixelHeight - 108;
        // The optional camera bounds are checked only when positive, and not at all while
        // isAnimating().
        if(!isAnimating())
        {
            if(minCameraX > 0 && cameraX < minCameraX)
                cameraX = minCameraX;
            else
            if(maxCameraX > 0 && cameraX > maxCameraX - 128)
                cameraX = maxCameraX - 128;
            if(minCameraY > 0 && cameraY < minCameraY)
                cameraY = minCameraY;
            else
            if(maxCameraY > 0 && cameraY > maxCameraY - 108)
                cameraY = maxCameraY - 108;
        }
        viewRect[0] = cameraX;
        viewRect[1] = cameraY;
        viewRect[2] = cameraX + 128;
        viewRect[3] = cameraY + 108;
    }

    // Half of the distance, limited to [-limit, limit].
    private static int clampHalfStep(int distance, int limit)
    {
        int step;
        // Integer division truncates toward zero. A gap of -7 gives a step of -3, and a gap of 1
        // gives 0, so the camera can stop one pixel short of its target.
        if((step = distance / 2) > limit)
            step = limit;
        else
        if(step < -limit)
            step = -limit;
        return step;
    }

    /**
     * Makes zone the active camera zone. With linkId 1 it divides the pixel limits by 10 to get
     * tile coordinates and walls the area with tile 20. For example, limits 100, 50, 400, 150 give
     * columns 10 and 40 and rows 5 and 15.
     */
    public static void enterZone(Actor zone)
    {
        cameraZone = zone;
        if(zone.linkId == 1)
        {
            int left = cameraZone.bounds[0] / 10;
            int top = cameraZone.bounds[1] / 10;
            int right = cameraZone.bounds[2] / 10;
            int bottom = cameraZone.bounds[3] / 10;
            // Vertical walls are two tiles thick, at columns left-1 and left and at columns right
            // and right+1, over rows top to bottom-1. They are skipped when either horizontal limit
            // is 0.
            if(left != 0 && right != 0)
            {
                for(int row = top; row < bottom; row++)
                {
                    wallTile(left, row);
                    wallTile(left - 1, row);
                    wallTile(right, row);
                    wallTile(right + 1, row);
                }
            }
            // Horizontal walls are two tiles thick, at rows top-1 and top and at rows bottom and
            // bottom+1, over columns left to right-1. They are skipped when either vertical limit
            // is 0.
            if(top != 0 && bottom != 0)
            {
                for(int col = left; col < right; col++)
                {
                    wallTile(col, top);
                    wallTile(col, top - 1);
                    wallTile(col, bottom);
                    wallTile(col, bottom + 1);
                }
            }
        }
    }

    /**
     * Restores the walled tiles when cameraZone.linkId is 1, then forgets the zone. cameraZone
     * must be set when this is called.
     */
    public static void leaveZone()
    {
        if(cameraZone.linkId == 1)
            restoreTiles();
        cameraZone = null;
    }

    // Turns the tile into tile 20, remembering its old value for restoreTiles().
    private static void wallTile(int x, int y)
    {
        int index;
        // A tile index at or beyond the end of the map is ignored and saves nothing.
        if((index = x + y * layerWidth) >= collisionMap.length)
        {
            return;
        }
        // The index is incremented before each store. Starting from -1, the first pair goes to
        // slots 0 and 1.
        savedTiles[++savedTilesIndex] = collisionMap[index];
        savedTiles[++savedTilesIndex] = index;
        collisionMap[index] = 20;
    }

    /**
     * Pops pairs in reverse order: first the tile index, then the old value. A tile that was
     * walled twice therefore ends with the value it had before the first wall.
     */
    private static void restoreTiles()
    {
        while(savedTilesIndex > 0)
        {
            int index = savedTiles[savedTilesIndex--];
            collisionMap[index] = (byte)savedTiles[savedTilesIndex--];
        }
    }

    /**
     * Paints only the soft-key frames from sprites[20]: a left frame when leftLabel is given and
     * a right frame when rightLabel is given. The strings themselves are not drawn here. Matching
     * string 19 selects alternate frames for both.
     */
    public static void drawSoftKeys(String rightLabel, String leftLabel)
    {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0xffffff);
        if(leftLabel != null && leftLabel != "")
        {
            if(leftLabel != null && leftLabel.equals(getString(0, 19)) || rightLabel != null && rightLabel.equals(getString(0, 19)))
            {
                sprites[20].drawAnchored(graphics, 14, 3, 112, Graphics.LEFT);
            } else
            {
                sprites[20].drawAnchored(graphics, 15, 2, 113, Graphics.LEFT);
            }
        }
        if(rightLabel != null && rightLabel != "")
        {
            if(leftLabel != null && leftLabel.equals(getString(0, 19)) || rightLabel != null && rightLabel.equals(getString(0, 19)))
            {
                sprites[20].drawAnchored(graphics, 14, 115, 112, Graphics.RIGHT);
                return;
            }
            // Main-menu modes 0 and 3 get right frame 22, except on the listed screens or while a
            // confirmation is shown. Otherwise frame 16 is used, except on screens 24 and 25,
            // which get no right frame.
            if((menuMode == 0 || menuMode == 3) && screen != 14 && screen != 38 && screen != 5 && screen != 33 && screen != 34 && screen != 25 && screen != 39 && screen != 40 && !dialogOpen)
            {
                sprites[20].drawAnchored(graphics, 22, 126, 113, Graphics.RIGHT);
                return;
            }
            if(screen != 24 && screen != 25)
            {
                sprites[20].drawAnchored(graphics, 16, 126, 113, Graphics.RIGHT);
            }
        }
    }

    /**
     * Handles a yes/no confirmation chosen by confirmAction. menuIndex 0 is "yes". Either answer,
     * or a cancel, clears dialogOpen and sets confirmAction back to -1.
     */
    private static void handleConfirmInput()
    {
        // Either of these key masks forces a repaint of the dialog.
        if(isKeyPressed(16388) || isKeyPressed(33024))
            needsRedraw = true;
        if(needsRedraw)
        {
            paintOverlay(1);
            moveCursor(menuItems[5].length);
            showMenu(5, 64, 63);
            graphics.setClip(0, 0, 128, 128);
            String prompt = "";
            // The prompt text depends on the pending action: 7, 11, 0 or 62. Any other value shows
            // an empty string.
            if(confirmAction == 7)
                prompt = getString(0, 13);
            else
            if(confirmAction == 11)
                prompt = getString(0, 25);
            else
            if(confirmAction == 0)
                prompt = getString(0, 68);
            else
            if(confirmAction == 62)
                prompt = getString(0, 56);
            font.selectPalette(7);
            font.drawText(graphics, prompt, 64, 32, Graphics.VCENTER | Graphics.HCENTER);
            needsRedraw = false;
        }
        if(isKeyPressed(0x50020))
        {
            needsRedraw = true;
            if(menuIndex == 0)
            {
                clearKeys();
                if(confirmAction == 7)
                {
                    dialogOpen = false;
                    menuIndex = 0;
                    // Setting screen to 11 directly, without setMode, makes the run loop end after
                    // this frame. The record is saved first.
                    screen = 11;
                    syncSaveData(true);
                } else
                if(confirmAction != 10)
                {
                    if(confirmAction == 11)
                    {
                        dialogOpen = false;
                        menuIndex = 0;
                        resetLevel(false);
                    } else
                    if(confirmAction == 0)
                    {
                        dialogOpen = false;
                        menuIndex = 0;
                        playSound(10);
                        setMode(35);
                        frameCounter = 0;
                    } else
                    if(confirmAction == 62)
                    {
                        // Action 62 clears all saved progress: level, difficulty, the three
                        // progressCounts, progressFlags, achievedBits, savedFlags and byte 6. It
                        // then saves and shows mode 302.
                        if((progressFlags & 0x200) != 0)
                            progressFlags = 0x200;
                        else
                            progressFlags = 0;
                        currentLevel = 0;
                        difficulty = 1;
                        writeByte(saveData, 8, difficulty);
                        progressCounts[0] = 0;
                        progressCounts[1] = 0;
                        progressCounts[2] = 0;
                        writeByte(saveData, 19, progressCounts[0]);
                        writeByte(saveData, 20, progressCounts[1]);
                        writeByte(saveData, 21, progressCounts[2]);
                        progressFlags = 0;
                        writeInt(saveData, 15, progressFlags);
                        achievedBits = 0;
                        writeInt(saveData, 10, achievedBits);
                        savedFlags = 0;
                        writeByte(saveData, 14, savedFlags);
                        writeByte(saveData, 6, 0);
                        syncSaveData(true);
                        // Clears 18 two-byte values, arranged as 3 blocks of 12 bytes starting at
                        // offset 55. For example, i = 1, j = 2 is at 55 + 24 + 2 = 81.
                        for(int i = 0; i < 6; i++)
                        {
                            for(int j = 0; j < 3; j++)
                            {
                                writeShort(saveData, 55 + j * 12 + (i << 1), (short)0);
                            }
                        }
                        syncSaveData(true);
                        // Resets the new-game defaults for healthMax, energy and itemTotal to 60,
                        // 44 and 0.
                        defaultHealthMax = 60;
                        defaultEnergy = 44;
                        defaultItemTotal = 0;
                        needsRedraw = true;
                        dialogOpen = false;
                        menuIndex = 0;
                        clearKeys();
                        playSound(10);
                        setMode(302);
                    }
                }
            } else
            {
                // "No" returns to the menu. On screen 14 it restores the saved cursor and scroll
                // position instead of resetting to 0.
                playSound(11);
                dialogOpen = false;
                if(screen != 14)
                    menuIndex = 0;
                else
                {
                    menuIndex = savedMenuIndex;
                    menuScroll = savedMenuScroll;
                }
                clearKeys();
            }
            confirmAction = -1;
        }
        // Cancel behaves like "no", and also clears confirmAction.
        if(isKeyPressed(0x20000))
        {
            playSound(11);
            needsRedraw = true;
            confirmAction = -1;
            dialogOpen = false;
            if(screen != 14)
                menuIndex = 0;
            else
            {
                menuIndex = savedMenuIndex;
                menuScroll = savedMenuScroll;
            }
            clearKeys();
        }
    }

    /**
     * Loads overlaySprite from pack "/4" only if it is not already loaded. openResource must come
     * before loadSprite, and closeAndCollect after freeData. Any exception is swallowed and leaves
     * the sprite as it was.
     */
    private static void loadOverlaySprite()
    {
        try
        {
            if(overlaySprite == null)
            {
                openResource("/4");
                overlaySprite = loadSprite(0);
                overlaySprite.buildCache(0, -1, -1);
                overlaySprite.freeData();
                closeAndCollect();
            }
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * Shows a single message screen (301, 302, 30 or a default). The soft keys lead back to the
     * main menu or, on screen 30, start a new game.
     */
    private static void handleMessageInput()
    {
        paintOverlay(-1);
        graphics.setClip(0, 0, 128, 128);
        int messageId = 56;
        // The message string is 69 for screen 301, 70 for 302 and 56 otherwise.
        if(screen == 301)
            messageId = 69;
        else
        if(screen == 302)
            messageId = 70;
        font.selectPalette(7);
        font.drawText(graphics, getString(0, messageId), 64, 64, Graphics.VCENTER | Graphics.HCENTER);
        if(screen == 30)
            drawSoftKeys(getString(0, 15), getString(0, 14));
        else
        if(screen == 302)
            drawSoftKeys(null, getString(0, 14));
        else
            drawSoftKeys(getString(0, 17), null);
        if(isKeyPressed(0x20000))
        {
            // setMode(2) sets menuMode from saveData[6], so the menuMode written afterward here
            // is the one that takes effect.
            if(screen == 301)
            {
                setMode(2);
                menuMode = 8;
                clearKeys();
                playSound(11);
                return;
            }
            // On screen 302, this key does nothing.
            if(screen != 302)
            {
                setMode(2);
                menuIndex = 0;
                menuMode = 9;
                playSound(11);
                return;
            }
        } else
        {
            if(isKeyPressed(0x40000) && screen == 302)
            {
                setMode(2);
                menuMode = 8;
                clearKeys();
                playSound(10);
                return;
            }
            // Unlike action 62, this reset keeps the difficulty and the per-level values at offset
            // 55. It then enters mode 9, which waits a second and clears level data.
            if(isKeyPressed(0x40000) && screen == 30)
            {
                setMode(2);
                if((progressFlags & 0x200) != 0)
                    progressFlags = 0x200;
                else
                    progressFlags = 0;
                currentLevel = 0;
                progressCounts[0] = 0;
                progressCounts[1] = 0;
                progressCounts[2] = 0;
                writeByte(saveData, 19, 0);
                writeByte(saveData, 20, 0);
                writeByte(saveData, 21, 0);
                progressFlags = 0;
                writeInt(saveData, 15, progressFlags);
                achievedBits = 0;
                writeInt(saveData, 10, achievedBits);
                savedFlags = 0;
                writeByte(saveData, 14, savedFlags);
                syncSaveData(true);
                defaultHealthMax = 60;
                defaultEnergy = 44;
                defaultItemTotal = 0;
                playSound(10);
                setMode(9);
                // These assignments come after setMode(9) so that they are not overwritten by its
                // setup.
                menuIndex = 1;
                menuMode = 1;
                difficulty = saveData[8];
            }
        }
    }

    /**
     * Draws three objective rows for the given level, each 30 pixels tall: the name line, the value line,
     * then a separator. For example, for k = 0 the name is at y 18, the value at 34 and the line
     * at 44.
     */
    private static void drawStatsPage(int level)
    {
        font.selectPalette(7);
        font.drawString(graphics, getString(0, 102), 64, 3, Graphics.TOP | Graphics.HCENTER);
        int row = 0;
        graphics.setColor(0xffffff);
        drawLine(graphics, 0, 14, 128, 14);
        for(int k = 0; k < 3; k++)
        {
            font.selectPalette(6);
            font.drawString(graphics, getString(0, objectiveNames[k]), 25, 18 + row * 10, Graphics.VCENTER | Graphics.LEFT);
            // The icon frame is k + 23 when the objective is done and k + 26 when it is not.
            if(isAchieved(level, k))
            {
                sprites[20].drawAnchored(graphics, k + 23, 5, 21 + row * 10, Graphics.VCENTER | Graphics.LEFT);
            } else
            {
                sprites[20].drawAnchored(graphics, k + 26, 5, 21 + row * 10, Graphics.VCENTER | Graphics.LEFT);
            }
            row++;
            font.selectPalette(7);
            String valueText = "-";
            if(objectiveTypes[level][k] == 94)
            {
                // Type 94 shows 90% of the first value and the resulting percentage. For example,
                // 50 gives required = 45 and 4500 / 50 = 90, shown as "45(90%)".
                int required = (90 * objectiveValues[level][0]) / 100;
                valueText = new StringBuffer().append(required).append("(").append((required * 100) / objectiveValues[level][0]).append("%)").toString();
            } else
            if(objectiveTypes[level][k] == 96)
                valueText = formatTime(objectiveValues[level][1]);
            else
            if(objectiveTypes[level][k] == 100 || objectiveTypes[level][k] == 98)
            {
                valueText = new StringBuffer().append(objectiveValues[level][2]).append("").toString();
            }
            font.drawText(graphics, new StringBuffer().append(getString(0, objectiveTypes[level][k])).append(" ").append(valueText).toString(), 64, 18 + row * 10 + 5 + 1, Graphics.VCENTER | Graphics.HCENTER);
            row++;
            row++;
            graphics.setColor(0xffffff);
            drawLine(graphics, 0, (18 + row * 10) - 4, 128, (18 + row * 10) - 4);
        }

    }

    /**
     * Two-choice restart page (checkpoint or stage start). Both choices can be selected only
     * after a checkpoint was saved (Actor.checkpointSaved) or on level 6; otherwise the cursor is
     * held at 1. Confirming sets freshStart and goes to mode 34, and cancelling returns to mode 14
     * at the saved menu position.
     */
    private static void handleRestartInput()
    {
        if(resumed)
            needsRedraw = true;
        if(Actor.checkpointSaved || currentLevel == 6)
        {
            if(isKeyPressed(16388))
            {
                if(menuIndex != 0)
                    playSound(9);
                needsRedraw = true;
                menuIndex = 0;
            } else
            if(isKeyPressed(33024))
            {
                if(menuIndex != 1)
                    playSound(9);
                needsRedraw = true;
                menuIndex = 1;
            }
        } else
        {
            menuIndex = 1;
        }
        if(needsRedraw)
        {
            setClipRect(graphics, 0, 0, 128, 128);
            graphics.setColor(85);
            fillRect(graphics, 0, 0, 128, 128);
            drawSoftKeys(getString(0, 17), getString(0, 16));
            font.selectPalette(7);
            font.drawText(graphics, getString(0, 83), 64, 22, Graphics.VCENTER | Graphics.HCENTER);
            // The cursor lines up with the option labels at y 61 and 91, 30 pixels apart.
            sprites[20].drawAnchored(graphics, 17, 39, 57 + menuIndex * 30 + 4, Graphics.VCENTER | Graphics.HCENTER);
            // Option 84 is drawn in palette 6 while it cannot be chosen, and in palette 7 once it
            // can.
            if(!Actor.checkpointSaved && currentLevel != 6)
                font.selectPalette(6);
            else
                font.selectPalette(7);
            font.drawString(graphics, getString(0, 84), 64, 61, Graphics.VCENTER | Graphics.HCENTER);
            font.selectPalette(7);
            font.drawString(graphics, getString(0, 85), 64, 91, Graphics.VCENTER | Graphics.HCENTER);
            drawSoftKeys(getString(0, 17), null);
            needsRedraw = false;
        }
        if(isKeyPressed(0x50020))
        {
            needsRedraw = true;
            // menuIndex 0 turns freshStart off, and any other index turns it on.
            if(menuIndex == 0)
                freshStart = false;
            else
                freshStart = true;
            menuIndex = 1;
            playSound(10);
            setMode(34);
        }
        if(isKeyPressed(0x20000))
        {
            needsRedraw = true;
            menuIndex = savedMenuIndex;
            menuScroll = savedMenuScroll;
            setMode(14);
            playSound(11);
            clearKeys();
        }
    }

   /*
    * Runs a 128x128 game screen, with a per-frame handler for a two-entry menu, one for play, one for
    * the end-of-stage results, and the scene drawing. All state but lastFrameTime lives in static
    * fields, so the methods pass almost nothing as arguments and talk through shared globals such
    * as screen, menuIndex, needsRedraw and currentLevel. updateGame advances the actors (or only
    * the scripts while animating) and then calls drawScene. drawScene repaints only newly exposed
    * map tiles into a wrapping buffer, copies the visible part out, sorts the actors by y into
    * drawList and draws the HUD overlays on top. finishLevel scores and saves once on entry, then
    * draws the results and picks the next mode on confirm.
    */
    /**
     * Per-frame handler for a two-entry menu. The full repaint happens only on frames where
     * needsRedraw is set, but the soft keys are drawn on every frame.
     */
    private static void handleRestartConfirmInput() {
        if (resumed) {
            needsRedraw = true;
        }
        // The cursor only takes the values 0 and 1. The sound plays only when the value really
        // changes, but a repaint is requested either way.
        if (isKeyPressed(16388)) {
            if (menuIndex != 0) playSound(9);
            needsRedraw = true;
            menuIndex = 0;
        } else if (isKeyPressed(33024)) {
            if (menuIndex != 1) playSound(9);
            needsRedraw = true;
            menuIndex = 1;
        }
        if (needsRedraw) {
            graphics.setColor(0x55);
            fillRect(graphics, 0, 0, 128, 128);
            // While resumed is set, each repaint also forces the cursor to 1, so the second entry is
            // selected whenever a repaint happens in that state.
            if (resumed) {
                graphics.setColor(0x55);
                fillRect(graphics, 0, 0, 128, 128);
                drawSoftKeys(getString(0, 17), getString(0, 16));
                menuIndex = 1;
            }
            showMenu(5, 64, 84);
            setClipRect(graphics, 0, 0, 128, 128);
            font.selectPalette(7);
            if (!freshStart) {
                font.drawText(graphics, getString(0, 86), 64, 53, Graphics.VCENTER
                        | Graphics.HCENTER);
            } else {
                font.drawText(graphics, getString(0, 87), 64, 33, Graphics.VCENTER
                        | Graphics.HCENTER);
            }
            // Clearing the flag limits the full repaint to a single frame until a key or the
            // resumed flag asks for another.
            needsRedraw = false;
        }
        drawSoftKeys(getString(0, 17), null);
        // On confirm, entry 0 starts play and entry 1 plays sound 11 and leaves to mode 33.
        if (isKeyPressed(327712)) {
            if (menuIndex == 0) {
                // Entry 0 passes !freshStart to resetLevel; only the !freshStart path clears held
                // keys and resets the cursor first.
                if (!freshStart) {
                    menuIndex = 0;
                    clearKeys();
                    playSound(10);
                    resetLevel(true);
                } else {
                    playSound(10);
                    resetLevel(false);
                }
            } else {
                needsRedraw = true;
                menuIndex = 0;
                playSound(11);
                setMode(33);
                clearKeys();
            }
        }
        // This key always takes the same exit as entry 1, whatever the cursor position.
        if (isKeyPressed(131072)) {
            needsRedraw = true;
            menuIndex = 0;
            playSound(11);
            setMode(33);
            clearKeys();
        }
    }

    /**
     * Inserts actor so that y stays ascending. The scan stops at the first y not below actor.y,
     * so actor goes before any actor with the same y: with 10, 20, 30 and actor.y 20, actor lands
     * at index 1. drawList must have room for drawCount + 1 entries.
     */
    private static void addToDrawList(Actor actor) {

        // Linear search for correct insertion position
        int i = 0;
        while (i < drawCount && drawList[i].y < actor.y) i++;
        // Shift elements to the right
        for (int j = drawCount; j > i; j--) drawList[j] = drawList[j - 1];
        drawList[i] = actor;
        drawCount++;
    }

    /**
     * One play frame. It updates either the scripts or the player, the zones and the actors, then
     * draws the scene and the active actor, and finally moves the camera.
     */
    private static void updateGame() {
        // ── Timer countdown ──────────────────────────────────
        if (timerActive && countdown > 0 && screen == 8) countdown -= frameTime;
        if (timerActive && countdown <= 0) setMode(12);
        // ── Debug toggle ─────────────────────────────────────
        if (isKeyPressed(2048)) Actor.showHitboxes = !Actor.showHitboxes;
        int i, j;
        // ── While scripts run, only the scripts advance ──────
        if (isAnimating()) {
            // thrownItem is taken out of the actor list and forgotten, so it is neither
            // updated nor drawn while the scripts run.
            removeActor(thrownItem);
            thrownItem = null;
            runScripts();
        } else {
            player.update();
            if (player.linked != null) player.linked.update();
            if (player.effect != null) player.effect.update();
            // ── Zone trigger check ───────────────────
            if (levelTypes[currentLevel] == 5) {
                int [] rect;
                for (i = 0; i < zoneRectCount; i++)
                    if (Actor.intersects(rect = zoneRects[i], player.bounds)) {
                        // On entering a zone, the matching type/state pairs inside it that lack
                        // 0x100 get flag 0x10. The update loop below then updates them regardless
                        // of screenDistance or 0x20.
                        if (zoneRects[i][4] == 0) {
                            zoneRects[i][4] = 1;
                            for (j = 0; j < actorCount; j++)
                                if (actors[j] != null
                                        && (actors[j].flags & 0x100) == 0
                                        && ((actors[j].type == 17 && actors[j].state == 28)
                                        || (actors[j].type == 9 && actors[j].state == 38)
                                        || (actors[j].type == 4 && (actors[j].state == 47
                                        || actors[j].state == 49)))
                                        && Actor.intersects(rect, actors[j].bounds)
                                        && (actors[j].flags & 0x10) == 0) {
                                    actors[j].flags |= 0x10;
                                }
                        }
                    } else if (zoneRects[i][4] != 0) {
                        // On leaving, 0x10 is removed from every actor in the zone except kind 22,
                        // and any attached actor has its 0x100 bit cleared and is detached.
                        zoneRects[i][4] = 0;
                        for (j = 0; j < actorCount; j++)
                            if (actors[j] != null
                                    && (actors[j].flags & 0x100) == 0
                                    && actors[j].type != 22
                                    && Actor.intersects(rect, actors[j].bounds)
                                    && (actors[j].flags & 0x10) != 0) {
                                actors[j].flags &= ~0x10;
                                if (actors[j].linked != null) {
                                    actors[j].linked.flags &= ~0x100;
                                    actors[j].linked = null;
                                }
                            }
                    }
            }
            // ── Update all active actors ──────────────
            for (i = 0; i < actorCount; i++) {
                if (actors[i] != null) actors[i].updateScreenDistance();
                if (actors[i] != null && (actors[i].flags & 0x100) == 0
                        && (actors[i].screenDistance < 2
                        && (actors[i].flags & 0x20) == 0
                        || (actors[i].flags & 0x10) != 0)) {
                    actors[i].update();
                    if (actors[i] != null && actors[i].linked != null)
                        actors[i].linked.update();
                    if (actors[i] != null && actors[i].effect != null)
                        actors[i].effect.update();
                }
            }
        }

        // ── Flush pending animations ─────────────────────
        if (skipRequested) {
            while (isAnimating()) runScripts();
            // All pending scripts were run to completion above; clearing the request stops later
            // frames from doing it again.
            skipRequested = false;
        }
        // ── Draw scene ───────────────────────────────────
        if (!introDrawn) {
            // Runs only on the first frame: every frame of animation 89 of sprites[7] is painted
            // at the screen centre.
            if (sprites[7] != null) {
                for (i = 0; i < sprites[7].getFrameCount(89); i++) {
                	sprites[7].drawFrame(graphics, 89, i, 64, 64,0,0,0);
                }
            }
            introDrawn = true;
        }
        drawScene();
        // The active actor is updated and animated after drawScene, so it appears over the scene
        // and the HUD.
        if (promptActor != null) {
            promptActor.update();
            promptActor.render();
        }
        // Leaves play for mode 14 with the cursor reset to 0.
        if (isKeyPressed(262144)) {
            menuIndex = 0;
            setMode(14);
        }
        updateCamera(cameraFlags);
    }

    /**
     * Tiles are 10 pixels square, and the play area is 128x108 starting at y 20. Tiles are painted
     * into a buffer that wraps at 140x120 pixels, so only the tiles that scroll in need painting.
     * The visible window is then copied out of that buffer, and the actors and HUD are drawn on
     * top.
     */
    private static void drawScene() {
        int mapX = cameraX;
        int mapY = cameraY;
        // For a negative mapY, subtracting 10 before dividing makes the top row round downward:
        // mapY -5 becomes -15, which gives row -1 rather than 0. The value is restored two steps
        // later.
        if (mapY < 0)
            mapY -= 10;
        int xs = mapX / 10;
        int drawLeft = xs;
        // The last tile column touching the 128-pixel view; cameraX 25 gives columns 2 to 15.
        int xe = (mapX + 128 - 1) / 10;
        int drawRight = xe;
        int ys = mapY / 10;
        int ye = (cameraY + 108 - 1) / 10;
        if (mapY < 0)
            mapY += 10;
        // Only the start column and start row are clamped to the map. xe and ye keep their raw
        // values, and the top row may stay negative when levelTypes[currentLevel] is 3.
        if (xs < 0) {
            xs = 0;
            drawLeft = 0;
        } else if (xs > foregroundWidth - 1) {
            xs = foregroundWidth - 1;
        }
        if (ys < 0 && levelTypes[currentLevel] != 3) {
            ys = 0;
        } else if (ys > foregroundHeight - 1) {
            ys = foregroundHeight - 1;
        }
        // Redraw only the tile columns/rows that scrolled into view
        if (!mapDirty && (xs != lastLeft || xe != lastRight)) {
            if (xe < lastLeft || xs > lastRight) {
                mapDirty = true;
            } else if (xs < lastLeft) {
                drawLeft = lastLeft;
                drawMapRegion(xs, ys, lastLeft - 1, ye);
            } else if (xe > lastRight) {
                drawRight = lastRight;
                drawMapRegion(lastRight + 1, ys, xe, ye);
            }
        }
        // The row pass works the same way, limited to the column span left by the column pass.
        if (!mapDirty && (ys != lastTop || ye != lastBottom)) {
            if (ye < lastTop || ys > lastBottom) {
                mapDirty = true;
            } else if (ys < lastTop) {
                drawMapRegion(drawLeft, ys, drawRight, lastTop - 1);
            } else if (ye > lastBottom) {
                drawMapRegion(drawLeft, lastBottom + 1, drawRight, ye);
            }
        }
        if (mapDirty) {
            mapDirty = false;
            drawMapRegion(xs, ys, xe, ye);
        }
        lastLeft = xs;
        lastTop = ys;
        lastRight = xe;
        lastBottom = ye;
        // Negative mapY is folded into 0..119 so that it can index the wrapping buffer: -5 % 120
        // is -5, and adding 120 gives 115.
        if (mapY < 0)
            mapY = mapY % 120 + 120;
        // vpx1 and vpy1 give the view's top-left corner inside the 140x120 buffer, and vpx2 and
        // vpy2 give its wrapped far edges. When a far edge is not beyond the start, the view
        // crosses the buffer edge and is copied in two or four pieces. With cameraX 100, vpx2 is
        // 88, so 40 pixels are taken from x 100 and 88 pixels from x 0, placed at x 40.
        int vpx1 = mapX % 140;
        int vpy1 = mapY % 120;
        int vpx2 = (mapX + 128) % 140;
        int vpy2 = (mapY + 108) % 120;
        if (vpx2 > vpx1) {
            if (vpy2 > vpy1) {
                drawBufferedImage(vpx1, vpy1, 128, 108, 0, 20);
            } else {
                drawBufferedImage(vpx1, vpy1, 128, 108 - vpy2, 0, 20);
                drawBufferedImage(vpx1, 0, 128, vpy2, 0, 128 - vpy2);
            }
        } else {
            if (vpy2 > vpy1) {
                drawBufferedImage(vpx1, vpy1, 128 - vpx2, 108, 0, 20);
                drawBufferedImage(0, vpy1, vpx2, 108, 128 - vpx2, 20);
            } else {
                drawBufferedImage(vpx1, vpy1, 128 - vpx2, 108 - vpy2, 0, 20);
                drawBufferedImage(vpx1, 0, 128 - vpx2, vpy2, 0, 128 - vpy2);
                drawBufferedImage(0, vpy1, vpx2, 108 - vpy2, 128 - vpx2, 20);
                drawBufferedImage(0, 0, vpx2, vpy2, 128 - vpx2, 128 - vpy2);
            }
        }
        setClipRect(0, 20, 128, 108);
        drawCount = 0;
        int i;
        // Collects the actors to draw. Flag 0x80 hides an actor completely.
        for (i = 0; i < actorCount; i++) {

        	Actor a;
	        if (actors[i] != null && ((a = actors[i]).flags & 0x80) == 0) {
	            if (!a.isVisible() && (a.flags & 0x10) == 0
	                    && (a.flags & 0x100) == 0) {
	            } else if (a.type != 22 && a.type != 2
	                    && (!isAnimating() || a.type != 12)) {
	                // Kinds 22 and 2 are never drawn, and kind 12 is skipped while scripts run. An
	                // off-screen actor is still added when it carries 0x10 or 0x100.
	                addToDrawList(a);
	            }
	        }
        }
        // The extra actors are drawn only while scripts run, and only if they are on screen.
        if (isAnimating())
            for (i = 0; i < extraCount; i++) {
                Actor a;
                if (extras[i] != null && (a = extras[i]).isVisible()
                        && (a.flags & 0x80) == 0) {
                    addToDrawList(a);
                }
            }
        // The player goes through the same sorted insert, so it overlaps correctly with actors
        // above and below it.
        if ((player.flags & 0x80) == 0)
            addToDrawList(player);
        // Drawing in ascending y order paints lower actors over higher ones.
        for (i = 0; i < drawCount; i++) {
        	Actor a;
            (a = drawList[i]).render();
            if (a.effect != null && a.effect.isVisible()
                    && (a.effect.flags & 0x80) == 0) {
                a.effect.render();
            }
            if (a.type == 21) {
                if (a.type == 21 && a.state != 8 && a.state != 0
                        && !isAnimating() && screen == 8) {
                	sprites[12].drawComposite(graphics, 76, 70, 125, 0);
                    // The bar is health * 95 / 900 pixels wide, so a health of 900 fills 95
                    // pixels and 450 gives 47. Below 90 the bar blinks red and white on alternate
                    // frames, below 450 it is yellow, and from 450 up it is green.
                    if (a.health < 90) {
                        graphics.setColor(frameCounter % 2 == 0 ? 0xFF0000
                                : 0xFFFFFF);
                        fillRect(graphics, 19, 123,
                                a.health * 95 / 900, 2);
                    } else if (a.health < 450) {
                        graphics.setColor(0xffff00);
                        fillRect(graphics, 19, 123,
                                a.health * 95 / 900, 2);
                    } else {
                        graphics.setColor(0x00ff00);
                        fillRect(graphics, 19, 123,
                                a.health * 95 / 900, 2);
                    }
                }
            }
        }
        // The HUD is drawn only while no scripts run; the panel itself is repainted only when
        // hudDirty is set or healthPanel.state is 27 or 28.
        if (!isAnimating()) {
            i = currentLevel;
            if (hudDirty || healthPanel.state == 27 || healthPanel.state == 28) {
	            setClipRect(graphics,0, 0, 128, 20);
	            graphics.setColor(0x0f1a30);
	            fillRect(graphics,0, 0, 128, 20);
	            fillRect(graphics, 0, 0, 128, 0);
                fillRect(graphics, 0, 20, 128, 0);
                graphics.setColor(0x24b1d9);
                if (healthMax == 0)
                    healthMax = 60;
                // The cap is 100 when flag 3 is set and 60 otherwise, and Actor.playerStats[1] is
                // clamped to it before the bar is sized.
                if (hasFlag(3)) {
                    healthMax = 100;
                } else {
                    healthMax = 60;
                }
                if (Actor.playerStats[1] > healthMax)
                    Actor.playerStats[1] = healthMax;
                setClipRect(graphics, 0, 0, 128, 128);
                healthPanel.draw(0, 0);
                healthPanel.animate();
                int[] rect = healthBar.updateBounds();
                // The fill is clipped to Actor.playerStats[1] / healthMax of healthBar's width: a
                // width of 40 at 30 of 60 shows 20 pixels. A nonzero value that works out to 0 or 1
                // pixel is widened to 2 so that it stays visible.
                int barWidth = (rect[2] - rect[0]) * Actor.playerStats[1]
                        / healthMax;
                setClipRect(graphics, rect[0], rect[1], Actor.playerStats[1] != 0
                        && barWidth <= 1 ? 2 : barWidth, rect[3] - rect[1]);
                healthBar.draw(0, 0);
                healthBar.animate();
                setClipRect(graphics, 0, 0, 128, 128);
                hudDirty = false;
                // With flag 0 set, the counter area moves 20 pixels left to make room for the
                // "/goal" suffix drawn below.
                int addon = 0;
                if (hasFlag(0)) {
                    addon = 20;
                }
                setClipRect(graphics, 94 - addon, 0,
                        128 - (94 - addon), 20);
	            graphics.setColor(0x0f1a30);
	            fillRect(graphics, 94 - addon, 0, 34, 20);
                sprites[12].drawComposite(graphics, 94, 94 - addon, 10, 0);
                font.selectPalette(7);
                if (hasFlag(0)) {
                    font.drawString(graphics, " " + itemCount + "/"
                                    + objectiveValues[currentLevel][0], 114 - addon, 10,
                            Graphics.VCENTER | Graphics.LEFT);
                } else {
                    font.drawString(graphics, " " + itemCount,
                            114 - addon, 10, Graphics.VCENTER
                                    | Graphics.LEFT);
                }
            }
            // messageText is shown while hintTimer counts down; when it reaches 0 the text is
            // dropped and the HUD is marked for repaint. A negative hintTimer is never decremented,
            // so the text stays up.
            if (messageText != null && hintTimer != 0) {
                graphics.setColor(0);
                fillRect(graphics, 0, 83, 128, 45);
                font.drawText(graphics, messageText, 64, 90,
                        Graphics.TOP | Graphics.HCENTER);
                if (hintTimer > 0)
                    hintTimer--;
                if (hintTimer == 0) {
                    messageText = null;
                    hudDirty = true;
                }
            }
            // The timer is shown in whole seconds: a countdown of 12500 is displayed as 12.
            if (timerActive && screen != 14) {
                setClipRect(graphics, 0, 0, 128, 128);
                graphics.setColor(0x000000);
                graphics.setColor(0xffff00);
                font.selectPalette(6);
                int savedPalette = font.getPalette();
                font.drawString(graphics, getString(0, 58) + ":"
                                + (countdown / 1000), 2, 42,
                        Graphics.LEFT | Graphics.TOP);
                font.selectPalette(savedPalette);
            }
        }
        if (frameCounter < 45) {
            i = currentLevel;
        }
        // letterboxHeight moves toward letterboxTarget in steps of 20 and snaps to it once the gap is under 20:
        // going from 0 to 60 it passes 20, 40 and then 60. Bars letterboxHeight pixels tall cover the top
        // and bottom of the screen.
        if (letterboxTarget != letterboxHeight) {
            int gap;
            if ((gap = letterboxTarget - letterboxHeight) > -20 && gap < 20)
                letterboxHeight = letterboxTarget;
            else if (letterboxTarget == 20 && letterboxHeight == 0)
                letterboxHeight = 20;
            else {
                if (gap > 0)
                    letterboxHeight += 20;
                else
                    letterboxHeight -= 20;
            }
        }
        graphics.setClip(0, 0, 128, 128);
        if (letterboxHeight > 0) {
            graphics.setColor(0);
            fillRect(graphics, 0, 0, 128, letterboxHeight);
            fillRect(graphics, 0, 128 - letterboxHeight, 128, letterboxHeight);
            // Bars no taller than the 20-pixel HUD mark the panel for repaint.
            if (letterboxHeight <= 20)
                hudDirty = true;
        }
        if (isAnimating()) {
            if (controlsLocked) {
                drawSoftKeys(getString(0, 19), "");
            }
        }
        // The label is visible on frames where blinkTimer % 8 is below 4, which gives two blinks
        // before the counter returns to -1.
        if (blinkTimer >= 0) {
            blinkTimer++;
            if (blinkTimer % 8 < 4) {
                int savedPalette = font.getPalette();
                font.selectPalette(7);
                font.drawString(graphics, getString(0, 65), 120, 50, Graphics.TOP
                        | Graphics.RIGHT);
                font.selectPalette(savedPalette);
            }
            if (blinkTimer >= 16)
                blinkTimer = -1;
        }
        // The message stays on screen while messageTimer is 0 or more, and the timer drops by one
        // on every frame that shows it.
        if (messageTimer >= 0 && pendingText != null) {
                font.selectPalette(7);
                int savedPalette = font.getPalette();
                font.selectPalette(6);
                font.drawString(graphics, pendingText, 64, 112,
                        Graphics.BOTTOM | Graphics.HCENTER);
                font.selectPalette(savedPalette);
                messageTimer--;
        } else {
            pendingText = null;
        }
        // The box redraws while frameTicks counts down. Each time frameTicks hits 0, scrollOffset
        // moves forward by 2 and the count restarts at 12, until scrollOffset reaches
        // wrappedText[0] - 2. After that the box stops once frameTicks runs out.
        if (frameTicks > 0 && textLines[0] != null) {
            String line = textLines[0];
            short[] wrappedText = font.wrapText(line, 92);
            short totalLines = wrappedText[0];
            graphics.setColor(0xffffff);
            fillRect(graphics, 0, 98, 128, 30);
            graphics.setColor(0x000000);
            fillRect(graphics, 1, 99, 126, 28);
            font.drawWrappedText(graphics, line, wrappedText, 64, 105,
                    scrollOffset, 2, Graphics.HCENTER);
            frameTicks--;
            if (scrollOffset < totalLines - 2 && frameTicks <= 0) {
                scrollOffset += 2;
                frameTicks = 12;
            }
        }

        graphics.setClip(0, 121, 11, 7);
        sprites[12].drawComposite(graphics, 96, 11, 126, 0);
        sprites[12].drawComposite(graphics, 96, 11, 126, 0);
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Bit index is level * 3 + objective, where level is the stage and objective the goal: stage
     * 2, goal 1 tests bit 7.
     */
    private static boolean isAchieved(int level, int objective) {
        if ((achievedBits & 1 << level * 3 + objective) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests goal objective across stages 0 to 5; objective is passed as the goal argument of
     * isAchieved.
     */
    private static boolean isColumnComplete(int objective) {
        for (int level = 0; level < 6; level++) {
            if (!isAchieved(level, objective)) {
                return false;
            }
        }
        return true;
    }

    private static void setAchieved(int level, int objective) {
        // The shift happens before the mask, so bits above 19 are dropped.
        achievedBits |= 1 << level * 3 + objective & 0xfffff;
    }

    private static void setFlag(byte bit, boolean on) {
        if (on) {
            // Masking with 0xff limits the bit to the byte; the compound assignment narrows the
            // result back to a byte.
            savedFlags |= 1 << bit & 0xff;
            return;
        }
        savedFlags &= ~(1 << bit & 0xff);
    }

    public static boolean hasFlag(int bit) {
        if ((savedFlags & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    public static void incrementStat(int i) {
        stats[i]++;
    }

    /**
     * All six entries are cleared. finishLevel reads entry 2 as milliseconds, along
     * with entries 3 and 5.
     */
    private static void resetStats() {
        for (int i = 0; i < 6; i++) {
            stats[i] = 0;
        }
    }

    /**
     * Reloads the menu background that the results screen draws once its images were released.
     */
    private static void loadResources() {
        loadOverlaySprite();
    }

    /**
     * The first call after a stage does the scoring, unlocking and saving once, guarded by
     * resultsSaved. Every call then repaints the results when asked and moves on when confirm is
     * pressed. Because currentLevel has already been advanced, the results use currentLevel - 1.
     */
    private static void finishLevel() {
        int levelScore = levelScores[difficulty];

	    if(!resultsSaved)
	    {
			releaseResources();
			releaseImages();
	        resultsSaved = true;

		    // The best score is kept per difficulty and stage at offset 55 + difficulty * 12 +
		    // stage * 2: difficulty 1, stage 2 is at offset 71.
		    if(levelScore > readShort(saveData, 55 + difficulty*12 + (currentLevel << 1)))
		        writeShort(saveData, 55 + difficulty*12 + (currentLevel << 1),(short)levelScore);

		    // Goal rules: type 94 needs itemCount at or above 90% of the target (45 for a target of
		    // 50); type 96 needs whole seconds from stats[2] at or under the target; type 100
		    // needs stats[5] at or above it; type 98 needs stats[3] strictly below it.
		    for(int i = 0;i < 3;i++)
		    {
		        if(objectiveTypes[currentLevel][i] == 94){int bar = objectiveValues[currentLevel][i]* 90/100;if(itemCount >= bar)setAchieved(currentLevel,i);}
		        else if(objectiveTypes[currentLevel][i] == 96){if(stats[2]/1000 <= objectiveValues[currentLevel][i])setAchieved(currentLevel,i);}
		        else if(objectiveTypes[currentLevel][i] == 100){if(stats[5] >= objectiveValues[currentLevel][i])setAchieved(currentLevel,i);}
		        else if(objectiveTypes[currentLevel][i] == 98){if(stats[3] < objectiveValues[currentLevel][i])setAchieved(currentLevel,i);}

		    }

		    // currentLevel now names the next stage. pendingUnlocks counts, among reaching stage 6 and
		    // each goal column completed over all six stages, those whose isFlagClear check also
		    // passes.
		    currentLevel++;pendingUnlocks = 0;if(currentLevel == 6 && isFlagClear(32))pendingUnlocks++;
		    if(isColumnComplete(0) && isFlagClear(64))pendingUnlocks++;
		    if(isColumnComplete(1) && isFlagClear(128))pendingUnlocks++;
		    if(isColumnComplete(2) && isFlagClear(256))pendingUnlocks++;
		    defaultHealthMax = healthMax;
		    defaultEnergy = energy;
		    defaultItemTotal = itemTotal;
		    // Fixed save offsets: 8 holds difficulty, 15 progressFlags, 10 the achievement bits and
		    // 14 the flag byte.
		    writeByte(saveData, 8, difficulty);
		    writeInt(saveData, 15, progressFlags);
		    writeInt(saveData, 10, achievedBits);
		    writeByte(saveData, 14, savedFlags);

		    byte lockInfo = saveData[19 + difficulty];

		    // Low nibble: highest stage reached, high nibble: current stage
		    if((lockInfo & 0xF) < currentLevel)
		    {
		        // For example, finishing stage 3 with a stored low nibble of 2 writes 0x33. For
		        // stage 6 the high nibble is stored as 5, giving 0x56.
		        if(currentLevel != 6) writeByte(saveData, 19 + difficulty, currentLevel << 4 | currentLevel);
		        else writeByte(saveData, 19 + difficulty, currentLevel - 1 << 4 | currentLevel);
		    }
		    else
		    {
		        // When the stored best is already at or past this stage, only the high nibble
		        // changes.
		        if(currentLevel != 6) writeByte(saveData, 19 + difficulty,currentLevel<<4 | (lockInfo&0xF));
		        else writeByte(saveData, 19 + difficulty,(currentLevel-1)<<4 | (lockInfo&0xF));
		    }

		    writeShort(saveData, 47, (short)healthMax);
		    writeShort(saveData, 49, (short)energy);
		    writeShort(saveData, 51, (short)itemTotal);
	        writeShort(saveData, 39, (short)0);

		    // Every save write above goes out in this single sync call.
		    syncSaveData(true);

		    playSound(3);
	    }

		// Pressing confirm requests a repaint of the results.
		if(isKeyPressed(327712))
		{
			needsRedraw = true;
		}
			if (!dialogOpen) {
				if (needsRedraw) {
	                needsRedraw = false;
					// itemCount is added to itemTotal and saved only when frameCounter is 1. Setting
					// frameCounter to 25 straight after means later repaints do not add it again.
					if (frameCounter == 1) {
	                    defaultItemTotal = itemTotal += itemCount;
			            writeShort(saveData, 51,(short)defaultItemTotal);

						releaseResources();
			        }
					frameCounter = 25;

					graphics.setClip(0, 0, 128, 128);
	                paintOverlay(-1);

	                font.selectPalette(7);
	                font.drawString(graphics,getString(0, 49), 64, 4, Graphics.TOP
	                        | Graphics.HCENTER);

	                font.selectPalette(7);
	                int row = 0;
	                graphics.setColor(0xffffff);
	                drawLine(graphics,0, 20, 128, 20);

	                // Each goal takes three 10-pixel rows: the label with its icon, then the
	                // value, then a separator line.
	                for (int i = 0; i < 3; i++) {
	                    font.selectPalette(6);

	                    font.drawString(graphics,getString(0, objectiveNames[i]), 30, 30 + row * 10,
	                            Graphics.VCENTER | Graphics.LEFT);

	                    // Icon frames 23 to 25 mark achieved goals and 26 to 28 unachieved ones,
	                    // with the latter drawn 3 pixels lower.
	                    if (isAchieved(currentLevel - 1, i)) {
	                    	sprites[20].drawAnchored(graphics, i + 23, 10, 30 + row * 10,
	                    			Graphics.VCENTER | Graphics.LEFT);
	                    } else {
	                    	sprites[20].drawAnchored(graphics, i + 26, 10,
	                                33 + row * 10, Graphics.VCENTER | Graphics.LEFT);
	                    }
	                    row++;
	                    int value = 0;
	                    String valueText = "-";
	                    if (objectiveTypes[currentLevel-1][i] == 94) {
	                        // Shown as a percentage of the target: itemCount 45 against a target of 50
	                        // shows 45(90%).
	                        int perc = itemCount * 100 / objectiveValues[currentLevel - 1][i];
	                        valueText = itemCount + "(" + perc + "%)";
	                    } else if (objectiveTypes[currentLevel-1][i] == 96) {
	                        value = stats[2] / 1000;
	                        valueText = formatTime(value);
	                    } else if (objectiveTypes[currentLevel-1][i] == 100) {
	                        value = stats[5];
	                        valueText = value +"";
	                    } else if (objectiveTypes[currentLevel-1][i] == 98) {
	                        value = stats[3];
	                        valueText = value+"";
	                    }
	                    font.selectPalette(7);
	                    // The caption string id is the goal type plus 1.
	                    font.drawText(graphics,getString(0, objectiveTypes[currentLevel - 1][i] + 1) + " " + valueText, 64,
	                            30 + row * 10+5, Graphics.VCENTER | Graphics.HCENTER);
	                    row++;
	                    row++;
	                    graphics.setColor(0xffffff);
	                    drawLine(graphics,0, 30 + row * 10 - 10, 128, 30 + row * 10 - 10);

	                }
	                drawSoftKeys("",getString(0, 16));
				}
		    }
			else
			{
				// While dialogOpen is set the buffer is freed and the resources are reloaded, and a
				// repaint is queued for the next frame.
				releaseImages();
				needsRedraw = true;
				loadResources();
			}
	    if(isKeyPressed(327712))
		{
			playSound(10);

			// Pending bonuses go first, to mode 41. Otherwise the next stage goes to mode 9, and
			// after the sixth stage the stage and cursor are reset and the game goes to mode 24.
			if(pendingUnlocks > 0)
			{
				setMode(41);
				return;
			}
			else if(currentLevel < 6)
			{
				setMode(9);
                return;
			}
			else
			{
				currentLevel = 0;
				menuIndex = 0;
				setMode(24);
			}
		}
	}

    /**
     * The bar is p * 100 / 40 pixels wide, so p of 40 fills 100 pixels and p of 10 gives 25.
     */
    private static void drawProgress(int p)
    {
		setClipRect(cachedGraphics,13,109,102,124);
		setClipRect(cachedGraphics,0, 0, 128, 128);
	    sprites[20].drawComposite(graphics, 19, 13, 109, 0);
	    if(p > 0)
	    {
	        graphics.setColor(0xff0000);
	        fillRect(graphics, 14, 112, p*100/40, 4);
	        font.selectPalette(7);
	    }
	}

    /**
     * When level is below 0, both the reset and the loop are skipped. Actor.ownedItems always ends
     * with bit value 2 set; on currentLevel 8, bit values 1 and 4 are cleared first.
     */
    private static void restoreRecords(int level) {
        Actor.specialAmmo = 0;
        if (level >= 0) {
            Actor.resetRecords();
        }
        Actor.activeItem = 0;
        Actor.ownedItems = 0;
        for (int i = 0; i <= level; i++) {
            Actor.grantItem(recordIds[i]);
        }
        if (currentLevel == 8) {
            Actor.ownedItems = Actor.ownedItems & ~1 & ~4;
        }
        Actor.ownedItems |= 2;
    }

    /**
     * Builds four button actors that share sprites[20], and only index 1 gets variant 0. An
     * exception stops creation at that point and is discarded.
     */
    private static void initButtonActors() {
	    try
	    {
	    	int i = 0;

	    	for (i = 0; i < 4; i++) {
		    	buttonActors[i] = new Actor();
		    	buttonActors[i].sprite = sprites[20];

		    	if(i == 1)
			    	buttonActors[1].setState(0);

	    	}
	    }
	    catch (Exception e) {}
    }


   /*
    * Drives the game's menus and level loading, keeping the whole game state in static fields. Menu
    * key presses go to processInput, which picks an action from the item code at
    * menuItems[menu][menuIndex], changes mode through setMode and writes progress into the saveData
    * byte array. A level is built by calling loadStep with rising step numbers: each call does one
    * slice of work and returns false, and only a step above 39 returns true. Later steps depend on
    * earlier ones, since step 3 loads the maps, step 8 loads actorData for steps 9 and 39, and step 9
    * picks the sprite banks that steps 10 to 35 load. Actors sit in an array whose freed indices are
    * reused, and each persistent actor has a 14-byte snapshot in actorStates so loadActors can rebuild
    * a level as it was left. Map tiles are drawn into a 140x120 off-screen image that is then copied
    * to the screen.
    *
    * Nearly every field and method is static (lastFrameTime, run, paint and the other overrides are
    * not), so the class works as one shared game instance and its methods read and write these
    * fields directly.
    */
    /**
     * Outside a dialog, the cancel mask backs out of the current menu, or asks to exit from menus
     * 0 and 3. The selection mask runs the item under the cursor, except in the level list (2) and
     * the world list (4), which use the cursor position itself.
     */
    private static void processInput(int menu) {
        // Any keys other than the cancel and confirm masks are ignored while a dialog is open.
        if (dialogOpen) {
            if (isKeyPressed(131072)) {
                dialogOpen = false;

                frameCounter = 0;
                menuIndex = savedMenuIndex;
                menuScroll = savedMenuScroll;

                playSound(11);

                return;
            }
            if (isKeyPressed(262144)) {
                dialogOpen = false;

                // Confirming dialog 7 ends with screen 11 whatever item is under the cursor.
                if (confirmAction == 7) {
                    screen = 11;
                    playSound(10);

                    return;
                }

                // Other confirmations act on the item at menuIndex, which opening the dialog set
                // to 1: item 11 reloads the level via resetLevel(false), and item 0 releases
                // resources and returns to mode 2.
                if (menuItems[menu][menuIndex] == 11) {
                    playSound(10);
                    resetLevel(false);
                    return;
                }
                if (menuItems[menu][menuIndex] == 0) {
                    releaseResources();
                    setMode(2);

                    return;
                }
            }
        } else if (isKeyPressed(131072)) {
            levelSelectActive = false;

            // Menus 0 and 3 have no parent, so cancel opens the exit confirmation instead of
            // changing mode.
            if (!(menu == 0 || menu == 3)) {
                if (menu == 2) {
                    setMode(2);
                    menuIndex = 0;
                    menuMode = 9;

                } else if (menu == 4) {
                    setMode(2);
                    menuIndex = 0;
                    menuMode = 9;

                } else if (menu == 9) {
                    setMode(2);

                } else if (menu == 1) {
                    // Music is stopped only if it is enabled and the current sound is a music id,
                    // before the back sound plays.
                    if ((musicEnabled) && (containsSound(currentSound))) {
                        releaseSound();
                    }
                    playSound(11);
                    clearKeys();

                    setMode(8);
                    hudDirty = true;
                } else if (menu == 8) {
                    setMode(2);

                }
            } else {
                dialogOpen = true;
                menuIndex = 1;

                confirmAction = 7;
                playSound(10);
            }
            // Menus 0, 3, 6 and 7 get no generic back sound here.
            if ((menu != 0) && (menu != 3) && (menu != 6) && (menu != 7)) {
                playSound(11);
            }
        } else if (isKeyPressed(327712)) {
            // Saved before acting so a dialog opened by this press can restore the cursor on
            // cancel.
            savedMenuIndex = menuIndex;
            savedMenuScroll = menuScroll;
            if (menu == 2) {
                System.gc();
                // Example: if sectionStarts[sectionIndex] is 7 and the cursor is on the third
                // entry (index 2), currentLevel becomes 9.
                currentLevel = (menuIndex + sectionStarts[sectionIndex]);
                writeShort(saveData, 22, (short) 0);
                menuIndex = 0;
                playSound(10);
                setMode(9);
                return;
            }
            if (menu == 4) {
                difficulty = menuIndex;
                writeByte(saveData, 8, (byte) difficulty);
                writeShort(saveData, 22, (short) 0);
                // In level-select mode, a world with progress opens the level list (page 2);
                // otherwise the world starts at level 0 with the default healthMax and energy.
                if ((levelSelectActive) && (progressCounts[difficulty] != 0)) {
                    levelSelectActive = false;
                    menuIndex = 0;
                    menuMode = 2;
                    return;
                }

                levelSelectActive = false;

                currentLevel = 0;
                defaultHealthMax = 60;
                defaultEnergy = 44;
                defaultItemTotal = 0;
                setMode(9);
                menuIndex = 1;
                menuMode = 1;
                return;
            }

            // Items 60, 61 and 10 play their own sounds below, so the generic click is skipped for
            // them.
            if ((menuItems[menu][menuIndex] != 61) && (menuItems[menu][menuIndex] != 60) && (menuItems[menu][menuIndex] != 10)) {
                playSound(10);
            }

            switch (menuItems[menu][menuIndex]) {
                case 10:
                    clearKeys();

                    if ((musicEnabled) && (containsSound(currentSound))) {
                        releaseSound();
                    }
                    playSound(11);
                    setMode(8);

                    menuIndex = 0;
                    confirmAction = 10;

                    hudDirty = true;
                    break;
                // Only opens dialog 0; the confirm path above then acts on the item under the
                // cursor.
                case 0:
                    dialogOpen = true;
                    menuIndex = 1;

                    confirmAction = 0;
                    break;
                case 66:
                    challengeMode = true;
                    challengeModeActive = true;
                    currentLevel = 0;
                    defaultHealthMax = 60;
                    defaultEnergy = 44;
                    defaultItemTotal = 0;
                    setMode(9);
                    menuIndex = 1;
                    menuMode = 1;
                    break;

                case 1:
                    // Any low nibble above 0 in the world bytes, or a nonzero saveData[6], sends
                    // the player to mode 30 instead of resetting the save.
                    if ((saveData[19] & 0xF) > 0 || (saveData[20] & 0xF) > 0
                            || (saveData[21] & 0xF) > 0 || (saveData[6] != 0)) {
                        setMode(30);
                    } else {
                        if ((progressFlags & 0x200) != 0) {
                            progressFlags = 512;
                        } else {
                            progressFlags = 0;
                        }

                        currentLevel = 0;

                        difficulty = saveData[8];
                        progressCounts[0] = 0;
                        progressCounts[1] = 0;
                        progressCounts[2] = 0;

                        writeByte(saveData, 19, (byte) progressCounts[0]);

                        // A world byte already at 16 or more is written as exactly 16 (high nibble
                        // 1, low nibble 0); a smaller value is written as 0.
                        if (saveData[20] >= 16) {
                            writeByte(saveData, 20, (byte) 16);
                        } else {
                            writeByte(saveData, 20, (byte) progressCounts[1]);
                        }
                        writeByte(saveData, 21, (byte) progressCounts[2]);

                        syncSaveData(true);

                        progressFlags = 0;
                        writeInt(saveData, 15, progressFlags);
                        achievedBits = 0;

                        writeInt(saveData, 10, achievedBits);
                        savedFlags = 0;

                        writeByte(saveData, 14, savedFlags);

                        defaultHealthMax = 60;
                        defaultEnergy = 44;
                        defaultItemTotal = 0;
                        setMode(9);
                        menuIndex = 1;
                        menuMode = 1;

                    }

                    challengeMode = false;
                    challengeModeActive = false;

                    break;
                case 2:
                    // Uses the saved world, which difficulty is reloaded from below; for example,
                    // a world byte of 0x35 resumes at level 3.
                    currentLevel = ((saveData[19 + saveData[8]] & 0xF0) >> 4);

                    // The saved word is cast to byte, so only its low eight bits survive, and 0
                    // falls back to the default.
                    if ((defaultHealthMax = (byte) readShort(saveData, 47)) == 0) {
                        defaultHealthMax = 60;
                    }
                    if ((defaultEnergy = (byte) readShort(saveData, 49)) == 0) {
                        defaultEnergy = 44;
                    }
                    defaultItemTotal = readShort(saveData, 51);

                    difficulty = saveData[8];

                    progressFlags = readInt(saveData, 15);

                    achievedBits = readInt(saveData, 10);

                    menuIndex = 0;
                    setMode(9);
                    challengeMode = false;
                    challengeModeActive = false;
                    break;

                case 3:
                    defaultItemTotal = 0;
                    menuIndex = 0;
                    // Adding one makes every entry nonzero, so after this item every world can
                    // open its level list; a nibble of 2 gives 3.
                    progressCounts[0] = (saveData[19] & 0xF) + 1;
                    progressCounts[1] = (saveData[20] & 0xF) + 1;
                    progressCounts[2] = (saveData[21] & 0xF) + 1;
                    levelSelectActive = true;
                    menuMode = 2;
                    break;

                case 4:
                    setMode(2);
                    menuMode = 8;
                    break;

                case 5:
                    menuIndex = 0;
                    setMode(5);
                    break;

                case 6:
                    setMode(6);
                    break;
                case 110:
                    menuIndex = 0;
                    menuScroll = 0;
                    setMode(39);
                    break;
                case 7:
                    dialogOpen = true;
                    menuIndex = 1;
                    confirmAction = 7;
                    break;
                case 62:
                    // With all world bytes zero, the three words at 55, 67 and 79 summing to zero,
                    // and saveData[6] zero, mode 301 is entered without a confirmation dialog.
                    if ((saveData[19] == 0) && (saveData[20] == 0) && (saveData[21] == 0)) {
                        int total = 0;
                        for (int k = 0; k < 3; k++) {
                            total += readShort(saveData, 55 + k * 12);
                        }
                        if ((total == 0) && (saveData[6] == 0)) {
                            setMode(301);
                            break;
                        }
                    }
                    dialogOpen = true;
                    menuIndex = 1;
                    confirmAction = 62;

                    break;
                case 102:
                    // The same item leads to mode 38 from menu 1 and to mode 37, with the cursor
                    // reset, from any other menu.
                    if (menu == 1) {
                        setMode(38);
                        break;
                    }
                    menuIndex = 0;
                    setMode(37);
                    break;
                case 90:
                    menuIndex = 0;
                    menuMode = 9;
                    break;
                case 11:
                    // The cursor is reset only when a checkpoint was saved or the level is 6;
                    // freshStart is set right after setMode(33).
                    if ((Actor.checkpointSaved) || (currentLevel == 6)) {
                        menuIndex = 0;
                    }
                    setMode(33);
                    freshStart = true;
                    break;
                case 60:
                    // Turning music on plays sound 3 from menu 1 and sound 0 elsewhere; turning it
                    // off stops playback first.
                    if (musicEnabled) {
                        releaseSound();
                        musicEnabled = false;
                    } else {
                        musicEnabled = true;
                        audioActive = true;

                        if (menu == 1) {
                            playSound(3);
                        } else {
                            playSound(0);
                        }

                    }

                    frameCounter = 0;

                    // Once both music and sound are off, audio is marked inactive and the current
                    // sound id cleared, so nothing resumes by itself.
                    if ((!musicEnabled) && (!sfxEnabled)) {
                        audioActive = false;
                        releaseSound();
                        currentSound = 0;
                        break;
                    }
                    break;
                case 61:
                    if (sfxEnabled) {
                        sfxEnabled = false;
                    } else {
                        // Playback is stopped before sound is re-enabled, so the confirmation
                        // click at 10 does not overlap a playing sound.
                        releaseSound();
                        sfxEnabled = true;
                        audioActive = true;

                        if (isPlayingSound()) {
                            releaseSound();
                        }

                        playSound(10);
                    }

                    frameCounter = 0;

                    if ((!musicEnabled) && (!sfxEnabled)) {
                        audioActive = false;
                        releaseSound();
                        currentSound = 0;
                        break;
                    }
                    break;
                case 109:
                    // Reads the URL-SUPPORT application property and opens the trimmed value, then
                    // sets screen 11.
                    String str = midlet.getAppProperty("URL-SUPPORT");

                    openUrl(str.trim());
                    screen = 11;
                    syncSaveData(true);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Both actors use sprite bank 12, so screen 32 or loadStep must have filled sprites[12]
     * first. Upgrade 3 raises healthMax from 60 to 100, and upgrade 2 picks healthBar's
     * animation variant.
     */
    private static void initHud() {
        healthPanel = null;
        healthPanel = new Actor();
        healthPanel.sprite = sprites[12];

        healthBar = null;
        healthBar = new Actor();
        healthBar.sprite = sprites[12];

        byte oldMax = healthMax;

        if (hasFlag(3)) {
            healthMax = 100;
        } else {
            healthMax = 60;
        }

        // keep the current health in proportion to the new maximum
        Actor.playerStats[1] = Actor.playerStats[1] * healthMax / oldMax;

        // A maximum of 60 uses animations 12 and 50 or 59; the 100 maximum uses 14 and 52 or 61.
        if (healthMax == 60) {
            healthPanel.setState(12);

            if (hasFlag(2)) {
                healthBar.setState(59);
            } else {
                healthBar.setState(50);
            }
        } else {
            healthPanel.setState(14);

            if (hasFlag(2)) {
                healthBar.setState(61);
            } else {
                healthBar.setState(52);
            }
        }

        healthPanel.x = 0;
        healthBar.x = 0;
        healthPanel.y = 0;
        healthBar.y = 0;

        actionTimer = 0;

        new Actor().sprite = sprites[12];
    }

    /**
     * Only itemCount changes here; itemTotal is untouched.
     */
    public static void addScore() {
        itemCount += 1;

        hudDirty = true;
    }

    public static void restoreHealth() {
        // Adds 20 but never past the maximum: with healthMax 60, health 30 becomes 50, while 45
        // (not below 40) becomes 60.
        if (Actor.playerStats[1] < healthMax - 20) {
            Actor.playerStats[1] += 20;
        } else {
            Actor.playerStats[1] = healthMax;
        }

        hudDirty = true;
    }

    public static void setHealthIcon() {
        // A maximum other than 60 or 100 leaves healthPanel's animation unchanged.
        if (healthMax == 60) {
            healthPanel.setState(27);
        } else if (healthMax == 100) {
            healthPanel.setState(28);
        }

        hudDirty = true;
    }

    /**
     * Draws tiles for columns sx..ex and rows sy..ey into the map buffer, wrapping positions by 14
     * columns and 12 rows so the buffer acts as a ring. Example: tile column 17, row 25 lands at
     * buffer pixel (30, 10). Needs the maps from step 3 and the tilesets from steps 4 and 5.
     */
    private static void drawMapRegion(int sx, int sy, int ex, int ey) {
        int row = sy;

        while (row <= ey) {
            int bufferRow = row % 12;

            int col = sx;

            while (col <= ex) {
                int bufferCol = col % 14;

                if (!(levelTypes[currentLevel] == 5)) {
                    // The background column is wrapped by its own width, so a narrower background
                    // repeats across the wider foreground.
                    int bgIndex = col % backgroundWidth + row * backgroundWidth;

                    if ((backgroundMap[bgIndex] & 255) != 255) {
                        int flip = 0;

                        int tile = (backgroundMap[bgIndex] & 255);

                        // two flip bits per tile, four tiles packed into each byte
                        int flipBits = (backgroundFlips[bgIndex >> 2] & 255) >> (3 - (bgIndex & 3) << 1) & 3;

                        // Bit 0 gives flip value 1 and bit 1 adds 2, so the value passed to
                        // drawModule always equals the two stored bits; for tile index 6 they come
                        // from byte 1, shifted right by 2.
                        if (flipBits != 0) {
                            if ((flipBits & 1) != 0) {
                                flip = 1;
                            }

                            if ((flipBits & 2) != 0) {
                                flip |= 2;
                            }
                        }

                        backgroundTiles.drawModule(mapBufferGraphics, tile, bufferCol * 10, bufferRow * 10, flip);
                    }
                }

                int fgIndex = col + (row * foregroundWidth);

                // The foreground index is range-checked because, unlike the background, its column
                // is not wrapped.
                if ((fgIndex >= 0) && (fgIndex < foregroundMap.length) && ((foregroundMap[fgIndex] & 255) != 255)) {
                    int flip = 0;

                    int tile = (foregroundMap[fgIndex] & 255);

                    int flipBits = (foregroundFlips[fgIndex >> 2] & 255) >> (3 - (fgIndex & 3) << 1) & 3;

                    if (flipBits != 0) {
                        if ((flipBits & 1) != 0) {
                            flip = 1;
                        }

                        if ((flipBits & 2) != 0) {
                            flip |= 2;
                        }
                    }

                    foregroundTiles.drawModule(mapBufferGraphics, tile, bufferCol * 10, bufferRow * 10, flip);
                }

                col++;
            }

            row++;
        }
    }

    /**
     * Draws only when bufferEnabled, clipping to the destination rectangle and offsetting the
     * buffer so its point (srcX, srcY) lands at screen point (destX, destY).
     */
    private static void drawBufferedImage(int srcX, int srcY, int width, int height, int destX, int destY) {
        if (bufferEnabled) {
            setClipRect(destX, destY, width, height);
            graphics.drawImage(mapBuffer, destX - srcX, destY - srcY, 0);
        }
    }

    public static void addActor(Actor actor) {
        // -98 marks an actor with no persistent slot; loadActors overwrites it for actors that have
        // one.
        actor.saveSlot = -98;
        // A freed index is reused before the array grows, so actorCount never shrinks while a
        // level runs.
        if (freeSlotCount > 0) {
            actors[freeSlots[--freeSlotCount]] = actor;
        } else if (actorCount >= maxActors) {
            return;
        } else {
            actors[actorCount++] = actor;
        }
    }

    public static void removeActor(Actor actor) {
        if (actor == null) {
            return;
        }
        // Only indices below actorCount are searched; an actor that addActor dropped is never
        // found and nothing changes.
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == actor) {
                // Persistent actors get their flag set to -99 before the slot is freed.
                if (actor.saveSlot != -98) {
                    actorFlags[actor.saveSlot] = -99;
                }
                actors[i].release();

                actors[i] = null;

                freeSlots[freeSlotCount++] = i;

                return;
            }
        }
    }

    public static Actor findActorById(int id) {
        // The player is checked before the actor list; among actors with the same id, the lowest
        // index wins, and null is returned when none matches.
        if ((player != null) && (player.id == id)) {
            return player;
        }
        for (int i = 0; i < actorCount; i++) {
            if ((actors[i] != null) && (actors[i].id == id)) {
                return actors[i];
            }
        }
        return null;
    }

    public static void saveActorState(Actor actor, int slot) {
        // Fills the 14-byte record described at actorStates; x and y are cut to 16 bits and
        // state and mode to 8 bits.
        actorStates[slot * 14] = (byte) actor.state;
        actorStates[(slot * 14 + 1)] = (byte) actor.mode;
        writeShort(actorStates, slot * 14 + 2, (short) actor.x);
        writeShort(actorStates, slot * 14 + 4, (short) actor.y);
        writeInt(actorStates, slot * 14 + 6, actor.timer);
        writeInt(actorStates, slot * 14 + 10, actor.flags);
    }

    /**
     * Rebuilds all actors from actorData. With restore false, it clears actorFlags and writes a
     * fresh snapshot for each persistent actor. With restore true, it overlays saved snapshots and
     * skips actors whose record starts with -99.
     */
    private static void loadActors(boolean restore) {
        short[] props = new short[20];
        int pos = 0;

        Actor.reset();

        zoneRectCount = 0;

        zoneRects = new int[10][];

        if (restore == false) {
            for (int i = 0; i < maxActors; i++) {
                actorFlags[i] = 0;
            }
        }

        int counter = 0;

        while (pos < actorData.length) {
            // At most 20 props per record fit in props; entries past len keep values from the
            // previous record.
            int len = actorData[(pos++)];

            for (int i = 0; i < len; i++) {
                props[i] = ((short) ((actorData[(pos++)] & 255) + (actorData[(pos++)] << 8)));
            }

            Actor npc = new Actor(props);

            // Only non-player actors take persistent slots, numbered in file order; the counter
            // advances even for skipped actors, so later slots stay aligned with their records.
            if (npc.type != 0) {
                npc.saveSlot = (counter++);

                if (restore == false) {
                    saveActorState(npc, counter - 1);
                } else {
                    if (actorStates[((counter - 1) * 14)] != -99) {
                        npc.state = (actorStates[((counter - 1) * 14)] & 255);
                        npc.mode = (actorStates[((counter - 1) * 14 + 1)] & 255);
                        npc.x = readShort(actorStates, (counter - 1) * 14 + 2);
                        npc.y = readShort(actorStates, (counter - 1) * 14 + 4);
                        npc.timer = readInt(actorStates, (counter - 1) * 14 + 6);
                        npc.flags = readInt(actorStates, (counter - 1) * 14 + 10);
                    } else {
                        // A removed actor is neither initialised nor added, and the loop moves on
                        // to the next record.
                        continue;
                    }
                }
            }

            npc.applyTiles();

            // The first type-0 record becomes the player unless one is already set; type 23 actors
            // are initialised but never added to the list.
            if (npc.type == 0) {
                if (player == null) {
                    player = npc;
                }
            } else if (npc.type != 23) {
                addActor(npc);

                // Replaces the -98 marker set by addActor with the actor's persistent slot.
                actors[(actorCount - 1)].saveSlot = (counter - 1);
            }
        }
    }

    private static void clearLevel() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].release();

                actors[i] = null;
            }
        }

        // Resetting the counts makes the next addActor start at index 0 with no recycled indices.
        actorCount = 0;
        freeSlotCount = 0;
        player = null;
        cameraTarget = null;
        messageText = null;

        resetMaps();
    }

    /**
     * Brings the maps back as the level file has them, undoing the tiles that camera zones and
     * actors changed; loadActors then lets the actors apply their own tiles again.
     */
    private static void resetMaps() {
        loadStep(3);
        mapDirty = true;
    }

    /**
     * Each call does one slice of level setup, so loading can be spread over frames; the caller
     * must go through the steps in rising order. Steps up to 39 return false, a higher step
     * returns true, and an exception also returns false.
     */
    private static boolean loadStep(int step) {
        try {
            if (step == 1) {
                loadStringTable(1 + currentLevel);

                return false;
            }
            if (step == 2) {
                // The buffer and its Graphics are created once and reused by later levels;
                // mapDirty is set so it is fully redrawn.
                if (mapBuffer == null) {
                    mapBuffer = Image.createImage(140, 120);
                }
                if (mapBufferGraphics == null) {
                    mapBufferGraphics = mapBuffer.getGraphics();
                }
                mapDirty = true;

                return false;
            }
            if (step == 3) {
                // Levels of type 5 skip the background resource, so backgroundMap keeps whatever
                // the previous level left.
                if (levelTypes[currentLevel] != 5) {
                    openResource(backgroundResources[currentLevel]);
                    backgroundMap = loadMapLayer(7);
                    backgroundFlips = readBytesAt(9);
                    backgroundWidth = layerWidth;
                    closeAndCollect();
                }
                openResource(levelResources[currentLevel]);

                collisionMap = loadMapLayer(1);

                mapWidth = layerWidth;

                foregroundWidth = layerWidth;

                foregroundHeight = layerHeight;

                foregroundMap = loadMapLayer(3);

                foregroundFlips = readBytesAt(5);

                // Tiles are 10 pixels square, so a 30x12 tile layer gives a 300x120 pixel map.
                mapPixelWidth = (layerWidth * 10);

                mapPixelHeight = (layerHeight * 10);

                closeAndCollect();

                int j = 0;
                while (j < collisionMap.length) {
                    if (collisionMap[j] == -1) {
                        collisionMap[j] = 0;
                    }

                    j++;
                }

                savedTilesIndex = -1;

                return false;
            }
            int num;
            if (step < 8) {
                // Step 4 opens "/13" and leaves it open so step 5 can read the background tileset
                // before closing it.
                if ((num = step - 4) == 0) {
                    openResource("/13");

                    foregroundTiles = loadSprite(tilesetIds[(currentLevel << 1)]);
                } else if (num == 1) {
                    if (levelTypes[currentLevel] != 5) {
                        backgroundTiles = loadSprite(tilesetIds[((currentLevel << 1) + 1)]);
                    }

                    byte option;
                    // The option is taken from the even (foreground) index but applied to the
                    // background tileset.
                    if ((option = tilesetOptions[(currentLevel << 1)]) > 0) {
                        backgroundTiles.selectPalette(option);
                    }

                    mapDirty = true;

                    closeAndCollect();
                } else if (num == 2) {
                    // Steps 6 and 7 attach both tilesets to cache 1 and create cache 1 with size
                    // 60.
                    foregroundTiles.attachCache(1);
                    if (levelTypes[currentLevel] != 5) {
                        backgroundTiles.attachCache(1);
                    }
                } else if (num == 3) {
                    Sprite.createCache(1, 60);
                }

                System.gc();

                return false;
            }
            if (step == 8) {
                // Per-level flags are reset before any actor is created in step 39.
                Actor.enemiesFrozen = false;

                Actor.checkpointSaved = false;

                introDrawn = false;
                activeAnimation = -1;

                openResource(levelResources[currentLevel]);

                // Block 0 holds the actor records and block 6 the animation data; both are read
                // before the resource is closed.
                byte[] npcData = readBytesAt(0);

                byte[] aniData = readBytesAt(6);

                closeAndCollect();

                actorData = npcData;

                int anipos = 0;

                // Each animation has a 2-byte little-endian id, a box count, and 2 skipped bytes.
                // Each box has a kind byte and one spare byte, 2 extra bytes for kinds 2 and 3,
                // then a 2-byte frame count.
                short count = aniData[(anipos++)];

                animScripts = new byte[count][][];

                animIds = new short[count];

                animOffsets = new int[count][];

                int anim = 0;

                while (anim < count) {
                    animIds[anim] = (short) ((aniData[anipos] & 255) + ((aniData[(anipos + 1)] & 255) << 8));

                    anipos += 2;

                    int boxCount = aniData[(anipos++)];

                    anipos += 2;

                    animScripts[anim] = new byte[boxCount][];

                    animOffsets[anim] = new int[boxCount];

                    int box = 0;

                    while (box < boxCount) {
                        int boxStart = anipos;

                        byte kind = aniData[(anipos++)];

                        anipos++;

                        switch (kind) {
                            case 2:
                                anipos += 2;
                                break;
                            case 3:
                                anipos += 2;
                                break;
                            default:
                                break;
                        }

                        short frameCount = (short) ((aniData[anipos] & 255) + ((aniData[(anipos + 1)] & 255) << 8));

                        anipos += 2;

                        int frameDataStart = anipos;

                        int l = 0;

                        // Each frame has 2 bytes, an opcode count, then opcodes whose operand
                        // sizes are skipped here; opcodes of 100 and above get their size from
                        // getOperandSize.
                        while (l < frameCount) {
                            anipos += 2;

                            byte opCount = aniData[(anipos++)];

                            for (int i7 = 0; i7 < opCount; i7++) {
                                byte opcode = aniData[(anipos++)];

                                if (opcode >= 100) {
                                    anipos += getOperandSize(opcode);
                                } else {
                                    switch (opcode) {
                                        case 11:
                                        case 12:
                                        case 21:
                                        case 31:
                                        case 41:
                                            anipos += 2;
                                            anipos += 2;
                                            break;
                                        case 22:
                                        case 32:
                                        case 42:
                                            anipos += 1;
                                            break;
                                        case 23:
                                        case 24:
                                        case 43:
                                        case 44:
                                            anipos += 4;
                                            break;
                                        case 34:
                                        case 35:
                                        case 36:
                                            // Opcodes 34, 35 and 36 skip 4, 6 and 8 bytes; 37, 38
                                            // and 39 below skip 2, 4 and 6.
                                            anipos += ((opcode - 34) % 3 + 1 << 1) + 2;
                                            break;
                                        case 37:
                                        case 38:
                                        case 39:
                                            anipos += (opcode - 34) % 3 + 1 << 1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            l++;
                        }

                        // boxLength runs from the box's kind byte to its end; the frame-data offset is
                        // the header size, for example 6 bytes for kind 2 and 4 for other kinds.
                        int boxLength = anipos - boxStart;

                        // Two extra bytes hold the frame-data offset appended after the script.
                        animScripts[anim][box] = new byte[boxLength + 2];

                        animOffsets[anim][box] = (frameDataStart - boxStart);

                        System.arraycopy(aniData, boxStart, animScripts[anim][box], 0, boxLength);

                        // the offset of the frame data is appended after the script, low byte first
                        animScripts[anim][box][boxLength] = (byte) animOffsets[anim][box];

                        animScripts[anim][box][boxLength + 1] = (byte) (animOffsets[anim][box] >> 8);

                        box++;
                    }

                    anim++;
                }

                // Animation states are reallocated per level, one per animation, so none carry
                // over.
                animState = new short[count];

                resetAnimations();
                return false;
            }
            if (step == 9) {
                // "/5" stays open through steps 10 to 35, which read the sprite banks from it, and
                // step 35 closes it.
                openResource("/5");

                for (int j = 0; j < 25; j++) {
                    spriteUsage[j] = 0;
                }

                short[] props = new short[20];

                int pos = 0;
                while (pos < actorData.length) {
                    int len = actorData[(pos++)];

                    for (int i = 0; i < len; i++) {
                        props[i] = ((short) ((actorData[(pos++)] & 255) + (actorData[(pos++)] << 8)));
                    }

                    // Types beyond the table, or mapped to -1, need no sprite bank.
                    if ((props[0] < Actor.SPRITE_FOR_TYPE.length) && (Actor.SPRITE_FOR_TYPE[props[0]] != -1)) {
                        spriteUsage[Actor.SPRITE_FOR_TYPE[props[0]]] = 1;
                    }
                }

                return false;
            }
            if (step < 35) {
                // Steps 10 to 34 map to banks 0 to 24; a bank no actor uses is not loaded.
                int bank = step - 10;

                if (spriteUsage[bank] != 1) {
                    return false;
                }

                sprites[bank] = loadSprite(bank);

                // Most banks share cache 0, while banks 0, 7 and 17 get their own caches.
                if ((bank != 0) && (bank != 7) && (bank != 17)) {
                    sprites[bank].attachCache(0);
                    return false;
                }

                if (bank == 0) {
                    Sprite.createCache(4, 100);
                    sprites[bank].attachCache(4);
                    return false;
                }

                if (bank == 7) {
                    Sprite.createCache(5, 100);
                    sprites[bank].attachCache(5);
                    return false;
                }

                if (bank == 17) {
                    // From level 5 on, bank 17 builds all its frames now and frees its source data
                    // instead of using a cache.
                    if (currentLevel < 5) {
                        Sprite.createCache(6, 60);
                        sprites[bank].attachCache(6);
                    } else {
                        sprites[bank].buildCache(0, -1, -1);
                        sprites[bank].freeData();
                    }

                    return false;
                }

                return false;
            }
            if (step == 35) {
                // Bank 10 is loaded on every level, whether or not any actor uses it.
                sprites[10] = loadSprite(10);

                sprites[10].attachCache(0);

                Sprite.createCache(0, 60);

                closeAndCollect();

                return false;
            }
            if (step == 36) {
                // Banks 0 and 7 are only present if step 9 marked them, so each is null-checked
                // before building its frames.
                if (sprites[0] != null) {
                    sprites[0].buildCache(0, -1, -1);
                    sprites[0].freeData();
                }

                if (sprites[7] != null) {
                    sprites[7].buildCache(0, -1, -1);
                    sprites[7].freeData();
                }

                return false;
            }
            if ((step == 37) || (step == 38)) {
                return false;
            }
            if (step == 39) {
                // Actors are built last because they need actorData from step 8 and the sprite
                // banks loaded before.
                loadActors(false);

                if (sprites[7] != null) {
                    // Bank 7 gets two image blocks from "/14", only when that bank was loaded.
                    openResource("/14");

                    byte[] imgData = readBytesAt(0);

                    sprites[7].setImageData(0, imgData);

                    byte[] imgData2 = readBytesAt(1);

                    sprites[7].setImageData(1, imgData2);

                    closeAndCollect();
                }

                return false;
            }
            // Steps not matched above, such as 0, do nothing and report not finished.
            if (step <= 39) {
                return false;
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

   /*
    * Runs a 128x128 game screen whose state lives (but for lastFrameTime) in static fields that
    * every method reads and writes directly. Levels are released with releaseResources and rebuilt
    * with resetLevel, either fresh or from values stored little-endian in saveData. Map, string and
    * animation data come from packed resources: tile layers are indexed row-major, string tables
    * carry an offset index, and animation box scripts end in a two-byte frame-data offset. Menus
    * are drawn by showMenu, which first fixes paging through prepareMenu and then calls drawMenu,
    * while moveCursor keeps menuIndex and menuScroll consistent with that paging. Animations move
    * through states held in animState.
    */
	/**
	 * clearLevel runs before any reference is dropped, and the first System.gc comes once the
	 * animation data is gone. Any sprite, label or font that is still needed must be reloaded
	 * before the next draw.
	 */
	private static void releaseResources() {
		clearLevel();
		actorData = null;
		mapBufferGraphics = null;
		mapBuffer = null;
		Actor.reset();
		animScripts = null;
		animIds = null;
		animState = null;
		animOffsets = null;
		System.gc();
		foregroundMap = null;
		foregroundFlips = null;
		collisionMap = null;
		backgroundMap = null;
		backgroundFlips = null;
		foregroundTiles = null;
		backgroundTiles = null;
		if (healthPanel != null) {
			healthPanel.sprite = null;
			healthPanel = null;
		}
		// sprites 12 and 20 stay loaded
		for (int i = 0; i < 25; i++) {
			if (sprites[i] != null && i != 12 && i != 20)
				sprites[i] = null;
		}
		for (int i = 0; i < maxActors; i++) {
			if (drawList[i] != null) {
				drawList[i].sprite = null;
				drawList[i] = null;
			}
		}
		// stringTable[0] is kept; only tables 1 to 6 are dropped.
		for (int i = 1; i < 7; i++)
			stringTable[i] = null;
		if (cameraTarget != null)
			cameraTarget.sprite = null;
		cameraTarget = null;
		zoneRectCount = 0;
		zoneRects = null;
		Sprite.unload(0);
		Sprite.unload(1);
		Sprite.unload(4);
		Sprite.unload(5);
		Sprite.unload(6);
		blinkTimer = -1;
		pendingText = null;
		promptActor = null;
		System.gc();
	}

	/**
	 * restore true restarts from the saved position when one exists, or otherwise from reset stats
	 * while keeping stats[1]; false starts fresh and clears the saved-position marker.
	 */
	private static void resetLevel(boolean restore) {
		Actor.controlsLocked = false;
		if (timerActive) {
			timerActive = false;
			countdown = -1L;
		}
		// challengeModeActive is raised only in challengeMode, when a level at currentLevel 0 is
		// left without restoring.
		if (challengeMode && !restore && currentLevel == 0)
			challengeModeActive = true;
		if (!restore)
			Actor.checkpointSaved = false;
		releaseSound();
		if (sprites[17] != null) {
			Sprite.unload(0);
			sprites[17].setFrame(0);
		}
		clearLevel();
		loadActors(restore);
		if (restore) {
			incrementStat(1);
			// Stats 2 is saved divided by 1000, so a stored 12 comes back as 12000.
			if (readShort(saveData, 22) != 0) {
				player.x = readShort(saveData, 23);
				player.y = readShort(saveData, 25);
				player.facingLeft = (readShort(saveData, 27) == 1);
				Actor.ownedItems = readShort(saveData, 29);
				Actor.activeItem = readShort(saveData, 31);
				stats[0] = readShort(saveData, 39);
				stats[3] = readShort(saveData, 41);
				stats[2] = readShort(saveData, 43) * 1000;
				healthMax = (byte)readShort(saveData, 33);
				energy = (byte)readShort(saveData, 35);
				itemTotal = (byte)readShort(saveData, 37);
				stats[5] = readShort(saveData, 53);
			} else {
				int restoreCount = stats[1];
				resetStats();
				stats[1] = restoreCount;
				restoreRecords(currentLevel);
				healthMax = defaultHealthMax;
				energy = defaultEnergy;
				itemTotal = defaultItemTotal;
			}
		} else {
			// This path returns before any player, camera or countdown setup and leaves currentLevel
			// at 5 in mode 9.
			if (currentLevel == 6) {
				releaseResources();
				releaseSound();
				currentLevel = 5;
				setMode(9);
				return;
			}
			resetStats();
			restoreRecords(currentLevel);
			// Clearing the marker at offset 22 stops a later restore from resuming at an old
			// position.
			writeShort(saveData, 22, (short)0);
			healthMax = defaultHealthMax;
			energy = defaultEnergy;
			itemTotal = defaultItemTotal;
		}
		Actor.playerStats[1] = healthMax;
		resetAnimations();
		resetCamera();
		initHud();
		Actor.bonusCounter = Actor.RETRY_DELAYS[difficulty];
		Actor.bonusTarget = Actor.BONUS_POINTS[difficulty];
		lastState = -1;
		letterboxHeight = 84;
		letterboxTarget = 0;
		frameTicks = 0;
		setMode(8);
		hudDirty = true;
		// The countdown resumes from timeLimit only when restoring while companion is null; -1
		// leaves it off.
		if (restore && companion == null) {
			countdown = timeLimit;
		} else {
			timerActive = false;
			countdown = -1L;
		}
		Actor.timerIndex = -1;
		if (!restore) {
			itemCount = 0;
			savedItemCount = 0;
		} else {
			itemCount = savedItemCount;
		}
		letterboxTarget = 0;
		frameTicks = 0;
		promptActor = null;
		blinkTimer = -1;
		lastRow = 0;
		cursorRow = 0;
	}

	/**
	 * layerWidth and layerHeight are overwritten on every call, so tileAt and setTile use the
	 * dimensions of the last layer loaded.
	 */
	private static byte[] loadMapLayer(int mapIndex) {
		byte[] tiles = readBytesAt(mapIndex);
		seekTo(mapIndex + 1);
		layerWidth = readShort();
		layerHeight = readShort();
		return tiles;
	}

	/**
	 * Any x outside the map, or any y below 0 or at layerHeight and beyond, reads as 20; for
	 * example, tileAt(-1, 0) and tileAt(3, -2) both return 20.
	 */
	public static int tileAt(int x, int y) {
		if (x >= 0 && x < layerWidth && y < layerHeight) {
			if (y < 0)
				return 20;
		} else {
			return 20;
		}
		return collisionMap[x + y * layerWidth];
	}

	/**
	 * Writes outside the map are ignored, and only the low 8 bits of ordinal are stored.
	 */
	public static void setTile(int x, int y, int ordinal) {
		if (x < 0 || y < 0 || x >= layerWidth || y >= layerHeight)
			return;
		collisionMap[x + y * layerWidth] = (byte)ordinal;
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
			return value % bound;
		}
		return bound;
	}

	private static Sprite loadSprite(int resourceId) {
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
	private static void loadStringTable(int table) {
		openResource("/15");
		stringData[table] = readBytesAt(table);
		closeAndCollect();
		byte[] data = stringData[table];
		int stringCount = (data[3] & 0xFF) << 24 | (data[2] & 0xFF) << 16 | (data[1] & 0xFF) << 8 | data[0] & 0xFF;
		stringOffsets[table] = new short[stringCount + 1];
		int entryPos = 4;
		int offset = 4 + (stringCount << 2);
		stringOffsets[table][0] = (short)offset;
		for (int n = 0; n < stringCount; n++) {
			stringOffsets[table][n + 1] = (short)(offset + ((data[entryPos + 3] & 0xFF) << 24 | (data[entryPos + 2] & 0xFF) << 16 | (data[entryPos + 1] & 0xFF) << 8 | data[entryPos] & 0xFF));
			entryPos += 4;
		}
	}

	/**
	 * Returns an empty string for a negative ordinal, an empty entry or a failed UTF-8 decode.
	 */
	static String getString(int table, int stringOrdinal) {
		if (stringOrdinal < 0 || stringOrdinal >= stringOffsets[table].length)
			return "";
		int length = (stringOffsets[table][stringOrdinal + 1] & 0xFFFF) - (stringOffsets[table][stringOrdinal] & 0xFFFF);
		if (length == 0)
			return "";
		try {
			return new String(stringData[table], stringOffsets[table][stringOrdinal] & 0xFFFF, length, "UTF-8");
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
	 * also draws overlaySprite centered at 64, 64, loading it on first use.
	 */
	private static void paintOverlay(int overlayType) {
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(85);
		fillRect(graphics, 0, 0, 128, 128);
		if (overlayType == 1 && screen != 12 && screen != 13 && screen != 14) {
			if (overlaySprite == null)
				loadOverlaySprite();
			overlaySprite.drawComposite(graphics, 1, 64, 64, 0);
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
			int entryCount = menuItems[menuId].length;
			// This condition reduces to menus 0, 1 and 3, which become paged; when they hold more
			// items than visibleSlots, the window shrinks to 7 rows for menu 1 and 4 for the
			// others.
			if ((menuId == 0 || menuId == 3 || menuId == 1 || menuId == 10)
				&& menuId != 10) {
				menuPaged = true;
				if (entryCount > visibleSlots) {
					if (menuId == 1)
						visibleSlots = 7;
					else
						visibleSlots = 4;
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
			font.selectPalette(7);
			font.drawString(graphics, getString(0, 3), 64, 10, Graphics.TOP | Graphics.HCENTER);
			top += 45;
			// shown is the smaller of progressCounts[difficulty] and the entry count: progress 3
			// with 10 entries gives 3, and progress 12 gives 10. Entries below shown use style 7,
			// the rest style 8.
			int shown = progressCounts[difficulty] - 1 < sectionStarts[sectionIndex + 1] ? progressCounts[difficulty] : sectionStarts[sectionIndex + 1];
			int counter = 0;
			for (int stage = 0; stage < sectionStarts[sectionIndex + 1]; stage++) {
				// Rows above the window raise top by 19 each. With linesPerPage 4 and menuIndex
				// 5, rows 0 and 1 are skipped, and row 2 lands on the original top because -38 + 2
				// * 19 = 0.
				if (menuIndex - stage > linesPerPage - 1) {
					top -= 19;
					continue;
				}
				counter++;
				if (counter > linesPerPage)
					continue;
				int y = top + stage * 19;
				if (menuIndex == stage)
					sprites[20].drawAnchored(graphics, 17, 40, y + 4 - 3, Graphics.VCENTER | Graphics.HCENTER);
				// The number shown is absolute: with sectionStarts[sectionIndex] equal to 10, row 0
				// reads as entry 11.
				String title = new StringBuffer().append(getMenuText(2, 0)).append(" ").append(stage + sectionStarts[sectionIndex] + 1).toString();
				if (stage < shown)
					font.selectPalette(7);
				else
					font.selectPalette(8);
				font.drawString(graphics, title, 44, y, Graphics.VCENTER | Graphics.HCENTER);
				// Achieved markers use frames 23 to 25 and the others frames 26 to 28, spaced 15
				// pixels apart from x = 80.
				for (int star = 0; star < 3; star++) {
					if (isAchieved(stage, star))
						sprites[20].drawAnchored(graphics, star + 23, 80 + star * 15, y + (screen == 2 ? 0 : 3), Graphics.VCENTER | Graphics.LEFT);
					else
						sprites[20].drawAnchored(graphics, star + 26, 80 + star * 15, y + (screen == 2 ? 0 : 3), Graphics.VCENTER | Graphics.LEFT);
				}
			}
			if (shown > linesPerPage) {
				sprites[20].drawComposite(graphics, 1, 68, 25, 0);
				sprites[20].drawComposite(graphics, 2, 68, 114, 0);
			}
		} else {
			if (menuMode == 8 && !dialogOpen) {
				font.selectPalette(7);
				font.drawString(graphics, getString(0, 4), 64, top - 25 - 3, Graphics.TOP | Graphics.HCENTER);
			}
			if (screen == 14 && menuPaged && menuItems[menuId].length > visibleSlots) {
				sprites[20].drawComposite(graphics, 1, 68, 5, 0);
				sprites[20].drawComposite(graphics, 2, 68, 118, 0);
			}
			int row = 0;
			int endItem;
			// Paged menus draw items menuScroll to menuScroll + visibleSlots - 1; unpaged
			// menus draw every item and reset menuScroll to 0.
			if (menuPaged) {
				endItem = menuScroll + visibleSlots;
			} else {
				endItem = menuItems[menuId].length;
				menuScroll = 0;
			}
			for (int i = menuScroll; i < menuItems[menuId].length && i < endItem; i++) {
				int itemY = top + row * 14;
				if (screen == 14) {
					itemY = top + row * 13;
				}
				// Cursor frame 18 is used for menus 0, 3 and 9, and frame 17 for all others.
				int cursorFrame = menuId != 0 && menuId != 3 && menuId != 9 ? 17 : 18;
				if (menuId != 5 && menuIndex == i) {
					if (screen == 14)
						sprites[20].drawAnchored(graphics, cursorFrame, 39, itemY + 30 + 2, Graphics.VCENTER | Graphics.HCENTER);
					else if (menuId != 0 && menuId != 3 && menuId != 9) {
						if (menuId == 10)
							sprites[20].drawAnchored(graphics, cursorFrame, 37, itemY + 4 - 3, Graphics.VCENTER | Graphics.HCENTER);
						else
							sprites[20].drawAnchored(graphics, cursorFrame, 42, itemY + 4 - 3, Graphics.VCENTER | Graphics.HCENTER);
					} else if (menuItems[menuId][i] != 28 && menuItems[menuId][i] != 63)
						sprites[20].drawAnchored(graphics, cursorFrame, 128, itemY + 4 - 2, Graphics.VCENTER | Graphics.RIGHT);
				}
				String text = getMenuText(menuId, i);
				if (menuId != 0 && menuId != 3 && menuId != 9)
					font.selectPalette(7);
				else
					font.selectPalette(menuIndex == i ? 8 : 7);
				// Item 61 appends the on or off text (string 21 or 22) for sfxEnabled, and item 60
				// does the same for musicEnabled.
				if (menuItems[menuId][i] == 61) {
					if (screen == 14)
						font.drawString(graphics, new StringBuffer().append(text).append(": ").append(getString(0, sfxEnabled ? 21 : 22)).toString(), 64, itemY + 4 + 30, Graphics.VCENTER | Graphics.HCENTER);
					else
						font.drawString(graphics, new StringBuffer().append(text).append(": ").append(getString(0, sfxEnabled ? 21 : 22)).toString(), 64, itemY, Graphics.VCENTER | Graphics.HCENTER);
				} else if (menuItems[menuId][i] == 60) {
					if (screen == 14)
						font.drawString(graphics, new StringBuffer().append(text).append(": ").append(getString(0, musicEnabled ? 21 : 22)).toString(), 64, itemY + 4 + 30, Graphics.VCENTER | Graphics.HCENTER);
					else
						font.drawString(graphics, new StringBuffer().append(text).append(": ").append(getString(0, musicEnabled ? 21 : 22)).toString(), 64, itemY, Graphics.VCENTER | Graphics.HCENTER);
				} else if (menuId == 4) {
					int savedPalette = font.getPalette();
					// Item 2 of menu 4 is dimmed while saveData[20] is below 16, the same case in
					// which moveCursor stops at item 1; the previous style is restored afterwards.
					if (i == 2 && saveData[20] < 16 && menuId == 4)
						font.selectPalette(8);
					if (screen == 14)
						font.drawString(graphics, text, 64, itemY + 4, Graphics.VCENTER | Graphics.HCENTER);
					else if (menuId == 4)
						font.drawString(graphics, text, 64, itemY + 4, Graphics.VCENTER | Graphics.HCENTER);
					else
						font.drawString(graphics, text, 118, itemY + 4, Graphics.VCENTER | Graphics.RIGHT);
					font.selectPalette(savedPalette);
				} else if (menuId != 5) {
					if (screen == 14)
						font.drawString(graphics, text, 64, itemY + 4 + 30, Graphics.VCENTER | Graphics.HCENTER);
					else if (menuId != 0 && menuId != 3 && menuId != 9) {
						if (menuId == 10) {
							font.selectPalette(7);
							if (hasFlag(i))
								font.selectPalette(6);
							font.drawString(graphics, text, centerX, itemY, Graphics.VCENTER | Graphics.HCENTER);
						} else
							font.drawString(graphics, text, 64, itemY, Graphics.VCENTER | Graphics.HCENTER);
					} else
						font.drawString(graphics, text, 118, itemY + 4, Graphics.VCENTER | Graphics.RIGHT);
				} else {
					if (menuIndex == i)
						sprites[20].drawAnchored(graphics, 17, 52, itemY + 4, Graphics.VCENTER | Graphics.HCENTER);
					font.drawString(graphics, text, 64, itemY + 4, Graphics.VCENTER | Graphics.HCENTER);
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
		// The right key shows string 17 for menus 0, 1, 2, 3, 4, 8 and 9, or while a dialog is
		// open, and nothing otherwise; the left key shows string 59 for menus 0, 1, 2, 3, 4, 5
		// and 8, and string 16 otherwise.
		drawSoftKeys(menuId != 1 && menuId != 8 && menuId != 2 && menuId != 9 && menuId != 4 && menuId != 0 && menuId != 3 && !dialogOpen ? null : getString(0, 17),
			menuId != 1 && menuId != 0 && menuId != 8 && menuId != 2 && menuId != 4 && menuId != 5 && menuId != 3 ? getString(0, 16) : getString(0, 59));
	}

	/**
	 * entryCount is the item count; a count of zero or less changes nothing, and sound 9 plays only
	 * when there is more than one item. Menu type 4 clamps instead of wrapping, with item 2
	 * reachable only once saveData[20] is at least 16.
	 */
	private static void moveCursor(int entryCount) {
		if (entryCount <= 0)
			return;
		if (isKeyPressed(16388)) {
			if (entryCount > 1) {
				playSoundEffect(9);
			}
			if (menuMode == 4) {
				menuIndex--;
				if (menuIndex < 0)
					menuIndex = 0;
				return;
			}
			menuIndex--;
			// Stepping back from item 0 wraps to the last item. With 10 items and 4 slots, the
			// cursor becomes 9 and menuScroll becomes 0 + 9 - 4 + 1 = 6, showing items 6 to 9.
			if (menuIndex < 0) {
				menuIndex = entryCount - 1;
				menuScroll = 0;
			} else
				menuIndex %= entryCount;
			if (menuIndex < menuScroll) {
				menuScroll--;
				return;
			}
			if (menuIndex > visibleSlots - 1 && menuIndex == entryCount - 1) {
				menuScroll += menuIndex - visibleSlots + 1;
				return;
			}
		} else if (isKeyPressed(33024)) {
			if (entryCount > 1) {
				playSoundEffect(9);
			}
			if (menuMode == 4) {
				menuIndex++;
				if (menuIndex > 1) {
					if (saveData[20] < 16) {
						menuIndex = 1;
						return;
					}
					menuIndex = 2;
				}
				return;
			}
			menuIndex++;
			if (menuIndex >= entryCount) {
				menuIndex = 0;
			}
			menuIndex %= entryCount;
			// Once past the first window, each step forward moves the page by one, but never so
			// far that menuScroll + visibleSlots exceeds the count; wrapping to item 0 resets
			// the page.
			if (menuIndex >= visibleSlots) {
				menuScroll++;
				if (menuScroll + visibleSlots > entryCount)
					menuScroll--;
			}
			if (menuIndex == 0)
				menuScroll = 0;
		}
	}

	/**
	 * animOffsets must already have the same shape as animScripts, and animScripts must have at least
	 * as many entries as animIds.
	 */
	private static void resetAnimations() {
		busy = false;
		for (int i = 0; i < animState.length; i++)
			animState[i] = -1;
		for (int i = 0; i < animIds.length; i++) {
			byte[][] frames = animScripts[i];
			for (int n = 0; n < frames.length; n++) {
				byte[] frame = frames[n];
				// little-endian length stored in the last two bytes
				animOffsets[i][n] = (frame[frame.length - 2] & 0xff) + ((frame[frame.length - 1] & 0xff) << 8);
			}
		}
	}

	/**
	 * Marks animId running, locks the camera, sets letterboxTarget to 20 and runs clearKeys once right
	 * away. player must be set, because its velocity is zeroed; promptState is created on first
	 * use with slot 1 set to -1.
	 */
	public static void startAnim(int animId) {
		activeAnimation = animId;
		cameraLocked = true;
		animState[animId] = 0;
		letterboxTarget = 20;
		clearKeys();
		if (promptState == null) {
			promptState = new int[4];
			promptState[1] = -1;
		}
		controlsLocked = false;
		player.velX = 0;
		player.velY = 0;
	}

	private static void stopAnim(int animId) {
		cameraLocked = false;
		// -2 keeps a stopped animation apart from an idle one at -1; extras is emptied so it holds
		// no references.
		animState[animId] = -2;
		letterboxTarget = 0;
		for (int i = 0; i < extraCount; i++)
			extras[i] = null;
		extraCount = 0;
	}

	/**
	 * Linear search that returns the first matching slot, or -1 when the id is absent.
	 */
	public static int indexOfId(int id) {
		for (int i = 0; i < animIds.length; i++)
			if (animIds[i] == id)
				return i;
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


   /*
    * Runs the game's scripted sequences, tracks key input as bitmasks, keeps a 512-byte save block in
    * a record store, and draws a scrolling text screen, all through static state shared with the rest
    * of the game. Key events map each key code to one bit and OR it into the pressed and held
    * masks, and the is-key queries test those masks. Each tick, runScripts walks every active
    * animation's byte tracks, moves the camera or actors toward keyframe targets and carries out
    * commands that change modes, timers, flags and text. drawScrollingText renders the text screen one
    * frame at a time and leaves it on an exit key.
    */
 	/**
 	 * Advances every running animation by one frame. busy is set when command 36/39 opens a text
 	 * range, and while it holds, no script moves.
 	 */
 	private static void runScripts() {
		if (busy) {
			return;
		}
		// set by commands 34-36; such a command only runs when that actor is missing
		Actor scopedActor = null;
		// Pressing the 131072 key during a locked sequence sets skipRequested, which silences later
		// sound and text commands, and it stops the current sound.
		if (isKeyPressed(131072) && controlsLocked) { skipRequested = true; if (isPlayingSound()) { releaseSound(); } }
		for (int i = 0; i < animIds.length; i++) {
			if (animState[i] >= 0) {
				boolean finished = true;
				byte[][] scripts = animScripts[i];
				// Post-increment, so this tick works on the old frame value and the next tick sees
				// it plus one.
				short frame = animState[i]++;
				for (int j = 0; j < scripts.length; j++) {
					Actor obj = null;
					byte[] script = scripts[j];
					// A track runs until its offset reaches the last two bytes. Byte 0 is the
					// track type, and types 2 and 3 carry a little-endian actor id in bytes 2-3.
					if (animOffsets[i][j] < script.length - 2) {
						byte type = script[0];
						switch (type) {
						case 2:
							obj = findActorById((script[2] & 0xff) + ((script[3] & 0xff) << 8));
							break;

						case 3:
							short id = (short) ((script[2] & 0xff) + ((script[3] & 0xff) << 8));
							// Packs id, animation and track into one key, for example id 5, i 2, j
							// 1 gives 327680 + 512 + 1 = 328193. This stays unique only while i
							// and j are below 256.
							int uid = (id << 16) + (i << 8) + j;
							obj = null;
							for (int n=0; n<extraCount; n++) {
								if (extras[n] != null && extras[n].id == uid) {
									obj = extras[n];
									break;
								}
							}
							if (obj == null) {
								player.spawn(0, id, 0, 200);
								obj = Actor.lastSpawned;
								Actor.lastSpawned = null;
								obj.id = uid;
								obj.facingLeft = false;
								// When extras is full, the new actor is not stored, so the search
								// above cannot find it on a later frame.
								if (extraCount < maxExtras) {
									extras[extraCount++] = obj;
								}
							}
							break;

						default:
							break;
						}
						int off = animOffsets[i][j];
int x = 0;
int y = 0;
short targetFrame = -1;
						// Each block starts with a 2-byte keyframe number and a 1-byte
						// command count, then the commands.
						short keyframe = (short) ((script[off] & 0xff) + ((script[off + 1] & 0xff) << 8));
						off += 2;
						int count = script[off++];
						for (int k = 0; k < count; k++) {
							byte cmd = script[off++];
							// For these commands off always advances by the table size, whether or
							// not the command ran this frame.
							if (cmd >= 100) {
								// arguments are read from a copy of the offset; the table gives their size
								int pos = off;
								int operandSize = getOperandSize(cmd);
								// Command 106 runs on every frame of its block, so it can poll
								// keys before the keyframe. All others run only on the keyframe
								// itself.
								if (frame == keyframe || cmd == 106) {
									switch (cmd) {
									case 100:
									{
										short id = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
										pos += 2;
										short x2 = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
										pos += 2;
										short y2 = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
										findActorById(id).setPosition(x2, y2);
										break;
									}
									case 102:
										if (!skipRequested) { playSoundEffect((short)((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8))); }
										break;
									case 103:
										releaseSound();
										break;
									case 105:
									{
promptState[0] = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8);
int bitIndex = 0;
while ((promptState[0] >> bitIndex) > 1) ++bitIndex;
// Adds the bit that keyCodeToMask gives for key codes 1-5 to the matching digit bit, so either key
// answers the prompt.
if (promptState[0] == 32) { promptState[0] = 32 + 65536; } else if (promptState[0] == 4) { promptState[0] = 4 + 16384; } else if (promptState[0] == 16) { promptState[0] = 16 + 4096; } else if (promptState[0] == 64) { promptState[0] = 64 + 8192; } else if (promptState[0] == 256) { promptState[0] = 256 + 32768; }
promptState[2] = bitIndex;
promptState[1] = 0;
if (promptActor == null) {
// The prompt actor is spawned only once, with its animation taken from promptAnimations for this bit index,
// and it stays until the prompt ends.
player.spawn(12, 9, promptAnimations[bitIndex], 302);
promptActor = Actor.lastSpawned;
promptActor.facingLeft = false;
}
										break;
									}
									case 106:
									{
int hitId = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8);
pos += 2;
int missId = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8);
// Only the first press before the keyframe counts. The accepted key shows animation +1, and any
// other digit 2-9 (mask 1020) shows +2.
if (frame < keyframe) {
if (isKeyPressed(promptState[0]) && promptState[1] == 0) {
promptState[1] = 1;
promptActor.setState(promptAnimations[promptState[2]] + 1);
} else if (isKeyPressed(1020) && promptState[1] == 0) {
promptState[1] = 2;
promptActor.setState(promptAnimations[promptState[2]] + 2);
}
}
// At the keyframe, a hit jumps to animation hitId and anything else to missId. With neither set, a
// missed prompt calls setMode(12). Every path returns, so no other script runs for the rest of
// this tick.
if (frame == keyframe) {
if (promptState[1] == 1 && hitId > 0) {
resetAnimations();
startAnim(indexOfId(hitId));
promptState[0] = 0;
return;
}
if (promptState[1] != 1 && missId > 0) {
if (promptState[1] == 0) { promptActor.setState(promptAnimations[promptState[2]] + 2); }
resetAnimations();
startAnim(indexOfId(missId));
promptState[0] = 0;
return;
}
if (hitId <= 0 && missId <= 0) {
if (promptState[1] == 0) {
setMode(12);
}
promptActor = null;
return;
}
}
										break;
									}
									case 107:
									{
int idx = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8);
pos += 2;
int dur = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8);
// The message text comes from string table 1 + currentLevel and stays for dur ticks of
// messageTimer.
pendingText = getString(1 + currentLevel, idx);
messageTimer = dur;
										break;
									}
									default:
										break;
									}
								}
								if (operandSize < 0) {
									return;
								}
								off += operandSize;
							} else {
								switch (cmd) {
								case 11:
								case 12:
								case 21:
								case 31:
								case 41:
								{
									short x3 = (short) ((script[off] & 0xff) + ((script[off + 1] & 0xff) << 8));
									off += 2;
									short y3 = (short) ((script[off] & 0xff) + ((script[off + 1] & 0xff) << 8));
									off += 2;
	                                // Before and on the keyframe, the block's point becomes the
	                                // target for interpolation, and targetFrame remembers its frame.
	                                if (frame <= keyframe) {
		                                x = x3;
		                                y = y3;
		                                // Command 12 offsets the point by 64 and 54, so the target
		                                // is treated as the centre of the view.
		                                if (cmd == 12) {
			                                x -= 64;
			                                y -= 54;
			                            }
		                                // Commands 11 and 12 keep a 128 by 108 view inside the
		                                // map, for example x 900 on a 960-wide map clamps to 832.
		                                if (cmd == 11 || cmd == 12) {
		                                	if (x < 0) {
		                                		x = 0;
		                                	} else if (x > mapPixelWidth - 128) {
		                                		x = mapPixelWidth - 128;
		                                	}
		                                	if (y < 0) {
		                                		y = 0;
		                                	} else if (y > mapPixelHeight - 108) {
		                                		y = mapPixelHeight - 108;
		                                	}
		                                }
 		                                targetFrame = keyframe;
                                    }
                                    // On a spawned actor's first keyframe at frame 0, the actor is
                                    // placed at the point at once instead of gliding there.
                                    if (type == 3 && frame == 0 && keyframe == 0) {
                                    	obj.x = x3;
                                    	obj.y = y3;
                                    }
									continue;
								}

								case 22:
								case 32:
								case 42:
									if (keyframe <= frame) {
										// The animation index is the unsigned byte, so 0xFF gives
										// 255 rather than -1.
										int v = script[off]; if (v < 0) { v += 256; }
										obj.setState(v);
// Kind 9 going to animation 14 arms the actor, makes it Actor.engagedEnemy and starts a 60-tick
// actionTimer.
if (obj.type == 9 && v == 0xE) {
obj.wounded = true;
obj.mode = 1;
Actor.engagedEnemy = obj;
actionTimer = 60;
}
									}
									off++;
									continue;

								case 23:
								case 43:
									if (keyframe <= frame) {
										// the shift applies to the sum of the first three bytes, by 16
										int fl = (script[off] & 0xff) + ((script[off + 1] & 0xff) << 8)
												+ (script[off + 2] & 0xff) << 16 + ((script[off + 3] & 0xff) << 24);
                                        // Only bits from the top 16 of the decoded value reach
                                        // flags, and facingLeft then follows bit 0.
                                        obj.flags |= fl >> 16;
                                        obj.facingLeft = (obj.flags & 1) != 0;
									}
									off += 4;
									continue;

								case 24:
								case 44:
									if (keyframe <= frame) {
										// the shift applies to the sum of the first three bytes, by 16
										int fl = (script[off] & 0xff) + ((script[off + 1] & 0xff) << 8)
												+ (script[off + 2] & 0xff) << 16 + ((script[off + 3] & 0xff) << 24);
                                        obj.flags &= ~(fl >> 16);
                                        // Clearing bit 0 turns the actor to face right, and
                                        // otherwise facingLeft is left as it was.
                                        obj.facingLeft = (fl >> 16 & 1) == 0 ? obj.facingLeft : false;
									}
									off += 4;
									continue;

								case 34:
								case 35:
								case 36:
								{
									int id = (script[off] & 0xff) + ((script[off + 1] & 0xff) << 8);
									off += 2;
									scopedActor = findActorById(id);
									break;
								}

								case 37:
								case 38:
								case 39:
									break;

								default:
									continue;
								}
								// Gives the argument count: 34/37 → 1, 35/38 → 2, 36/39 → 3. For
								// 34-36 these values come after the actor id read above.
								int argCount = (cmd - 34) % 3 + 1;
								int v3 = -1;
								int v2 = -1;
								int v1 = -1;
								if (argCount > 0) {
									v1 = (script[off] & 0xff) + ((script[off + 1] & 0xff) << 8);
									off += 2;
								}
								if (argCount >= 2) {
									v2 = (script[off] & 0xff) + ((script[off + 1] & 0xff) << 8);
									off += 2;
								}
								if (argCount >= 3) {
									v3 = (script[off] & 0xff) + ((script[off + 1] & 0xff) << 8);
									off += 2;
								}
								// The arguments are still consumed even when the command is
								// skipped, so the offset stays aligned.
								if (scopedActor != null) {
									scopedActor = null;
								} else if (keyframe == frame) {
                                    if (argCount == 1) {
                                    	switch (v1) {
                                    	case 4:
                                    		controlsLocked = true;
                                    		break;
                                    	case 5:
                                    		controlsLocked = false;
                                    		break;
                                    	}
                                    } else if (argCount == 2) {
                                    	switch (v1) {
                                    	case 0:
                                    		letterboxTarget = 64;
                                    		break;
                                    	case 1:
                                    		letterboxTarget = 20;
                                    		break;
                                    	case 2:
                                    		letterboxTarget = 0;
                                    		break;
                                    	case 3:
                                    		setMode(15);
                                    		break;
                                    	case 4:
                                    		setMode(13);
                                    		break;
                                    	case 5:
                                    		try {
                                    			openResource("/5");
                                    			// Reloads sprite slot 0 from resource "/5" using v2
                                    			// and gives it to the player. Any failure leaves the
                                    			// old sprite in place.
                                    			sprites[0] = loadSprite(v2);
                                    			player.sprite = sprites[0];
                                    			closeAndCollect();
                                    		} catch (Exception e) {
                                    		}
                                    		break;
                                    	case 6:
                                    		if (v2 == 0) {
                                    			letterboxHeight = 64;
                                    			letterboxTarget = 64;
                                    		} else {
                                    			letterboxTarget = 64;
                                    		}
                                    		break;
                                    	}
                                    } else if (argCount == 3) {
                                    	switch (v1) {
                                    	case 0:
                                    		if (!skipRequested) {
		                                    	playSoundEffect(10);
		                                        // Opens text entries v2 to v3 and, if that
		                                        // succeeds, switches to mode 21 and freezes scripts
		                                        // through busy.
		                                        if (setTextRange(2, 1 + currentLevel, v2, v3)) {
		                                        	setMode(21);
		                                        	busy = true;
		                                        }
                                    		}
                                    		break;
                                    	case 1:
                                    		if (!skipRequested) {
                                    			showText(v2, 1 << v3);
                                    		}
                                    		break;
                                    	}
                                    }
								}
							}
						}
						// Once the keyframe is reached or passed, the cursor moves past this
						// block. Before that it stays, so the same block is read again each tick.
						if (keyframe == frame) {
							animOffsets[i][j] = off;
						} else if (keyframe < frame) {
							animOffsets[i][j] = off;
						}
						if (animOffsets[i][j] < script.length - 2) {
							finished = false;
						} else if (type == 3) {
							removeActor(obj);
						}
						if (targetFrame >= 0) {
							if (type == 1) {
								// Moves by the remaining distance over the frames left, for
								// example cameraX 0, x 100, targetFrame 10, frame 6 gives 100 / 5 = 20.
								// At frame targetFrame the divisor is 1, so the target is reached
								// exactly.
								cameraX += (x - cameraX) / (targetFrame - frame + 1);
								cameraY += (y - cameraY) / (targetFrame - frame + 1);
							} else {
								obj.x += (x - obj.x) / (targetFrame - frame + 1);
								obj.y += (y - obj.y) / (targetFrame - frame + 1);
								obj.update();
							}
						}
					}
				}
				// The animation stops only when every track has run out.
				if (finished) {
					stopAnim(i);
				}
			}
		}
	}

	private static int getOperandSize(int jump) {
		return operandSizes[jump - 100];
	}

	/**
	 * Keeps saveData in record 1 of the store. A write replaces it or adds it, a read needs an
	 * existing record, and all exceptions are ignored. saveData must hold at least 512 bytes.
	 */
	private static void syncSaveData(boolean write) {
		try {
			RecordStore store = RecordStore.openRecordStore("/DarkKnightRises.sav", true);
			if (store.getNumRecords() > 0) {
				if (write) {
					store.setRecord(1, saveData, 0, 512);
				} else {
					store.getRecord(1, saveData, 0);
				}
			} else if (write) {
				store.addRecord(saveData, 0, 512);
			} else {
				// With no record and a read requested, saveData keeps its current contents.
				store.closeRecordStore();
				return;
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static boolean isFlagClear(int flag) {
		if ((progressFlags & flag) == 0) {
			return true;
		}
		return false;
	}

	private static void setFlags(int flags) {
		progressFlags |= flags & 0xffff;
	}

	/**
	 * Negative codes map the same as positive ones. Digits '0'-'9' become bits 0-9, '#' and '*'
	 * become 1024 and 2048, codes 1-7 take the higher bits, and any other code gives 0.
	 */
	private static int keyCodeToMask(int keyCode) {
		switch (Math.abs(keyCode)) {
		case 1:
			return 16384;

		case 2:
			return 32768;

		case 3:
			return 4096;

		case 4:
			return 8192;

		case 5:
			return 65536;

		case 6:
			return 262144;

		case 7:
			return 131072;

		case KEY_NUM0:
			return 1;

		case KEY_NUM1:
			return 2;

		case KEY_NUM2:
			return 4;

		case KEY_NUM3:
			return 8;

		case KEY_NUM4:
			return 16;

		case KEY_NUM5:
			return 32;

		case KEY_NUM6:
			return 64;

		case KEY_NUM7:
			return 128;

		case KEY_NUM8:
			return 256;

		case KEY_NUM9:
			return 512;

		case KEY_STAR:
			return 2048;

		case KEY_POUND:
			return 1024;
		}
		return 0;
	}

	/**
	 * keyLock lets only one key through until a release, and the masks grow from that key alone.
	 */
	protected final void keyPressed(int keyCode) {
		if (keyLock) {
			return;
		}
		keyLock = true;
		keysPressed |= keyCodeToMask(keyCode);
		if (isAnimating()) {
			// In mode 8, while an animation plays, any key other than 131072, 262144 or the
			// prompt's key wipes all input and is not recorded.
			if (keysPressed != 131072 && keysPressed != 262144 && (promptState[0] & keysPressed) == 0 && screen == 8) {
				clearKeys();
				return;
			}
		}
		keysHeldNow |= keysPressed;
		keysHeld |= keysPressed;
		// 0x4004 is the '2' bit plus the code 1 bit. It fires only when the player's action is 0,
		// 1 or 8 in mode 8.
		if ((keysHeld & 0x4004) != 0 && player != null) {
			if (player.state == 1 || player.state == 0 || player.state == 8) {
				if (screen == 8) { upTrigger = true; }
			}
		}
		if ((keysHeld & 0x4004) != 0) {
			upHeld = true;
		} else {
			upHeld = false;
		}
	}

	/**
	 * Every release clears the pressed and the two held masks together with the lock, and only adds
	 * the released key's bit to keysUpBits.
	 */
	protected final void keyReleased(int keyCode) {
		keyLock = false;
		keysHeld = 0;
		keysHeldNow = 0;
		keysPressed = 0;
		keysUpBits |= keyCodeToMask(keyCode);
	}

	public static boolean isKeyHeld(int mask) {
		if ((keysHeldNow & mask) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isKeyPressed(int mask) {
		if ((keysDown & mask) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isKeyReleased(int mask) {
		if ((keysReleased & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * True only while the key set is unchanged from lastKeyState and repeatCount is below 5.
	 */
	public static boolean isKeyDoubleTapped(int mask) {
		if ((keysDown & mask) != 0 && keysDown == lastKeyState && repeatCount < 5) {
			return true;
		}
		return false;
	}

	/**
	 * Drops all recorded input, so no key query is true until new input arrives.
	 */
	public static void clearKeys() {
		keysHeld = 0;
		keysHeldNow = 0;
		keysDown = 0;
		keysReleased = 0;
		keysPressed = 0;
		keysUpBits = 0;
	}

	/**
	 * Draws one frame of the scrolling text screen for modes 6, 20, 24 and 25 and handles their
	 * exit keys. The text scrolls up by scrollStep pixels a frame and restarts from the bottom
	 * after its last line.
	 */
	private static void drawScrollingText() {
		if (musicEnabled && !isPlayingSound()) {
			if (screen == 6 || screen == 25) {
				playSoundEffect(0);
			}
		}
		setClipRect(graphics, 0, 0, 128, 128);
		graphics.setColor(0);
		fillRect(graphics, 0, 0, 128, 128);
		if (screen != 24) {
			font.drawString(graphics, getString(0, 6), 64, 1, Graphics.TOP | Graphics.HCENTER);
		}
		if (screen == 24 || screen == 25) {
			sprites[20].drawAnchored(graphics, 16, 1, 111, Graphics.LEFT);
		}
		setClipRect(graphics, 0, 0, 128, 112);
		setClipRect(graphics, 0, 30, 128, bannerAreaHeight - 20);
		if (currentText == null) {
			currentText = getString(0, 43);
			if (screen == 6 || screen == 25) {
				currentText = getString(0, 26);
				int idx = currentText.indexOf("$VVV");
				// Replaces the 4-character "$VVV" token with the MIDlet-Version application
				// property.
				currentText = new StringBuffer().append(currentText.substring(0, idx)).append(GloftTDKM.instance.getAppProperty("MIDlet-Version")).append(currentText.substring(idx + 4)).toString();
			} else if (screen == 24) {
				currentText = getString(0, 43);
			}
		}
		String text = currentText;
		int startY = bannerY;
		// the scrolling text is drawn one 13-pixel row at a time into a wrapping buffer image
		int rowH = (bannerAreaHeight / 13 + 1) * 13;
		if (bannerDirty) {
			wrapText(text);
			bannerDirty = false;
		}
		boolean looped;
		// The text row now entering at the bottom. Each frame draws just that row into its wrapped
		// slot ry of the buffer.
		int line = (bannerImageHeight - startY) / 13;
		// Scrolling ends once every line plus a full screen of rows has passed, and then bannerY
		// resets to bannerImageHeight.
		if (line >= lineCount + bannerImageHeight / 13) {
			looped = true;
		} else {
			int ry = line * 13 % rowH;
			bannerGraphics.setColor(0);
			fillRect(bannerGraphics, 0, ry, 128, 13);
			if (screen != 6 && screen != 25) {
				font.selectPalette(7);
			} else {
				font.selectPalette(textPalette);
			}
			// Wrapped lines after the first skip their break character, or two characters when the
			// line starts with a backslash. textStart and textEnd limit what drawPartial prints.
			if (lineOffsets[line] >= 0 && lineOffsets[line] < text.length() && text.charAt(lineOffsets[line]) == '\\') {
				Sprite.textStart = lineOffsets[line] + ((line > 0) ? 2 : 0);
				Sprite.textEnd = lineOffsets[line + 1];
			} else {
				Sprite.textStart = lineOffsets[line] + ((line > 0) ? 1 : 0);
				Sprite.textEnd = lineOffsets[line + 1];
			}
			font.drawPartial(bannerGraphics, text, 64, ry + 2, Graphics.TOP | Graphics.HCENTER, false);
			if (screen == 6 || screen == 25) {
				// Keeps the colour index from the end of the row, so the next row continues in the
				// same colour.
				textPalette = font.getPalette();
			}
			int drawY = (startY - 10) % rowH;
			graphics.drawImage(bannerImage, 0, drawY + 10, Graphics.TOP | Graphics.LEFT);
			// A second copy is drawn one buffer height lower when the wrapped buffer does not fill
			// the area.
			if (drawY + rowH < bannerAreaHeight) {
				graphics.drawImage(bannerImage, 0, drawY + 10 + rowH, Graphics.TOP | Graphics.LEFT);
			}
			looped = false;
		}
		bannerY -= scrollStep;
		if (looped) {
			bannerY = bannerImageHeight;
		}
		Sprite.textStart = -1;
		Sprite.textEnd = -1;
		font.selectPalette(7);
		drawSoftKeys((screen == 24 || screen == 25) ? "" : getString(0, 17), (screen == 6) ? "" : getString(0, 16));
		// scrollStep is reset to 2 each frame. A held 65568 key in modes 6 or 25 sets it to 4, which
		// only speeds the next frame's scroll.
		scrollStep = 2;
		// Each exit clears currentText and textPalette, so the text is rebuilt and recoloured on
		// the next visit.
		if (isKeyPressed(327712) && screen == 20) {
			setMode(9);
			releaseImages();
			currentText = null;
			textPalette = -1;
			return;
		}
		if (isKeyPressed(262144) && screen == 24) {
			playSoundEffect(10);
			releaseImages();
			currentText = null;
			textPalette = -1;
			setMode(25);
			return;
		}
		if (isKeyPressed(262144) && screen == 25) {
			playSoundEffect(10);
			setMode(2);
			releaseImages();
			currentText = null;
			textPalette = -1;
			return;
		}
		if (isKeyHeld(65568) && (screen == 25 || screen == 6)) {
			scrollStep = 4;
			return;
		}
		if (isKeyPressed(131072) && screen != 24 && screen != 25 && screen != 20) {
			setMode(2);
			menuMode = 8;
			releaseImages();
			menuScroll = 0;
			currentText = null;
			scrollStep = 2;
			textPalette = -1;
			playSoundEffect(11);
		}
	}

	/**
	 * The drawing branch of drawScrollingText uses bannerGraphics, so the buffer must be created
	 * again before that screen draws.
	 */
	private static void releaseImages() {
		bannerImage = null;
		bannerGraphics = null;
		System.gc();
	}

   /*
    * Holds the shared static state of a full-screen Nokia canvas and the routines around it:
    * word-wrapping text into break positions, loading text rows with style digits, sound playback
    * ranked by priority through one Sound player, and a reader for entries packed in chunked resource
    * files. The reader keeps one open stream in resourceStream and tracks its read position in
    * loadedBytes. openResource reads the header, and seekTo then reopens a stream or skips forward so
    * that readByte, readShort, readInt and readFully continue from the wanted entry. The remaining
    * helpers wrap Graphics calls and draw gradient fills and flat-colour fills built from RGB arrays.
    */
  // Splits the text into lines no wider than 118 pixels and records the break positions.
  private static void wrapText(String msg) {
    // lines counts finished lines, lineWidth sums the pixel width of the current line, and
    // lineChars counts its characters.
    int lines = 0, lineChars = 0, lineWidth = 0, n = msg.length();
    int[] breaks = new int[400];
    for (int i = 0; i < lineOffsets.length; i++)
      lineOffsets[i] = 0;
    lineOffsets[0] = -1;
    lineCount = 0;
    for (int i = 0; i < n; i++) {
      // For example, the pair backslash then 3 sets textPalette to 3. Later pairs are ignored.
      if (textPalette == -1 && msg.charAt(i) == '\\' && msg
        .charAt(i + 1) >= '0' && msg
        .charAt(i + 1) <= '9')
        textPalette = msg.charAt(i + 1) - 48;
      // A newline that comes before the width limit ends the line at once.
      if (msg.charAt(i) == '\n' && lineWidth <= 118) {
        breaks[lines++] = i;
        lineOffsets[lines] = i;
        lineChars = lineWidth = 0;
      } else if ((msg.charAt(i) == '\n' || msg.charAt(i) == ' ' || i == n - 1) && lineWidth > 118) {
        do {
          i--;
        } while (msg.charAt(i) != ' ' && i > ((lines > 0) ? breaks[lines - 1] : 0));
        // No space was found, so the break is placed lineChars characters past the previous break,
        // cutting the word at the length already measured.
        if (i == ((lines > 0) ? breaks[lines - 1] : 0))
          i = ((lines > 0) ? breaks[lines - 1] : 0) + lineChars;
        breaks[lines++] = i;
        lineOffsets[lines] = i;
        lineChars = lineWidth = 0;
      } else {
        lineWidth += font.charWidth(msg.charAt(i));
        lineChars++;
      }
    }
    if (textPalette == -1)
      textPalette = 0;
    // Closes the last line at the string length, so lineCount always counts at least one line.
    breaks[lines++] = n;
    lineOffsets[lines] = msg.length();
    lineCount = lines;
  }

  private static boolean containsSound(int id) {
    for (int i = 0; i < musicIds.length; i++) {
      if (id == musicIds[i])
        return true;
    }
    return false;
  }

  /**
   * True only when a sound has started and the player reports state 0.
   */
  private static boolean isPlayingSound() {
    if (currentSound < 0)
      return false;
    if (sound != null && sound
      .getState() == Sound.SOUND_PLAYING)
      return true;
    return false;
  }

  public static void playSound(int soundId) {
    playSoundEffect(soundId);
  }

  private static void playSoundEffect(int snd) {
    // Nothing plays unless audioActive or musicEnabled is set.
    if (snd == -1 || (!audioActive &&
      !musicEnabled))
      return;
    boolean isEffect = false;
    if (sfxEnabled) {
      for (int i = 0; i < effectIds.length; i++) {
        if (snd == effectIds[i]) {
          isEffect = true;
          break;
        }
      }
    }
    // Ids in effectIds skip the musicIds check; everything else also needs musicEnabled.
    if (!isEffect && (!musicEnabled ||
      !containsSound(snd)))
      return;
    // Returns without restarting the same id, and without interrupting a playing sound that has a
    // lower priority value.
    if (isPlayingSound() && (soundPriority[currentSound] < soundPriority[snd] || snd == currentSound))
      return;
    try {
      // Any failure is swallowed, and currentSound keeps its old id.
      sound.init(soundData[snd], 1);
      sound.play(1);
      currentSound = snd;
    } catch (Exception e) {}
  }

  private static void releaseSound() {
    if (sound == null)
      return;
    sound.release();
  }

  /**
   * Always resets scrollOffset, and returns false without loading anything when start is -1. Modes
   * 0, 4, 5 and 7 load a single string into textLines[0]. Other modes load rows start..last, or one
   * row when last is before start. Each row's leading digit becomes its textStyles entry, and two
   * prefix characters are dropped; rows without a digit get style 4.
   */
  public static boolean setTextRange(int layout, int tableId, int start, int last) {
    scrollOffset = 0;
    if (start == -1)
      return false;
    textLayout = layout;
    if (layout == 0 || layout == 4 || layout == 5 || layout == 7) {
      String str;
      if ((str = getString(tableId, start)).charAt(0) >= '0' && str
        .charAt(0) <= '9')
        str = str.substring(2, str.length());
      textLines[0] = str;
    } else {
      int end = last;
      if (last < start)
        end = start;
      lastRow = end - start + 1;
      for (int i = 0; i < lastRow; i++) {
        String str;
        if ((str = getString(tableId, start + i)).charAt(0) >= '0' && str
          .charAt(0) <= '9') {
          textStyles[i] = str.charAt(0) - 48;
          textLines[i] = str.substring(2, str.length());
        } else {
          textStyles[i] = 4;
          textLines[i] = str.substring(0, str.length());
        }
      }
      cursorRow = 0;
    }
    return true;
  }

  /**
   * Clears a black band 128 pixels wide and h+6 tall starting at y, then calls
   * sprites[12].drawComposite at y+h.
   */
  private static void drawHeader(int y, int h) {
    graphics.setColor(0);
    fillRect(graphics, 0, y, 128, h + 6);
    graphics.setColor(5100522);
    graphics.setColor(3306690);
    sprites[12].drawComposite(graphics, 75, 64, y + h, 0);
  }

  /**
   * Returns at once unless isFlagClear(flag). Otherwise it plays sound 10, calls setFlags(flag),
   * sets frameTicks to 12 and loads string stringOrdinal of table 1+currentLevel, dropping a
   * two-character prefix that starts with a digit.
   */
  public static void showText(int stringOrdinal, int flag) {
    if (!isFlagClear(flag))
      return;
    playSoundEffect(10);
    setFlags(flag);
    frameTicks = 12;
    String str;
    if ((str = getString(1 + currentLevel, stringOrdinal)).charAt(0) >= '0' && str
      .charAt(0) <= '9')
      str = str.substring(2, str.length());
    textLines[0] = str;
    scrollOffset = 0;
  }

  /**
   * Gives minutes and zero-padded seconds: 125 gives 2:05. For -65, the division gives -1 and the
   * remainder -5 is made positive, giving -1:05.
   */
  private static String formatTime(int seconds) {
    String str = seconds / 60 + ":";
    int s;
    if ((s = seconds % 60) < 0)
      s = -s;
    if (s < 10)
      str = str + "0";
    return str + "" + s;
  }

  public final void sizeChanged(int w, int h) {}

  private static void readOffsets() {
    // Counts the entries in the current chunk: the next chunk's start minus this one's, or
    // totalEntries for the last chunk. For example, with chunkOffsets {0,40} and totalEntries 100,
    // chunk 1 holds 60 entries, so 61 ints are read.
    int chunkEntries = (chunkIndex == chunkCount - 1) ? (totalEntries - chunkOffsets[chunkIndex]) : (chunkOffsets[chunkIndex + 1] - chunkOffsets[chunkIndex]);
    subOffsets = new int[chunkEntries + 1];
    for (int i = 0; i < subOffsets.length; i++)
      subOffsets[i] = readInt();
  }

  private static void openResource(String name) {
    streamSource = 1;
    // Reopens only for a different name; a null name or a null resourceName always forces a reread
    // of the header.
    if (resourceName == null || name == null || name
      .compareTo(resourceName) != 0) {
      closeAndCollect();
      resourceName = name;
      resourceStream = openResourceStream(name);
      // Header layout is the entry total, the chunk count, one short per chunk start, and then the
      // int offset table of chunk 0, all little-endian.
      totalEntries = (short)readShort();
      chunkOffsets = new short[chunkCount = (short)readShort()];
      for (int i = 0; i < chunkCount; i++)
        chunkOffsets[i] = (short)readShort();
      chunkIndex = 0;
      readOffsets();
    }
  }

  private static InputStream openResourceStream(String name) {
    InputStream stream = null;
    if (streamSource == 3) {
      stream = new ByteArrayInputStream(null, 0, ((
          byte[])null).length);
    } else if (streamSource == 1) {
      stream = "".getClass().getResourceAsStream(name);
    }
    return stream;
  }

  private static void closeAndCollect() {
    closeStream();
    System.gc();
  }

  private static final void closeStream() {
    if (resourceStream != null) {
      try {
        resourceStream.close();
      } catch (Exception exception) {}
      resourceStream = null;
    }
    loadedBytes = 0;
  }

  // Positions the stream at the given entry, opening the chunk file that holds it; returns its length.
  private static int seekTo(int entry) {
    int nChunk;
    // Finds the last chunk whose first entry is not above entry. With chunkOffsets {0,40}, entry
    // 55 gives chunk 1 and local index 15.
    for (nChunk = chunkCount - 1; nChunk >= 0 && chunkOffsets[nChunk] > entry; nChunk--);
    // Chunk 0 is reopened through openResource, with resourceName cleared so its header is read
    // again. Other chunks open the name plus a dot and the index, and read their own offset table.
    if (chunkIndex != nChunk) {
      chunkIndex = nChunk;
      closeAndCollect();
      if (chunkIndex == 0) {
        String str = resourceName;
        resourceName = null;
        openResource(str);
      } else {
        resourceStream = openResourceStream(resourceName + "." + chunkIndex);
        readOffsets();
      }
    } else if (resourceStream == null) {
      if (chunkIndex == 0) {
        String str = resourceName;
        resourceName = null;
        openResource(str);
      } else {
        resourceStream = openResourceStream(resourceName + "." + chunkIndex);
      }
    }
    int n = entry - chunkOffsets[chunkIndex];
    int nStart = subOffsets[n];
    int nBytes = subOffsets[n + 1] - subOffsets[n];
    // If the stream is already past the entry, it is reopened from byte 0 and the full start
    // position is skipped. Otherwise only the gap is skipped.
    if (loadedBytes != nStart) {
      if (loadedBytes > nStart) {
        closeStream();
        if (chunkIndex == 0) {
          resourceStream = openResourceStream(resourceName);
        } else {
          resourceStream = openResourceStream(resourceName + "." + chunkIndex);
        }
      } else {
        nStart -= loadedBytes;
      }
      skipBytes(nStart);
    }
    // The entry's first byte is read and discarded, so the returned length leaves it out. For
    // example, starts 300 and 310 consume the byte at 300 and return 9.
    if (nBytes > 0) {
      nBytes--;
      readByte();
    }
    return nBytes;
  }

  /**
   * Reads the rest of the entry that seekTo positioned, so entry must lie within the entries of
   * the opened resource.
   */
  private static byte[] readBytesAt(int entry) {
    byte[] pData = new byte[seekTo(entry)];
    readFully(pData, pData.length);
    return pData;
  }

  private static void skipBytes(int nBytes) {
    if (nBytes == 0)
      return;
    // Mode 3 uses stream skip; other modes read into a 256-byte scratch buffer. Skipping 600 bytes
    // that way reads 256, 256 and then 88, and readFully advances loadedBytes.
    switch (streamSource) {
      case 3:
        loadedBytes += nBytes;
        try {
          for (; nBytes > 0; nBytes -= (int)resourceStream.skip(nBytes));
        } catch (Exception exception) {}
        break;
      default:
        if (skipBuffer == null)
          skipBuffer = new byte[256];
        for (; nBytes > 256; nBytes -= 256)
          readFully(skipBuffer, 256);
        if (nBytes > 0)
          readFully(skipBuffer, nBytes);
        break;
    }
  }

  /**
   * A failed read yields 0, and loadedBytes still advances by one.
   */
  private static int readByte() {
    int nRead = 0;
    try {
      nRead = resourceStream.read();
    } catch (Exception exception) {}
    loadedBytes++;
    return nRead;
  }

  private static int readShort() {
    // Little-endian: Java evaluates left to right, so the bytes 0x34 then 0x12 give 0x1234.
    return readByte() & 0xFF | (readByte() & 0xFF) << 8;
  }

  private static int readInt() {
    return readByte() & 0xFF | (readByte() & 0xFF) << 8 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24;
  }

  private static int readFully(byte[] data, int nBytes) {
    try {
      for (int nPos = 0, nRemaining = nBytes, nReaded = 0; nRemaining > 0; nPos += nReaded, nRemaining -= nReaded) {
        nReaded = resourceStream.read(data, nPos, nRemaining);
      }
    } catch (Exception exception) {}
    // Counts nBytes as consumed even if an exception stopped the loop early.
    loadedBytes += nBytes;
    return nBytes;
  }

  private static void setRgbColor(Graphics g, int red, int green, int blue) {
    g.setColor(red << 16 | green << 8 | blue);
  }

  static final int clipX(Graphics g) {
    return g.getClipX();
  }

  static final int clipY(Graphics g) {
    return g.getClipY();
  }

  static final int clipWidth(Graphics g) {
    return g.getClipWidth();
  }

  static final int clipHeight(Graphics g) {
    return g.getClipHeight();
  }

  private static void setClipRect(Graphics g, int x, int y, int w, int h) {
    g.setClip(x, y, w, h);
  }

  static final boolean isGraphicsNotNull(Graphics g) {
    if (g == null)
      return false;
    return true;
  }

  static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
    g.drawLine(x1, y1, x2, y2);
  }

  static final void fillRect(Graphics g, int x, int y, int width, int height) {
    g.fillRect(x, y, width, height);
  }

  static final void drawRect(Graphics g, int x, int y, int width, int height) {
    g.drawRect(x, y, width, height);
  }

  static final void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
    g.fillArc(x, y, width, height, startAngle, arcAngle);
  }

  static final void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
    g.drawArc(x, y, width, height, startAngle, arcAngle);
  }

  /**
   * Strokes the three edges and then fills the same triangle.
   */
  static final void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
    drawLine(g, x1, y1, x2, y2);
    drawLine(g, x1, y1, x3, y3);
    drawLine(g, x3, y3, x2, y2);
    g.fillTriangle(x1, y1, x2, y2, x3, y3);
  }

  static final Image createRgbImage(int[] rgb, int width, int height, boolean processAlpha) {
    return Image.createRGBImage(rgb, width, height, processAlpha);
  }

  static final void drawRgbTransformed(Graphics g, int[] rgb, int scanLength, int x, int y, int width, int height, boolean processAlpha, int transform) {
    if (transform != 0) {
      int savedWidth = 0;
      // Bit 2 (value 4) of the transform swaps the dimensions
      if ((transform & 0x4) != 0) {
        savedWidth = width;
        width = height;
        height = scanLength;
        scanLength = width;
      }
      rgb = Sprite.transform(rgb, width, height, transform);
      if ((transform & 0x4) != 0) {
        height = savedWidth;
      }
    }
    // The translation is removed and added into x and y, so the pixels land where a translated
    // call would put them; it is restored afterwards.
    int tx = g.getTranslateX();
    int ty = g.getTranslateY();
    g.translate(-tx, -ty);
    g.drawRGB(rgb, 0, scanLength, x + tx, y + ty, width, height, processAlpha);
    g.translate(tx, ty);
  }

  private static boolean openUrl(String url) {
    try {
      // Any exception from platformRequest is reported as false.
      return midlet.platformRequest(url);
    } catch (Exception exception) {
      return false;
    }
  }

  public static final Image createImageFromBytes(byte[] arr, int len) {
    return Image.createImage(arr, 0, len);
  }

  /**
   * Returns the index after the written byte, so calls can be chained.
   */
  private static int writeByte(byte[] array, int offset, byte b) {
    array[offset++] = b;
    return offset;
  }

  // Reads a typed array: the high nibble gives the stored element size, the low three bits the
  // array kind, and bit 3 selects a 16-bit element count.
  private static Object readObjectData(InputStream s) {
    Object val = null;
    try {
      int type = readUnsignedByte(s);
      // t 0 stores signed bytes, t 1 stores signed little-endian shorts, and other values store
      // 4-byte ints. For example, type 0x12 with a one-byte count builds an int[] from shorts.
      int t = type >> 4;
      int kind = type & 0x7;
      int count = (type & 0x8) != 0 ?
        readUnsignedShort(s) :
        readUnsignedByte(s);
      switch (kind) {
        case 0:
          val = new byte[count];
          for (int i = 0; i < count; ) {
            ((byte[])val)[i] = (byte)readUnsignedByte(s);
            i++;
          }
          break;
        case 1:
          val = new short[count];
          if (t == 0) {
            for (int i = 0; i < count; ) {
              ((short[])val)[i] = (byte)readUnsignedByte(s);
              i++;
            }
            break;
          }
          for (int i = 0; i < count; ) {
            ((short[])val)[i] = (short)readUnsignedShort(s);
            i++;
          }
          break;
        case 2:
          val = new int[count];
          if (t == 0) {
            for (int i = 0; i < count; ) {
              ((int[])val)[i] = (byte)readUnsignedByte(s);
              i++;
            }
            break;
          }
          if (t == 1) {
            for (int i = 0; i < count; ) {
              ((int[])val)[i] = (short)readUnsignedShort(s);
              i++;
            }
            break;
          }
          for (int i = 0; i < count; ) {
            ((int[])val)[i] = readUnsignedByte(s) & 0xFF | (readUnsignedByte(s) & 0xFF) << 8 | (readUnsignedByte(s) & 0xFF) << 16 | (readUnsignedByte(s) & 0xFF) << 24;
            i++;
          }
          break;
        // Kinds 3 to 7 build nested arrays, with base type from the low two bits. They are
        // two-dimensional when t is 2 and three-dimensional otherwise, and each element is read
        // recursively.
        default:
          switch (kind & 0x3) {
            case 0:
              val = (t == 2) ? (Object)new byte[count][] : (Object)new byte[count][][];
              break;
            case 1:
              val = (t == 2) ? (Object)new short[count][] : (Object)new short[count][][];
              break;
            default:
              val = (t == 2) ? (Object)new int[count][] : (Object)new int[count][][];
              break;
          }
          for (int i = 0; i < count; i++)
            ((Object[])val)[i] = readObjectData(s);
          break;
      }
    } catch (Exception e) {}
    return val;
  }

  private static int readUnsignedByte(InputStream s) throws IOException {
    int read;
    // Counts only real bytes, so end of stream (-1) does not advance bytesRead.
    if ((read = s.read()) >= 0)
      bytesRead++;
    return read;
  }

  private static int readUnsignedShort(InputStream s) throws IOException {
    return readUnsignedByte(s) & 0xFF | (readUnsignedByte(s) & 0xFF) << 8;
  }

  /**
   * Refills all 256 entries, one 16 by 16 tile, only when the colour changes or the table is
   * missing.
   */
  public static void fillRgbTable(int color) {
    if (color != rgbTableColor || rgbTable == null) {
      rgbTableColor = color;
      if (rgbTable == null) {
        rgbTable = new int[256];
      }
      int i;
      for (i = 256; i > 0;)
        rgbTable[--i] = color;
    }
  }

  public static void fillRgbRect(Graphics g, int x, int y, int w, int h) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    // Intersects the rectangle with the clip. With clip 0,0,128,128, a rectangle at x -10 and
    // width 30 gives startX 0 and width 20.
    int startX = (x > clipX) ? x : clipX;
    int startY = (y > clipY) ? y : clipY;
    int width = ((x + w < clipX + clipW) ? (x + w) : (clipX + clipW)) - startX;
    int height = ((y + h < clipY + clipH) ? (y + h) : (clipY + clipH)) - startY;
    if (width <= 0 || height <= 0)
      return;
    setClipRect(g, startX, startY, width, height);
    // Areas under 256 pixels fit the table in one drawRGB, with scan length equal to width. Larger
    // areas are tiled 16 by 16, and the temporary clip trims the edge tiles before the original
    // clip is restored.
    if (width * height < 256) {
      drawRgbTransformed(g, rgbTable, width, startX, startY, width, height, true, 0);
    } else {
      int endX = startX + width;
      int endY = startY + height;
      for (int tx = startX; tx < endX; tx += 16) {
        for (int ty = startY; ty < endY; ty += 16)
          drawRgbTransformed(g, rgbTable, 16, tx, ty, 16, 16, true, 0);
      }
    }
    setClipRect(g, clipX, clipY, clipW, clipH);
  }

  public static void drawGradientRect(Graphics g, int x, int y, int w, int h, int startColor, int endColor, int direction) {
    int r0 = startColor >> 16 & 0xFF;
    int g0 = startColor >> 8 & 0xFF;
    int b0 = startColor & 0xFF;
    int r1 = endColor >> 16 & 0xFF;
    int g1 = endColor >> 8 & 0xFF;
    int b1 = endColor & 0xFF;
    int dr = r1 - r0;
    int dg = g1 - g0;
    int db = b1 - b0;
    int xw = x + w - 1;
    int yh = y + h - 1;
    // Channels are held in 16.16 fixed point. With width 5 and red running from 0 to 255, the step
    // is 63.75, giving columns 0, 63, 127, 191 and 255.
    int r_16 = r0 << 16;
    int g_16 = g0 << 16;
    int b_16 = b0 << 16;
    // Direction 4 draws columns from the right edge leftwards, 8 from the left, 16 rows from the
    // bottom up, and 32 from the top. Any other value draws nothing.
    if (direction == 4) {
      int span = xw - x;
      int drStep = (dr << 16) / span;
      int dgStep = (dg << 16) / span;
      int dbStep = (db << 16) / span;
      for (int i = xw; i >= x; i--, r_16 += drStep, g_16 += dgStep, b_16 += dbStep) {
        setRgbColor(g, r_16 >> 16, g_16 >> 16, b_16 >> 16);
        drawLine(g, i, y, i, yh);
      }
    } else if (direction == 8) {
      int span = xw - x;
      int drStep = (dr << 16) / span;
      int dgStep = (dg << 16) / span;
      int dbStep = (db << 16) / span;
      for (int i = x; i <= xw; i++, r_16 += drStep, g_16 += dgStep, b_16 += dbStep) {
        setRgbColor(g, r_16 >> 16, g_16 >> 16, b_16 >> 16);
        drawLine(g, i, y, i, yh);
      }
    } else if (direction == 16) {
      int span = yh - y;
      int drStep = (dr << 16) / span;
      int dgStep = (dg << 16) / span;
      int dbStep = (db << 16) / span;
      for (int i = yh; i >= y; i--, r_16 += drStep, g_16 += dgStep, b_16 += dbStep) {
        setRgbColor(g, r_16 >> 16, g_16 >> 16, b_16 >> 16);
        drawLine(g, x, i, xw, i);
      }
    } else if (direction == 32) {
      int span = yh - y;
      int drStep = (dr << 16) / span;
      int dgStep = (dg << 16) / span;
      int dbStep = (db << 16) / span;
      for (int i = y; i <= yh; i++, r_16 += drStep, g_16 += dgStep, b_16 += dbStep) {
        setRgbColor(g, r_16 >> 16, g_16 >> 16, b_16 >> 16);
        drawLine(g, x, i, xw, i);
      }
    }
  }

  public final void addCommand(Command cmd) {
    super.addCommand(cmd);
  }

  /**
   * Touch input is ignored; the three pointer handlers have empty bodies.
   */
  protected final void pointerReleased(int x, int y) {}

  protected final void pointerPressed(int x, int y) {}

  protected final void pointerDragged(int x, int y) {}
}
