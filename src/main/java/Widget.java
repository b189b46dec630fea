import javax.microedition.lcdui.Graphics;

/**
 * A text label of the HUD, such as a soft-key label.
 */
public final class Widget {

	final String text;
	final int x, y, anchor;

	public Widget(String text, int x, int y, int anchor) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.anchor = anchor;
	}

	public final void draw(Graphics g) {
		ImageUtil.drawLabel(g, text, x, y, 0xFFFFFF, anchor);
	}
}
