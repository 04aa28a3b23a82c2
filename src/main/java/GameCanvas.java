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
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Almost everything lives in static fields, so other code reads game state through the class
 * itself rather than through an instance; the constructor stores itself in instance, so building a
 * second canvas replaces that reference while all static state is shared.
 */
final class GameCanvas extends FullCanvas implements Listener, Runnable {
   private static Sprite titleSprite;
   private static Sprite fontSprite;
   private static Sprite iconSprite;
   public static Sprite[] sprites;
   private static Graphics graphics;
   private long startTime;
   private static int frameDelay;
   /**
    * Current state number; the constructor sets it to 0, and showNotify tests it both to choose a
    * resume mode and to decide on a full repaint.
    */
   public static int state;
   /**
    * Starts at -1 from the constructor; hideNotify keeps a playing sound when this is 25.
    */
   private static int nextState;
   public static int stateTicks;
   /**
    * Overwritten with the current millisecond clock on every showNotify, just before onResume is
    * called.
    */
   private static long resumeTime;
   public static long stateStartTime;
   public static boolean running;
   public static int viewX;
   public static int viewY;
   public static int viewWidth;
   public static int viewHeight;
   private static int scrollX;
   private static int scrollY;
   public static int cameraX;
   public static int cameraY;
   public static int targetX;
   public static int targetY;
   private static int shakeX;
   private static int shakeY;
   private static boolean shaking;
   public static int[] counters;
   private static int level;
   public static int lives;
   public static int maxLives;
   public static Actor player;
   public static Actor focusActor;
   private static int[] eventQueue;
   /**
    * Starts at -1, one before the first of the 500 slots in eventQueue.
    */
   private static int eventIndex;
   private static boolean dialogOpen;
   private static Sprite dialogSprite;
   /**
    * Set by showNotify on every return to screen: true unless the state is 41.
    */
   private static boolean fullRepaint;
   private static int[] lastKeys;
   private static long lastKeyTime;
   private static Sprite cursorSprite;
   private static boolean cursorVisible;
   static int[] difficultyFlags;
   public static int score;
   private static int[] highScores;
   public static boolean soundEnabled;
   private static boolean vibraEnabled;
   static int selectedItem;
   private static int messageTimer;
   private static String message;
   public static int[][] tileMap;
   public static int tileCount;
   private static int animFrame;
   private static byte animDirection;
   public static int[] stats;
   private static int[] iconFrames;
   private static int[][] weaponFrames;
   private static int[][] enemyProfiles;
   private static final int[] bonusPoints;
   public static boolean gameOver;
   public static long levelTime;
   public static long pauseTime;
   private static boolean timerRunning;
   private static int comboCount;
   private static int comboTimer;
   private static int[] stageTypes;
   private static Actor[] companions;
   public static int stage;
   private static int stageProgress;
   public static int menuIndex;
   private static int[][] menuItems;
   private static int[][] menuItemsShort;
   private static int menuId;
   private static boolean menuChanged;
   private static boolean menuLocked;
   public static boolean confirmPending;
   private static int menuScrollStep;
   private static int menuScroll;
   public static int pointerX;
   public static int pointerY;
   private static Actor selectedActor;
   private static Actor hoverActor;
   public static byte centerX;
   public static byte centerY;
   private static byte defaultCenterX;
   private static byte defaultCenterY;
   public static boolean inputEnabled;
   public static int textTimer;
   public static String text;
   public static int textLine;
   public static boolean resumedFromPause;
   public static int bonus;
   private static int bonusTimer;
   public static int mapWidth;
   public static int mapHeight;
   private static byte[] tilePattern;
   private static byte[] tileFlags;
   private static Image bufferImage;
   private static Graphics bufferGraphics;
   private static boolean bufferDirty;
   private static int bufferX;
   private static int bufferY;
   private static int bufferWidth;
   private static int bufferHeight;
   private static boolean redrawBuffer;
   public static Actor bossActor;
   public static Actor exitActor;
   public static Actor keyActor;
   public static Actor doorActor;
   public static Actor cameraActor;
   /**
    * The other actor pools are sized from this value, but actors itself is created with the
    * literal 300, so both must change together to keep the arrays the same length.
    */
   public static int maxActors;
   public static Actor[] actors;
   public static int actorCount;
   public static Actor[] visibleActors;
   public static int visibleCount;
   private static int[] actorOrder;
   private static int pendingCount;
   private static int maxPending;
   private static Actor[] pendingActors;
   private static int pendingIndex;
   public static byte[] actorData;
   public static byte[] actorFlags;
   private static short[] resourceOffsets;
   private static byte[] resourceData;
   private static String[] resourcePaths;
   private static int[] resourceIds;
   private static int readPosition;
   private static int readLength;
   private static int readBits;
   private static int readValue;
   private static byte[] levelData;
   private static byte[] levelObjects;
   private static byte[] levelTriggers;
   private static byte[] levelPaths;
   private static byte[] levelExtra;
   private static int levelIndex;
   private static int levelSize;
   private static int levelOffset;
   public static int currentLevel;
   private static final String[] dataFiles;
   private static int[] fileSizes;
   private static String[][] texts;
   private static byte[][] textFlags;
   private static short[][] textOffsets;
   private static int linesPerPage;
   private static int menuOffset;
   private static int visibleLines;
   private static boolean textLoaded;
   private static byte[][][] animations;
   private static short[] frameOffsets;
   private static short[] frameLengths;
   private static int[][] frameRects;
   private static boolean animLoaded;
   private static boolean animLooping;
   private static boolean animPaused;
   private static int[] partIds;
   private static int[] partOffsets;
   private static int[] digitFrames;
   public static Actor activeActor;
   static byte[] ioBuffer;
   private static int ioOffset;
   private static int ioLength;
   private static int saveSlot;
   private static int saveSize;
   private static int saveVersion;
   static int recordId;
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   private static boolean hidden;
   public static boolean softKeyLeft;
   public static boolean softKeyRight;
   private static int[] sectionStarts;
   private static int sectionIndex;
   private static int sectionCount;
   private static String title;
   private static int titleId;
   private static int titleSpacing;
   private static int titleX;
   private static int titleY;
   private static Image overlayImage;
   private static Graphics overlayGraphics;
   private static boolean overlayVisible;
   private static int[] particles;
   private static int particleCount;
   private static int[] keyActions;
   private static int[] directionActions;
   private static boolean vibrating;
   private static boolean musicOn;
   private static boolean effectsOn;
   private static final byte[] soundTypes;
   private static byte[] soundLoops;
   private static Sound sound;
   private static byte[][] soundData;
   private static int currentSound;
   private static Actor soundSource;
   private static boolean soundAvailable;
   private static boolean soundPending;
   public static int volume;
   private static int vibraTime;
   private static int vibraStrength;
   private static String[] labels;
   private static int[] labelWidths;
   public static int labelCount;
   private static int labelIndex;
   private static int labelOffset;
   private static Graphics screenGraphics = null;
   private static Display display;
   private static MIDlet midlet;
   private static GameCanvas instance;
   private static Hashtable keyCodeMap;
   private static Hashtable gameActionMap;
   private static Random random;
   private static String resourceName;
   private static InputStream input;
   private static int inputPosition;
   private static int inputLength;
   private static short chunkId;
   private static int[] chunkOffsets;
   private static short chunkCount;
   private static short[] chunkSizes;
   private static int chunkIndex;
   private static byte[] chunkData;
   private static int loadedChunks = 0;
   private static int chunkSize;
   private static int[] chunkTable;

