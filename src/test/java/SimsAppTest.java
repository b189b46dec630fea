/*
 * Checks the app's screen flow and key handling through the canvas: splash labels, the move to the
 * live screen and back, exit on back, pause on hideNotify with resume on any key, the key-code
 * table with its platform fallback, and the per-frame press-state history.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SimsAppTest extends GameTest {

	@Test
	public void startReachesSplashWithSoftKeyLabels() {
		assertEquals(14, SimsApp.app.currentScreen);
		assertEquals("Play", SimsApp.app.widgets[17].text);
		assertEquals("Exit", SimsApp.app.widgets[18].text);
		// Column 88 is the middle of the 176-wide paint, where the splash logo should lie.
		assertEquals(LOGO, pixel(paint(), 88, 100));
	}

	@Test
	public void selectAndBackMoveBetweenSplashAndLiveAndBackOnSplashExits()
			throws InterruptedException {
		toLive();
		assertNull(SimsApp.backgroundImage);
		assertEquals("Panels", SimsApp.app.widgets[17].text);
		assertNull(SimsApp.app.widgets[18]);
		assertEquals(ROOM, pixel(paint(), 10, 50));

		// the clear key acts as back
		tap(-11);
		waitFor(() -> SimsApp.app.currentScreen == 14);
		assertEquals("Play", SimsApp.app.widgets[17].text);

		// -7 is the back key, and back on the splash exits by clearing the canvas's running flag.
		tap(-7);
		waitFor(() -> !SimsCanvas.instance.running);
	}

	@Test
	public void hidingPausesExceptOnScreen15AndAKeyOnlyResumes()
			throws InterruptedException {
		toLive();
		int[] playing = paint();

		SimsCanvas.instance.hideNotify();
		assertTrue((SimsApp.app.flags & 0x4) != 0);
		assertEquals("Paused", SimsApp.app.text);
		assertTrue(differs(playing, paint()));

		tap(-7);
		waitFor(() -> (SimsApp.app.flags & 0x4) == 0);
		// Lets a few 50 ms frames run, so a press read as more than a resume would show as a
		// screen change.
		Thread.sleep(200);
		assertEquals(9, SimsApp.app.currentScreen);
		assertFalse(differs(playing, paint()));

		// Screen 15 is expected to ignore hiding and leave the pause bit clear.
		SimsApp.app.currentScreen = 15;
		SimsCanvas.instance.hideNotify();
		assertEquals(0, SimsApp.app.flags & 0x4);
	}

	// whether the "press any key" hint in the middle of the screen tells the two apart
	private static boolean differs(int[] a, int[] b) {
		for (int y = 95; y < 125; y++)
			for (int x = 0; x < 176; x++)
				if (pixel(a, x, y) != pixel(b, x, y))
					return true;
		return false;
	}

	@Test
	public void gameActionsFromTableThenPlatformFallback() {
		SimsCanvas canvas = new SimsCanvas();
		assertEquals(0x100, canvas.getGameAction(53));
		assertEquals(0x400, canvas.getGameAction(-7));
		assertEquals(0x4000, canvas.getGameAction(-11));
		// not in the table: the platform's FIRE
		assertEquals(0x100, canvas.getGameAction(-5));
		assertEquals(0, canvas.getGameAction(100));
	}

	@Test
	public void pressStatesFollowHeldHistoryAndClearKeyTapsBack() {
		SimsCanvas canvas = new SimsCanvas();
		// For one held press the expected states are 1 after keyPressed, 2 after the first shift,
		// 8 while still held, 4 the frame after release, then 1.
		canvas.keyPressed(53);
		assertEquals(1, canvas.getPressState(0x100));
		canvas.shiftKeyState(false);
		assertEquals(2, canvas.getPressState(0x100));
		canvas.shiftKeyState(false);
		assertEquals(8, canvas.getPressState(0x100));
		canvas.keyReleased(53);
		canvas.shiftKeyState(false);
		assertEquals(4, canvas.getPressState(0x100));
		canvas.shiftKeyState(false);
		assertEquals(1, canvas.getPressState(0x100));

		// A clear-key tap should read as back pressed (state 2) before any shift, then drop to 1
		// after one.
		canvas.keyPressed(-11);
		canvas.keyReleased(-11);
		assertEquals(2, canvas.getPressState(0x400));
		canvas.shiftKeyState(false);
		assertEquals(1, canvas.getPressState(0x400));
	}
}
