import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftTDKM extends MIDlet
{
	public static GloftTDKM instance;

	private static n engine;
	
	public GloftTDKM() {
		instance = this;
	}
	
	public final void startApp() {
		new p(this);
		
		// The platform calls startApp again on every resume, so the engine is built only once and
		// reused afterwards.
		if(engine == null) {
			engine = new n(this, Display.getDisplay(this));
			engine.n();
		}
		
		engine.p();
	}
	
	public void pauseApp() {
		engine.o();
	}

	public void destroyApp(boolean unconditional) {
		if(engine != null)
			engine.ag = -1;
	}

	public final void startAppBackup(GloftTDKM midlet) {
		if(engine == null) {
			engine = new n(this, Display.getDisplay(this));
			engine.n();
		}
		
		engine.p();
	}
}
