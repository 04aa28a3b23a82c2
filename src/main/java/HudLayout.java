// HUD layout insets derived from the screen size.
interface HudLayout {
   /**
    * Interface constants are fixed when the interface initializes, so later ScreenSize changes are
    * not seen; at width 640, rightInset is 620.
    */
   int rightInset = ScreenSize.screenWidth - 20;

   int bottomInsetLarge = ScreenSize.screenHeight - 60;

   int bottomInset = ScreenSize.screenHeight - 20;

   /**
    * Always 10, since width minus rightInset leaves 20, halved by the shift.
    */
   int centerXInset = (ScreenSize.screenWidth - rightInset) >> 1;

   int insetGap = bottomInset - bottomInsetLarge;

   int insetGapSmall = bottomInset - bottomInsetLarge - 10 - 20;

   int narrowWidth = ScreenSize.screenWidth - 30;

   int halfHeight = ScreenSize.screenHeight >> 1;

   int narrowCenterX = (ScreenSize.screenWidth - narrowWidth) >> 1;
}
