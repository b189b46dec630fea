import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The room and the sims in it, scrolled so that the focus sim stands in view.
 */
public final class WorldView {

	public static WorldView instance;

	// scroll of the view in room-picture pixels
	public int offsetX, offsetY;

	private final Image room = ImageUtil.load("rooms/room", true);
	private final Image overlayTop = ImageUtil.load("rooms/room_top", true);

	public final void paint(Graphics g) {
		Actor focus = SimsApp.app.focusActor;
		int[] pos = ImageUtil.getOffset(focus.x, focus.y);
		int[] size = focus.getSize();
		int width = SimsCanvas.instance.getWidth();
		int height = SimsCanvas.instance.getHeight();

		// Centres the focus sim, but never scrolls past an edge of the room picture.
		offsetX = Math.max(0, Math.min(pos[0] + size[0] / 2 - width / 2,
				room.getWidth() - width));
		offsetY = Math.max(0, Math.min(pos[1] + size[1] / 2 - height / 2,
				room.getHeight() - height));

		g.drawImage(room, -offsetX, -offsetY, Graphics.LEFT | Graphics.TOP);
		paintActor(g, focus);
		if (SimsApp.app.secondaryActor != null)
			paintActor(g, SimsApp.app.secondaryActor);
	}

	private void paintActor(Graphics g, Actor actor) {
		int[] pos = ImageUtil.getOffset(actor.x, actor.y);
		actor.drawAt(g, pos[0] - offsetX, pos[1] - offsetY);
	}

	public final void paintOverlayTop(Graphics g) {
		g.drawImage(overlayTop, 0, 0, Graphics.LEFT | Graphics.TOP);
	}
}
