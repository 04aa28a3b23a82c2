/*
 * Scrolls wrapped text upward through a fixed view, using a ring of row slots just large enough to
 * cover it. init wraps the text and builds either one shared offscreen image of all slots or an
 * array of per-row transparent images. scroll moves the offset and redraws at most one slot per
 * call, and paint unwraps the ring so the newest row rises in from the bottom edge. init must run
 * before scroll or paint, and the renderer is static, so every instance uses the one from the
 * latest init.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledScroller {
  private int rowCount = 0;
  
  private int originX;
  
  private int originY;
  
  private int rowHeight;
  
  private int width;
  
  private int viewHeight;
  
  private String text;
  
  private static TextRenderer textRenderer = null;
  
  private short[] lineBreaks;
  
  private Image[] rowImages;
  
  private Image scrollImage;
  
  private int visibleRows;
  
  private int rowSlots;
  
  private int totalHeight;
  
  private int currentSlot;
  
  private int lastRow;
  
  private int scrollOffset;
  
  private int background;
  
  private boolean cyclic;
  
  private boolean useRowImages;
  
  private Graphics offscreenGraphics;
  
  public final void init(String text, int x, int y, int anchor, int width, int viewHeight, TextRenderer renderer, boolean wrap, boolean perRow) {
    this.text = text;
    this.originX = x;
    this.originY = y;
    this.rowHeight = 20;
    this.width = width;
    this.viewHeight = viewHeight;
    textRenderer = renderer;
    this.background = 16711680;
    this.cyclic = wrap;
    this.useRowImages = perRow;
    this.lineBreaks = this.textRenderer.wrapText(this.text, this.width, false);
    // The line count is taken from element 0 of the wrap result.
    this.rowCount = this.lineBreaks[0];
    // Enough slots to fill the view plus one partly shown row: viewHeight 100 and rowHeight 20
    // give (100 + 10) / 20 + 1 = 6 slots and a 120-pixel ring.
    this.visibleRows = (this.viewHeight + this.rowHeight / 2) / this.rowHeight + 1;
    this.rowSlots = this.visibleRows;
    this.totalHeight = this.rowSlots * this.rowHeight;
    // A lastRow of -1 makes the first scroll onto row 0 count as moving forward, so row 0 gets
    // drawn.
    resetScroll();
    if (!this.useRowImages) {
      this.scrollImage = Image.createImage(this.width, this.totalHeight);
      this.offscreenGraphics = this.scrollImage.getGraphics();
      this.offscreenGraphics.setColor(this.background);
      this.offscreenGraphics.fillRect(0, 0, this.width, this.totalHeight);
    } else {
      this.rowImages = new Image[this.rowSlots];
      for (int slot = 0; slot < this.rowSlots; slot++)
        clearRow(slot); 
    } 
  }
  
  /**
   * The offset runs from 0 to (rowCount + visibleRows) * rowHeight, so the text enters from the
   * bottom and scrolls fully out through blank rows; 10 lines, 6 slots and 20-pixel rows give 0 to
   * 320. When cyclic, going below 0 blanks the slots and jumps to 319, and going past the end
   * restarts at 0.
   */
  public final void scroll(int delta) {
    this.scrollOffset += delta;
    if (this.scrollOffset < 0) {
      if (this.cyclic) {
        if (!this.useRowImages) {
          this.offscreenGraphics.setColor(this.background);
          this.offscreenGraphics.fillRect(0, 0, this.width, this.totalHeight);
        } else {
          for (int slot = 0; slot < this.rowSlots; slot++)
            clearRow(slot); 
        } 
        this.scrollOffset = (this.rowCount + this.visibleRows) * this.rowHeight - 1;
      } else {
        this.scrollOffset = 0;
      } 
    } else if (this.scrollOffset > (this.rowCount + this.visibleRows) * this.rowHeight) {
      if (this.cyclic) {
        if (!this.useRowImages) {
          this.offscreenGraphics.setColor(this.background);
          this.offscreenGraphics.fillRect(0, 0, this.width, this.totalHeight);
        } 
        resetScroll();
      } else {
        this.scrollOffset = (this.rowCount + this.visibleRows) * this.rowHeight;
      } 
    } 
    // Line n always lives in slot n % rowSlots; offset 130 gives row 6, slot 0.
    int row = this.scrollOffset / this.rowHeight;
    this.currentSlot = row % this.rowSlots;
    // Moving forward fills only the slot of the row just reached: with its text line, or with a
    // blank row once past the last line.
    if (row > this.lastRow) {
      if (row < this.rowCount && row >= 0) {
        renderRow(row, this.currentSlot);
      } else {
        clearRow(this.currentSlot);
      } 
    } else if (row < this.lastRow) {
      if (row >= this.rowSlots - 1 && row < this.rowCount + this.rowSlots - 1) {
        renderRow(row - this.rowSlots + 1, (this.currentSlot + 1) % this.rowSlots);
      } else {
        clearRow((this.currentSlot + 1) % this.rowSlots);
      } 
    } 
    this.lastRow = row;
  }
  
  public final void paint(Graphics g) {
    int rowShift = this.scrollOffset % this.rowHeight;
    g.setClip(this.originX, this.originY, this.width, this.viewHeight);
    if (!this.useRowImages) {
      // Two copies offset by totalHeight unwrap the ring: currentSlot's top lands at the view
      // bottom raised by rowShift, older slots sit above it, and the clip hides the rest.
      g.drawImage(this.scrollImage, this.originX, this.originY + this.viewHeight - this.currentSlot * this.rowHeight - rowShift, 0);
      g.drawImage(this.scrollImage, this.originX, this.originY + this.viewHeight - this.totalHeight - this.currentSlot * this.rowHeight - rowShift, 0);
    } else {
      int j;
      for (j = 0; j <= this.currentSlot; j++) {
        if (this.rowImages[j] != null)
          g.drawImage(this.rowImages[j], this.originX, this.originY + this.viewHeight + (j - this.currentSlot) * this.rowHeight - rowShift, 0); 
      } 
      // Slots after currentSlot hold older rows and are moved up by totalHeight, matching the
      // second copy in shared mode.
      for (j = this.currentSlot + 1; j < this.rowSlots; j++) {
        if (this.rowImages[j] != null)
          g.drawImage(this.rowImages[j], this.originX, this.originY + this.viewHeight - this.totalHeight + (j - this.currentSlot) * this.rowHeight - rowShift, 0); 
      } 
    } 
  }
  
  private void renderRow(int line, int slot) {
    clearRow(slot);
    if (!this.useRowImages) {
      this.textRenderer.drawLine(this.offscreenGraphics, this.text, this.lineBreaks, this.width / 2, slot * this.rowHeight, line, 1, Graphics.TOP | Graphics.HCENTER, -1, false);
      return;
    } 
    // The fresh row image is filled with the background so that the colour key below matches
    // everything except the text.
    Image image = Image.createImage(this.width, this.rowHeight);
    Graphics graphics = image.getGraphics();
    graphics.setColor(this.background);
    graphics.fillRect(0, 0, this.width, this.rowHeight);
    // Anchor VCENTER | HCENTER centres the text in the row image, while the shared buffer uses
    // TOP | HCENTER at the slot top.
    this.textRenderer.drawLine(graphics, this.text, this.lineBreaks, this.width / 2, this.rowHeight / 2, line, 1, Graphics.VCENTER | Graphics.HCENTER, -1, false);
    int[] pixels = new int[this.width * this.rowHeight];
    image.getRGB(pixels, 0, this.width, 0, 0, this.width, this.rowHeight);
    // Pixels in the background colour become fully transparent
    for (int p = 0; p < pixels.length; p++) {
      if ((pixels[p] & 0xFFFFFF) == this.background)
        pixels[p] = 0; 
    } 
    this.rowImages[slot] = Image.createRGBImage(pixels, this.width, this.rowHeight, true);
  }
  
  private void clearRow(int slot) {
    if (!this.useRowImages) {
      this.offscreenGraphics.setColor(this.background);
      this.offscreenGraphics.fillRect(0, slot * this.rowHeight, this.width, this.rowHeight);
    } else {
      // A null slot is skipped by paint, leaving that row empty.
      this.rowImages[slot] = null;
    } 
  }
  
  private void resetScroll() {
    this.currentSlot = 0;
    this.lastRow = -1;
    this.scrollOffset = 0;
  }
}
