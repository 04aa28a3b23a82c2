/*
 * Drives the game's menus and level loading, keeping the whole game state in static fields. Menu
 * key presses go to processinput, which picks an action from the item code at
 * menuItems[menu][menuIndex], changes mode through setMode and writes progress into the saveGame
 * byte array. A level is built by calling loadStep with rising step numbers: each call does one
 * slice of work and returns false, and only a step above 39 returns true. Later steps depend on
 * earlier ones, since step 3 loads the maps, step 8 loads actorData for steps 9 and 39, and step 9
 * picks the sprite banks that steps 10 to 35 load. Actors sit in an array whose freed indices are
 * reused, and each persistent actor has a 14-byte snapshot in actorStates so loadLevel can rebuild
 * a level as it was left. Map tiles are drawn into a 140x120 off-screen image that is then copied
 * to the screen.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field and method is static, so the class works as one shared game instance and its methods
 * read and write these fields directly.
 */
final class GameCanvas extends FullCanvas implements Listener, Runnable {
    private static Sprite foregroundTiles;
    private static Sprite backgroundTiles;
    public static Sprite[] sprites;
    private static Graphics screenGraphics;
    /**
     * Menu handling sets this to 11 after confirming dialog 7 or after opening the support URL,
     * for code outside these methods to act on.
     */
    public static int nextState;
    /**
     * Reset to 0 when a confirmation dialog is cancelled and after each music or sound toggle.
     */
    public static int menuCounter;
    public static long lastTick;
    public static boolean running;
    public static int keyStates;
    public static int previousKeys;
    public static int frameCounter;
    public static int animationTick;
    public static int[] offsets;
    public static int cameraX;
    public static int cameraY;
    public static Actor targetActor;
    /**
     * Set to -1 after every map load in step 3.
     */
    private static int lastMapIndex;
    /**
     * While true, processinput checks only the cancel and confirm key masks, and dialogType
     * decides what confirming does.
     */
    private static boolean confirmDialog;
    private static boolean menuLeft;
    /**
     * Indexed by currentLevel; type 5 marks a level with no background layer, so loading and
     * drawing skip the background map and tiles.
     */
    static int[] levelTypes;
    public static int currentLevel;
    /**
     * One entry per world (three worlds); item 3 fills each from the low nibble of saveGame[19 +
     * world] plus one, and a nonzero entry lets world selection open the level list.
     */
    private static int[] worldProgress;
    public static boolean gameStarted;
    private static boolean levelEnding;
    static int loadingStep;
    /**
     * Replaced with ten empty rows at the start of every loadLevel.
     */
    public static int[][] eventLists;
    public static int eventCount;
    private static int score;
    private static byte lives;
    public static int[] counters;
    public static boolean paused;
    public static long lastFrameTime;
    public static int selectedWorld;
    private static int menuPage;
    public static int menuIndex;
    /**
     * One row per menu id, each entry an item code that processinput switches on when the
     * selection mask is pressed.
     */
    private static int[][] menuItems;
    /**
     * Tells the open confirmation dialog's kind; processinput reads 7 directly, and the other
     * values (0, 10, 62) are only recorded.
     */
    private static int dialogType;
    /**
     * Set by item 3 so that the next world choice goes to the level list; cleared by any cancel
     * key outside a dialog.
     */
    private static boolean levelSelectActive;
    private static boolean challengeMode;
    public static boolean challengeModeActive;
    /**
     * Captured with savedMenuScroll on every selection press, so cancelling a confirmation dialog
     * puts the cursor back where it was.
     */
    private static int savedMenuIndex;
    private static int savedMenuScroll;
    public static int menuResult;
    private static Actor playerSprite;
    private static Actor companionSprite;
    /**
     * Set to 60 or 100 by initPlayers; restoreHealth caps current health at this value.
     */
    public static byte maxHealth;
    public static byte maxEnergy;
    /**
     * Default start position is 60, 44; item 2 reads saved words at offsets 47 and 49 and keeps
     * the default when the stored value is 0.
     */
    private static byte startX;
    private static byte startY;
    public static int bonusTimer;
    public static String messageText;
    public static boolean repaintNeeded;
    private static int startFlags;
    public static int itemCount;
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
    private static boolean mapDirty;
    private static boolean bufferEnabled;
    public static Actor player;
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
     * Stack of indices freed by removeActor; addActor pops the most recently freed one first.
     */
    private static int[] freeSlots;
    private static int freeSlotCount;
    /**
     * Fourteen bytes per persistent actor: state, subState, posX word, posY word, timer dword and
     * flags dword; a first byte of -99 makes a restore skip that actor.
     */
    public static byte[] actorStates;
    /**
     * Indexed by persistent slot; loadLevel clears it to 0 for a fresh level and removeActor sets
     * an entry to -99.
     */
    public static byte[] actorFlags;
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
    private static int menuScroll;
    /**
     * Indexed [animation][box]: a copy of that box's script bytes with the two-byte offset of its
     * frame data appended at the end.
     */
    private static byte[][][] animScripts;
    private static short[] animIds;
    private static short[] animStates;
    private static int[][] animOffsets;
    /**
     * Byte layout used here: 6 and 8 single bytes, score dword at 10, lives at 14, progress dword
     * at 15, one byte per world at 19 to 21 (high nibble saved level, low nibble progress), 22,
     * start words at 47, 49 and 51, and three words at 55, 67 and 79.
     */
    static byte[] saveGame;
    private static int progressFlags;
    /**
     * Maps a world to its first level index, so the level list's cursor plus this offset gives
     * currentLevel.
     */
    private static int[] worldLevelOffsets;
    private static int worldIndex;
    /**
     * Cleared together with currentSoundId whenever both music and sound end up disabled.
     */
    private static boolean audioActive;
    private static boolean musicEnabled;
    private static boolean soundEnabled;
    private static int currentSoundId;
    /**
     * Reset to -1 at the start of each level load in step 8.
     */
    public static int activeAnimation;
    private static MIDlet midlet;

