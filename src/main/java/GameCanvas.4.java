/*
 * Runs a 128x128 game screen, with a per-frame handler for a two-entry menu, one for play, one for
 * the end-of-stage results, and the scene drawing. All state lives in static fields, so the
 * methods pass almost nothing as arguments and talk through shared globals such as screen,
 * cursorIndex, needsRedraw and baseIndex. updateGame advances the actors (or only the scripts
 * while animating) and then calls drawScene. drawScene repaints only newly exposed map tiles into
 * a wrapping buffer, copies the visible part out, sorts the actors by posY into drawList and draws
 * the HUD overlays on top. finishLevel scores and saves once on entry, then draws the results and
 * picks the next mode on confirm.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends FullCanvas implements Listener, Runnable {
    // ── State fields ───────────────────────────────────────────
    private static Sprite font;
    public static Sprite[] sprites;
    private static Graphics graphics;
    public static int screen;
    public static int frameCounter;
    public static long frameTime;
    public static boolean paused;
    public static int camX;
    public static int camY;
    public static int lives;
    public static int coins;
    public static int coinCount;
    public static int colOffset;
    public static int currentSlot;
    public static int[] colorTable;
    private static int visualState;
    public static int mode;
    public static int followMask;
    public static Actor cursorSprite;
    public static Actor hud;
    private static boolean transitioning;
    private static boolean needsRedraw;
    private static boolean muted;
    static int[] levelData2;
    public static int baseIndex;
    public static boolean hasDialog;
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
    public static int[][] tileMap;
    public static int gridSize;
    /**
     * Bit (stage * 3 + goal) is set once that goal of that stage has been met, so six stages of
     * three goals use bits 0 to 17.
     */
    private static int achievedBits;
    /**
     * Treated as a byte of bit flags by setFlag and hasFlag, and written to saveData offset 14 by
     * finishLevel.
     */
    private static byte animSpeed;
    public static int[] stats;
    private static int[] labelIds;
    private static int[][] goalTypes;
    private static int[][] goalValues;
    private static int[] levelScores;
    public static boolean timerActive;
    public static long countdown;
    /**
     * Acts as a one-time guard in finishLevel: the scoring and saving block runs only while this
     * is false, then sets it true.
     */
    private static boolean keyHeld;
    private static int bonusCount;
    private static int[] recordIds;
    private static Actor[] buttonActors;
    public static int currentLevel;
    public static int cursorIndex;
    public static boolean gameOver;
    public static int animTimer;
    public static int alpha;
    private static Actor leftPanel;
    private static Actor backgroundScene;
    public static byte healthMax;
    public static byte energy;
    private static byte defaultLeft;
    private static byte defaultRight;
    public static String appVersion;
    public static int fontSize;
    public static boolean panelDirty;
    public static int hintCount;
    private static int defaultScore;
    public static int dragX;
    /**
     * When set, drawScene repaints the whole visible tile range rather than just the strips that
     * scrolled in, then clears it.
     */
    private static boolean animating;
    /**
     * lastLeft, lastTop, lastRight and lastBottom hold the tile range drawn into the buffer on the
     * previous frame; drawScene compares against them.
     */
    private static int lastLeft;
    private static int lastTop;
    private static int lastRight;
    private static int lastBottom;
    public static Actor player;
    public static Actor spawnSprite;
    public static Actor[] actors;
    public static int actorCount;
    /**
     * The actors to draw this frame, kept in ascending posY order by addToDrawList and emptied at
     * the start of each drawScene.
     */
    public static Actor[] drawList;
    public static int drawCount;
    private static Actor[] extras;
    private static int extraCount;
    private static int mapWidth2;
    private static int mapHeight3;
    private static boolean confirmed;
    private static boolean controlsLocked;
    public static Actor activeActor;
    static byte[] saveData;
    private static int checksum;
    private static String[] textLines;
    private static int frameTicks;
    /**
     * Frame countdown for the text box in drawScene; frameTicks is the scroll position passed to
     * drawLines.
     */
    private static int scrollX;
    private static Graphics bufferGraphics = null;

    /**
     * Per-frame handler for a two-entry menu. The full repaint happens only on frames where
     * needsRedraw is set, but the banner is drawn on every frame.
     */
    private static void updatePauseMenu() {
        if (paused) {
            needsRedraw = true;
        }
        // The cursor only takes the values 0 and 1. The sound plays only when the value really
        // changes, but a repaint is requested either way.
        if (isKeyHeld(16388)) {
            if (cursorIndex != 0) playSound(9);
            needsRedraw = true;
            cursorIndex = 0;
        } else if (isKeyHeld(33024)) {
            if (cursorIndex != 1) playSound(9);
            needsRedraw = true;
            cursorIndex = 1;
        }
        if (needsRedraw) {
            graphics.setColor(0x55);
            fillRect(graphics, 0, 0, 128, 128);
            // While paused, each repaint also forces the cursor to 1, so the second entry is
            // selected whenever a repaint happens in that state.
            if (paused) {
                graphics.setColor(0x55);
                fillRect(graphics, 0, 0, 128, 128);
                drawBanner(getString(0, 17), getString(0, 16));
                cursorIndex = 1;
            }
            drawMenuFrame(5, 64, 84);
            setClipRect(graphics, 0, 0, 128, 128);
            font.setFont(7);
            if (!muted) {
                font.drawCentered(graphics, getString(0, 86), 64, 53, Graphics.VCENTER
                        | Graphics.HCENTER);
            } else {
                font.drawCentered(graphics, getString(0, 87), 64, 33, Graphics.VCENTER
                        | Graphics.HCENTER);
            }
            // Clearing the flag limits the full repaint to a single frame until a key or the
            // paused state asks for another.
            needsRedraw = false;
        }
        drawBanner(getString(0, 17), null);
        // On confirm, entry 0 starts play and entry 1 plays sound 11 and leaves to mode 33.
        if (isKeyHeld(327712)) {
            if (cursorIndex == 0) {
                // Entry 0 passes !muted to beginPlay; only the unmuted path clears held keys and
                // resets the cursor first.
                if (!muted) {
                    cursorIndex = 0;
                    clearKeys();
                    playSound(10);
                    beginPlay(true);
                } else {
                    playSound(10);
                    beginPlay(false);
                }
            } else {
                needsRedraw = true;
                cursorIndex = 0;
                playSound(11);
                setMode(33);
                clearKeys();
            }
        }
        // This key always takes the same exit as entry 1, whatever the cursor position.
        if (isKeyHeld(131072)) {
            needsRedraw = true;
            cursorIndex = 0;
            playSound(11);
            setMode(33);
            clearKeys();
        }
    }

    /**
     * Inserts a so that posY stays ascending. The scan stops at the first posY not below a.posY,
     * so a goes before any actor with the same posY: with 10, 20, 30 and a.posY 20, a lands at
     * index 1. drawList must have room for drawCount + 1 entries.
     */
    private static void addToDrawList(Actor a) {
        
        // Linear search for correct insertion position
        int i = 0;
        while (i < drawCount && drawList[i].posY < a.posY) i++;
        // Shift elements to the right
        for (int j = drawCount; j > i; j--) drawList[j] = drawList[j - 1];
        drawList[i] = a;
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
        if (isKeyHeld(2048)) Actor.showHitboxes = !Actor.showHitboxes;
        int i, j;
        // ── While scripts run, only the scripts advance ──────
        if (isAnimating()) {
            // The spawn marker is taken out of the actor list and forgotten, so it is neither
            // updated nor drawn while the scripts run.
            removeActor(spawnSprite);
            spawnSprite = null;
            runScripts();
        } else {
            player.update();
            if (player.attached != null) player.attached.update();
            if (player.overlay != null) player.overlay.update();
            // ── Zone trigger check ───────────────────
            if (levelData2[baseIndex] == 5) {
                int [] rect;
                for (i = 0; i < gridSize; i++)
                    if (Actor.containsZone(rect = tileMap[i], player.zone)) {
                        // On entering a zone, the matching kind/subtype pairs inside it that lack
                        // 0x100 get flag 0x10. The update loop below then updates them regardless
                        // of phase or 0x20.
                        if (tileMap[i][4] == 0) {
                            tileMap[i][4] = 1;
                            for (j = 0; j < actorCount; j++)
                                if (actors[j] != null
                                        && (actors[j].flags & 0x100) == 0
                                        && ((actors[j].kind == 17 && actors[j].subtype == 28)
                                        || (actors[j].kind == 9 && actors[j].subtype == 38)
                                        || (actors[j].kind == 4 && (actors[j].subtype == 47
                                        || actors[j].subtype == 49)))
                                        && Actor.containsZone(rect, actors[j].zone)
                                        && (actors[j].flags & 0x10) == 0) {
                                    actors[j].flags |= 0x10;
                                }
                        }
                    } else if (tileMap[i][4] != 0) {
                        // On leaving, 0x10 is removed from every actor in the zone except kind 22,
                        // and any attached actor has its 0x100 bit cleared and is detached.
                        tileMap[i][4] = 0;
                        for (j = 0; j < actorCount; j++)
                            if (actors[j] != null
                                    && (actors[j].flags & 0x100) == 0
                                    && actors[j].kind != 22
                                    && Actor.containsZone(rect, actors[j].zone)
                                    && (actors[j].flags & 0x10) != 0) {
                                actors[j].flags &= ~0x10;
                                if (actors[j].attached != null) {
                                    actors[j].attached.flags &= ~0x100;
                                    actors[j].attached = null;
                                }
                            }
                    }
            }
            // ── Update all active actors ──────────────
            for (i = 0; i < actorCount; i++) {
                if (actors[i] != null) actors[i].act();
                if (actors[i] != null && (actors[i].flags & 0x100) == 0
                        && (actors[i].phase < 2
                        && (actors[i].flags & 0x20) == 0
                        || (actors[i].flags & 0x10) != 0)) {
                    actors[i].update();
                    if (actors[i] != null && actors[i].attached != null)
                        actors[i].attached.update();
                    if (actors[i] != null && actors[i].overlay != null)
                        actors[i].overlay.update();
                }
            }
        }

        // ── Flush pending animations ─────────────────────
        if (confirmed) {
            while (isAnimating()) runScripts();
            // All pending scripts were run to completion above; clearing the request stops later
            // frames from doing it again.
            confirmed = false;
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
        if (activeActor != null) {
            activeActor.update();
            activeActor.animate();
        }
        // Leaves play for mode 14 with the cursor reset to 0.
        if (isKeyHeld(262144)) {
            cursorIndex = 0;
            setMode(14);
        }
        updateCamera(visualState);
    }

    /**
     * Tiles are 10 pixels square, and the play area is 128x108 starting at y 20. Tiles are painted
     * into a buffer that wraps at 140x120 pixels, so only the tiles that scroll in need painting.
     * The visible window is then copied out of that buffer, and the actors and HUD are drawn on
     * top.
     */
    private static void drawScene() {
        int mapX = camX;
        int mapY = camY;
        int xs = mapX;
        // For a negative mapY, subtracting 10 before dividing makes the top row round downward:
        // mapY -5 becomes -15, which gives row -1 rather than 0. The value is restored two steps
        // later.
        if (mapY < 0)
            mapY -= 10;
        int xs2 = xs / 10;
        int drawLeft = xs2;
        // The last tile column touching the 128-pixel view; camX 25 gives columns 2 to 15.
        int xe = (xs + 128 - 1) / 10;
        int drawRight = xe;
        int ys = mapY / 10;
        int ye = (mapY + 108 - 1) / 10;
        if (mapY < 0)
            mapY += 10;
        // Only the start column and start row are clamped to the map. xe and ye keep their raw
        // values, and the top row may stay negative when the stage's levelData2 entry is 3.
        if (xs2 < 0) {
            xs2 = 0;
            drawLeft = 0;
        } else if (xs2 > mapWidth2 - 1) {
            xs2 = mapWidth2 - 1;
        }
        if (ys < 0 && levelData2[baseIndex] != 3) {
            ys = 0;
        } else if (ys > mapHeight3 - 1) {
            ys = mapHeight3 - 1;
        }
        // Redraw only the tile columns/rows that scrolled into view
        if (!animating && (xs2 != lastLeft || xe != lastRight)) {
            if (xe < lastLeft || xs2 > lastRight) {
                animating = true;
            } else if (xs2 < lastLeft) {
                drawLeft = lastLeft;
                drawMapRegion(xs2, ys, lastLeft - 1, ye);
            } else if (xe > lastRight) {
                drawRight = lastRight;
                drawMapRegion(lastRight + 1, ys, xe, ye);
            }
        }
        // The row pass works the same way, limited to the column span left by the column pass.
        if (!animating && (ys != lastTop || ye != lastBottom)) {
            if (ye < lastTop || ys > lastBottom) {
                animating = true;
            } else if (ys < lastTop) {
                drawMapRegion(drawLeft, ys, drawRight, lastTop - 1);
            } else if (ye > lastBottom) {
                drawMapRegion(drawLeft, lastBottom + 1, drawRight, ye);
            }
        }
        if (animating) {
            animating = false;
            drawMapRegion(xs2, ys, xe, ye);
        }
        lastLeft = xs2;
        lastTop = ys;
        lastRight = xe;
        lastBottom = ye;
        // Negative mapY is folded into 0..119 so that it can index the wrapping buffer: -5 % 120
        // is -5, and adding 120 gives 115.
        if (mapY < 0)
            mapY = mapY % 120 + 120;
        // vpx1 and vpy1 give the view's top-left corner inside the 140x120 buffer, and vpx2 and
        // vpy2 give its wrapped far edges. When a far edge is not beyond the start, the view
        // crosses the buffer edge and is copied in two or four pieces. With camX 100, vpx2 is 88,
        // so 40 pixels are taken from x 100 and 88 pixels from x 0, placed at x 40.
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
        setViewport(0, 20, 128, 108);
        drawCount = 0;
        int i;
        // Collects the actors to draw. Flag 0x80 hides an actor completely.
        for (i = 0; i < actorCount; i++) {
        
        	Actor a;
	        if (actors[i] != null && ((a = actors[i]).flags & 0x80) == 0) {
	            if (!a.isOnScreen() && (a.flags & 0x10) == 0
	                    && (a.flags & 0x100) == 0) {
	                // a is known to be non-null here, so this block never runs
	                if (a == null) {
	                    a.dispose();
	                    if (player.subtype != 230 && player.subtype != 231) {
	                        Actor.pendingItem = null;
	                        Actor.pendingCount = 0;
	                        Actor.pendingIndex = 0;
	                    }
	                }
	            } else if (a.kind != 22 && a.kind != 2
	                    && (!isAnimating() || a.kind != 12)) {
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
                if (extras[i] != null && (a = extras[i]).isOnScreen()
                        && (a.flags & 0x80) == 0) {
                    addToDrawList(a);
                }
            }
        // The player goes through the same sorted insert, so it overlaps correctly with actors
        // above and below it.
        if ((player.flags & 0x80) == 0)
            addToDrawList(player);
        // Drawing in ascending posY order paints lower actors over higher ones.
        for (i = 0; i < drawCount; i++) {
        	Actor a;
            (a = drawList[i]).animate();
            if (a.overlay != null && a.overlay.isOnScreen()
                    && (a.overlay.flags & 0x80) == 0) {
                a.overlay.animate();
            }
            if (a.kind == 21) {
            	Actor self = a;
                if (a.kind == 21 && self.subtype != 8 && self.subtype != 0
                        && !isAnimating() && screen == 8) {
                	sprites[12].drawAt(graphics, 76, 70, 125, 0);
                    // The charge bar is charge * 95 / 900 pixels wide, so a charge of 900 fills 95
                    // pixels and 450 gives 47. Below 90 the bar blinks red and white on alternate
                    // frames, below 450 it is yellow, and from 450 up it is green.
                    if (self.charge < 90) {
                        graphics.setColor(frameCounter % 2 == 0 ? 0xFF0000
                                : 0xFFFFFF);
                        fillRect(graphics, 19, 123,
                                self.charge * 95 / 900, 2);
                    } else if (self.charge < 450) {
                        graphics.setColor(0xffff00);
                        fillRect(graphics, 19, 123,
                                self.charge * 95 / 900, 2);
                    } else {
                        graphics.setColor(0x00ff00);
                        fillRect(graphics, 19, 123,
                                self.charge * 95 / 900, 2);
                    }
                }
            }
        }
        // The HUD is drawn only while no scripts run; the panel itself is repainted only when
        // panelDirty is set or leftPanel's subtype is 27 or 28.
        if (!isAnimating()) {
            i = baseIndex;
            if (panelDirty || leftPanel.subtype == 27 || leftPanel.subtype == 28) {
	            setClipRect(graphics,0, 0, 128, 20);
	            graphics.setColor(0x0f1a30);
	            fillRect(graphics,0, 0, 128, 20);
	            fillRect(graphics, 0, 0, 128, 0);
                fillRect(graphics, 0, 20, 128, 0);
                graphics.setColor(0x24b1d9);
                if (healthMax == 0)
                    healthMax = 60;
                // The cap is 100 when flag 3 is set and 60 otherwise, and counts[1] is clamped to
                // it before the bar is sized.
                if (hasFlag(3)) {
                    healthMax = 100;
                } else {
                    healthMax = 60;
                }
                if (Actor.counts[1] > healthMax)
                    Actor.counts[1] = healthMax;
                setClipRect(graphics, 0, 0, 128, 128);
                leftPanel.setPosition(0, 0);
                leftPanel.layout();
                int[] rect = backgroundScene.getBounds();
                // The fill is clipped to counts[1] / healthMax of backgroundScene's width: a width
                // of 40 at 30 of 60 shows 20 pixels. A nonzero value that works out to 0 or 1
                // pixel is widened to 2 so that it stays visible.
                int mw = (rect[2] - rect[0]) * Actor.counts[1]
                        / healthMax;
                setClipRect(graphics, rect[0], rect[1], Actor.counts[1] != 0
                        && mw <= 1 ? 2 : mw, rect[3] - rect[1]);
                backgroundScene.setPosition(0, 0);
                backgroundScene.layout();
                setClipRect(graphics, 0, 0, 128, 128);
                panelDirty = false;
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
                sprites[12].drawAt(graphics, 94, 94 - addon, 10, 0);
                font.setFont(7);
                if (hasFlag(0)) {
                    font.drawText(graphics, " " + dragX + "/"
                                    + goalValues[baseIndex][0], 114 - addon, 10,
                            Graphics.VCENTER | Graphics.LEFT);
                } else {
                    font.drawText(graphics, " " + dragX,
                            114 - addon, 10, Graphics.VCENTER
                                    | Graphics.LEFT);
                }
            }
            // appVersion is shown while fontSize counts down; when it reaches 0 the text is
            // dropped and the HUD is marked for repaint. A negative fontSize is never decremented,
            // so the text stays up.
            if (appVersion != null && fontSize != 0) {
                graphics.setColor(0);
                fillRect(graphics, 0, 83, 128, 45);
                font.drawCentered(graphics, appVersion, 64, 90,
                        Graphics.TOP | Graphics.HCENTER);
                if (fontSize > 0)
                    fontSize--;
                if (fontSize == 0) {
                    appVersion = null;
                    panelDirty = true;
                }
            }
            // The timer is shown in whole seconds: a countdown of 12500 is displayed as 12.
            if (timerActive && screen != 14) {
                setClipRect(graphics, 0, 0, 128, 128);
                graphics.setColor(0x000000);
                graphics.setColor(0xffff00);
                font.setFont(6);
                int oldfont = font.getFont();
                font.drawText(graphics, getString(0, 58) + ":"
                                + (countdown / 1000), 2, 42,
                        Graphics.LEFT | Graphics.TOP);
                font.setFont(oldfont);
            }
        }
        if (frameCounter < 45) {
            i = baseIndex;
        }
        // alpha moves toward animTimer in steps of 20 and snaps to it once the gap is under 20:
        // going from 0 to 60 it passes 20, 40 and then 60. Bars alpha pixels tall cover the top
        // and bottom of the screen.
        if (animTimer != alpha) {
            int mdis;
            if ((mdis = animTimer - alpha) > -20 && mdis < 20)
                alpha = animTimer;
            else if (animTimer == 20 && alpha == 0)
                alpha = 20;
            else {
                if (mdis > 0)
                    alpha += 20;
                else
                    alpha -= 20;
            }
        }
        graphics.setClip(0, 0, 128, 128);
        if (alpha > 0) {
            graphics.setColor(0);
            fillRect(graphics, 0, 0, 128, alpha);
            fillRect(graphics, 0, 128 - alpha, 128, alpha);
            // Bars no taller than the 20-pixel HUD mark the panel for repaint.
            if (alpha <= 20)
                panelDirty = true;
        }
        if (isAnimating()) {
            if (controlsLocked) {
                drawBanner(getString(0, 19), "");
            }
        }
        // The label is visible on frames where blinkTimer % 8 is below 4, which gives two blinks
        // before the counter returns to -1.
        if (blinkTimer >= 0) {
            blinkTimer++;
            if (blinkTimer % 8 < 4) {
                int oldfont = font.getFont();
                font.setFont(7);
                font.drawText(graphics, getString(0, 65), 120, 50, Graphics.TOP
                        | Graphics.RIGHT);
                font.setFont(oldfont);
            }
            if (blinkTimer >= 16)
                blinkTimer = -1;
        }
        // The message stays on screen while messageTimer is 0 or more, and the timer drops by one
        // on every frame that shows it.
        if (messageTimer >= 0 && pendingText != null) {
                font.setFont(7);
                int oldfont = font.getFont();
                font.setFont(6);
                font.drawText(graphics, pendingText, 64, 112,
                        Graphics.BOTTOM | Graphics.HCENTER);
                font.setFont(oldfont);
                messageTimer--;
        } else {
            pendingText = null;
        }
        // The box redraws while scrollX counts down. Each time scrollX hits 0, frameTicks moves
        // forward by 2 and the count restarts at 12, until frameTicks reaches wrappedText[0] - 2.
        // After that the box stops once scrollX runs out.
        if (scrollX > 0 && textLines[0] != null) {
            String line = textLines[0];
            short[] wrappedText = font.layoutText(line, 92);
            short wideWidth = wrappedText[0];
            graphics.setColor(0xffffff);
            fillRect(graphics, 0, 98, 128, 30);
            graphics.setColor(0x000000);
            fillRect(graphics, 1, 99, 126, 28);
            font.drawLines(graphics, line, wrappedText, 64, 105,
                    frameTicks, 2, 1);
            scrollX--;
            if (frameTicks < wideWidth - 2 && scrollX <= 0) {
                frameTicks += 2;
                scrollX = 12;
            }
        }
        
        graphics.setClip(0, 121, 11, 7);
        sprites[12].drawAt(graphics, 96, 11, 126, 0);
        sprites[12].drawAt(graphics, 96, 11, 126, 0);
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Bit index is i * 3 + i1, where i is the stage and i1 the goal: stage 2, goal 1 tests bit 7.
     */
    private static boolean isAchieved(int i, int i1) {
        if ((achievedBits & 1 << i * 3 + i1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests goal i across stages 0 to 5; i is passed as the goal argument of isAchieved.
     */
    private static boolean isColumnComplete(int i) {
        for (int i1 = 0; i1 < 6; i1++) {
            if (!isAchieved(i1, i)) {
                return false;
            }
        }
        return true;
    }

    private static void setAchieved(int i, int i1) {
        // The shift happens before the mask, so bits above 19 are dropped.
        achievedBits |= 1 << i * 3 + i1 & 0xfffff;
    }

    private static void setFlag(byte bit, boolean on) {
        if (on) {
            // Masking with 0xff limits the bit to the byte; the compound assignment narrows the
            // result back to a byte.
            animSpeed |= 1 << bit & 0xff;
            return;
        }
        animSpeed &= ~(1 << bit & 0xff);
    }

    public static boolean hasFlag(int i) {
        if ((animSpeed & 1 << i) != 0) {
            return true;
        }
        return false;
    }

    public static void incrementStat(int i) {
        stats[i]++;
    }

    /**
     * Only the first six entries are cleared. finishLevel reads entry 2 as milliseconds, along
     * with entries 3 and 5.
     */
    private static void resetStats() {
        for (int i = 0; i < 6; i++) {
            stats[i] = 0;
        }
    }

    /**
     * The first call after a stage does the scoring, unlocking and saving once, guarded by
     * keyHeld. Every call then repaints the results when asked and moves on when confirm is held.
     * Because baseIndex has already been advanced, the results use baseIndex - 1.
     */
    private static void finishLevel() {
        int thisscore = levelScores[currentLevel];
        
	    int[] hscores = stats;
	    if(!keyHeld)
	    {
			releaseResources();
			freeBuffer();
	        keyHeld = true;
		    
		    // The best score is kept per level and stage at offset 55 + level * 12 + stage * 2:
		    // level 1, stage 2 is at offset 71.
		    if(thisscore > readShort(saveData, 55 + currentLevel*12 + (baseIndex << 1)))
		        writeShort(saveData, 55 + currentLevel*12 + (baseIndex << 1),(short)thisscore);
		
		    // Goal rules: type 94 needs dragX at or above 90% of the target (45 for a target of
		    // 50); type 96 needs whole seconds from stats[2] at or under the target; type 100
		    // needs stats[5] at or above it; type 98 needs stats[3] strictly below it.
		    for(int i = 0;i < 3;i++)
		    {
		        if(goalTypes[baseIndex][i] == 94){int bar = goalValues[baseIndex][i]* 90/100;if(dragX >= bar)setAchieved(baseIndex,i);}
		        else if(goalTypes[baseIndex][i] == 96){if(stats[2]/1000 <= goalValues[baseIndex][i])setAchieved(baseIndex,i);}
		        else if(goalTypes[baseIndex][i] == 100){if(stats[5] >= goalValues[baseIndex][i])setAchieved(baseIndex,i);}
		        else if(goalTypes[baseIndex][i] == 98){if(stats[3] < goalValues[baseIndex][i])setAchieved(baseIndex,i);}
		
		    }
		
		    // baseIndex now names the next stage. bonusCount counts, among reaching stage 6 and
		    // each goal column completed over all six stages, those whose isFlagClear check also
		    // passes.
		    baseIndex++;bonusCount = 0;if(baseIndex == 6 && isFlagClear(32))bonusCount++;
		    if(isColumnComplete(0) && isFlagClear(64))bonusCount++;
		    if(isColumnComplete(1) && isFlagClear(128))bonusCount++;
		    if(isColumnComplete(2) && isFlagClear(256))bonusCount++;
		    defaultLeft = healthMax;
		    defaultRight = energy;
		    defaultScore = hintCount;
		    // Fixed save offsets: 8 holds the level, 15 the checksum, 10 the achievement bits and
		    // 14 the flag byte.
		    writeByte(saveData, 8, currentLevel);
		    writeInt(saveData, 15, checksum);
		    writeInt(saveData, 10, achievedBits);
		    writeByte(saveData, 14, animSpeed);
		
		    byte lockInfo = saveData[19 + currentLevel];
		
		    // Low nibble: highest stage reached, high nibble: current stage
		    if((lockInfo & 0xF) < baseIndex)
		    {
		        String k = "SAVE WITH LOCK: "+baseIndex;
		        // For example, finishing stage 3 with a stored low nibble of 2 writes 0x33. For
		        // stage 6 the high nibble is stored as 5, giving 0x56.
		        if(baseIndex != 6) writeByte(saveData, 19 + currentLevel, baseIndex << 4 | baseIndex);
		        else writeByte(saveData, 19 + currentLevel, baseIndex - 1 << 4 | baseIndex);
		    }
		    else
		    {
		        // When the stored best is already at or past this stage, only the high nibble
		        // changes.
		        if(baseIndex != 6) writeByte(saveData, 19 + currentLevel,baseIndex<<4 | (lockInfo&0xF));
		        else writeByte(saveData, 19 + currentLevel,(baseIndex-1)<<4 | (lockInfo&0xF));
		    }
		
		    writeShort(saveData, 47, (short)healthMax);
		    writeShort(saveData, 49, (short)energy);
		    writeShort(saveData, 51, (short)hintCount);
	        writeShort(saveData, 39, (short)0);
		
		    // Every save write above goes out in this single sync call.
		    syncSaveData(true);
		
		    playSound(3);
	    }
		
		
		// Holding confirm requests a repaint of the results.
		if(isKeyHeld(327712))
		{
			needsRedraw = true;
		}
			if (!transitioning) {
				if (needsRedraw) {
	                needsRedraw = false;
					// dragX is added to hintCount and saved only when frameCounter is 1. Setting
					// frameCounter to 25 straight after means later repaints do not add it again.
					if (frameCounter == 1) {
	                    defaultScore = hintCount += dragX;
			            writeShort(saveData, 51,(short)defaultScore);
	
						releaseResources();
			        }
					frameCounter = 25;
						
					graphics.setClip(0, 0, 128, 128);
	                paintOverlay(-1);
	                	
	                font.setFont(7);
	                font.drawText(graphics,getString(0, 49), 64, 4, Graphics.TOP
	                        | Graphics.HCENTER);
			                    
	                font.setFont(7);
	                int dis = 0;
	                graphics.setColor(0xffffff);
	                drawLine(graphics,0, 20, 128, 20);
	                
	                // Each goal takes three 10-pixel rows: the label with its icon, then the
	                // value, then a separator line.
	                for (int i = 0; i < 3; i++) {
	                    font.setFont(6);
	
	                    font.drawText(graphics,getString(0, labelIds[i]), 30, 30 + dis * 10,
	                            Graphics.VCENTER | Graphics.LEFT);
	
	                    // Icon frames 23 to 25 mark achieved goals and 26 to 28 unachieved ones,
	                    // with the latter drawn 3 pixels lower.
	                    if (isAchieved(baseIndex - 1, i)) {
	                    	sprites[20].drawFrame(graphics, i + 23, 10, 30 + dis * 10,
	                    			Graphics.VCENTER | Graphics.LEFT);
	                    } else {
	                    	sprites[20].drawFrame(graphics, i + 26, 10,
	                                33 + dis * 10, Graphics.VCENTER | Graphics.LEFT);
	                    }
	                    dis++;
	                    int valu = 0;
	                    String tmp = "-";
	                    if (goalTypes[baseIndex-1][i] == 94) {
	                        // Shown as a percentage of the target: dragX 45 against a target of 50
	                        // shows 45(90%).
	                        int perc = dragX * 100 / goalValues[baseIndex - 1][i];
	                        tmp = dragX + "(" + perc + "%)";
	                    } else if (goalTypes[baseIndex-1][i] == 96) {
	                        valu = stats[2] / 1000;
	                        tmp = formatTime(valu);
	                    } else if (goalTypes[baseIndex-1][i] == 100) {
	                        valu = stats[5];
	                        tmp = valu +"";
	                    } else if (goalTypes[baseIndex-1][i] == 98) {
	                        valu = stats[3];
	                        tmp = valu+"";
	                    }
	                    font.setFont(7);
	                    // The caption string id is the goal type plus 1.
	                    font.drawCentered(graphics,getString(0, goalTypes[baseIndex - 1][i] + 1) + " " + tmp, 64,
	                            30 + dis * 10+5, Graphics.VCENTER | Graphics.HCENTER);
	                    dis++;
	                    dis++;
	                    graphics.setColor(0xffffff);
	                    drawLine(graphics,0, 30 + dis * 10 - 10, 128, 30 + dis * 10 - 10);
	
	                }
	                drawBanner("",getString(0, 16));
				}
		    }
			else 
			{
				// During a transition the buffer is freed and the resources are reloaded, and a
				// repaint is queued for the next frame.
				freeBuffer();
				needsRedraw = true;
				loadResources();
			}
	    if(isKeyHeld(327712))
		{
			playSound(10);
			
			// Pending bonuses go first, to mode 41. Otherwise the next stage goes to mode 9, and
			// after the sixth stage the stage and cursor are reset and the game goes to mode 24.
			if(bonusCount > 0)
			{
				setMode(41);
				return;
			}
			else if(baseIndex < 6)
			{
				setMode(9);
                return;
			}
			else
			{
				baseIndex = 0;
				cursorIndex = 0;
				setMode(24);
			}
		}
	}

    /**
     * The bar is p * 100 / 40 pixels wide, so p of 40 fills 100 pixels and p of 10 gives 25.
     */
    private static void drawProgress(int p)
    {
		setClipRect(bufferGraphics,13,109,102,124);
		setClipRect(bufferGraphics,0, 0, 128, 128);
	    sprites[20].drawAt(graphics, 19, 13, 109, 0);
	    if(p > 0)
	    {
	        graphics.setColor(0xff0000);
	        fillRect(graphics, 14, 112, p*100/40, 4);
	        font.setFont(7);
	    }
	}

    /**
     * When undone is below 0, both the reset and the loop are skipped. recordFlags always ends
     * with bit value 2 set; on baseIndex 8, bit values 1 and 4 are cleared first.
     */
    private static void restoreRecords(int undone) {
        Actor.value = 0;
        if (undone >= 0) {
            Actor.resetRecords();
        }
        Actor.recordCount = 0;
        Actor.recordFlags = 0;
        for (int i = 0; i <= undone; i++) {
            Actor.applyRecord(recordIds[undone]);
        }
        if (baseIndex == 8) {
            Actor.recordFlags = Actor.recordFlags & ~1 & ~4;
        }
        Actor.recordFlags |= 2;
    }

    /**
     * Builds four button actors that share sprites[20], and only index 1 gets variant 0. An
     * exception stops creation at that point and is discarded.
     */
    private static void initMenuItems() {
	    try
	    {
	    	int i = 0;
	        
	    	for (i = 0; i < 4; i++) {
		    	buttonActors[i] = new Actor();
		    	buttonActors[i].sprite = sprites[20];
	
		    	if(i == 1)	    	
			    	buttonActors[1].setVariant(0);
		
	    	}
	    }
	    catch (Exception e) {e.toString();}	
    }

}
