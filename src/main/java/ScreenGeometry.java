interface ScreenGeometry {
  public static final int screenWidth = GameCanvas.screenWidth;
  
  /**
   * Both operands are the same value, so this is always 0.
   */
  static final int centerX = GameCanvas.screenWidth - screenWidth >> 1;
  
  public static final boolean ready = initReady();
  
  static boolean initReady() {
    int i = GameCanvas.screenHeight;
    return true;
  }
}
