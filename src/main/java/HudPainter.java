/*
 * While SimsApp's pause bit 0x4 is set, draws the press-any-key string in white, centred on the
 * canvas.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws what the HUD shows over every screen that has one.
 */
public final class HudPainter {

	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	public static final void paint(Graphics g) {
		// For example, a canvas 220 high and a 14-pixel font give a top of y 103.
		if ((SimsApp.app.flags & 0x4) != 0)
			ImageUtil.drawLabel(g,
					SimsCanvas.instance.getString(SimsApp.STRING_PRESS_ANY_KEY),
					SimsCanvas.instance.getWidth() / 2,
					(SimsCanvas.instance.getHeight() - font.getHeight()) / 2,
					0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
	}
}
