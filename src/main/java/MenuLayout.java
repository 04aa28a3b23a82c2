/**
 * Screen-scaled menu layout constants, fixed once when the interface is initialised. Fields are
 * set in textual order from ScreenSize and from small static helper methods, so each value
 * reflects the screen size read at that moment and never changes afterwards.
 */
public interface MenuLayout {
  public static final int rowCountValue = initRowCount();
  
  public static final int widthValue = ScreenSize.screenWidth;
  
  public static final int heightValue = ScreenSize.screenHeight;
  
  /**
   * Shifting right by one halves the width and rounds down for non-negative values, e.g. 175 gives
   * 87.
   */
  public static final int halfWidth = widthValue >> 1;
  
  public static final int halfHeight = heightValue >> 1;
  
  public static final int widthCopy = widthValue;
  
  public static final int heightCopy = heightValue;
  
  public static final int widthCopy2 = widthCopy;
  
  public static final int heightCopy2 = heightCopy;
  
  public static final int contentHalfWidth = widthCopy2 >> 1;
  
  public static final int contentHalfHeight = heightCopy2 >> 1;
  
  public static final int iconOffset = initIconOffset();
  
  /**
   * Arithmetic binds tighter than the shift, so this is (13 * h / 320) << 8, truncated before
   * being scaled by 256; h = 240 gives 9 << 8 = 2304.
   */
  static final int itemIndent = 13 * ScreenSize.screenHeight / 320 << 8;
  
  static final int itemPadding = 6 * ScreenSize.screenHeight / 320 << 8;
  
  static final int itemSpacing = 5 * ScreenSize.screenHeight / 320 << 8;
  
  static final int itemAnchor = (13 * ScreenSize.screenHeight / 320 << 8) + 128;
  
  public static final int itemOffset = -32 * ScreenSize.screenHeight / 320 << 8;
  
  public static final int[][] levelTable = initLevelTable();
  
  static final int labelSize = initLabelSize();
  
  public static final int labelOffset = initLabelOffset();
  
  static int initRowCount() {
    return 66;
  }
  
  static int initIconOffset() {
    return 10 * ScreenSize.screenHeight / 320 << 8;
  }
  
  static int[][] initLevelTable() {
    return new int[][] { 
        { 40, 100 }, { 50, 100 }, { 60, 100 }, { 70, 90 }, { 80, 80 }, { 90, 70 }, { 100, 60 }, { 100, 50 }, 
        { 105, 40 }, { 110, 30 }, { 115, 20 }, { 120, 10 } };
  }
  
  static int initLabelSize() {
    return 42;
  }
  
  static int initLabelOffset() {
    return 14;
  }
}