   static {
      frameDelay = 83;
      counters = new int[4];
      level = 1;
      lives = 2;
      maxLives = 4;
      eventQueue = new int[500];
      eventIndex = -1;
      lastKeys = new int[3];
      lastKeyTime = 0L;
      cursorVisible = false;
      difficultyFlags = new int[]{0, 0, 0, 1, 1, 1, 1, 1, 1};
      // Local table, never stored in a field, so it is discarded when the initializer finishes.
      int[] indexTable = {0, 3, 4, 5, 6, 8, 9, 14, -1, -1, -1, -1, 21, 22, 23, 26, 27, 28, 35, 37, 38, 43, -1, -1, 55, 57, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1};
      highScores = new int[3];
      vibraEnabled = false;
      selectedItem = -1;
      messageTimer = 0;
      message = null;
      animFrame = 0;
      animDirection = 0;
      stats = new int[6];
      iconFrames = new int[]{91, 92, 93};
      weaponFrames = new int[][]{{94, 96, 100}, {94, 96, 98}, {94, 96, 100}, {94, 96, 98}, {94, 96, 100}, {94, 96, 98}};
      enemyProfiles = new int[][]{{16, 120, 5}, {23, 110, 5}, {17, 300, 6}, {24, 300, 5}, {19, 300, 6}, {6, 120, 13}};
      bonusPoints = new int[]{200, 300, 500};
      int[] pointsLow = {50, 100, 150};
      int[] pointsHigh = {150, 200, 300};
      int[] pointsMid = {100, 150, 200};
      int[] pointsLowAlt = {50, 100, 150};
      pauseTime = -1L;
      timerRunning = false;
      comboCount = 0;
      comboTimer = 0;
      int[] flagTable = {1, 1, 1, 0, 0, 0, 0};
      stageTypes = new int[]{0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
      companions = new Actor[4];
      stage = 1;
      stageProgress = 0;
      // Eleven menu rows, each a list of item ids; menuItemsShort holds the same rows with
      // trailing items dropped, and its rows 6 and 7 are empty, so code choosing the short list
      // for those menus gets zero items.
      menuItems = new int[][]{{66, 90, 4, 5, 28}, {109, 10, 11, 61, 60, 110, 102, 5, 0, 7}, {9}, {2, 90, 4, 5, 28},
            {29, 30, 31}, {14, 15}, {66, 90, 4, 5, 28, 63}, {2, 90, 4, 5, 28, 63}, {61, 60, 62, 6}, {1, 3, 102},
            {111, 112, 113, 114}};
      menuItemsShort = new int[][]{{66, 90, 4, 5}, {109, 10, 11, 61, 60, 110, 102, 5, 0, 7}, {9}, {2, 90, 4, 5}, {29, 30, 31},
            {14, 15}, new int[0], new int[0], {61, 60, 62, 6}, {1, 3, 102}, {111, 112, 113, 114}};
      menuId = -1;
      menuChanged = false;
      menuLocked = false;
      confirmPending = false;
      menuScrollStep = 1;
      menuScroll = 0;
      // The current centre starts equal to the default pair below, which keeps the starting values
      // available after centerX and centerY change.
      centerX = 60;
      centerY = 44;
      defaultCenterX = 60;
      defaultCenterY = 44;
      tilePattern = new byte[]{0, 2, 1, 2, 0, 2, 0, 2, 1, 2, 1, 2};
      tileFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      redrawBuffer = true;
      maxActors = 300;
      actors = new Actor[300];
      visibleActors = new Actor[maxActors];
      actorOrder = new int[maxActors];
      pendingCount = 0;
      maxPending = 10;
      // Sized with the literal 10, matching maxPending; the two must agree or indexing up to
      // maxPending would overrun the array.
      pendingActors = new Actor[10];
      // Fourteen bytes per actor slot, so 300 slots give 4200 bytes; actorFlags holds one byte per
      // slot.
      actorData = new byte[maxActors * 14];
      actorFlags = new byte[maxActors];
      // The same six paths are also stored in dataFiles below, so editing one list does not update
      // the other.
      resourcePaths = new String[]{"/7", "/8", "/9", "/10", "/11", "/12"};
      resourceIds = new int[25];
      dataFiles = new String[]{"/7", "/8", "/9", "/10", "/11", "/12"};
      // Seven text groups; textFlags and textOffsets use the same outer index, so all three must
      // keep seven entries.
      texts = new String[7][];
      textFlags = new byte[7][];
      textOffsets = new short[7][];
      linesPerPage = 4;
      menuOffset = 0;
      visibleLines = 4;
      textLoaded = false;
      partOffsets = new int[]{6, 2, 2, 0, 2, 2, 4, 4};
      digitFrames = new int[]{39, 42, 45, 48, 51, 54, 57, 60, 63, 66};
      ioBuffer = new byte[512];
      int[] sizeFactors = {2, 1, 1, 32};
      int[] sizeLimits = {1024, 2, 2, 1024};
      hidden = false;
      softKeyLeft = false;
      softKeyRight = false;
      sectionStarts = new int[]{0, 6, 8, 13};
      titleId = -1;
      titleSpacing = 2;
      particles = new int[400];
      keyActions = new int[]{0, 5, 9, 10, 11, 6, 7, 8, 12};
      directionActions = new int[]{0, 1, 2, 3, 4};
      vibrating = false;
      musicOn = true;
      effectsOn = true;
      soundTypes = new byte[]{1, 1, 1, 1, 1, 4, 3, 3, 2, 2, 2, 2, 2};
      soundLoops = new byte[]{1, 2, 1, 2, 1};
      currentSound = -1;
      soundAvailable = true;
      soundPending = false;
      labels = new String[15];
      labelWidths = new int[15];
      labelIndex = 0;
   }

   /**
    * Both arguments are declared as Object and cast here, so passing anything other than a MIDlet
    * and a Display throws ClassCastException before any key table is built.
    */
   GameCanvas(Object midletObject, Object displayObject) {
      instance = this;
      midlet = (MIDlet)midletObject;
      display = (Display)displayObject;
      GameCanvas canvas = this;
      // With a null display the canvas is only constructed and not shown; setCurrent is skipped
      // but every other step still runs.
      if(display != null) {
         display.setCurrent(canvas);
      }

      // key codes of the number, star, hash and soft keys mapped to game keys
      gameActionMap = new Hashtable();
      (keyCodeMap = new Hashtable()).put(new Integer(48), new Integer(6));
      // Hashtable matches keys with equals, so lookups must use Integer key codes as well; a code
      // found in neither table yields null.
      keyCodeMap.put(new Integer(49), new Integer(7));
      keyCodeMap.put(new Integer(50), new Integer(1));
      keyCodeMap.put(new Integer(51), new Integer(9));
      keyCodeMap.put(new Integer(52), new Integer(3));
      keyCodeMap.put(new Integer(53), new Integer(5));
      keyCodeMap.put(new Integer(54), new Integer(4));
      keyCodeMap.put(new Integer(55), new Integer(13));
      keyCodeMap.put(new Integer(56), new Integer(2));
      keyCodeMap.put(new Integer(57), new Integer(15));
      keyCodeMap.put(new Integer(35), new Integer(17));
      keyCodeMap.put(new Integer(42), new Integer(16));
      keyCodeMap.put(new Integer(-6), new Integer(18));
      keyCodeMap.put(new Integer(-7), new Integer(19));
      keyCodeMap.put(new Integer(-8), new Integer(24));
      // direction and select key codes
      gameActionMap.put(new Integer(-5), new Integer(5));
      gameActionMap.put(new Integer(-1), new Integer(1));
      gameActionMap.put(new Integer(-2), new Integer(2));
      gameActionMap.put(new Integer(-3), new Integer(3));
      gameActionMap.put(new Integer(-4), new Integer(4));
      System.currentTimeMillis();

      // The Random is static and survives across canvases: a first construction creates it, and
      // later ones only reseed the existing object with the current time.
      long seed = System.currentTimeMillis();
      if(random == null) {
         random = new Random(seed);
      } else {
         random.setSeed(seed);
      }

      // The state machine starts at state 0 with no pending state and a zero tick count; startTime
      // is the only per-instance field and is taken last.
      state = 0;
      nextState = -1;
      stateTicks = 0;
      this.startTime = System.currentTimeMillis();
   }

   /**
    * Runs when the canvas leaves the screen.
    */
   public final void hideNotify() {
      // The index and Sound checks come first, so isSoundPlaying is only reached when a sound was
      // started and a Sound object exists.
      if(currentSound >= 0 && sound != null && isSoundPlaying()) {
         int soundIndex = currentSound;
         // A playing sound is kept only while the state is 2 or the pending state is 25; in every
         // other case it is released, for example state 5 with no pending state.
         if(state != 2 && nextState != 25) {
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
      // switch to mode 14 with the first menu item selected and resumedFromPause set.
      if(state != 1 && state != 9 && state != 15 && state != 26 && state != 32 && (state == 8 || state == 17 || state == 21)) {
         menuIndex = 0;
         setMode(14);
         resumedFromPause = true;
      }

      // Reads state after the setMode call above. State 12 selects item 0 and state 14 item 1, for
      // example state 14 gives 1.
      if(state == 14 || state == 12) {
         menuIndex = state == 12?0:1;
         String urlSupport = midlet.getAppProperty("URL-SUPPORT");
         // If the application property is missing or equals "0", the selection falls back to item
         // 0; so state 14 with the property "1" keeps 1, and with it absent drops to 0.
         if(urlSupport == null || urlSupport.equals("0")) {
            menuIndex = 0;
         }

         // Both states also reset the menu offset to the top.
         menuOffset = 0;
      }

      // Applies only while a dialog is open and the menu id is 7, 11, 0 or 62.
      if((menuId == 7 || menuId == 11 || menuId == 0 || menuId == 62) && dialogOpen) {
         menuIndex = 1;
      }

      // Checked after the rules above, so state 34 or 11, or menu 7, always leaves item 1
      // selected, even when the URL-SUPPORT check chose 0.
      if(state == 34 || state == 11 || menuId == 7) {
         menuIndex = 1;
      }

      // The resume time is stamped and hidden cleared before onResume runs.
      resumeTime = System.currentTimeMillis();
      hidden = false;
      onResume();
      // State 41 is the only case that skips the full repaint; any other state repaints everything
      // on the next paint.
      if(state != 41) {
         fullRepaint = true;
      } else {
         fullRepaint = false;
      }

   }
}
