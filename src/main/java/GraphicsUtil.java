/*
 * Drawing helpers that keep no state, apart from one shared Random. They load images, which yields
 * null on failure, wrap text to a pixel width, build a number image from a strip of digits, and
 * fill panels and arc masks. They also make translucent ARGB images and return inclusive random
 * ranges.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 绘图工具：图片加载、文字换行、数字图片、面板与遮罩。
 */
public final class GraphicsUtil {
	private static final Random random = new Random();

	/** 加载 /images/<name>.png，找不到时返回 null */
	public static Image loadImage(String name) {
		try {
			return Image.createImage("/images/" + name + ".png");
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/** 返回图片经过变换（Sprite.TRANS_MIRROR 等）后的副本 */
	public static Image flipImage(Image image, int transform) {
		return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
	}

	/** 按宽度把文字拆成多行 */
	public static String[] wrapText(String text, int width, Font font) {
		Vector lines = new Vector();
		int start = 0;
		for (int end = 1; end <= text.length(); end++) {
			// The end > start + 1 test keeps at least one character on each line, even when a
			// single character is wider than width.
			if (end > start + 1 && font.substringWidth(text, start, end - start) > width) {
				lines.addElement(text.substring(start, end - 1));
				start = end - 1;
			}
		}
		// The remainder is always added, so empty text gives one empty line.
		lines.addElement(text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** 用十个数字排成一行的图片拼出数字 */
	public static Image buildNumberImage(int number, String stripName, int digitWidth, int digitHeight) {
		Image strip = loadImage(stripName);
		// The sign is dropped. Example: 42 with 8-pixel digits gives a 16-pixel-wide image, with
		// the 4 copied from strip x 32 and the 2 from strip x 16.
		String digits = String.valueOf(Math.abs(number));
		Image image = Image.createImage(digits.length() * digitWidth, digitHeight);
		Graphics g = image.getGraphics();
		for (int i = 0; i < digits.length(); i++) {
			g.drawRegion(strip, (digits.charAt(i) - '0') * digitWidth, 0, digitWidth, digitHeight,
					0, i * digitWidth, 0, Graphics.TOP | Graphics.LEFT);
		}
		return image;
	}

	public static void drawTextCentered(String text, int x, int y, int anchor, int color, Graphics g) {
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/** 菜单与提示框的带边框底板 */
	public static void drawPanel(int x, int y, int w, int h, Graphics g) {
		g.setColor(0xF6D87B);
		g.fillRect(x, y, w, h);
		g.setColor(0x95612A);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** 以 (x, y) 为左下角、w×h 的外接框画扇形遮罩 */
	public static void drawArcMask(int x, int y, int w, int h, int start, int arc, boolean fill, int color,
			Graphics g) {
		g.setColor(color);
		if (fill) {
			// y is the bottom edge, so the bounding box starts h pixels above it.
			g.fillArc(x, y - h, w, h, start, arc);
		} else {
			g.drawArc(x, y - h, w, h, start, arc);
		}
	}

	/** 半透明的单色图片，alpha 为 0~255 */
	public static Image createPanelImage(int color, int alpha, int w, int h) {
		int[] argb = new int[w * h];
		for (int i = 0; i < argb.length; i++) {
			// Alpha goes in the top byte and color in the low 24 bits. Example: alpha 128 with
			// color 0x000000 gives 0x80000000.
			argb[i] = (alpha << 24) | (color & 0xFFFFFF);
		}
		return Image.createRGBImage(argb, w, h, true);
	}

	/** min 到 max 之间的随机数，包含两端 */
	public static int randomRange(int min, int max) {
		// max must be at least min. Example: 10 to 20 passes 11 to nextInt and can return 10
		// through 20.
		return min + random.nextInt(max - min + 1);
	}
}
