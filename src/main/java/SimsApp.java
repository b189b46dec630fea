import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game and runs its frame loop.
 */
public final class SimsApp extends MIDlet implements Runnable {

	// indices into the strings file /en_s
	static final int STRING_LOADING = 0, STRING_PAUSED = 1,
			STRING_PRESS_ANY_KEY = 2, STRING_PLAY = 3, STRING_EXIT = 4,
			STRING_PANELS = 5;

	// game codes of SimsCanvas.getGameAction
	private static final int KEY_SELECT = 0x100, KEY_BACK = 0x400;

	// Every key but 0x4000, whose release keyReleased turns into a back tap.
	private static final int KEY_ANY = 0x3FFF;

	private static final int SCREEN_LIVE = 9, SCREEN_SPLASH = 14;

	public static SimsApp app;

	public static Image backgroundImage, previousBackground;

	// Screens 7 and 11 to 13 draw these; nothing in this program opens them.
	public static Image sceneImage;
	public static int sceneX, sceneY;
	public static Image[] frontImages = new Image[6], backImages = new Image[6];
	public static int[][] frontSlotPositions = new int[6][2],
			backSlotPositions = new int[6][2];

	public static boolean phoneHidden;

	public int currentScreen;

	// bit 0x4: paused
	public int flags;

	// the live screen's yellow label, shown while paused
	public String text;

	// 17 and 18 are the left and right soft-key labels
	public Widget[] widgets = new Widget[19];

	public Actor focusActor, secondaryActor;

	public byte moodLevel;

	public int phonePage;

	// SceneCanvas switches to its secondary text lists in state 17.
	public int gameState;

	// the focus sim's needs (ids 0 to 5, 0..5120) and skills (ids 6 to 10, 0..5)
	final int[] needLevels = { 4800, 3900, 3100, 2200, 1400, 600 };
	final int[] skillLevels = { 5, 3, 1, 4, 2 };

	public final void startApp() {
		if (app == this) {
			Display.getDisplay(this).setCurrent(SimsCanvas.instance);
			return;
		}
		app = this;
		SimsCanvas canvas = SimsCanvas.instance = new SimsCanvas();
		canvas.loadStrings("en");
		canvas.message = canvas.getString(STRING_LOADING);
		Display.getDisplay(this).setCurrent(canvas);

		canvas.loadImages();
		WorldView.instance = new WorldView();
		focusActor = new Actor(4, 4);

		int sum = 0;
		for (int i = 0; i < 6; i++)
			sum += getNeedLevel(i);
		moodLevel = (byte) (sum * 9 / (6 * 5120));

		showSplash();
		canvas.message = null;
		canvas.running = true;
		new Thread(this).start();
	}

	public final void pauseApp() {
		setPaused(true);
	}

	public final void destroyApp(boolean unconditional) {
		SimsCanvas.instance.running = false;
	}

	public final void run() {
		SimsCanvas canvas = SimsCanvas.instance;
		while (canvas.running) {
			if ((flags & 0x4) != 0) {
				if (canvas.isKeyJustPressed(KEY_ANY))
					setPaused(false);
			} else if (currentScreen == SCREEN_SPLASH) {
				if (canvas.isKeyJustPressed(KEY_SELECT)) {
					currentScreen = SCREEN_LIVE;
					backgroundImage = previousBackground;
					setSoftKeys(STRING_PANELS, -1);
				} else if (canvas.isKeyJustPressed(KEY_BACK)) {
					destroyApp(true);
					notifyDestroyed();
				}
			} else if (currentScreen == SCREEN_LIVE) {
				if (canvas.isKeyJustPressed(KEY_SELECT))
					canvas.toggleDrawOrder();
				else if (canvas.isKeyJustPressed(KEY_BACK))
					showSplash();
			}

			canvas.shiftKeyState(false);
			canvas.repaint();
			canvas.serviceRepaints();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	private void showSplash() {
		currentScreen = SCREEN_SPLASH;
		setSoftKeys(STRING_PLAY, STRING_EXIT);
	}

	// A string index below 0 leaves that soft key without a label.
	private void setSoftKeys(int left, int right) {
		SimsCanvas canvas = SimsCanvas.instance;
		int y = canvas.getHeight() - 2;
		widgets[17] = new Widget(canvas.getString(left), 2, y, Graphics.LEFT
				| Graphics.BOTTOM);
		widgets[18] = right < 0 ? null : new Widget(canvas.getString(right),
				canvas.getWidth() - 2, y, Graphics.RIGHT | Graphics.BOTTOM);
	}

	public final void setPaused(boolean paused) {
		if (paused) {
			flags |= 0x4;
			text = SimsCanvas.instance.getString(STRING_PAUSED);
		} else {
			flags &= ~0x4;
		}
	}

	public final void onResume() {
		SimsCanvas.instance.repaint();
	}

	public final int getNeedLevel(int id) {
		return needLevels[id];
	}

	public final int getSkillLevel(int id) {
		return skillLevels[id - 6];
	}

	public static final short[] readShorts(DataInputStream in, int count)
			throws IOException {
		short[] values = new short[count];
		for (int i = 0; i < count; i++)
			values[i] = in.readShort();
		return values;
	}
}
