/**
 * The equipment record of an item: its levels, durability, bonuses and the skills it gives. Every
 * item has its own, since durability, forging and cooldowns change in play.
 */
public final class EquipInfo
{
  int durability;
  int maxDurability;
  int requiredLevel;
  int bonusLevel;
  /**
   * Game.forgeItem adds one here and a tenth of attack, rounded up; it leaves the other bonuses as
   * they are.
   */
  int forgeLevel;
  int quality;
  // action of the weapon sprite that shows it; also its HUD image
  short spriteId;
  int imageIndex;
  byte actionId;
  // 0 draws the plain weapon action
  int kind;
  int element;
  int attack;
  int defense;
  int maxHp;
  int hitRate;
  int critRate;
  int dodge;
  int luck;
  // skills are hero states, -3 for none; cooldowns are {frames left, full cooldown}
  byte skill1;
  int skill1Icon;
  int[] skill1Cooldown = new int[2];
  int skill1Cost;
  byte skill2;
  int skill2Icon;
  int[] skill2Cooldown = new int[2];
  int skill2Cost;
  byte buffSkill;
  int buffIcon;
  // attack frame after which a combo or skill may cancel the attack
  int comboFrame;
}
