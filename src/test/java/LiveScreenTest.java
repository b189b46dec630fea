/*
 * Checks the live screen's HUD by painting into a 176-wide image and reading pixel colours: level
 * limits for need bars, skill beads and the mood gauge, the select key sliding the needs panel
 * away for the skills panel, and the soft-key panel and phone icon on a taller screen. Each test
 * reaches the live screen first, then writes SimsApp's level fields directly.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LiveScreenTest extends GameTest {

	// the panels' top row once slid in: above the 14-pixel soft-key panel, 40 high
	private static final int PANEL_TOP = 220 - 14 - 40;

	// bars and beads end 0x1C below the panel's top
	private static final int SLOT_BOTTOM = PANEL_TOP + 0x1C - 1;

	@Test
	public void needsOfHalfALevelOrLessDrawNoBar() throws InterruptedException {
		toLive();
		// 512 is the largest need expected to leave slot 0 bare at its bottom row, while 513
		// already shows a bar in slot 1.
		SimsApp.app.needLevels[0] = 512;
		SimsApp.app.needLevels[1] = 513;
		int[] pixels = paint();
		assertEquals(PANEL_TOP, panelTop(pixels, NEEDS_PANEL));
		assertEquals(NEEDS_PANEL, pixel(pixels, 0x16 + 3, SLOT_BOTTOM));
		assertEquals(NEEDS_BAR, pixel(pixels, 0x34 + 3, SLOT_BOTTOM));
	}

	@Test
	public void selectSlidesPanelsTwoPixelsAPaintUpToNeedsPanelHeight()
			throws InterruptedException {
		toLive();
		tap(-6);
		waitFor(() -> panelTop(paint(), NEEDS_PANEL) > PANEL_TOP);
		synchronized (SimsCanvas.instance) {
			int top = panelTop(paint(), NEEDS_PANEL);
			assertEquals(top + 2, panelTop(paint(), NEEDS_PANEL));
			// The top is already below row 166, so 32 more 2-pixel steps take it past row 220.
			for (int i = 0; i < 30; i++)
				paint();
			int[] pixels = paint();
			assertEquals(-1, panelTop(pixels, NEEDS_PANEL));
			assertEquals(PANEL_TOP, panelTop(pixels, SKILLS_PANEL));
		}
	}

	@Test
	public void skillOfZeroDrawsNoBead() throws InterruptedException {
		toLive();
		SimsApp.app.skillLevels[0] = 0;
		SimsApp.app.skillLevels[1] = 1;
		tap(-6);
		waitFor(() -> panelTop(paint(), SKILLS_PANEL) == PANEL_TOP);
		int[] pixels = paint();
		assertEquals(SKILLS_PANEL, pixel(pixels, 0x19 + 4, SLOT_BOTTOM));
		assertEquals(SKILL_BEAD, pixel(pixels, 0x3A + 4, SLOT_BOTTOM));
	}

	@Test
	public void moodOutsideZeroToNineDrawsNoGauge() throws InterruptedException {
		toLive();
		SimsApp.app.moodLevel = 9;
		assertEquals(4 * 10, count(paint(), MOOD_GAUGE));
		SimsApp.app.moodLevel = 10;
		assertEquals(0, count(paint(), MOOD_GAUGE));
		SimsApp.app.moodLevel = -1;
		assertEquals(0, count(paint(), MOOD_GAUGE));
	}

	@Test
	public void phoneIconMovesDownWithSoftKeyPanelOnTallerScreen()
			throws InterruptedException {
		start("--resizableDevice", "176", "240");
		toLive();
		int[] pixels = paint();
		assertEquals(SOFTKEY_PANEL, pixel(pixels, 0, 240 - 14));
		// The phone icon sits 12 rows above the bottom, so on a 240-row screen its old 220-row
		// spot shows the needs panel instead.
		assertEquals(PHONE, pixel(pixels, 156, 240 - 12));
		assertEquals(NEEDS_PANEL, pixel(pixels, 156, 220 - 12));
	}
}
