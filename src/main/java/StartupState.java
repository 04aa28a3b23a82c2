/**
 * Holds startup constants; centerX always evaluates to 0 and ready to true.
 */
interface StartupState {
   int fullWidth = ScreenSize.screenWidth;

   int centerX = (ScreenSize.screenWidth - fullWidth) >> 1;

   boolean ready = computeReady();

   static boolean computeReady() {
      return true;
   }
}
