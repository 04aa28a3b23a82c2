/*
 * Runs the whole game as one paint-driven state machine. Each repaint increments frameCounter,
 * switches on screen to draw that screen and read its keys, and calls setMode to pass control on.
 * Startup runs screens 0, 1, 26, 23, 32, 18 and then the menu on 2, loading sprites, strings, the
 * save block and sounds one step per frame so that each paint stays short. All state lives in
 * static fields shared across cases, and needsRedraw and paused decide whether a screen repaints
 * fully or only updates. After the switch, the key bits gathered during this frame become next
 * frame's, and a sleep paces frames to frameDelay.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Keeps every screen's state in static fields so that paint, which does each frame's drawing,
 * input handling and loading, can carry it across repaints.
 */
final class GameCanvas extends FullCanvas implements Listener, Runnable
{
    /**
     * Text sprite loaded on splash frame 1 from entry 1 of "/2", using a palette read from that
     * resource; most screens select palette 7 on it before drawing strings.
     */
    private static Sprite font;
    /**
     * Allocated with 25 slots on splash frame 1; this class fills only slots 20 and 12, on loading
     * screens 26 and 32.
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
    public static int screen;
    /**
     * Screen to return to when help (5), stage info (37, 38) or an option description (40) is
     * closed; screens 2 and 5 also use it to choose their background.
     */
    private static int pendingAction;
    /**
     * Incremented at the start of each paint; loading screens treat particular values as steps,
     * and some screens decrement it to hold a step until enough time has passed.
     */
    public static int frameCounter;
    public static long frameTime;
    /**
     * Read during a single paint to force a full repaint or to shorten a splash wait, then cleared
     * at the end of that paint, so it affects one frame only.
     */
    public static boolean paused;
    public static int scrollX;
    public static int lives;
    public static int coins;
    public static int coinCount;
    public static int cursorY;
    public static int colOffset;
    public static int currentSlot;
    public static int colorTable[];
    public static int mode;
    public static int followMask;
    public static Actor cursorSprite;
    public static Actor hud;
    /**
     * While true, screens 2 and 14 skip their own menu drawing and cursor movement and hand input
     * to handleMainInput instead.
     */
    private static boolean awaitingChoice;
    /**
     * Splash sprite from entry 24 of "/5"; screens 0 and 1 draw frame 0, the two halves of screen
     * 26 draw frames 1 and 2, and screen 23 drops the reference.
     */
    private static Sprite whiteBlock;
    /**
     * Set when a key that changes a screen is pressed, or when paused is seen; screens repaint
     * their static parts only while it is true and then clear it.
     */
    private static boolean needsRedraw;
    /**
     * Three entries, reset to -1, 0 and 0 before each main-menu repaint.
     */
    private static int cursorPos[];
    /**
     * Start time of the current splash image; screen 26 holds frames 15 and 23 until 3000 ms have
     * passed since this time.
     */
    private static long splashStartMillis;
    /**
     * Background from entry 0 of "/4", loaded once by screen 18; frame 0 is drawn there, and frame
     * 1 is the main-menu background when pendingAction is 35.
     */
    private static Sprite overlaySprite;
    static int levelValues[];
    public static int baseIndex;
    /**
     * One entry per level, each set to the low nibble of saveData[19 + level] plus one; the
     * bonus-page and menu-range checks compare against it.
     */
    private static int counts[];
    static int achievedMask;
    public static int gridData[][];
    public static int optionIndex;
    /**
     * Int read from save offset 10 during loading.
     */
    private static int achievedBits;
    /**
     * Byte read from save offset 14 during loading.
     */
    private static byte animSpeed;
    public static int stats[];
    public static boolean timerActive;
    public static long baseTime;
    public static long countdown;
    /**
     * Number of unlock notices still to show on screen 41; each confirm while it is above 1
     * decrements it and repaints, and the last confirm resets it to 0.
     */
    private static int bonusCount;
    /**
     * Index 0 to 3 of the option announced on screen 41, also used as the offset into strings 115
     * and 119.
     */
    private static int selectedOption;
    /**
     * Slot 2 is drawn at (64, 45) with animation 1 while loading screens 9 and 35 are showing
     * progress.
     */
    private static Actor buttonActors[];
    public static int currentLevel;
    private static int inputMode;
    public static int cursorIndex;
    /**
     * Menu entry rows indexed by menu number; the length of a row bounds the cursor for that menu.
     * Loading step 4 of screen 32 replaces it with stageDataBackup, and row 1 may lose an entry
     * there.
     */
    private static int actionTable[][];
    private static int stageDataBackup[][];
    /**
     * Cursor and help selection that are put back when help (5) or the options screen (39) is
     * closed.
     */
    private static int savedCursor;
    private static int savedCounter;
    public static int animTimer;
    public static int alpha;
    private static Actor bottomPanel;
    private static Actor dialogBack;
    /**
     * Either 60 or 100 once option 2 or 3 is toggled on screen 39; starting a stage copies
     * defaultLeft into it and into Actor.attributes[1].
     */
    public static byte healthMax;
    public static byte energy;
    /**
     * Default values copied into healthMax and energy each time a stage is started from screen 9.
     */
    private static byte defaultLeft;
    private static byte defaultRight;
    public static String statusText;
    public static int pendingValue;
    public static boolean dialogShown;
    public static int hintCount;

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
            case 0: // '\0'
                // First splash: clears the screen to black, loads entry 24 of "/5" into
                // whiteBlock, builds its cache and frees the raw data, then draws frame 0 centred.
                // Load errors are ignored here.
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                fillRect(graphics, 0, 0, 128, 128);
                try
                {
                    if(whiteBlock == null)
                        openResource("/5");
                    (whiteBlock = loadSprite(24)).buildCache(0, -1, -1);
                    whiteBlock.freeData();
                    releaseData();
                }
                catch(Exception e) { }
                if(paused)
                {
                    graphics.setColor(0);
                    fillRect(graphics, 0, 0, 128, 128);
                }
                whiteBlock.drawFrame(graphics, 0, 64, 64, 0);
                // Recorded only the first time, so returning to screen 0 later keeps the original
                // start time.
                if(splashStartMillis == 0L)
                    splashStartMillis = System.currentTimeMillis();
                // Hands over to screen 1 after a single frame.
                setMode(1);
                break;

