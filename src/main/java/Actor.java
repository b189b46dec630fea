import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sim standing on a tile of the room.
 */
public final class Actor {

	// world tile
	public int x, y;

	private final Image sprite;

	public Actor(int x, int y) {
		this.x = x;
		this.y = y;
		sprite = ImageUtil.load("actors/sim", true);
	}

	public final void drawAt(Graphics g, int x, int y) {
		g.drawImage(sprite, x, y, Graphics.LEFT | Graphics.TOP);
	}

	public final int[] getSize() {
		return new int[] { sprite.getWidth(), sprite.getHeight() };
	}
}
