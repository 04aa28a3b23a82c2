// Static display size fields.
final class ScreenSize {
   /**
    * Initial size; layout constants that copy it are fixed when their interface first loads.
    */
   public static int screenWidth = 640;
   public static int screenHeight = 360;
}