            case 1: // '\001'
                graphics.setClip(0, 0, 128, 128);
                cursorIndex = 0;
                // On resume, moves splashStartMillis back by 2000 ms and sets frameCounter to 40
                // before re-entering screen 1.
                if(paused)
                {
                    splashStartMillis = System.currentTimeMillis() - 2000L;
                    frameCounter = 40;
                    setMode(1);
                }
                graphics.setColor(0);
                fillRect(graphics, 0, 0, 128, 128);
                whiteBlock.drawFrame(graphics, 0, 64, 64, 0);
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
                    seekEntry(0);
                    bytesRead = 0;
                    Object data = readObjectData(resourceStream);
                    loadedBytes += bytesRead;
                    paletteData = (short[])data;
                    (font = loadSprite(1)).setPalette(paletteData);
                    font.fontStyle = 1;
                    font.createPalettes(2);
                    Sprite.initPalettes(2, 150);
                    releaseData();
                } else
                if(frameCounter == 2)
                    loadStringTable(0);
                else
                if(frameCounter != 3 && frameCounter >= 120)
                    setMode(26);
                // Requests a garbage collection on every frame of this loading screen.
                System.gc();
                break;

            case 2: // '\002'
                // Main menu; a resume is turned into a full repaint.
                if(paused)
                    needsRedraw = true;
                if(!awaitingChoice)
                {
                    if(needsRedraw)
                    {
                        cursorPos[0] = -1;
                        cursorPos[1] = 0;
                        cursorPos[2] = 0;
                        // The background is frame 1 of overlaySprite when pendingAction is 35, and
                        // paintOverlay(1) otherwise.
                        if(pendingAction != 35)
                            paintOverlay(1);
                        else
                            overlaySprite.drawFrame(graphics, 1, 64, 64, 0);
                        font.selectPalette(7);
                        // The menu's y position depends on inputMode: 2 gives -10, 4 gives 49, 0,
                        // 3, 6 and 7 give 33, and every other mode gives 40, so inputMode 5 draws
                        // at 40.
                        showMenu(inputMode, 64, inputMode != 2 ? inputMode != 4 ? ((inputMode != 0 && inputMode != 3 && inputMode != 6 && inputMode != 7) ? 40 : 33) : 49 : -10);
                        font.selectPalette(7);
                        needsRedraw = false;
                    }
                    // Any of these key masks marks the menu for repainting on the next frame,
                    // after processInput below has acted on the key.
                    if(isKeyPressed(16388) || isKeyPressed(33024) || isKeyPressed(32) || isKeyPressed(131072) || isKeyPressed(262144) || isKeyPressed(65536))
                        needsRedraw = true;
                }
                if(awaitingChoice)
                {
                    handleMainInput();
                } else
                {
                    // For the bonus list (inputMode 2) the cursor range is one page, running from
                    // bonusTable[bonusPage] up to the smaller of counts[currentLevel] and
                    // bonusTable[bonusPage + 1]. For example, if the page spans 5 to 10 and counts
                    // is 7, the range is 7 - 5 = 2 entries.
                    int temp2 = counts[currentLevel] - 1;
                    int lim;
                    if(temp2 < bonusTable[bonusPage + 1])
                        lim = counts[currentLevel];
                    else
                        lim = bonusTable[bonusPage + 1];
                    // Every other menu uses the length of its actionTable row as the range.
                    moveCursor((inputMode != 2) ? actionTable[inputMode].length : lim - bonusTable[bonusPage]);
                }
                // processInput runs every frame, including while awaitingChoice is true.
                processInput(inputMode);
                break;

            case 5: // '\005'
                if(needsRedraw)
                {
                    needsRedraw = false;
                    // The background is drawn with -1 when pendingAction is 14, and with 1
                    // otherwise.
                    paintOverlay(pendingAction != 14 ? 1 : -1);
                    prepareMenu(999);
                    font.selectPalette(7);
                    font.drawString(graphics, getString(0, 5), 64, 4, 17);
                    font.selectPalette(7);
                    font.drawText(graphics, getString(0, 32 + cursorIndex), 68, 64, 3);
                    // Page counter text; cursorIndex 0 shows "1 / 11".
                    String s = (new StringBuffer()).append("").append(cursorIndex + 1).append(" / ").append(11).toString();
                    font.drawText(graphics, s, 64, 126, 33);
                    font.selectPalette(7);
                    drawBanner(getString(0, 17), null);
                }
                if(isKeyPressed(8256) || isKeyPressed(4112) || isKeyPressed(131072))
                    needsRedraw = true;
                if(isKeyPressed(8256))
                {
                    // Forward paging wraps around, so page 10 is followed by page 0.
                    cursorIndex = ++cursorIndex % 11;
                    playSound(9);
                } else
                if(isKeyPressed(4112))
                {
                    // Backward paging wraps around, so page 0 goes to page 10.
                    cursorIndex = cursorIndex <= 0 ? 10 : --cursorIndex;
                    playSound(9);
                }
                if(isKeyPressed(131072))
                {
                    // Returns to pendingAction and puts back the cursor and help selection kept in
                    // savedCursor and savedCounter.
                    setMode(pendingAction);
                    playSound(11);
                    cursorIndex = savedCursor;
                    helpSelection = savedCounter;
                }
                break;

            case 6: // '\006'
            case 20: // '\024'
                drawMenuScreen();
                break;

            case 8: // '\b'
                updateGame();
                break;

            case 9: // '\t'
                // Stage intro and loading screen, drawn on a solid background every frame.
                setClipRect(graphics, 0, 0, 128, 128);
                graphics.setColor(85);
                fillRect(graphics, 0, 0, 128, 128);
                graphics.setColor(0xff0000);
                font.selectPalette(7);
