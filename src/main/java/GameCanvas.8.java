/*
 * Holds the shared static state of a full-screen Nokia canvas and the routines around it:
 * word-wrapping text into break positions, loading text rows with style digits, sound playback
 * ranked by priority through one Sound player, and a reader for entries packed in chunked resource
 * files. The reader keeps one open stream in resourceStream and tracks its read position in
 * loadedBytes. openResource reads the header, and seekTo then reopens a stream or skips forward so
 * that readByte, readShort, readInt and readFully continue from the wanted entry. The remaining
 * helpers wrap Graphics calls and draw gradient fills and flat-colour fills built from RGB arrays.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends FullCanvas implements Listener, Runnable {
  private static Sprite font;
  
  public static Sprite[] sprites;
  
  private static Graphics graphics;
  
  public static boolean paused;
  
  public static int lives;
  
  public static int currentSlot;
  
  public static int[] colorTable;
  
  public static int mode;
  
  public static int baseIndex;
  
  public static int[] stats;
  
  public static boolean timerActive;
  
  public static long baseTime;
  
  public static long countdown;
  
  public static int currentLevel;
  
  public static int cursorIndex;
  
  public static boolean gameOver;
  
  public static int animTimer;
  
  public static int alpha;
  
  public static byte healthMax;
  
  public static byte energy;
  
  public static boolean debugMode;
  
  private static boolean animating;
  
  /**
   * Set by wrapText to the digit after the first backslash-digit pair, but only while it is still
   * -1. A text with no such pair sets it to 0.
   */
  private static int markerIndex;
  
  /**
   * Filled by wrapText: slot 0 holds -1, and slot k+1 holds the character index where line k ends.
   * The slot after the last line holds the text length.
   */
  private static int[] lineOffsets;
  
  private static int lineCount;
  
  /**
   * Sound ids that count as music, which are looked up only while flagDown is set.
   */
  private static int[] musicIds;
  
  /**
   * Ids that may play as effects; containsSound scans it in order.
   */
  private static int[] soundWhitelist;
  
  private static boolean inMenuA;
  
  private static boolean effectsEnabled;
  
  private static boolean flagDown;
  
  /**
   * Indexed by sound id. A playing sound blocks a new one whose value here is higher than its own.
   */
  private static final byte[] soundPriority;
  
  private static Sound player2;
  
  private static byte[][] soundData;
  
  /**
   * Id of the last sound whose play call succeeded; a negative value means none has started.
   */
  private static int currentSound;
  
  public static int currentLevel2;
  
  private static int cursorRow;
  
  private static int lastRow;
  
  private static String[] textLines;
  
  private static int[] textStyles;
  
  private static int scrollX;
  
  private static int frameTicks;
  
  private static MIDlet midlet;
  
  private static GameCanvas instance;
  
  private static String cachedUrl;
  
  private static InputStream resourceStream;
  
  /**
   * Picks the stream source in openResourceStream and the skip method in skipBytes. openResource
   * always sets it to 1.
   */
  private static int pixelWidth;
  
  /**
   * Bytes taken from resourceStream since it was opened, so it equals the stream's read position.
   * closeStream resets it to 0.
   */
  private static int loadedBytes;
  
  /**
   * Total number of entries, used as the end of the last chunk.
   */
  private static short baseOffset;
  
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
   * Colour that ditherTable currently holds; fillDitherTable compares against it.
   */
  private static int ditherKey;
  
  private static int[] ditherTable;
  
  // Splits the text into lines no wider than 118 pixels and records the break positions.
  private static void wrapText(String msg) {
    // s counts finished lines, r sums the pixel width of the current line, and y counts its
    // characters.
    int s = 0, y = 0, r = 0, n = msg.length();
    int[] breaks = new int[400];
    for (int i = 0; i < lineOffsets.length; i++)
      lineOffsets[i] = 0; 
    lineOffsets[0] = -1;
    lineCount = 0;
    for (int i = 0; i < n; i++) {
      // For example, the pair backslash then 3 sets markerIndex to 3. Later pairs are ignored.
      if (markerIndex == -1 && msg.charAt(i) == '\\' && msg
        .charAt(i + 1) >= '0' && msg
        .charAt(i + 1) <= '9')
        markerIndex = msg.charAt(i + 1) - 48; 
      // A newline that comes before the width limit ends the line at once.
      if (msg.charAt(i) == '\n' && r <= 118) {
        breaks[s++] = i;
        lineOffsets[s] = i;
        y = r = 0;
      } else if ((msg.charAt(i) == '\n' || msg.charAt(i) == ' ' || i == n - 1) && r > 118) {
        do {
          i--;
        } while (msg.charAt(i) != ' ' && i > ((s > 0) ? breaks[s - 1] : 0));
        // No space was found, so the break is placed y characters past the previous break, cutting
        // the word at the length already measured.
        if (i == ((s > 0) ? breaks[s - 1] : 0))
          i = ((s > 0) ? breaks[s - 1] : 0) + y; 
        breaks[s++] = i;
        lineOffsets[s] = i;
        y = r = 0;
      } else {
        r += font.charWidth(msg.charAt(i));
        y++;
      } 
    } 
    if (markerIndex == -1)
      markerIndex = 0; 
    // Closes the last line at the string length, so lineCount always counts at least one line.
    breaks[s++] = n;
    lineOffsets[s] = msg.length();
    lineCount = s;
  }
  
  private static boolean containsSound(int id) {
    for (int i = 0; i < soundWhitelist.length; i++) {
      if (id == soundWhitelist[i])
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
    if (player2 != null && player2
      .getState() == 0)
      return true; 
    return false;
  }
  
  public static void playSound(int i) {
    playSoundEffect(i);
  }
  
  private static void playSoundEffect(int snd) {
    // Nothing plays unless inMenuA or effectsEnabled is set.
    if (snd == -1 || (!inMenuA && 
      !effectsEnabled))
      return; 
    boolean isMusic = false;
    if (flagDown) {
      for (int i = 0; i < musicIds.length; i++) {
        if (snd == musicIds[i]) {
          isMusic = true;
          break;
        } 
      } 
    } 
    // Music ids skip the whitelist check; everything else also needs effectsEnabled.
    if (!isMusic && (!effectsEnabled || 
      !containsSound(snd)))
      return; 
    // Returns without restarting the same id, and without interrupting a playing sound that has a
    // lower priority value.
    if (isPlayingSound() && (soundPriority[currentSound] < soundPriority[snd] || snd == currentSound))
      return; 
    try {
      // Any failure is swallowed, and currentSound keeps its old id.
      player2.init(soundData[snd], 1);
      player2.play(1);
      currentSound = snd;
    } catch (Exception e) {}
  }
  
  private static void releaseSound() {
    if (player2 == null)
      return; 
    player2.release();
  }
  
  /**
   * Always resets scrollX, and returns false without loading anything when start is -1. Modes 0,
   * 4, 5 and 7 load a single string into textLines[0]. Other modes load rows start..last, or one
   * row when last is before start. Each row's leading digit becomes its textStyles entry, and two
   * prefix characters are dropped; rows without a digit get style 4.
   */
  public static boolean setTextRange(int first, int fId, int start, int last) {
    scrollX = 0;
    if (start == -1)
      return false; 
    currentLevel2 = first;
    if (first == 0 || first == 4 || first == 5 || first == 7) {
      String str;
      if ((str = getString(fId, start)).charAt(0) >= '0' && str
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
        if ((str = getString(fId, start + i)).charAt(0) >= '0' && str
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
   * Clears a black band 128 pixels wide and h+6 tall starting at y = x, then calls
   * sprites[12].draw at x+h.
   */
  private static void drawHeader(int x, int h) {
    graphics.setColor(0);
    fillRect(graphics, 0, x, 128, h + 6);
    graphics.setColor(5100522);
    graphics.setColor(3306690);
    sprites[12].draw(graphics, 75, 64, x + h, 0);
  }
  
  /**
   * Returns at once unless isFlagClear(j). Otherwise it plays sound 10, calls setFlags(j), sets
   * frameTicks to 12 and loads string i of table 1+baseIndex, dropping a two-character prefix that
   * starts with a digit.
   */
  public static void showText(int i, int j) {
    if (!isFlagClear(j))
      return; 
    playSoundEffect(10);
    setFlags(j);
    frameTicks = 12;
    String str;
    if ((str = getString(1 + baseIndex, i)).charAt(0) >= '0' && str
      .charAt(0) <= '9')
      str = str.substring(2, str.length()); 
    textLines[0] = str;
    scrollX = 0;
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
  
  public final void sizeChanged(int i, int j) {}
  
  private static void readOffsets() {
    // Counts the entries in the current chunk: the next chunk's start minus this one's, or
    // baseOffset for the last chunk. For example, with chunkOffsets {0,40} and baseOffset 100,
    // chunk 1 holds 60 entries, so 61 ints are read.
    int nw = (chunkIndex == chunkCount - 1) ? (baseOffset - chunkOffsets[chunkIndex]) : (chunkOffsets[chunkIndex + 1] - chunkOffsets[chunkIndex]);
    subOffsets = new int[nw + 1];
    for (int i = 0; i < subOffsets.length; i++)
      subOffsets[i] = readInt(); 
  }
  
  private static void openResource(String name) {
    pixelWidth = 1;
    // Reopens only for a different name; a null name or a null cachedUrl always forces a reread of
    // the header.
    if (cachedUrl == null || name == null || name
      .compareTo(cachedUrl) != 0) {
      closeAndCollect();
      cachedUrl = name;
      resourceStream = openResourceStream(name);
      // Header layout is the entry total, the chunk count, one short per chunk start, and then the
      // int offset table of chunk 0, all little-endian.
      baseOffset = (short)readShort();
      chunkOffsets = new short[chunkCount = (short)readShort()];
      for (int i = 0; i < chunkCount; i++)
        chunkOffsets[i] = (short)readShort(); 
      chunkIndex = 0;
      readOffsets();
    } 
  }
  
  private static InputStream openResourceStream(String s) {
    InputStream r = null;
    if (pixelWidth == 3) {
      r = new ByteArrayInputStream(null, 0, ((
          byte[])null).length);
    } else if (pixelWidth == 1) {
      r = "".getClass().getResourceAsStream(s);
    } 
    return r;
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
  private static int seekTo(int offset) {
    int nChunk;
    // Finds the last chunk whose first entry is not above offset. With chunkOffsets {0,40}, offset
    // 55 gives chunk 1 and local index 15.
    for (nChunk = chunkCount - 1; nChunk >= 0 && chunkOffsets[nChunk] > offset; nChunk--);
    // Chunk 0 is reopened through openResource, with cachedUrl cleared so its header is read
    // again. Other chunks open the name plus a dot and the index, and read their own offset table.
    if (chunkIndex != nChunk) {
      chunkIndex = nChunk;
      closeAndCollect();
      if (chunkIndex == 0) {
        String str = cachedUrl;
        cachedUrl = null;
        openResource(str);
      } else {
        resourceStream = openResourceStream(cachedUrl + "." + chunkIndex);
        readOffsets();
      } 
    } else if (resourceStream == null) {
      if (chunkIndex == 0) {
        String str = cachedUrl;
        cachedUrl = null;
        openResource(str);
      } else {
        resourceStream = openResourceStream(cachedUrl + "." + chunkIndex);
      } 
    } 
    int n = offset - chunkOffsets[chunkIndex];
    int nStart = subOffsets[n];
    int nBytes = subOffsets[n + 1] - subOffsets[n];
    // If the stream is already past the entry, it is reopened from byte 0 and the full start
    // position is skipped. Otherwise only the gap is skipped.
    if (loadedBytes != nStart) {
      if (loadedBytes > nStart) {
        closeStream();
        if (chunkIndex == 0) {
          resourceStream = openResourceStream(cachedUrl);
        } else {
          resourceStream = openResourceStream(cachedUrl + "." + chunkIndex);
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
   * Reads the rest of the entry that seekTo positioned, so offset must lie within the entries of
   * the opened resource.
   */
  private static byte[] readBytesAt(int offset) {
    byte[] pData = new byte[seekTo(offset)];
    readFully(pData, pData.length);
    return pData;
  }
  
  private static void skipBytes(int nBytes) {
    if (nBytes == 0)
      return; 
    // Mode 3 uses stream skip; other modes read into a 256-byte scratch buffer. Skipping 600 bytes
    // that way reads 256, 256 and then 88, and readFully advances loadedBytes.
    switch (pixelWidth) {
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
  
  private static void setRgbColor(Graphics g, int r, int G, int b) {
    g.setColor(r << 16 | G << 8 | b);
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
  
  static final void drawRgbScaled(Graphics g, int[] rgb, int scanLength, int x, int y, int width, int height, boolean processAlpha, int transform) {
    if (transform != 0) {
      int savedWidth = 0;
      // Bit 4 of the transform swaps the dimensions
      if ((transform & 0x4) != 0) {
        savedWidth = width;
        width = height;
        height = scanLength;
        scanLength = width;
      } 
      rgb = ImageFilter.transform(rgb, width, height, transform);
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
      int tt = type & 0x7;
      int count = (type & 0x8) != 0 ? 
        readUnsignedShort(s) : 
        readUnsignedByte(s);
      switch (tt) {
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
          switch (tt & 0x3) {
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
  
  private static int bytesRead = 0;
  
  /**
   * Refills all 256 entries, one 16 by 16 tile, only when the colour changes or the table is
   * missing.
   */
  public static void fillDitherTable(int color) {
    if (color != ditherKey || ditherTable == null) {
      ditherKey = color;
      if (ditherTable == null) {
        ditherTable = new int[256];
      } 
      int i;
      for (i = 256; i > 0;)
        ditherTable[--i] = color; 
    } 
  }
  
  public static void fillDitheredRect(Graphics g, int x, int y, int w, int h) {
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
      drawRgbScaled(g, ditherTable, width, startX, startY, width, height, true, 0);
    } else {
      int endX = startX + width;
      int endY = startY + height;
      for (int tx = startX; tx < endX; tx += 16) {
        for (int ty = startY; ty < endY; ty += 16)
          drawRgbScaled(g, ditherTable, 16, tx, ty, 16, 16, true, 0); 
      } 
    } 
    setClipRect(g, clipX, clipY, clipW, clipH);
  }
  
  public static void drawGradientRect(Graphics g, int x, int y, int w, int h, int topColor, int bottomColor, int direction) {
    int r0 = topColor >> 16 & 0xFF;
    int g0 = topColor >> 8 & 0xFF;
    int b0 = topColor & 0xFF;
    int r1 = bottomColor >> 16 & 0xFF;
    int g1 = bottomColor >> 8 & 0xFF;
    int b1 = bottomColor & 0xFF;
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
      int h2 = xw - x;
      int dr_h2 = (dr << 16) / h2;
      int dg_h2 = (dg << 16) / h2;
      int db_h2 = (db << 16) / h2;
      for (int i = xw; i >= x; i--, r_16 += dr_h2, g_16 += dg_h2, b_16 += db_h2) {
        setRgbColor(g, r_16 >> 16, g_16 >> 16, b_16 >> 16);
        drawLine(g, i, y, i, yh);
      } 
    } else if (direction == 8) {
      int h2 = xw - x;
      int dr_h2 = (dr << 16) / h2;
      int dg_h2 = (dg << 16) / h2;
      int db_h2 = (db << 16) / h2;
      for (int i = x; i <= xw; i++, r_16 += dr_h2, g_16 += dg_h2, b_16 += db_h2) {
        setRgbColor(g, r_16 >> 16, g_16 >> 16, b_16 >> 16);
        drawLine(g, i, y, i, yh);
      } 
    } else if (direction == 16) {
      int h2 = yh - y;
      int dr_h2 = (dr << 16) / h2;
      int dg_h2 = (dg << 16) / h2;
      int db_h2 = (db << 16) / h2;
      for (int i = yh; i >= y; i--, r_16 += dr_h2, g_16 += dg_h2, b_16 += db_h2) {
        setRgbColor(g, r_16 >> 16, g_16 >> 16, b_16 >> 16);
        drawLine(g, x, i, xw, i);
      } 
    } else if (direction == 32) {
      int h2 = yh - y;
      int dr_h2 = (dr << 16) / h2;
      int dg_h2 = (dg << 16) / h2;
      int db_h2 = (db << 16) / h2;
      for (int i = y; i <= yh; i++, r_16 += dr_h2, g_16 += dg_h2, b_16 += db_h2) {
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
