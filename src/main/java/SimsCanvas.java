/*
 * Full-screen game canvas that turns device key codes into single-bit action flags, keeps a
 * three-frame history of held keys, loads a string table and paints whichever screen
 * SimsApp.app.currentScreen selects. keyPressed and keyReleased set bits in the per-frame masks
 * and in keyStates[2]; shiftKeyState has to run once per frame so getPressState can compare
 * frames. loadImages must run before the world screens paint, since the panel methods read those
 * images and their heights. On world screens the needs and skills panels slide, with panelOffset
 * moving two pixels per paint toward whichever panel drawNeedsFirst selects.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * the main canvas on which everything is built upon
 */
public final class SimsCanvas extends GameCanvas {

	/**
	 * Drawn centred after the screen content whenever it is non-null, even while running is false
	 * or after the screen painting threw.
	 */
	public String message = null;

	// key state history: two previous frames and the current one
	private int keyStates[];
	
	/**
	 * Chooses which panel is drawn on top and which way updatePanelOffset moves; true slides the
	 * needs panel into view.
	 */
	private boolean drawNeedsFirst;
	private Image needsBars;
	private Image needsBg;
	private Image phoneIcon;

	private Image skillsBg;
	private Image gaugeStrip;
	private Image softkeyPanel, beadImage;

	// for scroll animation
	private int panelOffset;

	// shared canvas instance
	public static SimsCanvas instance;

	public boolean running;

	/**
	 * One x and y per need bar, indexed 0 to 5 as in paintNeedsBars; y is where the bar's bottom
	 * edge sits, measured from the needs panel's top.
	 */
	private static final int[][] slotPositions = { { 0x16, 0x1C },
			{ 0x34, 0x1C }, { 0x4E, 0x1C }, { 0x6A, 0x1C }, { 0x89, 0x1C },
			{ 0xA6, 0x1C } };

	/**
	 * One x and y per skill, indexed by skill number minus 6, used the same way as slotPositions.
	 */
	private static final int[][] skillPositions = { 
		{ 0x19, 0x1C },
		{ 0x3A, 0x1C }, { 0x5F, 0x1C }, { 0x82, 0x1C }, { 0xA4, 0x1C } };

	/**
	 * Action bits from keyPressed since the last shiftKeyState; releasedKeys does the same for
	 * keyReleased.
	 */
	private int pressedKeys;

	private int releasedKeys;

	public SimsCanvas() {

		super(false);

		// set full screen mode
		setFullScreenMode(true);

		// Index 0 is two frames ago, 1 is the last frame and 2 is the live state the key callbacks
		// edit.
		keyStates = new int[3];

	}

	public final void loadImages() {

		needsBg = ImageUtil.load("panels/NeedsPanel_BG", true);
		skillsBg = ImageUtil.load("panels/SkillsPanel_BG", true);
		softkeyPanel = ImageUtil.load("panels/softkey_panel", true);
		needsBars = ImageUtil.load("panels/Needs_bars_ALL", true);

		beadImage = ImageUtil.load("panels/Skills_Bead_all", true);
		gaugeStrip = ImageUtil.load("panels/Skill_Gauge_strip", true);
		phoneIcon = ImageUtil.load("in_game_menus/phone", true);

		drawNeedsFirst = true;

		// Starting fully offset puts the needs panel flush above the softkey panel and the skills
		// panel a whole panel height lower, hidden under the softkey panel.
		panelOffset = needsBg.getHeight();

	}

	/**
	 * Moves the held-key history one frame back. keyStates[2] keeps the keys that are still down
	 * unless clearHeld is set. The per-frame press and release masks always start empty again.
	 */
	public final void shiftKeyState(boolean clearHeld) {
		for (int j = 0; j < 2; j++)
			keyStates[j] = keyStates[j + 1];

		if (clearHeld)
			keyStates[2] = 0;
		pressedKeys = 0;
		releasedKeys = 0;
	}