label0:
                {
                    // After 40 frames, a stage already reached shows its info panel with a
                    // blinking prompt. A stage counts as reached when baseIndex is below the low
                    // nibble of saveData[19 + currentLevel], or when baseIndex is 6 and flag 32 is
                    // not clear. Otherwise the loading art, progress bar and stage text stay on
                    // screen.
                    if(frameCounter > 40 && (baseIndex < (saveData[19 + currentLevel] & 0xf) || baseIndex == 6 && !isFlagClear(32)))
                    {
                        sprites[20].drawFrame(graphics, sprites[20].getCurrentFrame(), 64, 45, 0);
                        drawStageInfo(baseIndex);
                        // frameCounter % 10 < 5 shows the prompt on 5 frames out of every 10.
                        if(frameCounter % 10 < 5)
                            font.drawString(graphics, getString(0, 8), 64, 109, 17);
                        break label0;
                    }
                    font.selectPalette(7);
                    if(frameCounter <= 40)
                        font.drawString(graphics, getString(0, 24), 64, 3, 17);
                    buttonActors[2].posX = 64;
                    buttonActors[2].posY = 45;
                    buttonActors[2].setAnimation(1);
                    buttonActors[2].animate(0, 0);
                    buttonActors[2].draw();
                    if(frameCounter <= 40)
                        drawProgress(frameCounter);
                    else
                    if(frameCounter % 10 < 5)
                        font.drawString(graphics, getString(0, 8), 64, 109, 17);
                    // The stage text, string 77 + baseIndex, is looked up once and kept in
                    // currentText until the stage starts.
                    if(currentText == null)
                        currentText = getString(0, 77 + baseIndex);
                    short widths[] = font.wrapText(currentText, 123);
                    font.drawWrappedText(graphics, currentText, widths, 64, 59, 0, 999, 3);
                    bannerY -= scoreStep;
                    SpriteBase.wrapStart = -1;
                    SpriteBase.wrapEnd = -1;
                }
                // The stage starts only when loadStep reports that this frame's loading is done
                // and the confirm mask is pressed.
                if(loadStep(frameCounter) && isKeyPressed(65568))
                {
                    playSound(10);
                    // Stores the chosen stage in the high nibble of saveData[19 + currentLevel]
                    // and keeps its low nibble; a byte of 0x03 with baseIndex 2 becomes 0x23.
                    writeByte(saveData, 6, 1);
                    writeByte(saveData, 19 + currentLevel, baseIndex << 4 | saveData[19 + currentLevel] & 0xf);
                    // The save is synced after those two byte writes, and the short at offset 22
                    // is zeroed only afterwards.
                    syncSaveData(true);
                    writeShort(saveData, 22, (short)0);
                    // Health, energy and hints restart from their defaults, and Actor attribute 1
                    // starts at the new maximum.
                    healthMax = defaultLeft;
                    energy = defaultRight;
                    hintCount = defaultScore;
                    Actor.attributes[1] = healthMax;
                    resetCamera();
                    initPlayers();
                    alpha = 84;
                    animTimer = 0;
                    pageOffset = 0;
                    // Switches to screen 8, which runs updateGame; records, spawn timing and image
                    // release are handled afterwards in the same frame.
                    setMode(8);
                    restoreRecords(baseIndex);
                    // Stage 5 uses a fixed spawn delay and spawn count of 3; every other stage
                    // takes both values from tables indexed by currentLevel.
                    if(baseIndex == 5)
                    {
                        Actor.spawnDelay = 3;
                        Actor.spawnCount = 3;
                    } else
                    {
                        Actor.spawnDelay = Actor.spawnDelays[currentLevel];
                        Actor.spawnCount = Actor.spawnCounts[currentLevel];
                    }
                    releaseImages();
                    // Clearing currentText makes the next intro look up the text for its own
                    // stage.
                    currentText = null;
                }
                System.gc();
                break;

            case 12: // '\f'
            case 13: // '\r'
                paintOverlay(1);
                font.selectPalette(6);
                // Screen 12 is the menu in actionTable row 5, titled by string 12 and framed by
                // lines at y 12 and 98. Screen 13 shows string 44 + cursorIndex with string 25
                // underneath.
                if(screen == 12)
                {
                    moveCursor(actionTable[5].length);
                    prepareMenu(5);
                    drawMenuItems(5, 64, 67);
                    setClipRect(graphics, 0, 0, 128, 128);
                } else
                {
                    font.drawText(graphics, getString(0, 44 + cursorIndex), 64, 64, 3);
                }
                if(screen == 12)
                {
                    cachedGraphics.setColor(0xffffff);
                    drawLine(cachedGraphics, 0, 12, 128, 12);
                    drawLine(cachedGraphics, 0, 98, 128, 98);
                    font.selectPalette(7);
                    font.drawText(graphics, getString(0, 12), 64, 42, 3);
                    // Choice 0 resets the level. Any other choice goes to loading screen 35, with
                    // frameCounter and both selections zeroed after setMode so that its 40-frame
                    // load starts from the beginning.
                    if(isKeyPressed(327712))
                        if(cursorIndex == 0)
                        {
                            cursorIndex = 0;
                            advance();
                            playSound(10);
                            resetLevel(true);
                        } else
                        {
                            advance();
                            playSound(11);
                            setMode(35);
                            frameCounter = 0;
                            cursorIndex = 0;
                            helpSelection = 0;
                        }
                } else
                {
                    font.selectPalette(7);
                    font.drawText(graphics, getString(0, 25), 64, 96, 3);
                    drawBanner(getString(0, 15), getString(0, 14));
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

            case 14: // '\016'
                // Setting cursorEnabled makes text screen 21 draw the scene once behind its box
                // the next time it repaints.
                cursorEnabled = true;
                if(!awaitingChoice)
                {
                    if(paused)
                        needsRedraw = true;
                    if(needsRedraw)
                    {
                        paintOverlay(-1);
                        font.selectPalette(7);
                        // Shows actionTable row 1 at a y offset of -16, with the background drawn
                        // with -1.
                        showMenu(1, 64, -16);
                        needsRedraw = false;
                    }
                    if(isKeyPressed(16388) || isKeyPressed(33024) || isKeyPressed(32) || isKeyPressed(131072) || isKeyPressed(262144) || isKeyPressed(65536))
                        needsRedraw = true;
                }
                if(awaitingChoice)
                    handleMainInput();
                // Any key down this frame restarts frameCounter at 0.
                boolean tempb = keysDown != 0;
                if(tempb)
                    frameCounter = 0;
                // The cursor is bounded by the length of row 1.
                if(!awaitingChoice)
                    moveCursor(actionTable[1].length);
                processInput(1);
                break;

            case 15: // '\017'
                finishLevel();
                break;

            case 18: // '\022'
                if(paused)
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
                        releaseData();
                    }
                }
                catch(Exception e)
                {
                    e.toString();
                }
                overlaySprite.drawFrame(graphics, 0, 64, 64, 0);
                font.selectPalette(7);
                // frameCounter % 10 > 5 shows the prompt on 4 frames out of every 10 (remainders 6
                // to 9).
                if(frameCounter % 10 > 5)
                    font.drawString(graphics, getString(0, 8), 64, 98, 17);
                // The confirm mask plays effect 10 and opens the main menu on screen 2.
                if(isKeyPressed(65568))
                {
                    playSoundEffect(10);
                    setMode(2);
                }
                break;

            case 19: // '\023'
                font.selectPalette(7);
                if(frameCounter % 10 < 5)
                    font.drawText(graphics, getString(0, 54), 64, 96, 17);
                drawBanner(getString(0, 17), getString(0, 16));
                // A page is accepted only if its first entry, bonusTable[cursorIndex], is below
                // counts[currentLevel], so an empty page cannot be opened. inputMode 2 then limits
                // the main menu to that page.
                if(isKeyPressed(327712))
                {
                    if(bonusTable[cursorIndex] < counts[currentLevel])
                    {
                        bonusPage = cursorIndex;
                        cursorIndex = 0;
                        setMode(2);
                        inputMode = 2;
                    }
                } else
                if(isKeyPressed(131072))
                {
                    setMode(2);
                } else
                {
                    // Moving up stops at page 0. Moving down stops at page 2, and also at any page
                    // whose starting entry is not below counts.
                    if(isKeyPressed(4112) && cursorIndex > 0)
                        cursorIndex--;
                    else
                    if(isKeyPressed(8256) && cursorIndex < 2 && counts[currentLevel] > bonusTable[cursorIndex + 1])
                        cursorIndex++;
                }
                break;

            case 21: // '\025'
                // Either mask forces a repaint on this frame.
                if(isKeyPressed(131072) || isKeyPressed(327712))
                    needsRedraw = true;
                if(needsRedraw)
                {
                    needsRedraw = false;
                    graphics.setClip(0, 0, 128, 128);
                    // Draws the scene once behind the text after screen 14 has set cursorEnabled.
                    if(cursorEnabled)
                    {
                        drawScene();
                        cursorEnabled = false;
                    }
                    // currentLevel2 selects the layout. Values 0, 4 and 5 show textLines[0] in a
                    // box at the bottom. Values 1 to 3 step through textLines row by row, with
                    // hudActor styled by textStyles.
                    switch(currentLevel2)
                    {
                    case 0: // '\0'
                    case 4: // '\004'
                    case 5: // '\005'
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
                        font.drawWrappedText(graphics, orig, widths, 64, y0 + (lineH >> 1), scrollOffset, 3, 3);
                        if(frameCounter % 10 < 5)
                        {
                            int temp = font.getPalette();
                            font.selectPalette(7);
                            font.drawString(graphics, getString(0, 8), 64, 116, 17);
                            font.selectPalette(temp);
                        }
                        // Each confirm scrolls 3 further. Once scrollOffset has reached widths[0]
                        // - 3, the next confirm closes the text, resets currentLevel2 to -1 and
                        // goes back to screen 8.
                        if(isKeyPressed(65568))
                        {
                            if(scrollOffset >= widths[0] - 3)
                            {
                                scrollOffset = 0;
                                currentLevel2 = -1;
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

                    case 1: // '\001'
                    case 2: // '\002'
                    case 3: // '\003'
                    {
                        setClipRect(graphics, 0, 0, 128, 128);
                        int w = font.getTextHeight(textLines[cursorRow]);
                        int y0;
                        // textStyles[cursorRow] chooses hudActor's animation: 1 gives 34, placed
                        // at y0 + w - 4; 2 gives 32; 3 gives 33; 4 gives 53; 5 and 8 give 54; 6
                        // gives 55; 7 gives 56; any other value gives 33. In every branch y0 = 25
                        // - w, so w = 20 gives y0 = 5 and puts style 1 at 21.
                        if(textStyles[cursorRow] == 1)
                        {
                            y0 = 25 - w;
                            hudActor.setAnimation(34);
                            hudActor.posY = (y0 + w) - 4;
                            bigText = false;
                        } else
                        if(textStyles[cursorRow] == 2)
                        {
                            y0 = 25 - w;
                            hudActor.setAnimation(32);
                            hudActor.posY = 0;
                            bigText = false;
                        } else
                        if(textStyles[cursorRow] == 3)
                        {
                            y0 = 25 - w;
                            hudActor.posY = 0;
                            hudActor.setAnimation(33);
                            bigText = false;
                        } else
                        if(textStyles[cursorRow] == 4)
                        {
                            y0 = 25 - w;
                            hudActor.setAnimation(53);
                            hudActor.posY = 0;
                            bigText = false;
                        } else
                        if(textStyles[cursorRow] == 5)
                        {
                            y0 = 25 - w;
                            hudActor.setAnimation(54);
                            hudActor.posY = 0;
                            bigText = false;
                        } else
                        if(textStyles[cursorRow] == 6)
                        {
                            y0 = 25 - w;
                            hudActor.setAnimation(55);
                            hudActor.posY = 0;
                            bigText = false;
                        } else
                        if(textStyles[cursorRow] == 7)
                        {
                            y0 = 25 - w;
                            hudActor.setAnimation(56);
                            hudActor.posY = 0;
                            bigText = false;
                        } else
                        if(textStyles[cursorRow] == 8)
                        {
                            y0 = 25 - w;
                            hudActor.setAnimation(54);
                            hudActor.posY = 0;
                            bigText = true;
                        } else
                        {
                            y0 = 25 - w;
                            hudActor.setAnimation(33);
                            hudActor.posY = 0;
                            bigText = false;
                        }
                        graphics.setColor(0);
                        // Clears a black band of height w at the bottom edge before drawHeader
                        // draws the box at y0.
                        fillRect(graphics, 0, 128 - w, 128, w);
                        drawHeader(y0, w);
                        hudActor.animate(0, 5);
                        font.selectPalette(7);
                        String orig = textLines[cursorRow];
                        short widths[] = font.wrapText(orig, 92);
                        // Ordinary rows start at x 24, beside hudActor; style 8 sets bigText and
                        // centres the row at x 64.
                        if(!bigText)
                            font.drawWrappedText(graphics, orig, widths, 24, y0 + 7, scrollOffset, 2, 20);
                        else
                            font.drawWrappedText(graphics, orig, widths, 64, y0 + 7, scrollOffset, 2, 5);
                        if(frameCounter % 10 < 5)
                        {
                            int temp = font.getPalette();
                            font.selectPalette(7);
                            font.selectPalette(temp);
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
                        // While busy, this mask skips straight to the last row, sets confirmed,
                        // clears busy and releases the sound; control then drops through to screen
                        // 8 without the layout checks below.
                        if(busy && isKeyPressed(131072))
                        {
                            confirmed = true;
                            cursorRow = lastRow;
                            busy = false;
                            releaseSound();
                        } else
                        {
                            if(busy)
                                drawBanner(getString(0, 19), "");
                            // Not on the last row yet, so the screen stays. This break leaves only
                            // the inner switch, so dialogShown is still set.
                            if(cursorRow != lastRow)
                                break;
                            // On the last row, layout 1 goes to screen 2 when baseIndex is 6,
                            // after resetting it to 0 and releasing resources, and to screen 8
                            // otherwise. Layout 3 goes to screen 15, which runs finishLevel.
                            if(currentLevel2 == 1)
                            {
                                if(baseIndex == 6)
                                {
                                    baseIndex = 0;
                                    releaseResources();
                                    setMode(2);
                                    break;
                                } else
                                {
                                    setMode(8);
                                    break;
                                }
                            }
                            if(currentLevel2 == 3)
                            {
                                setMode(15);
                                break;
                            }
                            // Layout 2 reaches this point. It clears busy if set; otherwise it
                            // starts activeAnim when that is 0 or more; otherwise it resets the
                            // target actor's animation when that actor has type 21 and state 0. It
                            // then resumes screen 8.
                            if(busy)
                                busy = false;
                            else
                            if(activeAnim >= 0)
                                startAnim(activeAnim);
                            else
                            if(Actor.target != null && Actor.target.type == 21 && Actor.target.state == 0)
                                Actor.target.setAnimation(0);
                        }
                        setMode(8);
                        break;
                    }

                    default:
                        break;
                    }
                    dialogShown = true;
                }
                // The corner indicator blinks, drawn every frame: a sprite part on 5 frames out of
                // 10 and a black 6 by 6 square on the rest.
                if(frameCounter % 10 < 5)
                {
                    sprites[12].drawPart(graphics, 58, 0, 120, 3, 0, 0, 0);
                } else
                {
                    graphics.setColor(0);
                    fillRect(graphics, 119, 2, 6, 6);
                }
                // This mask opens the menu on screen 14 with the cursor at the top.
                if(isKeyPressed(262144))
                {
                    cursorIndex = 0;
                    setMode(14);
                }
                // Clips the bottom-left corner to 11 by 7 for sprite frame 96, then restores the
                // full clip for the next frame.
                graphics.setClip(0, 121, 11, 7);
                sprites[12].drawFrame(graphics, 96, 11, 126, 0);
                sprites[12].drawFrame(graphics, 96, 11, 126, 0);
                graphics.setClip(0, 0, 128, 128);
                break;

            case 23: // '\027'
                // The splash sprite is no longer needed once the sound prompt is showing.
                if(whiteBlock != null)
                    whiteBlock = null;
                if(isKeyPressed(16388) || isKeyPressed(33024))
                    needsRedraw = true;
                if(needsRedraw)
                {
                    paintOverlay(1);
                    moveCursor(actionTable[5].length);
                    showMenu(5, 64, 74);
                    graphics.setClip(0, 0, 128, 128);
                    font.selectPalette(7);
                    font.drawText(graphics, getString(0, 20), 64, 53, 3);
                    needsRedraw = false;
                }
                // Choice 0 turns music, sounds and effects on together, and any other choice turns
                // all three off. Loading screen 32 then starts with frameCounter at 0.
                if(isKeyPressed(327712))
                {
                    if(cursorIndex == 0)
                    {
                        musicOn = true;
                        soundsOn = true;
                        effectsOn = true;
                    } else
                    {
                        musicOn = false;
                        soundsOn = false;
                        effectsOn = false;
                    }
                    setMode(32);
                    frameCounter = 0;
                }
                break;

            case 24: // '\030'
            case 25: // '\031'
                drawMenuScreen();
                break;

            case 26: // '\032'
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
                if(paused)
                {
                    needsRedraw = true;
                    graphics.setColor(0);
                    splashStartMillis = System.currentTimeMillis() - 2000L;
                    fillRect(graphics, 0, 0, 128, 128);
                    if(frameCounter == 1 || frameCounter == 16 || frameCounter == 24)
                        frameCounter--;
                    if(frameCounter < 16)
                        whiteBlock.drawFrame(graphics, 1, 64, 84, 0);
                    else
                    if(frameCounter < 24)
                        whiteBlock.drawFrame(graphics, 2, 64, 59, 0);
                }
                // Frames below 16 show the first image, frame 1 of whiteBlock at y 84, loading the
                // sprite first if it is null.
                if(frameCounter < 16)
                {
                    if(frameCounter == 1 || needsRedraw)
                    {
                        fillRect(graphics, 0, 0, 128, 128);
                        try
                        {
                            if(whiteBlock == null)
                            {
                                openResource("/5");
                                (whiteBlock = loadSprite(24)).buildCache(0, -1, -1);
                                whiteBlock.freeData();
                                releaseData();
                            }
                        }
                        catch(Exception e)
                        {
                            e.toString();
                        }
                        whiteBlock.drawFrame(graphics, 1, 64, 84, 0);
                        needsRedraw = false;
                    }
                    // Frame 2 loads entry 20 of "/6" into sprites[20] with 3 palettes and then
                    // calls prepareAssets; errors are ignored.
                    if(frameCounter == 2)
                    {
                        try
                        {
                            openResource("/6");
                            sprites[20] = loadSprite(20);
                            sprites[20].createPalettes(3);
                            releaseData();
                            Sprite.initPalettes(3, 10);
                            prepareAssets();
                        }
                        catch(Exception e)
                        {
                            e.toString();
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
                    if(whiteBlock != null)
                        whiteBlock.drawFrame(graphics, 2, 64, 59, 0);
                    setMode(23);
                    break;
                }
                // Frames 16 to 23 show the second image, frame 2 at y 59; frame 23 is held in the
                // same way until 3 s have passed.
                fillRect(graphics, 0, 0, 128, 128);
                whiteBlock.drawFrame(graphics, 2, 64, 59, 0);
                if(frameCounter == 23 && System.currentTimeMillis() - splashStartMillis < 3000L)
                    frameCounter--;
                needsRedraw = false;
                break;

            case 30: // '\036'
            case 301:
            case 302:
                handleTitleInput();
                break;

            case 32: // ' '
                // Staged loading does one step on frames 2, 3, 4, 8 and 10, nothing on the other
                // frames, and hands over on the first frame after 10. A step that throws is
                // swallowed and loading carries on.
                try
                {
                    if(frameCounter == 2)
                    {
                        // saveData[8] is set to 1 before syncSaveData(false), and currentLevel is
                        // then read back from that byte.
                        saveData[8] = 1;
                        syncSaveData(false);
                        currentLevel = saveData[8];
                        checksum = readInt(saveData, 15);
                        achievedBits = readInt(saveData, 10);
                        animSpeed = saveData[14];
                        // Each count is a level byte's low nibble plus one, so 0x23 gives 4.
                        counts[0] = (saveData[19] & 0xf) + 1;
                        counts[1] = (saveData[20] & 0xf) + 1;
                        counts[2] = (saveData[21] & 0xf) + 1;
                    } else
                    if(frameCounter == 3)
                    {
                        // Each condition sets its flag only while the flag is still clear, so
                        // flags already set are left alone. checksum is then written back to
                        // offset 15, where it was read on frame 2.
                        if(counts[1] >= 6 && isFlagClear(32))
                            setFlags(32);
                        if(isColumnComplete(0) && isFlagClear(64))
                            setFlags(64);
                        if(isColumnComplete(1) && isFlagClear(128))
                            setFlags(128);
                        if(isColumnComplete(2) && isFlagClear(256))
                            setFlags(256);
                        writeInt(saveData, 15, checksum);
                    } else
                    if(frameCounter == 4)
                    {
                        openResource("/1");
                        seekEntry(0);
                        // Fills randomTable with 256 ints read from entry 0 of "/1".
                        randomTable = new int[256];
                        for(int i = 0; i < 256; i++)
                            randomTable[i] = readStreamInt();

                        releaseData();
                        String s = ((MIDlet)GloftTDKM.instance).getAppProperty("HAS-BLOOD");
                        if(s != null)
                            s.equals("1");
                        // actionTable is reset from stageDataBackup before row 1 is possibly
                        // trimmed.
                        actionTable = stageDataBackup;
                        String urlSupport = midlet.getAppProperty("URL-SUPPORT");
                        // A missing URL-SUPPORT property or a value of "0" both count as off; row
                        // 1 is trimmed only if it contains the value 109.
                        if(urlSupport == null || urlSupport.equals("0"))
                        {
                            tempb = false;
                            for(int i = 0; i < actionTable[1].length; i++)
                                if(actionTable[1][i] == 109)
                                    tempb = true;

                            // drop the first menu entry when URL support is off
                            if(tempb)
                            {
                                // The new row is one entry shorter and slot i takes old slot i +
                                // 1, so index 0 is the one removed, wherever 109 was found.
                                int nu0[] = new int[actionTable[1].length - 1];
                                for(int i = 0; i < actionTable[1].length; i++)
                                    if(i < actionTable[1].length - 1)
                                        nu0[i] = actionTable[1][i + 1];

                                actionTable[1] = (int[])(int[])nu0;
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
                        // Frame 8 loads entry 12 of "/6" into sprites[12] with 3 palettes.
                        openResource("/6");
                        sprites[12] = loadSprite(12);
                        sprites[12].createPalettes(3);
                        Sprite.initPalettes(3, 10);
                        releaseData();
                    } else
                    if(frameCounter == 10)
                    {
                        // hudActor draws from sprites[12], so this step depends on frame 8 having
                        // run first.
                        hudActor = new Actor();
                        hudActor.sprite = sprites[12];
                        hudActor.posX = 10;
                        try
                        {
                            openResource("/3");
                            // Reads 13 sound clips from "/3" and builds a Sound from clip 0 with
                            // gain 80. Any failure here leaves sound unset without stopping the
                            // load.
                            soundData = new byte[13][];
                            for(int i = 0; i < 13; i++)
                                soundData[i] = readBytesAt(i);

                            releaseData();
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
                        if(soundsOn)
                            playSoundEffect(0);
                    }
                }
                catch(Exception e)
                {
                    e.toString();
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
                    font.drawString(graphics, getString(0, 24), 64, 3, 17);
                }
                break;

            case 33: // '!'
                drawResultScreen();
                break;

            case 34: // '"'
                drawPauseScreen();
                break;

            case 35: // '#'
                // Loading screen shown before returning to the main menu; it draws progress for 40
                // frames and then switches to screen 2.
                setClipRect(graphics, 0, 0, 128, 128);
                graphics.setColor(85);
                fillRect(graphics, 0, 0, 128, 128);
                font.selectPalette(7);
                font.drawString(graphics, getString(0, 24), 64, 3, 17);
                graphics.setColor(0xff0000);
                if(frameCounter <= 40)
                {
                    buttonActors[2].posX = 64;
                    buttonActors[2].posY = 45;
                    buttonActors[2].setAnimation(1);
                    buttonActors[2].animate(0, 0);
                    buttonActors[2].draw();
                    drawProgress(frameCounter);
                } else
                {
                    setMode(2);
                }
                try
                {
                    // Frame 2 releases resources and frame 4 calls loadOverlayFont when
                    // overlaySprite is null; errors are ignored.
                    if(frameCounter == 2)
                        releaseResources();
                    if(frameCounter == 4 && overlaySprite == null)
                        loadOverlayFont();
                }
                catch(Exception e) { }
                break;

            case 37: // '%'
            case 38: // '&'
                // Screen 38 shows the info for stage baseIndex until the back mask returns to
                // pendingAction.
                if(screen == 38)
                {
                    if(needsRedraw)
                    {
                        needsRedraw = false;
                        paintOverlay(-1);
                        drawStageInfo(baseIndex);
                        drawBanner(getString(0, 17), null);
                    }
                    if(isKeyPressed(131072))
                    {
                        setMode(pendingAction);
                        playSound(11);
                    }
                    break;
                }
                // Screen 37 browses 6 stages with wrap-around (5 goes to 0 forward, 0 goes to 5
                // back), showing string 103 + cursorIndex and arrows from parts 2 and 3 of
                // sprites[20].
                if(needsRedraw)
                {
                    needsRedraw = false;
                    paintOverlay(-1);
                    drawStageInfo(cursorIndex);
                    font.drawText(graphics, getString(0, 103 + cursorIndex), 64, 123, 33);
                    sprites[20].drawPart(graphics, 2, 0, 28, 116, 0, 0, 0);
                    sprites[20].drawPart(graphics, 3, 0, 100, 116, 0, 0, 0);
                    drawBanner(getString(0, 17), null);
                }
                if(isKeyPressed(8256) || isKeyPressed(4112) || isKeyPressed(131072))
                    needsRedraw = true;
                if(isKeyPressed(8256))
                {
                    cursorIndex = ++cursorIndex % 6;
                    playSound(9);
                } else
                if(isKeyPressed(4112))
                {
                    cursorIndex = cursorIndex <= 0 ? 5 : --cursorIndex;
                    playSound(9);
                }
                // Leaving resets both selections to 0 and sets inputMode to 9.
                if(isKeyPressed(131072))
                {
                    setMode(pendingAction);
                    playSound(11);
                    cursorIndex = 0;
                    helpSelection = 0;
                    inputMode = 9;
                }
                break;

            case 39: // '\''
            case 40: // '('
                // Screen 40 describes option cursorIndex, with title string 111 + cursorIndex and
                // body string 115 + cursorIndex; it opens when a locked option is chosen.
                if(screen == 40)
                {
                    if(needsRedraw)
                    {
                        needsRedraw = false;
                        paintOverlay(-1);
                        font.selectPalette(7);
                        font.drawString(graphics, getString(0, 111 + cursorIndex), 64, 5, 17);
                        short widths[] = font.wrapText(getString(0, 115 + cursorIndex), 126);
                        font.drawWrappedText(graphics, getString(0, 115 + cursorIndex), widths, 64, 64, 0, 999, 3);
                        drawBanner(getString(0, 17), null);
                    }
                    if(isKeyPressed(131072))
                    {
                        setMode(pendingAction);
                        playSound(11);
                    }
                    break;
                }
                if(needsRedraw)
                {
                    needsRedraw = false;
                    paintOverlay(-1);
                    font.selectPalette(7);
                    font.drawString(graphics, getString(0, 110), 64, 5, 17);
                    // Options menu: actionTable row 10 drawn at (79, 50) under heading string 110.
                    showMenu(10, 79, 50);
                    drawBanner(getString(0, 17), getString(0, 16));
                }
                if(isKeyPressed(16388) || isKeyPressed(33024) || isKeyPressed(32) || isKeyPressed(131072) || isKeyPressed(262144) || isKeyPressed(65536))
                    needsRedraw = true;
                moveCursor(actionTable[10].length);
                if(isKeyPressed(327712))
                {
                    // Option 0 toggles only when the low nibble of saveData[20] is at least 6. An
                    // option n above 0 toggles only when column n - 1 is complete. Choosing a
                    // locked option opens its description on screen 40.
                    if(cursorIndex == 0 && (saveData[20] & 0xf) >= 6)
                    {
                        if(isOptionEnabled(cursorIndex))
                            setOption((byte)cursorIndex, false);
                        else
                            setOption((byte)cursorIndex, true);
                    } else
                    if(cursorIndex != 0 && isColumnComplete(cursorIndex - 1))
                    {
                        if(isOptionEnabled(cursorIndex))
                            setOption((byte)cursorIndex, false);
                        else
                            setOption((byte)cursorIndex, true);
                        if(cursorIndex == 2 || cursorIndex == 3)
                        {
                            // Toggling option 2 or 3 recomputes healthMax: 100 while option 3 is
                            // on, 60 otherwise, with Actor attribute 1 scaled to match. For
                            // example, 30 of 60 becomes 30 * 100 / 60 = 50; integer division
                            // rounds down, so 31 becomes 51, and going back gives 30.
                            byte previousMax = healthMax;
                            if(isOptionEnabled(3))
                                healthMax = 100;
                            else
                                healthMax = 60;
                            // rescale the current value to the new maximum
                            Actor.attributes[1] = Actor.attributes[1] * healthMax / previousMax;
                            // Panel animations follow the maximum: 60 gives bottomPanel 12 with
                            // dialogBack 59 or 50, and 100 gives 14 with 61 or 52; the first of
                            // each pair applies while option 2 is on.
                            if(healthMax == 60)
                            {
                                bottomPanel.setAnimation(12);
                                if(isOptionEnabled(2))
                                    dialogBack.setAnimation(59);
                                else
                                    dialogBack.setAnimation(50);
                            } else
                            {
                                bottomPanel.setAnimation(14);
                                if(isOptionEnabled(2))
                                    dialogBack.setAnimation(61);
                                else
                                    dialogBack.setAnimation(52);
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
                    cursorIndex = savedCursor;
                    helpSelection = savedCounter;
                    playSound(11);
                }
                break;

            case 41: // ')'
                // Unlock notice. On repaint it sets the first clear flag whose condition holds,
                // checking 32 (baseIndex 6) and then 64, 128 and 256 (columns 0 to 2 complete),
                // and announces option 0 to 3 for it. checksum is stored at offset 15 afterwards.
                if(needsRedraw)
                {
                    needsRedraw = false;
                    paintOverlay(-1);
                    selectedOption = 0;
                    if(baseIndex == 6 && isFlagClear(32))
                    {
                        setFlags(32);
                        selectedOption = 0;
                    } else
                    if(isColumnComplete(0) && isFlagClear(64))
                    {
                        setFlags(64);
                        selectedOption = 1;
                    } else
                    if(isColumnComplete(1) && isFlagClear(128))
                    {
                        setFlags(128);
                        selectedOption = 2;
                    } else
                    if(isColumnComplete(2) && isFlagClear(256))
                    {
                        setFlags(256);
                        selectedOption = 3;
                    }
                    writeInt(saveData, 15, checksum);
                    drawBanner(null, getString(0, 59));
                }
                // The body is drawn every frame, not only on repaint: heading string 123, name
                // string 119 + selectedOption and text string 115 + selectedOption.
                paintOverlay(-1);
                font.drawText(graphics, getString(0, 123), 64, 5, 3);
                font.drawText(graphics, getString(0, 119 + selectedOption), 64, 22, 3);
                font.drawText(graphics, getString(0, 115 + selectedOption), 64, 70, 3);
                drawBanner(null, getString(0, 59));
                if(isKeyPressed(327712))
                {
                    playSound(10);
                    // Pending notices are shown one per confirm. After the last one, the next
                    // stage intro on screen 9 follows; once baseIndex has reached 6, it is reset
                    // to stage 0 together with the cursor and screen 24 follows instead.
                    if(bonusCount > 1)
                    {
                        needsRedraw = true;
                        bonusCount--;
                        break;
                    }
                    bonusCount = 0;
                    if(baseIndex < 6)
                    {
                        setMode(9);
                        break;
                    }
                    baseIndex = 0;
                    cursorIndex = 0;
                    setMode(24);
                }
                break;

            default:
                break;
            }
            // Clearing paused here confines it to the frame in which it was seen.
            graphics = null;
            paused = false;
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
            // stateTicks counts frames with the same nonzero held bits. A change sets it to -1,
            // and each frame after that adds one, so it reads 0 one frame after the change.
            if(keysNew != keysHeld)
                stateTicks = -1;
            if(keysNew != 0)
                stateTicks++;
            // The values gathered since the last frame move into keysNew, keysDown and
            // keysReleased, and the gathering fields are cleared, so each press collected in
            // keysPressed shows in keysDown for one following paint.
            keysNew = keysHeld;
            keysDown = keysPressed;
            keysReleased = keysUpBits;
            keysPressed = keysUpBits = 0;
        }
        catch(Exception e)
        {
            // Any exception ends this frame's work, but the pacing sleep below still runs.
            e.toString();
        }
        try
        {
            // lastFrameTime is capped at the current time in case the clock went backwards. The
            // sleep is frameDelay minus the time since the previous sleep ended, and never less
            // than 1 ms: with a delay of 80, 30 ms used gives a 50 ms sleep and 100 ms used gives
            // 1 ms.
            long currentTime = System.currentTimeMillis();
            lastFrameTime = Math.min(lastFrameTime, currentTime);
            Thread.sleep(Math.max(1L, frameDelay - (currentTime - lastFrameTime)));
            lastFrameTime = System.currentTimeMillis();
        }
        catch(Exception e) { }
    }

    /**
     * Copied into hintCount each time a stage starts.
     */
    private static int defaultScore;
    public static int dragX;
    public static Actor player;

    private static short paletteData[];
    /**
     * 256 ints loaded from "/1" on step 4 of screen 32.
     */
    private static int randomTable[];
    private static int helpSelection;
    /**
     * While true, dialog text can be skipped with the back mask, and the banner shows string 19.
     */
    private static boolean busy;
    /**
     * Set when a busy dialog is skipped.
     */
    private static boolean confirmed;
    /**
     * Save block accessed by offset: bytes at 6, 8 and 14, ints at 10 and 15, a short at 22, and
     * per-level bytes at 19 to 21 holding the stage in the high nibble and a count in the low
     * nibble.
     */
    static byte saveData[];
    /**
     * Int read from save offset 15 and written back there after unlock flags are set.
     */
    private static int checksum;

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
     * Held bits, copied into keysNew at the end of each paint and compared there to update
     * stateTicks.
     */
    private static int keysHeld;
    private static int keysNew;
    static int stateTicks;
    private static int keysReleased;
    private static int keysUpBits;
    private static int lastKeyState;
    private static int repeatCount;

    /**
     * Start entry of each bonus page; page p covers entries from bonusTable[p] up to bonusTable[p
     * + 1].
     */
    private static int bonusTable[];
    private static int bonusPage;
    private static int bannerY;
    private static String currentText;
    private static int scoreStep;
    /**
     * Music, sound and effect switches, all set together by the choice on screen 23.
     */
    private static boolean musicOn;
    private static boolean soundsOn;
    private static boolean effectsOn;

    private static Sound sound;
    /**
     * 13 clips read from "/3"; clip 0 builds the Sound.
     */
    private static byte soundData[][];
    /**
     * Actor created on step 10 of screen 32 that draws from sprites[12]; dialog rows set its
     * animation according to their style.
     */
    private static Actor hudActor;
    private static boolean cursorEnabled;
    private static boolean bigText;
    /**
     * Selects the text layout on screen 21; set to -1 when a bottom-box text closes.
     */
    public static int currentLevel2;
    /**
     * Current row of textLines in a dialog; rows advance until this reaches lastRow, which ends
     * the dialog.
     */
    private static int cursorRow;
    private static int lastRow;
    private static String textLines[];
    private static int textStyles[];
    public static int activeAnim;

    /**
     * How far the current text has scrolled; it resets to 0 on a new row or when a text closes.
     */
    private static int scrollOffset;
    private static int pageOffset;

    /**
     * Set to the paint Graphics on screen 1 and used for drawing lines on screen 12; unlike
     * graphics, it is not set back to null at the end of paint.
     */
    private static Graphics cachedGraphics = null;
    private static MIDlet midlet;

    private static InputStream resourceStream;
    private static int loadedBytes;
    /**
     * Zeroed before a resource object is read, then added to loadedBytes.
     */
    private static int bytesRead = 0;

}
