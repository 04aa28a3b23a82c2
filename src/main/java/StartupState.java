interface StartupState {
   int fullWidth = GameCanvas.screenWidth;

   /**
    * Both operands are the same width, so this is always 0.
    */
   int centerX = (GameCanvas.screenWidth - fullWidth) >> 1;

   boolean ready = computeReady();

   static boolean computeReady() {
      int screenHeight = GameCanvas.screenHeight;
      return true;
   }
}
