import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite, font and image-cache class. One instance holds one packed sprite entry: palettes,
 * modules, frames (composites of module placements) and animations, plus an optional glyph table
 * when the entry is a font. The art is a blank placeholder: every module is drawn as a flat block
 * of its own size in its palette colour, with no pictures, unless a real image is handed in through
 * setImageData. The sizes, rectangles, durations, palettes and glyph widths are real data.
 * The entry format is documented on load() below (it is the project's own sprite entry format).
 *
 * Rendered module images (one per module and palette) are kept either in the sprite's own store
 * (buildCache) or in one of the shared cache slots (createCache/attachCache/unload). A sprite with
 * no usable cache simply draws its blocks directly.
 *
 * Drawing flags: bit 0 flips horizontally, bit 1 vertically. Frames are mirrored around their
 * anchor; a single module is mirrored in place (its top-left corner stays at x, y).
 */
public class Sprite {

	/** Number of shared cache slots (the game uses 0..6). */
	private static final int SLOT_COUNT = 16;

	/** Per slot: key (Long) to Image, or null when the slot does not exist. */
	private static final Hashtable[] slotImages = new Hashtable[SLOT_COUNT];

	/** Per slot: keys in the order they were added, oldest first, for eviction. */
	private static final Vector[] slotOrder = new Vector[SLOT_COUNT];

	/** Per slot: the most entries the slot keeps. */
	private static final int[] slotSize = new int[SLOT_COUNT];

	/** Guards the shared slots, which the paint and game threads may both touch. */
	private static final Object cacheLock = new Object();

	/** Source of the ids that tell the sprites' entries apart in the shared slots. */
	private static int nextUid = 1;

	/** Graphics anchor used for every image and block draw. */
	private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

	/**
	 * Flip bits (bit 0 X, bit 1 Y) to MIDP image transforms: none, TRANS_MIRROR (2),
	 * TRANS_MIRROR_ROT180 (1, a vertical flip) and TRANS_ROT180 (3, both).
	 */
	private static final int[] FLIP_TRANSFORMS = {
			javax.microedition.lcdui.game.Sprite.TRANS_NONE,
			javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
			javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
			javax.microedition.lcdui.game.Sprite.TRANS_ROT180 };

	/**
	 * First and last-plus-one character index that the next text draw prints; -1 means no limit.
	 * drawString, drawText and drawWrappedText skip the glyphs outside the range but keep their
	 * width; drawPartial lays out only the characters inside the range, as one line.
	 */
	static int textStart = -1, textEnd = -1;

	/** Written by the game after loading the font; not used here. */
	public int fontStyle;

	/** This sprite's id in the shared cache slots. */
	private final int uid;

	/** Cache slot this sprite renders into, or -1. */
	private int cacheSlot = -1;

	private int paletteCount;
	private int colorsPerPalette = 1;

	/** ARGB colours, palette by palette (colour c of palette p at p * colorsPerPalette + c). */
	private int[] colours = new int[0];

	/** Current palette, set by selectPalette and by the text escapes. */
	private int palette;

	private int moduleCount;
	private short[] moduleWidth = new short[0];
	private short[] moduleHeight = new short[0];
	private short[] moduleColour = new short[0];

	/** Decoded images handed in by setImageData, drawn instead of the flat blocks. */
	private Image[] moduleImages = new Image[0];

	private int frameCount;

	/** Per frame: 4 values a part (module, dx, dy, flags). */
	private short[][] frameParts = new short[0][];

	/** Per frame: 8 values (body left, top, right, bottom, then the attack box likewise). */
	private short[] frameRects = new short[0];

	private int animationCount;

	/** Per animation: the frame index of each step. */
	private short[][] animFrames = new short[0][];

	/** Per animation: the duration in ticks of each step (0 = hold). */
	private byte[][] animDurations = new byte[0][];

	private boolean isFont;
	private int lineHeight;
	private int spacing;

	/** Glyph table sorted by character, with the module of each glyph. */
	private char[] glyphChars = new char[0];
	private short[] glyphModules = new short[0];

	/** Glyph module for characters 0..255, -1 when there is none. */
	private short[] asciiGlyphs;

	/** 1 after setDirection(-1): toggles flip X on every draw and rectangle query. */
	private int directionFlip;

	/** Composite frame last resolved by drawFrame (or set by setFrame). */
	private int currentFrame;

	/** Module images rendered by buildCache, indexed [palette][module]. */
	private Image[][] builtImages;

	/** Scratch pixel buffer for rendering module images; dropped by freeData. */
	private int[] pixels;

	/** Entry being parsed by load, and the read position in it. */
	private byte[] in;
	private int inPos;

	public Sprite() {
		synchronized (cacheLock) {
			uid = nextUid++;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Loading

	/**
	 * Parses a sprite entry (the pack entry without its first byte). All multi-byte integers are
	 * little-endian; s16 is signed, u8/u16 unsigned:
	 * <pre>
	 * u8 paletteCount P, u8 colorsPerPalette C, P*C x u32 ARGB (palette 0 first; alpha 0 = transparent)
	 * u16 moduleCount, each: u8 width, u8 height, u8 colourIndex
	 * u16 frameCount, each: u8 parts, parts x {u16 module, s16 dx, s16 dy, u8 flags},
	 *     s16 body left, top, right, bottom, s16 attack left, top, right, bottom (left == right: none)
	 * u16 animationCount, each: u8 n, n x {u16 frame, u8 duration}   (duration 0 = hold)
	 * u8 isFont; if 1: u8 lineHeight, u8 spacing, u16 count, each: u16 char, u16 module
	 * </pre>
	 * Part offsets and rectangles are relative to the anchor (the feet). A glyph's width is its
	 * module's width; a character without a glyph is as wide as module 0 and draws nothing; the
	 * spacing is added after every character. Reading past the end of the data gives zeros.
	 */
	void load(byte[] data) {
		dropCachedImages();
		in = data != null ? data : new byte[0];
		inPos = 0;

		paletteCount = readU8();
		colorsPerPalette = readU8();
		if (colorsPerPalette < 1) {
			colorsPerPalette = 1;
		}
		colours = new int[paletteCount * colorsPerPalette];
		for (int i = 0; i < colours.length; i++) {
			colours[i] = readU16() | readU16() << 16;
		}

		moduleCount = readU16();
		moduleWidth = new short[moduleCount];
		moduleHeight = new short[moduleCount];
		moduleColour = new short[moduleCount];
		moduleImages = new Image[moduleCount];
		for (int m = 0; m < moduleCount; m++) {
			moduleWidth[m] = (short) readU8();
			moduleHeight[m] = (short) readU8();
			moduleColour[m] = (short) readU8();
		}

		frameCount = readU16();
		frameParts = new short[frameCount][];
		frameRects = new short[frameCount * 8];
		for (int f = 0; f < frameCount; f++) {
			int parts = readU8();
			short[] p = new short[parts * 4];
			for (int k = 0; k < p.length; k += 4) {
				p[k] = (short) readU16();
				p[k + 1] = (short) readU16();
				p[k + 2] = (short) readU16();
				p[k + 3] = (short) readU8();
			}
			frameParts[f] = p;
			for (int k = 0; k < 8; k++) {
				frameRects[f * 8 + k] = (short) readU16();
			}
		}

		animationCount = readU16();
		animFrames = new short[animationCount][];
		animDurations = new byte[animationCount][];
		for (int a = 0; a < animationCount; a++) {
			int n = readU8();
			animFrames[a] = new short[n];
			animDurations[a] = new byte[n];
			for (int k = 0; k < n; k++) {
				animFrames[a][k] = (short) readU16();
				animDurations[a][k] = (byte) readU8();
			}
		}

		isFont = readU8() == 1;
		asciiGlyphs = new short[256];
		for (int i = 0; i < 256; i++) {
			asciiGlyphs[i] = -1;
		}
		if (isFont) {
			lineHeight = readU8();
			spacing = readU8();
			int count = readU16();
			glyphChars = new char[count];
			glyphModules = new short[count];
			for (int i = 0; i < count; i++) {
				char c = (char) readU16();
				short m = (short) readU16();
				// Insertion sort by character, for the binary search in glyphModule.
				int k = i;
				while (k > 0 && glyphChars[k - 1] > c) {
					glyphChars[k] = glyphChars[k - 1];
					glyphModules[k] = glyphModules[k - 1];
					k--;
				}
				glyphChars[k] = c;
				glyphModules[k] = m;
				if (c < 256) {
					asciiGlyphs[c] = m;
				}
			}
		} else {
			lineHeight = 0;
			spacing = 0;
			glyphChars = new char[0];
			glyphModules = new short[0];
			for (int m = 0; m < moduleCount; m++) {
				lineHeight = Math.max(lineHeight, moduleHeight[m]);
			}
		}
		in = null;
		palette = 0;
		currentFrame = 0;
	}

	private int readU8() {
		return inPos < in.length ? in[inPos++] & 0xFF : (inPos++ & 0);
	}

	/** Reads a 16-bit little-endian value; cast to short for s16. */
	private int readU16() {
		return readU8() | readU8() << 8;
	}

	/**
	 * Decodes an encoded image (PNG) and uses it as the picture of the module, drawn instead of
	 * the flat block. Bad data or an index outside the modules is ignored.
	 */
	void setImageData(int index, byte[] data) {
		if (data == null || index < 0 || index >= moduleCount) {
			return;
		}
		try {
			moduleImages[index] = Image.createImage(data, 0, data.length);
		} catch (Throwable t) {
			// Not an image: keep the flat block.
		}
	}

	/**
	 * Replaces colours: entry k is colour k % C of palette k / C, written as 0x0RGB (4 bits a
	 * channel, 0xF becoming 0xFF) and opaque, except 0, which is transparent. A table longer
	 * than the palettes adds palettes.
	 */
	void setPalette(short[] table) {
		if (table == null) {
			return;
		}
		int needed = (table.length + colorsPerPalette - 1) / colorsPerPalette;
		if (needed > paletteCount) {
			int[] grown = new int[needed * colorsPerPalette];
			System.arraycopy(colours, 0, grown, 0, colours.length);
			colours = grown;
			paletteCount = needed;
		}
		for (int k = 0; k < table.length; k++) {
			int v = table[k] & 0xFFF;
			if (table[k] == 0) {
				colours[k] = 0;
			} else {
				colours[k] = 0xFF000000 | ((v >> 8) & 0xF) * 0x110000 | ((v >> 4) & 0xF) * 0x1100
						| (v & 0xF) * 0x11;
			}
		}
		// The rendered images show the old colours.
		dropCachedImages();
	}

	void selectPalette(int p) {
		palette = p;
	}

	/** The current palette, including changes made by text escapes during the last draw. */
	int getPalette() {
		return palette;
	}

	/** The palette whose colours are used: the current one, or 0 when it does not exist. */
	private int effectivePalette(int p) {
		return p >= 0 && p < paletteCount ? p : 0;
	}

	private int colourOf(int p, int colourIndex) {
		if (colourIndex >= colorsPerPalette) {
			return 0;
		}
		int i = p * colorsPerPalette + colourIndex;
		return i < colours.length ? colours[i] : 0;
	}

	// ---------------------------------------------------------------------------------------
	// Caches

	/**
	 * Creates (or re-creates, emptied) shared cache slot `slot`, holding up to `size` module
	 * images; when full, the oldest entry is evicted.
	 */
	static void createCache(int slot, int size) {
		if (slot < 0 || slot >= SLOT_COUNT) {
			return;
		}
		synchronized (cacheLock) {
			slotImages[slot] = new Hashtable();
			slotOrder[slot] = new Vector();
			slotSize[slot] = size;
		}
	}

	/** Makes this sprite keep its rendered module images in shared slot `slot` (which may be created later). */
	void attachCache(int slot) {
		cacheSlot = slot;
	}

	/** Frees the images of a shared slot; sprites attached to it then draw directly. */
	static void unload(int slot) {
		if (slot < 0 || slot >= SLOT_COUNT) {
			return;
		}
		synchronized (cacheLock) {
			slotImages[slot] = null;
			slotOrder[slot] = null;
			slotSize[slot] = 0;
		}
	}

	/**
	 * Renders the module images of one palette now into the sprite's own store, for modules
	 * first..last (-1 for either end means the whole range).
	 */
	void buildCache(int p, int first, int last) {
		if (p < 0 || p >= paletteCount || moduleCount == 0) {
			return;
		}
		int from = first < 0 ? 0 : first;
		int to = last < 0 || last >= moduleCount ? moduleCount - 1 : last;
		if (builtImages == null || builtImages.length < paletteCount) {
			Image[][] grown = new Image[paletteCount][];
			if (builtImages != null) {
				System.arraycopy(builtImages, 0, grown, 0, builtImages.length);
			}
			builtImages = grown;
		}
		if (builtImages[p] == null) {
			builtImages[p] = new Image[moduleCount];
		}
		for (int m = from; m <= to; m++) {
			if (moduleImages[m] == null && builtImages[p][m] == null) {
				int argb = colourOf(p, moduleColour[m]);
				if ((argb >>> 24) != 0) {
					builtImages[p][m] = renderBlock(moduleWidth[m], moduleHeight[m], argb);
				}
			}
		}
	}

	/**
	 * Drops the source data kept only for rendering. Parsing is done whole by load, so what is
	 * left is the pixel buffer used to render module images; it is made again if needed.
	 */
	void freeData() {
		pixels = null;
	}

	/** A flat block image, or null when it cannot be made. */
	private Image renderBlock(int w, int h, int argb) {
		if (w <= 0 || h <= 0) {
			return null;
		}
		try {
			int n = w * h;
			if (pixels == null || pixels.length < n) {
				pixels = new int[n];
			}
			for (int i = 0; i < n; i++) {
				pixels[i] = argb;
			}
			return Image.createRGBImage(pixels, w, h, true);
		} catch (Throwable t) {
			return null;
		}
	}

	/** The rendered image of module m in palette p (built store, then the shared slot), or null. */
	private Image blockImage(int m, int p, int argb) {
		if (builtImages != null && p < builtImages.length && builtImages[p] != null
				&& builtImages[p][m] != null) {
			return builtImages[p][m];
		}
		int slot = cacheSlot;
		if (slot < 0 || slot >= SLOT_COUNT) {
			return null;
		}
		synchronized (cacheLock) {
			Hashtable map = slotImages[slot];
			Vector order = slotOrder[slot];
			int size = slotSize[slot];
			if (map == null || size <= 0) {
				return null;
			}
			Long key = new Long(((long) uid << 32) | ((long) (p & 0xFFFF) << 16) | (m & 0xFFFF));
			Image img = (Image) map.get(key);
			if (img != null) {
				return img;
			}
			img = renderBlock(moduleWidth[m], moduleHeight[m], argb);
			if (img == null) {
				return null;
			}
			while (order.size() >= size) {
				map.remove(order.elementAt(0));
				order.removeElementAt(0);
			}
			map.put(key, img);
			order.addElement(key);
			return img;
		}
	}

	/** Forgets every rendered image of this sprite (own store and shared slots). */
	private void dropCachedImages() {
		builtImages = null;
		synchronized (cacheLock) {
			for (int s = 0; s < SLOT_COUNT; s++) {
				Vector order = slotOrder[s];
				if (order == null) {
					continue;
				}
				for (int i = order.size() - 1; i >= 0; i--) {
					Long key = (Long) order.elementAt(i);
					if ((int) (key.longValue() >>> 32) == uid) {
						slotImages[s].remove(key);
						order.removeElementAt(i);
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// Frames and rectangles

	void setFrame(int f) {
		currentFrame = f;
	}

	/** The composite frame index last drawn by drawFrame (or set by setFrame). */
	int getCurrentFrame() {
		return currentFrame;
	}

	/** -1: the art faces the other way, so every draw and rectangle query toggles flip X. */
	void setDirection(int dir) {
		directionFlip = dir < 0 ? 1 : 0;
	}

	/** Frame index of step `frame` of animation `anim`, or -1. */
	private int resolve(int anim, int frame) {
		if (anim < 0 || anim >= animationCount || frame < 0 || frame >= animFrames[anim].length) {
			return -1;
		}
		int f = animFrames[anim][frame] & 0xFFFF;
		return f < frameCount ? f : -1;
	}

	/** Number of steps of an animation (at least 1; 1 for an unknown animation). */
	int getFrameCount(int anim) {
		if (anim < 0 || anim >= animationCount || animFrames[anim].length == 0) {
			return 1;
		}
		return animFrames[anim].length;
	}

	/** Duration in ticks of a step (0 = hold, also for unknown indices). */
	int getFrameDuration(int anim, int frame) {
		if (anim < 0 || anim >= animationCount || frame < 0 || frame >= animDurations[anim].length) {
			return 0;
		}
		return animDurations[anim][frame] & 0xFF;
	}

	/**
	 * Fills out[0..3] with {left, top, right, bottom} of the body (box 0) or attack (box 1) box of
	 * a step, relative to the anchor, mirrored by the flip bits. Unknown indices give all zeros.
	 */
	void getFrameRect(int[] out, int anim, int frame, int box, int flip) {
		copyRect(out, resolve(anim, frame), box, flip);
	}

	/** Body box of frame `frameIndex` (a composite, not an animation). */
	void getCompositeRect(int[] out, int frameIndex) {
		copyRect(out, frameIndex, 0, 0);
	}

	/**
	 * Box 0 of a module is (0, 0, w, h) from the point it is drawn at; box 1 is empty. Since
	 * drawModule mirrors a module in place, the flip does not move the box.
	 */
	void getModuleRect(int[] out, int module, int box, int flip) {
		if (out == null || out.length < 4) {
			return;
		}
		out[0] = out[1] = out[2] = out[3] = 0;
		if (box == 0 && module >= 0 && module < moduleCount) {
			out[2] = moduleWidth[module];
			out[3] = moduleHeight[module];
		}
	}

	/** Bounding box of all the parts of a step, relative to the anchor and flipped. */
	void getCollisionRect(int[] out, int anim, int frame, int flip) {
		if (out == null || out.length < 4) {
			return;
		}
		partsBounds(out, resolve(anim, frame));
		flipRect(out, flip ^ directionFlip);
	}

	private void copyRect(int[] out, int f, int box, int flip) {
		if (out == null || out.length < 4) {
			return;
		}
		if (f < 0 || f >= frameCount || box < 0 || box > 1) {
			out[0] = out[1] = out[2] = out[3] = 0;
			return;
		}
		int base = f * 8 + box * 4;
		for (int k = 0; k < 4; k++) {
			out[k] = frameRects[base + k];
		}
		flipRect(out, flip ^ directionFlip);
	}

	/** Mirrors a rectangle around the anchor: bit 0 horizontally, bit 1 vertically. */
	private static void flipRect(int[] r, int flip) {
		if ((flip & 1) != 0) {
			int left = r[0];
			r[0] = -r[2];
			r[2] = -left;
		}
		if ((flip & 2) != 0) {
			int top = r[1];
			r[1] = -r[3];
			r[3] = -top;
		}
	}

	/** Unflipped bounding box of the parts of frame f; all zeros when it has none. */
	private void partsBounds(int[] out, int f) {
		out[0] = out[1] = out[2] = out[3] = 0;
		if (f < 0 || f >= frameCount) {
			return;
		}
		short[] p = frameParts[f];
		boolean any = false;
		for (int k = 0; k < p.length; k += 4) {
			int m = p[k] & 0xFFFF;
			if (m >= moduleCount) {
				continue;
			}
			int l = p[k + 1];
			int t = p[k + 2];
			int r = l + moduleWidth[m];
			int b = t + moduleHeight[m];
			if (!any || l < out[0]) {
				out[0] = l;
			}
			if (!any || t < out[1]) {
				out[1] = t;
			}
			if (!any || r > out[2]) {
				out[2] = r;
			}
			if (!any || b > out[3]) {
				out[3] = b;
			}
			any = true;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Drawing

	/** Draws step `frame` of animation `anim` with its anchor at (x - offX, y - offY). */
	void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int offX, int offY) {
		int f = resolve(anim, frame);
		if (f < 0) {
			return;
		}
		currentFrame = f;
		paintComposite(g, f, x - offX, y - offY, (flags ^ directionFlip) & 3);
	}

	/** Draws frame `frameIndex` (a composite) with its anchor at x, y. */
	void drawComposite(Graphics g, int frameIndex, int x, int y, int flags) {
		paintComposite(g, frameIndex, x, y, (flags ^ directionFlip) & 3);
	}

	/** Draws one module with its top-left corner at x, y, mirrored in place by the flags. */
	void drawModule(Graphics g, int module, int x, int y, int flags) {
		paintModule(g, module, x, y, (flags ^ directionFlip) & 3, palette);
	}

	/**
	 * Draws frame `frameIndex` so that the bounding box of its parts is placed at x, y by the
	 * Graphics anchor (LEFT/HCENTER/RIGHT, TOP/VCENTER/BOTTOM; missing bits mean LEFT and TOP).
	 */
	void drawAnchored(Graphics g, int frameIndex, int x, int y, int anchor) {
		if (frameIndex < 0 || frameIndex >= frameCount) {
			return;
		}
		int[] box = new int[4];
		partsBounds(box, frameIndex);
		flipRect(box, directionFlip);
		int ax = alignX(anchor, x, box[2] - box[0]) - box[0];
		int ay = alignY(anchor, y, box[3] - box[1]) - box[1];
		paintComposite(g, frameIndex, ax, ay, directionFlip);
	}

	/** Draws the parts of frame f around the anchor (ax, ay), mirrored by flip. */
	private void paintComposite(Graphics g, int f, int ax, int ay, int flip) {
		if (g == null || f < 0 || f >= frameCount) {
			return;
		}
		short[] p = frameParts[f];
		for (int k = 0; k < p.length; k += 4) {
			int m = p[k] & 0xFFFF;
			if (m >= moduleCount) {
				continue;
			}
			int left = p[k + 1];
			int top = p[k + 2];
			if ((flip & 1) != 0) {
				left = -left - moduleWidth[m];
			}
			if ((flip & 2) != 0) {
				top = -top - moduleHeight[m];
			}
			paintModule(g, m, ax + left, ay + top, (p[k + 3] ^ flip) & 3, palette);
		}
	}

	/** Draws module m with its top-left corner at x, y; flip mirrors its picture in place. */
	private void paintModule(Graphics g, int m, int x, int y, int flip, int pal) {
		if (g == null || m < 0 || m >= moduleCount) {
			return;
		}
		Image picture = moduleImages[m];
		if (picture != null) {
			g.drawRegion(picture, 0, 0, picture.getWidth(), picture.getHeight(),
					FLIP_TRANSFORMS[flip & 3], x, y, TOP_LEFT);
			return;
		}
		int w = moduleWidth[m];
		int h = moduleHeight[m];
		if (w <= 0 || h <= 0) {
			return;
		}
		int p = effectivePalette(pal);
		int argb = colourOf(p, moduleColour[m]);
		if ((argb >>> 24) == 0) {
			return;
		}
		// A flat block looks the same mirrored, so the flip only matters for pictures.
		Image block = blockImage(m, p, argb);
		if (block != null) {
			g.drawImage(block, x, y, TOP_LEFT);
			return;
		}
		int old = g.getColor();
		g.setColor(argb & 0xFFFFFF);
		g.fillRect(x, y, w, h);
		g.setColor(old);
	}

	/** Left edge of a box of width w placed at x by the anchor's horizontal bits. */
	private static int alignX(int anchor, int x, int w) {
		if ((anchor & Graphics.HCENTER) != 0) {
			return x - (w >> 1);
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			return x - w;
		}
		return x;
	}

	/** Top edge of a box of height h placed at y by the anchor's vertical bits (BASELINE = BOTTOM). */
	private static int alignY(int anchor, int y, int h) {
		if ((anchor & Graphics.VCENTER) != 0) {
			return y - (h >> 1);
		}
		if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			return y - h;
		}
		return y;
	}

	// ---------------------------------------------------------------------------------------
	// Text

	/** Glyph module of a character, or -1. */
	private int glyphModule(char c) {
		if (c < 256) {
			return asciiGlyphs != null ? asciiGlyphs[c] : -1;
		}
		int lo = 0;
		int hi = glyphChars.length - 1;
		while (lo <= hi) {
			int mid = (lo + hi) >> 1;
			if (glyphChars[mid] < c) {
				lo = mid + 1;
			} else if (glyphChars[mid] > c) {
				hi = mid - 1;
			} else {
				return glyphModules[mid];
			}
		}
		return -1;
	}

	/** Advance of one character: its glyph's width (module 0's without a glyph) plus the spacing. */
	int charWidth(char c) {
		int m = glyphModule(c);
		if (m < 0 || m >= moduleCount) {
			m = 0;
		}
		return (m < moduleCount ? moduleWidth[m] : 0) + spacing;
	}

	/** True when s has a "\" + digit palette escape at i. */
	private static boolean isEscape(String s, int i) {
		if (s.charAt(i) != '\\' || i + 1 >= s.length()) {
			return false;
		}
		char d = s.charAt(i + 1);
		return d >= '0' && d <= '9';
	}

	/** Pixel height of the text block: lines (split on '\n') times the line height. */
	int getTextHeight(String s) {
		if (s == null) {
			return 0;
		}
		int lines = 1;
		for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
			lines++;
		}
		return lines * lineHeight;
	}

	/** Width of characters from..to-1 as one line; escapes and '\n' take no width. */
	private int lineWidth(String s, int from, int to) {
		int w = 0;
		for (int i = from; i < to; i++) {
			if (isEscape(s, i)) {
				i++;
			} else if (s.charAt(i) != '\n') {
				w += charWidth(s.charAt(i));
			}
		}
		return w;
	}

	/** Applies the palette escapes among characters from..to-1 without drawing. */
	private void applyEscapes(String s, int from, int to) {
		for (int i = from; i < to; i++) {
			if (isEscape(s, i)) {
				palette = s.charAt(++i) - '0';
			}
		}
	}

	/**
	 * Draws characters from..to-1 as one line with its top-left at x, top. Escapes switch the
	 * current palette; glyphs whose index is outside [lo, hi) (-1 = no limit) are not printed but
	 * keep their width.
	 */
	private void drawRun(Graphics g, String s, int from, int to, int x, int top, int lo, int hi) {
		for (int i = from; i < to; i++) {
			char c = s.charAt(i);
			if (isEscape(s, i)) {
				palette = s.charAt(++i) - '0';
				continue;
			}
			if (c == '\n') {
				continue;
			}
			int m = glyphModule(c);
			if (m >= 0 && (lo < 0 || i >= lo) && (hi < 0 || i < hi)) {
				paintModule(g, m, x, top, 0, palette);
			}
			x += charWidth(c);
		}
	}

	/** Draws characters from..to-1 as one line placed by the anchor on the line's box. */
	private void drawLine(Graphics g, String s, int from, int to, int x, int y, int anchor, int lo, int hi) {
		int left = alignX(anchor, x, lineWidth(s, from, to));
		int top = alignY(anchor, y, lineHeight);
		drawRun(g, s, from, to, left, top, lo, hi);
	}

	/** Draws one line of text; the anchor applies to the line's box (0 = TOP|LEFT). */
	void drawString(Graphics g, String s, int x, int y, int anchor) {
		if (g == null || s == null) {
			return;
		}
		drawLine(g, s, 0, s.length(), x, y, anchor, textStart, textEnd);
	}

	/**
	 * Draws a page of lines split on '\n': the anchor places the whole block, and each line is
	 * aligned horizontally by it.
	 */
	void drawText(Graphics g, String s, int x, int y, int anchor) {
		if (g == null || s == null) {
			return;
		}
		int top = alignY(anchor, y, getTextHeight(s));
		int start = 0;
		while (true) {
			int end = s.indexOf('\n', start);
			if (end < 0) {
				end = s.length();
			}
			int left = alignX(anchor, x, lineWidth(s, start, end));
			drawRun(g, s, start, end, left, top, textStart, textEnd);
			if (end >= s.length()) {
				break;
			}
			start = end + 1;
			top += lineHeight;
		}
	}

	/**
	 * Like drawString for the characters with index in [textStart, textEnd) only: that range is
	 * laid out as the line (the anchor applies to its box), so one wrapped row of a long text can
	 * be drawn on its own. Escapes outside the range are not applied. The flag is not used.
	 */
	void drawPartial(Graphics g, String s, int x, int y, int anchor, boolean unused) {
		if (g == null || s == null) {
			return;
		}
		int from = textStart < 0 ? 0 : textStart;
		int to = textEnd < 0 || textEnd > s.length() ? s.length() : textEnd;
		if (from >= to) {
			return;
		}
		drawLine(g, s, from, to, x, y, anchor, -1, -1);
	}

	/** Index where the line after a break at `end` starts: one separating space or '\n' is skipped. */
	private static int nextLineStart(String s, int end) {
		if (end < s.length() && (s.charAt(end) == ' ' || s.charAt(end) == '\n')) {
			return end + 1;
		}
		return end;
	}

	/**
	 * Splits text into lines no wider than `width`: [0] = line count, then for each line the index
	 * one past its last character. Lines break at spaces (the space is dropped), a word wider than
	 * the width is cut, '\n' always breaks, and "\" + digit escapes take no width.
	 */
	short[] wrapText(String s, int width) {
		if (s == null) {
			s = "";
		}
		int n = s.length();
		short[] out = new short[8];
		int lines = 0;
		int start = 0;
		while (true) {
			int w = 0;
			int lastSpace = -1;
			int end = n;
			boolean newline = false;
			boolean wrapped = false;
			for (int i = start; i < n; i++) {
				char c = s.charAt(i);
				if (c == '\n') {
					end = i;
					newline = true;
					break;
				}
				if (isEscape(s, i)) {
					i++;
					continue;
				}
				int cw = charWidth(c);
				if (c == ' ') {
					lastSpace = i;
				} else if (w + cw > width) {
					if (lastSpace > start) {
						end = lastSpace;
					} else if (i > start) {
						end = i;
					} else {
						// A single glyph wider than the line gets a line of its own.
						end = i + 1;
					}
					wrapped = true;
					break;
				}
				w += cw;
			}
			lines++;
			if (lines + 1 > out.length) {
				short[] grown = new short[out.length * 2];
				System.arraycopy(out, 0, grown, 0, out.length);
				out = grown;
			}
			out[lines] = (short) end;
			if (newline) {
				start = end + 1;
			} else if (wrapped) {
				start = nextLineStart(s, end);
				if (start >= n) {
					break;
				}
			} else {
				break;
			}
		}
		out[0] = (short) lines;
		short[] result = new short[lines + 1];
		System.arraycopy(out, 0, result, 0, lines + 1);
		return result;
	}

	/**
	 * Draws lines firstLine .. firstLine+lineCount-1 of a wrapText result (those that exist), one
	 * line height apart; the anchor places the block of drawn lines and aligns each line
	 * horizontally. Escapes in the lines before firstLine are applied first, so the colour
	 * carries over.
	 */
	void drawWrappedText(Graphics g, String s, short[] wrap, int x, int y, int firstLine, int lineCount, int anchor) {
		if (g == null || s == null || wrap == null || wrap.length < 2) {
			return;
		}
		int n = s.length();
		int total = Math.min(wrap[0], wrap.length - 1);
		int from = Math.max(firstLine, 0);
		int to = lineCount >= total - firstLine ? total : firstLine + lineCount;
		if (from >= to) {
			return;
		}
		int start = from == 0 ? 0 : Math.min(nextLineStart(s, Math.min(wrap[from], n)), n);
		applyEscapes(s, 0, start);
		int top = alignY(anchor, y, (to - from) * lineHeight);
		for (int line = from; line < to; line++) {
			int end = Math.max(Math.min(wrap[line + 1], n), start);
			int left = alignX(anchor, x, lineWidth(s, start, end));
			drawRun(g, s, start, end, left, top, textStart, textEnd);
			top += lineHeight;
			start = Math.min(nextLineStart(s, end), n);
		}
	}

	/**
	 * Returns the pixels of a width x height block transformed as drawRgbTransformed asks: bit 2 swaps
	 * rows and columns first, then bit 0 mirrors horizontally and bit 1 vertically. With bit 2 the
	 * result is height pixels wide.
	 */
	static int[] transform(int[] rgb, int width, int height, int transform) {
		boolean swap = (transform & 4) != 0;
		int outWidth = swap ? height : width;
		int outHeight = swap ? width : height;
		int[] out = new int[outWidth * outHeight];
		for (int y = 0; y < outHeight; y++) {
			for (int x = 0; x < outWidth; x++) {
				int sx = (transform & 1) != 0 ? outWidth - 1 - x : x;
				int sy = (transform & 2) != 0 ? outHeight - 1 - y : y;
				out[x + y * outWidth] = swap ? rgb[sy + sx * width] : rgb[sx + sy * width];
			}
		}
		return out;
	}
}
