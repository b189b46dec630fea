import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image loading and small drawing helpers shared by the canvas and the world view.
 */
public final class ImageUtil {

	// An isometric tile is twice as wide as it is high. Tile (0, 0) has its top corner at
	// (ORIGIN_X, ORIGIN_Y) in the room picture.
	private static final int TILE_WIDTH = 32, TILE_HEIGHT = 16;
	private static final int ORIGIN_X = 160, ORIGIN_Y = 80;

	// Every standing sprite is this size; its feet touch the centre of its tile.
	private static final int SPRITE_WIDTH = 24, SPRITE_HEIGHT = 70;

	public static final Image load(String name, boolean report) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Exception e) {
			if (report)
				System.out.println("Exception here :" + e);
			return null;
		}
	}

	public static final int[] saveClip(Graphics g) {
		return new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(),
				g.getClipHeight() };
	}

	public static final void drawLabel(Graphics g, String text, int x, int y,
			int colour, int anchor) {
		g.setFont(HudPainter.font);
		g.setColor(colour);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Returns a new array each call: the caller subtracts the view offset from it in place.
	 */
	public static final int[] getOffset(int x, int y) {
		return new int[] {
				ORIGIN_X + (x - y) * TILE_WIDTH / 2 - SPRITE_WIDTH / 2,
				ORIGIN_Y + (x + y + 1) * TILE_HEIGHT / 2 - SPRITE_HEIGHT };
	}
}
