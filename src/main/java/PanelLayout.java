interface PanelLayout {
  static final int panelWidth = GameCanvas.screenWidth - 20;
  
  static final int panelTop = GameCanvas.screenHeight - 60;
  
  static final int panelBottom = GameCanvas.screenHeight - 20;
  
  public static final int panelX = GameCanvas.screenWidth - panelWidth >> 1;
  
  static final int panelHeight = panelBottom - panelTop;
  
  /**
   * Panel height less 30 pixels of margin, e.g. 40 - 30 = 10.
   */
  static final int panelInnerHeight = panelBottom - panelTop - 10 - 20;
  
  public static final int panelRight = GameCanvas.screenWidth - 30;
  
  static final int midY = GameCanvas.screenHeight >> 1;
  
  /**
   * Evaluates to 15, because panelRight is the screen width less 30.
   */
  static final int midX = GameCanvas.screenWidth - panelRight >> 1;
}