    /**
     * Outside a dialog, the cancel mask backs out of the current menu, or asks to exit from menus
     * 0 and 3. The selection mask runs the item under the cursor, except in the level list (2) and
     * the world list (4), which use the cursor position itself.
     */
    private static void processinput(int menu) {
        // Any keys other than the cancel and confirm masks are ignored while a dialog is open.
        if (confirmDialog) {
            if (isKeyHeld(131072)) {
                confirmDialog = false;

                menuCounter = 0;
                menuIndex = savedMenuIndex;
                menuScroll = savedMenuScroll;

                playSound(11);

                return;
            }
            if (isKeyHeld(262144)) {
                confirmDialog = false;

                // Confirming dialog 7 ends with nextState 11 whatever item is under the cursor.
                if (dialogType == 7) {
                    nextState = 11;
                    playSound(10);

                    return;
                }

                // Other confirmations act on the item at menuIndex, which opening the dialog set
                // to 1: item 11 reloads the level via updatelevel(false), and item 0 releases
                // resources and returns to mode 2.
                if (menuItems[menu][menuIndex] == 11) {
                    playSound(10);
                    updatelevel(false);
                    return;
                }
                if (menuItems[menu][menuIndex] == 0) {
                    releaseResources();
                    setMode(2);

                    return;
                }
            }
        } else if (isKeyHeld(131072)) {
            levelSelectActive = false;

            // Menus 0 and 3 have no parent, so cancel opens the exit confirmation instead of
            // changing mode.
            if (!(menu == 0 || menu == 3)) {
                if (menu == 2) {
                    setMode(2);
                    menuIndex = 0;
                    menuPage = 9;

                } else if (menu == 4) {
                    setMode(2);
                    menuIndex = 0;
                    menuPage = 9;

                } else if (menu == 9) {
                    setMode(2);

                } else if (menu == 1) {
                    // Music is stopped only if it is enabled and the current sound id is loaded,
                    // before the back sound plays.
                    if ((musicEnabled) && (containsSound(currentSoundId))) {
                        stopsound();
                    }
                    playSound(11);
                    advance();

                    setMode(8);
                    repaintNeeded = true;
                } else if (menu == 8) {
                    setMode(2);

                }
            } else {
                confirmDialog = true;
                menuIndex = 1;

                dialogType = 7;
                playSound(10);
            }
            // Menus 0, 3, 6 and 7 get no generic back sound here.
            if ((menu != 0) && (menu != 3) && (menu != 6) && (menu != 7)) {
                playSound(11);
            }
        } else if (isKeyHeld(327712)) {
            // Saved before acting so a dialog opened by this press can restore the cursor on
            // cancel.
            savedMenuIndex = menuIndex;
            savedMenuScroll = menuScroll;
            if (menu == 2) {
                System.gc();
                // Example: if worldLevelOffsets[worldIndex] is 7 and the cursor is on the third
                // entry (index 2), currentLevel becomes 9.
                currentLevel = (menuIndex + worldLevelOffsets[worldIndex]);
                writeWord(saveGame, 22, (short) 0);
                menuIndex = 0;
                playSound(10);
                setMode(9);
                return;
            }
            if (menu == 4) {
                selectedWorld = menuIndex;
                writeByte(saveGame, 22, (byte) selectedWorld);
                writeWord(saveGame, 22, (short) 0);
                // In level-select mode, a world with progress opens the level list (page 2);
                // otherwise the world starts at level 0 from the default position.
                if ((levelSelectActive) && (worldProgress[selectedWorld] != 0)) {
                    levelSelectActive = false;
                    menuIndex = 0;
                    menuPage = 2;
                    return;
                }

                levelSelectActive = false;

                currentLevel = 0;
                startX = 60;
                startY = 44;
                startFlags = 0;
                setMode(9);
                menuIndex = 1;
                menuPage = 1;
                return;
            }

            // Items 60, 61 and 10 play their own sounds below, so the generic click is skipped for
            // them.
            if ((menuItems[menu][menuIndex] != 61) && (menuItems[menu][menuIndex] != 60) && (menuItems[menu][menuIndex] != 10)) {
                playSound(10);
            }

            switch (menuItems[menu][menuIndex]) {
                case 10:
                    advance();

                    if ((musicEnabled) && (containsSound(currentSoundId))) {
                        stopsound();
                    }
                    playSound(11);
                    setMode(8);

                    menuIndex = 0;
                    dialogType = 10;

                    repaintNeeded = true;
                    break;
                // Only opens dialog 0; the confirm path above then acts on the item under the
                // cursor.
                case 0:
                    confirmDialog = true;
                    menuIndex = 1;

                    dialogType = 0;
                    break;
                case 66:
                    challengeMode = true;
                    challengeModeActive = true;
                    currentLevel = 0;
                    startX = 60;
                    startY = 44;
                    startFlags = 0;
                    setMode(9);
                    menuIndex = 1;
                    menuPage = 1;
                    break;


                case 1:
                    // Any low nibble above 0 in the world bytes, or a nonzero saveGame[6], sends
                    // the player to mode 30 instead of resetting the save.
                    if ((saveGame[19] & 0xF) > 0 || (saveGame[20] & 0xF) > 0
                            || (saveGame[21] & 0xF) > 0 || (saveGame[6] != 0)) {
                        setMode(30);
                    } else {
                        if ((progressFlags & 0x200) != 0) {
                            progressFlags = 512;
                        } else {
                            progressFlags = 0;
                        }

                        currentLevel = 0;

                        selectedWorld = saveGame[8];
                        worldProgress[0] = 0;
                        worldProgress[1] = 0;
                        worldProgress[2] = 0;

                        writeByte(saveGame, 19, (byte) worldProgress[0]);

                        // A world byte already at 16 or more is written as exactly 16 (high nibble
                        // 1, low nibble 0); a smaller value is written as 0.
                        if (saveGame[20] >= 16) {
                            writeByte(saveGame, 20, (byte) 16);
                        } else {
                            writeByte(saveGame, 20, (byte) worldProgress[1]);
                        }
                        writeByte(saveGame, 21, (byte) worldProgress[2]);

                        updateRecord(true);

                        progressFlags = 0;
                        writeDword(saveGame, 15, progressFlags);
                        score = 0;

                        writeDword(saveGame, 10, score);
                        lives = 0;

                        writeByte(saveGame, 14, lives);

                        startX = 60;
                        startY = 44;
                        startFlags = 0;
                        setMode(9);
                        menuIndex = 1;
                        menuPage = 1;

                    }

                    challengeMode = false;
                    challengeModeActive = false;

                    break;
                case 2:
                    // Uses selectedWorld as it stands before it is reloaded from saveGame[8]
                    // below; for example, a world byte of 0x35 resumes at level 3.
                    currentLevel = ((saveGame[19 + selectedWorld] & 0xF0) >> 4);

                    // The saved word is cast to byte, so only its low eight bits survive, and 0
                    // falls back to the default.
                    if ((startX = (byte) readWord(saveGame, 47)) == 0) {
                        startX = 60;
                    }
                    if ((startY = (byte) readWord(saveGame, 49)) == 0) {
                        startY = 44;
                    }
                    startFlags = readWord(saveGame, 51);

                    selectedWorld = saveGame[8];

                    progressFlags = readDword(saveGame, 15);

                    score = readDword(saveGame, 10);

                    menuIndex = 0;
                    setMode(9);
                    challengeMode = false;
                    challengeModeActive = false;
                    break;

                case 3:
                    startFlags = 0;
                    menuIndex = 0;
                    // Adding one makes every entry nonzero, so after this item every world can
                    // open its level list; a nibble of 2 gives 3.
                    worldProgress[0] = (saveGame[19] & 0xF) + 1;
                    worldProgress[1] = (saveGame[20] & 0xF) + 1;
                    worldProgress[2] = (saveGame[21] & 0xF) + 1;
                    levelSelectActive = true;
                    menuPage = 2;
                    break;


                case 4:
                    setMode(2);
                    menuPage = 8;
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
                    confirmDialog = true;
                    menuIndex = 1;
                    dialogType = 7;
                    break;
                case 62:
                    // With all world bytes zero, the three words at 55, 67 and 79 summing to zero,
                    // and saveGame[6] zero, mode 301 is entered without a confirmation dialog.
                    if ((saveGame[19] == 0) && (saveGame[20] == 0) && (saveGame[21] == 0)) {
                        int total = 0;
                        for (int k = 0; k < 3; k++) {
                            total += readWord(saveGame, 55 + k * 12);
                        }
                        if ((total == 0) && (saveGame[6] == 0)) {
                            setMode(301);
                            break;
                        }
                    }
                    confirmDialog = true;
                    menuIndex = 1;
                    dialogType = 62;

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
                    menuPage = 9;
                    break;
                case 11:
                    // The cursor is reset only when the level exit was reached or the level is 6;
                    // menuLeft is always set before entering mode 33.
                    if ((Actor.exitReached) || (currentLevel == 6)) {
                        menuIndex = 0;
                    }
                    setMode(33);
                    menuLeft = true;
                    break;
                case 60:
                    // Turning music on plays sound 3 from menu 1 and sound 0 elsewhere; turning it
                    // off stops playback first.
                    if (musicEnabled) {
                        stopsound();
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

                    menuCounter = 0;

                    // Once both music and sound are off, audio is marked inactive and the current
                    // sound id cleared, so nothing resumes by itself.
                    if ((!musicEnabled) && (!soundEnabled)) {
                        audioActive = false;
                        stopsound();
                        currentSoundId = 0;
                        break;
                    }
                    break;
                case 61:
                    if (soundEnabled) {
                        soundEnabled = false;
                    } else {
                        // Playback is stopped before sound is re-enabled, so the confirmation
                        // click at 10 does not overlap a playing sound.
                        stopsound();
                        soundEnabled = true;
                        audioActive = true;

                        if (isPlayingSound()) {
                            stopsound();
                        }

                        playSound(10);
                    }

                    menuCounter = 0;

                    if ((!musicEnabled) && (!soundEnabled)) {
                        audioActive = false;
                        stopsound();
                        currentSoundId = 0;
                        break;
                    }
                    break;
                case 109:
                    // Reads the URL-SUPPORT application property and opens the trimmed value, then
                    // sets nextState 11.
                    String str = midlet.getAppProperty("URL-SUPPORT");

                    openUrl(str.trim());
                    nextState = 11;
                    updateRecord(true);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Both actors use sprite bank 12, so step 39 or an earlier load must have filled sprites[12]
     * first. Upgrade 3 raises maxHealth from 60 to 100, and upgrade 2 picks the companion's
     * animation variant.
     */
    private static void initPlayers() {
        playerSprite = null;
        playerSprite = new Actor();
        playerSprite.sprite = sprites[12];

        companionSprite = null;
        companionSprite = new Actor();
        companionSprite.sprite = sprites[12];

        byte oldMax = maxHealth;

        if (hasUpgrade(3)) {
            maxHealth = 100;
        } else {
            maxHealth = 60;
        }

        // keep the current health in proportion to the new maximum
        Actor.stats[1] = Actor.stats[1] * maxHealth / oldMax;

        // A maximum of 60 uses animations 12 and 50 or 59; the 100 maximum uses 14 and 52 or 61.
        if (maxHealth == 60) {
            playerSprite.setAnimId(12);

            if (hasUpgrade(2)) {
                companionSprite.setAnimId(59);
            } else {
                companionSprite.setAnimId(50);
            }
        } else {
            playerSprite.setAnimId(14);

            if (hasUpgrade(2)) {
                companionSprite.setAnimId(61);
            } else {
                companionSprite.setAnimId(52);
            }
        }

        playerSprite.posX = 0;
        companionSprite.posX = 0;
        playerSprite.posY = 0;
        companionSprite.posY = 0;

        bonusTimer = 0;

        new Actor().sprite = sprites[12];
    }

    /**
     * Only itemCount changes here; the score field is untouched.
     */
    public static void addScore() {
        itemCount += 1;

        repaintNeeded = true;
    }

    public static void restoreHealth() {
        // Adds 20 but never past the maximum: with maxHealth 60, health 30 becomes 50, while 45
        // (not below 40) becomes 60.
        if (Actor.stats[1] < maxHealth - 20) {
            Actor.stats[1] += 20;
        } else {
            Actor.stats[1] = maxHealth;
        }

        repaintNeeded = true;
    }

    public static void setHealthIcon() {
        // A maximum other than 60 or 80 leaves the player's animation unchanged.
        if (maxHealth == 60) {
            playerSprite.setAnimId(27);
        } else if (maxHealth == 80) {
            playerSprite.setAnimId(28);
        }

        repaintNeeded = true;
    }

    /**
     * Draws tiles for columns sx..ex and rows sy..ey into the map buffer, wrapping positions by 14
     * columns and 12 rows so the buffer acts as a ring. Example: tile column 17, row 25 lands at
     * buffer pixel (30, 10). Needs the maps from step 3 and the tilesets from steps 4 and 5.
     */
    private static void drawMapRegion(int sx, int sy, int ex, int ey) {
        int i2 = sy;

        while (i2 <= ey) {
            int py = i2 % 12;

            int px = sx;

            while (px <= ex) {
                int rx = px % 14;

                if (!(levelTypes[currentLevel] == 5)) {
                    // The background column is wrapped by its own width, so a narrower background
                    // repeats across the wider foreground.
                    int i6 = px % backgroundWidth + i2 * backgroundWidth;

                    if ((backgroundMap[i6] & 255) != 255) {
                        int xs = 0;

                        int tile = (backgroundMap[i6] & 255);

                        // two flip bits per tile, four tiles packed into each byte
                        int xt = (backgroundFlips[i6 >> 2] & 255) >> (3 - (i6 & 3) << 1) & 3;

                        // Bit 0 gives flip value 1 and bit 1 adds 2, so the value passed to
                        // drawTile always equals the two stored bits; for tile index 6 they come
                        // from byte 1, shifted right by 2.
                        if (xt != 0) {
                            if ((xt & 1) != 0) {
                                xs = 1;
                            }

                            if ((xt & 2) != 0) {
                                xs |= 2;
                            }
                        }

                        backgroundTiles.drawTile(mapBufferGraphics, tile, rx * 10, py * 10, xs);
                    }
                }

                int i9 = px + (i2 * foregroundWidth);

                // The foreground index is range-checked because, unlike the background, its column
                // is not wrapped.
                if ((i9 >= 0) && (i9 < foregroundMap.length) && ((foregroundMap[i9] & 255) != 255)) {
                    int xs = 0;

                    int tile = (foregroundMap[i9] & 255);

                    int xt = (foregroundFlips[i9 >> 2] & 255) >> (3 - (i9 & 3) << 1) & 3;

                    if (xt != 0) {
                        if ((xt & 1) != 0) {
                            xs = 1;
                        }

                        if ((xt & 2) != 0) {
                            xs |= 2;
                        }
                    }

                    foregroundTiles.drawTile(mapBufferGraphics, tile, rx * 10, py * 10, xs);
                }

                px++;
            }

            i2++;
        }
    }

    /**
     * Draws only when bufferEnabled, clipping to the destination rectangle and offsetting the
     * buffer so its point (i, i2) lands at screen point (i5, i6).
     */
    private static void drawBufferedImage(int i, int i2, int i3, int i4, int i5, int i6) {
        if (bufferEnabled) {
            setClipRect(i5, i6, i3, i4);
            screenGraphics.drawImage(mapBuffer, i5 - i, i6 - i2, 0);
        }
    }

    public static void addActor(Actor addActor) {
        // -98 marks an actor with no persistent slot; loadLevel overwrites it for actors that have
        // one.
        addActor.slot = -98;
        // A freed index is reused before the array grows, so actorCount never shrinks while a
        // level runs.
        if (freeSlotCount > 0) {
            actors[freeSlots[--freeSlotCount]] = addActor;
        } else if (actorCount >= maxActors) {
            return;
        } else {
            actors[actorCount++] = addActor;
        }
    }

    public static void removeActor(Actor gNpc) {
        if (gNpc == null) {
            return;
        }
        // Only indices below actorCount are searched; an actor that addActor dropped is never
        // found and nothing changes.
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == gNpc) {
                // Persistent actors get their flag set to -99 before the slot is freed.
                if (gNpc.slot != -98) {
                    actorFlags[gNpc.slot] = -99;
                }
                actors[i].dispose();

                actors[i] = null;

                freeSlots[freeSlotCount++] = i;

                return;
            }
        }
    }

    public static Actor findActorById(int gID) {
        // The player is checked before the actor list; among actors with the same id, the lowest
        // index wins, and null is returned when none matches.
        if ((player != null) && (player.id == gID)) {
            return player;
        }
        for (int i = 0; i < actorCount; i++) {
            if ((actors[i] != null) && (actors[i].id == gID)) {
                return actors[i];
            }
        }
        return null;
    }

    public static void saveActorState(Actor gNpc, int gIndex) {
        // Fills the 14-byte record described at actorStates; posX and posY are cut to 16 bits and
        // state and subState to 8 bits.
        actorStates[gIndex * 14] = (byte) gNpc.state;
        actorStates[(gIndex * 14 + 1)] = (byte) gNpc.subState;
        writeWord(actorStates, gIndex * 14 + 2, (short) gNpc.posX);
        writeWord(actorStates, gIndex * 14 + 4, (short) gNpc.posY);
        writeDword(actorStates, gIndex * 14 + 6, gNpc.timer);
        writeDword(actorStates, gIndex * 14 + 10, gNpc.flags);
    }

    /**
     * Rebuilds all actors from actorData. With restore false, it clears actorFlags and writes a
     * fresh snapshot for each persistent actor. With restore true, it overlays saved snapshots and
     * skips actors whose record starts with -99.
     */
    private static void loadLevel(boolean restore) {
        short[] props = new short[20];
        int pos = 0;

        Actor.resetAll();

        eventCount = 0;

        eventLists = new int[10][];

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
                npc.slot = (counter++);

                if (restore == false) {
                    saveActorState(npc, counter - 1);
                } else {
                    if (actorStates[((counter - 1) * 14)] != -99) {
                        npc.state = (actorStates[((counter - 1) * 14)] & 255);
                        npc.subState = (actorStates[((counter - 1) * 14 + 1)] & 255);
                        npc.posX = readWord(actorStates, (counter - 1) * 14 + 2);
                        npc.posY = readWord(actorStates, (counter - 1) * 14 + 4);
                        npc.timer = readDword(actorStates, (counter - 1) * 14 + 6);
                        npc.flags = readDword(actorStates, (counter - 1) * 14 + 10);
                    } else {
                        // A removed actor is neither initialised nor added, and the loop moves on
                        // to the next record.
                        continue;
                    }
                }
            }

            npc.init();

            // The first type-0 record becomes the player unless one is already set; type 23 actors
            // are initialised but never added to the list.
            if (npc.type == 0) {
                if (player == null) {
                    player = npc;
                }
            } else if (npc.type != 23) {
                addActor(npc);

                // Replaces the -98 marker set by addActor with the actor's persistent slot.
                actors[(actorCount - 1)].slot = (counter - 1);
            }
        }
    }

