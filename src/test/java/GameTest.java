import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Starts a new game in MicroEmulator's headless launcher before each test, as the phone would,
 * and drives it through the canvas's key callbacks and paint.
 */
abstract class GameTest {

	static final int LOGO = 0x4B0082, ROOM = 0xD2B48C, NEEDS_PANEL = 0x3A6EA5,
			SKILLS_PANEL = 0x2E8B57, NEEDS_BAR = 0x7CFC00, SKILL_BEAD = 0xFFD700,
			MOOD_GAUGE = 0xFF4500, SOFTKEY_PANEL = 0x202020, PHONE = 0xC0C0C0;

	@Before
	public final void startGame() throws InterruptedException {
		start("--device", "org/microemu/device/default/device.xml");
	}

	/** Ends the running game and starts a new one on the device that deviceArgs pick. */
	static void start(String... deviceArgs) throws InterruptedException {
		SimsApp old = SimsApp.app;
		if (old != null)
			old.destroyApp(true);
		String[] args = Arrays.copyOf(deviceArgs, deviceArgs.length + 3);
		args[deviceArgs.length] = "--appclassloader";
		args[deviceArgs.length + 1] = "system";
		args[deviceArgs.length + 2] = "SimsApp";
		Headless.main(args);
		waitFor(() -> SimsApp.app != old && SimsCanvas.instance.running);
	}

	static void tap(int keyCode) {
		SimsCanvas.instance.keyPressed(keyCode);
		SimsCanvas.instance.keyReleased(keyCode);
	}

	static void toLive() throws InterruptedException {
		tap(-6);
		waitFor(() -> SimsApp.app.currentScreen == 9);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++)
			Thread.sleep(20);
		assertTrue(condition.getAsBoolean());
	}

	/** One paint of the running canvas, as RGB pixels in rows of 176. */
	static int[] paint() {
		int height = SimsCanvas.instance.getHeight();
		Image image = Image.createImage(176, height);
		SimsCanvas.instance.paint(image.getGraphics());
		int[] pixels = new int[176 * height];
		image.getRGB(pixels, 0, 176, 0, 0, 176, height);
		for (int i = 0; i < pixels.length; i++)
			pixels[i] &= 0xFFFFFF;
		return pixels;
	}

	static int pixel(int[] pixels, int x, int y) {
		return pixels[y * 176 + x];
	}

	static int count(int[] pixels, int colour) {
		int n = 0;
		for (int p : pixels)
			if (p == colour)
				n++;
		return n;
	}

	/** The top row of a panel in the screen's left column, where no bar or label falls; -1 if hidden. */
	static int panelTop(int[] pixels, int colour) {
		for (int y = 0; y < 220; y++)
			if (pixel(pixels, 0, y) == colour)
				return y;
		return -1;
	}
}
