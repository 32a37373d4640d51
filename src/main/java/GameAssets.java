/*
 * Static state that the whole game shares: screen size and fonts, anchor values, interface images,
 * lazily filled caches for role and decoration images, and fixed story, task and skill tables.
 * Apart from the values set in their declarations, only resetAssets fills anything here. It loads
 * the dialog images and portraits and clears the current task. Actor and MapDecoration index each
 * image array and its path array with the same imageIndex. So both arrays must exist and be long
 * enough before the first draw, and an empty slot is loaded from its path then.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 全局资源：屏幕尺寸、字体、锚点、图片、剧情/任务/技能表。
 */
public final class GameAssets {
	// 屏幕与字体
	public static int screenWidth;
	public static int screenHeight;
	public static Font smallFont;
	public static Font bigFont;
	public static int smallFontHeight;
	public static int bigFontHeight;

	// 锚点
	public static int anchorTopLeft;
	public static int anchorTopRight;
	public static int anchorTopCenter;
	public static int anchorBottomLeft;
	public static int anchorBottomRight;
	public static int anchorBaselineLeft;
	public static int anchorBaselineRight;
	public static int anchorBaselineCenter;
	public static int imageAnchor;
	// 头像贴在对话框右边缘，说话人名字画在对话框左上方
	public static int anchorRight = Graphics.BOTTOM | Graphics.RIGHT;
	public static int titleAnchor = Graphics.TOP | Graphics.LEFT;

	// 边框、加载、菜单
	public static Image frameLeftImage;
	public static Image frameTopImage;
	public static Image frameRightImage;
	public static Image frameBottomImage;
	public static Image loadBackImage;
	public static Image loadStrImage;
	public static Image loadUpImage;
	public static Image loadDownImage;
	public static Image backgroundImage;
	public static Image[] menuImages = new Image[7];
	public static Image menuBackImage;
	public static Image menuLeftImage;
	public static Image menuRightImage;

	// 属性、物品、商店界面
	public static Image[] equipImages = new Image[3];
	public static Image moneyImage;
	public static Image propertyFrame;
	public static Image propertyFrameClip;
	public static Image propertyFrameEnd;
	public static Image propertyFrameChoice;
	public static Image propertyFrameWord;
	public static Image heroFrontImage;
	public static Image okImage;
	public static Image cancelImage;
	public static Image littleTipImage;
	public static Image leftOrRightImage;

	// 游戏中的状态栏
	public static Image heroIconImage;
	public static Image hpImage;
	public static Image mpImage;
	public static Image magicBarImage;
	public static Image disconvertImage;

	// 对话框与剧情
	public static Image dialogTop;
	public static Image dialogBody;
	public static Image dialogFooter;
	public static Image[] portraits;
	public static Image storyImage;

	// 地图、角色与装饰图片，角色与装饰图片在第一次绘制时按路径加载
	public static Image[] mapImages;
	public static Image[] roleImages;
	public static String[] roleImagePaths;
	public static Image[] titleImages;
	public static String[] titleImagePaths;

	public static int fadeLevel;
	public static boolean inputLocked;

	// 剧情
	public static int storyIndex;
	public static boolean storyActive;
	public static String[][] storyTable = {
			{ "t", "1", "边陲小镇近来不太平，山贼占据了北面的山路。你是初出茅庐的少年侠客，听说村口的老人知道上山的办法，便前去拜访。" },
			{ "t", "1", "信物上刻着古老的文字。据说持有它的人能号令山中群雄。你决定把它交给村口的老人。" }, };

	// 任务 {编号, 名称, 提示}
	public static int taskIndex = -1;
	public static String[][] taskTable = {
			{ "1", "祭坛信物", "去村北的祭坛取回信物，交给村口的老人。" }, };

	// 技能 {等级, 名称, 说明}，等级为0的行结束列表
	public static String[][] skillTable = {
			{ "1", "剑气斩", "按7键施放，消耗3点内力，以剑气伤敌。" },
			{ "1", "惊雷诀", "按9键施放，消耗3点内力，引雷霆击打面前的敌人。" },
			{ "0", "", "" }, };

	/**
	 * 开始游戏时调用：加载对话框与头像图片，清空任务
	 */
	public static void resetAssets() {
		// loadImage returns null when a file is missing, so any of these can be null after this
		// call.
		dialogTop = GraphicsUtil.loadImage("dialogTop");
		dialogBody = GraphicsUtil.loadImage("dialogBody");
		dialogFooter = GraphicsUtil.loadImage("dialogFooter");
		portraits = new Image[] { GraphicsUtil.loadImage("face1"),
				GraphicsUtil.loadImage("face2") };
		taskIndex = -1;
	}
}
