/**
 * 物品，由 item.bin 读入。type: 1武器 5防具 6饰品 7药品 8任务物品。
 */
public final class InventoryItem {
	public byte id;
	public String name;
	public String description;
	public int count;
	public byte type;
	public byte slot;
	public short price;
	public short power;
	public short attackBonus;
	public short armorBonus;
	// 药品恢复的生命与魔法
	public short hpBonus;
	public short mpBonus;
	public short extraE;
}
