/*
 * A decoration reads its image index, source rectangle and a four-byte collision box, and draws
 * that region at a top-left point. Its image is loaded into the shared titleImages cache on first
 * draw. getBox returns the internal array, not a copy, so callers share it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图装饰物：GameAssets.titleImages 中的一块区域（第一次绘制时加载），带碰撞框。
 */
public final class MapDecoration {
	private int imageIndex;
	private int sx;
	private int sy;
	private int w;
	private int h;
	// 碰撞框，相对格子左上角
	private int[] box = new int[4];

	public void load(DataInputStream dis) throws IOException {
		imageIndex = dis.readByte();
		sx = dis.readShort();
		sy = dis.readShort();
		w = dis.readByte();
		h = dis.readByte();
		for (int i = 0; i < 4; i++) {
			box[i] = dis.readByte();
		}
	}

	public void draw(Graphics g, int x, int y) {
		if (GameAssets.titleImages[imageIndex] == null) {
			try {
				GameAssets.titleImages[imageIndex] = Image.createImage(GameAssets.titleImagePaths[imageIndex]);
			} catch (IOException ex) {
				ex.printStackTrace();
				return;
			}
		}
		g.drawRegion(GameAssets.titleImages[imageIndex], sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public int[] getBox() {
		return box;
	}
}
