// Layout dimensions, scale factors and shared tables derived from the screen size.
public interface LayoutConstants {
   /**
    * Interface fields are static and final, so each value here is computed once from ScreenSize at
    * initialization.
    */
   int rowHeight = initRowHeight();

   int viewWidth = ScreenSize.screenWidth;
   int viewHeight = ScreenSize.screenHeight;
   int viewHalfWidth = viewWidth >> 1;
   int viewHalfHeight = viewHeight >> 1;
   int maxWidth = viewWidth;
   int maxHeight = viewHeight;

   int contentWidth = maxWidth;
   int contentHeight = maxHeight;
   int contentHalfWidth = contentWidth >> 1;
   int contentHalfHeight = contentHeight >> 1;

   int iconOffset = initIconOffset();
   /**
    * A base size scaled from a 320-pixel height, truncated, then shifted left 8; at height 360,
    * 8*360/320 = 9 gives 2304.
    */
   int markerSize = 8 * ScreenSize.screenHeight / 320 << 8;
   int smallGap = 5 * ScreenSize.screenHeight / 320 << 8;
   /**
    * Division truncates toward zero: -6120/320 = -19, giving -4864.
    */
   int dropOffset = -17 * ScreenSize.screenHeight / 320 << 8;

   int[][] sizePairs = initSizePairs();

   int bottomMargin = initBottomMargin();
   int lineSpacing = initLineSpacing();

   static int initRowHeight() { return 66; }

   static int initIconOffset() {
      return 13 * ScreenSize.screenHeight / 320 << 8;
   }

   /**
    * Builds a fresh array per call; the first value rises from 40 to 120 as the second falls from
    * 100 to 10.
    */
   static int[][] initSizePairs() {
      return new int[][]{
            {40, 100}, {50, 100}, {60, 100}, {70, 90}, {80, 80}, {90, 70},
            {100, 60}, {100, 50}, {105, 40}, {110, 30}, {115, 20}, {120, 10}
      };
   }

   static int initBottomMargin() { return 42; }

   static int initLineSpacing() { return 14; }
}