	/**
	 * Returns 1 if the key was not held in either past frame, 2 if it was held only in the last
	 * frame, 4 if only two frames ago and 8 if held in both. A press that comes and goes between
	 * two shifts sets both masks, so the first test still reports 2 and isKeyJustPressed does not
	 * lose a quick tap.
	 */
	public final int getPressState(int aKey) {

		if ((pressedKeys & releasedKeys & aKey) != 0)
			return 2;

		boolean heldLastFrame = (keyStates[1] & aKey) != 0;
		boolean heldTwoFramesAgo = (keyStates[0] & aKey) != 0;
		
		if (heldTwoFramesAgo)
			return heldLastFrame ? 8 : 4;
		return heldLastFrame ? 2 : 1;
	}

	/**
	 * Direct key codes are checked first; only when none matches does the standard MIDP
	 * game-action mapping give the bit. Codes matching neither give 0. The bits 0x400 and 0x4000
	 * come only from the direct table.
	 */
	public final int getGameAction(int aKeyCode) {
		int gameCode = 0;

		switch (aKeyCode) {
		case -1:
		case KEY_NUM2:
			gameCode = 1;
			break;

		case -2:
		case KEY_NUM8:
			gameCode = 2;
			break;

		case -3:
		case KEY_NUM4:
			gameCode = 4;
			break;

		case -4:
		case KEY_NUM6:
			gameCode = 8;
			break;

		case KEY_NUM1:
			gameCode = 0x10;
			break;

		case KEY_NUM3:
			gameCode = 0x20;
			break;

		case KEY_NUM7:
			gameCode = 0x40;
			break;

		case KEY_NUM9:
			gameCode = 0x80;
			break;

		case -6:
		case KEY_NUM5:
			gameCode = 0x100;
			break;

		case -7:
			gameCode = 0x400;
			break;

		case KEY_NUM0:
			gameCode = 0x800;
			break;

		case KEY_POUND:
			gameCode = 0x1000;
			break;

		case KEY_STAR:
			gameCode = 0x2000;
			break;

		case -11:
			gameCode = 0x4000;
			break;
		}
		if (gameCode == 0)
			switch (super.getGameAction(aKeyCode)) {
			case UP:
				gameCode = 1;
				break;

			case DOWN:
				gameCode = 2;
				break;

			case LEFT:
				gameCode = 4;
				break;

			case RIGHT:
				gameCode = 8;
				break;

			case GAME_A:
				gameCode = 0x10;
				break;

			case GAME_B:
				gameCode = 0x20;
				break;

			case GAME_C:
				gameCode = 0x40;
				break;

			case GAME_D:
				gameCode = 0x80;
				break;

			case FIRE:
				gameCode = 0x100;
				break;

			default:
				gameCode = 0;
				break;
			}
		return gameCode;
	}

	public final boolean isKeyJustPressed(int gameCode) {
		return getPressState(gameCode) == 2;
	}

	private byte[][] strings;

	/**
	 * The resource holds a short count followed by that many readUTF strings; each is kept as
	 * bytes in the platform default charset and turned back into a String by getString. An
	 * exception is printed and the method returns.
	 */
	public final void loadStrings(String path) {
		try {
			DataInputStream dataStream = new DataInputStream(getClass().getResourceAsStream(
					"/" + path + "_s"));
			strings = new byte[dataStream.readShort()][];
			
			for (int i = 0; i < strings.length; i++) 
				strings[i] = dataStream.readUTF().getBytes();
			
			dataStream.close();			
		} catch (Exception e) {
			System.out.println("Exception here :"+e);
			return;
		}
	}

	public final String getString(int stringCode) {
		return new String(strings[stringCode]);
	}

