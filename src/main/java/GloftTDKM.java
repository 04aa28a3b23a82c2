/*
 * MIDlet entry point that creates and starts one static GameCanvas on the first start, then passes
 * each start and pause on to it as show and hide notifications.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftTDKM extends MIDlet
{
	public static GloftTDKM instance;

	private static GameCanvas engine;
	
	public GloftTDKM() {
		instance = this;
	}
	
	public final void startApp() {
		if(engine == null) {
			engine = new GameCanvas(this, Display.getDisplay(this));
			engine.start();
		}
		
		engine.showNotify();
	}
	
	/**
	 * Relies on startApp or startAppBackup having created the engine first.
	 */
	public void pauseApp() {
		engine.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		// Sets the canvas's static screen field to -1 only if the engine was created.
		if(engine != null)
			GameCanvas.screen = -1;
	}

	public final void startAppBackup(GloftTDKM midlet) {
		if(engine == null) {
			engine = new GameCanvas(this, Display.getDisplay(this));
			engine.start();
		}
		
		engine.showNotify();
	}
}
