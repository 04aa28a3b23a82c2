/**
 * Panel geometry derived from the screen size; several terms cancel, so panelX = (w - (w - 20)) >>
 * 1 = 10, panelHeight = 40 and panelInnerHeight = 10 on any screen.
 */
interface PanelLayout {
  static final int panelWidth = ScreenSize.screenWidth - 20;
  
  static final int panelTop = ScreenSize.screenHeight - 60;
  
  static final int panelBottom = ScreenSize.screenHeight - 20;
  
  public static final int panelX = ScreenSize.screenWidth - panelWidth >> 1;
  
  static final int panelHeight = panelBottom - panelTop;
  
  static final int panelInnerHeight = panelBottom - panelTop - 10 - 20;
  
  public static final int panelRight = ScreenSize.screenWidth - 30;
  
  static final int midY = ScreenSize.screenHeight >> 1;
  
  static final int midX = ScreenSize.screenWidth - panelRight >> 1;
}
