/**
 * Mirrors the screen width; centerX is (w - w) >> 1, so always 0.
 */
interface ScreenGeometry {
  public static final int screenWidth = ScreenSize.screenWidth;
  
  static final int centerX = ScreenSize.screenWidth - screenWidth >> 1;
  
  public static final boolean ready = initReady();
  
  static boolean initReady() {
    return true;
  }
}