	/*
	 * called by the system to draw the graphics on the screen
	 */
	public final synchronized void paint(Graphics g) {
		// Any exception skips the rest of the screen drawing, but the message below is still
		// painted.
		try {
			if (running) {

				// Screens 0, 9 and 10 skip the shared background; 9 and 10 paint the world view
				// over the whole screen instead.
				if (SimsApp.backgroundImage != null && SimsApp.app.currentScreen != 9
						&& SimsApp.app.currentScreen != 0
						&& SimsApp.app.currentScreen != 10) {
					g.drawImage(SimsApp.backgroundImage, 0, 0, Graphics.LEFT
							| Graphics.TOP);
				}

				switch (SimsApp.app.currentScreen) {
				// Draws the focus actor and slot 0 front and back images, then shares the HUD
				// drawing with the next cases.
				case 7:
					if (SimsApp.app.focusActor != null) {
						SimsApp.app.focusActor.drawAt(g, 76, 60);
					}

					g.drawImage(SimsApp.frontImages[0],
							SimsApp.frontSlotPositions[0][0],
							SimsApp.frontSlotPositions[0][1], Graphics.LEFT
									| Graphics.TOP);

					g.drawImage(SimsApp.backImages[0],
							SimsApp.backSlotPositions[0][0],
							SimsApp.backSlotPositions[0][1], Graphics.LEFT
									| Graphics.TOP);
					// falls through to draw the HUD

				case 5:
				case 6:
				case 17:
				case 19:
					HudPainter.paint(g);
					break;

				case 9:
				case 10:
					WorldView.instance.paint(g);
					SimsCanvas.instance.paintScene(g);
					WorldView.instance.paintOverlayTop(g);
					HudPainter.paint(g);
					
					// Flag bit 0x4 adds the yellow label anchored at its bottom-right corner.
					if ((SimsApp.app.flags & 0x4) != 0) {
						
						ImageUtil.drawLabel(g, SimsApp.app.text, 172,
								170, 0xFBED05, Graphics.RIGHT | Graphics.BOTTOM);
					}
					break;

				case 11:
				case 12:
				case 13:
					// draw scene image
					if (SimsApp.sceneImage != null) {
						g.drawImage(SimsApp.sceneImage, SimsApp.sceneX,
								SimsApp.sceneY, Graphics.LEFT | Graphics.TOP);
					}

					for (int j = 0; j < 6; j++) {

						if (SimsApp.frontImages[j] != null) {
							g.drawImage(SimsApp.frontImages[j],
									SimsApp.frontSlotPositions[j][0],
									SimsApp.frontSlotPositions[j][1], Graphics.LEFT
											| Graphics.TOP);
						}

						if (SimsApp.backImages[j] != null) {
							g.drawImage(SimsApp.backImages[j],
									SimsApp.backSlotPositions[j][0],
									SimsApp.backSlotPositions[j][1], Graphics.LEFT
											| Graphics.TOP);
						}
					}
					
					// Both actors are dereferenced here, so these screens need focusActor and
					// secondaryActor set.
					if (SimsApp.app.currentScreen == 12
							|| SimsApp.app.currentScreen == 13) {
						SimsApp.app.focusActor.drawAt(g, 20, 0x64);
						SimsApp.app.secondaryActor.drawAt(g, 0x9C, 0x64);
					}

					HudPainter.paint(g);
					break;

				default:
					break;
				}

				// dont draw the widgets in some screens
				if (SimsApp.app.currentScreen == 14) {
					if (SimsApp.backgroundImage == null) {
						SimsApp.previousBackground = SimsApp.backgroundImage;
						SimsApp.backgroundImage = ImageUtil.load(
								"splashscreens/Sims2Logo", true);
					}
				
					if (SimsApp.app.widgets[17] != null)
						SimsApp.app.widgets[17].draw(g);
					if (SimsApp.app.widgets[18] != null)
						SimsApp.app.widgets[18].draw(g);
				
				} else {
					for (int i = 0; i < 19; i++) {
						if (SimsApp.app.widgets[i] != null)
							SimsApp.app.widgets[i].draw(g);
					}
				}
			}

		} catch (Exception e) {

		}
		
		g.translate(g.getTranslateX(), g.getTranslateY());
		
		if(message != null) {
			// Falls back to the HUD font when the context reports none.
			if(g.getFont() == null) {
				g.setFont(HudPainter.font);				
			}			
			g.setColor(0x8A94CA);
			g.drawString(message, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
		}

	}

	public final void keyPressed(int keyCode) {

		System.out.println("keyCode "+keyCode);
		
		int action = getGameAction(keyCode);
		// The bit goes into both the per-frame press mask and the live held state.
		pressedKeys |= action;
		keyStates[2] |= action;

	}

	public final void keyReleased(int keyCode) {
		
		System.out.println("keyreleased: "+keyCode);
		
		int action = getGameAction(keyCode);

		System.out.println("actioncode: "+action);
		
		// action 0x4000 is treated as a full press and release of the
		// back key (0x400)
		if (action == 0x4000) {

			System.out.println("Simulating back key pressed");

			pressedKeys |= 0x400;
			keyStates[2] |= 0x400;

			releasedKeys |= 0x400;
			keyStates[2] &= ~0x400;

		} else {
			releasedKeys |= action;
			keyStates[2] &= ~action;
		}

	}

	// called when the canvas is shown
	public final void showNotify() {

		SimsApp.app.onResume();
	}

	// called when the canvas is hidden
	public final void hideNotify() {

		// Screen 15 keeps running while hidden; any other screen is paused.
		if (SimsApp.app.currentScreen != 15)
			SimsApp.app.setPaused(true);
	}

	
	
	public final void toggleDrawOrder() {
		drawNeedsFirst = !drawNeedsFirst;
	}

	/**
	 * The panel drawn second overlaps the first, and paintPhoneIcon runs last so the softkey panel
	 * covers whichever panel is slid down.
	 */
	public final void paintScene(Graphics g) {
	
		updatePanelOffset();
		paintMoodGauge(g);
		if (drawNeedsFirst) {
			paintNeedsBars(g);
			paintSkillBeads(g);
		} else {
			paintSkillBeads(g);
			paintNeedsBars(g);
		}
		paintPhoneIcon(g);
	}

	private void paintNeedsBars(Graphics g) {
		// y0 is the screen height beyond a 220-pixel layout, so everything stays anchored to the
		// bottom of taller screens.
		final int y0 = instance.getHeight() - 220 > 0 ? instance.getHeight()
				- 220
				: 0;

		// needsBg is bottom-anchored; at panelOffset equal to its height it sits right above the
		// softkey panel, and at 0 it is pushed a full panel height lower.
		int y = 220 + needsBg.getHeight()
				- panelOffset - softkeyPanel.getHeight() + y0;

		g.drawImage(needsBg, 0, y, Graphics.LEFT | Graphics.BOTTOM);
		int curLevel;

		for (int i = 0; i <= 5; i++) {

			curLevel = SimsApp.app.getNeedLevel(i);
			// Equals ceil(level × 10 / 5120) − 1; 5120 gives 9, 512 gives 0 and 513 gives 1, so
			// only levels 513 to 5632 draw a frame.
			curLevel = (curLevel * 10 + 5120 - 1) / 5120 - 1;
			if (curLevel > 0 && curLevel <= 10) {
				
				int x = slotPositions[i][0];
				int barY = y - (needsBg.getHeight() - slotPositions[i][1]);
				barY -= 21;

				final int imgWidth = 7;
				final int imgHeight = 21;

				int[] clip = ImageUtil.saveClip(g);

				g.setClip(x, barY, imgWidth, imgHeight);
				// needsBars is a strip of 7-pixel frames; shifting it left by level × 7 with a
				// one-frame clip shows frame number level.
				g.drawImage(needsBars, x - curLevel * imgWidth, barY, Graphics.LEFT
						| Graphics.TOP);
				g.setClip(clip[0], clip[1], clip[2], clip[3]);
			}
		}
	}

	private void paintMoodGauge(Graphics g) {
		final int y0 = instance.getHeight() - 220 > 0 ? instance.getHeight()
				- 220 : 0;

		byte moodLevel = SimsApp.app.moodLevel;

		Actor actor = SimsApp.app.focusActor;
		// The actor's world offset minus the camera offset, plus its size, places the gauge 75
		// pixels above that point.
		int[] pos = ImageUtil.getOffset(actor.x, actor.y);
		pos[0] -= WorldView.instance.offsetX;
		pos[1] -= WorldView.instance.offsetY;
		int[] size = actor.getSize();

		int x = pos[0] + size[0];
		int y = pos[1] + size[1] - 75 + y0;

		// Only mood levels 0 to 9 pick one of the 4-pixel frames of gaugeStrip; anything else
		// draws nothing.
		if (moodLevel < 0 || moodLevel >= 10) {
			return;
		}

		int imgWidth = 4;
		int imgHeight = 11;

		int[] clip = ImageUtil.saveClip(g);

		g.setClip(x, y, imgWidth, imgHeight);
		g.drawImage(gaugeStrip, x - moodLevel * imgWidth, y, Graphics.LEFT
				| Graphics.TOP);
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	private void paintSkillBeads(Graphics g) {

		final int y0 = instance.getHeight() - 220 > 0 ? instance.getHeight()
				- 220
				: 0;

		// Mirrors paintNeedsBars: at panelOffset 0 the skills panel's bottom sits on the softkey
		// panel's top, and at full offset it lies behind the softkey panel.
		int y = 220 + panelOffset - softkeyPanel.getHeight() + y0;

		g.drawImage(skillsBg, 0, y, Graphics.LEFT | Graphics.BOTTOM);

		int curLevel;
		for (int i = 6; i <= 10; i++) {

			// Skills 6 to 10 with levels 1 to 5 map to bead frames 0 to 4, each 9 pixels wide.
			curLevel = SimsApp.app.getSkillLevel(i) - 1;

			if (curLevel >= 0 && curLevel < 5) {
				
				int x = skillPositions[i - 6][0];
				int beadY = y - (skillsBg.getHeight() - skillPositions[i - 6][1]);
				beadY -= 25;

				int imgWidth = 9;
				int imgHeight = 25;

				int[] clip = ImageUtil.saveClip(g);

				g.setClip(x, beadY, imgWidth, imgHeight);
				g.drawImage(beadImage, x - curLevel * imgWidth, beadY, Graphics.LEFT
						| Graphics.TOP);
				g.setClip(clip[0], clip[1], clip[2], clip[3]);
			}
		}
	}

	private void paintPhoneIcon(Graphics g) {
		final int y0 = instance.getHeight() - 220 > 0 ? instance.getHeight()
				- 220
				: 0;

		g.drawImage(softkeyPanel, 0, 220 + y0, Graphics.LEFT | Graphics.BOTTOM);

		// phonePage picks an 18-pixel frame of the phone strip; the clip is restored even when the
		// icon is hidden.
		int curImage = SimsApp.app.phonePage;
		int imgWidth = 18;
		int imgHeight = 10;
		int x = 156;
		int y = 208 + y0;
		int[] clip = ImageUtil.saveClip(g);
		g.setClip(x, y, imgWidth, imgHeight);
		if (!SimsApp.phoneHidden)
			g.drawImage(phoneIcon, x - curImage * imgWidth, y,
					Graphics.LEFT | Graphics.TOP);
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	/**
	 * Moves two pixels per paint and clamps to 0 through the needs panel height, so with a
	 * 40-pixel panel a full slide takes 20 paints.
	 */
	private void updatePanelOffset() {
		if (drawNeedsFirst) {
			panelOffset+=2;
		} else {
			panelOffset-=2;
		}

		if (panelOffset < 0)
			panelOffset = 0;
		if (panelOffset > needsBg.getHeight())
			panelOffset = needsBg.getHeight();
	}

}
