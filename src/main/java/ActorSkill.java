/**
 * 敌人的技能。chance 为每次伤害的数值，cooldown 为命中后剩余的帧数，remaining 为距下次使用的攻击次数。
 */
public final class ActorSkill {
	/**
	 * copyFrom copies only the first five fields; the other fields start at their defaults in each
	 * copy.
	 */
	public int chance;
	public int interval;
	public int maxUses;
	public boolean isSummon;
	public int summonKind;
	public boolean active;
	public boolean triggered;
	public int cooldown;
	public int remaining;
	public boolean pending;
}
