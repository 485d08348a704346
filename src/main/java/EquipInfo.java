public final class EquipInfo
{
  int durability;
  int maxDurability;
  int requiredLevel;
  int bonusLevel;
  int forgeLevel;
  int quality;
  short spriteId;
  byte skill1;
  int skill1Icon;
  byte skill2;
  int skill2Icon;
  byte buffSkill;
  int buffIcon;
  int[] skill1Cooldown = new int[2];
  int[] skill2Cooldown = new int[2];
  int skill1Cost;
  int skill2Cost;
  int comboFrame;
  int imageIndex;
  int kind;
  byte actionId;
  int element;
}