    private static void clearLevel() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].dispose();

                actors[i] = null;
            }
        }

        // Resetting the counts makes the next addActor start at index 0 with no recycled indices.
        actorCount = 0;
        freeSlotCount = 0;
        player = null;
        targetActor = null;
        messageText = null;

        resetMaps();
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
                int index = currentLevel;
                // Levels of type 5 skip the background resource, so backgroundMap keeps whatever
                // the previous level left.
                if (levelTypes[index] != 5) {
                    openResource(backgroundResources[index]);
                    backgroundMap = loadMapLayer(7);
                    backgroundFlips = readBytesAt(9);
                    backgroundWidth = layerWidth;
                    int backgroundHeight = layerHeight;
                    closeAndCollect();
                }
                openResource(levelResources[index]);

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

                lastMapIndex = -1;

                return false;
            }
            int num;
            if (step < 8) {
                // Step 4 opens "/13" and leaves it open so step 5 can read the background tileset
                // before closing it.
                if ((num = step - 4) == 0) {
                    openResource("/13");

                    foregroundTiles = loadFont(tilesetIds[(currentLevel << 1)]);
                } else if (num == 1) {
                    if (levelTypes[currentLevel] != 5) {
                        backgroundTiles = loadFont(tilesetIds[((currentLevel << 1) + 1)]);
                    }

                    byte option;
                    // The option is taken from the even (foreground) index but applied to the
                    // background tileset.
                    if ((option = tilesetOptions[(currentLevel << 1)]) > 0) {
                        backgroundTiles.setVariant(option);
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
                int i2 = currentLevel;

                // Per-level flags are reset before any actor is created in step 39.
                Actor.frozen = false;

                Actor.exitReached = false;

                levelEnding = false;
                activeAnimation = -1;

                openResource(levelResources[i2]);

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
                short count = (short) aniData[(anipos++)];

                animScripts = new byte[count][][];

                animIds = new short[count];

                animOffsets = new int[count][];

                int i3 = 0;

                while (i3 < count) {
                    animIds[i3] = (short) ((aniData[anipos] & 255) + ((aniData[(anipos + 1)] & 255) << 8));

                    anipos += 2;

                    int boxn = aniData[(anipos++)];

                    anipos += 2;

                    animScripts[i3] = new byte[boxn][];

                    animOffsets[i3] = new int[boxn];

                    int i5 = 0;

                    while (i5 < boxn) {
                        int k2 = anipos;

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

                        short i6 = (short) ((aniData[anipos] & 255) + ((aniData[(anipos + 1)] & 255) << 8));

                        anipos += 2;

                        int k = anipos;

                        int l = 0;

                        // Each frame has 2 bytes, an opcode count, then opcodes whose operand
                        // sizes are skipped here; opcodes of 100 and above get their size from
                        // getJumpTarget.
                        while (l < i6) {
                            anipos += 2;

                            byte j7 = aniData[(anipos++)];

                            for (int i7 = 0; i7 < j7; i7++) {
                                byte j = aniData[(anipos++)];

                                if (j >= 100) {
                                    anipos += getJumpTarget(j);
                                } else {
                                    switch (j) {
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
                                            anipos += ((j - 34) % 3 + 1 << 1) + 2;
                                            break;
                                        case 37:
                                        case 38:
                                        case 39:
                                            anipos += (j - 34) % 3 + 1 << 1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            l++;
                        }

                        // k3 is the whole box length from its kind byte; the frame-data offset is
                        // the header size, for example 6 bytes for kind 2 and 4 for other kinds.
                        int k3 = anipos - k2;

                        // Two extra bytes hold the frame-data offset appended after the script.
                        animScripts[i3][i5] = new byte[k3 + 2];

                        animOffsets[i3][i5] = (k - k2);

                        System.arraycopy(aniData, k2, animScripts[i3][i5], 0, k3);

                        // the offset of the frame data is appended after the script, low byte first
                        animScripts[i3][i5][k3] = (byte) animOffsets[i3][i5];

                        animScripts[i3][i5][k3 + 1] = (byte) (animOffsets[i3][i5] >> 8);

                        i5++;
                    }

                    i3++;
                }

                // Animation states are reallocated per level, one per animation, so none carry
                // over.
                animStates = new short[count];

                enforceAnimations();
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
                    if ((props[0] < Actor.spriteIndexByType.length) && (Actor.spriteIndexByType[props[0]] != -1)) {
                        spriteUsage[Actor.spriteIndexByType[props[0]]] = 1;
                    }
                }

                return false;
            }
            if (step < 35) {
                // Steps 10 to 34 map to banks 0 to 24; a bank no actor uses is not loaded.
                int j = step - 10;

                if (spriteUsage[j] != 1) {
                    return false;
                }

                sprites[j] = loadFont(j);

                // Most banks share cache 0, while banks 0, 7 and 17 get their own caches.
                if ((j != 0) && (j != 7) && (j != 17)) {
                    sprites[j].attachCache(0);
                    return false;
                }

                if (j == 0) {
                    Sprite.createCache(4, 100);
                    sprites[j].attachCache(4);
                    return false;
                }

                if (j == 7) {
                    Sprite.createCache(5, 100);
                    sprites[j].attachCache(5);
                    return false;
                }

                if (j == 17) {
                    // From level 5 on, bank 17 builds all its frames now and frees its source data
                    // instead of using a cache.
                    if (currentLevel < 5) {
                        Sprite.createCache(6, 60);
                        sprites[j].attachCache(6);
                    } else {
                        sprites[j].buildFrames(0, -1, -1);
                        sprites[j].releaseData();
                    }

                    return false;
                }

                return false;
            }
            if (step == 35) {
                // Bank 10 is loaded on every level, whether or not any actor uses it.
                sprites[10] = loadFont(10);

                sprites[10].attachCache(0);

                Sprite.createCache(0, 60);

                closeAndCollect();

                return false;
            }
            if (step == 36) {
                // Banks 0 and 7 are only present if step 9 marked them, so each is null-checked
                // before building its frames.
                if (sprites[0] != null) {
                    sprites[0].buildFrames(0, -1, -1);
                    sprites[0].releaseData();
                }

                if (sprites[7] != null) {
                    sprites[7].buildFrames(0, -1, -1);
                    sprites[7].releaseData();
                }

                return false;
            }
            if ((step == 37) || (step == 38)) {
                return false;
            }
            if (step == 39) {
                // Actors are built last because they need actorData from step 8 and the sprite
                // banks loaded before.
                loadLevel(false);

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
            new StringBuffer().append("ERROR while creating level : ").append(e).append(" during step : ").append(step).toString();

            return false;
        }
    }
}
