/*
 * This is the MIDlet entry point. The constructor stores instance so that the static exitGame can
 * reach it. startApp builds and shows the canvas only the first time, so resuming after a pause
 * keeps the same canvas and game state. exitGame calls destroyApp and then notifyDestroyed, so it
 * needs a constructed instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
	public static GameMIDlet instance;
	private MainCanvas canvas;

	public GameMIDlet() {
		instance = this;
	}

	protected void startApp() {
		if (canvas == null) {
			canvas = new MainCanvas();
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public static void exitGame() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
