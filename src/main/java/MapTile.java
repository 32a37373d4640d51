/*
 * A tile reads an image index and source rectangle and draws that region at a top-left point.
 * Unlike decorations it never loads its image, so the mapImages entry must already be set before
 * draw.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 地图底层图块：GameAssets.mapImages 中的一块区域。
 */
public final class MapTile {
	private int imageIndex;
	private int sx;
	private int sy;
	private int w;
	private int h;

	public void load(DataInputStream dis) throws IOException {
		imageIndex = dis.readByte();
		sx = dis.readShort();
		sy = dis.readShort();
		w = dis.readByte();
		h = dis.readByte();
	}

	public void draw(Graphics g, int x, int y) {
		g.drawRegion(GameAssets.mapImages[imageIndex], sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
